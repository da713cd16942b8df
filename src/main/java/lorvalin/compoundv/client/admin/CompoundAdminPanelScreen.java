/*
 * Client-side admin panel with three tabs (powers, passives, server settings) and a V/toxicity
 * value editor that replaces the tab content while editingValues is set. Each server snapshot is
 * kept in snapshot, and updateSnapshot reconciles the selections and scroll offsets against it.
 * Every widget is recreated from current state through rebuild. Drawing and input share the fixed
 * virtual coordinate space of CompoundAdminLayout: rendering applies its offset and scale, and
 * each mouse handler converts pointer positions with toVirtualX/toVirtualY before hit-testing or
 * passing them on. Most buttons change nothing locally; they send a request through
 * CompoundAdminPanelClient under the snapshot's session and the result arrives as a new snapshot.
 */
package lorvalin.compoundv.client.admin;

import lorvalin.compoundv.client.controls.backdrop.CompoundMenuBackdrop;
import lorvalin.compoundv.item.CompoundAdminPanelNetworking;
import lorvalin.compoundv.passive.PassiveDefinition;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.passive.PassiveResolver;
import lorvalin.compoundv.passive.PassiveStatEffects;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

@Environment(EnvType.CLIENT)
public final class CompoundAdminPanelScreen extends class_437 {
	/**
	 * The order of these constants must match the order of the label keys in createTabs, which
	 * pairs them by index through Tab.values().
	 */
	@Environment(EnvType.CLIENT)
	private enum Tab {
		POWERS,
		PASSIVES,
		SERVER_SETTINGS
	}

	/**
	 * Lists show 9 rows of 27 units each, so a list spans 243 virtual units before the scrollbar
	 * is needed.
	 */
	private static final int VISIBLE_ROWS = 9;
	private static final int ROW_HEIGHT = 27;
	/**
	 * Settings rows are 52 units apart and 4 are visible at once, so generalScroll ranges from 0
	 * to 5 across the 9 settings.
	 */
	private static final int GENERAL_VISIBLE_ROWS = 4;
	/**
	 * Must equal the number of distinct cases in setting(int); index 8 and above fall to its
	 * default branch.
	 */
	private static final int GENERAL_SETTING_COUNT = 9;
	/**
	 * Replaced wholesale by updateSnapshot; every list, badge and button state is read from it,
	 * never cached elsewhere.
	 */
	private CompoundAdminPanelClient.Snapshot snapshot;
	private Tab tab = Tab.POWERS;
	private UUID selectedPlayer;
	private class_2960 selectedPower;
	private class_2960 selectedPassive;
	/**
	 * Each scroll value is the index of the first visible row in its list, kept in range by
	 * clampScrolls and scroll.
	 */
	private int playerScroll;
	private int powerScroll;
	private int passiveScroll;
	private int generalScroll;
	/**
	 * While set, the value editor replaces the tab content and blocks snapshot-driven rebuilds.
	 * editingPlayer fixes whose values are being edited even if the selection moves.
	 */
	private boolean editingValues;
	private UUID editingPlayer;
	private boolean notifyingClose = true;
	private CompoundAdminLayout layout;
	private PercentSlider permanentVSlider;
	private PercentSlider temporaryVSlider;
	private PercentSlider permanentToxicitySlider;
	private PercentSlider temporaryToxicitySlider;
	private class_342 mobPowerChanceField;
	/**
	 * Last power row clicked and when; two clicks on the same id within DOUBLE_CLICK_MILLIS count
	 * as a double click.
	 */
	private class_2960 lastPowerClick;
	private long lastPowerClickMillis;
	private static final long DOUBLE_CLICK_MILLIS = 350L;


	/**
	 * Preselects the first player, power and passive when each list is non-empty, so the action
	 * buttons have a target on the first build.
	 */
	public CompoundAdminPanelScreen(CompoundAdminPanelClient.Snapshot snapshot) {
		super(class_2561.method_43471("screen.compoundv.admin_panel"));
		this.snapshot = snapshot;
		if (!snapshot.players().isEmpty()) {
			selectedPlayer = snapshot.players().get(0).uuid();
		}
		if (!snapshot.powers().isEmpty()) {
			selectedPower = snapshot.powers().get(0);
		}
		if (!snapshot.passives().isEmpty()) {
			selectedPassive = snapshot.passives().get(0);
		}
	}

	public UUID session() {
		return snapshot.session();
	}

	/**
	 * Swaps in a new snapshot, drops selections that no longer exist, and rebuilds only when the
	 * change is visible and no edit is in progress.
	 */
	public void updateSnapshot(CompoundAdminPanelClient.Snapshot updated) {
		CompoundAdminPanelClient.Snapshot previous = snapshot;
		snapshot = updated;
		boolean editorTargetRemoved = false;
		// If the player being edited has left the snapshot, editing is forced off and a rebuild is
		// required regardless of the other conditions.
		if (editingPlayer != null && player(editingPlayer) == null) {
			editingPlayer = CompoundAdminStateLogic.reconcileEditorTarget(editingPlayer, false);
			editingValues = false;
			editorTargetRemoved = true;
		}
		// A vanished or null selected player falls back to the first listed player, or to null
		// when the list is empty.
		if (player(selectedPlayer) == null) {
			selectedPlayer = updated.players().isEmpty() ? null : updated.players().get(0).uuid();
		}
		if (selectedPower == null || !updated.powers().contains(selectedPower)) {
			selectedPower = updated.powers().isEmpty() ? null : updated.powers().get(0);
		}
		if (selectedPassive == null || !updated.passives().contains(selectedPassive)) {
			selectedPassive = updated.passives().isEmpty() ? null : updated.passives().get(0);
		}
		// Lists may have shrunk, so the scroll offsets are pulled back into range before anything
		// reads them.
		clampScrolls();
		// A rebuild would reset the chance field's text from the snapshot, so an update is not
		// applied while the field has focus.
		boolean typingChance = mobPowerChanceField != null && mobPowerChanceField.method_25370();
		// On the settings tab only the setting values matter, so changes such as player list churn
		// there do not trigger a rebuild; other tabs compare the whole snapshot.
		boolean visibleDataChanged = tab == Tab.SERVER_SETTINGS
				? serverSettingsChanged(previous, updated)
				: !previous.equals(updated);
		// Rebuilding while editing would reset the sliders to the snapshot's values, so edits in
		// progress are kept unless their target disappeared.
		if ((!editingValues && !typingChance && visibleDataChanged) || editorTargetRemoved) {
			rebuild();
		}
	}

	/**
	 * Compares every toggle and both chance values; the doubles use Double.compare so that equal
	 * NaN values count as unchanged.
	 */
	private static boolean serverSettingsChanged(
			CompoundAdminPanelClient.Snapshot previous,
			CompoundAdminPanelClient.Snapshot updated
	) {
		return previous == null
				|| previous.vAmountEnabled() != updated.vAmountEnabled()
				|| previous.vToxicityEnabled() != updated.vToxicityEnabled()
				|| previous.globalSafeMode() != updated.globalSafeMode()
				|| previous.mobPowerSafeMode() != updated.mobPowerSafeMode()
				|| previous.infiniteEnergy() != updated.infiniteEnergy()
				|| previous.heatEnabled() != updated.heatEnabled()
				|| previous.randomizePowerPotions() != updated.randomizePowerPotions()
				|| previous.uncontrolledActivation() != updated.uncontrolledActivation()
				|| previous.mobInsanity() != updated.mobInsanity()
				|| Double.compare(previous.mobPowerChance(), updated.mobPowerChance()) != 0
				|| Double.compare(
				previous.progressionMobPowerChance(),
				updated.progressionMobPowerChance()
		) != 0;
	}

