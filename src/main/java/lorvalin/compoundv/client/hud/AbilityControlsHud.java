/*
 * Draws a row or column of ability buttons with cooldown overlays and, optionally, a control hint
 * beside each, all fitted into a rectangle supplied by the HUD layout. Runtime drawing builds its
 * entries in snapshot from the current controls layout, skipping free, unavailable and locked
 * abilities; the editor preview uses four fixed sample entries instead. The tick handler installed
 * by register watches slots 1 to 4 for fresh presses and keeps a short per-slot pulse counter,
 * which snapshot reads so that a tapped button lights briefly. render chooses horizontal or
 * vertical from the aspect ratio of the bounds and remembers its last choice separately for
 * preview and runtime, so near-square bounds do not flip every frame.
 */
package lorvalin.compoundv.client.hud;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.client.ability.AbilityPresentationRegistry;
import lorvalin.compoundv.client.ability.ContextualAbilityAvailability;
import lorvalin.compoundv.client.blacknoir.BlackNoirClient;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.power.ability.AbilityKey;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3675;

/**
 * Layout-backed ability cooldown and control bar.
 *
 * <p>Contextual/copied abilities appear automatically when available. Locked and
 * unavailable contextual abilities are omitted.</p>
 */
@Environment(EnvType.CLIENT)
public final class AbilityControlsHud {
    private static final class_2960 BUTTON_TEXTURE = TheBoysMod.id("textures/gui/ability_bg1.png");
    private static final class_2960 ACTIVE_BUTTON_TEXTURE = TheBoysMod.id("textures/gui/ability_bg2.png");
    private static final class_2960 LEFT_MOUSE_TEXTURE = TheBoysMod.id("textures/gui/control_hints/lcm.png");
    private static final class_2960 RIGHT_MOUSE_TEXTURE = TheBoysMod.id("textures/gui/control_hints/rcm.png");
    private static final class_2960 MOUSE_WHEEL_TEXTURE = TheBoysMod.id("textures/gui/control_hints/wheel.png");
    private static final int BUTTON_TEXTURE_SIZE = 18;
    private static final int ICON_TEXTURE_SIZE = 16;
    private static final int CONTROL_ICON_SIZE = 12;
    /**
     * Number of client ticks a button stays highlighted after a fresh press; tick loads it on a
     * rising edge and counts it down.
     */
    private static final int TAP_PULSE_TICKS = 5;
    /**
     * Indexed by slot minus one, so only slots 1 to 4 are tracked; snapshot reads PULSE_TICKS only
     * for slots in that range.
     */
    private static final boolean[] WAS_PRESSED = new boolean[4];
    private static final int[] PULSE_TICKS = new int[4];
    /**
     * The two remembered orientations are kept apart so that resizing the preview never changes
     * how the in-game bar resolves an ambiguous aspect ratio.
     */
    private static Orientation runtimeOrientation = Orientation.VERTICAL;
    private static Orientation previewOrientation = Orientation.VERTICAL;

    private AbilityControlsHud() {
    }

    /**
     * Without this hook PULSE_TICKS never counts, and a button lights only while its key is
     * actually held.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(AbilityControlsHud::tick);
    }

    /**
     * Visibility and lock come from the caller, and the ability mode defaults to showing control
     * hints on the unflipped side.
     */
    public static HudElementLayout defaultLayout(boolean visible, boolean locked) {
        return new HudElementLayout(
                0.0390625D,
                0.3333333333333333D,
                0.0875D,
                0.3333333333333333D,
                visible,
                locked,
                ChargeProgressMode.CURVED,
                ResourceBarMode.HORIZONTAL,
                ResourceTextMode.NAME_AND_VALUE,
                AbilityHudMode.COOLDOWN_CONTROLS
        );
    }

    public static void renderPreview(class_332 context, HudElementDefinition.RenderContext renderContext, HudElementDefinition.Bounds bounds) {
        List<Entry> entries = previewEntries();
        // The returned orientation is stored so the next frame's hysteresis in orientation starts
        // from it.
        previewOrientation = render(context, renderContext, bounds, entries, previewOrientation);
    }

