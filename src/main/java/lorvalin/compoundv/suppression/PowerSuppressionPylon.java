/*
 * Registers a redstone-driven pylon block, its item and its block entity, and keeps a
 * per-dimension set of pylon positions that suppressesNaturalPower checks spawn positions against.
 * Block updates call updatePower, which matches the POWERED state property to the redstone input
 * and calls setActive with transition set, so a real change is announced with a sound, an
 * action-bar message and, on activation, a packet. The block entity's periodic tick, its removal,
 * and the block's replacement by another block all call setActive silently to keep the set in
 * step. Because the set can lag behind the world, suppressesNaturalPower re-reads the block state
 * at each listed position before trusting it.
 */
package lorvalin.compoundv.suppression;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.item.TooltipUtil;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2464;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2746;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3726;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_5558;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Redstone-powered pylon that suppresses natural powers within {@link #RADIUS} blocks.
 *
 * <p>Active pylons are tracked per dimension. The block entity re-syncs its entry every two
 * seconds so the tracked set follows the pylon's powered state.</p>
 */
public final class PowerSuppressionPylon {
    /**
     * Reach in blocks: suppressesNaturalPower compares squared distance against RADIUS * RADIUS,
     * so 30 gives 900, and the on and off messages pass this value as their argument.
     */
    public static final int RADIUS = 30;

    /**
     * Light level follows the POWERED property: 15 while powered, 3 otherwise. Block, item and
     * block entity type are all registered under the same id.
     */
    public static final PylonBlock BLOCK = class_2378.method_10230(class_7923.field_41175,
            TheBoysMod.id("power_suppression_pylon"), new PylonBlock(class_4970.class_2251
            .method_9630(class_2246.field_10327).method_9632(3.0F)
            .method_9631(state -> state.method_11654(PylonBlock.POWERED) ? 15 : 3)));
    public static final class_1792 ITEM = class_2378.method_10230(class_7923.field_41178,
            TheBoysMod.id("power_suppression_pylon"),
            new PylonItem(BLOCK, new class_1792.class_1793()));
    public static final class_2591<PylonBlockEntity> BLOCK_ENTITY = class_2378.method_10230(
            class_7923.field_41181, TheBoysMod.id("power_suppression_pylon"),
            FabricBlockEntityTypeBuilder.create(PylonBlockEntity::new, BLOCK).build());

    public static final class_2960 ACTIVATION_PACKET =
            TheBoysMod.id("suppression_pylon_activation");
    /**
     * Server-side index of pylons believed to be powered, keyed by dimension. Each value is a
     * concurrent key set, and a set is dropped from the map once it is empty, so a missing key and
     * an empty set both mean no pylon. Nothing here is saved, so entries come back only through
     * block updates or the block entity's tick.
     */
    private static final Map<class_5321<class_1937>, Set<class_2338>> ACTIVE =
            new ConcurrentHashMap<>();

    private PowerSuppressionPylon() {
    }

    /** Touches ITEM, BLOCK and BLOCK_ENTITY before registry freezing. */
    public static void register() {
        TheBoysMod.LOGGER.info("Registering power suppression pylon.");
    }

    /**
     * Returns true when any listed pylon within RADIUS of spawnPos is still this block and still
     * POWERED. Positions that no longer match are skipped but stay in the set until a tick or a
     * removal clears them. Example: a pylon at (0, 64, 0) and a spawn at (20, 64, 20) give 400 +
     * 400 = 800, within 900, so the spawn is suppressed; (25, 64, 25) gives 1250 and is not.
     */
    public static boolean suppressesNaturalPower(class_3218 world, class_2338 spawnPos) {
        Set<class_2338> pylons = ACTIVE.get(world.method_27983());
        if (pylons == null || pylons.isEmpty()) {
            return false;
        }
        double radiusSquared = (double) RADIUS * RADIUS;
        for (class_2338 pylonPos : pylons) {
            if (pylonPos.method_10262(spawnPos) <= radiusSquared
                    && world.method_8320(pylonPos).method_27852(BLOCK)
                    && world.method_8320(pylonPos).method_11654(PylonBlock.POWERED)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds or removes one position and reacts only to real changes. When the set already agreed,
     * or transition is false, it returns after the bookkeeping. With transition set, a change
     * plays a sound at the pylon and shows a translated message on the action bar of players
     * within 48 blocks. An activation also sends the position to players within 96 blocks.
     */
    private static void setActive(class_3218 world, class_2338 position, boolean active,
                                  boolean transition) {
        Set<class_2338> pylons = ACTIVE.computeIfAbsent(world.method_27983(),
                ignored -> ConcurrentHashMap.newKeySet());
        // The immutable form is stored so that a mutable position reused by the caller cannot
        // change the key inside the set; removal matches by coordinates.
        boolean changed = active ? pylons.add(position.method_10062()) : pylons.remove(position);
        if (pylons.isEmpty()) {
            ACTIVE.remove(world.method_27983());
        }
        if (!changed || !transition) {
            return;
        }

        world.method_8396(null, position,
                active ? class_3417.field_14703 : class_3417.field_19344,
                class_3419.field_15245, 1.0F, 1.0F);
        class_2561 message = class_2561.method_43469(active
                ? "message.compoundv.power_suppression_beacon.enabled"
                : "message.compoundv.power_suppression_beacon.disabled", RADIUS);
        for (class_3222 player : PlayerLookup.around(world, position.method_46558(), 48.0)) {
            // The true flag puts the text on the action bar instead of in chat.
            player.method_7353(message, true);
        }
        if (active) {
            class_2540 buffer = new class_2540(Unpooled.buffer());
            buffer.method_10807(position);
            for (class_3222 player : PlayerLookup.around(world, position.method_46558(), 96.0)) {
                // Each player gets a separate copy of the encoded buffer, so no two sends share
                // one buffer's read and write indexes.
                ServerPlayNetworking.send(player, ACTIVATION_PACKET, new class_2540(buffer.copy()));
            }
        }
    }

    /**
     * Block with one boolean POWERED property, false by default, that mirrors whether the block
     * receives redstone power. Every shape it reports is a full cube.
     */
    public static final class PylonBlock extends class_2237 {
        public static final class_2746 POWERED = class_2746.method_11825("powered");

        private PylonBlock(class_4970.class_2251 settings) {
            super(settings);
            method_9590(method_9595().method_11664().method_11657(POWERED, Boolean.FALSE));
        }

        @Override
        protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
            builder.method_11667(POWERED);
        }

        @Override
        public class_2464 method_9604(class_2680 state) {
            // The block-with-entity base class renders nothing by default, so the model render
            // type is returned here.
            return class_2464.field_11458;
        }

        @Override
        public class_265 method_9530(class_2680 state, class_1922 world, class_2338 position,
                                     class_3726 context) {
            return class_2248.method_9541(0, 0, 0, 16, 16, 16);
        }

        @Override
        public class_265 method_9549(class_2680 state, class_1922 world, class_2338 position,
                                     class_3726 context) {
            return class_2248.method_9541(0, 0, 0, 16, 16, 16);
        }

        @Override
        public class_265 method_25959(class_2680 state, class_1922 world, class_2338 position) {
            return class_2248.method_9541(0, 0, 0, 16, 16, 16);
        }

        @Override
        public void method_9612(class_2680 state, class_1937 world, class_2338 position,
                                class_2248 neighbor, class_2338 source, boolean notify) {
            // Any neighbour change re-reads the redstone input.
            updatePower(state, world, position);
        }

        @Override
        public void method_9615(class_2680 state, class_1937 world, class_2338 position,
                                class_2680 previous, boolean notify) {
            // Skipped when the previous state was already this block, as when updatePower toggles
            // POWERED, so a state change does not start a second power check. A freshly placed
            // pylon still checks at once.
            if (!previous.method_27852(this)) {
                updatePower(state, world, position);
            }
        }

        /**
         * Works on the server only, and that check also makes the cast to the server world valid.
         * It compares live redstone input with POWERED and writes the new state with flags 3
         * (neighbour updates and client sync) only on a mismatch. It then calls setActive with
         * transition, so the sound and messages fire only when the set actually changes.
         */
        private void updatePower(class_2680 state, class_1937 world, class_2338 position) {
            if (world.field_9236) {
                return;
            }
            boolean powered = world.method_49803(position);
            if (state.method_11654(POWERED) != powered) {
                world.method_8652(position, state.method_11657(POWERED, powered), 3);
            }
            setActive((class_3218) world, position, powered, true);
        }

        @Override
        public void method_9536(class_2680 state, class_1937 world, class_2338 position,
                                class_2680 newState, boolean moved) {
            // Only a replacement by a different block drops the entry; a POWERED toggle keeps the
            // same block and must not clear it. This removal is silent.
            if (!state.method_27852(newState.method_26204()) && !world.field_9236) {
                setActive((class_3218) world, position, false, false);
            }
            super.method_9536(state, world, position, newState, moved);
        }

        @Override
        public class_2586 method_10123(class_2338 position, class_2680 state) {
            return new PylonBlockEntity(position, state);
        }

        @Nullable
        @Override
        public <T extends class_2586> class_5558<T> method_31645(
                class_1937 world, class_2680 state, class_2591<T> type) {
            // A ticker is returned only for this block entity type, on both sides; tick itself
            // does nothing outside a server world.
            return type == BLOCK_ENTITY
                    ? (level, position, tickedState, blockEntity) -> ((PylonBlockEntity) blockEntity).tick()
                    : null;
        }
    }

    /**
     * Holds no data of its own. It exists for its periodic tick and to drop the pylon's entry when
     * it is removed.
     */
    public static final class PylonBlockEntity extends class_2586 {
        private PylonBlockEntity(class_2338 position, class_2680 state) {
            super(BLOCK_ENTITY, position, state);
        }

        private void tick() {
            // Every 40 game ticks (two seconds at 20 ticks per second) the entry is re-asserted
            // from the stored POWERED property, with no sound or messages. This restores entries
            // that the unsaved static set has lost.
            if (field_11863 instanceof class_3218 level && field_11863.method_8510() % 40L == 0L) {
                setActive(level, field_11867, method_11010().method_11654(PylonBlock.POWERED), false);
            }
        }

        @Override
        public void method_11012() {
            // Clears the entry before the base removal runs; on the client there is no entry to
            // clear.
            if (field_11863 instanceof class_3218 level) {
                setActive(level, field_11867, false, false);
            }
            super.method_11012();
        }
    }

    private static final class PylonItem extends class_1747 {
        private PylonItem(class_2248 block, class_1792.class_1793 settings) {
            super(block, settings);
        }

        @Override
        public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> tooltip,
                                class_1836 context) {
            // The base method is not called, so the tooltip holds only the wrapped description
            // text.
            TooltipUtil.addWrappedDescription(tooltip,
                    "item.compoundv.power_suppression_pylon.description");
        }
    }
}
