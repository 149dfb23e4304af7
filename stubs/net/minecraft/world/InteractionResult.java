/* Stand-in for Minecraft's InteractionResult (cannot be had here): how an item use or attack turned out. */
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, FAIL, PASS;
}
