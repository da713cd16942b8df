// Stand-in for the game's Path (Minecraft 1.20.1, intermediary name class_11).
package net.minecraft;

import java.util.List;

/** A straight path: the stand-in does no path finding, so a path is its target and its nodes as given. */
public class class_11 {
    private final List<?> nodes;
    private final class_2338 target;
    private final boolean reachesTarget;

    public class_11(List<?> nodes, class_2338 target, boolean reachesTarget) {
        this.nodes = nodes;
        this.target = target;
        this.reachesTarget = reachesTarget;
    }

    public boolean method_21655() { return reachesTarget; }
    public class_2338 method_48() { return target; }
    public int method_38() { return nodes.size(); }
    public float method_21656() { return 0.0F; }
}
