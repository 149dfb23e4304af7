/* Stand-in for Minecraft's MobEffects (cannot be had here): the status effects SyneNor names. */
package net.minecraft.world.effect;

public final class MobEffects {
    private MobEffects() {}

    public static final MobEffect FIRE_RESISTANCE = new MobEffect("fire_resistance");
    public static final MobEffect SLOWNESS = new MobEffect("slowness");
    public static final MobEffect SLOW_FALLING = new MobEffect("slow_falling");
    public static final MobEffect WATER_BREATHING = new MobEffect("water_breathing");
}
