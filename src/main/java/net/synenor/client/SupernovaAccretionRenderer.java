/*
 * Draws the client-side visuals for a supernova skill. receive starts a timed sequence at a
 * black-hole impact point and records the game time. tickCharge follows the local player's
 * supernova charge each tick and sets a marker centre 20 blocks above the target. skyFrame, age
 * and skyAge turn that shared static state into interpolated timings. render first stores the
 * camera offset in cameraRel, which every emitter and vertex reads for near-camera fading, then
 * batches either the charge marker or the accretion ribbons, arcs, sparks, corona and shockwave
 * rings into one colour-only quad draw.
 */
package net.synenor.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.synenor.config.SyneNorConfig;
import net.synenor.item.SyneNorItem;
import net.synenor.network.CinematicFxPayload;
import net.synenor.network.ImpactFxPayload;
import net.synenor.skill.SupernovaManager;
import net.synenor.skill.SupernovaSequence;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** 超新星吸积流、蓄力锁定光柱与冲击环的客户端渲染。 */
public final class SupernovaAccretionRenderer {
    /** 供天空和星云渲染器共享的超新星运动状态。 */
    public record SkyFrame(Vec3 center, float scale, float collapse, float pulseRadius, float pulseStrength, float time) {}

    /**
     * Four offsets across a band give three lanes, with lane l spanning EDGES[l] to EDGES[l+1].
     * Vertices on the ±1 edges get zero alpha, so the outer lanes fade to transparent edges around
     * a solid middle lane.
     */
    private static final float[] EDGES = {-1.0F, -0.22F, 0.22F, 1.0F};
    /**
     * Level the active sequence started in; skyAge reports no sequence once the client's level
     * differs.
     */
    private static ClientLevel world;
    private static Vec3 center = Vec3.ZERO, cameraRel = Vec3.ZERO;
    private static long start;
    private static boolean active;
    /**
     * Level the charge state belongs to; a level change clears the charge in tickCharge.
     */
    private static ClientLevel chargeWorld;
    private static Vec3 chargeCenter = Vec3.ZERO;
    /**
     * The previous value is kept so skyFrame can interpolate between ticks; both decay by 8 per
     * tick once charging stops.
     */
    private static float chargeTicks, previousChargeTicks;
    private static boolean charging;

