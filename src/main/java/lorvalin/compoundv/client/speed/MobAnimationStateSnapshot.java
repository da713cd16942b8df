/*
 * Captures the two clock values of every non-static class_7094 field on an entity and later writes
 * them back onto an entity for a bounded scope. capture finds the fields once per runtime class
 * through reflection and caches them in FIELDS. It then reads each field's clocks through
 * AnimationStateAccessor. applyScoped records the target's current clocks, overwrites them with
 * the captured ones and returns a Scope whose close puts the recorded values back. If applying
 * fails partway, the states already changed are restored before the error is rethrown.
 */
package lorvalin.compoundv.client.speed;

import lorvalin.compoundv.client.mixin.AnimationStateAccessor;
import lorvalin.compoundv.speed.BestEffortCleanup;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_7094;

@Environment(EnvType.CLIENT)
final class MobAnimationStateSnapshot {
	/**
	 * Shared by all snapshots and safe for concurrent access; each value is an immutable list, so
	 * the reflective scan runs once per entity class.
	 */
	private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

	private final List<Entry> entries;

	private MobAnimationStateSnapshot(List<Entry> entries) {
		this.entries = entries;
	}

	static MobAnimationStateSnapshot capture(class_1309 entity) {
		List<Entry> entries = new ArrayList<>();
		for (Field field : FIELDS.computeIfAbsent(entity.getClass(), MobAnimationStateSnapshot::findFields)) {
			try {
				class_7094 state = (class_7094) field.get(entity);
				// A field holding null at capture time gets no entry, so applying never creates or
				// replaces state objects, it only rewrites clocks.
				if (state != null) {
					AnimationStateAccessor accessor = (AnimationStateAccessor) state;
					entries.add(new Entry(field, accessor.compoundv$getUpdatedAt(), accessor.compoundv$getTimeRunning()));
				}
			} catch (IllegalAccessException ignored) {
				// An unreadable field is skipped; the rest of the snapshot stays usable.
			}
		}
		return new MobAnimationStateSnapshot(List.copyOf(entries));
	}

	Scope applyScoped(class_1309 entity) {
		List<AppliedEntry> applied = new ArrayList<>();
		try {
			for (Entry entry : entries) {
				// The fields belong to the captured entity's class, so the target must be of a
				// compatible class; otherwise field.get throws an IllegalArgumentException, which
				// the RuntimeException branch below turns into a restore and rethrow.
				class_7094 state = (class_7094) entry.field().get(entity);
				if (state == null) {
					continue;
				}

				AnimationStateAccessor accessor = (AnimationStateAccessor) state;
				// The current clocks are recorded before they are overwritten, so a failure on a
				// later entry can still undo this one.
				applied.add(new AppliedEntry(state, accessor.compoundv$getUpdatedAt(), accessor.compoundv$getTimeRunning()));
				accessor.compoundv$setUpdatedAt(entry.updatedAt());
				accessor.compoundv$setTimeRunning(entry.timeRunning());
			}
		} catch (IllegalAccessException | RuntimeException failure) {
			restore(applied);
			throw new IllegalStateException("Could not freeze mob animation clocks", failure);
		}
		return new Scope(applied);
	}

	private static List<Field> findFields(Class<?> type) {
		List<Field> fields = new ArrayList<>();
		// The walk goes up the hierarchy only while the class is still assignable to class_1309,
		// so fields declared above it are never scanned; subclass fields are listed first.
		for (Class<?> current = type; current != null && class_1309.class.isAssignableFrom(current); current = current.getSuperclass()) {
			for (Field field : current.getDeclaredFields()) {
				// Fields that cannot be made accessible are dropped here instead of failing later
				// on every capture.
				if (!Modifier.isStatic(field.getModifiers()) && field.getType() == class_7094.class && field.trySetAccessible()) {
					fields.add(field);
				}
			}
		}
		return List.copyOf(fields);
	}

	private static void restore(List<AppliedEntry> entries) {
		List<Runnable> restorations = new ArrayList<>(entries.size());
		for (AppliedEntry entry : entries) {
			restorations.add(() -> {
				AnimationStateAccessor accessor = (AnimationStateAccessor) entry.state();
				accessor.compoundv$setUpdatedAt(entry.updatedAt());
				accessor.compoundv$setTimeRunning(entry.timeRunning());
			});
		}
		// If two fields point at the same state object, it appears twice in the list. Undoing in
		// reverse order then writes the first recorded values last, and those are the ones taken
		// before any change.
		BestEffortCleanup.runReverse(restorations);
	}

	@Environment(EnvType.CLIENT)
	private record Entry(Field field, long updatedAt, long timeRunning) {}

	@Environment(EnvType.CLIENT)
	private record AppliedEntry(class_7094 state, long updatedAt, long timeRunning) {}

	@Environment(EnvType.CLIENT)
	static final class Scope implements AutoCloseable {
		private List<AppliedEntry> entries;

		private Scope(List<AppliedEntry> entries) {
			this.entries = entries;
		}

		@Override
		public void close() {
			// entries is nulled after the first restore, so closing twice, for example by an
			// explicit close plus try-with-resources, writes nothing the second time.
			if (entries == null) {
				return;
			}

			MobAnimationStateSnapshot.restore(entries);
			entries = null;
		}
	}
}
