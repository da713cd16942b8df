/*
 * Shows the local player's stored Shifter disguises for one category at a time, with a scrolling
 * five-row list on the left and an inspector for the selected entry on the right. Entries are read
 * fresh from PowerManager on every build and draw, so the screen keeps only UI state: the
 * category, scroll offset, selected id and cached preview entities. Widgets are recreated through
 * rebuild after any state change. All drawing and mouse input go through a CompoundAdminLayout
 * that maps a fixed virtual canvas onto the window. Morph, delete and reorder are sent to the
 * server as packets keyed by entry id, and refreshFromServer drops cached previews and re-clamps
 * state before rebuilding.
 */
package lorvalin.compoundv.client.shifter;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.client.admin.CompoundAdminLayout;
import lorvalin.compoundv.client.admin.CompoundAdminRender;
import lorvalin.compoundv.client.controls.backdrop.CompoundMenuBackdrop;
import lorvalin.compoundv.client.speed.ShifterPlayerRenderProxy;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.shifter.ShifterCategory;
import lorvalin.compoundv.shifter.ShifterDisguise;
import lorvalin.compoundv.shifter.ShifterNetworking;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_490;
import net.minecraft.class_7923;

import org.joml.Quaternionf;

@Environment(EnvType.CLIENT)
public final class ShifterLibraryScreen extends class_437 {
    /**
     * These rectangles are in the layout's virtual coordinates, not screen pixels; rows, the
     * inspector and the hit tests below are all positioned relative to them.
     */
    private static final CompoundAdminLayout.Rect ENTRY_LIST = new CompoundAdminLayout.Rect(
        18, 70, 382, 250
    );
    private static final CompoundAdminLayout.Rect INSPECTOR = new CompoundAdminLayout.Rect(
        414, 54, 208, 266
    );
    private static final CompoundAdminLayout.Rect INSPECTOR_PREVIEW = new CompoundAdminLayout.Rect(
        430, 94, 176, 122
    );
    /**
     * Five rows of 48 fill 240 of the list's 250 virtual height, so a click in the bottom 10 units
     * computes row 5 and has to be rejected in the click handler.
     */
    private static final int ROW_HEIGHT = 48;
    private static final int VISIBLE_ROWS = 5;

    private ShifterCategory category = ShifterCategory.PLAYERS;
    private int scrollOffset;
    /**
     * Null means nothing is chosen; clamp replaces a null or vanished id with the first entry's
     * id.
     */
    private UUID selectedId;
    private CompoundAdminLayout layout;
    /**
     * Only non-player disguises are cached here, keyed by entry id; player entries are prepared
     * through the render proxy on each call.
     */
    private final Map<UUID, class_1309> previews = new HashMap<>();
    /**
     * Entry ids whose preview failed to build or draw. preview returns null for them until
     * refreshFromServer clears the set, which also limits the warning log to once per id.
     */
    private final Set<UUID> invalidPreviews = new HashSet<>();

    public ShifterLibraryScreen() {
        super(class_2561.method_43471("screen.compoundv.shifter_library"));
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The layout is recreated from the current window size each time this runs, including
        // every rebuild, so the virtual-to-screen mapping follows resizes.
        layout = new CompoundAdminLayout(field_22789, field_22790);
        // Paired with deactivate in method_25432.
        CompoundMenuBackdrop.activate();
        buildWidgets();
    }

    /**
     * Recreates every widget from current state; it runs through rebuild after each tab,
     * selection, scroll or reorder change rather than updating buttons in place.
     */
    private void buildWidgets() {
        method_37067();
        ShifterCategory[] categories = ShifterCategory.values();
        for (int index = 0; index < categories.length; index++) {
            ShifterCategory candidate = categories[index];
            class_4185 tab = addButton(
                CompoundAdminLayout.tab(index, categories.length),
                class_2561.method_43471(categoryKey(candidate)),
                button -> {
                    category = candidate;
                    scrollOffset = 0;
                    selectedId = null;
                    rebuild();
                }
            );
            // The tab for the category already shown gets the flag false, so only the other tabs
            // are marked active.
            tab.field_22763 = category != candidate;
        }

        List<ShifterDisguise> entries = currentEntries();
        // Clamping before rows are laid out keeps scrollOffset and selectedId valid if the list
        // shrank since the last build.
        clamp(entries);
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int index = scrollOffset + row;
            if (index >= entries.size()) {
                break;
            }
            ShifterDisguise entry = entries.get(index);
            int y = ENTRY_LIST.y() + row * ROW_HEIGHT;
            // Up and down buttons sit at fixed x positions near each row's right edge; the first
            // entry cannot move up and the last cannot move down.
            class_4185 up = addButton(
                new CompoundAdminLayout.Rect(344, y + 12, 20, 20),
                class_2561.method_43470("\u2191"), button -> reorder(entry, -1)
            );
            up.field_22763 = index > 0;
            class_4185 down = addButton(
                new CompoundAdminLayout.Rect(370, y + 12, 20, 20),
                class_2561.method_43470("\u2193"), button -> reorder(entry, 1)
            );
            down.field_22763 = index + 1 < entries.size();
        }

