// Stand-in for the game (Yarn: nbt.NbtElement), written from the mod's callers.
package net.minecraft;

/** A value of the named binary tag format: the type ids are those of the format. */
public interface class_2520 {
    byte field_33250 = 0; // END_TYPE
    byte field_33251 = 1; // BYTE_TYPE
    byte field_33252 = 2; // SHORT_TYPE
    byte field_33253 = 3; // INT_TYPE
    byte field_33254 = 4; // LONG_TYPE
    byte field_33255 = 5; // FLOAT_TYPE
    byte field_33256 = 6; // DOUBLE_TYPE
    byte field_33257 = 7; // BYTE_ARRAY_TYPE
    byte field_33258 = 8; // STRING_TYPE
    byte field_33259 = 9; // LIST_TYPE
    byte field_33260 = 10; // COMPOUND_TYPE
    byte field_33261 = 11; // INT_ARRAY_TYPE
    byte field_33262 = 12; // LONG_ARRAY_TYPE
    byte field_33263 = 99; // NUMBER_TYPE

    byte method_10711(); // getType

    class_2520 method_10707(); // copy

    /** The value in the string form that class_2522 parses back. */
    java.lang.String method_10714(); // asString
}
