// Stand-in for the game's Blocks (Minecraft 1.20.1, intermediary name class_2246).
package net.minecraft;

/** The game's blocks that the mod names, registered under their ids with roughly the game's strengths. */
public class class_2246 {
    public static final class_2248 field_10124 = register("air", new class_2248(settings(0.0F).air()));
    public static final class_2248 field_10340 = register("stone", new class_2248(settings(1.5F, 6.0F).requiresTool()));
    public static final class_2248 field_10219 = register("grass_block", new class_2248(settings(0.6F)));
    public static final class_2248 field_10566 = register("dirt", new class_2248(settings(0.5F)));
    public static final class_2248 field_10445 = register("cobblestone", new class_2248(settings(2.0F, 6.0F).requiresTool()));
    public static final class_2248 field_9987 = register("bedrock", new class_2248(settings(-1.0F, 3600000.0F)));
    public static final class_2248 field_10382 = register("water", new class_2404(class_3612.field_15910, settings(100.0F).method_9634().replaceable()));
    public static final class_2248 field_10164 = register("lava", new class_2404(class_3612.field_15908, settings(100.0F).method_9634().replaceable()));
    public static final class_2248 field_10214 = register("tall_grass", new class_2320(settings(0.0F).method_9634().replaceable().burnable()));
    public static final class_2248 field_10479 = register("grass", new class_2248(settings(0.0F).method_9634().replaceable().burnable()));
    public static final class_2248 field_10294 = register("light_blue_wool", new class_2248(settings(0.8F).burnable()));
    public static final class_2248 field_10490 = register("yellow_wool", new class_2248(settings(0.8F).burnable()));
    public static final class_2248 field_10085 = register("iron_block", new class_2248(settings(5.0F, 6.0F).requiresTool()));
    public static final class_2248 field_10002 = register("redstone_block", new class_2248(settings(5.0F, 6.0F).requiresTool()));
    public static final class_2248 field_10171 = register("glowstone", new class_2248(settings(0.3F).method_9631(state -> 15)));
    public static final class_2248 field_10174 = register("sea_lantern", new class_2248(settings(0.3F).method_9631(state -> 15)));
    public static final class_2248 field_10135 = register("prismarine", new class_2248(settings(1.5F, 6.0F).requiresTool()));
    public static final class_2248 field_10006 = register("prismarine_bricks", new class_2248(settings(1.5F, 6.0F).requiresTool()));
    public static final class_2248 field_10297 = register("dark_prismarine", new class_2248(settings(1.5F, 6.0F).requiresTool()));
    /**
     * No luminance is set, unlike the game's magma block, which gives light 3.
     */
    public static final class_2248 field_10092 = register("magma_block", new class_2248(settings(0.5F).requiresTool()));
    public static final class_2248 field_10029 = register("cactus", new class_2248(settings(0.4F)));
    public static final class_2248 field_10195 = register("turtle_egg", new class_2248(settings(0.5F).method_22488()));
    public static final class_2248 field_10081 = register("dragon_egg", new class_2248(settings(3.0F, 9.0F).method_22488()));
    public static final class_2248 field_10576 = register("iron_bars", new class_2248(settings(5.0F, 6.0F).requiresTool().method_22488()));
    public static final class_2248 field_23985 = register("chain", new class_2248(settings(5.0F, 6.0F).requiresTool().method_22488()));
    public static final class_2248 field_27171 = register("lightning_rod", new class_2248(settings(3.0F, 6.0F).requiresTool().method_22488()));
    public static final class_2248 field_10535 = register("anvil", new class_2248(settings(5.0F, 1200.0F).requiresTool()));
    public static final class_2248 field_10105 = register("chipped_anvil", new class_2248(settings(5.0F, 1200.0F).requiresTool()));
    public static final class_2248 field_10414 = register("damaged_anvil", new class_2248(settings(5.0F, 1200.0F).requiresTool()));
    public static final class_2248 field_10036 = register("fire", new class_2358(settings(0.0F).method_9634().replaceable().method_9631(state -> 15)));
    public static final class_2248 field_22089 = register("soul_fire", new class_4770(settings(0.0F).method_9634().replaceable().method_9631(state -> 10), 2.0F) {});
    public static final class_2248 field_17350 = register("campfire", new class_3922(true, 1, settings(2.0F).method_22488().method_9631(state -> state.method_11654(class_2741.field_12548) ? 15 : 0)));
    public static final class_2248 field_23860 = register("soul_campfire", new class_3922(false, 2, settings(2.0F).method_22488().method_9631(state -> state.method_11654(class_2741.field_12548) ? 10 : 0)));
    public static final class_2248 field_10336 = register("torch", new class_2248(settings(0.0F).method_9634().method_9631(state -> 14)));
    public static final class_2248 field_10099 = register("wall_torch", new class_2248(settings(0.0F).method_9634().method_9631(state -> 14)));
    public static final class_2248 field_22092 = register("soul_torch", new class_2248(settings(0.0F).method_9634().method_9631(state -> 10)));
    public static final class_2248 field_22093 = register("soul_wall_torch", new class_2248(settings(0.0F).method_9634().method_9631(state -> 10)));
    /**
     * Blocks made by withProperties are plain blocks with only the listed properties and none of
     * the game's redstone, note or rail behaviour. The game's redstone torch also glows at level 7
     * when lit, which is missing here.
     */
    public static final class_2248 field_10523 = register("redstone_torch", withProperties(settings(0.0F).method_9634(), class_2741.field_12548));
    public static final class_2248 field_10301 = register("redstone_wall_torch", withProperties(settings(0.0F).method_9634(), class_2741.field_12548));
    public static final class_2248 field_10091 = register("redstone_wire", withProperties(settings(0.0F).method_9634(), class_2741.field_12511));
    public static final class_2248 field_10450 = register("repeater", withProperties(settings(0.0F), class_2741.field_12494, class_2741.field_12484));
    public static final class_2248 field_10377 = register("comparator", withProperties(settings(0.0F), class_2741.field_12534, class_2741.field_12484));
    public static final class_2248 field_10179 = register("note_block", withProperties(settings(0.8F).burnable(), class_2741.field_12524, class_2741.field_12484));
    public static final class_2248 field_10363 = register("lever", withProperties(settings(0.5F).method_9634(), class_2741.field_12484));
    public static final class_2248 field_10425 = register("powered_rail", withProperties(settings(0.7F).method_9634(), class_2741.field_12484));
    /**
     * The game's lamp gives light 15 when lit; no luminance is set here.
     */
    public static final class_2248 field_10524 = register("redstone_lamp", withProperties(settings(0.3F), class_2741.field_12548));
    public static final class_2248 field_10034 = register("chest", new BlockWithEntity(settings(2.5F).burnable(), class_2595::new));
    /**
     * The game's brewing stand also requires a tool; this one does not.
     */
    public static final class_2248 field_10333 = register("brewing_stand", new class_2260(settings(0.5F).method_9631(state -> 1).method_22488()));
    static final class_2248 HOPPER = register("hopper", new HopperBlock(settings(3.0F, 4.8F).requiresTool().method_22488()));
    /**
     * The game's conduit and beacon both give light 15; neither sets luminance here.
     */
    public static final class_2248 field_10502 = register("conduit", new BlockWithEntity(settings(3.0F).method_22488(), class_2597::new));
    public static final class_2248 field_10327 = register("beacon", new BlockWithEntity(settings(3.0F).method_22488(), class_2580::new));
    public static final class_2248 field_10316 = register("nether_portal", new class_2423(settings(-1.0F).method_9634().method_9631(state -> 11)));
    /**
     * The game's end portal and end gateway give light 15, and its end portal frame gives 1; none
     * of them sets luminance here.
     */
    public static final class_2248 field_10027 = register("end_portal", new class_2248(settings(-1.0F, 3600000.0F).method_9634()));
    public static final class_2248 field_10398 = register("end_portal_frame", new class_2248(settings(-1.0F, 3600000.0F)));
    public static final class_2248 field_10613 = register("end_gateway", new class_2248(settings(-1.0F, 3600000.0F).method_9634()));
    public static final class_2248 field_10499 = register("barrier", new class_2248(settings(-1.0F, 3600000.8F)));
    /**
     * The game's command, structure and jigsaw blocks also require a tool and drop nothing; those
     * settings are missing here.
     */
    public static final class_2248 field_10525 = register("command_block", new class_2248(settings(-1.0F, 3600000.0F)));
    public static final class_2248 field_10395 = register("repeating_command_block", new class_2248(settings(-1.0F, 3600000.0F)));
    public static final class_2248 field_10263 = register("chain_command_block", new class_2248(settings(-1.0F, 3600000.0F)));
    public static final class_2248 field_10465 = register("structure_block", new class_2248(settings(-1.0F, 3600000.0F)));
    public static final class_2248 field_16540 = register("jigsaw", new class_2248(settings(-1.0F, 3600000.0F)));
    public static final class_2248 field_10008 = register("moving_piston", new class_2667(settings(-1.0F).method_22488()));
    /**
     * The game gives the iron trapdoor the iron block set type, which stops it opening by hand;
     * here that argument is null.
     */
    public static final class_2248 field_10453 = register("iron_trapdoor", new class_2533(settings(5.0F).requiresTool().method_22488(), null));

    protected class_2246() {}

    private static class_4970.class_2251 settings(float strength) { return class_4970.class_2251.method_9637().method_9632(strength); }
    private static class_4970.class_2251 settings(float hardness, float resistance) { return class_4970.class_2251.method_9637().method_9629(hardness, resistance); }
    private static <T extends class_2248> T register(String id, T block) { return class_2378.method_10230(class_7923.field_41175, new class_2960(id), block); }

    /** A plain block whose states carry the given properties (defaults: the first value of each). */
    private static class_2248 withProperties(class_4970.class_2251 settings, class_2769<?>... properties) {
        return new class_2248(settings) {
            @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) { builder.method_11667(properties); }
        };
    }

    /** A block whose block entity the factory makes. */
    private static final class BlockWithEntity extends class_2237 {
        private final java.util.function.BiFunction<class_2338, class_2680, class_2586> factory;

        BlockWithEntity(class_4970.class_2251 settings, java.util.function.BiFunction<class_2338, class_2680, class_2586> factory) {
            super(settings);
            this.factory = factory;
        }

        @Override public class_2586 method_10123(class_2338 pos, class_2680 state) { return factory.apply(pos, state); }
        @Override public class_2464 method_9604(class_2680 state) { return class_2464.field_11458; }
    }
}
