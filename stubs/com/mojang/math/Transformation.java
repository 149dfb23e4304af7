/* Stand-in for Mojang's Transformation (cannot be had here): a translation, left rotation, scale and right rotation. */
package com.mojang.math;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class Transformation {
    public static final Transformation IDENTITY = new Transformation(null, null, null, null);
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = translation != null ? new Vector3f(translation) : new Vector3f();
        this.leftRotation = leftRotation != null ? new Quaternionf(leftRotation) : new Quaternionf();
        this.scale = scale != null ? new Vector3f(scale) : new Vector3f(1, 1, 1);
        this.rightRotation = rightRotation != null ? new Quaternionf(rightRotation) : new Quaternionf();
    }

    public Vector3f translation() { return new Vector3f(translation); }
    public Quaternionf leftRotation() { return new Quaternionf(leftRotation); }
    public Vector3f scale() { return new Vector3f(scale); }
    public Quaternionf rightRotation() { return new Quaternionf(rightRotation); }
    public Matrix4f getMatrix() {
        return new Matrix4f().translation(translation).rotate(leftRotation).scale(scale).rotate(rightRotation);
    }
}
