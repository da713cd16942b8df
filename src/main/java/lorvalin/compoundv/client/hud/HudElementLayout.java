/*
 * Immutable placement and display settings for one HUD element: position, size, visibility, a lock
 * flag, and one display mode for each of four mode-bearing element kinds. defaults builds the
 * starting layout from a HudElementDefinition and hands four known ids to their own HUD classes.
 * Each with* method returns a fresh copy with only the bounds or one field replaced. Passing null
 * to a mode setter yields the same fallback mode that defaults uses, not null.
 */
package lorvalin.compoundv.client.hud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public record HudElementLayout(
		double x,
		double y,
		double width,
		double height,
		boolean visible,
		boolean locked,
		ChargeProgressMode chargeMode,
		ResourceBarMode resourceBarMode,
		ResourceTextMode resourceTextMode,
		AbilityHudMode abilityHudMode
) {
	/**
	 * Ids are checked in a fixed order. Charge progress, resource bar, resource text and ability
	 * controls get their layouts from their HUD classes, which receive only the definition's
	 * visible and locked defaults, so their position and size do not come from the definition
	 * here.
	 */
	public static HudElementLayout defaults(HudElementDefinition definition) {
		if (definition.id().equals(HudElementRegistry.CHARGE_PROGRESS)) {
			return ChargeProgressHud.defaultLayout(definition.defaultVisible(), definition.defaultLocked());
		}
		if (definition.id().equals(HudElementRegistry.RESOURCE_BAR)) {
			return ResourceHud.defaultBarLayout(definition.defaultVisible(), definition.defaultLocked());
		}
		if (definition.id().equals(HudElementRegistry.RESOURCE_TEXT)) {
			return ResourceHud.defaultTextLayout(definition.defaultVisible(), definition.defaultLocked());
		}
		if (definition.id().equals(HudElementRegistry.ABILITY_CONTROLS)) {
			return AbilityControlsHud.defaultLayout(definition.defaultVisible(), definition.defaultLocked());
		}
		// Any other id, for example the immunoblocker status element, takes its bounds and flags
		// straight from the definition and gets the fallback modes.
		return new HudElementLayout(
				definition.defaultX(),
				definition.defaultY(),
				definition.defaultWidth(),
				definition.defaultHeight(),
				definition.defaultVisible(),
				definition.defaultLocked(),
				ChargeProgressMode.CURVED,
				ResourceBarMode.HORIZONTAL,
				ResourceTextMode.NAME_AND_VALUE,
				AbilityHudMode.COOLDOWN_CONTROLS
		);
	}

	/**
	 * Only the four bound values change; the flags and every mode carry over, so moving or
	 * resizing keeps an element's chosen modes.
	 */
	public HudElementLayout withBounds(double newX, double newY, double newWidth, double newHeight) {
		return new HudElementLayout(newX, newY, newWidth, newHeight, visible, locked, chargeMode, resourceBarMode, resourceTextMode, abilityHudMode);
	}

	public HudElementLayout withVisible(boolean newVisible) {
		return new HudElementLayout(x, y, width, height, newVisible, locked, chargeMode, resourceBarMode, resourceTextMode, abilityHudMode);
	}

	public HudElementLayout withLocked(boolean newLocked) {
		return new HudElementLayout(x, y, width, height, visible, newLocked, chargeMode, resourceBarMode, resourceTextMode, abilityHudMode);
	}

	/**
	 * Null falls back to CURVED, the same mode defaults gives.
	 */
	public HudElementLayout withChargeMode(ChargeProgressMode newMode) {
		return new HudElementLayout(x, y, width, height, visible, locked,
				newMode == null ? ChargeProgressMode.CURVED : newMode, resourceBarMode, resourceTextMode, abilityHudMode);
	}

	public HudElementLayout withResourceBarMode(ResourceBarMode newMode) {
		return new HudElementLayout(x, y, width, height, visible, locked, chargeMode,
				newMode == null ? ResourceBarMode.HORIZONTAL : newMode, resourceTextMode, abilityHudMode);
	}

	public HudElementLayout withResourceTextMode(ResourceTextMode newMode) {
		return new HudElementLayout(x, y, width, height, visible, locked, chargeMode, resourceBarMode,
				newMode == null ? ResourceTextMode.NAME_AND_VALUE : newMode, abilityHudMode);
	}

	public HudElementLayout withAbilityHudMode(AbilityHudMode newMode) {
		return new HudElementLayout(x, y, width, height, visible, locked, chargeMode, resourceBarMode, resourceTextMode,
				newMode == null ? AbilityHudMode.COOLDOWN_CONTROLS : newMode);
	}
}
