/* Stand-in for Minecraft's ClipContext (cannot be had here): a ray from one point to another, and which blocks and fluids stop it. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    /** Which shape of a block stops the ray. */
    public enum Block { COLLIDER, OUTLINE, VISUAL }
    /** Which fluids stop the ray. */
    public enum Fluid { NONE, SOURCE_ONLY, ANY }

    private final Vec3 from, to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return block == Block.COLLIDER ? state.getCollisionShape(level, pos) : state.getShape(level, pos);
    }
    /** Whether the ray stops in this block: at its shape, or at a fluid the context counts. */
    public boolean stops(BlockState state, BlockGetter level, BlockPos pos) {
        if (!getBlockShape(state, level, pos).isEmpty()) return true;
        return fluid != Fluid.NONE && !state.getFluidState().isEmpty();
    }
}
