/* Stand-in for Fabric API's PlayerLookup (cannot be had here): finds the players of a level within a distance of a point. */
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class PlayerLookup {
    private PlayerLookup() {}

    public static Collection<ServerPlayer> around(ServerLevel level, Vec3 pos, double radius) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) if (p.distanceToSqr(pos) <= radius * radius) out.add(p);
        return out;
    }
}
