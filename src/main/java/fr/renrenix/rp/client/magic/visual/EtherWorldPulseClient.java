/*
 * Registers the client receivers for server ether world pulses and forwards each event to both the
 * camera shake and EtherWorldRumble. Each payload is decoded in the receiver, and the work then
 * runs inside client.execute. It is skipped when handler is no longer client.method_1562() or when
 * field_1687 or field_1724 is null. The same-dimension flag compares the payload dimension with
 * method_27983().method_29177() of the client world. One channel carries a duration in ticks,
 * converted at 50 ms per tick; the other uses the default durations.
 */
package fr.renrenix.rp.client.magic.visual;

import fr.renrenix.rp.client.sound.EtherWorldRumble;
import fr.renrenix.rp.network.EtherWorldPulseDurationPayload;
import fr.renrenix.rp.network.EtherWorldPulseNetworking;
import fr.renrenix.rp.network.EtherWorldPulsePayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class EtherWorldPulseClient {
    private EtherWorldPulseClient() { }

    public static void register() {
        EtherWorldRumble.register();
        ClientPlayNetworking.registerGlobalReceiver(EtherWorldPulseNetworking.DURATION_CHANNEL,
                (client, handler, buffer, sender) -> {
            // Only the decoded event is handed to the scheduled task.
            var event = EtherWorldPulseDurationPayload.read(buffer);
            client.execute(() -> {
                // Drops events from a replaced connection or from before the world and player
                // exist.
                if (client.method_1562() != handler || client.field_1687 == null
                        || client.field_1724 == null) return;
                boolean same = client.field_1687.method_27983().method_29177()
                        .equals(event.pulse().dimension());
                // Ticks × 50 gives ms; 300 ticks is the 15 000 ms default. Anything above 2 400
                // ticks exceeds MAX_DURATION_MILLIS, and the pulse ignores it.
                EtherCameraShake.observeWorldPulse(event.pulse().eventId(), event.pulse().source(),
                        event.pulse().rank(), event.pulse().intensity(), same,
                        event.durationTicks() * 50L);
                EtherWorldRumble.observe(event.pulse(),
                        event.durationTicks() * 50L);
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(EtherWorldPulseNetworking.CHANNEL,
                (client, handler, buffer, sender) -> {
            var event = EtherWorldPulsePayload.read(buffer);
            client.execute(() -> {
                if (client.method_1562() != handler || client.field_1687 == null
                        || client.field_1724 == null) return;
                boolean same = client.field_1687.method_27983().method_29177()
                        .equals(event.dimension());
                // The plain channel uses the default-duration overload.
                EtherCameraShake.observeWorldPulse(event.eventId(), event.source(),
                        event.rank(), event.intensity(), same);
                EtherWorldRumble.observe(event);
            });
        });
    }
}
