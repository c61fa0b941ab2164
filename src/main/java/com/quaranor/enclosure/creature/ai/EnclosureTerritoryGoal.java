/*
 * Moves a creature around inside its enclosure as a MOVE goal. canUse starts only on the server,
 * after the rest cooldown, with an idle navigator, no attack target, and both an enclosure and a
 * species profile present; it then scores an Activity and takes a destination from the shared
 * HabitatZoneMap. start sends the navigator there at the activity's speed. tick waits for arrival,
 * then counts down a dwell that adjusts comfort and agitation once per second and turns the head
 * towards a subject. stop moves the patrol route on when its waypoint was reached and sets a
 * random rest; the route lasts across runs and is rebuilt when empty or stale.
 */
package com.quaranor.enclosure.creature.ai;

import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.creature.CreatureState;
import com.quaranor.enclosure.creature.Personality;
import com.quaranor.enclosure.creature.zone.Activity;
import com.quaranor.enclosure.creature.zone.HabitatZone;
import com.quaranor.enclosure.creature.zone.HabitatZoneMap;
import com.quaranor.enclosure.species.SpeciesProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Moves a creature around its enclosure: it picks an {@link Activity} weighted by the
 * creature's state and personality, walks to a point in that activity's
 * {@link HabitatZone}, stands there for a while and turns towards whatever it is attending to.
 * <p>
 * The destinations come from the enclosure's zone map; patrols follow a fixed route of waypoints.
 */
public class EnclosureTerritoryGoal extends EnclosureGoal
{
    /**
     * Base rest after each run; stop adds a random 0 to 69 more, so the cooldown is 70 to 139.
     */
    private static final int REST_TICKS = 70;
    /**
     * Gives a one in 26 chance per eligible check to start an ordinary outing.
     */
    private static final int WANDER_CHANCE = 26;
    /**
     * Target route length; the fill loop in buildRoute stops at this size or after four times as
     * many open-ground picks.
     */
    private static final int PATROL_WAYPOINTS = 7;
    /**
     * Route age in game ticks after which nextWaypoint rebuilds it: ten minutes at 20 ticks per
     * second.
     */
    private static final int ROUTE_TICKS = 12000;
    /**
     * canUse compares this with a squared distance, so it starts only for targets more than 2
     * blocks away; tick uses it as a plain distance, so arrival means within 4 blocks.
     */
    private static final double ARRIVE_DISTANCE = 4.0D;
    /**
     * Ticks that pass per tick call: with requiresUpdateEveryTick false, the goal selector ticks
     * the goal every other game tick.
     */
    private static final int TICK_STEP = 2;

    private final double speed;

    @Nullable
    private BlockPos target;
    private Activity activity = Activity.PATROL;
    /**
     * Counted down by calls to canUse, not by game ticks; the goal cannot start while it is
     * positive.
     */
    private int cooldown;
    /**
     * Stand-still ticks left after arrival; zero means the creature is still travelling.
     */
    private int dwell;
    private final List<BlockPos> route = new ArrayList<>();
    /**
     * Kept across runs and taken modulo the route size wherever it is read.
     */
    private int routeIndex;
    /**
     * Matters only once a route exists, because an empty route is rebuilt on every call regardless
     * of age.
     */
    private long routeBuiltAt = Long.MIN_VALUE;

