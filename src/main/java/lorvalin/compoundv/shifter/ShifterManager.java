/*
 * Runs a shape-shifting power on the server. Melee hits or direct calls capture a living target's
 * appearance into the player's library, and a morph request starts a timed transition that a later
 * tick commits into a stable form. Per-player state lives in three static collections keyed by
 * player UUID (pending transitions, fractional drain carry, and who got flight from a form), next
 * to the persisted ShifterData reached through PowerManager. tickRealTime must run every tick for
 * each player: it drains the active disguise, commits due transitions, applies form traits and
 * resyncs clients every 20 ticks. The hooks installed by register block interaction
 * mid-transition, resync on join and rename chat.
 */
package lorvalin.compoundv.shifter;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.mixin.PlayerModelPartsAccessor;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PlayerPowerData;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.size.EntitySizeManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1531;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_238;
import net.minecraft.class_2487;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_5134;
import net.minecraft.class_6862;
import net.minecraft.class_7471;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8111;

public final class ShifterManager {
	/**
	 * TRANSITION_TICKS is added to the world time in begin, so a morph commits 60 ticks after it
	 * starts. MAX_ENTRIES is used here only as the argument of the library-full message; the limit
	 * itself is decided by ShifterData.add.
	 */
	public static final int BATTERY_TICKS = 12_000,TRANSITION_TICKS = 60,MAX_ENTRIES = 128;

	/**
	 * A player is transforming exactly while a key is present here, so every path that ends or
	 * cancels a morph removes it: commit, forceClear, onCopied, join and disconnect.
	 */
	private static final Map<UUID,Transition> TRANSITIONS = new LinkedHashMap<>();
	/**
	 * Carries the fractional part of the drain between ticks. disguiseDrainTicks always stores
	 * progress minus its floor, so the kept value stays in [0,1). Entries are dropped while no
	 * disguise is active, on forceClear and on disconnect.
	 */
	private static final Map<UUID,Double> DISGUISE_DRAIN_PROGRESS = new ConcurrentHashMap<>();
	/**
	 * Records only players whose flight flag was switched on by a flying form, so updateFormFlight
	 * revokes just the flight it granted itself and leaves flight that was already on untouched.
	 */
	private static final Set<UUID> FORM_FLIGHT_GRANTED = ConcurrentHashMap.newKeySet();
	/**
	 * Re-entrancy guard for presentChatIdentity; it is true only during the resend.
	 */
	private static boolean rebroadcastingChat;

	/**
	 * Fixed ids let removeAttributeModifiers find and strip the same modifiers again.
	 * applyStableForm adds only the health, armor, toughness and knockback-resistance ids, while
	 * the removal sweep covers all eight.
	 */
	private static final UUID MAX_HEALTH_MODIFIER = UUID.fromString("1335d3e5-508c-48db-a07e-d55f43092a01"),
			MOVE_SPEED_MODIFIER = UUID.fromString("1335d3e5-508c-48db-a07e-d55f43092a02"),
			ATTACK_DAMAGE_MODIFIER = UUID.fromString("1335d3e5-508c-48db-a07e-d55f43092a03"),
			ATTACK_SPEED_MODIFIER = UUID.fromString("1335d3e5-508c-48db-a07e-d55f43092a04"),
			ARMOR_MODIFIER = UUID.fromString("1335d3e5-508c-48db-a07e-d55f43092a05"),
			TOUGHNESS_MODIFIER = UUID.fromString("1335d3e5-508c-48db-a07e-d55f43092a06"),
			KB_RESIST_MODIFIER = UUID.fromString("1335d3e5-508c-48db-a07e-d55f43092a07"),
			ATTACK_KB_MODIFIER = UUID.fromString("1335d3e5-508c-48db-a07e-d55f43092a08");

	/**
	 * Entity-type tags under the mod's shifter/traits path. Whether the disguised form's type is
	 * in a tag decides which hooks in tickTraits and the public trait queries apply, through
	 * ShifterFormMechanics.hasTrait.
	 */
	private static final class_6862<class_1299<?>> FLYING = trait("flying"),CLIMBING = trait("climbing"),
			AQUATIC = trait("aquatic"),WATER_BOUND = trait("water_bound"),FALL_IMMUNE = trait("fall_immune"),
			SLOW_FALLING = trait("slow_falling"),SUNLIGHT_BURNING = trait("sunlight_burning"),
			WATER_SENSITIVE = trait("water_sensitive");

	/**
	 * Order matters: relationshipGroup returns the first faction tag that contains the type, so a
	 * type tagged in two factions resolves to the earlier name.
	 */
	private static final List<String> FACTION_NAMES = List.of("undead","illager","piglin","guardian","arthropod","golem");

