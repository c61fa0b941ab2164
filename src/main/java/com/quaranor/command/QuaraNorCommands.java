/*
 * Registers the /quaranor command tree and handles each subcommand with a static method. The
 * handlers report on, edit or stage test scenarios for Velociraptor, Tyrannosaurus and
 * Brachiosaurus entities, and report on or generate the prehistoric island. Most handlers first
 * resolve the executing player; a non-player source gets a failure message and a result of 0. They
 * then work inside the player's level, searching boxes centred on the player. Scenario builders
 * place entities on rings or at fixed offsets, snap them to the surface heightmap, usually
 * finalize them and make them persistent, then add them and set hunger, stamina or targets. The
 * shared helpers spawnRaptorPack and spawnAdultRex do this for raptor packs and adult T. rexes.
 * The island show, force and teleport handlers read the overworld's saved island data, and each
 * handler returns a count of entities affected or spawned, or 1 or 0, as the Brigadier result.
 */
package com.quaranor.command;

import com.quaranor.entity.BrachiosaurusEntity;
import com.quaranor.entity.TyrannosaurusEggEntity;
import com.quaranor.entity.TyrannosaurusEntity;
import com.quaranor.entity.VelociraptorEggEntity;
import com.quaranor.entity.VelociraptorEntity;
import com.quaranor.registry.ModEntities;
import com.quaranor.world.ecosystem.EcosystemCoordinator;
import com.quaranor.world.island.IslandEcosystemBalancer;
import com.quaranor.world.island.PrehistoricIslandManager;
import com.quaranor.world.island.PrehistoricIslandSavedData;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Holds only static members. register wires the command tree, and every other method is a handler
 * or a spawn helper reached from those handlers. There is no per-instance state, so nothing
 * carries over between invocations except what is written into the world.
 */
public final class QuaraNorCommands {
    /**
     * The constructor is private and empty so the class cannot be instantiated; callers use the
     * static register method directly.
     */
    private QuaraNorCommands() {
    }

