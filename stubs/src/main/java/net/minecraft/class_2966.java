// Stand-in for the game's Bootstrap (Minecraft 1.20.1, intermediary name class_2966).
package net.minecraft;

/** Loads the classes that hold the game's built-in content, so it sits in its registries before any lookup. */
public class class_2966 {
    private static volatile boolean initialized;

    protected class_2966() {}

    public static void method_12851() {
        if (initialized) return;
        synchronized (class_2966.class) {
            if (initialized) return;
            initialized = true;
            for (String holder : new String[] {"class_3612", "class_2246", "class_1802", "class_3417", "class_2398", "class_1847", "class_1865", "class_2591", "class_1294", "class_1299", "class_5134"}) {
                try {
                    Class.forName("net.minecraft." + holder, true, class_2966.class.getClassLoader());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("Missing built-in content holder " + holder, e);
                }
            }
        }
    }
}
