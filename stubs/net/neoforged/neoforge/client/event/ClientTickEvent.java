/* Stand-in for NeoForge's ClientTickEvent (cannot be had here): posted around each client tick. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class ClientTickEvent extends Event {
    /** After the client ticked. */
    public static class Post extends ClientTickEvent {}
}
