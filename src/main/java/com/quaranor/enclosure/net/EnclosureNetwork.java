package com.quaranor.enclosure.net;

import com.quaranor.enclosure.Enclosures;
import com.quaranor.enclosure.blueprint.Blueprint;
import com.quaranor.enclosure.blueprint.BlueprintPlacement;
import com.quaranor.enclosure.blueprint.Blueprints;
import com.quaranor.enclosure.client.ClientEnclosureHooks;
import com.quaranor.enclosure.construction.ConstructionManager;
import com.quaranor.enclosure.core.EnclosureData;
import com.quaranor.enclosure.core.EnclosureManager;
import com.quaranor.enclosure.core.InteriorMask;
import com.quaranor.enclosure.fence.Barrier;
import com.quaranor.enclosure.item.BlueprintPlannerItem;
import com.quaranor.enclosure.registry.EnclosureSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * All packets of the enclosure mod.
 *
 * <p>All packet payloads and handlers live here so that every wire format is obvious at a
 * glance, and registration is a single declarative point.
 *
 * <h2>Boundary overlay</h2>
 * The {@link OverlayPacket} ships the boundary positions near the player, capped at
 * {@link #MAX_OVERLAY_SEGMENTS}, together with the enclosure's summary data.</p>
 */
public final class EnclosureNetwork {

    private static final String VERSION = "1";

    /** Hard cap on boundary positions one overlay packet may carry (bounds packet size). */
    public static final int MAX_OVERLAY_SEGMENTS = 4096;

    /** Radius (blocks) around the player within which boundary positions are sent. */
    public static final int OVERLAY_RADIUS = 96;

    /** Squared maximum distance between the player and the controller for a terminal refresh. */
    private static final double MAX_INTERACT_DISTANCE_SQR = 64.0;

    private EnclosureNetwork() {}

    @EventBusSubscriber(modid = "extinction_echoes")
    public static final class Setup {

        @SubscribeEvent
        public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
            // Both sides register under the same version string; change VERSION whenever any
            // encode/decode pair below changes its layout.
            final PayloadRegistrar registrar = event.registrar(VERSION);

            registrar.playToClient(TerminalPacket.TYPE, TerminalPacket.CODEC, (p, ctx) -> TerminalPacket.handle(p, ctx));
            registrar.playToClient(OverlayPacket.TYPE, OverlayPacket.CODEC, (p, ctx) -> OverlayPacket.handle(p, ctx));
            registrar.playToServer(RequestPacket.TYPE, RequestPacket.CODEC, (p, ctx) -> RequestPacket.handle(p, ctx));
            registrar.playToClient(BlueprintSyncPacket.TYPE, BlueprintSyncPacket.CODEC,
                    (p, ctx) -> BlueprintSyncPacket.handle(p, ctx));
            registrar.playToServer(BlueprintPlacePacket.TYPE, BlueprintPlacePacket.CODEC,
                    (p, ctx) -> BlueprintPlacePacket.handle(p, ctx));
            registrar.playToServer(BlueprintConfigPacket.TYPE, BlueprintConfigPacket.CODEC,
                    (p, ctx) -> BlueprintConfigPacket.handle(p, ctx));
        }

        private Setup() {}
    }

    // -------------------------------------------------------------------- Server-side send helpers

    public static void sendTerminal(ServerPlayer player, EnclosureSnapshot snapshot, BlockPos source) {
        PacketDistributor.sendToPlayer(player, new TerminalPacket(source, snapshot));
    }

    public static void sendOverlay(ServerPlayer player, EnclosureData data) {
        PacketDistributor.sendToPlayer(player, OverlayPacket.of(player, data));
    }

    public static void sendOverlayCleared(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, OverlayPacket.empty());
    }

    /** Pushes the loaded blueprint registry to one client. */
    public static void sendBlueprints(ServerPlayer player) {
        // The registry values are copied into a fresh list before sending; only the first
        // MAX_BLUEPRINTS in that iteration order go out.
        PacketDistributor.sendToPlayer(player, new BlueprintSyncPacket(new java.util.ArrayList<>(Blueprints.server().values())));
    }

    // -------------------------------------------------------------------------------- Packet types

    /**
     * Full enclosure snapshot for the terminal screen.
     *
     * @param source  block position of the controller the snapshot was taken from.
     * @param snapshot the snapshot itself.
     */
    public record TerminalPacket(BlockPos source, EnclosureSnapshot snapshot) implements CustomPacketPayload {

        public static final Type<TerminalPacket> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("extinction_echoes", "terminal"));
        public static final StreamCodec<FriendlyByteBuf, TerminalPacket> CODEC =
                StreamCodec.of((buf, p) -> encode(p, buf), TerminalPacket::decode);

        @Override
        public Type<TerminalPacket> type() {
            return TYPE;
        }

        /**
         * Field order here is the wire layout and must match decode exactly; the snapshot's own
         * write/read pair continues the stream after the position.
         */
        public static void encode(TerminalPacket p, FriendlyByteBuf buf) {
            buf.writeBlockPos(p.source);
            p.snapshot.write(buf);
        }

        public static TerminalPacket decode(FriendlyByteBuf buf) {
            return new TerminalPacket(buf.readBlockPos(), EnclosureSnapshot.read(buf));
        }

        public static void handle(TerminalPacket p, IPayloadContext ctx) {
            // ClientEnclosureHooks is only touched inside the lambda, so on a dedicated server the
            // client call is skipped entirely.
            ctx.enqueueWork(() -> runWhenClient(() -> ClientEnclosureHooks.openTerminal(p)));
        }
    }

    /**
     * One boundary position carried by an {@link OverlayPacket}, with its condition and kind. Kind is
     * evaluated on the server from the block (gate open/closed, or fence); condition comes from the
     * enclosure data.
     *
     * @param pos       a position on the drawn perimeter.
     * @param condition the enclosure's condition value at this position.
     * @param kind      {@link #KIND_FENCE}, {@link #KIND_GATE_CLOSED} or {@link #KIND_GATE_OPEN}.
     */
    public record Segment(BlockPos pos, int condition, byte kind) {
        public static final byte KIND_FENCE = 0;
        public static final byte KIND_GATE_CLOSED = 1;
        public static final byte KIND_GATE_OPEN = 2;
    }

