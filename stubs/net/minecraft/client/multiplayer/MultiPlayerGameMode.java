/* Stand-in for Minecraft's MultiPlayerGameMode (cannot be had here): the client's side of using items: a use is sent to the server, whose answer is the result (the in-process connection the host makes); the client predicts nothing. */
package net.minecraft.client.multiplayer;

import java.util.function.Function;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

public class MultiPlayerGameMode {
    private final Function<InteractionHand, InteractionResult> server;

    public MultiPlayerGameMode(Function<InteractionHand, InteractionResult> server) { this.server = server; }

    public InteractionResult useItem(Player player, InteractionHand hand) { return server.apply(hand); }
}
