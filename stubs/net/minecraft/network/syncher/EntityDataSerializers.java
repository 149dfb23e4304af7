/* Stand-in for Minecraft's EntityDataSerializers (cannot be had here): the synced value types SyneNor uses. */
package net.minecraft.network.syncher;

import net.minecraft.world.level.block.state.BlockState;

public final class EntityDataSerializers {
    private EntityDataSerializers() {}

    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>("int");
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>("boolean");
    public static final EntityDataSerializer<BlockState> BLOCK_STATE = new EntityDataSerializer<>("block_state");
}
