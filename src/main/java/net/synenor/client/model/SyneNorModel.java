/*
 * Builds a wand mesh entirely from code: static create methods run once at class load and turn
 * pixel-unit coordinates into arrays of four-vertex quads, and renderWand streams those arrays
 * plus a few per-frame shapes to vertex consumers. The ModelPart children carry no cubes and serve
 * only as animated transforms: singularity_core and orbit sit at the crescent centre, and
 * setupProceduralAnimations writes their rotations and scale along with the charge and time
 * fields. renderWand reads that state, so the setup call has to come first in each frame. All
 * solid geometry is drawn into the consumer from solidBuffer before coreBuffer is asked for the
 * glowing layer.
 */
package net.synenor.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.synenor.item.SyneNorItem;

import org.joml.Vector3f;

/**
 * Geometry is fixed and shared by all instances; only the part poses, charge and animationTime
 * differ per instance.
 */
public class SyneNorModel {
	/**
	 * Parent of every part below; the constructor expects the child names created in
	 * getTexturedModelData.
	 */
	private final ModelPart root;
	private final ModelPart obsidian;
	private final ModelPart gold;
	private final ModelPart leather;
	private final ModelPart wrapping;
	private final ModelPart reactorCapsule;
	private final ModelPart pommelGem;
	private final ModelPart singularityCore;
	private final ModelPart orbit;
	/**
	 * A child of orbit, so its own spin is applied on top of the orbit's rotation.
	 */
	private final ModelPart satellite;
	/**
	 * Always in 0..1 after setup, because setupProceduralAnimations clamps it; renderWand uses it
	 * for the halo alpha.
	 */
	private float charge;
	/**
	 * Raw time from the last setup call, kept for the vertical bob that renderWand computes.
	 */
	private float animationTime;
	/**
	 * Time seen by the previous setup call, and the core, orbit and satellite spin angles advanced
	 * from it, so a change in charge or skill alters the spin rate without jumping the angle.
	 */
	private float lastSpinTime = Float.NaN;
	private float coreSpin, orbitSpin, satelliteSpin;

	/**
	 * Crescent centre and base arc radius in pixels, where 16 pixels make one block unit once
	 * vertex divides by 16.
	 */
	private static final float CX = -0.55F, CY = 21.2F, C_RADIUS = 5.9F;
	/**
	 * Shared by the crescent, vents and brackets, so there is one vent per segment and one bracket
	 * on each of the 8 inner seams.
	 */
	private static final int NUM_SEGMENTS = 9;

	/**
	 * Each entry is one quad of four points; triangles repeat their last point, and quad draws the
	 * copy as a zero-area fourth corner.
	 */
	private static final Vector3f[][] SHAFT_QUADS = createShaftQuads();
	private static final Vector3f[][] GOLD_COLLARS = createGoldCollars();
	private static final Vector3f[][] LEATHER_QUADS = createLeatherQuads();
	private static final Vector3f[][] WRAPPING_QUADS = createWrappingQuads();
	private static final Vector3f[][] REACTOR_QUADS = createReactorQuads();
	private static final Vector3f[][] CRESCENT_QUADS = createCrescentQuads();
	private static final Vector3f[][] GOLD_RAIL = createGoldRail();
	private static final Vector3f[][] RED_VENTS = createRedVents();
	private static final Vector3f[][] GOLD_BRACKETS = createGoldBrackets();
	private static final Vector3f[][] TOP_TALON = createTopTalon();
	private static final Vector3f[][] POMMEL_BLADE = createPommelBlade();

	/**
	 * Each getChild name must match a child created in getTexturedModelData, so the two methods
	 * have to change together.
	 */
	public SyneNorModel(ModelPart root) {
		this.root = root;
		this.obsidian = root.getChild("obsidian");
		this.gold = root.getChild("gold");
		this.leather = root.getChild("leather");
		this.wrapping = root.getChild("wrapping");
		this.reactorCapsule = root.getChild("reactor_capsule");
		this.pommelGem = root.getChild("pommel_gem");
		this.singularityCore = root.getChild("singularity_core");
		this.orbit = root.getChild("orbit");
		this.satellite = orbit.getChild("satellite");
	}

