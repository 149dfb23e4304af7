/* Stand-in for Mojang's serialization MapCodec (cannot be had here): decodes a value from the fields of an object; unit() takes none and always gives the same value. */
package com.mojang.serialization;

import net.minecraft.nbt.CompoundTag;

public interface MapCodec<A> {
    A decode(CompoundTag fields);

    static <A> MapCodec<A> unit(A value) { return fields -> value; }
}
