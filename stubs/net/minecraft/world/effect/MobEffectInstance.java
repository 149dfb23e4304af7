/* Stand-in for Minecraft's MobEffectInstance (cannot be had here): an effect on an entity, with the ticks it has left and its amplifier. */
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private final int amplifier;

    /** ambient and visible only change how the effect is shown, which nothing here draws. */
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffect getEffect() { return effect; }
    /** Counts one tick off; returns whether the effect is still running. */
    public boolean tickDown() { return --duration > 0; }

    @Override public String toString() { return effect + " x" + (amplifier + 1) + ", " + duration + " ticks"; }
}
