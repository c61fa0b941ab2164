// Stand-in for GeckoLib's set of bone transforms for one render pass.
package com.geckolib.renderer.base;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** Holds the bones the model has; with no geo file read, a model has none and ifPresent only counts requests. */
public final class BoneSnapshots {
    private final Map<String, BoneSnapshot> bones = new LinkedHashMap<>();
    private int requested;
    private int applied;

    public BoneSnapshots(Iterable<String> boneNames) {
        for (String name : boneNames) {
            bones.put(name, new BoneSnapshot(name));
        }
    }

    public void ifPresent(String boneName, Consumer<BoneSnapshot> action) {
        requested++;
        BoneSnapshot snapshot = bones.get(boneName);
        if (snapshot != null) {
            applied++;
            action.accept(snapshot);
        }
    }

    public String describe() {
        return "bones requested " + requested + " applied " + applied;
    }
}
