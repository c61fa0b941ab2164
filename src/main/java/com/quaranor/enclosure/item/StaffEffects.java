/*
 * Performs the four staff abilities on the server once cast() picks one. Most spells gather living
 * entities inside a box, excluding the caster and dead entities, then apply a tighter shape test
 * before pushing and damaging each one. Every push goes through shove, which also syncs player
 * motion. TEMPEST skips all of this and only changes the weather. Every spell except a
 * vertical-aim surge returns true.
 */
package com.quaranor.enclosure.item;

import com.quaranor.vfx.VorathyxPhotonEffects;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.saveddata.WeatherData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server-side behaviour of the staff abilities. */
public final class StaffEffects {

    /**
     * Raycast distance for aimedPoint; it also caps the lance, since its length is limited to the
     * distance to the hit point.
     */
    private static final double AIM_REACH = 48.0;

    private static final double MAELSTROM_RADIUS = 14.0;
    private static final double MAELSTROM_PULL = 0.34;
    private static final double MAELSTROM_LIFT = 0.09;
    private static final float MAELSTROM_DAMAGE = 5.0F;

    private static final double SURGE_RANGE = 34.0;
    private static final double SURGE_HALF_WIDTH = 6.0;
    private static final double SURGE_PUSH = 4.4;
    private static final double SURGE_LIFT = 1.45;
    private static final float SURGE_DAMAGE = 7.0F;

    private static final float LANCE_LENGTH = 48.0F;
    private static final double LANCE_HALF_WIDTH = 2.2;
    private static final double LANCE_PUSH = 4.6;
    private static final double LANCE_LIFT = 1.4;
    private static final float LANCE_DAMAGE = 9.0F;

    /**
     * 24000 ticks is twenty minutes at the standard twenty ticks per second.
     */
    private static final int TEMPEST_TICKS = 24000;

    private StaffEffects() {
    }

    /** Casts the spell; true when it actually did something. */
    public static boolean cast(ServerLevel level, Player caster, StaffAbility ability) {
        // Eye position and look vector are read once and shared by whichever spell runs.
        Vec3 eye = caster.getEyePosition();
        Vec3 look = caster.getLookAngle();
        return switch (ability) {
            case MAELSTROM -> maelstrom(level, caster, aimedPoint(level, caster, eye, look));
            case TIDAL_SURGE -> surge(level, caster, eye, look);
            case ABYSSAL_LANCE -> lance(level, caster, eye, look);
            case TEMPEST -> tempest(level, caster);
        };
    }

