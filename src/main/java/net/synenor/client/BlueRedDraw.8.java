/*
 * Draws a blue/red orb sequence for a client renderer, with every method driven by an age in ticks
 * plus seeded hash and noise calls, so each frame depends only on age and seeds. Orb paths come
 * from convergeOffsets sampled at earlier ages and raised by purpleRise at the current age, so
 * trails, bands and echoes all follow one motion. Each drawing method checks the context's body or
 * glow pass and draws only its share, so callers run every method once per pass. The void scene is
 * gated by voidAlpha and shaped by voidPush, with contact fixed 76 ticks after age 116.
 */
package net.synenor.client;

import net.synenor.skill.BlueRedRules;
import net.minecraft.world.phys.Vec3;

/*
 * Blue and red orb drawing: trails, spinning bands, the center storm, ghost
 * echoes, the purple void and its wake, the ready wave and the impact flashes.
 */
final class BlueRedDraw {

	// ---------------- COLOR PALETTES ----------------

	/** The color set of one side: orb variant, tint and its layered shades */
	record Palette(int variant, int tint, int deep, int mid, int light, int under, int halo, int hot) {}

	/**
	 * Variant 0 marks the blue side and 1 the red side; the remaining fields follow the record
	 * order tint, deep, mid, light, under, halo, hot.
	 */
	static final Palette BLUE_P = new Palette(0, 0x1A6CFF, 0x0C24E8, 0x1E46FF, 0x3AA8FF, 0x061450, 0x1E46FF, 0xEAF8FF);
	static final Palette RED_P = new Palette(1, 0xFF0A28, 0x8A0010, 0xFF0A28, 0xFF4A60, 0x2A0008, 0xFF0A28, 0xFFD6DC);

	/** Tapered ribbon along one orb's recent path, with a brighter, thinner core ribbon on top. */
	private static void orbTrail(GateDraw.Ctx c, Vec3 base, double age, int which, Palette p, double r) {
		if (!c.body()) return;

		// How many ticks back the trail reaches. Spin is floored at 0.05 so the division stays
		// finite, and the result is capped at 10: spin 0.4 gives 1.6 / 0.4 = 4 ticks, while spin
		// 0.1 gives 16, capped to 10.
		double span = Math.min(10.0, 1.6 / Math.max(0.05, spin(age)));

		Vec3 now = base.add(0, BlueRedRules.purpleRise(age), 0);
		int nR = 20;
		Vec3[] pR = new Vec3[nR + 1];
		double[] wR = new double[nR + 1], aR = new double[nR + 1];
		for (int s = 0; s <= nR; s++) {
			double f = s / (double) nR;
			// f runs from tail (0) to head (1) over 21 samples. With span 4, f = 0.5 samples 2
			// ticks back; the clamp at 0 keeps early frames from asking for negative ages.
			double age2 = Math.max(0.0, age - span * (1 - f));
			// The rise uses the current age for the whole trail, so it lifts as one piece while
			// the sideways offsets come from past ages.
			pR[s] = now.add(convergeOffsets(age2)[which]);
			// Width tapers from 0.15r at the tail to 0.85r at the head.
			wR[s] = r * (0.15 + 0.7 * f);
			// Alpha follows f / 0.6, which reaches 1 at f = 0.6, so only the tail end fades.
			aR[s] = GateDraw.smooth(f / 0.6);
		}
		// Seeds 3600/3601 and 3602/3603 keep the two orbs' outer and core ribbons apart; the core
		// reuses the same points and alphas at 40% width.
		fxRibbon(c, pR, wR, aR, 13, 3600 + which, p.mid(), 0.55);
		double[] w2 = new double[nR + 1];
		for (int s = 0; s <= nR; s++) w2[s] = wR[s] * 0.4;
		fxRibbon(c, pR, w2, aR, 13, 3602 + which, p.light(), 0.5);
	}