    public static void renderRuntime(class_332 context, HudElementDefinition.RenderContext renderContext, HudElementDefinition.Bounds bounds) {
        List<Entry> entries = snapshot();
        // With nothing to show, nothing is drawn and runtimeOrientation keeps its previous value.
        if (entries.isEmpty()) {
            return;
        }
        runtimeOrientation = render(context, renderContext, bounds, entries, runtimeOrientation);
    }

    private static Orientation render(class_332 context, HudElementDefinition.RenderContext renderContext, HudElementDefinition.Bounds bounds, List<Entry> entries, Orientation previousOrientation) {
        // Bounds under 4 pixels on either side draw nothing and keep the remembered orientation.
        if (bounds.width() < 4 || bounds.height() < 4 || entries.isEmpty()) {
            return previousOrientation;
        }
        AbilityHudMode layoutMode = renderContext.layout().abilityHudMode();
        Orientation orientation = orientation(bounds, previousOrientation);
        boolean includeControlText = layoutMode != AbilityHudMode.COOLDOWN_ONLY;
        boolean controlsFlipped = layoutMode == AbilityHudMode.COOLDOWN_CONTROLS_FLIPPED;
        // The gap is the smaller side divided by 30, clamped to 1..3; for example, bounds of
        // 60x200 give 60/30 = 2.
        int gap = Math.max(1, Math.min(3, Math.min(bounds.width(), bounds.height()) / 30));
        int buttonCount = entries.size();
        int buttonSize;
        int buttonStartX;
        int buttonStartY;
        int labelStartX = bounds.x();
        int labelStartY = bounds.y();
        int labelWidth = 0;
        int labelHeight = 0;

        if (orientation == Orientation.VERTICAL) {
            // This label width is provisional and is used only to size the buttons; once the
            // button size is known, it is recomputed below as whatever width remains.
            labelWidth = includeControlText ? Math.max(18, bounds.width() / 2) : 0;
            int cellWidth = Math.max(1, bounds.width() - labelWidth - (includeControlText ? gap : 0));
            // The button is the smaller of the cell width and an even share of the height. For
            // bounds of 80x200 with four entries: gap 2, label 40, cell 80-40-2 = 38, share
            // (200-6)/4 = 48, so the size is 38, the stack height is 158 and it starts 21 pixels
            // down.
            buttonSize = Math.max(1, Math.min(cellWidth, (bounds.height() - gap * (buttonCount - 1)) / buttonCount));
            int totalHeight = buttonSize * buttonCount + gap * (buttonCount - 1);
            buttonStartY = bounds.y() + (bounds.height() - totalHeight) / 2;
            // In flipped mode the buttons hug the right edge and the labels the left. With no
            // control text, the buttons are centred horizontally instead.
            buttonStartX = includeControlText && controlsFlipped ? bounds.right() - buttonSize : bounds.x();
            if (!includeControlText) {
                buttonStartX = bounds.x() + (bounds.width() - buttonSize) / 2;
            }
            labelStartX = controlsFlipped ? bounds.x() : buttonStartX + buttonSize + gap;
            labelWidth = includeControlText ? Math.max(1, bounds.width() - buttonSize - gap) : 0;
        } else {
            // Horizontal layouts reserve a label strip of one third of the height, clamped to
            // 9..14, before sizing the buttons by width.
            labelHeight = includeControlText ? Math.max(9, Math.min(14, bounds.height() / 3)) : 0;
            int cellHeight = Math.max(1, bounds.height() - labelHeight - (includeControlText ? gap : 0));
            buttonSize = Math.max(1, Math.min(cellHeight, (bounds.width() - gap * (buttonCount - 1)) / buttonCount));
            int totalWidth = buttonSize * buttonCount + gap * (buttonCount - 1);
            buttonStartX = bounds.x() + (bounds.width() - totalWidth) / 2;
            // When unflipped, the buttons sit at the bottom with the labels above; when flipped,
            // the buttons sit at the top with the labels below.
            buttonStartY = includeControlText && !controlsFlipped ? bounds.y() + bounds.height() - buttonSize : bounds.y();
            if (!includeControlText) {
                buttonStartY = bounds.y() + (bounds.height() - buttonSize) / 2;
            }
            labelStartY = controlsFlipped ? buttonStartY + buttonSize + gap : bounds.y();
            labelHeight = includeControlText ? Math.max(1, bounds.height() - buttonSize - gap) : 0;
        }

        for (int index = 0; index < buttonCount; index++) {
            Entry entry = entries.get(index);
            int buttonX = orientation == Orientation.VERTICAL ? buttonStartX : buttonStartX + index * (buttonSize + gap);
            int buttonY = orientation == Orientation.VERTICAL ? buttonStartY + index * (buttonSize + gap) : buttonStartY;
            drawButton(context, renderContext.client(), entry, buttonX, buttonY, buttonSize);
            if (includeControlText) {
                if (orientation == Orientation.VERTICAL) {
                    // In vertical layouts each hint is centred on its button's middle row across
                    // the label column. Disabled entries use gray text.
                    drawControlHint(context, renderContext.client().field_1772, entry.controlHint(), labelStartX, buttonY + buttonSize / 2, labelWidth, buttonSize, entry.disabled() ? 0xFF888888 : 0xFFFFFFFF);
                } else {
                    // In horizontal layouts each hint is exactly as wide as the button it belongs
                    // to.
                    int labelX = buttonStartX + index * (buttonSize + gap);
                    drawControlHint(context, renderContext.client().field_1772, entry.controlHint(), labelX, labelStartY + labelHeight / 2, buttonSize, labelHeight, entry.disabled() ? 0xFF888888 : 0xFFFFFFFF);
                }
            }
        }
        return orientation;
    }

