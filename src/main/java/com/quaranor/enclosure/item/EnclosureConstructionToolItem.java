/*
 * Builds a line of barrier blocks between two clicked corners. The first click stores the anchor
 * in the item as a packed long, and the second click clears it and calls `buildRun`. `plan` traces
 * a Bresenham line on X/Z, either at the anchor's height or, in terrain mode, at a surface height
 * found near the previous cell. `buildRun` then places each cell after checks for existing blocks,
 * replaceability, permissions, block supply and the place-event veto, and charges the inventory
 * afterwards for what was placed. Shift-use in the air either clears the anchor or toggles the
 * mode, which is stored as an int in the same custom data.
 */
package com.quaranor.enclosure.item;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.fence.Barrier;
import com.quaranor.enclosure.util.ItemData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Builds a straight run of barrier blocks between two corners. The first
 * {@link #useOn click on a block} stores an anchor; the second click builds
 * the run from the anchor to the clicked corner, using the barrier block held
 * in the off hand.
 *
 * <p>Shift-right-click clears a stored anchor, or, with no anchor, cycles how
 * the run follows the land.
 */
public class EnclosureConstructionToolItem extends Item {

    /** The farthest span, per axis, one run will place in a single action. */
    public static final int MAX_RUN = 96;

    /** Terrain-following probes this far above and below the current height. */
    private static final int TERRAIN_STEP = 8;

    /**
     * `TAG_ANCHOR` stores `BlockPos.asLong`. `TAG_MODE` stores 0 for STRAIGHT and 1 for
     * FOLLOW_TERRAIN.
     */
    private static final String TAG_ANCHOR = "Anchor";
    private static final String TAG_MODE = "Mode";

    public EnclosureConstructionToolItem(Properties properties) {
        super(properties);
    }

    /** How a run between two corners is routed when the ground between them rises. */
    public enum Mode {
        STRAIGHT("straight"),
        FOLLOW_TERRAIN("follow_terrain");

        /**
         * Suffix of the translation key `tool.mode.<key>` used for the mode's display name.
         */
        private final String key;

        Mode(String key) {
            this.key = key;
        }

        public Component displayName() {
            return Component.translatable(Enclosures.tk("tool.mode." + key));
        }

        /**
         * Toggles between the two modes, so repeated shift-use alternates them.
         */
        Mode next() {
            return this == STRAIGHT ? FOLLOW_TERRAIN : STRAIGHT;
        }
    }

    /**
     * A stack with no stored mode defaults to FOLLOW_TERRAIN. A stored 0 means STRAIGHT and any
     * other int means FOLLOW_TERRAIN.
     */
    private static Mode mode(ItemStack stack) {
        CompoundTag tag = ItemData.tag(stack);
        if (tag == null || !tag.contains(TAG_MODE)) return Mode.FOLLOW_TERRAIN;
        return tag.getIntOr(TAG_MODE, 0) == 0 ? Mode.STRAIGHT : Mode.FOLLOW_TERRAIN;
    }

    private static void setMode(ItemStack stack, Mode mode) {
        ItemData.orCreate(stack).putInt(TAG_MODE, mode == Mode.STRAIGHT ? 0 : 1);
    }

    @Nullable
    private static BlockPos anchor(ItemStack stack) {
        CompoundTag tag = ItemData.tag(stack);
        if (tag == null || !tag.contains(TAG_ANCHOR)) return null;
        // Decodes the packed long written by `setAnchor`. The 0L fallback is never reached because
        // the key was checked just above.
        return BlockPos.of(tag.getLongOr(TAG_ANCHOR, 0L));
    }

    /**
     * Passing null removes the anchor, and the data tag is still created if the stack had none.
     */
    private static void setAnchor(ItemStack stack, @Nullable BlockPos pos) {
        CompoundTag data = ItemData.orCreate(stack);
        if (pos == null) data.remove(TAG_ANCHOR);
        else data.putLong(TAG_ANCHOR, pos.asLong());
    }

    // Anchor clearing and mode cycling.
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A plain right-click in the air passes, so only shift-use changes the tool's settings.
        if (!player.isShiftKeyDown()) return InteractionResult.PASS;

        if (!level.isClientSide()) {
            // A stored anchor takes priority: shift-use then only clears it, and the mode toggles
            // only when no anchor is set.
            if (anchor(stack) != null) {
                setAnchor(stack, null);
                player.sendSystemMessage(Component.translatable(Enclosures.tk("tool.anchor_cleared")));
            } else {
                Mode next = mode(stack).next();
                setMode(stack, next);
                player.sendSystemMessage(Component.translatable(Enclosures.tk("tool.mode_set"), next.displayName()));
            }
        }
        return InteractionResult.SUCCESS;
    }

    // Click the first corner, walk up, click the second, build.
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        // A player is needed for the off-hand block, the inventory and the permission checks.
        if (player == null) return InteractionResult.PASS;
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        ItemStack stack = context.getItemInHand();
        BlockPos clicked = context.getClickedPos();
        // A replaceable clicked block, such as grass, becomes the corner itself. Otherwise the
        // corner is the cell on the clicked face, so clicking the top of stone at (0,63,0) gives
        // (0,64,0).
        BlockPos corner = level.getBlockState(clicked).canBeReplaced()
                ? clicked : clicked.relative(context.getClickedFace());

        BlockPos anchor = anchor(stack);
        if (anchor == null) {
            setAnchor(stack, corner);
            player.sendSystemMessage(Component.translatable(Enclosures.tk("tool.anchor_set"),
                    corner.getX(), corner.getY(), corner.getZ()));
            return InteractionResult.CONSUME;
        }

        // The anchor is cleared before building, so a run that fails (no barrier or too far) still
        // drops it, and the next click starts a new anchor.
        setAnchor(stack, null);
        buildRun((ServerLevel) level, player, stack, anchor, corner);
        return InteractionResult.CONSUME;
    }

    // Building.
    private void buildRun(ServerLevel level, Player player, ItemStack stack, BlockPos start, BlockPos end) {
        Block barrier = barrierFromOffHand(player);
        if (barrier == null) {
            player.sendSystemMessage(Component.translatable(Enclosures.tk("tool.no_barrier")));
            return;
        }

        List<BlockPos> run = plan(level, start, end, mode(stack));
        // `plan` always adds at least the anchor cell, so an empty list means only that a span
        // exceeded MAX_RUN.
        if (run.isEmpty()) {
            player.sendSystemMessage(Component.translatable(Enclosures.tk("tool.too_far"), MAX_RUN));
            return;
        }

        boolean creative = player.getAbilities().instabuild;
        // Creative mode has no limit. In survival, the supply is every matching block item in the
        // main inventory plus the off hand.
        int available = creative ? Integer.MAX_VALUE : countInInventory(player, barrier);
        int placed = 0;
        int blocked = 0;
        for (BlockPos pos : run) {
            // Cells are placed in order from the anchor, so a short supply builds the near end and
            // stops there.
            if (!creative && placed >= available) break;

            BlockState existing = level.getBlockState(pos);
            if (Barrier.is(existing)) continue; // re-drawing a line over itself is harmless
            // Cells that are occupied or not permitted are counted as blocked and skipped, without
            // using up supply.
            if (!existing.canBeReplaced()) { blocked++; continue; }
            if (!level.mayInteract(player, pos) || !player.mayUseItemAt(pos, Direction.UP, stack)) {
                blocked++;
                continue;
            }

            // The snapshot is taken before `setBlock`, so `restore` can put back whatever the cell
            // held if the place event is cancelled.
            BlockSnapshot replaced = BlockSnapshot.create(level.dimension(), level, pos);
            level.setBlock(pos, barrier.defaultBlockState(), Block.UPDATE_ALL);
            // A claims mod can veto the placement; roll back rather than keep a
            // block it disowned.
            if (EventHooks.onBlockPlace(player, replaced, Direction.UP)) {
                replaced.restore();
                blocked++;
                continue;
            }
            placed++;
        }

        // The inventory is charged once, after the loop, for the cells actually placed, so
        // restored cells cost nothing.
        if (!creative && placed > 0) consumeFromInventory(player, barrier, placed);
        if (placed > 0) level.playSound(null, end, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.5f, 1.4f);

        // Cells that already held a barrier appear in neither the placed count nor the blocked
        // count.
        player.sendSystemMessage(Component.translatable(Enclosures.tk("tool.built"), placed, blocked));
    }

    /**
     * The run's cells, in order from the anchor: a 2D Bresenham line on X/Z, at
     * the anchor's height or, when following terrain, at the surface found near
     * the previous cell's height. Empty when either axis spans more than
     * {@code MAX_RUN}.
     */
    private static List<BlockPos> plan(ServerLevel level, BlockPos a, BlockPos b, Mode mode) {
        // Trace from (0,0) to (3,1): dx=3, dz=1, err=2. The cells are (0,0), (1,0), (2,1), (3,1).
        // A line has max(dx,dz)+1 cells, at most 97. The size guard allows up to 97 entries, so it
        // never cuts a valid line short.
        List<BlockPos> path = new ArrayList<>();
        int x0 = a.getX(), z0 = a.getZ();
        int x1 = b.getX(), z1 = b.getZ();
        // Only X/Z spans are limited. The end corner's Y is never used for cell heights.
        if (Math.abs(x1 - x0) > MAX_RUN || Math.abs(z1 - z0) > MAX_RUN) return path;

        int dx = Math.abs(x1 - x0), dz = Math.abs(z1 - z0);
        int sx = x0 < x1 ? 1 : -1, sz = z0 < z1 ? 1 : -1;
        int err = dx - dz;
        int x = x0, z = z0, y = a.getY();
        while (path.size() <= MAX_RUN) {
            // Each probe starts from the previous cell's height, so the run can climb or drop up
            // to TERRAIN_STEP per cell. In STRAIGHT mode every cell keeps the anchor's Y.
            if (mode == Mode.FOLLOW_TERRAIN) y = surfaceNear(level, x, z, y);
            path.add(new BlockPos(x, y, z));
            if (x == x1 && z == z1) break;
            int e2 = 2 * err;
            if (e2 > -dz) { err -= dz; x += sx; }
            if (e2 < dx) { err += dx; z += sz; }
        }
        return path;
    }

    /** The nearest free cell to {@code y} above solid ground at {@code x,z}. */
    private static int surfaceNear(ServerLevel level, int x, int z, int y) {
        // Probe outward from y, trying above before below at each distance.
        for (int distance = 0; distance <= TERRAIN_STEP; distance++) {
            // At distance 0 both directions test the same height, so `y` itself is checked twice
            // before any other height.
            for (int dir = 0; dir < 2; dir++) {
                int candidate = y + (dir == 0 ? distance : -distance);
                BlockPos pos = new BlockPos(x, candidate, z);
                // Unloaded positions are skipped so the probe does not read blocks from chunks
                // that are not loaded.
                if (!level.isLoaded(pos)) continue;
                BlockState here = level.getBlockState(pos);
                BlockState below = level.getBlockState(pos.below());
                // Accepts the first replaceable cell that stands on a non-replaceable block.
                if (here.canBeReplaced() && !below.canBeReplaced()) return candidate;
            }
        }
        // With no surface within plus or minus TERRAIN_STEP, for example over a deep drop, the run
        // keeps the previous height.
        return y;
    }

    @Nullable
    private static Block barrierFromOffHand(Player player) {
        // The barrier type is taken from the block item held in the off hand.
        if (!(player.getOffhandItem().getItem() instanceof BlockItem blockItem)) return null;
        // The block must count as a barrier in its default state. Any other block item in the off
        // hand gives null.
        return Barrier.is(blockItem.getBlock().defaultBlockState()) ? blockItem.getBlock() : null;
    }

    /**
     * The off hand is not among the non-equipment slots, so it is added on its own. Stacks match
     * by the block they place, not by item identity.
     */
    private static int countInInventory(Player player, Block block) {
        int total = 0;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() == block) {
                total += stack.getCount();
            }
        }
        ItemStack offhand = player.getOffhandItem();
        if (offhand.getItem() instanceof BlockItem blockItem && blockItem.getBlock() == block) {
            total += offhand.getCount();
        }
        return total;
    }

    /**
     * Takes from the non-equipment slots in iteration order first and uses the off hand last.
     * `count` never exceeds what `countInInventory` found before building.
     */
    private static void consumeFromInventory(Player player, Block block, int count) {
        int remaining = count;
        for (ItemStack stack : player.getInventory().getNonEquipmentItems()) {
            if (remaining <= 0) return;
            if (stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() == block) {
                int take = Math.min(remaining, stack.getCount());
                stack.shrink(take);
                remaining -= take;
            }
        }
        ItemStack offhand = player.getOffhandItem();
        if (remaining > 0 && offhand.getItem() instanceof BlockItem blockItem && blockItem.getBlock() == block) {
            offhand.shrink(Math.min(remaining, offhand.getCount()));
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        tooltip.accept(Component.translatable(Enclosures.tk("tool.tooltip")).withStyle(ChatFormatting.GRAY));
        // Reuses the `mode_set` and `anchor_set` message keys, so the tooltip matches the chat
        // feedback.
        tooltip.accept(Component.translatable(Enclosures.tk("tool.mode_set"), mode(stack).displayName())
                .withStyle(ChatFormatting.DARK_GRAY));
        BlockPos anchor = anchor(stack);
        if (anchor != null) {
            tooltip.accept(Component.translatable(Enclosures.tk("tool.anchor_set"),
                    anchor.getX(), anchor.getY(), anchor.getZ()).withStyle(ChatFormatting.AQUA));
        }
    }
}
