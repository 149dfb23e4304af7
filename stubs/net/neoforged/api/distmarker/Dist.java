/* Stand-in for NeoForge's Dist (cannot be had here): which side the game runs as. */
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() { return this == CLIENT; }
}