        // With no entries there is no selection, so the morph and delete buttons are not created
        // at all.
        ShifterDisguise selected = selected(entries);
        if (selected == null) {
            return;
        }
        class_4185 morph = addButton(
            new CompoundAdminLayout.Rect(430, 266, 80, 20),
            class_2561.method_43471("button.compoundv.morph"),
            button -> morph(selected)
        );
        // Morph needs the entry to be inactive, have charge left, not be marked broken by
        // ShifterRenderer, and, for non-player kinds, have its entity type still registered.
        morph.field_22763 = !isActive(selected) && selected.remainingTicks() > 0 && !ShifterRenderer.isBroken(selected.entryId()) && available(selected);
        class_4185 delete = addButton(
            new CompoundAdminLayout.Rect(526, 266, 80, 20),
            class_2561.method_43471("button.compoundv.delete"),
            button -> delete(selected)
        );
        // Deleting is blocked only for the disguise currently in use.
        delete.field_22763 = !isActive(selected);
    }

    private class_4185 addButton(
        CompoundAdminLayout.Rect bounds,
        class_2561 label,
        class_4185.class_4241 action
    ) {
        return method_37063(class_4185.method_46430(label, action).method_46434(
            bounds.x(), bounds.y(), bounds.width(), bounds.height()
        ).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Nothing is drawn until method_25426 has created the layout.
        if (layout == null) {
            return;
        }
        // The animated backdrop is drawn only while a world is loaded; otherwise a flat opaque
        // fill covers the window.
        if (field_22787 != null && field_22787.field_1687 != null) {
            CompoundMenuBackdrop.render(delta);
        } else {
            context.method_25294(0, 0, field_22789, field_22790, 0xFF080A0B);
        }
        // Mouse coordinates are converted once, so the hover checks in renderList and the base
        // widget pass both use virtual units.
        double virtualX = layout.toVirtualX(mouseX);
        double virtualY = layout.toVirtualY(mouseY);
        class_4587 matrices = context.method_51448();
        matrices.method_22903();
        // Translate, then scale, so virtual (0,0) lands at the layout offset and every later draw
        // uses virtual coordinates; the push above is popped at the end of the method.
        matrices.method_46416(layout.offsetX(), layout.offsetY(), 0.0F);
        matrices.method_22905(layout.scale(), layout.scale(), 1.0F);
        CompoundAdminRender.shell(
            context, field_22793, class_2561.method_43473(), class_2561.method_43473()
        );
        renderList(context, virtualX, virtualY);
        renderInspector(context);
        // Widgets are drawn inside the same transform, so they receive virtual mouse coordinates
        // to match their virtual bounds.
        super.method_25394(context, (int) virtualX, (int) virtualY, delta);
        matrices.method_22909();
    }

    /**
     * Draws the category heading with its entry count, then up to five rows starting at
     * scrollOffset. Each row has a preview, a numbered name, an identifier, a charge bar and an
     * active marker.
     */
    private void renderList(class_332 context, double mouseX, double mouseY) {
        List<ShifterDisguise> entries = currentEntries();
        class_2561 heading = class_2561.method_43469(
            "screen.compoundv.shifter_library.category_count",
            class_2561.method_43471(categoryKey(category)), entries.size()
        );
        context.method_51439(
            field_22793,
            CompoundAdminRender.trim(field_22793, heading, ENTRY_LIST.width()),
            ENTRY_LIST.x(), 55, 0xFFB7B1A3, false
        );
        if (entries.isEmpty()) {
            class_2561 empty = class_2561.method_43471("screen.compoundv.shifter_library.empty");
            context.method_51439(
                field_22793, empty,
                ENTRY_LIST.x() + (ENTRY_LIST.width() - field_22793.method_27525(empty)) / 2,
                ENTRY_LIST.y() + 112, 0xFFB7B1A3, false
            );
            return;
        }

        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int index = scrollOffset + row;
            if (index >= entries.size()) {
                break;
            }
            ShifterDisguise entry = entries.get(index);
            // Row boxes are 3 units shorter than the row pitch and 7 narrower than the list, which
            // leaves gaps between rows and room for the scrollbar.
            CompoundAdminLayout.Rect bounds = new CompoundAdminLayout.Rect(
                ENTRY_LIST.x(), ENTRY_LIST.y() + row * ROW_HEIGHT,
                ENTRY_LIST.width() - 7, ROW_HEIGHT - 3
            );
            boolean selected = entry.entryId().equals(selectedId);
            boolean hovered = bounds.contains(mouseX, mouseY);
            // Selection takes priority over hover when the row fill is chosen.
            context.method_25294(
                bounds.x(), bounds.y(), bounds.right(), bounds.bottom(),
                selected ? 0xF02A2E2F : hovered ? 0xE0222627 : 0xD91A1E1F
            );
            if (selected) {
                context.method_49601(
                    bounds.x(), bounds.y(), bounds.width(), bounds.height(), 0xFF555958
                );
            }
            drawPreview(context, new CompoundAdminLayout.Rect(
                bounds.x() + 4, bounds.y() + 3, 42, ROW_HEIGHT - 9
            ), entry);
            // Numbering is one-based from the absolute index, so the first row at scrollOffset 3
            // shows "4.".
            class_2561 name = class_2561.method_43470(
                (index + 1) + ". " + entry.displayName()
            );
            context.method_51439(
                field_22793, CompoundAdminRender.trim(field_22793, name, 230),
                bounds.x() + 52, bounds.y() + 7, 0xFFF4F1E8, false
            );
            // Player disguises are identified by UUID, all other kinds by entity type id.
            String identifier = entry.kind() == ShifterDisguise.Kind.PLAYER
                ? entry.playerUuid().toString() : entry.entityTypeId().toString();
            context.method_51439(
                field_22793,
                CompoundAdminRender.trim(field_22793, class_2561.method_43470(identifier), 230),
                bounds.x() + 52, bounds.y() + 20, 0xFFB7B1A3, false
            );
            drawChargeBar(context, bounds.x() + 52, bounds.y() + 34, 230, entry);
            if (isActive(entry)) {
                context.method_51439(
                    field_22793, class_2561.method_43471("screen.compoundv.shifter_library.active"),
                    bounds.x() + 290, bounds.y() + 5, 0xFFFF5858, false
                );
            }
        }
        CompoundAdminRender.scrollbar(
            context, ENTRY_LIST, entries.size(), VISIBLE_ROWS, scrollOffset
        );
    }

    /**
     * Draws the right panel for the entry matching selectedId, or a centered hint when none
     * matches; its text is centered between virtual x 430 and 606.
     */
    private void renderInspector(class_332 context) {
        context.method_25294(
            INSPECTOR.x(), INSPECTOR.y(), INSPECTOR.right(), INSPECTOR.bottom(), 0xD9141819
        );
        ShifterDisguise selected = selected(currentEntries());
        if (selected == null) {
            class_2561 empty = class_2561.method_43471("screen.compoundv.shifter_library.no_selection");
            context.method_51439(
                field_22793, empty,
                INSPECTOR.x() + (INSPECTOR.width() - field_22793.method_27525(empty)) / 2,
                INSPECTOR.y() + 126, 0xFFB7B1A3, false
            );
            return;
        }
        drawCentered(
            context, class_2561.method_43470(selected.displayName()), 430, 606,
            67, 0xFFF4F1E8
        );
        String identifier = selected.kind() == ShifterDisguise.Kind.PLAYER
            ? selected.playerUuid().toString() : selected.entityTypeId().toString();
        drawCentered(context, class_2561.method_43470(identifier), 430, 606, 81, 0xFFB7B1A3);
        drawPreview(context, INSPECTOR_PREVIEW, selected);
        // The variant line is skipped when the description is blank.
        if (!selected.variantDescription().isBlank()) {
            drawCentered(
                context, class_2561.method_43470(selected.variantDescription()), 430, 606, 222,
                0xFFB7B1A3
            );
        }
        drawCentered(
            context,
            class_2561.method_43469(
                "screen.compoundv.shifter_library.charge",
                formatTicks(selected.remainingTicks())
            ),
            430, 606, 238, 0xFFF4F1E8
        );
        drawChargeBar(context, 438, 252, 160, selected);
    }

    /**
     * Draws a track 5 units tall and fills it in proportion to remainingTicks, with 12000 ticks as
     * the full width.
     */
    private void drawChargeBar(
        class_332 context,
        int x,
        int y,
        int width,
        ShifterDisguise entry
    ) {
        context.method_25294(x, y, x + width, y + 5, 0xFF151819);
        // Example: a width of 230 and 6000 ticks give round(230 * 0.5) = 115 filled units.
        int filled = Math.round(width * entry.remainingTicks() / 12_000.0F);
        // Entries under 1200 ticks switch to a different fill color.
        context.method_25294(
            x, y, x + Math.max(0, filled), y + 5,
            entry.remainingTicks() < 1_200 ? 0xFFCA2536 : 0xFF8B1527
        );
    }

    /**
     * Draws the entry's preview entity scaled into the viewport and clipped to it, or a red "?"
     * when no preview entity exists.
     */
    private void drawPreview(
        class_332 context,
        CompoundAdminLayout.Rect viewport,
        ShifterDisguise entry
    ) {
        class_1309 entity = preview(entry);
        if (entity == null || layout == null) {
            context.method_51439(
                field_22793, class_2561.method_43470("?"),
                viewport.x() + viewport.width() / 2 - 3,
                viewport.y() + viewport.height() / 2 - 4, 0xFFCA2536, false
            );
            return;
        }

        // The clip rectangle is given in screen pixels, so the virtual viewport is converted
        // through the layout rather than relying on the matrix transform.
        CompoundAdminLayout.IntRect physical = layout.toScreenPixels(viewport);
        context.method_44379(
            physical.x(), physical.y(), physical.x() + physical.width(),
            physical.y() + physical.height()
        );
        try {
            // Width and height are floored at 0.35 so that very small entities don't produce a
            // huge scale.
            float h = Math.max(0.35F, entity.method_17682());
            float w = Math.max(0.35F, entity.method_17681());
            // Fits the entity to the tighter of the two axes with a 12% margin, and never goes
            // below 2. Example: the 176x122 inspector viewport with a 0.6x1.8 entity gives
            // min(117/1.8, 169/0.6) = 65, and 65 * 0.88 rounds to 57.
            int scale = Math.max(
                2,
                Math.round(Math.min(
                    (viewport.height() - 5.0F) / h,
                    (viewport.width() - 7.0F) / w
                ) * 0.88F)
            );
            drawSpinningEntity(
                context, viewport.x() + viewport.width() / 2,
                viewport.bottom() - 2, scale, entity
            );
        } catch (RuntimeException | LinkageError exception) {
            // A draw failure drops the cached entity and marks the id invalid, so later frames
            // show "?" instead of retrying; the warning is logged only on the first failure per
            // id.
            previews.remove(entry.entryId());
            if (invalidPreviews.add(entry.entryId())) {
                TheBoysMod.LOGGER.warn(
                    "Skipping incompatible Shifter preview {}", entry.entryId(),
                    exception
                );
            }
        } finally {
            // This runs even when drawing throws, so the clip set above is always released.
            context.method_44380();
        }
    }

    /**
     * Returns null when there is no world or player, or for ids already marked invalid. Player
     * kinds come from ShifterPlayerRenderProxy on each call; other kinds are created once from the
     * entity registry and cached.
     */
    private class_1309 preview(ShifterDisguise entry) {
        if (field_22787 == null || field_22787.field_1687 == null || field_22787.field_1724 == null
            || invalidPreviews.contains(entry.entryId())) {
            return null;
        }
        if (entry.kind() == ShifterDisguise.Kind.PLAYER) {
            return ShifterPlayerRenderProxy.prepare(
                field_22787.field_1724, entry, 0.0F
            ).entity();
        }
        class_1309 cached = previews.get(entry.entryId());
        if (cached != null) {
            return cached;
        }
        try {
            class_1299<?> type = class_7923.field_41177.method_17966(
                entry.entityTypeId()
            ).orElse(null);
            class_1297 entity = type == null ? null : type.method_5883(field_22787.field_1687);
            if (entity instanceof class_1309 living) {
                // Applies the stored appearance NBT to the fresh entity before it is cached.
                living.method_5651(entry.appearanceNbt());
                living.method_5665(null);
                living.method_5880(false);
                previews.put(entry.entryId(), living);
                return living;
            }
        } catch (RuntimeException | LinkageError exception) {
            TheBoysMod.LOGGER.warn(
                "Could not create Shifter preview {}", entry.entityTypeId(),
                exception
            );
        }
        // Reached for an unknown type, a non-living entity or an exception; the id is marked so
        // creation isn't tried again until refreshFromServer.
        invalidPreviews.add(entry.entryId());
        return null;
    }

    /**
     * Player disguises are always available; other kinds only while their entity type id is still
     * present in the registry.
     */
    private boolean available(ShifterDisguise entry) {
        return entry.kind() == ShifterDisguise.Kind.PLAYER
            || class_7923.field_41177.method_17966(entry.entityTypeId()).isPresent();
    }

    /**
     * Read fresh on each call from the player's power data; a missing player, or a category with
     * no list, yields an empty list.
     */
    private List<ShifterDisguise> currentEntries() {
        if (field_22787 == null || field_22787.field_1724 == null) {
            return List.of();
        }
        return PowerManager.getData(field_22787.field_1724).getShifterData().view()
            .getOrDefault(category, List.of());
    }

    /**
     * Example: with 8 entries the largest offset is 8 - 5 = 3; with 5 or fewer entries it is 0. A
     * selection that no longer exists falls back to the first entry, or to null for an empty list.
     */
    private void clamp(List<ShifterDisguise> entries) {
        scrollOffset = Math.max(
            0, Math.min(scrollOffset, Math.max(0, entries.size() - VISIBLE_ROWS))
        );
        if (selectedId == null || entries.stream().noneMatch(
            entry -> entry.entryId().equals(selectedId)
        )) {
            selectedId = entries.isEmpty() ? null : entries.get(0).entryId();
        }
    }

    private ShifterDisguise selected(List<ShifterDisguise> entries) {
        for (ShifterDisguise entry : entries) {
            if (entry.entryId().equals(selectedId)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * False when there is no client or player; otherwise compares against the active entry id in
     * the player's shifter data.
     */
    private boolean isActive(ShifterDisguise entry) {
        return field_22787 != null && field_22787.field_1724 != null && entry.entryId().equals(
            PowerManager.getData(field_22787.field_1724).getShifterData().activeEntryId()
        );
    }

    /**
     * The screen closes right after the morph request is sent, while delete leaves it open.
     */
    private void morph(ShifterDisguise entry) {
        sendId(ShifterNetworking.MORPH_REQUEST, entry.entryId());
        method_25419();
    }

    private void delete(ShifterDisguise entry) {
        sendId(ShifterNetworking.DELETE_REQUEST, entry.entryId());
    }

    /**
     * The payload is the entry UUID followed by the direction as a single byte: -1 for up and 1
     * for down.
     */
    private void reorder(ShifterDisguise entry, int direction) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10797(entry.entryId());
        buffer.writeByte(direction);
        ClientPlayNetworking.send(ShifterNetworking.REORDER_REQUEST, buffer);
    }

    private void sendId(class_2960 packet, UUID id) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10797(id);
        ClientPlayNetworking.send(packet, buffer);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (layout == null) {
            return false;
        }
        double virtualX = layout.toVirtualX(mouseX);
        double virtualY = layout.toVirtualY(mouseY);
        if (super.method_25402(virtualX, virtualY, button)) {
            return true;
        }
        if (button == 0 && ENTRY_LIST.contains(virtualX, virtualY)) {
            // Example: virtual y 170 is 100 below the list top, giving row 2 and index
            // scrollOffset + 2. The bottom 10 units of the list give row 5, which the VISIBLE_ROWS
            // check rejects.
            int row = (int) ((virtualY - ENTRY_LIST.y()) / ROW_HEIGHT);
            int index = scrollOffset + row;
            List<ShifterDisguise> entries = currentEntries();
            if (row < VISIBLE_ROWS && index >= 0 && index < entries.size()) {
                selectedId = entries.get(index).entryId();
                rebuild();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        if (layout == null) {
            return false;
        }
        double virtualX = layout.toVirtualX(mouseX);
        double virtualY = layout.toVirtualY(mouseY);
        if (ENTRY_LIST.contains(virtualX, virtualY)) {
            if (amount > 0.0) {
                scrollOffset--;
            }
            if (amount < 0.0) {
                scrollOffset++;
            }
            scrollOffset = Math.max(
                0,
                Math.min(scrollOffset, Math.max(0, currentEntries().size() - VISIBLE_ROWS))
            );
            // A rebuild is needed because the up and down buttons belong to the rows currently
            // visible.
            rebuild();
            return true;
        }
        return super.method_25401(virtualX, virtualY, amount);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return layout != null && super.method_25406(
            layout.toVirtualX(mouseX), layout.toVirtualY(mouseY), button
        );
    }

    @Override
    public boolean method_25403(
        double mouseX,
        double mouseY,
        int button,
        double deltaX,
        double deltaY
    ) {
        // Drag deltas are divided by the layout scale so that they match the virtual units of the
        // position.
        return layout != null && super.method_25403(
            layout.toVirtualX(mouseX), layout.toVirtualY(mouseY), button,
            deltaX / layout.scale(), deltaY / layout.scale()
        );
    }

    @Override
    public void method_16014(double mouseX, double mouseY) {
        if (layout != null) {
            super.method_16014(layout.toVirtualX(mouseX), layout.toVirtualY(mouseY));
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25432() {
        // Ends the backdrop started in method_25426 before the base cleanup.
        CompoundMenuBackdrop.deactivate();
        super.method_25432();
    }

    /**
     * Clears both preview caches so that changed appearance data or newly registered types get
     * another attempt, then re-clamps selection and scroll against the new list.
     */
    public void refreshFromServer() {
        previews.clear();
        invalidPreviews.clear();
        clamp(currentEntries());
        rebuild();
    }

    /**
     * Re-initializes the screen at its current size, which reruns method_25426 and so recreates
     * the layout and all widgets.
     */
    private void rebuild() {
        if (field_22787 != null) {
            method_25423(field_22787, field_22789, field_22790);
        }
    }

    /**
     * Trims the text to the span between left and right, then centers what remains within it.
     */
    private void drawCentered(
        class_332 context,
        class_2561 text,
        int left,
        int right,
        int y,
        int color
    ) {
        class_2561 fitted = CompoundAdminRender.trim(
            field_22793, text, right - left
        );
        context.method_51439(
            field_22793, fitted,
            left + (right - left - field_22793.method_27525(fitted)) / 2, y, color, false
        );
    }

    /**
     * Builds the translation key from the enum name, lower-cased with Locale.ROOT so the key stays
     * the same whatever the user's locale.
     */
    private static String categoryKey(ShifterCategory category) {
        return "category.compoundv.shifter."
            + category.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Converts ticks, at 20 per second, to minutes:seconds and treats negatives as zero. Example:
     * 1250 ticks is 62 seconds, shown as "1:02".
     */
    private static String formatTicks(int ticks) {
        int seconds = Math.max(0, ticks) / 20;
        return String.format(
            Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60
        );
    }

    /**
     * Draws the entity turning one full circle every six seconds by overwriting its body, yaw,
     * pitch and head fields, then restores them so the shared entity is unchanged afterwards.
     */
    private static void drawSpinningEntity(
        class_332 context,
        int x,
        int y,
        int scale,
        class_1309 entity
    ) {
        // Example: 1500 ms into the cycle gives 90 degrees, so the body yaw becomes 270.
        float time = System.currentTimeMillis() % 6_000L * 0.06F;
        // A half-turn about Z is passed as the model rotation, and the camera rotation stays
        // identity.
        Quaternionf bodyRotation = new Quaternionf()
            .rotateZ((float) Math.PI);
        Quaternionf cameraRotation = new Quaternionf();

        float body = entity.field_6283;
        float prevBody = entity.field_6220;
        float yaw = entity.method_36454();
        float prevYaw = entity.field_5982;
        float pitch = entity.method_36455();
        float prevPitch = entity.field_6004;
        float head = entity.field_6241;
        float prevHead = entity.field_6259;

        // Turn the entity to the spin angle only for this draw; its own rotation is restored afterwards.
        try {
            entity.field_6283 = 180.0F + time;
            // Previous-tick values are set equal to the current ones so that any interpolation
            // between them yields the same angle.
            entity.field_6220 = entity.field_6283;
            entity.method_36456(entity.field_6283);
            entity.field_5982 = entity.field_6283;
            // Pitch is zeroed so the preview looks straight ahead.
            entity.method_36457(0.0F);
            entity.field_6004 = 0.0F;
            entity.field_6241 = entity.field_6283;
            entity.field_6259 = entity.field_6283;

            class_490.method_48472(
                context, x, y, scale, bodyRotation, cameraRotation, entity
            );
        } finally {
            entity.field_6283 = body;
            entity.field_6220 = prevBody;
            entity.method_36456(yaw);
            entity.field_5982 = prevYaw;
            entity.method_36457(pitch);
            entity.field_6004 = prevPitch;
            entity.field_6241 = head;
            entity.field_6259 = prevHead;
        }
    }
}