    /**
     * center and chargeCenter are left as they are because active and charging already gate their
     * use.
     */
    public static void reset() { active = false; world = null; chargeWorld = null; previousChargeTicks = chargeTicks = 0f; charging = false; cameraRel = Vec3.ZERO; }
    public static void receive(ImpactFxPayload payload) {
        // Only black-hole impacts start the accretion sequence; every other effect type returns
        // here.
        if (payload.fxType() == ImpactFxPayload.TYPE_SUPERNOVA_IMPACT || payload.fxType() == ImpactFxPayload.TYPE_SUPERNOVA) return;
        if (payload.fxType() != ImpactFxPayload.TYPE_BLACK_HOLE) return;
        reset(); world = Minecraft.getInstance().level; if (world == null) return;
        center = new Vec3(payload.x(), payload.y(), payload.z()); start = world.getGameTime(); active = true;
        var p = Minecraft.getInstance().player;
        // Camera trauma of 0.22, scaled by the player's distance to the centre, lasting 6.
        if (p != null) SyneNorCinematicEngine.addTrauma(0.22F * SyneNorCinematicEngine.distanceFactor(CinematicFxPayload.EVENT_SUPERNOVA_COMPRESS, p.position().distanceTo(center)), 6);
    }
    /**
     * Must run once per client tick, because previousChargeTicks is copied before chargeTicks
     * changes.
     */
    public static void tickCharge(Minecraft client) {
        if (client.level != chargeWorld) { chargeWorld = client.level; chargeTicks = previousChargeTicks = 0f; charging = false; }
        previousChargeTicks = chargeTicks;
        if (client.player != null && client.level != null && client.player.isUsingItem() && client.player.getUseItem().getItem() instanceof SyneNorItem && SyneNorItem.getSkillMode(client.player.getUseItem()) == SyneNorItem.MODE_SUPERNOVA) {
            // The target is searched again when a charge begins or when use ticks fall below the
            // stored count, meaning a new use started. With no target the charge decays and the
            // method returns before reading use ticks.
            if (!charging || client.player.getTicksUsingItem() < chargeTicks) {
                var t = SupernovaManager.findTarget(client.player); if (t == null) { chargeTicks = Math.max(0f, chargeTicks - 8f); return; }
                chargeCenter = t.getCenter().add(0, 20.0, 0); charging = true;
            }
            // Caps progress at CHARGE_TICKS, so the marker's progress stays within 0 to 1.
            chargeTicks = Math.clamp(client.player.getTicksUsingItem(), 0, SupernovaSequence.CHARGE_TICKS);
        } else { charging = false; chargeTicks = Math.max(0f, chargeTicks - 8f); }
    }
    public static SkyFrame skyFrame(float delta) {
        // A running sequence wins while its scale or pulse is visible. Its time is offset by
        // CHARGE_TICKS so sky time carries on from the charge phase.
        double age = skyAge(delta); if (age >= 0 && (SupernovaSequence.skyScale(age) > 0.001 || SupernovaSequence.skyPulseStrength(age) > 0.001)) return new SkyFrame(center, SupernovaSequence.skyScale(age), SupernovaSequence.skyCollapse(age), SupernovaSequence.skyPulseRadius(age), SupernovaSequence.skyPulseStrength(age), (float)age + SupernovaSequence.CHARGE_TICKS);
        // Interpolated charge, e.g. previous 10, current 11, delta 0.5 gives 10.5; null is
        // returned when nothing is charging.
        float t = previousChargeTicks + (chargeTicks - previousChargeTicks) * delta;
        return t > 0 ? new SkyFrame(chargeCenter, SupernovaSequence.chargeRiftScale(t), 0f, 0f, 0f, t) : null;
    }
    /**
     * Returns -1 from SKY_RELEASE onward, although skyAge keeps running until SEQUENCE_END.
     */
    public static double age(float delta) { double age = skyAge(delta); return age < SupernovaSequence.SKY_RELEASE ? age : -1.0; }
    /**
     * Elapsed game ticks plus the partial tick, or -1 when inactive, in another level, or past
     * SEQUENCE_END.
     */
    public static double skyAge(float delta) { var client = Minecraft.getInstance(); return active && client != null && world == client.level && world.getGameTime() - start < SupernovaSequence.SEQUENCE_END ? world.getGameTime() - start + delta : -1.0; }
    public static Vec3 center() { return center; }

    public static void render(PoseStack matrices, Camera camera, float tickDelta) {
        var client = Minecraft.getInstance(); if (client.player == null || client.level == null) return;
        double age = age(tickDelta);
        // The marker shows only while no sequence age exists and a charge is in progress.
        boolean marker = age < 0 && charging && chargeTicks > 0 && SyneNorConfig.CLIENT.targetMarker;
        boolean shockwave = age >= 330.0 && age <= 342.0;
        if (!marker && !shockwave && (age < 0 || SupernovaSequence.ribbonVisibility(age) <= 0)) return;
        // cameraRel must be set before emitting, because vertex and the skip checks measure camera
        // distance against it.
        Vec3 base = marker ? chargeCenter : center; var cam = camera.getPosition(); cameraRel = cam.subtract(base);
        // Translating to the base lets every emitter work in coordinates relative to the centre.
        matrices.pushPose(); matrices.translate(base.x - cam.x, base.y - cam.y, base.z - cam.z);
        // Depth writes off and culling off let translucent quads blend and be seen from both
        // sides. The finally block restores this state even if building throws.
        RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.enableDepthTest(); RenderSystem.depthMask(false); RenderSystem.disableCull(); RenderSystem.setShader(GameRenderer::getPositionColorShader);
        try {
            var b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            if (marker) emitChargeMarker(b, matrices.last().pose(), chargeTicks / SupernovaSequence.CHARGE_TICKS); else emit(b, matrices.last().pose(), age);
            var mesh = b.build(); if (mesh != null) BufferUploader.drawWithShader(mesh);
        } finally { matrices.popPose(); RenderSystem.depthMask(true); RenderSystem.enableCull(); RenderSystem.defaultBlendFunc(); RenderSystem.disableBlend(); }
    }

