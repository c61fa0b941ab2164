package com.quaranor.enclosure.creature;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

/**
 * The persistent in-world record of one contained animal.
 *
 * <p>Everything here lives in a compound tag ({@link #ROOT}) inside the
 * entity's persistent data, so it travels with the entity itself. The
 * {@link #KEY_ENCLOSURE} entry states which enclosure owns the animal.
 *
 * <p>Creatures released from containment keep no state at all: {@link #clearForRelease}
 * wipes the whole root so a freed animal carries nothing of the paddock.
 */
public final class CreatureState {
    private static final String ROOT = "ExtinctionEnclosure";

    // Every contained creature's ownership tag.
    private static final String KEY_ENCLOSURE = "Enclosure";

    // Creature-state keys
    private static final String KEY_COMFORT = "Comfort";
    private static final String KEY_HUNGER = "Hunger";
    private static final String KEY_THIRST = "Thirst";
    private static final String KEY_AGITATION = "Agitation";
    private static final String KEY_PERSONALITY = "Personality";
    private static final String KEY_TARGET = "BreachTarget";
    private static final String KEY_LAST_MEAL = "LastMeal";
    private static final String KEY_LAST_UPDATE = "LastUpdate";

    private CreatureState() {}

    /**
     * Even a read inserts an empty root when none exists, so reading a released creature recreates
     * the tag.
     */
    private static CompoundTag root(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.contains(ROOT)) {
            data.put(ROOT, new CompoundTag());
        }
        return data.getCompoundOrEmpty(ROOT);
    }

    private static void store(Entity entity, CompoundTag tag) {
        // Writing the tag back keeps setters correct whether or not root returned the stored
        // instance.
        entity.getPersistentData().put(ROOT, tag);
    }

    /** The enclosure this creature belongs to, or {@code null} if it is free. */
    @Nullable
    public static UUID enclosure(Entity entity) {
        CompoundTag root = root(entity);
        // Returns null when the key is absent.
        return root.read(KEY_ENCLOSURE, UUIDUtil.CODEC).isPresent()
                ? root.read(KEY_ENCLOSURE, UUIDUtil.CODEC).orElse(null) : null;
    }

    /** Binds (or clears) this creature's enclosure membership. */
    public static void setEnclosure(Entity entity, @Nullable UUID id) {
        CompoundTag root = root(entity);
        if (id == null) {
            root.remove(KEY_ENCLOSURE);
        } else {
            root.store(KEY_ENCLOSURE, UUIDUtil.CODEC, id);
        }
        store(entity, root);
    }

    /** True while an enclosure owns this creature. */
    public static boolean isManaged(Entity entity) {
        return enclosure(entity) != null;
    }

    public static float comfort(Entity entity) {
        CompoundTag root = root(entity);
        // Unlike the needs, comfort defaults to 0.6, so a new resident starts there and smooths
        // toward its target.
        return root.contains(KEY_COMFORT) ? Mth.clamp(root.getFloatOr(KEY_COMFORT, 0f), 0f, 1f) : 0.6f;
    }

    public static void setComfort(Entity entity, float value) {
        CompoundTag root = root(entity);
        // Setters clamp to 0..1, so callers may add or subtract without bounds checks.
        root.putFloat(KEY_COMFORT, Mth.clamp(value, 0f, 1f));
        store(entity, root);
    }

    /** 0 = full, 1 = starving. */
    public static float hunger(Entity entity) {
        return Mth.clamp(root(entity).getFloatOr(KEY_HUNGER, 0f), 0f, 1f);
    }

    public static void setHunger(Entity entity, float value) {
        CompoundTag root = root(entity);
        root.putFloat(KEY_HUNGER, Mth.clamp(value, 0f, 1f));
        store(entity, root);
    }

    /** 0 = quenched, 1 = desperate for water. */
    public static float thirst(Entity entity) {
        return Mth.clamp(root(entity).getFloatOr(KEY_THIRST, 0f), 0f, 1f);
    }

    public static void setThirst(Entity entity, float value) {
        CompoundTag root = root(entity);
        root.putFloat(KEY_THIRST, Mth.clamp(value, 0f, 1f));
        store(entity, root);
    }

    /** 0 = calm, 1 = frantic. Drives escape attempts. */
    public static float agitation(Entity entity) {
        return Mth.clamp(root(entity).getFloatOr(KEY_AGITATION, 0f), 0f, 1f);
    }

    public static void setAgitation(Entity entity, float value) {
        CompoundTag root = root(entity);
        root.putFloat(KEY_AGITATION, Mth.clamp(value, 0f, 1f));
        store(entity, root);
    }

    /** Server tick of the last feed. */
    public static long lastMealTick(Entity entity) {
        // A value of 0 means never fed.
        return root(entity).getLongOr(KEY_LAST_MEAL, 0L);
    }

    public static void setLastMealTick(Entity entity, long tick) {
        CompoundTag root = root(entity);
        root.putLong(KEY_LAST_MEAL, tick);
        store(entity, root);
    }

    /** Server tick of the last state update, used to accrue elapsed needs. */
    public static long lastUpdateTick(Entity entity) {
        // A value of 0 means never stamped. accrueNeeds treats anything at or below 0 as a
        // baseline.
        return root(entity).getLongOr(KEY_LAST_UPDATE, 0L);
    }

    public static void setLastUpdateTick(Entity entity, long tick) {
        CompoundTag root = root(entity);
        root.putLong(KEY_LAST_UPDATE, tick);
        store(entity, root);
    }

    /**
     * Returns this creature's personality, rolling and remembering it from its
     * UUID the first time. Persisting the roll means it never changes.
     */
    public static Personality personality(Entity entity) {
        CompoundTag root = root(entity);
        if (root.contains(KEY_PERSONALITY)) {
            // The stored value is the enum name(). A name that no longer matches resolves to
            // TERRITORIAL.
            return Personality.byName(root.getStringOr(KEY_PERSONALITY, ""));
        }
        // Because the roll derives from the UUID, losing the tag re-rolls the same personality.
        Personality rolled = Personality.fromUuid(entity.getUUID());
        root.putString(KEY_PERSONALITY, rolled.name());
        store(entity, root);
        return rolled;
    }

    /** The breach entrance this animal is stalking, or {@code null}. */
    @Nullable
    public static BlockPos breachTarget(Entity entity) {
        CompoundTag root = root(entity);
        // The position is packed with asLong, and BlockPos.of unpacks it.
        return root.contains(KEY_TARGET) ? BlockPos.of(root.getLongOr(KEY_TARGET, 0L)) : null;
    }

    public static void setBreachTarget(Entity entity, @Nullable BlockPos pos) {
        CompoundTag root = root(entity);
        if (pos == null) {
            root.remove(KEY_TARGET);
        } else {
            root.putLong(KEY_TARGET, pos.asLong());
        }
        store(entity, root);
    }

    /**
     * Strips every piece of containment state from a released creature, so it
     * returns to the wild carrying nothing of the enclosure.
     */
    public static void clearForRelease(Entity entity) {
        // The whole root goes, ownership included, so isManaged is false afterwards.
        entity.getPersistentData().remove(ROOT);
    }
}
