/*
 * Shows the client player's necromancer souls for one category as a scaled virtual panel: category
 * tabs, a five-row scrollable list with reorder arrows, and an inspector with actions for the
 * selected soul, plus a nested rename dialog. The soul list is read from PowerManager data each
 * time it is needed; the screen itself keeps only the category, scroll offset and selected soul
 * UUID, and clampState fits those to the current list. Button actions either send a packet
 * carrying the category and soul UUID or change that state and call rebuild. Rendering and every
 * mouse handler convert real coordinates into the virtual layout before reaching the superclass.
 * Entity previews are created once per type and slime size, cached, and drawn spinning with their
 * rotations restored afterwards.
 */
package lorvalin.compoundv.client.necromancer;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.client.admin.CompoundAdminLayout;
import lorvalin.compoundv.client.admin.CompoundAdminRender;
import lorvalin.compoundv.client.controls.backdrop.CompoundMenuBackdrop;
import lorvalin.compoundv.necromancer.NecromancerCategory;
import lorvalin.compoundv.necromancer.NecromancerNetworking;
import lorvalin.compoundv.necromancer.NecromancerSoul;
import lorvalin.compoundv.power.PlayerPowerData;
import lorvalin.compoundv.power.PowerManager;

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
import net.minecraft.class_1621;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_490;
import net.minecraft.class_7923;

import org.joml.Quaternionf;

@Environment(EnvType.CLIENT)
public final class NecromancerSoulsScreen extends class_437 {
    /**
     * Rows start at this y of 70, and five rows of 48 end at 310, inside the 250 height (bottom
     * 320); the 10-pixel strip below the last row is still inside the rect for hit tests.
     */
    private static final CompoundAdminLayout.Rect SOUL_LIST =
            new CompoundAdminLayout.Rect(18, 70, 382, 250);
    /**
     * Right-hand panel; drawCentered calls use the band 430..606, which matches
     * INSPECTOR_PREVIEW's x of 430 and width of 176.
     */
    private static final CompoundAdminLayout.Rect INSPECTOR =
            new CompoundAdminLayout.Rect(414, 54, 208, 266);
    private static final CompoundAdminLayout.Rect INSPECTOR_PREVIEW =
            new CompoundAdminLayout.Rect(430, 94, 176, 132);
    /**
     * Shared by drawing, button placement and click hit-testing, so changing it moves all three
     * together; each row is drawn 45 tall, leaving a 3-pixel gap.
     */
    private static final int ROW_HEIGHT = 48;
    /**
     * Caps the rows built and drawn and sets the largest scroll offset to the soul count minus
     * five.
     */
    private static final int VISIBLE_ROWS = 5;

    /**
     * Held in a field, not reset in method_25426, so the chosen category survives each rebuild.
     */
    private NecromancerCategory currentCategory = NecromancerCategory.BASIC;
    private int scrollOffset = 0;
    /**
     * Selection is kept by UUID rather than by list index, so it follows a soul when the list is
     * reordered; null means nothing selected.
     */
    private UUID selectedSoulId;
    private CompoundAdminLayout layout;
    /**
     * Cache of preview entities keyed by previewKey, so an entity is not created again every
     * frame.
     */
    private final Map<String, class_1309> dummyEntities = new HashMap<>();
    /**
     * Keys whose preview failed; they are never retried, and because Set.add returns true only
     * once the warning for a key is logged once.
     */
    private final Set<String> invalidDummyEntities = new HashSet<>();

    public NecromancerSoulsScreen() {
        super(class_2561.method_43471("screen.compoundv.necromancer_souls"));
    }

    /**
     * Creates the layout from the current width and height and activates the backdrop before
     * widgets are built, since buildWidgets and rendering both depend on the layout; method_25432
     * deactivates the backdrop.
     */
    @Override
    protected void method_25426() {
        super.method_25426();
        this.layout = new CompoundAdminLayout(this.field_22789, this.field_22790);
        CompoundMenuBackdrop.activate();
        buildWidgets();
    }

