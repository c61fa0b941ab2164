/*
 * Resolves GeckoLib resources for the Velociraptor and gives each entity one of three texture
 * colourings. addAdditionalStateData runs while the entity is available and stores a variant index
 * in the render state. getTextureResource later reads that index back, so it relies on that method
 * having filled the same state first. Geometry follows the state's isBaby flag and the animation
 * follows the entity's isBaby().
 */
package com.quaranor.client.model;

import com.quaranor.entity.VelociraptorEntity;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

public final class VelociraptorModel extends GeoModel<VelociraptorEntity> {
    /**
     * Key that carries the variant index from the entity into the render state.
     */
    private static final DataTicket<Integer> VARIANT = DataTicket.create("ee_raptor_variant", Integer.class);

    @Override
    public void addAdditionalStateData(VelociraptorEntity animatable, Object renderId, GeoRenderState state) {
        // Super runs first to keep GeckoLib's default state data. floorMod is used instead of % so
        // that negative hash codes stay in range. A hashCode of -7 gives floorMod 2, but -7 % 3
        // would give -1 and break the array lookup.
        super.addAdditionalStateData(animatable, renderId, state);
        // Stable per-entity texture variant (0..2) derived from the UUID
        state.addGeckolibData(VARIANT, Math.floorMod(animatable.getUUID().hashCode(), 3));
    }

    private static final Identifier ADULT_MODEL = Identifier.fromNamespaceAndPath("extinction_echoes", "velociraptor_adult");
    private static final Identifier INFANT_MODEL = Identifier.fromNamespaceAndPath("extinction_echoes", "velociraptor_infant");

    /**
     * Both arrays must keep exactly three entries in the same order to match the modulus of 3 used
     * for the variant.
     */
    private static final Identifier[] ADULT_TEXTURES = new Identifier[] {
        Identifier.fromNamespaceAndPath("extinction_echoes", "textures/entity/velociraptor_adult.png"),
        Identifier.fromNamespaceAndPath("extinction_echoes", "textures/entity/velociraptor_adult_dark.png"),
        Identifier.fromNamespaceAndPath("extinction_echoes", "textures/entity/velociraptor_adult_amber.png")
    };

    private static final Identifier[] INFANT_TEXTURES = new Identifier[] {
        Identifier.fromNamespaceAndPath("extinction_echoes", "textures/entity/velociraptor_infant.png"),
        Identifier.fromNamespaceAndPath("extinction_echoes", "textures/entity/velociraptor_infant_dark.png"),
        Identifier.fromNamespaceAndPath("extinction_echoes", "textures/entity/velociraptor_infant_amber.png")
    };

    private static final Identifier ADULT_ANIMATIONS = Identifier.fromNamespaceAndPath("extinction_echoes", "velociraptor_adult");
    private static final Identifier INFANT_ANIMATIONS = Identifier.fromNamespaceAndPath("extinction_echoes", "velociraptor_infant");

    public Identifier getModelResource(GeoRenderState state) {
        final boolean baby = ((LivingEntityRenderState) state).isBaby;
        return baby ? INFANT_MODEL : ADULT_MODEL;
    }

    public Identifier getTextureResource(GeoRenderState state) {
        final int variant = state.getGeckolibData(VARIANT);
        final boolean baby = ((LivingEntityRenderState) state).isBaby;
        // The same index picks the matching colouring in either array. Because it is derived from
        // the UUID, an entity keeps its colouring when it changes from infant to adult.
        return baby ? INFANT_TEXTURES[variant] : ADULT_TEXTURES[variant];
    }

    @Override
    public Identifier getAnimationResource(VelociraptorEntity animatable) {
        return animatable.isBaby() ? INFANT_ANIMATIONS : ADULT_ANIMATIONS;
    }
}
