/*
 * Implements INetworkHelper for Forge by forwarding each send call, with its arguments unchanged,
 * to the matching static method of SyneNorForgeNetwork, which owns the channel.
 */
package net.synenor.forge.platform;

import net.synenor.network.SyneNorPacket;
import net.synenor.platform.INetworkHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class ForgeNetworkHelper implements INetworkHelper {
    @Override
    public void sendToPlayer(ServerPlayer player, SyneNorPacket packet) {
        SyneNorForgeNetwork.sendToPlayer(player, packet);
    }

    /**
     * Recipients and range are decided entirely by SyneNorForgeNetwork.sendToNearby, and nothing
     * is filtered here.
     */
    @Override
    public void sendToNearby(ServerLevel level, Vec3 pos, double radius, SyneNorPacket packet) {
        SyneNorForgeNetwork.sendToNearby(level, pos, radius, packet);
    }

    @Override
    public void sendToServer(SyneNorPacket packet) {
        SyneNorForgeNetwork.sendToServer(packet);
    }
}
