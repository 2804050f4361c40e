/*
 * Implements the administrator command that wipes one or all role-play characters, guarded by a
 * two-step confirmation keyed by a nonce. A request resolves the target population and opens a
 * pending reset in CharacterResetConfirmationManager, then shows clickable confirm and cancel
 * lines; the first confirmation advances the pending reset and the second consumes it and runs
 * resetCompletely. resetCompletely saves online profiles, re-checks that the persisted population
 * and online presence have not changed, captures a storage snapshot, and then prepares and commits
 * each data store in turn. Any failure before the snapshot completes restores it; after that, only
 * runtime state and player feedback remain. Each step is written to the staff audit log.
 */
package fr.renrenix.rp.commands;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.data.CharacterCreationGameModeManager;
import fr.renrenix.rp.data.CharacterInventoryResetManager;
import fr.renrenix.rp.data.CharacterResetConfirmationManager;
import fr.renrenix.rp.data.CharacterResetStorageSnapshot;
import fr.renrenix.rp.data.CooldownManager;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.DungeonManager;
import fr.renrenix.rp.data.EconomyManager;
import fr.renrenix.rp.data.FactionManager;
import fr.renrenix.rp.data.InnRoomManager;
import fr.renrenix.rp.data.JusticeManager;
import fr.renrenix.rp.data.PlayerShopManager;
import fr.renrenix.rp.data.PreCharacterSpawnManager;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.data.SkinRpManager;
import fr.renrenix.rp.data.StaminaManager;
import fr.renrenix.rp.items.GuildCardItem;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.network.SkinRpPackets;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.security.OfficialServerAuth;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2191;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

/**
 * Stateless holder of static command handlers; pending resets and their stages live in
 * CharacterResetConfirmationManager, so this class keeps no state between command runs.
 */
public final class CharacterResetCommands {
    /**
     * Prefix written into every clickable button, so buttons always run the /reset personnage form
     * even when the request came through the /resetpersonnage alias; both trees carry the same
     * actions, so either form resolves them.
     */
    private static final String CANONICAL = "/reset personnage";

    private CharacterResetCommands() {
    }

