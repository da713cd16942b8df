// Stand-in for the game's RenderPhase (Minecraft 1.20.1, intermediary name class_4668).
package net.minecraft;

public abstract class class_4668 {
    public class_4668.class_4671 field_21345;
    public class_4668.class_4672 field_21348;
    public class_4668.class_4686 field_21349;
    public class_4668.class_4686 field_21350;
    public class_4668.class_4685 field_21367;
    public class_4668.class_4685 field_21370;
    public class_4668.class_4683 field_21377;
    public class_4668.class_4684 field_21379;
    public class_4668.class_4676 field_21383;
    public class_4668.class_5942 field_29441;
    protected class_4668() {}
    public class_4668(String arg0, Runnable arg1, Runnable arg2) {}
    public void method_23516() {  }
    public void method_23518() {  }
    public static class class_4671 extends class_4668 {
        protected class_4671() {}
    }
    public static class class_4672 extends class_4668 {
        protected class_4672() {}
    }
    public static class class_4675 extends class_4668 {
        protected class_4675() {}
    }
    public static class class_4676 extends class_4668 {
        protected class_4676() {}
    }
    public static class class_4677 extends class_4668 {
        protected class_4677() {}
    }
    public static class class_4678 extends class_4668 {
        protected class_4678() {}
    }
    public static class class_4679 extends class_4668 {
        protected class_4679() {}
    }
    public static class class_4683 extends class_4668.class_5939 {
        protected class_4683() {}
    }
    public static class class_4684 extends class_4668 {
        protected class_4684() {}
    }
    public static class class_4685 extends class_4668 {
        protected class_4685() {}
    }
    public static class class_4686 extends class_4668 {
        protected class_4686() {}
    }
    public static class class_5939 extends class_4668 {
        protected class_5939() {}
        public class_5939(Runnable arg0, Runnable arg1) {}
        public java.util.Optional method_23564() { return null; }
    }
    public static class class_5942 extends class_4668 {
        protected class_5942() {}
        public class_5942(java.util.function.Supplier arg0) {}
    }
    public static class class_8559 extends class_4668 {
        protected class_8559() {}
    }
}
