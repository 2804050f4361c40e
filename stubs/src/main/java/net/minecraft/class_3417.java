// Stand-in for the game (Yarn: sound.SoundEvents), written from the mod's callers.
package net.minecraft;

/** The vanilla sound events that the mod names. Their game ids are not known here, so each is registered under
 * "minecraft:" + its intermediary field name; those the game holds as registry references are references. */
public class class_3417 {
    public static final class_3414 field_14541 = register("field_14541");
    public static final class_3414 field_14545 = register("field_14545");
    public static final class_3414 field_14559 = register("field_14559");
    public static final class_3414 field_14561 = register("field_14561");
    public static final class_3414 field_14565 = register("field_14565");
    public static final class_3414 field_14573 = register("field_14573");
    public static final class_3414 field_14581 = register("field_14581");
    public static final class_3414 field_14588 = register("field_14588");
    public static final class_3414 field_14600 = register("field_14600");
    public static final class_3414 field_14613 = register("field_14613");
    public static final class_6880.class_6883<class_3414> field_14622 = reference("field_14622");
    public static final class_6880.class_6883<class_3414> field_14624 = reference("field_14624");
    public static final class_3414 field_14625 = register("field_14625");
    public static final class_3414 field_14627 = register("field_14627");
    public static final class_3414 field_14636 = register("field_14636");
    public static final class_3414 field_14664 = register("field_14664");
    public static final class_3414 field_14665 = register("field_14665");
    public static final class_3414 field_14703 = register("field_14703");
    public static final class_3414 field_14706 = register("field_14706");
    public static final class_6880.class_6883<class_3414> field_14725 = reference("field_14725");
    public static final class_3414 field_14731 = register("field_14731");
    public static final class_3414 field_14737 = register("field_14737");
    public static final class_3414 field_14779 = register("field_14779");
    public static final class_3414 field_14792 = register("field_14792");
    public static final class_6880.class_6883<class_3414> field_14793 = reference("field_14793");
    public static final class_3414 field_14806 = register("field_14806");
    public static final class_3414 field_14810 = register("field_14810");
    public static final class_3414 field_14833 = register("field_14833");
    public static final class_3414 field_14840 = register("field_14840");
    public static final class_3414 field_14860 = register("field_14860");
    public static final class_3414 field_14869 = register("field_14869");
    public static final class_3414 field_14876 = register("field_14876");
    public static final class_3414 field_14879 = register("field_14879");
    public static final class_3414 field_14891 = register("field_14891");
    public static final class_3414 field_14896 = register("field_14896");
    public static final class_3414 field_14908 = register("field_14908");
    public static final class_3414 field_14910 = register("field_14910");
    public static final class_3414 field_14927 = register("field_14927");
    public static final class_3414 field_14956 = register("field_14956");
    public static final class_3414 field_14978 = register("field_14978");
    public static final class_3414 field_14993 = register("field_14993");
    public static final class_3414 field_14999 = register("field_14999");
    public static final class_3414 field_15006 = register("field_15006");
    public static final class_3414 field_15011 = register("field_15011");
    public static final class_3414 field_15013 = register("field_15013");
    public static final class_6880.class_6883<class_3414> field_15015 = reference("field_15015");
    public static final class_3414 field_15037 = register("field_15037");
    public static final class_3414 field_15045 = register("field_15045");
    public static final class_3414 field_15062 = register("field_15062");
    public static final class_3414 field_15065 = register("field_15065");
    public static final class_3414 field_15081 = register("field_15081");
    public static final class_3414 field_15102 = register("field_15102");
    public static final class_6880.class_6883<class_3414> field_15114 = reference("field_15114");
    public static final class_3414 field_15115 = register("field_15115");
    public static final class_3414 field_15119 = register("field_15119");
    public static final class_3414 field_15145 = register("field_15145");
    public static final class_3414 field_15150 = register("field_15150");
    public static final class_3414 field_15151 = register("field_15151");
    public static final class_3414 field_15152 = register("field_15152");
    public static final class_3414 field_15163 = register("field_15163");
    public static final class_3414 field_15165 = register("field_15165");
    public static final class_3414 field_15184 = register("field_15184");
    public static final class_3414 field_15222 = register("field_15222");
    public static final class_3414 field_15224 = register("field_15224");
    public static final class_3414 field_15226 = register("field_15226");
    public static final class_3414 field_15236 = register("field_15236");
    public static final class_3414 field_15239 = register("field_15239");
    public static final class_3414 field_17265 = register("field_17265");
    public static final class_3414 field_17481 = register("field_17481");
    public static final class_3414 field_17605 = register("field_17605");
    public static final class_3414 field_19198 = register("field_19198");
    public static final class_3414 field_20613 = register("field_20613");
    public static final class_3414 field_20614 = register("field_20614");
    public static final class_3414 field_23115 = register("field_23115");
    public static final class_3414 field_23116 = register("field_23116");
    public static final class_6880.class_6883<class_3414> field_23117 = reference("field_23117");
    public static final class_3414 field_24063 = register("field_24063");
    public static final class_3414 field_26972 = register("field_26972");
    public static final class_3414 field_26979 = register("field_26979");
    public static final class_3414 field_26980 = register("field_26980");
    public static final class_3414 field_26982 = register("field_26982");
    public static final class_3414 field_27852 = register("field_27852");
    public static final class_3414 field_28601 = register("field_28601");
    public static final class_3414 field_28973 = register("field_28973");
    public static final class_3414 field_28975 = register("field_28975");
    public static final class_3414 field_43154 = register("field_43154");

    /**
     * Each call runs at class load, so the sound registry holds these sounds under their
     * field-name ids; unlike the game, a lookup by a sound's real game id finds none of these
     * entries.
     */
    private static class_3414 register(java.lang.String id) {
        class_2960 key = new class_2960(id);
        return class_2378.method_10230(class_7923.field_41172, key, class_3414.method_47908(key));
    }

    private static class_6880.class_6883<class_3414> reference(java.lang.String id) {
        class_2960 key = new class_2960(id);
        return class_2378.method_47985(class_7923.field_41172, key, class_3414.method_47908(key));
    }
}
