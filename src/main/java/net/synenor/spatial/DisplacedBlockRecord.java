/*
 * Holds everything one displaced block needs to be animated, restored and saved. The fields cover
 * its position and dimension, its block state and block-entity tag, the target and live transform
 * of its display, its lifetime counters and a restore phase. Constructors fill in defaults so that
 * only the full overload sets a mode and owner. The restore methods move restoreTick and
 * animationStage together, so that isRestoring and the stage number stay in step. writeBridgeData
 * and readBridgeData add the bridge destination and owner to a saved record tag.
 */
package net.synenor.spatial;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class DisplacedBlockRecord {
    public enum DisplacementMode {
        PATH_WALKER, HYSTERESIS_AURA, TIMED_LIFECYCLE, CANOPY_VORTEX, CUSTOM_SCRIPTED
    }

    public final BlockPos pos;
    public final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> worldKey;
    public final net.minecraft.world.level.block.state.BlockState originalState;
    public final net.minecraft.world.level.block.state.BlockState state;
    public final net.minecraft.nbt.CompoundTag blockEntityNbt;
    public final net.minecraft.nbt.CompoundTag nbt;
    public UUID displayEntityUuid;
    public int ageTicks;
    public int maxLifetimeTicks;
    public int spawnTickDelay;
    public final Vector3f homePos;
    public final Vector3f baseDisplacement;
    public final Vector3f targetDisplacement;
    public final Quaternionf targetRotation;
    public final Vector3f targetScale;
    public final boolean isFullCube;
    public boolean transformed;
    /**
     * Starts at 0 in the constructor; only the restore methods here set 2 or 3.
     */
    public int animationStage; // 2: Floating, 3: Closing
    public float hoverYaw;

    public final DisplacementMode mode;
    public UUID boundPlayerUuid;
    /**
     * 0 means not restoring; beginRestoration sets it to 1, so any positive value makes
     * isRestoring true.
     */
    public int restoreTick; // decoupled restore tick
    public Vector3f currentOffset;
    public Quaternionf currentRotation;
    public Vector3f currentScale;
    public net.minecraft.world.phys.Vec3 blastCenter; // For explosion repulsion kinematics
    public double blastRadius;                        // For explosion repulsion kinematics

    // Restore defaults
    public int openDurationTicks = 8;
    /**
     * When true, beginRestoration does nothing, so the block never enters the Closing stage
     * through that path.
     */
    public boolean permanentDestruction = false;

    // Bridge capabilities
    public net.minecraft.core.BlockPos bridgeDestination; // Tracks where the physical block traversed

    /**
     * Writes nothing at all when there is no bridge destination, so the owner UUID is saved only
     * for records that are on a bridge. The position is packed into one long that BlockPos.of
     * reads back in readBridgeData.
     */
    public void writeBridgeData(net.minecraft.nbt.CompoundTag nbt) {
        if (bridgeDestination != null) {
            nbt.putLong("bridgeDestination", bridgeDestination.asLong());
        } else {
            return;
        }
        // Also persist the spell owner
        if (boundPlayerUuid != null) {
            nbt.store("bridgeOwner", net.minecraft.core.UUIDUtil.CODEC, boundPlayerUuid);
        }
    }

    /**
     * boundPlayerUuid is always overwritten: it becomes null when the tag has no "bridgeOwner",
     * even if the record had an owner before this call.
     */
    public void readBridgeData(net.minecraft.nbt.CompoundTag nbt) {
        if (nbt.contains("bridgeDestination")) {
            this.bridgeDestination = net.minecraft.core.BlockPos.of(nbt.getLongOr("bridgeDestination", 0L));
        }
        // Restore owner UUID
        this.boundPlayerUuid = nbt.read("bridgeOwner", net.minecraft.core.UUIDUtil.CODEC).orElse(null);
    }

    /**
     * targetDisplacement must not be null because it is copied at once. baseDisplacement and
     * currentOffset get their own copies, while targetDisplacement keeps the vector passed in.
     * originalState and state, and blockEntityNbt and nbt, start as the same references.
     */
    public DisplacedBlockRecord(BlockPos pos, ResourceKey<Level> worldKey, BlockState state, CompoundTag nbt, Vector3f targetDisplacement, Quaternionf targetRotation, Vector3f targetScale, int maxLifetimeTicks, boolean isFullCube, DisplacementMode mode, UUID boundPlayerUuid) {
        this.pos = pos.immutable();
        this.worldKey = worldKey;
        this.originalState = state;
        this.state = state;
        this.blockEntityNbt = nbt;
        this.nbt = nbt;
        this.displayEntityUuid = null;
        this.ageTicks = 0;
        this.maxLifetimeTicks = maxLifetimeTicks;
        this.spawnTickDelay = 1;
        // The integer position is turned into float corners, for example (10, 64, -3) becomes
        // (10.0, 64.0, -3.0).
        this.homePos = new Vector3f((float) this.pos.getX(), (float) this.pos.getY(), (float) this.pos.getZ());
        this.baseDisplacement = new Vector3f(targetDisplacement);
        this.targetDisplacement = targetDisplacement;
        // A null rotation becomes the identity quaternion and a null scale becomes (1, 1, 1), so
        // the current transform below always has a value to copy.
        this.targetRotation = targetRotation != null ? new Quaternionf(targetRotation) : new Quaternionf();
        this.targetScale = targetScale != null ? new Vector3f(targetScale) : new Vector3f(1f, 1f, 1f);
        this.isFullCube = isFullCube;
        this.transformed = false;
        this.animationStage = 0;
        this.hoverYaw = 0.0f;
        // A null mode falls back to TIMED_LIFECYCLE, the same mode the shorter overloads pass.
        this.mode = mode != null ? mode : DisplacementMode.TIMED_LIFECYCLE;
        this.boundPlayerUuid = boundPlayerUuid;
        this.restoreTick = 0;
        // The live transform begins equal to the target, so the first frame shows the block
        // already at its target pose.
        this.currentOffset = new Vector3f(targetDisplacement);
        this.currentRotation = new Quaternionf(this.targetRotation);
        this.currentScale = new Vector3f(this.targetScale);
        this.blastCenter = null;
        this.blastRadius = 0.0;
    }

    /**
     * Overload with no mode and no owner: it uses TIMED_LIFECYCLE and a null boundPlayerUuid.
     */
    public DisplacedBlockRecord(BlockPos pos, ResourceKey<Level> worldKey, BlockState state, CompoundTag nbt, Vector3f targetDisplacement, Quaternionf targetRotation, Vector3f targetScale, int maxLifetimeTicks, boolean isFullCube) {
        this(pos, worldKey, state, nbt, targetDisplacement, targetRotation, targetScale, maxLifetimeTicks, isFullCube, DisplacementMode.TIMED_LIFECYCLE, null);
    }

    // Defaults scale to 1,1,1
    public DisplacedBlockRecord(BlockPos pos, ResourceKey<Level> worldKey, BlockState state, CompoundTag nbt, Vector3f targetDisplacement, Quaternionf targetRotation, int maxLifetimeTicks, boolean isFullCube) {
        // Same defaults as above, with the scale fixed at (1, 1, 1).
        this(pos, worldKey, state, nbt, targetDisplacement, targetRotation, new Vector3f(1f, 1f, 1f), maxLifetimeTicks, isFullCube, DisplacementMode.TIMED_LIFECYCLE, null);
    }

    /**
     * Same defaults again, with the dimension fixed to Level.OVERWORLD.
     */
    public DisplacedBlockRecord(BlockPos pos, BlockState state, CompoundTag nbt, Vector3f targetDisplacement, Quaternionf targetRotation, int maxLifetimeTicks, boolean isFullCube) {
        this(pos, Level.OVERWORLD, state, nbt, targetDisplacement, targetRotation, new Vector3f(1f, 1f, 1f), maxLifetimeTicks, isFullCube, DisplacementMode.TIMED_LIFECYCLE, null);
    }

    // Record-style accessor methods
    public BlockPos pos() { return pos; }
    public net.minecraft.world.level.block.state.BlockState originalState() { return originalState; }
    public net.minecraft.world.level.block.state.BlockState state() { return state; }
    public net.minecraft.nbt.CompoundTag blockEntityNbt() { return blockEntityNbt; }
    public net.minecraft.nbt.CompoundTag nbt() { return nbt; }

    /**
     * Builds a new double-precision Vec3 on every call, so callers cannot change currentOffset
     * through the result.
     */
    public net.minecraft.world.phys.Vec3 getCurrentOffset() {
        return new net.minecraft.world.phys.Vec3(currentOffset.x, currentOffset.y, currentOffset.z);
    }

    /**
     * Has an effect only on a record that is not already restoring: a second call leaves
     * restoreTick where it is instead of resetting it to 1.
     */
    public void beginRestoration() {
        if (!permanentDestruction && restoreTick == 0) {
            this.restoreTick = 1;
            this.animationStage = 3; // Start Closing
        }
    }

    /**
     * Does nothing unless a restore is running; otherwise it clears the tick and puts the
     * animation back to stage 2.
     */
    public void interruptRestoration() {
        if (restoreTick > 0) {
            this.restoreTick = 0;
            this.animationStage = 2; // Back to Floating
        }
    }

    /**
     * Unlike interruptRestoration, this leaves animationStage unchanged.
     */
    public void resetRestoreTick() {
        this.restoreTick = 0;
    }

    public boolean isRestoring() {
        return this.restoreTick > 0;
    }
}