    public EnclosureTerritoryGoal(Mob mob, double speed)
    {
        super(mob);
        this.speed = speed;
        setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse()
    {
        if (!onServer() || mob.isVehicle())
        {
            return false;
        }
        if (cooldown > 0)
        {
            cooldown--;
            return false;
        }
        // Never starts while a path is in progress or the mob has an attack target.
        if (!mob.getNavigation().isDone() || mob.getTarget() != null)
        {
            return false;
        }

        EnclosureData data = enclosure();
        SpeciesProfile profile = profile();
        if (data == null || profile == null || data.interior().isEmpty())
        {
            return false;
        }

        // When returning, the random gate below is skipped and the destination comes from the
        // interior search instead of the zone map.
        boolean returning = tooCloseToBoundary(data, profile);
        // Unless it has to get away from the boundary, only start a new outing now and then.
        if (!returning && mob.getRandom().nextInt(WANDER_CHANCE) != 0)
        {
            return false;
        }

        HabitatZoneMap zones = HabitatZoneMap.get(server(), data);
        activity = chooseActivity(profile, zones);
        target = destinationFor(data, profile, zones, returning);
        // A null target, or one within 2 blocks, leaves the goal unused, but the activity chosen
        // above stays in the field and activity() reports it.
        return target != null && target.distSqr(mob.blockPosition()) > ARRIVE_DISTANCE;
    }

    @Override
    public boolean canContinueToUse()
    {
        if (target == null || !onServer())
        {
            return false;
        }
        // Stand-and-watch continues without the navigator running.
        return dwell > 0 || !mob.getNavigation().isDone();
    }

    @Override
    public void start()
    {
        // Clears any dwell left over so tick treats the creature as travelling.
        dwell = 0;
        if (target != null)
        {
            mob.getNavigation().moveTo(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D,
                speed * activity.speedMultiplier());
        }
    }

    @Override
    public void tick()
    {
        if (target == null)
        {
            return;
        }
        // Arrival needs both a finished path and being within 4 blocks; if the path ends farther
        // away, canContinueToUse sees dwell 0 and an idle navigator, and the goal stops without
        // dwelling.
        if (dwell <= 0)
        {
            if (!mob.getNavigation().isDone())
            {
                return;
            }
            if (!target.closerThan(mob.blockPosition(), ARRIVE_DISTANCE))
            {
                return;
            }
            // Arrived: stand a while for the chosen activity.
            dwell = activity.dwellTicks();
            faceSubject();
            return;
        }

        // For PATROL's 60-tick dwell, 60 to 58 crosses from second 3 to 2, then 40 to 38 and 20 to
        // 18, so the effect applies three times; every dwellTicks value is even, so dwell lands
        // exactly on 0.
        int before = dwell / 20;
        dwell -= TICK_STEP;
        // Apply the dwell effect once per whole second of dwell.
        if (before != dwell / 20)
        {
            applyDwellEffect();
        }
        // Turns again every 60 ticks, and once more when dwell reaches 0.
        if (dwell % 60 == 0)
        {
            faceSubject();
        }
    }

    private void applyDwellEffect()
    {
        // Comfort only rises, capped at 1; agitation only falls, floored at 0, by the activity's
        // calming amount.
        float comfort = CreatureState.comfort(mob);
        float comfortPerSecond = activity.comfortPerSecond();
        if (comfortPerSecond > 0)
        {
            CreatureState.setComfort(mob, Math.min(1.0F, comfort + comfortPerSecond));
        }
        float agitation = CreatureState.agitation(mob);
        if (agitation > 0)
        {
            CreatureState.setAgitation(mob, Math.max(0.0F, agitation - activity.calming()));
        }
    }

    private void faceSubject()
    {
        EnclosureData data = enclosure();
        if (data == null)
        {
            return;
        }
        HabitatZoneMap zones = HabitatZoneMap.get(server(), data);
        // A null subject, from an empty zone or no companion, leaves the look direction unchanged.
        BlockPos subject = switch (activity)
        {
            // Turn towards the public-facing side.
            case WATCH_GUESTS -> zones.nearest(HabitatZone.VIEWING_EDGE, mob.blockPosition());
            case SOCIALISE -> nearestCompanion();
            case INVESTIGATE -> zones.nearest(HabitatZone.ROUGH, mob.blockPosition());
            default -> target;
        };
        if (subject != null)
        {
            mob.getLookControl().setLookAt(subject.getX() + 0.5D, subject.getY() + 1.0D, subject.getZ() + 0.5D);
        }
    }

    @Nullable
    private BlockPos nearestCompanion()
    {
        // Searches 48 blocks beyond the mob's bounds for living mobs of the same entity type and
        // returns the block of the closest one by squared distance, or null.
        List<Mob> others = server().getEntitiesOfClass(Mob.class, mob.getBoundingBox().inflate(48.0D),
            candidate -> candidate != mob && candidate.getType() == mob.getType() && candidate.isAlive());
        Mob nearest = null;
        double best = Double.MAX_VALUE;
        for (Mob candidate : others)
        {
            double distance = candidate.distanceToSqr(mob);
            if (distance < best)
            {
                best = distance;
                nearest = candidate;
            }
        }
        return nearest == null ? null : nearest.blockPosition();
    }

    @Override
    public void stop()
    {
        // Only a patrol that ends within 6 blocks of the waypoint it was heading for moves the
        // route on; otherwise the same waypoint is tried again next time.
        if (activity == Activity.PATROL && !route.isEmpty() && target != null
            && target.equals(route.get(routeIndex % route.size()))
            && target.closerThan(mob.blockPosition(), 6.0D))
        {
            routeIndex = (routeIndex + 1) % route.size();
        }
        target = null;
        dwell = 0;
        cooldown = REST_TICKS + mob.getRandom().nextInt(REST_TICKS);
        mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick()
    {
        return false;
    }

    public Activity activity()
    {
        return activity;
    }

    private Activity chooseActivity(SpeciesProfile profile, HabitatZoneMap zones)
    {
        Personality personality = CreatureState.personality(mob);
        Activity best = Activity.PATROL;
        double bestScore = Double.NEGATIVE_INFINITY;
        // An activity is eligible only if its zone has at least one sampled point and it scores
        // above zero; if none qualifies, PATROL is returned even when its own zone is empty.
        for (Activity candidate : Activity.values())
        {
            if (!zones.has(candidate.zone()))
            {
                continue;
            }
            double base = candidate.score(mob, profile, personality);
            if (base <= 0)
            {
                continue;
            }
            // Jitter so two animals in the same enclosure do not always make the same choice.
            double jittered = base * (0.8D + mob.getRandom().nextDouble() * 0.4D);
            // The jitter factor runs from 0.8 to 1.2: PATROL at 1.4 spans 1.12 to 1.68 and FORAGE
            // at 1.1 spans 0.88 to 1.32, so forage can still win.
            if (jittered > bestScore)
            {
                bestScore = jittered;
                best = candidate;
            }
        }
        return best;
    }

    @Nullable
    private BlockPos destinationFor(EnclosureData data, SpeciesProfile profile, HabitatZoneMap zones, boolean returning)
    {
        // Too close to the boundary: head back into the interior.
        if (returning)
        {
            return findInteriorTarget(data, profile, 12);
        }

        // If no route of at least three waypoints exists, a patrol falls through to a random OPEN
        // point like any other activity.
        if (activity == Activity.PATROL)
        {
            BlockPos waypoint = nextWaypoint(data, zones);
            if (waypoint != null)
            {
                return waypoint;
            }
        }

        BlockPos picked = zones.pick(activity.zone(), mob.getRandom());
        if (picked != null)
        {
            return picked;
        }
        // No sampled ground for this zone: fall back rather than stand still.
        return findInteriorTarget(data, profile, 6);
    }

    /**
     * Patrol tours loop a fixed route, rebuilt when it is empty or older than {@link #ROUTE_TICKS}.
     */
    @Nullable
    private BlockPos nextWaypoint(EnclosureData data, HabitatZoneMap zones)
    {
        long gameTime = server().getGameTime();
        if (route.isEmpty() || gameTime - routeBuiltAt > ROUTE_TICKS)
        {
            buildRoute(data, zones);
            routeBuiltAt = gameTime;
        }
        if (route.isEmpty())
        {
            return null;
        }
        return route.get(routeIndex % route.size());
    }

    private void buildRoute(EnclosureData data, HabitatZoneMap zones)
    {
        route.clear();
        routeIndex = 0;
        // Seeded from the mob's UUID, so every rebuild draws the same sequence, and unchanged zone
        // lists give the same route.
        RandomSource random = RandomSource.create(mob.getUUID().getLeastSignificantBits());

        // Water, feeding, sometimes the viewing edge, and cover first.
        addWaypoint(zones.pick(HabitatZone.WATER, random));
        addWaypoint(zones.pick(HabitatZone.FEEDING, random));
        if (random.nextInt(3) == 0)
        {
            addWaypoint(zones.pick(HabitatZone.VIEWING_EDGE, random));
        }
        addWaypoint(zones.pick(HabitatZone.COVER, random));

        // Duplicate picks are dropped by addWaypoint, so the cap of 28 attempts ends the loop when
        // OPEN has too few distinct points.
        for (int i = 0; route.size() < PATROL_WAYPOINTS && i < PATROL_WAYPOINTS * 4; i++)
        {
            BlockPos open = zones.pick(HabitatZone.OPEN, random);
            if (open == null)
            {
                break;
            }
            addWaypoint(open);
        }

        // Fewer than three distinct points is not kept as a loop; the cleared route makes
        // nextWaypoint return null.
        if (route.size() < 3)
        {
            route.clear();
            return;
        }

        // Order the loop by angle around the interior's centre.
        int centreX = data.interior().centreX();
        int centreZ = data.interior().centreZ();
        // Sorting by angle around the centre turns the waypoints into a circuit, so stepping
        // routeIndex walks round the enclosure; index 0 is the most negative angle.
        route.sort(Comparator.comparingDouble(
            p -> Math.atan2((double) p.getZ() - centreZ, (double) p.getX() - centreX)));
    }

    private void addWaypoint(@Nullable BlockPos point)
    {
        // contains compares BlockPos by coordinates, so a block picked twice is kept once.
        if (point != null && !route.contains(point))
        {
            route.add(point);
        }
    }
}
