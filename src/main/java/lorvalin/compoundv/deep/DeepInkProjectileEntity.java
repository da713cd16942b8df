package lorvalin.compoundv.deep;

import lorvalin.compoundv.damage.ModDamageTypes;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3856;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

/**
 * A squid's ink shot at a target of The Deep or of Bad Omen. It flies straight, unslowed by
 * water, and is drawn as a flying ink sac. Movement and hits are resolved on the server; clients
 * only advance it by its velocity.
 */
public final class DeepInkProjectileEntity extends class_1297 implements class_3856 {
    /** Blocks per tick. */
    private static final double SPEED = 1.2;
    /** Squids fire at targets up to 30 blocks away, so the shot expires a little beyond that. */
    private static final double MAXIMUM_RANGE = 32.0;
    private static final double COLLISION_RADIUS = 0.3;

    private final class_1799 stack = new class_1799(class_1802.field_8794);
    private UUID ownerUuid;
    private double travelled;

    public DeepInkProjectileEntity(class_1299<? extends DeepInkProjectileEntity> type, class_1937 world) {
        super(type, world);
        method_5875(true);
    }

    @Override
    protected void method_5693() {
    }

    public void initialize(class_1309 owner, class_243 origin, class_243 direction) {
        this.ownerUuid = owner.method_5667();
        method_33574(origin);
        method_18799(direction.method_1029().method_1021(SPEED));
    }

    @Override
    public class_1799 method_7495() {
        return stack;
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (method_37908().method_8608()) {
            method_33574(method_19538().method_1019(method_18798()));
            return;
        }
        if (!(method_37908() instanceof class_3218 world)) {
            method_31472();
            return;
        }
        // The shot ends once its squid is gone or dead, once it has flown its range, or if it has
        // no velocity to follow.
        class_1309 owner = getOwner();
        class_243 velocity = method_18798();
        if (owner == null || !owner.method_5805() || travelled >= MAXIMUM_RANGE || velocity.method_1027() < 1.0e-8) {
            method_31472();
            return;
        }

        // The last step is clipped so the shot never passes its range.
        double step = Math.min(velocity.method_1033(), MAXIMUM_RANGE - travelled);
        class_243 start = method_19538();
        class_243 end = start.method_1019(velocity.method_1029().method_1021(step));
        // Water does not stop the ink; only solid blocks do.
        class_3965 blockHit = world.method_17742(new class_3959(start, end, class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348, this));
        double blockDistance = blockHit.method_17783() == class_239.class_240.field_1332
                ? start.method_1025(blockHit.method_17784())
                : Double.MAX_VALUE;
        EntityHit entityHit = firstEntityHit(world, owner, start, end);

        if (entityHit != null && entityHit.distanceSquared() <= blockDistance) {
            DeepManager.damageWithFinalAmount(entityHit.target(),
                    ModDamageTypes.source(world, ModDamageTypes.DEEP_INK, owner),
                    (float) DeepConfig.current().inkAttackDamage);
            splash(world, entityHit.position());
        } else if (blockHit.method_17783() == class_239.class_240.field_1332) {
            splash(world, blockHit.method_17784());
        } else {
            method_33574(end);
            travelled += step;
        }
    }

    /**
     * The owner and its allies (creatures commanded by the same player, and that player) are
     * passed through.
     */
    private EntityHit firstEntityHit(class_3218 world, class_1309 owner, class_243 start, class_243 end) {
        return world.method_8390(class_1309.class, new class_238(start, end).method_1014(COLLISION_RADIUS),
                        candidate -> candidate != owner && candidate.method_5805() && !candidate.method_7325()
                                && !DeepManager.shouldSuppressPush(owner, candidate)).stream()
                .map(target -> {
                    class_238 box = target.method_5829().method_1014(COLLISION_RADIUS);
                    Optional<class_243> point = box.method_1006(start) ? Optional.of(start) : box.method_992(start, end);
                    return point.map(hit -> new EntityHit(target, hit, start.method_1025(hit))).orElse(null);
                })
                .filter(java.util.Objects::nonNull)
                .min(Comparator.comparingDouble(EntityHit::distanceSquared))
                .orElse(null);
    }

    private void splash(class_3218 world, class_243 position) {
        world.method_14199(class_2398.field_11233, position.field_1352, position.field_1351, position.field_1350,
                12, 0.25, 0.25, 0.25, 0.05);
        method_31472();
    }

    /** Always null on clients, where the owner is not resolved. */
    private class_1309 getOwner() {
        if (ownerUuid == null || !(method_37908() instanceof class_3218 world)) {
            return null;
        }
        return world.method_14190(ownerUuid) instanceof class_1309 living ? living : null;
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        // A missing owner loads as null, which removes the shot on its next server tick.
        this.ownerUuid = nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null;
        this.travelled = nbt.method_10574("Travelled");
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        if (ownerUuid != null) {
            nbt.method_25927("Owner", ownerUuid);
        }
        nbt.method_10549("Travelled", this.travelled);
    }

    private record EntityHit(class_1309 target, class_243 position, double distanceSquared) {
    }
}
