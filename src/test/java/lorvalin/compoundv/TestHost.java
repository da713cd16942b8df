package lorvalin.compoundv;

import host.Host;

/**
 * The example host, started once for the whole test JVM: the mod initialises once, as it does in the game.
 */
public final class TestHost {
    private static Host host;

    private TestHost() {
    }

    /** The running host, with the player Dev joined on both sides. */
    public static synchronized Host get() {
        if (host == null) {
            host = Host.start("Dev");
        }
        return host;
    }
}
