// Stand-in for Minecraft's pig: a plain grazing animal that wanders, panics when hurt and breeds.
package net.minecraft.world.entity.animal.pig;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.FarmAnimal;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Pig extends FarmAnimal {
    public Pig(EntityType<? extends Pig> type, Level level) {
        // Vanilla pigs also eat potatoes and beetroot and can be saddled and ridden, but these
        // pigs cannot.
        super(type, level, Items.CARROT);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createAnimalAttributes().add(Attributes.MAX_HEALTH, 10.0).add(Attributes.MOVEMENT_SPEED, 0.25);
    }
}
