/*
 * Static entry points over the per-level carcass store EcosystemSavedData, stamping each call with
 * the current game time and applying species rules. Kills become carcasses through registerKill or
 * registerKillForOwner, which work out the owner and the nutrition and protect the carcass for a
 * time that grows with nutrition; migrateLegacyCarcass brings in older carcasses. Predators then
 * scan up to 12 nearby carcasses and claim one for CLAIM_DURATION, and taking another owner's
 * claim depends on where the rival is, pack sizes, hunger and health. A held claim is then
 * consumed, refreshed or released, and a Tyrannosaurus that releases its claim hands it to its
 * nearest living family member if one is nearby.
 */
package com.quaranor.world.ecosystem;

import com.quaranor.entity.BrachiosaurusEntity;
import com.quaranor.entity.TyrannosaurusEntity;
import com.quaranor.entity.VelociraptorEntity;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.chicken.Chicken;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Public gameplay-facing facade for the ecosystem carcass data.
 *
 * <p>Owner types: 0 = unclaimed, 1 = Tyrannosaurus, 2 = raptor pack.
 */
public final class EcosystemCoordinator {
    /**
     * 20 × 45 = 900 ticks, which is 45 seconds at 20 ticks per second.
     */
    private static final long CLAIM_DURATION = 20L * 45L;

    private EcosystemCoordinator() {
    }

    /** Registers a carcass carried over from a legacy saved expiry time. */
    public static UUID migrateLegacyCarcass(
            ServerLevel level,
            UUID legacyId,
            Vec3 position,
            float nutrition,
            int ownerType,
            UUID ownerId,
            long legacyExpiryGameTime) {
        long now = level.getGameTime();
        // Keeps whatever time was left before the legacy expiry, but never less than 1200 ticks;
        // for example, with now=10000, an expiry of 10500 gives 1200 and an expiry of 20000 gives
        // 10000. Nutrition is raised to at least 1.
        long duration = Math.max(20L * 60L, legacyExpiryGameTime - now);
        return EcosystemSavedData.get(level).register(
                legacyId, position, Math.max(1.0F, nutrition), ownerType, ownerId, now, duration);
    }

    /** Registers a kill, deriving the carcass owner from the killer. */
    public static UUID registerKill(ServerLevel level, LivingEntity carcass, @Nullable LivingEntity killer) {
        int ownerType = EcosystemSavedData.OWNER_NONE;
        @Nullable UUID ownerId = null;
        // A raptor kill is owned by the raptor's pack id, not by the raptor itself; any other
        // killer, or a null killer, leaves the carcass unclaimed.
        if (killer instanceof TyrannosaurusEntity trex) {
            ownerType = EcosystemSavedData.OWNER_TYRANNOSAURUS;
            ownerId = trex.getUUID();
        } else if (killer instanceof VelociraptorEntity raptor) {
            ownerType = EcosystemSavedData.OWNER_RAPTOR_PACK;
            ownerId = raptor.getPackId();
        }
        return registerKillForOwner(level, carcass, ownerType, ownerId);
    }

    /** Registers a carcass for a creature that has already resolved its owner. */
    public static UUID registerKillForOwner(
            ServerLevel level, LivingEntity carcass, int ownerType, @Nullable UUID ownerId) {
        // An unclaimed carcass drops any owner id passed in, so it is stored with a null owner.
        ownerId = ownerType == EcosystemSavedData.OWNER_NONE ? null : ownerId;
        float nutrition = nutrition(carcass);
        // The protection time is chosen by nutrition: 180 or more gives 14400 ticks, 70 or more
        // gives 9600, and anything lower gives 6000. For example, a cow (78) gets 9600 and an
        // adult Brachiosaurus (460) gets 14400.
        long protectedTime = nutrition >= 180.0F ? 20L * 60L * 12L
                : nutrition >= 70.0F ? 20L * 60L * 8L
                : 20L * 60L * 5L;
        return EcosystemSavedData.get(level).register(
                carcass.getUUID(), carcass.position(), nutrition,
                ownerType, ownerId, level.getGameTime(), protectedTime);
    }

