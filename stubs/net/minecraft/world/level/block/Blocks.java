/* Stand-in for Minecraft's Blocks (cannot be had here): the blocks the flat world and SyneNor use, registered by name. */
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block.Kind;

public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", Kind.AIR, 0f);
    public static final Block STONE = register("stone", Kind.SOLID, 1.5f);
    public static final Block DIRT = register("dirt", Kind.SOLID, 0.5f);
    public static final Block GRASS_BLOCK = register("grass_block", Kind.SOLID, 0.6f);
    public static final Block BEDROCK = register("bedrock", Kind.SOLID, -1f);
    /**
     * Water here has levels 0 to 7 only and lava has no level at all, while the game's liquid
     * blocks carry a level of 0 to 15.
     */
    public static final Block WATER = Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace("water"),
            new Block(Kind.FLUID, 100f, false, java.util.Set.of(), net.minecraft.world.level.material.FlowingFluid.LEVEL));
    public static final Block LAVA = register("lava", Kind.FLUID, 100f);
    public static final Block FIRE = register("fire", Kind.PASSABLE, 0f);
    public static final Block BARRIER = register("barrier", Kind.SOLID, -1f);
    public static final Block ANDESITE = register("andesite", Kind.SOLID, 1.5f);
    public static final Block TUFF = register("tuff", Kind.SOLID, 1.5f);
    public static final Block DEEPSLATE = register("deepslate", Kind.SOLID, 3f);
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", Kind.SOLID, 3.5f);
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", Kind.SOLID, 3.5f);
    public static final Block COBBLESTONE = register("cobblestone", Kind.SOLID, 2f);
    public static final Block COARSE_DIRT = register("coarse_dirt", Kind.SOLID, 0.5f);
    public static final Block BASALT = register("basalt", Kind.SOLID, 1.25f);
    public static final Block SMOOTH_BASALT = register("smooth_basalt", Kind.SOLID, 1.25f);
    public static final Block BLACKSTONE = register("blackstone", Kind.SOLID, 1.5f);
    public static final Block MAGMA_BLOCK = register("magma_block", Kind.SOLID, 0.5f);
    public static final Block OBSIDIAN = register("obsidian", Kind.SOLID, 50f);
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", Kind.SOLID, 50f);
    public static final Block AMETHYST_BLOCK = register("amethyst_block", Kind.SOLID, 1.5f);
    public static final Block PURPUR_BLOCK = register("purpur_block", Kind.SOLID, 1.5f);
    /**
     * This is a plain block here, so it is not a FallingBlock as the game's dragon egg is.
     */
    public static final Block DRAGON_EGG = register("dragon_egg", Kind.SOLID, 3f);
    public static final Block END_PORTAL = register("end_portal", Kind.PASSABLE, -1f);
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", Kind.SOLID, -1f);
    public static final Block NETHER_PORTAL = register("nether_portal", Kind.PASSABLE, -1f);
    public static final Colored CONCRETE = new Colored("concrete", 1.8f);
    public static final Colored DYED_TERRACOTTA = new Colored("terracotta", 1.25f);

    private static Block register(String name, Kind kind, float destroySpeed) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(name), new Block(kind, destroySpeed));
    }

    /** A block that comes in dye colours; only the colours SyneNor names are made. */
    public static final class Colored {
        private final Block purple;

        private Colored(String name, float destroySpeed) { purple = register("purple_" + name, Kind.SOLID, destroySpeed); }

        public Block purple() { return purple; }
    }

    /** Touched by BuiltInRegistries so that every block is registered before the registry is read. */
    public static void bootstrap() {}
}
