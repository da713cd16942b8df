/*
 * Declares one no-argument hook, compoundv$flushPendingMovement, for implementing types to supply.
 */
package lorvalin.compoundv.speed;

public interface SandevistanMovementAccess {
    void compoundv$flushPendingMovement();
}
