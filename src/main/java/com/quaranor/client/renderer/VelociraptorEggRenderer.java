/*
 * Draws the Velociraptor egg entity through GeckoLib's entity renderer, using VelociraptorEggModel
 * for geometry and a fixed 0.35-block shadow radius, with no per-entity scaling or rotation added.
 */
package com.quaranor.client.renderer;

import com.quaranor.client.model.VelociraptorEggModel;
import com.quaranor.entity.VelociraptorEggEntity;
import com.geckolib.renderer.GeoEntityRenderer;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public final class VelociraptorEggRenderer extends GeoEntityRenderer<VelociraptorEggEntity, LivingEntityRenderState> {
    public VelociraptorEggRenderer(EntityRendererProvider.Context context) {
        super(context, new VelociraptorEggModel());
        shadowRadius = 0.35f;
    }
}
