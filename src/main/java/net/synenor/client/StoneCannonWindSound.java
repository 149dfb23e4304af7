/*
 * Plays a looping, non-positional elytra wind sound while the player keeps using a SyneNorItem in
 * stone-cannon mode. update, called repeatedly, derives a target volume from use time and starts
 * one shared instance; tick eases volume and pitch toward it; any other state calls reset, which
 * stops and drops the instance.
 */
package net.synenor.client;

import net.synenor.item.SyneNorItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class StoneCannonWindSound extends AbstractTickableSoundInstance {
    private static StoneCannonWindSound instance;
    private float target;

    private StoneCannonWindSound(float initialVolume) {
        super(SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, RandomSource.create());
        this.relative = true;
        this.looping = true;
        this.delay = 0;
        this.attenuation = SoundInstance.Attenuation.NONE;
        this.target = initialVolume;
        this.volume = initialVolume;
        this.pitch = 0.8F;
    }

    public static float windVolume(int usedTicks) {
        // Zero up to 50 ticks of use, then rises linearly to 1 at 80; squaring softens the start,
        // so 65 ticks gives 0.5² × 0.18 = 0.045.
        float fadeIn = Math.clamp((usedTicks - 50) / 30.0F, 0.0F, 1.0F);
        return 0.18F * fadeIn * fadeIn;
    }

    public static void update(Minecraft minecraft) {
        if (minecraft.player == null || minecraft.level == null || !minecraft.player.isUsingItem()) {
            reset();
            return;
        }
        ItemStack stack = minecraft.player.getUseItem();
        if (!(stack.getItem() instanceof SyneNorItem) || SyneNorItem.getSkillMode(stack) != SyneNorItem.MODE_STONE_CANNON) {
            reset();
            return;
        }
        float windVolume = windVolume(minecraft.player.getTicksUsingItem());
        // The first audible tick is 54, where (4/30)² × 0.18 ≈ 0.0032.
        if (windVolume < 0.003F) {
            reset();
            return;
        }

        // A new instance replaces one the sound manager has already ended, keeping at most one
        // playing.
        if (instance == null || instance.isStopped()) {
            instance = new StoneCannonWindSound(windVolume);
            minecraft.getSoundManager().play(instance);
        }
        instance.target = windVolume;
    }

    public static void reset() {
        if (instance != null) {
            instance.stop();
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft != null) {
                minecraft.getSoundManager().stop(instance);
            }
            instance = null;
        }
    }

    @Override
    public void tick() {
        // Each tick closes 18% of the gap to the target; pitch heads toward 0.8 plus twice the
        // target, at most 1.16.
        this.volume += (this.target - this.volume) * 0.18F;
        this.pitch += ((0.8F + this.target * 2.0F) - this.pitch) * 0.12F;
    }
}
