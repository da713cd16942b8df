/*
 * Client screen that lets an admin inspect and edit one mob's powers and passives from a snapshot
 * held in the snapshot field. A Powers tab and a Passives tab share one scrollable catalog on the
 * left and an inspector with action buttons on the right. Buttons send actions tagged with the
 * snapshot's session id, and updateSnapshot swaps in new data and rebuilds the widgets. Drawing
 * happens in a virtual coordinate space that the layout scales and offsets, so every mouse
 * override converts screen coordinates to virtual ones first. Closing the screen turns off the
 * backdrop and closes the session.
 */
package lorvalin.compoundv.client.admin;

import lorvalin.compoundv.client.controls.backdrop.CompoundMenuBackdrop;
import lorvalin.compoundv.item.CompoundMobAdminPanelNetworking;
import lorvalin.compoundv.passive.PassiveDefinition;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.passive.PassiveResolver;
import lorvalin.compoundv.passive.PassiveStatEffects;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

@Environment(EnvType.CLIENT)
public final class CompoundMobAdminScreen extends class_437 {
    /**
     * Catalog rendering, click hit-testing and scroll clamping all use these two values: ten rows,
     * each 24 virtual pixels tall.
     */
    private static final int VISIBLE_ROWS = 10, ROW_HEIGHT = 24;
    private CompoundMobAdminPanelClient.Snapshot snapshot;
    /**
     * Mode is a field and not rebuilt, so the chosen tab survives every rebuild, because init
     * reads it to pick which buttons to create.
     */
    private Mode mode = Mode.POWERS;
    /**
     * The selections are null only when their catalog list is empty.
     */
    private class_2960 selectedPower, selectedPassive;
    /**
     * Each scroll value is the index of the first visible row in its own catalog list.
     */
    private int powerScroll, passiveScroll;
    /**
     * The layout is created in init, so it is null until the first init, and render returns early
     * while it is null.
     */
    private CompoundAdminLayout layout;

    public CompoundMobAdminScreen(CompoundMobAdminPanelClient.Snapshot snapshot) {
        super(class_2561.method_43471("screen.compoundv.admin_panel"));
        this.snapshot = snapshot;
        this.selectedPower = snapshot.powers().isEmpty() ? null : snapshot.powers().get(0);
        this.selectedPassive = snapshot.passives().isEmpty() ? null : snapshot.passives().get(0);
    }

    public UUID session() { return snapshot.session(); }
    public UUID targetUuid() { return snapshot.targetUuid(); }

    /**
     * A selection is kept only while the new snapshot still lists it; otherwise it falls back to
     * the first entry, or null. Scroll is clamped to size minus visible rows, never below zero.
     * With 14 powers the maximum is 4, so a scroll of 6 becomes 4; with 5 powers the maximum is 0.
     */
    public void updateSnapshot(CompoundMobAdminPanelClient.Snapshot updated) {
        snapshot = updated;
        if (selectedPower == null || !updated.powers().contains(selectedPower)) selectedPower = updated.powers().isEmpty() ? null : updated.powers().get(0);
        if (selectedPassive == null || !updated.passives().contains(selectedPassive)) selectedPassive = updated.passives().isEmpty() ? null : updated.passives().get(0);
        powerScroll = Math.min(powerScroll, Math.max(0, updated.powers().size() - VISIBLE_ROWS));
        passiveScroll = Math.min(passiveScroll, Math.max(0, updated.passives().size() - VISIBLE_ROWS));
        // The rebuild recreates the buttons, so their enabled states follow the new snapshot.
        rebuild();
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The layout is rebuilt from the current screen size on every init, so a resize and a
        // rebuild both refresh its scale and offset.
        layout = new CompoundAdminLayout(field_22789, field_22790);
        CompoundMenuBackdrop.activate();
        // Index 0 maps to POWERS and 1 to PASSIVES through Mode.values(). The current mode's tab
        // is disabled so it reads as the selected one, and clicking a tab sets the mode and
        // rebuilds.
        for (int i = 0; i < 2; i++) {
            Mode value = Mode.values()[i];
            class_4185 tab = addButton(CompoundAdminLayout.tab(i, 2), class_2561.method_43471(i == 0 ? "screen.compoundv.admin_panel.tab.powers" : "screen.compoundv.admin_panel.tab.passives"), b -> { mode = value; rebuild(); });
            tab.field_22763 = mode != value;
        }
        // Only one tab's action buttons exist at a time.
        if (mode == Mode.POWERS) createPowerActions(); else createPassiveActions();
    }

