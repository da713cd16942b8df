// Stand-in for the game's SwordItem (Minecraft 1.20.1, intermediary name class_1829).
package net.minecraft;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.UUID;

/** A weapon whose main-hand modifiers add its material's damage plus its own, and set its speed. */
public class class_1829 extends class_1792 {
    private static final UUID DAMAGE_ID = UUID.nameUUIDFromBytes("weapon attack damage".getBytes());
    private static final UUID SPEED_ID = UUID.nameUUIDFromBytes("weapon attack speed".getBytes());
    private final float attackDamage;
    private final float attackSpeed;

    public class_1829(class_1832 material, int attackDamage, float attackSpeed, class_1792.class_1793 settings) {
        // Sets the durability outright; the game's sword keeps any maximum damage already in the
        // settings and uses the material's only otherwise.
        super(settings.method_7895(material.method_8025()));
        this.attackDamage = attackDamage + material.method_8028();
        this.attackSpeed = attackSpeed;
    }

    @Override public Multimap<class_1320, class_1322> method_7844(class_1304 slot) {
        if (slot != class_1304.field_6173) return ImmutableMultimap.of();
        return ImmutableMultimap.of(
                class_5134.field_23721, new class_1322(DAMAGE_ID, "Weapon modifier", attackDamage, class_1322.class_1323.field_6328),
                class_5134.field_23723, new class_1322(SPEED_ID, "Weapon modifier", attackSpeed, class_1322.class_1323.field_6328));
    }
}
