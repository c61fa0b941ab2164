/*
 * Keeps a client-side list of water-beam effects and draws each one as three nested, twisting,
 * tapering tubes of quads, faded in and out over time. spawn adds beams and evicts the oldest once
 * six are active. Beams are drawn by one of two paths: render uses its own immediate buffer source
 * from the level-stage event, and submitFromEntity queues geometry on an entity pass collector.
 * Both paths read the same ACTIVE list and coordinate through submittedThisFrame. Only render and
 * clear remove beams: render drops those from another dimension and those past their duration plus
 * fade.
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

/**
 * Procedural rendering for the Vorathyx water lance: a few translucent tube shells drawn as quad batches.
 */
public final class VorathyxWaterBeamRenderer {
    /**
     * Each tube is a grid of 26 rings by 12 sides, which is 312 quads per shell and 936 quads per
     * beam across the three shells.
     */
    private static final int SEGMENTS = 26;
    private static final int SIDES = 12;
    private static final double SHELL_RADIUS = 1.9;
    private static final double CORE_RADIUS = 0.85;
    private static final double TIP_TAPER = 0.35;
    private static final int FADE_TICKS = 6;
    private static final int MAX_ACTIVE = 6;
    /**
     * Squared 640-block limit, so the cull in render compares against distanceToSqr without a
     * square root.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 640.0 * 640.0;
    private static final Identifier FLOW = texture("water_beam_flow.png");
    private static final Identifier FOAM = texture("water_beam_foam.png");
    private static final Identifier MIST = texture("tsunami_mist.png");
    private static final RenderType SHELL_TYPE = RenderTypes.entityTranslucent(FLOW);
    private static final RenderType CORE_TYPE = RenderTypes.entityTranslucent(FOAM);
    private static final RenderType MIST_TYPE = RenderTypes.entityTranslucent(MIST);
    /**
     * A private immediate source with a 256 KiB builder per shell pass; render writes into it and
     * flushes it itself rather than using a buffer from the event.
     */
    private static final MultiBufferSource.BufferSource BUFFER_SOURCE = createBufferSource();
    /**
     * alpha is the 0–255 opacity at full fade, scaled by the envelope each frame.
     */
    private record Shell(RenderType pass, double radius, int red, int green, int blue, float alpha) {}

    /**
     * Core, body and outer mist, with radii 0.85, 1.9 and about 3.23.
     */
    private static final List<Shell> SHELLS = List.of(
            new Shell(CORE_TYPE, CORE_RADIUS, 255, 255, 255, 235.0F),
            new Shell(SHELL_TYPE, SHELL_RADIUS, 150, 214, 245, 175.0F),
            new Shell(MIST_TYPE, SHELL_RADIUS * 1.7, 205, 235, 250, 70.0F));

    /**
     * Insertion order is age order, so index 0 is always the oldest beam that spawn evicts.
     */
    private static final List<ActiveBeam> ACTIVE = new ArrayList<>();
    /**
     * Static, so the arrival message is logged once per class load, not once per beam.
     */
    private static boolean reported;
    private static boolean submittedThisFrame;

    private VorathyxWaterBeamRenderer() {
    }

    private static Identifier texture(String path) {
        return Identifier.fromNamespaceAndPath("extinction_echoes", "textures/vfx/" + path);
    }

    private static MultiBufferSource.BufferSource createBufferSource() {
        // A LinkedHashMap gives the three passes a fixed iteration order; the separate builder
        // serves any render type not in the map.
        SequencedMap<RenderType, ByteBufferBuilder> buffers = new LinkedHashMap<>();
        for (RenderType pass : List.of(SHELL_TYPE, CORE_TYPE, MIST_TYPE)) {
            buffers.put(pass, new ByteBufferBuilder(256 * 1024));
        }
        return MultiBufferSource.immediateWithBuffers(buffers, new ByteBufferBuilder(256 * 1024));
    }

