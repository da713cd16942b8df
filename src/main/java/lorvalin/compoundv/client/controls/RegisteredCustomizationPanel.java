/*
 * Builds and drives the customization page for one power. It reads the categories and options
 * registered for that power and lets the user step through the categories. For the selected
 * category it either lays out one control per visible option row or hands the whole category to a
 * custom UI, when CustomizationCategoryUiRegistry supplies one. initialize must run before render
 * or any input method, because it stores the layout, text renderer and widget sink those methods
 * use; scrolling and category changes call the host's rebuild callback, which is expected to call
 * initialize again. selectedCategoryId and optionScroll persist across rebuilds, and edits reach
 * RegisteredCustomizationClient as preview calls followed by commit.
 */
package lorvalin.compoundv.client.controls;

import lorvalin.compoundv.customization.CustomizationCategoryDefinition;
import lorvalin.compoundv.customization.CustomizationOptionDefinition;
import lorvalin.compoundv.customization.CustomizationRegistry;
import lorvalin.compoundv.customization.CustomizationValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
final class RegisteredCustomizationPanel {
    /**
     * At most this many option rows are drawn and given widgets; the scroll limit and the
     * scrollbar thumb size are both derived from it.
     */
    private static final int VISIBLE_ROWS = 4;
    private static final int ROW_HEIGHT = 40;
    /**
     * Height is exactly four rows (160 px) and starts at y 116, below the category header row, the
     * description lines and the divider at y 108.
     */
    private static final CompoundMenuLayout.Rect STANDARD_OPTION_VIEWPORT = new CompoundMenuLayout.Rect(
            38, 116, 274, 4 * ROW_HEIGHT);
    /**
     * Compact categories draw no header, description or divider, so their option area starts at y
     * 58 where the header buttons would otherwise sit; render still draws no more than
     * VISIBLE_ROWS rows inside it.
     */
    private static final CompoundMenuLayout.Rect COMPACT_OPTION_VIEWPORT = new CompoundMenuLayout.Rect(
            38, 58, 274, 218);

    private final class_2960 powerId;
    /**
     * Null until initialize runs with at least one registered category; kept across rebuilds so
     * the same category reopens.
     */
    private class_2960 selectedCategoryId;
    /**
     * Index of the option shown in the first row, kept in the range 0 to max(0, options -
     * VISIBLE_ROWS) by the clamps in mouseScrolled and createStandardOptionWidgets.
     */
    private int optionScroll;
    private CompoundMenuLayout layout;
    private class_327 textRenderer;
    private Consumer<class_339> addWidget;
    /**
     * Holds only the text fields of the current build, so commitPending and keyPressed reach the
     * fields on screen and none left over from earlier builds.
     */
    private final List<TextOptionField> textFields = new ArrayList<>();
    /**
     * Non-null means a custom UI owns the option area, and the standard option drawing and
     * scrolling are skipped.
     */
    private CustomizationCategoryUiRegistry.CategoryUi customUi;

    RegisteredCustomizationPanel(class_2960 powerId) {
        this.powerId = Objects.requireNonNull(powerId, "powerId");
    }

    class_2960 powerId() {
        return powerId;
    }

