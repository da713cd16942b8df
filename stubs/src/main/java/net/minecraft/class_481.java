// Stand-in for the game's CreativeInventoryScreen (Minecraft 1.20.1, intermediary name class_481).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * The item groups' tabs (the registered groups in order, along the top edge, 27 pixels apart, 26 wide and 32 high) over
 * five rows of nine slots that show the shown tab's items, and the hotbar below them. The game's own tabs (search, saved
 * hotbars, the survival inventory) and scrolling are not stood in, nor taking items from the slots: a click on a slot does
 * nothing.
 */
public class class_481 extends class_485<class_481.class_483> {
    /** The slots' items. */
    static final class_1277 INVENTORY = new class_1277(45);
    /** The tab shown, kept for the next opening. */
    private static class_1761 selectedTab;

    public class_481(class_1657 player, class_7699 enabledFeatures, boolean operatorTabEnabled) {
        super(new class_483(player), player.method_31548(), class_2561.method_43473());
        player.field_7512 = this.handler;
        this.field_2779 = 136;
        this.field_2792 = 195;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        List<class_1761> tabs = tabs();
        if (!tabs.isEmpty()) setSelectedTab(selectedTab == null ? tabs.get(0) : selectedTab);
    }

    private static List<class_1761> tabs() {
        List<class_1761> tabs = new ArrayList<>();
        class_7923.field_44687.forEach(tabs::add);
        return tabs;
    }

    private void setSelectedTab(class_1761 group) {
        selectedTab = group;
        List<class_1799> items = group.method_47313();
        for (int i = 0; i < 45; i++) INVENTORY.method_5447(i, i < items.size() ? items.get(i) : class_1799.field_8037);
    }

    /** Letting go of the button over a tab shows that tab. */
    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        List<class_1761> tabs = tabs();
        for (int i = 0; i < tabs.size(); i++) {
            double x = mouseX - field_2776 - 27 * i, y = mouseY - field_2800 + 32;
            if (button == 0 && x >= 0 && x <= 26 && y >= 0 && y <= 32) {
                setSelectedTab(tabs.get(i));
                return true;
            }
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    protected void onMouseClick(class_1735 slot, int slotId, int button, class_1713 actionType) {}

    /** Host wiring: each tab's name and middle, in the screen's coordinates, the shown one marked. */
    public List<String> tabLines() {
        List<class_1761> tabs = tabs();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < tabs.size(); i++) {
            lines.add("tab " + tabs.get(i).getDisplayName().getString() + " at " + (field_2776 + 27 * i + 13) + " " + (field_2800 - 16)
                    + (tabs.get(i) == selectedTab ? " (shown)" : ""));
        }
        return lines;
    }

    /** CreativeScreenHandler: the five rows of the shown tab's items, then the hotbar. */
    public static class class_483 extends class_1703 {
        public class_483(class_1657 player) {
            super(null, 0);
            for (int i = 0; i < 45; i++) addSlot(new class_1735(INVENTORY, i, 9 + i % 9 * 18, 18 + i / 9 * 18));
            for (int i = 0; i < 9; i++) addSlot(new class_1735(player.method_31548(), i, 9 + i * 18, 112));
        }

        public boolean method_7597(class_1657 player) {
            return true;
        }

        public class_1799 method_7601(class_1657 player, int slot) {
            return class_1799.field_8037;
        }
    }
}
