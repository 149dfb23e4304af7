/*
 * Stand-in for Minecraft's Entity (cannot be had here): a thing in a level with an id, a
 * position, a velocity, a facing, a box, tags and synced data. The level ticks it; move() walks it
 * through the level's solid blocks one axis at a time.
 */
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private final Set<String> tags = new HashSet<>();
    private Vec3 position = Vec3.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float xRot, yRot;
    private boolean removed, onGround, noGravity;
    private Entity vehicle;
    protected final SynchedEntityData entityData;

    public int tickCount;
    public boolean noPhysics;
    public double fallDistance;
    public float yRotO;
    /** Set when the velocity changed on the server and must be sent to the client. */
    public boolean syncVelocity;
    public boolean horizontalCollision, verticalCollision, verticalCollisionBelow;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    protected void addAdditionalSaveData(ValueOutput output) {}
    protected void readAdditionalSaveData(ValueInput input) {}

    /** One game tick; the level counts tickCount before calling it. */
    public void tick() {}

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    /** The id the server gave the entity, which a client copy of it carries. */
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Set<String> entityTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }

    public Vec3 position() { return position; }
    public Vec3 getPosition(float partialTick) { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public BlockPos blockPosition() { return BlockPos.containing(position); }
    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }
    public void setPos(Vec3 p) { position = p; }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    public float getEyeHeight() { return getBbHeight() * 0.85f; }
    public double getEyeY() { return position.y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(position.x, getEyeY(), position.z); }
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }
    public float getBbWidth() { return type != null ? type.getWidth() : 0.6f; }
    public float getBbHeight() { return type != null ? type.getHeight() : 1.8f; }
    public float getPickRadius() { return 0f; }
    public AABB getBoundingBox() {
        double w = getBbWidth() / 2;
        return new AABB(position.x - w, position.y, position.z - w, position.x + w, position.y + getBbHeight(), position.z + w);
    }
    public double distanceToSqr(Vec3 p) { return position.distanceToSqr(p); }
    public double distanceToSqr(double x, double y, double z) { return position.distanceToSqr(x, y, z); }
    public double distanceToSqr(Entity e) { return position.distanceToSqr(e.position); }
    public float distanceTo(Entity e) { return (float) position.distanceTo(e.position); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public void push(double x, double y, double z) { deltaMovement = deltaMovement.add(x, y, z); }
    public void push(Vec3 v) { push(v.x, v.y, v.z); }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean b) { noGravity = b; }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean b) { onGround = b; }

    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public void setXRot(float r) { xRot = Math.max(-90f, Math.min(90f, r)); }
    public void setYRot(float r) { yRot = r; }
    /** Turns by mouse-like deltas: 0.15 degrees per unit. */
    public void turn(double dYaw, double dPitch) {
        setXRot(xRot + (float) dPitch * 0.15f);
        setYRot(yRot + (float) dYaw * 0.15f);
    }
    public Vec3 getViewVector(float partialTick) { return Vec3.directionFromRotation(xRot, yRot); }
    public Vec3 getLookAngle() { return getViewVector(1f); }
    /** The block the entity looks at within range, or a miss at the end of the range. */
    public net.minecraft.world.phys.HitResult pick(double range, float partialTick, boolean fluids) {
        Vec3 eye = getEyePosition(partialTick);
        return level.clip(new net.minecraft.world.level.ClipContext(eye, eye.add(getViewVector(partialTick).scale(range)),
                net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    /**
     * Moves by the vector, stopping at solid blocks: each axis is moved on its own (Y first) and
     * cut short where the box would enter a block. First the entity may back off from an edge.
     */
    public void move(MoverType mover, Vec3 by) {
        if (noPhysics || level == null) {
            setPos(position.add(by));
            return;
        }
        by = maybeBackOffFromEdge(by, mover);
        AABB box = getBoundingBox();
        double dy = clipAxis(box, 1, by.y);
        box = box.move(0, dy, 0);
        double dx = clipAxis(box, 0, by.x);
        box = box.move(dx, 0, 0);
        double dz = clipAxis(box, 2, by.z);
        setPos(position.add(dx, dy, dz));
        verticalCollision = dy != by.y;
        verticalCollisionBelow = verticalCollision && by.y < 0;
        horizontalCollision = dx != by.x || dz != by.z;
        onGround = verticalCollisionBelow;
        if (verticalCollision) deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
        if (dx != by.x) deltaMovement = new Vec3(0, deltaMovement.y, deltaMovement.z);
        if (dz != by.z) deltaMovement = new Vec3(deltaMovement.x, deltaMovement.y, 0);
    }

    /** The move an entity makes near an edge: the same move; a sneaking player stops short of the edge (Player). */
    protected Vec3 maybeBackOffFromEdge(Vec3 movement, MoverType mover) { return movement; }

    private double clipAxis(AABB box, int axis, double d) {
        if (d == 0) return 0;
        double step = Math.signum(d) * Math.min(Math.abs(d), 0.25), moved = 0;
        while (Math.abs(moved) < Math.abs(d)) {
            double next = Math.abs(moved + step) > Math.abs(d) ? d : moved + step;
            AABB test = box.move(axis == 0 ? next : 0, axis == 1 ? next : 0, axis == 2 ? next : 0);
            if (level.collidesWithBlocks(test)) return moved;
            moved = next;
        }
        return moved;
    }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public boolean isSpectator() { return false; }
    public boolean isPickable() { return !removed; }
    public boolean fireImmune() { return false; }
    public boolean isShiftKeyDown() { return false; }
    public boolean isSprinting() { return false; }
    public boolean isSwimming() { return false; }
    /** Crouching follows sneaking; nothing here is invisible (no invisibility effect is shown). */
    public boolean isCrouching() { return isShiftKeyDown(); }
    public boolean isInvisible() { return false; }
    public void discard() { removed = true; }

    public boolean isPassenger() { return vehicle != null; }
    public boolean isPassengerOfSameVehicle(Entity e) { return vehicle != null && vehicle == e.vehicle; }

    @Override public String toString() {
        return getClass().getSimpleName() + "#" + id + String.format("[%.1f, %.1f, %.1f]", getX(), getY(), getZ());
    }
}