    void initialize(
            CompoundMenuLayout layout,
            class_327 textRenderer,
            Consumer<class_339> addWidget,
            Runnable rebuild) {
        this.layout = layout;
        this.textRenderer = textRenderer;
        this.addWidget = addWidget;
        // Emptied before anything else so that fields from the previous build are never committed
        // again once new widgets exist.
        textFields.clear();

        List<CustomizationCategoryDefinition> categories = categories();
        if (categories.isEmpty()) {
            return;
        }
        // Falls back to the first category when none is chosen yet or the chosen id is no longer
        // registered, and resets the scroll because the old offset belonged to another option
        // list.
        if (selectedCategoryId == null
                || categories.stream().noneMatch(category -> category.id().equals(selectedCategoryId))) {
            selectedCategoryId = categories.get(0).id();
            optionScroll = 0;
        }

        // Only non-compact categories get the header row: a back button, a title button and a
        // forward button, with the title button also advancing to the next category.
        if (!selectedCategory().compactPresentation()) {
            addButton(
                    new CompoundMenuLayout.Rect(38, 58, 22, 20),
                    class_2561.method_43470("<"),
                    button -> selectRelative(-1, rebuild));
            addButton(
                    new CompoundMenuLayout.Rect(62, 58, 226, 20),
                    class_2561.method_43471(selectedCategory().titleTranslationKey()),
                    button -> selectRelative(1, rebuild));
            addButton(
                    new CompoundMenuLayout.Rect(290, 58, 22, 20),
                    class_2561.method_43470(">"),
                    button -> selectRelative(1, rebuild));
        }
        addButton(
                new CompoundMenuLayout.Rect(222, 296, 90, 20),
                class_2561.method_43471("screen.compoundv.menu.customization.reset"),
                button -> {
                    // Dropped before the reset is sent: the snapshot it brings back rebuilds the
                    // widgets, and fields still listed would commit their old text over it.
                    textFields.clear();
                    RegisteredCustomizationClient.resetCategory(powerId, selectedCategoryId);
                });

        // Whether a custom UI exists is decided again on every build for the current category;
        // when create returns null the standard per-option widgets are built instead.
        customUi = CustomizationCategoryUiRegistry.create(powerId, selectedCategoryId);
        if (customUi != null) {
            customUi.initialize(new CustomizationCategoryUiRegistry.Context(
                    powerId, selectedCategory(), layout, textRenderer, addWidget, rebuild));
        } else {
            createStandardOptionWidgets();
        }
    }

    void render(class_332 context, double mouseX, double mouseY, float delta) {
        CustomizationCategoryDefinition category = selectedCategory();
        if (category == null) {
            return;
        }
        // The description is wrapped to 274 px and drawn from y 84, and a line is skipped once y
        // passes 104 so text stays above the divider; with a step of 10 px, lines land at 84, 94
        // and 104 and a fourth line is cut.
        if (!category.compactPresentation()
                && !category.descriptionTranslationKey().isEmpty()) {
            int y = 84;
            for (class_5481 line : textRenderer.method_1728(
                    class_2561.method_43471(category.descriptionTranslationKey()), 274)) {
                if (y > 104) {
                    break;
                }
                context.method_51430(textRenderer, line, 38, y, 0xffbbbeb4, false);
                y += textRenderer.field_2000 + 1;
            }
        }
        if (!category.compactPresentation()) {
            context.method_25294(38, 108, 312, 109, 0x80c7c7b4);
        }

        // The description and divider above are drawn even for custom UIs, which then draw
        // everything below them.
        if (customUi != null) {
            customUi.render(context, mouseX, mouseY, delta);
            return;
        }

        List<CustomizationOptionDefinition> options = category.options();
        CompoundMenuLayout.Rect optionViewport = optionViewport(category);
        // Labels and color swatches are drawn here, while the matching controls are widgets built
        // in createStandardOptionWidgets; for example 6 options at scroll 2 give 4 rows showing
        // options 2 to 5.
        int visible = Math.min(VISIBLE_ROWS, Math.max(0, options.size() - optionScroll));
        for (int row = 0; row < visible; row++) {
            CustomizationOptionDefinition option = options.get(optionScroll + row);
            int y = optionViewport.y() + row * ROW_HEIGHT;
            // Labels of overridden options are drawn in a different color from those still at
            // their default.
            boolean overridden = RegisteredCustomizationClient.isOverridden(
                    powerId, category.id(), option.id());
            context.method_51439(
                    textRenderer,
                    class_2561.method_43471(option.labelTranslationKey()),
                    38,
                    y,
                    overridden ? 0xfff8f5e9 : 0xffbbbeb4,
                    false);
            if (option.type() == CustomizationValue.Type.COLOR) {
                CustomizationValue value = RegisteredCustomizationClient.value(
                        powerId, category.id(), option.id());
                // The swatch fills x 38 to 58, left of the color text field that starts at x 62,
                // and OR-ing 0xff000000 makes it opaque whatever the stored color.
                if (value != null) {
                    context.method_25294(38, y + 13, 58, y + 33, 0xff000000 | value.asColor());
                    context.method_49601(38, y + 13, 20, 20, 0xffd2d5d0);
                }
            }
        }
        if (options.size() > VISIBLE_ROWS) {
            drawScrollbar(context, optionViewport, options.size());
        }
    }