	/**
	 * Spinning band along one orb's recent path. The band covers a fixed arc, so it looks back
	 * further in time when the spin is slow (capped at 30). The body pass draws the wide band;
	 * the glow pass draws a thin bright core and short crackling bolts along it.
	 */
	private static void spinBand(GateDraw.Ctx c, Vec3 base, double age, int which, double alpha) {
		if (alpha <= 0) return;
		// Floored at 0.06 so arc / sp below stays finite.
		double sp = Math.max(0.06, spin(age));
		// the band grows wider and brighter as the spin builds up
		double build = GateDraw.clamp01(sp / 0.7);
		double arc = 2.4 + 1.8 * build;
		// At sp 0.7, build is 1, arc 4.2 and span 6 ticks. At sp 0.06, arc is about 2.55 and 2.55
		// / 0.06 is about 42, so the cap of 30 applies.
		double span = Math.min(30.0, arc / sp);
		Vec3 now = base.add(0, BlueRedRules.purpleRise(age), 0);
		int n = 36;
		Vec3[] pts = new Vec3[n + 1];
		double[] w = new double[n + 1];
		double[] a = new double[n + 1];
		for (int i = 0; i <= n; i++) {
			double f = i / (double) n;// 0 = tail, 1 = head
			double age2 = Math.max(0.0, age - span * (1 - f));
			pts[i] = now.add(convergeOffsets(age2)[which]);
			// Base width 0.5 to 0.75, pinched at both ends by the two smooth terms, with an 8%
			// ripple that travels along the band with age.
			w[i] = (0.5 + 0.25 * build) * GateDraw.smooth(f / 0.08 + 0.2) * GateDraw.smooth((1 - f) / 0.04 + 0.3) * (1 + 0.08 * Math.sin(f * 11 - age * 0.5));
			a[i] = GateDraw.smooth(f / 0.5);// fades out towards the tail
		}
		// The body pass draws only the wide band and returns, so the core and bolts below run only
		// in the other pass.
		if (c.body()) {
			fxBand(c, pts, w, a, new Vec3(0, 1, 0), 13, 3550 + which, which == 1 ? 0xFF0A28 : 0x7AC8FF, alpha * (0.55 + 0.35 * build));
			return;
		}
		double[] wc = new double[n + 1];
		for (int i = 0; i <= n; i++) wc[i] = w[i] * 0.25;
		fxBand(c, pts, wc, a, new Vec3(0, 1, 0), 1, 3560 + which, which == 1 ? 0xFF4A60 : 0xEAF8FF, alpha * 0.5 * build);

		int cracks = (int) (2 + 5 * build);// more bolts as the spin builds up
		for (int k = 0; k < cracks; k++) {
			// Bolt starts land between index 6 and 6 + (n - 12), away from the tapered ends. The
			// end index is clamped to n so pts stays in range. The length seed leaves out which,
			// so both bands share bolt lengths.
			int i0 = 6 + (int) (hash(3570 + k * 7 + which) * (n - 12));
			int i1 = Math.min(n, i0 + 4 + (int) (hash(3571 + k * 7) * 5));
			liveBolt(c, pts[i0], pts[i1], 5, 0.4, 0.020 + 0.030 * build, k % 2 == 0 ? 0xF6D8FF : 0xF064FF, alpha * build, 3580 + k * 13 + which * 101, age, 0.9);
		}
	}

	/**
	 * The stormy center: glow and short bolts out of the center, growing with the spin
	 * and from age 90 on.
	 */
	private static void coreStorm(GateDraw.Ctx c, Vec3 center, double age, double alpha) {
		if (!c.glow() || alpha <= 0) return;
		double d = GateDraw.clamp01(spin(age) / 0.7);
		double burst = GateDraw.smooth((age - 112) / 8);
		// Takes the larger of the spin build and an age ramp from 90 to 100, so the storm keeps
		// going from age 90 even when spin is low; below 0.02 nothing is drawn.
		double k = Math.max(d, GateDraw.smooth((age - 90) / 10)) * alpha;
		if (k <= 0.02) return;
		glow(c, center, 0.6 + 1.2 * k, 0.25 * k, 0xF064FF);
		glow(c, center, 2.0 + 3.0 * k, 0.30 * k, 0x9A2CFF);
		// Bolt count goes from 2 to 8; at k = 0.5 it is 5.
		int bolts = (int) (2 + 6 * k);
		for (int i = 0; i < bolts; i++) {
			Vec3 dir = nvec(3700 + i, age * 0.2).normalize();
			Vec3 to = center.add(dir.scale(0.7 + 0.9 * k * vnoise(3720 + i, age * 0.3)));
			liveBolt(c, center, to, 5, 0.45, 0.02 + 0.03 * k, i % 2 == 0 ? 0xF064FF : 0x9A2CFF, k, 3730 + i * 19, age, 1.0);
		}
	}

