// Stand-in for Minecraft 1.21.1's net.minecraft.client.renderer.MultiBufferSource (not the game): where batched draws go; nothing is drawn, so a batch only counts its flushes.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        private int flushes;

        /** Flushes every pending batch; the stand-in draws nothing and only counts the flush. */
        public void endBatch() { flushes++; }

        /** Stand-in only: how many times endBatch() ran. */
        public int flushes() { return flushes; }
    }
}
