/*
 * Renders the Vorathyx guardian fight in a running client and checks each frame against
 * server-side state. One game is started in creative mode, the player enters the abyssal ocean and
 * summons the guardian, and the guardian found then is kept in a static field for every test.
 * Tests run commands, print a frame through FrameText and compare vertex counts, centres, alpha,
 * weather and camera angles with the guardian's spine, the packets PacketDistributor logged or the
 * player's own rotation. Tests that need a calm start call fresh first, because effects, weather
 * or a cinematic from an earlier test may remain.
 */
package com.quaranor.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quaranor.Game;
import com.quaranor.entity.VorathyxEntity;
import com.quaranor.entity.VorathyxPartEntity;
import com.quaranor.network.BlenderTornadoPacket;
import com.quaranor.network.WaterBeamPacket;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

class VorathyxClientTest {
    /**
     * Texture names used as render type fragments: FrameText matches any pass whose name contains
     * them.
     */
    private static final String BODY = "vorathyx_body_v35.png";
    private static final String HEAD = "vorathyx_head_palette_v89.png";
    private static final String CAPS = "vorathyx_fracture_v35.png";
    private static final String CLOUDS = "storm_clouds.png";
    private static final String RAIN = "storm_rain.png";

    private static Game game;
    /**
     * Found once in start; tests that change its stage or engage it all act on this entity.
     */
    private static VorathyxEntity guardian;