    static void emitChargeMarker(VertexConsumer v, Matrix4f m, float progress) {
        // Wall-clock pulse between 0.64 and 1.0; the modulo keeps the sine argument small.
        float pulse = 0.82f + 0.18f * (float)Math.sin((System.currentTimeMillis() * 0.014) % (Math.PI * 2.0));
        float bottom = -20f, top = 120f;
        for (int i = 0; i < 4; i++) {
            // Angles of 0°, 45°, 90° and 135°. Each quad spans both sides of the axis, so four
            // quads form an eight-armed vertical cross from 20 below to 120 above the centre.
            double angle = i * Math.PI * 0.25;
            Vec3 side = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            // 锁定线是十字光柱：亮粉核心提供细线，外层紫色雾气提供可见体量。
            double coreWidth = 0.12 + progress * 0.08;
            Vec3 core = side.scale(coreWidth);
            // At pulse 1 the core alpha runs from 132 at zero progress to 220 at full charge; the
            // top vertices use 40% of that.
            int coreAlpha = (int)(220f * pulse * (0.60f + progress * 0.40f));
            vertex(v, m, core.reverse().add(0, bottom, 0), 0xff, 0xeb, 0xfa, coreAlpha);
            vertex(v, m, core.add(0, bottom, 0), 0xff, 0xeb, 0xfa, coreAlpha);
            vertex(v, m, core.add(0, top, 0), 0xff, 0xb4, 0xf0, (int)(coreAlpha * 0.40f));
            vertex(v, m, core.reverse().add(0, top, 0), 0xff, 0xb4, 0xf0, (int)(coreAlpha * 0.40f));

            double fog = 0.38 + progress * 0.22;
            Vec3 outer = side.scale(fog);
            // The fog fades to zero alpha at the top, so the outer haze dissolves upward.
            int fogAlpha = (int)(80f * pulse * (0.50f + progress * 0.50f));
            vertex(v, m, outer.reverse().add(0, bottom, 0), 0xd2, 0x32, 0xc8, fogAlpha);
            vertex(v, m, outer.add(0, bottom, 0), 0xd2, 0x32, 0xc8, fogAlpha);
            vertex(v, m, outer.add(0, top, 0), 0xa0, 0x14, 0xb4, 0);
            vertex(v, m, outer.reverse().add(0, top, 0), 0xa0, 0x14, 0xb4, 0);
        }
    }

    /**
     * Phase speed grows with pressure. The result is the fractional part in [0,1); e.g. age 100,
     * pressure 0, strand 1 gives 1.218034, so 0.218034.
     */
    private static double streamPhase(double age, int strand) {
        // 黄金比例相位错开各股线，每条股线独立轮回，而不是被全员同时吸入。
        // 相位 u 同时决定位置与亮度，避免位置和颜色在帧间跳变。
        double u = age * (0.006 + SupernovaSequence.pressure(age) * 0.009) + strand * 0.618034;
        return u - Math.floor(u);
    }

    /**
     * sample looks back along the phase, so sample 0 is the head and sample 1 lies 0.30 behind. As
     * u rises the radius shrinks from its outer reach toward 0.65 core radii, so strands spiral
     * inward. Swallow cuts the outer reach by up to 80%. The clamp at 0 piles tail samples at the
     * outer radius just after a phase wrap.
     */
    public static Vec3 streamPoint(double age, int strand, double sample) {
        double pressure = SupernovaSequence.pressure(age), swallow = SupernovaSequence.swallow(age, 0.5), u = streamPhase(age, strand) - sample * 0.30;
        u = Math.max(0.0, u);
        double near = SupernovaSequence.coreRadius(age) * 0.65, r = near + Math.pow(1 - u, 1.8) * (15 + 30 * pressure) * (1 - swallow * 0.80);
        // 2.399963 rad spreads strands by the golden angle; the angle also winds with u and turns
        // slowly with age.
        double phase = strand * 2.399963 + u * (3.2 + pressure * 4.5) + age * 0.012;
        double y = Math.sin(strand * 1.7 + u * 2.5) * 0.42;
        return new Vec3(Math.cos(phase) * r, Math.sin(y) * r, Math.sin(phase) * r);
    }

