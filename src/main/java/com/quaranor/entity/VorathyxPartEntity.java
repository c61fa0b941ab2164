/*
 * Represents one hit box of a multipart body: a pickable entity with fixed dimensions and no
 * synced data, never written to disk. Damage on it goes to the parent's hurtPart, which decides
 * the outcome. Identity checks and pick results also defer to the parent.
 */
package com.quaranor.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * One slice of the Vorathyx articulated body. Each part owns its own bounding box and acts as a
 * separate hit box; damage it takes is forwarded to the parent. Parts are never saved.
 */
public final class VorathyxPartEntity extends PartEntity<VorathyxEntity> {
    private final String partName;
    private final int sectionIndex;
    private final EntityDimensions dimensions;

    VorathyxPartEntity(VorathyxEntity parent, String partName, int sectionIndex, float width, float height) {
        super(parent);
        this.partName = partName;
        this.sectionIndex = sectionIndex;
        this.dimensions = EntityDimensions.scalable(width, height);
        // Recomputes the bounding box now that dimensions is set, since getDefaultDimensions reads
        // it.
        this.refreshDimensions();
    }

    public String getPartName() {
        return partName;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    float getPartHeight() {
        return dimensions.height();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Returns false without calling the parent when the part is invulnerable to the source;
        // otherwise it returns the result of the parent's hurtPart.
        return this.isPickable()
                && !this.isInvulnerableToBase(source)
                && this.getParent().hurtPart(this, source, amount);
    }

    @Override
    public boolean is(Entity entity) {
        // Counts the parent as the same entity, so checks against the parent also match its parts.
        return this == entity || this.getParent() == entity;
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return dimensions;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public ItemStack getPickResult() {
        return this.getParent().getPickResult();
    }
}
