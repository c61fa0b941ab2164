/*
 * Draws the juvenile Vorathyx through GeckoLib and sizes it by growth. When the render state is
 * captured, the entity's growth is turned into a scale stored on that state. At submit time the
 * scale is read back and applied before drawing, so capture must run first for each state.
 */
package com.quaranor.client.renderer;

import com.quaranor.client.model.VorathyxJuvenileModel;
import com.quaranor.entity.VorathyxJuvenileEntity;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.GeoEntityRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;

public final class VorathyxJuvenileRenderer extends GeoEntityRenderer<VorathyxJuvenileEntity, LivingEntityRenderState> {
    private static final float INFANT_SCALE = 0.0709f;
    private static final float JUVENILE_SCALE = 1.0629f;
    /**
     * Key under which each render state carries its computed scale, so the value belongs to one
     * entity rather than to the renderer.
     */
    private static final DataTicket<Float> SCALE = DataTicket.create("ee_juvenile_scale", Float.class);

    public VorathyxJuvenileRenderer(EntityRendererProvider.Context context) {
        super(context, new VorathyxJuvenileModel());
        shadowRadius = 1.2f;
    }

    @Override
    public void captureDefaultRenderState(VorathyxJuvenileEntity entity, Void variant, LivingEntityRenderState renderState, float partialTick) {
        super.captureDefaultRenderState(entity, variant, renderState, partialTick);
        // The scale travels with this entity's render state and is set on the shared renderer
        // just before it is drawn. Growth 0 gives 0.0709, 1 gives 1.0629, 0.5 about 0.567; growth
        // is not clamped.
        renderState.addGeckolibData(SCALE, Mth.lerp(entity.getGrowth(), INFANT_SCALE, JUVENILE_SCALE));
    }

    @Override
    public void submit(LivingEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // withScale changes a field on the one renderer that all juveniles share, so it is reset
        // from each state before super.submit draws. Without it, an entity would be drawn at
        // whatever scale the previously drawn juvenile left.
        withScale(state.getGeckolibData(SCALE));
        super.submit(state, poseStack, collector, camera);
    }
}
