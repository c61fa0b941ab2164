/*
 * Returns constant model, texture and animation identifiers for the Velociraptor egg entity. The
 * getters ignore the state and entity passed in, so every egg is drawn and animated identically.
 */
package com.quaranor.client.model;

import com.quaranor.entity.VelociraptorEggEntity;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;

public final class VelociraptorEggModel extends GeoModel<VelociraptorEggEntity> {
    private static final Identifier MODEL = Identifier.fromNamespaceAndPath("extinction_echoes", "velociraptor_egg");
    /**
     * The model and the animation share one path, and the texture alone points at a png under
     * textures/entity.
     */
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("extinction_echoes", "textures/entity/velociraptor_egg.png");
    private static final Identifier ANIMATIONS = Identifier.fromNamespaceAndPath("extinction_echoes", "velociraptor_egg");

    public Identifier getModelResource(GeoRenderState state) {
        return MODEL;
    }

    public Identifier getTextureResource(GeoRenderState state) {
        return TEXTURE;
    }

    @Override
    public Identifier getAnimationResource(VelociraptorEggEntity animatable) {
        return ANIMATIONS;
    }
}
