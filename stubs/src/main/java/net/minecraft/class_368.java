// Stand-in for the game (Yarn: client.toast.Toast), written from the mod's callers.
package net.minecraft;

public interface class_368 {
    Object field_2208 = new Object(); // TYPE

    class_368.class_369 method_1986(class_332 context, class_374 manager, long startTime); // draw

    default Object method_1987() { return field_2208; } // getType

    default int method_29049() { return 160; } // getWidth

    default int method_29050() { return 32; } // getHeight

    default int method_45072() { return (method_29050() + 31) / 32; } // getRequiredSpaceCount

    // client.toast.Toast$Visibility
    enum class_369 {
        field_2210, // SHOW
        field_2209; // HIDE
    }
}
