/* Stand-in for Fabric Loader's ModInitializer (cannot be had here): the common entrypoint the loader calls once at startup. */
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
