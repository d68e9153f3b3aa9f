/*
 * ReaderAction carrying a signed brightness change decoded from a brightnessDelta bridge message.
 */
package app.reader2;

public final class BrightnessDelta implements ReaderAction {

    public final double delta;

    public BrightnessDelta(double delta) {
        this.delta = delta;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BrightnessDelta)) {
            return false;
        }
        // Double.compare rather than == makes NaN equal to itself and tells 0.0 from -0.0, which
        // keeps equals consistent with Double.hashCode.
        return Double.compare(delta, ((BrightnessDelta) other).delta) == 0;
    }

    public final int hashCode() {
        return Double.hashCode(delta);
    }

    public final String toString() {
        return "BrightnessDelta(delta=" + delta + ")";
    }

}