    /**
     * Returns the first candidate, in the order nearby yields them, that this rex's family already
     * owns or that it may claim. After a successful claim the snapshot is read again, so it shows
     * the new owner. Returns null if no candidate qualifies or every claim attempt fails.
     */
    @Nullable
    public static EcosystemSavedData.CarcassSnapshot acquireForTyrannosaurus(
            ServerLevel level, TyrannosaurusEntity trex, double radius) {
        long now = level.getGameTime();
        EcosystemSavedData data = EcosystemSavedData.get(level);
        int inspected = 0;
        for (EcosystemSavedData.CarcassSnapshot carcass : data.nearby(trex.position(), radius, now)) {
            // inspected is incremented as part of the check, so at most 12 entries are examined
            // even when nearby returns more.
            if (inspected++ >= 12) {
                break;
            }
            // A carcass the family already owns is returned as it is, without claiming it again,
            // so the stored owner id stays the relative's.
            if (canAccessForTyrannosaurus(level, trex, carcass)) {
                return carcass;
            }
            if (!canTyrannosaurusClaim(level, trex, carcass, now)) {
                continue;
            }
            // A carcass counts as stolen only when someone else owns it; an unclaimed carcass or
            // one this rex already holds is not.
            boolean stolen = carcass.ownerType() != EcosystemSavedData.OWNER_NONE
                    && !carcass.ownedBy(EcosystemSavedData.OWNER_TYRANNOSAURUS, trex.getUUID());
            if (data.claim(carcass.id(), EcosystemSavedData.OWNER_TYRANNOSAURUS, trex.getUUID(), now, CLAIM_DURATION, stolen)) {
                return data.snapshot(carcass.id(), now);
            }
        }
        return null;
    }

    /**
     * Works like the Tyrannosaurus scan, but it has no family shortcut, and the claim is stored
     * under the pack id, so any raptor of the pack holds it. The caller supplies localRaptorCount,
     * which is weighed against the rival's strength.
     */
    @Nullable
    public static EcosystemSavedData.CarcassSnapshot acquireForRaptorPack(
            ServerLevel level, VelociraptorEntity raptor, int localRaptorCount, double radius) {
        long now = level.getGameTime();
        UUID packId = raptor.getPackId();
        EcosystemSavedData data = EcosystemSavedData.get(level);
        int inspected = 0;
        for (EcosystemSavedData.CarcassSnapshot carcass : data.nearby(raptor.position(), radius, now)) {
            if (inspected++ >= 12) {
                break;
            }
            if (!canRaptorPackClaim(level, raptor, localRaptorCount, carcass, now)) {
                continue;
            }
            boolean stolen = carcass.ownerType() != EcosystemSavedData.OWNER_NONE
                    && !carcass.ownedBy(EcosystemSavedData.OWNER_RAPTOR_PACK, packId);
            if (data.claim(carcass.id(), EcosystemSavedData.OWNER_RAPTOR_PACK, packId, now, CLAIM_DURATION, stolen)) {
                return data.snapshot(carcass.id(), now);
            }
        }
        return null;
    }

    /**
     * Access requires a Tyrannosaurus-owned carcass whose owner id this rex recognises as family,
     * either directly or as a loaded family member.
     */
    public static boolean canAccessForTyrannosaurus(
            ServerLevel level, TyrannosaurusEntity trex, EcosystemSavedData.CarcassSnapshot carcass) {
        return carcass.ownerType() == EcosystemSavedData.OWNER_TYRANNOSAURUS
                && isTyrannosaurusFamilyOwner(level, trex, carcass.ownerId());
    }