	/**
	 * Ghost echoes: sprites at the orb's positions of the last eight whole ticks (from age 12 on),
	 * growing and fading as they get older.
	 */
	private static void drag(GateDraw.Ctx c, Vec3 base, double age, int which, Palette p, double alpha) {
		if (!c.body() || alpha <= 0) return;
		for (int j = 0; j < 8; j++) {
			// Whole-tick ages counting back from floor(age). At age 20.4 the echoes sit at 20, 19,
			// … with back = 0.4, 1.4, ….
			double a2 = Math.floor(age) - j;
			double back = age - a2;
			// Ages only shrink as j grows, so the loop stops at the first one under 12. At age
			// 14.5 only 14, 13 and 12 are drawn.
			if (a2 < 12) break;
			Vec3 gp = base.add(0, BlueRedRules.purpleRise(a2), 0).add(convergeOffsets(a2)[which]);
			// The seed is tied to a2, not j, so each echo keeps the same jitter as it ages.
			long sd = 3540 + which * 1000 + (long) a2 * 7;
			// back stays below 8 for j ≤ 7, so f is positive; it falls linearly from 0.30 · alpha
			// as the echo ages.
			double f = (1.0 - back / 8.0) * 0.30 * alpha;
			if (f <= 0) continue;
			// Two sprites per echo; their offset (0.4 + 0.15 · back) and size (0.75 + 0.25 · back)
			// both grow with age, so older echoes spread and swell.
			for (int k = 0; k < 2; k++)
				fxSprite(c, gp.add(nvec(sd + k, 0).scale(0.4 + 0.15 * back)), 0.75 + 0.25 * back, 3, (int) ((sd + k) % 991), k == 0 ? p.mid() : p.light(), f, a2 * 0.3 + k);
		}
	}

	// ---------------- THE PURPLE VOID ----------------

	/**
	 * Visibility of the void: fades in over 8 ticks from age 116, stays full until 194,
	 * then fades out until 202.
	 */
	static double voidAlpha(double age) {
		int open = 116, touch = 194, close = 202;
		// At age 120 the result is smooth(0.5); at 198 it is 1 − smooth(0.5).
		if (age < open || age >= close) return 0;
		if (age < touch) return GateDraw.smooth((age - open) / 8.0);
		return 1.0 - GateDraw.smooth((age - touch) / (close - touch));
	}

	/** 0..1: how far the two orbs have closed in; drops to 0 once they touch */
	static double voidClose(double age) {
		// a counts ticks since the void opened.
		double a = age - 116.0, span = 78.0;
		double builds = voidPush(a);
		// From 76 ticks in (age 192) the value drops straight to 0, matching the contact test in
		// purpleVoid.
		double bloom = a >= 76.0 ? 1.0 : 0.0;
		// Builds of 0.2 give 0; builds of 0.95 put the ratio at 1.
		return GateDraw.smooth((builds - 0.2) / 0.75) * (1.0 - bloom);
	}

	/** 0..1 push-in of the orbs towards each other, rising between 14 and 76 ticks into the void */
	static double voidPush(double a) {
		// t is 0 before 14 ticks and 1 from 76. At a = 45, t = 0.5 and the result is 0.6 · 0.75 +
		// 0.4 · 0.5 = 0.65.
		double t = GateDraw.clamp01((a - 14.0) / 62.0);
		return 0.6 * (1.0 - (1.0 - t) * (1.0 - t)) + 0.4 * t; // blend of a quadratic ease-out and a linear ramp
	}

