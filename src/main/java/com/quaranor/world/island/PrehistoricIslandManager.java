/*
 * Drives one prehistoric island in the overworld through its whole lifecycle, with
 * PrehistoricIslandSavedData as the shared persistent state. The tick method surveys candidate
 * ocean sites until one is located, then waits until a player comes near. It then hands terrain
 * and decoration work to PrehistoricIslandGenerator in fixed-size batches. Only once the complete
 * phase is reached does it run player messages, ambience and periodic population recovery. Hostile
 * monsters are cleared around the site from the moment it is located. Recovery spawns
 * Velociraptor, Brachiosaurus and Tyrannosaurus founders at checked ground positions away from
 * players, with a cooldown for each species kept in the saved data.
 */
package com.quaranor.world.island;

import com.quaranor.QuaraNor;
import com.quaranor.entity.BrachiosaurusEggEntity;
import com.quaranor.entity.BrachiosaurusEntity;
import com.quaranor.entity.TyrannosaurusEggEntity;
import com.quaranor.entity.TyrannosaurusEntity;
import com.quaranor.entity.VelociraptorEggEntity;
import com.quaranor.entity.VelociraptorEntity;
import com.quaranor.registry.ModEntities;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Stateless utility holder: every method is static and reads or writes island state only through
 * the saved data passed in or fetched from the level.
 */
public final class PrehistoricIslandManager {
	/**
	 * Horizontal block distance from the island center at which a non-spectator player wakes a
	 * dormant island into terrain generation.
	 */
	public static final int ACTIVATION_DISTANCE = 940;
	/**
	 * Radius for the one-time discovery reward and for the ambient particles.
	 */
	public static final int DISCOVERY_DISTANCE = 200;
	/**
	 * A non-spectator player must be this close to the center before any population maintenance
	 * runs.
	 */
	public static final int POPULATION_DISTANCE = 286;
	public static final int MIN_WILD_RAPTOR_POPULATION = 6;
	public static final int TARGET_WILD_POPULATION = 14;
	public static final int MIN_BRACHIOSAURUS_POPULATION = 4;
	public static final int TARGET_BRACHIOSAURUS_POPULATION = 8;
	public static final int TARGET_TYRANNOSAURUS_POPULATION = 3;
	/**
	 * Extra blocks added to the generator radius to form the circle kept free of hostile monsters.
	 */
	public static final int HOSTILE_FREE_MARGIN = 32;
	private static final int MAX_SURVEY_ATTEMPTS = 48;
	/**
	 * Minimum game ticks between two founder spawns of the same species.
	 */
	private static final long FOUNDER_RECOVERY_INTERVAL = 3_600L;
	/**
	 * Keys in each player's persistent data that make each message fire only once per player.
	 */
	private static final String DISCOVERED_TAG = "QuaraNorDiscoveredPrehistoricIsland";
	private static final String APPROACH_TAG = "QuaraNorPrehistoricApproach";
	private static final String COAST_TAG = "QuaraNorPrehistoricCoast";

	private PrehistoricIslandManager() {}

	public static void tick(ServerLevel level) {
		// Everything here, surveying included, runs only in the overworld.
		if (!level.dimension().equals(net.minecraft.world.level.Level.OVERWORLD)) {
			return;
		}

		var data = PrehistoricIslandSavedData.get(level);
		long time = level.getGameTime();
		if (!data.isLocated()) {
			// Surveys at most one candidate every 40 ticks, so each biome lookup is spread out
			// instead of all 48 attempts running at once.
			if (time % 40L == 0L) {
				surveyOneCandidate(level, data);
			}
			return;
		}

		// Saved islands from an older generation version are upgraded before any phase logic reads
		// them.
		if (data.generationVersion() < PrehistoricIslandSavedData.CURRENT_GENERATION_VERSION) {
			data.upgradeGeneration();
			QuaraNor.LOGGER.info("Upgrading prehistoric island to expanded generation version {}", PrehistoricIslandSavedData.CURRENT_GENERATION_VERSION);
		}

		// Hostile clearing runs in every located phase, so the zone is kept even while terrain is
		// still forming.
		if (time % 20L == 0L) {
			removeHostileMobs(level, data);
		}

		// Phases: 1 located, 2 terrain, 3 decoration, 4 complete
		boolean playerNearby = hasPlayerWithin(level, data.centerX(), data.centerZ(), ACTIVATION_DISTANCE);
		// Only the dormant-to-terrain step needs a player in range. Once started, generation keeps
		// going every tick even if that player leaves.
		if (data.phase() == PrehistoricIslandSavedData.PHASE_READY && playerNearby) {
			data.setPhase(PrehistoricIslandSavedData.PHASE_TERRAIN);
			announceSurveyContact(level, data);
		}

		// The early returns keep each tick to one batch of work and hold back all complete-phase
		// behavior until generation has finished.
		if (data.phase() == PrehistoricIslandSavedData.PHASE_TERRAIN) {
			PrehistoricIslandGenerator.generateTerrainBatch(level, data, 144);
			return;
		}
		if (data.phase() == PrehistoricIslandSavedData.PHASE_DECORATING) {
			PrehistoricIslandGenerator.decorateBatch(level, data, 56);
			return;
		}
		if (data.phase() != PrehistoricIslandSavedData.PHASE_COMPLETE) {
			return;
		}

		if (time % 20L == 0L) {
			tickApproachStages(level, data);
			tickDiscovery(level, data);
		}
		if (time % 40L == 0L) {
			tickAmbience(level, data);
		}
		// The elapsed-time check, unlike the modulo checks, paces population passes 400 ticks
		// apart relative to the last pass stored in the saved data.
		if (time - data.lastPopulationTick() >= 400L) {
			data.setLastPopulationTick(time);
			tickNaturalPopulation(level, data);
		}
	}