    private static void drawButton(class_332 context, class_310 client, Entry entry, int x, int y, int size) {
        if (size <= 0) {
            return;
        }
        // Blending and the shader tint darken disabled buttons and their icons; the tint is reset
        // afterwards so later drawing is not dimmed.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        float brightness = entry.disabled() ? 0.42F : 1.0F;
        RenderSystem.setShaderColor(brightness, brightness, brightness, 1.0F);
        // The highlighted background is used only when the entry is active and not disabled.
        class_2960 texture = entry.active() && !entry.disabled() ? ACTIVE_BUTTON_TEXTURE : BUTTON_TEXTURE;
        // The whole 18x18 background texture is scaled to the button size.
        context.method_25293(texture, x, y, size, size, 0.0F, 0.0F, BUTTON_TEXTURE_SIZE, BUTTON_TEXTURE_SIZE, BUTTON_TEXTURE_SIZE, BUTTON_TEXTURE_SIZE);
        if (entry.icon() != null) {
            // Padding is roughly one texture pixel at the current scale, with a minimum of 1. For
            // example, size 38 gives round(2.11) = 2 and a 34-pixel icon; buttons of 2 pixels or
            // less get no padding.
            int padding = size > 2 ? Math.max(1, Math.round(size / (float) BUTTON_TEXTURE_SIZE)) : 0;
            int iconSize = Math.max(1, size - padding * 2);
            int iconX = x + padding;
            int iconY = y + padding;
            context.method_25293(entry.icon(), iconX, iconY, iconSize, iconSize, 0.0F, 0.0F, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE);
        } else {
            // With no icon, the slot number is drawn centred instead; the tint is cleared first so
            // the text colour alone shows the disabled state.
            class_2561 fallback = class_2561.method_43470(Integer.toString(entry.slot()));
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            context.method_27535(client.field_1772, fallback, x + size / 2 - client.field_1772.method_27525(fallback) / 2, y + size / 2 - 4, entry.disabled() ? 0xFF888888 : 0xFFFFFFFF);
        }
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();

        // The cooldown overlay and the disabled overlay are separate fills, so a disabled button
        // on cooldown gets both and ends up darker.
        if (entry.cooldownTicks() > 0) {
            context.method_25294(x, y, x + size, y + size, 0xB9000000);
        }
        if (entry.disabled()) {
            context.method_25294(x, y, x + size, y + size, 0x77000000);
        }
        if (entry.cooldownTicks() > 0) {
            // The countdown text is drawn after the overlays so it stays on top of them.
            class_2561 cooldown = class_2561.method_43470(formatCooldown(entry.cooldownTicks()));
            context.method_27535(client.field_1772, cooldown, x + size / 2 - client.field_1772.method_27525(cooldown) / 2, y + size / 2 - 4, entry.disabled() ? 0xFF888888 : 0xFFFFFFFF);
        }
    }