	/** the age at which the orbs touch */
	static int voidTouch() {
		// Returns 192, the same point where purpleVoid and voidClose switch to contact.
		return 116 + (int) Math.round(76.0);
	}

	/**
	 * Wake of one orb: a few large soft layers pushed outward, plus many small particles that
	 * stream outward from the orb in repeating, individually timed cycles. Both grow with the push.
	 */
	static void voidWake(GateDraw.Ctx c, Vec3 p, double r, Vec3 dir, Vec3 up, Vec3 view, Palette pal, int side, double age, double push, double f) {
		// soft layers behind the orb
		int layers = 4 + (int) (4 * push);
		// From 4 layers at push 0 up to 8 at push 1.
		for (int j = 0; j < layers; j++) {
			long sd = 4600 + side * 50 + j;
			// Each further layer sits about 0.75r further along dir. The whole stack is stretched
			// by up to 2.2× with push and wobbled by noise.
			double d = r * (0.35 + 0.75 * j) * (1.0 + 1.2 * push) + r * 0.30 * snoise(sd, age * 0.05);
			double sz = r * (1.85 - 0.08 * j) * (1.0 + 0.40 * push) * (1.0 + 0.12 * snoise(sd + 1, age * 0.07));
			Vec3 pp = p.add(dir.scale(d)).add(up.scale(r * 0.35 * snoise(sd + 2, age * 0.04)));
			// Colors cycle mid, deep, light. Alpha is floored at 0.05 so deep layers stay faint
			// rather than vanish, and neighbouring layers turn in opposite directions.
			fxSprite(c, pp, sz, 3, (int) (sd % 977), j % 3 == 0 ? pal.mid() : j % 3 == 1 ? pal.deep() : pal.light(), Math.max(0.05, 0.25 + 0.11 * push - 0.02 * j) * f, age * 0.02 * (j % 2 == 0 ? 1 : -1) + j);
		}
		// particles flying outward, each on its own cycle
		int slugs = 12 + (int) (36 * push);
		// From 12 particles at push 0 up to 48 at push 1.
		for (int j = 0; j < slugs; j++) {
			long sd = 4700 + side * 100 + j;
			double period = 14.0 + 8.0 * hash(sd);
			double ph = age / period + hash(sd + 1);
			// ph counts cycles, offset per particle. With period 20, offset 0.3 and age 50, ph is
			// 2.8, giving cycle 2 and u 0.8. cs reseeds every cycle, so each new flight gets a
			// fresh angle and size.
			long cyc = (long) Math.floor(ph);
			double u = ph - cyc;
			long cs = sd + cyc * 7919;
			double lat = (hash(cs) - 0.5) * 3.0;
			Vec3 dl = dir.scale(Math.cos(lat)).add(up.scale(Math.sin(lat))).normalize();
			// Travels from 0.85r out to (3.85 + 5 · push)r by the end of the cycle, nudged 0.2
			// toward the viewer.
			Vec3 pp = p.add(dl.scale(r * (0.85 + (3.0 + 5.0 * push) * u))).add(view.scale(0.20));
			// Fades in over the first tenth of the cycle and out linearly to 0 at its end, so the
			// wrap to a new cycle does not pop.
			fxSprite(c, pp, r * (0.075 + 0.11 * hash(cs + 2)) * (1.0 + 2.0 * u) * (1.0 + 0.5 * push), 3, (int) (cs % 991), j % 2 == 0 ? pal.light() : pal.hot(), GateDraw.smooth(u / 0.10) * (1.0 - u) * 0.85 * f, u * 3.0);
		}
	}

