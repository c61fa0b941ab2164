// Stand-in for Minecraft's integrated server: levels, the joined player, commands, reload listeners and the tick loop.
package net.minecraft.server;

import java.io.PrintStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.TerrainGenerator;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private static MinecraftServer current;

    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final GameRules gameRules = new GameRules();
    private Commands commands;
    private final PrintStream out;
    private final long seed;
    private Difficulty difficulty = Difficulty.NORMAL;
    private int tickCount;
    private ServerPlayer player;
    private boolean stopped;

    private MinecraftServer(PrintStream out, long seed) {
        this.out = out;
        this.seed = seed;
    }

    /** Loads the mod (once per process), makes the levels, runs reload listeners and commands, and joins one player. */
    public static MinecraftServer start(PrintStream out, long seed) {
        ModLoader.load();
        MinecraftServer server = new MinecraftServer(out, seed);
        current = server;
        server.createLevels();
        server.loadDataPacksAndCommands();
        server.joinPlayer("Player");
        return server;
    }

    private void loadDataPacksAndCommands() {
        AddServerReloadListenersEvent reload = NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent());
        reload.getListeners().forEach(PreparableReloadListener::reloadFromClasspath);
        commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    @Nullable
    public static MinecraftServer current() {
        return current;
    }

    private void createLevels() {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, TerrainGenerator.OVERWORLD));
        for (Map.Entry<Identifier, Resource> entry : ResourceManager.DATA
                .listResources("dimension", id -> id.getPath().endsWith(".json")).entrySet()) {
            Identifier file = entry.getKey();
            Identifier id = Identifier.fromNamespaceAndPath(file.getNamespace(),
                    file.getPath().substring("dimension/".length(), file.getPath().length() - ".json".length()));
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
            levels.put(key, new ServerLevel(this, key, generatorFor(entry.getValue())));
        }
    }

    /** A dimension file names noise settings; only their sea level is read: an ocean down to 56 below it. */
    private static TerrainGenerator generatorFor(Resource dimension) {
        int seaLevel = 63;
        try (Reader reader = dimension.openAsReader()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            JsonElement settings = json.getAsJsonObject("generator").get("settings");
            if (settings != null && settings.isJsonPrimitive()) {
                Identifier settingsId = Identifier.parse(settings.getAsString());
                Identifier file = Identifier.fromNamespaceAndPath(settingsId.getNamespace(),
                        "worldgen/noise_settings/" + settingsId.getPath() + ".json");
                try (Reader settingsReader = ResourceManager.DATA.openAsReader(file)) {
                    seaLevel = JsonParser.parseReader(settingsReader).getAsJsonObject().get("sea_level").getAsInt();
                }
            } else if (settings != null && settings.isJsonObject()) {
                seaLevel = settings.getAsJsonObject().get("sea_level").getAsInt();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Unreadable dimension " + dimension, e);
        }
        // The height range is fixed at -64 to 319 for every dimension here, while the game reads
        // it from each dimension's type.
        return new TerrainGenerator(-64, 319, seaLevel, 0, 56, Biome.DEEP_OCEAN);
    }

    private void joinPlayer(String name) {
        ServerLevel overworld = overworld();
        player = new ServerPlayer(this, overworld, name);
        overworld.getChunk(0, 0);
        int y = overworld.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0);
        player.absSnapTo(0.5, y, 0.5, 0.0F, 0.0F);
        playerList.getPlayers().add(player);
        placePlayer(overworld);
    }

    /** The player enters the level where it stands, the client joins and the data packs are synced to it. */
    private void placePlayer(ServerLevel level) {
        level.addPlayer(player);
        Minecraft.getInstance().join(player);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(playerList, player));
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public Commands getCommands() {
        return commands;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public long getSeed() {
        return seed;
    }

    public int getTickCount() {
        return tickCount;
    }

    public void print(String line) {
        out.println(line);
    }

    /** One game tick: the server's events and levels, then one client frame. */
    public void tick() {
        // Each server tick here runs one client tick right after it on the same thread, so the two
        // stay in step, while in the game the client and the integrated server tick on their own
        // threads.
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : List.copyOf(levels.values())) {
            level.tick();
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        Minecraft.getInstance().clientTick();
    }

    public CommandSourceStack createCommandSourceStack(ServerPlayer source) {
        // Every player command here runs at permission level 4, whatever the player's op status,
        // while the game sets the level from that status.
        return new CommandSourceStack(this, source.serverLevel(), source.position(), source, 4, this::print);
    }

    /** Runs a command as the player; the dispatcher's result, or its error. */
    public int runCommand(String command) throws CommandSyntaxException {
        return commands.getDispatcher().execute(command, createCommandSourceStack(player));
    }

    public CommandSourceStack createServerSource() {
        return new CommandSourceStack(this, overworld(), Vec3.ZERO, null, 4, this::print);
    }

    /**
     * Saves and quits the world and opens it again, as the game does: the player leaves, every level saves and
     * closes, the server stops; the data packs and commands load anew, every level opens from its save, and the
     * player comes back where it stood.
     */
    public void restart() {
        Minecraft.getInstance().disconnect();
        player.serverLevel().removePlayerImmediately(player);
        levels.values().forEach(ServerLevel::close);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        loadDataPacksAndCommands();
        // Levels come back from their saved form on this same server object, while the game builds
        // a new server when a world is opened again.
        levels.replaceAll((key, level) -> level.reopen());
        placePlayer(levels.get(player.level().dimension()));
    }

    public void stop() {
        if (!stopped) {
            stopped = true;
            Minecraft.getInstance().disconnect();
            // Stopping here saves no level and posts only ServerStoppedEvent, with no
            // ServerStoppingEvent before it as in the game's shutdown.
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
            if (current == this) {
                current = null;
            }
        }
    }
}
