package com.quaranor.entity;
import com.quaranor.world.ecosystem.EcosystemCoordinator;
import com.quaranor.world.ecosystem.EcosystemSavedData;
import com.geckolib.animatable.GeoEntity;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class VelociraptorEntity extends TamableAnimal implements GeoEntity {
    private static final EntityDataAccessor<Integer> ATTACHED_TARGET_ID = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> PACK_RANK = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> INJURY_MASK = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> JUVENILE_STAGE = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACTIVE_CALL = SynchedEntityData.defineId(VelociraptorEntity.class, EntityDataSerializers.INT);
    /**
     * Each new raptor starts in a pack of its own.
     */
    private UUID packId = UUID.randomUUID();
    private BlockPos territoryCenter = BlockPos.ZERO;
    private float territoryRadius = 48.0F;
    private int packProfileCooldown;
    private int ecosystemScanCooldown;
    private int injuryRecoveryTicks;
    private int bleedPulseCooldown;
    private int socialCallCooldown;
    private float carriedFood;

    // Returns -1 or 1 depending on which side of the target's facing this raptor stands.
    private int sideRelativeToTarget(LivingEntity target) {
        Vec3 forward = this.horizontalForward(target);
        Vec3 lateral = new Vec3(-forward.z, 0.0D, forward.x);
        // A raptor exactly ahead of or behind the target gets a dot product of 0 and counts as
        // side 1.
        return lateral.dot(this.position().subtract(target.position())) < 0.0D ? -1 : 1;
    }

    private int countAllLatchers(LivingEntity target) {
        int count = 0;
        // This counts latchers from every pack within 32 blocks of the target, not only this
        // raptor's pack.
        for (VelociraptorEntity raptor : this.level().getEntitiesOfClass(VelociraptorEntity.class, target.getBoundingBox().inflate(32.0D), candidate -> candidate.isAlive())) {
            if ((raptor.getBehaviorState() == VelociraptorBehaviorState.LATCH_CONTACT
                    || raptor.getBehaviorState() == VelociraptorBehaviorState.LATCH_LARGE)
                    && raptor.entityData.get(ATTACHED_TARGET_ID) == target.getId()) {
                count++;
            }
        }
        return count;
    }

    private int countLatchersInMembers(List<VelociraptorEntity> members, LivingEntity target) {
        int count = 0;
        for (VelociraptorEntity member : members) {
            if (member.isAlive()
                    && (member.getBehaviorState() == VelociraptorBehaviorState.LATCH_CONTACT
                    || member.getBehaviorState() == VelociraptorBehaviorState.LATCH_LARGE)
                    && member.entityData.get(ATTACHED_TARGET_ID) == target.getId()) {
                count++;
            }
        }
        return count;
    }

    private int countLatchers(LivingEntity target) {
        // This counts only adult members of this pack, in a 56-wide, 24-high box around the
        // target.
        return this.countLatchersInMembers(this.activePackMembers(target), target);
    }

    private boolean packHasWeakPreyPin(LivingEntity target) {
        // The caller is excluded, so this asks whether another raptor holds the pin.
        for (VelociraptorEntity raptor : this.level().getEntitiesOfClass(VelociraptorEntity.class, target.getBoundingBox().inflate(24.0D), candidate -> candidate != this && candidate.isAlive())) {
            if ((raptor.getBehaviorState() == VelociraptorBehaviorState.PIN_PREY_CONTACT
                    || raptor.getBehaviorState() == VelociraptorBehaviorState.PIN_PREY)
                    && raptor.entityData.get(ATTACHED_TARGET_ID) == target.getId()) {
                return true;
            }
        }
        return false;
    }

    private boolean packHasPlayerPin(LivingEntity target) {
        // Unlike the weak-prey check, the caller is counted, so its own pin makes this true.
        for (VelociraptorEntity raptor : this.level().getEntitiesOfClass(VelociraptorEntity.class, target.getBoundingBox().inflate(24.0D), candidate -> candidate.isAlive())) {
            if ((raptor.getBehaviorState() == VelociraptorBehaviorState.PIN_CONTACT
                    || raptor.getBehaviorState() == VelociraptorBehaviorState.PIN_PLAYER)
                    && raptor.entityData.get(ATTACHED_TARGET_ID) == target.getId()) {
                return true;
            }
        }
        return false;
    }

    private boolean isLargeLatchTarget(LivingEntity target) {
        return target instanceof BrachiosaurusEntity brachiosaurus && !brachiosaurus.isBaby()
                || target instanceof TyrannosaurusEntity tyrannosaurus && !tyrannosaurus.isBaby();
    }

    private int requiredPackSizeForLargeTarget(LivingEntity target) {
        // Tyrannosaurus needs 6 adults; any other large target needs 8.
        return target instanceof TyrannosaurusEntity ? 6 : 8;
    }

    private boolean cleanPackCanConsiderLargeTarget(LivingEntity target, float minHunger) {
        // Large targets are never considered on the client or while the pack is retreating.
        if (!(this.level() instanceof ServerLevel serverLevel)
                || VelociraptorPackCoordinator.isRetreating(serverLevel, this.packId, serverLevel.getGameTime())) return false;
        int adults = this.nearbyAdultPackCount();
        int required = this.requiredPackSizeForLargeTarget(target);
        if (adults < required || this.getHunger() < minHunger) return false;
        if (target instanceof BrachiosaurusEntity) {
            // The herd count includes the target itself when it is an adult, so a lone adult gives
            // 1 and needs no extra raptors; three adults need 8 + 2 * 2 = 12.
            int herdSize = this.level().getEntitiesOfClass(BrachiosaurusEntity.class, target.getBoundingBox().inflate(26.0D), brachiosaurus -> brachiosaurus.isAlive() && !brachiosaurus.isBaby()).size();
            // Every extra adult in the herd demands two more raptors.
            return herdSize <= 1 || adults >= required + (herdSize - 1) * 2;
        }
        return true;
    }

    public boolean isPackAlly(@Nullable Entity entity) {
        if (entity instanceof VelociraptorEntity other) {
            if (other == this) return true;
            if (packId.equals(other.packId)) return true;
            UUID owner = this.getOwnerReference() == null ? null : this.getOwnerReference().getUUID();
            // Raptors from different packs are allies only when both have owners with the same
            // UUID; two raptors without owners never match here.
            return owner != null && owner.equals(other.getOwnerReference() == null ? null : other.getOwnerReference().getUUID());
        }
        return false;
    }

    private List<VelociraptorEntity> nearbyPackMembers(double radius) {
        return this.level().getEntitiesOfClass(VelociraptorEntity.class, this.getBoundingBox().inflate(radius), entity -> entity.isAlive() && this.packId.equals(entity.packId));
    }

    private List<VelociraptorEntity> activePackMembers(@Nullable LivingEntity target) {
        AABB box = target == null
                ? this.getBoundingBox().inflate(56.0D, 24.0D, 56.0D)
                : target.getBoundingBox().inflate(56.0D, 24.0D, 56.0D);
        return this.level().getEntitiesOfClass(VelociraptorEntity.class, box, member -> member.isAlive()
                && this.packId.equals(member.packId)
                && !member.isBaby());
    }

    private int nearbyAdultPackCount() {
        // The radius is at least 64, and the default 48 gives 64.8; an adult caller counts itself.
        return (int) this.nearbyPackMembers(Math.max(this.territoryRadius * 1.35D, 64.0D)).stream().filter(entity -> !entity.isBaby()).count();
    }

    private void refreshPackProfile(ServerLevel world) {
        // Coordinator work runs at most once per 100-tick cooldown.
        if (this.packProfileCooldown > 0) return;
        this.packProfileCooldown = 100;
        VelociraptorPackCoordinator.maintenance(world, this.packId, world.getGameTime());
        VelociraptorPackCoordinator.configureTerritory(world, this.packId, this.territoryCenter, this.territoryRadius);
        // Role scan radius is twice the territory radius, at least 96; the default 48 gives 96.
        List<VelociraptorEntity> members = this.nearbyPackMembers(Math.max(this.territoryRadius * 2.0D, 96.0D));
        VelociraptorPackCoordinator.refreshRoles(world, this.packId, members, world.getGameTime());
        // The role is read only after refreshRoles so the rank reflects this scan of members.
        VelociraptorPackRank rank = VelociraptorPackCoordinator.role(world, this.packId, this.getUUID(), this.isBaby());
        this.entityData.set(PACK_RANK, rank.id());
        this.updateJuvenileStage();
    }

    private void updateJuvenileStage() {
        VelociraptorJuvenileStage stage;
        if (!this.isBaby()) {
            stage = VelociraptorJuvenileStage.FULL_HUNTER;
        } else {
            int age = this.getAge();
            // Baby age is negative and counts up toward 0; an age of -3000 gives ASSIST_PIN, and a
            // baby between -1200 and 0 is already FULL_HUNTER.
            if (age <= -18000) stage = VelociraptorJuvenileStage.FOLLOW;
            else if (age <= -12000) stage = VelociraptorJuvenileStage.PLAY_STALK;
            else if (age <= -6000) stage = VelociraptorJuvenileStage.CHASE_SMALL_PREY;
            else if (age <= -1200) stage = VelociraptorJuvenileStage.ASSIST_PIN;
            else stage = VelociraptorJuvenileStage.FULL_HUNTER;
        }
        this.entityData.set(JUVENILE_STAGE, stage.id());
        // Babies always report JUVENILE here, even if refreshPackProfile just stored a coordinator
        // role, so this call has to stay after that write; adults keep whatever rank was already
        // set.
        this.entityData.set(PACK_RANK, this.isBaby() ? VelociraptorPackRank.JUVENILE.id() : this.entityData.get(PACK_RANK));
    }

    private void tickStaminaAndInjuries(ServerLevel world) {
        VelociraptorBehaviorState state = this.getBehaviorState();
        float staminaDelta;
        // Order matters: resting or feeding recovers first, then a still non-combat raptor, and
        // POUNCE_AIR is checked before the general attached drain.
        if (state == VelociraptorBehaviorState.REST || state == VelociraptorBehaviorState.FEED) {
            staminaDelta = 0.34F;
        } else if (!state.isCombatState() && this.getDeltaMovement().horizontalDistanceSqr() < 0.008D) {
            staminaDelta = 0.14F;
        } else if (state == VelociraptorBehaviorState.POUNCE_AIR) {
            staminaDelta = -0.30F;
        } else if (state.isAttachedState()) {
            staminaDelta = -0.14F;
        } else if (state == VelociraptorBehaviorState.CHASE_PLAYER || this.getDeltaMovement().horizontalDistanceSqr() > 0.08D) {
            staminaDelta = -0.06F;
        } else if (state == VelociraptorBehaviorState.CIRCLE) {
            staminaDelta = -0.02F;
        } else {
            staminaDelta = 0.04F;
        }
        // Above 82 hunger only recovery is halved; 0.34 becomes 0.17, while drains stay unchanged.
        if (this.getHunger() > 82.0F && staminaDelta > 0.0F) {
            staminaDelta *= 0.50F;
        }
        this.setStamina(this.getStamina() + staminaDelta);
        // A 45-tick slowness renewed every 30 ticks keeps a leg injury's slow unbroken.
        if (this.hasInjury(VelociraptorInjury.LEG) && this.tickCount % 30 == 0) {
            this.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 45, 0, false, false));
        }
        if (this.hasInjury(VelociraptorInjury.BLEEDING)) {
            if (this.bleedPulseCooldown > 0) {
                this.bleedPulseCooldown--;
            } else {
                // After a hit the cooldown counts down from 100 to 0, so bleeding deals 1 damage
                // every 101 ticks.
                this.bleedPulseCooldown = 100;
                super.hurtServer((ServerLevel) super.level(), this.damageSources().generic(), 1.0F);
            }
        }
        if (this.injuryRecoveryTicks > 0) {
            this.injuryRecoveryTicks--;
        } else if (this.entityData.get(INJURY_MASK) != 0 && this.getStamina() > 72.0F && this.getHunger() < 58.0F && this.random.nextInt(120) == 0) {
            int mask = this.entityData.get(INJURY_MASK);
            // Only one injury heals per recovery, lowest bit first; a mask of 0b0110 becomes
            // 0b0100, then the 800-tick wait starts again.
            int lowest = Integer.lowestOneBit(mask);
            this.entityData.set(INJURY_MASK, mask & ~lowest);
            this.injuryRecoveryTicks = 800;
        }
    }

    private void addInjury(VelociraptorInjury injury, int recoveryTicks) {
        this.entityData.set(INJURY_MASK, this.entityData.get(INJURY_MASK) | injury.mask());
        // A new injury never shortens a longer recovery wait that is already running.
        this.injuryRecoveryTicks = Math.max(this.injuryRecoveryTicks, recoveryTicks);
    }

    private float biteDamageMultiplier() {
        // A jaw injury cuts bite damage to 58 percent.
        return this.hasInjury(VelociraptorInjury.JAW) ? 0.58F : 1.0F;
    }

    private boolean canPounceWithCurrentCondition() {
        return this.getStamina() >= 36.0F && !this.hasInjury(VelociraptorInjury.LEG);
    }

    private boolean canLatchWithCurrentCondition() {
        return this.getStamina() >= 52.0F && !this.hasInjury(VelociraptorInjury.CLAW) && !this.hasInjury(VelociraptorInjury.LEG);
    }

    private void playPackCall(VelociraptorCallType type) {
        float pitch = switch (type) {
            case HUNT_RALLY, TERRITORIAL -> 0.82F;
            case ALARM, DISTRESS -> 1.35F;
            case RETREAT -> 0.72F;
            case FOOD -> 1.12F;
            default -> 1.0F;
        };
        SoundEvent sound = type == VelociraptorCallType.TERRITORIAL ? SoundEvents.PARROT_AMBIENT : SoundEvents.PARROT_AMBIENT;
        this.playSound(sound, type == VelociraptorCallType.ALARM ? 1.25F : 0.85F, pitch);
    }

    private boolean respondToPackCall(ServerLevel world) {
        VelociraptorPackCoordinator.CallSnapshot call = VelociraptorPackCoordinator.activeCall(world, this.packId, world.getGameTime());
        // The call is synced even when it is NONE, so clients see it clear.
        this.entityData.set(ACTIVE_CALL, call.type.id());
        if (call.type == VelociraptorCallType.NONE) return false;
        if (call.type == VelociraptorCallType.RETREAT || VelociraptorPackCoordinator.isRetreating(world, this.packId, world.getGameTime())) {
            if (this.getBehaviorState().isAttachedState()) this.releaseAttachment(true);
            super.setTarget(null);
            this.releaseAttackToken(world, 40);
            // Entered only once, so the unbounded retreat timer is not restarted on every tick.
            if (this.getBehaviorState() != VelociraptorBehaviorState.RETREAT) this.enterState(VelociraptorBehaviorState.RETREAT, Integer.MAX_VALUE);
            BlockPos den = VelociraptorPackCoordinator.denSite(world, this.packId, this.territoryCenter);
            Vec3 side = Vec3.atCenterOf(this.groundSite(world, den));
            this.getNavigation().moveTo(side.x, side.y, side.z, 1.12D);
            return true;
        }
        // Babies never join a rally.
        if (call.type == VelociraptorCallType.HUNT_RALLY && call.target != null && !this.isBaby()) {
            if (this.shouldJoinSharedHunt(call.target)) {
                if (!this.isPackAlly(call.target)) {
                    super.setTarget(call.target);
                    if (!this.getBehaviorState().isCombatState()) this.enterState(VelociraptorBehaviorState.RALLY, 48);
                    // Returns false so normal combat handling continues with the new target.
                    return false;
                }
            }
        }
        if (call.type == VelociraptorCallType.FOOD && this.getHunger() > 8.0F) return this.tickPackLife(world);
        if (call.type == VelociraptorCallType.ALARM || call.type == VelociraptorCallType.DISTRESS || call.type == VelociraptorCallType.TERRITORIAL) {
            if (call.target != null && this.isValidPrey(call.target)) {
                super.setTarget(call.target);
                return false;
            }
            // 64 is 8 blocks squared; inside that range the raptor stops and stays alert.
            if (this.position().distanceToSqr(call.origin) > 64.0D) this.getNavigation().moveTo(call.origin.x, call.origin.y, call.origin.z, 1.05D);
            else this.getNavigation().stop();
            if (this.getBehaviorState() != VelociraptorBehaviorState.ALERT) this.enterState(VelociraptorBehaviorState.ALERT, 50);
            // Only sentinels, or calls with urgency 2 or more, take over the rest of this tick.
            return this.getPackRank() == VelociraptorPackRank.SENTINEL || call.urgency >= 2;
        }
        // 169 is 13 blocks squared; contact calls from closer members are ignored.
        if (call.type == VelociraptorCallType.CONTACT && this.position().distanceToSqr(call.origin) > 169.0D) {
            this.getNavigation().moveTo(call.origin.x, call.origin.y, call.origin.z, 0.92D);
            if (this.getBehaviorState() != VelociraptorBehaviorState.RALLY) this.enterState(VelociraptorBehaviorState.RALLY, 50);
            return true;
        }
        return false;
    }

    private boolean shouldPrioritisePackLife(ServerLevel world) {
        // Checks run in priority order: retreat, carried food, carcass, then low stamina or
        // injury.
        if (VelociraptorPackCoordinator.isRetreating(world, this.packId, world.getGameTime())) return true;
        if (this.carriedFood > 0.01F) return true;
        if (VelociraptorPackCoordinator.carcass(world, this.packId, world.getGameTime()).available() && this.getHunger() > 8.0F) return true;
        if (this.getStamina() < 27.0F || this.entityData.get(INJURY_MASK) != 0) return true;
        if (this.getPackRank() == VelociraptorPackRank.SENTINEL && this.packHasNestDependants(world)) return true;
        return this.getHunger() < 26.0F;
    }

    private boolean tickPackLife(ServerLevel world) {
        long now = world.getGameTime();
        if (VelociraptorPackCoordinator.isRetreating(world, this.packId, now)) {
            BlockPos den = VelociraptorPackCoordinator.denSite(world, this.packId, this.territoryCenter);
            Vec3 side = Vec3.atCenterOf(this.groundSite(world, den));
            if (this.getBehaviorState() != VelociraptorBehaviorState.RETREAT) this.enterState(VelociraptorBehaviorState.RETREAT, Integer.MAX_VALUE);
            this.getNavigation().moveTo(side.x, side.y, side.z, 1.08D);
            return true;
        }
        if (this.carriedFood > 0.01F) {
            this.tickFoodDelivery(world);
            return true;
        }

        VelociraptorPackCoordinator.CarcassSnapshot carcass = VelociraptorPackCoordinator.carcass(world, this.packId, now);
        // The ecosystem is searched only when the pack has no carcass and the raptor is hungry
        // enough or infants need food.
        if (!carcass.available() && this.ecosystemScanCooldown <= 0 && (this.getHunger() >= 42.0F || this.hungryInfantsNearby())) {
            // The next scan comes 80 to 119 ticks later, varied by UUID so pack members spread
            // their scans; floorMod keeps the offset non-negative for negative hash codes.
            this.ecosystemScanCooldown = 80 + Math.floorMod(this.getUUID().hashCode(), 40);
            EcosystemSavedData.CarcassSnapshot ecosystemCarcass = EcosystemCoordinator.acquireForRaptorPack(world, this, this.nearbyAdultPackCount(), Math.max(this.territoryRadius * 1.35D, 56.0D));
            if (ecosystemCarcass != null) {
                VelociraptorPackCoordinator.adoptEcosystemCarcass(world, this.packId, ecosystemCarcass, now);
                VelociraptorPackCoordinator.issueCall(world, this.packId, VelociraptorCallType.FOOD, ecosystemCarcass.position(), null, 2, now, 400);
                // Reads the carcass again so the adopted one is fed on in this same tick.
                carcass = VelociraptorPackCoordinator.carcass(world, this.packId, now);
            }
        }
        if (carcass.available() && (this.getHunger() > 8.0F || this.hungryInfantsNearby())) {
            this.tickCarcassFeeding(world, carcass);
            return true;
        }

        // Weather and time-of-day routines outrank resting, nesting, sentinel duty and patrol.
        if (this.tickEnvironmentalSchedule(world)) return true;

        if (this.getStamina() < 42.0F || this.entityData.get(INJURY_MASK) != 0) {
            this.tickRestAtDen(world);
            return true;
        }

        this.tryLayTerritoryEgg(world);
        if (this.packHasNestDependants(world) && (this.getPackRank() == VelociraptorPackRank.SENTINEL || this.getPackRank() == VelociraptorPackRank.FLANKER)) {
            this.tickNestGuard(world);
            return true;
        }
        if (this.getPackRank() == VelociraptorPackRank.SENTINEL) {
            this.tickSentinel(world);
            return true;
        }
        // Drinking is tried only below 68 stamina, and patrol runs when tickDrink declines.
        if (this.getStamina() < 68.0F && this.tickDrink(world)) return true;
        this.tickTerritoryRoute(world);
        return true;
    }

    private boolean tickEnvironmentalSchedule(ServerLevel world) {
        // floorMod keeps the time of day in 0 to 23999 even for a negative clock.
        long time = Math.floorMod(world.getOverworldClockTime(), 24000L);
        boolean daytime = time >= 1200L && time <= 9000L;
        boolean dusk = time >= 11500L && time <= 13500L;

        // During thunder a raptor without a target heads home; the ALARM call is limited to once
        // per 300 ticks.
        if (world.isThundering() && this.getTarget() == null) {
            if (this.socialCallCooldown <= 0) {
                VelociraptorPackCoordinator.issueCall(world, this.packId, VelociraptorCallType.ALARM, this.position(), null, 2, world.getGameTime(), 160);
                this.playPackCall(VelociraptorCallType.ALARM);
                this.socialCallCooldown = 300;
            }
            BlockPos center = this.groundSite(world, VelociraptorPackCoordinator.denSite(world, this.packId, this.territoryCenter));
            Vec3 pos = Vec3.atCenterOf(center);
            this.enterIfNeeded(VelociraptorBehaviorState.RETURN_TERRITORY, Integer.MAX_VALUE);
            this.getNavigation().moveTo(pos.x, pos.y, pos.z, 0.96D);
            return true;
        }

        // The leader's dusk call does not return, so the rest of the schedule still runs this
        // tick.
        if (dusk && this.getPackRank() == VelociraptorPackRank.LEADER && this.socialCallCooldown <= 0) {
            VelociraptorPackCoordinator.issueCall(world, this.packId, VelociraptorCallType.CONTACT, this.position(), null, 1, world.getGameTime(), 160);
            this.playPackCall(VelociraptorCallType.CONTACT);
            this.enterState(VelociraptorBehaviorState.SOCIAL_CALL, 36);
            this.socialCallCooldown = 360;
        }

        // Sentinels never take the daytime rest.
        if (daytime && this.getHunger() < 44.0F && this.getStamina() < 94.0F && this.getPackRank() != VelociraptorPackRank.SENTINEL) {
            this.tickRestAtDen(world);
            return true;
        }
        return false;
    }

    private boolean isNightHuntWindow() {
        long time = Math.floorMod(this.level().getOverworldClockTime(), 24000L);
        // The window wraps past midnight, covering 12500 to 23999 and 0 to 1000.
        return time >= 12500L || time <= 1000L;
    }
}
