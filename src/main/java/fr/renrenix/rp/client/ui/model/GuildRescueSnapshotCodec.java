/*
 * Decodes a guild rescue prompt: the NPC id, name, dialogue and delay, then a count-prefixed list
 * of job id and label pairs.
 */
package fr.renrenix.rp.client.ui.model;

import java.util.ArrayList;

import net.minecraft.class_2540;

public final class GuildRescueSnapshotCodec {
    private GuildRescueSnapshotCodec() {}

    public static GuildRescueSnapshot read(class_2540 buffer) {
        int npcId = buffer.readInt();
        String npcName = buffer.method_10800(64);
        String dialogue = buffer.method_10800(1024);
        int delay = Math.max(1, buffer.method_10816());
        int count = buffer.method_10816();
        // The record constructor drops extra choices, but here an out-of-range count aborts
        // decoding with an exception.
        if (count < 0 || count > GuildRescueSnapshot.MAX_CHOICES) {
            throw new IllegalArgumentException("Catalogue de métiers invalide");
        }
        ArrayList<GuildRescueSnapshot.JobChoice> choices = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // Choices with a blank id are dropped by the record constructor, so the result can
            // hold fewer than count.
            choices.add(new GuildRescueSnapshot.JobChoice(buffer.method_10800(32), buffer.method_10800(64)));
        }
        return new GuildRescueSnapshot(npcId, npcName, dialogue, delay, choices);
    }
}