	private ShifterManager(){}

	/**
	 * Each interaction hook answers with the cancelling result only for a server-side player who
	 * is mid-transition, and with the pass-through result otherwise, so other handlers still run.
	 * The item hook does the same, wrapping the held stack.
	 */
	public static void register(){
		AttackEntityCallback.EVENT.register((player,world,hand,target,hit) -> (!world.method_8608() && player instanceof class_3222 source && isTransforming(source)) ? class_1269.field_5814 : class_1269.field_5811);
		AttackBlockCallback.EVENT.register((player,world,hand,pos,direction) -> (!world.method_8608() && player instanceof class_3222 source && isTransforming(source)) ? class_1269.field_5814 : class_1269.field_5811);
		UseEntityCallback.EVENT.register((player,world,hand,target,hit) -> (!world.method_8608() && player instanceof class_3222 source && isTransforming(source)) ? class_1269.field_5814 : class_1269.field_5811);
		UseBlockCallback.EVENT.register((player,world,hand,hit) -> (!world.method_8608() && player instanceof class_3222 source && isTransforming(source)) ? class_1269.field_5814 : class_1269.field_5811);
		UseItemCallback.EVENT.register((player,world,hand) -> {
			class_1799 stack = player.method_5998(hand);
			return (!world.method_8608() && player instanceof class_3222 source && isTransforming(source)) ? class_1271.method_22431(stack) : class_1271.method_22430(stack);
		});
		// Join handling is deferred onto the server thread with execute instead of running inside
		// the connection callback.
		ServerPlayConnectionEvents.JOIN.register((handler,sender,server) -> server.execute(() -> onJoin(handler.field_14140)));
		// Only transient transition and drain state is dropped. The persisted ShifterData is kept,
		// so an active disguise is still set on reconnect and onJoin reapplies it.
		ServerPlayConnectionEvents.DISCONNECT.register((handler,server) -> {TRANSITIONS.remove(handler.field_14140.method_5667());DISGUISE_DRAIN_PROGRESS.remove(handler.field_14140.method_5667());});
		ServerMessageEvents.ALLOW_CHAT_MESSAGE.register(ShifterManager::presentChatIdentity);
	}

	private static void onJoin(class_3222 player){
		// A transition never survives a rejoin. Clearing it first means applyStableForm and the
		// broadcasts below see only the committed active form.
		TRANSITIONS.remove(player.method_5667());
		applyStableForm(player);
		ShifterNetworking.syncLibrary(player);
		// Sends the joining player the current look of every online player who has an active
		// disguise, together with that player's pending transition if any. Afterwards the joiner's
		// own look goes out to everyone.
		for(class_3222 online : player.method_5682().method_3760().method_14571()){
			ShifterDisguise active = PowerManager.getData(online).getShifterData().active();
			if(active != null) ShifterNetworking.sendAppearance(player,online,active,TRANSITIONS.get(online.method_5667()));
		}
		ShifterNetworking.broadcastAppearance(player,null);
	}

	/**
	 * Ticks in this order: suppression check, drain and expiry, transition commit, traits, then
	 * the once-per-second sync. An early return after a clear or expiry skips traits for that
	 * tick.
	 */
	public static void tickRealTime(class_3222 player){
		ShifterData data = PowerManager.getData(player).getShifterData();
		Transition transition = TRANSITIONS.get(player.method_5667());
		// A dead, powerless or silenced player loses any disguise or pending transition at once.
		// Form-granted flight is revoked even when there was nothing to clear.
		boolean usable = player.method_5805() && PowerAbilityAccess.has(player,ModPowers.THE_SHIFTER) && !PowerSilenceManager.isSilenced(player);
		if(!usable){
			if(data.active() != null || transition != null) forceClear(player,false,"message.compoundv.shifter.suppressed");
			updateFormFlight(player,false);
			return;
		}
		ShifterDisguise active = data.active();
		int drainTicks = active == null ? 0 : disguiseDrainTicks(player);
		if(active == null) DISGUISE_DRAIN_PROGRESS.remove(player.method_5667());
		// At a rate of 0.5, progress goes 0.5 then 1.0, so one tick is consumed every other tick.
		// When the charge hits zero the entry is cleared and then deleted from the library. The id
		// is read first because forceClear nulls the active id.
		if(active != null && drainTicks > 0 && active.drainTicks(drainTicks) <= 0){
			UUID expired = active.entryId();
			forceClear(player,false,"message.compoundv.shifter.expired");
			data.removeExpired(expired);
			ShifterNetworking.syncLibrary(player);
			return;
		}
		// Commit is driven by world time, not a counter. A transition started at time 1000 gets
		// completesAt 1060 and commits on the first tick at or after 1060, even if ticks were
		// skipped.
		if(transition != null && transition.remainingTicks(player.method_51469().method_8510()) <= 0) commit(player,transition);
		tickTraits(player);
		// The modulo throttles timer and appearance syncs to one tick in twenty. Appearance is
		// rebroadcast only while disguised or transforming, and the commit above may already have
		// removed the transition.
		if(player.field_6012 % 20 == 0){
			ShifterNetworking.syncTimer(player,data.active());
			if(data.active() != null || TRANSITIONS.containsKey(player.method_5667())) ShifterNetworking.broadcastAppearance(player,TRANSITIONS.get(player.method_5667()));
		}
	}

