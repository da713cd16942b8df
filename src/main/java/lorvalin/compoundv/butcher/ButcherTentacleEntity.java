/*
 * Runs a server-driven tentacle entity that an owner launches to seek and latch onto a target,
 * lash along the owner's look direction, or act as a slotted support limb. Each tick dispatches on
 * the synced mode. The movement helpers step the tip, and they and the hit checks call back into
 * ButcherManager or hand off to ButcherSupportManager, which move the tentacle into another mode.
 * All paths end in beginRetracting, which eases the tip back to the owner's origin and discards
 * it. Mode, target, restraint and mirror values live in the synced data tracker so clients can
 * render them. UUIDs, anchor offsets and mode are saved to NBT.
 */
package lorvalin.compoundv.butcher;

import lorvalin.compoundv.lovesausage.LoveSausageConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1324;
import net.minecraft.class_1542;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

/**
 * Owns one tentacle's lifecycle. Server state such as owner and target UUIDs is kept in plain
 * fields, and anything a client needs to draw is copied into tracked data.
 */
public final class ButcherTentacleEntity extends class_1314 {
	/**
	 * Entity id of the owner, or -1. Clients use it to find the owner because they cannot resolve
	 * the server-side owner UUID.
	 */
	private static final class_2940<Integer> OWNER_ID = class_2945.method_12791(ButcherTentacleEntity.class, class_2943.field_13327);
	private static final class_2940<Integer> TARGET_ID = class_2945.method_12791(ButcherTentacleEntity.class, class_2943.field_13327);
	private static final class_2940<Integer> MODE = class_2945.method_12791(ButcherTentacleEntity.class, class_2943.field_13327);
	private static final class_2940<Float> EXTENSION = class_2945.method_12791(ButcherTentacleEntity.class, class_2943.field_13320);
	private static final class_2940<Integer> HURT_FLASH_TICKS = class_2945.method_12791(ButcherTentacleEntity.class, class_2943.field_13327);
	private static final class_2940<Boolean> LOVE_SAUSAGE = class_2945.method_12791(ButcherTentacleEntity.class, class_2943.field_13323);
	private static final class_2940<Integer> SUPPORT_SLOT = class_2945.method_12791(ButcherTentacleEntity.class, class_2943.field_13327);
	private static final class_2940<Boolean> MIRRORED_BY_SUPPORT = class_2945.method_12791(ButcherTentacleEntity.class, class_2943.field_13323);
	/**
	 * Which part of the target the grab anchor sits on: 0 upper, 1 lower, -1 neither. It is set
	 * from the anchor height in initialize and flips the recoil direction in beginRipRecoil.
	 */
	private static final class_2940<Integer> RESTRAINT_ROLE = class_2945.method_12791(ButcherTentacleEntity.class, class_2943.field_13327);
	private static final class_2940<Float> WRAP_PROGRESS = class_2945.method_12791(ButcherTentacleEntity.class, class_2943.field_13320);
	/**
	 * The mirrored values below are copies of another tentacle's attack, set only through
	 * mirrorAttackVisual. They are read back through the getVisual getters.
	 */
	private static final class_2940<Boolean> MIRRORING_ATTACK = class_2945.method_12791(ButcherTentacleEntity.class, class_2943.field_13323);
	private static final class_2940<Integer> MIRRORED_TARGET_ID = class_2945.method_12791(ButcherTentacleEntity.class, class_2943.field_13327);
	private static final class_2940<Integer> MIRRORED_RESTRAINT_ROLE = class_2945.method_12791(ButcherTentacleEntity.class, class_2943.field_13327);
	private static final class_2940<Float> MIRRORED_WRAP_PROGRESS = class_2945.method_12791(ButcherTentacleEntity.class, class_2943.field_13320);
	private static final String OWNER_UUID_KEY = "OwnerUuid";
	private static final String TARGET_UUID_KEY = "TargetUuid";
	private static final String TARGET_X_KEY = "TargetX";
	private static final String TARGET_Y_KEY = "TargetY";
	private static final String TARGET_Z_KEY = "TargetZ";
	private static final String TARGET_ANCHOR_Y_OFFSET_KEY = "TargetAnchorYOffset";
	private static final String TARGET_ANCHOR_LOCAL_X_KEY = "TargetAnchorLocalX";
	private static final String TARGET_ANCHOR_LOCAL_Z_KEY = "TargetAnchorLocalZ";
	private static final String RESTRAINT_ROLE_KEY = "RestraintRole";
	private static final String WRAP_PROGRESS_KEY = "WrapProgress";
	private static final String LOVE_SAUSAGE_KEY = "LoveSausage";

	/**
	 * Server-side identity of the owner. Every getOwner lookup and the owner-damage filter depend
	 * on it, and it is persisted.
	 */
	private UUID ownerUuid;
	private UUID targetUuid;
	/**
	 * Last destination the tip steered or recoiled toward. It starts at the zero vector until
	 * initialize, initializeSupport or a lash step sets it.
	 */
	private class_243 targetPoint = class_243.field_1353;
	/**
	 * The anchor is stored relative to the target: height above its feet plus sideways and forward
	 * distances in its body-yaw frame, so the grab point turns with the target.
	 */
	private double targetAnchorYOffset;
	private double targetAnchorLocalX;
	private double targetAnchorLocalZ;
	/**
	 * Counts every tick since spawn, including client ticks. It caps how long LASHING may steer
	 * before switching to a hold.
	 */
	private int ageTicks;
	private int lashHoldTicks;
	private int ripRecoilTicks;
	/**
	 * Item entities swept up by a lash. They are dragged to the tip each tick while holding or
	 * retracting.
	 */
	private final List<class_1542> grabbedItems = new ArrayList<>();
	private double lashHoldDistance;
	private boolean killedRetracting;
	/**
	 * Entities already struck by this tentacle's lash, so the same entity triggers onLashHit at
	 * most once.
	 */
	private final Set<UUID> lashHitTargets = new HashSet<>();
	/**
	 * Owner position from the previous server tick, null until the first one. It yields the
	 * owner's per-tick displacement during retraction.
	 */
	private class_243 lastOwnerPos = null;
	private class_243 retractionStartPos;
	private float retractionProgress;
	/**
	 * Tick and attacker of the last accepted hit on a support tentacle. Together they drop repeat
	 * hits within one world tick.
	 */
	private long lastProxyDamageTick = Long.MIN_VALUE;
	private UUID lastProxyAttacker;

