/* Stand-in for Minecraft's PlayerAdvancements (cannot be had here): the criteria one player has completed. */
package net.minecraft.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class PlayerAdvancements {
    private final Map<Identifier, Set<String>> done = new HashMap<>();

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
}
