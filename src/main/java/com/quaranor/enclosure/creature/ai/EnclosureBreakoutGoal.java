package com.quaranor.enclosure.creature.ai;

import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.core.EnclosureManager;
import com.quaranor.enclosure.creature.CreatureState;
import com.quaranor.enclosure.fence.Barrier;
import com.quaranor.enclosure.fence.EnclosureFenceBlock;
import com.quaranor.enclosure.fence.FenceGrade;
import com.quaranor.enclosure.registry.EnclosureSounds;
import com.quaranor.enclosure.species.SpeciesProfile;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A provoked creature walks to the weakest nearby segment of its enclosure's
 * boundary and strikes it until it breaks or the creature gives up.
 * <p>
 * The goal acts only once agitation is high enough. A <b>powered</b> fence
 * shocks the attacker on each strike, and a grade the species has no breach
 * multiplier against cannot be damaged at all; the creature then gives up and
 * cools down before trying again.
 */
public class EnclosureBreakoutGoal extends EnclosureGoal {
    /** Minimum agitation to contemplate breaching — calm animals do not try. */
    private static final float ENGAGE_AGITATION = 0.65F;
    /** Ticks between strikes once at the fence. */
    private static final int STRIKE_INTERVAL = 20;
    /**
     * Squared block distance, so strikes land from about 3.46 blocks. An offset of (3,0,1) gives
     * 10 and strikes, while (3,0,2) gives 13 and keeps approaching.
     */
    private static final double STRIKE_DISTANCE_SQR = 12.0;
    private static final int BASE_SEARCH_RADIUS = 32;
    /**
     * Used twice: as the tick budget for approaching and striking, and as the pause after giving
     * up.
     */
    private static final int GIVE_UP_COOLDOWN = 600;
    /**
     * While approaching, the path is re-issued whenever approachTimer is a multiple of this.
     */
    private static final int REASSERT_INTERVAL = 8;
    private static final float SHOCK_DAMAGE = 3.0F;

    private final double speed;

    @Nullable
    private BlockPos target;
    private int strikeTimer;
    private int cooldown;
    private int approachTimer;
    private boolean displayed;
    /** Set by a breach so that stop() leaves the escape path running. */
    private boolean escaping;

    public EnclosureBreakoutGoal(Mob mob, double speed) {
        super(mob);
        this.speed = speed;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!onServer()) return false;
        // Counts down once per canUse call, not once per game tick.
        if (cooldown > 0) { cooldown--; return false; }
        if (CreatureState.agitation(mob) < ENGAGE_AGITATION) return false;
        EnclosureData data = enclosure();
        SpeciesProfile p = profile();
        if (data == null || p == null || data.boundary().isEmpty()) return false;

