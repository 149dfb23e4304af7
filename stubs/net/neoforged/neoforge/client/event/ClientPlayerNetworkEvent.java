/* Stand-in for NeoForge's ClientPlayerNetworkEvent (cannot be had here): the client's connection to a server. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    /** The client is leaving the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {}
}
