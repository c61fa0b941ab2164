/*
 * Keeps a per-level registry of carcasses, each a food store with a position, an expiry tick and
 * an optional claim by a tyrannosaurus or raptor-pack owner, persisted with the world through
 * SavedData. Callers fetch the instance with get, add carcasses with register, query them with
 * snapshot or nearby, then claim, touchClaim, consume and release them with the same owner type
 * and owner id. A record stops counting once its food is 0.05 or less or the tick reaches
 * expiresAt. cleanup sweeps such records at most every 200 ticks, and snapshot drops a stale
 * record as soon as it is asked for. Each new insertion first evicts one record if 128 are held.
 */
package com.quaranor.world.ecosystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

public final class EcosystemSavedData extends SavedData {
   public static final String DATA_NAME = "extinction_echoes_ecosystem";

   /**
    * The codec turns a stored compound tag into data through load and back through save;
    * computeIfAbsent falls back to the no-argument constructor when the level has nothing stored.
    */
   private static final SavedDataType<EcosystemSavedData> TYPE = new SavedDataType<>(
      Identifier.fromNamespaceAndPath("extinction_echoes", DATA_NAME),
      EcosystemSavedData::new,
      CompoundTag.CODEC.xmap(EcosystemSavedData::load, data -> data.save(new CompoundTag()))
   );

   /**
    * Only these three owner codes survive sanitizeOwnerType; any other int becomes OWNER_NONE.
    */
   public static final int OWNER_NONE = 0;
   public static final int OWNER_TYRANNOSAURUS = 1;
   public static final int OWNER_RAPTOR_PACK = 2;

   private static final int MAX_CARCASSES = 128;

   private final Map<UUID, CarcassRecord> carcasses = new HashMap<>();
   /**
    * Tick of the last cleanup sweep, saved so the 200-tick throttle carries over a reload.
    */
   private long lastCleanupAt;

   public static EcosystemSavedData get(ServerLevel level) {
      return level.getDataStorage().computeIfAbsent(TYPE);
   }

   /**
    * Entries without an Id are skipped and numbers are clamped, so RemainingFood 3 with
    * MaximumFood 2 loads as 3 of 3. Entries at 0.05 food or less, or with ExpiresAt 0 or missing,
    * are dropped.
    */
   public static EcosystemSavedData load(CompoundTag tag) {
      EcosystemSavedData data = new EcosystemSavedData();
      data.lastCleanupAt = tag.getLongOr("LastCleanupAt", 0L);
      ListTag list = tag.getListOrEmpty("Carcasses");
      for (int i = 0; i < list.size(); i++) {
         CompoundTag entryTag = list.getCompoundOrEmpty(i);
         if (entryTag.read("Id", UUIDUtil.CODEC).isPresent()) {
            UUID id = entryTag.read("Id", UUIDUtil.CODEC).orElse(null);
            CarcassRecord record = new CarcassRecord(id);
            record.position = new Vec3(entryTag.getDoubleOr("X", 0.0D), entryTag.getDoubleOr("Y", 0.0D), entryTag.getDoubleOr("Z", 0.0D));
            record.remainingFood = Math.max(0.0F, entryTag.getFloatOr("RemainingFood", 0.0F));
            record.maximumFood = Math.max(record.remainingFood, entryTag.getFloatOr("MaximumFood", 0.0F));
            record.ownerType = sanitizeOwnerType(entryTag.getIntOr("OwnerType", OWNER_NONE));
            record.ownerId = entryTag.read("OwnerId", UUIDUtil.CODEC).isPresent() ? entryTag.read("OwnerId", UUIDUtil.CODEC).orElse(null) : null;
            record.createdAt = Math.max(0L, entryTag.getLongOr("CreatedAt", 0L));
            record.expiresAt = Math.max(0L, entryTag.getLongOr("ExpiresAt", 0L));
            record.claimExpiresAt = Math.max(0L, entryTag.getLongOr("ClaimExpiresAt", 0L));
            if (record.remainingFood > 0.05F && record.expiresAt > 0L) {
               data.carcasses.put(id, record);
            }
         }
      }
      return data;
   }

   /**
    * Records are sorted by id so the list order is the same on every save, and the same 0.05-food
    * and zero-expiry filter as load keeps dead entries out.
    */
   public CompoundTag save(CompoundTag tag) {
      tag.putLong("LastCleanupAt", this.lastCleanupAt);
      ListTag list = new ListTag();
      List<CarcassRecord> records = new ArrayList<>(this.carcasses.values());
      records.sort(Comparator.comparing(record -> record.id));
      for (CarcassRecord record : records) {
         if (record.remainingFood <= 0.05F || record.expiresAt <= 0L) {
            continue;
         }
         CompoundTag entryTag = new CompoundTag();
         entryTag.store("Id", UUIDUtil.CODEC, record.id);
         entryTag.putDouble("X", record.position.x);
         entryTag.putDouble("Y", record.position.y);
         entryTag.putDouble("Z", record.position.z);
         entryTag.putFloat("RemainingFood", record.remainingFood);
         entryTag.putFloat("MaximumFood", record.maximumFood);
         entryTag.putInt("OwnerType", record.ownerType);
         if (record.ownerId != null) {
            entryTag.store("OwnerId", UUIDUtil.CODEC, record.ownerId);
         }
         entryTag.putLong("CreatedAt", record.createdAt);
         entryTag.putLong("ExpiresAt", record.expiresAt);
         entryTag.putLong("ClaimExpiresAt", record.claimExpiresAt);
         list.add(entryTag);
      }
      tag.put("Carcasses", list);
      return tag;
   }

