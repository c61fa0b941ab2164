package com.quaranor.client.renderer;

import com.quaranor.QuaraNor;
import com.quaranor.client.model.VorathyxModel;
import com.quaranor.client.vfx.VorathyxBlenderTornadoRenderer;
import com.quaranor.client.vfx.VorathyxTsunamiRenderer;
import com.quaranor.client.vfx.VorathyxWaterBeamRenderer;
import com.quaranor.entity.VorathyxEntity;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * GeckoLib entity renderer for the Vorathyx. The authored hull and head bones
 * are hidden and drawn by procedural layers instead; the root bone follows the
 * entity's spine rig pose.
 */
public final class VorathyxRenderer extends GeoEntityRenderer<VorathyxEntity, LivingEntityRenderState> {
    /** Uniform model scale. */
    private static final float MODEL_SCALE = 3.35F;
    /**
     * Hull bones hidden each frame: 20 body, 16 spine body, 4 rear-taper spine, 6 tail, 3 spine
     * tail, 5 ventral, 4 dorsal and the tip, 59 names in all. Names the model lacks are skipped by
     * ifPresent.
     */
    private static final String[] HULL_BONES = hullBones();
    private static final float DEGREES_TO_RADIANS = (float) (Math.PI / 180.0D);
    /**
     * Each entity's spine pose and the entity itself travel in its own render state, so the bone
     * updater and submit() read the values captured for the entity they draw.
     */
    private static final DataTicket<Float> ROOT_PITCH = DataTicket.create("ee_vorathyx_root_pitch", Float.class);
    private static final DataTicket<Float> ROOT_ROLL = DataTicket.create("ee_vorathyx_root_roll", Float.class);
    private static final DataTicket<VorathyxEntity> SUBMITTING = DataTicket.create("ee_vorathyx_submitting", VorathyxEntity.class);
    private static float headYawRadians;
    private static float headPitchRadians;
    private static String lastReport = "";

    /** Captured per frame for the procedural layers submitted in submit(). */
    private static float lastPartialTick;

    public VorathyxRenderer(EntityRendererProvider.Context context) {
        super(context, new VorathyxModel());
        // Shadow radius is in blocks and is not scaled by MODEL_SCALE.
        this.shadowRadius = 16.0F;
        this.withScale(MODEL_SCALE);
    }

