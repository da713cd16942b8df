/*
 * Keeps track of which living holder carries which GrabbedBlockEntity, and moves that block
 * through pickup, holding, throwing, impact, breaking and cooking. A pickup checks that the block
 * is eligible, lifts it out of the world together with its block-entity NBT, spawns the entity and
 * records the holder-to-entity pair; if the spawn fails, the block is put back. tickHeld
 * re-records the pair, slows the holder by the block's weight, keeps the block at the hand and
 * builds up heat. A throw removes the pair before launching, and impact later deals area damage,
 * may break nearby terrain, and either shatters the block or lets it bounce. A sweep on every
 * server tick, plus hooks for disconnect and world change, drops pairs that are no longer valid.
 */
package lorvalin.compoundv.strength;

import lorvalin.compoundv.flight.FlightAerodynamicsManager;
import lorvalin.compoundv.flight.FlightAerodynamicsNetworking;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.SafeModeManager;
import lorvalin.compoundv.sound.VanillaAbilitySoundscape;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1263;
import net.minecraft.class_1264;
import net.minecraft.class_1277;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1928;
import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2320;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2498;
import net.minecraft.class_2586;
import net.minecraft.class_2621;
import net.minecraft.class_2627;
import net.minecraft.class_2665;
import net.minecraft.class_2667;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_3861;
import net.minecraft.class_3956;
import net.minecraft.class_3965;
import net.minecraft.class_8103;
import net.minecraft.server.MinecraftServer;

public final class GrabbedBlockManager {
    /**
     * Maps a holder's UUID to the UUID of its grabbed entity. Because put overwrites, a holder has
     * at most one entry. Entries are removed by the tick sweep, by heldBy when the entity is gone,
     * and by tickHeld, release, throwHeld and cook.
     */
    private static final Map<UUID, UUID> HELD_BY_HOLDER = new ConcurrentHashMap<>();
    /**
     * Damage progress for each grabbed entity UUID, as a fraction where 1.0 shatters the block.
     * The entry is only removed in shatter.
     */
    private static final Map<UUID, Float> BREAK_PROGRESS = new ConcurrentHashMap<>();
    private static final double REACH = 3.0;
    /**
     * Cooking progress grows by the current heat each held tick, so a heat of 1.0 reaches this
     * value in 100 ticks and a heat of 0.5 takes 200.
     */
    private static final int COOKING_WEIGHTED_TICKS = 100;

    private GrabbedBlockManager() {
    }

