/*
 * Accessor that Mixin implements on the server packet listener; its setter overwrites the private
 * aboveGroundTickCount field with the given value.
 */
package net.synenor.mixin;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Writes vanilla's above-ground tick counter of the server packet listener.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public interface ServerGamePacketListenerAccessor {
    @Accessor("aboveGroundTickCount")
    void synenor$setAboveGroundTickCount(int ticks);
}