	/**
	 * Starts with gravity off and block clipping on, so the entity can pass through blocks under
	 * scripted movement. It also yields no experience.
	 */
	public ButcherTentacleEntity(class_1299<? extends class_1314> type, class_1937 world) {
		super(type, world);
		method_5875(true);
		method_5977(true);
		this.field_5960 = true;
		this.field_6194 = 0;
	}

	/**
	 * Max health comes from the config at registration time, and movement speed is zero because
	 * position is set directly each tick. Knockback resistance is full.
	 */
	public static class_5132.class_5133 createTentacleAttributes() {
		return class_1308.method_26828()
				.method_26868(class_5134.field_23716, ButcherConfig.current().tentacleHealth)
				.method_26868(class_5134.field_23719, 0.0D)
				.method_26868(class_5134.field_23718, 1.0D);
	}

	/**
	 * Call once after spawning an attack tentacle. With a null target the anchor is zeroed and the
	 * role is -1. Otherwise the grab point is converted into the target's local frame by
	 * projecting its offset onto the target's right and forward axes. Example: body yaw 0 gives
	 * right (1,0,0) and forward (0,0,1). An offset of (0.3,1.5,-0.2) on a 1.8-tall target gives
	 * localX 0.3, localZ -0.2, Y 1.5, and a height ratio of 0.83, so the role is 0 (upper).
	 */
	public void initialize(class_1309 owner, ButcherTentacleMode mode, class_243 targetPoint, class_1309 target) {
		this.ownerUuid = owner.method_5667();
		this.targetPoint = targetPoint;
		if (target == null) {
			this.targetAnchorYOffset = 0.0D;
			this.targetAnchorLocalX = 0.0D;
			this.targetAnchorLocalZ = 0.0D;
			this.field_6011.method_12778(RESTRAINT_ROLE, -1);
		} else {
			class_243 offset = targetPoint.method_1020(target.method_19538());
			double yaw = Math.toRadians(target.field_6283);
			class_243 right = new class_243(Math.cos(yaw), 0.0D, Math.sin(yaw));
			class_243 forward = new class_243(-Math.sin(yaw), 0.0D, Math.cos(yaw));
			this.targetAnchorYOffset = offset.field_1351;
			this.targetAnchorLocalX = offset.method_1026(right);
			this.targetAnchorLocalZ = offset.method_1026(forward);
			// A target with near-zero height gets ratio 0.5, which lands in the -1 band instead of
			// dividing by zero.
			double heightRatio = target.method_17682() <= 1.0E-5D ? 0.5D : this.targetAnchorYOffset / target.method_17682();
			// 0 = upper anchor, 1 = lower anchor, -1 = neither
			int role = heightRatio > 0.65D ? 0 : heightRatio < 0.35D ? 1 : -1;
			this.field_6011.method_12778(RESTRAINT_ROLE, role);
		}
		this.lashHoldTicks = 0;
		this.lashHoldDistance = 0.0D;
		this.field_6011.method_12778(OWNER_ID, owner.method_5628());
		this.setTentacleMode(mode);
		this.setLatchedTarget(target);
		// Passing true starts the tentacle at the full owner-derived maximum health.
		this.applyOwnerHealth(owner, true);
	}

	/**
	 * Turns the entity into a support tentacle. The slot is clamped to 0..3 (slot 7 becomes 3,
	 * slot -2 becomes 0), so SUPPORT_SLOT is never negative afterwards and isSupportTentacle is
	 * true from here on.
	 */
	public void initializeSupport(class_1309 owner, int slot, class_243 initialTip) {
		this.ownerUuid = owner.method_5667();
		this.targetUuid = null;
		this.targetPoint = initialTip;
		this.field_6011.method_12778(OWNER_ID, owner.method_5628());
		this.field_6011.method_12778(TARGET_ID, -1);
		this.field_6011.method_12778(SUPPORT_SLOT, Math.max(0, Math.min(3, slot)));
		this.setTentacleMode(ButcherTentacleMode.SUPPORT_POISED);
		this.applyOwnerHealth(owner, true);
		this.method_5808(initialTip.field_1352, initialTip.field_1351, initialTip.field_1350, owner.method_36454(), 0.0F);
	}

	@Override
	protected void method_5959() {
	}

	/**
	 * Defaults for a fresh entity: no owner or target (-1), RETRACTING mode, and support slot -1,
	 * which means an attack tentacle.
	 */
	@Override
	protected void method_5693() {
		super.method_5693();
		this.field_6011.method_12784(OWNER_ID, -1);
		this.field_6011.method_12784(TARGET_ID, -1);
		this.field_6011.method_12784(MODE, ButcherTentacleMode.RETRACTING.ordinal());
		this.field_6011.method_12784(EXTENSION, 0.0F);
		this.field_6011.method_12784(HURT_FLASH_TICKS, 0);
		this.field_6011.method_12784(LOVE_SAUSAGE, false);
		this.field_6011.method_12784(SUPPORT_SLOT, -1);
		this.field_6011.method_12784(MIRRORED_BY_SUPPORT, false);
		this.field_6011.method_12784(RESTRAINT_ROLE, -1);
		this.field_6011.method_12784(WRAP_PROGRESS, 0.0F);
		this.field_6011.method_12784(MIRRORING_ATTACK, false);
		this.field_6011.method_12784(MIRRORED_TARGET_ID, -1);
		this.field_6011.method_12784(MIRRORED_RESTRAINT_ROLE, -1);
		this.field_6011.method_12784(MIRRORED_WRAP_PROGRESS, 0.0F);
	}

