/* Stand-in for Minecraft's DamageTypeTags (cannot be had here): the damage type tags SyneNor names; a damage type's tags are given where it is made (DamageTypes). */
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    private DamageTypeTags() {}

    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = tag("bypasses_invulnerability");
    public static final TagKey<DamageType> IS_DROWNING = tag("is_drowning");
    public static final TagKey<DamageType> IS_FALL = tag("is_fall");
    public static final TagKey<DamageType> IS_FIRE = tag("is_fire");
    public static final TagKey<DamageType> IS_FREEZING = tag("is_freezing");

    private static TagKey<DamageType> tag(String name) { return TagKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name)); }
}
