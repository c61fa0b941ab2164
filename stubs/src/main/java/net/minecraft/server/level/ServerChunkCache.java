// Stand-in for Minecraft's server chunk source.
package net.minecraft.server.level;

import javax.annotation.Nullable;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The chunk if it is loaded; never loads one. */
    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunkNow(chunkX, chunkZ);
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return level.getChunk(chunkX, chunkZ);
    }
}
