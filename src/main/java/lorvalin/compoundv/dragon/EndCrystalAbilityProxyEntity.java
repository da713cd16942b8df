package lorvalin.compoundv.dragon;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.entity.ModEntities;

import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1309;
import net.minecraft.class_1511;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_3218;

public final class EndCrystalAbilityProxyEntity extends class_1309 {
    /**
     * NBT key for the parent UUID; when the key is absent, reading sets the parent to null.
     */
    private static final String PARENT_KEY = "CompoundVEndCrystal";

    /**
     * Null until set by the parent constructor or loaded from NBT. While it is null all damage is
     * refused, and the next server tick discards the entity.
     */
    private UUID parentUuid;

    public EndCrystalAbilityProxyEntity(class_1299<? extends EndCrystalAbilityProxyEntity> type, class_1937 world) {
        super(type, world);
        method_5875(true);
        method_5803(true);
        field_5960 = true;
    }

    /**
     * Starts at the parent's current position with zero rotation.
     * EndCrystalCompatibilityManager.ensureProxy spawns one per crystal.
     */
    public EndCrystalAbilityProxyEntity(class_1937 world, class_1297 parent) {
        this(ModEntities.END_CRYSTAL_ABILITY_PROXY, world);
        this.parentUuid = parent.method_5667();
        method_5808(parent.method_23317(), parent.method_23318(), parent.method_23321(), 0.0F, 0.0F);
    }

    public UUID parentUuid() {
        return parentUuid;
    }

    @Override
    public void method_5773() {
        if (method_37908().method_8608()) {
            return;
        }
        if (!(method_37908() instanceof class_3218 world) || parentUuid == null) {
            method_31472();
            return;
        }
        class_1297 parent = world.method_14190(parentUuid);
        if (parent == null || parent.method_31481() || !parent.method_5805()) {
            method_31472();
            return;
        }
        method_5808(parent.method_23317(), parent.method_23318(), parent.method_23321(), 0.0F, 0.0F);
        method_18800(0.0D, 0.0D, 0.0D);
        field_6012++;
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (method_37908().method_8608()
                || !(method_37908() instanceof class_3218 world)
                || parentUuid == null
                || !Float.isFinite(amount)
                || amount <= 0.0F) {
            return false;
        }
        // emit passes the detonating crystal as the explosion's source, so this check stops that
        // blast from being forwarded to crystals through their proxies.
        if (source.method_49708(ModDamageTypes.NAQIB_EXPLOSION)
                && source.method_5529() instanceof class_1511) {
            return false;
        }
        // Only damage types from this mod are forwarded to the crystal.
        boolean compoundVDamage = source.method_48793()
                .method_40230()
                .map(key -> "compoundv".equals(key.method_29177().method_12836()))
                .orElse(false);
        if (!compoundVDamage) {
            return false;
        }
        class_1297 parent = world.method_14190(parentUuid);
        // Returns false if the parent is no longer loaded or has been removed since the tick.
        return parent != null && !parent.method_31481() && parent.method_5643(source, amount);
    }

    @Override
    public boolean method_5863() {
        return false;
    }

    public boolean method_30948() {
        return false;
    }

    @Override
    public boolean method_5810() {
        return false;
    }

    public boolean method_31746() {
        return false;
    }

    public boolean method_5822() {
        return false;
    }

    @Override
    public Iterable<class_1799> method_5661() {
        return class_2371.method_10211();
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

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        if (parentUuid != null) {
            nbt.method_25927(PARENT_KEY, parentUuid);
        }
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        parentUuid = nbt.method_25928(PARENT_KEY) ? nbt.method_25926(PARENT_KEY) : null;
    }
}
