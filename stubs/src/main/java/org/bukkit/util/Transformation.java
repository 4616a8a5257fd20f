/* Stand-in for the Bukkit API: the move, turns and scale of a display entity. */
package org.bukkit.util;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Transformation {
    private final Vector3f translation, scale;
    private final Quaternionf leftRotation, rightRotation;

    /**
     * Null parts throw NullPointerException in these copies, while Bukkit checks each first and
     * throws IllegalArgumentException.
     */
    public Transformation(Vector3f translation, Quaternionf leftRotation, Vector3f scale, Quaternionf rightRotation) {
        this.translation = new Vector3f(translation); this.leftRotation = new Quaternionf(leftRotation);
        this.scale = new Vector3f(scale); this.rightRotation = new Quaternionf(rightRotation);
    }

    public Vector3f getTranslation() { return new Vector3f(translation); }
    public Quaternionf getLeftRotation() { return new Quaternionf(leftRotation); }
    public Vector3f getScale() { return new Vector3f(scale); }
    public Quaternionf getRightRotation() { return new Quaternionf(rightRotation); }
}
