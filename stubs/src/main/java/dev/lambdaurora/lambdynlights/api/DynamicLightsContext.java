// Stand-in for LambDynamicLights' DynamicLightsContext: what an initializer is given to add lights.
package dev.lambdaurora.lambdynlights.api;

import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;

public interface DynamicLightsContext {
    DynamicLightBehaviorManager dynamicLightBehaviorManager();
}
