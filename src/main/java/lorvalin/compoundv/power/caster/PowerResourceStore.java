/*
 * Reads, sets and consumes named numeric resources keyed by class_2960 ids.
 */
package lorvalin.compoundv.power.caster;

import net.minecraft.class_2960;

public interface PowerResourceStore {
    /**
     * NONE holds nothing: get and maximum are 0 and set is ignored. tryConsume succeeds only for
     * amounts of 0 or less, so 0 passes and 0.5 fails.
     */
    PowerResourceStore NONE = new PowerResourceStore(){
        @Override public double get(class_2960 id){return 0.0;}
        @Override public double maximum(class_2960 id){return 0.0;}
        @Override public void set(class_2960 id,double value){}
        @Override public boolean tryConsume(class_2960 id,double amount){return amount<=0.0;}
    };
    double get(class_2960 id);
    double maximum(class_2960 id);
    void set(class_2960 id,double value);
    boolean tryConsume(class_2960 id,double amount);
}