	/**
	 * Runs on every rebuild: creates the layout for the current size, activates the backdrop, adds
	 * the tab buttons, then the widgets for exactly one mode, with the value editor taking
	 * priority over the tab.
	 */
	@Override
	protected void method_25426() {
		super.method_25426();
		layout = new CompoundAdminLayout(field_22789, field_22790);
		CompoundMenuBackdrop.activate();
		createTabs();
		if (editingValues) {
			createValueEditor();
		} else if (tab == Tab.POWERS) {
			createPowerActions();
		} else if (tab == Tab.PASSIVES) {
			createPassiveActions();
		} else {
			createSettingsActions();
		}
	}

	/**
	 * Switching tabs always leaves the value editor and then rebuilds.
	 */
	private void createTabs() {
		String[] keys = {
				"screen.compoundv.admin_panel.tab.powers",
				"screen.compoundv.admin_panel.tab.passives",
				"screen.compoundv.admin_panel.tab.server_settings"
		};
		for (int i = 0; i < keys.length; i++) {
			Tab value = Tab.values()[i];
			class_4185 button = addButton(
					CompoundAdminLayout.tab(i, 3),
					class_2561.method_43471(keys[i]),
					pressed -> {
						tab = value;
						editingValues = false;
						editingPlayer = null;
						rebuild();
					}
			);
			// The current tab's button is inactive, and all tab buttons are inactive while the
			// value editor is open, so editing must end through Apply, Cancel or Escape.
			button.field_22763 = !editingValues && tab != value;
		}
	}

	/**
	 * Button rectangles are virtual coordinates; the right-hand column starts at x 438 and is 174
	 * wide (two 82-wide buttons with a 10-unit gap).
	 */
	private void createPowerActions() {
		CompoundAdminPanelClient.PlayerEntry target = player(selectedPlayer);
		// A power counts as owned only when both a target player and a selected power exist.
		boolean owns = target != null && selectedPower != null && target.owns(selectedPower);
		boolean disabled = selectedPower != null && snapshot.isPowerDisabled(selectedPower);
		class_4185 grant = addButton(
				new CompoundAdminLayout.Rect(438, 97, 82, 20),
				class_2561.method_43471("button.compoundv.admin_panel.grant_power"),
				pressed -> send(CompoundAdminPanelNetworking.Action.GRANT_POWER)
		);
		class_4185 revoke = addButton(
				new CompoundAdminLayout.Rect(530, 97, 82, 20),
				class_2561.method_43471("button.compoundv.admin_panel.revoke_power"),
				pressed -> send(CompoundAdminPanelNetworking.Action.REMOVE_POWER)
		);
		class_4185 removeAll = addButton(
				new CompoundAdminLayout.Rect(438, 123, 174, 20),
				class_2561.method_43471("button.compoundv.admin_panel.remove_all_powers"),
				pressed -> send(CompoundAdminPanelNetworking.Action.REMOVE_ALL)
		);
		class_4185 edit = addButton(
				new CompoundAdminLayout.Rect(438, 286, 174, 20),
				class_2561.method_43471("button.compoundv.admin_panel.edit_v_toxicity"),
				pressed -> {
					// The edited player is fixed here, so later list clicks do not redirect the
					// edit; with no selected player editingValues stays false and the rebuild
					// shows the tab again.
					editingPlayer = selectedPlayer;
					editingValues = editingPlayer != null;
					rebuild();
				}
		);
		edit.method_47400(class_7919.method_47407(
				class_2561.method_43471("tooltip.compoundv.admin_panel.edit_v_values")
		));
		// Grant needs a target and a power that is neither owned nor disabled; a disabled power
		// also gets a tooltip below explaining why.
		grant.field_22763 = target != null && selectedPower != null && !owns && !disabled;
		revoke.field_22763 = owns;
		removeAll.field_22763 = target != null && !target.powers().isEmpty();
		edit.field_22763 = target != null;
		if (disabled) {
			grant.method_47400(class_7919.method_47407(
					class_2561.method_43471("tooltip.compoundv.admin_panel.power_disabled")
			));
		}
	}

	/**
	 * Builds grant/revoke (and, for tiered passives the player has, tier +/-) from the passive
	 * definition, the player's effective passive and conflict checks.
	 */
	private void createPassiveActions() {
		CompoundAdminPanelClient.PlayerEntry target = player(selectedPlayer);
		PassiveDefinition definition = PassiveRegistry.get(selectedPassive);
		CompoundAdminPanelClient.PassiveEntry effective = target == null
				? null
				: target.passive(selectedPassive);
		// Bad Omen and Empowered are compared by identity with the registry constants; both bypass
		// the GRANTABLE manual policy below.
		boolean badOmen = definition == PassiveRegistry.BAD_OMEN;
		boolean empowered = definition == PassiveRegistry.EMPOWERED;
		boolean hasPower = target != null && !target.powers().isEmpty();
		// Grantable requires a known definition, the power-ownership check from
		// CompoundAdminStateLogic, a grantable policy (or one of the two special passives) and
		// support for player targets.
		boolean grantable = definition != null
				&& CompoundAdminStateLogic.canGrantPlayerPassive(
				hasPower,
				badOmen
		)
				&& (definition.manualPolicy() == PassiveDefinition.ManualPolicy.GRANTABLE
				|| badOmen
				|| empowered)
				&& definition.supportedTargets().contains(PassiveDefinition.TargetType.PLAYER);
		class_4185 grant = addButton(
				new CompoundAdminLayout.Rect(438, 286, 82, 20),
				class_2561.method_43471("button.compoundv.admin_panel.grant_passive"),
				pressed -> sendPassive(CompoundAdminPanelNetworking.PassiveAction.GRANT)
		);
		class_4185 revoke = addButton(
				new CompoundAdminLayout.Rect(530, 286, 82, 20),
				class_2561.method_43471("button.compoundv.admin_panel.revoke_passive"),
				pressed -> sendPassive(CompoundAdminPanelNetworking.PassiveAction.REVOKE)
		);
		// Granting also requires that the player does not already have the passive and has nothing
		// in the same conflict group.
		grant.field_22763 = target != null
				&& grantable
				&& effective == null
				&& !passiveConflict(target, definition);
		// Revoke is offered for any passive the player has, as long as its policy allows manual
		// handling or it is one of the special passives.
		revoke.field_22763 = target != null
				&& effective != null
				&& (grantable || badOmen || empowered);
		if (target != null
				&& effective != null
				&& PassiveStatEffects.isTiered(definition)) {
			class_4185 decrease = addButton(
					new CompoundAdminLayout.Rect(438, 252, 36, 20),
					class_2561.method_43470("−"),
					pressed -> sendPassive(CompoundAdminPanelNetworking.PassiveAction.DECREASE_TIER)
			);
			class_4185 increase = addButton(
					new CompoundAdminLayout.Rect(576, 252, 36, 20),
					class_2561.method_43470("+"),
					pressed -> sendPassive(CompoundAdminPanelNetworking.PassiveAction.INCREASE_TIER)
			);
			// Tier 1 is the floor and PassiveStatEffects.maxTier the ceiling, e.g. with a max of 3
			// a tier-3 passive shows only an active minus button.
			decrease.field_22763 = effective.tier() > 1;
			increase.field_22763 = effective.tier() < PassiveStatEffects.maxTier(definition);
		}
		// Lacking any power is reported first, except for Bad Omen; otherwise the reason comes
		// from passiveReason, which may be null.
		class_2561 reason = !hasPower && !badOmen
				? class_2561.method_43471("screen.compoundv.admin_panel.passive_reason.no_power")
				: passiveReason(target, definition);
		if (reason != null) {
			// The reason tooltip is attached only to buttons that are inactive, so active buttons
			// keep no misleading explanation.
			if (!grant.field_22763) {
				grant.method_47400(class_7919.method_47407(reason));
			}
			if (!revoke.field_22763) {
				revoke.method_47400(class_7919.method_47407(reason));
			}
		}
	}

