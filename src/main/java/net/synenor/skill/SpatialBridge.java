/*
 * Lets a player holding the God Wand build a walkway ahead of them while the Path Walker is
 * active. tickPlayer runs per player each tick: a crouch-and-release toggles the bridge, the
 * deck's Y level is tracked, and plan lists twelve positions ahead. For up to three of them it
 * picks a source block in three tiers (a Walker block of the caster, a freshly displaced nearby
 * block, or a reclaimed bridge block), places it and spawns a display that flies from the source.
 * tickWorld, run per world, animates and discards those displays and restores bridge blocks once
 * nobody needs them. All state is static and keyed by player UUID; toggle starts the Walker
 * because tickPlayer drops everything whenever the Walker is inactive.
 */
package net.synenor.skill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.synenor.SyneNorMod;
import net.synenor.item.SyneNorItem;
import net.synenor.spatial.DisplacedBlockRecord;
import net.synenor.spatial.SpatialDisplacementManager;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Bridge building under the Path Walker: each tick up to three blocks are
 * taken from the caster's displaced blocks (or from nearby terrain) and placed
 * ahead of the player, with a block display flying from the source to the
 * target. Bridge blocks are restored once the owner has moved away.
 */
public final class SpatialBridge {
    /**
     * Players whose bridge is on; toggle adds and removes them, and disable clears them when the
     * player dies or the Walker stops.
     */
    private static final Set<UUID> ENABLED = new HashSet<>();
    private static final Set<UUID> PRESSED = new HashSet<>(); // crouch held last tick
    /**
     * Players whose current crouch began with the skill selected and kept it selected; a release
     * toggles only while the id is here.
     */
    private static final Set<UUID> ELIGIBLE = new HashSet<>();

    /**
     * Forgets every player's bridge state and empties the flight list; displaced records are left
     * to tickWorld, which now restores them because no owner is in ENABLED.
     */
    public static void resetRuntime() {
        ENABLED.clear();
        PRESSED.clear();
        ELIGIBLE.clear();
        LEVEL.clear();
        FLIGHTS.clear();
    }

    /**
     * Clears one player's state but keeps their flights, which tickWorld still finishes and
     * discards; their placed blocks then count as abandoned in tickWorld, since the owner has left
     * ENABLED.
     */
    public static void disable(UUID owner) {
        ENABLED.remove(owner);
        PRESSED.remove(owner);
        ELIGIBLE.remove(owner);
        LEVEL.remove(owner);
    }

    // A display flying from its source block to the bridge target, stamped
    // with the game tick it was spawned at.
    private record Flight(ServerLevel world, Display.BlockDisplay display,
                          BlockPos target, long born) {
    }

    /**
     * Flights from every world share one list; tickWorld and clearVisuals each touch only entries
     * whose world matches.
     */
    private static final List<Flight> FLIGHTS = new ArrayList<>();

    // Current deck Y level per player.
    private static final java.util.Map<UUID, Integer> LEVEL = new HashMap<>();

    // Pure: the deck's Y level for next tick: level + 1 once the feet reach
    // level + 1.9, else hold.
    public static int raisedLevel(int level, double feetY) {
        // Example: a deck at 63 (top surface at 64) holds until the feet reach 64.9, then becomes
        // 64, so the player must rise 0.9 above the deck before the next layer goes one block
        // higher.
        return feetY >= level + 1.9 ? level + 1 : level;
    }

    // Pure: the bridge plan -- four rows from the feet forward along the
    // dominant horizontal axis, each row center first, then both sides.
    public static List<BlockPos> plan(Vec3 feet, Vec3 horizontal, int level) {
        int dx;
        int dz;
        // A tie between |x| and |z|, including a zero vector, falls to the z axis, and a zero
        // component counts as positive.
        if (Math.abs(horizontal.x) > Math.abs(horizontal.z)) {
            dx = horizontal.x >= 0.0 ? 1 : -1;
            dz = 0;
        } else {
            dx = 0;
            dz = horizontal.z >= 0.0 ? 1 : -1;
        }
        List<BlockPos> result = new ArrayList<>();
        // Row 0 is the column under the feet at the deck level, so the block underfoot is always
        // tried before anything ahead.
        BlockPos origin = BlockPos.containing(feet.x, level, feet.z);
        for (int i = 0; i <= 3; i++) {
            for (int side : new int[]{0, -1, 1}) {
                // The side step is the main step turned a quarter: moving +x the sides are z -1
                // then +1, moving +z they are x +1 then -1.
                result.add(origin.offset(dx * i - dz * side, 0,
                    dz * i + dx * side));
            }
        }
        return result;
    }

