// Stand-in for Minecraft's synched entity data: ids assigned per class in defineId order after the superclass's, changes told to the entity.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.entity.Entity;

public final class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();

    private final Entity entity;
    private final Object[] values;
    private final boolean[] defined;

    private SynchedEntityData(Entity entity, Object[] values, boolean[] defined) {
        this.entity = entity;
        this.values = values;
        this.defined = defined;
    }

    /**
     * Ids have no upper bound here, while the game rejects ids past 254.
     */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id = nextId(owner);
        NEXT_ID.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    private static int nextId(Class<?> owner) {
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            Integer next = NEXT_ID.get(c);
            if (next != null) {
                return next;
            }
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (accessor.id() >= values.length || !defined[accessor.id()]) {
            throw new IllegalStateException("Entity data " + accessor.id() + " was never defined");
        }
        return (T) values[accessor.id()];
    }

    /**
     * Only stores and notifies; unlike the game, nothing is marked dirty for sending.
     */
    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!Objects.equals(get(accessor), value)) {
            values[accessor.id()] = value;
            entity.onSyncedDataUpdated(accessor);
        }
    }

    public static final class Builder {
        private final Map<Integer, Object> values = new HashMap<>();

        private final Entity entity;

        public Builder(Entity entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) {
                throw new IllegalArgumentException("Duplicate entity data id " + accessor.id());
            }
            values.put(accessor.id(), value);
            return this;
        }

        /**
         * Undefined ids become gaps that throw on get, where the game's build throws for any
         * missing id.
         */
        public SynchedEntityData build() {
            int size = values.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            Object[] array = new Object[size];
            boolean[] defined = new boolean[size];
            values.forEach((id, value) -> {
                array[id] = value;
                defined[id] = true;
            });
            return new SynchedEntityData(entity, array, defined);
        }
    }
}
