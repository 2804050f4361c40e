/*
 * Server-side network hub for the roleplay mod. It names every custom channel, registers the
 * receivers that read client requests, and builds the payloads that open client screens. Each
 * receiver reads its whole payload inside the networking callback, then hands the work to
 * server.execute, so profile, NPC and world access happens in the scheduled task. Bank,
 * magic-table and quest-board screens store a per-player context when opened, and later action
 * packets are accepted only while that context is unexpired and its source is still valid and
 * near. Introduction sessions save the player's game mode and position, grant temporary
 * capabilities that are renewed periodically, and restore the saved state when they end.
 */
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
import fr.renrenix.rp.data.CharacterCreationGameModeManager;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.FirstConnectionSpawnManager;
import fr.renrenix.rp.data.HelpopTicketManager;
import fr.renrenix.rp.data.JobLoadoutManager;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.PropertyProtectedChestService;
import fr.renrenix.rp.data.RegistryManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.guild.GuildRescueNpcManager;
import fr.renrenix.rp.npc.NpcServiceAccess;
import fr.renrenix.rp.npc.voice.BatelierNpcVoices;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.security.OfficialServerAuth;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpValidation;
import fr.renrenix.rp.utils.StaffAuditLogger;
import java.util.Locale;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import fr.renrenix.rp.data.ObjectiveManager;
import fr.renrenix.rp.data.SkinRpManager;
import fr.renrenix.rp.jobs.JobAssignmentService;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.skin.SkinRpFeature;
import io.netty.buffer.Unpooled;
import java.util.Comparator;
import net.minecraft.class_2540;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.RenrenixDiagnosticManager;
import fr.renrenix.rp.data.RenrenixHealthManager;
import fr.renrenix.rp.data.ContentCatalogManager;
import fr.renrenix.rp.data.FactionManager;
import fr.renrenix.rp.data.JusticeManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.QuestManager;
import fr.renrenix.rp.items.MagicWandItem;
import fr.renrenix.rp.jobs.aptitude.JobAptitudeResolver;
import fr.renrenix.rp.jobs.aptitude.JobAptitudeSnapshot;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritManager;
import fr.renrenix.rp.magic.MagicElement;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.magic.MagicProfile;
import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.magic.MagicSpells;
import fr.renrenix.rp.magic.MagicTier;
import fr.renrenix.rp.magic.SpellDefinition;
import fr.renrenix.rp.staff.StaffCapability;
import fr.renrenix.rp.staff.StaffCapabilitySnapshot;
import java.util.ArrayList;
import java.util.Objects;
import net.minecraft.class_1799;
import fr.renrenix.rp.blocks.QuestBoardBlock;
import fr.renrenix.rp.guild.GuildRank;
import fr.renrenix.rp.guild.GuildRescueJobs;
import fr.renrenix.rp.jobs.forge.BlacksmithNpcManager;
import net.minecraft.class_3218;
import fr.renrenix.rp.data.GuildProgressionManager;
import fr.renrenix.rp.data.RankUnlockMessageManager;
import fr.renrenix.rp.items.GuildCardItem;
import java.util.Set;
import fr.renrenix.rp.data.BoatManager;
import fr.renrenix.rp.data.BoatTicketManager;
import fr.renrenix.rp.data.CalendarEventManager;
import fr.renrenix.rp.guild.GuildAdmissionService;
import fr.renrenix.rp.jobs.alchemy.AlchemyRescueNpcManager;
import fr.renrenix.rp.npc.NpcMerchantKind;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import fr.renrenix.rp.data.EconomyManager;
import fr.renrenix.rp.data.InnRoomManager;
import fr.renrenix.rp.data.NpcTradeManager;
import fr.renrenix.rp.data.PlayerShopManager;
import fr.renrenix.rp.data.PropertyChestSummary;
import fr.renrenix.rp.data.PropertyMenuPagePolicy;
import fr.renrenix.rp.documents.DocumentProvenance;
import fr.renrenix.rp.documents.DocumentSealHistory;
import fr.renrenix.rp.items.FrenchItemNames;
import fr.renrenix.rp.items.RpDocumentItem;
import fr.renrenix.rp.npc.NpcMerchantMetadata;
import net.minecraft.class_2487;
import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.data.AmbientZoneManager;
import fr.renrenix.rp.jobs.tavern.TavernManager;
import fr.renrenix.rp.notifications.GameplayFeedback;
import fr.renrenix.rp.notifications.GameplayNotice;
import fr.renrenix.rp.staff.StaffCapabilityResolver;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2568;
import net.minecraft.class_5250;
import net.minecraft.class_7924;
import fr.renrenix.rp.blocks.MagicTableBlock;
import fr.renrenix.rp.data.QuestRewardService;
import fr.renrenix.rp.magic.PaladinSacredMagic;
import java.util.HashSet;
import fr.renrenix.rp.blocks.GuildVaultBlock;
import fr.renrenix.rp.documents.ShopReceiptText;
import net.minecraft.class_1263;
import net.minecraft.class_2680;

/*
 * Packet identifiers, the short-lived context records for bank, magic table and quest board
 * interactions, the introduction session state, and the server-side cleanup and tick
 * logic for those pieces.
 *
 * Network channel identifiers and the server-side receivers that read client packets and hand
 * the requested actions to the matching managers on the server thread.
 *
 * Builds the server-to-client payloads for the roleplay screens and applies the actions sent back
 * from the job administration panel.
 *
 * Channel ids are matched by name on the client, so renaming any of these breaks that screen. Each
 * open method checks canSend first, so a client without the channel gets a chat error and no
 * packet.
 *
 * Builds the payloads that open client screens. Every send is guarded by canSend, so clients
 * without the channel get a chat message instead.
 *
 * Server-side handlers for the Guild Personnel NPC: staff actions on another character's guild
 * file, addressed by a four-digit player code.
 *
 * Each BankContext and QuestBoardContext lasts 30 seconds and each MagicTableContext 60 seconds.
 * expired() compares by subtracting from System.nanoTime(), which stays correct even if the nano
 * counter wraps, where comparing the two values directly would not.
 */
public final class RenrenixPackets {
    private static final int GUILD_MANAGEMENT_DOSSIER_PROTOCOL = 1;

    /**
     * Every channel id lives in the renrenix_rp namespace; client and server must use the same
     * path string, so renaming one breaks that channel for peers still using the old name.
     *
     * Channel ids under the renrenix_rp namespace. The client must register the same ids, or
     * canSend fails and nothing is sent.
     */
    public static final class_2960 OPEN_CREATION = new class_2960("renrenix_rp", "open_creation");
    /**
     * Channel identifiers share the "renrenix_rp" namespace. A client sends on these exact paths,
     * so renaming one breaks that packet.
     */
    public static final class_2960 SUBMIT_CHARACTER = new class_2960("renrenix_rp", "submit_character");
    /**
     * Reply to SUBMIT_CHARACTER. sendCharacterCreationResult writes a success flag, a translation
     * key of at most 256 characters and the request id that the client sent, so the client can
     * match a reply to the request that caused it.
     */
    public static final class_2960 CHARACTER_CREATION_RESULT =
            new class_2960("renrenix_rp", "character_creation_result");
    /**
     * OPEN_INTRO carries the RP name, the code and four introduction points. The client answers
     * with INTRO_STAGE, which carries a stage number that moveIntroductionStage accepts only from
     * 1 to 3, and with INTRO_FINISH, which has an empty body.
     */
    public static final class_2960 OPEN_INTRO = new class_2960("renrenix_rp", "open_intro");
    public static final class_2960 INTRO_STAGE = new class_2960("renrenix_rp", "intro_stage");
    public static final class_2960 INTRO_FINISH = new class_2960("renrenix_rp", "intro_finish");
    /**
     * sendObjective writes a leading flag here. False means there is no objective to show. True is
     * followed by title, description, world, coordinates, colour, completion mode and radius.
     */
    public static final class_2960 OBJECTIVE_STATE = new class_2960("renrenix_rp", "objective_state");
    /**
     * OPEN_AUDIT_LOGS sends one page of eight entries. AUDIT_LOG_ACTION asks for another page with
     * a category and a search text, and AUDIT_LOG_CLEAR deletes the log files. Both requests are
     * refused in the scheduled task unless the sender is an administrator at that moment.
     */
    public static final class_2960 OPEN_AUDIT_LOGS = new class_2960("renrenix_rp", "open_audit_logs");
    public static final class_2960 AUDIT_LOG_ACTION = new class_2960("renrenix_rp", "audit_log_action");
    public static final class_2960 AUDIT_LOG_CLEAR = new class_2960("renrenix_rp", "audit_log_clear");
    public static final class_2960 OPEN_PROFILE = new class_2960("renrenix_rp", "open_profile");
    /**
     * The request body is empty. The server answers on PAUSE_PROFILE_DATA with the summary that
     * sendPauseProfile builds from the sender's own profile.
     */
    public static final class_2960 REQUEST_PAUSE_PROFILE =
        new class_2960("renrenix_rp", "request_pause_profile");
    public static final class_2960 PAUSE_PROFILE_DATA =
        new class_2960("renrenix_rp", "pause_profile_data");
    /**
     * REQUEST_SKILL_TREE and SKILL_TREE_ACTION both end with a fresh OPEN_SKILL_TREE payload, so
     * the client screen is rebuilt after every unlock, equip or unequip attempt, including refused
     * ones.
     */
    public static final class_2960 REQUEST_SKILL_TREE =
        new class_2960("renrenix_rp", "request_skill_tree");
    public static final class_2960 OPEN_SKILL_TREE =
        new class_2960("renrenix_rp", "open_skill_tree");
    public static final class_2960 SKILL_TREE_ACTION =
        new class_2960("renrenix_rp", "skill_tree_action");
    public static final class_2960 OPEN_STAFF_HUB = new class_2960("renrenix_rp", "open_staff_hub");
    public static final class_2960 OPEN_PLAYER_GUIDE = new class_2960("renrenix_rp", "open_player_guide");
    /**
     * Choices come back on NPC_MENU_ACTION as an NPC id plus a choice number. handleNpcMenuAction
     * drops any choice other than 0 or 1 without a message.
     */
    public static final class_2960 OPEN_NPC_MENU = new class_2960("renrenix_rp", "open_npc_menu");
    public static final class_2960 NPC_MENU_ACTION = new class_2960("renrenix_rp", "npc_menu_action");
    /**
     * Each OPEN channel in this group has a matching ACTION channel. The action handlers fetch the
     * NPC again by id and check its role, the distance and the permission a second time; they do
     * not rely on the screen having been opened legitimately.
     */
    public static final class_2960 OPEN_GUILD_MANAGEMENT = new class_2960("renrenix_rp", "open_guild_management");
    public static final class_2960 GUILD_MANAGEMENT_ACTION = new class_2960("renrenix_rp", "guild_management_action");
    public static final class_2960 OPEN_GUILD_PERSONNEL = new class_2960("renrenix_rp", "open_guild_personnel");
    public static final class_2960 GUILD_PERSONNEL_ACTION = new class_2960("renrenix_rp", "guild_personnel_action");
    public static final class_2960 OPEN_GUILD_RESCUE = new class_2960("renrenix_rp", "open_guild_rescue");
    public static final class_2960 GUILD_RESCUE_ACTION = new class_2960("renrenix_rp", "guild_rescue_action");
    public static final class_2960 OPEN_JOB_ADMIN = new class_2960("renrenix_rp", "open_job_admin");
    public static final class_2960 JOB_ADMIN_ACTION = new class_2960("renrenix_rp", "job_admin_action");
    /**
     * Quest-board and bank actions carry no source id. They are tied to the context the server
     * stored when the screen was opened, so a client cannot point an action at another board or
     * counter.
     */
    public static final class_2960 OPEN_QUEST_BOARD = new class_2960("renrenix_rp", "open_quest_board");
    public static final class_2960 QUEST_BOARD_ACTION = new class_2960("renrenix_rp", "quest_board_action");
    public static final class_2960 OPEN_BANK_MENU = new class_2960("renrenix_rp", "open_bank_menu");
    public static final class_2960 BANK_ACTION = new class_2960("renrenix_rp", "bank_action");
    public static final class_2960 OPEN_MERCHANT_MENU = new class_2960("renrenix_rp", "open_merchant_menu");
    public static final class_2960 MERCHANT_ACTION = new class_2960("renrenix_rp", "merchant_action");
    /**
     * PLAYER_SHOP_ACTION has a variable layout. The fields that follow the action string depend on
     * the action, as decoded by the switch in its receiver.
     */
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
    /**
     * DOCUMENT_SCRIBE_ACTION serves three actions with one fixed layout. Sign and seal take their
     * text from the title field, while create uses type, title and content.
     */
    public static final class_2960 OPEN_DOCUMENT_SCRIBE = new class_2960("renrenix_rp", "open_document_scribe");
    public static final class_2960 DOCUMENT_SCRIBE_ACTION = new class_2960("renrenix_rp", "document_scribe_action");
    public static final class_2960 OPEN_DOCUMENT_READ = new class_2960("renrenix_rp", "open_document_read");
    public static final class_2960 OPEN_CALENDAR_MENU = new class_2960("renrenix_rp", "open_calendar_menu");
    public static final class_2960 OPEN_PROPERTY_SALE =
        new class_2960("renrenix_rp", "open_property_sale");
    public static final class_2960 PROPERTY_SALE_ACTION =
        new class_2960("renrenix_rp", "property_sale_action");
    /**
     * PROPERTY_MENU_ACTION may end with a page int. A sender that leaves it out gets the page the
     * action belongs to, as chosen by propertyMenuActionPage.
     */
    public static final class_2960 OPEN_PROPERTY_MENU =
        new class_2960("renrenix_rp", "open_property_menu");
    public static final class_2960 PROPERTY_MENU_ACTION =
        new class_2960("renrenix_rp", "property_menu_action");
    /**
     * Carries the viewer's RP name, the current online player count and RPC_MAX_PLAYERS as the
     * reported maximum.
     */
    public static final class_2960 DISCORD_RPC_STATUS = new class_2960("renrenix_rp", "discord_rpc_status");
    public static final class_2960 AMBIENCE_STATE = new class_2960("renrenix_rp", "ambience_state");
    /**
     * broadcastTabProfiles sends on this channel only when a viewer's snapshot differs from the
     * last one sent to that same viewer.
     */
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
    /**
     * HELPOP_TICKET_ACTION carries a var-int ticket id and an action string of at most 16
     * characters. HelpopTicketManager interprets both.
     */
    public static final class_2960 HELPOP_TICKET_SYNC = new class_2960("renrenix_rp", "helpop_ticket_sync");
    public static final class_2960 HELPOP_TICKET_ACTION = new class_2960("renrenix_rp", "helpop_ticket_action");
    /**
     * DEATH_STATE carries an active flag, the remaining milliseconds clamped to zero or more, and
     * a staff-account flag. DEATH_LEAVE and DEATH_SELF_REVIVE are empty requests handed straight
     * to DeathManager.
     */
    public static final class_2960 DEATH_STATE = new class_2960("renrenix_rp", "death_state");
    public static final class_2960 DEATH_LEAVE = new class_2960("renrenix_rp", "death_leave");
    public static final class_2960 DEATH_SELF_REVIVE =
        new class_2960("renrenix_rp", "death_self_revive");
    /**
     * Stamina is clamped to 0..100 before sending. For example, 130 goes out as 100 and -4 goes
     * out as 0.
     */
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
    /**
     * Sent as the maximum in every status packet. The server's own player limit is not read for
     * this value.
     */
    private static final int RPC_MAX_PLAYERS = 150;
    /**
     * Same text as the literal source string passed to the grant and revoke calls for the
     * introduction. Revoking this source removes the three capabilities granted under it in a
     * single call.
     */
    private static final String INTRO_SECURITY_SOURCE = "renrenix_rp:introduction";
    /**
     * 10 * 60 * 1000 = 600000 ms, the same duration as the literal passed to each introduction
     * grant. The grant is renewed far sooner than it runs out, so a running session does not lose
     * its capabilities between renewals.
     */
    private static final long INTRO_SECURITY_GRANT_MILLIS = 10 * 60 * 1000L;
    /**
     * 20 * 60 = 1200 calls of tickIntroductionSecurity between renewals, which is one minute at
     * the standard 20 ticks per second.
     */
    private static final int INTRO_SECURITY_REFRESH_TICKS = 20 * 60;
    /**
     * Kept in nanoseconds because expiry is checked against System.nanoTime, which does not move
     * when the wall clock is changed.
     */
    private static final long BANK_CONTEXT_TTL_NANOS = 30L * 1_000_000_000L;
    /**
     * 64 is a squared distance, so the player must stay within 8 blocks of the bank block's
     * centre.
     */
    private static final double BANK_CONTEXT_RANGE_SQUARED = 64.0D;
    /**
     * 0.0625 = 0.25², so an NPC bank counts as moved once its live position is more than a quarter
     * block away from where it stood when the screen was opened.
     */
    private static final double BANK_NPC_ORIGIN_TOLERANCE_SQUARED = 0.0625D;
    /**
     * Holds at most one context per player UUID. Opening any bank replaces it, and a failed
     * validation removes it. The map has no locking; the receivers only reach it from inside
     * server.execute tasks.
     */
    private static final Map<UUID, BankContext> BANK_CONTEXTS = new HashMap<>();
    /**
     * A longer lifetime than the bank and quest contexts. Each handled table action also renews
     * it, so a player working at the table keeps the screen alive.
     */
    private static final long MAGIC_TABLE_CONTEXT_TTL_NANOS = 60L * 1_000_000_000L;
    /**
     * Squared distance: within 8 blocks of the table block's centre.
     */
    private static final double MAGIC_TABLE_CONTEXT_RANGE_SQUARED = 64.0D;
    private static final Map<UUID, MagicTableContext> MAGIC_TABLE_CONTEXTS = new HashMap<>();
    /**
     * Quest-board contexts use the same 30-second lifetime, 8-block range and quarter-block NPC
     * drift tolerance as bank contexts.
     */
    private static final long QUEST_BOARD_CONTEXT_TTL_NANOS = 30L * 1_000_000_000L;
    private static final double QUEST_BOARD_CONTEXT_RANGE_SQUARED = 64.0D;
    private static final double QUEST_BOARD_NPC_ORIGIN_TOLERANCE_SQUARED = 0.0625D;
    private static final Map<UUID, QuestBoardContext> QUEST_BOARD_CONTEXTS = new HashMap<>();
    /**
     * A player's UUID is present only while their introduction runs. isIntroductionRunning,
     * moveIntroductionStage and finishIntroduction all rely on this.
     */
    private static final Map<UUID, IntroSession> INTRO_SESSIONS = new HashMap<>();
    /**
     * Keyed weakly by server so the per-viewer state of a stopped server can be collected. Each
     * entry holds the last tab snapshot actually sent to that viewer, used to skip identical
     * resends.
     *
     * Weak keys let a stopped server's whole entry be dropped once nothing else references it; the
     * inner map holds one snapshot per viewer UUID.
     */
    private static final Map<MinecraftServer, Map<UUID, TabViewerSnapshot>> LAST_TAB_PROFILE_STATES = new WeakHashMap<>();
    /**
     * Counts calls since the last renewal. It is reset to zero whenever no session exists, so the
     * first renewal comes a full interval after sessions begin, which matches the fresh grant made
     * when each session starts.
     */
    private static int introSecurityRefreshTicker;

    private RenrenixPackets() {
    }

    /**
     * Drops every piece of per-player runtime state, usually when the player leaves. The cached
     * tab snapshot is removed so the next broadcast sends this viewer a full list. The server's
     * inner map is removed once it is empty, so the weak map holds no empty entries.
     * finishIntroduction runs last and does nothing when there is no session; otherwise it revokes
     * capabilities and moves the player back.
     */
    public static void clearPlayerContext(class_3222 player) {
        BANK_CONTEXTS.remove(player.method_5667());
        MAGIC_TABLE_CONTEXTS.remove(player.method_5667());
        QUEST_BOARD_CONTEXTS.remove(player.method_5667());
        Map<UUID, TabViewerSnapshot> viewerStates = LAST_TAB_PROFILE_STATES.get(player.method_5682());
        if (viewerStates != null) {
            viewerStates.remove(player.method_5667());
            if (viewerStates.isEmpty()) {
                LAST_TAB_PROFILE_STATES.remove(player.method_5682());
            }
        }
        finishIntroduction(player);
    }

    /**
     * Resets all static state at once. Unlike clearPlayerContext, it clears the introduction
     * sessions without calling finishIntroduction, so this method itself neither revokes
     * capabilities nor moves anyone back.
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

    /**
     * A null player reports false instead of throwing.
     */
    public static boolean isIntroductionRunning(class_3222 player) {
        return player != null && INTRO_SESSIONS.containsKey(player.method_5667());
    }

