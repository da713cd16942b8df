// Stand-in for the game's TitleScreen (Minecraft 1.20.1, intermediary name class_442).
package net.minecraft;

public class class_442 extends class_437 {
    public class_442(boolean doBackgroundFade) {
        super(class_2561.method_43471("narrator.screen.title"));
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
