// Stand-in for the game (Yarn: com.mojang.blaze3d.systems.VertexSorter), written from the mod's callers.
package net.minecraft;

/** Orders the quads of a buffer; nothing is drawn here. */
public interface class_8251 {
}
