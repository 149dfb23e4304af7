/* Stand-in for Minecraft's ByteBufCodecs (cannot be had here): fixed-size codecs for plain values. */
package net.minecraft.network.codec;

import net.minecraft.network.FriendlyByteBuf;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    /**
     * These codecs take a FriendlyByteBuf here, where Minecraft's take any netty ByteBuf.
     */
    public static final StreamCodec<FriendlyByteBuf, Integer> INT = new StreamCodec<>() {
        @Override public Integer decode(FriendlyByteBuf b) { return b.readInt(); }
        @Override public void encode(FriendlyByteBuf b, Integer v) { b.writeInt(v); }
    };
    public static final StreamCodec<FriendlyByteBuf, Float> FLOAT = new StreamCodec<>() {
        @Override public Float decode(FriendlyByteBuf b) { return b.readFloat(); }
        @Override public void encode(FriendlyByteBuf b, Float v) { b.writeFloat(v); }
    };
    public static final StreamCodec<FriendlyByteBuf, Double> DOUBLE = new StreamCodec<>() {
        @Override public Double decode(FriendlyByteBuf b) { return b.readDouble(); }
        @Override public void encode(FriendlyByteBuf b, Double v) { b.writeDouble(v); }
    };
}
