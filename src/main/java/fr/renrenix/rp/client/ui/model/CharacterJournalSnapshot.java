/*
 * Holds the character profile data shown in a journal, and supplies a placeholder journal whose
 * texts come from translation keys. securedJournal chooses between a supplied journal and that
 * placeholder.
 */
package fr.renrenix.rp.client.ui.model;

import net.minecraft.class_2561;

public record CharacterJournalSnapshot(
        String wallet,
        String bank,
        int activeQuests,
        String questSummary,
        String recentQuestHistory,
        int mana,
        int learnedSpells,
        int totalCasts,
        int totalMastery,
        String properties,
        String miniGuilds,
        String permits,
        String masteries,
        boolean wanted,
        String wantedReason,
        int pendingFines,
        boolean jailed,
        String jail
) {
    /**
     * Placeholder journal: money is the string "0", every counter is zero, and the character is
     * neither wanted nor jailed; each text is taken from translated on every call.
     */
    public static CharacterJournalSnapshot empty() {
        return new CharacterJournalSnapshot(
                "0", "0", 0,
                translated("fallback.quests.empty"),
                translated("fallback.quest_history.empty"),
                0, 0, 0, 0,
                translated("fallback.properties.empty"),
                translated("fallback.mini_guilds.empty"),
                translated("fallback.permits.empty"),
                translated("fallback.masteries.empty"),
                false, translated("fallback.wanted_reason.empty"),
                0, false, translated("status.free"));
    }

    /** Ne renvoie le journal fourni que pour son propre personnage créé ; sinon un journal vide. */
    public static CharacterJournalSnapshot securedJournal(
            boolean authenticated,
            boolean ownCharacter,
            CharacterJournalSnapshot sourced) {
        // All three conditions must hold. An authenticated caller viewing their own character but
        // with a null journal still gets empty(), and so does an unauthenticated caller who
        // supplies a valid journal.
        return authenticated && ownCharacter && sourced != null ? sourced : empty();
    }

    /**
     * Keys are prefixed by screen, for example "status.free" becomes
     * screen.renrenix_rp.character_profile.status.free.
     */
    private static String translated(String path) {
        return class_2561.method_43471("screen.renrenix_rp.character_profile." + path).getString();
    }
}
