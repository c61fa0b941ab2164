// Stand-in for GeckoLib's clip sequence builder.
package com.geckolib.animation;

import com.geckolib.animation.object.LoopType;

import java.util.ArrayList;
import java.util.List;

/**
 * GeoLib's builder also offers wait and repeat steps, which this stub lacks.
 */
public final class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    /** Plays the clip with the loop mode its animation file gives. */
    public RawAnimation thenPlay(String animation) {
        return then(animation, LoopType.DEFAULT);
    }

    public RawAnimation thenLoop(String animation) {
        return then(animation, LoopType.LOOP);
    }

    public RawAnimation then(String animation, LoopType loopType) {
        stages.add(new Stage(animation, loopType));
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RawAnimation raw && raw.stages.equals(stages);
    }

    @Override
    public int hashCode() {
        return stages.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        for (Stage stage : stages) {
            if (!out.isEmpty()) {
                out.append(" > ");
            }
            out.append(stage.animation()).append('(').append(stage.loopType().name().toLowerCase()).append(')');
        }
        return out.toString();
    }

    public record Stage(String animation, LoopType loopType) {
    }
}
