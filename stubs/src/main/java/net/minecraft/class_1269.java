// Stand-in for the game (Yarn: util.ActionResult), written from the mod's callers.
package net.minecraft;

public enum class_1269 {
    field_5812, // SUCCESS
    field_21466, // CONSUME
    field_33562, // CONSUME_PARTIAL
    field_5811, // PASS
    field_5814; // FAIL

    public boolean method_23665() { return this == field_5812 || this == field_21466 || this == field_33562; } // isAccepted
    public boolean method_23666() { return this == field_5812; } // shouldSwingHand

    public static class_1269 method_29236(boolean swingHand) { return swingHand ? field_5812 : field_21466; } // success
}