    private void createPowerActions() {
        boolean owns = selectedPower != null && snapshot.owns(selectedPower);
        // The grant, revoke and remove-all actions send selectedPower with them.
        class_4185 grant = addButton(new CompoundAdminLayout.Rect(338, 84, 132, 20), class_2561.method_43471("button.compoundv.admin_panel.grant_power"), b -> send(CompoundMobAdminPanelNetworking.Action.GRANT_POWER));
        class_4185 revoke = addButton(new CompoundAdminLayout.Rect(480, 84, 132, 20), class_2561.method_43471("button.compoundv.admin_panel.revoke_power"), b -> send(CompoundMobAdminPanelNetworking.Action.REMOVE_POWER));
        class_4185 removeAll = addButton(new CompoundAdminLayout.Rect(338, 110, 274, 20), class_2561.method_43471("button.compoundv.admin_panel.remove_all_powers"), b -> send(CompoundMobAdminPanelNetworking.Action.REMOVE_ALL));
        // The safe mode toggle stays enabled no matter what is selected.
        addButton(new CompoundAdminLayout.Rect(338, 232, 274, 20), class_2561.method_43471("button.compoundv.mob_admin_panel.toggle_safe_mode"), b -> send(CompoundMobAdminPanelNetworking.Action.TOGGLE_SAFE_MODE));
        // Grant needs a selection the mob does not own yet, revoke needs an owned selection, and
        // remove-all needs at least one owned power.
        grant.field_22763 = selectedPower != null && !owns;
        revoke.field_22763 = owns;
        removeAll.field_22763 = !snapshot.owned().isEmpty();
    }

    private void createPassiveActions() {
        // The definition may be null for an unregistered or null selection, and effective is null
        // when the mob does not have the passive.
        PassiveDefinition definition = PassiveRegistry.get(selectedPassive);
        CompoundMobAdminPanelClient.PassiveEntry effective = snapshot.passive(selectedPassive);
        boolean hasPower = !snapshot.owned().isEmpty();
        // Supported requires a definition, the state logic accepting the mob's power ownership,
        // and POWERED_MOB among the definition's targets.
        boolean supported = definition != null && CompoundAdminStateLogic.canGrantMobPassive(hasPower)
                && definition.supportedTargets().contains(PassiveDefinition.TargetType.POWERED_MOB);
        boolean conflict = passiveConflict(definition);
        class_4185 grant = addButton(new CompoundAdminLayout.Rect(338, 286, 132, 20), class_2561.method_43471("button.compoundv.admin_panel.grant_passive"), b -> sendPassive(CompoundMobAdminPanelNetworking.PassiveAction.GRANT));
        class_4185 revoke = addButton(new CompoundAdminLayout.Rect(480, 286, 132, 20), class_2561.method_43471("button.compoundv.admin_panel.revoke_passive"), b -> sendPassive(CompoundMobAdminPanelNetworking.PassiveAction.REVOKE));
        // Because supported is checked first, the short-circuit means manualPolicy() is only
        // called on a non-null definition. Grant also needs the passive absent and no conflict;
        // revoke needs it present.
        grant.field_22763 = supported && definition.manualPolicy() == PassiveDefinition.ManualPolicy.GRANTABLE && effective == null && !conflict;
        revoke.field_22763 = supported && definition.manualPolicy() == PassiveDefinition.ManualPolicy.GRANTABLE && effective != null;
        // Tier buttons exist only for an effective tiered passive. At tier 1 of a maximum of 3,
        // decrease is disabled and increase is enabled.
        if (effective != null && PassiveStatEffects.isTiered(definition)) {
            class_4185 decrease = addButton(new CompoundAdminLayout.Rect(338, 258, 36, 20), class_2561.method_43470("\u2212"), b -> sendPassive(CompoundMobAdminPanelNetworking.PassiveAction.DECREASE_TIER));
            class_4185 increase = addButton(new CompoundAdminLayout.Rect(576, 258, 36, 20), class_2561.method_43470("+"), b -> sendPassive(CompoundMobAdminPanelNetworking.PassiveAction.INCREASE_TIER));
            decrease.field_22763 = effective.tier() > 1;
            increase.field_22763 = effective.tier() < PassiveStatEffects.maxTier(definition);
        }
        // A mob with no power gets the no-power reason before any per-passive reason. The reason
        // is shown as a tooltip only on buttons that are disabled.
        class_2561 reason = !hasPower ? class_2561.method_43471("screen.compoundv.admin_panel.passive_reason.no_power") : passiveReason(definition);
        if (reason != null) {
            if (!grant.field_22763) grant.method_47400(class_7919.method_47407(reason));
            if (!revoke.field_22763) revoke.method_47400(class_7919.method_47407(reason));
        }
    }