	private void createSettingsActions() {
		for (int row = 0; row < GENERAL_VISIBLE_ROWS; row++) {
			// Only the visible window of settings gets toggle buttons, from generalScroll to at
			// most 4 rows later, stopping at the ninth setting.
			int index = generalScroll + row;
			if (index >= GENERAL_SETTING_COUNT) {
				break;
			}
			Setting setting = setting(index);
			// The button captures setting at build time and sends its inverse; the next snapshot
			// triggers a rebuild that captures the new state.
			addButton(
					new CompoundAdminLayout.Rect(347, 77 + row * 52, 84, 20),
					toggleText(setting.enabled),
					pressed -> CompoundAdminPanelClient.send(
							session(),
							setting.action,
							null,
							null,
							!setting.enabled
					)
			).method_47400(class_7919.method_47407(
					class_2561.method_43471(
							"tooltip.compoundv.admin_panel." + setting.key
					)
			));
		}
		CompoundAdminLayout.Rect chanceBounds = CompoundAdminLayout.MOB_POWER_CHANCE_FIELD;
		// The field is kept in a field of its own so updateSnapshot, the mouse and key handlers
		// and commitMobPowerChance can reach its text and focus.
		mobPowerChanceField = method_37063(new class_342(
				field_22793,
				chanceBounds.x(),
				chanceBounds.y(),
				chanceBounds.width(),
				chanceBounds.height(),
				class_2561.method_43471("screen.compoundv.admin_panel.mob_power_chance")
		));
		mobPowerChanceField.method_1880(7);
		// The field starts with the snapshot chance in compact form, e.g. 12.50 shows as 12.5.
		mobPowerChanceField.method_1852(formatChanceInput(snapshot.mobPowerChance()));
		mobPowerChanceField.method_47400(class_7919.method_47407(
				class_2561.method_43471("tooltip.compoundv.admin_panel.mob_power_chance_field")
		));
		// The tooltip quotes the progression chance in the same compact format.
		addButton(
				CompoundAdminLayout.MOB_POWER_CHANCE_RESET,
				class_2561.method_43471("button.compoundv.admin_panel.reset_mob_power_chance"),
				pressed -> {
					// Dropping focus first lets the snapshot that follows the reset rebuild the
					// field instead of being held back by updateSnapshot's typing check.
					mobPowerChanceField.method_25365(false);
					CompoundAdminPanelClient.send(
							session(),
							CompoundAdminPanelNetworking.Action.RESET_MOB_POWER_CHANCE,
							null,
							null,
							false
					);
				}
		).method_47400(class_7919.method_47407(
				class_2561.method_43469(
						"tooltip.compoundv.admin_panel.reset_mob_power_chance",
						formatChanceInput(snapshot.progressionMobPowerChance())
				)
		));
		addButton(
				CompoundAdminLayout.SETTINGS_RESET_PRIMARY,
				class_2561.method_43471("button.compoundv.admin_panel.reset_page_settings"),
				pressed -> CompoundAdminPanelClient.send(
						session(),
						CompoundAdminPanelNetworking.Action.RESET_SCREEN_CONFIGS,
						null,
						null,
						false
				)
		).method_47400(class_7919.method_47407(
				class_2561.method_43471(
						"tooltip.compoundv.admin_panel.reset_screen_configs"
				)
		));
		addButton(
				CompoundAdminLayout.SETTINGS_RESET_ALL,
				class_2561.method_43471("button.compoundv.admin_panel.reset_all_mod_settings"),
				pressed -> CompoundAdminPanelClient.send(
						session(),
						CompoundAdminPanelNetworking.Action.RESET_ALL_CONFIGS,
						null,
						null,
						false
				)
		).method_47400(class_7919.method_47407(
				class_2561.method_43471("tooltip.compoundv.admin_panel.reset_all")
		));
	}

	/**
	 * If the edited player is gone the editor closes itself and rebuilds back to the tab view;
	 * otherwise four sliders open at the player's current values.
	 */
	private void createValueEditor() {
		CompoundAdminPanelClient.PlayerEntry target = player(editingPlayer);
		if (target == null) {
			editingValues = false;
			editingPlayer = null;
			rebuild();
			return;
		}
		permanentVSlider = addSlider(
				new CompoundAdminLayout.Rect(78, 94, 484, 24),
				"screen.compoundv.admin_panel.permanent_v",
				target.permanentV()
		);
		temporaryVSlider = addSlider(
				new CompoundAdminLayout.Rect(78, 132, 484, 24),
				"screen.compoundv.admin_panel.temporary_v",
				target.temporaryV()
		);
		permanentToxicitySlider = addSlider(
				new CompoundAdminLayout.Rect(78, 170, 484, 24),
				"screen.compoundv.admin_panel.permanent_toxicity",
				target.permanentToxicity()
		);
		temporaryToxicitySlider = addSlider(
				new CompoundAdminLayout.Rect(78, 208, 484, 24),
				"screen.compoundv.admin_panel.temporary_toxicity",
				target.temporaryToxicity()
		);
		addButton(
				new CompoundAdminLayout.Rect(220, 260, 96, 20),
				class_2561.method_43471("button.compoundv.admin_panel.apply"),
				pressed -> applyValues()
		);
		addButton(
				new CompoundAdminLayout.Rect(324, 260, 96, 20),
				class_2561.method_43471("button.compoundv.admin_panel.cancel"),
				pressed -> cancelEditing()
		);
	}

	/**
	 * Places a button at the given virtual rectangle; the render transform and the converted mouse
	 * coordinates make that rectangle line up on screen.
	 */
	private class_4185 addButton(
			CompoundAdminLayout.Rect virtual,
			class_2561 label,
			class_4185.class_4241 action
	) {
		return method_37063(class_4185.method_46430(label, action)
				.method_46434(virtual.x(), virtual.y(), virtual.width(), virtual.height())
				.method_46431());
	}

	/**
	 * The slider takes a 0–100 value and its label translation key; out-of-range input is clamped
	 * inside PercentSlider.
	 */
	private PercentSlider addSlider(
			CompoundAdminLayout.Rect virtual,
			String key,
			double value
	) {
		return method_37063(new PercentSlider(
				virtual.x(),
				virtual.y(),
				virtual.width(),
				virtual.height(),
				key,
				value
		));
	}

