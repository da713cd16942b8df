// Stand-in for LambDynamicLights itself: hands its initializers the behaviour manager, which holds the lights added.
package dev.lambdaurora.lambdynlights;

import java.util.ArrayList;
import java.util.List;

import dev.lambdaurora.lambdynlights.api.DynamicLightsContext;
import dev.lambdaurora.lambdynlights.api.DynamicLightsInitializer;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehavior;
import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehaviorManager;

public final class LambDynLights implements DynamicLightsContext, DynamicLightBehaviorManager {
    private final List<DynamicLightBehavior> behaviors = new ArrayList<>();

    /** Calls each initializer with this context. */
    public void initialize(List<DynamicLightsInitializer> initializers) {
        initializers.forEach(initializer -> initializer.onInitializeDynamicLights(this));
    }

    @Override
    public DynamicLightBehaviorManager dynamicLightBehaviorManager() {
        return this;
    }

    @Override
    public synchronized void add(DynamicLightBehavior behavior) {
        if (!behaviors.contains(behavior) && behaviors.add(behavior)) printCount();
    }

    @Override
    public synchronized boolean remove(DynamicLightBehavior behavior) {
        boolean removed = behaviors.remove(behavior);
        if (removed) printCount();
        return removed;
    }

    /** What the start shows of the lights: their count, each time it changes. */
    private void printCount() {
        System.out.println("LambDynamicLights: " + behaviors.size() + " dynamic lights");
    }

    /** The lights being drawn, in the order they were added. */
    public synchronized List<DynamicLightBehavior> behaviors() {
        return List.copyOf(behaviors);
    }
}
