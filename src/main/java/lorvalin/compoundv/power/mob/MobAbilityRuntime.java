/*
 * Holds the running state of one mob ability started from a MobAbilitySpec: target UUID, last seen
 * target position and aim direction, a tick counter, an abort flag and a map of named numbers.
 * advance increments age, and expired compares age with the spec's maxTicks.
 */
package lorvalin.compoundv.power.mob;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_243;

public final class MobAbilityRuntime {
    private final MobAbilitySpec spec;
    private UUID targetUuid; private final Map<String,Double> values=new HashMap<>(); private class_1937 ownerWorld; private class_243 lastTargetPosition; private class_243 lastAimDirection; private int age; private boolean aborted;
    /**
     * The target position is recorded at creation, so lastTargetPosition has a value before
     * rememberTarget is ever called.
     */
    public MobAbilityRuntime(MobAbilitySpec spec,class_1309 target){this.spec=spec;this.targetUuid=target==null?null:target.method_5667();if(target!=null)this.lastTargetPosition=target.method_33571();}
    public MobAbilitySpec spec(){return spec;}
    public UUID targetUuid(){return targetUuid;}
    /**
     * A null target clears the UUID but keeps the previous lastTargetPosition.
     */
    public void retarget(class_1309 target){targetUuid=target==null?null:target.method_5667();if(target!=null)lastTargetPosition=target.method_33571();}

    /**
     * Only the first world is kept; later calls are ignored.
     */
    public void bindWorld(class_1937 world){if(ownerWorld==null)ownerWorld=world;}
    public class_1937 ownerWorld(){return ownerWorld;}
    /**
     * A direction is stored, normalized, only when all three components are finite and it passes
     * the 1.0E-8 threshold; a rejected direction leaves the previous one in place.
     */
    public void rememberTarget(class_1309 target,class_243 aimDirection){if(target!=null)lastTargetPosition=target.method_33571();if(aimDirection!=null&&aimDirection.method_1027()>1.0E-8&&Double.isFinite(aimDirection.field_1352)&&Double.isFinite(aimDirection.field_1351)&&Double.isFinite(aimDirection.field_1350))lastAimDirection=aimDirection.method_1029();}
    public class_243 lastTargetPosition(){return lastTargetPosition;}
    public class_243 lastAimDirection(){return lastAimDirection;}
    public int age(){return age;}
    public int advance(){return ++age;}
    /**
     * maxTicks is at least 1, so a spec with maxTicks 1 expires after a single advance.
     */
    public boolean expired(){return age>=spec.maxTicks();}
    public boolean aborted(){return aborted;}
    public void abort(){aborted=true;}
    public double get(String key){return values.getOrDefault(key,0.0);}
    /**
     * Null keys and NaN or infinite values are dropped, leaving the old value or the default 0.
     */
    public void set(String key,double value){if(key!=null&&Double.isFinite(value))values.put(key,value);}
    /**
     * A missing key counts as 0, so add("x", 2) on an empty map stores 2; a sum that overflows to
     * infinity is discarded by set.
     */
    public void add(String key,double amount){set(key,get(key)+amount);}
    public boolean has(String key){return values.containsKey(key);}
}
