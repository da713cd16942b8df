/*
 * Runs the client side of the blood power. Each client tick it turns the four ability keys into
 * press and release packets for tendrils, explosion, shards and piercing, and it decides when a
 * fresh press of one key cancels another ability. Server packets write the same static fields that
 * the tick reads, and the HUD reads them through the getters. Receivers apply their writes through
 * client.execute, so the fields change on the client thread rather than the network thread. Each
 * send helper records the value it sent, so a packet goes out only when the wanted input changes.
 * Short tick counters keep cancel, detonate and shatter states visible for a few ticks, and
 * disconnecting clears everything through resetHudState.
 */
package lorvalin.compoundv.client.blood;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.blood.BloodExplosionAbilityState;
import lorvalin.compoundv.blood.BloodManipulationNetworking;
import lorvalin.compoundv.blood.BloodPiercingAbilityState;
import lorvalin.compoundv.blood.BloodShardAbilityState;
import lorvalin.compoundv.client.ability.AbilityPresentationRegistry;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.power.ability.AbilityKey;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class BloodManipulationClient {
    /**
     * Key states from the previous tick, used to find rising edges. They are cleared whenever the
     * tick returns early, so a key held through that gap counts as a fresh press afterwards.
     */
    private static boolean lastAbilityOne;
    private static boolean lastAbilityTwo;
    private static boolean lastAbilityThree;
    private static boolean lastAbilityFour;
    /**
     * Set only by the server's tendril state packet, while tendrilInputSent mirrors the last INPUT
     * packet this client sent.
     */
    private static boolean tendrilsActive;
    /**
     * -1 means no rip is charging; otherwise the receiver clamps it to 0..1.
     */
    private static float tendrilRipProgress = -1.0F;
    private static boolean tendrilInputSent;
    private static boolean shardInputSent;
    private static BloodShardAbilityState shardState = BloodShardAbilityState.IDLE;
    /**
     * Count and cap come from the server and are shown only during a barrage; the receiver floors
     * the cap at 1.
     */
    private static int shardCount;
    private static int shardCap = 15;
    /**
     * Countdown that keeps isShardCancelling true for two ticks after a cancel, whether the cancel
     * started here or on the server.
     */
    private static int shardCancellingTicks;
    private static boolean explosionInputSent;
    private static BloodExplosionAbilityState explosionState = BloodExplosionAbilityState.IDLE;
    /**
     * -1 means no target; it is set here on a local cancel and otherwise copied from the server
     * unchanged.
     */
    private static int explosionTargetEntityId = -1;
    private static float explosionProgress;
    /**
     * Both cooldowns are overwritten by each server packet and counted down by the tick in
     * between, so the displayed cooldown keeps moving between packets.
     */
    private static int explosionTapCooldownTicks;
    private static int explosionConcentrationCooldownTicks;
    private static int explosionCancellingTicks;
    private static int explosionDetonatingTicks;
    /**
     * Raised when the server reports DETONATING and lowered as soon as key two is up, so a key
     * still held after a detonation cannot start a new explosion.
     */
    private static boolean suppressExplosionUntilReleased;
    private static boolean piercingInputSent;
    private static BloodPiercingAbilityState piercingState = BloodPiercingAbilityState.IDLE;
    private static float piercingCompression;
    /**
     * Starts at 0.08 and is clamped to 0.01..1 by the receiver; getPiercingMouseMultiplier applies
     * it only while the beam fires.
     */
    private static double piercingMouseMultiplier = 0.08D;
    /**
     * Set by the server; while true the tick sends nothing for key four until it is released, and
     * then sends one release.
     */
    private static boolean piercingAwaitingRelease;
    private static int piercingShatteringTicks;
    private static int piercingCancellingTicks;
    /**
     * Recomputed on every tick and exposed to other code through shouldSuppressOtherAbilityInput.
     */
    private static boolean suppressOtherAbilityInput;
    /**
     * Raised by a local shard or explosion cancel and kept until all four ability keys are up.
     */
    private static boolean suppressUntilCancelKeysReleased;
    /**
     * False until the first reserve packet arrives. It blocks all four inputs and keeps the
     * experience bar in place until then.
     */
    private static boolean hasReserveState;
    private static double targetReserve = 200.0D;
    /**
     * Eased toward targetReserve on each renderReserveBar call, so the bar slides rather than
     * jumps.
     */
    private static double displayedReserve = 200.0D;
    private static double maximumReserve = 200.0D;
    /**
     * Whether the blood power was shown on the previous tick, so cancelForPowerSwitch runs only on
     * the tick of the switch.
     */
    private static boolean bloodPowerDisplayed;

    private BloodManipulationClient() {
    }

    public static void register() {
        // Registers the combined explosion cooldown under the ability key, so shared ability
        // presentation can display it.
        AbilityPresentationRegistry.registerCooldownProvider(
            AbilityKey.of(TheBoysMod.id("blood_manipulation"), "blood_explosion"),
            BloodManipulationClient::getExplosionCooldownTicks
        );

        // Counters tick down before any early return, so they still expire while the player is
        // absent or another power is shown.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (shardCancellingTicks > 0) {
                shardCancellingTicks--;
            }

            if (explosionCancellingTicks > 0) {
                explosionCancellingTicks--;
            }

            if (explosionDetonatingTicks > 0) {
                explosionDetonatingTicks--;
            }

            if (explosionTapCooldownTicks > 0) {
                explosionTapCooldownTicks--;
            }

            if (explosionConcentrationCooldownTicks > 0) {
                explosionConcentrationCooldownTicks--;
            }

            if (piercingShatteringTicks > 0) {
                piercingShatteringTicks--;
            }

            // After three ticks in CANCELLING the state falls back to IDLE locally without waiting
            // for another packet. For example, the receiver sets 3, the next ticks count 2, 1 and
            // 0, and the third tick switches the state.
            if (piercingCancellingTicks > 0 && --piercingCancellingTicks == 0
                && piercingState == BloodPiercingAbilityState.CANCELLING) {
                piercingState = BloodPiercingAbilityState.IDLE;
            }

            // Cleared at the start of each tick and raised again below, so suppression lasts only
            // while its cause remains.
            suppressOtherAbilityInput = false;

            // If either client value is null, no packets are sent and only the key edges are
            // reset.
            if (client.field_1724 == null || client.method_1562() == null) {
                lastAbilityOne = false;
                lastAbilityTwo = false;
                lastAbilityThree = false;
                lastAbilityFour = false;
                return;
            }

            boolean bloodDisplayed = CompoundControlsData.isDisplayedPower("blood_manipulation");

            if (!bloodDisplayed) {
                // Power switched away: release any held inputs once, then reset key edges
                if (bloodPowerDisplayed) {
                    cancelForPowerSwitch();
                }
                bloodPowerDisplayed = false;
                lastAbilityOne = false;
                lastAbilityTwo = false;
                lastAbilityThree = false;
                lastAbilityFour = false;
                return;
            }

            bloodPowerDisplayed = true;

            boolean abilityOne = PowerKeyBindings.isAbilityOneRawPressed();
            boolean abilityTwo = PowerKeyBindings.isAbilityTwoRawPressed();
            boolean abilityThree = PowerKeyBindings.isAbilityThreeRawPressed();
            boolean abilityFour = PowerKeyBindings.isAbilityFourRawPressed();
            // True only on the tick a key goes down. A key held for three ticks rises on the first
            // tick only.
            boolean oneRising = abilityOne && !lastAbilityOne;
            boolean twoRising = abilityTwo && !lastAbilityTwo;
            boolean threeRising = abilityThree && !lastAbilityThree;
            boolean fourRising = abilityFour && !lastAbilityFour;
            boolean piercingInputLocked = isPiercingInputLocked();

            // Any locked piercing state blocks tendril, shard and explosion input. Piercing itself
            // checks only the cancel-key flag, so its own lock does not block it.
            if (piercingInputLocked) {
                suppressOtherAbilityInput = true;
            }

            if (!abilityTwo) {
                suppressExplosionUntilReleased = false;
            }

            // Explosion also treats COOLDOWN as inactive, so a press during cooldown does not
            // count as cancelling it.
            boolean shardActive = shardInputSent || (shardState != BloodShardAbilityState.IDLE && shardState != BloodShardAbilityState.CANCELLING);
            boolean explosionActive = explosionInputSent || (explosionState != BloodExplosionAbilityState.IDLE && explosionState != BloodExplosionAbilityState.COOLDOWN && explosionState != BloodExplosionAbilityState.CANCELLING);
            // A fresh press of any other ability key cancels the running one: tendrils use key
            // one, explosion key two, shards key three, and key four cancels all three. For
            // example, holding three for a barrage and then tapping two cancels the shards, and
            // explosion input stays blocked until every key is up.
            boolean tendrilCancelRequested = (tendrilsActive || tendrilInputSent) && (twoRising || threeRising || fourRising);
            boolean shardCancelRequested = shardActive && (oneRising || twoRising || fourRising);
            boolean explosionCancelRequested = explosionActive && (oneRising || threeRising || fourRising);

            // The flags are cleared directly, so no separate input release follows the CANCEL
            // packet.
            if (tendrilCancelRequested) {
                tendrilsActive = false;
                tendrilInputSent = false;
                ClientPlayNetworking.send(BloodManipulationNetworking.CANCEL_PACKET, PacketByteBufs.empty());
            }

            // Local state is changed at once so the HUD reacts before the server answers. A held
            // shard input is released before the cancel packet is sent.
            if (shardCancelRequested) {
                shardState = BloodShardAbilityState.CANCELLING;
                shardCount = 0;
                // Keep reporting the cancel for 2 ticks
                shardCancellingTicks = 2;
                suppressUntilCancelKeysReleased = true;

                if (shardInputSent) {
                    sendShardInput(false);
                }

                ClientPlayNetworking.send(BloodManipulationNetworking.SHARD_CANCEL_PACKET, PacketByteBufs.empty());
            }

            if (explosionCancelRequested) {
                explosionState = BloodExplosionAbilityState.CANCELLING;
                explosionTargetEntityId = -1;
                explosionProgress = 0.0F;
                // Keep reporting the cancel for 2 ticks
                explosionCancellingTicks = 2;
                suppressUntilCancelKeysReleased = true;

                if (explosionInputSent) {
                    sendExplosionInput(false);
                }

                ClientPlayNetworking.send(BloodManipulationNetworking.EXPLOSION_CANCEL_PACKET, PacketByteBufs.empty());
            }

            boolean anyKey = abilityOne || abilityTwo || abilityThree || abilityFour;

            // This check runs after the cancels above, so the cancelling press itself is already
            // covered by the suppression.
            if (suppressUntilCancelKeysReleased) {
                suppressOtherAbilityInput = true;

                if (!anyKey) {
                    suppressUntilCancelKeysReleased = false;
                }
            }

            // Tendrils need key one alone. For example, holding one and three makes this false,
            // and the tendril input is released.
            boolean tendrilInputActive = hasReserveState
                && abilityOne
                && !abilityTwo
                && !abilityThree
                && !abilityFour
                && !suppressOtherAbilityInput
                && !shardCancelRequested
                && !explosionCancelRequested
                && !tendrilCancelRequested;

            // On a tick where a shard or explosion cancel fires, the tendril input stays as it was
            // sent, so that press only cancels.
            if (tendrilInputActive != tendrilInputSent && !shardCancelRequested && !explosionCancelRequested) {
                sendTendrilInput(tendrilInputActive);
            }

            // No shard-cancel check is needed here, because a shard cancel has already raised
            // suppression on this tick.
            boolean shardInputActive = hasReserveState
                && abilityThree
                && !suppressOtherAbilityInput
                && !explosionCancelRequested;

            if (shardInputActive != shardInputSent) {
                sendShardInput(shardInputActive);
            }

            // After a detonation, key two must be released before explosion input can be sent
            // again.
            boolean explosionInputActive = hasReserveState
                && abilityTwo
                && !suppressOtherAbilityInput
                && !shardCancelRequested
                && !suppressExplosionUntilReleased;

            if (explosionInputActive != explosionInputSent) {
                sendExplosionInput(explosionInputActive);
            }

            // While the server awaits release, holding key four sends nothing, and letting it go
            // sends exactly one release.
            if (piercingAwaitingRelease) {
                if (!abilityFour) {
                    sendPiercingInput(false);
                    piercingAwaitingRelease = false;
                }
            } else {
                // Uses only the cancel-key flag rather than suppressOtherAbilityInput, because the
                // piercing lock also raises that flag.
                boolean piercingInputActive = hasReserveState
                    && abilityFour
                    && !suppressUntilCancelKeysReleased
                    && !shardCancelRequested
                    && !explosionCancelRequested;

                if (piercingInputActive != piercingInputSent) {
                    sendPiercingInput(piercingInputActive);
                }
            }

            // Stored last, so the next tick's edges compare against this tick's keys.
            lastAbilityOne = abilityOne;
            lastAbilityTwo = abilityTwo;
            lastAbilityThree = abilityThree;
            lastAbilityFour = abilityFour;
        });

        // Both values are read on the network side and applied on the client thread. The maximum
        // is floored at 1, so the bar's division by it never divides by zero.
        ClientPlayNetworking.registerGlobalReceiver(BloodManipulationNetworking.RESERVE_PACKET, (client, handler, buf, responseSender) -> {
            double reserve = buf.readDouble();
            double maximum = buf.readDouble();

            client.execute(() -> {
                targetReserve = Math.max(0.0D, reserve);
                maximumReserve = Math.max(1.0D, maximum);
                hasReserveState = true;
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(BloodManipulationNetworking.TENDRIL_STATE_PACKET, (client, handler, buf, responseSender) -> {
            boolean active = buf.readBoolean();

            client.execute(() -> tendrilsActive = active);
        });

        // A packet that is not charging resets the progress to -1 whatever float it carries.
        ClientPlayNetworking.registerGlobalReceiver(BloodManipulationNetworking.TENDRIL_RIP_STATE_PACKET, (client, handler, buf, responseSender) -> {
            boolean charging = buf.readBoolean();
            float progress = buf.readFloat();

            client.execute(() -> tendrilRipProgress = charging ? Math.max(0.0F, Math.min(1.0F, progress)) : -1.0F);
        });

        ClientPlayNetworking.registerGlobalReceiver(BloodManipulationNetworking.SHARD_STATE_PACKET, (client, handler, buf, responseSender) -> {
            int stateOrdinal = buf.readUnsignedByte();
            int count = buf.method_10816();
            int cap = buf.method_10816();

            client.execute(() -> {
                BloodShardAbilityState[] values = BloodShardAbilityState.values();
                // The ordinal is clamped into the enum's range, so an out-of-range byte picks the
                // last value rather than throwing.
                shardState = values[Math.max(0, Math.min(values.length - 1, stateOrdinal))];
                shardCount = Math.max(0, count);
                shardCap = Math.max(1, cap);

                // A server-side cancel restarts the two-tick window and marks the shard input as
                // not sent, so no release is sent for it.
                if (shardState == BloodShardAbilityState.CANCELLING) {
                    shardCancellingTicks = 2;
                    shardInputSent = false;
                }
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(BloodManipulationNetworking.EXPLOSION_OWNER_STATE_PACKET, (client, handler, buf, responseSender) -> {
            int stateOrdinal = buf.readUnsignedByte();
            int targetEntityId = buf.readInt();
            float progress = buf.readFloat();
            int tapCooldownTicks = buf.method_10816();
            int concentrationCooldownTicks = buf.method_10816();

            client.execute(() -> {
                BloodExplosionAbilityState[] values = BloodExplosionAbilityState.values();
                explosionState = values[Math.max(0, Math.min(values.length - 1, stateOrdinal))];
                explosionTargetEntityId = targetEntityId;
                explosionProgress = Math.max(0.0F, Math.min(1.0F, progress));
                // Cooldowns are floored at 0 and then counted down by the tick until the next
                // packet.
                explosionTapCooldownTicks = Math.max(0, tapCooldownTicks);
                explosionConcentrationCooldownTicks = Math.max(0, concentrationCooldownTicks);

                // Report the cancel for 2 ticks
                if (explosionState == BloodExplosionAbilityState.CANCELLING) {
                    explosionCancellingTicks = 2;
                    explosionInputSent = false;
                }

                // Clear explosionInputSent immediately so no release packet follows DETONATING
                if (explosionState == BloodExplosionAbilityState.DETONATING) {
                    explosionInputSent = false;
                    suppressExplosionUntilReleased = true;
                }

                // Keep reporting DETONATING for 4 ticks
                if (explosionState == BloodExplosionAbilityState.DETONATING) {
                    explosionDetonatingTicks = 4;
                }
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(BloodManipulationNetworking.PIERCING_OWNER_STATE_PACKET, (client, handler, buf, responseSender) -> {
            int stateOrdinal = buf.readUnsignedByte();
            float compression = buf.readFloat();
            double mouseMultiplier = buf.readDouble();
            boolean awaitingRelease = buf.readBoolean();

            client.execute(() -> {
                BloodPiercingAbilityState[] values = BloodPiercingAbilityState.values();
                piercingState = values[Math.max(0, Math.min(values.length - 1, stateOrdinal))];
                piercingCompression = Math.max(0.0F, Math.min(1.0F, compression));
                // The multiplier is clamped to 0.01..1, so beam turning can be slowed but never
                // sped up or stopped.
                piercingMouseMultiplier = Math.max(0.01D, Math.min(1.0D, mouseMultiplier));
                piercingAwaitingRelease = awaitingRelease;

                // SHATTERING and CANCELLING each start a three-tick window that the getters report
                // even after the state changes.
                if (piercingState == BloodPiercingAbilityState.SHATTERING) {
                    piercingShatteringTicks = 3;
                }

                if (piercingState == BloodPiercingAbilityState.CANCELLING) {
                    piercingCancellingTicks = 3;
                }

                // awaitingRelease forces the sent flag on so the tick can send the release. IDLE
                // and CANCELLING clear it, and other states leave it alone.
                if (awaitingRelease) {
                    piercingInputSent = true;
                } else if (piercingState == BloodPiercingAbilityState.IDLE
                    || piercingState == BloodPiercingAbilityState.CANCELLING) {
                    piercingInputSent = false;
                }
            });
        });

        // Clears every field on disconnect, so nothing carries over to the next server.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetHudState());
    }

    public static boolean shouldSuppressOtherAbilityInput() {
        return suppressOtherAbilityInput;
    }

    public static float tendrilRipChargeProgress() {
        return tendrilRipProgress;
    }

    /**
     * Eased FOV multiplier while a tendril rip charges (smoothstep, subtle).
     */
    public static double tendrilRipFovScale() {
        // -1 means nothing is charging, so the FOV is left unchanged.
        if (tendrilRipProgress < 0.0F) {
            return 1.0D;
        }

        float t = tendrilRipProgress;
        // For example, t = 0.5 gives eased = 0.5 and a scale of 0.94, and t = 1 gives 0.88.
        float eased = t * t * (3.0F - 2.0F * t);
        return 1.0D - eased * 0.12D;
    }

    public static boolean shouldReplaceExperienceBar() {
        return hasReserveState;
    }

    /**
     * Returns the server value rather than the eased one that the bar draws.
     */
    public static double resourceValue() {
        return targetReserve;
    }

    public static double resourceMaximum() {
        return maximumReserve;
    }

    public static boolean isShardForming() {
        return shardState == BloodShardAbilityState.TAP_FORMING || shardState == BloodShardAbilityState.BARRAGE_FORMING;
    }

    public static boolean isShardHolding() {
        return shardState == BloodShardAbilityState.BARRAGE_HELD;
    }

    public static boolean isShardReleasing() {
        return shardState == BloodShardAbilityState.RELEASING;
    }

    /**
     * Based on the countdown rather than the state, so the cancel shows for two ticks even if the
     * next packet reports IDLE.
     */
    public static boolean isShardCancelling() {
        return shardCancellingTicks > 0;
    }

    public static boolean isExplosionSeeking() {
        return explosionState == BloodExplosionAbilityState.SEEKING;
    }

    public static boolean isExplosionConcentrating() {
        return explosionState == BloodExplosionAbilityState.CONCENTRATING;
    }

    public static boolean isExplosionDecaying() {
        return explosionState == BloodExplosionAbilityState.DECAYING;
    }

    /**
     * Stays true for four ticks after DETONATING is last reported.
     */
    public static boolean isExplosionDetonating() {
        return explosionState == BloodExplosionAbilityState.DETONATING || explosionDetonatingTicks > 0;
    }

    public static boolean isExplosionCancelling() {
        return explosionCancellingTicks > 0;
    }

    public static int getExplosionTargetEntityId() {
        return explosionTargetEntityId;
    }

    public static float getExplosionProgress() {
        return explosionProgress;
    }

    /**
     * Reports the larger of the two cooldowns; for example, 20 and 60 give 60.
     */
    public static int getExplosionCooldownTicks() {
        return Math.max(explosionTapCooldownTicks, explosionConcentrationCooldownTicks);
    }

    public static int getExplosionTapCooldownTicks() {
        return explosionTapCooldownTicks;
    }

    public static int getExplosionConcentrationCooldownTicks() {
        return explosionConcentrationCooldownTicks;
    }

    public static boolean isPiercingCompressing() {
        return piercingState == BloodPiercingAbilityState.COMPRESSING;
    }

    public static boolean isPiercingReady() {
        return piercingState == BloodPiercingAbilityState.READY;
    }

    public static boolean isPiercingReleaseWindup() {
        return piercingState == BloodPiercingAbilityState.RELEASE_WINDUP;
    }

    public static BloodPiercingAbilityState getPiercingState() {
        return piercingState;
    }

    public static boolean isPiercingStalled() {
        return piercingState == BloodPiercingAbilityState.STALLED;
    }

    public static boolean isPiercingPulseFiring() {
        return piercingState == BloodPiercingAbilityState.PULSE_FIRING;
    }

    public static boolean isPiercingBeamFiring() {
        return piercingState == BloodPiercingAbilityState.BEAM_FIRING;
    }

    public static boolean isPiercingShattering() {
        return piercingState == BloodPiercingAbilityState.SHATTERING || piercingShatteringTicks > 0;
    }

    public static boolean isPiercingCancelling() {
        return piercingState == BloodPiercingAbilityState.CANCELLING || piercingCancellingTicks > 0;
    }

    public static float getPiercingCompression() {
        return piercingCompression;
    }

    /**
     * Returns 1.0 unless the beam is firing, so mouse input is scaled only during the beam.
     */
    public static double getPiercingMouseMultiplier() {
        return isPiercingBeamFiring() ? piercingMouseMultiplier : 1.0D;
    }

    /**
     * Covers every piercing state listed here; IDLE and CANCELLING leave other abilities usable.
     */
    private static boolean isPiercingInputLocked() {
        return piercingState == BloodPiercingAbilityState.COMPRESSING
            || piercingState == BloodPiercingAbilityState.STALLED
            || piercingState == BloodPiercingAbilityState.READY
            || piercingState == BloodPiercingAbilityState.RELEASE_WINDUP
            || piercingState == BloodPiercingAbilityState.PULSE_FIRING
            || piercingState == BloodPiercingAbilityState.BEAM_FIRING
            || piercingState == BloodPiercingAbilityState.SHATTERING;
    }

    /**
     * Restores the initial value of every field and sends no packets, unlike cancelForPowerSwitch.
     */
    public static void resetHudState() {
        bloodPowerDisplayed = false;
        lastAbilityOne = false;
        lastAbilityTwo = false;
        lastAbilityThree = false;
        lastAbilityFour = false;
        tendrilsActive = false;
        tendrilRipProgress = -1.0F;
        tendrilInputSent = false;
        shardInputSent = false;
        shardState = BloodShardAbilityState.IDLE;
        shardCount = 0;
        shardCap = 15;
        shardCancellingTicks = 0;
        explosionInputSent = false;
        explosionState = BloodExplosionAbilityState.IDLE;
        explosionTargetEntityId = -1;
        explosionProgress = 0.0F;
        explosionTapCooldownTicks = 0;
        explosionConcentrationCooldownTicks = 0;
        explosionCancellingTicks = 0;
        explosionDetonatingTicks = 0;
        piercingInputSent = false;
        piercingState = BloodPiercingAbilityState.IDLE;
        piercingCompression = 0.0F;
        piercingMouseMultiplier = 0.08D;
        piercingAwaitingRelease = false;
        piercingShatteringTicks = 0;
        piercingCancellingTicks = 0;
        suppressExplosionUntilReleased = false;
        suppressOtherAbilityInput = false;
        suppressUntilCancelKeysReleased = false;
        hasReserveState = false;
        targetReserve = 200.0D;
        displayedReserve = 200.0D;
        maximumReserve = 200.0D;
    }

    public static void renderReserveBar(class_332 context, int x) {
        // Moves 18% of the remaining gap on each call, so the easing speed follows the frame rate.
        // For example, going from 200 toward 100 gives 182 and then about 167.2.
        displayedReserve += (targetReserve - displayedReserve) * 0.18D;

        // Snaps to the target once within 0.05, so the easing ends instead of creeping forever.
        if (Math.abs(displayedReserve - targetReserve) < 0.05D) {
            displayedReserve = targetReserve;
        }

        int y = context.method_51443() - 29;
        int width = 182;
        // The fill is scaled to 182 and clamped to 0..182; for example, 100 out of 200 gives 91.
        int fillWidth = Math.max(0, Math.min(width, (int) Math.round(width * displayedReserve / maximumReserve)));
        context.method_25294(x, y, x + width, y + 5, 0xAA160207);
        context.method_25294(x + 1, y + 1, x + width - 1, y + 4, 0xAA31050D);

        if (fillWidth > 0) {
            context.method_25294(x, y, x + fillWidth, y + 5, 0xFF8D0F24);
            context.method_25294(x, y, x + fillWidth, y + 1, 0xFFE34B5F);
        }

        // The label shows the rounded server value, not the eased one.
        context.method_25300(
            class_310.method_1551().field_1772,
            "Blood " + Math.round(targetReserve) + "/" + Math.round(maximumReserve),
            context.method_51421() / 2,
            y - 9,
            0xFFEF9BA8
        );

        // The shard count appears only while a barrage forms or is held.
        if (shardState == BloodShardAbilityState.BARRAGE_FORMING || shardState == BloodShardAbilityState.BARRAGE_HELD) {
            context.method_25300(
                class_310.method_1551().field_1772,
                "Shards created: " + shardCount + "/" + shardCap,
                context.method_51421() / 2,
                y - 20,
                0xFFFF758B
            );
        }

        if (piercingState == BloodPiercingAbilityState.COMPRESSING
            || piercingState == BloodPiercingAbilityState.STALLED
            || piercingState == BloodPiercingAbilityState.READY) {
            // For example, a compression of 0.456 shows as 46%.
            String hint = "Compression: " + Math.round(piercingCompression * 100.0F) + "%";

            if (piercingState == BloodPiercingAbilityState.STALLED) {
                hint += " \u2014 No blood";
            }

            context.method_25300(
                class_310.method_1551().field_1772,
                hint,
                context.method_51421() / 2,
                y - 20,
                0xFFFF667D
            );
        }
    }

    /**
     * Stores the value after sending, so the tick's change check compares against what the server
     * last received.
     */
    private static void sendShardInput(boolean active) {
        var buf = PacketByteBufs.create();
        buf.writeBoolean(active);
        ClientPlayNetworking.send(BloodManipulationNetworking.SHARD_INPUT_PACKET, buf);
        shardInputSent = active;
    }

    /**
     * Sends a release for each input still held and clears only the local tendril state; shard,
     * explosion and piercing states wait for server packets.
     */
    private static void cancelForPowerSwitch() {
        if (tendrilsActive || tendrilInputSent) {
            ClientPlayNetworking.send(BloodManipulationNetworking.CANCEL_PACKET, PacketByteBufs.empty());
        }

        if (shardInputSent) {
            sendShardInput(false);
        }

        if (explosionInputSent) {
            sendExplosionInput(false);
        }

        if (piercingInputSent) {
            sendPiercingInput(false);
        }

        tendrilsActive = false;
        tendrilInputSent = false;
        tendrilRipProgress = -1.0F;
    }

    /**
     * Same pattern as the shard helper, but on the tendril INPUT packet.
     */
    private static void sendTendrilInput(boolean active) {
        var buf = PacketByteBufs.create();
        buf.writeBoolean(active);
        ClientPlayNetworking.send(BloodManipulationNetworking.INPUT_PACKET, buf);
        tendrilInputSent = active;
    }

    private static void sendExplosionInput(boolean active) {
        var buf = PacketByteBufs.create();
        buf.writeBoolean(active);
        ClientPlayNetworking.send(BloodManipulationNetworking.EXPLOSION_INPUT_PACKET, buf);
        explosionInputSent = active;
    }

    private static void sendPiercingInput(boolean active) {
        var buf = PacketByteBufs.create();
        buf.writeBoolean(active);
        ClientPlayNetworking.send(BloodManipulationNetworking.PIERCING_INPUT_PACKET, buf);
        piercingInputSent = active;
    }
}
