/*
 * Runs an editor screen for arranging HUD elements. The left side shows a scaled workspace: a copy
 * of the last rendered frame, a grid, guides at the thirds, and every registered element drawn by
 * its preview renderer from the layout in HudLayoutStore. The right side holds an inspector with
 * one row per element, eye and lock toggles, and the control buttons. Pointer input in the
 * workspace is mapped to logical coordinates through EditorTransform. A press selects an element
 * and may start a drag or corner resize, each move rebuilds the layout from the snapshot taken at
 * the press, and the release saves it. Preview mode hides every decoration and button until a
 * click, Escape or P brings the editor back.
 */
package lorvalin.compoundv.client.hud;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_276;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_6367;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL30;

@Environment(EnvType.CLIENT)
public final class CompoundHudEditorScreen extends class_437 {
	/**
	 * Inspector width target in physical pixels; it is divided by the GUI scale factor and clamped to the screen.
	 */
	private static final int TARGET_INSPECTOR_PHYSICAL_WIDTH = 260;
	/**
	 * Bounds used by inspectorWidth to clamp the width. When the screen is narrow, the maximum can
	 * fall below 118, and the minimum then drops to that maximum.
	 */
	private static final int MIN_INSPECTOR_WIDTH = 118;
	private static final int MAX_INSPECTOR_WIDTH = 260;
	/**
	 * Space kept around the workspace: a margin left and right, and bands above and below for the
	 * preview, done and reset buttons. editorTransform fits the scaled screen inside what remains.
	 */
	private static final int WORKSPACE_MARGIN = 8;
	private static final int WORKSPACE_TOP_CONTROLS = 28;
	private static final int WORKSPACE_BOTTOM_CONTROLS = 28;
	/**
	 * Inspector rows start at y 36 and repeat every ROW_HEIGHT + ROW_GAP = 20 units. rowBounds,
	 * elementListBottom and the click handling all depend on this pitch.
	 */
	private static final int ROW_HEIGHT = 18;
	private static final int ROW_GAP = 2;
	/**
	 * Resize handles are squares of this size centred on the element's corners, in logical units.
	 * A value of 8 reaches 4 units to each side of the corner.
	 */
	private static final int HANDLE_SIZE = 8;
	/**
	 * Arrow keys move the selection by 1 logical unit, or by this amount when method_25442 returns
	 * true.
	 */
	private static final int SHIFT_NUDGE = 10;
	/**
	 * Grid steps cycled by the snap button. The 0 entry turns both grid and magnetic snapping off.
	 */
	private static final int[] SNAP_STEPS = {0, 2, 4, 8};

	/**
	 * Screen restored by method_25419 when the editor closes.
	 */
	private final class_437 parent;
	/**
	 * Every button made in method_25426. They are shown and hidden together by mode, and any
	 * visible one gets a press before the workspace hit-tests it.
	 */
	private final List<class_4185> arrangeWidgets = new ArrayList<>();
	/**
	 * Element shown as selected and edited by the mode, reset and arrow-key actions. Every reader
	 * checks it for null.
	 */
	private class_2960 selectedId = HudElementRegistry.RESOURCE_BAR;
	private EditorMode mode = EditorMode.ARRANGE;
	/**
	 * Index into SNAP_STEPS. It starts at 1, which is a 2-unit grid.
	 */
	private int snapIndex = 1;

	private class_4185 chargeModeButton;
	private class_4185 snapButton;
	private class_4185 previewButton;
	private class_4185 resetSelectedButton;
	private class_4185 resetAllButton;
	private class_4185 doneButton;

	/**
	 * State of the drag or resize in progress. beginInteraction sets it, and release or a mode
	 * change clears it. Moves always rebuild the layout from these start values rather than adding
	 * up per-event deltas, so rounding never accumulates.
	 */
	private Interaction interaction = Interaction.NONE;
	private ResizeHandle resizeHandle;
	/**
	 * Pointer position in logical units at the moment the interaction began.
	 */
	private double interactionLogicalX;
	private double interactionLogicalY;
	/**
	 * Layout snapshot taken at the press, and its bounds in logical pixels as derived by bounds().
	 */
	private HudElementLayout interactionStart;
	private HudElementDefinition.Bounds interactionStartBounds;
	/**
	 * Time from class_156.method_658 of the last mode switch. drawPreviewHint measures the hint
	 * fade from it.
	 */
	private long modeChangedAt;
	/**
	 * Copy of the source framebuffer's colour. It is made lazily, resized when the source size
	 * changes and released in method_25432.
	 */
	private class_6367 worldPreviewFramebuffer;