    @BeforeAll
    static void start() {
        game = Game.start();
        game.run("gamemode creative", "abyssal_ocean enter", "abyssal_ocean summon_vorathyx", "tick 1");
        // Searches 512 blocks around the player; getFirst throws if no guardian was summoned.
        guardian = game.player().level().getEntitiesOfClass(VorathyxEntity.class, game.player().getBoundingBox().inflate(512.0))
                .getFirst();
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    private static FrameText frame(String... before) {
        // The set-up commands run in one call and the frame is printed in a second, so it shows
        // their effects.
        game.run(before);
        return new FrameText(game.run("frame"));
    }

    /**
     * Back at the sanctuary with a calm guardian (it drops a spectator as target) and a client that left and rejoined,
     * so no effect, cinematic or raised weather of another test is left.
     */
    private static void fresh() {
        // A tick passes with the player as spectator before creative is restored, and disconnect
        // and join come after that.
        game.run("abyssal_ocean enter", "gamemode spectator", "tick 1", "gamemode creative", "disconnect", "join");
    }

    @Test
    void bodyAndHeadFollowTheSpineAndBrokenSectionsAreCapped() {
        game.run("abyssal_ocean enter", "abyssal_ocean stage 0");
        // Looking straight down on the guardian from above its head.
        FrameText whole = frame(String.format(Locale.ROOT, "tp %.1f %.1f %.1f 0 90", guardian.getX(), guardian.getY() + 40.0, guardian.getZ()), "tick 1");
        VorathyxEntity.SpineRigPose spine = guardian.calculateSpineRigPose(1.0F);
        // 451 samples along the whole spine; their mean centre must lie within 2 blocks of the
        // body mesh's vertex centre.
        VorathyxEntity.SpineFrame[] frames = spine.sampleFrames(0.0, spine.length(), 451, new Vec3(1.0, 0.0, 0.0));
        Vec3 spineCentre = Arrays.stream(frames).map(VorathyxEntity.SpineFrame::center).reduce(Vec3.ZERO, Vec3::add).scale(1.0 / frames.length);
        assertTrue(vec(whole.centre(BODY)).distanceTo(spineCentre) < 2.0, "body centre " + vec(whole.centre(BODY)) + " spine " + spineCentre);
        // The head mesh sits on the neck end of the spine and reaches away from the body.
        Vec3 neck = frames[0].center();
        Vec3 head = vec(whole.centre(HEAD));
        // The head's vertex centre is expected 6.08 blocks from the neck sample, give or take 0.2.
        assertEquals(6.08, head.distanceTo(neck), 0.2);
        // A negative dot product means the head points away from the second sample, that is away
        // from the body.
        assertTrue(head.subtract(neck).dot(frames[1].center().subtract(neck)) < 0.0);
        assertEquals(0, whole.vertices(CAPS));

        FrameText twoBroken = frame("abyssal_ocean stage 2", "tick 1");
        int caps = twoBroken.vertices(CAPS);
        // Two broken sections add caps and remove body vertices.
        assertTrue(caps > 0 && twoBroken.vertices(BODY) < whole.vertices(BODY));
        // With every section gone only the neck remains, closed by a single cap.
        assertEquals(caps / 2, frame("abyssal_ocean stage 4", "tick 1").vertices(CAPS));
        // Stage 5 is refused with "[error]", so 4 is the last stage.
        assertTrue(game.run("abyssal_ocean stage 5").contains("[error]"));
        // Returning to stage 0 removes every cap and leaves the guardian whole for later tests.
        assertEquals(0, frame("abyssal_ocean stage 0", "tick 1").vertices(CAPS));
    }

    @Test
    void tornadoBeamAndTsunamiDrawWhereTheirPacketsPutThem() {
        game.run("tp minecraft:overworld 600 90 600 0 0", "tick 1");
        // Cleared so the first BlenderTornadoPacket in the log is the one this tornado sent.
        PacketDistributor.clearLog();
        FrameText tornado = frame("abyssal_ocean test_tornado", "tick 2");
        Vec3 origin = PacketDistributor.deliveredToClient().stream().filter(BlenderTornadoPacket.class::isInstance)
                .map(packet -> ((BlenderTornadoPacket) packet).origin()).findFirst().orElseThrow();
        // Three shells of 20 rings by 16 sides, four vertices a side.
        assertEquals(1280, tornado.vertices("tsunami_water.png"));
        assertEquals(1280, tornado.vertices("tsunami_mist.png"));
        double[] funnel = tornado.centre("tsunami_foam.png");
        // The foam is matched to the packet origin in x and z only, within half a block; y is not
        // checked.
        assertEquals(origin.x, funnel[0], 0.5);
        assertEquals(origin.z, funnel[2], 0.5);

        FrameText beam = frame("abyssal_ocean test_beam 40", "tick 2");
        WaterBeamPacket packet = PacketDistributor.deliveredToClient().stream().filter(WaterBeamPacket.class::isInstance)
                .map(WaterBeamPacket.class::cast).findFirst().orElseThrow();
        // Trace: origin plus direction scaled by half the length is the beam's middle, which the
        // flow texture's centre must be within 4 blocks of.
        Vec3 middle = packet.origin().add(packet.direction().scale(packet.length() / 2.0));
        assertTrue(vec(beam.centre("water_beam_flow.png")).distanceTo(middle) < 4.0, vec(beam.centre("water_beam_flow.png")) + " " + middle);

        FrameText wave = frame("abyssal_ocean test_tsunami", "tick 2");
        assertTrue(wave.vertices("tsunami_caustic.png") > 0 && wave.vertices("tsunami_droplet.png") > 0);
        // More water vertices than the tornado's 1280 alone.
        assertTrue(wave.vertices("tsunami_water.png") > 1280);
    }

    @Test
    void theStormBuildsWhileTheGuardianFightsAndWanesWhenItStops() {
        fresh();
        // Calm: no clouds drawn and rain at 0.
        FrameText calm = frame("tick 1");
        assertEquals(0, calm.vertices(CLOUDS));
        assertEquals(0.0F, calm.weather()[0]);

        // Five ticks after engaging and then fifteen more: cloud alpha and rain level must both
        // have grown, and thunder must be above 0.
        FrameText early = frame("abyssal_ocean engage", "tick 5");
        FrameText later = frame("tick 15");
        assertTrue(early.maxAlpha(CLOUDS) < later.maxAlpha(CLOUDS));
        assertTrue(0.0F < early.weather()[0] && early.weather()[0] < later.weather()[0] && later.weather()[1] > 0.0F);
        // Streaks differ in brightness, from 92 up to 164 at full strength.
        assertTrue(later.maxAlpha(RAIN) > 92, "rain alpha " + later.maxAlpha(RAIN));

        // As spectator the player is dropped as target, so the clouds must fade over the next ten
        // ticks.
        game.run("gamemode spectator");
        assertTrue(frame("tick 10").maxAlpha(CLOUDS) < later.maxAlpha(CLOUDS));
        // Once it has waned, the rain and thunder it raised are gone with it.
        assertArrayEquals(new float[] {0.0F, 0.0F}, frame("tick 200").weather());
        // Out of the Abyssal Ocean the storm is gone at once.
        game.run("gamemode creative", "abyssal_ocean engage");
        // While engaged, teleporting to the overworld removes the clouds within one tick.
        assertEquals(0, frame("tp minecraft:overworld 0 90 0", "tick 1").vertices(CLOUDS));
    }

    @Test
    void theIntroPullsTheCameraAndDrawsBarsThenTheTitle() {
        fresh();
        // The player looks 60 degrees away from the guardian's head.
        game.run(String.format(Locale.ROOT, "tp %.2f %.2f %.2f %.1f 0", game.player().getX(), game.player().getY(), game.player().getZ(),
                focusYaw() + 60.0F));
        FrameText bars = frame("abyssal_ocean engage", "tick 30");
        float focusYaw = focusYaw();
        float playerYaw = game.player().getYRot();
        // Mth.wrapDegrees maps each difference into -180 to 180, so angles on both sides of the
        // ±180 seam compare correctly.
        assertTrue(Math.abs(Mth.wrapDegrees(bars.camera()[0] - focusYaw)) < Math.abs(Mth.wrapDegrees(playerYaw - focusYaw)) - 5.0F,
                "camera " + bars.camera()[0] + " player " + playerYaw + " focus " + focusYaw);
        String gui = game.run("frame");
        // At 30 ticks the bars ("  boxes ") are drawn but the title is not yet.
        assertTrue(gui.contains("  boxes ") && !gui.contains("VORATHYX"));

        String title = game.run("tick 40", "frame");
        // Forty ticks later the title is drawn at scale 2.05 with its subtitle.
        assertTrue(title.contains("\"VORATHYX\"") && title.contains(" x2.05"), title);
        assertTrue(title.contains("\"THE ABYSSAL SENTINEL\""));
    }

    @Test
    void aSectionBreakShakesTheCameraAndShowsTheStageText() {
        fresh();
        game.run("abyssal_ocean stage 0");
        // The parts are cast because getParts is typed with a broader entity class; section index
        // 0 is picked.
        VorathyxPartEntity section = (VorathyxPartEntity) Arrays.stream(guardian.getParts())
                .filter(part -> ((VorathyxPartEntity) part).getSectionIndex() == 0).findFirst().orElseThrow();
        // Twelve blocks above the section.
        game.run(String.format(Locale.ROOT, "tp %.1f %.1f %.1f", section.getX(), section.getY() + 12.0, section.getZ()));
        // 150 attacks in one run, enough for section 0 to count as destroyed.
        String[] hits = new String[150];
        Arrays.fill(hits, "attack " + section.getId());
        game.run(hits);
        assertTrue(guardian.isBodySectionVisuallyDestroyed(0));
        String shaken = game.run("tick 4", "frame");
        float[] camera = new FrameText(shaken).camera();
        // A shake shows as any roll, or yaw or pitch more than 0.005 off the player's own.
        assertTrue(camera[2] != 0.0F || Math.abs(camera[0] - game.player().getYRot()) > 0.005F
                || Math.abs(camera[1] - game.player().getXRot()) > 0.005F, shaken);
        // Section index 0 is reported as "body section 1", stage 2 of 5.
        assertTrue(shaken.contains("\"Stage 2 of 5: body section 1 shattered\""), shaken);
    }

    @Test
    void leavingTheWorldClearsEffectsCinematicAndStorm() {
        fresh();
        // The fight, tornado and beam are all started, then five ticks pass.
        FrameText during = frame("abyssal_ocean engage", "abyssal_ocean test_tornado", "abyssal_ocean test_beam 40", "tick 5");
        assertTrue(during.vertices("tsunami_water.png") > 0 && during.vertices("water_beam_flow.png") > 0);
        assertTrue(during.maxAlpha(CLOUDS) > 5 && during.weather()[0] > 0.1F);
        assertTrue(game.run("frame").contains("  boxes "));

        // The second disconnect finds the client already out of a world and reports so.
        String left = game.run("disconnect", "disconnect", "join");
        assertTrue(left.contains("[disconnect] the client left the world"));
        assertTrue(left.contains("[disconnect] the client is not in a world"));
        String after = game.run("tick 1", "frame");
        FrameText frame = new FrameText(after);
        assertEquals(0, frame.vertices("tsunami_water.png"));
        assertEquals(0, frame.vertices("water_beam_flow.png"));
        assertFalse(after.contains("  boxes ") || after.contains("  text "), after);
        // The camera yaw matches the player's again, so the cinematic no longer turns it.
        assertEquals(game.player().getYRot(), frame.camera()[0], 1.0E-3F);
        // The guardian still fights, so the storm starts again from nothing.
        assertTrue(frame.maxAlpha(CLOUDS) <= 2 && frame.weather()[0] < 0.1F);
    }

    @Test
    void thePhotonProbeReportsEachEffectOnceOnTheFirstTickWithALevel() throws ReflectiveOperationException {
        // The static "probed" flag is reset through reflection (null receiver, since it is
        // static), so the probe runs again whatever earlier tests did.
        Field probed = PhotonEffectProbe.class.getDeclaredField("probed");
        probed.setAccessible(true);
        probed.setBoolean(null, false);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // Captures System.err with autoflush; the finally block restores it even if a command
        // throws.
        System.setErr(new PrintStream(log, true));
        try {
            game.run("disconnect", "tick 1", "join", "tick 1", "tick 1");
        } finally {
            System.setErr(err);
        }
        String printed = log.toString();
        for (String effect : new String[] {"water_tornado", "tsunami", "water_beam"}) {
            // split with limit -1 keeps trailing empty pieces, so pieces minus one counts every
            // match even when the message ends the text; each effect must be reported exactly once
            // across disconnect, join and two ticks.
            assertEquals(1, printed.split("photon probe: extinction_echoes:" + effect + " did not load", -1).length - 1, printed);
        }
    }

    private static float focusYaw() {
        Vec3 toFocus = guardian.getCinematicFocusPoint().subtract(game.player().getEyePosition());
        // atan2(-x, z) gives Minecraft yaw: a focus straight along +z gives atan2(0, 1) = 0, one
        // along -x gives atan2(1, 0) = 90 degrees.
        return (float) Math.toDegrees(Math.atan2(-toFocus.x, toFocus.z));
    }

    private static Vec3 vec(double[] xyz) {
        // Turns FrameText's xyz arrays into a Vec3 for distance and dot product checks.
        return new Vec3(xyz[0], xyz[1], xyz[2]);
    }
}
