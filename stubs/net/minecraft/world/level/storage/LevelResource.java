/* Stand-in for Minecraft's LevelResource (cannot be had here): a named place inside the world folder. */
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource PLAYER_ADVANCEMENTS_DIR = new LevelResource("advancements");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
}
