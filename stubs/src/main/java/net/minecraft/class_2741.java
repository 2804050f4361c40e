// Stand-in for the game (Yarn: state.property.Properties), written from the mod's callers.
package net.minecraft;

/** The shared block-state properties. */
public class class_2741 {
    public static final class_2746 field_12491 = class_2746.method_11825("in_wall"); // IN_WALL
    public static final class_2746 field_12548 = class_2746.method_11825("lit"); // LIT
    public static final class_2746 field_12537 = class_2746.method_11825("open"); // OPEN
    public static final class_2746 field_12484 = class_2746.method_11825("powered"); // POWERED
    public static final class_2746 field_12508 = class_2746.method_11825("waterlogged"); // WATERLOGGED
    public static final class_2746 field_12528 = class_2746.method_11825("occupied"); // OCCUPIED
    public static final class_2754<class_2350.class_2351> field_12529 = class_2754.ofValues("axis", class_2350.class_2351.class, class_2350.class_2351.field_11048, class_2350.class_2351.field_11051); // HORIZONTAL_AXIS
    /**
     * The game lists these facings north, east, south, west, up, down; here they follow the enum's
     * order, which sets state order and defaults.
     */
    public static final class_2753 field_12525 = class_2753.method_11845("facing", class_2350.values()); // FACING
    public static final class_2753 field_12481 = class_2753.method_11844("facing", d -> d.method_10166().method_10179()); // HORIZONTAL_FACING
    public static final class_2754<class_2760> field_12518 = class_2754.method_11850("half", class_2760.class); // BLOCK_HALF
    public static final class_2754<class_2756> field_12533 = class_2754.method_11850("half", class_2756.class); // DOUBLE_BLOCK_HALF
    public static final class_2754<class_2750> field_12520 = class_2754.method_11850("hinge", class_2750.class); // DOOR_HINGE
    public static final class_2754<class_2742> field_12483 = class_2754.method_11850("part", class_2742.class); // BED_PART
    public static final class_2754<class_2745> field_12506 = class_2754.method_11850("type", class_2745.class); // CHEST_TYPE
    public static final class_2758 field_12497 = class_2758.method_11867("age", 0, 3); // AGE_3
    public static final class_2758 field_12550 = class_2758.method_11867("age", 0, 7); // AGE_7
}
