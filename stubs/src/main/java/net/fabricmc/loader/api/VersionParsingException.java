// Stand-in for Fabric Loader's VersionParsingException: a version string that cannot be read.
package net.fabricmc.loader.api;

public class VersionParsingException extends Exception {
    public VersionParsingException(String message) {
        super(message);
    }
}
