/* Stand-in for Minecraft's Fluid (cannot be had here): a kind of fluid. */
package net.minecraft.world.level.material;

public abstract class Fluid {
}
