/* Stand-in for Minecraft's light coordinates helper (cannot be had here): block and sky light (0-15) packed into one int, block light in the low half. */
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public final class LightCoordsUtil {
    private LightCoordsUtil() {}

    public static int pack(int block, int sky) { return block << 4 | sky << 20; }
    public static int block(int coords) { return (coords >> 4) & 0xF; }
    public static int sky(int coords) { return (coords >> 20) & 0xF; }
    public static int getLightCoords(Level level, BlockPos pos) {
        return pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
    }
}
