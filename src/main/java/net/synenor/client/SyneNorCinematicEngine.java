/*
 * Keeps per-client camera and ambience state, driven by three inputs. Server payloads go through
 * onCinematicEvent, which scales them by the player's distance. onClientTick derives supernova and
 * wand-charge effects and advances all timers. The render side reads the state: applyScreenShake,
 * getFovMultiplier and getEnvironmentGain. Trauma sets shake strength, and the FOV fields ease
 * toward a target during a hold, then back to 1. Vacuum silence and the supernova pull
 * environmentGain down, and the gain is smoothed each tick.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.synenor.config.SyneNorConfig;
import net.synenor.item.SyneNorItem;
import net.synenor.network.CinematicFxPayload;
import net.synenor.skill.SupernovaSequence;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Клиентские кинематографические эффекты: тряска камеры, пульсация FOV
 * и глушение окружения (вакуумная тишина).
 */
public class SyneNorCinematicEngine {
    /**
     * Shake strength in the range 0–1; traumaDecay is subtracted from it each tick.
     */
    private static float trauma = 0.0F;
    private static float traumaDecay = 0.045F;
    /**
     * Phase for the shake waveforms; it advances only while trauma is above zero.
     */
    private static float shakeTime = 0.0F;

    private static float targetFovMultiplier = 1.0F;
    private static float currentFovMultiplier = 1.0F;
    /**
     * The previous tick's value, kept so rendering can interpolate between ticks.
     */
    private static float prevFovMultiplier = 1.0F;
    private static int fovHoldTicks = 0;
    private static float fovRecoverySpeed = 0.08F;

    /**
     * The number of remaining ticks during which the environment stays silenced.
     */
    private static int vacuumSilenceTicks = 0;

    /**
     * Smoothed ambient gain that moves 22% of the way to its target each tick.
     */
    private static float environmentGain = 1.0F;

    /** Крен камеры в градусах вокруг оси взгляда; применяется и без тряски. */
    public static float dutch = 0;

    public static void onCinematicEvent(CinematicFxPayload payload) {
        // Ослабление по дистанции до игрока. Нулевые координаты — событие без позиции, без ослабления.
        float distFactor = 1.0F;
        Minecraft client = Minecraft.getInstance();
        if (client != null && client.player != null) {
            // Only events with a non-zero position are weakened; without a client player the
            // factor stays 1.
            double distSq = client.player.distanceToSqr(payload.x(), payload.y(), payload.z());
            if (payload.x() != 0 || payload.y() != 0 || payload.z() != 0) {
                double dist = Math.sqrt(distSq);
                distFactor = distanceFactor(payload.eventType(), dist);
            }
        }

        // Event types not listed here are ignored.
        switch (payload.eventType()) {
            case CinematicFxPayload.EVENT_TRAUMA_SHAKE -> {
                // Тряска, ослабленная дистанцией
                addTrauma(payload.intensity() * distFactor, payload.durationTicks());
            }
            case CinematicFxPayload.EVENT_FOV_PUNCH -> {
                // FOV punch
                setFovPunch(payload.intensity(), payload.durationTicks());
            }
            case CinematicFxPayload.EVENT_VACUUM_SILENCE -> {
                // Вакуумная тишина, если событие достаточно близко
                if (distFactor > 0.1F) {
                    // Taking the max means a shorter silence never cuts off a longer one already
                    // running.
                    vacuumSilenceTicks = Math.max(vacuumSilenceTicks, payload.durationTicks());
                }
            }
            case CinematicFxPayload.EVENT_METEOR_FOCUS -> {
                // Фокус FOV, если событие достаточно близко
                if (distFactor > 0.2F) {
                    setFovFocus(payload.intensity(), payload.durationTicks(), 0.12F);
                }
            }
            case CinematicFxPayload.EVENT_METEOR_SLAM -> {
                // Тряска и короткий punch FOV
                addTrauma(payload.intensity() * distFactor, payload.durationTicks());
                // The punch size shrinks with distance: 1.25 up close, none at or past far.
                setFovPunch(1.0F + 0.25F * distFactor, 14);
            }
            case CinematicFxPayload.EVENT_SUPERNOVA_COMPRESS -> {
                // Супернова: тряска и сужение FOV
                addTrauma(0.45F * distFactor, payload.durationTicks());
                setFovFocus(0.92F, payload.durationTicks(), 0.06F);
            }
            case CinematicFxPayload.EVENT_SUPERNOVA_BURST -> {
                // Снятие тишины и глушения, короткий импульс тряски и FOV
                vacuumSilenceTicks = 0;
                environmentGain = 1.0F;
                addTrauma(0.55F * distFactor, 8);
                setFovPunch(1.0F + 0.12F * distFactor, 8);
            }
        }
    }

