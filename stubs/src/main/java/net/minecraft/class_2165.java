// Stand-in for the game's CommandOutput (Minecraft 1.20.1, intermediary name class_2165).
package net.minecraft;

public interface class_2165 {
    class_2165 field_17395 = new class_2165() {
        @Override
        public void method_43496(class_2561 message) { }

        @Override
        public boolean method_9200() { return false; }

        @Override
        public boolean method_9201() { return false; }

        @Override
        public boolean method_9202() { return false; }
    };

    void method_43496(class_2561 message);
    boolean method_9200();
    boolean method_9201();
    boolean method_9202();
}
