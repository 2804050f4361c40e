/*
 * Registers /voteadmin, an administrator-only Brigadier tree whose bare form and 'aide' print
 * help. Its subcommands confirm a vote by hand, show a player's vote ledger, list the installed
 * automatic connectors and reload the vote configuration. Each handler calls VoteRewardManager,
 * VoteRewardConfig or VoteIntegrationService and answers in French. Handlers return 1 or 0, except
 * the connector listing, which returns its count.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.vote.PlayerVoteLedger;
import fr.renrenix.rp.vote.VoteRewardConfig;
import fr.renrenix.rp.vote.VoteRewardManager;
import fr.renrenix.rp.vote.VoteRewardResult;
import fr.renrenix.rp.vote.VoteSite;
import fr.renrenix.rp.vote.integration.VoteIntegrationService;

import java.time.Instant;
import java.util.Set;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_3222;

public final class VoteAdminCommands {
    private VoteAdminCommands() {
    }

    /**
     * The administrator check on the root covers every child. confirmer takes a player, then a
     * single-word site suggested from the active sites, then an eventId parsed as a Brigadier
     * string, which may be quoted to hold spaces.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.<class_2168>method_9247("voteadmin")
                .requires(RenrenixPermissions::isAdministrator)
                .executes(context -> help(context.getSource()))
                .then(class_2170.method_9247("aide")
                        .executes(context -> help(context.getSource())))
                .then(class_2170.method_9247("confirmer")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("site", StringArgumentType.word())
                                        .suggests((context, builder) -> class_2172.method_9264(
                                                VoteSite.activeSites().stream().map(VoteSite::id), builder))
                                        .then(class_2170.method_9244("eventId", StringArgumentType.string())
                                                .executes(context -> confirm(
                                                        context.getSource(),
                                                        class_2186.method_9315(context, "joueur"),
                                                        StringArgumentType.getString(context, "site"),
                                                        StringArgumentType.getString(context, "eventId")))))))
                .then(class_2170.method_9247("statut")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> status(context.getSource(),
                                        class_2186.method_9315(context, "joueur")))))
                .then(class_2170.method_9247("connecteurs")
                        .executes(context -> connectors(context.getSource())))
                .then(class_2170.method_9247("reload")
                        .executes(context -> reload(context.getSource()))));
    }

    /**
     * Validation comes before any reward: an unknown or inactive site, or an eventId rejected by
     * PlayerVoteLedger, returns 0 without calling VoteRewardManager.
     */
    private static int confirm(class_2168 source, class_3222 target, String rawSite, String eventId) {
        VoteSite site = VoteSite.byId(rawSite).orElse(null);
        if (site == null || !site.active()) {
            source.method_9213(RpText.error("Site inactif ou inconnu. Utilisez top_gg ou serveur_prive."));
            return 0;
        }
        if (!PlayerVoteLedger.isValidEventId(eventId)) {
            source.method_9213(RpText.error("eventId invalide (1 à 160 caractères, sans contrôle)."));
            return 0;
        }
        // join blocks until the asynchronous confirmation completes, so its outcome can be
        // reported within this same command call; the current instant is passed as the
        // confirmation time.
        VoteRewardResult result = VoteRewardManager.confirmByAdministrator(
                        source.method_9211(),
                        target.method_5667(),
                        site,
                        eventId,
                        Instant.now(),
                        source.method_9214())
                .toCompletableFuture()
                .join();
        // rewarded() is checked first. Among the outcomes that give no reward, only DUPLICATE gets
        // its own message, and every other outcome is reported by its enum name.
        if (result.rewarded()) {
            source.method_9226(() -> RpText.success("Vote confirmé pour "
                    + target.method_5477().getString() + " sur " + site.displayName()
                    + " : 1 pièce d'argent physique remise au joueur "
                    + "(ou conservée jusqu'à sa prochaine connexion)."), true);
            return 1;
        }
        if (result.outcome() == VoteRewardResult.Outcome.DUPLICATE) {
            source.method_9213(RpText.error("Confirmation déjà consommée : "
                    + "aucune seconde récompense n'a été versée."));
            return 0;
        }
        source.method_9213(RpText.error("Confirmation refusée : " + result.outcome().name() + "."));
        return 0;
    }

    /**
     * Loops over every VoteSite value, not only the active ones, printing confirmations and coins
     * per site before the overall total from the snapshot; it always returns 1.
     */
    private static int status(class_2168 source, class_3222 target) {
        PlayerVoteLedger.Snapshot snapshot = VoteRewardManager.status(target);
        source.method_9226(() -> RpText.header("VOTES — " + target.method_5477().getString()), false);
        for (VoteSite site : VoteSite.values()) {
            PlayerVoteLedger.SiteStatus value = snapshot.site(site);
            source.method_9226(() -> RpText.info(site.displayName() + " : "
                    + value.confirmedVotes() + " confirmation(s), "
                    + value.silverCoinsAwarded() + " pièce(s) d'argent versée(s)."), false);
        }
        source.method_9226(() -> RpText.coin("Total : " + snapshot.totalSilverCoinsAwarded()
                + " pièce(s) d'argent physique(s) attribuée(s)."), false);
        return 1;
    }

    /**
     * The connector count becomes the command result, so having no connectors returns 0 even
     * though the explanatory message is still sent.
     */
    private static int connectors(class_2168 source) {
        Set<String> connectors = VoteRewardManager.installedConnectors(source.method_9211());
        source.method_9226(() -> RpText.info(connectors.isEmpty()
                ? "Aucun connecteur automatique installé : un clic sur un site ne récompense jamais."
                : "Connecteurs automatiques vérifiés : " + String.join(", ", connectors) + "."), false);
        return connectors.size();
    }

    /**
     * The reward configuration is reloaded before the integration service, and the feedback reads
     * the enabled flag from the freshly returned config.
     */
    private static int reload(class_2168 source) {
        VoteRewardConfig config = VoteRewardConfig.reload(source.method_9211());
        VoteIntegrationService.reload(source.method_9211());
        source.method_9226(() -> RpText.success("Configuration des votes rechargée : "
                + (config.enabled ? "récompenses actives" : "récompenses désactivées")
                + ", 1 pièce d'argent par confirmation."), true);
        return 1;
    }

    /**
     * Also reached from a bare /voteadmin; it sends only messages and always returns 1.
     */
    private static int help(class_2168 source) {
        source.method_9226(() -> RpText.header("VOTES — ADMINISTRATION"), false);
        source.method_9226(() -> RpText.info("/voteadmin confirmer <joueur> <site> <eventId> — secours audité uniquement."), false);
        source.method_9226(() -> RpText.info("/voteadmin statut <joueur> — confirmations et récompenses persistantes."), false);
        source.method_9226(() -> RpText.info("/voteadmin connecteurs — état Votifier/webhook/API."), false);
        return 1;
    }
}