	/**
	 * The hurt-flash countdown runs on both sides. Everything after the client check is
	 * server-only. A missing or dead owner discards the tentacle at once.
	 */
	@Override
	public void method_5773() {
		super.method_5773();
		// No-gravity, no-clip and zero fall distance are re-applied every tick so nothing
		// accumulates while the position is set directly.
		this.method_5875(true);
		this.field_5960 = true;
		this.field_6017 = 0.0F;
		this.ageTicks++;
		int flashTicks = this.field_6011.method_12789(HURT_FLASH_TICKS);
		if (flashTicks > 0) {
			this.field_6011.method_12778(HURT_FLASH_TICKS, flashTicks - 1);
		}
		if (this.method_37908().method_8608()) {
			return;
		}
		class_1309 owner = this.getOwner();
		if (owner == null || !owner.method_5805()) {
			this.method_31472();
			return;
		}
		this.applyOwnerHealth(owner, false);
		class_243 ownerPos = owner.method_19538();
		// Displacement is zero on the first server tick because there is no previous owner
		// position yet.
		class_243 displacement = this.lastOwnerPos != null ? ownerPos.method_1020(this.lastOwnerPos) : class_243.field_1353;
		this.lastOwnerPos = ownerPos;
		ButcherTentacleMode mode = this.getTentacleMode();
		// Support tentacles are driven entirely by ButcherSupportManager unless they are
		// retracting, in which case they fall through to the shared retraction below.
		if (this.isSupportTentacle() && mode != ButcherTentacleMode.RETRACTING) {
			ButcherSupportManager.tickTentacle(this, owner);
			return;
		}
		// The post-decrement allows up to five moves of 0.48. Example: an upper-role recoil point
		// is sqrt(0.55² + 1.15²) ≈ 1.27 away. Ticks 1 and 2 step 0.48 each, leaving 0.31. On tick
		// 3 moveTowards snaps and returns true, so retraction begins.
		if (mode == ButcherTentacleMode.RIP_RECOIL) {
			if (this.ripRecoilTicks-- > 0 && !this.moveTowards(this.targetPoint, 0.48D, false)) {
				this.field_6011.method_12778(EXTENSION, 1.0F);
			} else {
				this.beginRetracting();
			}
			return;
		}
		if (mode == ButcherTentacleMode.RETRACTING) {
			// Support tentacles return to their slot root on the owner's body, and attack
			// tentacles return to the shared tentacle origin.
			class_243 origin = this.isSupportTentacle()
					? ButcherTentacleGeometry.root(owner, this.getSupportSlot(), owner.field_6283, owner.method_19538())
					: ButcherManager.tentacleOrigin(owner);
			if (this.retractionStartPos == null) {
				this.retractionStartPos = this.method_19538();
			}
			// Shifting the start point by the owner's movement keeps the retraction path attached
			// to a walking owner instead of trailing behind.
			if (displacement.method_1027() > 1.0E-6D) {
				this.retractionStartPos = this.retractionStartPos.method_1019(displacement);
			}
			double speed = this.isSupportTentacle()
					? ButcherConfig.current().retractSpeed * 0.72D
					: this.killedRetracting ? ButcherConfig.current().retractSpeed * 2.4D : ButcherConfig.current().retractSpeed;
			// Progress grows by speed divided by the current start-to-origin distance. Flooring
			// that distance at speed caps each step at 1 and avoids dividing by zero. Example:
			// speed 0.5 over 5 blocks adds 0.1 per tick. Easing 1 - (1 - p)² puts the tip at 19%
			// of the way after one tick, so it starts fast and slows near the owner.
			double initialDistance = Math.max(speed, this.retractionStartPos.method_1022(origin));
			this.retractionProgress = Math.min(1.0F, this.retractionProgress + (float) (speed / initialDistance));
			double eased = 1.0D - Math.pow(1.0D - this.retractionProgress, 2.0D);
			class_243 next = this.retractionStartPos.method_35590(origin, eased);
			this.method_5808(next.field_1352, next.field_1351, next.field_1350, this.method_36454(), this.method_36455());
			this.field_6011.method_12778(EXTENSION, 1.0F - this.retractionProgress);
			// The tentacle despawns when progress is complete or when it comes within the
			// configured despawn distance. Grabbed items are still moved this tick.
			if (this.retractionProgress >= 1.0F || next.method_1022(origin) <= ButcherConfig.current().retractDespawnDistance) {
				this.method_31472();
			}
			// Grabbed items ride the tip with zero velocity. The velocity-modified flag is set so
			// the change reaches clients.
			if (!this.grabbedItems.isEmpty()) {
				for (class_1542 item : this.grabbedItems) {
					if (!item.method_31481()) {
						item.method_33574(this.method_19538());
						item.method_18799(class_243.field_1353);
						item.field_6037 = true;
					}
				}
			}
		} else if (mode == ButcherTentacleMode.RELEASED) {
			if (this.isPastOwnerRange(owner, this.method_19538())) {
				this.beginRetracting();
				return;
			}
			this.method_18799(class_243.field_1353);
			this.field_6011.method_12778(EXTENSION, 1.0F);
		} else if (mode == ButcherTentacleMode.LASH_HOLDING) {
			if (this.isPastOwnerRange(owner, this.method_19538())) {
				this.beginRetracting();
				return;
			}
			if (this.lashHoldTicks > 0) {
				class_243 before = this.method_19538();
				this.targetPoint = this.steeredLashEnd(owner, this.lashHoldDistance);
				this.moveLashTowards(this.targetPoint, ButcherConfig.current().tentacleTravelSpeed);
				// The non-short-circuit | makes the body sweep run even when the tip sweep already
				// hit, so every entity along the tentacle is struck in the same tick.
				boolean hitEntity = this.tryHitLashTargets(owner, before, this.method_19538()) | this.tryHitLashBodyTargets(owner);
				if (hitEntity) {
					this.beginRetracting();
				} else {
					this.lashHoldTicks--;
					this.field_6011.method_12778(EXTENSION, 1.0F);
				}
			} else {
				this.beginRetracting();
			}
			if (!this.grabbedItems.isEmpty()) {
				for (class_1542 item : this.grabbedItems) {
					if (!item.method_31481()) {
						item.method_33574(this.method_19538());
						item.method_18799(class_243.field_1353);
						item.field_6037 = true;
					}
				}
			}
		} else if (mode == ButcherTentacleMode.LATCHED) {
			this.field_6011.method_12778(WRAP_PROGRESS, Math.min(1.0F, this.getWrapProgress() + 0.075F));
			class_1309 target = this.getLatchedTarget();
			if (target == null || !target.method_5805() || target.method_7325()) {
				this.beginRetracting();
				return;
			}
			// The tip is pinned to the anchor recomputed from the target's current position and
			// yaw, so it turns and moves with the target.
			class_243 center = this.anchoredTargetPoint(target);
			if (this.isPastOwnerRange(owner, center)) {
				this.beginRetracting();
				return;
			}
			this.method_5808(center.field_1352, center.field_1351, center.field_1350, this.method_36454(), this.method_36455());
			this.method_18799(class_243.field_1353);
			this.field_6011.method_12778(EXTENSION, 1.0F);
		} else if (mode == ButcherTentacleMode.SEEKING) {
			class_1309 target = this.getLatchedTarget();
			if (target == null || !target.method_5805() || target.method_7325()) {
				this.beginRetracting();
				return;
			}
			class_243 center = this.anchoredTargetPoint(target);
			if (this.isPastOwnerRange(owner, center)) {
				this.beginRetracting();
				return;
			}
			// moveTowards returns true only on arrival. A block in the way makes it start
			// retracting and return false, so that tick never latches. Mode is set to LATCHED
			// before the manager is notified, so the callback sees the latched state and the reset
			// wrap progress.
			if (this.moveTowards(center, this.grabTravelSpeed(), true)) {
				this.setTentacleMode(ButcherTentacleMode.LATCHED);
				ButcherManager.onTentacleLatched(this, target);
			}
		} else if (mode == ButcherTentacleMode.LASHING) {
			class_243 before = this.method_19538();
			this.targetPoint = this.steeredLashEnd(owner);
			boolean reachedEnd = this.moveLashTowards(this.targetPoint, ButcherConfig.current().tentacleTravelSpeed);
			boolean hitEntity = this.tryHitLashTargets(owner, before, this.method_19538()) | this.tryHitLashBodyTargets(owner);
			if (hitEntity) {
				this.beginRetracting();
			} else if (reachedEnd || this.ageTicks >= ButcherConfig.current().lashSteerTicks) {
				this.beginLashHold();
			}
		} else if (mode == ButcherTentacleMode.DEFENDING) {
			class_1309 target = this.getLatchedTarget();
			if (target == null || !target.method_5805() || target.method_7325()) {
				this.beginRetracting();
				return;
			}
			class_243 center = this.anchoredTargetPoint(target);
			if (this.isPastOwnerRange(owner, center)) {
				this.beginRetracting();
				return;
			}
			// A defending strike counts as a hit on arrival, when the segment moved this tick
			// crosses the target's box grown by 0.45, or when the boxes already overlap. That
			// catches fast steps that would skip past a small target.
			class_243 before = this.method_19538();
			boolean reachedTarget = this.moveTowards(center, ButcherConfig.current().tentacleTravelSpeed, true);
			if (reachedTarget
					|| target.method_5829().method_1014(0.45D).method_992(before, this.method_19538()).isPresent()
					|| target.method_5829().method_1014(0.45D).method_994(this.method_5829())) {
				ButcherManager.onLashHit(owner, this, target);
				this.beginRetracting();
			}
		}
	}

