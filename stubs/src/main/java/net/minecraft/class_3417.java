// Stand-in for the game's SoundEvents (Minecraft 1.20.1, intermediary name class_3417).
package net.minecraft;

/**
 * The game's sound events that the mod names, each registered so it travels by id. Their game ids are not
 * known from these files, so each is registered under minecraft:<its field name>; the five that the
 * game keeps as registry entries are entries here too.
 */
public class class_3417 {
    public static final class_3414 field_14562 = register("field_14562");
    public static final class_3414 field_14588 = register("field_14588");
    public static final class_6880.class_6883<class_3414> field_14622 = registerReference("field_14622");
    public static final class_3414 field_14627 = register("field_14627");
    public static final class_3414 field_14649 = register("field_14649");
    public static final class_3414 field_14671 = register("field_14671");
    public static final class_3414 field_14698 = register("field_14698");
    public static final class_3414 field_14702 = register("field_14702");
    public static final class_3414 field_14703 = register("field_14703");
    public static final class_3414 field_14706 = register("field_14706");
    public static final class_3414 field_14742 = register("field_14742");
    public static final class_3414 field_14751 = register("field_14751");
    public static final class_3414 field_14766 = register("field_14766");
    public static final class_3414 field_14778 = register("field_14778");
    public static final class_3414 field_14785 = register("field_14785");
    public static final class_3414 field_14789 = register("field_14789");
    public static final class_6880.class_6883<class_3414> field_14793 = registerReference("field_14793");
    public static final class_3414 field_14794 = register("field_14794");
    public static final class_3414 field_14802 = register("field_14802");
    public static final class_3414 field_14810 = register("field_14810");
    public static final class_3414 field_14823 = register("field_14823");
    public static final class_3414 field_14825 = register("field_14825");
    public static final class_3414 field_14833 = register("field_14833");
    public static final class_3414 field_14858 = register("field_14858");
    public static final class_3414 field_14860 = register("field_14860");
    public static final class_3414 field_14861 = register("field_14861");
    public static final class_3414 field_14865 = register("field_14865");
    public static final class_3414 field_14869 = register("field_14869");
    public static final class_3414 field_14876 = register("field_14876");
    public static final class_3414 field_14879 = register("field_14879");
    public static final class_3414 field_14880 = register("field_14880");
    public static final class_3414 field_14891 = register("field_14891");
    public static final class_3414 field_14898 = register("field_14898");
    public static final class_3414 field_14904 = register("field_14904");
    public static final class_3414 field_14917 = register("field_14917");
    public static final class_3414 field_14932 = register("field_14932");
    public static final class_3414 field_14949 = register("field_14949");
    public static final class_3414 field_14956 = register("field_14956");
    public static final class_3414 field_14967 = register("field_14967");
    public static final class_3414 field_14970 = register("field_14970");
    public static final class_3414 field_14972 = register("field_14972");
    public static final class_3414 field_14978 = register("field_14978");
    public static final class_3414 field_14982 = register("field_14982");
    public static final class_3414 field_14993 = register("field_14993");
    public static final class_3414 field_14999 = register("field_14999");
    public static final class_3414 field_15013 = register("field_15013");
    public static final class_3414 field_15021 = register("field_15021");
    public static final class_3414 field_15045 = register("field_15045");
    public static final class_6880.class_6883<class_3414> field_15047 = registerReference("field_15047");
    public static final class_3414 field_15080 = register("field_15080");
    public static final class_3414 field_15081 = register("field_15081");
    public static final class_3414 field_15095 = register("field_15095");
    public static final class_3414 field_15102 = register("field_15102");
    public static final class_3414 field_15111 = register("field_15111");
    public static final class_6880.class_6883<class_3414> field_15114 = registerReference("field_15114");
    public static final class_3414 field_15115 = register("field_15115");
    public static final class_3414 field_15134 = register("field_15134");
    public static final class_3414 field_15145 = register("field_15145");
    public static final class_3414 field_15148 = register("field_15148");
    public static final class_3414 field_15152 = register("field_15152");
    public static final class_3414 field_15197 = register("field_15197");
    public static final class_3414 field_15203 = register("field_15203");
    public static final class_3414 field_15224 = register("field_15224");
    public static final class_3414 field_15231 = register("field_15231");
    public static final class_3414 field_17603 = register("field_17603");
    public static final class_3414 field_17604 = register("field_17604");
    public static final class_3414 field_19198 = register("field_19198");
    public static final class_3414 field_19344 = register("field_19344");
    public static final class_3414 field_23116 = register("field_23116");
    public static final class_6880.class_6883<class_3414> field_23117 = registerReference("field_23117");
    public static final class_3414 field_28033 = register("field_28033");
    public static final class_3414 field_28036 = register("field_28036");
    public static final class_3414 field_38068 = register("field_38068");
    public static final class_3414 field_38077 = register("field_38077");
    public static final class_3414 field_38078 = register("field_38078");
    public static final class_3414 field_38830 = register("field_38830");
    public static final class_3414 field_38831 = register("field_38831");
    public static final class_3414 field_43154 = register("field_43154");

    protected class_3417() {}

    private static class_3414 register(String path) {
        class_2960 id = new class_2960(path);
        return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
    }
    private static class_6880.class_6883<class_3414> registerReference(String path) {
        class_2960 id = new class_2960(path);
        class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
        return class_7923.field_41172.method_40290(class_5321.method_29179(class_7923.field_41172.method_30517(), id));
    }
}