	/**
	 * The public entry requires a living target. The melee path passes true, so a target killed by
	 * the same hit can still be captured.
	 */
	public static void capture(class_3222 player,class_1297 rawTarget){ capture(player,rawTarget,false); }

	private static void capture(class_3222 player,class_1297 rawTarget,boolean successfulMeleeHit){
		// A removed entity is never captured; a dead one only through the melee path.
		if(isTransforming(player) || rawTarget == null || rawTarget.method_31481() || !successfulMeleeHit && !rawTarget.method_5805()) return;
		class_1309 target = rawTarget instanceof class_1309 living ? living : null;
		// Rejects the player itself, class_1531 instances, and any type in the mod's own namespace
		// (see isTechnical).
		if(target == null || target == player || target instanceof class_1531 || isTechnical(target)) return;
		ShifterDisguise captured;
		// Player targets are stored by profile: the first textures property, its signature when
		// present, slim-model detection from the decoded texture JSON, and the model-parts byte
		// read through the accessor mixin.
		if(target instanceof class_1657 targetPlayer){
			Property texture = targetPlayer.method_7334().getProperties().get("textures").stream().findFirst().orElse(null);
			String value = texture == null ? null : texture.getValue();
			String signature = texture != null && texture.hasSignature() ? texture.getSignature() : null;
			byte modelParts = targetPlayer.method_5841().method_12789(PlayerModelPartsAccessor.compoundv$getPlayerModelParts());
			captured = ShifterDisguise.player(targetPlayer.method_5667(),targetPlayer.method_7334().getName(),value,signature,isSlimTexture(value),modelParts);
		} else {
			// Mob targets are written to NBT and passed through the sanitizer. A null result
			// aborts with the unsafe message; otherwise the sanitized NBT, its hash and
			// description are stored with the registry id and the classification.
			class_2487 raw = new class_2487();
			target.method_5647(raw);
			var safe = ShifterAppearanceSanitizer.sanitize(raw);
			if(safe == null){ feedback(player,"message.compoundv.shifter.unsafe"); return; }
			class_2960 typeId = class_7923.field_41177.method_10221(target.method_5864());
			captured = ShifterDisguise.mob(typeId,target.method_5864().method_5897().getString(),ShifterClassifier.classify(target),safe.nbt(),safe.hash(),safe.description());
		}
		ShifterData data = PowerManager.getData(player).getShifterData();
		// Capturing an identity already in the library recharges that entry instead of adding a
		// copy. The timer is resynced too, because the recharged entry may be the active one.
		ShifterDisguise duplicate = data.findIdentity(captured.identityKey());
		if(duplicate != null){
			duplicate.recharge();
			ShifterNetworking.syncLibrary(player);
			ShifterNetworking.syncTimer(player,data.active());
			return;
		}
		// A false result from add is reported as a full library.
		if(!data.add(captured)){ feedback(player,"message.compoundv.shifter.full",MAX_ENTRIES); return; }
		feedback(player,"message.compoundv.shifter.captured",captured.displayName());
		ShifterNetworking.syncLibrary(player);
	}

	public static void onSuccessfulMeleeDamage(class_1309 target,class_1282 source){
		// Only direct melee damage counts: the source must carry the damage type key checked here,
		// and both entities read from the source must be the same server player. Projectiles and
		// other indirect damage fall through.
		if(source == null || !source.method_49708(class_8111.field_42320) || source.method_5526() != source.method_5529() || !(source.method_5529() instanceof class_3222 attacker)) return;
		if(!PowerAbilityAccess.has(attacker,ModPowers.THE_SHIFTER) || isTransforming(attacker)) return;
		capture(attacker,target,true);
	}

	public static void openLibrary(class_3222 player){ if(canUse(player)) ShifterNetworking.openLibrary(player); }

