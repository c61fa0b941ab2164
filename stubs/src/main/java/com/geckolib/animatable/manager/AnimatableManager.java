// Stand-in for GeckoLib's animation controller manager.
package com.geckolib.animatable.manager;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animation.AnimationController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AnimatableManager {
    private final Map<String, AnimationController<?>> controllers = new LinkedHashMap<>();

    /** Runs every controller once for the animatable; returns "name=clip" per controller, in registration order. */
    public List<String> process(GeoEntity animatable, boolean moving) {
        List<String> picked = new ArrayList<>();
        for (AnimationController<?> controller : controllers.values()) {
            controller.process(animatable, moving);
            picked.add(controller.getName() + "=" + controller.describe());
        }
        return picked;
    }

    public static final class ControllerRegistrar {
        private final AnimatableManager manager;

        public ControllerRegistrar(AnimatableManager manager) {
            this.manager = manager;
        }

        public ControllerRegistrar add(AnimationController<?> controller) {
            manager.controllers.put(controller.getName(), controller);
            return this;
        }
    }
}
