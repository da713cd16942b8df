/*
 * Maps each (power, category) pair to a factory that builds the client UI for that customization
 * category. Callers register factories with register, and create builds a fresh CategoryUi for a
 * pair when one is asked for. A CategoryUi gets a Context that binds its power and category ids,
 * so the Context's value, preview, commit and reset helpers forward to
 * RegisteredCustomizationClient for that one category only.
 */
package lorvalin.compoundv.client.controls;

import lorvalin.compoundv.customization.CustomizationCategoryDefinition;
import lorvalin.compoundv.customization.CustomizationValue;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;

/**
 * Client-side content for a customization category. Category identifiers are
 * scoped to their power so one power cannot claim another power's content.
 */
@Environment(EnvType.CLIENT)
public final class CustomizationCategoryUiRegistry {
    /**
     * Every access goes through the synchronized static methods, so the class lock guards this
     * map.
     */
    private static final Map<Key, Supplier<? extends CategoryUi>> FACTORIES =
            new LinkedHashMap<>();

    private CustomizationCategoryUiRegistry() {
    }

    /**
     * The first registration for a pair wins; a second one throws instead of replacing it. Null
     * ids or a null factory throw NullPointerException before anything is stored.
     */
    public static synchronized void register(
            class_2960 powerId,
            class_2960 categoryId,
            Supplier<? extends CategoryUi> factory
    ) {
        Key key = new Key(
                Objects.requireNonNull(powerId, "powerId"),
                Objects.requireNonNull(categoryId, "categoryId"));
        if (FACTORIES.putIfAbsent(key,
                Objects.requireNonNull(factory, "factory")) != null) {
            throw new IllegalArgumentException(
                    "Customization UI already registered for " + powerId
                            + " / " + categoryId);
        }
    }

    /**
     * Returns null when no factory exists for the pair, and otherwise a new object from each call.
     * A factory that returns null throws NullPointerException.
     */
    static synchronized CategoryUi create(class_2960 powerId, class_2960 categoryId) {
        Supplier<? extends CategoryUi> factory =
                FACTORIES.get(new Key(powerId, categoryId));
        return factory == null ? null :
                Objects.requireNonNull(factory.get(),
                        "Customization UI factory returned null");
    }

    @Environment(EnvType.CLIENT)
    public interface CategoryUi {
        default void initialize(Context context) {
        }

        void render(class_332 graphics, double mouseX, double mouseY, float tickDelta);

        default boolean mouseClicked(double mouseX, double mouseY, int button) {
            return false;
        }

        default boolean mouseScrolled(double mouseX, double mouseY, double amount) {
            return false;
        }

        default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
            return false;
        }

        default void removed() {
        }
    }

    /** Read/write helpers supplied for exactly one loaded category. */
    @Environment(EnvType.CLIENT)
    public record Context(
            class_2960 powerId,
            CustomizationCategoryDefinition category,
            CompoundMenuLayout layout,
            class_327 textRenderer,
            Consumer<class_339> addWidget,
            Runnable rebuild
    ) {
        /**
         * Every helper forwards this context's powerId and category.id(), so a category UI can
         * reach only its own options, apart from resetPower.
         */
        public CustomizationValue value(class_2960 optionId) {
            return RegisteredCustomizationClient.value(
                    powerId, category.id(), optionId);
        }

        public void preview(class_2960 optionId, CustomizationValue value) {
            RegisteredCustomizationClient.preview(
                    powerId, category.id(), optionId, value);
        }

        public void commit(class_2960 optionId) {
            RegisteredCustomizationClient.commit(
                    powerId, category.id(), optionId);
        }

        public void reset(class_2960 optionId) {
            RegisteredCustomizationClient.resetOption(
                    powerId, category.id(), optionId);
        }

        public void resetCategory() {
            RegisteredCustomizationClient.resetCategory(powerId, category.id());
        }

        /**
         * Resets every category of the power, not just this one.
         */
        public void resetPower() {
            RegisteredCustomizationClient.resetPower(powerId);
        }
    }

    @Environment(EnvType.CLIENT)
    private record Key(class_2960 powerId, class_2960 categoryId) {
    }
}
