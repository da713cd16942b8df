// Stand-in for playerAnimator's Helper: bending needs the bendy-lib mod.
package dev.kosmx.playerAnim.impl;

import net.fabricmc.loader.api.FabricLoader;

public final class Helper {
    private Helper() {
    }

    public static boolean isBendEnabled() {
        return FabricLoader.getInstance().isModLoaded("bendylib");
    }
}
