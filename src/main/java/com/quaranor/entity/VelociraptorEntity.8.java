package com.quaranor.entity;
import com.geckolib.animatable.GeoEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class VelociraptorEntity extends TamableAnimal implements GeoEntity {

    /**
     * Synced flag holding the orbit direction chosen from the pack id's parity, so every raptor
     * sharing a packId reports the same direction.
     */
    private static final EntityDataAccessor<Boolean> CIRCLE_LEFT = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Pack membership is tested by equality on this id; a raptor whose id matches no other one
     * forms a pack of one.
     */
    private UUID packId = UUID.randomUUID();
    private int behaviorTicks;
    private int orbitRepathCooldown;
    private int pounceCooldown;
    /**
     * -1 means no latch slot is reserved; only large-target pounces set it.
     */
    private int pendingLatchSlot = -1;
    private int failedOrbitTicks;
    private int orbitStableTicks;
    private int pounceSetupTicks;
    private int pounceSetupTargetEntityId = -1;
    @Nullable
    private Vec3 orbitWaypoint;
    private int orbitNoProgressTicks;
    private int orbitRecoveryAttempts;

    private String lastPounceDecision = "none";

    @Nullable
    private Vec3 playerLastSeenPosition;
    private int playerMemoryTicks;
    /**
     * -1 means no engagement sample has been taken yet.
     */
    private int playerEngagementSampleTick = -1;
    private int playerEngagementTargetId = -1;
    /**
     * Negative means no previous distance, so the gap-opening test is skipped on the first sample.
     */
    private double lastPlayerDistance = -1.0D;
    private int playerEscapeTicks;
    private int playerCircleSettleTicks;
    private boolean playerFleeing;
    private int stalkRepathCooldown;

    private void tickImmediatePinApproach(ServerLevel level, LivingEntity target) {
        if (getBehaviorState() != VelociraptorBehaviorState.CIRCLE) {
            enterState(VelociraptorBehaviorState.CIRCLE, Integer.MAX_VALUE);
        }
        List<VelociraptorEntity> members = activePackMembers(target);
        ensureOrbitSlots(target, members);
        // Once another member has pinned the prey, this raptor only holds the support ring and
        // never starts its own pounce.
        boolean followerPhase = packHasWeakPreyPin(target);
        if (followerPhase) {
            resetPounceSetup("another pack member secured prey");
            maintainWeakPreySupportRing(target);
            return;
        }
        // The clamps turn a missing slot into 0 and keep total at least 1, so the spacing below
        // never divides by zero. Headings are spread evenly: with 4 members, slot 1 sits 90
        // degrees from the prey's facing.
        int slot = Math.max(0, getOrbitSlot());
        int total = Math.max(1, members.size());
        double heading = Math.atan2(horizontalBodyForward(target).z, horizontalBodyForward(target).x)
                + Math.PI * 2.0D * slot / total;
        // Odd slots sit 0.45 further out (6.1 vs 6.55), so neighbours are not on the same circle.
        double radius = 6.1D + (slot % 2) * 0.45D;
        // Aims where the prey will be about two ticks ahead, not where it is now.
        Vec3 launchSlot = groundPoint(target.position().add(target.getDeltaMovement().scale(2.0D))
                .add(Math.cos(heading) * radius, 0.0D, Math.sin(heading) * radius), target.getY());
        double distSq = horizontalDistanceSqr(position(), launchSlot);
        faceTargetLimited(target, 7.0F);
        if (distSq > 1.65D * 1.65D) {
            moveToPaced(launchSlot, 1.18D, 7, 1.1D);
            resetPounceSetup("moving to prey launch slot");
            return;
        }
        getNavigation().stop();
        if (pounceCooldown <= 0 && hasLineOfSight(target) && isInPounceLane(target)
                && isPounceRangeValid(target, total) && canPounceWithCurrentCondition()) {
            pounceSetupTargetEntityId = target.getId();
            // Capped at 7, so the pounce waits for 7 qualifying ticks.
            pounceSetupTicks = Math.min(7, pounceSetupTicks + 1);
            lastPounceDecision = "prey setup " + pounceSetupTicks + "/7";
            // Short-circuit order matters: a token is requested only by the designated pouncer
            // after full setup, so other members never take it.
            if (pounceSetupTicks >= 7 && isDesignatedPouncer(level, target, members, 0)
                    && VelociraptorPackCoordinator.requestAttackToken(level, packId, getUUID(), level.getGameTime(), 54)) {
                pendingLatchSlot = -1;
                lastPounceDecision = "reserved prey pounce";
                enterState(VelociraptorBehaviorState.POUNCE_WINDUP, 12);
            }
        } else {
            resetPounceSetup("prey launch geometry unavailable");
            maintainWeakPreySupportRing(target);
        }
    }

    private void maintainWeakPreySupportRing(LivingEntity target) {
        List<VelociraptorEntity> members = activePackMembers(target);
        // Uses list order, not the orbit slot; a raptor absent from the list falls back to slot 0.
        int slot = Math.max(0, members.indexOf(this));
        int total = Math.max(1, members.size());
        double heading = Math.atan2(horizontalBodyForward(target).z, horizontalBodyForward(target).x)
                + Math.PI * 2.0D * slot / total;
        double radius = 5.8D + (slot % 2) * 0.65D;
        moveToPaced(groundPoint(target.position().add(Math.cos(heading) * radius, 0.0D,
                Math.sin(heading) * radius), target.getY()), 1.02D, 8, 1.25D);
        faceTargetLimited(target, 7.0F);
    }

    private void tickPlayerPinSupport(ServerLevel level, Player player) {
        VelociraptorBehaviorState state = getBehaviorState();
        // A raptor already winding up or airborne while the player is pinned backs off instead of
        // joining in.
        if (state == VelociraptorBehaviorState.POUNCE_WINDUP || state == VelociraptorBehaviorState.POUNCE_AIR) {
            abortCompetingPlayerPounce(level, player);
            return;
        }
        List<VelociraptorEntity> members = new ArrayList<>(activePackMembers(player));
        // Raptors attached to the player are left out, so only free members share the ring.
        members.removeIf(entity -> entity.isAttachedTo(player));
        int slot = Math.max(0, members.indexOf(this));
        int total = Math.max(1, members.size());
        // Same parity rule as the circle state, so all members of one pack rotate the same way.
        double direction = Math.floorMod(packId.hashCode(), 2) == 0 ? 1.0D : -1.0D;
        // The ring turns by 0.012 radians per game tick, about 524 ticks per full lap.
        double heading = level.getGameTime() * 0.012D * direction + Math.PI * 2.0D * slot / total;
        double radius = 8.7D + (slot % 2) * 0.65D;
        Vec3 support = groundPoint(player.position().add(Math.cos(heading) * radius, 0.0D,
                Math.sin(heading) * radius), player.getY());
        if (state != VelociraptorBehaviorState.CIRCLE) {
            enterState(VelociraptorBehaviorState.CIRCLE, Integer.MAX_VALUE);
        }
        moveToPaced(support, 0.96D, 8, 1.25D);
        faceTarget(player, 0.48F);
    }

    private void abortCompetingPlayerPounce(ServerLevel level, Player player) {
        releaseAttackToken(level, 18);
        pendingLatchSlot = -1;
        // Raises the cooldown to at least 30 but never shortens a longer one.
        pounceCooldown = Math.max(pounceCooldown, 30);
        Vec3 away = position().subtract(player.position());
        Vec3 flat = new Vec3(away.x, 0.0D, away.z);
        // When the raptor stands on the player's position there is no usable away direction, so it
        // hops opposite the player's facing.
        if (flat.lengthSqr() < 0.01D) {
            flat = horizontalBodyForward(player).scale(-1.0D);
        }
        getNavigation().stop();
        // Hop of 0.52 horizontally, with more lift (0.18) when already airborne than on the ground
        // (0.1).
        setDeltaMovement(flat.normalize().scale(0.52D).add(0.0D, onGround() ? 0.1D : 0.18D, 0.0D));
        // Marks the entity so the new velocity is sent to clients.
        hurtMarked = true;
        enterState(VelociraptorBehaviorState.RECOVER, 24);
    }

    private void cancelCompetingPlayerPounces(ServerLevel level, Player player) {
        // Only other live members of the same pack within 24 blocks that target this player are
        // aborted; this raptor is never.
        for (VelociraptorEntity other : level.getEntitiesOfClass(VelociraptorEntity.class,
                player.getBoundingBox().inflate(24.0D),
                entity -> entity != this && entity.isAlive() && entity.packId.equals(packId)
                        && entity.getTarget() == player)) {
            VelociraptorBehaviorState otherState = other.getBehaviorState();
            if (otherState == VelociraptorBehaviorState.POUNCE_WINDUP
                    || otherState == VelociraptorBehaviorState.POUNCE_AIR) {
                other.abortCompetingPlayerPounce(level, player);
            }
        }
    }

    /**
     * Ignores height, so slot distances hold on slopes.
     */
    private double horizontalDistanceSqr(Vec3 first, Vec3 second) {
        double dx = first.x - second.x;
        double dz = first.z - second.z;
        return dx * dx + dz * dz;
    }

    private void tickPlayerStalk(ServerLevel level, Player player) {
        boolean seen = hasLineOfSight(player);
        if (seen) {
            playerLastSeenPosition = player.position();
            playerMemoryTicks = 160;
        }
        // The target is dropped only when it is unseen and the 160-tick memory has run out.
        if (!seen && playerMemoryTicks <= 0) {
            clearCurrentTarget(level);
            return;
        }
        samplePlayerEngagement(player);
        // Chase starts at 16 blocks, but chase returns to stalk only past 23 blocks after 28
        // ticks; the gap stops flip-flopping.
        if (distanceTo(player) <= 16.0D || playerFleeing || isPlayerLookingAtRaptor(player)) {
            enterState(VelociraptorBehaviorState.CHASE_PLAYER, Integer.MAX_VALUE);
            tickPlayerChase(level, player);
            return;
        }
        // remembered tactic flags widen and deepen the stalking offset behind the player
        int directives = rememberedPlayerTactics(player);
        Vec3 focus = playerLastSeenPosition == null ? player.position() : playerLastSeenPosition;
        Vec3 forward = horizontalBodyForward(player);
        // The player's forward turned 90 degrees in the horizontal plane.
        Vec3 side = new Vec3(-forward.z, 0.0D, forward.x);
        int slot = Math.max(0, activePackMembers(player).indexOf(this));
        double lean = (slot & 1) == 0 ? -1.0D : 1.0D;
        // Example: slot 4 with directive bit 1 set gives 3.2 + 2.2 + 1.1 = 6.5 blocks to the side.
        double farSide = 3.2D + ((directives & 1) == 0 ? 0.0D : 2.2D) + (slot % 3) * 1.1D;
        // Example: slot 4 with bit 2 set gives 10 + 2.8 + 0 = 12.8 blocks behind.
        double depth = 10.0D + ((directives & 2) == 0 ? 0.0D : 2.8D) + (slot % 2) * 2.0D;
        Vec3 stalk = focus.subtract(forward.scale(depth)).add(side.scale(lean * farSide));
        Vec3 ground = groundPoint(stalk, player.getY());
        // Repaths when the cooldown has run out or the current path has finished.
        if (stalkRepathCooldown <= 0 || getNavigation().isDone()) {
            stalkRepathCooldown = 8;
            getNavigation().moveTo(ground.x, ground.y, ground.z, 0.82D);
        }
        faceTarget(player, 0.30F);
    }

    private void tickPlayerChase(ServerLevel level, Player player) {
        boolean seen = hasLineOfSight(player);
        if (seen) {
            playerLastSeenPosition = player.position();
            playerMemoryTicks = 160;
        }
        if (!seen && playerMemoryTicks <= 0) {
            clearCurrentTarget(level);
            return;
        }
        samplePlayerEngagement(player);
        double distance = distanceTo(player);
        if (seen && distance <= 9.5D && !playerFleeing && playerCircleSettleTicks >= 8) {
            enterState(VelociraptorBehaviorState.CIRCLE, Integer.MAX_VALUE);
            return;
        }
        if (distance > 23.0D && !playerFleeing && !isPlayerLookingAtRaptor(player) && behaviorTicks > 28) {
            enterState(VelociraptorBehaviorState.STALK_PLAYER, Integer.MAX_VALUE);
            return;
        }
        int directives = rememberedPlayerTactics(player);
        Vec3 source = seen ? player.position() : (playerLastSeenPosition == null ? player.position() : playerLastSeenPosition);
        double speed = Math.sqrt(player.getDeltaMovement().horizontalDistanceSqr());
        // Lead counts ticks of player velocity to aim ahead. When fleeing, speed 0.28 gives 9.24
        // ticks and anything above 0.375 caps at 10; otherwise 7 with bit 32 set, else 5.
        double lead = playerFleeing ? Mth.clamp(7.0D + speed * 8.0D, 7.0D, 10.0D)
                : (directives & 32) != 0 ? 7.0D : 5.0D;
        Vec3 predicted = source.add(player.getDeltaMovement().x * lead, 0.0D, player.getDeltaMovement().z * lead);
        if ((directives & 1) != 0) {
            Vec3 forward = horizontalBodyForward(player);
            // UUID parity sends different raptors to opposite flanks, 4 blocks out.
            predicted = predicted.add(new Vec3(-forward.z, 0.0D, forward.x)
                    .scale((getUUID().hashCode() & 1) == 0 ? 4.0D : -4.0D));
        }
        if ((directives & 8) != 0 && player.getY() - getY() > 3.0D) {
            enterState(VelociraptorBehaviorState.STALK_PLAYER, Integer.MAX_VALUE);
            return;
        }
        // Bit 4 wins over fleeing, keeping the slower 1.12 pace.
        double speedScale = (directives & 4) != 0 ? 1.12D : playerFleeing ? 1.42D : 1.30D;
        moveToPaced(groundPoint(predicted, player.getY()), speedScale, 6, 1.5D);
        faceTarget(player, 0.52F);
    }

    private void samplePlayerEngagement(Player player) {
        // A new target clears the counters so escape and settle state never carries over between
        // players.
        if (playerEngagementTargetId != player.getId()) {
            resetPlayerEngagementTracking();
            playerEngagementTargetId = player.getId();
        }
        // Samples at most once per tick; circle calls this and then chase, which calls it again.
        if (playerEngagementSampleTick == tickCount) {
            return;
        }
        playerEngagementSampleTick = tickCount;
        double distance = distanceTo(player);
        Vec3 velocity = new Vec3(player.getDeltaMovement().x, 0.0D, player.getDeltaMovement().z);
        Vec3 fromRaptor = player.position().subtract(position());
        fromRaptor = new Vec3(fromRaptor.x, 0.0D, fromRaptor.z);
        // Needs horizontal speed of at least about 0.173 per tick and a velocity component away
        // from the raptor above 0.06.
        boolean movingAway = velocity.lengthSqr() >= 0.03D && fromRaptor.lengthSqr() > 0.01D
                && velocity.dot(fromRaptor.normalize()) > 0.06D;
        boolean gapOpening = lastPlayerDistance >= 0.0D && distance - lastPlayerDistance > 0.08D;
        // && binds before ||: sprinting alone counts, otherwise moving away plus either an opening
        // gap or speed of at least about 0.2.
        boolean escaping = player.isSprinting() || movingAway && (gapOpening || velocity.lengthSqr() >= 0.0405D);
        if (escaping) {
            // Rises by 2 and decays by 1, so three escaping samples (0, 2, 4, 6) mark fleeing,
            // while recovery from the cap of 20 takes 16 calm samples.
            playerEscapeTicks = Math.min(20, playerEscapeTicks + 2);
            playerCircleSettleTicks = 0;
        } else {
            playerEscapeTicks = Math.max(0, playerEscapeTicks - 1);
            // Settling needs the player within 10.3 blocks and nearly still (speed under about
            // 0.128).
            if (distance <= 10.3D && velocity.lengthSqr() < 0.0165D) {
                playerCircleSettleTicks = Math.min(20, playerCircleSettleTicks + 1);
            } else {
                playerCircleSettleTicks = Math.max(0, playerCircleSettleTicks - 1);
            }
        }
        playerFleeing = playerEscapeTicks >= 5;
        lastPlayerDistance = distance;
    }

    private void resetPlayerEngagementTracking() {
        playerEngagementSampleTick = -1;
        playerEngagementTargetId = -1;
        lastPlayerDistance = -1.0D;
        playerEscapeTicks = 0;
        playerCircleSettleTicks = 0;
        playerFleeing = false;
    }

    private String engagementMode(@Nullable LivingEntity target) {
        if (target == null) {
            return "NONE";
        }
        VelociraptorBehaviorState state = getBehaviorState();
        if (target instanceof Player) {
            // Pin states are checked first, so a pinning raptor never reports chase.
            if (state == VelociraptorBehaviorState.PIN_CONTACT || state == VelociraptorBehaviorState.PIN_PLAYER) {
                return "PLAYER_PIN";
            }
            if (state == VelociraptorBehaviorState.CHASE_PLAYER || playerFleeing) {
                return "PLAYER_CHASE";
            }
            if (state == VelociraptorBehaviorState.STALK_PLAYER) {
                return "PLAYER_STALK";
            }
            return "PLAYER_CIRCLE";
        }
        if (isLargeLatchTarget(target)) {
            return state == VelociraptorBehaviorState.LATCH_CONTACT || state == VelociraptorBehaviorState.LATCH_LARGE
                    ? "LARGE_LATCH" : "LARGE_CIRCLE";
        }
        return state.isPinState() ? "PREY_PIN" : "PREY_HUNT";
    }

    private boolean isPlayerLookingAtRaptor(Player player) {
        if (!hasLineOfSight(player)) {
            return false;
        }
        Vec3 toRaptor = getEyePosition().subtract(player.getEyePosition());
        // Coincident eye positions count as being looked at.
        if (toRaptor.lengthSqr() < 0.001D) {
            return true;
        }
        // A dot above 0.72 means within roughly 44 degrees of the player's look direction.
        return player.getLookAngle().normalize().dot(toRaptor.normalize()) > 0.72D;
    }

    private void tickCircle(ServerLevel level, LivingEntity target) {
        if (target instanceof Player player) {
            samplePlayerEngagement(player);
            // The first 10 ticks in the circle cannot break it, which keeps a fresh circle from
            // bouncing straight back to chase.
            if (behaviorTicks > 10 && (distanceTo(player) > 13.5D || playerFleeing)) {
                resetPounceSetup(playerFleeing ? "player fleeing: chase" : "player broke circle range");
                enterState(VelociraptorBehaviorState.CHASE_PLAYER, Integer.MAX_VALUE);
                tickPlayerChase(level, player);
                return;
            }
        }
        // Large targets beyond 31 blocks are closed on directly, aiming five ticks of their
        // movement ahead.
        if (isLargeLatchTarget(target) && distanceTo(target) > 31.0D) {
            resetPounceSetup("closing on large target");
            moveToPaced(groundPoint(target.position().add(target.getDeltaMovement().scale(5.0D)),
                    target.getY()), target instanceof BrachiosaurusEntity ? 1.26D : 1.34D, 7, 2.0D);
            faceTargetLimited(target, 8.0F);
            return;
        }
        if (distanceToSqr(target) > 52.0D * 52.0D) {
            resetPounceSetup("target outside formation range");
            moveToPaced(groundPoint(target.position(), target.getY()), 1.20D, 7, 2.0D);
            return;
        }
        List<VelociraptorEntity> members = activePackMembers(target);
        ensureOrbitSlots(target, members);
        int slot = Math.max(0, getOrbitSlot());
        int total = Math.max(1, members.size());
        int latchers = countLatchersInMembers(members, target);
        boolean left = Math.floorMod(packId.hashCode(), 2) == 0;
        double direction = left ? 1.0D : -1.0D;
        entityData.set(CIRCLE_LEFT, left);
        boolean needsRepath = orbitWaypoint == null || orbitRepathCooldown <= 0;
        if (needsRepath) {
            orbitRepathCooldown = 10;
            orbitWaypoint = computeOrbitWaypoint(target, slot, total, direction)
                    .add(separationOffset(members).scale(2.45D));
            orbitWaypoint = groundPoint(orbitWaypoint, target.getY());
            orbitWaypoint = avoidOccupiedFormationDestination(orbitWaypoint, target, members, direction);
            boolean moving = getNavigation().moveTo(orbitWaypoint.x, orbitWaypoint.y, orbitWaypoint.z,
                    target instanceof BrachiosaurusEntity ? 1.08D : 0.98D);
            // Each failed repath adds 10, so three failures in a row set 48 no-progress ticks; any
            // success clears the count.
            failedOrbitTicks = moving ? 0 : failedOrbitTicks + 10;
            if (failedOrbitTicks >= 30) {
                orbitNoProgressTicks = 48;
                failedOrbitTicks = 0;
            }
        }
        sampleOrbitProgress(target, direction);
        faceTarget(target, 0.34F);
        // A lone raptor's ring always counts as stable.
        boolean ringStable = total <= 1 || isPackRingStable(target, members, direction);
        boolean memberStable = isMemberAtStableOrbit(this, target, members, slot, total, direction);
        // Stability is lost twice as fast as it builds and is capped at 80.
        orbitStableTicks = ringStable && memberStable ? Math.min(80, orbitStableTicks + 1)
                : Math.max(0, orbitStableTicks - 2);
        if (orbitStableTicks >= 24) {
            orbitRecoveryAttempts = 0;
        }
        boolean playerReadyForPounce = !(target instanceof Player) || !playerFleeing;
        boolean canPounce = pounceCooldown <= 0 && hasLineOfSight(target) && isInPounceLane(target)
                && playerReadyForPounce && isPounceRangeValid(target, total, latchers)
                && canPounceWithCurrentCondition() && (!isLargeLatchTarget(target) || canLatchWithCurrentCondition());
        if (canPounce && memberStable && orbitStableTicks >= 8) {
            if (pounceSetupTargetEntityId != target.getId()) {
                pounceSetupTargetEntityId = target.getId();
                pounceSetupTicks = 0;
            }
            pounceSetupTicks = Math.min(7, pounceSetupTicks + 1);
            lastPounceDecision = "setup " + pounceSetupTicks + "/7";
            // The setup count stays at 7 while waiting, so the pounce fires on the first tick once
            // 52 ticks have passed in the state.
            if (behaviorTicks < 52 || pounceSetupTicks < 7) {
                return;
            }
            if (target instanceof Player player) {
                int directives = rememberedPlayerTactics(player);
                if ((directives & 4) != 0 && distanceTo(player) < 8.5F) {
                    resetPounceSetup("player fire spacing");
                    return;
                }
                if ((directives & 8) != 0 && player.getY() - getY() > 2.5D) {
                    resetPounceSetup("player height advantage");
                    return;
                }
                if ((directives & 16) != 0 && player.isInWater()) {
                    resetPounceSetup("player in water");
                    return;
                }
            }
            if (!isDesignatedPouncer(level, target, members, latchers)) {
                lastPounceDecision = "holding formation for designated pouncer";
                return;
            }
            if (VelociraptorPackCoordinator.requestAttackToken(level, packId, getUUID(), level.getGameTime(), 54)) {
                pendingLatchSlot = isLargeLatchTarget(target) ? chooseLatchSlot(target) : -1;
                // With no free latch slot the token is given back at once rather than held through
                // a cancelled pounce.
                if (isLargeLatchTarget(target) && pendingLatchSlot < 0) {
                    releaseAttackToken(level, 16);
                    resetPounceSetup("no free latch slot");
                    return;
                }
                lastPounceDecision = pendingLatchSlot >= 0
                                ? "reserved latch slot " + pendingLatchSlot : "reserved pounce";
                enterState(VelociraptorBehaviorState.POUNCE_WINDUP, 12);
            } else {
                lastPounceDecision = "pack attack token unavailable";
            }
        } else {
            resetPounceSetup(pounceRejectionReason(target, total, latchers, ringStable, memberStable));
        }
    }

    private boolean isPounceRangeValid(LivingEntity target) {
        List<VelociraptorEntity> members = activePackMembers(target);
        return isPounceRangeValid(target, Math.max(1, members.size()), countLatchersInMembers(members, target));
    }

    /**
     * Assumes no latchers.
     */
    private boolean isPounceRangeValid(LivingEntity target, int totalPack) {
        return isPounceRangeValid(target, totalPack, 0);
    }

    private boolean isPounceRangeValid(LivingEntity target, int totalPack, int latchers) {
        double distance = distanceTo(target);
        // Babies skip these bands and use the default 5.4 to 12.5 range.
        if (target instanceof BrachiosaurusEntity brachiosaur && !brachiosaur.isBaby()) {
            return totalPack >= requiredPackSizeForLargeTarget(target) && latchers < 5
                    && distance >= 11.0D && distance <= 20.5D;
        }
        if (target instanceof TyrannosaurusEntity tyrannosaur && !tyrannosaur.isBaby()) {
            return totalPack >= requiredPackSizeForLargeTarget(target) && latchers < 5
                    && distance >= 8.5D && distance <= 17.5D;
        }
        // Players cannot be pounced while the pack already holds a pin on them.
        return distance >= 5.4D && distance <= 12.5D
                && (!(target instanceof Player) || !packHasPlayerPin(target));
    }

}
