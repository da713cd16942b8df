// Stand-in for the game's GameMenuScreen (Minecraft 1.20.1, intermediary name class_433): the pause menu.
package net.minecraft;

public class class_433 extends class_437 {
    private final boolean showMenu;

    public class_433(boolean showMenu) {
        super(showMenu ? class_2561.method_43471("menu.game") : class_2561.method_43471("menu.paused"));
        this.showMenu = showMenu;
    }

    /** The menu's buttons back to the game, to the options screen and (saving and quitting) to the title screen; the stand-in has none of its other screens. */
    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43471("menu.returnToGame"), button -> field_22787.method_1507(null))
                .method_46434(field_22789 / 2 - 102, field_22790 / 4 + 8, 204, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("menu.options"), button -> field_22787.method_1507(
                new class_429(this, field_22787.field_1690))).method_46434(field_22789 / 2 - 102, field_22790 / 4 + 80, 98, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("menu.returnToMenu"), button -> {
            field_22787.disconnect();
            field_22787.method_1507(new class_442(false));
        }).method_46434(field_22789 / 2 - 102, field_22790 / 4 + 104, 204, 20).method_46431());
    }

    @Override
    public boolean method_25421() {
        return showMenu;
    }
}