    /**
     * Rect coordinates are virtual. The widgets live in virtual space, and the mouse overrides
     * below convert input to match.
     */
    private class_4185 addButton(CompoundAdminLayout.Rect virtual, class_2561 label, class_4185.class_4241 action) {
        return method_37063(class_4185.method_46430(label, action).method_46434(virtual.x(), virtual.y(), virtual.width(), virtual.height()).method_46431());
    }

    @Override public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (layout == null) return;
        // The animated backdrop is drawn only while a world is loaded; otherwise the whole screen
        // is filled with an opaque color.
        if (field_22787 != null && field_22787.field_1687 != null) CompoundMenuBackdrop.render(delta);
        else context.method_25294(0, 0, field_22789, field_22790, 0xFF080A0B);
        // Push, translate and scale the matrix stack, so everything up to the matching pop is
        // drawn in virtual coordinates.
        context.method_51448().method_22903(); context.method_51448().method_46416(layout.offsetX(), layout.offsetY(), 0); context.method_51448().method_22905(layout.scale(), layout.scale(), 1);
        CompoundAdminRender.shell(context, field_22793, class_2561.method_43473(), class_2561.method_43470(snapshot.targetName()), class_2561.method_43473());
        renderCatalog(context);
        if (mode == Mode.POWERS) renderPowerInspector(context); else renderPassiveInspector(context);
        // Widgets get virtual mouse coordinates so hover checks line up with the scaled drawing,
        // and then the matrix is popped.
        super.method_25394(context, (int) layout.toVirtualX(mouseX), (int) layout.toVirtualY(mouseY), delta); context.method_51448().method_22909();
    }

    /**
     * Draws up to VISIBLE_ROWS entries starting at the active scroll and stops early at the end of
     * the list.
     */
    private void renderCatalog(class_332 context) {
        class_2561 heading = class_2561.method_43471(mode == Mode.POWERS ? "screen.compoundv.admin_panel.available_powers" : "screen.compoundv.admin_panel.available_passives");
        context.method_51439(field_22793, heading, 18, 55, 0xFFB7B1A3, false);
        int scroll = mode == Mode.POWERS ? powerScroll : passiveScroll;
        List<class_2960> values = mode == Mode.POWERS ? snapshot.powers() : snapshot.passives();
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int index = scroll + row; if (index >= values.size()) break; class_2960 id = values.get(index); class_2561 badge = null, name; boolean selected;
            if (mode == Mode.POWERS) { name = powerName(id); if (snapshot.owns(id)) badge = class_2561.method_43471("screen.compoundv.admin_panel.badge.assigned"); selected = id.equals(selectedPower); }
            else { PassiveDefinition definition = PassiveRegistry.get(id); CompoundMobAdminPanelClient.PassiveEntry effective = snapshot.passive(id); name = definition == null ? class_2561.method_43470(id.method_12832()) : tieredName(definition, effective == null ? 0 : effective.tier()); if (snapshot.passive(id) != null) badge = class_2561.method_43471("screen.compoundv.admin_panel.badge.effective"); selected = id.equals(selectedPassive); }
            CompoundAdminRender.listRow(context, field_22793, CompoundAdminLayout.row(CompoundAdminLayout.MOB_CATALOG_LIST, row, ROW_HEIGHT), name, badge, selected);
        }
        CompoundAdminRender.scrollbar(context, CompoundAdminLayout.MOB_CATALOG_LIST, values.size(), VISIBLE_ROWS, scroll);
    }

    /**
     * Fills the inspector box and centers the heading at virtual y 66, shared by both tabs.
     */
    private void inspectorHeader(class_332 context) { CompoundAdminLayout.Rect box = CompoundAdminLayout.MOB_INSPECTOR; context.method_25294(box.x(), box.y(), box.right(), box.bottom(), 0xD9141819); drawCentered(context, class_2561.method_43471("screen.compoundv.admin_panel.powered_mob"), CompoundAdminLayout.MOB_INSPECTOR_CONTENT, 66, 0xFFF4F1E8); }

    private void renderPowerInspector(class_332 context) {
        inspectorHeader(context);
        CompoundAdminRender.meter(context, field_22793, class_2561.method_43471("screen.compoundv.admin_panel.meter.v"), snapshot.vAmount(), 338, 148, 132, 0xFF22C9CB);
        CompoundAdminRender.meter(context, field_22793, class_2561.method_43471("screen.compoundv.admin_panel.meter.toxicity"), snapshot.totalToxicity(), 480, 148, 132, 0xFFD53D55);
        // Permanent and temporary components are rounded to whole numbers for the short summary
        // line.
        context.method_51439(field_22793, class_2561.method_43469("screen.compoundv.mob_admin_panel.components_short", Math.round(snapshot.permanentV()), Math.round(snapshot.temporaryV())), 338, 166, 0xFFB7B1A3, false);
        context.method_51439(field_22793, class_2561.method_43469("screen.compoundv.mob_admin_panel.components_short", Math.round(snapshot.permanentToxicity()), Math.round(snapshot.temporaryToxicity())), 480, 166, 0xFFB7B1A3, false);
        drawValue(context, class_2561.method_43471("screen.compoundv.mob_admin_panel.safe_mode_label"), class_2561.method_43471(snapshot.safeMode() ? "button.compoundv.admin_panel.enabled" : "button.compoundv.admin_panel.disabled"), 338, 204, 274);
    }

    private void renderPassiveInspector(class_332 context) {
        // With no definition, only the header is drawn.
        inspectorHeader(context); PassiveDefinition definition = PassiveRegistry.get(selectedPassive); if (definition == null) return;
        drawCentered(context, class_2561.method_43471(definition.nameTranslationKey()), CompoundAdminLayout.MOB_INSPECTOR_CONTENT, 91, 0xFFF4F1E8);
        // The description is clipped to its box so long wrapped text cannot spill into the buttons
        // below.
        withScissor(context, CompoundAdminLayout.MOB_PASSIVE_DESCRIPTION, () -> CompoundAdminRender.wrapped(context, field_22793, class_2561.method_43471(definition.descriptionTranslationKey()), 338, 109, 274, 10, 0xFFB7B1A3));
        CompoundMobAdminPanelClient.PassiveEntry effective = snapshot.passive(definition.id());
        // 475 is the middle of the inspector content, 338 plus half of 274, so the tier label is
        // centered over the tier buttons.
        if (effective != null && PassiveStatEffects.isTiered(definition)) { class_2561 tier = class_2561.method_43469("screen.compoundv.admin_panel.passive_tier", effective.tier()); context.method_51439(field_22793, tier, 475 - field_22793.method_27525(tier) / 2, 264, 0xFFF4F1E8, false); }
    }

    /**
     * The " T" suffix is added only for a positive tier of a tiered passive; otherwise the plain
     * name is returned.
     */
    private static class_2561 tieredName(PassiveDefinition definition, int tier) { class_2561 name = class_2561.method_43471(definition.nameTranslationKey()); return tier > 0 && PassiveStatEffects.isTiered(definition) ? name.method_27661().method_27693(" T" + tier) : name; }
    /**
     * The label is trimmed to width minus 54, at least 40, and the value is right-aligned. For
     * width 274 the label gets up to 220 pixels.
     */
    private void drawValue(class_332 context, class_2561 label, class_2561 value, int x, int y, int width) { context.method_51439(field_22793, CompoundAdminRender.trim(field_22793, label, Math.max(40, width - 54)), x, y, 0xFFB7B1A3, false); context.method_51439(field_22793, value, x + width - field_22793.method_27525(value), y, 0xFFF4F1E8, false); }
    private void drawCentered(class_332 context, class_2561 text, CompoundAdminLayout.Rect bounds, int y, int color) { class_2561 fitted = CompoundAdminRender.trim(field_22793, text, bounds.width()); context.method_51439(field_22793, fitted, bounds.x() + (bounds.width() - field_22793.method_27525(fitted)) / 2, y, color, false); }

    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only the left button selects. A virtual y 50 pixels below the list top gives row 50 / 24
        // = 2. A click on an empty row inside the list is still consumed and triggers a rebuild.
        if (button == 0) { double vx = layout.toVirtualX(mouseX), vy = layout.toVirtualY(mouseY); if (CompoundAdminLayout.MOB_CATALOG_LIST.contains(vx, vy)) { int row = (int) ((vy - CompoundAdminLayout.MOB_CATALOG_LIST.y()) / ROW_HEIGHT); if (row < VISIBLE_ROWS) { if (mode == Mode.POWERS && powerScroll + row < snapshot.powers().size()) selectedPower = snapshot.powers().get(powerScroll + row); if (mode == Mode.PASSIVES && passiveScroll + row < snapshot.passives().size()) selectedPassive = snapshot.passives().get(passiveScroll + row); rebuild(); return true; } } }
        // Clicks not taken by the list go to the widgets in virtual coordinates.
        return super.method_25402(layout.toVirtualX(mouseX), layout.toVirtualY(mouseY), button);
    }
    /**
     * Scrolling over the list clamps through the state logic and rebuilds; elsewhere, scrolling
     * goes to the widgets in virtual coordinates.
     */
    @Override public boolean method_25401(double mouseX, double mouseY, double amount) { double vx = layout.toVirtualX(mouseX), vy = layout.toVirtualY(mouseY); if (CompoundAdminLayout.MOB_CATALOG_LIST.contains(vx, vy)) { if (mode == Mode.POWERS) powerScroll = scroll(powerScroll, snapshot.powers().size(), VISIBLE_ROWS, amount); else passiveScroll = scroll(passiveScroll, snapshot.passives().size(), VISIBLE_ROWS, amount); rebuild(); return true; } return super.method_25401(vx, vy, amount); }
    private void send(CompoundMobAdminPanelNetworking.Action action) { CompoundMobAdminPanelClient.send(session(), action, selectedPower); }
    /**
     * Passive actions are not sent when nothing is selected.
     */
    private void sendPassive(CompoundMobAdminPanelNetworking.PassiveAction action) { if (selectedPassive != null) CompoundMobAdminPanelClient.sendPassive(session(), action, selectedPassive); }
    /**
     * A conflict is any effective passive whose conflict group equals this one's non-null group.
     * An effective passive matches itself, which is why passiveReason reports a conflict only for
     * passives the mob lacks.
     */
    private boolean passiveConflict(PassiveDefinition definition) { return definition != null && definition.conflictGroup() != null && snapshot.effectivePassives().stream().map(entry -> PassiveRegistry.get(entry.id())).filter(Objects::nonNull).anyMatch(existing -> definition.conflictGroup().equals(existing.conflictGroup())); }
    /**
     * The checks run in a fixed order: an unsupported target first, then a non-grantable policy,
     * then a conflict. A null result means no tooltip.
     */
    private class_2561 passiveReason(PassiveDefinition definition) { if (definition == null || !definition.supportedTargets().contains(PassiveDefinition.TargetType.POWERED_MOB)) return class_2561.method_43471("screen.compoundv.admin_panel.passive_reason.unsupported"); if (definition.manualPolicy() != PassiveDefinition.ManualPolicy.GRANTABLE) return class_2561.method_43471("screen.compoundv.admin_panel.passive_reason.inherent_only"); if (snapshot.passive(definition.id()) == null && passiveConflict(definition)) return class_2561.method_43471("screen.compoundv.admin_panel.passive_reason.conflict"); return null; }
    /**
     * Each bit of mask is read by source ordinal. A mask of 0b101 lists the sources with ordinals
     * 0 and 2, joined with " + ".
     */
    private static class_2561 passiveSources(int mask) { List<String> names = new ArrayList<>(); for (PassiveResolver.Source source : PassiveResolver.Source.values()) if ((mask & (1 << source.ordinal())) != 0) names.add(class_2561.method_43471("screen.compoundv.admin_panel.passive_source." + source.name().toLowerCase(Locale.ROOT)).getString()); return class_2561.method_43469("screen.compoundv.admin_panel.passive_sources", String.join(" + ", names)); }
    private static int scroll(int current, int size, int visible, double amount) { return CompoundAdminStateLogic.scroll(current, size, visible, amount); }
    /**
     * Rebuilds only once the screen has a client, re-running init at the current size.
     */
    private void rebuild() { if (field_22787 != null) method_25423(field_22787, field_22789, field_22790); }
    /**
     * The virtual rectangle is converted to screen pixels for the scissor, and finally always ends
     * the scissor even if drawing throws.
     */
    private void withScissor(class_332 context, CompoundAdminLayout.Rect virtual, Runnable draw) { CompoundAdminLayout.IntRect physical = layout.toScreenPixels(virtual); context.method_44379(physical.x(), physical.y(), physical.x() + physical.width(), physical.y() + physical.height()); try { draw.run(); } finally { context.method_44380(); } }
    @Override public boolean method_25406(double x, double y, int button) { return super.method_25406(layout.toVirtualX(x), layout.toVirtualY(y), button); }
    /**
     * Drag deltas are divided by the scale so widgets move by virtual pixels.
     */
    @Override public boolean method_25403(double x, double y, int button, double dx, double dy) { return super.method_25403(layout.toVirtualX(x), layout.toVirtualY(y), button, dx / layout.scale(), dy / layout.scale()); }
    @Override public void method_16014(double x, double y) { super.method_16014(layout.toVirtualX(x), layout.toVirtualY(y)); }
    /**
     * Unregistered powers show their id path instead of a translated name.
     */
    private static class_2561 powerName(class_2960 id) { Power power = PowerRegistry.get(id); return power == null ? class_2561.method_43470(id.method_12832()) : class_2561.method_43471(power.getTranslationKey()); }
    /**
     * Returns false, so opening this screen does not pause the game.
     */
    @Override public boolean method_25421() { return false; }
    /**
     * Turns off the backdrop that init turned on and closes this session before the base cleanup
     * runs.
     */
    @Override public void method_25432() { CompoundMenuBackdrop.deactivate(); CompoundMobAdminPanelClient.close(session()); super.method_25432(); }
    @Environment(EnvType.CLIENT) private enum Mode { POWERS, PASSIVES }
}