	/**
	 * Every part gets an empty cube list, so the layer only carries poses; the 128 by 128 value
	 * sets the texture size.
	 */
	public static LayerDefinition getTexturedModelData() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();
		root.addOrReplaceChild("obsidian", CubeListBuilder.create(), PartPose.ZERO);
		root.addOrReplaceChild("gold", CubeListBuilder.create(), PartPose.ZERO);
		root.addOrReplaceChild("leather", CubeListBuilder.create(), PartPose.ZERO);
		root.addOrReplaceChild("wrapping", CubeListBuilder.create(), PartPose.ZERO);
		root.addOrReplaceChild("reactor_capsule", CubeListBuilder.create(), PartPose.ZERO);
		root.addOrReplaceChild("pommel_gem", CubeListBuilder.create(), PartPose.ZERO);
		// Offsets are in pixels; translateAndRotate later moves to this point before it rotates,
		// so the core spins about the crescent centre.
		root.addOrReplaceChild("singularity_core", CubeListBuilder.create(), PartPose.offset(CX, CY, 0.0F));
		PartDefinition orbit = root.addOrReplaceChild("orbit", CubeListBuilder.create(), PartPose.offset(CX, CY, 0.0F));
		orbit.addOrReplaceChild("satellite", CubeListBuilder.create(), PartPose.ZERO);
		return LayerDefinition.create(mesh, 128, 128);
	}

	/**
	 * Chooses a spin rate per skill id and scales it by charge; for example skill 4 at full charge
	 * gives 0.085 + 0.3 = 0.385 radians per time unit, and any id not listed gets the slowest
	 * rate.
	 */
	public void setupProceduralAnimations(float time, float chargeRatio, int activeSkillId) {
		this.animationTime = time;
		// Clamping keeps out-of-range ratios from pushing speed, size or halo alpha past their
		// full-charge values.
		this.charge = Math.clamp(chargeRatio, 0.0F, 1.0F);
		float speed;
		switch (activeSkillId) {
			case 1 -> speed = 0.055F + charge * 0.16F;
			case 2 -> speed = 0.04F + charge * 0.12F;
			case 3 -> speed = 0.03F + charge * 0.22F;
			case 4 -> speed = 0.085F + charge * 0.3F;
			default -> speed = 0.035F + charge * 0.08F;
		}
		float spinStep = Float.isNaN(lastSpinTime) ? time : time - lastSpinTime;
		lastSpinTime = time;
		coreSpin = (coreSpin + spinStep * speed) % ((float)Math.PI * 2F);
		orbitSpin = (orbitSpin + spinStep * speed * 0.9F) % ((float)Math.PI * 2F);
		satelliteSpin = (satelliteSpin + spinStep * (0.05F + charge * 0.14F)) % ((float)Math.PI * 2F);
		singularityCore.yRot = coreSpin;
		// The wobble does not depend on skill or charge, and the same frequencies feed the orbit
		// tilt below, so the two sway in step.
		singularityCore.xRot = (float)Math.sin(time * 0.035F) * 0.06F;
		singularityCore.zRot = (float)Math.cos(time * 0.025F) * 0.05F;
		// Written every frame so the core's vertical offset stays pinned to the crescent centre.
		singularityCore.y = CY;
		// Skill 3 shrinks the core with the square of charge, for example 1 - 0.45 * 0.25 = 0.8875
		// at half charge and 0.55 at full; every other skill grows it, up to 1.14.
		float size = (activeSkillId == SyneNorItem.MODE_SUPERNOVA) ? (1.0F - 0.45F * charge * charge) : (1.0F + charge * 0.14F);
		singularityCore.xScale = singularityCore.yScale = singularityCore.zScale = size;
		orbit.xRot = (float)Math.sin(time * 0.035F) * 0.15F;
		// The orbit turns at 90% of the core's speed, so the motes slowly drift against it.
		orbit.yRot = orbitSpin;
		orbit.zRot = (float)Math.cos(time * 0.025F) * 0.15F;
		// The satellite's spin uses its own rate and ignores the skill id.
		satellite.yRot = satelliteSpin;
	}

	/**
	 * Solid parts use the light passed in, while the glowing parts use the fixed value 0xF000F0.
	 * The solid outer gem takes coreColor with its alpha unchanged.
	 */
	public void renderWand(PoseStack matrices, Supplier<VertexConsumer> solidBuffer, Supplier<VertexConsumer> coreBuffer, int light, int overlay, int coreColor) {
		VertexConsumer solid = solidBuffer.get();
		renderQuads(matrices, solid, SHAFT_QUADS, light, overlay, 0xFF36313F);
		renderQuads(matrices, solid, GOLD_COLLARS, light, overlay, 0xFFB88A43);
		renderQuads(matrices, solid, LEATHER_QUADS, light, overlay, 0xFF632335);
		renderQuads(matrices, solid, WRAPPING_QUADS, light, overlay, 0xFF832E43);

		// Tilt the crescent parts around the crescent centre
		matrices.pushPose();
		// Translate, rotate, translate back turns the crescent group 16 degrees about the crescent
		// centre; the division by 16 is needed because the pose stack works in block units and the
		// quad data is in pixels.
		matrices.translate(CX / 16.0F, CY / 16.0F, 0.0F);
		matrices.rotate(Axis.ZP.rotationDegrees(16.0F));
		matrices.translate(-CX / 16.0F, -CY / 16.0F, 0.0F);

		renderCrescent(matrices, solid, light, overlay);
		renderQuads(matrices, solid, GOLD_RAIL, light, overlay, 0xFFB88A43);
		renderQuads(matrices, solid, GOLD_BRACKETS, light, overlay, 0xFFB88A43);
		renderQuads(matrices, solid, TOP_TALON, light, overlay, 0xFFB88A43);
		matrices.popPose();

		// Drawn after popPose, so the blade does not get the crescent tilt.
		renderPommelBlade(matrices, solid, light, overlay);

		matrices.pushPose();
		// Applies the core's offset, rotation and scale, so the bezel and gem follow the
		// animation.
		singularityCore.translateAndRotate(matrices);
		// The bob is in block units (0.015 is 0.24 pixels); it is computed once and reused in the
		// glowing pass so the inner and outer gem layers stay aligned.
		float bob = (float)Math.sin(animationTime * 0.04F) * 0.015F;
		matrices.translate(0.0F, bob, 0.0F);

		renderDiamondBezel(matrices, solid, light, overlay);

		// The outer gem is drawn in the solid pass, so the smaller white emissive gem below sits
		// inside it.
		renderFacetedGem(matrices, solid, light, overlay, 1.45F, 2.25F, 1.45F, coreColor);
		matrices.popPose();

		VertexConsumer emissive = coreBuffer.get();
		// Reactor parts are not tilted, since they lie along the shaft.
		renderQuads(matrices, emissive, REACTOR_QUADS, 0xF000F0, overlay, 0xFFFF2548);
		matrices.pushPose();
		// Must repeat the exact tilt used for the solid crescent; otherwise the vents would float
		// off the crescent faces.
		matrices.translate(CX / 16.0F, CY / 16.0F, 0.0F);
		matrices.rotate(Axis.ZP.rotationDegrees(16.0F));
		matrices.translate(-CX / 16.0F, -CY / 16.0F, 0.0F);
		renderQuads(matrices, emissive, RED_VENTS, 0xF000F0, overlay, 0xFFFF2548);
		matrices.popPose();

		matrices.pushPose();
		singularityCore.translateAndRotate(matrices);
		matrices.translate(0.0F, bob, 0.0F);
		// Same transform and bob as the solid gem, so this smaller white gem stays centred inside
		// it.
		renderFacetedGem(matrices, emissive, 0xF000F0, overlay, 0.85F, 1.35F, 0.85F, 0xFFFFFFFF);

		// Forces full alpha, then averages each channel with 255, halving its distance to white;
		// for example 0xFF2040A0 gives (32+255)/2 = 143, (64+255)/2 = 159 and (160+255)/2 = 207.
		int glowCol = (coreColor & 0x00FFFFFF) | 0xFF000000;
		int red = ((glowCol >> 16 & 0xFF) + 255) / 2, green = ((glowCol >> 8 & 0xFF) + 255) / 2, blue = ((glowCol & 0xFF) + 255) / 2;
		int brightGlow = (0xFF << 24) | (red << 16) | (green << 8) | blue;
		// Keeps only the RGB bits and sets a new alpha of 40 to 76 that rises with charge, for
		// example 40 + 18 = 58 at half charge.
		renderFacetedGem(matrices, emissive, 0xF000F0, overlay, 1.6F, 2.45F, 1.6F, (brightGlow & 0x00FFFFFF) | ((40 + (int)(charge * 36.0F)) << 24));
		// A larger and fainter shell with alpha 12 to 26, drawn after the inner halo.
		renderFacetedGem(matrices, emissive, 0xF000F0, overlay, 1.85F, 2.8F, 1.85F, (brightGlow & 0x00FFFFFF) | ((12 + (int)(charge * 14.0F)) << 24));
		matrices.popPose();

		matrices.pushPose();
		// The orbit transform is applied before the satellite's, so the satellite spin happens
		// inside the tilted, rotating orbit frame.
		orbit.translateAndRotate(matrices);
		satellite.translateAndRotate(matrices);
		renderEmberMotes(matrices, emissive, overlay, 0xFFFF6E8A);
		matrices.popPose();
	}

	/**
	 * Expects every entry to hold at least four points, since q[0] to q[3] are read with no check.
	 */
	private static void renderQuads(PoseStack matrices, VertexConsumer vertices, Vector3f[][] quads, int light, int overlay, int color) {
		for (Vector3f[] q : quads) quad(matrices, vertices, q[0], q[1], q[2], q[3], light, overlay, color);
	}

	/**
	 * Builds eight side quads and two capped ends; the half-step angle (22.5 degrees for i = 0)
	 * turns flat faces toward the axes, and different rBot and rTop values give a taper.
	 */
	private static void addOctagonalPrism(List<Vector3f[]> list, float rBot, float rTop, float yBot, float yTop, float cx, float cz) {
		Vector3f[] bPts = new Vector3f[8], tPts = new Vector3f[8];
		for (int i = 0; i < 8; i++) {
			double ang = (i + 0.5) * Math.PI / 4.0;
			float c = (float)Math.cos(ang), s = (float)Math.sin(ang);
			bPts[i] = new Vector3f(cx + rBot * c, yBot, cz + rBot * s);
			tPts[i] = new Vector3f(cx + rTop * c, yTop, cz + rTop * s);
		}
		for (int i = 0; i < 8; i++) {
			int nxt = (i + 1) % 8;
			list.add(new Vector3f[]{ bPts[i], tPts[i], tPts[nxt], bPts[nxt] });
		}
		Vector3f cb = new Vector3f(cx, yBot, cz), ct = new Vector3f(cx, yTop, cz);
		for (int i = 0; i < 8; i++) {
			int nxt = (i + 1) % 8;
			// The bottom fan runs next-then-current and the top fan current-then-next, so the
			// cross product in quad points the two caps in opposite directions.
			list.add(new Vector3f[]{ cb, bPts[nxt], bPts[i], bPts[i] });
			list.add(new Vector3f[]{ ct, tPts[i], tPts[nxt], tPts[nxt] });
		}
	}

	/**
	 * Emits only the outer wall, in three bands: a bottom chamfer widening from rOut - chamfer, a
	 * straight band, and a top chamfer narrowing back. The chamfer is 30% of the height capped at
	 * 0.18, so a 0.75 ring gets 0.18 and a 0.22 ring gets 0.066.
	 */
	private static void addBeveledRing(List<Vector3f[]> list, float rIn, float rOut, float yMid, float height, float cx, float cz) {
		float chamfer = Math.min(0.18F, height * 0.3F);
		float y0 = yMid - height * 0.5F, y1 = y0 + chamfer;
		float y2 = yMid + height * 0.5F - chamfer, y3 = yMid + height * 0.5F;
		float[] yLevelsB = {y0, y1, y2};
		float[] yLevelsT = {y1, y2, y3};
		float[] rLevelsB = {rOut - chamfer, rOut, rOut};
		float[] rLevelsT = {rOut, rOut, rOut - chamfer};
		for (int layer = 0; layer < 3; layer++) {
			float yb = yLevelsB[layer], yt = yLevelsT[layer];
			float rb = rLevelsB[layer], rt = rLevelsT[layer];
			for (int i = 0; i < 8; i++) {
				// Uses the same half-step angles as addOctagonalPrism, so ring faces line up with
				// the shaft faces.
				double ang0 = (i + 0.5) * Math.PI / 4.0, ang1 = (i + 1.5) * Math.PI / 4.0;
				float c0 = (float)Math.cos(ang0), s0 = (float)Math.sin(ang0);
				float c1 = (float)Math.cos(ang1), s1 = (float)Math.sin(ang1);
				list.add(new Vector3f[]{
						new Vector3f(cx + rb * c0, yb, cz + rb * s0),
						new Vector3f(cx + rt * c0, yt, cz + rt * s0),
						new Vector3f(cx + rt * c1, yt, cz + rt * s1),
						new Vector3f(cx + rb * c1, yb, cz + rb * s1)
				});
			}
		}
	}

	private static Vector3f[][] createShaftQuads() {
		List<Vector3f[]> list = new ArrayList<>();
		// Two shaft pieces leave y -6 to 6 open; the leather prism from -5.7 to 5.7 fills that
		// gap.
		addOctagonalPrism(list, 0.85F, 0.85F, -36.0F, -6.0F, 0.0F, 0.0F);
		addOctagonalPrism(list, 0.8F, 0.8F, 6.0F, 14.8F, 0.0F, 0.0F);
		// A short flare from radius 1.15 to 1.0 overlapping the upper shaft.
		addOctagonalPrism(list, 1.15F, 1.0F, 11.6F, 12.6F, 0.0F, 0.0F);
		return list.toArray(new Vector3f[0][]);
	}

	private static Vector3f[][] createGoldCollars() {
		List<Vector3f[]> list = new ArrayList<>();
		addBeveledRing(list, 0.85F, 1.25F, -35.5F, 0.75F, 0.0F, 0.0F);
		addBeveledRing(list, 0.85F, 1.1F, -24.0F, 0.55F, 0.0F, 0.0F);
		addBeveledRing(list, 0.85F, 1.1F, -15.0F, 0.55F, 0.0F, 0.0F);
		addBeveledRing(list, 0.85F, 1.35F, -6.0F, 0.75F, 0.0F, 0.0F);
		addBeveledRing(list, 0.85F, 1.35F, 5.8F, 0.75F, 0.0F, 0.0F);
		addBeveledRing(list, 0.8F, 1.55F, 6.8F, 0.85F, 0.0F, 0.0F);
		addBeveledRing(list, 0.8F, 1.55F, 10.4F, 0.85F, 0.0F, 0.0F);
		// Four thin posts at 45 degrees plus multiples of 90 and radius 1.35, spanning y 7.2 to
		// 10.0, the same span as the reactor capsule of radius 0.75, so they stand just outside
		// it.
		for (int i = 0; i < 4; i++) {
			// The added constant is pi/4.
			double ang = i * Math.PI / 2.0 + 0.7853981633974483D;
			float sx = 1.35F * (float)Math.cos(ang);
			float sz = 1.35F * (float)Math.sin(ang);
			addOctagonalPrism(list, 0.22F, 0.22F, 7.2F, 10.0F, sx, sz);
		}
		addBeveledRing(list, 0.8F, 1.45F, 11.2F, 0.85F, 0.0F, 0.0F);
		addBeveledRing(list, 0.95F, 1.65F, 13.2F, 1.35F, 0.0F, 0.0F);
		addBeveledRing(list, 1.05F, 1.85F, 14.6F, 1.55F, 0.0F, 0.0F);
		addBeveledRing(list, 0.85F, 1.35F, -37.2F, 0.85F, 0.0F, 0.0F);
		return list.toArray(new Vector3f[0][]);
	}

	private static Vector3f[][] createLeatherQuads() {
		List<Vector3f[]> list = new ArrayList<>();
		addOctagonalPrism(list, 1.1F, 1.1F, -5.7F, 5.7F, 0.0F, 0.0F);
		return list.toArray(new Vector3f[0][]);
	}

	private static Vector3f[][] createWrappingQuads() {
		List<Vector3f[]> list = new ArrayList<>();
		// Eleven bands spaced 1.04 apart run from -5.2 to -5.2 + 10 * 1.04 = 5.2, which stays
		// inside the leather's ±5.7.
		for (int band = 0; band < 11; band++) {
			float y = -5.2F + band * 1.04F;
			addBeveledRing(list, 1.1F, 1.2F, y, 0.22F, 0.0F, 0.0F);
			// Four studs at 0, 90, 180 and 270 degrees; the last constant is 3pi/2.
			for (double ang : new double[]{ 0.0D, Math.PI / 2.0D, Math.PI, 4.71238898038469D }) {
				float rx = 1.22F * (float)Math.cos(ang), rz = 1.22F * (float)Math.sin(ang);
				// Each stud is a flat square spanning ±0.12 in both x and z and 0.2 in height.
				list.add(new Vector3f[]{
						new Vector3f(rx - 0.12F, y - 0.10F, rz - 0.12F),
						new Vector3f(rx - 0.12F, y + 0.10F, rz - 0.12F),
						new Vector3f(rx + 0.12F, y + 0.10F, rz + 0.12F),
						new Vector3f(rx + 0.12F, y - 0.10F, rz + 0.12F)
				});
			}
		}
		return list.toArray(new Vector3f[0][]);
	}

	private static Vector3f[][] createReactorQuads() {
		List<Vector3f[]> list = new ArrayList<>();
		// The capsule prism, then a hexagonal double pyramid inside it with tips at 9.8 and 7.4
		// and its middle ring at y 8.6.
		addOctagonalPrism(list, 0.75F, 0.75F, 7.2F, 10.0F, 0.0F, 0.0F);
		Vector3f top = new Vector3f(0.0F, 9.8F, 0.0F), bot = new Vector3f(0.0F, 7.4F, 0.0F);
		for (int i = 0; i < 6; i++) {
			double a0 = i * Math.PI / 3.0, a1 = (i + 1) * Math.PI / 3.0;
			Vector3f p0 = new Vector3f(0.48F * (float)Math.cos(a0), 8.6F, 0.48F * (float)Math.sin(a0));
			Vector3f p1 = new Vector3f(0.48F * (float)Math.cos(a1), 8.6F, 0.48F * (float)Math.sin(a1));
			list.add(new Vector3f[]{ top, p0, p1, p1 });
			// Point order is reversed from the upper triangle so the lower face normals point
			// downward.
			list.add(new Vector3f[]{ bot, p1, p0, p0 });
		}
		return list.toArray(new Vector3f[0][]);
	}

	/**
	 * Splits a 268 degree arc starting at 40 degrees into NUM_SEGMENTS closed pieces. Each piece
	 * sweeps a nine-point cross-section over three angle steps and closes both ends with fans.
	 * Width and thickness follow sin(t*pi)^0.45, which is about 0.455 at the first segment and 1
	 * in the middle.
	 */
	private static Vector3f[][] createCrescentQuads() {
		List<Vector3f[]> list = new ArrayList<>();
		final float cIn = 0.24F, cOut = 0.35F, cZ = 0.26F;
		for (int s = 0; s < NUM_SEGMENTS; s++) {
			double t0 = (double)s / NUM_SEGMENTS, t1 = (double)(s + 1) / NUM_SEGMENTS;
			double seamGap = 0.018D;
			// The 0.018 radian trim on each end leaves a small gap between neighbouring segments,
			// so each capped piece stays separate from the next.
			double aStart = Math.toRadians(40.0D + 268.0D * t0) + seamGap;
			double aEnd = Math.toRadians(40.0D + 268.0D * t1) - seamGap;
			double tMid = (t0 + t1) / 2.0;
			float env = (float)Math.pow(Math.sin(tMid * Math.PI), 0.45D);
			// At env = 1, wRad = 2.6 and tZ = 1.22, the fullest middle section; the end segments
			// get about 1.86 and 0.94.
			float wRad = 1.25F + 1.35F * env;
			float tZ = 0.7F + 0.52F * env;
			// rIn is a little inside C_RADIUS, while rOut grows with the envelope.
			float rIn = 5.8F, rOut = C_RADIUS + wRad;
			Vector3f[][] rings = new Vector3f[3][9];
			for (int step = 0; step < 3; step++) {
				double a = aStart + (aEnd - aStart) * (step / 2.0);
				float ca = (float)Math.cos(a), sa = (float)Math.sin(a);
				// Points 0 to 8 trace the section from the inner front corner, across the front
				// face, out to the ridge and back along the rear face; cIn, cOut and cZ cut the
				// bevels.
				rings[step][0] = new Vector3f(CX + ca * rIn, CY + sa * rIn, -tZ + cZ);
				rings[step][1] = new Vector3f(CX + ca * (rIn + cIn), CY + sa * (rIn + cIn), -tZ);
				rings[step][2] = new Vector3f(CX + ca * (rOut - cOut), CY + sa * (rOut - cOut), -tZ);
				rings[step][3] = new Vector3f(CX + ca * rOut, CY + sa * rOut, -tZ + cZ);
				// The only point past rOut, at z 0, forming a sharp outer ridge.
				rings[step][4] = new Vector3f(CX + ca * (rOut + 0.22F), CY + sa * (rOut + 0.22F), 0.0F);
				rings[step][5] = new Vector3f(CX + ca * rOut, CY + sa * rOut, tZ - cZ);
				rings[step][6] = new Vector3f(CX + ca * (rOut - cOut), CY + sa * (rOut - cOut), tZ);
				rings[step][7] = new Vector3f(CX + ca * (rIn + cIn), CY + sa * (rIn + cIn), tZ);
				rings[step][8] = new Vector3f(CX + ca * rIn, CY + sa * rIn, tZ - cZ);
			}
			// Joins steps 0-1 and 1-2 across edges 0 to 8, giving 18 side quads per segment; the
			// caps add 18 triangles, 36 faces in all.
			for (int sub = 0; sub < 2; sub++) {
				Vector3f[] r0 = rings[sub], r1 = rings[sub + 1];
				for (int v = 0; v < 9; v++) {
					int nxtV = (v + 1) % 9;
					list.add(new Vector3f[]{ r0[v], r1[v], r1[nxtV], r0[nxtV] });
				}
			}
			// The fan centre sits mid-width at z 0; the start and end caps list points in opposite
			// order so they face opposite ways.
			Vector3f center0 = new Vector3f(CX + (float)Math.cos(aStart) * (C_RADIUS + wRad * 0.5F), CY + (float)Math.sin(aStart) * (C_RADIUS + wRad * 0.5F), 0.0F);
			for (int v = 0; v < 9; v++) list.add(new Vector3f[]{ center0, rings[0][(v + 1) % 9], rings[0][v], rings[0][v] });
			Vector3f center1 = new Vector3f(CX + (float)Math.cos(aEnd) * (C_RADIUS + wRad * 0.5F), CY + (float)Math.sin(aEnd) * (C_RADIUS + wRad * 0.5F), 0.0F);
			for (int v = 0; v < 9; v++) list.add(new Vector3f[]{ center1, rings[2][v], rings[2][(v + 1) % 9], rings[2][(v + 1) % 9] });
		}
		return list.toArray(new Vector3f[0][]);
	}

	private static void renderCrescent(PoseStack matrices, VertexConsumer vertices, int light, int overlay) {
		renderQuads(matrices, vertices, CRESCENT_QUADS, light, overlay, 0xFF36313F);
	}

	/**
	 * Samples the same 40 to 308 degree arc at 38 angles, giving 37 spans. Each span adds an inner
	 * band joining back to front, then two sloped faces on the front and two on the back, 185
	 * quads in total.
	 */
	private static Vector3f[][] createGoldRail() {
		List<Vector3f[]> list = new ArrayList<>();
		int steps = 38;
		for (int i = 0; i < steps - 1; i++) {
			double t0 = (double)i / (steps - 1), t1 = (double)(i + 1) / (steps - 1);
			double a0 = Math.toRadians(40.0D + 268.0D * t0);
			double a1 = Math.toRadians(40.0D + 268.0D * t1);
			// The three radii straddle C_RADIUS, from 0.45 inside it to 0.28 outside.
			float rInner = C_RADIUS - 0.45F, rRailMid = C_RADIUS - 0.08F, rRailOut = C_RADIUS + 0.28F;
			float c0 = (float)Math.cos(a0), s0 = (float)Math.sin(a0);
			float c1 = (float)Math.cos(a1), s1 = (float)Math.sin(a1);
			Vector3f p0InF = new Vector3f(CX + c0 * rInner, CY + s0 * rInner, -0.42F);
			Vector3f p1InF = new Vector3f(CX + c1 * rInner, CY + s1 * rInner, -0.42F);
			Vector3f p0MidF = new Vector3f(CX + c0 * rRailMid, CY + s0 * rRailMid, -0.55F);
			Vector3f p1MidF = new Vector3f(CX + c1 * rRailMid, CY + s1 * rRailMid, -0.55F);
			Vector3f p0OutF = new Vector3f(CX + c0 * rRailOut, CY + s0 * rRailOut, -0.44F);
			Vector3f p1OutF = new Vector3f(CX + c1 * rRailOut, CY + s1 * rRailOut, -0.44F);
			Vector3f p0InB = new Vector3f(CX + c0 * rInner, CY + s0 * rInner, 0.42F);
			Vector3f p1InB = new Vector3f(CX + c1 * rInner, CY + s1 * rInner, 0.42F);
			Vector3f p0MidB = new Vector3f(CX + c0 * rRailMid, CY + s0 * rRailMid, 0.55F);
			Vector3f p1MidB = new Vector3f(CX + c1 * rRailMid, CY + s1 * rRailMid, 0.55F);
			Vector3f p0OutB = new Vector3f(CX + c0 * rRailOut, CY + s0 * rRailOut, 0.44F);
			Vector3f p1OutB = new Vector3f(CX + c1 * rRailOut, CY + s1 * rRailOut, 0.44F);
			list.add(new Vector3f[]{ p0InB, p1InB, p1InF, p0InF });
			list.add(new Vector3f[]{ p0InF, p1InF, p1MidF, p0MidF });
			list.add(new Vector3f[]{ p0MidF, p1MidF, p1OutF, p0OutF });
			// The back faces reverse their point order relative to the front, so their normals
			// point toward +z.
			list.add(new Vector3f[]{ p1InB, p0InB, p0MidB, p1MidB });
			list.add(new Vector3f[]{ p1MidB, p0MidB, p0OutB, p1OutB });
		}
		return list.toArray(new Vector3f[0][]);
	}

	/**
	 * Adds one kite-shaped vent at the middle angle of each segment on both faces, using the same
	 * envelope as the crescent.
	 */
	private static Vector3f[][] createRedVents() {
		List<Vector3f[]> list = new ArrayList<>();
		for (int s = 0; s < NUM_SEGMENTS; s++) {
			double t0 = (double)s / NUM_SEGMENTS, t1 = (double)(s + 1) / NUM_SEGMENTS;
			double aStart = Math.toRadians(40.0D + 268.0D * t0);
			double aEnd = Math.toRadians(40.0D + 268.0D * t1);
			double aMid = (aStart + aEnd) * 0.5, tMid = (t0 + t1) * 0.5;
			float env = (float)Math.pow(Math.sin(tMid * Math.PI), 0.45D);
			float wRad = 1.25F + 1.35F * env;
			float tZ = 0.7F + 0.52F * env;
			// Puts the vent at 76% of the segment's width from the base radius.
			float rVent = C_RADIUS + wRad * 0.76F;
			float caM = (float)Math.cos(aMid), saM = (float)Math.sin(aMid);
			// (-sin, cos) is the arc tangent, so vf0 and vf2 are side points 0.22 either way,
			// while vf1 points 0.48 outward and vf3 0.26 inward; the 0.02 z offset sets the kite
			// just outside the face at -tZ.
			Vector3f vf0 = new Vector3f(CX + caM * rVent - 0.22F * saM, CY + saM * rVent + 0.22F * caM, -tZ - 0.02F);
			Vector3f vf1 = new Vector3f(CX + caM * (rVent + 0.48F), CY + saM * (rVent + 0.48F), -tZ - 0.02F);
			Vector3f vf2 = new Vector3f(CX + caM * rVent + 0.22F * saM, CY + saM * rVent - 0.22F * caM, -tZ - 0.02F);
			Vector3f vf3 = new Vector3f(CX + caM * (rVent - 0.26F), CY + saM * (rVent - 0.26F), -tZ - 0.02F);
			list.add(new Vector3f[]{ vf0, vf1, vf2, vf3 });
			// The back kite swaps the side points so its point order, and normal, is reversed.
			Vector3f vb0 = new Vector3f(CX + caM * rVent + 0.22F * saM, CY + saM * rVent - 0.22F * caM, tZ + 0.02F);
			Vector3f vb1 = new Vector3f(CX + caM * (rVent + 0.48F), CY + saM * (rVent + 0.48F), tZ + 0.02F);
			Vector3f vb2 = new Vector3f(CX + caM * rVent - 0.22F * saM, CY + saM * rVent + 0.22F * caM, tZ + 0.02F);
			Vector3f vb3 = new Vector3f(CX + caM * (rVent - 0.26F), CY + saM * (rVent - 0.26F), tZ + 0.02F);
			list.add(new Vector3f[]{ vb0, vb1, vb2, vb3 });
		}
		return list.toArray(new Vector3f[0][]);
	}

	private static Vector3f[][] createGoldBrackets() {
		List<Vector3f[]> list = new ArrayList<>();
		// Starting at 1 skips the arc's start, so the 8 brackets fall on the seams between
		// segments; the envelope is taken at the seam value t.
		for (int s = 1; s < NUM_SEGMENTS; s++) {
			double t = (double)s / NUM_SEGMENTS;
			double a = Math.toRadians(40.0D + 268.0D * t);
			float env = (float)Math.pow(Math.sin(t * Math.PI), 0.45D);
			float wRad = 1.25F + 1.35F * env;
			float tZ = 0.7F + 0.52F * env;
			// A narrow strip ±0.024 radians wide, slanting from 0.76 of the thickness at the inner
			// edge to 0.34 at the outer.
			double dAng = 0.024D, a0 = a - dAng, a1 = a + dAng;
			float rIn = C_RADIUS - 0.35F, rOut = C_RADIUS + wRad * 0.74F;
			float c0 = (float)Math.cos(a0), s0 = (float)Math.sin(a0);
			float c1 = (float)Math.cos(a1), s1 = (float)Math.sin(a1);
			Vector3f b0F = new Vector3f(CX + c0 * rIn, CY + s0 * rIn, -tZ * 0.76F);
			Vector3f b1F = new Vector3f(CX + c1 * rIn, CY + s1 * rIn, -tZ * 0.76F);
			Vector3f b2F = new Vector3f(CX + c1 * rOut, CY + s1 * rOut, -tZ * 0.34F);
			Vector3f b3F = new Vector3f(CX + c0 * rOut, CY + s0 * rOut, -tZ * 0.34F);
			Vector3f b0B = new Vector3f(CX + c1 * rIn, CY + s1 * rIn, tZ * 0.76F);
			Vector3f b1B = new Vector3f(CX + c0 * rIn, CY + s0 * rIn, tZ * 0.76F);
			Vector3f b2B = new Vector3f(CX + c0 * rOut, CY + s0 * rOut, tZ * 0.34F);
			Vector3f b3B = new Vector3f(CX + c1 * rOut, CY + s1 * rOut, tZ * 0.34F);
			list.add(new Vector3f[]{ b0F, b1F, b2F, b3F });
			list.add(new Vector3f[]{ b0B, b1B, b2B, b3B });
			// A third quad that crosses the inner edge from the front strip to the back one.
			list.add(new Vector3f[]{ b0F, b1B, b0B, b1F });
		}
		return list.toArray(new Vector3f[0][]);
	}

	/**
	 * A top claw starts at the arc start (40 degrees) and narrows through a section at 30 degrees
	 * to a point at 21 degrees. A bottom spike at the arc end (308 degrees) runs straight from its
	 * base to a tip shifted 0.65 in x and -0.45 in y. The bases are left open.
	 */
	private static Vector3f[][] createTopTalon() {
		List<Vector3f[]> list = new ArrayList<>();
		double aTop = Math.toRadians(40.0D);
		float ca = (float)Math.cos(aTop), sa = (float)Math.sin(aTop);
		float rIn = C_RADIUS - 0.15F, rOut = C_RADIUS + 1.25F;
		Vector3f bInF = new Vector3f(CX + ca * rIn, CY + sa * rIn, -0.45F);
		Vector3f bOutF = new Vector3f(CX + ca * rOut, CY + sa * rOut, -0.45F);
		Vector3f bOutB = new Vector3f(CX + ca * rOut, CY + sa * rOut, 0.45F);
		Vector3f bInB = new Vector3f(CX + ca * rIn, CY + sa * rIn, 0.45F);
		double aMid = Math.toRadians(30.0D);
		float caM = (float)Math.cos(aMid), saM = (float)Math.sin(aMid);
		float rMidIn = C_RADIUS - 0.15F, rMidOut = C_RADIUS + 0.95F;
		Vector3f mInF = new Vector3f(CX + caM * rMidIn, CY + saM * rMidIn, -0.32F);
		Vector3f mOutF = new Vector3f(CX + caM * rMidOut, CY + saM * rMidOut, -0.32F);
		Vector3f mOutB = new Vector3f(CX + caM * rMidOut, CY + saM * rMidOut, 0.32F);
		Vector3f mInB = new Vector3f(CX + caM * rMidIn, CY + saM * rMidIn, 0.32F);
		double aTip = Math.toRadians(21.0D);
		float caT = (float)Math.cos(aTip), saT = (float)Math.sin(aTip);
		Vector3f tip = new Vector3f(CX + caT * (C_RADIUS - 0.65F), CY + saT * (C_RADIUS - 0.65F), 0.0F);
		list.add(new Vector3f[]{ bOutF, bOutB, mOutB, mOutF });
		list.add(new Vector3f[]{ bInB, bInF, mInF, mInB });
		list.add(new Vector3f[]{ bInF, bOutF, mOutF, mInF });
		list.add(new Vector3f[]{ bOutB, bInB, mInB, mOutB });
		// Four triangles close the mid section onto the single tip point.
		list.add(new Vector3f[]{ mOutF, mOutB, tip, tip });
		list.add(new Vector3f[]{ mInB, mInF, tip, tip });
		list.add(new Vector3f[]{ mInF, mOutF, tip, tip });
		list.add(new Vector3f[]{ mOutB, mInB, tip, tip });
		double aBot = Math.toRadians(308.0D);
		float caB = (float)Math.cos(aBot), saB = (float)Math.sin(aBot);
		Vector3f botInF = new Vector3f(CX + caB * rIn, CY + saB * rIn, -0.45F);
		Vector3f botOutF = new Vector3f(CX + caB * rOut, CY + saB * rOut, -0.45F);
		Vector3f botOutB = new Vector3f(CX + caB * rOut, CY + saB * rOut, 0.45F);
		Vector3f botInB = new Vector3f(CX + caB * rIn, CY + saB * rIn, 0.45F);
		Vector3f tipBot = new Vector3f(CX + caB * (C_RADIUS + 0.55F) + 0.65F, CY + saB * (C_RADIUS + 0.55F) - 0.45F, 0.0F);
		list.add(new Vector3f[]{ botOutF, botOutB, tipBot, tipBot });
		list.add(new Vector3f[]{ botInB, botInF, tipBot, tipBot });
		list.add(new Vector3f[]{ botInF, botOutF, tipBot, tipBot });
		list.add(new Vector3f[]{ botOutB, botInB, tipBot, tipBot });
		return list.toArray(new Vector3f[0][]);
	}

	/**
	 * An eight-sided collar at y -37.6 widens at -40.5 and ends in one point at -43.8, below the
	 * lowest shaft collar. The angles have no half-step, so points lie on the axes. scaleX widens
	 * the x span to 1.65 * 1.6 = 2.64 at 0 and 180 degrees and about 2.35 at 45 degrees, while z
	 * stays within 0.58.
	 */
	private static Vector3f[][] createPommelBlade() {
		List<Vector3f[]> list = new ArrayList<>();
		float spearTop = -37.6F, spearMid = -40.5F, spearTip = -43.8F, wOut = 1.65F;
		Vector3f bladeTip = new Vector3f(0.0F, spearTip, 0.0F);
		Vector3f[] midPts = new Vector3f[8], topPts = new Vector3f[8];
		for (int i = 0; i < 8; i++) {
			double ang = i * Math.PI / 4.0;
			float scaleX = 1.0F + 0.6F * (float)Math.abs(Math.cos(ang));
			midPts[i] = new Vector3f(wOut * scaleX * (float)Math.cos(ang), spearMid, 0.58F * (float)Math.sin(ang));
			topPts[i] = new Vector3f(0.95F * (float)Math.cos(ang), spearTop, 0.50F * (float)Math.sin(ang));
		}
		for (int i = 0; i < 8; i++) {
			int nxt = (i + 1) % 8;
			list.add(new Vector3f[]{ topPts[i], midPts[i], midPts[nxt], topPts[nxt] });
			list.add(new Vector3f[]{ midPts[i], bladeTip, midPts[nxt], midPts[nxt] });
		}
		return list.toArray(new Vector3f[0][]);
	}
	private static void renderPommelBlade(PoseStack matrices, VertexConsumer vertices, int light, int overlay) {
		renderQuads(matrices, vertices, POMMEL_BLADE, light, overlay, 0xFFB88A43);
	}

	/**
	 * Rebuilt on every call. Each of the four edges of a diamond frame, 2.45 by 3.35 outside and
	 * inset 0.48 inside, gets front and back faces plus darker outer and lighter inner rims. A
	 * four-sided prong sits at each outer corner.
	 */
	private void renderDiamondBezel(PoseStack matrices, VertexConsumer vertices, int light, int overlay) {
		float sizeX = 2.45F, sizeY = 3.35F; 
		float width = 0.48F;
		float halfT = 0.24F; 
		Vector3f[] outPts = {
				new Vector3f(0.0F, sizeY, 0.0F),
				new Vector3f(sizeX, 0.0F, 0.0F),
				new Vector3f(0.0F, -sizeY, 0.0F),
				new Vector3f(-sizeX, 0.0F, 0.0F)
		};
		Vector3f[] inPts = {
				new Vector3f(0.0F, sizeY - width, 0.0F),
				new Vector3f(sizeX - width, 0.0F, 0.0F),
				new Vector3f(0.0F, -sizeY + width, 0.0F),
				new Vector3f(-sizeX + width, 0.0F, 0.0F)
		};
		for (int i = 0; i < 4; i++) {
			int nxt = (i + 1) % 4;
			Vector3f p0F = new Vector3f(outPts[i].x, outPts[i].y, halfT);
			Vector3f p1F = new Vector3f(outPts[nxt].x, outPts[nxt].y, halfT);
			Vector3f p2F = new Vector3f(inPts[nxt].x, inPts[nxt].y, halfT);
			Vector3f p3F = new Vector3f(inPts[i].x, inPts[i].y, halfT);
			Vector3f p0B = new Vector3f(outPts[i].x, outPts[i].y, -halfT);
			Vector3f p1B = new Vector3f(outPts[nxt].x, outPts[nxt].y, -halfT);
			Vector3f p2B = new Vector3f(inPts[nxt].x, inPts[nxt].y, -halfT);
			Vector3f p3B = new Vector3f(inPts[i].x, inPts[i].y, -halfT);
			quad(matrices, vertices, p0F, p1F, p2F, p3F, light, overlay, 0xFFB88A43);
			// The back face lists its points in reverse order so it faces -z.
			quad(matrices, vertices, p1B, p0B, p3B, p2B, light, overlay, 0xFFB88A43);
			// The rim colours do not have a red channel of 184, so quad maps them to the left half
			// of the texture, not the gold half.
			quad(matrices, vertices, p0B, p1B, p1F, p0F, light, overlay, 0xFF9E7432);
			quad(matrices, vertices, p3F, p2F, p2B, p3B, light, overlay, 0xFFD8AA53);
			Vector3f pt = outPts[i];
			// Yields -1, 0 or 1 per axis, the outward direction of this corner; for the top corner
			// (0, 3.35) it gives dx 0 and dy 1.
			float dx = pt.x / (pt.x != 0.0F ? sizeX : 1.0F);
			float dy = pt.y / (pt.y != 0.0F ? sizeY : 1.0F);
			// The prong tip reaches 0.95 past the corner, ptIn lies 0.35 back toward the centre,
			// and the side points sit 0.40 either way along (-dy, dx).
			Vector3f prongTip = new Vector3f(pt.x + dx * 0.95F, pt.y + dy * 0.95F, 0.0F);
			float pw = 0.40F;
			Vector3f ptF = new Vector3f(pt.x - dy * pw, pt.y + dx * pw, halfT * 0.8F);
			Vector3f ptB = new Vector3f(pt.x - dy * pw, pt.y + dx * pw, -halfT * 0.8F);
			Vector3f ptIn = new Vector3f(pt.x - dx * 0.35F, pt.y - dy * 0.35F, 0.0F);
			Vector3f ptSide = new Vector3f(pt.x + dy * pw, pt.y - dx * pw, 0.0F);
			quad(matrices, vertices, ptF, prongTip, ptSide, ptSide, light, overlay, 0xFFD8AA53);
			quad(matrices, vertices, ptSide, prongTip, ptB, ptB, light, overlay, 0xFFB88A43);
			quad(matrices, vertices, ptB, prongTip, ptIn, ptIn, light, overlay, 0xFF9E7432);
			quad(matrices, vertices, ptIn, prongTip, ptF, ptF, light, overlay, 0xFFB88A43);
		}
	}

	/**
	 * An eight-sided double pyramid with half sizes rx, ry and rz, made of 16 triangles; the upper
	 * and lower fans use opposite point orders so they face outward. The first equator point lies
	 * on +x.
	 */
	private void renderFacetedGem(PoseStack matrices, VertexConsumer vertices, int light, int overlay, float rx, float ry, float rz, int color) {
		int facets = 8;
		Vector3f top = new Vector3f(0.0F, ry, 0.0F);
		Vector3f bot = new Vector3f(0.0F, -ry, 0.0F);
		Vector3f[] equator = new Vector3f[facets];
		for (int i = 0; i < facets; i++) {
			double ang = 6.283185307179586D * i / facets;
			equator[i] = new Vector3f(rx * (float)Math.cos(ang), 0.0F, rz * (float)Math.sin(ang));
		}
		for (int i = 0; i < facets; i++) {
			int nxt = (i + 1) % facets;
			quad(matrices, vertices, top, equator[i], equator[nxt], equator[nxt], light, overlay, color);
			quad(matrices, vertices, bot, equator[nxt], equator[i], equator[i], light, overlay, color);
		}
	}

	private void renderEmberMotes(PoseStack matrices, VertexConsumer vertices, int overlay, int color) {
		// Each row is an x, y, z offset in pixels and a size; each mote is 1.5 times as tall as it
		// is wide.
		float[][] motes = {{2.3F, 1.1F, 0.8F, 0.22F}, {-1.9F, 2.0F, -0.6F, 0.18F}, {1.6F, -2.1F, -0.7F, 0.20F}, {-2.1F, -1.4F, 0.9F, 0.16F}};
		for (float[] m : motes) {
			matrices.pushPose();
			// Divided by 16 because translate works in block units while the offsets are pixels.
			matrices.translate(m[0] / 16.0F, m[1] / 16.0F, m[2] / 16.0F);
			// Always drawn with the fixed light value, since the method takes no light argument.
			renderFacetedGem(matrices, vertices, 0xF000F0, overlay, m[3], m[3] * 1.5F, m[3], color);
			matrices.popPose();
		}
	}

	/**
	 * The normal comes from (b - a) × (c - a), so the order of a, b and c decides which way a face
	 * points, and a fourth point equal to c does not change it. Texture coordinates are a flat
	 * projection of x and y.
	 */
	private static void quad(PoseStack matrices, VertexConsumer vertices, Vector3f a, Vector3f b, Vector3f c, Vector3f d, int light, int overlay, int color) {
		Vector3f normal = new Vector3f(b).sub(a).cross(new Vector3f(c).sub(a)).normalize();
		for (Vector3f point : new Vector3f[]{ a, b, c, d }) {
			// Colours whose red channel is 184 (the 0xB8 gold used in many calls) get u moved
			// right by 0.5, into the gold half of the texture.
			boolean gold = (color >> 16 & 0xFF) == 184;
			// Maps x from -7.5..7.5 onto 0.02..0.46, clamped to 0.48; x = 0 gives 0.24, or 0.74
			// for gold.
			float baseU = Math.clamp(0.02F + (point.x + 7.5F) / 15.0F * 0.44F, 0.02F, 0.48F);
			float u = gold ? baseU + 0.50F : baseU;
			// Maps y from 12..29 the same way; the crescent centre y 21.2 gives 0.02 + 9.2 / 17 *
			// 0.44, about 0.258.
			float v = Math.clamp(0.02F + (point.y - 12.0F) / 17.0F * 0.44F, 0.02F, 0.48F);
			vertex(matrices, vertices, point, normal, light, overlay, color, u, v);
		}
	}

	/**
	 * Divides by 16 to turn pixels into block units before the current pose transforms the point.
	 * Alpha is read with >>> 24 so a high alpha byte stays positive. Overlay and light are split
	 * into their low and high 16 bits.
	 */
	private static void vertex(PoseStack matrices, VertexConsumer vertices, Vector3f point, Vector3f normal, int light, int overlay, int color, float u, float v) {
		vertices.addVertex(matrices.last().pose(), point.x / 16.0F, point.y / 16.0F, point.z / 16.0F)
				.setColor(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, color >>> 24)
				.setUv(u, v).setUv1(overlay & 0xFFFF, overlay >> 16).setUv2(light & 0xFFFF, light >> 16)
				.setNormal(matrices.last(), normal.x, normal.y, normal.z);
	}

	/**
	 * All parts were built with empty cube lists, so this call emits no vertices; the visible wand
	 * comes only from renderWand.
	 */
	public void renderToBuffer(PoseStack matrices, VertexConsumer vertices, int light, int overlay, int color) {
		root.render(matrices, vertices, light, overlay, color);
	}
}
