/*
 * Immutable holder of one long, which LongDateTypeAdapter writes and reads.
 */
package kr.co.sytarel.sma_g.vo.type;

/**
 * A moment as epoch milliseconds.
 */
public class LongDate {
    public final long time;

    public LongDate(long time) {
        this.time = time;
    }
}
