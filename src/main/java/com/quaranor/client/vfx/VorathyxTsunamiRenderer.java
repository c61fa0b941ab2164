/*
 * Draws travelling water waves as translucent, camera-relative geometry, rebuilt on each draw call
 * from a shared static list of active waves. spawn adds waves to that list. render (an immediate
 * buffer source) and submitFromEntity (a SubmitNodeCollector) prepare the same waves and emit the
 * same six passes: the body split by camera nearness, wake and foam, spindrift, droplets, and
 * caustics. Every shape starts in surfacePoint, which maps a width coordinate u and a wrapping
 * profile coordinate v to a local point (x along side, z along travel, y up). writeEntityVertex
 * rotates that point into world axes. A flag set by submitFromEntity makes the next render call
 * return without drawing.
 */
package com.quaranor.client.vfx;

import com.quaranor.QuaraNor;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * All state is static, so one wave list and one draw buffer are shared by both draw paths; the
 * private constructor blocks instantiation.
 */
public final class VorathyxTsunamiRenderer {
    /**
     * World units added along the travel direction per tick of travel age; a 240-tick duration
     * carries the leading edge 240 × 1.35 = 324 blocks from its origin.
     */
    public static final float TRAVEL_SPEED = 1.35F;
    /**
     * Full span across the side axis: surfacePoint maps u in [-1, 1] to x = u × 60, so a fully
     * warmed wave reaches 60 blocks to either side of its origin.
     */
    public static final float WAVE_WIDTH = 120.0F;
    /**
     * Peak height scale: profile y values multiply it, so the highest control point, 1.045, lifts
     * the crest about 43.9 blocks at full build.
     */
    public static final float WAVE_HEIGHT = 42.0F;

    /**
     * Enforced by spawn, which drops the oldest entry before adding one when the list is full.
     */
    private static final int MAX_ACTIVE_WAVES = 2;
    /**
     * Segments per foam strip across the width; each segment becomes one quad unless the edge or
     * pattern tests skip it.
     */
    private static final int DECORATION_SEGMENTS = 48;
    /**
     * Segments per wake layer; with seven layers this bounds the wake at 294 quads per wave.
     */
    private static final int WAKE_SEGMENTS = 42;
    /**
     * Droplets per wave, each drawn as two crossed quads.
     */
    private static final int DROPLET_COUNT = 48;

    /**
     * Waves whose leading anchor is farther than this are skipped; distanceFade ramps to zero over
     * the last 140 blocks, so a distance of 490 gives (560 - 490) / 140 = 0.5.
     */
    private static final double MAX_RENDER_DISTANCE = 560.0D;
    /**
     * Twenty control points of a closed cross-section loop sampled by the profile coordinate;
     * profilePoint interpolates them with wrap-around, and surfacePoint scales positive values by
     * the built height and negative values by height and edge only.
     */
    private static final float[] PROFILE_Y = {
            -0.055F, -0.060F, 0.060F, 0.240F, 0.480F, 0.720F, 0.900F, 1.000F,
            1.045F, 1.020F, 0.910F, 0.730F, 0.550F, 0.470F, 0.550F, 0.640F,
            0.540F, 0.340F, 0.110F, -0.040F
    };
    /**
     * Depth offsets for the uncurled stage, matched index for index with PROFILE_Y; profilePoint
     * blends them toward PROFILE_Z_CURLED by curl progress.
     */
    private static final float[] PROFILE_Z_SWELL = {
            -3.20F, -3.52F, -3.20F, -2.56F, -1.60F, -0.32F, 1.28F, 2.88F,
            4.48F, 6.08F, 7.04F, 6.40F, 4.80F, 2.88F, 1.28F, 0.00F,
            -0.64F, -1.60F, -2.24F, -2.88F
    };
    /**
     * Depth offsets at full curl; index 10 pushes 22 blocks forward against 7.04 in the swell
     * table, throwing the upper profile ahead of the base.
     */
    private static final float[] PROFILE_Z_CURLED = {
            -10.00F, -11.00F, -10.00F, -8.00F, -5.00F, -1.00F, 4.00F, 9.00F,
            14.00F, 19.00F, 22.00F, 20.00F, 15.00F, 9.00F, 4.00F, 0.00F,
            -2.00F, -5.00F, -7.00F, -9.00F
    };

    private static final Identifier WATER_TEXTURE = texture("tsunami_water.png");
    private static final Identifier FOAM_TEXTURE = texture("tsunami_foam.png");
    private static final Identifier CAUSTIC_TEXTURE = texture("tsunami_caustic.png");
    private static final Identifier MIST_TEXTURE = texture("tsunami_mist.png");
    private static final Identifier DROPLET_TEXTURE = texture("tsunami_droplet.png");
    /**
     * Body cells clear of the camera go through BODY_TYPE and cells that fade near the camera
     * through BODY_FADE_TYPE; both sample the water texture.
     */
    private static final RenderType BODY_TYPE = RenderTypes.entityTranslucent(WATER_TEXTURE);
    private static final RenderType BODY_FADE_TYPE = RenderTypes.entityTranslucentEmissive(WATER_TEXTURE);
    private static final RenderType FOAM_TYPE = RenderTypes.entityTranslucent(FOAM_TEXTURE);
    private static final RenderType MIST_TYPE = RenderTypes.entityTranslucent(MIST_TEXTURE);
    private static final RenderType DROPLET_TYPE = RenderTypes.entityTranslucent(DROPLET_TEXTURE);
    private static final RenderType CAUSTIC_TYPE = RenderTypes.entityTranslucent(CAUSTIC_TEXTURE);

    /**
     * A 1,048,576-byte builder backs the immediate buffer source used by render; each pass ends
     * its batch before the next render type is requested.
     */
    private static final ByteBufferBuilder IMMEDIATE_BUILDER = new ByteBufferBuilder(1_048_576);
    private static final MultiBufferSource.BufferSource BUFFER_SOURCE = MultiBufferSource.immediate(IMMEDIATE_BUILDER);

    /**
     * Waves in spawn order, oldest first; render prunes it, spawn caps it, clear empties it.
     */
    private static final List<ActiveWave> ACTIVE = new ArrayList<>();
    // Set when submitFromEntity already drew the waves, so the next render() call skips once.
    private static boolean submittedThisFrame;

    /**
     * Last message logged by reportOnce, compared with each new message so repeats are suppressed.
     */
    private static String lastReport;

    private VorathyxTsunamiRenderer() {
    }

    /**
     * Nothing is recorded without a client level. The side vector is forward rotated a quarter
     * turn about y, and the two become the wave's local x and z axes; direction (3, 5, 4) flattens
     * to forward (0.6, 0, 0.8) and side (0.8, 0, -0.6).
     */
    public static void spawn(Vec3 origin, Vec3 direction, long startTick, int warmupTicks, int durationTicks, long seed) {
        reportOnce("tsunami packet arrived on the client");
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;

        // The vertical component is dropped so the frame is always level; a vertical direction
        // such as (0, 1, 0) leaves a near-zero vector and falls back to +Z.
        Vec3 horizontal = new Vec3(direction.x, 0.0D, direction.z);
        if (horizontal.lengthSqr() < 1.0E-6D) {
            horizontal = new Vec3(0.0D, 0.0D, 1.0D);
        }
        Vec3 forward = horizontal.normalize();
        Vec3 side = new Vec3(forward.z, 0.0D, -forward.x);

        // Removing index 0 evicts the oldest wave, so the list never exceeds two after the add.
        if (ACTIVE.size() >= MAX_ACTIVE_WAVES) {
            ACTIVE.remove(0);
        }
        // Warmup is clamped to 0..80 ticks and duration to 20..240, so a request of 100 and 5
        // becomes 80 and 20; the phase comes from the seed's low 16 bits.
        ACTIVE.add(new ActiveWave(origin, forward, side, level.dimension(), startTick, Mth.clamp(warmupTicks, 0, 80), Mth.clamp(durationTicks, 20, 240), seedPhase(seed)));
    }

    /**
     * Immediate draw path. Without a level the list is emptied. Expired waves and waves from
     * another dimension are removed before preparation, then visible waves are drawn in six
     * batches, one per render type.
     */
    public static void render(RenderLevelStageEvent event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            clear();
            return;
        }

