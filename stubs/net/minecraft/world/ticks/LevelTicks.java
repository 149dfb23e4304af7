/* Stand-in for Minecraft's LevelTicks (cannot be had here): the block ticks scheduled in a level, by position. */
package net.minecraft.world.ticks;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class LevelTicks {
    private final Set<BlockPos> scheduled = new HashSet<>();

    public void clearArea(BoundingBox box) { scheduled.removeIf(box::isInside); }
}
