/* Stand-in for Minecraft's DoorBlock (cannot be had here): a two-block-tall block whose halves are told apart by HALF. */
package net.minecraft.world.level.block;

import java.util.Set;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

public class DoorBlock extends Block {
    public static final Property<DoubleBlockHalf> HALF = Property.of("half", DoubleBlockHalf.class);

    public DoorBlock(Kind kind) { super(kind, 1f, false, Set.of(), HALF); }
}
