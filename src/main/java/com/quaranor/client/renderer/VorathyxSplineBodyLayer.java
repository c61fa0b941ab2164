/*
 * Renders a long creature body as a tube swept along spine frames taken from the entity's rig,
 * then dresses it with armor plates, membrane fins held up by tapered rods, glow nodes and end
 * caps. submit calls prepare once per frame; prepare samples the frames and buildRings turns each
 * frame into a Ring holding its cross-section, normals and visibility flags. submit then queues
 * one custom-geometry node per render type, and each node reruns drawAll through a SinglePass
 * filter, so only that node's layer reaches a real consumer. All positions are relative to the
 * entity's interpolated position. Rings on destroyed sections, or rings whose envelope holds the
 * camera, are skipped, and fracture caps close the open ends this leaves.
 */
package com.quaranor.client.renderer;

import com.quaranor.entity.VorathyxEntity;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.SequencedMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Cannot be instantiated. Per-frame data lives in the Prepared record, and the static fields are
 * constants built when the class loads.
 */
public final class VorathyxSplineBodyLayer {
    /**
     * All six textures resolve through texture(), so they share one namespace and the
     * textures/entity/ folder.
     */
    private static final Identifier BASE = texture("vorathyx_body_v35.png");
    private static final Identifier WET = texture("vorathyx_body_v35_wet.png");
    private static final Identifier GLOW = texture("vorathyx_body_v35_glow.png");
    private static final Identifier ARMOR = texture("vorathyx_armor_v35.png");
    private static final Identifier FIN = texture("vorathyx_fin_v35.png");
    private static final Identifier FRACTURE = texture("vorathyx_fracture_v35.png");

    /**
     * Base, armor and fracture use cutout types and are drawn with full alpha. Wet and fin use
     * translucent types because their passes send alpha below 255. Glow uses the eyes type.
     */
    private static final RenderType BASE_TYPE = RenderTypes.entityCutout(BASE, false);
    private static final RenderType WET_TYPE = RenderTypes.entityTranslucent(WET);
    private static final RenderType GLOW_TYPE = RenderTypes.eyes(GLOW);
    private static final RenderType ARMOR_TYPE = RenderTypes.entityCutout(ARMOR, false);
    private static final RenderType FIN_TYPE = RenderTypes.entityTranslucent(FIN);
    private static final RenderType FRACTURE_TYPE = RenderTypes.entityCutout(FRACTURE, false);

    /**
     * 451 rings give 450 body sections. ringIndex maps progress 0..1 onto indices 0..450, so the
     * fixed ring indices in renderAuthoredCollar and renderCervicalGillSails only hold their
     * position along the body for this count.
     */
    private static final int RING_COUNT = 451;
    /**
     * Vertices per ring. Side k sits at angle k*2π/20, so side 0 lies along the frame's side
     * vector, side 5 along up, side 10 opposite side and side 15 down.
     */
    private static final int SIDES = 20;
    private static final double START_ARC = 0.0D;
    /**
     * Multiplies only widthAt, so it widens the body without changing its height.
     */
    private static final double GIRTH = 1.32D;
    /**
     * Floor used by brighten: block light 4 and sky light 7.
     */
    private static final int MINIMUM_LIGHT = LightCoordsUtil.pack(4, 7);
    /**
     * Body V advances by 1 per 56 blocks of spine arc, so the texture repeats along the length
     * instead of stretching.
     */
    private static final int BODY_TEXTURE_REPEAT_BLOCKS = 56;
    /**
     * Iterated to build left and right (or upper and lower) copies of mirrored parts. Each value
     * multiplies an offset direction.
     */
    private static final int[] SIGNS = {-1, 1};

    private VorathyxSplineBodyLayer() {}

    // Immediate buffer source with a fixed buffer for each material pass.
    private static final MultiBufferSource.BufferSource BUFFER_SOURCE = createBufferSource();

    /**
     * A LinkedHashMap keeps the buffers in insertion order, one 256 KiB builder per layer, plus a
     * separate 256 KiB builder for any other render type.
     */
    private static MultiBufferSource.BufferSource createBufferSource() {
        SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers = new LinkedHashMap<>();
        for (RenderType renderType : List.of(BASE_TYPE, WET_TYPE, GLOW_TYPE,
                ARMOR_TYPE, FIN_TYPE, FRACTURE_TYPE)) {
            fixedBuffers.put(renderType, new ByteBufferBuilder(256 * 1024));
        }
        return MultiBufferSource.immediateWithBuffers(fixedBuffers, new ByteBufferBuilder(256 * 1024));
    }

    /**
     * Submission order of the layers. Each entry becomes its own node in submit, and the matching
     * type is the only one SinglePass lets through.
     */
    private static final RenderType[] PASSES = {
        BASE_TYPE, WET_TYPE, GLOW_TYPE, ARMOR_TYPE, FIN_TYPE, FRACTURE_TYPE
    };

    /**
     * Ring geometry is built here, outside the lambdas, so all six nodes draw the same rings for
     * this partial tick.
     */
    public static void submit(
            VorathyxEntity entity,
            float partialTick,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            int packedLight
    ) {
        Prepared prepared = prepare(entity, partialTick, packedLight);
        for (RenderType renderType : PASSES) {
            // Each node's callback runs the full drawAll. SinglePass sends every getBuffer call
            // other than this node's render type to Sink, so each vertex is written exactly once
            // across the six nodes.
            submitNodeCollector.order(0).submitCustomGeometry(
                    poseStack,
                    renderType,
                    (pose, consumer) -> drawAll(prepared, pose.pose(), pose.normal(),
                            new SinglePass(renderType, consumer))
            );
        }
    }

    /**
     * Per-frame snapshot shared by all six pass callbacks: the entity for live queries, the built
     * rings, the animation time and the brightened light.
     */
    private record Prepared(
            VorathyxEntity entity,
            Ring[] rings,
            float time,
            int light
    ) {}

    private static Prepared prepare(VorathyxEntity entity, float partialTick, int packedLight) {
        // The spine pose, position and yaw are all interpolated with the same partialTick, so
        // rings and entity origin stay in step between ticks.
        VorathyxEntity.SpineRigPose spine = entity.calculateSpineRigPose(partialTick);
        Vec3 entityOrigin = interpolatedPosition(entity, partialTick);
        float interpolatedBodyYaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        // Asks for RING_COUNT frames spread from START_ARC to the full spine length. The
        // yaw-derived right vector is passed as a side reference for the frames.
        VorathyxEntity.SpineFrame[] frames = spine.sampleFrames(
                START_ARC, spine.length(), RING_COUNT, rightForYaw(interpolatedBodyYaw)
        );
        // Continuous animation clock in ticks. Every flutter and pulse term below is a sine of
        // this value.
        float time = entity.tickCount + partialTick;
        // Camera position in the same entity-relative space as the ring centers, so
        // cameraInsideEnvelope can compare them directly.
        Vec3 cameraOffset = Minecraft.getInstance().gameRenderer.getMainCamera().position()
                .subtract(entityOrigin);
        Ring[] rings = buildRings(entity, frames, entityOrigin, cameraOffset, time);
        return new Prepared(entity, rings, time, brighten(packedLight));
    }

