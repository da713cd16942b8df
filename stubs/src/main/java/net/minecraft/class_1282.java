// Stand-in for the game's DamageSource (Minecraft 1.20.1, intermediary name class_1282).
package net.minecraft;

public class class_1282 {
    private final class_6880<class_8110> type;
    private final class_1297 attacker;
    private final class_1297 source;
    private final class_243 position;

    public class_1282(class_6880<class_8110> type, class_1297 source, class_1297 attacker, class_243 position) {
        this.type = type;
        this.attacker = attacker;
        this.source = source;
        this.position = position;
    }
    public class_1282(class_6880<class_8110> type, class_1297 source, class_1297 attacker) { this(type, source, attacker, null); }
    public class_1282(class_6880<class_8110> type, class_243 position) { this(type, null, null, position); }
    public class_1282(class_6880<class_8110> type, class_1297 attacker) { this(type, attacker, attacker); }
    public class_1282(class_6880<class_8110> type) { this(type, null, null, null); }

    public boolean method_5527() { return this.attacker != this.source; }
    public class_1297 method_5526() { return source; }
    public class_1297 method_5529() { return attacker; }
    public float method_5528() { return this.method_48792().comp_1244(); }
    public String method_5525() { return this.method_48792().comp_1242(); }
    public class_8110 method_48792() { return type.comp_349(); }
    public class_6880<class_8110> method_48793() { return type; }
    public boolean method_48789(class_6862<class_8110> tag) { return type.method_40220(tag); }
    public boolean method_49708(class_5321<class_8110> key) { return type.method_40225(key); }
    public class_243 method_48791() { return position; }
    public class_243 method_5510() {
        if (position != null) return position;
        return source != null ? source.method_19538() : null;
    }
    public boolean method_5530() { return attacker instanceof class_1657 player && player.method_31549().field_7477; }

    public boolean method_5514() {
        return switch (this.method_48792().comp_1243()) {
            case field_42287 -> false;
            case field_42288 -> attacker instanceof class_1309 && !(attacker instanceof class_1657);
            case field_42289 -> true;
        };
    }

    /** "death.attack.<msgId>", with the killer when there is one. */
    public class_2561 method_5506(class_1309 killed) {
        // With a killer, the game uses the plain key, or a ".item" key for a named weapon, and
        // uses ".player" only when there is no killer but a prime adversary; this stub does the
        // reverse.
        String key = "death.attack." + this.method_5525();
        class_1297 killer = attacker != null ? attacker : source;
        if (killer == null) return class_2561.method_43469(key, new Object[]{killed.method_5476()});
        return class_2561.method_43469(key + ".player", new Object[]{killed.method_5476(), killer.method_5476()});
    }

    @Override
    public String toString() { return "DamageSource (" + this.method_48792().comp_1242() + ")"; }
}