    /**
     * Registers two command trees with the same subcommands: the literal personnage under /reset,
     * and /resetpersonnage as a root of its own. Both require RenrenixPermissions.isAdministrator
     * at the root, so non-administrators cannot reach any subcommand.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        LiteralArgumentBuilder<class_2168> character =
                withActions(class_2170.method_9247("personnage"));
        dispatcher.register(class_2170.method_9247("reset")
                .requires(RenrenixPermissions::isAdministrator)
                .then(character));
        // Alias form offering the same actions as /reset personnage.
        dispatcher.register(withActions(class_2170.method_9247("resetpersonnage")
                .requires(RenrenixPermissions::isAdministrator)));
    }

    /**
     * Attaches the four actions to a root: confirmer with a nonce (step one), confirmer
     * definitivement with a nonce (step two), annuler with a nonce, and either the literal all or
     * a game profile argument to open a request. Each nonce is read as a single word, so it must
     * contain no spaces.
     */
    private static LiteralArgumentBuilder<class_2168> withActions(
            LiteralArgumentBuilder<class_2168> root) {
        return root
                .then(class_2170.method_9247("confirmer")
                        .then(class_2170.method_9247("definitivement")
                                .then(class_2170.method_9244("nonce", StringArgumentType.word())
                                        .executes(context -> confirmFinal(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "nonce")))))
                        .then(class_2170.method_9244("nonce", StringArgumentType.word())
                                .executes(context -> confirmFirst(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "nonce")))))
                .then(class_2170.method_9247("annuler")
                        .then(class_2170.method_9244("nonce", StringArgumentType.word())
                                .executes(context -> cancel(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "nonce")))))
                .then(class_2170.method_9247("all")
                        .executes(context -> requestAll(context.getSource())))
                .then(class_2170.method_9244("joueur", class_2191.method_9329())
                        .executes(context -> requestOne(context.getSource(),
                                class_2191.method_9330(context, "joueur"))));
    }

    /**
     * Opens a single-character reset request, or falls back to the repair path when the target has
     * no finished character. Returns 1 when a request was issued and 0 on any refusal.
     */
    private static int requestOne(class_2168 source, Collection<GameProfile> profiles)
            throws CommandSyntaxException {
        class_3222 actor = requireAdministrator(source);
        if (actor == null) {
            return 0;
        }
        // The profile argument can resolve to several profiles, for example from a selector;
        // anything other than exactly one is refused, so a single request never covers more than
        // one player.
        if (profiles == null || profiles.size() != 1) {
            source.method_9213(RpText.error("Indiquez exactement un joueur connu."));
            return 0;
        }
        GameProfile selected = profiles.iterator().next();
        if (selected == null || selected.getId() == null) {
            source.method_9213(RpText.error(
                    "Ce profil joueur ne possède aucun UUID vérifiable."));
            return 0;
        }
        // A player actually named all would otherwise be treated as a single target; refusing that
        // name keeps the word bound to the global reset literal.
        if ("all".equalsIgnoreCase(selected.getName())) {
            source.method_9213(RpText.error(
                    "Le mot réservé « all » désigne toujours le reset global."));
            return 0;
        }
        Optional<RpProfile> profile = RpDataManager.findProfileByUuid(
                source.method_9211(), selected.getId());
        // A missing profile or one whose first join is not completed has nothing to erase, so
        // control goes to repairIncompleteTarget, which only restarts the creation flow.
        if (profile.isEmpty() || !profile.get().isFirstJoinCompleted()) {
            return repairIncompleteTarget(source, selected);
        }
        // The target name falls back to the UUID string when the profile carries no usable name
        // (see safeName).
        CharacterResetConfirmationManager.PendingReset pending =
                CharacterResetConfirmationManager.begin(actor,
                        new CharacterResetConfirmationManager.Target(
                                selected.getId(), safeName(selected, selected.getId())));
        sendRequest(source, pending);
        return 1;
    }

    /**
     * Restarts the character creation flow of an online account that has no RP character yet.
     * Nothing is erased and no character identity is created here.
     */
    private static int repairIncompleteTarget(class_2168 source, GameProfile selected) {
        MinecraftServer server = source.method_9211();
        UUID playerId = selected.getId();
        class_3222 online = server.method_3760().method_14602(playerId);
        // An offline target is never queried and counts as NOT_LOADED, which
        // shouldRepairIncompleteTarget always refuses.
        RpDataManager.CharacterState state = online == null
                ? RpDataManager.CharacterState.NOT_LOADED
                : RpDataManager.characterState(online);
        String targetName = safeName(selected, playerId);
        // The error message tells the two refusal cases apart: offline target versus online target
        // whose RP state is not NO_CHARACTER.
        if (!shouldRepairIncompleteTarget(online != null, state)) {
            source.method_9213(RpText.error(online == null
                    ? "Ce joueur n'a aucun personnage créé à réinitialiser. La réparation du parcours exige qu'il soit connecté."
                    : "Réparation refusée pour " + targetName
                            + " : son profil RP en ligne n'est pas chargé."));
            return 0;
        }

        // Re-arm the creation lock; the flow only continues right away once the official check passed.
        CharacterCreationGameModeManager.onProfileLoaded(online);
        // The creation lock is re-armed before verification is checked, so an unverified player is
        // still locked and resumes later; only a verified player has the first connection
        // continued right away.
        boolean verified = OfficialServerAuth.isVerified(online);
        if (verified) {
            RenrenixPackets.continueFirstConnection(online);
        }
        online.method_7353(RpText.info(verified
                        ? "Votre parcours de création de personnage a été relancé par un administrateur."
                        : "Votre parcours de création a été réarmé et reprendra après la vérification officielle."),
                false);
        source.method_9226(() -> RpText.success(
                "Aucun personnage existant n'a été effacé pour " + targetName
                        + " : verrou de création réarmé et parcours "
                        + (verified ? "relancé." : "mis en attente de la vérification officielle.")), false);
        StaffAuditLogger.log(server, "personnage", source.method_9214(),
                "reset personnage repair no-character target=" + targetName
                        + " uuid=" + playerId + " verified=" + verified);
        return 1;
    }

    /**
     * Package-private pure predicate with no side effects. Worked cases: online with NO_CHARACTER
     * gives true; offline with any state gives false; online with NOT_LOADED gives false.
     */
    static boolean shouldRepairIncompleteTarget(boolean targetOnline,
                                                RpDataManager.CharacterState state) {
        // Only an online target whose state is NO_CHARACTER may be repaired.
        return targetOnline && state == RpDataManager.CharacterState.NO_CHARACTER;
    }

    /**
     * Opens a global reset request over every persisted profile, online or offline, and returns
     * the number of targets as the command result, for example 3 for three stored profiles.
     */
    private static int requestAll(class_2168 source) throws CommandSyntaxException {
        class_3222 actor = requireAdministrator(source);
        if (actor == null) {
            return 0;
        }
        // An empty Optional means the full listing could not be verified, which is refused; a
        // present but empty list means no profiles exist, which is a separate refusal.
        Optional<List<RpDataManager.StoredProfile>> snapshot =
                RpDataManager.listProfilesForReset(source.method_9211());
        if (snapshot.isEmpty()) {
            source.method_9213(RpText.error(
                    "Reset global refusé : la liste complète des profils persistés n'a pas pu être vérifiée."));
            return 0;
        }
        if (snapshot.get().isEmpty()) {
            source.method_9213(RpText.error("Aucun profil joueur n'est enregistré."));
            return 0;
        }
        // The batch size is checked before any confirmation is offered, so a population the
        // snapshot journal cannot hold never reaches the final step.
        if (!CharacterResetStorageSnapshot.supportsBatchSize(snapshot.get().size())) {
            source.method_9213(RpText.error(
                    "Reset global refusé : la population dépasse la capacité bornée du journal transactionnel."));
            return 0;
        }
        // Targets keep the order of the listing; offline players are named by their UUID string
        // because knownName only reads names from online players.
        List<CharacterResetConfirmationManager.Target> targets = new ArrayList<>();
        for (RpDataManager.StoredProfile profile : snapshot.get()) {
            targets.add(new CharacterResetConfirmationManager.Target(
                    profile.uuid(), knownName(source.method_9211(), profile.uuid())));
        }
        CharacterResetConfirmationManager.PendingReset pending =
                CharacterResetConfirmationManager.beginAll(actor, targets);
        sendRequest(source, pending);
        return targets.size();
    }

    /**
     * Returns the acting player, or null after sending an error when that player is not an
     * administrator. Callers must stop when null is returned. The call on the source throws
     * CommandSyntaxException when the source is not a player, which Brigadier reports to the
     * sender.
     */
    private static class_3222 requireAdministrator(class_2168 source)
            throws CommandSyntaxException {
        class_3222 actor = source.method_9207();
        if (!RenrenixPermissions.isAdministrator(actor)) {
            source.method_9213(RpText.error(
                    "Cette réinitialisation exige un administrateur actif."));
            return null;
        }
        return actor;
    }

    /**
     * Shows the warning listing every store that will be erased, then the clickable step-one line,
     * and logs the request with its scope and target count.
     */
    private static void sendRequest(class_2168 source,
                                    CharacterResetConfirmationManager.PendingReset pending) {
        String population = pending.scope() == CharacterResetConfirmationManager.Scope.ALL
                ? "TOUS les personnages persistés, y compris hors ligne"
                : "le personnage de " + pending.targetName();
        source.method_9226(() -> RpText.warning(
                "ATTENTION : cette action efface " + population + ", la banque, la magie, les quêtes, "
                        + "les propriétés, les guildes, le casier judiciaire, les boutiques et objets en "
                        + "vente, l'inventaire, l'équipement, l'ender chest et la bourse à pièces."), false);
        source.method_9226(() -> confirmationLine(pending), false);
        StaffAuditLogger.log(source.method_9211(), "personnage", source.method_9214(),
                "reset personnage requested scope=" + pending.scope()
                        + " targets=" + pending.targets().size());
    }

    /**
     * Builds the step-one line: a confirm button that runs the confirmer nonce command and a
     * cancel button that runs the annuler nonce command, each with hover text. Package-private and
     * static, so it depends only on the pending reset it is given.
     */
    static class_5250 confirmationLine(
            CharacterResetConfirmationManager.PendingReset pending) {
        // Both commands embed the same nonce as the pending reset, so a button from an older
        // request resolves to INVALID_TOKEN once a newer request replaced it.
        String confirm = CANONICAL + " confirmer " + pending.nonce();
        String cancel = CANONICAL + " annuler " + pending.nonce();
        return RpText.warning("Étape 1/2 · Confirmez dans les 60 secondes :")
                .method_10852(class_2561.method_43470("   [CONFIRMER]")
                        .method_27695(class_124.field_1067, class_124.field_1061)
                        .method_27694(style -> style
                                .method_10958(new class_2558(
                                        class_2558.class_2559.field_11750, confirm))
                                .method_10949(new class_2568(
                                        class_2568.class_5247.field_24342,
                                        RpText.readable("Réinitialiser " + pending.targetName(),
                                                class_124.field_1068)))))
                .method_10852(class_2561.method_43470("  "))
                .method_10852(class_2561.method_43470("[ANNULER]")
                        .method_27692(class_124.field_1060)
                        .method_27694(style -> style
                                .method_10958(new class_2558(
                                        class_2558.class_2559.field_11750, cancel))
                                .method_10949(new class_2568(
                                        class_2568.class_5247.field_24342,
                                        RpText.readable(
                                                "Ne modifier aucune donnée", class_124.field_1068)))));
    }

    /**
     * Step one: advances the pending reset to its final stage. The final-stage buttons reuse the
     * same nonce taken from the resolution's pending reset. Nothing is erased here.
     */
    private static int confirmFirst(class_2168 source, String nonce)
            throws CommandSyntaxException {
        class_3222 actor = requireAdministrator(source);
        if (actor == null) {
            return 0;
        }
        // advance reports failures through the resolution status, for example EXPIRED or
        // WRONG_STAGE, which confirmationError turns into a message.
        CharacterResetConfirmationManager.Resolution resolution =
                CharacterResetConfirmationManager.advance(actor, nonce);
        if (!resolution.success()) {
            return confirmationError(source, resolution.status());
        }
        source.method_9226(() -> RpText.error(
                "DERNIÈRE CONFIRMATION : cette suppression est irréversible."), false);
        source.method_9226(() -> finalConfirmationLine(resolution.pending()), false);
        actor.method_17356(class_3417.field_14833, class_3419.field_15248, 1.0F, 0.55F);
        StaffAuditLogger.log(source.method_9211(), "personnage", source.method_9214(),
                "reset personnage first-confirm scope=" + resolution.pending().scope()
                        + " targets=" + resolution.pending().targets().size());
        return 1;
    }

    /**
     * Builds the step-two line the same way as confirmationLine, but the confirm button runs
     * confirmer definitivement with the nonce; cancelling is still possible at this stage.
     */
    static class_5250 finalConfirmationLine(
            CharacterResetConfirmationManager.PendingReset pending) {
        String confirm = CANONICAL + " confirmer definitivement " + pending.nonce();
        String cancel = CANONICAL + " annuler " + pending.nonce();
        return RpText.error("Étape 2/2 · Décision finale, sous 60 secondes :")
                .method_10852(class_2561.method_43470("   [CONFIRMER DÉFINITIVEMENT]")
                        .method_27695(class_124.field_1067, class_124.field_1061)
                        .method_27694(style -> style
                                .method_10958(new class_2558(
                                        class_2558.class_2559.field_11750, confirm))
                                .method_10949(new class_2568(
                                        class_2568.class_5247.field_24342,
                                        RpText.readable(
                                                "Dernière confirmation pour " + pending.targetName(),
                                                class_124.field_1068)))))
                .method_10852(class_2561.method_43470("  "))
                .method_10852(class_2561.method_43470("[ANNULER]")
                        .method_27692(class_124.field_1060)
                        .method_27694(style -> style
                                .method_10958(new class_2558(
                                        class_2558.class_2559.field_11750, cancel))
                                .method_10949(new class_2568(
                                        class_2568.class_5247.field_24342,
                                        RpText.readable("Annuler sans modifier les données",
                                                class_124.field_1068)))));
    }

    /**
     * Step two: consumes the pending reset and, only on success, hands it to resetCompletely,
     * where all data changes happen.
     */
    private static int confirmFinal(class_2168 source, String nonce)
            throws CommandSyntaxException {
        class_3222 actor = requireAdministrator(source);
        if (actor == null) {
            return 0;
        }
        CharacterResetConfirmationManager.Resolution resolution =
                CharacterResetConfirmationManager.consumeFinal(actor, nonce);
        if (!resolution.success()) {
            return confirmationError(source, resolution.status());
        }
        return resetCompletely(source, actor, resolution.pending());
    }

    /**
     * Cancels a pending reset matching the nonce and logs the cancellation with its scope and
     * target count; nothing is changed in any data store.
     */
    private static int cancel(class_2168 source, String nonce) throws CommandSyntaxException {
        class_3222 actor = source.method_9207();
        CharacterResetConfirmationManager.Resolution resolution =
                CharacterResetConfirmationManager.cancel(actor, nonce);
        if (!resolution.success()) {
            return confirmationError(source, resolution.status());
        }
        source.method_9226(() -> RpText.info("Réinitialisation de "
                + resolution.pending().targetName() + " annulée."), false);
        StaffAuditLogger.log(source.method_9211(), "personnage", source.method_9214(),
                "reset personnage cancelled scope=" + resolution.pending().scope()
                        + " targets=" + resolution.pending().targets().size());
        return 1;
    }

    /**
     * Maps every confirmation status to an error message and always returns 0, so a failed
     * confirmation counts as a failed command.
     */
    private static int confirmationError(
            class_2168 source, CharacterResetConfirmationManager.Status status) {
        String message = switch (status) {
            case EXPIRED -> "Cette confirmation a expiré. Relancez /reset personnage <joueur|all>.";
            case INVALID_TOKEN ->
                    "Ce bouton appartient à une ancienne demande. Utilisez la dernière confirmation affichée.";
            case WRONG_STAGE -> "Cette étape de confirmation n'est plus valide.";
            // NONE and OK share one message; OK only reaches here when a resolution reports
            // failure with that status.
            case NONE, OK -> "Aucune réinitialisation n'est en attente.";
        };
        source.method_9213(RpText.error(message));
        return 0;
    }

    /**
     * Runs the reset in phases: abort checks with nothing written, saving of online profiles, a
     * second population check, snapshot capture, preparation of every skin and profile
     * transaction, per-player commits, shop and inventory resets, durable completion, then runtime
     * cleanup. Returns 0 on any abort or rollback.
     */
    private static int resetCompletely(class_2168 source, class_3222 actor,
                                       CharacterResetConfirmationManager.PendingReset pending) {
        MinecraftServer server = source.method_9211();
        // The first resolution only serves the pre-checks and saves; the list actually reset comes
        // from the second resolution further down.
        Optional<List<ResetSubject>> preparedSubjects = resolveExactPopulation(server, pending);
        if (preparedSubjects.isEmpty()) {
            source.method_9213(RpText.error(
                    "Réinitialisation annulée : la population persistée a changé ou ne peut plus être vérifiée. Relancez la commande."));
            return 0;
        }
        // Every online subject must pass the open-screen check before anything is saved or
        // written; one refusal aborts the whole reset with no data changed.
        for (ResetSubject subject : preparedSubjects.get()) {
            if (subject.online() != null
                    && !CharacterInventoryResetManager.prepareOpenScreen(subject.online())) {
                source.method_9213(RpText.error(
                        "Réinitialisation annulée : " + subject.target().playerName()
                                + " doit fermer toute interface et vider son curseur d'inventaire."));
                return 0;
            }
        }

        // Recover market transactions and save every online profile before the population is re-checked.
        for (ResetSubject subject : preparedSubjects.get()) {
            // Offline subjects are skipped here; their persisted data is already what the reset
            // will read.
            if (subject.online() != null) {
                PlayerShopManager.recoverMarketTransactions(subject.online());
                if (!RpDataManager.save(subject.online())) {
                    source.method_9213(RpText.error(
                            "Réinitialisation annulée : le profil actif de "
                                    + subject.target().playerName() + " n'a pas pu être sauvegardé."));
                    return 0;
                }
            }
        }

        // Resolve the population again, since it may have changed while profiles were being saved.
        Optional<List<ResetSubject>> currentSubjects = resolveExactPopulation(server, pending);
        // A changed population here aborts before any snapshot exists, so nothing needs restoring.
        if (currentSubjects.isEmpty()) {
            source.method_9213(RpText.error(
                    "Réinitialisation annulée : les profils ont changé pendant la préparation."));
            return 0;
        }
        List<ResetSubject> subjects = currentSubjects.get();
        // The snapshot covers exactly the UUIDs of the re-resolved subjects and is taken before
        // any store is modified, so restore can return every one of them to this point.
        Optional<CharacterResetStorageSnapshot.Batch> maybeSnapshot =
                CharacterResetStorageSnapshot.captureBatch(server, subjects.stream()
                        .map(subject -> subject.target().playerId()).toList());
        if (maybeSnapshot.isEmpty()) {
            source.method_9213(RpText.error(
                    "Réinitialisation annulée : le point de restauration global n'a pas pu être créé."));
            return 0;
        }
        CharacterResetStorageSnapshot.Batch snapshot = maybeSnapshot.get();
        // Nothing has been written yet, so the snapshot is abandoned rather than restored.
        if (!presenceStable(server, subjects)) {
            snapshot.abandon();
            source.method_9213(RpText.error(
                    "Réinitialisation annulée : un joueur s'est connecté ou déconnecté pendant la préparation."));
            return 0;
        }

        // Read by the catch block: once true, a runtime exception no longer triggers a restore,
        // because storage is already durable.
        boolean durablyCommitted = false;
        try {
            // Prepare the skin and profile transactions of every target before committing any of them.
            // Any failure until snapshot.complete() restores the captured snapshot.
            Map<UUID, SkinRpManager.ResetTransaction> skinTransactions = new LinkedHashMap<>();
            // LinkedHashMap keeps the subject order; all transactions are prepared before the
            // first commit, so a preparation failure for the last subject still happens before any
            // data changes.
            Map<UUID, RpDataManager.ResetTransaction> profileTransactions = new LinkedHashMap<>();
            for (ResetSubject subject : subjects) {
                UUID playerId = subject.target().playerId();
                Optional<SkinRpManager.ResetTransaction> skinTransaction =
                        SkinRpManager.prepareReset(server, playerId);
                Optional<RpDataManager.ResetTransaction> profileTransaction =
                        RpDataManager.prepareReset(server, playerId);
                // Any preparation failure, skin or profile, rolls back the snapshot, even though
                // no commit has run yet.
                if (skinTransaction.isEmpty() || profileTransaction.isEmpty()) {
                    return rollbackFailure(source, pending, snapshot, server,
                            "préparation des profils", subjects);
                }
                skinTransactions.put(playerId, skinTransaction.get());
                profileTransactions.put(playerId, profileTransaction.get());
            }
            for (ResetSubject subject : subjects) {
                UUID playerId = subject.target().playerId();
                // The old player code is read from the profile captured before the commit, because
                // the faction, inn and property stores are cleared by that code after
                // RpDataManager.commitReset has run.
                int oldCode = subject.oldProfile().getPlayerCode();

                SkinRpManager.UpdateResult skin =
                        SkinRpManager.commitReset(server, skinTransactions.get(playerId));
                // Short-circuit order: after the first failing store, later stores are not called
                // for this subject and rollbackFailure restores the snapshot for every subject.
                // Skin results other than FAILED and INVALID are accepted.
                if (skin == SkinRpManager.UpdateResult.FAILED
                        || skin == SkinRpManager.UpdateResult.INVALID
                        || !RpDataManager.commitReset(
                        server, playerId, profileTransactions.get(playerId))
                        || !EconomyManager.resetPlayer(server, playerId)
                        || !JusticeManager.resetPlayer(server, playerId)
                        || !FactionManager.resetPlayerReferences(server, oldCode)
                        || !InnRoomManager.resetPlayer(server, playerId, oldCode)
                        || !PropertyManager.resetPlayerReferences(server, oldCode)
                        || !MagicManager.resetPlayer(server, playerId)) {
                    return rollbackFailure(source, pending, snapshot, server,
                            "données de " + subject.target().playerName(), subjects);
                }
            }
            // Presence is checked again after the commits; a login or logout during them rolls
            // everything back.
            if (!presenceStable(server, subjects)) {
                return rollbackFailure(source, pending, snapshot, server,
                        "état de connexion modifié", subjects);
            }
            // The durable journal is prepared before the shop and inventory resets, and
            // snapshot.complete() further down finalises it.
            if (!snapshot.prepareCompletion()) {
                return rollbackFailure(source, pending, snapshot, server,
                        "journal durable", subjects);
            }
            // A global reset clears every shop at once; a single reset passes the only subject's
            // UUID, name and old code, since a SINGLE pending reset was opened with one target.
            boolean marketReset = pending.scope() == CharacterResetConfirmationManager.Scope.ALL
                    ? PlayerShopManager.resetAllPlayers(server)
                    : PlayerShopManager.resetPlayer(server,
                    subjects.get(0).target().playerId(),
                    subjects.get(0).target().playerName(),
                    subjects.get(0).oldProfile().getPlayerCode());
            if (!marketReset) {
                return rollbackFailure(source, pending, snapshot, server, "boutiques", subjects);
            }
            // Inventories, equipment and the ender chest are cleared and persisted per subject; a
            // failure for any subject rolls back all of them.
            for (ResetSubject subject : subjects) {
                if (!CharacterInventoryResetManager.clearAndPersist(
                        server, subject.target().playerId())) {
                    return rollbackFailure(source, pending, snapshot, server,
                            "inventaires de " + subject.target().playerName(), subjects);
                }
            }
            // Until this call succeeds, every failure path restores the snapshot; after it, the
            // reset is permanent.
            if (!snapshot.complete()) {
                return rollbackFailure(source, pending, snapshot, server,
                        "validation durable", subjects);
            }
            // Set right after completion so that an exception in the runtime cleanup below is
            // reported as committed, not rolled back.
            durablyCommitted = true;
            // Runtime cleanup runs for every subject: dungeon runtime, pending confirmations
            // naming this player and the skin broadcast apply to offline players too, while the
            // rest needs a connected player.
            for (ResetSubject subject : subjects) {
                UUID playerId = subject.target().playerId();
                // Storage is committed; only runtime state and player feedback remain.
                DungeonManager.clearPlayerRuntime(server, playerId);
                CharacterResetConfirmationManager.invalidateTarget(playerId);
                SkinRpPackets.broadcastOne(server, playerId);

                // The player is looked up again rather than reusing subject.online(), so feedback
                // goes only to whoever is connected now.
                class_3222 online = server.method_3760().method_14602(playerId);
                if (online == null) {
                    continue;
                }
                DeathManager.clearPlayerState(online);
                GuildCardItem.removeOwnedCards(online, subject.oldProfile());
                CooldownManager.forget(online);
                StaminaManager.forget(online);
                // Re-arms the creation lock and spawn handling, then sends the player straight
                // back into the first-connection flow with a fresh character.
                CharacterCreationGameModeManager.onProfileLoaded(online);
                PreCharacterSpawnManager.onProfileLoaded(online);
                RenrenixPackets.continueFirstConnection(online);
                online.method_7353(RpText.error(
                        "Votre personnage et toutes ses données RP ont été réinitialisés."), false);
            }
            playCompletionSound(actor);
            source.method_9226(() -> RpText.success(
                    pending.scope() == CharacterResetConfirmationManager.Scope.ALL
                            ? "Réinitialisation totale effectuée pour "
                            + subjects.size() + " profil(s), connectés et hors ligne."
                            : "Réinitialisation totale effectuée pour "
                            + subjects.get(0).target().playerName() + "."), false);
            StaffAuditLogger.log(server, "personnage", source.method_9214(),
                    "reset personnage confirmed scope=" + pending.scope()
                            + " targets=" + subjects.size()
                            + " oldCodes=" + subjects.stream().map(subject -> String.format(
                            Locale.ROOT, "%04d", subject.oldProfile().getPlayerCode())).toList());
            // Success returns at least 1, and the subject count for a global reset, for example 12
            // for twelve profiles.
            return Math.max(1, subjects.size());
        } catch (RuntimeException exception) {
            // Restore is only attempted when nothing was durably committed; rolledBack is false
            // both after a commit and when the restore itself fails, and the message tells these
            // cases apart.
            boolean rolledBack = !durablyCommitted && snapshot.restore(server);
            source.method_9213(RpText.error(durablyCommitted
                    ? "Le reset est enregistré, mais sa finalisation en jeu a rencontré une erreur."
                            : rolledBack
                            ? "Réinitialisation interrompue ; toutes les données ont été restaurées."
                            : "ÉCHEC CRITIQUE : erreur inattendue et restauration incomplète."));
            StaffAuditLogger.log(server, "personnage", source.method_9214(),
                    "reset personnage exception scope=" + pending.scope()
                            + " committed=" + durablyCommitted
                            + " rollback=" + rolledBack
                            + " error=" + exception.getClass().getSimpleName());
            RenrenixRpMod.LOGGER.error("Erreur pendant le reset {}.",
                    pending.targetName(), exception);
            return 0;
        }
    }

    /**
     * Shared failure path: restores the snapshot, re-broadcasts each subject's skin so players see
     * the restored state, reports which store failed and whether the restore worked, and always
     * returns 0.
     */
    private static int rollbackFailure(class_2168 source,
                                       CharacterResetConfirmationManager.PendingReset pending,
                                       CharacterResetStorageSnapshot.Batch snapshot,
                                       MinecraftServer server,
                                       String failedStore,
                                       List<ResetSubject> subjects) {
        // Restore runs before the broadcasts, so they send the restored skin state.
        boolean rolledBack = snapshot.restore(server);
        for (ResetSubject subject : subjects) {
            SkinRpPackets.broadcastOne(server, subject.target().playerId());
        }
        source.method_9213(RpText.error(rolledBack
                ? "Réinitialisation annulée au sous-système « " + failedStore
                + " » ; toutes les données ont été restaurées."
                : "ÉCHEC CRITIQUE pendant « " + failedStore
                + " » : restauration globale incomplète."));
        StaffAuditLogger.log(server, "personnage", source.method_9214(),
                "reset personnage failed scope=" + pending.scope()
                        + " store=" + failedStore
                        + " rollback=" + rolledBack);
        return 0;
    }

    /**
     * Re-reads the population for a pending reset and returns empty when it no longer matches; the
     * result pairs each target with its current profile and, if connected, the player object.
     */
    private static Optional<List<ResetSubject>> resolveExactPopulation(
            MinecraftServer server, CharacterResetConfirmationManager.PendingReset pending) {
        // For a global reset, the set of persisted UUIDs must equal the confirmed set, ignoring
        // order. Example: confirmed {A, B}, now {A, B, C} gives empty, so a profile created after
        // confirmation aborts the reset.
        if (pending.scope() == CharacterResetConfirmationManager.Scope.ALL) {
            Optional<List<RpDataManager.StoredProfile>> current =
                    RpDataManager.listProfilesForReset(server);
            if (current.isEmpty()) {
                return Optional.empty();
            }
            Set<UUID> expected = pending.targets().stream()
                    .map(CharacterResetConfirmationManager.Target::playerId)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            Set<UUID> actual = current.get().stream()
                    .map(RpDataManager.StoredProfile::uuid)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            if (!actual.equals(expected)) {
                return Optional.empty();
            }
        }

        // Targets keep the order fixed at request time, which decides commit order and which
        // subject is first for a single reset.
        List<ResetSubject> subjects = new ArrayList<>();
        for (CharacterResetConfirmationManager.Target target : pending.targets()) {
            Optional<RpProfile> profile = RpDataManager.findProfileByUuid(
                    server, target.playerId());
            if (profile.isEmpty()) {
                return Optional.empty();
            }
            // A single target must still have a completed character; a global reset includes
            // profiles with an unfinished character as well.
            if (pending.scope() == CharacterResetConfirmationManager.Scope.SINGLE
                    && !profile.get().isFirstJoinCompleted()) {
                return Optional.empty();
            }
            subjects.add(new ResetSubject(target, profile.get(),
                    server.method_3760().method_14602(target.playerId())));
        }
        // Returned as an immutable copy, so later phases cannot alter the resolved population.
        return Optional.of(List.copyOf(subjects));
    }

    /**
     * Returns the online player's profile name, or the UUID string when the player is offline.
     */
    private static String knownName(MinecraftServer server, UUID playerId) {
        class_3222 online = server.method_3760().method_14602(playerId);
        if (online != null) {
            return online.method_7334().getName();
        }
        return playerId.toString();
    }

    /**
     * Compares each subject's stored player object with the current lookup by reference, so any
     * connection change between the two, such as a logout that now gives null, counts as unstable.
     */
    private static boolean presenceStable(MinecraftServer server, List<ResetSubject> subjects) {
        for (ResetSubject subject : subjects) {
            if (server.method_3760().method_14602(subject.target().playerId()) != subject.online()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Falls back to the UUID string when the profile's name is null or blank, so messages and log
     * lines always name the target.
     */
    private static String safeName(GameProfile profile, UUID playerId) {
        return profile.getName() == null || profile.getName().isBlank()
                ? playerId.toString() : profile.getName();
    }

    private static void playCompletionSound(class_3222 player) {
        player.method_17356(class_3417.field_14792, class_3419.field_15248, 1.0F, 0.65F);
    }

    /**
     * One resolved target: the profile as it was before the reset, used for the old player code
     * and for removing owned guild cards, and the player object at resolution time, null when
     * offline, which presenceStable compares later.
     */
    private record ResetSubject(CharacterResetConfirmationManager.Target target,
                                RpProfile oldProfile, class_3222 online) {
    }
}
