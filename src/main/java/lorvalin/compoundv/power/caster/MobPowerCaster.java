/*
 * Wraps a mob as a PowerCaster: effective power, the resource store and toxicity all come from
 * mob-specific managers keyed by the wrapped mob.
 */
package lorvalin.compoundv.power.caster;

import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.power.mob.MobResourceAccess;
import lorvalin.compoundv.power.mob.MobVSystemManager;

import net.minecraft.class_1308;
import net.minecraft.class_1309;

public final class MobPowerCaster extends PowerCaster {
    private final class_1308 mob;
    /**
     * The target is locked only after super(mob) has passed the server-side check; a null target
     * leaves the caster with no lock.
     */
    public MobPowerCaster(class_1308 mob,class_1309 lockedTarget){super(mob);this.mob=mob;lockTarget(lockedTarget);}
    public class_1308 mob(){return mob;}
    @Override public Power effectivePower(){return MobPowerManager.getEffectivePower(mob);}
    @Override public PowerResourceStore resources(){return MobResourceAccess.store(mob);}
    @Override public double toxicity(){return MobVSystemManager.getTotalToxicity(mob);}
}
