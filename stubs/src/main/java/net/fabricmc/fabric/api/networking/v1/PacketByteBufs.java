// Stand-in for Fabric API (fabric-networking-api-v1: PacketByteBufs), written from the mod's callers.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import net.minecraft.class_2540;

public final class PacketByteBufs {
    private PacketByteBufs() {
    }

    /** An empty, growing buffer. */
    public static class_2540 create() {
        return new class_2540(Unpooled.buffer());
    }
}
