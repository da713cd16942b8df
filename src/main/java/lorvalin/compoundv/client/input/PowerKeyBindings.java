/*
 * Registers four ability key bindings and a safe-mode toggle. On each client tick it samples the
 * ability keys into per-slot arrays indexed 1–4, which the query methods read back. Queries take a
 * default slot, check its contextual availability, and read the physical slot that
 * AbilityInputRouter maps it to. Two release latches keep a key that was held while input was
 * refused from firing when input is allowed again: one latch per physical slot for gameplay
 * blocking, one per default slot for context blocking. Edge results from the wasXPressed methods
 * reflect the most recent tick, so they are only meaningful once tick has run after register.
 */
package lorvalin.compoundv.client.input;

import lorvalin.compoundv.client.ability.ContextualAbilityAvailability;
import lorvalin.compoundv.client.blood.BloodManipulationClient;
import lorvalin.compoundv.client.controls.AbilityInputRouter;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.hud.CompoundHudClient;
import lorvalin.compoundv.client.mixin.KeyBindingAccessor;
import lorvalin.compoundv.client.safety.SafeModeClient;
import lorvalin.compoundv.client.speed.SandevistanClient;
import lorvalin.compoundv.client.uncontrolled.UncontrolledActivationClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public final class PowerKeyBindings {
    private static class_304 abilityOneKey;
    private static class_304 abilityTwoKey;
    private static class_304 abilityThreeKey;
    private static class_304 abilityFourKey;
    private static class_304 safeModeKey;
    /**
     * Every array has length 5 and is indexed directly by slot number 1–4. Index 0 is never
     * written by tick. This array holds the rising edge of the filtered press, and it stays true
     * for exactly one tick.
     */
    private static final boolean[] wasPressedThisTick = new boolean[5];
    /**
     * Raw key state from the previous tick. It is used only to detect a fresh raw press so the
     * lock message is not repeated while the key is held.
     */
    private static final boolean[] lastTickPressed = new boolean[5];
    /**
     * Filtered press state sampled at tick start. It is compared against the new sample to derive
     * the edge, and it is returned instead of the live state while time is dilated.
     */
    private static final boolean[] virtualPressed = new boolean[5];
    /**
     * Per physical slot. Set when the key is held while gameplay input is refused, and cleared
     * only on a tick where the key is up.
     */
    private static final boolean[] blockedUntilRelease = new boolean[5];
    /**
     * Per default slot. Set when the key is held while that ability is contextually unavailable,
     * and cleared on release.
     */
    private static final boolean[] contextBlockedUntilRelease = new boolean[5];

    private PowerKeyBindings() {}

    /**
     * Runs at the start of every client tick through the hook added in register.
     */
    public static void tick() {
        boolean gameplayInputAllowed = isGameplayInputAllowed();
        for (int i = 1; i <= 4; i++) {
            boolean rawPressed = isPhysicallyPressedRaw(abilityKey(i));
            boolean locked = UncontrolledActivationClient.isInputLocked();
            boolean toxicityLocked = CompoundControlsData.hasSevereToxicityPenalty();
            // Fires only on the tick the raw key goes down. The toxicity message takes precedence
            // over the sonic-whistle message, then the generic one. It is sent with the overlay
            // flag and only when a player exists and no screen is open.
            if ((locked || toxicityLocked) && rawPressed && !lastTickPressed[i]) {
                class_310 client = class_310.method_1551();
                if (client.field_1724 != null && client.field_1755 == null) client.field_1724.method_7353(class_2561.method_43471(toxicityLocked ? "message.compoundv.toxicity_abilities_disabled" : UncontrolledActivationClient.isSonicWhistleLocked() ? "message.compoundv.sonic_whistle.ears_hurt" : "message.compoundv.temporarily_uncontrollable"), true);
            }
            lastTickPressed[i] = rawPressed;
            // Example: the key is held while a screen is open, so the latch is set. The screen
            // closes with the key still held, so pressed stays false. After a release clears the
            // latch, the next press registers. While input is allowed and the key is held, the
            // latch keeps its previous value.
            if (!gameplayInputAllowed && rawPressed) blockedUntilRelease[i] = true;
            else if (!rawPressed) blockedUntilRelease[i] = false;
            boolean pressed = gameplayInputAllowed && !blockedUntilRelease[i] && rawPressed;
            // True only when the filtered press goes from false to true, compared with the
            // previous tick's virtualPressed.
            wasPressedThisTick[i] = pressed && !virtualPressed[i];
            virtualPressed[i] = pressed;
        }
        for (int defaultSlot = 1; defaultSlot <= 4; defaultSlot++) {
            // Indexed by default slot but reads the routed physical key. An ability that becomes
            // available mid-hold stays blocked for contextual() until the key is released.
            boolean rawPressed = isPhysicallyPressedRaw(abilityKey(routedSlot(defaultSlot)));
            if (!contextAvailable(defaultSlot) && rawPressed) contextBlockedUntilRelease[defaultSlot] = true;
            else if (!rawPressed) contextBlockedUntilRelease[defaultSlot] = false;
        }
        class_310 client = class_310.method_1551();
        // method_1436 consumes one queued click per call, so the loop drains every click this
        // tick. Clicks are consumed even when the player, the method_1562 result or the no-screen
        // condition fails, so they are dropped rather than deferred.
        while (safeModeKey != null && safeModeKey.method_1436()) {
            if (client.field_1724 != null && client.method_1562() != null && client.field_1755 == null) SafeModeClient.requestToggle();
        }
    }

    /**
     * True only when the client and its window exist, no screen is open, the HUD is not being
     * edited, and neither the uncontrolled lock nor the severe toxicity penalty is active.
     */
    public static boolean isGameplayInputAllowed() {
        class_310 client = class_310.method_1551();
        return client != null && client.method_22683() != null && client.field_1755 == null && !CompoundHudClient.isEditing() && !UncontrolledActivationClient.isInputLocked() && !CompoundControlsData.hasSevereToxicityPenalty();
    }

    /**
     * Defaults are V, G, R and X for the four abilities and H for safe mode. The tick hook is
     * added here, so no sampling happens before register is called. Until then the bindings are
     * null, and every reader treats a null binding as not pressed.
     */
    public static void register() { abilityOneKey = KeyBindingHelper.registerKeyBinding(new class_304("key.compoundv.ability_1", class_3675.class_307.field_1668, GLFW.GLFW_KEY_V, "key.category.compoundv")); abilityTwoKey = KeyBindingHelper.registerKeyBinding(new class_304("key.compoundv.ability_2", class_3675.class_307.field_1668, GLFW.GLFW_KEY_G, "key.category.compoundv")); abilityThreeKey = KeyBindingHelper.registerKeyBinding(new class_304("key.compoundv.ability_3", class_3675.class_307.field_1668, GLFW.GLFW_KEY_R, "key.category.compoundv")); ClientTickEvents.START_CLIENT_TICK.register(client -> tick()); abilityFourKey = KeyBindingHelper.registerKeyBinding(new class_304("key.compoundv.ability_4", class_3675.class_307.field_1668, GLFW.GLFW_KEY_X, "key.category.compoundv")); safeModeKey = KeyBindingHelper.registerKeyBinding(new class_304("key.compoundv.safe_mode", class_3675.class_307.field_1668, GLFW.GLFW_KEY_H, "key.category.compoundv")); }
    /**
     * Held-state query. Contextual availability uses default slot 1 while the key read uses the
     * routed physical slot. Blood-manipulation suppression also applies, and the Raw variant below
     * omits only that suppression.
     */
    public static boolean isAbilityOnePressed() { return contextual(1) && !BloodManipulationClient.shouldSuppressOtherAbilityInput() && isPhysicalSlotRawPressed(routedSlot(1)); }
    public static boolean isAbilityOneRawPressed() { return contextual(1) && isPhysicalSlotRawPressed(routedSlot(1)); }
    public static boolean isAbilityOnePhysicallyPressed() { return isPhysicalSlotPhysicallyPressed(routedSlot(1)); }
    public static boolean matchesAbilityOneKey(int keyCode, int scanCode) { return matchesPhysicalSlotKey(routedSlot(1), keyCode, scanCode); }
    public static boolean matchesAbilityOneMouse(int button) { return matchesPhysicalSlotMouse(routedSlot(1), button); }
    /**
     * Edge query: true only on the tick the routed physical key was newly pressed, and only if the
     * ability is contextually available and not suppressed.
     */
    public static boolean wasAbilityOnePressed() { boolean pressed = wasPressedSlot(routedSlot(1)); return contextual(1) && !BloodManipulationClient.shouldSuppressOtherAbilityInput() && pressed; }
    public static boolean isAbilityTwoPressed() { return contextual(2) && !BloodManipulationClient.shouldSuppressOtherAbilityInput() && isPhysicalSlotRawPressed(routedSlot(2)); }
    public static boolean wasAbilityTwoPressed() { boolean pressed = wasPressedSlot(routedSlot(2)); return contextual(2) && !BloodManipulationClient.shouldSuppressOtherAbilityInput() && pressed; }
    public static boolean isAbilityThreePressed() { return contextual(3) && !BloodManipulationClient.shouldSuppressOtherAbilityInput() && isPhysicalSlotRawPressed(routedSlot(3)); }
    public static boolean wasAbilityThreePressed() { boolean pressed = wasPressedSlot(routedSlot(3)); return contextual(3) && !BloodManipulationClient.shouldSuppressOtherAbilityInput() && pressed; }
    public static boolean isAbilityFourPressed() { return contextual(4) && !BloodManipulationClient.shouldSuppressOtherAbilityInput() && isPhysicalSlotRawPressed(routedSlot(4)); }
    public static boolean wasAbilityFourPressed() { boolean pressed = wasPressedSlot(routedSlot(4)); return contextual(4) && !BloodManipulationClient.shouldSuppressOtherAbilityInput() && pressed; }
    public static boolean isAbilityTwoRawPressed() { return contextual(2) && isPhysicalSlotRawPressed(routedSlot(2)); }
    public static boolean isAbilityThreeRawPressed() { return contextual(3) && isPhysicalSlotRawPressed(routedSlot(3)); }
    public static boolean isAbilityFourRawPressed() { return contextual(4) && isPhysicalSlotRawPressed(routedSlot(4)); }
    /**
     * A slot outside 1–4 always returns false because contextual rejects it.
     */
    public static boolean isAbilityRawPressed(int slot) { return contextual(slot) && isPhysicalSlotRawPressed(routedSlot(slot)); }
    // While time is dilated, the state sampled at tick start is used instead of the live key state.
    public static boolean isPhysicalSlotRawPressed(int slot) { return slot >= 1 && slot <= 4 && SandevistanClient.isLocalDilated() ? virtualPressed[slot] : isPressedSlot(slot); }
    public static boolean isPhysicalSlotPhysicallyPressed(int slot) { return isPhysicallyPressedRaw(abilityKey(slot)); }
    public static boolean matchesPhysicalSlotKey(int slot, int keyCode, int scanCode) { class_304 key = abilityKey(slot); return key != null && key.method_1417(keyCode, scanCode); }
    public static boolean matchesPhysicalSlotMouse(int slot, int button) { class_304 key = abilityKey(slot); return key != null && key.method_1433(button); }
    /**
     * An unregistered slot reports the unknown key, which PhysicalKeyLabel renders as "?".
     */
    public static class_3675.class_306 boundKey(int slot) { class_304 key = abilityKey(slot); return key == null ? class_3675.field_16237 : ((KeyBindingAccessor) key).compoundv$getBoundKey(); }
    public static class_304 abilityKey(int slot) { return switch (slot) { case 1 -> abilityOneKey; case 2 -> abilityTwoKey; case 3 -> abilityThreeKey; case 4 -> abilityFourKey; default -> null; }; }
    /**
     * An invalid slot is ignored. After rebinding, method_1426 refreshes the binding lookup and
     * the options are written so the change persists.
     */
    public static void setAbilityKey(int slot, class_3675.class_306 key) { class_304 binding = abilityKey(slot); if (binding == null) return; binding.method_1422(key); class_304.method_1426(); class_310 client = class_310.method_1551(); if (client != null && client.field_1690 != null) client.field_1690.method_1640(); }
    /**
     * Aliases that map the use-power action to ability one and switch-mode to ability two.
     */
    public static boolean isUsePowerPressed() { return isAbilityOnePressed(); }
    public static boolean wasUsePowerPressed() { return wasAbilityOnePressed(); }
    public static boolean wasSwitchModePressed() { return wasAbilityTwoPressed(); }
    public static boolean isSwitchModePressed() { return isAbilityTwoPressed(); }
    private static int routedSlot(int defaultSlot) { return AbilityInputRouter.physicalSlotForDefaultSlot(defaultSlot); }
    /**
     * Requires a slot in 1–4, no pending context latch, and current availability.
     */
    private static boolean contextual(int defaultSlot) { return defaultSlot >= 1 && defaultSlot <= 4 && !contextBlockedUntilRelease[defaultSlot] && contextAvailable(defaultSlot); }
    private static boolean contextAvailable(int defaultSlot) { return ContextualAbilityAvailability.isDefaultSlotAvailable(defaultSlot); }
    /**
     * Polls GLFW directly through the window handle instead of the binding's own pressed flag.
     * Keyboard and scancode keys use method_15987, and mouse buttons use glfwGetMouseButton.
     * Screens and locks are ignored here; callers add those filters.
     */
    private static boolean isPhysicallyPressedRaw(class_304 key) { if (key == null) return false; class_310 client = class_310.method_1551(); if (client == null || client.method_22683() == null) return false; class_3675.class_306 bound = ((KeyBindingAccessor) key).compoundv$getBoundKey(); if (bound == class_3675.field_16237) return false; long handle = client.method_22683().method_4490(); return switch (bound.method_1442()) { case field_1668, field_1671 -> class_3675.method_15987(handle, bound.method_1444()); case field_1672 -> GLFW.glfwGetMouseButton(handle, bound.method_1444()) == GLFW.GLFW_PRESS; }; }
    private static boolean isPhysicallyPressed(class_304 key) { if (CompoundHudClient.isEditing() || UncontrolledActivationClient.isInputLocked() || key == null) return false; class_310 client = class_310.method_1551(); return client != null && client.method_22683() != null && client.field_1755 == null && isPhysicallyPressedRaw(key); }
    /**
     * A slot outside 1–4 skips the latch check, and abilityKey then returns null, so the result is
     * false.
     */
    private static boolean isPressedSlot(int slot) { return !CompoundHudClient.isEditing() && !UncontrolledActivationClient.isInputLocked() && !(slot >= 1 && slot <= 4 && blockedUntilRelease[slot]) && isPhysicallyPressed(abilityKey(slot)); }
    /**
     * The slot indexes the array unchecked, so it must be within 0–4.
     */
    private static boolean wasPressedSlot(int slot) { return !CompoundHudClient.isEditing() && !UncontrolledActivationClient.isInputLocked() && wasPressedThisTick[slot]; }
}