	/**
	 * Checks run in this order: entry exists with charge left, entry not already active, form can
	 * be created, form fits. The no_fit message is chosen only when the form can be built but the
	 * space check fails.
	 */
	public static void requestMorph(class_3222 player,UUID entryId){
		if(!canUse(player) || isTransforming(player)) return;
		ShifterDisguise target = PowerManager.getData(player).getShifterData().find(entryId);
		if(target == null || target.remainingTicks() <= 0){ feedback(player,"message.compoundv.shifter.unavailable"); return; }
		// Morphing into the entry that is already active is a silent no-op.
		if(entryId.equals(PowerManager.getData(player).getShifterData().activeEntryId())) return;
		if(!formAvailable(player,target) || !fits(player,target)){
			feedback(player,formAvailable(player,target) ? "message.compoundv.shifter.no_fit" : "message.compoundv.shifter.unavailable");
			return;
		}
		begin(player,entryId);
	}

	/**
	 * Starts a transition with a null target, which commit turns into clearing the active entry
	 * after the usual delay.
	 */
	public static void requestClear(class_3222 player){
		if(!canUse(player) || isTransforming(player)) return;
		if(PowerManager.getData(player).getShifterData().active() != null) begin(player,null);
	}

	/**
	 * Records the current active id as the source and completesAt = now + TRANSITION_TICKS, then
	 * broadcasts the in-progress look and plays a sound at the player's position.
	 */
	private static void begin(class_3222 player,UUID targetId){
		player.method_5848();
		Transition transition = new Transition(PowerManager.getData(player).getShifterData().activeEntryId(),targetId,player.method_51469().method_8510() + TRANSITION_TICKS);
		TRANSITIONS.put(player.method_5667(),transition);
		ShifterNetworking.broadcastAppearance(player,transition);
		player.method_37908().method_8396(null,player.method_24515(),class_3417.field_15095,class_3419.field_15248,0.8F,0.65F);
	}

	/**
	 * Removes the transition before validating, so a failed commit still ends the transforming
	 * state. The target is checked again because the library or surroundings can change during the
	 * delay; on failure the unchanged previous form is reapplied. A null target skips the check
	 * and clears the active entry.
	 */
	private static void commit(class_3222 player,Transition transition){
		TRANSITIONS.remove(player.method_5667());
		ShifterData data = PowerManager.getData(player).getShifterData();
		ShifterDisguise target = data.find(transition.targetId());
		if(transition.targetId() != null && (target == null || !formAvailable(player,target) || !fits(player,target))){
			feedback(player,target != null && formAvailable(player,target) ? "message.compoundv.shifter.no_fit" : "message.compoundv.shifter.unavailable");
			applyStableForm(player);
			ShifterNetworking.broadcastAppearance(player,null);
			return;
		}
		data.setActiveEntryId(transition.targetId());
		applyStableForm(player);
		ShifterNetworking.syncLibrary(player);
		ShifterNetworking.syncTimer(player,data.active());
		ShifterNetworking.broadcastAppearance(player,null);
	}

	public static void delete(class_3222 player,UUID entryId){
		// The library is resynced only when remove reports that an entry was actually deleted.
		if(!canUse(player) || isTransforming(player) || !PowerManager.getData(player).getShifterData().remove(entryId)) return;
		ShifterNetworking.syncLibrary(player);
	}

	public static void reorder(class_3222 player,UUID entryId,int direction){
		if(!canUse(player) || isTransforming(player)) return;
		if(PowerManager.getData(player).getShifterData().reorder(entryId,direction)) ShifterNetworking.syncLibrary(player);
	}

	/**
	 * Silent clear: no message key, and the active entry stays in the library.
	 */
	public static void onPowerUnavailable(class_3222 player){ forceClear(player,false,null); }

	/**
	 * Drops any transient transition and reapplies attributes from whatever active entry the
	 * copied data now holds.
	 */
	public static void onCopied(class_3222 player){
		TRANSITIONS.remove(player.method_5667());
		applyStableForm(player);
	}

	/**
	 * Takes effect at once, with no transition. The old id is read before it is nulled so
	 * deleteActive can still delete that entry. Attribute removal keeps the health fraction, and
	 * the null timer and null appearance tell clients the disguise is gone.
	 */
	public static void forceClear(class_3222 player,boolean deleteActive,String messageKey){
		TRANSITIONS.remove(player.method_5667());
		DISGUISE_DRAIN_PROGRESS.remove(player.method_5667());
		ShifterData data = PowerManager.getData(player).getShifterData();
		UUID old = data.activeEntryId();
		data.setActiveEntryId(null);
		if(deleteActive && old != null) data.removeExpired(old);
		removeAttributeModifiers(player,true);
		updateFormFlight(player,false);
		player.method_18382();
		if(messageKey != null) feedback(player,messageKey);
		ShifterNetworking.syncTimer(player,null);
		ShifterNetworking.broadcastAppearance(player,null);
	}

