// Stand-in for Minecraft's goal of swimming to random nearby water.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class RandomSwimmingGoal extends RandomStrollGoal {
    public RandomSwimmingGoal(PathfinderMob mob, double speed, int interval) {
        super(mob, speed, interval);
    }

    @Override
    public boolean canUse() {
        return mob.isInWater() && super.canUse();
    }

    @Override
    protected Vec3 getPosition() {
        return RandomPos.water(mob, 10, 7);
    }
}
