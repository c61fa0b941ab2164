/*
 * Hands GeckoLib fixed geometry, texture and animation locations for the juvenile Vorathyx entity.
 * All three identifiers match those in VorathyxModel, so there is no baby switch and juveniles
 * render exactly like the adult type.
 */
package com.quaranor.client.model;

import com.quaranor.entity.VorathyxJuvenileEntity;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;

public final class VorathyxJuvenileModel extends GeoModel<VorathyxJuvenileEntity> {
    private static final Identifier MODEL = Identifier.fromNamespaceAndPath("extinction_echoes", "vorathyx");
    /**
     * The model and animation both use the bare path vorathyx, and the texture alone is a full png
     * path.
     */
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("extinction_echoes", "textures/entity/vorathyx_head_v35.png");
    private static final Identifier ANIMATIONS = Identifier.fromNamespaceAndPath("extinction_echoes", "vorathyx");

    public Identifier getModelResource(GeoRenderState state) {
        return MODEL;
    }

    public Identifier getTextureResource(GeoRenderState state) {
        return TEXTURE;
    }

    @Override
    public Identifier getAnimationResource(VorathyxJuvenileEntity animatable) {
        return ANIMATIONS;
    }
}