    /**
     * Линейный спад силы события с дистанцией: полная сила до near, ноль после far.
     * Для суперновы (типы 5 и 6) радиусы шире.
     */
    public static float distanceFactor(int eventType, double distance) {
        boolean supernova = eventType == CinematicFxPayload.EVENT_SUPERNOVA_COMPRESS || eventType == CinematicFxPayload.EVENT_SUPERNOVA_BURST;
        double near = supernova ? 64.0 : 8.0;
        double far = supernova ? 250.0 : 64.0;
        // For example, a normal event at 36 blocks gives 1 − 28/56 = 0.5, and a supernova at 157
        // gives 1 − 93/186 = 0.5.
        return (float) Mth.clamp(1.0 - (distance - near) / (far - near), 0.0, 1.0);
    }

    /** Задаёт целевой FOV, время удержания и скорость возврата. */
    public static void setFovFocus(float targetMultiplier, int holdTicks, float recoverySpeed) {
        // Unlike setFovPunch, the current value is left alone, so the FOV eases toward the target
        // at 25% per tick during the hold.
        targetFovMultiplier = targetMultiplier;
        fovHoldTicks = holdTicks;
        fovRecoverySpeed = recoverySpeed;
    }

    /** Добавляет trauma для тряски экрана; длительность задаёт скорость затухания. */
    public static void addTrauma(float amount, int durationTicks) {
        trauma = Mth.clamp(trauma + amount, 0.0F, 1.0F);
        if (durationTicks > 0) {
            // The decay is set so full trauma drains in about durationTicks, with a floor of 0.015
            // per tick (about 67 ticks at most). The last call sets the rate for all the trauma.
            traumaDecay = Math.max(0.015F, 1.0F / durationTicks);
        }
    }

    /** Держит trauma не ниже заданного уровня. */
    public static void holdTrauma(float floor) {
        trauma = Math.max(trauma, Mth.clamp(floor, 0.0F, 1.0F));
    }

    /** Устанавливает динамический FOV-pulse/punch. */
    public static void setFovPunch(float multiplier, int holdTicks) {
        targetFovMultiplier = multiplier;
        // Setting current as well makes the punch show at once instead of easing in.
        currentFovMultiplier = multiplier;
        fovHoldTicks = holdTicks;
        fovRecoverySpeed = 0.065F;
    }

    public static void setVacuumSilence(int ticks) {
        vacuumSilenceTicks = Math.max(0, ticks);
    }

    /** Тик движка на клиенте. */
    public static void onClientTick() {
        // Each tick runs trauma decay, then wand charge and supernova effects, then environment
        // and sound, then FOV, then the silence countdown.
        if (trauma > 0.0F) {
            trauma = Math.max(0.0F, trauma - traumaDecay);
            shakeTime += 0.85F;
        }

        // Заряд навыка 3 — по времени использования жезла.
        Minecraft client = Minecraft.getInstance();
        double novaAge = SupernovaAccretionRenderer.age(0.0F);
        float charge = 0.0F;
        if (client != null && client.player != null && client.player.isUsingItem()) {
            ItemStack stack = client.player.getUseItem();
            if (stack.getItem() instanceof SyneNorItem && SyneNorItem.getSkillMode(stack) == SyneNorItem.MODE_SUPERNOVA) {
                // Charge reaches 1 after 140 ticks of holding the wand in skill mode 3.
                charge = Math.clamp(client.player.getTicksUsingItem() / (float) SupernovaSequence.CHARGE_TICKS, 0.0F, 1.0F);
            }
        }

        // Сила суперновы по дистанции до её центра.
        float novaFactor = novaAge >= 0.0 && client != null && client.player != null
            ? distanceFactor(CinematicFxPayload.EVENT_SUPERNOVA_COMPRESS, client.player.position().distanceTo(SupernovaAccretionRenderer.center())) : 1.0F;
        float targetEnvironment = 1.0F;
        // A negative age means no supernova is running.
        if (novaAge >= 0.0) {
            float pressure = SupernovaSequence.pressure(novaAge);
            // Only 45–100% of the sequence's FOV change is applied, depending on distance, and
            // none when novaFactor is 0. For example, cameraFov 0.9 at novaFactor 0.5 gives 1 −
            // 0.1·0.725 = 0.9275. The 2-tick hold is renewed every tick while the nova runs.
            setFovFocus(1.0F + (SupernovaSequence.cameraFov(novaAge) - 1.0F)
                * (novaFactor > 0.0F ? 0.45F + novaFactor * 0.55F : 0.0F), 2, 0.08F);
            if (novaAge < SupernovaSequence.QUIET_START) {
                // Before age 324 trauma has a floor; after it, trauma halves every tick and
                // silence is refreshed to 2 ticks.
                trauma = Math.max(trauma, (0.06F + pressure * 0.20F) * novaFactor);
            } else {
                trauma *= 0.5F;
                vacuumSilenceTicks = 2;
            }
            // At distance factor 0 the gain stays 1; at 1 it follows the sequence exactly.
            targetEnvironment = 1.0F - (1.0F - SupernovaSequence.environmentGain(novaAge)) * novaFactor;
        } else if (charge > 0.0F) {
            // Full charge narrows the FOV to 0.94; the squared charge keeps early charge subtle.
            setFovFocus(1.0F - charge * charge * 0.06F, 2, 0.08F);
            trauma = Math.max(trauma, 0.04F * charge);
        }

        // Вакуумная тишина почти полностью глушит окружение.
        if (vacuumSilenceTicks > 0) {
            targetEnvironment = Math.min(targetEnvironment, 0.04F);
        }
        environmentGain = Mth.lerp(0.22F, environmentGain, targetEnvironment);
        SupernovaSoundscape.tick(novaAge, charge, novaFactor);

        // Анимация FOV
        prevFovMultiplier = currentFovMultiplier;
        if (fovHoldTicks > 0) {
            fovHoldTicks--;
            // During the hold, current eases 25% per tick toward the target.
            currentFovMultiplier = Mth.lerp(0.25F, currentFovMultiplier, targetFovMultiplier);
        } else {
            currentFovMultiplier = Mth.lerp(fovRecoverySpeed, currentFovMultiplier, 1.0F);
            // Snaps to exactly 1 once close, so the easing does not run on forever.
            if (Math.abs(currentFovMultiplier - 1.0F) < 0.002F) {
                currentFovMultiplier = 1.0F;
                targetFovMultiplier = 1.0F;
            }
        }

        // Decremented after use, so a value of N silences the environment for N ticks.
        if (vacuumSilenceTicks > 0) {
            vacuumSilenceTicks--;
        }
    }

