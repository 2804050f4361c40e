/*
 * Callback through which a new quest snapshot is pushed into an open board screen.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.model.QuestBoardSnapshot;

import java.util.List;

public interface QuestBoardRefreshReceiver { void applyQuestBoardSnapshot(String npcName, String npcRole, List<QuestBoardSnapshot.QuestEntry> quests); }
