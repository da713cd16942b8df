// Stand-in for playerAnimator's Pair: two values, such as a bend's axis and angle.
package dev.kosmx.playerAnim.core.util;

public final class Pair<L, R> {
    private final L left;
    private final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }
}
