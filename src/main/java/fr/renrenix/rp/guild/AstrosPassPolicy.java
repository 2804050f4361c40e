/*
 * Decides whether a Passe Astros may be issued, with no game objects involved. The checks run in
 * order: character, guild card, then rank. The first that fails returns a denial with its message.
 * Otherwise the decision is allowed with an empty message.
 */
package fr.renrenix.rp.guild;

/**
 * Rank policy for Passes Astros: the target needs a created character and a
 * guild card of rank C or higher.
 */
public final class AstrosPassPolicy {
    public static final GuildRank MINIMUM_RANK = GuildRank.C;

    private AstrosPassPolicy() {
    }

    public static Decision evaluate(boolean characterCreated, boolean hasGuildCard, String rankInput) {
        if (!characterCreated) {
            return Decision.denied("Le personnage cible n'est pas encore créé.");
        }
        if (!hasGuildCard) {
            return Decision.denied("Le personnage cible ne possede pas de plaquette de Guilde.");
        }
        GuildRank rank = GuildRank.fromString(rankInput);
        // An unparseable rank comes back null and is denied like a rank below C; any rank whose
        // level is at least C's passes.
        if (rank == null || rank.level() < MINIMUM_RANK.level()) {
            return Decision.denied("Le Passe Astros peut être délivré à partir du rang " + MINIMUM_RANK.id() + ".");
        }
        return Decision.accepted();
    }

    /**
     * message is empty whenever allowed is true.
     */
    public record Decision(boolean allowed, String message) {
        private static Decision accepted() {
            return new Decision(true, "");
        }

        private static Decision denied(String message) {
            return new Decision(false, message);
        }
    }
}