        float partialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        long gameTime = level.getGameTime();
        // A wave lingers two ticks past its total: warmup 40 and duration 200 give 240, so it is
        // dropped once elapsed reaches 242, after lifecycleFade has already reached zero at 240.
        ACTIVE.removeIf(wave -> !wave.dimension.equals(level.dimension()) || wave.elapsed(gameTime, partialTick) >= wave.totalTicks() + 2.0F);
        if (ACTIVE.isEmpty()) return;
        reportOnce("tsunami drawing " + ACTIVE.size() + " active");

        Vec3 cameraPos = Minecraft.getInstance().gameRenderer.getMainCamera().position();
        // With a shader pack active, body alpha and the decoration colours and alphas are
        // multiplied by factors below 1.
        boolean shaderPackActive = VorathyxShaderCompat.isShaderPackActive();
        // Preparation and pruning happen before the flag check, so a call that skips drawing still
        // updates the list.
        List<PreparedWave> waves = prepareWaves(level, cameraPos, gameTime, partialTick, shaderPackActive);
        if (waves.isEmpty()) return;

        PoseStack stack = event.getPoseStack();
        if (submittedThisFrame) {
            // Already submitted through the entity path; consume the flag instead of drawing twice.
            submittedThisFrame = false;
            return;
        }

        // Body passes run before decorations; each render type takes a buffer from the shared
        // source and flushes it with endBatch before the next type is requested.
        VertexConsumer buffer = BUFFER_SOURCE.getBuffer(BODY_TYPE);
        for (PreparedWave wave : waves) drawBody(buffer, stack, cameraPos, wave, BodyPass.DEPTH_WRITING);
        BUFFER_SOURCE.endBatch(BODY_TYPE);

        buffer = BUFFER_SOURCE.getBuffer(BODY_FADE_TYPE);
        for (PreparedWave wave : waves) drawBody(buffer, stack, cameraPos, wave, BodyPass.COLOR_ONLY_NEAR);
        BUFFER_SOURCE.endBatch(BODY_FADE_TYPE);

        // Wake and foam share the foam texture, so both go into one batch.
        buffer = BUFFER_SOURCE.getBuffer(FOAM_TYPE);
        for (PreparedWave wave : waves) {
            drawWake(buffer, stack, cameraPos, wave.view, shaderPackActive);
            drawFoam(buffer, stack, cameraPos, wave.view, shaderPackActive);
        }
        BUFFER_SOURCE.endBatch(FOAM_TYPE);

        buffer = BUFFER_SOURCE.getBuffer(MIST_TYPE);
        for (PreparedWave wave : waves) drawSpindrift(buffer, stack, cameraPos, wave.view, shaderPackActive);
        BUFFER_SOURCE.endBatch(MIST_TYPE);

        buffer = BUFFER_SOURCE.getBuffer(DROPLET_TYPE);
        for (PreparedWave wave : waves) drawDroplets(buffer, stack, cameraPos, wave.view, shaderPackActive);
        BUFFER_SOURCE.endBatch(DROPLET_TYPE);

