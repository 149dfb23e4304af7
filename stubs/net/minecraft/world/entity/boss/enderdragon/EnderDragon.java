/* Stand-in for Minecraft's EnderDragon (cannot be had here): a mob hurt through its body parts. */
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob {
    /** The head part: hits there take full damage, other parts a quarter. */
    public final Object head = new Object();

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) { super(type, level); }

    public boolean hurt(ServerLevel level, Object part, DamageSource source, float amount) {
        return hurtServer(level, source, part == head ? amount : amount / 4f);
    }
}