	/**
	 * Uses the translation key that drawInspector also shows as the panel title.
	 */
	public CompoundHudEditorScreen(class_437 parent) {
		super(class_2561.method_43471("screen.compoundv.hud_editor"));
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		// Clears the list first so that building the buttons again leaves no stale entries behind.
		this.arrangeWidgets.clear();

		// Buttons are built with y 0 and placeholder sizes. refreshButtons, at the end of this
		// method, moves each one to its real spot through layoutControlButtons.
		int panelX = this.inspectorX();
		int buttonX = panelX + 6;
		int buttonWidth = Math.max(30, this.inspectorWidth() - 12);
		int buttonHeight = 18;

		// Cycles the mode of the selected element. Charge progress toggles between SIMPLE_BAR and
		// CURVED, and any mode other than CURVED goes to CURVED. The resource bar delegates to
		// ResourceHud.switchBarMode, resource text toggles between its two text modes, and ability
		// controls steps to next(). Other ids change nothing.
		this.chargeModeButton = this.addArrangeWidget(class_4185.method_46430(class_2561.method_43473(), button -> {
			HudElementLayout selectedLayout = this.selectedId == null ? null : HudLayoutStore.get(this.selectedId);
			if (selectedLayout != null && HudElementRegistry.CHARGE_PROGRESS.equals(this.selectedId)) {
				ChargeProgressMode nextMode = selectedLayout.chargeMode() == ChargeProgressMode.CURVED
						? ChargeProgressMode.SIMPLE_BAR
						: ChargeProgressMode.CURVED;
				// These updates pass true as the last argument. Drag moves pass false and only
				// call HudLayoutStore.save on release.
				HudLayoutStore.update(this.selectedId, selectedLayout.withChargeMode(nextMode), true);
			} else if (selectedLayout != null && HudElementRegistry.RESOURCE_BAR.equals(this.selectedId)) {
				HudLayoutStore.update(this.selectedId, ResourceHud.switchBarMode(selectedLayout), true);
			} else if (selectedLayout != null && HudElementRegistry.RESOURCE_TEXT.equals(this.selectedId)) {
				ResourceTextMode nextMode = selectedLayout.resourceTextMode() == ResourceTextMode.NAME_AND_VALUE
						? ResourceTextMode.VALUE_ONLY
						: ResourceTextMode.NAME_AND_VALUE;
				HudLayoutStore.update(this.selectedId, selectedLayout.withResourceTextMode(nextMode), true);
			} else if (selectedLayout != null && HudElementRegistry.ABILITY_CONTROLS.equals(this.selectedId)) {
				HudLayoutStore.update(this.selectedId, selectedLayout.withAbilityHudMode(selectedLayout.abilityHudMode().next()), true);
			}
			// Relabels the button and relayouts the controls, because the mode text and button
			// visibility depend on the new layout.
			this.refreshButtons();
		}).method_46434(buttonX, 0, buttonWidth, buttonHeight).method_46431());
		this.snapButton = this.addArrangeWidget(class_4185.method_46430(class_2561.method_43473(), button -> {
			// Wraps through the steps: index 1 → 2 → 3 → 0 → 1, which gives 2, 4, 8, off, then 2
			// again.
			this.snapIndex = (this.snapIndex + 1) % SNAP_STEPS.length;
			this.refreshButtons();
		}).method_46434(buttonX, 0, buttonWidth, buttonHeight).method_46431());
		this.previewButton = this.addArrangeWidget(class_4185.method_46430(
						class_2561.method_43471("button.compoundv.hud_preview"),
						button -> this.setMode(EditorMode.PREVIEW))
				.method_46434(buttonX, 0, buttonWidth, buttonHeight)
				.method_46431());
		this.resetSelectedButton = this.addArrangeWidget(class_4185.method_46430(
						class_2561.method_43471("button.compoundv.hud_reset_selected"),
						button -> {
							// The button is also disabled without a selection, but the null check
							// keeps a stray press harmless.
							if (this.selectedId != null) {
								HudLayoutStore.reset(this.selectedId);
								this.refreshButtons();
							}
						})
				.method_46434(buttonX, 0, buttonWidth, buttonHeight)
				.method_46431());
		this.resetAllButton = this.addArrangeWidget(class_4185.method_46430(
						class_2561.method_43471("button.compoundv.hud_reset_all"),
						button -> {
							HudLayoutStore.resetAll();
							this.refreshButtons();
						})
				.method_46434(buttonX, 0, buttonWidth, buttonHeight)
				.method_46431());
		// Closes through method_25419, so the layouts are saved before the parent screen returns.
		this.doneButton = this.addArrangeWidget(class_4185.method_46430(
						class_2561.method_43471("button.compoundv.hud_done"),
						button -> this.method_25419())
				.method_46434(buttonX, 0, buttonWidth, buttonHeight)
				.method_46431());

		this.refreshButtons();
		this.updateWidgetVisibility();
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		// In preview, elements are drawn straight in screen space with no outlines. Then come the
		// inherited drawing, whose buttons are hidden in this mode, and the fading hint.
		if (this.mode == EditorMode.PREVIEW) {
			this.renderElements(context, delta, false);
			super.method_25394(context, mouseX, mouseY, delta);
			this.drawPreviewHint(context);
			return;
		}

		EditorTransform transform = this.editorTransform();
		// Capture runs before any of this screen's own drawing, so the copy holds only what was
		// already rendered.
		this.captureWorldFrame();
		this.drawWorkspaceBackdrop(context, transform);

		// The backdrop above goes through the context, while drawCapturedWorld submits its own
		// vertex buffer, so method_51452 sits between the two.
		context.method_51452();
		this.drawCapturedWorld(context, transform);
		// Dims the copied frame with a translucent black layer (alpha 0x26) so the grid and
		// outlines stand out.
		context.method_25294(transform.x(), transform.y(), transform.right(), transform.bottom(), 0x26000000);
		// Bounds later drawing to the workspace rectangle; method_44380 at the end ends that
		// bound. Grid lines and elements past the screen edge are cut off at the workspace border.
		context.method_44379(transform.x(), transform.y(), transform.right(), transform.bottom());
		// Translate then scale, so everything up to the pop is drawn in logical screen units. A
		// logical x maps to transform.x + x * scale, which is the inverse of toLogicalX.
		context.method_51448().method_22903();
		context.method_51448().method_46416(transform.x(), transform.y(), 0.0F);
		context.method_51448().method_22905((float) transform.scale(), (float) transform.scale(), 1.0F);
		this.drawGrid(context);
		this.drawRuleOfThirdsGuides(context);
		this.renderElements(context, delta, true);
		context.method_51448().method_22909();
		// Drawn after the pop, in screen pixels, with a size worked out from the transform's
		// scale.
		this.drawEditorCrosshair(context, transform);
		context.method_44380();

		this.drawWorkspaceLabel(context, transform);
		this.drawInspector(context, mouseX, mouseY);
		super.method_25394(context, mouseX, mouseY, delta);
	}

	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		// In preview, a press with any button only returns to arrange mode.
		if (this.mode == EditorMode.PREVIEW) {
			this.setMode(EditorMode.ARRANGE);
			return true;
		}

		if (button != 0) {
			return super.method_25402(mouseX, mouseY, button);
		}

		// Visible buttons take the press before any selection logic, even where they overlap the
		// workspace.
		for (class_4185 widget : this.arrangeWidgets) {
			if (widget.field_22764 && widget.method_25405(mouseX, mouseY)) {
				return super.method_25402(mouseX, mouseY, button);
			}
		}

		// Presses in the inspector either hit a row or fall through to the inherited handling.
		// They never reach the workspace.
		if (mouseX >= this.inspectorX()) {
			if (this.handleInspectorClick(mouseX, mouseY)) {
				return true;
			}
			return super.method_25402(mouseX, mouseY, button);
		}

		EditorTransform transform = this.editorTransform();
		if (!transform.contains(mouseX, mouseY)) {
			return true;
		}

		double logicalX = transform.toLogicalX(mouseX);
		double logicalY = transform.toLogicalY(mouseY);
		HudElementLayout selectedLayout = this.selectedId == null ? null : HudLayoutStore.get(this.selectedId);
		// Handles of the selected, visible and unlocked element are tested before any element
		// body. That keeps a corner usable even where it overhangs another element.
		if (selectedLayout != null && selectedLayout.visible() && !selectedLayout.locked()) {
			HudElementDefinition.Bounds selectedBounds = this.bounds(this.selectedId, selectedLayout);
			ResizeHandle handle = this.handleAt(selectedBounds, logicalX, logicalY);
			if (handle != null) {
				this.beginInteraction(Interaction.RESIZE, handle, logicalX, logicalY, selectedLayout);
				return true;
			}
		}

		// Any hit selects the element, locked ones included. A drag starts only when the element
		// is unlocked.
		class_2960 hit = this.elementAt(logicalX, logicalY);
		if (hit != null) {
			this.selectedId = hit;
			this.refreshButtons();
			HudElementLayout layout = HudLayoutStore.get(hit);
			if (layout != null && !layout.locked()) {
				this.beginInteraction(Interaction.DRAG, null, logicalX, logicalY, layout);
			}
		}

