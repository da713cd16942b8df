// Stand-in for Fabric API's LootTableSource: where a loaded loot table came from.
package net.fabricmc.fabric.api.loot.v2;

public enum LootTableSource {
    VANILLA(true),
    MOD(true),
    REPLACED(false),
    DATA_PACK(false);

    private final boolean builtin;

    LootTableSource(boolean builtin) {
        this.builtin = builtin;
    }

    /** True for tables shipped with the game or a mod, false for ones a data pack replaced or added. */
    public boolean isBuiltin() {
        return builtin;
    }
}
