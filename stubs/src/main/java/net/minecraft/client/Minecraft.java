// Stand-in for Minecraft's client: a headless view of the joined player's level, drawing one recorded frame per tick.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * A headless client that mirrors a joined server player's level directly instead of over a
 * network, and draws one recorded frame after each tick, where the game draws frames independently
 * of ticks at varying partial ticks.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /** Frames are drawn right after a tick, with entities at their end-of-tick positions. */
    private static final float PARTIAL_TICK = 1.0F;
    private static final double FOV = 70.0;

    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final Font font = new Font();
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    private final Window window = new Window(1920, 1080, 3);
    private final DeltaTracker deltaTracker = new DeltaTracker(PARTIAL_TICK);
    private Map<EntityType<?>, EntityRenderer<?, ?>> renderers;
    private ServerPlayer serverPlayer;
    private FrameRecord lastFrame;
    private long frames;
    private double mouseX = -1.0;
    private double mouseY = -1.0;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public ResourceManager getResourceManager() {
        return ResourceManager.ASSETS;
    }

    public Window getWindow() {
        return window;
    }

    /** Closes the open screen, if any, then opens the new one (null for none) at the window's GUI size. */
    public void setScreen(Screen newScreen) {
        // Null simply leaves no screen open; the game instead opens the title screen when there is
        // no level, or the death screen for a dead player.
        if (screen != null) {
            screen.removed();
        }
        screen = newScreen;
        if (newScreen != null) {
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    // ---- stand-in entry points (called by the console and the server loop) ----

    /** Joins the client to this server player: builds the client level and the local player. */
    public void join(ServerPlayer joined) {
        serverPlayer = joined;
        if (renderers == null) {
            renderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context());
        }
        syncWorld();
    }

    /** One client tick, then one frame: called by the server loop once per server tick. */
    public void clientTick() {
        if (serverPlayer == null) {
            return;
        }
        syncWorld();
        level.tickWeather();
        if (screen != null) {
            screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        renderFrame();
    }

    /** The level change sent to this player (the game's respawn packet), handled before any later packet. */
    public void changeLevel(ServerPlayer changed) {
        if (changed == serverPlayer) {
            syncWorld();
        }
    }

    /** Leaves the world: posts the logging-out event and drops the level, player and screen. */
    public void disconnect() {
        if (serverPlayer == null) {
            return;
        }
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        setScreen(null);
        serverPlayer = null;
        level = null;
        player = null;
    }

    public String describeFrame() {
        return lastFrame == null ? "no frame drawn yet\n" : lastFrame.describe();
    }

    /** The open screen's title, text and buttons, drawn afresh. */
    public String describeScreen() {
        if (screen == null) {
            return "no screen open\n";
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, (int) mouseX, (int) mouseY, PARTIAL_TICK);
        StringBuilder out = new StringBuilder("screen " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\" "
                + screen.width + "x" + screen.height + "\n");
        out.append(graphics.describe());
        for (Button button : screen.buttons()) {
            out.append(String.format("button \"%s\" at %d,%d size %dx%d%n", button.getMessage().getString(),
                    button.getX(), button.getY(), button.getWidth(), button.getHeight()));
        }
        return out.toString();
    }

    /**
     * Left-clicks the open screen at "x y", or at the centre of the button whose text matches, or else at the
     * start of the drawn text that matches (case-insensitive, exact match first, then containment).
     */
    public boolean click(String target) {
        if (screen == null) {
            return false;
        }
        double[] at = clickPoint(target.trim());
        if (at == null) {
            return false;
        }
        mouseX = at[0];
        mouseY = at[1];
        return screen.mouseClicked(new MouseButtonEvent(at[0], at[1], 0), false);
    }

    /** Scrolls the mouse wheel over the screen's centre (positive scrolls up). */
    public boolean scroll(double amount) {
        if (screen == null) {
            return false;
        }
        return screen.mouseScrolled(screen.width / 2.0, screen.height / 2.0, 0.0, amount);
    }

    /** Keys the stand-in knows: "escape" closes the open screen, "f1" toggles the GUI. */
    public boolean key(String key) {
        switch (key.trim().toLowerCase()) {
            case "escape", "esc" -> {
                if (screen == null) {
                    return false;
                }
                screen.onClose();
                return true;
            }
            case "f1" -> {
                options.hideGui = !options.hideGui;
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    // ---- internals ----

    private void syncWorld() {
        ServerLevel serverLevel = serverPlayer.serverLevel();
        // The client level and local player are rebuilt only when the server player's level
        // changes; otherwise the existing local player copies the server player's state, so no
        // packets are exchanged.
        if (level == null || level.serverLevel() != serverLevel) {
            level = new ClientLevel(serverLevel);
            player = new LocalPlayer(level, serverPlayer);
        }
        player.mirror(serverPlayer);
    }

    private double[] clickPoint(String target) {
        String[] parts = target.split("\\s+");
        if (parts.length == 2) {
            try {
                return new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
            } catch (NumberFormatException notCoordinates) {
                // Not two numbers: treat as text.
            }
        }
        List<Button> buttons = screen.buttons();
        for (boolean exact : new boolean[] {true, false}) {
            for (Button button : buttons) {
                if (matches(button.getMessage().getString(), target, exact)) {
                    return new double[] {button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0};
                }
            }
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, (int) mouseX, (int) mouseY, PARTIAL_TICK);
        for (boolean exact : new boolean[] {true, false}) {
            for (GuiGraphicsExtractor.Text text : graphics.texts()) {
                if (matches(text.text(), target, exact)) {
                    return new double[] {text.x() + 1.0, text.y() + 1.0};
                }
            }
        }
        return null;
    }

    private static boolean matches(String shown, String target, boolean exact) {
        return exact ? shown.equalsIgnoreCase(target) : shown.toLowerCase().contains(target.toLowerCase());
    }

    private void renderFrame() {
        // Each stage runs guarded, so an exception from a handler becomes a note in the frame
        // instead of stopping the tick; the finally keeps the frame as the last one even if code
        // outside the guards throws.
        FrameRecord frame = new FrameRecord("frame " + (++frames) + " game time " + level.getGameTime() + " "
                + level.dimension().location() + " partial tick " + PARTIAL_TICK);
        FrameRecord.begin(frame);
        try {
            Vec3 eye = player.getEyePosition(PARTIAL_TICK);
            ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(PARTIAL_TICK, player.getYRot(), player.getXRot(), 0.0F);
            guarded("camera", () -> NeoForge.EVENT_BUS.post(angles));
            Camera camera = gameRenderer.getMainCamera();
            camera.setup(eye, angles.getYaw(), angles.getPitch(), angles.getRoll());
            frame.origin(camera.position().x, camera.position().y, camera.position().z);
            frame.camera(String.format("at %.2f %.2f %.2f yaw %.2f pitch %.2f roll %.2f", eye.x, eye.y, eye.z,
                    camera.yRot(), camera.xRot(), camera.roll()));
            guarded("entities", () -> renderEntities(camera));
            guarded("after level", () -> NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterLevel(new PoseStack())));
            frame.weather(String.format("rain %.3f thunder %.3f", level.getRainLevel(PARTIAL_TICK), level.getThunderLevel(PARTIAL_TICK)));
            GuiGraphicsExtractor hud = new GuiGraphicsExtractor();
            guarded("gui", () -> NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(hud, deltaTracker)));
            frame.hud(hud.describe());
            if (screen != null) {
                GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
                Screen drawn = screen;
                guarded("screen", () -> drawn.extractRenderState(graphics, (int) mouseX, (int) mouseY, PARTIAL_TICK));
                frame.screen(graphics.describe());
            }
        } finally {
            FrameRecord.end();
            lastFrame = frame;
        }
    }

    /** Captures every visible entity's render state first, then submits them all, then runs the submitted geometry. */
    private void renderEntities(Camera camera) {
        Vec3 cam = camera.position();
        Frustum frustum = new Frustum(cam, camera.lookVector(), FOV, window.getGuiScaledWidth() / (double) window.getGuiScaledHeight());
        List<Runnable> submissions = new ArrayList<>();
        SubmitNodeCollector collector = new SubmitNodeCollector();
        CameraRenderState cameraState = new CameraRenderState();
        cameraState.pos = cam;
        int culled = 0;
        for (Entity entity : level.entitiesForRendering()) {
            EntityRenderer<?, ?> renderer = renderers.get(entity.getType());
            // The joined player itself is skipped, as in first-person view, where the game does
            // not draw the camera entity.
            if (renderer == null || entity == serverPlayer) {
                continue;
            }
            try {
                Runnable submit = capture(renderer, entity, frustum, cam, collector, cameraState);
                if (submit == null) {
                    culled++;
                } else {
                    submissions.add(submit);
                }
            } catch (RuntimeException exception) {
                FrameRecord.note("capture of entity " + entity.getId() + " threw " + exception);
            }
        }
        // All render states are captured before any submit, so every entity's state reflects the
        // same moment before geometry is produced.
        for (Runnable submit : submissions) {
            guarded("submit", submit);
        }
        collector.flush();
        if (culled > 0) {
            FrameRecord.note(culled + " entities outside the view");
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Entity, S extends EntityRenderState> Runnable capture(EntityRenderer<?, ?> raw, Entity entity, Frustum frustum,
            Vec3 cam, SubmitNodeCollector collector, CameraRenderState cameraState) {
        EntityRenderer<T, S> renderer = (EntityRenderer<T, S>) raw;
        T typed = (T) entity;
        if (!renderer.shouldRender(typed, frustum, cam.x, cam.y, cam.z)) {
            return null;
        }
        S state = renderer.createRenderState(typed, PARTIAL_TICK);
        return () -> {
            PoseStack poseStack = new PoseStack();
            poseStack.translate(state.x - cam.x, state.y - cam.y, state.z - cam.z);
            renderer.submit(state, poseStack, collector, cameraState);
        };
    }

    private static void guarded(String stage, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException exception) {
            FrameRecord.note(stage + " threw " + exception);
        }
    }
}
