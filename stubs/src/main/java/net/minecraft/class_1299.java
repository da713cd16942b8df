// Stand-in for the game's EntityType (Minecraft 1.20.1, intermediary name class_1299).
package net.minecraft;

public class class_1299<T extends class_1297> {
    public static final class_1299<class_1657> field_6097 = register("player", null, class_1311.field_17715, 0.6F, 1.8F, false);
    public static final class_1299<class_7260> field_38095 = register("warden", class_7260::new, class_1311.field_6302, 0.9F, 2.9F, true);
    public static final class_1299<class_1538> field_6112 = register("lightning_bolt", class_1538::new, class_1311.field_17715, 0.0F, 0.0F, false);
    public static final class_1299<class_1576> field_6071 = register("husk", class_1576::new, class_1311.field_6302, 0.6F, 1.95F, false);
    public static final class_1299<class_1439> field_6147 = register("iron_golem", class_1439::new, class_1311.field_17715, 1.4F, 2.7F, false);
    public static final class_1299<class_1673> field_6124 = register("llama_spit", class_1673::new, class_1311.field_17715, 0.25F, 0.25F, false);
    public static final class_1299<class_1511> field_6110 = register("end_crystal", class_1511::new, class_1311.field_17715, 2.0F, 2.0F, false);
    public static final class_1299<class_1473> field_6047 = register("snow_golem", class_1473::new, class_1311.field_17715, 0.7F, 1.9F, false);
    public static final class_1299<class_1646> field_6077 = register("villager", class_1646::new, class_1311.field_17715, 0.6F, 1.95F, false);
    public static final class_1299<class_1321> field_6055 = register("wolf", (type, world) -> new class_1321(type, world) { }, class_1311.field_6294, 0.6F, 0.85F, false);
    public static final class_1299<class_1429> field_6115 = register("sheep", (type, world) -> new class_1429(type, world) { }, class_1311.field_6294, 0.9F, 1.3F, false);
    public static final class_1299<class_1429> field_6085 = register("cow", (type, world) -> new class_1429(type, world) { }, class_1311.field_6294, 0.9F, 1.4F, false);
    public static final class_1299<class_1452> field_6093 = register("pig", class_1452::new, class_1311.field_6294, 0.9F, 0.9F, false);
    public static final class_1299<class_1545> field_6099 = register("blaze", class_1545::new, class_1311.field_6302, 0.6F, 1.8F, true);
    public static final class_1299<class_1593> field_6078 = register("phantom", class_1593::new, class_1311.field_6302, 0.9F, 0.5F, false);
    public static final class_1299<class_1588> field_6134 = register("ravager", (type, world) -> new class_1588(type, world) { }, class_1311.field_6302, 1.95F, 2.2F, false);
    public static final class_1299<class_1588> field_6123 = register("drowned", (type, world) -> new class_1588(type, world) { }, class_1311.field_6302, 0.6F, 1.95F, false);
    public static final class_1299<class_1429> field_21973 = register("hoglin", (type, world) -> new class_1429(type, world) { }, class_1311.field_6302, 1.3965F, 1.4F, false);
    public static final class_1299<class_1588> field_23696 = register("zoglin", (type, world) -> new class_1588(type, world) { }, class_1311.field_6302, 1.3965F, 1.4F, true);
    public static final class_1299<class_1307> field_6107 = register("ghast", (type, world) -> new class_1307(type, world) { }, class_1311.field_6302, 4.0F, 4.0F, true);
    public static final class_1299<class_1550> field_6086 = register("elder_guardian", class_1550::new, class_1311.field_6302, 1.9975F, 1.9975F, false);
    public static final class_1299<class_1528> field_6119 = register("wither", class_1528::new, class_1311.field_6302, 0.9F, 3.5F, true);
    public static final class_1299<class_1510> field_6116 = register("ender_dragon", class_1510::new, class_1311.field_6302, 16.0F, 8.0F, true);
    public static final class_1299<class_1542> field_6052 = register("item", class_1542::new, class_1311.field_17715, 0.25F, 0.25F, false);
    public static final class_1299<class_1540> field_6089 = register("falling_block", class_1540::new, class_1311.field_17715, 0.98F, 0.98F, false);
    public static final class_1299<class_1671> field_6133 = register("firework_rocket", class_1671::new, class_1311.field_17715, 0.25F, 0.25F, false);
    public static final class_1299<class_1680> field_6068 = register("snowball", class_1680::new, class_1311.field_17715, 0.25F, 0.25F, false);
    public static final class_1299<class_1686> field_6045 = register("potion", class_1686::new, class_1311.field_17715, 0.25F, 0.25F, false);
    public static final class_1299<class_1670> field_6129 = register("dragon_fireball", class_1670::new, class_1311.field_17715, 1.0F, 1.0F, false);
    public static final class_1299<class_1678> field_6100 = register("shulker_bullet", class_1678::new, class_1311.field_17715, 0.3125F, 0.3125F, false);
    public static final class_1299<class_1531> field_6131 = register("armor_stand", class_1531::new, class_1311.field_17715, 0.5F, 1.975F, false);
    public static final class_1299<class_1533> field_6043 = register("item_frame", class_1533::new, class_1311.field_17715, 0.5F, 0.5F, false);
    public static final class_1299<class_1687> field_6130 = register("wither_skull", class_1687::new, class_1311.field_17715, 0.3125F, 0.3125F, false);

