// Stand-in for the game's BlockState (Minecraft 1.20.1, intermediary name class_2680).
package net.minecraft;

import com.google.common.collect.ImmutableMap;

public class class_2680 extends class_4970.class_4971 {
    public class_2680(class_2248 block, ImmutableMap<class_2769<?>, Comparable<?>> entries) { super(block, entries); }

    @Override protected class_2680 method_26233() { return this; }
}
