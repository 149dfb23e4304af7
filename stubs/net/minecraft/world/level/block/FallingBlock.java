/* Stand-in for Minecraft's FallingBlock (cannot be had here): a kind of block the mod tells apart by its class. */
package net.minecraft.world.level.block;

public class FallingBlock extends Block {
    public FallingBlock(Kind kind, float destroySpeed) { super(kind, destroySpeed); }
}
