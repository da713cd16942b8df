// Stand-in for LambDynamicLights' DynamicLightsInitializer: the "lambdynlights:initializer" entrypoint that receives the light manager.
package dev.lambdaurora.lambdynlights.api;

public interface DynamicLightsInitializer {
    void onInitializeDynamicLights(DynamicLightsContext context);

    void onInitializeDynamicLights();
}
