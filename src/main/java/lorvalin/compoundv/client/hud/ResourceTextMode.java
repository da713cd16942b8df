/*
 * Sets whether the resource text shows the name and value or the value alone, with a lowercase
 * name for saving each mode.
 */
package lorvalin.compoundv.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum ResourceTextMode {
    NAME_AND_VALUE("name_and_value"),
    VALUE_ONLY("value_only");

    private final String serializedName;

    ResourceTextMode(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return this.serializedName;
    }

    /**
     * Any name other than "value_only", ignoring case, gives NAME_AND_VALUE; this includes null
     * and unknown names.
     */
    public static ResourceTextMode fromName(String name) {
        return "value_only".equalsIgnoreCase(name) ? VALUE_ONLY : NAME_AND_VALUE;
    }
}