        buffer = BUFFER_SOURCE.getBuffer(CAUSTIC_TYPE);
        for (PreparedWave wave : waves) drawCaustics(buffer, stack, cameraPos, wave.view, shaderPackActive);
        BUFFER_SOURCE.endBatch(CAUSTIC_TYPE);
    }

    /**
     * Builds view data and a mesh grid for each active wave in range. Waves beyond
     * MAX_RENDER_DISTANCE, or whose distance or lifecycle fade is at most 0.001, are left out, so
     * the result can be empty while ACTIVE is not.
     */
    private static List<PreparedWave> prepareWaves(ClientLevel level, Vec3 cameraPos, long gameTime, float partialTick, boolean shaderPackActive) {
        List<PreparedWave> waves = new ArrayList<>(ACTIVE.size());
        for (ActiveWave wave : ACTIVE) {
            float elapsed = wave.elapsed(gameTime, partialTick);
            if (!isVisible(wave, cameraPos, elapsed)) continue;

            // The leading anchor is the origin moved forward by the travelled distance; both
            // distance fade and light sampling use it.
            float travel = travelAge(wave, elapsed) * TRAVEL_SPEED;
            Vec3 leadingAnchor = wave.origin.add(wave.direction.scale(travel));
            double cameraDistance = Math.sqrt(leadingAnchor.distanceToSqr(cameraPos));
            float distanceFade = Mth.clamp((float) ((MAX_RENDER_DISTANCE - cameraDistance) / 140.0D), 0.0F, 1.0F);
            float lifecycleFade = lifecycleFade(wave, elapsed);
            if (distanceFade <= 0.001F || lifecycleFade <= 0.001F) continue;

            // Expresses the camera in the wave's local frame (x along side, z along direction, y
            // relative to the origin) so nearCameraFade can compare it directly with WavePoint
            // coordinates.
            Vec3 offset = cameraPos.subtract(wave.origin);
            Vec3 cameraLocal = new Vec3(offset.dot(wave.side), offset.y, offset.dot(wave.direction));
            // Light is sampled once per wave at the anchor's horizontal position and a fixed
            // height above the origin, then reused by the body, foam, wake and spindrift vertices.
            int packedLight = LevelRenderer.getLightCoords(level, BlockPos.containing(leadingAnchor.x, wave.origin.y + 21.84, leadingAnchor.z));
            VisibleWave view = new VisibleWave(wave, elapsed, (float) cameraDistance, distanceFade, lifecycleFade, packedLight, cameraLocal);
            // The grid is built once here and read by both body passes.
            waves.add(new PreparedWave(view, buildGrid(view, shaderPackActive)));
        }
        return waves;
    }

    /**
     * Entity-path draw: prepares waves the same way as render but hands each pass to the
     * collector. The flag is set only when at least one wave will be drawn.
     */
    public static void submitFromEntity(PoseStack stack, SubmitNodeCollector collector, Vec3 entityPos) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || ACTIVE.isEmpty()) return;

        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        long gameTime = level.getGameTime();
        Vec3 cameraPos = mc.gameRenderer.getMainCamera().position();
        boolean shaderPackActive = VorathyxShaderCompat.isShaderPackActive();
        List<PreparedWave> waves = prepareWaves(level, cameraPos, gameTime, partialTick, shaderPackActive);
        if (waves.isEmpty()) return;
        // The next render call sees this flag, clears it and returns, so the waves are drawn once.
        submittedThisFrame = true;

        // Geometry is built relative to the camera, so shift from the entity origin to the camera position.
        stack.pushPose();
        // The incoming pose is relative to the entity; after this shift, drawBody's
        // origin-minus-camera translation yields a net offset of origin minus entity.
        stack.translate(cameraPos.x - entityPos.x, cameraPos.y - entityPos.y, cameraPos.z - entityPos.z);

        // Each pass lambda captures the same prepared list, so every render type draws identical
        // waves.
        submitPass(collector, stack, BODY_TYPE, (consumer, s) -> {
            for (PreparedWave wave : waves) drawBody(consumer, s, cameraPos, wave, BodyPass.DEPTH_WRITING);
        });
        submitPass(collector, stack, BODY_FADE_TYPE, (consumer, s) -> {
            for (PreparedWave wave : waves) drawBody(consumer, s, cameraPos, wave, BodyPass.COLOR_ONLY_NEAR);
        });
        submitPass(collector, stack, FOAM_TYPE, (consumer, s) -> {
            for (PreparedWave wave : waves) {
                drawWake(consumer, s, cameraPos, wave.view, shaderPackActive);
                drawFoam(consumer, s, cameraPos, wave.view, shaderPackActive);
            }
        });
        submitPass(collector, stack, MIST_TYPE, (consumer, s) -> {
            for (PreparedWave wave : waves) drawSpindrift(consumer, s, cameraPos, wave.view, shaderPackActive);
        });
        submitPass(collector, stack, DROPLET_TYPE, (consumer, s) -> {
            for (PreparedWave wave : waves) drawDroplets(consumer, s, cameraPos, wave.view, shaderPackActive);
        });
        submitPass(collector, stack, CAUSTIC_TYPE, (consumer, s) -> {
            for (PreparedWave wave : waves) drawCaustics(consumer, s, cameraPos, wave.view, shaderPackActive);
        });

        stack.popPose();
    }

    /**
     * Registers one render type's geometry at order 0. The callback's pose and normal go into a
     * new PoseStack, so the draw helpers can push and pop without touching the caller's stack.
     */
    private static void submitPass(SubmitNodeCollector collector, PoseStack stack, RenderType renderType, Pass pass) {
        // Copy the submitted pose into a fresh stack for the pass to draw into.
        collector.order(0).submitCustomGeometry(stack, renderType, (pose, consumer) -> {
            PoseStack out = new PoseStack();
            out.last().pose().set(pose.pose());
            out.last().normal().set(pose.normal());
            pass.draw(consumer, out);
        });
    }

    /**
     * Lambda target that lets submitPass run any draw helper against the consumer and stack the
     * collector supplies.
     */
    private interface Pass {
        void draw(VertexConsumer c, PoseStack s);
    }

    /**
     * Compares squared distances so no square root is taken; the anchor matches the one
     * prepareWaves measures afterwards.
     */
    private static boolean isVisible(ActiveWave wave, Vec3 cameraPos, float elapsed) {
        float travel = travelAge(wave, elapsed) * TRAVEL_SPEED;
        Vec3 anchor = wave.origin.add(wave.direction.scale(travel));
        return anchor.distanceToSqr(cameraPos) <= MAX_RENDER_DISTANCE * MAX_RENDER_DISTANCE;
    }

    /**
     * Level of detail by camera distance: under 160 blocks 48 × 24 segments, under 320 it is 32 ×
     * 16, otherwise 20 × 10, so a near wave gets 49 × 25 = 1225 vertices. All points are computed
     * first so normals can read neighbours.
     */
    private static MeshGrid buildGrid(VisibleWave wave, boolean shaderPackActive) {
        int widthSegments = (int) (wave.distance < 160.0F ? 48.0F : wave.distance < 320.0F ? 32.0F : 20.0F);
        int profileSegments = (int) (wave.distance < 160.0F ? 24.0F : wave.distance < 320.0F ? 16.0F : 10.0F);
        WavePoint[][] points = new WavePoint[widthSegments + 1][profileSegments + 1];

        for (int w = 0; w <= widthSegments; w++) {
            float u = widthCoordinate(w, widthSegments);
            for (int p = 0; p <= profileSegments; p++) {
                // v runs 0..1 inclusive; surfacePoint wraps v with fraction, so the last row
                // repeats the first and closes the loop.
                float v = p / (float) profileSegments;
                points[w][p] = surfacePoint(wave.wave, wave.elapsed, u, v);
            }
        }

        SurfaceVertex[][] vertices = new SurfaceVertex[widthSegments + 1][profileSegments + 1];
        for (int w = 0; w <= widthSegments; w++) {
            // Width neighbours are clamped, giving one-sided differences at u = -1 and u = 1.
            int wa = Math.max(0, w - 1);
            int wb = Math.min(widthSegments, w + 1);
            float u = widthCoordinate(w, widthSegments);
            for (int p = 0; p <= profileSegments; p++) {
                // Profile neighbours wrap across the seam: at p = 0 the previous row is
                // profileSegments - 1, and at the last row the next is row 1, because rows 0 and
                // profileSegments hold the same points.
                int pa = p == 0 ? profileSegments - 1 : p - 1;
                int pb = p == profileSegments ? 1 : p + 1;
                float v = p / (float) profileSegments;
                Vec3 tangentU = points[wb][p].subtract(points[wa][p]);
                Vec3 tangentV = points[w][pb].subtract(points[w][pa]);
                // tangentV × tangentU matches surfaceNormalLocal's order, so grid and decoration
                // normals face the same side; a degenerate cross product falls back to up.
                Vec3 local = tangentV.cross(tangentU);
                if (local.lengthSqr() < 1.0E-8D) local = new Vec3(0.0D, 1.0D, 0.0D);
                else local = local.normalize();

                WavePoint point = points[w][p];
                // The per-vertex camera factor feeds both the body alpha and drawBody's choice of
                // pass.
                float cameraFactor = nearCameraFade(point, wave.cameraLocal);
                Color color = bodyColor(wave, point, u, v, cameraFactor, shaderPackActive);
                // u in [-1, 1] gives texture U in [0, 7], scrolling slowly, while V scrolls faster
                // the other way; at elapsed 100 V has shifted by -1.8.
                float textureU = (u + 1.0F) * 3.5F + wave.elapsed * 0.006F;
                float textureV = v * 4.0F - wave.elapsed * 0.018F;
                vertices[w][p] = new SurfaceVertex(point, worldNormal(wave.wave, local), color, textureU, textureV, wave.packedLight, cameraFactor);
            }
        }

        return new MeshGrid(widthSegments, profileSegments, vertices);
    }

    /**
     * Emits one quad per grid cell from the prepared vertices, with the pose moved to the wave
     * origin relative to the camera; the pass argument selects which cells are emitted.
     */
    private static void drawBody(VertexConsumer consumer, PoseStack stack, Vec3 cameraPos, PreparedWave prepared, BodyPass pass) {
        stack.pushPose();
        translate(stack, cameraPos, prepared.view.wave.origin);
        Matrix4f pose = stack.last().pose();
        Matrix3f normal = stack.last().normal();
        MeshGrid grid = prepared.grid;
        for (int w = 0; w < grid.widthSegments; w++) {
            for (int p = 0; p < grid.profileSegments; p++) {
                SurfaceVertex c00 = grid.vertices[w][p];
                SurfaceVertex c10 = grid.vertices[w + 1][p];
                SurfaceVertex c11 = grid.vertices[w + 1][p + 1];
                SurfaceVertex c01 = grid.vertices[w][p + 1];
                float minCamera = Math.min(Math.min(c00.cameraFactor, c10.cameraFactor), Math.min(c11.cameraFactor, c01.cameraFactor));
                float maxCamera = Math.max(Math.max(c00.cameraFactor, c10.cameraFactor), Math.max(c11.cameraFactor, c01.cameraFactor));
                // DEPTH_WRITING keeps cells whose four corners all have factor ≥ 0.999, about 22
                // blocks or more from the camera; COLOR_ONLY_NEAR keeps the rest unless every
                // corner is at most 0.001, which is within about 5.3 blocks, so those cells are
                // drawn by neither.
                boolean skip = pass == BodyPass.DEPTH_WRITING ? minCamera < 0.999F : minCamera >= 0.999F || maxCamera <= 0.001F;
                if (skip) continue;
                writeOutwardQuad(consumer, pose, normal, prepared.view.wave, c00, c10, c11, c01);
            }
        }
        stack.popPose();
    }

    /**
     * Colour brightens with ridge height and the secondary band near fold 0.430, darkens in the
     * crest band near 0.675, and gains a few units from a moving streak. With ridge 1, crest 0,
     * secondary 0, streak 1, red is 204 + 25 + 7 = 236 and base alpha 198 - 30 = 168, which a
     * shader pack's 0.88 turns into about 148 before the other fades.
     */
    private static Color bodyColor(VisibleWave wave, WavePoint point, float u, float v, float cameraFactor, boolean shaderPackActive) {
        float fold = fraction(v);
        float curl = curlProgress(wave.wave, wave.elapsed, u);
        ProfilePoint profile = profilePoint(fold, curl);
        float ridge = Mth.clamp(profile.y, 0.0F, 1.0F);
        float crest = gaussian(fold, 0.675F, 0.120F);
        float secondary = gaussian(fold, 0.430F, 0.160F);
        float streak = 0.5F + 0.5F * Mth.sin(u * 22.0F + fold * 35.0F - wave.elapsed * 0.120F + wave.wave.phase);
        int red = channel(204.0F + ridge * 25.0F + secondary * 12.0F - crest * 40.0F + streak * 7.0F);
        int green = channel(228.0F + ridge * 20.0F + secondary * 10.0F - crest * 28.0F + streak * 7.0F);
        int blue = channel(242.0F + ridge * 12.0F - crest * 10.0F + streak * 5.0F);
        float alpha = 198.0F - ridge * 30.0F + crest * 20.0F;
        float shaderAlpha = shaderPackActive ? 0.88F : 1.0F;
        alpha = alpha * formationVisibility(wave.wave, wave.elapsed) * wave.distanceFade * wave.lifecycleFade * cameraFactor * shaderAlpha;
        return new Color(red, green, blue, channel(alpha));
    }

    /**
     * Three strips at profile positions 0.405, 0.505 and 0.602, the middle one widest and lifted
     * furthest; nothing is drawn until formationVisibility reaches 0.10, at a warmup progress near
     * 0.087.
     */
    private static void drawFoam(VertexConsumer consumer, PoseStack stack, Vec3 cameraPos, VisibleWave wave, boolean shaderPackActive) {
        if (formationVisibility(wave.wave, wave.elapsed) < 0.10F) return;
        stack.pushPose();
        translate(stack, cameraPos, wave.wave.origin);
        Matrix4f pose = stack.last().pose();
        Matrix3f normal = stack.last().normal();
        drawFoamStrip(consumer, pose, normal, wave, 0.405F, 0.022F, 0.36F, 0, shaderPackActive);
        drawFoamStrip(consumer, pose, normal, wave, 0.505F, 0.041F, 0.62F, 1, shaderPackActive);
        drawFoamStrip(consumer, pose, normal, wave, 0.602F, 0.017F, 0.38F, 2, shaderPackActive);
        stack.popPose();
    }

    /**
     * Walks DECORATION_SEGMENTS across the width. Segments where the edge envelope is below 0.18
     * are skipped, as are those whose pattern value falls under the layer threshold (0.28, 0.14,
     * 0.42 for layers 0, 1, 2), breaking each strip into patches. Each quad spans the strip's v
     * range with a small sinusoidal wobble and sits lifted along the surface normal.
     */
    private static void drawFoamStrip(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, VisibleWave wave,
                                      float centerV, float widthV, float height, int layer, boolean shaderPackActive) {
        float shaderMul = shaderPackActive ? 0.92F : 1.0F;
        float visibility = formationVisibility(wave.wave, wave.elapsed);
        for (int i = 0; i < DECORATION_SEGMENTS; i++) {
            float u0 = widthCoordinate(i, DECORATION_SEGMENTS);
            float u1 = widthCoordinate(i + 1, DECORATION_SEGMENTS);
            float uMid = (u0 + u1) * 0.5F;
            float edge = edgeEnvelope(uMid);
            if (edge < 0.18F) continue;
            float shape = smoothStepRange(edge, 0.18F, 0.72F);
            float n = pattern(i * (1.73F + layer * 0.29F) + layer * 11.7F + wave.wave.phase * 3.1F);
            if (n < (layer == 1 ? 0.14F : layer == 2 ? 0.42F : 0.28F)) continue;
            float local0 = 0.010F * Mth.sin(u0 * 31.0F + wave.elapsed * 0.055F + layer * 1.7F + wave.wave.phase);
            float local1 = 0.010F * Mth.sin(u1 * 31.0F + wave.elapsed * 0.055F + layer * 1.7F + wave.wave.phase);
            // With widthV 0.041, n 0.5 and shape 1, halfWidth is 0.041 × 1.02 × 1.0 ≈ 0.0418 in
            // profile units.
            float halfWidth = widthV * (0.76F + n * 0.52F) * (0.55F + shape * 0.45F);
            // Alpha also fades where the strip's midpoint nears the camera, via a fresh surface
            // evaluation at that point.
            float alpha = (150.0F + n * 82.0F) * visibility * wave.distanceFade * wave.lifecycleFade * shape * localNearFactor(wave, uMid, centerV) * shaderMul;
            // Layer 2 is tinted darker teal; layers 0 and 1 are near white.
            Color color = layer == 2
                    ? new Color(channel(173.0F * shaderMul), channel(229.0F * shaderMul), channel(239.0F * shaderMul), channel(alpha))
                    : new Color(channel(236.0F * shaderMul), channel(251.0F * shaderMul), 255, channel(alpha));
            float textureU0 = (u0 + 1.0F) * 4.0F + wave.elapsed * (0.024F + layer * 0.005F);
            float textureU1 = (u1 + 1.0F) * 4.0F + wave.elapsed * (0.024F + layer * 0.005F);
            SurfaceVertex v0 = decorationVertex(wave, u0, centerV + local0 - halfWidth, height, color, textureU0, 0.0F, wave.packedLight);
            SurfaceVertex v1 = decorationVertex(wave, u1, centerV + local1 - halfWidth, height, color, textureU1, 0.0F, wave.packedLight);
            // The outer edge is lifted 0.08 blocks further along the normal than the inner edge.
            SurfaceVertex v2 = decorationVertex(wave, u1, centerV + local1 + halfWidth, height + 0.08F, color, textureU1, 1.0F, wave.packedLight);
            SurfaceVertex v3 = decorationVertex(wave, u0, centerV + local0 + halfWidth, height + 0.08F, color, textureU0, 1.0F, wave.packedLight);
            writeEntityQuad(consumer, pose, normal, wave.wave, v0, v1, v2, v3);
        }
    }

    /**
     * Seven flat strips at height 0.24, each spanning the width along x and narrow along z. Layers
     * 0-2 sit ahead of the travelled distance at travel + 20.5 + lane × 4.2, layers 3-6 behind at
     * travel - 9.5 - lane × 6.1; with travel 100, layer 1 centres at 124.7 and layer 4 at 84.4.
     * Alpha rises from 30% as warmup completes.
     */
    private static void drawWake(VertexConsumer consumer, PoseStack stack, Vec3 cameraPos, VisibleWave wave, boolean shaderPackActive) {
        stack.pushPose();
        translate(stack, cameraPos, wave.wave.origin);
        Matrix4f pose = stack.last().pose();
        Matrix3f normal = stack.last().normal();
        float travel = travelAge(wave.wave, wave.elapsed) * TRAVEL_SPEED;
        float warmup = warmupProgress(wave.wave, wave.elapsed);
        float growth = 0.30F + 0.70F * smoothStep(warmup);
        float shaderMul = shaderPackActive ? 0.90F : 1.0F;
        for (int layer = 0; layer < 7; layer++) {
            boolean lateral = layer < 3;
            float lane = lateral ? layer : layer - 3.0F;
            float centerV = lateral ? travel + 20.5F + lane * 4.2F : travel - 9.5F - lane * 6.1F;
            // Layer 0 at full warmup spans 120 × 0.49 = 58.8 blocks either side; each later layer
            // is about 2.04 blocks narrower per side.
            float halfV = WAVE_WIDTH * (0.49F - layer * 0.017F) * (0.88F + warmup * 0.12F);
            float halfU = lateral ? 0.75F + lane * 0.22F : 1.05F + lane * 0.28F;
            for (int i = 0; i < WAKE_SEGMENTS; i++) {
                float n = pattern(i * 2.19F + layer * 8.7F + wave.wave.phase + wave.elapsed * 0.006F);
                // The pattern test removes segments whose value is under 0.16, leaving gaps that
                // shift slowly as elapsed grows.
                if (n < 0.16F) continue;
                float a0 = i / (float) WAKE_SEGMENTS;
                float a1 = (i + 1) / (float) WAKE_SEGMENTS;
                float v0 = Mth.lerp(a0, -halfV, halfV);
                float v1 = Mth.lerp(a1, -halfV, halfV);
                float u0 = 0.8F * Mth.sin(a0 * 3.14159265F * 9.0F + layer * 1.37F + wave.elapsed * 0.060F + wave.wave.phase);
                float u1 = 0.8F * Mth.sin(a1 * 3.14159265F * 9.0F + layer * 1.37F + wave.elapsed * 0.060F + wave.wave.phase);
                // The sine of the segment midpoint is 0 at both ends of a strip, so alpha fades in
                // there and reaches full once the sine passes 0.28.
                float edge = smoothStepRange(Mth.sin((a0 + a1) * 0.5F * 3.14159265F), 0.0F, 0.28F);
                // Local points: x is the across position v, z is the strip centre plus a
                // sinusoidal wobble ± halfU.
                WavePoint localA = new WavePoint(v0, 0.24F, centerV + u0 - halfU);
                WavePoint localB = new WavePoint(v1, 0.24F, centerV + u1 - halfU);
                WavePoint localC = new WavePoint(v1, 0.24F, centerV + u1 + halfU);
                WavePoint localD = new WavePoint(v0, 0.24F, centerV + u0 + halfU);
                float alpha = (lateral ? 118.0F : 94.0F) * n * growth * wave.distanceFade * wave.lifecycleFade * edge * shaderMul;
                Color color = new Color(channel(194.0F * shaderMul), channel(237.0F * shaderMul), channel(247.0F * shaderMul), channel(alpha));
                Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
                float textureU0 = a0 * 7.0F + wave.elapsed * 0.020F;
                float textureU1 = a1 * 7.0F + wave.elapsed * 0.020F;
                SurfaceVertex sv0 = new SurfaceVertex(localA, up, color, textureU0, 0.0F, wave.packedLight);
                SurfaceVertex sv1 = new SurfaceVertex(localB, up, color, textureU1, 0.0F, wave.packedLight);
                SurfaceVertex sv2 = new SurfaceVertex(localC, up, color, textureU1, 1.0F, wave.packedLight);
                SurfaceVertex sv3 = new SurfaceVertex(localD, up, color, textureU0, 1.0F, wave.packedLight);
                writeEntityQuad(consumer, pose, normal, wave.wave, sv0, sv1, sv2, sv3);
            }
        }
        stack.popPose();
    }

    /**
     * Twenty-eight strips over u from -0.84 to 0.84, each rising from the profile line v = 0.430.
     * Skipped while curl at u = 0 is under 0.16 or the wave is over 360 blocks away. The top edge
     * is raised 2.4 to 8.2 blocks plus a ±0.8 bob and pulled back 2 to 6.8 blocks, with the far
     * corner pulled 8% more.
     */
    private static void drawSpindrift(VertexConsumer consumer, PoseStack stack, Vec3 cameraPos, VisibleWave wave, boolean shaderPackActive) {
        float curl = curlProgress(wave.wave, wave.elapsed, 0.0F);
        if (curl < 0.16F || wave.distance > 360.0F) return;
        stack.pushPose();
        translate(stack, cameraPos, wave.wave.origin);
        Matrix4f pose = stack.last().pose();
        Matrix3f normal = stack.last().normal();
        float shaderMul = shaderPackActive ? 0.86F : 1.0F;
        int strips = 28;
        for (int i = 0; i < strips; i++) {
            float n = pattern(i * 2.47F + wave.wave.phase * 4.3F);
            if (n < 0.24F) continue;
            float u0 = -0.84F + 1.68F * i / strips;
            float u1 = -0.84F + 1.68F * (i + 1) / strips;
            WavePoint base0 = surfacePoint(wave.wave, wave.elapsed, u0, 0.430F);
            WavePoint base1 = surfacePoint(wave.wave, wave.elapsed, u1, 0.430F);
            float yLift0 = 2.4F + n * 5.8F + 0.8F * Mth.sin(wave.elapsed * 0.080F + i);
            float yLift1 = 2.4F + n * 5.8F + 0.8F * Mth.sin(wave.elapsed * 0.080F + i + 0.7F);
            float zLift = 2.0F + n * 4.8F;
            WavePoint top0 = new WavePoint(base0.x, base0.y + yLift0, base0.z - zLift);
            WavePoint top1 = new WavePoint(base1.x, base1.y + yLift1, base1.z - zLift * 1.08F);
            // Near-camera fade is taken from the first base point only, so a whole strip fades
            // together.
            float cameraFactor = nearCameraFade(base0, wave.cameraLocal);
            float alpha = (54.0F + n * 64.0F) * curl * wave.distanceFade * wave.lifecycleFade * shaderMul * cameraFactor;
            Color c = new Color(channel(194.0F * shaderMul), channel(241.0F * shaderMul), channel(248.0F * shaderMul), channel(alpha));
            // All four vertices share the forward direction as their normal.
            Vec3 lateral = worldNormal(wave.wave, new Vec3(0.0D, 0.0D, 1.0D));
            SurfaceVertex v0 = new SurfaceVertex(base0, lateral, c, i * 0.37F + wave.elapsed * 0.012F, 0.0F, wave.packedLight);
            SurfaceVertex v1 = new SurfaceVertex(base1, lateral, c, (i + 1) * 0.37F + wave.elapsed * 0.012F, 0.0F, wave.packedLight);
            SurfaceVertex v2 = new SurfaceVertex(top1, lateral, c, (i + 1) * 0.37F + wave.elapsed * 0.012F, 1.0F, wave.packedLight);
            SurfaceVertex v3 = new SurfaceVertex(top0, lateral, c, i * 0.37F + wave.elapsed * 0.012F, 1.0F, wave.packedLight);
            writeEntityQuad(consumer, pose, normal, wave.wave, v0, v1, v2, v3);
        }
        stack.popPose();
    }

    /**
     * Each droplet cycles an age from 0 to 1 at its own rate, launching from a lane near v =
     * 0.430. With seed 0.5 the lift is 10a - 8.5a², peaking near a = 0.59 at about 2.9 blocks,
     * while forward drift grows linearly and alpha falls with 1 - age. Skipped while curl is under
     * 0.28 or the wave is over 300 blocks away.
     */
    private static void drawDroplets(VertexConsumer consumer, PoseStack stack, Vec3 cameraPos, VisibleWave wave, boolean shaderPackActive) {
        float curl = curlProgress(wave.wave, wave.elapsed, 0.0F);
        if (curl < 0.28F || wave.distance > 300.0F) return;
        stack.pushPose();
        translate(stack, cameraPos, wave.wave.origin);
        Matrix4f pose = stack.last().pose();
        Matrix3f normal = stack.last().normal();
        float shaderMul = shaderPackActive ? 0.90F : 1.0F;
        for (int i = 0; i < DROPLET_COUNT; i++) {
            float seed = pattern(i * 5.31F + wave.wave.phase * 8.7F);
            // fraction wraps the age, so a finished droplet restarts at the surface instead of
            // vanishing.
            float age = fraction(wave.elapsed * (0.025F + seed * 0.018F) + i * 0.137F + wave.wave.phase);
            // Lanes spread over u from -0.82 to 0.82, offset per droplet index and by the phase.
            float lane = -0.82F + 1.64F * fraction(i * 0.618034F + wave.wave.phase * 0.17F);
            WavePoint surface = surfacePoint(wave.wave, wave.elapsed, lane, 0.430F + (seed - 0.5F) * 0.070F);
            float sideways = (pattern(i * 3.77F + wave.elapsed * 0.020F) - 0.5F) * 2.2F * age;
            float lift = age * (7.0F + seed * 6.0F) - age * age * 8.5F;
            float forward = age * (3.0F + seed * 5.0F);
            WavePoint world = new WavePoint(surface.x + sideways, surface.y + lift, surface.z + forward);
            float size = 0.22F + seed * 0.38F;
            float stretch = 0.80F + seed * 1.65F;
            float alpha = (150.0F + seed * 82.0F) * (1.0F - age) * curl * wave.distanceFade * wave.lifecycleFade * nearCameraFade(surface, wave.cameraLocal) * shaderMul;
            Color color = new Color(channel(191.0F * shaderMul), channel(241.0F * shaderMul), channel(250.0F * shaderMul), channel(alpha));
            drawCrossedDroplet(consumer, pose, normal, wave.wave, world, size, stretch, color);
        }
        stack.popPose();
    }

    /**
     * Two quads cross at the centre: one in the local x-y plane with the forward normal, one in
     * the y-z plane with the side normal. widthVoxels is a half-extent, heightVoxels the full
     * height. Both use a fixed packed light value instead of the sampled level light.
     */
    private static void drawCrossedDroplet(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, ActiveWave wave,
                                           WavePoint center, float widthVoxels, float heightVoxels, Color color) {
        Vec3 depth = worldNormal(wave, new Vec3(0.0D, 0.0D, 1.0D));
        Vec3 right = worldNormal(wave, new Vec3(1.0D, 0.0D, 0.0D));
        WavePoint p00 = new WavePoint(center.x - widthVoxels, center.y - heightVoxels * 0.5F, center.z);
        WavePoint p10 = new WavePoint(center.x + widthVoxels, center.y - heightVoxels * 0.5F, center.z);
        WavePoint p11 = new WavePoint(center.x + widthVoxels, center.y + heightVoxels * 0.5F, center.z);
        WavePoint p01 = new WavePoint(center.x - widthVoxels, center.y + heightVoxels * 0.5F, center.z);
        writeEntityQuad(consumer, pose, normal, wave,
                vertex(p00, depth, color, 0.0F, 0.0F, 0x00f000f0),
                vertex(p10, depth, color, 1.0F, 0.0F, 0x00f000f0),
                vertex(p11, depth, color, 1.0F, 1.0F, 0x00f000f0),
                vertex(p01, depth, color, 0.0F, 1.0F, 0x00f000f0));
        WavePoint q00 = new WavePoint(center.x, center.y - heightVoxels * 0.5F, center.z - widthVoxels);
        WavePoint q10 = new WavePoint(center.x, center.y - heightVoxels * 0.5F, center.z + widthVoxels);
        WavePoint q11 = new WavePoint(center.x, center.y + heightVoxels * 0.5F, center.z + widthVoxels);
        WavePoint q01 = new WavePoint(center.x, center.y + heightVoxels * 0.5F, center.z - widthVoxels);
        writeEntityQuad(consumer, pose, normal, wave,
                vertex(q00, right, color, 0.0F, 0.0F, 0x00f000f0),
                vertex(q10, right, color, 1.0F, 0.0F, 0x00f000f0),
                vertex(q11, right, color, 1.0F, 1.0F, 0x00f000f0),
                vertex(q01, right, color, 0.0F, 1.0F, 0x00f000f0));
    }

    /**
     * A 9 × 3 lattice of short segments: columns at u = -0.84 + 0.21i, rows starting at v = 0.160
     * + 0.115 × (i mod 4) and stepping 0.073. The (i + 2j) mod 7 = 4 test drops (4,0), (2,1),
     * (0,2) and (7,2), leaving 23. Drawn once curl reaches 0.38.
     */
    private static void drawCaustics(VertexConsumer consumer, PoseStack stack, Vec3 cameraPos, VisibleWave wave, boolean shaderPackActive) {
        float curl = curlProgress(wave.wave, wave.elapsed, 0.0F);
        if (curl < 0.38F) return;
        stack.pushPose();
        translate(stack, cameraPos, wave.wave.origin);
        Matrix4f pose = stack.last().pose();
        Matrix3f normal = stack.last().normal();
        float shaderMul = shaderPackActive ? 0.82F : 1.0F;
        for (int i = 0; i < 9; i++) {
            float u = -0.84F + i * 0.21F;
            float v = 0.160F + (i % 4) * 0.115F;
            for (int j = 0; j < 3; j++) {
                if ((i + j * 2) % 7 == 4) continue;
                float y0 = v + j * 0.073F;
                float y1 = y0 + 0.082F;
                float wave0 = wave.elapsed * 0.052F + wave.wave.phase + i * 1.37F;
                float x0 = u + 0.018F * Mth.sin(wave0 + j * 1.8F);
                // Even columns lean one way and odd columns the other, so adjacent segments are
                // not parallel.
                float x1 = u + (i % 2 == 0 ? 0.035F : -0.028F) + 0.018F * Mth.sin(wave0 + (j + 1) * 1.8F);
                // Base alpha ranges from 55 to 100 by pattern, then fades with distance,
                // lifecycle, shader state and camera nearness at the segment midpoint.
                float alpha = (55.0F + pattern(i * 4.3F + j * 2.7F + wave.wave.phase) * 45.0F) * wave.distanceFade * wave.lifecycleFade * shaderMul * localNearFactor(wave, (x0 + x1) * 0.5F, (y0 + y1) * 0.5F);
                Color color = new Color(channel(105.0F * shaderMul), channel(218.0F * shaderMul), channel(232.0F * shaderMul), channel(alpha));
                drawCausticSegment(consumer, pose, normal, wave, x0, y0, x1, y1, color, i + j * 0.23F);
            }
        }
        stack.popPose();
    }

    /**
     * Deltas are scaled to approximate blocks, u by half the width and v by the height, then both
     * ends are offset perpendicular to the segment for thickness. For du 0.035 and dv 0.082 these
     * are 2.1 and 3.444 blocks, a length near 4.03; the 0.001 floor avoids division by zero for
     * coincident endpoints.
     */
    private static void drawCausticSegment(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, VisibleWave wave,
                                           float uA, float vA, float uB, float vB, Color color, float texture) {
        float du = uB - uA;
        float dv = vB - vA;
        float length = Math.max(0.001F, Mth.sqrt(du * du * WAVE_WIDTH * WAVE_WIDTH * 0.25F + dv * dv * WAVE_HEIGHT * WAVE_HEIGHT));
        float thickness = 0.18F;
        float offsetA = -dv * WAVE_HEIGHT / length * thickness / 60.0F;
        float offsetB = du * WAVE_WIDTH * 0.5F / length * thickness / WAVE_HEIGHT;
        SurfaceVertex v0 = decorationVertex(wave, uA - offsetA, vA - offsetB, 0.25F, color, texture, 0.0F, 0x00f000f0);
        SurfaceVertex v1 = decorationVertex(wave, uB - offsetA, vB - offsetB, 0.25F, color, texture + 0.8F, 0.0F, 0x00f000f0);
        SurfaceVertex v2 = decorationVertex(wave, uB + offsetA, vB + offsetB, 0.25F, color, texture + 0.8F, 1.0F, 0x00f000f0);
        SurfaceVertex v3 = decorationVertex(wave, uA + offsetA, vA + offsetB, 0.25F, color, texture, 1.0F, 0x00f000f0);
        writeEntityQuad(consumer, pose, normal, wave.wave, v0, v1, v2, v3);
    }

    /**
     * Places a vertex on the current surface and pushes it out along the local normal by lift
     * blocks. The finite-difference normal costs four more surfacePoint calls, so each decoration
     * vertex evaluates the surface five times; the camera factor defaults to 1.
     */
    private static SurfaceVertex decorationVertex(VisibleWave wave, float u, float v, float lift, Color color,
                                                  float textureU, float textureV, int packedLight) {
        WavePoint base = surfacePoint(wave.wave, wave.elapsed, u, v);
        Vec3 local = surfaceNormalLocal(wave.wave, wave.elapsed, u, v);
        WavePoint point = base.add(local.scale(lift));
        return new SurfaceVertex(point, worldNormal(wave.wave, local), color, textureU, textureV, packedLight);
    }

    private static SurfaceVertex vertex(WavePoint point, Vec3 normal, Color color, float textureU, float textureV, int packedLight) {
        return new SurfaceVertex(point, normal, color, textureU, textureV, packedLight);
    }

    /**
     * x is u × 60, narrowed to 86% before warmup; y is profile height scaled by edge, build and a
     * small multi-sine ripple; z adds travelled distance, profile depth scaled by depthGrow, and a
     * sway. Around fold 0.445, forwardCurl adds extra y and z oscillation that grows with curl.
     */
    private static WavePoint surfacePoint(ActiveWave wave, float elapsed, float u, float v) {
        float fold = fraction(v);
        float warmup = warmupProgress(wave, elapsed);
        float build = riseProgress(wave, elapsed, u);
        float curl = curlProgress(wave, elapsed, u);
        float edge = edgeEnvelope(u);
        float surfaceWave = 0.992F + 0.018F * Mth.sin(u * 8.7F + wave.phase * 0.63F)
                + 0.012F * Mth.sin(u * 21.0F - wave.phase * 0.41F)
                + 0.006F * Mth.sin(u * 47.0F + elapsed * 0.027F)
                + 0.012F * Mth.sin((u + 1.0F) * 2.2F + wave.phase * 0.31F);
        // At u = 0 with full build and a ripple factor of 1, the peak height is 42; at |u| = 1
        // edge is 0 and the height collapses.
        float maxHeight = WAVE_HEIGHT * edge * surfaceWave * build;
        ProfilePoint profile = profilePoint(fold, curl);
        float x = u * WAVE_WIDTH * 0.5F * (0.86F + 0.14F * smoothStep(warmup));
        // Negative profile values skip the build factor, so the lower lip keeps its depth even
        // before the wave rises.
        float lowerHeight = profile.y < 0.0F ? profile.y * WAVE_HEIGHT * edge : profile.y * maxHeight;
        // Equal to the travelled distance, which moves the whole surface forward along the
        // direction.
        float centerLag = travelAge(wave, elapsed) * TRAVEL_SPEED;
        // At build 0 depth is 34% of full; the 0.68 power keeps depth near the edges longer than
        // the edge factor alone would.
        float depthGrow = (0.34F + 0.66F * build) * (float) Math.pow(Math.max(0.0F, edge), 0.68D);
        float forwardCurl = gaussian(fold, 0.445F, 0.190F) * edge * curl;
        float sway = 0.45F * Mth.sin(u * 10.1F + fold * 13.7F - elapsed * 0.085F + wave.phase)
                + 0.22F * Mth.sin(u * 25.0F - fold * 18.0F + elapsed * 0.043F);
        float y = lowerHeight + forwardCurl * (0.55F * Mth.sin(elapsed * 0.055F + u * 12.0F + wave.phase));
        float z = centerLag + profile.z * depthGrow + sway * build * edge
                + forwardCurl * (0.75F * Mth.sin(elapsed * 0.048F + u * 9.0F + wave.phase));
        return new WavePoint(x, y, z);
    }

    /**
     * Central differences with steps of 0.0042 in u and 0.0048 in v. u is clamped to [-1, 1],
     * making the difference one-sided at the edges; v needs no clamp because surfacePoint wraps
     * it.
     */
    private static Vec3 surfaceNormalLocal(ActiveWave wave, float elapsed, float u, float v) {
        float du = 0.0042F;
        float dv = 0.0048F;
        WavePoint pu0 = surfacePoint(wave, elapsed, Mth.clamp(u - du, -1.0F, 1.0F), v);
        WavePoint pu1 = surfacePoint(wave, elapsed, Mth.clamp(u + du, -1.0F, 1.0F), v);
        WavePoint pv0 = surfacePoint(wave, elapsed, u, v - dv);
        WavePoint pv1 = surfacePoint(wave, elapsed, u, v + dv);
        Vec3 tangentU = pu1.subtract(pu0);
        Vec3 tangentV = pv1.subtract(pv0);
        Vec3 local = tangentV.cross(tangentU);
        if (local.lengthSqr() < 1.0E-8D) return new Vec3(0.0D, 1.0D, 0.0D);
        return local.normalize();
    }

    /**
     * Local x maps onto side, local z onto direction, y is unchanged, and the result is
     * normalised; local (0, 0, 1) yields the direction itself.
     */
    private static Vec3 worldNormal(ActiveWave wave, Vec3 local) {
        return new Vec3(
                wave.side.x * local.x + wave.direction.x * local.z,
                local.y,
                wave.side.z * local.x + wave.direction.z * local.z).normalize();
    }

    /**
     * fold × 20 selects a segment and a Catmull-Rom curve through four wrapped control points
     * gives y and both depths. Fold 0.5 gives index 10 and t 0, so y is 0.910 and depth lerps from
     * 7.04 toward 22.0; at curl 0.5 that is 14.52.
     */
    private static ProfilePoint profilePoint(float fold, float curl) {
        float scaled = fraction(fold) * PROFILE_Y.length;
        // The modulo keeps the index in 0..19 even if float rounding makes scaled reach 20.
        int index = Mth.floor(scaled) % PROFILE_Y.length;
        float t = scaled - Mth.floor(scaled);
        int i0 = Math.floorMod(index - 1, PROFILE_Y.length);
        int i1 = index;
        int i2 = Math.floorMod(index + 1, PROFILE_Y.length);
        int i3 = Math.floorMod(index + 2, PROFILE_Y.length);
        float y = catmull(PROFILE_Y[i0], PROFILE_Y[i1], PROFILE_Y[i2], PROFILE_Y[i3], t);
        float swell = catmull(PROFILE_Z_SWELL[i0], PROFILE_Z_SWELL[i1], PROFILE_Z_SWELL[i2], PROFILE_Z_SWELL[i3], t);
        float curled = catmull(PROFILE_Z_CURLED[i0], PROFILE_Z_CURLED[i1], PROFILE_Z_CURLED[i2], PROFILE_Z_CURLED[i3], t);
        return new ProfilePoint(y, Mth.lerp(curl, swell, curled));
    }

    /**
     * Uniform Catmull-Rom: returns p0 at t = 0 and p1 at t = 1 with tangents from the neighbours;
     * values 0, 0, 1, 1 at t = 0.5 give 0.5.
     */
    private static float catmull(float prev, float p0, float p1, float next, float t) {
        float t2 = t * t;
        float t3 = t2 * t;
        return 0.5F * ((2.0F * p0)
                + (-prev + p1) * t
                + (2.0F * prev - 5.0F * p0 + 4.0F * p1 - next) * t2
                + (-prev + 3.0F * p0 - 3.0F * p1 + next) * t3);
    }

    /**
     * Segment 0 maps to -1 and the last to 1; segment 12 of 48 is -0.5.
     */
    private static float widthCoordinate(int segment, int segments) {
        return -1.0F + 2.0F * segment / segments;
    }

    /**
     * Full strength for |u| ≤ 0.70, then a smooth fall to 0 at |u| = 1; |u| = 0.85 gives 0.5.
     */
    private static float edgeEnvelope(float u) {
        float width = Math.abs(u);
        if (width <= 0.70F) return 1.0F;
        return 1.0F - smoothStep(Mth.clamp((width - 0.70F) / 0.30F, 0.0F, 1.0F));
    }

    /**
     * A zero warmup counts as complete, avoiding a division by zero; warmup 40 at elapsed 10 gives
     * 0.25.
     */
    private static float warmupProgress(ActiveWave wave, float elapsed) {
        if (wave.warmupTicks <= 0) return 1.0F;
        return Mth.clamp(elapsed / wave.warmupTicks, 0.0F, 1.0F);
    }

    /**
     * Points beyond |u| = 0.68 lag behind the centre, at |u| = 1 by 0.032; the centre is
     * half-built at warmup 0.38 and fully built at 0.70.
     */
    private static float riseProgress(ActiveWave wave, float elapsed, float u) {
        float warmup = warmupProgress(wave, elapsed);
        float splash = Math.max(0.0F, Math.abs(u) - 0.68F) * 0.10F;
        return smoothStepRange(warmup - splash, 0.06F, 0.70F);
    }

    /**
     * Curl starts at 42% of warmup and is shifted by up to ±0.018 across the width; at warmup 0.71
     * with no shift it is 0.5.
     */
    private static float curlProgress(ActiveWave wave, float elapsed, float u) {
        float warmup = warmupProgress(wave, elapsed);
        float variation = 0.018F * Mth.sin(u * 7.0F + wave.phase);
        return smoothStepRange(warmup + variation, 0.42F, 1.0F);
    }

    /**
     * Ramps from warmup 0.03 to 0.32, gating foam and scaling body alpha.
     */
    private static float formationVisibility(ActiveWave wave, float elapsed) {
        return smoothStepRange(warmupProgress(wave, elapsed), 0.03F, 0.32F);
    }

    /**
     * Fades over the final 20 ticks of warmup plus duration; 10 ticks before the end gives 0.5.
     */
    private static float lifecycleFade(ActiveWave wave, float elapsed) {
        float unloadFade = Mth.clamp((wave.totalTicks() - elapsed) / 20.0F, 0.0F, 1.0F);
        return smoothStep(unloadFade);
    }

    /**
     * Zero during warmup and capped at the duration; warmup 40, duration 200 and elapsed 100 give
     * 60 ticks, or 81 blocks.
     */
    private static float travelAge(ActiveWave wave, float elapsed) {
        return Mth.clamp(elapsed - wave.warmupTicks, 0.0F, wave.durationTicks);
    }

    /**
     * Distance between a local point and the camera mapped to 0 within 5 blocks and 1 from 22; at
     * 13.5 blocks it is 0.5.
     */
    private static float nearCameraFade(WavePoint point, Vec3 cameraLocal) {
        double dx = point.x - cameraLocal.x;
        double dy = point.y - cameraLocal.y;
        double dz = point.z - cameraLocal.z;
        return smoothStep(Mth.clamp(((float) Math.sqrt(dx * dx + dy * dy + dz * dz) - 5.0F) / 17.0F, 0.0F, 1.0F));
    }

    /**
     * Re-evaluates the surface at (u, v) so decorations fade by their actual position.
     */
    private static float localNearFactor(VisibleWave wave, float u, float v) {
        return nearCameraFade(surfacePoint(wave.wave, wave.elapsed, u, v), wave.cameraLocal);
    }

    /**
     * 3t² - 2t³ without a clamp, so callers keep t in [0, 1].
     */
    private static float smoothStep(float t) {
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * The 0.001 floor keeps a zero-width range from dividing by zero.
     */
    private static float smoothStepRange(float value, float min, float max) {
        float t = Mth.clamp((value - min) / Math.max(0.001F, max - min), 0.0F, 1.0F);
        return smoothStep(t);
    }

    /**
     * exp(-x²): 1 at the centre and about 0.368 one width away.
     */
    private static float gaussian(float value, float center, float width) {
        float x = (value - center) / Math.max(0.001F, width);
        return (float) Math.exp(-x * x);
    }

    /**
     * Deterministic pseudo-random value from two sines, so the same index gives the same gap
     * pattern on every call; the amplitudes sum to 0.5, keeping it in [0, 1].
     */
    private static float pattern(float t) {
        return Mth.clamp(0.5F + 0.31F * Mth.sin(t * 12.9898F + 2.233F) + 0.19F * Mth.sin(t * 5.39830F - 1.771F), 0.0F, 1.0F);
    }

    /**
     * Floor-based, so negatives wrap upward: -0.25 gives 0.75.
     */
    private static float fraction(float value) {
        return value - (float) Math.floor(value);
    }

    /**
     * Used by drawBody for the grid cells; decorations go through writeEntityQuad in a, b, c, d
     * order instead.
     */
    private static void writeOutwardQuad(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, ActiveWave wave,
                                         SurfaceVertex a, SurfaceVertex b, SurfaceVertex c, SurfaceVertex d) {
        // Reversed vertex order so the quad faces outward.
        writeEntityVertex(consumer, pose, normal, wave, a);
        writeEntityVertex(consumer, pose, normal, wave, d);
        writeEntityVertex(consumer, pose, normal, wave, c);
        writeEntityVertex(consumer, pose, normal, wave, b);
    }

    /**
     * Emits a, b, c, d unchanged, for decoration quads whose corners are already ordered.
     */
    private static void writeEntityQuad(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, ActiveWave wave,
                                        SurfaceVertex a, SurfaceVertex b, SurfaceVertex c, SurfaceVertex d) {
        writeEntityVertex(consumer, pose, normal, wave, a);
        writeEntityVertex(consumer, pose, normal, wave, b);
        writeEntityVertex(consumer, pose, normal, wave, c);
        writeEntityVertex(consumer, pose, normal, wave, d);
    }

    /**
     * Local x and z are rotated into world xz by the side and direction vectors, y is kept, and
     * the pose adds the camera-relative translation; the stored world normal is transformed by the
     * pose's normal matrix.
     */
    private static void writeEntityVertex(VertexConsumer consumer, Matrix4f pose, Matrix3f matrixNormal, ActiveWave wave, SurfaceVertex vertex) {
        float x = (float) (wave.side.x * vertex.point.x + wave.direction.x * vertex.point.z);
        float z = (float) (wave.side.z * vertex.point.x + wave.direction.z * vertex.point.z);
        consumer.addVertex(pose, x, vertex.point.y, z)
                .setColor(vertex.color.red, vertex.color.green, vertex.color.blue, vertex.color.alpha)
                .setUv(vertex.textureU, vertex.textureV)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(vertex.packedLight)
                .setNormal(matrixNormal.transform(new Vector3f((float) vertex.worldNormal.x, (float) vertex.worldNormal.y, (float) vertex.worldNormal.z)).x,
                        matrixNormal.transform(new Vector3f((float) vertex.worldNormal.x, (float) vertex.worldNormal.y, (float) vertex.worldNormal.z)).y,
                        matrixNormal.transform(new Vector3f((float) vertex.worldNormal.x, (float) vertex.worldNormal.y, (float) vertex.worldNormal.z)).z);
    }

    /**
     * Geometry is emitted relative to the camera, so the pose is shifted by origin minus camera
     * before local points are written.
     */
    private static void translate(PoseStack stack, Vec3 cameraPos, Vec3 origin) {
        stack.translate(origin.x - cameraPos.x, origin.y - cameraPos.y, origin.z - cameraPos.z);
    }

    /**
     * Rounds, then clamps to 0..255: 255.6 gives 255 and -3 gives 0.
     */
    private static int channel(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /**
     * Uses only the seed's low 16 bits, giving a phase in [0, about 6.283).
     */
    private static float seedPhase(long seed) {
        return (seed & 0xFFFFL) * 9.58738e-05F;
    }

    /**
     * Builds an identifier under textures/vfx in a fixed namespace.
     */
    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath("extinction_echoes", "textures/vfx/" + name);
    }

    /**
     * Drops every wave; render calls it when there is no level.
     */
    public static void clear() {
        ACTIVE.clear();
    }

    /**
     * Selects which grid cells drawBody emits.
     */
    private enum BodyPass { DEPTH_WRITING, COLOR_ONLY_NEAR }

    /**
     * Logs only when the message differs from the previous one, so a change in the active count
     * logs again and alternating messages each log.
     */
    private static void reportOnce(String message) {
        if (!message.equals(lastReport)) {
            lastReport = message;
            QuaraNor.LOGGER.info("tsunami: {}", message);
        }
    }

    /**
     * One spawned wave: origin, unit forward and side vectors, dimension, start tick, clamped
     * warmup and duration ticks, and a phase from the seed.
     */
    private record ActiveWave(Vec3 origin, Vec3 direction, Vec3 side, ResourceKey<Level> dimension, long startTick, int warmupTicks, int durationTicks, float phase) {
        /**
         * Floored at zero so a future start tick holds the wave at its first pose; game time 1000,
         * start 990 and partial 0.5 give 10.5.
         */
        private float elapsed(long gameTime, float partialTick) {
            return Math.max(0.0F, gameTime - startTick + partialTick);
        }

        private float totalTicks() {
            return warmupTicks + durationTicks;
        }
    }

    /**
     * Snapshot taken during preparation: elapsed ticks, distance to the anchor, both fades,
     * sampled light and the camera in local coordinates.
     */
    private record VisibleWave(ActiveWave wave, float elapsed, float distance, float distanceFade, float lifecycleFade, int packedLight, Vec3 cameraLocal) {}
    private record PreparedWave(VisibleWave view, MeshGrid grid) {}
    /**
     * vertices holds (widthSegments + 1) × (profileSegments + 1) entries, indexed width first.
     */
    private record MeshGrid(int widthSegments, int profileSegments, SurfaceVertex[][] vertices) {}
    private record ProfilePoint(float y, float z) {}
    private record Color(int red, int green, int blue, int alpha) {}
    /**
     * A point in the wave's local frame, stored as floats; add and subtract bridge to Vec3 for
     * normals and offsets.
     */
    private record WavePoint(float x, float y, float z) {
        private WavePoint add(Vec3 offset) {
            return new WavePoint((float) (x + offset.x), (float) (y + offset.y), (float) (z + offset.z));
        }

        private Vec3 subtract(WavePoint other) {
            return new Vec3(x - other.x, y - other.y, z - other.z);
        }
    }

    /**
     * cameraFactor is used by drawBody for the pass split; the six-argument constructor sets it to
     * 1 for decoration vertices.
     */
    private record SurfaceVertex(WavePoint point, Vec3 worldNormal, Color color, float textureU, float textureV, int packedLight, float cameraFactor) {
        private SurfaceVertex(WavePoint point, Vec3 worldNormal, Color color, float textureU, float textureV, int packedLight) {
            this(point, worldNormal, color, textureU, textureV, packedLight, 1.0F);
        }
    }
}
