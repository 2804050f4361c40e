package fr.renrenix.rp.network;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.permissions.RankAccessDeniedNotifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/*
 * Packet identifiers, the short-lived context records for bank, magic table and quest board
 * interactions, the introduction session state, and the server-side cleanup and tick
 * logic for those pieces.
 */
public final class RenrenixPackets {
    private static final int GUILD_MANAGEMENT_DOSSIER_PROTOCOL = 1;

    /**
     * Every channel id lives in the renrenix_rp namespace; client and server must use the same
     * path string, so renaming one breaks that channel for peers still using the old name.
     */
    public static final class_2960 OPEN_CREATION = new class_2960("renrenix_rp", "open_creation");
    public static final class_2960 SUBMIT_CHARACTER = new class_2960("renrenix_rp", "submit_character");
    public static final class_2960 CHARACTER_CREATION_RESULT = new class_2960("renrenix_rp", "character_creation_result");
    public static final class_2960 OPEN_INTRO = new class_2960("renrenix_rp", "open_intro");
    public static final class_2960 INTRO_STAGE = new class_2960("renrenix_rp", "intro_stage");
    public static final class_2960 INTRO_FINISH = new class_2960("renrenix_rp", "intro_finish");
    public static final class_2960 OBJECTIVE_STATE = new class_2960("renrenix_rp", "objective_state");
    public static final class_2960 OPEN_AUDIT_LOGS = new class_2960("renrenix_rp", "open_audit_logs");
    public static final class_2960 AUDIT_LOG_ACTION = new class_2960("renrenix_rp", "audit_log_action");
    public static final class_2960 AUDIT_LOG_CLEAR = new class_2960("renrenix_rp", "audit_log_clear");
    public static final class_2960 OPEN_PROFILE = new class_2960("renrenix_rp", "open_profile");
    public static final class_2960 REQUEST_PAUSE_PROFILE =
        new class_2960("renrenix_rp", "request_pause_profile");
    public static final class_2960 PAUSE_PROFILE_DATA =
        new class_2960("renrenix_rp", "pause_profile_data");
    public static final class_2960 REQUEST_SKILL_TREE =
        new class_2960("renrenix_rp", "request_skill_tree");
    public static final class_2960 OPEN_SKILL_TREE =
        new class_2960("renrenix_rp", "open_skill_tree");
    public static final class_2960 SKILL_TREE_ACTION =
        new class_2960("renrenix_rp", "skill_tree_action");
    public static final class_2960 OPEN_STAFF_HUB = new class_2960("renrenix_rp", "open_staff_hub");
    public static final class_2960 OPEN_PLAYER_GUIDE = new class_2960("renrenix_rp", "open_player_guide");
    public static final class_2960 OPEN_NPC_MENU = new class_2960("renrenix_rp", "open_npc_menu");
    public static final class_2960 NPC_MENU_ACTION = new class_2960("renrenix_rp", "npc_menu_action");
    public static final class_2960 OPEN_GUILD_MANAGEMENT = new class_2960("renrenix_rp", "open_guild_management");
    public static final class_2960 GUILD_MANAGEMENT_ACTION = new class_2960("renrenix_rp", "guild_management_action");
    public static final class_2960 OPEN_GUILD_PERSONNEL = new class_2960("renrenix_rp", "open_guild_personnel");
    public static final class_2960 GUILD_PERSONNEL_ACTION = new class_2960("renrenix_rp", "guild_personnel_action");
    public static final class_2960 OPEN_GUILD_RESCUE = new class_2960("renrenix_rp", "open_guild_rescue");
    public static final class_2960 GUILD_RESCUE_ACTION = new class_2960("renrenix_rp", "guild_rescue_action");
    public static final class_2960 OPEN_JOB_ADMIN = new class_2960("renrenix_rp", "open_job_admin");
    public static final class_2960 JOB_ADMIN_ACTION = new class_2960("renrenix_rp", "job_admin_action");
    public static final class_2960 OPEN_QUEST_BOARD = new class_2960("renrenix_rp", "open_quest_board");
    public static final class_2960 QUEST_BOARD_ACTION = new class_2960("renrenix_rp", "quest_board_action");
    public static final class_2960 OPEN_BANK_MENU = new class_2960("renrenix_rp", "open_bank_menu");
    public static final class_2960 BANK_ACTION = new class_2960("renrenix_rp", "bank_action");
    public static final class_2960 OPEN_MERCHANT_MENU = new class_2960("renrenix_rp", "open_merchant_menu");
    public static final class_2960 MERCHANT_ACTION = new class_2960("renrenix_rp", "merchant_action");
    public static final class_2960 OPEN_PLAYER_SHOP =
        new class_2960("renrenix_rp", "open_player_shop");
    public static final class_2960 PLAYER_SHOP_ACTION =
        new class_2960("renrenix_rp", "player_shop_action");
    public static final class_2960 OPEN_INN_MENU =
        new class_2960("renrenix_rp", "open_inn_menu");
    public static final class_2960 INN_ACTION =
        new class_2960("renrenix_rp", "inn_action");
    public static final class_2960 OPEN_JUSTICE_BOARD =
        new class_2960("renrenix_rp", "open_justice_board");
    public static final class_2960 OPEN_DOCUMENT_SCRIBE = new class_2960("renrenix_rp", "open_document_scribe");
    public static final class_2960 DOCUMENT_SCRIBE_ACTION = new class_2960("renrenix_rp", "document_scribe_action");
    public static final class_2960 OPEN_DOCUMENT_READ = new class_2960("renrenix_rp", "open_document_read");
    public static final class_2960 OPEN_CALENDAR_MENU = new class_2960("renrenix_rp", "open_calendar_menu");
    public static final class_2960 OPEN_PROPERTY_SALE =
        new class_2960("renrenix_rp", "open_property_sale");
    public static final class_2960 PROPERTY_SALE_ACTION =
        new class_2960("renrenix_rp", "property_sale_action");
    public static final class_2960 OPEN_PROPERTY_MENU =
        new class_2960("renrenix_rp", "open_property_menu");
    public static final class_2960 PROPERTY_MENU_ACTION =
        new class_2960("renrenix_rp", "property_menu_action");
    public static final class_2960 DISCORD_RPC_STATUS = new class_2960("renrenix_rp", "discord_rpc_status");
    public static final class_2960 AMBIENCE_STATE = new class_2960("renrenix_rp", "ambience_state");
    public static final class_2960 TAB_PROFILE_STATE = new class_2960("renrenix_rp", "tab_profile_state");
    public static final class_2960 BUNTING_SYNC = new class_2960("renrenix_rp", "bunting_sync");
    public static final class_2960 FIXED_LIGHT_SYNC =
        new class_2960("renrenix_rp", "fixed_light_sync");
    public static final class_2960 DECORATIVE_PORTAL_SYNC =
        new class_2960("renrenix_rp", "decorative_portal_sync");
    public static final class_2960 RAYON_RENDER_SYNC =
        new class_2960("renrenix_rp", "rayon_render_sync");
    public static final class_2960 DISCREET_RAY_RENDER_SYNC =
        new class_2960("renrenix_rp", "discreet_ray_render_sync");
    public static final class_2960 BIOME_RENDER_REFRESH =
        new class_2960("renrenix_rp", "biome_render_refresh");
    public static final class_2960 BOUNDARY_WALL_EFFECT =
        new class_2960("renrenix_rp", "boundary_wall_effect");
    public static final class_2960 HELPOP_TICKET_SYNC = new class_2960("renrenix_rp", "helpop_ticket_sync");
    public static final class_2960 HELPOP_TICKET_ACTION = new class_2960("renrenix_rp", "helpop_ticket_action");
    public static final class_2960 DEATH_STATE = new class_2960("renrenix_rp", "death_state");
    public static final class_2960 DEATH_LEAVE = new class_2960("renrenix_rp", "death_leave");
    public static final class_2960 DEATH_SELF_REVIVE =
        new class_2960("renrenix_rp", "death_self_revive");
    public static final class_2960 STAMINA_STATE =
        new class_2960("renrenix_rp", "stamina_state");
    public static final class_2960 OPEN_MAGIC_TABLE =
        new class_2960("renrenix_rp", "open_magic_table");
    public static final class_2960 MAGIC_TABLE_ACTION =
        new class_2960("renrenix_rp", "magic_table_action");
    public static final class_2960 BOAT_CINEMATIC_START =
        new class_2960("renrenix_rp", "boat_cinematic_start");
    public static final class_2960 BOAT_CINEMATIC_STOP =
        new class_2960("renrenix_rp", "boat_cinematic_stop");
    public static final class_2960 OFFICIAL_SERVER_CHALLENGE =
        new class_2960("renrenix_rp", "official_server_challenge");
    public static final class_2960 OFFICIAL_SERVER_PROOF =
        new class_2960("renrenix_rp", "official_server_proof");
    public static final class_2960 OFFICIAL_SERVER_ACK =
        new class_2960("renrenix_rp", "official_server_ack");
    public static final class_2960 RESOURCE_PACK_ACCESS =
        new class_2960("renrenix_rp", "resource_pack_access");
    private static final int RPC_MAX_PLAYERS = 150;
    private static final String INTRO_SECURITY_SOURCE = "renrenix_rp:introduction";
    /**
     * 10 * 60 * 1000 = 600,000 ms, ten minutes.
     */
    private static final long INTRO_SECURITY_GRANT_MILLIS = 10 * 60 * 1000L;
    /**
     * At 20 ticks per second, 20 * 60 = 1200 ticks, or one refresh pass per minute.
     */
    private static final int INTRO_SECURITY_REFRESH_TICKS = 20 * 60;
    /**
     * 30 seconds in nanoseconds, 30,000,000,000, for comparison against System.nanoTime().
     */
    private static final long BANK_CONTEXT_TTL_NANOS = 30L * 1_000_000_000L;
    /**
     * Squared distance, so the limit is sqrt(64) = 8 blocks; comparing squares avoids a square
     * root.
     */
    private static final double BANK_CONTEXT_RANGE_SQUARED = 64.0D;
    /**
     * Squared tolerance of 0.25 blocks, since 0.25 * 0.25 = 0.0625.
     */
    private static final double BANK_NPC_ORIGIN_TOLERANCE_SQUARED = 0.0625D;
    private static final Map<UUID, BankContext> BANK_CONTEXTS = new HashMap<>();
    private static final long MAGIC_TABLE_CONTEXT_TTL_NANOS = 60L * 1_000_000_000L;
    private static final double MAGIC_TABLE_CONTEXT_RANGE_SQUARED = 64.0D;
    private static final Map<UUID, MagicTableContext> MAGIC_TABLE_CONTEXTS = new HashMap<>();
    private static final long QUEST_BOARD_CONTEXT_TTL_NANOS = 30L * 1_000_000_000L;
    private static final double QUEST_BOARD_CONTEXT_RANGE_SQUARED = 64.0D;
    private static final double QUEST_BOARD_NPC_ORIGIN_TOLERANCE_SQUARED = 0.0625D;
    private static final Map<UUID, QuestBoardContext> QUEST_BOARD_CONTEXTS = new HashMap<>();
    private static final Map<UUID, IntroSession> INTRO_SESSIONS = new HashMap<>();
    /**
     * Weak keys let a stopped server's whole entry be dropped once nothing else references it; the
     * inner map holds one snapshot per viewer UUID.
     */
    private static final Map<MinecraftServer, Map<UUID, TabViewerSnapshot>> LAST_TAB_PROFILE_STATES = new WeakHashMap<>();
    /**
     * Counts ticks toward the next refresh and is only meaningful while introduction sessions
     * exist.
     */
    private static int introSecurityRefreshTicker;

