/* Stand-in for Fabric API's PacketSender (not served by any registry): the sender handed to connection events; SyneNor never sends through it, so it has no members. */
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
