/*
 * Stand-in for Minecraft's Camera (cannot be had here): where the view is and where it
 * faces. update places it at the eyes of the local player (behind them, 4 blocks back, when the
 * camera type is not first person); yaw 0 faces +Z and a positive pitch looks down, as for entities.
 * calculateFov gives the frame's field of view: the fov option.
 */
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot, yRot;
    private boolean detached;
    private Entity entity;
    private final Vector3f forwards = new Vector3f(0, 0, 1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(1, 0, 0);
    private final Quaternionf rotation = new Quaternionf();

    /** Follows the local player for this frame. */
    public void update(DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        entity = mc.player;
        detached = !mc.options.getCameraType().isFirstPerson();
        if (entity != null) alignWithEntity(deltaTracker.getGameTimeDeltaPartialTick(false));
    }

    protected void alignWithEntity(float partialTick) {
        setRotation(entity.getYRot(), entity.getXRot());
        Vec3 eyes = entity.getEyePosition(partialTick);
        setPosition(detached ? eyes.subtract(new Vec3(forwards).scale(4.0)) : eyes);
    }

    protected void setPosition(Vec3 position) { this.position = position; }

    /** The field of view of the frame, in degrees. */
    public float calculateFov(float partialTicks) { return Minecraft.getInstance().options.fov().get(); }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        Vec3 f = Vec3.directionFromRotation(xRot, yRot);
        Vec3 u = Vec3.directionFromRotation(xRot - 90.0F, yRot);
        forwards.set((float) f.x, (float) f.y, (float) f.z);
        up.set((float) u.x, (float) u.y, (float) u.z);
        up.cross(forwards, left);
        // Local +X to the right, +Y up and +Z back toward the viewer.
        Matrix3f basis = new Matrix3f(-left.x, -left.y, -left.z, up.x, up.y, up.z, -forwards.x, -forwards.y, -forwards.z);
        rotation.setFromNormalized(basis);
    }

    public Vec3 position() { return position; }
    public Vec3 getPosition() { return position; }
    public float xRot() { return xRot; }
    public float yRot() { return yRot; }
    public Entity entity() { return entity; }
    public boolean isDetached() { return detached; }
    public Vector3f forwardVector() { return forwards; }
    public Vector3f upVector() { return up; }
    public Vector3f leftVector() { return left; }
    /** Turns the local axes (+X right, +Y up, +Z toward the viewer) to the view. */
    public Quaternionf rotation() { return rotation; }
}
