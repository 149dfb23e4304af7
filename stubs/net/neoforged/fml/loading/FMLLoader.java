/* Stand-in for FML's FMLLoader (cannot be had here): tells which side FML started the game as (none where FML did not start it); the host sets it. */
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLLoader {
    private static Dist dist;

    private FMLLoader() {}

    public static Dist getDist() { return dist; }
    public static void setDist(Dist d) { dist = d; }
}
