/*
 * Draws procedural twisted water funnels for Vorathyx tornado casts on the client. spawn() queues
 * an ActiveFunnel keyed to the current dimension and game time, in a list shared by the two draw
 * paths. submitFromEntity() hands three shells per funnel to the entity submit collector, placed
 * relative to the entity origin, and raises a flag. render(), called from the after-level stage
 * event, prunes expired or other-dimension funnels and then either clears that flag and returns,
 * or draws the funnels itself in camera space through its own buffer source. Alpha ramps in over
 * 10 ticks and fades out over FADE_TICKS once the duration ends.
 */
package com.quaranor.client.vfx;

import com.quaranor.QuaraNor;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SequencedMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

public final class VorathyxBlenderTornadoRenderer {
    private static final double FUNNEL_HEIGHT = 58;
    private static final double BASE_RADIUS = 4.5;
    private static final double TOP_RADIUS = 17;
    /**
     * Rings run base to top and sides run around, so each shell is 20 × 16 = 320 quads, or 960 per
     * funnel.
     */
    private static final int RINGS = 20;
    private static final int SIDES = 16;
    private static final double TWIST_TURNS = 1.35;
    private static final double SPIN_PER_TICK = 0.055;
    private static final int FADE_TICKS = 12;
    private static final int MAX_ACTIVE = 8;
    /**
     * Compared with squared camera distance, so funnels more than 640 blocks away are culled, and
     * only on the render() path.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 640.0D * 640.0D;

    private static final Identifier WATER = texture("tsunami_water.png");
    private static final Identifier FOAM = texture("tsunami_foam.png");
    private static final Identifier MIST = texture("tsunami_mist.png");
    private static final RenderType WATER_TYPE = RenderTypes.entityTranslucent(WATER);
    private static final RenderType FOAM_TYPE = RenderTypes.entityTranslucent(FOAM);
    private static final RenderType MIST_TYPE = RenderTypes.entityTranslucent(MIST);

    /**
     * Gives each of the three shell types a dedicated 512 KiB buffer plus a shared fallback
     * buffer; only render() writes to it and flushes it with endBatch().
     */
    private static final MultiBufferSource.BufferSource BUFFER_SOURCE = createBufferSource();

    private static MultiBufferSource.BufferSource createBufferSource() {
        SequencedMap<RenderType, ByteBufferBuilder> buffers = new LinkedHashMap<>();
        for (RenderType pass : List.of(WATER_TYPE, FOAM_TYPE, MIST_TYPE)) {
            buffers.put(pass, new ByteBufferBuilder(512 * 1024));
        }
        return MultiBufferSource.immediateWithBuffers(buffers, new ByteBufferBuilder(512 * 1024));
    }

    /**
     * radiusScale widens a shell beyond the base funnel, spinScale sets its spin speed and
     * direction (the negative foam value turns it the other way), and peakAlpha is the 0–255 alpha
     * at full envelope.
     */
    private record Shell(
            RenderType pass, double radiusScale, double spinScale,
            int red, int green, int blue, float peakAlpha) {
    }

    /**
     * Drawn in list order: water, then foam, then mist; at envelope 0.5 the mist alpha is (int)
     * (0.5 × 78) = 39.
     */
    private static final List<Shell> SHELLS = List.of(
            new Shell(WATER_TYPE, 1.00, 1.0, 168, 214, 238, 190.0F),
            new Shell(FOAM_TYPE, 1.08, -0.72, 236, 250, 255, 120.0F),
            new Shell(MIST_TYPE, 1.24, 0.46, 214, 238, 248, 78.0F)
    );

    /**
     * Kept in spawn order, so index 0 is always the oldest funnel.
     */
    private static final List<ActiveFunnel> ACTIVE = new ArrayList<>();
    private static boolean reported;
    private static boolean submittedThisFrame;

    private VorathyxBlenderTornadoRenderer() {
    }

    private static Identifier texture(String fileName) {
        return Identifier.fromNamespaceAndPath("extinction_echoes", "textures/vfx/" + fileName);
    }

