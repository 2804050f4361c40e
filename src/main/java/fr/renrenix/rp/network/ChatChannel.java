/*
 * Defines the chat channels, each with a numeric wire id, a display label and a command name.
 */
package fr.renrenix.rp.network;

import java.util.Arrays;
import java.util.Optional;

public enum ChatChannel {
    HRP(0, "HRP", "hrp"),
    RP(1, "RP", "rp"),
    STAFF(2, "STAFF", "staffchat");

    /**
     * Explicit ids keep the protocol stable even if constants are reordered, unlike ordinals.
     */
    private final int wireId;
    private final String label;
    private final String compatibilityCommand;

    ChatChannel(int wireId, String label, String compatibilityCommand) {
        this.wireId = wireId;
        this.label = label;
        this.compatibilityCommand = compatibilityCommand;
    }

    public int wireId() {
        return wireId;
    }

    public String label() {
        return label;
    }

    public String compatibilityCommand() {
        return compatibilityCommand;
    }

    /**
     * Linear search over the three constants; an unknown id such as 3 yields an empty Optional.
     */
    public static Optional<ChatChannel> fromWireId(int wireId) {
        return Arrays.stream(values()).filter(channel -> channel.wireId == wireId).findFirst();
    }
}
