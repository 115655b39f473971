/*
 * Immutable detection result for an Aztec symbol: it adds the compact flag, layer count and data
 * block count to the generic sampled bit matrix and corner points, all fixed at construction.
 */
package app.aztec;

import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;

public final class AztecDetectorResult extends DetectorResult {
    private final boolean compact;
    private final int datablocks;
    private final int layers;

    /**
     * The argument order puts layers before datablocks, so callers must not swap the two ints.
     */
    public AztecDetectorResult(BitMatrix bitMatrix, ResultPoint[] points, boolean compact, int layers, int datablocks) {
        super(bitMatrix, points);
        this.compact = compact;
        this.datablocks = datablocks;
        this.layers = layers;
    }

    public int getLayers() {
        return this.layers;
    }

    public int getDatablocks() {
        return this.datablocks;
    }

    public boolean isCompact() {
        return this.compact;
    }
}
