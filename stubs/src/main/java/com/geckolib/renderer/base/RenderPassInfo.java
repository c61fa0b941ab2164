// Stand-in for GeckoLib's per-render-pass context (collects bone updaters).
package com.geckolib.renderer.base;

import java.util.ArrayList;
import java.util.List;

public final class RenderPassInfo<R extends GeoRenderState> {
    private final List<BoneUpdater<R>> boneUpdaters = new ArrayList<>();
    private final R renderState;

    public RenderPassInfo(R renderState) {
        this.renderState = renderState;
    }

    /** The render state captured for the entity this pass draws. */
    public R renderState() {
        return renderState;
    }

    public void addBoneUpdater(BoneUpdater<R> updater) {
        boneUpdaters.add(updater);
    }

    /** Runs the updaters in the order they were added; returns how many ran. */
    public int applyBoneUpdates(BoneSnapshots snapshots) {
        for (BoneUpdater<R> updater : boneUpdaters) {
            updater.update(this, snapshots);
        }
        return boneUpdaters.size();
    }

    @FunctionalInterface
    public interface BoneUpdater<R extends GeoRenderState> {
        void update(RenderPassInfo<R> info, BoneSnapshots snapshots);
    }
}
