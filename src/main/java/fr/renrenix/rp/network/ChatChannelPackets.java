/*
 * Holds the identifiers of the three chat-channel packet types and the length limit for submitted
 * messages.
 */
package fr.renrenix.rp.network;

import net.minecraft.class_2960;

public final class ChatChannelPackets {
    public static final class_2960 SUBMIT = new class_2960("renrenix_rp", "chat_channel_submit");
    public static final class_2960 MESSAGE = new class_2960("renrenix_rp", "chat_channel_message");
    public static final class_2960 ACCESS = new class_2960("renrenix_rp", "chat_channel_access");

    /**
     * Passed as the maximum string length when decoding a SUBMIT packet.
     */
    public static final int MAX_MESSAGE_LENGTH = 256;

    private ChatChannelPackets() {
    }
}
