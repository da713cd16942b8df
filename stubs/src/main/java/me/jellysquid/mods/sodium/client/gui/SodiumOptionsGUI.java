// Stand-in for Sodium's SodiumOptionsGUI: Sodium's video settings screen, which builds its list of option pages when created.
package me.jellysquid.mods.sodium.client.gui;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import me.jellysquid.mods.sodium.client.gui.options.Option;
import me.jellysquid.mods.sodium.client.gui.options.OptionGroup;
import me.jellysquid.mods.sodium.client.gui.options.OptionPage;
import me.jellysquid.mods.sodium.client.gui.options.storage.OptionStorage;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import toni.sodiumoptionsapi.api.OptionGUIConstruction;

public class SodiumOptionsGUI extends class_437 {
    private final List<OptionPage> pages = new ArrayList<>();
    private final class_437 prevScreen;
    private OptionPage currentPage;

    /** Sodium's own pages (their options left out), then, with Sodium Options API loaded, its event with the list. */
    public SodiumOptionsGUI(class_437 prevScreen) {
        super(class_2561.method_43470("Sodium Options"));
        this.prevScreen = prevScreen;
        for (String page : List.of("General", "Quality", "Performance", "Advanced")) {
            pages.add(new OptionPage(class_2561.method_43470(page), ImmutableList.of()));
        }
        if (FabricLoader.getInstance().isModLoaded("sodiumoptionsapi")) {
            for (OptionGUIConstruction listener : OptionGUIConstruction.EVENT.listeners()) listener.onGroupConstruction(pages);
        }
    }

    /** A tab per page, the rows of the open page's options, then the Apply and Done buttons. */
    @Override
    protected void method_25426() {
        if (currentPage == null) currentPage = pages.get(0);
        for (int i = 0; i < pages.size(); i++) {
            OptionPage page = pages.get(i);
            method_37063(class_4185.method_46430(page.getName(), button -> {
                currentPage = page;
                method_41843();
            }).method_46434(6 + i * 82, 6, 80, 20).method_46431());
        }
        int y = 32;
        for (OptionGroup group : currentPage.getGroups()) {
            for (Option<?> option : group.getOptions()) {
                method_37063(option.getControl().createElement(6, y, 200, 18));
                y += 18;
            }
            y += 4;
        }
        method_37063(class_4185.method_46430(class_2561.method_43471("sodium.options.buttons.apply"), button -> applyChanges())
                .method_46434(field_22789 - 142, field_22790 - 26, 65, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> method_25419())
                .method_46434(field_22789 - 71, field_22790 - 26, 65, 20).method_46431());
    }

    public List<OptionPage> getPages() {
        return pages;
    }

    /** The Apply button: every option changed on any page takes its value, then each storage touched saves once. */
    public void applyChanges() {
        Set<OptionStorage<?>> dirty = new LinkedHashSet<>();
        for (OptionPage page : pages) {
            for (OptionGroup group : page.getGroups()) {
                for (Option<?> option : group.getOptions()) {
                    if (option.hasChanged()) {
                        option.applyChanges();
                        dirty.add(option.getStorage());
                    }
                }
            }
        }
        dirty.forEach(OptionStorage::save);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(prevScreen);
    }
}
