/* Stand-in for Minecraft's DeltaTracker (cannot be had here): how far the current frame is into the game tick. */
package net.minecraft.client;

public interface DeltaTracker {
    /** The fraction of the tick that has passed, 0 to 1. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
