// Stand-in for Minecraft's vanilla item table (the items the mod uses, plus one block item per vanilla block).
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = item("air", p -> p);
    /**
     * Items here are built with no food properties, unlike the game, where items such as apples,
     * raw meat and fish can be eaten.
     */
    public static final Item APPLE = item("apple", p -> p);
    public static final Item BEEF = item("beef", p -> p);
    public static final Item BEETROOT = item("beetroot", p -> p);
    public static final Item BONE = item("bone", p -> p);
    public static final Item BOW = item("bow", p -> p.durability(384));
    public static final Item CARROT = item("carrot", p -> p);
    public static final Item CHICKEN = item("chicken", p -> p);
    public static final Item COD = item("cod", p -> p);
    public static final Item COMPASS = item("compass", p -> p);
    public static final Item COOKED_BEEF = item("cooked_beef", p -> p);
    public static final Item COOKED_PORKCHOP = item("cooked_porkchop", p -> p);
    public static final Item CROSSBOW = item("crossbow", p -> p.durability(465));
    public static final Item FLINT_AND_STEEL = item("flint_and_steel", p -> p.durability(64));
    public static final Item MELON_SLICE = item("melon_slice", p -> p);
    public static final Item MUTTON = item("mutton", p -> p);
    public static final Item PORKCHOP = item("porkchop", p -> p);
    public static final Item POTATO = item("potato", p -> p);
    public static final Item PUFFERFISH = item("pufferfish", p -> p);
    public static final Item RABBIT = item("rabbit", p -> p);
    public static final Item ROTTEN_FLESH = item("rotten_flesh", p -> p);
    public static final Item SALMON = item("salmon", p -> p);
    public static final Item SHIELD = item("shield", p -> p.durability(336));
    public static final Item SWEET_BERRIES = item("sweet_berries", p -> p);
    public static final Item TROPICAL_FISH = item("tropical_fish", p -> p);
    public static final Item WHEAT = item("wheat", p -> p);
    public static final Item WHEAT_SEEDS = item("wheat_seeds", p -> p);
    public static final Item FERN = block(Blocks.FERN);
    public static final Item HAY_BLOCK = block(Blocks.HAY_BLOCK);
    public static final Item OAK_LEAVES = block(Blocks.OAK_LEAVES);
    public static final Item SHORT_GRASS = block(Blocks.SHORT_GRASS);
    public static final Item TALL_GRASS = block(Blocks.TALL_GRASS);

    static {
        // Each minecraft-namespace block other than air and water that still lacks an item gets a
        // plain block item with the same id, even blocks the game gives no item.
        for (Block block : new ArrayList<>(BuiltInRegistries.BLOCK.stream().toList())) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (id.getNamespace().equals("minecraft") && !block.defaultBlockState().isAir() && block != Blocks.WATER && !BuiltInRegistries.ITEM.containsKey(id)) {
                block(block);
            }
        }
    }

    private Items() {
    }

    private static Item item(String name, Function<Item.Properties, Item.Properties> properties) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.ITEM, id, new Item(properties.apply(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)))));
    }

    private static Item block(Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        Item.Properties properties = new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)).useBlockDescriptionPrefix();
        return Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, properties));
    }
}
