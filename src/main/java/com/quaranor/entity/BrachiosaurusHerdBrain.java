/*
 * Keeps one shared record per herd and level, fetched through get, which herd members update and
 * query. Each member passes its position, age and needs to observeMember, which also picks the
 * adult with the lowest UUID as leader. tick runs at most every 10 ticks and forgets stale
 * members, lets alarm fade and expires destinations. reportThreat decides whether a new threat
 * replaces the current one. Centres, averages, roles and nearest-member lookups all read the same
 * member snapshots, and destinations survive saves as remaining durations.
 */
package com.quaranor.entity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Shared state for a Brachiosaurus herd: the last observed member positions, the most urgent threat
 * and the herd's current migration, water and forage destinations.
 */
public final class BrachiosaurusHerdBrain {
    /**
     * Brains are grouped per level; the WeakHashMap lets a level's entry go once the level is no
     * longer referenced elsewhere.
     */
    private static final Map<ServerLevel, Map<UUID, BrachiosaurusHerdBrain>> BRAINS = new WeakHashMap<>();
    /**
     * A member not observed for more than this many ticks is removed on the next processed tick.
     */
    private static final long MEMBER_FORGET_TICKS = 300L;

    private final UUID herdId;
    private final Map<UUID, Member> members = new HashMap<>();
    @Nullable
    private UUID leaderId;
    @Nullable
    private UUID threatId;
    @Nullable
    private Vec3 threatPosition;
    @Nullable
    private Vec3 migrationDestination;
    @Nullable
    private Vec3 waterDestination;
    @Nullable
    private Vec3 forageDestination;
    /**
     * Game time of the last accepted threat report; alarm decay and threat expiry in tick measure
     * from it.
     */
    private long threatSeenAt;
    private long migrationExpiresAt;
    private long waterExpiresAt;
    private long forageExpiresAt;
    private long calfThreatSeenAt;
    /**
     * Stays within 0..1; only reportThreat raises it and only tick lowers it.
     */
    private float alarm;
    private int recentInjuries;
    /**
     * 0 means tick has never run, so the first call only records the time.
     */
    private long lastTick;
    /**
     * SnapshotAt of the last restored tag, so the same or an older snapshot is not applied twice.
     */
    private long persistentSnapshotAt;

    private BrachiosaurusHerdBrain(UUID herdId) {
        this.herdId = herdId;
    }

    public static BrachiosaurusHerdBrain get(ServerLevel level, UUID herdId) {
        return BRAINS.computeIfAbsent(level, ignored -> new HashMap<>())
                .computeIfAbsent(herdId, BrachiosaurusHerdBrain::new);
    }

    public UUID herdId() { return herdId; }

    public void tick(long gameTime) {
        if (lastTick == 0L) lastTick = gameTime;
        long elapsed = Math.max(0L, gameTime - lastTick);
        // The first call has elapsed 0 and returns here after seeding lastTick.
        if (elapsed < 10L) return;
        lastTick = gameTime;
        members.entrySet().removeIf(entry -> gameTime - entry.getValue().seenAt() > MEMBER_FORGET_TICKS);
        // Clearing the leader lets the next observed adult take over in observeMember.
        if (leaderId != null && !members.containsKey(leaderId)) leaderId = null;
        // Alarm drops 0.004 per elapsed tick once no threat has been accepted for 60 ticks, so a
        // full alarm of 1.0 reaches zero about 250 ticks after decay starts.
        if (gameTime - threatSeenAt > 60L) alarm = Math.max(0.0F, alarm - (float) elapsed * 0.004F);
        // The threat is forgotten when alarm has nearly run out or 400 ticks have passed since the
        // last accepted report, whichever comes first.
        if (alarm <= 0.02F || gameTime - threatSeenAt > 400L) {
            threatId = null;
            threatPosition = null;
        }
        if (migrationExpiresAt <= gameTime) migrationDestination = null;
        if (waterExpiresAt <= gameTime) waterDestination = null;
        if (forageExpiresAt <= gameTime) forageDestination = null;
        // Injuries fall by one only when at least 200 ticks passed since the previous processed
        // tick, not per 200 ticks in total.
        if (recentInjuries > 0 && elapsed >= 200L) recentInjuries--;
    }

