/* Stand-in for Minecraft's InteractionResult (not served by any registry): how an item use or attack turned out. */
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME, FAIL, PASS;
}