   /**
    * If the id is already known, only an unowned record gains the given owner with a 900-tick
    * claim; food and expiry stay as they are. A new record gets at least 1 food and at least 1200
    * ticks of life, so now 1000 with lifetime 600 expires at 2200. Without an owner,
    * claimExpiresAt equals now, which claim treats as already lapsed.
    */
   public UUID register(UUID id, Vec3 position, float food, int ownerType, @Nullable UUID ownerId, long now, long lifetimeTicks) {
      this.cleanup(now);
      CarcassRecord existing = this.carcasses.get(id);
      if (existing != null) {
         if (existing.ownerType == OWNER_NONE && ownerId != null) {
            existing.ownerType = sanitizeOwnerType(ownerType);
            existing.ownerId = ownerId;
            existing.claimExpiresAt = now + 900L;
            this.setDirty();
         }
         return id;
      }
      // Evicting before the put keeps the map at no more than 128 entries.
      if (this.carcasses.size() >= MAX_CARCASSES) {
         this.evictLeastValuable(now);
      }
      CarcassRecord record = new CarcassRecord(id);
      record.position = position;
      record.remainingFood = Math.max(1.0F, food);
      record.maximumFood = record.remainingFood;
      record.ownerType = sanitizeOwnerType(ownerType);
      record.ownerId = ownerId;
      record.createdAt = now;
      record.expiresAt = now + Math.max(1_200L, lifetimeTicks);
      record.claimExpiresAt = ownerId == null ? now : now + 900L;
      this.carcasses.put(id, record);
      this.setDirty();
      return id;
   }

   /**
    * Returns an immutable copy, or null when the record is missing or spent; a spent record is
    * removed here rather than waiting for cleanup.
    */
   @Nullable
   public CarcassSnapshot snapshot(UUID id, long now) {
      CarcassRecord record = this.carcasses.get(id);
      if (!isAvailable(record, now)) {
         if (record != null) {
            this.carcasses.remove(id);
            this.setDirty();
         }
         return null;
      }
      return snapshot(record);
   }

   /**
    * Compares squared distances to avoid square roots and returns matches closest first.
    */
   public List<CarcassSnapshot> nearby(Vec3 position, double range, long now) {
      this.cleanup(now);
      double rangeSq = range * range;
      List<CarcassSnapshot> result = new ArrayList<>();
      for (CarcassRecord record : this.carcasses.values()) {
         if (!isAvailable(record, now) || record.position.distanceToSqr(position) > rangeSq) {
            continue;
         }
         result.add(snapshot(record));
      }
      result.sort(Comparator.comparingDouble(snapshot -> snapshot.position().distanceToSqr(position)));
      return result;
   }

   /**
    * Succeeds for the current owner, for a lapsed claim (no owner type, no owner id, or now at or
    * past claimExpiresAt), or whenever eatingClaim is true, which overrides another owner's live
    * claim. The new claim lasts at least 40 ticks. ownerId must be non-null since equals is called
    * on it.
    */
   public boolean claim(UUID id, int ownerType, UUID ownerId, long now, long duration, boolean eatingClaim) {
      CarcassRecord record = this.carcasses.get(id);
      if (!isAvailable(record, now)) {
         return false;
      }
      int sanitizedOwnerType = sanitizeOwnerType(ownerType);
      boolean sameOwner = record.ownerType == sanitizedOwnerType && ownerId.equals(record.ownerId);
      boolean expired = record.ownerType == OWNER_NONE || record.ownerId == null || now >= record.claimExpiresAt;
      if (!sameOwner && !expired && !eatingClaim) {
         return false;
      }
      record.ownerType = sanitizedOwnerType;
      record.ownerId = ownerId;
      record.claimExpiresAt = now + Math.max(40L, duration);
      this.setDirty();
      return true;
   }

   /**
    * Renews only when half or less of the target remains: with duration 100, a claim ending in 60
    * ticks is left alone, while one ending in 50 is reset to now + 100, so most calls do not mark
    * the data dirty.
    */
   public void touchClaim(UUID id, int ownerType, UUID ownerId, long now, long duration) {
      CarcassRecord record = this.carcasses.get(id);
      if (!isAvailable(record, now) || record.ownerType != sanitizeOwnerType(ownerType) || !ownerId.equals(record.ownerId)) {
         return;
      }
      long target = Math.max(40L, duration);
      if (record.claimExpiresAt - now <= target / 2L) {
         record.claimExpiresAt = now + target;
         this.setDirty();
      }
   }

