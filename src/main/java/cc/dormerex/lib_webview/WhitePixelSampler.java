/*
 * Keeps a sliding window of recent white ratios in percent, at most size of them, and says whether
 * all of them are above WHITE.
 */
package cc.dormerex.lib_webview;

import java.util.ArrayDeque;

/** The last few white ratios (percent) of the page. */
public class WhitePixelSampler {
    static final float WHITE = 99.5f;
    private final int size;
    private final ArrayDeque<Float> samples = new ArrayDeque<>();

    public WhitePixelSampler(int size) {
        this.size = size;
    }

    public void addSample(Float ratio) {
        if (samples.size() == size) {
            samples.removeFirst();
        }
        samples.addLast(ratio);
    }

    public boolean isFull() {
        return samples.size() == size;
    }

    /** Every kept ratio above 99.5 %. */
    public boolean isAllWhite() {
        // An empty window returns true because the loop never runs; isFull says whether enough
        // ratios are kept.
        for (Float ratio : samples) {
            if (ratio <= WHITE) {
                return false;
            }
        }
        return true;
    }
}