	/**
	 * Draws the background in real screen coordinates, then everything else in virtual
	 * coordinates.
	 */
	@Override
	public void method_25394(
			class_332 context,
			int mouseX,
			int mouseY,
			float delta
	) {
		// Nothing can be drawn before method_25426 has created the layout.
		if (layout == null) {
			return;
		}
		// The animated backdrop is used only when field_22787 and its field_1687 are both
		// non-null; otherwise a solid fill covers the whole screen.
		if (field_22787 != null && field_22787.field_1687 != null) {
			CompoundMenuBackdrop.render(delta);
		} else {
			context.method_25294(
					0,
					0,
					field_22789,
					field_22790,
					-16250357
			);
		}
		// These three calls shift by the layout offset and scale by the layout scale, so the
		// drawing that follows uses the layout's fixed virtual coordinates; the last call of this
		// method pairs with the first.
		context.method_51448().method_22903();
		context.method_51448().method_46416(
				layout.offsetX(),
				layout.offsetY(),
				0.0F
		);
		context.method_51448().method_22905(
				layout.scale(),
				layout.scale(),
				1.0F
		);
		CompoundAdminRender.shell(
				context,
				field_22793,
				class_2561.method_43473(),
				class_2561.method_43473()
		);
		if (editingValues) {
			renderValueEditor(context);
		} else if (tab == Tab.POWERS) {
			renderPowers(context);
		} else if (tab == Tab.PASSIVES) {
			renderPassives(context);
		} else {
			renderSettings(context);
		}
		if (!editingValues && tab == Tab.POWERS) {
			context.method_51439(
					field_22793,
					class_2561.method_43471(
							"screen.compoundv.admin_panel.power_disable_hint"
					),
					18,
					342,
					CompoundAdminStyle.CREAM_DARK,
					false
			);
		}
		// Widgets live in virtual coordinates, so the mouse position is converted before they are
		// drawn for hover checks.
		super.method_25394(
				context,
				(int) layout.toVirtualX(mouseX),
				(int) layout.toVirtualY(mouseY),
				delta
		);
		context.method_51448().method_22909();
	}

	/**
	 * Draws the player list, the power catalog with badges, its scrollbar and the selected
	 * player's inspector.
	 */
	private void renderPowers(class_332 context) {
		drawPlayerList(context);
		drawHeading(
				context,
				class_2561.method_43471("screen.compoundv.admin_panel.available_powers"),
				182,
				55
		);
		CompoundAdminPanelClient.PlayerEntry target = player(selectedPlayer);
		// Only up to 9 powers from powerScroll on are drawn; the loop stops early at the end of
		// the list.
		for (int row = 0; row < VISIBLE_ROWS; row++) {
			int index = powerScroll + row;
			if (index >= snapshot.powers().size()) {
				break;
			}
			class_2960 id = snapshot.powers().get(index);
			boolean disabled = snapshot.isPowerDisabled(id);
			// Disabled wins over assigned, so a disabled power the player owns still shows the
			// disabled badge.
			class_2561 badge = disabled
					? class_2561.method_43471(
					"screen.compoundv.admin_panel.badge.disabled"
			)
					: target != null && target.owns(id)
					? class_2561.method_43471(
					"screen.compoundv.admin_panel.badge.assigned"
			)
					: null;
			CompoundAdminRender.listRow(
					context,
					field_22793,
					CompoundAdminLayout.row(
							CompoundAdminLayout.PLAYER_CATALOG_LIST,
							row,
							ROW_HEIGHT
					),
					powerName(id),
					badge,
					id.equals(selectedPower),
					disabled
			);
		}
		CompoundAdminRender.scrollbar(
				context,
				CompoundAdminLayout.PLAYER_CATALOG_LIST,
				snapshot.powers().size(),
				VISIBLE_ROWS,
				powerScroll
		);
		renderPlayerInspector(context, target);
	}

	/**
	 * Shared by the powers and passives tabs, so player selection and scrolling behave the same on
	 * both.
	 */
	private void drawPlayerList(class_332 context) {
		drawHeading(
				context,
				class_2561.method_43471("screen.compoundv.admin_panel.online_players"),
				18,
				55
		);
		for (int row = 0; row < VISIBLE_ROWS; row++) {
			int index = playerScroll + row;
			if (index >= snapshot.players().size()) {
				break;
			}
			CompoundAdminPanelClient.PlayerEntry entry = snapshot.players().get(index);
			CompoundAdminRender.listRow(
					context,
					field_22793,
					CompoundAdminLayout.row(
							CompoundAdminLayout.PLAYER_TARGET_LIST,
							row,
							ROW_HEIGHT
					),
					class_2561.method_43470(entry.name()),
					null,
					entry.uuid().equals(selectedPlayer)
			);
		}
		CompoundAdminRender.scrollbar(
				context,
				CompoundAdminLayout.PLAYER_TARGET_LIST,
				snapshot.players().size(),
				VISIBLE_ROWS,
				playerScroll
		);
	}

	/**
	 * Fills the inspector panel and shows either a no-player message or the player's name, power
	 * count, V and toxicity meters and a multiple-powers warning.
	 */
	private void renderPlayerInspector(
			class_332 context,
			CompoundAdminPanelClient.PlayerEntry target
	) {
		CompoundAdminLayout.Rect box = CompoundAdminLayout.PLAYER_INSPECTOR;
		context.method_25294(
				box.x(),
				box.y(),
				box.right(),
				box.bottom(),
				CompoundAdminStyle.PANEL
		);
		// With no target only the message is drawn inside the filled panel.
		if (target == null) {
			CompoundAdminRender.wrapped(
					context,
					field_22793,
					class_2561.method_43471(
							"screen.compoundv.admin_panel.no_player"
					),
					438,
					66,
					174,
					3,
					CompoundAdminStyle.MUTED
			);
			return;
		}
		context.method_51439(
				field_22793,
				CompoundAdminRender.trim(
						field_22793,
						class_2561.method_43470(target.name()),
						174
				),
				438,
				66,
				CompoundAdminStyle.TEXT,
				false
		);
		context.method_51439(
				field_22793,
				class_2561.method_43469(
						"screen.compoundv.admin_panel.power_count",
						target.powers().size()
				),
				438,
				78,
				CompoundAdminStyle.MUTED,
				false
		);
		CompoundAdminRender.meter(
				context,
				field_22793,
				class_2561.method_43471(
						"screen.compoundv.admin_panel.meter.v"
				),
				target.vAmount(),
				438,
				161,
				174,
				CompoundAdminStyle.V
		);
		CompoundAdminRender.meter(
				context,
				field_22793,
				class_2561.method_43471(
						"screen.compoundv.admin_panel.meter.toxicity"
				),
				target.vToxicity(),
				438,
				184,
				174,
				CompoundAdminStyle.TOXICITY
		);
		CompoundAdminRender.wrapped(
				context,
				field_22793,
				class_2561.method_43471(
						"warning.compoundv.admin_panel.multiple_powers.compact"
				),
				438,
				213,
				174,
				5,
				CompoundAdminStyle.WARNING
		);
	}

