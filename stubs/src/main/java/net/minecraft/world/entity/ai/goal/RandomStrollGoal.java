// Stand-in for Minecraft's goal of wandering to random nearby ground.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class RandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    private final double speed;
    private final int interval;
    private Vec3 wanted;

    public RandomStrollGoal(PathfinderMob mob, double speed) {
        this(mob, speed, 120);
    }

    public RandomStrollGoal(PathfinderMob mob, double speed, int interval) {
        this.mob = mob;
        this.speed = speed;
        this.interval = interval;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // The game also skips a stroll while a passenger controls the mob or after 100 ticks with
        // no action; this rolls only the interval.
        if (mob.getRandom().nextInt(reducedTickDelay(interval)) != 0) {
            return false;
        }
        wanted = getPosition();
        return wanted != null;
    }

    protected Vec3 getPosition() {
        return RandomPos.land(mob, 10, null);
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(wanted.x, wanted.y, wanted.z, speed);
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }
}