   /**
    * The amount is clamped to between 0 and the food left, so a negative amount eats nothing. Each
    * bite renews the claim for 900 ticks. With 1.03 left and 1.0 asked, 1.0 is returned and the
    * 0.03 remainder removes the record.
    */
   public float consume(UUID id, int ownerType, UUID ownerId, float amount, long now) {
      CarcassRecord record = this.carcasses.get(id);
      if (!isAvailable(record, now) || record.ownerType != sanitizeOwnerType(ownerType) || !ownerId.equals(record.ownerId)) {
         return 0.0F;
      }
      float eaten = Math.min(Math.max(0.0F, amount), record.remainingFood);
      if (eaten <= 0.0F) {
         return 0.0F;
      }
      record.remainingFood -= eaten;
      record.claimExpiresAt = now + 900L;
      if (record.remainingFood <= 0.05F) {
         this.carcasses.remove(id);
      }
      this.setDirty();
      return eaten;
   }

   /**
    * Setting claimExpiresAt to now makes the record immediately claimable by anyone.
    */
   public void release(UUID id, int ownerType, UUID ownerId, long now) {
      CarcassRecord record = this.carcasses.get(id);
      if (!isAvailable(record, now) || record.ownerType != sanitizeOwnerType(ownerType) || !ownerId.equals(record.ownerId)) {
         return;
      }
      record.ownerType = OWNER_NONE;
      record.ownerId = null;
      record.claimExpiresAt = now;
      this.setDirty();
   }

   /**
    * Still filters after cleanup because the sweep may have been skipped by its 200-tick throttle.
    */
   public int activeCount(long now) {
      this.cleanup(now);
      return (int) this.carcasses.values().stream().filter(record -> isAvailable(record, now)).count();
   }

   public void cleanup(long now) {
      // The clock went backwards: force a cleanup pass right away.
      if (now < this.lastCleanupAt) {
         this.lastCleanupAt = now - 200L;
      }
      if (now - this.lastCleanupAt < 200L) {
         return;
      }
      this.lastCleanupAt = now;
      // removeIf reports whether anything was removed, so the data is marked dirty only on a real
      // change.
      if (this.carcasses.entrySet().removeIf(entry -> !isAvailable(entry.getValue(), now))) {
         this.setDirty();
      }
   }

   /**
    * Prefers records without a live claim, then the lowest share of food left, then the oldest: an
    * unclaimed 2-of-10 carcass goes before an unclaimed 8-of-10 one, and both before any claimed
    * one. No setDirty here; register's insertion marks the change.
    */
   private void evictLeastValuable(long now) {
      CarcassRecord evict = this.carcasses.values().stream()
         .min(Comparator.<CarcassRecord>comparingInt(record -> record.ownerId != null && now < record.claimExpiresAt ? 1 : 0)
            .thenComparingDouble(record -> record.remainingFood / Math.max(1.0F, record.maximumFood))
            .thenComparingLong(record -> record.createdAt))
         .orElse(null);
      if (evict != null) {
         this.carcasses.remove(evict.id);
      }
   }

   /**
    * The 0.05 food threshold is shared with load, save and consume.
    */
   private static boolean isAvailable(@Nullable CarcassRecord record, long now) {
      return record != null && record.remainingFood > 0.05F && now < record.expiresAt;
   }

   private static CarcassSnapshot snapshot(CarcassRecord record) {
      return new CarcassSnapshot(record.id, record.position, record.remainingFood, record.maximumFood, record.ownerType, record.ownerId, record.createdAt, record.expiresAt, record.claimExpiresAt);
   }

   private static int sanitizeOwnerType(int type) {
      return type == OWNER_TYRANNOSAURUS || type == OWNER_RAPTOR_PACK ? type : OWNER_NONE;
   }

   /**
    * Immutable view given to callers; available repeats the outer check on the copied values, so
    * it reflects the state when the snapshot was taken.
    */
   public record CarcassSnapshot(UUID id, Vec3 position, float remainingFood, float maximumFood, int ownerType, @Nullable UUID ownerId, long createdAt, long expiresAt, long claimExpiresAt) {
      public boolean available(long now) {
         return this.remainingFood > 0.05F && now < this.expiresAt;
      }

      /**
       * Compares the raw type without sanitizing; id must be non-null.
       */
      public boolean ownedBy(int type, UUID id) {
         return this.ownerType == type && id.equals(this.ownerId);
      }
   }

   /**
    * Mutable internal state, changed only through the outer class, which marks the data dirty
    * after each change.
    */
   private static final class CarcassRecord {
      private final UUID id;
      private Vec3 position = Vec3.ZERO;
      private float remainingFood;
      private float maximumFood;
      private int ownerType = OWNER_NONE;
      @Nullable
      private UUID ownerId;
      private long createdAt;
      private long expiresAt;
      private long claimExpiresAt;

      private CarcassRecord(UUID id) {
         this.id = id;
      }
   }
}
