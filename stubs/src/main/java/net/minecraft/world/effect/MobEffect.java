// Stand-in for Minecraft's status effect kind.
package net.minecraft.world.effect;

public class MobEffect {
    private final String name;

    public MobEffect(String name) {
        this.name = name;
    }

    /**
     * The namespace is fixed to minecraft here; the game takes it from the effect's registry id.
     */
    public String getDescriptionId() {
        return "effect.minecraft." + name;
    }

    @Override
    public String toString() {
        return name;
    }
}
