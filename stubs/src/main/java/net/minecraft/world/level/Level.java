// Stand-in for Minecraft's level: chunked block storage with heightmaps, block updates, entities, time and weather.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.TerrainGenerator;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.entity.PartEntity;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION,
            Identifier.withDefaultNamespace("overworld"));

    public final RandomSource random = RandomSource.create();
    protected final ResourceKey<Level> dimension;
    protected final TerrainGenerator generator;
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    protected final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    protected final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    protected final Map<Integer, PartEntity<?>> partsById = new HashMap<>();
    private final DamageSources damageSources = new DamageSources();
    private final Map<String, Integer> soundCounts = new LinkedHashMap<>();
    protected long gameTime;
    protected long dayTime;
    protected float rainLevel;
    protected float thunderLevel;

    protected Level(ResourceKey<Level> dimension, TerrainGenerator generator) {
        this.dimension = dimension;
        this.generator = generator;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public abstract boolean isClientSide();

    @Nullable
    public net.minecraft.server.MinecraftServer getServer() {
        return null;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    // ---- time and weather --------------------------------------------------------------------

    public long getGameTime() {
        return gameTime;
    }

    public long getOverworldClockTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    /** Daytime is 0..12999 of each 24000-tick day. */
    public boolean isBrightOutside() {
        // A fixed tick window is used here, while the game derives brightness from sky darkening,
        // which rain also raises.
        long time = Math.floorMod(getOverworldClockTime(), 24000L);
        return time < 13000L && !isThundering();
    }

    public boolean isRaining() {
        return getRainLevel(1.0F) > 0.2F;
    }

    public boolean isThundering() {
        return getThunderLevel(1.0F) > 0.9F;
    }

    public float getRainLevel(float partialTick) {
        // The partial tick is ignored here, while the game interpolates from the previous tick's
        // rain level.
        return rainLevel;
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * getRainLevel(partialTick);
    }

    public void setRainLevel(float level) {
        this.rainLevel = Mth.clamp(level, 0.0F, 1.0F);
    }

    public void setThunderLevel(float level) {
        this.thunderLevel = Mth.clamp(level, 0.0F, 1.0F);
    }

    public boolean isRainingAt(BlockPos pos) {
        // There is no biome check here, while the game also requires the biome's precipitation at
        // this spot to be rain, so deserts and snowy places answer false.
        return isRaining() && canSeeSky(pos) && pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    public Difficulty getDifficulty() {
        // Always normal here, while the game reads the difficulty set for the level.
        return Difficulty.NORMAL;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Inhabited time and moon brightness are passed as zero here, while the game takes them
        // from the chunk and the moon phase.
        return new DifficultyInstance(getDifficulty(), getGameTime(), 0L, 0.0F);
    }

    // ---- world bounds and chunks -------------------------------------------------------------

    public int getMinY() {
        return generator.minY();
    }

    public int getMaxY() {
        return generator.maxY();
    }

    public int getSeaLevel() {
        return generator.seaLevel();
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        // Biomes vary only by x and z here, while the game's biomes also change with height.
        return generator.biomeAt(pos.getX(), pos.getZ()).holder();
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) ^ (chunkZ & 0xffffffffL);
    }

    /** The chunk, generated on first touch. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        long key = chunkKey(chunkX, chunkZ);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, chunkX, chunkZ);
            generator.fill(chunk);
            chunks.put(key, chunk);
        }
        return chunk;
    }

    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return chunks.get(chunkKey(chunkX, chunkZ));
    }

    /** Takes over the chunks of a closed level of the same dimension, as a reopened world reads them from disk. */
    protected void takeChunks(Level closed) {
        chunks.putAll(closed.chunks);
    }

    public Iterable<LevelChunk> loadedChunks() {
        return List.copyOf(chunks.values());
    }

    public boolean isLoaded(BlockPos pos) {
        return getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return isLoaded(pos);
    }

    public boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    // ---- blocks ------------------------------------------------------------------------------

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos.getY())) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** The first free Y above the highest block of that kind; an unloaded column answers the minimum Y. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = getChunkNow(x >> 4, z >> 4);
        return chunk == null ? getMinY() : chunk.getHeight(type, x & 15, z & 15);
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ());
    }

    /** Plain light: sky light falls off one per block to the nearest open column; block light by distance from emitters. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            if (canSeeSky(pos)) {
                return 15;
            }
            for (int d = 1; d < 15; d++) {
                for (Direction direction : Direction.Plane.HORIZONTAL) {
                    if (canSeeSky(pos.relative(direction, d))) {
                        return 15 - d;
                    }
                }
            }
            return 0;
        }
        int best = 0;
        for (int dx = -7; dx <= 7; dx++) {
            for (int dy = -7; dy <= 7; dy++) {
                for (int dz = -7; dz <= 7; dz++) {
                    int distance = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    if (15 - distance <= best) {
                        continue;
                    }
                    BlockPos at = pos.offset(dx, dy, dz);
                    if (!isLoaded(at)) {
                        continue;
                    }
                    // Distance counts straight through any blocks, so walls don't dim block light
                    // here as opaque blocks do in the game.
                    int light = getBlockState(at).getLightEmission() - distance;
                    if (light > best) {
                        best = light;
                    }
                }
            }
        }
        return best;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /** Stores the state, runs the old block's removal and the new block's placement hooks, then updates neighbour shapes. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos.getY())) {
            return false;
        }
        pos = pos.immutable();
        LevelChunk chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        BlockState old = chunk.setBlockState(pos, state);
        if (old == state) {
            return false;
        }
        boolean blockChanged = old.getBlock() != state.getBlock();
        if (blockChanged) {
            BlockEntity removed = chunk.getBlockEntity(pos);
            // The removed block entity's side effects first.
            if (!isClientSide() && removed != null) {
                removed.preRemoveSideEffects(pos, old);
            }
            if (removed != null) {
                chunk.removeBlockEntity(pos);
                removed.setRemoved();
            }
            // The old block's removal hook runs once its block entity is gone, as in the game.
            if (!isClientSide()) {
                old.affectNeighborsAfterRemoval((ServerLevel) this, pos, false);
            }
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                if (created != null) {
                    created.setLevel(this);
                    chunk.setBlockEntity(created);
                }
            }
        } else {
            BlockEntity existing = chunk.getBlockEntity(pos);
            if (existing != null) {
                existing.setBlockState(state);
            }
        }
        if (!isClientSide()) {
            state.onPlace(this, pos, old, false);
        }
        // No neighborChanged notifications are sent here, even with UPDATE_NEIGHBORS set, unlike
        // the game; only neighbour shapes are updated.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            updateNeighbourShapes(pos, state, flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS), recursionLeft - 1);
        }
        return true;
    }

    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbourPos = pos.relative(direction);
            if (!isLoaded(neighbourPos) || isOutsideBuildHeight(neighbourPos.getY())) {
                continue;
            }
            BlockState neighbour = getBlockState(neighbourPos);
            if (neighbour.isAir()) {
                continue;
            }
            BlockState updated = neighbour.updateShape(this, this, neighbourPos, direction.getOpposite(), pos, state, random);
            if (updated != neighbour) {
                if (updated.isAir()) {
                    destroyBlock(neighbourPos, true, null, recursionLeft);
                } else {
                    setBlock(neighbourPos, updated, flags, recursionLeft);
                }
            }
        }
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // isMoving is ignored here, while the game adds the moved-by-piston flag when it is true.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker) {
        return destroyBlock(pos, dropBlock, breaker, 512);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        // No break particles or sound are emitted here, unlike the game.
        if (dropBlock && this instanceof ServerLevel server) {
            Block.dropResources(state, server, pos, getBlockEntity(pos), breaker);
        }
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public boolean mayInteract(Player player, BlockPos pos) {
        // Always true here, while the game's server level refuses spawn-protected positions and
        // positions outside the world border.
        return true;
    }

    /** Walks the blocks along the segment and returns the first hit of a block shape (or fluid, as asked). */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        Direction missFace = nearestDirection(delta);
        if (length < 1.0E-7) {
            return BlockHitResult.miss(to, missFace, BlockPos.containing(to));
        }
        int x = Mth.floor(from.x);
        int y = Mth.floor(from.y);
        int z = Mth.floor(from.z);
        int stepX = delta.x > 0 ? 1 : -1;
        int stepY = delta.y > 0 ? 1 : -1;
        int stepZ = delta.z > 0 ? 1 : -1;
        double tDeltaX = delta.x == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.x);
        double tDeltaY = delta.y == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.y);
        double tDeltaZ = delta.z == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.z);
        double tMaxX = delta.x == 0 ? Double.MAX_VALUE : ((stepX > 0 ? x + 1 - from.x : from.x - x) * tDeltaX);
        double tMaxY = delta.y == 0 ? Double.MAX_VALUE : ((stepY > 0 ? y + 1 - from.y : from.y - y) * tDeltaY);
        double tMaxZ = delta.z == 0 ? Double.MAX_VALUE : ((stepZ > 0 ? z + 1 - from.z : from.z - z) * tDeltaZ);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int guard = 0; guard < 4096; guard++) {
            pos.set(x, y, z);
            if (!isOutsideBuildHeight(y)) {
                BlockState state = getBlockState(pos);
                BlockHitResult hit = clipBlock(context, from, to, pos, state);
                if (hit != null) {
                    return hit;
                }
            }
            if (tMaxX > 1.0 && tMaxY > 1.0 && tMaxZ > 1.0) {
                break;
            }
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        return BlockHitResult.miss(to, missFace, BlockPos.containing(to));
    }

    @Nullable
    private BlockHitResult clipBlock(ClipContext context, Vec3 from, Vec3 to, BlockPos pos, BlockState state) {
        BlockHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        List<AABB> boxes = new ArrayList<>();
        VoxelShape shape = context.getBlockShape(state, this, pos);
        boxes.addAll(shape.toAabbs());
        FluidState fluid = state.getFluidState();
        if (context.hitsFluid(fluid)) {
            // A fixed 0.875-high box stands for any fluid here, while the game uses the fluid's
            // own shape, whose height depends on its amount and on fluid above.
            boxes.add(new AABB(0, 0, 0, 1, 0.875, 1));
        }
        for (AABB box : boxes) {
            AABB world = box.move(pos.getX(), pos.getY(), pos.getZ());
            java.util.Optional<Vec3> hit = world.clip(from, to);
            if (hit.isPresent()) {
                double distance = hit.get().distanceToSqr(from);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new BlockHitResult(hit.get(), faceOf(world, hit.get()), pos.immutable(), false);
                }
            } else if (world.contains(from)) {
                return new BlockHitResult(from, Direction.UP, pos.immutable(), true);
            }
        }
        return best;
    }

    private static Direction nearestDirection(Vec3 v) {
        Direction best = Direction.NORTH;
        double bestDot = -Double.MAX_VALUE;
        for (Direction direction : Direction.values()) {
            double dot = v.x * direction.getStepX() + v.y * direction.getStepY() + v.z * direction.getStepZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = direction;
            }
        }
        return best;
    }

    private static Direction faceOf(AABB box, Vec3 hit) {
        double eps = 1.0E-6;
        if (Math.abs(hit.x - box.minX) < eps) return Direction.WEST;
        if (Math.abs(hit.x - box.maxX) < eps) return Direction.EAST;
        if (Math.abs(hit.y - box.minY) < eps) return Direction.DOWN;
        if (Math.abs(hit.y - box.maxY) < eps) return Direction.UP;
        if (Math.abs(hit.z - box.minZ) < eps) return Direction.NORTH;
        return Direction.SOUTH;
    }

    // ---- entities ----------------------------------------------------------------------------

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            collect(type, box, filter, found, entity);
            if (entity.isMultipartEntity() && entity.getParts() != null) {
                for (PartEntity<?> part : entity.getParts()) {
                    collect(type, box, filter, found, part);
                }
            }
        }
        return found;
    }

    private static <T extends Entity> void collect(Class<T> type, AABB box, Predicate<? super T> filter, List<T> found,
                                                   Entity entity) {
        if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)) {
            T cast = type.cast(entity);
            if (filter.test(cast)) {
                found.add(cast);
            }
        }
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        return getEntitiesOfClass(Entity.class, box, entity -> entity != except && filter.test(entity));
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    /** Every entity in the level, parts excluded, in the order they were added. */
    public List<Entity> getAllEntities() {
        return List.copyOf(entitiesById.values());
    }

    @Nullable
    public Entity getEntity(int id) {
        Entity entity = entitiesById.get(id);
        return entity != null ? entity : partsById.get(id);
    }

    public boolean noCollision(@Nullable Entity entity, AABB box) {
        int x0 = Mth.floor(box.minX), x1 = Mth.floor(box.maxX - 1.0E-7);
        int y0 = Mth.floor(box.minY), y1 = Mth.floor(box.maxY - 1.0E-7);
        int z0 = Mth.floor(box.minZ), z1 = Mth.floor(box.maxZ - 1.0E-7);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Only block collision shapes are checked and the entity argument is ignored, while the
        // game also checks hard-colliding entities and the world border and passes the entity into
        // the shape lookup.
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockState state = getBlockState(pos.set(x, y, z));
                    for (AABB part : state.getCollisionShape(this, pos).toAabbs()) {
                        if (part.move(x, y, z).intersects(box)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public abstract List<? extends Player> players();

    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double distance, boolean creativePlayers) {
        Player nearest = null;
        double best = distance < 0 ? Double.MAX_VALUE : distance * distance;
        for (Player player : players()) {
            if (player.isSpectator() || creativePlayers && player.isCreative()) {
                continue;
            }
            double d = player.distanceToSqr(x, y, z);
            if (d < best) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    public boolean addFreshEntity(Entity entity) {
        return false;
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
        // The entity's own handler runs in place here, while the game's server level sends the
        // event to watching clients.
        entity.handleEntityEvent(event);
    }

    // ---- sounds and particles ----------------------------------------------------------------

    public void playSound(@Nullable Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        // Plays are only counted by sound id; nothing is played or sent, and position, volume and
        // pitch go unused.
        soundCounts.merge(sound.location().toString(), 1, Integer::sum);
    }

    public void playSound(@Nullable Entity except, double x, double y, double z, Holder<SoundEvent> sound,
                          SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
        playSound(null, x, y, z, sound, source, volume, pitch);
    }

    /** How many times each sound id has played in this level. */
    public Map<String, Integer> getSoundCounts() {
        return soundCounts;
    }

    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
                            double dx, double dy, double dz) {
    }
}
