// Stand-in for the game (Yarn: client.render.BufferVertexConsumer), written from the mod's callers.
package net.minecraft;

public interface class_4584 extends class_4588 {
    void method_22896(int index, byte value); // putByte

    void method_22897(int index, float value); // putFloat

    void method_1325(); // nextElement
}
