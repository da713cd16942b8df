// Stand-in for the game's CreativeInventoryScreen (Minecraft 1.20.1, intermediary name class_481).
package net.minecraft;

public class class_481 extends class_485<class_481.class_483> {
    protected class_481() {}
    public class_481(class_1657 arg0, class_7699 arg1, boolean arg2) {}
    public static class class_483 extends class_1703 {
        protected class_483() {}
        public class_483(class_1657 arg0) {}
    }
}
