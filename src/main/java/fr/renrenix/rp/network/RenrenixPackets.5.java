package fr.renrenix.rp.network;
import fr.renrenix.rp.blocks.QuestBoardBlock;
import fr.renrenix.rp.data.FactionManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.ObjectiveManager;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.QuestManager;
import fr.renrenix.rp.guild.GuildRank;
import fr.renrenix.rp.guild.GuildRescueJobs;
import fr.renrenix.rp.guild.GuildRescueNpcManager;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.jobs.forge.BlacksmithNpcManager;
import fr.renrenix.rp.npc.NpcServiceAccess;
import fr.renrenix.rp.npc.voice.BatelierNpcVoices;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.permissions.RankAccessDeniedNotifier;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpValidation;
import fr.renrenix.rp.utils.StaffAuditLogger;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Builds the payloads that open client screens. Every send is guarded by canSend, so clients
 * without the channel get a chat message instead.
 */
public final class RenrenixPackets {
    public static final class_2960 OPEN_NPC_MENU = new class_2960("renrenix_rp", "open_npc_menu");
    public static final class_2960 OPEN_GUILD_MANAGEMENT = new class_2960("renrenix_rp", "open_guild_management");
    public static final class_2960 OPEN_GUILD_PERSONNEL = new class_2960("renrenix_rp", "open_guild_personnel");
    public static final class_2960 OPEN_GUILD_RESCUE = new class_2960("renrenix_rp", "open_guild_rescue");
    public static final class_2960 OPEN_QUEST_BOARD = new class_2960("renrenix_rp", "open_quest_board");
    /**
     * One quest-board context per player UUID. Every open attempt removes the old entry first, and
     * a new one is stored only after all checks pass, so a refused attempt never leaves an earlier
     * board's context in place.
     */
    private static final Map<UUID, QuestBoardContext> QUEST_BOARD_CONTEXTS = new HashMap<>();

    private record GuildPlayerProgressionSnapshot(String rpName, int code, String job, String rank, int reputation, int requiredReputation, int validatedQuests, int requiredQuests, boolean eligible, String reviewStatus, String reviewRank, String targetRank) {
    }

    private record QuestBoardContext(QuestBoardSource source, int npcId, String dimension, double sourceX, double sourceY, double sourceZ, class_2338 blockPos, long expiresAtNanos) {
        private static QuestBoardContext forNpc(NpcManager.Npc npc, class_243 position) {
            // Deadline is 30 s ahead: 30_000_000_000 ns.
            return new QuestBoardContext(QuestBoardSource.NPC, npc.id, npc.world, position.field_1352, position.field_1351, position.field_1350, null, System.nanoTime() + 30_000_000_000L);
        }

        private static QuestBoardContext forBlock(String dimension, class_2338 pos) {
            // Adding 0.5 centres the source on the block. For example, block (10, 64, -3) gives
            // (10.5, 64.5, -2.5).
            return new QuestBoardContext(QuestBoardSource.BLOCK, 0, dimension, (double)pos.method_10263() + 0.5, (double)pos.method_10264() + 0.5, (double)pos.method_10260() + 0.5, pos.method_10062(), System.nanoTime() + 30_000_000_000L);
        }

        private boolean expired() {
            // Subtracting before comparing keeps this correct even if nanoTime wraps past
            // Long.MAX_VALUE. A context counts as expired at exactly its deadline.
            return System.nanoTime() - this.expiresAtNanos >= 0L;
        }
    }