	/**
	 * The purple void, drawn 7 blocks in front of the eye: a dark backdrop, the red and blue orbs
	 * pushed towards each other with their wakes, bolts between and around them, the birth glow
	 * as they get close, and the purple orb once they touch. The whole scene shakes as the
	 * orbs close in and after contact.
	 */
	static void purpleVoid(GateDraw.Ctx c, Vec3 at, double age, Vec3 eye, Vec3 look) {
		double lifeline = voidAlpha(age);
		if (lifeline <= 0) return;
		// The incoming at is replaced, so the scene always sits 7 blocks along the look direction.
		at = eye.add(look.scale(7.0));
		int open = 116, touch = 194;
		double v = age - open, merge = touch - open;
		// Before contact, it ramps in between 8 and 18 ticks after opening; after that it just
		// follows lifeline.
		double deploy = lifeline * (age < touch ? GateDraw.smooth((v - 8) / 10.0) : 1.0);
		Vec3 view = new Vec3(eye.x - at.x, 0, eye.z - at.z);
		// Horizontal direction toward the eye. The fallback avoids normalizing a zero vector when
		// eye and at share x and z.
		view = view.lengthSqr() < 1e-6 ? new Vec3(0, 0, -1) : view.normalize();
		// Horizontal and across the view, so the orbs sit side by side on screen.
		Vec3 axis = view.cross(new Vec3(0, 1, 0)).normalize();
		Vec3 up = new Vec3(0, 1, 0);
		double close = voidPush(v);
		double contact = v >= 76.0 ? 1.0 : 0.0;
		double touched = v >= 76.0 ? 1.0 : 0.0;
		Vec3[] gaze = basis(look);
		// 1 at contact, falling to about 0.37 six ticks later.
		double tremor = v >= 76.0 ? Math.exp(-(v - 76.0) / 6.0) : 0;// short, decaying shake after contact
		// Before contact the shake grows with the cube of close (close 0.8 gives 0.384); after
		// contact only the tremor is left.
		double shake = 0.75 * Math.pow(close, 3) * (1.0 - touched) + 1.4 * tremor;
		double pulse = 0.15 * close * close * (1.0 - touched) + 0.35 * tremor;
		// Moves at along the first two vectors of basis(look). The slow noise (0.7) drifts and the
		// fast noise (3.1, 3.3) jitters, with a separate seed for each axis.
		at = at.add(gaze[0].scale(shake * snoise(4990, age * 0.7) + pulse * snoise(4992, age * 3.1))).add(gaze[1].scale(shake * snoise(4991, age * 0.7) + pulse * snoise(4993, age * 3.3)));

		// backdrop: solid sprite and a flat quad just in front of the eye
		if (c.body()) {
			Vec3[] uv = basis(look);
			Vec3 coam = eye.add(look.scale(0.5));
			GateDraw.sprite(c, coam, 4.0, lifeline, 0, BlueRedAtlas.SOLID);
			double h = 1.6;
			// A 3.2-wide quad half a block in front of the eye, faded in with deploy.
			fxQuad(c, coam.subtract(uv[0].scale(h)).subtract(uv[1].scale(h)), coam.add(uv[0].scale(h)).subtract(uv[1].scale(h)), coam.add(uv[0].scale(h)).add(uv[1].scale(h)), coam.subtract(uv[0].scale(h)).add(uv[1].scale(h)), 8, 250, 0x2E2640, deploy, deploy, deploy, deploy, 0.0, 1.0);
		}

		// Zero from contact on, so the two orbs disappear when the purple orb appears.
		double vis = (1.0 - contact) * deploy;
		double intertwine = GateDraw.smooth((close - 0.2) / 0.75) * (1.0 - contact);
		// From 5.8 at close 0 down to 3.7 at close 1, which equals the orb radius, so at full push
		// the two surfaces meet at the center. After contact bd shrinks to 3.7 · 0.35 ≈ 1.3.
		double dead = 3.7 + (1.4 + 0.7) * (1.0 - close);// distance of each orb from the center
		double bd = 3.7 * (1.0 - 0.65 * contact);// orb radius
		Vec3 D = axis;
		// Red sits on +axis and blue on −axis.
		Vec3 reds = at.add(D.scale(dead));
		Vec3 blues = at.subtract(D.scale(dead));

		if (vis > 0.02) {
			for (int side = 0; side < 2; side++) {
				Vec3 orb = side == 0 ? reds : blues;
				Vec3 toward = side == 0 ? D : D.scale(-1);// outward, away from the center
				Palette pal = side == 0 ? RED_P : BLUE_P;
				int col = side == 0 ? 0xB80C24 : 0x1448C8;

				if (c.body()) {
					voidWake(c, orb, bd, toward, up, view, pal, side, age, close, vis);
					orbFacing(c, orb, bd, 3, side, col, vis, look);
					Vec3 bx = up.cross(view).normalize();
					// particles streaming through the orb, outward
					int dens = 8 + (int) (26 * close);
					for (int j = 0; j < dens; j++) {
						long sd = 4750 + side * 100 + j;
						double period = 12.0 + 8.0 * hash(sd);
						double ph = age / period + hash(sd + 1);
						long cyc = (long) Math.floor(ph);
						double u = ph - cyc;
						long cs = sd + cyc * 7919;
						double w = (hash(cs) * 2.0 - 1.0) * 0.85;// across
						// Starts behind the orb center, between −0.80 and −0.30 radii offset by
						// hash, and moves outward by (1.6 + 2.5 · close) radii per cycle.
						double r0 = (-0.80 + 0.50 * hash(cs + 1)) + (1.6 + 2.5 * close) * u;// along, outward
						// The square-root term narrows the vertical spread as |r0| grows, and the
						// min keeps it real: at r0 = 1 the factor is √0.4 ≈ 0.63.
						Vec3 pp = orb.add(toward.scale(bd * r0)).add(up.scale(bd * w * Math.sqrt(Math.max(0, 1 - Math.min(1, r0 * r0) * 0.6)))).add(view.scale(bd * 0.35));
						// Every fourth particle is 2.2× larger and dimmer (0.40 instead of 0.75).
						double grade = j % 4 == 0 ? 2.2 : 1.0;
						fxSprite(c, pp, bd * (0.060 + 0.075 * hash(cs + 2)) * grade * (1.0 + 1.5 * u), 3, (int) (cs % 991), j % 2 == 0 ? pal.light() : pal.mid(), GateDraw.smooth(u / 0.12) * (1.0 - u) * (j % 4 == 0 ? 0.40 : 0.75) * vis, u * 3.0);
					}
					// four drifting plumes, each a chain of six sprites
					for (int j = 0; j < 4; j++) {
						long sd = 4800 + side * 30 + j;
						double lat = (hash(sd) - 0.5) * bd * 1.5;
						double len = bd * (2.2 + 1.6 * hash(sd + 1));
						// The whole chain slides one full length every 25 ticks.
						double prog = (age * 0.04 + hash(sd + 2)) % 1.0;
						for (int k = 0; k < 6; k++) {
							// Six evenly spaced points that wrap around. sin(π t) zeroes alpha at
							// both ends, so the wrap is hidden.
							double t = (k / 6.0 + prog) % 1.0;
							Vec3 pk = orb.add(up.scale(lat + bd * 0.12 * snoise(sd + 3, t * 3.0 - age * 0.1))).add(toward.scale(-bd * 0.85 + len * t)).add(view.scale(0.15));
							fxSprite(c, pk, bd * (0.20 + 0.12 * hash(sd + k)) * (0.8 + 0.6 * t), 3, (int) ((sd * 13 + k) % 977), j % 2 == 0 ? pal.light() : pal.deep(), 0.36 * vis * Math.sin(Math.PI * t), age * 0.03 + k);
						}
					}
				}
				if (c.glow()) {
					glow(c, orb, bd * 1.5, 0.20 * vis, col);
					glow(c, orb.subtract(view.scale(2.0)), bd * 3.6, 0.13 * vis, side == 0 ? 0xFF0A28 : 0x2A6CFF);
				}
				Vec3 edge = side == 0 ? D.scale(-1) : D;// towards the center
				// Surface bolts on the facing side, 1 to 4 as intertwine rises.
				int blgs = 1 + (int) (3 * intertwine);
				for (int b = 0; b < blgs; b++) {
					Vec3 dl = edge.add(up.scale(1.3 * snoise(4900 + side * 40 + b, age * 0.03))).add(view.scale(0.4)).normalize();
					Vec3 dl2 = dl.add(up.scale(0.7 * snoise(4920 + side * 40 + b, age * 0.04))).normalize();
					softBolt(c, orb.add(dl.scale(bd * 1.01)), orb.add(dl2.scale(bd * 1.03)), 0.015 + 0.020 * intertwine, 0xFF50E8, vis * (0.4 + 0.4 * intertwine), 4960 + side * 100 + b * 13, age, 0);
				}
			}
		}

		// bolts jumping across the gap between the two orbs
		if (vis > 0.02) {
			// Squared so the heavy gap sparks arrive late.
			double eye2 = intertwine * intertwine;
			int sparks = 1 + (int) (5 * eye2);
			for (int s = 0; s < sparks; s++) {
				// Shrinks from 0.60 bd to 0.15 bd.
				double reach = bd * (0.60 - 0.45 * intertwine);// narrower as the orbs close in
				Vec3 off = up.scale(reach * snoise(3200 + s, age * 0.04)).add(view.scale(reach * 0.30 * snoise(3210 + s, age * 0.05)));
				Vec3 a = reds.subtract(D.scale(bd * 0.97)).add(off);
				Vec3 b2 = blues.add(D.scale(bd * 0.97)).add(off.scale(0.8));
				softBolt(c, a, b2, 0.020 + 0.060 * eye2, 0xFF50E8, (0.40 + 0.50 * intertwine) * vis, 3400 + s * 29, age, intertwine > 0.5 ? 2 : 1);
			}
		}

		// bolts breaking out of the facing sides of both orbs
		if (intertwine > 0) {
			Vec3 ra = reds.subtract(D.scale(bd * 0.95)), ba = blues.add(D.scale(bd * 0.95));
			for (int e = 0; e < 2; e++) {
				Vec3 ap = e == 0 ? ra : ba, away = e == 0 ? D.scale(-1) : D;
				// 1 or 2 drops, reaching 3 only at intertwine 1.
				int drops = (int) (1 + 2 * intertwine);
				for (int k = 0; k < drops; k++) {
					Vec3 dd = away.add(nvec(5010 + e * 40 + k, age * 0.08).scale(1.1)).normalize();
					softBolt(c, ap.add(up.scale((hash(5000 + k) - 0.5) * bd * 0.8)), ap.add(dd.scale(bd * (0.6 + 0.8 * vnoise(5060 + k, age * 0.1)))), 0.035 + 0.030 * intertwine, 0xFF50E8, 0.7 * intertwine, 5100 + e * 100 + k * 13, age, 1);
				}
			}
			if (c.glow()) speedLines(c, eye, look, 0.55 * intertwine, 0xF6D8FF);
		}

		// birth of purple at the center as the orbs get close
		double bright = GateDraw.smooth((close - 0.55) / 0.45) * (1.0 - contact) * lifeline;
		if (c.glow() && bright > 0) {
			// Flicker between 0.5 and 1.
			double flick = 0.5 + 0.5 * Math.abs(Math.sin(age * 1.7) * Math.sin(age * 2.9 + 1.0));
			glow(c, at, 0.4 + 0.8 * bright * flick, 0.35 * bright * flick, 0xF6D8FF);
			glow(c, at, 1.0 + 1.5 * bright, 0.30 * bright, 0xF064FF);
			streaks(c, at, 0.3, 2.0 + 4.0 * bright, age, (int) (40 * bright), 0xF6D8FF, 3950, 2.4, bright, true);
		}

		// after contact: the purple orb with its storm, streaks, sparks and bolts
		if (contact > 0) {
			// contact is 1 here, so the radius is 6, pulsing by ±10%.
			double reach = (1.2 + 4.8 * contact) * (1.0 + 0.1 * Math.sin(age * 0.31));
			if (c.body()) orb(c, at, reach, 2, 1, 0x9A2CFF, contact * lifeline);
			if (c.glow()) {
				stormBands(c, at, reach, age, 12, contact * lifeline);
				streaks(c, at, reach * 0.95, reach * 3.5, age, 60, 0xF6D8FF, 1450, 1.6, contact * lifeline, true);
				fxSprite(c, at, 4.0 + 14.0 * contact, 7, 300, 0xF6D8FF, contact * lifeline, age * 0.02);
				sparks(c, at, reach * 1.3, age, 50, 0xF6D8FF, 310);
			}
			for (int b = 0; b < 10; b++) {
				// Directions depend only on b, so the ten outward bolts keep fixed headings.
				Vec3 dd = nvec(3600 + b, b * 1.7).normalize();
				softBolt(c, at.add(dd.scale(reach * 0.9)), at.add(dd.scale(reach * (2.2 + 1.2 * hash(3700 + b)))), 0.08, 0xF064FF, contact * lifeline, 3800 + b * 31, age, 2);
			}
		}

		if (c.glow()) {
			// slowly rising bubbles behind the scene
			for (int i = 0; i < 14; i++) {
				// Each bubble climbs from −3 to +3 and wraps; a full climb takes about 167 ticks.
				double yy = ((i * 0.29 + age * 0.006) % 1.0) * 6.0 - 3.0;
				Vec3 sp = at.add(axis.scale(Math.sin(i * 1.7) * 7.0)).add(0, yy, 0).subtract(view.scale(1.0));
				GateDraw.sprite(c, sp, 0.14, 0.6 * deploy, 0xF6D8FF, BlueRedAtlas.BUBBLE);
			}
		}
	}

