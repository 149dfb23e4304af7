/*
 * Hands a per-block alpha from the first-person formation code to the block emitter. wrap stores
 * the alpha for the next block and returns the same buffer source, because renderSingleBlock
 * writes straight into that source's opaque builder and translucent list and its owner ends the
 * batch. consumeAlpha is read once per block and puts the value back to fully opaque, so a block
 * drawn without wrap is never left translucent by an earlier one.
 */
package net.synenor.client;

public final class TranslucentBlockBuffer {
    /**
     * Alpha for the next renderSingleBlock call; 1 means opaque, which is also the value after
     * every read.
     */
    private static float pending = 1f;

    private TranslucentBlockBuffer() {}

    /**
     * Marks the next block drawn into source as translucent at alpha. The value is clamped to 0..1
     * and a NaN counts as opaque; emitQuad sends anything under 0.99 to the translucent list.
     */
    public static BlockDominionRenderer.MultiBufferSource wrap(BlockDominionRenderer.MultiBufferSource source, float alpha) {
        pending = Float.isNaN(alpha) ? 1f : Math.clamp(alpha, 0f, 1f);
        return source;
    }

    /** Returns the pending alpha and resets it, so each wrap applies to exactly one block. */
    public static float consumeAlpha() {
        float alpha = pending;
        pending = 1f;
        return alpha;
    }
}
