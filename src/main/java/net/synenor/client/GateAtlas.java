/*
 * Builds a 1024x1024 grey-and-alpha texture atlas at runtime and registers it twice with the
 * game's texture manager. alpha() draws every region into one float Canvas: strokes go through
 * Canvas.poly, and soft shapes are written per pixel from hash-based noise. lum() adds a luminance
 * layer that is only non-white over the stone art. prepare() runs both builds on another thread,
 * upload() joins that result and registers the plain and glow textures, and bind()/bindGlow() call
 * upload() before selecting one. The static caches, the pending future and the ready flag are
 * shared by all of these, so the first bind blocks until the bytes exist.
 */
package net.synenor.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import net.synenor.client.compat.SyneNorGeometry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Procedurally drawn 1024x1024 atlas for the Silent Gate. Strokes are rasterised into an
 * <b>alpha</b> channel by distance to line segments, so they come out antialiased; a separate
 * luminance channel carries the stone pattern. The atlas is uploaded twice: once as is, and once
 * as a glow variant with alpha folded into luminance.
 */
final class GateAtlas {
	/**
	 * Every normalised coordinate divides by SIZE, and all region rectangles must lie inside this
	 * square.
	 */
	static final int SIZE = 1024;

	record Region(int x, int y, int w, int h) {
		/**
		 * Maps a 0..1 phase onto texel centres, so phase 0 samples the middle of the first column
		 * and phase 1 the middle of the last; for SWIRL, u(0)=0.5/1024 and u(1)=511.5/1024, which
		 * keeps linear filtering from reaching past the region.
		 */
		float u(double phase) {
			return (float) ((x + 0.5 + phase * (w - 1)) / (double) SIZE);
		}

		float v(double t) {
			return (float) ((y + 0.5 + t * (h - 1)) / (double) SIZE);
		}
	}

	/**
	 * The five stroked strips are 64 rows high; the first four are stacked in the left half from
	 * row 0 to 255.
	 */
	static final Region SWIRL = new Region(0, 0, 512, 64);
	static final Region RUNES = new Region(0, 64, 512, 64);
	static final Region DASH = new Region(0, 128, 512, 64);
	static final Region RIM = new Region(0, 192, 512, 64);
	static final Region SEAL = new Region(0, 256, 256, 256);
	static final Region FILIGREE = new Region(256, 256, 256, 64);
	static final Region GLOW = new Region(256, 320, 64, 64);
	static final Region CLOUD = new Region(384, 320, 128, 128);
	static final Region FIBRE = new Region(256, 448, 256, 56);
	/**
	 * SOLID is filled fully opaque in alpha(), and SOLID_U/SOLID_V sample its centre:
	 * (504+0.5+0.5*7)/1024 = 508/1024.
	 */
	static final Region SOLID = new Region(504, 504, 8, 8);
	static final Region SILK = new Region(0, 512, 256, 64);
	static final Region STAR = new Region(0, 576, 64, 64);
	static final Region FEATHER = new Region(64, 576, 64, 64);
	static final Region SMOKE = new Region(0, 640, 256, 256);
	static final Region WISP = new Region(256, 640, 256, 128);
	static final Region RAYS = new Region(256, 768, 128, 256);

	/**
	 * Pixel-art regions use TEXEL atlas pixels per art texel; 16-texel tiles repeated 3 times give
	 * 384-pixel squares, so PIX_STONE spans x 512..895 and PIX_VEIN sits directly below it from y
	 * 384.
	 */
	static final int TEXEL = 8;
	static final int TILE = 16;
	static final int REPEAT = 3;
	static final Region PIX_STONE = new Region(512, 0, TILE * TEXEL * REPEAT, TILE * TEXEL * REPEAT);
	static final Region PIX_VEIN = new Region(512, TILE * TEXEL * REPEAT, TILE * TEXEL * REPEAT, TILE * TEXEL * REPEAT);

	// panel size in micro-texels, and atlas pixels per micro-texel
	static final int PANEL_W = 28;
	static final int PANEL_H = 76;
	static final int PANEL_TEXEL = 4;

	/** Atlas coordinate of a texel offset inside a pixel-art region. */
	static float pixU(Region r, double texel) {
		// Offsets count from the region corner rather than texel centres, so whole texels land on
		// texel edges; texel 16 of PIX_STONE gives (512+128)/1024 = 0.625.
		return (float) ((r.x + texel * TEXEL) / (double) SIZE);
	}

	static float pixV(Region r, double texel) {
		return (float) ((r.y + texel * TEXEL) / (double) SIZE);
	}

	/**
	 * Grey luminance of one base texel: flagstones with a dark mortar line on the last row and
	 * column, a bright first row and column, and hashed shading inside.
	 */
	static double stone(int x, int y) {
		// Coordinates wrap to one 16x16 flagstone. Column or row 15 is mortar (0.66), column or
		// row 0 is the bright edge, and the inside quantises a lattice hash into four shades, e.g.
		// n=0.3 gives 0.88.
		x %= TILE;
		y %= TILE;
		if (x == TILE - 1 || y == TILE - 1)
			return 0.66;
		if (x == 0 || y == 0)
			return 1.0;
		double n = lattice(x, y, 5);
		return n < 0.12 ? 0.80 : n < 0.40 ? 0.88 : n < 0.75 ? 0.94 : 1.0;
	}

	/** Vein pattern of one base texel: a centre seam with short offset stubs above and below it. */
	static boolean vein(int x, int y) {
		x %= TILE;
		y %= TILE;
		// With TILE/2 = 8, the seam is row 7, stubs on columns 1,5,9,13 cover rows 5 and 6, and
		// stubs on columns 3,7,11,15 cover rows 8 and 9.
		return y == TILE / 2 - 1 || x % 4 == 1 && (y == TILE / 2 - 3 || y == TILE / 2 - 2)
				|| x % 4 == 3 && (y == TILE / 2 || y == TILE / 2 + 1);
	}

