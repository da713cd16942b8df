// Stand-in for the game's TextFieldWidget (Minecraft 1.20.1, intermediary name class_342): text with a length limit and a change listener.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private String text = "";
    private int maxLength = 32;
    private Consumer<String> changedListener;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 text) {
        this(textRenderer, x, y, width, height, null, text);
    }

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_342 copyFrom, class_2561 text) {
        super(x, y, width, height, text);
        if (copyFrom != null) method_1852(copyFrom.method_1882());
    }

    public void method_1863(Consumer<String> changedListener) {
        this.changedListener = changedListener;
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        onChanged();
    }

    public String method_1882() {
        return text;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
            onChanged();
        }
    }

    /** A typed character goes at the end of the text while the field is focused. */
    @Override
    public boolean charTyped(char chr) {
        if (!method_25370() || !field_22763) return false;
        method_1852(text + chr);
        return true;
    }

    /** Backspace erases the character before the cursor (the end of the text) while the field is focused. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_25370() || !field_22763 || keyCode != 259) return false;
        if (!text.isEmpty()) method_1852(text.substring(0, text.length() - 1));
        return true;
    }

    private void onChanged() {
        if (changedListener != null) changedListener.accept(text);
    }
}
