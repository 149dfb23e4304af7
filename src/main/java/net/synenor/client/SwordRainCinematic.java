/*
 * Directs the client side of the local player's sword rain from the frame SwordRainRenderer gives
 * (ages with the hit stop taken out). present() decides whether the cast still counts and clears
 * the skip flag on a new cast or level; tick() adds shake on the beats and turns a fresh sneak or
 * F5 into cancel or skip; camera() returns the directed pose per frame, or null. Sneak or
 * escape during BUILD and WAIT cancel the cast on the server; from ATTACK on, escape skips the
 * cutscene and asks the server to free the caster. Either way one SwordRainCancelPayload goes out
 * per cast. censor() picks the impact frames and hands bar and ink to the renderer's post pass.
 * The cutscene follows the gate cutscene setting, and all state is static and keyed by the cast's
 * start tick.
 */
package net.synenor.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.synenor.config.SyneNorConfig;
import net.synenor.network.SwordRainCancelPayload;
import net.synenor.platform.Services;
import net.synenor.skill.SwordRainSequence;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side direction of the sword rain: the directed camera, field of view, shake, letterbox
 * bars, impact frames and the cancel/skip input.
 */
public final class SwordRainCinematic {
    private SwordRainCinematic() {}

    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);
    private static final int BUILD = SwordRainSequence.Phase.BUILD.ordinal();
    private static final int WAIT = SwordRainSequence.Phase.WAIT.ordinal();
    private static final int ATTACK = SwordRainSequence.Phase.ATTACK.ordinal();
    /** Attack age at which the directed camera has handed back to the eye. */
    static final double CLOSE = SwordRainDraw.CLOSE;
    /** Attack age after which the HUD may come back. */
    static final double QUIET_TO = SwordRainSequence.FINISH_TO + SwordRainSequence.END_TICKS;

    /** Start tick of the cast last seen by present(); Long.MIN_VALUE means none. */
    private static long cast = Long.MIN_VALUE;
    /** Start tick of the cast a cancel was sent for, so each cast sends at most one. */
    private static long cancelSent = Long.MIN_VALUE;
    private static boolean skipped;
    private static net.minecraft.client.multiplayer.ClientLevel world;

    /** Per-cast beat tracking for tick(); beatCast holds the start tick it belongs to. */
    private static long beatCast = Long.MIN_VALUE;
    private static double lastAge, lastAttack;
    private static boolean sneakHeld;

    /**
     * The local cast counts until the camera has been handed back; any caller can be the first to
     * see a new cast or level, and that call clears the skip flag.
     */
    private static boolean present(Minecraft client, SwordRainRenderer.Frame frame) {
        boolean valid = frame != null && client.player != null && client.level != null
                && client.player.isAlive() && !client.player.isSpectator()
                && frame.phase() <= ATTACK && frame.attackAge() < CLOSE;
        if (valid && (cast != frame.startedAt() || world != client.level)) {
            cast = frame.startedAt();
            world = client.level;
            skipped = false;
        }
        return valid;
    }

    private static boolean directing() {
        return SyneNorConfig.CLIENT.gateCutscene && !skipped;
    }

    private static boolean menuOpen(Minecraft client) {
        return client.gui.screen() != null || !client.isWindowActive();
    }

    /** Whether the caster was freed for this cast: a cancel sent once the attack runs. */
    private static boolean released(SwordRainRenderer.Frame frame) {
        return frame.phase() >= ATTACK && cancelSent == frame.startedAt();
    }

    /**
     * BUILD and WAIT are always directed; the attack only while the cutscene is on and not
     * skipped.
     */
    public static boolean active() {
        Minecraft client = Minecraft.getInstance();
        SwordRainRenderer.Frame frame = SwordRainRenderer.localFrame(0);
        return present(client, frame) && !menuOpen(client) && (frame.phase() <= WAIT || directing());
    }

    /**
     * The server pins the caster until the attack ends unless it was freed, so the lock holds for
     * the whole present cast, menus included, until a release was sent.
     */
    public static boolean movementLocked() {
        SwordRainRenderer.Frame frame = SwordRainRenderer.localFrame(0);
        return present(Minecraft.getInstance(), frame) && !released(frame);
    }

    /** Look input is free while waiting, so the command can be aimed. */
    public static boolean rotationLocked() {
        SwordRainRenderer.Frame frame = SwordRainRenderer.localFrame(0);
        return movementLocked() && directing() && frame.phase() != WAIT;
    }

    /** Other HUD elements stay hidden for the whole local cast, skipped or not. */
    public static boolean quietHud() {
        SwordRainRenderer.Frame frame = SwordRainRenderer.localFrame(0);
        Minecraft client = Minecraft.getInstance();
        return frame != null && client.player != null && client.player.isAlive()
                && frame.attackAge() < QUIET_TO;
    }

    /** The hand is hidden while directed and while the caster is held in the air. */
    public static boolean hidesHand() {
        return active() || movementLocked();
    }

    public static void tick(Minecraft client) {
        SwordRainRenderer.Frame frame = SwordRainRenderer.localFrame(0);
        if (!present(client, frame)) {
            reset();
            return;
        }
        double age = frame.age();
        double attack = frame.attackAge();
        // The first tick of a cast seeds the last values, so a late join fires no old beats, and
        // a sneak already held must be let go before it can cancel.
        if (beatCast != frame.startedAt()) {
            beatCast = frame.startedAt();
            lastAge = age;
            lastAttack = attack;
            sneakHeld = true;
        }
        if (lastAge < SwordRainSequence.JUMP && age >= SwordRainSequence.JUMP) SyneNorCinematicEngine.addTrauma(0.25f, 8);
        if (lastAge < SwordRainSequence.BANG && age >= SwordRainSequence.BANG) SyneNorCinematicEngine.addTrauma(0.55f, 16);
        if (lastAge < SwordRainSequence.WAVE && age >= SwordRainSequence.WAVE) SyneNorCinematicEngine.addTrauma(0.2f, 10);
        if (lastAttack < 0 && attack >= 0) SyneNorCinematicEngine.addTrauma(0.5f, 14);
        // The rain rumbles on every third tick while it falls.
        if (attack >= SwordRainSequence.RAIN_FROM && attack < SwordRainSequence.A6 + 10 && (int) attack % 3 == 0) {
            SyneNorCinematicEngine.addTrauma(0.08f + 0.1f * (float) SwordRainSequence.fallen(attack), 5);
        }
        for (int k = 0; k < SwordRainSequence.IMPACTS.length; k++) {
            int at = SwordRainSequence.IMPACTS[k];
            if (lastAttack < at && attack >= at) SyneNorCinematicEngine.addTrauma(k == 0 ? 0.95f : 0.6f, k == 0 ? 30 : 18);
        }
        if (lastAttack < SwordRainSequence.FINALE && attack >= SwordRainSequence.FINALE) SyneNorCinematicEngine.addTrauma(0.4f, 30);
        lastAge = age;
        lastAttack = attack;
        // Sneak cancels before the attack; it must be pressed anew after the cast starts.
        boolean sneak = !menuOpen(client) && client.options.keyShift.isDown();
        if (sneak && !sneakHeld && age > 8 && frame.phase() <= WAIT) cancel(frame);
        sneakHeld = sneak;
        if (!menuOpen(client) && InputConstants.isKeyDown(InputConstants.KEY_F5)) skip();
    }

    /** Sends the one cancel this cast gets. */
    private static void cancel(SwordRainRenderer.Frame frame) {
        if (cancelSent == frame.startedAt()) return;
        cancelSent = frame.startedAt();
        Services.NETWORK.sendToServer(new SwordRainCancelPayload(frame.startedAt()));
    }

    /**
     * Drops the directed camera for the rest of this cast; once the attack runs it also frees the
     * caster, since the undirected attack would leave the player pinned with the vanilla view.
     */
    public static void skip() {
        skipped = true;
        SwordRainRenderer.Frame frame = SwordRainRenderer.localFrame(0);
        if (frame != null && frame.phase() >= ATTACK && present(Minecraft.getInstance(), frame)) cancel(frame);
    }

    /**
     * Escape during the cast: in WAIT it cancels the cast, during BUILD it only skips, and from
     * ATTACK on it skips and frees the caster. Returns whether the key was used.
     */
    public static boolean escape() {
        if (!active()) return false;
        SwordRainRenderer.Frame frame = SwordRainRenderer.localFrame(0);
        if (frame.phase() == WAIT) {
            cancel(frame);
            return true;
        }
        skip();
        return true;
    }

    public static void reset() {
        cast = Long.MIN_VALUE;
        cancelSent = Long.MIN_VALUE;
        world = null;
        skipped = false;
        beatCast = Long.MIN_VALUE;
        SwordRainRenderer.ink = 0f;
        SwordRainRenderer.bar = 0f;
    }

    /** Directed camera for this frame, or null to keep the vanilla one. */
    public static AtomicCinematic.Pose camera(float delta, Vec3 vanilla, float vanillaYaw, float vanillaPitch) {
        if (!active()) return null;
        Minecraft client = Minecraft.getInstance();
        SwordRainRenderer.Frame frame = SwordRainRenderer.localFrame(delta);
        if (frame == null) return null;
        Vec3 feet = client.player.getPosition(delta);
        float yaw = client.player.getViewYRot(delta);
        float pitch = client.player.getViewXRot(delta);
        AtomicCinematic.Pose shot = cameraFor(frame, feet, yaw, pitch, directing());
        if (shot == null) return null;
        // A shot in an unloaded chunk falls back to the shoulder view before the attack and to
        // the vanilla camera after it.
        if (!FugaCinematic.hasChunk(client, shot.position())) {
            return frame.phase() <= WAIT ? FugaCinematic.shoulder(feet, yaw, pitch) : null;
        }
        // Directed shots are kept at least 1.5 blocks above the ground under them; the shoulder
        // view of WAIT is left to the player.
        double floor = client.level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                Mth.floor(shot.position().x), Mth.floor(shot.position().z)) + 1.5;
        if (frame.phase() != WAIT && directing() && shot.position().y < floor) {
            shot = new AtomicCinematic.Pose(new Vec3(shot.position().x, floor, shot.position().z), shot.yaw(), shot.pitch());
        }
        return shot;
    }

    /**
     * Camera for one frame. Without the director only BUILD and WAIT get the shoulder view. BUILD
     * plays four cuts by age and glides into the shoulder view that WAIT keeps for aiming; the
     * attack plays its cuts by attack age and blends back to the eye from DROP_AT to CLOSE.
     */
    static AtomicCinematic.Pose cameraFor(SwordRainRenderer.Frame frame, Vec3 player, float yaw, float pitch,
                                          boolean director) {
        if (frame == null) return null;
        AtomicCinematic.Pose shoulder = FugaCinematic.shoulder(player, yaw, pitch);
        if (!director) return frame.phase() <= WAIT ? shoulder : null;
        if (frame.phase() == WAIT) return shoulder;
        Vec3 a = frame.anchor();
        Vec3 f = Vec3.directionFromRotation(0, frame.yaw());
        Vec3 r = f.cross(UP);
        Vec3 caster = SwordRainDraw.caster(frame);
        Vec3 wall = SwordRainSequence.wallPoint(a, frame.yaw(), 0, -14);
        double age = frame.age();
        double c = frame.attackAge();
        if (frame.phase() == BUILD || c < 0) {
            if (age < SwordRainSequence.JUMP) {
                // Close on the face, slowly pushing in.
                double k = FugaCinematic.smooth(age, 0, SwordRainSequence.JUMP);
                return FugaCinematic.look(caster.add(f.scale(3.4 - 0.8 * k)).add(r.scale(0.6)).add(0, 1.5, 0),
                        caster.add(0, 1.55, 0));
            }
            if (age < SwordRainSequence.WAVE) {
                // The rise: pulling back and up while the caster lifts off.
                double k = FugaCinematic.smooth(age, SwordRainSequence.JUMP, SwordRainSequence.WAVE);
                return FugaCinematic.look(caster.add(f.scale(5 + 9 * k)).add(r.scale(4 * k)).add(0, 1 + 5 * k, 0),
                        caster.add(0, 1.2, 0));
            }
            if (age < SwordRainSequence.B5) {
                // The wall forming: wide from the field, sliding sideways.
                double k = FugaCinematic.smooth(age, SwordRainSequence.WAVE, SwordRainSequence.B5);
                return FugaCinematic.look(a.add(f.scale(70)).add(r.scale(-20 + 40 * k)).add(0, 4 + 6 * k, 0), wall);
            }
            // Behind the caster, over the field, gliding into the shoulder view.
            AtomicCinematic.Pose over = FugaCinematic.look(caster.subtract(f.scale(6)).add(r.scale(2)).add(0, 4, 0),
                    caster.add(f.scale(40)).add(0, -2, 0));
            return FugaCinematic.blend(over, shoulder, FugaCinematic.smooth(age, SwordRainSequence.B5 + 8,
                    SwordRainSequence.BUILD_TICKS));
        }
        Vec3 p = frame.finisher();
        Vec3 away = new Vec3(caster.x - p.x, 0, caster.z - p.z);
        away = away.lengthSqr() < 1 ? f.scale(-1) : away.normalize();
        Vec3 across = away.cross(UP);
        AtomicCinematic.Pose shot;
        if (c < SwordRainSequence.RAIN_FROM) {
            // The command: from the shoulder, up to the wall.
            shot = FugaCinematic.blend(shoulder, FugaCinematic.look(caster.subtract(f.scale(5)).add(0, 3, 0), wall),
                    FugaCinematic.smooth(c, 0, SwordRainSequence.RAIN_FROM));
        } else if (c < SwordRainSequence.A3) {
            // Side-on: the rain leaving the wall for the field.
            double k = FugaCinematic.smooth(c, SwordRainSequence.RAIN_FROM, SwordRainSequence.A3);
            shot = FugaCinematic.look(a.add(r.scale(90)).add(f.scale(30 + 20 * k)).add(0, 30, 0), wall.lerp(p, 0.5));
        } else if (c < SwordRainSequence.A5) {
            // On the field, looking back up into the falling swords.
            double k = FugaCinematic.smooth(c, SwordRainSequence.A3, SwordRainSequence.A5);
            shot = FugaCinematic.look(p.add(away.scale(30 + 10 * k)).add(across.scale(12)).add(0, 3, 0),
                    p.lerp(wall, 0.4).add(0, 10, 0));
        } else if (c < SwordRainSequence.F1) {
            // Above the field.
            double k = FugaCinematic.smooth(c, SwordRainSequence.A5, SwordRainSequence.F1);
            shot = FugaCinematic.look(p.add(away.scale(60 - 10 * k)).add(0, 90 - 10 * k, 0), p);
        } else if (c < SwordRainSequence.IMPACT) {
            // The giant blade coming down, followed from the side.
            shot = FugaCinematic.look(p.add(away.scale(110)).add(across.scale(20)).add(0, 20, 0),
                    SwordRainDraw.giantTip(frame).add(0, -10, 0));
        } else if (c < SwordRainSequence.FINALE) {
            // The impact and the flanks.
            double k = FugaCinematic.smooth(c, SwordRainSequence.IMPACT, SwordRainSequence.FINALE);
            shot = FugaCinematic.look(p.add(away.scale(140 + 20 * k)).add(across.scale(30)).add(0, 45, 0),
                    p.add(0, 20, 0));
        } else {
            // The finale ring, from high up.
            double k = FugaCinematic.smooth(c, SwordRainSequence.FINALE, SwordRainSequence.DROP_AT);
            shot = FugaCinematic.look(p.add(away.scale(200 + 30 * k)).add(0, 120 + 20 * k, 0), p);
        }
        if (c < SwordRainSequence.DROP_AT) return shot;
        return FugaCinematic.blend(shot, new AtomicCinematic.Pose(player.add(0, 1.62, 0), yaw, pitch),
                FugaCinematic.smooth(c, SwordRainSequence.DROP_AT, CLOSE));
    }

    /**
     * Field of view for the directed shots, easing back to vanilla as WAIT begins and again as the
     * camera is handed back.
     */
    public static double fov(double vanilla, float delta) {
        if (!active() || !SyneNorConfig.CLIENT.cameraFov || !directing()) return vanilla;
        SwordRainRenderer.Frame frame = SwordRainRenderer.localFrame(delta);
        if (frame == null || frame.phase() == WAIT) return vanilla;
        double age = frame.age(), c = frame.attackAge();
        if (frame.phase() == BUILD || c < 0) {
            double own = age < SwordRainSequence.JUMP ? 50
                    : age < SwordRainSequence.WAVE ? 62
                    : age < SwordRainSequence.B5 ? 82 : 72;
            return Mth.lerp(FugaCinematic.smooth(age, SwordRainSequence.B5 + 8, SwordRainSequence.BUILD_TICKS), own, vanilla);
        }
        double own;
        if (c < SwordRainSequence.RAIN_FROM) own = Mth.lerp(FugaCinematic.smooth(c, 0, SwordRainSequence.RAIN_FROM), vanilla, 85);
        else if (c < SwordRainSequence.A3) own = 75;
        else if (c < SwordRainSequence.A5) own = 95;
        else if (c < SwordRainSequence.F1) own = 70;
        else if (c < SwordRainSequence.IMPACT) own = 60 - 10 * FugaCinematic.smooth(c, SwordRainSequence.F2, SwordRainSequence.IMPACT);
        else if (c < SwordRainSequence.FINALE) own = 80 + 22 * Math.exp(-(c - SwordRainSequence.IMPACT) / 6.0);
        else own = 80;
        return Mth.lerp(FugaCinematic.smooth(c, SwordRainSequence.DROP_AT, CLOSE), own, vanilla);
    }

    /**
     * The impact frames: on each impact the screen is inked for the first ticks of its hit stop,
     * code 1 then 2, the main one for four raw ticks and the flanks for two.
     */
    static double ink(double attack) {
        if (attack < 0) return 0;
        double raw = SwordRainDraw.unstop(attack);
        for (int k = 0; k < SwordRainSequence.IMPACTS.length; k++) {
            double t = raw - SwordRainSequence.IMPACTS[k], span = k == 0 ? 4 : 2;
            if (t >= 0 && t < span) return t < span * 0.75 ? 1 : 2;
        }
        return 0;
    }

    /**
     * Letterbox bars as a fraction of the screen height: closing in from full cover over ages 1
     * to 24 to crop a 2.2 frame, held at half that in WAIT, and opening as the camera is handed
     * back.
     */
    static double bar(SwordRainRenderer.Frame frame, double frameAspect) {
        double scope = Math.max(0, (1 - frameAspect / 2.2) / 2);
        double open = FugaCinematic.smooth(frame.age(), 1, 24);
        double k = frame.phase() == WAIT ? 0.5
                : frame.attackAge() < 0 ? 1
                : 1 - FugaCinematic.smooth(frame.attackAge(), SwordRainSequence.DROP_AT, CLOSE);
        return k * (scope + (1 - open) * (0.5 - scope));
    }

    /**
     * Decides whether this frame is an impact frame for the local directed cast, and hands this
     * frame's bar and ink to the renderer's post pass. The backdrop is only asked for when the
     * post chain can key it out.
     */
    public static boolean censor(SwordRainRenderer.Frame local) {
        Minecraft client = Minecraft.getInstance();
        boolean own = local != null && present(client, local) && directing();
        Window window = client.getWindow();
        double aspect = window.getHeight() > 0 ? (double) window.getWidth() / window.getHeight() : 16.0 / 9.0;
        SwordRainRenderer.bar = own ? (float) bar(local, aspect) : 0f;
        double ink = own && SyneNorConfig.CLIENT.impactFrames ? ink(local.attackAge()) : 0;
        SwordRainRenderer.ink = (float) ink;
        return ink >= 0.5 && GatePostFx.ready();
    }

    public static void render(GuiGraphicsExtractor graphics, DeltaTracker timer) {
        float partial = timer.getGameTimeDeltaPartialTick(false);
        Minecraft client = Minecraft.getInstance();
        SwordRainRenderer.Frame frame = SwordRainRenderer.localFrame(partial);
        if (menuOpen(client) || !present(client, frame)) return;
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        int bar = directing() ? (int) Math.round(bar(frame, (double) width / height) * height) : 0;
        if (bar > 0) {
            graphics.fill(0, 0, width, bar, 0xFF000000);
            graphics.fill(0, height - bar, width, height, 0xFF000000);
        }
        // The command prompt during WAIT, shared with the Silent Gate: the same click commands
        // and sneak cancels.
        if (frame.phase() == WAIT) {
            String hint = Component.translatable("message.synenor.gate_command").getString();
            graphics.text(client.font, hint, (width - client.font.width(hint)) / 2, height - 62, -1, true);
        }
    }
}