    private RenrenixPackets() {
    }

    /**
     * Drops every per-player record on the server side, then ends any running introduction for
     * this player.
     */
    public static void clearPlayerContext(class_3222 player) {
        BANK_CONTEXTS.remove(player.method_5667());
        MAGIC_TABLE_CONTEXTS.remove(player.method_5667());
        QUEST_BOARD_CONTEXTS.remove(player.method_5667());
        Map<UUID, TabViewerSnapshot> viewerStates = LAST_TAB_PROFILE_STATES.get(player.method_5682());
        if (viewerStates != null) {
            viewerStates.remove(player.method_5667());
            // Removes a server's inner map once it has no viewers, so empty maps are not kept per
            // server.
            if (viewerStates.isEmpty()) {
                LAST_TAB_PROFILE_STATES.remove(player.method_5682());
            }
        }
        finishIntroduction(player);
    }

    /**
     * Empties all shared state in this class and resets the refresh counter, so nothing carries
     * over to the next runtime.
     */
    public static void clearRuntime() {
        BANK_CONTEXTS.clear();
        MAGIC_TABLE_CONTEXTS.clear();
        QUEST_BOARD_CONTEXTS.clear();
        INTRO_SESSIONS.clear();
        LAST_TAB_PROFILE_STATES.clear();
        introSecurityRefreshTicker = 0;
        RankAccessDeniedNotifier.clearRuntime();
    }