	/**
	 * Damage from the owner is ignored, whether dealt directly, through a direct-source entity, or
	 * through a projectile the owner shot.
	 */
	@Override
	public boolean method_5643(class_1282 source, float amount) {
		if (this.method_5679(source)) {
			return false;
		}
		class_1297 attacker = source.method_5529();
		class_1297 directSource = source.method_5526();
		boolean ownerDamage = this.ownerUuid != null && (
				attacker != null && attacker.method_5667().equals(this.ownerUuid)
						|| directSource != null && directSource.method_5667().equals(this.ownerUuid)
						|| directSource instanceof class_1676 projectile && projectile.method_24921() != null && projectile.method_24921().method_5667().equals(this.ownerUuid)
		);
		if (ownerDamage) {
			return false;
		}
		// A support tentacle accepts one hit per world tick per attacker UUID. Attacker-less hits
		// compare as equal nulls, so only the first of those in a tick counts too.
		if (this.isSupportTentacle()) {
			long tick = this.method_37908().method_8510();
			UUID attackerUuid = attacker == null ? null : attacker.method_5667();
			if (tick == this.lastProxyDamageTick && Objects.equals(this.lastProxyAttacker, attackerUuid)) {
				return false;
			}
			this.lastProxyDamageTick = tick;
			this.lastProxyAttacker = attackerUuid;
		}
		// A lethal hit does not kill an attack tentacle. It is notified through ButcherManager,
		// set to 1 health and made to retract. Later lethal hits are absorbed while
		// killedRetracting is set. A support tentacle is reported to ButcherSupportManager and
		// discarded at once.
		if (amount >= this.method_6032()) {
			if (!this.killedRetracting) {
				this.killedRetracting = true;
				this.field_6011.method_12778(HURT_FLASH_TICKS, 10);
				if (this.isSupportTentacle()) {
					ButcherSupportManager.onSupportDestroyed(this);
					this.method_31472();
					return true;
				}
				ButcherManager.onTentacleKilled(this, source);
				this.method_6033(1.0F);
				this.beginRetracting();
			}
			return true;
		}
		this.field_6011.method_12778(HURT_FLASH_TICKS, 10);
		return super.method_5643(source, amount);
	}

	/**
	 * Reached only through the normal death path. If killedRetracting was not set yet, the
	 * matching manager is still told before the entity is discarded.
	 */
	@Override
	public void method_6078(class_1282 damageSource) {
		if (!this.killedRetracting) {
			if (this.isSupportTentacle()) {
				ButcherSupportManager.onSupportDestroyed(this);
			} else {
				ButcherManager.onTentacleKilled(this, damageSource);
			}
		}
		super.method_6078(damageSource);
		this.method_31472();
	}

	/**
	 * The tentacle has no equipment: it reports nothing worn, ignores equip calls, and uses a
	 * fixed right main arm.
	 */
	@Override
	public Iterable<class_1799> method_5661() {
		return Collections.emptyList();
	}

	@Override
	public class_1799 method_6118(class_1304 slot) {
		return class_1799.field_8037;
	}