    private void buildWidgets() {
        // Called before any button is added; every widget below is placed in virtual layout
        // coordinates.
        this.method_37067();
        NecromancerCategory[] categories = NecromancerCategory.values();
        for (int i = 0; i < categories.length; i++) {
            NecromancerCategory category = categories[i];
            class_4185 button = addButton(CompoundAdminLayout.tab(i, categories.length),
                    class_2561.method_43471(categoryKey(category)),
                    btn -> {
                        currentCategory = category;
                        scrollOffset = 0;
                        selectedSoulId = null;
                        rebuild();
                    });
            // The flag is false only on the tab of the current category.
            button.field_22763 = currentCategory != category;
        }
        List<NecromancerSoul> items = currentSouls();
        // Clamps before rows are created, so a list that shrank (for example after a delete)
        // cannot leave scrollOffset pointing past the end.
        clampState(items);
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int itemIndex = scrollOffset + row;
            if (itemIndex >= items.size()) break;
            NecromancerSoul soul = items.get(itemIndex);
            int rowY = SOUL_LIST.y() + row * ROW_HEIGHT;
            // Arrows sit at x 344 and 370 inside the row, to the right of the trimmed text, which
            // ends at 70 + 272 = 342.
            class_4185 upButton = addButton(new CompoundAdminLayout.Rect(344, rowY + 12, 20, 20),
                    class_2561.method_43470("↑"), btn -> {
                        selectedSoulId = soul.getSoulId();
                        // Sends -1 (up) without reordering locally; rendering reads the list every
                        // frame, but these buttons capture their soul at build time, so they only
                        // follow a new order after a rebuild such as refreshFromServer.
                        sendSoulOrder(soul, -1);
                    });
            // The first soul cannot move up and the last cannot move down; with three souls, index
            // 2 gets its down flag false.
            upButton.field_22763 = itemIndex > 0;
            class_4185 downButton = addButton(new CompoundAdminLayout.Rect(370, rowY + 12, 20, 20),
                    class_2561.method_43470("↓"), btn -> {
                        selectedSoulId = soul.getSoulId();
                        sendSoulOrder(soul, 1);
                    });
            // Same rule for the last soul: with three souls, 2 + 1 < 3 fails for index 2.
            downButton.field_22763 = itemIndex + 1 < items.size();
        }
        // The four action buttons exist only when a soul is selected, and each captures that soul
        // at build time.
        NecromancerSoul selected = selectedSoul(items);
        if (selected == null) return;
        addButton(new CompoundAdminLayout.Rect(430, 266, 80, 20),
                class_2561.method_43471("button.compoundv.summon"),
                btn -> sendSoulPacket(NecromancerNetworking.SUMMON_SOUL_PACKET, selected));
        addButton(new CompoundAdminLayout.Rect(526, 266, 80, 20),
                class_2561.method_43471("button.compoundv.rename"),
                btn -> {
                    // This screen is passed as parent, so closing the dialog returns to this same
                    // instance with its category, scroll and selection intact.
                    if (this.field_22787 != null) this.field_22787.method_1507(new RenameSoulScreen(this, currentCategory, selected));
                });
        addButton(new CompoundAdminLayout.Rect(430, 294, 80, 20),
                class_2561.method_43471("button.compoundv.orbify"),
                btn -> sendSoulPacket(NecromancerNetworking.ORBIFY_SOUL_PACKET, selected));
        addButton(new CompoundAdminLayout.Rect(526, 294, 80, 20),
                class_2561.method_43471("button.compoundv.delete"),
                btn -> deleteSoul(selected));
    }

    private class_4185 addButton(CompoundAdminLayout.Rect rect, class_2561 label, class_4185.class_4241 onPress) {
        // Builds the button with the rect's position and size and registers it through
        // method_37063; the button is returned so callers can set its flag.
        return this.method_37063(class_4185.method_46430(label, onPress).method_46434(rect.x(), rect.y(), rect.width(), rect.height()).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // Before method_25426 has created the layout, nothing is drawn.
        if (layout == null) return;
        // With a world loaded the animated backdrop is drawn; otherwise an opaque fill covers the
        // screen.
        if (this.field_22787 != null && this.field_22787.field_1687 != null) {
            CompoundMenuBackdrop.render(delta);
        } else {
            context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF080A0B);
        }
        double scaledMouseX = layout.toVirtualX(mouseX);
        double scaledMouseY = layout.toVirtualY(mouseY);
        // Push, translate by the layout offset, then scale, so everything up to the matching pop
        // at the end is drawn in virtual coordinates.
        context.method_51448().method_22903();
        context.method_51448().method_46416(layout.offsetX(), layout.offsetY(), 0.0F);
        context.method_51448().method_22905(layout.scale(), layout.scale(), 1.0F);
        CompoundAdminRender.shell(context, this.field_22793, class_2561.method_43473(), class_2561.method_43473());
        renderSoulList(context, scaledMouseX, scaledMouseY);
        renderInspector(context);
        // Widgets get virtual mouse coordinates so their hover checks match the scaled drawing.
        super.method_25394(context, (int) scaledMouseX, (int) scaledMouseY, delta);
        context.method_51448().method_22909();
    }

    private void renderSoulList(class_332 context, double mouseX, double mouseY) {
        // The heading shows the category name and soul count, trimmed to the list width.
        List<NecromancerSoul> items = currentSouls();
        class_2561 heading = class_2561.method_43469("screen.compoundv.necromancer_souls.category_count",
                class_2561.method_43471(categoryKey(currentCategory)), items.size());
        context.method_51439(this.field_22793, CompoundAdminRender.trim(this.field_22793, heading, SOUL_LIST.width()),
                SOUL_LIST.x(), 55, 0xFFB7B1A3, false);
        // With no souls, a centered message replaces the rows and the scrollbar.
        if (items.isEmpty()) {
            class_2561 empty = class_2561.method_43471("screen.compoundv.necromancer_souls.empty");
            context.method_51439(this.field_22793, empty,
                    SOUL_LIST.x() + (SOUL_LIST.width() - this.field_22793.method_27525(empty)) / 2,
                    SOUL_LIST.y() + 112, 0xFFB7B1A3, false);
            return;
        }
        // Same row loop and scrollOffset as buildWidgets, so the drawn rows line up with their
        // arrow buttons.
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int itemIndex = scrollOffset + row;
            if (itemIndex >= items.size()) break;
            NecromancerSoul soul = items.get(itemIndex);
            // Rows are 7 pixels narrower than the list and 45 tall; row 2 spans y 166 to 211 (70 +
            // 2 × 48, plus 45).
            CompoundAdminLayout.Rect rowRect = new CompoundAdminLayout.Rect(
                    SOUL_LIST.x(), SOUL_LIST.y() + row * ROW_HEIGHT, SOUL_LIST.width() - 7, 45);
            boolean selected = soul.getSoulId().equals(selectedSoulId);
            boolean hovered = rowRect.contains(mouseX, mouseY);
            // Selection takes priority over hover when picking the row color.
            context.method_25294(rowRect.x(), rowRect.y(), rowRect.right(), rowRect.bottom(),
                    selected ? 0xF02A2E2F : hovered ? 0xE0222627 : 0xD91A1E1F);
            if (selected) {
                context.method_49601(rowRect.x(), rowRect.y(), rowRect.width(), rowRect.height(), 0xFF555958);
            }
            CompoundAdminLayout.Rect previewRect = new CompoundAdminLayout.Rect(
                    rowRect.x() + 4, rowRect.y() + 3, 42, 39);
            drawSoulPreview(context, previewRect, soul);
            class_2561 name = displayName(soul);
            // Numbering uses the absolute index, so with scrollOffset 3 the top visible row reads
            // "4.".
            class_2561 label = class_2561.method_43470((itemIndex + 1) + ". ").method_10852(name);
            context.method_51439(this.field_22793, CompoundAdminRender.trim(this.field_22793, label, 272),
                    rowRect.x() + 52, rowRect.y() + 10, 0xFFF4F1E8, false);
            // The second line shows the raw entity type identifier as text, not the translated
            // name.
            class_2561 entityName = class_2561.method_43470(soul.getEntityType().toString());
            context.method_51439(this.field_22793, CompoundAdminRender.trim(this.field_22793, entityName, 272),
                    rowRect.x() + 52, rowRect.y() + 26, 0xFFB7B1A3, false);
        }
        // Given the total count, the visible rows and the offset so the bar matches the current
        // scroll.
        CompoundAdminRender.scrollbar(context, SOUL_LIST, items.size(), VISIBLE_ROWS, scrollOffset);
    }

    /**
     * The panel background is always drawn; the contents depend on whether the stored UUID is
     * found in the current list.
     */
    private void renderInspector(class_332 context) {
        context.method_25294(INSPECTOR.x(), INSPECTOR.y(), INSPECTOR.right(), INSPECTOR.bottom(), 0xD9141819);
        List<NecromancerSoul> items = currentSouls();
        // No clampState here, so an id missing from the list shows the no-selection message rather
        // than a substitute.
        NecromancerSoul selected = selectedSoul(items);
        if (selected == null) {
            class_2561 empty = class_2561.method_43471("screen.compoundv.necromancer_souls.no_selection");
            context.method_51439(this.field_22793, empty,
                    INSPECTOR.x() + (INSPECTOR.width() - this.field_22793.method_27525(empty)) / 2,
                    INSPECTOR.y() + 126, 0xFFB7B1A3, false);
            return;
        }
        drawCentered(context, displayName(selected), 430, 606, 67, 0xFFF4F1E8);
        drawCentered(context, class_2561.method_43470(selected.getEntityType().toString()), 430, 606, 81, 0xFFB7B1A3);
        drawSoulPreview(context, INSPECTOR_PREVIEW, selected);
        drawCentered(context, class_2561.method_43471(categoryKey(currentCategory)), 430, 606, 235, 0xFFB7B1A3);
        // selected came from this same list, so indexOf never returns -1 and the slot is 1-based.
        drawCentered(context, class_2561.method_43469("screen.compoundv.menu.slot", items.indexOf(selected) + 1),
                430, 606, 249, 0xFFB7B1A3);
    }

    /**
     * Trims to the band width first, then centers; for the band 430..606 and text 100 wide, x =
     * 430 + (176 − 100) / 2 = 468.
     */
    private void drawCentered(class_332 context, class_2561 text, int left, int right, int y, int color) {
        class_2561 trimmed = CompoundAdminRender.trim(this.field_22793, text, right - left);
        context.method_51439(this.field_22793, trimmed,
                left + (right - left - this.field_22793.method_27525(trimmed)) / 2,
                y, color, false);
    }

    private void drawSoulPreview(class_332 context, CompoundAdminLayout.Rect rect, NecromancerSoul soul) {
        class_1309 dummy = getDummyEntity(soul.getEntityType(), soul.getSlimeSize());
        // Draws nothing when there is no world, the type failed before, or no layout exists yet.
        if (dummy == null || layout == null) return;
        String previewKey = previewKey(soul.getEntityType(), soul.getSlimeSize());
        // Scissor works in real screen pixels, not in the scaled virtual layout
        CompoundAdminLayout.IntRect clip = layout.toScreenPixels(rect);
        // The clip is enabled here and disabled in the finally block, so a failing draw cannot
        // leave clipping on for later drawing.
        context.method_44379(clip.x(), clip.y(), clip.x() + clip.width(), clip.y() + clip.height());
        try {
            // Dimensions are floored at 0.35 so a tiny or zero-size entity cannot produce an
            // enormous scale.
            float height = Math.max(0.35F, dummy.method_17682());
            float width = Math.max(0.35F, dummy.method_17681());
            float fitByHeight = (rect.height() - 5.0F) / height;
            float fitByWidth = (rect.width() - 7.0F) / width;
            // Fits the tighter axis with 12% margin; a 42×39 rect and an entity 0.6 wide and 1.8
            // tall give (39 − 5) / 1.8 ≈ 18.9 and (42 − 7) / 0.6 ≈ 58.3, so the size is round(18.9
            // × 0.88) = 17.
            int size = Math.max(2, Math.round(Math.min(fitByHeight, fitByWidth) * 0.88F));
            drawSpinningEntity(context, rect.x() + rect.width() / 2, rect.bottom() - 2, size, dummy);
        } catch (RuntimeException | LinkageError exception) {
            // A failed draw evicts the cached entity and marks the key invalid, so getDummyEntity
            // returns null for it from then on.
            dummyEntities.remove(previewKey);
            if (invalidDummyEntities.add(previewKey)) {
                TheBoysMod.LOGGER.warn("Skipping incompatible soul preview for {}", previewKey, exception);
            }
        } finally {
            context.method_44380();
        }
    }

    private class_2561 displayName(NecromancerSoul soul) {
        // A blank custom name counts as none, so clearing the name in the rename dialog falls back
        // to the type's name.
        if (soul.getCustomName() != null && !soul.getCustomName().isBlank()) {
            return class_2561.method_43470(soul.getCustomName());
        }
        // If the identifier is not in the registry, the raw identifier text is shown instead of a
        // translated name.
        class_1299<?> type = class_7923.field_41177.method_17966(soul.getEntityType()).orElse(null);
        return type == null ? class_2561.method_43470(soul.getEntityType().toString()) : type.method_5897();
    }

    private List<NecromancerSoul> currentSouls() {
        // Read fresh on each call, so local edits and server updates show up on the next frame;
        // without a client or player an empty immutable list is returned.
        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            return PowerManager.getData(this.field_22787.field_1724).getNecromancerSouls(currentCategory);
        }
        return List.of();
    }

    private void clampState(List<NecromancerSoul> items) {
        // The largest offset is max(0, size − 5); with 7 souls an offset of 4 becomes min(4, 2) =
        // 2, and with 3 souls it is always 0.
        scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, items.size() - VISIBLE_ROWS)));
        // A missing or stale selection falls back to the first soul, or null when the list is
        // empty.
        if (selectedSoulId == null || items.stream().noneMatch(soul -> soul.getSoulId().equals(selectedSoulId))) {
            selectedSoulId = items.isEmpty() ? null : items.get(0).getSoulId();
        }
    }

    /**
     * Linear scan by UUID; returns null, without choosing a replacement, when the id is not in the
     * list.
     */
    private NecromancerSoul selectedSoul(List<NecromancerSoul> items) {
        if (selectedSoulId == null) return null;
        for (NecromancerSoul soul : items) {
            if (selectedSoulId.equals(soul.getSoulId())) return soul;
        }
        return null;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (layout == null) {
            return false;
        }
        double scaledMouseX = layout.toVirtualX(mouseX);
        double scaledMouseY = layout.toVirtualY(mouseY);
        // Widgets get the click first, so arrow buttons inside a row act without also selecting
        // through the row test below.
        if (super.method_25402(scaledMouseX, scaledMouseY, button)) return true;
        if (button == 0 && SOUL_LIST.contains(scaledMouseX, scaledMouseY)) {
            // Truncating division picks the row; y 200 gives (200 − 70) / 48 = 2.7, so row 2, and
            // a click in the gap belongs to the row above.
            int row = (int) ((scaledMouseY - SOUL_LIST.y()) / ROW_HEIGHT);
            int itemIndex = scrollOffset + row;
            List<NecromancerSoul> items = currentSouls();
            // row < VISIBLE_ROWS rejects the strip from 310 to 320 below the last row; the index
            // check rejects rows with no soul.
            if (row < VISIBLE_ROWS && itemIndex >= 0 && itemIndex < items.size()) {
                selectedSoulId = items.get(itemIndex).getSoulId();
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
        double scaledMouseX = layout.toVirtualX(mouseX);
        double scaledMouseY = layout.toVirtualY(mouseY);
        if (SOUL_LIST.contains(scaledMouseX, scaledMouseY)) {
            List<NecromancerSoul> items = currentSouls();
            int previousScrollOffset = scrollOffset;
            // Any positive amount scrolls up one row and any negative amount down one, whatever
            // its size.
            if (amount > 0) scrollOffset--;
            if (amount < 0) scrollOffset++;
            // Same clamp as clampState; a rebuild happens only when the offset changed, so arrow
            // buttons follow the rows drawn.
            scrollOffset = Math.max(0, Math.min(scrollOffset, Math.max(0, items.size() - VISIBLE_ROWS)));
            if (previousScrollOffset != scrollOffset) rebuild();
            // Scrolling inside the list is consumed even at a limit, so it never reaches the
            // superclass.
            return true;
        }
        return super.method_25401(scaledMouseX, scaledMouseY, amount);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Returns false until the layout exists; otherwise the coordinates are converted the same
        // way as for clicks.
        return layout != null && super.method_25406(
                layout.toVirtualX(mouseX), layout.toVirtualY(mouseY), button);
    }

    @Override
    public boolean method_25403(
            double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Drag distances are divided by the scale because they are measured in real pixels; at
        // scale 2 a 10-pixel drag is 5 virtual units.
        return layout != null && super.method_25403(
                layout.toVirtualX(mouseX), layout.toVirtualY(mouseY), button,
                deltaX / layout.scale(), deltaY / layout.scale());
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
        // Pairs with the activate call in method_25426.
        CompoundMenuBackdrop.deactivate();
        super.method_25432();
    }

    /**
     * Public entry point: it clamps against the latest data and then rebuilds, so buttons capture
     * the current souls and order.
     */
    public void refreshFromServer() {
        clampState(currentSouls());
        rebuild();
    }

    private void rebuild() {
        // Does nothing when field_22787 is null; otherwise it passes the client and current size
        // to method_25423.
        if (this.field_22787 != null) this.method_25423(this.field_22787, this.field_22789, this.field_22790);
    }

    private void deleteSoul(NecromancerSoul soul) {
        // Returns early without a player, because the local data removal below needs it.
        if (this.field_22787 == null || this.field_22787.field_1724 == null) return;
        class_2540 buf = PacketByteBufs.create();
        buf.method_10817(currentCategory);
        buf.method_10797(soul.getSoulId());
        // Packet layout is category enum, then UUID; whatever reads it must read them in that
        // order.
        ClientPlayNetworking.send(NecromancerNetworking.DELETE_SOUL_PACKET, buf);
        PlayerPowerData data = PowerManager.getData(this.field_22787.field_1724);
        // Removes the soul locally straight away, then clears the selection so clampState picks
        // the first remaining soul.
        data.removeNecromancerSoulById(currentCategory, soul.getSoulId());
        selectedSoulId = null;
        clampState(data.getNecromancerSouls(currentCategory));
        rebuild();
    }

    private void sendSoulOrder(NecromancerSoul soul, int direction) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10817(currentCategory);
        buf.method_10797(soul.getSoulId());
        // Appends a direction of −1 or +1 after the category and UUID.
        buf.writeInt(direction);
        ClientPlayNetworking.send(NecromancerNetworking.REORDER_SOUL_PACKET, buf);
    }

    /**
     * Shared by summon and orbify; it changes nothing locally, so any list change appears only
     * once this player's data changes.
     */
    private void sendSoulPacket(class_2960 packetId, NecromancerSoul soul) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10817(currentCategory);
        buf.method_10797(soul.getSoulId());
        ClientPlayNetworking.send(packetId, buf);
    }

    private class_1309 getDummyEntity(class_2960 entityType, int slimeSize) {
        if (this.field_22787 == null || this.field_22787.field_1687 == null) return null;
        String key = previewKey(entityType, slimeSize);
        // Failed keys are checked before the cache so they are never retried.
        if (invalidDummyEntities.contains(key)) return null;
        class_1309 cached = dummyEntities.get(key);
        if (cached != null) return cached;
        try {
            class_1299<?> type = class_7923.field_41177.method_17966(entityType).orElse(null);
            // An unknown identifier is marked invalid without logging.
            if (type == null) { invalidDummyEntities.add(key); return null; }
            class_1297 entity = type.method_5883(this.field_22787.field_1687);
            if (entity instanceof class_1309 living) {
                // Only for class_1621 instances and a positive size is method_7161 applied with
                // slimeSize; size 0 leaves the entity as created.
                if (living instanceof class_1621 slime && slimeSize > 0) {
                    slime.method_7161(slimeSize, true);
                }
                dummyEntities.put(key, living);
                return living;
            }
            // Entities that are not class_1309 are marked invalid, so creation is not attempted
            // again for that key.
            invalidDummyEntities.add(key);
        } catch (RuntimeException | LinkageError exception) {
            if (invalidDummyEntities.add(key)) {
                TheBoysMod.LOGGER.warn("Could not create soul preview for {}", key, exception);
            }
        }
        return null;
    }

    private static String categoryKey(NecromancerCategory category) {
        // BASIC becomes "category.compoundv.necromancer.basic"; Locale.ROOT keeps the lowercasing
        // independent of the user's locale, which matters for letters such as I.
        return "category.compoundv.necromancer." + category.name().toLowerCase(Locale.ROOT);
    }

    private static String previewKey(class_2960 entityType, int slimeSize) {
        // Slime size is part of the key, so the same type at sizes 1 and 3 is cached as two
        // separate entities.
        return entityType + ":" + slimeSize;
    }

    // Temporarily overrides the entity's rotations to draw it turning, then restores them
    private static void drawSpinningEntity(
            class_332 context, int x, int y, int size, class_1309 entity) {
        // One full 360° turn every 6 seconds: 1500 ms into the cycle gives 1500 × 0.06 = 90°.
        float rotation = (System.currentTimeMillis() % 6000L) * 0.06F;
        Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
        Quaternionf camera = new Quaternionf();
        // Current and previous values are saved because the cached entity is reused across rows
        // and frames and must not keep the preview angles.
        float bodyYaw = entity.field_6283, prevBodyYaw = entity.field_6220;
        float yaw = entity.method_36454(), prevYaw = entity.field_5982;
        float pitch = entity.method_36455(), prevPitch = entity.field_6004;
        float headYaw = entity.field_6241, prevHeadYaw = entity.field_6259;
        try {
            // Each previous value is set equal to its current one, so both members of every pair
            // hold the same angle for this draw.
            entity.field_6283 = 180.0F + rotation;
            entity.field_6220 = entity.field_6283;
            entity.method_36456(entity.field_6283);
            entity.field_5982 = entity.field_6283;
            entity.method_36457(0.0F);
            entity.field_6004 = 0.0F;
            entity.field_6241 = entity.field_6283;
            entity.field_6259 = entity.field_6283;
            class_490.method_48472(context, x, y, size, pose, camera, entity);
        } finally {
            // Restored in finally, so the entity is reset even when the draw throws and
            // drawSoulPreview carries on.
            entity.field_6283 = bodyYaw;
            entity.field_6220 = prevBodyYaw;
            entity.method_36456(yaw);
            entity.field_5982 = prevYaw;
            entity.method_36457(pitch);
            entity.field_6004 = prevPitch;
            entity.field_6241 = headYaw;
            entity.field_6259 = prevHeadYaw;
        }
    }

    /**
     * Dialog that edits one soul's custom name and then returns to the parent list screen.
     */
    @Environment(EnvType.CLIENT)
    private static final class RenameSoulScreen extends class_437 {
        /**
         * Spans x 160 to 480 and y 104 to 244, enclosing the name field at y 158 and the buttons
         * at y 190.
         */
        private static final CompoundAdminLayout.Rect PANEL =
                new CompoundAdminLayout.Rect(160, 104, 320, 140);

        /**
         * The parent instance is restored on close; the category and soul are fixed when the
         * dialog opens.
         */
        private final NecromancerSoulsScreen parent;
        private final NecromancerCategory category;
        private final NecromancerSoul soul;
        private CompoundAdminLayout layout;
        private class_342 nameField;

        private RenameSoulScreen(NecromancerSoulsScreen parent, NecromancerCategory category, NecromancerSoul soul) {
            super(class_2561.method_43471("screen.compoundv.rename_soul"));
            this.parent = parent;
            this.category = category;
            this.soul = soul;
        }

        @Override
        protected void method_25426() {
            super.method_25426();
            // Its own layout and backdrop are set up, mirroring the parent screen; method_25432
            // below deactivates the backdrop.
            this.layout = new CompoundAdminLayout(this.field_22789, this.field_22790);
            CompoundMenuBackdrop.activate();
            nameField = new class_342(this.field_22793, 195, 158, 250, 20,
                    class_2561.method_43471("screen.compoundv.rename_soul.name"));
            nameField.method_1880(32);
            // Prefills the existing custom name; a null name leaves the field empty.
            if (soul.getCustomName() != null) nameField.method_1852(soul.getCustomName());
            this.method_37063(nameField);

            this.method_37063(class_4185.method_46430(class_2561.method_43471("button.compoundv.save"), button -> save())
                    .method_46434(210, 190, 104, 20).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43471("button.compoundv.cancel"), button -> this.method_25419())
                    .method_46434(326, 190, 104, 20).method_46431());
            this.method_48265(nameField);
        }

        private void save() {
            class_2540 buf = PacketByteBufs.create();
            buf.method_10817(category);
            buf.method_10797(soul.getSoulId());
            // Sends the field's text as-is after the category and UUID; an empty or blank name is
            // also sent.
            buf.method_10814(nameField.method_1882());
            ClientPlayNetworking.send(NecromancerNetworking.RENAME_SOUL_PACKET, buf);
            // Also sets the name on the soul object captured when the dialog opened.
            soul.setCustomName(nameField.method_1882());
            this.method_25419();
        }

        @Override
        public void method_25419() {
            // Both Save and Cancel end here, so control always returns to the parent instance
            // rather than to a fresh list screen.
            if (this.field_22787 != null) this.field_22787.method_1507(parent);
        }

        @Override
        public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
            // Nothing is drawn until method_25426 has created the layout; the transform below
            // matches the parent screen's.
            if (layout == null) return;
            if (this.field_22787 != null && this.field_22787.field_1687 != null) {
                CompoundMenuBackdrop.render(delta);
            } else {
                context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF080A0B);
            }
            context.method_51448().method_22903();
            context.method_51448().method_46416(layout.offsetX(), layout.offsetY(), 0.0F);
            context.method_51448().method_22905(layout.scale(), layout.scale(), 1.0F);
            CompoundAdminRender.shell(context, this.field_22793, class_2561.method_43473(), class_2561.method_43473());
            context.method_25294(PANEL.x(), PANEL.y(), PANEL.right(), PANEL.bottom(), 0xD9141819);
            // The title passed to the constructor is trimmed to the panel width minus 24 so it
            // keeps a margin on both sides.
            class_2561 heading = CompoundAdminRender.trim(this.field_22793, this.field_22785, PANEL.width() - 24);
            context.method_51439(this.field_22793, heading,
                    PANEL.x() + (PANEL.width() - this.field_22793.method_27525(heading)) / 2,
                    122, 0xFFF4F1E8, false);
            class_2561 prompt = class_2561.method_43471("screen.compoundv.rename_soul.prompt");
            context.method_51439(this.field_22793, prompt,
                    PANEL.x() + (PANEL.width() - this.field_22793.method_27525(prompt)) / 2,
                    142, 0xFFB7B1A3, false);
            // Widgets get virtual mouse coordinates so hover checks match the scaled drawing.
            super.method_25394(context, (int) layout.toVirtualX(mouseX), (int) layout.toVirtualY(mouseY), delta);
            context.method_51448().method_22909();
        }

        @Override
        public boolean method_25402(double mouseX, double mouseY, int button) {
            // Returns false until the layout exists; otherwise the click is converted to virtual
            // coordinates.
            return layout != null && super.method_25402(
                    layout.toVirtualX(mouseX), layout.toVirtualY(mouseY), button);
        }

        @Override
        public boolean method_25406(double mouseX, double mouseY, int button) {
            return layout != null && super.method_25406(
                    layout.toVirtualX(mouseX), layout.toVirtualY(mouseY), button);
        }

        @Override
        public boolean method_25403(
                double mouseX, double mouseY, int button, double deltaX, double deltaY) {
            // Drag distances are scaled down the same way as in the parent screen.
            return layout != null && super.method_25403(
                    layout.toVirtualX(mouseX), layout.toVirtualY(mouseY), button,
                    deltaX / layout.scale(), deltaY / layout.scale());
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
            // Pairs with the activate call in this dialog's method_25426.
            CompoundMenuBackdrop.deactivate();
            super.method_25432();
        }
    }
}