    public static float consumeForTyrannosaurus(
            ServerLevel level, UUID carcassId, TyrannosaurusEntity trex, float amount) {
        EcosystemSavedData data = EcosystemSavedData.get(level);
        EcosystemSavedData.CarcassSnapshot carcass = data.snapshot(carcassId, level.getGameTime());
        // Eating is charged to the stored owner id rather than to the eater, so a relative feeds
        // under the holder's claim. A missing carcass, no access or a null owner yields 0.
        if (carcass == null || !canAccessForTyrannosaurus(level, trex, carcass) || carcass.ownerId() == null) {
            return 0.0F;
        }
        return data.consume(carcassId, EcosystemSavedData.OWNER_TYRANNOSAURUS, carcass.ownerId(), amount, level.getGameTime());
    }

    /**
     * Like consumption, the refresh uses the stored owner id, so any family member can keep a
     * relative's claim alive.
     */
    public static void touchTyrannosaurusFamilyClaim(
            ServerLevel level, UUID carcassId, TyrannosaurusEntity trex) {
        EcosystemSavedData data = EcosystemSavedData.get(level);
        EcosystemSavedData.CarcassSnapshot carcass = data.snapshot(carcassId, level.getGameTime());
        if (carcass != null && carcass.ownerId() != null && canAccessForTyrannosaurus(level, trex, carcass)) {
            data.touchClaim(carcassId, EcosystemSavedData.OWNER_TYRANNOSAURUS, carcass.ownerId(),
                    level.getGameTime(), CLAIM_DURATION);
        }
    }

    /**
     * Only the rex that itself holds the claim can hand it over or release it; family members that
     * merely have access return early.
     */
    public static void releaseTyrannosaurusFamilyClaim(
            ServerLevel level, UUID carcassId, TyrannosaurusEntity trex) {
        EcosystemSavedData data = EcosystemSavedData.get(level);
        EcosystemSavedData.CarcassSnapshot carcass = data.snapshot(carcassId, level.getGameTime());
        if (carcass == null || !carcass.ownedBy(EcosystemSavedData.OWNER_TYRANNOSAURUS, trex.getUUID())) {
            return;
        }
        // The search box reaches 44 blocks horizontally and 18 vertically in each direction from
        // the carcass.
        AABB searchBounds = new AABB(carcass.position(), carcass.position()).inflate(44.0, 18.0, 44.0);
        TyrannosaurusEntity successor = level.getEntitiesOfClass(
                        TyrannosaurusEntity.class,
                        searchBounds,
                        other -> other.isAlive() && other != trex && trex.isFamilyMember(other))
                .stream()
                .min(Comparator.comparingDouble(other -> other.position().distanceToSqr(carcass.position())))
                .orElse(null);
        // The hand-over goes through claim with the stolen flag set to true and a fresh 45-second
        // duration.
        if (successor != null) {
            // Hand the claim to the nearest living family member.
            data.claim(carcassId, EcosystemSavedData.OWNER_TYRANNOSAURUS, successor.getUUID(),
                    level.getGameTime(), CLAIM_DURATION, true);
        } else {
            // With no living relative nearby, the claim is released.
            data.release(carcassId, EcosystemSavedData.OWNER_TYRANNOSAURUS, trex.getUUID(), level.getGameTime());
        }
    }

    /**
     * These wrappers pass the current game time through to the store; touchClaim also reuses
     * CLAIM_DURATION.
     */
    public static float consume(ServerLevel level, UUID carcassId, int ownerType, UUID ownerId, float amount) {
        return EcosystemSavedData.get(level).consume(carcassId, ownerType, ownerId, amount, level.getGameTime());
    }

    public static void touchClaim(ServerLevel level, UUID carcassId, int ownerType, UUID ownerId) {
        EcosystemSavedData.get(level).touchClaim(
                carcassId, ownerType, ownerId, level.getGameTime(), CLAIM_DURATION);
    }

    public static void release(ServerLevel level, UUID carcassId, int ownerType, UUID ownerId) {
        EcosystemSavedData.get(level).release(carcassId, ownerType, ownerId, level.getGameTime());
    }

