// Stand-in for NeoForge's level render stage events.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.neoforged.bus.api.Event;

public abstract class RenderLevelStageEvent extends Event {
    private final PoseStack poseStack;

    protected RenderLevelStageEvent(PoseStack poseStack) {
        this.poseStack = poseStack;
    }

    /** Camera-relative: world positions are drawn at (position - camera). */
    public PoseStack getPoseStack() {
        return poseStack;
    }

    /** Fired after the level and its entities have been drawn. */
    public static class AfterLevel extends RenderLevelStageEvent {
        public AfterLevel(PoseStack poseStack) {
            super(poseStack);
        }
    }
}
