/* Stand-in for Fabric API's ClientLifecycleEvents (cannot be had here): the client is shutting down; the host fires it. */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
    private ClientLifecycleEvents() {}

    public static final Event<ClientStopping> CLIENT_STOPPING = new Event<>(ls -> client -> { for (ClientStopping l : ls) l.onClientStopping(client); });

    public interface ClientStopping { void onClientStopping(Minecraft client); }
}