    public static boolean isIntroductionRunning(class_3222 player) {
        // A null player counts as not in an introduction.
        return player != null && INTRO_SESSIONS.containsKey(player.method_5667());
    }

    /**
     * Called every tick, but it only renews introduction permissions once every
     * INTRO_SECURITY_REFRESH_TICKS while sessions exist.
     */
    public static void tickIntroductionSecurity(MinecraftServer server) {
        // Resetting here means the first renewal comes a full interval after a session appears,
        // not partway through.
        if (server == null || INTRO_SESSIONS.isEmpty()) {
            introSecurityRefreshTicker = 0;
            return;
        }
        if (++introSecurityRefreshTicker < INTRO_SECURITY_REFRESH_TICKS) {
            return;
        }
        introSecurityRefreshTicker = 0;
        // Iterates over a copy because sessions are removed inside the loop, which would otherwise
        // modify the key set while it is being walked.
        for (UUID playerId : List.copyOf(INTRO_SESSIONS.keySet())) {
            class_3222 player = server.method_3760().method_14602(playerId);
            // A player no longer online has only the session entry removed; finishIntroduction is
            // not called without a player object.
            if (player == null) {
                INTRO_SESSIONS.remove(playerId);
                continue;
            }
            try {
                grantIntroductionSecurity(player);
            } catch (RuntimeException exception) {
                RenrenixRpMod.LOGGER.error(
                    "Impossible de renouveler les autorisations de l'introduction pour {}. Session interrompue.",
                    player.method_7334().getName(), exception
                );
                finishIntroduction(player);
            }
        }
    }

