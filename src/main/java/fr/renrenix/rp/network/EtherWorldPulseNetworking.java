/*
 * Sends an Ether spell pulse to every player listed by the caster's server. Each recipient gets
 * either the timed channel, with the pulse plus a clamped duration, or the original channel, with
 * the pulse alone. Nothing is sent unless the spell resolves to the Ether school and the caster
 * passes the liveness, downed and same-world checks.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.magic.MagicCastContext;
import fr.renrenix.rp.magic.MagicElement;
import fr.renrenix.rp.magic.MagicSpells;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;

/** Émission compatible avec les clients antérieurs à la durée de vie dynamique. */
public final class EtherWorldPulseNetworking {
    public static final class_2960 CHANNEL = new class_2960("renrenix_rp", "ether_world_pulse");
    public static final class_2960 DURATION_CHANNEL = new class_2960("renrenix_rp", "ether_world_pulse_v2");

    private EtherWorldPulseNetworking() {
    }

    public static void broadcast(MagicCastContext context, java.util.UUID releaseId) {
        if (context == null || releaseId == null || !context.world().method_8503().method_18854()) return;
        var spell = MagicSpells.definition(context.spell().id());
        var caster = context.caster();
        if (spell == null || spell.school().canonical() != MagicElement.ETHER
                || !caster.method_5805() || caster.method_7325() || DeathManager.isDowned(caster)
                || caster.method_37908() != context.world()) return;
        // Intensity is fixed at 1.0, and the rank comes from the spell's progressionRank. The
        // pulse constructor throws if that rank falls outside 0 to 4.
        var event = new EtherWorldPulsePayload(releaseId, context.world().method_27983().method_29177(), caster.method_19538(),
                spell.rank().progressionRank(), 1.0F);
        // Clamped to 300–2,400: an effective duration of 100 becomes 300, 900 stays 900, and 5,000
        // becomes 2,400.
        int ticks = Math.max(EtherWorldPulseDurationPayload.DEFAULT_TICKS,
                Math.min(EtherWorldPulseDurationPayload.MAX_TICKS,
                        fr.renrenix.rp.magic.MagicRuntime.effectiveGameplayDurationTicks(context)));
        for (var recipient : context.world().method_8503().method_3760().method_14571()) {
            // A recipient that can receive both channels gets the timed one, and one that can
            // receive neither is skipped.
            boolean timed = ServerPlayNetworking.canSend(recipient, DURATION_CHANNEL);
            if (!timed && !ServerPlayNetworking.canSend(recipient, CHANNEL)) continue;
            // Each recipient gets a freshly created and written buffer.
            var buffer = PacketByteBufs.create();
            if (timed) new EtherWorldPulseDurationPayload(event, ticks).write(buffer);
            else event.write(buffer);
            ServerPlayNetworking.send(recipient, timed ? DURATION_CHANNEL : CHANNEL, buffer);
        }
    }
}
