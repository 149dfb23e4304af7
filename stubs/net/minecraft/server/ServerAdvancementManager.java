/*
 * Stand-in for Minecraft's ServerAdvancementManager (cannot be had here): loads an
 * advancement from data/<namespace>/advancement/<path>.json on the class path when first asked, and
 * keeps the names of its criteria.
 */
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
    private final Map<Identifier, Optional<AdvancementHolder>> loaded = new HashMap<>();

    /** The advancement with this id, or null when no data file defines it. */
    public AdvancementHolder get(Identifier id) {
        return loaded.computeIfAbsent(id, ServerAdvancementManager::load).orElse(null);
    }

    private static Optional<AdvancementHolder> load(Identifier id) {
        String path = "data/" + id.getNamespace() + "/advancement/" + id.getPath() + ".json";
        try (InputStream in = ServerAdvancementManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return Optional.empty();
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject criteria = json.has("criteria") ? json.getAsJsonObject("criteria") : new JsonObject();
            return Optional.of(new AdvancementHolder(id, java.util.Set.copyOf(criteria.keySet())));
        } catch (java.io.IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

}
