/* Stand-in for NeoForge's LevelEvent (cannot be had here): events about a level. */
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

public class LevelEvent extends Event {
    private final Level level;

    public LevelEvent(Level level) { this.level = level; }

    public Level getLevel() { return level; }

    /** The level was loaded. */
    public static class Load extends LevelEvent {
        public Load(Level level) { super(level); }
    }
}
