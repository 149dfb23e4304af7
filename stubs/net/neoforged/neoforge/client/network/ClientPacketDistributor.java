/* Stand-in for NeoForge's ClientPacketDistributor (cannot be had here): sends a payload from the local client to the server, through its registered codec, to the server-side handler. */
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ClientPacketDistributor {
    private static ServerPlayer connection;

    private ClientPacketDistributor() {}

    /** The local player's server-side self, set by the host when a client connects. */
    public static void setConnection(ServerPlayer player) { connection = player; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        if (connection == null) throw new IllegalStateException("Not connected to a server");
        for (CustomPacketPayload p : prepend(payload, more)) {
            CustomPacketPayload decoded = PacketDistributor.roundTrip(PayloadRegistrar.TO_SERVER, p);
            ServerPlayer from = connection;
            IPayloadHandler handler = PayloadRegistrar.TO_SERVER.get(p.type().id()).handler();
            handler.handle(decoded, new IPayloadContext() {
                @Override public Player player() { return from; }
                @Override public void enqueueWork(Runnable task) { from.serverLevel().getServer().execute(task); }
            });
        }
    }

    private static CustomPacketPayload[] prepend(CustomPacketPayload first, CustomPacketPayload[] rest) {
        CustomPacketPayload[] all = new CustomPacketPayload[rest.length + 1];
        all[0] = first;
        System.arraycopy(rest, 0, all, 1, rest.length);
        return all;
    }
}
