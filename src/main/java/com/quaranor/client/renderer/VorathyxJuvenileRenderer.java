package com.quaranor.client.renderer;

import com.quaranor.client.model.VorathyxJuvenileModel;
import com.quaranor.entity.VorathyxJuvenileEntity;
import com.geckolib.renderer.GeoEntityRenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.util.Mth;

public final class VorathyxJuvenileRenderer extends GeoEntityRenderer<VorathyxJuvenileEntity, LivingEntityRenderState> {
    private static final float INFANT_SCALE = 0.0709f;
    private static final float JUVENILE_SCALE = 1.0629f;

    public VorathyxJuvenileRenderer(EntityRendererProvider.Context context) {
        super(context, new VorathyxJuvenileModel());
        shadowRadius = 1.2f;
    }

    @Override
    public void captureDefaultRenderState(VorathyxJuvenileEntity entity, Void variant, LivingEntityRenderState renderState, float partialTick) {
        super.captureDefaultRenderState(entity, variant, renderState, partialTick);
        // This sets the scale on the shared renderer at every capture. Growth 0 gives 0.0709, 1
        // gives 1.0629, 0.5 about 0.567; growth is not clamped.
        withScale(Mth.lerp(entity.getGrowth(), INFANT_SCALE, JUVENILE_SCALE));
    }
}
