// Stand-in for the game's DamageSources (Minecraft 1.20.1, intermediary name class_8109).
package net.minecraft;

/**
 * Each call here builds a new source, unlike the game's DamageSources, which creates the
 * attacker-free sources once and returns the same object each time.
 */
public class class_8109 {
    private final class_2378<class_8110> registry;

    public class_8109(class_5455 registryManager) {
        this.registry = registryManager.method_30530(class_7924.field_42534);
    }

    static class_5321<class_8110> key(String path) {
        return class_5321.method_29179(class_7924.field_42534, new class_2960("minecraft", path));
    }

    public final class_1282 create(class_5321<class_8110> key) { return new class_1282(registry.method_40290(key)); }
    public final class_1282 create(class_5321<class_8110> key, class_1297 attacker) { return new class_1282(registry.method_40290(key), attacker); }
    public final class_1282 create(class_5321<class_8110> key, class_1297 source, class_1297 attacker) {
        return new class_1282(registry.method_40290(key), source, attacker);
    }

    public class_1282 method_48817() { return create(key("in_fire")); }
    public class_1282 method_48813() { return create(key("on_fire")); }
    public class_1282 method_48818() { return create(class_8111.field_42336); }
    public class_1282 method_48827() { return create(class_8111.field_42345); }
    public class_1282 method_48829() { return create(class_8111.field_42347); }
    public class_1282 method_48830() { return create(key("generic")); }
    public class_1282 method_51847() { return create(class_8111.field_44869); }
    public class_1282 method_48831() { return create(class_8111.field_42349); }
    public class_1282 method_48825() { return create(class_8111.field_42350); }
    public class_1282 method_48824() { return create(key("drown")); }
    public class_1282 method_48798(class_1297 attacker) { return create(key("falling_block"), attacker); }
    public class_1282 method_48812(class_1309 attacker) { return create(class_8111.field_42360, attacker); }
    public class_1282 method_48800(class_1297 source, class_1309 attacker) { return create(key("mob_projectile"), source, attacker); }
    public class_1282 method_48802(class_1657 attacker) { return create(class_8111.field_42320, attacker); }
    public class_1282 method_48811(class_1297 source, class_1297 attacker) { return create(key("thrown"), source, attacker); }
    public class_1282 method_48796(class_1297 source, class_1297 attacker) { return create(key("wither_skull"), source, attacker); }
    public class_1282 method_48815(class_1297 source, class_1297 attacker) { return create(key("fireworks"), source, attacker); }
    public class_1282 method_48808(class_243 position) { return new class_1282(registry.method_40290(key("bad_respawn_point")), position); }
    /**
     * Always the explosion type here; the game uses player_explosion when both source and attacker
     * are non-null.
     */
    public class_1282 method_48807(class_1297 source, class_1297 attacker) { return create(key("explosion"), source, attacker); }
}
