/*
 * Provides the drinkable base for power items. Using the item starts a 32-tick drink, and
 * finishing it consumes one item and calls apply at half potency. Subclasses implement apply, and
 * can call onInject to apply at full potency. They can also override the mob-administration and
 * syringe-hint hooks. The tooltip shows a wrapped description, bottle stats and, for items that
 * benefit from a syringe, a gray hint.
 */
package lorvalin.compoundv.item;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_5328;

public abstract class PowerBottleItem extends class_1792 {

    protected static final float FATAL_DAMAGE = 10_000.0F;

    private final String descriptionKey;

    protected PowerBottleItem(class_1792.class_1793 settings, String descriptionKey) {
        super(settings);
        this.descriptionKey = descriptionKey;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        // This only starts the hold-to-use action; the effect runs when use finishes after the 32
        // ticks set below.
        return class_5328.method_29282(world, user, hand);
    }

    /**
     * By default mob administration is supported, but administerToMob does nothing and returns
     * false until a subclass overrides it.
     */
    protected boolean supportsMobAdministration() {
        return true;
    }

    protected boolean administerToMob(class_1657 administrator, class_1308 mob, class_1799 stack) {
        return false;
    }

    @Override
    public class_1799 method_7861(class_1799 stack, class_1937 world, class_1309 user) {
        // Creative players keep the bottle
        if (user instanceof class_1657 player && player.method_31549().field_7477) {
            this.onDrink(world, user, stack);
            return stack;
        }
        // A copy is taken before the decrement so that apply sees an intact bottle. For example,
        // with a stack of 1, the copy keeps count 1 while the held stack drops to 0 and the empty
        // stack is returned.
        class_1799 consumedStack = stack.method_7972();
        stack.method_7934(1);
        this.onDrink(world, user, consumedStack);
        if (stack.method_7960()) {
            return class_1799.field_8037;
        }
        return stack;
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        TooltipUtil.addWrappedDescription(tooltip, this.descriptionKey);
        VItemTooltip.addBottleStats(tooltip, this, false);
        if (this.benefitsFromSyringe()) {
            // An empty line separates the stats from the gray syringe hint.
            tooltip.add(class_2561.method_43473());
            tooltip.add(class_2561.method_43471("item.compoundv.tooltip.syringe_effectiveness_hint")
                    .method_27692(class_124.field_1063));
        }
    }

    @Override
    public int method_7881(class_1799 stack) {
        return 32;
    }

    @Override
    public class_1839 method_7853(class_1799 stack) {
        return class_1839.field_8946;
    }

    // Drinking is half as potent as injecting
    protected final void onDrink(class_1937 world, class_1309 user, class_1799 stack) {
        // Drinking passes 0.5 potency and always passes true as firstPerson, whereas onInject
        // passes 1.0 and forwards selfUse.
        this.apply(world, user, stack, 0.5D, true);
    }

    protected final void onInject(class_1937 world, class_1309 user, class_1799 stack, boolean selfUse) {
        this.apply(world, user, stack, 1.0D, selfUse);
    }

    protected boolean benefitsFromSyringe() {
        return true;
    }

    /**
     * Subclasses put the actual effect here. It receives the potency multiplier, 0.5 for drinking
     * and 1.0 for injecting, and the firstPerson flag.
     */
    protected abstract void apply(class_1937 world, class_1309 user, class_1799 stack, double potencyMultiplier, boolean firstPerson);
}