    /**
     * One open bank interaction per player. An NPC source has npcId and no blockPos, while a block
     * source has blockPos and npcId 0. The source coordinates are what range and origin checks
     * measure against.
     */
    private record BankContext(BankKind kind,
                               BankSource source,
                               int npcId,
                               String dimension,
                               double sourceX,
                               double sourceY,
                               double sourceZ,
                               class_2338 blockPos,
                               long expiresAtNanos) {
        /**
         * The position is passed separately from the NPC, so it records where the NPC stood when
         * the context was made.
         */
        private static BankContext forNpc(BankKind kind, NpcManager.Npc npc, class_243 position) {
            return new BankContext(
                kind,
                BankSource.NPC,
                npc.id,
                npc.world,
                position.field_1352,
                position.field_1351,
                position.field_1350,
                null,
                System.nanoTime() + BANK_CONTEXT_TTL_NANOS
            );
        }

        /**
         * Block banks are always BankKind.GUILD. Coordinates point at the block centre, e.g. block
         * (10, 64, -3) gives (10.5, 64.5, -2.5).
         */
        private static BankContext forBlock(String dimension, class_2338 pos) {
            return new BankContext(
                BankKind.GUILD,
                BankSource.BLOCK,
                0,
                dimension,
                pos.method_10263() + 0.5D,
                pos.method_10264() + 0.5D,
                pos.method_10260() + 0.5D,
                pos.method_10062(),
                System.nanoTime() + BANK_CONTEXT_TTL_NANOS
            );
        }

        // Difference form stays correct if nanoTime wraps around.
        private boolean expired() {
            return System.nanoTime() - expiresAtNanos >= 0L;
        }
    }

