/*
 * Plays NPC voice lines sent by the server on NpcVoiceManager.CHANNEL, one at a time. The receiver
 * decodes a recording id, a volume and a speaker position, then queues play through
 * client.execute. play looks the id up in NpcVoiceCatalog and rejects bad or unwanted requests. It
 * then wraps the recording in a PrivateNpcVoiceSound and starts it. The static fields current and
 * earliestNext are shared by play and clear, so only one voice runs and the next must wait for a
 * cooldown. A disconnect resets both, and register must run once before packets arrive.
 */
package fr.renrenix.rp.client.sound;

import fr.renrenix.rp.npc.voice.NpcVoiceCatalog;
import fr.renrenix.rp.npc.voice.NpcVoiceManager;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/** Joue les répliques vocales reçues sur le canal précis d’un PNJ. */
public final class NpcVoicePlayback {
    /**
     * Last voice handed to method_4873; play checks it so a new line cannot overlap one that is
     * still running.
     */
    private static net.minecraft.class_1113 current;
    /**
     * Wall-clock time in milliseconds before which play drops every request; 0 means no wait.
     */
    private static long earliestNext;
    /**
     * Makes repeated register calls no-ops, so the receiver and the disconnect hook are added only
     * once.
     */
    private static boolean registered;

    private NpcVoicePlayback() {
    }

    public static void register() {
        if (registered) return;
        registered = true;
        ClientPlayNetworking.registerGlobalReceiver(NpcVoiceManager.CHANNEL,
                (client, handler, buffer, responseSender) -> {
                    // Fields are read in the sender's order: id, float volume, then x, y, z
                    // doubles. All reads finish before the task is queued, so the deferred task
                    // uses only these copies.
                    String id = buffer.method_10800(96);
                    float volume = buffer.readFloat();
                    double x = buffer.readDouble();
                    double y = buffer.readDouble();
                    double z = buffer.readDouble();
                    client.execute(() -> play(client, id, volume, x, y, z));
                });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear(client));
    }

    /**
     * Needs a known recording, a non-null field_1687 and field_1724, and a volume in (0, 1]. The
     * coordinates must be finite and method_5649 must not exceed 56.25. The cooldown must have
     * passed and the previous voice must no longer be reported by method_4877. Any failed check
     * drops the request silently.
     */
    private static void play(net.minecraft.class_310 client, String id, float volume, double x, double y, double z) {
        NpcVoiceCatalog.Recording recording = NpcVoiceCatalog.recording(id);
        long now = System.currentTimeMillis();
        if (recording == null || client.field_1687 == null || client.field_1724 == null
                || !Float.isFinite(volume) || volume <= 0.0F || volume > 1.0F
                || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || client.field_1724.method_5649(x, y, z) > 56.25D
                || now < earliestNext
                || (current != null && client.method_1483().method_4877(current))) {
            return;
        }
        // The world is captured so both suppliers can tell when field_1687 no longer holds this
        // same world.
        var world = client.field_1687;
        var speaker = new net.minecraft.class_243(x, y, z);
        var voice = new PrivateNpcVoiceSound(
                new net.minecraft.class_2960(recording.sound()),
                volume,
                speaker,
                // Plus de position d’écoute dès que le monde courant a changé.
                () -> client.field_1687 == world && client.field_1724 != null
                        ? client.field_1724.method_33571() : null,
                recording.durationMillis(),
                () -> client.field_1687 == world && client.field_1724 != null
                        && world.method_17742(new net.minecraft.class_3959(
                        client.field_1724.method_33571(), speaker,
                        net.minecraft.class_3959.class_3960.field_17558,
                        net.minecraft.class_3959.class_242.field_1348, client.field_1724))
                        .method_17783() == net.minecraft.class_239.class_240.field_1332);
        // The constructor already runs one update; a voice that is done at once is never played
        // and leaves current and earliestNext untouched, so it blocks nothing.
        if (voice.method_4793()) return;
        current = voice;
        // Cooldown spans the whole recording plus 200 ms; a 3000 ms line started at time T blocks
        // requests until T + 3200.
        earliestNext = now + recording.durationMillis() + 200L;
        client.method_1483().method_4873(current);
    }

    /**
     * Stops the running voice and zeroes the cooldown, so the first voice after a reconnect can
     * play at once.
     */
    private static void clear(net.minecraft.class_310 client) {
        if (current != null) client.method_1483().method_4870(current);
        current = null;
        earliestNext = 0L;
    }
}
