// Stand-in for GeckoLib's per-frame bone transform.
package com.geckolib.renderer.base;

/**
 * Set values are only stored here; no rendering reads them, unlike GeckoLib.
 */
public final class BoneSnapshot {
    private final String name;
    private float scaleX = 1.0F;
    private float scaleY = 1.0F;
    private float scaleZ = 1.0F;
    private float rotX;
    private float rotZ;

    public BoneSnapshot(String name) {
        this.name = name;
    }

    public BoneSnapshot setScale(float x, float y, float z) {
        scaleX = x;
        scaleY = y;
        scaleZ = z;
        return this;
    }

    public BoneSnapshot setRotX(float radians) {
        rotX = radians;
        return this;
    }

    public BoneSnapshot setRotZ(float radians) {
        rotZ = radians;
        return this;
    }
}
