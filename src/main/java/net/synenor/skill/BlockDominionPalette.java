/*
 * Turns sampled block identities into one of five colour palettes. classifyBlockPath matches a
 * lowercase registry path against keyword groups in a fixed order. resolvePaths tallies those
 * classifications and applies a weight threshold, and resolveStates converts block states to
 * registry paths before handing them to resolvePaths. Every empty, null or unmatched input falls
 * back to SOVEREIGN_GOLD. All methods are static and hold no state.
 */
package net.synenor.skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Maps scanned block types onto an Energy Dominion palette and picks the prevailing one.
 *
 * <p>Each palette carries primary, hot, dark and mid RGB tones plus a hex accent colour.
 */
public enum BlockDominionPalette {
    SOVEREIGN_GOLD(248, 206, 84, 255, 240, 174, 30, 22, 14, 148, 108, 38, 0xEBC64E),
    AMETHYST_ROYAL(202, 108, 255, 246, 214, 255, 24, 12, 42, 128, 56, 186, 0xCA6CFF),
    INFERNO_OBSIDIAN(255, 106, 44, 255, 224, 144, 24, 12, 10, 172, 54, 22, 0xFF6A2C),
    FROST_PRISMARINE(84, 218, 255, 224, 250, 255, 12, 30, 44, 42, 138, 176, 0x54DAFF),
    EMERALD_VERDANT(74, 238, 148, 214, 255, 228, 12, 32, 20, 40, 144, 86, 0x4AEE94);

    /**
     * Every channel value given in the constants lies between 0 and 255. hexAccent is a separately
     * supplied packed colour; the constructor stores it as given and never computes it from the
     * channel fields.
     */
    public final int primaryR;
    public final int primaryG;
    public final int primaryB;
    public final int hotR;
    public final int hotG;
    public final int hotB;
    public final int darkR;
    public final int darkG;
    public final int darkB;
    public final int midR;
    public final int midG;
    public final int midB;
    public final int hexAccent;

    BlockDominionPalette(int primaryR, int primaryG, int primaryB, int hotR, int hotG, int hotB,
                         int darkR, int darkG, int darkB, int midR, int midG, int midB, int hexAccent) {
        this.primaryR = primaryR;
        this.primaryG = primaryG;
        this.primaryB = primaryB;
        this.hotR = hotR;
        this.hotG = hotG;
        this.hotB = hotB;
        this.darkR = darkR;
        this.darkG = darkG;
        this.darkB = darkB;
        this.midR = midR;
        this.midG = midG;
        this.midB = midB;
        this.hexAccent = hexAccent;
    }

    /** Classifies a block resource path (e.g. {@code "gold_block"}) to a palette, or {@link #SOVEREIGN_GOLD}. */
    public static BlockDominionPalette classifyBlockPath(String path) {
        if (path == null || path.isEmpty()) {
            return SOVEREIGN_GOLD;
        }

        String p = path.toLowerCase(Locale.ROOT);

        // Purple is checked first, so "crying_obsidian" is not taken by the fire group's "obsidian".
        if (p.contains("amethyst")
            || p.contains("purpur")
            || p.contains("crying_obsidian")
            || p.contains("shulker")
            || p.contains("chorus")
            || p.contains("magenta")
            || p.contains("purple")) {
            return AMETHYST_ROYAL;
        }

        // Fire / heat / corruption; gilded blackstone stays out of this group.
        if (p.contains("magma")
            || p.contains("netherrack")
            || p.contains("nether_brick")
            || p.contains("obsidian")
            || p.contains("crimson")
            || p.contains("redstone")
            || p.contains("blaze")
            || p.contains("basalt")
            || p.contains("ancient_debris")
            || (p.contains("blackstone") && !p.contains("gilded"))) {
            return INFERNO_OBSIDIAN;
        }

        // Groups are tested in order and the first hit wins, so a path matching several groups
        // takes the earliest one; "packed_ice" lands here, while "mossy_cobblestone" matches
        // nothing before the green group.
        if (p.contains("ice")
            || p.contains("snow")
            || p.contains("prismarine")
            || p.contains("diamond")
            || p.contains("lapis")
            || p.contains("warped")
            || p.contains("sculk")
            || p.contains("oxidized")
            || p.contains("cyan")
            || p.contains("light_blue")) {
            return FROST_PRISMARINE;
        }

        // The green keyword needs a trailing underscore, so "green_concrete" matches but a path
        // that merely ends in "green" does not.
        if (p.contains("emerald")
            || p.contains("moss")
            || p.contains("slime")
            || p.contains("bamboo")
            || p.contains("leaves")
            || p.contains("cactus")
            || p.contains("lime")
            || p.contains("green_")) {
            return EMERALD_VERDANT;
        }

        // Everything else resolves to gold.
        return SOVEREIGN_GOLD;
    }

    /**
     * Resolves the dominant palette from sampled block paths: the most common non-gold palette
     * wins if it has enough weight, otherwise gold.
     */
    public static BlockDominionPalette resolvePaths(List<String> paths) {
        if (paths == null || paths.isEmpty()) {
            return SOVEREIGN_GOLD;
        }
        // One counter per constant, indexed by ordinal; null or empty entries are counted as gold
        // through classifyBlockPath.
        int[] counts = new int[BlockDominionPalette.values().length];
        for (String path : paths) {
            counts[classifyBlockPath(path).ordinal()]++;
        }
        // Worked threshold: with 5 samples ceil(1.5) = 2, so the floor of 3 applies and 3 of 5 are
        // needed. With 40 samples ceil(12.0) = 12 are needed, so 11 amethyst hits out of 40 still
        // resolve to gold.
        int total = paths.size();
        int bestIdx = SOVEREIGN_GOLD.ordinal();
        int bestCount = 0;
        // Starting at 1 skips SOVEREIGN_GOLD, whose ordinal is 0, so gold never competes. The
        // strict comparison lets the lowest-ordinal palette win a tie, and a scan with no non-gold
        // hits leaves bestIdx at gold.
        for (int i = 1; i < counts.length; i++) {
            if (counts[i] > bestCount) {
                bestCount = counts[i];
                bestIdx = i;
            }
        }
        // A detected palette needs real weight: at least 3 samples and ~30% of the scan,
        // otherwise the region counts as plain terrain and stays gold.
        if (bestIdx == SOVEREIGN_GOLD.ordinal()
            || bestCount < Math.max(3, (int) Math.ceil(total * 0.30))) {
            return SOVEREIGN_GOLD;
        }
        return BlockDominionPalette.values()[bestIdx];
    }

    /** Resolves from scanned block states via {@link BuiltInRegistries#BLOCK}. */
    public static BlockDominionPalette resolveStates(List<BlockState> states) {
        if (states == null || states.isEmpty()) {
            return SOVEREIGN_GOLD;
        }
        // Null states are skipped rather than counted, so the threshold in resolvePaths is
        // measured against non-null samples only.
        List<String> paths = new ArrayList<>(states.size());
        for (BlockState state : states) {
            if (state == null) {
                continue;
            }
            // getPath drops the namespace, so blocks from any namespace are matched on the same
            // keywords.
            paths.add(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath());
        }
        return resolvePaths(paths);
    }
}
