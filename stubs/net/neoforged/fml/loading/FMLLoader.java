/* Stand-in for FML's FMLLoader (cannot be had here): tells which side the game was started as; the host sets it. */
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLLoader {
    private static Dist dist = Dist.DEDICATED_SERVER;

    private FMLLoader() {}

    public static Dist getDist() { return dist; }
    public static void setDist(Dist d) { dist = d; }
}
