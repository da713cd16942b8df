/*
 * The three blast modes; next() cycles STANDARD to BULLETS to CHARGED, then back to STANDARD.
 */
package lorvalin.compoundv.granite;

public enum GraniteBlastMode {
    STANDARD,
    BULLETS,
    CHARGED;

    public GraniteBlastMode next() {
        return switch (this) {
            case STANDARD -> BULLETS;
            case BULLETS -> CHARGED;
            case CHARGED -> STANDARD;
        };
    }
}
