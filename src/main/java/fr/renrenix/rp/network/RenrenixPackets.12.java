package fr.renrenix.rp.network;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.InnRoomManager;
import fr.renrenix.rp.data.JusticeManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.QuestManager;
import fr.renrenix.rp.documents.DocumentProvenance;
import fr.renrenix.rp.items.RpDocumentItem;
import fr.renrenix.rp.notifications.GameplayFeedback;
import fr.renrenix.rp.notifications.GameplayNotice;
import fr.renrenix.rp.npc.NpcServiceAccess;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpValidation;
import fr.renrenix.rp.utils.StaffAuditLogger;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.class_1799;
import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_5321;

/**
 * Each BankContext and QuestBoardContext lasts 30 seconds and each MagicTableContext 60 seconds.
 * expired() compares by subtracting from System.nanoTime(), which stays correct even if the nano
 * counter wraps, where comparing the two values directly would not.
 */
public final class RenrenixPackets {

    /**
     * Checks run cheapest first: identity, config, action name, room, then innkeeper role and
     * distance. The audit line is only written when rent or renew reports success.
     */
    private static void handleInnAction(class_3222 player, String action, int roomId) {
        if (!NpcServiceAccess.requireIdentity(player)) return;
        RenrenixConfig config = RenrenixConfig.get(player.method_5682());
        if (!config.moneyEnabled || !config.npcsEnabled) {
            player.method_7353(RpText.error("L'auberge RP est d\u00e9sactiv\u00e9e."), false);
            return;
        }
        if (!"rent".equals(action) && !"renew".equals(action)) {
            player.method_7353(RpText.error("Action d'auberge inconnue."), false);
            return;
        }
        InnRoomManager.Room room = InnRoomManager.get(player.method_5682(), roomId);
        if (room == null) {
            player.method_7353(RpText.error("Chambre introuvable."), false);
            return;
        }
        NpcManager.Npc npc = NpcManager.get(player.method_5682(), room.npcId);
        // The room's own NPC must have the "auberge" role and stand within 8 blocks, so a room
        // can't be rented from afar or through another NPC.
        if (npc == null || !"auberge".equals(npc.role) || !isNearNpc(player, npc)) {
            player.method_7353(RpText.error("Vous devez rester pr\u00e8s de l'aubergiste."), false);
            return;
        }
        boolean ok = "renew".equals(action) ? InnRoomManager.renew(player, roomId) : InnRoomManager.rent(player, roomId);
        if (ok) {
            StaffAuditLogger.log(player.method_5682(), "economie", auditActor(player), ("renew".equals(action) ? "renouvellement" : "location") + " chambre d'auberge #" + room.id + " \u2022 " + room.name + " \u2022 " + room.priceText());
        }
    }

    private static void handleDocumentScribeAction(class_3222 player, int npcId, String action, String type, String title, String content) {
        if (!NpcServiceAccess.requireIdentity(player)) return;
        RenrenixConfig config = RenrenixConfig.get(player.method_5682());
        if (!config.documentsEnabled || !config.npcsEnabled) {
            player.method_7353(RpText.error("Les Documents RP sont d\u00e9sactiv\u00e9s."), false);
            return;
        }
        NpcManager.Npc npc = NpcManager.get(player.method_5682(), npcId);
        // A scribe is accepted by either its role or its job.
        if (npc == null || (!"scribe".equals(npc.role) && !"scribe".equals(npc.job)) || !isNearNpc(player, npc)) {
            player.method_7353(RpText.error("Vous devez rester pr\u00e8s du scribe."), false);
            return;
        }
        // A null action falls through to document creation. Any other unknown value also creates a
        // document, provided the type is valid.
        String cleanAction = action == null ? "create" : action.trim().toLowerCase(Locale.ROOT);
        if ("sign".equals(cleanAction)) {
            String signature = RpValidation.trim(title, 64);
            // A blank signature falls back to the player's RP name. That name still has to pass
            // the 64-char clean-text check.
            if (signature.isBlank()) signature = DocumentProvenance.rpName(player);
            if (!RpValidation.isCleanText(signature, 64)) {
                player.method_7353(RpText.error("Signature invalide ou trop longue."), false);
                return;
            }
            if (!RpDocumentItem.sign(player.method_6047(), signature, player)) {
                player.method_7353(RpText.error("Tenez un Document RP dans votre main."), false);
                return;
            }
            GameplayFeedback.send(player, GameplayNotice.Kind.DOCUMENT, "Document sign\u00e9 par le scribe.");
            return;
        }
        if ("seal".equals(cleanAction)) {
            // Rank is checked before the seal text, so a player without the right rank gets the
            // rank error first.
            if (!canSealDocument(player)) {
                player.method_7353(RpText.error("Seuls les hauts grades de la Guilde peuvent apposer un sceau."), false);
                return;
            }
            String seal = RpValidation.trim(title, 64);
            // A blank seal text falls back to the Guild's name.
            if (seal.isBlank()) seal = "Guilde d'Renrenix";
            if (!RpValidation.isCleanText(seal, 64)) {
                player.method_7353(RpText.error("Sceau invalide ou trop long."), false);
                return;
            }
            if (!RpDocumentItem.seal(player.method_6047(), seal, player)) {
                player.method_7353(RpText.error("Tenez un Document RP dans votre main."), false);
                return;
            }
            GameplayFeedback.send(player, GameplayNotice.Kind.DOCUMENT, "Sceau appos\u00e9 par le scribe.");
            return;
        }
        String cleanType = RpDocumentItem.normalizeDocumentType(type);
        if (!isValidDocumentType(cleanType)) {
            player.method_7353(RpText.error("Type de document invalide."), false);
            return;
        }
        // Title and content are cut to 48 and 512 chars, then checked against the same limits.
        // Validation sees exactly what goes into the item.
        String cleanTitle = RpValidation.trim(title, 48);
        String cleanContent = RpValidation.trim(content, 512);
        if (!RpValidation.isCleanText(cleanTitle, 48)) {
            player.method_7353(RpText.error("Titre invalide ou trop long."), false);
            return;
        }
        if (!RpValidation.isCleanText(cleanContent, 512)) {
            player.method_7353(RpText.error("Contenu invalide ou trop long."), false);
            return;
        }
        class_1799 stack = RpDocumentItem.create(cleanType, cleanTitle, cleanContent, player);
        giveOrDrop(player, stack);
        GameplayFeedback.send(player, GameplayNotice.Kind.DOCUMENT, RpDocumentItem.displayType(cleanType) + " cr\u00e9\u00e9 par le scribe.");
    }

