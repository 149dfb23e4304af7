/* Stand-in for Minecraft's BedBlock (cannot be had here): a two-block bed with a facing and a head and foot part. */
package net.minecraft.world.level.block;

import java.util.Set;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.Property;

public class BedBlock extends Block {
    public static final Property<Direction> FACING = Property.of("facing", Direction.class);
    public static final Property<BedPart> PART = Property.of("part", BedPart.class);

    public BedBlock() { super(Kind.SOLID, 0.2f, true, Set.of(), FACING, PART); }
}
