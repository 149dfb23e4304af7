/* Stand-in for Fabric API's ServerLivingEntityEvents (cannot be had here): whether a living entity may take some damage (asked by LivingEntity.hurtServer, the part Fabric's mixin plays; any listener saying no stops it), and that it died (the host fires it). */
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
    private ServerLivingEntityEvents() {}

    public static final Event<AfterDeath> AFTER_DEATH = new Event<>(ls -> (entity, damageSource) -> {
        for (AfterDeath l : ls) l.afterDeath(entity, damageSource);
    });

    public static final Event<AllowDamage> ALLOW_DAMAGE = new Event<>(ls -> (entity, source, amount) -> {
        for (AllowDamage l : ls) if (!l.allowDamage(entity, source, amount)) return false;
        return true;
    });

    public interface AfterDeath { void afterDeath(LivingEntity entity, DamageSource damageSource); }
    public interface AllowDamage { boolean allowDamage(LivingEntity entity, DamageSource source, float amount); }
}
