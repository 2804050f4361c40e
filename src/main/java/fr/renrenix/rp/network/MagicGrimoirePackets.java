/*
 * Sends a magic book's content to a client in one message. open returns false, having sent
 * nothing, when the client cannot receive OPEN.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.magic.MagicGrimoireContent;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** One-way structured delivery of a typed magical book view. */
public final class MagicGrimoirePackets {
    public static final class_2960 OPEN = new class_2960("renrenix_rp", "magic_grimoire_open");
    private MagicGrimoirePackets() {}

    public static boolean open(final class_3222 player, final MagicGrimoireContent content) {
        if (!ServerPlayNetworking.canSend(player, OPEN)) return false;
        final class_2540 buffer = new class_2540(Unpooled.buffer());
        write(buffer, content);
        ServerPlayNetworking.send(player, OPEN, buffer);
        return true;
    }

    /**
     * The field order and string limits must mirror read: title 160, school 16, element, rank and
     * rarity 40 each, then mana and cooldown ticks, function 4000 and prose 1200.
     */
    public static void write(final class_2540 b, final MagicGrimoireContent c) {
        b.method_10788(c.title(), 160);
        b.method_10788(c.school(), 16);
        b.method_10788(c.element(), 40);
        b.method_10788(c.rank(), 40);
        b.method_10788(c.rarity(), 40);
        b.method_10804(c.mana());
        b.method_10804(c.cooldownTicks());
        b.method_10788(c.function(), 4_000);
        b.method_10788(c.prose(), 1_200);
    }

    public static MagicGrimoireContent read(final class_2540 b) {
        final MagicGrimoireContent result = new MagicGrimoireContent(
            b.method_10800(160), b.method_10800(16), b.method_10800(40), b.method_10800(40), b.method_10800(40),
            b.method_10816(), b.method_10816(), b.method_10800(4_000), b.method_10800(1_200));
        // Leftover bytes after the prose mean the layouts differ, so decoding fails instead of
        // returning partial content.
        if (b.isReadable()) throw new IllegalArgumentException("Trailing grimoire data");
        return result;
    }
}
