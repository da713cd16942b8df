// Stand-in for the game's Entity (Minecraft 1.20.1, intermediary name class_1297).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.server.MinecraftServer;

/**
 * Only the flags and air live in the data tracker in this stub; the game also tracks custom name,
 * name visibility, silence, no-gravity, pose and frozen ticks there, so clients see them, where
 * this stub keeps plain fields.
 */
public abstract class class_1297 implements class_1275, class_5568, class_2165 {
    private static final AtomicInteger CURRENT_ID = new AtomicInteger();
    /** Bits: 0 on fire, 1 sneaking, 3 sprinting, 4 swimming, 5 invisible, 6 glowing, 7 fall flying. */
    protected static final class_2940<Byte> field_5990 = class_2945.method_12791(class_1297.class, class_2943.field_13319);
    private static final class_2940<Integer> AIR = class_2945.method_12791(class_1297.class, class_2943.field_13327);

    private final class_1299<?> type;
    private class_1937 world;
    private int id = CURRENT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private class_243 pos = class_243.field_1353;
    private class_2338 blockPos = class_2338.field_10980;
    private class_243 velocity = class_243.field_1353;
    private float yaw;
    private float pitch;
    private class_238 boundingBox = new class_238(0, 0, 0, 0, 0, 0);
    private class_4048 field_18065;
    private float field_18066;
    private boolean onGround;
    private class_1297.class_5529 removalReason;
    private class_1297 vehicle;
    private final List<class_1297> passengers = new ArrayList<>();
    private int fireTicks = -1;
    private class_2561 customName;
    private boolean customNameVisible;
    private boolean invulnerable;
    private boolean silent;
    private boolean noGravity;
    private boolean glowing;
    private class_4050 pose = class_4050.field_18076;
    private float stepHeight;
    private float nextStepSoundDistance = 1.0F;

