/* Stand-in for Minecraft's UUIDUtil (cannot be had here): the UUID codec, storing a UUID as its text form. */
package net.minecraft.core;

import com.mojang.serialization.Codec;
import java.util.UUID;
import net.minecraft.nbt.ValueTag;

public final class UUIDUtil {
    private UUIDUtil() {}

    public static final Codec<UUID> CODEC = Codec.of(u -> new ValueTag(u.toString()),
            t -> UUID.fromString((String) ((ValueTag) t).value()));
}
