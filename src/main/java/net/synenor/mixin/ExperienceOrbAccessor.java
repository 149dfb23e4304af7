/*
 * Accessor interface that Mixin implements on ExperienceOrb; cast an orb to it to read its count.
 */
package net.synenor.mixin;

import net.minecraft.world.entity.ExperienceOrb;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the orb's private {@code count} field.
 */
@Mixin(ExperienceOrb.class)
public interface ExperienceOrbAccessor {
    @Accessor("count")
    int synenor$getCount();
}
