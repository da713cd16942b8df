/*
 * Runs the server side of a charged self-detonation ability. An actor starts a charge and pays a
 * slice of energy each charge tick into a reserve, which is refunded if the charge is cancelled or
 * lost. A successful release creates a timed sequence of pulses that fire explosions, sounds,
 * screen shake and client pulse packets. Players' energy is kept in a per-UUID map that recharges
 * every server tick after a delay, while mobs pay from MobResourceAccess. Four static collections
 * are shared by the tick handler and the public entry points, and a server stop clears all four.
 */
package lorvalin.compoundv.naqib;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.blood.BloodExplosionManager;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.mob.MobResourceAccess;
import lorvalin.compoundv.power.mob.MobVSystemManager;
import lorvalin.compoundv.sound.SpatialAbilityAudio;
import lorvalin.compoundv.speed.SandevistanManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

/**
 * Server authority for self-detonation.
 */
public final class NaqibManager {
  public static final class_2960 ABILITY = TheBoysMod.id("naqib_self_detonation");

  /**
   * One session per actor UUID, because put replaces any earlier entry. The tick loop drops a
   * session once its phase is IDLE or its actor is gone, and remove drops it directly.
   */
  private static final Map<UUID, Session> SESSIONS = new HashMap<>();
  /**
   * Running detonation sequences. While the actor's UUID appears here, start refuses to begin a
   * new charge.
   */
  private static final List<Detonation> DETONATIONS = new ArrayList<>();
  /**
   * Pulses stay listed for 10 ticks on precursor indexes and 160 ticks otherwise, so players who
   * come within 128 blocks later still receive them.
   */
  private static final List<Pulse> PULSES = new ArrayList<>();
  /**
   * Players with no entry here read as full energy in energy(class_1309), and energy(class_3222)
   * creates their entry at the maximum.
   */
  private static final Map<UUID, EnergyState> ENERGY = new HashMap<>();

  private NaqibManager() {
  }

