/* Stand-in for Mojang's serialization DynamicOps (cannot be had here): a data format that can be turned into saved tags. */
package com.mojang.serialization;

import net.minecraft.nbt.Tag;

public interface DynamicOps<T> {
    Tag toTag(T input);
}
