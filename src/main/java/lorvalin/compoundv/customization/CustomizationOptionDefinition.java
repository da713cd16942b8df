package lorvalin.compoundv.customization;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;

/**
 * One option of a customization category: its id, label, type (taken from the default value) and
 * the limits that sanitize() enforces on both sides of the connection.
 */
public final class CustomizationOptionDefinition {
    /**
     * The slider range of numeric options and the text limit of string options. No builder call
     * changes them, so every option shares these.
     */
    private static final double MINIMUM = 0.0;
    private static final double MAXIMUM = 1.0;
    private static final int MAX_LENGTH = 64;

    private final class_2960 id;
    private final String labelTranslationKey;
    private final String descriptionTranslationKey;
    private final CustomizationValue defaultValue;
    private final List<String> choices;
    private final boolean livePreview;

    private CustomizationOptionDefinition(Builder builder) {
        this.id = builder.id;
        this.labelTranslationKey = builder.labelTranslationKey;
        this.descriptionTranslationKey = builder.descriptionTranslationKey;
        this.defaultValue = builder.defaultValue;
        this.choices = List.copyOf(builder.choices);
        this.livePreview = builder.livePreview;
    }

    public static Builder builder(class_2960 id, String labelTranslationKey, CustomizationValue defaultValue) {
        return new Builder(id, labelTranslationKey, defaultValue);
    }

    public class_2960 id() {
        return id;
    }

    /** Choice labels are this key followed by ".choice." and the choice. */
    public String labelTranslationKey() {
        return labelTranslationKey;
    }

    /** An empty string when the option has no description. */
    public String descriptionTranslationKey() {
        return descriptionTranslationKey;
    }

    public CustomizationValue.Type type() {
        return defaultValue.type();
    }

    public CustomizationValue defaultValue() {
        return defaultValue;
    }

    /**
     * Options with live preview show the unsent draft at once; the others show the confirmed value
     * until the draft is committed.
     */
    public boolean livePreview() {
        return livePreview;
    }

    public List<String> choices() {
        return choices;
    }

    public double minimum() {
        return MINIMUM;
    }

    public double maximum() {
        return MAXIMUM;
    }

    public int maxLength() {
        return MAX_LENGTH;
    }

    /**
     * Brings a value of this option's type within its limits: numbers are clamped to
     * minimum..maximum (a non-finite decimal becomes the default), colours keep 24 bits, text and
     * list entries are cut to maxLength and an unknown choice becomes the default. A value of
     * another type, or null, gives the default.
     */
    public CustomizationValue sanitize(CustomizationValue value) {
        if (value == null || value.type() != type()) {
            return defaultValue;
        }
        return switch (value.type()) {
            case BOOLEAN -> value;
            case INTEGER -> CustomizationValue.ofInteger((int) Math.max(Math.ceil(MINIMUM),
                    Math.min(Math.floor(MAXIMUM), value.asInteger())));
            case DECIMAL -> Double.isFinite(value.asDecimal())
                    ? CustomizationValue.ofDecimal(Math.max(MINIMUM, Math.min(MAXIMUM, value.asDecimal())))
                    : defaultValue;
            case COLOR -> CustomizationValue.ofColor(value.asColor());
            case STRING -> CustomizationValue.ofString(truncate(value.asString()));
            case CHOICE -> choices.contains(value.asString()) ? value : defaultValue;
            case STRING_LIST -> {
                List<String> entries = new ArrayList<>();
                for (String entry : value.asStringList()) {
                    entries.add(truncate(entry));
                }
                yield CustomizationValue.ofStringList(entries);
            }
        };
    }

    private static String truncate(String text) {
        return text.length() <= MAX_LENGTH ? text : text.substring(0, MAX_LENGTH);
    }

    public static final class Builder {
        private final class_2960 id;
        private final String labelTranslationKey;
        private final CustomizationValue defaultValue;
        private String descriptionTranslationKey = "";
        private List<String> choices = List.of();
        private boolean livePreview = true;

        private Builder(class_2960 id, String labelTranslationKey, CustomizationValue defaultValue) {
            this.id = id;
            this.labelTranslationKey = labelTranslationKey;
            this.defaultValue = defaultValue;
        }

        public Builder description(String translationKey) {
            this.descriptionTranslationKey = translationKey == null ? "" : translationKey;
            return this;
        }

        public Builder choices(List<String> choices) {
            this.choices = List.copyOf(choices);
            return this;
        }

        public Builder livePreview(boolean livePreview) {
            this.livePreview = livePreview;
            return this;
        }

        /**
         * A choice option needs choices that hold its default, since the controls screen cycles
         * through them; any default must already be within the option's limits.
         */
        public CustomizationOptionDefinition build() {
            if (id == null || labelTranslationKey == null || defaultValue == null) {
                throw new IllegalArgumentException("Customization options need an id, a label and a default value");
            }
            if (defaultValue.type() == CustomizationValue.Type.CHOICE && !choices.contains(defaultValue.asString())) {
                throw new IllegalArgumentException("Choice option " + id + " must list its default among its choices");
            }
            CustomizationOptionDefinition definition = new CustomizationOptionDefinition(this);
            if (!definition.sanitize(defaultValue).equals(defaultValue)) {
                throw new IllegalArgumentException("Default of customization option " + id + " is outside its limits");
            }
            return definition;
        }
    }
}
