/*
 * Runs a full fight with the Vorathyx guardian in the abyss, in @Order sequence on one shared
 * Game, from its hunting and its breakable body sections to its death and the slain flag saved
 * with the world. The guardian is reached through its part entities: index 0 is the head, and
 * higher indices lie further down the body, each belonging to one section. Most damage goes
 * through the attack and use commands; the PacketDistributor log is cleared before each step so
 * that only the impulse packets that step sends are read. The Leviathan Harpoon tests aim at the
 * head with faceTheHead and check the damage after armour, the pull on the player, the stagger and
 * the cooldowns. The last test drives VorathyxLeviathanMovementController directly with hand-built
 * TickInput values and a seeded RandomSource, without any entity.
 */
package com.quaranor.abyss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaranor.Game;
import com.quaranor.entity.VorathyxEntity;
import com.quaranor.entity.VorathyxLeviathanMovementController;
import com.quaranor.entity.VorathyxLeviathanMovementController.Phase;
import com.quaranor.entity.VorathyxLeviathanMovementController.TickInput;
import com.quaranor.entity.VorathyxPartEntity;
import com.quaranor.network.VorathyxEncounterImpulsePacket;
import com.quaranor.network.VorathyxEncounterImpulsePacket.Kind;
import com.quaranor.network.VorathyxPresentationPacket;
import com.quaranor.world.ModDimensions;
import com.quaranor.world.VorathyxSingletonSavedData;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** The guardian's own fight, its breakable sections, its death, and the Leviathan Harpoon against it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VorathyxFightTest {
    /**
     * One game for every test; the guardian, its broken sections and the harpoon in hand carry
     * over from test to test.
     */
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.start();
        // Room to take the guardian's blows while it fights.
        game.player().getAttribute(Attributes.MAX_HEALTH).setBaseValue(400.0);
        // Raising the maximum does not heal, so health is set to the new 400 as well.
        game.player().setHealth(400.0F);
        // The tick lets the client follow the player into the abyss before the tests start.
        game.run("abyssal_ocean enter", "tick 1");
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    private static ServerLevel abyss() {
        return game.server().getLevel(ModDimensions.ABYSSAL_OCEAN);
    }

    private static List<VorathyxEntity> guardians() {
        // Searches 800 blocks out from the origin on every axis, which is wide enough for the
        // guardian's orbit and its movement during the fight.
        return abyss().getEntitiesOfClass(VorathyxEntity.class, new AABB(0, 0, 0, 0, 0, 0).inflate(800.0));
    }

    private static VorathyxPartEntity part(VorathyxEntity guardian, int index) {
        // Parts are read by their fixed index in the array; the cast relies on every part being a
        // VorathyxPartEntity.
        return (VorathyxPartEntity) guardian.getParts()[index];
    }

    private static List<VorathyxEncounterImpulsePacket> impulses() {
        return PacketDistributor.deliveredToClient().stream()
                .filter(VorathyxEncounterImpulsePacket.class::isInstance)
                .map(VorathyxEncounterImpulsePacket.class::cast).toList();
    }

    private static String[] repeat(String line, int times) {
        String[] lines = new String[times];
        // Gives an array of one command repeated, for a single game.run call.
        Arrays.fill(lines, line);
        return lines;
    }

    /** Puts the player {@code distance} blocks ahead of the head, eyes level with it, looking at it. */
    private static void faceTheHead(VorathyxEntity guardian, double distance) {
        Vec3 head = part(guardian, 0).getBoundingBox().getCenter();
        // The horizontal unit direction from the guardian's position out through the head's
        // centre.
        Vec3 ahead = head.subtract(guardian.position()).multiply(1.0, 0.0, 1.0).normalize();
        Vec3 eye = head.add(ahead.scale(distance));
        // A player faces (-sin yaw, cos yaw), so looking back along -ahead needs sin yaw = ahead.x
        // and cos yaw = -ahead.z; with ahead = (0, 0, 1) that is atan2(0, -1) = 180, facing -Z
        // toward the head.
        float yaw = (float) Math.toDegrees(Math.atan2(ahead.x, -ahead.z));
        // tp sets the feet, so the eye height is taken off to put the eyes at the head's level.
        game.run("tp " + eye.x + " " + (eye.y - game.player().getEyeHeight()) + " " + eye.z + " " + yaw + " 0");
    }

    private static ItemStack harpoon() {
        return game.player().getItemInHand(InteractionHand.MAIN_HAND);
    }

    @Test
    @Order(1)
    void guardianHuntsANearbyPlayerMovingByItsControllerAndAttacking() {
        game.run("abyssal_ocean summon_vorathyx");
        VorathyxEntity guardian = guardians().getFirst();
        Vec3 start = guardian.position();
        PacketDistributor.clearLog();
        int attacks = 0;
        for (int tick = 0; tick < 120; tick++) {
            game.run("tick");
            // Counts each attack once, on the tick it starts: a nonzero state with age 0.
            attacks += guardian.getAttackState() != 0 && guardian.getAttackAgeTicks() == 0 ? 1 : 0;
        }
        assertSame(game.player(), guardian.getTarget());
        assertTrue(guardian.isCombatStance());
        // Cruising at the waterline two blocks under the surface, a body length's worth of water behind it.
        assertTrue(guardian.position().distanceTo(start) > 60.0);
        // The guardian stays at y 94, within half a block, while it travels more than 60 blocks.
        assertEquals(94.0, guardian.getY(), 0.5);
        assertTrue(attacks > 0);
        assertTrue(PacketDistributor.deliveredToClient().stream().anyMatch(VorathyxPresentationPacket.class::isInstance));
        assertFalse(impulses().isEmpty());
    }

    @Test
    @Order(2)
    void onlyTheExposedSectionBreaksAndTheLastBreakExposesTheCore() {
        // Breaks sections 0 and 1, so section 2 is the exposed one.
        game.run("abyssal_ocean stage 2");
        VorathyxEntity guardian = guardians().getFirst();
        // A section's break is told to the players near it, far down the body.
        VorathyxPartEntity third = part(guardian, 24);
        assertEquals(2, third.getSectionIndex());
        // Stands 12 blocks above the third section, far from the head, so the break's sound and
        // impulse must reach players near the section.
        Vec3 near = third.position().add(0.0, 12.0, 0.0);
        game.run("tp " + near.x + " " + near.y + " " + near.z);
        int fractures = abyss().getSoundCounts().getOrDefault("extinction_echoes:entity.vorathyx.section_fracture", 0);
        PacketDistributor.clearLog();

        // The head and the sections behind the exposed one stay armoured.
        game.run(repeat("attack " + part(guardian, 0).getId(), 150));
        // 150 blows on the head leave the guardian's health unchanged at 600, since the head is
        // armoured while sections remain.
        assertEquals(600.0F, guardian.getHealth());
        game.run(repeat("attack " + part(guardian, 30).getId(), 150));
        assertFalse(guardian.isBodySectionVisuallyDestroyed(3));
        // However heavy, a blow takes at most 30 of the exposed section's 150.
        ServerPlayer player = game.player();
        // 1000 damage is capped at 30, leaving 120 of the section's 150; 119 bare-hand blows of 1
        // then leave 1, and the 120th breaks it.
        third.hurtServer(abyss(), player.damageSources().playerAttack(player), 1000.0F);
        game.run(repeat("attack " + third.getId(), 119));
        assertFalse(guardian.isBodySectionVisuallyDestroyed(2));
        game.run("attack " + third.getId());
        assertTrue(guardian.isBodySectionVisuallyDestroyed(2));
        assertEquals(fractures + 1, abyss().getSoundCounts().get("extinction_echoes:entity.vorathyx.section_fracture"));
        assertEquals("Stage 4 of 5: body section 3 shattered", impulses().stream()
                .filter(impulse -> impulse.kind() == Kind.SECTION_BREAK).findFirst().orElseThrow().stageText().getString());
        // Two ticks later the stage text is drawn in a rendered frame.
        assertTrue(game.run("tick 2", "frame").contains("\"Stage 4 of 5: body section 3 shattered\""));

        // The last break is told to the players near the head, whose core it bares.
        Vec3 head = part(guardian, 0).position().add(0.0, 12.0, 0.0);
        game.run("tp " + head.x + " " + head.y + " " + head.z);
        PacketDistributor.clearLog();
        // Part 30 belongs to section 3, the last; 150 blows of 1 break it now that it is exposed.
        game.run(repeat("attack " + part(guardian, 30).getId(), 150));
        assertTrue(guardian.isBodySectionVisuallyDestroyed(3));
        assertEquals("The core is exposed", impulses().stream()
                .filter(impulse -> impulse.kind() == Kind.CORE_EXPOSED).findFirst().orElseThrow().stageText().getString());

        // Now the head takes the blows, through its armour: the harpoon's melee 14 (1 + 13 while held) as 11.2.
        game.run("give extinction_echoes:leviathan_harpoon", "hotbar 0", "tick 1", "attack " + part(guardian, 0).getId());
        // With the vanilla armour formula, 14 against armour 12 is reduced by max(12 / 5, 12 - 14
        // / 2) = 5 points, so 14 × (1 - 5 / 25) = 11.2.
        assertEquals(600.0F - 11.2F, guardian.getHealth(), 1.0E-3);
    }

    @Test
    @Order(3)
    void harpoonLineHurtsThePartItHitsAndHaulsThePlayer() {
        game.run("tick 20");
        VorathyxEntity guardian = guardians().getFirst();
        float health = guardian.getHealth();
        // The player stands 30 blocks in front of the head, looking at it, so the line's hit lands
        // on part 0.
        faceTheHead(guardian, 30.0);
        ServerPlayer player = game.player();
        Vec3 eye = player.getEyePosition();
        assertTrue(game.run("use").contains("[server] success"));

        // 14 through armour 12.
        assertEquals(health - 11.2F, guardian.getHealth(), 1.0E-3);
        Vec3 pull = player.getDeltaMovement();
        Vec3 toHead = guardian.getParts()[0].getBoundingBox().getCenter().subtract(eye).normalize();
        // The pull carries the player toward the head at more than 1 block a tick horizontally,
        // and lifts it by more than 0.4.
        assertTrue(pull.multiply(1.0, 0.0, 1.0).dot(toHead) > 1.0);
        assertTrue(pull.y > 0.4);
        assertInstanceOf(ClientboundSetEntityMotionPacket.class, player.connection.getSentPackets().getLast());
        // The hit puts the harpoon on cooldown, which the next test waits out before using it
        // again.
        assertTrue(player.getCooldowns().isOnCooldown(harpoon()));
    }

    @Test
    @Order(4)
    void bracedHarpoonStrikeHitsAtTheCapAndStaggers() {
        game.run("tick 31");
        VorathyxEntity guardian = guardians().getFirst();
        game.run("abyssal_ocean attack tornado");
        // State 1 is the tornado ritual, which the braced strike is expected to break off.
        assertEquals(1, guardian.getAttackState());
        float health = guardian.getHealth();
        faceTheHead(guardian, 30.0);
        // Sneaking while using makes the braced strike; sneaking ends afterwards so later uses are
        // not braced.
        game.run("sneak", "use", "sneak false");

        // The cap of 30 through armour 12, and the ritual is broken off.
        assertEquals(health - 27.12F, guardian.getHealth(), 1.0E-3);
        assertEquals(0, guardian.getAttackState());
    }

    @Test
    @Order(5)
    void harpoonGrapplesToABlockAndOtherwiseMisses() {
        // Over land, away from the guardian: the floor 20 blocks below, open sky above.
        game.run("tick 61", "tp minecraft:overworld 0.5 90 0.5 0 90");
        game.run("use");
        ServerPlayer player = game.player();
        // The grapple pulls the player downward toward the block it hit.
        assertTrue(player.getDeltaMovement().y < -0.5);

        // Pitch -90 looks straight up into open sky, where the line hits nothing.
        game.run("tick 31", "tp 0.5 90 0.5 0 -90");
        game.run("use");
        // A miss leaves the player's motion at exactly zero.
        assertEquals(Vec3.ZERO, player.getDeltaMovement());
        // A miss holds the line back for only 12 ticks.
        game.run("tick 13");
        assertFalse(player.getCooldowns().isOnCooldown(harpoon()));
    }

    @Test
    @Order(6)
    void deathMarksTheGuardianSlainForGood() {
        // Returns to the abyss and breaks all four sections, so the core is exposed and the head
        // takes damage.
        game.run("abyssal_ocean enter", "abyssal_ocean stage 4");
        VorathyxEntity guardian = guardians().getFirst();
        // A last blow is enough.
        guardian.setHealth(0.5F);
        PacketDistributor.clearLog();
        game.run("attack " + part(guardian, 0).getId());
        assertTrue(guardian.isDeadOrDying());
        // The slain flag is kept in the dimension's saved data, which is what makes the refusals
        // below hold.
        assertTrue(VorathyxSingletonSavedData.get(abyss()).isSlain());
        assertEquals("Vorathyx has fallen", impulses().stream()
                .filter(impulse -> impulse.kind() == Kind.VICTORY).findFirst().orElseThrow().stageText().getString());

        assertTrue(game.run("abyssal_ocean summon_vorathyx").contains(
                "[failure] Vorathyx has already been killed. There is only one, and this ocean is its grave."));
        // The sanctuary's upkeep places no new guardian.
        game.run("tick 100");
        // After 100 ticks every guardian found is dead or dying, so none has been replaced.
        assertTrue(guardians().stream().allMatch(VorathyxEntity::isDeadOrDying));
    }

    /** A flip asked for while diving turns the course that the next phase lays out around a target 22 blocks off. */
    @Test
    @Order(7)
    void aSideFlipKeepsTheNextCourseRunningAhead() {
        VorathyxLeviathanMovementController movement = new VorathyxLeviathanMovementController();
        RandomSource random = RandomSource.create(7L);
        Vec3 position = new Vec3(0.0, 94.0, 0.0);
        Vec3 target = new Vec3(20.0, 94.0, 10.0);
        // The first tick, at time 0, sets the controller up; the next, with one flag changed, must
        // enter SUBMERGE.
        movement.tick(new TickInput(position, new Vec3(0.0, 0.0, 0.8), 0.0F, target, 96.0, 0L, true, false, false, false, 0), random);
        assertTrue(movement.tick(new TickInput(position, new Vec3(0.0, 0.0, 0.8), 0.0F, target, 96.0, 1L, true, false, true, false, 0), random)
                .entered(Phase.SUBMERGE));
        // The flip is asked for while the dive is under way and is expected to act on the course
        // laid out in the next phase.
        movement.requestTravelSideFlip();
        // Ticks with zero velocity until the controller enters UNDERWATER_REPOSITION; the
        // assertion inside stops the loop at time 1000.
        for (long time = 2L; !movement.tick(new TickInput(position, Vec3.ZERO, 0.0F, target, 96.0, time, true, false, false, false, 0), random)
                .entered(Phase.UNDERWATER_REPOSITION); time++) {
            assertTrue(time < 1000L);
        }
        // The flip leaves the controller on travel side -1.
        assertEquals(-1, movement.travelSide());
        // Heading on southwards at the course's end, not turned back north.
        assertTrue(movement.save().getDoubleOr("CommittedHeadingZ", 0.0) > 0.5);
    }
}
