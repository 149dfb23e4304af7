/*
 * Routes the platform-neutral network calls to NeoForge. The two server-side sends go through
 * PacketDistributor and the client-to-server send goes through ClientPacketDistributor, each as
 * one direct call with no state kept between calls.
 */
package net.synenor.neoforge;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.PacketDistributor;
import net.synenor.platform.INetworkHelper;

/**
 * Sends the shared code's payloads through NeoForge's payload distribution, as FabricNetworkHelper
 * does through Fabric's networking.
 */
public class NeoForgeNetworkHelper implements INetworkHelper {
    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload packet) {
        PacketDistributor.sendToPlayer(player, packet);
    }

    @Override
    public void sendToNearby(ServerLevel world, Vec3 pos, double range, CustomPacketPayload packet) {
        // The null is the excluded player, so every player within range of pos gets the payload,
        // with none left out.
        PacketDistributor.sendToPlayersNear(world, null, pos.x, pos.y, pos.z, range, packet);
    }

    @Override
    public void sendToServer(CustomPacketPayload packet) {
        ClientPacketDistributor.sendToServer(packet);
    }
}
