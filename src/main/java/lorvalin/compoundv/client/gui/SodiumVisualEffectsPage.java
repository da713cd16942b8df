/*
 * Inserts the visual effects page into a Sodium option page list. It is reached either through
 * Sodium Options API's construction event or by a caller passing a list to addTo.
 * registerOptionsApi touches that API only through reflection and a dynamic proxy, and a flag
 * limits the attempt to one. addTo skips lists that already hold a page titled like the menu,
 * builds the page in SodiumVisualEffectsPageFactory, and tags it with an id when the API is
 * loaded. Failures are logged rather than thrown.
 */
package lorvalin.compoundv.client.gui;

import lorvalin.compoundv.TheBoysMod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

/** Adds the Compound V visual effects page to Sodium's options screens. */
@Environment(EnvType.CLIENT)
public final class SodiumVisualEffectsPage {
    private static final String API_EVENT_CLASS =
            "toni.sodiumoptionsapi.api.OptionGUIConstruction";
    /**
     * Set before the reflective work begins, so a failed attempt is not retried on later calls.
     */
    private static boolean apiRegistrationAttempted;

    private SodiumVisualEffectsPage() {
    }

    /** Registers the dedicated video page only when Sodium Options API is installed. */
    public static void registerOptionsApi() {
        // When the mod is absent the flag stays false, so this check runs again on each call.
        if (apiRegistrationAttempted
                || !FabricLoader.getInstance().isModLoaded("sodiumoptionsapi")) {
            return;
        }
        apiRegistrationAttempted = true;
        try {
            Class<?> listenerClass = Class.forName(API_EVENT_CLASS);
            // Reads a static field, hence the null receiver.
            Object event = listenerClass.getField("EVENT").get(null);
            // Implements the listener interface at runtime. Every call on the proxy returns null,
            // and only onGroupConstruction with exactly one argument adds the page.
            Object listener = Proxy.newProxyInstance(
                    listenerClass.getClassLoader(),
                    new Class<?>[]{listenerClass},
                    (proxy, method, args) -> {
                        if (method.getName().equals("onGroupConstruction")
                                && args != null && args.length == 1) {
                            addTo(castPageList(args[0]));
                        }
                        return null;
                    });
            // Looked up with an Object parameter, which matches a generic register method after
            // erasure; a missing method lands in the catch below.
            Method register = event.getClass().getMethod("register", Object.class);
            register.invoke(event, listener);
            TheBoysMod.LOGGER.info(
                    "Registered The Boys: Unbalanced video page with Sodium Options API.");
        } catch (ReflectiveOperationException | LinkageError exception) {
            // LinkageError is caught as well, covering API classes that are present but fail to
            // load or link.
            TheBoysMod.LOGGER.warn(
                    "Could not register the Compound V Sodium Options API page; "
                            + "the direct Sodium fallback remains active.",
                    exception);
        }
    }

    /** Adds the page unless it is already present, logging instead of failing. */
    public static void addTo(List<Object> pages) {
        // Ignores null lists; the title check keeps a repeated call on the same list from adding a
        // second page.
        if (pages == null || containsPage(pages)) {
            return;
        }
        try {
            Object page = SodiumVisualEffectsPageFactory.create();
            assignOptionsApiId(page);
            pages.add(page);
        } catch (LinkageError | RuntimeException exception) {
            // Logs the innermost cause after unwrapping any InvocationTargetException layers.
            TheBoysMod.LOGGER.warn(
                    "Could not add the Compound V video page to Sodium/Reese's options.",
                    rootCause(exception));
        }
    }

    private static boolean containsPage(List<Object> pages) {
        for (Object page : pages) {
            try {
                // Reads the name reflectively so no Sodium type is named here; a page whose name
                // text equals the menu title counts as already present.
                Object name = page.getClass().getMethod("getName").invoke(page);
                if (name instanceof class_2561 text
                        && text.getString().equals(
                                VisualEffectsSettingsScreen.menuTitle().getString())) {
                    return true;
                }
            } catch (ReflectiveOperationException ignored) {
                // A non-conforming page should not make the options screen unavailable.
            }
        }
        return false;
    }

    private static void assignOptionsApiId(Object page) {
        // The accessor interface belongs to Sodium Options API, so without that mod there is
        // nothing to call.
        if (!FabricLoader.getInstance().isModLoaded("sodiumoptionsapi")) {
            return;
        }
        try {
            Class<?> accessor = Class.forName(
                    "toni.sodiumoptionsapi.util.IOptionGroupIdAccessor");
            // Gives the page the fixed id compoundv:visual_effects through the accessor's setter.
            accessor.getMethod("sodiumOptionsAPI$setId", class_2960.class)
                    .invoke(page, new class_2960("compoundv", "visual_effects"));
        } catch (ReflectiveOperationException | LinkageError exception) {
            TheBoysMod.LOGGER.warn(
                    "Sodium Options API did not accept the Compound V page identifier.",
                    exception);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> castPageList(Object value) {
        // Unchecked: the event argument is taken to be a mutable list of pages, and an argument
        // that is not a List fails here with ClassCastException.
        return (List<Object>) value;
    }

    private static Throwable rootCause(Throwable throwable) {
        Throwable current = throwable;
        // Unwraps nested InvocationTargetException layers, stopping at the first other throwable
        // or at a wrapper with no cause.
        while (current instanceof InvocationTargetException invocation
                && invocation.getCause() != null) {
            current = invocation.getCause();
        }
        return current;
    }
}
