/*
 * Normalises a guild rescue prompt: it trims the texts, turns null into empty strings, keeps the
 * delay at 1 or more, and keeps up to MAX_CHOICES job choices that have a non-blank id.
 */
package fr.renrenix.rp.client.ui.model;

import java.util.ArrayList;
import java.util.List;

public record GuildRescueSnapshot(
        int npcId,
        String npcName,
        String dialogue,
        int delaySeconds,
        List<GuildRescueSnapshot.JobChoice> choices
) {
    public static final int MAX_CHOICES = 14;

    public GuildRescueSnapshot {
        npcName = npcName == null ? "" : npcName.trim();
        dialogue = dialogue == null ? "" : dialogue.trim();
        delaySeconds = Math.max(1, delaySeconds);
        ArrayList<JobChoice> clean = new ArrayList<>();
        if (choices != null) {
            for (JobChoice choice : choices) {
                // Null choices and blank ids are skipped without using up any of the 14 places.
                if (choice != null && !choice.id().isBlank() && clean.size() < MAX_CHOICES) clean.add(choice);
            }
        }
        choices = List.copyOf(clean);
    }

    public record JobChoice(String id, String label) {
        public JobChoice {
            id = id == null ? "" : id.trim();
            // id is trimmed first, so (" axe ", " ") gives the label "axe".
            label = label == null || label.isBlank() ? id : label.trim();
        }
    }
}