    /** Starts a thunderstorm lasting twenty minutes. */
    private static boolean tempest(ServerLevel level, Player caster) {
        WeatherData weather = level.getWeatherData();
        // Zeroing the clear-weather time lets the rain and thunder timers take effect at once.
        weather.setClearWeatherTime(0);
        weather.setRainTime(TEMPEST_TICKS);
        weather.setThunderTime(TEMPEST_TICKS);
        weather.setRaining(true);
        weather.setThundering(true);

        VorathyxPhotonEffects.waterTornado(level, caster.position().add(0.0, 24.0, 0.0));
        level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 4.0F, 0.7F);
        return true;
    }

    /** Pushes the target and, for server players, sends the new motion to their client. */
    private static void shove(ServerLevel level, LivingEntity target, double x, double y, double z) {
        target.push(x, y, z);
        // Players' movement is controlled by their own client, so without this packet a pushed
        // player would not feel the knockback.
        if (target instanceof ServerPlayer serverPlayer) {
            serverPlayer.connection.send(new ClientboundSetEntityMotionPacket(serverPlayer));
        }
    }

    private static Vec3 aimedPoint(ServerLevel level, Player caster, Vec3 eye, Vec3 look) {
        Vec3 reach = eye.add(look.scale(AIM_REACH));
        BlockHitResult hit = level.clip(new ClipContext(eye, reach,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // On a miss the point is the full 48-block endpoint in open air; on a hit it is the block
        // surface.
        return hit.getType() == HitResult.Type.MISS ? reach : hit.getLocation();
    }

    /** A tornado at the aimed point that pulls nearby entities towards its centre. */
    private static boolean maelstrom(ServerLevel level, Player caster, Vec3 centre) {
        VorathyxPhotonEffects.waterTornado(level, centre);

        // The box is a 28-block cube around the centre, and the horizontal check below trims it to
        // a cylinder with no height limit inside the box.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(centre, centre).inflate(MAELSTROM_RADIUS),
                living -> living != caster && living.isAlive())) {
            Vec3 toCentre = centre.subtract(target.position());
            // The 1.5 floor avoids dividing by a near-zero distance when a target stands on the
            // centre.
            double distance = Math.max(1.5, toCentre.horizontalDistance());
            if (distance > MAELSTROM_RADIUS) {
                continue;
            }
            // pull grows towards the rim, lift grows towards the centre
            double pull = MAELSTROM_PULL * (0.45 + 0.55 * (distance / MAELSTROM_RADIUS));
            shove(level, target,
                    toCentre.x / distance * pull,
                    MAELSTROM_LIFT * (1.0 - distance / MAELSTROM_RADIUS),
                    toCentre.z / distance * pull);
            // Every target inside the radius takes the same 5 damage, regardless of its distance.
            target.hurtServer(level, level.damageSources().indirectMagic(caster, caster), MAELSTROM_DAMAGE);
        }

        level.playSound(null, centre.x, centre.y, centre.z,
                SoundEvents.CONDUIT_DEACTIVATE, SoundSource.PLAYERS, 2.4F, 0.62F);
        return true;
    }

    /** A wave rolling out along the horizontal look direction, knocking targets in its path forward. */
    private static boolean surge(ServerLevel level, Player caster, Vec3 eye, Vec3 look) {
        // The look vector is flattened, so aiming straight up or down leaves no horizontal
        // direction and the spell returns false with no effects or sound.
        Vec3 forward = new Vec3(look.x, 0.0, look.z);
        if (forward.lengthSqr() < 1.0e-6) {
            return false;
        }
        forward = forward.normalize();
        // The wave starts two blocks ahead of the caster's feet.
        Vec3 origin = caster.position().add(forward.scale(2.0));

        VorathyxPhotonEffects.tsunami(level, origin, forward, 0, 40);
        VorathyxPhotonEffects.tsunamiCrest(level, origin, forward);

        // The forward vector rotated 90 degrees horizontally, used to measure sideways offset.
        Vec3 side = new Vec3(-forward.z, 0.0, forward.x);
        Vec3 reach = origin.add(forward.scale(SURGE_RANGE));
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(origin, reach).inflate(SURGE_HALF_WIDTH, 4.0, SURGE_HALF_WIDTH),
                living -> living != caster && living.isAlive())) {
            Vec3 offset = target.position().subtract(origin);
            double along = offset.dot(forward);
            // The surviving targets lie in a strip 34 blocks long and 12 wide; the box's vertical
            // inflation of 4 is the only height limit.
            if (along < 0.0 || along > SURGE_RANGE || Math.abs(offset.dot(side)) > SURGE_HALF_WIDTH) {
                continue;
            }
            // Every target gets the same push (4.4 horizontal, 1.45 up), however far along the
            // strip it is.
            shove(level, target, forward.x * SURGE_PUSH, SURGE_LIFT, forward.z * SURGE_PUSH);
            target.hurtServer(level, level.damageSources().indirectMagic(caster, caster), SURGE_DAMAGE);
        }

        level.playSound(null, origin.x, origin.y, origin.z,
                SoundEvents.GENERIC_SPLASH, SoundSource.PLAYERS, 2.6F, 0.7F);
        return true;
    }

    /** A water beam along the aim, damaging and knocking back what it passes through. */
    private static boolean lance(ServerLevel level, Player caster, Vec3 eye, Vec3 look) {
        // A zero look vector falls back to +Z so normalize is never applied to a zero vector.
        Vec3 direction = look.lengthSqr() < 1.0e-6 ? new Vec3(0.0, 0.0, 1.0) : look.normalize();
        // the beam stops at the first block in the way
        Vec3 aim = aimedPoint(level, caster, eye, direction);
        // The beam runs to the first block hit, and never past 48 blocks.
        float length = (float) Math.min(LANCE_LENGTH, eye.distanceTo(aim));

        VorathyxPhotonEffects.waterBeam(level, eye, direction, length);

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(eye, eye.add(direction.scale(length))).inflate(LANCE_HALF_WIDTH),
                living -> living != caster && living.isAlive())) {
            // Unlike the other spells, this measures from the target's bounding-box centre, not
            // its feet.
            Vec3 toCentre = target.getBoundingBox().getCenter().subtract(eye);
            double along = toCentre.dot(direction);
            if (along < 0.0 || along > length) {
                continue;
            }
            // Perpendicular distance from the beam axis, limiting hits to a cylinder 2.2 blocks in
            // radius.
            if (toCentre.subtract(direction.scale(along)).length() > LANCE_HALF_WIDTH) {
                continue;
            }
            target.hurtServer(level, level.damageSources().indirectMagic(caster, caster), LANCE_DAMAGE);
            // The vertical push is direction.y × 1.4 + 0.75: a level aim gives 0.75 up, while
            // aiming straight down gives −0.65.
            shove(level, target, direction.x * LANCE_PUSH, direction.y * LANCE_LIFT + 0.75,
                    direction.z * LANCE_PUSH);
        }

        level.playSound(null, eye.x, eye.y, eye.z,
                SoundEvents.CONDUIT_ATTACK_TARGET, SoundSource.PLAYERS, 2.2F, 1.05F);
        return true;
    }
}
