/*
 * Implements one invisible collision segment of a butcher tentacle. Each tentacle can have up to
 * SECTION_COUNT of these, each covering its own slice of the tentacle's length. Every tick, a
 * segment finds its parent tentacle, works out its slice's start and end from the support curve,
 * the latched approach path or a straight line to the tip, and then resizes its box to fit. On the
 * server it also swallows projectiles that cross the box, turning them into damage on the parent.
 * Damage dealt to the segment by its owner is ignored, and other damage is forwarded to the
 * parent. The parent is looked up by tracked network id on the client and by UUID on the server.
 */
package lorvalin.compoundv.butcher;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1676;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;

public final class ButcherTentacleHitboxEntity extends class_1297
{
    /**
     * Section s covers the parameter range s/6 to (s+1)/6. For example, section 2 of a straight
     * 6-block tentacle spans blocks 2 to 3.
     */
    public static final int SECTION_COUNT = 6;

    /**
     * These synced values let the client resolve its parent and owner by network id, and read the
     * section. They default to -1, -1 and 0 until initialize sets them.
     */
    private static final class_2940<Integer> PARENT_ID = class_2945.method_12791(
            ButcherTentacleHitboxEntity.class,
            class_2943.field_13327
    );
    private static final class_2940<Integer> OWNER_ID = class_2945.method_12791(
            ButcherTentacleHitboxEntity.class,
            class_2943.field_13327
    );
    private static final class_2940<Integer> SECTION = class_2945.method_12791(
            ButcherTentacleHitboxEntity.class,
            class_2943.field_13327
    );

    private UUID parentUuid;
    private UUID ownerUuid;
    private int section;

    public ButcherTentacleHitboxEntity(final class_1299<? extends ButcherTentacleHitboxEntity> entityType,
                                       final class_1937 world)
    {
        super(entityType, world);
        this.field_5960 = true;
        method_5875(true);
    }

    /**
     * Stores the UUIDs for server-side lookup and saving, and pushes the network ids and section
     * into the synced values for clients. The section is clamped into 0..5, so 9 becomes 5 and -1
     * becomes 0.
     */
    public void initialize(ButcherTentacleEntity parent, int section)
    {
        this.parentUuid = parent.method_5667();
        this.ownerUuid = parent.getOwnerUuid().orElse(null);
        this.section = Math.max(0, Math.min(SECTION_COUNT - 1, section));
        field_6011.method_12778(PARENT_ID, parent.method_5628());
        field_6011.method_12778(OWNER_ID, parent.getOwnerEntityId());
        field_6011.method_12778(SECTION, this.section);
    }

    @Override
    protected void method_5693()
    {
        field_6011.method_12784(PARENT_ID, -1);
        field_6011.method_12784(OWNER_ID, -1);
        field_6011.method_12784(SECTION, 0);
    }

