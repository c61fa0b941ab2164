// Stand-in for NeoForge's event fired before a game-driven spawn finalises a mob; a listener may cancel the spawn.
package net.neoforged.neoforge.event.entity.living;

import javax.annotation.Nullable;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.bus.api.Event;

public class FinalizeSpawnEvent extends Event {
    private final Mob mob;
    private final DifficultyInstance difficulty;
    private final EntitySpawnReason spawnType;
    @Nullable
    private final SpawnGroupData spawnData;
    private boolean spawnCancelled;

    /**
     * The level and x, y, z arguments are ignored here, unlike NeoForge, whose spawn event returns
     * them from getLevel and getX, getY, getZ.
     */
    public FinalizeSpawnEvent(Mob mob, ServerLevelAccessor level, double x, double y, double z,
                              DifficultyInstance difficulty, EntitySpawnReason spawnType,
                              @Nullable SpawnGroupData spawnData) {
        this.mob = mob;
        this.difficulty = difficulty;
        this.spawnType = spawnType;
        this.spawnData = spawnData;
    }

    public Mob getEntity() {
        return mob;
    }

    public EntitySpawnReason getSpawnType() {
        return spawnType;
    }

    public DifficultyInstance getDifficulty() {
        return difficulty;
    }

    @Nullable
    public SpawnGroupData getSpawnData() {
        return spawnData;
    }

    public void setSpawnCancelled(boolean cancel) {
        this.spawnCancelled = cancel;
    }

    public boolean isSpawnCancelled() {
        return spawnCancelled;
    }
}
