/*
 * Captures a ScalarRenderStateSnapshot of an entity plus a few flags that depend on its type.
 * Those flags are attacking, baby and left-handed for class_1308, dancing and charging for
 * class_4836, and a tracked spell byte for class_1617. applyScoped first applies the scalars, then
 * records the entity's current flags and writes the captured ones. It returns a Scope that
 * restores the flags and then closes the scalar scope, the reverse of the apply order. A failure
 * while writing flags triggers the same undo and is then rethrown.
 */
package lorvalin.compoundv.client.speed;

import lorvalin.compoundv.client.mixin.PiglinRenderStateAccessor;
import lorvalin.compoundv.client.mixin.SpellcastingIllagerRenderStateAccessor;
import lorvalin.compoundv.speed.BestEffortCleanup;
import lorvalin.compoundv.speed.ScalarRenderStateSnapshot;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1617;
import net.minecraft.class_4836;

@Environment(EnvType.CLIENT)
final class MobRendererSpecificStateSnapshot {
	private final ScalarRenderStateSnapshot scalars;
	/**
	 * Boxed types so that null can mark a flag that does not apply to the captured entity's type.
	 */
	private final Boolean attacking;
	private final Boolean baby;
	private final Boolean leftHanded;
	private final Boolean piglinDancing;
	private final Boolean piglinCharging;
	private final Byte illagerSpell;

	private MobRendererSpecificStateSnapshot(
		ScalarRenderStateSnapshot scalars,
		Boolean attacking,
		Boolean baby,
		Boolean leftHanded,
		Boolean piglinDancing,
		Boolean piglinCharging,
		Byte illagerSpell
	) {
		this.scalars = scalars;
		this.attacking = attacking;
		this.baby = baby;
		this.leftHanded = leftHanded;
		this.piglinDancing = piglinDancing;
		this.piglinCharging = piglinCharging;
		this.illagerSpell = illagerSpell;
	}

	static MobRendererSpecificStateSnapshot capture(class_1309 entity) {
		class_1308 mob = entity instanceof class_1308 mobValue ? mobValue : null;
		class_4836 piglin = entity instanceof class_4836 piglinValue ? piglinValue : null;
		class_1617 illager = entity instanceof class_1617 illagerValue ? illagerValue : null;
		return new MobRendererSpecificStateSnapshot(
			ScalarRenderStateSnapshot.capture(entity, class_1309.class),
			mob == null ? null : mob.method_6510(),
			mob == null ? null : mob.method_6109(),
			mob == null ? null : mob.method_5961(),
			piglin == null ? null : piglin.method_29272(),
			piglin == null ? null : ((PiglinRenderStateAccessor) piglin).compoundv$isCharging(),
			illager == null
				? null
				: illager.method_5841().method_12789(SpellcastingIllagerRenderStateAccessor.compoundv$getSpellTrackedData())
		);
	}

