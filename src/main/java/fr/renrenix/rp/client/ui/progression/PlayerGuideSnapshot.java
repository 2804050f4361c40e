package fr.renrenix.rp.client.ui.progression;

import net.minecraft.class_2540;

/**
 * Player guide state sent by the server: identity lines, then the progress milestones in fixed
 * order (character created, guild card, first quest, job chosen, mastery progressed, housing).
 */
public record PlayerGuideSnapshot(
        String displayName,
        String code,
        String occupation,
        String rank,
        boolean characterCreated,
        boolean guildCard,
        boolean firstQuest,
        boolean jobChosen,
        boolean progressed,
        boolean housing
) {
    /** Reads the fields in the order the server's openPlayerGuide writes them. */
    public static PlayerGuideSnapshot read(class_2540 buffer) {
        return new PlayerGuideSnapshot(
                buffer.method_19772(),
                buffer.method_19772(),
                buffer.method_19772(),
                buffer.method_19772(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean());
    }
}
