package com.quaranor.entity;
import com.quaranor.registry.ModEntities;
import com.geckolib.animatable.GeoEntity;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Tamable raptor whose server-side behaviours share carcass, nest, den, water and call state
 * through VelociraptorPackCoordinator, keyed by packId.
 */
public final class VelociraptorEntity extends TamableAnimal implements GeoEntity {
    private static final EntityDataAccessor<Integer> INJURY_MASK = SynchedEntityData.defineId(
        VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> FEEDING_ACTIVE = SynchedEntityData.defineId(
        VelociraptorEntity.class, EntityDataSerializers.BOOLEAN);
    private UUID packId = UUID.randomUUID();
    private int behaviorTicks;
    private int behaviorDuration = 1;
    private BlockPos territoryCenter = BlockPos.ZERO;
    private float territoryRadius = 48.0F;
    private int scentMarkCooldown;
    private int reproductionCheckCooldown;
    private int patrolRouteIndex;
    private int waterSearchCooldown;
    private int feedingCycleTicks;
    private float carriedFood;
    @Nullable
    private BlockPos cachedWaterSite;

    /**
     * Checks run in priority order: carry food to hungry infants, stand lookout for hungry
     * packmates, wait for a feeding turn, approach, then eat. The claim is touched every tick
     * before any branch returns.
     */
    private void tickCarcassFeeding(ServerLevel level, VelociraptorPackCoordinator.CarcassSnapshot carcass) {
        double distanceSq = position().distanceToSqr(carcass.position);
        VelociraptorPackCoordinator.touchCarcassClaim(level, packId, position());
        if (hungryInfantsNearby() && !isBaby()
                && (getPackRank() == VelociraptorPackRank.HUNTER || getPackRank() == VelociraptorPackRank.LEADER)
                && carriedFood <= 0.01F && carcass.food > 12.0F) {
            // 6.25 is 2.5 blocks squared.
            if (distanceSq > 6.25) {
                setFeedingActive(false);
                enterIfNeeded(VelociraptorBehaviorState.CARRY_FOOD, Integer.MAX_VALUE);
                getNavigation().moveTo(carcass.position.x, carcass.position.y, carcass.position.z, 0.98);
                return;
            }
            // If nothing is handed out, the raptor falls through and feeds normally.
            carriedFood = VelociraptorPackCoordinator.takeFoodForDelivery(level, packId, 12.0F, level.getGameTime());
            if (carriedFood > 0.0F) {
                setFeedingActive(false);
                enterState(VelociraptorBehaviorState.CARRY_FOOD, Integer.MAX_VALUE);
                return;
            }
        }
        if (getPackRank() == VelociraptorPackRank.SENTINEL && nearbyPackMembers(16.0).stream()
                .anyMatch(member -> member != this && member.getHunger() > 8.0F && !member.isBaby())) {
            // floorMod keeps the angle in 0..359 even for a negative hash (hash -10 gives 350
            // degrees), so each sentinel keeps a stable spot on a 9-block ring around the carcass.
            double angle = Math.floorMod(getUUID().hashCode(), 360) * Math.PI / 180.0;
            Vec3 lookoutPoint = carcass.position.add(Math.cos(angle) * 9.0, 0.0, Math.sin(angle) * 9.0);
            setFeedingActive(false);
            getNavigation().moveTo(lookoutPoint.x, lookoutPoint.y, lookoutPoint.z, 0.72);
            enterIfNeeded(VelociraptorBehaviorState.SENTINEL, Integer.MAX_VALUE);
            scanForTerritoryThreat(level, 38.0);
            return;
        }
        // The switch expression has no default, so adding a rank without a case here fails to
        // compile.
        int turnOrder = switch (getPackRank()) {
            case LEADER -> 0;
            case FLANKER -> 3;
            case HUNTER -> 2;
            case SENTINEL -> 4;
            case JUVENILE -> 1;
        };
        if (!VelociraptorPackCoordinator.requestFeedingTurn(level, packId, getUUID(), turnOrder, level.getGameTime())) {
            setFeedingActive(false);
            // The 5.2-block waiting ring lies outside the 2.2-block eating range checked below.
            double angle = Math.floorMod(getUUID().hashCode(), 360) * Math.PI / 180.0;
            Vec3 waitingPoint = carcass.position.add(Math.cos(angle) * 5.2, 0.0, Math.sin(angle) * 5.2);
            getNavigation().moveTo(waitingPoint.x, waitingPoint.y, waitingPoint.z, 0.74);
            enterIfNeeded(VelociraptorBehaviorState.FEED, Integer.MAX_VALUE);
            return;
        }
        // 4.84 is 2.2 blocks squared.
        if (distanceSq > 4.840000000000001) {
            setFeedingActive(false);
            getNavigation().moveTo(carcass.position.x, carcass.position.y, carcass.position.z, 0.82);
            enterIfNeeded(VelociraptorBehaviorState.FEED, Integer.MAX_VALUE);
            return;
        }
        getNavigation().stop();
        enterIfNeeded(VelociraptorBehaviorState.FEED, Integer.MAX_VALUE);
        setFeedingActive(true);
        // The counter runs 1..32 and the bite lands on tick 7, giving one bite per 32-tick cycle.
        // setFeedingActive resets it to 0 when feeding starts, so the first bite comes on the
        // seventh tick of eating.
        feedingCycleTicks++;
        if (feedingCycleTicks > 32) {
            feedingCycleTicks = 1;
            advanceAnimationSequence();
        }
        if (feedingCycleTicks == 7) {
            float eaten = VelociraptorPackCoordinator.consumeCarcass(
                level, packId, getUUID(), isBaby() ? 1.7F : 2.4F, level.getGameTime());
            if (eaten > 0.0F) {
                // eaten can be less than requested. A full adult bite of 2.4 lowers hunger by 3.24
                // and raises stamina by 1.8.
                setHunger(getHunger() - eaten * (isBaby() ? 1.75F : 1.35F));
                setStamina(getStamina() + eaten * 0.75F);
                playSound(SoundEvents.FOX_BITE, 0.55F, isBaby() ? 1.3F : 0.82F);
            }
        }
        // Releasing the turn lets the next pack member eat. Without it, the turn stays with this
        // raptor while it rests.
        if (getHunger() <= 5.0F) {
            setFeedingActive(false);
            VelociraptorPackCoordinator.releaseFeedingTurn(level, packId, getUUID());
            enterState(VelociraptorBehaviorState.REST, 60);
        }
    }

    /**
     * Synced data is written only when the value changes. Staying inactive still clears the cycle,
     * so a resumed meal restarts from tick 0; staying active keeps it running.
     */
    private void setFeedingActive(boolean active) {
        if (entityData.get(FEEDING_ACTIVE) == active) {
            if (!active) {
                feedingCycleTicks = 0;
            }
            return;
        }
        entityData.set(FEEDING_ACTIVE, active);
        feedingCycleTicks = 0;
        if (active) {
            advanceAnimationSequence();
        }
    }

    private void tickFoodDelivery(ServerLevel level) {
        BlockPos deliveryPoint = groundSite(
            level, VelociraptorPackCoordinator.nestSite(level, packId, territoryCenter));
        Vec3 target = Vec3.atCenterOf(deliveryPoint);
        enterIfNeeded(VelociraptorBehaviorState.CARRY_FOOD, Integer.MAX_VALUE);
        if (position().distanceToSqr(target) > 9.0) {
            getNavigation().moveTo(target.x, target.y, target.z, 0.96);
            return;
        }
        getNavigation().stop();
        List<VelociraptorEntity> infants = level.getEntitiesOfClass(
            VelociraptorEntity.class,
            new AABB(deliveryPoint).inflate(18.0),
            summoned -> summoned.isAlive() && summoned.isBaby()
                && packId.equals(summoned.packId));
        // Hungriest first, but every infant gets the same share. For example, 12 food among 3
        // infants gives 4 each: hunger -6.8, stamina +2.6.
        infants.sort(Comparator.comparingDouble(VelociraptorEntity::getHunger).reversed());
        if (infants.isEmpty()) {
            // With no infants present, the carrier eats the load itself at 0.75: 12 food lowers
            // hunger by 9.
            setHunger(getHunger() - carriedFood * 0.75F);
        } else {
            float share = carriedFood / infants.size();
            for (VelociraptorEntity infant : infants) {
                infant.setHunger(infant.getHunger() - share * 1.7F);
                infant.setStamina(infant.getStamina() + share * 0.65F);
                infant.enterIfNeeded(VelociraptorBehaviorState.FEED, 45);
            }
            VelociraptorPackCoordinator.issueCall(
                level, packId, VelociraptorCallType.FOOD, target,
                null, 1, level.getGameTime(), 80);
        }
        // Clearing the load lets the carriedFood <= 0.01 test in tickCarcassFeeding allow another
        // fetch.
        carriedFood = 0.0F;
        enterState(VelociraptorBehaviorState.GUARD_NEST, 60);
    }

    /**
     * The search radius is never below 48 blocks. Only infants with hunger above 34 count.
     */
    private boolean hungryInfantsNearby() {
        return level().getEntitiesOfClass(
            VelociraptorEntity.class,
            getBoundingBox().inflate(Math.max(territoryRadius, 48.0)),
            summoned -> summoned.isAlive() && summoned.isBaby()
                && packId.equals(summoned.packId) && summoned.getHunger() > 34.0F).stream()
            .findAny().isPresent();
    }

    private void tickRestAtDen(ServerLevel level) {
        BlockPos denPoint = groundSite(
            level, VelociraptorPackCoordinator.denSite(level, packId, territoryCenter));
        Vec3 denCenter = Vec3.atCenterOf(denPoint);
        enterIfNeeded(VelociraptorBehaviorState.REST, Integer.MAX_VALUE);
        if (position().distanceToSqr(denCenter) > 16.0) {
            getNavigation().moveTo(denCenter.x, denCenter.y, denCenter.z, 0.72);
            return;
        }
        getNavigation().stop();
        setStamina(getStamina() + 0.24F);
        // Rest ends only with stamina above 78 and no injury bits set. At 0.24 per tick,
        // recovering from 0 takes about 325 ticks.
        if (getStamina() > 78.0F && entityData.get(INJURY_MASK) == 0) {
            enterState(VelociraptorBehaviorState.PATROL_TERRITORY, Integer.MAX_VALUE);
        }
    }

    private boolean packHasNestDependants(ServerLevel level) {
        BlockPos nestPoint = VelociraptorPackCoordinator.nestSite(level, packId, territoryCenter);
        AABB nestArea = new AABB(nestPoint).inflate(22.0);
        boolean eggs = !level.getEntitiesOfClass(
                VelociraptorEggEntity.class,
                nestArea,
                egg -> egg.isAlive() && egg.belongsToPack(packId))
                .isEmpty();
        boolean infants = !level.getEntitiesOfClass(
                VelociraptorEntity.class,
                nestArea,
                member -> member.isAlive() && member.isBaby()
                        && packId.equals(member.packId))
                .isEmpty();
        return eggs || infants;
    }

    private void tickNestGuard(ServerLevel level) {
        BlockPos nestPoint = groundSite(
            level, VelociraptorPackCoordinator.nestSite(level, packId, territoryCenter));
        // Six slots sit 6.5 blocks from the nest. Even slots circle one way and odd slots the
        // other, at 0.003 rad per game tick, which is about 2094 ticks per lap.
        int slot = Math.floorMod(getUUID().hashCode(), 6);
        double angle = slot * Math.PI * 2.0 / 6.0
            + level.getGameTime() * (slot % 2 == 0 ? 0.003 : -0.003);
        Vec3 guardPoint = groundPoint(
            Vec3.atCenterOf(nestPoint).add(
                Math.cos(angle) * 6.5, 0.0, Math.sin(angle) * 6.5),
            nestPoint.getY());
        enterIfNeeded(VelociraptorBehaviorState.GUARD_NEST, Integer.MAX_VALUE);
        getNavigation().moveTo(guardPoint.x, guardPoint.y, guardPoint.z, 0.74);
        scanForTerritoryThreat(level, 30.0);
    }

    private void tickSentinel(ServerLevel level) {
        int slot = Math.floorMod(getUUID().hashCode(), 2);
        Vec3 lookoutPoint = Vec3.atCenterOf(groundSite(
            level, VelociraptorPackCoordinator.lookoutSite(level, packId, slot, territoryCenter)));
        enterIfNeeded(VelociraptorBehaviorState.SENTINEL, Integer.MAX_VALUE);
        if (position().distanceToSqr(lookoutPoint) > 9.0) {
            getNavigation().moveTo(lookoutPoint.x, lookoutPoint.y, lookoutPoint.z, 0.78);
        } else {
            getNavigation().stop();
            // Every 80 ticks the sentinel swings 75 degrees left or right. The head follows so it
            // faces the new direction.
            if (tickCount % 80 == 0) {
                setYRot(getYRot() + (random.nextBoolean() ? 75.0F : -75.0F));
                yHeadRot = getYRot();
            }
        }
        scanForTerritoryThreat(level, 42.0);
    }

    private void scanForTerritoryThreat(ServerLevel level, double radius) {
        // The box spans the radius horizontally but only 12 blocks vertically. The nearest
        // qualifying intruder is chosen.
        LivingEntity intruder = level.getEntitiesOfClass(
            LivingEntity.class,
            getBoundingBox().inflate(radius, 12.0, radius),
            candidate -> isValidPrey(candidate) && isTerritoryIntruder(candidate)).stream()
            .min(Comparator.comparingDouble(this::distanceToSqr))
            .orElse(null);
        if (intruder != null) {
            // Other raptors trigger a TERRITORIAL call; any other intruder triggers ALARM.
            VelociraptorCallType call = intruder instanceof VelociraptorEntity ? VelociraptorCallType.TERRITORIAL : VelociraptorCallType.ALARM;
            VelociraptorPackCoordinator.issueCall(
                level, packId, call, position(), intruder, 2, level.getGameTime(), 200);
            playPackCall(call);
            super.setTarget(intruder);
        }
    }

    private void tickTerritoryRoute(ServerLevel level) {
        BlockPos markPoint = groundSite(
            level, VelociraptorPackCoordinator.patrolPoint(level, packId, patrolRouteIndex, territoryCenter));
        Vec3 endPoint = Vec3.atCenterOf(markPoint);
        // 7.84 is 2.8 blocks squared. The route index advances on every arrival, even when the
        // scent cooldown blocks marking.
        if (position().distanceToSqr(endPoint) < 7.839999999999999) {
            if (scentMarkCooldown <= 0) {
                scentMarkCooldown = 900;
                enterState(VelociraptorBehaviorState.SCENT_MARK, 34);
                VelociraptorPackCoordinator.markScent(level, packId, markPoint, level.getGameTime());
                if (getPackRank() == VelociraptorPackRank.LEADER) {
                    VelociraptorPackCoordinator.issueCall(
                        level, packId, VelociraptorCallType.CONTACT, position(),
                        null, 0, level.getGameTime(), 80);
                    playPackCall(VelociraptorCallType.CONTACT);
                }
            }
            // Six route points wrap 5 -> 0.
            patrolRouteIndex = (patrolRouteIndex + 1) % 6;
            endPoint = Vec3.atCenterOf(groundSite(
                level, VelociraptorPackCoordinator.patrolPoint(level, packId, patrolRouteIndex, territoryCenter)));
        }
        // The raptor stands still for the 34-tick SCENT_MARK state, then resumes the route.
        if (getBehaviorState() == VelociraptorBehaviorState.SCENT_MARK
                && behaviorTicks < behaviorDuration) {
            getNavigation().stop();
        } else {
            enterIfNeeded(VelociraptorBehaviorState.PATROL_TERRITORY, Integer.MAX_VALUE);
            getNavigation().moveTo(
                endPoint.x, endPoint.y, endPoint.z, getHunger() > 70.0F ? 0.92 : 0.74);
        }
    }

    private boolean tickDrink(ServerLevel level) {
        // Each search resets a 400-tick cooldown. The result, found or null, is published to the
        // pack.
        if (cachedWaterSite == null && waterSearchCooldown <= 0) {
            waterSearchCooldown = 400;
            cachedWaterSite = findWaterSite(level);
            VelociraptorPackCoordinator.setWaterSite(level, packId, cachedWaterSite);
        }
        if (cachedWaterSite == null) {
            cachedWaterSite = VelociraptorPackCoordinator.waterSite(level, packId);
        }
        // false means no water is known to this raptor or its pack.
        if (cachedWaterSite == null) return false;
        Vec3 drinkTarget = Vec3.atCenterOf(cachedWaterSite);
        enterIfNeeded(VelociraptorBehaviorState.DRINK, Integer.MAX_VALUE);
        if (position().distanceToSqr(drinkTarget) > 9.0) {
            getNavigation().moveTo(drinkTarget.x, drinkTarget.y, drinkTarget.z, 0.76);
            return true;
        }
        getNavigation().stop();
        setStamina(getStamina() + 0.18F);
        if (getStamina() > 78.0F) {
            enterState(VelociraptorBehaviorState.PATROL_TERRITORY, Integer.MAX_VALUE);
        }
        return true;
    }

    @Nullable
    private BlockPos findWaterSite(ServerLevel level) {
        // BlockPos.ZERO is treated as unset, and the search is centred on this raptor instead.
        BlockPos origin = territoryCenter.equals(BlockPos.ZERO) ? blockPosition() : territoryCenter;
        // Rings of radius 4 to 36 in steps of 4 with 16 spokes each, up to 144 columns. Nearer
        // rings are checked first.
        for (int ring = 4; ring <= 36; ring += 4) {
            for (int spoke = 0; spoke < 16; spoke++) {
                double angle = spoke * Math.PI * 2.0 / 16.0;
                int x = origin.getX() + (int) Math.round(Math.cos(angle) * ring);
                int z = origin.getZ() + (int) Math.round(Math.sin(angle) * ring);
                // The heightmap gives the first free y above the surface, so y - 1 is the top
                // block.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos floor = new BlockPos(x, y - 1, z);
                if (level.getFluidState(floor).is(FluidTags.WATER)
                        || level.getFluidState(floor.above()).is(FluidTags.WATER)) {
                    return floor.above();
                }
            }
        }
        return null;
    }

    private BlockPos groundSite(ServerLevel level, BlockPos horizontalSite) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            horizontalSite.getX(), horizontalSite.getZ());
        return new BlockPos(horizontalSite.getX(), y, horizontalSite.getZ());
    }

    private void tryLayTerritoryEgg(ServerLevel level) {
        // The 240-tick cooldown is set before the remaining checks, so a failed attempt also
        // waits.
        if (reproductionCheckCooldown > 0 || isBaby()) {
            return;
        }
        if (getPackRank() != VelociraptorPackRank.FLANKER) {
            return;
        }
        reproductionCheckCooldown = 240;
        long time = level.getGameTime();
        if (getHunger() > 32.0F || getStamina() < 72.0F || entityData.get(INJURY_MASK) != 0
                || !VelociraptorPackCoordinator.canLayEgg(level, packId, time)) {
            return;
        }
        // The radius is at least 58 blocks. The default territory radius of 48 gives 60.
        AABB packBox = new AABB(territoryCenter).inflate(
            Math.max(territoryRadius * 1.25, 58.0), 24.0,
            Math.max(territoryRadius * 1.25, 58.0));
        List<VelociraptorEntity> members = level.getEntitiesOfClass(
            VelociraptorEntity.class, packBox,
            summoned -> summoned.isAlive() && summoned.packId.equals(packId));
        long adults = members.stream().filter(summoned -> !summoned.isBaby()).count();
        long juveniles = members.size() - adults;
        // Wild raptors and eggs in the surrounding region count towards a regional population cap.
        AABB biogeographicRegion = new AABB(territoryCenter).inflate(190.0, 48.0, 190.0);
        long regionalPopulation = level.getEntitiesOfClass(
            VelociraptorEntity.class, biogeographicRegion, summoned -> summoned.isAlive() && !summoned.isTame())
            .size()
            + level.getEntitiesOfClass(
                VelociraptorEggEntity.class, biogeographicRegion, egg -> egg.isAlive())
                .size();
        // Needs at least two adults; caps pack size, juveniles and the regional population.
        if (adults < 2 || members.size() >= 10 || juveniles >= 4L || regionalPopulation >= 14L) {
            return;
        }
        // Every eligible flanker runs this check, but only the one with the smallest UUID lays, so
        // a pack produces at most one egg per check. The filter repeats this raptor's own
        // conditions from above.
        VelociraptorEntity layer = members.stream()
            .filter(member -> !member.isBaby() && member.getPackRank() == VelociraptorPackRank.FLANKER
                && member.entityData.get(INJURY_MASK) == 0 && member.getHunger() <= 32.0F
                && member.getStamina() >= 72.0F)
            .min(Comparator.comparing(Entity::getUUID))
            .orElse(null);
        if (layer != this) {
            return;
        }
        // An uninjured leader is preferred as the other parent. Ties are broken by UUID, so every
        // raptor picks the same one.
        VelociraptorEntity otherParent = members.stream()
            .filter(member -> member != this && !member.isBaby()
                && member.entityData.get(INJURY_MASK) == 0)
            .min(Comparator.comparingInt((VelociraptorEntity member) ->
                    member.getPackRank() == VelociraptorPackRank.LEADER ? 0 : 1)
                .thenComparing((Function<VelociraptorEntity, UUID>) Entity::getUUID))
            .orElse(null);
        if (otherParent == null) {
            return;
        }
        BlockPos nestSite = chooseShelteredNestSite(level);
        // The nest site is recorded even when the egg limit below stops laying.
        VelociraptorPackCoordinator.setNestSite(level, packId, nestSite);
        // At most two live pack eggs may lie within 10 blocks of the nest.
        if (level.getEntitiesOfClass(VelociraptorEggEntity.class, new AABB(nestSite).inflate(10.0),
                egg -> egg.isAlive() && egg.belongsToPack(packId)).size() >= 2) {
            return;
        }
        VelociraptorEggEntity egg = (VelociraptorEggEntity) ((EntityType) ModEntities.VELOCIRAPTOR_EGG.get())
            .create(level, EntitySpawnReason.COMMAND);
        if (egg == null) {
            return;
        }
        // The yaw comes from packId, so all eggs of a pack face the same way.
        egg.absSnapTo(nestSite.getX() + 0.5, nestSite.getY(), nestSite.getZ() + 0.5,
            Math.floorMod(packId.hashCode(), 360), 0.0F);
        egg.initializePackNest(packId, territoryCenter, territoryRadius, getUUID(), otherParent.getUUID());
        egg.setPersistenceRequired();
        // The laying time and hunger cost are applied only after the egg is actually added.
        if (!level.noCollision(egg, egg.getBoundingBox()) || !level.addFreshEntity(egg)) {
            return;
        }
        VelociraptorPackCoordinator.markEggLaid(level, packId, time);
        // Hunger counts up when hungrier, so laying costs 14 hunger.
        setHunger(getHunger() + 14.0F);
        VelociraptorPackCoordinator.issueCall(
            level, packId, VelociraptorCallType.CONTACT, Vec3.atCenterOf(nestSite),
            null, 1, time, 120);
    }

}
