/*
 * Declares resource keys for the mod's damage types and builds damage-source objects from them
 * against a world's registries. Each constant is created once through key, which pairs a fixed
 * registry key with an id that TheBoysMod.id makes from a path string. The three factory methods
 * resolve a key through the given world on every call and differ only in which entity arguments
 * they fill. isToxicityScaledAbility tests a damage source against a fixed subset of these keys.
 */
package lorvalin.compoundv.damage;

import lorvalin.compoundv.TheBoysMod;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8110;

/**
 * Holds only static members; the private constructor blocks instances.
 */
public final class ModDamageTypes {
    /**
     * The string passed to key, not the field name, is the stored identifier, so renaming a field
     * is harmless, but changing a path string points the constant at a different damage type.
     */
    public static final class_5321<class_8110> GRANITE_OVERHEAT = key("granite_overheat");
    public static final class_5321<class_8110> GRANITE_CHARGED = key("granite_charged");
    public static final class_5321<class_8110> GRANITE_BULLET = key("granite_bullet");
    public static final class_5321<class_8110> GRANITE_STANDARD = key("granite_standard");
    public static final class_5321<class_8110> MALCHEMICAL_GAS = key("malchemical_gas");
    public static final class_5321<class_8110> LAMPLIGHTER_FIRE = key("lamplighter_fire");
    public static final class_5321<class_8110> GOLDEN_BOY_HEAT = key("golden_boy_heat");
    public static final class_5321<class_8110> GOLDEN_BOY_FIRE = key("golden_boy_fire");
    public static final class_5321<class_8110> GOLDEN_BOY_EXPLOSION = key("golden_boy_explosion");
    public static final class_5321<class_8110> GOLDEN_BOY_SELF_DETONATION = key("golden_boy_self_detonation");
    public static final class_5321<class_8110> GRANITE_HOMING_DIRECT = key("granite_homing_direct");
    public static final class_5321<class_8110> GRANITE_HOMING_EXPLOSION = key("granite_homing_explosion");
    /**
     * Here the path differs from the field name: LASER_POINTER uses homelander_pointer and
     * LASER_EYES uses homelander, so anything matching by id must use these paths.
     */
    public static final class_5321<class_8110> LASER_POINTER = key("homelander_pointer");
    public static final class_5321<class_8110> LASER_EYES = key("homelander");
    public static final class_5321<class_8110> HOMELANDER_FLIGHT_SLAM = key("homelander_flight_slam");
    public static final class_5321<class_8110> FLIGHT_TUNNEL_CRUSH = key("flight_tunnel_crush");
    public static final class_5321<class_8110> FLIGHT_ASCENT_CONCUSSION = key("flight_ascent_concussion");
    public static final class_5321<class_8110> HOMELANDER_GROUND_POUND = key("homelander_ground_pound");
    public static final class_5321<class_8110> HOMELANDER_CLAP = key("homelander_clap");
    /**
     * The same split applies here: both SPEED constants use a_train paths.
     */
    public static final class_5321<class_8110> SPEED_COLLISION = key("a_train_collision");
    public static final class_5321<class_8110> SPEED_SHOCKWAVE = key("a_train_shockwave");
    /**
     * The FATHER_SPEECH constants use oh_father paths; the true and depleted variants are separate
     * keys, and only the first two appear in isToxicityScaledAbility.
     */
    public static final class_5321<class_8110> FATHER_SPEECH = key("oh_father");
    public static final class_5321<class_8110> FATHER_SPEECH_TRUE = key("oh_father_true");
    public static final class_5321<class_8110> FATHER_SPEECH_DEPLETED = key("oh_father_depleted");
    public static final class_5321<class_8110> STORMFRONT_LIGHTNING = key("stormfront_lightning");
    public static final class_5321<class_8110> SOLDIER_BOY = key("soldier_boy");
    public static final class_5321<class_8110> STARLIGHT_LIGHT_BURST = key("starlight_light_burst");
    public static final class_5321<class_8110> STARLIGHT_CHARGED_FLASH = key("starlight_charged_flash");
    public static final class_5321<class_8110> STARLIGHT_FLIGHT_SLAM = key("starlight_flight_slam");
    public static final class_5321<class_8110> JETSTREAK_FLIGHT_SLAM = key("jetstreak_flight_slam");
    public static final class_5321<class_8110> BUTCHER_TENTACLE = key("butcher_tentacle");
    public static final class_5321<class_8110> BUTCHER_RIP = key("butcher_rip");
    public static final class_5321<class_8110> BUTCHER_BACKLASH = key("butcher_backlash");
    public static final class_5321<class_8110> QUEEN_MAEVE_PUNCH = key("queen_maeve_punch");
    public static final class_5321<class_8110> SUPE_PUNCH = key("supe_punch");
    public static final class_5321<class_8110> BODY_PROJECTILE_IMPACT = key("body_projectile_impact");
    public static final class_5321<class_8110> DEEP_INK = key("deep_ink");
    public static final class_5321<class_8110> INTANGIBILITY_INCORPORATION = key("intangibility_incorporation");
    public static final class_5321<class_8110> BLACK_NOIR_SNEAKSTRIKE = key("black_noir_sneakstrike");
    public static final class_5321<class_8110> BLACK_NOIR_COUNTER = key("black_noir_counter");
    public static final class_5321<class_8110> BEAM_CLASH = key("beam_clash");
    /**
     * V_ONE_FATAL, RUINED_V_SAMPLE_FATAL, V_TOXICITY_FATAL and GODOLKIN_VIRUS are not among the
     * keys isToxicityScaledAbility accepts.
     */
    public static final class_5321<class_8110> V_ONE_FATAL = key("v_one_fatal");
    public static final class_5321<class_8110> RUINED_V_SAMPLE_FATAL = key("ruined_v_sample_fatal");
    public static final class_5321<class_8110> V_TOXICITY_FATAL = key("v_toxicity_fatal");
    public static final class_5321<class_8110> GODOLKIN_VIRUS = key("godolkin_virus");
    public static final class_5321<class_8110> KIMIKO_RADIATION = key("kimiko_radiation");
    public static final class_5321<class_8110> KIMIKO_CHEST_BLAST = key("kimiko_chest_blast");
    public static final class_5321<class_8110> BLOOD_TENDRIL = key("blood_tendril");
    public static final class_5321<class_8110> BLOOD_RIP = key("blood_rip");
    public static final class_5321<class_8110> BLOOD_SACRIFICE = key("blood_sacrifice");
    public static final class_5321<class_8110> BLOOD_SHARD = key("blood_shard");
    public static final class_5321<class_8110> BLOOD_EXPLOSION_QUICK = key("blood_explosion_quick");
    public static final class_5321<class_8110> BLOOD_EXPLOSION_CONCENTRATED = key("blood_explosion_concentrated");
    public static final class_5321<class_8110> BLOOD_PIERCING_PULSE = key("blood_piercing_pulse");
    public static final class_5321<class_8110> BLOOD_PIERCING_BEAM = key("blood_piercing_beam");
    public static final class_5321<class_8110> TERMITE_GROWTH = key("termite_growth");
    public static final class_5321<class_8110> NAQIB_EXPLOSION = key("naqib_explosion");
    public static final class_5321<class_8110> TERMITE_INTERNAL_EXPANSION = key("termite_internal_expansion");
    public static final class_5321<class_8110> LOBOTOMY = key("lobotomy");
    public static final class_5321<class_8110> DRAGON_THUNDERSTORM = key("dragon_thunderstorm");

