// Stand-in for GeckoLib's entity renderer: runs the controllers at capture, asks the model for its ids at submit.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.FrameRecord;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class GeoEntityRenderer<T extends Entity & GeoEntity, R extends EntityRenderState> extends EntityRenderer<T, R> {
    private static final DataTicket<String> ENTITY = DataTicket.create("stand_in_entity", String.class);
    private static final DataTicket<String> ANIMATIONS = DataTicket.create("stand_in_animations", String.class);
    /** Squared horizontal movement per tick above which the animatable counts as moving. */
    private static final double MOVING_THRESHOLD_SQR = 0.015 * 0.015;

    private final GeoModel<T> model;
    private float scaleWidth = 1.0F;
    private float scaleHeight = 1.0F;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    /** Uniform model scale; read when the entity is submitted. */
    public GeoEntityRenderer<T, R> withScale(float scale) {
        this.scaleWidth = scale;
        this.scaleHeight = scale;
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public R createRenderState() {
        return (R) new LivingEntityRenderState();
    }

    @Override
    public void extractRenderState(T entity, R state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        captureDefaultRenderState(entity, null, state, partialTick);
    }

    /** Copies the model's extra data into the state and runs the animation controllers once. */
    public void captureDefaultRenderState(T animatable, Void relatedObject, R renderState, float partialTick) {
        model.addAdditionalStateData(animatable, animatable.getId(), renderState);
        double dx = animatable.getX() - animatable.xo;
        double dz = animatable.getZ() - animatable.zo;
        boolean moving = dx * dx + dz * dz > MOVING_THRESHOLD_SQR;
        List<String> clips = animatable.getAnimatableInstanceCache().getManager().process(animatable, moving);
        renderState.addGeckolibData(ENTITY, "#" + animatable.getId() + " " + BuiltInRegistries.ENTITY_TYPE.getKey(animatable.getType())
                + " animations=" + model.getAnimationResource(animatable));
        renderState.addGeckolibData(ANIMATIONS, String.join("; ", clips));
    }

    public void adjustRenderPose(RenderPassInfo<R> info) {
    }

    /** Turns the model to face the body yaw. */
    public void applyRotations(RenderPassInfo<R> info, PoseStack poseStack, float rotationAmount) {
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180.0F - rotationAmount)));
    }

    @Override
    public void submit(R state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        RenderPassInfo<R> info = new RenderPassInfo<>(state);
        adjustRenderPose(info);
        applyRotations(info, poseStack, state instanceof LivingEntityRenderState living ? living.bodyRot : 0.0F);
        poseStack.scale(scaleWidth, scaleHeight, scaleWidth);
        // The bone set is built empty here, so every ifPresent request from a bone updater finds
        // no bone and changes nothing, unlike GeckoLib, whose snapshots come from the loaded
        // model's bones.
        BoneSnapshots bones = new BoneSnapshots(List.of());
        int updaters = info.applyBoneUpdates(bones);
        Vector3f forward = poseStack.last().pose().transformDirection(0.0F, 0.0F, 1.0F, new Vector3f());
        float facing = (float) Math.toDegrees(Math.atan2(-forward.x(), forward.z()));
        // Nothing is drawn in this stub. The pass only adds a text line to the frame record giving
        // the entity, model ids, scale, facing, light, controller clips and bone counts, whereas
        // GeckoLib renders the baked model.
        FrameRecord.entity(getClass().getSimpleName() + " " + state.getGeckolibData(ENTITY)
                + " model=" + model.getModelResource(state)
                + " texture=" + model.getTextureResource(state)
                + String.format(" scale=%.4f shadow=%.2f facing=%.1f light=%d", scaleWidth, shadowRadius, facing, state.lightCoords)
                + " controllers[" + state.getGeckolibData(ANIMATIONS) + "]"
                + " boneUpdaters=" + updaters + " " + bones.describe());
        poseStack.popPose();
    }
}
