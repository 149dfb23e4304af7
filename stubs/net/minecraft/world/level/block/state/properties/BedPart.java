/* Stand-in for Minecraft's BedPart (cannot be had here): the head or foot of a bed. */
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD, FOOT;

    @Override public String toString() { return name().toLowerCase(); }
}
