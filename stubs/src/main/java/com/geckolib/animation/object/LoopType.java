// Stand-in for GeckoLib's clip loop modes.
package com.geckolib.animation.object;

public enum LoopType {
    DEFAULT,
    PLAY_ONCE,
    LOOP
}