	/**
	 * Like renderPowers, but row names include the player's tier and the badge marks passives the
	 * player has.
	 */
	private void renderPassives(class_332 context) {
		drawPlayerList(context);
		drawHeading(
				context,
				class_2561.method_43471("screen.compoundv.admin_panel.available_passives"),
				182,
				55
		);
		CompoundAdminPanelClient.PlayerEntry target = player(selectedPlayer);
		for (int row = 0; row < VISIBLE_ROWS; row++) {
			int index = passiveScroll + row;
			if (index >= snapshot.passives().size()) {
				break;
			}
			class_2960 id = snapshot.passives().get(index);
			PassiveDefinition definition = PassiveRegistry.get(id);
			CompoundAdminPanelClient.PassiveEntry effective = target == null
					? null
					: target.passive(id);
			// Unknown ids fall back to their path; otherwise tier 0 (not held) yields the bare
			// name.
			class_2561 name = definition == null
					? class_2561.method_43470(id.method_12832())
					: tieredName(
					definition,
					effective == null ? 0 : effective.tier()
			);
			CompoundAdminRender.listRow(
					context,
					field_22793,
					CompoundAdminLayout.row(
							CompoundAdminLayout.PLAYER_CATALOG_LIST,
							row,
							ROW_HEIGHT
					),
					name,
					target != null && target.passive(id) != null
							? class_2561.method_43471(
							"screen.compoundv.admin_panel.badge.effective"
					)
							: null,
					id.equals(selectedPassive)
			);
		}
		CompoundAdminRender.scrollbar(
				context,
				CompoundAdminLayout.PLAYER_CATALOG_LIST,
				snapshot.passives().size(),
				VISIBLE_ROWS,
				passiveScroll
		);
		renderPassiveInspector(context, target);
	}

	/**
	 * The inspector follows selectedPassive and shows nothing but the empty panel when the id has
	 * no registry definition.
	 */
	private void renderPassiveInspector(
			class_332 context,
			CompoundAdminPanelClient.PlayerEntry target
	) {
		CompoundAdminLayout.Rect box = CompoundAdminLayout.PLAYER_INSPECTOR;
		context.method_25294(
				box.x(),
				box.y(),
				box.right(),
				box.bottom(),
				CompoundAdminStyle.PANEL
		);
		PassiveDefinition definition = PassiveRegistry.get(selectedPassive);
		if (definition == null) {
			return;
		}
		context.method_51439(
				field_22793,
				CompoundAdminRender.trim(
						field_22793,
						class_2561.method_43471(definition.nameTranslationKey()),
						174
				),
				438,
				66,
				CompoundAdminStyle.TEXT,
				false
		);
		// The description is wrapped from y 83, and the value returned by wrapped plus 5 becomes
		// the y for the next lines.
		int y = CompoundAdminRender.wrapped(
				context,
				field_22793,
				class_2561.method_43471(
						definition.descriptionTranslationKey()
				),
				438,
				83,
				174,
				12,
				CompoundAdminStyle.MUTED
		) + 5;
		if (target != null && target.passive(definition.id()) != null) {
			// The inspector spans x 438 to 612, so 525 is its middle and the tier text is centered
			// by subtracting half its width.
			if (PassiveStatEffects.isTiered(definition)) {
				class_2561 tier = class_2561.method_43469(
						"screen.compoundv.admin_panel.passive_tier",
						target.passive(definition.id()).tier()
				);
				context.method_51439(
						field_22793,
						tier,
						525 - field_22793.method_27525(tier) / 2,
						258,
						CompoundAdminStyle.TEXT,
						false
				);
			}
			y = CompoundAdminRender.wrapped(
					context,
					field_22793,
					passiveSources(target.passive(definition.id()).sourceMask()),
					438,
					y,
					174,
					2,
					CompoundAdminStyle.MUTED
			) + 3;
			// Empowered shows its timing below the source line, and y advances 13 units so that a
			// reason drawn later does not overlap it.
			if (definition == PassiveRegistry.EMPOWERED) {
				int tier = target.passive(definition.id()).tier();
				// Permanent wins; otherwise positive ticks show the remaining time; with neither,
				// the admin-granted status with the tier is shown.
				class_2561 status = target.empoweredPermanent()
						|| target.empoweredTicks() > 0
						? target.empoweredPermanent()
						? class_2561.method_43471(
						"gui.compoundv.empowered.permanent"
				)
						: class_2561.method_43469(
						"gui.compoundv.empowered.temporary",
						formatEmpoweredTime(target.empoweredTicks())
				)
						: class_2561.method_43469(
						"gui.compoundv.empowered.admin",
						tier
				);
				context.method_51439(
						field_22793,
						status,
						438,
						y,
						CompoundAdminStyle.TEXT,
						false
				);
				y += 13;
			}
		}
		// The reason is drawn after whatever the player-specific lines left in y, or right under
		// the description when the player lacks the passive.
		class_2561 reason = passiveReason(target, definition);
		if (reason != null) {
			CompoundAdminRender.wrapped(
					context,
					field_22793,
					reason,
					438,
					y,
					174,
					3,
					CompoundAdminStyle.MUTED
			);
		}
	}

	/**
	 * Draws the visible window of settings rows with title and description, then the mob power
	 * chance panel; the toggles and the field themselves are widgets from createSettingsActions.
	 */
	private void renderSettings(class_332 context) {
		CompoundAdminLayout.Rect list =
				CompoundAdminLayout.SETTINGS_LIST;
		CompoundAdminLayout.Rect actions =
				CompoundAdminLayout.SETTINGS_ACTIONS;
		drawCenteredHeading(
				context,
				class_2561.method_43471(
						"screen.compoundv.admin_panel.server_settings"
				),
				list.x(),
				list.width(),
				55
		);
		for (int row = 0; row < GENERAL_VISIBLE_ROWS; row++) {
			int index = generalScroll + row;
			if (index >= GENERAL_SETTING_COUNT) {
				break;
			}
			Setting setting = setting(index);
			// Rows are 52 units apart with a 46-unit filled background, leaving a 6-unit gap; the
			// toggle buttons use the same 52-unit step.
			int y = list.y() + row * 52;
			context.method_25294(
					list.x(),
					y,
					list.right(),
					y + 46,
					CompoundAdminStyle.ROW
			);
			context.method_51439(
					field_22793,
					class_2561.method_43471(
							"screen.compoundv.admin_panel." + setting.key
					),
					list.x() + 8,
					y + 7,
					CompoundAdminStyle.TEXT,
					false
			);
			CompoundAdminRender.wrapped(
					context,
					field_22793,
					class_2561.method_43471(
							"tooltip.compoundv.admin_panel." + setting.key
					),
					list.x() + 8,
					y + 20,
					300,
					2,
					CompoundAdminStyle.MUTED
			);
		}
		CompoundAdminRender.scrollbar(
				context,
				CompoundAdminLayout.SETTINGS_LIST,
				GENERAL_SETTING_COUNT,
				GENERAL_VISIBLE_ROWS,
				generalScroll
		);
		context.method_25294(
				actions.x(),
				actions.y(),
				actions.right(),
				actions.bottom(),
				CompoundAdminStyle.PANEL
		);
		drawCenteredHeading(
				context,
				class_2561.method_43471(
						"screen.compoundv.admin_panel.mob_power_chance"
				),
				actions.x(),
				actions.width(),
				actions.y() + 10
		);
		CompoundAdminRender.wrapped(
				context,
				field_22793,
				class_2561.method_43471(
						"screen.compoundv.admin_panel.mob_power_chance_explanation"
				),
				actions.x() + 13,
				actions.y() + 28,
				actions.width() - 26,
				3,
				CompoundAdminStyle.MUTED
		);
		context.method_25294(
				actions.x() + 12,
				actions.y() + 128,
				actions.right() - 12,
				actions.y() + 129,
				CompoundAdminStyle.DIVIDER
		);
	}