    /**
     * Lays the hint's parts out left to right, joined by "+" separators, and centres the whole run
     * inside the given width.
     */
    private static void drawControlHint(class_332 context, class_327 renderer, ControlHint hint, int x, int centerY, int width, int height, int color) {
        if (width < 1 || height < 1 || hint.parts().isEmpty()) {
            return;
        }

        int separatorCount = Math.max(0, hint.parts().size() - 1);
        int separatorWidth = renderer.method_1727("+");
        // Each separator takes its own glyph width plus 1 pixel on each side, which matches the
        // advances in the drawing loop below.
        int separatorSpacing = separatorCount * (separatorWidth + 2);
        int iconCount = (int) hint.parts().stream().filter(ControlPart::isIcon).count();
        int textCount = hint.parts().size() - iconCount;
        int iconSize = Math.min(CONTROL_ICON_SIZE, height);
        if (iconCount > 0) {
            // Each text part is guaranteed at least 4 pixels before icons are shrunk. For example,
            // if "+" measures 6 pixels, a width of 40 with one icon and one text leaves 40-8-4 =
            // 28 for the icon, which is then capped at 12 and at the height.
            int reservedTextWidth = textCount > 0 ? Math.max(4 * textCount, 0) : 0;
            int availableForIcons = Math.max(1, width - separatorSpacing - reservedTextWidth);
            iconSize = Math.max(1, Math.min(iconSize, availableForIcons / iconCount));
        }
        int iconTotalWidth = iconSize * iconCount;
        int textBudget = Math.max(0, width - separatorSpacing - iconTotalWidth);
        // Whatever width the icons and separators leave is split evenly among the text parts, and
        // each text is trimmed by the renderer to its share.
        int maxEachText = textCount == 0 ? 0 : textBudget / textCount;
        List<String> fittedText = new ArrayList<>(hint.parts().size());
        // Icon parts store an empty placeholder so that fittedText indices line up with the parts.
        // The measured total drives centring.
        int contentWidth = separatorSpacing + iconTotalWidth;
        for (ControlPart part : hint.parts()) {
            String value = part.isIcon() ? "" : renderer.method_27523(part.text().getString(), maxEachText);
            fittedText.add(value);
            contentWidth += renderer.method_1727(value);
        }

        // If the content is wider than the available width, the offset goes negative and the run
        // starts left of x.
        int renderX = x + (width - contentWidth) / 2;
        for (int index = 0; index < hint.parts().size(); index++) {
            if (index > 0) {
                renderX += 1;
                context.method_25303(renderer, "+", renderX, centerY - 4, color);
                renderX += separatorWidth + 1;
            }
            ControlPart part = hint.parts().get(index);
            if (part.isIcon()) {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                // Icons are dimmed only when the caller passed the disabled gray, which keeps them
                // in the same tone as the text.
                float brightness = color == 0xFF888888 ? 0.53F : 1.0F;
                RenderSystem.setShaderColor(brightness, brightness, brightness, 1.0F);
                context.method_25293(part.icon(), renderX, centerY - iconSize / 2, iconSize, iconSize, 0.0F, 0.0F, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE, ICON_TEXTURE_SIZE);
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                RenderSystem.disableBlend();
                renderX += iconSize;
            } else {
                String value = fittedText.get(index);
                context.method_25303(renderer, value, renderX, centerY - 4, color);
                renderX += renderer.method_1727(value);
            }
        }
    }

    private static Orientation orientation(HudElementDefinition.Bounds bounds, Orientation previous) {
        // The orientation switches to horizontal at an aspect of 1.15 or more and to vertical at
        // 1/1.15 or less; anything in between, such as 100x100, keeps the previous orientation.
        double aspect = bounds.width() / (double) Math.max(1, bounds.height());
        if (aspect >= 1.15D) {
            return Orientation.HORIZONTAL;
        }
        if (aspect <= 0.8695652173913044D) {
            return Orientation.VERTICAL;
        }
        return previous;
    }

