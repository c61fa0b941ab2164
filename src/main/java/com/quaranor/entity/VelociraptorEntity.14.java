package com.quaranor.entity;
import com.quaranor.world.ecosystem.EcosystemCoordinator;
import com.geckolib.animatable.GeoEntity;
import java.util.Comparator;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class VelociraptorEntity extends TamableAnimal implements GeoEntity
{
	@Nullable private UUID lastHandledPackKillId;
	private long lastHandledPackKillGameTime = Long.MIN_VALUE;
	private UUID packId = UUID.randomUUID();
	private int behaviorTicks;
	private int pounceCooldown;
	@Nullable private Vec3 actionNavigationDestination;
	private int actionNavigationRepathCooldown;
	private int actionNavigationFailures;
	private BlockPos territoryCenter = BlockPos.ZERO;
	private float territoryRadius = 48.0F;
	@Nullable private Vec3 patrolDestination;
	private int patrolRepathCooldown;
	private int hungerTickCounter;
	private boolean mealClaimedForCurrentTarget;
	@Nullable private Vec3 playerLastSeenPosition;
	private int playerMemoryTicks;
	private int practiceCooldown;
	private int territorialDisplayTicks;

	private BlockPos chooseShelteredNestSite(ServerLevel level)
	{
		BlockPos candidate = groundSite(level, VelociraptorPackCoordinator.nestSite(level, packId, territoryCenter));
		// A roofed, dry first site is kept without scanning.
		if(!level.canSeeSky(candidate.above()) && level.getFluidState(candidate).isEmpty()) return candidate;
		BlockPos best = candidate;
		// Any dry candidate beats this floor, so if every ring candidate stands in fluid the
		// heightmap-adjusted first site is returned.
		int bestScore = -1_000;
		// Spreads candidates by pack: the pack id hash gives a start angle of 0..359 degrees (90
		// becomes PI/2), so packs sharing a centre probe different directions first.
		double base = Math.floorMod(packId.hashCode(), 360) * Math.PI / 180.0;
		// Rings 8, 11, ..., 26 with 16 bearings each make 112 candidates around the territory
		// centre.
		for(int ring = 8; ring <= 26; ring += 3) for(int angle = 0; angle < 16; angle++)
		{
			double radians = base + angle * Math.PI * 2.0 / 16.0;
			int x = territoryCenter.getX() + (int)Math.round(Math.cos(radians) * ring);
			int z = territoryCenter.getZ() + (int)Math.round(Math.sin(radians) * ring);
			int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			candidate = new BlockPos(x, y, z);
			if(!level.getFluidState(candidate).isEmpty() || !level.getFluidState(candidate.below()).isEmpty()) continue;
			// Score: +8 with no sky, +2 per solid block 2..6 up (at most +10), +3 for solid
			// ground, minus height gap / 3 in integer steps (a 7-block gap costs 2).
			int score = level.canSeeSky(candidate.above()) ? 0 : 8;
			for(int up = 2; up <= 6; up++) if(!level.getBlockState(candidate.above(up)).isAir()) score += 2;
			if(!level.getBlockState(candidate.below()).isAir()) score += 3;
			score -= Math.abs(y - territoryCenter.getY()) / 3;
			if(score > bestScore) { bestScore = score; best = candidate; }
		}
		return best;
	}

	private void tickJuvenileLife(ServerLevel level)
	{
		updateJuvenileStage();
		if(respondToPackCall(level)) return;
		VelociraptorPackCoordinator.CarcassSnapshot carcass = VelociraptorPackCoordinator.carcass(level, packId, level.getGameTime());
		if(carcass.available() && getHunger() > 6.0F) { tickCarcassFeeding(level, carcass); return; }
		VelociraptorEntity leader = nearestPackAdult();
		if(leader == null) { tickTerritoryRoute(level); return; }
		switch(getJuvenileStage())
		{
			case FOLLOW -> followAdult(leader, 3.2, 0.72, VelociraptorBehaviorState.GUARD_NEST);
			case PLAY_STALK -> followAdult(leader, 5.5, 0.78, VelociraptorBehaviorState.PRACTICE_STALK);
			case CHASE_SMALL_PREY -> tickPracticeHunt(level, leader);
			case ASSIST_PIN ->
			{
				LivingEntity target = VelociraptorPackCoordinator.resolveTarget(level, packId, level.getGameTime());
				if(target != null && isImmediatePinTarget(target))
				{
					maintainWeakPreySupportRing(target);
					enterIfNeeded(VelociraptorBehaviorState.PRACTICE_STALK, Integer.MAX_VALUE);
				}
				else followAdult(leader, 6.0, 0.82, VelociraptorBehaviorState.PRACTICE_STALK);
			}
			case FULL_HUNTER ->
			{
				LivingEntity target = VelociraptorPackCoordinator.resolveTarget(level, packId, level.getGameTime());
				if(target != null && isImmediatePinTarget(target))
				{
					// Drops its own attack target so it only holds the support ring around pinned
					// prey.
					super.setTarget(null);
					maintainWeakPreySupportRing(target);
					faceTargetLimited(target, 5.0F);
					enterIfNeeded(VelociraptorBehaviorState.PRACTICE_STALK, Integer.MAX_VALUE);
				}
				else followAdult(leader, 4.5, 0.86, VelociraptorBehaviorState.PRACTICE_STALK);
			}
		}
	}

	@Nullable
	private VelociraptorEntity nearestPackAdult() { return nearestPackAdult(48.0); }

	@Nullable
	private VelociraptorEntity nearestPackAdult(double maxDistance)
	{
		// Never searches a box smaller than 1 block.
		double radius = Math.max(1.0, maxDistance);
		return level().getEntitiesOfClass(VelociraptorEntity.class, getBoundingBox().inflate(radius),
			entity -> entity.isAlive() && !entity.isBaby() && packId.equals(entity.packId))
			.stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
	}

	private void followAdult(VelociraptorEntity leader, double behind, double speed, VelociraptorBehaviorState state)
	{
		// Aims behind the leader, shifted sideways by -1.4, 0 or +1.4 blocks from the UUID hash so
		// juveniles do not stack on one point.
		Vec3 target = leader.position().subtract(horizontalBodyForward(leader).scale(behind)).add(new Vec3(
			-horizontalBodyForward(leader).z, 0.0, horizontalBodyForward(leader).x)
				.scale((Math.floorMod(getUUID().hashCode(), 3) - 1) * 1.4));
		// Stops inside 2.2 blocks (4.84 squared) so the follower does not keep re-pathing onto the
		// leader.
		if(position().distanceToSqr(target) > 2.2 * 2.2) moveToPaced(target, speed, 9, 1.4);
		else getNavigation().stop();
		enterIfNeeded(state, Integer.MAX_VALUE);
	}

	private void tickPracticeHunt(ServerLevel level, VelociraptorEntity leader)
	{
		LivingEntity prey = level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(18.0, 6.0, 18.0),
			entity -> entity instanceof Rabbit || entity instanceof Chicken)
			.stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
		if(prey == null || practiceCooldown > 0)
		{
			followAdult(leader, 6.5, 0.78, VelociraptorBehaviorState.PRACTICE_STALK);
			return;
		}
		enterIfNeeded(VelociraptorBehaviorState.PRACTICE_STALK, Integer.MAX_VALUE);
		if(distanceTo(prey) > 2.0F)
		{
			getNavigation().moveTo(prey, 1.02);
			faceTarget(prey, 0.45F);
		}
		else
		{
			getNavigation().stop();
			// A catch within 2 blocks does no harm to the prey. It costs 5 stamina and blocks
			// practice for 160 ticks.
			practiceCooldown = 160;
			setStamina(getStamina() - 5.0F);
			enterState(VelociraptorBehaviorState.RECOVER, 30);
		}
	}

	private void observePlayerTactics(ServerLevel level, LivingEntity target)
	{
		if(!(target instanceof Player player)) return;
		// Bit flags: 1 raised shield, 2 bow or crossbow in either hand, 4 burning or flint and
		// steel, 8 more than 3 blocks above, 16 in water, 32 sprinting.
		int bits = 0;
		if(player.isUsingItem() && player.getUseItem().is(Items.SHIELD)) bits |= 1;
		if(player.getMainHandItem().is(Items.BOW) || player.getMainHandItem().is(Items.CROSSBOW)
			|| player.getOffhandItem().is(Items.BOW) || player.getOffhandItem().is(Items.CROSSBOW)) bits |= 2;
		if(player.isOnFire() || player.getMainHandItem().is(Items.FLINT_AND_STEEL)) bits |= 4;
		if(player.getY() - getY() > 3.0) bits |= 8;
		if(player.isInWater()) bits |= 16;
		if(player.isSprinting()) bits |= 32;
		VelociraptorPackCoordinator.recordPlayerTactics(level, packId, player.getUUID(), bits, level.getGameTime());
	}

	private int rememberedPlayerTactics(Player player)
	{
		return level() instanceof ServerLevel level
			? VelociraptorPackCoordinator.playerTactics(level, packId, player.getUUID(), level.getGameTime())
			: 0;
	}

	private boolean tickRivalEncounter(ServerLevel level, VelociraptorEntity rival)
	{
		// Allies and babies are never contested; returning true still marks the encounter as
		// handled.
		if(isPackAlly(rival) || rival.isBaby()) { super.setTarget(null); return true; }
		int ownAdults = nearbyAdultPackCount();
		int rivalAdults = level.getEntitiesOfClass(VelociraptorEntity.class, rival.getBoundingBox().inflate(28.0),
			entity -> entity.isAlive() && !entity.isBaby() && rival.packId.equals(entity.packId)).size();
		boolean nestThreatened = packHasNestDependants(level)
			&& rival.position().distanceToSqr(Vec3.atCenterOf(territoryCenter)) < territoryRadius * territoryRadius * 0.40;
		if(territorialDisplayTicks <= 0)
		{
			territorialDisplayTicks = 120;
			VelociraptorPackCoordinator.issueCall(level, packId, VelociraptorCallType.TERRITORIAL, position(),
				rival, 2, level.getGameTime(), territorialDisplayTicks);
			playPackCall(VelociraptorCallType.TERRITORIAL);
		}
		enterIfNeeded(VelociraptorBehaviorState.TERRITORIAL_DISPLAY, Integer.MAX_VALUE);
		faceTarget(rival, 0.55F);
		Vec3 away = position().subtract(rival.position());
		// Keeps a zero vector from being normalized when both stand at the same spot.
		if(away.horizontalDistanceSqr() < 0.01) away = horizontalBodyForward(this);
		away = new Vec3(away.x, 0.0, away.z).normalize();
		Vec3 side = new Vec3(-away.z, 0.0, away.x);
		double ringRadius = nestThreatened ? 5.8 : 7.2;
		// UUID parity puts each raptor 2.2 blocks to one side, splitting the display ring in two.
		Vec3 ring = rival.position().add(away.scale(ringRadius)).add(side.scale((getUUID().hashCode() & 1) == 0 ? 2.2 : -2.2));
		getNavigation().moveTo(ring.x, ring.y, ring.z, nestThreatened ? 1.02 : 0.84);
		if(territorialDisplayTicks <= 1)
		{
			// Own adults must outnumber rival adults by one to drive them off. A threatened nest
			// needs only a tie, so 3 against 3 pushes the rival pack out only then.
			if(ownAdults >= rivalAdults + (nestThreatened ? 0 : 1))
				VelociraptorPackCoordinator.beginRetreat(level, rival.packId, rival.position(), level.getGameTime(), 200);
			else VelociraptorPackCoordinator.beginRetreat(level, packId, position(), level.getGameTime(), 200);
			super.setTarget(null);
		}
		return true;
	}

	private void enterIfNeeded(VelociraptorBehaviorState state, int duration)
	{
		if(getBehaviorState() != state) enterState(state, duration);
	}

	private void tickHunger()
	{
		hungerTickCounter++;
		if(hungerTickCounter < 20) return;
		hungerTickCounter = 0;
		// Per 20 ticks: 0.045 baby or 0.075 adult, +0.025 moving, +0.040 in combat, +0.060
		// attached. An adult gains at most 0.2.
		float gain = isBaby() ? 0.045F : 0.075F;
		if(getDeltaMovement().horizontalDistanceSqr() > 0.018) gain += 0.025F;
		if(getBehaviorState().isCombatState()) gain += 0.040F;
		if(getBehaviorState().isAttachedState()) gain += 0.060F;
		setHunger(getHunger() + gain);
		// Checked only on the 20-tick hunger step, so starvation damage lands only when that step
		// falls on a tickCount that is a multiple of 100.
		if(getHunger() >= 99.5F && tickCount % 100 == 0 && level() instanceof ServerLevel server)
			hurtServer(server, damageSources().starve(), 1.0F);
	}

	private void tickTerritoryMovement(ServerLevel level)
	{
		// BlockPos.ZERO means unset; the first tick anchors the territory at the current block.
		if(territoryCenter.equals(BlockPos.ZERO)) territoryCenter = blockPosition();
		double distance = position().distanceToSqr(Vec3.atCenterOf(territoryCenter));
		// A 4% margin past the radius, 49.92 blocks for 48, before it heads home.
		double leash = territoryRadius * 1.04;
		if(distance > leash * leash)
		{
			if(getBehaviorState() != VelociraptorBehaviorState.RETURN_TERRITORY)
				enterState(VelociraptorBehaviorState.RETURN_TERRITORY, Integer.MAX_VALUE);
			Vec3 center = Vec3.atCenterOf(territoryCenter);
			getNavigation().moveTo(center.x, center.y, center.z, 1.02);
			return;
		}
		if(getBehaviorState() != VelociraptorBehaviorState.PATROL_TERRITORY
			&& getBehaviorState() != VelociraptorBehaviorState.FEED)
			enterState(VelociraptorBehaviorState.PATROL_TERRITORY, Integer.MAX_VALUE);
		if(getBehaviorState() == VelociraptorBehaviorState.FEED)
		{
			// Holds still while feeding until behaviorTicks reaches 50, then resumes patrol.
			if(behaviorTicks < 50) { getNavigation().stop(); return; }
			enterState(VelociraptorBehaviorState.PATROL_TERRITORY, Integer.MAX_VALUE);
		}
		if(patrolDestination == null || patrolRepathCooldown <= 0 || position().distanceToSqr(patrolDestination) < 2.2 * 2.2)
		{
			patrolDestination = chooseTerritoryPatrolPoint(level);
			// The next forced repath comes after 90 to 179 ticks.
			patrolRepathCooldown = 90 + random.nextInt(90);
		}
		if(patrolDestination != null)
			getNavigation().moveTo(patrolDestination.x, patrolDestination.y, patrolDestination.z,
				getHunger() > 70.0F ? 0.94 : 0.76);
	}

	private Vec3 chooseTerritoryPatrolPoint(ServerLevel level)
	{
		double angle = random.nextDouble() * Math.PI * 2.0;
		// Points fall 0.22..0.86 of the radius out, 10.56..41.28 blocks for 48, keeping clear of
		// both centre and edge.
		double ring = territoryRadius * (0.22 + random.nextDouble() * 0.64);
		double x = territoryCenter.getX() + 0.5 + Math.cos(angle) * ring;
		double z = territoryCenter.getZ() + 0.5 + Math.sin(angle) * ring;
		int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
		return new Vec3(x, y, z);
	}

	private boolean isTerritoryIntruder(LivingEntity candidate)
	{
		if(candidate instanceof Player player)
		{
			if(player.isCreative() || player.isSpectator()) return false;
			if(getOwnerReference() != null && getOwnerReference() != null
				&& player.getUUID().equals(getOwnerReference().getUUID())) return false;
		}
		else if(candidate instanceof VelociraptorEntity other)
		{
			if(other.packId.equals(packId) || other.isBaby()) return false;
		}
		else return false;
		// Only intruders within 0.62 of the radius count, 29.76 blocks for 48.
		double inner = territoryRadius * 0.62;
		return candidate.position().distanceToSqr(Vec3.atCenterOf(territoryCenter)) <= inner * inner;
	}

	private boolean isBeyondTerritoryLeash(LivingEntity candidate)
	{
		// With no territory set, no target is ever beyond the leash.
		if(territoryCenter.equals(BlockPos.ZERO)) return false;
		double weather = level().isRaining() ? 0.88 : 1.0;
		// The chase leash is 1.32 of the radius, or 1.55 at hunger 82 or above, times 0.88 in
		// rain. For 48 that gives 63.36, or 65.47 when hungry in rain.
		double leash = territoryRadius * (getHunger() >= 82.0F ? 1.55 : 1.32) * weather;
		return candidate.position().distanceToSqr(Vec3.atCenterOf(territoryCenter)) > leash * leash;
	}

	private void clearCurrentTarget(ServerLevel level)
	{
		super.setTarget(null);
		mealClaimedForCurrentTarget = false;
		playerLastSeenPosition = null;
		playerMemoryTicks = 0;
		resetPlayerEngagementTracking();
		VelociraptorPackCoordinator.clearTarget(level, packId);
		releaseAttackToken(level, 12);
		enterState(VelociraptorBehaviorState.RETURN_TERRITORY, Integer.MAX_VALUE);
	}

	public void recordPackKill(ServerLevel level, LivingEntity killed)
	{
		UUID killedId = killed.getUUID();
		long time = level.getGameTime();
		// Drops a second report of the same kill within 40 ticks. The id starts null, so the
		// Long.MIN_VALUE time is never compared for a first kill.
		if(killedId.equals(lastHandledPackKillId) && time - lastHandledPackKillGameTime <= 40L) return;
		lastHandledPackKillId = killedId;
		lastHandledPackKillGameTime = time;
		feedPackFromKill(level, killed);
	}

	private void feedPackFromKill(ServerLevel level, LivingEntity killed)
	{
		// The local flag stops repeat claims for one target, and claimMeal lets only one pack
		// member register the carcass and call.
		if(mealClaimedForCurrentTarget || !VelociraptorPackCoordinator.claimMeal(level, packId, killed.getUUID(), level.getGameTime()))
			return;
		mealClaimedForCurrentTarget = true;
		UUID killId = EcosystemCoordinator.registerKill(level, killed, this);
		VelociraptorPackCoordinator.registerCarcass(level, packId, killed.getUUID(), killed.position(),
			preyNutrition(killed), level.getGameTime(), killId);
		VelociraptorPackCoordinator.issueCall(level, packId, VelociraptorCallType.FOOD, killed.position(),
			null, 2, level.getGameTime(), 400);
		playPackCall(VelociraptorCallType.FOOD);
		// The box is centred on the kill and the filter takes this raptor too. Members in an
		// attached state keep their state but still lose their target.
		for(VelociraptorEntity packmate : level.getEntitiesOfClass(VelociraptorEntity.class,
			killed.getBoundingBox().inflate(32.0), entity -> entity.isAlive() && entity.packId.equals(packId)))
		{
			packmate.superClearTargetOnly();
			packmate.pounceCooldown = Math.max(packmate.pounceCooldown, 24);
			if(!packmate.getBehaviorState().isAttachedState())
				packmate.enterState(VelociraptorBehaviorState.FEED, Integer.MAX_VALUE);
		}
		VelociraptorPackCoordinator.clearTarget(level, packId);
	}

	/**
	 * Unlike clearCurrentTarget, this leaves the coordinator target, the attack token and the
	 * behaviour state alone.
	 */
	private void superClearTargetOnly()
	{
		super.setTarget(null);
		mealClaimedForCurrentTarget = false;
		playerLastSeenPosition = null;
		playerMemoryTicks = 0;
		resetPlayerEngagementTracking();
	}

	private float preyNutrition(LivingEntity prey)
	{
		if(prey instanceof Rabbit || prey instanceof Chicken) return 26.0F;
		if(prey instanceof Sheep || prey instanceof Pig) return 46.0F;
		if(prey instanceof Cow) return 58.0F;
		if(prey instanceof BrachiosaurusEntity brachiosaurus) return brachiosaurus.isBaby() ? 76.0F : 300.0F;
		if(prey instanceof TyrannosaurusEntity tyrannosaurus) return tyrannosaurus.isBaby() ? 64.0F : 240.0F;
		if(prey instanceof Player) return 64.0F;
		return 38.0F;
	}

	private Vec3 horizontalForward(LivingEntity entity)
	{
		Vec3 look = entity.getLookAngle();
		Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
		return horizontal.lengthSqr() < 0.01 ? horizontalBodyForward(entity) : horizontal.normalize();
	}

	private Vec3 horizontalBodyForward(LivingEntity entity)
	{
		Vec3 body = Vec3.directionFromRotation(0.0F, entity.getYRot());
		Vec3 horizontal = new Vec3(body.x, 0.0, body.z);
		return horizontal.lengthSqr() < 0.01 ? new Vec3(0.0, 0.0, 1.0) : horizontal.normalize();
	}

	private double formationRadiusOffset(VelociraptorEntity member)
	{
		// Flankers sit inside the ring and sentinels and juveniles furthest out.
		return switch(member.getPackRank()) { case FLANKER -> -0.55; case HUNTER -> 0.0; case LEADER -> 0.45; case SENTINEL -> 1.85; case JUVENILE -> 2.40; };
	}

	private boolean moveToPaced(Vec3 target, double speed, int intervalTicks, double retargetDistance)
	{
		// With no stored destination the distance is MAX_VALUE, which forces a first path.
		double movedDistance = actionNavigationDestination != null
			? horizontalDistanceSqr(actionNavigationDestination, target) : Double.MAX_VALUE;
		boolean materiallyMovedTarget = movedDistance > retargetDistance * retargetDistance;
		// Repath immediately when the real destination moves outside the tolerance, but pace same-target updates.
		if(!materiallyMovedTarget && actionNavigationRepathCooldown > 0)
			return !getNavigation().isDone();
		actionNavigationDestination = target;
		// At least 3 ticks between same-target repaths even if a smaller interval is passed.
		actionNavigationRepathCooldown = Math.max(3, intervalTicks);
		boolean accepted = getNavigation().moveTo(target.x, target.y, target.z, speed);
		// Counts consecutive failed path requests; any success resets it.
		actionNavigationFailures = accepted ? 0 : actionNavigationFailures + 1;
		return accepted;
	}

	private float targetAngleDegrees(LivingEntity target)
	{
		Vec3 delta = target.getEyePosition().subtract(getEyePosition());
		// The -90 turns atan2's east-based angle into Minecraft yaw. The result is relative to the
		// body yaw and wrapped to -180..180.
		return Mth.wrapDegrees(
			(float)(Mth.atan2(delta.z, delta.x) * (180.0 / Math.PI)) - 90.0F - getYRot());
	}

}