	/**
	 * Captured and target entities should be of the same kind. If a flag is null here but the
	 * target has that type, unboxing it throws a NullPointerException, which the catch below
	 * undoes and rethrows.
	 */
	Scope applyScoped(class_1309 entity) {
		ScalarRenderStateSnapshot.Scope scalarScope = this.scalars.applyScoped(entity);
		if (entity instanceof class_1308 mob) {
			boolean currentAttacking = mob.method_6510();
			boolean currentBaby = mob.method_6109();
			boolean currentLeftHanded = mob.method_5961();
			class_4836 piglin = entity instanceof class_4836 piglinValue ? piglinValue : null;
			boolean currentDancing = piglin != null && piglin.method_29272();
			boolean currentCharging = piglin != null && ((PiglinRenderStateAccessor) piglin).compoundv$isCharging();
			class_1617 illager = entity instanceof class_1617 illagerValue ? illagerValue : null;
			// Non-illagers get 0, but it is never written because every use of the spell is
			// guarded by illager != null.
			byte currentSpell = illager == null
				? 0
				: illager.method_5841().method_12789(SpellcastingIllagerRenderStateAccessor.compoundv$getSpellTrackedData());

			// All current values were read above before any write, so the undo path restores the
			// state as it was before this call.
			try {
				mob.method_19540(this.attacking);
				mob.method_7217(this.baby);
				mob.method_5937(this.leftHanded);
				if (piglin != null) {
					piglin.method_29274(this.piglinDancing);
					piglin.method_7110(this.piglinCharging);
				}
				if (illager != null) {
					illager.method_5841().method_12778(
						SpellcastingIllagerRenderStateAccessor.compoundv$getSpellTrackedData(),
						this.illagerSpell
					);
				}
			} catch (RuntimeException failure) {
				// The nested finally closes the scalar scope even if restoring the flags throws,
				// so scalar fields never stay overwritten.
				try {
					restoreTracked(
						mob,
						currentAttacking,
						currentBaby,
						currentLeftHanded,
						piglin,
						currentDancing,
						currentCharging,
						illager,
						currentSpell
					);
				} finally {
					scalarScope.close();
				}
				throw failure;
			}

			return new Scope(
				scalarScope,
				mob,
				currentAttacking,
				currentBaby,
				currentLeftHanded,
				piglin,
				currentDancing,
				currentCharging,
				illager,
				currentSpell
			);
		}
		// For a non-mob only the scalar scope matters; the null mob makes close skip
		// restoreTracked.
		return new Scope(scalarScope, null, false, false, false, null, false, false, null, (byte) 0);
	}

	private static void restoreTracked(
		class_1308 mob,
		boolean attacking,
		boolean baby,
		boolean leftHanded,
		class_4836 piglin,
		boolean dancing,
		boolean charging,
		class_1617 illager,
		byte spell
	) {
		// Each restoration is a separate step handed to BestEffortCleanup.run. The piglin and
		// illager checks sit inside their lambdas, so a plain mob still runs the first three
		// steps.
		BestEffortCleanup.run(
			() -> mob.method_19540(attacking),
			() -> mob.method_7217(baby),
			() -> mob.method_5937(leftHanded),
			() -> {
				if (piglin != null) {
					piglin.method_29274(dancing);
				}
			},
			() -> {
				if (piglin != null) {
					piglin.method_7110(charging);
				}
			},
			() -> {
				if (illager != null) {
					illager.method_5841().method_12778(
						SpellcastingIllagerRenderStateAccessor.compoundv$getSpellTrackedData(),
						spell
					);
				}
			}
		);
	}

	@Environment(EnvType.CLIENT)
	static final class Scope implements AutoCloseable {
		private ScalarRenderStateSnapshot.Scope scalarScope;
		private class_1308 mob;
		private final boolean attacking;
		private final boolean baby;
		private final boolean leftHanded;
		private class_4836 piglin;
		private final boolean dancing;
		private final boolean charging;
		private class_1617 illager;
		private final byte spell;

		private Scope(
			ScalarRenderStateSnapshot.Scope scalarScope,
			class_1308 mob,
			boolean attacking,
			boolean baby,
			boolean leftHanded,
			class_4836 piglin,
			boolean dancing,
			boolean charging,
			class_1617 illager,
			byte spell
		) {
			this.scalarScope = scalarScope;
			this.mob = mob;
			this.attacking = attacking;
			this.baby = baby;
			this.leftHanded = leftHanded;
			this.piglin = piglin;
			this.dancing = dancing;
			this.charging = charging;
			this.illager = illager;
			this.spell = spell;
		}

		@Override
		public void close() {
			// scalarScope is nulled at the end of the first close, so any further close returns
			// here without writing anything.
			if (this.scalarScope == null) {
				return;
			}

			try {
				if (this.mob != null) {
					restoreTracked(
						this.mob,
						this.attacking,
						this.baby,
						this.leftHanded,
						this.piglin,
						this.dancing,
						this.charging,
						this.illager,
						this.spell
					);
				}
			} finally {
				// The scalar scope is closed and the entity references are dropped even when
				// restoring the flags throws, so the Scope does not keep entities reachable.
				this.scalarScope.close();
				this.scalarScope = null;
				this.mob = null;
				this.piglin = null;
				this.illager = null;
			}
		}
	}
}
