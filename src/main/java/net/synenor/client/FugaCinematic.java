/*
 * Directs the local player's camera and screen effects while their own Fuga cast plays out, from a
 * per-cast frame that FugaRenderer supplies with a phase (0 charge, 1 flight, 2 impact) and an
 * age. present decides whether that frame still counts and clears the skip flag when a new cast or
 * level appears; tick polls the skip keys and resets state once the cast is gone. camera builds
 * each pose from cameraFor (smoothstep and Hermite-spline choreography), then pulls it clear of
 * unloaded chunks and blocking terrain. fov, shake and environmentGain shape the view, and render
 * draws grading, letterbox bars, blackout, title, reticle and flashes. The reticle projects with
 * the FOV last passed to recordFov, and cameraFor's hit-stop shot reads the partial tick that
 * camera stored.
 */
package net.synenor.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Optional;

import net.synenor.config.SyneNorConfig;
import net.synenor.skill.FugaSequence;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class FugaCinematic {
  /**
   * Start time of the cast the skip flag belongs to; Long.MIN_VALUE means none is tracked, so any
   * real cast counts as new.
   */
  private static long cast = Long.MIN_VALUE;
  /**
   * Set by the skip keys; cleared only by present on a new cast or level, or by reset.
   */
  private static boolean skipped;
  /**
   * Level the tracked cast was seen in, compared by identity so a level change counts as a new
   * cast.
   */
  private static net.minecraft.client.multiplayer.ClientLevel world;
  /**
   * Last valid FOV from recordFov, used by project for the reticle; reset to 70.
   */
  private static double renderedFov = 70.0;
  /**
   * Partial tick stored by camera just before cameraFor runs, so the flight hit-stop query uses
   * the same value as the rest of that pose.
   */
  private static float cameraPartial;

  static final double END_CUT = 120;

  static final double PILLAR_CUT = 90;

  private FugaCinematic() {
  }

  // Whether the local cast is still relevant (phase 2 until its fade ends). A new cast or a
  // level change clears the skip flag.
  private static boolean present(Minecraft client, FugaRenderer.Frame frame) {
    // Phase 2 stays relevant only until raw age 305; a dead, spectating or missing player also
    // ends it, and tick then calls reset.
    boolean valid = frame != null && client.player != null && client.level != null
        && client.player.isAlive()
        && !client.player.isSpectator()
        && (frame.phase() == 0 || frame.phase() == 1
        || frame.phase() == 2 && frame.age() < 305);
    // Side effect on the first valid frame of a new startedAt or level: rebinding clears the skip
    // flag, so a skip never carries into the next cast.
    if (valid && (cast != frame.startedAt() || world != client.level)) {
      cast = frame.startedAt();
      world = client.level;
      skipped = false;
    }
    return valid;
  }

  // The caster is shown only during the opening of the charge.
  public static boolean openingFaceVisible(FugaRenderer.Frame frame) {
    // Raw age, not the remapped charge age.
    return frame != null && frame.phase() == 0 && frame.age() < 48;
  }

  public static boolean showCaster(float partial) {
    return openingFaceVisible(FugaRenderer.localFrame(partial));
  }

  // The camera is taken over only with no screen open and a focused window; the charge always
  // directs, later phases only with the cutscene enabled and not skipped.
  public static boolean active() {
    Minecraft client = Minecraft.getInstance();
    FugaRenderer.Frame frame = FugaRenderer.localFrame(0);
    // Phase 0 is directed even with the cutscene disabled or skipped; later phases need both.
    return present(client, frame)
        && client.gui.screen() == null && client.isWindowActive()
        && (frame.phase() == 0 || SyneNorConfig.CLIENT.fugaCutscene && !skipped);
  }

  // Whether the player's own movement input is blocked.
  public static boolean movementLocked() {
    Minecraft client = Minecraft.getInstance();
    FugaRenderer.Frame frame = FugaRenderer.localFrame(0);
    // Same rule as active but without the screen and focus checks, so movement stays locked while
    // a menu is open.
    return present(client, frame)
        && (frame.phase() == 0 || SyneNorConfig.CLIENT.fugaCutscene && !skipped);
  }

  // Look input is blocked only during the directed part of the charge.
  public static boolean rotationLocked() {
    FugaRenderer.Frame frame = FugaRenderer.localFrame(0);
    // frame is non-null here because movementLocked returned true only after present validated it;
    // look input frees up after raw age 120.
    return movementLocked() && frame.phase() == 0
        && frame.age() < 120
        && SyneNorConfig.CLIENT.fugaCutscene && !skipped;
  }

  public static void tick(Minecraft client) {
    FugaRenderer.Frame frame = FugaRenderer.localFrame(0);
    // Clearing state here means the next cast starts with no skip and the default FOV.
    if (!present(client, frame)) {
      reset();
      return;
    }
    // Skip keys only skip the local camera script.
    if (client.gui.screen() != null || !client.isWindowActive()) return;
    // Escape and F5 are polled each tick; either key sets the skip for the rest of this cast.
    if (InputConstants.isKeyDown(InputConstants.KEY_ESCAPE)
        || InputConstants.isKeyDown(InputConstants.KEY_F5)) {
      skip();
    }
  }

  public static void skip() {
    skipped = true;
  }

  public static void reset() {
    cast = Long.MIN_VALUE;
    world = null;
    skipped = false;
    renderedFov = 70.0;
  }

  // Client-side scripted camera pose, or null to keep the vanilla camera.
  public static AtomicCinematic.Pose camera(float delta, Vec3 vanilla, float yaw, float pitch) {
    // active reads the frame at partial 0, while the pose itself uses the interpolated frame
    // below.
    if (!active()) return null;
    Minecraft client = Minecraft.getInstance();
    FugaRenderer.Frame frame = FugaRenderer.localFrame(delta);
    // Must be stored before cameraFor, whose phase 1 hit-stop branch reads it.
    cameraPartial = delta;
    // The director flag gates the scripted shots; without it cameraFor still gives the shoulder
    // shot in phase 0 and null (vanilla camera) afterwards.
    AtomicCinematic.Pose shot = cameraFor(frame, vanilla,
        yaw, pitch,
        client.player.getPosition(delta), client.player.getViewYRot(delta),
        client.player.getViewXRot(delta), SyneNorConfig.CLIENT.fugaCutscene && !skipped);
    // Never place the camera in a chunk that is not loaded.
    if (shot != null && !hasChunk(client, shot.position()))
      return frame.phase() == 0 ? shoulder(client.player.getPosition(delta),
          client.player.getViewYRot(delta), client.player.getViewXRot(delta)) : null;
    // During the reveal, keep terrain out from between the camera and the body.
    if (shot != null && frame.phase() == 0 && frame.age() >= 24
        && frame.age() < 144) {
      // Clips from a point 1.3 above the feet toward the camera, so a wall between them moves the
      // camera in front of it; if that leaves under 0.65 blocks, the shoulder shot is used
      // instead.
      Vec3 subject = client.player.getPosition(delta).add(0, 1.3, 0);
      Vec3 safe = clipTowards(client, subject, shot.position());
      if (safe != null) {
        // Too little room: fall back to the shoulder shot.
        if (safe.distanceTo(subject) < 0.65)
          return shoulder(client.player.getPosition(delta), client.player.getViewYRot(delta),
              client.player.getViewXRot(delta));
        // Re-aims from the pulled-in point so the body stays framed.
        shot = look(safe, subject);
      }
    }
    // Once the directed shot is over, pull the camera in front of walls between it and the eye.
    if (shot != null && frame.phase() == 0 && (!SyneNorConfig.CLIENT.fugaCutscene || skipped
        || frame.age() >= 200)) {
      // Clips from the eye and aims 80 blocks along the view, the same aim point shoulder uses.
      Vec3 eye = client.player.getEyePosition(delta);
      Vec3 safe = clipTowards(client, eye, shot.position());
      if (safe != null) shot = look(safe, eye.add(client.player.getViewVector(delta).scale(80)));
    }
    return shot;
  }

  static boolean hasChunk(Minecraft client, Vec3 position) {
    // Floors to block coordinates before shifting by 4, so negative positions map right: x = -0.5
    // floors to -1 and shifts to chunk -1, not 0.
    return client.level.getChunkSource()
        .hasChunk(Mth.floor(position.x) >> 4, Mth.floor(position.z) >> 4);
  }

  // Point just in front of the first block between subject and position, or null if the line is
  // clear.
  static Vec3 clipTowards(Minecraft client, Vec3 subject, Vec3 position) {
    // Collision shapes only, fluids ignored and the player's own entity excluded from the ray.
    BlockHitResult hit = client.level.clip(new net.minecraft.world.level.ClipContext(
        subject, position, net.minecraft.world.level.ClipContext.Block.COLLIDER,
        net.minecraft.world.level.ClipContext.Fluid.NONE, client.player));
    // Steps 0.15 back from the hit toward the subject so the camera sits in front of the block
    // face rather than on it.
    return hit.getType() == HitResult.Type.MISS ? null : hit.getLocation()
        .add(subject.subtract(hit.getLocation()).normalize().scale(.15));
  }

  // Camera choreography per phase, independent of the world: phase 0 charge, phase 1 flight,
  // phase 2 impact and return to the vanilla camera.
  public static AtomicCinematic.Pose cameraFor(FugaRenderer.Frame frame, Vec3 vanilla,
      float vanillaYaw, float vanillaPitch, Vec3 player, float yaw, float pitch, boolean director) {
    if (frame == null || frame.phase() > 2) return null;
    // Negative ages clamp to 0; phases 2 and 0 remap through FugaSequence, phase 1 uses the raw
    // age.
    double age = Math.max(0, frame.age());
    if (frame.phase() == 2) age = FugaSequence.visualAge(age);
    if (frame.phase() == 0) age = FugaSequence.chargeAge(age);
    // Forward is horizontal (pitch 0) so the charge orbit stays level; right is forward crossed
    // with up.
    Vec3 forward = Vec3.directionFromRotation(0, yaw);
    Vec3 right = forward.cross(new Vec3(0, 1, 0));
    AtomicCinematic.Pose aim = shoulder(player, yaw, pitch);
    if (frame.phase() == 0) {
      // chargeCamera is driven by the raw frame age, and from raw age 200 the charge shot is plain
      // shoulder framing.
      if (!director || frame.age() >= 200) return aim;
      return chargeCamera(frame.age(), player, forward, right, pitch, aim, frame.casterId());
    }
    // Flight and impact have no fallback pose: without the director the vanilla camera is kept.
    if (!director) return null;
    if (frame.phase() == 1) {
      // Flight direction from origin to target, falling back to the player's forward when the two
      // almost coincide; side falls back likewise when the flight is vertical.
      Vec3 d = frame.target().subtract(frame.origin());
      d = d.lengthSqr() < 1e-6 ? forward : d.normalize();
      Vec3 side = d.cross(new Vec3(0, 1, 0));
      side = side.lengthSqr() < 1e-6 ? right : side.normalize();
      Vec3 arrow = frame.arrowPosition();
      // Chase shot 16 blocks behind the arrow, 3 to the side and 3.5 up, looking 10 blocks ahead
      // of it.
      AtomicCinematic.Pose chase = look(
          arrow.subtract(d.scale(16)).add(side.scale(3)).add(0, 3.5, 0),
          arrow.add(d.scale(10)));
      // A negative value means no hit stop. Example: stop 0.54 gives rise = smooth(0.54, .08, 1) =
      // 0.5, so the camera lifts 7 blocks and backs off 3.
      double stop = FugaRenderer.hitStop(frame.casterId(), cameraPartial);
      if (stop >= 0) {
        double rise = smooth(stop, .08, 1), top = 6 + 110 * smooth(stop, 0, 1);
        // During hit stop the camera rises and pulls back while the look target climbs.
        Vec3 position = chase.position().add(0, 14 * rise, 0).subtract(d.scale(6 * rise));
        return look(position, arrow.lerp(arrow.add(d.scale(10)), 1 - rise)
            .add(0, top * .8 * rise, 0));
      }
      // Blends from the shoulder pose into the chase over ages 2 to 10.
      return blend(aim, chase, smooth(age, 2, 10));
    }
    // After impact age 160 the vanilla camera returns.
    if (age >= 160) return null;
    Vec3 center = frame.center();
    // Horizontal direction from the impact centre to the player; within one block it falls back to
    // behind the player's forward.
    Vec3 away = new Vec3(player.x - center.x, 0, player.z - center.z);
    away = away.lengthSqr() < 1 ? forward.scale(-1) : away.normalize();
    Vec3 across = away.cross(new Vec3(0, 1, 0));
    if (age < 40) {
      // Distance out follows the IMPACT_OUT spline (30 rising to 60 at age 41, settling at 48),
      // the side offset stays 4, and height drops from 7.2 to 2.2 over ages 0 to 15.
      Vec3 position = center.add(away.scale(spline(age, IMPACT_KEYS, IMPACT_OUT)))
          .add(across.scale(spline(age, IMPACT_KEYS, IMPACT_SIDE)))
          .add(0, 2.2 + 5 * (1 - smooth(age, 0, 15)), 0);
      return look(position, center.add(0, FugaRenderer.orbGap(age) + 3, 0));
    } else if (age < PILLAR_CUT) {
      // Ages 40 to 90 pull back from 72 to 142 blocks while the look point sinks from 150 to 110
      // above the centre.
      double k = smooth(age, 40, 90);
      Vec3 position = center.add(away.scale(72 + 70 * k)).add(across.scale(6)).add(0, 2.2, 0);
      return look(position, center.add(0, 150 - 40 * k, 0));
    } else if (age < END_CUT) {
      // The orbit smoothstep spans 90 to 160 but this branch ends at 120, where it reaches about
      // 0.39, so the angle moves from 0.6 to roughly 1.23 radians at radius 150.
      double orbit = 1.6 * smooth(age, 90, 160);
      Vec3 around = away.scale(Math.cos(0.6 + orbit)).add(across.scale(Math.sin(0.6 + orbit)));
      return look(center.add(around.scale(150)).add(0, 95, 0), center.add(0, 35, 0));
    } else {
      // Glide from a view of the column back to the vanilla camera.
      Vec3 eye = player.add(0, 1.62, 0);
      // The near point sits 55% of the way toward the column horizontally, capped at 70: a gap of
      // 100 gives 55, a gap of 200 gives 70.
      Vec3 column = center.add(0, 55, 0);
      Vec3 toward = new Vec3(column.x - eye.x, 0, column.z - eye.z);
      double gap = toward.length();
      toward = gap < 1 ? forward : toward.scale(1 / gap);
      Vec3 near = eye.add(toward.scale(Math.min(gap * .55, 70))).add(0, 4, 0);
      // Position reaches vanilla at age 154 and rotation at 156, so the pose already equals the
      // vanilla camera before the 160 cutoff.
      Vec3 position = near.lerp(vanilla, smooth(age, 120, 154));
      return blend(look(position, column),
          new AtomicCinematic.Pose(vanilla, vanillaYaw, vanillaPitch), smooth(age, 138, 156));
    }
  }

  static AtomicCinematic.Pose blend(AtomicCinematic.Pose a, AtomicCinematic.Pose b, float t) {
    // rotLerp takes the short way round for yaw; pitch never wraps, so it is lerped directly.
    return new AtomicCinematic.Pose(a.position().lerp(b.position(), t),
        Mth.rotLerp(t, a.yaw(), b.yaw()), Mth.lerp(t, a.pitch(), b.pitch()));
  }

  /**
   * Key ages in impact age; each value table must match its length because spline reads up to
   * index i + 2.
   */
  private static final double[] IMPACT_KEYS = { 0, 36, 39, 41, 52, 100, 122, 140, 160 };
  private static final double[] IMPACT_OUT = { 30, 44, 52, 60, 48, 48, 48, 48, 48 };
  private static final double[] IMPACT_SIDE = { 4, 4, 4, 4, 4, 4, 4, 4, 4 };

  // Cubic Hermite spline through the keys, with zero tangents at both ends.
  private static double spline(double age, double[] keys, double[] values) {
    // Finds the segment whose end key is at or past age; ages beyond the last key stay on the last
    // segment with t clamped to 1.
    int i = 0, last = keys.length - 1;
    while (i < last - 1 && age > keys[i + 1]) i++;
    double span = keys[i + 1] - keys[i];
    double t = Math.max(0, Math.min(1, (age - keys[i]) / span));
    // Interior tangents are slopes between neighbouring keys. Example: age 38 lands on keys 36..39
    // with t = 2/3, values 44 and 52, m0 = 22/39 and m1 = 16/5, giving about 48.6.
    double m0 = i == 0 ? 0 : (values[i + 1] - values[i - 1]) / (keys[i + 1] - keys[i - 1]);
    double m1 = i + 1 == last ? 0
        : (values[i + 2] - values[i]) / (keys[i + 2] - keys[i]);
    return (2 * t * t * t - 3 * t * t + 1) * values[i]
        + (t * t * t - 2 * t * t + t) * span * m0
        + (-2 * t * t * t + 3 * t * t) * values[i + 1]
        + (t * t * t - t * t) * span * m1;
  }

  // Keys of the charge camera; the last value of each track is replaced by the shoulder endpoint.
  private static final double[] CHARGE_KEYS =
      { 0, 24, 48, 90, 96, 104, 128, 144, 172, 200 };
  /**
   * Angles in radians around the player, 0 being straight in front; the final 2.94 is a
   * placeholder that sample replaces with the shoulder angle.
   */
  private static final double[] ORBIT =
      { -.32, 0, 0, 0, 0, 0, 0, .82, 2.25, 2.94 };
  /**
   * Horizontal distance from the player's feet.
   */
  private static final double[] DISTANCE =
      { .95, 1.05, 1.1, 2.4, 1.2, 3.6, 4.0, 4.4, 3.9, 3.26 };
  /**
   * Height above the player's feet.
   */
  private static final double[] HEIGHT =
      { 1.74, 1.68, 1.38, 1.5, 1.45, 1.6, 1.8, 1.95, 2.1, 1.87 };

  private static AtomicCinematic.Pose chargeCamera(double age, Vec3 player, Vec3 forward,
      Vec3 right, float pitch, AtomicCinematic.Pose aim, int casterId) {
    // Camera orbits the player in the player's horizontal frame and ends on the shoulder pose.
    Vec3 endpoint = aim.position().subtract(player);
    // The endpoint angle is where the shoulder camera sits in this horizontal frame, taken from
    // its right and forward components.
    double angle = sample(age, ORBIT, Math.atan2(endpoint.dot(right), endpoint.dot(forward)));
    double distance = sample(age, DISTANCE, endpoint.horizontalDistance());
    // From age 24 on the sampled ORBIT angle is discarded: the camera stays straight in front
    // (angle 0) until 144, then swings to the shoulder angle by 200.
    if (age >= CHARGE_KEYS[1])
      angle = Math.atan2(endpoint.dot(right), endpoint.dot(forward)) * smooth(age, 144, 200);
    // Each track ends on the matching shoulder component, so at age 200 the position equals aim's
    // position.
    double height = sample(age, HEIGHT, endpoint.y);
    Vec3 position = player.add(forward.scale(Math.cos(angle) * distance))
        .add(right.scale(Math.sin(angle) * distance)).add(0, height, 0);
    Vec3 hands = FugaPose.handFocus(age, (float) Math.toRadians(pitch),
        FugaAimRig.availableFor.test(casterId));
    // handFocus's x, z and y are applied along right, forward and up, making them offsets in the
    // player's frame.
    Vec3 subject = player.add(right.scale(hands.x)).add(forward.scale(hands.z))
        .add(0, hands.y, 0);
    // Look at the face first, then the hands, then ahead of the player.
    Vec3 focus = age < 24 ? player.add(0, 1.57, 0) : subject;
    // Before age 24 the focus is the face, after that the hands, and over 144 to 164 it moves to a
    // point 0.45 ahead at chest height.
    focus = focus.lerp(player.add(forward.scale(.45)).add(0, 1.42, 0),
        smooth(age, 144, 164));
    AtomicCinematic.Pose portrait = look(position, focus);
    // Hand the rotation over to the shoulder pose at the end.
    float handoff = smooth(age, 188, 200);
    return new AtomicCinematic.Pose(position, Mth.rotLerp(handoff, portrait.yaw(), aim.yaw()),
        Mth.lerp(handoff, portrait.pitch(), aim.pitch()));
  }

  // Hermite sample over CHARGE_KEYS whose final value is the given endpoint.
  private static double sample(double age, double[] values, double endpoint) {
    // Same segment search as spline but over CHARGE_KEYS, so every value table must have that
    // length.
    int i = 0, last = CHARGE_KEYS.length - 1;
    while (i < last - 1 && age > CHARGE_KEYS[i + 1]) i++;
    double span = CHARGE_KEYS[i + 1] - CHARGE_KEYS[i];
    double t = Math.max(0, Math.min(1, (age - CHARGE_KEYS[i]) / span));
    // The endpoint stands in for the last key's value, both as b and as the look-ahead neighbour;
    // at age 200 t is 1 and the endpoint is returned exactly.
    double a = values[i], b = i + 1 == last ? endpoint : values[i + 1];
    double before = i == 0 ? a : values[i - 1];
    double after = i + 2 >= last ? endpoint : values[i + 2];
    // Unlike spline, the first segment starts with its secant slope rather than a zero tangent;
    // only the final tangent is zero.
    double m0 = i == 0 ? (b - a) / span : (b - before) / (CHARGE_KEYS[i + 1] - CHARGE_KEYS[i - 1]);
    double m1 = i + 1 == last ? 0 : (after - a) / (CHARGE_KEYS[i + 2] - CHARGE_KEYS[i]);
    return (2 * t * t * t - 3 * t * t + 1) * a + (t * t * t - 2 * t * t + t) * span * m0
        + (-2 * t * t * t + 3 * t * t) * b + (t * t * t - t * t) * span * m1;
  }

  /**
   * Camera 3.4 blocks back along the full view direction, 1.15 to the left and 1.05 above eye
   * height (1.62), aimed 80 blocks ahead.
   */
  static AtomicCinematic.Pose shoulder(Vec3 player, float yaw, float pitch) {
    Vec3 forward = Vec3.directionFromRotation(pitch, yaw);
    Vec3 right = Vec3.directionFromRotation(0, yaw).cross(new Vec3(0, 1, 0));
    Vec3 eye = player.add(0, 1.62, 0);
    return look(eye.subtract(forward.scale(3.4)).add(right.scale(-1.15)).add(0, 1.05, 0),
        eye.add(forward.scale(80)));
  }

  /**
   * Yaw uses atan2(-dx, dz), so a target along +z gives 0 and one along +x gives -90; pitch is
   * negative when the target is above.
   */
  static AtomicCinematic.Pose look(Vec3 position, Vec3 target) {
    Vec3 d = target.subtract(position);
    return new AtomicCinematic.Pose(position, (float) Math.toDegrees(Math.atan2(-d.x, d.z)),
        (float) -Math.toDegrees(Math.atan2(d.y, Math.hypot(d.x, d.z))));
  }

  // Smoothstep of age over [start, end], clamped to 0..1.
  static float smooth(double age, double start, double end) {
    // Example: smooth(5, 2, 10) has t = 0.375 and returns 0.375² × 2.25 ≈ 0.32.
    float t = (float) Math.max(0, Math.min(1, (age - start) / (end - start)));
    return t * t * (3 - 2 * t);
  }

  // World light multiplier: dark during the charge, recovering towards the end of the impact.
  public static float environmentGain() {
    Minecraft client = Minecraft.getInstance();
    FugaRenderer.Frame frame = FugaRenderer.localFrame(0);
    // During impact the light recovers from 0.25 to 1 over raw ages 260 to 300, regardless of the
    // cutscene setting or a skip.
    if (frame != null && frame.phase() == 2 && present(client, frame))
      return 0.25f + 0.75f * smooth(frame.age(), 260, 300);
    if (!active() || !SyneNorConfig.CLIENT.fugaCutscene || skipped) return 1;
    if (frame.phase() == 0)
      return 0.015f + 0.985f * (1 - darkness(frame.age()));
    return 1;
  }

  static float darkness(double age) {
    return 1 - smooth(age, 110, 140);
  }

  // A short blackout in the middle of the charge.
  static float silence(double age) {
    // Fades to black over 96 to 97.5, stays fully black until 104 and clears by 112.
    return smooth(age, 96, 97.5)
        * (1 - smooth(age, 104, 112));
  }

  public static double fov(double vanilla, float delta) {
    FugaRenderer.Frame frame = FugaRenderer.localFrame(delta);
    // The FOV script needs cameraFov, the cutscene and no skip, on top of active.
    if (!active() || !SyneNorConfig.CLIENT.cameraFov || !SyneNorConfig.CLIENT.fugaCutscene || skipped)
      return vanilla;
    // Charge holds 46 degrees until raw age 140, then eases to vanilla by 200.
    if (frame.phase() == 0) return Mth.lerp(smooth(frame.age(), 140, 200), 46.0, vanilla);
    if (frame.phase() == 2) {
      double age = FugaSequence.visualAge(frame.age());
      // Impact holds 80 before age 40, jumps to 105, then eases to vanilla over 138 to 156
      // alongside the camera glide.
      return age < 40 ? 80 : Mth.lerp(smooth(age, 138, 156), 105.0, vanilla);
    }
    // Flight widens the vanilla FOV by 14 over ages 2 to 12.
    if (frame.phase() == 1) return vanilla + 14 * smooth(frame.age(), 2, 12);
    return vanilla;
  }

  public static float shake(float delta) {
    FugaRenderer.Frame frame = FugaRenderer.localFrame(delta);
    if (frame == null) return 0;
    // Remapped like elsewhere, though the phase 0 branch below uses the raw age.
    double age = frame.phase() == 2 ? FugaSequence.visualAge(frame.age())
        : frame.phase() == 0 ? FugaSequence.chargeAge(frame.age()) : frame.age();
    if (frame.phase() == 0) {
      // A sharp spike rising over 94 to 95 and gone by 100, stacked under a growing rumble.
      float clap = smooth(frame.age(), 94, FugaPose.CLAP) * (1 - smooth(frame.age(), FugaPose.CLAP, 100));
      return (1.4f * clap + .16f * smooth(frame.age(), 120, 150) + .14f * smooth(frame.age(), 144, 190)
          + .22f * smooth(frame.age(), 186, 200) * (1 + smooth(frame.age(), 190, 300))
          * (.7f + .3f * (float) Math.sin(frame.age() * .9))) * SyneNorConfig.CLIENT.cameraShake;
    }
    double stop = FugaRenderer.hitStop(frame.casterId(), delta);
    // Hit stop starts at 3.05 and decays to 0.45 by stop 0.25, scaled by the cameraShake setting.
    if (frame.phase() == 1 && stop >= 0)
      return (2.6f * (1 - smooth(stop, 0, .25)) + .45f) * SyneNorConfig.CLIENT.cameraShake;
    // Flight: a 1.6 burst fading by age 8, then a steady wobble near .38. Impact: a 1.5 burst, a
    // build-up before 40, a 2.4 spike around 40, then ringing pulses until 160.
    float strength = frame.phase() == 1
        ? (1 - smooth(age, 0, 8)) * 1.6f
            + smooth(age, 3, 10) * (.38f + .12f * (float) Math.sin(age * 2.3))
        : frame.phase() == 2
        ? (1 - smooth(age, 0, 10)) * 1.5f
            + (age < 40 ? (.25f + .5f * smooth(age, 8, 37)) * (.8f + .2f * (float) Math.sin(age * .8)) : 0)
            + smooth(age, 39.8, 40.4) * (1 - smooth(age, 42, 66)) * 2.4f
            + smooth(age, 40, 48) * (1 - smooth(age, 130, 160)) * (.35f + .9f * ringKick(age))
        : 0;
    return strength * SyneNorConfig.CLIENT.cameraShake;
  }

  // Pulse peaking three times per 10-tick cycle after age 40, decaying sharply after each peak.
  static float ringKick(double age) {
    double best = 0;
    for (int i = 0; i < 3; i++) {
      // Three phase offsets a third of a cycle apart put peaks at ages 40, 43.33 and 46.67 in each
      // 10-tick cycle; at 43.33 the i = 2 term has cycle 0 and returns 1.
      double cycle = ((age - 40) / 10 + i / 3.0) % 1;
      // Java's % keeps the sign, so ages before 40 are wrapped back into 0..1.
      if (cycle < 0) cycle += 1;
      best = Math.max(best, Math.exp(-cycle * 14));
    }
    return (float) best;
  }

  // Height of the letterbox bars as a fraction of the screen height.
  static float letterbox(int phase, double age) {
    if (phase == 0) {
      // Example at age 95: the base narrows to .08, the bump has not started, and the kick adds
      // .06, so each bar covers 14% of the height.
      float kick = age >= 95 ? .06f * (float) Math.exp(-(age - 95) / 4) : 0;
      return (.12f - .04f * smooth(age, 20, 40) + .03f * smooth(age, 95, 99) + kick)
          * (1 - smooth(age, 165, 195));
    }
    // Flight bars start at .13 and decay toward .08.
    if (phase == 1) return .08f + .05f * (float) Math.exp(-age / 5);
    // Any phase other than 0 and 1 is treated as impact.
    if (age < 40) return .07f + .05f * smooth(age, 8, 37);
    float kick = .09f * (float) Math.exp(-(age - 40) / 5);
    // Over 148 to 160 the kick fades and .05 is subtracted, so at 160 the .05 base reaches zero.
    return (age < PILLAR_CUT ? .1f : age < END_CUT ? .07f : .05f) + kick * (1 - smooth(age, 148, 160))
        - .05f * smooth(age, 148, 160);
  }

  public static void recordFov(double fov) {
    // NaN, infinite and out-of-range values are ignored, keeping the last usable FOV.
    if (Double.isFinite(fov) && fov > 1 && fov < 179) renderedFov = fov;
  }

  // Screen position (x, y, depth) of a world point, or null if behind the camera or near the edge.
  static Vec3 project(Vec3 target, Vec3 camera, float yaw, float pitch, double fov, int guiWidth,
      int height) {
    if (guiWidth <= 0 || height <= 0 || !Double.isFinite(fov) || fov <= 1 || fov >= 179) return null;
    Vec3 forward = Vec3.directionFromRotation(pitch, yaw);
    Vec3 right = Vec3.directionFromRotation(0, yaw).cross(new Vec3(0, 1, 0));
    // Up is perpendicular to both, so pitch tilts the screen axes correctly.
    Vec3 up = right.cross(forward);
    Vec3 relative = target.subtract(camera);
    double depth = relative.dot(forward);
    if (depth <= .01) return null;
    // Pixels per unit at depth 1 from the vertical FOV. Example: height 480 at 90 degrees gives
    // 240, so a point 1 right at depth 2 lands 120 px right of centre.
    double scale = height / (2 * Math.tan(Math.toRadians(fov) * .5));
    double x = guiWidth * .5 + relative.dot(right) * scale / depth;
    double y = height * .5 - relative.dot(up) * scale / depth;
    // The 7 px margin matches the reticle's arm length, so a returned point always fits the whole
    // reticle on screen.
    return Double.isFinite(x) && Double.isFinite(y) && x >= 7 && x <= guiWidth - 7
        && y >= 7 && y <= height - 7 ? new Vec3(x, y, depth) : null;
  }

  private static Vec3 aimTarget(Minecraft client, float partial) {
    Vec3 eye = client.player.getEyePosition(partial);
    Vec3 end = eye.add(client.player.getViewVector(partial).scale(160));
    // The block hit, or the ray end 160 blocks out on a miss, is the first candidate target.
    BlockHitResult block = client.level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, client.player));
    Vec3 target = block.getLocation();
    double nearest = eye.distanceToSqr(target);
    // Only entities near the segment from the eye to the block target are considered.
    AABB bounds = new AABB(eye, target).inflate(1);
    for (Entity entity : client.level.getEntities(client.player, bounds,
        candidate -> candidate.isPickable() && !candidate.isSpectator())) {
      AABB box = entity.getBoundingBox().inflate(entity.getPickRadius());
      // Ignore boxes the eye is inside of.
      if (box.contains(eye)) continue;
      Optional<Vec3> hit = box.clip(eye, target);
      // Keeps the closest entry point, so the nearest entity in front of the block wins.
      if (hit.isPresent() && eye.distanceToSqr(hit.get()) < nearest) {
        target = hit.get();
        nearest = eye.distanceToSqr(target);
      }
    }
    return target;
  }

  // Outlined cross reticle drawn at the projected aim point.
  private static void reticle(GuiGraphicsExtractor graphics, Minecraft client, float partial) {
    Camera camera = client.gameRenderer.mainCamera();
    // The scripted camera differs from the eye, so the player's aim point is projected through the
    // actual camera pose and last rendered FOV.
    Vec3 point = project(aimTarget(client, partial), camera.position(), camera.yRot(),
        camera.xRot(), renderedFov, graphics.guiWidth(), graphics.guiHeight());
    if (point == null) return;
        int x = (int) Math.round(point.x), y = (int) Math.round(point.y);
        // Dark outline rectangles first, then the bright arms and centre dot drawn over them.
        graphics.fill(x - 7, y - 2, x - 3, y + 3, 0xC0200A00);
        graphics.fill(x + 3, y - 2, x + 7, y + 3, 0xC0200A00);
        graphics.fill(x - 2, y - 7, x + 3, y - 3, 0xC0200A00);
        graphics.fill(x - 2, y + 3, x + 3, y + 7, 0xC0200A00);
        graphics.fill(x - 6, y, x - 3, y + 1, 0xFFFF9A32);
        graphics.fill(x + 3, y, x + 6, y + 1, 0xFFFF9A32);
        graphics.fill(x, y - 6, x + 1, y - 3, 0xFFFF9A32);
        graphics.fill(x, y + 3, x + 1, y + 6, 0xFFFF9A32);
        graphics.fill(x - 1, y - 1, x + 2, y + 2, 0xFFFFF2D8);
  }

  public static float overlayFlash(int phase, double age) {
    // Flight gets a brief flash peaking at ages 3.6, capped at .32; impact scales flash by .92.
    return phase == 1 ? smooth(age, 3, 3.6) * (1 - smooth(age, 3.6, 7)) * .32f
        : phase == 2 ? flash(age) * .92f : 0;
  }

  public static float flash(double impactAge) {
    // Rises over 40.4 to 40.8 and fades out by 46.
    return smooth(impactAge, 40.4, 40.8) * (1 - smooth(impactAge, 41.5, 46));
  }

  // Screen colour grading for the charge/flight and for the scorched aftermath.
  private static void grade(GuiGraphicsExtractor graphics, Minecraft client,
      FugaRenderer.Frame frame, double age, float partial) {
    int width = graphics.guiWidth(), height = graphics.guiHeight();
    // Charge grading is zero until age 110 because darkness is 1 until then; flight grading fades
    // out over ages 10 to 40.
    float charge = frame == null ? 0
        : frame.phase() == 0 ? smooth(frame.age(), 48, 110)
            * (.55f + .45f * smooth(frame.age(), 96, 190)) * (1 - darkness(frame.age()))
        : frame.phase() == 1 ? 1 - smooth(age, 10, 40) : 0;
        // Scorch is sampled at the eye even when no cast is present, because grade runs before the
        // present check stops render.
        float scorch = client.player == null ? 0 : FugaRenderer.aftermath(
        client.player.getEyePosition(partial));
        if (charge > 0) {
            tint(graphics, width, height, 0x5A1404, .5f * charge, 0, .75f);
            // The alpha byte is shifted into the top bits; at full charge it is 50.
            graphics.fill(0, 0, width, height, Math.round(50 * charge) << 24 | 0xFF5A10);
        }
        if (scorch > 0) {
            tint(graphics, width, height, 0x140806, .40f * scorch, 0, .50f);
            tint(graphics, width, height, 0xC04A10, .35f * scorch, 0, 1);
            graphics.fill(0, 0, width, height, Math.round(34 * scorch) << 24 | 0xFF6A1C);
        }
  }

  // Vertical gradient in 48 bands, from the top alpha down to the bottom alpha over the given
  // fraction of the screen height.
  private static void tint(GuiGraphicsExtractor graphics, int width, int height, int rgb,
      float top, float bottom, float reach) {
    // Example: height 480 with reach .75 gives end 360, so bands are about 7.5 px; the integer
    // division end*i/bands keeps them contiguous.
    int bands = 48, end = Math.round(height * reach);
    for (int i = 0; i < bands; i++) {
      // Dividing by bands - 1 makes the first band exactly the top alpha and the last exactly the
      // bottom alpha.
      int a = Math.round(255 * Mth.clamp(Mth.lerp(i / (bands - 1f), top, bottom), 0, 1));
      if (a > 0) graphics.fill(0, end * i / bands, width, end * (i + 1) / bands, a << 24 | rgb);
    }
  }

  public static void render(GuiGraphicsExtractor graphics, net.minecraft.client.DeltaTracker timer) {
    float partial = timer.getGameTimeDeltaPartialTick(false);
    FugaRenderer.Frame frame = FugaRenderer.localFrame(partial);
    Minecraft client = Minecraft.getInstance();
    // Nothing is drawn while a screen is open or the window is unfocused.
    if (client.gui.screen() != null || !client.isWindowActive()) return;
    boolean here = present(client, frame);
    // Grading runs even with no present cast so the scorched aftermath can still show.
    grade(graphics, client, here ? frame : null, !here ? 0
        : frame.phase() == 2 ? FugaSequence.visualAge(frame.age()) : frame.age(), partial);
    if (!here) return;
    int width = graphics.guiWidth(), height = graphics.guiHeight();
    double age = frame.phase() == 2 ? FugaSequence.visualAge(frame.age())
        : frame.phase() == 0 ? FugaSequence.chargeAge(frame.age()) : frame.age();
    boolean directing = SyneNorConfig.CLIENT.fugaCutscene && !skipped;
    // The reticle appears once the directed charge shot is over, or at once without the cutscene.
    if (frame.phase() == 0 && (age >= 120 || !directing) && SyneNorConfig.CLIENT.targetMarker) {
      reticle(graphics, client, partial);
    }
    // Charge bars use the raw age; other phases use the remapped age.
    int bars = directing ? Math.round(height * letterbox(frame.phase(), frame.phase() == 0 ? frame.age() : age))
        : 0;
    if (bars > 0) {
      graphics.fill(0, 0, width, bars, 0xFF080301);
      graphics.fill(0, height - bars, width, height, 0xFF080301);
    }
    if (directing && frame.phase() == 0) {
      // Full-screen black from silence, only while directing the charge.
      int black = Math.round(255 * silence(frame.age()));
      if (black > 0) graphics.fill(0, 0, width, height, black << 24);
    }
    // Title card at the start of the charge.
    if (directing && frame.phase() == 0 && frame.age() < 26) {
      // Fades in over ages 2 to 8 and out over 18 to 26; alphas of 3 or less are skipped.
      int tAlpha = Math.round(255 * smooth(frame.age(), 2, 8) * (1 - smooth(frame.age(), 18, 26)));
      if (tAlpha > 3) {
        graphics.pose().pushMatrix();
        // Scales with GUI width, capped at 6.
        float scale = Math.min(6, width / 85f);
        graphics.pose().translate(width * .5f, height * .68f);
        graphics.pose().scale(scale, scale);
        graphics.text(Minecraft.getInstance().font, "F U G A", -Minecraft.getInstance().font.width("F U G A") / 2, 0,
            tAlpha << 24 | 0xFFF0DC, false); graphics.pose().popMatrix();
      }
    }
    if (SyneNorConfig.CLIENT.impactFrames) {
      // Impact flashes only with the impactFrames setting on.
      int alpha = Math.round(255 * overlayFlash(frame.phase(), age));
      if (alpha > 0) graphics.fill(0, 0, width, height, alpha << 24 | 0xFFF4D9);
    }
  }
}
