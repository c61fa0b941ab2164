/*
 * Draws the Tyrannosaurus through GeckoLib with TyrannosaurusModel. The constructor scales the
 * model 2.7 times and gives it a 7.2-block shadow, and every instance shares this size.
 */
package com.quaranor.client.renderer;

import com.quaranor.client.model.TyrannosaurusModel;
import com.quaranor.entity.TyrannosaurusEntity;
import com.geckolib.renderer.GeoEntityRenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class TyrannosaurusRenderer extends GeoEntityRenderer<TyrannosaurusEntity, LivingEntityRenderState> {
    public TyrannosaurusRenderer(EntityRendererProvider.Context context) {
        super(context, new TyrannosaurusModel());
        withScale(2.7f);
        shadowRadius = 7.2f;
    }
}
