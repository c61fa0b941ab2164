/*
 * Caches GeckoLib RawAnimation chains by clip name, one concurrent map per playback style.
 * Repeated requests from animation controllers get the same instance back rather than a new build
 * each time.
 */
package com.quaranor.animation;

import com.geckolib.animation.RawAnimation;
import com.geckolib.animation.object.LoopType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AnimationClipCache {
    private static final Map<String, RawAnimation> LOOPS = new ConcurrentHashMap<>();
    private static final Map<String, RawAnimation> ONE_SHOTS = new ConcurrentHashMap<>();
    private static final Map<String, RawAnimation> JSON_CONTROLLED = new ConcurrentHashMap<>();
    private static final Map<String, RawAnimation> ONE_SHOT_SEQUENCES = new ConcurrentHashMap<>();

    public static RawAnimation loop(String animation) {
        return LOOPS.computeIfAbsent(animation, name -> RawAnimation.begin().thenLoop(name));
    }

    public static RawAnimation once(String animation) {
        return ONE_SHOTS.computeIfAbsent(animation, name -> RawAnimation.begin().then(name, LoopType.PLAY_ONCE));
    }

    public static RawAnimation onceThenLoop(String oneShotAnimation, String loopAnimation) {
        // The NUL separator keeps pairs apart, so ("ab","c") and ("a","bc") make different keys
        // instead of both becoming "abc".
        String key = oneShotAnimation + '\0' + loopAnimation;
        return ONE_SHOT_SEQUENCES.computeIfAbsent(key, ignored -> RawAnimation.begin()
                .then(oneShotAnimation, LoopType.PLAY_ONCE)
                .thenLoop(loopAnimation));
    }

    public static RawAnimation json(String animation) {
        // thenPlay leaves looping to the animation's own definition, while loop and once force a
        // loop type.
        return JSON_CONTROLLED.computeIfAbsent(animation, name -> RawAnimation.begin().thenPlay(name));
    }

    private AnimationClipCache() {
    }
}
