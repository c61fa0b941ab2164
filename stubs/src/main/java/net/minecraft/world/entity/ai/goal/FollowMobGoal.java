// Stand-in for Minecraft's goal of keeping near another nearby mob.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Mob;

public class FollowMobGoal extends Goal {
    private final Mob mob;
    private final double speedModifier;
    private final float stopDistance;
    private final float areaSize;
    @Nullable
    private Mob followingMob;
    private int timeToRecalcPath;

    public FollowMobGoal(Mob mob, double speedModifier, float stopDistance, float areaSize) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.stopDistance = stopDistance;
        this.areaSize = areaSize;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Takes the nearest match, whereas Minecraft takes the first visible mob in the list it
        // fetches.
        followingMob = mob.level().getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(areaSize),
                        other -> other != mob && other.getClass() != mob.getClass() && !other.isInvisible()).stream()
                .min((a, b) -> Double.compare(a.distanceToSqr(mob), b.distanceToSqr(mob))).orElse(null);
        return followingMob != null;
    }

    @Override
    public boolean canContinueToUse() {
        return followingMob != null && followingMob.isAlive() && !mob.getNavigation().isDone()
                && mob.distanceToSqr(followingMob) > stopDistance * stopDistance;
    }

    @Override
    public void start() {
        // Unlike Minecraft, start does not zero the mob's pathfinding cost for water.
        timeToRecalcPath = 0;
    }

    @Override
    public void stop() {
        followingMob = null;
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (followingMob == null) {
            return;
        }
        mob.getLookControl().setLookAt(followingMob, 10.0F, mob.getMaxHeadYRot());
        if (--timeToRecalcPath <= 0) {
            timeToRecalcPath = adjustedTickDelay(10);
            if (mob.distanceToSqr(followingMob) > stopDistance * stopDistance) {
                mob.getNavigation().moveTo(followingMob, speedModifier);
            } else {
                mob.getNavigation().stop();
            }
        }
    }
}
