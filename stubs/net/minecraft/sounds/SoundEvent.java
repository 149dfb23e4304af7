/* Stand-in for Minecraft's SoundEvent (cannot be had here): a sound, known by the identifier it is played by. */
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvent {
    private final Identifier location;

    private SoundEvent(Identifier location) { this.location = location; }

    /** A sound with no fixed range: how far it carries follows the volume it is played at. */
    public static SoundEvent createVariableRangeEvent(Identifier location) { return new SoundEvent(location); }

    public Identifier location() { return location; }
    @Override public String toString() { return "SoundEvent[" + location + "]"; }
}
