/*
 * A straight-flying projectile that leaves a cyan dust and reverse-portal trail. On the server,
 * its first block or entity hit queues a ShockwaveSlicer calamity detonation at the impact point,
 * with a radius chosen by its charge level. The charge level is synced entity data clamped to 1–3.
 * Charge and age are saved so that a reloaded orb keeps its blast radius and the rest of its
 * lifetime. The server discards the orb after 200 ticks whether or not it has hit anything.
 */
package net.synenor.entity;

import net.synenor.SyneNorMod;
import net.synenor.skill.ShockwaveSlicer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class ArcaneOrbEntity extends Projectile {
    /**
     * Synced data, so both the client and the server copies read the same charge.
     */
    private static final EntityDataAccessor<Integer> CHARGE_LEVEL =
        SynchedEntityData.defineId(ArcaneOrbEntity.class, EntityDataSerializers.INT);

    // Required constructor for entity registration
    public ArcaneOrbEntity(EntityType<? extends Projectile> entityType, Level world) {
        super(entityType, world);
        this.noPhysics = false;
    }

    public ArcaneOrbEntity(Level world, LivingEntity shooter, int chargeLevel) {
        super(SyneNorMod.ARCANE_ORB_ENTITY_TYPE, world);
        this.setOwner(shooter);
        this.setChargeLevel(chargeLevel);
        this.noPhysics = false;
    }

    public void setChargeLevel(int level) {
        // Out-of-range input is clamped, not rejected: 0 becomes 1 and 5 becomes 3.
        this.entityData.set(CHARGE_LEVEL, Math.clamp(level, 1, 3));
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
        // The tick counter is saved as "Age", so after a reload the 200-tick lifetime and the
        // 5-tick owner grace carry on instead of restarting.
        view.putInt("Age", this.tickCount);
    }

    @Override
    protected void readAdditionalSaveData(final ValueInput view) {
        super.readAdditionalSaveData(view);
        this.setChargeLevel(view.getIntOr("ChargeLevel", 1));
        this.tickCount = view.getIntOr("Age", 0);
    }

    @Override
    public void tick() {
        super.tick();

        // Velocity is read before the collision test; the position is advanced by it only if
        // nothing was hit this tick.
        Vec3 velocity = this.getDeltaMovement();

        // Check for block and entity collisions
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);

        // On a hit the method returns early, so the orb neither moves nor emits trail particles on
        // its impact tick.
        if (hitResult.getType() != HitResult.Type.MISS) {
            this.onHit(hitResult);
            return;
        }

        // Manually advance position by the current velocity
        this.setPos(this.getX() + velocity.x, this.getY() + velocity.y, this.getZ() + velocity.z);

        // The client spawns local particles. The server broadcasts its own 4 dust and 3 portal
        // particles, and only the server enforces the lifetime.
        if (this.level().isClientSide()) {
            // Client-side trail effects
            this.level().addParticle(
                new DustParticleOptions(ARGB.colorFromVector3f(new Vector3f(0.0f, 0.94f, 1.0f)), 1.3f),
                this.getX(), this.getY(), this.getZ(), 0, 0, 0
            );
            this.level().addParticle(ParticleTypes.REVERSE_PORTAL,
                this.getX(), this.getY(), this.getZ(), 0, 0, 0);
        } else {
            ServerLevel sw = (ServerLevel) this.level();
            sw.sendParticles(new DustParticleOptions(ARGB.colorFromVector3f(new Vector3f(0.0f, 0.94f, 1.0f)), 1.2f),
                    this.getX(), this.getY(), this.getZ(),
                    4, 0.1, 0.1, 0.1, 0);
            sw.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    this.getX(), this.getY(), this.getZ(),
                    3, 0.1, 0.1, 0.1, 0.02);

            // 200 ticks is 10 seconds at the standard 20 ticks per second.
            if (this.tickCount > 200) {
                this.discard();
            }
        }
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Don't hit the owner during the first few ticks after launch
        if (entity == this.getOwner() && this.tickCount < 5) {
            return false;
        }
        return super.canHitEntity(entity);
    }

    @Override
    protected void onHit(HitResult hitResult) {
        super.onHit(hitResult);

        if (!this.level().isClientSide()) {
            // Determine radius based on charge level
            double radius = switch (getChargeLevel()) {
                case 1 -> 5.0;
                case 2 -> 10.0;
                default -> 16.0;
            };

            // Get impact position - works for both block and entity hits
            BlockPos hitPos = hitResult instanceof BlockHitResult blockHit
                ? blockHit.getBlockPos()
                : this.blockPosition();

            // A non-player owner, or no owner at all, passes null to the detonation.
            ServerPlayer serverPlayer = this.getOwner() instanceof ServerPlayer sp
                ? sp
                : null;

            // Queue the calamity detonation at the impact point
            ShockwaveSlicer.queueCalamityDetonation(
                (ServerLevel) this.level(),
                hitPos,
                radius,
                serverPlayer
            );

            // The orb is discarded on the server only after the detonation has been queued.
            this.discard();
        }
    }

}