    @Override
    public void method_5773()
    {
        super.method_5773();
        // The same two settings applied in the constructor are applied again every tick.
        method_5875(true);
        field_5960 = true;

        ButcherTentacleEntity parent = parent();
        // If the parent is gone or dead, the server discards the segment. The client only stops
        // updating, because removal arrives from the server.
        if (parent == null || !parent.method_5805())
        {
            if (!method_37908().method_8608())
            {
                method_31472();
            }
            return;
        }

        // Mirrored attack tentacles collapse their hitbox onto the tip.
        if (!parent.isSupportTentacle() && parent.isMirroredBySupport())
        {
            // The box becomes a zero-size box at the parent's position, and no projectile
            // interception runs this tick.
            method_5857(new class_238(parent.method_19538(), parent.method_19538()));
            return;
        }

        // The section is re-read from the synced value, so the client's copy matches the server's.
        section = field_6011.method_12789(SECTION);
        class_243 sectionStart;
        class_243 sectionEnd;
        if (parent.isSupportTentacle())
        {
            ButcherTentacleGeometry.Curve curve = ButcherSupportManager.curveFor(parent);
            if (curve == null)
            {
                if (!method_37908().method_8608())
                {
                    method_31472();
                }
                return;
            }
            sectionStart = curve.sample((double) section / SECTION_COUNT);
            sectionEnd = curve.sample((double) (section + 1) / SECTION_COUNT);
        }
        else
        {
            class_1309 owner = parent.ownerEntity();
            if (owner == null)
            {
                if (!method_37908().method_8608())
                {
                    method_31472();
                }
                return;
            }

            class_243 origin = ButcherManager.tentacleOrigin(owner);
            class_1297 rawTarget = method_37908().method_8469(parent.getVisualTargetEntityId());
            if (parent.getTentacleMode() == ButcherTentacleMode.LATCHED
                    && rawTarget instanceof class_1309 target)
            {
                class_243 targetCenter = target.method_5829().method_1005();
                int role = parent.getVisualRestraintRole();
                // Role 0 grips 0.23 of the target's height above its box centre, role 1 grips the
                // same amount below, and any other role grips the centre.
                double roleY = role == 0 ? target.method_17682() * 0.23
                        : role == 1 ? -target.method_17682() * 0.23 : 0.0;
                targetCenter = targetCenter.method_1031(0.0, roleY, 0.0);

                // This is the horizontal direction from the target toward the origin. If the
                // origin is directly above or below, it falls back to +z so normalising stays
                // defined.
                class_243 rootEnd = new class_243(
                        origin.field_1352 - targetCenter.field_1352,
                        0.0,
                        origin.field_1350 - targetCenter.field_1350);
                if (rootEnd.method_1027() < 0.000001)
                {
                    rootEnd = new class_243(0.0, 0.0, 1.0);
                }
                // The coil start lies on a ring around the target, on the side facing the owner.
                // For a 0.6-wide target without loveSausage, the radius is max(0.13, 0.3 + 0.045)
                // = 0.345.
                double radius = Math.max(0.13, target.method_17681() * 0.50
                        + (parent.isLoveSausage() ? 0.18 : 0.045));
                class_243 coilStart = targetCenter.method_1019(rootEnd.method_1029().method_1021(radius));

                // Both ends are taken from the same approach path at adjacent progress values, so
                // the six segments join end to end. The parent's network id acts as stableId when
                // choosing a side.
                sectionStart = ButcherTentacleGeometry.attackApproachPoint(
                        origin,
                        coilStart,
                        owner.method_17681(),
                        parent.isLoveSausage(),
                        role,
                        parent.method_5628(),
                        owner.field_6283,
                        (double) section / SECTION_COUNT);
                sectionEnd = ButcherTentacleGeometry.attackApproachPoint(
                        origin,
                        coilStart,
                        owner.method_17681(),
                        parent.isLoveSausage(),
                        role,
                        parent.method_5628(),
                        owner.field_6283,
                        (double) (section + 1) / SECTION_COUNT);
            }
            else
            {
                class_243 tip = parent.method_19538();
                sectionStart = origin.method_35590(tip, (double) section / SECTION_COUNT);
                sectionEnd = origin.method_35590(tip, (double) (section + 1) / SECTION_COUNT);
            }
        }

        // The entity is moved to the midpoint of its slice, and the box spans both ends with 0.22
        // added on every side so thin diagonal slices still have volume.
        class_243 center = sectionStart.method_1019(sectionEnd).method_1021(0.5);
        method_5808(center.field_1352, center.field_1351, center.field_1350, 0.0F, 0.0F);
        method_5857(new class_238(sectionStart, sectionEnd).method_1014(0.22));
        if (!method_37908().method_8608())
        {
            interceptProjectiles(parent);
        }
    }

