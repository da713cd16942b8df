// Stand-in for the game's LimbAnimator (Minecraft 1.20.1, intermediary name class_8080).
package net.minecraft;

public class class_8080 {
    private float field_42109;
    private float field_42110;
    private float field_42111;

    public class_8080() {}

    public void method_48568(float speed) { this.field_42110 = speed; }

    public void method_48567(float speed, float multiplier) {
        this.field_42109 = this.field_42110;
        this.field_42110 += (speed - this.field_42110) * multiplier;
        this.field_42111 += this.field_42110;
    }

    public float method_48566() { return field_42110; }
    public float method_48570(float tickDelta) { return field_42109 + (field_42110 - field_42109) * tickDelta; }
    public float method_48569() { return field_42111; }
    public float method_48572(float tickDelta) { return field_42111 - field_42110 * (1.0F - tickDelta); }
    public boolean method_48571() { return field_42110 > 1.0E-5F; }
}
