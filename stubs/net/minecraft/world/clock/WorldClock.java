/* Stand-in for Minecraft's WorldClock (cannot be had here): a clock a dimension keeps its time of day by, known through a holder. */
package net.minecraft.world.clock;

public final class WorldClock {}
