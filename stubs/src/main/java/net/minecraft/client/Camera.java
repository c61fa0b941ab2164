// Stand-in for Minecraft's camera.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public final class Camera {
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private float roll;

    /**
     * setup takes position and angles directly; the game's camera derives them from an entity.
     */
    void setup(Vec3 position, float yRot, float xRot, float roll) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
        this.roll = roll;
    }

    public Vec3 position() {
        return position;
    }

    public float yRot() {
        return yRot;
    }

    public float xRot() {
        return xRot;
    }

    public float roll() {
        return roll;
    }

    /** Unit look vector for the camera's yaw and pitch (degrees, Minecraft convention). */
    public Vec3 lookVector() {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
}
