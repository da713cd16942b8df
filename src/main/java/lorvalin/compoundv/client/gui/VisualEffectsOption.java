/*
 * Supplies a vanilla options entry that holds no real value and shows as a plain button. Pressing
 * it opens VisualEffectsSettingsScreen with the given parent. The option is typed on Unit, its
 * widget ignores the value, validation always yields Unit, and its codec is empty, so there is
 * nothing to read or save.
 */
package lorvalin.compoundv.client.gui;

import com.mojang.datafixers.util.Unit;
import com.mojang.serialization.Codec;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7172;

/**
 * A vanilla video option whose button opens the visual effects settings screen.
 * Keeping this class free of Sodium APIs keeps it class-load safe when Sodium is absent.
 */
@Environment(EnvType.CLIENT)
public final class VisualEffectsOption {
    private VisualEffectsOption() {
    }

    public static class_7172<Unit> create(class_437 parent) {
        // The value text is the prefix alone, the value is always Unit, and the change callback
        // does nothing.
        return new class_7172<>(
                "screen.compoundv.video_settings",
                class_7172.method_42399(),
                (prefix, value) -> prefix,
                new OpenScreenCallbacks(parent),
                Unit.INSTANCE,
                ignored -> {
                });
    }

    @Environment(EnvType.CLIENT)
    private record OpenScreenCallbacks(class_437 parent) implements
            class_7172.class_7178<Unit> {
        @Override
        public Function<class_7172<Unit>, class_339> method_41756(
                class_7172.class_7277<Unit> tooltipFactory,
                class_315 options,
                int x,
                int y,
                int width,
                Consumer<Unit> changeCallback
        ) {
            // Ignores the tooltip factory, the options and the change callback, and builds a
            // button 20 high at the given position and width. Pressing it sets a new settings
            // screen built with parent.
            return option -> class_4185.method_46430(
                            VisualEffectsSettingsScreen.menuTitle(),
                            button -> class_310.method_1551().method_1507(
                                    new VisualEffectsSettingsScreen(parent)))
                    .method_46434(x, y, width, 20)
                    .method_46431();
        }

        @Override
        public Optional<Unit> method_41758(Unit value) {
            // Every input maps to Unit, so no value is ever rejected.
            return Optional.of(Unit.INSTANCE);
        }

        @Override
        public Codec<Unit> comp_675() {
            // The empty codec carries no data, so this option adds nothing to saved options.
            return Codec.EMPTY.codec();
        }
    }
}
