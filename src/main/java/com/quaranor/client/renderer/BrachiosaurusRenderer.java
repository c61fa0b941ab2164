/*
 * Draws the adult Brachiosaurus through GeckoLib with BrachiosaurusModel. Scale and shadow are set
 * once in the constructor, so the renderer applies no per-entity size change and every instance is
 * drawn at the same size.
 */
package com.quaranor.client.renderer;

import com.quaranor.client.model.BrachiosaurusModel;
import com.quaranor.entity.BrachiosaurusEntity;
import com.geckolib.renderer.GeoEntityRenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class BrachiosaurusRenderer extends GeoEntityRenderer<BrachiosaurusEntity, LivingEntityRenderState> {
    private static final float ADULT_RENDER_SCALE = 3.0f;
    private static final float INFANT_RENDER_SCALE = 1.22f;
    private static final float ADULT_SHADOW_RADIUS = 10.4f;
    private static final float INFANT_SHADOW_RADIUS = 1.55f;

    public BrachiosaurusRenderer(EntityRendererProvider.Context context) {
        super(context, new BrachiosaurusModel());
        // withScale enlarges the model's geometry, and 1.45 applies to every Brachiosaurus this
        // renderer draws.
        withScale(1.45f);
        shadowRadius = ADULT_SHADOW_RADIUS;
    }
}