    /**
     * A duration below 1 is raised to 1, so envelope() always has a positive fade-out window.
     */
    public static void spawn(Vec3 origin, int durationTicks, long seed) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || origin == null) {
            return;
        }
        if (!reported) {
            reported = true;
            QuaraNor.LOGGER.info("Vorathyx funnel: cast arrived, drawing procedurally");
        }
        // Evicts the oldest funnels until there is room, keeping at most MAX_ACTIVE.
        while (ACTIVE.size() >= MAX_ACTIVE) {
            ACTIVE.remove(0);
        }
        ACTIVE.add(new ActiveFunnel(origin, level.dimension(), level.getGameTime(),
                Math.max(1, durationTicks), seed));
    }

    public static void render(RenderLevelStageEvent.AfterLevel event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null) {
            // With no level, every queued funnel is dropped.
            clear();
            return;
        }
        float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        long gameTime = level.getGameTime();
        // A funnel lasting 40 ticks is removed once its age reaches 52, the point where its
        // envelope has fallen to zero.
        ACTIVE.removeIf(funnel -> !funnel.dimension.equals(level.dimension())
                || funnel.age(gameTime, partialTick) >= funnel.durationTicks + FADE_TICKS);
        if (ACTIVE.isEmpty()) {
            return;
        }
        // Fallback draw: skipped when the entity pass already submitted the
        // funnels this frame, which also resets the flag for the next frame.
        if (submittedThisFrame) {
            submittedThisFrame = false;
            return;
        }
        Vec3 camera = minecraft.gameRenderer.getMainCamera().position();
        PoseStack pose = event.getPoseStack();
        boolean drewAny = false;
        for (ActiveFunnel funnel : ACTIVE) {
            if (funnel.origin.distanceToSqr(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            float age = funnel.age(gameTime, partialTick);
            float envelope = envelope(age, funnel.durationTicks);
            if (envelope <= 0.01F) {
                continue;
            }
            pose.pushPose();
            // Geometry is expressed relative to the camera, so the pose is translated by the
            // funnel origin minus the camera position.
            pose.translate(funnel.origin.x - camera.x, funnel.origin.y - camera.y, funnel.origin.z - camera.z);
            Matrix4f matrix = pose.last().pose();
            for (Shell shell : SHELLS) {
                drawShell(BUFFER_SOURCE.getBuffer(shell.pass()), matrix, funnel, age,
                        shell.radiusScale(), shell.spinScale(), shell.red(), shell.green(), shell.blue(),
                        (int) (envelope * shell.peakAlpha()));
            }
            pose.popPose();
            drewAny = true;
        }
        // Flushes only when at least one funnel was written.
        if (drewAny) {
            BUFFER_SOURCE.endBatch();
        }
    }

    public static void submitFromEntity(PoseStack pose, SubmitNodeCollector collector, Vec3 entityOrigin) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || ACTIVE.isEmpty()) {
            return;
        }
        // Funnels are positioned relative to the entity's submission origin.
        submittedThisFrame = true;
        float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        long gameTime = level.getGameTime();
        // Iterates a copy of the list; the lambdas capture each funnel's age and envelope, and the
        // collector may run them later. This path filters funnels only by envelope, not by
        // distance or dimension.
        for (ActiveFunnel funnel : List.copyOf(ACTIVE)) {
            float age = funnel.age(gameTime, partialTick);
            float envelope = envelope(age, funnel.durationTicks);
            if (envelope <= 0.01F) {
                continue;
            }
            pose.pushPose();
            pose.translate(funnel.origin.x - entityOrigin.x,
                    funnel.origin.y - entityOrigin.y,
                    funnel.origin.z - entityOrigin.z);
            for (Shell shell : SHELLS) {
                // Each shell's vertices are written by the collector into the buffer for that
                // shell's render type, using the pose entry it passes in.
                collector.order(0).submitCustomGeometry(
                        pose,
                        shell.pass(),
                        (poseEntry, vertices) -> drawShell(vertices, poseEntry.pose(), funnel, age,
                                shell.radiusScale(), shell.spinScale(), shell.red(), shell.green(), shell.blue(),
                                (int) (envelope * shell.peakAlpha())));
            }
            pose.popPose();
        }
    }

    public static void clear() {
        ACTIVE.clear();
    }

    /**
     * Multiplies a fade-in over the first 10 ticks by a fade-out over the FADE_TICKS after the
     * duration. For a duration of 40, age 5 gives 0.5 × 1 = 0.5 and age 46 gives 1 × (52 − 46) /
     * 12 = 0.5. A negative age yields 0.
     */
    private static float envelope(float age, int durationTicks) {
        if (age < 0.0F) return 0.0F;
        float intensify = Mth.clamp(age / 10.0F, 0.0F, 1.0F);
        float fade = Mth.clamp((durationTicks + FADE_TICKS - age) / FADE_TICKS, 0.0F, 1.0F);
        return intensify * fade;
    }

    private static void drawShell(
            VertexConsumer vertices, Matrix4f matrix, ActiveFunnel funnel, float age,
            double radiusScale, double spinScale, int red, int green, int blue, int alpha) {
        // Near-transparent shells are skipped before any vertices are emitted.
        if (alpha <= 1) {
            return;
        }
        int light = 0xF000F0; // full-bright packed light
        // Spin is measured in turns: a seed phase plus 0.055 turns per tick scaled by the shell,
        // so the water shell has turned 1.1 turns after 20 ticks.
        double spin = funnel.seedOffset + age * SPIN_PER_TICK * spinScale;
        for (int ring = 0; ring < RINGS; ring++) {
            double v0 = (double) ring / RINGS;
            double v1 = (double) (ring + 1) / RINGS;
            for (int side = 0; side < SIDES; side++) {
                double u0 = (double) side / SIDES;
                double u1 = (double) (side + 1) / SIDES;
                // Each quad goes (v0,u0), (v0,u1), (v1,u1), (v1,u0). The last side reaches u =
                // 1.0, one full turn, which closes the seam.
                vertex(vertices, matrix, funnel, v0, u0, radiusScale, spin, red, green, blue, alpha, light);
                vertex(vertices, matrix, funnel, v0, u1, radiusScale, spin, red, green, blue, alpha, light);
                vertex(vertices, matrix, funnel, v1, u1, radiusScale, spin, red, green, blue, alpha, light);
                vertex(vertices, matrix, funnel, v1, u0, radiusScale, spin, red, green, blue, alpha, light);
            }
        }
    }

    private static void vertex(
            VertexConsumer vertices, Matrix4f matrix, ActiveFunnel funnel, double height,
            double around, double radiusScale, double spin, int red, int green, int blue,
            int alpha, int light) {
        // The exponent below 1 flares the funnel early. At height 0.5, 0.5^0.62 ≈ 0.65, giving a
        // water-shell radius of 4.5 + 12.5 × 0.65 ≈ 12.6; the top reaches 17, or about 21.1 for
        // mist.
        double funnelShape = Math.pow(height, 0.62);
        double radius = (BASE_RADIUS + (TOP_RADIUS - BASE_RADIUS) * funnelShape) * radiusScale;
        // Height adds 1.35 turns of twist from base to top; the turns are converted to radians.
        double angle = (around + height * TWIST_TURNS + spin) * Mth.TWO_PI;
        // The texture repeats 4 times around and 3 times up, scrolling with spin. The normal
        // points radially outward and is horizontal.
        vertices.addVertex(matrix,
                        (float) (Math.cos(angle) * radius),
                        (float) (height * FUNNEL_HEIGHT),
                        (float) (Math.sin(angle) * radius))
                .setColor(red, green, blue, alpha)
                .setUv((float) (around * 4.0), (float) (height * 3.0 - spin))
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal((float) Math.cos(angle), 0.0F, (float) Math.sin(angle));
    }

    private static final class ActiveFunnel {
        private final Vec3 origin;
        private final ResourceKey<Level> dimension;
        private final long startGameTime;
        private final int durationTicks;
        private final double seedOffset;

        /**
         * The seed's low 16 bits become a phase in [0, 1) turns; a seed of 0x12345 gives 9029 /
         * 65536 ≈ 0.138 turn.
         */
        private ActiveFunnel(Vec3 origin, ResourceKey<Level> dimension, long startGameTime,
                             int durationTicks, long seed) {
            this.origin = origin;
            this.dimension = dimension;
            this.startGameTime = startGameTime;
            this.durationTicks = durationTicks;
            // Seed-derived phase de-synchronizes simultaneous casts without owning
            // shared RNG state.
            this.seedOffset = (seed & 0xFFFFL) / 65536.0;
        }

        /**
         * The result goes negative if the game time is earlier than the start time, and envelope()
         * treats a negative age as invisible.
         */
        private float age(long gameTime, float partialTick) {
            return (gameTime - startGameTime) + partialTick;
        }
    }
}
