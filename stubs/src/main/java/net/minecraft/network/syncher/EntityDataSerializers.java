// Stand-in for Minecraft's synched entity value types.
package net.minecraft.network.syncher;

/**
 * Serializers here carry only a name and no stream codec, unlike Minecraft's, which also encode
 * and copy their values.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>("int");
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>("float");
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>("boolean");

    private EntityDataSerializers() {
    }
}
