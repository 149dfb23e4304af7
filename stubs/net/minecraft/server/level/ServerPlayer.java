/* Stand-in for Minecraft's ServerPlayer (cannot be had here): a player as the server keeps it, with its connection, open menu and advancements. */
package net.minecraft.server.level;

import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ServerPlayer extends Player {
    private final String name;
    public ServerGamePacketListenerImpl connection;
    public AbstractContainerMenu containerMenu = new AbstractContainerMenu();
    private boolean disconnected;

    public ServerPlayer(ServerLevel level, String name) {
        super(level);
        this.name = name;
        // As on a server without log-in, the id follows from the name: a player who comes back is the same player.
        setUUID(java.util.UUID.nameUUIDFromBytes(name.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    /** A player without a name of its own: each one is a different player. */
    public ServerPlayer(ServerLevel level) {
        this(level, "Player");
        setUUID(java.util.UUID.randomUUID());
    }

    public NameAndId nameAndId() { return new NameAndId(getUUID(), name); }
    public String getScoreboardName() { return name; }
    /** The player's advancements, which the server's player list keeps by player. */
    public PlayerAdvancements getAdvancements() { return serverLevel().getServer().getPlayerList().getPlayerAdvancements(this); }
    public void closeContainer() { containerMenu = new AbstractContainerMenu(); }
    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    /** A command source for this player, at the player's op level. */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        var server = serverLevel().getServer();
        return new net.minecraft.commands.CommandSourceStack(server.getPlayerList().getOpLevel(this), this, server, this::displayClientMessageLine);
    }
    private void displayClientMessageLine(net.minecraft.network.chat.Component c) { displayClientMessage(c, false); }

    /** A player's id and name. */
    public record NameAndId(java.util.UUID id, String name) {}
}
