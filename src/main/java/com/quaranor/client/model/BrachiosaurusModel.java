/*
 * Picks infant or adult resources for the Brachiosaurus entity on GeckoLib's behalf. Geometry and
 * texture come from the render state's isBaby flag, while the animation file comes from the live
 * entity's isBaby(). The three stay in step only while the render state's flag matches the entity.
 */
package com.quaranor.client.model;

import com.quaranor.entity.BrachiosaurusEntity;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public final class BrachiosaurusModel extends GeoModel<BrachiosaurusEntity> {
    private static final Identifier ADULT_MODEL = Identifier.fromNamespaceAndPath("extinction_echoes", "brachiosaurus_adult");
    private static final Identifier INFANT_MODEL = Identifier.fromNamespaceAndPath("extinction_echoes", "brachiosaurus_infant");

    private static final Identifier ADULT_TEXTURE = Identifier.fromNamespaceAndPath("extinction_echoes", "textures/entity/brachiosaurus_adult.png");
    private static final Identifier INFANT_TEXTURE = Identifier.fromNamespaceAndPath("extinction_echoes", "textures/entity/brachiosaurus_infant.png");

    private static final Identifier ADULT_ANIMATION = Identifier.fromNamespaceAndPath("extinction_echoes", "brachiosaurus_adult");
    private static final Identifier INFANT_ANIMATION = Identifier.fromNamespaceAndPath("extinction_echoes", "brachiosaurus_infant");

    public Identifier getModelResource(GeoRenderState state) {
        // The cast requires GeckoLib to pass a LivingEntityRenderState; any other state type would
        // throw ClassCastException here.
        final boolean baby = ((LivingEntityRenderState) state).isBaby;
        return baby ? INFANT_MODEL : ADULT_MODEL;
    }

    public Identifier getTextureResource(GeoRenderState state) {
        final boolean baby = ((LivingEntityRenderState) state).isBaby;
        return baby ? INFANT_TEXTURE : ADULT_TEXTURE;
    }

    @Override
    public Identifier getAnimationResource(BrachiosaurusEntity animatable) {
        // Unlike the two getters above, this one reads the entity itself rather than the render
        // state.
        return animatable.isBaby() ? INFANT_ANIMATION : ADULT_ANIMATION;
    }
}
