// Stand-in for Minecraft's buffer source; ending a batch records its vertex count in the current frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SequencedMap;

import net.minecraft.client.FrameRecord;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    static BufferSource immediate(ByteBufferBuilder sharedBuffer) {
        return immediateWithBuffers(new LinkedHashMap<>(), sharedBuffer);
    }

    static BufferSource immediateWithBuffers(SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers, ByteBufferBuilder sharedBuffer) {
        return new BufferSource(sharedBuffer, fixedBuffers);
    }

    class BufferSource implements MultiBufferSource {
        private final ByteBufferBuilder sharedBuffer;
        private final SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers;
        private final Map<RenderType, VertexCounter> building = new LinkedHashMap<>();
        private RenderType sharedType;

        protected BufferSource(ByteBufferBuilder sharedBuffer, SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        /** A type without its own buffer shares one; asking for another such type ends the shared batch first. */
        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            VertexCounter open = building.get(renderType);
            if (open != null) {
                return open;
            }
            if (!fixedBuffers.containsKey(renderType)) {
                if (sharedType != null) {
                    endBatch(sharedType);
                }
                sharedType = renderType;
            }
            // Unlike Minecraft's buffer source, which builds vertices into the byte buffers, this
            // stub hands out a counter and never writes to sharedBuffer or the fixed buffers.
            VertexCounter counter = new VertexCounter();
            building.put(renderType, counter);
            return counter;
        }

        public void endBatch() {
            if (sharedType != null) {
                endBatch(sharedType);
            }
            for (RenderType renderType : new ArrayList<>(fixedBuffers.keySet())) {
                endBatch(renderType);
            }
        }

        public void endBatch(RenderType renderType) {
            VertexCounter counter = building.remove(renderType);
            if (renderType == sharedType) {
                sharedType = null;
            }
            if (counter != null) {
                // Ending a batch only records the counted vertices in the frame here; in Minecraft
                // it uploads and draws the built buffer.
                FrameRecord.addVertices(renderType, counter);
            }
        }
    }
}
