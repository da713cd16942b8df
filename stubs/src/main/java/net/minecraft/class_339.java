// Stand-in for the game's ClickableWidget (Minecraft 1.20.1, intermediary name class_339): bounds, state and click handling; draws nothing.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_8021 {
    protected int width;
    protected int height;
    private int x;
    private int y;
    private class_2561 message;
    protected boolean hovered;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private boolean focused;
    private class_7919 tooltip;
    /** The middle of the widget where it was last drawn, in the screen's coordinates (a screen may draw it scaled). */
    private org.joml.Vector3f drawnCentre;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        hovered = inBounds(mouseX, mouseY);
        drawnCentre = context.method_51448().method_23760().method_23761().transformPosition(new org.joml.Vector3f(x + width / 2.0F, y + height / 2.0F, 0.0F));
    }

    private boolean inBounds(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    protected void onClick(double mouseX, double mouseY) {}

    protected void onRelease(double mouseX, double mouseY) {}

    protected void onDrag(double mouseX, double mouseY, double deltaX, double deltaY) {}

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!field_22763 || !field_22764 || button != 0 || !inBounds(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        onRelease(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button != 0) return false;
        onDrag(mouseX, mouseY, deltaX, deltaY);
        return true;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && inBounds(mouseX, mouseY);
    }

    /** The widget's message (its label), as the host prints and clicks it. */
    public class_2561 message() {
        return message;
    }

    /** Host input: a typed character; only a text field takes it. */
    public boolean charTyped(char chr) {
        return false;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public void method_25358(int width) {
        this.width = width;
    }

    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }

    @Override
    public void method_46421(int x) {
        this.x = x;
    }

    @Override
    public void method_46419(int y) {
        this.y = y;
    }

    @Override
    public int method_46427() {
        return y;
    }

    int getX() {
        return x;
    }

    /** The middle of the widget as drawn (else as placed), where the host clicks it. */
    public double centreX() {
        return drawnCentre != null ? drawnCentre.x : x + width / 2;
    }

    public double centreY() {
        return drawnCentre != null ? drawnCentre.y : y + height / 2;
    }
}