	// ---------------- effects ----------------

	/** Ready-wave radius: 0 before the start, then eases out from 1.5 to 31.5 over 14 ticks. */
	static double readyWave(double age2) {
		if (age2 < 0) return 0;
		// At age2 7 the clamp gives 0.5, so 1.5 + 30 · 0.75 = 24.
		return 1.5 + 30.0 * (1.0 - Math.pow(1.0 - GateDraw.clamp01(age2 / 14.0), 2));
	}

	/** Expanding ready wave: sprites, a flat ring, glows and sparks fading out over 16 ticks (glow pass only). */
	static void readyWave(GateDraw.Ctx c, Vec3 center, double age2) {
		// Alpha reaches 0 at age2 16. For negative age2, life clamps to 0, so alpha is 1 while the
		// radius is 0.
		double life = GateDraw.clamp01(age2 / 16.0);
		double alpha = Math.pow(1.0 - life, 1.4);
		if (alpha <= 0) return;
		double r = readyWave(age2);
		if (!c.glow()) return;

		fxSprite(c, center, r, 4, 7100, 0x46D2FF, 0.9 * alpha, 0.0);
		fxSprite(c, center, r * 0.8, 4, 7101, 0x1E46FF, 0.6 * alpha, 1.0);
		fxFlat(c, center, r * 1.05, 4, 7102, 0x46D2FF, 0.7 * alpha);

		glow(c, center, 2.0 + r * 0.25, 0.8 * alpha * (1.0 - life), 0x2A7CFF);
		glow(c, center, 1.5, alpha, 0xEAF8FF);
		// Spark count falls from 40 to 0 with alpha.
		sparks(c, center, 1.0 + r * 0.6, age2 * 2.0, (int) (40 * alpha), 0xEAF8FF, 7110);
	}

	/** Impact flash color, alternating between near-black and light every frame. */
	static int impactColor(int frame) {
		// Negative odd frames give −1 from %, so they take the second color as well.
		return frame % 2 == 0 ? 0x050002 : 0xD4001A;
	}

	static double impactAlpha(int imp) {
		// Frames 0–2 give 0.9, 0.78 and 0.66; frames 3–5 give 0.35, about 0.23 and about 0.12;
		// from 6 on the result is 0.
		return imp < 3 ? 0.9 - 0.12 * imp : imp < 6 ? 0.35 * (6 - imp) / 3.0 : 0.0;
	}

	static void impact(GateDraw.Ctx c, Vec3 at, int frame, Vec3 cam, Vec3 flat) {
		// Defaults purple to false.
		impact(c, at, frame, cam, flat, false);
	}

	static void impact(GateDraw.Ctx c, Vec3 at, int frame, Vec3 cam, Vec3 flat, boolean purple) {
		// Passes false for the final flag.
		impact(c, at, frame, cam, flat, purple, false);
	}

}
