package fr.renrenix.rp.network;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.AmbientZoneManager;
import fr.renrenix.rp.data.InnRoomManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.ObjectiveManager;
import fr.renrenix.rp.data.PlayerShopManager;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.QuestManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.data.SkinRpManager;
import fr.renrenix.rp.jobs.tavern.TavernManager;
import fr.renrenix.rp.notifications.GameplayFeedback;
import fr.renrenix.rp.notifications.GameplayNotice;
import fr.renrenix.rp.npc.NpcServiceAccess;
import fr.renrenix.rp.skin.SkinRpFeature;
import fr.renrenix.rp.staff.StaffCapability;
import fr.renrenix.rp.staff.StaffCapabilityResolver;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2558;
import net.minecraft.class_2568;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5250;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class RenrenixPackets {
    public static final class_2960 OPEN_INTRO = new class_2960("renrenix_rp", "open_intro");
    public static final class_2960 OBJECTIVE_STATE = new class_2960("renrenix_rp", "objective_state");
    public static final class_2960 OPEN_AUDIT_LOGS = new class_2960("renrenix_rp", "open_audit_logs");
    public static final class_2960 DISCORD_RPC_STATUS = new class_2960("renrenix_rp", "discord_rpc_status");
    public static final class_2960 AMBIENCE_STATE = new class_2960("renrenix_rp", "ambience_state");
    /**
     * One entry per player UUID; an entry exists only while that player's introduction is running,
     * and stage moves and completion are ignored without it.
     */
    private static final Map<UUID, IntroSession> INTRO_SESSIONS = new HashMap<>();
    /**
     * An owner code of zero or below means the property has no owner. Codes are zero-padded to
     * four digits, so 42 shows as "0042", while 12345 keeps all five digits.
     */
    private static String ownerDisplay(class_3222 player, PropertyManager.Property property) {
        if (property.ownerCode <= 0) return "Aucun propriétaire";
        String code = String.format("%04d", property.ownerCode);
        return RpDataManager.findProfileByCode(player.method_5682(), property.ownerCode)
                .map(profile -> profile.getDisplayName("Nom RP inconnu") + " - " + code)
                .orElse("Nom RP inconnu - " + code);
    }
    /**
     * Every path returns true, so the interaction counts as handled even when it is refused.
     * Identity, economy and distance are checked before any tavern lookup or charge.
     */
    public static boolean tryUseInn(class_3222 player, NpcManager.Npc npc) {
        if (!NpcServiceAccess.requireIdentity(player)) return true;
        RenrenixConfig config = RenrenixConfig.get(player.method_5682());
        if (!config.moneyEnabled) {
            player.method_7353(RpText.error("L'économie RP est désactivée."), false);
            return true;
        }
        if (!isNearNpc(player, npc)) {
            player.method_7353(RpText.error("Vous devez rester près de l'aubergiste."), false);
            return true;
        }

        TavernManager.Tavern managedTavern = TavernManager.byNpcId(player.method_5682(), npc.id);
        if (managedTavern == null) {
            if (InnRoomManager.hasRoomsForNpc(player.method_5682(), npc.id)) {
                openInnMenu(player, npc);
                return true;
            }
            // Throttling is checked before payment, so a throttled click neither charges nor
            // grants rest.
            if (InnRoomManager.shouldThrottleInteraction(player, npc.id)) return true;
            // A price of zero or below makes the rest free: nothing is taken and no payment line
            // is sent.
            if (npc.innPrice > 0 && !MoneyManager.takeCoinsOrValue(player, npc.innCoinType, npc.innPrice)) {
                player.method_7353(RpText.error("Repos impossible : il faut " + MoneyManager.describeCoins(npc.innPrice, npc.innCoinType) + "."), false);
                return true;
            }
            // These effects apply only after payment succeeded, and the profile is saved right
            // after them.
            player.method_6033(player.method_6063());
            player.method_7344().method_7580(20);
            player.method_7344().method_7581(8.0F);
            RpDataManager.save(player);
            GameplayFeedback.send(player, GameplayNotice.Kind.SUCCESS, npc.name + " : repos accordé. Que la route vous soit douce.");
            if (npc.innPrice > 0) {
                player.method_7353(RpText.coin("Paiement : " + MoneyManager.describeCoins(npc.innPrice, npc.innCoinType) + "."), false);
            }
            return true;
        }

        // A tavern-managed innkeeper sells finished stock instead of rest. An empty stock still
        // shows the header first.
        List<PlayerShopManager.TavernStockOffer> stock = PlayerShopManager.listTavernStock(player.method_5682(), managedTavern.reference);
        player.method_7353(RpText.header("COMPTOIR - " + managedTavern.name), false);
        if (stock.isEmpty()) {
            player.method_7353(RpText.info("Aucun produit fini n'est disponible actuellement."), false);
            return true;
        }
        for (PlayerShopManager.TavernStockOffer offer : stock) {
            // Each line carries a clickable command that buys exactly one unit of that offer id.
            class_5250 line = RpText.coin("#" + offer.id + " - " + offer.title + " - " + offer.available + " en stock - " + offer.priceText() + " ")
                    .method_10852(RpText.readable("[ACHETER 1]").method_27692(class_124.field_1060)
                            .method_27694(style -> style
                                    .method_10958(new class_2558(class_2558.class_2559.field_11750, "/taverne stock acheter " + offer.id + " 1"))
                                    .method_10949(new class_2568(class_2568.class_5247.field_24342, RpText.readable("Acheter une unité au comptoir")))));
            player.method_7353(line, false);
        }
        return true;
    }

    /**
     * Returns false when quests are off or the profile lacks the first join or the guild card. At
     * most one quest is completed per interaction: the first accepted, active quest with a proof
     * amount above zero that succeeds.
     */
    public static boolean tryCompleteQuestByNpc(class_3222 player) {
        if (!RenrenixConfig.get(player.method_5682()).questsEnabled) return false;
        RpProfile profile = RpDataManager.get(player);
        if (!profile.isFirstJoinCompleted() || !profile.hasGuildCard()) {
            return false;
        }
        for (QuestManager.PlayerQuest progress : QuestManager.listPlayer(player)) {
            if (!"accepted".equals(progress.status)) continue;
            QuestManager.QuestDefinition quest = QuestManager.get(player.method_5682(), progress.questId);
            if (quest != null && quest.active && quest.proofAmount > 0) {
                QuestManager.QuestActionResult result = QuestManager.completeByGuild(player, player, quest.id, "PNJ de la Guilde");
                if (result.success) {
                    applyNpcQuestReward(player, result);
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Does nothing if the client has no handler for this channel. The RP name is used only after
     * the first join; before that the account name is sent.
     */
    public static void sendDiscordRpcStatus(class_3222 player) {
        if (!ServerPlayNetworking.canSend(player, DISCORD_RPC_STATUS)) return;
        RpProfile profile = RpDataManager.get(player);
        String rpName = profile.isFirstJoinCompleted() ? profile.getDisplayName(player.method_5477().getString()) : player.method_5477().getString();
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(rpName);
        buf.writeInt(player.method_5682().method_3760().method_14574());
        buf.writeInt(150);
        ServerPlayNetworking.send(player, DISCORD_RPC_STATUS, buf);
    }

    /** Envoie au client l'objectif serveur encore actif. */
    public static void syncObjective(class_3222 player) {
        sendObjective(player, ObjectiveManager.activeFor(player.method_5682(), player.method_5667()));
    }

    /**
     * Réconcilie le profil RP avec la carte de Guilde et assigne l'objectif
     * initial si nécessaire.
     */
    public static ObjectiveManager.ObjectiveDefinition repairFirstGuildObjective(class_3222 player) {
        // Only an already loaded profile is used. A null player or a missing profile yields null
        // with no side effect.
        RpProfile profile = player == null ? null : RpDataManager.getLoaded(player).orElse(null);
        return ensureFirstGuildObjective(player, profile);
    }

    /** Répare tous les joueurs actuellement connectés. */
    public static void repairFirstGuildObjectives(MinecraftServer server) {
        if (server == null) return;
        for (class_3222 player : server.method_3760().method_14571()) {
            repairFirstGuildObjective(player);
        }
    }

    /**
     * Returns the objective that was sent, or null when nothing new was assigned.
     */
    private static ObjectiveManager.ObjectiveDefinition ensureFirstGuildObjective(
            class_3222 player,
            RpProfile profile
    ) {
        if (player == null || profile == null || !profile.isFirstJoinCompleted()) return null;

        // A null marker means the profile was never reconciled. The marker is taken from whether
        // the guild card is held.
        if (profile.firstGuildObjectiveCompletionMarker() == null) {
            if (profile.hasGuildCard()) {
                profile.setFirstGuildObjectiveCompleted(true);
            } else {
                profile.setFirstGuildObjectiveCompleted(false);
            }
            // On a failed save the marker goes back to null, so the next call retries the whole
            // reconciliation.
            if (!RpDataManager.save(player)) {
                profile.restoreFirstGuildObjectiveCompletionMarker(null);
                return null;
            }
            if (profile.isFirstGuildObjectiveCompleted()) {
                ObjectiveManager.ObjectiveDefinition active = ObjectiveManager.activeFor(
                        player.method_5682(), player.method_5667());
                // Only the initial guild objective is cleared; any other active objective is left
                // untouched.
                if (active != null && "premiers_pas_guilde".equals(active.id)) {
                    ObjectiveManager.clear(player.method_5682(), player.method_5667());
                    clearObjective(player);
                }
                return null;
            }
        }

        if (!profile.isFirstGuildObjectivePending()) {
            return null;
        }
        ObjectiveManager.ObjectiveResult assignment = ObjectiveManager
                .assignFirstGuildObjective(player, RenrenixConfig.get(player.method_5682()).introduction.guild);
        if (!assignment.success()) {
            RenrenixRpMod.LOGGER.warn("Objectif initial indisponible pour {} : {}",
                    player.method_7334().getName(), assignment.message());
            return null;
        }
        // A successful assignment without an objective leaves nothing to show, so the step is
        // marked completed. The flag is reverted if that save fails.
        if (assignment.objective() == null) {
            profile.setFirstGuildObjectiveCompleted(true);
            if (!RpDataManager.save(player)) {
                profile.setFirstGuildObjectiveCompleted(false);
            }
            return null;
        }
        sendObjective(player, assignment.objective());
        return assignment.objective();
    }

    /** Retire l'objectif affiché côté client. */
    public static void clearObjective(class_3222 player) {
        sendObjective(player, null);
    }

    /** Envoie l'objectif au client, ou son absence lorsqu'il est null. */
    public static void sendObjective(class_3222 player, ObjectiveManager.ObjectiveDefinition objective) {
        if (!ServerPlayNetworking.canSend(player, OBJECTIVE_STATE)) return;
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.writeBoolean(objective != null);
        if (objective != null) {
            buf.method_10788(objective.title, 64);
            buf.method_10788(objective.description, 180);
            buf.method_10788(objective.world, 128);
            buf.writeDouble(objective.x);
            buf.writeDouble(objective.y);
            buf.writeDouble(objective.z);
            buf.method_10788(objective.color, 16);
            buf.method_10788(objective.completionMode, 16);
            buf.writeDouble(objective.completionRadius);
        }
        ServerPlayNetworking.send(player, OBJECTIVE_STATE, buf);
    }

    /** Envoie les points définis et ouvre l'introduction. */
    public static void openIntroduction(class_3222 player) {
        RpProfile profile = RpDataManager.get(player);
        String rpName = profile.isFirstJoinCompleted() ? profile.getDisplayName(player.method_5477().getString()) : player.method_5477().getString();
        // A player without a code (zero or below) is shown "----".
        String code = profile.getPlayerCode() > 0 ? profile.getFormattedCode() : "----";
        openIntroduction(player, rpName, code);
    }

    private static void openIntroduction(class_3222 player, String rpName, String code) {
        // The channel is checked before beginIntroduction, so a client that cannot show the
        // introduction never gets its game mode changed or the temporary grants.
        if (!ServerPlayNetworking.canSend(player, OPEN_INTRO)) return;
        if (!beginIntroduction(player)) return;
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10788(rpName, 64);
        buf.method_10788(code, 16);
        RenrenixConfig.IntroductionCoords intro = RenrenixConfig.get(player.method_5682()).introduction;
        // Four points are always written in this order: the three stages, then the guild.
        writeIntroPoint(buf, intro.position1);
        writeIntroPoint(buf, intro.position2);
        writeIntroPoint(buf, intro.position3);
        writeIntroPoint(buf, intro.guild);
        ServerPlayNetworking.send(player, OPEN_INTRO, buf);
        player.method_17356(class_3417.field_14703, class_3419.field_15248, 0.7f, 0.8f);
    }

    /** Mémorise l'état du joueur, accorde les autorisations temporaires et change son mode de jeu. */
    private static boolean beginIntroduction(class_3222 player) {
        // An earlier session is finished first, so the player is sent back and the game mode
        // restored before the new snapshot. Without this, the snapshot would record a stage point
        // or the temporary game mode as the place to return to.
        IntroSession active = INTRO_SESSIONS.get(player.method_5667());
        if (active != null) {
            finishIntroduction(player);
        }
        INTRO_SESSIONS.put(player.method_5667(), new IntroSession(
                player.field_13974.method_14257(),
                player.method_37908().method_27983(),
                player.method_23317(), player.method_23318(), player.method_23321(),
                player.method_36454(), player.method_36455()));
        // The session is stored before granting. If granting fails it is removed and the source
        // revoked, and a revoke failure is attached as suppressed so the first error stays the one
        // logged.
        try {
            grantIntroductionSecurity(player);
        } catch (RuntimeException exception) {
            INTRO_SESSIONS.remove(player.method_5667());
            try {
                RenrenixSecurity.revokeSource(player, "renrenix_rp:introduction");
            } catch (RuntimeException revokeFailure) {
                exception.addSuppressed(revokeFailure);
            }
            RenrenixRpMod.LOGGER.error("Impossible d'autoriser l'introduction pour {}.",
                    player.method_7334().getName(), exception);
            player.method_7353(RpText.error("L'introduction ne peut pas demarrer pour le moment."), false);
            return false;
        }
        // The game mode changes only after the grants succeeded.
        if (player.field_13974.method_14257() != class_1934.field_9219) {
            player.method_7336(class_1934.field_9219);
        }
        return true;
    }

    private static void grantIntroductionSecurity(class_3222 player) {
        // Revoking first keeps grants from an earlier run from piling up. The source string must
        // match the one finishIntroduction revokes, or the grants outlive the introduction.
        RenrenixSecurity.revokeSource(player, "renrenix_rp:introduction");
        RenrenixSecurity.grantScalar(player, SecurityCapability.FLIGHT,
                "renrenix_rp:introduction", 1.0, 600000L);
        RenrenixSecurity.grantScalar(player, SecurityCapability.NO_FALL,
                "renrenix_rp:introduction", 1.0, 600000L);
        RenrenixSecurity.grantScalar(player, SecurityCapability.INVULNERABILITY,
                "renrenix_rp:introduction", 1.0, 600000L);
    }

    private static void moveIntroductionStage(class_3222 player, int stage) {
        // Only stages 1 to 3 during an active session move the player. A disabled point, a point
        // without a world or an unknown world is ignored.
        if (!INTRO_SESSIONS.containsKey(player.method_5667()) || stage < 1 || stage > 3) return;
        RenrenixConfig.IntroductionCoords intro = RenrenixConfig.get(player.method_5682()).introduction;
        RenrenixConfig.IntroPointCoords point = stage == 1 ? intro.position1 : stage == 2 ? intro.position2 : intro.position3;
        if (point == null || !point.enabled || point.world == null) return;
        class_2960 worldId = new class_2960(point.world);
        class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, worldId);
        class_3218 world = player.method_5682().method_3847(key);
        if (world == null) return;
        // A short teleport grant under its own source is given just before the move. It is
        // separate from the introduction grants.
        RenrenixSecurity.grantPosition(player, SecurityCapability.TELEPORT,
                "renrenix_rp:introduction_stage", world, new class_243(point.x, point.y, point.z),
                1.0, 2000L);
        player.method_14251(world, point.x, point.y, point.z, point.yaw, point.pitch);
        // Pitch rises with the stage: 1.02, 1.14, then 1.26.
        player.method_17356(class_3417.field_26980, class_3419.field_15248, 0.85f, 0.9f + stage * 0.12f);
    }

    /** Termine l'introduction et enregistre son achèvement si les prérequis sont remplis. */
    private static void completeIntroduction(class_3222 player) {
        RpProfile profile = RpDataManager.get(player);
        // This runs before finishIntroduction so that its objective resend already sees a freshly
        // assigned guild objective.
        ensureFirstGuildObjective(player, profile);
        // Without a running session nothing is recorded.
        if (!finishIntroduction(player)) return;
        boolean skinRpEnabled = SkinRpFeature.isCreatorGuiEnabled();
        boolean skinRpValidated = !skinRpEnabled || SkinRpManager.get(player.method_5682(), player.method_5667()).hasAppearance();
        boolean prerequisitesCompleted = FirstConnectionFlow.prerequisitesCompleted(
                profile.isFirstJoinCompleted(),
                skinRpEnabled,
                skinRpValidated);
        if (!prerequisitesCompleted) {
            continueFirstConnection(player);
            return;
        }
        // Already completed: no second save.
        if (profile.isFirstIntroductionCompleted()) return;
        profile.setFirstIntroductionCompleted(true);
        // A failed save reverts the flag, so the introduction is offered again.
        if (!RpDataManager.save(player)) {
            profile.setFirstIntroductionCompleted(false);
            player.method_7353(RpText.error("Impossible d'enregistrer la fin de l'introduction. Elle sera reproposée."), false);
        }
    }

    private static boolean finishIntroduction(class_3222 player) {
        // The session is removed first, so a repeated call returns false and does nothing.
        IntroSession session = INTRO_SESSIONS.remove(player.method_5667());
        if (session == null) return false;
        try {
            RenrenixSecurity.revokeSource(player, "renrenix_rp:introduction");
        } catch (RuntimeException exception) {
            RenrenixRpMod.LOGGER.error("Impossible de revoquer les autorisations de l'introduction pour {}.",
                    player.method_7334().getName(), exception);
        }
        class_3218 world = player.method_5682().method_3847(session.world());
        // The return trip is skipped if the saved world no longer exists, but the game mode is
        // restored either way.
        if (world != null) {
            try {
                RenrenixSecurity.grantPosition(player, SecurityCapability.TELEPORT,
                        "renrenix_rp:introduction_return", world, new class_243(session.x(), session.y(), session.z()),
                        1.0, 2000L);
                player.method_14251(world, session.x(), session.y(), session.z(), session.yaw(), session.pitch());
            } catch (RuntimeException exception) {
                RenrenixRpMod.LOGGER.error("Impossible de ramener {} apres l'introduction.",
                        player.method_7334().getName(), exception);
            }
        }
        if (player.field_13974.method_14257() != session.gameMode()) {
            player.method_7336(session.gameMode());
        }
        player.method_17356(class_3417.field_14627, class_3419.field_15248, 0.65f, 1.25f);
        ObjectiveManager.ObjectiveDefinition objective = ObjectiveManager.activeFor(
                player.method_5682(), player.method_5667());
        if (objective != null) {
            sendObjective(player, objective);
        }
        return true;
    }

    /**
     * Returns how many entries were sent, and 0 when the player lacks the audit capability or the
     * channel.
     */
    public static int openAuditLogs(class_3222 player, int requestedPage, String requestedCategory, String requestedSearch) {
        if (player == null || !StaffCapabilityResolver.allows(player, StaffCapability.AUDIT_LOG)
                || !ServerPlayNetworking.canSend(player, OPEN_AUDIT_LOGS)) return 0;
        String category = requestedCategory == null ? "" : requestedCategory.trim().toLowerCase(Locale.ROOT);
        // An unknown category falls back to no filter rather than an empty result.
        if (!category.isBlank() && !StaffAuditLogger.categories().contains(category)) category = "";
        String search = requestedSearch == null ? "" : requestedSearch.trim();
        // The search matches actor or action case-insensitively. The trimmed search is echoed back
        // unlowered.
        String needle = search.toLowerCase(Locale.ROOT);
        String selectedCategory = category;
        List<StaffAuditLogger.AuditEntry> entries = StaffAuditLogger.read(player.method_5682(), 5000).stream()
                .filter(entry -> selectedCategory.isBlank() || selectedCategory.equals(entry.category()))
                .filter(entry -> needle.isBlank()
                        || entry.actor().toLowerCase(Locale.ROOT).contains(needle)
                        || entry.action().toLowerCase(Locale.ROOT).contains(needle))
                .toList();
        int pageSize = 8;
        // Pages hold 8 entries. With 17 matches there are 3 pages; a requested page of 0 becomes 1
        // and 10 becomes 3. With no matches: one page, from = to = 0, and an empty list is sent.
        int pageCount = Math.max(1, (entries.size() + pageSize - 1) / pageSize);
        int page = Math.max(1, Math.min(requestedPage, pageCount));
        int from = Math.min(entries.size(), (page - 1) * pageSize);
        int to = Math.min(entries.size(), from + pageSize);
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.writeInt(page);
        buf.writeInt(pageCount);
        buf.writeInt(entries.size());
        buf.method_10788(category, 24);
        buf.method_10788(search, 80);
        buf.method_10804(to - from);
        for (StaffAuditLogger.AuditEntry entry : entries.subList(from, to)) {
            buf.writeLong(entry.timestamp().toEpochMilli());
            buf.method_10788(entry.category(), 24);
            buf.method_10788(entry.actor(), 80);
            buf.method_10788(entry.action(), 500);
        }
        ServerPlayNetworking.send(player, OPEN_AUDIT_LOGS, buf);
        return to - from;
    }

    private static void clearAuditLogsAndRefresh(class_3222 player) {
        StaffAuditLogger.ClearResult result = StaffAuditLogger.clear(player.method_5682());
        if (result.failedFiles() > 0) {
            player.method_7353(RpText.error("Suppression incomplète : " + result.failedFiles() + " fichier(s) n'ont pas pu être supprimés."), false);
        } else {
            player.method_7353(RpText.success(result.deletedFiles() + " fichier(s) du journal d'audit Renrenix supprimé(s)."), false);
        }
        // The view is refreshed on page 1 with no filter even after a partial failure.
        openAuditLogs(player, 1, "", "");
    }

    private static void writeIntroPoint(class_2540 buf, RenrenixConfig.IntroPointCoords point) {
        // A null point still writes a full record with defaults, so the client's fixed layout
        // stays aligned. A disabled point still sends its own coordinates.
        boolean enabled = point != null && point.enabled;
        buf.writeBoolean(enabled);
        buf.method_10788(point == null || point.world == null ? "minecraft:overworld" : point.world, 128);
        buf.writeDouble(point == null ? 0 : point.x);
        buf.writeDouble(point == null ? 64 : point.y);
        buf.writeDouble(point == null ? 0 : point.z);
        buf.writeFloat(point == null ? 0 : point.yaw);
        buf.writeFloat(point == null ? 0 : point.pitch);
    }

    public static boolean sendAmbientState(class_3222 player, AmbientZoneManager.ResolvedState state) {
        if (!ServerPlayNetworking.canSend(player, AMBIENCE_STATE)) return false;
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.writeInt(state.zoneId());
        buf.writeInt(state.priority());
        buf.method_10788(state.zoneName(), 64);
        buf.method_10788(state.environment(), 16);
        buf.method_10788(state.period(), 16);
        buf.writeInt(state.fadeTicks());
        // The layer count is written before the layers so the client knows how many to read.
        buf.method_10804(state.layers().size());
        for (AmbientZoneManager.ActiveLayer layer : state.layers()) {
            buf.method_10788(layer.channel(), 24);
            buf.method_10788(layer.sound(), 128);
            buf.writeFloat(layer.volume());
        }
        ServerPlayNetworking.send(player, AMBIENCE_STATE, buf);
        return true;
    }

    /**
     * Snapshot taken when the introduction starts and used by finishIntroduction to restore the
     * game mode and position.
     */
    private record IntroSession(class_1934 gameMode, class_5321<class_1937> world, double x, double y, double z,
            float yaw, float pitch) {}

}
