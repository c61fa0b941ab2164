// Stand-in for Minecraft's deferred draw submission; nodes run later, in order, into counting buffers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.FrameRecord;
import net.minecraft.client.renderer.rendertype.RenderType;

public final class SubmitNodeCollector {
    private final List<Node> nodes;
    private final int order;

    public SubmitNodeCollector() {
        this(new ArrayList<>(), 0);
    }

    private SubmitNodeCollector(List<Node> nodes, int order) {
        this.nodes = nodes;
        this.order = order;
    }

    public SubmitNodeCollector order(int order) {
        return new SubmitNodeCollector(nodes, order);
    }

    /** The pose is copied now; the callback runs when the collector is flushed. */
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        nodes.add(new Node(order, nodes.size(), poseStack.last().copy(), renderType, renderer));
    }

    /** Runs every node, lowest order first then in submission order, recording vertices per render type. */
    public void flush() {
        List<Node> pending = new ArrayList<>(nodes);
        nodes.clear();
        pending.sort(Comparator.comparingInt(Node::order).thenComparingInt(Node::sequence));
        for (Node node : pending) {
            VertexCounter counter = new VertexCounter();
            try {
                node.renderer().render(node.pose(), counter);
            } catch (RuntimeException exception) {
                FrameRecord.note("custom geometry " + node.renderType() + " failed: " + exception);
            }
            FrameRecord.addVertices(node.renderType(), counter);
        }
    }

    private record Node(int order, int sequence, PoseStack.Pose pose, RenderType renderType, CustomGeometryRenderer renderer) {
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
