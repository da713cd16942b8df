// Stand-in for playerAnimator's PlayerAnimationAccess: each client player's animation stack and stored animations.
package dev.kosmx.playerAnim.minecraftApi;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_742;

public final class PlayerAnimationAccess {
    /** Fired once per player, when its stack is first asked for, so mods can add their layers. */
    public static final Event<AnimationRegister> REGISTER_ANIMATION_EVENT = EventFactory.createArrayBacked(AnimationRegister.class, listeners -> (player, animationStack) -> {
        for (AnimationRegister listener : listeners) {
            listener.registerAnimation(player, animationStack);
        }
    });

    private static final Map<class_742, PlayerData> PLAYERS = Collections.synchronizedMap(new WeakHashMap<>());

    static {
        // The stacks advance with the client ticks of the players in the client's world.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1687 == null) {
                return;
            }
            for (Object player : client.field_1687.method_18456()) {
                PlayerData data = player instanceof class_742 clientPlayer ? PLAYERS.get(clientPlayer) : null;
                if (data != null) {
                    data.stack.tick();
                }
            }
        });
    }

    private PlayerAnimationAccess() {
    }

    public static AnimationStack getPlayerAnimLayer(class_742 player) {
        return data(player).stack;
    }

    public static PlayerAssociatedAnimationData getPlayerAssociatedData(class_742 player) {
        return data(player).associated;
    }

    /** The stack as the player model sees it; backs IAnimatedPlayer.playerAnimator_getAnimation. */
    public static AnimationApplier getAnimationApplier(class_742 player) {
        return data(player).applier;
    }

    /**
     * Creates and stores a player's stack, applier and data on first request; later calls return
     * that same entry.
     */
    private static PlayerData data(class_742 player) {
        PlayerData data = PLAYERS.get(player);
        if (data == null) {
            data = new PlayerData(new AnimationStack());
            PLAYERS.put(player, data);
            // This stub fires the register event lazily, on the first lookup for a player, whereas
            // playerAnimator fires it when the client player is constructed.
            REGISTER_ANIMATION_EVENT.invoker().registerAnimation(player, data.stack);
        }
        return data;
    }

    @FunctionalInterface
    public interface AnimationRegister {
        void registerAnimation(class_742 player, AnimationStack animationStack);
    }

    private static final class PlayerData {
        private final AnimationStack stack;
        private final AnimationApplier applier;
        private final PlayerAssociatedAnimationData associated = new PlayerAssociatedAnimationData();

        private PlayerData(AnimationStack stack) {
            this.stack = stack;
            this.applier = new AnimationApplier(stack);
        }
    }
}
