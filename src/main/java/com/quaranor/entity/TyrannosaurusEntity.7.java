package com.quaranor.entity;
import com.quaranor.world.ecosystem.EcosystemCoordinator;
import com.quaranor.world.ecosystem.EcosystemSavedData;
import com.geckolib.animatable.GeoEntity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class TyrannosaurusEntity extends Animal implements GeoEntity {
	private static final EntityDataAccessor<Integer> ATTACHED_TARGET_ID = SynchedEntityData
			.defineId(TyrannosaurusEntity.class, EntityDataSerializers.INT);

	@Nullable
	private UUID rememberedThreatId;

	@Nullable
	private Vec3 lastKnownTargetPosition;

	@Nullable
	private Vec3 guardedKillPosition;

	@Nullable
	private UUID guardedCarcassId;

	@Nullable
	private Vec3 carcassApproachPosition;

	@Nullable
	private Vec3 retreatDestination;

	private int behaviorTicks;

	private int roarCooldown;

	private int feedingTicks;

	private int feedingAlignmentTicks;

	private int feedingPositionMissTicks;

	private int carcassGuardTicks;

	private int threatMemoryTicks;

	private int dominanceCooldown;

	private int retreatTicks;

	private int carcassFoodRemaining;

	private int carcassMaxFood;

	private int lockedAttackTargetId = -1;

	private String lastTargetAssessment = "none";

	private boolean attackConnected;

	private void releaseGrabbedTarget(boolean throwFree) {
		int attachedId = this.entityData.get(ATTACHED_TARGET_ID);
		if (attachedId >= 0 && this.level().getEntity(attachedId) instanceof LivingEntity attached) {
			Vec3 forward = this.getBodyForwardVector();
			// The low bit of the held entity's UUID hash picks the side, so the same entity is
			// always dropped to the same side, 1.8 blocks off the line 3.6 blocks ahead.
			double lateralSign = (attached.getUUID().hashCode() & 1) == 0 ? 1.0D : -1.0D;
			Vec3 lateral = new Vec3(-forward.z, 0.0D, forward.x).scale(lateralSign * 1.8D);
			Vec3 release = this.chooseOpenGround(this.position().add(forward.scale(3.6D)).add(lateral), 4.0D);
			AABB releasedBounds = attached.getBoundingBox().move(release.x - attached.getX(), release.y - attached.getY(), release.z - attached.getZ());
			// If the release spot would collide, the entity stays where it is. It is still
			// detached below.
			if (this.level().noCollision(attached, releasedBounds)) {
				attached.setPos(release.x, release.y, release.z);
			}
			if (throwFree) {
				attached.setDeltaMovement(forward.scale(0.78D).add(lateral.normalize().scale(0.22D)).add(0.0D, 0.42D, 0.0D));
				attached.hurtMarked = true;
			}
			attached.fallDistance = 0.0D;
		}
		// Both the synced attachment and the attack lock are always cleared, even when the held
		// entity is no longer present.
		this.entityData.set(ATTACHED_TARGET_ID, -1);
		this.lockedAttackTargetId = -1;
	}

	private void applyLargeBite(ServerLevel server, @Nullable LivingEntity target) {
		// The negative threshold also accepts targets slightly behind the side line, not only
		// those ahead.
		if (target == null || !target.isAlive() || !this.isTargetInFront(target, -0.12D)) {
			return;
		}
		Vec3 mouth = this.getBodyZoneCenter(TyrannosaurusBodyZone.LOWER_JAW);
		Vec3 contact = largeTargetContactPoint(target);
		double reach = target instanceof BrachiosaurusEntity ? 4.75D : 3.25D;
		AABB mouthReach = this.sweptZoneBounds(TyrannosaurusBodyZone.UPPER_JAW, 1.25D)
				.minmax(this.sweptZoneBounds(TyrannosaurusBodyZone.LOWER_JAW, 1.25D));
		// The bite is skipped only when both tests fail. For a Brachiosaurus the fallback distance
		// is 4.75 + 1.25 = 6.0 blocks from the lower jaw.
		if (!mouthReach.intersects(new AABB(contact, contact).inflate(reach)) && mouth.distanceTo(contact) > reach + 1.25D) {
			return;
		}
		float damage = this.apexDamage(target instanceof BrachiosaurusEntity ? 30.0F : 35.0F);
		boolean hit = target.hurtServer((ServerLevel) target.level(), this.damageSources().mobAttack(this), damage);
		this.attackConnected |= hit;
		if (hit) target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 0, false, false));
		this.playSound(SoundEvents.RAVAGER_ATTACK, 1.6F, 0.46F);
		if (!target.isAlive()) this.onKill(server, target);
	}

	private Vec3 largeTargetContactPoint(LivingEntity target) {
		if (target instanceof BrachiosaurusEntity brachiosaurus) {
			Vec3 leftFoot = brachiosaurus.getBodyZoneCenter(BrachiosaurusBodyZone.REAR_LEFT_FOOT);
			Vec3 rightFoot = brachiosaurus.getBodyZoneCenter(BrachiosaurusBodyZone.REAR_RIGHT_FOOT);
			Vec3 tailBase = brachiosaurus.getBodyZoneCenter(BrachiosaurusBodyZone.TAIL_BASE);
			// On a tie the left foot wins. The tail base replaces the foot only when it is
			// strictly closer.
			Vec3 bestFoot = this.position().distanceToSqr(leftFoot) <= this.position().distanceToSqr(rightFoot) ? leftFoot : rightFoot;
			return this.position().distanceToSqr(tailBase) < this.position().distanceToSqr(bestFoot) ? tailBase : bestFoot;
		}
		if (target instanceof TyrannosaurusEntity tyrannosaurus) {
			Vec3 leftThigh = tyrannosaurus.getBodyZoneCenter(TyrannosaurusBodyZone.LEFT_THIGH);
			Vec3 rightThigh = tyrannosaurus.getBodyZoneCenter(TyrannosaurusBodyZone.RIGHT_THIGH);
			return this.position().distanceToSqr(leftThigh) <= this.position().distanceToSqr(rightThigh) ? leftThigh : rightThigh;
		}
		return target.getEyePosition();
	}

	private void applyHeadBash(ServerLevel server) {
		AABB head = this.sweptZoneBounds(TyrannosaurusBodyZone.HEAD, 1.15D);
		for (LivingEntity victim : server.getEntitiesOfClass(LivingEntity.class, head, this::canDamageInAttack)) {
			boolean hit = victim.hurtServer((ServerLevel) victim.level(), this.damageSources().mobAttack(this), this.apexDamage(18.0F));
			this.attackConnected |= hit;
			if (hit) {
				if (victim instanceof Player player && player.isBlocking()) {
					ItemStack using = player.getUseItem();
					player.stopUsingItem();
					if (!using.isEmpty()) player.getCooldowns().addCooldown(using, 60);
				}
				this.knockAway(victim, 1.4D, 0.32D);
			}
		}
		this.playSound(SoundEvents.RAVAGER_ATTACK, 1.3F, 0.62F);
	}

	private void applyTailAttack(ServerLevel server) {
		AABB tail = this.sweptZoneBounds(TyrannosaurusBodyZone.TAIL_BASE, 1.0D)
				.minmax(this.sweptZoneBounds(TyrannosaurusBodyZone.TAIL_MID, 1.0D))
				.minmax(this.sweptZoneBounds(TyrannosaurusBodyZone.TAIL_TIP, 1.0D));
		Vec3 forward = this.getBodyForwardVector();
		for (LivingEntity victim : server.getEntitiesOfClass(LivingEntity.class, tail, this::canDamageInAttack)) {
			// The tail only strikes what is beside or behind the body.
			if (victim.position().subtract(this.position()).normalize().dot(forward) > 0.35D) continue;
			boolean hit = victim.hurtServer((ServerLevel) victim.level(), this.damageSources().mobAttack(this), this.apexDamage(19.0F));
			this.attackConnected |= hit;
			if (hit) this.knockAway(victim, 1.75D, 0.48D);
		}
		this.playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 1.7F, 0.48F);
	}

	private void applyShakeOff(ServerLevel server) {
		int dismounts = 0;
		for (VelociraptorEntity raptor : server.getEntitiesOfClass(VelociraptorEntity.class, this.getBoundingBox().inflate(8.0D, 6.0D, 8.0D), entity -> entity.isAlive() && entity.isAttachedTo(this))) {
			raptor.forceApexDismount(this);
			// Each attached raptor is detached before it is damaged and knocked away. The attack
			// counts as connected whether or not the damage lands.
			raptor.hurtServer((ServerLevel) raptor.level(), this.damageSources().mobAttack(this), 16.0F);
			this.attackConnected = true;
			this.knockAway(raptor, 1.85D, 0.62D);
			++dismounts;
		}
		if (dismounts > 0) this.playSound(SoundEvents.RAVAGER_STUNNED, 1.5F, 0.58F);
	}

	private void applyRoar(ServerLevel server) {
		// Both cooldowns are set before witnesses react, so a rival's reaction sees this roar as
		// already spent.
		this.roarCooldown = 440;
		this.dominanceCooldown = 360;
		for (LivingEntity witness : server.getEntitiesOfClass(LivingEntity.class, this.getBoundingBox().inflate(34.0D, 14.0D, 34.0D), entity -> entity != this && entity.isAlive() && !this.isFamily(entity))) {
			double distance = this.distanceTo(witness);
			if (witness instanceof VelociraptorEntity raptor) {
				raptor.reactToApexRoar(this);
			} else if (witness instanceof TyrannosaurusEntity rival && !rival.isBaby()) {
				rival.reactToDominance(this);
			}
			// Only entities narrower than 2 blocks within 26 blocks are slowed and weakened.
			// Within 12 blocks they are also nudged away.
			if (witness.getBbWidth() < 2.0F && distance < 26.0D) {
				witness.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1, false, false));
				witness.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0, false, false));
				if (distance < 12.0D) this.knockAway(witness, 0.38D, 0.08D);
			}
		}
		server.sendParticles(ParticleTypes.POOF, this.getX(), this.getEyeY(), this.getZ(), 28, 4.0D, 2.2D, 4.0D, 0.04D);
	}

	public void reactToDominance(TyrannosaurusEntity rival) {
		if (rival == null || rival == this || this.isFamily(rival) || this.level().isClientSide() || this.isBaby()) return;
		double own = this.dominanceScore();
		double threat = rival.dominanceScore();
		// The gap between the two margins is a dead band. Scores of 0.60 and 0.70 make this animal
		// retreat, 0.70 against 0.60 leads to a display, and 0.60 against 0.65 changes nothing.
		if (threat > own + 0.08D) {
			// The clearly weaker animal remembers the rival and retreats from it.
			this.rememberedThreatId = rival.getUUID();
			this.lastKnownTargetPosition = rival.position();
			this.retreatTicks = 240;
			this.retreatDestination = null;
			super.setTarget(null);
			this.enterState(TyrannosaurusBehaviorState.INJURED_RETREAT, this.retreatTicks);
		} else if (own > threat + 0.12D && this.roarCooldown <= 0) {
			this.setTarget(rival);
			this.beginAttack(TyrannosaurusBehaviorState.THREAT_DISPLAY, 84);
		}
	}

	private double dominanceScore() {
		// The divisor is at least 1, so a max health of zero cannot divide by zero. At 40/80
		// health, stamina 50 and an injured leg with no infant, the score is 0.29 + 0.14 - 0.16 =
		// 0.27.
		double health = this.getHealth() / Math.max(1.0F, this.getMaxHealth());
		double stamina = this.getStamina() / 100.0D;
		double leg = this.isLegInjured() ? 0.16D : 0.0D;
		double family = this.level() instanceof ServerLevel server && this.nearestDependentInfant(server) != null ? 0.08D : 0.0D;
		return health * 0.58D + stamina * 0.28D + family - leg;
	}

	private double distanceFromJawToTarget(LivingEntity target) {
		Vec3 jaw = this.getBodyZoneCenter(TyrannosaurusBodyZone.LOWER_JAW);
		AABB box = target.getBoundingBox().inflate(0.2D);
		// Clamping each axis gives the closest point of the inflated box. The distance is zero
		// when the jaw is inside it.
		Vec3 closest = new Vec3(
				Mth.clamp(jaw.x, box.minX, box.maxX),
				Mth.clamp(jaw.y, box.minY, box.maxY),
				Mth.clamp(jaw.z, box.minZ, box.maxZ));
		return jaw.distanceTo(closest);
	}

	private boolean isTargetInFront(LivingEntity target, double threshold) {
		Vec3 toTarget = target.position().subtract(this.position());
		// A target at the same spot, or directly above or below, has no usable horizontal
		// direction, so it counts as in front.
		if (toTarget.lengthSqr() < 0.01D) return true;
		Vec3 flat = new Vec3(toTarget.x, 0.0D, toTarget.z);
		return flat.lengthSqr() < 0.01D || flat.normalize().dot(this.getBodyForwardVector()) >= threshold;
	}

	private boolean canDamageInAttack(LivingEntity victim) {
		if (victim == this || !victim.isAlive() || this.isFamily(victim)) return false;
		LivingEntity target = this.getTarget();
		// The current target and the remembered threat are always valid victims. Other raptors
		// count only while attached to this animal.
		if (victim == target) return true;
		if (this.rememberedThreatId != null && this.rememberedThreatId.equals(victim.getUUID())) return true;
		if (victim instanceof VelociraptorEntity raptor) return raptor.isAttachedTo(this);
		if (victim instanceof Player player) return !player.isCreative() && !player.isSpectator() && target == player;
		if (victim instanceof BrachiosaurusEntity) return target == victim;
		return victim instanceof TyrannosaurusEntity rival && !rival.isBaby() && target == rival;
	}

	private void knockAway(LivingEntity target, double horizontal, double vertical) {
		Vec3 direction = target.position().subtract(this.position());
		// When the two positions nearly coincide, the body's forward vector is used instead, so
		// normalising never sees a zero-length vector.
		if (direction.lengthSqr() < 0.01D) direction = this.getBodyForwardVector();
		Vec3 normal = direction.normalize();
		// This replaces the target's motion rather than adding to it. Setting hurtMarked makes the
		// server send the new motion to clients.
		target.setDeltaMovement(normal.x * horizontal, vertical, normal.z * horizontal);
		target.hurtMarked = true;
	}

	private boolean isLargeDinosaur(LivingEntity entity) {
		return (entity instanceof BrachiosaurusEntity brachiosaurus && !brachiosaurus.isBaby())
				|| (entity instanceof TyrannosaurusEntity tyrannosaurus && !tyrannosaurus.isBaby());
	}

	private boolean isGrabbable(LivingEntity victim) {
		// Adult Brachiosaurus and Tyrannosaurus are never grabbable, whatever their size.
		// Everything else is judged by bounding box.
		if ((victim instanceof BrachiosaurusEntity brachiosaurus && !brachiosaurus.isBaby())
				|| (victim instanceof TyrannosaurusEntity rival && !rival.isBaby())) return false;
		return victim.getBbWidth() <= 2.4F && victim.getBbHeight() <= 3.6F;
	}

	private List<VelociraptorEntity> nearbyHarassingRaptors(ServerLevel server) {
		return server.getEntitiesOfClass(VelociraptorEntity.class, this.getBoundingBox().inflate(14.0D, 9.0D, 14.0D),
				entity -> entity.isAlive() && (entity.isAttachedTo(this) || entity.getTarget() == this));
	}

	private int countAttachedRaptors() {
		return this.level().getEntitiesOfClass(VelociraptorEntity.class, this.getBoundingBox().inflate(12.0D, 9.0D, 12.0D),
				entity -> entity.isAlive() && entity.isAttachedTo(this)).size();
	}

	// Approach, feeding and guarding around the claimed carcass.
	private void tickCarcassBehavior(ServerLevel server) {
		if (!synchroniseSharedCarcass(server)) {
			clearCarcass(server, false);
			this.enterState(TyrannosaurusBehaviorState.IDLE, 60);
			return;
		}
		// The family claim on the carcass is refreshed every 40 behaviour ticks while it is held.
		if (this.behaviorTicks % 40 == 0) EcosystemCoordinator.touchTyrannosaurusFamilyClaim(server, this.guardedCarcassId, this);
		TyrannosaurusBehaviorState state = this.getBehaviorState();
		// While approaching or feeding, threats are scanned every 10 ticks within 17 blocks. The
		// guard branch below scans every tick within 20 blocks.
		if ((state == TyrannosaurusBehaviorState.APPROACH_KILL || state == TyrannosaurusBehaviorState.FEED) && this.tickCount % 10 == 0) {
			LivingEntity threat = this.nearestThreatTo(server, this.guardedKillPosition, 17.0D);
			if (threat != null) {
				this.setTarget(threat);
				// A threat near the kill interrupts feeding: roar at a distance,
				// otherwise engage it directly.
				this.rememberedThreatId = threat.getUUID();
				this.lastKnownTargetPosition = threat.position();
				this.threatMemoryTicks = 600;
				this.feedingAlignmentTicks = 0;
				this.feedingPositionMissTicks = 0;
				this.lastTargetAssessment = "carcass-threat-interrupt";
				if (this.distanceTo(threat) > 11.0D && this.roarCooldown <= 0) {
					this.beginAttack(TyrannosaurusBehaviorState.ROAR, 84);
				} else {
					this.enterState(TyrannosaurusBehaviorState.IDLE, 1, "carcass-threat-interrupt");
					this.tickHunt(server, threat);
				}
				return;
			}
		}
		if (state == TyrannosaurusBehaviorState.APPROACH_KILL) {
			// The approach point is recomputed every 120 ticks, or when navigation has finished
			// without the mouth reaching the carcass.
			if (this.carcassApproachPosition == null || this.behaviorTicks % 120 == 0 || (this.getNavigation().isDone() && !this.isMouthNearCarcass())) {
				this.carcassApproachPosition = this.feedingApproachPosition();
			}
			this.navigateTo(this.carcassApproachPosition, this.isLegInjured() ? 0.56D : 0.7D, 1.15D);
			this.facePoint(this.guardedKillPosition.add(0.0D, this.isBaby() ? 0.35D : 0.65D, 0.0D), 0.12F);
			if (this.isMouthNearCarcass()) {
				this.stopNavigationIntent();
				this.settleHorizontalMotion(0.18D);
				this.feedingAlignmentTicks += 1;
				// A six-tick dwell stops an otherwise valid position from
				// flickering at the edge of the mouth region.
				if (this.feedingAlignmentTicks >= 6) {
					this.feedingTicks = 0;
					this.feedingPositionMissTicks = 0;
					this.enterState(TyrannosaurusBehaviorState.FEED, Integer.MAX_VALUE, "feeding-pose-stable");
				}
			} else {
				this.feedingAlignmentTicks = 0;
			}
			// An approach that lasts more than 700 ticks gives the carcass up.
			if (this.behaviorTicks > 700) {
				this.clearCarcass(server, true);
				this.enterState(TyrannosaurusBehaviorState.RETURN_HOME, Integer.MAX_VALUE, "carcass-approach-timeout");
			}
			return;
		}
		this.stopNavigationIntent();
		if (this.getBehaviorState() == TyrannosaurusBehaviorState.FEED) {
			this.settleHorizontalMotion(0.0D);
			this.facePoint(this.guardedKillPosition.add(0.0D, this.isBaby() ? 0.3D : 0.55D, 0.0D), 0.08F);
			if (!this.isMouthNearCarcass()) {
				// Brief fidgets are tolerated; re-approach only after a real break.
				if (++this.feedingPositionMissTicks > 12) {
					this.carcassApproachPosition = this.feedingApproachPosition();
					this.feedingAlignmentTicks = 0;
					this.enterState(TyrannosaurusBehaviorState.APPROACH_KILL, Integer.MAX_VALUE, "feeding-pose-lost");
				}
				return;
			}
			this.feedingPositionMissTicks = 0;
			++this.feedingTicks;

			// Two bites per 64-tick feeding cycle.
			int bitePhase = this.feedingTicks % 64;
			if (bitePhase == 18 || bitePhase == 44) {
				// Each bite takes up to 6 units. A full bite lowers hunger by 4.68 and heals 1,
				// because 6 × 0.14 is below the minimum of 1.
				int eaten = this.consumeCarcass(6);
				if (eaten > 0) {
					this.setHunger(this.getHunger() - eaten * 0.78F);
					this.heal(Math.max(1.0F, eaten * 0.14F));
					this.playSound(SoundEvents.GENERIC_EAT.value(), 1.05F, bitePhase == 18 ? 0.54F : 0.6F);
				}
			}
			// The 320-tick cap is five 64-tick cycles, which is at most ten bites.
			if (this.carcassFoodRemaining <= 0 || this.feedingTicks >= 320 || this.getHunger() <= 10.0F) {
				// The guard persists for a fixed interval before the kill is released.
				this.carcassGuardTicks = 1100;
				this.enterState(TyrannosaurusBehaviorState.GUARD_KILL, this.carcassGuardTicks, "feeding-complete");
			}
		} else {
			--this.carcassGuardTicks;
			LivingEntity threat = this.nearestThreatTo(server, this.guardedKillPosition, 20.0D);
			if (threat != null) {
				this.setTarget(threat);
				if (this.roarCooldown <= 0) this.beginAttack(TyrannosaurusBehaviorState.ROAR, 84);
				else this.tickHunt(server, threat);
				return;
			}
			// Return to feeding if hunger rises again while food remains.
			if (this.carcassFoodRemaining > 0 && this.getHunger() > 36.0F && this.carcassGuardTicks % 100 == 0) {
				this.carcassApproachPosition = this.feedingApproachPosition();
				this.feedingAlignmentTicks = 0;
				this.feedingPositionMissTicks = 0;
				this.enterState(TyrannosaurusBehaviorState.APPROACH_KILL, Integer.MAX_VALUE, "guard-return-to-feeding");
				return;
			}
			if (this.carcassGuardTicks <= 0) {
				this.clearCarcass(server, true);
				this.enterState(TyrannosaurusBehaviorState.RETURN_HOME, Integer.MAX_VALUE);
			}
		}
	}

	private boolean synchroniseSharedCarcass(ServerLevel server) {
		if (this.guardedCarcassId == null) {
			if (this.guardedKillPosition == null || this.carcassFoodRemaining <= 0) return false;
			// Migrate an individually remembered kill into the shared ecosystem data.
			// The name-based identifier keeps a repeated migration on the same id.
			UUID legacyId = UUID.nameUUIDFromBytes(("extinction_echoes:legacy_tyrannosaurus_carcass:" + this.getUUID()).getBytes(StandardCharsets.UTF_8));
			// The expiry is never less than 1200 ticks ahead. A guard counter of 1100 gives 1100 +
			// 3600 = 4700 ticks.
			long expiry = server.getGameTime() + Math.max(1_200L, (long) this.carcassGuardTicks + 3_600L);
			this.guardedCarcassId = EcosystemCoordinator.migrateLegacyCarcass(server, legacyId, this.guardedKillPosition, this.carcassFoodRemaining, 1, this.getUUID(), expiry);
		}
		EcosystemSavedData.CarcassSnapshot snapshot = EcosystemCoordinator.snapshot(server, this.guardedCarcassId);
		if (snapshot == null || !EcosystemCoordinator.canAccessForTyrannosaurus(server, this, snapshot)) return false;
		this.guardedKillPosition = snapshot.position();
		// Rounding up keeps a fractional remainder such as 0.2 as one unit, so the carcass stays
		// live until it is truly empty. The maximum is never allowed below the remaining amount.
		this.carcassFoodRemaining = Math.max(0, Mth.ceil(snapshot.remainingFood()));
		this.carcassMaxFood = Math.max(this.carcassFoodRemaining, Mth.ceil(snapshot.maximumFood()));
		return this.carcassFoodRemaining > 0;
	}

	private void adoptSharedCarcass(EcosystemSavedData.CarcassSnapshot snapshot) {
		this.guardedCarcassId = snapshot.id();
		this.guardedKillPosition = snapshot.position();
		// At least one unit is recorded on adoption. The next sync can still drop the carcass if
		// the shared data reports nothing left.
		this.carcassFoodRemaining = Math.max(1, Mth.ceil(snapshot.remainingFood()));
		this.carcassMaxFood = Math.max(this.carcassFoodRemaining, Mth.ceil(snapshot.maximumFood()));
		this.carcassApproachPosition = this.feedingApproachPosition();
		this.feedingTicks = 0;
		this.feedingAlignmentTicks = 0;
		this.feedingPositionMissTicks = 0;
		this.enterState(TyrannosaurusBehaviorState.APPROACH_KILL, Integer.MAX_VALUE, "shared-carcass-adopted");
	}

}
