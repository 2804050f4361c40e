// Stand-in for the game (Yarn: item.ArmorMaterial), written from the mod's callers.
package net.minecraft;

public interface class_1741 {
    java.lang.String method_7694(); // getName
}
