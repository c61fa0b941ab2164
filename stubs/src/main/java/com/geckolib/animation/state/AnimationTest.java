// Stand-in for GeckoLib's per-frame animation test handed to controller handlers.
package com.geckolib.animation.state;

import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.PlayState;

public final class AnimationTest<T> {
    private final AnimationController<T> controller;
    private final boolean moving;

    /**
     * The animatable argument is dropped in this stub, unlike GeckoLib, whose test gives handlers
     * access to it.
     */
    public AnimationTest(T animatable, AnimationController<T> controller, boolean moving) {
        this.controller = controller;
        this.moving = moving;
    }

    public boolean isMoving() {
        return moving;
    }

    public AnimationController<T> controller() {
        return controller;
    }

    public PlayState setAndContinue(RawAnimation animation) {
        controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }
}
