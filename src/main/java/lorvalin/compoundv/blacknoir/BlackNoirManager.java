/*
 * Runs a power with a QUIET and a COMBAT mode for server players and for mobs, keeping one mutable
 * BlackNoirState per entity UUID in two concurrent maps. Players are driven by tick(player), by
 * input methods such as switchMode, setSwordBlocking, setClimbInput and requestDodge, and by the
 * Fabric event hooks set up in register. Mobs are driven by a PowerCaster through canStart, start,
 * tick, idleTick and stop, with mobAction marking which cast is running. The damage hooks read the
 * same state to dodge, sword-block with accumulating block pressure, and add sneakstrike or
 * counter bonuses. Attacks and hits push entities out of quiet mode into combat with a lock, and
 * state changes are sent to clients through BlackNoirNetworking.
 */
package lorvalin.compoundv.blacknoir;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.caster.PowerCaster;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1676;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1819;
import net.minecraft.class_1829;
import net.minecraft.class_2168;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_7471;
import net.minecraft.class_8103;
import net.minecraft.class_8110;

public final class BlackNoirManager {
   /**
    * Fixed ID of the combat speed modifier. applyCombatAttributes removes it by this ID before
    * adding it again, and removeCombatAttributes removes it the same way, so repeated calls
    * replace the modifier instead of stacking it.
    */
   private static final UUID COMBAT_SPEED_MODIFIER_ID = UUID.fromString("6af7e510-22e0-40a2-9d97-535fe78c0ee3");
   private static final String COMBAT_SPEED_MODIFIER_NAME = "Compound V Black Noir combat speed";
   /**
    * Text sent in place of the real chat or command message of a speaker who has the power.
    */
   private static final String MASKED_CHAT = "...";
   /**
    * Set when accumulated block pressure reaches the block capacity. While it is above zero, sword
    * blocking is refused. At the 20 ticks per second that switchMode's rounding assumes, 60 ticks
    * is three seconds.
    */
   private static final int SWORD_BLOCK_BREAK_COOLDOWN_TICKS = 60;
   /**
    * Shared by startDodge, which sets dodgeTicks to it, and by mobActionDuration, which ends a mob
    * DODGE action at this action age.
    */
   private static final int DODGE_DURATION_TICKS = 6;
   /**
    * Player state, created lazily by state(). isQuiet, stop, clearDodge and isSwordBlocking read
    * it with get, so they never create an entry.
    */
   private static final Map<UUID, BlackNoirState> STATES = new ConcurrentHashMap<>();
   /**
    * Mob state, kept apart from player state. mobState fills it, and removeMob or the disconnect
    * handler empties it.
    */
   private static final Map<UUID, BlackNoirState> MOB_STATES = new ConcurrentHashMap<>();
   /**
    * Nesting counter for quiet actions, separate for each thread and starting at zero.
    */
   private static final ThreadLocal<Integer> QUIET_ACTION_DEPTH = ThreadLocal.withInitial(() -> 0);
   // Set while a masked message is being re-sent so the handlers let it through.
   private static boolean rebroadcastingMaskedMessage;
   private BlackNoirManager() {
   }