    /**
     * Each call adds every listener again, so calling this twice would make each hook run twice.
     */
    public static void register() {
        GrabbedBlockNetworking.registerServerReceivers();
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> release(handler.field_14140));
        ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> release(player));
        // The sweep only deletes map entries and does not call release on the block. A pair is
        // dropped when the holder cannot be found or fails method_5805, or when its UUID no longer
        // resolves to a GrabbedBlockEntity that has not been removed in the holder's world.
        ServerTickEvents.END_SERVER_TICK.register(server ->
                HELD_BY_HOLDER.entrySet().removeIf(entry -> {
                    class_1309 holder = findLiving(server, entry.getKey());
                    if (holder == null || !holder.method_5805()) {
                        return true;
                    }
                    // The cast holds because findLiving only returns entities taken from the
                    // server's player list or its server worlds.
                    class_1297 held = ((class_3218) holder.method_37908()).method_14190(entry.getValue());
                    return !(held instanceof GrabbedBlockEntity block) || block.method_31481();
                }));
    }

    /**
     * While the player holds a block, any press releases it and returns true, whichever slot was
     * pressed. For example, a press on slot 2 with grabSlot 0 still drops the block. With nothing
     * held, only the grab slot tries a pickup.
     */
    public static boolean handleAbilityPress(class_3222 player, int pressedSlot, int grabSlot) {
        GrabbedBlockEntity held = heldBy(player);
        if (held != null) {
            release(player);
            return true;
        }
        if (pressedSlot != grabSlot) {
            return false;
        }
        GrabTier tier = CopiedStrengthAbilityMechanics.grabTierFor(player);
        return tier.canGrabBlocks() && !GrabOwnershipManager.isHolding(player) && tryPickupCrosshair(player, tier);
    }

    /**
     * This checks the map alone, so a stale entry counts as holding until heldBy or the sweep
     * clears it.
     */
    public static boolean isHolding(class_1297 holder) { return holder != null && HELD_BY_HOLDER.containsKey(holder.method_5667()); }
    /**
     * Resolves the entity in the player's server world. The two-argument remove only clears the
     * entry if it still points at this UUID, so a newer pair stored at the same time survives.
     */
    public static GrabbedBlockEntity heldBy(class_1309 player) {
        UUID uuid = HELD_BY_HOLDER.get(player.method_5667());
        if (uuid == null) return null;
        // Outside a server world this returns null and leaves the entry in place.
        if (!(player.method_37908() instanceof class_3218 world)) return null;
        class_1297 entity = world.method_14190(uuid);
        if (entity instanceof GrabbedBlockEntity block && !block.method_31481()) return block;
        HELD_BY_HOLDER.remove(player.method_5667(), uuid);
        return null;
    }

    /**
     * Works like tryPickup, but the target comes from the crosshair within REACH. There is no
     * isHolding check here because handleAbilityPress has already returned if heldBy found a
     * block.
     */
    private static boolean tryPickupCrosshair(class_3222 player, GrabTier tier) {
        class_3218 world = player.method_51469();
        CopiedStrengthAbilityMechanics.GrabCrosshairHit selection =
                CopiedStrengthAbilityMechanics.crosshairTarget(player, REACH, tier);
        if (selection == null || selection.block() == null) return false;
        class_3965 hit = selection.block();
        class_2338 position = hit.method_17777();
        class_2680 state = world.method_8320(position);
        float hardness = state.method_26214(world, position);
        // Hardness is read at the source position before the block is detached, because afterwards
        // the position is empty.
        if (!eligible(player, position, state, hardness, tier)) return false;
        // A null result means removal failed, and detachBlock has already written the NBT back
        // into the block entity.
        DetachedBlock detached = detachBlock(world, position, state);
        if (detached == null) return false;
        GrabbedBlockEntity grabbed = new GrabbedBlockEntity(world, state, player, tier, detached.blockEntityNbt());
        class_243 center = class_243.method_24953(position);
        // The spawn point is the value returned by method_24953, shifted 0.5 down on the y axis.
        grabbed.method_5808(center.field_1352, center.field_1351 - 0.5, center.field_1350, 0.0F, 0.0F);
        // If the entity cannot be spawned, the block and its data go back in place so that nothing
        // is lost.
        if (!world.method_8649(grabbed)) {
            restoreDetachedBlock(world, position, state, detached.blockEntityNbt());
            return false;
        }
        // The pair is recorded only after the spawn succeeds, so a failed pickup leaves no map
        // entry.
        HELD_BY_HOLDER.put(player.method_5667(), grabbed.method_5667());
        class_2498 sounds = state.method_26231();
        // The volume is (v + 1) * 0.5 and the pitch is scaled by 0.8. For example, sound values
        // 1.0 and 1.0 give volume 1.0 and pitch 0.8.
        world.method_8396(null, position, sounds.method_10595(), class_3419.field_15245,
                (sounds.method_10597() + 1.0F) * 0.5F, sounds.method_10599() * 0.8F);
        blockHandPosition(player, grabbed);
        return true;
    }

    /**
     * The general pickup for any living holder at a given position. It rejects null arguments, a
     * non-server world, a holder that already holds a block, and a holder that
     * GrabOwnershipManager reports as grabbed.
     */
    public static boolean tryPickup(class_1309 holder, class_2338 position, GrabTier tier) {
        if (holder == null || position == null || tier == null || !tier.canGrabBlocks()
                || !(holder.method_37908() instanceof class_3218 world)
                || isHolding(holder) || GrabOwnershipManager.isGrabbed(holder)) return false;
        class_2680 state = world.method_8320(position);
        float hardness = state.method_26214(world, position);
        if (!eligible(holder, position, state, hardness, tier)) return false;
        DetachedBlock detached = detachBlock(world, position, state);
        if (detached == null) return false;
        GrabbedBlockEntity grabbed = new GrabbedBlockEntity(world, state, holder, tier, detached.blockEntityNbt());
        class_243 center = class_243.method_24953(position);
        grabbed.method_5808(center.field_1352, center.field_1351 - 0.5, center.field_1350, 0.0F, 0.0F);
        if (!world.method_8649(grabbed)) {
            restoreDetachedBlock(world, position, state, detached.blockEntityNbt());
            return false;
        }
        HELD_BY_HOLDER.put(holder.method_5667(), grabbed.method_5667());
        class_2498 sounds = state.method_26231();
        world.method_8396(null, position, sounds.method_10595(), class_3419.field_15245,
                (sounds.method_10597() + 1.0F) * 0.5F, sounds.method_10599() * 0.8F);
        blockHandPosition(holder, grabbed);
        return true;
    }

    /**
     * Takes the NBT snapshot before the inventory is cleared, so the snapshot keeps the contents
     * while the world copy is emptied. method_11289(null) is applied to class_2621 block entities
     * before the snapshot.
     */
    private static DetachedBlock detachBlock(class_3218 world, class_2338 position, class_2680 state) {
        class_2586 blockEntity = world.method_8321(position);
        if (blockEntity instanceof class_2621 lootable) lootable.method_11289(null);
        class_2487 blockEntityNbt = blockEntity == null ? null : blockEntity.method_38243();
        // Contents travel with the grabbed block's NBT, so the world copy is emptied before removal.
        if (blockEntity instanceof class_1263 inventory) {
            inventory.method_5448();
            blockEntity.method_5431();
        }
        // Success returns a record even when the NBT is null, which is the case when there is no
        // block entity.
        if (world.method_8650(position, false)) return new DetachedBlock(blockEntityNbt);
        // If removal fails, the snapshot is loaded back so the inventory just cleared gets its
        // contents again.
        if (blockEntity != null && blockEntityNbt != null) {
            restoreBlockEntityNbt(world, position, state, blockEntity, blockEntityNbt);
        }
        return null;
    }

    /**
     * Stops without loading NBT if placing the state fails or if there is no data to load.
     */
    private static void restoreDetachedBlock(class_3218 world, class_2338 position, class_2680 state, class_2487 blockEntityNbt) {
        if (!world.method_8652(position, state, 3) || blockEntityNbt == null) return;
        class_2586 restored = world.method_8321(position);
        if (restored != null) restoreBlockEntityNbt(world, position, state, restored, blockEntityNbt);
    }

    /**
     * Works on a copy so the carried NBT is never changed and can be used again. x, y and z are
     * set to the target position, which differs from the source when placeOrDrop uses a
     * neighbouring cell.
     */
    private static void restoreBlockEntityNbt(class_3218 world, class_2338 position, class_2680 state,
                                              class_2586 blockEntity, class_2487 blockEntityNbt) {
        class_2487 nbt = blockEntityNbt.method_10553();
        nbt.method_10569("x", position.method_10263());
        nbt.method_10569("y", position.method_10264());
        nbt.method_10569("z", position.method_10260());
        blockEntity.method_11014(nbt);
        blockEntity.method_5431();
        world.method_8413(position, state, state, 2);
    }

    /**
     * A non-null record means the block was removed, whatever the NBT holds.
     */
    private record DetachedBlock(class_2487 blockEntityNbt) {}

    private static boolean eligible(class_3222 player, class_2338 position, class_2680 state, float hardness, GrabTier tier) {
        return eligible((class_1309) player, position, state, hardness, tier);
    }

    /**
     * Checks in order: a server world, SafeModeManager, the game rule field_19388 for class_1308
     * holders, method_8505 for players, the world border check method_11952, and then the
     * structural test.
     */
    private static boolean eligible(class_1309 holder, class_2338 position, class_2680 state, float hardness, GrabTier tier) {
        if (!(holder.method_37908() instanceof class_3218 world)) return false;
        if (!SafeModeManager.canModifyBlocks(holder)
                || (holder instanceof class_1308 && !world.method_8450().method_8355(class_1928.field_19388))
                || (holder instanceof class_3222 player && !world.method_8505(player, position))
                || !world.method_8621().method_11952(position) || !isStructurallyGrabbable(world, position, state, hardness, tier)) {
            return false;
        }
        return true;
    }

    /**
     * This check has no side effects and is public. Hardness is raised to a floor of 0.25 before
     * it is compared with the tier capacity. For example, hardness 0 counts as 0.25, hardness 1.5
     * passes a capacity of 2.0, and hardness 3.0 fails it. Any negative hardness is rejected
     * outright.
     */
    public static boolean isStructurallyGrabbable(class_1937 world, class_2338 position, class_2680 state,
            float hardness, GrabTier tier) {
        if (world == null || position == null || state == null || tier == null) return false;
        if (state.method_26215() || !state.method_26227().method_15769() || hardness < 0.0F
                || Math.max(0.25F, hardness) > tier.blockHardnessCapacity()) return false;
        class_2248 block = state.method_26204();
        // These block classes, the blocks tagged field_21780 and the listed blocks are never
        // grabbable, whatever their hardness.
        if (block instanceof class_2323 || block instanceof class_2244
                || block instanceof class_2320 || block instanceof class_2665 || block instanceof class_2667
                || state.method_26164(class_3481.field_21780) || block == class_2246.field_10008 || block == class_2246.field_10027
                || block == class_2246.field_10398 || block == class_2246.field_10613
                || block == class_2246.field_10316 || block == class_2246.field_10525 || block == class_2246.field_10395
                || block == class_2246.field_10263 || block == class_2246.field_10465 || block == class_2246.field_16540
                || block == class_2246.field_10499 || block == class_2246.field_9987) {
            return false;
        }
        // A block entity is allowed only if it is a class_1263, whose contents detachBlock moves
        // into the carried NBT.
        class_2586 blockEntity = world.method_8321(position);
        return blockEntity == null || blockEntity instanceof class_1263;
    }

    /**
     * The pair is dropped and the block released when the holder fails method_5805, when the block
     * and holder are in different worlds, when the holder is a silenced player, or when the holder
     * lacks every grab power.
     */
    public static void tickHeld(class_1309 holder, GrabbedBlockEntity block) {
        if (!holder.method_5805() || block.method_37908() != holder.method_37908()
                || (holder instanceof class_3222 playerWithSilence && PowerSilenceManager.isSilenced(playerWithSilence))
                || !hasGrabPower(holder)) {
            HELD_BY_HOLDER.remove(holder.method_5667(), block.method_5667());
            block.release();
            return;
        }
        // Stores the pair again each tick, so an entry removed elsewhere is restored while the
        // block is still held.
        HELD_BY_HOLDER.put(holder.method_5667(), block.method_5667());
        if (block.getHolderId() != holder.method_5628()) block.setHolder(holder);
        double hardness = effectiveHardness(block.getBlockState(), (class_3218) holder.method_37908(), block.method_24515());
        // Weight is hardness divided by capacity, clamped to the range 0 to 1. For example,
        // hardness 1.5 with capacity 6 gives weight 0.25, movement 1 - 0.5 * 0.5 = 0.75, and
        // airControl 1 - 0.25 * 0.08 = 0.98. The holder's horizontal velocity is multiplied by
        // that each tick, with a lowest value of 0.96 at full weight. Vertical velocity is left
        // unchanged.
        double weight = class_3532.method_15350(hardness / block.getTier().blockHardnessCapacity(), 0.0, 1.0);
        double movement = 1.0 - 0.5 * Math.sqrt(weight);
        class_243 velocity = holder.method_18798();
        double airControl = 1.0 - (1.0 - movement) * 0.08;
        holder.method_18800(velocity.field_1352 * airControl, velocity.field_1351, velocity.field_1350 * airControl);
        blockHandPosition(holder, block);
        block.method_5875(true);
        block.field_6017 = 0.0F;
        // Heat follows the reentry intensity while sprint reentry is active. Otherwise it drops by
        // 0.01 per tick until it reaches 0, so a heat of 1.0 fades out in 100 ticks.
        float heat = FlightAerodynamicsManager.isSprintReentryActive(holder) ? FlightAerodynamicsManager.intensity(holder) : 0.0F;
        block.method_20803(0);
        block.setHeat(heat > 0.0F ? heat : Math.max(0.0F, block.getHeat() - 0.01F));
        // Broadcasts on every other tick, going by the parity of field_6012.
        if (block.field_6012 % 2 == 0) {
            FlightAerodynamicsNetworking.broadcast(block, block.getHeat(), holder.method_18798());
        }
        // Cooking moves forward only with heat that is coming in now, not with heat that is
        // fading.
        if (heat > 0.0F) {
            block.setCookingProgress(block.getCookingProgress() + heat);
            if (block.getCookingProgress() >= COOKING_WEIGHTED_TICKS) cook(holder, block);
        }
    }

    private static void blockHandPosition(class_1309 holder, GrabbedBlockEntity block) {
        // Uses the partial-tick value 1.0, moves the block there, and sends the same position to
        // clients.
        class_243 desired = GrabHoldGeometry.position(holder, block, 1.0F);
        block.moveHeldTo(desired);
        GrabPositionNetworking.broadcastHeldPosition(holder, block, desired);
    }

    /**
     * Having any one of these powers is enough. Having none of them makes tickHeld drop the block.
     */
    private static boolean hasGrabPower(class_1309 player) {
        return PowerAbilityAccess.has(player, ModPowers.LASER_EYES) || PowerAbilityAccess.has(player, ModPowers.HEAT_VISION)
                || PowerAbilityAccess.has(player, ModPowers.SUPER_STRENGTH) || PowerAbilityAccess.has(player, ModPowers.SUPER_SPEED)
                || PowerAbilityAccess.has(player, ModPowers.STORMFRONT) || PowerAbilityAccess.has(player, ModPowers.BLACK_NOIR)
                || PowerAbilityAccess.has(player, ModPowers.SOLDIER_BOY)
                || PowerAbilityAccess.has(player, ModPowers.BOMBSIGHT)
                || PowerAbilityAccess.has(player, ModPowers.STARLIGHT)
                || PowerAbilityAccess.has(player, ModPowers.JETSTREAK)
                || PowerAbilityAccess.has(player, ModPowers.FIRECRACKER)
                || PowerAbilityAccess.has(player, ModPowers.GOLDEN_BOY)
                || PowerAbilityAccess.has(player, ModPowers.SIXSEVEN);
    }

    public static boolean throwHeld(class_1309 holder) {
        // A null holder is given field_1353, but the two-argument overload then returns false
        // anyway.
        return throwHeld(holder, holder == null ? class_243.field_1353 : holder.method_5828(1.0F));
    }

    public static boolean throwHeld(class_1309 holder, class_243 channeledDirection) {
        if (holder == null) return false;
        GrabbedBlockEntity block = heldBy(holder);
        if (block == null) return false;
        // The pair is removed before launch, so isHolding is false once the block is in flight.
        HELD_BY_HOLDER.remove(holder.method_5667());
        double hardness = effectiveHardness(block.getBlockState(), (class_3218) holder.method_37908(), block.method_24515());
        double weight = class_3532.method_15350(hardness / block.getTier().blockHardnessCapacity(), 0.0, 1.0);
        // For example, weight 0.25 gives an inertia of 1 - 0.55 * 0.5 = 0.725. Weight 1.0 gives
        // 0.45.
        double inertia = Math.max(0.45, 1.0 - 0.55 * Math.sqrt(weight));
        GrabThrowMechanics.Launch launch = GrabThrowMechanics.capture(holder, block.getTier(), inertia, channeledDirection);
        // Riders are collected before launch, using the block's box where it is now.
        List<class_1309> riders = standingRiders(holder, block);
        VanillaAbilitySoundscape.grabThrow((class_3218) holder.method_37908(), block.method_5829().method_1005());
        block.launch(holder, launch, riders);
        for (class_1309 rider : riders) {
            // Each rider gets the launch velocity plus 0.08 upward.
            rider.method_18799(launch.velocity().method_1031(0.0, 0.08, 0.0));
            rider.field_6037 = true;
            rider.field_6017 = 0.0F;
        }
        GrabThrowMechanics.playRelease(holder, block, block.getTier(), launch.direction());
        return true;
    }

    /**
     * Lets a second entity take over a block that is already thrown. The tier is always set to
     * LEVEL_3 and the inertia is worked out again for it. A null direction, or one whose squared
     * length is below 1e-8, falls back to the new thrower's method_5828. No riders are carried.
     */
    public static void redirectThrown(GrabbedBlockEntity block, class_1309 newThrower, class_243 channeledDirection) {
        if (block == null || newThrower == null || !block.isThrown() || block.method_31481()
                || !(block.method_37908() instanceof class_3218 world) || newThrower.method_37908() != world) return;
        class_243 direction = channeledDirection == null || channeledDirection.method_1027() < 1.0E-8
                ? newThrower.method_5828(1.0F) : channeledDirection.method_1029();
        GrabTier newTier = GrabTier.LEVEL_3;
        double hardness = effectiveHardness(block.getBlockState(), world, block.method_24515());
        double weight = class_3532.method_15350(hardness / newTier.blockHardnessCapacity(), 0.0, 1.0);
        double inertia = Math.max(0.45, 1.0 - 0.55 * Math.sqrt(weight));
        block.setTier(newTier);
        block.launch(newThrower, GrabThrowMechanics.capture(newThrower, newTier, inertia, direction), List.of());
        VanillaAbilitySoundscape.grabThrow(world, block.method_5829().method_1005());
    }

    /**
     * Widens the search box by 0.08, 0.30 and 0.08 and raises it by 0.18, then excludes the
     * holder, entities failing method_5805, and those with field_5960 set.
     */
    private static List<class_1309> standingRiders(class_1309 holder, GrabbedBlockEntity block) {
        class_238 platform = block.method_5829();
        return ((class_3218) holder.method_37908()).method_8390(class_1309.class,
                platform.method_1009(0.08, 0.30, 0.08).method_989(0.0, 0.18, 0.0),
                candidate -> candidate != holder && candidate.method_5805() && !candidate.field_5960
                        && isStandingOn(platform, candidate.method_5829()));
    }
    /**
     * The rider's field_1322 must lie between 0.16 below and 0.22 above the platform's field_1325,
     * and the boxes must overlap strictly on the other two axes. For example, with a platform
     * value of 65.0, a rider at 64.9 passes and one at 65.3 fails.
     */
    static boolean isStandingOn(class_238 platform, class_238 rider) {
        return rider.field_1322 >= platform.field_1325 - 0.16 && rider.field_1322 <= platform.field_1325 + 0.22
                && rider.field_1320 > platform.field_1323 && rider.field_1323 < platform.field_1320
                && rider.field_1324 > platform.field_1321 && rider.field_1321 < platform.field_1324;
    }

    /**
     * The entry is removed even when heldBy found nothing, so a stale pair is always cleared.
     */
    public static void release(class_1309 holder) {
        GrabbedBlockEntity block = heldBy(holder);
        HELD_BY_HOLDER.remove(holder.method_5667());
        if (block != null) block.release();
    }

    /**
     * Only a thrown block in a server world that has not been removed hits anything. The position,
     * thrower and reentry intensity are read before block.release.
     */
    public static void impact(GrabbedBlockEntity block, class_243 velocity) {
        if (!(block.method_37908() instanceof class_3218 world) || !block.isThrown() || block.method_31481()) return;
        class_243 impactPosition = block.method_5829().method_1005();
        class_1309 thrower = block.getThrower();
        float reentryIntensity = block.getReentryIntensity();
        block.release();
        // The ratio is speed divided by the configured throw speed for the tier, clamped to the
        // range 0 to 1.5, with a floor of 0.1 on the divisor. For example, speed 1.2 against 1.5
        // gives 0.8.
        double ratio = class_3532.method_15350(velocity.method_1033() / Math.max(0.1, LaserConfig.current().grabThrowHorizontal
                * block.getTier().throwForceMultiplier()), 0.0, 1.5);
        double hardness = effectiveHardness(block.getBlockState(), world, block.method_24515());
        float impactDamageCap = block.getTier() == GrabTier.LEVEL_2 ? 30.0F : 80.0F;
        // For example, with collisionDamage 20, ratio 0.8 and hardness 1.5, the damage is 20 * 0.8
        // * (0.75 + 0.5 * 1.225), about 21.8. That is under both caps, 30 for LEVEL_2 and 80
        // otherwise.
        float damage = (float) Math.min(
                impactDamageCap,
                block.getTier().collisionDamage() * ratio * (0.75 + 0.5 * Math.sqrt(hardness)));
        // The damage area grows by 0.7 + ratio on each side.
        class_238 area = block.method_5829().method_1014(0.7 + ratio);
        for (class_1309 target : world.method_8390(class_1309.class, area,
                candidate -> candidate.method_5805() && candidate != thrower)) {
            class_1282 source = thrower == null ? world.method_48963().method_48798(block)
                    : thrower instanceof class_1657 player ? world.method_48963().method_48802(player)
                    : world.method_48963().method_48812(thrower);
            target.method_5643(source, damage);
            // Pushes the target away from the block with a strength of 0.7 * ratio. The vertical
            // part gets 0.25 added and is never below 0.2.
            class_243 push = target.method_19538().method_1020(block.method_19538()).method_1029().method_1021(0.7 * ratio);
            target.method_5762(push.field_1352, Math.max(0.2, push.field_1351 + 0.25), push.field_1350);
            target.field_6037 = true;
        }
        CopiedStrengthAbilityMechanics.playGrabImpactEffects(world, thrower, impactPosition, 0.7 + ratio, block.getTier());
        if (thrower != null) breakTerrain(world, thrower, block, hardness, ratio);
        // With ratio 0.8 the limit is 0.48 for LEVEL_2 and 3.2 otherwise. A block of hardness 1.5
        // therefore shatters at the higher tiers, but at LEVEL_2 it bounces with 18% of its
        // velocity. Blocks of hardness 0.6 or less, or tagged field_15490, always shatter.
        double collisionLimit = block.getTier() == GrabTier.LEVEL_2
                ? 0.75 * ratio * ratio : 5.0 * ratio * ratio;
        boolean fragile = hardness <= 0.6 || block.getBlockState().method_26164(class_3481.field_15490);
        if (fragile || hardness <= collisionLimit) {
            shatter(block, thrower);
        } else {
            block.method_18799(velocity.method_1021(0.18));
            block.field_6007 = true;
        }
        // The explosion uses the intensity captured before release.
        if (thrower != null && reentryIntensity > 0.0F) {
            FlightAerodynamicsManager.createReentrySlamExplosion(thrower, impactPosition, reentryIntensity);
        }
    }

    /**
     * Breaks blocks in the 3x3x3 cube around the projectile, up to a hardness limit and within a
     * strength budget. Blocks that have a block entity, have negative hardness, or that a player
     * thrower may not modify are skipped.
     */
    private static void breakTerrain(class_3218 world, class_1309 thrower, GrabbedBlockEntity projectile,
                                     double sourceHardness, double velocityRatio) {
        if (!SafeModeManager.canModifyBlocks(thrower)
                || (thrower instanceof class_1308 && !world.method_8450().method_8355(class_1928.field_19388))) return;
        double fraction = projectile.getTier() == GrabTier.LEVEL_2 ? 1.5 : 3.0;
        // For example, a non-LEVEL_2 tier with hardness 1.5 and ratio 1.0 gives min(capacity, 4.5)
        // as the limit. If the capacity is at least 4.5, the budget is 18, which covers twelve
        // blocks of hardness 1.5.
        double limit = Math.min(projectile.getTier().blockHardnessCapacity(),
                sourceHardness * fraction * velocityRatio * velocityRatio);
        double strengthBudget = limit * 4.0;
        class_2338 origin = projectile.method_24515();
        for (class_2338 position : class_2338.method_10097(origin.method_10069(-1, -1, -1), origin.method_10069(1, 1, 1))) {
            class_2680 state = world.method_8320(position);
            float hardness = state.method_26214(world, position);
            if (strengthBudget <= 0.0 || state.method_26215() || hardness < 0 || hardness > limit
                    || world.method_8321(position) != null
                    || (thrower instanceof class_3222 player && !world.method_8505(player, position))) continue;
            world.method_8651(position, true, thrower);
            // The budget is checked before each block, so the last block broken can push it below
            // zero.
            strengthBudget -= Math.max(0.25, hardness);
        }
    }

    /**
     * Returns false for sources tagged field_42246 and for amounts that are not finite or not
     * positive. Otherwise it adds amount divided by max(1, 6 * hardness). For example, at hardness
     * 1.5 each 3 damage adds one third, so three hits shatter the block. The crack stage is
     * floor(progress * 10), clamped to the range 0 to 9.
     */
    public static boolean damage(GrabbedBlockEntity block, class_1282 source, float amount) {
        if (!(block.method_37908() instanceof class_3218 world)) return false;
        if (source.method_48789(class_8103.field_42246) || !Float.isFinite(amount) || amount <= 0.0F) return false;
        float hardness = (float) effectiveHardness(block.getBlockState(), world, block.method_24515());
        float increment = amount / Math.max(1.0F, hardness * 6.0F);
        float progress = BREAK_PROGRESS.merge(block.method_5667(), increment, Float::sum);
        world.method_8517(block.method_5628(), block.method_24515(),
                class_3532.method_15340((int) (progress * 10.0F), 0, 9));
        if (progress >= 1.0F) {
            // Only a class_3222 attacker is passed on as the breaker; any other source shatters
            // with none.
            class_1657 player = source.method_5529() instanceof class_1657 attacker ? attacker : null;
            shatter(block, player instanceof class_3222 serverPlayer ? serverPlayer : null);
        }
        return true;
    }

    public static void applyBeamDamage(GrabbedBlockEntity block, class_1309 owner, float damage) {
        // Damage below 1.0 is raised to 1.0, and the source is built from the owner.
        damage(block, owner.method_48923().method_48812(owner), Math.max(1.0F, damage));
    }

    private static void cook(class_1309 holder, GrabbedBlockEntity block) {
        class_3218 world = (class_3218) holder.method_37908();
        class_2680 state = block.getBlockState();
        // A state for which method_50011 is true is discarded with a sound, and the pair is
        // cleared.
        if (state.method_50011()) {
            block.method_31472();
            HELD_BY_HOLDER.remove(holder.method_5667());
            world.method_8396(null, block.method_24515(), class_3417.field_15102,
                    class_3419.field_15245, 1.0F, 0.8F);
            return;
        }
        class_1799 input = new class_1799(state.method_26204().method_8389());
        // A block with no item form cannot be cooked, so its progress is reset to start again from
        // zero.
        if (input.method_7960()) {
            block.setCookingProgress(0.0F);
            return;
        }
        // Looks up a recipe of type field_17546 with the block's item as its only input. When none
        // matches, the progress is reset and the block stays as it is.
        Optional<class_3861> recipe = world.method_8433()
                .method_8132(class_3956.field_17546, new class_1277(input), world);
        if (recipe.isEmpty()) {
            block.setCookingProgress(0.0F);
            return;
        }
        class_1799 result = recipe.get().method_8110(world.method_30349()).method_7972();
        // A block result replaces the carried state in place. If the new state is harder than the
        // tier's capacity, the holder lets go of it.
        if (result.method_7909() instanceof class_1747 blockItem) {
            class_2680 cooked = blockItem.method_7711().method_9564();
            block.setBlockState(cooked);
            block.setCookingProgress(0.0F);
            if (effectiveHardness(cooked, world, block.method_24515()) > block.getTier().blockHardnessCapacity()) {
                release(holder);
            }
        } else {
            // If the holder is not a player or the inventory will not take the item, it drops as
            // an item entity at the holder's position. The grabbed block is then removed.
            if (!(holder instanceof class_1657 player && player.method_31548().method_7394(result))) {
                world.method_8649(new class_1542(world, holder.method_23317(), holder.method_23318(), holder.method_23321(), result));
            }
            block.method_31472();
            HELD_BY_HOLDER.remove(holder.method_5667());
        }
    }

    /**
     * Drops use a block entity rebuilt from the carried NBT. A container's contents are scattered
     * first, as when it breaks in place; a shulker box keeps them in its dropped item instead.
     * With no breaker, an empty stack is used as the tool.
     */
    private static void shatter(GrabbedBlockEntity block, class_1309 breaker) {
        // Returning when the block is already removed stops a second shatter from dropping loot
        // twice.
        if (!(block.method_37908() instanceof class_3218 world) || block.method_31481()) return;
        BREAK_PROGRESS.remove(block.method_5667());
        class_2586 lootEntity = block.getBlockEntityNbt() == null ? null : class_2586
                .method_11005(block.method_24515(), block.getBlockState(), block.getBlockEntityNbt());
        if (lootEntity instanceof class_1263 inventory && !(lootEntity instanceof class_2627)) class_1264.method_5451(world, block.method_24515(), inventory);
        class_2248.method_9511(block.getBlockState(), world, block.method_24515(), lootEntity, breaker,
                breaker == null ? class_1799.field_8037 : breaker.method_6047());
        // Uses world event 2001 with the block state's raw id.
        world.method_20290(2001, block.method_24515(), class_2248.method_9507(block.getBlockState()));
        block.method_31472();
    }

    /**
     * Tries the current cell first, then the six neighbours in the listed order. It uses the first
     * one that is inside the border, passes method_45474, and accepts the state. If none does, the
     * block shatters with no breaker.
     */
    public static void placeOrDrop(GrabbedBlockEntity block) {
        if (!(block.method_37908() instanceof class_3218 world) || block.method_31481()) return;
        class_2338 origin = block.method_24515();
        List<class_2338> candidates = List.of(origin, origin.method_10074(), origin.method_10095(), origin.method_10072(),
                origin.method_10078(), origin.method_10067(), origin.method_10084());
        for (class_2338 position : candidates) {
            if (world.method_8621().method_11952(position) && world.method_8320(position).method_45474()
                    && world.method_8652(position, block.getBlockState(), 3)) {
                class_2586 restored = world.method_8321(position);
                if (restored != null && block.getBlockEntityNbt() != null) {
                    restoreBlockEntityNbt(world, position, block.getBlockState(), restored, block.getBlockEntityNbt());
                }
                block.method_31472();
                return;
            }
        }
        shatter(block, null);
    }

    private static double effectiveHardness(class_2680 state, class_3218 world, class_2338 position) {
        // Raises hardness to a floor of 0.25, so a block of hardness 0 still adds weight, damage
        // and terrain breaking.
        return Math.max(0.25, state.method_26214(world, position));
    }

    /**
     * Looks in the player list first, then scans each server world and returns the first
     * class_1309 found with this UUID.
     */
    private static class_1309 findLiving(MinecraftServer server, UUID uuid) {
        if (server == null || uuid == null) return null;
        class_3222 player = server.method_3760().method_14602(uuid);
        if (player != null) return player;
        for (class_3218 world : server.method_3738()) {
            class_1297 entity = world.method_14190(uuid);
            if (entity instanceof class_1309 living) return living;
        }
        return null;
    }

}
