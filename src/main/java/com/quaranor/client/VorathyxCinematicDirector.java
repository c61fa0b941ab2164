/*
 * Client-side camera and HUD effects for the Vorathyx encounter, started by network packets and
 * played back against the level's game time. beginIntro and beginImpulse store packet data in
 * static state. Every camera-angle event and GUI render event then turns that state into per-frame
 * views holding elapsed ticks and a 0..1 progress. The camera path adds a focus turn and a shake
 * for the intro, then a clamped sum of wave offsets from the impulses. The GUI path draws
 * letterbox bars and a title for the intro, and one stage-text panel for the most prominent
 * impulse. Entries that have expired or belong to another dimension are removed while frames are
 * built, and clear() drops everything at once.
 */
package com.quaranor.client;

import com.quaranor.entity.VorathyxEntity;
import com.quaranor.network.VorathyxEncounterImpulsePacket;
import com.quaranor.network.VorathyxPresentationPacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix3x2fStack;

public final class VorathyxCinematicDirector {

    private static final Component TITLE = Component.literal("VORATHYX");
    private static final Component SUBTITLE = Component.literal("THE ABYSSAL SENTINEL");

    /**
     * Packet durations shorter than this are raised to 40 ticks, so the progress-based envelopes
     * always have at least that span to play out.
     */
    private static final int MIN_DURATION_TICKS = 40;

    /**
     * Upper bounds, in degrees, on how far the intro focus may turn the view before the focus
     * envelope scales the turn down.
     */
    private static final float MAX_FOCUS_YAW = 38.0F;
    private static final float MAX_FOCUS_PITCH = 22.0F;
    /**
     * Peak amplitudes, in degrees, of the intro shake sines before the impact envelope is applied.
     */
    private static final float MAX_SHAKE_YAW = 0.28F;
    private static final float MAX_SHAKE_PITCH = 0.20F;
    private static final float MAX_ROLL = 0.42F;
    /**
     * beginImpulse evicts the oldest impulses so the list never holds more than this many.
     */
    private static final int MAX_ACTIVE_IMPULSES = 8;
    /**
     * Longer stage text is cut to 71 characters plus an ellipsis, which keeps the result at this
     * length.
     */
    private static final int MAX_STAGE_TEXT_LENGTH = 72;
    /**
     * Per-axis clamps applied after all impulses are summed, so overlapping impulses can't stack
     * past these angles.
     */
    private static final float MAX_IMPULSE_YAW = 1.35F;
    private static final float MAX_IMPULSE_PITCH = 1.00F;
    private static final float MAX_IMPULSE_ROLL = 1.80F;

    /**
     * Only one intro runs at a time; a new presentation packet replaces it. currentFrame nulls it
     * once it expires or the dimension changes.
     */
    @Nullable private static IntroState activeIntro;
    /**
     * Kept in insertion order, so index 0 is the oldest entry and the first to be evicted.
     */
    private static final List<ImpulseState> ACTIVE_IMPULSES = new ArrayList<>(MAX_ACTIVE_IMPULSES);

    private VorathyxCinematicDirector() {}

