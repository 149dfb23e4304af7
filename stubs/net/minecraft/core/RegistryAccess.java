/*
 * Stand-in for Minecraft's RegistryAccess (cannot be had here): the registries a server
 * sees. Built-in ones are looked up in BuiltInRegistries; damage types are the built-in ones plus
 * those a data pack defines in data/<namespace>/damage_type/<path>.json on the class path, read
 * when first asked for.
 */
package net.minecraft.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;

public class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess SERVER = new RegistryAccess();

    private final Map<ResourceKey<DamageType>, Optional<DamageType>> damageTypes = new HashMap<>();

    private RegistryAccess() {
        DamageTypes.bootstrap((key, type) -> damageTypes.put(key, Optional.of(type)));
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registry) {
        if ((Object) registry == Registries.DAMAGE_TYPE) {
            return (HolderLookup.RegistryLookup<T>) (HolderLookup.RegistryLookup<DamageType>) key ->
                    damageTypes.computeIfAbsent(key, RegistryAccess::loadDamageType).map(t -> new Holder.Reference<>(key, t));
        }
        // Only these four built-in registries and damage types are served; any other registry key
        // throws here, though Minecraft's server registry access holds every registry.
        for (Registry<?> r : new Registry<?>[] {BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.CREATIVE_MODE_TAB}) {
            if ((Object) r.key() == registry) {
                Registry raw = r;
                return key -> raw.getOptional(key.identifier()).map(v -> new Holder.Reference(key, v));
            }
        }
        throw new IllegalStateException("Missing registry: " + registry);
    }

    private static Optional<DamageType> loadDamageType(ResourceKey<DamageType> key) {
        String path = "data/" + key.identifier().getNamespace() + "/damage_type/" + key.identifier().getPath() + ".json";
        try (InputStream in = RegistryAccess.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) return Optional.empty();
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Reads only message_id; other fields of a damage type file, such as scaling and
            // exhaustion, are ignored here.
            return Optional.of(new DamageType(json.get("message_id").getAsString(), Set.of()));
        } catch (java.io.IOException | RuntimeException e) {
            return Optional.empty();
        }
    }
}
