// Stand-in for GeckoLib's controller play state.
package com.geckolib.animation.object;

public enum PlayState {
    CONTINUE,
    STOP
}