    private static String[] hullBones() {
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= 20; i++) {
            // %02d pads to two digits, so the first name is body_01. It must match the bone names
            // in the model exactly.
            names.add(String.format("body_%02d", i));
        }
        for (int i = 1; i <= 16; i++) {
            names.add(String.format("ancient_spine_body_%02d", i));
        }
        for (int i = 17; i <= 20; i++) {
            names.add(String.format("ancient_spine_body_%02d_rear_taper", i));
        }
        for (int i = 1; i <= 6; i++) {
            names.add(String.format("tail_%02d", i));
        }
        for (int i = 1; i <= 3; i++) {
            names.add(String.format("ancient_spine_tail_%02d", i));
        }
        for (int i = 1; i <= 5; i++) {
            names.add(String.format("aquatic_tail_ventral_%02d", i));
        }
        for (int i = 1; i <= 4; i++) {
            names.add(String.format("aquatic_tail_dorsal_%02d", i));
        }
        names.add("aquatic_tail_tip");
        return names.toArray(new String[0]);
    }

    @Override
    public void adjustRenderPose(RenderPassInfo pass) {
        super.adjustRenderPose(pass);
        // Visible hull and authored head are hidden by authored-bone scale. Their
        // procedural meshes are submitted later from the same entity-render path.
        pass.addBoneUpdater((updateInfo, snapshots) -> {
            // A failure is logged and the frame goes on without the hull hidden or the root posed,
            // so no exception leaves the updater.
            try {
                for (String bone : HULL_BONES) {
                    // Zero scale hides the authored hull because the procedural spline body takes
                    // its place.
                    snapshots.ifPresent(bone, snapshot -> snapshot.setScale(0.0F, 0.0F, 0.0F));
                }
                // Only pitch and roll come from the spine rig; yaw stays with the base renderer.
                snapshots.ifPresent("root", snapshot -> snapshot
                        .setRotX(updateInfo.renderState().getGeckolibData(ROOT_PITCH))
                        .setRotZ(updateInfo.renderState().getGeckolibData(ROOT_ROLL)));
                snapshots.ifPresent("head", snapshot -> snapshot.setScale(0.0F, 0.0F, 0.0F));
                // reportOnce logs this only when it differs from the last message, so steady
                // success logs once. Alternating success and failure logs each switch.
                reportOnce("hull and authored head submitted in the entity pass");
            } catch (RuntimeException error) {
                reportOnce("bone update failed: " + error);
            }
        });
    }

    @Override
    public void captureDefaultRenderState(VorathyxEntity animatable, Void relatedObject,
                                          LivingEntityRenderState renderState, float partialTick) {
        super.captureDefaultRenderState(animatable, relatedObject, renderState, partialTick);
        // Spine pose and head aim are sampled at the same partial tick that the procedural layers
        // later use.
        VorathyxEntity.SpineRigPose spineRig = animatable.calculateSpineRigPose(partialTick);
        // Angles arrive in degrees; bone rotations take radians, e.g. 90° gives about 1.571.
        renderState.addGeckolibData(ROOT_PITCH, spineRig.rootPitchDegrees() * DEGREES_TO_RADIANS);
        renderState.addGeckolibData(ROOT_ROLL, spineRig.rootRollDegrees() * DEGREES_TO_RADIANS);
        headYawRadians = animatable.getHeadAimYaw() * DEGREES_TO_RADIANS;
        headPitchRadians = animatable.getHeadAimPitch() * DEGREES_TO_RADIANS;
        renderState.addGeckolibData(SUBMITTING, animatable);
        lastPartialTick = partialTick;
    }

    private static void reportOnce(String message) {
        // Only consecutive repeats are suppressed.
        if (!message.equals(lastReport)) {
            lastReport = message;
            QuaraNor.LOGGER.info("Vorathyx model: {}", message);
        }
    }

    /**
     * Procedural body, head and VFX geometry is submitted before the base model.
     */
    @Override
    public void submit(LivingEntityRenderState state, PoseStack poseStack,
                       SubmitNodeCollector collector, CameraRenderState camera) {
        // The entity is null in a state that was never captured, so nothing procedural is drawn
        // from it.
        VorathyxEntity vorathyx = state.getGeckolibData(SUBMITTING);
        if (vorathyx != null) {
            VorathyxSplineBodyLayer.submit(vorathyx, lastPartialTick, poseStack, collector, state.lightCoords);
            VorathyxMeshHeadLayer.submit(vorathyx, lastPartialTick, poseStack, collector, state.lightCoords);
            Vec3 position = vorathyx.getPosition(lastPartialTick);
            VorathyxBlenderTornadoRenderer.submitFromEntity(poseStack, collector, position);
            VorathyxWaterBeamRenderer.submitFromEntity(poseStack, collector, position);
            VorathyxTsunamiRenderer.submitFromEntity(poseStack, collector, position);
        }
        // Procedural layers and VFX go to the collector first, then the base model with its hidden
        // bones.
        super.submit(state, poseStack, collector, camera);
    }

    @Override
    public boolean shouldRender(VorathyxEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // The main box alone is enough when it is visible.
        if (super.shouldRender(entity, frustum, camX, camY, camZ)) {
            return true;
        }
        // Include the part entities' boxes so culling does not hide body
        // sections that lie outside the main bounding box.
        AABB bounds = entity.getBoundingBox();
        for (PartEntity<?> part : entity.getParts()) {
            bounds = bounds.minmax(part.getBoundingBox());
        }
        // Padding of 16 blocks on every side of the union keeps mesh that reaches past the part
        // boxes from popping at the screen edge.
        return frustum.isVisible(bounds.inflate(16.0));
    }
}
