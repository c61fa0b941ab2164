/*
 * Credits prey deaths to tyrannosaurs and velociraptor packs. Damage from either predator stamps
 * the victim's persistent data with a type, the predator's UUID, the raptor's pack UUID and the
 * game time. On death the credit goes first to a killer that is a predator, then to a stamped
 * predator that is still alive, then to the stamped owner UUID, each within the time window.
 */
package com.quaranor.event;

import com.quaranor.entity.TyrannosaurusEntity;
import com.quaranor.entity.VelociraptorEntity;
import com.quaranor.world.ecosystem.EcosystemCoordinator;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "extinction_echoes")
public final class EcosystemEvents {
    private static final String LAST_PREDATOR_TYPE = "QuaraNorLastPredatorType";
    private static final String LAST_PREDATOR_ID = "QuaraNorLastPredatorId";
    private static final String LAST_PACK_ID = "QuaraNorLastPredatorPack";
    private static final String LAST_PREDATOR_TIME = "QuaraNorLastPredatorTime";
    /**
     * Stamps older than this many ticks, or dated after the current time, are ignored at death.
     */
    private static final long ATTRIBUTION_WINDOW_TICKS = 300L;

    private EcosystemEvents() {
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingDamageEvent.Pre event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }
        // Damage from any other source leaves an existing stamp as it is, so a predator keeps its
        // credit.
        Entity source = event.getSource().getEntity();
        CompoundTag tag = event.getEntity().getPersistentData();
        // Predator type 1 = tyrannosaurus, 2 = velociraptor (credited to its pack)
        if (source instanceof TyrannosaurusEntity tyrannosaur) {
            // A tyrannosaur hit overwrites the stamp and clears a pack id left by an earlier
            // raptor hit.
            tag.putInt(LAST_PREDATOR_TYPE, 1);
            tag.store(LAST_PREDATOR_ID, UUIDUtil.CODEC, tyrannosaur.getUUID());
            tag.remove(LAST_PACK_ID);
            tag.putLong(LAST_PREDATOR_TIME, level.getGameTime());
        } else if (source instanceof VelociraptorEntity velociraptor) {
            tag.putInt(LAST_PREDATOR_TYPE, 2);
            tag.store(LAST_PREDATOR_ID, UUIDUtil.CODEC, velociraptor.getUUID());
            tag.store(LAST_PACK_ID, UUIDUtil.CODEC, velociraptor.getPackId());
            tag.putLong(LAST_PREDATOR_TIME, level.getGameTime());
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity().level() instanceof ServerLevel level)) {
            return;
        }

        LivingEntity victim = event.getEntity();
        LivingEntity attacker = event.getSource().getEntity() instanceof LivingEntity livingAttacker ? livingAttacker : null;
        // A killer that is itself a predator wins; otherwise the stamped predator is looked up by
        // UUID.
        LivingEntity predator = attacker instanceof TyrannosaurusEntity || attacker instanceof VelociraptorEntity
                ? attacker
                : resolveRecentPredator(level, victim);

        if (predator instanceof TyrannosaurusEntity tyrannosaur) {
            tyrannosaur.recordPredatorKill(level, victim);
        } else if (predator instanceof VelociraptorEntity raptor) {
            raptor.recordPackKill(level, victim);
        } else {
            // Reached when no living predator was found. For example, a raptor hits the victim at
            // tick 1000 and then dies; a death at tick 1200 is 200 ticks later, within 300, so its
            // pack UUID is still credited.
            CompoundTag tag = victim.getPersistentData();
            long ticksSinceAttack = level.getGameTime() - tag.getLongOr(LAST_PREDATOR_TIME, 0L);
            if (ticksSinceAttack >= 0L && ticksSinceAttack <= ATTRIBUTION_WINDOW_TICKS) {
                int type = tag.getIntOr(LAST_PREDATOR_TYPE, 0);
                UUID ownerId = null;
                // Type 2 credits the pack UUID and type 1 the individual; a missing type reads 0
                // and credits no one.
                if (type == 2 && tag.read(LAST_PACK_ID, UUIDUtil.CODEC).isPresent()) {
                    ownerId = tag.read(LAST_PACK_ID, UUIDUtil.CODEC).orElse(null);
                } else if (type == 1 && tag.read(LAST_PREDATOR_ID, UUIDUtil.CODEC).isPresent()) {
                    ownerId = tag.read(LAST_PREDATOR_ID, UUIDUtil.CODEC).orElse(null);
                }
                if (ownerId != null) {
                    EcosystemCoordinator.registerKillForOwner(level, victim, type, ownerId);
                    return;
                }
            }
            // Uncredited deaths are only reported for Animal victims, with a null third argument.
            if (victim instanceof Animal) {
                EcosystemCoordinator.registerKill(level, victim, null);
            }
        }
    }

    @Nullable
    private static LivingEntity resolveRecentPredator(ServerLevel level, LivingEntity victim) {
        CompoundTag tag = victim.getPersistentData();
        // Without a stored UUID this returns early, so null never reaches level.getEntity.
        if (tag.read(LAST_PREDATOR_ID, UUIDUtil.CODEC).isEmpty()) {
            return null;
        }

        long ticksSinceAttack = level.getGameTime() - tag.getLongOr(LAST_PREDATOR_TIME, 0L);
        if (ticksSinceAttack < 0L || ticksSinceAttack > ATTRIBUTION_WINDOW_TICKS) {
            return null;
        }

        // An unloaded, non-living or dead predator yields null, letting the caller fall back to
        // the stored owner UUID.
        if (level.getEntity(tag.read(LAST_PREDATOR_ID, UUIDUtil.CODEC).orElse(null)) instanceof LivingEntity livingEntity
                && livingEntity.isAlive()) {
            return livingEntity;
        }
        return null;
    }
}
