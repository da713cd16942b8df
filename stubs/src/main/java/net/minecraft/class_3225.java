// Stand-in for the game's ServerPlayerInteractionManager (Minecraft 1.20.1, intermediary name class_3225).
package net.minecraft;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;

/**
 * Holds the player's game mode and the abilities that follow from it, and runs block breaking and
 * item and block use, each first letting the matching Fabric callback decide.
 */
public class class_3225 {
    protected class_3218 field_14007;
    protected final class_3222 field_14008;
    private class_1934 gameMode = class_1934.field_9215;
    private class_1934 previousGameMode;
    private boolean mining;
    private class_2338 miningPos = class_2338.field_10980;

    public class_3225(class_3222 player) {
        this.field_14008 = player;
        this.field_14007 = player.method_51469();
    }

    public class_1934 method_14257() { return gameMode; }
    public class_1934 method_30119() { return previousGameMode; }
    public boolean method_14267() { return gameMode == class_1934.field_9220; }
    public boolean method_14268() { return gameMode == class_1934.field_9215 || gameMode == class_1934.field_9216; }

    public boolean method_30118(class_1934 gameMode) {
        if (gameMode == this.gameMode) return false;
        this.method_14261(gameMode, this.gameMode);
        return true;
    }

    /** Sets the mode and the abilities that go with it. */
    protected void method_14261(class_1934 gameMode, class_1934 previousGameMode) {
        this.previousGameMode = previousGameMode;
        this.gameMode = gameMode;
        class_1656 abilities = field_14008.method_31549();
        boolean creative = gameMode == class_1934.field_9220;
        boolean spectator = gameMode == class_1934.field_9219;
        abilities.field_7478 = creative || spectator;
        abilities.field_7477 = creative;
        abilities.field_7480 = creative || spectator;
        abilities.field_7479 = spectator || creative && abilities.field_7479;
        abilities.field_7476 = !spectator && gameMode != class_1934.field_9216;
    }

    public void method_14264(class_3218 world) { this.field_14007 = world; }

    /** Starts, stops or gives up breaking a block; creative players and instantly broken blocks break at once. */
    public void method_14263(class_2338 pos, class_2846.class_2847 action, class_2350 direction, int worldHeight, int sequence) {
        if (action == class_2846.class_2847.field_12968) {
            class_1269 result = AttackBlockCallback.EVENT.invoker().interact(field_14008, field_14007, class_1268.field_5808, pos, direction);
            if (result != class_1269.field_5811 || !field_14007.method_8505(field_14008, pos)) return;
            if (this.method_14267()) {
                this.method_14266(pos);
                return;
            }
            this.mining = true;
            this.miningPos = pos.method_10062();
            class_2680 state = field_14007.method_8320(pos);
            if (!state.method_26215() && state.method_26165(field_14008, field_14007, pos) >= 1.0F) this.method_14266(pos);
        } else if (action == class_2846.class_2847.field_12973) {
            // Stopping breaks the block whatever progress was made, unlike the game, which breaks
            // it only once enough progress has built up over ticks and also rejects positions out
            // of reach; this stub ignores worldHeight and checks no distance.
            if (this.mining && pos.equals(this.miningPos)) this.method_14266(pos);
            this.mining = false;
        } else if (action == class_2846.class_2847.field_12971) {
            this.mining = false;
        }
    }

    /** Breaks the block for the player: Fabric's before and after events around the removal, which the world hears. */
    public boolean method_14266(class_2338 pos) {
        class_2680 state = field_14007.method_8320(pos);
        if (state.method_26215() || gameMode == class_1934.field_9219) return false;
        class_2586 blockEntity = field_14007.method_8321(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(field_14007, field_14008, pos, state, blockEntity)) return false;
        // Only removes the block: unlike the game, no drops are spawned and a survival player's
        // tool takes no damage.
        boolean removed = field_14007.method_8650(pos, false);
        if (removed) {
            field_14007.method_32888(class_5712.BLOCK_DESTROY, class_243.method_24953(pos), new class_5712.class_7397(field_14008, state));
            PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(field_14007, field_14008, pos, state, blockEntity);
        }
        return removed;
    }

    /** Uses the item in the hand: Fabric's callback first, then the item's own use. */
    public class_1269 method_14256(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand) {
        if (gameMode == class_1934.field_9219) return class_1269.field_5811;
        class_1271<class_1799> callback = UseItemCallback.EVENT.invoker().interact(player, world, hand);
        if (callback.method_5467() != class_1269.field_5811) {
            if (callback.method_5466() != stack) player.method_6122(hand, callback.method_5466());
            return callback.method_5467();
        }
        // The game also passes for an item on cooldown; this stub checks no cooldown.
        if (stack.method_7960()) return class_1269.field_5811;
        int count = stack.method_7947();
        class_1271<class_1799> result = stack.method_7909().method_7836(world, player, hand);
        class_1799 after = result.method_5466();
        if (after == stack && after.method_7947() == count && after.method_7935() <= 0) return result.method_5467();
        if (result.method_5467() == class_1269.field_5814 && after.method_7935() > 0 && !player.method_6115()) return result.method_5467();
        if (stack != after) player.method_6122(hand, after);
        if (after.method_7960()) player.method_6122(hand, class_1799.field_8037);
        return result.method_5467();
    }

    /** Uses a block: Fabric's callback first, then the block's own use, then the held item on the block. */
    public class_1269 method_14262(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand, class_3965 hitResult) {
        class_1269 callback = UseBlockCallback.EVENT.invoker().interact(player, world, hand, hitResult);
        if (callback != class_1269.field_5811) return callback;
        class_2338 pos = hitResult.method_17777();
        class_2680 state = world.method_8320(pos);
        if (gameMode == class_1934.field_9219) return class_1269.field_5811;
        boolean holding = !player.method_6047().method_7960() || !player.method_6079().method_7960();
        if (!(player.method_5715() && holding)) {
            class_1269 used = state.method_26204().method_9534(state, world, pos, player, hand, hitResult);
            if (used != null && used.method_23665()) return used;
        }
        if (!stack.method_7960()) {
            class_1269 used = stack.method_7909().method_7884(new class_1838(player, hand, hitResult));
            if (used != null) return used;
        }
        return class_1269.field_5811;
    }
}
