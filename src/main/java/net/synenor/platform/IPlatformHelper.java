package net.synenor.platform;

import java.nio.file.Path;

/**
 * Platform abstraction layer for loader-specific functionality.
 */
public interface IPlatformHelper {
    String getPlatformName();
    boolean isModLoaded(String modId);
    boolean isDevelopmentEnvironment();
    Path getConfigDirectory();
}
