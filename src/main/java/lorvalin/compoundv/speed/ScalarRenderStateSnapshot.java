/*
 * Captures the scalar fields of an object into a snapshot. The snapshot can later be written onto
 * a target, and the target's previous values come back when the returned Scope closes. capture
 * checks the boundary, then reads each field in a field list that is cached per pair of concrete
 * class and boundary. applyScoped saves each current value before overwriting it, and Scope.close
 * writes those values back in reverse order, so it fits a try-with-resources block. If any field
 * cannot be written, the fields already changed are put back and an IllegalStateException is
 * thrown.
 */
package lorvalin.compoundv.speed;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Captured scalar state of an object, taken from its class hierarchy up to an
 * exclusive boundary class.
 *
 * <p>Only non-static, non-final immutable scalar fields (primitives, their
 * wrappers and enums) are captured and restored; other object references are
 * left untouched. Entries hold the {@link Field} itself, so same-named fields
 * declared in different ancestors stay distinct.</p>
 */
public final class ScalarRenderStateSnapshot {
    /**
     * Field lists are computed once per class and boundary pair and shared across threads.
     */
    private static final Map<HierarchyKey, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private final List<Entry> entries;

    private ScalarRenderStateSnapshot(List<Entry> entries) {
        this.entries = entries;
    }

    public static ScalarRenderStateSnapshot capture(Object target, Class<?> stopExclusive) {
        // The boundary may also be the target's own class; then the walk stops at once and the
        // snapshot has no entries.
        if (target == null || stopExclusive == null || !stopExclusive.isAssignableFrom(target.getClass())) {
            throw new IllegalArgumentException("Snapshot boundary must be a superclass of the target");
        }
        List<Entry> captured = new ArrayList<>();
        HierarchyKey key = new HierarchyKey(target.getClass(), stopExclusive);
        for (Field field : FIELDS.computeIfAbsent(key, ScalarRenderStateSnapshot::findFields)) {
            try {
                // A field whose read is refused is left out of the snapshot instead of failing the
                // capture.
                captured.add(new Entry(field, field.get(target)));
            } catch (IllegalAccessException ignored) {
            }
        }
        return new ScalarRenderStateSnapshot(List.copyOf(captured));
    }

    public Scope applyScoped(Object target) {
        // Prior values are collected in the same order the snapshot values are written, which lets
        // the reverse restore undo the writes last-first.
        List<Entry> current = new ArrayList<>(entries.size());
        try {
            for (Entry historical : entries) {
                Field field = historical.field();
                Object currentValue = field.get(target);
                current.add(new Entry(field, currentValue));
                field.set(target, historical.value());
            }
        } catch (IllegalAccessException | RuntimeException failure) {
            restoreReverse(target, current);
            throw new IllegalStateException("Could not apply renderer state snapshot", failure);
        }
        return new Scope(target, List.copyOf(current));
    }

    private static List<Field> findFields(HierarchyKey key) {
        List<Field> fields = new ArrayList<>();
        // Walks from the concrete class up through its superclasses, stopping before the boundary
        // or after Object.
        for (Class<?> current = key.concreteType();
             current != null && current != key.stopExclusive();
             current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Static, final, synthetic and non-scalar fields are skipped, so only plain
                // instance scalars are ever written back.
                if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)
                        || field.isSynthetic() || !isImmutableScalar(field.getType())) {
                    continue;
                }
                // A field that cannot be made accessible is skipped rather than making the whole
                // capture fail.
                if (field.trySetAccessible()) {
                    fields.add(field);
                }
            }
        }
        return List.copyOf(fields);
    }

    /**
     * Wrappers and enums count as scalars because their values cannot change, so keeping the
     * reference keeps the captured state.
     */
    private static boolean isImmutableScalar(Class<?> type) {
        return type.isPrimitive() || type.isEnum()
                || type == Boolean.class || type == Byte.class || type == Short.class
                || type == Integer.class || type == Long.class || type == Float.class
                || type == Double.class || type == Character.class;
    }

    /**
     * Errors are swallowed per field, so one field that cannot be written does not stop the others
     * from being restored.
     */
    private static void restoreReverse(Object target, List<Entry> values) {
        for (int index = values.size() - 1; index >= 0; index--) {
            Entry entry = values.get(index);
            try {
                entry.field().set(target, entry.value());
            } catch (IllegalAccessException | RuntimeException ignored) {
            }
        }
    }

    private record HierarchyKey(Class<?> concreteType, Class<?> stopExclusive) {
    }

    private record Entry(Field field, Object value) {
    }

    public static final class Scope implements AutoCloseable {
        private Object target;
        private List<Entry> restoreValues;

        private Scope(Object target, List<Entry> restoreValues) {
            this.target = target;
            this.restoreValues = restoreValues;
        }

        @Override
        public void close() {
            // close can be called more than once; after the first call the target is null and
            // later calls do nothing.
            if (target == null) {
                return;
            }
            ScalarRenderStateSnapshot.restoreReverse(target, restoreValues);
            target = null;
            restoreValues = List.of();
        }
    }
}