    private ModDamageTypes() {
    }

    /**
     * Looks the key up in the damage-type registry reached through the world's registry access and
     * wraps the entry with no entity attached; the lookup runs on every call rather than being
     * cached.
     */
    public static class_1282 source(class_3218 world, class_5321<class_8110> key) {
        return new class_1282(world.method_30349().method_30530(class_7924.field_42534).method_40290(key));
    }

    /**
     * Passes attacker as both entity arguments, so one entity fills both roles of the source.
     */
    public static class_1282 source(class_3218 world, class_5321<class_8110> key, class_1297 attacker) {
        return new class_1282(world.method_30349().method_30530(class_7924.field_42534).method_40290(key), attacker, attacker);
    }

    /**
     * Leaves the first entity argument null and puts attacker only in the second, unlike the
     * three-argument source, which uses attacker for both.
     */
    public static class_1282 indirectSource(class_3218 world, class_5321<class_8110> key, class_1297 attacker) {
        return new class_1282(world.method_30349().method_30530(class_7924.field_42534).method_40290(key), null, attacker);
    }

    /**
     * Tests the source against each listed key in turn and stops at the first match. Keys left out
     * include GRANITE_OVERHEAT, GOLDEN_BOY_SELF_DETONATION, FLIGHT_ASCENT_CONCUSSION,
     * FATHER_SPEECH_DEPLETED, BUTCHER_BACKLASH, DEEP_INK, INTANGIBILITY_INCORPORATION, BEAM_CLASH,
     * BLOOD_SACRIFICE, both TERMITE keys, LOBOTOMY, DRAGON_THUNDERSTORM and the fatal and virus
     * keys. A newly added damage type returns false here until it is added to this chain.
     */
    public static boolean isToxicityScaledAbility(class_1282 source) {
        return source.method_49708(NAQIB_EXPLOSION)
            || source.method_49708(GRANITE_CHARGED)
            || source.method_49708(GRANITE_BULLET)
            || source.method_49708(GRANITE_STANDARD)
            || source.method_49708(MALCHEMICAL_GAS)
            || source.method_49708(LAMPLIGHTER_FIRE)
            || source.method_49708(GOLDEN_BOY_HEAT)
            || source.method_49708(GOLDEN_BOY_FIRE)
            || source.method_49708(GOLDEN_BOY_EXPLOSION)
            || source.method_49708(GRANITE_HOMING_DIRECT)
            || source.method_49708(GRANITE_HOMING_EXPLOSION)
            || source.method_49708(LASER_POINTER)
            || source.method_49708(LASER_EYES)
            || source.method_49708(HOMELANDER_FLIGHT_SLAM)
            || source.method_49708(FLIGHT_TUNNEL_CRUSH)
            || source.method_49708(HOMELANDER_GROUND_POUND)
            || source.method_49708(HOMELANDER_CLAP)
            || source.method_49708(SPEED_COLLISION)
            || source.method_49708(SPEED_SHOCKWAVE)
            || source.method_49708(FATHER_SPEECH)
            || source.method_49708(FATHER_SPEECH_TRUE)
            || source.method_49708(STORMFRONT_LIGHTNING)
            || source.method_49708(SOLDIER_BOY)
            || source.method_49708(STARLIGHT_LIGHT_BURST)
            || source.method_49708(STARLIGHT_CHARGED_FLASH)
            || source.method_49708(STARLIGHT_FLIGHT_SLAM)
            || source.method_49708(JETSTREAK_FLIGHT_SLAM)
            || source.method_49708(BUTCHER_TENTACLE)
            || source.method_49708(BUTCHER_RIP)
            || source.method_49708(QUEEN_MAEVE_PUNCH)
            || source.method_49708(SUPE_PUNCH)
            || source.method_49708(BODY_PROJECTILE_IMPACT)
            || source.method_49708(BLACK_NOIR_SNEAKSTRIKE)
            || source.method_49708(BLACK_NOIR_COUNTER)
            || source.method_49708(KIMIKO_RADIATION)
            || source.method_49708(KIMIKO_CHEST_BLAST)
            || source.method_49708(BLOOD_TENDRIL)
            || source.method_49708(BLOOD_RIP)
            || source.method_49708(BLOOD_SHARD)
            || source.method_49708(BLOOD_EXPLOSION_QUICK)
            || source.method_49708(BLOOD_EXPLOSION_CONCENTRATED)
            || source.method_49708(BLOOD_PIERCING_PULSE)
            || source.method_49708(BLOOD_PIERCING_BEAM);
    }

    /**
     * Builds a key in the registry given by field_42534, the same registry the factory methods
     * look keys up in, with the id from TheBoysMod.id(path); it runs once per constant while the
     * class initializes.
     */
    private static class_5321<class_8110> key(String path) {
        return class_5321.method_29179(class_7924.field_42534, TheBoysMod.id(path));
    }
}
