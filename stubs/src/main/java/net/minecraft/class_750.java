// Stand-in for the game (Yarn: client.render.chunk.BlockBufferBuilderStorage), written from the mod's callers.
package net.minecraft;

public class class_750 {
}
