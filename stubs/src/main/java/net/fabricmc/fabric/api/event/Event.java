// Stand-in for Fabric API's Event: holds listeners; the host fires it through invoker().
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
    /** Calls every registered listener in registration order; rebuilt on each registration. */
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