	// The panel shell: a double arched border, a centre stem with spirals beside it and a ring,
	// mirrored about the centre column.
	static final Region PIX_PANEL = new Region(896, 0, PANEL_W * PANEL_TEXEL, PANEL_H * PANEL_TEXEL);
	/**
	 * Built lazily on the first panel() call and reused afterwards; only assigned once the whole
	 * grid, mirror included, is finished.
	 */
	private static boolean[] panelArt;

	/** The shell art, in panel micro-texels; true where the stone is. */
	static boolean panel(int x, int y) {
		// Out-of-range cells read as empty, so callers can probe past the edges without checks.
		if (x < 0 || y < 0 || x >= PANEL_W || y >= PANEL_H)
			return false;
		if (panelArt == null) {
			boolean[] g = new boolean[PANEL_W * PANEL_H];
			// mid is 13.5 for a 28-wide panel and spring is row 61. The loop runs for inset 0 and
			// 2, drawing two nested borders: a side edge, a bottom row up to column 13, and a
			// quarter arc from (inset, 61) to the centre column at row 61+13.5-inset, which rounds
			// to row 75 for the outer border.
			double mid = (PANEL_W - 1) / 2.0;
			int spring = PANEL_H - 15;
			for (int inset = 0; inset <= 2; inset += 2) {
				for (int yy = inset; yy <= spring; yy++)
					g[yy * PANEL_W + inset] = true;
				for (int xx = inset; xx <= mid; xx++)
					g[inset * PANEL_W + xx] = true;
				for (int i = 0; i <= 90; i++) {
					double a = Math.PI / 2 * i / 90.0;
					mark(g,
							(mid - (mid - inset) * Math.cos(a)),
							(spring + (mid - inset) * Math.sin(a)));
				}
			}
			// The stem uses column 13 (the integer part of mid); its right-hand twin comes from
			// the mirror step below.
			for (int yy = 5; yy <= spring - 8; yy++)
				g[yy * PANEL_W + (int) mid] = true;
			// small steps beside the foot of the stem
			int[][] roots = { { 12, 4 }, { 11, 4 }, { 10, 3 }, { 9, 3 } };
			for (int[] r : roots)
				g[r[1] * PANEL_W + r[0]] = true;
			// four tapering spirals beside the stem
			double[][] boughs = { { 12, 4 }, { 23, 4 }, { 34, 3.5 }, { 44, 3 } };
			for (double[] b : boughs)
				for (int i = 0; i <= 70; i++) {
					double t = i / 70.0;
					double a = Math.PI * 2.5 * t;
					double rho = b[1] * (1 - 0.78 * t);
					mark(g,
							12.5 - b[1] + rho * Math.cos(a),
							b[0] + rho * Math.sin(a));
				}
			// half ring and eight spokes around the ring centre
			for (int i = 0; i <= 40; i++) {
				double a = Math.PI * i / 40.0 + Math.PI / 2;
				mark(g, mid + 4 * Math.cos(a), 58 + 4 * Math.sin(a));
			}
			// Each spoke is five samples at radii 5.6 to 7.6. Samples that land right of the
			// centre are overwritten by the mirror copy.
			for (int k = 0; k < 8; k++)
				for (double r = 5.6; r <= 7.6; r += 0.5)
					mark(g, mid + r * Math.cos(k * Tau / 8), 58 + r * Math.sin(k * Tau / 8));
			// ring centre
			g[57 * PANEL_W + 13] = true;
			g[58 * PANEL_W + 13] = true;
			// Copies columns 0..13 onto 27..14 (column 0 to 27, 13 to 14), so the right half
			// always equals the left and anything marked there earlier is replaced.
			for (int yy = 0; yy < PANEL_H; yy++)
				for (int xx = 0; xx < PANEL_W - 1 - xx; xx++)
					g[yy * PANEL_W + (PANEL_W - 1 - xx)] = g[yy * PANEL_W + xx];
			panelArt = g;
		}
		return panelArt[y * PANEL_W + x];
	}

	/**
	 * Rounds a sample to the nearest cell and silently drops points outside the grid.
	 */
	private static void mark(boolean[] g, double x, double y) {
		int xi = (int) Math.round(x);
		int yi = (int) Math.round(y);
		if (xi >= 0 && yi >= 0 && xi < PANEL_W && yi < PANEL_H)
			g[yi * PANEL_W + xi] = true;
	}

	// The strips that tile horizontally.
	static final Region[] STRIPS = { SWIRL, RUNES, DASH, RIM, FILIGREE };

	static final float SOLID_U = SOLID.u(0.5);
	static final float SOLID_V = SOLID.v(0.5);

	private static final double Tau = Math.PI * 2;

	private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("synenor", "silent_gate_runes");
	/**
	 * ready is set only after both textures are registered and is never cleared, so upload() does
	 * its work once.
	 */
	private static boolean ready;
	private static byte[] cache;
	private static byte[] lumCache;