	/**
	 * Only the heading is drawn here; the sliders and buttons are widgets. The name comes from
	 * selectedPlayer and is empty when none is selected.
	 */
	private void renderValueEditor(class_332 context) {
		CompoundAdminPanelClient.PlayerEntry target = player(selectedPlayer);
		class_2561 heading = class_2561.method_43469(
				"screen.compoundv.admin_panel.editing_v_toxicity",
				target == null ? "" : target.name()
		);
		context.method_51439(
				field_22793,
				heading,
				320 - field_22793.method_27525(heading) / 2,
				68,
				CompoundAdminStyle.TEXT,
				false
		);
	}

	private void drawHeading(
			class_332 context,
			class_2561 heading,
			int x,
			int y
	) {
		context.method_51439(
				field_22793,
				heading,
				x,
				y,
				CompoundAdminStyle.MUTED,
				false
		);
	}

	/**
	 * Trims the text to width minus 12, then centers it: with width 200 and text 80 wide it starts
	 * at x plus 60.
	 */
	private void drawCenteredHeading(
			class_332 context,
			class_2561 heading,
			int x,
			int width,
			int y
	) {
		class_2561 fitted = CompoundAdminRender.trim(
				field_22793,
				heading,
				width - 12
		);
		context.method_51439(
				field_22793,
				fitted,
				x + (width - field_22793.method_27525(fitted)) / 2,
				y,
				CompoundAdminStyle.TEXT,
				false
		);
	}

	/**
	 * Handles list clicks in virtual coordinates and forwards everything else, also converted, to
	 * the widgets.
	 */
	@Override
	public boolean method_25402(double mouseX, double mouseY, int button) {
		double virtualX = layout.toVirtualX(mouseX);
		double virtualY = layout.toVirtualY(mouseY);
		// A left click anywhere outside the focused chance field commits it before the click is
		// handled further, so selecting a row or pressing a button also saves the typed value.
		if (button == 0
				&& mobPowerChanceField != null
				&& mobPowerChanceField.method_25370()
				&& !CompoundAdminLayout.MOB_POWER_CHANCE_FIELD
				.contains(virtualX, virtualY)) {
			commitMobPowerChance();
		}
		if (button == 0
				&& !editingValues
				&& tab != Tab.SERVER_SETTINGS) {
			double vx = virtualX;
			double vy = virtualY;
			if (CompoundAdminLayout.PLAYER_TARGET_LIST.contains(vx, vy)) {
				// The row index comes from the offset within the list: a click 60 units below the
				// top gives row 2, which means entry playerScroll plus 2.
				int row = (int) ((vy - CompoundAdminLayout.PLAYER_TARGET_LIST.y())
						/ ROW_HEIGHT);
				int index = playerScroll + row;
				// The extra row check covers clicks in the list's bottom area past the ninth row;
				// clicks below the last entry fall through to the catalog check and then to the
				// widgets.
				if (row < VISIBLE_ROWS && index < snapshot.players().size()) {
					selectedPlayer = snapshot.players().get(index).uuid();
					rebuild();
					return true;
				}
			}
			if (CompoundAdminLayout.PLAYER_CATALOG_LIST.contains(vx, vy)) {
				int row = (int) ((vy - CompoundAdminLayout.PLAYER_CATALOG_LIST.y())
						/ ROW_HEIGHT);
				if (row < VISIBLE_ROWS) {
					if (tab == Tab.POWERS
							&& powerScroll + row < snapshot.powers().size()) {
						class_2960 clicked = snapshot.powers().get(powerScroll + row);
						long now = class_156.method_658();
						// A second click on the same power within 350 ms toggles its disabled
						// state on the server instead of just selecting it.
						boolean doubleClick = clicked.equals(lastPowerClick)
								&& now - lastPowerClickMillis <= DOUBLE_CLICK_MILLIS;
						selectedPower = clicked;
						lastPowerClick = clicked;
						lastPowerClickMillis = now;
						if (doubleClick) {
							// Clearing the last click makes a third quick click start a new pair
							// rather than toggle again.
							lastPowerClick = null;
							CompoundAdminPanelClient.send(
									session(),
									CompoundAdminPanelNetworking.Action
											.TOGGLE_POWER_DISABLED,
									null,
									clicked,
									false
							);
							return true;
						}
					}
					if (tab == Tab.PASSIVES
							&& passiveScroll + row < snapshot.passives().size()) {
						selectedPassive = snapshot.passives().get(
								passiveScroll + row
						);
					}
					// Any click inside the catalog rows is consumed, even on an empty row, and the
					// widgets are rebuilt so the buttons reflect the new selection.
					rebuild();
					return true;
				}
			}
		}
		return super.method_25402(
				layout.toVirtualX(mouseX),
				layout.toVirtualY(mouseY),
				button
		);
	}

	/**
	 * The wheel scrolls whichever list is under the pointer on the current tab; each scroll
	 * consumes the event and rebuilds, because the settings toggles are created only for visible
	 * rows.
	 */
	@Override
	public boolean method_25401(
			double mouseX,
			double mouseY,
			double amount
	) {
		double vx = layout.toVirtualX(mouseX);
		double vy = layout.toVirtualY(mouseY);
		if (!editingValues
				&& (tab == Tab.POWERS || tab == Tab.PASSIVES)) {
			if (CompoundAdminLayout.PLAYER_TARGET_LIST.contains(vx, vy)) {
				playerScroll = scroll(
						playerScroll,
						snapshot.players().size(),
						VISIBLE_ROWS,
						amount
				);
				rebuild();
				return true;
			}
			if (CompoundAdminLayout.PLAYER_CATALOG_LIST.contains(vx, vy)) {
				if (tab == Tab.POWERS) {
					powerScroll = scroll(
							powerScroll,
							snapshot.powers().size(),
							VISIBLE_ROWS,
							amount
					);
				} else {
					passiveScroll = scroll(
							passiveScroll,
							snapshot.passives().size(),
							VISIBLE_ROWS,
							amount
					);
				}
				rebuild();
				return true;
			}
		}
		if (!editingValues
				&& tab == Tab.SERVER_SETTINGS
				&& CompoundAdminLayout.SETTINGS_LIST.contains(vx, vy)) {
			generalScroll = scroll(
					generalScroll,
					GENERAL_SETTING_COUNT,
					GENERAL_VISIBLE_ROWS,
					amount
			);
			rebuild();
			return true;
		}
		// Passed on in virtual coordinates so that the widgets' own scroll handling hits the right
		// element.
		return super.method_25401(vx, vy, amount);
	}

	/**
	 * While the chance field has focus it claims Enter and Escape; otherwise Escape closes the
	 * value editor before reaching the default handling.
	 */
	@Override
	public boolean method_25404(
			int keyCode,
			int scanCode,
			int modifiers
	) {
		// Escape here restores the snapshot value and drops focus without sending; returning true
		// stops the key from going further.
		if (mobPowerChanceField != null
				&& mobPowerChanceField.method_25370()) {
			// 257 = Enter, 335 = keypad Enter
			if (keyCode == 257
					|| keyCode == 335) {
				commitMobPowerChance();
				return true;
			}
			// 256 = Escape
			if (keyCode == 256) {
				mobPowerChanceField.method_1852(
						formatChanceInput(snapshot.mobPowerChance())
				);
				mobPowerChanceField.method_25365(false);
				return true;
			}
		}
		if (keyCode == 256
				&& editingValues) {
			cancelEditing();
			return true;
		}
		return super.method_25404(keyCode, scanCode, modifiers);
	}