    private static boolean canSealDocument(class_3222 player) {
        return RenrenixPermissions.canSealOfficialDocument(player);
    }

    private static boolean isValidDocumentType(String type) {
        return DocumentReadTypeResolver.isSupported(type);
    }

    private static String mergeDocumentLines(String current, String legacy) {
        return DocumentProvenance.mergeMirror(current, legacy);
    }
    /**
     * Matches whole lines only, trimmed and ignoring case. Null or blank text never matches.
     */
    private static boolean containsDocumentLine(String current, String value) {
        if (current == null || current.isBlank()) return false;
        for (String line : current.split("\n")) {
            if (line.trim().equalsIgnoreCase(value)) return true;
        }
        return false;
    }
    /**
     * The finalized copy is what the player receives. If inserting it with method_7394 returns
     * false, that same stack goes to method_7328 instead, so it is never lost.
     */
    private static void giveOrDrop(class_3222 player, class_1799 stack) {
        stack = RpDocumentItem.finalizedCopy(stack);
        if (!player.method_31548().method_7394(stack)) player.method_7328(stack, false);
    }

    private static boolean isAllowedPropertyMenuAction(String action) {
        return "add".equals(action)
                || "remove".equals(action)
                || "open_chest".equals(action)
                || "deposit".equals(action)
                || "withdraw".equals(action)
                || "guild_add".equals(action)
                || "guild_remove".equals(action)
                || "diplomacy_request".equals(action)
                || "diplomacy_accept".equals(action)
                || "diplomacy_rival".equals(action)
                || "diplomacy_neutral".equals(action);
    }

    /**
     * Gives the menu page (0 to 3) for each action, or -1 for anything else. Keep it in step with
     * isAllowedPropertyMenuAction, so that every allowed action maps to a page.
     */
    private static int propertyMenuActionPage(String action) {
        return switch (action) {
            case "add", "remove" -> 0;
            case "open_chest", "deposit", "withdraw" -> 1;
            case "guild_add", "guild_remove" -> 2;
            case "diplomacy_request", "diplomacy_accept", "diplomacy_rival", "diplomacy_neutral" -> 3;
            default -> -1;
        };
    }

    /**
     * The link is checked both ways: the property must name this NPC, and the NPC must resolve
     * back to the same property id. A npcId of 0 or below means no NPC. A null active flag counts
     * as inactive.
     */
    private static boolean isNearActivePropertyNpc(class_3222 player, PropertyManager.Property property) {
        if (property == null || property.npcId <= 0) return false;
        NpcManager.Npc npc = NpcManager.get(player.method_5682(), property.npcId);
        PropertyManager.Property linkedProperty = npc == null ? null : PropertyManager.findByNpc(npc.id, player.method_5682());
        return npc != null
                && linkedProperty != null
                && linkedProperty.id == property.id
                && "propriete".equals(npc.role)
                && Boolean.TRUE.equals(npc.active)
                && isNearNpc(player, npc);
    }

