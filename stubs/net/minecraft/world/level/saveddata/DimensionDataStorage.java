/*
 * Stand-in for Minecraft's DimensionDataStorage (cannot be had here): the saved data of one
 * dimension. Each kind is read from <folder>/<path>.dat (a JSON form of its tag, through gson) when
 * first asked for, and written back by save() when dirty.
 */
package net.minecraft.world.level.saveddata;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.NbtJson;
import net.minecraft.nbt.Tag;

public class DimensionDataStorage {
    private final Path folder;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path folder) { this.folder = folder; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type, k -> {
            Path file = file(type);
            if (file != null && Files.exists(file)) {
                try {
                    return type.codec().decode(NbtJson.read(Files.readString(file)));
                } catch (IOException | RuntimeException e) {
                    net.minecraft.nbt.NbtJson.LOGGER.warn("Cannot read saved data {}", file, e);
                }
            }
            return type.constructor().get();
        });
    }

    /** Writes every dirty kind to its file. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void save() {
        for (Map.Entry<SavedDataType<?>, SavedData> e : cache.entrySet()) {
            Path file = file(e.getKey());
            if (file == null || !e.getValue().isDirty()) continue;
            try {
                Tag tag = ((SavedDataType) e.getKey()).codec().encode(e.getValue());
                Files.createDirectories(file.getParent());
                Files.writeString(file, NbtJson.write(tag));
                e.getValue().setDirty(false);
            } catch (IOException ex) {
                NbtJson.LOGGER.warn("Cannot write saved data {}", file, ex);
            }
        }
    }

    private Path file(SavedDataType<?> type) {
        return folder == null ? null : folder.resolve(type.id().getPath() + ".dat");
    }
}
