/*
 * Draws the Velociraptor through GeckoLib with VelociraptorModel and a 0.8-block shadow, and turns
 * the model half a turn about the vertical axis after the standard entity rotations.
 */
package com.quaranor.client.renderer;

import com.quaranor.client.model.VelociraptorModel;
import com.quaranor.entity.VelociraptorEntity;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class VelociraptorRenderer extends GeoEntityRenderer<VelociraptorEntity, LivingEntityRenderState> {
    private static final float MODEL_FORWARD_CORRECTION_DEGREES = 180.0f;

    public VelociraptorRenderer(EntityRendererProvider.Context context) {
        super(context, new VelociraptorModel());
        shadowRadius = 0.8f;
    }

    @Override
    public void applyRotations(RenderPassInfo info, PoseStack poseStack, float rotationAmount) {
        super.applyRotations(info, poseStack, rotationAmount);
        // Runs after super, so the 180° turn about Y happens in the entity's already-rotated frame
        // and reverses which way the model faces relative to the body yaw.
        poseStack.mulPose(Axis.YP.rotationDegrees(MODEL_FORWARD_CORRECTION_DEGREES));
    }
}
