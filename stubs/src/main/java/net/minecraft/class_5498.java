// Stand-in for the game's Perspective (Minecraft 1.20.1, intermediary name class_5498).
package net.minecraft;

public enum class_5498 {
    /** FIRST_PERSON */
    field_26664(true),
    /** THIRD_PERSON_BACK */
    field_26665(false),
    /** THIRD_PERSON_FRONT */
    field_26666(false);

    private final boolean firstPerson;

    class_5498(boolean firstPerson) {
        this.firstPerson = firstPerson;
    }

    public boolean method_31034() {
        return firstPerson;
    }

    /** The next perspective in the toggle's cycle. */
    public class_5498 method_31036() {
        return values()[(ordinal() + 1) % values().length];
    }
}
