package fr.renrenix.rp.network;

import net.minecraft.class_2960;

/** Canaux réseau des émotes ; les émotes y circulent par identifiant réseau. */
public final class EmotePackets {
    public static final class_2960 SELECT = new class_2960("renrenix_rp", "emote_select");
    public static final class_2960 STATE = new class_2960("renrenix_rp", "emote_state");
    /**
     * Sentinel for no emote; the server checks it before looking up an emote, so it must stay
     * outside real network ids.
     */
    public static final int STOP = -1;

    private EmotePackets() {
    }
}
