// Stand-in for NeoForge's packet sender: payloads go through their stream codec and on to the other side's handler in this process.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PacketDistributor {
    private static final int LOG_SIZE = 64;
    private static final Map<Identifier, Channel<?>> TO_CLIENT = new HashMap<>();
    private static final Map<Identifier, Channel<?>> TO_SERVER = new HashMap<>();
    private static final Deque<CustomPacketPayload> CLIENT_LOG = new ArrayDeque<>();
    private static final Deque<CustomPacketPayload> SERVER_LOG = new ArrayDeque<>();
    private static final Map<Identifier, Integer> COUNTS = new LinkedHashMap<>();

    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Player local = Minecraft.getInstance().player;
        // The one client in this process is the joined player's (before it has its local player, it is joining).
        if (local != null && !local.getUUID().equals(player.getUUID())) {
            return;
        }
        deliver(TO_CLIENT, payload, CLIENT_LOG, () -> Minecraft.getInstance().player);
    }

    /** Stand-in entry point for the client's sender: the payload goes to the joined server player's side. */
    public static void deliverToServer(CustomPacketPayload payload) {
        MinecraftServer server = MinecraftServer.current();
        if (server == null || server.getPlayerList().getPlayers().isEmpty()) {
            return;
        }
        ServerPlayer sender = server.getPlayerList().getPlayers().getFirst();
        deliver(TO_SERVER, payload, SERVER_LOG, () -> sender);
    }

    /** Stand-in entry point for the registrar. */
    public static <T extends CustomPacketPayload> void addChannel(boolean toClient, String version,
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Map<Identifier, Channel<?>> channels = toClient ? TO_CLIENT : TO_SERVER;
        if (channels.putIfAbsent(type.id(), new Channel<>(version, codec, handler)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " registered twice");
        }
    }

    /** Stand-in log: the last payloads (as decoded) handed to the client, oldest first. */
    public static synchronized List<CustomPacketPayload> deliveredToClient() {
        return new ArrayList<>(CLIENT_LOG);
    }

    /** Stand-in log: the last payloads (as decoded) handed to the server, oldest first. */
    public static synchronized List<CustomPacketPayload> deliveredToServer() {
        return new ArrayList<>(SERVER_LOG);
    }

    /** Stand-in log: how many payloads of this type have been delivered, both ways. */
    public static synchronized int deliveredCount(Identifier type) {
        return COUNTS.getOrDefault(type, 0);
    }

    public static synchronized void clearLog() {
        CLIENT_LOG.clear();
        SERVER_LOG.clear();
        COUNTS.clear();
    }

    private static void deliver(Map<Identifier, Channel<?>> channels, CustomPacketPayload payload,
                                Deque<CustomPacketPayload> log, Supplier<Player> receiver) {
        Identifier id = payload.type().id();
        Channel<?> channel = channels.get(id);
        if (channel == null) {
            throw new IllegalStateException("Payload " + id + " is not registered for this direction");
        }
        CustomPacketPayload received = channel.transmit(payload);
        synchronized (PacketDistributor.class) {
            log.addLast(received);
            if (log.size() > LOG_SIZE) {
                log.removeFirst();
            }
            COUNTS.merge(id, 1, Integer::sum);
        }
        Context context = new Context(receiver.get());
        channel.handle(received, context);
        context.runQueued();
    }

    private record Channel<T extends CustomPacketPayload>(String version, StreamCodec<? super FriendlyByteBuf, T> codec,
                                                          IPayloadHandler<T> handler) {
        /** Encodes into a fresh buffer and decodes a new payload back out, which must use every byte. */
        @SuppressWarnings("unchecked")
        T transmit(CustomPacketPayload payload) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            codec.encode(buf, (T) payload);
            T decoded = codec.decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes()
                        + " unread bytes");
            }
            return decoded;
        }

        @SuppressWarnings("unchecked")
        void handle(CustomPacketPayload payload, IPayloadContext context) {
            handler.handle((T) payload, context);
        }
    }

    private static final class Context implements IPayloadContext {
        private final Player player;
        private final List<Runnable> queued = new ArrayList<>();

        Context(Player player) {
            this.player = player;
        }

        @Override
        public Player player() {
            return player;
        }

        @Override
        public void enqueueWork(Runnable task) {
            queued.add(task);
        }

        void runQueued() {
            for (int i = 0; i < queued.size(); i++) {
                queued.get(i).run();
            }
        }
    }
}
