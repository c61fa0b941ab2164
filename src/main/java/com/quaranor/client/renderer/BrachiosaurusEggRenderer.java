/*
 * Draws the Brachiosaurus egg entity through GeckoLib's entity renderer, using
 * BrachiosaurusEggModel for geometry and a fixed 0.45-block shadow radius, with no per-entity
 * scaling or rotation added.
 */
package com.quaranor.client.renderer;

import com.quaranor.client.model.BrachiosaurusEggModel;
import com.quaranor.entity.BrachiosaurusEggEntity;
import com.geckolib.renderer.GeoEntityRenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class BrachiosaurusEggRenderer extends GeoEntityRenderer<BrachiosaurusEggEntity, LivingEntityRenderState> {
    public BrachiosaurusEggRenderer(EntityRendererProvider.Context context) {
        super(context, new BrachiosaurusEggModel());
        shadowRadius = 0.45f;
    }
}
