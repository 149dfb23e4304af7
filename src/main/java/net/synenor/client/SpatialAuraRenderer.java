/*
 * Client-side tracking and drawing of a translucent spherical field around players, driven by
 * network payloads. receive stores, per entity id, an expiry tick, a first-activation tick and a
 * capped list of impact normals. render prunes these against the current game time. For each
 * still-active entity in range, it then fills one quad buffer with drifting ribbons, an expanding
 * shell during the first 18 ticks and ripples for each impact. Both entry points reset all state
 * when the client level object changes, so ids from an earlier level are never looked up in the
 * new one.
 */
package net.synenor.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.synenor.client.compat.SyneNorGeometry;
import net.synenor.network.SpatialAuraPayload;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class SpatialAuraRenderer {
  /**
   * Entity id to the game tick after which its field stops drawing; each active payload sets this
   * 40 ticks past the receive time, so a field lapses on its own without further payloads.
   */
  private static final Map<Integer, Long> ACTIVE = new HashMap<>();
  /**
   * Entity id to the tick of its first active payload since it was last inactive; this drives the
   * activation shell and is pruned after 20 ticks.
   */
  private static final Map<Integer, Long> ACTIVATIONS = new HashMap<>();
  private record Hit(int playerId, Vec3 normal, long tick) {}
  /**
   * Recent impacts in arrival order, at most 32 across all players; receive drops the oldest when
   * the list is full.
   */
  private static final List<Hit> HITS = new ArrayList<>();
  /**
   * Level the stored ids belong to, compared by identity to detect a level change.
   */
  private static ClientLevel world;
  /**
   * Lane boundaries across a strip's width, giving three lanes between four edges. Corners on the
   * ±1 edges get zero alpha, so the outer lanes fade out and the middle lane from -0.28 to 0.28
   * stays solid.
   */
  private static final float[] EDGES = { -1F, -0.28F, 0.28F, 1F };

  public static void reset() { ACTIVE.clear(); ACTIVATIONS.clear(); HITS.clear(); world = null; }

  public static void receive(SpatialAuraPayload payload) {
    ClientLevel current = Minecraft.getInstance().level;
    // A different level, or none, invalidates every stored id before this payload is recorded.
    if (current != world) { reset(); world = current; }
    if (current == null) return;
    // The activation tick is set only when the id is not already active, so repeated payloads
    // extend the expiry without restarting the shell; an inactive payload clears the id from all
    // three collections.
    if (payload.active()) { if (!ACTIVE.containsKey(payload.playerId())) ACTIVATIONS.put(payload.playerId(), current.getGameTime()); ACTIVE.put(payload.playerId(), current.getGameTime() + 40L); }
    else { ACTIVE.remove(payload.playerId()); ACTIVATIONS.remove(payload.playerId()); HITS.removeIf(h -> h.playerId == payload.playerId()); }
    // A normal whose squared length is at or below 0.01 (length 0.1) means no impact; otherwise it
    // is stored normalized, with the receive tick.
    if (payload.active() && payload.hitNormal().lengthSqr() > 0.01D) { if (HITS.size() >= 32) HITS.removeFirst(); HITS.add(new Hit(payload.playerId(), payload.hitNormal().normalize(), current.getGameTime())); }
  }

  public static void render(PoseStack matrices, Camera cameraObj, float tickDelta) {
    ClientLevel current = Minecraft.getInstance().level;
    if (current != world) { reset(); world = current; }
    if (world == null) return;
    // Pruning happens every frame. At tick 1000, an expiry of 999 is dropped, an activation from
    // tick 980 is dropped (20 ticks old) and a hit from tick 982 is dropped (18 ticks old).
    ACTIVE.values().removeIf(expiry -> expiry < world.getGameTime());
    ACTIVATIONS.entrySet().removeIf(e -> world.getGameTime() - e.getValue() >= 20L);
    HITS.removeIf(h -> world.getGameTime() - h.tick >= 18L);
    if (ACTIVE.isEmpty()) return;
    Vec3 camera = cameraObj.position();
    float delta = tickDelta;
    // The fractional time also sets ages: a hit at tick 100 drawn at tick 109 with delta 0.5 has
    // age 9.5/18 ≈ 0.53.
    double time = world.getGameTime() + delta;
    // Render settings are changed once for all entities and restored in the finally block, even if
    // drawing throws.
    SyneNorGeometry.enableBlend(); SyneNorGeometry.defaultBlendFunc(); SyneNorGeometry.enableDepthTest(); SyneNorGeometry.depthMask(false); SyneNorGeometry.disableCull(); SyneNorGeometry.colored();
    try {
      for (int id : ACTIVE.keySet()) {
        Entity entity = world.getEntity(id);
        // Skips entities not loaded on the client or farther than 96 blocks (9216 = 96²) from the
        // camera.
        if (entity == null || entity.distanceToSqr(camera) > 9216D) continue;
        // The sphere is centered 1.5 above the interpolated position; the translate makes vertices
        // relative to that center as seen from the camera.
        Vec3 center = entity.getPosition(delta).add(0D, 1.5D, 0D);
        matrices.pushPose();
        try {
          matrices.translate(center.x - camera.x, center.y - camera.y, center.z - camera.z);
          BufferBuilder b = SyneNorGeometry.begin(PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
          // Seen from the entity's own eyes, the emitters fade geometry near the look direction so
          // it does not cover the view.
          boolean firstPerson = !cameraObj.isDetached() && cameraObj.entity() == entity;
          emitField(b, matrices.last().pose(), entity.getViewVector(delta), time, firstPerson);
          Long actStart = ACTIVATIONS.get(id);
          // The shell spans 18 ticks while the activation entry lives 20, so progress outside 0..1
          // is skipped.
          if (actStart != null) { double actProgress = (time - actStart) / 18.0D; if (actProgress >= 0D && actProgress <= 1D) emitActivationShell(b, matrices.last().pose(), entity.getViewVector(delta), actProgress, time, firstPerson); }
          for (Hit hit : HITS) if (hit.playerId == id) emitHit(b, matrices.last().pose(), hit.normal, (time - hit.tick) / 18.0D, entity.getViewVector(delta), firstPerson);
          // Field, shell and hits for one entity share one buffer and one draw.
          SyneNorGeometry.draw(b.buildOrThrow());
        } finally {
          matrices.popPose();
        }
      }
    } finally {
      SyneNorGeometry.depthMask(true); SyneNorGeometry.enableCull(); SyneNorGeometry.defaultBlendFunc(); SyneNorGeometry.disableBlend();
    }
  }
  
  /**
   * Six rising strands and two horizontal arcs on the radius-3.3 sphere; the last flag passed to
   * emitRibbon selects which shape and motion it uses.
   */
  static void emitField(VertexConsumer b, Matrix4f m, Vec3 look, double time, boolean firstPerson) {
    for (int strand = 0; strand < 6; strand++) emitRibbon(b, m, look, time, firstPerson, strand, true);
    for (int arc = 0; arc < 2; arc++) emitRibbon(b, m, look, time, firstPerson, arc, false);
  }

  private static void emitRibbon(VertexConsumer b, Matrix4f m, Vec3 look, double time, boolean firstPerson, int strand, boolean rising) {
    // Phase cycles through 0..1, and strands are offset so they stay staggered. Rising strand 2 at
    // time 1000 gives 6 + 1.236 = 7.236, leaving 0.236 after the floor.
    double phase = time * (rising ? 0.006D : 0.004D) + strand * (rising ? 0.618034D : 0.5D);
    phase -= Math.floor(phase);
    // Fades in over the first 12% of the cycle and out over the last 14%, hiding the wrap back to
    // 0.
    double lifetimeFade = smooth(0D, 0.12D, phase) * (1D - smooth(0.86D, 1D, phase));
    double elevation = -0.42D + phase * 1.8D;
    double rotation = strand * 2.399963D + time * (rising ? 0.009D : -0.012D);
    for (int segment = 0; segment < 36; segment++) {
      for (int lane = 0; lane < 3; lane++) {
        // Corners run (t0, low edge), (t1, low), (t1, high), (t0, high), giving one quad per
        // segment and lane.
        for (int corner = 0; corner < 4; corner++) {
          double t = (segment + (corner == 1 || corner == 2 ? 1 : 0)) / 36D;
          float edge = EDGES[lane + (corner >= 2 ? 1 : 0)];
          // Rising strands span 1.05 rad of latitude and twist in longitude as they climb; arcs
          // span 2.35 rad of longitude with a slight upward bow at mid-length.
          double phi = rising ? elevation + (t - 0.5D) * 1.05D : elevation + Math.sin(t * Math.PI) * 0.055D + edge * 0.042D;
          double theta = rising ? rotation + phi * 1.6D + edge * 0.058D : rotation + (t - 0.5D) * 2.35D;
          Vec3 n = new Vec3(Math.cos(phi) * Math.cos(theta), Math.sin(phi), Math.cos(phi) * Math.sin(theta));
          double radius = 3.3D + Math.sin(phi * 5D - theta * 2D + time * 0.025D) * 0.018D;
          double front = n.dot(look);
          // In first person, alpha starts to fade where the dot with the look vector passes 0.55
          // and reaches zero at 0.92.
          double visibility = firstPerson ? 1D - smooth(0.55D, 0.92D, front) : 1D;
          double ends = Math.pow(Math.sin(t * Math.PI), 1.3D);
          // Fades near the bottom (-0.46..-0.32) and the top (1.12..1.48) of the latitude range.
          double heightFade = smooth(-0.46D, -0.32D, phi) * (1D - smooth(1.12D, 1.48D, phi));
          double feather = Math.abs(edge) > 0.9D ? 0D : 1D;
          double flow = 0.7D + 0.3D * Math.sin(t * Math.PI);
          int alpha = (int)((rising ? 205 : 165) * visibility * ends * heightFade * feather * flow * lifetimeFade);
          b.addVertex(m, (float)(n.x * radius), (float)(n.y * radius), (float)(n.z * radius)).setColor(rising ? 150 : 200, rising ? 235 : 215, 255, alpha);
        }
      }
    }
  }

  /**
   * Two expanding rings around an impact direction, fading over ages 0..1; ages out of range and
   * near-zero normals emit nothing.
   */
  static void emitHit(VertexConsumer b, Matrix4f m, Vec3 normal, double age, Vec3 look, boolean firstPerson) {
    if (age < 0D || age >= 1D || normal.lengthSqr() < 0.01D) return;
    normal = normal.normalize();
    // The helper axis switches to X when the normal is nearly vertical, so the cross product
    // cannot vanish; up is then unit length because normal and side are perpendicular unit
    // vectors.
    Vec3 side = normal.cross(Math.abs(normal.y) < 0.95D ? new Vec3(0D, 1D, 0D) : new Vec3(1D, 0D, 0D)).normalize();
    Vec3 up = normal.cross(side);
    for (int ring = 0; ring < 2; ring++) {
      // The second ring trails the first by 0.12 of age; at age 0.5 the rings sit 0.32 and 0.2528
      // rad from the normal.
      double wave = Math.max(0D, age - ring * 0.12D);
      double spread = 0.04D + wave * 0.56D;
      for (int segment = 0; segment < 48; segment++) {
        for (int lane = 0; lane < 3; lane++) {
          for (int corner = 0; corner < 4; corner++) {
            double angle = (segment + (corner == 1 || corner == 2 ? 1 : 0)) * Math.PI / 24D;
            double edge = EDGES[lane + (corner >= 2 ? 1 : 0)];
            double phi = spread + edge * (0.018D + wave * 0.025D);
            Vec3 n = normal.scale(Math.cos(phi)).add(side.scale(Math.sin(phi) * Math.cos(angle))).add(up.scale(Math.sin(phi) * Math.sin(angle)));
            // Dents the surface inward near the impact, by up to 0.18 at age 0, easing as (1-age)³
            // and with angular distance.
            double radius = 3.3D - 0.18D * Math.pow(1D - age, 3D) * Math.exp(-phi * phi * 8D);
            // Here the first-person fade keeps 12% of the alpha straight ahead.
            double visibility = firstPerson ? 1D - 0.88D * smooth(0.55D, 0.92D, n.dot(look)) : 1D;
            int alpha = (int)(210D * Math.pow(1D - age, 2D) * visibility * (Math.abs(edge) > 0.9D ? 0D : 1D));
            b.addVertex(m, (float)(n.x * radius), (float)(n.y * radius), (float)(n.z * radius)).setColor(185, 236, 255, alpha);
          }
        }
      }
    }
  }

  /**
   * Smoothstep: clamps to 0..1 between start and end with zero slope at both ends, so smooth(0,
   * 0.12, 0.06) = 0.5.
   */
  private static double smooth(double start, double end, double value) {
    double t = Math.clamp((value - start) / (end - start), 0D, 1D);
    return t * t * (3D - 2D * t);
  }

  static void emitActivationShell(VertexConsumer b, Matrix4f m, Vec3 look, double progress, double time, boolean firstPerson) {
    if (progress < 0D || progress >= 1D) return;
    // Ease-out cubic grows the radius from 1.1 to 3.4; at progress 0.5, ease is 0.875 and the
    // radius is about 3.11.
    double ease = 1D - Math.pow(1D - progress, 3D);
    double radius = 1.1D + 2.3D * ease;
    // Linear fade-in over the first 15%, then decay as (1-p)^1.6, which is about 0.33 at 0.5.
    double alphaFade = progress < 0.15D ? (progress / 0.15D) : Math.pow(1D - progress, 1.6D);
    if (alphaFade <= 0.005D) return;
    int latSteps = 12;
    int lonSteps = 24;
    // 12 latitude bands by 24 longitude slices of a unit sphere, scaled by radius and turning with
    // time.
    for (int i = 0; i < latSteps; i++) {
      double phi1 = -Math.PI / 2D + Math.PI * i / latSteps;
      double phi2 = -Math.PI / 2D + Math.PI * (i + 1) / latSteps;
      double cosPhi1 = Math.cos(phi1); double sinPhi1 = Math.sin(phi1);
      double cosPhi2 = Math.cos(phi2); double sinPhi2 = Math.sin(phi2);
      for (int j = 0; j < lonSteps; j++) {
        double theta1 = 2D * Math.PI * j / lonSteps + time * 0.03D;
        double theta2 = 2D * Math.PI * (j + 1) / lonSteps + time * 0.03D;
        double cosTheta1 = Math.cos(theta1); double sinTheta1 = Math.sin(theta1);
        double cosTheta2 = Math.cos(theta2); double sinTheta2 = Math.sin(theta2);
        Vec3 n00 = new Vec3(cosPhi1 * cosTheta1, sinPhi1, cosPhi1 * sinTheta1);
        Vec3 n01 = new Vec3(cosPhi1 * cosTheta2, sinPhi1, cosPhi1 * sinTheta2);
        Vec3 n11 = new Vec3(cosPhi2 * cosTheta2, sinPhi2, cosPhi2 * sinTheta2);
        Vec3 n10 = new Vec3(cosPhi2 * cosTheta1, sinPhi2, cosPhi2 * sinTheta1);
        // Facing is judged from two opposite corners; in first person this dims the quad by at
        // most 45%.
        double frontDot = (n00.dot(look) + n11.dot(look)) * 0.5D;
        double viewVis = firstPerson ? 1D - 0.45D * smooth(0.55D, 0.95D, frontDot) : 1D;
        double shimmer = 0.75D + 0.25D * Math.sin(theta1 * 3D + phi1 * 2D + time * 0.1D);
        int r = (int)(140 + 50 * Math.sin(phi1 * 2D));
        int g = (int)(225 + 30 * Math.cos(theta1 + time * 0.05D));
        int b_ = 255;
        int a = (int)(140 * alphaFade * viewVis * shimmer);
        // Quads with alpha of 3 or less are not emitted.
        if (a <= 3) continue;
        b.addVertex(m, (float)(n00.x * radius), (float)(n00.y * radius), (float)(n00.z * radius)).setColor(r, g, b_, a);
        b.addVertex(m, (float)(n01.x * radius), (float)(n01.y * radius), (float)(n01.z * radius)).setColor(r, g, b_, a);
        b.addVertex(m, (float)(n11.x * radius), (float)(n11.y * radius), (float)(n11.z * radius)).setColor(r, g, b_, a);
        b.addVertex(m, (float)(n10.x * radius), (float)(n10.y * radius), (float)(n10.z * radius)).setColor(r, g, b_, a);
      }
    }
    // One horizontal ring and one tilted 45 degrees toward X, slightly larger and at 85% alpha.
    emitEquatorRing(b, m, radius, alphaFade, new Vec3(0D, 1D, 0D));
    emitEquatorRing(b, m, radius * 1.015D, alphaFade * 0.85D, new Vec3(0.707D, 0.707D, 0D).normalize());
  }

  /**
   * A flat band of 32 quads around the axis at the given radius, 0.14 wide along the axis; nothing
   * is emitted when alpha is 3 or less.
   */
  static void emitEquatorRing(VertexConsumer b, Matrix4f m, double radius, double alphaFade, Vec3 axis) {
    Vec3 side = axis.cross(Math.abs(axis.y) < 0.95D ? new Vec3(0D, 1D, 0D) : new Vec3(1D, 0D, 0D)).normalize();
    Vec3 up = axis.cross(side).normalize();
    int segments = 32;
    double halfWidth = 0.07D;
    Vec3 offset = axis.scale(halfWidth);
    int alpha = (int)(220 * alphaFade);
    if (alpha <= 3) return;
    for (int i = 0; i < segments; i++) {
      double a1 = 2D * Math.PI * i / segments;
      double a2 = 2D * Math.PI * (i + 1) / segments;
      Vec3 p1 = side.scale(Math.cos(a1) * radius).add(up.scale(Math.sin(a1) * radius));
      Vec3 p2 = side.scale(Math.cos(a2) * radius).add(up.scale(Math.sin(a2) * radius));
      b.addVertex(m, (float)(p1.x - offset.x), (float)(p1.y - offset.y), (float)(p1.z - offset.z)).setColor(210, 245, 255, alpha);
      b.addVertex(m, (float)(p2.x - offset.x), (float)(p2.y - offset.y), (float)(p2.z - offset.z)).setColor(210, 245, 255, alpha);
      b.addVertex(m, (float)(p2.x + offset.x), (float)(p2.y + offset.y), (float)(p2.z + offset.z)).setColor(210, 245, 255, alpha);
      b.addVertex(m, (float)(p1.x + offset.x), (float)(p1.y + offset.y), (float)(p1.z + offset.z)).setColor(210, 245, 255, alpha);
    }
  }


}