	// Accumulates fractional drain per tick and returns the whole ticks to consume now.
	private static int disguiseDrainTicks(class_3222 player){
		// The multiplier defaults to 1.0, which yields exactly one drain tick per call and leaves
		// no fractional carry.
		double rate = EmpoweredPowerModifiers.effective(player,EmpoweredPowerModifiers.Numeric.SHIFTER_DISGUISE_DRAIN_MULTIPLIER,1.0D);
		double progress = DISGUISE_DRAIN_PROGRESS.getOrDefault(player.method_5667(),0.0D) + rate;
		int wholeTicks = (int)Math.floor(progress);
		DISGUISE_DRAIN_PROGRESS.put(player.method_5667(),progress - wholeTicks);
		return wholeTicks;
	}

	/**
	 * The single test for the transforming state, shared by blocksAction, the interaction hooks
	 * and every request method.
	 */
	public static boolean isTransforming(class_1657 player){ return player != null && TRANSITIONS.containsKey(player.method_5667()); }
	public static boolean blocksAction(class_3222 player){ return isTransforming(player); }
	public static Transition transition(class_1657 player){ return player == null ? null : TRANSITIONS.get(player.method_5667()); }
	/**
	 * Returns null both for a null player and for a player without power data.
	 */
	public static ShifterDisguise active(class_1657 player){ if(player == null) return null; PlayerPowerData powerData = PowerManager.getData(player); return powerData == null ? null : powerData.getShifterData().active(); }
	public static class_4048 dimensions(class_1657 player,class_4050 pose){ return ShifterFormMechanics.dimensions(player,pose); }
	public static Float eyeHeight(class_1657 player,class_4050 pose,class_4048 dimensions){ return ShifterFormMechanics.eyeHeight(player,pose,dimensions); }
	public static boolean hasTrait(class_1657 player,class_6862<class_1299<?>> tag){ return ShifterFormMechanics.hasTrait(player,tag); }
	public static boolean canFly(class_1657 player){ return hasTrait(player,FLYING); }
	public static boolean canClimb(class_1657 player){ return hasTrait(player,CLIMBING); }
	public static boolean isAquatic(class_1657 player){ return hasTrait(player,AQUATIC); }
	public static boolean isWaterBound(class_1657 player){ return hasTrait(player,WATER_BOUND); }
	public static boolean isFallImmune(class_1657 player){ return hasTrait(player,FALL_IMMUNE); }
	public static boolean isSlowFalling(class_1657 player){ return hasTrait(player,SLOW_FALLING); }
	public static boolean burnsInSunlight(class_1657 player){ return hasTrait(player,SUNLIGHT_BURNING); }
	public static boolean isWaterSensitive(class_1657 player){ return hasTrait(player,WATER_SENSITIVE); }
	public static boolean isFireImmune(class_1657 player){ return ShifterFormMechanics.isFireImmune(player); }
	public static boolean isUndead(class_1657 player){ return ShifterFormMechanics.isUndead(player); }
	/**
	 * Undisguised players keep their normal display name; disguised ones get a plain literal of
	 * the disguise's display name.
	 */
	public static class_2561 presentedName(class_3222 player){ ShifterDisguise disguise = active(player); return disguise == null ? player.method_5476() : class_2561.method_43470(disguise.displayName()); }

	// Re-broadcasts chat from a disguised sender under the disguise name; the flag stops recursion.
	private static boolean presentChatIdentity(class_7471 message,class_3222 sender,class_2556.class_7602 parameters){
		// Returning true lets chat proceed unchanged. For a disguised sender the message is resent
		// with the name replaced and false cancels the original, so the message goes out once. If
		// the resend reaches this handler again, the flag lets it through.
		if(rebroadcastingChat || active(sender) == null) return true;
		rebroadcastingChat = true;
		try { sender.method_5682().method_3760().method_43673(message,sender,new class_2556.class_7602(parameters.comp_919(),presentedName(sender),parameters.comp_921())); }
		finally { rebroadcastingChat = false; }
		return false;
	}