/**
     * Boundary segments for the client's overlay, plus the enclosure's display number, its status, its
     * interior bounds and area, and whether it is powered.
     */
    public record OverlayPacket(
            boolean active,
    int number,
    EnclosureData.Status status,
    int minX,
    int minZ,
    int maxX,
    int maxZ,
    int area,
            boolean powered,
            List<Segment> segments
    ) implements CustomPacketPayload {

        public static final Type<OverlayPacket> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("extinction_echoes", "overlay"));
        public static final StreamCodec<FriendlyByteBuf, OverlayPacket> CODEC =
                StreamCodec.of((buf, p) -> encode(p, buf), OverlayPacket::decode);

        @Override
        public Type<OverlayPacket> type() {
            return TYPE;
        }

        public static OverlayPacket empty() {
            return new OverlayPacket(false, 0, EnclosureData.Status.INCOMPLETE, 0, 0, 0, 0, 0, false, List.of());
        }

        /**
         * Cast to long so the square cannot overflow int if the radius grows; with 96 this is
         * 9216, and distSqr measures in three dimensions, so height difference counts too.
         */
        public static OverlayPacket of(ServerPlayer player, EnclosureData data) {
            final List<Segment> segments = new ArrayList<>();
            final ServerLevel level = player.level();
            final BlockPos playerPos = player.blockPosition();
            final long radiusSq = (long) OVERLAY_RADIUS * OVERLAY_RADIUS;

            // The cap is checked before the distance filter, so once 4096 segments are collected
            // nothing more is examined; which positions make the cut depends on the iteration
            // order of boundarySnapshot.
            for (BlockPos pos : data.boundarySnapshot()) {
                if (segments.size() >= MAX_OVERLAY_SEGMENTS) {
                    break;
                }
                if (pos.distSqr(playerPos) > radiusSq) {
                    continue;
                }
                // Positions in unloaded chunks are reported as plain fence without reading their
                // block, so a gate there shows as fence until its chunk is loaded.
                int kind = Segment.KIND_FENCE;
                if (level.isLoaded(pos)) {
                    BlockState state = level.getBlockState(pos);
                    Barrier.Gate gate = Barrier.Gate.of(state);
                    if (gate != null) {
                        kind = gate.isOpen(state) ? Segment.KIND_GATE_OPEN : Segment.KIND_GATE_CLOSED;
                    }
                }
                // Only the low 8 bits of the condition survive encoding, so values outside 0–255
                // reach the client changed.
                segments.add(new Segment(pos, data.conditionAt(pos), (byte) kind));
            }
            final InteriorMask interior = data.interior();
            return new OverlayPacket(true, data.displayNumber(), data.status(),
                    interior.minX(), interior.minZ(), interior.maxX(), interior.maxZ(),
                    interior.area(), data.isPowered(), segments);
        }

        /**
         * An inactive packet is just one false boolean; decode turns it back into empty(), so
         * every other field of an inactive packet is never sent.
         */
        public static void encode(OverlayPacket p, FriendlyByteBuf buf) {
            buf.writeBoolean(p.active);
            if (!p.active) {
                return;
            }
            buf.writeVarInt(p.number);
            buf.writeEnum(p.status);
            buf.writeVarInt(p.minX);
            buf.writeVarInt(p.minZ);
            buf.writeVarInt(p.maxX);
            buf.writeVarInt(p.maxZ);
            buf.writeVarInt(p.area);
            buf.writeBoolean(p.powered);
            // The segment count is written as-is; of() keeps it within MAX_OVERLAY_SEGMENTS, which
            // decode also clamps to, so larger lists must not be built by other means.
            buf.writeVarInt(p.segments.size());
            for (Segment seg : p.segments) {
                buf.writeBlockPos(seg.pos);
                // writeByte keeps the low 8 bits; decode masks with 0xFF, so a condition of 200
                // reads back as 200 rather than -56.
                buf.writeByte(seg.condition);
                // Kind is read back signed and unmasked; the three kinds 0–2 round-trip unchanged.
                buf.writeByte(seg.kind);
            }
        }

        public static OverlayPacket decode(FriendlyByteBuf buf) {
            final boolean active = buf.readBoolean();
            if (!active) {
                return empty();
            }
            final int number = buf.readVarInt();
            final EnclosureData.Status status = buf.readEnum(EnclosureData.Status.class);
            final int minX = buf.readVarInt();
            final int minZ = buf.readVarInt();
            final int maxX = buf.readVarInt();
            final int maxZ = buf.readVarInt();
            final int area = buf.readVarInt();
            final boolean powered = buf.readBoolean();
            // A negative or oversized count from the wire is clamped to 0..MAX_OVERLAY_SEGMENTS
            // before sizing the list.
            final int n = Math.min(MAX_OVERLAY_SEGMENTS, Math.max(0, buf.readVarInt()));
            final List<Segment> segments = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                segments.add(new Segment(buf.readBlockPos(), buf.readByte() & 0xFF, buf.readByte()));
            }
            return new OverlayPacket(true, number, status, minX, minZ, maxX, maxZ, area, powered, segments);
        }

        public static void handle(OverlayPacket p, IPayloadContext ctx) {
            ctx.enqueueWork(() -> runWhenClient(() -> ClientEnclosureHooks.acceptOverlay(p)));
        }
    }

    /**
     * Client → server request payload: either a refresh for the user's open terminal, or a request to
     * (re)send the boundary overlay for the enclosure the client is standing in or near.
     *
     * @param kind what to refresh: the open terminal, or the perimeter overlay.
     * @param pos  the controller position the client wants updated (only relevant for
     *             {@link Kind#REFRESH_TERMINAL}); ignored for {@link Kind#REQUEST_OVERLAY}.
     */
    public record RequestPacket(
            Kind kind,
            BlockPos pos
    ) implements CustomPacketPayload {

        public enum Kind { REFRESH_TERMINAL, REQUEST_OVERLAY }

        public static final Type<RequestPacket> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("extinction_echoes", "request"));
        public static final StreamCodec<FriendlyByteBuf, RequestPacket> CODEC =
                StreamCodec.of((buf, p) -> encode(p, buf), RequestPacket::decode);

        @Override
        public Type<RequestPacket> type() {
            return TYPE;
        }

        public static void encode(RequestPacket p, FriendlyByteBuf buf) {
            buf.writeEnum(p.kind);
            buf.writeBlockPos(p.pos);
        }

        public static RequestPacket decode(FriendlyByteBuf buf) {
            return new RequestPacket(buf.readEnum(Kind.class), buf.readBlockPos());
        }

        public static void handle(RequestPacket p, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                // Only server players are served; any other sender is ignored without a reply.
                ServerPlayer player = ctx.player() instanceof ServerPlayer sp ? sp : null;
                if (player == null) {
                    return;
                }
                EnclosureManager mgr = EnclosureManager.get(player.level());
                switch (p.kind) {
                    case REFRESH_TERMINAL -> {
                        // Re-validate reach: a remote packet must not read a controller from other ends
                        // of the world — the player has to be right next to it.
                        if (player.distanceToSqr(p.pos.getX() + 0.5, p.pos.getY() + 0.5, p.pos.getZ() + 0.5)
                                > MAX_INTERACT_DISTANCE_SQR) {
                            return;
                        }
                        EnclosureData data = mgr.enclosureForController(p.pos);
                        if (data == null) {
                            // If the position is not a registered controller, the nearest
                            // enclosure within 12 blocks of it is used; if neither is found no
                            // reply is sent and the client keeps its current view.
                            data = mgr.enclosureNear(p.pos, 12);
                        }
                        if (data != null) {
                            // The requested position is echoed back as the source, even when the
                            // data came from the nearby fallback.
                            sendTerminal(player, EnclosureSnapshot.of(data), p.pos);
                        }
                    }
                    case REQUEST_OVERLAY -> {
                        // Prefer the enclosure the player is literally standing in; otherwise fall back
                        // to the nearest one within a generous radius so the warning still reads.
                        EnclosureData data = mgr.enclosureContaining(player.getX(), player.getZ());
                        // Standing in no enclosure falls back to the nearest within 32 blocks of
                        // the player.
                        if (data == null) {
                            data = mgr.enclosureNear(player.blockPosition(), 32);
                        }
                        if (data == null) {
                            // With no enclosure found, an explicit cleared packet is sent so the
                            // client drops any overlay it still shows.
                            sendOverlayCleared(player);
                        } else {
                            sendOverlay(player, data);
                        }
                    }
                }
            });
        }
    }

    // ------------------------------------------------------------------ Blueprints

    /**
     * Server → client: the blueprint registry. The wire cap of {@link #MAX_BLUEPRINTS} limits how many
     * blueprints one packet carries; any beyond it are not sent.
     */
    public record BlueprintSyncPacket(java.util.List<Blueprint> blueprints) implements CustomPacketPayload {

        public static final Type<BlueprintSyncPacket> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("extinction_echoes", "blueprint_sync"));
        public static final StreamCodec<FriendlyByteBuf, BlueprintSyncPacket> CODEC =
                StreamCodec.of((buf, p) -> encode(p, buf), BlueprintSyncPacket::decode);

        /** Hard cap on blueprints per sync packet (network safety). */
        private static final int MAX_BLUEPRINTS = 256;

        @Override
        public Type<BlueprintSyncPacket> type() {
            return TYPE;
        }

        public static void encode(BlueprintSyncPacket p, FriendlyByteBuf buf) {
            // Encode and decode both clamp to MAX_BLUEPRINTS, so the count written always matches
            // the number of entries that follow.
            final int n = Math.min(MAX_BLUEPRINTS, p.blueprints.size());
            buf.writeVarInt(n);
            for (int i = 0; i < n; i++) {
                p.blueprints.get(i).write(buf);
            }
        }

        public static BlueprintSyncPacket decode(FriendlyByteBuf buf) {
            // A negative count from the wire becomes zero rather than reaching the list
            // constructor.
            final int n = Math.min(MAX_BLUEPRINTS, Math.max(0, buf.readVarInt()));
            final java.util.List<Blueprint> list = new java.util.ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                list.add(Blueprint.read(buf));
            }
            return new BlueprintSyncPacket(list);
        }

        public static void handle(BlueprintSyncPacket p, IPayloadContext ctx) {
            ctx.enqueueWork(() -> runWhenClient(() -> ClientEnclosureHooks.acceptBlueprints(p)));
        }
    }

    /** Client → server: place a blueprint at an anchor with a rotation/mirror. */
    public record BlueprintPlacePacket(
            Identifier blueprint,
            BlockPos anchor,
            Rotation rotation,
            boolean mirror
    ) implements CustomPacketPayload {

        public static final Type<BlueprintPlacePacket> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("extinction_echoes", "blueprint_place"));
        public static final StreamCodec<FriendlyByteBuf, BlueprintPlacePacket> CODEC =
                StreamCodec.of((buf, p) -> encode(p, buf), BlueprintPlacePacket::decode);

        /** Squared maximum distance between the player and the anchor. */
        private static final double MAX_PLACE_DISTANCE_SQR = 32 * 32;

        @Override
        public Type<BlueprintPlacePacket> type() {
            return TYPE;
        }

        public static void encode(BlueprintPlacePacket p, FriendlyByteBuf buf) {
            buf.writeIdentifier(p.blueprint);
            buf.writeBlockPos(p.anchor);
            buf.writeEnum(p.rotation);
            buf.writeBoolean(p.mirror);
        }

        public static BlueprintPlacePacket decode(FriendlyByteBuf buf) {
            return new BlueprintPlacePacket(buf.readIdentifier(), buf.readBlockPos(),
                    buf.readEnum(Rotation.class), buf.readBoolean());
        }

        public static void handle(BlueprintPlacePacket p, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.player() instanceof ServerPlayer sp ? sp : null;
                if (player == null) {
                    return;
                }
                // Never trust the client: the blueprint must be known to the server, and the
                // anchor must be within reach of the player who sent it.
                if (player.distanceToSqr(p.anchor.getX() + 0.5, p.anchor.getY() + 0.5, p.anchor.getZ() + 0.5)
                        > MAX_PLACE_DISTANCE_SQR) {
                    return;
                }
                Blueprint blueprint = Blueprints.server().get(p.blueprint);
                if (blueprint == null) {
                    return;
                }
                ServerLevel level = player.level();
                if (!level.mayInteract(player, p.anchor)) {
                    player.sendSystemMessage(BlueprintPlacement.Problem.BLOCKED.message());
                    return;
                }
                // The plan is computed before any feedback, so a rejected placement plays no sound
                // and changes no blocks.
                BlueprintPlacement.Plan plan = BlueprintPlacement.compute(level, blueprint, p.anchor, p.rotation, p.mirror, player);
                if (!plan.ok()) {
                    player.sendSystemMessage(plan.problem().message());
                    return;
                }
                // Motor sound as placement feedback.
                level.playSound(null, p.anchor, EnclosureSounds.GATE_MOTOR,
                        SoundSource.BLOCKS, 0.8F, 1.1F);
                // Procedural blueprints go to the ConstructionManager; a null result from begin is
                // reported as too large, and the success message counts planned blocks rather than
                // placed ones.
                if (blueprint.isProcedural()) {
                    // Procedural blueprints are built gradually by the ConstructionManager instead of
                    // being placed at once.
                    if (ConstructionManager.get(level)
                            .begin(level, blueprint, plan, p.anchor, p.rotation, p.mirror, player) == null) {
                        player.sendSystemMessage(BlueprintPlacement.Problem.TOO_LARGE.message());
                        return;
                    }
                    player.sendSystemMessage(Component.translatable(
                            Enclosures.tk("blueprint.construction_started"), blueprint.displayName(), plan.blocks().size()));
                    return;
                }
                // The direct path reports the number of blocks apply actually placed, which may
                // differ from the plan size.
                int placed = BlueprintPlacement.apply(level, player, plan);
                player.sendSystemMessage(Component.translatable(
                        Enclosures.tk("blueprint.placed"), blueprint.displayName(), placed));
            });
        }
    }

    // ------------------------------------------------------------------ Planner UI state

    /**
     * Client → server: stores the chosen blueprint, rotation and mirror on the planner item held in the
     * given hand, provided the blueprint is known to the server.
     */
    public record BlueprintConfigPacket(
            Identifier blueprint,
            Rotation rotation,
            boolean mirror,
            InteractionHand hand
    ) implements CustomPacketPayload {

        public static final Type<BlueprintConfigPacket> TYPE =
                new Type<>(Identifier.fromNamespaceAndPath("extinction_echoes", "blueprint_config"));
        public static final StreamCodec<FriendlyByteBuf, BlueprintConfigPacket> CODEC =
                StreamCodec.of((buf, p) -> encode(p, buf), BlueprintConfigPacket::decode);

        @Override
        public Type<BlueprintConfigPacket> type() {
            return TYPE;
        }

        public static void encode(BlueprintConfigPacket p, FriendlyByteBuf buf) {
            buf.writeIdentifier(p.blueprint);
            buf.writeEnum(p.rotation);
            buf.writeBoolean(p.mirror);
            buf.writeEnum(p.hand);
        }

        public static BlueprintConfigPacket decode(FriendlyByteBuf buf) {
            return new BlueprintConfigPacket(buf.readIdentifier(), buf.readEnum(Rotation.class),
                    buf.readBoolean(), buf.readEnum(InteractionHand.class));
        }

        public static void handle(BlueprintConfigPacket p, IPayloadContext ctx) {
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.player() instanceof ServerPlayer sp ? sp : null;
                // An unknown blueprint id is dropped without a message, so the item keeps its
                // previous selection.
                if (player == null || !Blueprints.server().containsKey(p.blueprint)) {
                    return;
                }
                // The hand comes from the client, so the stack is re-checked to be a planner
                // before anything is written to it.
                ItemStack stack = player.getItemInHand(p.hand);
                if (!(stack.getItem() instanceof BlueprintPlannerItem)) {
                    return;
                }
                // All three settings are written together, only after both checks pass, so a
                // rejected packet leaves the item untouched.
                BlueprintPlannerItem.select(stack, p.blueprint);
                BlueprintPlannerItem.setRotation(stack, p.rotation);
                BlueprintPlannerItem.setMirrored(stack, p.mirror);
            });
        }
    }

    /** {@link FMLEnvironment} guard so the same handlers can run on a dedicated server safely. */
    private static void runWhenClient(Runnable client) {
        // Handlers for client-bound packets pass through here so that client-only code runs only
        // in the client distribution.
        if (FMLEnvironment.getDist().isClient()) {
            client.run();
        }
    }
}
