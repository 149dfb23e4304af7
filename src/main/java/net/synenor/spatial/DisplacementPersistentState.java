/*
 * Saves displaced blocks with each dimension's save data, so that blocks still out of place after
 * a stop can be put back at the next load. save writes the records the displacement manager still
 * holds as active for this dimension, then the leftover records loaded earlier. createFromNbt
 * rebuilds those leftovers as plain records with no motion. getServerState must run before save,
 * because it sets the world key that picks which dimension's records are written.
 * restoreAndCleanup then recovers bridges, restores the remaining blocks in two passes and removes
 * tagged block-display entities left behind.
 */
package net.synenor.spatial;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class DisplacementPersistentState extends SavedData {
    public static final String IDENTIFIER = "synenor_displacements";

    /**
     * The codec passes a null registry lookup in both directions; createFromNbt and save do not
     * use it, since block states are read through BuiltInRegistries.
     */
    public static final SavedDataType<DisplacementPersistentState> TYPE = new SavedDataType<>(
        net.minecraft.resources.Identifier.fromNamespaceAndPath("synenor", IDENTIFIER),
        DisplacementPersistentState::new,
        CompoundTag.CODEC.xmap(nbt -> DisplacementPersistentState.createFromNbt(nbt, null), state -> state.save(new CompoundTag(), null)),
        null
    );

    /**
     * Records loaded from disk that have not yet been restored, possibly from several dimensions;
     * save and restoreAndCleanup each keep only this dimension's entries.
     */
    private final java.util.List<DisplacedBlockRecord> unrestoredRecords = new ArrayList<>();
    /**
     * Stays null until getServerState sets it; while null, save uses the overworld's active
     * records and writes every leftover record.
     */
    private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> worldKey;

    public void setWorldKey(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> worldKey) {
        this.worldKey = worldKey;
    }

    /**
     * Returns an empty state when the "displaced_records" list is missing or is not a list.
     */
    public static DisplacementPersistentState createFromNbt(CompoundTag nbt, HolderLookup.Provider registryLookup) {
        DisplacementPersistentState state = new DisplacementPersistentState();

        if (!(nbt.get("displaced_records") instanceof ListTag)) {
            return state;
        }

        ListTag list = nbt.getListOrEmpty("displaced_records");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag recNbt = list.getCompoundOrEmpty(i);
            int x = recNbt.getIntOr("x", 0);
            int y = recNbt.getIntOr("y", 0);
            int z = recNbt.getIntOr("z", 0);
            BlockPos pos = new BlockPos(x, y, z);

            // Entries without a "state" compound are dropped, because there is no block to put
            // back.
            if (!(recNbt.get("state") instanceof CompoundTag)) {
                continue;
            }

            // Properly deserialize the full BlockState including all properties
            net.minecraft.world.level.block.state.BlockState blockState =
                    net.minecraft.nbt.NbtUtils.readBlockState(net.minecraft.core.registries.BuiltInRegistries.BLOCK, recNbt.getCompoundOrEmpty("state"));

            // Read blockEntity NBT if present
            CompoundTag beNbt = recNbt.getCompound("blockEntity").orElse(null);

            // An empty or missing key means Level.OVERWORLD, so records that were saved without a
            // dimension load as overworld records.
            String worldKeyStr = recNbt.getStringOr("worldKey", "");
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> wKey =
                    worldKeyStr.isEmpty() ? Level.OVERWORLD : net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.Identifier.parse(worldKeyStr));

            boolean isFullCube = recNbt.getBooleanOr("isFullCube", false);

            // Motion is not saved, so the record is rebuilt with zero displacement, identity
            // rotation, unit scale and a lifetime of 0.
            DisplacedBlockRecord record = new DisplacedBlockRecord(pos, wKey, blockState, beNbt,
                    new Vector3f(0, 0, 0), new Quaternionf(), new Vector3f(1f, 1f, 1f), 0, isFullCube);
            // Restores the bridge destination and owner; the owner ends up null unless the entry
            // was saved with a bridge destination.
            record.readBridgeData(recNbt);
            state.unrestoredRecords.add(record);
        }

        return state;
    }

    /**
     * Records from both sources are written in the same field layout, so createFromNbt reads them
     * all the same way.
     */
    public CompoundTag save(CompoundTag nbt, HolderLookup.Provider registryLookup) {
        ListTag list = new ListTag();

        // Decides which dimension's active records the manager is asked for.
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> targetKey = this.worldKey != null ? this.worldKey : Level.OVERWORLD;

        // First save active records
        var activeRecords = SpatialDisplacementManager.getActiveRecordsForWorld(targetKey);
        for (DisplacedBlockRecord record : activeRecords) {
            CompoundTag recNbt = new CompoundTag();
            recNbt.putInt("x", record.pos.getX());
            recNbt.putInt("y", record.pos.getY());
            recNbt.putInt("z", record.pos.getZ());
            recNbt.put("state", net.minecraft.nbt.NbtUtils.writeBlockState(record.state));
            if (record.nbt != null) {
                recNbt.put("blockEntity", record.nbt);
            }
            recNbt.putString("worldKey", record.worldKey.identifier().toString());
            recNbt.putBoolean("isFullCube", record.isFullCube);
            record.writeBridgeData(recNbt);
            list.add(recNbt);
        }

        // Then save remaining unrestored records
        for (DisplacedBlockRecord record : unrestoredRecords) {
            // A null world key lets records from every dimension through.
            if (this.worldKey == null || record.worldKey.equals(this.worldKey)) {
                CompoundTag recNbt = new CompoundTag();
                recNbt.putInt("x", record.pos.getX());
                recNbt.putInt("y", record.pos.getY());
                recNbt.putInt("z", record.pos.getZ());
                recNbt.put("state", net.minecraft.nbt.NbtUtils.writeBlockState(record.state));
                if (record.nbt != null) {
                    recNbt.put("blockEntity", record.nbt);
                }
                recNbt.putString("worldKey", record.worldKey.identifier().toString());
                recNbt.putBoolean("isFullCube", record.isFullCube);
                record.writeBridgeData(recNbt);
                list.add(recNbt);
            }
        }

        nbt.put("displaced_records", list);
        return nbt;
    }

    /**
     * Sets the world key on every call, because the same state object is returned each time after
     * it is first created.
     */
    public static DisplacementPersistentState getServerState(net.minecraft.server.level.ServerLevel world) {
        DisplacementPersistentState state = world.getDataStorage()
                .computeIfAbsent(TYPE);
        state.setWorldKey(world.dimension());
        return state;
    }

    /**
     * Must run after loading, on the dimension's own level; records from other dimensions stay in
     * the list untouched.
     */
    public void restoreAndCleanup(net.minecraft.server.level.ServerLevel world) {
        // 1. Restore unrestored displaced blocks
        if (!unrestoredRecords.isEmpty()) {
            java.util.List<DisplacedBlockRecord> toRestore = new java.util.ArrayList<>();
            for (DisplacedBlockRecord r : unrestoredRecords) {
                if (r.worldKey.equals(world.dimension())) {
                    // recoverBridge runs first, and the destination check below reads its result;
                    // a record whose bridgeDestination is still set afterwards is left out of the
                    // two-pass restoration.
                    net.synenor.spatial.SpatialDisplacementManager.recoverBridge(r);
                    // Only add to regular two-pass restoration if NOT still on a bridge
                    if (r.bridgeDestination == null) {
                        toRestore.add(r);
                    }
                }
            }
            if (!toRestore.isEmpty()) {
                net.synenor.spatial.SpatialDisplacementManager.executeTwoPassRestoration(world, toRestore);
                // Only records that went through restoration are removed here; bridge records are
                // removed below.
                unrestoredRecords.removeAll(toRestore);
                setDirty();
                net.synenor.SyneNorMod.LOGGER.info("Crash recovery: Attempted restoration of {} orphaned displaced blocks in {}", toRestore.size(), world.dimension().identifier());
            }
        }

        // Always clean up bridge records from this dimension, since they don't need two-pass restoration
        unrestoredRecords.removeIf(r -> r.worldKey.equals(world.dimension()) && r.bridgeDestination != null);
        // Runs even when nothing was removed, so the data is always marked for saving after this
        // call.
        setDirty();

        // 2. Discard any ghost display block entities tagged with "synenor_displaced" that might remain
        java.util.List<Entity> toDiscard = new java.util.ArrayList<>();
        // Matching entities are collected first and discarded in a second loop, so the entity
        // collection is not changed while it is being walked.
        for (Entity entity : world.getAllEntities()) {
            if (entity instanceof Display.BlockDisplay && entity.entityTags().contains("synenor_displaced")) {
                toDiscard.add(entity);
            }
        }
        if (!toDiscard.isEmpty()) {
            for (Entity entity : toDiscard) {
                entity.discard();
            }
            net.synenor.SyneNorMod.LOGGER.info("Cleaned up {} orphaned synenor_displaced display entities in {}", toDiscard.size(), world.dimension().identifier());
        }
    }

    /**
     * Returns the live list itself, so changes a caller makes go straight into this state;
     * setDirty is not called for those changes.
     */
    public java.util.List<DisplacedBlockRecord> getUnrestoredRecords() {
        return unrestoredRecords;
    }
}
