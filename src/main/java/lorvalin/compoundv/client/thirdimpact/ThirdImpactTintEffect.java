/*
 * Declares the tint calls the client makes: init, intensity updates and reset.
 */
package lorvalin.compoundv.client.thirdimpact;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT) interface ThirdImpactTintEffect {
    void init(); void setIntensity(float intensity); void reset();
}
