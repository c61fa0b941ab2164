// Stand-in for GeckoLib's model definition (resource ids only; no geo file is read).
package com.geckolib.model;

import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.resources.Identifier;

public abstract class GeoModel<T> {
    public abstract Identifier getModelResource(GeoRenderState state);

    public abstract Identifier getTextureResource(GeoRenderState state);

    public abstract Identifier getAnimationResource(T animatable);

    /** Hook to copy extra per-entity values into the render state while it is captured. */
    public void addAdditionalStateData(T animatable, Object renderId, GeoRenderState state) {
    }
}
