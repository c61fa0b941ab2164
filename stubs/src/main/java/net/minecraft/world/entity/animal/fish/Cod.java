// Stand-in for Minecraft's cod.
package net.minecraft.world.entity.animal.fish;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Cod extends AbstractFish {
    /**
     * Vanilla cod can be caught in a bucket, but this stub has no such hook.
     */
    public Cod(EntityType<? extends Cod> type, Level level) {
        super(type, level);
    }
}