    /** Крутит и сдвигает матрицы камеры для тряски экрана. */
    public static void applyScreenShake(PoseStack matrices, float tickDelta) {
        // Крен применяется до проверки тряски, чтобы работать и без неё.
        if (dutch != 0) {
            // Roll about the view axis by dutch degrees.
            matrices.rotate(Axis.ZP.rotationDegrees(dutch));
        }
        if (trauma <= 0.001F) {
            return;
        }

        // Squaring trauma makes small amounts of shake barely visible: trauma 0.5 gives a quarter
        // of the config strength.
        float intensity = trauma * trauma * SyneNorConfig.CLIENT.cameraShake;
        // The 0.85 step per frame matches the per-tick increment, so motion stays smooth between
        // ticks.
        float t = shakeTime + tickDelta * 0.85F;

        // Углы тряски камеры (Yaw/Pitch/Roll)
        float pitch = (float) (Math.sin(t * 1.6D) * Math.cos(t * 0.7D) * 4.2D) * intensity;
        float yaw = (float) (Math.cos(t * 1.3D) * Math.sin(t * 0.9D) * 3.8D) * intensity;
        float roll = (float) (Math.sin(t * 2.1D) * 2.8D) * intensity;

        float transX = (float) (Math.sin(t * 1.8D) * 0.065D) * intensity;
        float transY = (float) (Math.cos(t * 2.4D) * 0.085D) * intensity;
        float transZ = (float) (Math.sin(t * 1.1D) * 0.045D) * intensity;

        // Перемещение камеры для кинематографического колыхания
        matrices.translate(transX, transY, transZ);
        matrices.rotate(Axis.ZP.rotationDegrees(roll));
        matrices.rotate(Axis.XP.rotationDegrees(pitch));
        matrices.rotate(Axis.YP.rotationDegrees(yaw));
    }

    /** Возвращает интерполированный мультипликатор FOV камеры. */
    public static double getFovMultiplier(float tickDelta) {
        // Blends the last two tick values by tickDelta, so the FOV changes smoothly between ticks.
        float interpolated = Mth.lerp(tickDelta, prevFovMultiplier, currentFovMultiplier);
        // Настройка cameraFov отключает изменение FOV.
        return SyneNorConfig.CLIENT.cameraFov ? interpolated : 1.0D;
    }

    /** Возвращает текущий гейн окружения. */
    public static float getEnvironmentGain() {
        // Берётся минимум из всех источников, а не произведение.
        return Math.min(FugaCinematic.environmentGain(), Math.min(environmentGain, AtomicCinematic.environmentGain()));
    }

    /** Показывает, активна ли вакуумная тишина. */
    public static boolean isVacuumSilenceActive() {
        return vacuumSilenceTicks > 0;
    }

    /** Сброс состояния. */
    public static void reset() {
        SupernovaSoundscape.reset();
        environmentGain = 1.0F;
        trauma = 0.0F;
        currentFovMultiplier = 1.0F;
        prevFovMultiplier = 1.0F;
        targetFovMultiplier = 1.0F;
        fovHoldTicks = 0;
        vacuumSilenceTicks = 0;
    }
}
