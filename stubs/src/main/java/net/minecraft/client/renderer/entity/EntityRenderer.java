// Stand-in for Minecraft's entity renderer base: extract a render state, then submit it.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    /**
     * Within the entity's render distance (its box's mean side times 64 times the view scale, 1.5 at the default render
     * distance of 12 chunks over 8) and in view.
     */
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        AABB box = entity.getBoundingBox();
        // The view scale is fixed at 1.5 in this stub, while Minecraft's follows the render
        // distance and entity distance settings.
        double range = (box.maxX - box.minX + box.maxY - box.minY + box.maxZ - box.minZ) / 3.0 * 64.0 * 1.5;
        return entity.distanceToSqr(camX, camY, camZ) < range * range && frustum.isVisible(box.inflate(0.5));
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    /**
     * Fills only position and light, plus age and body rotation for living entities; Minecraft's
     * extraction sets many more fields.
     */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.x = Mth.lerp(partialTick, entity.xo, entity.getX());
        state.y = Mth.lerp(partialTick, entity.yo, entity.getY());
        state.z = Mth.lerp(partialTick, entity.zo, entity.getZ());
        state.lightCoords = LevelRenderer.getLightCoords(entity.level(), entity.blockPosition());
        if (entity instanceof LivingEntity living && state instanceof LivingEntityRenderState livingState) {
            livingState.isBaby = living.isBaby();
            livingState.bodyRot = Mth.rotLerp(partialTick, living.yBodyRotO, living.yBodyRot);
        }
    }

    /**
     * Empty in this stub; Minecraft's base submit also draws name tags and leashes.
     */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