	@Override
	public void method_5673(class_1304 slot, class_1799 stack) {
	}

	@Override
	public class_1306 method_6068() {
		return class_1306.field_6183;
	}

	/**
	 * Empty overrides, so this entity produces no loot or equipment drops.
	 */
	@Override
	protected void method_16077(class_1282 damageSource, boolean causedByPlayer) {
	}

	@Override
	protected void method_6099(class_1282 source, int lootingMultiplier, boolean allowDrops) {
	}

	@Override
	protected boolean method_23734() {
		return false;
	}

	public int getOwnerEntityId() {
		return this.field_6011.method_12789(OWNER_ID);
	}

	public int getTargetEntityId() {
		return this.field_6011.method_12789(TARGET_ID);
	}

	/**
	 * An ordinal outside the enum range falls back to RETRACTING, so corrupt synced data ends in
	 * retraction.
	 */
	public ButcherTentacleMode getTentacleMode() {
		int ordinal = this.field_6011.method_12789(MODE);
		ButcherTentacleMode[] values = ButcherTentacleMode.values();
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : ButcherTentacleMode.RETRACTING;
	}

	public float getExtension() {
		return this.field_6011.method_12789(EXTENSION);
	}

	public int getHurtFlashTicks() {
		return this.field_6011.method_12789(HURT_FLASH_TICKS);
	}

	public boolean isLoveSausage() {
		return this.field_6011.method_12789(LOVE_SAUSAGE);
	}

	/**
	 * Support status is derived only from the synced slot, so clients see it as well.
	 */
	public boolean isSupportTentacle() {
		return this.field_6011.method_12789(SUPPORT_SLOT) >= 0;
	}

	public int getSupportSlot() {
		return this.field_6011.method_12789(SUPPORT_SLOT);
	}

	public boolean isMirroredBySupport() {
		return this.field_6011.method_12789(MIRRORED_BY_SUPPORT);
	}

	public void setMirroredBySupport(boolean mirrored) {
		this.field_6011.method_12778(MIRRORED_BY_SUPPORT, mirrored);
	}

	public int getRestraintRole() {
		return this.field_6011.method_12789(RESTRAINT_ROLE);
	}

	public float getWrapProgress() {
		return this.field_6011.method_12789(WRAP_PROGRESS);
	}

	public boolean isMirroringAttack() {
		return this.field_6011.method_12789(MIRRORING_ATTACK);
	}

	public void setMirroringAttack(boolean mirroring) {
		this.field_6011.method_12778(MIRRORING_ATTACK, mirroring);
	}

	/**
	 * While mirroring, the visual getters return the values copied from the mirrored attack.
	 * Otherwise they return this tentacle's own values.
	 */
	public int getVisualTargetEntityId() {
		return this.isMirroringAttack() ? this.field_6011.method_12789(MIRRORED_TARGET_ID) : this.getTargetEntityId();
	}

	public int getVisualRestraintRole() {
		return this.isMirroringAttack() ? this.field_6011.method_12789(MIRRORED_RESTRAINT_ROLE) : this.getRestraintRole();
	}

	public float getVisualWrapProgress() {
		return this.isMirroringAttack() ? this.field_6011.method_12789(MIRRORED_WRAP_PROGRESS) : this.getWrapProgress();
	}

	/**
	 * Copies the attack's target, role and wrap progress at the moment of the call. A null attack
	 * clears the mirror to -1, -1 and 0. Keeping the copy current takes repeated calls.
	 */
	public void mirrorAttackVisual(ButcherTentacleEntity attack) {
		boolean mirroring = attack != null;
		this.field_6011.method_12778(MIRRORING_ATTACK, mirroring);
		this.field_6011.method_12778(MIRRORED_TARGET_ID, mirroring ? attack.getTargetEntityId() : -1);
		this.field_6011.method_12778(MIRRORED_RESTRAINT_ROLE, mirroring ? attack.getRestraintRole() : -1);
		this.field_6011.method_12778(MIRRORED_WRAP_PROGRESS, mirroring ? attack.getWrapProgress() : 0.0F);
	}

	/**
	 * Does nothing on attack tentacles. On support tentacles it snaps the tip to the given point
	 * with zero velocity at full extension.
	 */
	public void updateSupport(class_243 tip, ButcherTentacleMode mode) {
		if (!this.isSupportTentacle()) {
			return;
		}
		this.targetPoint = tip;
		this.setTentacleMode(mode);
		this.method_5808(tip.field_1352, tip.field_1351, tip.field_1350, this.method_36454(), this.method_36455());
		this.method_18799(class_243.field_1353);
		this.field_6011.method_12778(EXTENSION, 1.0F);
	}

	/**
	 * Goes through the same damage path, so the owner filter and per-tick dedupe apply to
	 * forwarded hits.
	 */
	public boolean damageFromProxy(class_1282 source, float amount) {
		return this.method_5643(source, amount);
	}

	public void setLoveSausage(boolean value) {
		this.field_6011.method_12778(LOVE_SAUSAGE, value);
	}

	/**
	 * True only while LATCHED to an entity whose UUID matches the stored target.
	 */
	public boolean isLatchedTo(class_1309 target) {
		return target != null && target.method_5667().equals(this.targetUuid) && this.getTentacleMode() == ButcherTentacleMode.LATCHED;
	}

	public Optional<UUID> getOwnerUuid() {
		return Optional.ofNullable(this.ownerUuid);
	}

	public boolean isOwnedBy(class_1309 entity) {
		return entity != null && this.ownerUuid != null && this.ownerUuid.equals(entity.method_5667());
	}

	public Optional<UUID> getTargetUuid() {
		return Optional.ofNullable(this.targetUuid);
	}

	/**
	 * Safe to call repeatedly: only the first transition resets the start point, progress and
	 * extension. The previous target UUID is captured before it is cleared so the server-side
	 * notification still receives it.
	 */
	public void beginRetracting() {
		boolean wasRetracting = this.getTentacleMode() == ButcherTentacleMode.RETRACTING;
		UUID previousTargetUuid = this.targetUuid;
		this.lashHoldTicks = 0;
		this.lashHoldDistance = 0.0D;
		this.setLatchedTarget(null);
		this.setTentacleMode(ButcherTentacleMode.RETRACTING);
		if (!wasRetracting) {
			this.retractionStartPos = this.method_19538();
			this.retractionProgress = 0.0F;
			this.field_6011.method_12778(EXTENSION, 1.0F);
		}
		if (!wasRetracting && !this.method_37908().method_8608()) {
			ButcherManager.onTentacleRetracting(this, previousTargetUuid);
		}
	}