	/**
	 * Only mob disguises with a type id can fool mobs, and a mob whose method_6065 is the
	 * candidate keeps targeting. After that: same type, ignore; same non-empty faction, ignore;
	 * otherwise ignore only for class_1588 observers with no natural conflict when the presented
	 * type's spawn group is field_6302. For example, a zombie ignores a player disguised as a husk
	 * because both group as undead.
	 */
	public static boolean shouldMobIgnoreDisguisedPlayer(class_1309 observer,class_1309 candidate){
		if(!(observer instanceof class_1308 mob)) return false;
		ShifterDisguise disguise = ShifterFormMechanics.active(candidate);
		if(disguise == null || disguise.kind() != ShifterDisguise.Kind.MOB || disguise.entityTypeId() == null) return false;
		if(mob.method_6065() == candidate) return false;
		class_2960 observerId = class_7923.field_41177.method_10221(observer.method_5864());
		if(observerId.equals(disguise.entityTypeId())) return true;
		String observerFaction = relationshipGroup(observerId),presentedFaction = relationshipGroup(disguise.entityTypeId());
		if(!observerFaction.isEmpty() && observerFaction.equals(presentedFaction)) return true;
		class_1299<?> presentedType = class_7923.field_41177.method_17966(disguise.entityTypeId()).orElse(null);
		if(presentedType == null || !(observer instanceof class_1588)) return false;
		if(naturalHostileConflict(observerId,disguise.entityTypeId())) return false;
		return presentedType.method_5891() == class_1311.field_6302;
	}

	/**
	 * Pairs that stay hostile despite the disguise. A wither accepts only undead forms, piglins
	 * and brutes still react to wither skeleton, hoglin and zoglin forms, and hoglins and zoglins
	 * still react to piglin forms.
	 */
	private static boolean naturalHostileConflict(class_2960 observer,class_2960 presented){
		String observerPath = observer.method_12832(),presentedPath = presented.method_12832();
		if(observerPath.equals("wither")) return !relationshipGroup(presented).equals("undead");
		if((observerPath.equals("piglin") || observerPath.equals("piglin_brute")) && (presentedPath.equals("wither_skeleton") || presentedPath.equals("hoglin") || presentedPath.equals("zoglin"))) return true;
		return (observerPath.equals("hoglin") || observerPath.equals("zoglin")) && (presentedPath.equals("piglin") || presentedPath.equals("piglin_brute"));
	}

	/**
	 * Faction tags take precedence over the built-in lists. The fallback compares only the path,
	 * so a type from another namespace with a matching path also groups. An empty string means no
	 * faction and never counts as a match.
	 */
	private static String relationshipGroup(class_2960 id){
		class_1299<?> type = class_7923.field_41177.method_17966(id).orElse(null);
		if(type != null){
			for(String faction : FACTION_NAMES){
				if(type.method_20210(class_6862.method_40092(class_7924.field_41266,TheBoysMod.id("shifter/factions/" + faction)))) return faction;
			}
		}
		String path = id.method_12832();
		if(Set.of("zombie","zombie_villager","husk","drowned","skeleton","stray","wither_skeleton","zombified_piglin","phantom").contains(path)) return "undead";
		if(Set.of("pillager","vindicator","evoker","illusioner","ravager","vex").contains(path)) return "illager";
		if(Set.of("piglin","piglin_brute").contains(path)) return "piglin";
		if(Set.of("guardian","elder_guardian").contains(path)) return "guardian";
		if(Set.of("spider","cave_spider","silverfish","endermite").contains(path)) return "arthropod";
		if(Set.of("iron_golem","snow_golem").contains(path)) return "golem";
		return "";
	}

	/**
	 * Slow falling multiplies downward vertical speed by 0.6 each tick while the two state checks
	 * allow it, so -1.0 becomes -0.6. Aquatic forms get their air refilled while the submersion
	 * check holds.
	 */
	private static void tickTraits(class_3222 player){
		updateFormFlight(player,canFly(player));
		if(isSlowFalling(player) && !player.method_24828() && !player.method_6128() && player.method_18798().field_1351 < 0.0D) player.method_18799(player.method_18798().method_18805(1.0D,0.6D,1.0D));
		if(isAquatic(player) && player.method_5869()) player.method_5855(player.method_5748());
		// Out of water, air drops by one per tick. At -20 it is reset to 0 and 2 damage is dealt,
		// so damage then repeats every 20 ticks.
		if(isWaterBound(player) && !player.method_5799()){
			int air = player.method_5669() - 1;
			player.method_5855(air);
			if(air <= -20){ player.method_5855(0); player.method_5643(player.method_48923().method_48824(),2.0F); }
		}
		// Sunlight-burning forms are set on fire for 8 whenever all three world and position
		// checks pass, refreshing every tick.
		if(burnsInSunlight(player) && player.method_37908().method_8530() && !player.method_5637() && player.method_37908().method_8311(player.method_24515())) player.method_5639(8);
		// Water-sensitive forms take 1 damage once per 20 ticks while the wet check holds.
		if(isWaterSensitive(player) && player.method_5637() && player.field_6012 % 20 == 0) player.method_5643(player.method_48923().method_48831(),1.0F);
	}

