// Stand-in for the game's GameOptions (Minecraft 1.20.1, intermediary name class_315): the vanilla key bindings and the options the mod reads.
package net.minecraft;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the key bindings, a field-of-view option, a render-distance option and the perspective,
 * and saves them to options.txt in the given directory.
 */
public class class_315 {
    private static final Logger LOGGER = LoggerFactory.getLogger("GameOptions");
    public final class_304 field_1894 = new class_304("key.forward", 'W', "key.categories.movement");
    public final class_304 field_1913 = new class_304("key.left", 'A', "key.categories.movement");
    public final class_304 field_1881 = new class_304("key.back", 'S', "key.categories.movement");
    public final class_304 field_1849 = new class_304("key.right", 'D', "key.categories.movement");
    public final class_304 field_1903 = new class_304("key.jump", ' ', "key.categories.movement");
    public final class_304 field_1832 = new class_304("key.sneak", 340, "key.categories.movement");
    public final class_304 field_1867 = new class_304("key.sprint", 341, "key.categories.movement");
    public final class_304 field_1831 = new class_304("key.swapOffhand", 'F', "key.categories.inventory");
    public final class_304 field_1886 = new class_304("key.attack", class_3675.class_307.field_1672, 0, "key.categories.gameplay");
    public final class_304 field_1904 = new class_304("key.use", class_3675.class_307.field_1672, 1, "key.categories.gameplay");
    public final class_304 field_1871 = new class_304("key.pickItem", class_3675.class_307.field_1672, 2, "key.categories.gameplay");
    public final class_304 field_1824 = new class_304("key.togglePerspective", 294, "key.categories.misc");
    public final class_304 field_1869 = new class_304("key.drop", 'Q', "key.categories.inventory");
    public final class_304 field_1822 = new class_304("key.inventory", 'E', "key.categories.inventory");
    public final class_304[] field_1852 = new class_304[9];
    public boolean field_1842;
    private final class_7172<Integer> fov = new class_7172<>("options.fov", 70);
    private final class_7172<Integer> viewDistance = new class_7172<>("options.renderDistance", 12);
    private final File optionsFile;
    private class_5498 perspective = class_5498.field_26664;

    /**
     * This constructor never reads options.txt, unlike the game's, which loads the saved options
     * when it is built.
     */
    public class_315(class_310 client, File optionsDirectory) {
        for (int slot = 0; slot < field_1852.length; slot++) {
            field_1852[slot] = new class_304("key.hotbar." + (slot + 1), '1' + slot, "key.categories.inventory");
        }
        this.optionsFile = new File(optionsDirectory, "options.txt");
    }

    public class_5498 method_31044() {
        return perspective;
    }

    public void method_31043(class_5498 perspective) {
        this.perspective = perspective;
    }

    public class_7172<Integer> method_41808() {
        return fov;
    }

    public class_7172<Integer> method_42503() {
        return viewDistance;
    }

    /** Writes options.txt: the options, then every key binding as key_&lt;binding&gt;:&lt;bound key&gt;. */
    public void method_1640() {
        // Only the field of view, the render distance and the key bindings are written, unlike the
        // game's, which writes every option.
        List<String> lines = new ArrayList<>();
        lines.add("fov:" + (fov.method_41753() - 70) / 40.0);
        lines.add("renderDistance:" + viewDistance.method_41753());
        for (class_304 binding : class_304.all()) {
            lines.add("key_" + binding.translationKey() + ":" + binding.boundKey().translationKey());
        }
        try {
            Files.createDirectories(optionsFile.toPath().toAbsolutePath().getParent());
            Files.write(optionsFile.toPath(), lines, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            LOGGER.error("Failed to save options", exception);
        }
    }
}
