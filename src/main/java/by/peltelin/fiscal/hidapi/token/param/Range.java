/*
 * Immutable bounds for a code length, both ends included. For example, Range(4, 8) admits lengths
 * 4, 5, 6, 7 and 8.
 */
package by.peltelin.fiscal.hidapi.token.param;

/**
 * Inclusive range of a code length.
 */
public class Range {
    private final int min;
    private final int max;

    public Range(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }
}
