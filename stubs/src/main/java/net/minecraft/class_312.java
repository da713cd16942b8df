// Stand-in for the game's Mouse (Minecraft 1.20.1, intermediary name class_312): cursor movement and the scroll wheel, fed by the host.
package net.minecraft;

public class class_312 {
    private final class_310 client;
    private double x;
    private double y;
    private double field_1789;
    private double field_1787;
    /** The button held down, or -1; moving the cursor while one is held drags. */
    private int activeButton = -1;

    public class_312(class_310 client) {
        this.client = client;
    }

    public double method_1603() {
        return x;
    }

    public double method_1604() {
        return y;
    }

    /** Host input: moves the cursor by this many pixels; the camera turns on the next update. */
    public void move(double deltaX, double deltaY) {
        x += deltaX;
        y += deltaY;
        field_1789 += deltaX;
        field_1787 += deltaY;
    }

    /** Locked to the game while no screen is open; the cursor is centred whenever that changes. */
    private boolean cursorLocked = true;

    void lockCursor() {
        if (!cursorLocked) {
            cursorLocked = true;
            centre();
        }
    }

    void unlockCursor() {
        if (cursorLocked) {
            cursorLocked = false;
            centre();
        }
    }

    private void centre() {
        x = client.method_22683().method_4480() / 2.0;
        y = client.method_22683().method_4507() / 2.0;
    }

    /** Host input: puts the cursor at this point of the open screen (of the scaled window with none); the screen hears of the move, and of a drag while a button is held. */
    public void moveTo(double screenX, double screenY) {
        class_1041 window = client.method_22683();
        double width = client.field_1755 != null ? client.field_1755.field_22789 : window.method_4486();
        double height = client.field_1755 != null ? client.field_1755.field_22790 : window.method_4502();
        double deltaX = screenX - x * width / window.method_4480();
        double deltaY = screenY - y * height / window.method_4507();
        move(screenX * window.method_4480() / width - x, screenY * window.method_4507() / height - y);
        if (client.field_1755 != null) client.field_1755.method_16014(screenX, screenY);
        if (client.field_1755 != null && activeButton != -1) client.field_1755.method_25403(screenX, screenY, activeButton, deltaX, deltaY);
    }

    /** Host input: the left button pressed at one point of the open screen, moved to another in ten steps, then let go. */
    public void drag(double fromX, double fromY, double toX, double toY) {
        moveTo(fromX, fromY);
        onMouseButton(client.method_22683().method_4490(), 0, true);
        for (int step = 1; step <= 10; step++) moveTo(fromX + (toX - fromX) * step / 10, fromY + (toY - fromY) * step / 10);
        onMouseButton(client.method_22683().method_4490(), 0, false);
    }

    /** Host input: a left click (pressed, then let go) at this point of the open screen. */
    public void click(double screenX, double screenY) {
        moveTo(screenX, screenY);
        onMouseButton(client.method_22683().method_4490(), 0, true);
        onMouseButton(client.method_22683().method_4490(), 0, false);
    }

    /** A button goes to the open screen at the cursor, in its coordinates. */
    private void onMouseButton(long window, int button, boolean pressed) {
        if (window != client.method_22683().method_4490()) return;
        activeButton = pressed ? button : -1;
        if (client.field_1755 == null) return;
        double screenX = x * client.field_1755.field_22789 / client.method_22683().method_4480();
        double screenY = y * client.field_1755.field_22790 / client.method_22683().method_4507();
        if (pressed) client.field_1755.method_25402(screenX, screenY, button);
        else client.field_1755.method_25406(screenX, screenY, button);
    }

    /** Host input: one turn of the scroll wheel. */
    public void scroll(double vertical) {
        method_1598(client.method_22683().method_4490(), 0.0, vertical);
    }

    /** An open screen gets the scroll; otherwise it moves the selected hotbar slot. */
    private void method_1598(long window, double horizontal, double vertical) {
        if (window != client.method_22683().method_4490()) return;
        double scale = client.method_22683().method_4495();
        if (client.field_1755 != null) {
            client.field_1755.method_25401(x / scale, y / scale, vertical);
        } else if (client.field_1724 != null && vertical != 0.0) {
            class_1661 inventory = client.field_1724.method_31548();
            inventory.field_7545 = Math.floorMod(inventory.field_7545 - (int) Math.signum(vertical), 9);
        }
    }

    /** Turns the player by the cursor movement since the last update, as the game does at the default sensitivity. */
    public void method_1606() {
        double sensitivity = 0.5 * 0.6 + 0.2;
        double factor = sensitivity * sensitivity * sensitivity * 8.0;
        if (client.field_1724 != null && client.field_1755 == null) {
            class_746 player = client.field_1724;
            player.method_36456(player.method_36454() + (float) (field_1789 * factor * 0.15));
            player.method_36457(Math.max(-90.0F, Math.min(90.0F, player.method_36455() + (float) (field_1787 * factor * 0.15))));
        }
        field_1789 = 0.0;
        field_1787 = 0.0;
    }
}
