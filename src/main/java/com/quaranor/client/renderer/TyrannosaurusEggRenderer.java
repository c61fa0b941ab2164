/*
 * Draws the Tyrannosaurus egg entity through GeckoLib's entity renderer, using
 * TyrannosaurusEggModel for geometry and a fixed 0.72-block shadow radius, with no per-entity
 * scaling or rotation added.
 */
package com.quaranor.client.renderer;

import com.quaranor.client.model.TyrannosaurusEggModel;
import com.quaranor.entity.TyrannosaurusEggEntity;
import com.geckolib.renderer.GeoEntityRenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class TyrannosaurusEggRenderer extends GeoEntityRenderer<TyrannosaurusEggEntity, LivingEntityRenderState> {
    public TyrannosaurusEggRenderer(EntityRendererProvider.Context context) {
        super(context, new TyrannosaurusEggModel());
        shadowRadius = 0.72f;
    }
}
