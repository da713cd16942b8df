// Stand-in for Fabric Loader's MappingResolver; the stand-in runs under intermediary names, so every name maps to itself.
package net.fabricmc.loader.api;

public interface MappingResolver {
    String mapClassName(String namespace, String className);

    String mapFieldName(String namespace, String owner, String name, String descriptor);

    String mapMethodName(String namespace, String owner, String name, String descriptor);
}
