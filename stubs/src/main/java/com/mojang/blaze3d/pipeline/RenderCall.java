// Stand-in for the game (com.mojang.blaze3d.pipeline.RenderCall), written from the mod's callers.
package com.mojang.blaze3d.pipeline;

@FunctionalInterface
public interface RenderCall {
    void execute();
}
