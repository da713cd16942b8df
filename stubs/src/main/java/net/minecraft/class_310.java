// Stand-in for the game's MinecraftClient (Minecraft 1.20.1, intermediary name class_310).
package net.minecraft;

public class class_310 {
    public class_638 field_1687;
    public class_315 field_1690;
    public class_1297 field_1692;
    public static boolean field_1703;
    public class_702 field_1713;
    public class_746 field_1724;
    public class_312 field_1729;
    public class_437 field_1755;
    public class_636 field_1761;
    public class_239 field_1765;
    public class_327 field_1772;
    public class_757 field_1773;
    protected class_310() {}
    public class_310(class_542 arg0) {}
    public class_3300 method_1478() { return null; }
    public class_918 method_1480() { return null; }
    public class_1144 method_1483() { return null; }
    public float method_1488() { return 0; }
    public boolean method_1493() { return false; }
    public void method_1507(class_437 arg0) {  }
    public static boolean method_1517() { return false; }
    public class_276 method_1522() { return null; }
    public class_1060 method_1531() { return null; }
    public class_776 method_1541() { return null; }
    public static class_310 method_1551() { return null; }
    public class_1092 method_1554() { return null; }
    public class_1297 method_1560() { return null; }
    public class_898 method_1561() { return null; }
    public class_634 method_1562() { return null; }
    public boolean method_1569() { return false; }
    public class_1041 method_22683() { return null; }
    public class_4599 method_22940() { return null; }
    public static boolean method_29611() { return false; }
}