    /**
     * Renews the ten-minute introduction grants for every running session once per refresh
     * interval. For example, with one session, calls 1 to 1199 return early; call 1200 resets the
     * counter and renews the grants. With no sessions, the counter stays at zero.
     */
    public static void tickIntroductionSecurity(MinecraftServer server) {
        if (server == null || INTRO_SESSIONS.isEmpty()) {
            introSecurityRefreshTicker = 0;
            return;
        }
        if (++introSecurityRefreshTicker < INTRO_SECURITY_REFRESH_TICKS) {
            return;
        }
        introSecurityRefreshTicker = 0;
        // Loops over a copy of the keys because the loop body removes sessions, either directly or
        // through finishIntroduction, and removing from the live key set during iteration would
        // fail.
        for (UUID playerId : List.copyOf(INTRO_SESSIONS.keySet())) {
            class_3222 player = server.method_3760().method_14602(playerId);
            // A player who is no longer in the player list cannot be moved back, so only the
            // session entry is dropped.
            if (player == null) {
                INTRO_SESSIONS.remove(playerId);
                continue;
            }
            // If the renewal fails, the session is ended, which returns the player to the saved
            // position and game mode. Without this, they would stay in the introduction without
            // its capabilities.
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
     * Records where a bank screen was opened. kind chooses guild or personal handling in
     * handleBankAction. source chooses which path isValidBankContext takes. The stored coordinates
     * let that check detect an NPC that has moved or a block that has changed.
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
         * Stores the NPC's live position as passed in, not its configured one, so the later drift
         * check compares one live position with another. The NPC's own world string becomes the
         * context dimension.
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
         *
         * The source point is the block centre, for example a block at 10,64,-3 gives
         * 10.5,64.5,-2.5. The quest board check expects the same centre.
         *
         * A block source is always a guild bank with npcId 0, centred on the block (x + 0.5 etc.).
         * An NPC source has a null blockPos and uses the position passed in.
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
        /**
         * Compares the difference rather than the two raw values, so the test stays correct if
         * System.nanoTime() wraps. It is true from the expiry instant onward.
         *
         * The subtraction form keeps the comparison correct even if System.nanoTime() wraps
         * around, which a direct expiresAtNanos comparison would not. Contexts from both factories
         * expire 30 seconds (30_000_000_000 ns) after creation.
         */
        private boolean expired() {
            return System.nanoTime() - expiresAtNanos >= 0L;
        }
    }

    /**
     * Same shape as BankContext without a kind. There is only one quest board type, so source, id,
     * dimension and centre are enough for isValidQuestBoardContext.
     */
    private record QuestBoardContext(QuestBoardSource source,
                                     int npcId,
                                     String dimension,
                                     double sourceX,
                                     double sourceY,
                                     double sourceZ,
                                     class_2338 blockPos,
                                     long expiresAtNanos) {
        /**
         * As with banks, the live position is stored so that isValidQuestBoardContext can refuse
         * actions after the NPC has moved more than a quarter block.
         */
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
         * The centre is computed as each coordinate plus 0.5, and isValidQuestBoardContext later
         * compares it with the block position within 0.0001. For example, a board at (4, 70, 9)
         * stores (4.5, 70.5, 9.5).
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

        private boolean expired() {
            return System.nanoTime() - expiresAtNanos >= 0L;
        }
    }

    /**
     * Magic tables are only opened from a block, so dimension and position are enough to identify
     * one.
     *
     * expiresAtNanos is absolute in System.nanoTime terms. For example, opening at t gives t +
     * 60,000,000,000.
     */
    private record MagicTableContext(String dimension,
                                     class_2338 blockPos,
                                     long expiresAtNanos) {
        /**
         * Starts a fresh 60-second window. renew calls this factory again, so each handled action
         * restarts the full window. For example, an action 50 seconds after opening moves expiry
         * to 110 seconds after opening.
         */
        private static MagicTableContext open(String dimension, class_2338 blockPos) {
            return new MagicTableContext(
                dimension,
                blockPos.method_10062(),
                System.nanoTime() + MAGIC_TABLE_CONTEXT_TTL_NANOS
            );
        }

        private MagicTableContext renew() {
            return open(dimension, blockPos);
        }

        /**
         * Same inclusive, wrap-tolerant deadline test as the other contexts.
         *
         * Compares by subtraction rather than "<" so the result stays correct if nanoTime wraps.
         * The context counts as expired from the exact deadline onward.
         */
        private boolean expired() {
            return System.nanoTime() - expiresAtNanos >= 0L;
        }
    }

    /**
     * Holds a player's game mode, dimension, position and facing as one value per introduction
     * session.
     *
     * Snapshot taken when the introduction starts and used by finishIntroduction to restore the
     * game mode and position.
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
     * Record equality compares the profile list element by element, and each TabProfileSnapshot
     * field by field, plus both flags. This lets broadcastTabProfiles skip a viewer whose snapshot
     * has not changed.
     */
    private record TabViewerSnapshot(List<TabProfileSnapshot> profiles,
                                     boolean canUseMagicWand,
                                     boolean etherUnlocked) {
    }
    /**
     * Registers every client-to-server handler. Each lambda reads the full payload in the callback
     * itself, in exactly the order the client writes it, before calling server.execute; the
     * deferred task captures only plain values. Permission, distance and context checks all run
     * inside the task, against current server state.
     */
    public static void registerServerReceivers() {
        BatelierNpcVoices.register();
        ServerPlayNetworking.registerGlobalReceiver(HELPOP_TICKET_ACTION, (server, player, handler, buf, responseSender) -> {
            // The ticket id is read as a var-int and the action is limited to 16 characters.
            // HelpopTicketManager checks both against the player.
            int ticketId = buf.method_10816();
            String action = buf.method_10800(16);
            server.execute(() -> HelpopTicketManager.handleAction(player, ticketId, action));
        });

        ServerPlayNetworking.registerGlobalReceiver(INTRO_STAGE, (server, player, handler, buf, responseSender) -> {
            // The stage arrives as a raw int. moveIntroductionStage ignores anything outside 1..3
            // and ignores the request when the player has no running session.
            int stage = buf.readInt();
            server.execute(() -> moveIntroductionStage(player, stage));
        });
        ServerPlayNetworking.registerGlobalReceiver(INTRO_FINISH, (server, player, handler, buf, responseSender) -> server.execute(() -> completeIntroduction(player)));

        // Administrator status is checked when the task runs, not when the screen was opened, so
        // an administrator who loses the role stops receiving pages at their next request.
        ServerPlayNetworking.registerGlobalReceiver(AUDIT_LOG_ACTION, (server, player, handler, buf, responseSender) -> {
            int page = buf.readInt();
            String category = buf.method_10800(24);
            String search = buf.method_10800(80);
            server.execute(() -> {
                if (!RenrenixPermissions.isAdministrator(player.method_5671())) player.method_7353(RpText.error("Accès réservé aux administrateurs."), false);
                else openAuditLogs(player, page, category, search);
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(AUDIT_LOG_CLEAR, (server, player, handler, buf, responseSender) -> server.execute(() -> {
            if (!RenrenixPermissions.isAdministrator(player.method_5671())) player.method_7353(RpText.error("Accès réservé aux administrateurs."), false);
            else clearAuditLogsAndRefresh(player);
        }));

        ServerPlayNetworking.registerGlobalReceiver(REQUEST_PAUSE_PROFILE, (server, player, handler, buf, responseSender) -> server.execute(() -> sendPauseProfile(player)));
        ServerPlayNetworking.registerGlobalReceiver(REQUEST_SKILL_TREE, (server, player, handler, buf, responseSender) -> server.execute(() -> openSkillTree(player)));
        ServerPlayNetworking.registerGlobalReceiver(SKILL_TREE_ACTION, (server, player, handler, buf, responseSender) -> {
            String action = buf.method_10800(16);
            String skillId = buf.method_10800(64);
            // The slot is optional. If fewer than four bytes remain after the two strings, slot 0
            // is used, so a sender that omits it still reaches JobSkillManager.equip.
            int requestedSlot = buf.isReadable(4) ? buf.readInt() : 0;
            server.execute(() -> handleSkillTreeAction(player, action, skillId, requestedSlot));
        });

        ServerPlayNetworking.registerGlobalReceiver(DEATH_LEAVE, (server, player, handler, buf, responseSender) -> server.execute(() -> DeathManager.quitRenrenix(player)));
        ServerPlayNetworking.registerGlobalReceiver(DEATH_SELF_REVIVE, (server, player, handler, buf, responseSender) -> server.execute(() -> DeathManager.selfRevive(player)));

        // Reads the creation form: first and last names of at most 32 characters, an age, a
        // description of at most 256, optional extra information, and an optional request id that
        // is sent back in every result so the client can match replies.
        ServerPlayNetworking.registerGlobalReceiver(SUBMIT_CHARACTER, (server, player, handler, buf, responseSender) -> {
            String firstName = buf.method_10800(32);
            String lastName = buf.method_10800(32);
            int age = buf.readInt();
            String description = buf.method_10800(256);
            // isReadable() with no argument is true when at least one byte remains. A form without
            // the extra-information field therefore gets an empty string instead of a read error.
            String additionalInformation = buf.isReadable() ? buf.method_10800(256) : "";
            // A missing request id becomes 0 when fewer than eight bytes remain. It is only echoed
            // back, so 0 simply means the client did not tag its request.
            long requestId = buf.isReadable(Long.BYTES) ? buf.readLong() : 0L;
            server.execute(() -> {
                // Names and texts are normalised before validation and before comparison with an
                // existing character, so the stored values and the duplicate check both use the
                // cleaned forms.
                String cleanFirstName = RpValidation.normalizeName(firstName);
                String cleanLastName = RpValidation.normalizeName(lastName);
                String cleanDescription = RpValidation.normalizeText(description);
                String cleanAdditionalInformation = RpValidation.normalizeText(additionalInformation);
                // Checks run in a fixed order and stop at the first failure. The official-server
                // check comes first, then names, age, description and extra information. Every
                // failure except the first also sends a French chat line.
                if (!OfficialServerAuth.isVerified(player)) {
                    sendCharacterCreationResult(player, requestId, false, characterCreationKey("error.server_auth"));
                } else if (!RpValidation.isValidName(cleanFirstName) || !RpValidation.isValidName(cleanLastName)) {
                    player.method_7353(RpText.error("Prénom ou nom invalide."), false);
                    sendCharacterCreationResult(player, requestId, false, characterCreationKey("error.server_name_invalid"));
                } else if (!RpValidation.isValidAge(age)) {
                    player.method_7353(RpText.error("Âge invalide. Il doit être compris entre 16 et 80."), false);
                    sendCharacterCreationResult(player, requestId, false, characterCreationKey("error.server_age_invalid"));
                } else if (!RpValidation.isValidDescription(cleanDescription)) {
                    player.method_7353(RpText.error("Description physique invalide ou trop longue."), false);
                    sendCharacterCreationResult(player, requestId, false, characterCreationKey("error.server_description_invalid"));
                } else if (!RpValidation.isValidAdditionalInformation(cleanAdditionalInformation)) {
                    player.method_7353(RpText.error("Informations facultatives invalides ou trop longues."), false);
                    sendCharacterCreationResult(player, requestId, false, characterCreationKey("error.server_additional_invalid"));
                } else {
                    // The three-way state decides the path. NOT_LOADED means no profile is in
                    // memory yet, EXISTS means a character was already saved, and any other state
                    // goes on to create one.
                    RpDataManager.CharacterState characterState = RpDataManager.characterState(player);
                    RpProfile profile = RpDataManager.getLoaded(player).orElse(null);
                    if (characterState == RpDataManager.CharacterState.NOT_LOADED || profile == null) {
                        RenrenixRpMod.LOGGER.error("Création refusée pour {} : profil RP non chargé.", player.method_7334().getName());
                        sendCharacterCreationResult(player, requestId, false, characterCreationKey("error.profile_not_loaded"));
                    } else if (characterState == RpDataManager.CharacterState.EXISTS) {
                        // Un personnage déjà enregistré avec les mêmes valeurs est traité comme un succès.
                        if (matchesExistingCharacter(profile, cleanFirstName, cleanLastName, age, cleanDescription, cleanAdditionalInformation)) {
                            // A resubmission identical to the saved character counts as success.
                            // It repairs the first objective and, only while a creation completion
                            // is pending, retries teleport and game-mode release; each step in the
                            // && chain runs only if the previous one succeeded.
                            ensureFirstGuildObjective(player, profile);
                            sendCharacterCreationResult(player, requestId, true, characterCreationKey("success.already_saved"));
                            if (CharacterCreationGameModeManager.hasPendingCompletion(player)
                                    && FirstConnectionSpawnManager.teleportAfterCreation(player)
                                    && CharacterCreationGameModeManager.releaseAcknowledgedExisting(player)) {
                                continueFirstConnection(player);
                                sendDiscordRpcStatus(player);
                            }
                        } else {
                            player.method_7353(RpText.error("Vous avez déjà créé votre personnage."), false);
                            sendCharacterCreationResult(player, requestId, false, characterCreationKey("error.already_created"));
                        }
                    } else {
                        // A unique player code is reserved before any profile field changes, so a
                        // failed reservation leaves the profile untouched.
                        final int code;
                        try {
                            code = RegistryManager.generateUniqueCode(server);
                        } catch (IllegalStateException exception) {
                            RenrenixRpMod.LOGGER.error(
                                    "Impossible de réserver un code pendant la création de personnage pour {}.",
                                    player.method_7334().getName(),
                                    exception
                            );
                            player.method_7353(RpText.error("Impossible de réserver votre identité. Veuillez réessayer."), false);
                            sendCharacterCreationResult(player, requestId, false, characterCreationKey("error.registry"));
                            // This return leaves only the scheduled task, not the receiver. The
                            // error result has already been sent.
                            return;
                        }
                        // Every field the creation overwrites is captured first, so a failed save
                        // can put the in-memory profile back exactly as it was.
                        String previousFirstName = profile.getFirstName();
                        String previousLastName = profile.getLastName();
                        int previousAge = profile.getAge();
                        String previousDescription = profile.getShortDescription();
                        String previousAdditionalInformation = profile.getAdditionalInformation();
                        RpProfile.JobAssignmentState previousJobAssignment = profile.jobAssignmentState();
                        String previousGuildRank = profile.getGuildRank();
                        int previousCode = profile.getPlayerCode();
                        boolean previousFirstJoin = profile.isFirstJoinCompleted();
                        boolean previousIntroduction = profile.isFirstIntroductionCompleted();
                        // Boolean pour distinguer un marqueur absent d'un marqueur à false lors de la restauration.
                        Boolean previousFirstGuildObjective = profile.firstGuildObjectiveCompletionMarker();

                        // A new character always starts as "civil" with guild rank "G", no guild
                        // card, the first join marked done, the introduction not yet done and the
                        // first guild objective pending.
                        profile.setFirstName(cleanFirstName);
                        profile.setLastName(cleanLastName);
                        profile.setAge(age);
                        profile.setShortDescription(cleanDescription);
                        profile.setAdditionalInformation(cleanAdditionalInformation);
                        profile.setJob("civil");
                        profile.setGuildRank("G");
                        profile.setGuildCardCreated(false);
                        profile.setPlayerCode(code);
                        profile.setFirstJoinCompleted(true);
                        profile.setFirstIntroductionCompleted(false);
                        profile.setFirstGuildObjectiveCompleted(false);
                        // The starter loadout, chat confirmation, objective and success result
                        // follow only after the profile is saved, so nothing is handed out for a
                        // character that was not stored.
                        if (RpDataManager.save(player)) {
                            JobLoadoutManager.apply(player, "civil");
                            player.method_7353(RpText.success("Personnage créé : " + cleanFirstName + " " + cleanLastName), false);
                            player.method_7353(RpText.info("Votre code est " + profile.getFormattedCode()), false);
                            ensureFirstGuildObjective(player, profile);
                            sendCharacterCreationResult(player, requestId, true, characterCreationKey("success.saved"));
                            // The first-connection flow continues only when both the post-creation
                            // teleport and the game-mode release succeed; otherwise the player
                            // stays where the creation left them.
                            if (FirstConnectionSpawnManager.teleportAfterCreation(player)
                                    && CharacterCreationGameModeManager.releaseAcknowledgedExisting(player)) {
                                continueFirstConnection(player);
                                sendDiscordRpcStatus(player);
                            }
                        } else {
                            // The reserved code is released first. If the release itself fails,
                            // the code stays taken and an error is logged, because the registry no
                            // longer matches the profiles.
                            if (!RegistryManager.releaseCode(server, code)) {
                                RenrenixRpMod.LOGGER.error(
                                        "ÉCHEC CRITIQUE : le code {} du personnage refusé pour {} reste réservé.",
                                        code,
                                        player.method_7334().getName()
                                );
                            }
                            // Restores every captured field so the in-memory profile again matches
                            // what is stored, then reports the save failure to the player.
                            profile.setFirstName(previousFirstName);
                            profile.setLastName(previousLastName);
                            profile.setAge(previousAge);
                            profile.setShortDescription(previousDescription);
                            profile.setAdditionalInformation(previousAdditionalInformation);
                            profile.restoreJobAssignmentState(previousJobAssignment);
                            profile.setGuildRank(previousGuildRank);
                            profile.setPlayerCode(previousCode);
                            profile.setFirstIntroductionCompleted(previousIntroduction);
                            profile.setFirstJoinCompleted(previousFirstJoin);
                            profile.restoreFirstGuildObjectiveCompletionMarker(previousFirstGuildObjective);
                            player.method_7353(RpText.error("Impossible d'enregistrer le personnage. Veuillez réessayer."), false);
                            sendCharacterCreationResult(player, requestId, false, characterCreationKey("error.save"));
                        }
                    }
                }
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(NPC_MENU_ACTION, (server, player, handler, buf, responseSender) -> {
            int npcId = buf.readInt();
            int choice = buf.readInt();
            server.execute(() -> handleNpcMenuAction(player, npcId, choice));
        });

        // The layout is fixed: NPC id, an action of at most 32 characters, guild id, player code,
        // a number and a text of at most 64. Fields an action does not use are still read so the
        // layout stays the same.
        ServerPlayNetworking.registerGlobalReceiver(GUILD_MANAGEMENT_ACTION, (server, player, handler, buf, responseSender) -> {
            int npcId = buf.readInt();
            String action = buf.method_10800(32);
            int guildId = buf.readInt();
            int code = buf.readInt();
            int number = buf.readInt();
            String valueText = buf.method_10800(64);
            server.execute(() -> handleGuildManagementAction(player, npcId, action, guildId, code, number, valueText));
        });

        // Personnel actions address the target by its four-digit player code, not by name.
        // handleGuildPersonnelAction checks that the code is from 1 to 9999.
        ServerPlayNetworking.registerGlobalReceiver(GUILD_PERSONNEL_ACTION, (server, player, handler, buf, responseSender) -> {
            int npcId = buf.readInt();
            int code = buf.readInt();
            String action = buf.method_10800(16);
            String requestedJob = buf.method_10800(32);
            server.execute(() -> handleGuildPersonnelAction(player, npcId, code, action, requestedJob));
        });

        ServerPlayNetworking.registerGlobalReceiver(GUILD_RESCUE_ACTION, (server, player, handler, buf, responseSender) -> {
            int npcId = buf.readInt();
            String requestedJob = buf.method_10800(32);
            server.execute(() -> {
                // "__cancel" is a reserved job value that closes the rescue session. Any other
                // string is passed on as the chosen job.
                if ("__cancel".equals(requestedJob)) {
                    GuildRescueNpcManager.cancelSession(player, npcId);
                } else {
                    GuildRescueNpcManager.submitChoice(player, npcId, requestedJob);
                }
            });
        });

        // Only the action and a quest id arrive. The board is found again from the stored
        // QuestBoardContext inside handleQuestBoardAction.
        ServerPlayNetworking.registerGlobalReceiver(QUEST_BOARD_ACTION, (server, player, handler, buf, responseSender) -> {
            String action = buf.method_10800(16);
            int questId = buf.readInt();
            server.execute(() -> handleQuestBoardAction(player, action, questId));
        });

        // The amount is read as a signed int. handleBankAction rejects anything outside 1..999999
        // before any money moves.
        ServerPlayNetworking.registerGlobalReceiver(BANK_ACTION, (server, player, handler, buf, responseSender) -> {
            String action = buf.method_10800(16);
            int amount = buf.readInt();
            server.execute(() -> handleBankAction(player, action, amount));
        });

        ServerPlayNetworking.registerGlobalReceiver(MERCHANT_ACTION, (server, player, handler, buf, responseSender) -> {
            String action = buf.method_10800(16);
            int offerId = buf.readInt();
            server.execute(() -> handleMerchantAction(player, action, offerId));
        });

        ServerPlayNetworking.registerGlobalReceiver(PLAYER_SHOP_ACTION, (server, player, handler, buf, responseSender) -> {
            String action = buf.method_10800(16);
            int offerId = 0;
            String requestId = "";
            String coinType = "";
            int price = 0;
            int quantity = 0;
            String title = "";
            String serviceProfession = "";
            String purpose = "";
            // Reads only the fields the action uses. For example, "buy" reads an offer id, while
            // "request_create" reads coin type, price, quantity, title, profession and purpose. An
            // unknown action reads nothing more and is refused later by the action set in
            // handlePlayerShopAction.
            switch (action) {
                case "buy", "cancel" -> offerId = buf.readInt();
                case "request_fulfill", "request_cancel", "request_claim" -> requestId = buf.method_10800(36);
                case "create", "request_create" -> {
                    coinType = buf.method_10800(16);
                    price = buf.readInt();
                    quantity = buf.readInt();
                    title = buf.method_10800(80);
                    if ("request_create".equals(action)) {
                        serviceProfession = buf.method_10800(32);
                        purpose = buf.method_10800(32);
                    }
                }
                default -> {
                }
            }
            // The locals above are reassigned inside the switch, so they are not effectively final
            // and the lambda cannot capture them; these final copies exist for that capture.
            final String finalCoinType = coinType;
            final String finalTitle = title;
            final int finalOfferId = offerId;
            final int finalPrice = price;
            final int finalQuantity = quantity;
            final String finalRequestId = requestId;
            final String finalServiceProfession = serviceProfession;
            final String finalPurpose = purpose;
            server.execute(() -> handlePlayerShopAction(player, action, finalOfferId, finalRequestId, finalCoinType, finalPrice, finalQuantity, finalTitle, finalServiceProfession, finalPurpose));
        });

        ServerPlayNetworking.registerGlobalReceiver(INN_ACTION, (server, player, handler, buf, responseSender) -> {
            String action = buf.method_10800(16);
            int roomId = buf.readInt();
            server.execute(() -> handleInnAction(player, action, roomId));
        });

        ServerPlayNetworking.registerGlobalReceiver(DOCUMENT_SCRIBE_ACTION, (server, player, handler, buf, responseSender) -> {
            int npcId = buf.readInt();
            String action = buf.method_10800(16);
            String type = buf.method_10800(32);
            String title = buf.method_10800(64);
            String content = buf.method_10800(512);
            server.execute(() -> handleDocumentScribeAction(player, npcId, action, type, title, content));
        });

        ServerPlayNetworking.registerGlobalReceiver(PROPERTY_SALE_ACTION, (server, player, handler, buf, responseSender) -> {
            int propertyId = buf.readInt();
            int buyerCode = buf.readInt();
            server.execute(() -> {
                // The audit entry is written only when completeSale returns the sold property.
                // Buyer codes are zero-padded to four digits, for example 42 becomes "0042".
                PropertyManager.Property property = PropertyManager.completeSale(player, propertyId, buyerCode);
                if (property != null) {
                    StaffAuditLogger.log(
                            server,
                            "achat",
                            auditActor(player),
                            "vente propriété #" + property.id + " • " + property.name
                                    + " • nouveau propriétaire code " + String.format(Locale.ROOT, "%04d", buyerCode)
                                    + " • " + property.salePriceText()
                    );
                }
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(PROPERTY_MENU_ACTION, (server, player, handler, buf, responseSender) -> {
            int propertyId = buf.readInt();
            String action = buf.method_10800(32);
            int value = buf.readInt();
            String valueText = buf.method_10800(128);
            // Sans page transmise, la page attendue par l'action est utilisée.
            int requestedPage = buf.readableBytes() >= Integer.BYTES ? buf.readInt() : propertyMenuActionPage(action);
            server.execute(() -> {
                // The page must equal the page the action belongs to. For example, "deposit" is
                // accepted only with page 1, so an explicit page that does not match is refused
                // even for a known action.
                if (!isAllowedPropertyMenuAction(action) || propertyMenuActionPage(action) != requestedPage) {
                    player.method_7353(RpText.error("Action de propriété inconnue ou page invalide."), false);
                    return;
                }
                // The property may be null here. isNearActivePropertyNpc returns false for null,
                // so a missing property ends in the "stay near the register" message.
                PropertyManager.Property property = PropertyManager.get(server, propertyId);
                if (!NpcServiceAccess.requireIdentity(player)) {
                    return;
                }
                if (!isNearActivePropertyNpc(player, property)) {
                    player.method_7353(RpText.error("Vous devez rester près du registre actif lié à cette propriété."), false);
                    return;
                }
                boolean success;
                String category;
                // Each action picks its PropertyManager call and the audit category written on
                // success: chest and residents use "propriete" or "economie", the bank uses
                // "economie", and faction membership and diplomacy use "guilde".
                if ("open_chest".equals(action)) {
                    success = PropertyProtectedChestService.openNearest(player, propertyId);
                    category = "propriete";
                } else if ("deposit".equals(action) || "withdraw".equals(action)) {
                    success = PropertyManager.managePropertyBank(player, propertyId, action, value, requestedPage);
                    category = "economie";
                } else if ("guild_add".equals(action) || "guild_remove".equals(action)) {
                    success = PropertyManager.manageLinkedFactionMember(player, propertyId, value, "guild_add".equals(action), requestedPage);
                    category = "guilde";
                } else if ("diplomacy_request".equals(action)
                        || "diplomacy_accept".equals(action)
                        || "diplomacy_rival".equals(action)
                        || "diplomacy_neutral".equals(action)) {
                    success = PropertyManager.manageLinkedFactionDiplomacy(player, propertyId, valueText, action, requestedPage);
                    category = "guilde";
                } else if ("add".equals(action) || "remove".equals(action)) {
                    success = PropertyManager.manageHabitant(player, propertyId, value, "add".equals(action), requestedPage);
                    category = "economie";
                } else {
                    return;
                }
                // A failed action resends the menu at the requested page so the screen shows
                // current data. A successful one only writes the audit entry here.
                if (!success) {
                    openPropertyMenu(player, PropertyManager.get(server, propertyId), requestedPage);
                }
                if (success) {
                    PropertyManager.Property refreshedProperty = PropertyManager.get(server, propertyId);
                    StaffAuditLogger.log(
                            server,
                            category,
                            auditActor(player),
                            "gestion propriété #" + propertyId
                                    + (refreshedProperty == null ? "" : " • " + refreshedProperty.name)
                                    + " • action " + action
                                    + " • valeur " + value
                                    + ((valueText == null || valueText.isBlank()) ? "" : " • " + valueText)
                    );
                }
            });
        });

        // Table actions carry an action of at most 24 characters, a slot and a spell id.
        // handleMagicTableAction validates them against the stored table context.
        ServerPlayNetworking.registerGlobalReceiver(MAGIC_TABLE_ACTION, (server, player, handler, buf, responseSender) -> {
            String action = buf.method_10800(24);
            int slot = buf.readInt();
            String spellId = buf.method_10800(64);
            server.execute(() -> handleMagicTableAction(player, action, slot, spellId));
        });

        ServerPlayNetworking.registerGlobalReceiver(JOB_ADMIN_ACTION, (server, player, handler, buf, responseSender) -> {
            String action = buf.method_10800(24);
            String job = buf.method_10800(32);
            String key = buf.method_10800(64);
            String value = buf.method_10800(128);
            int quantity = buf.readInt();

            server.execute(() -> handleJobAdminAction(
                    player,
                    action,
                    job,
                    key,
                    value,
                    quantity
            ));
        });
    }

    /**
     * Entry point for opening the panel with no preferred job and no inspected player.
     */
    public static void openJobAdmin(class_3222 player) {
        openJobAdmin(player, "", "");
    }

    private static void openJobAdmin(class_3222 player, String preferredJob) {
        openJobAdmin(player, preferredJob, "");
    }

    /**
     * Builds the full job administration payload for an administrator whose client has the
     * channel. Its sections are: jobs with enabled state, objective, armor and items; the
     * objective list; starting purses; objective locations; an optional inspected player; outfit
     * prices; loadout stacks with the primary weapon; and secondary weapons. The client must read
     * the sections in this exact order.
     */
    private static void openJobAdmin(class_3222 player, String preferredJob, String inspectedUsername) {
        if (player != null && RenrenixPermissions.isAdministrator(player)
                && ServerPlayNetworking.canSend(player, OPEN_JOB_ADMIN)) {
            class_2540 data = new class_2540(Unpooled.buffer());
            // An invalid or blank preferred job is sent as an empty string, so the client chooses
            // its own default selection.
            data.method_10814(JobType.isValid(preferredJob) ? JobType.normalize(preferredJob) : "");
            List<JobLoadoutManager.JobLoadoutView> jobs = JobLoadoutManager.list(player.method_5682());
            data.method_10804(jobs.size());
            for (JobLoadoutManager.JobLoadoutView job : jobs) {
                data.method_10814(job.job());
                data.method_10814(JobType.staffName(job.job()));
                data.writeBoolean(job.enabled());
                data.method_10814(ObjectiveManager.jobObjectiveId(player.method_5682(), job.job()));
                data.method_10804(job.armor().size());
                // Armor and items are sorted by key, so the panel lists them in a stable order
                // however the manager's map orders them.
                job.armor().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(armorEntry -> {
                    data.method_10814(armorEntry.getKey());
                    data.method_10814(JobLoadoutManager.displayConfiguredEntry(player.method_5682(), job.job(),
                            armorEntry.getValue()));
                });
                data.method_10804(job.items().size());
                job.items().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(itemEntry -> {
                    data.method_10814(itemEntry.getKey());
                    // In the item map the key is the item id and the value its count, whereas the
                    // armor map goes from slot to item id. That is why the display text uses the
                    // key here and the value above.
                    data.method_10814(JobLoadoutManager.displayConfiguredEntry(player.method_5682(), job.job(),
                            itemEntry.getKey()));
                    data.method_10804(itemEntry.getValue().intValue());
                });
            }
            // Objectives are sorted by title, ignoring case, and the same sorted list is used for
            // both the title section and the location section, so the two stay aligned by
            // position.
            List<ObjectiveManager.ObjectiveDefinition> objectives = ObjectiveManager.list(player.method_5682()).stream()
                    .sorted(Comparator.comparing(definition -> definition.title, String.CASE_INSENSITIVE_ORDER))
                    .toList();
            data.method_10804(objectives.size());
            for (ObjectiveManager.ObjectiveDefinition objective : objectives) {
                data.method_10814(objective.id);
                data.method_10814(objective.title);
            }
            // Starting purses per job
            data.writeBoolean(true);
            data.method_10804(jobs.size());
            for (JobLoadoutManager.JobLoadoutView job : jobs) {
                data.method_10788(job.job(), 32);
                data.method_10804(job.startingPurseSilverCoins());
            }
            // Objective locations and completion rules
            data.writeByte(2);
            data.method_10804(objectives.size());
            for (ObjectiveManager.ObjectiveDefinition objective : objectives) {
                data.method_10788(objective.id, 32);
                data.method_10788(objective.world, 128);
                data.writeDouble(objective.x);
                data.writeDouble(objective.y);
                data.writeDouble(objective.z);
                data.method_10788(objective.completionMode, 24);
                data.method_10788(objective.completionValue, 128);
            }
            // A blank name means nothing is inspected. A name not found among online players is
            // treated the same way and produces only a false flag.
            class_3222 inspected = inspectedUsername != null && !inspectedUsername.isBlank()
                    ? player.method_5682().method_3760().method_14566(inspectedUsername.trim()) : null;
            data.writeBoolean(inspected != null);
            if (inspected != null) {
                RpProfile inspectedProfile = RpDataManager.get(inspected);
                // The mastery level comes from the panel's selected job when it is valid, and
                // otherwise from the inspected player's current job.
                String selectedJob = JobType.isValid(preferredJob) ? JobType.normalize(preferredJob)
                        : JobSkillManager.currentJob(inspectedProfile);
                // The profile's skill data is prepared before reading, so getJobSkillProgress has
                // an entry for the selected job.
                JobSkillManager.ensureProfile(inspected, inspectedProfile);
                data.method_10788(inspected.method_5477().getString(), 32);
                data.method_10788(inspectedProfile.getDisplayName(inspected.method_5477().getString()), 96);
                data.method_10788(inspectedProfile.getJob(), 32);
                data.method_10788(JobType.staffName(inspectedProfile.getJob()), 64);
                data.method_10788(inspectedProfile.getGuildRank(), 64);
                data.writeInt(inspectedProfile.getReputation());
                data.writeInt(inspectedProfile.getJobSkillProgress(selectedJob).getMasteryLevel());
                data.writeBoolean(inspectedProfile.hasReceivedStartingPurse());
            }
            // Outfit prices per job
            data.writeBoolean(true);
            data.writeByte(2);
            data.method_10804(jobs.size());
            for (JobLoadoutManager.JobLoadoutView job : jobs) {
                data.method_10788(job.job(), 32);
                data.writeInt(JobLoadoutManager.outfitPriceSilverCoins(player.method_5682(), job.job()));
            }
            // Loadout item stacks and primary weapon offer
            data.writeByte(1);
            data.method_10804(jobs.size());
            for (JobLoadoutManager.JobLoadoutView job : jobs) {
                data.method_10788(job.job(), 32);
                // The four armor slots are always written in the same order, whether or not a slot
                // is configured, so the client reads exactly four stacks per job.
                for (String slot : List.of("head", "chest", "legs", "feet")) {
                    data.method_10793(JobLoadoutManager.configuredEntryStack(player.method_5682(), job.job(),
                            job.armor().get(slot)));
                }
                data.method_10804(job.items().size());
                // Items here follow the map's own order, not the sorted order of the first
                // section. Each entry carries its key, so the two lists need not match by
                // position.
                for (Map.Entry<String, Integer> entry : job.items().entrySet()) {
                    data.method_10788(entry.getKey(), 128);
                    data.method_10793(JobLoadoutManager.configuredEntryStack(player.method_5682(), job.job(),
                            entry.getKey()));
                }
                JobLoadoutManager.WeaponOffer weapon = JobLoadoutManager.weaponOffer(player.method_5682(), job.job());
                data.method_10793(weapon.weapon());
                data.writeInt(weapon.silverCoins());
            }
            // Secondary weapon offers
            data.writeByte(2);
            data.method_10804(jobs.size());
            for (JobLoadoutManager.JobLoadoutView job : jobs) {
                JobLoadoutManager.WeaponOffer secondary = JobLoadoutManager.secondaryWeaponOffer(player.method_5682(),
                        job.job());
                data.method_10788(job.job(), 32);
                data.method_10793(secondary.weapon());
                data.writeInt(secondary.silverCoins());
            }
            ServerPlayNetworking.send(player, OPEN_JOB_ADMIN, data);
        } else if (player != null && !RenrenixPermissions.isAdministrator(player)) {
            player.method_7353(RpText.error("Cette interface est r\u00e9serv\u00e9e aux administrateurs."), false);
        }
    }

    /**
     * Applies one administration action and reopens the panel. Each case either sets update or
     * objectiveUpdate together with an audit text, or replies itself and returns. The common tail
     * then shows the result message, clears the audit text when the result failed, writes the
     * audit and reopens the panel at the same job.
     */
    private static void handleJobAdminAction(class_3222 player, String action, String rawJob, String key, String value,
            int quantity) {
        if (!RenrenixPermissions.isAdministrator(player)) {
            player.method_7353(RpText.error("Action refus\u00e9e : permission administrateur requise."), false);
        } else {
            // An unknown job becomes an empty string. Cases that need a job then set nothing, and
            // the tail reports invalid parameters.
            String job = JobType.isValid(rawJob) ? JobType.normalize(rawJob) : "";
            JobLoadoutManager.UpdateResult update = null;
            ObjectiveManager.ObjectiveResult objectiveUpdate = null;
            String audit = "";
            switch (action) {
                case "toggle":
                    if (!job.isBlank()) {
                        // quantity carries the toggle: any non-zero value enables the job, and 0
                        // disables it.
                        update = JobLoadoutManager.setEnabled(player.method_5682(), job, quantity != 0);
                        audit = "jobadmin statut " + job + " " + (quantity != 0);
                    }
                    break;
                case "armor_set":
                    if (!job.isBlank()) {
                        update = JobLoadoutManager.setArmor(player.method_5682(), job, key, value);
                        audit = "jobadmin armure " + job + " " + key + " " + value;
                    }
                    break;
                case "armor_hand":
                    if (!job.isBlank()) {
                        update = JobLoadoutManager.setArmorFromHand(player.method_5682(), job, key,
                                player.method_6047());
                        audit = "jobadmin armure main " + job + " " + key;
                    }
                    break;
                case "armor_remove":
                    if (!job.isBlank()) {
                        update = JobLoadoutManager.removeArmor(player.method_5682(), job, key);
                        audit = "jobadmin armure retirer " + job + " " + key;
                    }
                    break;
                case "item_set":
                    if (!job.isBlank()) {
                        update = JobLoadoutManager.setItem(player.method_5682(), job, value, quantity);
                        audit = "jobadmin objet " + job + " " + value + " x" + quantity;
                    }
                    break;
                case "item_hand":
                    if (!job.isBlank()) {
                        update = JobLoadoutManager.setItemFromHand(player.method_5682(), job, player.method_6047(),
                                quantity);
                        audit = "jobadmin objet main " + job + " x" + quantity;
                    }
                    break;
                case "item_remove":
                    if (!job.isBlank()) {
                        update = JobLoadoutManager.removeItem(player.method_5682(), job, value);
                        audit = "jobadmin objet retirer " + job + " " + value;
                    }
                    break;
                case "purse_set":
                    if (!job.isBlank()) {
                        update = JobLoadoutManager.setStartingPurse(player.method_5682(), job, quantity);
                        audit = "jobadmin bourse " + job + " argent=" + quantity;
                    }
                    break;
                case "outfit_price_set":
                    // The price and weapon cases pass the job on even when it is blank, so
                    // JobLoadoutManager decides the outcome, and its result message is shown.
                    update = JobLoadoutManager.setOutfitPrice(player.method_5682(), job, quantity);
                    audit = "jobadmin premi\u00e8re tenue " + job + " argent=" + quantity;
                    break;
                case "weapon_price_set":
                    update = JobLoadoutManager.setWeaponPrice(player.method_5682(), job, quantity);
                    audit = "jobadmin premi\u00e8re arme " + job + " argent=" + quantity;
                    break;
                case "weapon_hand":
                    update = JobLoadoutManager.setWeaponFromHand(player.method_5682(), job, player.method_6047());
                    audit = "jobadmin premi\u00e8re arme main " + job;
                    break;
                case "weapon_remove":
                    update = JobLoadoutManager.removeWeapon(player.method_5682(), job);
                    audit = "jobadmin premi\u00e8re arme retirer " + job;
                    break;
                case "secondary_price_set":
                    update = JobLoadoutManager.setSecondaryWeaponPrice(player.method_5682(), job, quantity);
                    audit = "jobadmin arme secondaire " + job + " argent=" + quantity;
                    break;
                case "secondary_hand":
                    update = JobLoadoutManager.setSecondaryWeaponFromHand(player.method_5682(), job,
                            player.method_6047());
                    audit = "jobadmin arme secondaire main " + job;
                    break;
                case "secondary_remove":
                    update = JobLoadoutManager.removeSecondaryWeapon(player.method_5682(), job);
                    audit = "jobadmin arme secondaire retirer " + job;
                    break;
                case "objective_set":
                    if (!job.isBlank()) {
                        objectiveUpdate = ObjectiveManager.setJobObjective(player.method_5682(), job, value);
                        audit = "jobadmin objectif " + job + " " + value;
                    }
                    break;
                case "objective_clear":
                    if (!job.isBlank()) {
                        objectiveUpdate = ObjectiveManager.clearJobObjective(player.method_5682(), job);
                        audit = "jobadmin objectif retirer " + job;
                    }
                    break;
                // Inspection changes nothing. It reopens the panel, with the target included when
                // found, and returns before the tail, so no audit entry is written.
                case "inspect_player": {
                    class_3222 target = player.method_5682().method_3760().method_14566(value.trim());
                    if (target == null) {
                        player.method_7353(RpText.error("Joueur introuvable ou hors ligne."), false);
                        openJobAdmin(player, job);
                    } else {
                        openJobAdmin(player, job, target.method_5477().getString());
                    }
                    return;
                }
                // Assignment writes its own audit entry and reopens the panel itself, so it
                // returns before the common tail instead of breaking out of the switch.
                case "assign_job": {
                    class_3222 target = player.method_5682().method_3760().method_14566(value.trim());
                    if (target == null) {
                        player.method_7353(RpText.error("Joueur introuvable ou hors ligne."), false);
                        openJobAdmin(player, job);
                        return;
                    }
                    if (job.isBlank()) {
                        player.method_7353(RpText.error("S\u00e9lectionnez un m\u00e9tier valide."), false);
                        openJobAdmin(player, job, target.method_5477().getString());
                        return;
                    }
                    JobAssignmentService.Result assignment = JobAssignmentService.assign(target, job);
                    if (!assignment.success()) {
                        player.method_7353(RpText.error(assignment.message()), false);
                        openJobAdmin(player, job, target.method_5477().getString());
                        return;
                    }
                    announceJobAssignment(target, assignment);
                    player.method_7353(RpText.success("M\u00e9tier attribu\u00e9 : " + JobType.staffName(job)
                            + " \u00e0 " + target.method_5477().getString() + "."), false);
                    target.method_7353(RpText.info("Votre occupation est maintenant : "
                            + JobType.assignmentNameForPlayer(job)), false);
                    audit = "jobadmin m\u00e9tier " + target.method_5477().getString() + " -> " + job;
                    StaffAuditLogger.log(player.method_5682(), player.method_5477().getString(), audit);
                    openJobAdmin(player, job, target.method_5477().getString());
                    return;
                }
                // Grant and reclaim use the target's current job, not the job selected in the
                // panel.
                case "grant":
                case "reclaim": {
                    class_3222 target = player.method_5682().method_3760().method_14566(value.trim());
                    if (target == null) {
                        player.method_7353(RpText.error("Joueur introuvable ou hors ligne."), false);
                        openJobAdmin(player, job);
                        return;
                    }
                    RpProfile profile = RpDataManager.get(target);
                    if ("grant".equals(action)) {
                        JobLoadoutManager.GrantResult result = JobLoadoutManager.apply(target, profile.getJob());
                        if (!result.applied()) {
                            player.method_7353(RpText.error("La dotation de ce m\u00e9tier est inactive."), false);
                            // Leaving with an empty audit text means the tail writes no log.
                            // Because grant is excluded from the generic error, the player sees
                            // only the inactive-loadout message.
                            break;
                        }
                        player.method_7353(RpText.success("Dotation remise \u00e0 "
                                + profile.getDisplayName(target.method_5477().getString()) + "."), false);
                        target.method_7353(RpText.success("Votre dotation de m\u00e9tier vous a \u00e9t\u00e9 remise."),
                                false);
                        audit = "jobadmin attribuer " + target.method_5477().getString() + " " + profile.getJob();
                        break;
                    }
                    JobLoadoutManager.ReclaimResult result = JobLoadoutManager.reclaim(target, profile.getJob());
                    player.method_7353(result.items() > 0
                            ? RpText.success("Dotation r\u00e9cup\u00e9r\u00e9e : " + result.items() + " objet(s).")
                            : RpText.warning("Aucun objet de dotation tra\u00e7able \u00e0 r\u00e9cup\u00e9rer."),
                            false);
                    audit = "jobadmin recuperer " + target.method_5477().getString() + " " + profile.getJob()
                            + " items=" + result.items();
                    break;
                }
                default:
                    player.method_7353(RpText.error("Action d'administration inconnue."), false);
                    break;
            }
            // An objective result takes priority over a loadout result. Either way, a failed
            // result clears the audit text so only changes that happened are logged.
            if (objectiveUpdate != null) {
                player.method_7353(objectiveUpdate.success() ? RpText.success(objectiveUpdate.message())
                        : RpText.error(objectiveUpdate.message()), false);
                if (!objectiveUpdate.success()) {
                    audit = "";
                }
            } else if (update != null) {
                player.method_7353(update.success() ? RpText.success(update.message()) : RpText.error(update.message()),
                        false);
                if (!update.success()) {
                    audit = "";
                }
            } else if (!action.equals("grant") && !action.equals("reclaim") && !action.equals("inspect_player")
                    && !action.equals("assign_job") && !action.equals("objective_set")
                    && !action.equals("objective_clear")) {
                player.method_7353(RpText.error("M\u00e9tier ou param\u00e8tres invalides."), false);
            }
            if (!audit.isBlank()) {
                StaffAuditLogger.log(player.method_5682(), player.method_5477().getString(), audit);
            }
            openJobAdmin(player, job);
        }
    }

    /**
     * Tells the newly assigned player what changed: items taken back from the old loadout, the new
     * loadout's equipped and stored counts, and the job objective, which is also sent to the
     * client HUD.
     */
    private static void announceJobAssignment(class_3222 target, JobAssignmentService.Result assignment) {
        JobLoadoutManager.TransitionResult transition = assignment.transition();
        if (transition != null) {
            if (transition.reclaimed().items() > 0) {
                target.method_7353(RpText.info("Ancienne dotation restitu\u00e9e : " + transition.reclaimed().items()
                        + " objet(s)."), false);
            }
            JobLoadoutManager.GrantResult granted = transition.granted();
            if (granted.applied()) {
                target.method_7353(RpText.success("Dotation de " + JobType.staffName(assignment.nextCombatJob())
                        + " re\u00e7ue : " + granted.equipped() + " pi\u00e8ce(s) \u00e9quip\u00e9e(s), "
                        + granted.inserted() + " objet(s) rang\u00e9(s)."), false);
            }
        }
        if (assignment.objective() != null) {
            sendObjective(target, assignment.objective());
            target.method_7353(RpText.info("Objectif de m\u00e9tier : " + assignment.objective().title + "."), false);
        }
    }

    /**
     * Opens the creation screen only for a verified player whose state is NO_CHARACTER. The
     * creation game mode is enforced first, and if that fails nothing is sent. The return value
     * tells the caller whether the screen was opened.
     */
    public static boolean openCreation(class_3222 player) {
        if (player != null && OfficialServerAuth.isVerified(player)
                && RpDataManager.characterState(player) == RpDataManager.CharacterState.NO_CHARACTER) {
            if (!CharacterCreationGameModeManager.enforce(player)) {
                return false;
            }
            ServerPlayNetworking.send(player, OPEN_CREATION, new class_2540(Unpooled.buffer()));
            return true;
        }
        return false;
    }

    /**
     * Exact comparison of every submitted field, case included. A resubmission differs in any way
     * is treated as a second character and refused.
     */
    private static boolean matchesExistingCharacter(
            RpProfile profile,
            String firstName,
            String lastName,
            int age,
            String description,
            String additionalInformation) {
        return profile != null
                && profile.getFirstName().equals(firstName)
                && profile.getLastName().equals(lastName)
                && profile.getAge() == age
                && profile.getShortDescription().equals(description)
                && profile.getAdditionalInformation().equals(additionalInformation);
    }

    /**
     * For example, the suffix "title" gives "screen.renrenix_rp.character_creation.title".
     */
    private static String characterCreationKey(String suffix) {
        // Every result message is a client-side translation key, not text, so the client shows it
        // in its own language.
        return "screen.renrenix_rp.character_creation." + suffix;
    }

    private static void sendCharacterCreationResult(
            class_3222 player,
            long requestId,
            boolean success,
            String message) {
        class_2540 result = new class_2540(Unpooled.buffer());
        result.writeBoolean(success);
        // A null message is written as an empty string so the packet layout is the same in every
        // case.
        result.method_10788(message == null ? "" : message, 256);
        result.writeLong(requestId);
        ServerPlayNetworking.send(player, CHARACTER_CREATION_RESULT, result);
    }

    /**
     * Decides the next onboarding step for a verified, loaded player. When the appearance creator
     * is disabled, the appearance counts as done. FirstConnectionFlow.next chooses between
     * character creation, appearance creation and the introduction, and an introduction already
     * running is not started again.
     */
    public static void continueFirstConnection(class_3222 player) {
        if (player != null && OfficialServerAuth.isVerified(player)) {
            RpDataManager.CharacterState characterState = RpDataManager.characterState(player);
            RpProfile profile = RpDataManager.getLoaded(player).orElse(null);
            if (characterState != RpDataManager.CharacterState.NOT_LOADED && profile != null) {
                ensureFirstGuildObjective(player, profile);
                boolean skinRpEnabled = SkinRpFeature.isCreatorGuiEnabled();
                boolean skinRpValidated = !skinRpEnabled
                        || SkinRpManager.get(player.method_5682(), player.method_5667()).hasAppearance();
                FirstConnectionFlow.Step step = FirstConnectionFlow.next(
                        characterState == RpDataManager.CharacterState.EXISTS, skinRpEnabled, skinRpValidated,
                        profile.isFirstIntroductionCompleted());
                switch (step) {
                    case CHARACTER_CREATION:
                        openCreation(player);
                        break;
                    case SKIN_RP_CREATION:
                        SkinRpPackets.ensureFirstCreation(player);
                        break;
                    case INTRODUCTION:
                        if (!isIntroductionRunning(player)) {
                            openIntroduction(player);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sends the target's profile card to the viewer. Public fields always go; the journal is
     * appended only when the viewer looks at their own created character. The own-profile flag
     * comes just before that block so the reader knows whether more data follows.
     */
    public static void openProfile(class_3222 viewer, class_3222 target) {
        RpProfile profile = RpDataManager.get(target);
        class_2540 data = new class_2540(Unpooled.buffer());
        boolean created = profile.isFirstJoinCompleted();
        data.writeBoolean(created);
        data.method_10814(profile.getFirstName());
        data.method_10814(profile.getLastName());
        data.writeInt(profile.getAge());
        data.method_10814(profile.getShortDescription());
        data.method_10814(profile.getRpTitle());
        data.method_10814(profile.getVisibleOccupation());
        data.method_10814(profile.getFormattedCode());
        data.method_10814(profile.getGuildRank());
        data.writeInt(profile.getReputation());
        data.method_10814(profile.getReputationTitle());
        boolean ownProfile = viewer.method_5667().equals(target.method_5667());
        data.writeBoolean(ownProfile);
        // The journal is only sent to the profile's owner
        if (created && ownProfile) {
            writeJournalData(data, target, profile);
        }
        ServerPlayNetworking.send(viewer, OPEN_PROFILE, data);
    }

    /**
     * Writes the journal block in fixed order: money and bank, active quests, recent history,
     * magic counters, properties, mini-guilds, permits, masteries, then the justice state.
     */
    private static void writeJournalData(class_2540 buf, net.minecraft.class_3222 player, RpProfile p) {
        buf.method_10814(MoneyManager.describeValueAsCoins(p.getMoney()));
        buf.method_10814(MoneyManager.describeValueAsCoins(p.getBank()));
        // Keeps accepted and submitted quests and sorts them by timestamp string, greatest first.
        // Ties go to the higher quest id. For example, two quests with equal timestamps and ids 3
        // and 7 put 7 first.
        List<QuestManager.PlayerQuest> activeQuests = QuestManager.listPlayer(player).stream()
                .filter(quest -> "accepted".equals(quest.status) || "submitted".equals(quest.status))
                .sorted(Comparator.comparing(RenrenixPackets::journalQuestTimestamp).reversed()
                        .thenComparing(Comparator.comparingInt((QuestManager.PlayerQuest quest) -> quest.questId).reversed()))
                .toList();
        // A quest whose definition was removed is still listed, with a placeholder title that
        // includes its id.
        String latestQuest = activeQuests.stream()
                .findFirst()
                .map(quest -> {
                    QuestManager.QuestDefinition definition = QuestManager.get(player.method_5682(), quest.questId);
                    String title = definition == null ? "Quête archivée (ID " + quest.questId + ")" : definition.title;
                    return title + " — " + QuestManager.statusDisplay(quest.status);
                })
                .orElse("Aucune quête active");
        buf.writeInt(activeQuests.size());
        buf.method_10814(latestQuest);
        buf.method_10814(JournalHistoryFormatter.recent(p.getQuestHistory(), 1, "Aucun événement récent"));

        var magic = MagicManager.get(player);
        buf.writeInt(MagicManager.mana(player));
        buf.writeInt(magic.learnedSpells.size());
        buf.writeInt(magic.totalCasts);
        buf.writeInt(magic.totalMastery());

        // At most eight properties and eight mini-guilds are listed, each as one comma-separated
        // line.
        List<String> properties = PropertyManager.listForCode(player.method_5682(), p.getPlayerCode()).stream()
                .limit(8)
                .map(property -> property.name + " (" + PropertyManager.managementLabel(player.method_5682(), property.id) + ")")
                .toList();
        buf.method_10814(joinInline(properties, "Aucune propriété"));
        List<String> miniGuilds = new ArrayList<>();
        for (FactionManager.Faction faction : FactionManager.memberships(player.method_5682(), p.getPlayerCode()).stream().limit(8).toList()) {
            FactionManager.Member member = faction.member(p.getPlayerCode());
            miniGuilds.add(faction.name + (member == null ? "" : " — " + member.rank));
        }
        buf.method_10814(joinInline(miniGuilds, "Aucune mini-guilde"));
        buf.method_10814(joinInline(p.getPermits(), "Aucun permis"));
        buf.method_10814(joinInline(p.getMasteredJobs(), "Aucune maîtrise"));
        JusticeManager.CriminalRecord criminalRecord = JusticeManager.getRecord(player.method_5682(), player.method_5667());
        boolean wanted = criminalRecord != null && criminalRecord.wanted;
        // Jail is active only while jailedUntil, in epoch milliseconds, is still in the future.
        boolean jailed = criminalRecord != null && criminalRecord.jailedUntil > System.currentTimeMillis();
        buf.writeBoolean(wanted);
        // The wanted reason is shown only when the player is wanted and a reason is stored;
        // otherwise a fixed "no active notice" text is sent.
        buf.method_10814(wanted && !criminalRecord.wantedReason.isBlank() ? criminalRecord.wantedReason : "Aucun avis actif");
        buf.writeInt(criminalRecord == null ? 0 : criminalRecord.pendingFines);
        buf.writeBoolean(jailed);
        buf.method_10814(jailed
                ? safeJournalText(criminalRecord.jailPrison, "Prison") + " — " + safeJournalText(criminalRecord.jailCell, "Cellule")
                : "Libre");
    }

    /**
     * Uses the submission time when present, otherwise the acceptance time, and otherwise an empty
     * string, which sorts last in the descending order above.
     */
    private static String journalQuestTimestamp(QuestManager.PlayerQuest quest) {
        if (quest.submittedAt != null && !quest.submittedAt.isBlank()) {
            return quest.submittedAt;
        }
        return quest.acceptedAt == null ? "" : quest.acceptedAt;
    }

    /**
     * For example, ["A", "B"] gives "A, B", while an empty or null list gives emptyValue.
     */
    private static String joinInline(List<String> values, String emptyValue) {
        return values == null || values.isEmpty() ? emptyValue : String.join(", ", values);
    }

    private static String safeJournalText(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Short summary for the pause screen: creation flag, names, visible occupation, guild rank and
     * formatted code.
     */
    private static void sendPauseProfile(net.minecraft.class_3222 player) {
        RpProfile p = RpDataManager.get(player);
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.writeBoolean(p.isFirstJoinCompleted());
        buf.method_10814(p.getFirstName());
        buf.method_10814(p.getLastName());
        buf.method_10814(p.getVisibleOccupation());
        buf.method_10814(p.getGuildRank());
        buf.method_10814(p.getFormattedCode());
        ServerPlayNetworking.send(player, PAUSE_PROFILE_DATA, buf);
    }

    /**
     * Builds the skill screen for the player's current job. The layout is mastery and experience,
     * the resource gauge, skills, aptitude values, an optional spirit-guide block, then two tagged
     * aptitude blocks and the skill graph. A character not yet created and a client without the
     * channel each get a chat message instead.
     */
    public static void openSkillTree(net.minecraft.class_3222 player) {
        RpProfile p = RpDataManager.get(player);
        if (!p.isFirstJoinCompleted()) {
            player.method_7353(RpText.error("Créez votre personnage avant d'ouvrir vos compétences."), false);
            return;
        }
        if (!ServerPlayNetworking.canSend(player, OPEN_SKILL_TREE)) {
            player.method_7353(RpText.error("L'interface de compétences est indisponible sur cette connexion."), false);
            return;
        }
        // Prepares the skill profile before reading the current job and its progress, so both
        // exist for a new or changed job.
        JobSkillManager.ensureProfile(player, p);
        String job = JobSkillManager.currentJob(p);
        RpProfile.JobSkillProgress progress = p.getJobSkillProgress(job);
        List<JobSkillManager.SkillDefinition> skills = new ArrayList<>(JobSkillManager.skillsForJob(player, job));

        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10788(job, 64);
        buf.method_10788(JobType.staffName(job), 96);
        buf.writeInt(progress.getMasteryLevel());
        buf.writeInt(progress.getExperience());
        buf.writeInt(JobSkillManager.experienceForNextLevel(player.method_5682(), progress.getMasteryLevel()));
        buf.writeInt(progress.getAvailablePoints());
        buf.method_10788(JobSkillManager.resourceName(job), 64);
        buf.writeInt(JobSkillManager.resourceValue(player, job, progress));
        buf.writeInt(JobSkillManager.resourceMaximum(player, job, progress));
        SkillTreePacketCodec.writeCount(buf, skills.size(), 128);
        for (JobSkillManager.SkillDefinition skill : skills) {
            SkillTreePacketCodec.writeSkill(buf, skill, progress.hasSkill(skill.id()),
                    JobSkillManager.isEquipped(progress, skill), progress.activeSlot(skill.id()));
        }
        JobAptitudeSnapshot aptitudes = JobAptitudeResolver.resolve(job, progress.getMasteryLevel(), RenrenixConfig.get(player.method_5682()).jobMastery);
        buf.writeByte(2);
        buf.writeInt(aptitudes.strength());
        buf.writeInt(aptitudes.resilience());
        buf.writeInt(aptitudes.agility());
        buf.writeInt(aptitudes.craft());
        buf.writeInt(aptitudes.resourceEfficiency());
        buf.writeInt(aptitudes.support());
        ShamanSpiritManager.GuideSnapshot spiritGuide = ShamanSpiritManager.guideSnapshot(player);
        // The spirit-guide fields follow only when the flag is true; otherwise the reader goes
        // straight to the next block.
        buf.writeBoolean(spiritGuide.available());
        if (spiritGuide.available()) {
            buf.method_10788(spiritGuide.selectedFocus(), 64);
            buf.writeInt(spiritGuide.activeCount());
            buf.writeInt(spiritGuide.activeLimit());
            buf.writeInt(spiritGuide.summonCost());
            buf.writeInt(spiritGuide.secondSpiritMastery());
            buf.writeInt(spiritGuide.thirdSpiritMastery());
            buf.writeInt(spiritGuide.switchCooldownSeconds());
            buf.writeInt(spiritGuide.deathCooldownSeconds());
            buf.writeLong(spiritGuide.switchRemainingSeconds());
            buf.writeLong(spiritGuide.deathRemainingSeconds());
            buf.method_10788(spiritGuide.form(), 24);
            buf.writeInt(spiritGuide.developedFormMastery());
            buf.writeInt(spiritGuide.greatFormMastery());
            buf.writeBoolean(spiritGuide.focusRequired());
        }
        buf.writeInt(0x41505439); // APT9
        buf.writeByte(1);
        buf.writeInt(aptitudes.vitality());
        buf.writeInt(aptitudes.reserve());
        buf.writeInt(aptitudes.breath());
        buf.writeInt(0x41505450); // APTP
        buf.writeByte(1);
        // No count precedes these ints, so the number of values JobSkillManager returns must equal
        // the number the reader expects.
        for (int nextMastery : JobSkillManager.aptitudeNextMasteries(player)) {
            buf.writeInt(nextMastery);
        }
        SkillTreeGraphCodec.write(buf, job, progress);
        ServerPlayNetworking.send(player, OPEN_SKILL_TREE, buf);
    }

    /**
     * Opens the staff panel after a fresh capability sync. It gathers health figures and a
     * diagnostic run and sends them in one payload. In a development environment it also logs
     * before building and after sending.
     */
    public static void openStaffHub(net.minecraft.class_3222 player) {
        StaffCapabilitySnapshot capabilities = StaffCapabilityServerState.syncFresh(player);
        if (!capabilities.allows(StaffCapability.STAFF_HUB)) {
            player.method_7353(RpText.error("Accès réservé aux administrateurs et modérateurs actifs."), false);
            return;
        }
        if (!ServerPlayNetworking.canSend(player, OPEN_STAFF_HUB)) {
            player.method_7353(RpText.error("Le panneau staff est indisponible sur cette connexion."), false);
            return;
        }

        RenrenixHealthManager.Snapshot health = RenrenixHealthManager.snapshot(player.method_5682());
        RenrenixDiagnosticManager.Report diagnostic = RenrenixDiagnosticManager.run(player.method_5682());
        if (net.fabricmc.loader.api.FabricLoader.getInstance().isDevelopmentEnvironment()) {
            RenrenixRpMod.LOGGER.info("[F4 runtime] server permission accepted player={} capability=STAFF_HUB; snapshot staff prepared tps={} players={} errors={} warnings={}",
                    player.method_5477().getString(), health.tps(), health.onlinePlayers(), diagnostic.errors(), diagnostic.warnings());
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.writeLong(health.usedMemory());
        buf.writeLong(health.committedMemory());
        buf.writeLong(health.maxMemory());
        buf.writeDouble(health.averageTickMs());
        buf.writeDouble(health.tps());
        buf.writeInt(health.jsonCacheEntries());
        buf.writeInt(health.onlinePlayers());
        buf.writeInt(health.storedProfiles());
        buf.writeInt(health.npcs());
        buf.writeInt(health.properties());
        buf.writeInt(health.mobZones());
        buf.writeInt(health.allowedMobZones());
        buf.writeInt(health.activeCrossings());
        buf.writeInt(health.activeTravelers());
        buf.writeInt(health.catalog().quests());
        buf.writeInt(health.catalog().spells());
        buf.writeInt(health.catalog().dialogues());
        buf.writeInt(health.catalog().rewards());
        buf.writeInt(health.catalog().issues());
        buf.writeInt(diagnostic.errors());
        buf.writeInt(diagnostic.warnings());
        // At most twelve issues are sent, but the full error and warning counts are sent too. For
        // example, 20 issues send the first 12 with counts that still add up to 20.
        int shown = Math.min(12, diagnostic.issues().size());
        buf.writeInt(shown);
        for (int i = 0; i < shown; i++) {
            RenrenixDiagnosticManager.Issue issue = diagnostic.issues().get(i);
            buf.method_10814(issue.severity().name());
            buf.method_10814(issue.code());
            buf.method_10814(issue.message());
        }
        // The administrator flag goes last, so a moderator's panel can hide actions reserved for
        // administrators.
        buf.writeBoolean(RenrenixPermissions.isAdministrator(player));
        ServerPlayNetworking.send(player, OPEN_STAFF_HUB, buf);
        if (net.fabricmc.loader.api.FabricLoader.getInstance().isDevelopmentEnvironment()) {
            RenrenixRpMod.LOGGER.info("[F4 runtime] server response sent packet=renrenix_rp:open_staff_hub player={}",
                    player.method_5477().getString());
        }
    }

    /**
     * Sends the guide's header fields and six progress flags: character created, guild card held,
     * at least one quest done, a job other than civil, mastery above 1, and at least one property.
     */
    public static void openPlayerGuide(net.minecraft.class_3222 player) {
        if (!ServerPlayNetworking.canSend(player, OPEN_PLAYER_GUIDE)) {
            player.method_7353(RpText.error("Le guide Renrenix est indisponible sur cette connexion."), false);
            return;
        }
        RpProfile p = RpDataManager.get(player);
        JobSkillManager.ensureProfile(player, p);
        RpProfile.JobSkillProgress skill = p.getJobSkillProgress(JobSkillManager.currentJob(p));
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(p.getDisplayName(player.method_5477().getString()));
        buf.method_10814(p.getFormattedCode());
        buf.method_10814(p.getVisibleOccupation());
        buf.method_10814(p.getGuildRank());
        buf.writeBoolean(p.isFirstJoinCompleted());
        buf.writeBoolean(p.hasGuildCard());
        buf.writeBoolean(p.completedQuestCount() > 0);
        buf.writeBoolean(!"civil".equals(JobSkillManager.currentJob(p)));
        buf.writeBoolean(skill.getMasteryLevel() > 1);
        buf.writeBoolean(!PropertyManager.listForCode(player.method_5682(), p.getPlayerCode()).isEmpty());
        ServerPlayNetworking.send(player, OPEN_PLAYER_GUIDE, buf);
    }

    /**
     * Ignores requests from players without a created character. A blank skill id only reopens the
     * screen with an error. Every other request reopens the screen after the manager call, so the
     * client always sees the current state.
     */
    private static void handleSkillTreeAction(net.minecraft.class_3222 player, String action, String skillId, int slot) {
        RpProfile p = RpDataManager.get(player);
        if (!p.isFirstJoinCompleted()) return;
        String cleanAction = action == null ? "" : action.trim().toLowerCase(Locale.ROOT);
        String cleanSkillId = skillId == null ? "" : skillId.trim();
        if (cleanSkillId.isBlank()) {
            player.method_7353(RpText.error("Sélectionnez une compétence."), false);
            openSkillTree(player);
            return;
        }
        switch (cleanAction) {
            case "unlock" -> JobSkillManager.unlock(player, p, cleanSkillId);
            case "equip" -> JobSkillManager.equip(player, p, cleanSkillId, slot);
            case "unequip" -> JobSkillManager.unequip(player, p, cleanSkillId);
            default -> player.method_7353(RpText.error("Action de compétence inconnue."), false);
        }
        openSkillTree(player);
    }

    public static void openMagicTable(net.minecraft.class_3222 player, class_2338 pos) {
        // Paladins are turned away before any other check and lose any stored table context, so
        // they cannot keep using a table opened earlier.
        if (fr.renrenix.rp.magic.PaladinSacredMagic.authorized(player)) {
            MAGIC_TABLE_CONTEXTS.remove(player.method_5667());
            player.method_7353(RpText.error("Le Paladin utilise uniquement sa magie sacrée, avec une épée."), true);
            return;
        }
        // The block type and the distance are both checked before a context is stored. A failed
        // open also removes any old context.
        if (player == null || pos == null || !(player.method_37908() instanceof net.minecraft.class_3218 world)
                || !isValidMagicTableBlock(world, pos) || !isNearMagicTable(player, world, pos)) {
            if (player != null) MAGIC_TABLE_CONTEXTS.remove(player.method_5667());
            return;
        }
        // The dimension is stored as its id string; isValidMagicTableContext compares it with the
        // player's current dimension on every later action.
        String dimension = world.method_27983().method_29177().toString();
        MAGIC_TABLE_CONTEXTS.put(player.method_5667(), MagicTableContext.open(dimension, pos));
        sendMagicTableSnapshot(player);
    }

    /**
     * Resends the table screen from the stored context without creating a new one. Action handlers
     * use it to refresh. An invalid or expired context is removed and nothing is sent.
     */
    public static void openMagicTable(net.minecraft.class_3222 player) {
        MagicTableContext context = player == null ? null : MAGIC_TABLE_CONTEXTS.get(player.method_5667());
        if (!isValidMagicTableContext(player, context)) {
            if (player != null) MAGIC_TABLE_CONTEXTS.remove(player.method_5667());
            return;
        }
        sendMagicTableSnapshot(player);
    }

    /**
     * Builds the table payload: wand flag and mana, wand section, six slot pairs, the visible
     * spell list, a fixed integer, then one details record per listed spell. Without a wand,
     * placeholders of the same shape are written, so the layout never changes.
     */
    private static void sendMagicTableSnapshot(net.minecraft.class_3222 player) {

        class_2540 buf = new class_2540(Unpooled.buffer());
        MagicProfile magicProfile = MagicManager.get(player);
        class_1799 wand = MagicManager.heldWand(player);
        boolean etherAccess = MagicManager.hasEtherAccess(player);
        boolean hasWand = !wand.method_7960();
        buf.writeBoolean(hasWand);
        buf.writeInt(MagicManager.mana(player));
        MagicElement wandManaElement = MagicElement.ARCANE;
        if (hasWand) {
            // The held wand is normalised before any of its data is read, so tier, element, mana
            // and slots are read from its normalised state.
            MagicWandItem.normalize(wand, player);
            MagicTier tier = MagicWandItem.getTier(wand);
            MagicElement element = wandManaElement = MagicWandItem.getElement(wand);
            buf.method_10814(tier.displayName());
            // An ether wand shows an unreadable element name to players without ether access, and
            // ether spells in its slots are blanked below.
            buf.method_10814(element.school() == MagicElement.ETHER && !etherAccess ? "Indéchiffrable" : element.displayName());
            buf.writeInt(MagicWandItem.getMana(wand));
            buf.writeInt(MagicManager.maximumFocus(player));
            buf.writeInt(MagicWandItem.getProgress(wand));
            buf.writeInt(tier.progressRequired());
            buf.writeInt(tier.spellSlots());
            buf.writeInt(MagicWandItem.getSelectedSlot(wand));
            // Six slot pairs are always written, whatever the wand's slot count. For example, a
            // two-slot wand still sends six entries, with empty ids past its own slots.
            for (int slot = 0; slot < 6; slot++) {
                fr.renrenix.rp.magic.MagicSpell spell = fr.renrenix.rp.magic.MagicSpells.get(MagicWandItem.getSpell(wand, slot));
                if (spell != null && spell.element() == fr.renrenix.rp.magic.MagicElement.ETHER && !etherAccess) {
                    spell = null;
                }
                buf.method_10814(spell == null ? "" : spell.id());
                buf.method_10814(spell == null ? "Vide" : spell.displayName());
            }
        } else {
            buf.method_10814("Aucun");
            buf.method_10814("Aucun");
            buf.writeInt(0);
            buf.writeInt(0);
            buf.writeInt(0);
            buf.writeInt(0);
            buf.writeInt(0);
            buf.writeInt(0);
            for (int i = 0; i < 6; i++) {
                buf.method_10814("");
                buf.method_10814("Vide");
            }
        }
        // Despite its name, this list holds every visible spell that the content catalog
        // configures, learned or not. Whether each one is learned goes in the details section. It
        // is sorted by tier rank, then element order, then display name.
        List<MagicSpell> learnedSpells = MagicSpells.visibleSpells(etherAccess).stream()
                .map(spell -> ContentCatalogManager.configuredSpell(player.method_5682(), spell))
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing((MagicSpell spell) -> spell.tier().progressionRank())
                        .thenComparing(spell -> spell.element().ordinal())
                        .thenComparing(MagicSpell::displayName))
                .toList();
        buf.writeInt(learnedSpells.size());
        for (MagicSpell spell : learnedSpells) {
            buf.method_10814(spell.id());
            buf.method_10814(spell.displayName());
            buf.method_10814(spell.element().displayName());
            buf.method_10814(spell.tier().displayName());
            buf.method_10814(spell.type().displayName());
            // Costs are adjusted for the held wand's element. ARCANE is used when no wand is held.
            buf.writeInt(MagicManager.adjustedManaCost(player, spell, wandManaElement));
            buf.writeInt(MagicManager.adjustedCooldownSeconds(player, spell, wandManaElement));
            buf.writeInt(spell.definition().castTimeTicks());
        }
        // A fixed integer written between the summary list and the details list; the reader has to
        // consume it at exactly this position.
        buf.writeInt(1_296_520_753);
        buf.method_10804(learnedSpells.size());
        for (MagicSpell spell : learnedSpells) {
            SpellDefinition definition = spell.definition();
            new MagicSpellDetailsPayload(
                    magicProfile.hasLearned(spell.id()),
                    definition.rpDescription(),
                    definition.gameplayDescription(),
                    definition.effectsDescription(),
                    spell.range(),
                    definition.damage()).write(buf);
        }
        ServerPlayNetworking.send(player, OPEN_MAGIC_TABLE, buf);
    }

    /**
     * The values shown in the guild management panel for one inspected character, with eligibility
     * figures, review status and target rank.
     */
    private record GuildPlayerProgressionSnapshot(String rpName, int code, String job, String rank,
                                                  int reputation, int requiredReputation, int validatedQuests,
                                                  int requiredQuests, boolean eligible, String reviewStatus,
                                                  String reviewRank, String targetRank) {}

    /**
     * Opens the quest board for an NPC. The NPC is fetched again by id, so a stale or client-built
     * object is not trusted. The board opens only when that NPC is active, serves quests, is near,
     * and has a known live position.
     */
    public static void openQuestBoard(class_3222 player, NpcManager.Npc npc) {
        if (player == null || npc == null) {
            return;
        }
        if (!NpcServiceAccess.requireIdentity(player)) {
            QUEST_BOARD_CONTEXTS.remove(player.method_5667());
            return;
        }
        // Any earlier context is removed before validation, so a failed open leaves the player
        // with no quest-board context at all.
        QUEST_BOARD_CONTEXTS.remove(player.method_5667());
        NpcManager.Npc authoritativeNpc = npc.id <= 0 ? null : NpcManager.get(player.method_5682(), npc.id);
        if (authoritativeNpc == null || !Boolean.TRUE.equals(authoritativeNpc.active) || !QuestManager.isQuestNpc(authoritativeNpc) || !RenrenixPackets.isNearNpc(player, authoritativeNpc)) {
            player.method_7353(RpText.error("Vous devez rester pr\u00e8s d'un tableau des qu\u00eates ou d'un PNJ de Guilde actif."), false);
            return;
        }
        class_243 position = NpcManager.livePosition(player.method_5682(), authoritativeNpc);
        if (position == null) {
            return;
        }
        beginQuestBoardSession(player, authoritativeNpc, QuestBoardContext.forNpc(authoritativeNpc, position));
    }

    /**
     * Block version. It checks that the block at the position is a quest board and within range,
     * then opens the virtual board with a block-sourced context.
     */
    public static void openQuestBoard(class_3222 player, class_2338 boardPos) {
        if (player == null || boardPos == null || !(player.method_37908() instanceof class_3218)) {
            return;
        }
        class_3218 world = (class_3218)player.method_37908();
        QUEST_BOARD_CONTEXTS.remove(player.method_5667());
        if (!(world.method_8320(boardPos).method_26204() instanceof QuestBoardBlock) || !RenrenixPackets.isNearQuestBoardBlock(player, world, boardPos)) {
            player.method_7353(RpText.error("Vous devez rester pr\u00e8s du Tableau des Qu\u00eates."), false);
            return;
        }
        String dimension = world.method_27983().method_29177().toString();
        RenrenixPackets.beginQuestBoardSession(player, QuestBoardBlock.virtualQuestBoard(), QuestBoardContext.forBlock(dimension, boardPos));
    }

    /**
     * An active objective linked to the player's job keeps the board closed. Otherwise a pending
     * "tableau.quetes" objective is completed, even when the client cannot show the screen. The
     * context is stored only when the screen packet will actually be sent.
     */
    private static void beginQuestBoardSession(class_3222 player, NpcManager.Npc board, QuestBoardContext context) {
        ObjectiveManager.ObjectiveDefinition blockingObjective = ObjectiveManager.activeLinkedJobObjective(player);
        if (blockingObjective != null) {
            player.method_7353(RpText.warning("Le Tableau des Qu\u00eates restera scell\u00e9 tant que l'objectif \"" + blockingObjective.title + "\" ne sera pas termin\u00e9."), false);
            return;
        }
        ObjectiveManager.completeIfActive(player, "tableau.quetes");
        if (!ServerPlayNetworking.canSend(player, OPEN_QUEST_BOARD)) {
            player.method_7353(RpText.info("Tableau des Qu\u00eates disponible avec /quest."), false);
            return;
        }
        QUEST_BOARD_CONTEXTS.put(player.method_5667(), context);
        RenrenixPackets.sendQuestBoardSnapshot(player, board);
    }

    /**
     * Lists every active quest with the player's own status for it. Objective, proof and reward
     * text are shortened to fit the board.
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

    /**
     * The blacksmith checks come first and may handle the interaction completely. A missing
     * identity stops here. The payload ends with a voice session UUID only when one was started,
     * so the reader learns it exists only from the extra bytes.
     */
    public static void openNpcMenu(class_3222 player, NpcManager.Npc npc) {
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
        buf.method_10814(npc.skin == null ? "" : npc.skin);
        buf.method_10814(npc.model == null ? "classic" : npc.model);
        buf.method_10814(npc.pose == null ? "neutre" : npc.pose);
        buf.writeBoolean(npc.legal);
        buf.method_10814(NpcManager.dialogueFor(player, npc));
        buf.method_10814(RenrenixPackets.npcContextLine(player, npc));
        buf.method_10814(RenrenixPackets.npcBoatPrice(npc));
        buf.writeLong(RenrenixPackets.npcBoatDepartureSeconds(player, npc));
        UUID voiceSession = BatelierNpcVoices.begin(player, npc);
        if (voiceSession != null) {
            buf.method_10797(voiceSession);
        }
        ServerPlayNetworking.send(player, OPEN_NPC_MENU, buf);
        // The welcome line is played after the menu packet, using the same voice session id
        // (possibly null).
        BatelierNpcVoices.welcome(player, npc, voiceSession);
    }

    public static void openGuildManagement(class_3222 player, NpcManager.Npc npc) {
        RenrenixPackets.openGuildManagement(player, npc, 1, 0);
    }

    /**
     * Either personnel or rank permission opens the screen. Each action then checks the permission
     * it needs, in handleGuildPersonnelAction.
     */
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
     * Opens the rescue screen when the NPC is still a rescue NPC and the client has the channel.
     * The delay is sent as at least 1, for example 0 is sent as 1. The return value tells the
     * caller whether the screen was sent.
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

    /**
     * Main guild-management screen. The page is clamped to 1..3, for example 0 becomes 1 and 5
     * becomes 3. A selected guild that no longer exists is reset to 0. After the faction list, an
     * optional player snapshot and a property label per faction are appended.
     */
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
        if (selectedGuildId > 0 && FactionManager.get(player.method_5682(), selectedGuildId) == null) {
            selectedGuildId = 0;
        }
        String accessLabel = "Ma\u00eetre / Officier / Coordinateur / R\u00e9ception";
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.writeInt(npc.id);
        buf.method_10814(npc.name);
        buf.method_10814(accessLabel);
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
        buf.writeByte(1);
        // The snapshot fields follow only when this flag is true; otherwise the reader goes
        // straight to the next section.
        buf.writeBoolean(playerSnapshot != null);
        if (playerSnapshot != null) {
            RenrenixPackets.writeGuildPlayerProgressionSnapshot(buf, playerSnapshot);
        }
        buf.writeByte(2);
        buf.writeInt(factions.size());
        for (FactionManager.Faction faction : factions) {
            buf.writeInt(faction.id);
            buf.method_10788(faction.propertyId > 0 ? PropertyManager.managementLabel(player.method_5682(), faction.propertyId) : "aucune", 64);
        }
        ServerPlayNetworking.send(player, OPEN_GUILD_MANAGEMENT, buf);
    }

    /**
     * Applies a management action. Identity, NPC role and distance, and base permission are
     * checked first, then a specific permission for each action family. Inspection, promotion hold
     * and direct player actions are handled here. The rest become a server command run with the
     * player's command source, so the command is still subject to that source's permissions.
     */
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
        String cleanAction = action == null ? "" : action.trim().toLowerCase(Locale.ROOT);
        String cleanText = valueText == null ? "" : valueText.trim();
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
        boolean guildPersonnelAction = "player_job".equals(cleanAction) || "player_tree_reset".equals(cleanAction) || "player_reconvert".equals(cleanAction);
        if (guildPersonnelAction && !RenrenixPermissions.canManageGuildPersonnel(player)) {
            RankAccessDeniedNotifier.notify(player);
            return;
        }
        if ("create_card".equals(cleanAction) && !RenrenixPermissions.canWelcomeAdventurer(player)) {
            RankAccessDeniedNotifier.notify(player);
            return;
        }
        // A successful lookup is audited, because inspecting a file can also record the player's
        // eligibility, as guildPlayerProgressionSnapshot does.
        if ("player_inspect".equals(cleanAction)) {
            GuildPlayerProgressionSnapshot snapshot = RenrenixPackets.guildPlayerProgressionSnapshot(player, code);
            if (snapshot != null) {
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
        if (RenrenixPackets.isDirectGuildPlayerAction(cleanAction)) {
            RenrenixPackets.handleDirectGuildPlayerAction(player, npc, cleanAction, code, cleanText);
            RenrenixPackets.openGuildManagement(player, npc, 1, 0, RenrenixPackets.guildPlayerProgressionSnapshot(player, code));
            return;
        }
        // An empty string marks invalid input. For example, rank_up with code 12 and text "F"
        // becomes "rankup 12 F" when "F" is a valid guild rank, while reputation outside -100..100
        // becomes "".
        String command = switch (cleanAction) {
            case "rank_up" -> code <= 0 || !GuildRank.isValid(cleanText) ? "" : "rankup " + code + " " + cleanText;
            case "rank_down" -> code <= 0 || !GuildRank.isValid(cleanText) ? "" : "rankdown " + code + " " + cleanText;
            case "player_reputation" -> code <= 0 || number < -100 || number > 100 ? "" : "setreputation " + code + " " + number;
            case "create_guild" -> code <= 0 || cleanText.isBlank() || !RpValidation.isCleanText(cleanText, 64) ? "" : "miniguilde create " + code + " " + cleanText;
            // Deleting a guild requires the literal text CONFIRMER, which is translated into the
            // command's own lowercase confirmation word.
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
        if (command.isBlank()) {
            player.method_7353(RpText.error("Action de gestion invalide ou incompl\u00e8te."), false);
            return;
        }
        player.method_5682().method_3734().method_44252(player.method_5671(), command);
        // Page 2: guild creation/deletion, page 1: player rank/reputation, page 3: everything else
        int nextPage = cleanAction.equals("create_guild") || cleanAction.equals("delete_guild") ? 2 : (cleanAction.startsWith("rank_") || cleanAction.equals("player_reputation") ? 1 : 3);
        // Only page 1 shows the player panel, so the snapshot is rebuilt only when that page comes
        // next. After a deletion the selection returns to 0 because the guild no longer exists.
        GuildPlayerProgressionSnapshot snapshot = nextPage == 1 ? RenrenixPackets.guildPlayerProgressionSnapshot(player, code) : null;
        RenrenixPackets.openGuildManagement(player, npc, nextPage, cleanAction.equals("delete_guild") ? 0 : guildId, snapshot);
    }

    /**
     * Marks an eligible character's next promotion as pending review. The target must be online
     * with a valid guild file, modifiable by the actor, and eligible. A review already pending for
     * the same rank is left unchanged and not logged again. If the save fails, the old review
     * state is restored. Every path after the lookup returns a fresh snapshot for the panel.
     */
    private static GuildPlayerProgressionSnapshot putGuildPromotionOnHold(class_3222 actor, int code) {
        // Codes outside 1..9999 skip the lookup and are reported as not found.
        class_3222 target = code < 1 || code > 9999
                ? null
                : RpDataManager.findOnlinePlayerByCode(actor.method_5682(), code);
        if (target == null) {
            actor.method_7353(RpText.error("Aucun personnage connecté ne possède ce code."), false);
            return null;
        }

        RpProfile profile = RpDataManager.get(target);
        if (!profile.isFirstJoinCompleted() || !profile.hasGuildCard()) {
            actor.method_7353(RpText.error("Ce personnage ne possède pas de dossier de Guilde valide."), false);
            return guildPlayerProgressionSnapshot(actor, code);
        }
        if (!canModifyGuildPersonnelTarget(actor, target, profile)) {
            return guildPlayerProgressionSnapshot(actor, code);
        }

        RenrenixConfig.GuildProgressionSettings settings = RenrenixConfig.get(actor.method_5682()).guildProgression;
        GuildProgressionManager.Eligibility eligibility = GuildProgressionManager.eligibility(profile, settings);
        if (!eligibility.eligible() || eligibility.targetRank().isBlank()) {
            actor.method_7353(RpText.error("Ce dossier ne remplit pas encore les conditions de la prochaine promotion."), false);
            return guildPlayerProgressionSnapshot(actor, code);
        }

        boolean alreadyPending = "pending".equals(profile.getPromotionReviewStatus())
                && eligibility.targetRank().equals(profile.getPromotionReviewRank());
        RpProfile.PromotionReviewState previousReview = profile.promotionReviewState();
        if (!alreadyPending && !profile.markPromotionReviewPending(eligibility.targetRank())) {
            actor.method_7353(RpText.error("Ce dossier ne peut pas encore etre mis en attente."), false);
            return guildPlayerProgressionSnapshot(actor, code);
        }
        if (!alreadyPending && !RpDataManager.save(target)) {
            profile.restorePromotionReviewState(previousReview);
            actor.method_7353(RpText.error("La mise en attente n'a pas pu etre sauvegardee."), false);
            return guildPlayerProgressionSnapshot(actor, code);
        }
        if (!alreadyPending) {
            StaffAuditLogger.log(actor.method_5682(), "GUILDE", actor.method_5477().getString(),
                    "Dossier du code " + profile.getFormattedCode() + " mis en attente pour "
                            + eligibility.currentRank() + " -> " + eligibility.targetRank());
        }
        return guildPlayerProgressionSnapshot(actor, code);
    }

    /**
     * Returns null when the code is out of range, the actor lacks rank permission, or the target
     * is offline or not created. Looking at an eligible file also records eligibility and saves
     * it; a failed save puts back the earlier review state.
     */
    private static GuildPlayerProgressionSnapshot guildPlayerProgressionSnapshot(class_3222 actor, int code) {
        if (code < 1 || code > 9999 || !RenrenixPermissions.canChangeGuildRank(actor)) {
            return null;
        }
        class_3222 target = RpDataManager.findOnlinePlayerByCode(actor.method_5682(), code);
        if (target == null) {
            return null;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!profile.isFirstJoinCompleted()) {
            return null;
        }
        GuildProgressionManager.Eligibility eligibility = GuildProgressionManager.eligibility(
                profile,
                RenrenixConfig.get(actor.method_5682()).guildProgression
        );
        RpProfile.PromotionReviewState eligibilitySnapshot = profile.promotionReviewState();
        if (eligibility.eligible() && profile.recordPromotionEligibility(eligibility.targetRank())) {
            if (RpDataManager.save(target)) {
                StaffAuditLogger.log(actor.method_5682(), "PROGRESSION", "Système",
                        "Eligibilite de promotion enregistree lors de la consultation du code "
                                + profile.getFormattedCode() + " : " + eligibility.currentRank()
                                + " -> " + eligibility.targetRank());
            } else {
                profile.restorePromotionReviewState(eligibilitySnapshot);
            }
        }
        return new GuildPlayerProgressionSnapshot(
                profile.getDisplayName(target.method_5477().getString()),
                profile.getPlayerCode(),
                JobType.staffName(JobSkillManager.currentJob(profile)),
                profile.getGuildRank(),
                eligibility.reputation(),
                eligibility.requiredReputation(),
                eligibility.validatedQuests(),
                eligibility.requiredQuests(),
                eligibility.eligible(),
                profile.getPromotionReviewStatus(),
                profile.getPromotionReviewRank(),
                eligibility.targetRank()
        );
    }

    /**
     * Field caps match the panel's reads: 96 characters for the name, 64 for the job, and 8 for
     * ranks. A longer value does not fit these caps.
     */
    private static void writeGuildPlayerProgressionSnapshot(class_2540 buf,
                                                            GuildPlayerProgressionSnapshot snapshot) {
        buf.method_10788(snapshot.rpName(), 96);
        buf.writeInt(snapshot.code());
        buf.method_10788(snapshot.job(), 64);
        buf.method_10788(snapshot.rank(), 8);
        buf.writeInt(snapshot.reputation());
        buf.writeInt(snapshot.requiredReputation());
        buf.writeInt(snapshot.validatedQuests());
        buf.writeInt(snapshot.requiredQuests());
        buf.writeBoolean(snapshot.eligible());
        buf.method_10788(snapshot.reviewStatus(), 16);
        buf.method_10788(snapshot.reviewRank(), 8);
        buf.method_10788(snapshot.targetRank(), 8);
    }

    /**
     * Checks run in this order: identity, NPC role and distance, the permission for the action
     * type, code range, the online target, character created, known action, then the target rules.
     * Promote, demote and dismiss go to helpers. Assign checks that the job is assignable and the
     * target holds a card, then saves, restoring the old job on failure.
     */
    private static void handleGuildPersonnelAction(class_3222 actor, int npcId, int code,
                                                   String action, String requestedJob) {
        if (!NpcServiceAccess.requireIdentity(actor)) {
            return;
        }

        NpcManager.Npc npc = NpcManager.get(actor.method_5682(), npcId);
        if (npc == null || !"personnelguilde".equals(npc.role) || !isNearNpc(actor, npc)) {
            actor.method_7353(RpText.error("Vous devez rester près du PNJ du Personnel de Guilde."), false);
            return;
        }
        String cleanAction = action == null ? "" : action.trim().toLowerCase(Locale.ROOT);
        boolean rankAction = "promote".equals(cleanAction) || "demote".equals(cleanAction);
        // Promote and demote need rank permission; assign and dismiss need personnel permission.
        if (rankAction
                ? !RenrenixPermissions.canChangeGuildRank(actor)
                : !RenrenixPermissions.canManageGuildPersonnel(actor)) {
            RankAccessDeniedNotifier.notify(actor);
            return;
        }
        if (code < 1 || code > 9999) {
            actor.method_7353(RpText.error("Saisissez un code valide entre 0001 et 9999."), false);
            return;
        }

        class_3222 target = RpDataManager.findOnlinePlayerByCode(actor.method_5682(), code);
        if (target == null) {
            actor.method_7353(RpText.error("Aucun personnage connecté ne possède ce code."), false);
            return;
        }

        RpProfile profile = RpDataManager.get(target);
        if (!profile.isFirstJoinCompleted()) {
            actor.method_7353(RpText.error("Ce joueur doit terminer la création de son personnage."), false);
            return;
        }
        if (!Set.of("assign", "promote", "demote", "dismiss").contains(cleanAction)) {
            actor.method_7353(RpText.error("Action de personnel inconnue."), false);
            return;
        }
        if (!canModifyGuildPersonnelTarget(actor, target, profile)) {
            return;
        }
        if ("promote".equals(cleanAction) || "demote".equals(cleanAction)) {
            changeGuildPersonnelRank(actor, target, profile, "promote".equals(cleanAction));
            return;
        }
        if ("dismiss".equals(cleanAction)) {
            dismissGuildPersonnel(actor, target, profile, code);
            return;
        }

        String cleanJob = JobType.normalize(requestedJob);
        if (!JobType.isAssignableGuildPersonnel(cleanJob)) {
            actor.method_7353(RpText.error("Cette fonction interne ne peut pas être attribuée ici."), false);
            return;
        }
        if (!profile.hasGuildCard()) {
            actor.method_7353(RpText.error("Ce personnage doit d'abord être intégré comme Aventurier et posséder sa plaquette."), false);
            return;
        }

        String oldJob = profile.getJob();
        profile.setJob(cleanJob);
        if (!RpDataManager.save(target)) {
            profile.setJob(oldJob);
            actor.method_7353(RpText.error("Attribution annulée : le dossier n'a pas pu être sauvegardé."), false);
            return;
        }
        GuildCardItem.syncOwnedCards(target, profile);

        String roleName = JobType.staffName(cleanJob);
        target.method_7353(RpText.success("Votre fonction au sein de la Guilde est désormais : " + roleName + "."), false);
        actor.method_7353(RpText.success("La fonction " + roleName + " a été attribuée au code " + String.format("%04d", code) + "."), false);
        StaffAuditLogger.log(actor.method_5682(), "GUILDE", actor.method_5477().getString(),
                "Fonction interne attribuée au code " + String.format("%04d", code) + " : " + oldJob + " -> " + cleanJob);
    }

    /**
     * Staff may act on anyone. Others cannot change their own file or a Guild Master's file, and
     * an Officer cannot change another Officer. Each refusal sends its own message, so callers
     * just return.
     */
    private static boolean canModifyGuildPersonnelTarget(class_3222 actor, class_3222 target, RpProfile targetProfile) {
        if (RenrenixPermissions.isStaff(actor)) {
            return true;
        }
        if (actor.method_5667().equals(target.method_5667())) {
            actor.method_7353(RpText.error("Vous ne pouvez pas modifier votre propre dossier de personnel."), false);
            return false;
        }

        String actorJob = RpDataManager.get(actor).getJob();
        String targetJob = targetProfile.getJob();
        if ("maitreguilde".equals(targetJob)) {
            actor.method_7353(RpText.error("Le Maître de Guilde ne peut pas être modifié depuis ce registre."), false);
            return false;
        }
        if ("officierguilde".equals(actorJob) && "officierguilde".equals(targetJob)) {
            actor.method_7353(RpText.error("Un Officier ne peut pas modifier un autre Officier."), false);
            return false;
        }
        return true;
    }

    /**
     * Moves the rank one step through the GuildRank order. For example, a rank at position 2
     * promoted becomes the rank at position 3. Stepping past either end only sends an info
     * message. A non-staff promotion also requires the file to be ready for the target rank.
     */
    private static void changeGuildPersonnelRank(class_3222 actor, class_3222 target,
                                                 RpProfile profile, boolean promote) {
        if (!profile.hasGuildCard()) {
            actor.method_7353(RpText.error("Ce personnage ne fait pas partie de la Guilde."), false);
            return;
        }
        GuildRank current = GuildRank.fromString(profile.getGuildRank());
        GuildRank[] ranks = GuildRank.values();
        // Unknown stored rank is treated as the lowest rank
        if (current == null) {
            current = GuildRank.G;
        }
        int index = current.ordinal() + (promote ? 1 : -1);
        if (index < 0 || index >= ranks.length) {
            actor.method_7353(RpText.info(promote
                    ? "Ce personnage possède déjà le rang maximal."
                    : "Ce personnage possède déjà le rang minimal."), false);
            return;
        }
        GuildRank next = ranks[index];
        RenrenixConfig.GuildProgressionSettings progressionSettings =
                RenrenixConfig.get(actor.method_5682()).guildProgression;
        boolean staffOverride = RenrenixPermissions.isStaff(actor);
        if (promote
                && !staffOverride
                && !GuildProgressionManager.isReadyForManualPromotion(
                        profile,
                        next.id(),
                        progressionSettings
                )) {
            GuildProgressionManager.Eligibility eligibility =
                    GuildProgressionManager.eligibility(profile, progressionSettings);
            actor.method_7353(RpText.error("Dossier de promotion non prêt : "
                    + eligibility.validatedQuests() + "/" + eligibility.requiredQuests()
                    + " quêtes, réputation " + eligibility.reputation() + "/"
                    + eligibility.requiredReputation()
                    + ", revue=" + profile.getPromotionReviewStatus() + "."), false);
            return;
        }

        // The whole progression state is captured before the change, so a failed save undoes the
        // rank, the recorded promotion or demotion and the history entry together.
        RpProfile.GuildProgressionMutationState beforeMutation =
                profile.guildProgressionMutationState();
        profile.setGuildRank(next.id());
        if (promote) {
            GuildProgressionManager.recordManualPromotion(
                    profile,
                    next.id(),
                    progressionSettings,
                    System.currentTimeMillis()
            );
        } else {
            profile.recordManualDemotion();
        }
        profile.addPromotionHistory(actor.method_5477().getString(), promote ? "promu" : "rétrogradé", current.id(), next.id());
        boolean saved = RpDataManager.save(target);
        if (!saved) {
            profile.restoreGuildProgressionMutationState(beforeMutation);
            actor.method_7353(RpText.error("Changement de rang annulé : le dossier n'a pas pu être sauvegardé."), false);
            return;
        }
        GuildCardItem.syncOwnedCards(target, profile);

        String displayName = profile.getDisplayName(target.method_5477().getString());
        actor.method_7353(RpText.success(displayName + (promote
                ? " est promu au rang "
                : " est rétrogradé au rang ") + next.id() + "."), false);
        target.method_7353(promote
                ? RpText.success("Vous êtes promu au rang " + next.id() + ".")
                : RpText.error("Vous êtes rétrogradé au rang " + next.id() + "."), false);
        // Rank unlock messages are sent only after a saved promotion, never after a demotion.
        if (promote) {
            RankUnlockMessageManager.notifyPromotion(target, next.id());
        }
        StaffAuditLogger.log(actor.method_5682(), "GUILDE", actor.method_5477().getString(),
                (promote ? "Promotion" : "Rétrogradation") + " du code "
                        + profile.getFormattedCode() + " : " + current.id()
                        + " -> " + next.id() + ", staffOverride=" + staffOverride);
    }

    /**
     * Removes an internal guild function by setting the visible job back to the stored combat job,
     * for example officer back to the adventurer job. The guild rank is kept. It refuses files
     * that hold no guild role or have no combat job to return to.
     */
    private static void dismissGuildPersonnel(class_3222 actor, class_3222 target,
                                              RpProfile profile, int code) {
        if (!profile.hasGuildCard()) {
            actor.method_7353(RpText.error("Ce personnage ne fait pas partie de la Guilde."), false);
            return;
        }

        String oldJob = profile.getJob();
        String oldRank = profile.getGuildRank();
        String adventurerJob = profile.getCombatJob();
        if (!JobType.isGuildRole(oldJob) || !JobType.isCombatJob(adventurerJob)) {
            actor.method_7353(RpText.error("Ce dossier ne contient pas de fonction interne à retirer proprement."), false);
            return;
        }

        profile.setJob(adventurerJob);
        if (!RpDataManager.save(target)) {
            profile.setJob(oldJob);
            actor.method_7353(RpText.error("Retrait annulé : le dossier n'a pas pu être sauvegardé."), false);
            return;
        }
        GuildCardItem.syncOwnedCards(target, profile);

        String formattedCode = String.format("%04d", code);
        target.method_7353(RpText.info("Votre fonction interne " + JobType.staffName(oldJob)
                + " a été retirée. Vous reprenez votre métier " + JobType.staffName(adventurerJob)
                + " au rang " + oldRank + "."), false);
        actor.method_7353(RpText.success("La fonction interne du code " + formattedCode
                + " a été retirée ; métier Aventurier et rang conservés."), false);
        StaffAuditLogger.log(actor.method_5682(), "GUILDE", actor.method_5477().getString(),
                "Fonction interne retirée du code " + formattedCode + " : "
                        + oldJob + " -> " + adventurerJob + ", rang conservé=" + oldRank);
    }

    /**
     * These actions change a player directly in the handler below instead of running a server
     * command.
     */
    private static boolean isDirectGuildPlayerAction(String action) {
        return switch (action) {
            case "player_job", "player_tree_reset", "player_reconvert", "create_card" -> true;
            default -> false;
        };
    }

    /**
     * Handles tree reset, card creation or replacement, job change and reconversion for an online,
     * created character. Card creation skips the target-modification rules because it also serves
     * first admission. previousJob is read before any change, for the loadout transition and the
     * audit text.
     */
    private static void handleDirectGuildPlayerAction(class_3222 actor, NpcManager.Npc npc, String action, int code, String job) {
        if (code < 1 || code > 9999) {
            actor.method_7353(RpText.error("Saisissez un code RP valide entre 0001 et 9999."), false);
            return;
        }
        class_3222 online = RpDataManager.findOnlinePlayerByCode(actor.method_5682(), code);
        if (online == null) {
            actor.method_7353(RpText.error("Aucun personnage connecté ne possède ce code."), false);
            return;
        }
        RpProfile onlineProfile = RpDataManager.get(online);
        if (!onlineProfile.isFirstJoinCompleted()) {
            actor.method_7353(RpText.error("Ce joueur doit terminer la création de son personnage."), false);
            return;
        }
        if (!"create_card".equals(action) && !canModifyGuildPersonnelTarget(actor, online, onlineProfile)) {
            return;
        }
        String previousJob = JobSkillManager.currentJob(onlineProfile);
        if ("player_tree_reset".equals(action)) {
            if (!JobSkillManager.resetTree(online, onlineProfile)) {
                actor.method_7353(RpText.error("Réinitialisation annulée : le dossier n'a pas pu être sauvegardé."), false);
                return;
            }
            actor.method_7353(RpText.success("Arbre réinitialisé pour le code " + String.format("%04d", code) + "."), false);
            StaffAuditLogger.log(actor.method_5682(), "GUILDE", actor.method_5477().getString(), "Arbre de compétences réinitialisé pour le code " + String.format("%04d", code));
            return;
        }
        // A player who already holds a guild card only gets it remade.
        if ("create_card".equals(action) && onlineProfile.hasGuildCard()) {
            // Space is checked first and the replacement is attempted second. Each step has its
            // own message, so the actor can tell a full inventory from a pending replacement.
            if (!GuildCardItem.canReceiveReplacement(online, onlineProfile)) {
                actor.method_7353(RpText.error("La plaquette ne peut pas être refaite : l'inventaire du joueur est plein."), false);
                return;
            }
            if (!GuildCardItem.replaceOwnedCard(online, onlineProfile)) {
                actor.method_7353(RpText.error("La plaquette est en attente : libérez une place puis relancez l'action."), false);
                return;
            }
            GuildCardItem.syncOwnedCards(online, onlineProfile);
            online.method_7353(RpText.success("Votre plaquette de Guilde a été refaite."), false);
            actor.method_7353(RpText.success("Plaquette refaite pour le code " + String.format("%04d", code) + "."), false);
            StaffAuditLogger.log(actor.method_5682(), "GUILDE", actor.method_5477().getString(), "Plaquette refaite pour le code " + String.format("%04d", code));
            return;
        }
        // Past this point a valid, guild-assignable job is required for admission, job change and
        // reconversion.
        if (!JobType.isValid(job) || !JobType.isAssignableByGuildNpc(job)) {
            actor.method_7353(RpText.error("Ce métier ne peut pas être attribué par la Guilde."), false);
            return;
        }
        String assignedJob = JobType.normalize(job);
        if ("create_card".equals(action)) {
            GuildAdmissionService.Result admission = GuildAdmissionService.admit(online, assignedJob);
            if (!admission.success()) {
                actor.method_7353(RpText.error(admission.status() == GuildAdmissionService.Status.SAVE_FAILED
                        ? "L'integration de cet Aventurier n'a pas pu etre sauvegardee."
                        : "Ce personnage ne peut pas etre integre comme Aventurier."), false);
                return;
            }
            online.method_7353(RpText.success("Votre integration comme Aventurier est terminee."), false);
            actor.method_7353(RpText.success("Aventurier integre pour le code " + String.format("%04d", code) + "."), false);
            StaffAuditLogger.log(actor.method_5682(), "GUILDE", actor.method_5477().getString(),
                    "Aventurier integre pour le code " + String.format("%04d", code) + " avec le métier " + assignedJob);
            return;
        }
        // Assigning the job a player already has only sends an info message. Reconversion to the
        // same job goes ahead.
        if (previousJob.equals(assignedJob) && !"player_reconvert".equals(action)) {
            actor.method_7353(RpText.info("Ce personnage exerce déjà ce métier."), false);
            return;
        }
        if ("player_reconvert".equals(action)) {
            if (!JobSkillManager.reconvert(online, onlineProfile, assignedJob)) {
                actor.method_7353(RpText.error("La reconversion n'a pas pu être appliquée."), false);
                return;
            }
            JobLoadoutManager.transition(online, previousJob, assignedJob);
        } else {
            String previousVisibleJob = onlineProfile.getJob();
            String previousCombatJob = onlineProfile.getCombatJob();
            RpProfile.JobSkillProgress newState = onlineProfile.getJobSkillProgress(assignedJob);
            RpProfile.JobSkillProgress previousNewState = newState.copy();

            onlineProfile.setCombatJob(assignedJob);
            // The visible job follows the new combat job only when the visible job is itself a
            // combat job, so a holder of an internal guild function keeps that function as their
            // visible title.
            if (JobType.isCombatJob(onlineProfile.getJob())) {
                onlineProfile.setJob(assignedJob);
            }
            JobSkillManager.ensureProfile(online, onlineProfile);
            if (!RpDataManager.save(online)) {
                // Roll the profile back when it could not be saved.
                onlineProfile.setCombatJob(previousCombatJob);
                onlineProfile.setJob(previousVisibleJob);
                newState.restoreFrom(previousNewState);
                actor.method_7353(RpText.error("Changement annulé : le dossier n'a pas pu être sauvegardé."), false);
                return;
            }
            // The loadout moves from the old job to the new one only after a successful save.
            JobLoadoutManager.transition(online, previousJob, assignedJob);
        }
        GuildCardItem.syncOwnedCards(online, onlineProfile);
        online.method_7353(RpText.success("Votre métier est désormais " + JobType.assignmentNameForPlayer(assignedJob) + "."), false);
        actor.method_7353(RpText.success("Métier appliqué au code " + String.format("%04d", code) + "."), false);
        StaffAuditLogger.log(actor.method_5682(), "GUILDE", actor.method_5477().getString(), ("player_reconvert".equals(action) ? "Reconversion" : "Métier modifié") + " pour le code " + String.format("%04d", code) + " : " + previousJob + " -> " + assignedJob);
    }

    /**
     * A guild id is valid only when it is positive and the faction exists.
     */
    private static boolean validGuildAction(class_3222 player, int guildId) {
        return guildId > 0 && FactionManager.get(player.method_5682(), guildId) != null;
    }

    /**
     * Both guilds must exist and differ. For example, guild 4 asking guild 4 is refused.
     */
    private static boolean validDiplomacyAction(class_3222 player, int guildId, int targetGuildId) {
        return guildId > 0 && targetGuildId > 0 && guildId != targetGuildId
                && FactionManager.get(player.method_5682(), guildId) != null
                && FactionManager.get(player.method_5682(), targetGuildId) != null;
    }

    /**
     * Matches FactionManager.RANKS ignoring case, so "officier" and "Officier" are both accepted.
     */
    private static boolean validFactionRank(String rank) {
        return rank != null && !rank.isBlank() && FactionManager.RANKS.stream().anyMatch(value -> value.equalsIgnoreCase(rank));
    }

    /**
     * Dispatches a menu choice. It checks identity, that the NPC exists and is near, and that the
     * choice is 0 or 1. The alchemy rescue handler may take over the choice. Illegal NPCs have
     * their own replies. Otherwise the NPC role picks the service, and unknown roles get a default
     * reply.
     */
    private static void handleNpcMenuAction(class_3222 player, int npcId, int action) {
        if (!NpcServiceAccess.requireIdentity(player)) {
            return;
        }
        NpcManager.Npc npc = NpcManager.get(player.method_5682(), npcId);
        if (npc == null) { player.method_7353(RpText.error("PNJ introuvable."), false); return; }
        if (!isNearNpc(player, npc)) { player.method_7353(RpText.error("Vous devez rester près du PNJ."), false); return; }
        if (action < 0 || action > 1) return;
        String role = npc.role != null ? npc.role : "";
        if (AlchemyRescueNpcManager.handleMenuChoice(player, npc, action)) return;

        if (!npc.legal) {
            handleIllegalNpcChoice(player, npc, action);
            return;
        }

        switch (role) {
            case "quetes", "guilde" -> {
                if (action == 0) {
                    openQuestBoard(player, npc);
                } else {
                    ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.info(npc.name + " >> Les promotions exigent des contrats terminés, des preuves et une réputation solide."));
                }
            }
            case "justice" -> JusticeDeskPackets.open(player, npc);
            case "scribe" -> {
                if (action == 1) ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.info(npc.name + " >> Tenez un Document RP en main pour le signer ou l'orner d'un sceau."));
                openDocumentScribe(player, npc);
            }
            case "calendrier" -> openCalendarMenu(player, npc);
            case "propriete" -> {
                if (!PropertyManager.handlePropertyNpc(player, npc, action)) {
                    ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.info(npc.name + " >> Aucune propriété n'est liée à ce registre."));
                }
            }
            case "auberge" -> tryUseInn(player, npc);
            case "batelier" -> handleBoatNpcChoice(player, npc, action);
            case "banque", "coffrebanque" -> openBankMenu(player, npc);
            case "boutique" -> openPlayerShopBoard(player, npc);
            case "vendeur", "acheteur", "alchimiste", "fermier", "archer" -> openMerchantMenu(player, npc);
            default -> ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.info(npc.name + " >> " + defaultNpcReply(role, action)));
        }
    }

    /**
     * Port "B" sails B to A; any other value, null included, sails A to B. Choice 0 buys a ticket;
     * any other choice reports the next departure.
     */
    private static void handleBoatNpcChoice(class_3222 player, NpcManager.Npc npc, int action) {
        BoatManager.Direction direction = "B".equalsIgnoreCase(npc.boatPort) ? BoatManager.Direction.B_TO_A : BoatManager.Direction.A_TO_B;
        if (action == 0) {
            BoatTicketManager.PurchaseResult result = BoatTicketManager.purchase(player, npc);
            if (!result.success()) {
                player.method_7353(RpText.error(result.message()), false);
                player.method_17356(class_3417.field_14624.comp_349(), class_3419.field_15248, 0.6F, 0.8F);
            } else {
                player.method_7353(RpText.success(result.message()), false);
                BatelierNpcVoices.purchased(player, npc);
            }
            return;
        }

        BoatManager.DepartureInfo departure = BoatManager.nextDeparture(player.method_5682(), direction);
        if (departure == null) {
            player.method_7353(RpText.info("Aucun départ n'est programmé pour cette traversée."), false);
        } else {
            player.method_7353(RpText.info(BoatManager.departureStatus(player.method_5682(), departure) + "."), false);
        }
    }

    /**
     * Illegal shop and merchant roles still open their trade screens on choice 0. Every other case
     * gets one of two fixed warning lines.
     */
    private static void handleIllegalNpcChoice(class_3222 player, NpcManager.Npc npc, int action) {
        String role = npc.role != null ? npc.role : "";
        if (action == 0) {
            if ("boutique".equals(role)) { openPlayerShopBoard(player, npc); return; }
            if ("vendeur".equals(role) || "acheteur".equals(role) || NpcMerchantKind.forRole(role) != null) {
                openMerchantMenu(player, npc); return;
            }
        }
        String reply = action == 0
                ? "Les marchandises circulent bas et vite. Votre réputation peut en souffrir."
                : "La discrétion est une monnaie. N'en manquez pas.";
        ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.info(npc.name + " >> " + reply));
    }

    /**
     * Chat fallback for clients without the calendar screen: the current date text and up to three
     * upcoming events.
     */
    private static void sendCalendarInfo(class_3222 player, NpcManager.Npc npc) {
        ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.info("Le registre du temps s'ouvre."));
        ChatChannelServerNetworking.send(player, ChatChannel.RP, CalendarEventManager.currentCalendarText(player.method_51469()));
        List<CalendarEventManager.CalendarEvent> upcoming = CalendarEventManager.nextEvents(player.method_5682(), player.method_51469().method_8532(), 3);
        if (upcoming.isEmpty()) {
            ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.info("Aucun événement RP annoncé pour le moment."));
        } else {
            ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.info("Prochains événements :"));
            for (CalendarEventManager.CalendarEvent event : upcoming) ChatChannelServerNetworking.send(player, ChatChannel.RP, RpText.field(CalendarEventManager.dateText(event), event.title));
        }
    }

    /**
     * A null NPC skips the identity check, which lets a caller without an NPC open the calendar.
     * With an NPC, identity is required. The screen shows up to five events; without the channel,
     * the chat fallback shows three.
     */
    public static void openCalendarMenu(class_3222 player, NpcManager.Npc npc) {
        if (npc == null || NpcServiceAccess.requireIdentity(player)) {
            if (!ServerPlayNetworking.canSend(player, OPEN_CALENDAR_MENU)) {
                sendCalendarInfo(player, npc);
                return;
            }
            CalendarEventManager.CalendarSnapshot snapshot = CalendarEventManager.snapshot(player.method_51469());
            List<CalendarEventManager.CalendarEvent> upcoming = CalendarEventManager.nextEvents(player.method_5682(), player.method_51469().method_8532(), 5);
            class_2540 buf = new class_2540(Unpooled.buffer());
            buf.method_10814(snapshot.date());
            buf.method_10814(snapshot.year());
            buf.method_10814(snapshot.season());
            buf.method_10814(snapshot.weather());
            buf.method_10814(snapshot.moon());
            buf.method_10814(snapshot.hour());
            buf.writeInt(upcoming.size());
            for (CalendarEventManager.CalendarEvent event : upcoming) {
                buf.writeInt(event.id);
                buf.method_10814(CalendarEventManager.dateText(event));
                buf.method_10814(event.title == null ? "Événement" : event.title);
                buf.method_10814(event.message == null ? "" : event.message);
                buf.writeBoolean(event.enabled);
            }
            ServerPlayNetworking.send(player, OPEN_CALENDAR_MENU, buf);
        }
    }

    /**
     * Boatmen show the next departure and the fare. Other NPCs show legality, the player's code
     * and reputation, or placeholders before creation, and the justice signal.
     */
    private static String npcContextLine(class_3222 player, NpcManager.Npc npc) {
        if ("batelier".equals(npc.role)) {
            BoatManager.Direction direction = "B".equalsIgnoreCase(npc.boatPort) ? BoatManager.Direction.B_TO_A : BoatManager.Direction.A_TO_B;
            BoatManager.DepartureInfo departure = BoatManager.nextDeparture(player.method_5682(), direction);
            String departureText;
            if (departure == null) departureText = "Aucune traversée programmée";
            else departureText = BoatManager.departureStatus(player.method_5682(), departure);
            // The fare is never shown below 1. For example, a stored price of 0 appears as one
            // coin of the NPC's coin type.
            return departureText + " - " + MoneyManager.describeCoins(Math.max(1, npc.boatPrice), npc.boatCoinType);
        }
        RpProfile profile = RpDataManager.get(player);
        String code = profile.isFirstJoinCompleted() ? profile.getFormattedCode() : "----";
        String reputation = profile.isFirstJoinCompleted()
                ? profile.getReputation() + " (" + profile.getReputationTitle() + ")"
                : "non créée";
        String signal = JusticeManager.signalFor(player.method_5682(), player);
        String legality = npc.legal ? "Service officiel" : "Réseau discret";
        return legality + " - Code " + code + " - Réputation " + reputation + " - " + signal;
    }


    /**
     * Chooses a fallback title from the role. The NPC's configured important name is used when it
     * has one.
     */
    private static String npcImportantTitle(NpcManager.Npc npc) {
        String role = npc != null && npc.role != null ? npc.role : "";
        String fallback = switch (role) {
            case "vendeur", "acheteur", "boutique", "commerce" -> "ÉTAL D'RENRENIX";
            case "alchimiste", "fermier", "archer" -> NpcMerchantKind.forRole(role).title();
            case "magie" -> "ÉCHOPPE DE MAGIE";
            case "batelier" -> "GUICHET DU PORT";
            case "auberge" -> "AUBERGE D'RENRENIX";
            case "banque", "coffrebanque" -> "BANQUE DE GUILDE";
            case "calendrier" -> "CALENDRIER D'RENRENIX";
            case "scribe" -> "BUREAU DU SCRIBE";
            default -> "RENCONTRE";
        };
        return npc == null ? fallback : npc.importantNameOr(fallback);
    }

    private static String npcBoatPrice(NpcManager.Npc npc) {
        return npc != null && "batelier".equals(npc.role)
                ? MoneyManager.describeCoins(Math.max(1, npc.boatPrice), npc.boatCoinType)
                : "";
    }

    /**
     * Returns -1 for any NPC that is not a boatman. Otherwise the remaining seconds come from
     * BoatManager.
     */
    private static long npcBoatDepartureSeconds(class_3222 player, NpcManager.Npc npc) {
        if (npc == null || !"batelier".equals(npc.role)) return -1L;
        BoatManager.Direction direction = "B".equalsIgnoreCase(npc.boatPort)
                ? BoatManager.Direction.B_TO_A
                : BoatManager.Direction.A_TO_B;
        BoatManager.DepartureInfo departure = BoatManager.nextDeparture(player.method_5682(), direction);
        return BoatManager.remainingSeconds(player.method_5682(), departure);
    }

    /**
     * Choice 0 always gets the general line; choice 1 depends on the role.
     */
    private static String defaultNpcReply(String role, int action) {
        if (action == 0) return "Je vous écoute. Tout se règle plus proprement face à face.";
        return switch (role == null ? "" : role) {
            case "decor" -> "Je n'ai pas de service à proposer pour le moment.";
            default -> "Revenez lorsque vous aurez une demande précise.";
        };
    }

    private enum BankKind {
        PERSONAL, GUILD
    }

    /**
     * Opens a counter bank from an NPC. Any old context is removed first. The NPC is fetched again
     * and must be an active, near bank NPC. "coffrebanque" means the guild bank and needs guild
     * management permission; "banque" needs personal banking rights. A client without the screen
     * only gets a balance line and no context.
     */
    public static void openBankMenu(class_3222 player, NpcManager.Npc npc) {
        BANK_CONTEXTS.remove(player.method_5667());
        if (!NpcServiceAccess.requireIdentity(player)) {
            return;
        }
        NpcManager.Npc authoritativeNpc = npc != null && npc.id > 0 ? NpcManager.get(player.method_5682(), npc.id) : null;
        if (authoritativeNpc == null || !isBankNpc(authoritativeNpc) || !Boolean.TRUE.equals(authoritativeNpc.active)
                || !isNearNpc(player, authoritativeNpc)) {
            player.method_7353(RpText.error("Vous devez rester près d'un guichet bancaire actif."), false);
            return;
        }

        boolean guildBank = "coffrebanque".equals(authoritativeNpc.role);
        if (guildBank && !RenrenixPermissions.canManageGuild(player)) {
            RankAccessDeniedNotifier.notify(player);
            return;
        }
        if (!guildBank && !canUsePersonalBanking(player)) {
            player.method_7353(RpText.error("Vous devez appartenir à la Guilde d'Renrenix pour utiliser cette banque."), false);
            return;
        }
        if (!ServerPlayNetworking.canSend(player, OPEN_BANK_MENU)) {
            long balance = guildBank ? EconomyManager.getGuildBank(player.method_5682()) : RpDataManager.get(player).getBank();
            player.method_7353(RpText.coin((guildBank ? "Banque de Guilde : " : "Banque : ") + MoneyManager.describeValue(balance) + "."), false);
            return;
        }

        MoneyManager.sync(player);
        RpProfile profile = RpDataManager.get(player);
        long balance = guildBank ? EconomyManager.getGuildBank(player.method_5682()) : profile.getBank();
        // Without a live position no context can be anchored, so nothing is stored and no screen
        // is sent.
        class_243 position = NpcManager.livePosition(player.method_5682(), authoritativeNpc);
        if (position == null) {
            return;
        }
        BANK_CONTEXTS.put(
                player.method_5667(),
                BankContext.forNpc(guildBank ? BankKind.GUILD : BankKind.PERSONAL, authoritativeNpc, position)
        );

        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(authoritativeNpc.name);
        buf.writeLong(balance);
        buf.writeLong(MoneyManager.getBalance(player));
        buf.writeBoolean(guildBank);
        ServerPlayNetworking.send(player, OPEN_BANK_MENU, buf);
    }

    /**
     * Opens the guild bank from a vault or registered chest block. The world must belong to this
     * player's server, the block must still qualify and be near, and guild permission is required.
     * The stored context is block-sourced and always of guild kind.
     */
    public static void openGuildBankMenu(
            class_3222 player,
            class_3218 world,
            class_2338 pos,
            String name
    ) {
        BANK_CONTEXTS.remove(player.method_5667());
        class_2338 sourcePos = pos == null ? null : pos.method_10062();
        if (world == null || sourcePos == null || world.method_8503() != player.method_5682()
                || !isValidGuildBankBlock(world, sourcePos)
                || !isNearBankBlock(player, world, sourcePos)) {
            player.method_7353(RpText.error("Vous devez rester près du coffre de Banque de Guilde."), false);
            return;
        }
        if (!RenrenixPermissions.canManageGuild(player)) {
            RankAccessDeniedNotifier.notify(player);
            return;
        }
        if (!ServerPlayNetworking.canSend(player, OPEN_BANK_MENU)) {
            long balance = EconomyManager.getGuildBank(player.method_5682());
            player.method_7353(RpText.coin("Banque de Guilde : " + MoneyManager.describeValue(balance) + "."), false);
            return;
        }

        MoneyManager.sync(player);
        long balance = EconomyManager.getGuildBank(player.method_5682());
        String dimension = world.method_27983().method_29177().toString();
        BANK_CONTEXTS.put(player.method_5667(), BankContext.forBlock(dimension, sourcePos));
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(name == null || name.isBlank() ? "Coffre de Banque de Guilde" : name);
        buf.writeLong(balance);
        buf.writeLong(MoneyManager.getBalance(player));
        buf.writeBoolean(true);
        ServerPlayNetworking.send(player, OPEN_BANK_MENU, buf);
    }

    /**
     * The blacksmith checks may take over as in openNpcMenu. Without the screen channel, the
     * offers are listed in chat with the prices calculated for this player.
     */
    public static void openMerchantMenu(class_3222 player, NpcManager.Npc npc) {
        if (BlacksmithNpcManager.silentEquipmentRefusal(player, npc)) {
            return;
        }
        if (!NpcServiceAccess.requireIdentity(player)) {
            return;
        }
        if (BlacksmithNpcManager.interact(player, npc)) {
            return;
        }
        List<NpcTradeManager.TradeOffer> offers = NpcTradeManager.listFor(player, npc.id);
        if (!ServerPlayNetworking.canSend(player, OPEN_MERCHANT_MENU)) {
            player.method_7353(RpText.header(npc.name), false);
            player.method_7353(RpText.info(NpcTradeManager.reputationLine(player, npc)), false);
            if (offers.isEmpty()) {
                player.method_7353(RpText.info("Ce marchand n'a aucune offre pour le moment."), false);
            } else {
                for (NpcTradeManager.TradeOffer offer : offers) {
                    player.method_7353(RpText.coin(offer.format() + " - Prix proposé : "
                            + NpcTradeManager.priceTextFor(player, offer)), false);
                }
            }
            return;
        }

        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(npcImportantTitle(npc));
        buf.method_10814(npc.role);
        buf.method_10814(NpcTradeManager.reputationLine(player, npc));
        buf.writeInt(offers.size());
        for (NpcTradeManager.TradeOffer offer : offers) {
            buf.writeInt(offer.id);
            buf.method_10814(offer.mode);
            buf.method_10814(offer.displayName);
            buf.method_10793(offer.toStack());
            buf.writeInt(offer.itemAmount);
            buf.method_10814(NpcTradeManager.priceTextFor(player, offer));
        }
        // Merchant metadata is appended after the offers, computed for the same offer list so
        // entries line up.
        NpcMerchantMetadata.write(buf, player, offers);

        ServerPlayNetworking.send(player, OPEN_MERCHANT_MENU, buf);
    }

    /**
     * The market must be enabled. The NPC is fetched again and must be an active, near shop by
     * role or job. The payload lists active offers, then this player's view of buy requests, each
     * marked when it belongs to the viewer.
     */
    public static void openPlayerShopBoard(class_3222 player, NpcManager.Npc npc) {
        if (!NpcServiceAccess.requireIdentity(player)) {
            return;
        }
        if (!RenrenixConfig.get(player.method_5682()).moneyEnabled) {
            player.method_7353(RpText.error("Le marché d'Renrenix est momentanément fermé."), false);
            return;
        }
        NpcManager.Npc authoritativeNpc = npc != null && npc.id > 0
                ? NpcManager.get(player.method_5682(), npc.id)
                : null;
        if (authoritativeNpc == null || !Boolean.TRUE.equals(authoritativeNpc.active)
                || (!"boutique".equals(authoritativeNpc.role) && !"boutiquier".equals(authoritativeNpc.job))
                || !isNearNpc(player, authoritativeNpc)) {
            player.method_7353(RpText.error("Vous devez rester près d'un boutiquier actif."), false);
            return;
        }
        RpProfile profile = RpDataManager.get(player);
        List<PlayerShopManager.ShopOffer> offers = PlayerShopManager.listActive(player.method_5682());
        List<PlayerShopManager.PurchaseRequest> requests = PlayerShopManager.listBuyRequestsFor(player);
        if (!ServerPlayNetworking.canSend(player, OPEN_PLAYER_SHOP)) {
            player.method_7353(RpText.header(authoritativeNpc.name), false);
            if (offers.isEmpty()) {
                player.method_7353(RpText.info("Aucune offre disponible pour le moment."), false);
            } else {
                for (PlayerShopManager.ShopOffer offer : offers) {
                    player.method_7353(RpText.coin(PlayerShopManager.summary(offer)), false);
                }
            }
            return;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(authoritativeNpc.name);
        buf.writeInt(offers.size());
        for (PlayerShopManager.ShopOffer offer : offers) {
            buf.writeInt(offer.id);
            buf.method_10814(offer.title);
            buf.method_10814(FrenchItemNames.name(offer.toStack(), offer.itemName));
            buf.writeInt(offer.itemAmount);
            buf.method_10814(offer.priceText());
            buf.method_10814(offer.sellerName);
            buf.writeInt(offer.sellerCode);
            // An offer counts as the viewer's only when the viewer has a real code. For example, a
            // viewer with code 0 never matches a seller stored with code 0.
            buf.writeBoolean(profile.getPlayerCode() > 0 && offer.sellerCode == profile.getPlayerCode());
        }
        buf.writeInt(requests.size());
        for (PlayerShopManager.PurchaseRequest request : requests) {
            buf.method_10814(request.id);
            buf.method_10814(request.title);
            buf.method_10814(FrenchItemNames.name(request.toStack(), request.itemName));
            buf.writeInt(request.itemAmount);
            buf.method_10814(request.priceText());
            buf.method_10814(request.requesterName);
            buf.method_10814(request.status);
            buf.method_10814(request.serviceProfession);
            buf.method_10814(request.purpose);
            buf.writeBoolean(player.method_5845().equals(request.requesterUuid));
        }
        ServerPlayNetworking.send(player, OPEN_PLAYER_SHOP, buf);
    }

    /**
     * Lists the NPC's rooms. A room is available only when it is neither occupied by time nor held
     * by an occupant. It is renewable when not available and held by this player, in which case
     * the renewal price and remaining time are shown.
     */
    public static void openInnMenu(class_3222 player, NpcManager.Npc npc) {
        if (!NpcServiceAccess.requireIdentity(player)) {
            return;
        }
        List<InnRoomManager.Room> rooms = InnRoomManager.roomsForNpc(player.method_5682(), npc.id);
        if (!ServerPlayNetworking.canSend(player, OPEN_INN_MENU)) {
            InnRoomManager.offerRoom(player, npc);
            return;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(npc.importantNameOr("AUBERGE D'RENRENIX"));
        buf.writeInt(rooms.size());
        long now = System.currentTimeMillis();
        for (InnRoomManager.Room room : rooms) {
            boolean available = !room.isOccupied(now) && !room.hasOccupant();
            boolean renewable = !available && room.isOccupant(player);
            String status = available ? "Libre" : renewable
                    ? "Votre chambre - Temps restant : " + room.remainingText(now)
                    : "Occupée";
            buf.writeInt(room.id);
            buf.method_10814(room.name);
            buf.method_10814(renewable ? room.renewalPriceText() : room.priceText());
            buf.writeInt(room.durationMinutes);
            buf.writeBoolean(available);
            buf.writeBoolean(renewable);
            buf.method_10814(status);
        }
        ServerPlayNetworking.send(player, OPEN_INN_MENU, buf);
    }

    public static void openJusticeBoard(class_3222 player, NpcManager.Npc npc) {
        JusticeDeskPackets.open(player, npc);
    }

    public static void openStaffJusticeBoard(class_3222 player) {
        openJusticeBoard(player, "Bureau de justice", true);
    }

    /**
     * Staff view of the justice board. Justice must be enabled and the player must be staff. The
     * payload has one row per wanted record, then the jail zones, then the flag that tells the
     * client to return to the staff hub.
     */
    private static void openJusticeBoard(
            class_3222 player,
            String sourceName,
            boolean returnToStaffHub
    ) {
        if (!RenrenixConfig.get(player.method_5682()).justiceEnabled) {
            player.method_7353(RpText.error("La justice RP est désactivée."), false);
            return;
        }
        if (!RenrenixPermissions.isStaff(player)) {
            RankAccessDeniedNotifier.notify(player);
            return;
        }
        List<JusticeManager.CriminalRecord> records = JusticeManager.listWanted(player.method_5682());
        if (!ServerPlayNetworking.canSend(player, OPEN_JUSTICE_BOARD)) {
            player.method_7353(RpText.header("Avis de Recherche"), false);
            if (records.isEmpty()) {
                player.method_7353(RpText.success("Aucun avis de recherche actif."), false);
            } else {
                for (JusticeManager.CriminalRecord record : records) {
                    player.method_7353(RpText.staff(formatJusticeRecord(record)), false);
                }
            }
            return;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(sourceName);
        buf.writeInt(records.size());
        for (JusticeManager.CriminalRecord record : records) {
            buf.method_10814(String.format("%04d", record.playerCode));
            buf.method_10814(record.playerName);
            buf.method_10814(record.wanted ? "Recherché" : "Prime");
            buf.method_10814(justiceAmountText(record));
            buf.method_10814(record.wanted ? "Avis de recherche actif" : "Prime active");
            buf.method_10814(justiceReasonText(record));
            // The location column is always sent as the fixed text "Non précisé" in this board.
            buf.method_10814("Non précisé");
        }
        List<JusticeManager.JailZone> jails = JusticeManager.listJails(player.method_5682());
        buf.writeInt(jails.size());
        for (JusticeManager.JailZone jail : jails) {
            buf.writeInt(jail.id);
            buf.method_10814(jail.prisonName);
            buf.method_10814(jail.cellName);
            buf.method_10814(jail.world);
            buf.method_10814("[" + jail.minX + " " + jail.minY + " " + jail.minZ + "] à ["
                    + jail.maxX + " " + jail.maxY + " " + jail.maxZ + "]");
        }
        buf.writeBoolean(returnToStaffHub);
        ServerPlayNetworking.send(player, OPEN_JUSTICE_BOARD, buf);
    }

    public static void openDocumentScribe(class_3222 player, NpcManager.Npc npc) {
        if (!NpcServiceAccess.requireIdentity(player)) {
            return;
        }
        if (!RenrenixConfig.get(player.method_5682()).documentsEnabled) {
            player.method_7353(RpText.error("Les Documents RP sont désactivés."), false);
            return;
        }
        if (!ServerPlayNetworking.canSend(player, OPEN_DOCUMENT_SCRIBE)) {
            player.method_7353(RpText.info(npc.name + " : créez un document avec /document create."), false);
            return;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.writeInt(npc.id);
        buf.method_10814(npc.name);
        ServerPlayNetworking.send(player, OPEN_DOCUMENT_SCRIBE, buf);
    }

    /**
     * Returns false when nothing was sent, either because the data is null or because the client
     * lacks the channel, so the caller can fall back.
     */
    public static boolean openDocumentRead(class_3222 player, class_2487 nbt) {
        if (nbt == null || !ServerPlayNetworking.canSend(player, OPEN_DOCUMENT_READ)) {
            return false;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(DocumentReadTypeResolver.resolve(
                nbt.method_10558("DocumentType"),
                nbt.method_10558("Type")
        ));
        buf.method_10814(nbt.method_10558("Title"));
        buf.method_10814(nbt.method_10558("Content"));
        buf.method_10814(DocumentProvenance.displayAuthor(nbt));
        buf.method_10814(RpDocumentItem.displayDate(nbt.method_10558("CreatedAt")));
        buf.method_10814(DocumentProvenance.displaySignatures(nbt));
        buf.method_10814(DocumentSealHistory.display(nbt));
        ServerPlayNetworking.send(player, OPEN_DOCUMENT_READ, buf);
        return true;
    }

    public static void openPropertySale(class_3222 player, PropertyManager.Property property) {
        if (!ServerPlayNetworking.canSend(player, OPEN_PROPERTY_SALE)) {
            player.method_7353(RpText.info("Vente de propriété : utilisez /propriete vendre "
                    + property.id + " <code>."), false);
            return;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.writeInt(property.id);
        buf.method_10814(PropertyManager.publicName(player.method_5682(), property));
        buf.method_10814(property.displayType());
        buf.method_10814(property.salePriceText());
        buf.writeLong(MoneyManager.getBalance(player));
        ServerPlayNetworking.send(player, OPEN_PROPERTY_SALE, buf);
    }

    public static void openPropertyMenu(class_3222 player, PropertyManager.Property property) {
        openPropertyMenu(player, property, -1);
    }

    /**
     * A page of -1 lets PropertyMenuPagePolicy choose the opening page from what the player may
     * see. The menu needs either access to physical chests or the right to view the linked guild
     * bank. The bank balance is sent as 0 to players who cannot view it.
     */
    public static void openPropertyMenu(class_3222 player, PropertyManager.Property property,
                                        int requestedPage) {
        if (property == null) return;
        if (!isNearActivePropertyNpc(player, property)) {
            player.method_7353(RpText.error("Vous devez rester près du registre actif lié à cette propriété."), false);
            return;
        }
        if (!ServerPlayNetworking.canSend(player, OPEN_PROPERTY_MENU)) {
            player.method_7353(RpText.info("Gestion de propriété : utilisez /propriete habitant add "
                    + property.id + " <code> ou /propriete habitant remove "
                    + property.id + " <code>."), false);
            return;
        }
        class_2540 buf = new class_2540(Unpooled.buffer());
        FactionManager.Faction faction = FactionManager.findByProperty(player.method_5682(), property.id);
        boolean hasGuild = faction != null;
        boolean canManageResidents = PropertyManager.canUse(player, property);
        boolean canViewBank = PropertyManager.canViewLinkedFactionBank(player, property);
        boolean canManageBank = PropertyManager.canManageLinkedFactionBank(player, property);
        if (!PropertyManager.canAccessPhysicalChests(player, property)
                && !canViewBank) {
            RankAccessDeniedNotifier.notify(player);
            return;
        }
        PropertyProtectedChestService.Access chestAccess =
                PropertyProtectedChestService.inspect(player, property);
        int initialPage = PropertyMenuPagePolicy.resolve(
                requestedPage,
                hasGuild,
                canManageResidents,
                canViewBank,
                chestAccess.hasRegistered(),
                PropertyMenuPagePolicy.isGuildType(property.type)
        );
        buf.writeInt(property.id);
        buf.method_10814(PropertyManager.publicName(player.method_5682(), property));
        buf.method_10814(property.displayType());
        buf.method_10814(faction == null ? property.occupantsText() : faction.membersText());
        buf.writeInt(property.authorizedCount());
        buf.writeInt(3);
        buf.method_10814(ownerDisplay(player, property));
        buf.writeBoolean(hasGuild);
        buf.method_10814(faction == null ? "Aucune miniguilde liée" : faction.name);
        buf.writeLong(faction != null && canViewBank ? faction.bankBalance : 0L);
        buf.writeBoolean(canManageResidents);
        buf.writeBoolean(canViewBank);
        buf.writeBoolean(canManageBank);
        buf.writeInt(faction == null ? 0 : faction.members.size());
        buf.method_10814(FactionManager.diplomacyText(player.method_5682(), faction));
        buf.method_10814(FactionManager.diplomacyTargetNames(player.method_5682(), faction));
        buf.writeBoolean(faction != null && !faction.allianceRequests.isEmpty());
        buf.writeInt(initialPage);
        buf.method_10814(chestAccess.message()
                + "\n\n" + PropertyChestSummary.describe(player.method_5682(), property));
        buf.writeBoolean(chestAccess.hasRegistered());
        buf.writeBoolean(chestAccess.canOpen());
        ServerPlayNetworking.send(player, OPEN_PROPERTY_MENU, buf);
    }
    /**
     * Owner code 0 or below means no owner. Otherwise the code is zero-padded, for example owner 7
     * gives "<name> - 0007", with a placeholder name when the profile is not found.
     */
    private static String ownerDisplay(class_3222 player, PropertyManager.Property property) {
        if (property.ownerCode <= 0) return "Aucun propriétaire";
        String code = String.format("%04d", property.ownerCode);
        return RpDataManager.findProfileByCode(player.method_5682(), property.ownerCode)
                .map(profile -> profile.getDisplayName("Nom RP inconnu") + " - " + code)
                .orElse("Nom RP inconnu - " + code);
    }
    /**
     * Every path returns true, so callers treat the interaction as handled whatever the outcome.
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

        // NPCs not linked to a tavern either open the room menu, when they have rooms, or sell a
        // simple rest. Tavern NPCs list their finished stock in chat instead.
        TavernManager.Tavern managedTavern = TavernManager.byNpcId(player.method_5682(), npc.id);
        if (managedTavern == null) {
            if (InnRoomManager.hasRoomsForNpc(player.method_5682(), npc.id)) {
                openInnMenu(player, npc);
                return true;
            }
            if (InnRoomManager.shouldThrottleInteraction(player, npc.id)) return true;
            // Payment comes before the rest. A price of zero or below skips payment entirely.
            if (npc.innPrice > 0 && !MoneyManager.takeCoinsOrValue(player, npc.innCoinType, npc.innPrice)) {
                player.method_7353(RpText.error("Repos impossible : il faut " + MoneyManager.describeCoins(npc.innPrice, npc.innCoinType) + "."), false);
                return true;
            }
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

        // Each stock line has a clickable tag that runs the tavern purchase command for one unit
        // of that offer id.
        List<PlayerShopManager.TavernStockOffer> stock = PlayerShopManager.listTavernStock(player.method_5682(), managedTavern.reference);
        player.method_7353(RpText.header("COMPTOIR - " + managedTavern.name), false);
        if (stock.isEmpty()) {
            player.method_7353(RpText.info("Aucun produit fini n'est disponible actuellement."), false);
            return true;
        }
        for (PlayerShopManager.TavernStockOffer offer : stock) {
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
     * Completes the first accepted quest that is active, needs proof and passes guild completion,
     * then delivers its reward. Returns false when quests are disabled, the player lacks character
     * or card, or no quest qualifies.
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
     * Before character creation the account name is sent instead of the RP name.
     */
    public static void sendDiscordRpcStatus(class_3222 player) {
        if (!ServerPlayNetworking.canSend(player, DISCORD_RPC_STATUS)) return;
        RpProfile profile = RpDataManager.get(player);
        String rpName = profile.isFirstJoinCompleted() ? profile.getDisplayName(player.method_5477().getString()) : player.method_5477().getString();
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(rpName);
        buf.writeInt(player.method_5682().method_3760().method_14574());
        buf.writeInt(RPC_MAX_PLAYERS);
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
     * Makes sure a created character either has finished the first guild objective or has it
     * assigned. A missing marker is set from card ownership and saved, with a rollback on failure.
     * A finished marker clears a stale "premiers_pas_guilde" objective. A pending marker assigns
     * the objective and sends it to the client.
     */
    private static ObjectiveManager.ObjectiveDefinition ensureFirstGuildObjective(
            class_3222 player,
            RpProfile profile
    ) {
        if (player == null || profile == null || !profile.isFirstJoinCompleted()) return null;

        // A missing marker means the state was never decided. Card holders count as done, everyone
        // else as pending.
        if (profile.firstGuildObjectiveCompletionMarker() == null) {
            if (profile.hasGuildCard()) {
                profile.setFirstGuildObjectiveCompleted(true);
            } else {
                profile.setFirstGuildObjectiveCompleted(false);
            }
            // The marker is reset to missing when the save fails, so the next call tries again
            // instead of keeping an unsaved value.
            if (!RpDataManager.save(player)) {
                profile.restoreFirstGuildObjectiveCompletionMarker(null);
                return null;
            }
            if (profile.isFirstGuildObjectiveCompleted()) {
                ObjectiveManager.ObjectiveDefinition active = ObjectiveManager.activeFor(
                        player.method_5682(), player.method_5667());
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
        // A successful assignment without an objective marks the step done. If saving that fails,
        // it is set back to pending.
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
            // Caps match the HUD reader: title 64, description 180, world 128, colour 16 and
            // completion mode 16 characters.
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
        String code = profile.getPlayerCode() > 0 ? profile.getFormattedCode() : "----";
        openIntroduction(player, rpName, code);
    }

    /**
     * Only a client with the channel, and only after beginIntroduction succeeds, receives the four
     * points. They are always written in the same order: positions 1 to 3, then the guild point.
     */
    private static void openIntroduction(class_3222 player, String rpName, String code) {
        if (!ServerPlayNetworking.canSend(player, OPEN_INTRO)) return;
        if (!beginIntroduction(player)) return;
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10788(rpName, 64);
        buf.method_10788(code, 16);
        RenrenixConfig.IntroductionCoords intro = RenrenixConfig.get(player.method_5682()).introduction;
        writeIntroPoint(buf, intro.position1);
        writeIntroPoint(buf, intro.position2);
        writeIntroPoint(buf, intro.position3);
        writeIntroPoint(buf, intro.guild);
        ServerPlayNetworking.send(player, OPEN_INTRO, buf);
        player.method_17356(class_3417.field_14703, class_3419.field_15248, 0.7f, 0.8f);
    }

    /** Mémorise l'état du joueur, accorde les autorisations temporaires et change son mode de jeu. */
    private static boolean beginIntroduction(class_3222 player) {
        // A second start first ends the running session, which puts the saved state back, so the
        // new snapshot records the player's real state rather than the old session's.
        IntroSession active = INTRO_SESSIONS.get(player.method_5667());
        if (active != null) {
            finishIntroduction(player);
        }
        INTRO_SESSIONS.put(player.method_5667(), new IntroSession(
                player.field_13974.method_14257(),
                player.method_37908().method_27983(),
                player.method_23317(), player.method_23318(), player.method_23321(),
                player.method_36454(), player.method_36455()));
        // If the grant fails, the session is removed and any partial grant revoked, with a revoke
        // failure attached to the original error, before reporting.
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
        // The game mode changes only after the grants succeed, and only when it differs.
        if (player.field_13974.method_14257() != class_1934.field_9219) {
            player.method_7336(class_1934.field_9219);
        }
        return true;
    }

    /**
     * Revokes first, so renewing replaces the grants instead of stacking them. Flight, fall
     * protection and invulnerability are each granted for 600000 ms.
     */
    private static void grantIntroductionSecurity(class_3222 player) {
        RenrenixSecurity.revokeSource(player, "renrenix_rp:introduction");
        RenrenixSecurity.grantScalar(player, SecurityCapability.FLIGHT,
                "renrenix_rp:introduction", 1.0, 600000L);
        RenrenixSecurity.grantScalar(player, SecurityCapability.NO_FALL,
                "renrenix_rp:introduction", 1.0, 600000L);
        RenrenixSecurity.grantScalar(player, SecurityCapability.INVULNERABILITY,
                "renrenix_rp:introduction", 1.0, 600000L);
    }

    /**
     * Moves the player to introduction point 1, 2 or 3. Disabled points and points whose world
     * cannot be found are ignored. A 2000 ms teleport grant for that exact position comes before
     * the move. The sound pitch rises with the stage: 1.02, then 1.14, then 1.26.
     */
    private static void moveIntroductionStage(class_3222 player, int stage) {
        if (!INTRO_SESSIONS.containsKey(player.method_5667()) || stage < 1 || stage > 3) return;
        RenrenixConfig.IntroductionCoords intro = RenrenixConfig.get(player.method_5682()).introduction;
        RenrenixConfig.IntroPointCoords point = stage == 1 ? intro.position1 : stage == 2 ? intro.position2 : intro.position3;
        if (point == null || !point.enabled || point.world == null) return;
        class_2960 worldId = new class_2960(point.world);
        class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, worldId);
        class_3218 world = player.method_5682().method_3847(key);
        if (world == null) return;
        RenrenixSecurity.grantPosition(player, SecurityCapability.TELEPORT,
                "renrenix_rp:introduction_stage", world, new class_243(point.x, point.y, point.z),
                1.0, 2000L);
        player.method_14251(world, point.x, point.y, point.z, point.yaw, point.pitch);
        player.method_17356(class_3417.field_26980, class_3419.field_15248, 0.85f, 0.9f + stage * 0.12f);
    }

    /** Termine l'introduction et enregistre son achèvement si les prérequis sont remplis. */
    private static void completeIntroduction(class_3222 player) {
        RpProfile profile = RpDataManager.get(player);
        // The objective repair runs before the session ends, so the objective is already assigned
        // when finishIntroduction resends the active one.
        ensureFirstGuildObjective(player, profile);
        // Without a running session nothing is recorded, so a stray finish packet cannot mark the
        // introduction done.
        if (!finishIntroduction(player)) return;
        boolean skinRpEnabled = SkinRpFeature.isCreatorGuiEnabled();
        boolean skinRpValidated = !skinRpEnabled || SkinRpManager.get(player.method_5682(), player.method_5667()).hasAppearance();
        boolean prerequisitesCompleted = FirstConnectionFlow.prerequisitesCompleted(
                profile.isFirstJoinCompleted(),
                skinRpEnabled,
                skinRpValidated);
        // If earlier onboarding steps are still missing, the flow goes back to them instead of
        // marking the introduction complete.
        if (!prerequisitesCompleted) {
            continueFirstConnection(player);
            return;
        }
        if (profile.isFirstIntroductionCompleted()) return;
        profile.setFirstIntroductionCompleted(true);
        if (!RpDataManager.save(player)) {
            profile.setFirstIntroductionCompleted(false);
            player.method_7353(RpText.error("Impossible d'enregistrer la fin de l'introduction. Elle sera reproposée."), false);
        }
    }

    /**
     * Removes the session first, so a second call returns false at once. A revoke failure is
     * logged without stopping the restore. The player is teleported back under a 2000 ms grant
     * when the saved world still exists, the game mode is restored, and the active objective is
     * resent. Returns true when a session was ended.
     */
    private static boolean finishIntroduction(class_3222 player) {
        IntroSession session = INTRO_SESSIONS.remove(player.method_5667());
        if (session == null) return false;
        try {
            RenrenixSecurity.revokeSource(player, "renrenix_rp:introduction");
        } catch (RuntimeException exception) {
            RenrenixRpMod.LOGGER.error("Impossible de revoquer les autorisations de l'introduction pour {}.",
                    player.method_7334().getName(), exception);
        }
        class_3218 world = player.method_5682().method_3847(session.world());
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
     * Sends one page of audit entries and returns how many were sent, or 0 when refused. At most
     * 5000 entries are read; an unknown category counts as all. For example, 17 matches give 3
     * pages; asking for page 5 clamps to 3, which covers entries 16 to 17, so one entry is sent.
     */
    public static int openAuditLogs(class_3222 player, int requestedPage, String requestedCategory, String requestedSearch) {
        if (player == null || !StaffCapabilityResolver.allows(player, StaffCapability.AUDIT_LOG)
                || !ServerPlayNetworking.canSend(player, OPEN_AUDIT_LOGS)) return 0;
        String category = requestedCategory == null ? "" : requestedCategory.trim().toLowerCase(Locale.ROOT);
        if (!category.isBlank() && !StaffAuditLogger.categories().contains(category)) category = "";
        String search = requestedSearch == null ? "" : requestedSearch.trim();
        // The search matches actor or action text, ignoring case, using the lowercased needle; the
        // original search text is echoed back unchanged.
        String needle = search.toLowerCase(Locale.ROOT);
        String selectedCategory = category;
        List<StaffAuditLogger.AuditEntry> entries = StaffAuditLogger.read(player.method_5682(), 5000).stream()
                .filter(entry -> selectedCategory.isBlank() || selectedCategory.equals(entry.category()))
                .filter(entry -> needle.isBlank()
                        || entry.actor().toLowerCase(Locale.ROOT).contains(needle)
                        || entry.action().toLowerCase(Locale.ROOT).contains(needle))
                .toList();
        int pageSize = 8;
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

    /**
     * Reports a partial failure or the number of deleted files, then reopens page 1 with no
     * filters.
     */
    private static void clearAuditLogsAndRefresh(class_3222 player) {
        StaffAuditLogger.ClearResult result = StaffAuditLogger.clear(player.method_5682());
        if (result.failedFiles() > 0) {
            player.method_7353(RpText.error("Suppression incomplète : " + result.failedFiles() + " fichier(s) n'ont pas pu être supprimés."), false);
        } else {
            player.method_7353(RpText.success(result.deletedFiles() + " fichier(s) du journal d'audit Renrenix supprimé(s)."), false);
        }
        openAuditLogs(player, 1, "", "");
    }

    /**
     * A missing point is written as disabled, in the overworld at (0, 64, 0) facing (0, 0), so the
     * client reads the same seven fields for each point.
     */
    private static void writeIntroPoint(class_2540 buf, RenrenixConfig.IntroPointCoords point) {
        boolean enabled = point != null && point.enabled;
        buf.writeBoolean(enabled);
        buf.method_10788(point == null || point.world == null ? "minecraft:overworld" : point.world, 128);
        buf.writeDouble(point == null ? 0 : point.x);
        buf.writeDouble(point == null ? 64 : point.y);
        buf.writeDouble(point == null ? 0 : point.z);
        buf.writeFloat(point == null ? 0 : point.yaw);
        buf.writeFloat(point == null ? 0 : point.pitch);
    }

    /**
     * Returns false when the client lacks the channel, so the caller knows whether this state was
     * delivered.
     */
    public static boolean sendAmbientState(class_3222 player, AmbientZoneManager.ResolvedState state) {
        if (!ServerPlayNetworking.canSend(player, AMBIENCE_STATE)) return false;
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.writeInt(state.zoneId());
        buf.writeInt(state.priority());
        buf.method_10788(state.zoneName(), 64);
        buf.method_10788(state.environment(), 16);
        buf.method_10788(state.period(), 16);
        buf.writeInt(state.fadeTicks());
        buf.method_10804(state.layers().size());
        for (AmbientZoneManager.ActiveLayer layer : state.layers()) {
            buf.method_10788(layer.channel(), 24);
            buf.method_10788(layer.sound(), 128);
            buf.writeFloat(layer.volume());
        }
        ServerPlayNetworking.send(player, AMBIENCE_STATE, buf);
        return true;
    }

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

    /**
     * Builds one immutable list of tab profiles for all online players, drops cached snapshots of
     * viewers who left, and sends each able viewer the list with their own magic flags. A viewer
     * is skipped when the result equals their last sent snapshot.
     */
    public static void broadcastTabProfiles(MinecraftServer server) {
        List<class_3222> players = server.method_3760().method_14571();
        List<TabProfileSnapshot> profiles = new ArrayList<>(players.size());
        for (class_3222 target : players) {
            RpProfile profile = RpDataManager.get(target);
            boolean completed = profile.isFirstJoinCompleted();
            // Players without a created character appear with blank occupation, rank and job and
            // no guild card.
            profiles.add(new TabProfileSnapshot(
                    target.method_5667(),
                    completed ? profile.getVisibleOccupation() : "",
                    completed ? profile.getGuildRank() : "",
                    completed ? profile.getJob() : "",
                    completed && profile.hasGuildCard()));
        }
        profiles = List.copyOf(profiles);
        Map<UUID, TabViewerSnapshot> viewerStates = LAST_TAB_PROFILE_STATES.computeIfAbsent(server, ignored -> new HashMap<>());
        Set<UUID> onlineViewers = new HashSet<>();
        for (class_3222 player : players) {
            onlineViewers.add(player.method_5667());
        }
        // Keeps the cache limited to online viewers, so a player who returns receives a full
        // resend.
        viewerStates.keySet().retainAll(onlineViewers);

        for (class_3222 viewer : players) {
            if (ServerPlayNetworking.canSend(viewer, TAB_PROFILE_STATE)) {
                TabViewerSnapshot snapshot = new TabViewerSnapshot(
                        profiles,
                        MagicManager.canUseMagicWand(viewer) && (MagicManager.technicalMagicAccess(viewer) || RpDataManager.get(viewer).isFirstJoinCompleted()),
                        MagicManager.hasEtherAccess(viewer));
                if (snapshot.equals(viewerStates.get(viewer.method_5667()))) {
                    continue;
                }
                class_2540 buf = new class_2540(Unpooled.buffer());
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
                // The snapshot is cached only after it is sent, so a viewer without the channel
                // keeps receiving attempts on later broadcasts.
                viewerStates.put(viewer.method_5667(), snapshot);
            }
        }
    }

    private enum BankSource {
        NPC, BLOCK
    }

    private record TabProfileSnapshot(UUID uuid, String occupation, String rank, String job, boolean hasGuildCard) {
    }

    /**
     * Magic Table interactions are validated against a short-lived server context. The
     * selected Renrenix Wand is normalised before every binding, infusion, affinity
     * rotation or advancement.
     */
    private static void handleMagicTableAction(class_3222 player, String action, int slot, String spellId) {
        MagicTableContext context = MAGIC_TABLE_CONTEXTS.get(player.method_5667());
        // An expired or invalid context is removed and the player is told to reopen the table; no
        // wand is touched.
        if (!isValidMagicTableContext(player, context)) {
            MAGIC_TABLE_CONTEXTS.remove(player.method_5667());
            player.method_7353(RpText.error("Ce rituel a expiré. Rapprochez-vous de la Table Magique et rouvrez-la."), false);
            return;
        }

        String cleanAction = action == null ? "" : action.trim().toLowerCase(Locale.ROOT);
        if (!"bind".equals(cleanAction) && !"infuse".equals(cleanAction) && !"element".equals(cleanAction) && !"upgrade".equals(cleanAction)) {
            player.method_7353(RpText.error("Action magique inconnue."), false);
            return;
        }

        class_1799 wand = MagicManager.heldWand(player);
        // Only a real wand item qualifies. Otherwise the screen is refreshed so it shows the
        // empty-wand state.
        if (wand.method_7960() || !(wand.method_7909() instanceof MagicWandItem)) {
            player.method_7353(RpText.error("Tenez un Bâton d'Renrenix pour utiliser la Table Magique."), false);
            openMagicTable(player);
            return;
        }
        MagicWandItem.normalize(wand);

        switch (cleanAction) {
            // Binding checks in order: known spell, learned spell, slot inside the tier's slot
            // count, and a tier able to cast the spell. For example, slot 2 on a two-slot wand is
            // refused because slots are numbered from 0.
            case "bind" -> {
                MagicSpell spell = MagicSpells.get(spellId);
                MagicTier tier = MagicWandItem.getTier(wand);
                if (spell == null) {
                    player.method_7353(RpText.error("Sort inconnu."), false);
                    break;
                }
                if (!MagicManager.get(player).hasLearned(spell.id())) {
                    player.method_7353(RpText.error("Vous ne maîtrisez pas encore ce sort."), false);
                    break;
                }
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
                // Infusion tries to add 40 mana; a result of 0 or less means nothing could be
                // infused.
                int infused = MagicManager.infuseHeldWand(player, 40);
                if (infused <= 0) {
                    player.method_7353(RpText.error("Tenez un bâton incomplet et placez un cristal de mana dans votre sac."), false);
                    break;
                }
                player.method_51469().method_8396(null, player.method_24515(), class_3417.field_26980, class_3419.field_15248, 0.9F, 1.35F);
            }
            case "element" -> {
                // Changing the element needs at least 10 mana; the mana is read before the change
                // is attempted.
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
                // A tier whose next() returns itself is the highest. Upgrading needs progress at
                // or above the requirement, and a requirement of 0 counts as not yet met.
                if (current.next() == current) {
                    player.method_7353(RpText.error("Ce bâton a déjà atteint son rang maximal."), false);
                } else if (current.progressRequired() > 0 && MagicWandItem.getProgress(wand) >= current.progressRequired()) {
                    if (MagicManager.upgradeHeldWandFromProgress(player)) {
                        MagicTier next = MagicWandItem.getTier(wand);
                        player.method_51469().method_8396(null, player.method_24515(), class_3417.field_26980, class_3419.field_15248, 0.7F, 1.1F);
                        player.method_7353(RpText.success("Votre bâton passe au rang " + next.displayName() + "."), false);
                    }
                } else {
                    player.method_7353(RpText.error("Maîtrise insuffisante : " + MagicWandItem.getProgress(wand) + "/" + current.progressRequired() + "."), false);
                }
            }
            default -> throw new IllegalStateException("Validated magic-table action was not handled");
        }

        // Any allowed action renews the context and refreshes the screen, even when the action
        // itself was refused.
        MAGIC_TABLE_CONTEXTS.put(player.method_5667(), context.renew());
        openMagicTable(player);
    }

    /**
     * A context is valid only while unexpired, for a non-Paladin standing in the same dimension,
     * near a block that is still a magic table.
     */
    private static boolean isValidMagicTableContext(class_3222 player, MagicTableContext context) {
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
                && player.method_5649(blockPos.method_10263() + 0.5D, blockPos.method_10264() + 0.5D, blockPos.method_10260() + 0.5D) <= MAGIC_TABLE_CONTEXT_RANGE_SQUARED;
    }

    /**
     * Checks the stored context, the action set and the quest id, then the config, the character
     * and the card. The finally block refreshes the board after every request that passed those
     * first checks.
     */
    private static void handleQuestBoardAction(class_3222 player, String action, int questId) {
        QuestBoardContext context = QUEST_BOARD_CONTEXTS.get(player.method_5667());
        // NPC-sourced sessions need the identity requirement again on every action; block boards
        // do not.
        if (context != null && context.source() == QuestBoardSource.NPC && !NpcServiceAccess.requireIdentity(player)) {
            QUEST_BOARD_CONTEXTS.remove(player.method_5667());
            return;
        }
        if (!isValidQuestBoardContext(player, context)) {
            QUEST_BOARD_CONTEXTS.remove(player.method_5667());
            player.method_7353(RpText.error("Cette consultation a expiré. Rapprochez-vous du Tableau des Quêtes et rouvrez-le."), false);
            return;
        }
        if (!"take".equals(action) && !"submit".equals(action) && !"abandon".equals(action)) {
            player.method_7353(RpText.error("Action de quête inconnue."), false);
            return;
        }
        if (questId <= 0) {
            player.method_7353(RpText.error("Contrat de quête invalide."), false);
            return;
        }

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
                    // A successful submission delivers the reward and returns early. The finally
                    // block still refreshes the board.
                    result = QuestManager.completeByGuild(player, player, questId, "PNJ de la Guilde");
                    if (result.success) {
                        applyNpcQuestReward(player, result);
                        return;
                    }
                }
                case "take" -> result = QuestManager.take(player, questId);
                default -> throw new IllegalStateException("Quest action passed strict allowlist: " + action);
            }
            GameplayFeedback.result(player, result.success,
                    "take".equals(action) ? GameplayNotice.Kind.QUEST_ACCEPTED
                            : "submit".equals(action) ? GameplayNotice.Kind.QUEST_COMPLETED : GameplayNotice.Kind.QUEST_ABANDONED,
                    result.message, false);
        } finally {
            refreshQuestBoard(player);
        }
    }

    /**
     * Resends the board only while its context is still valid. A block context uses the virtual
     * board, and an NPC context fetches the NPC again.
     */
    private static void refreshQuestBoard(class_3222 player) {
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

    /**
     * NPC contexts need identity, an active quest NPC in the same world, a live position within a
     * quarter block of the stored one, and the player near. Block contexts need the block still to
     * be a board, the stored centre to match it, and the player within 8 blocks.
     */
    private static boolean isValidQuestBoardContext(class_3222 player, QuestBoardContext context) {
        if (player == null || context == null || context.expired()) return false;
        String playerDimension = player.method_37908().method_27983().method_29177().toString();
        if (!playerDimension.equals(context.dimension())) return false;
        if (context.source() == QuestBoardSource.NPC) {
            if (!NpcServiceAccess.hasIdentity(player)) return false;
            NpcManager.Npc npc = NpcManager.get(player.method_5682(), context.npcId());
            if (npc == null || !Boolean.TRUE.equals(npc.active) || !QuestManager.isQuestNpc(npc)
                    || !context.dimension().equals(npc.world)) return false;
            class_243 position = NpcManager.livePosition(player.method_5682(), npc);
            if (position == null) return false;
            double dx = position.field_1352 - context.sourceX();
            double dy = position.field_1351 - context.sourceY();
            double dz = position.field_1350 - context.sourceZ();
            return dx * dx + dy * dy + dz * dz <= QUEST_BOARD_NPC_ORIGIN_TOLERANCE_SQUARED && isNearNpc(player, npc);
        }
        if (context.source() != QuestBoardSource.BLOCK || context.blockPos() == null
                || !(player.method_37908() instanceof class_3218 world)) return false;
        class_2338 pos = context.blockPos();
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
                && player.method_5649(boardPos.method_10263() + 0.5D, boardPos.method_10264() + 0.5D, boardPos.method_10260() + 0.5D) <= QUEST_BOARD_CONTEXT_RANGE_SQUARED;
    }

    /**
     * Hands the reward to QuestRewardService. Only a successful delivery produces the completion
     * notice; a failure shows the service's error message.
     */
    private static void applyNpcQuestReward(class_3222 player, QuestManager.QuestActionResult result) {
        QuestManager.QuestDefinition quest = result.quest;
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

    private enum QuestBoardSource {
        NPC, BLOCK
    }

    /**
     * Checks the context, economy, action and amount before any money moves. Guild-kind contexts
     * go to the guild handler and personal ones to the personal handler.
     */
    private static void handleBankAction(class_3222 player, String action, int amount) {
        BankContext context = BANK_CONTEXTS.get(player.method_5667());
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
        // Amounts from 1 to 999999 pass. Multiples of 5 are enforced later for deposits only.
        if (amount <= 0 || amount > 999999) {
            player.method_7353(RpText.error("Montant invalide."), false);
            return;
        }
        if (context.kind() == BankKind.GUILD) {
            handleGuildBankAction(player, action, amount);
        } else {
            handlePersonalBankAction(player, action, amount);
        }
    }

    /**
     * NPC contexts need the same active NPC, a role matching the bank kind, a live position within
     * a quarter block of the stored one, and the player near. Block contexts must be of guild kind
     * with a valid vault block within 8 blocks.
     */
    private static boolean isValidBankContext(class_3222 player, BankContext context) {
        if (context == null || context.expired()) return false;
        String currentDimension = player.method_37908().method_27983().method_29177().toString();
        if (!currentDimension.equals(context.dimension())) return false;
        if (context.source() == BankSource.NPC) {
            NpcManager.Npc npc = NpcManager.get(player.method_5682(), context.npcId());
            if (npc == null || !Boolean.TRUE.equals(npc.active)
                    || !context.dimension().equals(npc.world) || !bankRoleMatches(context.kind(), npc.role)) {
                return false;
            }
            class_243 currentPosition = NpcManager.livePosition(player.method_5682(), npc);
            if (currentPosition == null) return false;
            // The NPC must not have moved since the bank screen was opened
            double dx = currentPosition.field_1352 - context.sourceX();
            double dy = currentPosition.field_1351 - context.sourceY();
            double dz = currentPosition.field_1350 - context.sourceZ();
            return dx * dx + dy * dy + dz * dz <= BANK_NPC_ORIGIN_TOLERANCE_SQUARED && isNearNpc(player, npc);
        }
        return context.kind() == BankKind.GUILD
            && context.blockPos() != null
            && player.method_37908() instanceof class_3218 world
            && isValidGuildBankBlock(world, context.blockPos())
            && isNearBankBlock(player, world, context.blockPos());
    }

    private static boolean isBankNpc(NpcManager.Npc npc) {
        return npc != null && ("banque".equals(npc.role) || "coffrebanque".equals(npc.role));
    }
    private static boolean bankRoleMatches(BankKind kind, String role) {
        return kind == BankKind.GUILD ? "coffrebanque".equals(role) : "banque".equals(role);
    }

    /**
     * Either a vault block, or a chest registered as the guild bank that still has a container
     * block entity.
     */
    private static boolean isValidGuildBankBlock(class_3218 world, class_2338 pos) {
        if (world == null || pos == null) return false;
        class_2680 state = world.method_8320(pos);
        return state.method_26204() instanceof GuildVaultBlock
            || (EconomyManager.isGuildBankChest(world, pos)
                && world.method_8321(pos) instanceof class_1263);
    }
    private static boolean isNearBankBlock(class_3222 player, class_3218 world, class_2338 pos) {
        return player.method_37908() == world
            && player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) <= BANK_CONTEXT_RANGE_SQUARED;
    }

    /**
     * A withdrawal is limited by the bank balance, then by what payableValue allows, then by what
     * fits in the inventory, and only the inserted value is taken from the bank. For example, if
     * 20 is payable but 15 fits, 15 leaves the bank and the no-room message is shown.
     */
    private static void handlePersonalBankAction(class_3222 player, String action, int amount) {
        if (!canUsePersonalBanking(player)) {
            player.method_7353(RpText.error("Vous devez appartenir à la Guilde d'Renrenix pour déposer ou retirer de l'argent."), false);
            return;
        }
        RpProfile profile = RpDataManager.get(player);
        if ("withdraw".equals(action)) {
            int wanted = (int) Math.min(amount, profile.getBank());
            if (wanted <= 0) {
                player.method_7353(RpText.error("Votre banque ne contient pas assez de monnaie Astrakanienne."), false);
                return;
            }
            int withdrawable = MoneyManager.payableValue(wanted);
            if (withdrawable <= 0) {
                player.method_7353(RpText.error("Montant minimum retirable : 5 valeurs astrakaniennes."), false);
                return;
            }
            int inserted = MoneyManager.giveToInventory(player, withdrawable);
            if (inserted <= 0) {
                player.method_7353(RpText.error("Bourse pleine : aucune monnaie n'a été retirée de la banque."), false);
                return;
            }
            profile.withdrawBank(inserted);
            RpDataManager.save(player);
            if (inserted < withdrawable) {
                player.method_7353(RpText.coin(MoneyManager.describeValue(inserted) + " retirée. Le reste est resté en banque faute de place."), false);
            } else if (withdrawable < wanted) {
                player.method_7353(RpText.coin(MoneyManager.describeValue(inserted) + " retirée. Le reste ne correspond à aucune pièce et reste en banque."), false);
            } else {
                player.method_7353(RpText.coin(MoneyManager.describeValue(inserted) + " retirée."), false);
            }
            StaffAuditLogger.log(player.method_5682(), "economie", bankActor(player), "Banque personnelle : retrait de " + MoneyManager.describeValue(inserted));
            return;
        }
        // Deposits must be multiples of 5. For example, 25 passes and 27 is refused before any
        // coins are taken.
        if (amount % 5 != 0) {
            player.method_7353(RpText.error("Le montant doit être un multiple de 5 valeurs astrakaniennes."), false);
            return;
        }
        if (!MoneyManager.take(player, amount)) {
            player.method_7353(RpText.error("Vous n'avez pas assez de monnaie Astrakanienne."), false);
            return;
        }
        profile.depositBank(amount);
        RpDataManager.save(player);
        StaffAuditLogger.log(player.method_5682(), "economie", bankActor(player), "Banque personnelle : dépôt de " + MoneyManager.describeValue(amount));
        player.method_7353(RpText.coin(MoneyManager.describeValue(amount) + " déposée."), false);
    }

    /**
     * Guild bank operations need guild management permission. On withdrawal, the inventory is
     * snapshotted before coins are inserted, so a failed bank debit puts the inventory back.
     */
    private static void handleGuildBankAction(class_3222 player, String action, int amount) {
        if (!RenrenixPermissions.canManageGuild(player)) {
            RankAccessDeniedNotifier.notify(player);
            return;
        }
        if ("withdraw".equals(action)) {
            long guildBank = EconomyManager.getGuildBank(player.method_5682());
            int wanted = (int) Math.min(amount, guildBank);
            if (wanted <= 0) {
                player.method_7353(RpText.error("La Banque de Guilde ne contient pas assez de monnaie Astrakanienne."), false);
                return;
            }
            int withdrawable = MoneyManager.payableValue(wanted);
            if (withdrawable <= 0) {
                player.method_7353(RpText.error("Montant minimum retirable : 5 valeurs astrakaniennes."), false);
                return;
            }
            MoneyManager.MoneySnapshot withdrawalBefore = MoneyManager.snapshot(player);
            int inserted = MoneyManager.giveToInventory(player, withdrawable);
            if (inserted <= 0) {
                player.method_7353(RpText.error("Bourse pleine : aucune monnaie n'a été retirée de la Banque de Guilde."), false);
                return;
            }
            if (!EconomyManager.withdrawGuildBank(player.method_5682(), inserted, bankActor(player))) {
                MoneyManager.restore(player, withdrawalBefore);
                player.method_7353(RpText.error("La Banque de Guilde ne contient plus assez de monnaie Astrakanienne."), false);
                return;
            }
            if (inserted < withdrawable) {
                player.method_7353(RpText.coin(MoneyManager.describeValue(inserted) + " retirée de la Banque de Guilde. Le reste est resté dans le coffre faute de place."), false);
            } else if (withdrawable < wanted) {
                player.method_7353(RpText.coin(MoneyManager.describeValue(inserted) + " retirée de la Banque de Guilde. Le reste ne correspond à aucune pièce et reste dans le coffre."), false);
            } else {
                player.method_7353(RpText.coin(MoneyManager.describeValue(inserted) + " retirée de la Banque de Guilde."), false);
            }
            StaffAuditLogger.log(player.method_5682(), "economie", bankActor(player), "Banque de Guilde : retrait de " + MoneyManager.describeValue(inserted));
            return;
        }
        if (amount % 5 != 0) {
            player.method_7353(RpText.error("Le montant doit être un multiple de 5 valeurs astrakaniennes."), false);
            return;
        }
        if (!MoneyManager.take(player, amount)) {
            player.method_7353(RpText.error("Vous n'avez pas assez de monnaie Astrakanienne."), false);
            return;
        }
        long balance = EconomyManager.depositGuildBank(player.method_5682(), amount, bankActor(player));
        StaffAuditLogger.log(player.method_5682(), "economie", bankActor(player), "Banque de Guilde : dépôt de " + MoneyManager.describeValue(amount));
        player.method_7353(RpText.coin(MoneyManager.describeValue(amount) + " déposée dans la Banque de Guilde."), false);
        player.method_7353(RpText.coin("Banque de Guilde : " + MoneyManager.describeValue(balance) + "."), false);
    }

    private static String bankActor(class_3222 player) {
        RpProfile profile = RpDataManager.get(player);
        return profile.getDisplayName(player.method_5477().getString());
    }

    /**
     * For example "Jean Dupont • code 0042 • compte player1", with the code part left out when no
     * code is set.
     */
    private static String auditActor(class_3222 player) {
        RpProfile profile = RpDataManager.get(player);
        String base = profile.getDisplayName(player.method_5477().getString());
        String code = profile.getPlayerCode() > 0 ? " • code " + profile.getFormattedCode() : "";
        return base + code + " • compte " + player.method_5477().getString();
    }

    /**
     * Staff always may; others need a created character holding a guild card.
     */
    private static boolean canUsePersonalBanking(class_3222 player) {
        if (RenrenixPermissions.isStaff(player)) return true;
        RpProfile profile = RpDataManager.get(player);
        return profile.isFirstJoinCompleted() && profile.hasGuildCard();
    }

    /**
     * Only "trade" is accepted. The offer's NPC must be near and not handled by a blacksmith. A
     * "buy" offer is the player selling to the NPC, which is why it is logged as a sale.
     */
    private static void handleMerchantAction(class_3222 player, String action, int offerId) {
        if (!NpcServiceAccess.requireIdentity(player)) return;
        RenrenixConfig config = RenrenixConfig.get(player.method_5682());
        if (!config.moneyEnabled || !config.npcsEnabled) {
            player.method_7353(RpText.error("Le commerce PNJ est desactive."), false);
            return;
        }
        if ("trade".equals(action)) {
            NpcTradeManager.TradeOffer offer = NpcTradeManager.get(player.method_5682(), offerId);
            if (offer == null) {
                player.method_7353(RpText.error("Offre introuvable."), false);
                return;
            }
            NpcManager.Npc npc = NpcManager.get(player.method_5682(), offer.npcId);
            if (npc == null || !isNearNpc(player, npc)) {
                player.method_7353(RpText.error("Vous devez rester près du PNJ pour commercer."), false);
                return;
            }
            if (BlacksmithNpcManager.manages(player.method_5682(), npc)) {
                player.method_7353(RpText.error("Rouvrez le comptoir de cet artisan pour confirmer votre commande."), false);
                return;
            }
            NpcTradeManager.TradeResult result = NpcTradeManager.trade(player, offerId);
            GameplayFeedback.result(player, result.success,
                result.offer != null && "buy".equals(result.offer.mode) ? GameplayNotice.Kind.SALE : GameplayNotice.Kind.PURCHASE,
                result.message, false);
            if (result.success && result.offer != null) {
                String type = "buy".equals(result.offer.mode) ? "vente au PNJ" : "achat au PNJ";
                StaffAuditLogger.log(player.method_5682(), "achat", auditActor(player),
                    type + " • offre #" + result.offer.id
                        + " • PNJ #" + result.offer.npcId
                        + " • " + result.offer.itemText()
                        + " • " + result.message);
            }
            return;
        }
        player.method_7353(RpText.error("Action de commerce inconnue."), false);
    }

    /**
     * Checks identity, config, the action set, a nearby shop and a created character with a code,
     * then dispatches. Every path after the shop NPC is found, except an invalid request id,
     * resends the board.
     */
    private static void handlePlayerShopAction(class_3222 player, String action, int offerId, String requestId, String coinType, int price, int amount, String title, String serviceProfession, String purpose) {
        if (!NpcServiceAccess.requireIdentity(player)) return;
        RenrenixConfig config = RenrenixConfig.get(player.method_5682());
        if (!config.moneyEnabled || !config.npcsEnabled) {
            player.method_7353(RpText.error("Le marché d'Renrenix est momentanément fermé."), false);
            return;
        }
        if (!Set.of("buy", "create", "cancel", "request_create", "request_fulfill", "request_cancel", "request_claim").contains(action)) {
            player.method_7353(RpText.error("Action de boutique inconnue."), false);
            return;
        }
        NpcManager.Npc npc = nearbyPlayerShopNpc(player);
        if (npc == null) {
            player.method_7353(RpText.error("Vous devez rester près du boutiquier."), false);
            return;
        }
        RpProfile profile = RpDataManager.get(player);
        if (!profile.isFirstJoinCompleted() || profile.getPlayerCode() <= 0) {
            player.method_7353(RpText.error("Vous devez avoir un personnage RP pour acheter une offre."), false);
            openPlayerShopBoard(player, npc);
            return;
        }
        if ("create".equals(action)) {
            createPlayerShopOffer(player, coinType, price, amount, title);
            openPlayerShopBoard(player, npc);
            return;
        }
        if ("request_create".equals(action)) {
            createPlayerShopRequest(player, coinType, price, amount, title, serviceProfession, purpose);
            openPlayerShopBoard(player, npc);
            return;
        }
        if ("request_fulfill".equals(action) || "request_cancel".equals(action) || "request_claim".equals(action)) {
            UUID requestUuid;
            try {
                requestUuid = UUID.fromString(requestId);
            } catch (IllegalArgumentException exception) {
                player.method_7353(RpText.error("Identifiant de demande invalide."), false);
                return;
            }
            PlayerShopManager.BuyRequestResult requestResult = switch (action) {
                case "request_fulfill" -> PlayerShopManager.fulfillBuyRequest(player, requestUuid);
                case "request_cancel" -> PlayerShopManager.cancelBuyRequest(player, requestUuid);
                case "request_claim" -> PlayerShopManager.claimBuyRequest(player, requestUuid);
                default -> PlayerShopManager.BuyRequestResult.errorResult("Action inconnue.");
            };
            player.method_7353(requestResult.success() ? RpText.success(requestResult.message())
                : requestResult.pending() ? RpText.info(requestResult.message()) : RpText.error(requestResult.message()), false);
            openPlayerShopBoard(player, npc);
            return;
        }
        if ("cancel".equals(action)) {
            PlayerShopManager.ShopResult result = PlayerShopManager.cancelOwn(player, offerId);
            player.method_7353(result.success() ? RpText.success(result.message()) : RpText.error(result.message()), false);
            if (result.success() && result.offer() != null) {
                StaffAuditLogger.log(player.method_5682(), "economie", auditActor(player),
                    "retrait offre boutique #" + result.offer().id + " • " + result.offer().title + " • " + result.offer().itemName + " x" + result.offer().itemAmount);
            }
            openPlayerShopBoard(player, npc);
            return;
        }
        // The display name is read before buying, so the receipt uses the name as shown even if
        // the purchase changes or removes the stored offer.
        PlayerShopManager.ShopOffer beforePurchase = PlayerShopManager.get(player.method_5682(), offerId);
        String receiptItemName = beforePurchase == null
            ? null
            : FrenchItemNames.name(beforePurchase.toStack(), beforePurchase.itemName);
        PlayerShopManager.ShopResult result = PlayerShopManager.buy(player, offerId);
        if (!result.success()) {
            player.method_7353(RpText.error(result.message()), false);
            openPlayerShopBoard(player, npc);
            return;
        }
        GameplayFeedback.send(player, GameplayNotice.Kind.PURCHASE, result.message());
        PlayerShopManager.ShopOffer shopOffer = result.offer();
        if (shopOffer != null) {
            StaffAuditLogger.log(player.method_5682(), "achat", auditActor(player),
                "achat boutique #" + shopOffer.id + " • vendeur " + shopOffer.sellerName
                    + " (code " + String.format(Locale.ROOT, "%04d", shopOffer.sellerCode) + ")"
                    + " • " + shopOffer.itemName + " x" + shopOffer.itemAmount
                    + " • " + shopOffer.priceText());
        }
        giveShopReceipt(player, result.offer(), receiptItemName);
        openPlayerShopBoard(player, npc);
    }

    /**
     * Needs a valid coin type, a clean title of at most 64 characters and a held item;
     * PlayerShopManager.create returns null when the item or quantity is refused.
     */
    private static void createPlayerShopOffer(class_3222 player, String coinType, int price, int amount, String title) {
        if (!MoneyManager.isValidCoinType(coinType)) {
            player.method_7353(RpText.error("Type de pièce invalide. Choisissez or ou argent."), false);
            return;
        }
        String cleanTitle = RpValidation.trim(title, 64);
        if (!RpValidation.isCleanText(cleanTitle, 64)) {
            player.method_7353(RpText.error("Nom d'offre invalide ou trop long."), false);
            return;
        }
        if (player.method_6047().method_7960()) {
            player.method_7353(RpText.error("Tenez l'objet à vendre dans votre main."), false);
            return;
        }
        PlayerShopManager.ShopOffer offer = PlayerShopManager.create(
            player, coinType, price, amount, cleanTitle
        );
        if (offer == null) {
            player.method_7353(RpText.error("Impossible de créer l'offre : vérifiez l'objet et la quantité."), false);
            return;
        }
        player.method_7353(RpText.success("Offre créée : #" + offer.id + " " + offer.title + " - " + offer.priceText() + "."), false);
        StaffAuditLogger.log(player.method_5682(), "economie", auditActor(player),
            "création offre boutique #" + offer.id + " • " + offer.title + " • " + offer.itemName + " x" + offer.itemAmount + " • " + offer.priceText());
    }


    /**
     * A request uses the held item as the exact model wanted, and its title may be up to 80
     * characters.
     */
    private static void createPlayerShopRequest(class_3222 player, String coinType, int price, int amount, String title, String serviceProfession, String purpose) {
        if (!MoneyManager.isValidCoinType(coinType) || player.method_6047().method_7960()) {
            player.method_7353(RpText.error("Tenez le modèle exact recherché et choisissez une monnaie valide."), false);
            return;
        }
        String cleanTitle = RpValidation.trim(title, 80);
        if (!RpValidation.isCleanText(cleanTitle, 80)) {
            player.method_7353(RpText.error("Titre de demande invalide ou trop long."), false);
            return;
        }
        PlayerShopManager.BuyRequestResult result = PlayerShopManager.createBuyRequest(
            player, player.method_6047(), amount, coinType, price, cleanTitle, serviceProfession, purpose
        );
        player.method_7353(result.success() ? RpText.success(result.message())
            : result.pending() ? RpText.info(result.message()) : RpText.error(result.message()), false);
    }
    /**
     * Returns the first active shop NPC within range, in NPCManager's list order.
     */
    private static NpcManager.Npc nearbyPlayerShopNpc(class_3222 player) {
        for (NpcManager.Npc npc : NpcManager.list(player.method_5682())) {
            if (Boolean.TRUE.equals(npc.active)
                && ("boutique".equals(npc.role) || "boutiquier".equals(npc.job))
                && isNearNpc(player, npc)) {
                return npc;
            }
        }
        return null;
    }

    /**
     * Gives a sealed receipt only when documents are enabled. A full inventory means no receipt,
     * and the buyer is told so.
     */
    private static void giveShopReceipt(class_3222 buyer,
            PlayerShopManager.ShopOffer offer, String receiptItemName) {
        if (offer == null || !RenrenixConfig.get(buyer.method_5682()).documentsEnabled) return;
        RpProfile ownProfile = RpDataManager.get(buyer);
        String buyerName = ownProfile.getDisplayName(buyer.method_5477().getString());
        ShopReceiptText text = ShopReceiptText.forPurchase(
            buyerName, ownProfile.getFormattedCode(), offer.title,
            receiptItemName == null ? offer.itemName : receiptItemName, offer.itemAmount,
            offer.sellerName, offer.sellerCode, offer.priceText()
        );
        class_1799 receipt = RpDocumentItem.create("recu", text.title(), text.content(), "Registre des Boutiques");
        RpDocumentItem.seal(receipt, "Guilde d'Renrenix");
        if (!buyer.method_31548().method_7394(receipt)) {
            buyer.method_7353(RpText.info("Inventaire plein : aucun reçu secondaire n'a été créé au sol."), false);
        }
    }

    /**
     * Rent or renew applies to a room whose own innkeeper is near; the audit records which one
     * happened.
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
        if (npc == null || (!"scribe".equals(npc.role) && !"scribe".equals(npc.job)) || !isNearNpc(player, npc)) {
            player.method_7353(RpText.error("Vous devez rester pr\u00e8s du scribe."), false);
            return;
        }
        // A null action counts as create. Sign and seal take their text from the title field, with
        // defaults when it is blank.
        String cleanAction = action == null ? "create" : action.trim().toLowerCase(Locale.ROOT);
        if ("sign".equals(cleanAction)) {
            String signature = RpValidation.trim(title, 64);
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
            if (!canSealDocument(player)) {
                player.method_7353(RpText.error("Seuls les hauts grades de la Guilde peuvent apposer un sceau."), false);
                return;
            }
            String seal = RpValidation.trim(title, 64);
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
        // The type is normalised first, then checked against the types the reader supports.
        String cleanType = RpDocumentItem.normalizeDocumentType(type);
        if (!isValidDocumentType(cleanType)) {
            player.method_7353(RpText.error("Type de document invalide."), false);
            return;
        }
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
     * Compares each line with surrounding spaces trimmed and case ignored. For example, "  Sceau
     * \nAutre" contains "sceau".
     */
    private static boolean containsDocumentLine(String current, String value) {
        if (current == null || current.isBlank()) return false;
        for (String line : current.split("\n")) {
            if (line.trim().equalsIgnoreCase(value)) return true;
        }
        return false;
    }
    /**
     * The finalised copy is offered to the inventory; if it does not fit, it is dropped.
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
     * Maps each action to the only page that may send it. For example, "guild_add" gives 2, and an
     * unknown action gives -1.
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
     * The NPC must be active, have the "propriete" role, link back to this same property, and be
     * within range.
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
     * Every NPC service in this class uses the same 8-block radius.
     */
    private static boolean isNearNpc(class_3222 player, NpcManager.Npc npc) {
        return NpcManager.isNear(player, npc, 8.0D);
    }

    private static String questRewardText(QuestManager.QuestDefinition quest) {
        return QuestManager.rewardText(quest);
    }

    /**
     * Shows the current step for multi-step quests. The step index is clamped into range, for
     * example -2 shows step 0. An index at or past the step count, for example 5 of 3 steps,
     * returns the hand-in text instead.
     */
    private static String questBoardObjective(class_3222 player, QuestManager.QuestDefinition quest) {
        String objective = QuestManager.objectiveTextFor(player, quest);
        if (quest.steps != null && !quest.steps.isEmpty()) {
            int stepIndex = 0;
            for (QuestManager.PlayerQuest progress : QuestManager.listPlayer(player)) {
                if (progress.questId != quest.id || !"accepted".equals(progress.status)) continue;
                stepIndex = Math.max(0, Math.min(progress.stepIndex, quest.steps.size() - 1));
                if (progress.stepIndex >= quest.steps.size()) return "\u00c9tapes termin\u00e9es. Remettez la qu\u00eate \u00e0 la Guilde.";
                break;
            }
            objective = QuestManager.displayStep(quest.steps.get(stepIndex));
        }
        return compactBoardText(objective, 82);
    }

    /**
     * Shortens known long proof names before the 72-character limit.
     */
    private static String questBoardProof(QuestManager.QuestDefinition quest) {
        return compactBoardText(QuestManager.proofRequirement(quest)
                .replace("Chair putr\u00e9fi\u00e9e de zombie", "Chair de zombie")
                .replace("Os ancien de squelette", "Os de squelette")
                .replace("Soie sombre d'araign\u00e9e", "Soie d'araign\u00e9e")
                .replace("Preuve de boss de donjon", "Preuve de boss"), 72);
    }

    /**
     * Gold rewards show "PO" and any other coin "PA". For example, 5 reputation and 10 gold give
     * "Récomp. : +5 rép., 10 PO | Accès …".
     */
    private static String questBoardReward(QuestManager.QuestDefinition quest) {
        String coin = "or".equals(MoneyManager.normalizeCoinType(quest.rewardCoinType)) ? "PO" : "PA";
        return "R\u00e9comp. : " + signed(quest.reputationReward) + " r\u00e9p., " + quest.rewardCoinAmount + " " + coin + " | Acc\u00e8s "
                + QuestManager.requirementText(quest).replace("Rang ", "").replace(", r\u00e9putation ", "/");
    }

    /**
     * Collapses whitespace and cuts to max. For example, a 100-character text with max 82 keeps 79
     * characters plus "...".
     */
    private static String compactBoardText(String value, int max) {
        String clean = value == null ? "" : value.replaceAll("\\s+", " ").trim();
        return clean.length() <= max ? clean : clean.substring(0, Math.max(1, max - 3)) + "...";
    }

    private static String formatJusticeRecord(JusticeManager.CriminalRecord record) {
        return "Code " + String.format("%04d", record.playerCode)
                + " - " + record.playerName
                + " - " + record.judicialSignal()
                + " - " + justiceAmountText(record)
                + " - " + justiceReasonText(record);
    }

    /**
     * Shows the first sum that applies: bounty, then unpaid fines, then paid fines.
     */
    private static String justiceAmountText(JusticeManager.CriminalRecord record) {
        if (record.bounty > 0) return "Prime " + MoneyManager.describeCoins(record.bounty, record.bountyCoinType);
        if (record.pendingFines > 0) return "Amende due " + MoneyManager.describeValue(record.pendingFines);
        if (record.paidFines > 0) return "Amendes r\u00e9gl\u00e9es " + MoneyManager.describeValue(record.paidFines);
        return "Aucune somme active";
    }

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

    /**
     * Shows the first reason available, in a fixed order, ending with a default note.
     */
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
     * A capture location wins. Otherwise, once the jail time has passed, the location is "Non
     * précisé".
     */
    private static String justiceLocationText(JusticeManager.CriminalRecord record) {
        if (record.captured && record.captureLocation != null && !record.captureLocation.isBlank()) return record.captureLocation;
        if (record.jailedUntil <= System.currentTimeMillis()) return "Non pr\u00e9cis\u00e9";
        return record.releaseLocation == null || record.releaseLocation.isBlank() ? "Prison d\u00e9finie" : record.releaseLocation;
    }

    /**
     * For example, 5 gives "+5", 0 gives "0" and -3 gives "-3".
     */
    private static String signed(int value) {
        return value > 0 ? "+" + value : String.valueOf(value);
    }
}
