// Stand-in for the game's HandledScreen (Minecraft 1.20.1, intermediary name class_465): a screen over a screen handler, centred by its background size.
package net.minecraft;

public abstract class class_465<T extends class_1703> extends class_437 {
    protected int field_2792 = 176;
    protected int field_2779 = 166;
    protected int field_2776;
    protected int field_2800;
    protected final T handler;

    public class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
        this.handler = handler;
    }

    @Override
    protected void method_25426() {
        field_2776 = (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
    }

    public T getScreenHandler() {
        return handler;
    }

    /** Where the host clicks a slot: its middle, in the screen's coordinates. */
    public int slotCentreX(class_1735 slot) {
        return field_2776 + slot.x + 8;
    }

    public int slotCentreY(class_1735 slot) {
        return field_2800 + slot.y + 8;
    }

    /** The slot at this point of the screen (16 pixels square, and a pixel round it), if any. */
    private class_1735 slotAt(double mouseX, double mouseY) {
        for (class_1735 slot : handler.slots) {
            double x = mouseX - field_2776;
            double y = mouseY - field_2800;
            if (x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17) return slot;
        }
        return null;
    }

    /** A click on a slot goes to the server as a slot click (a shift-click as a quick move); the client runs it too. */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (super.method_25402(mouseX, mouseY, button)) return true;
        class_1735 slot = slotAt(mouseX, mouseY);
        if (slot == null || button > 1) return false;
        onMouseClick(slot, handler.slots.indexOf(slot), button, method_25442() ? class_1713.field_7794 : class_1713.field_7790);
        return true;
    }

    /** A click on a slot: the client's interaction manager runs it and tells the server. */
    protected void onMouseClick(class_1735 slot, int slotId, int button, class_1713 actionType) {
        field_22787.field_1761.method_2906(handler.field_7763, slotId, button, actionType, field_22787.field_1724);
    }

    /** Closing the screen closes the handler on both sides. */
    @Override
    public void method_25419() {
        field_22787.field_1724.method_7346();
    }
}
