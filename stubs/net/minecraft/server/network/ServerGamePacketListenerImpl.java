/* Stand-in for Minecraft's ServerGamePacketListenerImpl (cannot be had here): a player's connection, which moves the player on teleport and counts the ticks spent above ground. */
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private int aboveGroundTickCount;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.setPos(x, y, z);
        player.setYRot(yRot);
        player.setXRot(xRot);
    }
    /** Counts a tick of the player in the air, or resets on the ground. */
    public void tick() { aboveGroundTickCount = player.onGround() ? 0 : aboveGroundTickCount + 1; }
    /** For the host: the ticks the player has spent in the air in a row. */
    public int aboveGroundTicks() { return aboveGroundTickCount; }
}
