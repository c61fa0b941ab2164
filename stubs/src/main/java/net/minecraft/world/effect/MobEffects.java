// Stand-in for Minecraft's status effect constants.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/**
 * Minecraft registers these; here they are unregistered direct holders.
 */
public final class MobEffects {
    public static final Holder<MobEffect> SLOWNESS = Holder.direct(new MobEffect("slowness"));
    public static final Holder<MobEffect> WEAKNESS = Holder.direct(new MobEffect("weakness"));
    public static final Holder<MobEffect> WATER_BREATHING = Holder.direct(new MobEffect("water_breathing"));
    public static final Holder<MobEffect> NIGHT_VISION = Holder.direct(new MobEffect("night_vision"));

    private MobEffects() {
    }
}
