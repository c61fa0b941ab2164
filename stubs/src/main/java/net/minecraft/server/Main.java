// Stand-in for the game's start: a console that plays the joined player's commands and prints what the player gets.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

public final class Main {
    private final MinecraftServer server;
    private final PrintStream out;

    public Main(MinecraftServer server, PrintStream out) {
        this.server = server;
        this.out = out;
    }

    /**
     * The game's entry point parses options and starts a dedicated server. This one instead reads
     * console lines from the file named by the first argument, or from standard input, and plays
     * each line as the joined player until quit, exit or the end of input.
     */
    public static void main(String[] args) throws IOException {
        PrintStream out = System.out;
        MinecraftServer server = MinecraftServer.start(out, 20_261_217L);
        Main console = new Main(server, out);
        out.println("[console] ready: the mod is loaded and Player joined the overworld");
        try (BufferedReader in = args.length > 0 ? new BufferedReader(new FileReader(args[0]))
                : new BufferedReader(new InputStreamReader(System.in))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!console.run(line)) {
                    break;
                }
            }
        }
        server.stop();
        out.println("[console] stopped");
    }

    private ServerPlayer player() {
        return server.getPlayer();
    }

    /** Runs one console line; false once the console should end. */
    public boolean run(String raw) {
        String line = raw.strip();
        if (line.startsWith("/")) {
            line = line.substring(1);
        }
        if (line.isEmpty() || line.startsWith("#")) {
            return true;
        }
        out.println("> " + line);
        String[] a = line.split("\\s+");
        try {
            switch (a[0]) {
                case "quit", "exit" -> {
                    return false;
                }
                case "tick" -> tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                case "give" -> give(a);
                case "summon" -> summon(a);
                case "setblock" -> setblock(a);
                case "block" -> out.println(server.getPlayer().level().getBlockState(pos(a, 1)));
                case "tp" -> teleport(a);
                case "gamemode" -> gamemode(a[1]);
                case "hotbar" -> player().getInventory().setSelectedSlot(Integer.parseInt(a[1]));
                case "offhand" -> player().getInventory().setOffhand(stack(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 1));
                case "sneak" -> player().setShiftKeyDown(a.length < 2 || Boolean.parseBoolean(a[1]));
                case "use" -> use();
                case "useon" -> useOn(pos(a, 1));
                case "interact" -> interact(entity(a[1]));
                case "attack" -> player().attack(entity(a[1]));
                case "break" -> breakBlock(pos(a, 1));
                case "entities" -> entities(a.length > 1 ? Double.parseDouble(a[1]) : 64.0);
                case "inventory" -> inventory();
                case "creative" -> creative();
                case "frame" -> out.println(Minecraft.getInstance().describeFrame());
                case "screen" -> out.println(Minecraft.getInstance().describeScreen());
                case "click" -> out.println(Minecraft.getInstance().click(line.substring(6).strip()) ? "[clicked]" : "[nothing to click]");
                case "scroll" -> out.println(Minecraft.getInstance().scroll(Double.parseDouble(a[1])) ? "[scrolled]" : "[nothing to scroll]");
                case "key" -> out.println(Minecraft.getInstance().key(a[1]) ? "[key handled]" : "[key ignored]");
                case "disconnect" -> {
                    boolean joined = Minecraft.getInstance().level != null;
                    Minecraft.getInstance().disconnect();
                    out.println(joined ? "[disconnect] the client left the world" : "[disconnect] the client is not in a world");
                }
                case "restart" -> {
                    server.restart();
                    out.println("[restart] the world was saved, closed and opened again");
                }
                case "join" -> {
                    Minecraft.getInstance().join(player());
                    out.println("[join] the client joined " + player().level().dimension().location());
                }
                default -> command(line);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            out.println("[error] " + e.getMessage());
        } catch (RuntimeException e) {
            out.println("[exception] " + e);
            for (StackTraceElement element : e.getStackTrace()) {
                if (element.getClassName().startsWith("com.quaranor")) {
                    out.println("    at " + element);
                    break;
                }
            }
        }
        return true;
    }

    private void command(String line) {
        try {
            out.println("[result] " + server.runCommand(line));
        } catch (CommandSyntaxException e) {
            out.println("[error] " + e.getMessage());
        }
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
        out.println("[tick] game time " + server.overworld().getGameTime());
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static Identifier id(String name) {
        Identifier id = Identifier.tryParse(name.contains(":") ? name : "minecraft:" + name);
        if (id == null) {
            throw new IllegalArgumentException("Not an id: " + name);
        }
        return id;
    }

    private static ItemStack stack(String name, int count) {
        Identifier id = id(name);
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw new IllegalArgumentException("Unknown item " + id);
        }
        return new ItemStack(BuiltInRegistries.ITEM.getValue(id), count);
    }

    private void give(String[] a) {
        ItemStack stack = stack(a[1], a.length > 2 ? Integer.parseInt(a[2]) : 1);
        String name = stack.getHoverName().getString();
        int count = stack.getCount();
        if (!player().getInventory().add(stack)) {
            player().drop(stack, false);
        }
        out.println("[give] " + count + " x " + name);
    }

    private void summon(String[] a) {
        Identifier id = id(a[1]);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
        if (type == null) {
            throw new IllegalArgumentException("Unknown entity " + id);
        }
        ServerLevel level = player().serverLevel();
        // Unlike the game's summon command, nothing here rejects a position outside the world's
        // spawnable bounds.
        Vec3 at = a.length > 4 ? new Vec3(Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]))
                : player().position();
        Entity entity = type.create(level, EntitySpawnReason.COMMAND);
        if (entity == null) {
            throw new IllegalArgumentException("Cannot summon " + id);
        }
        entity.absSnapTo(at.x, at.y, at.z, entity.getYRot(), 0.0F);
        if (entity instanceof Mob mob) {
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), EntitySpawnReason.COMMAND, null);
        }
        if (!level.addFreshEntity(entity)) {
            out.println("[summon] refused by the level");
            return;
        }
        out.println("[summon] " + describe(entity));
    }

    private void setblock(String[] a) {
        BlockPos pos = pos(a, 1);
        Identifier id = id(a[4]);
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            throw new IllegalArgumentException("Unknown block " + id);
        }
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        player().level().setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        out.println("[setblock] " + pos.toShortString() + " " + player().level().getBlockState(pos));
    }

    private void teleport(String[] a) {
        int i = 1;
        ServerLevel level = player().serverLevel();
        if (a.length == 5 || a.length == 7) {
            level = server.getLevel(ResourceKey.create(Registries.DIMENSION, id(a[1])));
            if (level == null) {
                throw new IllegalArgumentException("Unknown dimension " + a[1]);
            }
            i = 2;
        }
        float yaw = a.length > i + 4 ? Float.parseFloat(a[i + 3]) : player().getYRot();
        float pitch = a.length > i + 4 ? Float.parseFloat(a[i + 4]) : player().getXRot();
        player().teleportTo(level, Double.parseDouble(a[i]), Double.parseDouble(a[i + 1]), Double.parseDouble(a[i + 2]),
                Set.of(), yaw, pitch, false);
        out.println("[tp] " + level.dimension().location() + " " + describe(player()));
    }

    private void gamemode(String mode) {
        player().setGameMode(GameType.valueOf(mode.toUpperCase(Locale.ROOT)));
        out.println("[gamemode] " + player().gameMode().name().toLowerCase(Locale.ROOT));
    }

    /** Uses the held item in the air, on the client first and then on the server, as the game does. */
    private void use() {
        Player client = Minecraft.getInstance().player;
        if (client != null) {
            report("client", useItem(client, client.level()));
        }
        report("server", useItem(player(), player().level()));
    }

    private static InteractionResult useItem(Player player, Level level) {
        // Only the main hand is tried here, while the game goes on to the off hand when the main
        // hand's use does not consume the action.
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack)) {
            return InteractionResult.PASS;
        }
        return stack.getItem().use(level, player, InteractionHand.MAIN_HAND);
    }

    /** Uses the held item on the top face of a block: the block's reaction first, then the item's. */
    private void useOn(BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0.0, 0.5, 0.0), Direction.UP, pos, false);
        Player client = Minecraft.getInstance().player;
        if (client != null) {
            report("client", useItemOn(client, client.level(), hit));
        }
        report("server", useItemOn(player(), player().level(), hit));
    }

    private static InteractionResult useItemOn(Player player, Level level, BlockHitResult hit) {
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean bypass = player.isShiftKeyDown() && (!stack.isEmpty() || !player.getOffhandItem().isEmpty());
        if (!bypass) {
            InteractionResult result = state.useItemOn(stack, level, player, InteractionHand.MAIN_HAND, hit);
            if (result.consumesAction()) {
                return result;
            }
            if (result == InteractionResult.TRY_WITH_EMPTY_HAND) {
                InteractionResult empty = state.useWithoutItem(level, player, hit);
                if (empty.consumesAction()) {
                    return empty;
                }
            }
        }
        if (stack.isEmpty() || player.getCooldowns().isOnCooldown(stack)) {
            return InteractionResult.PASS;
        }
        return stack.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    /** Right-clicks an entity: the entity's own reaction, then the held item's. */
    private void interact(Entity target) {
        Player client = Minecraft.getInstance().player;
        if (client != null) {
            report("client", interactOn(client, target));
        }
        report("server", interactOn(player(), target));
    }

    private static InteractionResult interactOn(Player player, Entity target) {
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        // The client view shares the server's entity objects, so only the server side runs the entity's own reaction.
        if (target instanceof Mob mob && !player.level().isClientSide()) {
            InteractionResult result = mob.interact(player, InteractionHand.MAIN_HAND);
            if (result.consumesAction()) {
                return result;
            }
        }
        if (!stack.isEmpty() && target instanceof LivingEntity living) {
            return stack.getItem().interactLivingEntity(stack, player, living, InteractionHand.MAIN_HAND);
        }
        return InteractionResult.PASS;
    }

    private void report(String side, InteractionResult result) {
        out.println("[" + side + "] " + result.name().toLowerCase(Locale.ROOT));
    }

    /** Breaks a block as the player: BreakBlockEvent first, then the block goes, with drops outside creative. */
    private void breakBlock(BlockPos pos) {
        ServerLevel level = player().serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            out.println("[break] nothing at " + pos.toShortString());
            return;
        }
        if (NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, pos, state, player())).isCanceled()) {
            out.println("[break] cancelled");
            return;
        }
        // Breaking skips the game's survival steps, such as the mining time and the tool's
        // durability loss, and the block goes at once through destroyBlock.
        level.destroyBlock(pos, !player().isCreative(), player());
        out.println("[break] " + state + " at " + pos.toShortString());
    }

    private Entity entity(String idText) {
        Entity entity = player().level().getEntity(Integer.parseInt(idText));
        if (entity == null) {
            throw new IllegalArgumentException("No entity with id " + idText);
        }
        return entity;
    }

    private void entities(double radius) {
        ServerPlayer p = player();
        List<Entity> near = p.level().getAllEntities().stream()
                .filter(e -> e != p && e.distanceToSqr(p) <= radius * radius)
                .sorted(Comparator.comparingDouble(e -> e.distanceToSqr(p)))
                .toList();
        out.println("[entities] " + near.size() + " within " + radius);
        for (Entity entity : near) {
            out.println("  " + describe(entity));
        }
    }

    static String describe(Entity entity) {
        StringBuilder text = new StringBuilder()
                .append('#').append(entity.getId()).append(' ')
                .append(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()))
                .append(String.format(Locale.ROOT, " at %.1f %.1f %.1f", entity.getX(), entity.getY(), entity.getZ()));
        if (entity instanceof ItemEntity item) {
            text.append(' ').append(item.getItem());
        }
        if (entity instanceof LivingEntity living) {
            text.append(String.format(Locale.ROOT, " health %.1f/%.1f", living.getHealth(), living.getMaxHealth()));
            if (living.isBaby()) {
                text.append(" baby");
            }
            if (living.isDeadOrDying()) {
                text.append(" dead");
            }
        }
        return text.toString();
    }

    private void inventory() {
        List<ItemStack> items = player().getInventory().getNonEquipmentItems();
        for (int slot = 0; slot < items.size(); slot++) {
            if (!items.get(slot).isEmpty()) {
                out.println("  slot " + slot + ": " + items.get(slot).getCount() + " x " + items.get(slot).getHoverName().getString());
            }
        }
    }

    private void creative() {
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            List<ItemStack> items = tab.listItems();
            out.println("[tab] " + BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab) + " \"" + tab.getDisplayName().getString()
                    + "\" (" + items.size() + " items)");
            for (ItemStack item : items) {
                Item it = item.getItem();
                out.println("  " + BuiltInRegistries.ITEM.getKey(it) + " \"" + item.getHoverName().getString() + "\"");
            }
        }
    }
}
