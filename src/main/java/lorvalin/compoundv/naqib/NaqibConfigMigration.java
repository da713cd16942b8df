/*
 * Upgrades the raw config JSON in place, one revision at a time, before Gson parses it. A strength
 * still at the previous default is raised to the next default; other values are kept.
 */
package lorvalin.compoundv.naqib;

import com.google.gson.JsonObject;

final class NaqibConfigMigration {
    private NaqibConfigMigration() {}

    static void apply(JsonObject json) {
        if (!json.has("explosionRevision")) {
            if (!json.has("explosionStrength") || json.get("explosionStrength").getAsFloat() == 10.0F) {
                json.addProperty("explosionStrength", 16.0F);
            }
            json.addProperty("explosionRevision", 1);
        }
        // A file with no revision passes through both steps: strength 10 becomes 16 and then 24,
        // and cooldownTicks is removed.
        if (json.get("explosionRevision").getAsInt() < 2) {
            if (!json.has("explosionStrength") || json.get("explosionStrength").getAsFloat() == 16.0F) {
                json.addProperty("explosionStrength", 24.0F);
            }
            json.remove("cooldownTicks");
            json.addProperty("explosionRevision", 2);
        }
    }
}