    /**
     * Returns false whenever no custom UI is present.
     */
    boolean mouseClicked(double mouseX, double mouseY, int button) {
        return customUi != null && customUi.mouseClicked(mouseX, mouseY, button);
    }

    boolean mouseScrolled(
            double mouseX, double mouseY, double amount, Runnable rebuild) {
        // The custom UI gets the event first; even when it declines, standard scrolling stays off
        // because customUi is non-null.
        if (customUi != null && customUi.mouseScrolled(mouseX, mouseY, amount)) {
            return true;
        }
        CustomizationCategoryDefinition category = selectedCategory();
        if (customUi != null || category == null
                || !optionViewport(category).contains(mouseX, mouseY)) {
            return false;
        }
        // A negative amount moves one row down the list and a positive one moves one row up,
        // clamped so the last page stays full; with 6 options the scroll ranges from 0 to 2.
        int maximum = Math.max(0, selectedCategory().options().size() - VISIBLE_ROWS);
        int next = class_3532.method_15340(
                optionScroll + (amount < 0.0 ? 1 : amount > 0.0 ? -1 : 0),
                0,
                maximum);
        // At either limit nothing changes, so no rebuild happens and false is returned.
        if (next == optionScroll) {
            return false;
        }
        // Pending text is committed first because the rebuild replaces the text fields and
        // initialize empties textFields, which would drop uncommitted edits.
        commitPending();
        optionScroll = next;
        rebuild.run();
        return true;
    }

    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (customUi != null && customUi.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        // Only key codes 257 and 335 commit text; every other key is left unhandled unless the
        // custom UI took it.
        if (keyCode != 257 && keyCode != 335) {
            return false;
        }
        // Only the first field reporting focus is committed, and the key counts as handled.
        for (TextOptionField field : textFields) {
            if (field.method_25370()) {
                field.commit();
                return true;
            }
        }
        return false;
    }

    /**
     * Each field re-previews its current text and then commits, so a color field holding invalid
     * text commits the last valid color it previewed.
     */
    void commitPending() {
        for (TextOptionField field : textFields) {
            field.commit();
        }
    }

    /**
     * Commits text and then tears down the custom UI; customUi is nulled so a second call does not
     * call its removed method again.
     */
    void removed() {
        commitPending();
        if (customUi != null) {
            customUi.removed();
        }
        customUi = null;
    }

    private void createStandardOptionWidgets() {
        CustomizationCategoryDefinition category = selectedCategory();
        List<CustomizationOptionDefinition> options = category.options();
        CompoundMenuLayout.Rect optionViewport = optionViewport(category);
        // The scroll is clamped again here because the option count may have shrunk since the
        // offset was set.
        optionScroll = class_3532.method_15340(optionScroll, 0, Math.max(0, options.size() - VISIBLE_ROWS));
        for (int row = 0; row < Math.min(VISIBLE_ROWS, options.size() - optionScroll); row++) {
            CustomizationOptionDefinition option = options.get(optionScroll + row);
            // The 13 px offset puts the control below the label that render draws at the row's
            // top.
            int y = optionViewport.y() + row * ROW_HEIGHT + 13;
            boolean compact = category.compactPresentation();
            // Color controls start at x 62 to leave room for the swatch; color and non-compact
            // controls end at x 284, leaving the reset button at 288, while compact non-color
            // controls stretch to x 312 because they get no reset button.
            CompoundMenuLayout.Rect control = new CompoundMenuLayout.Rect(
                    option.type() == CustomizationValue.Type.COLOR ? 62 : 38,
                    y,
                    option.type() == CustomizationValue.Type.COLOR
                            ? 222
                            : (compact ? 274 : 246),
                    20);
            createControl(category, option, control);
            if (!compact) {
                CompoundMenuLayout.Rect reset = new CompoundMenuLayout.Rect(288, y, 24, 20);
                addButton(reset, class_2561.method_43470("\u21ba"), button -> {
                    // The option's text field is dropped before the reset so a later commitPending
                    // cannot write its stale text back over the restored value, the same reasoning
                    // as the category reset above.
                    textFields.removeIf(field -> field.option == option);
                    RegisteredCustomizationClient.resetOption(powerId, category.id(), option.id());
                });
            }
        }
    }