		// Clicks inside the workspace are always consumed.
		return true;
	}

	@Override
	public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
		// Moves are ignored unless the primary button drags during an active arrange interaction.
		// interactionStart is null whenever no interaction is active.
		if (button != 0 || this.mode != EditorMode.ARRANGE || this.interaction == Interaction.NONE || this.selectedId == null || this.interactionStart == null) {
			return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
		}

		EditorTransform transform = this.editorTransform();
		double logicalX = transform.toLogicalX(mouseX);
		double logicalY = transform.toLogicalY(mouseY);
		// A RESIZE interaction always carries a non-null handle, since it starts only after
		// handleAt returned one. DRAG passes null but never reaches resizeLayout.
		HudElementLayout changed = this.interaction == Interaction.DRAG
				? this.dragLayout(logicalX, logicalY)
				: this.resizeLayout(logicalX, logicalY);
		// Passes false while moving. The release handler makes the single HudLayoutStore.save
		// call.
		HudLayoutStore.update(this.selectedId, changed, false);
		return true;
	}

	@Override
	public boolean method_25406(double mouseX, double mouseY, int button) {
		// Ends the interaction and saves only when one is active. Other releases go to the
		// inherited handler.
		if (button == 0 && this.interaction != Interaction.NONE) {
			this.interaction = Interaction.NONE;
			this.resizeHandle = null;
			this.interactionStart = null;
			this.interactionStartBounds = null;
			HudLayoutStore.save();
			return true;
		}

		return super.method_25406(mouseX, mouseY, button);
	}

	@Override
	public boolean method_25404(int keyCode, int scanCode, int modifiers) {
		// In preview every key is consumed, and only Escape or P returns to arranging.
		if (this.mode == EditorMode.PREVIEW) {
			if (keyCode == GLFW.GLFW_KEY_ESCAPE || keyCode == GLFW.GLFW_KEY_P) {
				this.setMode(EditorMode.ARRANGE);
			}
			return true;
		}

		if (keyCode == GLFW.GLFW_KEY_P) {
			this.setMode(EditorMode.PREVIEW);
			return true;
		}
		// Escape closes through method_25419, which saves first.
		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			this.method_25419();
			return true;
		}

		// Arrow keys are consumed whenever something is selected, even when the element is locked
		// and nothing moves.
		if (this.selectedId != null && isArrowKey(keyCode)) {
			HudElementLayout layout = HudLayoutStore.get(this.selectedId);
			if (layout != null && !layout.locked()) {
				int amount = method_25442() ? SHIFT_NUDGE : 1;
				// Layouts hold fractions of field_22789 and field_22790, so one logical unit is 1
				// / field_22789. With field_22789 = 480, a shifted right arrow adds 10 / 480 ≈
				// 0.0208 to x. Nudges skip grid and magnetic snapping and do no clamping.
				double dx = keyCode == GLFW.GLFW_KEY_LEFT ? (double) -amount / this.field_22789
						: keyCode == GLFW.GLFW_KEY_RIGHT ? (double) amount / this.field_22789
						: 0.0;
				double dy = keyCode == GLFW.GLFW_KEY_UP ? (double) -amount / this.field_22790
						: keyCode == GLFW.GLFW_KEY_DOWN ? (double) amount / this.field_22790
						: 0.0;
				// Only position changes; width and height are passed through unchanged.
				HudLayoutStore.update(this.selectedId, layout.withBounds(layout.x() + dx, layout.y() + dy, layout.width(), layout.height()), true);
			}
			return true;
		}

		return super.method_25404(keyCode, scanCode, modifiers);
	}

	@Override
	public void method_25393() {
		// After the inherited step, ten entries of field_1690 are forced to false through
		// method_23481 on every call. Nothing is reset while field_22787 is null.
		super.method_25393();
		if (this.field_22787 == null) {
			return;
		}
		this.field_22787.field_1690.field_1894.method_23481(false);
		this.field_22787.field_1690.field_1881.method_23481(false);
		this.field_22787.field_1690.field_1913.method_23481(false);
		this.field_22787.field_1690.field_1849.method_23481(false);
		this.field_22787.field_1690.field_1903.method_23481(false);
		this.field_22787.field_1690.field_1832.method_23481(false);
		this.field_22787.field_1690.field_1867.method_23481(false);
		this.field_22787.field_1690.field_1886.method_23481(false);
		this.field_22787.field_1690.field_1904.method_23481(false);
		this.field_22787.field_1690.field_1871.method_23481(false);
	}

	@Override
	public void method_25419() {
		// Saves before switching so that edits made with update(..., false) are persisted.
		HudLayoutStore.save();
		if (this.field_22787 != null) {
			this.field_22787.method_1507(this.parent);
		}
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	@Override
	public void method_25432() {
		super.method_25432();
		// Nulls the field after releasing it, so a later captureWorldFrame makes a new copy.
		if (this.worldPreviewFramebuffer != null) {
			this.worldPreviewFramebuffer.method_1238();
			this.worldPreviewFramebuffer = null;
		}
	}

	/**
	 * Tracks the button for mode visibility and press priority, and also registers it through
	 * method_37063.
	 */
	private class_4185 addArrangeWidget(class_4185 widget) {
		this.arrangeWidgets.add(widget);
		return this.method_37063(widget);
	}

	/**
	 * Switching to the current mode does nothing. Otherwise a half-finished drag is saved, all
	 * interaction state is dropped so no drag continues across modes, and the fade timer restarts.
	 */
	private void setMode(EditorMode newMode) {
		if (this.mode == newMode) {
			return;
		}
		if (this.interaction != Interaction.NONE) {
			HudLayoutStore.save();
		}
		this.interaction = Interaction.NONE;
		this.interactionStart = null;
		this.interactionStartBounds = null;
		this.resizeHandle = null;
		this.mode = newMode;
		this.modeChangedAt = class_156.method_658();
		this.updateWidgetVisibility();
	}

	/**
	 * field_22764 and field_22763 are both set from the arrange flag. The mode button also
	 * requires an element that has a mode control. The reset-selected button stays shown but is
	 * enabled only while something is selected.
	 */
	private void updateWidgetVisibility() {
		boolean visible = this.mode == EditorMode.ARRANGE;
		for (class_4185 widget : this.arrangeWidgets) {
			widget.field_22764 = visible;
			widget.field_22763 = visible;
		}
		if (this.chargeModeButton != null) {
			boolean modeSelected = hasModeControl(this.selectedId);
			this.chargeModeButton.field_22764 = visible && modeSelected;
			this.chargeModeButton.field_22763 = visible && modeSelected;
		}
		if (this.resetSelectedButton != null) {
			this.resetSelectedButton.field_22763 = visible && this.selectedId != null;
		}
	}

	/**
	 * Snapshots the pointer, the layout and its derived bounds. dragLayout and resizeLayout read
	 * only these values, so this must run before any move is handled.
	 */
	private void beginInteraction(Interaction newInteraction, ResizeHandle handle, double logicalX, double logicalY, HudElementLayout start) {
		this.interaction = newInteraction;
		this.resizeHandle = handle;
		this.interactionLogicalX = logicalX;
		this.interactionLogicalY = logicalY;
		this.interactionStart = start;
		this.interactionStartBounds = this.selectedId == null ? null : this.bounds(this.selectedId, start);
	}

	/**
	 * Moves the start bounds by the pointer's travel since the press, with the size fixed.
	 * Example: start x 100 and pointer 150 → 163 gives left 113. A 2-unit grid then rounds it to
	 * 114 before magnetic alignment.
	 */
	private HudElementLayout dragLayout(double logicalX, double logicalY) {
		if (this.interactionStartBounds == null) {
			return this.interactionStart;
		}

		double left = this.interactionStartBounds.x() + logicalX - this.interactionLogicalX;
		double top = this.interactionStartBounds.y() + logicalY - this.interactionLogicalY;
		left = this.snapDraggedCoordinate(left, this.interactionStartBounds.width(), this.field_22789);
		top = this.snapDraggedCoordinate(top, this.interactionStartBounds.height(), this.field_22790);

		HudElementDefinition.Bounds changedBounds = new HudElementDefinition.Bounds(
				(int) Math.round(left),
				(int) Math.round(top),
				this.interactionStartBounds.width(),
				this.interactionStartBounds.height()
		);
		// Charge progress gets its layout from the rounded integer bounds through
		// ChargeProgressHud.layoutFromBounds. Other elements store the unrounded left and top as
		// fractions of field_22789 and field_22790.
		if (HudElementRegistry.CHARGE_PROGRESS.equals(this.selectedId)) {
			return ChargeProgressHud.layoutFromBounds(this.interactionStart, changedBounds, this.field_22789, this.field_22790);
		}
		return this.interactionStart.withBounds(left / this.field_22789, top / this.field_22790, (double) this.interactionStartBounds.width() / this.field_22789, (double) this.interactionStartBounds.height() / this.field_22790);
	}

	/**
	 * The grabbed corner follows the pointer while the opposite corner stays where it was at the
	 * press. With snapping on, the pointer is rounded to the grid and then pulled to the nearest
	 * screen target, not to the element's own edges.
	 */
	private HudElementLayout resizeLayout(double logicalX, double logicalY) {
		if (this.interactionStartBounds == null) {
			return this.interactionStart;
		}

		double left = this.interactionStartBounds.x();
		double top = this.interactionStartBounds.y();
		double right = this.interactionStartBounds.right();
		double bottom = this.interactionStartBounds.bottom();
		double pointerX = logicalX;
		double pointerY = logicalY;
		if (this.snapStep() > 0) {
			pointerX = this.snapGuideCoordinate(logicalX, this.field_22789);
			pointerY = this.snapGuideCoordinate(logicalY, this.field_22790);
		}

		if (this.resizeHandle.west) {
			left = pointerX;
		} else {
			right = pointerX;
		}
		if (this.resizeHandle.north) {
			top = pointerY;
		} else {
			bottom = pointerY;
		}

		// Defaults are 24 by 16. Charge progress uses 24 by 3 as a simple bar and 8 by 24
		// otherwise. The resource bar uses 16 by 3 when horizontal and 3 by 16 otherwise.
		double minimumWidth = 24.0;
		double minimumHeight = 16.0;
		if (HudElementRegistry.CHARGE_PROGRESS.equals(this.selectedId)) {
			// Minimum sizes follow the element's current orientation.
			minimumWidth = this.interactionStart.chargeMode() == ChargeProgressMode.SIMPLE_BAR ? 24.0 : 8.0;
			minimumHeight = this.interactionStart.chargeMode() == ChargeProgressMode.SIMPLE_BAR ? 3.0 : 24.0;
		} else if (HudElementRegistry.RESOURCE_BAR.equals(this.selectedId)) {
			minimumWidth = this.interactionStart.resourceBarMode() == ResourceBarMode.HORIZONTAL ? 16.0 : 3.0;
			minimumHeight = this.interactionStart.resourceBarMode() == ResourceBarMode.HORIZONTAL ? 3.0 : 16.0;
		}
		// The edge being dragged is pushed back, never the fixed edge, so dragging past the
		// opposite side stops at the minimum instead of flipping. Example: south-east handle, left
		// 100, pointer at 90 → width −10 < 24 → right becomes 124.
		if (right - left < minimumWidth) {
			if (this.resizeHandle.west) {
				left = right - minimumWidth;
			} else {
				right = left + minimumWidth;
			}
		}
		if (bottom - top < minimumHeight) {
			if (this.resizeHandle.north) {
				top = bottom - minimumHeight;
			} else {
				bottom = top + minimumHeight;
			}
		}

		// Width and height are rounded and floored at 1, so the bounds handed to ChargeProgressHud
		// are never empty.
		HudElementDefinition.Bounds changedBounds = new HudElementDefinition.Bounds(
				(int) Math.round(left),
				(int) Math.round(top),
				Math.max(1, (int) Math.round(right - left)),
				Math.max(1, (int) Math.round(bottom - top))
		);
		if (HudElementRegistry.CHARGE_PROGRESS.equals(this.selectedId)) {
			return ChargeProgressHud.layoutFromBounds(this.interactionStart, changedBounds, this.field_22789, this.field_22790);
		}
		return this.interactionStart.withBounds(left / this.field_22789, top / this.field_22790, (right - left) / this.field_22789, (bottom - top) / this.field_22790);
	}

	private void renderElements(class_332 context, float delta, boolean decorated) {
		// Undecorated drawing keeps registry order with no outlines, labels or handles.
		if (!decorated) {
			for (HudElementDefinition definition : HudElementRegistry.definitions()) {
				this.renderElement(context, definition, false, false, delta, false);
			}
			return;
		}

		// Overlaps are computed once per frame. The selected element is drawn last so that it and
		// its handles sit on top.
		Set<class_2960> overlaps = this.findOverlaps();
		for (HudElementDefinition definition : HudElementRegistry.definitions()) {
			if (!definition.id().equals(this.selectedId)) {
				this.renderElement(context, definition, overlaps.contains(definition.id()), false, delta, true);
			}
		}
		HudElementDefinition selected = HudElementRegistry.get(this.selectedId);
		if (selected != null) {
			this.renderElement(context, selected, overlaps.contains(selected.id()), true, delta, true);
		}
	}

	private void renderElement(class_332 context, HudElementDefinition definition, boolean overlap, boolean selected, float delta, boolean decorated) {
		HudElementLayout layout = HudLayoutStore.get(definition.id());
		// A missing or hidden layout draws nothing and is not outlined.
		if (layout == null || !layout.visible()) {
			return;
		}

		HudElementDefinition.Bounds bounds = this.bounds(definition.id(), layout);
		// Each element draws its own preview into the same bounds used for hit-testing, so the
		// outline, handles and clickable area all line up.
		definition.previewRenderer().render(
				context,
				new HudElementDefinition.RenderContext(this.field_22787, delta, true, selected, layout),
				bounds
		);
		if (!decorated) {
			return;
		}

		// Red for any overlap wins over yellow for the selection, which wins over the default
		// cyan. The outline sits 2 units outside the bounds.
		int outline = overlap ? 0xFFFF4D5B : selected ? 0xFFFFFF55 : 0xAA66EEFF;
		HudElementRegistry.drawOutline(context, bounds.x() - 2, bounds.y() - 2, bounds.width() + 4, bounds.height() + 4, outline);
		if (layout.locked()) {
			String lockedLabel = "LOCKED";
			// Right-aligns the label 3 units inside the element's top-right corner.
			context.method_25303(this.field_22793, lockedLabel, bounds.right() - this.field_22793.method_1727(lockedLabel) - 3, bounds.y() + 3, 0xFFFFC857);
		}
		if (selected && !layout.locked()) {
			this.drawResizeHandles(context, bounds);
		}
	}

	/**
	 * Compares every pair of visible elements, which is quadratic in the element count. Both
	 * members of any intersecting pair go into the result, so one element overlapping two others
	 * flags all three.
	 */
	private Set<class_2960> findOverlaps() {
		Set<class_2960> result = new HashSet<>();
		List<HudElementDefinition> visible = new ArrayList<>();
		for (HudElementDefinition definition : HudElementRegistry.definitions()) {
			HudElementLayout layout = HudLayoutStore.get(definition.id());
			if (layout != null && layout.visible()) {
				visible.add(definition);
			}
		}
		for (int first = 0; first < visible.size(); first++) {
			HudElementDefinition a = visible.get(first);
			HudElementDefinition.Bounds aBounds = this.bounds(a.id(), HudLayoutStore.get(a.id()));
			for (int second = first + 1; second < visible.size(); second++) {
				HudElementDefinition b = visible.get(second);
				if (aBounds.intersects(this.bounds(b.id(), HudLayoutStore.get(b.id())))) {
					result.add(a.id());
					result.add(b.id());
				}
			}
		}
		return result;
	}

	private class_2960 elementAt(double logicalX, double logicalY) {
		HudElementLayout selectedLayout = this.selectedId == null ? null : HudLayoutStore.get(this.selectedId);
		// The selected element wins even when it is covered, so a selected element can be dragged
		// out of a stack.
		if (selectedLayout != null && selectedLayout.visible() && this.bounds(this.selectedId, selectedLayout).contains(logicalX, logicalY)) {
			return this.selectedId;
		}
		// Walks the registry backwards, so the element drawn last among the unselected ones, and
		// thus on top, is found first.
		List<HudElementDefinition> definitions = new ArrayList<>(HudElementRegistry.definitions());
		for (int index = definitions.size() - 1; index >= 0; index--) {
			HudElementDefinition definition = definitions.get(index);
			HudElementLayout layout = HudLayoutStore.get(definition.id());
			if (layout != null && layout.visible() && this.bounds(definition.id(), layout).contains(logicalX, logicalY)) {
				return definition.id();
			}
		}
		return null;
	}

	private void drawGrid(class_332 context) {
		// Lines follow the snap step, or every 4 units when snapping is off. Every fifth line is
		// brighter: with an 8-unit step, lines fall every 8 and the bright ones every 40.
		int spacing = Math.max(2, this.snapStep() == 0 ? 4 : this.snapStep());
		for (int x = 0; x <= this.field_22789; x += spacing) {
			int color = x % (spacing * 5) == 0 ? 0x334A5870 : 0x184A5870;
			context.method_25294(x, 0, x + 1, this.field_22790, color);
		}
		for (int y = 0; y <= this.field_22790; y += spacing) {
			int color = y % (spacing * 5) == 0 ? 0x334A5870 : 0x184A5870;
			context.method_25294(0, y, this.field_22789, y + 1, color);
		}
	}

	private void drawRuleOfThirdsGuides(class_332 context) {
		// Integer division. A field_22789 of 480 puts guides at 160 and 320, the same thirds that
		// snapTargets offers.
		int firstVertical = this.field_22789 / 3;
		int secondVertical = this.field_22789 * 2 / 3;
		int firstHorizontal = this.field_22790 / 3;
		int secondHorizontal = this.field_22790 * 2 / 3;

		this.drawGuideVertical(context, firstVertical);
		this.drawGuideVertical(context, secondVertical);
		this.drawGuideHorizontal(context, firstHorizontal);
		this.drawGuideHorizontal(context, secondHorizontal);
	}

	private void drawGuideVertical(class_332 context, int x) {
		// A dark 5-unit band with a 3-unit coloured core, both centred on the guide.
		context.method_25294(x - 2, 0, x + 3, this.field_22790, 0xA0000000);
		context.method_25294(x - 1, 0, x + 2, this.field_22790, 0xE6F1C83E);
	}

	private void drawGuideHorizontal(class_332 context, int y) {
		context.method_25294(0, y - 2, this.field_22789, y + 3, 0xA0000000);
		context.method_25294(0, y - 1, this.field_22789, y + 2, 0xE6F1C83E);
	}

	private void drawEditorCrosshair(class_332 context, EditorTransform transform) {
		int centerX = transform.x() + transform.width() / 2;
		int centerY = transform.y() + transform.height() / 2;
		// Size grows with the scale but never drops below 12. At scale 0.5, 12 × 0.5 = 6, which is
		// raised to 12, giving arm 6, gap 2 and thickness 2.
		int size = Math.max(12, Math.round(12.0F * (float) transform.scale()));
		int arm = Math.max(4, size / 2);
		int gap = Math.max(2, size / 5);
		int thickness = Math.max(2, size / 6);

		int shadow = 0xE6000000;
		int foreground = 0xFFF7F9FF;
		// Each shadow bar is one unit larger on every side than its foreground bar. Splitting the
		// thickness as thickness / 2 and (thickness + 1) / 2 keeps odd widths whole: a thickness
		// of 3 puts 1 unit left of the centre and 2 to the right.
		context.method_25294(centerX - thickness / 2 - 1, centerY - arm - 1, centerX + (thickness + 1) / 2 + 1, centerY - gap + 1, shadow);
		context.method_25294(centerX - thickness / 2 - 1, centerY + gap - 1, centerX + (thickness + 1) / 2 + 1, centerY + arm + 1, shadow);
		context.method_25294(centerX - arm - 1, centerY - thickness / 2 - 1, centerX - gap + 1, centerY + (thickness + 1) / 2 + 1, shadow);
		context.method_25294(centerX + gap - 1, centerY - thickness / 2 - 1, centerX + arm + 1, centerY + (thickness + 1) / 2 + 1, shadow);

		context.method_25294(centerX - thickness / 2, centerY - arm, centerX + (thickness + 1) / 2, centerY - gap, foreground);
		context.method_25294(centerX - thickness / 2, centerY + gap, centerX + (thickness + 1) / 2, centerY + arm, foreground);
		context.method_25294(centerX - arm, centerY - thickness / 2, centerX - gap, centerY + (thickness + 1) / 2, foreground);
		context.method_25294(centerX + gap, centerY - thickness / 2, centerX + arm, centerY + (thickness + 1) / 2, foreground);
	}

	private double snapDraggedCoordinate(double left, int size, int screenSize) {
		// With snapping off, the dragged position passes through unchanged. Otherwise it is
		// rounded to the grid and then aligned to screen targets.
		if (this.snapStep() == 0) {
			return left;
		}
		double snappedLeft = snap(left, this.snapStep());
		return this.snapAlignedBounds(snappedLeft, size, screenSize);
	}

	/**
	 * Reached only when the snap step is non-zero, because resizeLayout checks the step first.
	 */
	private double snapGuideCoordinate(double coordinate, int screenSize) {
		int step = this.snapStep();
		double snapped = snap(coordinate, step);
		return this.snapToNearestTarget(snapped, screenSize);
	}

	/**
	 * Tries the element's left edge, centre and right edge against each target and shifts left so
	 * the closest match lines up. Example with field_22789 = 480, left 114 and size 40: the right
	 * edge at 154 is 6 from the target 160, so it returns 120. Strict less-than lets an earlier
	 * candidate win ties.
	 */
	private double snapAlignedBounds(double left, int size, int screenSize) {
		double bestLeft = left;
		double bestDistance = this.magneticSnapDistance(left, screenSize);
		double center = left + size * 0.5;
		double right = left + size;

		for (double target : this.snapTargets(screenSize)) {
			for (double alignment : new double[] {left, center, right}) {
				double distance = Math.abs(alignment - target);
				if (distance < bestDistance) {
					bestDistance = distance;
					bestLeft = left + target - alignment;
				}
			}
		}
		return bestLeft;
	}

	/**
	 * Returns the closest target within the magnetic distance, or the coordinate unchanged when no
	 * target is that close.
	 */
	private double snapToNearestTarget(double coordinate, int screenSize) {
		double best = coordinate;
		double bestDistance = this.magneticSnapDistance(coordinate, screenSize);
		for (double target : this.snapTargets(screenSize)) {
			double distance = Math.abs(coordinate - target);
			if (distance < bestDistance) {
				best = target;
				bestDistance = distance;
			}
		}
		return best;
	}

	private double magneticSnapDistance(double coordinate, int screenSize) {
		// A constant that ignores both arguments. Being just above 8 lets a target exactly 8 units
		// away still pass the strict less-than tests.
		return 8.000001;
	}

	private double[] snapTargets(int screenSize) {
		// The two edges, the two thirds and the centre of the axis, in logical units.
		return new double[] {0.0, screenSize / 3.0, screenSize * 0.5, screenSize * 2.0 / 3.0, screenSize};
	}

	private void drawWorkspaceBackdrop(class_332 context, EditorTransform transform) {
		// Covers the whole screen with near-opaque black, then frames the workspace one unit
		// outside its rectangle.
		context.method_25294(0, 0, this.field_22789, this.field_22790, 0xE0000000);
		HudElementRegistry.drawOutline(context, transform.x() - 1, transform.y() - 1, transform.width() + 2, transform.height() + 2, 0xFF64708A);
	}

	private void captureWorldFrame() {
		if (this.field_22787 == null) {
			return;
		}

		// The raw GL calls below need the render thread's context.
		RenderSystem.assertOnRenderThread();
		class_276 source = this.field_22787.method_1522();
		// Skips the copy when there is no source framebuffer, when field_1476 is not positive, or
		// when the texture size is zero. The last copy, if any, is then shown again.
		if (source == null || source.field_1476 <= 0 || source.field_1482 <= 0 || source.field_1481 <= 0) {
			return;
		}

		this.ensureWorldPreviewFramebuffer(source.field_1482, source.field_1481);
		if (this.worldPreviewFramebuffer == null) {
			return;
		}

		// Copies colour only, unscaled, from the framebuffer named by the source's field_1476 into
		// the copy. The blit extents come from field_1480 and field_1477 on each side.
		GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.field_1476);
		GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, this.worldPreviewFramebuffer.field_1476);
		GL30.glBlitFramebuffer(
				0,
				0,
				source.field_1480,
				source.field_1477,
				0,
				0,
				this.worldPreviewFramebuffer.field_1480,
				this.worldPreviewFramebuffer.field_1477,
				GL30.GL_COLOR_BUFFER_BIT,
				GL30.GL_NEAREST
		);
		// The raw binds above left both the read and draw bindings on these framebuffers, so
		// method_1235(false) is called on the source afterwards.
		source.method_1235(false);
	}

	private void ensureWorldPreviewFramebuffer(int textureWidth, int textureHeight) {
		// The first call allocates the copy with linear filtering. Later calls reallocate through
		// method_1234 only when the source's texture size changes, and reapply the filter, which
		// has to be set again after reallocation.
		if (this.worldPreviewFramebuffer == null) {
			this.worldPreviewFramebuffer = new class_6367(textureWidth, textureHeight, false, class_310.field_1703);
			this.worldPreviewFramebuffer.method_1232(GL30.GL_LINEAR);
			return;
		}

		if (this.worldPreviewFramebuffer.field_1482 != textureWidth
				|| this.worldPreviewFramebuffer.field_1481 != textureHeight) {
			this.worldPreviewFramebuffer.method_1234(textureWidth, textureHeight, class_310.field_1703);
			this.worldPreviewFramebuffer.method_1232(GL30.GL_LINEAR);
		}
	}

	private void drawCapturedWorld(class_332 context, EditorTransform transform) {
		if (this.worldPreviewFramebuffer == null) {
			return;
		}

		// The UV limits are the ratio of the copied extent (field_1480, field_1477) to the texture
		// size (field_1482, field_1481), so only the filled part of the texture is sampled.
		float maximumU = (float) this.worldPreviewFramebuffer.field_1480 / this.worldPreviewFramebuffer.field_1482;
		float maximumV = (float) this.worldPreviewFramebuffer.field_1477 / this.worldPreviewFramebuffer.field_1481;
		Matrix4f matrix = context.method_51448().method_23760().method_23761();
		RenderSystem.setShader(class_757::method_34542);
		RenderSystem.setShaderTexture(0, this.worldPreviewFramebuffer.method_30277());
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		// Blending is off so the copy is drawn opaque. It is switched back on with the default
		// function afterwards, ready for the overlays.
		RenderSystem.disableBlend();
		class_287 buffer = class_289.method_1348().method_1349();
		buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1585);
		// The top vertices take V = maximumV and the bottom ones V = 0, because GL framebuffer
		// textures start at the bottom-left corner. Without this flip the copy would appear upside
		// down.
		buffer.method_22918(matrix, transform.x(), transform.y(), 0.0F).method_22913(0.0F, maximumV).method_1344();
		buffer.method_22918(matrix, transform.x(), transform.bottom(), 0.0F).method_22913(0.0F, 0.0F).method_1344();
		buffer.method_22918(matrix, transform.right(), transform.bottom(), 0.0F).method_22913(maximumU, 0.0F).method_1344();
		buffer.method_22918(matrix, transform.right(), transform.y(), 0.0F).method_22913(maximumU, maximumV).method_1344();
		class_286.method_43433(buffer.method_1326());
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
	}

	private void drawWorkspaceLabel(class_332 context, EditorTransform transform) {
		String label = class_2561.method_43471("hud.compoundv.editor.preview_label").getString();
		// Sits 12 units above the workspace, but never closer than 3 units to the top of the
		// screen.
		int y = Math.max(3, transform.y() - 12);
		context.method_25303(this.field_22793, label, transform.x() + 3, y, 0xFFD7E4FF);
	}

	private void drawInspector(class_332 context, int mouseX, int mouseY) {
		int x = this.inspectorX();
		int panelWidth = this.inspectorWidth();
		// Panel fill and a one-unit divider on its left edge. The lock icon reuses this fill
		// colour for its open gap.
		context.method_25294(x, 0, this.field_22789, this.field_22790, 0xEC0B0E1A);
		context.method_25294(x, 0, x + 1, this.field_22790, 0xFF64708A);
		context.method_27534(
				this.field_22793,
				class_2561.method_43471("screen.compoundv.hud_editor"),
				x + panelWidth / 2,
				8,
				0xFFFFFFFF
		);
		context.method_27535(this.field_22793, class_2561.method_43471("hud.compoundv.editor.elements"), x + 7, 23, 0xFF9DB5E8);

		// Rows are indexed in registry order. handleInspectorClick walks the same order through
		// rowBounds, so the drawn rows and the clickable rows always match.
		int index = 0;
		for (HudElementDefinition definition : HudElementRegistry.definitions()) {
			HudElementLayout layout = HudLayoutStore.get(definition.id());
			IntRect row = this.rowBounds(index++);
			boolean selected = definition.id().equals(this.selectedId);
			boolean hovered = row.contains(mouseX, mouseY);
			int background = selected ? 0xB0333564 : hovered ? 0x96303A50 : 0x6B171C29;
			context.method_25294(row.x(), row.y(), row.right(), row.bottom(), background);
			if (selected) {
				context.method_25294(row.x(), row.y(), row.x() + 2, row.bottom(), 0xFF8FB5FF);
			}
			// The rightmost 38 units of each row hold the eye and lock icons, the same zones
			// handleInspectorClick tests. Names are trimmed with method_27523 so they never run
			// into the icons.
			int textRight = row.right() - 38;
			String name = this.field_22793.method_27523(definition.displayName().getString(), Math.max(4, textRight - row.x() - 6));
			// A name is grayed only when its layout exists and is hidden.
			int textColor = (layout == null || layout.visible()) ? 0xFFE6EBF7 : 0xFF788093;
			context.method_25303(this.field_22793, name, row.x() + 5, row.y() + 5, textColor);
			this.drawEyeIcon(context, row.right() - 29, row.y() + row.height() / 2, layout != null && layout.visible());
			this.drawLockIcon(context, row.right() - 9, row.y() + row.height() / 2, layout != null && layout.locked());
		}

		this.drawSelectedDetails(context);
	}

	private void drawSelectedDetails(class_332 context) {
		// Details appear only when at least 45 units lie between the list bottom plus 10 and the
		// top of the snap button. Otherwise the section is skipped so it cannot overlap the
		// controls.
		int controlsTop = this.snapButton == null ? this.field_22790 : this.snapButton.method_46427();
		int y = this.elementListBottom() + 10;
		if (controlsTop - y < 45) {
			return;
		}

		context.method_27535(this.field_22793, class_2561.method_43471("hud.compoundv.editor.selected"), this.inspectorX() + 7, y, 0xFF9DB5E8);
		HudElementDefinition definition = HudElementRegistry.get(this.selectedId);
		HudElementLayout layout = this.selectedId == null ? null : HudLayoutStore.get(this.selectedId);
		if (definition == null || layout == null) {
			return;
		}

		y += 13;
		String name = this.field_22793.method_27523(definition.displayName().getString(), this.inspectorWidth() - 14);
		context.method_25303(this.field_22793, name, this.inspectorX() + 7, y, 0xFFFFFFFF);
		y += 13;
		// Turns the stored fractions into logical units. An x of 0.25 with field_22789 = 480 shows
		// as 120.
		int logicalX = (int) Math.round(layout.x() * this.field_22789);
		int logicalY = (int) Math.round(layout.y() * this.field_22790);
		int logicalWidth = (int) Math.round(layout.width() * this.field_22789);
		int logicalHeight = (int) Math.round(layout.height() * this.field_22790);
		// For charge progress, the position is still read from the layout fractions and labelled
		// as an anchor, while the size comes from the derived bounds.
		if (definition.id().equals(HudElementRegistry.CHARGE_PROGRESS)) {
			HudElementDefinition.Bounds derived = this.bounds(definition.id(), layout);
			logicalX = (int) Math.round(layout.x() * this.field_22789);
			logicalY = (int) Math.round(layout.y() * this.field_22790);
			logicalWidth = derived.width();
			logicalHeight = derived.height();
		}
		String positionKey = definition.id().equals(HudElementRegistry.CHARGE_PROGRESS)
				? "hud.compoundv.editor.anchor"
				: "hud.compoundv.editor.position";
		context.method_27535(
				this.field_22793,
				class_2561.method_43469(positionKey, logicalX, logicalY),
				this.inspectorX() + 7,
				y,
				0xFFBFC8D9
		);
		y += 11;
		context.method_27535(
				this.field_22793,
				class_2561.method_43469("hud.compoundv.editor.size", logicalWidth, logicalHeight),
				this.inspectorX() + 7,
				y,
				0xFFBFC8D9
		);
	}

	private boolean handleInspectorClick(double mouseX, double mouseY) {
		int index = 0;
		for (HudElementDefinition definition : HudElementRegistry.definitions()) {
			IntRect row = this.rowBounds(index++);
			// Any press inside a row selects that element, even when it also toggles an icon.
			if (!row.contains(mouseX, mouseY)) {
				continue;
			}

			class_2960 id = definition.id();
			HudElementLayout layout = HudLayoutStore.get(id);
			this.selectedId = id;
			// The band from right − 38 to right − 19 toggles visibility, and the last 19 units
			// toggle the lock. Presses elsewhere in the row only select.
			if (layout != null && mouseX >= row.right() - 38 && mouseX < row.right() - 19) {
				HudLayoutStore.update(id, layout.withVisible(!layout.visible()), true);
			} else if (layout != null && mouseX >= row.right() - 19) {
				HudLayoutStore.update(id, layout.withLocked(!layout.locked()), true);
			}
			this.refreshButtons();
			return true;
		}
		return false;
	}

	private void drawEyeIcon(class_332 context, int centerX, int centerY, boolean visible) {
		int color = visible ? 0xFFE6F3FF : 0xFF6E778A;
		// Draws the eye from filled one-pixel strips in logical units.
		context.method_25294(centerX - 5, centerY, centerX + 6, centerY + 1, color);
		context.method_25294(centerX - 3, centerY - 2, centerX + 4, centerY - 1, color);
		context.method_25294(centerX - 3, centerY + 2, centerX + 4, centerY + 3, color);
		context.method_25294(centerX - 1, centerY - 1, centerX + 2, centerY + 2, color);
		if (!visible) {
			// A hidden element gets a 9-pixel red diagonal, from (−4, +3) up to (+4, −5) relative
			// to the centre.
			for (int offset = -4; offset <= 4; offset++) {
				context.method_25294(centerX + offset, centerY - offset - 1, centerX + offset + 1, centerY - offset, 0xFFDA6574);
			}
		}
	}

	private void drawLockIcon(class_332 context, int centerX, int centerY, boolean locked) {
		int color = locked ? 0xFFFFC857 : 0xFF8B96AA;
		context.method_25294(centerX - 4, centerY - 1, centerX + 5, centerY + 5, color);
		context.method_25294(centerX - 3, centerY - 5, centerX - 2, centerY - 1, color);
		context.method_25294(centerX + 3, centerY - 5, centerX + 4, centerY - 1, color);
		context.method_25294(centerX - 2, centerY - 6, centerX + 4, centerY - 5, color);
		// When unlocked, part of the shackle is painted in the panel fill colour so the lock looks
		// open.
		if (!locked) {
			context.method_25294(centerX + 2, centerY - 6, centerX + 5, centerY - 4, 0xEC0B0E1A);
		}
	}

	private void drawPreviewHint(class_332 context) {
		long elapsed = class_156.method_658() - this.modeChangedAt;
		// Full opacity for the first 1000 units of elapsed time, then a linear fade over the next
		// 750. Example: elapsed 1375 → 375 / 750 = 0.5 → background alpha 75 and text alpha 128.
		float alpha = elapsed <= 1000L ? 1.0F : 1.0F - class_3532.method_15363((elapsed - 1000L) / 750.0F, 0.0F, 1.0F);
		if (alpha <= 0.0F) {
			return;
		}
		class_2561 hint = class_2561.method_43471("hud.compoundv.editor.preview_hint");
		int hintWidth = this.field_22793.method_27525(hint);
		// Centred horizontally, 22 units above the bottom of the screen.
		int x = (this.field_22789 - hintWidth) / 2;
		int y = this.field_22790 - 22;
		int backgroundAlpha = Math.round(150.0F * alpha);
		int textAlpha = Math.round(255.0F * alpha);
		context.method_25294(x - 6, y - 4, x + hintWidth + 6, y + 12, backgroundAlpha << 24);
		context.method_27535(this.field_22793, hint, x, y, (textAlpha << 24) | 0x00FFFFFF);
	}

	private void drawResizeHandles(class_332 context, HudElementDefinition.Bounds bounds) {
		for (ResizeHandle handle : ResizeHandle.values()) {
			HudElementDefinition.Bounds box = this.handleBounds(bounds, handle);
			context.method_25294(box.x(), box.y(), box.right(), box.bottom(), 0xFFFFFFFF);
			HudElementRegistry.drawOutline(context, box.x(), box.y(), box.width(), box.height(), 0xFF20283B);
		}
	}

	private ResizeHandle handleAt(HudElementDefinition.Bounds bounds, double logicalX, double logicalY) {
		// Handles are tested in enum order NW, NE, SW, SE. On an element small enough for the
		// squares to overlap, the earlier handle wins.
		for (ResizeHandle handle : ResizeHandle.values()) {
			if (this.handleBounds(bounds, handle).contains(logicalX, logicalY)) {
				return handle;
			}
		}
		return null;
	}

	private HudElementDefinition.Bounds handleBounds(HudElementDefinition.Bounds bounds, ResizeHandle handle) {
		// Centres the square on the corner picked by the handle's flags. Bounds with x 100 and
		// right 140 put the NW square at 96 to 104.
		int centerX = handle.west ? bounds.x() : bounds.right();
		int centerY = handle.north ? bounds.y() : bounds.bottom();
		return new HudElementDefinition.Bounds(centerX - HANDLE_SIZE / 2, centerY - HANDLE_SIZE / 2, HANDLE_SIZE, HANDLE_SIZE);
	}

	private HudElementDefinition.Bounds bounds(class_2960 id, HudElementLayout layout) {
		// The single route from a layout to logical bounds for drawing, hit-testing, snapping and
		// the inspector, so they all agree.
		return HudLayoutStore.toBounds(id, layout, this.field_22789, this.field_22790);
	}

	private void refreshButtons() {
		// Moves the buttons first, since their placement depends on whether the selection has a
		// mode control.
		this.layoutControlButtons();
		if (this.chargeModeButton != null) {
			HudElementLayout layout = this.selectedId == null ? null : HudLayoutStore.get(this.selectedId);
			String modeName;
			if (HudElementRegistry.RESOURCE_BAR.equals(this.selectedId)) {
				modeName = layout != null && layout.resourceBarMode() == ResourceBarMode.VERTICAL
						? class_2561.method_43471("hud.compoundv.resource_bar_mode.vertical").getString()
						: class_2561.method_43471("hud.compoundv.resource_bar_mode.horizontal").getString();
			} else if (HudElementRegistry.RESOURCE_TEXT.equals(this.selectedId)) {
				modeName = layout != null && layout.resourceTextMode() == ResourceTextMode.VALUE_ONLY
						? class_2561.method_43471("hud.compoundv.resource_text_mode.value_only").getString()
						: class_2561.method_43471("hud.compoundv.resource_text_mode.name_value").getString();
			} else if (HudElementRegistry.ABILITY_CONTROLS.equals(this.selectedId)) {
				AbilityHudMode mode = layout == null ? AbilityHudMode.COOLDOWN_CONTROLS : layout.abilityHudMode();
				modeName = switch (mode) {
					case COOLDOWN_ONLY -> class_2561.method_43471("hud.compoundv.ability_hud_mode.cooldown_only").getString();
					case COOLDOWN_CONTROLS -> class_2561.method_43471("hud.compoundv.ability_hud_mode.cooldown_controls").getString();
					case COOLDOWN_CONTROLS_FLIPPED -> class_2561.method_43471("hud.compoundv.ability_hud_mode.cooldown_controls_flipped").getString();
				};
			} else {
				modeName = layout == null
						? class_2561.method_43471("hud.compoundv.charge_mode.curved").getString()
						: switch (layout.chargeMode()) {
					case SIMPLE_BAR -> class_2561.method_43471("hud.compoundv.charge_mode.simple").getString();
					case CURVED_FLIPPED -> class_2561.method_43471("hud.compoundv.charge_mode.curved_flipped").getString();
					default -> class_2561.method_43471("hud.compoundv.charge_mode.curved").getString();
				};
			}
			this.chargeModeButton.method_25355(class_2561.method_43469("button.compoundv.hud_charge_mode", modeName));
		}
		if (this.snapButton != null) {
			// Shows the localized options.off text at step 0, otherwise the step as "N px".
			String value = this.snapStep() == 0 ? class_2561.method_43471("options.off").getString() : this.snapStep() + " px";
			this.snapButton.method_25355(class_2561.method_43469("button.compoundv.hud_snap_value", value));
		}
		if (this.resetSelectedButton != null) {
			this.resetSelectedButton.field_22763 = this.selectedId != null;
		}
		this.updateWidgetVisibility();
	}

	private void layoutControlButtons() {
		// Does nothing before method_25426 has built the buttons.
		if (this.snapButton == null) {
			return;
		}

		EditorTransform transform = this.editorTransform();
		boolean showMode = hasModeControl(this.selectedId);
		int inspectorButtonX = this.inspectorX() + 6;
		int inspectorButtonWidth = Math.max(30, this.inspectorWidth() - 12);
		// The mode button (when shown) and the snap button stack at the bottom of the inspector,
		// but never above the element list. Example: field_22790 = 270 and 4 elements give a list
		// bottom of 116, so the mode button sits at max(124, 228) = 228 and the snap button at
		// 248.
		int y = Math.max(this.elementListBottom() + 8, this.field_22790 - (showMode ? 42 : 22));
		if (showMode && this.chargeModeButton != null) {
			this.chargeModeButton.method_46421(inspectorButtonX);
			this.chargeModeButton.method_25358(inspectorButtonWidth);
			this.chargeModeButton.method_46419(y);
			y += 20;
		}
		this.snapButton.method_46421(inspectorButtonX);
		this.snapButton.method_25358(inspectorButtonWidth);
		this.snapButton.method_46419(y);

		// The preview button is centred 22 units above the workspace and is 110 to 160 wide.
		int previewWidth = Math.min(160, Math.max(110, transform.width() / 3));
		this.previewButton.method_25358(previewWidth);
		this.previewButton.method_46421(transform.x() + (transform.width() - previewWidth) / 2);
		this.previewButton.method_46419(Math.max(2, transform.y() - 22));

		// Done is placed at the workspace's left, and the two reset buttons are right-aligned with
		// a 4-unit gap, all 4 units below the workspace but kept at least 20 units above the
		// screen bottom.
		int bottomY = Math.min(this.field_22790 - 20, transform.bottom() + 4);
		int doneWidth = Math.min(120, Math.max(82, transform.width() / 4));
		this.doneButton.method_25358(doneWidth);
		this.doneButton.method_46421(transform.x());
		this.doneButton.method_46419(bottomY);

		int resetGap = 4;
		int resetWidth = Math.min(112, Math.max(78, (transform.width() - resetGap) / 4));
		this.resetAllButton.method_25358(resetWidth);
		this.resetAllButton.method_46421(transform.right() - resetWidth);
		this.resetAllButton.method_46419(bottomY);
		this.resetSelectedButton.method_25358(resetWidth);
		this.resetSelectedButton.method_46421(transform.right() - resetWidth * 2 - resetGap);
		this.resetSelectedButton.method_46419(bottomY);
	}

	/**
	 * The four ids that the mode button can change. It is shown only for these.
	 */
	private static boolean hasModeControl(class_2960 id) {
		return HudElementRegistry.CHARGE_PROGRESS.equals(id)
				|| HudElementRegistry.RESOURCE_BAR.equals(id)
				|| HudElementRegistry.RESOURCE_TEXT.equals(id)
				|| HudElementRegistry.ABILITY_CONTROLS.equals(id);
	}

	/**
	 * Fits the whole logical screen into the area left of the inspector, keeping its aspect ratio
	 * and centring it. Example: field_22789 = 480, field_22790 = 270 and inspector x 350 leave 334
	 * by 214. The scale becomes min(0.696, 0.793), the preview 334 by 188, and the origin (8, 41).
	 */
	private EditorTransform editorTransform() {
		int availableLeft = WORKSPACE_MARGIN;
		int availableTop = WORKSPACE_TOP_CONTROLS;
		int availableRight = this.inspectorX() - WORKSPACE_MARGIN;
		int availableBottom = this.field_22790 - WORKSPACE_BOTTOM_CONTROLS;
		int availableWidth = Math.max(1, availableRight - availableLeft);
		int availableHeight = Math.max(1, availableBottom - availableTop);
		// Each divisor is floored at 1, so a zero-sized screen yields a finite scale rather than
		// dividing by zero.
		double scale = Math.min((double) availableWidth / Math.max(1, this.field_22789), (double) availableHeight / Math.max(1, this.field_22790));
		int previewWidth = Math.max(1, (int) Math.round(this.field_22789 * scale));
		int previewHeight = Math.max(1, (int) Math.round(this.field_22790 * scale));
		int x = availableLeft + (availableWidth - previewWidth) / 2;
		int y = availableTop + (availableHeight - previewHeight) / 2;
		return new EditorTransform(x, y, previewWidth, previewHeight, scale);
	}

	private int inspectorWidth() {
		// Divides the physical target by method_4495 on method_22683, or by 1 when either is
		// missing. Factors below 1 are treated as 1, so they never widen the panel. A factor of 2
		// gives 130, which stays within 118 to 160 on a 480-wide screen.
		double scaleFactor = this.field_22787 != null && this.field_22787.method_22683() != null ? this.field_22787.method_22683().method_4495() : 1.0;
		int target = (int) Math.round(TARGET_INSPECTOR_PHYSICAL_WIDTH / Math.max(1.0, scaleFactor));
		int maximum = Math.max(96, Math.min(MAX_INSPECTOR_WIDTH, this.field_22789 / 3));
		int minimum = Math.min(MIN_INSPECTOR_WIDTH, maximum);
		return class_3532.method_15340(target, minimum, maximum);
	}

	private int inspectorX() {
		return this.field_22789 - this.inspectorWidth();
	}

	private IntRect rowBounds(int index) {
		// Rows are inset 5 units from each side of the panel. Row n starts at y 36 + 20n.
		return new IntRect(this.inspectorX() + 5, 36 + index * (ROW_HEIGHT + ROW_GAP), this.inspectorWidth() - 10, ROW_HEIGHT);
	}

	private int elementListBottom() {
		// Includes the gap after the last row. Four elements end at 116.
		return 36 + HudElementRegistry.definitions().size() * (ROW_HEIGHT + ROW_GAP);
	}

	private int snapStep() {
		// Clamps the index, so even an out-of-range snapIndex still reads a valid step.
		return SNAP_STEPS[class_3532.method_15340(this.snapIndex, 0, SNAP_STEPS.length - 1)];
	}

	/**
	 * Rounds to the nearest multiple with Math.round, which rounds halves upward. Example:
	 * snap(113, 2) = 114 and snap(−3, 2) = −2.
	 */
	private static double snap(double pixels, int step) {
		return Math.round(pixels / step) * step;
	}

	private static boolean isArrowKey(int keyCode) {
		return keyCode == GLFW.GLFW_KEY_LEFT
				|| keyCode == GLFW.GLFW_KEY_RIGHT
				|| keyCode == GLFW.GLFW_KEY_UP
				|| keyCode == GLFW.GLFW_KEY_DOWN;
	}

	@Environment(EnvType.CLIENT)
	private enum EditorMode {
		ARRANGE,
		PREVIEW
	}

	@Environment(EnvType.CLIENT)
	private enum Interaction {
		NONE,
		DRAG,
		RESIZE
	}

	@Environment(EnvType.CLIENT)
	private enum ResizeHandle {
		NORTH_WEST(true, true),
		NORTH_EAST(false, true),
		SOUTH_WEST(true, false),
		SOUTH_EAST(false, false);

		private final boolean west;
		private final boolean north;

		ResizeHandle(boolean west, boolean north) {
			this.west = west;
			this.north = north;
		}
	}

	@Environment(EnvType.CLIENT)
	private record EditorTransform(int x, int y, int width, int height, double scale) {
		private int right() {
			return this.x + this.width;
		}

		private int bottom() {
			return this.y + this.height;
		}

		/**
		 * Half-open on the right and bottom, so a point on the far edge is outside.
		 */
		private boolean contains(double mouseX, double mouseY) {
			return mouseX >= this.x && mouseX < this.right() && mouseY >= this.y && mouseY < this.bottom();
		}

		/**
		 * Inverse of the translate and scale applied in the arrange drawing. It is not clamped, so
		 * points outside the workspace give logical values beyond the screen.
		 */
		private double toLogicalX(double mouseX) {
			return (mouseX - this.x) / this.scale;
		}

		private double toLogicalY(double mouseY) {
			return (mouseY - this.y) / this.scale;
		}
	}

	@Environment(EnvType.CLIENT)
	private record IntRect(int x, int y, int width, int height) {
		private int right() {
			return this.x + this.width;
		}

		private int bottom() {
			return this.y + this.height;
		}

		private boolean contains(double mouseX, double mouseY) {
			return mouseX >= this.x && mouseX < this.right() && mouseY >= this.y && mouseY < this.bottom();
		}
	}
}
