/*
 * Turns one cast age, in ticks, into every animation, camera and gameplay value of the atomic
 * sequence, using pure static curves with no shared state. castAge and releaseTime build that age
 * and hold it at WAIT_TICK until the release. The other methods read only the age, and most
 * multiply phase windows: one fades a value in and a later one fades it out. shot picks a camera
 * segment by age, and columnOccludes tests sight lines against the beam that beamRadius and
 * beamHeight size.
 */
package net.synenor.skill;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class AtomicSequence {
	public static final int CHARGE_TICKS = 380;
	public static final int WAIT_TICK = 406;
	public static final int DETONATION = 414;
	public static final int END = 834;
	public static final int MAX_RADIUS = 98;
	public static final int CAGE_RADIUS = 26;
	public static final int ATOMIC_WORD = 396;
	public static final int BEAM_HEIGHT = 1024;
	public static final int BEAM_DEPTH = 30;
	public static final int CRATER_DEPTH = 16;
	public static final int BEAM_RETRACTION = 574;
	public static final int SCAR_FADE_START = 1434;
	public static final int SCAR_END = 1494;

	/**
	 * Smoothstep 3r² − 2r³ of the clamped linear position: halfway gives 0.5 and a quarter of the
	 * way gives 0.15625. Before start it is 0 and after finish it is 1.
	 */
	public static float phase(double time, double start, double finish) {
		var raw = (float) Math.clamp((time - start) / (finish - start), 0.0, 1.0);
		return raw * raw * (3.0F - 2.0F * raw);
	}

	/**
	 * Before release the age is the time since start, floored at 0 and capped at WAIT_TICK; from
	 * the release tick on it resumes from WAIT_TICK. Started 100, now 300 and unreleased gives
	 * 200; released 600 and now 610 gives 416.
	 */
	public static float castAge(double now, long started, long released) {
		return (float) (released >= 0L && now >= released
			? WAIT_TICK + now - released
			: Math.min(WAIT_TICK, Math.max(0.0, now - started)));
	}

	/**
	 * Started 0 and asked at tick 200 gives 409, so castAge holds at 406 for three ticks and then
	 * resumes from 406.
	 */
	public static long releaseTime(long now, long started) {
		return Math.max(now, started + WAIT_TICK + 3L);
	}

	/**
	 * A double beat with a 28-tick period: a full Gaussian at each multiple of 28, measured to the
	 * nearer one so it wraps, plus a 0.6 echo 5 ticks later.
	 */
	public static float heartbeat(double heldTicks) {
		if (heldTicks < 0.0) return 0.0F;
		var phase = heldTicks % 28.0;
		var first = Math.min(phase, 28.0 - phase);
		var second = phase - 5.0;
		return (float) Math.max(Math.exp(-first * first / 2.0), 0.6 * Math.exp(-second * second / 2.0));
	}

	public static float holdIdle(double heldTicks) {
		return (float) (Math.sin(heldTicks * 0.075) * 0.018 + Math.sin(heldTicks * 0.023) * 0.006);
	}

	public static float releaseFlash(double age) {
		return phase(age, WAIT_TICK, WAIT_TICK + 2.0) * (1.0F - phase(age, WAIT_TICK + 2.0, WAIT_TICK + 4.0));
	}

	public static float charge(double age) {
		return phase(age, 0.0, CHARGE_TICKS);
	}

	public static float visibility(double age) {
		return age < 0.0 ? 0.0F : 1.0F - phase(age, END - 20.0, END);
	}

	/**
	 * A cubic ease-out over the ten ticks from ATOMIC_WORD: at 401 release is 0.5, giving 0.875,
	 * and earlier ages give 0.
	 */
	public static float compression(double age) {
		var release = 1.0 - Math.clamp((age - ATOMIC_WORD) / 10.0, 0.0, 1.0);
		return (float) (1.0 - release * release * release);
	}

	/**
	 * Peaks at 0.64 at WAIT_TICK, where the age is held, and clears two ticks later.
	 */
	public static float blackout(double age) {
		return 0.64F * phase(age, 400.0, WAIT_TICK) * (1.0F - phase(age, WAIT_TICK, WAIT_TICK + 2.0));
	}

	public static float circuitProgress(double age, double seed) {
		return phase(age, 115.0 + seed * 12.0, 180.0);
	}

	/**
	 * Grows 1.55 per tick strictly inside 180 to 203, so at 202 it is 34.1; elsewhere it is 0.
	 */
	public static float junctionWaveRadius(double age) {
		if (age <= 180.0 || age >= 203.0) return 0.0F;
		return (float) (age - 180.0) * 1.55F;
	}

	public static float armRaise(double age) {
		return phase(age, 294.0, 344.0);
	}

	public static float armSpread(double age) {
		return phase(age, ATOMIC_WORD, ATOMIC_WORD + 6.0);
	}

	/**
	 * Multiplying by one minus armSpread hands the arm to the spread pose at ATOMIC_WORD; from 394
	 * to 396 the windup stays full.
	 */
	public static float armWindup(double age) {
		return phase(age, 382.0, 394.0) * (1.0F - armSpread(age));
	}

	public static float facing(double age) {
		return phase(age, 374.0, 394.0) * (1.0F - phase(age, 774.0, 802.0));
	}

	public static float blendHeadYaw(float current, float target, float amount) {
		// Angles come in radians; blending happens in wrapped degrees.
		var from = Mth.wrapDegrees(current * 57.295776F);
		var to = Mth.wrapDegrees(target * 57.295776F);
		return Mth.wrapDegrees(Mth.rotLerp(amount, from, to)) * 0.017453292F;
	}

	public static Vec3 headLook(double age, double seed) {
		// A new per-axis noise target is chosen every 58 ticks and eased from this cycle's target
		// to the next. Salts 5 to 7 keep it apart from the mote salts 0 to 2.
		var cycle = Math.floor(age / 58.0);
		var progress = phase(age, cycle * 58.0, (cycle + 1.0) * 58.0);
		var target = new double[3];
		for (var axis = 0; axis < 3; axis++) {
			target[axis] = moteNoise(cycle + seed * 17.0, axis + 5) * (1.0 - progress)
				+ moteNoise(cycle + 1.0 + seed * 17.0, axis + 5) * progress;
		}
		return new Vec3(-0.18 + target[0] * 0.10, (target[1] - 0.5) * 0.58, (target[2] - 0.5) * 0.035);
	}

	/**
	 * Aims the wide camera at a height above the origin. The near blast edge, 14 below zero at
	 * MAX_RADIUS, lands on the bottom edge of a field of view scaled by 0.68, and the tilt is
	 * capped by the angle to height 104.
	 */
	public static Vec3 wideFocus(Vec3 camera, double fov) {
		var horizontal = camera.horizontalDistance();
		var safeFov = Math.clamp(fov, 20.0, 128.0);
		var visibleHalfTangent = Math.tan(Math.toRadians(safeFov / 2.0)) * 0.68;
		var horizontalHalfAngle = Math.atan(visibleHalfTangent);
		// When the camera is inside MAX_RADIUS, the 0.1 floor keeps this angle near straight down
		// instead of flipping it behind the camera.
		var lowestVertical = Math.atan2(-14.0 - camera.y, Math.max(0.1, horizontal - MAX_RADIUS));
		var highestVertical = Math.atan2(104.0 - camera.y, horizontal);
		var vertical = Math.min(highestVertical, lowestVertical + horizontalHalfAngle);
		return new Vec3(0.0, camera.y + Math.tan(vertical) * horizontal, 0.0);
	}

	/**
	 * Bumps of 0.48 at ticks 115, 205 and 285, the ticks where shot cuts, each fading within 6
	 * ticks.
	 */
	public static float transitionOpacity(double age) {
		var opacity = 0.0F;
		for (var point : new int[]{115, 205, 285}) {
			opacity = Math.max(opacity, 0.48F * (1.0F - phase(Math.abs(age - point), 0.0, 6.0)));
		}
		return opacity;
	}

	/**
	 * Each stage lerps from the pose built so far toward its own pose, so later stages override
	 * earlier ones; reordering these lines changes which pose wins.
	 */
	public static float armPitch(double age) {
		var pitch = -0.12F - 1.30F * activation(age);
		pitch += (-2.20F - pitch) * armRaise(age);
		pitch += (-1.15F - pitch) * armWindup(age);
		return pitch + (-0.12F - pitch) * armSpread(age);
	}

	public static float holoRadius(double age) {
		return 0.25F + 2.1F * phase(age, 290.0, 370.0);
	}

	public static float shockRadius(double age) {
		return age < DETONATION ? 0.0F : MAX_RADIUS * phase(age, DETONATION, DETONATION + 120.0);
	}

	/**
	 * Shares the growth of shockRadius, then shrinks to zero over the 160 ticks after
	 * BEAM_RETRACTION.
	 */
	public static float beamRadius(double age) {
		return shockRadius(age) * (1.0F - phase(age, BEAM_RETRACTION, BEAM_RETRACTION + 160.0));
	}

	public static float beamHeight(double age) {
		return age < DETONATION ? 0.0F : BEAM_HEIGHT * phase(age, DETONATION, DETONATION + 16.0);
	}

	public static float blastPulse(double age) {
		return 1.0F;
	}

	/**
	 * Fades in over 644 to 734 and holds at 0.75, then eases to 0.42 by END. It stays there until
	 * the fade from SCAR_FADE_START to SCAR_END removes it.
	 */
	public static float scarOpacity(double age) {
		return phase(age, 644.0, BEAM_RETRACTION + 160.0)
			* (0.42F + 0.33F * (1.0F - phase(age, END - 20.0, END)))
			* (1.0F - phase(age, SCAR_FADE_START, SCAR_END));
	}

	public static boolean protectedDuringCast(double age) {
		return age >= 0.0 && age < END;
	}

	// Clips the segment eye->target against the beam cylinder around the origin.
	public static boolean columnOccludes(Vec3 eye, Vec3 target, double age) {
		var radius = beamRadius(age);
		var height = beamHeight(age);
		if (radius <= 0.0 || height <= 0.0) return false;

		var direction = target.subtract(eye);
		// In the horizontal plane, |eye + t·direction|² = radius² becomes a·t² + 2b·t + c = 0,
		// with roots (−b ± √(b² − a·c)) / a. lowest and highest start as t in [0,1], and each
		// constraint narrows them.
		var a = direction.x * direction.x + direction.z * direction.z;
		var b = eye.x * direction.x + eye.z * direction.z;
		var c = eye.x * eye.x + eye.z * eye.z - radius * radius;
		var lowest = 0.0;
		var highest = 1.0;

		// A vertical segment is inside the cylinder for every t exactly when the eye is within the
		// radius.
		if (a < 1.0E-8) {
			if (c > 0.0) return false;
		} else {
			var discriminant = b * b - a * c;
			if (discriminant < 0.0) return false;
			var root = Math.sqrt(discriminant);
			lowest = Math.max(lowest, (-b - root) / a);
			highest = Math.min(highest, (-b + root) / a);
		}

		if (Math.abs(direction.y) < 1.0E-8) {
			if (eye.y < -BEAM_DEPTH || eye.y > height) return false;
		} else {
			var entry = (-BEAM_DEPTH - eye.y) / direction.y;
			var exit = (height - eye.y) / direction.y;
			lowest = Math.max(lowest, Math.min(entry, exit));
			highest = Math.min(highest, Math.max(entry, exit));
		}

		// Example: eye (−200, 10, 0), target (200, 10, 0), radius 50, height 100. Then a = 160000,
		// b = −80000, c = 37500 and the root is 20000, so t spans 0.375 to 0.625 and the beam
		// blocks the view.
		return highest > lowest && lowest < 0.999999;
	}

	public static float letterbox(double age) {
		return age >= 396.0 && age < DETONATION ? 1.0F : 0.0F;
	}

	public static float returnBlend(double age) {
		return phase(age, 802.0, END - 8.0);
	}

	/**
	 * Movement unlocks at 826, the tick at which returnBlend reaches 1.
	 */
	public static boolean movementLocked(double age) {
		return age >= 0.0 && age < 826.0;
	}

	public static float activation(double age) {
		return phase(age, 0.0, 8.0) * (1.0F - phase(age, 22.0, 40.0));
	}

	public static boolean impact(double age) {
		return age >= 10.0 && age < 14.0 || age >= ATOMIC_WORD && age < 400.0 || age >= 410.0 && age < 412.0;
	}

	public static Vec3 groundTracePoint(double age, double seed) {
		var angle = seed * Math.PI * 2.0;
		var points = new Vec3[]{
			polar(2.0, 0.08, angle),
			polar(6.0, 0.08, angle + 0.07),
			polar(11.0, 0.08, angle + 0.07),
			polar(15.0, 0.08, angle),
			polar(CAGE_RADIUS, 0.08, angle)
		};
		var progress = phase(age, 25.0 + seed * 55.0, 100.0 + seed * 45.0) * 4.0F;
		// Capping the index at 3 lets progress 4 land on the last point instead of reading past
		// the array; progress 2.5 sits halfway between radius 11 and radius 15.
		var index = Math.min(3, (int) progress);
		return points[index].lerp(points[index + 1], progress - index);
	}

	private static Vec3 polar(double radius, double height, double angle) {
		return new Vec3(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
	}

	// Cubic Bezier from a ground or overhead start point into the hand.
	public static Vec3 convergencePoint(double age, double seed, double launch, Vec3 hand) {
		// Launch 0 returns start and launch 1 returns hand. Seeds of 0.5 and up start overhead,
		// while lower seeds start just above the ground, and the whole pattern turns 0.006 radians
		// per tick.
		var progress = Math.clamp(launch, 0.0, 1.0);
		var inverse = 1.0 - progress;
		var angle = seed * Math.PI * 2.0 + age * 0.006;
		var high = seed >= 0.5;
		var radius = high ? 4.0 + (seed - 0.5) * 8.0 : 1.8 + seed * 0.8;
		var start = polar(radius, high ? 14.0 + seed * 5.0 : 0.12, angle);
		var arc = polar(radius * 0.8, high ? 9.0 : 1.2 + seed, angle + 0.35);
		var grip = hand.add(polar(0.7, high ? 2.5 : -0.65, angle + 0.5));
		return start.scale(inverse * inverse * inverse)
			.add(arc.scale(3.0 * inverse * inverse * progress))
			.add(grip.scale(3.0 * inverse * progress * progress))
			.add(hand.scale(progress * progress * progress));
	}

	private static double moteNoise(double index, double salt) {
		var value = Math.sin(index * 1437.7 + salt * 311.7) * 43758.5453;
		// The fractional part of a large multiple of a sine, so the result is in [0,1) and repeats
		// for the same index and salt.
		return value - Math.floor(value);
	}

	public static Vec3 risingMote(double rise, double seed) {
		var angle = moteNoise(seed, 1) * Math.PI * 2.0;
		// Taking the square root spreads motes evenly by area between radius 3 and radius 24.
		var radius = Math.sqrt(9.0 + moteNoise(seed, 0) * 567.0);
		return polar(radius, 0.12 + rise * (14.0 + moteNoise(seed, 2) * 26.0), angle);
	}

	public static double moteClock(double age) {
		return Math.min(age, ATOMIC_WORD - 6.0);
	}

	public static Vec3 releaseMote(Vec3 position, double age) {
		var push = phase(age, ATOMIC_WORD, ATOMIC_WORD + 6.0);
		// The floor avoids dividing by zero for a mote on the axis; over six ticks each mote is
		// pushed 12 outward and lifted.
		var horizontal = Math.max(1.0E-3, position.horizontalDistance());
		return position.add(
			position.x / horizontal * push * 12.0,
			push * (0.3 + position.y * 0.06),
			position.z / horizontal * push * 12.0
		);
	}

	public static float fortressWaveHeight(double age) {
		if (age < 170.0 || age >= 350.0) return -1.0F;
		// Three 60-tick cycles; in each one a wave rises to 54 between offsets 8 and 50, and −1
		// means no wave. Age 199 is offset 29, halfway, giving 27.
		var phase = (age - 170.0) % 60.0;
		if (phase < 8.0 || phase >= 50.0) return -1.0F;
		return 54.0F * phase(phase, 8.0, 50.0);
	}

	public static float releaseRadius(double age) {
		if (age < ATOMIC_WORD || age >= DETONATION) return 0.0F;
		return 1.0F + 34.0F * phase(age, ATOMIC_WORD, 404.0);
	}

	public static float cameraBudget(int variableChunks) {
		// Adds 16 per chunk beyond the first, counting at least two: 5 gives 64, 1 gives 16, and
		// 10 is clamped to 112.
		return Math.clamp((Math.max(2, variableChunks) - 1) * 16, 8, 112);
	}

	public static float cameraBudget(int variableChunks, double cinematicAge) {
		// Adds 16 while shot holds the camera 210 to 220 out.
		return cameraBudget(variableChunks) + (cinematicAge >= 466.0 && cinematicAge < 614.0 ? 16 : 0);
	}

	public static float pressure(double age) {
		return phase(age, DETONATION + 8.0, DETONATION + 28.0) * (1.0F - phase(age, 614.0, 644.0));
	}

	public static float pressureWaveRadius(double age, int wave) {
		if (pressure(age) <= 0.0F) return 0.0F;
		// Each wave loops every 30 ticks, a quarter cycle apart from the next, and runs 0 to 32
		// past the beam edge. Age 429, wave 1 gives 0.5 + 0.25 = 0.75, so 24 past the edge.
		var progress = (age - DETONATION) / 30.0 + wave * 0.25;
		return beamRadius(age) + (float) (progress - Math.floor(progress)) * 32.0F;
	}

	public static boolean pressureCrosses(double age, int wave, double distance) {
		if (distance <= MAX_RADIUS || distance > MAX_RADIUS + 32.0
			|| pressure(age) <= 0.15F || pressure(age - 1.0) <= 0.15F) return false;
		var previous = pressureWaveRadius(age - 1.0, wave);
		var current = pressureWaveRadius(age, wave);
		// current ≥ previous rejects the tick on which the ring wraps back, and the 1.25 margin
		// catches positions the ring stepped over between ticks.
		return current >= previous && distance >= previous - 1.25 && distance <= current + 1.25;
	}

	public static float pressureShake(double age, double distance) {
		var shake = 0.0F;
		for (var wave = 0; wave < 4; wave++) {
			// Sampling two ticks ahead makes the shake peak just before the ring arrives.
			var radius = pressureWaveRadius(age + 2.0, wave);
			if (radius <= 0.0F) continue;
			shake += (float) Math.exp(-Math.pow((radius - distance) / 2.2, 2.0)) * 0.32F;
		}
		return shake * pressure(age);
	}

	public static float shake(double age) {
		if (age < DETONATION) {
			var fuse = age < 10.0 || age >= 28.0 ? 0.0F : (float) (0.32 * Math.exp(-(age - 10.0) / 4.0));
			var flash = age < ATOMIC_WORD || age >= ATOMIC_WORD + 12.0 ? 0.0F
				: (float) (0.22 * Math.exp(-(age - ATOMIC_WORD) / 3.0));
			var throat = 0.10F * phase(age, 294.0, 310.0) * (1.0F - phase(age, 378.0, 384.0));
			var impactGather = 0.55F * phase(age, DETONATION - 2.0, DETONATION);
			return fuse + flash + throat + impactGather;
		}
		// A main decay with an 18-tick time constant, a bump 26 ticks on, an aftershock near 120
		// ticks and a pressure term, all faded out by returnBlend.
		var age0 = age - DETONATION;
		var main = 1.30 * Math.exp(-age0 / 18.0);
		var flash = 0.34 * Math.exp(-Math.pow((age0 - 26.0) / 7.0, 2.0));
		var aftershock = 0.20 * Math.exp(-Math.pow((age0 - 120.0) / 12.0, 2.0));
		return (float) (main + flash + aftershock + 0.12 * pressure(age)) * (1.0F - returnBlend(age));
	}

	/**
	 * Each age range sets an orbit radius, height, look height and yaw offset, which become a Shot
	 * at the end; two segments return their own Shot instead.
	 */
	public static Shot shot(double age, float facingYaw) {
		double radius;
		double height;
		double lookHeight;
		double horizontalOffset;
		float fov;
		if (age < 40.0) {
			var progress = phase(age, 0.0, 40.0);
			radius = 5.2 + 1.6 * progress;
			height = 0.6;
			lookHeight = 0.8;
			horizontalOffset = 70.0F - 18.0F * progress;
			fov = 58.0F;
		} else if (age < 115.0) {
			var progress = (age - 40.0) / 75.0;
			var target = groundTracePoint(16.0 + (age - 40.0) * 0.52, 0.0);
			return new Shot(
				target.add(-5.0, 0.6 + 17.0 * progress * progress, 3.0 + 6.0 * progress),
				target.add(8.0, 0.0, 0.0),
				84.0F
			);
		} else if (age < 205.0) {
			radius = 0.0;
			height = age < 190.0 ? 96.0 - (age - 115.0) * 35.0 / 75.0 : 61.0 - (age - 190.0) * 0.2;
			lookHeight = 46.0;
			horizontalOffset = 0.0;
			fov = 64.0F;
		} else if (age < 285.0) {
			var progress = (age - 205.0) / 80.0;
			radius = 30.5 - 2.0 * progress;
			height = 53.0 - 46.0 * progress;
			lookHeight = 30.0 - 12.0 * progress;
			horizontalOffset = -65.0 + 130.0 * progress;
			fov = 100.0F;
		} else if (age < DETONATION) {
			var progress = Math.clamp((age - 285.0) / 95.0, 0.0, 1.0);
			var cast = phase(age, 370.0, ATOMIC_WORD);
			var hold = phase(age, ATOMIC_WORD, ATOMIC_WORD + 6.0);
			radius = 4.8 - 0.6 * progress + 0.35 * cast + 2.5 * hold + 0.008 * Math.max(0.0, age - ATOMIC_WORD)
				+ 0.2 * phase(age, 402.0, DETONATION);
			height = 3.5 - 0.4 * progress - 1.5 * cast;
			lookHeight = 2.15 - 0.8 * cast;
			horizontalOffset = (23.0 - (age - 285.0) * 0.22) * (1.0F - phase(age, 370.0, ATOMIC_WORD));
			fov = (float) (56.0 - 14.0 * cast + 2.0 * hold);
		} else if (age < 466.0) {
			radius = beamRadius(age) + 20.0F;
			height = 2.8;
			lookHeight = 110.0;
			horizontalOffset = -28.0;
			fov = 96.0F;
		} else if (age < 614.0) {
			var progress = (age - 466.0) / 148.0;
			radius = 210.0 + 10.0 * progress;
			height = 60.0;
			lookHeight = 104.0;
			horizontalOffset = -46.0 - 6.0 * progress;
			fov = 128.0F;
		} else if (age < BEAM_RETRACTION + 160.0) {
			radius = beamRadius(age) + 18.0F;
			height = 8.0;
			lookHeight = 70.0;
			horizontalOffset = -52.0;
			fov = 96.0F;
		} else if (age < 774.0) {
			radius = 60.0;
			height = 52.0;
			lookHeight = -0.5;
			// Reaches −98 at 774, which is the angle the final segment's wide position starts
			// from, along with radius 60 and height 52, so the handoff has no jump.
			horizontalOffset = -84.0 - (age - 734.0) * 0.35;
			fov = 76.0F;
		} else {
			var transition = phase(age, 774.0, 798.0);
			var hero = phase(age, 774.0, 802.0);
			var angle = Math.toRadians(facingYaw - 98.0F);
			var wideRadius = 60.0;
			var heroAngle = Math.toRadians(facingYaw + 196.0F);
			var facingAngle = Math.toRadians(facingYaw);
			var wide = new Vec3(-Math.sin(angle) * wideRadius, 52.0, Math.cos(angle) * wideRadius);
			var heroPosition = new Vec3(-Math.sin(heroAngle) * 2.0, 1.55, Math.cos(heroAngle) * 2.0);
			var wideFocus = new Vec3(0.0, -0.5, 0.0);
			var heroFocus = new Vec3(-Math.sin(facingAngle) * 8.0, 1.5, Math.cos(facingAngle) * 8.0);
			return new Shot(wide.lerp(heroPosition, hero), wideFocus.lerp(heroFocus, transition), 76.0F);
		}

		// (−sin, cos) is Minecraft's horizontal direction for a yaw, so an offset of 0 puts the
		// camera along the facing direction.
		var angle = Math.toRadians(facingYaw + horizontalOffset);
		return new Shot(new Vec3(-Math.sin(angle) * radius, height, Math.cos(angle) * radius),
			new Vec3(0.0, lookHeight, 0.0), fov);
	}

	/**
	 * Offset and focus share the origin the other helpers use, and fov is in degrees.
	 */
	public record Shot(Vec3 offset, Vec3 focus, float fov) {
	}
}
