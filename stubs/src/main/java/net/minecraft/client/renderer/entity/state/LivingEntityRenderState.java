// Stand-in for Minecraft's per-frame living-entity snapshot.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public boolean isBaby;
    public float bodyRot;
}
