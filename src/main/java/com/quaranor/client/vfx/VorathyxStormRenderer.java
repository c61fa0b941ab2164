/*
 * Runs a client-side storm in the ABYSSAL_OCEAN dimension that shows while a living Vorathyx in
 * combat stance is among the rendered entities. tickClient eases the shared stormStrength toward 1
 * or 0 once per call and raises the level's rain and thunder without lowering them below the
 * values sampled when the storm began. renderClouds and renderRain read that strength to draw two
 * drifting translucent cloud layers and camera-relative rain streaks through one shared immediate
 * buffer, each ending its own batch. clear resets the strength and the weather flag.
 */
package com.quaranor.client.vfx;

import com.quaranor.entity.VorathyxEntity;
import com.quaranor.world.ModDimensions;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class VorathyxStormRenderer {
	private static final Identifier CLOUD_TEXTURE = texture("storm_clouds.png");
	private static final Identifier RAIN_TEXTURE = texture("storm_rain.png");
	private static final RenderType CLOUD_TYPE = RenderTypes.entityTranslucent(CLOUD_TEXTURE);
	private static final RenderType RAIN_TYPE = RenderTypes.entityTranslucent(RAIN_TEXTURE);
	/**
	 * One buffer serves both passes; each render method ends the batch of its own render type
	 * before returning.
	 */
	private static final ByteBufferBuilder IMMEDIATE_BUILDER = new ByteBufferBuilder(256 * 1024);
	private static final MultiBufferSource.BufferSource BUFFER_SOURCE = MultiBufferSource.immediate(IMMEDIATE_BUILDER);

	/**
	 * Kept in 0..1 by the easing in tickClient and read by both render methods.
	 */
	private static float stormStrength = 0.0F;
	/**
	 * True while baseRain and baseThunder hold the weather sampled at the storm's first applied
	 * tick.
	 */
	private static boolean weatherApplied = false;
	private static float baseRain = 0.0F;
	private static float baseThunder = 0.0F;

	private VorathyxStormRenderer() {
	}

	public static void tickClient() {
		Minecraft minecraft = Minecraft.getInstance();
		ClientLevel level = minecraft.level;
		// Outside the dimension the strength drops to zero at once, with no fade.
		if (level == null || level.dimension() != ModDimensions.ABYSSAL_OCEAN) {
			stormStrength = 0.0F;
			weatherApplied = false;
			return;
		}

		boolean visible = hasCombatVorathyx(level);
		float target = visible ? 1.0F : 0.0F;
		float rate = visible ? 0.075F : 0.035F;
		// Exponential easing: rising from 0 the first step gives 0.075, and fading from 1 the
		// first step gives 0.965. The snap below makes it land exactly on the target, which the
		// equality test further down depends on.
		stormStrength += (target - stormStrength) * rate;
		if (Math.abs(target - stormStrength) < 0.002F) {
			stormStrength = target;
		}

		// Weather keeps being written after the Vorathyx disappears, so it follows the fade until
		// strength reaches zero.
		if (visible || weatherApplied) {
			// Weather reaches full at strength of about 0.847; strength 0.5 gives 0.59, which
			// smoothStep turns into about 0.634.
			float weather = smoothStep(Mth.clamp(stormStrength * 1.18F, 0.0F, 1.0F));
			// Sampling only on the first applied tick keeps the base from picking up the storm's
			// own writes.
			if (!weatherApplied) {
				baseRain = level.getRainLevel(1.0F);
				baseThunder = level.getThunderLevel(1.0F);
				weatherApplied = true;
			}
			// Math.max never lowers the rain and thunder below the weather the level had before
			// the storm; that weather is returned as the storm fades.
			level.setRainLevel(Math.max(baseRain, weather));
			level.setThunderLevel(Math.max(baseThunder, weather * 0.92F));
			// Clearing the flag once fully faded makes the next storm sample fresh base weather.
			if (stormStrength == 0.0F) {
				weatherApplied = false;
			}
		}
	}

	public static void renderClouds(RenderLevelStageEvent event) {
		ClientLevel level = Minecraft.getInstance().level;
		if (!canRender(level)) {
			return;
		}

		float strength = smoothStep(stormStrength);
		// Adding the partial tick keeps drift and fall smooth between game ticks.
		float time = level.getGameTime() + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
		Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().position();
		PoseStack poseStack = event.getPoseStack();

		VertexConsumer consumer = BUFFER_SOURCE.getBuffer(CLOUD_TYPE);
		// The upper layer uses 5x5 cells of 224 blocks with slow drift and alpha up to 40; the
		// lower uses 7x7 cells of 160 with faster opposite drift and alpha up to 58.
		drawCloudLayer(consumer, poseStack, camera, 228.0D, 224.0D, 5, time * -0.038D, time * 0.021D, 24, 34, 54, Math.round(40.0F * strength), 10.0D);
		drawCloudLayer(consumer, poseStack, camera, 198.0D, 160.0D, 7, time * 0.071D, time * -0.044D, 35, 49, 72, Math.round(58.0F * strength), 7.0D);
		BUFFER_SOURCE.endBatch(CLOUD_TYPE);
	}

	public static void renderRain(RenderLevelStageEvent event) {
		ClientLevel level = Minecraft.getInstance().level;
		if (!canRender(level)) {
			return;
		}

		Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().position();
		float time = level.getGameTime() + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
		PoseStack poseStack = event.getPoseStack();
		VertexConsumer consumer = BUFFER_SOURCE.getBuffer(RAIN_TYPE);
		Matrix4f matrix = poseStack.last().pose();
		Matrix3f normal = poseStack.last().normal();

		// Cells of 6.5 blocks, 23 by 23 around the camera's cell.
		double cell = 6.5D;
		int radius = 11;
		int baseX = Mth.floor(camera.x / cell);
		int baseZ = Mth.floor(camera.z / cell);
		for (int cellX = baseX - radius; cellX <= baseX + radius; cellX++) {
			for (int cellZ = baseZ - radius; cellZ <= baseZ + radius; cellZ++) {
				// The hash makes each cell yield the same streak position, speed, length, width
				// and brightness every frame.
				long seed = mix(cellX, cellZ);
				// Only about one cell in four gets a streak.
				if ((seed & 3L) != 0L) {
					continue;
				}

				// Different 16-bit slices of the seed jitter the drop within its cell.
				double dropX = (cellX + unit(seed >>> 8) - 0.5D) * cell;
				double dropZ = (cellZ + unit(seed >>> 24) - 0.5D) * cell;
				double dx = dropX - camera.x;
				double dz = dropZ - camera.z;
				double distance = Math.sqrt(dx * dx + dz * dz);
				// Streaks fade in between 10 and 25 blocks and out between 62 and 82; at 17.5
				// blocks the first factor is smoothStep(0.5) = 0.5 and the second is 1.
				float locality = smoothStep(Mth.clamp((float) ((distance - 10.0D) / 15.0D), 0.0F, 1.0F)) * smoothStep(Mth.clamp((float) ((82.0D - distance) / 20.0D), 0.0F, 1.0F));
				float alpha = locality * stormStrength;
				if (alpha <= 0.01F) {
					continue;
				}

				double rainWindow = 46.0D;
				// Fall cycles through 0..46 at 1.85 to 2.65 blocks per tick, phase-shifted per
				// cell.
				double fall = positiveModulo(time * (1.85D + unit(seed >>> 40) * 0.8D) + unit(seed >>> 16) * rainWindow, rainWindow);
				// Snapping the band to 46-block steps keeps the streaks still while the camera
				// moves within a step; tops run from base + 72 down to base + 26.
				double dropY = Math.floor((camera.y - 24.0D) / rainWindow) * rainWindow + 72.0D - fall;
				double height = 9.0D + unit(seed >>> 32) * 10.0D;
				double halfWidth = 0.11D + unit(seed >>> 48) * 0.16D;
				// The top 8 bits give 0..255, so colour spans 92..164; scaled by alpha and capped
				// at 176, it becomes the vertex alpha.
				float color = 92.0F + (float) ((seed >>> 56) / 255.0D) * 72.0F;

				drawRainStreak(consumer, matrix, normal, camera, dropX, dropY, dropZ, halfWidth, height, Mth.clamp(Math.round(color * alpha), 0, 176));
			}
		}
		BUFFER_SOURCE.endBatch(RAIN_TYPE);
	}

	private static void drawCloudLayer(
		VertexConsumer consumer,
		PoseStack poseStack,
		Vec3 camera,
		double height,
		double cell,
		int steps,
		double offsetX,
		double offsetZ,
		int red,
		int green,
		int blue,
		int maxAlpha,
		double waveAmplitude
	) {
		Matrix4f matrix = poseStack.last().pose();
		Matrix3f normal = poseStack.last().normal();
		int half = steps / 2;
		// Subtracting the drift picks grid cells in drifted space, so the grid slides with the
		// offset but stays centred on the camera.
		int centreX = Mth.floor((camera.x - offsetX) / cell);
		int centreZ = Mth.floor((camera.z - offsetZ) / cell);
		// For the upper layer the radius is 526.4 and the band 280, so corners are opaque within
		// 246.4 blocks and transparent beyond 526.4.
		double fadeRadius = cell * (half + 0.35D);
		double fadeBand = cell * 1.25D;

		for (int x = centreX - half; x <= centreX + half; x++) {
			for (int z = centreZ - half; z <= centreZ + half; z++) {
				double minX = x * cell + offsetX;
				double minZ = z * cell + offsetZ;
				double maxX = minX + cell;
				double maxZ = minZ + cell;
				int aNW = cloudAlpha(camera, minX, minZ, fadeRadius, fadeBand, maxAlpha);
				int aNE = cloudAlpha(camera, maxX, minZ, fadeRadius, fadeBand, maxAlpha);
				int aSE = cloudAlpha(camera, maxX, maxZ, fadeRadius, fadeBand, maxAlpha);
				int aSW = cloudAlpha(camera, minX, maxZ, fadeRadius, fadeBand, maxAlpha);
				// A cell whose four corners are all transparent adds no quad.
				if ((aNW | aNE | aSE | aSW) == 0) {
					continue;
				}

				double ySW = cloudHeight(height, minX, maxZ, waveAmplitude);
				double ySE = cloudHeight(height, maxX, maxZ, waveAmplitude);
				double yNE = cloudHeight(height, maxX, minZ, waveAmplitude);
				double yNW = cloudHeight(height, minX, minZ, waveAmplitude);
				// Each vertex takes the height and alpha sampled at its own (x, z) corner.
				cloudVertex(consumer, matrix, normal, camera, minX, ySW, maxZ, red, green, blue, aSW, 0.0F, 1.0F);
				cloudVertex(consumer, matrix, normal, camera, maxX, ySE, maxZ, red, green, blue, aSE, 1.0F, 1.0F);
				cloudVertex(consumer, matrix, normal, camera, maxX, yNE, minZ, red, green, blue, aNE, 1.0F, 0.0F);
				cloudVertex(consumer, matrix, normal, camera, minX, yNW, minZ, red, green, blue, aNW, 0.0F, 0.0F);
			}
		}
	}

	private static double cloudHeight(double base, double x, double z, double amplitude) {
		// Two sine waves weighted 0.62 and 0.38 keep the offset within plus or minus the
		// amplitude.
		return base + (Math.sin(x * 0.0061D + z * 0.0037D) * 0.62D + Math.sin(x * -0.0032D + z * 0.0073D + 1.8D) * 0.38D) * amplitude;
	}

	private static int cloudAlpha(Vec3 camera, double x, double z, double fadeRadius, double fadeBand, int maxAlpha) {
		double dx = x - camera.x;
		double dz = z - camera.z;
		double d = Math.sqrt(dx * dx + dz * dz);
		float fade = smoothStep(Mth.clamp((float) ((fadeRadius - d) / fadeBand), 0.0F, 1.0F));
		return Mth.clamp(Math.round(maxAlpha * fade), 0, 255);
	}

	private static void cloudVertex(
		VertexConsumer consumer,
		Matrix4f matrix,
		Matrix3f normal,
		Vec3 camera,
		double x,
		double y,
		double z,
		int red,
		int green,
		int blue,
		int alpha,
		float u,
		float v
	) {
		// Cloud quads use a downward normal rotated by the pose's normal matrix; positions are
		// made camera-relative.
		Vector3f renderNormal = rotated(normal, 0.0F, -1.0F, 0.0F);
		consumer.addVertex(matrix, (float) (x - camera.x), (float) (y - camera.y), (float) (z - camera.z))
			.setColor(red, green, blue, alpha)
			.setUv(u, v)
			.setOverlay(OverlayTexture.NO_OVERLAY)
			.setLight(0xF000F0)
			.setNormal(renderNormal.x, renderNormal.y, renderNormal.z);
	}

	private static void drawRainStreak(
		VertexConsumer consumer,
		Matrix4f matrix,
		Matrix3f normal,
		Vec3 camera,
		double x,
		double y,
		double z,
		double halfWidth,
		double length,
		int alpha
	) {
		Vec3 cameraDelta = new Vec3(x - camera.x, 0.0D, z - camera.z);
		// The right vector is horizontal and perpendicular to the camera-to-streak direction, so
		// the quad faces the camera; directly above or below, it falls back to the x axis.
		Vec3 right = cameraDelta.lengthSqr() < 1.0E-6D
			? new Vec3(1.0D, 0.0D, 0.0D)
			: new Vec3(cameraDelta.z, 0.0D, -cameraDelta.x).normalize();
		right = right.scale(halfWidth);
		// A fixed wind offset on the bottom edge slants every streak the same way.
		Vec3 wind = new Vec3(-0.72D, 0.0D, 0.28D);
		Vec3 top = new Vec3(x, y, z).subtract(camera);
		Vec3 bottom = new Vec3(x, y - length, z).subtract(camera).add(wind);

		rainVertex(consumer, matrix, normal, top.subtract(right), alpha, 0.0F, 0.0F);
		rainVertex(consumer, matrix, normal, top.add(right), alpha, 1.0F, 0.0F);
		rainVertex(consumer, matrix, normal, bottom.add(right), alpha, 1.0F, 1.0F);
		rainVertex(consumer, matrix, normal, bottom.subtract(right), alpha, 0.0F, 1.0F);
	}

	private static void rainVertex(VertexConsumer consumer, Matrix4f matrix, Matrix3f normal, Vec3 position, int alpha, float u, float v) {
		Vector3f renderNormal = rotated(normal, 0.0F, 0.0F, 1.0F);
		consumer.addVertex(matrix, (float) position.x, (float) position.y, (float) position.z)
			.setColor(190, 226, 248, alpha)
			.setUv(u, v)
			.setOverlay(OverlayTexture.NO_OVERLAY)
			.setLight(0xF000F0)
			.setNormal(renderNormal.x, renderNormal.y, renderNormal.z);
	}

	private static boolean hasCombatVorathyx(ClientLevel level) {
		// Returns on the first match.
		for (Entity entity : level.entitiesForRendering()) {
			if (entity instanceof VorathyxEntity vorathyx && vorathyx.isAlive() && vorathyx.isCombatStance()) {
				return true;
			}
		}
		return false;
	}

	private static boolean canRender(ClientLevel level) {
		// The threshold skips drawing once the storm has nearly faded.
		return level != null && level.dimension() == ModDimensions.ABYSSAL_OCEAN && stormStrength > 0.006F;
	}

	private static float smoothStep(float value) {
		// Cubic ease for inputs in 0..1: 0 maps to 0, 0.5 to 0.5 and 1 to 1.
		return value * value * (3.0F - 2.0F * value);
	}

	private static double positiveModulo(double value, double divisor) {
		// Java's % keeps the dividend's sign, so -5 with divisor 46 gives -5, corrected to 41.
		double result = value % divisor;
		return result < 0.0D ? result + divisor : result;
	}

	// Deterministic hash of a cell's coordinates.
	private static long mix(int x, int z) {
		long value = (long) x * 0x4F9939F508L ^ (long) z * 0x1EF1565BD5L;
		value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
		value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
		return value ^ (value >>> 31);
	}

	private static double unit(long value) {
		// Maps the low 16 bits to 0..1, both ends included.
		return (value & 0xFFFFL) / 65535.0D;
	}

	private static Identifier texture(String path) {
		return Identifier.fromNamespaceAndPath("extinction_echoes", "textures/vfx/" + path);
	}

	public static void clear() {
		// Level weather is left as last written.
		stormStrength = 0.0F;
		weatherApplied = false;
	}

	private static Vector3f rotated(Matrix3f matrix, float x, float y, float z) {
		// The fresh vector is transformed and returned.
		return matrix.transform(new Vector3f(x, y, z));
	}
}
