/* Stand-in for Fabric API's PacketSender (cannot be had here): the sender handed to connection events; SyneNor never sends through it, so it has no members. */
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
