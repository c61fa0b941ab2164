/*
 * Tests the /abyssal_ocean commands that summon the Vorathyx guardian, engage it, set its broken
 * body sections, make it attack, and fire the client effects on their own. Test methods run in
 * @Order sequence and all share one Game, so the single guardian summoned in the first test is the
 * one the later tests engage, stage and attack. Each attack test places a freshly healed player at
 * a known distance in front of the guardian's mouth and clears the PacketDistributor log. It then
 * reads health, motion, the payloads delivered to the client and the text of a rendered frame. In
 * the last test the effect commands run in the overworld from a fixed spot and view, so that beam
 * length, tornado origin and wave direction can be worked out exactly.
 */
package com.quaranor.abyss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaranor.Game;
import com.quaranor.entity.VorathyxEntity;
import com.quaranor.network.BlenderTornadoPacket;
import com.quaranor.network.TsunamiWavePacket;
import com.quaranor.network.VorathyxEncounterImpulsePacket;
import com.quaranor.network.VorathyxPresentationPacket;
import com.quaranor.network.WaterBeamPacket;
import com.quaranor.world.ModDimensions;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** The /abyssal_ocean guardian commands: summon_vorathyx, engage, stage, attack and the three effect tests. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VorathyxCommandsTest {
    /**
     * Shared by every test; the state one ordered test leaves behind is the starting state of the
     * next.
     */
    private static Game game;

    @BeforeAll
    static void start() {
        game = Game.start();
        // Room for a bite (26) and more without the player dying.
        game.player().getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0);
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    private static ServerLevel abyss() {
        return game.server().getLevel(ModDimensions.ABYSSAL_OCEAN);
    }

    private static VorathyxEntity guardian() {
        // Searches a box 600 blocks out from the world origin on every axis; getFirst throws when
        // no guardian is there, so this helper is only used after the summon.
        return abyss().getEntitiesOfClass(VorathyxEntity.class, new AABB(0, 0, 0, 0, 0, 0).inflate(600.0)).getFirst();
    }

    private static Vec3 mouth(VorathyxEntity guardian) {
        Vec3 focus = guardian.getCinematicFocusPoint();
        // The mouth is taken as the point 11 blocks from the guardian's position along the
        // direction toward its cinematic focus point.
        return guardian.position().add(focus.subtract(guardian.position()).normalize().scale(11.0));
    }

    /**
     * Puts a fresh player {@code distance} blocks out from the mouth, away from the sanctuary so no pillar stands in
     * between, and clears the packet log; returns the mouth.
     */
    private static Vec3 playerAheadOfMouth(double distance) {
        Vec3 mouth = mouth(guardian());
        // A horizontal unit vector from the origin out through the mouth; moving along it takes
        // the player further from the sanctuary at the centre.
        Vec3 outward = new Vec3(mouth.x, 0.0, mouth.z).normalize();
        placePlayer(mouth.add(outward.scale(distance)));
        return mouth;
    }

    /** A fresh player whose body is centred on this point, with the packet log cleared. */
    private static void placePlayer(Vec3 centre) {
        // The tp command moves the feet, so the standing player's 1.8-high body is lowered by
        // half, 0.9, to centre it on the given point.
        game.run("tp extinction_echoes:abyssal_ocean " + centre.x + " " + (centre.y - 0.9) + " " + centre.z);
        ServerPlayer player = game.player();
        // Refills health so each test's health assertion can subtract its damage from the full
        // 200.
        player.setHealth(player.getMaxHealth());
        // Clears the hurt cooldown so a hit straight after a teleport or an earlier hit is not
        // skipped.
        player.invulnerableTime = 0;
        // Later assertions read only the payloads sent after this point.
        PacketDistributor.clearLog();
    }

    private static void assertNear(Vec3 expected, Vec3 actual) {
        // Compares the distance between the points to zero, so every coordinate is held to within
        // 1.0E-6; the message lists both vectors.
        assertEquals(0.0, expected.distanceTo(actual), 1.0E-6, () -> expected + " vs " + actual);
    }

    private static <T> List<T> delivered(Class<T> type) {
        List<CustomPacketPayload> all = PacketDistributor.deliveredToClient();
        // Keeps only the delivered payloads of the asked-for type, in the order they were sent.
        return all.stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    @Order(1)
    void summonPlacesOneGuardianOnTheOrbitAndOnlyInTheAbyss() {
        // At this point the player is still outside the abyss, so summoning is refused.
        assertTrue(game.run("abyssal_ocean summon_vorathyx")
                .contains("[failure] Vorathyx can only be summoned in the Abyssal Ocean."));
        game.run("abyssal_ocean enter");
        assertTrue(game.run("abyssal_ocean summon_vorathyx").contains("[chat] Summoned Vorathyx on the ancient sanctuary orbit."));
        VorathyxEntity guardian = guardian();
        // The guardian sits about 105 blocks out from the world origin, within one block, and
        // exactly at y 94.
        assertEquals(105.0, guardian.position().horizontalDistance(), 1.0);
        assertEquals(94.0, guardian.getY(), 1.0E-9);
        // A second summon is refused and the count stays at one.
        assertTrue(game.run("abyssal_ocean summon_vorathyx")
                .contains("[failure] The Abyssal Ocean already has its one Vorathyx guardian."));
        assertEquals(1, abyss().getEntitiesOfClass(VorathyxEntity.class, new AABB(0, 0, 0, 0, 0, 0).inflate(600.0)).size());
    }

    @Test
    @Order(2)
    void engageNeedsAGuardianInRangeThenStartsTheIntro() {
        game.run("tp minecraft:overworld 0.5 80 0.5");
        String none = game.run("abyssal_ocean engage");
        // The overworld player has no guardian within 512 blocks, and the command's result is 0.
        assertTrue(none.contains("[failure] No living Vorathyx within 512 blocks. Use summon_vorathyx first."));
        assertTrue(none.contains("[result] 0"));

        // The client follows the player into the abyss on the next tick.
        game.run("abyssal_ocean enter", "tick 1");
        // Clears the log after the tick, so only the packets that engage sends are read.
        PacketDistributor.clearLog();
        String out = game.run("abyssal_ocean engage");
        assertTrue(out.contains("[chat] The leviathan has taken notice."));
        assertTrue(out.contains("[result] 1"));
        VorathyxEntity guardian = guardian();
        assertSame(game.player(), guardian.getTarget());
        assertTrue(guardian.isCombatStance());
        VorathyxPresentationPacket intro = delivered(VorathyxPresentationPacket.class).getFirst();
        assertEquals(guardian.getId(), intro.entityId());
        // The intro runs 140 ticks, so at 40 % the title is due after 56 ticks; ticking 70 goes
        // past that.
        assertEquals(140, intro.durationTicks());
        // The title shows from 40 % of the intro.
        assertTrue(game.run("tick 70", "frame").contains("\"VORATHYX\""));
    }

    @Test
    @Order(3)
    void stageBreaksTheFirstSectionsWithinItsBounds() {
        // The argument runs from 0 to 4; 5 is rejected by the command's own integer bound.
        assertTrue(game.run("abyssal_ocean stage 5").contains("[error] Integer must be at most 4"));
        // Stage n breaks sections 0 to n - 1 and is shown as stage n + 1 of 5, so 2 breaks
        // sections 0 and 1 and reads "stage 3 of 5".
        assertTrue(game.run("abyssal_ocean stage 2").contains("[chat] Vorathyx set to stage 3 of 5: 2 body section(s) broken."));
        VorathyxEntity guardian = guardian();
        assertTrue(guardian.isBodySectionVisuallyDestroyed(1));
        assertFalse(guardian.isBodySectionVisuallyDestroyed(2));
        // Stage 0 restores every section, so the attack tests that follow start on an unbroken
        // guardian.
        game.run("abyssal_ocean stage 0");
        assertFalse(guardian.isBodySectionVisuallyDestroyed(0));
    }

    @Test
    @Order(4)
    void attackNeedsAGuardianInRange() {
        // Leaving the abyss moves the player outside the 512-block search, so attack finds no
        // guardian.
        game.run("tp minecraft:overworld 0.5 80 0.5");
        String out = game.run("abyssal_ocean attack bite");
        assertTrue(out.contains("[failure] No living Vorathyx within 512 blocks."));
        assertTrue(out.contains("[result] 0"));
    }

    @Test
    @Order(5)
    void beamHitsAlongTheLineToTheAim() {
        Vec3 mouth = playerAheadOfMouth(20.0);
        assertTrue(game.run("abyssal_ocean attack beam").contains("[chat] Vorathyx attacks."));
        // The beam sets attack state 2, and the player 20 blocks out loses 18 of 200 health.
        assertEquals(2, guardian().getAttackState());
        assertEquals(182.0F, game.player().getHealth(), 1.0E-4);
        WaterBeamPacket beam = delivered(WaterBeamPacket.class).getFirst();
        assertNear(mouth, beam.origin());
        // The beam's length is 180 even though the player is hit at 20, so the beam runs past the
        // player.
        assertEquals(180.0F, beam.length(), 1.0E-4);
        assertEquals(44, beam.durationTicks());
        assertTrue(delivered(VorathyxEncounterImpulsePacket.class).stream()
                .anyMatch(impulse -> impulse.kind() == VorathyxEncounterImpulsePacket.Kind.IMPACT));
        // The frame command renders a client frame; one tick after the packet, the beam effect is
        // part of it.
        assertTrue(game.run("tick 1", "frame").contains("photon effect extinction_echoes:water_beam"));
    }

    @Test
    @Order(6)
    void tsunamiRollsOverWhatIsAheadAndThrowsItOn() {
        Vec3 mouth = playerAheadOfMouth(30.0);
        game.run("abyssal_ocean attack tsunami");
        ServerPlayer player = game.player();
        // The wave takes 14 of 200 from the player 30 blocks out.
        assertEquals(186.0F, player.getHealth(), 1.0E-4);
        TsunamiWavePacket wave = delivered(TsunamiWavePacket.class).getFirst();
        // The wave's origin sits at 96, the floor top and water surface, not at the mouth's
        // height.
        assertEquals(96.0, wave.origin().y, 1.0E-9);
        assertEquals(60, wave.durationTicks());
        Vec3 outward = new Vec3(mouth.x, 0.0, mouth.z).normalize();
        assertTrue(wave.direction().dot(outward) > 0.99);
        // The wave throws the player outward at more than 1.5 blocks a tick.
        assertTrue(player.getDeltaMovement().dot(outward) > 1.5);
        assertTrue(game.run("tick 1", "frame").contains("photon effect extinction_echoes:tsunami"));
    }

    @Test
    @Order(7)
    void biteHurtsOnlyWithinReachOfTheJaws() {
        // Within the jaws' box but 8.5 from the mouth.
        placePlayer(mouth(guardian()).add(6.0, 0.0, 6.0));
        game.run("abyssal_ocean attack bite");
        assertEquals(200.0F, game.player().getHealth(), 1.0E-4);

        playerAheadOfMouth(0.0);
        game.run("abyssal_ocean attack bite");
        // At the mouth itself the bite takes 26 of 200.
        assertEquals(174.0F, game.player().getHealth(), 1.0E-4);
        assertTrue(game.run("tick 1", "frame").contains("scale (1.6, 1.6, 1.6)"));
    }

    @Test
    @Order(8)
    void roarThrowsBackWithoutHarm() {
        Vec3 mouth = playerAheadOfMouth(10.0);
        // Reads the count before the roar so the assertion holds whatever earlier tests played.
        int roars = abyss().getSoundCounts().getOrDefault("extinction_echoes:entity.vorathyx.roar", 0);
        game.run("abyssal_ocean attack roar");
        ServerPlayer player = game.player();
        assertEquals(200.0F, player.getHealth(), 1.0E-4);
        Vec3 outward = new Vec3(mouth.x, 0.0, mouth.z).normalize();
        assertTrue(player.getDeltaMovement().dot(outward) > 1.5);
        // The last packet sent to the player is its motion, so the client is told about the
        // knockback.
        assertInstanceOf(ClientboundSetEntityMotionPacket.class, player.connection.getSentPackets().getLast());
        // Exactly one roar sound is played.
        assertEquals(roars + 1, abyss().getSoundCounts().get("extinction_echoes:entity.vorathyx.roar"));
        assertTrue(delivered(VorathyxEncounterImpulsePacket.class).stream()
                .anyMatch(impulse -> impulse.kind() == VorathyxEncounterImpulsePacket.Kind.RUMBLE));
    }

    @Test
    @Order(9)
    void tornadoRitualPullsAndHurtsOnceASecond() {
        playerAheadOfMouth(40.0);
        Vec3 at = game.player().position();
        game.run("abyssal_ocean attack tornado");
        BlenderTornadoPacket tornado = delivered(BlenderTornadoPacket.class).getFirst();
        // The tornado stands at the player's x and z, with its origin dropped to the water surface
        // at 96.
        assertNear(new Vec3(at.x, 96.0, at.z), tornado.origin());
        assertEquals(96, tornado.durationTicks());
        // 101 ticks cover the ritual's hits at ages 60, 80 and 100.
        game.run("tick 101");
        // Hurt at ages 60, 80 and 100 of the ritual's active stretch, while the serpent runs the ritual at full speed.
        assertEquals(182.0F, game.player().getHealth(), 1.0E-4);
        assertEquals(1, guardian().getAttackState());
        // The guardian's horizontal speed is about 2.65 blocks a tick, within 0.01.
        assertEquals(2.65, guardian().getDeltaMovement().horizontalDistance(), 0.01);
    }

    @Test
    @Order(10)
    void effectTestsSendTheirPacketsToTheClientRenderers() {
        // Yaw 0 and pitch 0 face along +Z and level, which the beam and tornado checks below
        // depend on.
        game.run("tp minecraft:overworld 0.5 80 0.5 0 0", "tick 60");
        PacketDistributor.clearLog();
        // The beam's length argument has a lower bound of 8.0.
        assertTrue(game.run("abyssal_ocean test_beam 7").contains("[error] Float must be at least 8.0"));
        game.run("abyssal_ocean test_beam 30");
        assertEquals(30.0F, delivered(WaterBeamPacket.class).getFirst().length(), 1.0E-4);
        // Drawn by the second frame: a flag left from the guardian's own pass in the abyss can skip the first.
        assertTrue(game.run("tick 2", "frame").contains("water_beam_flow.png"));

        // A block in the way cuts the beam 0.35 short of it; the beam starts 8 blocks ahead of the eyes.
        ServerPlayer player = game.player();
        // The eye's block z; with the player at z 0.5 it is 0.
        int eyeZ = (int) Math.floor(player.getEyePosition().z);
        // Places stone 40 blocks along +Z at eye height, then fires the beam without a length.
        game.run("setblock 0 " + (int) Math.floor(player.getEyeY()) + " " + (eyeZ + 40) + " stone", "abyssal_ocean test_beam");
        // With the eye at z 0.5 and the stone at z 40 the beam starts at 8.5, so its length is 40
        // - 8.5 - 0.35 = 31.15.
        double expected = eyeZ + 40 - (player.getEyePosition().z + 8.0) - 0.35;
        assertEquals(expected, delivered(WaterBeamPacket.class).getLast().length(), 1.0E-4);

        // The tornado rises 40 blocks ahead, on the surface there.
        game.run("abyssal_ocean test_tornado");
        // WORLD_SURFACE gives the column's top height at 0, 40, which is where the tornado's
        // origin is expected.
        int surface = game.overworld().getHeight(Heightmap.Types.WORLD_SURFACE, 0, 40);
        assertNear(new Vec3(0.5, surface, 40.5), delivered(BlenderTornadoPacket.class).getFirst().origin());

        // Looking straight down leaves no heading, so the wave runs along +Z, from 12 blocks that way.
        game.run("tick 120", "tp minecraft:overworld 0.5 80 0.5 0 90", "abyssal_ocean test_tsunami");
        TsunamiWavePacket wave = delivered(TsunamiWavePacket.class).getFirst();
        assertNear(new Vec3(0.0, 0.0, 1.0), wave.direction());
        // The wave starts 12 blocks along +Z from the feet: 0.5, 80, 12.5.
        assertNear(new Vec3(0.5, 80.0, 12.5), wave.origin());
        assertTrue(game.run("tick 2", "frame").contains("tsunami_caustic.png"));
    }
}
