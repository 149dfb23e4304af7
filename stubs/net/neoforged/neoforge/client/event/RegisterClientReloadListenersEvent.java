/* Stand-in for NeoForge's RegisterClientReloadListenersEvent (cannot be had here): collects what runs when client resources reload. */
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.bus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    private final List<ResourceManagerReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(ResourceManagerReloadListener listener) { listeners.add(listener); }
    public List<ResourceManagerReloadListener> listeners() { return listeners; }
}
