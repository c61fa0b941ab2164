// Stand-in for NeoForge's event hooks called from game code.
package net.neoforged.neoforge.event;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.util.BlockSnapshot;

public final class EventHooks {
    private EventHooks() {
    }

    /** Whether a block placement was vetoed; the stand-in has no placement event, so nothing can veto it. */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot snapshot, Direction direction) {
        return false;
    }
}
