/*
 * Builds the Sodium option page for visual effects from two groups: three-state level options and
 * on/off toggles. Every option is bound to the shared VisualEffectsConfig. Each option reads and
 * writes a config field through its getter and setter pair, and the shared storage delegates
 * saving to VisualEffectsConfig.save. SodiumVisualEffectsPage.addTo calls create inside its error
 * handling.
 */
package lorvalin.compoundv.client.gui;

import lorvalin.compoundv.client.config.VisualEffectsConfig;

import com.google.common.collect.ImmutableList;

import java.util.function.BiConsumer;
import java.util.function.Function;

import me.jellysquid.mods.sodium.client.gui.options.OptionGroup;
import me.jellysquid.mods.sodium.client.gui.options.OptionImpl;
import me.jellysquid.mods.sodium.client.gui.options.OptionPage;
import me.jellysquid.mods.sodium.client.gui.options.control.CyclingControl;
import me.jellysquid.mods.sodium.client.gui.options.control.TickBoxControl;
import me.jellysquid.mods.sodium.client.gui.options.storage.OptionStorage;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;

/** Sodium implementation kept outside the no-Sodium fallback's call path. */
@Environment(EnvType.CLIENT)
final class SodiumVisualEffectsPageFactory {
    /**
     * One storage is shared by every option. getData returns VisualEffectsConfig.get() on each
     * call, so the bindings act on whatever config that returns.
     */
    private static final OptionStorage<VisualEffectsConfig> STORAGE =
            new OptionStorage<>() {
                @Override
                public VisualEffectsConfig getData() {
                    return VisualEffectsConfig.get();
                }

                @Override
                public void save() {
                    VisualEffectsConfig.save();
                }
            };

    private SodiumVisualEffectsPageFactory() {
    }

    static OptionPage create() {
        // Options appear in the order they are added. Each key forms the translation keys
        // options.compoundv.<key> and options.compoundv.<key>.tooltip.
        OptionGroup intensity = OptionGroup.createBuilder()
                .add(level("screenshake", (config, value) -> config.screenshake = value,
                        config -> config.screenshake))
                .add(level("afterimages", (config, value) -> config.afterimages = value,
                        config -> config.afterimages))
                .add(level("particles", (config, value) -> config.particles = value,
                        config -> config.particles))
                .add(level("aerodynamics", (config, value) -> config.aerodynamicVfx = value,
                        config -> config.aerodynamicVfx))
                .build();
        // Keys need not match field names: distortion sets screenDistortion, so renaming one
        // leaves the other unchanged.
        OptionGroup visibility = OptionGroup.createBuilder()
                .add(toggle("distortion",
                        (config, value) -> config.screenDistortion = value,
                        config -> config.screenDistortion))
                .add(toggle("blood", (config, value) -> config.blood = value,
                        config -> config.blood))
                .add(toggle("dynamic_fov", (config, value) -> config.dynamicFov = value,
                        config -> config.dynamicFov))
                .build();
        // The page title is the same text that SodiumVisualEffectsPage compares against to detect
        // an existing page, so changing menuTitle keeps both in step.
        return new OptionPage(
                VisualEffectsSettingsScreen.menuTitle(),
                ImmutableList.of(intensity, visibility));
    }

    private static OptionImpl<VisualEffectsConfig, VisualEffectsConfig.Level> level(
            String key,
            BiConsumer<VisualEffectsConfig, VisualEffectsConfig.Level> setter,
            Function<VisualEffectsConfig, VisualEffectsConfig.Level> getter
    ) {
        // CyclingControl pairs these labels with the Level enum constants by position, so this
        // array must follow the enum's declaration order.
        class_2561[] labels = {
                class_2561.method_43471("options.compoundv.level.on"),
                class_2561.method_43471("options.compoundv.level.reduced"),
                class_2561.method_43471("options.compoundv.level.off")
        };
        // Uses the enum as the value type with the shared storage; a fresh labels array is
        // captured by each control factory.
        return OptionImpl.createBuilder(VisualEffectsConfig.Level.class, STORAGE)
                .setName(class_2561.method_43471("options.compoundv." + key))
                .setTooltip(class_2561.method_43471(
                        "options.compoundv." + key + ".tooltip"))
                .setControl(option -> new CyclingControl<>(
                        option, VisualEffectsConfig.Level.class, labels))
                .setBinding(setter, getter)
                .build();
    }

    private static OptionImpl<VisualEffectsConfig, Boolean> toggle(
            String key,
            BiConsumer<VisualEffectsConfig, Boolean> setter,
            Function<VisualEffectsConfig, Boolean> getter
    ) {
        // Uses boolean.class as the value type and a tick box as the control, while the binding
        // works with boxed Boolean values.
        return OptionImpl.createBuilder(boolean.class, STORAGE)
                .setName(class_2561.method_43471("options.compoundv." + key))
                .setTooltip(class_2561.method_43471(
                        "options.compoundv." + key + ".tooltip"))
                .setControl(TickBoxControl::new)
                .setBinding(setter, getter)
                .build();
    }
}
