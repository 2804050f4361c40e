/*
 * Vote sites, each with a stable string id, a display name, a vote URL and a numeric wire id used
 * to look sites up from stored or sent data. The wire ids 0, 1 and 2 follow the declaration order,
 * and VoteMenuSnapshot relies on that to use them as list indexes. DISCORDL is the only inactive
 * site; activeSites() lists the two rewarded sites in an order of their own.
 */
package fr.renrenix.rp.vote;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public enum VoteSite {
    /** Historique retiré de la récompense. Gardé avec son ID stable pour relire d'anciennes données. */
    DISCORDL("discordl", "DiscordL (historique)", "", 0),
    /**
     * Wire ids must stay unique and equal to the declaration position; byWireId takes the first
     * match, and the menu lists are indexed by wireId.
     */
    SERVEUR_PRIVE(
            "serveur_prive", "Vote 2 — Serveurs Privés",
            "https://serveur-prive.net/minecraft/renrenix/vote", 1),
    TOP_GG(
            "top_gg", "Vote 1 — TopGG",
            "https://top.gg/discord/servers/YOUR_SERVER_ID/vote", 2);

    /**
     * TOP_GG comes before SERVEUR_PRIVE here, the reverse of values().
     */
    private static final java.util.List<VoteSite> ACTIVE_SITES =
            java.util.List.of(TOP_GG, SERVEUR_PRIVE);

    private final String id;
    private final String displayName;
    private final String url;
    private final int wireId;

    /** Sites that currently grant vote rewards. */
    public static java.util.List<VoteSite> activeSites() {
        return ACTIVE_SITES;
    }

    /** DiscordL keeps its stable ID only so historical confirmations remain readable. */
    public boolean active() {
        // Every constant other than DISCORDL counts as active.
        return this != DISCORDL;
    }
    VoteSite(String id, String displayName, String url, int wireId) {
        this.id = id;
        this.displayName = displayName;
        this.url = url;
        this.wireId = wireId;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public String url() { return url; }
    public int wireId() { return wireId; }

    public static Optional<VoteSite> byWireId(int wireId) {
        // An unknown wire id, such as 7, gives an empty Optional.
        return Arrays.stream(values()).filter(site -> site.wireId == wireId).findFirst();
    }

    public static Optional<VoteSite> byId(String id) {
        // Matching ignores case and surrounding spaces, so " TOP_GG " finds top_gg; null gives an
        // empty Optional.
        String clean = id == null ? "" : id.trim().toLowerCase(java.util.Locale.ROOT);
        return Arrays.stream(values()).filter(site -> site.id.equals(clean)).findFirst();
    }
}
