/* Stand-in for Fabric API's ServerLivingEntityEvents (not served by any registry): a living entity has died on the server; the host fires it. */
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
    private ServerLivingEntityEvents() {}

    public static final Event<AfterDeath> AFTER_DEATH = new Event<>(ls -> (entity, damageSource) -> {
        for (AfterDeath l : ls) l.afterDeath(entity, damageSource);
    });

    public interface AfterDeath { void afterDeath(LivingEntity entity, DamageSource damageSource); }
}