	/**
	 * Sends a power action for the current player and power; either may be null, for example
	 * REMOVE_ALL uses only the player.
	 */
	private void send(CompoundAdminPanelNetworking.Action action) {
		CompoundAdminPanelClient.send(
				session(),
				action,
				selectedPlayer,
				selectedPower,
				false
		);
	}

	private void sendPassive(
			CompoundAdminPanelNetworking.PassiveAction action
	) {
		// Nothing is sent unless both a player and a passive are selected.
		if (selectedPlayer != null && selectedPassive != null) {
			CompoundAdminPanelClient.sendPassive(
					session(),
					selectedPlayer,
					action,
					selectedPassive
			);
		}
	}

	/**
	 * Resolves the target through CompoundAdminStateLogic.applyTarget and cancels instead of
	 * sending when it is null or no longer in the snapshot.
	 */
	private void applyValues() {
		UUID target = CompoundAdminStateLogic.applyTarget(
				editingPlayer,
				selectedPlayer
		);
		if (target == null || player(target) == null) {
			cancelEditing();
			return;
		}
		// Sends all four slider values as percentages with one decimal, taken from
		// PercentSlider.percent.
		CompoundAdminPanelClient.send(
				session(),
				CompoundAdminPanelNetworking.Action.SET_V_VALUES,
				target,
				null,
				false,
				permanentVSlider.percent(),
				temporaryVSlider.percent(),
				permanentToxicitySlider.percent(),
				temporaryToxicitySlider.percent()
		);
		// Editing ends at once, without waiting for the server; the snapshot that follows supplies
		// the applied values.
		editingValues = false;
		editingPlayer = null;
		rebuild();
	}

	private void cancelEditing() {
		editingValues = false;
		editingPlayer = null;
		rebuild();
	}

	/**
	 * Parses the field, sends a valid chance, rewrites the field in compact form and always drops
	 * focus; invalid input restores the snapshot's value.
	 */
	private void commitMobPowerChance() {
		if (mobPowerChanceField == null) {
			return;
		}
		// Both decimal separators are accepted: "12,5" becomes 12.5.
		String raw = mobPowerChanceField.method_1882().trim().replace(',', '.');
		try {
			double value = Double.parseDouble(raw);
			// Infinite, NaN and out-of-range values such as 150 go to the same catch as unparsable
			// text.
			if (!Double.isFinite(value) || value < 0.0 || value > 100.0) {
				throw new NumberFormatException();
			}
			CompoundAdminPanelClient.sendMobPowerChance(session(), value);
			mobPowerChanceField.method_1852(formatChanceInput(value));
		} catch (NumberFormatException ignored) {
			mobPowerChanceField.method_1852(
					formatChanceInput(snapshot.mobPowerChance())
			);
		}
		mobPowerChanceField.method_25365(false);
	}

	/**
	 * Formats to two decimals and strips trailing zeros and a bare point: 12.50 gives 12.5, 5.0
	 * gives 5, 0.25 stays 0.25.
	 */
	private static String formatChanceInput(double value) {
		// Locale.ROOT keeps the dot as the separator whatever the user's locale, which the parser
		// in commitMobPowerChance relies on.
		return String.format(java.util.Locale.ROOT, "%.2f", value)
				.replaceAll("(\\.\\d*?)0+$", "$1")
				.replaceAll("\\.$", "");
	}

	/**
	 * Called after every state change so the widgets are recreated for the new state; with
	 * field_22787 null there is nothing to rebuild.
	 */
	private void rebuild() {
		if (field_22787 != null) {
			method_25423(field_22787, field_22789, field_22790);
		}
	}

	/**
	 * True when the selected passive has a conflict group that any of the player's known passives
	 * also has. This includes the selected passive itself when the player already has it.
	 */
	private boolean passiveConflict(
			CompoundAdminPanelClient.PlayerEntry target,
			PassiveDefinition selected
	) {
		return target != null && selected != null && selected.conflictGroup() != null
				&& target.passives().stream()
				.map(entry -> PassiveRegistry.get(entry.id()))
				.filter(Objects::nonNull)
				.anyMatch(existing -> selected.conflictGroup().equals(
						existing.conflictGroup()
				));
	}

	/**
	 * Returns the first matching explanation (unsupported, inherent-only, conflict) or null.
	 */
	private class_2561 passiveReason(
			CompoundAdminPanelClient.PlayerEntry target,
			PassiveDefinition definition
	) {
		if (definition == null
				|| !definition.supportedTargets().contains(
				PassiveDefinition.TargetType.PLAYER
		)) {
			return class_2561.method_43471(
					"screen.compoundv.admin_panel.passive_reason.unsupported"
			);
		}
		if (definition.manualPolicy()
				== PassiveDefinition.ManualPolicy.INHERENT_ONLY) {
			return class_2561.method_43471(
					"screen.compoundv.admin_panel.passive_reason.inherent_only"
			);
		}
		// The conflict reason is skipped when the player already has this passive, since
		// passiveConflict would then match the passive against itself.
		if (passiveConflict(target, definition)
				&& (target == null || target.passive(definition.id()) == null)) {
			return class_2561.method_43471(
					"screen.compoundv.admin_panel.passive_reason.conflict"
			);
		}
		return null;
	}

	/**
	 * Appends the tier only to tiered passives the player holds, e.g. tier 2 gives "<name> T2".
	 */
	private static class_2561 tieredName(
			PassiveDefinition definition,
			int tier
	) {
		class_2561 name = class_2561.method_43471(
				definition.nameTranslationKey()
		);
		return tier > 0 && PassiveStatEffects.isTiered(definition)
				? name.method_27661().method_27693(" T" + tier)
				: name;
	}

	/**
	 * 20 ticks per second and 1200 per minute: 2500 ticks gives 2 minutes and 125 % 60 = 5
	 * seconds, shown as 2:05.
	 */
	private static String formatEmpoweredTime(int ticks) {
		return String.format(
				java.util.Locale.ROOT,
				"%d:%02d",
				ticks / 1200,
				(ticks / 20) % 60
		);
	}

	/**
	 * Each bit of the mask is the ordinal of a PassiveResolver.Source, e.g. mask 5 (bits 0 and 2)
	 * lists the first and third sources joined with " + ".
	 */
	private static class_2561 passiveSources(int mask) {
		List<String> names = new ArrayList<>();
		for (PassiveResolver.Source source : PassiveResolver.Source.values()) {
			if ((mask & (1 << source.ordinal())) != 0) {
				names.add(class_2561.method_43471(
						"screen.compoundv.admin_panel.passive_source."
								+ source.name().toLowerCase(java.util.Locale.ROOT)
				).getString());
			}
		}
		return class_2561.method_43469(
				"screen.compoundv.admin_panel.passive_sources",
				String.join(" + ", names)
		);
	}

