// Stand-in for Minecraft's view frustum: a cone around the camera's look direction.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Frustum {
    private final Vec3 camera;
    private final Vec3 look;
    private final double halfAngle;

    /** fovDegrees is the vertical field of view; the cone takes the screen diagonal as its half angle. */
    public Frustum(Vec3 camera, Vec3 look, double fovDegrees, double aspect) {
        this.camera = camera;
        this.look = look.normalize();
        double halfHeight = Math.tan(Math.toRadians(fovDegrees) / 2.0);
        this.halfAngle = Math.atan(halfHeight * Math.sqrt(1.0 + aspect * aspect));
    }

    public boolean isVisible(AABB box) {
        if (box.contains(camera)) {
            return true;
        }
        Vec3 toCentre = box.getCenter().subtract(camera);
        double distance = toCentre.length();
        double radius = new Vec3(box.maxX - box.minX, box.maxY - box.minY, box.maxZ - box.minZ).length() / 2.0;
        if (distance <= radius) {
            return true;
        }
        double angle = Math.acos(Math.max(-1.0, Math.min(1.0, toCentre.dot(look) / distance)));
        return angle - Math.asin(radius / distance) <= halfAngle;
    }
}
