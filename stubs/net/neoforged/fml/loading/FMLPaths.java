/* Stand-in for FML's FMLPaths (cannot be had here): the game folders; the host sets the config folder. */
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private Path path = Path.of("config");

    public Path get() { return path; }
    public void set(Path p) { path = p; }
}