  /**
   * Must be registered once. It hooks the per-tick update, charge sync for new trackers, and
   * session cleanup on disconnect, respawn copy, world change and server stop.
   */
  public static void register() {
    ServerTickEvents.END_SERVER_TICK.register(NaqibManager::tick);
    // An observer that starts tracking a charging entity is sent that entity's current charge, so
    // a charge already in progress is shown to late arrivals.
    EntityTrackingEvents.START_TRACKING.register((entity, observer) -> {
      if (entity instanceof class_1309 living) {
        Session state = SESSIONS.get(living.method_5667());
        if (state != null) {
          NaqibNetworking.sendState(observer, living, state.charge);
        }
      }
    });
    // On join, the player is sent an empty charge for themselves, which resets whatever their
    // client was showing.
    ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
        NaqibNetworking.sendState(handler.field_14140, handler.field_14140, new NaqibCharge()));
    // Removing the stored energy means a player who reconnects starts again at the maximum.
    ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
      remove(handler.field_14140);
      ENERGY.remove(handler.field_14140.method_5667());
    });
    // The copied player carries the same UUID, so the old entity's session is dropped before the
    // new entity can be ticked under it.
    ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> remove(oldPlayer));
    ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> remove(player));
    ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
      SESSIONS.clear();
      DETONATIONS.clear();
      PULSES.clear();
      ENERGY.clear();
    });
  }

  /** Called after the Naqib power is granted so the player never displays an impossible reserve. */
  public static void onGranted(class_3222 player) {
    // The entry is created at the maximum if absent, then clamped into the range from zero to the
    // maximum. This covers a configured maximum that was lowered after the value was stored: 150
    // with a maximum of 100 becomes 100.
    EnergyState state = energy(player);
    state.value = Math.min(NaqibConfig.current().maximumEnergy, Math.max(0.0, state.value));
    NaqibNetworking.sendState(player, player, snapshot(player));
  }

  /** Called after the Naqib power is removed so a later re-grant cannot inherit the previous reserve. */
  public static void clearEnergy(class_3222 player) {
    ENERGY.remove(player.method_5667());
    NaqibNetworking.sendState(player, player, new NaqibCharge());
  }

  public static double passiveEnergy(class_3222 player) {
    return energy(player).value;
  }

  public static double passiveMaximumEnergy() {
    return NaqibConfig.current().maximumEnergy;
  }

  /** Restores persisted passive Naqib energy without treating the reserve as an ability use. */
  public static void setPassiveEnergy(class_3222 player, double value) {
    // lastUseTick is not touched here, so restoring a value does not start the recharge delay.
    energy(player).value = Math.max(0.0, Math.min(NaqibConfig.current().maximumEnergy, value));
    NaqibNetworking.sendState(player, player, snapshot(player));
  }

  public static boolean usable(class_1309 actor) {
    // The actor must pass the entity state checks, stand in a server world and hold one of the
    // three powers. A player must also not be silenced.
    return actor != null && actor.method_5805() && !actor.method_31481() && !actor.method_7325() &&
        actor.method_37908() instanceof class_3218 &&
        (PowerAbilityAccess.has(actor, ModPowers.NAQIB) || PowerAbilityAccess.has(actor, ModPowers.GOLDEN_BOY)
            || PowerAbilityAccess.has(actor, ModPowers.SIXSEVEN)) &&
        (!(actor instanceof class_3222 player) || !PowerSilenceManager.isSilenced(player));
  }

  /**
   * Chooses which power's mob resource pays. NAQIB wins, then SIXSEVEN, and GOLDEN_BOY is the
   * fallback even when the actor holds none of the three.
   */
  private static Power detonationResourcePower(class_1309 actor) {
    if (PowerAbilityAccess.has(actor, ModPowers.NAQIB)) {
      return ModPowers.NAQIB;
    }
    return PowerAbilityAccess.has(actor, ModPowers.SIXSEVEN) ? ModPowers.SIXSEVEN : ModPowers.GOLDEN_BOY;
  }

  public static int cooldown(class_1309 actor) {
    return 0;
  }

  /**
   * Reading a player's energy never creates a map entry. Mobs read the chosen power's resource,
   * and any other living entity reads zero.
   */
  public static double energy(class_1309 actor) {
    if (actor instanceof class_3222 player) {
      EnergyState state = ENERGY.get(player.method_5667());
      return state == null ? NaqibConfig.current().maximumEnergy : state.value;
    }
    if (actor instanceof class_1308 mob) {
      return MobResourceAccess.get(mob, detonationResourcePower(actor));
    }
    return 0.0;
  }

  /** Starts a self-detonation charge. */
  public static boolean start(class_1309 actor) {
    return start(actor, false);
  }

  /** Starts a Golden Boy self-detonation, which is lethal to the user. */
  public static boolean startGoldenBoy(class_1309 actor) {
    if (!PowerAbilityAccess.has(actor, ModPowers.GOLDEN_BOY)) {
      return false;
    }
    return start(actor, true);
  }

  private static boolean start(class_1309 actor, boolean goldenBoyDetonation) {
    // The full explosion cost is only checked here; it is actually paid one slice per charge tick
    // in spendChargeTick. A charge is also refused while the same UUID still has a running
    // detonation.
    if (!usable(actor) || charging(actor) || !canAffordFullCharge(actor) ||
        DETONATIONS.stream().anyMatch(detonation -> detonation.actor.method_5667().equals(actor.method_5667()))) {
      return false;
    }
    Session session = new Session(actor, goldenBoyDetonation);
    // The configured charge length is scaled by the actor's empowered charge-time multiplier.
    session.charge.start(EmpoweredPowerModifiers.effectiveTicks(actor,
        EmpoweredPowerModifiers.Numeric.NAQIB_CHARGE_TIME_MULTIPLIER,
        NaqibConfig.current().chargeTicks));
    SESSIONS.put(actor.method_5667(), session);
    NaqibNetworking.broadcastState(actor, session.charge);
    return true;
  }

  public static boolean charging(class_1309 actor) {
    Session session = SESSIONS.get(actor.method_5667());
    return session != null && session.charge.charging();
  }

  public static boolean ready(class_1309 actor) {
    Session session = SESSIONS.get(actor.method_5667());
    return session != null && session.charge.ready();
  }

  /**
   * Does nothing unless the charge is charging. The session remains in SESSIONS until tick sees
   * its phase become IDLE.
   */
  public static void cancel(class_1309 actor) {
    Session session = SESSIONS.get(actor.method_5667());
    if (session != null && session.charge.charging()) {
      session.charge.cancel();
      refund(actor, session);
      NaqibNetworking.broadcastState(actor, session.charge);
    }
  }

  public static void remove(class_1309 actor) {
    Session state = SESSIONS.remove(actor.method_5667());
    if (state != null) {
      // Energy spent on a charge that has reached PREDETONATING is kept as spent, so in that phase
      // only the charge state is cleared.
      if (state.charge.phase() != NaqibCharge.Phase.PREDETONATING) {
        refund(actor, state);
      }
      state.charge.clear();
      NaqibNetworking.broadcastState(actor, state.charge);
    }
  }

  public static boolean release(class_1309 actor) {
    Session session = SESSIONS.get(actor.method_5667());
    // A session started in another world cannot be released after the actor moves.
    if (session == null || session.world != actor.method_37908()) {
      return false;
    }
    if (!usable(actor)) {
      cancel(actor);
      return false;
    }
    // If the charge refuses to release, the energy paid so far goes back to the actor. Either way,
    // clients are told the new charge state.
    boolean detonate = session.charge.release();
    if (!detonate) {
      refund(actor, session);
    }
    NaqibNetworking.broadcastState(actor, session.charge);
    if (!detonate) {
      return false;
    }
    // The session is left in SESSIONS on purpose. tickDetonations aborts any unanchored detonation
    // whose session has disappeared.
    Detonation sequence = new Detonation(actor, session.goldenBoyDetonation);
    DETONATIONS.add(sequence);
    // The first due pulse fires on the same tick as the release. tickDetonations skips that tick
    // for this detonation so the pulse is not emitted twice.
    emit(sequence, sequence.clock.consumeDue());
    return true;
  }

  private static void tick(MinecraftServer server) {
    // Energy for every online player is updated before any session, so a charge slice spent this
    // tick sees that tick's recharge.
    for (class_3222 player : server.method_3760().method_14571()) {
      tickEnergy(player, server);
    }
    var iterator = SESSIONS.values().iterator();
    while (iterator.hasNext()) {
      Session session = iterator.next();
      class_1309 actor = session.actor;
      // If the actor is removed, dead or in a different world, the session is refunded, cleared,
      // broadcast and removed in one step.
      if (actor.method_31481() || !actor.method_5805() || session.world != actor.method_37908()) {
        refund(actor, session);
        session.charge.clear();
        NaqibNetworking.broadcastState(actor, session.charge);
        iterator.remove();
        continue;
      }
      // Losing usability in PREDETONATING clears the charge without a refund. Losing it while
      // charging cancels the charge and refunds it.
      if (!usable(actor) && session.charge.phase() == NaqibCharge.Phase.PREDETONATING) {
        session.charge.clear();
        NaqibNetworking.broadcastState(actor, session.charge);
      } else if (!usable(actor) && session.charge.charging()) {
        session.charge.cancel();
        refund(actor, session);
        NaqibNetworking.broadcastState(actor, session.charge);
      }
      // The phase is captured before ticking so that a phase change is broadcast at once. Without
      // a change, a broadcast is sent only on even server ticks.
      NaqibCharge.Phase before = session.charge.phase();
      // The charge advances only on ticks where SandevistanManager lets the actor's time move.
      // While charging, each such tick must pay its slice, or the charge is cancelled and
      // refunded.
      if (SandevistanManager.shouldAdvance(actor)) {
        if (session.charge.charging() && !spendChargeTick(actor, session)) {
          session.charge.cancel();
          refund(actor, session);
        } else {
          session.charge.tick();
        }
      }
      if (before != session.charge.phase() || server.method_3780() % 2 == 0) {
        NaqibNetworking.broadcastState(actor, session.charge);
      }
      if (session.charge.phase() == NaqibCharge.Phase.IDLE) {
        iterator.remove();
      }
    }
    tickDetonations(server);
  }

  /** Whether the actor's Naqib energy covers the cost after V-System adjustment. */
  public static boolean canAfford(class_1309 actor, double base) {
    // An actor with unlimited energy can always afford the cost.
    if (EnergyModifiers.hasUnlimitedEnergy(actor)) {
      return true;
    }
    // An actor that is neither a player nor a mob gets an infinite cost, which the finiteness
    // check below turns into false.
    double adjusted = actor instanceof class_3222 player
        ? VSystemManager.adjustResourceCost(player, base)
        : actor instanceof class_1308 mob
            ? MobVSystemManager.adjustResourceCost(mob, base)
            : Double.POSITIVE_INFINITY;
    // The 1e-6 tolerance absorbs rounding, so 49.9999995 energy still covers a cost of 50.
    return Double.isFinite(adjusted) && energy(actor) + 1.0e-6 >= adjusted;
  }

  private static boolean canAffordFullCharge(class_1309 actor) {
    boolean enough = canAfford(actor, NaqibConfig.current().explosionEnergyCost);
    if (!enough && actor instanceof class_3222 player) {
      player.method_7353(class_2561.method_43471("message.compoundv.not_enough_energy"), true);
    }
    return enough;
  }

  /**
   * A charge that is already ready, or an actor with unlimited energy, pays nothing more.
   */
  private static boolean spendChargeTick(class_1309 actor, Session session) {
    if (session.charge.ready() || EnergyModifiers.hasUnlimitedEnergy(actor)) {
      return true;
    }
    // The cost is split evenly over the charge duration, with a floor of 1 to avoid division by
    // zero. A cost of 60 over 40 ticks is 1.5 per tick before the V-System adjustment.
    double base = NaqibConfig.current().explosionEnergyCost / Math.max(1, session.charge.duration());
    double paid = spendNaqib(actor, base);
    if (!Double.isFinite(paid)) {
      return false;
    }
    // The reserve adds up the adjusted amounts actually paid, so a refund returns exactly what was
    // taken.
    session.reservedEnergy += paid;
    return true;
  }

  /** Spends Naqib energy, returning the adjusted cost paid, or NaN if it could not be paid. */
  public static double spendNaqib(class_1309 actor, double base) {
    // For a player, a cost that is negative or not finite is rejected. Payment floors the value at
    // zero and records the tick, which restarts the recharge delay. Mobs delegate to
    // MobResourceAccess, and any other actor gets NaN.
    if (EnergyModifiers.hasUnlimitedEnergy(actor)) {
      return 0.0;
    }
    double adjusted;
    boolean paid;
    if (actor instanceof class_3222 player) {
      adjusted = VSystemManager.adjustResourceCost(player, base);
      EnergyState state = energy(player);
      paid = Double.isFinite(adjusted) && adjusted >= 0.0 && state.value + 1.0e-6 >= adjusted;
      if (paid) {
        state.value = Math.max(0.0, state.value - adjusted);
        state.lastUseTick = player.method_5682().method_3780();
      }
    } else if (actor instanceof class_1308 mob) {
      adjusted = MobVSystemManager.adjustResourceCost(mob, base);
      paid = MobResourceAccess.tryConsume(mob, detonationResourcePower(actor), adjusted);
    } else {
      return Double.NaN;
    }
    return paid ? adjusted : Double.NaN;
  }

  private static void refund(class_1309 actor, Session session) {
    // The reserve is zeroed before refunding, so when cancel and then remove both run, the energy
    // comes back only once.
    double paid = session.reservedEnergy;
    session.reservedEnergy = 0.0;
    if (paid > 0.0 && !EnergyModifiers.hasUnlimitedEnergy(actor)) {
      refundNaqib(actor, paid);
    }
  }

  /**
   * A player's refund is capped at the maximum. A mob's resource is set to its current value plus
   * the amount, with no cap applied here.
   */
  static void refundNaqib(class_1309 actor, double amount) {
    if (actor instanceof class_3222 player) {
      EnergyState state = energy(player);
      state.value = Math.min(NaqibConfig.current().maximumEnergy, state.value + amount);
    } else if (actor instanceof class_1308 mob) {
      Power resourcePower = detonationResourcePower(actor);
      MobResourceAccess.set(mob, resourcePower, MobResourceAccess.get(mob, resourcePower) + amount);
    }
  }

  /**
   * Only players holding one of the three powers are updated. Unlimited energy pins the value to
   * the maximum.
   */
  private static void tickEnergy(class_3222 player, MinecraftServer server) {
    if (!PowerAbilityAccess.has(player, ModPowers.NAQIB) && !PowerAbilityAccess.has(player, ModPowers.GOLDEN_BOY) &&
        !PowerAbilityAccess.has(player, ModPowers.SIXSEVEN)) {
      return;
    }
    EnergyState state = energy(player);
    double maximum = NaqibConfig.current().maximumEnergy;
    if (EnergyModifiers.hasUnlimitedEnergy(player)) {
      state.value = maximum;
    } else if (server.method_3780() - state.lastUseTick >= NaqibConfig.current().energyRechargeDelayTicks
        && state.value < maximum && SandevistanManager.shouldAdvance(player)) {
      state.value = Math.min(maximum, state.value + EnergyModifiers.modifyRecharge(player,
          NaqibConfig.current().energyRechargePerSecond / 20.0));
    }
    // Every even tick, each qualifying player is sent their energy and charge snapshot.
    if (server.method_3780() % 2 == 0) {
      NaqibNetworking.sendState(player, player, snapshot(player));
    }
  }

  private static EnergyState energy(class_3222 player) {
    return ENERGY.computeIfAbsent(player.method_5667(), ignored ->
        new EnergyState(NaqibConfig.current().maximumEnergy));
  }

  private static void tickDetonations(MinecraftServer server) {
    var pulseIterator = PULSES.iterator();
    while (pulseIterator.hasNext()) {
      Pulse pulse = pulseIterator.next();
      // A pulse ages only when time advances at its own center.
      if (SandevistanManager.shouldAdvance(pulse.world, class_2338.method_49638(pulse.center))) {
        pulse.age++;
      }
      if (pulse.age >= (NaqibSequence.precursor(pulse.index) ? 10 : 160)) {
        pulseIterator.remove();
        continue;
      }
      for (class_3222 player : pulse.world.method_18456()) {
        // Distance is compared squared, so 128 blocks means 16384. Set.add is true only the first
        // time, so each player is sent a given pulse once.
        if (player.method_5707(pulse.center) <= 128.0 * 128.0 &&
            pulse.observers.add(player.method_5667())) {
          NaqibNetworking.sendPulse(player, pulse);
        }
      }
    }
    var iterator = DETONATIONS.iterator();
    while (iterator.hasNext()) {
      Detonation detonation = iterator.next();
      // The pulse due at the release tick was already emitted by release.
      if (detonation.startedTick == server.method_3780()) {
        continue;
      }
      // Before the clock is anchored, the detonation is tied to the actor. It aborts, with remove
      // deciding any refund, if the actor becomes unusable, changes world or loses its session.
      // Once anchored, it runs on without the actor.
      if (!detonation.clock.anchored() && (!usable(detonation.actor)
          || detonation.world != detonation.actor.method_37908()
          || !SESSIONS.containsKey(detonation.actor.method_5667()))) {
        remove(detonation.actor);
        iterator.remove();
        continue;
      }
      // An anchored sequence follows time at its center, and an unanchored one follows the actor's
      // time.
      boolean advance = detonation.clock.anchored()
          ? SandevistanManager.shouldAdvance(detonation.world, class_2338.method_49638(detonation.center))
          : SandevistanManager.shouldAdvance(detonation.actor);
      if (!advance) {
        continue;
      }
      detonation.clock.advance();
      // A negative value means no pulse is due on this tick.
      int pulse = detonation.clock.consumeDue();
      if (pulse >= 0) {
        emit(detonation, pulse);
      }
      if (detonation.clock.finished()) {
        iterator.remove();
      }
    }
  }

  private static void emit(Detonation detonation, int index) {
    boolean precursor = NaqibSequence.precursor(index);
    boolean main = NaqibSequence.main(index);
    if (precursor || main) {
      // Precursor and main pulses re-read the actor's position, raised by 0.52 of its height, so
      // later pulses use the last of these centers.
      detonation.center = detonation.actor.method_19538().method_1031(0.0,
          detonation.actor.method_17682() * 0.52, 0.0);
    }
    class_243 center = detonation.center;
    if (index > 3) {
      // Later pulses scatter around the center in a ring.
      Random random = new Random(detonation.seed + index * 7919L);
      double angle = (index - 4) * Math.PI / 3.0 + (random.nextDouble() - 0.5) * 0.5;
      double radius = 4.0 + random.nextDouble() * 8.0;
      center = center.method_1031(Math.cos(angle) * radius, (random.nextDouble() - 0.5) * 4.0,
          Math.sin(angle) * radius);
    }
    if (main) {
      // The main pulse ends the actor's charge session and tells clients it cleared.
      remove(detonation.actor);
    }
    // The explosion and the pulse packet share this per-index seed.
    long seed = detonation.seed + index * 104729L;
    // Precursor pulses cause no explosion, only the pulse, sound and visuals. Main pulses use
    // 67.0F and 192, where other pulses use 20.0F and 24.
    if (!precursor) {
      NaqibExplosion.detonate(detonation.actor, detonation.world, center,
          NaqibSequence.strength(index, detonation.strength), main ? 67.0F : 20.0F, main ? 192 : 24, seed,
          detonation.terrain);
    }
    // The Golden Boy death is applied after the main explosion has gone off.
    if (main && detonation.goldenBoyDetonation) {
      applyGoldenBoySelfDetonationDeath(detonation.actor);
    }
    Pulse pulse = new Pulse(detonation, index, center, seed);
    PULSES.add(pulse);
    for (class_3222 player : detonation.world.method_18456()) {
      if (player.method_5707(center) <= 128.0 * 128.0) {
        // Players in range are marked as observers at once, so tickDetonations does not send them
        // the same pulse again.
        pulse.observers.add(player.method_5667());
        NaqibNetworking.sendPulse(player, pulse);
      }
    }
    class_3419 category = class_3419.field_15248;
    // Precursor sounds grow louder and lower in pitch by index. Index 0 plays at volume 0.55 and
    // pitch 1.55, and index 2 at 0.95 and 1.11.
    if (precursor) {
      SpatialAbilityAudio.point(detonation.world, center, class_3417.field_15152, category,
          0.55F + index * 0.2F, 1.55F - index * 0.22F, 80.0);
    } else {
      SpatialAbilityAudio.explosion(detonation.world, center, main ? 3.0F : 1.1F, main ? 40.0 : 12.0);
      ScreenShakeNetworking.broadcast(detonation.world, center, main ? 160.0 : 72.0, main ? 12.0F : 3.0F, main ? 56 : 20, null);
      SpatialAbilityAudio.point(detonation.world, center, class_3417.field_15013, category,
          main ? 1.5F : 0.5F, 0.65F, 96.0);
      if (main) {
        SpatialAbilityAudio.point(detonation.world, center, class_3417.field_15152, category,
            3.6F, 0.68F, 240.0);
        SpatialAbilityAudio.point(detonation.world, center, class_3417.field_15047.comp_349(), category,
            3.2F, 0.38F, 200.0);
        SpatialAbilityAudio.point(detonation.world, center, class_3417.field_38830, category,
            2.0F, 0.55F, 180.0);
      }
    }
  }

  private static void applyGoldenBoySelfDetonationDeath(class_1309 actor) {
    // Players whose ability flag field_7480 is set are spared.
    if (actor instanceof class_3222 player && player.method_31549().field_7480) {
      return;
    }
    if (actor.method_5805()) {
      // The hit is made with Float.MAX_VALUE damage of the self-detonation type.
      actor.method_5643(ModDamageTypes.source((class_3218) actor.method_37908(),
          ModDamageTypes.GOLDEN_BOY_SELF_DETONATION), Float.MAX_VALUE);
    }
    // The blood explosion plays only if the actor actually died, so a hit that was blocked leaves
    // no effect.
    if (!actor.method_5805()) {
      BloodExplosionManager.playReincorporationExplosion(actor, actor);
    }
  }

  /** A single detonation pulse, sent once to each nearby player. */
  static final class Pulse {
    final class_3218 world;
    final UUID owner;
    final UUID sequence;
    final int entityId;
    final int index;
    final class_243 center;
    final long seed;
    final int visualColor;
    final Set<UUID> observers = new HashSet<>();
    int age;

    /**
     * Identity comes from the detonation, so clients can group pulses by sequence id and owning
     * entity. visualColor is always 0.
     */
    Pulse(Detonation detonation, int index, class_243 center, long seed) {
      this.world = detonation.world;
      this.owner = detonation.actor.method_5667();
      this.entityId = detonation.actor.method_5628();
      this.sequence = detonation.id;
      this.index = index;
      this.center = center;
      this.seed = seed;
      this.visualColor = 0;
    }
  }

  /**
   * Without a session, an empty charge is returned for syncing.
   */
  private static NaqibCharge snapshot(class_1309 actor) {
    Session session = SESSIONS.get(actor.method_5667());
    return session == null ? new NaqibCharge() : session.charge;
  }

  /**
   * The world is fixed at start, and release and tick both reject a session once the actor's world
   * differs from it.
   */
  private static final class Session {
    final class_1309 actor;
    final class_1937 world;
    final NaqibCharge charge = new NaqibCharge();
    final boolean goldenBoyDetonation;
    /**
     * Energy paid into the current charge, held until a refund zeroes it.
     */
    double reservedEnergy;

    Session(class_1309 actor, boolean goldenBoyDetonation) {
      this.actor = actor;
      this.world = actor.method_37908();
      this.goldenBoyDetonation = goldenBoyDetonation;
    }
  }

  /**
   * Seed, start tick, strength and terrain permission are fixed at release, so a config change
   * mid-sequence does not affect this detonation. center stays null until the first precursor or
   * main pulse sets it.
   */
  private static final class Detonation {
    final class_1309 actor;
    final class_3218 world;
    final UUID id = UUID.randomUUID();
    final NaqibSequence clock = new NaqibSequence();
    final long seed;
    final int startedTick;
    final float strength;
    final boolean terrain;
    final boolean goldenBoyDetonation;
    class_243 center;

    Detonation(class_1309 actor, boolean goldenBoyDetonation) {
      this.actor = actor;
      this.world = (class_3218) actor.method_37908();
      this.seed = world.field_9229.method_43055();
      this.startedTick = world.method_8503().method_3780();
      this.strength = NaqibConfig.current().explosionStrength;
      this.terrain = NaqibExplosion.terrainAllowed(actor, world);
      this.goldenBoyDetonation = goldenBoyDetonation;
    }
  }

  private static final class EnergyState {
    double value;
    /**
     * Starting far in the past lets a new state recharge at once, without the subtraction in
     * tickEnergy overflowing.
     */
    long lastUseTick = -(1L << 62);

    EnergyState(double value) {
      this.value = value;
    }
  }
}
