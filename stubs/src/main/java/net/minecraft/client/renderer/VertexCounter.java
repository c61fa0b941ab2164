// Stand-in recording vertex sink: counts the vertices written for one render type, with their centre and alpha range.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public final class VertexCounter implements VertexConsumer {
    private int vertices;
    private double sumX;
    private double sumY;
    private double sumZ;
    private int minAlpha = 255;
    private int maxAlpha;
    private boolean coloured;

    public int vertices() {
        return vertices;
    }

    /** Sum of the written positions (in the pose's space), for the centre of the geometry. */
    public double[] positionSum() {
        return new double[] {sumX, sumY, sumZ};
    }

    /** Lowest and highest alpha set, or null when no colour was set. */
    public int[] alphaRange() {
        return coloured ? new int[] {minAlpha, maxAlpha} : null;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        sumX += x;
        sumY += y;
        sumZ += z;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        coloured = true;
        minAlpha = Math.min(minAlpha, alpha);
        maxAlpha = Math.max(maxAlpha, alpha);
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        return this;
    }
}