    public void observeMember(BrachiosaurusEntity entity, long gameTime) {
        // Each observation replaces the member's previous snapshot; dividing by at least 1 keeps a
        // zero max health from dividing by zero.
        members.put(entity.getUUID(), new Member(entity.position(), entity.isBaby(),
                entity.getHealth() / Math.max(1.0F, entity.getMaxHealth()), entity.getHungerPressure(),
                entity.getThirstPressure(), entity.getMotherIdForHerd(),
                entity.getFatherIdForHerd(), gameTime));
        // Only a lower UUID replaces the leader, so the lowest adult UUID observed wins; a calf
        // never leads.
        if (!entity.isBaby() && (leaderId == null || entity.getUUID().compareTo(leaderId) < 0)) {
            leaderId = entity.getUUID();
        }
    }

    public boolean isLeader(BrachiosaurusEntity entity) {
        return leaderId != null && leaderId.equals(entity.getUUID());
    }

    @Nullable
    public BrachiosaurusEntity resolveLeader(ServerLevel level) {
        if (leaderId == null) return null;
        // Returns null, without clearing leaderId, when the leader is not loaded in this level or
        // is dead.
        return level.getEntity(leaderId) instanceof BrachiosaurusEntity leader && leader.isAlive() ? leader : null;
    }

    public Vec3 centre() {
        if (members.isEmpty()) return Vec3.ZERO;
        Vec3 sum = Vec3.ZERO;
        for (Member member : members.values()) sum = sum.add(member.position());
        return sum.scale(1.0D / members.size());
    }

    public Vec3 adultCentre() {
        Vec3 sum = Vec3.ZERO;
        int count = 0;
        for (Member member : members.values()) {
            if (!member.calf()) {
                sum = sum.add(member.position());
                count++;
            }
        }
        // With no adults this falls back to the centre of all members, which is then the calves or
        // Vec3.ZERO.
        return count == 0 ? centre() : sum.scale(1.0D / count);
    }

    public Vec3 calfCentre() {
        Vec3 sum = Vec3.ZERO;
        int count = 0;
        for (Member member : members.values()) {
            if (member.calf()) {
                sum = sum.add(member.position());
                count++;
            }
        }
        return count == 0 ? Vec3.ZERO : sum.scale(1.0D / count);
    }

    public Vec3 protectionCentre() {
        Vec3 calves = calfCentre();
        // A calf centre equal to Vec3.ZERO counts as no calves, so protection then centres on the
        // whole herd.
        return calves.equals(Vec3.ZERO) ? centre() : calves;
    }

    public float averageHungerPressure() {
        if (members.isEmpty()) return 0.0F;
        float sum = 0.0F;
        for (Member member : members.values()) sum += member.hungerPressure();
        return sum / members.size();
    }

    public float averageThirstPressure() {
        if (members.isEmpty()) return 0.0F;
        float sum = 0.0F;
        for (Member member : members.values()) sum += member.thirstPressure();
        return sum / members.size();
    }

    public float highestCalfHunger() {
        float highest = 0.0F;
        for (Member member : members.values()) if (member.calf()) highest = Math.max(highest, member.hungerPressure());
        return highest;
    }

    public float highestCalfThirst() {
        float highest = 0.0F;
        for (Member member : members.values()) if (member.calf()) highest = Math.max(highest, member.thirstPressure());
        return highest;
    }

    public BrachiosaurusHerdRole roleFor(BrachiosaurusEntity entity) {
        if (entity.isBaby()) return BrachiosaurusHerdRole.CALF;
        // Adults are ordered by UUID, the same ordering observeMember uses to pick the leader.
        List<UUID> adultIds = members.entrySet().stream()
                .filter(entry -> !entry.getValue().calf())
                .map(Map.Entry::getKey)
                .sorted()
                .toList();
        int index = adultIds.indexOf(entity.getUUID());
        // An adult not yet observed as a member gets index -1 and is also treated as matriarch.
        if (index <= 0) return BrachiosaurusHerdRole.MATRIARCH;
        boolean parent = members.values().stream().filter(Member::calf).anyMatch(member ->
                entity.getUUID().equals(member.motherId()) || entity.getUUID().equals(member.fatherId()));
        // Parents of an observed calf guard; otherwise, while any calf is known, the adults at
        // sorted positions 1 and 2 guard too. Example: 5 adults and 1 calf with no parent links
        // give matriarch, guard, guard, ADULT and REAR_GUARD.
        if (parent || (calfCount() > 0 && index <= Math.min(2, adultIds.size() - 1))) {
            return BrachiosaurusHerdRole.CALF_GUARD;
        }
        // A rear guard exists only with at least 4 adults and is the one sorted last.
        if (adultIds.size() >= 4 && index == adultIds.size() - 1) return BrachiosaurusHerdRole.REAR_GUARD;
        return BrachiosaurusHerdRole.ADULT;
    }

