package fr.renrenix.rp.network;
import fr.renrenix.rp.blocks.MagicTableBlock;
import fr.renrenix.rp.blocks.QuestBoardBlock;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.QuestManager;
import fr.renrenix.rp.data.QuestRewardService;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.items.MagicWandItem;
import fr.renrenix.rp.magic.MagicElement;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.magic.MagicSpells;
import fr.renrenix.rp.magic.MagicTier;
import fr.renrenix.rp.magic.PaladinSacredMagic;
import fr.renrenix.rp.notifications.GameplayFeedback;
import fr.renrenix.rp.notifications.GameplayNotice;
import fr.renrenix.rp.npc.NpcServiceAccess;
import fr.renrenix.rp.utils.RpText;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

public final class RenrenixPackets {
    public static final class_2960 TAB_PROFILE_STATE = new class_2960("renrenix_rp", "tab_profile_state");
    public static final class_2960 DEATH_STATE = new class_2960("renrenix_rp", "death_state");
    public static final class_2960 STAMINA_STATE = new class_2960("renrenix_rp", "stamina_state");
    private static final Map<UUID, BankContext> BANK_CONTEXTS = new HashMap<>();
    private static final Map<UUID, MagicTableContext> MAGIC_TABLE_CONTEXTS = new HashMap<>();
    private static final Map<UUID, QuestBoardContext> QUEST_BOARD_CONTEXTS = new HashMap<>();
    /**
     * Keyed weakly by server so the per-viewer state of a stopped server can be collected. Each
     * entry holds the last tab snapshot actually sent to that viewer, used to skip identical
     * resends.
     */
    private static final Map<MinecraftServer, Map<UUID, TabViewerSnapshot>> LAST_TAB_PROFILE_STATES = new WeakHashMap<>();

    private record BankContext(BankKind kind, BankSource source, int npcId, String dimension, double sourceX,
                               double sourceY, double sourceZ, class_2338 blockPos, long expiresAtNanos) {
        private static BankContext forNpc(BankKind kind, NpcManager.Npc npc, class_243 position) {
            return new BankContext(kind, BankSource.NPC, npc.id, npc.world, position.field_1352,
                    position.field_1351, position.field_1350, null, System.nanoTime() + 30_000_000_000L);
        }

        /**
         * The source point is the block centre, for example a block at 10,64,-3 gives
         * 10.5,64.5,-2.5. The quest board check expects the same centre.
         */
        private static BankContext forBlock(String dimension, class_2338 pos) {
            return new BankContext(BankKind.GUILD, BankSource.BLOCK, 0, dimension,
                    pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D,
                    pos.method_10062(), System.nanoTime() + 30_000_000_000L);
        }

        private boolean expired() {
            // Signed nanosecond comparison remains correct across System.nanoTime rollover.
            return System.nanoTime() - expiresAtNanos >= 0L;
        }
    }

    /**
     * The remaining time is clamped at zero so the client never receives a negative countdown.
     */
    public static void sendDeathState(class_3222 player, boolean active, long remainingMillis, boolean staffAccount) {
        if (ServerPlayNetworking.canSend(player, DEATH_STATE)) {
            class_2540 buf = new class_2540(Unpooled.buffer());
            buf.writeBoolean(active);
            buf.writeLong(Math.max(0L, remainingMillis));
            buf.writeBoolean(staffAccount);
            ServerPlayNetworking.send(player, DEATH_STATE, buf);
        }
    }

    public static void sendStaminaState(class_3222 player, int stamina, boolean exhausted) {
        if (ServerPlayNetworking.canSend(player, STAMINA_STATE)) {
            class_2540 buf = new class_2540(Unpooled.buffer());
            // Stamina is clamped to 0..100 before sending, so 130 is sent as 100 and -5 as 0.
            buf.writeInt(Math.max(0, Math.min(100, stamina)));
            buf.writeBoolean(exhausted);
            ServerPlayNetworking.send(player, STAMINA_STATE, buf);
        }
    }