    /**
     * True when either hand holds the God Wand in skill mode 0.
     */
    private static boolean selected(ServerPlayer player) {
        for (ItemStack stack : List.of(player.getMainHandItem(), player.getOffhandItem())) {
            if (stack.is(SyneNorMod.GOD_WAND_ITEM)
                && SyneNorItem.getSkillMode(stack) == SyneNorItem.MODE_SPATIAL_PATH) {
                return true;
            }
        }
        return false;
    }

    // Switches the bridge on or off; turning it on also starts the Walker.
    public static void toggle(ServerPlayer player) {
        UUID id = player.getUUID();
        // A toggle made while crouching (sneak + use) uses up that crouch, so releasing it does
        // not toggle the bridge straight back.
        if (player.isShiftKeyDown()) {
            PRESSED.add(id);
            ELIGIBLE.remove(id);
        }
        if (ENABLED.remove(id)) {
            player.sendOverlayMessage(Component.literal("§7[God Wand] Bridge: OFF"));
        } else {
            ENABLED.add(id);
            // The starting deck is the block under the feet: at y 64.0 floor(63.99) gives 63, so a
            // player exactly on a block top does not read the level above.
            LEVEL.put(id, net.minecraft.util.Mth.floor(player.getY() - 0.01));
            if (!SpatialPathWalker.isActive(player)) {
                // Without this the bridge would be disabled again on the next tickPlayer, which
                // requires an active Walker.
                SpatialPathWalker.toggle(player); // the bridge runs under the Walker
            }
            player.sendOverlayMessage(Component.literal("§b[God Wand] Bridge: ON"));
        }
    }

