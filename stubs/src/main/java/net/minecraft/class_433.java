// Stand-in for the game's GameMenuScreen (Minecraft 1.20.1, intermediary name class_433): the pause menu.
package net.minecraft;

public class class_433 extends class_437 {
    private final boolean showMenu;

    public class_433(boolean showMenu) {
        super(showMenu ? class_2561.method_43471("menu.game") : class_2561.method_43471("menu.paused"));
        this.showMenu = showMenu;
    }

    @Override
    protected void method_25426() {}

    @Override
    public boolean method_25421() {
        return showMenu;
    }
}
