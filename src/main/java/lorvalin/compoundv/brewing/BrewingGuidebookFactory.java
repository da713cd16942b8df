/*
 * Gives a player a written manual, built from translation keys, the first time they craft either
 * the catalyst or the mixture item. giveAfterCraft checks the crafted stack and a per-player flag
 * kept through PowerManager, sets that flag, and then builds the book through create. create turns
 * each text from pages into a string entry in the stack's page list. Every page after the first
 * uses the shared title-and-body layout from page.
 */
package lorvalin.compoundv.brewing;

import lorvalin.compoundv.item.ModItems;
import lorvalin.compoundv.power.PowerManager;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class BrewingGuidebookFactory {
    private static final String TITLE = "V Brewing Manual";
    private static final String AUTHOR = "Vought International";

    private BrewingGuidebookFactory() {
    }

    public static void giveAfterCraft(class_3222 player, class_1799 craftedStack) {
        // Any other crafted item returns before the flag is touched, so the manual still waits for
        // the first qualifying craft.
        if (!craftedStack.method_31574(ModItems.COMPOUND_CATALYST) && !craftedStack.method_31574(ModItems.HORRIBLE_LOOKING_MIXTURE)) {
            return;
        }
        if (PowerManager.getData(player).hasReceivedBrewingManual()) {
            return;
        }

        // The flag is set before the book is built or handed over, so later qualifying crafts
        // return early. The stack goes to method_7328 only when method_7394 on the player's
        // method_31548 returns false.
        PowerManager.getData(player).setReceivedBrewingManual(true);
        class_1799 manual = create();
        if (!player.method_31548().method_7394(manual)) {
            player.method_7328(manual, false);
        }
    }

    private static class_1799 create() {
        // Each page is stored as the string that class_2562.method_10867 produces from its text.
        // The title, author, resolved flag and page list are then written into the tag returned by
        // method_7948 on the new stack.
        class_1799 stack = new class_1799(class_1802.field_8360);
        class_2487 nbt = stack.method_7948();
        class_2499 pages = new class_2499();
        for (class_2561 page : pages()) {
            pages.add(class_2519.method_23256(class_2561.class_2562.method_10867(page)));
        }

        nbt.method_10582("title", TITLE);
        nbt.method_10582("author", AUTHOR);
        nbt.method_10556("resolved", true);
        nbt.method_10566("pages", pages);
        return stack;
    }

    /**
     * The first page differs from the rest because its formatted notice key runs straight into the
     * introduction with no blank line. The other seven pages follow the title-then-body layout in
     * this fixed order.
     */
    private static List<class_2561> pages() {
        return List.of(
            class_2561.method_43473()
                .method_10852(class_2561.method_43471("book.compoundv.brewing.notice").method_27692(class_124.field_1067))
                .method_10852(class_2561.method_43471("book.compoundv.brewing.introduction")),
            page("book.compoundv.brewing.v24.title", "book.compoundv.brewing.v24.body"),
            page("book.compoundv.brewing.compound_v.title", "book.compoundv.brewing.compound_v.body"),
            page("book.compoundv.brewing.anti_v.title", "book.compoundv.brewing.anti_v.body"),
            page("book.compoundv.brewing.syringes.title", "book.compoundv.brewing.syringes.body"),
            page("book.compoundv.brewing.immunoblocker.title", "book.compoundv.brewing.immunoblocker.body"),
            page("book.compoundv.brewing.godolkin.title", "book.compoundv.brewing.godolkin.body"),
            page("book.compoundv.brewing.rare.title", "book.compoundv.brewing.rare.body")
        );
    }

    /**
     * Joins the title key's text, formatted with class_124.field_1067, to the body key's plain
     * text, with a blank line between them.
     */
    private static class_2561 page(String titleKey, String bodyKey) {
        return class_2561.method_43473()
            .method_10852(class_2561.method_43471(titleKey).method_27692(class_124.field_1067))
            .method_27693("\n\n")
            .method_10852(class_2561.method_43471(bodyKey));
    }
}
