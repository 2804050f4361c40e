/*
 * Reads a quest board list: an int count, then for each quest an int id and six strings for title,
 * type, description, proof, reward and status.
 */
package fr.renrenix.rp.client.ui.model;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;

public final class QuestBoardSnapshot {
    private QuestBoardSnapshot() {}

    public static List<QuestEntry> read(class_2540 buffer) {
        // The count is not bounded here; zero or a negative value gives an empty list.
        int size = buffer.readInt();
        List<QuestEntry> quests = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            quests.add(new QuestEntry(buffer.readInt(), buffer.method_19772(), buffer.method_19772(),
                    buffer.method_19772(), buffer.method_19772(), buffer.method_19772(),
                    buffer.method_19772()));
        }
        return quests;
    }

    public record QuestEntry(int id, String title, String type, String description,
                             String proof, String reward, String status) {}
}
