/*
 * Registers a one-option customization category for the super-speed power and reads the player's
 * choice back as a Preset. The option is a choice between DEFAULT_ID and SANDEVISTAN_ID, defaults
 * to DEFAULT_ID and has live preview turned off. selectedPreset looks it up under the same power,
 * category and option ids and maps the stored string onto the enum.
 */
package lorvalin.compoundv.speed;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.customization.CustomizationCategoryDefinition;
import lorvalin.compoundv.customization.CustomizationOptionDefinition;
import lorvalin.compoundv.customization.CustomizationRegistry;
import lorvalin.compoundv.customization.CustomizationValue;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerManager;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class ATrainCustomizations {
    public static final class_2960 VISUALS = TheBoysMod.id("time_dilation_visuals");
    public static final class_2960 PRESET = TheBoysMod.id("time_dilation_preset");
    public static final String DEFAULT_ID = "default";
    public static final String SANDEVISTAN_ID = "sandevistan";
    private ATrainCustomizations() {}

    public static void register() {
        CustomizationRegistry.registerCategory(ModPowers.SUPER_SPEED.getId(), CustomizationCategoryDefinition.builder(VISUALS,
                        "customization.compoundv.a_train.time_dilation_visuals")
                .description("customization.compoundv.a_train.time_dilation_visuals.description")
                .compactPresentation(true)
                .option(CustomizationOptionDefinition.builder(PRESET, "customization.compoundv.a_train.time_dilation_preset", CustomizationValue.ofChoice(DEFAULT_ID))
                        .description("customization.compoundv.a_train.time_dilation_preset.description")
                        .choices(List.of(DEFAULT_ID, SANDEVISTAN_ID)).livePreview(false).build()).build());
    }

    public static Preset selectedPreset(class_3222 player) {
        // A null player, a missing stored value and any unrecognised string all fall back to
        // DEFAULT, so callers always get a non-null Preset.
        if (player == null) return Preset.DEFAULT;
        CustomizationValue value = PowerManager.getData(player).getCustomizations().get(ModPowers.SUPER_SPEED.getId(), VISUALS, PRESET);
        return value == null ? Preset.DEFAULT : Preset.fromId(value.asString());
    }

    public enum Preset {
        DEFAULT(DEFAULT_ID),
        SANDEVISTAN(SANDEVISTAN_ID);
        private final String id;
        Preset(String id) { this.id = id; }
        public String id() { return id; }
        /** Ordinal order is the network contract: default=0, sandevistan=1. */
        public int networkId() { return ordinal(); }
        /**
         * Matching is exact and case-sensitive. Only "sandevistan" maps to SANDEVISTAN;
         * "Sandevistan", null or any other id gives DEFAULT.
         */
        public static Preset fromId(String id) { return SANDEVISTAN_ID.equals(id) ? SANDEVISTAN : DEFAULT; }
        /**
         * Only 1 decodes to SANDEVISTAN. 0 and any out-of-range value such as 2 or -1 decode to
         * DEFAULT.
         */
        public static Preset fromNetworkId(int id) { return id == SANDEVISTAN.ordinal() ? SANDEVISTAN : DEFAULT; }
    }
}
