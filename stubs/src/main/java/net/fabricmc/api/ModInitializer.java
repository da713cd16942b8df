// Stand-in for Fabric Loader's ModInitializer: the common entrypoint the host calls once at start.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
