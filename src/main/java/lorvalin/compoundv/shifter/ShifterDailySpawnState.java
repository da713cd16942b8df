/*
 * Keeps, in the overworld's saved data, the last day that was rolled and the day whose spawn is
 * still pending, if there is one. NO_DAY marks a field as unset and is left out of the saved
 * compound. Each state change calls method_80.
 */
package lorvalin.compoundv.shifter;

import net.minecraft.class_18;
import net.minecraft.class_2487;
import net.minecraft.server.MinecraftServer;

/** Persistent state for one Shifter husk roll per in-game day. */
public final class ShifterDailySpawnState extends class_18 {
    private static final String SAVE_KEY = "compoundv_shifter_daily_spawn";
    /**
     * Every real day, negative ones included, is greater than Long.MIN_VALUE, so the first
     * needsRoll call always returns true.
     */
    private static final long NO_DAY = Long.MIN_VALUE;

    private long lastRolledDay = NO_DAY;
    private long pendingDay = NO_DAY;

    public static ShifterDailySpawnState get(MinecraftServer server) {
        return server.method_30002().method_17983().method_17924(
                ShifterDailySpawnState::fromNbt, ShifterDailySpawnState::new, SAVE_KEY);
    }

    public boolean needsRoll(long day) {
        return day > lastRolledDay;
    }

    public void recordRoll(long day, boolean triggered) {
        lastRolledDay = day;
        pendingDay = triggered ? day : NO_DAY;
        method_80();
    }

    /**
     * Matches only the exact day, so a pending day stops counting once the day number changes.
     */
    public boolean isPending(long day) {
        return pendingDay == day;
    }

    public void completePending() {
        if (pendingDay == NO_DAY) return;
        pendingDay = NO_DAY;
        method_80();
    }

    @Override
    public class_2487 method_75(class_2487 nbt) {
        if (lastRolledDay != NO_DAY) nbt.method_10544("LastRolledDay", lastRolledDay);
        if (pendingDay != NO_DAY) nbt.method_10544("PendingDay", pendingDay);
        return nbt;
    }

    static ShifterDailySpawnState fromNbt(class_2487 nbt) {
        ShifterDailySpawnState state = new ShifterDailySpawnState();
        // Only type 4 values are read; a missing or differently typed entry leaves the field at
        // NO_DAY.
        if (nbt.method_10573("LastRolledDay", 4)) {
            state.lastRolledDay = nbt.method_10537("LastRolledDay");
        }
        if (nbt.method_10573("PendingDay", 4)) state.pendingDay = nbt.method_10537("PendingDay");
        return state;
    }
}
