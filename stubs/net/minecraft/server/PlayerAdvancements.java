/* Stand-in for Minecraft's PlayerAdvancements (cannot be had here): the criteria one player has completed, kept in the player's file under the world folder. */
package net.minecraft.server;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class PlayerAdvancements {
    private final Map<Identifier, Set<String>> done = new HashMap<>();
    private final Path file;

    /** The advancements saved in the file (advancement id to its completed criteria), or none if there is no file. */
    public PlayerAdvancements(Path file) {
        this.file = file;
        if (file == null || !Files.exists(file)) return;
        try {
            Map<String, Set<String>> saved = new GsonBuilder().create().fromJson(Files.readString(file), new TypeToken<Map<String, Set<String>>>() {}.getType());
            saved.forEach((id, criteria) -> done.put(Identifier.parse(id), new HashSet<>(criteria)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Completes the criterion; returns false when the advancement has no such criterion or it was already done. */
    public boolean award(AdvancementHolder advancement, String criterion) {
        if (!advancement.criteria().contains(criterion)) return false;
        return done.computeIfAbsent(advancement.id(), k -> new HashSet<>()).add(criterion);
    }
    /** The advancements with at least one criterion done. */
    public java.util.Set<Identifier> started() { return done.keySet(); }
    /** Whether every criterion of the advancement is done. */
    public boolean isDone(AdvancementHolder advancement) {
        return done.getOrDefault(advancement.id(), Set.of()).containsAll(advancement.criteria());
    }
    /** Writes the file. */
    public void save() {
        Map<String, Set<String>> out = new TreeMap<>();
        done.forEach((id, criteria) -> out.put(id.toString(), criteria));
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(out));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
