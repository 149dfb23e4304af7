/* Stand-in for Fabric Loader's ClientModInitializer (cannot be had here): the client entrypoint the loader calls once when a client starts. */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
