// Stand-in for the game's LivingEntity (Minecraft 1.20.1, intermediary name class_1309).
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class class_1309 extends class_1297 {
    private static final class_2940<Float> HEALTH = class_2945.method_12791(class_1309.class, class_2943.field_13320);
    /** Bits: 1 using an item, 2 the off hand is the active hand. */
    protected static final class_2940<Byte> field_6257 = class_2945.method_12791(class_1309.class, class_2943.field_13319);

    private final Map<class_1320, class_1324> attributes;
    private final Map<class_1291, class_1293> activeStatusEffects = new LinkedHashMap<>();
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private final class_1283 damageTracker = new class_1283(this);
    protected class_4095<?> field_18321;
    private float absorptionAmount;
    private float lastDamageTaken;
    private class_1309 attacker;
    private int lastAttackedTime;
    private class_1309 attacking;
    private int lastAttackTime;
    protected int field_6238;
    protected class_1657 field_6258;
    protected boolean field_6282;
    private int jumpingCooldown;
    private float movementSpeed;
    protected boolean field_6272;
    private class_1282 lastDamageSource;
    private long lastDamageTime;
    protected class_1799 field_6277 = class_1799.field_8037;
    private int handSwingTicks;

    public final class_8080 field_42108 = new class_8080();
    public float field_6212;
    public float field_6227;
    public float field_6250;
    public int field_6213;
    public int field_6235;
    public int field_6254;
    public float field_6220;
    public float field_6283;
    public float field_6241;
    public float field_6259;
    public boolean field_6252;
    public float field_6251;
    public float field_6229;
    public class_1268 field_6266;
    private float field_6243;
    private float field_6264;
    protected int field_6222;

    protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
        this.attributes = class_5135.method_26873(type).createInstances(this::onAttributeUpdated);
        this.method_6033(this.method_6063());
        this.field_18321 = new class_4095<>();
        this.field_6283 = (float) (Math.random() * 360.0);
        this.field_6241 = this.field_6283;
    }

    /** Tracked attributes changed since the server last sent them, as the game's attribute container keeps them. */
    private final java.util.Set<class_1324> trackedChanged = new java.util.LinkedHashSet<>();

    public java.util.Set<class_1324> takeTrackedAttributes() {
        java.util.Set<class_1324> changed = java.util.Set.copyOf(trackedChanged);
        trackedChanged.clear();
        return changed;
    }

    private void onAttributeUpdated(class_1324 changed) {
        if (changed.method_6198().method_6168()) trackedChanged.add(changed);
        if (attributes != null && changed.method_6198() == class_5134.field_23716 && this.method_6032() > this.method_6063()) {
            this.method_6033(this.method_6063());
        }
    }

    @Override
    protected void method_5693() {
        // Minecraft also tracks potion swirl color and ambience, stuck arrow and stinger counts,
        // and sleeping position; this stub tracks only these two.
        this.field_6011.method_12784(field_6257, (byte) 0);
        this.field_6011.method_12784(HEALTH, 1.0F);
    }

    public static class_5132.class_5133 method_26827() {
        return class_5132.method_26861()
                .method_26867(class_5134.field_23716)
                .method_26867(class_5134.field_23718)
                .method_26867(class_5134.field_23719)
                .method_26867(class_5134.field_23724)
                .method_26867(class_5134.field_23725);
    }

    // ---- attributes ----
    public class_1324 method_5996(class_1320 attribute) { return attributes.get(attribute); }
    public double method_26825(class_1320 attribute) {
        class_1324 instance = attributes.get(attribute);
        return instance == null ? attribute.method_6169() : instance.method_6194();
    }
    public double method_45326(class_1320 attribute) {
        class_1324 instance = attributes.get(attribute);
        return instance == null ? attribute.method_6169() : instance.method_6201();
    }
    public float method_6063() { return (float) this.method_26825(class_5134.field_23716); }
    public int method_6096() { return (int) Math.floor(this.method_26825(class_5134.field_23724)); }
    public float method_6029() { return movementSpeed; }
    public void method_6125(float movementSpeed) { this.movementSpeed = movementSpeed; }

    // ---- health ----
    public float method_6032() { return this.field_6011.method_12789(HEALTH); }
    public void method_6033(float health) { this.field_6011.method_12778(HEALTH, Math.max(0.0F, Math.min(health, this.method_6063()))); }
    public void method_6025(float amount) {
        float health = this.method_6032();
        if (health > 0.0F) this.method_6033(health + amount);
    }
    public boolean method_29504() { return this.method_6032() <= 0.0F; }
    @Override
    public boolean method_5805() { return !this.method_31481() && this.method_6032() > 0.0F; }
    public float method_6067() { return absorptionAmount; }
    public void method_6073(float amount) { this.absorptionAmount = Math.max(0.0F, amount); }
    public class_1283 method_6066() { return damageTracker; }
    public boolean method_33190() { return true; }
    public class_1282 method_6081() {
        if (this.field_6012 - lastDamageTime > 40L) lastDamageSource = null;
        return lastDamageSource;
    }

    // ---- attacker and target ----
    public class_1309 method_6065() { return attacker; }
    public int method_6117() { return lastAttackedTime; }
    public void method_6015(class_1309 attacker) {
        this.attacker = attacker;
        this.lastAttackedTime = this.field_6012;
    }
    public class_1309 method_6052() { return attacking; }
    public int method_6083() { return lastAttackTime; }
    public void method_6114(class_1297 target) {
        this.attacking = target instanceof class_1309 living ? living : null;
        this.lastAttackTime = this.field_6012;
    }
    public boolean method_18395(class_1309 target) {
        // Minecraft also refuses player targets on peaceful difficulty; this stub has no
        // difficulty check.
        return !(target instanceof class_1657 player && (player.method_7325() || player.method_31549().field_7477)) && target.method_5805();
    }
    public boolean method_18391(class_1309 target, class_4051 predicate) { return predicate.method_18419(this, target); }
    public boolean method_6057(class_1297 entity) {
        if (entity.method_37908() != this.method_37908()) return false;
        class_243 from = new class_243(this.method_23317(), this.method_23320(), this.method_23321());
        class_243 to = new class_243(entity.method_23317(), entity.method_23320(), entity.method_23321());
        if (to.method_1022(from) > 128.0) return false;
        class_3965 hit = this.method_37908().method_17742(new class_3959(from, to, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this));
        return hit == null || hit.method_17783() == class_239.class_240.field_1333;
    }
    public boolean method_6121(class_1297 target) {
        this.method_6114(target);
        return false;
    }
    public class_1310 method_6046() { return class_1310.field_6290; }
    public boolean method_5973(class_1299<?> type) { return true; }
    public boolean method_6109() { return false; }
    @Override public boolean method_5863() { return !this.method_31481(); }
    public class_5819 method_6051() { return this.field_5974; }
    public class_4095<?> method_18868() { return field_18321; }

    // ---- damage and death ----
    /** kill: a living entity dies of the generic kill damage, so its death and the death's events run. */
    @Override
    public void method_5768() { this.method_5643(this.method_48923().method_51847(), Float.MAX_VALUE); }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (this.method_5679(source)) return false;
        if (this.method_37908().field_9236) return false;
        if (this.method_29504()) return false;
        if (source.method_48789(class_8103.field_42246) && this.method_6059(class_1294.field_5918)) return false;
        this.field_42108.method_48568(1.5F);
        // Unlike Minecraft, this stub has no shield blocking, no waking a sleeper, and no damage
        // changes for freezing or for falling blocks on a helmet.
        boolean hurt = true;
        if ((float) this.field_6008 > 10.0F) {
            if (amount <= this.lastDamageTaken) return false;
            this.method_6074(source, amount - this.lastDamageTaken);
            this.lastDamageTaken = amount;
            hurt = false;
        } else {
            this.lastDamageTaken = amount;
            this.field_6008 = 20;
            this.method_6074(source, amount);
            this.field_6254 = 10;
            this.field_6235 = this.field_6254;
        }
        class_1297 attackerEntity = source.method_5529();
        if (attackerEntity != null) {
            if (attackerEntity instanceof class_1309 living) this.method_6015(living);
            if (attackerEntity instanceof class_1657 player) {
                this.field_6238 = 100;
                this.field_6258 = player;
            }
        }
        if (hurt) {
            this.field_6037 = true;
            if (attackerEntity != null && source.method_5526() != null) {
                double dx = attackerEntity.method_23317() - this.method_23317();
                double dz = attackerEntity.method_23321() - this.method_23321();
                while (dx * dx + dz * dz < 1.0E-4) {
                    dx = (Math.random() - Math.random()) * 0.01;
                    dz = (Math.random() - Math.random()) * 0.01;
                }
                this.method_6005(0.4F, dx, dz);
            }
        }
        // Minecraft first tries a totem of undying and skips the death if one is used; this stub
        // never does.
        if (this.method_29504()) {
            class_3414 deathSound = this.method_6002();
            if (hurt && deathSound != null) this.method_5783(deathSound, this.method_6107(), this.method_6017());
            this.method_6078(source);
        } else if (hurt) {
            this.method_6013(source);
        }
        this.lastDamageSource = source;
        this.lastDamageTime = this.field_6012;
        return true;
    }

    /** Armor, resistance and absorption, then the health loss, which the world hears. */
    protected void method_6074(class_1282 source, float amount) {
        if (this.method_5679(source)) return;
        amount = this.method_6132(source, amount);
        amount = this.method_6036(source, amount);
        float afterAbsorption = Math.max(amount - this.method_6067(), 0.0F);
        this.method_6073(this.method_6067() - (amount - afterAbsorption));
        if (afterAbsorption != 0.0F) {
            this.damageTracker.method_5547(source, afterAbsorption);
            this.method_6033(this.method_6032() - afterAbsorption);
        }
        // This event fires whenever the reduced amount is nonzero, even if absorption took all of
        // it; Minecraft fires it only when health drops.
        if (amount != 0.0F) this.method_37908().method_32888(class_5712.ENTITY_DAMAGE, this.method_19538(), new class_5712.class_7397(this, null));
    }

    protected float method_6132(class_1282 source, float amount) {
        // Only the two damage types named here skip armor, whereas Minecraft skips it for every
        // type in its bypasses-armor tag; armor also loses no durability here.
        if (source.method_49708(class_8111.field_42347) || source.method_49708(class_8111.field_44869)) return amount;
        float armor = (float) this.method_6096();
        float toughness = (float) this.method_26825(class_5134.field_23725);
        float reduction = Math.min(20.0F, Math.max(armor / 5.0F, armor - amount / (2.0F + toughness / 4.0F)));
        return amount * (1.0F - reduction / 25.0F);
    }

    protected float method_6036(class_1282 source, float amount) {
        // Minecraft also applies protection enchantments after resistance; this stub stops at
        // resistance.
        class_1293 resistance = this.method_6112(class_1294.field_5907);
        if (resistance != null && !source.method_49708(class_8111.field_42347)) {
            amount = Math.max(amount * (25 - (resistance.method_5578() + 1) * 5) / 25.0F, 0.0F);
        }
        return amount;
    }

    public void method_6005(double strength, double x, double z) {
        strength *= 1.0 - this.method_26825(class_5134.field_23718);
        if (strength <= 0.0) return;
        this.field_6007 = true;
        class_243 velocity = this.method_18798();
        double length = Math.sqrt(x * x + z * z);
        class_243 push = new class_243(x / length * strength, 0.0, z / length * strength);
        this.method_18800(velocity.field_1352 / 2.0 - push.field_1352,
                this.method_24828() ? Math.min(0.4, velocity.field_1351 / 2.0 + strength) : velocity.field_1351,
                velocity.field_1350 / 2.0 - push.field_1350);
    }

    public void method_6078(class_1282 source) {
        if (this.method_31481() || this.field_6272) return;
        // Unlike Minecraft, this stub emits no death game event, sends no death status to clients
        // and gives no kill credit.
        this.field_6272 = true;
        if (!this.method_37908().field_9236) this.method_16080(source);
        this.method_18380(class_4050.field_18082);
    }

    protected void method_16080(class_1282 source) {
        // Drops always roll here with looting fixed at zero, while Minecraft checks the mob loot
        // game rule and the attacker's looting.
        boolean causedByPlayer = this.field_6238 > 0;
        this.method_16077(source, causedByPlayer);
        this.method_6099(source, 0, causedByPlayer);
        this.method_23883();
    }

    /** Rolls the entity type's loot table (entities/<id>) with the world's random and drops the stacks where it is. */
    protected void method_16077(class_1282 source, boolean causedByPlayer) {
        class_2960 id = class_7923.field_41177.method_10221(this.method_5864());
        // The roll gets no loot context such as killer, damage source or luck, which Minecraft
        // supplies.
        class_52 table = class_5455.class_6890.STAND_IN.lootTable(new class_2960(id.method_12836(), "entities/" + id.method_12832()));
        if (table != null) table.generate(this.method_37908().field_9229).forEach(this::method_5775);
    }
    protected void method_6099(class_1282 source, int lootingMultiplier, boolean allowDrops) { }

    /** The stand-in spawns no experience orbs; the amount is still worked out as the game does. */
    protected void method_23883() {
        if (this.method_6054()) this.method_6110();
    }
    public boolean method_6054() { return !this.method_6109(); }
    protected int method_6110() { return 0; }

    protected void method_6108() {
        ++this.field_6213;
        if (this.field_6213 >= 20 && !this.method_37908().field_9236 && !this.method_31481()) {
            // Minecraft also sends the status that shows the death poof particles before removal;
            // this stub only removes.
            this.method_5650(class_1297.class_5529.field_26998);
        }
    }

    @Override
    public boolean method_5747(float fallDistance, float damageMultiplier, class_1282 damageSource) {
        // Unlike Minecraft, this stub plays no block landing sound and doesn't pass fall damage to
        // passengers.
        int damage = this.method_23329(fallDistance, damageMultiplier);
        if (damage > 0) {
            this.method_5783(this.method_6041(damage), 1.0F, 1.0F);
            this.method_5643(damageSource, (float) damage);
            return true;
        }
        return false;
    }

    protected int method_23329(float fallDistance, float damageMultiplier) {
        class_1293 jumpBoost = this.method_6112(class_1294.field_5913);
        float reduction = jumpBoost == null ? 0.0F : (float) (jumpBoost.method_5578() + 1);
        return (int) Math.ceil((fallDistance - 3.0F - reduction) * damageMultiplier);
    }

    // ---- sounds ----
    protected class_3414 method_6011(class_1282 source) { return null; }
    /**
     * Returns null here, unlike Minecraft's generic death sound.
     */
    protected class_3414 method_6002() { return null; }
    protected void method_6013(class_1282 source) {
        class_3414 sound = this.method_6011(source);
        if (sound != null) this.method_5783(sound, this.method_6107(), this.method_6017());
    }
    protected float method_6107() { return 1.0F; }
    public float method_6017() {
        return this.method_6109() ? (this.field_5974.method_43057() - this.field_5974.method_43057()) * 0.2F + 1.5F
                : (this.field_5974.method_43057() - this.field_5974.method_43057()) * 0.2F + 1.0F;
    }
    /**
     * Both fall sounds are null here, where Minecraft returns the generic small and big fall
     * sounds.
     */
    public class_1309.class_6823 method_39760() { return new class_1309.class_6823(null, null); }
    protected class_3414 method_6041(int distance) {
        class_1309.class_6823 sounds = this.method_39760();
        return distance > 4 ? sounds.big() : sounds.small();
    }

    // ---- status effects ----
    public boolean method_6092(class_1293 effect) { return this.method_37222(effect, null); }
    public boolean method_37222(class_1293 effect, class_1297 source) {
        if (!this.method_6049(effect)) return false;
        class_1293 existing = activeStatusEffects.get(effect.method_5579());
        if (existing == null) {
            activeStatusEffects.put(effect.method_5579(), effect);
            this.method_6020(effect, source);
            return true;
        }
        if (existing.method_5590(effect)) {
            this.method_6009(existing, true, source);
            return true;
        }
        return false;
    }
    public boolean method_6049(class_1293 effect) {
        if (this.method_6046() == class_1310.field_6289) {
            class_1291 type = effect.method_5579();
            return type != class_1294.field_5924 && type != class_1294.field_5899;
        }
        return true;
    }
    public boolean method_6059(class_1291 effect) { return activeStatusEffects.containsKey(effect); }
    public class_1293 method_6112(class_1291 effect) { return activeStatusEffects.get(effect); }
    public Collection<class_1293> method_6026() { return activeStatusEffects.values(); }
    public Map<class_1291, class_1293> method_6088() { return activeStatusEffects; }
    public boolean method_6016(class_1291 type) {
        class_1293 removed = activeStatusEffects.remove(type);
        if (removed == null) return false;
        this.method_6129(removed);
        return true;
    }
    public boolean method_6012() {
        if (this.method_37908().field_9236) return false;
        boolean any = false;
        for (class_1291 type : new ArrayList<>(activeStatusEffects.keySet())) any |= this.method_6016(type);
        return any;
    }
    protected void method_6020(class_1293 effect, class_1297 source) {
        if (!this.method_37908().field_9236) effect.method_5579().method_5555(this, effect.method_5578());
    }
    protected void method_6009(class_1293 effect, boolean reapply, class_1297 source) {
        if (reapply && !this.method_37908().field_9236) {
            effect.method_5579().method_5562(this, effect.method_5578());
            effect.method_5579().method_5555(this, effect.method_5578());
        }
    }
    protected void method_6129(class_1293 effect) {
        if (!this.method_37908().field_9236) effect.method_5579().method_5562(this, effect.method_5578());
    }

    protected void method_6050() {
        Iterator<class_1291> iterator = activeStatusEffects.keySet().iterator();
        List<class_1293> ended = new ArrayList<>();
        while (iterator.hasNext()) {
            class_1291 type = iterator.next();
            class_1293 effect = activeStatusEffects.get(type);
            if (!effect.method_5585(this, () -> this.method_6009(effect, true, null))) {
                if (!this.method_37908().field_9236) {
                    iterator.remove();
                    ended.add(effect);
                }
            }
        }
        for (class_1293 effect : ended) this.method_6129(effect);
        if (this.method_37908().field_9236) {
            for (class_1293 effect : activeStatusEffects.values()) {
                if (effect.method_5581() && !this.method_5767() && this.field_5974.method_43048(effect.method_5591() ? 15 : 4) == 0) {
                    this.method_37908().method_8406(class_2398.field_11226, this.method_23322(0.5), this.method_23319(), this.method_23325(0.5), 0.0, 0.0, 0.0);
                }
            }
        }
    }

    public double method_23322(double widthScale) { return this.method_23317() + this.method_17681() * (2.0 * this.field_5974.method_43058() - 1.0) * widthScale; }
    public double method_23319() { return this.method_23323(this.field_5974.method_43058()); }
    public double method_23325(double widthScale) { return this.method_23321() + this.method_17681() * (2.0 * this.field_5974.method_43058() - 1.0) * widthScale; }

    // ---- equipment and hands ----
    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }
    @Override
    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack); }
    @Override
    public Iterable<class_1799> method_5661() {
        List<class_1799> armor = new ArrayList<>();
        for (class_1304 slot : class_1304.values()) if (slot.method_5925() == class_1304.class_1305.field_6178) armor.add(this.method_6118(slot));
        return armor;
    }
    public class_1799 method_5998(class_1268 hand) {
        return this.method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
    }
    public void method_6122(class_1268 hand, class_1799 stack) {
        this.method_5673(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171, stack);
    }
    public class_1799 method_6047() { return this.method_6118(class_1304.field_6173); }
    public class_1799 method_6079() { return this.method_6118(class_1304.field_6171); }
    public class_1306 method_6068() { return class_1306.field_6183; }
    /**
     * Empty here; Minecraft sends the tool break status to clients.
     */
    public void method_20236(class_1268 hand) { }
    /**
     * Empty here; Minecraft sends the pickup animation to nearby players.
     */
    public void method_6103(class_1297 item, int count) { }

    public void method_6104(class_1268 hand) { this.method_23667(hand, false); }
    public void method_23667(class_1268 hand, boolean fromServerPlayer) {
        // The swing length is fixed at six ticks with no haste or mining fatigue change, and no
        // animation packet is sent, unlike Minecraft.
        if (!this.field_6252 || this.handSwingTicks >= 3 || this.handSwingTicks < 0) {
            this.handSwingTicks = -1;
            this.field_6252 = true;
            this.field_6266 = hand;
        }
    }
    public float method_6055(float tickDelta) {
        float delta = this.field_6251 - this.field_6229;
        if (delta < 0.0F) delta++;
        return this.field_6229 + delta * tickDelta;
    }
    protected void method_6119() {
        if (this.field_6252) {
            this.handSwingTicks++;
            if (this.handSwingTicks >= 6) {
                this.handSwingTicks = 0;
                this.field_6252 = false;
            }
        } else {
            this.handSwingTicks = 0;
        }
        this.field_6251 = (float) this.handSwingTicks / 6.0F;
    }
    public float method_6024(float tickDelta) { return this.field_6264 + (this.field_6243 - this.field_6264) * tickDelta; }
    public class_2350 method_18401() { return null; }

    // ---- item use ----
    public boolean method_6115() { return (this.field_6011.method_12789(field_6257) & 1) != 0; }
    public class_1268 method_6058() { return (this.field_6011.method_12789(field_6257) & 2) != 0 ? class_1268.field_5810 : class_1268.field_5808; }
    public class_1799 method_6030() { return field_6277; }
    public int method_6014() { return field_6222; }
    public void method_6085(int mask, boolean value) {
        byte flags = this.field_6011.method_12789(field_6257);
        this.field_6011.method_12778(field_6257, (byte) (value ? flags | mask : flags & ~mask));
    }
    public void method_6019(class_1268 hand) {
        class_1799 stack = this.method_5998(hand);
        if (stack.method_7960() || this.method_6115()) return;
        this.field_6277 = stack;
        this.field_6222 = stack.method_7935();
        // Minecraft sets these flags only on the server and emits an item interact start event;
        // this stub sets them on both sides.
        this.method_6085(1, true);
        this.method_6085(2, hand == class_1268.field_5810);
    }
    public void method_6021() {
        this.method_6085(1, false);
        this.field_6277 = class_1799.field_8037;
        this.field_6222 = 0;
    }
    public void method_6075() {
        if (!this.field_6277.method_7960()) {
            this.field_6277.method_7909().method_7840(this.field_6277, this.method_37908(), this, this.field_6222);
        }
        this.method_6021();
    }
    private void method_6076() {
        if (!this.method_6115()) return;
        // Stacks are compared by identity here; Minecraft compares items and takes up the hand's
        // current stack.
        if (this.method_5998(this.method_6058()) != this.field_6277) {
            this.method_6021();
            return;
        }
        this.field_6277.method_7909().method_7852(this.method_37908(), this, this.field_6277, this.field_6222);
        // Unlike Minecraft, this stub has no check for items used on release and no consumption
        // particles.
        if (--this.field_6222 == 0 && !this.method_37908().field_9236) this.method_6040();
    }
    protected void method_6040() {
        class_1268 hand = this.method_6058();
        class_1799 result = this.field_6277.method_7909().method_7861(this.field_6277, this.method_37908(), this);
        if (result != this.field_6277) this.method_6122(hand, result);
        this.method_6021();
    }
    protected void method_6037(class_1799 stack, int count) { }
    public class_1799 method_18866(class_1937 world, class_1799 stack) {
        // Minecraft also plays the eat sound, applies food effects, skips the decrement for
        // creative players and emits an eat event.
        if (stack.method_19267()) stack.method_7934(1);
        return stack;
    }
    public boolean method_6123() { return false; }

    // ---- movement ----
    public boolean method_6101() { return false; }
    public boolean method_6128() { return this.method_5795(7); }
    public void method_6100(boolean jumping) { this.field_6282 = jumping; }
    protected float method_6106() { return 0.42F; }
    protected void method_6043() {
        class_1293 jumpBoost = this.method_6112(class_1294.field_5913);
        double boost = jumpBoost == null ? 0.0 : 0.1F * (jumpBoost.method_5578() + 1);
        class_243 velocity = this.method_18798();
        // Minecraft scales the base jump by the block's jump velocity multiplier; this stub
        // doesn't.
        this.method_18800(velocity.field_1352, this.method_6106() + boost, velocity.field_1350);
        if (this.method_5624()) {
            float yawRad = this.method_36454() * 0.017453292F;
            this.method_18799(this.method_18798().method_1031(-Math.sin(yawRad) * 0.2F, 0.0, Math.cos(yawRad) * 0.2F));
        }
        this.field_6007 = true;
    }
    public boolean method_6094() { return false; }
    public boolean method_29503() { return false; }
    /**
     * Minecraft lets the respiration enchantment keep air; this stub always loses one.
     */
    protected int method_6130(int air) { return air - 1; }
    protected int method_6064(int air) { return Math.min(air + 4, this.method_5748()); }
    @Override
    public float method_49476() { return super.method_49476(); }

    @Override
    public class_4048 method_18377(class_4050 pose) {
        // Minecraft scales the other poses by the entity's scale factor, which halves babies; this
        // stub doesn't scale.
        return pose == class_4050.field_18078 ? class_4048.method_18385(0.2F, 0.2F) : super.method_18377(pose);
    }
    @Override
    protected float method_18378(class_4050 pose, class_4048 dimensions) {
        return pose == class_4050.field_18078 ? 0.2F : this.method_18394(pose, dimensions);
    }
    protected float method_18394(class_4050 pose, class_4048 dimensions) { return super.method_18378(pose, dimensions); }

    protected void method_48565(float posDelta) {
        float speed = Math.min(posDelta * 4.0F, 1.0F);
        this.field_42108.method_48567(speed, 0.4F);
    }

    /** Whether this side moves the entity itself: the server for mobs; for players, the side their client runs on. */
    protected boolean method_6034() { return !this.method_37908().field_9236; }

    protected void method_6023() { }

    public void method_6091(class_243 movementInput) {
        if (!this.method_6034()) return;
        double gravity = this.method_5740() ? 0.0 : 0.08;
        // Ground slipperiness is fixed at 0.6 instead of the block below, and there is no water,
        // lava, elytra, levitation, slow falling or climbing movement.
        float slipperiness = this.method_24828() ? 0.6F * 0.91F : 0.91F;
        float speed = this.method_24828() ? this.method_6029() * (0.21600002F / (0.6F * 0.6F * 0.6F)) : 0.02F;
        this.method_5724(speed, movementInput);
        double startX = this.method_23317(), startZ = this.method_23321();
        this.method_5784(class_1313.field_6308, this.method_18798());
        class_243 velocity = this.method_18798();
        double y = velocity.field_1351 - gravity;
        this.method_18800(velocity.field_1352 * slipperiness, y * 0.98F, velocity.field_1350 * slipperiness);
        double dx = this.method_23317() - startX, dz = this.method_23321() - startZ;
        this.method_48565((float) Math.sqrt(dx * dx + dz * dz));
    }

    public void method_5724(float speed, class_243 movementInput) {
        double lengthSquared = movementInput.method_1027();
        if (lengthSquared < 1.0E-7) return;
        class_243 input = (lengthSquared > 1.0 ? movementInput.method_1029() : movementInput).method_1021(speed);
        float sin = (float) Math.sin(this.method_36454() * 0.017453292F);
        float cos = (float) Math.cos(this.method_36454() * 0.017453292F);
        this.method_18799(this.method_18798().method_1031(input.field_1352 * cos - input.field_1350 * sin, input.field_1351, input.field_1350 * cos + input.field_1352 * sin));
    }

    private void method_6053() {
        boolean flying = this.method_6128();
        if (flying && !this.method_24828() && !this.method_5765()) {
            class_1799 chest = this.method_6118(class_1304.field_6174);
            // Any chest item allows gliding here; Minecraft requires a usable elytra and wears it
            // down.
            if (chest.method_7960()) flying = false;
        } else {
            flying = false;
        }
        if (!this.method_37908().field_9236) this.method_5729(7, flying);
    }

    public void method_6007() {
        if (this.jumpingCooldown > 0) this.jumpingCooldown--;
        class_243 velocity = this.method_18798();
        double x = Math.abs(velocity.field_1352) < 0.003 ? 0.0 : velocity.field_1352;
        double y = Math.abs(velocity.field_1351) < 0.003 ? 0.0 : velocity.field_1351;
        double z = Math.abs(velocity.field_1350) < 0.003 ? 0.0 : velocity.field_1350;
        this.method_18800(x, y, z);
        if (this.method_29504()) {
            this.field_6282 = false;
            this.field_6212 = 0.0F;
            this.field_6250 = 0.0F;
        } else if (this.method_6034()) {
            this.method_6023();
        }
        // Minecraft resets the cooldown to zero while not jumping and swims upward in fluids; this
        // stub does neither.
        if (this.field_6282 && this.method_24828() && this.jumpingCooldown == 0) {
            this.method_6043();
            this.jumpingCooldown = 10;
        }
        this.field_6212 *= 0.98F;
        this.field_6250 *= 0.98F;
        this.method_6053();
        this.method_6091(new class_243(this.field_6212, this.field_6227, this.field_6250));
        if (!this.method_37908().field_9236) this.method_6070();
    }

    protected void method_6070() {
        java.util.function.Predicate<class_1297> pushable = entity -> entity.method_5810() && !entity.method_7325();
        // Minecraft also applies the entity cramming game rule's suffocation damage; this stub
        // only pushes.
        for (Object other : this.method_37908().method_8333(this, this.method_5829(), pushable)) {
            this.method_5697((class_1297) other);
        }
    }

    @Override
    public void method_5773() {
        super.method_5773();
        this.method_6076();
        this.field_6264 = this.field_6243;
        this.method_6119();
        this.field_6229 = this.field_6251;
        this.field_6220 = this.field_6283;
        this.field_6259 = this.field_6241;
        if (!this.method_31481()) this.method_6007();
        // Body and head snap to yaw every tick, whereas Minecraft turns the body gradually and
        // lets the look control set the head.
        this.field_6283 = this.method_36454();
        this.field_6241 = this.method_36454();
    }

    @Override
    public void method_5670() {
        super.method_5670();
        if (this.field_6235 > 0) this.field_6235--;
        if (this.field_6008 > 0) this.field_6008--;
        if (this.field_6238 > 0) this.field_6238--;
        else this.field_6258 = null;
        if (this.method_5805() && !this.method_37908().field_9236) {
            // Minecraft also checks water breathing effects and bubble columns, and applies
            // suffocation and world border damage; this stub does none of these.
            if (this.method_5869() && !this.method_6094()) {
                this.method_5855(this.method_6130(this.method_5669()));
                if (this.method_5669() == -20) {
                    this.method_5855(0);
                    this.method_5643(this.method_48923().method_48824(), 2.0F);
                }
            } else if (this.method_5669() < this.method_5748()) {
                this.method_5855(this.method_6064(this.method_5669()));
            }
        }
        if (this.method_29504()) this.method_6108();
        this.method_6050();
        this.damageTracker.method_5539();
    }

    // ---- NBT ----
    @Override
    public void method_5652(class_2487 nbt) {
        // Minecraft also saves the hurt-by timestamp, fall flying, sleeping position and brain;
        // this stub does not.
        nbt.method_10548("Health", this.method_6032());
        nbt.method_10548("AbsorptionAmount", this.method_6067());
        nbt.method_10569("HurtTime", this.field_6235);
        nbt.method_10569("DeathTime", this.field_6213);
        // Attributes are stored as a compound keyed by registry id, unlike Minecraft's list of
        // attribute compounds, so the two formats don't read each other.
        class_2487 attributeNbt = new class_2487();
        for (Map.Entry<class_1320, class_1324> entry : attributes.entrySet()) {
            class_2960 id = class_7923.field_41190.method_10221(entry.getKey());
            if (id != null) attributeNbt.method_10566(id.toString(), entry.getValue().method_26974());
        }
        nbt.method_10566("Attributes", attributeNbt);
        if (!activeStatusEffects.isEmpty()) {
            class_2499 effects = new class_2499();
            for (class_1293 effect : activeStatusEffects.values()) effects.add(effect.method_5582(new class_2487()));
            nbt.method_10566("ActiveEffects", effects);
        }
    }

    @Override
    public void method_5749(class_2487 nbt) {
        if (nbt.method_10545("AbsorptionAmount")) this.method_6073(nbt.method_10583("AbsorptionAmount"));
        if (nbt.method_10545("Attributes")) {
            class_2487 attributeNbt = nbt.method_10562("Attributes");
            for (String key : attributeNbt.method_10541()) {
                class_1320 attribute = class_7923.field_41190.method_10223(class_2960.method_12829(key));
                class_1324 instance = attribute == null ? null : attributes.get(attribute);
                if (instance != null) instance.method_26831(attributeNbt.method_10562(key));
            }
        }
        if (nbt.method_10545("ActiveEffects")) {
            class_2499 effects = nbt.method_10554("ActiveEffects", 10);
            for (int i = 0; i < effects.size(); i++) {
                class_1293 effect = class_1293.method_5583(effects.method_10602(i));
                if (effect != null) activeStatusEffects.put(effect.method_5579(), effect);
            }
        }
        if (nbt.method_10545("Health")) this.method_6033(nbt.method_10583("Health"));
        if (nbt.method_10545("HurtTime")) this.field_6235 = nbt.method_10550("HurtTime");
        if (nbt.method_10545("DeathTime")) this.field_6213 = nbt.method_10550("DeathTime");
    }

    public static record class_6823(class_3414 small, class_3414 big) {
    }
}
