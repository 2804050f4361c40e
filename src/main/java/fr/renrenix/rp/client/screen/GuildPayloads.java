/*
 * Builds the three outgoing guild payloads as class_2540 buffers and holds the bounded integer
 * parser shared by the guild screens. Each builder writes its fields in a fixed order, which the
 * reading side depends on.
 */
package fr.renrenix.rp.client.screen;

import io.netty.buffer.Unpooled;

import net.minecraft.class_2540;

final class GuildPayloads {
    private GuildPayloads() {}

    static class_2540 management(int npc, String operation, int guildId, int playerCode, int amount, String second) {
        var b = new class_2540(Unpooled.buffer());
        b.writeInt(npc);
        b.method_10788(operation, 32);
        b.writeInt(guildId);
        b.writeInt(playerCode);
        b.writeInt(amount);
        b.method_10788(second, 64);
        return b;
    }

    static class_2540 personnel(int npc, int code, String action, String job) {
        var b = new class_2540(Unpooled.buffer());
        b.writeInt(npc);
        b.writeInt(code);
        b.method_10788(action, 16);
        b.method_10788(job, 32);
        return b;
    }

    static class_2540 rescue(int npc, String job) {
        var b = new class_2540(Unpooled.buffer());
        b.writeInt(npc);
        b.method_10788(job, 32);
        return b;
    }

    /**
     * Returns null for null, non-digit, out-of-range or int-overflowing text: " 0042 " strips to
     * 42, "10000" fails the 1 to 9999 bound, and a very long digit run passes the regex but
     * parseInt throws, which is caught.
     */
    static Integer integer(String raw, int min, int max) {
        if (raw == null || !raw.strip().matches("-?[0-9]+")) return null;
        try { int value = Integer.parseInt(raw.strip()); return value < min || value > max ? null : value; }
        catch (NumberFormatException ignored) { return null; }
    }
}
