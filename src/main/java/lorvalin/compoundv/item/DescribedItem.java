/*
 * Item base whose tooltip adds a wrapped, translated description taken from the key given at
 * construction.
 */
package lorvalin.compoundv.item;

import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;

public class DescribedItem extends class_1792 {

    /**
     * Translation key passed to TooltipUtil.addWrappedDescription each time the tooltip is built.
     */
    private final String descriptionKey;

    public DescribedItem(class_1792.class_1793 settings, String descriptionKey) {
        super(settings);
        this.descriptionKey = descriptionKey;
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        TooltipUtil.addWrappedDescription(tooltip, descriptionKey);
    }
}