    public boolean field_5960;
    public double field_5969;
    public double field_5971;
    public float field_5973;
    public class_5819 field_5974 = class_5819.method_43047();
    public boolean field_5976;
    public float field_5982;
    public double field_5989;
    public boolean field_5992;
    public float field_6004;
    public boolean field_6007;
    public int field_6008;
    public class_2945 field_6011;
    public int field_6012;
    public double field_6014;
    public float field_6017;
    public double field_6036;
    public boolean field_6037;
    public double field_6038;
    public float field_6039;

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        this.field_18065 = type.method_18386();
        this.field_6011 = new class_2945(this);
        this.field_6011.method_12784(field_5990, (byte) 0);
        this.field_6011.method_12784(AIR, this.method_5748());
        this.method_5693();
        this.method_5814(0.0, 0.0, 0.0);
        this.field_18066 = this.method_18378(class_4050.field_18076, this.field_18065);
    }

    // ---- identity ----
    public class_1299<?> method_5864() { return type; }
    public int method_5628() { return id; }
    public void method_5838(int id) { this.id = id; }
    public UUID method_5667() { return uuid; }
    public void method_5826(UUID uuid) { this.uuid = uuid; }
    public String method_5845() { return uuid.toString(); }
    public class_1937 method_37908() { return world; }
    protected void method_51502(class_1937 world) { this.world = world; }
    public MinecraftServer method_5682() { return world == null ? null : world.method_8503(); }
    public class_8109 method_48923() { return world.method_48963(); }
    public boolean method_31746() { return removalReason == null || removalReason.method_31487(); }

    // ---- names ----
    public class_2561 method_5477() {
        return customName != null ? customName : type.method_5897();
    }
    /**
     * The game decorates the name with the scoreboard team and adds a hover event and the UUID as
     * insertion; this stub returns the bare name.
     */
    public class_2561 method_5476() { return method_5477(); }
    public void method_5665(class_2561 name) { this.customName = name; }
    public boolean method_5733() { return customNameVisible && customName != null; }
    public void method_5880(boolean visible) { this.customNameVisible = visible; }
    public float method_51152() { return field_18065.field_18068 + 0.5F; }

    // ---- position, rotation, box ----
    public class_243 method_19538() { return pos; }
    public class_2338 method_24515() { return blockPos; }
    public double method_23317() { return pos.field_1352; }
    public double method_23318() { return pos.field_1351; }
    public double method_23321() { return pos.field_1350; }
    public int method_31478() { return blockPos.method_10264(); }
    public double method_23323(double heightScale) { return pos.field_1351 + field_18065.field_18068 * heightScale; }
    public double method_23320() { return pos.field_1351 + field_18066; }
    public class_243 method_33571() { return new class_243(method_23317(), method_23320(), method_23321()); }
    public class_243 method_5836(float tickDelta) {
        double x = field_6014 + (method_23317() - field_6014) * tickDelta;
        double y = field_6036 + (method_23318() - field_6036) * tickDelta + field_18066;
        double z = field_5969 + (method_23321() - field_5969) * tickDelta;
        return new class_243(x, y, z);
    }
    public class_243 method_30950(float tickDelta) {
        return new class_243(field_6014 + (method_23317() - field_6014) * tickDelta,
                field_6036 + (method_23318() - field_6036) * tickDelta,
                field_5969 + (method_23321() - field_5969) * tickDelta);
    }
    public class_2338 method_43260() { return class_2338.method_49637(method_23317(), method_23318() - 0.2, method_23321()); }

    public void method_23327(double x, double y, double z) {
        // The game also notifies the entity's change listener, which files the entity under the
        // right world section; nothing is notified here.
        if (pos.field_1352 != x || pos.field_1351 != y || pos.field_1350 != z) {
            this.pos = new class_243(x, y, z);
            this.blockPos = class_2338.method_49637(x, y, z);
        }
    }
    public void method_5814(double x, double y, double z) {
        this.method_23327(x, y, z);
        this.method_5857(this.method_33332());
    }
    public void method_33574(class_243 pos) { this.method_5814(pos.field_1352, pos.field_1351, pos.field_1350); }
    public void method_29495(class_243 pos) { this.method_33574(pos); }
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        this.method_5814(x, y, z);
        this.method_36456(yaw);
        this.method_36457(pitch);
        this.field_6014 = x;
        this.field_6036 = y;
        this.field_5969 = z;
        this.field_5982 = yaw;
        this.field_6004 = pitch;
    }
    public void method_5859(double x, double y, double z) { this.method_5808(x, y, z, yaw, pitch); }
    public void method_43391(double x, double y, double z) { }

    protected class_238 method_33332() { return field_18065.method_30757(pos); }
    public class_238 method_5829() { return boundingBox; }
    public void method_5857(class_238 box) { this.boundingBox = box; }

    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    /**
     * The game rejects a non-finite yaw or pitch and reports an error; these setters store
     * whatever they are given.
     */
    public void method_36456(float yaw) { this.yaw = yaw; }
    public void method_36457(float pitch) { this.pitch = Math.max(-90.0F, Math.min(90.0F, pitch)); }
    public float method_5705(float tickDelta) { return tickDelta == 1.0F ? yaw : field_5982 + (yaw - field_5982) * tickDelta; }
    public float method_5695(float tickDelta) { return tickDelta == 1.0F ? pitch : field_6004 + (pitch - field_6004) * tickDelta; }
    public void method_5636(float bodyYaw) { }
    public void method_5847(float headYaw) { }
    public class_243 method_5720() { return class_243.method_1030(pitch, yaw); }
    public class_2350 method_5735() {
        class_2350[] horizontal = {class_2350.field_11035, class_2350.field_11039, class_2350.field_11043, class_2350.field_11034};
        return horizontal[(int) Math.floor(yaw / 90.0 + 0.5) & 3];
    }
    public class_243 method_5828(float tickDelta) { return class_243.method_1030(method_5695(tickDelta), method_5705(tickDelta)); }

    public double method_5649(double x, double y, double z) {
        double dx = method_23317() - x, dy = method_23318() - y, dz = method_23321() - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double method_5707(class_243 vec) { return method_5649(vec.field_1352, vec.field_1351, vec.field_1350); }
    public double method_5858(class_1297 other) { return method_5707(other.method_19538()); }
    public float method_5739(class_1297 other) { return (float) Math.sqrt(method_5858(other)); }

    // ---- dimensions and pose ----
    public class_4048 method_18377(class_4050 pose) { return type.method_18386(); }
    public float method_17681() { return field_18065.field_18067; }
    public float method_17682() { return field_18065.field_18068; }
    public class_4050 method_18376() { return pose; }
    public void method_18380(class_4050 pose) { this.pose = pose; }
    public boolean method_41328(class_4050 pose) { return this.pose == pose; }
    public boolean method_18276() { return pose == class_4050.field_18081; }
    protected float method_18378(class_4050 pose, class_4048 dimensions) { return dimensions.field_18068 * 0.85F; }
    public float method_18381(class_4050 pose) { return this.method_18378(pose, this.method_18377(pose)); }
    public float method_5751() { return field_18066; }
    public void method_18382() {
        class_4050 current = this.method_18376();
        this.field_18065 = this.method_18377(current);
        this.field_18066 = this.method_18378(current, this.field_18065);
        this.method_5857(this.field_18065.method_30757(pos));
    }
    public float method_49476() { return stepHeight; }
    public void method_49477(float stepHeight) { this.stepHeight = stepHeight; }

    // ---- velocity and movement ----
    public class_243 method_18798() { return velocity; }
    public void method_18799(class_243 velocity) { this.velocity = velocity; }
    public void method_18800(double x, double y, double z) { this.method_18799(new class_243(x, y, z)); }
    public void method_5762(double dx, double dy, double dz) {
        this.method_18799(velocity.method_1031(dx, dy, dz));
        this.field_6007 = true;
    }
    public void method_45319(class_243 velocity) { this.method_5762(velocity.field_1352, velocity.field_1351, velocity.field_1350); }
    public boolean method_24828() { return onGround; }
    public void method_24830(boolean onGround) { this.onGround = onGround; }
    public boolean method_5740() { return noGravity; }
    public void method_5875(boolean noGravity) { this.noGravity = noGravity; }

    /**
     * The game's move also steps up to the step height, collides with other entities and the world
     * border, applies block speed factors such as soul sand, lets the landed block change vertical
     * speed (slime bounces) and runs block collision callbacks; none of that happens here.
     */
    public void method_5784(class_1313 movementType, class_243 movement) {
        if (this.field_5960) {
            this.method_5814(method_23317() + movement.field_1352, method_23318() + movement.field_1351, method_23321() + movement.field_1350);
            return;
        }
        movement = this.method_18796(movement, movementType);
        class_243 adjusted = this.method_17835(movement);
        if (adjusted.method_1027() > 1.0E-7) {
            this.method_5814(method_23317() + adjusted.field_1352, method_23318() + adjusted.field_1351, method_23321() + adjusted.field_1350);
        }
        boolean xCollided = movement.field_1352 != adjusted.field_1352;
        boolean zCollided = movement.field_1350 != adjusted.field_1350;
        this.field_5976 = xCollided || zCollided;
        this.field_5992 = movement.field_1351 != adjusted.field_1351;
        // A player's move that its client reported (PLAYER) keeps the footing the client reported; others find it here.
        if (movementType != class_1313.field_6305) this.method_24830(this.field_5992 && movement.field_1351 < 0.0);
        class_2338 landingPos = this.method_43260();
        class_2680 landingState = world.method_8320(landingPos);
        this.fall(adjusted.field_1351, onGround, landingState, landingPos);
        if (xCollided || zCollided || this.field_5992) {
            this.method_18800(xCollided ? 0.0 : velocity.field_1352, this.field_5992 ? 0.0 : velocity.field_1351, zCollided ? 0.0 : velocity.field_1350);
        }
        double horizontal = adjusted.method_37267();
        this.field_5973 += (float) horizontal * 0.6F;
        if (onGround && !landingState.method_26215() && this.field_5973 > nextStepSoundDistance) {
            this.nextStepSoundDistance = this.field_5973 + 1.0F;
            this.method_51297(landingPos, landingState);
            world.method_32888(class_5712.STEP, this.method_19538(), new class_5712.class_7397(this, landingState));
        }
    }

    /**
     * The game lets the landed block handle the fall, so hay, beds and slime scale or cancel it,
     * and emits a hit-ground event; this stub always applies factor 1.
     */
    protected void fall(double heightDifference, boolean onGround, class_2680 landedState, class_2338 landedPosition) {
        if (onGround) {
            if (this.field_6017 > 0.0F) {
                this.method_5747(this.field_6017, 1.0F, this.method_48923().method_48827());
            }
            this.field_6017 = 0.0F;
        } else if (heightDifference < 0.0) {
            this.field_6017 -= (float) heightDifference;
        }
    }

    /**
     * The game first passes the fall on to each passenger before returning false; here riders take
     * nothing.
     */
    public boolean method_5747(float fallDistance, float damageMultiplier, class_1282 damageSource) { return false; }

    protected class_243 method_18796(class_243 movement, class_1313 type) { return movement; }

    /** Clips the movement against the world's solid blocks, one axis at a time (y, x, then z). */
    private class_243 method_17835(class_243 movement) {
        if (world == null) return movement;
        class_238 box = this.method_5829();
        double dy = clipAxis(box, 1, movement.field_1351);
        box = box.method_989(0.0, dy, 0.0);
        double dx = clipAxis(box, 0, movement.field_1352);
        box = box.method_989(dx, 0.0, 0.0);
        double dz = clipAxis(box, 2, movement.field_1350);
        if (dx == movement.field_1352 && dy == movement.field_1351 && dz == movement.field_1350) return movement;
        return new class_243(dx, dy, dz);
    }

    private double clipAxis(class_238 box, int axis, double distance) {
        if (distance == 0.0) return 0.0;
        double[] min = {box.field_1323, box.field_1322, box.field_1321};
        double[] max = {box.field_1320, box.field_1325, box.field_1324};
        double[] lo = min.clone(), hi = max.clone();
        if (distance > 0) { lo[axis] = max[axis]; hi[axis] = max[axis] + distance; }
        else { lo[axis] = min[axis] + distance; hi[axis] = min[axis]; }
        int[] a = new int[3], b = new int[3];
        long cells = 1;
        for (int i = 0; i < 3; i++) {
            a[i] = (int) Math.floor(lo[i] + (i == axis ? 0.0 : 1.0E-7));
            b[i] = (int) Math.floor(hi[i] - (i == axis ? 0.0 : 1.0E-7));
            cells *= (b[i] - a[i] + 1L);
        }
        // A sweep of more than 4096 cells is returned unclipped; the game has no such cap.
        if (cells > 4096L) return distance;
        for (int x = a[0]; x <= b[0]; x++) {
            for (int y = a[1]; y <= b[1]; y++) {
                for (int z = a[2]; z <= b[2]; z++) {
                    class_2338 cell = class_2338.method_49637(x, y, z);
                    if (!isSolid(cell)) continue;
                    int c = axis == 0 ? x : axis == 1 ? y : z;
                    if (distance > 0 && c >= max[axis] - 1.0E-7) distance = Math.min(distance, c - max[axis]);
                    else if (distance < 0 && c + 1 <= min[axis] + 1.0E-7) distance = Math.max(distance, c + 1 - min[axis]);
                }
            }
        }
        return distance;
    }

    /**
     * Every non-air cell without fluid counts as a full cube here, so flowers and torches block, a
     * slab blocks a whole metre and a waterlogged block never does; the game uses each block's own
     * collision shape.
     */
    private boolean isSolid(class_2338 cell) {
        class_2680 state = world.method_8320(cell);
        return state != null && !state.method_26215() && world.method_8316(cell).method_15769();
    }

    // ---- ticking ----
    public void method_5773() { this.method_5670(); }

    /**
     * The game's base tick also sets entities in lava on fire and halves their fall distance,
     * handles entities far below the world, thaws burning entities and extinguishes every entity
     * on the client; none of that runs here.
     */
    public void method_5670() {
        this.field_6014 = method_23317();
        this.field_6036 = method_23318();
        this.field_5969 = method_23321();
        this.field_5982 = yaw;
        this.field_6004 = pitch;
        this.field_6039 = this.field_5973;
        this.field_6012++;
        if (this.vehicle != null && this.vehicle.method_31481()) this.method_5848();
        if (this.method_5799()) {
            this.method_5646();
            this.field_6017 = 0.0F;
        }
        if (!world.field_9236 && this.fireTicks > 0) {
            if (this.method_5753()) {
                this.method_20803(Math.max(0, this.fireTicks - 4));
            } else {
                if (this.fireTicks % 20 == 0 && !this.method_5771()) {
                    this.method_5643(this.method_48923().method_48813(), 1.0F);
                }
                this.method_20803(this.fireTicks - 1);
            }
        }
        if (!world.field_9236) this.method_5729(0, this.fireTicks > 0);
    }

    // ---- removal ----
    public void method_5650(class_1297.class_5529 reason) {
        this.setRemoved(reason);
    }
    /** Marks the entity removed, without remove's hooks: the client does this to an entity the server dropped. */
    public void setRemoved(class_1297.class_5529 reason) {
        if (this.removalReason == null) this.removalReason = reason;
        this.method_5772();
        // The game leaves its own vehicle only for reasons that destroy the entity, so an unloaded
        // rider keeps its vehicle, and notifies the change listener; here every reason dismounts
        // and no one is notified.
        this.method_5848();
    }
    public void method_31472() { this.method_5650(class_1297.class_5529.field_26999); }
    /** kill: what /kill does to the entity; a plain entity is removed as killed. */
    public void method_5768() { this.method_5650(class_1297.class_5529.field_26998); }
    public boolean method_31481() { return removalReason != null; }
    public void method_36209() { this.removalReason = null; }
    public class_1297.class_5529 method_35049() { return removalReason; }
    public boolean method_5805() { return !this.method_31481(); }

    // ---- flags ----
    protected boolean method_5795(int index) { return (this.field_6011.method_12789(field_5990) & (1 << index)) != 0; }
    protected void method_5729(int index, boolean value) {
        byte flags = this.field_6011.method_12789(field_5990);
        this.field_6011.method_12778(field_5990, (byte) (value ? flags | (1 << index) : flags & ~(1 << index)));
    }
    public boolean method_5715() { return method_5795(1); }
    public void method_5660(boolean sneaking) { method_5729(1, sneaking); }
    public boolean method_5624() { return method_5795(3); }
    public void method_5728(boolean sprinting) { method_5729(3, sprinting); }
    public boolean method_5681() { return method_5795(4); }
    public void method_5796(boolean swimming) { method_5729(4, swimming); }
    public boolean method_5767() { return method_5795(5); }
    public void method_5648(boolean invisible) { method_5729(5, invisible); }
    /**
     * The game also lets teammates see each other when their team shows friendly invisibles.
     */
    public boolean method_5756(class_1657 player) { return !player.method_7325() && this.method_5767(); }
    public boolean method_5851() { return glowing || method_5795(6); }
    public void method_5834(boolean glowing) { this.glowing = glowing; method_5729(6, glowing); }
    public boolean method_5701() { return silent; }
    public void method_5803(boolean silent) { this.silent = silent; }
    public boolean method_5655() { return invulnerable; }
    public void method_5684(boolean invulnerable) { this.invulnerable = invulnerable; }

    // ---- fire, air, fluids ----
    public boolean method_5753() { return type.method_19946(); }
    public void method_5639(int seconds) {
        // The game lets fire protection on a living entity shorten these ticks first.
        int ticks = seconds * 20;
        if (this.fireTicks < ticks) this.method_20803(ticks);
    }
    public void method_20803(int ticks) { this.fireTicks = ticks; }
    public int method_20802() { return fireTicks; }
    public void method_33572(boolean onFire) { this.method_5729(0, onFire); }
    public boolean method_5809() { return !this.method_5753() && (this.fireTicks > 0 || world != null && world.field_9236 && method_5795(0)); }
    public void method_5646() { this.method_20803(0); }
    public int method_5669() { return this.field_6011.method_12789(AIR); }
    public void method_5855(int air) { this.field_6011.method_12778(AIR, air); }
    public int method_5748() { return 300; }

    private boolean fluidAt(class_6862<class_3611> tag, class_2338 at) {
        if (world == null) return false;
        class_3610 fluid = world.method_8316(at);
        return fluid != null && !fluid.method_15769() && fluid.method_15767(tag);
    }
    /**
     * The game reports water anywhere in the bounding box, updated each tick from fluid heights;
     * this stub checks only the block at the entity's feet.
     */
    public boolean method_5799() { return fluidAt(class_3486.field_15517, blockPos); }
    public boolean method_5869() { return fluidAt(class_3486.field_15517, class_2338.method_49637(method_23317(), method_23320(), method_23321())); }
    public boolean method_5777(class_6862<class_3611> tag) { return fluidAt(tag, class_2338.method_49637(method_23317(), method_23320(), method_23321())); }
    public boolean method_5771() { return fluidAt(class_3486.field_15518, blockPos); }
    public boolean method_5637() { return this.method_5799(); }
    public boolean method_5692(class_6862<class_3611> tag, double speed) {
        if (!fluidAt(tag, blockPos)) return false;
        if (this.method_5675() && speed != 0.0) this.field_6017 = 0.0F;
        return true;
    }
    public boolean method_5675() { return true; }

    // ---- sounds ----
    public class_3419 method_5634() { return class_3419.field_15254; }
    protected class_3414 method_5737() { return null; }
    protected class_3414 method_5625() { return null; }
    protected class_3414 method_5672() { return null; }
    protected void method_51297(class_2338 pos, class_2680 state) { this.method_5712(pos, state); }
    protected void method_5712(class_2338 pos, class_2680 state) { }
    public void method_5783(class_3414 sound, float volume, float pitch) {
        if (sound != null && !this.method_5701() && world != null) {
            world.method_43128(null, method_23317(), method_23318(), method_23321(), sound, this.method_5634(), volume, pitch);
        }
    }

    // ---- damage ----
    public boolean method_5643(class_1282 source, float amount) {
        // The game schedules a velocity resend before returning false; here nothing happens.
        if (this.method_5679(source)) return false;
        return false;
    }
    public boolean method_5679(class_1282 source) {
        // The game also lets a creative-mode player damage an invulnerable entity.
        return this.method_31481() || this.invulnerable && !source.method_49708(class_8111.field_42347)
                || source.method_48789(class_8103.field_42246) && this.method_5753();
    }
    public boolean method_5732() { return true; }
    /** Whether explosions leave this entity alone. */
    public boolean method_5659() { return false; }
    /** Whether a crosshair or projectile can hit it: only living entities (and the few that say so) can. */
    public boolean method_5863() { return false; }
    public boolean method_5810() { return false; }
    public boolean method_30948() { return false; }
    public boolean method_30949(class_1297 other) { return other.method_30948() && !this.method_5794(other); }
    public boolean method_5794(class_1297 other) { return this.method_5668() == other.method_5668(); }
    public void method_5697(class_1297 entity) {
        if (this.method_5794(entity) || entity.field_5960 || this.field_5960) return;
        double dx = entity.method_23317() - this.method_23317();
        double dz = entity.method_23321() - this.method_23321();
        double distance = Math.max(Math.abs(dx), Math.abs(dz));
        if (distance >= 0.01) {
            distance = Math.sqrt(distance);
            dx /= distance;
            dz /= distance;
            double scale = Math.min(1.0, 1.0 / distance) * 0.05;
            dx *= scale;
            dz *= scale;
            // The game also requires each entity to be pushable before it adds the velocity.
            if (!this.method_5782()) this.method_5762(-dx, 0.0, -dz);
            if (!entity.method_5782()) entity.method_5762(dx, 0.0, dz);
        }
    }
    public boolean method_5722(class_1297 other) { return false; }
    public void method_5800(class_3218 world, class_1538 lightning) {
        this.method_20803(this.fireTicks + 1);
        if (this.fireTicks == 0) this.method_5639(8);
        this.method_5643(this.method_48923().method_48818(), 5.0F);
    }
    public int method_5741() { return 0; }
    public boolean method_5822() { return true; }

    // ---- riding ----
    public class_1297 method_5854() { return vehicle; }
    public boolean method_5765() { return vehicle != null; }
    public boolean method_5782() { return !passengers.isEmpty(); }
    public List<class_1297> method_5685() { return passengers; }
    public class_1297 method_31483() { return passengers.isEmpty() ? null : passengers.get(0); }
    public class_1297 method_5668() {
        class_1297 root = this;
        while (root.method_5765()) root = root.method_5854();
        return root;
    }
    /**
     * The force flag is ignored in this stub; the game, unless forced, asks whether the rider may
     * ride and whether the vehicle takes another passenger, and resets the rider's pose.
     */
    public boolean method_5873(class_1297 entity, boolean force) {
        if (entity == this || entity == this.vehicle) return false;
        for (class_1297 v = entity; v != null; v = v.vehicle) if (v == this) return false;
        if (this.method_5765()) this.method_5848();
        this.vehicle = entity;
        entity.passengers.add(this);
        return true;
    }
    public void method_5848() {
        if (this.vehicle != null) {
            class_1297 old = this.vehicle;
            this.vehicle = null;
            old.passengers.remove(this);
        }
    }
    public void method_5772() {
        for (class_1297 passenger : new ArrayList<>(passengers)) passenger.method_5848();
    }

    // ---- equipment (empty for plain entities) ----
    public Iterable<class_1799> method_5661() { return List.of(); }
    public void method_5673(class_1304 slot, class_1799 stack) { }
    public class_1542 method_5775(class_1799 stack) {
        // The game also gives the dropped item its default pickup delay.
        if (stack.method_7960() || world.field_9236) return null;
        class_1542 item = new class_1542(world, method_23317(), method_23318(), method_23321(), stack);
        world.method_8649(item);
        return item;
    }

    // ---- players and permissions ----
    public boolean method_7325() { return false; }
    public boolean method_5687(int level) { return this.method_5691() >= level; }
    protected int method_5691() { return 0; }

    /** The source this entity runs commands with, at its permission level. */
    public class_2168 method_5671() {
        return new class_2168(this, pos, new class_241(pitch, yaw), world instanceof class_3218 serverWorld ? serverWorld : null,
                this.method_5691(), this.method_5477().getString(), this.method_5476(), this.method_5682(), this);
    }

    // ---- raycast ----
    public class_239 method_5745(double maxDistance, float tickDelta, boolean includeFluids) {
        class_243 start = this.method_5836(tickDelta);
        class_243 end = start.method_1019(this.method_5828(tickDelta).method_1021(maxDistance));
        return world.method_17742(new class_3959(start, end, class_3959.class_3960.field_17558,
                includeFluids ? class_3959.class_242.field_1347 : class_3959.class_242.field_1348, this));
    }

    // ---- particles and status ----
    public void method_5839() { }
    public void method_5711(byte status) { }

    // ---- interaction ----
    public class_1269 method_5688(class_1657 player, class_1268 hand) { return class_1269.field_5811; }

    // ---- data and NBT ----
    public class_2945 method_5841() { return field_6011; }
    protected void method_5693() { }
    protected void method_5652(class_2487 nbt) { }
    protected void method_5749(class_2487 nbt) { }

    /**
     * The game's format differs: Pos and Motion are lists of doubles, yaw and pitch sit together
     * in a Rotation list, Fire and Air are shorts, and CustomName is JSON text, so the game cannot
     * read this stub's output, and this stub cannot read the game's.
     */
    public class_2487 method_5647(class_2487 nbt) {
        nbt.method_10566("Pos", vector(pos.field_1352, pos.field_1351, pos.field_1350));
        nbt.method_10566("Motion", vector(velocity.field_1352, velocity.field_1351, velocity.field_1350));
        nbt.method_10548("Yaw", yaw);
        nbt.method_10548("Pitch", pitch);
        nbt.method_10548("FallDistance", field_6017);
        nbt.method_10569("Fire", fireTicks);
        nbt.method_10569("Air", this.method_5669());
        nbt.method_10556("OnGround", onGround);
        nbt.method_10556("Invulnerable", invulnerable);
        nbt.method_25927("UUID", uuid);
        if (customName != null) nbt.method_10582("CustomName", customName.getString());
        if (customNameVisible) nbt.method_10556("CustomNameVisible", true);
        if (silent) nbt.method_10556("Silent", true);
        if (noGravity) nbt.method_10556("NoGravity", true);
        if (glowing) nbt.method_10556("Glowing", true);
        this.method_5652(nbt);
        return nbt;
    }

    public void method_5651(class_2487 nbt) {
        if (nbt.method_10545("Pos")) {
            class_2487 p = nbt.method_10562("Pos");
            this.method_5814(p.method_10574("X"), p.method_10574("Y"), p.method_10574("Z"));
        }
        if (nbt.method_10545("Motion")) {
            class_2487 m = nbt.method_10562("Motion");
            this.method_18800(m.method_10574("X"), m.method_10574("Y"), m.method_10574("Z"));
        }
        if (nbt.method_10545("Yaw")) this.method_36456(nbt.method_10583("Yaw"));
        if (nbt.method_10545("Pitch")) this.method_36457(nbt.method_10583("Pitch"));
        if (nbt.method_10545("FallDistance")) this.field_6017 = nbt.method_10583("FallDistance");
        if (nbt.method_10545("Fire")) this.fireTicks = nbt.method_10550("Fire");
        if (nbt.method_10545("Air")) this.method_5855(nbt.method_10550("Air"));
        if (nbt.method_10545("OnGround")) this.onGround = nbt.method_10577("OnGround");
        if (nbt.method_10545("Invulnerable")) this.invulnerable = nbt.method_10577("Invulnerable");
        if (nbt.method_25928("UUID")) this.uuid = nbt.method_25926("UUID");
        if (nbt.method_10545("CustomName")) this.customName = class_2561.method_43470(nbt.method_10558("CustomName"));
        this.customNameVisible = nbt.method_10577("CustomNameVisible");
        this.silent = nbt.method_10577("Silent");
        this.noGravity = nbt.method_10577("NoGravity");
        this.method_5834(nbt.method_10577("Glowing"));
        this.method_5749(nbt);
    }

    private static class_2487 vector(double x, double y, double z) {
        class_2487 vec = new class_2487();
        vec.method_10549("X", x);
        vec.method_10549("Y", y);
        vec.method_10549("Z", z);
        return vec;
    }

    // ---- CommandOutput ----
    public void method_43496(class_2561 message) { }
    public boolean method_9200() { return false; }
    public boolean method_9201() { return false; }
    public boolean method_9202() { return false; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + method_5477().getString() + "'/" + id + ", x=" + method_23317() + ", y=" + method_23318() + ", z=" + method_23321() + "]";
    }

    public static enum class_5529 {
        field_26998(true, false),
        field_26999(true, false),
        field_27000(false, true),
        field_27001(false, false),
        field_27002(false, false);

        private final boolean destroy;
        private final boolean save;

        class_5529(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean method_31486() { return destroy; }
        public boolean method_31487() { return save; }
    }
}