        // Animals with a higher escape multiplier look over a wider area.
        int radius = (int) (BASE_SEARCH_RADIUS * Math.max(1f, CreatureState.personality(mob).escapeMultiplier()));
        target = data.findWeakestSegmentNear(mob.blockPosition(), radius);
        if (target == null) return false;
        CreatureState.setBreachTarget(mob, target);
        displayed = false;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Continuing needs less agitation than the 0.65 needed to start, so a small drop does not
        // end the attempt. The goal also ends once the target is no longer a barrier block.
        return onServer() && target != null && approachTimer > 0
                && CreatureState.agitation(mob) >= ENGAGE_AGITATION * 0.6F
                && Barrier.is(server().getBlockState(target));
    }

    @Override
    public void start() {
        // Runs out after 600 ticks, since tick runs every tick. Running out ends the goal without
        // setting the give-up cooldown.
        approachTimer = GIVE_UP_COOLDOWN;
        strikeTimer = STRIKE_INTERVAL;
        if (target != null) {
            mob.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, speed);
        }
    }

    @Override
    public void stop() {
        target = null;
        CreatureState.setBreachTarget(mob, null);
        if (!escaping) mob.getNavigation().stop();
        escaping = false;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        if (target == null) return;
        approachTimer--;
        mob.getLookControl().setLookAt(target.getX() + 0.5, target.getY() + 1, target.getZ() + 0.5);

        double distSqr = mob.blockPosition().distSqr(target);
        if (distSqr > STRIKE_DISTANCE_SQR) {
            // Re-pathing on a fixed beat, as well as when navigation finishes, stops the approach
            // from stalling on a path that ended early.
            if (mob.getNavigation().isDone() || approachTimer % REASSERT_INTERVAL == 0) {
                mob.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, speed);
            }
            return;
        }

        // The display plays once per target, because canUse resets the flag.
        if (!displayed) {
            threatDisplay();
            displayed = true;
            return; // one beat of display before the first strike
        }

        // strikeTimer starts at STRIKE_INTERVAL, so the first strike lands 20 ticks after the
        // display.
        if (--strikeTimer > 0) return;
        strikeTimer = STRIKE_INTERVAL;
        strike();
    }

    /** The visible warning before the first strike: angry particles and a metal-stress sound. */
    private void threatDisplay() {
        server().sendParticles(ParticleTypes.ANGRY_VILLAGER,
                mob.getX(), mob.getEyeY() + 0.5, mob.getZ(), 3, 0.3, 0.2, 0.3, 0);
        server().playSound(null, mob.getX(), mob.getY(), mob.getZ(),
                EnclosureSounds.METAL_STRESS, SoundSource.HOSTILE, 0.7F, 0.7F);
    }

    private void strike() {
        BlockState state = server().getBlockState(target);
        Barrier barrier = Barrier.of(state);
        SpeciesProfile p = profile();
        EnclosureData data = enclosure();
        if (barrier == null || p == null || data == null) return;

        FenceGrade grade = barrier.grade();

        // Powered wire shocks the attacker first, and a shocked animal calms down a little.
        boolean wire = grade.needsPower() && data.isPowered();
        // The effective tier depends on power. A multiplier of zero or less means this species
        // cannot damage the grade.
        double capability = grade.effectiveTier(data.isPowered()).breachMultiplierAgainst(p.containment());
        if (wire) {
            mob.hurtServer(server(), server().damageSources().generic(), SHOCK_DAMAGE);
            server().sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    target.getX() + 0.5, target.getY() + 1, target.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.05);
            server().playSound(null, target, EnclosureSounds.ELECTRIC_ARC, SoundSource.BLOCKS, 0.6F, 1.4F);
            // Each shock takes 0.06 off agitation, so repeated shocks can push it below the level
            // needed to continue.
            CreatureState.setAgitation(mob, CreatureState.agitation(mob) - 0.06F);
            if (capability <= 0) { giveUp(); return; }
        }

        if (capability <= 0) { giveUp(); return; }

        // Force is the animal's own strength scaled by the species' breach multiplier
        // against this grade, as a percentage of the grade's integrity.
        double force = p.breakForce() * capability * CreatureState.personality(mob).escapeMultiplier();
        // Pressure is a percentage of integrity with a floor of 1. For example, breakForce 40 ×
        // multiplier 1.5 × escape 1.0 gives force 60. Against integrity 200 that is 30.
        int pressure = Math.max(1, Math.round((float) force / grade.maxIntegrity() * 100f));

        EnclosureManager manager = EnclosureManager.get(server());
        // A remaining integrity of zero or less means the segment is broken.
        int remaining = data.damageSegment(target, pressure);
        // Marks the saved data changed so segment damage persists.
        manager.setDirty();

        server().playSound(null, target, EnclosureSounds.FENCE_IMPACT, SoundSource.BLOCKS, 0.9F, 0.8F);
        server().sendParticles(ParticleTypes.CRIT,
                target.getX() + 0.5, target.getY() + 0.8, target.getZ() + 0.5, 8, 0.3, 0.3, 0.3, 0.1);
        if (remaining <= 0) {
            breach(data);
        } else {
            EnclosureFenceBlock.applyVisualDamage(server(), target, remaining);
        }
    }

    private void breach(EnclosureData data) {
        BlockPos broken = target;
        data.clearSegment(broken);

        // Passing false removes the block without dropping items.
        server().destroyBlock(broken, false);
        server().playSound(null, broken, EnclosureSounds.BREACH, SoundSource.BLOCKS, 1.2F, 0.8F);
        server().sendParticles(ParticleTypes.EXPLOSION,
                broken.getX() + 0.5, broken.getY() + 0.8, broken.getZ() + 0.5, 2, 0.2, 0.2, 0.2, 0);

        // The animal is through: head on past the broken segment, away from where it stood.
        double dx = broken.getX() + 0.5 - mob.getX();
        double dz = broken.getZ() + 0.5 - mob.getZ();
        // The 0.01 floor avoids dividing by zero when the mob stands on the segment's centre.
        double dist = Math.max(0.01, Math.sqrt(dx * dx + dz * dz));
        double escape = 6.0;
        // For example, with dx=2, dz=0 and dist=2, the escape point is 6 blocks past the segment
        // on the far side from the mob.
        double ex = broken.getX() + 0.5 + (dx / dist) * escape;
        double ez = broken.getZ() + 0.5 + (dz / dist) * escape;
        mob.getNavigation().moveTo(ex, broken.getY(), ez, speed);
        CreatureState.setAgitation(mob, CreatureState.agitation(mob) - 0.35F);
        // Clearing the target makes canContinueToUse false, so stop() runs next; escaping keeps it
        // from cancelling the path just set.
        escaping = true;
        target = null;
    }

    private void giveUp() {
        // The sound plays before target is cleared because it uses that position.
        server().playSound(null, target, EnclosureSounds.FENCE_IMPACT, SoundSource.BLOCKS, 0.5F, 1.2F);
        CreatureState.setAgitation(mob, CreatureState.agitation(mob) - 0.12F);
        cooldown = GIVE_UP_COOLDOWN;
        target = null;
    }

    /** Whether this species could damage this grade at all. */
    public static boolean canDamage(FenceGrade grade, boolean powered, SpeciesProfile profile) {
        // This is the same test strike() uses before it applies force.
        return grade.effectiveTier(powered).breachMultiplierAgainst(profile.containment()) > 0;
    }
}
