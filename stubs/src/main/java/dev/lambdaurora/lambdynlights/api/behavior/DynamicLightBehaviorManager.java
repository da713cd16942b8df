// Stand-in for LambDynamicLights' DynamicLightBehaviorManager: the set of lights being drawn.
package dev.lambdaurora.lambdynlights.api.behavior;

public interface DynamicLightBehaviorManager {
    void add(DynamicLightBehavior behavior);

    boolean remove(DynamicLightBehavior behavior);
}