    /**
     * Every "near an NPC" rule in this class uses an 8-block radius.
     */
    private static boolean isNearNpc(class_3222 player, NpcManager.Npc npc) {
        return NpcManager.isNear(player, npc, 8.0D);
    }

    private static String questRewardText(QuestManager.QuestDefinition quest) {
        return QuestManager.rewardText(quest);
    }

    private static String questBoardObjective(class_3222 player, QuestManager.QuestDefinition quest) {
        String objective = QuestManager.objectiveTextFor(player, quest);
        if (quest.steps != null && !quest.steps.isEmpty()) {
            // If the player has no accepted entry for this quest, the board shows step 0.
            int stepIndex = 0;
            for (QuestManager.PlayerQuest pq : QuestManager.listPlayer(player)) {
                if (pq.questId != quest.id || !"accepted".equals(pq.status)) continue;
                // Only the first accepted entry for this quest counts. Its step is clamped to the
                // range 0 to size-1, so with 3 steps an index of -2 shows step 0. An index of 3 or
                // more returns the "all steps done" text on the next line.
                stepIndex = Math.max(0, Math.min(pq.stepIndex, quest.steps.size() - 1));
                if (pq.stepIndex >= quest.steps.size()) return "\u00c9tapes termin\u00e9es. Remettez la qu\u00eate \u00e0 la Guilde.";
                break;
            }
            objective = QuestManager.displayStep(quest.steps.get(stepIndex));
        }
        return compactBoardText(objective, 82);
    }

    private static String questBoardProof(QuestManager.QuestDefinition quest) {
        // Long proof item names are shortened before the 72-char cut, so the names still fit on
        // the board.
        return compactBoardText(QuestManager.proofRequirement(quest)
                .replace("Chair putr\u00e9fi\u00e9e de zombie", "Chair de zombie")
                .replace("Os ancien de squelette", "Os de squelette")
                .replace("Soie sombre d'araign\u00e9e", "Soie d'araign\u00e9e")
                .replace("Preuve de boss de donjon", "Preuve de boss"), 72);
    }

    private static String questBoardReward(QuestManager.QuestDefinition quest) {
        // Only the coin type "or" shows as PO. Every other type, including unknown ones, shows as
        // PA.
        String coin = "or".equals(MoneyManager.normalizeCoinType(quest.rewardCoinType)) ? "PO" : "PA";
        return "R\u00e9comp. : " + signed(quest.reputationReward) + " r\u00e9p., " + quest.rewardCoinAmount + " " + coin + " | Acc\u00e8s "
                + QuestManager.requirementText(quest).replace("Rang ", "").replace(", r\u00e9putation ", "/");
    }

    private static String compactBoardText(String value, int max) {
        String clean = value == null ? "" : value.replaceAll("\\s+", " ").trim();
        // Whitespace runs become single spaces before the length check. With max 72, a 100-char
        // text keeps 69 chars plus "...". When max is 3 or less, one char plus "..." is kept, so
        // the result can be longer than max.
        return clean.length() <= max ? clean : clean.substring(0, Math.max(1, max - 3)) + "...";
    }

    private static String formatJusticeRecord(JusticeManager.CriminalRecord record) {
        // The code is zero-padded to four digits, so 42 prints as "0042". Codes above 9999 print
        // in full.
        return "Code " + String.format("%04d", record.playerCode)
                + " - " + record.playerName
                + " - " + record.judicialSignal()
                + " - " + justiceAmountText(record)
                + " - " + justiceReasonText(record);
    }

    /**
     * Only one amount is shown, in priority order: bounty, then pending fines, then fines already
     * paid.
     */
    private static String justiceAmountText(JusticeManager.CriminalRecord record) {
        if (record.bounty > 0) return "Prime " + MoneyManager.describeCoins(record.bounty, record.bountyCoinType);
        if (record.pendingFines > 0) return "Amende due " + MoneyManager.describeValue(record.pendingFines);
        if (record.paidFines > 0) return "Amendes r\u00e9gl\u00e9es " + MoneyManager.describeValue(record.paidFines);
        return "Aucune somme active";
    }

    /**
     * The first matching state wins. An active wanted notice hides a running jail time.
     */
    private static String justiceStatusText(JusticeManager.CriminalRecord record) {
        if (record.wanted) return "Avis de recherche actif";
        if (record.captured) return "Capture signal\u00e9e";
        if (record.jailedUntil > System.currentTimeMillis()) return "D\u00e9tenu en prison";
        if (!record.sentence.isBlank()) return "Peine enregistr\u00e9e";
        if (record.pendingFines > 0) return "Amende en attente";
        if (record.violentActs > 0) return record.violentActs + " acte(s) violent(s)";
        if (record.illegalTrades > 0) return record.illegalTrades + " commerce(s) ill\u00e9gal(aux)";
        if (record.trials > 0) return record.trials + " proc\u00e8s connu(s)";
        return "Trace judiciaire";
    }

