// Stand-in for Minecraft's cow: a plain grazing animal that wanders, panics when hurt and breeds.
package net.minecraft.world.entity.animal.cow;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.FarmAnimal;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Cow extends FarmAnimal {
    public Cow(EntityType<? extends Cow> type, Level level) {
        // Unlike vanilla cows, this stub cannot be milked with a bucket.
        super(type, level, Items.WHEAT);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Animal.createAnimalAttributes().add(Attributes.MAX_HEALTH, 10.0).add(Attributes.MOVEMENT_SPEED, 0.2);
    }
}
