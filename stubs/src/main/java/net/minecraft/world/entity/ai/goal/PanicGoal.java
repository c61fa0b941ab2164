// Stand-in for Minecraft's goal of running off after being hurt.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class PanicGoal extends Goal {
    private final PathfinderMob mob;
    private final double speed;
    private Vec3 wanted;

    public PanicGoal(PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // In the game, burning or freezing also sets off panic; here only a mob's hit within 100
        // ticks does.
        if (mob.getLastHurtByMob() == null || mob.tickCount - mob.getLastHurtByMobTimestamp() > 100) {
            return false;
        }
        wanted = RandomPos.land(mob, 5, mob.getLastHurtByMob().position());
        return wanted != null;
    }

    @Override
    public boolean canContinueToUse() {
        return !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(wanted.x, wanted.y, wanted.z, speed);
    }
}
