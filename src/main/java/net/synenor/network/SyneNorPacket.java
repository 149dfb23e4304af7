package net.synenor.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * 所有神之权杖自定义包的统一接口。
 */
public interface SyneNorPacket {
    /** 包的唯一标识符 */
    ResourceLocation getId();
    /** 将包数据写入缓冲区 */
    void write(FriendlyByteBuf buf);
}
