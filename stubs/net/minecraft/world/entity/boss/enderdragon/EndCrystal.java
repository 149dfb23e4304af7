/* Stand-in for Minecraft's EndCrystal (cannot be had here): a crystal that any damage destroys. */
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {
    public EndCrystal(EntityType<? extends EndCrystal> type, Level level) { super(type, level); }

    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || amount <= 0) return false;
        discard();
        return true;
    }
}
