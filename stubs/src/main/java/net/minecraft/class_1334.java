// Stand-in for the game's JumpControl (Minecraft 1.20.1, intermediary name class_1334).
package net.minecraft;

public class class_1334 {
    private final class_1308 entity;
    protected boolean field_6445;

    public class_1334(class_1308 entity) {
        this.entity = entity;
    }

    public void method_6233() { this.field_6445 = true; }

    public void method_6234() {
        this.entity.method_6100(this.field_6445);
        this.field_6445 = false;
    }
}
