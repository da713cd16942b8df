// Stand-in for LambDynamicLights' DynamicLightBehavior: a light source that is not an entity.
package dev.lambdaurora.lambdynlights.api.behavior;

public interface DynamicLightBehavior {
}