    /** Adds a water-beam VFX, dropping the oldest one when the active limit is reached. */
    public static void spawn(Vec3 origin, Vec3 direction, float length, long startGameTime,
                             int durationTicks, long seed) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || origin == null || direction == null) {
            return;
        }
        // The flag is set before logging, so later spawns skip the log line.
        if (!reported) {
            reported = true;
            QuaraNor.LOGGER.info("Vorathyx lance: cast arrived, drawing procedurally");
        }

        // A near-zero direction falls back to +Z so normalize never divides by almost nothing.
        Vec3 axis = direction.lengthSqr() < 1.0E-6 ? new Vec3(0, 0, 1) : direction.normalize();
        if (ACTIVE.size() >= MAX_ACTIVE) {
            ACTIVE.remove(0);
        }
        // Length is raised to at least 1 block and duration to at least 1 tick. A startGameTime in
        // the future gives a negative age, and envelope returns 0 for that until the start time
        // arrives.
        ACTIVE.add(new ActiveBeam(origin, axis, Math.max(1.0F, length), level.dimension(),
                startGameTime, Math.max(1, durationTicks), seed));
    }

    public static void render(RenderLevelStageEvent.AfterLevel event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        // With no client level there is nothing to draw into, so stale beams are discarded.
        if (level == null) {
            clear();
            return;
        }

        // The partial tick adds sub-tick progress, so age and fade change smoothly between ticks.
        float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        long now = level.getGameTime();
        // A beam is kept for its duration plus the fade-out. For example, with a duration of 40 it
        // is removed once age reaches 46.
        ACTIVE.removeIf(beam -> !beam.dimension.equals(level.dimension())
                || beam.age(now, partialTick) >= beam.durationTicks + FADE_TICKS);
        if (ACTIVE.isEmpty()) {
            // The flag is reset here too, so one left over from the entity path cannot suppress a
            // later frame.
            submittedThisFrame = false;
            return;
        }
        // The entity path already submitted this frame, so the flag is consumed and nothing is
        // drawn twice.
        if (submittedThisFrame) {
            submittedThisFrame = false;
            return;
        }

        Vec3 camera = minecraft.gameRenderer.getMainCamera().position();
        PoseStack poseStack = event.getPoseStack();
        boolean drewAny = false;

        for (ActiveBeam beam : ACTIVE) {
            if (beam.origin.distanceToSqr(camera) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            float age = beam.age(now, partialTick);
            float fade = envelope(age, beam.durationTicks);
            if (fade <= 0.01F) {
                continue;
            }

            poseStack.pushPose();
            // Vertices are built relative to the camera, so the beam origin is shifted by the
            // camera position.
            poseStack.translate(beam.origin.x - camera.x, beam.origin.y - camera.y, beam.origin.z - camera.z);
            Matrix4f pose = poseStack.last().pose();
            for (Shell shell : SHELLS) {
                drawTube(BUFFER_SOURCE.getBuffer(shell.pass()), pose, beam, age, shell.radius(),
                        shell.red(), shell.green(), shell.blue(), (int) (fade * shell.alpha()));
            }
            poseStack.popPose();
            drewAny = true;
        }

        // Flushes only when at least one beam wrote vertices.
        if (drewAny) {
            BUFFER_SOURCE.endBatch();
        }
    }

    /**
     * Submits the active beams through the entity render pass and marks the frame, so the next
     * level-stage {@link #render} call skips its own drawing.
     */
    public static void submitFromEntity(PoseStack poseStack, SubmitNodeCollector collector, Vec3 entityOrigin) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || ACTIVE.isEmpty()) {
            return;
        }
        // Set before any beam is checked, so the next render call skips drawing even if every beam
        // here was faded out.
        submittedThisFrame = true;

        float partialTick = minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        long now = level.getGameTime();
        // Iterates a snapshot. The lambdas run later, when the collector executes, and capture
        // this call's beam, age and fade.
        for (ActiveBeam beam : List.copyOf(ACTIVE)) {
            float age = beam.age(now, partialTick);
            float fade = envelope(age, beam.durationTicks);
            if (fade <= 0.01F) {
                continue;
            }
            poseStack.pushPose();
            // Here the pose stack is positioned at the entity, so offsets are taken from
            // entityOrigin rather than the camera.
            poseStack.translate(beam.origin.x - entityOrigin.x, beam.origin.y - entityOrigin.y,
                    beam.origin.z - entityOrigin.z);
            for (Shell shell : SHELLS) {
                collector.order(0).submitCustomGeometry(poseStack, shell.pass(),
                        (pose, buffer) -> drawTube(buffer, pose.pose(), beam, age, shell.radius(),
                                shell.red(), shell.green(), shell.blue(), (int) (fade * shell.alpha())));
            }
            poseStack.popPose();
        }
    }

    public static void clear() {
        ACTIVE.clear();
    }

    /**
     * Fades in linearly over 2 ticks and out over FADE_TICKS after the duration. For example, with
     * a duration of 40, age 1 gives 0.5, age 43 gives (46−43)/6 = 0.5, and age 46 or later gives
     * 0.
     */
    private static float envelope(float age, int durationTicks) {
        if (age < 0.0F) {
            return 0.0F;
        }
        float fadeIn = Mth.clamp(age / 2.0F, 0.0F, 1.0F);
        float fadeOut = Mth.clamp((durationTicks + FADE_TICKS - age) / (float) FADE_TICKS, 0.0F, 1.0F);
        return fadeIn * fadeOut;
    }

    private static void drawTube(VertexConsumer buffer, Matrix4f pose, ActiveBeam beam, float age,
                                 double baseRadius, int red, int green, int blue, int alpha) {
        // An alpha of 1 or less would be invisible, so no vertices are written.
        if (alpha <= 1) {
            return;
        }
        // Packed full-bright block and sky light, so the beam ignores world lighting.
        int light = 0x00F000F0;
        // The seed offset sets each beam's starting rotation, and 0.14 turns per tick spin the
        // tube and scroll its texture.
        double phase = beam.seedOffset + age * 0.14;
        for (int i = 0; i < SEGMENTS; i++) {
            double v0 = i / (double) SEGMENTS;
            double v1 = (i + 1) / (double) SEGMENTS;
            for (int j = 0; j < SIDES; j++) {
                double u0 = j / (double) SIDES;
                double u1 = (j + 1) / (double) SIDES;
                // Each quad is wound (v0,u0), (v0,u1), (v1,u1), (v1,u0). At u = 1 theta is a full
                // turn past u = 0, so the last side closes the ring.
                vertex(buffer, pose, beam, v0, u0, baseRadius, phase, red, green, blue, alpha, light);
                vertex(buffer, pose, beam, v0, u1, baseRadius, phase, red, green, blue, alpha, light);
                vertex(buffer, pose, beam, v1, u1, baseRadius, phase, red, green, blue, alpha, light);
                vertex(buffer, pose, beam, v1, u0, baseRadius, phase, red, green, blue, alpha, light);
            }
        }
    }

    private static void vertex(VertexConsumer buffer, Matrix4f pose, ActiveBeam beam, double v,
                               double u, double baseRadius, double phase, int red, int green,
                               int blue, int alpha, int light) {
        // The radius shrinks quadratically to 35% at the tip. For example, the core goes from 0.85
        // to about 0.30.
        double taper = 1.0 - 0.65 * v * v;
        // v * 0.35 adds a third of a turn of twist along the length on top of the per-frame phase.
        double theta = (u + v * 0.35 + phase) * Mth.TWO_PI;
        double radius = baseRadius * taper;
        double along = v * beam.length;
        double side = Math.cos(theta) * radius;
        double up = Math.sin(theta) * radius;
        Vec3 offset = beam.axis.scale(along).add(beam.side.scale(side)).add(beam.up.scale(up));
        // The normal is purely radial and ignores the slope that the taper adds.
        Vec3 normal = beam.side.scale(Math.cos(theta)).add(beam.up.scale(Math.sin(theta)));
        buffer.addVertex(pose, (float) offset.x, (float) offset.y, (float) offset.z)
                .setColor(red, green, blue, alpha)
                .setUv((float) (u * 2.0), (float) (v * 6.0 - phase * 4.0))
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal((float) normal.x, (float) normal.y, (float) normal.z);
    }

    private static final class ActiveBeam {
        private final Vec3 origin;
        private final Vec3 axis;
        private final Vec3 side;
        private final Vec3 up;
        private final float length;
        private final ResourceKey<Level> dimension;
        private final long startGameTime;
        private final int durationTicks;
        private final double seedOffset;

        private ActiveBeam(Vec3 origin, Vec3 axis, float length, ResourceKey<Level> dimension,
                           long startGameTime, int durationTicks, long seed) {
            this.origin = origin;
            this.axis = axis;
            // World up is used to build the perpendicular basis unless the axis is within about
            // 23° of vertical, where the cross product would be near zero; then X is used instead.
            Vec3 seedUp = Math.abs(axis.y) < 0.92 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            this.side = seedUp.cross(axis).normalize();
            this.up = axis.cross(this.side).normalize();
            this.length = length;
            this.dimension = dimension;
            this.startGameTime = startGameTime;
            this.durationTicks = durationTicks;
            // The low 16 bits of the seed map to a fraction of a turn in [0, 1).
            this.seedOffset = (seed & 0xFFFFL) / 65536.0;
        }

        private float age(long now, float partialTick) {
            // Whole ticks since the start plus the partial tick; this is negative before the start
            // time.
            return now - startGameTime + partialTick;
        }
    }
}
