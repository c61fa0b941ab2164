// Stand-in for Minecraft's client level: a client-side view of the joined player's server level (same blocks and entities).
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;

/**
 * Blocks, entities and time are the server level's; rain and thunder are the client's own, overwritten only when
 * the server's values change (as the game's weather packets do), so client code may raise them in between.
 */
public class ClientLevel extends Level {
    private final ServerLevel server;
    private float syncedRain = -1.0F;
    private float syncedThunder = -1.0F;

    public ClientLevel(ServerLevel server) {
        super(server.dimension(), null);
        this.server = server;
        tickWeather();
    }

    /** Stand-in: the server level this client level shows. */
    public ServerLevel serverLevel() {
        return server;
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    /** Stand-in: takes the server's rain and thunder when they changed since the last sync. */
    public void tickWeather() {
        float rain = server.getRainLevel(1.0F);
        float thunder = rain > 0.0F ? server.getThunderLevel(1.0F) / rain : 0.0F;
        if (rain != syncedRain) {
            syncedRain = rain;
            setRainLevel(rain);
        }
        if (thunder != syncedThunder) {
            syncedThunder = thunder;
            setThunderLevel(thunder);
        }
    }

    public Iterable<Entity> entitiesForRendering() {
        return server.getAllEntities();
    }

    @Override
    public long getGameTime() {
        return server.getGameTime();
    }

    @Override
    public long getOverworldClockTime() {
        return server.getOverworldClockTime();
    }

    @Override
    public Difficulty getDifficulty() {
        return server.getDifficulty();
    }

    @Override
    public int getMinY() {
        return server.getMinY();
    }

    @Override
    public int getMaxY() {
        return server.getMaxY();
    }

    @Override
    public int getSeaLevel() {
        return server.getSeaLevel();
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        return server.getBiome(pos);
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return server.getChunk(chunkX, chunkZ);
    }

    @Nullable
    @Override
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return server.getChunkNow(chunkX, chunkZ);
    }

    @Override
    public Iterable<LevelChunk> loadedChunks() {
        return server.loadedChunks();
    }

    /** Stand-in: the client's own copy of the server's block entity, holding only what its update tag carries. */
    @Nullable
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity original = server.getBlockEntity(pos);
        BlockEntity copy = original == null ? null : original.getType().create(pos.immutable(), original.getBlockState());
        if (copy != null) {
            copy.setLevel(this);
            copy.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), original.getUpdateTag(registryAccess())));
        }
        return copy;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return server.getEntitiesOfClass(type, box, filter);
    }

    @Override
    public List<Entity> getAllEntities() {
        return server.getAllEntities();
    }

    @Nullable
    @Override
    public Entity getEntity(int id) {
        return server.getEntity(id);
    }

    /** The client knows one player: the local one. */
    @Override
    public List<LocalPlayer> players() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null || player.level() != this ? List.of() : List.of(player);
    }

    /** Block ticks run on the server only. */
    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }
}