	/**
	 * Sets a recoil point 0.55 horizontally away from the target's center, plus 1.15 up for upper
	 * or unassigned roles and 0.85 down for the lower role. If the tip sits directly above or
	 * below the center, the owner's right axis is used, negated for the lower role. If that is
	 * also unavailable, the point falls back to +X.
	 */
	public void beginRipRecoil(class_243 targetCenter) {
		class_1309 owner = this.getOwner();
		class_243 outward = this.method_19538().method_1020(targetCenter);
		outward = new class_243(outward.field_1352, 0.0, outward.field_1350);
		if (outward.method_1027() < 1.0E-5D && owner != null) {
			double yaw = Math.toRadians(owner.field_6283);
			class_243 right = new class_243(Math.cos(yaw), 0.0D, Math.sin(yaw));
			outward = right.method_1021(this.getRestraintRole() == 1 ? -1.0D : 1.0D);
		}
		if (outward.method_1027() < 1.0E-5D) {
			outward = new class_243(1.0, 0.0, 0.0);
		}
		double vertical = this.getRestraintRole() == 1 ? -0.85D : 1.15D;
		this.targetPoint = this.method_19538()
				.method_1019(outward.method_1029().method_1021(0.55D))
				.method_1031(0.0D, vertical, 0.0D);
		this.ripRecoilTicks = 5;
		this.setLatchedTarget(null);
		this.setTentacleMode(ButcherTentacleMode.RIP_RECOIL);
		this.method_18799(class_243.field_1353);
		this.field_6011.method_12778(EXTENSION, 1.0F);
	}

	/**
	 * Drops the target and freezes the tip where it is. The RELEASED branch of the tick then holds
	 * it until the owner moves out of range.
	 */
	public void releaseLatchInPlace() {
		this.setLatchedTarget(null);
		this.setTentacleMode(ButcherTentacleMode.RELEASED);
		this.method_18799(class_243.field_1353);
	}

	/**
	 * The tentacle does not collide with or push other entities, but stays hittable so it can be
	 * damaged.
	 */
	@Override
	public boolean method_30949(class_1297 other) {
		return false;
	}

	public boolean method_30948() {
		return false;
	}

	@Override
	public boolean method_5863() {
		return true;
	}

	@Override
	public boolean method_5810() {
		return false;
	}

	@Override
	public void method_5697(class_1297 entity) {
	}

	@Override
	public boolean method_5732() {
		return true;
	}

	/**
	 * Entering LATCHED from any other mode restarts wrap progress at 0. Setting LATCHED again
	 * while already latched keeps the current progress.
	 */
	void setTentacleMode(ButcherTentacleMode mode) {
		if (mode == ButcherTentacleMode.LATCHED && this.getTentacleMode() != ButcherTentacleMode.LATCHED) {
			this.field_6011.method_12778(WRAP_PROGRESS, 0.0F);
		}
		this.field_6011.method_12778(MODE, mode.ordinal());
	}

	/**
	 * The hold distance is the tip's current distance from the owner's origin, capped at tentacle
	 * range. A configured hold of zero or fewer ticks skips the hold and retracts immediately.
	 */
	private void beginLashHold() {
		this.lashHoldTicks = ButcherConfig.current().lashHoldTicks;
		class_1309 owner = this.getOwner();
		this.lashHoldDistance = Math.min(ButcherManager.tentacleRange(owner), ButcherManager.tentacleOrigin(owner).method_1022(this.method_19538()));
		if (this.lashHoldTicks <= 0) {
			this.beginRetracting();
			return;
		}
		this.setTentacleMode(ButcherTentacleMode.LASH_HOLDING);
		this.method_18799(class_243.field_1353);
		this.field_6011.method_12778(EXTENSION, 1.0F);
	}

	/**
	 * Keeps the server UUID and the client-visible entity id in step, using null and -1 for no
	 * target.
	 */
	private void setLatchedTarget(class_1309 target) {
		this.targetUuid = target == null ? null : target.method_5667();
		this.field_6011.method_12778(TARGET_ID, target == null ? -1 : target.method_5628());
	}

	/**
	 * Rebuilds the anchor from the stored local offsets using the same right and forward axes as
	 * initialize. An unturned target therefore gets back exactly the original grab point. Example:
	 * yaw 90 gives right (0,0,1) and forward (-1,0,0), so localX 0.3 and localZ -0.2 map to (+0.2,
	 * 0, +0.3) from the feet. Height is clamped to between 0.1 and the target's height.
	 */
	private class_243 anchoredTargetPoint(class_1309 target) {
		double yaw = Math.toRadians(target.field_6283);
		class_243 right = new class_243(Math.cos(yaw), 0.0D, Math.sin(yaw));
		class_243 forward = new class_243(-Math.sin(yaw), 0.0D, Math.cos(yaw));
		return target.method_19538()
				.method_1019(right.method_1021(this.targetAnchorLocalX))
				.method_1019(forward.method_1021(this.targetAnchorLocalZ))
				.method_1031(0.0D, Math.min(target.method_17682(), Math.max(0.1D, this.targetAnchorYOffset)), 0.0D);
	}

