// Stand-in for the game (Yarn: block.FallingBlock), written from the mod's callers.
package net.minecraft;

public class class_2346 extends class_2248 {
    public class_2346(class_4970.class_2251 settings) { super(settings); }
}
