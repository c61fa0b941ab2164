// Stand-in for Minecraft's per-frame camera snapshot.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

public final class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
}