    static void emit(VertexConsumer v, Matrix4f m, double age) {
        if (age >= 330.0 && age <= 342.0) emitPreImpactShockwave(v, m, age);
        double ribbon = SupernovaSequence.ribbonVisibility(age); if (ribbon <= 0) return;
        double pressure = SupernovaSequence.pressure(age);
        for (int strand = 0; strand < 12; strand++) {
            // Each of the 12 strands has 48 segments, and each segment emits three lane quads.
            // Segments whose midpoint lies within 1.4 of the camera are skipped.
            for (int seg = 0; seg < 48; seg++) {
                Vec3 half = streamPoint(age, strand, (seg + 0.5) / 48.0);
                if (half.distanceTo(cameraRel) < 1.4) continue;
                for (int lane = 0; lane < 3; lane++) for (int e = 0; e < 4; e++) {
                    // Vertices 0 to 3 walk seg/left, seg+1/left, seg+1/right, seg/right, which
                    // keeps each quad's winding consistent.
                    int step = seg + (e == 1 || e == 2 ? 1 : 0);
                    double u = step / 48.0, width = EDGES[lane + (e >= 2 ? 1 : 0)];
                    Vec3 curve = streamPoint(age, strand, u); Vec3 side = new Vec3(Math.sin(strand * 2.4), 0.8, Math.cos(strand * 2.4)).normalize(); double edgeFade = Math.abs(width) > 0.90 ? 0 : 1;
                    // 中段最宽最亮，沿股线两端按正弦包络收窄并渐隐。
                    double profile = Math.pow(Math.sin(u * Math.PI), 0.80), phase = streamPhase(age, strand);
                    // These windows sit at both ends of the phase cycle, where streamPhase wraps
                    // from near 1 to 0 and the strand jumps from the core back to its outer
                    // radius.
                    double life = SupernovaSequence.phase(phase, 0.0, 0.12) * (1.0F - SupernovaSequence.phase(phase, 0.86, 1.0));
                    curve = curve.add(side.scale(width * (0.40 + pressure * 0.80) * profile));
                    // Colours are ARGB, with a pale pink middle lane and magenta outer lanes.
                    int color = lane == 1 ? 0xffffaae1 : 0xffdc37c8; int alpha = (int)(ribbon * edgeFade * profile * life * (125 + pressure * 85));
                    vertex(v, m, curve, (color >> 16) & 255, (color >> 8) & 255, color & 255, alpha);
                }
            }
        }
        double tube = SupernovaSequence.swallow(age, 0.0);
        // 三条环绕核心的弧形轨道，随吞噬进度向内收紧。
        for (int band = 0; band < 3; band++) arc(v, m, SupernovaSequence.coreRadius(age) * (1.45 + (0.65 + band * 0.48) * (1 - tube)), age * (0.015 + pressure * 0.045) + band * 2.4, 0.25 + band * 0.42, 0, ribbon * 0.85, 0.28 + pressure * 0.25, 0xeb, 0x41, 0xcd);
        emitInfallSparks(v,m,age,ribbon,pressure);
    }
    /**
     * Sparks use strand indices 20 to 43, so their golden-ratio phases differ from the ribbon
     * strands 0 to 11.
     */
    private static void emitInfallSparks(VertexConsumer v, Matrix4f m, double age, double ribbon, double pressure) {
        for (int spark=0; spark<24; spark++) {
            double phase=streamPhase(age, spark + 20);
            double life=SupernovaSequence.phase(phase,0,0.12)*(1-SupernovaSequence.phase(phase,0.86,1));
            for (int seg=0; seg<5; seg++) {
                // Five steps of 1/45 cover only samples 0 to about 0.11, a short streak at the
                // head of each track.
                double u = seg / 45.0, next = u + 0.022222222222222223;
                Vec3 a=streamPoint(age, spark + 20, u), b=streamPoint(age, spark + 20, next); if (a.distanceTo(cameraRel)<1.4) continue;
                // 每个闪烁段沿轨迹变细并渐隐。
                Vec3 side=b.subtract(a).cross(new Vec3(0.30,1,0.20)).normalize().scale((0.05+pressure*0.08)*(1-seg/5.0));
                int alpha=(int)(230*ribbon*life*(1-seg/5.0));
                vertex(v,m,a.subtract(side),0xff,0xbe,0xe6,alpha); vertex(v,m,b.subtract(side),0xeb,0x41,0xcd,alpha); vertex(v,m,b.add(side),0xeb,0x41,0xcd,alpha); vertex(v,m,a.add(side),0xff,0xbe,0xe6,alpha);
            }
        }
        // 冠冕分片绕核心缓慢转动；低 alpha 使表面持续闪动而不遮蔽核心。
        double coronaRadius=SupernovaSequence.coreRadius(age);
        // Four strands of six 0.12 rad steps each give a 0.72 rad arc on a squashed ellipse. The
        // around factor makes the middle segments brightest.
        for (int strand=0; strand<4; strand++) for (int seg=0; seg<6; seg++) {
            double shimmer=0.5+0.5*Math.sin(age*0.07+strand*1.8), a0=strand*1.6+age*0.012+seg*0.12, a1=a0+0.12, radius=coronaRadius*(1.70+strand*0.15), arch=Math.sin(seg*2.3+strand)*coronaRadius*0.035;
            Vec3 a=new Vec3(Math.cos(a0)*radius,Math.sin(a0)*radius*0.80+arch,Math.sin(a0)*radius*0.65), b=new Vec3(Math.cos(a1)*radius,Math.sin(a1)*radius*0.80-arch,Math.sin(a1)*radius*0.65), side=new Vec3(0.025+pressure*0.025,0.025,0);
            double around=Math.sin((seg+0.5)/6*Math.PI); int alpha=(int)(180*ribbon*shimmer*around);
            vertex(v,m,a.subtract(side),0xff,0x91,0xe6,alpha); vertex(v,m,b.subtract(side),0xff,0x91,0xe6,alpha); vertex(v,m,b.add(side),0xff,0x91,0xe6,alpha); vertex(v,m,a.add(side),0xff,0x91,0xe6,alpha);
        }
    }

