// Stand-in for Minecraft's frame timing: one frame per tick at a fixed partial tick.
package net.minecraft.client;

public final class DeltaTracker {
    private final float partialTick;

    public DeltaTracker(float partialTick) {
        this.partialTick = partialTick;
    }

    /** The fraction of the current tick the frame is drawn at; the same whether or not the game runs normally. */
    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}
