/* Stand-in for Minecraft's ClockNetworkState (cannot be had here): a clock's time as the server sends it: ticks so far, the part of the next tick, and how fast it runs. */
package net.minecraft.world.clock;

public record ClockNetworkState(long totalTicks, float partialTick, float rate) {}