    /**
     * Does nothing without a loaded level. The stored dimension lets the intro be dropped after a
     * dimension change. Because playback compares the packet's start tick with the level's game
     * time, a late packet starts partway through the intro.
     */
    public static void beginIntro(final VorathyxPresentationPacket packet) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) return;

        activeIntro = new IntroState(
                packet.entityId(),
                packet.startGameTime(),
                Math.max(MIN_DURATION_TICKS, packet.durationTicks()),
                minecraft.level.dimension()
        );
    }

    /**
     * Rejects a null kind, a null or non-finite origin, and non-finite strength. Strength is
     * clamped to 0..2 and duration to 4..200 ticks, so strength 3.5 becomes 2.0 and a duration of
     * 1 becomes 4.
     */
    public static void beginImpulse(final VorathyxEncounterImpulsePacket packet) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || packet.kind() == null || !isFinite(packet.origin())
                || !Float.isFinite(packet.strength())) return;

        final float strength = Mth.clamp(packet.strength(), 0.0F, 2.0F);
        final int duration = Mth.clamp(packet.durationTicks(), 4, 200);
        // An impulse that is already over on arrival is ignored. For example, start 1000 with
        // duration 20 at game time 1025 gives 25 >= 20, so it is dropped. Zero strength is ignored
        // too.
        if (strength <= 0.0F || minecraft.level.getGameTime() - packet.startGameTime() >= duration) {
            return;
        }

        // Drop a duplicate of the same impulse, then evict the oldest entries to stay under the cap.
        ACTIVE_IMPULSES.removeIf(state -> state.entityId == packet.entityId()
                && state.startGameTime == packet.startGameTime()
                && state.kind == packet.kind()
                && state.origin.distanceToSqr(packet.origin()) < 1.0E-6);
        // The >= leaves room for the add below, so the size stays at most 8.
        while (ACTIVE_IMPULSES.size() >= MAX_ACTIVE_IMPULSES) {
            ACTIVE_IMPULSES.remove(0);
        }

        ACTIVE_IMPULSES.add(new ImpulseState(
                packet.entityId(),
                packet.origin(),
                packet.startGameTime(),
                strength,
                duration,
                packet.kind(),
                shortStageText(packet.stageText()),
                minecraft.level.dimension()
        ));
    }

    /**
     * Skipped when there is no level or player, when the player is dying, or while a screen is
     * open. The intro pass runs first and rewrites the event angles; the impulse pass then adds on
     * top of those changed angles.
     */
    public static void applyCamera(final ViewportEvent.ComputeCameraAngles event) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || minecraft.player.isDeadOrDying()
                || minecraft.screen != null) {
            return;
        }

        // May null activeIntro as a side effect when the intro has ended or the dimension changed.
        final IntroFrame intro = currentFrame(minecraft, event.getPartialTick());
        if (intro != null) {
            applyIntroCamera(event, minecraft, intro);
        }
        applyImpulseCamera(event, minecraft, currentImpulseFrames(minecraft, event.getPartialTick()));
    }

    private static void applyIntroCamera(
            final ViewportEvent.ComputeCameraAngles event,
            final Minecraft minecraft,
            final IntroFrame frame
    ) {
        // If the entity can't be found in the client level or is dead, this frame gets no focus or
        // shake, but the intro state stays until its time runs out.
        if (!(minecraft.level.getEntity(frame.state.entityId) instanceof final VorathyxEntity entity)
                || !entity.isAlive()) {
            return;
        }

        final Vec3 cameraPosition = Minecraft.getInstance().gameRenderer.getMainCamera().position();
        final Vec3 toward = entity.getCinematicFocusPoint().subtract(cameraPosition);
        final double horizontalLength = Math.sqrt(toward.x * toward.x + toward.z * toward.z);
        // With the focus point straight above or below the camera, yaw is undefined, so no turn is
        // applied.
        if (horizontalLength < 1.0E-5) return;

        // Minecraft yaw is 0 facing +Z, hence atan2(-x, z). A target straight along +X gives
        // atan2(-1, 0) = -90 degrees.
        final float targetYaw = (float) Math.toDegrees(Math.atan2(-toward.x, toward.z));
        // Minecraft pitch is negative when looking up, so the sign is flipped: a target above the
        // camera yields a negative pitch.
        final float targetPitch = (float) -Math.toDegrees(Math.atan2(toward.y, horizontalLength));
        final float focusEnvelope = focusEnvelope(frame.progress);
        // wrapDegrees takes the short way round: a target of 170 from a current yaw of -170 gives
        // -20, not 340. The result is then clamped to ±38 and scaled by the envelope, which peaks
        // at 0.82.
        final float focusYawOffset = Mth.clamp(
                Mth.wrapDegrees(targetYaw - event.getYaw()), -MAX_FOCUS_YAW, MAX_FOCUS_YAW
        ) * focusEnvelope;
        final float focusPitchOffset = Mth.clamp(
                Mth.wrapDegrees(targetPitch - event.getPitch()), -MAX_FOCUS_PITCH, MAX_FOCUS_PITCH
        ) * focusEnvelope;

        // Non-zero only while progress is between 0.48 and 0.64, giving a short jolt in mid-intro.
        final float impactEnvelope = impactEnvelope(frame.progress);
        // Adding the entity id shifts the phase, so two entities' intros don't shake in step.
        final double time = frame.elapsedTicks * 2.13 + frame.state.entityId * 0.73;
        final float impactYaw = (float) Math.sin(time * 1.31) * MAX_SHAKE_YAW * impactEnvelope;
        final float impactPitch = (float) Math.sin(time * 1.73 + 1.17) * MAX_SHAKE_PITCH * impactEnvelope;
        final float impactRoll = (float) Math.sin(time * 0.91 + 0.43) * MAX_ROLL * impactEnvelope;

        event.setYaw(event.getYaw() + focusYawOffset + impactYaw);
        event.setPitch(event.getPitch() + focusPitchOffset + impactPitch);
        event.setRoll(event.getRoll() + impactRoll);
    }

    /**
     * Each impulse contributes strength times distance falloff times its time envelope as a
     * weight, multiplied by mixed sine waves. The per-axis sums are clamped only once all impulses
     * are added.
     */
    private static void applyImpulseCamera(
            final ViewportEvent.ComputeCameraAngles event,
            final Minecraft minecraft,
            final List<ImpulseFrame> frames
    ) {
        if (frames.isEmpty()) return;

        final Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().position();
        float yaw = 0.0F;
        float pitch = 0.0F;
        float roll = 0.0F;

        for (final ImpulseFrame frame : frames) {
            final float distance = distanceEnvelope(
                    camera.distanceTo(frame.state.origin),
                    frame.state.kind.range()
            );
            final float envelope = impulseEnvelope(frame.state.kind, frame.progress);
            final float weight = frame.state.strength * distance * envelope;
            // Negligible weights are skipped to save the trig work.
            if (weight <= 0.0001F) continue;

            // The phase offset from entity id and kind id keeps simultaneous impulses from moving
            // in lockstep.
            final double offset = frame.state.entityId * 0.173 + frame.state.kind.id() * 0.619;
            final double time = frame.elapsedTicks * impulseFrequency(frame.state.kind) + offset;
            final double wave1 = Math.sin(time);
            final double wave2 = Math.sin(time * 0.47 + 1.13);
            final double wave3 = Math.sin(time * 0.79 + 1.71);
            final double wave4 = Math.sin(time * 0.31 + 0.37);
            final double wave5 = Math.sin(time * 0.57 + 2.19);
            final double wave6 = Math.sin(time * 0.23 + 0.81);

            // Each axis mixes two sines whose weights sum to 1, so before summing, one impulse
            // stays within ±scale × weight on each axis.
            yaw += (float) (wave1 * 0.72 + wave2 * 0.28) * impulseYawScale(frame.state.kind) * weight;
            pitch += (float) (wave3 * 0.68 + wave4 * 0.32) * impulsePitchScale(frame.state.kind) * weight;
            roll += (float) (wave5 * 0.74 + wave6 * 0.26) * impulseRollScale(frame.state.kind) * weight;
        }

        event.setYaw(event.getYaw() + Mth.clamp(yaw, -MAX_IMPULSE_YAW, MAX_IMPULSE_YAW));
        event.setPitch(event.getPitch() + Mth.clamp(pitch, -MAX_IMPULSE_PITCH, MAX_IMPULSE_PITCH));
        event.setRoll(event.getRoll() + Mth.clamp(roll, -MAX_IMPULSE_ROLL, MAX_IMPULSE_ROLL));
    }

    /**
     * Unlike applyCamera, this still runs while a screen is open, but it is skipped when the GUI
     * is hidden. The same partial tick drives the intro, the impulse frames and the eye position.
     */
    public static void renderGui(final RenderGuiEvent.Post event) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.options.hideGui || minecraft.player == null
                || minecraft.player.isDeadOrDying()) {
            return;
        }

        final GuiGraphicsExtractor guiGraphics = event.getGuiGraphics();
        final int screenWidth = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        final int screenHeight = Minecraft.getInstance().getWindow().getGuiScaledHeight();
        final IntroFrame frame = currentFrame(minecraft, event.getPartialTick().getGameTimeDeltaPartialTick(false));
        if (frame != null) {
            renderIntroGui(guiGraphics, minecraft, frame, screenWidth, screenHeight);
        }
        renderImpulseText(
                guiGraphics,
                minecraft,
                currentImpulseFrames(minecraft, event.getPartialTick().getGameTimeDeltaPartialTick(false)),
                screenWidth,
                screenHeight,
                event.getPartialTick().getGameTimeDeltaPartialTick(false)
        );
    }

    private static void renderIntroGui(
            final GuiGraphicsExtractor guiGraphics,
            final Minecraft minecraft,
            final IntroFrame frame,
            final int screenWidth,
            final int screenHeight
    ) {
        if (!(minecraft.level.getEntity(frame.state.entityId) instanceof final VorathyxEntity entity)
                || !entity.isAlive()) {
            return;
        }

        final float bars = letterboxEnvelope(frame.progress);
        final float title = titleEnvelope(frame.progress);
        // Both parts have faded out, so nothing is drawn.
        if (bars <= 0.001F && title <= 0.001F) return;

        // The bar height is the smaller of 24 px and 6.5% of the scaled height, times the
        // envelope. At a height of 240 that is min(24, 15.6) = 15.6, which rounds to 16 px at full
        // envelope.
        final int barHeight = Math.max(0, Math.round(Math.min(24.0F, screenHeight * 0.065F) * bars));
        if (barHeight > 0) {
            // Alpha goes in the top byte with zero RGB, giving black bars at up to 232 alpha.
            final int dark = Mth.clamp(Math.round(232.0F * bars), 0, 232) << 24;
            guiGraphics.fill(0, 0, screenWidth, barHeight, dark);
            guiGraphics.fill(0, screenHeight - barHeight, screenWidth, screenHeight, dark);

            // Draws a one-pixel tinted line along the inner edge of each bar, faded with the same
            // envelope.
            final int edge = Mth.clamp(Math.round(150.0F * bars), 0, 150) << 24 | 0x1CAACB;
            guiGraphics.fill(0, barHeight, screenWidth, barHeight + 1, edge);
            guiGraphics.fill(0, screenHeight - barHeight - 1, screenWidth, screenHeight - barHeight, edge);
        }

        if (title <= 0.001F) return;
        drawTitle(guiGraphics, minecraft.font, screenWidth, screenHeight, title);
    }

    /**
     * Shows only the frame with the highest weight among those with non-blank text. Because the
     * comparison is >=, ties go to the later entry, which is the newer impulse.
     */
    private static void renderImpulseText(
            final GuiGraphicsExtractor guiGraphics,
            final Minecraft minecraft,
            final List<ImpulseFrame> frames,
            final int screenWidth,
            final int screenHeight,
            final double partialTick
    ) {
        if (frames.isEmpty()) return;

        final Vec3 eye = minecraft.player.getEyePosition((float) partialTick);
        // Only the most prominent stage text is shown.
        ImpulseFrame bestFrame = null;
        float bestWeight = 0.0F;
        for (final ImpulseFrame frame : frames) {
            if (frame.state.stageText == null || frame.state.stageText.getString().isBlank()) continue;
            final float distance = distanceEnvelope(
                    eye.distanceTo(frame.state.origin),
                    frame.state.kind.range()
            );
            // The strength factor is 0.65 + 0.25 × strength, clamped to 0.65..1. Strength 0.5
            // gives 0.775, and any strength of 1.4 or more gives 1.0.
            final float weight = stageTextEnvelope(frame.progress) * distance
                    * Mth.clamp(0.65F + frame.state.strength * 0.25F, 0.65F, 1.0F);
            if (weight >= bestWeight) {
                bestFrame = frame;
                bestWeight = weight;
            }
        }
        if (bestFrame == null || bestWeight <= 0.001F) return;

        final Font font = minecraft.font;
        final Component text = bestFrame.state.stageText;
        // Text alpha has a floor of 4 even when the weight is tiny. Panel and border alpha can
        // reach 0.
        final int textAlpha = Mth.clamp(Math.max(4, Math.round(235.0F * bestWeight)), 4, 235);
        final int panelAlpha = Mth.clamp(Math.round(112.0F * bestWeight), 0, 112);
        final int borderAlpha = Mth.clamp(Math.round(185.0F * bestWeight), 0, 185);
        final int x = screenWidth / 2;
        final int y = Math.round(screenHeight * 0.285F);
        final int textWidth = font.width(text);
        // The panel extends 13 px beyond half the text width on each side.
        final int panelHalfWidth = textWidth / 2 + 13;
        final int textColor = textAlpha << 24 | 0xBDEFFF;
        // The panel runs from 6 px above the text to 5 px below its line height. The next fill
        // draws a one-pixel top border.
        guiGraphics.fill(x - panelHalfWidth, y - 6, x + panelHalfWidth, y + font.lineHeight + 5,
                panelAlpha << 24 | 0x031118);
        guiGraphics.fill(x - panelHalfWidth, y - 6, x + panelHalfWidth, y - 5,
                borderAlpha << 24 | 0x24B9DC);
        guiGraphics.centeredText(font, text, x, y, textColor);
    }

    /**
     * Draws the title at 2.05× scale around a point 43% down the screen, with the subtitle
     * unscaled just below that point.
     */
    private static void drawTitle(
            final GuiGraphicsExtractor guiGraphics,
            final Font font,
            final int screenWidth,
            final int screenHeight,
            final float envelope
    ) {
        final int titleAlpha = Mth.clamp(Math.max(4, Math.round(255.0F * envelope)), 4, 255);
        final int subtitleAlpha = Mth.clamp(Math.max(4, Math.round(220.0F * envelope)), 4, 220);
        final int titleColor = titleAlpha << 24 | 0xD8F8FF;
        final int subtitleColor = subtitleAlpha << 24 | 0x55CDEB;
        final Matrix3x2fStack pose = guiGraphics.pose();
        pose.pushMatrix();
        // Translate first and then scale, so the title's offset of -9 is in scaled units, about 18
        // screen pixels above the anchor.
        pose.translate(screenWidth * 0.5F, screenHeight * 0.43F);
        pose.scale(2.05F, 2.05F);
        guiGraphics.centeredText(font, TITLE, 0, -9, titleColor);
        // Popping the matrix before the subtitle puts it back in plain screen coordinates.
        pose.popMatrix();

        guiGraphics.centeredText(font, SUBTITLE, screenWidth / 2,
                Math.round(screenHeight * 0.43F) + 10, subtitleColor);
    }

    /**
     * Returns null and clears the intro when the level is gone, the dimension differs, or elapsed
     * time reaches the duration. A start more than 2 ticks in the future returns null but keeps
     * the intro waiting.
     */
    @Nullable
    private static IntroFrame currentFrame(final Minecraft minecraft, final double partialTick) {
        final IntroState state = activeIntro;
        if (state == null || minecraft.level == null
                || !minecraft.level.dimension().equals(state.dimension)) {
            if (state != null) activeIntro = null;
            return null;
        }

        // Example: start 1000, duration 100, game time 1050 and partial tick 0.5 give elapsed 50.5
        // and progress 0.505.
        final double elapsed = minecraft.level.getGameTime() + partialTick - state.startGameTime;
        if (elapsed < -2.0) return null;
        if (elapsed >= state.durationTicks) {
            activeIntro = null;
            return null;
        }

        // A start up to 2 ticks early is treated as elapsed 0, so progress begins at 0.
        final double clamped = Math.max(0.0, elapsed);
        final float progress = Mth.clamp((float) (clamped / state.durationTicks), 0.0F, 1.0F);
        return new IntroFrame(state, clamped, progress);
    }

    /**
     * Prunes ACTIVE_IMPULSES in place while building the frames. Expired entries are removed
     * before the future-start check, and with no level the whole list is cleared.
     */
    private static List<ImpulseFrame> currentImpulseFrames(
            final Minecraft minecraft,
            final double partialTick
    ) {
        if (minecraft.level == null) {
            ACTIVE_IMPULSES.clear();
            return List.of();
        }

        final List<ImpulseFrame> frames = new ArrayList<>(ACTIVE_IMPULSES.size());
        for (final Iterator<ImpulseState> iterator = ACTIVE_IMPULSES.iterator(); iterator.hasNext(); ) {
            final ImpulseState state = iterator.next();
            if (!minecraft.level.dimension().equals(state.dimension)) {
                iterator.remove();
                continue;
            }

            final double elapsed = minecraft.level.getGameTime() + partialTick - state.startGameTime;
            if (elapsed >= state.durationTicks) {
                iterator.remove();
                continue;
            }
            // An impulse starting more than 2 ticks ahead is kept in the list but gets no frame
            // yet.
            if (elapsed < -2.0) continue;

            final double clamped = Math.max(0.0, elapsed);
            final float progress = Mth.clamp((float) (clamped / state.durationTicks), 0.0F, 1.0F);
            frames.add(new ImpulseFrame(state, clamped, progress));
        }
        return frames;
    }

    // Full strength up close, fading smoothly to zero at the impulse range.
    private static float distanceEnvelope(final double distance, final double range) {
        // The full-strength radius is at least 12 blocks, or 8% of the range. With range 200 it is
        // 16, so distance 108 gives t = 0.5 and a result of 0.5. If range is no larger than this
        // radius, every distance returns 1 or 0 before the division is reached.
        final double full = Math.max(12.0, range * 0.08);
        if (distance <= full) return 1.0F;
        if (distance >= range) return 0.0F;
        final float t = (float) ((distance - full) / (range - full));
        return 1.0F - smootherStep(t);
    }

    /**
     * Shapes each kind over progress. SECTION_BREAK and CORE_EXPOSED overlay two pulses with max.
     * IMPACT also decays by exp(-2.8p), about 0.82 at its 0.07 peak. The switch expressions here
     * list every kind without a default, so a new kind needs a case in each of them.
     */
    private static float impulseEnvelope(
            final VorathyxEncounterImpulsePacket.Kind kind,
            final float progress
    ) {
        return switch (kind) {
            case IMPACT -> pulseEnvelope(progress, 0.0F, 0.07F, 1.0F) * (float) Math.exp(-2.8 * progress);
            case BREACH -> pulseEnvelope(progress, 0.0F, 0.22F, 1.0F);
            case SECTION_BREAK -> Math.max(
                    pulseEnvelope(progress, 0.0F, 0.08F, 0.62F),
                    pulseEnvelope(progress, 0.22F, 0.34F, 1.0F) * 0.58F
            );
            case CORE_EXPOSED -> Math.max(
                    pulseEnvelope(progress, 0.0F, 0.30F, 1.0F) * 0.55F,
                    pulseEnvelope(progress, 0.26F, 0.36F, 0.82F)
            );
            case RUMBLE -> pulseEnvelope(progress, 0.0F, 0.16F, 1.0F);
            case VICTORY -> pulseEnvelope(progress, 0.0F, 0.28F, 1.0F) * 0.62F;
        };
    }

    /**
     * Rises from start to peak and falls from peak to end, with 0 outside [start, end). The 0.0001
     * floor prevents division by zero when peak equals start. For example, peak 0.22, end 1 and
     * progress 0.61 give (0.61 - 0.22) / 0.78 = 0.5, and so 0.5.
     */
    private static float pulseEnvelope(
            final float progress,
            final float start,
            final float peak,
            final float end
    ) {
        if (progress < start || progress >= end) return 0.0F;
        if (progress <= peak) {
            return smootherStep(Mth.clamp((progress - start) / Math.max(0.0001F, peak - start), 0.0F, 1.0F));
        }
        return 1.0F - smootherStep(Mth.clamp((progress - peak) / Math.max(0.0001F, end - peak), 0.0F, 1.0F));
    }

    /**
     * Angular speed, in radians per elapsed tick, of the base sine wave.
     */
    private static double impulseFrequency(final VorathyxEncounterImpulsePacket.Kind kind) {
        return switch (kind) {
            case RUMBLE -> 0.34;
            case BREACH -> 0.42;
            case CORE_EXPOSED -> 0.38;
            case IMPACT -> 0.82;
            case SECTION_BREAK -> 0.70;
            case VICTORY -> 0.28;
        };
    }

    /**
     * Per-kind amplitude, in degrees per unit of weight, before the final clamp. The two functions
     * below do the same for pitch and roll.
     */
    private static float impulseYawScale(final VorathyxEncounterImpulsePacket.Kind kind) {
        return switch (kind) {
            case RUMBLE -> 0.18F;
            case IMPACT -> 0.66F;
            case BREACH -> 0.48F;
            case CORE_EXPOSED -> 0.72F;
            case SECTION_BREAK -> 0.62F;
            case VICTORY -> 0.28F;
        };
    }

    private static float impulsePitchScale(final VorathyxEncounterImpulsePacket.Kind kind) {
        return switch (kind) {
            case RUMBLE -> 0.12F;
            case IMPACT -> 0.48F;
            case BREACH -> 0.34F;
            case CORE_EXPOSED -> 0.52F;
            case SECTION_BREAK -> 0.44F;
            case VICTORY -> 0.18F;
        };
    }

    private static float impulseRollScale(final VorathyxEncounterImpulsePacket.Kind kind) {
        return switch (kind) {
            case RUMBLE -> 0.24F;
            case IMPACT -> 0.74F;
            case BREACH -> 0.64F;
            case CORE_EXPOSED -> 0.86F;
            case SECTION_BREAK -> 0.70F;
            case VICTORY -> 0.32F;
        };
    }

    /**
     * Fades in over the first 12% of progress and out over the last 30%.
     */
    private static float stageTextEnvelope(final float progress) {
        return smootherStep(Mth.clamp(progress / 0.12F, 0.0F, 1.0F))
                * (1.0F - smootherStep(Mth.clamp((progress - 0.70F) / 0.30F, 0.0F, 1.0F)));
    }

    /**
     * Blank text becomes null, so no panel is drawn for it. Truncated text is rebuilt from
     * getString as a literal, which does not keep the original styling.
     */
    @Nullable
    private static Component shortStageText(@Nullable final Component stageText) {
        if (stageText == null) return null;
        final String value = stageText.getString();
        if (value.isBlank()) return null;
        if (value.length() <= MAX_STAGE_TEXT_LENGTH) return stageText.copy();
        return Component.literal(value.substring(0, MAX_STAGE_TEXT_LENGTH - 1) + "…");
    }

    /**
     * A null vector counts as not finite.
     */
    private static boolean isFinite(@Nullable final Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    /**
     * Rises between progress 0.08 and 0.28 and falls between 0.72 and 0.97, with a peak of 0.82.
     */
    private static float focusEnvelope(final float progress) {
        return 0.82F
                * smootherStep(Mth.clamp((progress - 0.08F) / 0.20F, 0.0F, 1.0F))
                * (1.0F - smootherStep(Mth.clamp((progress - 0.72F) / 0.25F, 0.0F, 1.0F)));
    }

    /**
     * localTime maps progress 0.48..0.64 onto 0..1. The shake rises over the first 16% of that
     * window, about progress 0.48 to 0.506, and decays over the rest.
     */
    private static float impactEnvelope(final float progress) {
        final float localTime = (progress - 0.48F) / 0.16F;
        if (localTime < 0.0F || localTime >= 1.0F) return 0.0F;
        return smootherStep(Mth.clamp(localTime / 0.16F, 0.0F, 1.0F))
                * (1.0F - smootherStep(Mth.clamp((localTime - 0.16F) / 0.84F, 0.0F, 1.0F)));
    }

    /**
     * Fades in over the first 12% of progress and out over the last 20%.
     */
    private static float letterboxEnvelope(final float progress) {
        return smootherStep(Mth.clamp(progress / 0.12F, 0.0F, 1.0F))
                * (1.0F - smootherStep(Mth.clamp((progress - 0.80F) / 0.20F, 0.0F, 1.0F)));
    }

    /**
     * Fades in between progress 0.40 and 0.48 and out between 0.70 and 0.84.
     */
    private static float titleEnvelope(final float progress) {
        return smootherStep(Mth.clamp((progress - 0.40F) / 0.08F, 0.0F, 1.0F))
                * (1.0F - smootherStep(Mth.clamp((progress - 0.70F) / 0.14F, 0.0F, 1.0F)));
    }

    // Quintic ease 6t^5 - 15t^4 + 10t^3 on a clamped input.
    private static float smootherStep(final float value) {
        final float t = Mth.clamp(value, 0.0F, 1.0F);
        // Horner form of the polynomial. For example, t = 0.5 gives 0.125 × (0.5 × -12 + 10) =
        // 0.5, and the slope is zero at both ends.
        return t * t * t * (t * (t * 6.0F - 15.0F) + 10.0F);
    }

    /**
     * Drops the intro and all impulses at once, without waiting for them to expire.
     */
    public static void clear() {
        activeIntro = null;
        ACTIVE_IMPULSES.clear();
    }

    /**
     * startGameTime is in level game ticks, and durationTicks is at least 40.
     */
    private record IntroState(
            int entityId,
            long startGameTime,
            int durationTicks,
            ResourceKey<Level> dimension
    ) {}

    /**
     * Built fresh on each call and never stored. elapsedTicks is never negative, and progress is
     * within 0..1.
     */
    private record IntroFrame(IntroState state, double elapsedTicks, float progress) {}

    /**
     * strength is within 0..2, durationTicks within 4..200, and stageText is null when absent or
     * blank.
     */
    private record ImpulseState(
            int entityId,
            Vec3 origin,
            long startGameTime,
            float strength,
            int durationTicks,
            VorathyxEncounterImpulsePacket.Kind kind,
            @Nullable Component stageText,
            ResourceKey<Level> dimension
    ) {}

    private record ImpulseFrame(
            ImpulseState state,
            double elapsedTicks,
            float progress
    ) {}
}
