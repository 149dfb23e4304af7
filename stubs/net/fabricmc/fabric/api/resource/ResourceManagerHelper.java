/* Stand-in for Fabric API's ResourceManagerHelper (cannot be had here): the reload listeners mods add for one pack type; the host runs them on each reload of those packs. */
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ResourceManagerHelper {
    private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);

    private final List<SimpleSynchronousResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {}

    public static ResourceManagerHelper get(PackType type) { return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper()); }

    /** Adds the listener; one whose id is already registered is refused. */
    public void registerReloadListener(SimpleSynchronousResourceReloadListener listener) {
        for (SimpleSynchronousResourceReloadListener l : listeners) {
            if (l.getFabricId().equals(listener.getFabricId())) throw new IllegalArgumentException("Reload listener already registered: " + l.getFabricId());
        }
        listeners.add(listener);
    }

    /** For the host: a reload of these packs; every listener runs, in the order added. */
    public void reload(ResourceManager resourceManager) {
        for (SimpleSynchronousResourceReloadListener l : listeners) l.onResourceManagerReload(resourceManager);
    }
}