    public int adultCount() {
        return (int) members.values().stream().filter(member -> !member.calf()).count();
    }

    public int calfCount() {
        return (int) members.values().stream().filter(Member::calf).count();
    }

    @Nullable
    public Vec3 nearestAdultPosition(Vec3 from) {
        return members.values().stream()
                .filter(member -> !member.calf())
                .min(Comparator.comparingDouble(member -> member.position().distanceToSqr(from)))
                .map(Member::position)
                .orElse(null);
    }

    public List<Vec3> calfPositions() {
        List<Vec3> positions = new ArrayList<>();
        for (Member member : members.values()) if (member.calf()) positions.add(member.position());
        return positions;
    }

    @Nullable
    public Vec3 nearestCalfPosition(Vec3 from) {
        return members.values().stream()
                .filter(Member::calf)
                .min(Comparator.comparingDouble(member -> member.position().distanceToSqr(from)))
                .map(Member::position)
                .orElse(null);
    }

    /** Points calves to a spot just beyond the adults, on the side facing away from the given threat position. */
    public Vec3 calfSanctuary(Vec3 threatSource) {
        Vec3 adults = adultCentre();
        if (adults.equals(Vec3.ZERO)) return centre();
        // Horizontal direction from the threat to the adult centre; Y is zeroed so the sanctuary
        // stays at the adults' height.
        Vec3 awayFromThreat = adults.subtract(threatSource).multiply(1.0D, 0.0D, 1.0D);
        // A threat directly above or at the adult centre gives no direction, so +Z is used.
        if (awayFromThreat.lengthSqr() < 0.01D) awayFromThreat = new Vec3(0.0D, 0.0D, 1.0D);
        // Example: adults at (10, 64, 0) and a threat at (0, 64, 0) give direction (1, 0, 0) and a
        // sanctuary at (16.5, 64, 0).
        return adults.add(awayFromThreat.normalize().scale(6.5D));
    }

    public boolean calfThreatActive(long gameTime) {
        return gameTime - calfThreatSeenAt <= 240L;
    }

    /** Marks a threat to the calves and reports it to the herd with an urgency of at least 0.78. */
    public void reportCalfThreat(@Nullable LivingEntity threat, Vec3 position, float urgency, long gameTime) {
        calfThreatSeenAt = gameTime;
        reportThreat(threat, position, Math.max(0.78F, urgency), gameTime);
    }

    public void reportThreat(@Nullable LivingEntity threat, Vec3 position, float urgency, long gameTime) {
        // Reports from a dead entity are ignored; a null threat is a position-only report.
        if (threat != null && !threat.isAlive()) return;
        // A report is accepted when no threat is held, it has no entity, it names the same entity,
        // or its urgency is at least 75% of alarm. Example: at alarm 0.8 a different attacker
        // needs 0.6; a rejected report changes nothing, not even threatSeenAt.
        if (threatId == null || threat == null || threatId.equals(threat.getUUID())
                || urgency >= alarm * 0.75F) {
            threatId = threat == null ? null : threat.getUUID();
            threatPosition = position;
            alarm = Math.min(1.0F, Math.max(alarm, urgency));
            threatSeenAt = gameTime;
        }
    }

    public void reportInjury(@Nullable LivingEntity attacker, Vec3 position, long gameTime) {
        recentInjuries = Math.min(8, recentInjuries + 1);
        // Urgency starts at 0.62 and grows 0.055 per recent injury: the first injury gives 0.675,
        // and from the seventh on it is capped at 1.0.
        float urgency = Math.min(1.0F, 0.62F + recentInjuries * 0.055F);
        reportThreat(attacker, position, urgency, gameTime);
    }

    @Nullable
    public LivingEntity resolveThreat(ServerLevel level) {
        if (threatId == null) return null;
        // Returns null without clearing threatId when the entity is unloaded, not living, or dead.
        return level.getEntity(threatId) instanceof LivingEntity living && living.isAlive() ? living : null;
    }

    @Nullable
    public Vec3 threatPosition() { return threatPosition; }
    public float alarm() { return alarm; }

