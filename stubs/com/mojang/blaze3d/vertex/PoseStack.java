/* Stand-in for Mojang's PoseStack (cannot be had here): a stack of poses, each a model matrix and its normal matrix, worked out with JOML. */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.push(new Pose(new Matrix4f(), new Matrix3f())); }

    public void pushPose() {
        Pose top = poses.peek();
        poses.push(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void popPose() {
        if (poses.size() == 1) throw new IllegalStateException("popPose without a matching pushPose");
        poses.pop();
    }

    public Pose last() { return poses.peek(); }

    public void translate(double x, double y, double z) { last().pose.translate((float) x, (float) y, (float) z); }

    public void rotate(Quaternionfc rotation) {
        Pose top = last();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    /** Normals take the inverse scale; a uniform scale leaves their direction alone (but a negative one flips them). */
    public void scale(float x, float y, float z) {
        Pose top = last();
        top.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0) top.normal.scale(-1);
        } else if (x != 0 && y != 0 && z != 0) {
            top.normal.scale(1 / x, 1 / y, 1 / z);
        }
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        private Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
    }
}
