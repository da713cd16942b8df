/*
 * Draws and drives a scaled menu for the displayed power with three category pages (abilities,
 * passives, customization), a pair of V and toxicity vials, an empowered-tier tab, a player
 * preview and a footer with safe-mode and HUD buttons. Drawing happens in a virtual coordinate
 * space that CompoundMenuLayout maps to screen pixels, so hit tests convert the mouse with
 * toVirtualX/toVirtualY or menuLayout.contains before comparing it with the fixed rectangles.
 * Ability rows can be re-keyed by clicking their key badge and reordered by dragging their bodies,
 * after which a short eased animation slides the swapped rows. Customization either hands off to a
 * RegisteredCustomizationPanel or uses built-in beam color, eye offset and phrase editors that
 * preview locally and send results through CompoundCustomizationClient. Category switches and some
 * snapshots call rebuild, which sets the screen up again so its widgets match the current state.
 */
package lorvalin.compoundv.client.controls;

import lorvalin.compoundv.client.ability.AbilityPresentationRegistry;
import lorvalin.compoundv.client.controls.backdrop.CompoundMenuBackdrop;
import lorvalin.compoundv.client.hud.CompoundHudEditorScreen;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.passive.CompoundPassivesData;
import lorvalin.compoundv.client.safety.SafeModeClient;
import lorvalin.compoundv.customization.BeamCustomization;
import lorvalin.compoundv.customization.CustomizationRegistry;
import lorvalin.compoundv.passive.PassiveDefinition;
import lorvalin.compoundv.power.ability.AbilityKey;
import lorvalin.compoundv.power.ability.AbilityRequirementRegistry;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1074;
import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_3675;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;
import net.minecraft.class_757;
import net.minecraft.class_7919;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class CompoundControlsScreen extends class_437 {
    /**
     * Length of the row-swap slide. animatedRow divides elapsed time by it, and
     * isSwapAnimationActive blocks hover, clicks and tooltips on the ability rows until it has
     * passed.
     */
    private static final long SWAP_ANIMATION_MILLIS = 180L;
    /**
     * Vial geometry in virtual units. drawGauges, gaugeTooltipAt and gaugeBounds all derive
     * positions from these, so the drawn vial and its hover area stay aligned; VIAL_HEIGHT is the
     * fill height for a value of 100.
     */
    private static final int VIAL_WIDTH = 12;

    private static final int VIAL_HEIGHT = 252;
    private static final int VIAL_GAP = 5;
    /**
     * Fill colors for the lower permanent part and the upper temporary part of each vial, passed
     * into drawGauge as baseColor and temporaryColor.
     */
    private static final int V_PERMANENT_COLOR = 0xFF00AAAA;
    private static final int V_TEMPORARY_COLOR = 0xFF55FFFF;
    private static final int TOXICITY_PERMANENT_COLOR = 0xFFAA0000;
    private static final int TOXICITY_TEMPORARY_COLOR = 0xFFFF5555;

    /**
     * Screen to return to from method_25419; null when built with the no-argument constructor.
     */
    private final class_437 parent;
    private final CompoundMenuPlayerPreviewRenderer previewRenderer = new CompoundMenuPlayerPreviewRenderer();
    /**
     * Holds the selected category, the focused ability, the slot whose key is being captured and
     * the drag state; the drawing code and the input handlers read it.
     */
    private final CompoundMenuInteractionState interactionState = new CompoundMenuInteractionState();
    /**
     * Focus and scroll position for the passive list, keyed by passive id.
     */
    private final CompoundMenuPassiveListState<class_2960> passiveListState =
            new CompoundMenuPassiveListState<>();
    /**
     * Created in method_25426 for the current screen size and null before that, which is why
     * drawing and the mouse handlers check it first.
     */
    private CompoundMenuLayout menuLayout;
    /**
     * Last screen position of the mouse during an ability drag, followed by the offset between the
     * grab point and the body's top-left corner in virtual units; drawDraggedRow combines them so
     * the dragged body stays under the cursor at the point where it was grabbed.
     */
    private double dragMouseX;
    private double dragMouseY;
    private double dragGrabOffsetX;
    private double dragGrabOffsetY;
    /**
     * Non-null only while the latest swap may still be sliding; cleared lazily by animatedRow and
     * isSwapAnimationActive once SWAP_ANIMATION_MILLIS has passed.
     */
    private SwapAnimation swapAnimation;
    private class_4185 safeModeButton;
    /**
     * One button per category, indexed by Category ordinal; createCategoryButtons fills them and
     * refreshCategoryButtons switches off field_22763 on the one for the current category.
     */
    private final class_4185[] categoryButtons = new class_4185[CompoundMenuInteractionState.Category.values().length];
    /**
     * Power id the customization widgets were built for. method_25394 compares it with the
     * displayed power each frame and rebuilds on a mismatch.
     */
    private class_2960 customizationPower;
    private class_342 customizationTextField;
    private class_4185 customizationPrimaryButton;
    private class_4185 customizationSecondaryButton;
    private BeamSlider eyeHeightSlider;
    private BeamSlider eyeSpacingSlider;
    /**
     * Set by a press on the wheel or brightness bar and cleared on release of button 0.
     * method_25403 routes drags to them, and onCustomizationSnapshot holds off rebuilding while
     * either is set so a snapshot does not replace widgets mid-drag.
     */
    private boolean colorWheelDragging;
    private boolean brightnessDragging;
    /**
     * Current HSB pick in the 0 to 1 range, brought in line with the stored color by
     * createCustomizationWidgets and setPreviewRgb and changed directly by the wheel and
     * brightness drags.
     */
    private float colorHue;
    private float colorSaturation;
    private float colorBrightness = 1f;
    /**
     * True only while this code writes into the hex field itself, so previewHexColor ignores
     * change callbacks that the write may trigger instead of feeding the value back.
     */
    private boolean syncingHexField;
    /**
     * Phrase currently loaded for editing, or null when the field adds a new phrase; it decides
     * the primary button label and which code submitPhrase sends.
     */
    private String editingPhrase;
    /**
     * Index of the first of the five visible phrase rows; clamped to 0 through size minus 5
     * wherever it is read or changed.
     */
    private int phraseScroll;
    /**
     * The first press of the clear button only sets this and relabels the button; the second press
     * sends the clear.
     */
    private boolean confirmingClear;
    /**
     * Hash of the customization values last acted on, so a repeated identical snapshot causes no
     * rebuild.
     */
    private int lastCustomizationSnapshotHash;
    /**
     * Panel for powers that CustomizationRegistry lists categories for; kept across rebuilds while
     * the power stays the same.
     */
    private RegisteredCustomizationPanel registeredCustomizationPanel;

    /**
     * Opens without a parent, so method_25419 later passes null to method_1507.
     */
    public CompoundControlsScreen() {
        this(null);
    }

    public CompoundControlsScreen(class_437 parent) {
        super(class_2561.method_43471("screen.compoundv.compound_controls"));
        this.parent = parent;
    }

    /**
     * Sets the screen up for the current size: builds the layout, activates the backdrop, requests
     * customization data, then adds the category tabs, the two footer buttons and the
     * customization widgets. The layout must exist first because every position below is converted
     * through it, and refreshSafeModeButton needs safeModeButton assigned before it runs.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        menuLayout = new CompoundMenuLayout(this.field_22789, this.field_22790);
        CompoundMenuBackdrop.activate();
        CompoundCustomizationClient.request();
        createCategoryButtons();

        CompoundMenuLayout.IntRect footer = menuLayout.toScreenPixels(CompoundMenuLayout.FOOTER);
        // Footer buttons scale with the layout within bounds: the gap is at least 3, the height
        // lies between 10 and 20 and fits inside the footer minus a scaled margin, and each width
        // is at least 90 or the label width plus 18.
        int buttonGap = Math.max(3, Math.round(6f * menuLayout.scale()));
        int buttonHeight = Math.max(10, Math.min(20, footer.height() - Math.max(2, Math.round(4f * menuLayout.scale()))));
        int safeModeWidth = Math.max(90, this.field_22793.method_27525(safeModeLabel()) + 18);
        int hudWidth = Math.max(90, this.field_22793.method_27525(class_2561.method_43471("button.compoundv.hud_settings")) + 18);
        int availableWidth = Math.max(120, footer.width() - 12);
        // When both buttons do not fit, the available width minus the gap is split between them.
        // Example: 201 available with a gap of 6 leaves 195, giving the safe-mode button 97 and
        // the HUD button 98.
        if (safeModeWidth + hudWidth + buttonGap > availableWidth) {
            safeModeWidth = (availableWidth - buttonGap) / 2;
            hudWidth = availableWidth - buttonGap - safeModeWidth;
        }
        int totalWidth = safeModeWidth + buttonGap + hudWidth;
        // Centers the button pair horizontally in the footer and the buttons vertically.
        int groupX = footer.x() + (footer.width() - totalWidth) / 2;
        int buttonY = footer.y() + (footer.height() - buttonHeight) / 2;
        safeModeButton = method_37063(class_4185.method_46430(
                        safeModeLabel(),
                        button -> SafeModeClient.requestToggle())
                .method_46434(groupX, buttonY, safeModeWidth, buttonHeight)
                .method_46436(safeModeTooltip())
                .method_46431());
        method_37063(class_4185.method_46430(
                        class_2561.method_43471("button.compoundv.hud_settings"),
                        button -> {
                            // Opens the HUD editor with this screen as its parent, so leaving it
                            // comes back here.
                            if (this.field_22787 != null) {
                                this.field_22787.method_1507(new CompoundHudEditorScreen(this));
                            }
                        })
                .method_46434(groupX + safeModeWidth + buttonGap, buttonY, hudWidth, buttonHeight)
                .method_46431());
        // The customization widgets come last because createCustomizationWidgets reads the
        // category and layout that the earlier steps settled.
        refreshSafeModeButton();
        refreshCategoryButtons();
        createCustomizationWidgets();
    }

    /**
     * Adds one tab per category at the layout's categoryTab rectangle. The switch in
     * previewCategory has no default, so Category has exactly the three constants that match these
     * three keys.
     */
    private void createCategoryButtons() {
        String[] keys = {
                "screen.compoundv.menu.category.abilities",
                "screen.compoundv.menu.category.passives",
                "screen.compoundv.menu.category.customization"
        };
        for (int i = 0; i < categoryButtons.length; i++) {
            // Copied into an effectively final local so each lambda captures its own index.
            int categoryIndex = i;
            var rect = menuLayout.toScreenPixels(CompoundMenuLayout.categoryTab(i));
            categoryButtons[i] = method_37063(class_4185.method_46430(
                            class_2561.method_43471(keys[i]),
                            button -> {
                                // Switching category drops any drag anchor and preview rotation,
                                // updates which tab is switched off and rebuilds so the page's
                                // widgets match the new category.
                                interactionState.selectCategory(CompoundMenuInteractionState.Category.values()[categoryIndex]);
                                clearDragAnchor();
                                previewRenderer.cancelRotation();
                                refreshCategoryButtons();
                                rebuild();
                            })
                    .method_46434(rect.x(), rect.y(), rect.width(), rect.height())
                    .method_46431());
        }
    }

    private void refreshCategoryButtons() {
        for (int i = 0; i < categoryButtons.length; i++) {
            if (categoryButtons[i] != null) {
                // field_22763 is false only on the button of the current category.
                categoryButtons[i].field_22763 = interactionState.category() != CompoundMenuInteractionState.Category.values()[i];
            }
        }
    }

    /**
     * Runs on teardown. A registered panel for the shown power is told it was removed; for the
     * built-in beam editors the hex field's text is first applied as a preview and the beam values
     * are then sent, so a color typed but not confirmed with a key is still sent. The backdrop and
     * any preview rotation are stopped in all cases.
     */
    @Override
    public void method_25432() {
        if (interactionState.category() == CompoundMenuInteractionState.Category.CUSTOMIZATION
                && registeredCustomizationPanel != null
                && registeredCustomizationPanel.powerId().equals(customizationPower)) {
            registeredCustomizationPanel.removed();
        } else if (interactionState.category() == CompoundMenuInteractionState.Category.CUSTOMIZATION
                && (isLaserCustomizationPower() || isCustomizationPower("granite_blast"))) {
            // An empty string fails the hex pattern, so without a field the preview is left as it
            // is and the current values are sent.
            previewHexColor(customizationTextField == null ? "" : customizationTextField.method_1882());
            commitBeamCustomization();
        }
        CompoundMenuBackdrop.deactivate();
        previewRenderer.cancelRotation();
        super.method_25432();
    }

    /**
     * Hands control back to the parent screen through the client; with no client nothing happens.
     */
    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Nothing is drawn until method_25426 has created the layout.
        if (menuLayout == null) {
            return;
        }
        // If the displayed power changed while on the customization page, the widgets belong to
        // the old power; this frame is skipped and everything is rebuilt, and the next frame draws
        // with the new widgets.
        if (interactionState.category() == CompoundMenuInteractionState.Category.CUSTOMIZATION
                && !Objects.equals(customizationPower, CompoundControlsData.displayedPowerId())) {
            rebuild();
            return;
        }
        refreshSafeModeButton();
        // With a world loaded the animated backdrop is drawn; otherwise a solid fill covers the
        // whole screen.
        if (this.field_22787 != null && this.field_22787.field_1687 != null) {
            CompoundMenuBackdrop.render(delta);
        } else {
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF061619);
        }

        // The mouse is converted to virtual units once; hover focus and the tooltip lookups use
        // these values. Tooltip sources are tried in the order locked ability, empowered tab,
        // gauge, and the first non-null result wins.
        double virtualMouseX = menuLayout.toVirtualX(mouseX);
        double virtualMouseY = menuLayout.toVirtualY(mouseY);
        updateHoverFocus(virtualMouseX, virtualMouseY);
        List<class_2561> hoveredTooltip = lockedAbilityTooltipAt(virtualMouseX, virtualMouseY);
        if (hoveredTooltip == null) {
            hoveredTooltip = empoweredTooltipAt(virtualMouseX, virtualMouseY);
        }
        if (hoveredTooltip == null) {
            hoveredTooltip = gaugeTooltipAt(virtualMouseX, virtualMouseY);
        }

        // Offsets and scales the pose so every draw call up to method_22909 can use virtual
        // coordinates from CompoundMenuLayout; the pop below must stay paired with this push.
        context.method_51448().method_22903();
        context.method_51448().method_46416(menuLayout.offsetX(), menuLayout.offsetY(), 0f);
        context.method_51448().method_22905(menuLayout.scale(), menuLayout.scale(), 1f);
        drawBackdropLayers(context);
        drawPowerName(context);
        drawGauges(context, virtualMouseX, virtualMouseY);
        drawEmpoweredTab(context, virtualMouseX, virtualMouseY);
        if (interactionState.category() == CompoundMenuInteractionState.Category.ABILITIES) {
            drawAbilitiesPage(context, virtualMouseX, virtualMouseY);
        } else if (interactionState.category() == CompoundMenuInteractionState.Category.PASSIVES) {
            drawPassivesPage(context, virtualMouseX, virtualMouseY);
        } else {
            drawCustomizationPage(context, virtualMouseX, virtualMouseY, delta);
        }
        drawFooter(context);
        context.method_51448().method_22909();

        // The player preview, the widgets and the tooltip are drawn after the pop in screen
        // pixels, since their bounds come from toScreenPixels; the tooltip comes last so it sits
        // over everything.
        renderPlayerPreview(context, delta);
        super.method_25394(context, mouseX, mouseY, delta);
        if (hoveredTooltip != null) {
            context.method_51437(this.field_22793, hoveredTooltip, Optional.empty(), mouseX, mouseY);
        }
    }

    /**
     * Creates the customization widgets for the displayed power, picking one of three layouts: a
     * registered panel, the phrase editor for the oh_father power, or the beam color editor for
     * the laser and granite_blast powers. Other powers get no widgets and drawCustomizationPage
     * shows an unavailable message instead.
     */
    private void createCustomizationWidgets() {
        // Recorded even off the customization page, so the mismatch check in method_25394 compares
        // against the power seen at the last rebuild.
        customizationPower = CompoundControlsData.displayedPowerId();
        // Leaving the customization page tells any panel it was removed; the panel object is kept
        // and reused if the same power comes back.
        if (interactionState.category() != CompoundMenuInteractionState.Category.CUSTOMIZATION) {
            if (registeredCustomizationPanel != null) {
                registeredCustomizationPanel.removed();
            }
            return;
        }
        // Registered powers use their panel only, so the built-in widget fields are nulled and the
        // key, scroll and teardown code cannot act on widgets from an earlier build.
        if (CustomizationRegistry.hasCategories(customizationPower)) {
            customizationTextField = null;
            customizationPrimaryButton = null;
            customizationSecondaryButton = null;
            eyeHeightSlider = null;
            eyeSpacingSlider = null;
            // For the same power the existing panel is notified of removal and then initialized
            // again below, keeping its own state across rebuilds; a different power replaces the
            // panel.
            if (registeredCustomizationPanel != null && registeredCustomizationPanel.powerId().equals(customizationPower)) {
                registeredCustomizationPanel.removed();
            } else {
                if (registeredCustomizationPanel != null) {
                    registeredCustomizationPanel.removed();
                }
                registeredCustomizationPanel = new RegisteredCustomizationPanel(customizationPower);
            }
            RegisteredCustomizationClient.request(customizationPower);
            // The panel adds its widgets through method_37063 and can call rebuild when it needs a
            // fresh layout.
            registeredCustomizationPanel.initialize(menuLayout, this.field_22793, widget -> method_37063(widget), this::rebuild);
            return;
        }
        if (registeredCustomizationPanel != null) {
            registeredCustomizationPanel.removed();
        }
        // Phrase editor: a text field, an add/save button and a clear button, placed in virtual
        // units. Their labels are chosen from editingPhrase and confirmingClear so that a rebuild
        // keeps the edit and armed-clear modes visible.
        if (!isLaserCustomizationPower() && !isCustomizationPower("granite_blast")) {
            if (isCustomizationPower("oh_father")) {
                var field = menuLayout.toScreenPixels(new CompoundMenuLayout.Rect(38, 72, 198, 20));
                customizationTextField = method_37063(new class_342(
                        this.field_22793,
                        field.x(),
                        field.y(),
                        field.width(),
                        field.height(),
                        class_2561.method_43471("screen.compoundv.menu.customization.phrase_hint")));
                // Phrases are limited to 180 characters in the field.
                customizationTextField.method_1880(180);
                customizationPrimaryButton = addVirtualButton(
                        new CompoundMenuLayout.Rect(242, 72, 70, 20),
                        class_2561.method_43471(editingPhrase == null
                                ? "screen.compoundv.menu.customization.add"
                                : "screen.compoundv.menu.customization.save"),
                        button -> submitPhrase());
                customizationSecondaryButton = addVirtualButton(
                        new CompoundMenuLayout.Rect(222, 296, 90, 20),
                        class_2561.method_43471(confirmingClear
                                ? "screen.compoundv.menu.customization.confirm_clear"
                                : "screen.compoundv.menu.customization.clear"),
                        button -> clearPhrases());
            }
            return;
        }

        // Beam editor: the wheel and brightness markers start from the stored color converted to
        // HSB. Example: rgb 0xFF0000 gives hue 0, saturation 1 and brightness 1.
        int rgb = currentCustomizationRgb();
        float[] hsb = Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null);
        colorHue = hsb[0];
        colorSaturation = hsb[1];
        colorBrightness = hsb[2];
        var hex = new CompoundMenuLayout.Rect(175, 113, 137, 20);
        var hexBounds = menuLayout.toScreenPixels(hex);
        customizationTextField = method_37063(new class_342(
                this.field_22793,
                hexBounds.x(),
                hexBounds.y(),
                hexBounds.width(),
                hexBounds.height(),
                class_2561.method_43471("screen.compoundv.menu.customization.hex")));
        // Seven characters fit a leading '#' plus six hex digits, the longest input
        // previewHexColor accepts.
        customizationTextField.method_1880(7);
        customizationTextField.method_1852(BeamCustomization.encodeRgb(rgb));
        customizationTextField.method_1863(this::previewHexColor);

        // Eye height and spacing sliders exist only for laser powers, which moves the reset button
        // down from virtual y 201 to 276 so it sits below them.
        if (isLaserCustomizationPower()) {
            eyeHeightSlider = method_37063(
                    new BeamSlider(menuLayout.toScreenPixels(new CompoundMenuLayout.Rect(38, 201, 274, 20)), true));
            eyeSpacingSlider = method_37063(
                    new BeamSlider(menuLayout.toScreenPixels(new CompoundMenuLayout.Rect(38, 233, 274, 20)), false));
        }
        int resetY = isLaserCustomizationPower() ? 276 : 201;
        customizationSecondaryButton = addVirtualButton(
                new CompoundMenuLayout.Rect(222, resetY, 90, 20),
                class_2561.method_43471("screen.compoundv.menu.customization.reset"),
                button -> CompoundCustomizationClient.sendBeam(
                        customizationPower,
                        currentCustomizationRgb(),
                        CompoundCustomizationClient.eyeVertical(),
                        CompoundCustomizationClient.eyeSeparation(),
                        true));
    }

    /**
     * Converts a virtual rect to screen pixels and adds a button there, so callers keep all layout
     * numbers in virtual units.
     */
    private class_4185 addVirtualButton(CompoundMenuLayout.Rect rect, class_2561 label, class_4185.class_4241 action) {
        var bounds = menuLayout.toScreenPixels(rect);
        return method_37063(class_4185.method_46430(label, action)
                .method_46434(bounds.x(), bounds.y(), bounds.width(), bounds.height())
                .method_46431());
    }

    /**
     * Asks the base screen to set itself up again with the current client and size, so widgets are
     * created afresh from the current state; does nothing without a client.
     */
    private void rebuild() {
        if (this.field_22787 != null) {
            this.method_25423(this.field_22787, this.field_22789, this.field_22790);
        }
    }

    /**
     * Reacts to new customization data. A hash over every customization value plus the displayed
     * power filters out snapshots that change nothing. The phrase scroll is clamped to the new
     * list length, an edit of a phrase that no longer exists is abandoned, and the built-in
     * editors are rebuilt unless a color drag is in progress.
     */
    public void onCustomizationSnapshot() {
        int hash = Objects.hash(
                CompoundCustomizationClient.laserRgb(),
                CompoundCustomizationClient.graniteRgb(),
                CompoundCustomizationClient.eyeVertical(),
                CompoundCustomizationClient.eyeSeparation(),
                CompoundCustomizationClient.speechEnabled(),
                CompoundCustomizationClient.phrases(),
                CompoundControlsData.displayedPowerId());
        if (hash == lastCustomizationSnapshotHash) {
            return;
        }
        lastCustomizationSnapshotHash = hash;
        // Example: scroll 6 with the list shrinking to 8 phrases clamps to 3, the last offset that
        // still fills five rows.
        phraseScroll = class_3532.method_15340(phraseScroll, 0, Math.max(0, CompoundCustomizationClient.phrases().size() - 5));
        if (editingPhrase != null && !CompoundCustomizationClient.phrases().contains(editingPhrase)) {
            cancelPhraseEditing();
        }
        // Registered panels are left out here; they are rebuilt through
        // onRegisteredCustomizationSnapshot instead.
        if (interactionState.category() == CompoundMenuInteractionState.Category.CUSTOMIZATION
                && !CustomizationRegistry.hasCategories(customizationPower)
                && !colorWheelDragging && !brightnessDragging) {
            rebuild();
        }
    }

    /**
     * Rebuilds only when the snapshot is for the power being customized and that power uses a
     * registered panel.
     */
    public void onRegisteredCustomizationSnapshot(class_2960 powerId) {
        if (interactionState.category() == CompoundMenuInteractionState.Category.CUSTOMIZATION
                && Objects.equals(customizationPower, powerId)
                && CustomizationRegistry.hasCategories(powerId)) {
            rebuild();
        }
    }

    /**
     * Compares only the path of the id, so a power with this path under any namespace matches;
     * false when no power is shown.
     */
    private boolean isCustomizationPower(String path) {
        return customizationPower != null && path.equals(customizationPower.method_12832());
    }

    private boolean isLaserCustomizationPower() {
        return isCustomizationPower("homelander") || isCustomizationPower("heat_vision");
    }

    /**
     * granite_blast has its own stored color; every other power, including non-beam ones, reads
     * the laser color.
     */
    private int currentCustomizationRgb() {
        return isCustomizationPower("granite_blast")
                ? CompoundCustomizationClient.graniteRgb()
                : CompoundCustomizationClient.laserRgb();
    }

    /**
     * Previews a typed color only once it is complete: an optional '#' then exactly six hex
     * digits, so partial input such as '#12' leaves the preview unchanged. The current color is
     * passed as decodeRgb's second argument.
     */
    private void previewHexColor(String value) {
        if (syncingHexField) {
            return;
        }
        if (value == null || !value.matches("#?[0-9a-fA-F]{6}")) {
            return;
        }
        setPreviewRgb(BeamCustomization.decodeRgb(value, currentCustomizationRgb()), false);
    }

    /**
     * Clamps the color, previews it on the matching power and updates the HSB fields so the wheel
     * markers follow typed input. The hex field is rewritten only on request and only when its
     * text differs, under the syncingHexField guard; the finally block clears the guard even if
     * the write throws.
     */
    private void setPreviewRgb(int rgb, boolean updateHexField) {
        int sanitized = BeamCustomization.clampRgb(rgb);
        if (isCustomizationPower("granite_blast")) {
            CompoundCustomizationClient.previewGraniteRgb(sanitized);
        } else {
            CompoundCustomizationClient.previewLaserRgb(sanitized);
        }
        float[] hsb = Color.RGBtoHSB((sanitized >> 16) & 0xFF, (sanitized >> 8) & 0xFF, sanitized & 0xFF, null);
        colorHue = hsb[0];
        colorSaturation = hsb[1];
        colorBrightness = hsb[2];
        if (updateHexField && customizationTextField != null) {
            String encoded = BeamCustomization.encodeRgb(sanitized);
            if (!encoded.equals(customizationTextField.method_1882())) {
                syncingHexField = true;
                try {
                    customizationTextField.method_1852(encoded);
                } finally {
                    syncingHexField = false;
                }
            }
        }
    }

    /**
     * Wheel and brightness path: turns the HSB fields into rgb, previews it and mirrors it into
     * the hex field under the same guard. HSBtoRGB sets the top byte, so masking with 0x00FFFFFF
     * keeps only the 24 color bits.
     */
    private void applyPreviewHsv() {
        int rgb = Color.HSBtoRGB(colorHue, colorSaturation, colorBrightness) & 0x00FFFFFF;
        if (isCustomizationPower("granite_blast")) {
            CompoundCustomizationClient.previewGraniteRgb(rgb);
        } else {
            CompoundCustomizationClient.previewLaserRgb(rgb);
        }
        if (customizationTextField != null) {
            String encoded = BeamCustomization.encodeRgb(rgb);
            if (!encoded.equals(customizationTextField.method_1882())) {
                syncingHexField = true;
                try {
                    customizationTextField.method_1852(encoded);
                } finally {
                    syncingHexField = false;
                }
            }
        }
    }

    /**
     * Maps a screen point to hue and saturation around the wheel center at virtual (90, 128), the
     * same center drawBeamCustomization uses (38 + 52, 76 + 52). Hue is the angle as a fraction of
     * a turn and saturation is distance over the 52 radius, capped at 1, so dragging outside the
     * rim keeps the hue and pins saturation at 1.
     */
    private void updateColorWheel(double screenX, double screenY) {
        double dx = menuLayout.toVirtualX(screenX) - 90d;
        double dy = menuLayout.toVirtualY(screenY) - 128d;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // atan2 returns -π to π, so negative results are wrapped by adding 1. Example: a point
        // straight above the center has dx 0 and dy -52, an angle of -π/2, hue -0.25 and then
        // 0.75.
        colorHue = (float) (Math.atan2(dy, dx) / (Math.PI * 2d));
        if (colorHue < 0f) {
            colorHue += 1f;
        }
        colorSaturation = (float) class_3532.method_15350(distance / 52d, 0d, 1d);
        applyPreviewHsv();
    }

    /**
     * Virtual y 76, the top of the bar, is brightness 1 and 103 units lower is 0, matching the
     * marker formula in drawBeamCustomization. Example: y 127.5 gives 1 - 51.5/103 = 0.5; points
     * above or below the bar clamp to 1 or 0.
     */
    private void updateBrightness(double screenY) {
        colorBrightness = (float) class_3532.method_15350(
                1d - ((menuLayout.toVirtualY(screenY) - 76d) / 103d),
                0d,
                1d);
        applyPreviewHsv();
    }

    /**
     * Sends the currently previewed color and eye offsets. It runs when a color drag or slider
     * drag ends, on a handled slider key, on the confirm key in the hex field and at teardown;
     * non-beam powers send nothing.
     */
    private void commitBeamCustomization() {
        if (customizationPower == null || (!isLaserCustomizationPower() && !isCustomizationPower("granite_blast"))) {
            return;
        }
        CompoundCustomizationClient.sendBeam(
                customizationPower,
                currentCustomizationRgb(),
                CompoundCustomizationClient.eyeVertical(),
                CompoundCustomizationClient.eyeSeparation(),
                false);
    }

    /**
     * Sends the trimmed text either as a new phrase (code 0 with an empty old value) or as a
     * replacement for editingPhrase (code 1); whitespace-only text is ignored. The editor then
     * returns to add mode with an empty field.
     */
    private void submitPhrase() {
        if (customizationTextField == null || !isCustomizationPower("oh_father")) {
            return;
        }
        String value = customizationTextField.method_1882().trim();
        if (value.isEmpty()) {
            return;
        }
        if (editingPhrase == null) {
            CompoundCustomizationClient.sendPhrase(0, "", value);
        } else {
            CompoundCustomizationClient.sendPhrase(1, editingPhrase, value);
        }
        cancelPhraseEditing();
    }

    /**
     * Returns the phrase editor to add mode: no phrase selected, clear disarmed, empty field and
     * the add label.
     */
    private void cancelPhraseEditing() {
        editingPhrase = null;
        confirmingClear = false;
        if (customizationTextField != null) {
            customizationTextField.method_1852("");
        }
        if (customizationPrimaryButton != null) {
            customizationPrimaryButton.method_25355(class_2561.method_43471("screen.compoundv.menu.customization.add"));
        }
    }

    /**
     * Two-step clear: the first press only arms it and switches the label to the confirm text; the
     * second sends code 3 with empty strings and then leaves edit mode. Selecting a phrase row
     * disarms it.
     */
    private void clearPhrases() {
        if (!confirmingClear) {
            confirmingClear = true;
            if (customizationSecondaryButton != null) {
                customizationSecondaryButton.method_25355(
                        class_2561.method_43471("screen.compoundv.menu.customization.confirm_clear"));
            }
            return;
        }
        CompoundCustomizationClient.sendPhrase(3, "", "");
        cancelPhraseEditing();
    }

    /**
     * Darkens the left content field behind the pages with a translucent fill.
     */
    private void drawBackdropLayers(class_332 context) {
        var panel = CompoundMenuLayout.LEFT_CONTENT_FIELD;
        context.method_25294(
                panel.x(),
                panel.y(),
                panel.right(),
                panel.bottom(),
                0xA8000000);
    }

    /**
     * Draws the power name centered on the player anchor, scaled to fit the name area but never
     * above 1.75. Example: area width 140 and text width 100 give 1.4, text width 200 gives 0.7.
     * textWidth is at least 1 so an empty name cannot divide by zero.
     */
    private void drawPowerName(class_332 context) {
        var layout = CompoundControlsData.currentLayout();
        String name = layout.powerName();
        int ticks = CompoundControlsData.temporaryPowerTicksRemaining();
        var area = CompoundMenuLayout.POWER_NAME;
        int textWidth = Math.max(1, this.field_22793.method_1727(name));
        float titleScale = Math.min(1.75f, (float) area.width() / textWidth);
        int centerX = CompoundMenuLayout.PLAYER_ANCHOR.x();
        context.method_51448().method_22903();
        context.method_51448().method_46416(centerX, area.y(), 0f);
        context.method_51448().method_22905(titleScale, titleScale, 1f);
        // Drawn at x = -textWidth/2 inside the translated and scaled frame, so the text centers on
        // centerX at any scale.
        context.method_51439(
                this.field_22793,
                class_2561.method_43470(name),
                -textWidth / 2,
                0,
                0xFFF8F5E9,
                false);
        context.method_51448().method_22909();
        // A countdown appears 18 units below the name only while the temporary power has ticks
        // left.
        if (ticks > 0) {
            String countdown = formatDuration(ticks);
            context.method_51439(this.field_22793, class_2561.method_43470(countdown),
                    centerX - this.field_22793.method_1727(countdown) / 2, area.y() + 18, 0xFFBBBEB4, false);
        }
    }

    /**
     * Draws the four ability rows at their possibly animated positions, then the dragged ghost,
     * then the focused ability's description. While a swap animation runs, hover is ignored so
     * rows in motion do not light up.
     */
    private void drawAbilitiesPage(class_332 context, double mouseX, double mouseY) {
        var layout = CompoundControlsData.currentLayout();
        long now = class_156.method_658();
        boolean interactionLocked = isSwapAnimationActive();
        for (int i = 0; i < 4; i++) {
            var ability = layout.abilities()[i];
            var row = animatedRow(ability, now);
            boolean hovered = !interactionLocked && CompoundMenuLayout.abilityRow(i).contains(mouseX, mouseY);
            boolean focused = ability.abilityId().equals(interactionState.focusedAbilityId());
            // The row being dragged draws a placeholder in its place; a hovered row other than the
            // source is highlighted as the drop target.
            boolean source = interactionState.draggedSlot() == ability.slot();
            boolean target = interactionState.draggedSlot() > 0 && hovered
                    && ability.slot() != interactionState.draggedSlot();
            if (source) {
                drawAbilityRow(context, ability, row, false, focused, false, true);
            } else {
                drawAbilityRow(context, ability, row, hovered, focused, target, false);
            }
        }

        // The ghost is drawn after all rows so it overlaps them.
        if (interactionState.draggedSlot() > 0) {
            var dragged = entryAtSlot(layout, interactionState.draggedSlot());
            if (dragged != null) {
                drawDraggedRow(context, dragged);
            }
        }
        drawDescription(context, layout);
    }

    /**
     * Draws one row: background, slot number badge, body and key badge. Badge rects come from the
     * resting layout for the row's slot and are shifted by the gap between the animated row and
     * its resting row, so they slide with it. Locked abilities show no hover, focus or drop
     * highlight on the row background.
     */
    private void drawAbilityRow(
            class_332 context,
            CompoundControlsData.AbilityEntry entry,
            CompoundMenuLayout.Rect row,
            boolean hovered,
            boolean focused,
            boolean dropTarget,
            boolean bodyPlaceholder) {
        boolean locked = isLocked(entry);
        drawRowBackground(context, row, !locked && (hovered || focused), false, !locked && dropTarget);

        int index = entry.slot() - 1;
        var slot = shifted(CompoundMenuLayout.slotBadge(index),
                row.y() - CompoundMenuLayout.abilityRow(index).y());
        var key = shifted(CompoundMenuLayout.keyBadge(index),
                row.y() - CompoundMenuLayout.abilityRow(index).y());
        context.method_25294(slot.x(), slot.y(), slot.right(), slot.bottom(),
                entry.free() ? 0x7A242424 : 0xCF101010);
        context.method_49601(slot.x(), slot.y(), slot.width(), slot.height(),
                focused ? 0xFFD2D5D0 : 0x777A8580);
        drawCenteredTrimmed(context, class_2561.method_43470("[" + entry.slot() + "]"),
                slot.x() + slot.width() / 2, slot.y() + 9, slot.width() - 2,
                entry.free() ? 0xFFBBBEB4 : 0xFFF8F5E9);

        drawAbilityBody(context, entry, row, bodyPlaceholder, false);

        // The key badge is brighter while its slot is capturing a key; the key text is muted for
        // free slots and for a key equal to class_3675.field_16237.
        context.method_25294(key.x(), key.y(), key.right(), key.bottom(),
                interactionState.capturingSlot() == entry.slot() ? 0xE23A3A3A : 0xD2151515);
        context.method_49601(key.x(), key.y(), key.width(), key.height(),
                interactionState.capturingSlot() == entry.slot() ? 0xFFFFFFFF : focused ? 0xFFD2D5D0 : 0x887B8884);
        class_2561 keyText = keyText(entry);
        boolean keyMuted = entry.free() || PowerKeyBindings.boundKey(entry.slot()) == class_3675.field_16237;
        drawCenteredTrimmed(context, keyText, key.x() + key.width() / 2, key.y() + 7,
                key.width() - 4, keyMuted ? 0xFFBBBEB4 : 0xFFF8F5E9);
    }

    /**
     * Draws the icon and name for a row, or only a dark fill when placeholder is set for the drag
     * source. ghost adds a filled, outlined backing for the dragged copy. Locked icons are tinted
     * to 0.32 and free ones drawn at 0.35 alpha; the shader color is reset to white afterwards so
     * later draws are not tinted.
     */
    private void drawAbilityBody(class_332 context, CompoundControlsData.AbilityEntry entry,
            CompoundMenuLayout.Rect row, boolean placeholder, boolean ghost) {
        int index = entry.slot() - 1;
        int rowOffsetY = row.y() - CompoundMenuLayout.abilityRow(index).y();
        var body = shifted(CompoundMenuLayout.abilityBody(index), rowOffsetY);
        var icon = shifted(CompoundMenuLayout.abilityIcon(index), rowOffsetY);
        if (placeholder) {
            context.method_25294(body.x(), body.y(), body.right(), body.bottom(), 0x75000000);
            return;
        }
        if (ghost) {
            context.method_25294(body.x(), body.y(), body.right(), body.bottom(), 0xE02A2A2A);
            context.method_49601(body.x(), body.y(), body.width(), body.height(), 0xFFFFFFFF);
        }
        boolean locked = isLocked(entry);
        context.method_25294(icon.x(), icon.y(), icon.right(), icon.bottom(), 0xB0101010);
        if (entry.icon() != null) {
            RenderSystem.enableBlend();
            float tint = locked ? 0.32f : 1f;
            RenderSystem.setShaderColor(tint, tint, tint, entry.free() ? 0.35f : 1.0f);
            context.method_25290(entry.icon(), icon.x(), icon.y(), 0f, 0f,
                    icon.width(), icon.height(), icon.width(), icon.height());
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
        }
        if (entry.free() || locked) {
            context.method_25294(icon.x(), icon.y(), icon.right(), icon.bottom(), 0x7F000000);
        }
        // The name's width leaves a margin of 5 and, when locked, room for the locked label plus
        // 8, so the trimmed name never runs under the label.
        int nameX = icon.right() + 8;
        int lockWidth = locked ? this.field_22793.method_27525(class_2561.method_43471("screen.compoundv.menu.locked")) + 8 : 0;
        int nameMax = body.right() - nameX - 5 - lockWidth;
        drawTrimmed(context, class_2561.method_43470(entry.name()), nameX, row.y() + 14, nameMax,
                !entry.free() && !locked ? 0xFFF8F5E9 : 0xFFBBBEB4);
        if (locked) {
            class_2561 label = class_2561.method_43471("screen.compoundv.menu.locked");
            context.method_27535(this.field_22793, label, body.right() - this.field_22793.method_27525(label) - 5,
                    row.y() + 14, 0xFF9A9A9A);
        }
    }

    /**
     * Free entries are never locked; otherwise the presentation for this power and ability
     * decides. With no displayed power nothing is locked.
     */
    private static boolean isLocked(CompoundControlsData.AbilityEntry entry) {
        class_2960 powerId = CompoundControlsData.displayedPowerId();
        return powerId != null && !entry.free()
                && AbilityPresentationRegistry.presentation(
                        AbilityKey.of(powerId, entry.abilityId())).locked();
    }

    /**
     * Fills a shadow offset by 2 units, then the row itself; an outline is added when selected or
     * a drop target, with the drop target choosing the outline color.
     */
    private void drawRowBackground(class_332 context, CompoundMenuLayout.Rect row, boolean selected,
            boolean placeholder, boolean dropTarget) {
        context.method_25294(row.x() + 2, row.y() + 2, row.right() + 3,
                row.bottom() + 4, 0x78000000);
        context.method_25294(row.x(), row.y(), row.right(), row.bottom(),
                placeholder ? 0x75000000 : selected ? 0xD32A2A2A : 0xC5186818);
        if (selected || dropTarget) {
            context.method_49601(row.x(), row.y(), row.width(), row.height(),
                    dropTarget ? 0xFFFFFFFF : 0xFFC3C8C4);
        }
    }

    /**
     * Places the ghost so its body's top-left sits at the virtual mouse minus the grab offset. The
     * body is drawn at its resting row and translated by the difference, so drawAbilityBody needs
     * no drag geometry. Example: grabbed 10 units right of the body's left edge with the mouse now
     * at virtual x 150, the body starts at 140.
     */
    private void drawDraggedRow(class_332 context, CompoundControlsData.AbilityEntry entry) {
        double vx = menuLayout.toVirtualX(dragMouseX);
        double vy = menuLayout.toVirtualY(dragMouseY);
        var originalRow = CompoundMenuLayout.abilityRow(entry.slot() - 1);
        var originalBody = CompoundMenuLayout.abilityBody(entry.slot() - 1);
        int draggedX = (int) Math.round(vx - dragGrabOffsetX);
        int draggedY = (int) Math.round(vy - dragGrabOffsetY);
        context.method_51448().method_22903();
        context.method_51448().method_46416(
                draggedX - originalBody.x(),
                draggedY - originalBody.y(),
                0f);
        drawAbilityBody(context, entry, originalRow, false, true);
        context.method_51448().method_22909();
    }

    private void drawDescription(class_332 context, CompoundControlsData.PowerLayout layout) {
        var divider = CompoundMenuLayout.DESCRIPTION_DIVIDER;
        context.method_25294(divider.x(), divider.y(), divider.right(), divider.bottom(), 0x80C7C7B4);

        var region = CompoundMenuLayout.DESCRIPTION_REGION;
        var focused = entryById(layout, interactionState.focusedAbilityId());
        class_2561 selected = focused == null
                ? class_2561.method_43471("screen.compoundv.menu.selected.none")
                : class_2561.method_43469("screen.compoundv.menu.selected.ability", focused.name());
        context.method_27535(this.field_22793, selected, region.x(), region.y(), 0xFFF8F5E9);

        String description = focused == null ? layout.fallbackDescription() : focused.description();
        List<class_5481> lines = this.field_22793.method_1728(
                class_2561.method_43470(description), region.width());
        int y = region.y() + 15;
        int bottom = region.bottom();
        CompoundMenuLayout.IntRect clip = menuLayout.toScreenPixels(region);
        context.method_44379(clip.x(), clip.y(), clip.right(), clip.bottom());
        for (class_5481 line : lines) {
            // 9 is the font line height
            if (y + 9 > bottom) {
                break;
            }
            context.method_35720(this.field_22793, line, region.x(), y, 0xFFBBBEB4);
            y += 9 + 2;
        }
        context.method_44380();
    }

    private void drawEmptyPage(class_332 context) {
        var region = new CompoundMenuLayout.Rect(38, 72, 274, 214);
        String titleKey = interactionState.category() == CompoundMenuInteractionState.Category.PASSIVES
                ? "screen.compoundv.menu.category.passives"
                : "screen.compoundv.menu.category.customization";
        String bodyKey = interactionState.category() == CompoundMenuInteractionState.Category.PASSIVES
                ? "screen.compoundv.menu.passives.empty"
                : "screen.compoundv.menu.customization.empty";
        context.method_27535(this.field_22793, class_2561.method_43471(titleKey), region.x(), region.y(), 0xFFF8F5E9);
        context.method_25294(region.x(), region.y() + 15, region.right(), region.y() + 16, 0x80C7C7B4);
        int y = region.y() + 32;
        for (class_5481 line : this.field_22793.method_1728(
                class_2561.method_43471(bodyKey), region.width())) {
            context.method_35720(this.field_22793, line, region.x(), y, 0xFFBBBEB4);
            y += 9 + 2;
        }
    }

    /**
     * Picks the same three layouts as createCustomizationWidgets. The registered panel is drawn
     * only if it belongs to the current power and that power still lists categories; otherwise the
     * built-in editors or the unavailable message appear.
     */
    private void drawCustomizationPage(class_332 context, double mouseX, double mouseY, float partialTick) {
        if (registeredCustomizationPanel != null
                && registeredCustomizationPanel.powerId().equals(customizationPower)
                && CustomizationRegistry.hasCategories(customizationPower)) {
            registeredCustomizationPanel.render(context, mouseX, mouseY, partialTick);
            return;
        }
        if (isLaserCustomizationPower() || isCustomizationPower("granite_blast")) {
            drawBeamCustomization(context);
        } else if (isCustomizationPower("oh_father")) {
            drawSpeechCustomization(context, mouseX, mouseY);
        } else {
            var region = new CompoundMenuLayout.Rect(38, 72, 274, 214);
            context.method_51439(this.field_22793,
                    class_2561.method_43471("screen.compoundv.menu.category.customization"),
                    region.x(), region.y(), 0xFFF8F5E9, false);
            context.method_25294(region.x(), region.y() + 15, region.right(), region.y() + 16, 0x80C7C7B4);
            int y = region.y() + 32;
            for (class_5481 line : this.field_22793.method_1728(
                    class_2561.method_43471("screen.compoundv.menu.customization.unavailable"), region.width())) {
                context.method_51430(this.field_22793, line, region.x(), y, 0xFFBBBEB4, false);
                y += 9 + 2;
            }
        }
    }

    /**
     * Draws the color wheel, its marker, the brightness bar, the color swatch, the hex label and
     * an RGB readout. These positions are shared with updateColorWheel, updateBrightness and the
     * press handler, so moving one requires moving the others.
     */
    private void drawBeamCustomization(class_332 context) {
        context.method_51439(this.field_22793,
                class_2561.method_43471("screen.compoundv.menu.customization.beam_color"),
                38, 58, 0xFFF8F5E9, false);

        int left = 38;
        int top = 76;
        int size = 104;
        int radius = 52;
        int centerX = left + radius;
        int centerY = top + radius;
        int rgb = currentCustomizationRgb();

        drawSmoothColorWheel(context, centerX, centerY, radius, colorBrightness);
        context.method_49601(centerX - 53, centerY - 53, size + 2, size + 2, 0xFF7B8581);

        double angle = colorHue * Math.PI * 2d;
        // The marker inverts the wheel mapping: hue becomes an angle and saturation a distance
        // from the center. Example: hue 0.25 and saturation 1 put it 52 units below the center,
        // since y grows downward.
        int markerX = centerX + (int) Math.round(Math.cos(angle) * colorSaturation * radius);
        int markerY = centerY + (int) Math.round(Math.sin(angle) * colorSaturation * radius);
        context.method_25294(markerX - 2, markerY - 2, markerX + 3, markerY + 3, 0xFF000000);
        context.method_25294(markerX - 1, markerY - 1, markerX + 2, markerY + 2, 0xFFFFFFFF);

        int brightX = 150;
        int fullBrightness = Color.HSBtoRGB(colorHue, colorSaturation, 1f);
        // Vertical gradient from the current hue and saturation at full brightness down to black,
        // the same direction as the brightness mapping.
        context.method_25296(brightX, top, brightX + 12, top + size, fullBrightness, 0xFF000000);
        context.method_49601(brightX - 1, top - 1, 14, size + 2, 0xFF7B8581);
        // Example: brightness 0.5 places the marker line at 76 + round(51.5) = 128.
        int brightnessY = top + Math.round((1f - colorBrightness) * 103f);
        context.method_25294(brightX - 2, brightnessY - 1, brightX + 14, brightnessY + 2, 0xFFFFFFFF);

        // The top byte is forced on so the swatch is opaque whatever rgb holds.
        context.method_25294(175, top, 312, top + 25, 0xFF000000 | rgb);
        context.method_49601(175, top, 137, 25, 0xFFD2D5D0);
        context.method_51439(this.field_22793, class_2561.method_43471("screen.compoundv.menu.customization.hex"),
                175, 103, 0xFFBBBEB4, false);
        context.method_51439(this.field_22793, class_2561.method_43470(
                "R " + ((rgb >> 16) & 0xFF) + "   G " + ((rgb >> 8) & 0xFF) + "   B " + (rgb & 0xFF)),
                175, 143, 0xFFBBBEB4, false);
        if (isLaserCustomizationPower()) {
            context.method_25294(38, 189, 312, 190, 0x80C7C7B4);
        }
    }

    /**
     * Builds the wheel from 180 triangles fanning out from the center. Each has a gray center
     * vertex at the given brightness and two rim vertices at full saturation for hues i/180 and
     * (i+1)/180, so colors interpolate from center to rim. Culling is switched off for the draw
     * and switched back on afterwards.
     */
    private static void drawSmoothColorWheel(
            class_332 context,
            float centerX,
            float centerY,
            float radius,
            float brightness) {
        final int segments = 180;
        Matrix4f matrix = context.method_51448().method_23760().method_23761();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(class_757::method_34540);

        class_289 tessellator = class_289.method_1348();
        class_287 buffer = tessellator.method_1349();
        buffer.method_1328(class_293.class_5596.field_27379, class_290.field_1576);
        // Brightness is clamped to 0 to 1; the center color (v, v, v) equals HSB at zero
        // saturation, which is what the marker position for saturation 0 means.
        float centerValue = class_3532.method_15363(brightness, 0f, 1f);
        for (int segment = 0; segment < segments; segment++) {
            float hue0 = segment / (float) segments;
            float hue1 = (segment + 1) / (float) segments;
            double angle0 = hue0 * Math.PI * 2d;
            double angle1 = hue1 * Math.PI * 2d;
            int edge0 = Color.HSBtoRGB(hue0, 1f, centerValue);
            int edge1 = Color.HSBtoRGB(hue1, 1f, centerValue);

            // Each vertex goes through the current pose matrix, so the wheel follows the virtual
            // offset and scale pushed in method_25394.
            buffer.method_22918(matrix, centerX, centerY, 0f).method_22915(centerValue, centerValue, centerValue, 1f).method_1344();
            buffer.method_22918(matrix,
                    centerX + (float) Math.cos(angle0) * radius,
                    centerY + (float) Math.sin(angle0) * radius,
                    0f)
                    .method_22915(
                            ((edge0 >> 16) & 0xFF) / 255f,
                            ((edge0 >> 8) & 0xFF) / 255f,
                            (edge0 & 0xFF) / 255f,
                            1f)
                    .method_1344();
            buffer.method_22918(matrix,
                    centerX + (float) Math.cos(angle1) * radius,
                    centerY + (float) Math.sin(angle1) * radius,
                    0f)
                    .method_22915(
                            ((edge1 >> 16) & 0xFF) / 255f,
                            ((edge1 >> 8) & 0xFF) / 255f,
                            (edge1 & 0xFF) / 255f,
                            1f)
                    .method_1344();
        }
        tessellator.method_1350();
        RenderSystem.enableCull();
    }

    /**
     * Lists saved phrases five at a time with a delete badge on each, then a scrollbar when more
     * than five exist and a saved count. A warning line appears when speech is turned off.
     */
    private void drawSpeechCustomization(class_332 context, double mouseX, double mouseY) {
        context.method_51439(this.field_22793,
                class_2561.method_43471("screen.compoundv.menu.customization.attack_phrases"),
                38, 58, 0xFFF8F5E9, false);
        if (!CompoundCustomizationClient.speechEnabled()) {
            context.method_51439(this.field_22793,
                    class_2561.method_43471("screen.compoundv.menu.customization.speech_disabled"),
                    38, 95, 0xFFE0B86A, false);
        }

        List<String> phrases = CompoundCustomizationClient.phrases();
        // Scroll is clamped again here because the list can shrink between snapshots. Example: 7
        // phrases at scroll 2 show entries 2 to 6; after dropping to 3 phrases the scroll becomes
        // 0 and 3 rows show.
        phraseScroll = class_3532.method_15340(phraseScroll, 0, Math.max(0, phrases.size() - 5));
        int visible = Math.min(5, Math.max(0, phrases.size() - phraseScroll));
        for (int row = 0; row < visible; row++) {
            int absolute = phraseScroll + row;
            String phrase = phrases.get(absolute);
            var bounds = phraseRow(row);
            boolean selected = phrase.equals(editingPhrase);
            boolean hovered = bounds.contains(mouseX, mouseY);
            context.method_25294(bounds.x(), bounds.y(), bounds.right(), bounds.bottom(),
                    selected ? 0xD32A2A2A : hovered ? 0xD0202020 : 0xC5186818);
            if (selected || hovered) {
                context.method_49601(bounds.x(), bounds.y(), bounds.width(), bounds.height(), 0xFFC3C8C4);
            }
            drawTrimmed(context, class_2561.method_43470(phrase), bounds.x() + 7, bounds.y() + 10,
                    bounds.width() - 42, 0xFFF8F5E9);
            var delete = phraseDelete(row);
            context.method_25294(delete.x(), delete.y(), delete.right(), delete.bottom(), 0xD2151515);
            context.method_49601(delete.x(), delete.y(), delete.width(), delete.height(), 0x887B8884);
            drawCenteredTrimmed(context, class_2561.method_43470("X"), delete.x() + delete.width() / 2,
                    delete.y() + 5, delete.width() - 2, 0xFFF8F5E9);
        }
        if (phrases.isEmpty()) {
            context.method_27534(this.field_22793, class_2561.method_43471("screen.compoundv.menu.customization.no_phrases"),
                    175, 151, 0xFFBBBEB4);
        }
        // Thumb length follows the visible share but is at least 18. Example: 10 phrases give a
        // thumb of 182*5/10 = 91 and a maximum scroll of 5; at scroll 2 the thumb starts 91*2/5 =
        // 36 below the track top.
        if (phrases.size() > 5) {
            var track = new CompoundMenuLayout.Rect(315, 104, 3, 182);
            context.method_25294(track.x(), track.y(), track.right(), track.bottom(), 0x77000000);
            int thumb = Math.max(18, track.height() * 5 / phrases.size());
            int maxScroll = phrases.size() - 5;
            int thumbY = track.y() + (track.height() - thumb) * phraseScroll / Math.max(1, maxScroll);
            context.method_25294(track.x(), thumbY, track.right(), thumbY + thumb, 0xFFB8BDB9);
        }
        context.method_51439(this.field_22793,
                class_2561.method_43469("screen.compoundv.menu.customization.saved_count", phrases.size()),
                38, 301, 0xFFBBBEB4, false);
    }

    /**
     * Rows are 33 tall at a pitch of 37 from virtual y 104; the press handler and the scroll area
     * use the same numbers.
     */
    private static CompoundMenuLayout.Rect phraseRow(int visibleRow) {
        return new CompoundMenuLayout.Rect(38, 104 + visibleRow * 37, 274, 33);
    }

    /**
     * A 23-unit square placed 29 in from the row's right edge and 5 down from its top.
     */
    private static CompoundMenuLayout.Rect phraseDelete(int visibleRow) {
        var row = phraseRow(visibleRow);
        return new CompoundMenuLayout.Rect(row.right() - 29, row.y() + 5, 23, 23);
    }

    /**
     * Draws the visible slice of passives in the ability row slots, numbering them by absolute
     * position and greying those whose required empowered tier exceeds the current tier. Lists
     * longer than four get a scrollbar, and the description area shows the focused passive.
     */
    private void drawPassivesPage(class_332 context, double mouseX, double mouseY) {
        List<PassiveDefinition> passives = reconciledPassives();
        if (passives.isEmpty()) {
            drawPassiveEmptyState(context);
            drawPassiveDescription(context, null);
            return;
        }

        int start = passiveListState.scrollStart();
        int visible = passiveListState.visibleCount(passives.size());
        for (int visibleIndex = 0; visibleIndex < visible; visibleIndex++) {
            int absoluteIndex = start + visibleIndex;
            PassiveDefinition passive = passives.get(absoluteIndex);
            class_2960 powerId = CompoundControlsData.displayedPowerId();
            // With no displayed power the required tier is 0, so nothing is locked.
            int requiredTier = powerId == null ? 0
                    : AbilityRequirementRegistry.requiredEmpoweredTier(powerId, passive.id());
            boolean locked = CompoundControlsData.empoweredTier() < requiredTier;
            var row = CompoundMenuLayout.abilityRow(visibleIndex);
            boolean hovered = row.contains(mouseX, mouseY);
            boolean focused = passive.id().equals(passiveListState.focusedId());
            drawRowBackground(context, row, !locked && (hovered || focused), false, false);

            var badge = CompoundMenuLayout.slotBadge(visibleIndex);
            context.method_25294(badge.x(), badge.y(), badge.right(), badge.bottom(), 0xCF101010);
            context.method_49601(badge.x(), badge.y(), badge.width(), badge.height(),
                    focused ? 0xFFD2D5D0 : 0x777A8580);
            drawCenteredTrimmed(context, class_2561.method_43470(
                            "[" + passiveListState.absoluteDisplayNumber(visibleIndex) + "]"),
                    badge.x() + badge.width() / 2, badge.y() + 9,
                    badge.width() - 2, 0xFFF8F5E9);

            // Titles leave 10 units on the right when the scrollbar is shown and 5 otherwise.
            int titleX = badge.right() + 10;
            drawTrimmed(context, CompoundPassivesData.displayName(passive), titleX,
                    row.y() + 14, row.right() - titleX - (passives.size() > 4 ? 10 : 5),
                    locked ? 0xFFBBBEB4 : 0xFFF8F5E9);
            if (locked) {
                class_2561 lockedLabel = class_2561.method_43471("screen.compoundv.menu.locked");
                context.method_27535(this.field_22793, lockedLabel,
                        row.right() - this.field_22793.method_27525(lockedLabel) - 6, row.y() + 14,
                        0xFF9A9A9A);
            }
        }
        if (passives.size() > 4) {
            drawPassiveScrollbar(context, passives.size());
        }
        drawPassiveDescription(context, passiveById(passives, passiveListState.focusedId()));
    }

    /**
     * Wraps the empty-list text inside the ability list area with an 8-unit inset on each side.
     */
    private void drawPassiveEmptyState(class_332 context) {
        var list = CompoundMenuLayout.ABILITY_LIST;
        int y = list.y() + 24;
        for (class_5481 line : this.field_22793.method_1728(
                class_2561.method_43471("screen.compoundv.menu.passives.empty"),
                list.width() - 16)) {
            context.method_35720(this.field_22793, line, list.x() + 8, y, 0xFFBBBEB4);
            y += 9 + 2;
        }
    }

    /**
     * Same layout and clipping as drawDescription, with text from the passive's description key or
     * a prompt when none is focused.
     */
    private void drawPassiveDescription(class_332 context, PassiveDefinition focused) {
        var divider = CompoundMenuLayout.DESCRIPTION_DIVIDER;
        context.method_25294(divider.x(), divider.y(), divider.right(), divider.bottom(), 0x80C7C7B4);
        var region = CompoundMenuLayout.DESCRIPTION_REGION;
        class_2561 selected = focused == null
                ? class_2561.method_43471("screen.compoundv.menu.selected.none")
                : class_2561.method_43469("screen.compoundv.menu.selected.passive",
                CompoundPassivesData.displayName(focused));
        context.method_27535(this.field_22793, selected, region.x(), region.y(), 0xFFF8F5E9);
        class_2561 description = focused == null
                ? class_2561.method_43471("screen.compoundv.menu.passives.prompt")
                : class_2561.method_43471(focused.descriptionTranslationKey());
        int y = region.y() + 15;
        CompoundMenuLayout.IntRect clip = menuLayout.toScreenPixels(region);
        context.method_44379(clip.x(), clip.y(), clip.right(), clip.bottom());
        for (class_5481 line : this.field_22793.method_1728(description, region.width())) {
            if (y + 9 > region.bottom()) {
                break;
            }
            context.method_35720(this.field_22793, line, region.x(), y, 0xFFBBBEB4);
            y += 9 + 2;
        }
        context.method_44380();
    }

    /**
     * Four rows are visible, so the thumb spans 4/size of the list height but at least 12.
     * Example: height 200 and 10 passives give a thumb of 80 and a track of 120; at scroll 3 of
     * maximum 6 it starts 60 down. A maximum of 0 keeps it at the top instead of dividing by zero.
     */
    private void drawPassiveScrollbar(class_332 context, int size) {
        var list = CompoundMenuLayout.ABILITY_LIST;
        int trackX = list.right() - 3;
        context.method_25294(trackX, list.y(), trackX + 2, list.bottom(), 0x66101010);
        int thumbHeight = Math.max(12, Math.round(list.height() * (4f / size)));
        int track = list.height() - thumbHeight;
        int maximum = passiveListState.maximumScroll(size);
        int thumbY = list.y() + (maximum == 0 ? 0
                : Math.round(track * (passiveListState.scrollStart() / (float) maximum)));
        context.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbHeight, 0xFFC3C8C4);
    }

    /**
     * Fetches the passives and hands their ids to passiveListState before callers use its scroll
     * and focus, so indices are computed against the current list. Drawing, hover, clicks and
     * scrolling all go through it.
     */
    private List<PassiveDefinition> reconciledPassives() {
        List<PassiveDefinition> passives = CompoundPassivesData.passives();
        passiveListState.reconcile(passives.stream().map(PassiveDefinition::id).toList());
        return passives;
    }

    /**
     * Linear search for an id; null for a null id or one no longer in the list.
     */
    private static PassiveDefinition passiveById(List<PassiveDefinition> passives, class_2960 id) {
        if (id == null) {
            return null;
        }
        for (PassiveDefinition passive : passives) {
            if (passive.id().equals(id)) {
                return passive;
            }
        }
        return null;
    }

    /**
     * Draws zero, one or two vials centered as a group in the gauge area, V first. Example: both
     * shown gives 2*12 + 5 = 29 units, so the first vial starts (width - 29)/2 in. gaugeTooltipAt
     * repeats this placement and must stay in step.
     */
    private void drawGauges(class_332 context, double mouseX, double mouseY) {
        boolean showV = CompoundControlsData.showVAmountBar();
        boolean showTox = CompoundControlsData.showVToxicityBar();
        if (!showV && !showTox) {
            return;
        }

        int count = (showV ? 1 : 0) + (showTox ? 1 : 0);
        int totalWidth = count * VIAL_WIDTH + (count - 1) * VIAL_GAP;
        int x = CompoundMenuLayout.GAUGE_PAIR.x()
                + (CompoundMenuLayout.GAUGE_PAIR.width() - totalWidth) / 2;
        if (showV) {
            drawGauge(context, x, CompoundControlsData.permanentVAmount(),
                    CompoundControlsData.temporaryVAmount(), CompoundControlsData.vAmount(),
                    V_PERMANENT_COLOR, V_TEMPORARY_COLOR,
                    gaugeBounds(x).contains(mouseX, mouseY));
            x += VIAL_WIDTH + VIAL_GAP;
        }
        if (showTox) {
            drawGauge(context, x, CompoundControlsData.permanentToxicity(),
                    CompoundControlsData.temporaryToxicity(), CompoundControlsData.vToxicity(),
                    TOXICITY_PERMANENT_COLOR, TOXICITY_TEMPORARY_COLOR,
                    gaugeBounds(x).contains(mouseX, mouseY));
        }
    }

    /**
     * Fills a vial from the bottom, permanent part first and temporary stacked above it. total is
     * clamped to 0 to 100, permanent to the total and temporary to what remains; any rest of the
     * total is added to the temporary part so the column reaches the total.
     */
    private void drawGauge(class_332 context, int x, double permanent, double temporary, double total,
            int baseColor, int temporaryColor, boolean hovered) {
        var bounds = gaugeBounds(x);
        context.method_25294(x - 2, bounds.y() - 2, x + VIAL_WIDTH + 2, bounds.bottom() + 2, 0xB0000000);
        context.method_25294(x, bounds.y(), x + VIAL_WIDTH, bounds.bottom(), 0x730F0F0F);
        double visibleTotal = class_3532.method_15350(total, 0.0, 100.0);
        double visiblePermanent = class_3532.method_15350(permanent, 0.0, visibleTotal);
        double visibleTemporary = class_3532.method_15350(temporary, 0.0, visibleTotal - visiblePermanent);
        // Example: total 80, permanent 50 and temporary 20 give a temporary part of 20 + 10 = 30,
        // and heights round(252*50/100) = 126 and round(252*30/100) = 76.
        visibleTemporary += Math.max(0.0, visibleTotal - visiblePermanent - visibleTemporary);
        int permanentHeight = (int) Math.round(VIAL_HEIGHT * visiblePermanent / 100.0);
        int temporaryHeight = (int) Math.round(VIAL_HEIGHT * visibleTemporary / 100.0);
        int permanentTop = bounds.bottom() - permanentHeight;
        if (permanentHeight > 0) {
            context.method_25294(x, permanentTop, x + VIAL_WIDTH, bounds.bottom(), baseColor);
        }
        if (temporaryHeight > 0) {
            context.method_25294(x, permanentTop - temporaryHeight, x + VIAL_WIDTH,
                    permanentTop, temporaryColor);
        }
        context.method_49601(x - 2, bounds.y() - 2, VIAL_WIDTH + 4, VIAL_HEIGHT + 4,
                hovered ? 0xFFFFFFFF : 0xAA9AA69F);

    }

    /**
     * Drawn only while a power is active. The tier number goes below the star, or a dash at tier
     * 0; background, border and text colors change once the tier is above 0, and the border turns
     * white on hover.
     */
    private void drawEmpoweredTab(class_332 context, double mouseX, double mouseY) {
        if (CompoundControlsData.activePowerId() == null) {
            return;
        }
        var tab = CompoundMenuLayout.EMPOWERED_TAB;
        int tier = CompoundControlsData.empoweredTier();
        boolean hovered = tab.contains(mouseX, mouseY);
        int background = tier > 0 ? 0xD84A3510 : 0xC70A2023;
        int border = hovered ? 0xFFFFFFFF : tier > 0 ? 0xFFFFC94D : 0x887A8580;
        int iconColor = tier > 0 ? 0xFFFFE4A0 : 0xFFBBBEB4;
        context.method_25294(tab.x(), tab.y(), tab.right(), tab.bottom(), background);
        context.method_49601(tab.x(), tab.y(), tab.width(), tab.height(), border);
        drawCenteredTrimmed(context, class_2561.method_43470("\u272F"),
                tab.x() + tab.width() / 2, tab.y() + 6, tab.width() - 4, iconColor);
        class_2561 tierLabel = tier > 0
                ? class_2561.method_43470(Integer.toString(tier))
                : class_2561.method_43470("\u2014");
        drawCenteredTrimmed(context, tierLabel, tab.x() + tab.width() / 2,
                tab.y() + 24, tab.width() - 4, iconColor);
    }

    private void drawFooter(class_332 context) {
        var footer = CompoundMenuLayout.FOOTER;
        context.method_25294(footer.x(), footer.y(), footer.right(), footer.bottom(), 0xFFF2E9CB);
    }

    /**
     * Converts the model viewport and player anchor to screen pixels and draws the player there.
     * Model size scales with the layout but has a floor of 23. The focused ability is passed for
     * preview only on the abilities page and only when its slot is not free.
     */
    private void renderPlayerPreview(class_332 context, float partialTick) {
        CompoundMenuLayout.IntRect viewport = menuLayout.toScreenPixels(CompoundMenuLayout.MODEL_VIEWPORT);
        int anchorX = Math.round(menuLayout.toScreenX(CompoundMenuLayout.PLAYER_ANCHOR.x()));
        int feetY = Math.round(menuLayout.toScreenY(CompoundMenuLayout.PLAYER_ANCHOR.y()));
        int size = Math.max(23, Math.round(140.4f * menuLayout.scale()));
        var focused = entryById(CompoundControlsData.currentLayout(), interactionState.focusedAbilityId());
        String previewAbility = interactionState.category() == CompoundMenuInteractionState.Category.ABILITIES
                && focused != null && !focused.free()
                ? focused.abilityId() : null;
        previewRenderer.render(
                context,
                anchorX,
                feetY,
                size,
                viewport.x(),
                viewport.y(),
                viewport.right(),
                viewport.bottom(),
                CompoundControlsData.displayedPowerId(),
                previewAbility,
                partialTick,
                previewCategory());
    }

    /**
     * Routes a mouse press in priority order: ending key capture, widgets, the registered panel,
     * then button-0 actions on the current page, and finally starting a preview rotation. Each
     * handled step returns true so later steps do not also act.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (menuLayout == null) {
            return super.method_25402(mouseX, mouseY, button);
        }
        // While capturing, any press ends capture; only a press on the capturing slot's key badge
        // binds that mouse button, elsewhere capture is simply cancelled.
        if (interactionState.capturingSlot() > 0) {
            int captureSlot = interactionState.capturingSlot();
            if (menuLayout.contains(CompoundMenuLayout.keyBadge(captureSlot - 1), mouseX, mouseY)) {
                PowerKeyBindings.setAbilityKey(captureSlot, class_3675.class_307.field_1672.method_1447(button));
            }
            interactionState.cancelCapture();
            return true;
        }
        if (super.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        if (interactionState.category() == CompoundMenuInteractionState.Category.CUSTOMIZATION
                && registeredCustomizationPanel != null
                && registeredCustomizationPanel.mouseClicked(
                menuLayout.toVirtualX(mouseX), menuLayout.toVirtualY(mouseY), button)) {
            return true;
        }
        // Only button 0 continues past this point.
        if (button != 0) {
            return false;
        }
        // Hit tests here use menuLayout.contains with screen coordinates. Within a row the key
        // badge is checked before the slot badge, and the slot badge before the body.
        if (interactionState.category() == CompoundMenuInteractionState.Category.ABILITIES
                && !isSwapAnimationActive()) {
            var layout = CompoundControlsData.currentLayout();
            for (int i = 0; i < 4; i++) {
                var entry = layout.abilities()[i];
                if (menuLayout.contains(CompoundMenuLayout.keyBadge(i), mouseX, mouseY)) {
                    // beginCapture is told whether the slot is free and whether the ability is a
                    // fixed right-click one; focus moves only when it accepts.
                    if (interactionState.beginCapture(
                            entry.slot(),
                            entry.free(),
                            CompoundControlsData.isFixedRightClickAbility(entry.abilityId()))) {
                        interactionState.focusAbility(entry.abilityId());
                    }
                    return true;
                }
                if (menuLayout.contains(CompoundMenuLayout.slotBadge(i), mouseX, mouseY)) {
                    interactionState.focusAbility(entry.abilityId());
                    return true;
                }
                if (menuLayout.contains(CompoundMenuLayout.abilityBody(i), mouseX, mouseY)) {
                    // Records the grab point relative to the body in virtual units and the raw
                    // screen position, both of which drawDraggedRow needs to place the ghost.
                    interactionState.beginDrag(entry.slot(), mouseX, mouseY);
                    interactionState.focusAbility(entry.abilityId());
                    var virtualMouse = menuLayout.toVirtual(mouseX, mouseY);
                    var body = CompoundMenuLayout.abilityBody(i);
                    dragGrabOffsetX = virtualMouse.x() - body.x();
                    dragGrabOffsetY = virtualMouse.y() - body.y();
                    dragMouseX = mouseX;
                    dragMouseY = mouseY;
                    return true;
                }
            }
        }
        if (interactionState.category() == CompoundMenuInteractionState.Category.PASSIVES) {
            List<PassiveDefinition> passives = reconciledPassives();
            int start = passiveListState.scrollStart();
            int visible = passiveListState.visibleCount(passives.size());
            for (int visibleIndex = 0; visibleIndex < visible; visibleIndex++) {
                if (menuLayout.contains(
                        CompoundMenuLayout.abilityRow(visibleIndex), mouseX, mouseY)) {
                    // A press on a passive's number badge is consumed without changing focus.
                    if (!menuLayout.contains(
                            CompoundMenuLayout.slotBadge(visibleIndex), mouseX, mouseY)) {
                        passiveListState.focus(passives.get(start + visibleIndex).id());
                    }
                    return true;
                }
            }
        }
        if (interactionState.category() == CompoundMenuInteractionState.Category.CUSTOMIZATION) {
            double virtualX = menuLayout.toVirtualX(mouseX);
            double virtualY = menuLayout.toVirtualY(mouseY);
            if (isLaserCustomizationPower() || isCustomizationPower("granite_blast")) {
                double dx = virtualX - 90d;
                double dy = virtualY - 128d;
                // A press within the 52 radius of the wheel center starts a wheel drag. The
                // brightness hit box (148, 74, 16, 108) extends a little past the drawn bar at x
                // 150 to 162 and y 76 to 180.
                if (dx * dx + dy * dy <= 52d * 52d) {
                    colorWheelDragging = true;
                    updateColorWheel(mouseX, mouseY);
                    return true;
                }
                if (new CompoundMenuLayout.Rect(148, 74, 16, 108).contains(virtualX, virtualY)) {
                    brightnessDragging = true;
                    updateBrightness(mouseY);
                    return true;
                }
            } else if (isCustomizationPower("oh_father")) {
                List<String> phrases = CompoundCustomizationClient.phrases();
                for (int row = 0; row < Math.min(5, Math.max(0, phrases.size() - phraseScroll)); row++) {
                    String phrase = phrases.get(phraseScroll + row);
                    // The delete badge is tested before the row because it lies inside the row;
                    // deleting the phrase being edited also leaves edit mode.
                    if (phraseDelete(row).contains(virtualX, virtualY)) {
                        CompoundCustomizationClient.sendPhrase(2, phrase, "");
                        if (phrase.equals(editingPhrase)) {
                            cancelPhraseEditing();
                        }
                        return true;
                    }
                    if (phraseRow(row).contains(virtualX, virtualY)) {
                        // Selecting a row loads the phrase into the field, focuses the field,
                        // switches to save mode and disarms clear.
                        editingPhrase = phrase;
                        confirmingClear = false;
                        if (customizationTextField != null) {
                            customizationTextField.method_1852(phrase);
                            customizationTextField.method_25365(true);
                        }
                        if (customizationPrimaryButton != null) {
                            customizationPrimaryButton.method_25355(
                                    class_2561.method_43471("screen.compoundv.menu.customization.save"));
                        }
                        if (customizationSecondaryButton != null) {
                            customizationSecondaryButton.method_25355(
                                    class_2561.method_43471("screen.compoundv.menu.customization.clear"));
                        }
                        return true;
                    }
                }
            }
        }
        // Any other press may start rotating the preview; the first argument tells whether it
        // landed inside the model viewport.
        return previewRenderer.beginRotation(
                menuLayout.contains(CompoundMenuLayout.MODEL_VIEWPORT, mouseX, mouseY), button, mouseX);
    }

    /**
     * Scrolling goes to the registered panel first, then to the passive list when over it, then
     * moves the phrase list one row per event over the phrase area, upward for a positive amount;
     * each target clamps its own range.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        if (menuLayout != null
                && interactionState.category() == CompoundMenuInteractionState.Category.CUSTOMIZATION
                && registeredCustomizationPanel != null
                && registeredCustomizationPanel.mouseScrolled(
                menuLayout.toVirtualX(mouseX), menuLayout.toVirtualY(mouseY), amount, this::rebuild)) {
            return true;
        }
        if (menuLayout != null
                && interactionState.category() == CompoundMenuInteractionState.Category.PASSIVES
                && menuLayout.contains(CompoundMenuLayout.ABILITY_LIST, mouseX, mouseY)) {
            List<PassiveDefinition> passives = reconciledPassives();
            passiveListState.scrollWheel(amount, passives.size());
            return true;
        }
        if (menuLayout != null
                && interactionState.category() == CompoundMenuInteractionState.Category.CUSTOMIZATION
                && isCustomizationPower("oh_father")
                && menuLayout.contains(new CompoundMenuLayout.Rect(38, 104, 280, 182), mouseX, mouseY)) {
            // Example: with 8 phrases the maximum is 3, so scrolling down from 3 stays at 3.
            int maximum = Math.max(0, CompoundCustomizationClient.phrases().size() - 5);
            if (amount > 0) {
                phraseScroll--;
            } else if (amount < 0) {
                phraseScroll++;
            }
            phraseScroll = class_3532.method_15340(phraseScroll, 0, maximum);
            return true;
        }
        return super.method_25401(mouseX, mouseY, amount);
    }

    /**
     * Drag events are handled in order: color wheel, brightness bar, ability drag, preview
     * rotation. The ability branch is keyed on pendingDragSlot from beginDrag and passes each new
     * position to updateDrag.
     */
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button == 0 && colorWheelDragging) {
            updateColorWheel(mouseX, mouseY);
            return true;
        }
        if (button == 0 && brightnessDragging) {
            updateBrightness(mouseY);
            return true;
        }
        if (button == 0 && interactionState.pendingDragSlot() > 0) {
            dragMouseX = mouseX;
            dragMouseY = mouseY;
            interactionState.updateDrag(mouseX, mouseY);
            return true;
        }
        if (button == 0 && previewRenderer.updateRotation(mouseX)) {
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    /**
     * Releasing button 0 after a color drag sends the chosen color once rather than on each
     * movement. Releasing an ability drag asks interactionState for a decision against the row
     * under the mouse; a non-null decision swaps the two slots and starts the slide animation.
     */
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0 && (colorWheelDragging || brightnessDragging)) {
            colorWheelDragging = false;
            brightnessDragging = false;
            commitBeamCustomization();
            return true;
        }
        if (button == 0 && interactionState.pendingDragSlot() > 0) {
            var decision = interactionState.releaseDrag(rowSlotAt(mouseX, mouseY));
            if (decision != null) {
                int source = decision.sourceSlot();
                int target = decision.targetSlot();
                var before = CompoundControlsData.currentLayout();
                var moved = entryAtSlot(before, source);
                var displaced = entryAtSlot(before, target);
                // Entries are read before the swap so their ability ids record which row moved
                // where; animatedRow then slides each from its old slot to its new one. No
                // animation starts if either slot has no entry.
                CompoundControlsData.swapDisplayedSlots(source, target);
                if (moved != null && displaced != null) {
                    swapAnimation = new SwapAnimation(
                            moved.abilityId(),
                            displaced.abilityId(),
                            source,
                            target,
                            class_156.method_658());
                }
            }
            // The grab offset is reset whether or not a swap happened.
            clearDragAnchor();
            return true;
        }
        if (previewRenderer.endRotation(button)) {
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    /**
     * Key handling in priority order: the registered panel, key 256 cancelling a drag, key
     * capture, confirm keys and key 256 in the customization text field, and finally key 256
     * leaving the screen.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (interactionState.category() == CompoundMenuInteractionState.Category.CUSTOMIZATION
                && registeredCustomizationPanel != null
                && registeredCustomizationPanel.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (keyCode == 256
                && (interactionState.pendingDragSlot() > 0 || interactionState.draggedSlot() > 0)) {
            interactionState.cancelDrag();
            clearDragAnchor();
            return true;
        }
        if (interactionState.capturingSlot() > 0) {
            if (keyCode == 256) {
                interactionState.cancelCapture();
                return true;
            }
            // Keys 259 and 261 set the slot to class_3675.field_16237, which keyText shows as
            // unbound; any other key is bound through method_15985. Capture ends after one key.
            PowerKeyBindings.setAbilityKey(interactionState.capturingSlot(),
                    keyCode == 259 || keyCode == 261
                            ? class_3675.field_16237
                            : class_3675.method_15985(keyCode, scanCode));
            interactionState.cancelCapture();
            return true;
        }
        if (interactionState.category() == CompoundMenuInteractionState.Category.CUSTOMIZATION
                && customizationTextField != null
                && customizationTextField.method_25370()) {
            // Keys 257 and 335 confirm: on the phrase editor they submit the phrase, on beam
            // editors they apply and send the typed hex color.
            if (keyCode == 257 || keyCode == 335) {
                if (isCustomizationPower("oh_father")) {
                    submitPhrase();
                } else {
                    previewHexColor(customizationTextField.method_1882());
                    commitBeamCustomization();
                }
                return true;
            }
            // Key 256 while editing a phrase leaves edit mode instead of closing the screen;
            // without an edit it falls through to the close below.
            if (keyCode == 256 && editingPhrase != null) {
                cancelPhraseEditing();
                return true;
            }
        }
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Hover moves focus. On the passives page any hovered visible row takes focus; on the
     * abilities page it does so only when nothing is dragged, captured or animating. Focus stays
     * when the mouse leaves all rows, so the description keeps showing the last one hovered.
     */
    private void updateHoverFocus(double mouseX, double mouseY) {
        if (interactionState.category() == CompoundMenuInteractionState.Category.PASSIVES) {
            List<PassiveDefinition> passives = reconciledPassives();
            int start = passiveListState.scrollStart();
            int visible = passiveListState.visibleCount(passives.size());
            for (int visibleIndex = 0; visibleIndex < visible; visibleIndex++) {
                if (CompoundMenuLayout.abilityRow(visibleIndex).contains(mouseX, mouseY)) {
                    passiveListState.focus(passives.get(start + visibleIndex).id());
                    return;
                }
            }
            return;
        }
        if (interactionState.category() != CompoundMenuInteractionState.Category.ABILITIES
                || interactionState.draggedSlot() > 0 || interactionState.capturingSlot() > 0
                || isSwapAnimationActive()) {
            return;
        }
        var layout = CompoundControlsData.currentLayout();
        for (int i = 0; i < 4; i++) {
            if (CompoundMenuLayout.abilityRow(i).contains(mouseX, mouseY)) {
                interactionState.focusAbility(layout.abilities()[i].abilityId());
                return;
            }
        }
    }

    /**
     * Repeats the vial placement of drawGauges to find the hovered vial; null when no vial is
     * shown or hovered.
     */
    private List<class_2561> gaugeTooltipAt(double mouseX, double mouseY) {
        boolean showV = CompoundControlsData.showVAmountBar();
        boolean showTox = CompoundControlsData.showVToxicityBar();
        int count = (showV ? 1 : 0) + (showTox ? 1 : 0);
        if (count == 0) {
            return null;
        }
        int x = CompoundMenuLayout.GAUGE_PAIR.x()
                + (CompoundMenuLayout.GAUGE_PAIR.width()
                        - (count * VIAL_WIDTH + (count - 1) * VIAL_GAP)) / 2;
        if (showV) {
            if (gaugeBounds(x).contains(mouseX, mouseY)) {
                return vAmountTooltip();
            }
            x += VIAL_WIDTH + VIAL_GAP;
        }
        if (showTox && gaugeBounds(x).contains(mouseX, mouseY)) {
            return toxicityTooltip();
        }
        return null;
    }

    /**
     * Shows an unlock hint only for a hovered, non-free, locked ability whose required empowered
     * tier is 2 or more; lower-tier locks get no tooltip.
     */
    private List<class_2561> lockedAbilityTooltipAt(double mouseX, double mouseY) {
        if (interactionState.category() != CompoundMenuInteractionState.Category.ABILITIES
                || interactionState.draggedSlot() > 0 || isSwapAnimationActive()) {
            return null;
        }
        class_2960 powerId = CompoundControlsData.displayedPowerId();
        if (powerId == null) {
            return null;
        }
        var entries = CompoundControlsData.currentLayout().abilities();
        for (int index = 0; index < entries.length; index++) {
            if (!CompoundMenuLayout.abilityRow(index).contains(mouseX, mouseY)) {
                continue;
            }
            var entry = entries[index];
            AbilityKey key = AbilityKey.of(powerId, entry.abilityId());
            if (entry.free() || !isLocked(entry)
                    || AbilityRequirementRegistry.requiredEmpoweredTier(key) < 2) {
                return null;
            }
            return List.of(class_2561.method_43471("screen.compoundv.menu.ability.unlock_v_one")
                    .method_27692(class_124.field_1076));
        }
        return null;
    }

    /**
     * Builds the empowered tab tooltip: title, active tier or inactive status, the power's buff
     * line, a power-specific bonus text, then four info lines when method_25441 returns true or a
     * single hint line otherwise.
     */
    private List<class_2561> empoweredTooltipAt(double mouseX, double mouseY) {
        class_2960 powerId = CompoundControlsData.activePowerId();
        if (powerId == null || !CompoundMenuLayout.EMPOWERED_TAB.contains(mouseX, mouseY)) {
            return null;
        }

        int tier = CompoundControlsData.empoweredTier();
        List<class_2561> lines = new ArrayList<>();
        lines.add(class_2561.method_43470("\u272F ").method_27692(class_124.field_1076)
                .method_10852(class_2561.method_43471("gui.compoundv.empowered.tooltip.title")
                        .method_27692(class_124.field_1076)));
        if (tier > 0) {
            lines.add(class_2561.method_43469(
                            "gui.compoundv.empowered.tooltip.status.active", "T" + tier)
                    .method_27692(class_124.field_1068));
        } else {
            lines.add(class_2561.method_43471("gui.compoundv.empowered.tooltip.status.inactive")
                    .method_27692(class_124.field_1063));
        }
        lines.add(class_2561.method_43473());
        lines.add(class_2561.method_43469("gui.compoundv.empowered.tooltip.additional_buff",
                        class_2561.method_43471("power." + powerId.method_12836() + "."
                                + powerId.method_12832()).method_27692(class_124.field_1075))
                .method_27692(class_124.field_1068));
        // When class_1074.method_4663 reports false for the power's own bonus key, the shared
        // unconfigured key is used instead.
        String bonusKey = "gui.compoundv.empowered.tooltip.bonus." + powerId.method_12832();
        if (!class_1074.method_4663(bonusKey)) {
            bonusKey = "gui.compoundv.empowered.tooltip.bonus.unconfigured";
        }
        addWrappedTooltipLine(lines, class_2561.method_43471(bonusKey),
                tier > 0 ? class_124.field_1068 : class_124.field_1063);
        if (method_25441()) {
            lines.add(class_2561.method_43473());
            addWrappedTooltipLine(lines,
                    class_2561.method_43471("gui.compoundv.empowered.tooltip.info.obtain_t1"),
                    class_124.field_1080);
            addWrappedTooltipLine(lines,
                    class_2561.method_43471("gui.compoundv.empowered.tooltip.info.obtain_t2"),
                    class_124.field_1080);
            addWrappedTooltipLine(lines,
                    class_2561.method_43471("gui.compoundv.empowered.tooltip.info.t1"),
                    class_124.field_1080);
            addWrappedTooltipLine(lines,
                    class_2561.method_43471("gui.compoundv.empowered.tooltip.info.t2"),
                    class_124.field_1080);
        } else {
            lines.add(class_2561.method_43473());
            lines.add(class_2561.method_43471("gui.compoundv.empowered.tooltip.more_info")
                    .method_27692(class_124.field_1080));
        }
        return lines;
    }

    /**
     * Splits text into lines no wider than 260 with method_27523, breaking at the last space of
     * each fitted piece when more text follows. Example: if only 'gain speed and' of 'gain speed
     * and strength' fits, the line ends after 'speed' and 'and strength' carries on. A piece
     * without a usable space is cut at the fitted length, and an empty fit ends the loop so it
     * cannot spin.
     */
    private void addWrappedTooltipLine(List<class_2561> lines, class_2561 text,
            class_124 formatting) {
        String remaining = text.getString().trim();
        while (!remaining.isEmpty()) {
            String fitted = this.field_22793.method_27523(remaining, 260);
            if (fitted.isEmpty()) {
                break;
            }
            int split = fitted.length();
            if (split < remaining.length()) {
                int wordBoundary = fitted.lastIndexOf(' ');
                if (wordBoundary > 0) {
                    split = wordBoundary;
                }
            }
            lines.add(class_2561.method_43470(remaining.substring(0, split).trim())
                    .method_27692(formatting));
            remaining = remaining.substring(split).trim();
        }
    }

    /**
     * Prints a whole number when within 0.05 of an integer, else one decimal using Locale.ROOT so
     * the separator is a dot. Examples: 12.97 gives '13' and 12.5 gives '12.5'.
     */
    private static String formatPercent(double value) {
        return Math.abs(value - Math.rint(value)) < 0.05
                ? Long.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Lines for total, permanent and temporary V. The temporary line shows an expiry only above
     * 1.0e-6, using the temporary power's ticks while any remain and the supplement ticks
     * otherwise. At most one empowered line follows, chosen in the order admin tier, permanent,
     * then timed.
     */
    private static List<class_2561> vAmountTooltip() {
        double temporary = CompoundControlsData.temporaryVAmount();
        List<class_2561> lines = new ArrayList<>();
        lines.add(valueLine("", class_124.field_1075,
                "gui.compoundv.v_tooltip.title_label", CompoundControlsData.vAmount(), false, 0));
        lines.add(valueLine("\u2726", class_124.field_1062,
                "gui.compoundv.v_tooltip.permanent_label",
                CompoundControlsData.permanentVAmount(), false, 0));
        lines.add(valueLine("\u2726", class_124.field_1075,
                "gui.compoundv.v_tooltip.temporary_label",
                temporary, temporary > 1.0e-6,
                CompoundControlsData.temporaryPowerTicksRemaining() > 0
                        ? CompoundControlsData.temporaryPowerTicksRemaining()
                        : CompoundControlsData.temporaryVSupplementTicksRemaining()));
        if (CompoundControlsData.empoweredAdminTier() > 0) {
            lines.add(class_2561.method_43470("\u272F ").method_27692(class_124.field_1065)
                    .method_10852(class_2561.method_43471("gui.compoundv.empowered.label")
                            .method_27692(class_124.field_1065))
                    .method_10852(class_2561.method_43469("gui.compoundv.empowered.admin_value",
                                    CompoundControlsData.empoweredAdminTier())
                            .method_27692(class_124.field_1068)));
        } else if (CompoundControlsData.permanentlyEmpowered()) {
            lines.add(class_2561.method_43470("\u272F ").method_27692(class_124.field_1065)
                    .method_10852(class_2561.method_43471("gui.compoundv.empowered.label")
                            .method_27692(class_124.field_1065))
                    .method_10852(class_2561.method_43471("gui.compoundv.empowered.permanent_value")
                            .method_27692(class_124.field_1068)));
        } else if (CompoundControlsData.empoweredTicksRemaining() > 0) {
            lines.add(class_2561.method_43470("\u272F ").method_27692(class_124.field_1065)
                    .method_10852(class_2561.method_43471("gui.compoundv.empowered.label")
                            .method_27692(class_124.field_1065))
                    .method_10852(class_2561.method_43469("gui.compoundv.empowered.temporary_value",
                                    formatDuration(CompoundControlsData.empoweredTicksRemaining()))
                            .method_27692(class_124.field_1068)));
        }
        return lines;
    }

    /**
     * Lines for total, permanent and temporary toxicity, a blank line, the immunoblocked permanent
     * and temporary amounts, and the blocker status, which shows the remaining time only while
     * protectionTicks is positive.
     */
    private static List<class_2561> toxicityTooltip() {
        int protectionTicks = CompoundControlsData.immunoblockerProtectionTicksRemaining();
        double temporary = CompoundControlsData.temporaryToxicity();
        class_5250 blocked = class_2561.method_43471(
                        "gui.compoundv.toxicity_tooltip.immunoblocked_word")
                .method_27692(class_124.field_1060)
                .method_10852(class_2561.method_43470(": ").method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("\u2763 ").method_27692(class_124.field_1079))
                .method_10852(class_2561.method_43470(formatPercent(
                                CompoundControlsData.immunoblockedPermanentToxicity()) + "%")
                        .method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470(" | ").method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("\u2763 ").method_27692(class_124.field_1061))
                .method_10852(class_2561.method_43470(formatPercent(
                                CompoundControlsData.immunoblockedTemporaryToxicity()) + "%")
                        .method_27692(class_124.field_1068));
        class_2561 blockerStatus = protectionTicks > 0
                ? class_2561.method_43471("gui.compoundv.toxicity_tooltip.immunoblock_word")
                        .method_27692(class_124.field_1060)
                        .method_10852(class_2561.method_43469(
                                        "gui.compoundv.toxicity_tooltip.blocker_active_suffix",
                                        formatDuration(protectionTicks))
                                .method_27692(class_124.field_1068))
                : class_2561.method_43471("gui.compoundv.toxicity_tooltip.immunoblock_word")
                        .method_27692(class_124.field_1060)
                        .method_10852(class_2561.method_43471(
                                        "gui.compoundv.toxicity_tooltip.blocker_inactive_suffix")
                                .method_27692(class_124.field_1068));
        List<class_2561> lines = new ArrayList<>();
        lines.add(valueLine("", class_124.field_1061,
                "gui.compoundv.toxicity_tooltip.title_label",
                CompoundControlsData.vToxicity(), false, 0));
        lines.add(valueLine("\u2763", class_124.field_1079,
                "gui.compoundv.toxicity_tooltip.permanent_label",
                CompoundControlsData.permanentToxicity(), false, 0));
        lines.add(valueLine("\u2763", class_124.field_1061,
                "gui.compoundv.toxicity_tooltip.temporary_label",
                temporary, temporary > 1.0e-6,
                CompoundControlsData.temporaryToxicityTicksRemaining()));
        lines.add(class_2561.method_43473());
        lines.add(blocked);
        lines.add(blockerStatus);
        return lines;
    }

    /**
     * Builds 'symbol label value%' with an optional ' | expires in time' tail; an empty symbol
     * leaves out the symbol and its trailing space.
     */
    private static class_5250 valueLine(String symbol, class_124 color,
            String labelKey, double value, boolean showExpiry, int expiryTicks) {
        class_5250 line = class_2561.method_43473();
        if (!symbol.isEmpty()) {
            line.method_10852(class_2561.method_43470(symbol + " ").method_27692(color));
        }
        line.method_10852(class_2561.method_43471(labelKey).method_27692(color))
                .method_10852(class_2561.method_43470(" " + formatPercent(value) + "%")
                        .method_27692(class_124.field_1068));
        if (showExpiry) {
            line.method_10852(class_2561.method_43470(" | ").method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43471("gui.compoundv.tooltip.expires_in")
                            .method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470(" " + formatDuration(expiryTicks))
                            .method_27692(class_124.field_1068));
        }
        return line;
    }

    /**
     * Gives the row rect for an entry, moved vertically during a swap. The layout is already
     * swapped, so entry.slot() is the destination; the moved ability starts from sourceSlot, the
     * displaced one from targetSlot and all others stay put. Motion eases out as 1 - (1 - t)^3: at
     * 90 ms t is 0.5 and the row is 87.5% of the way.
     */
    private CompoundMenuLayout.Rect animatedRow(CompoundControlsData.AbilityEntry entry, long now) {
        var destination = CompoundMenuLayout.abilityRow(entry.slot() - 1);
        if (swapAnimation == null) {
            return destination;
        }
        double elapsed = (now - swapAnimation.startedAtMillis)
                / (double) SWAP_ANIMATION_MILLIS;
        if (elapsed >= 1.0) {
            swapAnimation = null;
            return destination;
        }
        int originSlot = entry.abilityId().equals(swapAnimation.movedAbilityId)
                ? swapAnimation.sourceSlot
                : entry.abilityId().equals(swapAnimation.displacedAbilityId)
                        ? swapAnimation.targetSlot : entry.slot();
        int originY = CompoundMenuLayout.abilityRow(originSlot - 1).y();
        double eased = 1.0 - Math.pow(1.0 - class_3532.method_15350(elapsed, 0.0, 1.0), 3.0);
        int y = (int) Math.round(originY + (destination.y() - originY) * eased);
        return new CompoundMenuLayout.Rect(destination.x(), y, destination.width(), destination.height());
    }

    /**
     * 1-based slot of the ability row under the mouse, or 0 when off the rows or not on the
     * abilities page.
     */
    private int rowSlotAt(double mouseX, double mouseY) {
        if (interactionState.category() != CompoundMenuInteractionState.Category.ABILITIES) {
            return 0;
        }
        for (int i = 0; i < 4; i++) {
            if (menuLayout.contains(CompoundMenuLayout.abilityRow(i), mouseX, mouseY)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Label priority: '...' while capturing this slot, the fixed right-click text, a dash for free
     * slots, the unbound text for class_3675.field_16237, and otherwise the entry's own key text.
     */
    private class_2561 keyText(CompoundControlsData.AbilityEntry entry) {
        if (interactionState.capturingSlot() == entry.slot()) {
            return class_2561.method_43470("...");
        }
        if (CompoundControlsData.isFixedRightClickAbility(entry.abilityId())) {
            return class_2561.method_43471("screen.compoundv.menu.fixed_right_click");
        }
        if (entry.free()) {
            return class_2561.method_43470("\u2014");
        }
        class_3675.class_306 key = PowerKeyBindings.boundKey(entry.slot());
        return key == class_3675.field_16237
                ? class_2561.method_43471("screen.compoundv.menu.unbound")
                : entry.keyText();
    }

    /**
     * Also clears the record once expired, so later calls return false straight away.
     */
    private boolean isSwapAnimationActive() {
        if (swapAnimation == null) {
            return false;
        }
        if (class_156.method_658() - swapAnimation.startedAtMillis >= SWAP_ANIMATION_MILLIS) {
            swapAnimation = null;
            return false;
        }
        return true;
    }

    /**
     * Resets the grab offset used to place the dragged ghost.
     */
    private void clearDragAnchor() {
        dragGrabOffsetX = 0d;
        dragGrabOffsetY = 0d;
    }

    /**
     * Maps the menu category to the preview's own enum; the switch has no default, so a new
     * category needs a case here.
     */
    private CompoundMenuPreviewContext.Category previewCategory() {
        return switch (interactionState.category()) {
            case ABILITIES -> CompoundMenuPreviewContext.Category.ABILITIES;
            case PASSIVES -> CompoundMenuPreviewContext.Category.PASSIVES;
            case CUSTOMIZATION -> CompoundMenuPreviewContext.Category.CUSTOMIZATION;
        };
    }

    /**
     * Re-read each frame: the label follows isEnabled, field_22763 is false while safe mode is
     * globally forced, and the tooltip says which rule applies.
     */
    private void refreshSafeModeButton() {
        if (safeModeButton == null) {
            return;
        }
        safeModeButton.method_25355(safeModeLabel());
        safeModeButton.field_22763 = !SafeModeClient.isGloballyForced();
        safeModeButton.method_47400(safeModeTooltip());
    }

    private static class_2561 safeModeLabel() {
        return class_2561.method_43471(SafeModeClient.isEnabled()
                ? "button.compoundv.safe_mode.on"
                : "button.compoundv.safe_mode.off");
    }

    private static class_7919 safeModeTooltip() {
        return class_7919.method_47407(class_2561.method_43471(
                SafeModeClient.isGloballyForced()
                        ? "message.compoundv.safe_mode.global_rule"
                        : "tooltip.compoundv.safe_mode"));
    }

    /**
     * Null for a slot outside 1 to length, so an unknown slot yields no ghost or animation.
     */
    private static CompoundControlsData.AbilityEntry entryAtSlot(
            CompoundControlsData.PowerLayout layout, int slot) {
        return slot >= 1 && slot <= layout.abilities().length
                ? layout.abilities()[slot - 1] : null;
    }

    private static CompoundControlsData.AbilityEntry entryById(
            CompoundControlsData.PowerLayout layout, String abilityId) {
        if (abilityId == null) {
            return null;
        }
        for (var entry : layout.abilities()) {
            if (abilityId.equals(entry.abilityId())) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Hover and draw rect for one vial starting at x, at the gauge area's top.
     */
    private static CompoundMenuLayout.Rect gaugeBounds(int x) {
        return new CompoundMenuLayout.Rect(
                x, CompoundMenuLayout.GAUGE_PAIR.y(), VIAL_WIDTH, VIAL_HEIGHT);
    }

    /**
     * Copy of rect moved down by dy, used to slide badges and bodies with an animated row.
     */
    private static CompoundMenuLayout.Rect shifted(CompoundMenuLayout.Rect rect, int dy) {
        return new CompoundMenuLayout.Rect(rect.x(), rect.y() + dy, rect.width(), rect.height());
    }

    /**
     * Trims the plain string to maxWidth with method_27523 and redraws it as literal text, so any
     * styling on text is dropped; negative widths become 0.
     */
    private void drawTrimmed(class_332 context, class_2561 text, int x, int y, int maxWidth, int color) {
        String trimmed = this.field_22793.method_27523(text.getString(), Math.max(0, maxWidth));
        context.method_27535(this.field_22793, class_2561.method_43470(trimmed), x, y, color);
    }

    /**
     * Trims first, then centers using the trimmed width so shortened labels still center.
     */
    private void drawCenteredTrimmed(class_332 context, class_2561 text, int centerX, int y,
            int maxWidth, int color) {
        String value = this.field_22793.method_27523(text.getString(), Math.max(0, maxWidth));
        context.method_27535(this.field_22793, class_2561.method_43470(value),
                centerX - this.field_22793.method_1727(value) / 2, y, color);
    }

    private static int toxicityColor(double toxicity) {
        if (toxicity >= CompoundControlsData.lethalThreshold()) {
            return 0xFFFF2944;
        }
        if (toxicity >= CompoundControlsData.severePenaltyThreshold()) {
            return 0xFFF13C52;
        }
        if (toxicity >= CompoundControlsData.abilityPenaltyThreshold()) {
            return 0xFFE24958;
        }
        return 0xFFD33F52;
    }

    private static int blendRgb(int from, int to, float amount) {
        float clamped = class_3532.method_15363(amount, 0f, 1f);
        int red = Math.round(((from >> 16) & 0xFF) * (1f - clamped)
                + ((to >> 16) & 0xFF) * clamped);
        int green = Math.round(((from >> 8) & 0xFF) * (1f - clamped)
                + ((to >> 8) & 0xFF) * clamped);
        int blue = Math.round((from & 0xFF) * (1f - clamped)
                + (to & 0xFF) * clamped);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Converts ticks to m:ss, dividing by 20 and rounding up so a last partial second still shows.
     * Examples: 1 tick gives 0:01 and 1300 gives 1:05; zero or negative input gives 0:00.
     */
    private static String formatDuration(int ticks) {
        int seconds = Math.max(0, (ticks + 19) / 20);
        return (seconds / 60) + ":" + String.format("%02d", seconds % 60);
    }

    /**
     * Ability ids and slots of the two swapped entries plus the start time, read by animatedRow
     * and isSwapAnimationActive.
     */
    @Environment(EnvType.CLIENT)
    private record SwapAnimation(
            String movedAbilityId,
            String displacedAbilityId,
            int sourceSlot,
            int targetSlot,
            long startedAtMillis) {
    }

    /**
     * Slider for eye height when vertical is true and eye spacing otherwise. It maps its 0 to 1
     * position linearly onto -0.2475 to 0.1275 or 0.0625 to 0.375, previews on each change and
     * sends on release or a handled key.
     */
    @Environment(EnvType.CLIENT)
    private final class BeamSlider extends class_357 {
        private final boolean vertical;

        private BeamSlider(CompoundMenuLayout.IntRect bounds, boolean vertical) {
            super(bounds.x(), bounds.y(), bounds.width(), bounds.height(),
                    class_2561.method_43473(), normalizedValue(vertical));
            this.vertical = vertical;
            // Called once so the label shows the current value before any movement.
            method_25346();
        }

        /**
         * Inverse of the mapping in method_25344, clamped to 0 to 1. Example: eye height -0.06
         * gives (-0.06 + 0.2475)/0.375 = 0.5.
         */
        private static double normalizedValue(boolean vertical) {
            double current = vertical
                    ? CompoundCustomizationClient.eyeVertical()
                    : CompoundCustomizationClient.eyeSeparation();
            double minimum = vertical ? -0.2475 : 0.0625;
            double maximum = vertical ? 0.1275 : 0.375;
            return class_3532.method_15350((current - minimum) / (maximum - minimum), 0d, 1d);
        }

        /**
         * The label shows the value as face pixels from BeamCustomization, with a sign for height;
         * Locale.ROOT keeps the dot separator.
         */
        @Override
        protected void method_25346() {
            double current = vertical
                    ? CompoundCustomizationClient.eyeVertical()
                    : CompoundCustomizationClient.eyeSeparation();
            double facePixels = vertical
                    ? BeamCustomization.verticalFacePixels(current)
                    : BeamCustomization.separationFacePixels(current);
            String valueText = String.format(
                    Locale.ROOT,
                    vertical ? "%+.1f px" : "%.1f px",
                    facePixels);
            this.method_25355(class_2561.method_43469(vertical
                    ? "screen.compoundv.menu.customization.eye_height"
                    : "screen.compoundv.menu.customization.eye_spacing", valueText));
        }

        /**
         * Maps field_22753 back onto the range and previews it. Example: position 0.5 gives
         * spacing 0.0625 + 0.5 * 0.3125 = 0.21875.
         */
        @Override
        protected void method_25344() {
            if (vertical) {
                double adjusted = -0.2475 + (this.field_22753 * (0.1275 - (-0.2475)));
                CompoundCustomizationClient.previewEyeVertical(adjusted);
            } else {
                double adjusted = 0.0625 + (this.field_22753 * (0.375 - 0.0625));
                CompoundCustomizationClient.previewEyeSeparation(adjusted);
            }
            method_25346();
        }

        /**
         * Sends once on release of button 0, so dragging the slider only previews.
         */
        @Override
        public boolean method_25406(double mouseX, double mouseY, int button) {
            boolean handled = super.method_25406(mouseX, mouseY, button);
            if (button == 0) {
                commitBeamCustomization();
            }
            return handled;
        }

        /**
         * Keyboard changes that the base slider handles are sent at once, since no release follows
         * them.
         */
        @Override
        public boolean method_25404(int keyCode, int scanCode, int modifiers) {
            boolean handled = super.method_25404(keyCode, scanCode, modifiers);
            if (handled) {
                commitBeamCustomization();
            }
            return handled;
        }
    }
}