    public static void tickPlayer(ServerPlayer player) {
        UUID id = player.getUUID();
        // A dead player or inactive Walker wipes this player's state every tick, so the bridge can
        // never outlive the Walker.
        if (!player.isAlive() || !SpatialPathWalker.isActive(player)) {
            disable(id);
            return;
        }
        // A crouch that starts with the skill selected and is released while
        // it is still selected toggles the bridge.
        if (player.isShiftKeyDown()) {
            // add is true only on the first crouching tick, so eligibility is decided as the
            // crouch starts; losing the selection mid-crouch removes it for the rest of that
            // crouch.
            if (PRESSED.add(id)) {
                if (selected(player)) ELIGIBLE.add(id);
            }
            if (!selected(player)) ELIGIBLE.remove(id);
        } else if (PRESSED.remove(id) && ELIGIBLE.remove(id)) {
            toggle(player);
        }
        if (!ENABLED.contains(id)) return;
        // No bridge is built while flying.
        if (player.getAbilities().flying) return;

        int level = LEVEL.getOrDefault(id, net.minecraft.util.Mth.floor(player.getY() - 0.01));
        if (player.onGround()) {
            // Standing: the deck follows the ground.
            level = net.minecraft.util.Mth.floor(player.getY() - 0.01);
        } else if (player.getDeltaMovement().y > 0.0) {
            // Rising: step the deck up once the feet clear the next level.
            level = raisedLevel(level, player.getY());
        }
        // Stored every tick so a falling player keeps the last deck level: airborne and not
        // rising, the level is held.
        LEVEL.put(id, level);
        Vec3 momentum = player.getDeltaMovement();
        Vec3 horizontal = new Vec3(momentum.x, 0, momentum.z);
        // 0.0025 is 0.05 squared, so under 0.05 blocks per tick of horizontal speed the flattened
        // view direction picks the axis.
        if (horizontal.lengthSqr() < 0.0025) {
            horizontal = player.getViewVector(1.0f).multiply(1, 0, 1); // still-start fallback
        }
        List<BlockPos> targets = plan(player.position(), horizontal, level);

        ServerLevel world = player.level();
        List<DisplacedBlockRecord> activeRecords =
            SpatialDisplacementManager.getActiveRecordsForWorld(world.dimension());
        int created = 0;
        for (BlockPos target : targets) {
            // Targets are tried in plan order, so near rows and row centres fill first.
            if (created >= 3) break; // at most three bridge blocks per tick
            BlockState targetState = world.getBlockState(target);
            // Only build into air or replaceable, dry blocks without block
            // entities, inside the world and loaded, where no record lives.
            boolean clearForBridge = targetState.isAir()
                || (targetState.canBeReplaced() && targetState.getFluidState().isEmpty()
                    && !targetState.hasBlockEntity());
            // Skipped: outside build height or the border, in an unloaded chunk, holding a solid,
            // wet or block-entity block, or already the position of a displaced record.
            if (!world.isInWorldBounds(target)
                || !world.getWorldBorder().isWithinBounds(target)
                || !world.getChunkSource().hasChunk(target.getX() >> 4, target.getZ() >> 4)
                || !clearForBridge
                || SpatialDisplacementManager.isPositionDisplaced(world.dimension(), target)) continue;
            // Never place a block inside a non-spectator player.
            if (world.players().stream().anyMatch(p -> !p.isSpectator() && p.getBoundingBox().intersects(
                new net.minecraft.world.phys.AABB(target)))) {
                continue;
            }

            // First choice: a free Path Walker block of this caster.
            DisplacedBlockRecord source = null;
            // Tier one reuses a Walker block of this caster that is not bridging or permanently
            // destroyed, whose original block is usable, which is not itself a planned target, and
            // that nobody stands near.
            for (var record : activeRecords) {
                if (!id.equals(record.boundPlayerUuid) || record.bridgeDestination != null
                    || record.permanentDestruction
                    || record.mode != DisplacedBlockRecord.DisplacementMode.PATH_WALKER
                    || !usable(world, record.pos, record.originalState)
                    || targets.contains(record.pos) || occupied(world, record.pos)) {
                    continue;
                }
                source = record;
                break;
            }
            // Otherwise displace a usable block from a small box around the
            // player, with an identity transform so it stays in place.
            if (source == null) {
                BlockPos playerPos = player.blockPosition();
                // Scans an 11 by 6 by 11 box from one below to four above the player and takes the
                // first candidate that passes.
                for (BlockPos candidate : BlockPos.betweenClosed(playerPos.offset(-5, -1, -5),
                    playerPos.offset(5, 4, 5))) {
                    if (!world.getWorldBorder().isWithinBounds(candidate)
                        || !world.getChunkSource().hasChunk(candidate.getX() >> 4, candidate.getZ() >> 4)
                        || targets.contains(candidate) || occupied(world, candidate)) {
                        continue;
                    }
                    BlockState candidateState = world.getBlockState(candidate);
                    if (!usable(world, candidate, candidateState)
                        || !SpatialDisplacementManager.canDisplace(world, candidate, candidateState)) {
                        continue;
                    }
                    SpatialDisplacementManager.displaceBlock(world, candidate,
                        new org.joml.Vector3f(), new org.joml.Quaternionf(),
                        new org.joml.Vector3f(1.0f), 1200, 0, false,
                        DisplacedBlockRecord.DisplacementMode.CUSTOM_SCRIPTED,
                        id, null, 0.0);
                    // The record is looked up after displacing; if none was made, the scan moves
                    // on to the next candidate.
                    source = SpatialDisplacementManager.getActiveRecord(world.dimension(), candidate);
                    if (source != null) {
                        // Appended so the later targets of this tick see the new record in their
                        // own scans.
                        activeRecords.add(source);
                        break;
                    }
                }
            }
            // Last resort: take back one of this caster's placed bridge blocks
            // that is no longer part of the plan.
            if (source == null) {
                // Tier three takes back a bridge block of this caster whose destination has left
                // the plan, is loaded, has nobody on it and still holds its original block; that
                // block is removed before the record is reused.
                for (var record : activeRecords) {
                    if (!id.equals(record.boundPlayerUuid) || record.bridgeDestination == null
                        || targets.contains(record.bridgeDestination)
                        || occupied(world, record.bridgeDestination)) continue;
                    if (!world.getChunkSource().hasChunk(
                        record.bridgeDestination.getX() >> 4, record.bridgeDestination.getZ() >> 4)) continue;
                    BlockState parked = world.getBlockState(record.bridgeDestination);
                    if (!parked.equals(record.originalState)) continue; // changed block: leave it
                    if (!world.removeBlock(record.bridgeDestination, false)) continue;
                    source = record;
                    break;
                }
            }
            // If no source was found for this target, none is sought for the rest, and the tick
            // ends.
            if (source == null) break; // nothing usable nearby this tick

            // The record is bound to its new destination before the block is set; the failure
            // branch below unbinds it again.
            SpatialDisplacementManager.moveBridge(source, target);

            source.restoreTick = 0;
            // Drop any display still attached to the source record.
            if (source.displayEntityUuid != null) {
                Display.BlockDisplay stale =
                    SpatialDisplacementManager.getActiveEntity(source.displayEntityUuid);
                if (stale != null) {
                    stale.discard();
                    SpatialDisplacementManager.untrackEntity(source.displayEntityUuid);
                }
                source.displayEntityUuid = null;
            }
            // A failed placement unbinds the record and restores it.
            if (!world.setBlock(target, source.originalState, 3)) {
                SpatialDisplacementManager.moveBridge(source, null);
                // Restoration puts the block back at its origin, so a refused placement loses
                // nothing.
                SpatialDisplacementManager.executeTwoPassRestoration(world, java.util.List.of(source));
                continue;
            }
            var display = new Display.BlockDisplay(EntityTypes.BLOCK_DISPLAY, world);
            display.addTag("synenor_displaced");
            // The display starts at the source's corner showing the original block while the real
            // block already stands at the target; tickWorld moves it across.
            display.setPos(Vec3.atLowerCornerOf(source.pos));
            display.setBlockState(source.originalState);
            world.addFreshEntity(display);
            FLIGHTS.add(new Flight(world, display, target, world.getGameTime()));
            // Marks the saved displacement data dirty so the new binding is written out.
            net.synenor.spatial.DisplacementPersistentState.getServerState(world).setDirty();
            created++;
        }
    }

