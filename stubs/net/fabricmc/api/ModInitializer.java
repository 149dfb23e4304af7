/* Stand-in for Fabric Loader's ModInitializer (not served by any registry): the common entrypoint the loader calls once at startup. */
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
