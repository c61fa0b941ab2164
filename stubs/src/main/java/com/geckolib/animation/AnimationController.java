// Stand-in for GeckoLib's animation controller.
package com.geckolib.animation;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;

/** Asks its handler for a clip each frame and remembers which clip plays and for how many frames. */
public class AnimationController<T> {
    private final String name;
    private final int transitionTicks;
    private final AnimationStateHandler<T> handler;
    private RawAnimation current;
    private int age;
    private int resets;

    public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.handler = handler;
    }

    public String getName() {
        return name;
    }

    /** Restarts the current clip from its first frame. */
    public void reset() {
        age = 0;
        resets++;
    }

    public void setAnimation(RawAnimation animation) {
        if (!animation.equals(current)) {
            current = animation;
            age = 0;
        }
    }

    @SuppressWarnings("unchecked")
    public void process(GeoEntity animatable, boolean moving) {
        PlayState state = handler.handle(new AnimationTest<>((T) animatable, this, moving));
        if (state == PlayState.STOP) {
            current = null;
        }
        age++;
    }

    /** The chosen clip, the frames since it (re)started, the resets so far and the blend length. */
    public String describe() {
        return (current == null ? "stopped" : current.toString()) + " @" + age + "f resets " + resets + " blend " + transitionTicks;
    }

    @FunctionalInterface
    public interface AnimationStateHandler<T> {
        PlayState handle(AnimationTest<T> test);
    }
}