    /**
     * Only unexpired destinations are written, each as a position plus remaining ticks, so restore
     * can base expiry on the game time at load.
     */
    public void savePersistentState(CompoundTag tag, long gameTime) {
        tag.putLong("SnapshotAt", gameTime);
        if (migrationDestination != null && migrationExpiresAt > gameTime) {
            putVec(tag, "Migration", migrationDestination);
            tag.putLong("MigrationRemaining", migrationExpiresAt - gameTime);
        }
        if (waterDestination != null && waterExpiresAt > gameTime) {
            putVec(tag, "Water", waterDestination);
            tag.putLong("WaterRemaining", waterExpiresAt - gameTime);
        }
        if (forageDestination != null && forageExpiresAt > gameTime) {
            putVec(tag, "Forage", forageDestination);
            tag.putLong("ForageRemaining", forageExpiresAt - gameTime);
        }
    }

    public void restorePersistentState(CompoundTag tag, long gameTime) {
        long snapshotAt = tag.getLongOr("SnapshotAt", 0L);
        // A missing or zero SnapshotAt, or one not newer than the last applied, leaves state
        // untouched.
        if (snapshotAt <= 0L || snapshotAt <= persistentSnapshotAt) return;
        persistentSnapshotAt = snapshotAt;
        // All destinations are cleared first, so one absent from the tag is dropped rather than
        // kept.
        migrationDestination = null;
        migrationExpiresAt = 0L;
        waterDestination = null;
        waterExpiresAt = 0L;
        forageDestination = null;
        forageExpiresAt = 0L;
        // Presence is judged by the X key alone, and a missing Y or Z reads as 0. Remaining time
        // is capped at 12000 ticks for migration and 6000 for water and forage.
        if (tag.contains("MigrationX") && tag.getLongOr("MigrationRemaining", 0L) > 0L) {
            migrationDestination = readVec(tag, "Migration");
            migrationExpiresAt = gameTime + Math.min(12000L, tag.getLongOr("MigrationRemaining", 0L));
        }
        if (tag.contains("WaterX") && tag.getLongOr("WaterRemaining", 0L) > 0L) {
            waterDestination = readVec(tag, "Water");
            waterExpiresAt = gameTime + Math.min(6000L, tag.getLongOr("WaterRemaining", 0L));
        }
        if (tag.contains("ForageX") && tag.getLongOr("ForageRemaining", 0L) > 0L) {
            forageDestination = readVec(tag, "Forage");
            forageExpiresAt = gameTime + Math.min(6000L, tag.getLongOr("ForageRemaining", 0L));
        }
    }

    private static void putVec(CompoundTag tag, String prefix, Vec3 value) {
        tag.putDouble(prefix + "X", value.x);
        tag.putDouble(prefix + "Y", value.y);
        tag.putDouble(prefix + "Z", value.z);
    }

    private static Vec3 readVec(CompoundTag tag, String prefix) {
        return new Vec3(tag.getDoubleOr(prefix + "X", 0.0D), tag.getDoubleOr(prefix + "Y", 0.0D),
                tag.getDoubleOr(prefix + "Z", 0.0D));
    }

    /** Sets the herd's shared migration target; it stays valid for at least 200 ticks. */
    public void setMigrationDestination(Vec3 destination, long gameTime, int duration) {
        migrationDestination = destination;
        migrationExpiresAt = gameTime + Math.max(200, duration);
    }

    @Nullable
    public Vec3 migrationDestination(long gameTime) {
        // An expired target reads as null even before tick clears the field.
        return migrationExpiresAt > gameTime ? migrationDestination : null;
    }

    public void setWaterDestination(Vec3 destination, long gameTime, int duration) {
        waterDestination = destination;
        // Water and forage targets last at least 100 ticks.
        waterExpiresAt = gameTime + Math.max(100, duration);
    }

    @Nullable
    public Vec3 waterDestination(long gameTime) {
        return waterExpiresAt > gameTime ? waterDestination : null;
    }

    public void setForageDestination(Vec3 destination, long gameTime, int duration) {
        forageDestination = destination;
        forageExpiresAt = gameTime + Math.max(100, duration);
    }

    @Nullable
    public Vec3 forageDestination(long gameTime) {
        return forageExpiresAt > gameTime ? forageDestination : null;
    }

    /**
     * Snapshot of one member at its last observation; seenAt drives forgetting in tick.
     */
    private record Member(Vec3 position, boolean calf, float healthFraction, float hungerPressure,
                          float thirstPressure, @Nullable UUID motherId, @Nullable UUID fatherId, long seenAt) { }
}
