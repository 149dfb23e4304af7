/*
 * Stand-in for Minecraft's CommandSourceStack (cannot be had here): who runs a command: a permission
 * level, the player (null for the server console), the server, and where the replies go.
 */
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final int permissionLevel;
    private final ServerPlayer player;
    private final MinecraftServer server;
    private final Consumer<Component> output;

    public CommandSourceStack(int permissionLevel, ServerPlayer player, MinecraftServer server, Consumer<Component> output) {
        this.permissionLevel = permissionLevel;
        this.player = player;
        this.server = server;
        this.output = output;
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    /** The player running the command, or null for the console. */
    public ServerPlayer getPlayer() { return player; }
    public MinecraftServer getServer() { return server; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException(() -> "Only a player can run this command");
        return player;
    }

    /** Hands the reply to this source's output. There is no other operator's chat to copy it to, so the flag changes nothing. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get());
    }
}
