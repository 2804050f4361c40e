/*
 * Channel identifiers for typing presence: clients send TYPING_UPDATE and the server answers with
 * TYPING_STATE.
 */
package fr.renrenix.rp.network;

import net.minecraft.class_2960;

public final class SocialPresencePackets {
    public static final class_2960 TYPING_UPDATE =
            new class_2960("renrenix_rp", "typing_update");
    public static final class_2960 TYPING_STATE =
            new class_2960("renrenix_rp", "typing_state");

    private SocialPresencePackets() {
    }
}
