package com.quaranor.world;

import com.quaranor.entity.VorathyxEntity;
import com.quaranor.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The ancient tide sanctuary at the origin of the Abyssal Ocean, its guardian's place on the orbit
 * around it, and the preparation of players arriving there.
 *
 * <p>Which version of the sanctuary stands is kept in {@link AbyssalTempleSavedData}; the guardian
 * claims itself in {@link VorathyxSingletonSavedData} when it joins the level.
 */
public final class AbyssalOceanTemple {
    /**
     * Raising this rebuilds the sanctuary once in worlds that hold an older build.
     */
    private static final int BUILD_VERSION = 1;
    /**
     * Raising this prepares every player once more on their next visit.
     */
    private static final int ARRIVAL_VERSION = 1;
    private static final String ARRIVAL_KEY = "QuaraNorAbyssalArrival";
    /**
     * 36000 ticks is thirty minutes at 20 ticks per second, as the enter message says.
     */
    private static final int ARRIVAL_EFFECT_TICKS = 36000;
    /**
     * The floor's top is the water surface at Y 96, so arrivals at Y 96 and 97.05 stand on it.
     */
    private static final int FLOOR_Y = (int) ModDimensions.ABYSSAL_OCEAN_SURFACE_Y - 1;
    private static final int FLOOR_RADIUS = 14;
    private static final int LANTERN_RING_RADIUS = 7;
    private static final int PILLAR_RADIUS = 12;
    private static final int PILLAR_COUNT = 8;
    private static final int PILLAR_HEIGHT = 6;
    /**
     * The movement controller's surface orbit radius, at its cruising waterline two blocks under
     * the surface.
     */
    private static final double ORBIT_RADIUS = 105.0D;
    private static final double ORBIT_ROOT_Y = ModDimensions.ABYSSAL_OCEAN_SURFACE_Y - 2.0D;
    private static final int ORBIT_ATTEMPTS = 8;

    private AbyssalOceanTemple() {
    }

    /**
     * Builds the sanctuary unless this build version already stands: a round floor of prismarine
     * bricks with a ring of sea lanterns and one at the centre, and a ring of deepslate pillars
     * capped with sea lanterns. A no-op once built, so it can run every few seconds.
     */
    public static void ensureGenerated(ServerLevel level) {
        AbyssalTempleSavedData data = AbyssalTempleSavedData.get(level);
        if (data.buildVersion() >= BUILD_VERSION) {
            return;
        }
        BlockState floor = Blocks.PRISMARINE_BRICKS.defaultBlockState();
        BlockState lantern = Blocks.SEA_LANTERN.defaultBlockState();
        BlockState pillar = Blocks.DEEPSLATE_TILES.defaultBlockState();
        for (int x = -FLOOR_RADIUS; x <= FLOOR_RADIUS; x++) {
            for (int z = -FLOOR_RADIUS; z <= FLOOR_RADIUS; z++) {
                double distance = Math.sqrt(x * x + z * z);
                if (distance > FLOOR_RADIUS + 0.5D) {
                    continue;
                }
                boolean lit = distance < 0.5D || Math.abs(distance - LANTERN_RING_RADIUS) < 0.5D;
                level.setBlockAndUpdate(new BlockPos(x, FLOOR_Y, z), lit ? lantern : floor);
            }
        }
        for (int i = 0; i < PILLAR_COUNT; i++) {
            double angle = i * Mth.TWO_PI / PILLAR_COUNT;
            int x = (int) Math.round(Math.cos(angle) * PILLAR_RADIUS);
            int z = (int) Math.round(Math.sin(angle) * PILLAR_RADIUS);
            for (int y = 1; y <= PILLAR_HEIGHT; y++) {
                level.setBlockAndUpdate(new BlockPos(x, FLOOR_Y + y, z), y == PILLAR_HEIGHT ? lantern : pillar);
            }
        }
        data.markBuilt(BUILD_VERSION);
    }

    /**
     * Keeps the world's one guardian on the orbit. True while one is claimed, loaded or not, since
     * placing another would make two; false once it has been slain or when no open water is found
     * on the orbit. Eight evenly spaced points are tried from a random start.
     */
    public static boolean ensureGuardian(ServerLevel level) {
        VorathyxSingletonSavedData data = VorathyxSingletonSavedData.get(level);
        if (data.isSlain()) {
            return false;
        }
        if (data.hasGuardian()) {
            return true;
        }
        float start = level.getRandom().nextFloat() * 360.0F;
        for (int attempt = 0; attempt < ORBIT_ATTEMPTS; attempt++) {
            float angle = start + attempt * 360.0F / ORBIT_ATTEMPTS;
            double x = Mth.cos(angle * Mth.DEG_TO_RAD) * ORBIT_RADIUS + 0.5D;
            double z = Mth.sin(angle * Mth.DEG_TO_RAD) * ORBIT_RADIUS + 0.5D;
            if (!level.getFluidState(BlockPos.containing(x, ORBIT_ROOT_Y, z)).is(FluidTags.WATER)) {
                continue;
            }
            VorathyxEntity guardian = ModEntities.VORATHYX.get().create(level, EntitySpawnReason.EVENT);
            if (guardian == null) {
                return false;
            }
            // A yaw equal to the angle faces along the orbit, tangent to it.
            guardian.snapTo(x, ORBIT_ROOT_Y, z, angle, 0.0F);
            // The guardian claims itself on joining and discards itself if the claim is refused.
            return level.addFreshEntity(guardian) && !guardian.isRemoved();
        }
        return false;
    }

    /**
     * Applies Water Breathing and Night Vision for thirty minutes, makes sure the sanctuary stands
     * and marks the player as prepared for this arrival version.
     */
    public static void preparePlayerArrival(ServerLevel level, ServerPlayer player) {
        ensureGenerated(level);
        player.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, ARRIVAL_EFFECT_TICKS));
        player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, ARRIVAL_EFFECT_TICKS));
        player.getPersistentData().putInt(ARRIVAL_KEY, ARRIVAL_VERSION);
    }

    /**
     * A read of the player's mark only, cheap enough for the once-a-second check.
     */
    public static boolean playerNeedsArrivalUpgrade(ServerPlayer player) {
        return player.getPersistentData().getIntOr(ARRIVAL_KEY, 0) < ARRIVAL_VERSION;
    }
}
