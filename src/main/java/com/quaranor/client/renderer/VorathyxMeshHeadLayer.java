/*
 * Draws the Vorathyx head from a custom binary triangle mesh posed on the entity's spine rig,
 * rather than from a GeckoLib model. submit is the entry point: it loads the mesh and rig origins
 * once, skips drawing when the camera is in or near the head, builds a pose from the first sampled
 * spine frame and the head aim angles, and hands a callback to draw. draw deflects each vertex by
 * its section (jaw, gills, skull sway) from the attack state and tick time, and emits each
 * triangle as a quad. The loaded mesh and the last logged facing verdict sit in static fields that
 * all entities share.
 */
package com.quaranor.client.renderer;

import com.quaranor.QuaraNor;
import com.quaranor.entity.VorathyxEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.TreeSet;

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
import net.neoforged.neoforge.entity.PartEntity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class VorathyxMeshHeadLayer {
    private static final Identifier MESH = Identifier.fromNamespaceAndPath(
        "extinction_echoes", "meshes/vorathyx_head_v128.vhm");
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath(
        "extinction_echoes", "textures/entity/vorathyx_head_palette_v89.png");
    /**
     * Cutout render type over the palette texture; every head triangle is emitted into this one
     * type.
     */
    private static final RenderType HEAD_TYPE = RenderTypes.entityCutout(TEXTURE);

    private static final int MAGIC = 0x56584831; // "VXH1"
    private static final MultiBufferSource.BufferSource BUFFER_SOURCE =
        MultiBufferSource.immediate(new ByteBufferBuilder(2097152));
    /**
     * Number of spine frames sampled over the full rig length. Frame 0 anchors the head, and later
     * frames give the neck direction and the facing check.
     */
    private static final int HEAD_FRAME_SAMPLES = 8;
    private static final float AUTHORED_MESH_WIDTH = 1016.8F;

    // Authored mesh units to blocks.
    private static final float MESH_SCALE = 0.029504327F;

    // The authored-unit Z where the neck column enters the head.
    private static final float MESH_NECK_ANCHOR_Z = 411.9F;

    // Articulated sections baked into the VHM; the rig supplies one origin each.
    private static final int SECTION_COUNT = 10;
    /**
     * Origins used when the rig file can't be read. Java zero-fills the array, so every section
     * pivots about mesh-space (0, 0, 0).
     */
    private static final double[][] DEFAULT_ORIGINS = new double[SECTION_COUNT][3];
    /**
     * Gill rotation in degrees while attack state 2 or 6 is active; section 4 gets the negative
     * angle and section 5 the positive one.
     */
    private static final double GILL_FLARE_DEGREES = 3.2;
    /**
     * Multiplier on the idle skull sway amplitudes in combat stance; for example, the 2.3° nod
     * becomes about 1.04°.
     */
    private static final double COMBAT_MOTION_SCALE = 0.45;

    /**
     * Loaded mesh, or null before loading or after a failed load; it is shared by every entity.
     */
    private static Mesh mesh;
    /**
     * Set before the first load, so a failed load isn't retried every frame.
     */
    private static boolean loadAttempted;
    /**
     * Last verdict logged by reportFacingOnce; a new message is logged only when the verdict
     * changes.
     */
    private static String lastFacingReport;

    private VorathyxMeshHeadLayer() {
    }

    /**
     * Returns without drawing when the mesh failed to load, when the camera is in the enlarged
     * head box, when the rig yields no frames, or when the camera is within the mesh's drawn
     * radius of the neck anchor.
     */
    public static void submit(
        VorathyxEntity vorathyx,
        float partialTick,
        PoseStack poseStack,
        SubmitNodeCollector submitNodeCollector,
        int packedLight
    ) {
        Mesh loaded = mesh();
        if (loaded == null) {
            return;
        }
        // First-person guard: skip the head while the camera sits inside its part.
        PartEntity<?>[] parts = vorathyx.getParts();
        Vec3 cameraPos = Minecraft.getInstance().gameRenderer.getMainCamera().position();
        // parts[0] is treated as the head part, and an entity with no parts skips this check.
        if (parts.length > 0 && cameraInsideHeadEnvelope(parts[0], cameraPos)) {
            return;
        }

        float bodyYaw = Mth.rotLerp(partialTick, vorathyx.yBodyRotO, vorathyx.yBodyRot);
        // The renderer's own craniocaudal rig: frame 0 is the neck.
        VorathyxEntity.SpineRigPose spinePose = vorathyx.calculateSpineRigPose(partialTick);
        // Eight frames from arc length 0 to the full length; rightForYaw supplies the horizontal
        // right reference for the interpolated body yaw.
        VorathyxEntity.SpineFrame[] frames = spinePose.sampleFrames(0.0, spinePose.length(), HEAD_FRAME_SAMPLES, rightForYaw(bodyYaw));
        if (frames.length == 0) {
            return;
        }

        VorathyxEntity.SpineFrame anchor = frames[0];
        Vec3 anchorPos = anchor.center();
        // Offset from the entity's render origin to the neck anchor.
        Vec3 entityOrigin = vorathyx.getPosition(partialTick);
        // The tangent points tailward from the anchor, so the mesh's +Z axis will run back down
        // the neck.
        Vec3 tangent = tailward(frames);

        // Every exit after this push pops it, which keeps the caller's pose stack balanced.
        poseStack.pushPose();
        poseStack.translate(
            anchorPos.x - entityOrigin.x,
            anchorPos.y - entityOrigin.y,
            anchorPos.z - entityOrigin.z
        );
        // Maps the mesh axes to right, up and tailward at the anchor. Head aim is applied
        // afterwards, so it turns the head within the neck's frame.
        poseStack.mulPose(basisOf(anchor, tangent));
        // Head aim yaw and pitch from the entity.
        poseStack.mulPose(Axis.YP.rotationDegrees(vorathyx.getHeadAimYaw()));
        poseStack.mulPose(Axis.XP.rotationDegrees(vorathyx.getHeadAimPitch()));

        // Scaling comes before the anchor translate, so that translate is in mesh units: 411.9
        // units is about 12.15 blocks.
        poseStack.scale(MESH_SCALE, MESH_SCALE, MESH_SCALE);
        // Put the neck anchor of the mesh at the origin.
        poseStack.translate(0.0F, 0.0F, -MESH_NECK_ANCHOR_Z);

        // The draw is skipped when the camera is closer to the anchor than the drawn radius, and
        // the pose is popped first so the stack stays balanced.
        if (cameraPos.distanceToSqr(anchorPos) < loaded.drawnRadius() * loaded.drawnRadius()) {
            poseStack.popPose();
            return;
        }
        // Runs only after both camera checks pass, so it logs only for heads that are actually
        // submitted.
        reportFacingOnce(frames, tangent, anchorPos);

        // Light is combined by LightCoordsUtil.max with the packed value for block 4 and sky 6,
        // which acts as a floor on the head's light.
        int bright = LightCoordsUtil.max(packedLight, LightCoordsUtil.pack(4, 6));
        // The callback gets the pose entry and normal matrix from the stack as it stands here, so
        // every transform above must already be applied.
        submitNodeCollector
            .order(0)
            .submitCustomGeometry(poseStack, HEAD_TYPE, (entry, vertexConsumer) ->
                draw(loaded, vorathyx, partialTick, vertexConsumer, entry.pose(), entry.normal(), bright));
        poseStack.popPose();
    }

    private static void reportFacingOnce(VorathyxEntity.SpineFrame[] frames, Vec3 tangent, Vec3 anchorPos) {
        // With fewer than two frames there is no next node to compare against.
        if (frames.length < 2) {
            return;
        }
        // A point projected snout-ward should end up farther from the next
        // spine node than the anchor is; otherwise the head faces the body.
        double extend = 30.0;
        // The tangent points tailward, so subtracting it moves 30 blocks toward the snout.
        Vec3 projected = anchorPos.subtract(tangent.scale(extend));
        Vec3 nextNode = frames[1].center();
        String verdict = projected.distanceTo(nextNode) > anchorPos.distanceTo(nextNode)
            ? String.format("snout leads the body by %.0f blocks", extend)
            : "snout points INTO the body -- the head is buried inside the hull";
        if (!verdict.equals(lastFacingReport)) {
            lastFacingReport = verdict;
            QuaraNor.LOGGER.info("Vorathyx head: {}", verdict);
        }
    }

    // Neck direction: first non-degenerate segment tailward of the anchor.
    // The frame tangent is the fallback for a fully collapsed neck.
    private static Vec3 tailward(VorathyxEntity.SpineFrame[] frames) {
        // Scans frames 1 onward and skips segments shorter than 0.001 blocks (squared length 1e-6)
        // as collapsed.
        Vec3 anchorPos = frames[0].center();
        for (int index = 1; index < frames.length; index++) {
            Vec3 delta = frames[index].center().subtract(anchorPos);
            if (delta.lengthSqr() > 1.0E-6) {
                return delta.normalize();
            }
        }
        return frames[0].tangent();
    }

    // Basis with X to the right, Y up and Z along the tailward neck direction.
    private static Matrix4f basisOf(VorathyxEntity.SpineFrame anchor, Vec3 tangent) {
        // When the neck runs close to the frame's up axis the cross product
        // degenerates; fall back to the frame's side vector.
        Vec3 right = anchor.up().cross(tangent);
        // up × tangent gives the right vector; when the tangent is nearly parallel to up, its
        // squared length drops below 1e-6.
        if (right.lengthSqr() < 1.0E-6) {
            right = anchor.side();
        } else {
            right = right.normalize();
        }
        // Recomputing up as tangent × right makes all three axes perpendicular. JOML's constructor
        // takes columns, so right, up and tangent become the images of X, Y and Z.
        Vec3 up = tangent.cross(right).normalize();
        return new Matrix4f(
            (float) right.x, (float) right.y, (float) right.z, 0.0F,
            (float) up.x, (float) up.y, (float) up.z, 0.0F,
            (float) tangent.x, (float) tangent.y, (float) tangent.z, 0.0F,
            0.0F, 0.0F, 0.0F, 1.0F
        );
    }

    // Horizontal right vector for the given body yaw.
    private static Vec3 rightForYaw(float bodyYaw) {
        // Yaw 0 gives (1, 0, 0) and yaw 90 gives (0, 0, 1).
        double radians = Math.toRadians(bodyYaw);
        return new Vec3(Math.cos(radians), 0.0, Math.sin(radians));
    }

    private static boolean cameraInsideHeadEnvelope(PartEntity<?> headPart, Vec3 cameraPos) {
        // Grows the part's box by 2.5 blocks on every side before testing the camera position.
        return headPart.getBoundingBox().inflate(2.5).contains(cameraPos);
    }

    private static void draw(
        Mesh mesh,
        VorathyxEntity vorathyx,
        float partialTick,
        VertexConsumer vertexConsumer,
        Matrix4f pose,
        Matrix3f normalPose,
        int packedLight
    ) {
        // triangles holds 15 floats per triangle (x, y, z, u, v for each of three vertices) and
        // sections holds one byte per triangle, so the loop is bounded by sections.length.
        float[] triangles = mesh.triangles();
        byte[] sections = mesh.sections();
        int attackState = vorathyx.getAttackState();
        // Jaw and sway angles are computed once per draw and shared by every vertex.
        double jawAngle = jawAngleDegrees(attackState, vorathyx.getAttackAgeTicks());
        double moveAgeTicks = vorathyx.tickCount + partialTick;
        // Idle sway is damped in combat stance.
        double livingScale = vorathyx.isCombatStance()
            ? COMBAT_MOTION_SCALE : 1.0;
        // At full scale the nod swings ±2.3° with a period of about 84 ticks (2π / 0.075); the
        // turn and tilt repeat every about 114 and 131 ticks.
        double skullNod = Math.sin(moveAgeTicks * 0.075) * 2.3 * livingScale;
        double skullTurn = Math.sin(moveAgeTicks * 0.055 + 0.9) * 2.0 * livingScale;
        double skullTilt = Math.sin(moveAgeTicks * 0.048 + 1.7) * 0.9 * livingScale;
        // Scratch arrays reused across triangles: animated holds one deflected point, and emitted
        // holds the three deflected vertices of the current triangle.
        double[] animated = new double[3];
        float[] emitted = new float[9];
        for (int tri = 0; tri < sections.length; tri++) {
            // Masking reads the byte as 0–255; ids with no case in animatePoint are left in place.
            int section = sections[tri] & 0xFF;
            int verts = tri * 15;
            for (int v = 0; v < 3; v++) {
                int o = verts + v * 5;
                animatePoint(mesh.origins(), section,
                    triangles[o], triangles[o + 1], triangles[o + 2], jawAngle, skullNod, skullTurn, skullTilt, attackState, animated);
                emitted[v * 3] = (float) animated[0];
                emitted[v * 3 + 1] = (float) animated[1];
                emitted[v * 3 + 2] = (float) animated[2];
            }
            // The normal is taken from the deflected positions in mesh space and then turned by
            // the entry's normal matrix.
            Vector3f normal = normalPose.transform(faceNormal(emitted));
            // Each triangle goes out as a quad with its last vertex repeated.
            emit(vertexConsumer, pose, emitted, 0, triangles, verts, normal, packedLight);
            // Positions come from the animated copy, while the offsets verts + 5 and verts + 10
            // reach the uv of the second and third vertex records in the raw array.
            emit(vertexConsumer, pose, emitted, 3, triangles, verts + 5, normal, packedLight);
            emit(vertexConsumer, pose, emitted, 6, triangles, verts + 10, normal, packedLight);
            emit(vertexConsumer, pose, emitted, 6, triangles, verts + 10, normal, packedLight);
        }
    }

    // Per-section deflection of a mesh point: jaw, gills and skull sway;
    // unarticulated sections pass through unchanged.
    private static void animatePoint(
        double[][] origins,
        int section,
        double x, double y, double z,
        double jawAngle,
        double skullNod,
        double skullTurn,
        double skullTilt,
        int attackState,
        double[] out
    ) {
        // Sections 1–9 each pivot about their own row of origins; 0 and 10–255 fall to the default
        // case.
        switch (section) {
            // For example, at tick 9 of attack 2 the jaw angle is 9°, so the underjaw turns −9°
            // about X.
            case 1, 2, 3 -> rotateX(origins, section, x, y, z, -jawAngle, out);                 // the pivot dips the underjaw
            case 4, 5 -> {
                // Gill flares, mirrored between the two sides.
                double gillFlare = attackState == 2 || attackState == 6
                    ? GILL_FLARE_DEGREES : 0.0;
                rotateY(origins, section, x, y, z, section == 4 ? -gillFlare : gillFlare, out);
            }
            case 6 -> rotateX(origins, section, x, y, z, skullTilt, out);
            case 7 -> rotateZ(origins, section, x, y, z, skullNod, out);
            // Sections 7 and 8 nod by the same angle with opposite signs.
            case 8 -> rotateZ(origins, section, x, y, z, -skullNod, out);
            case 9 -> rotateY(origins, section, x, y, z, skullTurn, out);
            default -> {
                out[0] = x;
                out[1] = y;
                out[2] = z;
            }
        }
    }

    // Right-handed rotations about a section's rig origin.
    private static void rotateX(double[][] origins, int section, double x, double y, double z, double degrees, double[] out) {
        // Example: with the origin at 0, a point at dy 0, dz 10 turned 90° ends at y −10, z 0, and
        // X is untouched.
        double[] origin = origins[section];
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double dy = y - origin[1];
        double dz = z - origin[2];
        out[0] = x;
        out[1] = origin[1] + dy * cos - dz * sin;
        out[2] = origin[2] + dy * sin + dz * cos;
    }

    /**
     * Example: dx 10, dz 0 turned 90° gives x 0, z −10, and Y is untouched.
     */
    private static void rotateY(double[][] origins, int section, double x, double y, double z, double degrees, double[] out) {
        double[] origin = origins[section];
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double dx = x - origin[0];
        double dz = z - origin[2];
        out[0] = origin[0] + dx * cos + dz * sin;
        out[1] = y;
        out[2] = origin[2] - dx * sin + dz * cos;
    }

    /**
     * Example: dx 10, dy 0 turned 90° gives x 0, y 10, and Z is untouched.
     */
    private static void rotateZ(double[][] origins, int section, double x, double y, double z, double degrees, double[] out) {
        double[] origin = origins[section];
        double radians = Math.toRadians(degrees);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double dx = x - origin[0];
        double dy = y - origin[1];
        out[0] = origin[0] + dx * cos - dy * sin;
        out[1] = origin[1] + dx * sin + dy * cos;
        out[2] = z;
    }

    // Jaw opening over the attack's age, per attack state.
    private static double jawAngleDegrees(int attackState, long attackAgeTicks) {
        // Attack 2 opens to 18° over ticks 4–14 and closes over 31–40; at tick 9 it is 18 × 0.5 =
        // 9°.
        if (attackState == 2) {
            return 18.0
                * smoothRamp(attackAgeTicks, 4, 14)
                * (1.0 - smoothRamp(attackAgeTicks, 31, 40));
        }
        if (attackState == 4) {
            // Age is clamped to 0–25 ticks and runs the sine over half a period: 0° at tick 0, 31°
            // at 12.5, and 0° again from tick 25 on.
            return 31.0 * Math.sin(Math.PI
                * Math.max(0.0, Math.min(1.0, attackAgeTicks / 25.0)));
        }
        if (attackState == 6) {
            // Attack 6 opens to 24° by tick 10 and closes over ticks 58–70.
            return 24.0
                * smoothRamp(attackAgeTicks, 2, 10)
                * (1.0 - smoothRamp(attackAgeTicks, 58, 70));
        }
        if (attackState == 3) {
            // Attack 3 opens only to 7°, slowly over ticks 5–18, and closes over ticks 85–105.
            return 7.0
                * smoothRamp(attackAgeTicks, 5, 18)
                * (1.0 - smoothRamp(attackAgeTicks, 85, 105));
        }
        // Every other state, including idle, keeps the jaw shut.
        return 0.0;
    }

    /**
     * Smoothstep from 0 to 1 between start and end: progress 0.25 gives 0.15625 and 0.5 gives 0.5.
     * When end ≤ start, the two early returns cover every age, so the division never sees zero.
     */
    private static double smoothRamp(long ageTicks, long startTicks, long endTicks) {
        if (ageTicks <= startTicks) {
            return 0.0;
        }
        if (ageTicks >= endTicks) {
            return 1.0;
        }
        double progress = (double) (ageTicks - startTicks) / (double) (endTicks - startTicks);
        return progress * progress * (3.0 - 2.0 * progress);
    }

    /**
     * Sorted unsigned section ids such as [0, 1, 4], used only in the load log.
     */
    private static String distinctSections(byte[] sections) {
        TreeSet<Integer> distinct = new TreeSet<>();
        for (byte section : sections) {
            distinct.add(section & 0xFF);
        }
        return distinct.toString();
    }

    /**
     * Takes the cross product of (v1 − v0) and (v2 − v0), so the winding order decides which side
     * the normal faces; a near-zero result falls back to straight up.
     */
    private static Vector3f faceNormal(float[] triangle) {
        float ax = triangle[3] - triangle[0];
        float ay = triangle[4] - triangle[1];
        float az = triangle[5] - triangle[2];
        float bx = triangle[6] - triangle[0];
        float by = triangle[7] - triangle[1];
        float bz = triangle[8] - triangle[2];
        Vector3f normal = new Vector3f(
            ay * bz - az * by,
            az * bx - ax * bz,
            ax * by - ay * bx
        );
        return normal.lengthSquared() > 1.0E-8F ? normal.normalize() : new Vector3f(0.0F, 1.0F, 0.0F);
    }

    private static void emit(
        VertexConsumer vertexConsumer,
        Matrix4f pose,
        float[] triangle,
        int vertexOffset,
        float[] triangles,
        int uvOffset,
        Vector3f normal,
        int packedLight
    ) {
        // Colour is fixed white and opaque with no overlay; u and v are the 4th and 5th floats of
        // the vertex record.
        vertexConsumer
            .addVertex(pose, triangle[vertexOffset], triangle[vertexOffset + 1], triangle[vertexOffset + 2])
            .setColor(255, 255, 255, 255)
            .setUv(triangles[uvOffset + 3], triangles[uvOffset + 4])
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(packedLight)
            .setNormal(normal.x, normal.y, normal.z);
    }

    private static Mesh mesh() {
        // Only the first call loads; later calls return the cached mesh or null.
        if (mesh == null && !loadAttempted) {
            loadAttempted = true;
            mesh = load();
        }
        return mesh;
    }

    private static Mesh load() {
        try (
            InputStream stream = Minecraft.getInstance().getResourceManager().open(MESH);
            DataInputStream input = new DataInputStream(stream)
        ) {
            // Layout read: an int magic, an int triangle count, then per triangle one section byte
            // and 15 floats. DataInputStream reads them big-endian.
            if (input.readInt() != MAGIC) {
                QuaraNor.LOGGER.error("{} is not a VXH1 mesh", MESH);
                return null;
            }
            int triangleCount = input.readInt();
            // A negative count throws NegativeArraySizeException and a short file throws
            // EOFException; both reach the catch and return null.
            float[] triangles = new float[triangleCount * 15];
            byte[] sections = new byte[triangleCount];
            float[] minimum = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE };
            float[] maximum = { -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
            for (int i = 0; i < triangleCount; i++) {
                sections[i] = input.readByte();
                int base = i * 15;
                for (int value = 0; value < 15; value++) {
                    float component = input.readFloat();
                    triangles[base + value] = component;
                    // value % 5 below 3 picks the x, y and z of each vertex, which keeps u and v
                    // out of the bounds.
                    int axis = value % 5;
                    if (axis < 3) {
                        minimum[axis] = Math.min(minimum[axis], component);
                        maximum[axis] = Math.max(maximum[axis], component);
                    }
                }
            }
            QuaraNor.LOGGER.info(
                "Loaded Vorathyx head mesh: {} triangles, drawn {}x{}x{} blocks, snout {} blocks ahead of the neck, articulated sections {}",
                triangleCount,
                (maximum[0] - minimum[0]) * MESH_SCALE,
                (maximum[1] - minimum[1]) * MESH_SCALE,
                (maximum[2] - minimum[2]) * MESH_SCALE,
                (MESH_NECK_ANCHOR_Z - minimum[2]) * MESH_SCALE,
                distinctSections(sections)
            );
            // Half the smallest box edge, in blocks, becomes the drawnRadius that submit tests.
            // With zero triangles the bounds stay inverted, so the radius is negative infinity and
            // its square is infinite, and submit never draws.
            double minimumBoxDimension = Double.MAX_VALUE;
            for (int axis = 0; axis < 3; axis++) {
                minimumBoxDimension = Math.min(minimumBoxDimension, maximum[axis] - minimum[axis]);
            }
            // Radius of the sphere inscribed in the drawn bounds, in blocks.
            return new Mesh(triangles, sections, loadRig(), minimumBoxDimension * 0.5 * MESH_SCALE);
        } catch (RuntimeException | IOException exception) {
            QuaraNor.LOGGER.error("Could not read {}", MESH, exception);
            return null;
        }
    }

    private static double[][] loadRig() {
        Identifier rigId = Identifier.fromNamespaceAndPath(
            "extinction_echoes", "meshes/vorathyx_head_v128.rig.json");
        // Any failure, such as a missing file, a missing origins key or a row with fewer than
        // three numbers, returns the shared all-zero DEFAULT_ORIGINS.
        try (Reader reader = Minecraft.getInstance().getResourceManager().openAsReader(rigId)) {
            JsonArray origins = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("origins");
            double[][] result = new double[SECTION_COUNT][3];
            // Rows past the tenth are ignored, and rows the file doesn't supply stay at zero.
            for (int i = 0; i < Math.min(SECTION_COUNT, origins.size()); i++) {
                JsonArray row = origins.get(i).getAsJsonArray();
                for (int axis = 0; axis < 3; axis++) {
                    result[i][axis] = row.get(axis).getAsDouble();
                }
            }
            return result;
        } catch (RuntimeException | IOException exception) {
            QuaraNor.LOGGER.warn("No head rig at {}; the head will articulate about its own centre", rigId);
            return DEFAULT_ORIGINS;
        }
    }

    /**
     * triangles and sections are index-aligned at 15 floats per section byte, origins has
     * SECTION_COUNT rows, and drawnRadius is in blocks.
     */
    private record Mesh(float[] triangles, byte[] sections, double[][] origins, double drawnRadius) {
    }
}
