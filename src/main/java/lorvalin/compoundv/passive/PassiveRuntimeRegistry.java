/*
 * Keeps a per-entity snapshot of which passives are displayed and which are actually running, and
 * turns each change between snapshots into adapter callbacks. reconcile builds the new snapshot
 * from PassiveResolver and PassiveAccess, swaps it into STATES and compares it with the previous
 * one; tick runs reconcile first and then ticks the running passives; remove drops the snapshot
 * and notifies every displayed passive. Adapters are added with register and looked up by passive
 * id, and passives without one fall back to a no-op adapter.
 */
package lorvalin.compoundv.passive;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_2960;

/**
 * Tracks the displayed and effective passives of each entity and forwards
 * lifecycle changes to the adapter registered for each passive.
 */
public final class PassiveRuntimeRegistry {
    /**
     * Every callback has an empty default, so an adapter overrides only the events it reacts to.
     */
    public interface Adapter {
        default void becameEffective(class_1309 entity) {
        }

        default void becameSuppressed(class_1309 entity) {
        }

        default void restored(class_1309 entity) {
        }

        default void removed(class_1309 entity) {
        }

        default void tick(class_1309 entity) {
        }

        default void entityRemoved(class_1309 entity, boolean fromAnotherDimension) {
        }
    }

    private static final Adapter NOOP = new Adapter() {};
    /**
     * At most one adapter per passive id, kept in registration order.
     */
    private static final Map<class_2960, Adapter> ADAPTERS = new LinkedHashMap<>();
    /**
     * Holds the last snapshot per entity UUID; a missing entry means the entity has not been
     * reconciled yet or was removed.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private PassiveRuntimeRegistry() {
    }

    public static synchronized void register(PassiveDefinition passive, Adapter adapter) {
        // putIfAbsent both checks and inserts, so a second adapter for the same id throws and the
        // first one stays registered.
        if (passive == null || adapter == null || ADAPTERS.putIfAbsent(passive.id(), adapter) != null) {
            throw new IllegalArgumentException("Duplicate or null passive runtime adapter");
        }
    }

    public static void reconcile(class_1309 entity) {
        if (entity == null || entity.method_37908().method_8608()) {
            return;
        }

        // Insertion order follows the resolver's list, so callbacks fire in that order and
        // duplicate ids collapse into one.
        Set<class_2960> displayed = ids(PassiveResolver.resolveDisplay(entity));
        Set<class_2960> effective = new LinkedHashSet<>();
        for (class_2960 id : displayed) {
            if (PassiveAccess.hasRuntime(entity, id)) {
                effective.add(id);
            }
        }

        boolean suppressed = PassiveAccess.isSuppressed(entity);
        // The new snapshot is stored before any callback runs, and the returned previous snapshot
        // drives the diff.
        State old = STATES.put(entity.method_5667(), new State(Set.copyOf(displayed), Set.copyOf(effective), suppressed));
        // On first sighting only becameEffective fires; suppressed passives get nothing until they
        // later turn effective.
        if (old == null) {
            for (class_2960 id : effective) {
                adapter(id).becameEffective(entity);
            }
            return;
        }

        // Order of events is removals first, then suppressions, then new or restored runtimes.
        for (class_2960 id : old.displayed) {
            if (!displayed.contains(id)) {
                adapter(id).removed(entity);
            }
        }

        for (class_2960 id : old.runtime) {
            // A passive that left the display entirely gets only removed, never becameSuppressed
            // as well.
            if (!effective.contains(id) && displayed.contains(id)) {
                adapter(id).becameSuppressed(entity);
            }
        }

        for (class_2960 id : effective) {
            if (!old.runtime.contains(id)) {
                // restored fires only if the passive was already displayed and the old snapshot
                // was flagged suppressed; for example, a displayed passive held back while
                // suppressed that runs again gets restored, while a newly displayed one gets
                // becameEffective.
                if (old.displayed.contains(id) && old.suppressed) {
                    adapter(id).restored(entity);
                } else {
                    adapter(id).becameEffective(entity);
                }
            }
        }
    }

    public static void tick(class_1309 entity) {
        // A null or no-longer-valid entity has its snapshot dropped with fromAnotherDimension
        // false; remove itself tolerates null.
        if (entity == null || !entity.method_5805()) {
            remove(entity, false);
            return;
        }

        reconcile(entity);
        // reconcile can return before storing anything, so there may be no snapshot to tick.
        State state = STATES.get(entity.method_5667());
        if (state == null) {
            return;
        }

        // Only running passives tick; displayed but suppressed ones do not.
        for (class_2960 id : state.runtime) {
            adapter(id).tick(entity);
        }
    }

    public static void remove(class_1309 entity, boolean fromAnotherDimension) {
        // Removing the entry first means a repeated call finds nothing and notifies only once.
        State old = entity == null ? null : STATES.remove(entity.method_5667());
        if (entity == null || old == null) {
            return;
        }

        // entityRemoved goes to every displayed passive, including ones that were suppressed at
        // the time.
        for (class_2960 id : old.displayed) {
            adapter(id).entityRemoved(entity, fromAnotherDimension);
        }
    }

    private static Adapter adapter(class_2960 id) {
        // Unregistered ids resolve to NOOP, so callers never need a null check.
        return ADAPTERS.getOrDefault(id, NOOP);
    }

    private static Set<class_2960> ids(List<PassiveDefinition> passives) {
        LinkedHashSet<class_2960> ids = new LinkedHashSet<>();
        for (PassiveDefinition passive : passives) {
            ids.add(passive.id());
        }
        return ids;
    }

    private record State(Set<class_2960> displayed, Set<class_2960> runtime, boolean suppressed) {
    }
}
