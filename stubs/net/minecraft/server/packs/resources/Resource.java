/* Stand-in for Minecraft's Resource (not served by any registry): one file of a pack, opened as a stream. */
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

@FunctionalInterface
public interface Resource {
    InputStream open() throws IOException;
}
