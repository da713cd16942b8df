/*
 * Covers HudLayoutStore's save and read-back for the RESOURCE_TEXT element. One test drags the
 * element in CompoundHudEditorScreen, then re-reads the store with initialize. The other writes a
 * hud_layout.json with one bad field and reads it in. After each test, restoreDefaults resets that
 * element so the next test starts from its default layout.
 */
package lorvalin.compoundv.client.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import lorvalin.compoundv.TestHost;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HudLayoutStoreTest {
    private static final class_2960 ELEMENT = HudElementRegistry.RESOURCE_TEXT;

    @AfterEach
    void restoreDefaults() {
        HudLayoutStore.reset(ELEMENT);
    }

    @Test
    void elementDraggedInTheEditorIsSavedAndReadBack() throws Exception {
        TestHost.get();
        class_310 client = class_310.method_1551();
        CompoundHudEditorScreen editor = new CompoundHudEditorScreen(null);
        client.method_1507(editor);
        HudElementLayout before = HudLayoutStore.get(ELEMENT);
        // Bounds are the element's pixel box for a screen of the editor's width and height, before
        // the editor's scaling.
        HudElementDefinition.Bounds bounds = HudLayoutStore.toBounds(ELEMENT, before, editor.field_22789, editor.field_22790);

        // The editor draws the screen scaled into its workspace: press on the element's centre and drag it right.
        Method transformMethod = CompoundHudEditorScreen.class.getDeclaredMethod("editorTransform");
        transformMethod.setAccessible(true);
        Object transform = transformMethod.invoke(editor);
        double originX = component(transform, "x");
        double originY = component(transform, "y");
        double scale = component(transform, "scale");
        // A screen point is the origin plus the layout pixel times the scale. With origin (40,
        // 30), scale 0.5 and bounds x 10 and width 20, pressX is 40 + 20 × 0.5 = 50 and dragX is
        // 50 + 60 × 0.5 = 80.
        double pressX = originX + (bounds.x() + bounds.width() / 2.0) * scale;
        double pressY = originY + (bounds.y() + bounds.height() / 2.0) * scale;
        double dragX = pressX + 60.0 * scale;
        // Press, drag and release are sent in that order, and the drag's deltas match the distance
        // moved.
        editor.method_25402(pressX, pressY, 0);
        editor.method_25403(dragX, pressY, 0, dragX - pressX, 0.0);
        editor.method_25406(dragX, pressY, 0);
        HudElementLayout moved = HudLayoutStore.get(ELEMENT);
        client.method_1507(null);

        // initialize reloads from disk, so the moved layout matching a fresh read shows the drag
        // was saved.
        HudLayoutStore.initialize();
        assertNotEquals(before.x(), moved.x());
        assertEquals(moved, HudLayoutStore.get(ELEMENT));
    }

    @Test
    void badValueInTheFileFallsBackToItsDefaultOnly() throws Exception {
        TestHost.get();
        HudElementLayout defaults = HudElementLayout.defaults(HudElementRegistry.get(ELEMENT));
        Path file = FabricLoader.getInstance().getConfigDir().resolve("compoundv").resolve("hud_layout.json");
        Files.createDirectories(file.getParent());
        // x holds a string where a number belongs, while y and visible hold valid values.
        Files.writeString(file, "{\"version\":1,\"elements\":{\"" + ELEMENT + "\":{\"x\":\"left\",\"y\":0.5,\"visible\":false}}}");
        HudLayoutStore.initialize();
        HudElementLayout read = HudLayoutStore.get(ELEMENT);
        // Only x falls back to its default; y 0.5 and visible false are kept.
        assertEquals(defaults.x(), read.x());
        assertEquals(0.5D, read.y());
        assertFalse(read.visible());
    }

    private static double component(Object record, String name) throws Exception {
        Method accessor = record.getClass().getDeclaredMethod(name);
        // setAccessible lets the accessor be called even when the record type is not public. The
        // Number cast turns any numeric component into a double.
        accessor.setAccessible(true);
        return ((Number) accessor.invoke(record)).doubleValue();
    }
}
