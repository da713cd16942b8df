// Stand-in for the game's DamageScaling (Minecraft 1.20.1, intermediary name class_8108).
package net.minecraft;

public enum class_8108 {
    field_42287("never"), field_42288("when_caused_by_living_non_player"), field_42289("always");

    private final String id;

    class_8108(String id) { this.id = id; }

    /** The name data files use. */
    public String id() { return id; }
}
