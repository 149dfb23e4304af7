/* Stand-in for Minecraft's ValueInput (cannot be had here): where an entity reads its saved values. */
package net.minecraft.world.level.storage;

public interface ValueInput {
    int getIntOr(String key, int fallback);
    boolean getBooleanOr(String key, boolean fallback);
}
