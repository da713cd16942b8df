// Stand-in for the game's VideoOptionsScreen (Minecraft 1.20.1, intermediary name class_446): the video settings list.
package net.minecraft;

public class class_446 extends class_437 {
    private final class_437 parent;
    private final class_315 gameOptions;

    public class_446(class_437 parent, class_315 gameOptions) {
        super(class_2561.method_43471("options.videoTitle"));
        this.parent = parent;
        this.gameOptions = gameOptions;
    }

    @Override
    protected void method_25426() {
        class_353 list = new class_353(field_22787, field_22789, field_22790, 32, field_22790 - 32, 25);
        // Lists one option only, unlike the game's full video list with a Done button.
        list.method_20408(new class_7172<?>[] {gameOptions.method_42503()});
        method_37063(list);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
