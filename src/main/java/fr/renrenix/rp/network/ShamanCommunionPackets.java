/*
 * Pushes a shaman's communion state to that shaman's own client whenever ShamanSpiritManager
 * reports a change. registerServer installs publish as the manager's observer. publish cuts the
 * state down to the spirits the owner may see and sends it on the newest state channel the client
 * accepts. While communion is active, it also sends the private details on the newest details
 * channel the client accepts.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.jobs.shaman.ShamanSpiritManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class ShamanCommunionPackets {
    public static final class_2960 STATE =
            new class_2960("renrenix_rp", "shaman_communion_state");
    public static final class_2960 DETAILS =
            new class_2960("renrenix_rp", "shaman_communion_details_v1");
    public static final class_2960 STATE_V2 =
            new class_2960("renrenix_rp", "shaman_communion_state_v2");
    public static final class_2960 STATE_V3 =
            new class_2960("renrenix_rp", "shaman_communion_state_v3");
    public static final class_2960 DETAILS_V2 =
            new class_2960("renrenix_rp", "shaman_communion_details_v2");

    /**
     * Guards registerServer so that a repeated call does not install the observer again.
     */
    private static boolean registered;

    private ShamanCommunionPackets() {
    }

    public static void registerServer() {
        if (registered) {
            return;
        }
        registered = true;
        ShamanSpiritManager.setCommunionObserver(ShamanCommunionPackets::publish);
    }

    private static void publish(class_3222 owner, ShamanSpiritManager.CommunionState state) {
        // Returns early unless the owner has a server and owner.method_5682().method_18854()
        // holds.
        if (owner == null || state == null || owner.method_5682() == null
                || !owner.method_5682().method_18854()) {
            return;
        }
        int visible = state.visibleMask();
        String selected = state.selectedTypeId();
        // A selection outside the visible spirits is not revealed.
        if (!selected.isEmpty()
                && (ShamanSpiritSnapshot.ALL_TYPES.indexOf(selected) < 0
                || (visible & 1 << ShamanSpiritSnapshot.ALL_TYPES.indexOf(selected)) == 0)) {
            // Shift binds tighter than &, so the test reads visible & (1 << index). With the
            // selection at index 2 and visible 0b011, bit 2 is clear and the selection is sent as
            // empty.
            selected = "";
        }
        // The available and linked masks are also cut to the visible bits, so hidden spirits
        // appear in no mask.
        ShamanCommunionPayload payload = new ShamanCommunionPayload(
                owner.method_5667(), state.active(), state.startedTick(), state.origin(),
                state.baseYaw(), state.hand(), state.sneaking(), selected,
                state.availableMask() & visible, state.linkedMask() & visible,
                state.linkStage(), visible, state.presentationOrder());
        // Channels are tried newest first: STATE_V3 uses writeOrdered, STATE_V2 writeExtended, and
        // plain STATE write. A client accepting none of them gets no state packet.
        boolean ordered = ServerPlayNetworking.canSend(owner, STATE_V3);
        boolean extended = ServerPlayNetworking.canSend(owner, STATE_V2);
        if (ordered || extended || ServerPlayNetworking.canSend(owner, STATE)) {
            class_2540 buffer = PacketByteBufs.create();
            if (ordered) {
                payload.writeOrdered(buffer);
            } else if (extended) {
                payload.writeExtended(buffer);
            } else {
                payload.write(buffer);
            }
            ServerPlayNetworking.send(owner,
                    ordered ? STATE_V3 : extended ? STATE_V2 : STATE, buffer);
        }
        boolean extendedDetails = ServerPlayNetworking.canSend(owner, DETAILS_V2);
        // Details are sent only while communion is active, after the state packet, preferring
        // DETAILS_V2 with the extended snapshot encoding.
        if (state.active() && (extendedDetails || ServerPlayNetworking.canSend(owner, DETAILS))) {
            ShamanSpiritSnapshot snapshot = ShamanSpiritPackets.snapshot(owner, false);
            int missing = ShamanSpiritManager.compositionToCall(owner).size();
            // The missing composition count is capped at the snapshot's limit, and the busy flag
            // is true while the owner is recovering or preparing a convergence.
            ShamanCommunionDetailsPayload details = new ShamanCommunionDetailsPayload(
                    state.startedTick(), snapshot, Math.min(snapshot.limit(), missing),
                    ShamanSpiritManager.recovering(owner)
                            || ShamanSpiritManager.preparingConvergence(owner));
            class_2540 buffer = PacketByteBufs.create();
            if (extendedDetails) {
                details.writeExtended(buffer);
            } else {
                details.write(buffer);
            }
            ServerPlayNetworking.send(owner, extendedDetails ? DETAILS_V2 : DETAILS, buffer);
        }
    }
}