    public static void openQuestBoard(class_3222 player, NpcManager.Npc npc) {
        if (player == null || npc == null) {
            return;
        }
        if (!NpcServiceAccess.requireIdentity(player)) {
            QUEST_BOARD_CONTEXTS.remove(player.method_5667());
            return;
        }
        QUEST_BOARD_CONTEXTS.remove(player.method_5667());
        // The NPC is looked up again by id instead of trusting the passed object, and must be
        // active, a quest NPC and nearby. An id of zero or less never matches.
        NpcManager.Npc authoritativeNpc = npc.id <= 0 ? null : NpcManager.get(player.method_5682(), npc.id);
        if (authoritativeNpc == null || !Boolean.TRUE.equals(authoritativeNpc.active) || !QuestManager.isQuestNpc(authoritativeNpc) || !RenrenixPackets.isNearNpc(player, authoritativeNpc)) {
            player.method_7353(RpText.error("Vous devez rester pr\u00e8s d'un tableau des qu\u00eates ou d'un PNJ de Guilde actif."), false);
            return;
        }
        class_243 position = NpcManager.livePosition(player.method_5682(), authoritativeNpc);
        // If there is no live position, this returns without a message. The old context was
        // already removed above.
        if (position == null) {
            return;
        }
        beginQuestBoardSession(player, authoritativeNpc, QuestBoardContext.forNpc(authoritativeNpc, position));
    }

    public static void openQuestBoard(class_3222 player, class_2338 boardPos) {
        if (player == null || boardPos == null || !(player.method_37908() instanceof class_3218)) {
            return;
        }
        class_3218 world = (class_3218)player.method_37908();
        // The context is removed before the block and distance checks, so a failed check also ends
        // any earlier session.
        QUEST_BOARD_CONTEXTS.remove(player.method_5667());
        if (!(world.method_8320(boardPos).method_26204() instanceof QuestBoardBlock) || !RenrenixPackets.isNearQuestBoardBlock(player, world, boardPos)) {
            player.method_7353(RpText.error("Vous devez rester pr\u00e8s du Tableau des Qu\u00eates."), false);
            return;
        }
        String dimension = world.method_27983().method_29177().toString();
        RenrenixPackets.beginQuestBoardSession(player, QuestBoardBlock.virtualQuestBoard(), QuestBoardContext.forBlock(dimension, boardPos));
    }

    private static void beginQuestBoardSession(class_3222 player, NpcManager.Npc board, QuestBoardContext context) {
        // An active linked job objective blocks the board before anything is completed or stored.
        ObjectiveManager.ObjectiveDefinition blockingObjective = ObjectiveManager.activeLinkedJobObjective(player);
        if (blockingObjective != null) {
            player.method_7353(RpText.warning("Le Tableau des Qu\u00eates restera scell\u00e9 tant que l'objectif \"" + blockingObjective.title + "\" ne sera pas termin\u00e9."), false);
            return;
        }
        // This objective is completed before the canSend check, so it is marked done even for
        // clients that get only the /quest fallback message.
        ObjectiveManager.completeIfActive(player, "tableau.quetes");
        if (!ServerPlayNetworking.canSend(player, OPEN_QUEST_BOARD)) {
            player.method_7353(RpText.info("Tableau des Qu\u00eates disponible avec /quest."), false);
            return;
        }
        // The context is stored only when the packet will actually be sent.
        QUEST_BOARD_CONTEXTS.put(player.method_5667(), context);
        RenrenixPackets.sendQuestBoardSnapshot(player, board);
    }

