/* Stand-in for Minecraft's ValueOutput (not served by any registry): where an entity writes its saved values. */
package net.minecraft.world.level.storage;

public interface ValueOutput {
    void putInt(String key, int value);
    void putBoolean(String key, boolean value);
}