    @Nullable
    public static EcosystemSavedData.CarcassSnapshot snapshot(ServerLevel level, UUID carcassId) {
        return EcosystemSavedData.get(level).snapshot(carcassId, level.getGameTime());
    }

    public static int activeCarcassCount(ServerLevel level) {
        return EcosystemSavedData.get(level).activeCount(level.getGameTime());
    }

    /**
     * Builds a debug line for the first entry that nearby returns, so nearby's ordering decides
     * which carcass is shown. Ids are cut to their first 8 characters, and dist is the
     * straight-line distance to the query position.
     */
    public static String describeNearest(ServerLevel level, Vec3 position, double radius) {
        List<EcosystemSavedData.CarcassSnapshot> nearby =
                EcosystemSavedData.get(level).nearby(position, radius, level.getGameTime());
        if (nearby.isEmpty()) {
            return "carcass=NONE active=" + activeCarcassCount(level);
        }
        EcosystemSavedData.CarcassSnapshot carcass = nearby.get(0);
        // Any owner type other than Tyrannosaurus or raptor pack prints as UNCLAIMED.
        String owner = switch (carcass.ownerType()) {
            case EcosystemSavedData.OWNER_TYRANNOSAURUS -> "TREX";
            case EcosystemSavedData.OWNER_RAPTOR_PACK -> "RAPTOR_PACK";
            default -> "UNCLAIMED";
        };
        return String.format(Locale.ROOT,
                "carcass=%s dist=%.1f food=%.1f/%.1f owner=%s:%s active=%d",
                carcass.id().toString().substring(0, 8),
                Math.sqrt(carcass.position().distanceToSqr(position)),
                carcass.remainingFood(), carcass.maximumFood(), owner,
                carcass.ownerId() == null ? "NONE" : carcass.ownerId().toString().substring(0, 8),
                activeCarcassCount(level));
    }

    /**
     * A null owner never matches. An id the rex recognises as a family identifier is accepted even
     * when no such entity is loaded; otherwise the owner must be a loaded Tyrannosaurus that
     * counts as a family member.
     */
    private static boolean isTyrannosaurusFamilyOwner(
            ServerLevel level, TyrannosaurusEntity trex, @Nullable UUID ownerId) {
        if (ownerId == null) {
            return false;
        }
        if (trex.isFamilyIdentifier(ownerId)) {
            return true;
        }
        return level.getEntity(ownerId) instanceof TyrannosaurusEntity other && trex.isFamilyMember(other);
    }

    private static boolean canTyrannosaurusClaim(
            ServerLevel level, TyrannosaurusEntity trex, EcosystemSavedData.CarcassSnapshot carcass, long now) {
        if (carcass.ownedBy(EcosystemSavedData.OWNER_TYRANNOSAURUS, trex.getUUID())
                || carcass.ownerType() == 0
                || carcass.ownerId() == null || now >= carcass.claimExpiresAt()) {
            // Own, unclaimed or expired claims are free to take.
            return true;
        }
        // Against another rex's claim, a rival that can't be found keeps its claim. A rival whose
        // entity is not a Tyrannosaurus, is dead, or is more than 44 blocks from the carcass loses
        // it.
        if (carcass.ownerType() == EcosystemSavedData.OWNER_TYRANNOSAURUS) {
            Entity rivalEntity = level.getEntity(carcass.ownerId());
            if (rivalEntity == null) {
                return false;
            }
            return !(rivalEntity instanceof TyrannosaurusEntity rival)
                    || !rival.isAlive() || rival.position().distanceToSqr(carcass.position()) > 44.0 * 44.0;
        }
        // Any other owner is treated as a raptor pack, and only its living adults within 34 blocks
        // horizontally and 12 vertically count.
        int rivalRaptors = countAdultRaptors(level, carcass.ownerId(), carcass.position(), 34.0);
        if (rivalRaptors == 0) {
            // No rival raptors nearby: leave the claim alone until it expires.
            return false;
        }
        // Dividing by a max health of at least 1 avoids dividing by zero. Worked cases: 3 raptors
        // always yield; 5 raptors yield to a rex with hunger 75 and 80% health through the last
        // branch; 6 raptors need hunger of at least 86 and health of at least 62%.
        double healthFraction = trex.getHealth() / Math.max(1.0F, trex.getMaxHealth());
        // A small pack always yields; otherwise hunger and health decide.
        return rivalRaptors <= 3 || trex.getHunger() >= 86.0F && healthFraction >= 0.62
                || rivalRaptors <= 5 && trex.getHunger() >= 72.0F && healthFraction >= 0.78;
    }