	public static PrehistoricIslandSavedData data(ServerLevel level) {
		return PrehistoricIslandSavedData.get(level);
	}

	/**
	 * The loop ends only when a site is located or searchAttempt reaches MAX_SURVEY_ATTEMPTS, so
	 * it relies on each survey advancing that count. The fallback makes sure a site is always
	 * chosen.
	 */
	public static void forceSurvey(ServerLevel level) {
		var data = PrehistoricIslandSavedData.get(level);
		while (!data.isLocated() && data.searchAttempt() < MAX_SURVEY_ATTEMPTS) {
			surveyOneCandidate(level, data);
		}
		if (!data.isLocated()) {
			locateBestCandidate(level, data);
		}
	}

	/**
	 * Only moves a dormant island into terrain generation. Islands already generating or complete
	 * are left as they are.
	 */
	public static void forceGeneration(ServerLevel level) {
		var data = PrehistoricIslandSavedData.get(level);
		if (!data.isLocated()) {
			forceSurvey(level);
		}
		if (data.phase() == PrehistoricIslandSavedData.PHASE_READY) {
			data.setPhase(PrehistoricIslandSavedData.PHASE_TERRAIN);
		}
	}

	private static void surveyOneCandidate(ServerLevel level, PrehistoricIslandSavedData data) {
		// Candidates are derived from the world seed and the attempt number, so the same world
		// retries the same sequence of sites after a restart.
		Candidate candidate = candidateFor(level, data.searchAttempt());
		int score = oceanScore(level, candidate.x(), candidate.z());
		data.considerSurveyCandidate(candidate.x(), candidate.z(), score);
		// A score of 4 or 5 means at least four of the five sampled points are ocean, which is
		// accepted at once. Lower scores are only recorded as the best seen so far.
		if (score >= 4) {
			data.locateAt(candidate.x(), candidate.z());
			QuaraNor.LOGGER.info("Prehistoric island survey selected ocean site {}, {} after {} attempts", candidate.x(), candidate.z(), data.searchAttempt());
		} else if (data.searchAttempt() >= MAX_SURVEY_ATTEMPTS) {
			locateBestCandidate(level, data);
		}
	}

	private static void locateBestCandidate(ServerLevel level, PrehistoricIslandSavedData data) {
		// A negative best score is treated as no recorded candidate, so the first attempt's site
		// is used instead.
		if (data.bestOceanScore() >= 0) {
			data.locateAt(data.bestX(), data.bestZ());
		} else {
			Candidate candidate = candidateFor(level, 0);
			data.locateAt(candidate.x(), candidate.z());
		}
		QuaraNor.LOGGER.info("Prehistoric island survey used best available site {}, {} (ocean score {})", data.centerX(), data.centerZ(), data.bestOceanScore());
	}

	private static Candidate candidateFor(ServerLevel level, int attempt) {
		// Mixes the world seed with the attempt number, multiplied by a large odd constant, so
		// that each attempt yields an unrelated 64-bit value.
		long seed = PrehistoricIslandGenerator.mix64(level.getSeed() ^ 0x5DEECE66DL ^ (attempt * -7046029254386353131L));
		// The top 53 bits become a fraction in [0, 1), which is scaled to a full-circle angle in
		// radians.
		double angle = (seed >>> 11) * (1.0D / (1L << 53)) * Math.PI * 2.0D;
		// floorMod keeps the offset in 0..5500 even for negative hashes, so the distance from the
		// respawn point is always 6500 to 12000 blocks.
		int distance = 6_500 + (int)Math.floorMod(PrehistoricIslandGenerator.mix64(seed ^ 0xD1B54A32D192ED03L), 5_501L);
		BlockPos spawn = level.getLevelData().getRespawnData().pos();
		int x = spawn.getX() + (int)Math.round(Math.cos(angle) * distance);
		int z = spawn.getZ() + (int)Math.round(Math.sin(angle) * distance);
		// Snaps to the center of the 16-block chunk column. For example, x = -3 gives floorDiv =
		// -1, then -16 + 8 = -8.
		return new Candidate(Math.floorDiv(x, 16) * 16 + 8, Math.floorDiv(z, 16) * 16 + 8);
	}

	private static int oceanScore(ServerLevel level, int x, int z) {
		int seaLevel = level.getSeaLevel();
		int score = 0;
		int sample = 200;
		// Samples the center and four points 200 blocks away along each axis, at sea level, so the
		// score runs from 0 to 5.
		int[][] offsets = {{0, 0}, {sample, 0}, {-sample, 0}, {0, sample}, {0, -sample}};
		for (int[] offset : offsets) {
			if (level.getBiome(new BlockPos(x + offset[0], seaLevel, z + offset[1])).is(BiomeTags.IS_OCEAN)) {
				score++;
			}
		}
		return score;
	}

