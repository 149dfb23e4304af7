/* Stand-in for Minecraft's ClientPacketListener (cannot be had here): the client's end of the connection to a server; present while connected. */
package net.minecraft.client.multiplayer;

public class ClientPacketListener {}
