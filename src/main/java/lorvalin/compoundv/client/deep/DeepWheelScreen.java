/*
 * Shows a four-wedge radial menu for the Deep power and turns the wedge under the cursor into a
 * command when the wheel key or button is released. The screen opens already listening for that
 * release: each tick checks whether the key is still physically held, and the key and mouse
 * release handlers also watch for it. Any of these paths, or an input lock, ends the screen
 * through one finish path guarded by a flag, so at most one command goes out per opening. The
 * cancel wedge and the inner circle send nothing and only close the screen.
 */
package lorvalin.compoundv.client.deep;

import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.ui.CompoundUiStyle;
import lorvalin.compoundv.client.ui.TotkRadialWheelRenderer;
import lorvalin.compoundv.client.uncontrolled.UncontrolledActivationClient;
import lorvalin.compoundv.deep.DeepCommand;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class DeepWheelScreen extends class_437 {
	/**
	 * Wedges are drawn and hit-tested in this array's order, not in the enum's declaration order.
	 */
	private static final Selection[] WEDGES = {Selection.RALLY, Selection.FIGHT, Selection.CANCEL, Selection.DISMISS};
	private static final int TEXT = 0xFFF4EBDD;
	private static final int MUTED = 0xFFB9C0B4;

	/**
	 * Start time for the open animation in render.
	 */
	private final long openedAt = class_156.method_658();
	/**
	 * Set by whichever of finishSelection or cancelSelection runs first, so later calls do
	 * nothing.
	 */
	private boolean finished;

	public DeepWheelScreen() {
		super(class_2561.method_43471("power.compoundv.the_deep"));
	}

	@Override
	public void method_25393() {
		// The tick check also catches a release that never arrives as a release event, and an
		// input lock closes the wheel without sending anything.
		if (UncontrolledActivationClient.isInputLocked()) {
			cancelSelection();
		} else if (!PowerKeyBindings.isAbilityOnePhysicallyPressed()) {
			finishSelection();
		}
	}

	@Override
	public boolean method_16803(int keyCode, int scanCode, int modifiers) {
		// Swallow all key releases; only releasing the wheel key selects and closes.
		if (PowerKeyBindings.matchesAbilityOneKey(keyCode, scanCode)) {
			finishSelection();
		}
		return true;
	}

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		// Consume all mouse releases; only releasing the wheel button selects and closes.
		if (PowerKeyBindings.matchesAbilityOneMouse(button)) {
			finishSelection();
		}
		return true;
	}

	@Override
	public boolean method_25421() {
		// The wheel never pauses the game.
		return false;
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		method_25420(context);
		context.method_25294(0, 0, field_22789, field_22790, CompoundUiStyle.SCREEN_VEIL);
		float age = (class_156.method_658() - openedAt) / 1000f;
		// Grows from 0.72 to 1.0 over 0.16 seconds: at 0.08 s, clamp gives 0.5, ease gives 0.75,
		// and scale is 0.72 + 0.21 = 0.93.
		float scale = 0.72f + 0.28f * ease(clamp(age / 0.16f));
		int cx = field_22789 / 2;
		int cy = field_22790 / 2;
		Selection selected = selection(mouseX, mouseY);
		// Translate, scale, then translate back so the wheel scales about its centre. The matching
		// pop comes before super.method_25394 so the widgets drawn there stay unscaled.
		context.method_51448().method_22903();
		context.method_51448().method_46416(cx, cy, 0f);
		context.method_51448().method_22905(scale, scale, 1f);
		context.method_51448().method_46416(-cx, -cy, 0f);

		for (int i = 0; i < WEDGES.length; i++) {
			drawWedge(context, cx, cy, i, WEDGES[i], selected);
		}

		TotkRadialWheelRenderer.drawPointer(context, cx, cy, mouseX, mouseY, WEDGES.length);

		// Power name above the wheel, selected option's label below it.
		int captionOffset = (int) Math.ceil(TotkRadialWheelRenderer.outerRadius(WEDGES.length)) + 14;
		context.method_27534(field_22793, class_2561.method_43471("power.compoundv.the_deep"), cx, cy - captionOffset, MUTED);
		context.method_27534(field_22793, label(selected), cx, cy + captionOffset - 3, TEXT);
		context.method_51448().method_22909();

		super.method_25394(context, mouseX, mouseY, delta);
	}

	private void drawWedge(class_332 context, int cx, int cy, int index, Selection wedge, Selection selected) {
		TotkRadialWheelRenderer.drawWedge(
				context,
				field_22793,
				cx,
				cy,
				TotkRadialWheelRenderer.wedgeStartAngle(index, WEDGES.length),
				TotkRadialWheelRenderer.wedgeEndAngle(index, WEDGES.length),
				WEDGES.length,
				wedge == selected,
				label(wedge),
				null
		);
	}

	private Selection selection(double mouseX, double mouseY) {
		double dx = mouseX - field_22789 / 2.0;
		double dy = mouseY - field_22790 / 2.0;
		double distance = Math.sqrt(dx * dx + dy * dy);
		// A cursor resting in the middle therefore cancels instead of choosing the nearest wedge.
		if (distance < TotkRadialWheelRenderer.innerRadius(WEDGES.length)) {
			// The area inside the inner radius counts as cancel.
			return Selection.CANCEL;
		}
		return WEDGES[TotkRadialWheelRenderer.selectedIndex(mouseX, mouseY, field_22789 / 2.0, field_22790 / 2.0, WEDGES.length)];
	}

	private static class_2561 label(Selection selection) {
		// Builds the translation key from the lowercased enum name, for example
		// wheel.compoundv.deep.rally.
		return class_2561.method_43471("wheel.compoundv.deep." + selection.name().toLowerCase());
	}

	private void finishSelection() {
		if (finished) {
			return;
		}
		finished = true;
		// The live cursor position is read here instead of a passed-in one. It is scaled into
		// screen units by multiplying by field_22789 or field_22790 and dividing by the matching
		// window dimension, for example 960 * 480 / 1920 = 240.
		Selection selected = selection(
				field_22787.field_1729.method_1603() * field_22789 / field_22787.method_22683().method_4480(),
				field_22787.field_1729.method_1604() * field_22790 / field_22787.method_22683().method_4507()
		);
		// CANCEL falls through every branch, so it only closes the screen.
		if (selected == Selection.RALLY) {
			DeepClient.sendCommand(DeepCommand.RALLY);
		} else if (selected == Selection.FIGHT) {
			DeepClient.sendCommand(DeepCommand.FIGHT);
		} else if (selected == Selection.DISMISS) {
			DeepClient.sendCommand(DeepCommand.DISMISS);
		}
		method_25419();
	}

	private void cancelSelection() {
		if (finished) {
			return;
		}
		finished = true;
		method_25419();
	}

	private static float clamp(float value) {
		return Math.max(0f, Math.min(1f, value));
	}

	private static float ease(float value) {
		return 1f - (1f - value) * (1f - value);
	}

	@Environment(EnvType.CLIENT)
	private enum Selection {
		RALLY, FIGHT, DISMISS, CANCEL
	}
}
