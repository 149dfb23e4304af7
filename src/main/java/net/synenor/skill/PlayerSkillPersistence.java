/*
 * Saves active God Wand skill state per player as a JSON map from UUID string to Entry, in one
 * file in the world's data folder. saveAllBeforeStop and saveOnDisconnect both write snapshots.
 * UUIDs saved during stop are marked so the later disconnect hook does not write over them, and
 * restoreOnJoin clears that mark. restoreOnJoin also loads the entry and re-arms the walker and
 * dominion when the player, dimension and config allow it. All cache reads and writes go through
 * LOCK. ensureLoaded reads the file only when the world path changes, and every change rewrites
 * the whole file from the cache.
 */
package net.synenor.skill;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.synenor.SyneNorMod;
import net.synenor.config.SyneNorConfig;
import net.synenor.config.SyneNorConfigSync;
import net.synenor.item.SyneNorItem;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Saves and restores active God Wand skill state (spatial-path walker, dominion field mode) per player,
 * keyed by UUID, in a single JSON file under {@code <world>/data/}.
 * The file stays on disk between sessions,
 * so {@link #restoreOnJoin} can re-arm the skill when the player reconnects to the same world.
 */
public final class PlayerSkillPersistence {
    /**
     * Pretty printing keeps the saved file readable and editable by hand.
     */
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The TypeToken keeps the generic value type, so Gson builds Entry objects instead of plain
     * maps.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Entry>>() {
    }.getType();
    private static final String FILE_NAME = "synenor_player_states.json";

    /**
     * Players whose state was already written by {@link #saveAllBeforeStop}. The disconnect hook
     * checks this so it doesn't overwrite that save.
     */
    private static final java.util.Set<java.util.UUID> SAVED_DURING_STOP = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Guards loadedPath and cache together, so a path switch and a cache swap are never seen half
     * done.
     */
    private static final Object LOCK = new Object();
    /**
     * Null means nothing is loaded yet, so the first ensureLoaded call always reads from disk.
     */
    private static java.nio.file.Path loadedPath = null;
    /**
     * Insertion order is kept, so rewrites list players in the order they were first saved.
     */
    private static Map<String, Entry> cache = new LinkedHashMap<>();

    private PlayerSkillPersistence() {
    }

    /**
     * Drop all in-memory cached state, so a stale cache from world A can't be returned to
     * player joins in world B.
     */
    public static void clearRuntime() {
        synchronized (LOCK) {
            SAVED_DURING_STOP.clear();
            loadedPath = null;
            cache = new LinkedHashMap<>();
        }
    }

    /**
     * On server stop: take a final snapshot for every online player and write the file. The
     * disconnect hook will then skip these UUIDs so it doesn't write over the save.
     */
    public static void saveAllBeforeStop(MinecraftServer server) {
        if (server == null) {return;}
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // add returns false for an already-marked UUID, so each player is saved at most once
            // per stop. The mark lasts until restoreOnJoin or clearRuntime removes it.
            if (SAVED_DURING_STOP.add(player.getUUID())) {
                savePlayerInternal(player);
            }
        }
    }

    /** Snapshot any active skill state for this player and write it to disk. */
    public static void saveOnDisconnect(ServerPlayer player) {
        if (player == null) {return;}
        if (SAVED_DURING_STOP.contains(player.getUUID())) {return;} // already saved during stop
        savePlayerInternal(player);
    }

    /**
     * Remove a player's saved skill state so it doesn't re-arm on the next join.
     *
     * @param player The player whose saved state should be cleared.
     */
    public static void clearSaved(ServerPlayer player) {
        if (player == null) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        java.nio.file.Path path = worldStatePath(server);
        synchronized (LOCK) {
            ensureLoaded(path);
            // The file is rewritten only if an entry was actually removed.
            if (cache.remove(player.getUUID().toString()) != null) {
                writeToPath(path, cache);
            }
        }
    }

    /** Re-arm any saved skill state for this player. */
    public static void restoreOnJoin(ServerPlayer player) {
        if (player == null) {return;}
        // Config is sent before any early return, so every joining player receives it even with no
        // saved state.
        SyneNorConfigSync.sendToPlayer(player);
        // Clearing the mark lets this session's next disconnect save normally.
        SAVED_DURING_STOP.remove(player.getUUID());
        MinecraftServer server = player.level().getServer();
        if (server == null) {return;}
        java.nio.file.Path path = worldStatePath(server);

        Entry saved;
        synchronized (LOCK) {
            ensureLoaded(path);
            // Only the lookup holds the lock. The restore calls below run outside it.
            saved = cache.get(player.getUUID().toString());
        }
        // When these checks fail, the saved entry stays on disk and can re-arm on a later join.
        if (saved == null || saved.isEmpty()) {return;}
        if (!player.isAlive() || player.isSpectator()) {return;}
        if (!SpatialPathWalker.hasSyneNor(player)) {return;}

        // Check dimension is allowed
        String dimId = extractDimensionId(player.level().dimension().toString());
        // An unparseable dimension string gives null, which skips this check and lets the restore
        // go ahead.
        if (dimId != null && !SyneNorConfig.SERVER.isDimensionAllowed(dimId)) {return;}

        // Restore spatial-path walker.
        if (saved.spatialPath && !SyneNorConfig.SERVER.skillDisabled(SyneNorItem.MODE_SPATIAL_PATH)) {
            SpatialPathWalker.restoreActive(player);
        }

        // Restore dominion.
        BlockDominionRules.Mode mode = parseMode(saved.dominionMode);
        if (mode != BlockDominionRules.Mode.OFF && !SyneNorConfig.SERVER.skillDisabled(SyneNorItem.MODE_BLOCK_DOMINION)) {
            // Unknown block ids are dropped during resolution, so dominion may restore with fewer
            // blocks than were saved.
            List<BlockState> blocks = resolveBlockStates(saved.dominionBlocks);
            BlockDominionManager.restoreFromPersistence(player, mode, blocks, saved.dominionConjured);
        }
    }

    // -- Internals --

    private static void savePlayerInternal(ServerPlayer player) {

        MinecraftServer server = player.level().getServer();
        if (server == null) {return;}

        boolean spatial = SpatialPathWalker.isActive(player);
        BlockDominionManager.SavedState dom = BlockDominionManager.snapshotForPersistence(player);

        Entry entry = new Entry();
        entry.spatialPath = spatial;
        // A null snapshot or OFF mode stores "OFF", with conjured false and an empty block list.
        if (dom != null && dom.mode() != BlockDominionRules.Mode.OFF) {
            entry.dominionMode = dom.mode().name();
            entry.dominionConjured = dom.conjured();
            entry.dominionBlocks = new ArrayList<>(dom.blockIds());
        } else {
            entry.dominionMode = "OFF";
        }

        java.nio.file.Path path = worldStatePath(server);
        synchronized (LOCK) {
            ensureLoaded(path);
            String key = player.getUUID().toString();
            // An inactive player's key is removed instead of stored, so the file only holds
            // players with something to restore.
            if (entry.isEmpty()) {
                if (cache.remove(key) != null) {
                    writeToPath(path, cache);
                }
            } else {
                cache.put(key, entry);
                if (path.equals(loadedPath)) {
                    writeToPath(path, cache);
                }
            }
        }
    }

    private static java.nio.file.Path worldStatePath(MinecraftServer server) {
        // The path is <world>/data/synenor_player_states.json.
        return server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(FILE_NAME);
    }

    /**
     * Replace the cache with the contents of {@code path}, but only when the path
     * differs from {@link #loadedPath}. The first call after a world switch reloads from disk,
     * subsequent calls hit the in-memory copy.
     */
    private static void ensureLoaded(java.nio.file.Path path) {
        // Comparing paths means switching worlds reloads the cache, while repeat calls for the
        // same world reuse memory.
        if (path.equals(loadedPath)) {return;}
        Map<String, Entry> loaded = loadFromPath(path);
        // An unreadable file leaves nothing marked as loaded, so the next call reads it again and
        // no write replaces it with an incomplete cache.
        cache = loaded == null ? new LinkedHashMap<>() : loaded;
        loadedPath = loaded == null ? null : path;
    }

    public static Map<String, Entry> loadFromPath(java.nio.file.Path path) {
        Map<String, Entry> result = new LinkedHashMap<>();
        // A missing file yields an empty map, not an error.
        if (path == null || !Files.exists(path)) {return result;}
        try {
            String raw = Files.readString(path, StandardCharsets.UTF_8);
            Map<String, Entry> parsed = JSON.fromJson(raw, MAP_TYPE);
            if (parsed != null) {
                for (Map.Entry<String, Entry> e : parsed.entrySet()) {
                    // Null keys, null values and empty entries are filtered out, so restoreOnJoin
                    // never sees them.
                    if (e.getKey() != null && e.getValue() != null && !e.getValue().isEmpty()) {
                        result.put(e.getKey(), e.getValue());
                    }
                }
            }
        } catch (Exception ex) {
            // On an unreadable file or malformed JSON the method logs and returns null.
            SyneNorMod.LOGGER.warn("Failed to load God Wand player skill states from {}", path, ex);
            return null;
        }
        return result;
    }

    public static void writeToPath(java.nio.file.Path path, Map<String, Entry> entries) {
        if (path == null) {return;}
        try {
            java.nio.file.Path parent = path.getParent();
            // Creating the directories first covers the first save in a world whose data folder
            // does not exist yet.
            if (parent != null) {Files.createDirectories(parent);}
            Files.writeString(path, JSON.toJson(entries == null ? Collections.emptyMap() : entries), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            SyneNorMod.LOGGER.warn("Failed to save God Wand player skill states to {}", path, ex);
        }
    }

    /**
     * For "ResourceKey[minecraft:dimension / minecraft:overworld]" the text between " / " and the
     * last ']' is returned, giving "minecraft:overworld". It returns null when there is no
     * separator or the id would be empty.
     */
    public static String extractDimensionId(String resourceKeyString) {
        if (resourceKeyString == null) {return null;}
        int slash = resourceKeyString.indexOf(" / ");
        int end = resourceKeyString.lastIndexOf(']');
        if (slash < 0 || end <= slash + 3) {return null;}
        return resourceKeyString.substring(slash + 3, end).trim();
    }

    /**
     * Matching is case-insensitive. "OFF", unknown text and null all map to OFF.
     */
    public static BlockDominionRules.Mode parseMode(String raw) {
        if (raw == null) {return BlockDominionRules.Mode.OFF;}
        if ("MANUAL".equalsIgnoreCase(raw)) {return BlockDominionRules.Mode.MANUAL;}
        if ("AUTO".equalsIgnoreCase(raw)) {return BlockDominionRules.Mode.AUTO;}
        return BlockDominionRules.Mode.OFF;
    }

    private static List<BlockState> resolveBlockStates(List<String> blockIds) {
        if (blockIds == null || blockIds.isEmpty()) {return Collections.emptyList();}
        // Build a local lookup map keyed by the IDs we actually need - iterating the registry
        // once finds every requested block.
        Map<String, net.minecraft.world.level.block.Block> lookup = new HashMap<>();
        for (String id : blockIds) {
            // Duplicate ids collapse to one map key, and null or empty ids are skipped.
            if (id != null && !id.isEmpty()) {lookup.put(id, null);}
        }
        // remaining counts ids still unresolved, so the registry scan stops as soon as all are
        // found.
        int remaining = lookup.size();
        for (net.minecraft.world.level.block.Block block : BuiltInRegistries.BLOCK) {
            if (remaining <= 0) {break;}
            String key = BuiltInRegistries.BLOCK.getKey(block).toString();
            // Only the first registry block with a matching key fills a slot, and each fill lowers
            // remaining by exactly one.
            if (lookup.containsKey(key) && lookup.get(key) == null) {
                lookup.put(key, block);
                remaining--;
            }
        }
        List<BlockState> out = new ArrayList<>(blockIds.size());
        // Output follows the order of blockIds and repeats duplicates.
        // ["minecraft:stone","bad:id","minecraft:stone"] gives two stone states.
        for (String id : blockIds) {
            net.minecraft.world.level.block.Block b = id == null ? null : lookup.get(id);
            if (b == null || b == Blocks.AIR) {continue;}
            // Only the default state is restored, so any block-state properties are not carried
            // over.
            out.add(b.defaultBlockState());
        }
        return out;
    }

    // -- Schema --

    public static final class Entry {
        /** Mirrors {@link SpatialPathWalker#isActive(ServerPlayer)}. */
        public boolean spatialPath;
        /** Mirrors {@link BlockDominionRules.Mode}; stored as the enum name string. */
        public String dominionMode = "OFF";
        public boolean dominionConjured;
        public List<String> dominionBlocks = new ArrayList<>();

        /**
         * Counts as empty when the walker is off and the mode is OFF or null, whatever blocks or
         * conjured flag are set. Such entries are neither saved nor loaded.
         */
        public boolean isEmpty() {
            return !spatialPath && (dominionMode == null || "OFF".equalsIgnoreCase(dominionMode));
        }
    }
}
