/*
 * Carries one client command for a spirit session: the session nonce, a sequence number, an action
 * name and an optional choice. It is validated on construction. On the wire each action and choice
 * is sent as its list index instead of its text.
 */
package fr.renrenix.rp.network;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_2540;

public record ShamanSpiritActionPayload(UUID nonce, int sequence, String action, String choice) {
    /**
     * An action's position in this list is its wire byte, so reordering the list changes the
     * protocol.
     */
    public static final List<String> ACTIONS = List.of("summon", "recall", "posture", "convergence", "close");

    public ShamanSpiritActionPayload {
        // The sequence must be positive. "summon" needs a choice from TYPES (not ALL_TYPES),
        // "posture" needs one from POSTURES, and every other action must have an empty choice.
        if (nonce == null || sequence <= 0 || !ACTIONS.contains(action) || choice == null
                || action.equals("summon") && !ShamanSpiritSnapshot.TYPES.contains(choice)
                || action.equals("posture") && !ShamanSpiritSnapshot.POSTURES.contains(choice)
                || !action.equals("summon") && !action.equals("posture") && !choice.isEmpty()) {
            throw new IllegalArgumentException("Invalid spirit command");
        }
    }

    public void write(class_2540 buffer) {
        buffer.method_10797(nonce);
        // The layout is the nonce, the sequence, the action index, and one choice byte that is
        // written only for summon and posture.
        buffer.method_10804(sequence);
        buffer.writeByte(ACTIONS.indexOf(action));
        if (action.equals("summon")) buffer.writeByte(ShamanSpiritSnapshot.TYPES.indexOf(choice));
        if (action.equals("posture")) buffer.writeByte(ShamanSpiritSnapshot.POSTURES.indexOf(choice));
    }

    public static ShamanSpiritActionPayload read(class_2540 buffer) {
        UUID nonce = buffer.method_10790();
        int sequence = buffer.method_10816();
        String action = ShamanSpiritSnapshot.index(ACTIONS, buffer.readUnsignedByte());
        String choice = switch (action) {
            case "summon" -> ShamanSpiritSnapshot.index(ShamanSpiritSnapshot.TYPES, buffer.readUnsignedByte());
            case "posture" -> ShamanSpiritSnapshot.index(ShamanSpiritSnapshot.POSTURES, buffer.readUnsignedByte());
            default -> "";
        };
        // Building the record repeats the constructor checks on the decoded values.
        ShamanSpiritActionPayload payload = new ShamanSpiritActionPayload(nonce, sequence, action, choice);
        if (buffer.isReadable()) throw new IllegalArgumentException("Trailing spirit command");
        return payload;
    }
}
