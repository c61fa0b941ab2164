// Stand-in for Minecraft's server level: ticking of time, blocks, block entities and entities; spawning; saved data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.TerrainGenerator;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private static final int TICKING_CHUNK_RADIUS = 10;

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final WeatherData weatherData;
    private final LevelData levelData;
    private final Map<BlockPos, ScheduledTick> scheduledTicks = new LinkedHashMap<>();
    private final Map<String, Integer> particleCounts = new HashMap<>();
    private final List<CompoundTag> savedBlockEntities = new ArrayList<>();
    private final List<CompoundTag> savedEntities = new ArrayList<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, TerrainGenerator generator) {
        this(server, dimension, generator, new DimensionDataStorage(), new WeatherData());
        this.dayTime = 1000L;
    }

    private ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, TerrainGenerator generator,
                        DimensionDataStorage dataStorage, WeatherData weatherData) {
        super(dimension, generator);
        this.server = server;
        this.dataStorage = dataStorage;
        this.weatherData = weatherData;
        this.levelData = new LevelData(new RespawnData(new BlockPos(0, generator.surfaceHeight(0, 0), 0)));
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public long getSeed() {
        return server.getSeed();
    }

    public GameRules getGameRules() {
        return server.getGameRules();
    }

    @Override
    public Difficulty getDifficulty() {
        return server.getDifficulty();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public WeatherData getWeatherData() {
        return weatherData;
    }

    public LevelData getLevelData() {
        return levelData;
    }

    @Override
    public List<ServerPlayer> players() {
        return players;
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        Entity entity = entitiesByUuid.get(uuid);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    // ---- entities ----------------------------------------------------------------------------

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entitiesByUuid.containsKey(entity.getUUID()) && entitiesByUuid.get(entity.getUUID()) != entity) {
            return false;
        }
        if (entitiesById.containsKey(entity.getId())) {
            return false;
        }
        entity.setLevel(this);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        if (entity instanceof ServerPlayer player && !players.contains(player)) {
            players.add(player);
        }
        indexParts(entity);
        entity.onAddedToLevel();
        for (ServerPlayer player : players) {
            if (player != entity) {
                entity.startSeenByPlayer(player);
            }
        }
        return true;
    }

    /** Records the parts of a multipart entity by id so that lookups by id find them. */
    public void indexParts(Entity entity) {
        if (entity.isMultipartEntity() && entity.getParts() != null) {
            for (PartEntity<?> part : entity.getParts()) {
                partsById.put(part.getId(), part);
            }
        }
    }

    private void removeEntity(Entity entity) {
        entitiesById.remove(entity.getId());
        if (entitiesByUuid.get(entity.getUUID()) == entity) {
            entitiesByUuid.remove(entity.getUUID());
        }
        if (entity.isMultipartEntity() && entity.getParts() != null) {
            for (PartEntity<?> part : entity.getParts()) {
                partsById.remove(part.getId());
            }
        }
        if (entity instanceof ServerPlayer player) {
            players.remove(player);
        }
        entity.onRemovedFromLevel();
    }

    /** Takes a player out of this level without removing it, before it moves to another dimension. */
    public void removePlayerImmediately(ServerPlayer player) {
        for (Entity entity : List.copyOf(entitiesById.values())) {
            if (entity != player) {
                entity.stopSeenByPlayer(player);
            }
        }
        removeEntity(player);
    }

    /** Adds a player arriving from another dimension or joining the game. */
    public void addPlayer(ServerPlayer player) {
        player.setLevel(this);
        entitiesById.put(player.getId(), player);
        entitiesByUuid.put(player.getUUID(), player);
        if (!players.contains(player)) {
            players.add(player);
        }
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(player, this));
        for (Entity entity : List.copyOf(entitiesById.values())) {
            if (entity != player) {
                entity.startSeenByPlayer(player);
            }
        }
    }

    @Override
    public void broadcastEntityEvent(Entity entity, byte event) {
        entity.handleEntityEvent(event);
    }

    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy,
                             double dz, double speed) {
        // Sends no packets and returns the size of the whole player list, whatever the distance.
        // The game sends only to players in range and returns how many received them. Here the
        // count is instead summed per particle type id for getParticleCounts.
        particleCounts.merge(String.valueOf(BuiltInRegistries.PARTICLE_TYPE.getKey(particle.getType())), count, Integer::sum);
        return players.size();
    }

    /** How many particles of each kind were sent in this level. */
    public Map<String, Integer> getParticleCounts() {
        return particleCounts;
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Keyed by position alone, so a later schedule at the same position replaces the earlier
        // one, even for another block. The game keeps ticks per block type and ignores a duplicate
        // for the same position and block.
        scheduledTicks.put(pos.immutable(), new ScheduledTick(block, getGameTime() + delay));
    }

    /** Fluids do not flow in the stand-in, so fluid ticks are dropped. */
    @Override
    public void scheduleTick(BlockPos pos, net.minecraft.world.level.material.Fluid fluid, int delay) {
    }

    // ---- ticking -----------------------------------------------------------------------------

    public void tick() {
        gameTime++;
        dayTime++;
        tickWeather();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        loadChunksAroundPlayers();
        tickScheduledBlocks();
        tickBlockEntities();
        tickRandomBlocks();
        tickNaturalSpawns();
        tickEntities();
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    /**
     * Timers here only count down and end rain or thunder; nothing starts them. The game's weather
     * cycle draws new random durations and switches the weather on again when they run out.
     */
    private void tickWeather() {
        if (weatherData.getRainTime() > 0) {
            weatherData.setRainTime(weatherData.getRainTime() - 1);
            if (weatherData.getRainTime() == 0) {
                weatherData.setRaining(false);
            }
        }
        if (weatherData.getThunderTime() > 0) {
            weatherData.setThunderTime(weatherData.getThunderTime() - 1);
            if (weatherData.getThunderTime() == 0) {
                weatherData.setThundering(false);
            }
        }
        rainLevel = approach(rainLevel, weatherData.isRaining() ? 1.0F : 0.0F);
        thunderLevel = approach(thunderLevel, weatherData.isThundering() ? 1.0F : 0.0F);
    }

    private static float approach(float value, float target) {
        return value < target ? Math.min(target, value + 0.01F) : Math.max(target, value - 0.01F);
    }

    private void loadChunksAroundPlayers() {
        for (ServerPlayer player : players) {
            loadChunksAround(player);
        }
    }

    /** Loads the chunks within view distance of the player, as the game does where a player stands. */
    public void loadChunksAround(ServerPlayer player) {
        int cx = player.getBlockX() >> 4;
        int cz = player.getBlockZ() >> 4;
        // The radius is fixed at 10 chunks, a 21 by 21 square, rather than taken from the server's
        // view distance.
        for (int dx = -TICKING_CHUNK_RADIUS; dx <= TICKING_CHUNK_RADIUS; dx++) {
            for (int dz = -TICKING_CHUNK_RADIUS; dz <= TICKING_CHUNK_RADIUS; dz++) {
                getChunk(cx + dx, cz + dz);
            }
        }
    }

    private void tickScheduledBlocks() {
        Iterator<Map.Entry<BlockPos, ScheduledTick>> it = scheduledTicks.entrySet().iterator();
        List<Map.Entry<BlockPos, ScheduledTick>> due = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry<BlockPos, ScheduledTick> entry = it.next();
            if (entry.getValue().time() <= getGameTime()) {
                due.add(entry);
                it.remove();
            }
        }
        for (Map.Entry<BlockPos, ScheduledTick> entry : due) {
            BlockState state = getBlockState(entry.getKey());
            if (state.getBlock() == entry.getValue().block()) {
                state.tick(this, entry.getKey(), random);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void tickBlockEntities() {
        for (LevelChunk chunk : loadedChunks()) {
            if (chunk.getBlockEntities().isEmpty()) {
                continue;
            }
            for (BlockEntity blockEntity : List.copyOf(chunk.getBlockEntities().values())) {
                if (blockEntity.isRemoved()) {
                    continue;
                }
                BlockState state = blockEntity.getBlockState();
                if (state.getBlock() instanceof EntityBlock entityBlock) {
                    BlockEntityTicker ticker = entityBlock.getTicker(this, state, blockEntity.getType());
                    if (ticker != null) {
                        ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
                    }
                }
            }
        }
    }

    private void tickRandomBlocks() {
        for (LevelChunk chunk : loadedChunks()) {
            if (!nearPlayer(chunk)) {
                continue;
            }
            // The count 3 is fixed here, whereas the game reads it from the random tick speed game
            // rule.
            chunk.forEachRandomTickCandidate(random, 3, pos -> {
                BlockState state = getBlockState(pos);
                if (state.isRandomlyTicking()) {
                    state.randomTick(this, pos, random);
                }
            });
        }
    }

    private boolean nearPlayer(LevelChunk chunk) {
        for (ServerPlayer player : players) {
            if (Math.abs((player.getBlockX() >> 4) - chunk.getChunkX()) <= TICKING_CHUNK_RADIUS + 2
                    && Math.abs((player.getBlockZ() >> 4) - chunk.getChunkZ()) <= TICKING_CHUNK_RADIUS + 2) {
                return true;
            }
        }
        return false;
    }

    /** Now and then a fish in open water or, at night, a zombie on dry ground near a player; both go through FinalizeSpawnEvent. */
    private void tickNaturalSpawns() {
        // One attempt per non-spectator player every 100 game ticks, 24 to 48 blocks away. This
        // replaces the game's per-chunk spawning with mob caps and spawn categories.
        if (getGameTime() % 100L != 0L || !getGameRules().get(GameRules.SPAWN_MOBS)) {
            return;
        }
        for (ServerPlayer player : List.copyOf(players)) {
            if (player.isSpectator()) {
                continue;
            }
            double angle = random.nextDouble() * Math.PI * 2.0;
            double distance = 24.0 + random.nextDouble() * 24.0;
            int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
            int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
            if (!isLoaded(new BlockPos(x, 0, z))) {
                continue;
            }
            int y = getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos ground = new BlockPos(x, y - 1, z);
            Mob mob;
            BlockPos at;
            if (getFluidState(ground).is(FluidTags.WATER)) {
                mob = EntityType.COD.create(this, EntitySpawnReason.NATURAL);
                at = ground;
            } else if (!isBrightOutside() && getDifficulty() != Difficulty.PEACEFUL) {
                mob = EntityType.ZOMBIE.create(this, EntitySpawnReason.NATURAL);
                at = new BlockPos(x, y, z);
            } else {
                continue;
            }
            mob.absSnapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, random.nextFloat() * 360.0F, 0.0F);
            spawnNaturally(mob, EntitySpawnReason.NATURAL);
        }
    }

    /** A spawn by the game itself: FinalizeSpawnEvent first, then the mob's own preparation, then the level. */
    public boolean spawnNaturally(Mob mob, EntitySpawnReason reason) {
        FinalizeSpawnEvent event = new FinalizeSpawnEvent(mob, this, mob.getX(), mob.getY(), mob.getZ(),
                getCurrentDifficultyAt(mob.blockPosition()), reason, null);
        NeoForge.EVENT_BUS.post(event);
        if (event.isSpawnCancelled()) {
            return false;
        }
        mob.finalizeSpawn(this, event.getDifficulty(), reason, event.getSpawnData());
        return addFreshEntity(mob);
    }

    private void tickEntities() {
        for (Entity entity : List.copyOf(entitiesById.values())) {
            if (entity.isRemoved()) {
                removeEntity(entity);
                continue;
            }
            if (entity.getVehicle() == null) {
                entity.setOldPosAndRot();
                entity.tickCount++;
                entity.tick();
                for (Entity passenger : entity.getPassengers()) {
                    passenger.setOldPosAndRot();
                    passenger.tickCount++;
                    passenger.tick();
                    // A passenger is placed at the top of the vehicle's bounding box, not at the
                    // game's per-entity riding offsets, and ticks right after its vehicle.
                    passenger.setPos(entity.getX(), entity.getY() + entity.getBbHeight(), entity.getZ());
                }
            }
            if (entity.isRemoved()) {
                removeEntity(entity);
            } else if (entity.isMultipartEntity()) {
                indexParts(entity);
            }
        }
    }

    // ---- saving and opening again -------------------------------------------------------------

    /**
     * Saves and closes this level as the game does when the world is quit (its players have left): every block
     * entity and entity written through its save path, the saved data through its codecs; then all of them unload.
     */
    public void close() {
        // Saves go into in-memory lists that reopen reads back, not to region files on disk as in
        // the game.
        for (LevelChunk chunk : loadedChunks()) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                TagValueOutput output = saveOutput(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()));
                output.putInt("x", blockEntity.getBlockPos().getX());
                output.putInt("y", blockEntity.getBlockPos().getY());
                output.putInt("z", blockEntity.getBlockPos().getZ());
                blockEntity.saveCustomOnly(output);
                savedBlockEntities.add(output.buildResult());
            }
        }
        List<Entity> entities = List.copyOf(entitiesById.values());
        for (Entity entity : entities) {
            if (entity.shouldBeSaved()) {
                TagValueOutput output = saveOutput(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
                entity.saveWithoutId(output);
                savedEntities.add(output.buildResult());
            }
        }
        dataStorage.save();
        for (LevelChunk chunk : loadedChunks()) {
            chunk.getBlockEntities().values().forEach(BlockEntity::setRemoved);
            chunk.getBlockEntities().clear();
        }
        for (Entity entity : entities) {
            entity.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            removeEntity(entity);
        }
        dataStorage.unloadAll();
    }

    /** A save of one block entity or entity, starting with the id of its type, as the game writes it. */
    private TagValueOutput saveOutput(Identifier type) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registryAccess());
        output.putString("id", type.toString());
        return output;
    }

    /**
     * This closed level opened again, as the game opens a saved world: its chunks with their blocks, its time,
     * weather, pending block ticks and saved data; then its block entities and entities made and loaded from their saves.
     */
    public ServerLevel reopen() {
        // The same data storage and weather objects carry over to the new level instead of being
        // read back from disk.
        ServerLevel level = new ServerLevel(server, dimension, generator, dataStorage, weatherData);
        level.takeChunks(this);
        level.gameTime = gameTime;
        level.dayTime = dayTime;
        level.rainLevel = rainLevel;
        level.thunderLevel = thunderLevel;
        level.scheduledTicks.putAll(scheduledTicks);
        for (CompoundTag tag : savedBlockEntities) {
            ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), tag);
            BlockPos pos = new BlockPos(input.getIntOr("x", 0), input.getIntOr("y", 0), input.getIntOr("z", 0));
            BlockEntity blockEntity = BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(Identifier.parse(input.getStringOr("id", "")))
                    .create(pos, level.getBlockState(pos));
            blockEntity.loadCustomOnly(input);
            blockEntity.setLevel(level);
            level.getChunk(pos.getX() >> 4, pos.getZ() >> 4).setBlockEntity(blockEntity);
        }
        for (CompoundTag tag : savedEntities) {
            ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), tag);
            Entity entity = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(input.getStringOr("id", "")))
                    .create(level, EntitySpawnReason.LOAD);
            entity.load(input);
            level.addFreshEntity(entity);
        }
        return level;
    }

    private record ScheduledTick(Block block, long time) {
    }

    public record LevelData(RespawnData getRespawnData) {
    }

    public record RespawnData(BlockPos pos) {
    }
}