    /**
     * Write order is board name, role, quest count, then seven fields per quest. The client must
     * read them in exactly this order.
     */
    private static void sendQuestBoardSnapshot(class_3222 player, NpcManager.Npc board) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(board.name);
        buf.method_10814(board.role);
        List<QuestManager.QuestDefinition> quests = QuestManager.listActive(player.method_5682());
        buf.writeInt(quests.size());
        for (QuestManager.QuestDefinition quest : quests) {
            String status = QuestManager.playerStatus(player, quest.id);
            buf.writeInt(quest.id);
            buf.method_10814(quest.title);
            buf.method_10814(QuestManager.displayType(quest.type));
            buf.method_10814(RenrenixPackets.questBoardObjective(player, quest));
            buf.method_10814(RenrenixPackets.questBoardProof(quest));
            buf.method_10814(RenrenixPackets.questBoardReward(quest));
            buf.method_10814(status);
        }
        ServerPlayNetworking.send(player, OPEN_QUEST_BOARD, buf);
    }

    public static void openNpcMenu(class_3222 player, NpcManager.Npc npc) {
        // The silent equipment refusal is checked before the identity requirement. A true result
        // from interact means the blacksmith has already handled the click.
        if (BlacksmithNpcManager.silentEquipmentRefusal(player, npc)) {
            return;
        }
        if (!NpcServiceAccess.requireIdentity(player) || BlacksmithNpcManager.interact(player, npc)) {
            return;
        }
        if (!ServerPlayNetworking.canSend(player, OPEN_NPC_MENU)) {
            player.method_7353(RpText.info(npc.name + " : menu PNJ indisponible c\u00f4t\u00e9 client."), false);
            return;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.writeInt(npc.id);
        buf.method_10814(RenrenixPackets.npcImportantTitle(npc));
        buf.method_10814(npc.role);
        buf.method_10814(npc.job);
        // Null skin, model and pose are replaced with "", "classic" and "neutre" so the client
        // always reads a value.
        buf.method_10814(npc.skin == null ? "" : npc.skin);
        buf.method_10814(npc.model == null ? "classic" : npc.model);
        buf.method_10814(npc.pose == null ? "neutre" : npc.pose);
        buf.writeBoolean(npc.legal);
        buf.method_10814(NpcManager.dialogueFor(player, npc));
        buf.method_10814(RenrenixPackets.npcContextLine(player, npc));
        buf.method_10814(RenrenixPackets.npcBoatPrice(npc));
        buf.writeLong(RenrenixPackets.npcBoatDepartureSeconds(player, npc));
        // The voice session is started before the packet is sent so its UUID can go into the
        // buffer. The welcome call runs afterwards, even when the session is null.
        UUID voiceSession = BatelierNpcVoices.begin(player, npc);
        // No flag is written before the voice session UUID. The client can tell it is present only
        // from whether bytes remain after the departure time.
        if (voiceSession != null) {
            buf.method_10797(voiceSession);
        }
        ServerPlayNetworking.send(player, OPEN_NPC_MENU, buf);
        BatelierNpcVoices.welcome(player, npc, voiceSession);
    }

    public static void openGuildManagement(class_3222 player, NpcManager.Npc npc) {
        RenrenixPackets.openGuildManagement(player, npc, 1, 0);
    }

    public static void openGuildPersonnel(class_3222 player, NpcManager.Npc npc) {
        if (!NpcServiceAccess.requireIdentity(player)) {
            return;
        }
        if (npc == null || !"personnelguilde".equals(npc.role) || !RenrenixPackets.isNearNpc(player, npc)) {
            player.method_7353(RpText.error("Vous devez rester pr\u00e8s du PNJ du Personnel de Guilde."), false);
            return;
        }
        if (!RenrenixPermissions.canManageGuildPersonnel(player) && !RenrenixPermissions.canChangeGuildRank(player)) {
            RankAccessDeniedNotifier.notify(player);
            return;
        }
        if (!ServerPlayNetworking.canSend(player, OPEN_GUILD_PERSONNEL)) {
            player.method_7353(RpText.info("Interface du Personnel de Guilde indisponible c\u00f4t\u00e9 client."), false);
            return;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.writeInt(npc.id);
        buf.method_10814(npc.name != null && !npc.name.isBlank() ? npc.name : "Personnel de Guilde");
        ServerPlayNetworking.send(player, OPEN_GUILD_PERSONNEL, buf);
    }

    /**
     * Returns false whenever the screen was not sent, either because the NPC is no longer a rescue
     * NPC or because the client lacks the channel.
     */
    public static boolean openGuildRescue(class_3222 player, NpcManager.Npc npc, int delaySeconds) {
        if (npc == null || !GuildRescueNpcManager.isRescueNpc(player.method_5682(), npc)) {
            player.method_7353(RpText.error("Le service de secours n'est plus disponible."), false);
            return false;
        }
        if (!ServerPlayNetworking.canSend(player, OPEN_GUILD_RESCUE)) {
            player.method_7353(RpText.info("Interface de secours indisponible cote client."), false);
            return false;
        }
        class_2540 buffer = new class_2540(Unpooled.buffer());
        buffer.writeInt(npc.id);
        buffer.method_10788(npc.importantNameOr("R\u00e9ceptionneur de la Guilde d\u2019Renrenix"), 64);
        buffer.method_10788(NpcManager.dialogueFor(player, npc), 1024);
        // The delay is clamped to at least 1 second. For example, 0 or -5 is sent as 1.
        buffer.method_10804(Math.max(1, delaySeconds));
        List<String> availableJobs = GuildRescueJobs.availableJobs(player.method_5682());
        buffer.method_10804(availableJobs.size());
        for (String job : availableJobs) {
            buffer.method_10788(job, 32);
            buffer.method_10788(JobType.staffName(job), 64);
        }
        ServerPlayNetworking.send(player, OPEN_GUILD_RESCUE, buffer);
        return true;
    }

    private static void openGuildManagement(class_3222 player, NpcManager.Npc npc, int page, int selectedGuildId) {
        RenrenixPackets.openGuildManagement(player, npc, page, selectedGuildId, null);
    }

    private static void openGuildManagement(class_3222 player, NpcManager.Npc npc, int page, int selectedGuildId, GuildPlayerProgressionSnapshot playerSnapshot) {
        if (!NpcServiceAccess.requireIdentity(player)) {
            return;
        }
        if (npc == null || !"gestionguilde".equals(npc.role) || !RenrenixPackets.isNearNpc(player, npc)) {
            player.method_7353(RpText.error("Vous devez rester pr\u00e8s du cristal de gestion de Guilde."), false);
            return;
        }
        if (!RenrenixPermissions.canUseGuildManagementNpc(player)) {
            RankAccessDeniedNotifier.notify(player);
            return;
        }
        if (!ServerPlayNetworking.canSend(player, OPEN_GUILD_MANAGEMENT)) {
            player.method_7353(RpText.info("Interface de gestion de Guilde indisponible c\u00f4t\u00e9 client."), false);
            return;
        }
        List<FactionManager.Faction> factions = FactionManager.list(player.method_5682());
        // A selected guild that no longer exists falls back to 0, meaning none selected.
        if (selectedGuildId > 0 && FactionManager.get(player.method_5682(), selectedGuildId) == null) {
            selectedGuildId = 0;
        }
        String accessLabel = "Ma\u00eetre / Officier / Coordinateur / R\u00e9ception";
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.writeInt(npc.id);
        buf.method_10814(npc.name);
        buf.method_10814(accessLabel);
        // The page is clamped to 1..3. For example, 0 becomes 1 and 7 becomes 3.
        buf.writeInt(Math.max(1, Math.min(3, page)));
        buf.writeInt(selectedGuildId);
        buf.writeInt(factions.size());
        for (FactionManager.Faction faction : factions) {
            buf.writeInt(faction.id);
            buf.method_10814(faction.name);
            buf.writeInt(faction.leaderCode);
            buf.writeInt(faction.reputation);
            buf.writeInt(faction.propertyId);
            buf.writeLong(faction.bankBalance);
            buf.method_10814(FactionManager.diplomacyText(player.method_5682(), faction));
            buf.writeInt(faction.members.size());
            for (FactionManager.Member member : faction.members) {
                buf.writeInt(member.code);
                buf.method_10814(member.rank);
                buf.method_10814(member.displayName != null && !member.displayName.isBlank() ? member.displayName : "Nom RP inconnu");
            }
        }
        // Section marker 1 carries an optional progression snapshot behind a boolean presence
        // flag.
        buf.writeByte(1);
        buf.writeBoolean(playerSnapshot != null);
        if (playerSnapshot != null) {
            RenrenixPackets.writeGuildPlayerProgressionSnapshot(buf, playerSnapshot);
        }
        // Section marker 2 repeats the faction ids in the same order as the first list, each
        // paired with its property label. Factions with propertyId of zero or less get "aucune".
        buf.writeByte(2);
        buf.writeInt(factions.size());
        for (FactionManager.Faction faction : factions) {
            buf.writeInt(faction.id);
            buf.method_10788(faction.propertyId > 0 ? PropertyManager.managementLabel(player.method_5682(), faction.propertyId) : "aucune", 64);
        }
        ServerPlayNetworking.send(player, OPEN_GUILD_MANAGEMENT, buf);
    }

    private static void handleGuildManagementAction(class_3222 player, int npcId, String action, int guildId, int code, int number, String valueText) {
        if (!NpcServiceAccess.requireIdentity(player)) {
            return;
        }
        NpcManager.Npc npc = NpcManager.get(player.method_5682(), npcId);
        if (npc == null || !"gestionguilde".equals(npc.role) || !RenrenixPackets.isNearNpc(player, npc)) {
            player.method_7353(RpText.error("Vous devez rester pr\u00e8s du cristal de gestion de Guilde."), false);
            return;
        }
        if (!RenrenixPermissions.canUseGuildManagementNpc(player)) {
            RankAccessDeniedNotifier.notify(player);
            return;
        }
        // Locale.ROOT makes lowercasing independent of the server locale, so "RANK_UP" always
        // matches "rank_up". Null action or text becomes "".
        String cleanAction = action == null ? "" : action.trim().toLowerCase(Locale.ROOT);
        String cleanText = valueText == null ? "" : valueText.trim();
        // These actions need canChangeGuildRank on top of canUseGuildManagementNpc, which was
        // already checked above.
        if (("rank_up".equals(cleanAction) || "rank_down".equals(cleanAction) || "rank_hold".equals(cleanAction)) && !RenrenixPermissions.canChangeGuildRank(player)) {
            RankAccessDeniedNotifier.notify(player);
            return;
        }
        if ("player_inspect".equals(cleanAction) && !RenrenixPermissions.canChangeGuildRank(player)) {
            RankAccessDeniedNotifier.notify(player);
            return;
        }
        if ("player_reputation".equals(cleanAction) && !RenrenixPermissions.canChangeGuildRank(player)) {
            RankAccessDeniedNotifier.notify(player);
            return;
        }
        // Job, tree reset and reconversion actions need canManageGuildPersonnel instead.
        boolean guildPersonnelAction = "player_job".equals(cleanAction) || "player_tree_reset".equals(cleanAction) || "player_reconvert".equals(cleanAction);
        if (guildPersonnelAction && !RenrenixPermissions.canManageGuildPersonnel(player)) {
            RankAccessDeniedNotifier.notify(player);
            return;
        }
        if ("create_card".equals(cleanAction) && !RenrenixPermissions.canWelcomeAdventurer(player)) {
            RankAccessDeniedNotifier.notify(player);
            return;
        }
        if ("player_inspect".equals(cleanAction)) {
            GuildPlayerProgressionSnapshot snapshot = RenrenixPackets.guildPlayerProgressionSnapshot(player, code);
            if (snapshot != null) {
                // The consultation is audited only when a snapshot was found. The code is
                // zero-padded to four digits, so 42 is logged as "0042".
                StaffAuditLogger.log(player.method_5682(), "GUILDE", player.method_5477().getString(), "Consultation du dossier de progression du code " + String.format("%04d", code) + " via le cristal #" + npc.id);
            }
            RenrenixPackets.openGuildManagement(player, npc, 1, 0, snapshot);
            return;
        }
        if ("rank_hold".equals(cleanAction)) {
            GuildPlayerProgressionSnapshot snapshot = RenrenixPackets.putGuildPromotionOnHold(player, code);
            RenrenixPackets.openGuildManagement(player, npc, 1, 0, snapshot);
            return;
        }
        // Direct player actions skip the command path. They always reopen page 1 with a fresh
        // snapshot for the same code.
        if (RenrenixPackets.isDirectGuildPlayerAction(cleanAction)) {
            RenrenixPackets.handleDirectGuildPlayerAction(player, npc, cleanAction, code, cleanText);
            RenrenixPackets.openGuildManagement(player, npc, 1, 0, RenrenixPackets.guildPlayerProgressionSnapshot(player, code));
            return;
        }
        // Every case yields "" when its input is invalid, and that maps to the single error
        // message below. Reputation must be within -100..100 inclusive.
        String command = switch (cleanAction) {
            case "rank_up" -> code <= 0 || !GuildRank.isValid(cleanText) ? "" : "rankup " + code + " " + cleanText;
            case "rank_down" -> code <= 0 || !GuildRank.isValid(cleanText) ? "" : "rankdown " + code + " " + cleanText;
            case "player_reputation" -> code <= 0 || number < -100 || number > 100 ? "" : "setreputation " + code + " " + number;
            case "create_guild" -> code <= 0 || cleanText.isBlank() || !RpValidation.isCleanText(cleanText, 64) ? "" : "miniguilde create " + code + " " + cleanText;
            // Deletion needs the exact, case-sensitive text "CONFIRMER" after trimming.
            case "delete_guild" -> !RenrenixPackets.validGuildAction(player, guildId) || !"CONFIRMER".equals(cleanText) ? "" : "miniguilde delete " + guildId + " confirmer";
            case "member_add" -> !RenrenixPackets.validGuildAction(player, guildId) || code <= 0 || !RenrenixPackets.validFactionRank(cleanText) ? "" : "miniguilde member add " + guildId + " " + code + " " + cleanText;
            case "member_remove" -> !RenrenixPackets.validGuildAction(player, guildId) || code <= 0 ? "" : "miniguilde member remove " + guildId + " " + code;
            case "member_rank" -> !RenrenixPackets.validGuildAction(player, guildId) || code <= 0 || !RenrenixPackets.validFactionRank(cleanText) ? "" : "miniguilde rank " + guildId + " " + code + " " + cleanText;
            case "guild_reputation" -> !RenrenixPackets.validGuildAction(player, guildId) || number < -100 || number > 100 ? "" : "miniguilde reputation " + guildId + " " + number;
            case "guild_property" -> !RenrenixPackets.validGuildAction(player, guildId) || number < 0 ? "" : "miniguilde propriete " + guildId + " " + number;
            case "bank_deposit" -> !RenrenixPackets.validGuildAction(player, guildId) || number <= 0 ? "" : "miniguilde bank " + guildId + " deposit " + number;
            case "bank_withdraw" -> !RenrenixPackets.validGuildAction(player, guildId) || number <= 0 ? "" : "miniguilde bank " + guildId + " withdraw " + number;
            case "diplomacy_request" -> !RenrenixPackets.validDiplomacyAction(player, guildId, number) ? "" : "miniguilde diplomatie " + guildId + " demande " + number;
            case "diplomacy_accept" -> !RenrenixPackets.validDiplomacyAction(player, guildId, number) ? "" : "miniguilde diplomatie " + guildId + " accepter " + number;
            case "diplomacy_rival" -> !RenrenixPackets.validDiplomacyAction(player, guildId, number) ? "" : "miniguilde diplomatie " + guildId + " rivalite " + number;
            case "diplomacy_neutral" -> !RenrenixPackets.validDiplomacyAction(player, guildId, number) ? "" : "miniguilde diplomatie " + guildId + " neutre " + number;
            default -> "";
        };
        // Unknown actions also reach this point through the default branch.
        if (command.isBlank()) {
            player.method_7353(RpText.error("Action de gestion invalide ou incompl\u00e8te."), false);
            return;
        }
        player.method_5682().method_3734().method_44252(player.method_5671(), command);
        // Page 2: guild creation/deletion, page 1: player rank/reputation, page 3: everything else
        int nextPage = cleanAction.equals("create_guild") || cleanAction.equals("delete_guild") ? 2 : (cleanAction.startsWith("rank_") || cleanAction.equals("player_reputation") ? 1 : 3);
        // A snapshot is rebuilt only for page 1, the page showing player rank and reputation.
        GuildPlayerProgressionSnapshot snapshot = nextPage == 1 ? RenrenixPackets.guildPlayerProgressionSnapshot(player, code) : null;
        // After a deletion the selection is reset to 0, since that guild id no longer exists.
        RenrenixPackets.openGuildManagement(player, npc, nextPage, cleanAction.equals("delete_guild") ? 0 : guildId, snapshot);
    }

}