   /**
    * Each call adds these listeners again. On disconnect, the UUID is dropped from both maps. A
    * world change clears dodge timers. Melee attacks, projectiles and combat item use force combat
    * unless the player has the quiet-attack trait. Chat and command messages are masked.
    */
   public static void register() {
      ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
         STATES.remove(handler.field_14140.method_5667());
         MOB_STATES.remove(handler.field_14140.method_5667());
      });
      ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> {
         clearDodge(player);
      });
      AttackEntityCallback.EVENT.register((AttackEntityCallback)((player, world, hand, target, hitResult) -> {
         if (!world.method_8608() && player instanceof class_3222 serverPlayer && hasPower(serverPlayer)) {
            BlackNoirManager.BlackNoirState state = state(serverPlayer);
            boolean quiet = isQuiet(serverPlayer);
            // Records that the swing began while quiet. forceCombat below switches the mode to
            // COMBAT before damage is computed. modifyOutgoingDamage treats
            // pendingSneakstrikeTicks above zero like quiet mode, so the sneakstrike still
            // applies. tick(player) counts this window down over two calls.
            if (quiet) {
               state.pendingSneakstrikeTicks = 2;
            }

            boolean maintainQuiet = attacksStayQuiet(serverPlayer);
            if (!maintainQuiet) {
               // The lock is taken only when the attack came from quiet mode. An attack already
               // made in combat switches the mode without extending any lock.
               forceCombat(serverPlayer, quiet, true);
            }
         }

         return class_1269.field_5811;
      }));
      UseItemCallback.EVENT.register((UseItemCallback)((player, world, hand) -> {
         if (!world.method_8608() && player instanceof class_3222 serverPlayer && hasPower(serverPlayer)) {
            class_1799 stack = player.method_5998(hand);
            // Only stacks whose item is a class_1819 count as combat use. Using any other item
            // leaves the mode unchanged.
            if (isCombatUse(stack)) {
               boolean maintainQuiet = attacksStayQuiet(serverPlayer);
               if (!maintainQuiet) {
                  forceCombat(serverPlayer, false, true);
               }
            }
         }

         return class_1271.method_22430(player.method_5998(hand));
      }));
      ServerMessageEvents.ALLOW_CHAT_MESSAGE.register(BlackNoirManager::maskChatMessage);
      ServerMessageEvents.ALLOW_COMMAND_MESSAGE.register(BlackNoirManager::maskCommandMessage);
   }

   /**
    * Needs a live caster, a non-null cast and a mob with the power. BLOCK also needs an open
    * reactive window, which only beginReactiveMobDefense and onSuccessfulSwordBlock open. CLIMB
    * needs the stuck count of at least 10, which only idleTick builds through
    * updateStuckBelowTarget.
    */
   public static boolean canStart(PowerCaster caster, BlackNoirManager.MobCast cast) {
      if (caster != null && cast != null && caster.alive() && caster.entity() instanceof class_1308 mob && hasPower(mob)) {
         BlackNoirManager.BlackNoirState state = mobState(mob);

         return switch (cast) {
            case COMBAT -> true;
            // A dodge needs the method_24828 check to pass, a cooldown at zero and no dodge
            // already in progress.
            case DODGE -> mob.method_24828() && state.dodgeCooldownTicks <= 0 && state.dodgeTicks <= 0;
            case BLOCK -> state.blocking && state.reactiveBlockTicks > 0 && isHoldingSword(mob) && state.swordBlockCooldownTicks <= 0;
            case CLIMB -> BlackNoirConfig.current().canWallClimb && isGenuinelyStuckBelowTarget(mob, caster.lockedTarget());
         };
      }
      return false;
   }

   /**
    * Stores the cast in mobAction, which tick, idleTick and prepareMobMelee consult until stop
    * clears it. It then applies or removes combat attributes for the resulting mode and
    * broadcasts.
    */
   public static boolean start(PowerCaster caster, BlackNoirManager.MobCast cast) {
      if (!canStart(caster, cast)) {
         return false;
      }
      class_1308 mob = (class_1308)caster.entity();
      BlackNoirManager.BlackNoirState state = mobState(mob);
      state.mobAction = cast;
      switch (cast) {
         case COMBAT -> state.mode = BlackNoirMode.COMBAT;
         // Passes true so the automatic dodge cooldown is applied. Player-requested dodges pass
         // false.
         case DODGE -> startDodge(mob, state, dodgeDirection(mob, caster.lockedTarget()), true);
         case BLOCK -> {
            state.blocking = true;
            state.reactiveBlockTicks = Math.max(state.reactiveBlockTicks, BlackNoirConfig.current().reactiveBlockWindowTicks);
         }
         case CLIMB -> {
            // Mobs send no climb input, so this sets QUIET and fakes forward input without
            // sneaking. That lets isWallClimbing and tickQuietMovement treat the mob like a
            // climbing player.
            state.mode = BlackNoirMode.QUIET;
            state.climbForward = true;
            state.climbSneaking = false;
         }
      }
      applyCombatAttributes(mob, state.mode == BlackNoirMode.COMBAT);
      broadcastMobState(mob, state);
      return true;
   }

   /**
    * Returns true to keep the action running. Timers are decremented here while an action is set.
    * DODGE ends once dodgeTicks reaches zero, BLOCK ends when the sword is gone or on cooldown,
    * and CLIMB ends when the mob is no longer stuck or no wall is ahead. Otherwise the action runs
    * until actionAge reaches mobActionDuration. For example, COMBAT at age 19 returns true and at
    * age 20 returns false.
    */
   public static boolean tick(PowerCaster caster, int actionAge) {
      if (caster != null && caster.entity() instanceof class_1308 mob && caster.alive()) {
         BlackNoirManager.BlackNoirState state = mobState(mob);
         decrementTimers(state);
         if (state.mobAction == BlackNoirManager.MobCast.DODGE && state.dodgeTicks <= 0) {
            return false;
         }
         if (state.mobAction == BlackNoirManager.MobCast.BLOCK) {
            // Recomputed each tick so that losing the sword, or a guard break setting the
            // cooldown, ends the block action on the next check.
            state.blocking = isHoldingSword(mob) && state.swordBlockCooldownTicks <= 0;
            if (!state.blocking) {
               return false;
            }
         }
         if (state.mobAction == BlackNoirManager.MobCast.CLIMB) {
            if (!isGenuinelyStuckBelowTarget(mob, mob.method_5968()) || !touchesWallInLookDirection(mob)) {
               return false;
            }
            tickQuietMovement(mob, state);
         }
         if (state.mobAction == null && state.mode == BlackNoirMode.QUIET) {
            mob.method_5660(true);
         }
         applyCombatAttributes(mob, state.mode == BlackNoirMode.COMBAT);
         broadcastMobState(mob, state);
         return actionAge < mobActionDuration(state.mobAction);
      }
      return false;
   }

   public static boolean isActive(PowerCaster caster) {
      return caster != null && caster.entity() instanceof class_1308 mob && mobState(mob).mobAction != null;
   }

   /**
    * Snapshots mode, blocking and both cooldowns so it broadcasts only on a change. The first call
    * always broadcasts, because mobStateBroadcasted starts false.
    */
   public static void idleTick(PowerCaster caster) {
      if (caster != null && caster.entity() instanceof class_1308 mob && caster.alive()) {
         BlackNoirManager.BlackNoirState state = mobState(mob);
         BlackNoirMode previousMode = state.mode;
         boolean previousBlocking = state.blocking;
         int previousDodgeCooldown = state.dodgeCooldownTicks;
         int previousBlockCooldown = state.swordBlockCooldownTicks;
         // While an action is set, tick(caster, age) does the decrement. Skipping it here avoids
         // counting twice if both run in one tick.
         if (state.mobAction == null) {
            decrementTimers(state);
         }
         updateStuckBelowTarget(mob, state, mob.method_5968());
         // When the lock expires, an idle mob returns to QUIET. For example, a lock of 1 is
         // decremented to 0 above, and the mode flips in the same call.
         if (state.mobAction == null && state.combatLockTicks <= 0 && state.mode == BlackNoirMode.COMBAT) {
            state.mode = BlackNoirMode.QUIET;
         }
         mob.method_5660(state.mobAction == null && state.mode == BlackNoirMode.QUIET);
         applyCombatAttributes(mob, state.mode == BlackNoirMode.COMBAT);
         boolean changed = previousMode != state.mode || previousBlocking != state.blocking
            || previousDodgeCooldown != state.dodgeCooldownTicks || previousBlockCooldown != state.swordBlockCooldownTicks;
         if (changed || !state.mobStateBroadcasted) {
            broadcastMobState(mob, state);
            state.mobStateBroadcasted = true;
         }
      }
   }

   /**
    * Sets the mob's method_5660 flag from the same rule idleTick uses: no action running and the
    * mob quiet.
    */
   public static void prepareMobMelee(class_1308 mob) {
      if (mob != null && hasPower(mob)) {
         BlackNoirManager.BlackNoirState state = mobState(mob);
         mob.method_5660(state.mobAction == null && isQuietEntity(mob));
      }
   }

   public static void removeMob(class_1308 mob) {
      if (mob != null) {
         MOB_STATES.remove(mob.method_5667());
      }
   }

   /**
    * Clears every action field. The mode falls back to COMBAT only while a combat lock remains,
    * and to QUIET otherwise.
    */
   public static void stop(PowerCaster caster) {
      if (caster != null && caster.entity() instanceof class_1308 mob) {
         BlackNoirManager.BlackNoirState state = mobState(mob);
         state.mobAction = null;
         state.blocking = false;
         resetBlockPressure(state);
         state.dodgeTicks = 0;
         state.reactiveBlockTicks = 0;
         state.climbForward = false;
         state.climbSneaking = false;
         state.mode = state.combatLockTicks > 0 ? BlackNoirMode.COMBAT : BlackNoirMode.QUIET;
         mob.method_5660(state.mode == BlackNoirMode.QUIET);
         applyCombatAttributes(mob, state.mode == BlackNoirMode.COMBAT);
         broadcastMobState(mob, state);
      }
   }

   /**
    * Each counter stops at zero. When the reactive window runs out, blocking ends, pressure resets
    * and the block cooldown becomes at least reactiveBlockCooldownTicks. For example,
    * reactiveBlockTicks of 1 drops to 0 in this call and triggers that cooldown at once.
    */
   private static void decrementTimers(BlackNoirManager.BlackNoirState state) {
      if (state.combatLockTicks > 0) {
         state.combatLockTicks--;
      }
      if (state.dodgeCooldownTicks > 0) {
         state.dodgeCooldownTicks--;
      }
      if (state.dodgeTicks > 0) {
         state.dodgeTicks--;
      }
      if (state.swordBlockCooldownTicks > 0) {
         state.swordBlockCooldownTicks--;
      }
      if (state.pendingSneakstrikeTicks > 0) {
         state.pendingSneakstrikeTicks--;
      }
      if (state.reactiveBlockTicks > 0) {
         state.reactiveBlockTicks--;
         if (state.reactiveBlockTicks <= 0) {
            state.blocking = false;
            resetBlockPressure(state);
            state.swordBlockCooldownTicks = Math.max(state.swordBlockCooldownTicks, BlackNoirConfig.current().reactiveBlockCooldownTicks);
         }
      }
   }

   /**
    * Lengths in actionAge units, compared in tick. COMBAT and BLOCK both fall to the default of
    * 20.
    */
   private static int mobActionDuration(BlackNoirManager.MobCast cast) {
      return switch (cast) {
         case DODGE -> DODGE_DURATION_TICKS;
         case CLIMB -> 40;
         default -> 20;
      };
   }

   private static BlackNoirDodgeDirection dodgeDirection(class_1308 mob) {
      return dodgeDirection(mob, mob.method_5968());
   }

   /**
    * Uses the sign of the dot product between the unit vector to the target and the mob's unit
    * horizontal look. A target in front (positive) gives LEFT; a target behind or exactly to the
    * side gives RIGHT. For example, a target straight ahead gives 1, so LEFT. A missing target or
    * a zero-length vector also gives LEFT.
    */
   private static BlackNoirDodgeDirection dodgeDirection(class_1308 mob, class_1309 target) {
      if (target == null) {
         return BlackNoirDodgeDirection.LEFT;
      }
      class_243 direction = target.method_19538().method_1020(mob.method_19538());
      class_243 forward = new class_243(mob.method_5828(1.0F).field_1352, 0.0D, mob.method_5828(1.0F).field_1350);
      if (direction.method_1027() < 0.00001D || forward.method_1027() < 0.00001D) {
         return BlackNoirDodgeDirection.LEFT;
      }
      return direction.method_1029().method_1026(forward.method_1029()) > 0.0D ? BlackNoirDodgeDirection.LEFT : BlackNoirDodgeDirection.RIGHT;
   }

   /**
    * Compares against the perpendicular (-z, 0, x) of the horizontal look, so the target's side
    * decides; zero or positive gives LEFT. For example, a look of (1,0,0) gives (0,0,1), and a
    * target offset of (0,0,5) gives a dot of 1, so LEFT.
    */
   private static BlackNoirDodgeDirection dodgeDirection(class_1309 defender, class_1309 target) {
      if (defender == null || target == null) {
         return BlackNoirDodgeDirection.LEFT;
      }
      class_243 direction = target.method_19538().method_1020(defender.method_19538());
      class_243 forward = new class_243(defender.method_5828(1.0F).field_1352, 0.0D, defender.method_5828(1.0F).field_1350);
      if (direction.method_1027() < 0.00001D || forward.method_1027() < 0.00001D) {
         return BlackNoirDodgeDirection.LEFT;
      }
      class_243 right = new class_243(-forward.field_1350, 0.0D, forward.field_1352).method_1029();
      return direction.method_1029().method_1026(right) >= 0.0D ? BlackNoirDodgeDirection.LEFT : BlackNoirDodgeDirection.RIGHT;
   }

   /**
    * The quiet flag is computed fresh from isQuietEntity, not taken from the caller.
    */
   private static void broadcastMobState(class_1309 caster, BlackNoirManager.BlackNoirState state) {
      BlackNoirNetworking.broadcastMobState(caster, state.mode, isQuietEntity(caster), state.blocking, state.combatLockTicks,
         state.dodgeCooldownTicks, state.swordBlockCooldownTicks);
   }

   /**
    * Players send the quiet flag the caller passes. Other entities fall back to the mob broadcast,
    * which ignores that flag.
    */
   private static void broadcastState(class_1309 caster, BlackNoirManager.BlackNoirState state, boolean quiet) {
      if (caster instanceof class_3222 player) {
         BlackNoirNetworking.broadcastState(player, state.mode, quiet, state.blocking, state.combatLockTicks, state.dodgeCooldownTicks, state.swordBlockCooldownTicks);
      } else {
         broadcastMobState(caster, state);
      }
   }

   private static void broadcastDodge(class_1309 caster, BlackNoirDodgeDirection direction) {
      if (caster instanceof class_3222 player) {
         BlackNoirNetworking.broadcastDodge(player, direction);
      } else {
         BlackNoirNetworking.broadcastMobDodge(caster, direction);
      }
   }

   /**
    * If the player can no longer use the power, stop resets the state and nothing else runs.
    * Unlike the mob path, reactiveBlockTicks is not counted down here. The broadcast derives
    * blocking from isSwordBlocking rather than the raw flag.
    */
   public static void tick(class_3222 player) {
      BlackNoirManager.BlackNoirState state = state(player);
      if (!canUse(player)) {
         stop(player);
         return;
      }
      if (state.combatLockTicks > 0) {
         state.combatLockTicks--;
      }
      if (state.dodgeCooldownTicks > 0) {
         state.dodgeCooldownTicks--;
      }
      if (state.dodgeTicks > 0) {
         state.dodgeTicks--;
      }
      if (state.swordBlockCooldownTicks > 0) {
         state.swordBlockCooldownTicks--;
      }
      if (state.pendingSneakstrikeTicks > 0) {
         state.pendingSneakstrikeTicks--;
      }
      // A lock forces COMBAT. Nothing in this method returns a player to QUIET after the lock
      // expires; only switchMode does that.
      if (state.mode == BlackNoirMode.QUIET && state.combatLockTicks > 0) {
         state.mode = BlackNoirMode.COMBAT;
      }
      applyCombatAttributes(player, state.mode == BlackNoirMode.COMBAT);
      tickQuietMovement(player, state);
      clearQuietMobTargets(player, state);
      boolean quiet = isQuiet(player);
      BlackNoirNetworking.broadcastState(player, state.mode, quiet, isSwordBlocking(player), state.combatLockTicks, state.dodgeCooldownTicks, state.swordBlockCooldownTicks);
   }

   /**
    * Removes the speed modifier even when no state exists. The jump effect is left to run out its
    * short duration. Clients are sent zeros, although combatLockTicks itself is not cleared.
    */
   public static void stop(class_3222 player) {
      removeCombatAttributes(player);
      BlackNoirManager.BlackNoirState state = STATES.get(player.method_5667());
      if (state != null) {
         state.blocking = false;
         resetBlockPressure(state);
         state.dodgeTicks = 0;
         state.dodgeCooldownTicks = 0;
         state.swordBlockCooldownTicks = 0;
         state.reactiveBlockTicks = 0;
         state.mode = BlackNoirMode.QUIET;
         BlackNoirNetworking.broadcastState(player, state.mode, false, false, 0, 0, 0);
      }
   }

   /**
    * Lets the player dodge again right after a world change. It does nothing for a player with no
    * state.
    */
   private static void clearDodge(class_3222 player) {
      BlackNoirManager.BlackNoirState state = STATES.get(player.method_5667());
      if (state != null) {
         state.dodgeTicks = 0;
         state.dodgeCooldownTicks = 0;
      }
   }

   /**
    * Calls stop first so the modifier is removed and clients are told before the state is
    * discarded.
    */
   public static void remove(class_3222 player) {
      stop(player);
      STATES.remove(player.method_5667());
   }

   /**
    * Refused while locked. The message shows the remaining seconds rounded up, as (lock + 19) /
    * 20: 21 ticks gives 2 and 20 ticks gives 1, and Math.max keeps the value at least 1. Toggling
    * also drops any block and its pressure.
    */
   public static void switchMode(class_3222 player) {
      if (!canUse(player)) {
         return;
      }
      BlackNoirManager.BlackNoirState state = state(player);
      if (state.combatLockTicks > 0) {
         player.method_7353(class_2561.method_43469("message.compoundv.black_noir.combat_locked", new Object[]{Math.max(1, (state.combatLockTicks + 19) / 20)}), true);
         return;
      }
      state.mode = state.mode == BlackNoirMode.QUIET ? BlackNoirMode.COMBAT : BlackNoirMode.QUIET;
      state.blocking = false;
      resetBlockPressure(state);
      player.method_7353(class_2561.method_43469("message.compoundv.black_noir.mode", new Object[]{class_2561.method_43471(
         state.mode == BlackNoirMode.QUIET ? "mode.compoundv.quiet" : "mode.compoundv.combat"
      )}), true);
      BlackNoirNetworking.broadcastState(player, state.mode, isQuiet(player), false, state.combatLockTicks, state.dodgeCooldownTicks, state.swordBlockCooldownTicks);
   }

   /**
    * Counts only while the player is quiet. endQuietAction removes the value at depth 1 or lower,
    * so the next get returns the initial 0. Begin and end must pair on the same thread, since the
    * depth is kept per thread.
    */
   public static void beginQuietAction(class_1657 player) {
      if (isQuiet(player)) {
         QUIET_ACTION_DEPTH.set(QUIET_ACTION_DEPTH.get() + 1);
      }
   }

   public static void endQuietAction() {
      int depth = QUIET_ACTION_DEPTH.get();
      if (depth <= 1) {
         QUIET_ACTION_DEPTH.remove();
      } else {
         QUIET_ACTION_DEPTH.set(depth - 1);
      }
   }

   public static boolean isQuietActionActive() {
      return QUIET_ACTION_DEPTH.get() > 0;
   }

   /**
    * Same rule as melee: the quiet-attack trait keeps the mode. Otherwise the player is forced
    * into combat, with a lock only when the shot came from quiet mode.
    */
   public static void onProjectileFired(class_1297 owner) {
      if (owner instanceof class_3222 player && hasPower(player)) {
         boolean maintainQuiet = attacksStayQuiet(player);
         if (!maintainQuiet) {
            forceCombat(player, isQuiet(player), true);
         }
      }
   }

   private static boolean attacksStayQuiet(class_3222 player) {
      return EmpoweredPowerModifiers.hasTrait(player, EmpoweredPowerModifiers.Trait.BLACK_NOIR_QUIET_ATTACKS);
   }

   /**
    * The request is honoured only in COMBAT mode, off cooldown and while holding a sword in either
    * hand. Any refusal or release resets block pressure, so pressure does not carry into the next
    * guard.
    */
   public static void setSwordBlocking(class_3222 player, boolean blocking) {
      if (!hasPower(player)) {
         return;
      }
      BlackNoirManager.BlackNoirState state = state(player);
      state.blocking = blocking
         && state.mode == BlackNoirMode.COMBAT
         && state.swordBlockCooldownTicks <= 0
         && isHoldingSword(player);
      if (!state.blocking) {
         resetBlockPressure(state);
      }
      BlackNoirNetworking.broadcastState(player, state.mode, isQuiet(player), state.blocking, state.combatLockTicks, state.dodgeCooldownTicks, state.swordBlockCooldownTicks);
   }

   /**
    * Players with the power count as silent in both modes. Other living entities count only while
    * quiet with no lock.
    */
   public static boolean isSilent(class_1297 entity) {
      if (entity instanceof class_1657 player) {
         return hasPower(player);
      }
      return entity instanceof class_1309 living && hasPower(living) && isQuietEntity(living);
   }

   public static boolean isInvisible(class_1297 entity) {
      return entity instanceof class_1309 living && isQuietEntity(living);
   }

   /**
    * Needs quiet mode with no lock, the config flag, forward input without sneaking, and a wall in
    * the look direction. Entities that are neither players nor mobs have no state and return
    * false.
    */
   public static boolean isWallClimbing(class_1309 player) {
      BlackNoirManager.BlackNoirState state = stateFor(player);
      return state != null
         && isQuietEntity(player)
         && BlackNoirConfig.current().canWallClimb
         && state.climbForward
         && !state.climbSneaking
         && touchesWallInLookDirection(player);
   }

   /**
    * Stored input read by isWallClimbing. Mobs get the forward flag through start(CLIMB) instead.
    */
   public static void setClimbInput(class_3222 player, boolean forward, boolean sneaking) {
      if (!hasPower(player)) {
         return;
      }
      BlackNoirManager.BlackNoirState state = state(player);
      state.climbForward = forward;
      state.climbSneaking = sneaking;
   }

   /**
    * Player dodges are gated only by the method_24828 check and by no dodge being in progress.
    * dodgeCooldownTicks is not checked, and false is passed, so no automatic cooldown is added.
    */
   public static void requestDodge(class_3222 player, BlackNoirDodgeDirection direction) {
      if (!canUse(player) || direction == null) {
         return;
      }
      BlackNoirManager.BlackNoirState state = state(player);
      if (!player.method_24828() || state.dodgeTicks > 0) {
         return;
      }
      startDodge(player, state, direction, false);
   }

   /**
    * Builds the move from the normalised horizontal look, with right as (-z, 0, x). For example, a
    * look of (0,0,1) gives right (-1,0,0), so RIGHT moves along (-1,0,0). The velocity is that
    * unit vector times dodgeSpeed, plus 0.546 upward. Looking straight up or down leaves no
    * horizontal part, and the method returns before any timer or cooldown is set.
    */
   private static void startDodge(class_1309 player, BlackNoirManager.BlackNoirState state, BlackNoirDodgeDirection direction, boolean applyAutoCooldown) {
      class_243 forward = new class_243(player.method_5828(1.0F).field_1352, 0.0D, player.method_5828(1.0F).field_1350);
      if (forward.method_1027() < 0.00001D) {
         return;
      }
      forward = forward.method_1029();
      class_243 right = new class_243(-forward.field_1350, 0.0D, forward.field_1352);
      class_243 movement = switch (direction) {
         case FORWARD -> forward;
         case BACKWARD -> forward.method_22882();
         case LEFT -> right.method_22882();
         case RIGHT -> right;
      };
      state.dodgeTicks = DODGE_DURATION_TICKS;
      // Math.max keeps a longer cooldown that is already running.
      if (applyAutoCooldown) {
         state.dodgeCooldownTicks = Math.max(state.dodgeCooldownTicks, BlackNoirConfig.current().autoDodgeCooldownTicks);
      }
      player.method_18799(movement.method_1021(BlackNoirConfig.current().dodgeSpeed).method_1031(0.0D, 0.546D, 0.0D));
      player.field_6037 = true;
      player.field_6017 = 0.0F;
      broadcastDodge(player, direction);
      ((class_3218)player.method_37908()).method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(), class_3417.field_14706, class_3419.field_15248, 0.55F, 0.65F);
   }

   /**
    * Only entities with the AUTO_DODGE passive runtime count. Without it, a dodge still moves the
    * entity but does not make shouldCancelDamage cancel hits.
    */
   public static boolean isDodging(class_1309 player) {
      if (!PassiveAccess.hasRuntime(player, PassiveRegistry.AUTO_DODGE)) {
         return false;
      }
      BlackNoirManager.BlackNoirState state = stateFor(player);
      return state != null && state.dodgeTicks > 0;
   }

   /**
    * Only for entities without the power, since powered players and mobs count their dodge timers
    * in their own ticks. Entities with no state are skipped.
    */
   public static void tickPassiveDodge(class_1309 entity) {
      if (entity == null || hasPower(entity)) {
         return;
      }
      BlackNoirState state = stateFor(entity);
      if (state == null) {
         return;
      }
      if (state.dodgeCooldownTicks > 0) {
         state.dodgeCooldownTicks--;
      }
      if (state.dodgeTicks > 0) {
         state.dodgeTicks--;
      }
   }

   public static void clearPassiveDodge(class_1309 entity) {
      if (entity == null || hasPower(entity)) {
         return;
      }
      BlackNoirState state = stateFor(entity);
      if (state != null) {
         state.dodgeTicks = 0;
         state.dodgeCooldownTicks = 0;
      }
   }

   /**
    * Returning true cancels the hit. The order matters: an active dodge first, then a powered
    * mob's reactive sword block, then mob auto-dodge, then quiet powered entities taking the hit
    * and dropping to combat, then a held sword block, then auto-dodge for the rest. Virus damage
    * always gets through, and hits with the field_42242 tag are never dodged or blocked here.
    * Because the quiet check comes before the block check, a quiet entity cannot sword-block.
    */
   public static boolean shouldCancelDamage(class_1309 player, class_1282 source, float amount) {
      if (player == null || player.method_37908().method_8608()) {
         return false;
      }
      if (source.method_49708(ModDamageTypes.GODOLKIN_VIRUS)) {
         return false;
      }
      BlackNoirManager.BlackNoirState state = stateFor(player);
      if (isDodging(player) && !source.method_48789(class_8103.field_42242)) {
         return true;
      }
      boolean incomingThreat = isDirectMeleeDamage(source) || isProjectileDamage(source);
      // A powered mob holding a sword blocks any melee or projectile hit while off cooldown, even
      // with no block action running, and this opens its reactive window.
      if (hasPower(player) && player instanceof class_1308 mob && incomingThreat && !source.method_48789(class_8103.field_42242)
         && isHoldingSword(mob) && state.swordBlockCooldownTicks <= 0) {
         beginReactiveMobDefense(mob, state);
         onSuccessfulSwordBlock(mob, source, amount);
         return true;
      }
      if (player instanceof class_1308 mob) {
         // Mob auto-dodge applies to mobs without the power, or to powered mobs in quiet mode.
         // When the source has no living attacker, the mob's method_5968 target decides the
         // direction.
         if (incomingThreat && PassiveAccess.hasRuntime(mob, PassiveRegistry.AUTO_DODGE) && (!hasPower(mob) || state.mode == BlackNoirMode.QUIET)) {
            if (state.dodgeCooldownTicks <= 0 && mob.method_24828() && !source.method_48789(class_8103.field_42242)) {
               class_1309 attacker = source.method_5529() instanceof class_1309 living ? living : mob.method_5968();
               startDodge(mob, state, dodgeDirection(mob, attacker), true);
               return true;
            }
            // When no dodge is possible, a mob without the power just takes the hit. A powered mob
            // is pushed into COMBAT with a lock as long as the reactive window, and the hit is not
            // cancelled.
            if (!hasPower(mob)) {
               return false;
            }
            state.mode = BlackNoirMode.COMBAT;
            state.combatLockTicks = Math.max(state.combatLockTicks, BlackNoirConfig.current().reactiveBlockWindowTicks);
            mob.method_5660(false);
            broadcastMobState(mob, state);
            return false;
         }
      }
      // Being hit while quiet does not cancel the hit. Players go through forceCombat with a lock
      // and a notice; other entities get the mode and lock set directly.
      if (hasPower(player) && state.mode == BlackNoirMode.QUIET) {
         if (player instanceof class_3222 serverPlayer) {
            forceCombat(serverPlayer, true, true);
         } else {
            state.mode = BlackNoirMode.COMBAT;
            state.combatLockTicks = Math.max(state.combatLockTicks, BlackNoirConfig.current().combatLockTicks);
            broadcastMobState(player, state);
         }
         return false;
      }
      if (hasPower(player) && state.blocking && isHoldingSword(player) && (isDirectMeleeDamage(source) || isProjectileDamage(source))) {
         onSuccessfulSwordBlock(player, source, amount);
         return true;
      }
      // The rest is auto-dodge for players and other entities with the passive. It needs the
      // cooldown at zero, the method_24828 check, no field_42242 tag, and a melee or projectile
      // hit.
      if (!PassiveAccess.hasRuntime(player, PassiveRegistry.AUTO_DODGE) || state.dodgeCooldownTicks > 0 || !player.method_24828() || source.method_48789(class_8103.field_42242)) {
         return false;
      }
      if (!incomingThreat) {
         return false;
      }
      class_1297 attacker = source.method_5529();
      // When the attacker is not living, passing the defender as its own target gives a zero
      // direction, which dodgeDirection turns into LEFT.
      BlackNoirDodgeDirection direction = dodgeDirection(player, attacker instanceof class_1309 living ? living : player);
      startDodge(player, state, direction, true);
      broadcastState(player, state, false);
      return true;
   }

   /**
    * Scales damage by swordBlockDamageMultiplier only in COMBAT, while blocking with a sword.
    * Virus damage and entities without the power are unchanged.
    */
   public static float modifyIncomingDamage(class_1309 player, class_1282 source, float amount) {
      if (!hasPower(player)) {
         return amount;
      }
      if (source.method_49708(ModDamageTypes.GODOLKIN_VIRUS)) {
         return amount;
      }
      BlackNoirManager.BlackNoirState state = stateFor(player);
      if (state.mode == BlackNoirMode.COMBAT && state.blocking && isHoldingSword(player)) {
         return amount * (float)BlackNoirConfig.current().swordBlockDamageMultiplier;
      }
      return amount;
   }

   /**
    * For direct melee from quiet mode, or inside the pending window, damage is multiplied and then
    * the counter bonus is added. For example, 6 damage with a multiplier of 2 and a bonus of 3
    * gives 15. Players switch through forceCombat, which locks only on a sneakstrike; mobs switch
    * to COMBAT directly.
    */
   public static float modifyOutgoingDamage(class_1297 attacker, class_1282 source, float amount) {
      if (attacker instanceof class_1309 player && hasPower(player)) {
         BlackNoirManager.BlackNoirState state = stateFor(player);
         boolean sneakstrike = (state.mode == BlackNoirMode.QUIET || state.pendingSneakstrikeTicks > 0) && isDirectMeleeDamage(source);
         // Cleared on every hit from a powered attacker, melee or not, so the pending window is
         // used at most once.
         state.pendingSneakstrikeTicks = 0;
         if (player instanceof class_3222 serverPlayer) {
            boolean maintainQuiet = EmpoweredPowerModifiers.hasTrait(serverPlayer, EmpoweredPowerModifiers.Trait.BLACK_NOIR_QUIET_ATTACKS);
            if (!maintainQuiet) {
               forceCombat(serverPlayer, sneakstrike, true);
            }
         } else {
            state.mode = BlackNoirMode.COMBAT;
            if (sneakstrike) {
               state.combatLockTicks = Math.max(state.combatLockTicks, BlackNoirConfig.current().combatLockTicks);
            }
         }
         if (sneakstrike) {
            amount *= (float)BlackNoirConfig.current().quietSneakstrikeMultiplier;
         }
         // The bonus goes only to direct melee and is used up by it, so a projectile leaves it in
         // place.
         if (state.counterDamageBonus > 0.0F && isDirectMeleeDamage(source)) {
            amount += state.counterDamageBonus;
            state.counterDamageBonus = 0.0F;
         }
         return amount;
      }
      return amount;
   }

   /**
    * Returns the sneakstrike type when quiet or inside the pending window, the counter type while
    * a bonus is held, and null otherwise. It reads the fields that modifyOutgoingDamage resets, so
    * its answer depends on being called before that reset.
    */
   public static class_5321<class_8110> meleeDeathDamageType(class_3222 player, class_1282 source) {
      if (hasPower(player) && isDirectMeleeDamage(source)) {
         BlackNoirManager.BlackNoirState state = state(player);
         if (state.mode != BlackNoirMode.QUIET && state.pendingSneakstrikeTicks <= 0) {
            return state.counterDamageBonus > 0.0F ? ModDamageTypes.BLACK_NOIR_COUNTER : null;
         }
         return ModDamageTypes.BLACK_NOIR_SNEAKSTRIKE;
      }
      return null;
   }

   /**
    * Returning false cancels the original message. The masked text goes out through the server's
    * player list with the same params. While that send runs, the flag makes shouldMaskSpeech
    * false, so the nested handler call returns true. The masked message then goes out instead of
    * being cancelled and sent again without end.
    */
   private static boolean maskChatMessage(class_7471 message, class_3222 sender, class_2556.class_7602 params) {
      if (!shouldMaskSpeech(sender)) {
         return true;
      }
      if (!rebroadcastingMaskedMessage) {
         rebroadcastingMaskedMessage = true;
         sender.method_5682().method_3760().method_43673(class_7471.method_45041(MASKED_CHAT), sender, params);
         rebroadcastingMaskedMessage = false;
      }
      return false;
   }

   /**
    * Only commands whose source entity is a server player with the power are masked. Console and
    * other sources pass unchanged.
    */
   private static boolean maskCommandMessage(class_7471 message, class_2168 source, class_2556.class_7602 params) {
      if (!(source.method_9228() instanceof class_3222 sender) || !shouldMaskSpeech(sender)) {
         return true;
      }
      if (!rebroadcastingMaskedMessage) {
         rebroadcastingMaskedMessage = true;
         source.method_9211().method_3760().method_44166(class_7471.method_45041(MASKED_CHAT), source, params);
         rebroadcastingMaskedMessage = false;
      }
      return false;
   }

   private static boolean shouldMaskSpeech(class_3222 player) {
      return !rebroadcastingMaskedMessage && hasPower(player);
   }

   private static void forceCombat(class_3222 player, boolean lock) {
      forceCombat(player, lock, false);
   }

   /**
    * wasQuiet is read before the mode changes, so the notice shows only when leaving a real quiet
    * state, not when already in combat or locked. The lock uses Math.max, so a longer lock that is
    * already running is kept.
    */
   private static void forceCombat(class_3222 player, boolean lock, boolean notify) {
      BlackNoirManager.BlackNoirState state = state(player);
      boolean wasQuiet = state.mode == BlackNoirMode.QUIET && state.combatLockTicks <= 0;
      state.mode = BlackNoirMode.COMBAT;
      state.blocking = false;
      resetBlockPressure(state);
      if (lock) {
         state.combatLockTicks = Math.max(state.combatLockTicks, BlackNoirConfig.current().combatLockTicks);
      }
      if (notify && wasQuiet) {
         player.method_7353(class_2561.method_43471("message.compoundv.black_noir.switched_combat"), true);
      }
      BlackNoirNetworking.broadcastState(player, state.mode, false, false, state.combatLockTicks, state.dodgeCooldownTicks, state.swordBlockCooldownTicks);
   }

   /**
    * Both the combat lock and the reactive window are set to reactiveBlockWindowTicks. Attributes
    * are applied at once rather than on the next tick.
    */
   private static void beginReactiveMobDefense(class_1308 mob, BlackNoirManager.BlackNoirState state) {
      state.mode = BlackNoirMode.COMBAT;
      state.combatLockTicks = Math.max(state.combatLockTicks, BlackNoirConfig.current().reactiveBlockWindowTicks);
      state.blocking = true;
      state.reactiveBlockTicks = Math.max(state.reactiveBlockTicks, BlackNoirConfig.current().reactiveBlockWindowTicks);
      mob.method_5660(false);
      applyCombatAttributes(mob, true);
      broadcastMobState(mob, state);
   }

   /**
    * Pressure adds up across blocks and resets after a gap longer than blockPressureResetTicks.
    * Capacity is blockDamageLimit passed through EmpoweredPowerModifiers. For example, with a
    * capacity of 10, three hits of 4 inside the window give 4, 8 and then 12. The third hit breaks
    * the guard: blocking ends, a 60-tick cooldown starts and pressure resets.
    */
   private static void onSuccessfulSwordBlock(class_1309 player, class_1282 source, float amount) {
      BlackNoirManager.BlackNoirState state = stateFor(player);
      long now = player.method_37908().method_8510();
      if (now - state.lastBlockPressureTick > (long)BlackNoirConfig.current().blockPressureResetTicks) {
         state.blockPressure = 0.0F;
      }
      state.lastBlockPressureTick = now;
      // Negative amounts add nothing to the pressure.
      state.blockPressure += Math.max(0.0F, amount);
      if (player instanceof class_1308) {
         state.reactiveBlockTicks = Math.max(state.reactiveBlockTicks, BlackNoirConfig.current().reactiveBlockWindowTicks);
      }
      // The counter bonus is a maximum, not a sum: several blocks leave a single bonus.
      state.counterDamageBonus = Math.max(state.counterDamageBonus, (float)BlackNoirConfig.current().swordBlockCounterDamageBonus);

      class_3218 world = (class_3218)player.method_37908();
      world.method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(), class_3417.field_14833,
         class_3419.field_15248, 0.5F, 1.1F + player.method_6051().method_43057() * 0.9F);

      // Particles appear at 55 percent of the entity's height above its position.
      class_243 center = player.method_19538().method_1031(0.0D, player.method_17682() * 0.55D, 0.0D);
      world.method_14199(class_2398.field_11248, center.field_1352, center.field_1351, center.field_1350, 18, 0.32D, 0.32D, 0.32D, 0.12D);
      pushBlockedAttacker(player, source);

      double blockCapacity = EmpoweredPowerModifiers.effective(
         player,
         EmpoweredPowerModifiers.Numeric.BLACK_NOIR_BLOCK_CAPACITY_MULTIPLIER,
         BlackNoirConfig.current().blockDamageLimit
      );
      if (state.blockPressure >= blockCapacity) {
         state.blocking = false;
         state.swordBlockCooldownTicks = SWORD_BLOCK_BREAK_COOLDOWN_TICKS;
         resetBlockPressure(state);
         if (player instanceof class_3222 serverPlayer) {
            serverPlayer.method_6021();
            serverPlayer.method_7353(class_2561.method_43471("message.compoundv.black_noir.block_broken"), true);
         }
         broadcastState(player, state, false);
      }
   }

   private static void resetBlockPressure(BlackNoirManager.BlackNoirState state) {
      state.blockPressure = 0.0F;
      // Half of Long.MIN_VALUE keeps now minus this value from overflowing, so the first block
      // after a reset sees a huge gap and starts from zero pressure. Long.MIN_VALUE itself would
      // overflow that subtraction to a negative number.
      state.lastBlockPressureTick = Long.MIN_VALUE / 2L;
   }

   /**
    * Pushes the attacker horizontally away from the defender with unit length. It falls back to
    * the defender's look, then to +Z, when the attacker stands at the same spot. Self-inflicted
    * hits and non-living attackers are skipped.
    */
   private static void pushBlockedAttacker(class_1309 player, class_1282 source) {
      class_1297 attacker = source.method_5529();
      if (!(attacker instanceof class_1309 livingAttacker) || attacker == player) {
         return;
      }
      class_243 push = attacker.method_19538().method_1020(player.method_19538());
      push = new class_243(push.field_1352, 0.0D, push.field_1350);
      if (push.method_1027() < 0.00001D) {
         push = player.method_5828(1.0F);
         push = new class_243(push.field_1352, 0.0D, push.field_1350);
      }
      if (push.method_1027() < 0.00001D) {
         push = new class_243(0.0D, 0.0D, 1.0D);
      }
      livingAttacker.method_45319(push.method_1029().method_1021(1.0D));
      livingAttacker.field_6037 = true;
   }

   /**
    * Only raises vertical speed up to quietWallClimbSpeed, leaving faster upward motion alone.
    * field_6017 is zeroed on each climbing tick.
    */
   private static void tickQuietMovement(class_1309 player, BlackNoirManager.BlackNoirState state) {
      if (state.mode != BlackNoirMode.QUIET || state.combatLockTicks > 0 || !isWallClimbing(player)) {
         return;
      }
      class_243 velocity = player.method_18798();
      double climbSpeed = BlackNoirConfig.current().quietWallClimbSpeed;
      if (velocity.field_1351 < climbSpeed) {
         player.method_18800(velocity.field_1352, climbSpeed, velocity.field_1350);
         player.field_6037 = true;
      }
      player.field_6017 = 0.0F;
   }

   /**
    * The bounding box is shrunk by 0.05 at its top and bottom so floor or ceiling contact does not
    * count. It is then shifted 0.09 along the horizontal look and checked for collisions. Looking
    * straight up or down returns false.
    */
   private static boolean touchesWallInLookDirection(class_1309 player) {
      class_243 look = player.method_5828(1.0F);
      class_243 horizontalLook = new class_243(look.field_1352, 0.0D, look.field_1350);
      if (horizontalLook.method_1027() < 0.00001D) {
         return false;
      }
      class_243 probeOffset = horizontalLook.method_1029().method_1021(0.09D);
      class_238 box = player.method_5829();
      class_238 wallProbe = new class_238(
         box.field_1323,
         box.field_1322 + 0.05D,
         box.field_1321,
         box.field_1320,
         box.field_1325 - 0.05D,
         box.field_1324
      ).method_997(probeOffset);
      return player.method_37908().method_20812(player, wallProbe).iterator().hasNext();
   }

   /**
    * On each call while quiet with no lock, living mobs within 64 blocks of the player's box that
    * target this player get a null target. Mobs targeting others are left alone.
    */
   private static void clearQuietMobTargets(class_3222 player, BlackNoirManager.BlackNoirState state) {
      if (state.mode != BlackNoirMode.QUIET || state.combatLockTicks > 0) {
         return;
      }
      class_238 searchArea = player.method_5829().method_1014(64.0D);
      for (class_1308 mob : player.method_51469().method_8390(class_1308.class, searchArea, class_1309::method_5805)) {
         if (mob.method_5968() == player) {
            mob.method_5980(null);
         }
      }
   }

   /**
    * The modifier is removed first, then added again only in combat, so leaving combat drops the
    * speed bonus on the next call.
    */
   private static void applyCombatAttributes(class_1309 player, boolean combat) {
      class_1324 movementSpeed = player.method_5996(class_5134.field_23719);
      if (movementSpeed != null) {
         movementSpeed.method_6200(COMBAT_SPEED_MODIFIER_ID);
         if (combat) {
            movementSpeed.method_26835(new class_1322(
               COMBAT_SPEED_MODIFIER_ID,
               COMBAT_SPEED_MODIFIER_NAME,
               BlackNoirConfig.current().combatSpeedBonus,
               class_1322.class_1323.field_6328
            ));
         }
      }
      if (combat) {
         // The effect lasts 6 ticks and is renewed on each call while in combat, so it lapses
         // shortly after combat ends.
         player.method_6092(new class_1293(class_1294.field_5913, 6, BlackNoirConfig.current().jumpBoostAmplifier, true, false, false));
      }
   }

   private static void removeCombatAttributes(class_1309 player) {
      class_1324 movementSpeed = player.method_5996(class_5134.field_23719);
      if (movementSpeed != null) {
         movementSpeed.method_6200(COMBAT_SPEED_MODIFIER_ID);
      }
   }

   /**
    * The entity must pass method_5805, have the power and not be silenced.
    */
   private static boolean canUse(class_3222 player) {
      return player.method_5805() && hasPower(player) && !PowerSilenceManager.isSilenced(player);
   }

   private static boolean hasPower(class_1657 player) {
      return PowerAbilityAccess.has(player, ModPowers.BLACK_NOIR);
   }

   private static boolean hasPower(class_1309 entity) {
      return PowerAbilityAccess.has(entity, ModPowers.BLACK_NOIR);
   }

   /**
    * Uses get, so it never creates state. A player with no entry counts as not quiet, even though
    * a new state would start in QUIET.
    */
   private static boolean isQuiet(class_1657 player) {
      if (!hasPower(player)) {
         return false;
      }
      BlackNoirManager.BlackNoirState state = STATES.get(player.method_5667());
      return state != null && state.mode == BlackNoirMode.QUIET && state.combatLockTicks <= 0;
   }

   public static boolean isQuiet(class_1309 entity) {
      return entity != null && isQuietEntity(entity);
   }

   /**
    * Unlike the player-only isQuiet, stateFor creates state. A powered entity seen for the first
    * time reads as quiet, since new state starts in QUIET with no lock.
    */
   private static boolean isQuietEntity(class_1309 entity) {
      if (!hasPower(entity)) {
         return false;
      }
      BlackNoirManager.BlackNoirState state = stateFor(entity);
      return state != null && state.mode == BlackNoirMode.QUIET && state.combatLockTicks <= 0;
   }

   /**
    * The target must pass method_5805, be in the same world and be more than 1.25 above the mob.
    * The method_42150 check must fail and a wall must be ahead. The stuck count must also be at
    * least 10, which is half a second of consecutive blocked idle ticks at 20 per second.
    */
   public static boolean isGenuinelyStuckBelowTarget(class_1308 mob, class_1309 target) {
      if (mob == null || target == null || !target.method_5805() || target.method_37908() != mob.method_37908()) {
         return false;
      }
      if (target.method_23318() <= mob.method_23318() + 1.25D || mob.method_42150(target)) {
         return false;
      }
      if (!touchesWallInLookDirection(mob)) {
         return false;
      }
      BlackNoirManager.BlackNoirState state = mobState(mob);
      return state.stuckBelowTargetTicks >= 10;
   }

   /**
    * The count rises by one per blocked tick up to 40 and drops to zero on any tick that is not
    * blocked. The last test asks for a squared horizontal speed below 0.0025, that is below 0.05
    * per tick. For example, x and z of 0.03 give 0.0018, which counts.
    */
   private static void updateStuckBelowTarget(class_1308 mob, BlackNoirManager.BlackNoirState state, class_1309 target) {
      boolean blocked = target != null
         && target.method_5805()
         && target.method_37908() == mob.method_37908()
         && target.method_23318() > mob.method_23318() + 1.25D
         && !mob.method_42150(target)
         && touchesWallInLookDirection(mob)
         && mob.method_5942().method_6357()
         && mob.method_18798().field_1352 * mob.method_18798().field_1352
         + mob.method_18798().field_1350 * mob.method_18798().field_1350 < 0.0025D;
      if (blocked) {
         state.stuckBelowTargetTicks = Math.min(40, state.stuckBelowTargetTicks + 1);
      } else {
         state.stuckBelowTargetTicks = 0;
      }
   }

   /**
    * Rechecks mode, cooldown and sword, so the value sent is false if any of them changed since
    * the flag was set.
    */
   private static boolean isSwordBlocking(class_3222 player) {
      BlackNoirManager.BlackNoirState state = STATES.get(player.method_5667());
      return state != null && state.blocking && state.mode == BlackNoirMode.COMBAT && state.swordBlockCooldownTicks <= 0 && isHoldingSword(player);
   }

   private static boolean isHoldingSword(class_1309 player) {
      return player.method_6047().method_7909() instanceof class_1829 || player.method_6079().method_7909() instanceof class_1829;
   }

   private static boolean isCombatUse(class_1799 stack) {
      class_1792 item = stack.method_7909();
      return item instanceof class_1819;
   }

   /**
    * The direct source must be living and the same as the attacker. A projectile hit has the
    * projectile as its direct source, so it falls to isProjectileDamage instead.
    */
   private static boolean isDirectMeleeDamage(class_1282 source) {
      return source.method_5526() instanceof class_1309 && source.method_5526() == source.method_5529();
   }

   private static boolean isProjectileDamage(class_1282 source) {
      return source.method_5526() instanceof class_1676;
   }

   /**
    * Creates state on first use, so calls through here always get a non-null state.
    */
   private static BlackNoirManager.BlackNoirState state(class_3222 player) {
      return STATES.computeIfAbsent(player.method_5667(), ignored -> new BlackNoirManager.BlackNoirState());
   }

   /**
    * Returns null for living entities that are neither players nor mobs. Callers that read fields
    * from the result rely on getting a player or a mob.
    */
   private static BlackNoirManager.BlackNoirState stateFor(class_1309 entity) {
      if (entity instanceof class_3222 player) {
         return state(player);
      }
      if (entity instanceof class_1308 mob) {
         return mobState(mob);
      }
      return null;
   }

   private static BlackNoirManager.BlackNoirState mobState(class_1308 mob) {
      return MOB_STATES.computeIfAbsent(mob.method_5667(), ignored -> new BlackNoirManager.BlackNoirState());
   }

   /**
    * Kinds of mob action requested through canStart and start, and kept in mobAction while
    * running.
    */
   public enum MobCast {
      COMBAT,
      DODGE,
      BLOCK,
      CLIMB
   }

   /**
    * One per UUID. The int timers count ticks down and stop at zero in decrementTimers and
    * tick(player).
    */
   private static final class BlackNoirState {
      private BlackNoirMode mode = BlackNoirMode.QUIET;
      private int combatLockTicks;
      private int dodgeCooldownTicks;
      private int dodgeTicks;
      private int swordBlockCooldownTicks;
      private int reactiveBlockTicks;
      private int stuckBelowTargetTicks;
      /**
       * Two-call window opened by a quiet melee swing so that the sneakstrike survives the switch
       * to combat.
       */
      private int pendingSneakstrikeTicks;
      /**
       * Added to the next direct melee hit and then reset to zero.
       */
      private float counterDamageBonus;
      /**
       * Damage absorbed by blocks since the last reset, compared against the block capacity.
       */
      private float blockPressure;
      private long lastBlockPressureTick = Long.MIN_VALUE / 2L;
      private boolean blocking;
      private boolean climbForward;
      private boolean climbSneaking;
      /**
       * False until idleTick's first broadcast, which forces one initial update to clients.
       */
      private boolean mobStateBroadcasted;
      /**
       * Null while idle. start sets it, and stop clears it.
       */
      private BlackNoirManager.MobCast mobAction;
   }
}
