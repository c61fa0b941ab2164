// Stand-in for Minecraft's move control: turns the mob toward the wanted position and sets its walking speed.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Stub only walks to a point; Minecraft's MoveControl also strafes and tracks explicit operation
 * states.
 */
public class MoveControl {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected boolean moving;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.moving = true;
    }

    public boolean hasWanted() {
        return moving;
    }

    public double getSpeedModifier() {
        return speedModifier;
    }

    public void tick() {
        if (!moving) {
            mob.setSpeed(0.0F);
            mob.yya = 0.0F;
            return;
        }
        moving = false;
        double dx = wantedX - mob.getX();
        double dy = wantedY - mob.getY();
        double dz = wantedZ - mob.getZ();
        double horizontal = dx * dx + dz * dz;
        if (horizontal + dy * dy < 2.5E-7) {
            mob.setSpeed(0.0F);
            return;
        }
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
        mob.setYRot(Mth.approachDegrees(mob.getYRot(), yaw, 90.0F));
        float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
        mob.setSpeed(speed);
        // Minecraft's base MoveControl has no water case and never sets yya.
        if (mob.isInWater()) {
            mob.yya = dy > 0.3 ? speed : dy < -0.3 ? -speed : 0.0F;
        } else {
            mob.yya = 0.0F;
            double stepLimit = Math.max(1.0, mob.getBbWidth());
            if (dy > mob.maxUpStep() && horizontal < stepLimit * stepLimit || mob.horizontalCollision && mob.onGround()) {
                mob.setJumping(true);
            }
        }
    }
}
