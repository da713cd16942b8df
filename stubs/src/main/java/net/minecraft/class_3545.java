// Stand-in for the game's Pair (Minecraft 1.20.1, intermediary name class_3545).
package net.minecraft;

import java.util.Objects;

public class class_3545<A, B> {
    private A left;
    private B right;

    public class_3545(A left, B right) { this.left = left; this.right = right; }

    /**
     * Unlike the game's Pair, this one has no setters.
     */
    public A method_15442() { return left; }
    public B method_15441() { return right; }

    @Override public boolean equals(Object o) { return o instanceof class_3545<?, ?> p && Objects.equals(p.left, left) && Objects.equals(p.right, right); }
    @Override public int hashCode() { return Objects.hash(left, right); }
    @Override public String toString() { return "(" + left + ", " + right + ")"; }
}
