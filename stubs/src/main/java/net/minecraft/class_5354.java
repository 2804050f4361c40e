// Stand-in for the game (Yarn: entity.mob.Angerable), written from the mod's callers.
package net.minecraft;

import java.util.UUID;

public interface class_5354 {
    int method_29507(); // getAngerTime

    void method_29514(int angerTime); // setAngerTime

    UUID method_29508(); // getAngryAt

    void method_29513(UUID angryAt); // setAngryAt

    void method_6015(class_1309 attacker); // setAttacker

    class_1309 method_6065(); // getAttacker

    void method_5980(class_1309 target); // setTarget

    class_1309 method_5968(); // getTarget

    default void method_29922() { method_6015(null); method_29513(null); method_5980(null); method_29514(0); } // stopAnger
}