	/**
	 * Snaps to the destination and returns true when it is within one step. Otherwise it steps
	 * toward the destination; when collision is on, a block in the way stops the tip at the hit
	 * point, starts retraction and returns false. Extension is the remaining distance over the
	 * tentacle range, with the range floored at 1. Example: 4 left with range 8 gives 0.5.
	 */
	private boolean moveTowards(class_243 destination, double speed, boolean collideWithBlocks) {
		class_243 current = this.method_19538();
		class_243 offset = destination.method_1020(current);
		double distance = offset.method_1033();
		if (distance <= speed) {
			this.method_5808(destination.field_1352, destination.field_1351, destination.field_1350, this.method_36454(), this.method_36455());
			this.field_6011.method_12778(EXTENSION, 1.0F);
			return true;
		}
		class_243 next = current.method_1019(offset.method_1029().method_1021(speed));
		if (collideWithBlocks) {
			class_3965 blockHit = this.method_37908().method_17742(new class_3959(
					current,
					next,
					class_3959.class_3960.field_17558,
					class_3959.class_242.field_1348,
					this
			));
			if (blockHit.method_17783() == class_239.class_240.field_1332) {
				class_243 hit = blockHit.method_17784();
				this.method_5808(hit.field_1352, hit.field_1351, hit.field_1350, this.method_36454(), this.method_36455());
				this.field_6011.method_12778(EXTENSION, 1.0F);
				this.beginRetracting();
				return false;
			}
		}
		this.method_5808(next.field_1352, next.field_1351, next.field_1350, this.method_36454(), this.method_36455());
		this.field_6011.method_12778(EXTENSION, (float) Math.min(1.0D, this.method_19538().method_1022(destination) / Math.max(1.0D, ButcherManager.tentacleRange(this.getOwner()))));
		return false;
	}

	/**
	 * Like moveTowards, but block collision is always on and a block hit returns true without
	 * retracting. The lash caller then treats the wall as its end point and holds.
	 */
	private boolean moveLashTowards(class_243 destination, double speed) {
		class_243 current = this.method_19538();
		class_243 offset = destination.method_1020(current);
		double distance = offset.method_1033();
		if (distance <= speed) {
			this.method_5808(destination.field_1352, destination.field_1351, destination.field_1350, this.method_36454(), this.method_36455());
			this.field_6011.method_12778(EXTENSION, 1.0F);
			return true;
		}
		class_243 next = current.method_1019(offset.method_1029().method_1021(speed));
		class_3965 blockHit = this.method_37908().method_17742(new class_3959(
				current,
				next,
				class_3959.class_3960.field_17558,
				class_3959.class_242.field_1348,
				this
		));
		if (blockHit.method_17783() == class_239.class_240.field_1332) {
			class_243 hit = blockHit.method_17784();
			this.method_5808(hit.field_1352, hit.field_1351, hit.field_1350, this.method_36454(), this.method_36455());
			this.field_6011.method_12778(EXTENSION, 1.0F);
			return true;
		}
		this.method_5808(next.field_1352, next.field_1351, next.field_1350, this.method_36454(), this.method_36455());
		this.field_6011.method_12778(EXTENSION, (float) Math.min(1.0D, this.method_19538().method_1022(destination) / Math.max(1.0D, ButcherManager.tentacleRange(this.getOwner()))));
		return false;
	}

	/**
	 * Candidate entities come from the box spanning the swept segment, grown by 0.45. The UUID is
	 * added before the precise test and removed again on a miss, so a near-miss does not use up
	 * that entity's one hit. Any item within 1.75 that can be picked up and is not already held is
	 * grabbed, and that also counts as a hit.
	 */
	private boolean tryHitLashTargets(class_1309 owner, class_243 from, class_243 to) {
		boolean hit = false;
		for (class_1309 target : this.method_37908().method_8390(class_1309.class, new class_238(from, to).method_1014(0.45D), class_1309::method_5805)) {
			if (target == owner || target == this || target instanceof ButcherTentacleEntity || target.method_7325()) {
				continue;
			}
			if (this.lashHitTargets.add(target.method_5667())) {
				if (target.method_5829().method_1014(0.45D).method_992(from, to).isPresent()
						|| target.method_5829().method_1014(0.45D).method_994(this.method_5829())) {
					ButcherManager.onLashHit(owner, this, target);
					hit = true;
				} else {
					this.lashHitTargets.remove(target.method_5667());
				}
			}
		}
		for (class_1542 item : this.method_37908().method_8390(class_1542.class, new class_238(from, to).method_1014(1.75D), e -> true)) {
			if (item.method_6977() || this.grabbedItems.contains(item)) {
				continue;
			}
			this.grabbedItems.add(item);
			hit = true;
		}
		return hit;
	}

	/**
	 * Sweeps the whole tentacle body as ten straight pieces from the owner's origin to the tip.
	 * With the tip 8 blocks out, each piece is 0.8 long. The shared hit set keeps an entity that
	 * spans several pieces from being hit more than once.
	 */
	private boolean tryHitLashBodyTargets(class_1309 owner) {
		class_243 chest = ButcherManager.tentacleOrigin(owner);
		class_243 tip = this.method_19538();
		class_243 previous = chest;
		int segments = 10;
		boolean hit = false;
		for (int index = 1; index <= segments; index++) {
			float t = (float) index / segments;
			class_243 point = chest.method_35590(tip, t);
			hit |= this.tryHitLashTargets(owner, previous, point);
			previous = point;
		}
		return hit;
	}

	/**
	 * Compares squared distances, with 0.35 of slack past tentacle range. Example: range 8 gives a
	 * threshold of 8.35² ≈ 69.72.
	 */
	private boolean isPastOwnerRange(class_1309 owner, class_243 point) {
		double range = ButcherManager.tentacleRange(owner) + 0.35D;
		return ButcherManager.tentacleOrigin(owner).method_1025(point) > range * range;
	}

	private double grabTravelSpeed() {
		return this.isLoveSausage() ? LoveSausageConfig.current().grabTravelSpeed : ButcherConfig.current().grabTravelSpeed;
	}

	private class_243 steeredLashEnd(class_1309 owner) {
		return this.steeredLashEnd(owner, ButcherManager.tentacleRange(owner));
	}

	/**
	 * The requested distance is clamped to between 0 and tentacle range, and the ray along the
	 * owner's look stops at the first block. The cast to the server world is valid because this is
	 * only reached from server-side tick code.
	 */
	private class_243 steeredLashEnd(class_1309 owner, double distance) {
		class_243 start = ButcherManager.tentacleOrigin(owner);
		class_243 direction = owner.method_5828(1.0F).method_1029();
		class_243 end = start.method_1019(direction.method_1021(Math.min(ButcherManager.tentacleRange(owner), Math.max(0.0D, distance))));
		class_3218 world = (class_3218) owner.method_37908();
		class_3965 hit = world.method_17742(new class_3959(
				start,
				end,
				class_3959.class_3960.field_17558,
				class_3959.class_242.field_1348,
				owner
		));
		return hit.method_17783() == class_239.class_240.field_1332 ? hit.method_17784() : end;
	}