    /**
     * Mirrors the Tyrannosaurus check from the pack's side; localRaptorCount is the caller's count
     * of its own raptors.
     */
    private static boolean canRaptorPackClaim(
            ServerLevel level, VelociraptorEntity raptor, int localRaptorCount,
            EcosystemSavedData.CarcassSnapshot carcass, long now) {
        if (carcass.ownedBy(EcosystemSavedData.OWNER_RAPTOR_PACK, raptor.getPackId())
                || carcass.ownerType() == 0
                || carcass.ownerId() == null || now >= carcass.claimExpiresAt()) {
            return true;
        }
        // Against a rex's claim, a rex that can't be found keeps it, and a living rex within 48
        // blocks keeps it too. Otherwise the pack needs at least 4 local raptors and a hunger of
        // 56 or more.
        if (carcass.ownerType() == EcosystemSavedData.OWNER_TYRANNOSAURUS) {
            Entity owner = level.getEntity(carcass.ownerId());
            if (owner == null) {
                return false;
            }
            if (owner instanceof TyrannosaurusEntity trex && trex.isAlive()
                    && trex.position().distanceToSqr(carcass.position()) <= 48.0 * 48.0) {
                return false;
            }
            return localRaptorCount >= 4 && raptor.getHunger() >= 56.0F;
        }
        // Against another pack, no adults within 34 blocks means the claim is kept. Otherwise the
        // pack needs 2 more raptors than the rivals and a hunger of 64 or more; for example, 3
        // rivals require 5 local raptors.
        int rivalRaptors = countAdultRaptors(level, carcass.ownerId(), carcass.position(), 34.0);
        if (rivalRaptors == 0) {
            return false;
        }
        return localRaptorCount >= rivalRaptors + 2 && raptor.getHunger() >= 64.0F;
    }

    /**
     * A null pack id counts 0 raptors, which both claim checks treat as the claim being kept.
     */
    private static int countAdultRaptors(ServerLevel level, @Nullable UUID packId, Vec3 position, double radius) {
        if (packId == null) {
            return 0;
        }
        AABB bounds = new AABB(position, position).inflate(radius, 12.0, radius);
        return level.getEntitiesOfClass(VelociraptorEntity.class, bounds,
                other -> other.isAlive() && !other.isBaby() && packId.equals(other.getPackId())).size();
    }

    /**
     * The checks run in order and the first match wins; for example, a baby Tyrannosaurus gives
     * 86.
     */
    private static float nutrition(LivingEntity entity) {
        if (entity instanceof BrachiosaurusEntity sauropod) {
            return sauropod.isBaby() ? 105.0F : 460.0F;
        }
        if (entity instanceof TyrannosaurusEntity trex) {
            return trex.isBaby() ? 86.0F : 320.0F;
        }
        if (entity instanceof Cow) {
            return 78.0F;
        }
        if (entity instanceof Sheep || entity instanceof Pig) {
            return 64.0F;
        }
        if (entity instanceof Player) {
            return 86.0F;
        }
        if (entity instanceof VelociraptorEntity) {
            return 42.0F;
        }
        if (entity instanceof Rabbit || entity instanceof Chicken) {
            return 28.0F;
        }
        // Fallback scales with the mob's bounding box.
        return Math.max(24.0F, entity.getBbWidth() * entity.getBbHeight() * 22.0F);
    }
}
