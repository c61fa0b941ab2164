// Stand-in for Minecraft's chicken: a plain grazing animal that wanders, panics when hurt and breeds.
package net.minecraft.world.entity.animal.chicken;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.FarmAnimal;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Chicken extends FarmAnimal {
    public Chicken(EntityType<? extends Chicken> type, Level level) {
        // Only wheat seeds count as food here, while vanilla chickens also eat other seeds and lay
        // eggs.
        super(type, level, Items.WHEAT_SEEDS);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createAnimalAttributes().add(Attributes.MAX_HEALTH, 4.0).add(Attributes.MOVEMENT_SPEED, 0.25);
    }
}
