// Stand-in for the game's PacketByteBuf (Minecraft 1.20.1, intermediary name class_2540).
package net.minecraft;

public class class_2540 extends io.netty.buffer.ByteBuf {
    protected class_2540() {}
    public class_2540(io.netty.buffer.ByteBuf arg0) {}
    public class_2540 method_10788(String arg0, int arg1) { return null; }
    public java.util.UUID method_10790() { return null; }
    public class_2540 method_10794(class_2487 arg0) { return null; }
    public class_2540 method_10797(java.util.UUID arg0) { return null; }
    public class_2487 method_10798() { return null; }
    public String method_10800(int arg0) { return null; }
    public class_2540 method_10804(int arg0) { return null; }
    public class_2540 method_10807(class_2338 arg0) { return null; }
    public class_2960 method_10810() { return null; }
    public class_2338 method_10811() { return null; }
    public class_2540 method_10812(class_2960 arg0) { return null; }
    public class_2540 method_10814(String arg0) { return null; }
    public int method_10816() { return 0; }
    public class_2540 method_10817(Enum arg0) { return null; }
    public Enum method_10818(Class arg0) { return null; }
    public String method_19772() { return null; }
}
