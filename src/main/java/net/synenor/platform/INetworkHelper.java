/*
 * Declares packet-sending operations a platform implementation supplies: to one server player, to
 * players near a point in a level, and to the server.
 */
package net.synenor.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public interface INetworkHelper {
    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);
    /**
     * Which players fall within range of pos is decided by the implementation.
     */
    void sendToNearby(ServerLevel level, Vec3 pos, double range, CustomPacketPayload payload);
    void sendToServer(CustomPacketPayload payload);
}
