// Stand-in for the game (Yarn: entity.data.TrackedDataHandlerRegistry), written from the mod's callers.
package net.minecraft;

/** The handlers of the tracked value types the mod uses. */
public class class_2943 {
    public static final class_2941<Byte> field_13319 = new class_2941<>() {}; // BYTE
    public static final class_2941<Integer> field_13327 = new class_2941<>() {}; // INTEGER
    public static final class_2941<Long> field_39965 = new class_2941<>() {}; // LONG
    public static final class_2941<Float> field_13320 = new class_2941<>() {}; // FLOAT
    public static final class_2941<String> field_13326 = new class_2941<>() {}; // STRING
    public static final class_2941<Boolean> field_13323 = new class_2941<>() {}; // BOOLEAN
    public static final class_2941<java.util.Optional<java.util.UUID>> field_13313 = new class_2941<>() {}; // OPTIONAL_UUID
}
