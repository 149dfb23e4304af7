/* Stand-in for Minecraft's ResourceManagerReloadListener (cannot be had here): something rebuilt from the packs each time they are reloaded. */
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