    public static void broadcastDiscordRpcStatus(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            sendDiscordRpcStatus(player);
        }
    }

    public static void broadcastTabProfiles(MinecraftServer server) {
        List<class_3222> players = server.method_3760().method_14571();
        List<TabProfileSnapshot> profiles = new ArrayList<>(players.size());
        for (class_3222 target : players) {
            RpProfile profile = RpDataManager.get(target);
            boolean completed = profile.isFirstJoinCompleted();
            // Players who have not finished first join are sent with empty occupation, rank and
            // job and no guild card, so nothing of an unfinished character shows in the tab list.
            profiles.add(new TabProfileSnapshot(
                    target.method_5667(),
                    completed ? profile.getVisibleOccupation() : "",
                    completed ? profile.getGuildRank() : "",
                    completed ? profile.getJob() : "",
                    completed && profile.hasGuildCard()));
        }
        // The list is made immutable because it is shared by every viewer's stored snapshot and
        // later compared with equals.
        profiles = List.copyOf(profiles);
        Map<UUID, TabViewerSnapshot> viewerStates = LAST_TAB_PROFILE_STATES.computeIfAbsent(server, ignored -> new HashMap<>());
        Set<UUID> onlineViewers = new HashSet<>();
        for (class_3222 player : players) {
            onlineViewers.add(player.method_5667());
        }
        // Forgets viewers who went offline, so a player who rejoins has no stored snapshot and
        // always receives a full packet.
        viewerStates.keySet().retainAll(onlineViewers);

        for (class_3222 viewer : players) {
            if (ServerPlayNetworking.canSend(viewer, TAB_PROFILE_STATE)) {
                TabViewerSnapshot snapshot = new TabViewerSnapshot(
                        profiles,
                        MagicManager.canUseMagicWand(viewer) && (MagicManager.technicalMagicAccess(viewer) || RpDataManager.get(viewer).isFirstJoinCompleted()),
                        MagicManager.hasEtherAccess(viewer));
                // Record equality compares the profile list element by element plus both flags, so
                // an unchanged tab state sends nothing.
                if (snapshot.equals(viewerStates.get(viewer.method_5667()))) {
                    continue;
                }
                class_2540 buf = new class_2540(Unpooled.buffer());
                // The client must read these fields in this exact order. The string limits of 64,
                // 16 and 32 characters apply to occupation, rank and job.
                buf.method_10804(snapshot.profiles().size());
                for (TabProfileSnapshot target : snapshot.profiles()) {
                    buf.method_10797(target.uuid());
                    buf.method_10788(target.occupation(), 64);
                    buf.method_10788(target.rank(), 16);
                    buf.method_10788(target.job(), 32);
                    buf.writeBoolean(target.hasGuildCard());
                }
                buf.writeBoolean(snapshot.canUseMagicWand());
                buf.writeBoolean(snapshot.etherUnlocked());
                ServerPlayNetworking.send(viewer, TAB_PROFILE_STATE, buf);
                // The snapshot is stored only after a send. A viewer whose channel is not yet
                // registered keeps no state and gets a packet once it can receive one.
                viewerStates.put(viewer.method_5667(), snapshot);
            }
        }
    }

    private enum BankKind {
        PERSONAL, GUILD
    }

    private enum BankSource {
        NPC, BLOCK
    }

    private record TabProfileSnapshot(UUID uuid, String occupation, String rank, String job, boolean hasGuildCard) {
    }

    private record TabViewerSnapshot(List<TabProfileSnapshot> profiles, boolean canUseMagicWand,
                                     boolean etherUnlocked) {
    }

    /**
     * Magic Table interactions are validated against a short-lived server context. The
     * selected Renrenix Wand is normalised before every binding, infusion, affinity
     * rotation or advancement.
     */
    private static void handleMagicTableAction(class_3222 player, String action, int slot, String spellId) {
        MagicTableContext context = MAGIC_TABLE_CONTEXTS.get(player.method_5667());
        if (!isValidMagicTableContext(player, context)) {
            MAGIC_TABLE_CONTEXTS.remove(player.method_5667());
            player.method_7353(RpText.error("Ce rituel a expiré. Rapprochez-vous de la Table Magique et rouvrez-la."), false);
            return;
        }

        // A null action becomes an empty string and is rejected by the allowlist below. Case and
        // surrounding spaces are ignored.
        String cleanAction = action == null ? "" : action.trim().toLowerCase(Locale.ROOT);
        if (!"bind".equals(cleanAction) && !"infuse".equals(cleanAction) && !"element".equals(cleanAction) && !"upgrade".equals(cleanAction)) {
            player.method_7353(RpText.error("Action magique inconnue."), false);
            return;
        }

        class_1799 wand = MagicManager.heldWand(player);
        if (wand.method_7960() || !(wand.method_7909() instanceof MagicWandItem)) {
            player.method_7353(RpText.error("Tenez un Bâton d'Renrenix pour utiliser la Table Magique."), false);
            // The table is reopened even on this failure so the client screen reflects that no
            // wand is held.
            openMagicTable(player);
            return;
        }
        // Every branch below reads tier, slot or progress data from a wand that has just been
        // normalised.
        MagicWandItem.normalize(wand);

        switch (cleanAction) {
            case "bind" -> {
                MagicSpell spell = MagicSpells.get(spellId);
                // The tier is read before the spell null check. The bind only runs once the spell
                // exists, is learned, fits a slot and is allowed by the wand tier, in that order.
                MagicTier tier = MagicWandItem.getTier(wand);
                if (spell == null) {
                    player.method_7353(RpText.error("Sort inconnu."), false);
                    break;
                }
                if (!MagicManager.get(player).hasLearned(spell.id())) {
                    player.method_7353(RpText.error("Vous ne maîtrisez pas encore ce sort."), false);
                    break;
                }
                // Slots are zero-based here. The success message shows slot + 1.
                if (slot < 0 || slot >= tier.spellSlots()) {
                    player.method_7353(RpText.error("Ce bâton possède seulement " + tier.spellSlots() + " logement(s)."), false);
                    break;
                }
                if (!tier.canCast(spell.tier())) {
                    player.method_7353(RpText.error("Ce sort exige un bâton " + spell.tier().displayName() + " ou supérieur."), false);
                    break;
                }
                if (MagicManager.bindHeldWandSlot(player, slot, spell.id())) {
                    player.method_51469().method_8396(null, player.method_24515(), class_3417.field_15119, class_3419.field_15248, 0.75F, 1.25F);
                    player.method_7353(RpText.success("Logement " + (slot + 1) + " lié à " + spell.displayName() + "."), false);
                }
            }
            case "infuse" -> {
                int infused = MagicManager.infuseHeldWand(player, 40);
                if (infused <= 0) {
                    player.method_7353(RpText.error("Tenez un bâton incomplet et placez un cristal de mana dans votre sac."), false);
                    break;
                }
                player.method_51469().method_8396(null, player.method_24515(), class_3417.field_26980, class_3419.field_15248, 0.9F, 1.35F);
            }
            case "element" -> {
                // Only the 10-point threshold is checked at this point. The element change itself
                // happens in cycleHeldWandElement.
                if (MagicManager.mana(player) < 10) {
                    player.method_7353(RpText.error("Il faut 10 points de charge arcanique pour changer l'élément du bâton."), false);
                    break;
                }
                MagicElement element = MagicManager.cycleHeldWandElement(player);
                if (element == null) {
                    player.method_7353(RpText.error("Impossible de changer l'élément du bâton."), false);
                    break;
                }
                player.method_51469().method_8396(null, player.method_24515(), class_3417.field_14891, class_3419.field_15248, 0.65F, 1.4F);
                player.method_7353(RpText.success("Affinité du bâton : " + element.displayName() + "."), false);
            }
            case "upgrade" -> {
                MagicTier current = MagicWandItem.getTier(wand);
                // A tier whose next() returns itself is the highest rank.
                if (current.next() == current) {
                    player.method_7353(RpText.error("Ce bâton a déjà atteint son rang maximal."), false);
                } else if (current.progressRequired() > 0 && MagicWandItem.getProgress(wand) >= current.progressRequired()) {
                    if (MagicManager.upgradeHeldWandFromProgress(player)) {
                        // The tier is read again from the same stack after the upgrade, so the
                        // message names the new rank.
                        MagicTier next = MagicWandItem.getTier(wand);
                        player.method_51469().method_8396(null, player.method_24515(), class_3417.field_26980, class_3419.field_15248, 0.7F, 1.1F);
                        player.method_7353(RpText.success("Votre bâton passe au rang " + next.displayName() + "."), false);
                    }
                } else {
                    player.method_7353(RpText.error("Maîtrise insuffisante : " + MagicWandItem.getProgress(wand) + "/" + current.progressRequired() + "."), false);
                }
            }
            // Unreachable, because the allowlist above admits only the four handled actions.
            default -> throw new IllegalStateException("Validated magic-table action was not handled");
        }

        // Reached after every action, including failed ones that break out of the switch. Each
        // attempt extends the ritual by another 60 seconds. Early returns above do not renew it.
        MAGIC_TABLE_CONTEXTS.put(player.method_5667(), context.renew());
        openMagicTable(player);
    }

    private static boolean isValidMagicTableContext(class_3222 player, MagicTableContext context) {
        // Players for whom PaladinSacredMagic.authorized returns true are refused the table.
        if (player == null || context == null || context.expired()
                || PaladinSacredMagic.authorized(player)
                || !(player.method_37908() instanceof class_3218 world)) {
            return false;
        }
        String playerDimension = world.method_27983().method_29177().toString();
        return playerDimension.equals(context.dimension())
                && isValidMagicTableBlock(world, context.blockPos())
                && isNearMagicTable(player, world, context.blockPos());
    }

    private static boolean isValidMagicTableBlock(class_3218 world, class_2338 blockPos) {
        return world != null && blockPos != null && world.method_8320(blockPos).method_26204() instanceof MagicTableBlock;
    }

    private static boolean isNearMagicTable(class_3222 player, class_3218 world, class_2338 blockPos) {
        return player != null && player.method_37908() == world && blockPos != null
                && player.method_5649(blockPos.method_10263() + 0.5D, blockPos.method_10264() + 0.5D, blockPos.method_10260() + 0.5D) <= 64.0D;
    }

    private record MagicTableContext(String dimension, class_2338 blockPos, long expiresAtNanos) {
        private static MagicTableContext open(String dimension, class_2338 blockPos) {
            // Table contexts last 60 seconds, twice the 30 seconds used for bank and quest
            // contexts.
            return new MagicTableContext(dimension, blockPos.method_10062(), System.nanoTime() + 60_000_000_000L);
        }

        private MagicTableContext renew() {
            return open(dimension, blockPos);
        }

        private boolean expired() {
            return System.nanoTime() - expiresAtNanos >= 0L;
        }
    }

    private static void handleQuestBoardAction(class_3222 player, String action, int questId) {
        QuestBoardContext context = QUEST_BOARD_CONTEXTS.get(player.method_5667());
        // The identity check runs before the expiry check. A player without identity loses the
        // context without the expiry message.
        if (context != null && context.source() == QuestBoardSource.NPC && !NpcServiceAccess.requireIdentity(player)) {
            QUEST_BOARD_CONTEXTS.remove(player.method_5667());
            return;
        }
        if (!isValidQuestBoardContext(player, context)) {
            QUEST_BOARD_CONTEXTS.remove(player.method_5667());
            player.method_7353(RpText.error("Cette consultation a expiré. Rapprochez-vous du Tableau des Quêtes et rouvrez-le."), false);
            return;
        }
        // Unlike the magic table, quest actions are matched exactly with no trimming or case
        // folding.
        if (!"take".equals(action) && !"submit".equals(action) && !"abandon".equals(action)) {
            player.method_7353(RpText.error("Action de quête inconnue."), false);
            return;
        }
        if (questId <= 0) {
            player.method_7353(RpText.error("Contrat de quête invalide."), false);
            return;
        }

        // The finally block refreshes the board after every outcome past this point, including the
        // early returns inside.
        try {
            if (!RenrenixConfig.get(player.method_5682()).questsEnabled) {
                player.method_7353(RpText.error("Les quêtes de Guilde sont désactivées."), false);
                return;
            }
            RpProfile profile = RpDataManager.get(player);
            if (!profile.isFirstJoinCompleted()) {
                player.method_7353(RpText.error("Vous devez d'abord créer votre personnage."), false);
                return;
            }
            if (!profile.hasGuildCard()) {
                player.method_7353(RpText.error("Vous devez posséder une plaquette de guilde."), false);
                return;
            }

            QuestManager.QuestActionResult result;
            switch (action) {
                case "abandon" -> result = QuestManager.abandon(player, questId);
                case "submit" -> {
                    result = QuestManager.completeByGuild(player, player, questId, "PNJ de la Guilde");
                    if (result.success) {
                        applyNpcQuestReward(player, result);
                        // On a successful submit the reward message replaces the generic feedback
                        // below. The board is still refreshed by the finally block.
                        return;
                    }
                }
                case "take" -> result = QuestManager.take(player, questId);
                default -> throw new IllegalStateException("Quest action passed strict allowlist: " + action);
            }
            // The notice kind follows the action: take is accepted, submit is completed, and
            // anything else is abandoned.
            GameplayFeedback.result(player, result.success,
                    "take".equals(action) ? GameplayNotice.Kind.QUEST_ACCEPTED
                            : "submit".equals(action) ? GameplayNotice.Kind.QUEST_COMPLETED : GameplayNotice.Kind.QUEST_ABANDONED,
                    result.message, false);
        } finally {
            refreshQuestBoard(player);
        }
    }

    private static void refreshQuestBoard(class_3222 player) {
        // The context is checked again because the action may have changed the player's standing.
        // An invalid context is dropped silently, with no message.
        QuestBoardContext context = QUEST_BOARD_CONTEXTS.get(player.method_5667());
        if (!isValidQuestBoardContext(player, context)) {
            QUEST_BOARD_CONTEXTS.remove(player.method_5667());
            return;
        }
        NpcManager.Npc board = questBoardForContext(player, context);
        if (board == null) {
            QUEST_BOARD_CONTEXTS.remove(player.method_5667());
            return;
        }
        sendQuestBoardSnapshot(player, board);
    }

    private static boolean isValidQuestBoardContext(class_3222 player, QuestBoardContext context) {
        if (player == null || context == null || context.expired()) return false;
        String playerDimension = player.method_37908().method_27983().method_29177().toString();
        if (!playerDimension.equals(context.dimension())) return false;
        if (context.source() == QuestBoardSource.NPC) {
            // An NPC board stays valid only while the NPC is active, serves quests, is in the same
            // dimension and is still where the board was opened.
            if (!NpcServiceAccess.hasIdentity(player)) return false;
            NpcManager.Npc npc = NpcManager.get(player.method_5682(), context.npcId());
            if (npc == null || !Boolean.TRUE.equals(npc.active) || !QuestManager.isQuestNpc(npc)
                    || !context.dimension().equals(npc.world)) return false;
            class_243 position = NpcManager.livePosition(player.method_5682(), npc);
            if (position == null) return false;
            double dx = position.field_1352 - context.sourceX();
            double dy = position.field_1351 - context.sourceY();
            double dz = position.field_1350 - context.sourceZ();
            // This is a squared comparison. The NPC may have drifted at most 0.25 blocks, so the
            // squared distance is at most 0.0625.
            return dx * dx + dy * dy + dz * dz <= 0.25D * 0.25D && isNearNpc(player, npc);
        }
        if (context.source() != QuestBoardSource.BLOCK || context.blockPos() == null
                || !(player.method_37908() instanceof class_3218 world)) return false;
        class_2338 pos = context.blockPos();
        // The source coordinates must equal the block centre within 0.0001, so only a context
        // built by forBlock for this very block passes.
        return world.method_8320(pos).method_26204() instanceof QuestBoardBlock
                && Math.abs(context.sourceX() - (pos.method_10263() + 0.5D)) < 0.0001D
                && Math.abs(context.sourceY() - (pos.method_10264() + 0.5D)) < 0.0001D
                && Math.abs(context.sourceZ() - (pos.method_10260() + 0.5D)) < 0.0001D
                && isNearQuestBoardBlock(player, world, pos);
    }

    private static NpcManager.Npc questBoardForContext(class_3222 player, QuestBoardContext context) {
        return context.source() == QuestBoardSource.NPC
                ? NpcManager.get(player.method_5682(), context.npcId())
                : QuestBoardBlock.virtualQuestBoard();
    }

    private static boolean isNearQuestBoardBlock(class_3222 player, class_3218 world, class_2338 boardPos) {
        return player.method_37908() == world
                && player.method_5649(boardPos.method_10263() + 0.5D, boardPos.method_10264() + 0.5D, boardPos.method_10260() + 0.5D) <= 64.0D;
    }

    private static void applyNpcQuestReward(class_3222 player, QuestManager.QuestActionResult result) {
        QuestManager.QuestDefinition quest = result.quest;
        // Without a quest definition no reward is delivered and no message is sent.
        if (quest == null) return;
        QuestRewardService.DeliveryResult delivery = QuestRewardService.deliver(
                player, quest, quest.id, "PNJ de la Guilde");
        if (!delivery.success()) {
            player.method_7353(RpText.error(delivery.message()), false);
            return;
        }
        GameplayFeedback.send(player, GameplayNotice.Kind.QUEST_COMPLETED,
                "Quête validée : " + quest.title + " (" + delivery.rewardText() + ")");
    }

    private record QuestBoardContext(QuestBoardSource source, int npcId, String dimension, double sourceX,
                                     double sourceY, double sourceZ, class_2338 blockPos, long expiresAtNanos) {
        private static QuestBoardContext forNpc(NpcManager.Npc npc, class_243 position) {
            return new QuestBoardContext(QuestBoardSource.NPC, npc.id, npc.world, position.field_1352,
                    position.field_1351, position.field_1350, null, System.nanoTime() + 30_000_000_000L);
        }

        private static QuestBoardContext forBlock(String dimension, class_2338 pos) {
            return new QuestBoardContext(QuestBoardSource.BLOCK, 0, dimension, pos.method_10263() + 0.5D,
                    pos.method_10264() + 0.5D, pos.method_10260() + 0.5D, pos.method_10062(),
                    System.nanoTime() + 30_000_000_000L);
        }

        private boolean expired() {
            return System.nanoTime() - expiresAtNanos >= 0L;
        }
    }

    private enum QuestBoardSource {
        NPC, BLOCK
    }

    private static void handleBankAction(class_3222 player, String action, int amount) {
        BankContext context = BANK_CONTEXTS.get(player.method_5667());
        // As with quest boards, an NPC counter drops the context without the expiry message when
        // identity is missing.
        if (context != null && context.source() == BankSource.NPC && !NpcServiceAccess.requireIdentity(player)) {
            BANK_CONTEXTS.remove(player.method_5667());
            return;
        }
        if (!isValidBankContext(player, context)) {
            BANK_CONTEXTS.remove(player.method_5667());
            player.method_7353(RpText.error("Cette opération bancaire a expiré. Rouvrez le guichet ou le coffre."), false);
            return;
        }
        if (!RenrenixConfig.get(player.method_5682()).moneyEnabled) {
            player.method_7353(RpText.error("L'économie RP est désactivée."), false);
            return;
        }
        if (!"deposit".equals(action) && !"withdraw".equals(action)) {
            player.method_7353(RpText.error("Opération bancaire inconnue."), false);
            return;
        }
        // Accepted amounts range from 1 to 999999 inclusive.
        if (amount <= 0 || amount > 999999) {
            player.method_7353(RpText.error("Montant invalide."), false);
            return;
        }
        // Block contexts are always GUILD. NPC contexts carry whatever kind they were opened with.
        if (context.kind() == BankKind.GUILD) {
            handleGuildBankAction(player, action, amount);
        } else {
            handlePersonalBankAction(player, action, amount);
        }
    }
}