    static {
        // The game's other types that the mod's tags and code name (by id, tag or class); the mod reads none of their fields.
        // Each gets the stand-in class of its kind, or the nearest stand-in base class where the game's own class has none.
        class_1299.<class_1588>register("zombie", (type, world) -> new class_1588(type, world) { }, class_1311.field_6302, 0.6F, 1.95F, false);
        class_1299.<class_1588>register("zombie_villager", (type, world) -> new class_1588(type, world) { }, class_1311.field_6302, 0.6F, 1.95F, false);
        class_1299.<class_1588>register("zombified_piglin", (type, world) -> new class_1588(type, world) { }, class_1311.field_6302, 0.6F, 1.95F, true);
        class_1299.<class_1588>register("skeleton", (type, world) -> new class_1588(type, world) { }, class_1311.field_6302, 0.6F, 1.99F, false);
        class_1299.<class_1588>register("stray", (type, world) -> new class_1588(type, world) { }, class_1311.field_6302, 0.6F, 1.99F, false);
        class_1299.<class_1588>register("wither_skeleton", (type, world) -> new class_1588(type, world) { }, class_1311.field_6302, 0.7F, 2.4F, true);
        class_1299.<class_1628>register("spider", class_1628::new, class_1311.field_6302, 1.4F, 0.9F, false);
        class_1299.<class_1628>register("cave_spider", class_1628::new, class_1311.field_6302, 0.7F, 0.5F, false);
        class_1299.<class_1621>register("slime", class_1621::new, class_1311.field_6302, 2.04F, 2.04F, false);
        class_1299.<class_1621>register("magma_cube", class_1621::new, class_1311.field_6302, 2.04F, 2.04F, true);
        class_1299.<class_1548>register("creeper", class_1548::new, class_1311.field_6302, 0.6F, 1.7F, false);
        class_1299.<class_1560>register("enderman", class_1560::new, class_1311.field_6302, 0.6F, 2.9F, false);
        class_1299.<class_1588>register("endermite", (type, world) -> new class_1588(type, world) { }, class_1311.field_6302, 0.4F, 0.3F, false);
        class_1299.<class_1588>register("silverfish", (type, world) -> new class_1588(type, world) { }, class_1311.field_6302, 0.4F, 0.3F, false);
        class_1299.<class_1617>register("evoker", (type, world) -> new class_1617(type, world) { }, class_1311.field_6302, 0.6F, 1.95F, false);
        class_1299.<class_1617>register("illusioner", (type, world) -> new class_1617(type, world) { }, class_1311.field_6302, 0.6F, 1.95F, false);
        class_1299.<class_1588>register("pillager", (type, world) -> new class_1588(type, world) { }, class_1311.field_6302, 0.6F, 1.95F, false);
        class_1299.<class_1588>register("vindicator", (type, world) -> new class_1588(type, world) { }, class_1311.field_6302, 0.6F, 1.95F, false);
        class_1299.<class_1634>register("vex", class_1634::new, class_1311.field_6302, 0.4F, 0.8F, true);
        class_1299.<class_4836>register("piglin", class_4836::new, class_1311.field_6302, 0.6F, 1.95F, false);
        class_1299.<class_1588>register("piglin_brute", (type, world) -> new class_1588(type, world) { }, class_1311.field_6302, 0.6F, 1.95F, false);
        class_1299.<class_1314>register("shulker", (type, world) -> new class_1314(type, world) { }, class_1311.field_6302, 1.0F, 1.0F, true);
        class_1299.<class_1577>register("guardian", class_1577::new, class_1311.field_6302, 0.85F, 0.85F, false);
        class_1299.<class_1422>register("cod", (type, world) -> new class_1422(type, world) { }, class_1311.field_6300, 0.5F, 0.3F, false);
        class_1299.<class_1422>register("salmon", (type, world) -> new class_1422(type, world) { }, class_1311.field_6300, 0.7F, 0.4F, false);
        class_1299.<class_1422>register("pufferfish", (type, world) -> new class_1422(type, world) { }, class_1311.field_6300, 0.7F, 0.7F, false);
        class_1299.<class_1422>register("tropical_fish", (type, world) -> new class_1422(type, world) { }, class_1311.field_6300, 0.5F, 0.4F, false);
        class_1299.<class_1422>register("tadpole", (type, world) -> new class_1422(type, world) { }, class_1311.field_6300, 0.4F, 0.3F, false);
        class_1299.<class_1477>register("squid", class_1477::new, class_1311.field_6300, 0.8F, 0.8F, false);
        class_1299.<class_1477>register("glow_squid", class_1477::new, class_1311.field_6300, 0.8F, 0.8F, false);
        class_1299.<class_1433>register("dolphin", class_1433::new, class_1311.field_6300, 0.9F, 0.6F, false);
        class_1299.<class_1481>register("turtle", class_1481::new, class_1311.field_6294, 1.2F, 0.4F, false);
        class_1299.<class_5762>register("axolotl", class_5762::new, class_1311.field_6300, 0.75F, 0.42F, false);
        class_1299.<class_1429>register("frog", (type, world) -> new class_1429(type, world) { }, class_1311.field_6294, 0.5F, 0.5F, false);
        class_1299.<class_1314>register("allay", (type, world) -> new class_1314(type, world) { }, class_1311.field_6294, 0.35F, 0.6F, false);
        class_1299.<class_1421>register("bat", (type, world) -> new class_1421(type, world) { }, class_1311.field_6294, 0.5F, 0.9F, false);
        class_1299.<class_1429>register("bee", (type, world) -> new class_1429(type, world) { }, class_1311.field_6294, 0.7F, 0.6F, false);
        class_1299.<class_1321>register("cat", (type, world) -> new class_1321(type, world) { }, class_1311.field_6294, 0.6F, 0.7F, false);
        class_1299.<class_1429>register("ocelot", (type, world) -> new class_1429(type, world) { }, class_1311.field_6294, 0.6F, 0.7F, false);
        class_1299.<class_1321>register("parrot", (type, world) -> new class_1321(type, world) { }, class_1311.field_6294, 0.5F, 0.9F, false);
        class_1299.<class_1429>register("chicken", (type, world) -> new class_1429(type, world) { }, class_1311.field_6294, 0.4F, 0.7F, false);
        class_1299.<class_1429>register("strider", (type, world) -> new class_1429(type, world) { }, class_1311.field_6294, 0.9F, 1.7F, true);
    }

