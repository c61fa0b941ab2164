// Stand-in for Minecraft's per-level saved data storage: one instance per type, round-tripped through its codec.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Map<Identifier, SavedData> live = new HashMap<>();
    private final Map<Identifier, Tag> saved = new HashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().get();
            live.put(type.id(), data);
        }
        return data;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        types.put(type.id(), type);
        SavedData data = live.get(type.id());
        if (data == null && saved.containsKey(type.id())) {
            data = type.codec().parse(NbtOps.INSTANCE, saved.get(type.id())).getOrThrow();
            live.put(type.id(), data);
        }
        return (T) data;
    }

    /** Writes every loaded data through its codec, as the game does when it saves. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void save() {
        live.forEach((id, data) -> {
            SavedDataType type = types.get(id);
            if (type != null) {
                saved.put(id, (Tag) type.codec().encodeStart(NbtOps.INSTANCE, data).getOrThrow());
            }
        });
    }

    /** Forgets the live instances so the next access reads them back from the saved form. */
    public void unloadAll() {
        live.clear();
    }
}