    private static List<Entry> snapshot() {
        CompoundControlsData.PowerLayout layout = CompoundControlsData.currentLayout();
        // Without a layout or a power id the list is empty, and renderRuntime then draws nothing.
        if (layout == null || layout.powerId() == null) {
            return List.of();
        }
        List<Entry> entries = new ArrayList<>();
        for (CompoundControlsData.AbilityEntry ability : layout.abilities()) {
            if (ability.free()) {
                continue;
            }
            AbilityKey key = AbilityKey.of(layout.powerId(), ability.abilityId());
            if (!ContextualAbilityAvailability.isAvailable(key)) {
                continue;
            }
            AbilityPresentationRegistry.Presentation presentation = AbilityPresentationRegistry.presentation(key);
            if (presentation.locked()) {
                continue;
            }
            int slot = ability.slot();
            // A button pulses while its key is held or during the countdown after a tap. Slots
            // outside 1..4 never pulse, because the tracking arrays cover only four slots.
            boolean tapPulse = slot >= 1 && slot <= 4 && (isAbilityPhysicallyPressed(ability) || PULSE_TICKS[slot - 1] > 0);
            // The entry counts as active if it is pulsing or if the presentation reports it
            // active.
            entries.add(new Entry(slot, ability.abilityId(), ability.icon(), controlHint(layout.powerId(), ability), tapPulse || presentation.active(), presentation.cooldownTicks(), presentation.disabled()));
        }
        return entries;
    }

    private static ControlHint controlHint(class_2960 powerId, CompoundControlsData.AbilityEntry ability) {
        // The checks run in order of priority: the harper copy_power case first, then fixed
        // right-click abilities, then the slot's bound control, with a wheel icon appended where
        // it applies.
        if (powerId != null && "harper".equals(powerId.method_12832()) && "copy_power".equals(ability.abilityId())) {
            return ControlHint.icon(LEFT_MOUSE_TEXTURE);
        }
        if (CompoundControlsData.isFixedRightClickAbility(ability.abilityId())) {
            return ControlHint.icon(RIGHT_MOUSE_TEXTURE);
        }
        ControlHint base = ControlHint.of(boundControl(ability));
        if (usesMouseWheel(powerId, ability.abilityId())) {
            return base.with(ControlPart.icon(MOUSE_WHEEL_TEXTURE));
        }
        return base;
    }

    private static ControlPart boundControl(CompoundControlsData.AbilityEntry ability) {
        // Mouse bindings to buttons 0 and 1 become mouse icons. Keyboard keys, other mouse
        // buttons, null and field_16237 fall back to the ability's keyText.
        class_3675.class_306 key = PowerKeyBindings.boundKey(ability.slot());
        if (key != null && key != class_3675.field_16237 && key.method_1442() == class_3675.class_307.field_1672) {
            if (key.method_1444() == 0) {
                return ControlPart.icon(LEFT_MOUSE_TEXTURE);
            }
            if (key.method_1444() == 1) {
                return ControlPart.icon(RIGHT_MOUSE_TEXTURE);
            }
        }
        return ControlPart.text(ability.keyText());
    }

    /**
     * This is a fixed table of ability id and power path pairs. Only the path of the id is
     * compared, and any other pair gets no wheel icon.
     */
    private static boolean usesMouseWheel(class_2960 powerId, String abilityId) {
        if (powerId == null) {
            return false;
        }
        String path = powerId.method_12832();
        if ("speed_control".equals(abilityId)) {
            return "a_train".equals(path);
        }
        if ("size_control".equals(abilityId)) {
            return "termite".equals(path) || "little_cricket".equals(path);
        }
        if ("reel_in".equals(abilityId)) {
            return "butcher".equals(path) || "love_sausage".equals(path);
        }
        if ("bullets".equals(abilityId)) {
            return "granite_blast".equals(path);
        }
        return "laser_eyes".equals(abilityId) && ("homelander".equals(path) || "heat_vision".equals(path) || "sixseven".equals(path));
    }