    /**
     * Draws a 2.4 rad arc in 64 segments from angle a. Tilt turns the arc's plane: at 0 it lies
     * flat in XZ. Lanes widen the radius by ±width, and sin(uπ) fades both ends to zero.
     */
    private static void arc(VertexConsumer v, Matrix4f m, double r, double a, double tilt, double y, double alpha, double width, int red, int green, int blue) {
        for (int s = 0; s < 64; s++) {
            Vec3 halfPoint = pt(r, a, tilt, y, (s + 0.5) / 64.0);
            if (halfPoint.distanceTo(cameraRel) < 1.4) continue;
            for (int lane = 0; lane < 3; lane++) for (int e = 0; e < 4; e++) {
                int step = s + (e == 1 || e == 2 ? 1 : 0);
                double u = step / 64.0, edge = EDGES[lane + (e >= 2 ? 1 : 0)];
                double aa = a + u * 2.4, rr = r + edge * width; Vec3 p = new Vec3(Math.cos(aa) * rr, Math.sin(aa) * rr * Math.sin(tilt) + y, Math.sin(aa) * rr * Math.cos(tilt));
                vertex(v, m, p, red, green, blue, (int)(220 * alpha * Math.sin(u * Math.PI) * ((Math.abs(edge) > 0.90) ? 0 : 1)));
            }
        }
    }
    /**
     * Centre-line point of the same arc parameterisation, used only for the camera-proximity skip.
     */
    private static Vec3 pt(double r, double a, double tilt, double y, double u) {
        double aa = a + u * 2.4; return new Vec3(Math.cos(aa) * r, Math.sin(aa) * r * Math.sin(tilt) + y, Math.sin(aa) * r * Math.cos(tilt));
    }
    /**
     * Alpha is 0 within 1.4 of the camera and ramps linearly to full at 2.8; e.g. at distance 2.1
     * it is halved. The final clamp keeps alpha in the 0–255 byte range.
     */
    private static void vertex(VertexConsumer v, Matrix4f m, Vec3 p, int r, int g, int b, int a) {
        double distance = p.distanceTo(cameraRel);
        if (distance < 1.4) a = 0;
        else if (distance < 2.8) a = (int)(a * Math.clamp((distance - 1.4) / 1.4, 0.0, 1.0));
        v.addVertex(m, (float)p.x, (float)p.y, (float)p.z).setColor(r, g, b, Math.clamp(a, 0, 255));
    }
    private static void emitPreImpactShockwave(VertexConsumer v, Matrix4f m, double age) {
        // Progress runs from 0 at age 330 to 1 at 340. At 1 the sine fade falls to about zero, so
        // rings show from 330 to 340 even though render allows up to 342.
        double decimal = Math.clamp((age - 330.0) / 10.0, 0.0, 1.0);
        float fade = (float)Math.sin(decimal * Math.PI); if (fade <= 0.001f) return;
        // 以中心为圆心展开两道扩张环，第二道略微倾斜并随进度旋转。
        double radius = 1.5 + Math.pow(decimal, 0.55) * 32.0;
        double width = 0.8 + decimal * 2.5;
        emitShockwaveRing(v, m, radius, width, 0.0, 0.0, fade);
        emitShockwaveRing(v, m, radius * 0.92, width * 0.85, 0.28, decimal * 0.5, fade * 0.75f);
    }
    /**
     * Each of the 64 segments of a full circle emits two quads. The inner band runs from radius
     * minus width, floored at 0.1, up to the bright mid radius. The outer band then fades to zero
     * at radius plus width. Offset a rotates the ring, and tilt tilts its plane as in arc.
     */
    private static void emitShockwaveRing(VertexConsumer v, Matrix4f m, double r, double width, double tilt, double a, float fade) {
        int segs = 64;
        for(int s=0;s<segs;s++){
            Vec3 mid = new Vec3(Math.cos(a+(s+0.5)*Math.PI*2/segs)*r, Math.sin(a+(s+0.5)*Math.PI*2/segs)*r*Math.sin(tilt), Math.sin(a+(s+0.5)*Math.PI*2/segs)*r*Math.cos(tilt));
            if(mid.distanceTo(cameraRel)<1.4) continue;
            double a1=a+s*Math.PI*2/segs, a2=a+(s+1)*Math.PI*2/segs;
            double r1=Math.max(0.1,r-width), r2=r, r3=r+width;
            Vec3 p1i=new Vec3(Math.cos(a1)*r1,Math.sin(a1)*r1*Math.sin(tilt),Math.sin(a1)*r1*Math.cos(tilt));
            Vec3 p2i=new Vec3(Math.cos(a2)*r1,Math.sin(a2)*r1*Math.sin(tilt),Math.sin(a2)*r1*Math.cos(tilt));
            Vec3 p1m=new Vec3(Math.cos(a1)*r2,Math.sin(a1)*r2*Math.sin(tilt),Math.sin(a1)*r2*Math.cos(tilt));
            Vec3 p2m=new Vec3(Math.cos(a2)*r2,Math.sin(a2)*r2*Math.sin(tilt),Math.sin(a2)*r2*Math.cos(tilt));
            Vec3 p1o=new Vec3(Math.cos(a1)*r3,Math.sin(a1)*r3*Math.sin(tilt),Math.sin(a1)*r3*Math.cos(tilt));
            Vec3 p2o=new Vec3(Math.cos(a2)*r3,Math.sin(a2)*r3*Math.sin(tilt),Math.sin(a2)*r3*Math.cos(tilt));
            int ai=(int)(60*fade), am=(int)(235*fade), ao=0;
            vertex(v,m,p1i,210,45,230,ai);vertex(v,m,p2i,210,45,230,ai);
            vertex(v,m,p2m,255,140,250,am);vertex(v,m,p1m,255,140,250,am);
            vertex(v,m,p1m,255,140,250,am);vertex(v,m,p2m,255,140,250,am);
            vertex(v,m,p2o,220,30,210,ao);vertex(v,m,p1o,220,30,210,ao);
        }
    }
}
