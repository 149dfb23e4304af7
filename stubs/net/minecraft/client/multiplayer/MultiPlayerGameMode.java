/* Stand-in for Minecraft's MultiPlayerGameMode (cannot be had here): the client's side of using items and breaking blocks; here only a mixin target. */
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {}