	// alpha coverage, 0..255, bright near the curve
	static byte[] alpha() {
		// The canvas starts at zero. Stroked regions only ever raise values, while the per-pixel
		// fills below assign theirs directly, so each region is owned by exactly one writer.
		if (cache != null)
			return cache;
		Canvas c = new Canvas();

		swirl(c);
		runes(c);
		dash(c);
		rim(c);
		filigree(c);
		seal(c);
		glow(c);
		cloud(c);
		silk(c);
		star(c);
		smoke(c);
		wisp(c);
		rays(c);
		feather(c);
		// FIBRE values come from FugaRenderer.flameAlpha and are divided by 255 to match the
		// canvas's 0..1 scale.
		for (int y = 0; y < FIBRE.h; y++)
			for (int x = 0; x < FIBRE.w; x++)
				c.a[(FIBRE.y + y) * SIZE + FIBRE.x + x] = FugaRenderer.flameAlpha(x, y) / 255f;
		for (int y = 0; y < SOLID.h; y++)
			for (int x = 0; x < SOLID.w; x++)
				c.a[(SOLID.y + y) * SIZE + SOLID.x + x] = 1f;
		// PIX_STONE is fully opaque. Veins reuse the same local offsets inside PIX_VEIN, which has
		// the same size, and only vein texels are set there.
		for (int y = 0; y < PIX_STONE.h; y++)
			for (int x = 0; x < PIX_STONE.w; x++) {
				c.a[(PIX_STONE.y + y) * SIZE + PIX_STONE.x + x] = 1f;
				if (vein(x / TEXEL, y / TEXEL))
					c.a[(PIX_VEIN.y + y) * SIZE + PIX_VEIN.x + x] = 1f;
			}
		// Art row 0 is the bottom of the panel, so atlas rows are flipped: atlas row 0 reads art
		// row 75.
		for (int y = 0; y < PIX_PANEL.h; y++)
			for (int x = 0; x < PIX_PANEL.w; x++)
				c.a[(PIX_PANEL.y + y) * SIZE + PIX_PANEL.x + x] = panel(x / PANEL_TEXEL,
						(PANEL_H - 1) - y / PANEL_TEXEL) ? 1f : 0f;

		// Values above 1 are clamped before scaling, e.g. 0.5 becomes Math.round(127.5) = 128.
		byte[] out = new byte[SIZE * SIZE];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte) Math.round(Math.min(1f, c.a[i]) * 255);
		cache = out;
		return out;
	}

	/** Luminance, 0..255; white everywhere except the stone region. */
	static byte[] lum() {
		// Only the stone region gets shading; everything else stays 255 so luminance leaves the
		// other regions untouched. A mortar texel gives round(0.66*255) = 168.
		if (lumCache != null)
			return lumCache;
		byte[] out = new byte[SIZE * SIZE];
		Arrays.fill(out, (byte) 0xFF);
		for (int y = 0; y < PIX_STONE.h; y++)
			for (int x = 0; x < PIX_STONE.w; x++)
				out[(PIX_STONE.y + y) * SIZE + PIX_STONE.x + x] = (byte) Math.round(255 * stone(x / TEXEL, y / TEXEL));
		lumCache = out;
		return out;
	}

	/**
	 * The first bind triggers upload(), which may block on the background build.
	 */
	static void bind() {
		upload();
		SyneNorGeometry.setShaderTexture(0, TEXTURE);
	}

	static void bindGlow() {
		upload();
		SyneNorGeometry.setShaderTexture(0, GLOW_TEXTURE);
	}

	// The same data with alpha folded into luminance and full opacity.
	private static final Identifier GLOW_TEXTURE = Identifier.fromNamespaceAndPath("synenor", "silent_gate_runes_glow");
	/**
	 * Holds the background build of both byte arrays. Once set it is never replaced, so prepare()
	 * is idempotent.
	 */
	private static CompletableFuture<byte[][]> pending;

	/** Starts the byte builds on another thread. */
	static void prepare() {
		// supplyAsync without an executor runs on the common fork-join pool.
		if (pending == null)
			pending = CompletableFuture.supplyAsync(() -> new byte[][] { alpha(), lum() });
	}

	// Linear filtering, clamped at the edges.
	private static final class AtlasTexture extends DynamicTexture {
		AtlasTexture(NativeImage pixels) {
			super(() -> "God Wand Silent Gate atlas", pixels);
			// The sampler is set after super() so both registered textures sample with linear
			// filtering and clamped edges.
			this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
		}
	}

	/**
	 * y as a function of x, sampled by polyline().
	 */
	private interface Curve {
		double at(double x);
	}

	/**
	 * Builds two NativeImages from the same bytes. The second is the glow variant: luminance is
	 * multiplied by alpha and alpha is forced to 255, so a=128, l=255 becomes l=128 at full
	 * opacity.
	 */
	private static void upload() {
		if (ready)
			return;
		prepare();
		// join() waits for the bytes. If prepare() was never called it starts the build here
		// first, and any exception from the build is rethrown wrapped in a CompletionException.
		byte[][] bytes = pending.join();
		byte[] alphaBytes = bytes[0], lumBytes = bytes[1];
		for (int glow = 0; glow < 2; glow++) {
			NativeImage pixels = new NativeImage(SIZE, SIZE, false);
			for (int y = 0; y < SIZE; y++)
				for (int x = 0; x < SIZE; x++) {
					// The & 0xFF turns the signed byte back into 0..255.
					int a = alphaBytes[y * SIZE + x] & 0xFF;
					int l = lumBytes[y * SIZE + x] & 0xFF;
					if (glow == 1) {
						l = l * a / 255;
						a = 255;
					}
					// The same l goes into all three colour channels, so the texture is grey with
					// a separate alpha.
					pixels.setPixelABGR(x, y, (a << 24) | (l << 16) | (l << 8) | l);
				}
			AtlasTexture texture = new AtlasTexture(pixels);
			Minecraft.getInstance().getTextureManager()
					.register(glow == 1 ? GLOW_TEXTURE : TEXTURE, texture);
		}
		ready = true;
	}

	// ---- the swirl band: six pairs of mirrored spirals with a small coil beneath each pair.
	private static void swirl(Canvas c) {
		// Wrapping is on, so strokes crossing the left or right edge reappear on the other side
		// and the strip tiles seamlessly.
		c.clip(SWIRL, true);
		// 512/6 gives a pitch of about 85.33 px; each pattern is centred half a pitch into its
		// cell. The two spirals sit 21 px either side and turn in opposite directions.
		double pitch = SWIRL.w / (REPEAT * 2.0);
		for (int k = 0; k < REPEAT * 2; k++) {
			double px = pitch * k + pitch / 2;
			// two mirrored spirals with dots at their ends, and a small coil below
			spiral(c, px - 21, 34, 19, 25, -Math.PI / 2, 1, 1.45, 6.4, 2.4);
			spiral(c, px + 21, 34, 19, 25, -Math.PI / 2, -1, 1.45, 6.4, 2.4);
			c.dot(px - 21, 34, 2.6);
			c.dot(px + 21, 34, 2.6);
			spiral(c, px, 47, 5, 6, Math.PI / 2, 1, 1.3, 3.4, 1.8);
		}
		// SWIRL.y is 0, so these y values are already atlas rows.
		c.line(0, 9, SWIRL.w, 9, 4.2);
		c.line(0, 60, SWIRL.w, 60, 1.6);
	}

	// ---- the rune line: sixteen seeded glyphs of three to five strokes each, between two rules.
	private static void runes(Canvas c) {
		// Each 32-px glyph cell gets its own fixed seed, so the runes come out identically every
		// run. Any change to the order of Random calls changes that glyph.
		c.clip(RUNES, true);
		int y0 = RUNES.y;
		for (int g = 0; g < 16; g++) {
			Random r = new Random(g * 7919L + 13);
			double cx = g * 32.0 + 16, cy = y0 + 32.0;
			int strokes = 3 + r.nextInt(3);
			for (int s = 0; s < strokes; s++) {
				// ox, top and bot are drawn before the switch even when the chosen stroke ignores
				// them, so they always consume the same random numbers.
				double ox = (r.nextDouble() - 0.5) * 12, top = cy - 14 - r.nextInt(4), bot = cy + 14 + r.nextInt(4);
				// nextInt(6) returns 0..5; 5 falls to the default case, a small closed circle.
				switch (r.nextInt(6)) {
					case 0 -> c.line(cx + ox, top, cx + ox, bot, 3.2);
					case 1 -> c.line(cx - 9, cy + (r.nextDouble() - 0.5) * 20, cx + 9, cy + (r.nextDouble() - 0.5) * 20,
							3.0);
					case 2 -> c.line(cx - 8, top, cx + 8 * (r.nextBoolean() ? 1 : -1), bot, 3.0);
					case 3 -> c.arc(cx + ox, cy + (r.nextDouble() - 0.5) * 14, 5 + r.nextInt(5),
							r.nextInt(4) * Math.PI / 2, r.nextInt(4) * Math.PI / 2 + Math.PI, 3.0);
					case 4 -> c.dot(cx + ox * 1.3, cy + (r.nextBoolean() ? -16 : 16), 2.6);
					default -> c.arc(cx + ox * 0.5, cy + (r.nextDouble() - 0.5) * 18, 3.5, 0, Tau, 2.8);
				}
			}
			c.line(cx - 12, y0 + 10, cx + 12, y0 + 10, 1.6);
		}
		// SWIRL.w is used as the width here and equals RUNES.w (512). The rules run at y0+6 and
		// y0+57, with a short tick at every cell boundary.
		c.line(0, y0 + 6, SWIRL.w, y0 + 6, 2.0);
		c.line(0, y0 + RUNES.h - 7, SWIRL.w, y0 + RUNES.h - 7, 2.0);
		for (int g = 0; g < 16; g++)
			c.line(g * 32.0, y0 + 6, g * 32.0, y0 + 12, 2.0);
	}

	// ---- staggered dashes, dots and diamonds.
	private static void dash(Canvas c) {
		c.clip(DASH, true);
		int y0 = DASH.y;
		// 32 cells of 16 px each. The lower dash is offset 8 px, so the last one reaches x=515;
		// wrapping redraws it at x 3 on the left.
		for (int i = 0; i < 32; i++) {
			c.line(i * 16 + 1, y0 + 20, i * 16 + 11, y0 + 20, 4.0);
			c.line(i * 16 + 9, y0 + 44, i * 16 + 19, y0 + 44, 4.0);
			if (i % 2 == 0)
				c.dot(i * 16 + 8, y0 + 32, 2.4);
		}
		// Four diamonds centred at x 64, 192, 320 and 448.
		for (int i = 0; i < REPEAT + 1; i++) {
			double x = i * 128.0 + 64, y = y0 + 32.0;
			c.poly(new double[] { x - 8, y, x, y - 8, x + 8, y, x, y + 8, x - 8, y }, 2.4);
		}
	}

	// ---- the rails and their tick marks.
	private static void rim(Canvas c) {
		c.clip(RIM, true);
		int y0 = RIM.y;
		c.line(0, y0 + 32, RIM.w, y0 + 32, 5.0); // the main rail
		c.line(0, y0 + 20, RIM.w, y0 + 20, 2.0);
		c.line(0, y0 + 44, RIM.w, y0 + 44, 2.0);
		// Ticks every 8 px, above and below the rails.
		for (int i = 0; i < 64; i++) {
			c.line(i * 8 + 4, y0 + 10, i * 8 + 4, y0 + 14, 1.8);
			c.line(i * 8 + 4, y0 + 50, i * 8 + 4, y0 + 54, 1.8);
		}
	}

	// ---- mirrored sine waves with curls above and below and dots on the crossings.
	private static void filigree(Canvas c) {
		c.clip(FILIGREE, true);
		int x0 = FILIGREE.x, y0 = FILIGREE.y;
		// FILIGREE.w/128 gives two periods. The sines are measured from x0, so each period starts
		// at a zero crossing, and the two mirrored waves cross at xs, xs+64 and xs+128, where the
		// dots go.
		for (int k = 0; k < FILIGREE.w / 128; k++) {
			double xs = x0 + 128.0 * k;
			polyline(c, x -> y0 + 32 + 11 * Math.sin(Math.PI * 2 * (x - x0) / 128), xs, xs + 128, 2.8);
			polyline(c, x -> y0 + 32 - 11 * Math.sin(Math.PI * 2 * (x - x0) / 128), xs, xs + 128, 2.8);
			// curls beyond each crest and trough
			curl(c, xs + 32, y0 + 32 + 11 + 8, 8, -Math.PI / 2, 1, 1.9, 2.6);
			curl(c, xs + 96, y0 + 32 + 11 + 8 - 0, 8, -Math.PI / 2, -1, 1.9, 2.6);
			curl(c, xs + 32, y0 + 32 - 11 - 8, 8, Math.PI / 2, -1, 1.9, 2.6);
			curl(c, xs + 96, y0 + 32 - 11 - 8, 8, Math.PI / 2, 1, 1.9, 2.6);
			c.dot(xs, y0 + 32, 2.6);
			c.dot(xs + 64, y0 + 32, 2.6);
		}
		c.line(x0, y0 + 4, x0 + 256, y0 + 4, 1.6);
		c.line(x0, y0 + 59, x0 + 256, y0 + 59, 1.6);
	}

	// ---- the seal: concentric rings with eightfold ornament between them and a star at the core.
	private static void seal(Canvas c) {
		// The seal is not a tiling strip, so wrapping is off. Its centre is (128, 384).
		c.clip(SEAL, false);
		double cx = SEAL.x + SEAL.w / 2.0, cy = SEAL.y + SEAL.h / 2.0;
		c.arc(cx, cy, 122, 0, Tau, 3.2);
		c.arc(cx, cy, 115, 0, Tau, 1.6);
		c.arc(cx, cy, 98, 0, Tau, 2.4);
		c.arc(cx, cy, 92, 0, Tau, 1.4);
		c.arc(cx, cy, 40, 0, Tau, 2.4);
		c.arc(cx, cy, 34, 0, Tau, 1.4);
		c.arc(cx, cy, 24, 0, Tau, 2.0);
		for (int k = 0; k < 8; k++) {
			double a = k * Math.PI / 4;
			double ca = Math.cos(a), sa = Math.sin(a);
			double mid = a + Math.PI / 8;
			// a curl in the middle band and a spoke out of the inner ring
			curl(c, cx + 66 * ca, cy + 66 * sa, 15, a + Math.PI, 1, 2.0, 3.0);
			c.line(cx + 40 * ca, cy + 40 * sa, cx + 51 * ca, cy + 51 * sa, 2.4);
			// a diamond in the outer band
			double kx = cx + 106 * Math.cos(mid), ky = cy + 106 * Math.sin(mid);
			c.poly(new double[] { kx + 7 * Math.cos(mid), ky + 7 * Math.sin(mid), kx - 4 * Math.sin(mid),
					ky + 4 * Math.cos(mid), kx - 7 * Math.cos(mid), ky - 7 * Math.sin(mid), kx + 4 * Math.sin(mid),
					ky - 4 * Math.cos(mid), kx + 7 * Math.cos(mid), ky + 7 * Math.sin(mid) }, 2.2);
			// dots along the outer rings
			c.dot(cx + 119 * Math.cos(a), cy + 119 * Math.sin(a), 2.2);
			c.dot(cx + 95 * Math.cos(mid), cy + 95 * Math.sin(mid), 2.0);
			// inner star: a chord and a ray
			double[] star = { cx + 20 * ca, cy + 20 * sa, cx + 20 * Math.cos(a + 3 * Math.PI / 4),
					cy + 20 * Math.sin(a + 3 * Math.PI / 4) };
			c.line(star[0], star[1], star[2], star[3], 1.8);
			c.line(cx + 6 * ca, cy + 6 * sa, cx + 20 * ca, cy + 20 * sa, 1.8);
		}
		c.dot(cx, cy, 4.2);
		c.arc(cx, cy, 9, 0, Tau, 1.8);
	}

	// Cubic radial falloff.
	private static void glow(Canvas c) {
		for (int y = 0; y < GLOW.h; y++)
			for (int x = 0; x < GLOW.w; x++) {
				// The divisor 31 makes d reach 1 before the region edge; the edge pixel at x=0 on
				// the middle row gives d of about 1.016, so the border is exactly 0.
				double d = Math.hypot(x + 0.5 - GLOW.w / 2.0, y + 0.5 - GLOW.h / 2.0) / (GLOW.w / 2.0 - 1);
				double f = Math.max(0, 1 - d);
				c.a[(GLOW.y + y) * SIZE + GLOW.x + x] = (float) (f * f * f);
			}
	}

	// A silk band: edge falloff, wavy creases and three fibre lines along its length.
	private static void silk(Canvas c) {
		for (int y = 0; y < SILK.h; y++)
			for (int x = 0; x < SILK.w; x++) {
				// m is 0 on the middle row and 1 at the edges, so edge fades the band to nothing
				// at top and bottom.
				double u = (x + 0.5) / SILK.w, v = (y + 0.5) / SILK.h;
				double m = Math.abs(2 * v - 1);
				double edge = Math.pow(Math.max(0, 1 - m), 1.6);
				double crease = 0.5
						+ 0.5 * Math.sin(Tau * (2 * u + 0.18 * Math.sin(Tau * u)) + v * 7 + 1.3 * Math.sin(v * 11));
				double fibres = 0;
				// Three Gaussian lines about 0.028 wide at v 0.28, 0.50 and 0.72, each wobbling by
				// up to 0.05.
				for (int k = 0; k < 3; k++) {
					double centre = 0.28 + 0.22 * k + 0.05 * Math.sin(Tau * (1.5 * u + k * 0.31));
					double d = (v - centre) / 0.028;
					fibres = Math.max(fibres, Math.exp(-d * d));
				}
				// The weights can add up to 1.05, hence the clamp.
				c.a[(SILK.y + y) * SIZE + SILK.x + x] = (float) Math.min(1,
						edge * (0.55 + 0.22 * crease + 0.28 * fibres));
			}
	}

	// The lens-flare star: four thin arms plus a small round core.
	private static void star(Canvas c) {
		for (int y = 0; y < STAR.h; y++)
			for (int x = 0; x < STAR.w; x++) {
				double dx = Math.abs((x + 0.5) / STAR.w * 2 - 1), dy = Math.abs((y + 0.5) / STAR.h * 2 - 1);
				// arms is positive only near the two axes. At the centre pixel sqrt(dx) and
				// sqrt(dy) are about 0.125, giving arms 0.75; cubed and scaled by 2.4 this is
				// about 1.01, so the centre saturates. The core vanishes beyond radius 1/2.6.
				double arms = Math.max(0, 1 - Math.sqrt(dx) - Math.sqrt(dy));
				double core = Math.max(0, 1 - Math.hypot(dx, dy) * 2.6);
				c.a[(STAR.y + y) * SIZE + STAR.x + x] = (float) Math.min(1, arms * arms * arms * 2.4 + core * core * core);
			}
	}

	// Samples y = f(x) every two pixels and draws the result as a polyline.
	private static void polyline(Canvas c, Curve f, double xa, double xb, double w) {
		// For a 128-px span this allocates 65 points. Math.min keeps the last point at xb when the
		// span is odd.
		double[] pts = new double[2 * (int) Math.ceil((xb - xa) / 2 + 1)];
		for (int i = 0; i < pts.length / 2; i++) {
			double x = Math.min(xb, xa + 2 * i);
			pts[2 * i] = x;
			pts[2 * i + 1] = f.at(x);
		}
		c.poly(pts, w);
	}

	// An elliptical spiral coiling inward from the rim, its width tapering from w0 to w1.
	private static void spiral(Canvas c, double cx, double cy, double rx, double ry, double a0, int dir, double turns,
			double w0, double w1) {
		// 64 samples per turn. k falls from 1 to 0.16, so the spiral ends at 16% of its radii, and
		// poly() tapers the width per segment from w0 to w1.
		int n = (int) (turns * 64);
		double[] pts = new double[2 * (n + 1)];
		for (int i = 0; i <= n; i++) {
			double t = (double) i / n;
			double k = 1 - 0.84 * t * t * (1.25 - 0.25 * t);
			double a = a0 + dir * turns * Tau * t;
			pts[2 * i] = cx + rx * k * Math.cos(a);
			pts[2 * i + 1] = cy + ry * k * Math.sin(a);
		}
		c.poly(pts, w0, w1);
	}

	// A soft lumpy puff: a radial falloff roughened by layered value noise.
	private static void cloud(Canvas c) {
		for (int y = 0; y < CLOUD.h; y++)
			for (int x = 0; x < CLOUD.w; x++) {
				// 64 and 62 are the centre and radius inside the 128-px region. The octave weights
				// add up to 1.0, so n stays in 0..1 and (n-0.5)*0.9 roughens the edge by up to
				// about 0.45.
				double dx = (x + 0.5 - 64) / 62, dy = (y + 0.5 - 64) / 62;
				double d = Math.hypot(dx, dy);
				double n = 0.45 * vnoise(x / 22.0, y / 22.0, 1) + 0.25 * vnoise(x / 11.0, y / 11.0, 2)
						+ 0.15 * vnoise(x / 5.5, y / 5.5, 3) + 0.1 * vnoise(x / 2.7, y / 2.7, 4)
						+ 0.05 * vnoise(x / 1.4, y / 1.4, 5);
				double f = clamp01Soft((1 - d) * 1.5 + (n - 0.5) * 0.9);
				c.a[(CLOUD.y + y) * SIZE + CLOUD.x + x] = (float) (f * f * (3 - 2 * f) * 0.95);
			}
	}

	/**
	 * A plain clamp to 0..1.
	 */
	private static double clamp01Soft(double v) {
		return Math.max(0, Math.min(1, v));
	}

	// Five octaves of value noise, normalised to 0..1.
	private static double fbm(double x, double y, int salt) {
		// Each octave doubles roughly in frequency, halves in weight and uses its own salt.
		// Dividing by norm (0.96875) keeps the result in the vnoise range.
		double sum = 0, amp = 0.5, norm = 0;
		for (int o = 0; o < 5; o++) {
			sum += amp * vnoise(x, y, salt + o);
			norm += amp;
			x *= 2.03;
			y *= 2.03;
			amp *= 0.5;
		}
		return sum / norm;
	}

	/**
	 * Clamps, then applies smoothstep: 0 maps to 0, 0.5 to 0.5, 1 to 1, with flat ends.
	 */
	private static double step01(double x) {
		x = clamp01Soft(x);
		return x * x * (3 - 2 * x);
	}

	/** A smoke puff: domain-warped billows inside a noisy round edge. */
	private static void smoke(Canvas c) {
		for (int y = 0; y < SMOKE.h; y++)
			for (int x = 0; x < SMOKE.w; x++) {
				double u = ((x + 0.5) / SMOKE.w) * 2 - 1, v = ((y + 0.5) / SMOKE.h) * 2 - 1;
				// Domain warp: sample positions shift by up to plus or minus 0.85 noise units.
				double wx = x / 46.0 + 1.7 * (fbm(x / 60.0, y / 60.0, 41) - 0.5);
				double wy = y / 46.0 + 1.7 * (fbm(x / 60.0 + 9, y / 60.0 + 4, 47) - 0.5);
				// Ridged noise, brightest where fbm is near 0.5.
				double billow = 1 - Math.abs(2 * fbm(wx, wy, 53) - 1);
				double detail = fbm(x / 13.0, y / 13.0, 61);
				double edge = Math.hypot(u, v) + 0.55 * (fbm(x / 34.0, y / 34.0, 67) - 0.5);
				// Mass is full where edge is at most 0.32 and zero where it is at least 0.92.
				double mass = step01((0.92 - edge) / 0.6);
				c.a[(SMOKE.y + y) * SIZE + SMOKE.x + x] = (float) (mass
						* clamp01Soft(0.25 + 0.85 * billow * billow + 0.35 * (detail - 0.5)));
			}
	}

	/** A feather: a tapered, barbed vane around a thin central shaft. */
	private static void feather(Canvas c) {
		for (int y = 0; y < FEATHER.h; y++)
			for (int x = 0; x < FEATHER.w; x++) {
				double u = ((x + 0.5) / FEATHER.w) * 2 - 1;
				double v = (y + 0.5) / FEATHER.h;
				// The half-width is zero at v=0, peaks midway and returns to zero near v of about
				// 0.96, narrowing further towards the tip through the (1-0.3v) factor.
				double half = 0.44 * Math.pow(Math.sin(Math.PI * Math.pow(Math.min(1, v * 1.04), 0.75)), 0.7) * (1 - 0.3 * v);
				double vane = step01((half - Math.abs(u)) / 0.14)
						* (0.5 + 0.4 * (0.5 + 0.5 * Math.sin((v * 30 - Math.abs(u) * 16) * 1.6)));
				// A narrow Gaussian shaft that falls to e^-1 at |u| of about 0.063 and fades in
				// and out near both ends.
				double shaft = Math.exp(-u * u / 0.004) * step01((v - 0.02) / 0.08) * step01((0.99 - v) / 0.08);
				c.a[(FEATHER.y + y) * SIZE + FEATHER.x + x] = (float) clamp01Soft(vane + 0.85 * shaft);
			}
	}

	/** The wisp veil: long strands around a wandering centreline, fading towards both ends. */
	private static void wisp(Canvas c) {
		for (int y = 0; y < WISP.h; y++)
			for (int x = 0; x < WISP.w; x++) {
				double u = (x + 0.5) / WISP.w, v = ((y + 0.5) / WISP.h) * 2 - 1;
				// The y argument is fixed, so the centreline depends only on x and wanders across
				// the band along its length.
				double centre = 0.45 * (fbm(x / 70.0, 3, 71) - 0.5);
				double strand = fbm(x / 90.0, y / 9.0, 73);
				double fine = fbm(x / 20.0, y / 5.0, 79);
				double across = step01((0.8 - Math.abs(v - centre) - 0.5 * (strand - 0.5)) / 0.55);
				// sin(pi*u)^0.7 drives both ends to zero.
				c.a[(WISP.y + y) * SIZE + WISP.x + x] = (float) (across * Math.pow(Math.sin(Math.PI * u), 0.7)
						* clamp01Soft(0.3 + 0.9 * strand * (0.6 + 0.8 * fine)));
			}
	}

	/** Broken crepuscular rays: nine wandering lines over a faint haze. */
	private static void rays(Canvas c) {
		for (int y = 0; y < RAYS.h; y++)
			for (int x = 0; x < RAYS.w; x++) {
				double u = (x + 0.5) / RAYS.w, v = (y + 0.5) / RAYS.h;
				double lines = 0;
				for (int k = 0; k < 9; k++) {
					// Position and width come from lattice(k, ...) alone, so each of the nine rays
					// keeps the same place every run, within 0.08..0.92 plus a small sway along v.
					double centre = 0.08 + 0.84 * lattice(k, 3, 83) + 0.02 * Math.sin(v * 5 + k);
					double width = 0.012 + 0.03 * lattice(k, 5, 83);
					double d = (u - centre) / width;
					lines = Math.max(lines, Math.exp(-d * d) * (0.35 + 0.65 * vnoise(v * 3.5 + k * 7.1, k, 89)));
				}
				double haze = 0.5 * fbm(x / 9.0, y / 70.0, 97);
				// sin(pi*u)^1.3 fades the left and right edges to zero.
				c.a[(RAYS.y + y) * SIZE + RAYS.x + x] = (float) (Math.pow(Math.sin(Math.PI * u), 1.3)
						* clamp01Soft(0.12 + haze * 0.5 + 0.8 * lines));
			}
	}

	/** Deterministic lattice hash in [0,1). */
	private static double lattice(int x, int y, int salt) {
		double h = Math.sin(x * 127.1 + y * 311.7 + salt * 74.7) * 43758.5453;
		// Subtracting the floor keeps the fractional part, so the result always lies in [0,1) and
		// depends only on its inputs.
		return h - Math.floor(h);
	}

	// Smoothly interpolated value noise over the lattice hash.
	private static double vnoise(double x, double y, int salt) {
		// Math.floor rather than a cast keeps the cells correct for negative inputs.
		int ix = (int) Math.floor(x), iy = (int) Math.floor(y);
		double fx = x - ix, fy = y - iy;
		fx = fx * fx * (3 - 2 * fx);
		fy = fy * fy * (3 - 2 * fy);
		double a = lattice(ix, iy, salt), b = lattice(ix + 1, iy, salt);
		double d = lattice(ix, iy + 1, salt), e = lattice(ix + 1, iy + 1, salt);
		// Expanded bilinear blend of the four corner hashes with smoothstep weights: fx=fy=0
		// returns a, fx=1 and fy=0 returns b, both 1 returns e.
		return a + (b - a) * fx + (d - a) * fy + (a - b - d + e) * fx * fy;
	}

	// An inward coil of constant stroke width.
	private static void curl(Canvas c, double cx, double cy, double r, double a0, int dir, double turns, double w) {
		// 48 samples per turn; the radius shrinks to 18% of r by the end.
		int n = (int) (turns * 48);
		double[] pts = new double[2 * (n + 1)];
		for (int i = 0; i <= n; i++) {
			double t = (double) i / n;
			double rr = r * (1 - 0.82 * t * t * (1.2 - 0.2 * t));
			double a = a0 + dir * turns * Tau * t;
			pts[2 * i] = cx + rr * Math.cos(a);
			pts[2 * i + 1] = cy + rr * Math.sin(a);
		}
		c.poly(pts, w);
	}

	/**
	 * Rasterises strokes by distance to segment, clipped to the current region. In a wrapping
	 * region every stroke is also drawn one period to either side so the strip tiles in x.
	 */
	private static final class Canvas {
		/**
		 * One coverage value per atlas pixel, starting at 0.
		 */
		final float[] a = new float[SIZE * SIZE];
		private int cx0, cy0, cx1, cy1;
		private boolean wrap;
		private int period;

		/**
		 * Must be called before each stroked region is drawn. The bounds, wrap and period stay in
		 * force until the next call, and the per-pixel fills ignore them.
		 */
		void clip(Region r, boolean wrapX) {
			cx0 = r.x;
			cy0 = r.y + 1;
			cx1 = r.x + r.w;
			cy1 = r.y + r.h - 1; // keep one free row top and bottom
			wrap = wrapX;
			period = r.w;
		}

		void line(double x0, double y0, double x1, double y1, double w) {
			poly(new double[] { x0, y0, x1, y1 }, w);
		}

		void dot(double x, double y, double r) {
			// A 0.01-px segment of width 2r, which renders as a disc of radius r.
			poly(new double[] { x, y, x + 0.01, y }, r * 2);
		}

		void arc(double cx, double cy, double r, double a0, double a1, double w) {
			// Roughly one segment per 1.5 px of arc, at least 8; the r=122 seal ring gets about
			// 511.
			int n = Math.max(8, (int) (Math.abs(a1 - a0) * r / 1.5));
			double[] p = new double[2 * (n + 1)];
			for (int i = 0; i <= n; i++) {
				double t = a0 + (a1 - a0) * i / n;
				p[2 * i] = cx + r * Math.cos(t);
				p[2 * i + 1] = cy + r * Math.sin(t);
			}
			poly(p, w);
		}

		void poly(double[] p, double w) {
			poly(p, w, w);
		}

		void poly(double[] p, double w, double wEnd) {
			// Without wrap only offset 0 is drawn; with wrap the stroke is also drawn shifted by
			// one period left and right.
			for (int off = wrap ? -1 : 0; off <= (wrap ? 1 : 0); off++) {
				double dx = off * (double) period;
				double reach = Math.max(w, wEnd) / 2 + 4;
				double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE,
						maxY = -Double.MAX_VALUE;
				for (int i = 0; i < p.length; i += 2) {
					minX = Math.min(minX, p[i] + dx);
					maxX = Math.max(maxX, p[i] + dx);
					minY = Math.min(minY, p[i + 1]);
					maxY = Math.max(maxY, p[i + 1]);
				}
				// The search box is the stroke's bounds grown by reach plus 4 more pixels, then
				// clamped to the clip rectangle; an empty box skips this offset.
				int xa = Math.max(cx0, (int) Math.floor(minX - reach - 4)), xb = Math.min(cx1 - 1,
						(int) Math.ceil(maxX + reach + 4));
				int ya = Math.max(cy0, (int) Math.floor(minY - reach - 4)), yb = Math.min(cy1 - 1,
						(int) Math.ceil(maxY + reach + 4));
				if (xa > xb || ya > yb)
					continue;

				for (int y = ya; y <= yb; y++)
					for (int x = xa; x <= xb; x++) {
						double d = Double.MAX_VALUE;
						int segs = p.length / 2 - 1;
						// Segments whose own box lies farther than reach from the pixel centre are
						// skipped. A pixel out of reach of every segment keeps d at MAX_VALUE and
						// gets 0, which cuts the halo off about 4 px out.
						for (int i = 0; i + 3 < p.length; i += 2) {
							if (Math.min(p[i], p[i + 2]) + dx - reach > x + 0.5
									|| Math.max(p[i], p[i + 2]) + dx + reach < x + 0.5
									|| Math.min(p[i + 1], p[i + 3]) - reach > y + 0.5
									|| Math.max(p[i + 1], p[i + 3]) + reach < y + 0.5)
								continue;
							// Width is interpolated by segment index: with three segments, w=6.4
							// and wEnd=2.4 give 6.4, 4.4 and 2.4.
							double wi = segs <= 1 ? w : w + (wEnd - w) * (i / 2) / (segs - 1);
							d = Math.min(d, distance(x + 0.5, y + 0.5, p[i] + dx, p[i + 1], p[i + 2] + dx, p[i + 3])
									- wi / 2);
						}
						// d is the signed distance to the stroke edge, negative inside. Coverage
						// is 1 from 0.4 px inside the edge and falls to 0 at 0.6 px outside;
						// beyond that a faint halo takes over, 0.3 at the edge and about 0.04 at 3
						// px.
						double core = Math.max(0, Math.min(1, 0.6 - d));
						double out = Math.max(0, d);
						float v = (float) Math.max(core, 0.3 * Math.exp(-out * out / 4.5));
						// max rather than sum, so crossings and overlapping marks do not brighten
						if (v > a[y * SIZE + x])
							a[y * SIZE + x] = v;
					}
			}
		}

		private static double distance(double px, double py, double ax, double ay, double bx, double by) {
			double vx = bx - ax, vy = by - ay;
			double len = vx * vx + vy * vy;
			// The pixel is projected onto the segment with t clamped to 0..1; a near-zero-length
			// segment is treated as the single point a.
			double t = len < 1e-9 ? 0 : Math.max(0, Math.min(1, ((px - ax) * vx + (py - ay) * vy) / len));
			return Math.hypot(px - (ax + t * vx), py - (ay + t * vy));
		}
	}
}
