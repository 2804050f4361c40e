/*
 * Catalogues each guild management operation with its wire action string, display label, page
 * number and the input fields it requires, so a screen can show and check only the inputs an
 * operation needs. Callers find an operation with byAction, test inputs with needs, and get the
 * player code from targetCode, which reuses the 1 to 9999 parsing in GuildPayloads.
 */
package fr.renrenix.rp.client.screen;

import java.util.Arrays;
import java.util.List;

enum GuildOperation {
    INSPECT("player_inspect", "Consulter le dossier", 1, "code"),
    HOLD("rank_hold", "Mettre l’examen en attente", 1, "code"),
    RANK_UP("rank_up", "Promouvoir au rang choisi", 1, "code", "rank"),
    RANK_DOWN("rank_down", "Rétrograder au rang choisi", 1, "code", "rank"),
    PLAYER_REPUTATION("player_reputation", "Modifier la réputation", 1, "code", "reputation"),
    PLAYER_JOB("player_job", "Attribuer un métier", 1, "code", "job"),
    CARD("create_card", "Créer ou refaire la plaquette", 1, "code", "job"),
    TREE("player_tree_reset", "Réinitialiser l’arbre", 1, "code"),
    RECONVERT("player_reconvert", "Reconvertir le personnage", 1, "code", "job"),
    CREATE("create_guild", "Créer une mini-guilde", 2, "code", "name"),
    MEMBER_ADD("member_add", "Ajouter un membre", 3, "code", "memberRank"),
    MEMBER_REMOVE("member_remove", "Retirer un membre", 3, "code"),
    MEMBER_RANK("member_rank", "Modifier le grade interne", 3, "code", "memberRank"),
    GUILD_REPUTATION("guild_reputation", "Modifier la réputation", 3, "reputation"),
    PROPERTY("guild_property", "Lier une propriété", 3, "property"),
    DEPOSIT("bank_deposit", "Déposer dans la banque", 3, "amount"),
    WITHDRAW("bank_withdraw", "Retirer de la banque", 3, "amount"),
    REQUEST("diplomacy_request", "Proposer une alliance", 3, "target"),
    ACCEPT("diplomacy_accept", "Accepter une alliance", 3, "target"),
    RIVAL("diplomacy_rival", "Déclarer une rivalité", 3, "target"),
    NEUTRAL("diplomacy_neutral", "Revenir à la neutralité", 3, "target"),
    DELETE("delete_guild", "Supprimer la mini-guilde", 3);

    final String action;
    final String label;
    final int page;
    final List<String> fields;
    /**
     * Varargs fields become an unmodifiable list; DELETE passes none, so its list is empty and
     * needs is false for every field.
     */
    GuildOperation(String action, String label, int page, String... fields) { this.action = action; this.label = label; this.page = page; this.fields = List.of(fields); }
    boolean needs(String field) { return fields.contains(field); }
    /**
     * Operations without a code field yield 0, for example GUILD_REPUTATION; otherwise the result
     * is the parsed value, or null when the text is not an integer from 1 to 9999.
     */
    Integer targetCode(String raw) { return !needs("code") ? Integer.valueOf(0) : GuildPayloads.integer(raw, 1, 9999); }
    boolean dangerous() { return this == TREE || this == RECONVERT || this == DELETE || this == MEMBER_REMOVE || this == RANK_DOWN; }
    /**
     * Linear scan in declaration order; an unknown action gives null rather than an exception.
     */
    static GuildOperation byAction(String action) { return Arrays.stream(values()).filter(op -> op.action.equals(action)).findFirst().orElse(null); }
}