	/**
	 * Returns null on the client, where the owner can only be found through ownerEntity.
	 */
	private class_1309 getOwner() {
		if (this.ownerUuid == null || !(this.method_37908() instanceof class_3218 world)) {
			return null;
		}
		class_1297 entity = world.method_14190(this.ownerUuid);
		return entity instanceof class_1309 living ? living : null;
	}

	/**
	 * When the owner-derived maximum changes, the current health fraction is kept. Example: 10 of
	 * 20 with a new maximum of 30 becomes 15. With fill set, health is set to the new maximum.
	 * Differences under 1.0E-4 are ignored.
	 */
	private void applyOwnerHealth(class_1309 owner, boolean fill) {
		if (owner == null) {
			return;
		}
		double desired = ButcherManager.tentacleHealth(owner);
		class_1324 attribute = this.method_5996(class_5134.field_23716);
		if (attribute == null || Math.abs(attribute.method_6201() - desired) < 1.0E-4D) {
			return;
		}
		float previousMaximum = this.method_6063();
		float fraction = previousMaximum > 0.0F ? this.method_6032() / previousMaximum : 1.0F;
		attribute.method_6192(desired);
		this.method_6033(fill ? (float) desired : Math.min((float) desired, fraction * (float) desired));
	}

	class_1309 supportOwner() {
		return this.ownerEntity();
	}

	/**
	 * Uses the UUID lookup on the server and the synced entity id on the client.
	 */
	class_1309 ownerEntity() {
		if (!this.method_37908().method_8608()) {
			return this.getOwner();
		}
		class_1297 entity = this.method_37908().method_8469(this.getOwnerEntityId());
		return entity instanceof class_1309 living ? living : null;
	}

	private class_1309 getLatchedTarget() {
		if (this.targetUuid == null || !(this.method_37908() instanceof class_3218 world)) {
			return null;
		}
		class_1297 entity = world.method_14190(this.targetUuid);
		return entity instanceof class_1309 living ? living : null;
	}

	/**
	 * The owner and target UUIDs are written only when present. Mode, support slot and recoil
	 * ticks use fixed string keys.
	 */
	@Override
	public void method_5652(class_2487 nbt) {
		super.method_5652(nbt);
		if (this.ownerUuid != null) {
			nbt.method_25927(OWNER_UUID_KEY, this.ownerUuid);
		}
		if (this.targetUuid != null) {
			nbt.method_25927(TARGET_UUID_KEY, this.targetUuid);
		}
		nbt.method_10549(TARGET_X_KEY, this.targetPoint.field_1352);
		nbt.method_10549(TARGET_Y_KEY, this.targetPoint.field_1351);
		nbt.method_10549(TARGET_Z_KEY, this.targetPoint.field_1350);
		nbt.method_10549(TARGET_ANCHOR_Y_OFFSET_KEY, this.targetAnchorYOffset);
		nbt.method_10549(TARGET_ANCHOR_LOCAL_X_KEY, this.targetAnchorLocalX);
		nbt.method_10549(TARGET_ANCHOR_LOCAL_Z_KEY, this.targetAnchorLocalZ);
		nbt.method_10569(RESTRAINT_ROLE_KEY, this.getRestraintRole());
		nbt.method_10548(WRAP_PROGRESS_KEY, this.getWrapProgress());
		nbt.method_10556(LOVE_SAUSAGE_KEY, this.isLoveSausage());
		nbt.method_10569("Mode", this.getTentacleMode().ordinal());
		nbt.method_10569("SupportSlot", this.getSupportSlot());
		nbt.method_10569("RipRecoilTicks", this.ripRecoilTicks);
	}

	/**
	 * Missing double keys read back as 0. A missing restraint role or support slot becomes -1,
	 * which leaves a non-support tentacle. Entity ids are not restored here, so the synced owner
	 * and target ids stay at their defaults until the next initialize, setLatchedTarget or support
	 * call.
	 */
	@Override
	public void method_5749(class_2487 nbt) {
		super.method_5749(nbt);
		this.ownerUuid = nbt.method_25928(OWNER_UUID_KEY) ? nbt.method_25926(OWNER_UUID_KEY) : null;
		this.targetUuid = nbt.method_25928(TARGET_UUID_KEY) ? nbt.method_25926(TARGET_UUID_KEY) : null;
		this.targetPoint = new class_243(
				nbt.method_10574(TARGET_X_KEY),
				nbt.method_10574(TARGET_Y_KEY),
				nbt.method_10574(TARGET_Z_KEY)
		);
		this.targetAnchorYOffset = nbt.method_10574(TARGET_ANCHOR_Y_OFFSET_KEY);
		this.targetAnchorLocalX = nbt.method_10574(TARGET_ANCHOR_LOCAL_X_KEY);
		this.targetAnchorLocalZ = nbt.method_10574(TARGET_ANCHOR_LOCAL_Z_KEY);
		this.field_6011.method_12778(RESTRAINT_ROLE, nbt.method_10545(RESTRAINT_ROLE_KEY) ? nbt.method_10550(RESTRAINT_ROLE_KEY) : -1);
		this.field_6011.method_12778(WRAP_PROGRESS, nbt.method_10545(WRAP_PROGRESS_KEY) ? nbt.method_10583(WRAP_PROGRESS_KEY) : 0.0F);
		this.setLoveSausage(nbt.method_10577(LOVE_SAUSAGE_KEY));
		int mode = nbt.method_10550("Mode");
		if (mode >= 0 && mode < ButcherTentacleMode.values().length) {
			this.setTentacleMode(ButcherTentacleMode.values()[mode]);
		}
		this.field_6011.method_12778(SUPPORT_SLOT, nbt.method_10545("SupportSlot") ? nbt.method_10550("SupportSlot") : -1);
		this.ripRecoilTicks = nbt.method_10550("RipRecoilTicks");
	}
}
