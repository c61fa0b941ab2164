package com.quaranor.enclosure;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.quaranor.Game;
import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.core.EnclosureManager;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;

/** Console lines for the enclosure tests: square rings of barriers on the ground, and a held item. */
final class Pens {
    private Pens() {
    }

    /** Teleports the player above (x, z) and ticks once, so the chunks around are loaded. */
    static String go(Game game, int x, int z) {
        return game.run("tp " + x + " 90 " + z, "tick 1");
    }

    /** The first free Y of a column. */
    static int ground(Game game, int x, int z) {
        return game.overworld().getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
    }

    /** setblock lines for the border of a size x size square from (x0, z0), each block on its column's ground. */
    static List<String> ring(Game game, int x0, int z0, int size, String block) {
        Set<String> lines = new LinkedHashSet<>();
        for (int i = 0; i < size; i++) {
            int[][] cells = {{x0 + i, z0}, {x0 + i, z0 + size - 1}, {x0, z0 + i}, {x0 + size - 1, z0 + i}};
            for (int[] c : cells) {
                lines.add(at(game, c[0], c[1], block));
            }
        }
        return new ArrayList<>(lines);
    }

    /** A setblock line on the ground of the column. */
    static String at(Game game, int x, int z, String block) {
        return "setblock " + x + " " + ground(game, x, z) + " " + z + " " + block;
    }

    /** Empties the inventory, gives the item and selects it. */
    static String hold(Game game, String item, int count) {
        for (int slot = 0; slot < 36; slot++) {
            game.player().getInventory().setItem(slot, ItemStack.EMPTY);
        }
        return game.run("give " + item + " " + count, "hotbar 0", "tick 1");
    }

    /** The enclosure whose interior holds the column. */
    static EnclosureData at(Game game, int x, int z) {
        return EnclosureManager.get(game.overworld()).enclosureContaining(x + 0.5, z + 0.5);
    }

    /** Runs the lines as one console batch. */
    static String run(Game game, List<String> lines) {
        return game.run(lines.toArray(new String[0]));
    }
}
