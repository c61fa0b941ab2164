// Stand-in for Minecraft's state definition: every property combination of an owner, built once.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final Map<String, Property<?>> byName;
    private final int[] strides;
    private final List<S> states;

    private StateDefinition(O owner, Map<String, Property<?>> byName, Factory<O, S> factory) {
        this.owner = owner;
        // Properties keep the order in which they were added, which also fixes the state ordering,
        // while Minecraft's state definition sorts its properties by name.
        this.byName = Collections.unmodifiableMap(new LinkedHashMap<>(byName));
        this.properties = List.copyOf(byName.values());
        this.strides = new int[properties.size()];
        int count = 1;
        for (int i = 0; i < properties.size(); i++) {
            strides[i] = count;
            count *= properties.get(i).getPossibleValues().size();
        }
        List<S> built = new ArrayList<>(count);
        for (int index = 0; index < count; index++) built.add(factory.create(owner, this, index));
        this.states = Collections.unmodifiableList(built);
    }

    public S any() {
        return states.get(0);
    }

    public Collection<Property<?>> getProperties() {
        return properties;
    }

    public Property<?> getProperty(String name) {
        return byName.get(name);
    }

    int slot(Property<?> property) {
        return properties.indexOf(property);
    }

    <T extends Comparable<T>> T value(int index, int slot) {
        @SuppressWarnings("unchecked")
        Property<T> property = (Property<T>) properties.get(slot);
        List<T> values = property.getPossibleValues();
        return values.get(index / strides[slot] % values.size());
    }

    S with(int index, int slot, Object value) {
        List<?> values = properties.get(slot).getPossibleValues();
        int wanted = values.indexOf(value);
        if (wanted < 0) throw new IllegalArgumentException("Cannot set property " + properties.get(slot).getName() + " to " + value + " on " + owner + ", it is not an allowed value");
        int current = index / strides[slot] % values.size();
        return states.get(index + (wanted - current) * strides[slot]);
    }

    public interface Factory<O, S> {
        S create(O owner, StateDefinition<O, S> definition, int index);
    }

    public static final class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... toAdd) {
            for (Property<?> property : toAdd) {
                // Only duplicate names are rejected here, while Minecraft's builder also rejects
                // names outside lowercase letters, digits and underscores and properties with
                // fewer than two values.
                if (properties.containsKey(property.getName())) throw new IllegalArgumentException(owner + " has duplicate property " + property.getName());
                properties.put(property.getName(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
