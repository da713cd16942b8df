/*
 * Shows a six-wedge radial screen for picking a stored power while the ability-one key is held,
 * and acts on the key's release. SLOT_BY_WEDGE maps wedges to inventory slots, with wedge 3 as
 * dismiss. Rendering labels each wedge from CopyClient.stored(). finish runs at most once. It is
 * called from method_25393 when the key is no longer physically pressed, or from the key and mouse
 * callbacks when their input matches the ability-one binding. It reads the cursor, calls
 * CopyClient.activate for a filled slot, and closes the screen.
 */
package lorvalin.compoundv.client.copy;

import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.ui.CompoundUiStyle;
import lorvalin.compoundv.client.ui.TotkRadialWheelRenderer;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class CopyWheelScreen extends class_437 {
	// Inventory slot for each wedge; -1 marks the dismiss wedge.
	private static final int[] SLOT_BY_WEDGE = {0, 1, 2, -1, 3, 4};
	/**
	 * Several triggers in one frame, such as the tick and a release event, still send at most one
	 * activate request and close only once.
	 */
	private boolean finished;

	public CopyWheelScreen() {
		super(class_2561.method_43471("screen.compoundv.copy_wheel"));
	}

	@Override public void method_25393() {
		if (!PowerKeyBindings.isAbilityOnePhysicallyPressed()) finish();
	}

	@Override public boolean method_16803(int keyCode, int scanCode, int modifiers) {
		if (PowerKeyBindings.matchesAbilityOneKey(keyCode, scanCode)) finish();
		// Reports the event as handled even when it is not the ability key.
		return true;
	}

	@Override public boolean method_25406(double mouseX, double mouseY, int button) {
		if (PowerKeyBindings.matchesAbilityOneMouse(button)) finish();
		return true;
	}

	@Override public boolean method_25421() { return false; }

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		method_25420(context);
		context.method_25294(0, 0, field_22789, field_22790, CompoundUiStyle.SCREEN_VEIL);
		int cx = field_22789 / 2, cy = field_22790 / 2;
		int selected = selectedWedge(mouseX, mouseY);
		List<class_2960> inventory = CopyClient.stored();
		for (int wedge = 0; wedge < 6; wedge++) {
			int slot = SLOT_BY_WEDGE[wedge];
			// With two stored powers, wedges 0 and 1 show power names, wedge 3 shows dismiss, and
			// wedges 2, 4 and 5 (slots 2, 3 and 4) show the empty-slot text.
			class_2561 label = slot < 0 ? class_2561.method_43471("screen.compoundv.copy_wheel.dismiss") : slot < inventory.size() ? powerName(inventory.get(slot)) : class_2561.method_43471("screen.compoundv.copy_wheel.empty_slot");
			// A wedge is highlighted only when it is hovered and usable, so hovering an empty slot
			// draws it unselected.
			TotkRadialWheelRenderer.drawWedge(context, field_22793, cx, cy,
					TotkRadialWheelRenderer.wedgeStartAngle(wedge, 6),
					TotkRadialWheelRenderer.wedgeEndAngle(wedge, 6),
					6, selected == wedge && (slot < 0 || slot < inventory.size()), label, null);
		}
		TotkRadialWheelRenderer.drawPointer(context, cx, cy, mouseX, mouseY, 6);
		// Puts the heading and the empty-inventory text 14 pixels beyond the rounded-up outer
		// radius: a radius of 80.2 gives 81 + 14 = 95 above and below the centre.
		int offset = (int) Math.ceil(TotkRadialWheelRenderer.outerRadius(6)) + 14;
		context.method_27534(field_22793, class_2561.method_43471("screen.compoundv.copy_wheel.heading"), cx, cy - offset, 0xFFB9C0B4);
		if (inventory.isEmpty()) context.method_27534(field_22793, class_2561.method_43471("screen.compoundv.copy_wheel.empty"), cx, cy + offset - 3, 0xFFF4EBDD);
		super.method_25394(context, mouseX, mouseY, delta);
	}

	private int selectedWedge(double mouseX, double mouseY) {
		double dx = mouseX - field_22789 / 2.0;
		double dy = mouseY - field_22790 / 2.0;
		// The centre of the wheel counts as the dismiss wedge.
		if (Math.sqrt(dx * dx + dy * dy) < TotkRadialWheelRenderer.innerRadius(6)) return 3;
		// Outside the inner radius, the index comes from selectedIndex with the same centre and
		// the same wedge count of 6 used when drawing, so the hit regions line up with the drawn
		// wedges.
		return TotkRadialWheelRenderer.selectedIndex(mouseX, mouseY, field_22789 / 2.0, field_22790 / 2.0, 6);
	}

	private void finish() {
		if (finished) return;
		finished = true;
		// finish has no mouse arguments, so the cursor position is scaled by screen width over
		// method_4480, and height over method_4507, into render's coordinates. Example: 960 on a
		// width of 1920 gives 240 on a 480-wide screen, the centre.
		int wedge = selectedWedge(field_22787.field_1729.method_1603() * field_22789 / field_22787.method_22683().method_4480(),
				field_22787.field_1729.method_1604() * field_22790 / field_22787.method_22683().method_4507());
		int slot = SLOT_BY_WEDGE[wedge];
		List<class_2960> inventory = CopyClient.stored();
		// The dismiss slot (-1) and empty slots send nothing, and the screen closes either way.
		if (slot >= 0 && slot < inventory.size()) CopyClient.activate(slot, inventory.get(slot));
		method_25419();
	}

	/**
	 * Builds the same "power." plus method_12836 plus "." plus method_12832 translation key that
	 * CopyClient uses in the candidate message.
	 */
	private static class_2561 powerName(class_2960 id) {
		return class_2561.method_43471("power." + id.method_12836() + "." + id.method_12832());
	}
}
