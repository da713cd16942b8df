/*
 * Lets a debris entity carry its owner's UUID and a flag for whether that owner is a mob, set at
 * launch and read again when it tries to land.
 */
package lorvalin.compoundv.naqib;

import java.util.UUID;

public interface NaqibDebrisAccess {
    void compoundv$setNaqibOwner(UUID owner, boolean mob);
    UUID compoundv$naqibOwner();
    boolean compoundv$naqibMob();
}
