package lorvalin.compoundv.customization;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;

/**
 * A titled group of customization options under one power. Options keep the order they were
 * added in, which is the order the controls screen lists them.
 */
public final class CustomizationCategoryDefinition {
    private final class_2960 id;
    private final String titleTranslationKey;
    private final String descriptionTranslationKey;
    private final boolean compactPresentation;
    private final List<CustomizationOptionDefinition> options;

    private CustomizationCategoryDefinition(Builder builder) {
        this.id = builder.id;
        this.titleTranslationKey = builder.titleTranslationKey;
        this.descriptionTranslationKey = builder.descriptionTranslationKey;
        this.compactPresentation = builder.compactPresentation;
        this.options = List.copyOf(builder.options);
    }

    public static Builder builder(class_2960 id, String titleTranslationKey) {
        return new Builder(id, titleTranslationKey);
    }

    public class_2960 id() {
        return id;
    }

    public String titleTranslationKey() {
        return titleTranslationKey;
    }

    /** An empty string when the category has no description. */
    public String descriptionTranslationKey() {
        return descriptionTranslationKey;
    }

    /** A compact category is drawn without its description and with a smaller option area. */
    public boolean compactPresentation() {
        return compactPresentation;
    }

    public List<CustomizationOptionDefinition> options() {
        return options;
    }

    public static final class Builder {
        private final class_2960 id;
        private final String titleTranslationKey;
        private String descriptionTranslationKey = "";
        private boolean compactPresentation;
        private final List<CustomizationOptionDefinition> options = new ArrayList<>();

        private Builder(class_2960 id, String titleTranslationKey) {
            this.id = id;
            this.titleTranslationKey = titleTranslationKey;
        }

        public Builder description(String translationKey) {
            this.descriptionTranslationKey = translationKey == null ? "" : translationKey;
            return this;
        }

        public Builder compactPresentation(boolean compactPresentation) {
            this.compactPresentation = compactPresentation;
            return this;
        }

        /** A second option with the same id throws, since options are looked up by id. */
        public Builder option(CustomizationOptionDefinition option) {
            for (CustomizationOptionDefinition existing : options) {
                if (existing.id().equals(option.id())) {
                    throw new IllegalArgumentException("Duplicate customization option " + option.id() + " in " + id);
                }
            }
            options.add(option);
            return this;
        }

        public CustomizationCategoryDefinition build() {
            if (id == null || titleTranslationKey == null) {
                throw new IllegalArgumentException("Customization categories need an id and a title");
            }
            return new CustomizationCategoryDefinition(this);
        }
    }
}
