/*
 * Sends custom payloads through Fabric networking: from the server to one player or to every
 * player near a point, and from the client to the server.
 */
package net.synenor.fabric.platform;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.synenor.platform.INetworkHelper;
import net.minecraft.world.phys.Vec3;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class FabricNetworkHelper implements INetworkHelper {
    @Override
    public void sendToPlayer(ServerPlayer player, CustomPacketPayload packet) {
        ServerPlayNetworking.send(player, packet);
    }

    @Override
    public void sendToNearby(ServerLevel world, Vec3 pos, double range, CustomPacketPayload packet) {
        // Each player within range of pos in this world receives the same payload; if no one is
        // nearby, nothing is sent.
        for (ServerPlayer player : PlayerLookup.around(world, pos, range)) {
            ServerPlayNetworking.send(player, packet);
        }
    }

    @Override
    public void sendToServer(CustomPacketPayload packet) {
        // Goes over the client's own connection to the server.
        ClientPlayNetworking.send(packet);
    }
}
