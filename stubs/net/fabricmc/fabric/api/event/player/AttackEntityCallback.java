/* Stand-in for Fabric API's AttackEntityCallback (cannot be had here): a player attacks an entity; the first listener result other than PASS wins, else PASS. */
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public interface AttackEntityCallback {
    Event<AttackEntityCallback> EVENT = new Event<>(ls -> (player, level, hand, entity, hitResult) -> {
        for (AttackEntityCallback l : ls) {
            InteractionResult result = l.interact(player, level, hand, entity, hitResult);
            if (result != InteractionResult.PASS) return result;
        }
        return InteractionResult.PASS;
    });

    /** hitResult may be null. */
    InteractionResult interact(Player player, Level level, InteractionHand hand, Entity entity, EntityHitResult hitResult);
}
