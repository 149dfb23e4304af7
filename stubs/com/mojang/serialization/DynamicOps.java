/* Stand-in for Mojang's serialization DynamicOps (not served by any registry): a data format that can be turned into saved tags. */
package com.mojang.serialization;

import net.minecraft.nbt.Tag;

public interface DynamicOps<T> {
    Tag toTag(T input);
}