    private static String justiceReasonText(JusticeManager.CriminalRecord record) {
        if (record.wantedReason != null && !record.wantedReason.isBlank()) return record.wantedReason;
        if (record.lastTrial != null && !record.lastTrial.isBlank()) return "Proc\u00e8s : " + record.lastTrial;
        if (record.sentence != null && !record.sentence.isBlank()) return "Peine : " + record.sentence;
        if (record.lastConfiscation != null && !record.lastConfiscation.isBlank()) return "Confiscation : " + record.lastConfiscation;
        if (record.pendingFines > 0) return "Amende non r\u00e9gl\u00e9e.";
        if (record.illegalTrades > 0) return "Commerce ill\u00e9gal signal\u00e9.";
        if (record.violentActs > 0) return "Violence signal\u00e9e.";
        return "Aucune note publique.";
    }

    /**
     * A capture location takes precedence. After jailedUntil has passed, no place is given.
     */
    private static String justiceLocationText(JusticeManager.CriminalRecord record) {
        if (record.captured && record.captureLocation != null && !record.captureLocation.isBlank()) return record.captureLocation;
        if (record.jailedUntil <= System.currentTimeMillis()) return "Non pr\u00e9cis\u00e9";
        return record.releaseLocation == null || record.releaseLocation.isBlank() ? "Prison d\u00e9finie" : record.releaseLocation;
    }

    /**
     * Only positive values get a sign: 5 gives "+5", 0 gives "0", and -3 gives "-3".
     */
    private static String signed(int value) {
        return value > 0 ? "+" + value : String.valueOf(value);
    }
    private enum BankKind { PERSONAL, GUILD }
    private enum BankSource { NPC, BLOCK }
    private record BankContext(BankKind kind, BankSource source, int npcId, String dimension, double sourceX, double sourceY, double sourceZ, class_2338 blockPos, long expiresAtNanos) {
        private static BankContext forNpc(BankKind kind, NpcManager.Npc npc, class_243 pos) { return new BankContext(kind, BankSource.NPC, npc.id, npc.world, pos.field_1352, pos.field_1351, pos.field_1350, null, System.nanoTime() + 30_000_000_000L); }
        /**
         * A block source is always a guild bank with npcId 0, centred on the block (x + 0.5 etc.).
         * An NPC source has a null blockPos and uses the position passed in.
         */
        private static BankContext forBlock(String dimension, class_2338 pos) { return new BankContext(BankKind.GUILD, BankSource.BLOCK, 0, dimension, pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D, pos.method_10062(), System.nanoTime() + 30_000_000_000L); }
        private boolean expired() { return System.nanoTime() - expiresAtNanos >= 0L; }
    }
    private record GuildPlayerProgressionSnapshot(String rpName, int code, String job, String rank, int reputation, int requiredReputation, int validatedQuests, int requiredQuests, boolean eligible, String reviewStatus, String reviewRank, String targetRank) {}
    private record IntroSession(class_1934 gameMode, class_5321<class_1937> world, double x, double y, double z, float yaw, float pitch) {}
    private record MagicTableContext(String dimension, class_2338 blockPos, long expiresAtNanos) {
        /**
         * renew() keeps the dimension and block and starts a new 60-second window from now.
         */
        private static MagicTableContext open(String dimension, class_2338 blockPos) { return new MagicTableContext(dimension, blockPos.method_10062(), System.nanoTime() + 60_000_000_000L); }
        private MagicTableContext renew() { return open(dimension, blockPos); }
        private boolean expired() { return System.nanoTime() - expiresAtNanos >= 0L; }
    }
    private enum QuestBoardSource { NPC, BLOCK }
    private record QuestBoardContext(QuestBoardSource source, int npcId, String dimension, double sourceX, double sourceY, double sourceZ, class_2338 blockPos, long expiresAtNanos) {
        private static QuestBoardContext forNpc(NpcManager.Npc npc, class_243 pos) { return new QuestBoardContext(QuestBoardSource.NPC, npc.id, npc.world, pos.field_1352, pos.field_1351, pos.field_1350, null, System.nanoTime() + 30_000_000_000L); }
        private static QuestBoardContext forBlock(String dimension, class_2338 pos) { return new QuestBoardContext(QuestBoardSource.BLOCK, 0, dimension, pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D, pos.method_10062(), System.nanoTime() + 30_000_000_000L); }
        private boolean expired() { return System.nanoTime() - expiresAtNanos >= 0L; }
    }
    private record TabProfileSnapshot(UUID uuid, String occupation, String rank, String job, boolean hasGuildCard) {}
    private record TabViewerSnapshot(List<TabProfileSnapshot> profiles, boolean canUseMagicWand, boolean etherUnlocked) {}
}
