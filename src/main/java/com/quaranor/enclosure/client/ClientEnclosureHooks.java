/*
 * Routes server packets to the terminal screen, the blueprint picker and the client blueprint
 * registry, and caches and draws the tablet overlay. A tick counter advanced in onClientTick
 * stamps each overlay packet on arrival. overlay() drops the cached packet once it is over 100
 * ticks old, and onRenderLevel draws whatever overlay() still returns. onClientTick also clears
 * the cache whenever there is no player or no active tablet is held, and otherwise asks the server
 * for a new overlay on every tick that is a multiple of 20.
 */
package com.quaranor.enclosure.client;

import com.quaranor.enclosure.blueprint.Blueprint;
import com.quaranor.enclosure.blueprint.Blueprints;
import com.quaranor.enclosure.item.ManagementTabletItem;
import com.quaranor.enclosure.net.EnclosureNetwork;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.joml.Matrix4f;

/**
 * Client-only hooks: opening the terminal and blueprint screens,
 * accepting blueprint syncs, and caching and drawing the tablet overlay.
 *
 * While an active tablet is held, the overlay is requested from the
 * server every 20 ticks; a cached overlay older than 100 ticks is
 * dropped.
 */
@EventBusSubscriber(modid = "extinction_echoes", value = Dist.CLIENT)
public final class ClientEnclosureHooks {

    /**
     * With a refresh every 20 ticks and expiry after 100, about five refresh intervals can pass
     * without a reply before the overlay disappears.
     */
    private static final int OVERLAY_REFRESH_TICKS = 20;
    private static final long OVERLAY_EXPIRY_TICKS = 100;
    private static final RenderType OVERLAY_TYPE = RenderTypes.entityTranslucent(
            Identifier.fromNamespaceAndPath("extinction_echoes", "textures/misc/enclosure_overlay.png"));
    /**
     * A dedicated immediate buffer with a 256 * 1024-byte builder, flushed at the end of
     * onRenderLevel.
     */
    private static final MultiBufferSource.BufferSource OVERLAY_BUFFER =
            MultiBufferSource.immediate(new ByteBufferBuilder(256 * 1024));

    /**
     * The last active overlay packet, or null; shared by the tick, packet and render handlers.
     */
    private static @Nullable EnclosureNetwork.OverlayPacket overlay;
    /**
     * The value of clientTick when the overlay arrived, used to work out its age.
     */
    private static long overlayReceivedTick;
    /**
     * Counts every client tick, including ticks without a player.
     */
    private static long clientTick;

    private ClientEnclosureHooks() {
    }

    public static void openTerminal(EnclosureNetwork.TerminalPacket packet) {
        Minecraft minecraft = Minecraft.getInstance();
        // An already open terminal is updated in place rather than replaced with a new screen.
        if (minecraft.screen instanceof EnclosureTerminalScreen open) {
            open.update(packet.snapshot());
            return;
        }
        minecraft.setScreen(new EnclosureTerminalScreen(packet.snapshot(), packet.source()));
    }

    public static void acceptOverlay(EnclosureNetwork.OverlayPacket packet) {
        // An inactive packet clears the cache; in both cases the arrival tick is recorded.
        overlay = packet.active() ? packet : null;
        overlayReceivedTick = clientTick;
    }

    /** Rebuilds the client blueprint registry from the synced list. */
    public static void acceptBlueprints(EnclosureNetwork.BlueprintSyncPacket packet) {
        // LinkedHashMap keeps the packet's order. A repeated id keeps its first position but takes
        // the later blueprint.
        Map<Identifier, Blueprint> byId = new LinkedHashMap<>();
        for (Blueprint bp : packet.blueprints()) {
            byId.put(bp.id(), bp);
        }
        Blueprints.acceptSync(byId);
    }

    /** Open the planner's screen, bound to the hand that holds it. */
    public static void openBlueprintPicker(InteractionHand hand) {
        BlueprintPickerScreen.open(hand);
    }

