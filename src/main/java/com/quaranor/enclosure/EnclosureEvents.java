package com.quaranor.enclosure;

import com.quaranor.enclosure.blueprint.Blueprints;
import com.quaranor.enclosure.construction.ConstructionManager;
import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.core.EnclosureManager;
import com.quaranor.enclosure.creature.ComfortCalculator;
import com.quaranor.enclosure.creature.ContainmentSteering;
import com.quaranor.enclosure.creature.CreatureState;
import com.quaranor.enclosure.creature.ai.EnclosureBreakoutGoal;
import com.quaranor.enclosure.creature.ai.EnclosureNeedsGoal;
import com.quaranor.enclosure.creature.ai.EnclosureTerritoryGoal;
import com.quaranor.enclosure.creature.zone.HabitatZoneMap;
import com.quaranor.enclosure.species.SpeciesProfile;
import com.quaranor.enclosure.species.SpeciesProfiles;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Event wiring for the enclosure system.
 *
 * <ol>
 *   <li><b>Goal injection.</b> {@code EntityJoinLevelEvent} adds the enclosure goals to
 *       any mob whose species has a profile and does not use external movement. The
 *       {@link #hasEnclosureGoals} check keeps the injection idempotent.</li>
 *   <li><b>World tick.</b> {@code LevelTickEvent.Post} on a server level ticks the
 *       enclosure manager, the construction manager and containment steering.</li>
 *   <li><b>Death.</b> {@code LivingDeathEvent} releases a managed resident, re-runs the
 *       census of its enclosure and resets the aggregate comfort.</li>
 * </ol>
 *
 * <p>Every handler guards on the server side.</p>
 */
@EventBusSubscriber(modid = Enclosures.MOD_ID)
public final class EnclosureEvents {

    /**
     * Static event holder only; never instantiated.
     */
    private EnclosureEvents() {
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(final EntityJoinLevelEvent event) {
        // Goals are only added on the server and only to mobs, since goal selectors exist on Mob.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        final SpeciesProfile profile = SpeciesProfiles.get(mob.getType());
        // Species without a profile are left untouched, and a mob that already carries enclosure
        // goals is skipped.
        if (profile == null || hasEnclosureGoals(mob)) {
            return;
        }
        // Species flagged for external movement get no enclosure goals, so their pathing is left
        // to that other driver.
        if (profile.externalMovement()) {
            return;
        }

        // Base speed multiplier: breakout runs at 1.15, needs at 1.0 and territory at 0.9.
        final double speed = 1.0;
        mob.goalSelector.addGoal(PRIORITY_BREAKOUT, new EnclosureBreakoutGoal(mob, speed * 1.15));
        mob.goalSelector.addGoal(PRIORITY_NEEDS, new EnclosureNeedsGoal(mob, speed));
        mob.goalSelector.addGoal(PRIORITY_TERRITORY, new EnclosureTerritoryGoal(mob, speed * 0.9));
    }

    // Goal priorities; a lower number runs first.
    private static final int PRIORITY_BREAKOUT = 3;
    /**
     * Needs sits just below breakout, so breakout wins when both can run.
     */
    private static final int PRIORITY_NEEDS = 4;
    private static final int PRIORITY_TERRITORY = 7;

    /**
     * Idempotency guard. A mob can pass through {@code EntityJoinLevelEvent} again;
     * without this check it would collect a second instance of each enclosure goal.
     */
    private static boolean hasEnclosureGoals(final Mob mob) {
        for (final WrappedGoal wrapped : mob.goalSelector.getAvailableGoals()) {
            final Goal goal = wrapped.getGoal();
            // Only the territory and breakout goals are probed; the needs goal is always added
            // alongside them, so either one is enough to tell.
            if (goal instanceof EnclosureTerritoryGoal || goal instanceof EnclosureBreakoutGoal) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onLevelTick(final LevelTickEvent.Post event) {
        // The Post tick fires for client levels too; only server levels are driven.
        if (event.getLevel() instanceof ServerLevel level) {
            final EnclosureManager manager = EnclosureManager.get(level);
            // The enclosure manager ticks first. Construction then runs, and steering last,
            // reading the manager the same tick.
            manager.tick(level);
            ConstructionManager.get(level).tick(level);
            ContainmentSteering.tick(level, manager);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(final LivingDeathEvent event) {
        // The ServerLevel pattern binding also supplies the level used below.
        if (event.getEntity().level().isClientSide()
                || !(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        // Deaths of mobs that are not managed never touch enclosure state.
        if (!CreatureState.isManaged(event.getEntity())) {
            return;
        }
        final EnclosureManager manager = EnclosureManager.get(level);
        // The owner is looked up before release, so the lookup sees the resident's membership as
        // it stood before the death.
        final EnclosureData owner = manager.enclosureOwning(event.getEntity().getUUID());
        manager.releaseResident(event.getEntity().getUUID());
        // A resident with no owning enclosure is still released, but no census or comfort reset
        // runs.
        if (owner != null) {
            manager.census(level, owner);
            ComfortCalculator.resetAggregate(owner);
        }
    }

    /** Clears species profiles, blueprints, steering and habitat zone state on server stop. */
    @SubscribeEvent
    public static void onServerStopped(final ServerStoppedEvent event) {
        // These are static registries and state that would otherwise outlive the server into the
        // next world loaded in the same process.
        SpeciesProfiles.clear();
        Blueprints.clear();
        ContainmentSteering.clear();
        HabitatZoneMap.clear();
    }
}
