/*
 * Gives GeckoLib one constant geometry, texture and animation location for the Tyrannosaurus egg
 * entity. None of the getters looks at its argument, so all eggs share a single appearance and
 * animation set.
 */
package com.quaranor.client.model;

import com.quaranor.entity.TyrannosaurusEggEntity;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;

public final class TyrannosaurusEggModel extends GeoModel<TyrannosaurusEggEntity> {
    private static final Identifier MODEL = Identifier.fromNamespaceAndPath("extinction_echoes", "tyrannosaurus_egg");
    /**
     * Only the texture is a full png path under textures/entity; the model and the animation share
     * one bare path.
     */
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("extinction_echoes", "textures/entity/tyrannosaurus_egg.png");
    private static final Identifier ANIMATION = Identifier.fromNamespaceAndPath("extinction_echoes", "tyrannosaurus_egg");

    public Identifier getModelResource(GeoRenderState state) {
        return MODEL;
    }

    public Identifier getTextureResource(GeoRenderState state) {
        return TEXTURE;
    }

    @Override
    public Identifier getAnimationResource(TyrannosaurusEggEntity animatable) {
        return ANIMATION;
    }
}
