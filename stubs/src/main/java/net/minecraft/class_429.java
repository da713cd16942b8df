// Stand-in for the game's OptionsScreen (Minecraft 1.20.1, intermediary name class_429): the options menu, here its video settings button.
package net.minecraft;

import me.jellysquid.mods.sodium.client.gui.SodiumOptionsGUI;
import net.fabricmc.loader.api.FabricLoader;

public class class_429 extends class_437 {
    private final class_437 parent;
    private final class_315 settings;

    public class_429(class_437 parent, class_315 settings) {
        super(class_2561.method_43471("options.title"));
        this.parent = parent;
        this.settings = settings;
    }

    /** Video settings, left of the second row; with Sodium loaded it opens Sodium's options screen, as Sodium makes it do. */
    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43471("options.video"), button -> field_22787.method_1507(
                FabricLoader.getInstance().isModLoaded("sodium") ? new SodiumOptionsGUI(this) : new class_446(this, settings)))
                .method_46434(field_22789 / 2 - 155, field_22790 / 6 + 42, 150, 20).method_46431());
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
