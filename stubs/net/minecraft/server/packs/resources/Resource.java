/* Stand-in for Minecraft's Resource (cannot be had here): one file of a pack, opened as a stream. */
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

@FunctionalInterface
public interface Resource {
    InputStream open() throws IOException;
}
