/* Stand-in for Minecraft's FallingBlockEntity (cannot be had here): a block falling under gravity that turns back into a block where it lands. */
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class FallingBlockEntity extends Entity {
    public static final EntityType<FallingBlockEntity> TYPE = new EntityType<>((t, l) -> new FallingBlockEntity(l, Blocks.STONE.defaultBlockState()), MobCategory.MISC, 0.98f, 0.98f);
    private final BlockState state;
    public boolean dropItem = true;

    private FallingBlockEntity(Level level, BlockState state) {
        super(TYPE, level);
        this.state = state;
    }

    /** Takes the block out of the level at pos and adds it as a falling entity. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity e = new FallingBlockEntity(level, state);
        e.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.addFreshEntity(e);
        return e;
    }

    public BlockState getBlockState() { return state; }

    @Override public void tick() {
        setDeltaMovement(getDeltaMovement().add(0, -0.04, 0));
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (onGround()) {
            BlockPos at = blockPosition();
            if (level().getBlockState(at).canBeReplaced()) level().setBlock(at, state, 3);
            discard();
        } else if (tickCount > 600 || getY() < level().getMinY()) {
            discard();
        }
    }
}
