/* Stand-in for NeoForge's IPayloadContext (cannot be had here): where a received payload came from, and the game thread's work queue. */
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
    void enqueueWork(Runnable task);
}