    private void createControl(
            CustomizationCategoryDefinition category,
            CustomizationOptionDefinition option,
            CompoundMenuLayout.Rect bounds) {
        CustomizationValue current = RegisteredCustomizationClient.value(
                powerId, category.id(), option.id());
        // With no current value no control is built, though render still draws the label for that
        // row.
        if (current == null) {
            return;
        }
        switch (option.type()) {
            // The toggle reads the value again at click time instead of using the captured
            // current, so repeated clicks on one button keep alternating; it previews, relabels
            // and commits in one step.
            case BOOLEAN -> addButton(bounds, booleanLabel(current.asBoolean()), button -> {
                CustomizationValue next = CustomizationValue.ofBoolean(
                        !RegisteredCustomizationClient.value(powerId, category.id(), option.id()).asBoolean());
                RegisteredCustomizationClient.preview(powerId, category.id(), option.id(), next);
                button.method_25355(booleanLabel(next.asBoolean()));
                RegisteredCustomizationClient.commit(powerId, category.id(), option.id());
            });
            case INTEGER, DECIMAL -> addWidget(new OptionSlider(
                    toScreen(bounds), powerId, category.id(), option));
            case CHOICE -> addButton(bounds, choiceLabel(option, current.asString()), button -> {
                List<String> choices = option.choices();
                int currentIndex = choices.indexOf(
                        RegisteredCustomizationClient.value(powerId, category.id(), option.id()).asString());
                // Advances to the next choice and wraps, e.g. index 2 of 3 goes to index 0; a
                // value not found in the list (index -1) is treated as index 0 and moves to index
                // 1.
                String next = choices.get((Math.max(0, currentIndex) + 1) % choices.size());
                RegisteredCustomizationClient.preview(
                        powerId, category.id(), option.id(), CustomizationValue.ofChoice(next));
                button.method_25355(choiceLabel(option, next));
                RegisteredCustomizationClient.commit(powerId, category.id(), option.id());
            });
            // Text-based controls are tracked so they can be committed later, while sliders and
            // buttons commit on their own.
            case COLOR, STRING -> {
                CompoundMenuLayout.IntRect pixels = toScreen(bounds);
                TextOptionField field = new TextOptionField(pixels, powerId, category.id(), option);
                textFields.add(field);
                addWidget(field);
            }
            case STRING_LIST -> {
                // Read-only display of the number of entries in the list
                class_4185 display = class_4185.method_46430(
                        class_2561.method_43470(Integer.toString(current.asStringList().size())),
                        button -> {})
                        .method_46434(toScreen(bounds).x(), toScreen(bounds).y(),
                                toScreen(bounds).width(), toScreen(bounds).height())
                        .method_46431();
                display.field_22763 = false;
                addWidget(display);
            }
            default -> {
            }
        }
    }

    private void selectRelative(int direction, Runnable rebuild) {
        List<CustomizationCategoryDefinition> categories = categories();
        // With fewer than two categories there is nothing to switch to, so no commit and no
        // rebuild happen.
        if (categories.size() < 2) {
            return;
        }
        // Pending text is committed and the custom UI removed before the switch, since the rebuild
        // creates widgets for the new category.
        commitPending();
        if (customUi != null) {
            customUi.removed();
        }
        // If the selected id is not found, stepping starts from index 0; floorMod wraps going back
        // from index 0 to the last category.
        int current = 0;
        for (int index = 0; index < categories.size(); index++) {
            if (categories.get(index).id().equals(selectedCategoryId)) {
                current = index;
            }
        }
        selectedCategoryId = categories.get(
                Math.floorMod(current + direction, categories.size())).id();
        optionScroll = 0;
        rebuild.run();
    }

    /**
     * Read from the registry on every call; nothing is cached in this panel.
     */
    private List<CustomizationCategoryDefinition> categories() {
        return CustomizationRegistry.categories(powerId);
    }

    private CustomizationCategoryDefinition selectedCategory() {
        return selectedCategoryId == null
                ? null
                : CustomizationRegistry.category(powerId, selectedCategoryId);
    }

