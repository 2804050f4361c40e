// Stand-in for the game (Yarn: nbt.AbstractNbtList), written from the mod's callers.
package net.minecraft;

public abstract class class_2483<T extends class_2520> extends java.util.AbstractList<T> implements class_2520 {
    public abstract byte method_10601(); // getHeldType
}