    /**
     * Registers /quaranor and its subcommands. Read-only reports (island, the *_debug
     * commands, ecosystem_balance) are open to every source. Anything that spawns, removes or
     * edits entities, forces generation or teleports requires LEVEL_GAMEMASTERS. Brigadier bounds
     * the integer arguments before any handler runs: 0..100 for hunger, thirst and stamina, and
     * 1..12 for the raptor-versus-T. rex pack size.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // All subcommands hang off the single quaranor literal as siblings. A requires predicate
        // on a literal hides that branch, including its argument child, from sources below
        // game-master level, so they can neither run it nor get it suggested. Argument nodes parse
        // and range-check the integer before the handler sees it, so handlers never re-check the
        // bounds themselves.
        dispatcher.register(Commands.literal("quaranor")
                .then(Commands.literal("island")
                        .executes(context -> showIsland(context.getSource())))
                .then(Commands.literal("force_island")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> forceIsland(context.getSource())))
                .then(Commands.literal("teleport_island")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> teleportIsland(context.getSource())))
                .then(Commands.literal("raptor_debug")
                        .executes(context -> raptorDebug(context.getSource())))
                .then(Commands.literal("raptor_pack_debug")
                        .executes(context -> raptorPackDebug(context.getSource())))
                .then(Commands.literal("clear_predator_test_area")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> clearPredatorTestArea(context.getSource())))
                .then(Commands.literal("brachiosaurus_debug")
                        .executes(context -> brachiosaurusDebug(context.getSource())))
                .then(Commands.literal("brachiosaurus_set_hunger")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .then(Commands.argument("value", IntegerArgumentType.integer(0, 100))
                                .executes(context -> setNearestBrachiosaurusHunger(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "value")))))
                .then(Commands.literal("brachiosaurus_set_thirst")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .then(Commands.argument("value", IntegerArgumentType.integer(0, 100))
                                .executes(context -> setNearestBrachiosaurusThirst(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "value")))))
                .then(Commands.literal("spawn_test_brachiosaurus_herd_survival")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestBrachiosaurusHerdSurvival(context.getSource())))
                .then(Commands.literal("spawn_test_brachiosaurus_calf_defence")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestBrachiosaurusCalfDefence(context.getSource())))
                .then(Commands.literal("ecosystem_debug")
                        .executes(context -> ecosystemDebug(context.getSource())))
                .then(Commands.literal("ecosystem_balance")
                        .executes(context -> ecosystemBalance(context.getSource())))
                .then(Commands.literal("brachiosaurus_zones")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> brachiosaurusZones(context.getSource())))
                .then(Commands.literal("spawn_test_raptor_baseline")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestRaptorBaseline(context.getSource())))
                .then(Commands.literal("spawn_test_raptor_circle")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestRaptorCircle(context.getSource())))
                .then(Commands.literal("spawn_test_player_stalk")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestPlayerStalk(context.getSource())))
                .then(Commands.literal("spawn_test_player_pin")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestPlayerPin(context.getSource())))
                .then(Commands.literal("spawn_test_player_chase_pin")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestPlayerChasePin(context.getSource())))
                .then(Commands.literal("spawn_test_large_latch")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestLargeLatch(context.getSource())))
                .then(Commands.literal("spawn_test_large_latch_pair")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestLargeLatchPair(context.getSource())))
                .then(Commands.literal("spawn_test_weak_pin")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestWeakPin(context.getSource())))
                .then(Commands.literal("spawn_test_active_brach_latch")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestActiveBrachLatch(context.getSource())))
                .then(Commands.literal("spawn_test_raptor_territory")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestRaptorTerritory(context.getSource())))
                .then(Commands.literal("raptor_set_hunger")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .then(Commands.argument("value", IntegerArgumentType.integer(0, 100))
                                .executes(context -> setNearestRaptorHunger(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "value")))))
                .then(Commands.literal("raptor_set_stamina")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .then(Commands.argument("value", IntegerArgumentType.integer(0, 100))
                                .executes(context -> setNearestRaptorStamina(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "value")))))
                .then(Commands.literal("spawn_test_pack_life")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestPackLife(context.getSource())))
                .then(Commands.literal("spawn_test_rival_packs")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestRivalPacks(context.getSource())))
                .then(Commands.literal("spawn_test_juvenile_school")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestJuvenileSchool(context.getSource())))
                .then(Commands.literal("spawn_test_friendly_pack")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestFriendlyPack(context.getSource())))
                .then(Commands.literal("tyrannosaurus_debug")
                        .executes(context -> tyrannosaurusDebug(context.getSource())))
                .then(Commands.literal("tyrannosaurus_zones")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> tyrannosaurusZones(context.getSource())))
                .then(Commands.literal("tyrannosaurus_set_hunger")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .then(Commands.argument("value", IntegerArgumentType.integer(0, 100))
                                .executes(context -> setNearestTyrannosaurusHunger(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "value")))))
                .then(Commands.literal("tyrannosaurus_set_stamina")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .then(Commands.argument("value", IntegerArgumentType.integer(0, 100))
                                .executes(context -> setNearestTyrannosaurusStamina(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "value")))))
                .then(Commands.literal("spawn_test_tyrannosaurus_hunt")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestTyrannosaurusHunt(context.getSource())))
                .then(Commands.literal("spawn_test_tyrannosaurus_apex")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestTyrannosaurusApex(context.getSource())))
                .then(Commands.literal("spawn_test_basic_feeding")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestBasicFeeding(context.getSource())))
                .then(Commands.literal("spawn_test_tyrannosaurus_grab")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestTyrannosaurusGrab(context.getSource())))
                .then(Commands.literal("spawn_test_tyrannosaurus_brachiosaurus")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestTyrannosaurusBrachiosaurus(context.getSource())))
                .then(Commands.literal("spawn_test_tyrannosaurus_raptors")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestTyrannosaurusRaptors(context.getSource())))
                .then(Commands.literal("spawn_test_raptor_vs_trex")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .then(Commands.argument("count", IntegerArgumentType.integer(1, 12))
                                .executes(context -> spawnTestRaptorVsTyrannosaurus(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "count")))))
                .then(Commands.literal("spawn_test_tyrannosaurus_family")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestTyrannosaurusFamily(context.getSource())))
                .then(Commands.literal("spawn_test_tyrannosaurus_rival")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestTyrannosaurusRival(context.getSource())))
                .then(Commands.literal("spawn_test_tyrannosaurus_egg_hatch")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestTyrannosaurusEggHatch(context.getSource())))
                .then(Commands.literal("spawn_test_ecosystem")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestEcosystem(context.getSource())))
                .then(Commands.literal("spawn_test_ecosystem_survival")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestEcosystemSurvival(context.getSource())))
                .then(Commands.literal("spawn_test_carcass_competition")
                        .requires(source -> Commands.LEVEL_GAMEMASTERS.check(source.permissions()))
                        .executes(context -> spawnTestCarcassCompetition(context.getSource()))));
    }

    /**
     * Reports the single nearest living Velociraptor. The search region is the player's bounding
     * box grown by 40 on every side, so a match lies within 40 blocks on each axis. Among matches,
     * the smallest squared distance wins, which gives the same order as true distance without a
     * square root. Returns 1 when the line is sent, and 0 when the source is not a player or
     * nothing is found.
     */
    private static int raptorDebug(CommandSourceStack source) {
        ServerPlayer player;
        // getPlayerOrException throws for a console, command block or any other non-player source.
        // Most handlers here catch that, send the same failure text and return 0, so Brigadier
        // records the command as unsuccessful.
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        VelociraptorEntity nearest = player.level().getEntitiesOfClass(
                        VelociraptorEntity.class,
                        player.getBoundingBox().inflate(40.0),
                        LivingEntity::isAlive)
                .stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
        if (nearest == null) {
            source.sendFailure(Component.literal("No Velociraptor within 40 blocks."));
            return 0;
        }
        // Locale.ROOT keeps the decimal separator a dot whatever the server's default locale, so a
        // genetic quality of 0.875 prints as 0.88 rather than 0,88. The false argument sends the
        // line only to the caller and does not broadcast it to operators.
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "%s | age=%s origin=%s genetics=%.2f %s",
                nearest.getDisplayName().getString(),
                nearest.isBaby() ? "INFANT" : "ADULT",
                nearest.getLifeOriginName(),
                nearest.getGeneticQuality(),
                nearest.debugSummary())), false);
        return 1;
    }

    /**
     * Lists up to twelve living Velociraptors inside a 96-block box, nearest first: a header line,
     * then one line per raptor. The return value is the number listed. For example, 20 raptors in
     * range give the header "showing 12 of 20" and a result of 12.
     */
    private static int raptorPackDebug(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        List<VelociraptorEntity> raptors = player.level().getEntitiesOfClass(
                VelociraptorEntity.class,
                player.getBoundingBox().inflate(96.0),
                LivingEntity::isAlive);
        // Sorting before the empty check is harmless because sorting an empty list does nothing.
        // The order decides which raptors fall into the first twelve shown.
        raptors.sort(Comparator.comparingDouble(player::distanceToSqr));
        if (raptors.isEmpty()) {
            source.sendFailure(Component.literal("No Velociraptors within 96 blocks."));
            return 0;
        }

        int shown = Math.min(raptors.size(), 12);
        source.sendSuccess(() -> Component.literal(
                "Raptor pack debug: showing " + shown + " of " + raptors.size() + " nearby living raptors."), false);
        for (int index = 0; index < shown; index++) {
            VelociraptorEntity raptor = raptors.get(index);
            // display and distance are fresh locals on each pass, so each message lambda captures
            // that iteration's values; index changes every pass and could not be captured. display
            // is 1-based and zero-padded by %02d, so the third raptor prints as #03.
            int display = index + 1;
            // The square root is taken only here, for the printed value. The list was sorted on
            // squared distances, which order the raptors the same way.
            double distance = Math.sqrt(player.distanceToSqr(raptor));
            source.sendSuccess(() -> Component.literal(String.format(
                    Locale.ROOT, "#%02d distance=%.1f | %s", display, distance, raptor.debugSummary())), false);
        }
        return shown;
    }


    /**
     * Discards every Velociraptor, Tyrannosaurus and Brachiosaurus whose box meets a 160-block box
     * around the player. Unlike the debug lookups, there is no isAlive filter, so dying entities
     * are removed as well. discard removes an entity directly rather than killing it. Returns the
     * combined total removed, which is also the Brigadier result.
     */
    private static int clearPredatorTestArea(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        int removed = 0;
        // The three loops share one running counter, so the message reports the sum. For example,
        // 4 raptors, 1 T. rex and 2 Brachiosaurus give 7.
        for (VelociraptorEntity raptor : player.level().getEntitiesOfClass(
                VelociraptorEntity.class, player.getBoundingBox().inflate(160.0))) {
            raptor.discard();
            removed++;
        }
        for (TyrannosaurusEntity rex : player.level().getEntitiesOfClass(
                TyrannosaurusEntity.class, player.getBoundingBox().inflate(160.0))) {
            rex.discard();
            removed++;
        }
        for (BrachiosaurusEntity brachiosaurus : player.level().getEntitiesOfClass(
                BrachiosaurusEntity.class, player.getBoundingBox().inflate(160.0))) {
            brachiosaurus.discard();
            removed++;
        }
        // A lambda may capture only effectively final locals, and removed is incremented above, so
        // a final copy is made for the message supplier.
        final int finalRemoved = removed;
        // Passing true lets the server also broadcast the result to operators, as the spawn and
        // removal handlers do. The read-only reports pass false.
        source.sendSuccess(() -> Component.literal(
                "Removed " + finalRemoved + " predator-test dinosaurs within 160 blocks."), true);
        return removed;
    }


    /**
     * Counts living raptors inside a 96-block box, but living T. rexes and Brachiosaurus inside
     * 128-block boxes, so the three counts cover different areas. It then appends
     * EcosystemCoordinator's description for a 128-block radius. Returns 1 whenever the source is
     * a player.
     */
    private static int ecosystemDebug(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        int raptors = level.getEntitiesOfClass(VelociraptorEntity.class,
                player.getBoundingBox().inflate(96.0), LivingEntity::isAlive).size();
        int trex = level.getEntitiesOfClass(TyrannosaurusEntity.class,
                player.getBoundingBox().inflate(128.0), LivingEntity::isAlive).size();
        int brachiosaurus = level.getEntitiesOfClass(BrachiosaurusEntity.class,
                player.getBoundingBox().inflate(128.0), LivingEntity::isAlive).size();
        String nearest = EcosystemCoordinator.describeNearest(level, player.position(), 128.0);
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "ecosystem nearby: trex=%d raptors=%d brachiosaurus=%d | %s",
                trex, raptors, brachiosaurus, nearest)), false);
        // This island lookup uses the player's current level, unlike ecosystem_balance, which
        // reads the overworld. The balancer report is added only when that data is located and at
        // PHASE_COMPLETE; otherwise the command still succeeds with just the first line.
        PrehistoricIslandSavedData island = PrehistoricIslandManager.data(level);
        if (island.isLocated() && island.phase() == PrehistoricIslandSavedData.PHASE_COMPLETE) {
            source.sendSuccess(() -> Component.literal(IslandEcosystemBalancer.describe(level, island)), false);
        }
        return 1;
    }

    /**
     * Needs no player. It reads the overworld's island data and prints the balancer's description
     * only when the island is both located and at PHASE_COMPLETE. No location, or any earlier
     * phase, gives a failure and a result of 0.
     */
    private static int ecosystemBalance(CommandSourceStack source) {
        ServerLevel level = source.getServer().overworld();
        PrehistoricIslandSavedData island = PrehistoricIslandManager.data(level);
        if (!island.isLocated() || island.phase() != PrehistoricIslandSavedData.PHASE_COMPLETE) {
            source.sendFailure(Component.literal("The prehistoric island is not fully generated."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(IslandEcosystemBalancer.describe(level, island)), false);
        return 1;
    }

    /**
     * Prints one dense status line for the nearest living Brachiosaurus inside a 64-block box.
     * Pressures and herd averages are multiplied by 100 and printed with %.0f%%, so a hunger
     * pressure of 0.42 shows as hunger=42%. The doubled %% emits a literal percent sign.
     */
    private static int brachiosaurusDebug(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        BrachiosaurusEntity nearest = player.level().getEntitiesOfClass(
                        BrachiosaurusEntity.class,
                        player.getBoundingBox().inflate(64.0),
                        LivingEntity::isAlive)
                .stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
        if (nearest == null) {
            source.sendFailure(Component.literal("No Brachiosaurus within 64 blocks."));
            return 0;
        }
        // Only the first eight characters of the herd UUID's string form are shown, which is its
        // first hyphen-separated group. getHerdId must not be null here, because toString is
        // called on it directly.
        String herdId = nearest.getHerdId().toString().substring(0, 8);
        source.sendSuccess(() -> Component.literal(String.format(Locale.ROOT,
                "%s | age=%s priority=%s state=%s role=%s herd=%s adults=%d calves=%d alarm=%.2f calfThreat=%s guards=%d nearestAdult=%.1f hunger=%.0f%% thirst=%.0f%% herdNeed=%.0f/%.0f%% starving=%d dehydrated=%d health=%.0f/%.0f",
                nearest.getDisplayName().getString(),
                nearest.isBaby() ? "CALF" : "ADULT",
                nearest.getActiveAiPriority(),
                nearest.getBehaviorState(),
                nearest.getHerdRole(),
                herdId,
                nearest.getHerdAdultCount(),
                nearest.getHerdCalfCount(),
                nearest.getHerdAlarm(),
                nearest.isCalfThreatActive(),
                nearest.nearbyProtectiveAdults(),
                nearest.distanceToNearestAdult(),
                nearest.getHungerPressure() * 100.0f,
                nearest.getThirstPressure() * 100.0f,
                nearest.getHerdAverageHunger() * 100.0f,
                nearest.getHerdAverageThirst() * 100.0f,
                nearest.getStarvationTicks(),
                nearest.getDehydrationTicks(),
                nearest.getHealth(),
                nearest.getMaxHealth())), false);
        return 1;
    }

    /**
     * Shared lookup for the two Brachiosaurus setters. It returns null both when the source is not
     * a player and when no living Brachiosaurus is in range, and it sends no message itself.
     * Callers therefore report one "none within range" failure for either case.
     */
    private static BrachiosaurusEntity nearestBrachiosaurus(CommandSourceStack source, double range) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            return null;
        }
        return player.level().getEntitiesOfClass(
                        BrachiosaurusEntity.class,
                        player.getBoundingBox().inflate(range),
                        LivingEntity::isAlive)
                .stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
    }

    /**
     * percent arrives already limited to 0..100 by the argument node. It is passed to
     * setHungerPercent unchanged and echoed in the reply. Returns 1 on success and 0 when no
     * target is found.
     */
    private static int setNearestBrachiosaurusHunger(CommandSourceStack source, int percent) {
        BrachiosaurusEntity nearest = nearestBrachiosaurus(source, 64.0);
        if (nearest == null) {
            source.sendFailure(Component.literal("No Brachiosaurus within 64 blocks."));
            return 0;
        }
        nearest.setHungerPercent(percent);
        source.sendSuccess(() -> Component.literal("Nearest Brachiosaurus hunger set to "
                + percent + "% capacity used."), false);
        return 1;
    }

    /**
     * Thirst version of the hunger setter, with the same 64-block lookup and the same 0..100
     * argument bound.
     */
    private static int setNearestBrachiosaurusThirst(CommandSourceStack source, int percent) {
        BrachiosaurusEntity nearest = nearestBrachiosaurus(source, 64.0);
        if (nearest == null) {
            source.sendFailure(Component.literal("No Brachiosaurus within 64 blocks."));
            return 0;
        }
        nearest.setThirstPercent(percent);
        source.sendSuccess(() -> Component.literal("Nearest Brachiosaurus thirst set to "
                + percent + "% capacity used."), false);
        return 1;
    }

    /**
     * Turns on the body-zone overlay for the nearest living Brachiosaurus inside a 96-block box.
     * The 240 passed to enableBodyZoneDebug equals the 12 seconds in the message at the standard
     * 20 ticks per second, so the two must change together.
     */
    private static int brachiosaurusZones(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        BrachiosaurusEntity nearest = player.level().getEntitiesOfClass(
                        BrachiosaurusEntity.class,
                        player.getBoundingBox().inflate(96.0),
                        LivingEntity::isAlive)
                .stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
        if (nearest == null) {
            source.sendFailure(Component.literal("No Brachiosaurus within 96 blocks."));
            return 0;
        }
        nearest.enableBodyZoneDebug(240);
        source.sendSuccess(() -> Component.literal(
                "Showing Titan body zones and latch anchors for 12 seconds."), false);
        return 1;
    }

    /**
     * Places three raptors on a 6-block circle around the player, 120 degrees apart; this method
     * sets no pack id. Index 0 lands 6 blocks toward +X, and index 1, at angle 2π/3, lands at x-3,
     * z+5.2. Each raptor is counted only if addFreshEntity accepts it.
     */
    private static int spawnTestRaptorBaseline(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        int spawned = 0;
        for (int index = 0; index < 3; index++) {
            VelociraptorEntity raptor = ModEntities.VELOCIRAPTOR.get().create(
                    level, EntitySpawnReason.COMMAND);
            if (raptor == null) {
                continue;
            }
            double angle = Math.PI * 2.0 * index / 3.0;
            double x = player.getX() + Math.cos(angle) * 6.0;
            double z = player.getZ() + Math.sin(angle) * 6.0;
            // MOTION_BLOCKING_NO_LEAVES gives the first free y above the highest motion-blocking
            // block that is not leaves, so spawns stand on ground or trunks rather than on
            // canopies. The column is the floor of the double coordinate, so x = -3.2 uses column
            // -4.
            int y = level.getHeight(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x),
                    (int) Math.floor(z));
            // Yaw is the placement angle plus 90 degrees. In Minecraft's yaw convention (0 faces
            // +Z), this turns each raptor back toward the centre: at angle 0 the yaw is 90, whose
            // facing vector points toward -X and the player.
            raptor.absSnapTo(x, y, z, (float) Math.toDegrees(angle) + 90.0f, 0.0f);
            // The snap comes before finalizeSpawn, so the local difficulty passed in is read at
            // the spawn block. initializeWildHatch then receives that same block.
            raptor.finalizeSpawn(level, level.getCurrentDifficultyAt(raptor.blockPosition()),
                    EntitySpawnReason.COMMAND, null);
            raptor.initializeWildHatch(raptor.blockPosition());
            // Persistence stops this test raptor from despawning when players move away; most
            // scenario entities in this class get the same call before being added.
            raptor.setPersistenceRequired();
            if (level.addFreshEntity(raptor)) {
                spawned++;
            }
        }
        final int finalSpawned = spawned;
        source.sendSuccess(() -> Component.literal("Spawned " + finalSpawned
                + " rebuilt Velociraptors. They remain peaceful until prey is detected."), true);
        return spawned;
    }

    private static int spawnTestRaptorCircle(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        // The prey cow is created with MOB_SUMMONED and is never finalized. setNoAi keeps it in
        // place, so the pack works around a fixed point. It also carries the circle-test tag,
        // which the success message describes as preventing pounces.
        Cow cow = EntityType.COW.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (cow == null) {
            source.sendFailure(Component.literal("Could not create circle-test prey."));
            return 0;
        }
        double x = player.getX() + 12.0;
        double z = player.getZ();
        int y = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x),
                (int) Math.floor(z));
        cow.absSnapTo(x, y, z, 90.0f, 0.0f);
        cow.setNoAi(true);
        cow.addTag("extinction_echoes_force_circle");
        cow.setPersistenceRequired();
        level.addFreshEntity(cow);

        // The pack is centred on the cow with radius 9, so six raptors start 60 degrees apart
        // around it. Each accepted raptor is given the cow as a forced pack target. The return
        // counts the raptors but not the cow.
        List<VelociraptorEntity> raptors = spawnRaptorPack(level, x, y, z, 6, 9.0);
        raptors.forEach(raptor -> raptor.forcePackTarget(cow));
        source.sendSuccess(() -> Component.literal(
                "Spawned six coordinated raptors around a stationary cow. The circle-only test tag prevents pouncing so slot spacing, direction, obstruction recovery and long-duration stability can be observed."),
                true);
        return raptors.size();
    }

    /**
     * Spawns five raptors in a 5.5-block ring behind the direction the player is looking. Creative
     * and spectator players are refused before anything is spawned.
     */
    private static int spawnTestPlayerStalk(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }
        if (player.isCreative() || player.isSpectator()) {
            source.sendFailure(Component.literal(
                    "Switch to Survival or Adventure before running the stalk test."));
            return 0;
        }

        ServerLevel level = player.level();
        double distance = 24.0;
        // The ring centre is the player's position minus 24 times the horizontal parts of the look
        // vector. Looking level along +X gives (1,0,0) and a centre 24 blocks toward -X. Looking
        // 45 degrees down shrinks the horizontal part to about 0.71, which pulls the centre in to
        // about 17 blocks.
        double x = player.getX() - player.getLookAngle().x * distance;
        double z = player.getZ() - player.getLookAngle().z * distance;
        int y = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x),
                (int) Math.floor(z));
        List<VelociraptorEntity> raptors = spawnRaptorPack(level, x, y, z, 5, 5.5);
        // Hunger 86 repeats the value spawnRaptorPack already set. Each raptor then gets the
        // player as its forced pack target.
        raptors.forEach(raptor -> {
            raptor.setHunger(86.0f);
            raptor.forcePackTarget(player);
        });
        source.sendSuccess(() -> Component.literal(
                "Spawned five hungry raptors behind you. Walk normally to observe stalking; sprint or turn to face them to trigger predictive pursuit, circling and a single pounce."),
                true);
        return raptors.size();
    }

    /**
     * Six raptors in an 11.5-block ring centred on the player, with hunger 96 and stamina 100, all
     * forced onto the player. The player's y is passed as the centre y, which spawnRaptorPack uses
     * only for the territory anchor; each raptor's own height still comes from the heightmap of
     * its column.
     */
    private static int spawnTestPlayerPin(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }
        if (player.isCreative() || player.isSpectator()) {
            source.sendFailure(Component.literal(
                    "Switch to Survival or Adventure before running the player-pin test."));
            return 0;
        }

        ServerLevel level = player.level();
        List<VelociraptorEntity> raptors = spawnRaptorPack(
                level, player.getX(), player.getY(), player.getZ(), 6, 11.5);
        raptors.forEach(raptor -> {
            raptor.setHunger(96.0f);
            raptor.setStamina(100.0f);
            raptor.forcePackTarget(player);
        });
        source.sendSuccess(() -> Component.literal(
                "Spawned six healthy raptors around you. Stand still for the pin test, then repeat while sprinting. Only one raptor may pin, and only after physical torso contact."),
                true);
        return raptors.size();
    }


    /**
     * Same setup as the pin test, but with a wider 14-block ring and hunger 92. Survival or
     * Adventure mode is required here as well.
     */
    private static int spawnTestPlayerChasePin(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }
        if (player.isCreative() || player.isSpectator()) {
            source.sendFailure(Component.literal(
                    "Switch to Survival or Adventure before running the chase-pin test."));
            return 0;
        }

        List<VelociraptorEntity> raptors = spawnRaptorPack(
                player.level(), player.getX(), player.getY(), player.getZ(), 6, 14.0);
        raptors.forEach(raptor -> {
            raptor.setHunger(92.0f);
            raptor.setStamina(100.0f);
            raptor.forcePackTarget(player);
        });
        source.sendSuccess(() -> Component.literal(
                "Spawned six raptors for the chase/circle/pin contract. Stand still to let them form a ring; sprint away to force pursuit; stop inside their capture range so one designated raptor pins while the others hold pressure slots."),
                true);
        return raptors.size();
    }


    /**
     * Builds one frozen adult Brachiosaurus 32 blocks toward +X and surrounds it with eight
     * raptors on a 19.5-block ring. The Brachiosaurus is added before the pack is spawned and
     * targeted. The return counts the raptors plus one for the Brachiosaurus.
     */
    private static int spawnTestLargeLatch(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        BrachiosaurusEntity brachiosaurus = ModEntities.BRACHIOSAURUS.get().create(
                level, EntitySpawnReason.COMMAND);
        if (brachiosaurus == null) {
            source.sendFailure(Component.literal("Could not create latch-test Brachiosaurus."));
            return 0;
        }
        double x = player.getX() + 32.0;
        double z = player.getZ();
        int y = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x),
                (int) Math.floor(z));
        brachiosaurus.absSnapTo(x, y, z, 90.0f, 0.0f);
        brachiosaurus.finalizeSpawn(level,
                level.getCurrentDifficultyAt(brachiosaurus.blockPosition()),
                EntitySpawnReason.COMMAND, null);
        // setNoAi is applied after finalizeSpawn and keeps the target stationary for the whole
        // test.
        brachiosaurus.setNoAi(true);
        brachiosaurus.setPersistenceRequired();
        level.addFreshEntity(brachiosaurus);

        List<VelociraptorEntity> raptors = spawnRaptorPack(level, x, y, z, 8, 19.5);
        raptors.forEach(raptor -> {
            raptor.setHunger(96.0f);
            raptor.setStamina(100.0f);
            raptor.forcePackTarget(brachiosaurus);
        });
        source.sendSuccess(() -> Component.literal(
                "Spawned eight healthy, high-hunger raptors around one isolated stationary adult Brachiosaurus. They should assess, hold flank/torso positions and use one physical-contact latch attempt at a time."),
                true);
        return raptors.size() + 1;
    }


    /**
     * Sets up two separate latch arenas 42 blocks toward +X. A frozen Brachiosaurus sits 30 blocks
     * toward +Z, and a frozen T. rex at 72% health sits 30 blocks toward -Z. With rings of 19.5
     * and 15.5, the packs span z+10.5 to z+49.5 and z-45.5 to z-14.5, leaving a 25-block gap
     * between them.
     */
    private static int spawnTestLargeLatchPair(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        double zSpacing = 30.0;
        double x = player.getX() + 42.0;
        double brachioZ = player.getZ() + zSpacing;
        double rexZ = player.getZ() - zSpacing;

        BrachiosaurusEntity brachiosaurus = ModEntities.BRACHIOSAURUS.get().create(
                level, EntitySpawnReason.COMMAND);
        if (brachiosaurus == null) {
            source.sendFailure(Component.literal("Could not create the Brachiosaurus latch target."));
            return 0;
        }
        // spawnAdultRex has already added the T. rex to the world when it returns. If it returns
        // null, the Brachiosaurus created above was never added, so the method ends with nothing
        // of it left in the world.
        TyrannosaurusEntity rex = spawnAdultRex(level, x, rexZ);
        if (rex == null) {
            source.sendFailure(Component.literal("Could not create the T. rex latch target."));
            return 0;
        }

        int brachioY = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x),
                (int) Math.floor(brachioZ));
        brachiosaurus.absSnapTo(x, brachioY, brachioZ, 90.0f, 0.0f);
        brachiosaurus.finalizeSpawn(level,
                level.getCurrentDifficultyAt(brachiosaurus.blockPosition()),
                EntitySpawnReason.COMMAND, null);
        brachiosaurus.setNoAi(true);
        brachiosaurus.setPersistenceRequired();
        level.addFreshEntity(brachiosaurus);

        rex.setNoAi(true);
        // The rex is kept at 72% of its maximum health; for example, a maximum of 200 becomes 144.
        rex.setHealth(rex.getMaxHealth() * 0.72f);

        List<VelociraptorEntity> brachioRaptors = spawnRaptorPack(
                level, x, brachioY, brachioZ, 8, 19.5);
        // The rex pack is centred at the rex's actual y, which spawnAdultRex took from the
        // heightmap; the Brachiosaurus pack uses brachioY. Either y only sets that pack's
        // territory anchor.
        List<VelociraptorEntity> rexRaptors = spawnRaptorPack(
                level, x, rex.getY(), rexZ, 6, 15.5);
        brachioRaptors.forEach(raptor -> {
            raptor.setHunger(96.0f);
            raptor.setStamina(100.0f);
            raptor.forcePackTarget(brachiosaurus);
        });
        rexRaptors.forEach(raptor -> {
            raptor.setHunger(96.0f);
            raptor.setStamina(100.0f);
            raptor.forcePackTarget(rex);
        });

        // Counts the two large targets plus every raptor that was accepted, for example 2 + 8 + 6
        // = 16 when everything spawns.
        int total = 2 + brachioRaptors.size() + rexRaptors.size();
        source.sendSuccess(() -> Component.literal(
                "Spawned isolated large-dinosaur latch scenarios: eight raptors versus Brachiosaurus and six versus a weakened T. rex. Each pack should hold unique slots and permit only one physical-contact launch at a time, without magnetic snapping or duplicate anchors."),
                true);
        return total;
    }

    /**
     * Same layout as spawn_test_large_latch, but 34 blocks out, and the Brachiosaurus keeps its
     * AI, so it can move and respond while raptors latch. The height is looked up before the
     * entity is created; that order has no effect because nothing has been placed yet.
     */
    private static int spawnTestActiveBrachLatch(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        double x = player.getX() + 34.0;
        double z = player.getZ();
        int y = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x),
                (int) Math.floor(z));
        BrachiosaurusEntity brachiosaurus = ModEntities.BRACHIOSAURUS.get().create(
                level, EntitySpawnReason.COMMAND);
        if (brachiosaurus == null) {
            source.sendFailure(Component.literal("Could not create active Brachiosaurus latch target."));
            return 0;
        }
        brachiosaurus.absSnapTo(x, y, z, 90.0f, 0.0f);
        brachiosaurus.finalizeSpawn(level,
                level.getCurrentDifficultyAt(brachiosaurus.blockPosition()),
                EntitySpawnReason.COMMAND, null);
        brachiosaurus.setPersistenceRequired();
        level.addFreshEntity(brachiosaurus);
        List<VelociraptorEntity> raptors = spawnRaptorPack(level, x, y, z, 8, 19.5);
        raptors.forEach(raptor -> {
            raptor.setHunger(96.0f);
            raptor.setStamina(100.0f);
            raptor.forcePackTarget(brachiosaurus);
        });
        source.sendSuccess(() -> Component.literal(
                "Spawned eight healthy raptors against an active adult Brachiosaurus. Latches must use unique physical anchors; stomp, tail sweep, or neck shove must release struck raptors."),
                true);
        return raptors.size() + 1;
    }

    /**
     * A sheep 10 blocks toward +X, with a three-raptor ring of radius 7.5 around it at hunger 88,
     * all forced onto the sheep. Returns the raptors plus one for the sheep.
     */
    private static int spawnTestWeakPin(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        Sheep sheep = EntityType.SHEEP.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (sheep == null) {
            source.sendFailure(Component.literal("Could not create weak-prey test sheep."));
            return 0;
        }
        double x = player.getX() + 10.0;
        double z = player.getZ();
        int y = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x),
                (int) Math.floor(z));
        sheep.absSnapTo(x, y, z, 90.0f, 0.0f);
        sheep.setPersistenceRequired();
        level.addFreshEntity(sheep);

        List<VelociraptorEntity> raptors = spawnRaptorPack(level, x, y, z, 3, 7.5);
        raptors.forEach(raptor -> {
            raptor.setHunger(88.0f);
            raptor.forcePackTarget(sheep);
        });
        source.sendSuccess(() -> Component.literal(
                "Spawned a hungry three-raptor pack and one sheep. The first available raptor should bypass circling and pin immediately while the others hold outside."),
                true);
        return raptors.size() + 1;
    }

    /**
     * Spawns a five-raptor pack 32 blocks toward +X with its territory centred there. The sheep
     * sits 5 blocks toward +X and 2 toward +Z from the centre, inside the 6.5-block ring, and
     * takes the centre's y rather than its own column's height. If the sheep cannot be created,
     * the pack is still reported and the return leaves the sheep out.
     */
    private static int spawnTestRaptorTerritory(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        double x = player.getX() + 32.0;
        double z = player.getZ();
        int y = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x),
                (int) Math.floor(z));
        List<VelociraptorEntity> raptors = spawnRaptorPack(level, x, y, z, 5, 6.5);
        // Hunger 8 replaces the 86 that spawnRaptorPack set. The message tells the tester to run
        // raptor_set_hunger 90 afterwards to switch them to hunting.
        raptors.forEach(raptor -> raptor.setHunger(8.0f));

        Sheep sheep = EntityType.SHEEP.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (sheep != null) {
            sheep.absSnapTo(x + 5.0, y, z + 2.0, 0.0f, 0.0f);
            sheep.setPersistenceRequired();
            level.addFreshEntity(sheep);
        }
        source.sendSuccess(() -> Component.literal(
                "Spawned a full five-raptor pack 32 blocks ahead with hunger 8/100 and a sheep inside its territory. They should patrol and ignore the sheep while full; walking into the inner territory should trigger defence. Use raptor_set_hunger 90 to trigger hunting."),
                true);
        return raptors.size() + (sheep == null ? 0 : 1);
    }

    /**
     * Finds the nearest living Velociraptor inside a 40-block box and passes the 0..100 argument
     * to setHunger; the int widens to float implicitly. The result is broadcast to operators,
     * unlike the T. rex and Brachiosaurus setters.
     */
    private static int setNearestRaptorHunger(CommandSourceStack source, int value) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        VelociraptorEntity nearest = player.level().getEntitiesOfClass(
                        VelociraptorEntity.class, player.getBoundingBox().inflate(40.0),
                        LivingEntity::isAlive)
                .stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
        if (nearest == null) {
            source.sendFailure(Component.literal("No Velociraptor within 40 blocks."));
            return 0;
        }
        nearest.setHunger(value);
        source.sendSuccess(() -> Component.literal("Set nearest Velociraptor hunger to " + value + "/100."), true);
        return 1;
    }

    /**
     * Stamina version of the raptor hunger setter, with the same 40-block lookup and the same
     * 0..100 bound.
     */
    private static int setNearestRaptorStamina(CommandSourceStack source, int value) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        VelociraptorEntity nearest = player.level().getEntitiesOfClass(
                        VelociraptorEntity.class, player.getBoundingBox().inflate(40.0),
                        LivingEntity::isAlive)
                .stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
        if (nearest == null) {
            source.sendFailure(Component.literal("No Velociraptor within 40 blocks."));
            return 0;
        }
        nearest.setStamina(value);
        source.sendSuccess(() -> Component.literal("Set nearest Velociraptor stamina to " + value + "/100."), true);
        return 1;
    }

    /**
     * Spawns a six-adult pack 28 blocks toward +X at hunger 18 and stamina 82, then adds up to two
     * juveniles and one egg. The juveniles and the egg are tied to the first adult's pack id and
     * territory. Everything after the pack reads raptors.get(0), so the juvenile loop also stops
     * at the pack size and the egg needs a non-empty pack; with a single adult, only one juvenile
     * is made.
     */
    private static int spawnTestPackLife(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        double x = player.getX() + 28.0;
        double z = player.getZ();
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x), (int) Math.floor(z));

        List<VelociraptorEntity> raptors = spawnRaptorPack(level, x, y, z, 6, 7.0);
        for (VelociraptorEntity raptor : raptors) {
            raptor.setHunger(18.0f);
            raptor.setStamina(82.0f);
        }

        for (int index = 0; index < 2 && index < raptors.size(); index++) {
            VelociraptorEntity juvenile = ModEntities.VELOCIRAPTOR.get().create(
                    level, EntitySpawnReason.COMMAND);
            if (juvenile == null) {
                continue;
            }
            juvenile.absSnapTo(x + index * 1.8, y, z + 2.0, 0.0f, 0.0f);
            juvenile.finalizeSpawn(level, level.getCurrentDifficultyAt(juvenile.blockPosition()),
                    EntitySpawnReason.COMMAND, null);
            juvenile.setBaby(true);
            // The two juveniles differ in age: index 0 gets -19000 and index 1 gets -7000, giving
            // two distinct stages. They stand 1.8 blocks apart along x, 2 blocks toward +Z from
            // the centre.
            juvenile.setAge(index == 0 ? -19000 : -7000);
            // Copying the first adult's pack id and territory places the juvenile in that pack.
            // initializeWildHatch is then run at the juvenile's own block.
            juvenile.setPackId(raptors.get(0).getPackId());
            juvenile.setTerritory(raptors.get(0).getTerritoryCenter(), raptors.get(0).getTerritoryRadius());
            juvenile.initializeWildHatch(juvenile.blockPosition());
            juvenile.setHunger(48.0f);
            juvenile.setPersistenceRequired();
            level.addFreshEntity(juvenile);
        }

        // The egg is not finalized. initializePackNest binds it to the adults' pack id, territory
        // centre and radius, and it is placed 2.5 blocks toward +X and 1.5 toward -Z from the
        // centre.
        VelociraptorEggEntity egg = ModEntities.VELOCIRAPTOR_EGG.get().create(level, EntitySpawnReason.COMMAND);
        if (egg != null && !raptors.isEmpty()) {
            egg.absSnapTo(x + 2.5, y, z - 1.5, 0.0f, 0.0f);
            egg.initializePackNest(raptors.get(0).getPackId(), raptors.get(0).getTerritoryCenter(),
                    raptors.get(0).getTerritoryRadius());
            egg.setPersistenceRequired();
            level.addFreshEntity(egg);
        }

        source.sendSuccess(() -> Component.literal(
                "Spawned a six-adult pack, two juvenile stages and a pack egg. Observe stable hierarchy, sentinel duty, nest guarding, patrol routes, calls, food delivery and juvenile learning."),
                true);
        return raptors.size() + 3;
    }

    /**
     * Two independent packs, each with its own random pack id: five raptors centred 7 blocks
     * toward -X of the point and four centred 7 blocks toward +X, both on 5-block rings. The
     * centres are 14 blocks apart, so the ring edges are 4 blocks apart, and each 48-block
     * territory covers the other pack's centre.
     */
    private static int spawnTestRivalPacks(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        double x = player.getX() + 30.0;
        double z = player.getZ();
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x), (int) Math.floor(z));
        List<VelociraptorEntity> first = spawnRaptorPack(level, x - 7.0, y, z, 5, 5.0);
        List<VelociraptorEntity> second = spawnRaptorPack(level, x + 7.0, y, z, 4, 5.0);
        source.sendSuccess(() -> Component.literal(
                "Spawned two foreign packs with overlapping borders. They should call, parallel-display and force the weaker pack to withdraw without either pack attacking or taking damage."),
                true);
        return first.size() + second.size();
    }

    /**
     * Three adults in a 5.5-block ring 22 blocks toward +X, then five juveniles in a row 4 blocks
     * toward +Z from the centre. If no adult was accepted, the method returns 0 at once, because
     * every juvenile copies adult 0's pack and territory.
     */
    private static int spawnTestJuvenileSchool(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        double x = player.getX() + 22.0;
        double z = player.getZ();
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x), (int) Math.floor(z));
        List<VelociraptorEntity> adults = spawnRaptorPack(level, x, y, z, 3, 5.5);
        if (adults.isEmpty()) {
            return 0;
        }

        // One age per juvenile, ordered from the most negative value to the least; the array
        // length fixes the number of juveniles at five.
        int[] ages = {-20000, -14500, -9000, -3500, -800};
        int spawned = adults.size();
        for (int index = 0; index < ages.length; index++) {
            VelociraptorEntity juvenile = ModEntities.VELOCIRAPTOR.get().create(
                    level, EntitySpawnReason.COMMAND);
            if (juvenile == null) {
                continue;
            }
            // (index - 2) * 1.4 centres the row: index 0 gives -2.8 and index 4 gives +2.8. Yaw
            // 180 faces -Z, back toward the adults' ring centre.
            juvenile.absSnapTo(x + (index - 2) * 1.4, y, z + 4.0, 180.0f, 0.0f);
            juvenile.finalizeSpawn(level, level.getCurrentDifficultyAt(juvenile.blockPosition()),
                    EntitySpawnReason.COMMAND, null);
            juvenile.setBaby(true);
            juvenile.setAge(ages[index]);
            juvenile.setPackId(adults.get(0).getPackId());
            juvenile.setTerritory(adults.get(0).getTerritoryCenter(), adults.get(0).getTerritoryRadius());
            juvenile.initializeWildHatch(juvenile.blockPosition());
            juvenile.setPersistenceRequired();
            if (level.addFreshEntity(juvenile)) {
                spawned++;
            }
        }
        source.sendSuccess(() -> Component.literal(
                "Spawned five juvenile development stages with three adults. They should progress from following to play-stalking, small-prey practice, pin support and near-adult hunting."),
                true);
        return spawned;
    }

    /**
     * Eight packmates on a tight 4-block ring 16 blocks toward +X, all sharing one pack id. The
     * first two are forced onto each other as targets. If fewer than two raptors are accepted, the
     * targeting step is skipped.
     */
    private static int spawnTestFriendlyPack(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        double x = player.getX() + 16.0;
        double z = player.getZ();
        // The ground height for the ring centre is computed inline. It only feeds the territory
        // anchor, because spawnRaptorPack looks up each raptor's own height again.
        List<VelociraptorEntity> pack = spawnRaptorPack(level, x, level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z)), z, 8, 4.0);
        if (pack.size() >= 2) {
            pack.get(0).forcePackTarget(pack.get(1));
            pack.get(1).forcePackTarget(pack.get(0));
        }
        source.sendSuccess(() -> Component.literal(
                "Spawned eight tightly grouped packmates and attempted reciprocal targeting. Friendly-target rejection and damage immunity should keep every member peaceful and unharmed."),
                true);
        return pack.size();
    }

    /**
     * Prints the display name and debugSummary of the nearest living T. rex inside a 96-block box,
     * without broadcasting.
     */
    private static int tyrannosaurusDebug(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        TyrannosaurusEntity nearest = player.level().getEntitiesOfClass(
                        TyrannosaurusEntity.class,
                        player.getBoundingBox().inflate(96.0),
                        LivingEntity::isAlive)
                .stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
        if (nearest == null) {
            source.sendFailure(Component.literal("No Tyrannosaurus within 96 blocks."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal(
                nearest.getDisplayName().getString() + " | " + nearest.debugSummary()), false);
        return 1;
    }

    /**
     * Turns on the T. rex zone overlay for the nearest living T. rex within 96 blocks. The 240
     * matches the 12 seconds in the message at 20 ticks per second.
     */
    private static int tyrannosaurusZones(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        TyrannosaurusEntity nearest = player.level().getEntitiesOfClass(
                        TyrannosaurusEntity.class,
                        player.getBoundingBox().inflate(96.0),
                        LivingEntity::isAlive)
                .stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
        if (nearest == null) {
            source.sendFailure(Component.literal("No Tyrannosaurus within 96 blocks."));
            return 0;
        }

        nearest.enableBodyZoneDebug(240);
        source.sendSuccess(() -> Component.literal(
                "Showing Tyrannosaurus body zones, jaw contact and prey socket for 12 seconds."), false);
        return 1;
    }

    /**
     * The 0..100 value goes to setHunger unchanged and is reported as value/100. The lookup uses a
     * 96-block box, and the reply is not broadcast.
     */
    private static int setNearestTyrannosaurusHunger(CommandSourceStack source, int percent) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        TyrannosaurusEntity nearest = player.level().getEntitiesOfClass(
                        TyrannosaurusEntity.class,
                        player.getBoundingBox().inflate(96.0),
                        LivingEntity::isAlive)
                .stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
        if (nearest == null) {
            source.sendFailure(Component.literal("No Tyrannosaurus within 96 blocks."));
            return 0;
        }

        nearest.setHunger(percent);
        source.sendSuccess(() -> Component.literal(
                "Set nearest Tyrannosaurus hunger to " + percent + "/100."), false);
        return 1;
    }

    /**
     * Stamina version of the T. rex hunger setter, with the same 96-block lookup.
     */
    private static int setNearestTyrannosaurusStamina(CommandSourceStack source, int percent) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        TyrannosaurusEntity nearest = player.level().getEntitiesOfClass(
                        TyrannosaurusEntity.class,
                        player.getBoundingBox().inflate(96.0),
                        LivingEntity::isAlive)
                .stream()
                .min(Comparator.comparingDouble(player::distanceToSqr))
                .orElse(null);
        if (nearest == null) {
            source.sendFailure(Component.literal("No Tyrannosaurus within 96 blocks."));
            return 0;
        }

        nearest.setStamina(percent);
        source.sendSuccess(() -> Component.literal(
                "Set nearest Tyrannosaurus stamina to " + percent + "/100."), false);
        return 1;
    }

    /**
     * Shared builder for adult T. rex test subjects. It places the rex on the surface at (x, z),
     * finalizes it, passes its own block position as both territory arguments, and sets hunger 88
     * and stamina 100 before adding it. It returns null if creation fails or the level rejects the
     * entity, so a non-null result has always been added to the world. Callers that want other
     * values change hunger or stamina after it returns.
     */
    private static TyrannosaurusEntity spawnAdultRex(ServerLevel level, double x, double z) {
        int y = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(x),
                (int) Math.floor(z));
        TyrannosaurusEntity rex = ModEntities.TYRANNOSAURUS.get()
                .create(level, EntitySpawnReason.COMMAND);
        if (rex == null) {
            return null;
        }
        rex.absSnapTo(x, y, z, 0.0f, 0.0f);
        rex.finalizeSpawn(level, level.getCurrentDifficultyAt(rex.blockPosition()),
                EntitySpawnReason.COMMAND, null);
        // setTerritory runs after the snap and after finalizeSpawn, so blockPosition here is the
        // spawn block.
        rex.setTerritory(rex.blockPosition(), rex.blockPosition());
        rex.setHunger(88.0f);
        rex.setStamina(100.0f);
        rex.setPersistenceRequired();
        return level.addFreshEntity(rex) ? rex : null;
    }

    /**
     * Spawns a T. rex 28 blocks toward +X and a cow 20 blocks beyond it, at +48, and gives the rex
     * the cow as its target. Returns 0 if the rex fails, 1 if only the rex exists, and 2
     * otherwise.
     */
    private static int spawnTestTyrannosaurusHunt(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        TyrannosaurusEntity rex = spawnAdultRex(level, player.getX() + 28.0, player.getZ());
        if (rex == null) {
            return 0;
        }
        Cow cow = EntityType.COW.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (cow == null) {
            return 1;
        }
        cow.absSnapTo(
                player.getX() + 48.0,
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        (int) Math.floor(player.getX() + 48.0), (int) Math.floor(player.getZ())),
                player.getZ(),
                0.0f,
                0.0f);
        level.addFreshEntity(cow);
        rex.setTarget(cow);
        source.sendSuccess(() -> Component.literal(
                "Spawned a hungry adult T. rex and cow. Observe scent investigation, stalk, burst chase, lunge, grab, ragdoll, feeding and kill guarding."),
                true);
        return 2;
    }

    /**
     * Builds three separate apex scenarios and counts only entities that were actually added. They
     * are a multi-prey arena 30 blocks toward +X, a T. rex near a Brachiosaurus herd about 105
     * blocks toward +Z, and a T. rex with eight raptors about 95 blocks toward -Z. Each piece is
     * skipped on its own when creation fails, so the return ranges from 0 upward.
     */
    private static int spawnTestTyrannosaurusApex(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        int spawned = 0;
        double x = player.getX() + 30.0;
        double z = player.getZ();

        TyrannosaurusEntity primary = spawnAdultRex(level, x, z);
        if (primary != null) {
            // Hunger 97 replaces the 88 from spawnAdultRex, making this rex hungrier than the
            // other two (96 and 88).
            primary.setHunger(97.0f);
            primary.setStamina(100.0f);
            spawned++;
        }

        EntityType<?>[] preyTypes = {EntityType.COW, EntityType.PIG, EntityType.SHEEP, EntityType.CHICKEN};
        for (int index = 0; index < preyTypes.length; index++) {
            // create may return null or a non-living entity. The pattern match skips both and
            // binds prey only for a LivingEntity. These prey use the COMMAND reason and are not
            // finalized.
            if (!(preyTypes[index].create(level, EntitySpawnReason.COMMAND) instanceof LivingEntity prey)) {
                continue;
            }
            // Prey sit at quarter turns on widening radii around the rex point: the cow 18 blocks
            // toward +X, the pig 20 toward +Z, the sheep 22 toward -X and the chicken 24 toward
            // -Z.
            double angle = index * Math.PI * 2.0 / preyTypes.length;
            double preyX = x + Math.cos(angle) * (18.0 + index * 2.0);
            double preyZ = z + Math.sin(angle) * (18.0 + index * 2.0);
            prey.absSnapTo(preyX,
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            (int) Math.floor(preyX), (int) Math.floor(preyZ)),
                    preyZ, 0.0f, 0.0f);
            // setPersistenceRequired belongs to Mob, so a second pattern match narrows the
            // LivingEntity before calling it.
            if (prey instanceof Mob mob) {
                mob.setPersistenceRequired();
            }
            if (level.addFreshEntity(prey)) {
                spawned++;
            }
        }

        double bondedX = player.getX() + 32.0;
        double bondedZ = player.getZ() + 105.0;
        TyrannosaurusEntity firstBond = spawnAdultRex(level, bondedX, bondedZ);
        if (firstBond != null) {
            firstBond.setHunger(96.0f);
            firstBond.setStamina(100.0f);
            spawned++;
        }

        // One random herd id is shared by the three adults and the calf. herdLeader becomes the
        // first adult the level actually accepts, which is not necessarily index 0.
        UUID herdId = UUID.randomUUID();
        BrachiosaurusEntity herdLeader = null;
        for (int index = 0; index < 3; index++) {
            BrachiosaurusEntity adult = ModEntities.BRACHIOSAURUS.get()
                    .create(level, EntitySpawnReason.COMMAND);
            if (adult == null) {
                continue;
            }
            // Adults stand 30, 40 and 50 blocks toward +X of this rex, at z offsets -8, 0 and +8,
            // facing yaw 180 (toward -Z).
            double adultX = bondedX + 30.0 + index * 10.0;
            double adultZ = bondedZ + (index - 1) * 8.0;
            adult.absSnapTo(adultX,
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            (int) Math.floor(adultX), (int) Math.floor(adultZ)),
                    adultZ, 180.0f, 0.0f);
            adult.finalizeSpawn(level, level.getCurrentDifficultyAt(adult.blockPosition()),
                    EntitySpawnReason.COMMAND, null);
            adult.assignHerd(herdId);
            adult.setPersistenceRequired();
            if (level.addFreshEntity(adult)) {
                if (herdLeader == null) {
                    herdLeader = adult;
                }
                spawned++;
            }
        }
        if (herdLeader != null) {
            // The calf is attempted only once a leader exists. It appears 3 blocks toward +X and
            // +Z of the leader, at the leader's y, and is not finalized; initializeHatch binds it
            // to the herd id and the leader's UUID.
            BrachiosaurusEntity calf = ModEntities.BRACHIOSAURUS.get()
                    .create(level, EntitySpawnReason.COMMAND);
            if (calf != null) {
                calf.absSnapTo(herdLeader.getX() + 3.0, herdLeader.getY(),
                        herdLeader.getZ() + 3.0, 180.0f, 0.0f);
                calf.initializeHatch(calf.blockPosition(), herdId, herdLeader.getUUID());
                calf.setPersistenceRequired();
                if (level.addFreshEntity(calf)) {
                    spawned++;
                }
            }
        }

        double diagnosticX = player.getX() + 32.0;
        double diagnosticZ = player.getZ() - 95.0;
        // This third rex has hunger 88 set explicitly and gets an eight-raptor ring of radius 15
        // at its own y, with each raptor forced onto it. It adds 1 plus the number of accepted
        // raptors to the count.
        TyrannosaurusEntity diagnosticRex = spawnAdultRex(
                level, diagnosticX, diagnosticZ);
        if (diagnosticRex != null) {
            diagnosticRex.setHunger(88.0f);
            diagnosticRex.setStamina(100.0f);
            List<VelociraptorEntity> raptors = spawnRaptorPack(
                    level, diagnosticX, diagnosticRex.getY(), diagnosticZ, 8, 15.0);
            raptors.forEach(raptor -> {
                raptor.setHunger(96.0f);
                raptor.setStamina(100.0f);
                raptor.forcePackTarget(diagnosticRex);
            });
            spawned += 1 + raptors.size();
        }
        source.sendSuccess(() -> Component.literal(
                "Spawned three apex tests: starving multi-prey kill arena, protected Brachiosaurus herd judgement, and eight-raptor latch removal. Use tyrannosaurus_debug to inspect target choice, herd-risk rejection and removal state."),
                true);
        return spawned;
    }

    /**
     * Two independent feeding tests: a T. rex 20 blocks toward +X with a pig 16 blocks past it,
     * and four raptors 52 blocks toward +Z with a sheep. A target is assigned only when both the
     * predator and the prey made it into the world.
     */
    private static int spawnTestBasicFeeding(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        int spawned = 0;
        double originX = player.getX() + 20.0;
        double originZ = player.getZ();

        // The pig is created whether or not the rex succeeded, so the pig can still be counted on
        // its own.
        TyrannosaurusEntity rex = spawnAdultRex(level, originX, originZ);
        Pig pig = EntityType.PIG.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (rex != null) {
            spawned++;
        }
        if (pig != null) {
            double pigX = originX + 16.0;
            pig.absSnapTo(pigX,
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            (int) Math.floor(pigX), (int) Math.floor(originZ)),
                    originZ, 0.0f, 0.0f);
            pig.setPersistenceRequired();
            if (level.addFreshEntity(pig)) {
                spawned++;
                if (rex != null) {
                    rex.setTarget(pig);
                }
            }
        }

        double packX = player.getX() + 20.0;
        double packZ = player.getZ() + 52.0;
        int packY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int) Math.floor(packX), (int) Math.floor(packZ));
        // Hunger 92 replaces the 86 from spawnRaptorPack. Unlike most raptor tests, these raptors
        // later get plain setTarget on the sheep rather than forcePackTarget.
        List<VelociraptorEntity> raptors = spawnRaptorPack(level, packX, packY, packZ, 4, 5.5);
        raptors.forEach(raptor -> {
            raptor.setHunger(92.0f);
            raptor.setStamina(100.0f);
        });
        spawned += raptors.size();

        Sheep sheep = EntityType.SHEEP.create(level, EntitySpawnReason.MOB_SUMMONED);
        if (sheep != null) {
            // The sheep stands 10 blocks toward +X of the pack centre, 4.5 blocks outside the
            // 5.5-block ring, at the centre's height rather than its own column's.
            sheep.absSnapTo(packX + 10.0, packY, packZ, 0.0f, 0.0f);
            sheep.setPersistenceRequired();
            if (level.addFreshEntity(sheep)) {
                spawned++;
                raptors.forEach(raptor -> raptor.setTarget(sheep));
            }
        }

        source.sendSuccess(() -> Component.literal(
                "Spawned two isolated feeding tests: a hungry T. rex with a pig, and a hungry four-raptor pack with a sheep. After each kill, the predator must stop hunting, claim the carcass, approach the body location, and enter FEED. Use tyrannosaurus_debug, raptor_debug and ecosystem_debug."),
                true);
        return spawned;
    }

    /**
     * Creative and spectator players are refused. Otherwise one T. rex is spawned 18 blocks toward
     * +X and given the player as its target. Returns 1, or 0 if the rex could not be added.
     */
    private static int spawnTestTyrannosaurusGrab(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }
        if (player.isCreative() || player.isSpectator()) {
            source.sendFailure(Component.literal("Switch to Survival or Adventure before running the grab test."));
            return 0;
        }

        TyrannosaurusEntity rex = spawnAdultRex(player.level(), player.getX() + 18.0, player.getZ());
        if (rex == null) {
            return 0;
        }
        rex.setTarget(player);
        source.sendSuccess(() -> Component.literal(
                "Spawned a T. rex for the player grab-and-shake test."), true);
        return 1;
    }

    /**
     * Spawns a T. rex 24 blocks toward +X and a Brachiosaurus 52 blocks toward +X at 48% health,
     * facing yaw 180, and gives the rex the Brachiosaurus as its target. If the Brachiosaurus
     * cannot be created, the rex still exists and the return is 1.
     */
    private static int spawnTestTyrannosaurusBrachiosaurus(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        TyrannosaurusEntity rex = spawnAdultRex(level, player.getX() + 24.0, player.getZ());
        BrachiosaurusEntity brachiosaurus = ModEntities.BRACHIOSAURUS.get()
                .create(level, EntitySpawnReason.COMMAND);
        if (rex == null || brachiosaurus == null) {
            return rex == null ? 0 : 1;
        }

        double x = player.getX() + 52.0;
        brachiosaurus.absSnapTo(x,
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        (int) Math.floor(x), (int) Math.floor(player.getZ())),
                player.getZ(), 180.0f, 0.0f);
        brachiosaurus.finalizeSpawn(level,
                level.getCurrentDifficultyAt(brachiosaurus.blockPosition()),
                EntitySpawnReason.COMMAND, null);
        brachiosaurus.setHealth(brachiosaurus.getMaxHealth() * 0.48f);
        brachiosaurus.setPersistenceRequired();
        level.addFreshEntity(brachiosaurus);
        rex.setTarget(brachiosaurus);
        source.sendSuccess(() -> Component.literal(
                "Spawned an isolated injured Brachiosaurus and hungry T. rex. Observe rear approach, large-dinosaur bite, head bash, recovery windows and Brachiosaurus defence."),
                true);
        return 2;
    }

    /**
     * Spawns a T. rex 34 blocks toward +X at 78% health, ringed by eight raptors at radius 15 and
     * hunger 94, each forced onto it. Raptor stamina is not set here, unlike the configurable
     * raptor-versus-T. rex test.
     */
    private static int spawnTestTyrannosaurusRaptors(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        double x = player.getX() + 34.0;
        TyrannosaurusEntity rex = spawnAdultRex(level, x, player.getZ());
        if (rex == null) {
            return 0;
        }
        rex.setHealth(rex.getMaxHealth() * 0.78f);

        List<VelociraptorEntity> raptors = spawnRaptorPack(
                level, x, rex.getY(), player.getZ(), 8, 15.0);
        raptors.forEach(raptor -> {
            raptor.setHunger(94.0f);
            raptor.forcePackTarget(rex);
        });
        source.sendSuccess(() -> Component.literal(
                "Spawned one adult T. rex and eight starving raptors. Observe wide circling, cautious latching, roar disruption, tail defence and anti-latch shake-off."),
                true);
        return 1 + raptors.size();
    }

    /**
     * The count argument, bounded 1..12 by the command, becomes the pack size. The rex is restored
     * to full health with hunger 35 and stamina 100, and it and every raptor carry the same
     * scenario tag. Fewer than six raptors selects the retreat expectation in the message and six
     * or more selects engagement: count 5 reports retreat, and count 6 reports engagement.
     */
    private static int spawnTestRaptorVsTyrannosaurus(CommandSourceStack source, int packSize) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        double x = player.getX() + 34.0;
        TyrannosaurusEntity rex = spawnAdultRex(level, x, player.getZ());
        if (rex == null) {
            source.sendFailure(Component.literal("Could not create the T. rex test target."));
            return 0;
        }
        rex.setHealth(rex.getMaxHealth());
        rex.setHunger(35.0f);
        rex.setStamina(100.0f);
        rex.addTag("extinction_echoes_pack_scenario");

        List<VelociraptorEntity> raptors = spawnRaptorPack(
                level, x, rex.getY(), player.getZ(), packSize, 15.0);
        for (VelociraptorEntity raptor : raptors) {
            raptor.setHunger(94.0f);
            raptor.setStamina(100.0f);
            raptor.addTag("extinction_echoes_pack_scenario");
            raptor.forcePackTarget(rex);
        }
        String expected = packSize < 6
                ? "Expected V2 result: the pack assesses the healthy adult T. rex and retreats."
                : "Expected V2 result: the healthy, extremely hungry pack forms on the sides/rear and may engage one pouncer at a time.";
        // raptors.size() is the number actually accepted, which can fall below the requested count
        // if the level rejects some.
        source.sendSuccess(() -> Component.literal(
                "Spawned one healthy adult T. rex and " + raptors.size() + " healthy, high-hunger adult raptors. "
                        + expected + " Use /quaranor raptor_pack_debug."),
                true);
        return 1 + raptors.size();
    }

    /**
     * Spawns a guardian T. rex 26 blocks toward +X, an infant 4 blocks toward +X and 2 toward +Z
     * of it, and an egg 4 toward -X and 2 toward -Z. The infant and the egg both read the
     * guardian's UUID, territory centre and nest position, and neither is finalized. The count
     * starts at 1 for the guardian.
     */
    private static int spawnTestTyrannosaurusFamily(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        TyrannosaurusEntity guardian = spawnAdultRex(level, player.getX() + 26.0, player.getZ());
        if (guardian == null) {
            return 0;
        }
        TyrannosaurusEntity infant = ModEntities.TYRANNOSAURUS.get().create(level, EntitySpawnReason.COMMAND);
        TyrannosaurusEggEntity egg = ModEntities.TYRANNOSAURUS_EGG.get().create(level, EntitySpawnReason.COMMAND);
        int spawned = 1;
        if (infant != null) {
            infant.absSnapTo(guardian.getX() + 4.0, guardian.getY(), guardian.getZ() + 2.0, 0.0f, 0.0f);
            infant.initializeHatch(guardian.getUUID(), guardian.getTerritoryCenter(), guardian.getNestPosition());
            infant.setPersistenceRequired();
            if (level.addFreshEntity(infant)) {
                spawned++;
            }
        }
        if (egg != null) {
            egg.absSnapTo(guardian.getX() - 4.0, guardian.getY(), guardian.getZ() - 2.0, 0.0f, 0.0f);
            // The second argument is passed as null here and in the egg-hatch test.
            egg.initializeNaturalEgg(guardian.getUUID(), null, guardian.getTerritoryCenter(),
                    guardian.getNestPosition());
            egg.setPersistenceRequired();
            if (level.addFreshEntity(egg)) {
                spawned++;
            }
        }
        source.sendSuccess(() -> Component.literal(
                "Spawned adult, infant and egg. Observe guarding, gentle calls, nuzzling, infant following, play behaviours, distress response, incubation, wiggle and hatching."),
                true);
        return spawned;
    }

    /**
     * Spawns two adult T. rexes 24 blocks apart in x and 16 apart in z. The second is weakened to
     * 62% health and stamina 58, both get hunger 28, and each targets the other.
     */
    private static int spawnTestTyrannosaurusRival(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        TyrannosaurusEntity first = spawnAdultRex(level, player.getX() + 24.0, player.getZ() - 8.0);
        TyrannosaurusEntity second = spawnAdultRex(level, player.getX() + 48.0, player.getZ() + 8.0);
        if (first == null || second == null) {
            return first == null ? 0 : 1;
        }
        second.setHealth(second.getMaxHealth() * 0.62f);
        second.setStamina(58.0f);
        first.setHunger(28.0f);
        second.setHunger(28.0f);
        first.setTarget(second);
        second.setTarget(first);
        source.sendSuccess(() -> Component.literal(
                "Spawned two rival adult T. rexes. Observe threat displays, roar-based dominance assessment, yielding and territorial separation before lethal combat."),
                true);
        return 2;
    }

    /**
     * Spawns a parent T. rex 18 blocks toward +X with an egg 4 blocks toward -X of it, bound to
     * the parent the same way as the family test's egg. setIncubationForTesting(7760) starts the
     * egg late in incubation. The message calls this forty points before hatching, so the value
     * and the message must change together.
     */
    private static int spawnTestTyrannosaurusEggHatch(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        TyrannosaurusEntity parent = spawnAdultRex(level, player.getX() + 18.0, player.getZ());
        TyrannosaurusEggEntity egg = ModEntities.TYRANNOSAURUS_EGG.get().create(level, EntitySpawnReason.COMMAND);
        if (parent == null || egg == null) {
            return parent == null ? 0 : 1;
        }
        egg.absSnapTo(parent.getX() - 4.0, parent.getY(), parent.getZ(), 0.0f, 0.0f);
        egg.initializeNaturalEgg(parent.getUUID(), null, parent.getTerritoryCenter(), parent.getNestPosition());
        egg.setIncubationForTesting(7760);
        egg.setPersistenceRequired();
        level.addFreshEntity(egg);
        source.sendSuccess(() -> Component.literal(
                "Spawned a guarded egg forty incubation points before hatching. Observe late wiggles, the full hatch animation, infant creation and parental response."),
                true);
        return 2;
    }


    /**
     * Raptor-pack builder used by most scenarios. It tries to create count raptors evenly spaced
     * on a circle of the given radius around (x, z). They share one fresh random pack id and a
     * 48-block territory centred on the floored (x, y, z), and each gets a wild-hatch start at its
     * own block and hunger 86. Only raptors the level accepts are returned; callers then adjust
     * hunger, stamina or targets on that list. y only sets the territory centre, and a count of 0
     * returns an empty list.
     */
    private static List<VelociraptorEntity> spawnRaptorPack(
            ServerLevel level, double x, double y, double z, int count, double radius) {
        UUID packId = UUID.randomUUID();
        List<VelociraptorEntity> spawned = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            VelociraptorEntity raptor = ModEntities.VELOCIRAPTOR.get().create(
                    level, EntitySpawnReason.COMMAND);
            if (raptor == null) {
                continue;
            }
            // Angles split the full turn evenly. Count 6 gives 60-degree steps, so index 1 at
            // radius 9 lands at x+4.5, z+7.79. Its yaw is atan2(-7.79, -4.5) = -120 degrees, minus
            // 90, giving -210, whose facing vector (-0.5, -0.87) points straight back at the
            // centre.
            double angle = Math.PI * 2.0 * index / count;
            double px = x + Math.cos(angle) * radius;
            double pz = z + Math.sin(angle) * radius;
            // Face the pack centre.
            raptor.absSnapTo(px,
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            (int) Math.floor(px), (int) Math.floor(pz)),
                    pz,
                    (float) (Math.toDegrees(
                            Math.atan2(z - pz, x - px)) - 90.0),
                    0.0f);
            // The pack fields are written after finalizeSpawn, so they are the last values set
            // before the raptor joins the world.
            raptor.finalizeSpawn(level, level.getCurrentDifficultyAt(raptor.blockPosition()),
                    EntitySpawnReason.COMMAND, null);
            raptor.setPackId(packId);
            // The territory centre is the floored pack centre, including the caller's y, with a
            // fixed radius of 48. Every raptor from one call gets the same centre.
            raptor.setTerritory(new BlockPos((int) Math.floor(x), (int) Math.floor(y),
                    (int) Math.floor(z)), 48.0f);
            raptor.initializeWildHatch(raptor.blockPosition());
            raptor.setHunger(86.0f);
            raptor.setPersistenceRequired();
            // Rejected raptors are left out of the list, so callers that build counts or messages
            // from it report only what exists.
            if (level.addFreshEntity(raptor)) {
                spawned.add(raptor);
            }
        }
        return spawned;
    }

    /**
     * Spawns a cow 16 blocks toward +X and a T. rex 22 blocks past it facing toward -X (yaw 90),
     * back at the cow. Five raptors form a 5-block ring centred 2 blocks toward +X of the player,
     * all targeting the cow. This rex gets hunger 82 but no territory or stamina, and the raptors
     * share a fresh pack id with no territory or wild hatch. Returns the accepted raptors plus 2.
     */
    private static int spawnTestCarcassCompetition(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        double x = player.getX() + 16.0;
        double z = player.getZ();
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
        Cow cow = EntityType.COW.create(level, EntitySpawnReason.MOB_SUMMONED);
        TyrannosaurusEntity rex = ModEntities.TYRANNOSAURUS.get().create(level, EntitySpawnReason.COMMAND);
        if (cow == null || rex == null) {
            source.sendFailure(Component.literal("Could not create ecosystem test entities."));
            return 0;
        }
        cow.absSnapTo(x, y, z, 0.0f, 0.0f);
        rex.absSnapTo(x + 22.0, y, z, 90.0f, 0.0f);
        rex.finalizeSpawn(level, level.getCurrentDifficultyAt(rex.blockPosition()), EntitySpawnReason.COMMAND, null);
        rex.setHunger(82.0f);
        rex.setPersistenceRequired();
        // The || short-circuits, so the rex is added only if the cow was accepted. Either failure
        // ends the command with 0 before any target is set.
        if (!level.addFreshEntity(cow) || !level.addFreshEntity(rex)) {
            source.sendFailure(Component.literal("Could not insert ecosystem test entities."));
            return 0;
        }
        rex.setTarget(cow);
        UUID packId = UUID.randomUUID();
        int count = 0;
        for (int i = 0; i < 5; i++) {
            VelociraptorEntity raptor = ModEntities.VELOCIRAPTOR.get().create(level, EntitySpawnReason.COMMAND);
            if (raptor == null) {
                continue;
            }
            // The ring centre is x - 18, 18 blocks toward -X of the cow. Yaw here is the angle
            // itself, without the +90 used by other rings, so the raptor at angle 0 faces +Z.
            double angle = Math.PI * 2.0 * i / 5.0;
            double rx = x - 18.0 + Math.cos(angle) * 5.0;
            double rz = z + Math.sin(angle) * 5.0;
            raptor.absSnapTo(rx, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(rx), (int) Math.floor(rz)), rz, (float) Math.toDegrees(angle), 0.0f);
            raptor.finalizeSpawn(level, level.getCurrentDifficultyAt(raptor.blockPosition()), EntitySpawnReason.COMMAND, null);
            raptor.setPackId(packId);
            raptor.setHunger(76.0f);
            raptor.setPersistenceRequired();
            if (level.addFreshEntity(raptor)) {
                raptor.setTarget(cow);
                count++;
            }
        }
        source.sendSuccess(() -> Component.literal(
                "Spawned shared-carcass competition: one hungry T. rex, five raptors and one cow. Use /quaranor ecosystem_debug after the kill."),
                true);
        return count + 2;
    }

    /**
     * Builds a small habitat and herd 24 blocks toward +X. It places twelve persistent oak-leaf
     * blocks on a 15-block ring and a 5x5 patch of water 18 blocks toward +X of the centre, then
     * five adults and two calves. Hunger and thirst are set before the animals are added: 68 and
     * 70 for adults, 74 and 78 for calves. Returns the number of Brachiosaurus accepted.
     */
    private static int spawnTestBrachiosaurusHerdSurvival(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        double x = player.getX() + 24.0;
        double z = player.getZ();
        level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));

        for (int index = 0; index < 12; index++) {
            double angle = Math.PI * 2.0 * index / 12.0;
            int blockX = (int) Math.floor(x + Math.cos(angle) * 15.0);
            int blockZ = (int) Math.floor(z + Math.sin(angle) * 15.0);
            int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX, blockZ);
            // Even indices put a leaf block 2 above the surface and odd indices 6 above it.
            // PERSISTENT true stops the normal decay of leaves with no log nearby. Flag 3 both
            // updates neighbours and sends the change to clients.
            level.setBlock(new BlockPos(blockX, ground + (index % 2 == 0 ? 2 : 6), blockZ),
                    Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true), 3);
        }

        for (int offsetX = -2; offsetX <= 2; offsetX++) {
            for (int offsetZ = -2; offsetZ <= 2; offsetZ++) {
                // After flooring, the patch covers five columns each way around the point 18
                // blocks toward +X. Water is placed at the heightmap value, the first free block
                // above the surface, so it sits on top of the ground rather than replacing it.
                int px = (int) Math.floor(x + 18.0) + offsetX;
                int pz = (int) Math.floor(z) + offsetZ;
                int pond = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz);
                level.setBlock(new BlockPos(px, pond, pz), Blocks.WATER.defaultBlockState(), 3);
            }
        }

        BrachiosaurusEntity leader = null;
        int spawned = 0;
        for (int index = 0; index < 7; index++) {
            BrachiosaurusEntity entity = ModEntities.BRACHIOSAURUS.get().create(level, EntitySpawnReason.COMMAND);
            if (entity == null) {
                continue;
            }
            // Indices 5 and 6 are calves on a 5-block ring, and indices 0 to 4 are adults on a
            // 12-block ring. All seven use angle steps of 2π/7, so the calves sit inside the
            // adults. A calf calls initializeHatch with the leader's herd id and UUID only if a
            // leader has been accepted; the leader is the first Brachiosaurus the level accepts.
            boolean calf = index >= 5;
            double angle = Math.PI * 2.0 * index / 7.0;
            double radius = calf ? 5.0 : 12.0;
            double px = x + Math.cos(angle) * radius;
            double pz = z + Math.sin(angle) * radius;
            entity.absSnapTo(px, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            (int) Math.floor(px), (int) Math.floor(pz)), pz,
                    (float) Math.toDegrees(angle) + 90.0f, 0.0f);
            entity.finalizeSpawn(level, level.getCurrentDifficultyAt(entity.blockPosition()), EntitySpawnReason.COMMAND, null);
            if (calf && leader != null) {
                entity.initializeHatch(entity.blockPosition(), leader.getHerdId(), leader.getUUID());
            }
            // These use the same 0..100 percent setters as the brachiosaurus_set_hunger and
            // brachiosaurus_set_thirst commands.
            entity.setHungerPercent(calf ? 74 : 68);
            entity.setThirstPercent(calf ? 78 : 70);
            entity.setPersistenceRequired();
            if (level.addFreshEntity(entity)) {
                if (leader == null) {
                    leader = entity;
                }
                spawned++;
            }
        }
        // spawned is copied to a final local for the message lambda, as in the other counting
        // handlers.
        final int totalSpawned = spawned;
        source.sendSuccess(() -> Component.literal(
                "Spawned a five-adult/two-calf herd with browse and water resources ("
                        + totalSpawned + " Brachiosaurus). Use /quaranor brachiosaurus_debug."), true);
        return spawned;
    }

    /**
     * Runs the herd-survival setup first, which sends its own success message, and stops with 0 if
     * no Brachiosaurus spawned. It then picks the nearest living baby Brachiosaurus within 80
     * blocks of the player, which can be any calf in range. Six raptors at radius 24 and hunger 92
     * are placed around it, each forced onto it once added. If the player or calf lookup fails,
     * only the herd count is returned.
     */
    private static int spawnTestBrachiosaurusCalfDefence(CommandSourceStack source) {
        int spawned = spawnTestBrachiosaurusHerdSurvival(source);
        if (spawned <= 0) {
            return 0;
        }

        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            return spawned;
        }

        ServerLevel level = player.level();
        BrachiosaurusEntity calf = level.getEntitiesOfClass(BrachiosaurusEntity.class,
                        player.getBoundingBox().inflate(80.0),
                        entity -> entity.isAlive() && entity.isBaby()).stream()
                .min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
        if (calf == null) {
            return spawned;
        }

        UUID packId = UUID.randomUUID();
        int raptors = 0;
        // These raptors are built inline rather than through spawnRaptorPack. They share one pack
        // id and face the calf with yaw angle + 90, but get no territory or wild-hatch setup.
        for (int index = 0; index < 6; index++) {
            VelociraptorEntity raptor = ModEntities.VELOCIRAPTOR.get().create(level, EntitySpawnReason.COMMAND);
            if (raptor == null) {
                continue;
            }
            double angle = Math.PI * 2.0 * index / 6.0;
            double x = calf.getX() + Math.cos(angle) * 24.0;
            double z = calf.getZ() + Math.sin(angle) * 24.0;
            raptor.absSnapTo(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            (int) Math.floor(x), (int) Math.floor(z)), z,
                    (float) Math.toDegrees(angle) + 90.0f, 0.0f);
            raptor.finalizeSpawn(level, level.getCurrentDifficultyAt(raptor.blockPosition()), EntitySpawnReason.COMMAND, null);
            raptor.setPackId(packId);
            raptor.setHunger(92.0f);
            raptor.setPersistenceRequired();
            if (level.addFreshEntity(raptor)) {
                raptor.forcePackTarget(calf);
                raptors++;
            }
        }

        source.sendSuccess(() -> Component.literal(
                "Added six hungry raptors targeting a calf. Adults should form a shield, intercept, and attack while calves regroup."),
                true);
        return spawned + raptors;
    }

    /**
     * Spawns four Brachiosaurus on a 19-block ring centred 15 blocks toward +X of the player, and
     * five raptors on an 8-block ring centred 12 blocks toward -X. The raptors share a pack id and
     * get a wild hatch, but their hunger is not set here. Returns the total accepted.
     */
    private static int spawnTestEcosystem(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        int spawned = 0;
        BrachiosaurusEntity leader = null;
        for (int index = 0; index < 4; index++) {
            BrachiosaurusEntity entity = ModEntities.BRACHIOSAURUS.get().create(level, EntitySpawnReason.COMMAND);
            if (entity == null) {
                continue;
            }
            double angle = Math.PI * 2.0 * index / 4.0;
            double x = player.getX() + 15.0 + Math.cos(angle) * 19.0;
            double z = player.getZ() + Math.sin(angle) * 19.0;
            entity.absSnapTo(x,
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z)),
                    z,
                    (float) Math.toDegrees(angle) + 90.0f,
                    0.0f);
            entity.finalizeSpawn(level, level.getCurrentDifficultyAt(entity.blockPosition()), EntitySpawnReason.COMMAND, null);
            // Only index 3 becomes a calf, and only if a leader was accepted among indices 0 to 2.
            if (index == 3 && leader != null) {
                entity.initializeHatch(entity.blockPosition(), leader.getHerdId(), leader.getUUID());
            }
            entity.setPersistenceRequired();
            if (level.addFreshEntity(entity)) {
                if (leader == null) {
                    leader = entity;
                }
                spawned++;
            }
        }

        UUID packId = UUID.randomUUID();
        for (int index = 0; index < 5; index++) {
            VelociraptorEntity raptor = ModEntities.VELOCIRAPTOR.get().create(level, EntitySpawnReason.COMMAND);
            if (raptor == null) {
                continue;
            }
            double angle = Math.PI * 2.0 * index / 5.0;
            double x = player.getX() - 12.0 + Math.cos(angle) * 8.0;
            double z = player.getZ() + Math.sin(angle) * 8.0;
            raptor.absSnapTo(x,
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z)),
                    z,
                    (float) Math.toDegrees(angle) + 90.0f,
                    0.0f);
            raptor.finalizeSpawn(level, level.getCurrentDifficultyAt(raptor.blockPosition()), EntitySpawnReason.COMMAND, null);
            raptor.setPackId(packId);
            raptor.initializeWildHatch(raptor.blockPosition());
            raptor.setPersistenceRequired();
            if (level.addFreshEntity(raptor)) {
                spawned++;
            }
        }
        final int finalSpawned = spawned;
        source.sendSuccess(() -> Component.literal(
                "Spawned Brachiosaurus herd plus one coordinated Velociraptor pack ("
                        + finalSpawned + " entities)."), true);
        return spawned;
    }

    /**
     * Extends spawnTestEcosystem, which sends its own message, with eighteen farm animals in a
     * loose ring 66 blocks toward +X. It also adds a mated T. rex pair 112 blocks toward +X at
     * z-18 and z+18. The animal types cycle pig, sheep, cow by index % 3.
     */
    private static int spawnTestEcosystemSurvival(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = player.level();
        int spawned = spawnTestEcosystem(source);
        double centerX = player.getX() + 66.0;
        double centerZ = player.getZ();
        for (int index = 0; index < 18; index++) {
            Animal animal = switch (index % 3) {
                case 0 -> EntityType.PIG.create(level, EntitySpawnReason.MOB_SUMMONED);
                case 1 -> EntityType.SHEEP.create(level, EntitySpawnReason.MOB_SUMMONED);
                default -> EntityType.COW.create(level, EntitySpawnReason.MOB_SUMMONED);
            };
            if (animal == null) {
                continue;
            }
            double angle = Math.PI * 2.0 * index / 18.0;
            // The radius cycles 9, 11.5, 14 and 16.5 by index % 4, independently of the type
            // cycle. For example, index 5 is a cow at radius 11.5 and 100 degrees.
            double radius = 9.0 + (index % 4) * 2.5;
            double x = centerX + Math.cos(angle) * radius;
            double z = centerZ + Math.sin(angle) * radius;
            animal.absSnapTo(x,
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            (int) Math.floor(x), (int) Math.floor(z)),
                    z,
                    (float) Math.toDegrees(angle),
                    0.0f);
            // Unlike the single-prey tests, these animals are finalized and made persistent before
            // being added.
            animal.finalizeSpawn(level, level.getCurrentDifficultyAt(animal.blockPosition()),
                    EntitySpawnReason.COMMAND, null);
            animal.setPersistenceRequired();
            if (level.addFreshEntity(animal)) {
                spawned++;
            }
        }

        TyrannosaurusEntity firstAdult = spawnAdultRex(level, player.getX() + 112.0, player.getZ() - 18.0);
        TyrannosaurusEntity secondAdult = spawnAdultRex(level, player.getX() + 112.0, player.getZ() + 18.0);
        // establishNaturalMate is called only when both adults exist. Otherwise each surviving
        // adult is counted alone and keeps spawnAdultRex's hunger of 88.
        if (firstAdult != null && secondAdult != null) {
            firstAdult.establishNaturalMate(secondAdult);
            firstAdult.setHunger(34.0F);
            secondAdult.setHunger(36.0F);
            spawned += 2;
        } else {
            if (firstAdult != null) {
                spawned++;
            }
            if (secondAdult != null) {
                spawned++;
            }
        }

        final int finalSpawned = spawned;
        source.sendSuccess(() -> Component.literal(
                "Spawned a long-run ecosystem test with a Brachiosaurus herd, raptor pack, 18 managed prey and a bonded T. rex pair ("
                        + finalSpawned + " entities). Run this on the prehistoric island, leave it active for at least 20 minutes, and use /quaranor ecosystem_balance every few minutes."), true);
        return spawned;
    }



    /**
     * Reports on the overworld island wherever the command is run. Before a location is known, it
     * shows the search attempt count; afterwards, the centre coordinates and the manager's status
     * text. Both cases return 1, and the text comes from translation keys rather than literals.
     */
    private static int showIsland(CommandSourceStack source) {
        ServerLevel level = source.getServer().overworld();
        PrehistoricIslandSavedData data = PrehistoricIslandManager.data(level);
        if (!data.isLocated()) {
            source.sendSuccess(() -> Component.translatable(
                    "command.extinction_echoes.island_surveying",
                    data.searchAttempt()), false);
            return 1;
        }
        source.sendSuccess(() -> Component.translatable(
                "command.extinction_echoes.island_location",
                data.centerX(), data.centerZ(),
                PrehistoricIslandManager.statusText(data)), false);
        return 1;
    }

    /**
     * Requests generation on the overworld, then reads the saved data afterwards, so the reported
     * centre reflects the state after that call.
     */
    private static int forceIsland(CommandSourceStack source) {
        ServerLevel level = source.getServer().overworld();
        PrehistoricIslandManager.forceGeneration(level);
        PrehistoricIslandSavedData data = PrehistoricIslandManager.data(level);
        source.sendSuccess(() -> Component.translatable(
                "command.extinction_echoes.island_forced",
                data.centerX(), data.centerZ()), true);
        return 1;
    }

    /**
     * Forces generation the same way as force_island, then moves the player to the island centre
     * in the overworld from whichever dimension they are in. The y is the larger of sea level + 12
     * and two blocks above the surface at the centre. With sea level 63 and a surface at 70, that
     * is max(75, 72) = 75.
     */
    private static int teleportIsland(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        ServerLevel level = source.getServer().overworld();
        PrehistoricIslandManager.forceGeneration(level);
        PrehistoricIslandSavedData data = PrehistoricIslandManager.data(level);
        int y = Math.max(level.getSeaLevel() + 12,
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        data.centerX(), data.centerZ()) + 2);
        // The 0.5 offsets put the player in the middle of the block. The empty relative-flag set
        // makes all coordinates absolute, and the player keeps their current yaw and pitch.
        player.teleportTo(level, data.centerX() + 0.5, y, data.centerZ() + 0.5,
                Set.of(), player.getYRot(), player.getXRot(), false);
        source.sendSuccess(() -> Component.translatable(
                "command.extinction_echoes.island_teleported"), false);
        return 1;
    }
}