	/**
	 * Granting records the player only when the flag was off, so flight that was already on is
	 * never claimed. Revocation happens only for recorded players, and even then the flag stays if
	 * either player-state check or a flight passive still provides it.
	 */
	private static void updateFormFlight(class_3222 player,boolean shouldGrant){
		if(shouldGrant){
			if(!player.method_31549().field_7478){ player.method_31549().field_7478 = true; FORM_FLIGHT_GRANTED.add(player.method_5667()); player.method_7355(); }
			return;
		}
		if(!FORM_FLIGHT_GRANTED.remove(player.method_5667())) return;
		boolean otherFlight = PassiveAccess.hasRuntime(player,PassiveRegistry.FLIGHT) || PassiveAccess.hasRuntime(player,PassiveRegistry.STORM_FLIGHT);
		if(!player.method_7337() && !player.method_7325() && !otherFlight){
			player.method_31549().field_7478 = false;
			player.method_31549().field_7479 = false;
			player.method_7355();
		}
	}

	/**
	 * Acts only for flying forms that are currently airborne by flight: it stops flight, zeroes
	 * field_6017 and pushes the ability change.
	 */
	public static void interruptFlight(class_3222 player){
		if(!canFly(player) || !player.method_31549().field_7479) return;
		player.method_31549().field_7479 = false;
		player.field_6017 = 0.0F;
		player.method_7355();
	}

	/**
	 * Same usability test as tickRealTime: alive, holds the power and not silenced.
	 */
	private static boolean canUse(class_3222 player){ return player.method_5805() && PowerAbilityAccess.has(player,ModPowers.THE_SHIFTER) && !PowerSilenceManager.isSilenced(player); }

	/**
	 * Keeps the health fraction across the change: the ratio is taken before any modifier moves.
	 * At 10/20 with a form that brings max health to 40, health becomes 20. The result is clamped
	 * to at least 0.5 and at most max, so reapplying never kills. Player disguises only get the
	 * old modifiers removed.
	 */
	private static void applyStableForm(class_3222 player){
		float ratio = player.method_6063() <= 0.0F ? 1.0F : player.method_6032() / player.method_6063();
		removeAttributeModifiers(player,false);
		ShifterDisguise disguise = active(player);
		if(disguise != null && disguise.kind() == ShifterDisguise.Kind.MOB){
			class_1309 form = createForm(player,disguise);
			if(form != null){
				applyAttribute(player,form,class_5134.field_23716,MAX_HEALTH_MODIFIER,"Shifter form health");
				applyAttribute(player,form,class_5134.field_23724,ARMOR_MODIFIER,"Shifter form armor");
				applyAttribute(player,form,class_5134.field_23725,TOUGHNESS_MODIFIER,"Shifter form toughness");
				applyAttribute(player,form,class_5134.field_23718,KB_RESIST_MODIFIER,"Shifter form knockback resistance");
			}
		}
		player.method_6033(Math.max(0.5F,Math.min(player.method_6063(),player.method_6063() * ratio)));
		player.method_18382();
		refreshNearbyTargeting(player);
	}

	private static void refreshNearbyTargeting(class_3222 player){
		// Mobs within 48 blocks that currently target this player drop the target if the new form
		// now fools them.
		for(class_1308 mob : player.method_51469().method_8390(class_1308.class,player.method_5829().method_1014(48.0D),candidate -> candidate.method_5968() == player)){
			if(shouldMobIgnoreDisguisedPlayer(mob,player)) mob.method_5980(null);
		}
	}

	private static void applyAttribute(class_3222 player,class_1309 form,class_1320 attribute,UUID modifierId,String name){
		class_1324 destination = player.method_5996(attribute),source = form.method_5996(attribute);
		if(destination == null || source == null) return;
		// The modifier is the difference between the form's value and the player's, so the sum
		// equals the form's. A form at 40 against a player at 20 adds 20.
		double amount = source.method_6201() - destination.method_6201();
		// Differences within 1e-7 add no modifier.
		if(Math.abs(amount) > 1.0E-7D) destination.method_26835(new class_1322(modifierId,name,amount,class_1322.class_1323.field_6328));
	}

