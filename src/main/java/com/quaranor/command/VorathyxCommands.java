/*
 * Registers the /abyssal_ocean command tree for gamemaster-level sources and implements each
 * subcommand: travel into and out of the Abyssal Ocean dimension, summoning its single Vorathyx
 * guardian, forcing nearby guardians to engage, change stage or attack, and test spawns of
 * tornado, tsunami and beam effects. Every handler first requires a player source and throws the
 * syntax exception otherwise. The returned int is the command result: 1 on success, 0 on failure,
 * and the guardian count for engage. setStage and forceAttack share firstGuardianInRange, which
 * sends the failure message itself and returns null.
 */
package com.quaranor.command;

import com.quaranor.entity.VorathyxEntity;
import com.quaranor.vfx.VorathyxPhotonEffects;
import com.quaranor.world.AbyssalOceanTemple;
import com.quaranor.world.ModDimensions;
import com.quaranor.world.VorathyxSingletonSavedData;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class VorathyxCommands {
    private VorathyxCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The numeric codes passed to forceAttack are 1, 2, 3, 4 and 6, and they go unchanged to
        // the entity's forceAttackForTesting. The stage argument is limited to 0–4. test_beam with
        // no argument uses the maximum length of 180, and with an argument accepts 8–180.
        dispatcher.register(Commands.literal("abyssal_ocean")
                .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                .then(Commands.literal("enter")
                        .executes(context -> enter(context.getSource())))
                .then(Commands.literal("leave")
                        .executes(context -> leave(context.getSource())))
                .then(Commands.literal("summon_vorathyx")
                        .executes(context -> summonVorathyx(context.getSource())))
                .then(Commands.literal("test_tornado")
                        .executes(context -> testTornado(context.getSource())))
                .then(Commands.literal("engage")
                        .executes(context -> engage(context.getSource())))
                .then(Commands.literal("stage")
                        .then(Commands.argument("broken", IntegerArgumentType.integer(0, 4))
                                .executes(context -> setStage(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "broken")))))
                .then(Commands.literal("attack")
                        .then(Commands.literal("tornado")
                                .executes(context -> forceAttack(context.getSource(), 1)))
                        .then(Commands.literal("beam")
                                .executes(context -> forceAttack(context.getSource(), 2)))
                        .then(Commands.literal("tsunami")
                                .executes(context -> forceAttack(context.getSource(), 3)))
                        .then(Commands.literal("bite")
                                .executes(context -> forceAttack(context.getSource(), 4)))
                        .then(Commands.literal("roar")
                                .executes(context -> forceAttack(context.getSource(), 6))))
                .then(Commands.literal("test_tsunami")
                        .executes(context -> testTsunami(context.getSource())))
                .then(Commands.literal("test_beam")
                        .executes(context -> testBeam(context.getSource(), 180.0F))
                        .then(Commands.argument("length", FloatArgumentType.floatArg(8.0F, 180.0F))
                                .executes(context -> testBeam(
                                        context.getSource(),
                                        FloatArgumentType.getFloat(context, "length"))))));
    }

    private static int enter(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = source.getServer().getLevel(ModDimensions.ABYSSAL_OCEAN);
        if (level == null) {
            source.sendFailure(Component.literal("The Abyssal Ocean dimension is unavailable."));
            return 0;
        }

        // Arrives at a fixed point facing yaw −90, with no relative movement flags.
        player.teleportTo(level, 0.5, 97.05, 0.5,
                Set.of(), -90.0F, 0.0F, false);
        // The arrival preparation runs only when the temple code reports the player needs it; the
        // success message is sent either way.
        if (AbyssalOceanTemple.playerNeedsArrivalUpgrade(player)) {
            AbyssalOceanTemple.preparePlayerArrival(level, player);
        }
        source.sendSuccess(() -> Component.literal("Entered the Abyssal Ocean at the ancient tide sanctuary. "
                + "Water Breathing and Night Vision applied for 30 minutes."), false);
        return 1;
    }

    private static int leave(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel overworld = source.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            // Fails with result 0 and no message to the player.
            return 0;
        }

        // Only X and Z of this position are used. The Y comes from the overworld heightmap at the
        // player's current column, whose chunk is loaded first: an unloaded column has no height.
        BlockPos pos = BlockPos.containing(player.getX(), 0, player.getZ());
        overworld.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        int surfaceY = overworld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                pos.getX(), pos.getZ()) + 1;
        player.teleportTo(overworld, player.getX(), surfaceY, player.getZ(), Set.of(),
                player.getYRot(), player.getXRot(), false);
        // Clears any velocity the player had when leaving, so it is not applied on arrival.
        player.setDeltaMovement(0.0, 0.0, 0.0);
        source.sendSuccess(() -> Component.literal("Returned to the Overworld."), false);
        return 1;
    }

    private static int summonVorathyx(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = player.level();
        if (level.dimension() != ModDimensions.ABYSSAL_OCEAN) {
            source.sendFailure(Component.literal("Vorathyx can only be summoned in the Abyssal Ocean."));
            return 0;
        }

        VorathyxSingletonSavedData data = VorathyxSingletonSavedData.get(level);
        // A slain guardian blocks every later summon in this level's saved data.
        if (data.isSlain()) {
            source.sendFailure(Component.literal("Vorathyx has already been killed. There is only one, and this ocean is its grave."));
            return 0;
        }

        // Runs before the hasGuardian check, so any release it makes is seen by that check.
        data.releaseIfOrphaned(level);
        if (data.hasGuardian()) {
            source.sendFailure(Component.literal("The Abyssal Ocean already has its one Vorathyx guardian."));
            return 0;
        }

        // The temple is generated first because the guardian is placed into it.
        AbyssalOceanTemple.ensureGenerated(level);
        if (!AbyssalOceanTemple.ensureGuardian(level)) {
            source.sendFailure(Component.literal("Vorathyx could not enter its temple orbit."));
            return 0;
        }
        // true broadcasts the summon to other operators as well.
        source.sendSuccess(() -> Component.literal("Summoned Vorathyx on the ancient sanctuary orbit."), true);
        return 1;
    }

    private static int engage(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Force every living guardian nearby to engage the command's player directly.
        List<VorathyxEntity> guardians = player.level().getEntitiesOfClass(
                VorathyxEntity.class, player.getBoundingBox().inflate(512.0), LivingEntity::isAlive);
        if (guardians.isEmpty()) {
            source.sendFailure(Component.literal("No living Vorathyx within 512 blocks. Use summon_vorathyx first."));
            return 0;
        }
        for (VorathyxEntity guardian : guardians) {
            guardian.forceEngage(player);
        }
        source.sendSuccess(() -> Component.literal("The leviathan has taken notice. Body sections open in cycles -- wait for the exposed stage, then strike it."), false);
        // The result counts the engaged guardians. For example, two guardians in range return 2.
        return guardians.size();
    }

    private static int testTsunami(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Vec3 look = player.getLookAngle();
        // Only the horizontal part of the look vector is used. Looking straight up or down gives a
        // zero vector, which falls back to +Z.
        Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
        if (horizontal.lengthSqr() < 0.000001) {
            horizontal = new Vec3(0.0, 0.0, 1.0);
        }
        Vec3 direction = horizontal.normalize();
        // The tsunami starts 12 blocks ahead, at foot height.
        Vec3 origin = player.position().add(direction.scale(12.0));

        VorathyxPhotonEffects.tsunami(player.level(), origin, direction, 0, 60);
        VorathyxPhotonEffects.tsunamiCrest(player.level(), origin, direction);
        source.sendSuccess(() -> Component.literal("Threw a tsunami front along your facing."), false);
        return 1;
    }

    private static int testTornado(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Vec3 look = player.getLookAngle();
        Vec3 horizontal = new Vec3(look.x, 0.0, look.z);
        if (horizontal.lengthSqr() < 0.000001) {
            horizontal = new Vec3(0.0, 0.0, 1.0);
        }
        // The target is 40 blocks ahead horizontally. Its Y is the dimension's fixed surface in
        // the ocean and the world-surface heightmap at that column anywhere else.
        Vec3 target = player.position().add(horizontal.normalize().scale(40.0));
        double y;
        if (player.level().dimension() == ModDimensions.ABYSSAL_OCEAN) {
            y = ModDimensions.ABYSSAL_OCEAN_SURFACE_Y;
        } else {
            y = player.level().getHeight(Heightmap.Types.WORLD_SURFACE,
                    Mth.floor(target.x), Mth.floor(target.z));
        }
        Vec3 spawnPos = new Vec3(target.x, y, target.z);
        VorathyxPhotonEffects.waterTornado(player.level(), spawnPos);
        source.sendSuccess(() -> Component.literal("Spawned the full 3D Blender tornado 40 blocks ahead."), false);
        return 1;
    }

    private static int testBeam(CommandSourceStack source, float maximumLength) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Vec3 direction = player.getLookAngle();
        if (direction.lengthSqr() < 0.000001) {
            direction = new Vec3(0.0, 0.0, 1.0);
        } else {
            direction = direction.normalize();
        }
        // Starts 8 blocks past the eyes along the full 3D look direction.
        Vec3 origin = player.getEyePosition().add(direction.scale(8.0));
        Vec3 desiredEnd = origin.add(direction.scale(maximumLength));
        ClipContext context = new ClipContext(
                origin, desiredEnd, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player);
        HitResult hit = player.level().clip(context);
        // On a hit the beam stops 0.35 short of the hit point, with a minimum of 1. For example, a
        // wall 50 blocks away gives 49.65; a miss uses the full maximum.
        float length = hit.getType() == HitResult.Type.MISS
                ? maximumLength : (float) Math.max(1.0, origin.distanceTo(hit.getLocation()) - 0.35);
        VorathyxPhotonEffects.waterBeam(player.level(), origin, direction, length);
        source.sendSuccess(() -> Component.literal(
                "Spawned the complete shader-free 3D water beam. Use this command, not /fx, to test the composite attack."), false);
        return 1;
    }

    private static VorathyxEntity firstGuardianInRange(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        java.util.List<VorathyxEntity> guardians = player.level().getEntitiesOfClass(
                VorathyxEntity.class, player.getBoundingBox().inflate(512.0), LivingEntity::isAlive);
        if (guardians.isEmpty()) {
            source.sendFailure(Component.literal("No living Vorathyx within 512 blocks. Use summon_vorathyx first."));
            return null;
        }
        // Uses whichever guardian the entity query lists first.
        return guardians.get(0);
    }

    private static int setStage(CommandSourceStack source, int broken) throws CommandSyntaxException {
        VorathyxEntity guardian = firstGuardianInRange(source);
        if (guardian == null) {
            return 0;
        }
        guardian.setStageForTesting(broken);
        source.sendSuccess(() -> Component.literal(
                "Vorathyx set to stage " + (broken + 1) + " of 5: " + broken + " body section(s) broken."), true);
        return 1;
    }

    private static int forceAttack(CommandSourceStack source, int attack) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        VorathyxEntity guardian = firstGuardianInRange(source);
        if (guardian == null) {
            return 0;
        }
        // The guardian is forced to engage this player before the attack, and the attack is aimed
        // at the player's eye position.
        guardian.forceEngage(player);
        guardian.forceAttackForTesting(attack, player.getEyePosition());
        source.sendSuccess(() -> Component.literal("Vorathyx attacks."), true);
        return 1;
    }
}