    /** Serves the consumer for a single pass; every other render type gets a discarding sink. */
    private record SinglePass(RenderType served, VertexConsumer consumer)
            implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            // Identity comparison is enough because every render type here is one of the static
            // constants.
            return renderType == served ? consumer : Sink.INSTANCE;
        }
    }

    /**
     * Discarding consumer. Every override returns this so the chained calls in vertex() finish
     * without writing anything.
     */
    private static final class Sink implements VertexConsumer {
        private static final Sink INSTANCE = new Sink();
        @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setColor(int argb) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        @Override public VertexConsumer setLineWidth(float width) { return this; }
    }

    /**
     * Emits every layer in a fixed order. Under SinglePass, only the calls that fetch the served
     * render type produce output, while the remaining geometry is still computed and then dropped.
     */
    private static void drawAll(
            Prepared prepared,
            Matrix4f pose,
            Matrix3f normal,
            MultiBufferSource bufferSource
    ) {
        VorathyxEntity entity = prepared.entity();
        Ring[] rings = prepared.rings();
        float time = prepared.time();
        int light = prepared.light();

        VertexConsumer base = bufferSource.getBuffer(BASE_TYPE);
        // Opaque base shell at the true ring radius. The terminal cap shares its consumer, so it
        // is drawn in the same pass.
        renderBodyPass(base, pose, normal, rings, 1.0D, 255, 255, 255, 255, light);
        renderTerminalCap(base, pose, normal, rings, light);

        VertexConsumer wet = bufferSource.getBuffer(WET_TYPE);
        // Radial scales of 1.010 and 1.016 lift the wet and glow shells just off the base, so the
        // three surfaces never coincide.
        renderBodyPass(wet, pose, normal, rings, 1.010D, 220, 244, 255, 104, light);

        VertexConsumer glow = bufferSource.getBuffer(GLOW_TYPE);
        // This pass uses a fixed packed light instead of the brightened entity light, as do the
        // glow nodes and fracture caps.
        renderBodyPass(glow, pose, normal, rings, 1.016D, 182, 244, 255, 228, 15728880);

        VertexConsumer shell = bufferSource.getBuffer(ARMOR_TYPE);
        // Armor plates and rods go to the armor consumer, and membranes go to the fin consumer.
        // The fin routines also take the glow consumer for their nodes.
        VertexConsumer membrane = bufferSource.getBuffer(FIN_TYPE);
        renderAuthoredCollar(shell, pose, normal, rings, light);
        renderArmorFields(shell, pose, normal, rings, light);
        renderSignatureDorsalCrown(membrane, shell, glow, pose, normal, rings, time, light);
        renderCervicalGillSails(membrane, shell, glow, pose, normal, rings, entity, time, light);
        renderVentralKeel(membrane, shell, pose, normal, rings, time, light);
        renderPairedRayFins(membrane, shell, pose, normal, rings, time, light);
        renderCaudalCrown(membrane, shell, glow, pose, normal, rings, time, light);

        VertexConsumer fracture = bufferSource.getBuffer(FRACTURE_TYPE);
        renderFractureCaps(fracture, pose, normal, rings, 15728880);
    }
    /**
     * Converts each spine frame into a Ring. Progress is the frame's share of total arc, and it
     * drives every shape function in this class.
     */
    private static Ring[] buildRings(
            VorathyxEntity entity,
            VorathyxEntity.SpineFrame[] frames,
            Vec3 entityOrigin,
            Vec3 cameraOffset,
            float time
    ) {
        Ring[] rings = new Ring[frames.length];
        // Clamped to at least 1 so a very short spine cannot divide by zero. With an arc of 400,
        // progress at arc 100 is 0.25.
        double totalLength = Math.max(1.0D, frames[frames.length - 1].arcDistance() - START_ARC);
        double speed = entity.getDeltaMovement().horizontalDistance();
        for (int i = 0; i < frames.length; i++) {
            VorathyxEntity.SpineFrame frame = frames[i];
            double progress = (frame.arcDistance() - START_ARC) / totalLength;
            // The breathing pulse travels along the body over time. Its amplitude is 0.008 plus up
            // to 0.012 more for horizontal speed, reaching the cap at speed 0.667. smoothstep
            // fades it to zero between progress 0.34 and 0.70, so the tail does not pulse.
            double muscularPulse = Math.sin(time * 0.075D - frame.arcDistance() * 0.046D)
                    * (0.008D + Math.min(0.012D, speed * 0.018D))
                    * (1.0D - smoothstep(0.34D, 0.70D, progress));
            double width = widthAt(progress) * (1.0D + muscularPulse);
            // Height moves against width by about half as much, so the cross-section bulges
            // sideways as it flattens. A pulse of 0.02 gives width ×1.02 and height ×0.9904.
            double height = heightAt(progress) * (1.0D - muscularPulse * 0.48D);
            // Centers are made entity-relative so vertex coordinates stay small in the pose space.
            Vec3 center = frame.center().subtract(entityOrigin);
            Vec3[] radial = new Vec3[SIDES];
            Vec3[] positions = new Vec3[SIDES];
            Vec3[] normals = new Vec3[SIDES];
            for (int side = 0; side < SIDES; side++) {
                double angle = side * Mth.TWO_PI / SIDES;
                radial[side] = profileOffset(frame.side(), frame.up(), width, height, progress, angle);
                positions[side] = center.add(radial[side]);
            }
            for (int side = 0; side < SIDES; side++) {
                int previous = (side + SIDES - 1) % SIDES;
                int next = (side + 1) % SIDES;
                // The vertex normal is the central-difference tangent around the ring, crossed
                // with the spine tangent. It points outward when side × up equals the tangent.
                // safeNormal covers the case where neighbouring offsets coincide.
                normals[side] = safeNormal(radial[next].subtract(radial[previous]).cross(frame.tangent()));
            }
            // A ring whose padded box contains the camera is not renderable. The body, fins and
            // caps attached to it are skipped, so the camera never sees the inside of the tube.
            boolean cameraClear = !cameraInsideEnvelope(cameraOffset, center, frame.tangent(), frame.side(), frame.up(), width, height);
            rings[i] = new Ring(center, frame.tangent(), frame.side(), frame.up(), radial, positions, normals,
                    width, height, progress, frame.arcDistance(),
                    isVisibleAt(entity, frame.arcDistance()), cameraClear);
        }
        return rings;
    }

    /** True when the camera lies within a padded box around the ring's local frame. */
    private static boolean cameraInsideEnvelope(
            Vec3 cameraOffset,
            Vec3 center,
            Vec3 tangent,
            Vec3 side,
            Vec3 up,
            double width,
            double height
    ) {
        Vec3 relative = cameraOffset.subtract(center);
        double along = Math.abs(relative.dot(tangent));
        double outward = Math.abs(relative.dot(side));
        double vertical = Math.abs(relative.dot(up));
        // The box reaches 4 blocks either way along the tangent and 1.75 blocks beyond the scaled
        // width and height. With width 5, a camera 6 blocks to the side is inside, because 6 <
        // 6.75.
        return along < 4.0D && outward < width + 1.75D && vertical < height + 1.75D;
    }

    /**
     * Returns the offset from the ring center to the surface point at this angle. It is computed
     * in unit profile space and then scaled by width along side and height along up.
     */
    private static Vec3 profileOffset(
            Vec3 side,
            Vec3 up,
            double width,
            double height,
            double progress,
            double angle
    ) {
        double localSide = Math.cos(angle);
        double localVertical = Math.sin(angle);

        // Superellipse cross-section whose exponent eases from the head toward the tail.
        double superness = Mth.lerp(smoothstep(0.56D, 0.92D, progress), 2.62D, 2.12D);
        // Raising |cos| and |sin| to 2/n with n above 2 squares off the ellipse, while copySign
        // keeps the quadrant. At 45° with n = 2.62, 0.7071 becomes about 0.768.
        localSide = Math.copySign(Math.pow(Math.abs(localSide), 2.0D / superness), localSide);
        localVertical = Math.copySign(Math.pow(Math.abs(localVertical), 2.0D / superness), localVertical);

        // Every embellishment below is multiplied by this factor, which fades from 1 to 0 between
        // progress 0.70 and 0.94, so the tail keeps a plain superellipse.
        double dorsalAmount = 1.0D - smoothstep(0.70D, 0.94D, progress);
        // cos^6 is near 1 only at angles 0 and π, so this term widens the two flanks by up to 8.5%
        // and leaves the top and bottom alone.
        double dorsalWeight = Math.pow(Math.abs(Math.cos(angle)), 6.0D);
        localSide *= 1.0D + 0.085D * dorsalWeight * dorsalAmount;
        // Six lobes around the ring, 2.6% deep. Their phase shifts with progress, so the ridges
        // twist along the body.
        localSide *= 1.0D + 0.026D * Math.cos(angle * 6.0D + progress * 5.2D) * dorsalAmount;

        // The upper half grows a little wider toward the top and taller where it is already wide.
        // This uses the already adjusted localSide. The lower half is pulled in to 92% width at
        // the very bottom and flattened to 86% height.
        if (localVertical >= 0.0D) {
            localSide *= 1.0D + 0.052D * localVertical * dorsalAmount;
            localVertical *= 1.015D + 0.032D * Math.abs(localSide) * dorsalAmount;
        } else {
            localSide *= 0.92D + 0.08D * (1.0D + localVertical);
            localVertical *= 0.86D;
        }

        return side.scale(localSide * width).add(up.scale(localVertical * height));
    }

    /**
     * Draws the body as one quad per side per section between each pair of adjacent rings.
     * radialScale pushes vertices out from the center while keeping the base ring normals.
     */
    private static void renderBodyPass(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Ring[] rings,
            double radialScale,
            int red,
            int green,
            int blue,
            int alpha,
            int light
    ) {
        for (int section = 0; section < rings.length - 1; section++) {
            Ring left = rings[section];
            Ring right = rings[section + 1];
            // Both rings must be renderable, so a hidden ring removes the sections on both sides
            // of it, and renderFractureCaps closes the gap.
            if (!left.renderable() || !right.renderable()) continue;
            // V comes from absolute arc, not from progress, so texel density along the body stays
            // the same when the spine length changes.
            float leftV = (float)(left.arc / BODY_TEXTURE_REPEAT_BLOCKS);
            float rightV = (float)(right.arc / BODY_TEXTURE_REPEAT_BLOCKS);
            for (int side = 0; side < SIDES; side++) {
                int next = (side + 1) % SIDES;
                // U runs 0..1 once around the ring. The last quad goes from 19/20 to 1 while its
                // vertices wrap back to side 0.
                float u0 = side / (float) SIDES;
                float u1 = (side + 1) / (float) SIDES;
                // The winding is left-current, left-next, right-next, right-current, and it stays
                // the same for every quad of the tube.
                bodyVertex(consumer, pose, normal, left, side, radialScale, u0, leftV, red, green, blue, alpha, light);
                bodyVertex(consumer, pose, normal, left, next, radialScale, u1, leftV, red, green, blue, alpha, light);
                bodyVertex(consumer, pose, normal, right, next, radialScale, u1, rightV, red, green, blue, alpha, light);
                bodyVertex(consumer, pose, normal, right, side, radialScale, u0, rightV, red, green, blue, alpha, light);
            }
        }
    }

    /**
     * Six rings of plates near the head. Each ring carries a top plate, two upper-flank plates at
     * 0.26π and 0.74π, and a smaller belly plate at 1.5π.
     */
    private static void renderAuthoredCollar(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Ring[] rings,
            int light
    ) {
        // Fixed ring indices. Under the 451-ring count, index 27 is progress 0.06, so the collar
        // covers the first 6% of the body.
        int[] collarRings = {1, 6, 11, 16, 21, 27};
        for (int band = 0; band < collarRings.length; band++) {
            Ring ring = rings[collarRings[band]];
            if (!ring.renderable()) continue;
            // Shrinks from 1 at band 0 to 1/6 at band 5. For band 2, tangentHalf is 5.2, outward
            // is 4.32 and height is 0.72 + 0.667 × 0.58 ≈ 1.107.
            double weight = 1.0D - band / (double) collarRings.length;
            double tangentHalf = 5.8D - band * 0.30D;
            double outward = 4.8D - band * 0.24D;
            double height = 0.72D + weight * 0.58D;
            renderArmorPlate(consumer, pose, normal, ring, Math.PI / 2.0D, tangentHalf, outward, height, 236, 246, 250, light);
            renderArmorPlate(consumer, pose, normal, ring, Math.PI * 0.26D, tangentHalf * 0.90D, outward * 0.78D, height * 0.78D, 210, 231, 239, light);
            renderArmorPlate(consumer, pose, normal, ring, Math.PI * 0.74D, tangentHalf * 0.90D, outward * 0.78D, height * 0.78D, 210, 231, 239, light);
            renderArmorPlate(consumer, pose, normal, ring, Math.PI * 1.50D, tangentHalf * 0.80D, outward * 0.70D, height * 0.62D, 168, 211, 226, light);
        }
    }

    /**
     * From ring 31 up to tailStart, every sixth ring gets a top plate. The ring three further on
     * gets a pair of flank plates at 0.23π and 0.77π.
     */
    private static void renderArmorFields(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Ring[] rings,
            int light
    ) {
        // ringIndex(0.80) is 360, so plates stop before the last fifth of the body, where the
        // caudal crown begins.
        int tailStart = ringIndex(0.80D);
        for (int sampled = 31; sampled < tailStart; sampled += 6) {
            Ring ring = rings[sampled];
            // Each plate needs the four rings on either side to be renderable, because a plate
            // about 4 blocks long would otherwise overhang a removed or camera-hidden section.
            if (attachmentSpanRenderable(rings, sampled, 4)) {
                // Plates scale with local body width. Width 8 gives 0.62 + 0.44 = 1.06.
                double plateScale = 0.62D + ring.width * 0.055D;
                renderArmorPlate(consumer, pose, normal, ring, Math.PI / 2.0D, 4.8D * plateScale, 4.0D * plateScale, 0.76D * plateScale, 225, 239, 245, light);
            }
            // The offset index is clamped to tailStart − 1, so the last flank pair never crosses
            // into the tail region.
            Ring dorsal = rings[Math.min(sampled + 3, tailStart - 1)];
            if (attachmentSpanRenderable(rings, Math.min(sampled + 3, tailStart - 1), 4)) {
                double plateScale = 0.58D + dorsal.width * 0.050D;
                renderArmorPlate(consumer, pose, normal, dorsal, Math.PI * 0.23D, 4.5D * plateScale, 3.25D * plateScale, 0.65D * plateScale, 188, 218, 231, light);
                renderArmorPlate(consumer, pose, normal, dorsal, Math.PI * 0.77D, 4.5D * plateScale, 3.25D * plateScale, 0.65D * plateScale, 188, 218, 231, light);
            }
        }
    }

    /** Requires every ring within the given radius of the attachment ring to be renderable. */
    private static boolean attachmentSpanRenderable(Ring[] rings, int center, int sampledRadius) {
        // The window is clamped to the array bounds, so attachments near either end only test the
        // rings that exist.
        for (int sampled = Math.max(0, center - sampledRadius);
             sampled <= Math.min(rings.length - 1, center + sampledRadius);
             sampled++) {
            if (!rings[sampled].renderable()) return false;
        }
        return true;
    }

    /**
     * Builds a six-sided faceted plate centered on the surface at the given angle. It has darker
     * side walls from the base hexagon up to a shrunken upper hexagon, and a triangle fan from the
     * upper hexagon to an apex.
     */
    private static void renderArmorPlate(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Ring ring,
            double angle,
            double tangentHalfLength,
            double radialHalfWidth,
            double outwardHeight,
            int red,
            int green,
            int blue,
            int light
    ) {
        Vec3 outward = ring.outwardAt(angle);
        Vec3 tangentialSide = safeNormal(outward.cross(ring.tangent));
        // Lifted 0.025 along the outward direction so the plate base does not share depth with the
        // body surface.
        Vec3 center = ring.surfaceAt(angle).add(outward.scale(0.025D));
        // The hexagon is longer toward the back (−0.64 tangent) than the front (+0.58), with side
        // points at ±radialHalfWidth, and lies in the plane of tangent and tangentialSide.
        Vec3[] base = {
                center.add(ring.tangent.scale(tangentHalfLength * 0.58D)),
                center.add(ring.tangent.scale(tangentHalfLength * 0.20D)).add(tangentialSide.scale(radialHalfWidth)),
                center.subtract(ring.tangent.scale(tangentHalfLength * 0.28D)).add(tangentialSide.scale(radialHalfWidth * 0.88D)),
                center.subtract(ring.tangent.scale(tangentHalfLength * 0.64D)),
                center.subtract(ring.tangent.scale(tangentHalfLength * 0.28D)).subtract(tangentialSide.scale(radialHalfWidth * 0.88D)),
                center.add(ring.tangent.scale(tangentHalfLength * 0.20D)).subtract(tangentialSide.scale(radialHalfWidth))
        };
        // The apex is pulled back by 5.5% of the half-length, which tilts the plate's peak toward
        // the rear.
        Vec3 apex = center.add(outward.scale(outwardHeight)).subtract(ring.tangent.scale(tangentHalfLength * 0.055D));
        Vec3[] upper = new Vec3[base.length];
        for (int point = 0; point < base.length; point++) {
            // Sets how much of the full height each upper point keeps. The rear point (index 3)
            // drops by 28% of outwardHeight, the front point (index 0) by 36%, and the four side
            // points by 12%.
            double rearBias = point == 3 ? 0.72D : point == 0 ? 0.64D : 0.88D;
            upper[point] = apex
                    .add(base[point].subtract(center).scale(0.82D))
                    .subtract(outward.scale(outwardHeight * (1.0D - rearBias)));
        }
        for (int point = 0; point < base.length; point++) {
            int next = (point + 1) % base.length;
            // The walls use 4/5 of the plate color in integer arithmetic, so 225 becomes 180. The
            // top facets keep the full color.
            emitQuad(consumer, pose, normal, base[point], base[next], upper[next], upper[point],
                    0.0F, 0.0F, 1.0F, 1.0F, red * 4 / 5, green * 4 / 5, blue * 4 / 5, 255, light);
            emitTriangle(consumer, pose, normal, apex, upper[point], upper[next],
                    0.5F, 0.5F, 0.0F, 1.0F, 1.0F, 1.0F, red, green, blue, 255, light);
        }
    }

    /**
     * Rays stand along the back from progress 0.025 to 0.755, every seventh ring. Each one gets a
     * rod, and some also get side branches or a glow node. Neighbouring rays are joined by ragged
     * membrane panels.
     */
    private static void renderSignatureDorsalCrown(
            VertexConsumer membraneConsumer,
            VertexConsumer structureConsumer,
            VertexConsumer glowConsumer,
            Matrix4f pose,
            Matrix3f normal,
            Ring[] rings,
            float time,
            int light
    ) {
        Ray previous = null;
        int start = ringIndex(0.025D);
        int end = ringIndex(0.755D);
        int ray = 0;
        // From ring 11 to ring 340 in steps of 7, this gives 48 rays. ray is incremented even for
        // skipped rings, so each ray's variation stays tied to its place on the body.
        for (int sampled = start; sampled <= end; sampled += 7, ray++) {
            Ring ring = rings[sampled];
            if (!ring.renderable()) {
                // Clearing previous stops a membrane from spanning a hidden ring.
                previous = null;
                continue;
            }
            double height = dorsalHeight(ring.progress, ray);
            // Rooted on the top vertex (side 5) and raised 0.06 along up, so the rod base sits
            // just above the skin.
            Vec3 root = ring.surfaceAt(Math.PI / 2.0D).add(ring.up.scale(0.060D));
            double flutter = Math.sin(time * 0.052D + ring.arc * 0.071D) * (0.10D + height * 0.014D);
            // The backward lean varies per ray between 0.42 and 0.94 blocks through a fixed sine
            // of the ray number, so it does not change over time.
            double bend = 0.42D + 0.52D * (0.5D + 0.5D * Math.sin(ray * 1.37D));
            Vec3 tip = root.add(ring.up.scale(height))
                    .subtract(ring.tangent.scale(bend))
                    .add(ring.side.scale(flutter));
            Ray current = new Ray(root, tip, ring.side, ring);
            // The root radius grows with body width up to a cap of 0.54 (0.34 + 0.20), reached at
            // width 9.09. The tip radius stays at 0.075.
            renderTaperedRod(structureConsumer, pose, normal, root, tip, ring.side,
                    0.34D + Math.min(0.20D, ring.width * 0.022D), 0.075D, 214, 235, 243, 255, light);

            // Every third ray taller than 3.2 gets two side branches. They start 68% up the rod
            // and spread along ±side, leaning upward and back.
            if (ray % 3 == 1 && height > 3.2D) {
                Vec3 branchRoot = root.lerp(tip, 0.68D);
                for (int sign : SIGNS) {
                    Vec3 branchTip = branchRoot.add(ring.side.scale(sign * (0.55D + height * 0.075D)))
                            .add(ring.up.scale(0.62D + height * 0.12D))
                            .subtract(ring.tangent.scale(0.72D + height * 0.08D));
                    renderTaperedRod(structureConsumer, pose, normal, branchRoot, branchTip, ring.tangent,
                            0.18D, 0.045D, 192, 224, 236, 255, light);
                }
            }
            // Even-numbered rays taller than 2.8 carry a glow node 77% up. The node goes to the
            // glow consumer, so it is drawn only in the glow pass.
            if (ray % 2 == 0 && height > 2.8D) {
                renderGlowNode(glowConsumer, pose, normal, root.lerp(tip, 0.77D), ring, 0.26D,
                        172, 244, 255, 15728880);
            }
            if (previous != null) {
                renderRaggedMembrane(membraneConsumer, pose, normal, previous, current,
                        198, 231, 241, 228, light);
            }
            previous = current;
        }
    }

    /**
     * Fans of six rays on each side just behind the head. They lean slightly with the head's aim,
     * and membranes join neighbouring rays on the same side.
     */
    private static void renderCervicalGillSails(
            VertexConsumer membrane,
            VertexConsumer structure,
            VertexConsumer glow,
            Matrix4f pose,
            Matrix3f normal,
            Ring[] rings,
            VorathyxEntity entity,
            float time,
            int light
    ) {
        // Head aim normalised so ±30 or more saturates at ±1. With value 1, the positive-sign sail
        // reaches 0.9 of its span and the negative sail 1.1.
        double headYaw = Mth.clamp(entity.getHeadAimYaw() / 30.0F, -1.0F, 1.0F);
        for (int sign : SIGNS) {
            Ray previous = null;
            int quarter = 0;
            // Rings 3, 10, 17, 24, 31 and 38 give quarter values 0 to 5.
            for (int sampled = 3; sampled <= 38; sampled += 7, quarter++) {
                Ring ring = rings[sampled];
                if (!ring.renderable()) {
                    previous = null;
                    continue;
                }
                double sailProgress = quarter / 5.0D;
                // The clamp keeps the end rays from collapsing to zero. At quarter 0, sin(0.02π) ≈
                // 0.063 becomes ≈ 0.265 after the 0.48 power, and the middle rays approach 1.
                double expansion = Math.pow(Math.sin(Math.PI * Mth.clamp(sailProgress, 0.02D, 0.98D)), 0.48D);
                // Positive-sign roots sit at 0.2π on the upper right of the ring, and
                // negative-sign roots at 0.8π on the upper left.
                Vec3 root = ring.surfaceAt(sign > 0 ? Math.PI * 0.2D : Math.PI * 0.8D);
                double radial = (9.8D - quarter * 0.72D) * expansion;
                double flutter = Math.sin(time * 0.082D + quarter * 0.91D + sign * 0.55D)
                        * (0.24D + radial * 0.025D);
                Vec3 tip = root.add(ring.side.scale(sign * radial * (1.0D - sign * headYaw * 0.10D)))
                        .add(ring.up.scale((2.0D - quarter * 0.18D) * expansion + flutter))
                        .subtract(ring.tangent.scale((1.8D + quarter * 0.44D) * expansion));
                Ray current = new Ray(root, tip, ring.up, ring);
                renderTaperedRod(structure, pose, normal, root, tip, ring.up,
                        0.30D, 0.055D, 187, 224, 236, 255, light);
                if (quarter == 1 || quarter == 3) {
                    renderGlowNode(glow, pose, normal, root.lerp(tip, 0.70D), ring, 0.23D,
                            168, 241, 255, 15728880);
                }
                if (previous != null) {
                    renderRaggedMembrane(membrane, pose, normal, previous, current,
                            157, 213, 230, 216, light);
                }
                previous = current;
            }
        }
    }

    /**
     * A single row of rays hangs below the body. Their length follows ventralHeight, and they sway
     * sideways over time.
     */
    private static void renderVentralKeel(
            VertexConsumer membrane,
            VertexConsumer structure,
            Matrix4f pose,
            Matrix3f normal,
            Ring[] rings,
            float time,
            int light
    ) {
        Ray previous = null;
        int ray = 0;
        // ringIndex gives 45 to 360. Stepping by 10 gives rays at rings 45 to 355, which is 32
        // rays.
        int start = ringIndex(0.100D);
        int end = ringIndex(0.800D);
        for (int sampled = start; sampled <= end; sampled += 10, ray++) {
            Ring ring = rings[sampled];
            if (!ring.renderable()) {
                previous = null;
                continue;
            }
            // The per-ray factor runs between 0.82 and 1.0. Near progress 0.1 the length
            // approaches zero; a zero-length rod draws nothing but still anchors a membrane.
            double length = ventralHeight(ring.progress) * (0.91D + 0.09D * Math.sin(ray * 1.47D));
            Vec3 root = ring.surfaceAt(Math.PI * 1.5D);
            Vec3 tip = root.subtract(ring.up.scale(length))
                    .subtract(ring.tangent.scale(0.35D))
                    .add(ring.side.scale(Math.sin(time * 0.044D + ring.arc * 0.060D) * 0.09D));
            Ray current = new Ray(root, tip, ring.side, ring);
            renderTaperedRod(structure, pose, normal, root, tip, ring.side,
                    0.24D, 0.045D, 154, 208, 223, 255, light);
            if (previous != null) {
                renderRaggedMembrane(membrane, pose, normal, previous, current,
                        142, 202, 220, 205, light);
            }
            previous = current;
        }
    }

    /**
     * Each of the three calls draws one mirrored pair of fins. The spans and reaches shrink toward
     * the tail and the ring step widens.
     */
    private static void renderPairedRayFins(
            VertexConsumer membrane,
            VertexConsumer structure,
            Matrix4f pose,
            Matrix3f normal,
            Ring[] rings,
            float time,
            int light
    ) {
        // Three fin pairs, each with its own progress range, span, reach and ring spacing.
        renderRayFinPair(membrane, structure, pose, normal, rings, 0.060D, 0.205D, 11.8D, 4.5D, 5, time, light);
        renderRayFinPair(membrane, structure, pose, normal, rings, 0.285D, 0.405D, 8.2D, 3.1D, 6, time, light);
        renderRayFinPair(membrane, structure, pose, normal, rings, 0.525D, 0.650D, 5.8D, 2.1D, 7, time, light);
    }

    /**
     * Draws one lateral fin pair. Rays are spaced ringStep rings apart between the two progress
     * bounds, and each side is its own chain of rods joined by membranes.
     */
    private static void renderRayFinPair(
            VertexConsumer membrane,
            VertexConsumer structure,
            Matrix4f pose,
            Matrix3f normal,
            Ring[] rings,
            double startProgress,
            double endProgress,
            double maximumSpan,
            double trailingReach,
            int ringStep,
            float time,
            int light
    ) {
        int start = ringIndex(startProgress);
        int end = ringIndex(endProgress);
        for (int sign : SIGNS) {
            Ray previous = null;
            int quarter = 0;
            for (int sampled = start; sampled <= end; sampled += ringStep, quarter++) {
                Ring ring = rings[sampled];
                if (!ring.renderable()) {
                    previous = null;
                    continue;
                }
                // Computed from each ring's own progress, not its index. For the first pair,
                // progress 0.1325 gives 0.5, and the envelope there is 1.
                double rayProgress = Mth.clamp((ring.progress - startProgress) / (endProgress - startProgress), 0.0D, 1.0D);
                double rayEnvelope = Math.pow(Math.sin(Math.PI * rayProgress), 0.62D);
                // Roots sit 0.075 radians below the flank vertices. surfaceAt wraps the negative
                // angle to just under 2π.
                Vec3 root = ring.surfaceAt(sign > 0 ? -0.075D : Math.PI + 0.075D);
                double flutter = Math.sin(time * 0.072D + quarter * 0.84D + sign * 0.46D) * 0.26D * rayEnvelope;
                // The tip spreads outward by span, trails back up to trailingReach, and droops
                // below the root. All three are scaled by the envelope, which is 0 at both ends of
                // the range.
                Vec3 tip = root.add(ring.side.scale(sign * maximumSpan * rayEnvelope))
                        .subtract(ring.tangent.scale(trailingReach * rayEnvelope * (0.48D + rayProgress * 0.52D)))
                        .subtract(ring.up.scale((0.42D + flutter) * rayEnvelope));
                Ray current = new Ray(root, tip, ring.up, ring);
                // Rods shorter than about 0.28 blocks (squared length 0.08) are skipped, but their
                // rays still anchor membranes, so the fin tapers to a point.
                if (root.distanceToSqr(tip) > 0.080D) {
                    renderTaperedRod(structure, pose, normal, root, tip, ring.up,
                            0.27D, 0.045D, 174, 217, 231, 255, light);
                }
                if (previous != null) {
                    renderRaggedMembrane(membrane, pose, normal, previous, current,
                            154, 211, 228, 220, light);
                }
                previous = current;
            }
        }
    }

    /**
     * Two cross-shaped tail flukes. Fluke 0 spreads sideways with span 10.2, and fluke 1 spreads
     * up and down with span 7.4. Each has a mirrored pair of ray chains joined by membranes.
     */
    private static void renderCaudalCrown(
            VertexConsumer membrane,
            VertexConsumer structure,
            VertexConsumer glow,
            Matrix4f pose,
            Matrix3f normal,
            Ring[] rings,
            float time,
            int light
    ) {
        for (int fluke = 0; fluke < 2; fluke++) {
            for (int sign : SIGNS) {
                Ray previous = null;
                int quarter = 0;
                // From ring 353 to ring 443 in steps of 5, this gives 19 rays per chain, with
                // quarter running 0 to 18.
                for (int sampled = ringIndex(0.785D); sampled <= ringIndex(0.985D); sampled += 5, quarter++) {
                    Ring ring = rings[sampled];
                    if (!ring.renderable()) {
                        previous = null;
                        continue;
                    }
                    double taper = tailEnvelope(ring.progress);
                    Vec3 root;
                    Vec3 spread;
                    Vec3 flexDirection;
                    double span;
                    if (fluke == 0) {
                        root = ring.surfaceAt(sign > 0 ? 0.0D : Math.PI);
                        spread = ring.side.scale(sign);
                        flexDirection = ring.up;
                        span = 10.2D;
                    } else {
                        root = ring.surfaceAt(sign > 0 ? Math.PI / 2.0D : Math.PI * 1.5D);
                        spread = ring.up.scale(sign);
                        flexDirection = ring.side;
                        span = 7.4D;
                    }
                    // The flex moves each tip perpendicular to its spread. Fluke and sign offsets
                    // keep the four chains out of phase, and taper damps the motion toward both
                    // ends.
                    double flexion = Math.sin(time * 0.064D + quarter * 0.73D + fluke * 1.1D + sign * 0.4D) * 0.18D * taper;
                    Vec3 tip = root.add(spread.scale(span * taper))
                            .subtract(ring.tangent.scale(1.8D * taper))
                            .add(flexDirection.scale(flexion));
                    Ray current = new Ray(root, tip, flexDirection, ring);
                    if (root.distanceToSqr(tip) > 0.080D) {
                        renderTaperedRod(structure, pose, normal, root, tip, flexDirection,
                                0.24D, 0.035D, 155, 211, 228, 255, light);
                    }
                    if (previous != null) {
                        renderRaggedMembrane(membrane, pose, normal, previous, current,
                                fluke == 0 ? 145 : 132, fluke == 0 ? 210 : 198, fluke == 0 ? 229 : 222,
                                222, light);
                    }
                    // Each fluke gets a single glow node, on its positive-sign chain at the fifth
                    // ray.
                    if (quarter == 4 && sign > 0) {
                        renderGlowNode(glow, pose, normal, root.lerp(tip, 0.72D), ring, 0.21D,
                                164, 239, 255, 15728880);
                    }
                    previous = current;
                }
            }
        }
    }

    /**
     * Fills the panel between two rays with three two-sided triangles. The edge between the tips
     * is notched inward at a center point, which gives a torn trailing edge.
     */
    private static void renderRaggedMembrane(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Ray left,
            Ray right,
            int red,
            int green,
            int blue,
            int alpha,
            int light
    ) {
        Vec3 middleRoot = left.root.lerp(right.root, 0.5D);
        Vec3 middleTip = left.tip.lerp(right.tip, 0.5D);
        // Between 0 and 0.06. It comes from the two rings' arcs, so each panel keeps the same tear
        // from frame to frame.
        double torn = 0.06D * (0.5D + 0.5D * Math.sin((left.ring.arc + right.ring.arc) * 0.41D));
        // The notch sits 20–26% of the way from the mid-tip back toward the mid-root.
        Vec3 center = middleTip.lerp(middleRoot, 0.20D + torn);

        emitTriangleTwoSided(consumer, pose, normal, left.root, right.root, right.tip,
                0.0F, 0.0F, 1.0F, 0.0F, 1.0F, 1.0F, red, green, blue, alpha, light);
        emitTriangleTwoSided(consumer, pose, normal, left.root, right.tip, center,
                0.0F, 0.0F, 1.0F, 1.0F, 0.5F, 0.8F, red, green, blue, alpha, light);
        emitTriangleTwoSided(consumer, pose, normal, left.root, center, left.tip,
                0.0F, 0.0F, 0.5F, 0.8F, 0.0F, 1.0F, red, green, blue, alpha, light);
    }

    /**
     * Draws a hexagonal frustum from root to tip, plus a fan closing the tip. The root end is left
     * open against the surface it grows from.
     */
    private static void renderTaperedRod(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 root,
            Vec3 tip,
            Vec3 preferredSide,
            double rootRadius,
            double tipRadius,
            int red,
            int green,
            int blue,
            int alpha,
            int light
    ) {
        Vec3 axis = tip.subtract(root);
        // Zero-length rods return before normalize. This is how collapsed fin rays at envelope
        // ends draw nothing.
        if (axis.lengthSqr() <= 1.0E-8D) return;
        axis = axis.normalize();
        // Removes the axis component of the preferred side, so the cross-section stays
        // perpendicular to the rod while facing as close to the caller's side as possible.
        Vec3 side = preferredSide.subtract(axis.scale(preferredSide.dot(axis)));
        if (side.lengthSqr() <= 1.0E-8D) {
            // If the preferred side is parallel to the axis, world up is used instead. For
            // near-vertical axes (|y| ≥ 0.9), world X avoids a second degenerate cross product.
            side = Math.abs(axis.y) < 0.9D
                    ? new Vec3(0.0D, 1.0D, 0.0D).cross(axis)
                    : new Vec3(1.0D, 0.0D, 0.0D).cross(axis);
        }
        side = side.normalize();
        Vec3 vertical = axis.cross(side).normalize();

        Vec3[] rootSides = new Vec3[6];
        Vec3[] tipSides = new Vec3[6];
        for (int point = 0; point < 6; point++) {
            double angle = Mth.TWO_PI * point / 6.0F;
            Vec3 radial = side.scale(Math.cos(angle)).add(vertical.scale(Math.sin(angle)));
            rootSides[point] = root.add(radial.scale(rootRadius));
            tipSides[point] = tip.add(radial.scale(tipRadius));
        }
        for (int point = 0; point < 6; point++) {
            int next = (point + 1) % 6;
            float rootU = point / 6.0F;
            float nextU = (point + 1) / 6.0F;
            emitQuad(consumer, pose, normal, rootSides[point], rootSides[next], tipSides[next], tipSides[point],
                    rootU, 0.0F, nextU, 1.0F, red, green, blue, alpha, light);
            emitTriangle(consumer, pose, normal, tip, tipSides[point], tipSides[next],
                    0.5F, 0.5F, 0.0F, 1.0F, 1.0F, 1.0F, red, green, blue, alpha, light);
        }
    }

    /**
     * Emits an octahedron of eight triangles around the center. It is aligned to the ring frame,
     * and its waist points are at 0.72 of the radius along the radius.
     */
    private static void renderGlowNode(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 center,
            Ring ring,
            double radius,
            int red,
            int green,
            int blue,
            int light
    ) {
        Vec3 top = center.add(ring.up.scale(radius));
        Vec3 bottom = center.subtract(ring.up.scale(radius));
        Vec3[] middle = {
                center.add(ring.side.scale(radius * 0.72D)),
                center.add(ring.tangent.scale(radius * 0.72D)),
                center.subtract(ring.side.scale(radius * 0.72D)),
                center.subtract(ring.tangent.scale(radius * 0.72D))
        };
        for (int point = 0; point < middle.length; point++) {
            int next = (point + 1) % middle.length;
            emitTriangle(consumer, pose, normal, top, middle[point], middle[next],
                    0.5F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, red, green, blue, 255, light);
            emitTriangle(consumer, pose, normal, bottom, middle[next], middle[point],
                    0.5F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F, red, green, blue, 255, light);
        }
    }

    /**
     * Caps every boundary where visibility changes between adjacent rings, using the still-visible
     * ring's exact cross-section as a triangle fan.
     */
    private static void renderFractureCaps(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Ring[] rings,
            int light
    ) {
        for (int ring = 0; ring < rings.length - 1; ring++) {
            // Only a change in destroyed-section visibility counts. Camera-hidden rings produce no
            // cap here.
            if (rings[ring].visible == rings[ring + 1].visible) continue;
            boolean visibleSide = rings[ring].visible;
            Ring visibleRing = visibleSide ? rings[ring] : rings[ring + 1];
            Vec3 cap = visibleRing.center;
            // A cap on a ring whose envelope holds the camera is skipped, matching the body skip
            // for that ring.
            if (!visibleRing.cameraClear) continue;
            Vec3[] positions = visibleRing.positions;
            for (int side = 0; side < SIDES; side++) {
                int next = (side + 1) % SIDES;
                Vec3 a = positions[side];
                Vec3 b = positions[next];
                // UVs trace a circle of radius 0.47 around the texture center, so each cap samples
                // a round patch of the fracture texture.
                float au = 0.5F + 0.47F * (float) Math.cos(side * Mth.TWO_PI / SIDES);
                float av = 0.5F + 0.47F * (float) Math.sin(side * Mth.TWO_PI / SIDES);
                float bu = 0.5F + 0.47F * (float) Math.cos(next * Mth.TWO_PI / SIDES);
                float bv = 0.5F + 0.47F * (float) Math.sin(next * Mth.TWO_PI / SIDES);
                // The winding is reversed depending on whether the removed section lies after or
                // before the visible ring, so the two kinds of boundary produce caps facing
                // opposite ways along the tangent.
                if (visibleSide) {
                    emitTriangle(consumer, pose, normal, cap, a, b, 0.5F, 0.5F, au, av, bu, bv, 210, 242, 255, 255, light);
                } else {
                    emitTriangle(consumer, pose, normal, cap, b, a, 0.5F, 0.5F, bu, bv, au, av, 210, 242, 255, 255, light);
                }
            }
        }
    }

    /**
     * Closes the final ring of the body with a fan from its center. The fan is drawn in the base
     * pass with white vertex color.
     */
    private static void renderTerminalCap(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, Ring[] rings, int light) {
        Ring last = rings[rings.length - 1];
        if (!last.renderable()) return;
        Vec3 center = last.center;
        for (int side = 0; side < SIDES; side++) {
            int next = (side + 1) % SIDES;
            float au = 0.5F + 0.47F * (float) Math.cos(side * Mth.TWO_PI / SIDES);
            float av = 0.5F + 0.47F * (float) Math.sin(side * Mth.TWO_PI / SIDES);
            float bu = 0.5F + 0.47F * (float) Math.cos(next * Mth.TWO_PI / SIDES);
            float bv = 0.5F + 0.47F * (float) Math.sin(next * Mth.TWO_PI / SIDES);
            emitTriangle(consumer, pose, normal, center, last.positions[next], last.positions[side],
                    0.5F, 0.5F, bu, bv, au, av, 255, 255, 255, 255, light);
        }
    }

    /**
     * Body width along the frame's side. The neck term shrinks toward the tail, a Gaussian bump
     * near progress 0.075 adds the gill flare, and the head is pinched to 0.715 within the first
     * 6%. At progress 0 the width is ≈ 8.85 × 0.715 × 1.32 ≈ 8.36, and at progress 1 it is 0.88 ×
     * 0.10 × 1.32 ≈ 0.116.
     */
    private static double widthAt(double progress) {
        double neck = 0.88D + 7.35D * Math.pow(1.0D - progress, 0.64D);
        double gillWidening = 1.12D * Math.exp(-Math.pow((progress - 0.075D) / 0.098D, 2.0D));
        double head = Mth.lerp(smoothstep(0.00D, 0.060D, progress), 0.715D, 1.0D);
        // A 1.8% ripple with about 7.3 cycles over the body length gives segment bands. It fades
        // out between progress 0.68 and 0.90.
        double segmentation = 1.0D + 0.018D * Math.sin(progress * 46.0D) * (1.0D - smoothstep(0.68D, 0.90D, progress));
        double tail = Mth.lerp(smoothstep(0.925D, 1.0D, progress), 1.0D, 0.10D);
        return (neck + gillWidening) * head * segmentation * tail * GIRTH;
    }

    /**
     * Mirrors widthAt with its own constants and no GIRTH factor. At progress 0 it is about 6.52 ×
     * 0.79 ≈ 5.15, and it falls to 0.064 at progress 1.
     */
    private static double heightAt(double progress) {
        double neck = 0.64D + 5.50D * Math.pow(1.0D - progress, 0.60D);
        double crown = 0.74D * Math.exp(-Math.pow((progress - 0.085D) / 0.105D, 2.0D));
        double head = Mth.lerp(smoothstep(0.00D, 0.060D, progress), 0.79D, 1.0D);
        double segmentation = 1.0D + 0.012D * Math.sin(progress * 46.0D + 0.8D) * (1.0D - smoothstep(0.68D, 0.90D, progress));
        double tail = Mth.lerp(smoothstep(0.925D, 1.0D, progress), 1.0D, 0.10D);
        return (neck + crown) * head * segmentation * tail;
    }

    /** Dorsal spine height: fades in behind the head, tapers toward the tail, with stable per-ray variation. */
    private static double dorsalHeight(double progress, int ray) {
        double attachment = smoothstep(0.020D, 0.085D, progress);
        double fadeBeforeFlukes = 1.0D - smoothstep(0.570D, 0.755D, progress);
        // Between 0.56 and 1.0, and the same value for a given ray every frame. For ray 0 it is ≈
        // 0.90, so at progress 0.3 the height is ≈ (3 + 8.4 × 0.867) × 0.90 ≈ 9.26.
        double stableIrregularity = 0.78D + 0.15D * Math.sin(ray * 1.71D + 0.4D)
                + 0.07D * Math.sin(ray * 3.93D + 1.1D);
        return (3.0D + 8.4D * Math.pow(1.0D - progress, 0.40D)) * attachment * fadeBeforeFlukes * stableIrregularity;
    }

    /**
     * Zero before progress 0.10, full 3.1 between 0.18 and 0.63, and back to zero by 0.81.
     */
    private static double ventralHeight(double progress) {
        double mouthStart = smoothstep(0.100D, 0.180D, progress);
        double beforeTail = 1.0D - smoothstep(0.630D, 0.810D, progress);
        return 3.1D * mouthStart * beforeTail;
    }

    /**
     * Zero at progress 0.785 and rises through the middle. At the last sampled index, progress
     * 0.985, it is about 0.24, since tailPhase reaches 1 only at 0.99.
     */
    private static double tailEnvelope(double progress) {
        double tailPhase = Mth.clamp((progress - 0.785D) / 0.205D, 0.0D, 1.0D);
        // The 0.55 power widens the sine hump. The (0.78 + 0.22·phase) factor gives the rear half
        // slightly more span than the front half.
        return Math.pow(Math.sin(Math.PI * tailPhase), 0.55D) * (0.78D + 0.22D * tailPhase);
    }

    /**
     * Cubic Hermite easing 3u² − 2u³ on the clamped unit position. For example, (0.34, 0.70, 0.52)
     * gives u = 0.5 and the result 0.5.
     */
    private static double smoothstep(double minimum, double maximum, double value) {
        double unit = Mth.clamp((value - minimum) / (maximum - minimum), 0.0D, 1.0D);
        return unit * unit * (3.0D - 2.0D * unit);
    }

    private static int ringIndex(double progress) {
        // Rounds progress onto the 0..450 index range and clamps it, so 0.755 maps to 340 and
        // values outside 0..1 stay in bounds.
        return Mth.clamp((int) Math.round(progress * (RING_COUNT - 1)), 0, RING_COUNT - 1);
    }

    /**
     * Rings before the first threshold always stay visible. Beyond it, the arc picks one of four
     * section indices from ascending thresholds, and the ring is hidden when the entity reports
     * that section destroyed.
     */
    private static boolean isVisibleAt(VorathyxEntity entity, double arc) {
        if (arc < 152.14285714285714D) return true;
        return !entity.isBodySectionVisuallyDestroyed(
                arc < 223.92857142857142D ? 0
                        : arc < 291.00000000000006D ? 1
                        : arc < 352.7142857142857D ? 2
                        : 3
        );
    }

    private static Identifier texture(String file) {
        return Identifier.fromNamespaceAndPath("extinction_echoes", "textures/entity/" + file);
    }

    /**
     * A horizontal unit vector from the yaw in degrees. Yaw 0 gives (1, 0, 0) and yaw 90 gives (0,
     * 0, 1).
     */
    private static Vec3 rightForYaw(float bodyYaw) {
        double radians = Math.toRadians(bodyYaw);
        return new Vec3(Math.cos(radians), 0.0D, Math.sin(radians));
    }

    /**
     * Blends last tick's position with the current one by partialTick, matching how the spine pose
     * is interpolated.
     */
    private static Vec3 interpolatedPosition(VorathyxEntity entity, float partialTick) {
        return new Vec3(
                Mth.lerp(partialTick, entity.xOld, entity.getX()),
                Mth.lerp(partialTick, entity.yOld, entity.getY()),
                Mth.lerp(partialTick, entity.zOld, entity.getZ())
        );
    }

    /**
     * Raises the block and sky channels separately to the minimum. Block 2 with sky 12 becomes
     * block 4 with sky 12.
     */
    private static int brighten(int packedLight) {
        return LightCoordsUtil.pack(
                Math.max(LightCoordsUtil.block(packedLight), LightCoordsUtil.block(MINIMUM_LIGHT)),
                Math.max(LightCoordsUtil.sky(packedLight), LightCoordsUtil.sky(MINIMUM_LIGHT))
        );
    }

    private static void bodyVertex(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Ring ring,
            int side,
            double radialScale,
            float u,
            float v,
            int red,
            int green,
            int blue,
            int alpha,
            int light
    ) {
        // Scales the stored radial offset instead of using the cached position, so shell passes
        // can sit outside the base. The normal is reused unchanged.
        Vec3 position = ring.center.add(ring.radial[side].scale(radialScale));
        vertex(consumer, pose, normal, position, ring.normals[side], u, v, red, green, blue, alpha, light);
    }

    /**
     * Emits four vertices in a, b, c, d order with one flat face normal from (b − a) × (d − a). b
     * and c take v1, and c and d take u1.
     */
    private static void emitQuad(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            Vec3 d,
            float u0,
            float v0,
            float u1,
            float v1,
            int red,
            int green,
            int blue,
            int alpha,
            int light
    ) {
        Vec3 face = safeNormal(b.subtract(a).cross(d.subtract(a)));
        vertex(consumer, pose, normal, a, face, u0, v0, red, green, blue, alpha, light);
        vertex(consumer, pose, normal, b, face, u0, v1, red, green, blue, alpha, light);
        vertex(consumer, pose, normal, c, face, u1, v1, red, green, blue, alpha, light);
        vertex(consumer, pose, normal, d, face, u1, v0, red, green, blue, alpha, light);
    }

    /**
     * Emits the triangle twice, the second time with reversed winding and so a flipped face
     * normal, so thin membranes show from both sides.
     */
    private static void emitTriangleTwoSided(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            float au,
            float av,
            float bu,
            float bv,
            float cu,
            float cv,
            int red,
            int green,
            int blue,
            int alpha,
            int light
    ) {
        emitTriangle(consumer, pose, normal, a, b, c, au, av, bu, bv, cu, cv, red, green, blue, alpha, light);
        emitTriangle(consumer, pose, normal, c, b, a, cu, cv, bu, bv, au, av, red, green, blue, alpha, light);
    }

    /**
     * The first vertex is repeated as a fourth, so a triangle fills one quad in the quad-based
     * entity render types. The face normal comes from the a, b, c winding.
     */
    private static void emitTriangle(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 a,
            Vec3 b,
            Vec3 c,
            float au,
            float av,
            float bu,
            float bv,
            float cu,
            float cv,
            int red,
            int green,
            int blue,
            int alpha,
            int light
    ) {
        Vec3 face = safeNormal(b.subtract(a).cross(c.subtract(a)));
        vertex(consumer, pose, normal, a, face, au, av, red, green, blue, alpha, light);
        vertex(consumer, pose, normal, b, face, bu, bv, red, green, blue, alpha, light);
        vertex(consumer, pose, normal, c, face, cu, cv, red, green, blue, alpha, light);
        vertex(consumer, pose, normal, a, face, au, av, red, green, blue, alpha, light);
    }

    private static Vec3 safeNormal(Vec3 vector) {
        // Vectors shorter than 1e-5 fall back to world up, so degenerate faces get a usable normal
        // instead of dividing by near zero.
        return vector.lengthSqr() > 1.0E-10D ? vector.normalize() : new Vec3(0.0D, 1.0D, 0.0D);
    }

    private static void vertex(
            VertexConsumer consumer,
            Matrix4f pose,
            Matrix3f normal,
            Vec3 position,
            Vec3 surfaceNormal,
            float u,
            float v,
            int red,
            int green,
            int blue,
            int alpha,
            int light
    ) {
        // Normals go through the pose's normal matrix, while addVertex applies the position
        // matrix, so lighting follows the pose stack's rotation.
        Vector3f outputNormal = normal.transform(new Vector3f((float) surfaceNormal.x,
                (float) surfaceNormal.y, (float) surfaceNormal.z));
        consumer.addVertex(pose, (float) position.x, (float) position.y, (float) position.z)
                .setColor(red, green, blue, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(outputNormal.x(), outputNormal.y(), outputNormal.z());
    }

    /**
     * Per-ring data built once in buildRings and read only afterward. radial holds center-relative
     * offsets, positions holds absolute surface points, and normals holds per-vertex normals, each
     * of length SIDES.
     */
    private static final class Ring {
        private final Vec3 center;
        private final Vec3 tangent;
        private final Vec3 side;
        private final Vec3 up;
        private final Vec3[] radial;
        private final Vec3[] positions;
        private final Vec3[] normals;
        private final double width;
        private final double height;
        private final double progress;
        private final double arc;
        private final boolean visible;
        private final boolean cameraClear;

        private Ring(Vec3 center, Vec3 tangent, Vec3 side, Vec3 up, Vec3[] radial,
                     Vec3[] positions, Vec3[] normals, double width, double height,
                     double progress, double arc, boolean visible, boolean cameraClear) {
            this.center = center;
            this.tangent = tangent;
            this.side = side;
            this.up = up;
            this.radial = radial;
            this.positions = positions;
            this.normals = normals;
            this.width = width;
            this.height = height;
            this.progress = progress;
            this.arc = arc;
            this.visible = visible;
            this.cameraClear = cameraClear;
        }

        private boolean renderable() {
            // Visible means the ring's destroyable section is intact. cameraClear means the camera
            // is outside its envelope. Every body, fin and attachment routine requires both.
            return visible && cameraClear;
        }

        /**
         * Gives the surface point at any angle by blending the two nearest sampled vertices. π/2
         * maps to sample 5 exactly. −0.075 wraps to sample ≈ 19.76, which blends radial[19] toward
         * radial[0] by 0.76.
         */
        private Vec3 surfaceAt(double radians) {
            double wrapped = radians % Mth.TWO_PI;
            if (wrapped < 0.0D) wrapped += Mth.TWO_PI;
            double sample = wrapped * SIDES / Mth.TWO_PI;
            // The modulo keeps index 20, which floating rounding can produce just below 2π,
            // wrapping to 0.
            int lower = (int) Math.floor(sample) % SIDES;
            int upper = (lower + 1) % SIDES;
            double remainder = sample - Math.floor(sample);
            return center.add(radial[lower].lerp(radial[upper], remainder));
        }

        private Vec3 outwardAt(double radians) {
            // The direction from the center to the surface point, not the surface normal. On a
            // squared-off profile the two can differ.
            return safeNormal(surfaceAt(radians).subtract(center));
        }
    }

    /**
     * One fin or crown ray. root and tip shape the membranes, and ring supplies the arc used for
     * the tear offset.
     */
    private record Ray(Vec3 root, Vec3 tip, Vec3 reference, Ring ring) {}
}