    // Full, dry, breakable blocks without block entities that do not fall.
    private static boolean usable(ServerLevel world, BlockPos pos, BlockState state) {
        // A destroy speed below zero marks an unbreakable block, which is never taken.
        return state.isCollisionShapeFullBlock(world, pos)
            && state.getFluidState().isEmpty()
            && !state.hasBlockEntity()
            && !(state.getBlock() instanceof net.minecraft.world.level.block.FallingBlock)
            && state.getDestroySpeed(world, pos) >= 0.0f;
    }

    /** Whether a non-spectator player is in or right above the block. */
    public static boolean occupied(ServerLevel world, BlockPos pos) {
        // Inflated 0.35 sideways and 2.1 up and down, so the zone reaches 2.1 above the block top
        // and catches a player standing on it.
        net.minecraft.world.phys.AABB zone =
            new net.minecraft.world.phys.AABB(pos).inflate(0.35, 2.1, 0.35);
        return world.players().stream().anyMatch(player ->
            !player.isSpectator() && player.getBoundingBox().intersects(zone));
    }

    /**
     * Discards every flight in the given world at once, without waiting for its animation.
     */
    public static void clearVisuals(ServerLevel world) {
        FLIGHTS.removeIf(flight -> {
            if (flight.world() != world) return false;
            flight.display().discard();
            return true;
        });
    }

    public static void tickWorld(ServerLevel world) {
        FLIGHTS.removeIf(flight -> {
            if (flight.world() != world) return false;
            // The move is set at age 2 and runs for 4 ticks, ending at age 6; the display then
            // stays until age 8 and is discarded.
            long age = world.getGameTime() - flight.born();
            if (age == 2) {
                // Start the interpolated move towards the target.
                flight.display().setTransformationInterpolationDelay(0);
                flight.display().setTransformationInterpolationDuration(4);
                // The translation is the target corner minus the display's spawn position, so the
                // block ends up drawn at the target.
                flight.display().setTransformation(net.synenor.spatial.SpatialMath.createPivotTransform(
                    Vec3.atLowerCornerOf(flight.target())
                        .subtract(flight.display().position()), new org.joml.Quaternionf(), 0.95f));
            }
            if (age < 8) return false;
            flight.display().discard();
            return true;
        });
        // Every record bound to a bridge destination in this world is checked every tick.
        for (var record : SpatialDisplacementManager.getActiveRecordsForWorld(world.dimension())) {
            BlockPos bridgePos = record.bridgeDestination;
            if (bridgePos == null) continue;
            // Skip unloaded chunks.
            if (!world.getChunkSource().hasChunk(bridgePos.getX() >> 4, bridgePos.getZ() >> 4)) continue;
            if (!world.getBlockState(bridgePos).equals(record.originalState)) {
                // Changed block: drop the record and leave the block.
                SpatialDisplacementManager.removeActiveRecord(world.dimension(), record.pos);
                net.synenor.spatial.DisplacementPersistentState
                    .getServerState(world).setDirty();
                continue;
            }
            // The owner is looked up among online players; an offline owner gives null, so only
            // occupancy can keep the block.
            net.minecraft.server.level.ServerPlayer bridgeOwner = record.boundPlayerUuid == null ? null
                : world.getServer().getPlayerList().getPlayer(record.boundPlayerUuid);
            // Keep the block while someone stands on it or its bridging owner
            // is within ten blocks.
            boolean stillNeeded = occupied(world, bridgePos)
                || (bridgeOwner != null && bridgeOwner.isAlive()
                    && bridgeOwner.level() == world
                    && SpatialPathWalker.isActive(bridgeOwner)
                    && ENABLED.contains(bridgeOwner.getUUID())
                    && Vec3.atCenterOf(bridgePos)
                        .distanceToSqr(bridgeOwner.position()) < 100.0);
            // The origin chunk must be loaded and the bridge block actually removed; otherwise the
            // record stays bound and is tried again next tick.
            if (!stillNeeded && world.getChunkSource().hasChunk(
                record.pos.getX() >> 4, record.pos.getZ() >> 4)
                && world.removeBlock(bridgePos, false)) {
                    // Unbind the bridge and restore the block at its origin.
                    net.synenor.spatial.SpatialDisplacementManager
                        .moveBridge(record, null);
                    net.synenor.spatial.SpatialDisplacementManager
                        .executeTwoPassRestoration(world, java.util.List.of(record));
            }
        }
    }
}
