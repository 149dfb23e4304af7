/* Stand-in for Minecraft's DimensionType (cannot be had here): the traits of a dimension SyneNor reads, and the clock its time of day runs on (none in the nether and the end). */
package net.minecraft.world.level.dimension;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.world.clock.WorldClock;

public record DimensionType(boolean hasCeiling, int minY, int height, Optional<Holder<WorldClock>> defaultClock) {
    public static final DimensionType OVERWORLD = new DimensionType(false, -64, 384, Optional.of(Holder.direct(new WorldClock())));
    public static final DimensionType NETHER = new DimensionType(true, 0, 256, Optional.empty());
    public static final DimensionType END = new DimensionType(false, 0, 256, Optional.empty());
}
