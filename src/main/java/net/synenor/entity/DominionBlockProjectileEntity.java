/*
 * A projectile that carries a block state and a volley flag, both synced to clients, and hands its
 * impact to BlockDominionManager. Each server tick it is first discarded if it is older than 120
 * ticks or almost stopped. Otherwise it ray-traces the movement for that tick; on a hit it snaps
 * to the hit point, calls the manager, and is discarded. When nothing is hit it moves by its
 * velocity on both sides, and the server emits particles of its block every other tick. Two fields
 * are not synced: the terrain-damage flag, which is saved, and the set of hit entities, which is
 * not.
 */
package net.synenor.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.synenor.SyneNorMod;
import net.synenor.skill.BlockDominionManager;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class DominionBlockProjectileEntity extends Projectile {
    private static final EntityDataAccessor<BlockState> BLOCK_STATE =
        SynchedEntityData.defineId(DominionBlockProjectileEntity.class, EntityDataSerializers.BLOCK_STATE);
    private static final EntityDataAccessor<Boolean> VOLLEY =
        SynchedEntityData.defineId(DominionBlockProjectileEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * This set is not written to save data, so a reloaded projectile starts with it empty.
     */
    private final Set<UUID> hitEntities = new HashSet<>();
    /**
     * Defaults to true, and a save that lacks the key also reads back as true.
     */
    private boolean allowTerrainDamage = true;

    public DominionBlockProjectileEntity(EntityType<? extends Projectile> entityType, Level level) {
        super(entityType, level);
        this.noPhysics = false;
    }

    public DominionBlockProjectileEntity(Level level, LivingEntity owner, BlockState blockState, boolean volley) {
        super(SyneNorMod.DOMINION_BLOCK_ENTITY_TYPE, level);
        this.setOwner(owner);
        this.setBlockState(blockState);
        this.setVolley(volley);
        this.noPhysics = false;
    }

    public boolean allowsTerrainDamage() {
        return allowTerrainDamage;
    }

    public void setAllowTerrainDamage(boolean allow) {
        this.allowTerrainDamage = allow;
    }

    /**
     * Returns true only the first time a given entity's UUID is recorded; repeat calls for the
     * same entity return false.
     */
    public boolean markHit(Entity entity) {
        return hitEntities.add(entity.getUUID());
    }

    public void setBlockState(BlockState blockState) {
        // Null or air is replaced by stone, so the synced value is always a visible block.
        this.entityData.set(BLOCK_STATE, blockState == null || blockState.isAir() ? Blocks.STONE.defaultBlockState() : blockState);
    }

    public BlockState getBlockState() {
        BlockState blockState = this.entityData.get(BLOCK_STATE);
        // The same fallback is applied on read, so callers never receive null or air.
        return blockState == null || blockState.isAir() ? Blocks.STONE.defaultBlockState() : blockState;
    }

    public void setVolley(boolean volley) {
        this.entityData.set(VOLLEY, volley);
    }

    public boolean isVolley() {
        return this.entityData.get(VOLLEY);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BLOCK_STATE, Blocks.STONE.defaultBlockState());
        builder.define(VOLLEY, false);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput nbt) {
        super.addAdditionalSaveData(nbt);
        // The state is stored as its numeric id. On read, a missing key yields -1, which leaves
        // the default stone in place.
        nbt.putInt("BlockStateId", Block.getId(this.getBlockState()));
        nbt.putBoolean("Volley", this.isVolley());
        nbt.putBoolean("AllowTerrainDamage", this.allowTerrainDamage);
        nbt.putInt("Age", this.tickCount);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput nbt) {
        super.readAdditionalSaveData(nbt);
        int stateId = nbt.getIntOr("BlockStateId", -1);
        if (stateId >= 0) {
            this.setBlockState(Block.stateById(stateId));
        }
        this.setVolley(nbt.getBooleanOr("Volley", false));
        this.allowTerrainDamage = nbt.getBooleanOr("AllowTerrainDamage", true);
        this.tickCount = nbt.getIntOr("Age", 0);
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 velocity = this.getDeltaMovement();
        Vec3 start = this.position();
        Vec3 end = start.add(velocity);

        if (!this.level().isClientSide()) {
            // A squared speed below 0.001 means moving less than about 0.032 blocks per tick; a
            // stalled projectile is removed rather than left hanging in the air.
            if (this.tickCount > 120 || velocity.lengthSqr() < 0.001) {
                this.discard();
                return;
            }

            HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, entity -> this.canHitEntity(entity));
            if (hit.getType() != HitResult.Type.MISS) {
                // The projectile snaps to the exact hit point before the manager runs, so the
                // impact is handled where the collision occurred, not one step short of it.
                this.setPos(hit.getLocation());
                BlockDominionManager.onProjectileImpact(this, hit);
                this.discard();
                return;
            }

            // Two block particles are sent on even ticks only, which halves the trail traffic.
            if (this.level() instanceof ServerLevel serverLevel && this.tickCount % 2 == 0) {
                serverLevel.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, this.getBlockState()),
                    this.getX(), this.getY(), this.getZ(), 2, 0.12, 0.12, 0.12, 0.04);
            }
        }

        // This line also runs on the client, which moves its copy locally. On the server it is
        // reached only when nothing was hit.
        this.setPos(end);
    }
}