    /**
     * Projectiles are checked against the box grown by another 0.08. Projectiles fired by the
     * owner pass through.
     */
    private void interceptProjectiles(ButcherTentacleEntity parent)
    {
        List<class_1676> projectiles = method_37908().method_8390(
                class_1676.class,
                method_5829().method_1014(0.08),
                projectile -> projectile.method_5805() && !projectile.method_31481()
        );
        for (class_1676 projectile : projectiles)
        {
            class_1297 projectileOwner = projectile.method_24921();
            if (projectileOwner != null
                    && ownerUuid != null
                    && ownerUuid.equals(projectileOwner.method_5667()))
            {
                continue;
            }

            // Damage is the projectile's speed times 4, clamped to 2..8. For example, speed 1.5
            // gives 6, and speed 3 gives 12, which is capped to 8.
            float damage = (float) Math.max(2.0, Math.min(8.0, projectile.method_18798().method_1033() * 4.0));
            // When the shooter is a living entity, the damage source names both the projectile and
            // that shooter; otherwise a source without a shooter is used. The projectile is then
            // discarded so it does not continue past the tentacle.
            class_1282 source = projectileOwner instanceof class_1309 livingOwner
                    ? projectile.method_48923().method_48800(projectile, livingOwner)
                    : projectile.method_48923().method_48830();
            parent.method_5643(source, damage);
            projectile.method_31472();
        }
    }

    @Override
    public boolean method_5643(final class_1282 source, final float amount)
    {
        if (isOwnerDamage(source))
        {
            return false;
        }

        ButcherTentacleEntity parent = parent();
        return parent != null && parent.damageFromProxy(source, amount);
    }

    /**
     * A hit counts as the owner's if the owner is the attacker, the direct cause, or the shooter
     * of a projectile cause. Without a stored owner UUID, no hit counts.
     */
    private boolean isOwnerDamage(final class_1282 damageSource)
    {
        if (ownerUuid == null)
        {
            return false;
        }

        class_1297 attacker = damageSource.method_5529();
        class_1297 cause = damageSource.method_5526();
        if (attacker != null && ownerUuid.equals(attacker.method_5667()))
        {
            return true;
        }
        if (cause != null && ownerUuid.equals(cause.method_5667()))
        {
            return true;
        }
        return cause instanceof class_1676 projectile
                && projectile.method_24921() != null
                && ownerUuid.equals(projectile.method_24921().method_5667());
    }

    private ButcherTentacleEntity parent()
    {
        // On the client the parent is found by the synced network id. On the server it is found by
        // UUID in the server world, and the result is null if the UUID is missing.
        class_1297 entity = method_37908().method_8608()
                ? method_37908().method_8469(field_6011.method_12789(PARENT_ID))
                : parentUuid != null && method_37908() instanceof class_3218 serverWorld
                        ? serverWorld.method_14190(parentUuid) : null;
        return entity instanceof ButcherTentacleEntity tentacle ? tentacle : null;
    }

    public ButcherTentacleEntity parentTentacle()
    {
        return parent();
    }

    public boolean isOwnedBy(final class_1309 entity)
    {
        return entity != null && ownerUuid != null && ownerUuid.equals(entity.method_5667());
    }

    public boolean method_5732()
    {
        return true;
    }

    public boolean method_31746()
    {
        return false;
    }

    @Override
    public boolean method_5863()
    {
        return true;
    }

    public boolean method_30948()
    {
        return false;
    }

    @Override
    public boolean method_30949(final class_1297 other)
    {
        return false;
    }

    @Override
    public boolean method_5810()
    {
        return false;
    }

    @Override
    public void method_5697(final class_1297 entity)
    {
    }

    @Override
    protected void method_5749(final class_2487 nbt)
    {
        // Both UUIDs are optional keys, which matches the write method skipping null values. The
        // section is clamped into 0..5 before it is synced.
        parentUuid = nbt.method_25928("Parent") ? nbt.method_25926("Parent") : null;
        ownerUuid = nbt.method_25928("Owner") ? nbt.method_25926("Owner") : null;
        section = nbt.method_10550("Section");
        field_6011.method_12778(SECTION, Math.max(0, Math.min(SECTION_COUNT - 1, section)));
    }

    @Override
    protected void method_5652(final class_2487 nbt)
    {
        if (parentUuid != null)
        {
            nbt.method_25927("Parent", parentUuid);
        }
        if (ownerUuid != null)
        {
            nbt.method_25927("Owner", ownerUuid);
        }
        nbt.method_10569("Section", section);
    }
}
