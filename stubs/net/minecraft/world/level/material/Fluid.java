/* Stand-in for Minecraft's Fluid (not served by any registry): a kind of fluid. */
package net.minecraft.world.level.material;

public abstract class Fluid {
}
