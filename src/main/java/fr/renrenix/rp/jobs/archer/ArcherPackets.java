package fr.renrenix.rp.jobs.archer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Envoie au client l’état de visée de l’archer : marque, ultime et identifiant de la cible. */
public final class ArcherPackets {
    public static final class_2960 STATE = new class_2960("renrenix_rp", "archer_state_v1");
    /**
     * Last sent signature per player. Clearing it above 2048 entries only causes resends.
     */
    private static final Map<UUID, String> LAST = new HashMap<>();

    private ArcherPackets() {}

    /**
     * -1 means no target.
     */
    public static void send(class_3222 player, String mark, boolean ultimate) { send(player, mark, ultimate, -1); }

    public static void send(class_3222 player, String mark, boolean ultimate, int targetId) {
        if (!ServerPlayNetworking.canSend(player, STATE)) return;
        // Trimmed to the 160-character limit that the string write uses.
        mark = mark.substring(0, Math.min(160, mark.length()));
        String signature = mark + ultimate + ":" + targetId;
        // Un état inchangé n’est renvoyé que tous les dix ticks, et jamais s’il est vide.
        if (signature.equals(LAST.get(player.method_5667())) && (!ultimate && mark.isEmpty()
                || player.field_6012 % 10 != 0)) return;
        if (LAST.size() > 2048) LAST.clear(); LAST.put(player.method_5667(), signature);
        // Field order is string, boolean, varint. The receiver must read them in the same order.
        class_2540 buf = PacketByteBufs.create(); buf.method_10788(mark, 160); buf.writeBoolean(ultimate); buf.method_10804(targetId);
        ServerPlayNetworking.send(player, STATE, buf);
    }

    public static void clear() { LAST.clear(); }
}