	/**
	 * One server setting row: its translation suffix, current value from the snapshot, and the
	 * action that sets it.
	 */
	@Environment(EnvType.CLIENT)
	private record Setting(
			String key,
			boolean enabled,
			CompoundAdminPanelNetworking.Action action
	) {
	}

	/**
	 * Maps a row index to its setting; indices 0–8 are the nine settings and anything above 7
	 * yields mob insanity.
	 */
	private Setting setting(int index) {
		return switch (index) {
			case 0 -> new Setting(
					"v_amount_system",
					snapshot.vAmountEnabled(),
					CompoundAdminPanelNetworking.Action.SET_V_AMOUNT_SYSTEM
			);
			case 1 -> new Setting(
					"v_toxicity_system",
					snapshot.vToxicityEnabled(),
					CompoundAdminPanelNetworking.Action.SET_V_TOXICITY_SYSTEM
			);
			case 2 -> new Setting(
					"global_safe_mode",
					snapshot.globalSafeMode(),
					CompoundAdminPanelNetworking.Action.SET_GLOBAL_SAFE_MODE
			);
			case 3 -> new Setting(
					"mob_power_safe_mode",
					snapshot.mobPowerSafeMode(),
					CompoundAdminPanelNetworking.Action.SET_MOB_POWER_SAFE_MODE
			);
			case 4 -> new Setting(
					"infinite_energy",
					snapshot.infiniteEnergy(),
					CompoundAdminPanelNetworking.Action.SET_INFINITE_ENERGY
			);
			case 5 -> new Setting(
					"enable_heat",
					snapshot.heatEnabled(),
					CompoundAdminPanelNetworking.Action.SET_ENABLE_HEAT
			);
			case 6 -> new Setting(
					"randomize_power_potions",
					snapshot.randomizePowerPotions(),
					CompoundAdminPanelNetworking.Action.SET_RANDOMIZE_POWER_POTIONS
			);
			case 7 -> new Setting(
					"uncontrolled_activation",
					snapshot.uncontrolledActivation(),
					CompoundAdminPanelNetworking.Action
							.SET_UNCONTROLLED_ACTIVATION
			);
			default -> new Setting(
					"mob_insanity",
					snapshot.mobInsanity(),
					CompoundAdminPanelNetworking.Action.SET_MOB_INSANITY
			);
		};
	}

	private class_2561 toggleText(boolean enabled) {
		return class_2561.method_43471(
				enabled
						? "button.compoundv.admin_panel.enabled"
						: "button.compoundv.admin_panel.disabled"
		);
	}

	/**
	 * Linear search of the snapshot's players; a null uuid or one no longer listed gives null.
	 */
	private CompoundAdminPanelClient.PlayerEntry player(UUID uuid) {
		return uuid == null ? null : snapshot.players().stream()
				.filter(candidate -> candidate.uuid().equals(uuid))
				.findFirst()
				.orElse(null);
	}

	/**
	 * Unregistered power ids show their path instead of a translated name.
	 */
	private static class_2561 powerName(class_2960 id) {
		Power power = PowerRegistry.get(id);
		return power == null
				? class_2561.method_43470(id.method_12832())
				: class_2561.method_43471(power.getTranslationKey());
	}

	/**
	 * Delegates to CompoundAdminStateLogic so wheel scrolling and clampScrolls share one rule for
	 * a list's size and visible rows.
	 */
	private static int scroll(
			int current,
			int size,
			int visible,
			double amount
	) {
		return CompoundAdminStateLogic.scroll(
				current,
				size,
				visible,
				amount
		);
	}

	/**
	 * Re-bounds all four offsets against the current list sizes; the settings list has a fixed
	 * size of 9 with 4 visible.
	 */
	private void clampScrolls() {
		playerScroll = CompoundAdminStateLogic.clampScroll(
				playerScroll,
				snapshot.players().size(),
				VISIBLE_ROWS
		);
		powerScroll = CompoundAdminStateLogic.clampScroll(
				powerScroll,
				snapshot.powers().size(),
				VISIBLE_ROWS
		);
		passiveScroll = CompoundAdminStateLogic.clampScroll(
				passiveScroll,
				snapshot.passives().size(),
				VISIBLE_ROWS
		);
		generalScroll = CompoundAdminStateLogic.clampScroll(
				generalScroll,
				GENERAL_SETTING_COUNT,
				GENERAL_VISIBLE_ROWS
		);
	}

	/**
	 * Release, drag and move are converted to virtual coordinates like clicks, so sliders and the
	 * text field track the pointer under the scaled layout.
	 */
	@Override
	public boolean method_25406(double x, double y, int button) {
		return super.method_25406(
				layout.toVirtualX(x),
				layout.toVirtualY(y),
				button
		);
	}

	@Override
	public boolean method_25403(
			double x,
			double y,
			int button,
			double dx,
			double dy
	) {
		// Drag deltas are divided by the scale as well, e.g. at scale 2 a 10-pixel drag moves a
		// slider by 5 virtual units.
		return super.method_25403(
				layout.toVirtualX(x),
				layout.toVirtualY(y),
				button,
				dx / layout.scale(),
				dy / layout.scale()
		);
	}

	@Override
	public void method_16014(double x, double y) {
		super.method_16014(
				layout.toVirtualX(x),
				layout.toVirtualY(y)
		);
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	/**
	 * Clears the edit target, stops the backdrop started in method_25426 and tells the server the
	 * session is closed.
	 */
	@Override
	public void method_25432() {
		editingPlayer = null;
		CompoundMenuBackdrop.deactivate();
		if (notifyingClose) {
			CompoundAdminPanelClient.close(session());
		}
		super.method_25432();
	}

	/**
	 * A 0–100 slider whose value is read only on Apply, through percent(); moving it sends
	 * nothing.
	 */
	@Environment(EnvType.CLIENT)
	private static final class PercentSlider
			extends class_357 {
		private final String translationKey;

		private PercentSlider(
				int x,
				int y,
				int width,
				int height,
				String translationKey,
				double percent
		) {
			// The starting value is clamped and then scaled to a fraction: 150 becomes 1.0 and NaN
			// becomes 0.0.
			super(
					x,
					y,
					width,
					height,
					class_2561.method_43473(),
					clamp(percent) / 100.0
			);
			this.translationKey = translationKey;
			method_47400(class_7919.method_47407(
					class_2561.method_43471(
							"tooltip.compoundv.admin_panel.value_slider"
					)
			));
			// Sets the label once at construction, since the empty text given to the super
			// constructor would otherwise show until the first move.
			method_25346();
		}

		/**
		 * The label shows the value rounded to a whole percent, e.g. 12.3 shows as 12.
		 */
		@Override
		protected void method_25346() {
			method_25355(class_2561.method_43469(
					translationKey,
					Math.round(percent())
			));
		}

		/**
		 * Left empty because the value only takes effect when the editor's Apply button sends it.
		 */
		@Override
		protected void method_25344() {
		}

		/**
		 * Treats field_22753 as a fraction on the same scale the constructor passes: 0.12345
		 * becomes 123.45, rounds to 123, and gives 12.3.
		 */
		private double percent() {
			return Math.round(field_22753 * 1000.0) / 10.0;
		}

		/**
		 * Keeps finite values within 0 to 100 and maps NaN and infinities to 0.
		 */
		private static double clamp(double value) {
			return Double.isFinite(value)
					? Math.max(0.0, Math.min(100.0, value))
					: 0.0;
		}
	}

}
