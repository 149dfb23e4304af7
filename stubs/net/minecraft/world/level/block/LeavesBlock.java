/* Stand-in for Minecraft's LeavesBlock (cannot be had here): a kind of block the mod tells apart by its class. */
package net.minecraft.world.level.block;

public class LeavesBlock extends Block {
    public LeavesBlock(Kind kind, float destroySpeed) { super(kind, destroySpeed); }
}
