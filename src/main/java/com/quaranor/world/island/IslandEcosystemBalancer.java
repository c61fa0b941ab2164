/*
 * Keeps a prehistoric island's wildlife and forage in balance on the server. It counts prey,
 * raptors, brachiosaurus, tyrannosaurus and their eggs inside a box around the island centre, tops
 * up vanilla prey as predators grow, regrows ground plants and jungle leaves while brachiosaurus
 * live there, and pairs ready adults for breeding. maintainResources takes one snapshot and hands
 * it to both the prey and forage steps, so both act on the same counts. State is shared through
 * PrehistoricIslandSavedData, which holds the centre and the last prey recovery tick, and through
 * each dinosaur's persistent data, which holds the next tick it may court.
 */
package com.quaranor.world.island;

import com.quaranor.entity.BrachiosaurusEggEntity;
import com.quaranor.entity.BrachiosaurusEntity;
import com.quaranor.entity.TyrannosaurusEggEntity;
import com.quaranor.entity.TyrannosaurusEntity;
import com.quaranor.entity.VelociraptorEggEntity;
import com.quaranor.entity.VelociraptorEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class IslandEcosystemBalancer {
    /**
     * Floor and ceiling of the prey target computed by preyTarget; the count of predators moves
     * the target between them.
     */
    public static final int MIN_PREY_POPULATION = 24;
    public static final int MAX_PREY_POPULATION = 56;
    /**
     * Caps how many prey one replenish pass may add, so a large deficit is filled over several
     * passes.
     */
    private static final int MAX_PREY_SPAWN_PER_PASS = 7;
    private static final int FORAGE_ATTEMPTS_PER_PASS = 54;
    private static final int CANOPY_ATTEMPTS_PER_PASS = 24;
    /**
     * Minimum game ticks between successful prey recoveries; 800 ticks is 40 seconds at the normal
     * 20 ticks per second.
     */
    private static final long PREY_RECOVERY_INTERVAL = 800L;
    /**
     * Delay written into both partners after a courtship attempt; 3600 ticks is three minutes at
     * 20 ticks per second.
     */
    private static final long COURTSHIP_RETRY_TICKS = 3600L;
    /**
     * Persistent-data key holding the earliest game tick at which an animal may court again.
     */
    private static final String NEXT_NATURAL_COURTSHIP = "QuaraNorNextNaturalCourtship";

    private IslandEcosystemBalancer() {
    }

    /**
     * The snapshot is taken before any prey is spawned, so the forage step sees the brachiosaurus
     * count from the start of the pass.
     */
    public static void maintainResources(ServerLevel level, PrehistoricIslandSavedData data, AABB islandBounds) {
        PopulationSnapshot before = snapshot(level, islandBounds);
        replenishPrey(level, data, islandBounds, before);
        regenerateForage(level, data, before.brachiosaurus());
    }

    public static void encourageNaturalBreeding(ServerLevel level, AABB islandBounds) {
        // Game time is read once so both species measure and set cooldowns against the same tick.
        long gameTime = level.getGameTime();
        encourageTyrannosaurusCourtship(level, islandBounds, gameTime);
        encourageBrachiosaurusCourtship(level, islandBounds, gameTime);
    }

    public static PopulationSnapshot snapshot(ServerLevel level, AABB bounds) {
        // Prey counts only alive cows, pigs, sheep, chickens and rabbits, and raptors count only
        // untamed ones, so tamed raptors never raise the prey target.
        int prey = level.getEntitiesOfClass(Animal.class, bounds, IslandEcosystemBalancer::isManagedPrey).size();
        int raptors = level.getEntitiesOfClass(VelociraptorEntity.class, bounds, raptor -> raptor.isAlive() && !raptor.isTame()).size();
        int raptorEggs = level.getEntitiesOfClass(VelociraptorEggEntity.class, bounds, LivingEntity::isAlive).size();
        int brachiosaurus = level.getEntitiesOfClass(BrachiosaurusEntity.class, bounds, LivingEntity::isAlive).size();
        int brachiosaurusEggs = level.getEntitiesOfClass(BrachiosaurusEggEntity.class, bounds, LivingEntity::isAlive).size();
        int tyrannosaurus = level.getEntitiesOfClass(TyrannosaurusEntity.class, bounds, LivingEntity::isAlive).size();
        int tyrannosaurusEggs = level.getEntitiesOfClass(TyrannosaurusEggEntity.class, bounds, LivingEntity::isAlive).size();
        return new PopulationSnapshot(prey, raptors, raptorEggs, brachiosaurus, brachiosaurusEggs, tyrannosaurus, tyrannosaurusEggs);
    }

    public static String describe(ServerLevel level, PrehistoricIslandSavedData data) {
        PopulationSnapshot snapshot = snapshot(level, islandBounds(level, data));
        // The report prints prey as current over target, using the same formula replenishPrey
        // uses.
        int desiredPrey = preyTarget(snapshot.raptors(), snapshot.tyrannosaurus());
        return String.format(
                Locale.ROOT,
                "island balance: prey=%d/%d raptors=%d+%d eggs brachiosaurus=%d+%d eggs tyrannosaurus=%d+%d eggs",
                snapshot.prey(),
                desiredPrey,
                snapshot.raptors(),
                snapshot.raptorEggs(),
                snapshot.brachiosaurus(),
                snapshot.brachiosaurusEggs(),
                snapshot.tyrannosaurus(),
                snapshot.tyrannosaurusEggs()
        );
    }

    public static AABB islandBounds(ServerLevel level, PrehistoricIslandSavedData data) {
        // Gives a 400 by 400 block square centred on the island, spanning the whole build height;
        // for centre x 1000 it runs from 800 to 1200.
        double radius = 200.0D;
        return new AABB(
                data.centerX() - radius,
                level.getMinY(),
                data.centerZ() - radius,
                data.centerX() + radius,
                level.getMaxY(),
                data.centerZ() + radius
        );
    }

    private static void replenishPrey(ServerLevel level, PrehistoricIslandSavedData data, AABB bounds, PopulationSnapshot snapshot) {
        int desired = preyTarget(snapshot.raptors(), snapshot.tyrannosaurus());
        long gameTime = level.getGameTime();
        // Because && binds tighter than ||, the cooldown only applies once a recovery tick has
        // been recorded; a stored 0 means none yet, so the first deficit is filled at once.
        if (snapshot.prey() >= desired || data.lastPreyRecoveryTick() > 0L && gameTime - data.lastPreyRecoveryTick() < PREY_RECOVERY_INTERVAL) {
            return;
        }

        // For example, a target of 30 with 20 prey gives min(7, 10) = 7 animals wanted this pass.
        int needed = Math.min(MAX_PREY_SPAWN_PER_PASS, desired - snapshot.prey());
        RandomSource random = level.getRandom();
        int spawned = 0;
        int attempts = 0;
        // Failed positions and failed creations still use up attempts, so a pass makes at most 96
        // tries even if few animals spawn.
        while (spawned < needed && attempts++ < 96) {
            BlockPos spawn = findPreySpawn(level, data, bounds, random);
            if (spawn == null) {
                continue;
            }
            // The roll is 0 to 9 and sets the species mix used by createPrey.
            Animal animal = createPrey(level, random.nextInt(10));
            if (animal == null) {
                continue;
            }
            // Centres the animal on the block and gives it a random facing.
            animal.absSnapTo((double) spawn.getX() + 0.5D, spawn.getY(), (double) spawn.getZ() + 0.5D, random.nextFloat() * 360.0F, 0.0F);
            animal.finalizeSpawn(level, level.getCurrentDifficultyAt(spawn), EntitySpawnReason.NATURAL, null);
            // About 22 percent of new prey start as babies with an age between -12000 and -23999
            // ticks.
            if (random.nextFloat() < 0.22F) {
                animal.setAge(-12000 - random.nextInt(12000));
            }
            // Persistence keeps replenished prey from despawning, so the count the balancer builds
            // up stays.
            animal.setPersistenceRequired();
            // An animal counts as spawned only if its box has room and the level accepts it.
            if (level.noCollision(animal, animal.getBoundingBox()) && level.addFreshEntity(animal)) {
                spawned++;
            }
        }
        // The timestamp is set only after a success, so a pass that placed nothing lets the next
        // call try again without waiting.
        if (spawned > 0) {
            data.setLastPreyRecoveryTick(gameTime);
        }
    }

    private static int preyTarget(int raptors, int tyrannosaurus) {
        // Each raptor beyond four adds half a prey and each tyrannosaurus adds eight; 10 raptors
        // and 2 tyrannosaurus give 24 + 3 + 16 = 43, and 4 tyrannosaurus alone already reach the
        // 56 cap.
        return Math.min(MAX_PREY_POPULATION, MIN_PREY_POPULATION + Math.max(0, raptors - 4) / 2 + tyrannosaurus * 8);
    }

    /**
     * Rolls 0 to 2 give a pig, 3 to 5 a sheep, 6 and 7 a cow, 8 a chicken and 9 a rabbit, so the
     * odds are 3, 3, 2, 1 and 1 in 10; null is returned if creation fails and the caller skips it.
     */
    private static Animal createPrey(ServerLevel level, int roll) {
        if (roll <= 2) {
            return EntityType.PIG.create(level, EntitySpawnReason.MOB_SUMMONED);
        }
        if (roll <= 5) {
            return EntityType.SHEEP.create(level, EntitySpawnReason.MOB_SUMMONED);
        }
        if (roll <= 7) {
            return EntityType.COW.create(level, EntitySpawnReason.MOB_SUMMONED);
        }
        if (roll == 8) {
            return EntityType.CHICKEN.create(level, EntitySpawnReason.MOB_SUMMONED);
        }
        return EntityType.RABBIT.create(level, EntitySpawnReason.MOB_SUMMONED);
    }

    private static BlockPos findPreySpawn(ServerLevel level, PrehistoricIslandSavedData data, AABB bounds, RandomSource random) {
        double spawnRadius = 158.0D;
        double angle = random.nextDouble() * Math.PI * 2.0D;
        // Distance is uniform in a ring from 38 to 158 blocks from the centre, since max(12, 120)
        // is 120.
        double distance = 38.0D + random.nextDouble() * Math.max(12.0D, spawnRadius - 38.0D);
        int x = data.centerX() + (int) Math.round(Math.cos(angle) * distance);
        int z = data.centerZ() + (int) Math.round(Math.sin(angle) * distance);
        // The heightmap ignores leaves, so positions land on ground under tree canopies rather
        // than on top of them.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos pos = new BlockPos(x, y, z);
        if (!bounds.contains((double) pos.getX() + 0.5D, pos.getY(), (double) pos.getZ() + 0.5D)) {
            return null;
        }
        BlockState ground = level.getBlockState(pos.below());
        // The two blocks at the spawn must be replaceable and the ground must offer a sturdy top
        // face that is neither magma nor cactus.
        if (!level.getBlockState(pos).canBeReplaced()
                || !level.getBlockState(pos.above()).canBeReplaced()
                || !ground.isFaceSturdy(level, pos.below(), net.minecraft.core.Direction.UP)
                || ground.is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK)
                || ground.is(net.minecraft.world.level.block.Blocks.CACTUS)) {
            return null;
        }
        // Prey never appears within 28 blocks of a player.
        if (level.getNearestPlayer((double) x + 0.5D, y, (double) z + 0.5D, 28.0D, false) != null) {
            return null;
        }
        // Any living tyrannosaurus within 54 blocks across or 22 up and down rejects the spot.
        AABB exclusion = new AABB(pos).inflate(54.0D, 22.0D, 54.0D);
        if (!level.getEntitiesOfClass(TyrannosaurusEntity.class, exclusion, LivingEntity::isAlive).isEmpty()) {
            return null;
        }
        AABB raptorSafety = new AABB(pos).inflate(28.0D, 14.0D, 28.0D);
        long raptorPressure = level.getEntitiesOfClass(VelociraptorEntity.class, raptorSafety, raptor -> raptor.isAlive() && !raptor.isTame()).size();
        // Four or more wild raptors within 28 blocks across rejects the spot; fewer are allowed.
        if (raptorPressure >= 4L) {
            return null;
        }
        return pos;
    }

    private static boolean isManagedPrey(Animal animal) {
        // createPrey only makes these five types, so every animal it spawns raises the count that
        // decides the next pass.
        return animal.isAlive() && (animal instanceof Cow
                || animal instanceof Pig
                || animal instanceof Sheep
                || animal instanceof Chicken
                || animal instanceof Rabbit);
    }

    private static void regenerateForage(ServerLevel level, PrehistoricIslandSavedData data, int brachiosaurus) {
        // Forage regrows only while at least one brachiosaurus is on the island.
        if (brachiosaurus <= 0) {
            return;
        }

        RandomSource random = level.getRandom();
        // Attempts grow with the herd: 5 brachiosaurus give 54 + 15 = 69 ground attempts and 24 +
        // 5 = 29 canopy attempts.
        int groundAttempts = FORAGE_ATTEMPTS_PER_PASS + brachiosaurus * 3;
        for (int i = 0; i < groundAttempts; i++) {
            BlockPos pos = randomSurface(level, data, random);
            if (pos == null || !level.getBlockState(pos).isAir()) {
                continue;
            }
            BlockState ground = level.getBlockState(pos.below());
            // Plants are placed only in air directly above grass, podzol, moss or dirt.
            if (!(ground.is(net.minecraft.world.level.block.Blocks.GRASS_BLOCK)
                    || ground.is(net.minecraft.world.level.block.Blocks.PODZOL)
                    || ground.is(net.minecraft.world.level.block.Blocks.MOSS_BLOCK)
                    || ground.is(net.minecraft.world.level.block.Blocks.DIRT))) {
                continue;
            }
            // One attempt in four places a fern, the rest short grass; flag 3 updates neighbours
            // and sends the change to clients.
            if (random.nextInt(4) == 0) {
                level.setBlock(pos, net.minecraft.world.level.block.Blocks.FERN.defaultBlockState(), 3);
            } else {
                level.setBlock(pos, net.minecraft.world.level.block.Blocks.SHORT_GRASS.defaultBlockState(), 3);
            }
        }

        // Leaf placement changes trees, so it follows the mob griefing rule, while ground plants
        // are placed regardless.
        if (!level.getGameRules().get(GameRules.MOB_GRIEFING)) {
            return;
        }
        for (int i = 0; i < CANOPY_ATTEMPTS_PER_PASS + brachiosaurus; i++) {
            BlockPos column = randomSurface(level, data, random);
            if (column == null) {
                continue;
            }
            BlockPos log = findNearbyLog(level, column, random);
            if (log == null) {
                continue;
            }
            net.minecraft.core.Direction side = net.minecraft.core.Direction.from2DDataValue(random.nextInt(4));
            // The leaf goes on one of the four horizontal sides of the log, shifted between one
            // block down and one block up.
            BlockPos pos = log.relative(side).above(random.nextInt(3) - 1);
            if (level.getBlockState(pos).isAir()) {
                // Leaves are marked persistent so they do not decay away from logs.
                level.setBlock(pos, net.minecraft.world.level.block.Blocks.JUNGLE_LEAVES.defaultBlockState()
                        .setValue(net.minecraft.world.level.block.LeavesBlock.PERSISTENT, true), 3);
            }
        }
    }

    private static BlockPos randomSurface(ServerLevel level, PrehistoricIslandSavedData data, RandomSource random) {
        double forageRadius = 164.0D;
        double angle = random.nextDouble() * Math.PI * 2.0D;
        // Distance is uniform in a ring from 16 to 164 blocks, which stays inside the 200 block
        // island box.
        double distance = 16.0D + random.nextDouble() * Math.max(8.0D, forageRadius - 16.0D);
        int x = data.centerX() + (int) Math.round(Math.cos(angle) * distance);
        int z = data.centerZ() + (int) Math.round(Math.sin(angle) * distance);
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new BlockPos(x, y, z);
    }

    private static BlockPos findNearbyLog(ServerLevel level, BlockPos origin, RandomSource random) {
        // Scans a 9 by 9 area from the surface up 11 blocks, 972 positions in all, and picks one
        // found log uniformly at random.
        List<BlockPos> logs = new ArrayList<>();
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                for (int y = 0; y <= 11; y++) {
                    BlockPos pos = origin.offset(x, y, z);
                    if (level.getBlockState(pos).is(net.minecraft.tags.BlockTags.LOGS)) {
                        // The position is made immutable before storing, so the list holds fixed
                        // coordinates.
                        logs.add(pos.immutable());
                    }
                }
            }
        }
        if (logs.isEmpty()) {
            return null;
        }
        return logs.get(random.nextInt(logs.size()));
    }

    private static void encourageTyrannosaurusCourtship(ServerLevel level, AABB bounds, long gameTime) {
        List<TyrannosaurusEntity> adults = level.getEntitiesOfClass(
                TyrannosaurusEntity.class,
                bounds,
                entity -> entity.isAlive() && !entity.isBaby() && entity.getAge() == 0
        );
        int eggs = level.getEntitiesOfClass(TyrannosaurusEggEntity.class, bounds, LivingEntity::isAlive).size();
        int juveniles = level.getEntitiesOfClass(TyrannosaurusEntity.class, bounds, entity -> entity.isAlive() && entity.isBaby()).size();
        // Adults here are alive, grown and at age zero; the test passes only with exactly two such
        // adults and no juveniles or eggs, so tyrannosaurus breed only to replace a lone pair's
        // offspring.
        if (adults.size() < 2 || adults.size() + juveniles + eggs >= 3) {
            return;
        }

        // Sorting by UUID makes the mother order the same on every pass.
        adults.sort(Comparator.comparing(Entity::getUUID));
        for (TyrannosaurusEntity mother : adults) {
            if (!readyForTyrannosaurusCourtship(mother, gameTime)) {
                continue;
            }
            TyrannosaurusEntity father = adults.stream()
                    .filter(candidate -> candidate != mother)
                    .filter(candidate -> readyForTyrannosaurusCourtship(candidate, gameTime))
                    .filter(candidate -> mother.distanceToSqr(candidate) <= 120.0D * 120.0D)
                    .filter(candidate -> mother.isNaturalMate(candidate) || !mother.isFamilyMember(candidate))
                    .min(Comparator.<TyrannosaurusEntity>comparingInt(candidate -> mother.isNaturalMate(candidate) ? 0 : 1)
                            .thenComparingDouble(mother::distanceToSqr)
                            .thenComparing(Entity::getUUID))
                    .orElse(null);
            if (father == null) {
                continue;
            }

            // Both partners get the cooldown even if canMate then fails, so a pair that cannot
            // breed waits 3600 ticks before the next try.
            mother.establishNaturalMate(father);
            mother.setInLove(null);
            father.setInLove(null);
            setCourtshipCooldown(mother, gameTime);
            setCourtshipCooldown(father, gameTime);
            if (mother.canMate(father)) {
                mother.spawnChildFromBreeding(level, father);
            }
            // At most one tyrannosaurus pair is started per call.
            return;
        }
    }

    private static boolean readyForTyrannosaurusCourtship(TyrannosaurusEntity entity, long gameTime) {
        return !entity.isInLove()
                && entity.getTarget() == null
                && entity.getHealth() >= entity.getMaxHealth() * 0.72F
                && entity.getHunger() <= 44.0F
                && entity.getStamina() >= 62.0F
                && gameTime >= entity.getPersistentData().getLongOr(NEXT_NATURAL_COURTSHIP, 0L);
    }

    private static void encourageBrachiosaurusCourtship(ServerLevel level, AABB bounds, long gameTime) {
        List<BrachiosaurusEntity> adults = level.getEntitiesOfClass(
                BrachiosaurusEntity.class,
                bounds,
                entity -> entity.isAlive() && !entity.isBaby()
        );
        int eggs = level.getEntitiesOfClass(BrachiosaurusEggEntity.class, bounds, LivingEntity::isAlive).size();
        int juveniles = level.getEntitiesOfClass(BrachiosaurusEntity.class, bounds, entity -> entity.isAlive() && entity.isBaby()).size();
        // Brachiosaurus stop breeding once adults, juveniles and eggs together reach eight.
        if (adults.size() + juveniles + eggs >= 8) {
            return;
        }

        for (List<BrachiosaurusEntity> herd : adults.stream()
                .collect(Collectors.groupingBy(BrachiosaurusEntity::getHerdId))
                .values()) {
            herd.sort(Comparator.comparing(Entity::getUUID));
            // A herd needs two or more adults and none already in love, so one herd cannot start a
            // second pairing while one is under way.
            if (herd.size() < 2 || herd.stream().anyMatch(Animal::isInLove)) {
                continue;
            }
            // The mother is the first ready adult in UUID order within the herd.
            BrachiosaurusEntity mother = herd.stream()
                    .filter(entity -> readyForBrachiosaurusCourtship(entity, gameTime))
                    .findFirst()
                    .orElse(null);
            if (mother == null) {
                continue;
            }
            // The father must be ready, in the same herd and within 84 blocks; the nearest wins,
            // with UUID breaking ties.
            BrachiosaurusEntity father = herd.stream()
                    .filter(entity -> entity != mother)
                    .filter(entity -> readyForBrachiosaurusCourtship(entity, gameTime))
                    .filter(entity -> mother.distanceToSqr(entity) <= 84.0D * 84.0D)
                    .min(Comparator.<BrachiosaurusEntity>comparingDouble(mother::distanceToSqr).thenComparing(Entity::getUUID))
                    .orElse(null);
            if (father == null) {
                continue;
            }

            mother.setInLove(null);
            father.setInLove(null);
            setCourtshipCooldown(mother, gameTime);
            setCourtshipCooldown(father, gameTime);
            if (mother.canMate(father)) {
                mother.spawnChildFromBreeding(level, father);
            }
            // At most one brachiosaurus pair is started per call, even if more herds qualify.
            return;
        }
    }

    private static boolean readyForBrachiosaurusCourtship(BrachiosaurusEntity entity, long gameTime) {
        // Unlike the tyrannosaurus check, age zero is required here, along with low alarm, health,
        // hunger and thirst thresholds.
        return entity.getAge() == 0
                && !entity.isInLove()
                && entity.getTarget() == null
                && entity.getHerdAlarm() < 0.12F
                && entity.getHealth() >= entity.getMaxHealth() * 0.76F
                && entity.getHungerPressure() <= 0.42F
                && entity.getThirstPressure() <= 0.46F
                && gameTime >= entity.getPersistentData().getLong(NEXT_NATURAL_COURTSHIP).orElse(0L);
    }

    private static void setCourtshipCooldown(Animal animal, long gameTime) {
        // Both readiness checks read this value, so one call gates the next courtship for either
        // species.
        animal.getPersistentData().putLong(NEXT_NATURAL_COURTSHIP, gameTime + COURTSHIP_RETRY_TICKS);
    }

    /**
     * Plain counts from one moment; maintainResources passes it on so later steps do not recount.
     */
    public record PopulationSnapshot(
            int prey,
            int raptors,
            int raptorEggs,
            int brachiosaurus,
            int brachiosaurusEggs,
            int tyrannosaurus,
            int tyrannosaurusEggs
    ) {
    }
}
