/*
 * Turns a bound input key into a short display label. A null or unknown key gives "?". A mouse
 * button gives "M" plus its one-based index. Letters, digits, F-keys and keypad digits are
 * computed as offsets into contiguous GLFW key-code ranges. Every other code goes through a fixed
 * table, which falls back to the raw number.
 */
package lorvalin.compoundv.client.input;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class PhysicalKeyLabel {
    private PhysicalKeyLabel() {}

    /**
     * Checks run in order. The mouse branch comes first, so a button number is never tested
     * against the keyboard ranges below. For example, mouse button code 0 returns "M1".
     */
    public static class_2561 text(class_3675.class_306 key) {
        if (key == null || key == class_3675.field_16237) return class_2561.method_43470("?");
        if (key.method_1442() == class_3675.class_307.field_1672) return class_2561.method_43470("M" + (key.method_1444() + 1));
        int code = key.method_1444();
        // GLFW letter codes are consecutive, so the offset from GLFW_KEY_A picks the letter:
        // GLFW_KEY_A + 2 yields 'C'. Digits on the next line use the same scheme from '0'.
        if (code >= GLFW.GLFW_KEY_A && code <= GLFW.GLFW_KEY_Z) return class_2561.method_43470(Character.toString((char) ('A' + (code - GLFW.GLFW_KEY_A))));
        if (code >= GLFW.GLFW_KEY_0 && code <= GLFW.GLFW_KEY_9) return class_2561.method_43470(Character.toString((char) ('0' + (code - GLFW.GLFW_KEY_0))));
        // The label number is one more than the offset: F1 gives "F1", and F1 + 11 gives "F12".
        if (code >= GLFW.GLFW_KEY_F1 && code <= GLFW.GLFW_KEY_F25) return class_2561.method_43470("F" + (code - GLFW.GLFW_KEY_F1 + 1));
        // Only keypad digits are covered here. Keypad operators, decimal and enter are labelled in
        // specialName.
        if (code >= GLFW.GLFW_KEY_KP_0 && code <= GLFW.GLFW_KEY_KP_9) return class_2561.method_43470("NUM " + (code - GLFW.GLFW_KEY_KP_0));
        return class_2561.method_43470(specialName(code));
    }

    /**
     * Names keys outside the computed ranges, mostly as their printed symbol or a short
     * abbreviation.
     */
    private static String specialName(int code) {
        return switch (code) {
            case GLFW.GLFW_KEY_SPACE -> "SPACE";
            case GLFW.GLFW_KEY_APOSTROPHE -> "'";
            case GLFW.GLFW_KEY_COMMA -> ",";
            case GLFW.GLFW_KEY_MINUS -> "-";
            case GLFW.GLFW_KEY_PERIOD -> ".";
            case GLFW.GLFW_KEY_SLASH -> "/";
            case GLFW.GLFW_KEY_SEMICOLON -> ";";
            case GLFW.GLFW_KEY_EQUAL -> "=";
            case GLFW.GLFW_KEY_LEFT_BRACKET -> "[";
            case GLFW.GLFW_KEY_BACKSLASH -> "\\";
            case GLFW.GLFW_KEY_RIGHT_BRACKET -> "]";
            case GLFW.GLFW_KEY_GRAVE_ACCENT -> "`";
            case GLFW.GLFW_KEY_ESCAPE -> "ESC";
            case GLFW.GLFW_KEY_ENTER -> "ENTER";
            case GLFW.GLFW_KEY_TAB -> "TAB";
            case GLFW.GLFW_KEY_BACKSPACE -> "BACKSPACE";
            case GLFW.GLFW_KEY_INSERT -> "INS";
            case GLFW.GLFW_KEY_DELETE -> "DEL";
            case GLFW.GLFW_KEY_RIGHT -> "RIGHT";
            case GLFW.GLFW_KEY_LEFT -> "LEFT";
            case GLFW.GLFW_KEY_DOWN -> "DOWN";
            case GLFW.GLFW_KEY_UP -> "UP";
            case GLFW.GLFW_KEY_PAGE_UP -> "PGUP";
            case GLFW.GLFW_KEY_PAGE_DOWN -> "PGDN";
            case GLFW.GLFW_KEY_HOME -> "HOME";
            case GLFW.GLFW_KEY_END -> "END";
            case GLFW.GLFW_KEY_CAPS_LOCK -> "CAPS";
            case GLFW.GLFW_KEY_SCROLL_LOCK -> "SCROLL";
            case GLFW.GLFW_KEY_NUM_LOCK -> "NUMLOCK";
            case GLFW.GLFW_KEY_PRINT_SCREEN -> "PRTSCR";
            case GLFW.GLFW_KEY_PAUSE -> "PAUSE";
            case GLFW.GLFW_KEY_KP_DECIMAL -> "NUM .";
            case GLFW.GLFW_KEY_KP_DIVIDE -> "NUM /";
            case GLFW.GLFW_KEY_KP_MULTIPLY -> "NUM *";
            case GLFW.GLFW_KEY_KP_SUBTRACT -> "NUM -";
            case GLFW.GLFW_KEY_KP_ADD -> "NUM +";
            case GLFW.GLFW_KEY_KP_ENTER -> "NUM ENTER";
            case GLFW.GLFW_KEY_KP_EQUAL -> "NUM =";
            case GLFW.GLFW_KEY_LEFT_SHIFT -> "LSHIFT";
            case GLFW.GLFW_KEY_LEFT_CONTROL -> "LCTRL";
            case GLFW.GLFW_KEY_LEFT_ALT -> "LALT";
            case GLFW.GLFW_KEY_LEFT_SUPER -> "LWIN";
            case GLFW.GLFW_KEY_RIGHT_SHIFT -> "RSHIFT";
            case GLFW.GLFW_KEY_RIGHT_CONTROL -> "RCTRL";
            case GLFW.GLFW_KEY_RIGHT_ALT -> "RALT";
            case GLFW.GLFW_KEY_RIGHT_SUPER -> "RWIN";
            // Any code missing from the table still gets a label, for example "KEY 96" for an
            // unmapped code 96.
            default -> "KEY " + code;
        };
    }
}
