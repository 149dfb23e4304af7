/* Stand-in for Fabric API's SimpleSynchronousResourceReloadListener (cannot be had here): a reload listener known by an id, run in step with each resource reload. */
package net.fabricmc.fabric.api.resource;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

public interface SimpleSynchronousResourceReloadListener extends ResourceManagerReloadListener {
    Identifier getFabricId();
}
