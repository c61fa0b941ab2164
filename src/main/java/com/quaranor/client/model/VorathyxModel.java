/*
 * Returns one constant geometry, texture and animation location for every Vorathyx, ignoring the
 * state and entity passed in. The values are identical to VorathyxJuvenileModel's, so asset
 * changes should be made in both files.
 */
package com.quaranor.client.model;

import com.quaranor.entity.VorathyxEntity;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;

public final class VorathyxModel extends GeoModel<VorathyxEntity> {
    private static final Identifier MODEL = Identifier.fromNamespaceAndPath("extinction_echoes", "vorathyx");
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("extinction_echoes", "textures/entity/vorathyx_head_v35.png");
    private static final Identifier ANIMATIONS = Identifier.fromNamespaceAndPath("extinction_echoes", "vorathyx");

    public Identifier getModelResource(GeoRenderState state) {
        return MODEL;
    }

    public Identifier getTextureResource(GeoRenderState state) {
        return TEXTURE;
    }

    @Override
    public Identifier getAnimationResource(VorathyxEntity animatable) {
        return ANIMATIONS;
    }
}