    private static CompoundMenuLayout.Rect optionViewport(
            CustomizationCategoryDefinition category) {
        return category.compactPresentation()
                ? COMPACT_OPTION_VIEWPORT
                : STANDARD_OPTION_VIEWPORT;
    }

    private void drawScrollbar(
            class_332 context,
            CompoundMenuLayout.Rect optionViewport,
            int optionCount) {
        // The track is 3 px wide, placed 3 px right of the viewport and as tall as it.
        int trackX = optionViewport.right() + 3;
        context.method_25294(trackX, optionViewport.y(), trackX + 3,
                optionViewport.bottom(), 0x77000000);
        // The thumb shrinks with the visible fraction, with a minimum of 18 px; with the standard
        // 160 px viewport and 8 options it is 80 px tall, and at scroll 4 its top is 116 + 80 * 4
        // / 4 = 196, so its bottom meets the viewport bottom at 276.
        int thumbHeight = Math.max(18, optionViewport.height() * VISIBLE_ROWS / optionCount);
        int maximum = optionCount - VISIBLE_ROWS;
        int thumbY = optionViewport.y()
                + ((optionViewport.height() - thumbHeight)
                        * optionScroll / Math.max(1, maximum));
        context.method_25294(trackX, thumbY, trackX + 3, thumbY + thumbHeight, 0xffb8bdb9);
    }

    /**
     * Bounds are given in layout coordinates and converted to pixels before the button is built
     * and passed to the host's widget sink.
     */
    private class_4185 addButton(
            CompoundMenuLayout.Rect bounds,
            class_2561 label,
            class_4185.class_4241 action) {
        CompoundMenuLayout.IntRect pixels = toScreen(bounds);
        class_4185 button = class_4185.method_46430(label, action)
                .method_46434(pixels.x(), pixels.y(), pixels.width(), pixels.height())
                .method_46431();
        addWidget(button);
        return button;
    }

    private void addWidget(class_339 widget) {
        addWidget.accept(widget);
    }

    /**
     * Depends on layout, which is only set once initialize has run.
     */
    private CompoundMenuLayout.IntRect toScreen(CompoundMenuLayout.Rect bounds) {
        return layout.toScreenPixels(bounds);
    }

    private static class_2561 booleanLabel(boolean value) {
        return class_2561.method_43471(value ? "options.on" : "options.off");
    }

    private static class_2561 choiceLabel(CustomizationOptionDefinition option, String choice) {
        return class_2561.method_43471(option.labelTranslationKey() + ".choice." + choice);
    }

    /**
     * A slider for INTEGER and DECIMAL options that maps the option's current value to a 0 to 1
     * position, previews while the value changes and commits when the mouse is released or a key
     * is handled.
     */
    @Environment(EnvType.CLIENT)
    private static final class OptionSlider extends class_357 {
        private final class_2960 powerId;
        private final class_2960 categoryId;
        private final CustomizationOptionDefinition option;

        private OptionSlider(
                CompoundMenuLayout.IntRect bounds,
                class_2960 powerId,
                class_2960 categoryId,
                CustomizationOptionDefinition option) {
            super(bounds.x(), bounds.y(), bounds.width(), bounds.height(),
                    class_2561.method_43473(), normalized(powerId, categoryId, option));
            this.powerId = powerId;
            this.categoryId = categoryId;
            this.option = option;
            // Called again here because the call made from the superclass constructor returned
            // early while option was still null.
            method_25346();
        }

        /**
         * Maps the value onto 0 to 1: with minimum 0, maximum 10 and value 4 the result is 0.4,
         * and values outside the range are clamped to the ends.
         */
        private static double normalized(
                class_2960 powerId,
                class_2960 categoryId,
                CustomizationOptionDefinition option) {
            CustomizationValue value = RegisteredCustomizationClient.value(
                    powerId, categoryId, option.id());
            double current = option.type() == CustomizationValue.Type.INTEGER
                    ? value.asInteger()
                    : value.asDecimal();
            return class_3532.method_15350(
                    (current - option.minimum()) / (option.maximum() - option.minimum()),
                    0.0, 1.0);
        }

