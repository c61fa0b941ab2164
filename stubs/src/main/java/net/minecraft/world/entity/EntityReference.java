// Stand-in for Minecraft's reference to an entity by UUID.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class EntityReference<T extends Entity> {
    private final UUID uuid;

    public EntityReference(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    @Nullable
    public <S extends T> S getEntity(Level level, Class<S> type) {
        Entity entity = level instanceof ServerLevel server ? server.getEntity(uuid) : null;
        return type.isInstance(entity) ? type.cast(entity) : null;
    }
}