	private static void announceSurveyContact(ServerLevel level, PrehistoricIslandSavedData data) {
		for (ServerPlayer player : level.players()) {
			// Sends the message to every player within activation range, spectators included,
			// whereas the trigger check ignores spectators.
			if (horizontalDistanceSqr(player.getX(), player.getZ(), data.centerX(), data.centerZ()) <= ACTIVATION_DISTANCE * ACTIVATION_DISTANCE) {
				player.sendSystemMessage(Component.translatable("message.extinction_echoes.island_detected"));
				level.playSound(null, player.blockPosition(), SoundEvents.AMBIENT_CAVE.value(), SoundSource.AMBIENT, 0.7F, 0.72F);
			}
		}
	}

	private static void tickApproachStages(ServerLevel level, PrehistoricIslandSavedData data) {
		for (ServerPlayer player : level.players()) {
			double distance = horizontalDistance(player.getX(), player.getZ(), data);
			// Two nested rings, 520 and 260 blocks. A player who first appears inside 260 receives
			// both messages in the same pass. The flags are never cleared here.
			if (distance <= 520.0D && !player.getPersistentData().getBooleanOr(APPROACH_TAG, false)) {
				player.getPersistentData().putBoolean(APPROACH_TAG, true);
				player.sendSystemMessage(Component.translatable("message.extinction_echoes.island_approach"));
				level.playSound(null, player.blockPosition(), SoundEvents.AMBIENT_CAVE.value(), SoundSource.AMBIENT, 0.8F, 0.56F);
			}
			if (distance <= 260.0D && !player.getPersistentData().getBooleanOr(COAST_TAG, false)) {
				player.getPersistentData().putBoolean(COAST_TAG, true);
				player.sendSystemMessage(Component.translatable("message.extinction_echoes.island_coast"));
				level.playSound(null, player.blockPosition(), SoundEvents.PARROT_AMBIENT, SoundSource.AMBIENT, 0.75F, 0.52F);
				level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, player.getX(), player.getY() + 2.0D, player.getZ(), 35, 4.0D, 2.0D, 4.0D, 0.01D);
			}
		}
	}

	private static void tickDiscovery(ServerLevel level, PrehistoricIslandSavedData data) {
		for (ServerPlayer player : level.players()) {
			// Grants the 250 experience points and the message once per player, controlled by the
			// persistent discovered flag.
			if (horizontalDistanceSqr(player.getX(), player.getZ(), data.centerX(), data.centerZ()) <= DISCOVERY_DISTANCE * DISCOVERY_DISTANCE
					&& !player.getPersistentData().getBooleanOr(DISCOVERED_TAG, false)) {
				player.getPersistentData().putBoolean(DISCOVERED_TAG, true);
				player.sendSystemMessage(Component.translatable("message.extinction_echoes.island_discovered"));
				player.giveExperiencePoints(250);
				level.playSound(null, player.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.9F, 0.9F);
			}
		}
	}

	private static void tickAmbience(ServerLevel level, PrehistoricIslandSavedData data) {
		for (ServerPlayer player : level.players()) {
			// The radius is DISCOVERY_DISTANCE.
			if (horizontalDistanceSqr(player.getX(), player.getZ(), data.centerX(), data.centerZ()) > DISCOVERY_DISTANCE * DISCOVERY_DISTANCE) {
				continue;
			}
			// Uses the player's own random source, so particle scatter differs for each player.
			// Gaussian offsets with a spread of 9 cluster most particles near the player.
			RandomSource random = player.getRandom();
			for (int i = 0; i < 5; i++) {
				double x = player.getX() + random.nextGaussian() * 9.0D;
				double y = player.getY() + 1.5D + random.nextDouble() * 5.0D;
				double z = player.getZ() + random.nextGaussian() * 9.0D;
				level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, x, y, z, 1, 0.3D, 0.4D, 0.3D, 0.0D);
			}
			// At one call every 40 ticks, a 5% chance gives roughly one parrot call every 800
			// ticks per player in range.
			if (random.nextFloat() < 0.05F) {
				level.playSound(null, player.blockPosition(), SoundEvents.PARROT_AMBIENT, SoundSource.AMBIENT, 0.35F, 0.55F + random.nextFloat() * 0.25F);
			}
		}
	}

	private static void tickNaturalPopulation(ServerLevel level, PrehistoricIslandSavedData data) {
		// Skipping when nobody is near avoids entity scans and spawns in chunks that may not be
		// loaded.
		if (!hasPlayerWithin(level, data.centerX(), data.centerZ(), POPULATION_DISTANCE)) {
			return;
		}

		// The box reaches 24 blocks beyond the generator radius and spans the full world height,
		// so animals that wander past the shore are still counted.
		AABB area = new AABB(
			data.centerX() - PrehistoricIslandGenerator.RADIUS - 24,
			level.getMinY(),
			data.centerZ() - PrehistoricIslandGenerator.RADIUS - 24,
			data.centerX() + PrehistoricIslandGenerator.RADIUS + 24,
			level.getMaxY(),
			data.centerZ() + PrehistoricIslandGenerator.RADIUS + 24);

		// Resource upkeep, the Brachiosaurus and Tyrannosaurus checks, and breeding all run before
		// the peaceful check, so only raptor recovery is disabled on peaceful.
		IslandEcosystemBalancer.maintainResources(level, data, area);

		List<VelociraptorEntity> wild = level.getEntitiesOfClass(VelociraptorEntity.class, area,
			raptor -> raptor.isAlive() && !raptor.isTame());
		List<VelociraptorEggEntity> eggs = level.getEntitiesOfClass(VelociraptorEggEntity.class, area, egg -> egg.isAlive());
		tickBrachiosaurusPopulation(level, data, area);
		tickTyrannosaurusPopulation(level, data, area);
		IslandEcosystemBalancer.encourageNaturalBreeding(level, area);

		if (level.getDifficulty() == Difficulty.PEACEFUL) {
			return;
		}

		// Eggs count toward the population, so a clutch waiting to hatch holds off new founders.
		int currentPopulation = wild.size() + eggs.size();
		if (currentPopulation >= MIN_WILD_RAPTOR_POPULATION || !recoveryReady(data.lastRaptorRecoveryTick(), level.getGameTime())) {
			return;
		}

		// Current is below 6 here, so the target is at least 1. For example, current = 3 gives
		// min(4..6, 3) = 3 raptors.
		int target = Math.min(4 + level.getRandom().nextInt(3), MIN_WILD_RAPTOR_POPULATION - currentPopulation);
		// Without a recorded primary nest, a point 6 blocks above sea level at the island center
		// serves as the hatch origin.
		BlockPos nest = data.hasPrimaryNest()
			? data.primaryNest()
			: new BlockPos(data.centerX(), level.getSeaLevel() + 6, data.centerZ());
		// Seeded from the island seed, game time and population, so a given pass is repeatable
		// while later passes vary.
		Random random = new Random(PrehistoricIslandGenerator.islandSeed(level, data) ^ level.getGameTime() ^ (currentPopulation * 2654435769L));
		BlockPos anchor = null;
		// Looks for a pack anchor 30 to 138 blocks from the center, with no player within 30
		// blocks, so founders never appear in view. The pass gives up after 40 misses.
		for (int attempt = 0; attempt < 40 && anchor == null; attempt++) {
			double angle = random.nextDouble() * Math.PI * 2.0D;
			double distance = 30.0D + random.nextDouble() * 108.0D;
			BlockPos candidate = validSpawnPosition(level,
				data.centerX() + (int)Math.round(Math.cos(angle) * distance),
				data.centerZ() + (int)Math.round(Math.sin(angle) * distance));
			if (candidate != null && level.getNearestPlayer(candidate.getX() + .5D, candidate.getY(), candidate.getZ() + .5D, 30.0D, false) == null) {
				anchor = candidate;
			}
		}
		if (anchor == null) {
			return;
		}

		final BlockPos packAnchor = anchor;
		// Picks the adult wild raptor nearest the anchor and keeps it only if it is within 72
		// blocks. New founders then join its pack and territory instead of starting a rival pack.
		VelociraptorEntity territorialLeader = wild.stream()
			.filter(raptor -> !raptor.isBaby())
			.min(java.util.Comparator.comparingDouble(raptor -> raptor.distanceToSqr(packAnchor.getX() + .5D, packAnchor.getY(), packAnchor.getZ() + .5D)))
			.filter(raptor -> raptor.distanceToSqr(packAnchor.getX() + .5D, packAnchor.getY(), packAnchor.getZ() + .5D) <= 72.0D * 72.0D)
			.orElse(null);
		UUID packId = territorialLeader == null ? UUID.randomUUID() : territorialLeader.getPackId();
		BlockPos territory = territorialLeader == null ? anchor : territorialLeader.getTerritoryCenter();
		float radius = territorialLeader == null ? 52.0F : territorialLeader.getTerritoryRadius();
		int spawned = 0;
		// Raptors are placed evenly around a small circle, each step being 2π/target plus up to
		// ±0.225 rad of jitter, at 3.5 to 9 blocks. Spots more than 5 blocks above or below the
		// anchor are skipped, for 64 tries at most.
		for (int attempt = 0; attempt < 64 && spawned < target; attempt++) {
			double angle = (spawned * Math.PI * 2.0D / Math.max(1, target)) + (random.nextDouble() - .5D) * .45D;
			double distance = 3.5D + random.nextDouble() * 5.5D;
			BlockPos spawnPos = validSpawnPosition(level,
				anchor.getX() + (int)Math.round(Math.cos(angle) * distance),
				anchor.getZ() + (int)Math.round(Math.sin(angle) * distance));
			if (spawnPos == null || Math.abs(spawnPos.getY() - anchor.getY()) > 5) {
				continue;
			}

			// A null create means the type cannot be built at all, so further attempts would also
			// fail.
			VelociraptorEntity raptor = ModEntities.VELOCIRAPTOR.get().create(level, EntitySpawnReason.COMMAND);
			if (raptor == null) {
				break;
			}
			raptor.absSnapTo(spawnPos.getX() + .5D, spawnPos.getY(), spawnPos.getZ() + .5D, random.nextFloat() * 360.0F, 0.0F);
			raptor.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), EntitySpawnReason.NATURAL, null);
			raptor.setPackId(packId);
			raptor.setTerritory(territory, radius);
			raptor.initializeWildHatch(nest);
			// Babies are possible only when more than two raptors already exist, at a 16% chance
			// each.
			if (currentPopulation > 2 && random.nextFloat() < 0.16F) {
				raptor.setBaby(true);
			}
			// Founders are made persistent so despawning does not undo recovery.
			raptor.setPersistenceRequired();
			if (level.addFreshEntity(raptor)) {
				spawned++;
			}
		}
		// The cooldown starts only after at least one founder was actually added, so a pass that
		// found no room retries on the next population tick.
		if (spawned > 0) {
			data.setLastRaptorRecoveryTick(level.getGameTime());
			QuaraNor.LOGGER.info("Restored prehistoric island with {} Velociraptor founder(s); total was {}", spawned, currentPopulation);
		}
	}

	/**
	 * Keeps up to three Tyrannosaurus, eggs included. Spawning stops as long as at least two
	 * adults can still breed with each other.
	 */
	private static void tickTyrannosaurusPopulation(ServerLevel level, PrehistoricIslandSavedData data, AABB area) {
		List<TyrannosaurusEntity> tyrants = level.getEntitiesOfClass(TyrannosaurusEntity.class, area, LivingEntity::isAlive);
		List<TyrannosaurusEggEntity> eggs = level.getEntitiesOfClass(TyrannosaurusEggEntity.class, area, LivingEntity::isAlive);
		int current = tyrants.size() + eggs.size();
		if (current >= TARGET_TYRANNOSAURUS_POPULATION) {
			return;
		}
		// Sorting by UUID makes both the pair search and the anchor choice independent of entity
		// scan order.
		List<TyrannosaurusEntity> adults = tyrants.stream().filter(t -> !t.isBaby())
			.sorted(Comparator.comparing(Entity::getUUID)).toList();
		boolean hasViablePair = false;
		for (int i = 0; i < adults.size() && !hasViablePair; i++) {
			for (int j = i + 1; j < adults.size(); j++) {
				TyrannosaurusEntity first = adults.get(i);
				TyrannosaurusEntity second = adults.get(j);
				// A pair counts as viable if they are already natural mates or are not family.
				if (first.isNaturalMate(second) || !first.isFamilyMember(second)) {
					hasViablePair = true;
					break;
				}
			}
		}
		// With fewer than two adults, or only related adults, a founder is added even though
		// adults exist.
		if (adults.size() >= 2 && hasViablePair) {
			return;
		}
		if (!recoveryReady(data.lastTyrannosaurusRecoveryTick(), level.getGameTime())) return;
		Random random = new Random(PrehistoricIslandGenerator.islandSeed(level, data) ^ 0x7E1A0F55L ^ level.getGameTime() ^ (current * 2654435769L));
		// The first adult by UUID becomes the anchor, and the new founder is paired with it.
		TyrannosaurusEntity anchor = adults.isEmpty() ? null : adults.get(0);
		BlockPos spawn = null;
		for (int attempt = 0; attempt < 64 && spawn == null; attempt++) {
			double angle = random.nextDouble() * Math.PI * 2.0D;
			double distance;
			int centerX;
			int centerZ;
			// With no adults, the founder goes 62 to 154 blocks from the island center. Otherwise
			// it goes 52 to 90 blocks from the anchor.
			if (anchor == null) {
				distance = 62.0D + random.nextDouble() * 92.0D;
				centerX = data.centerX();
				centerZ = data.centerZ();
			} else {
				distance = 52.0D + random.nextDouble() * 38.0D;
				centerX = anchor.blockPosition().getX();
				centerZ = anchor.blockPosition().getZ();
			}
			BlockPos candidate = validTyrannosaurusSpawnPosition(level,
				centerX + (int)Math.round(Math.cos(angle) * distance),
				centerZ + (int)Math.round(Math.sin(angle) * distance));
			// Rejects spots with a player within 60 blocks, or with any Tyrannosaurus other than
			// the anchor within 52 blocks.
			if (candidate == null || level.getNearestPlayer(candidate.getX() + .5D, candidate.getY(), candidate.getZ() + .5D, 60.0D, false) != null) continue;
			boolean tooClose = tyrants.stream().anyMatch(other -> other != anchor && other.distanceToSqr(candidate.getX() + .5D, candidate.getY(), candidate.getZ() + .5D) < 52.0D * 52.0D);
			if (!tooClose) spawn = candidate;
		}
		if (spawn == null) return;
		TyrannosaurusEntity tyrant = ModEntities.TYRANNOSAURUS.get().create(level, EntitySpawnReason.COMMAND);
		if (tyrant == null) return;
		tyrant.absSnapTo(spawn.getX() + .5D, spawn.getY(), spawn.getZ() + .5D, random.nextFloat() * 360.0F, 0.0F);
		tyrant.finalizeSpawn(level, level.getCurrentDifficultyAt(spawn), EntitySpawnReason.NATURAL, null);
		// A paired founder shares the anchor's territory center and nest. A lone founder uses its
		// own spawn point for both.
		if (anchor != null) {
			tyrant.setTerritory(anchor.getTerritoryCenter(), anchor.getNestPosition());
			tyrant.establishNaturalMate(anchor);
		} else {
			tyrant.setTerritory(spawn, spawn);
		}
		tyrant.setPersistenceRequired();
		// The cooldown is set only when the entity was really added to the world.
		if (level.addFreshEntity(tyrant)) {
			data.setLastTyrannosaurusRecoveryTick(level.getGameTime());
			QuaraNor.LOGGER.info("Restored prehistoric island Tyrannosaurus founder{}; total was {}", anchor == null ? "" : " pair", current);
		}
	}

	/**
	 * Extends the basic check to a 5x5 footprint: every column's surface must be within 2 blocks
	 * of the spawn height, with 6 replaceable blocks upward from that height.
	 */
	private static BlockPos validTyrannosaurusSpawnPosition(ServerLevel level, int x, int z) {
		BlockPos spawn = validSpawnPosition(level, x, z);
		if (spawn == null) return null;
		int y = spawn.getY();
		for (int dx = -2; dx <= 2; dx++) {
			for (int dz = -2; dz <= 2; dz++) {
				if (Math.abs(level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX() + dx, spawn.getZ() + dz) - y) > 2) return null;
				for (int dy = 0; dy < 6; dy++) {
					if (!level.getBlockState(new BlockPos(spawn.getX() + dx, y + dy, spawn.getZ() + dz)).canBeReplaced()) return null;
				}
			}
		}
		return spawn;
	}

	/**
	 * Keeps at least four Brachiosaurus, eggs included. Founders go into an existing herd that has
	 * room, or else into a new herd started at a distant anchor.
	 */
	private static void tickBrachiosaurusPopulation(ServerLevel level, PrehistoricIslandSavedData data, AABB area) {
		List<BrachiosaurusEntity> brachiosaurs = level.getEntitiesOfClass(BrachiosaurusEntity.class, area, LivingEntity::isAlive);
		List<BrachiosaurusEggEntity> eggs = level.getEntitiesOfClass(BrachiosaurusEggEntity.class, area, LivingEntity::isAlive);
		int current = brachiosaurs.size() + eggs.size();
		// A missed cooldown or a full population returns before any herd work.
		if (current >= MIN_BRACHIOSAURUS_POPULATION || !recoveryReady(data.lastBrachiosaurusRecoveryTick(), level.getGameTime())) return;

		// Since current is below 4 here, this equals 4 - current. For example, current = 1 gives 3
		// founders.
		int target = Math.min(4, MIN_BRACHIOSAURUS_POPULATION - current);
		Random random = new Random(PrehistoricIslandGenerator.islandSeed(level, data) ^ 0xB4A0C105L ^ level.getGameTime() ^ (current * 1663821211L));
		Map<UUID, List<BrachiosaurusEntity>> herds = brachiosaurs.stream().collect(Collectors.groupingBy(BrachiosaurusEntity::getHerdId));
		// Picks the first adult from any herd that has fewer than 6 members and fewer than 4
		// adults. Which herd wins depends on map iteration order.
		BrachiosaurusEntity anchorMate = herds.values().stream()
			.filter(herd -> herd.size() < 6 && herd.stream().filter(animal -> !animal.isBaby()).count() < 4L)
			.flatMap(List::stream)
			.filter(animal -> !animal.isBaby())
			.findFirst()
			.orElse(null);
		// Only a newly found anchor can be null. An existing adult always supplies its position.
		BlockPos anchor = anchorMate == null ? findBrachiosaurusHerdAnchor(level, data, random, brachiosaurs) : anchorMate.blockPosition();
		if (anchor == null) return;

		List<BrachiosaurusEntity> compatibleHerd = anchorMate == null ? List.of() : herds.getOrDefault(anchorMate.getHerdId(), List.of());
		int compatibleAdults = (int)compatibleHerd.stream().filter(animal -> !animal.isBaby()).count();
		int compatibleCalves = (int)compatibleHerd.stream().filter(BrachiosaurusEntity::isBaby).count();
		// Free slots in a herd of at most 6, never less than 1. With no anchor mate, the empty
		// list gives 6.
		int herdCapacity = Math.max(1, 6 - compatibleHerd.size());

		int remainingCompatible = Math.min(target, herdCapacity);
		boolean compatibleCalf = compatibleCalves > 0;
		int appended = 0;
		int spawnedAdults = 0;
		int spawnedCalves = 0;
		// Worked case with no herds and current 0: remaining is min(4, 6) = 4. The first founder
		// is an adult placed on the anchor and becomes the anchor mate. The second is another
		// adult. The third is a calf, because two adults now exist with no calf. The fourth is a
		// calf at 34% chance, otherwise an adult.
		for (int attempt = 0; attempt < 76 && appended < remainingCompatible; attempt++) {
			double angle = random.nextDouble() * Math.PI * 2.0D;
			// Only the first founder of a brand-new herd lands on the anchor, already checked to
			// be far from other herds. Later ones spread 18 to 30 blocks around it.
			double distance = appended == 0 && anchorMate == null ? 0.0D : 18.0D + random.nextDouble() * 12.0D;
			BlockPos spawn = validLargeSpawnPosition(level,
				anchor.getX() + (int)Math.round(Math.cos(angle) * distance),
				anchor.getZ() + (int)Math.round(Math.sin(angle) * distance));
			if (spawn == null || level.getNearestPlayer(spawn.getX() + .5D, spawn.getY(), spawn.getZ() + .5D, 45.0D, false) != null) continue;

			BrachiosaurusEntity dinosaur = ModEntities.BRACHIOSAURUS.get().create(level, EntitySpawnReason.COMMAND);
			if (dinosaur == null) break;
			dinosaur.absSnapTo(spawn.getX() + .5D, spawn.getY(), spawn.getZ() + .5D, random.nextFloat() * 360.0F, 0.0F);
			dinosaur.finalizeSpawn(level, level.getCurrentDifficultyAt(spawn), EntitySpawnReason.NATURAL, null);
			// Caps are per herd: 4 adults and 2 calves, counting the original herd members plus
			// those spawned in this pass.
			boolean addAdult = compatibleAdults + spawnedAdults < 4;
			boolean addCalf = compatibleCalves + spawnedCalves < 2;
			// Calves need an anchor mate, because initializeHatch takes its herd id and UUID.
			boolean preferCalf = anchorMate != null && addCalf
				&& ((!compatibleCalf && compatibleAdults + spawnedAdults >= 2)
					|| !addAdult
					|| (compatibleAdults + spawnedAdults >= 2 && random.nextFloat() < 0.34F));
			if (preferCalf) {
				dinosaur.initializeHatch(spawn, anchorMate.getHerdId(), anchorMate.getUUID());
				spawnedCalves++;
			} else if (addAdult) {
				if (anchorMate != null) {
					dinosaur.assignHerd(anchorMate.getHerdId());
				}
				spawnedAdults++;
			} else {
				// With both caps full, the created entity is left unadded and the attempt is
				// spent.
				continue;
			}
			dinosaur.setPersistenceRequired();
			if (level.addFreshEntity(dinosaur)) {
				// The first adult of a new herd becomes the anchor mate, so the following founders
				// join its herd and can hatch as its calves.
				if (anchorMate == null && !dinosaur.isBaby()) {
					anchorMate = dinosaur;
					anchor = anchorMate.blockPosition();
				}
				// Counts a calf from the added animal's isBaby, so the no-calf rule in preferCalf
				// stops forcing calves after one has appeared.
				compatibleCalf |= dinosaur.isBaby();
				appended++;
			}
		}
		if (appended > 0) {
			data.setLastBrachiosaurusRecoveryTick(level.getGameTime());
			QuaraNor.LOGGER.info("Restored prehistoric island with {} Brachiosaurus founder(s); total was {}", appended, current);
		}
	}

	/**
	 * Searches 36 times for a herd site 40 to 142 blocks from the center, with no player within 45
	 * blocks and at least 90 blocks from every existing Brachiosaurus. Returns null if no spot
	 * qualifies.
	 */
	@Nullable
	private static BlockPos findBrachiosaurusHerdAnchor(ServerLevel level, PrehistoricIslandSavedData data, Random random, List<BrachiosaurusEntity> existing) {
		for (int attempt = 0; attempt < 36; attempt++) {
			double angle = random.nextDouble() * Math.PI * 2.0D;
			double distance = 40.0D + random.nextDouble() * 102.0D;
			BlockPos candidate = validLargeSpawnPosition(level,
				data.centerX() + (int)Math.round(Math.cos(angle) * distance),
				data.centerZ() + (int)Math.round(Math.sin(angle) * distance));
			if (candidate == null || level.getNearestPlayer(candidate.getX() + .5D, candidate.getY(), candidate.getZ() + .5D, 45.0D, false) != null) continue;
			boolean farFromExisting = existing.stream().allMatch(dinosaur -> dinosaur.distanceToSqr(candidate.getX() + .5D, candidate.getY(), candidate.getZ() + .5D) >= 90.0D * 90.0D);
			if (farFromExisting) return candidate;
		}
		return null;
	}

	/**
	 * Checks a disc of radius 4 around the spawn: each column's surface must lie within 2 blocks
	 * of the spawn height, with 11 replaceable blocks upward, for the large body.
	 */
	private static BlockPos validLargeSpawnPosition(ServerLevel level, int x, int z) {
		BlockPos spawn = validSpawnPosition(level, x, z);
		if (spawn == null) return null;
		int height = spawn.getY();
		for (int dx = -4; dx <= 4; dx++) {
			for (int dz = -4; dz <= 4; dz++) {
				// Skips the corners of the 9x9 square, leaving the disc where dx² + dz² ≤ 16.
				if (dx * dx + dz * dz > 16) continue;
				int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spawn.getX() + dx, spawn.getZ() + dz);
				if (Math.abs(surface - height) > 2) return null;
				for (int dy = 0; dy < 11; dy++) {
					if (!level.getBlockState(new BlockPos(spawn.getX() + dx, height + dy, spawn.getZ() + dz)).canBeReplaced()) {
						return null;
					}
				}
			}
		}
		return spawn;
	}

	private static boolean recoveryReady(long last, long now) {
		// Ready when no recovery was ever recorded (last ≤ 0), when the stored tick is ahead of
		// the current time, or when 3600 ticks have passed. For example, last = 1000 and now =
		// 4600 is ready, while now = 4599 is not.
		return last <= 0L || now < last || now - last >= FOUNDER_RECOVERY_INTERVAL;
	}

	private static BlockPos validSpawnPosition(ServerLevel level, int x, int z) {
		// The heightmap ignores leaves, so this is the first block above solid non-leaf ground.
		int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
		BlockPos pos = new BlockPos(x, y, z);
		BlockPos below = pos.below();
		// Needs two air blocks for headroom and a sturdy top face to stand on. Water or other
		// non-air blocks at the surface reject the spot.
		if (!level.getBlockState(pos).isAir() || !level.getBlockState(pos.above()).isAir() || !level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
			return null;
		}
		// Also excludes magma and cactus, which would damage an animal standing on them.
		if (level.getBlockState(below).is(Blocks.MAGMA_BLOCK) || level.getBlockState(below).is(Blocks.CACTUS)) {
			return null;
		}
		return pos;
	}

	/**
	 * Public check of the circle of radius RADIUS + HOSTILE_FREE_MARGIN around the located site.
	 * It returns false outside the overworld and before any site is located.
	 */
	public static boolean isInsideHostileFreeZone(ServerLevel level, double x, double z) {
		if (!level.dimension().equals(Level.OVERWORLD)) {
			return false;
		}
		var data = PrehistoricIslandSavedData.get(level);
		if (!data.isLocated()) {
			return false;
		}
		double radius = PrehistoricIslandGenerator.RADIUS + HOSTILE_FREE_MARGIN;
		return horizontalDistanceSqr(x, z, data.centerX(), data.centerZ()) <= radius * radius;
	}

	private static void removeHostileMobs(ServerLevel level, PrehistoricIslandSavedData data) {
		double radius = PrehistoricIslandGenerator.RADIUS + HOSTILE_FREE_MARGIN;
		AABB area = new AABB(
			data.centerX() - radius, level.getMinY(), data.centerZ() - radius,
			data.centerX() + radius, level.getMaxY(), data.centerZ() + radius);
		// The box is only a coarse prefilter. The circle test then narrows it, and monsters
		// registered under the mod's own namespace are spared.
		for (Monster hostile : level.getEntitiesOfClass(Monster.class, area,
			entity -> entity.isAlive()
				&& !isQuaraNorEntity(entity)
				&& isInsideHostileFreeZone(level, entity.getX(), entity.getZ()))) {
			// discard removes the entity outright, without death handling or drops.
			hostile.discard();
		}
	}

	private static boolean isQuaraNorEntity(Monster monster) {
		var id = BuiltInRegistries.ENTITY_TYPE.getKey(monster.getType());
		return id != null && "extinction_echoes".equals(id.getNamespace());
	}

	public static String statusText(PrehistoricIslandSavedData data) {
		return switch (data.phase()) {
			case PrehistoricIslandSavedData.PHASE_SURVEYING -> "surveying (" + data.searchAttempt() + "/" + MAX_SURVEY_ATTEMPTS + ")";
			case PrehistoricIslandSavedData.PHASE_READY -> "located; dormant until approached";
			// Progress is shown as the cursor's percentage of a fixed total for each phase, with
			// the locale fixed so the number format does not vary by server.
			case PrehistoricIslandSavedData.PHASE_TERRAIN -> String.format(Locale.ROOT, "forming terrain %.0f%%", data.terrainCursor() * 100.0D / 124_609.0D);
			case PrehistoricIslandSavedData.PHASE_DECORATING -> String.format(Locale.ROOT, "growing ecosystem %.0f%%", data.decorationCursor() * 100.0D / 4_800.0D);
			case PrehistoricIslandSavedData.PHASE_COMPLETE -> "complete";
			default -> "unknown";
		};
	}

	public static double horizontalDistance(double x, double z, PrehistoricIslandSavedData data) {
		return Math.sqrt(horizontalDistanceSqr(x, z, data.centerX(), data.centerZ()));
	}

	public static String compassDirection(double fromX, double fromZ, PrehistoricIslandSavedData data) {
		double dx = data.centerX() - fromX;
		double dz = data.centerZ() - fromZ;
		// Gives degrees measured from south (+Z) turning toward west (-X), in the range 0 to 360,
		// matching the order of the array below.
		double angle = (Math.toDegrees(Math.atan2(-dx, dz)) + 360.0D) % 360.0D;
		String[] directions = {"south", "southwest", "west", "northwest", "north", "northeast", "east", "southeast"};
		// Adding 22.5 centers each 45° sector on its direction, and the modulo wraps 337.5 to 360
		// back to south. For example, an island due west gives an angle of 90, and floor(112.5 /
		// 45) = 2 gives west.
		return directions[(int)Math.floor((angle + 22.5D) / 45.0D) % directions.length];
	}

	private static boolean hasPlayerWithin(ServerLevel level, int x, int z, int radius) {
		// Computed in double, so the squared radius cannot overflow int for large radii.
		double radiusSqr = (double)radius * radius;
		return level.players().stream().anyMatch(player -> !player.isSpectator()
			&& horizontalDistanceSqr(player.getX(), player.getZ(), x, z) <= radiusSqr);
	}

	/**
	 * Ignores height, so a player flying high above the island is still counted as near.
	 */
	private static double horizontalDistanceSqr(double x, double z, double centerX, double centerZ) {
		double dx = x - centerX;
		double dz = z - centerZ;
		return dx * dx + dz * dz;
	}

	/**
	 * Returns the non-spectator player nearest the island horizontally, or null when there is
	 * none.
	 */
	public static ServerPlayer nearestPlayer(ServerLevel level, PrehistoricIslandSavedData data) {
		return level.players().stream()
			.filter(player -> !player.isSpectator())
			.min(Comparator.comparingDouble(player -> horizontalDistanceSqr(player.getX(), player.getZ(), data.centerX(), data.centerZ())))
			.orElse(null);
	}

	/**
	 * Chunk-centered survey site coordinates produced by candidateFor.
	 */
	private record Candidate(int x, int z) {}
}