        // Called from the superclass constructor before the fields are set, hence the null checks
        @Override
        protected void method_25346() {
            if (option == null) {
                return;
            }
            CustomizationValue current = RegisteredCustomizationClient.value(
                    powerId, categoryId, option.id());
            // Decimals get three places with trailing zeros and then a trailing dot removed, so
            // 2.500 shows as "2.5" and 3.000 as "3".
            String formatted = option.type() == CustomizationValue.Type.INTEGER
                    ? Integer.toString(current.asInteger())
                    : String.format(Locale.ROOT, "%.3f", current.asDecimal())
                            .replaceAll("0+$", "").replaceAll("\\.$", "");
            method_25355(class_2561.method_43470(formatted));
        }

        @Override
        protected void method_25344() {
            if (option == null) {
                return;
            }
            // field_22753 is scaled back onto the option range: over 0 to 10, 0.37 gives 3.7,
            // which INTEGER options round to 4.
            double raw = option.minimum()
                    + field_22753 * (option.maximum() - option.minimum());
            CustomizationValue next = option.type() == CustomizationValue.Type.INTEGER
                    ? CustomizationValue.ofInteger((int) Math.round(raw))
                    : CustomizationValue.ofDecimal(raw);
            // Only previews; the value is committed on a button-0 release or a handled key.
            RegisteredCustomizationClient.preview(powerId, categoryId, option.id(), next);
            method_25346();
        }

        @Override
        public boolean method_25406(double mouseX, double mouseY, int button) {
            boolean handled = super.method_25406(mouseX, mouseY, button);
            // Commits on a button-0 release even when the superclass reports the event as
            // unhandled.
            if (button == 0) {
                RegisteredCustomizationClient.commit(powerId, categoryId, option.id());
            }
            return handled;
        }

        @Override
        public boolean method_25404(int keyCode, int scanCode, int modifiers) {
            boolean handled = super.method_25404(keyCode, scanCode, modifiers);
            if (handled) {
                RegisteredCustomizationClient.commit(powerId, categoryId, option.id());
            }
            return handled;
        }
    }

    /**
     * A text field for STRING and COLOR options that previews each valid edit and commits when
     * asked through commit.
     */
    @Environment(EnvType.CLIENT)
    private static final class TextOptionField extends class_342 {
        private final class_2960 powerId;
        private final class_2960 categoryId;
        private final CustomizationOptionDefinition option;

        private TextOptionField(
                CompoundMenuLayout.IntRect bounds,
                class_2960 powerId,
                class_2960 categoryId,
                CustomizationOptionDefinition option) {
            super(class_310.method_1551().field_1772, bounds.x(), bounds.y(),
                    bounds.width(), bounds.height(), class_2561.method_43471(option.labelTranslationKey()));
            this.powerId = powerId;
            this.categoryId = categoryId;
            this.option = option;
            CustomizationValue current = RegisteredCustomizationClient.value(
                    powerId, categoryId, option.id());
            // Color input is capped at 7 characters, room for "#" plus six hex digits.
            method_1880(option.type() == CustomizationValue.Type.COLOR
                    ? 7
                    : option.maxLength());
            // Colors are shown as "#" and six uppercase hex digits, so 0x00ff80 becomes "#00FF80".
            method_1852(option.type() == CustomizationValue.Type.COLOR
                    ? String.format(Locale.ROOT, "#%06X", current.asColor())
                    : current.asString());
            method_1863(this::preview);
        }

        private void preview(String text) {
            CustomizationValue next;
            if (option.type() == CustomizationValue.Type.COLOR) {
                // Accepts exactly six hex digits with an optional leading "#"; partial input such
                // as "#12" is ignored, so the last valid color stays previewed.
                if (!text.matches("#?[0-9a-fA-F]{6}")) {
                    return;
                }
                next = CustomizationValue.ofColor(Integer.parseInt(text.replace("#", ""), 16));
            } else {
                next = CustomizationValue.ofString(text);
            }
            RegisteredCustomizationClient.preview(powerId, categoryId, option.id(), next);
        }

        /**
         * The current text is previewed again first so the committed value matches what the field
         * shows.
         */
        private void commit() {
            preview(method_1882());
            RegisteredCustomizationClient.commit(powerId, categoryId, option.id());
        }
    }
}
