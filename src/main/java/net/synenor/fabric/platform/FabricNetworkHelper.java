package net.synenor.fabric.platform;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.synenor.platform.INetworkHelper;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public class FabricNetworkHelper implements INetworkHelper {
    @Override
    public void sendToPlayer(class_3222 player, class_8710 packet) {
        ServerPlayNetworking.send(player, packet);
    }

    @Override
    public void sendToNearby(class_3218 world, class_243 pos, double range, class_8710 packet) {
        for (class_3222 player : PlayerLookup.around(world, pos, range)) {
            ServerPlayNetworking.send(player, packet);
        }
    }

    @Override
    public void sendToServer(class_8710 packet) {
        ClientPlayNetworking.send(packet);
    }
}
