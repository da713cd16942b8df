// Stand-in for the game's DamageEffects (Minecraft 1.20.1, intermediary name class_8107).
package net.minecraft;

public enum class_8107 {
    field_42280("hurt"), field_42281("thorns"), field_42282("drowning"), field_42283("burning"), field_42284("poking"), field_42285("freezing");

    private final String id;

    class_8107(String id) { this.id = id; }

    /** The name data files use. */
    public String id() { return id; }
}