    public static @Nullable EnclosureNetwork.OverlayPacket overlay() {
        if (overlay == null) {
            return null;
        }
        // Expiry is checked only when the overlay is read. At exactly 100 ticks old it still
        // shows; at 101 it is dropped.
        if (clientTick - overlayReceivedTick > OVERLAY_EXPIRY_TICKS) {
            overlay = null;
        }
        return overlay;
    }

    public static void clearOverlay() {
        overlay = null;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        clientTick++;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            overlay = null;
            return;
        }
        // Putting the tablet away or turning its overlay off clears the cache at once.
        if (!holdingActiveTablet(player)) {
            overlay = null;
            return;
        }
        // Requests go out on multiples of 20, so the first one can come up to 19 ticks after the
        // tablet is taken up. The player's block position is sent with it.
        if (clientTick % OVERLAY_REFRESH_TICKS == 0) {
            ClientPacketDistributor.sendToServer(new EnclosureNetwork.RequestPacket(
                    EnclosureNetwork.RequestPacket.Kind.REQUEST_OVERLAY, player.blockPosition()));
        }
    }

    /**
     * Draws the cached overlay as a flat square over each boundary position: fence from red at
     * condition 0 to green at 100, closed gates blue, open gates amber.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent.AfterLevel e) {
        EnclosureNetwork.OverlayPacket shown = overlay();
        if (shown == null) {
            return;
        }
        // The after-level pose is camera-relative.
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().position();
        Matrix4f pose = e.getPoseStack().last().pose();
        VertexConsumer buffer = OVERLAY_BUFFER.getBuffer(OVERLAY_TYPE);
        for (EnclosureNetwork.Segment segment : shown.segments()) {
            // The clamp keeps both colour channels between 0 and 255, so neither can spill into a
            // neighbouring byte.
            int condition = Mth.clamp(segment.condition(), 0, 100);
            int colour = switch (segment.kind()) {
                case EnclosureNetwork.Segment.KIND_GATE_CLOSED -> 0xA04F8FD1;
                case EnclosureNetwork.Segment.KIND_GATE_OPEN -> 0xA0D1A83F;
                // Fence colour fades from red to green. Condition 30 gives red 255 * 70 / 100 =
                // 178 and green 255 * 30 / 100 = 76, i.e. 0xA0B24C00. Shifts bind more loosely
                // than the arithmetic, so each channel is computed before it is shifted into
                // place.
                default -> 0xA0000000 | 255 * (100 - condition) / 100 << 16 | 255 * condition / 100 << 8;
            };
            // Subtracting the camera position makes the coordinates camera-relative, and y + 1.05
            // places the square just above the block's top face.
            float x = (float) (segment.pos().getX() - camera.x);
            float y = (float) (segment.pos().getY() + 1.05D - camera.y);
            float z = (float) (segment.pos().getZ() - camera.z);
            // The four corners, taken in order around the block's top with matching texture
            // corners, form one horizontal quad.
            overlayVertex(buffer, pose, x, y, z, colour, 0.0F, 0.0F);
            overlayVertex(buffer, pose, x, y, z + 1.0F, colour, 0.0F, 1.0F);
            overlayVertex(buffer, pose, x + 1.0F, y, z + 1.0F, colour, 1.0F, 1.0F);
            overlayVertex(buffer, pose, x + 1.0F, y, z, colour, 1.0F, 0.0F);
        }
        // Flushes the overlay batch immediately, after all segments are queued.
        OVERLAY_BUFFER.endBatch(OVERLAY_TYPE);
    }

    private static void overlayVertex(VertexConsumer buffer, Matrix4f pose, float x, float y, float z, int colour, float u, float v) {
        // An upward normal suits the horizontal quad, and NO_OVERLAY leaves the colour untinted.
        buffer.addVertex(pose, x, y, z)
                .setColor(colour)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(0.0F, 1.0F, 0.0F);
    }

    private static boolean holdingActiveTablet(LocalPlayer player) {
        // An active tablet in either hand is enough.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            if (stack.getItem() instanceof ManagementTabletItem
                    && ManagementTabletItem.isOverlayActive(stack)) {
                return true;
            }
        }
        return false;
    }
}
