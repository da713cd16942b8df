// Stand-in for the game's EntityAnchorArgumentType (Minecraft 1.20.1, intermediary name class_2183).
package net.minecraft;

public class class_2183 {
    protected class_2183() {}

    public static enum class_2184 {
        field_9853, field_9851;

        public class_243 method_9302(class_1297 entity) {
            return this == field_9851 ? entity.method_33571() : entity.method_19538();
        }
    }
}
