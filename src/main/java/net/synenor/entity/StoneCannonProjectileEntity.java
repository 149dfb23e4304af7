/*
 * A stone-cannon projectile with a synced charge level clamped to 1–4, which hands every impact to
 * StoneCannonManager. Each server tick it is discarded once it passes 240 ticks or is nearly
 * stopped. Otherwise it ray-traces the tick's movement, and on a hit snaps to the hit point, calls
 * the manager, and is discarded. When nothing is hit it moves by its velocity on both sides and
 * leaves a dust trail, with extra sparks at charge 3 and above. The terrain-damage flag is saved;
 * the set of hit entities is not.
 */
package net.synenor.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.synenor.SyneNorMod;
import net.synenor.skill.StoneCannonManager;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class StoneCannonProjectileEntity extends Projectile {
    private static final EntityDataAccessor<Integer> CHARGE_LEVEL =
            SynchedEntityData.defineId(StoneCannonProjectileEntity.class, EntityDataSerializers.INT);

    /**
     * Holds the UUIDs of living targets already hit. It is not saved, so it is empty after a
     * reload.
     */
    private final Set<UUID> hitEntities = new HashSet<>();
    private boolean allowTerrainDamage = true;

    public boolean allowsTerrainDamage() {
        return allowTerrainDamage;
    }

    public void setAllowTerrainDamage(boolean allow) {
        this.allowTerrainDamage = allow;
    }

    /**
     * Returns false when this target was already recorded, letting a caller skip repeat hits on
     * the same entity.
     */
    public boolean markHit(LivingEntity target) {
        return hitEntities.add(target.getUUID());
    }

    public StoneCannonProjectileEntity(EntityType<? extends Projectile> entityType, Level world) {
        super(entityType, world);
        this.noPhysics = false;
    }

    public StoneCannonProjectileEntity(Level world, LivingEntity shooter, int chargeLevel) {
        super(SyneNorMod.STONE_CANNON_ENTITY_TYPE, world);
        this.setOwner(shooter);
        this.setChargeLevel(chargeLevel);
        this.noPhysics = false;
    }

    public void setChargeLevel(int level) {
        // Out-of-range input is clamped: 0 becomes 1 and 7 becomes 4.
        this.entityData.set(CHARGE_LEVEL, Math.max(1, Math.min(4, level)));
    }

    public int getChargeLevel() {
        return this.entityData.get(CHARGE_LEVEL);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(CHARGE_LEVEL, 1);
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput view) {
        super.addAdditionalSaveData(view);
        view.putInt("ChargeLevel", this.getChargeLevel());
        view.putBoolean("AllowTerrainDamage", allowTerrainDamage);
        view.putInt("Age", this.tickCount);
    }

    @Override
    protected void readAdditionalSaveData(final ValueInput view) {
        super.readAdditionalSaveData(view);
        this.setChargeLevel(view.getIntOr("ChargeLevel", 1));
        // A missing key defaults to true, which matches the field's initial value.
        allowTerrainDamage = view.getBooleanOr("AllowTerrainDamage", true);
        this.tickCount = view.getIntOr("Age", 0);
    }

    @Override
    public void tick() {
        super.tick();

        Vec3 velocity = this.getDeltaMovement();
        Vec3 before = this.position();
        Vec3 after = before.add(velocity);

        if (!this.level().isClientSide()) {
            // The projectile lives up to 240 ticks, twice the limit of the dominion block. A
            // squared speed under 0.001 (about 0.032 blocks per tick) also ends it.
            if (this.tickCount > 240 || velocity.lengthSqr() < 0.001) {
                this.discard();
                return;
            }

            // Ray along this tick's movement; any hit is handed to StoneCannonManager
            HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hitResult.getType() != HitResult.Type.MISS) {
                this.setPos(hitResult.getLocation());
                StoneCannonManager.onProjectileImpact(this, hitResult);
                this.discard();
                return;
            }
        }

        // On the client this always runs; on the server it runs only when the ray missed.
        this.setPos(after);

        double speed = velocity.length();
        // Dust is emitted once per tick, only on the server and only when moving faster than 0.05
        // blocks per tick.
        if (speed > 0.05 && !this.level().isClientSide()) {
            ServerLevel world = (ServerLevel) this.level();
            world.sendParticles(new DustParticleOptions(ARGB.colorFromVector3f(new Vector3f(0.82f, 0.78f, 0.65f)), 1.0f),
                    this.getX(), this.getY(), this.getZ(), 1, 0.05, 0.05, 0.05, 0.0);
            // Sparks are added at charge 3 or 4, on even ticks only.
            if (getChargeLevel() >= 3 && this.tickCount % 2 == 0) {
                world.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        this.getX(), this.getY(), this.getZ(), 2, 0.08, 0.08, 0.08, 0.02);
            }
        }
    }
}
