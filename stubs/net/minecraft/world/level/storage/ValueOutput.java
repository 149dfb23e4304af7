/* Stand-in for Minecraft's ValueOutput (cannot be had here): where an entity writes its saved values. */
package net.minecraft.world.level.storage;

public interface ValueOutput {
    void putInt(String key, int value);
    void putBoolean(String key, boolean value);
}
