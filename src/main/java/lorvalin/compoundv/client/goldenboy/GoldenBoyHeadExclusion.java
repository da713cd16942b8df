/*
 * Hides every head-like part of an entity model and returns a Mask that restores the parts'
 * previous visibility when closed. hide gathers root parts from the model's accessor, the humanoid
 * head fields, reflectively found head-named fields and children, and a getHead or getHeadParts
 * method. collect then expands each root to all its descendants before visibility is turned off.
 * The Mask must be closed after rendering, or the parts stay hidden.
 */
package lorvalin.compoundv.client.goldenboy;

import lorvalin.compoundv.client.mixin.GoldenBoyAnimalModelAccessor;
import lorvalin.compoundv.client.mixin.ModelPartAccessor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_572;
import net.minecraft.class_583;
import net.minecraft.class_591;
import net.minecraft.class_630;

@Environment(EnvType.CLIENT)
public final class GoldenBoyHeadExclusion {
    private static final String[] HEAD_NAMES = {"head", "neck", "skull", "face", "snout", "muzzle", "beak"};

    private GoldenBoyHeadExclusion() {
    }

    public static Mask hide(class_583<?> model) {
        // Identity sets compare parts by reference, so a part found by several routes is recorded
        // once.
        Set<class_630> roots = Collections.newSetFromMap(new IdentityHashMap<class_630, Boolean>());
        if (model instanceof GoldenBoyAnimalModelAccessor accessor) {
            for (class_630 part : accessor.compoundv$goldenBoyHeadParts()) {
                roots.add(part);
            }
        }
        // Parts reached through several references here end up in the set only once.
        if (model instanceof class_572<?> humanoid) {
            roots.add(humanoid.field_3398);
            roots.add(humanoid.field_3394);
            if (model instanceof class_591<?> player) {
                roots.add(player.field_3394);
            }
        }

        findNamedFields(model, roots);
        findHeadMethod(model, roots);

        // Recording happens only after all roots are expanded, so each part gets exactly one Entry
        // holding its visibility from before anything was hidden.
        Set<class_630> hidden = Collections.newSetFromMap(new IdentityHashMap<class_630, Boolean>());
        for (class_630 root : roots) {
            collect(root, hidden);
        }

        List<Entry> entries = new ArrayList<Entry>(hidden.size());
        for (class_630 part : hidden) {
            // The saved flag is the part's current value, so a part that was already hidden stays
            // hidden after close.
            entries.add(new Entry(part, part.field_3665));
            part.field_3665 = false;
        }
        // semantic is true only when at least one part was hidden.
        return new Mask(entries, !entries.isEmpty());
    }

    /**
     * Walks the class chain up to Object and reads every field typed as a model part. Head-named
     * fields become roots, and every part field, head-named or not, is also searched for
     * head-named children.
     */
    private static void findNamedFields(class_583<?> model, Set<class_630> roots) {
        Class<?> current = model.getClass();
        while (current != null && current != Object.class) {
            for (Field field : current.getDeclaredFields()) {
                if (!class_630.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    // A field that can't be made accessible throws on get and is skipped by the
                    // catch.
                    if (!field.canAccess(model)) {
                        field.trySetAccessible();
                    }
                    Object value = field.get(model);
                    if (value instanceof class_630 part) {
                        if (isHeadName(field.getName())) {
                            roots.add(part);
                        }
                        // Each field gets a fresh visited set, so a subtree shared by two fields
                        // is searched twice; because roots is a set, the result is the same.
                        findNamedChildren(part, roots, Collections.newSetFromMap(new IdentityHashMap<class_630, Boolean>()));
                    }
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // Unreadable fields are skipped.
                }
            }
            current = current.getSuperclass();
        }
    }

    private static void findNamedChildren(class_630 parent, Set<class_630> roots, Set<class_630> visited) {
        // visited stops repeated or cyclic descent through the children maps.
        if (parent == null || !visited.add(parent)) {
            return;
        }
        Map<String, class_630> children = ((ModelPartAccessor) parent).compoundv$getChildren();
        for (Map.Entry<String, class_630> child : children.entrySet()) {
            if (isHeadName(child.getKey())) {
                roots.add(child.getValue());
            }
            findNamedChildren(child.getValue(), roots, visited);
        }
    }

    /**
     * For each name, the first class in the chain that declares a no-argument method of that name,
     * and whose call succeeds, supplies the parts. A missing method or a failed call moves the
     * search on to the superclass.
     */
    private static void findHeadMethod(class_583<?> model, Set<class_630> roots) {
        for (String methodName : new String[]{"getHead", "getHeadParts"}) {
            Class<?> current = model.getClass();
            while (current != null && current != Object.class) {
                try {
                    Method method = current.getDeclaredMethod(methodName);
                    if (!method.canAccess(model)) {
                        method.trySetAccessible();
                    }
                    Object value = method.invoke(model);
                    if (value instanceof class_630 part) {
                        roots.add(part);
                    } else if (value instanceof Iterable<?> parts) {
                        for (Object element : parts) {
                            if (element instanceof class_630 part) {
                                roots.add(part);
                            }
                        }
                    }
                    break;
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    current = current.getSuperclass();
                }
            }
        }
    }

    /**
     * Case-insensitive substring match, so "rightNeckFrill" counts because its lowercase form
     * contains "neck".
     */
    private static boolean isHeadName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String token : HEAD_NAMES) {
            if (lower.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first; result doubles as the visited set, so shared or repeated parts are added and
     * descended only once.
     */
    private static void collect(class_630 part, Set<class_630> result) {
        if (part == null || !result.add(part)) {
            return;
        }
        Map<String, class_630> children = ((ModelPartAccessor) part).compoundv$getChildren();
        for (class_630 child : children.values()) {
            collect(child, result);
        }
    }

    @Environment(EnvType.CLIENT)
    public static final class Mask implements AutoCloseable {
        private final List<Entry> entries;
        private final boolean semantic;

        private Mask(List<Entry> entries, boolean semantic) {
            this.entries = entries;
            this.semantic = semantic;
        }

        public boolean semantic() {
            return semantic;
        }

        @Override
        public void close() {
            for (Entry entry : entries) {
                entry.part.field_3665 = entry.visible;
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private record Entry(class_630 part, boolean visible) {
    }
}
