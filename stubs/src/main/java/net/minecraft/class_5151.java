// Stand-in for the game (Yarn: item.Equipment), written from the mod's callers.
package net.minecraft;

/** An item worn in an equipment slot. */
public interface class_5151 {
    class_1304 method_7685(); // getSlotType
}
