// Stand-in for the game (Yarn: item.ArmorMaterial), written from the mod's callers.
package net.minecraft;

public interface class_1741 {
    int method_48402(class_1738.class_8051 type); // getDurability

    java.lang.String method_7694(); // getName
}