    private final class_1299.class_4049<T> factory;
    private final class_1311 spawnGroup;
    private final boolean saveable;
    private final boolean summonable;
    private final boolean fireImmune;
    private final boolean spawnableFarFromPlayer;
    private final com.google.common.collect.ImmutableSet<class_2248> canSpawnInside;
    private final class_4048 dimensions;
    private final int maxTrackDistance;
    private final int trackTickInterval;
    private final class_7699 requiredFeatures;

    public class_1299(class_1299.class_4049<T> factory, class_1311 spawnGroup, boolean saveable, boolean summonable, boolean fireImmune, boolean spawnableFarFromPlayer, com.google.common.collect.ImmutableSet<class_2248> canSpawnInside, class_4048 dimensions, int maxTrackDistance, int trackTickInterval, class_7699 requiredFeatures) {
        this.factory = factory;
        this.spawnGroup = spawnGroup;
        this.saveable = saveable;
        this.summonable = summonable;
        this.fireImmune = fireImmune;
        this.spawnableFarFromPlayer = spawnableFarFromPlayer;
        this.canSpawnInside = canSpawnInside;
        this.dimensions = dimensions;
        this.maxTrackDistance = maxTrackDistance;
        this.trackTickInterval = trackTickInterval;
        this.requiredFeatures = requiredFeatures;
    }

    private static <T extends class_1297> class_1299<T> register(String id, class_1299.class_4049<T> factory, class_1311 group, float width, float height, boolean fireImmune) {
        // Every type registered here is saveable, is summonable only when it has a factory, and
        // gets no spawn-inside blocks, a tracking range of 8, a tick interval of 3 and null
        // required features. The game's EntityType.Builder sets these per type instead: for
        // example, the game's player type is not saveable and tracks at a wider range, while here
        // it is saveable and shares the same values as every other type.
        class_1299<T> type = new class_1299<>(factory, group, true, factory != null, fireImmune, false,
                com.google.common.collect.ImmutableSet.of(), class_4048.method_18384(width, height), 8, 3, null);
        return class_2378.method_10230(class_7923.field_41177, new class_2960("minecraft", id), type);
    }

    public class_4048 method_18386() { return dimensions; }
    public float method_17685() { return dimensions.field_18067; }
    public float method_17686() { return dimensions.field_18068; }
    public boolean method_19946() { return fireImmune; }
    public boolean method_5896() { return summonable; }
    public class_1311 method_5891() { return spawnGroup; }
    public int method_18387() { return maxTrackDistance; }
    public int method_18388() { return trackTickInterval; }

    public boolean method_20210(class_6862<class_1299<?>> tag) {
        return class_7923.field_41177.method_47983(this).method_40220(tag);
    }

    public T method_5883(class_1937 world) {
        // Returns null only when no factory was given. The game's create also returns null when
        // the type's required features are not enabled in the world, a check this stub leaves out.
        return factory == null ? null : factory.create(this, world);
    }

    public String method_5882() {
        class_2960 id = class_7923.field_41177.method_10221(this);
        return id == null ? "entity.unregistered" : "entity." + id.method_12836() + "." + id.method_12832();
    }

    public class_2561 method_5897() { return class_2561.method_43471(this.method_5882()); }

    @Override
    public String toString() { return this.method_5882(); }

    /** Creates an entity of a type in a world. */
    @FunctionalInterface
    public static interface class_4049<T extends class_1297> {
        T create(class_1299<T> type, class_1937 world);
    }
}