    private static boolean isAbilityPhysicallyPressed(CompoundControlsData.AbilityEntry ability) {
        // While black_noir is the displayed power, its block ability lights from the player's
        // blocking state rather than from the slot key, and only when no screen is open.
        if ("block".equals(ability.abilityId())
                && TheBoysMod.id("black_noir").equals(CompoundControlsData.displayedPowerId())) {
            class_310 client = class_310.method_1551();
            return client.field_1724 != null && client.field_1755 == null && BlackNoirClient.isBlocking(client.field_1724);
        }

        class_310 client = class_310.method_1551();
        // Any open screen suppresses the press highlight for the remaining abilities.
        if (client.field_1755 != null) {
            return false;
        }
        return PowerKeyBindings.isPhysicalSlotPhysicallyPressed(ability.slot());
    }

    /**
     * The sample entries cover the plain, cooldown, active and plain-again states. They have no
     * icons, so the fallback slot numbers are drawn; 47 ticks displays as "3s".
     */
    private static List<Entry> previewEntries() {
        return List.of(
                new Entry(1, "ability_1", null, ControlHint.text(class_2561.method_43470("V")), false, 0, false),
                new Entry(2, "ability_2", null, ControlHint.text(class_2561.method_43470("G")), false, 47, false),
                new Entry(3, "ability_3", null, ControlHint.text(class_2561.method_43470("B")), true, 0, false),
                new Entry(4, "ability_4", null, ControlHint.text(class_2561.method_43470("H")), false, 0, false)
        );
    }

    private static String formatCooldown(int ticks) {
        // Ticks are rounded up to whole seconds, with a minimum of 1, and anything from 60 seconds
        // up is shown in whole minutes rounded up. For example, 47 ticks gives 66/20 = 3, so "3s";
        // 1201 ticks gives 61 s, so "2m".
        int seconds = Math.max(1, (ticks + 19) / 20);
        if (seconds >= 60) {
            return ((seconds + 59) / 60) + "m";
        }
        return seconds + "s";
    }

    private static void tick(class_310 client) {
        // With no player, or with a screen open, all tracking resets, so a key still held when the
        // screen closes reads as a fresh press and pulses.
        if (client.field_1724 == null || client.field_1755 != null) {
            for (int index = 0; index < PULSE_TICKS.length; index++) {
                WAS_PRESSED[index] = false;
                PULSE_TICKS[index] = 0;
            }
            return;
        }
        for (int index = 0; index < PULSE_TICKS.length; index++) {
            boolean pressed = PowerKeyBindings.isPhysicalSlotPhysicallyPressed(index + 1);
            // Only a rising edge starts a pulse, so holding a key does not restart it; otherwise
            // the count drops by one per tick down to zero.
            if (pressed && !WAS_PRESSED[index]) {
                PULSE_TICKS[index] = TAP_PULSE_TICKS;
            } else if (PULSE_TICKS[index] > 0) {
                PULSE_TICKS[index]--;
            }
            WAS_PRESSED[index] = pressed;
        }
    }

    @Environment(EnvType.CLIENT)
    private enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    /**
     * Holds one button's render data. slot drives the fallback label and the pulse lookup, and a
     * cooldownTicks above zero triggers both the overlay and the countdown text.
     */
    @Environment(EnvType.CLIENT)
    private record Entry(int slot, String abilityId, class_2960 icon, ControlHint controlHint, boolean active, int cooldownTicks, boolean disabled) {
    }

    /**
     * The parts are drawn in list order, joined by "+"; with never alters a hint and returns a new
     * one instead.
     */
    @Environment(EnvType.CLIENT)
    private record ControlHint(List<ControlPart> parts) {
        private static ControlHint of(ControlPart part) {
            return new ControlHint(List.of(part));
        }

        private static ControlHint text(class_2561 text) {
            return of(ControlPart.text(text));
        }

        private static ControlHint icon(class_2960 icon) {
            return of(ControlPart.icon(icon));
        }

        private ControlHint with(ControlPart part) {
            List<ControlPart> combined = new ArrayList<>(parts);
            combined.add(part);
            return new ControlHint(List.copyOf(combined));
        }
    }

    @Environment(EnvType.CLIENT)
    private record ControlPart(class_2561 text, class_2960 icon) {
        private static ControlPart text(class_2561 text) {
            return new ControlPart(text, null);
        }

        private static ControlPart icon(class_2960 icon) {
            return new ControlPart(null, icon);
        }

        private boolean isIcon() {
            return icon != null;
        }
    }
}
