/*
 * Sends a hungry or thirsty pen resident to a stocked feeder or to surface water inside its
 * interior, then lowers hunger or thirst when it arrives. canUse picks the errand and destination,
 * start begins the path, and tick re-paths whenever navigation finishes early and acts on arrival.
 * Clearing the destination ends the goal, so the next canUse re-checks both needs. A found water
 * spot is reused for up to 600 ticks.
 */
package com.quaranor.enclosure.creature.ai;

import com.quaranor.enclosure.block.FoodStore;
import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.core.InteriorMask;
import com.quaranor.enclosure.creature.CreatureState;
import com.quaranor.enclosure.species.SpeciesProfile;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Walking to the nearest feeder when hungry, to the nearest interior water
 * when thirsty, then eating from the feeder or drinking on arrival.
 */
public class EnclosureNeedsGoal extends EnclosureGoal {
    private static final float HUNGRY = 0.45F;
    private static final float THIRSTY = 0.50F;
    private static final double ARRIVE_DISTANCE_SQR = 9.0;
    private static final int WATER_CACHE_TICKS = 600;
    private static final int WATER_PROBE_LIMIT = 192;

    private final double speed;

    private @Nullable BlockPos destination;
    /**
     * Set together with destination in canUse and read in tick to choose between eating and
     * drinking.
     */
    private Errand errand = Errand.FEED;
    private int giveUpTimer;

    private @Nullable BlockPos cachedWater;
    private long cachedWaterAt = Long.MIN_VALUE;

    public EnclosureNeedsGoal(Mob mob, double speed) {
        super(mob);
        this.speed = speed;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // The mob must be idle on the server: not ridden, with no attack target and no current
        // path, so this goal never cuts into another path.
        if (!onServer() || mob.isVehicle() || mob.getTarget() != null || !mob.getNavigation().isDone()) return false;
        EnclosureData data = enclosure();
        SpeciesProfile p = profile();
        if (data == null || p == null) return false;

        float hunger = CreatureState.hunger(mob);
        // Only species that need water access and are not aquatic feel thirst here; the rest get 0
        // and are never sent to drink.
        float thirst = p.needsWaterAccess() && !p.aquatic() ? CreatureState.thirst(mob) : 0f;
        if (hunger < HUNGRY && thirst < THIRSTY) return false;

        // Thirst can override hunger only when it is both severe and the most pressing need.
        destination = null;
        // Ties go to water. Hunger 0.5 with thirst 0.6 picks DRINK, and if no water is found the
        // feeder branch below still runs because hunger is at least 0.45.
        if (thirst >= THIRSTY && thirst >= hunger) {
            destination = findWater(data);
            errand = Errand.DRINK;
        }
        if (destination == null && hunger >= HUNGRY) {
            destination = findFeeder(data, p);
            errand = Errand.FEED;
        }
        return destination != null;
    }

    @Override
    public boolean canContinueToUse() {
        // giveUpTimer counts calls to tick from the 400 set in start, so an unreachable
        // destination is dropped once it runs out.
        return destination != null && giveUpTimer > 0 && onServer() && mob.getTarget() == null;
    }

    @Override
    public void start() {
        giveUpTimer = 400;
        if (destination != null) {
            mob.getNavigation().moveTo(destination.getX() + 0.5, destination.getY(), destination.getZ() + 0.5, speed);
        }
    }

    @Override
    public void stop() {
        destination = null;
        mob.getNavigation().stop();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return false;
    }

    @Override
    public void tick() {
        if (destination == null) return;
        giveUpTimer--;
        // Arrival is measured between block positions, so it means within 3 blocks (distSqr at
        // most 9).
        if (mob.blockPosition().distSqr(destination) <= ARRIVE_DISTANCE_SQR) {
            if (errand == Errand.FEED) {
                consumeFromFeeder();
            } else {
                drink();
            }
            // A null destination makes canContinueToUse false, so stop runs and halts navigation.
            destination = null; // needs re-evaluated on the next canUse
        } else if (mob.getNavigation().isDone()) {
            mob.getNavigation().moveTo(destination.getX() + 0.5, destination.getY(), destination.getZ() + 0.5, speed);
        }
    }

    private void consumeFromFeeder() {
        if (!(server().getBlockEntity(destination) instanceof FoodStore store)) return;
        // Hunger only drops when the store could supply 4 units; otherwise the errand still ends
        // with nothing eaten.
        if (store.consume(4)) {
            CreatureState.setHunger(mob, CreatureState.hunger(mob) - 0.55F);
            CreatureState.setLastMealTick(mob, server().getGameTime());
        }
    }

    private void drink() {
        CreatureState.setThirst(mob, CreatureState.thirst(mob) - 0.85F);
    }

    private @Nullable BlockPos findFeeder(EnclosureData data, SpeciesProfile p) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos feeder : data.feeders()) {
            // Unloaded feeders are skipped before their block entity is read, as are empty stores
            // and stores that reject this diet.
            if (!server().isLoaded(feeder) || !(server().getBlockEntity(feeder) instanceof FoodStore store)) continue;
            if (store.foodLevel() <= 0 || !store.accepts(p.diet())) continue;
            double d = feeder.distSqr(mob.blockPosition());
            if (d < bestDist) {
                bestDist = d;
                best = feeder;
            }
        }
        return best;
    }

    private @Nullable BlockPos findWater(EnclosureData data) {
        long now = server().getGameTime();
        // A hit needs a non-null, fresh, still-loaded spot; after a miss the field is null, so the
        // next call scans again.
        if (cachedWater != null && now - cachedWaterAt < WATER_CACHE_TICKS && server().isLoaded(cachedWater)) {
            return cachedWater;
        }
        InteriorMask interior = data.interior();
        if (interior.isEmpty()) return null;

        int originX = Mth.floor(mob.getX());
        int originZ = Mth.floor(mob.getZ());
        int probes = 0;
        // Expand ring by ring, nearest water first, and stop at the cap.
        for (int radius = 2; radius <= 48 && probes < WATER_PROBE_LIMIT; radius += 3) {
            // Twelve points at 30-degree steps: at radius 2, angle 30 degrees gives offsets
            // round(1.73)=2 and round(1.0)=1. Rings 2, 5, up to 47 make 16 rings, exactly the
            // 192-probe cap.
            for (int i = 0; i < 12 && probes < WATER_PROBE_LIMIT; i++) {
                double angle = i * Math.PI / 6.0;
                int x = originX + (int) Math.round(Math.cos(angle) * radius);
                int z = originZ + (int) Math.round(Math.sin(angle) * radius);
                probes++;
                if (!interior.contains(x, z)) continue;
                LevelChunk chunk =
                        server().getChunkSource().getChunkNow(x >> 4, z >> 4);
                if (chunk == null) continue;
                // The MOTION_BLOCKING height is the first free block above the column, so minus 1
                // tests the topmost blocking block for water.
                int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15) - 1;
                BlockPos pos = new BlockPos(x, y, z);
                if (chunk.getBlockState(pos).getFluidState().is(FluidTags.WATER)) {
                    cachedWater = pos;
                    cachedWaterAt = now;
                    return pos;
                }
            }
        }
        cachedWater = null;
        cachedWaterAt = now;
        return null;
    }

    private enum Errand { FEED, DRINK }
}
