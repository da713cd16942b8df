// Stand-in for the game's Explosion (Minecraft 1.20.1, intermediary name class_1927).
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An explosion: the blocks in its radius that their blast resistance lets it break, and the entities
 * within twice its power, which it damages through its damage source and pushes away.
 */
public class class_1927 {
    private final class_1937 world;
    private final class_1297 entity;
    private final class_1282 damageSource;
    private final class_5362 behavior;
    private final double x;
    private final double y;
    private final double z;
    private final float power;
    private final boolean createFire;
    private final class_1927.class_4179 destructionType;
    private final List<class_2338> affectedBlocks = new ArrayList<>();
    private final Map<class_1657, class_243> affectedPlayers = new HashMap<>();

    public class_1927(class_1937 world, class_1297 entity, class_1282 damageSource, class_5362 behavior, double x, double y, double z,
                      float power, boolean createFire, class_1927.class_4179 destructionType) {
        this.world = world;
        this.entity = entity;
        // The game's default source names the causing entity, such as whoever lit a TNT, as
        // attacker; this passes the entity twice.
        this.damageSource = damageSource != null ? damageSource : world.method_48963().method_48807(entity, entity);
        this.behavior = behavior != null ? behavior : new class_5362();
        this.x = x; this.y = y; this.z = z;
        this.power = power;
        this.createFire = createFire;
        this.destructionType = destructionType;
    }
    public class_1927(class_1937 world, class_1297 entity, double x, double y, double z, float power, boolean createFire, class_1927.class_4179 destructionType) {
        this(world, entity, null, null, x, y, z, power, createFire, destructionType);
    }

    public List<class_2338> method_8346() { return affectedBlocks; }
    public Map<class_1657, class_243> method_8351() { return affectedPlayers; }
    public void method_8352() { affectedBlocks.clear(); }

    public void method_8348() {
        class_243 center = new class_243(x, y, z);
        int r = class_3532.method_15384(power);
        // The game casts rays from the centre, their strength randomly varied and worn down by
        // each block passed; this tests each cube block alone, without randomness.
        for (class_2338 pos : class_2338.method_10094((int) Math.floor(x) - r, (int) Math.floor(y) - r, (int) Math.floor(z) - r,
                (int) Math.floor(x) + r, (int) Math.floor(y) + r, (int) Math.floor(z) + r)) {
            class_2680 state = world.method_8320(pos);
            if (state.method_26215() || state.method_26214(world, pos) < 0.0F) continue;
            double distance = Math.sqrt(pos.method_19770(center));
            float strength = power * 1.3F * (float) (1.0 - distance / power);
            float resistance = (state.method_26204().method_9520() + 0.3F) * 0.3F;
            if (strength > resistance && behavior.canDestroyBlock(this, world, pos, state, strength)) affectedBlocks.add(pos);
        }

        double reach = power * 2.0;
        class_238 box = new class_238(x - reach - 1, y - reach - 1, z - reach - 1, x + reach + 1, y + reach + 1, z + reach + 1);
        for (class_1297 target : world.method_8333(entity, box, e -> true)) {
            if (target.method_5659()) continue;
            double distance = Math.sqrt(target.method_5649(x, y, z)) / reach;
            if (distance > 1.0) continue;
            class_243 away = target.method_33571().method_1020(center);
            if (away.method_1033() == 0.0) continue;
            away = away.method_1029();
            double impact = 1.0 - distance;
            // The game scales impact by the entity's exposure to the centre; here blocks never
            // shield it.
            target.method_5643(damageSource, (float) (int) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0));
            class_243 push = away.method_1021(impact);
            target.method_18799(target.method_18798().method_1019(push));
            // The game also skips creative players who are flying.
            if (target instanceof class_1657 player && !player.method_7325()) affectedPlayers.put(player, push);
        }
    }

    /** Breaks the affected blocks (unless the explosion keeps them), then may set fire. */
    public void method_8350(boolean particles) {
        if (world.field_9236) return;
        if (destructionType != class_4179.field_40878) {
            for (class_2338 pos : affectedBlocks) {
                class_2680 state = world.method_8320(pos);
                if (state.method_26215()) continue;
                if (destructionType == class_4179.field_18687 || world.field_9229.method_43057() < 1.0F / power) {
                    class_2248.method_9511(state, world, pos, world.method_8321(pos), entity, class_1799.field_8037);
                }
                world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
            }
        }
        if (createFire) {
            for (class_2338 pos : affectedBlocks) {
                if (world.field_9229.method_43048(3) == 0 && world.method_8320(pos).method_26215()
                        && world.method_8320(pos.method_10074()).method_26212(world, pos.method_10074())) {
                    world.method_8501(pos, class_4770.method_24416(world, pos));
                }
            }
        }
    }

    public static enum class_4179 {
        field_40878, // KEEP
        field_18687, // DESTROY
        field_40879; // DESTROY_WITH_DECAY
    }
}