    /**
     * Same layout as BankContext without a kind: NPC sources carry npcId and a null blockPos,
     * block sources carry blockPos and npcId 0.
     */
    private record QuestBoardContext(QuestBoardSource source,
                                     int npcId,
                                     String dimension,
                                     double sourceX,
                                     double sourceY,
                                     double sourceZ,
                                     class_2338 blockPos,
                                     long expiresAtNanos) {
        private static QuestBoardContext forNpc(NpcManager.Npc npc, class_243 position) {
            return new QuestBoardContext(
                QuestBoardSource.NPC,
                npc.id,
                npc.world,
                position.field_1352,
                position.field_1351,
                position.field_1350,
                null,
                System.nanoTime() + QUEST_BOARD_CONTEXT_TTL_NANOS
            );
        }

        /**
         * Uses the block centre, the same as BankContext.forBlock.
         */
        private static QuestBoardContext forBlock(String dimension, class_2338 pos) {
            return new QuestBoardContext(
                QuestBoardSource.BLOCK,
                0,
                dimension,
                pos.method_10263() + 0.5D,
                pos.method_10264() + 0.5D,
                pos.method_10260() + 0.5D,
                pos.method_10062(),
                System.nanoTime() + QUEST_BOARD_CONTEXT_TTL_NANOS
            );
        }

        /**
         * The deadline is inclusive; a context counts as expired from the exact expiry nanosecond
         * on.
         */
        private boolean expired() {
            return System.nanoTime() - expiresAtNanos >= 0L;
        }
    }

    /**
     * Magic tables are only opened from a block, so dimension and position are enough to identify
     * one.
     */
    private record MagicTableContext(String dimension,
                                     class_2338 blockPos,
                                     long expiresAtNanos) {
        private static MagicTableContext open(String dimension, class_2338 blockPos) {
            return new MagicTableContext(
                dimension,
                blockPos.method_10062(),
                System.nanoTime() + MAGIC_TABLE_CONTEXT_TTL_NANOS
            );
        }

        /**
         * Records are immutable, so renewal returns a new context with a fresh 60-second deadline,
         * which the caller has to store in place of the old one.
         */
        private MagicTableContext renew() {
            return open(dimension, blockPos);
        }

        /**
         * Same inclusive, wrap-tolerant deadline test as the other contexts.
         */
        private boolean expired() {
            return System.nanoTime() - expiresAtNanos >= 0L;
        }
    }

    /**
     * Holds a player's game mode, dimension, position and facing as one value per introduction
     * session.
     */
    private record IntroSession(class_1934 gameMode,
                                class_5321<class_1937> world,
                                double x,
                                double y,
                                double z,
                                float yaw,
                                float pitch) {
    }

    /**
     * The last tab-profile state held for one viewer, kept per server in LAST_TAB_PROFILE_STATES.
     */
    private record TabViewerSnapshot(List<TabProfileSnapshot> profiles,
                                     boolean canUseMagicWand,
                                     boolean etherUnlocked) {
    }
}
