/*
 * Holds four int edge values, with field-by-field equals, a matching hashCode and a readable
 * toString.
 */
package app.reader2;

import common.AuthorityUtils;

public final class Insets {
    public final int bottom;
    public final int left;
    public final int right;
    public final int top;

    /**
     * Arguments go left, top, right, bottom, which differs from the field declaration order. All
     * four are int, so a swapped call still compiles.
     */
    public Insets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Insets)) {
            return false;
        }
        Insets insets = (Insets) other;
        return this.left == insets.left && this.top == insets.top && this.right == insets.right && this.bottom == insets.bottom;
    }

    public int hashCode() {
        // Seeds with left times 31, folds in top and then right through combineHash, and adds
        // bottom last. Equal insets therefore hash equally.
        return Integer.hashCode(this.bottom) + AuthorityUtils.combineHash(this.right, AuthorityUtils.combineHash(this.top, Integer.hashCode(this.left) * 31, 31), 31);
    }

    /**
     * Prints in constructor order: new Insets(0, 24, 0, 48) gives Insets(left=0, top=24, right=0,
     * bottom=48).
     */
    public String toString() {
        int left = this.left;
        int top = this.top;
        int right = this.right;
        int bottom = this.bottom;
        StringBuilder sb = new StringBuilder("Insets(left=");
        sb.append(left);
        sb.append(", top=");
        sb.append(top);
        sb.append(", right=");
        sb.append(right);
        sb.append(", bottom=");
        sb.append(bottom);
        sb.append(")");
        return sb.toString();
    }
}
