/* Stand-in for Fabric Loader's FabricLoader (cannot be had here): the loader instance, which tells mods where the config folder is; the host sets it. */
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path configDir = Path.of("config");

    private FabricLoader() {}

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() { return configDir; }
    /** For the host: where mods keep their config files (./config unless set). */
    public void setConfigDir(Path dir) { configDir = dir; }
}
