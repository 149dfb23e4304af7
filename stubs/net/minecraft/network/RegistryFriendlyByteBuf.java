/* Stand-in for Minecraft's RegistryFriendlyByteBuf (cannot be had here): a FriendlyByteBuf that the game's payloads are read from and written to. */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) { super(source); }
}
