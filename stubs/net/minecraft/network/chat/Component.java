/* Stand-in for Minecraft's Component (cannot be had here): a chat text, plain or translated. */
package net.minecraft.network.chat;

public interface Component extends com.mojang.brigadier.Message {
    String getString();

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }
}
