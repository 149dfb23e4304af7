/*
 * Stand-in for Minecraft's ResourceManager (cannot be had here): finds pack files by
 * identifier. The packs here are the class path: ns:path is read from <assets|data>/ns/path.
 */
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

@FunctionalInterface
public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    default BufferedReader openAsReader(Identifier id) throws IOException {
        Resource resource = getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
        return new BufferedReader(new InputStreamReader(resource.open(), StandardCharsets.UTF_8));
    }

    /** The packs of that type found on the class path of this class's loader. */
    static ResourceManager ofClassPath(PackType type) {
        ClassLoader loader = ResourceManager.class.getClassLoader();
        return id -> {
            URL url = loader.getResource(type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath());
            return url == null ? Optional.empty() : Optional.of(url::openStream);
        };
    }
}
