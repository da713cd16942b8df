// Stand-in for the game's LootPool (Minecraft 1.20.1, intermediary name class_55).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class class_55 {
    private final class_79[] entries;
    private final class_5341[] conditions;
    private final class_5658 rolls;

    /**
     * Ignores functions and bonusRolls, which the game applies to stacks and adds to rolls.
     */
    public class_55(class_79[] entries, class_5341[] conditions, class_117[] functions, class_5658 rolls, class_5658 bonusRolls) {
        this.entries = entries;
        this.conditions = conditions;
        this.rolls = rolls;
    }

    public static class_55.class_56 method_347() { return new class_56(); }

    /** Rolls the pool: each roll, the first entry that gives anything gives its stacks. */
    public void addGeneratedLoot(class_5819 random, Consumer<class_1799> out) {
        for (class_5341 condition : conditions) if (!condition.test(random)) return;
        int count = class_3532.method_15375(rolls.roll(random));
        for (int i = 0; i < count; i++) {
            // The game picks one entry at random by weight, while here the first that gives
            // anything wins.
            for (class_79 entry : entries) if (entry.expand(random, out)) break;
        }
    }

    public static class class_56 {
        private final List<class_79> entries = new ArrayList<>();
        private final List<class_5341> conditions = new ArrayList<>();
        private class_5658 rolls = class_44.method_32448(1.0F);

        public class_55.class_56 method_352(class_5658 rolls) { this.rolls = rolls; return this; }
        public class_55.class_56 method_351(class_79.class_80<?> entry) { entries.add(entry.method_419()); return this; }
        public class_55.class_56 method_356(class_5341.class_210 condition) { conditions.add(condition.method_893()); return this; }
        public class_55 method_355() {
            return new class_55(entries.toArray(new class_79[0]), conditions.toArray(new class_5341[0]), new class_117[0], rolls, class_44.method_32448(0.0F));
        }
    }
}