	/**
	 * Sweeps every id across every attribute, so a modifier is removed wherever it sits.
	 * applyStableForm passes false because it restores health itself after adding the new
	 * modifiers.
	 */
	private static void removeAttributeModifiers(class_3222 player,boolean preserveRatio){
		float ratio = player.method_6063() <= 0.0F ? 1.0F : player.method_6032() / player.method_6063();
		List.of(MAX_HEALTH_MODIFIER,MOVE_SPEED_MODIFIER,ATTACK_DAMAGE_MODIFIER,ATTACK_SPEED_MODIFIER,ARMOR_MODIFIER,TOUGHNESS_MODIFIER,KB_RESIST_MODIFIER,ATTACK_KB_MODIFIER).forEach(id -> {
			for(class_1320 attribute : List.of(class_5134.field_23716,class_5134.field_23719,class_5134.field_23721,class_5134.field_23723,class_5134.field_23724,class_5134.field_23725,class_5134.field_23718,class_5134.field_23722)){
				class_1324 instance = player.method_5996(attribute);
				if(instance != null && instance.method_6199(id) != null) instance.method_6200(id);
			}
		});
		if(preserveRatio && player.method_6032() > 0.0F && player.method_5805()) player.method_6033(Math.max(0.5F,Math.min(player.method_6063(),player.method_6063() * ratio)));
	}

	/**
	 * Player disguises always fit. A mob form's dimensions for pose field_18076 are scaled for the
	 * player, placed at the player's position, and method_8587 on that box decides.
	 */
	private static boolean fits(class_3222 player,ShifterDisguise disguise){
		if(disguise.kind() == ShifterDisguise.Kind.PLAYER) return true;
		class_1309 form = createForm(player,disguise);
		if(form == null) return false;
		class_4048 dimensions = EntitySizeManager.scaleDimensions(form.method_18377(class_4050.field_18076),player);
		class_238 box = dimensions.method_30757(player.method_19538()).method_1011(0.0001);
		return player.method_37908().method_8587(player,box);
	}

	/**
	 * Creates a throwaway entity on each call, so requestMorph can build several per request.
	 */
	private static boolean formAvailable(class_3222 player,ShifterDisguise disguise){ return disguise.kind() == ShifterDisguise.Kind.PLAYER || createForm(player,disguise) != null; }

	/**
	 * Builds an entity of the stored type in the player's world and loads the stored appearance
	 * NBT onto it; this method never adds it to the world. Failure while creating or loading is
	 * logged and treated as an unavailable form.
	 */
	private static class_1309 createForm(class_1657 player,ShifterDisguise disguise){
		if(disguise == null || disguise.entityTypeId() == null) return null;
		try {
			class_1299<?> type = class_7923.field_41177.method_17966(disguise.entityTypeId()).orElse(null);
			class_1297 entity = type == null ? null : type.method_5883(player.method_37908());
			if(!(entity instanceof class_1309 living) || entity instanceof class_1531) return null;
			living.method_5651(disguise.appearanceNbt());
			return living;
		} catch(RuntimeException exception){
			TheBoysMod.LOGGER.warn("Could not instantiate Shifter form {}",disguise.entityTypeId(),exception);
			return null;
		}
	}

	/**
	 * Types in the compoundv namespace count as technical and can't be captured.
	 */
	private static boolean isTechnical(class_1309 target){ class_2960 type = class_7923.field_41177.method_10221(target.method_5864()); return "compoundv".equals(type.method_12836()); }

	/**
	 * Decodes the base64 texture JSON and reads textures.SKIN.metadata.model; only the literal
	 * "slim" answers true. Values over 32768 characters are rejected before decoding, and any
	 * decode or parse failure, including a root that isn't an object, gives false.
	 */
	static boolean isSlimTexture(String textureValue){
		if(textureValue == null || textureValue.length() > 32_768) return false;
		try {
			String json = new String(Base64.getDecoder().decode(textureValue),StandardCharsets.UTF_8);
			JsonObject root = JsonParser.parseString(json).getAsJsonObject();
			JsonObject textures = root.getAsJsonObject("textures");
			if(textures == null || !textures.has("SKIN")) return false;
			JsonObject skin = textures.getAsJsonObject("SKIN");
			JsonObject metadata = skin == null ? null : skin.getAsJsonObject("metadata");
			return metadata != null && metadata.has("model") && "slim".equals(metadata.get("model").getAsString());
		} catch(RuntimeException ignored){ return false; }
	}

	/**
	 * Builds an entity-type tag key under the mod's shifter/traits path.
	 */
	private static class_6862<class_1299<?>> trait(String path){ return class_6862.method_40092(class_7924.field_41266,TheBoysMod.id("shifter/traits/" + path)); }
	private static void feedback(class_3222 player,String key,Object...args){ player.method_7353(class_2561.method_43469(key,args),true); }

	/**
	 * sourceId is the active entry when the transition started, null when undisguised; a null
	 * targetId means clear. remainingTicks never goes below zero.
	 */
	public record Transition(UUID sourceId,UUID targetId,long completesAt){ public int remainingTicks(long now){ return (int)Math.max(0L,completesAt - now); } }
}
