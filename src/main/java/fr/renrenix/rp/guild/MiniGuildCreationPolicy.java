/*
 * Decides whether a character may found a mini-guild. It checks, in order, character creation, the
 * guild card, a parsable adventurer rank, and then rank level against D unless a staff override is
 * set. A denial carries a French message for the player, and a success carries an empty message.
 */
package fr.renrenix.rp.guild;

/**
 * La fondation normale d'une mini-guilde demande le rang D minimum ;
 * une dérogation staff permet de fonder en dessous de ce rang.
 */
public final class MiniGuildCreationPolicy {
    public static final GuildRank MINIMUM_NORMAL_RANK = GuildRank.D;

    private MiniGuildCreationPolicy() {
    }

    public static Decision evaluate(boolean characterCreated, boolean hasGuildCard, String adventurerRank) {
        // This form never applies a staff override.
        return evaluate(characterCreated, hasGuildCard, adventurerRank, false);
    }

    public static Decision evaluate(
        boolean characterCreated,
        boolean hasGuildCard,
        String adventurerRank,
        boolean staffOverride
    ) {
        if (!characterCreated) {
            return Decision.denied("Vous devez d'abord créer votre personnage.");
        }
        if (!hasGuildCard) {
            return Decision.denied("Vous devez posséder votre plaquette de Guilde.");
        }
        GuildRank rank = GuildRank.fromString(adventurerRank);
        // An unparsable rank is refused even with a staff override, because this check comes
        // before the rank comparison.
        if (rank == null) {
            return Decision.denied("Le rang Aventurier du personnage est invalide.");
        }
        if (rank.level() < MINIMUM_NORMAL_RANK.level() && !staffOverride) {
            return Decision.denied(
                "La fondation normale d'une mini-guilde demande le rang "
                    + MINIMUM_NORMAL_RANK.id()
                    + " minimum."
            );
        }
        // staffOverrideUsed is true only when the rank is below D. An override given for rank D or
        // higher is reported as unused.
        return Decision.success(rank.level() < MINIMUM_NORMAL_RANK.level());
    }

    public record Decision(boolean allowed, boolean staffOverrideUsed, String message) {
        private static Decision success(boolean staffOverrideUsed) {
            return new Decision(true, staffOverrideUsed, "");
        }

        private static Decision denied(String message) {
            return new Decision(false, false, message);
        }
    }
}
