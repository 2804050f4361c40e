package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import fr.renrenix.rp.commands.ambience.AmbienceCommands;
import fr.renrenix.rp.commands.cathedral.CathedralBellCommands;
import fr.renrenix.rp.commands.chat.RoleplayChatCommands;
import fr.renrenix.rp.commands.documents.DocumentCommands;
import fr.renrenix.rp.commands.dungeons.DungeonCommands;
import fr.renrenix.rp.commands.economy.EconomyCommands;
import fr.renrenix.rp.commands.guild.MiniGuildCommands;
import fr.renrenix.rp.commands.inn.InnCommands;
import fr.renrenix.rp.commands.justice.JusticeCommands;
import fr.renrenix.rp.commands.npc.NpcCommands;
import fr.renrenix.rp.commands.property.PropertyCommands;
import fr.renrenix.rp.commands.quests.QuestCommands;
import fr.renrenix.rp.commands.rankings.RankingCommands;
import fr.renrenix.rp.commands.rayon.DiscreetRayCommands;
import fr.renrenix.rp.commands.rayon.RayonCommands;
import fr.renrenix.rp.commands.support.CommandSuggestions;
import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.commands.world.DontOpenCommands;
import fr.renrenix.rp.commands.world.MobZoneCommands;
import fr.renrenix.rp.data.AccessZoneManager;
import fr.renrenix.rp.data.AccessZoneMode;
import fr.renrenix.rp.data.AdminRankManager;
import fr.renrenix.rp.data.CalendarEventManager;
import fr.renrenix.rp.data.JobLoadoutManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.ObjectiveManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.data.StaffManager;
import fr.renrenix.rp.data.StaffWhitelistManager;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.magic.MagicElement;
import fr.renrenix.rp.magic.MagicSpells;
import fr.renrenix.rp.magic.MagicTier;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import net.minecraft.class_2168;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.items.RpDocumentItem;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import net.minecraft.class_1799;
import net.minecraft.class_2170;
import net.minecraft.class_3218;
import net.minecraft.class_5250;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import fr.renrenix.rp.commands.chat.ChatChannelService;
import fr.renrenix.rp.data.HelpopTicketManager;
import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.ChatChannelServerNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2186;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import fr.renrenix.rp.data.StaffObservationManager;
import net.minecraft.class_1934;
import com.mojang.brigadier.context.CommandContext;
import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.data.VanishManager;
import fr.renrenix.rp.network.AdminMapServerNetworking;
import fr.renrenix.rp.utils.RpValidation;
import java.util.ArrayList;
import net.minecraft.class_243;
import net.minecraft.class_2902;
import net.minecraft.server.MinecraftServer;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.data.ContentCatalogManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.NpcTradeManager;
import fr.renrenix.rp.items.MagicWandItem;
import fr.renrenix.rp.items.SpellBookItem;
import fr.renrenix.rp.magic.MagicCastTimingPolicy;
import fr.renrenix.rp.magic.MagicSpell;
import net.minecraft.class_1792;
import fr.renrenix.rp.events.NameTagManager;
import fr.renrenix.rp.items.GuildCardItem;
import fr.renrenix.rp.network.FirstPersonModeLockNetworking;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import fr.renrenix.rp.guild.GuildAdmissionService;
import fr.renrenix.rp.jobs.JobAssignmentService;
import fr.renrenix.rp.utils.GuildCardFormatter;
import net.minecraft.class_1263;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1707;
import net.minecraft.class_3908;
import net.minecraft.class_3917;
import static com.mojang.brigadier.arguments.BoolArgumentType.getBool;
import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import java.util.Map;
import net.minecraft.class_1268;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import fr.renrenix.rp.data.JobSpawnManager;
import net.minecraft.class_2277;
import net.minecraft.class_2232;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import fr.renrenix.rp.jobs.JobSkillManager;
import java.util.concurrent.CompletableFuture;
import fr.renrenix.rp.commands.support.ProgressionDocumentSupport;
import fr.renrenix.rp.data.EconomyManager;
import fr.renrenix.rp.data.FactionManager;
import fr.renrenix.rp.data.ProgressionManager;
import fr.renrenix.rp.data.RenrenixBackupManager;
import fr.renrenix.rp.data.RenrenixMobDropManager;
import fr.renrenix.rp.data.DungeonSelectionManager;
import fr.renrenix.rp.data.JusticeManager;
import fr.renrenix.rp.data.PendingJobChangeManager;
import fr.renrenix.rp.data.RegenerativeMiningManager;
import fr.renrenix.rp.guild.GuildRank;
import fr.renrenix.rp.magic.MagicRules;
import fr.renrenix.rp.data.RenrenixDiagnosticManager;
import fr.renrenix.rp.data.RenrenixHealthManager;
import fr.renrenix.rp.data.DataSchemaManager;
import fr.renrenix.rp.data.GuildProgressionManager;
import fr.renrenix.rp.data.InnRoomManager;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.RankUnlockMessageManager;

/**
 * Registers the roleplay commands and holds the shared constants and suggestion providers.
 *
 * Registers the staff, staff whitelist, admin-mode and utility commands. Kick, kickall, ban,
 * tempban, unban, walkspeed and flyspeed exist both as /admin subcommands and as top-level
 * commands, with the same permission keys and default reasons, so a change to one tree has to be
 * copied to the other.
 *
 * Holds the brigadier tree for the role-play magic commands. Every handler lambda here only
 * unpacks parsed arguments and hands them to a static method, so the argument names in the tree
 * must match the names read back with getString, getInteger and the player getter.
 *
 * Commands for RP profiles and the magic system, for staff and for players. Handlers return 1 on
 * success and 0 on refusal, as Brigadier command results.
 *
 * Registers and runs the RP progression commands: permits, job masteries, reputation, titles and
 * access zones. Every handler returns 1 on success and 0 on failure, so Brigadier callers can
 * count results.
 */
public final class RpCommands {
    /**
     * This Random is shared through CommandSupport rather than created per class.
     */
    private static final Random RANDOM = CommandSupport.sharedRandom();

    /**
     * Twelve names in a fixed order. List.of keeps that order, cannot be modified and rejects null
     * elements.
     */
    private static final List<String> RP_MONTHS = List.of(
        "Lune de l'Aube", "Lune des Semences", "Lune des Fleurs", "Lune Haute", "Lune des Moissons", "Lune Dorée",
        "Lune des Brumes", "Lune Pourpre", "Lune des Cendres", "Lune Gelée", "Lune des Veillées", "Lune d'Astralor"
    );

    /**
     * Indexed by monthIndex / 3 in calendarText, so exactly four entries are needed, in calendar
     * order starting with spring.
     */
    private static final List<String> RP_SEASONS = List.of("Printemps", "Été", "Automne", "Hiver");

    /**
     * Eight names in a fixed order.
     *
     * Indexed by world day modulo the list size, so adding or removing a phase changes the length
     * of the moon cycle.
     */
    private static final List<String> RP_MOONS = List.of(
        "Nouvelle Lune",
        "Premier Croissant",
        "Demi-Lune",
        "Gibbeuse",
        "Pleine Lune",
        "Lune Déclinante",
        "Dernier Quartier",
        "Dernier Croissant"
    );

    private static final List<String> WEATHER_MODES = List.of("clair", "pluie", "orage", "saison");

    private static final List<String> CALENDAR_PRESETS = List.of("marche", "ceremonie", "raid", "festival", "audience", "royal");
    private static final List<String> ACCESS_FACTION_REQUIREMENTS = List.of(
        "none", "member", "ally", "nonrival"
    );

    /**
     * Strings only for tab completion; the value typed is parsed where the command runs, so values
     * outside this list can still arrive.
     */
    private static final List<String> ADMIN_SPEEDS = List.of("0.5", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10");

    private static final List<String> INTRO_POINT_IDS = List.of("1", "2", "3", "guilde", "arrivee");

    private static final List<String> JOB_MILESTONES = List.of("initiation", "certification", "specialisation", "epreuve_ultime");
    /**
     * 5000 entries at 8 per page fill 625 pages.
     */
    private static final int AUDIT_PAGE_SIZE = 8;
    private static final int AUDIT_READ_LIMIT = 5000;
    /**
     * The pattern has day, month and 24-hour time but no year. The zone is needed because
     * formatting an Instant without one throws; the server's default zone is used, not the
     * viewer's.
     */
    private static final DateTimeFormatter AUDIT_TIME_FORMAT = DateTimeFormatter.ofPattern("dd/MM HH:mm", Locale.FRANCE)
        .withZone(ZoneId.systemDefault());
    private static final SuggestionProvider<class_2168> AUDIT_CATEGORY_SUGGESTIONS = (context, builder) ->
        class_2172.method_9265(StaffAuditLogger.categories(), builder);

    private static final SuggestionProvider<class_2168> INTRO_POINT_SUGGESTIONS = (context, builder) ->
            class_2172.method_9265(INTRO_POINT_IDS, builder);
    private static final SuggestionProvider<class_2168> SEASON_SUGGESTIONS = (context, builder) -> class_2172.method_9265(RP_SEASONS, builder);
    /**
     * Moon names contain spaces, which is why "setlune" takes a greedy string rather than a single
     * word.
     */
    private static final SuggestionProvider<class_2168> MOON_SUGGESTIONS = (context, builder) -> class_2172.method_9265(RP_MOONS, builder);
    private static final SuggestionProvider<class_2168> WEATHER_SUGGESTIONS = (context, builder) -> class_2172.method_9265(WEATHER_MODES, builder);
    private static final SuggestionProvider<class_2168> CALENDAR_PRESET_SUGGESTIONS = (context, builder) -> class_2172.method_9265(CALENDAR_PRESETS, builder);
    /**
     * Rebuilt from the current event list on every request, so new or deleted events show up
     * without reloading. Each id carries the formatted event as its tooltip.
     *
     * Rebuilt from the current event list on each suggestion request, so ids added or deleted
     * since the last request are reflected. Each id is labelled with its formatted event.
     */
    private static final SuggestionProvider<class_2168> CALENDAR_EVENT_ID_SUGGESTIONS = (context, builder) -> CommandSupport.suggestIds(
        builder,
        CalendarEventManager.list(context.getSource().method_9211()).stream()
            .map(event -> new CommandSupport.IdSuggestion(event.id, CalendarEventManager.format(event)))
            .toList()
    );

    /**
     * Aliases of the shared providers in CommandSuggestions, so every command offers identical
     * candidates.
     *
     * These are aliases for the shared providers, so every command suggests the same ranks, jobs
     * and codes.
     */
    private static final SuggestionProvider<class_2168> RANK_SUGGESTIONS = CommandSuggestions.RANK_SUGGESTIONS;
    /**
     * These are local aliases for the shared suggestion providers used by the code and job
     * arguments.
     */
    private static final SuggestionProvider<class_2168> JOB_SUGGESTIONS = CommandSuggestions.JOB_SUGGESTIONS;
    /**
     * Only jobs for which isAssignableByGuildNpc holds, filtered from JobType.IDS on every
     * request.
     *
     * Suggests only jobs a guild NPC can assign. This list feeds the reconversion argument and
     * matches the check in reconvertJob.
     */
    private static final SuggestionProvider<class_2168> GUILD_ASSIGNABLE_JOB_SUGGESTIONS = (context, builder) -> class_2172.method_9265(
        JobType.IDS.stream().filter(JobType::isAssignableByGuildNpc).toList(),
        builder
    );
    /**
     * Suggests only combat jobs, the ones with a skill tree. It feeds every per-job skill command.
     * These are only suggestions, and each handler still checks the typed value.
     *
     * Only jobs for which isCombatJob holds.
     */
    private static final SuggestionProvider<class_2168> SKILL_JOB_SUGGESTIONS =
        (context, builder) -> class_2172.method_9265(JobType.IDS.stream()
            .filter(JobType::isCombatJob)
            .toList(), builder);
    private static final SuggestionProvider<class_2168> JOB_MILESTONE_SUGGESTIONS =
        (context, builder) -> class_2172.method_9265(RpCommands.JOB_MILESTONES, builder);
    /**
     * The lambda runs on every suggestion request, so objective ids added while the server is
     * running are offered without re-registering the command.
     */
    private static final SuggestionProvider<class_2168> OBJECTIVE_ID_SUGGESTIONS = (context, builder) -> class_2172.method_9265(
            ObjectiveManager.ids(context.getSource().method_9211()),
            builder
    );
    private static final SuggestionProvider<class_2168> OBJECTIVE_INTERACTION_SUGGESTIONS = (context, builder) ->
            class_2172.method_9265(ObjectiveManager.INTERACTION_KEYS, builder);
    private static final SuggestionProvider<class_2168> JOB_ARMOR_SLOT_SUGGESTIONS = (context, builder) -> class_2172.method_9265(
            JobLoadoutManager.armorSlotSuggestions(),
            builder
    );
    /**
     * Offers every alias and every registry id when nothing is typed. Otherwise it offers only
     * entries starting with the typed text, which is already lowercased. Builder.suggest does not
     * filter by itself, so the prefix checks here are the only narrowing.
     */
    private static final SuggestionProvider<class_2168> JOB_ITEM_SUGGESTIONS = (context, builder) -> {
        String remaining = builder.getRemainingLowerCase();
        for (String alias : JobLoadoutManager.itemAliasSuggestions()) {
            if (!remaining.isBlank() && !alias.startsWith(remaining)) {
                continue;
            }
            builder.suggest(alias);
        }
        for (class_2960 id : class_7923.field_41178.method_10235()) {
            String value = id.toString();
            // A registry id matches on its full string or on the value from method_12832. Either
            // way the full id string is what gets suggested.
            if (remaining.isBlank() || value.startsWith(remaining) || id.method_12832().startsWith(remaining)) {
                builder.suggest(value);
            }
        }
        return builder.buildFuture();
    };
    private static final SuggestionProvider<class_2168> PERMIT_SUGGESTIONS = CommandSuggestions.PERMIT_SUGGESTIONS;

    private static final SuggestionProvider<class_2168> CODE_SUGGESTIONS = CommandSuggestions.CODE_SUGGESTIONS;
    /**
     * Usernames are compared lowercased but suggested with their own casing. A player with a code
     * yields a second entry: the formatted code, with the character's display name as its tooltip.
     */
    private static final SuggestionProvider<class_2168> ONLINE_PLAYER_OR_CODE_SUGGESTIONS = (context, builder) -> {
        String remaining = builder.getRemainingLowerCase();
        for (class_3222 player : context.getSource().method_9211().method_3760().method_14571()) {
            String username = player.method_7334().getName();
            if (remaining.isBlank() || username.toLowerCase(Locale.ROOT).startsWith(remaining)) {
                builder.suggest(username);
            }
            RpProfile profile = RpDataManager.get(player);
            // Only positive codes are offered; a profile whose code is zero or negative
            // contributes just its username.
            if (profile.getPlayerCode() <= 0) {
                continue;
            }
            String code = profile.getFormattedCode();
            if (remaining.isBlank() || code.startsWith(remaining)) {
                builder.suggest(code, class_2561.method_43470(profile.getDisplayName(username)));
            }
        }
        return builder.buildFuture();
    };
    /**
     * Points at the shared provider in CommandSuggestions, so coin-type completions stay the same
     * across every command class that uses them.
     */
    private static final SuggestionProvider<class_2168> COIN_TYPE_SUGGESTIONS = CommandSuggestions.COIN_TYPE_SUGGESTIONS;

    /**
     * The lambda calls MagicSpells.ids() on each completion request, so the list follows whatever
     * spells exist at that moment. Suggestions are only hints: brigadier still accepts any word in
     * the "sort" argument, so the handlers must reject unknown spell ids themselves.
     */
    private static final SuggestionProvider<class_2168> SPELL_SUGGESTIONS = (context, builder) -> class_2172.method_9265(MagicSpells.ids(), builder);
    /**
     * Offers the fixed MagicTier.IDS set for every "rang" argument. A typed value outside that set
     * still parses as a word and reaches the handler, so the handler must validate it.
     */
    private static final SuggestionProvider<class_2168> MAGIC_TIER_SUGGESTIONS = (context, builder) -> class_2172.method_9265(MagicTier.IDS, builder);
    /**
     * Offers MagicElement.IDS for every "element" argument. As with tiers, nothing here restricts
     * input to these values.
     */
    private static final SuggestionProvider<class_2168> MAGIC_ELEMENT_SUGGESTIONS = (context, builder) -> class_2172.method_9265(MagicElement.IDS, builder);

    /**
     * The list is rebuilt from the players online at each completion request. It only offers
     * hints: word() still accepts any single word, including the name of a player who is offline.
     */
    private static final SuggestionProvider<class_2168> ONLINE_PLAYER_NAME_SUGGESTIONS =
            (context, builder) -> class_2172.method_9265(
                    context.getSource().method_9211().method_3760().method_14571().stream()
                            .map(player -> player.method_5477().getString())
                            .toList(),
                    builder
            );
    /**
     * Covers online accounts by name, and every stored profile by code, whether or not that player
     * is online. An online player with a code can therefore appear twice, once per form.
     */
    private static final SuggestionProvider<class_2168> AUDIT_TARGET_SUGGESTIONS = (context, builder) -> {
        String remaining = builder.getRemainingLowerCase();
        for (class_3222 player : context.getSource().method_9211().method_3760().method_14571()) {
            String name = player.method_5477().getString();
            if (remaining.isBlank() || name.toLowerCase(Locale.ROOT).startsWith(remaining)) {
                builder.suggest(name, class_2561.method_43470("Compte en ligne"));
            }
        }
        for (RpDataManager.StoredProfile stored : RpDataManager.listProfiles(context.getSource().method_9211())) {
            RpProfile profile = stored.profile();
            // Same positive-code rule as for online players; stored profiles without one cannot be
            // suggested at all.
            if (profile.getPlayerCode() <= 0) {
                continue;
            }
            String code = profile.getFormattedCode();
            if (remaining.isBlank() || code.startsWith(remaining)) {
                // "Joueur" is passed to getDisplayName for the tooltip, in place of the username
                // used for online players, which is not available here.
                builder.suggest(code, class_2561.method_43470(profile.getDisplayName("Joueur")));
            }
        }
        return builder.buildFuture();
    };
    /**
     * Queried on every completion request rather than cached here, so names added or removed by
     * /staff show up without registering the commands again.
     */
    private static final SuggestionProvider<class_2168> STAFF_NAME_SUGGESTIONS =
            (context, builder) -> class_2172.method_9265(StaffManager.list(context.getSource().method_9211()), builder);
    private static final SuggestionProvider<class_2168> STAFF_WHITELIST_NAME_SUGGESTIONS =
            (context, builder) -> class_2172.method_9265(StaffWhitelistManager.list(context.getSource().method_9211()), builder);
    private static final SuggestionProvider<class_2168> ADMIN_RANK_SUGGESTIONS =
            (context, builder) -> class_2172.method_9265(AdminRankManager.RANK_IDS, builder);
    private static final SuggestionProvider<class_2168> ADMIN_COLOR_SUGGESTIONS =
            (context, builder) -> class_2172.method_9265(AdminRankManager.COLOR_IDS, builder);
    /**
     * These suggestions are only hints. adminSpeedFromInput accepts any number from 0.5 to 10, so
     * a value not in ADMIN_SPEEDS can still be typed.
     */
    private static final SuggestionProvider<class_2168> ADMIN_SPEED_SUGGESTIONS = (ctx, builder) ->
            class_2172.method_9265(ADMIN_SPEEDS, builder);
    /**
     * These five values are hints only. Any single word reaches adminTempBan as the duration, so
     * that method has to handle formats outside this list.
     *
     * Suggestions never restrict input. Any duration text can still be typed and must be validated
     * where it is parsed.
     */
    private static final SuggestionProvider<class_2168> DURATION_SUGGESTIONS =
            (context, builder) -> class_2172.method_9265(List.of("30m", "1h", "6h", "1j", "7j"), builder);
    private static final SuggestionProvider<class_2168> DUNGEON_ID_SUGGESTIONS = CommandSuggestions.DUNGEON_ID_SUGGESTIONS;
    private static final SuggestionProvider<class_2168> NPC_ID_SUGGESTIONS = CommandSuggestions.NPC_ID_SUGGESTIONS;
    /**
     * Keeps only NPCs whose role is exactly "magie". Calling equals on the literal means a null
     * role is skipped instead of throwing.
     */
    private static final SuggestionProvider<class_2168> MAGIC_NPC_ID_SUGGESTIONS = (context, builder) -> CommandSupport.suggestIds(
        builder,
        NpcManager.list(context.getSource().method_9211()).stream()
            .filter(npc -> "magie".equals(npc.role))
            .map(npc -> new CommandSupport.IdSuggestion(npc.id, npc.name + " - marchand de magie"))
            .toList()
    );
    /**
     * Same pattern as calendar events: live zone list, id suggested with the zone's formatted text
     * as tooltip.
     *
     * Built again on every suggestion request, so zones added or deleted since the last request
     * show up. Each id carries the zone's formatted text as its tooltip.
     */
    private static final SuggestionProvider<class_2168> ACCESS_ZONE_ID_SUGGESTIONS = (context, builder) -> CommandSupport.suggestIds(
        builder,
        AccessZoneManager.list(context.getSource().method_9211()).stream()
            .map(zone -> new CommandSupport.IdSuggestion(zone.id, zone.format()))
            .toList()
    );
    private static final SuggestionProvider<class_2168> ACCESS_FACTION_REQUIREMENT_SUGGESTIONS =
            (context, builder) -> class_2172.method_9265(RpCommands.ACCESS_FACTION_REQUIREMENTS, builder);
    private static final SuggestionProvider<class_2168> ACCESS_ZONE_MODE_SUGGESTIONS =
            (context, builder) -> class_2172.method_9265(AccessZoneMode.commandIds(), builder);

    private static final SuggestionProvider<class_2168> FACTION_ID_SUGGESTIONS = CommandSuggestions.FACTION_ID_SUGGESTIONS;
    /**
     * Shared offer-id completions, used by "pnj retirer". That argument takes an offer id, not a
     * merchant id.
     */
    private static final SuggestionProvider<class_2168> NPC_TRADE_ID_SUGGESTIONS = CommandSuggestions.NPC_TRADE_ID_SUGGESTIONS;

    /**
     * Static holder only; never instantiated.
     */
    private RpCommands() {
    }

    /**
     * Helpers run in this order on one dispatcher. If two of them register the same root literal,
     * Brigadier merges the trees, and a later executor on a shared node replaces the earlier one.
     * Reordering calls is therefore not always neutral.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        GuildRescueJobCommands.register(dispatcher);
        FirstEquipmentNpcCommands.register(dispatcher);
        RoleplayChatCommands.register(dispatcher);
        registerStaffChat(dispatcher);
        registerHelpOp(dispatcher);
        registerReport(dispatcher);
        registerPropagande(dispatcher);
        registerAnnonce(dispatcher);
        registerLogs(dispatcher);
        registerClearChat(dispatcher);
        registerStaff(dispatcher);
        registerStaffWhitelist(dispatcher);
        registerAdminMode(dispatcher);
        registerAdminUtilityCommands(dispatcher);
        GodCommands.register(dispatcher);
        WhoisCommands.register(dispatcher);
        registerUtilityAliases(dispatcher);
        registerInventoryInspection(dispatcher);
        registerVanish(dispatcher);
        registerRevive(dispatcher);
        registerMagic(dispatcher);
        AmbienceCommands.register(dispatcher);
        registerCalendrier(dispatcher);
        CathedralBellCommands.register(dispatcher);
        registerPersonnage(dispatcher);
        registerCode(dispatcher);
        CharacterResetCommands.register(dispatcher);
        registerRenamePersonnage(dispatcher);
        registerSetAge(dispatcher);
        registerSetDescription(dispatcher);
        registerTitles(dispatcher);
        registerCreateId(dispatcher);
        // One helper registered under two literals, so both commands share identical behaviour;
        // changing it changes both.
        registerRegiveId(dispatcher, "regiveid");
        registerRegiveId(dispatcher, "refaireid");
        registerGuildPlaque(dispatcher, "idguild");
        registerRankUp(dispatcher);
        registerRankDown(dispatcher);
        registerSetJob(dispatcher);
        WeaponRestrictionCommands.register(dispatcher);
        registerArmorProtection(dispatcher);
        EquipmentProtectionCommands.register(dispatcher);
        registerJobLoadouts(dispatcher);
        registerSetTpJob(dispatcher);
        registerSetFirstConnexion(dispatcher);
        PreCharacterSpawnCommands.register(dispatcher);
        registerIntroduction(dispatcher);
        registerObjectives(dispatcher);
        DontOpenCommands.register(dispatcher);
        EconomyCommands.register(dispatcher);
        RankingCommands.register(dispatcher);
        DocumentCommands.register(dispatcher);
        QuestCommands.register(dispatcher);
        JusticeCommands.register(dispatcher);
        registerReputation(dispatcher);
        registerProgression(dispatcher);
        registerCompetences(dispatcher);
        ShamanCommands.register(dispatcher);
        registerCompetencesAdmin(dispatcher);
        registerPermits(dispatcher);
        registerMasteries(dispatcher);
        PropertyCommands.register(dispatcher);
        MiniGuildCommands.register(dispatcher);
        registerAccessZones(dispatcher);
        RayonCommands.register(dispatcher);
        DiscreetRayCommands.register(dispatcher);
        MobZoneCommands.register(dispatcher);
        DungeonCommands.register(dispatcher);
        NpcCommands.register(dispatcher);
        InnCommands.register(dispatcher);
        registerGuide(dispatcher);
        registerRenrenix(dispatcher);
    }

    /**
     * Bare /calendrier and "event list" are open to everyone; every other branch requires staff.
     * Day arguments are capped at 30 to match the 30-day RP month. "titre" is a single word, and
     * "message" is a greedy string, so it must stay the last argument.
     */
    private static void registerCalendrier(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("calendrier")
                .executes(context -> showCalendar(context.getSource()))
                .then(class_2170.method_9247("setdate")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("annee", IntegerArgumentType.integer(1, 9999))
                                .then(class_2170.method_9244("mois", IntegerArgumentType.integer(1, 12))
                                        .then(class_2170.method_9244("jour", IntegerArgumentType.integer(1, 30))
                                                .executes(context -> setCalendarDate(context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "annee"),
                                                        IntegerArgumentType.getInteger(context, "mois"),
                                                        IntegerArgumentType.getInteger(context, "jour")))))))
                .then(class_2170.method_9247("setannee")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("annee", IntegerArgumentType.integer(1, 9999))
                                .executes(context -> setCalendarYear(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "annee")))))
                .then(class_2170.method_9247("setsaison")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("saison", StringArgumentType.word())
                                .suggests(SEASON_SUGGESTIONS)
                                .executes(context -> setCalendarSeason(context.getSource(),
                                        StringArgumentType.getString(context, "saison")))))
                .then(class_2170.method_9247("setlune")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("lune", StringArgumentType.greedyString())
                                .suggests(MOON_SUGGESTIONS)
                                .executes(context -> setCalendarMoon(context.getSource(),
                                        StringArgumentType.getString(context, "lune")))))
                .then(class_2170.method_9247("setheure")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("heure", IntegerArgumentType.integer(0, 23))
                                .then(class_2170.method_9244("minute", IntegerArgumentType.integer(0, 59))
                                        .executes(context -> setCalendarHour(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "heure"),
                                                IntegerArgumentType.getInteger(context, "minute"))))))
                .then(class_2170.method_9247("meteo")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("mode", StringArgumentType.word())
                                .suggests(WEATHER_SUGGESTIONS)
                                .executes(context -> setCalendarWeather(context.getSource(),
                                        StringArgumentType.getString(context, "mode")))))
                .then(class_2170.method_9247("event")
                        .then(class_2170.method_9247("list")
                                .executes(context -> listCalendarEvents(context.getSource())))
                        .then(class_2170.method_9247("add")
                                .requires(RenrenixPermissions::isStaff)
                                .then(class_2170.method_9244("mois", IntegerArgumentType.integer(1, 12))
                                        .then(class_2170.method_9244("jour", IntegerArgumentType.integer(1, 30))
                                                .then(class_2170.method_9244("heure", IntegerArgumentType.integer(0, 23))
                                                        .then(class_2170.method_9244("minute", IntegerArgumentType.integer(0, 59))
                                                                .then(class_2170.method_9244("titre", StringArgumentType.word())
                                                                        .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                                                                                .executes(context -> addCalendarEvent(context.getSource(),
                                                                                        IntegerArgumentType.getInteger(context, "mois"),
                                                                                        IntegerArgumentType.getInteger(context, "jour"),
                                                                                        IntegerArgumentType.getInteger(context, "heure"),
                                                                                        IntegerArgumentType.getInteger(context, "minute"),
                                                                                        StringArgumentType.getString(context, "titre"),
                                                                                        StringArgumentType.getString(context, "message"))))))))))
                        .then(class_2170.method_9247("royal")
                                .requires(RenrenixPermissions::isStaff)
                                .then(class_2170.method_9244("mois", IntegerArgumentType.integer(1, 12))
                                        .then(class_2170.method_9244("jour", IntegerArgumentType.integer(1, 30))
                                                .then(class_2170.method_9244("heure", IntegerArgumentType.integer(0, 23))
                                                        .then(class_2170.method_9244("minute", IntegerArgumentType.integer(0, 59))
                                                                .then(class_2170.method_9244("titre", StringArgumentType.word())
                                                                        .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                                                                                .executes(context -> addCalendarRoyalEvent(context.getSource(),
                                                                                        IntegerArgumentType.getInteger(context, "mois"),
                                                                                        IntegerArgumentType.getInteger(context, "jour"),
                                                                                        IntegerArgumentType.getInteger(context, "heure"),
                                                                                        IntegerArgumentType.getInteger(context, "minute"),
                                                                                        StringArgumentType.getString(context, "titre"),
                                                                                        StringArgumentType.getString(context, "message"))))))))))
                        .then(class_2170.method_9247("preset")
                                .requires(RenrenixPermissions::isStaff)
                                .then(class_2170.method_9244("type", StringArgumentType.word())
                                        .suggests(CALENDAR_PRESET_SUGGESTIONS)
                                        .then(class_2170.method_9244("mois", IntegerArgumentType.integer(1, 12))
                                                .then(class_2170.method_9244("jour", IntegerArgumentType.integer(1, 30))
                                                        .then(class_2170.method_9244("heure", IntegerArgumentType.integer(0, 23))
                                                                .then(class_2170.method_9244("minute", IntegerArgumentType.integer(0, 59))
                                                                        .executes(context -> addCalendarPreset(context.getSource(),
                                                                                StringArgumentType.getString(context, "type"),
                                                                                IntegerArgumentType.getInteger(context, "mois"),
                                                                                IntegerArgumentType.getInteger(context, "jour"),
                                                                                IntegerArgumentType.getInteger(context, "heure"),
                                                                                IntegerArgumentType.getInteger(context, "minute")))))))))
                        .then(class_2170.method_9247("delete")
                                .requires(RenrenixPermissions::isStaff)
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(CALENDAR_EVENT_ID_SUGGESTIONS)
                                        .executes(context -> deleteCalendarEvent(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "id")))))
                        .then(class_2170.method_9247("toggle")
                                .requires(RenrenixPermissions::isStaff)
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(CALENDAR_EVENT_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("actif", BoolArgumentType.bool())
                                                .executes(context -> toggleCalendarEvent(context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "id"),
                                                        BoolArgumentType.getBool(context, "actif"))))))
                        .then(class_2170.method_9247("announce")
                                .requires(RenrenixPermissions::isStaff)
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(CALENDAR_EVENT_ID_SUGGESTIONS)
                                        .executes(context -> announceCalendarEvent(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "id")))))));
    }

    /**
     * Players get the client calendar menu. Other sources get the text calendar plus at most the
     * next three events. Both paths return 1.
     */
    private static int showCalendar(class_2168 source) {
        class_3222 player = getPlayerOrNull(source);
        if (player != null) {
            RenrenixPackets.openCalendarMenu(player, null);
            return 1;
        }

        // The time is read once, so the calendar text and the upcoming-event lookup agree on the
        // same moment.
        long timeOfDay = source.method_9225().method_8532();
        reply(source, calendarText(source.method_9225(), timeOfDay));
        List<CalendarEventManager.CalendarEvent> events = CalendarEventManager.nextEvents(source.method_9211(), timeOfDay, 3);
        if (!events.isEmpty()) {
            reply(source, RpText.info("Prochains événements :"));
            for (CalendarEventManager.CalendarEvent event : events) {
                reply(source, RpText.field(CalendarEventManager.dateText(event), event.title));
            }
        }
        return 1;
    }

    /**
     * Holds the arguments passed, in this order, to method_27910 on each world. The label is used
     * only in the confirmation message.
     */
    private record WeatherPreset(String label, int clearTicks, int rainTicks, boolean raining, boolean thundering) {
    }

    private record CalendarPreset(String title, String message) {
    }

    /**
     * Picks default weather from the season of the given time. Season indices 0..3 follow the
     * RP_SEASONS order. Durations are in ticks, where 24_000 is one day, so 16_000 of rain is two
     * thirds of a day.
     */
    private static WeatherPreset weatherForSeason(long timeOfDay) {
        int season = calendarMonthIndex(timeOfDay) / 3;
        return switch (season) {
            case 0 -> new WeatherPreset("Averses de Printemps", 0, 16_000, true, false);
            case 1 -> new WeatherPreset("Ciel clair d'Été", 24_000, 0, false, false);
            case 2 -> new WeatherPreset("Pluie d'Automne", 0, 20_000, true, false);
            default -> new WeatherPreset("Neige ou Pluie d'Hiver", 0, 18_000, true, false);
        };
    }

    /**
     * Returns the number of events listed. An empty list still returns 1 after the informational
     * message.
     */
    private static int listCalendarEvents(class_2168 source) {
        List<CalendarEventManager.CalendarEvent> events = CalendarEventManager.list(source.method_9211());
        if (events.isEmpty()) {
            reply(source, RpText.info("Aucun événement RP programmé."));
            return 1;
        }

        reply(source, RpText.header("Événements RP"));
        for (CalendarEventManager.CalendarEvent event : events) {
            reply(source, RpText.field(CalendarEventManager.format(event), event.message));
        }
        return events.size();
    }

    /**
     * Accepts French and English aliases after normalization. "saison" takes its preset from the
     * current season. Any other value is rejected with 0 and changes nothing.
     */
    private static int setCalendarWeather(class_2168 source, String mode) {
        String key = normalizeCalendarKey(mode);

        WeatherPreset preset = switch (key) {
            case "clair", "clear" -> new WeatherPreset("Ciel clair", 24_000, 0, false, false);
            case "pluie", "rain" -> new WeatherPreset("Pluie", 0, 18_000, true, false);
            case "orage", "tempete", "storm" -> new WeatherPreset("Orage", 0, 12_000, true, true);
            case "saison" -> weatherForSeason(source.method_9225().method_8532());
            default -> null;
        };

        if (preset == null) {
            reply(source, RpText.error("Météo RP invalide. Utilisez clair, pluie, orage ou saison."));
            return 0;
        }

        // The preset is applied to every loaded world, not only the one the source is in.
        for (class_3218 world : source.method_9211().method_3738()) {
            world.method_27910(preset.clearTicks, preset.rainTicks, preset.raining, preset.thundering);
        }

        reply(source, RpText.success("Météo RP appliquée : " + preset.label + "."));
        // Logs the normalized key, so aliases like "storm" and "orage" show up as typed after
        // normalization rather than as the chosen preset.
        staffLog(source, "calendrier meteo " + key);
        return 1;
    }

    /**
     * Returns the created event's id as the command result. The document is handed out before the
     * confirmation reply.
     */
    private static int addCalendarEvent(class_2168 source, int month, int day, int hour, int minute, String title, String message) {
        CalendarEventManager.CalendarEvent event = CalendarEventManager.add(source.method_9211(), month, day, hour, minute, title, message);
        giveCalendarEventDocument(source, event);
        reply(source, RpText.success("Événement RP créé : " + CalendarEventManager.format(event) + "."));
        staffLog(source, "calendrier event add #" + event.id + " " + event.title);
        return event.id;
    }

    /**
     * Same as addCalendarEvent, but the event is stored with kind "royal".
     */
    private static int addCalendarRoyalEvent(class_2168 source, int month, int day, int hour, int minute, String title, String message) {
        CalendarEventManager.CalendarEvent event = CalendarEventManager.add(source.method_9211(), month, day, hour, minute, title, message, "royal");
        giveCalendarEventDocument(source, event);
        reply(source, RpText.success("Annonce royale créée : " + CalendarEventManager.format(event) + "."));
        staffLog(source, "calendrier event royal #" + event.id + " " + event.title);
        return event.id;
    }

    /**
     * Returns the new event id as the command result, or 0 when the preset name is unknown. The
     * preset is looked up before the kind is chosen, so unknown names never reach
     * CalendarEventManager.add.
     */
    private static int addCalendarPreset(class_2168 source, String type, int month, int day, int hour, int minute) {
        CalendarPreset preset = calendarPreset(type);
        if (preset == null) {
            reply(source, RpText.error("Modèle d'événement inconnu. Utilisez marche, ceremonie, raid, festival ou audience."));
            return 0;
        }

        // The normalized key decides the stored kind: "royal" and "raid" keep their own kind,
        // "ceremonie" and "audience" become "official", and "marche" and "festival" fall through
        // to "event".
        String key = normalizeCalendarKey(type);
        String kind = switch (key) {
            case "royal" -> "royal";
            case "raid" -> "raid";
            case "ceremonie", "cérémonie", "audience" -> "official";
            default -> "event";
        };

        CalendarEventManager.CalendarEvent event = CalendarEventManager.add(source.method_9211(), month, day, hour, minute, preset.title, preset.message, kind);
        giveCalendarEventDocument(source, event);
        reply(source, RpText.success("Événement RP créé : " + CalendarEventManager.format(event) + "."));
        staffLog(source, "calendrier event preset " + key + " #" + event.id);
        return event.id;
    }

    /**
     * Each accented name is listed next to its plain form, so a match does not depend on whether
     * normalizeCalendarKey strips accents. Unknown names give null.
     */
    private static CalendarPreset calendarPreset(String type) {
        return switch (normalizeCalendarKey(type)) {
            case "marche", "marché" -> new CalendarPreset(
                    "Marché du Port",
                    "Le Marché du Port ouvre ses étals. Artisans, taverniers et voyageurs sont attendus."
            );
            case "ceremonie", "cérémonie" -> new CalendarPreset(
                    "Cérémonie de Guilde",
                    "La Guilde d'Renrenix convoque ses membres pour une cérémonie officielle."
            );
            case "raid" -> new CalendarPreset(
                    "Alerte de Raid",
                    "Un rassemblement armé est demandé. Les aventuriers disponibles doivent se présenter à la Guilde."
            );
            case "festival" -> new CalendarPreset(
                    "Festival d'Renrenix",
                    "La cité célèbre ses habitants. Musique, commerce et annonces officielles rythmeront la journée."
            );
            case "audience" -> new CalendarPreset(
                    "Audience Publique",
                    "Une audience publique est ouverte. Les citoyens peuvent présenter requêtes, plaintes et contrats."
            );
            case "royal" -> new CalendarPreset(
                    "Décret Royal",
                    "Une annonce officielle est proclamée par les autorités d'Renrenix. Les représentants sont appelés à en prendre acte."
            );
            default -> null;
        };
    }

    /**
     * Hands a sealed and signed announcement document to the issuer. Nothing is given when
     * documents are disabled in the config, or when the source is not a player, such as the
     * console.
     */
    private static void giveCalendarEventDocument(class_2168 source, CalendarEventManager.CalendarEvent event) {
        if (!RenrenixConfig.get(source.method_9211()).documentsEnabled) {
            return;
        }
        class_3222 issuer = getPlayerOrNull(source);
        if (issuer == null) {
            return;
        }
        // Fields are joined with '|' between them. A title or message containing '|' ends up
        // inside that same string.
        String content = "Événement : " + event.title
                + "|Date RP : " + CalendarEventManager.dateText(event)
                + "|Message : " + event.message
                + "|Émetteur : " + actor(source)
                + "|Statut : annonce programmée.";
        // The stack is created, sealed and signed before it is given, so the issuer only ever
        // receives the finished document.
        class_1799 stack = RpDocumentItem.create("certificat", "Annonce Officielle - #" + event.id, content, actor(source));
        RpDocumentItem.seal(stack, "Guilde d'Renrenix");
        RpDocumentItem.sign(stack, actor(source));
        giveOrDrop(issuer, stack);
        issuer.method_7353(RpText.success("Document d'annonce officielle reçu."), false);
    }

    /**
     * Returns 0 and logs nothing when no event has this id.
     */
    private static int deleteCalendarEvent(class_2168 source, int id) {
        if (!CalendarEventManager.delete(source.method_9211(), id)) {
            reply(source, RpText.error("Événement RP introuvable."));
            return 0;
        }
        reply(source, RpText.success("Événement RP supprimé : #" + id + "."));
        staffLog(source, "calendrier event delete #" + id);
        return 1;
    }

    /**
     * setEnabled returns null for an unknown id, and that case is reported as not found without
     * logging.
     */
    private static int toggleCalendarEvent(class_2168 source, int id, boolean enabled) {
        CalendarEventManager.CalendarEvent event = CalendarEventManager.setEnabled(source.method_9211(), id, enabled);
        if (event == null) {
            reply(source, RpText.error("Événement RP introuvable."));
            return 0;
        }
        reply(source, RpText.success("Événement RP " + (enabled ? "activé" : "désactivé") + " : " + event.title + "."));
        staffLog(source, "calendrier event toggle #" + id + " " + enabled);
        return 1;
    }

    /**
     * Sends the announcement immediately, whatever the event's scheduled RP date.
     */
    private static int announceCalendarEvent(class_2168 source, int id) {
        CalendarEventManager.CalendarEvent event = CalendarEventManager.get(source.method_9211(), id);
        if (event == null) {
            reply(source, RpText.error("Événement RP introuvable."));
            return 0;
        }
        CalendarEventManager.announceNow(source.method_9211(), event);
        reply(source, RpText.success("Annonce envoyée : " + event.title + "."));
        staffLog(source, "calendrier event announce #" + id);
        return 1;
    }

    /**
     * Converts a raw time-of-day tick count into the RP calendar: 12 months of 30 days, so a
     * 360-day year. For example, 400_000 ticks gives world day 17, month index 0, day 17, and
     * clock 22:00.
     */
    private static class_5250 calendarText(class_3218 world, long timeOfDay) {
        // RP year: 12 months of 30 days, one RP day per Minecraft day
        long worldDay = Math.floorDiv(timeOfDay, 24_000L) + 1L;
        // floorMod keeps the day of the year in 0..359 even when the time is negative. Day 361
        // falls back to day 0 of year 2, because the year is floorDiv(worldDay - 1, 360) + 1.
        int dayOfYear = (int) Math.floorMod(worldDay - 1L, 360L);
        // Month index 0..11 selects RP_MONTHS, so that list must hold 12 entries in calendar
        // order.
        int monthIndex = dayOfYear / 30;
        int dayOfMonth = (dayOfYear % 30) + 1;
        String month = RP_MONTHS.get(monthIndex);
        // Every three months form one season, so months 0-2 map to RP_SEASONS index 0, up to
        // months 9-11 at index 3.
        String season = RP_SEASONS.get(monthIndex / 3);
        // The moon advances one phase per world day on an 8-day cycle that ignores the month. Day
        // 1 is "Nouvelle Lune", day 5 "Pleine Lune", and day 9 starts over.
        String moon = RP_MOONS.get(Math.floorMod(worldDay - 1L, RP_MOONS.size()));

        // tick 0 is 06:00
        long ticks = Math.floorMod(timeOfDay, 24_000L);
        // At 1_000 ticks per hour plus the 6-hour offset, ticks 18_000 to 18_999 wrap to hour 0,
        // and tick 17_999 is hour 23.
        int hour = (int) ((ticks / 1_000L + 6L) % 24L);
        // Scales the 1_000 ticks within an hour to 0..59 minutes. For example, 250 ticks is minute
        // 15 and 999 ticks is minute 59.
        int minute = (int) ((ticks % 1_000L) * 60L / 1_000L);

        return RpText.header("Calendrier Renrenix")
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(RpText.field("Date", "Jour " + dayOfMonth + " de la " + month))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(RpText.field("Année", String.valueOf((Math.floorDiv(worldDay - 1L, 360L) + 1L))))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(RpText.field("Saison", season))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(RpText.field("Météo", weatherText(world)))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(RpText.field("Lune", moon))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(RpText.field("Heure", String.format(Locale.ROOT, "%02d:%02d", hour, minute)));
    }
    private static String weatherText(class_3218 world) {
        if (world.method_8546()) {
            return "Orage";
        }
        if (world.method_8419()) {
            return "Pluie";
        }
        return "Ciel clair";
    }

    private static int setCalendarDate(class_2168 source, int year, int month, int day) {
        long current = source.method_9225().method_8532();
        // The user gives a 1-based month, and calendarTime takes an index. The time within the day
        // is kept.
        long newTime = calendarTime(year, month - 1, day, calendarTickOfDay(current));
        setCalendarTime(source, newTime, "calendrier setdate " + year + " " + month + " " + day);
        return 1;
    }

    private static int setCalendarYear(class_2168 source, int year) {
        long current = source.method_9225().method_8532();
        long newTime = calendarTime(year, calendarMonthIndex(current), calendarDayOfMonth(current), calendarTickOfDay(current));
        setCalendarTime(source, newTime, "calendrier setannee " + year);
        return 1;
    }

    private static int setCalendarSeason(class_2168 source, String season) {
        int seasonIndex = seasonIndex(season);
        if (seasonIndex < 0) {
            reply(source, RpText.error("Saison invalide. Utilisez Printemps, Été, Automne ou Hiver."));
            return 0;
        }
        long current = source.method_9225().method_8532();
        // Seasons start at month indexes 0, 3, 6 and 9. Year, day of month and tick of day are
        // carried over.
        long newTime = calendarTime(calendarYear(current), seasonIndex * 3, calendarDayOfMonth(current), calendarTickOfDay(current));
        setCalendarTime(source, newTime, "calendrier setsaison " + RP_SEASONS.get(seasonIndex));
        return 1;
    }

    private static int setCalendarMoon(class_2168 source, String moon) {
        int moonIndex = moonIndex(moon);
        if (moonIndex < 0) {
            reply(source, RpText.error("Lune invalide."));
            return 0;
        }
        long current = source.method_9225().method_8532();
        // One moon phase per absolute day: the phase is the day index modulo the list size, so
        // RP_MOONS order is the cycle order. floorDiv and floorMod keep both values non-negative
        // even for a negative time.
        long absoluteDay = Math.floorDiv(current, 24000L);
        int currentMoon = Math.floorMod(absoluteDay, RP_MOONS.size());
        // Shortest shift to the target phase. With 8 phases the delta ends in -3..4, and a tie at
        // 4 moves forward. Example: day 10 is phase 2. Target 4 gives +2 (day 12). Target 0 gives
        // 6, which becomes -2 (day 8).
        int delta = Math.floorMod(moonIndex - currentMoon, RP_MOONS.size());
        if (delta > (RP_MOONS.size() / 2)) {
            delta -= RP_MOONS.size();
        }
        // The new day is never below 0, so near the start of time the result can stop at day 0.
        // The tick within the day is kept.
        long newDay = Math.max(0L, absoluteDay + delta);
        long newTime = (newDay * 24000L) + calendarTickOfDay(current);
        setCalendarTime(source, newTime, "calendrier setlune " + RP_MOONS.get(moonIndex));
        return 1;
    }

    private static int setCalendarHour(class_2168 source, int hour, int minute) {
        long current = source.method_9225().method_8532();
        long absoluteDay = Math.floorDiv(current, 24000L);
        // The absolute day is kept and only the tick inside it changes. Hours 00:00 to 05:59
        // therefore land at ticks 18000 and later of that same day, after 23:00.
        long newTime = (absoluteDay * 24000L) + tickForHourMinute(hour, minute);
        setCalendarTime(source, newTime, String.format(Locale.ROOT, "calendrier setheure %02d:%02d", hour, minute));
        return 1;
    }

    /**
     * Every world from the loop gets the same value so they stay in step. The summary is built
     * from the value that was set, not read back afterwards.
     */
    private static void setCalendarTime(class_2168 source, long timeOfDay, String logEntry) {
        for (class_3218 world : source.method_9211().method_3738()) {
            world.method_29199(timeOfDay);
        }
        reply(source, RpText.success("Calendrier Renrenix modifié."));
        reply(source, calendarText(source.method_9225(), timeOfDay));
        staffLog(source, logEntry);
    }

    /**
     * Year, month and day are clamped instead of rejected: year at least 1, month within
     * RP_MONTHS, day 1..30. The formula assumes 30-day months and 360-day years, with year 1,
     * month 0, day 1 as absolute day 0. Example: (2, 3, 5, 6000) gives day 360 + 90 + 4 = 454, so
     * time 454*24000 + 6000 = 10902000.
     */
    private static long calendarTime(long year, int monthIndex, int dayOfMonth, long tickOfDay) {
        long cleanYear = Math.max(1L, year);
        int cleanMonth = Math.max(0, Math.min(RP_MONTHS.size() - 1, monthIndex));
        int cleanDay = Math.max(1, Math.min(30, dayOfMonth));
        long absoluteDay = ((cleanYear - 1L) * 360L) + (cleanMonth * 30L) + (cleanDay - 1L);
        return (absoluteDay * 24000L) + Math.floorMod(tickOfDay, 24000L);
    }

    /**
     * Inverse of calendarTime. 10902000 maps to day 454, which is year 2. The +1 and -1 on
     * worldDay cancel.
     */
    private static long calendarYear(long timeOfDay) {
        long worldDay = Math.floorDiv(timeOfDay, 24000L) + 1L;
        return Math.floorDiv(worldDay - 1L, 360L) + 1L;
    }

    /**
     * Example: day 454 mod 360 = 94, divided by 30 gives month index 3. The cast applies before
     * the division, and both are integers.
     */
    private static int calendarMonthIndex(long timeOfDay) {
        long worldDay = Math.floorDiv(timeOfDay, 24000L) + 1L;
        return (int) Math.floorMod(worldDay - 1L, 360L) / 30;
    }

    /**
     * Example: day 454 mod 30 = 4, plus 1 gives day 5 of the month.
     */
    private static int calendarDayOfMonth(long timeOfDay) {
        long worldDay = Math.floorDiv(timeOfDay, 24000L) + 1L;
        return (int) Math.floorMod(worldDay - 1L, 30L) + 1;
    }

    private static long calendarTickOfDay(long timeOfDay) {
        return Math.floorMod(timeOfDay, 24000L);
    }

    private static long tickForHourMinute(int hour, int minute) {
        int cleanHour = Math.max(0, Math.min(23, hour));
        int cleanMinute = Math.max(0, Math.min(59, minute));
        // Tick 0 of a day is 06:00, so the hour is shifted by -6 modulo 24 and each hour is 1000
        // ticks. Each minute is 1000/60 ticks, truncated. Examples: 06:00 gives 0, 13:30 gives
        // 7500, 00:00 gives 18000, 05:59 gives 23983.
        return (Math.floorMod(cleanHour - 6, 24) * 1000L) + ((cleanMinute * 1000L) / 60L);
    }

    private static int seasonIndex(String season) {
        String key = normalizeCalendarKey(season);
        // The keys are lowercase and unaccented. A season matches only if normalizeKey turns the
        // input into that form. The order must match RP_SEASONS because the index is also used to
        // read its label.
        return switch (key) {
            case "printemps" -> 0;
            case "ete" -> 1;
            case "automne" -> 2;
            case "hiver" -> 3;
            default -> -1;
        };
    }

    private static int moonIndex(String moon) {
        String key = normalizeCalendarKey(moon);
        for (int index = 0; index < RP_MOONS.size(); index++) {
            // Both sides go through the same normalization, so the display names and the typed
            // argument are compared in one form.
            if (normalizeCalendarKey(RP_MOONS.get(index)).equals(key)) {
                return index;
            }
        }
        return -1;
    }

    private static String normalizeCalendarKey(String value) {
        return CommandSupport.normalizeKey(value);
    }

    private static void registerStaffChat(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(staffChatCommand("staffchat"));
        dispatcher.register(staffChatCommand("sc"));
    }

    private static LiteralArgumentBuilder<class_2168> staffChatCommand(String literal) {
        // The requires check lets the command run only when the source entity is a staff player.
        // The sender below depends on that. Both literals get the same tree.
        return class_2170.method_9247(literal)
            .requires(source -> source.method_9228() instanceof class_3222 player && StaffManager.isStaff(player))
            .then(class_2170.method_9244("message", StringArgumentType.greedyString()).executes(context -> {
                class_3222 sender = context.getSource().method_44023();
                return ChatChannelService.sendStaff(
                    sender,
                    StringArgumentType.getString(context, "message")
                );
            }));
    }

    private static void registerHelpOp(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("helpop")
            .then(class_2170.method_9244("message", StringArgumentType.greedyString()).executes(context -> {
                class_2168 source = context.getSource();
                String message = StringArgumentType.getString(context, "message");
                class_3222 player = source.method_44023();
                // Only a positive ticket number counts as created. Anything else returns 0 and
                // writes no staff log.
                int ticket = HelpopTicketManager.create(player, message);
                if (ticket > 0) {
                    staffLog(source, "helpop #" + ticket + " " + source.method_9214() + " " + message);
                }
                return ticket > 0 ? 1 : 0;
            }))
        );
    }

    private static void registerReport(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("report")
            .then(class_2170.method_9244("joueur", class_2186.method_9305())
                .then(class_2170.method_9244("raison", StringArgumentType.greedyString()).executes(context -> {
                    class_3222 reporter = context.getSource().method_44023();
                    class_3222 target = class_2186.method_9315(context, "joueur");
                    String reason = cleanChat(context, "raison");
                    RpProfile reporterProfile = RpDataManager.get(reporter);
                    RpProfile targetProfile = RpDataManager.get(target);
                    String reporterLine = reporterProfile.getDisplayName(reporter.method_5477().getString()) + " ["
                        + reporter.method_5477().getString() + "] Code " + reporterProfile.getFormattedCode();
                    String targetLine = targetProfile.getDisplayName(target.method_5477().getString()) + " ["
                        + target.method_5477().getString() + "] Code " + targetProfile.getFormattedCode();
                    // Counts only the connected staff who were sent the report, so the reporter
                    // learns whether anyone got it.
                    int count = 0;
                    for (class_3222 staff : context.getSource().method_9211().method_3760().method_14571()) {
                        if (StaffManager.isStaff(staff)) {
                            ChatChannelServerNetworking.send(staff, ChatChannel.STAFF, RpText.staff("Report - "
                                + reporterLine + " signale " + targetLine + " : " + reason));
                            count++;
                        }
                    }
                    reporter.method_7353(count > 0
                        ? RpText.success("Signalement envoyé au staff connecté.")
                        : RpText.error("Aucun staff connecté n'a reçu votre signalement."), false);
                    // The report is logged even when no staff was online.
                    staffLog(context.getSource(), "report " + reporter.method_5477().getString()
                        + " -> " + target.method_5477().getString() + " " + reason);
                    // Returns at least 1, so the command counts as successful even when nobody
                    // received the report.
                    return Math.max(1, count);
                })))
        );
    }

    private static void registerPropagande(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("propagande").requires(RenrenixPermissions::canManageGuildProgression).then(class_2170.method_9244("message", StringArgumentType.greedyString()).executes(context -> {
            String message = cleanChat(context, "message");
            class_5250 propaganda = RpText.propaganda(message);
            // Every online player receives the message on the RP channel and hears the sound. The
            // channel does not depend on the permission check.
            for (class_3222 recipient : context.getSource().method_9211().method_3760().method_14571()) {
                ChatChannelServerNetworking.send(recipient, ChatChannel.RP, propaganda);
                recipient.method_17356(class_3417.field_17265, class_3419.field_15248, 0.75f, 0.9f);
            }
            staffLog(context.getSource(), "propagande: " + message);
            return 1;
        })));
    }

    private static void registerLogs(CommandDispatcher<class_2168> dispatcher) {
        // Tree: /logs, /logs page <n>, categories, categorie <c> [page <n>], joueur <x> [page
        // <n>], recherche <x> [page <n>], and clear all [confirmer]. Pages start at 1. Category is
        // a single word. The other filters accept quoted strings.
        dispatcher.register(class_2170.method_9247("logs")
            .requires(RenrenixPermissions::isAdministrator)
            .executes(context -> showAuditLogs(context.getSource(), 1, null, null, "Tous les événements"))
            .then(class_2170.method_9247("page")
                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                    .executes(context -> showAuditLogs(
                        context.getSource(),
                        IntegerArgumentType.getInteger(context, "page"),
                        null,
                        null,
                        "Tous les événements"
                    ))
                )
            )
            .then(class_2170.method_9247("categories")
                .executes(context -> showAuditCategories(context.getSource()))
            )
            .then(class_2170.method_9247("categorie")
                .then(class_2170.method_9244("categorie", StringArgumentType.word())
                    .suggests(AUDIT_CATEGORY_SUGGESTIONS)
                    .executes(context -> {
                        String category = StringArgumentType.getString(context, "categorie");
                        return showAuditLogs(
                            context.getSource(),
                            1,
                            category,
                            null,
                            "Catégorie : " + logCategoryLabel(category)
                        );
                    })
                    .then(class_2170.method_9247("page")
                        .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                            .executes(context -> {
                                String category = StringArgumentType.getString(context, "categorie");
                                return showAuditLogs(
                                    context.getSource(),
                                    IntegerArgumentType.getInteger(context, "page"),
                                    category,
                                    null,
                                    "Catégorie : " + logCategoryLabel(category)
                                );
                            })
                        )
                    )
                )
            )
            .then(class_2170.method_9247("joueur")
                .then(class_2170.method_9244("joueurOuCode", StringArgumentType.string())
                    .suggests(AUDIT_TARGET_SUGGESTIONS)
                    .executes(context -> {
                        String search = StringArgumentType.getString(context, "joueurOuCode");
                        return showAuditLogs(context.getSource(), 1, null, search, "Joueur ou code : " + search);
                    })
                    .then(class_2170.method_9247("page")
                        .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                            .executes(context -> {
                                String search = StringArgumentType.getString(context, "joueurOuCode");
                                return showAuditLogs(
                                    context.getSource(),
                                    IntegerArgumentType.getInteger(context, "page"),
                                    null,
                                    search,
                                    "Joueur ou code : " + search
                                );
                            })
                        )
                    )
                )
            )
            .then(class_2170.method_9247("recherche")
                .then(class_2170.method_9244("texte", StringArgumentType.string())
                    .executes(context -> {
                        String search = StringArgumentType.getString(context, "texte");
                        return showAuditLogs(context.getSource(), 1, null, search, "Recherche : " + search);
                    })
                    .then(class_2170.method_9247("page")
                        .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                            .executes(context -> {
                                String search = StringArgumentType.getString(context, "texte");
                                return showAuditLogs(
                                    context.getSource(),
                                    IntegerArgumentType.getInteger(context, "page"),
                                    null,
                                    search,
                                    "Recherche : " + search
                                );
                            })
                        )
                    )
                )
            )
            .then(class_2170.method_9247("clear")
                .then(class_2170.method_9247("all")
                    .executes(context -> confirmClearAuditLogs(context.getSource()))
                    .then(class_2170.method_9247("confirmer")
                        .executes(context -> clearAuditLogs(context.getSource()))
                    )
                )
            )
        );
    }

    /**
     * Opens the audit view with no filters at page 1, so it shows the same thing as /logs.
     */
    private static int showAuditCategories(class_2168 source) {
        class_3222 player = getPlayerOrNull(source);
        if (player == null) {
            reply(source, RpText.error("Le journal d'audit graphique doit être ouvert en jeu."));
            return 0;
        }
        return RenrenixPackets.openAuditLogs(player, 1, "", "");
    }

    private static int showAuditLogs(
        class_2168 source,
        int requestedPage,
        String category,
        String search,
        String filterLabel
    ) {
        // The category is trimmed and lowercased before the lookup, so a mixed-case argument is
        // accepted. An unknown category is rejected before the player check, so it also fails from
        // the console.
        String cleanCategory = category == null ? null : category.trim().toLowerCase(Locale.ROOT);
        if (cleanCategory != null && !StaffAuditLogger.categories().contains(cleanCategory)) {
            reply(source, RpText.error("Catégorie inconnue. Utilisez /logs categories."));
            return 0;
        }
        class_3222 player = getPlayerOrNull(source);
        if (player == null) {
            reply(source, RpText.error("Le journal d'audit graphique doit être ouvert en jeu."));
            return 0;
        }
        // A missing filter is sent as an empty string, never as null.
        return RenrenixPackets.openAuditLogs(
            player,
            requestedPage,
            cleanCategory == null ? "" : cleanCategory,
            search == null ? "" : search
        );
    }

    /**
     * Only warns. Nothing is deleted until the confirmer literal is used.
     */
    private static int confirmClearAuditLogs(class_2168 source) {
        reply(source, RpText.error("Attention : cette action supprimera tous les journaux d'audit Renrenix."));
        reply(source, RpText.info("Confirmez avec : /logs clear all confirmer"));
        return 1;
    }

    private static int clearAuditLogs(class_2168 source) {
        StaffAuditLogger.ClearResult result = StaffAuditLogger.clear(source.method_9211());
        // A single failed file makes the whole command return 0, and the deleted count is not
        // reported in that case.
        if (result.failedFiles() > 0) {
            reply(
                source,
                RpText.error(
                    "Suppression incomplète : " + result.failedFiles()
                        + " fichier(s) n'ont pas pu être supprimés."
                )
            );
            return 0;
        }
        reply(source, RpText.success(result.deletedFiles() + " fichier(s) du journal d'audit Renrenix supprimé(s)."));
        return 1;
    }

    private static String shortAuditAction(String action) {
        if (action == null) {
            return "Action inconnue";
        }
        return action.length() <= 180 ? action : action.substring(0, 177) + "...";
    }

    private static class_124 logCategoryColor(String category) {
        return switch (category == null ? "autre" : category) {
            case "admin" -> class_124.field_1061;
            case "economie" -> class_124.field_1065;
            case "achat" -> class_124.field_1060;
            case "progression" -> class_124.field_1076;
            case "justice" -> class_124.field_1079;
            case "guilde" -> class_124.field_1075;
            case "personnage" -> class_124.field_1054;
            case "pnj" -> class_124.field_1078;
            case "monde" -> class_124.field_1062;
            default -> class_124.field_1080;
        };
    }

    private static String logCategoryLabel(String category) {
        // Lowercased and null-safe. Any unknown key is shown as "Autres".
        return switch (category == null ? "autre" : category.toLowerCase(Locale.ROOT)) {
            case "admin" -> "Administration";
            case "economie" -> "Économie";
            case "achat" -> "Achats";
            case "progression" -> "Progression";
            case "justice" -> "Justice";
            case "guilde" -> "Guildes";
            case "personnage" -> "Personnages";
            case "pnj" -> "PNJ";
            case "monde" -> "Monde";
            default -> "Autres";
        };
    }

    private static String logCategoryDescription(String category) {
        return switch (category) {
            case "admin" -> "sanctions, annonces et outils administratifs";
            case "economie" -> "argent, banques, salaires, taxes et ventes";
            case "achat" -> "achats aux PNJ et aux boutiques de joueurs";
            case "progression" -> "rangs, réputation, quêtes et maîtrises";
            case "justice" -> "wanted, amendes, prisons, procès et casiers";
            case "guilde" -> "guildes, mini-guildes, membres et permissions";
            case "personnage" -> "créations, plaquettes, métiers et réinitialisations";
            case "pnj" -> "création, suppression et configuration des PNJ";
            case "monde" -> "ambiances, calendrier, donjons et zones";
            default -> "événements ne correspondant à aucune autre catégorie";
        };
    }

    private static void registerClearChat(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("clearchat").requires(RenrenixPermissions::isStaff).executes(context -> {
            // 120 blank lines pushed up earlier messages before the notice is broadcast.
            for (int index = 0; index < 120; index++) {
                context.getSource().method_9211().method_3760().method_43514(RpText.readable(" "), false);
            }
            context.getSource().method_9211().method_3760().method_43514(RpText.staff("Le chat a été nettoyé par le staff d'Renrenix."), false);
            staffLog(context.getSource(), "clearchat");
            return 1;
        }));
    }


    /**
     * The /staff tree is gated by the source's method_9259(3) check rather than by
     * RenrenixPermissions, so managing staff membership does not depend on the staff list itself.
     */
    private static void registerStaff(CommandDispatcher<class_2168> dispatcher) {
        LiteralArgumentBuilder<class_2168> staff = class_2170.method_9247("staff")
                .requires(source -> source.method_9259(3));

        staff.then(class_2170.method_9247("add")
                .then(class_2170.method_9244("pseudo", StringArgumentType.word())
                        .suggests(ONLINE_PLAYER_NAME_SUGGESTIONS)
                        .executes(context -> {
                            // The name used in the reply and the log is the one StaffManager
                            // returns, not the raw argument. A blank result is how a failed save
                            // is reported.
                            String added = StaffManager.add(
                                    context.getSource().method_9211(),
                                    StringArgumentType.getString(context, "pseudo")
                            );

                            // Blank, not only empty, counts as failure. Returning 0 marks the
                            // command as failed, and the sync and the log are skipped, so nothing
                            // is recorded for a change that was never saved.
                            if (added.isBlank()) {
                                reply(context.getSource(), RpText.error("Ajout staff refusé : staff.json n'a pas pu être sauvegardé."));
                                return 0;
                            }

                            // Runs only after the list has actually changed. Add and remove both
                            // call it, so any new way to change membership has to call it too.
                            syncStaffMembershipChange(context.getSource().method_9211());
                            reply(context.getSource(), RpText.success(added + " ajouté au staff Renrenix."));
                            staffLog(context.getSource(), "staff add " + added);
                            return 1;
                        })));

        staff.then(class_2170.method_9247("remove")
                .then(class_2170.method_9244("pseudo", StringArgumentType.word())
                        .suggests(STAFF_NAME_SUGGESTIONS)
                        .executes(context -> {
                            // Remove gets back only a boolean, so the reply and the log use the
                            // typed argument as given.
                            String removed = StringArgumentType.getString(context, "pseudo");

                            // A false result stops before the sync, the reply and the log, and the
                            // command returns 0.
                            if (!StaffManager.remove(context.getSource().method_9211(), removed)) {
                                reply(context.getSource(), RpText.error("Ce joueur n'est pas dans le staff Renrenix."));
                                return 0;
                            }

                            syncStaffMembershipChange(context.getSource().method_9211());
                            reply(context.getSource(), RpText.success(removed + " retiré du staff Renrenix."));
                            staffLog(context.getSource(), "staff remove " + removed);
                            return 1;
                        })));

        staff.then(class_2170.method_9247("list")
                .executes(context -> {
                    List<String> list = StaffManager.list(context.getSource().method_9211());
                    reply(context.getSource(), RpText.header("Staff Renrenix"));

                    if (list.isEmpty()) {
                        reply(context.getSource(), RpText.info("Aucun joueur ajouté dans staff.json."));
                    } else {
                        for (String name : list) {
                            reply(context.getSource(), RpText.info("- " + name));
                        }
                    }

                    // The result is at least 1, so an empty list still counts as success. With 0
                    // names it returns 1; with 4 names it returns 4.
                    return Math.max(1, list.size());
                }));

        dispatcher.register(staff);
    }

    /**
     * Restricted to administrators. The bare command and "list" both show the whitelist, and
     * on/off go through the same setter with a flag.
     */
    private static void registerStaffWhitelist(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("whiteliststaff")
                .requires(RenrenixPermissions::isAdministrator)
                .executes(context -> showStaffWhitelist(context.getSource()))
                .then(class_2170.method_9247("on")
                        .executes(context -> setStaffWhitelist(context.getSource(), true)))
                .then(class_2170.method_9247("off")
                        .executes(context -> setStaffWhitelist(context.getSource(), false)))
                .then(class_2170.method_9247("add")
                        .then(class_2170.method_9244("pseudo", StringArgumentType.word())
                                .suggests(ONLINE_PLAYER_NAME_SUGGESTIONS)
                                .executes(context -> addStaffWhitelist(context.getSource(), StringArgumentType.getString(context, "pseudo")))))
                .then(class_2170.method_9247("remove")
                        .then(class_2170.method_9244("pseudo", StringArgumentType.word())
                                .suggests(STAFF_WHITELIST_NAME_SUGGESTIONS)
                                .executes(context -> removeStaffWhitelist(context.getSource(), StringArgumentType.getString(context, "pseudo")))))
                .then(class_2170.method_9247("list")
                        .executes(context -> showStaffWhitelist(context.getSource()))));
    }


    /**
     * The root requires a staff account. Each subcommand adds its own permission key on top of
     * that, and Brigadier hides a node whose requires fails from both execution and suggestions.
     * Promote and unpromote share "rank.manage". "rp" and "staff" switch the caller's mode through
     * one setter.
     */
    private static void registerAdminMode(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("admin")
                .requires(RenrenixPermissions::isStaffAccount)
                .executes(context -> showAdminMode(context.getSource()))
                .then(class_2170.method_9247("rp")
                        .executes(context -> setAdminMode(context.getSource(), true)))
                .then(class_2170.method_9247("staff")
                        .executes(context -> setAdminMode(context.getSource(), false)))
                .then(class_2170.method_9247("promote")
                        .requires(source -> RenrenixPermissions.has(source, "rank.manage"))
                        .then(class_2170.method_9244("joueur", StringArgumentType.word())
                                .suggests(ONLINE_PLAYER_NAME_SUGGESTIONS)
                                .then(class_2170.method_9244("rang", StringArgumentType.word())
                                        .suggests(ADMIN_RANK_SUGGESTIONS)
                                        .executes(context -> adminPromote(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "joueur"),
                                                StringArgumentType.getString(context, "rang")
                                        )))))
                .then(class_2170.method_9247("unpromote")
                        .requires(source -> RenrenixPermissions.has(source, "rank.manage"))
                        .then(class_2170.method_9244("joueur", StringArgumentType.word())
                                .suggests(ONLINE_PLAYER_NAME_SUGGESTIONS)
                                .then(class_2170.method_9244("rang", StringArgumentType.word())
                                        .suggests(ADMIN_RANK_SUGGESTIONS)
                                        .executes(context -> adminUnpromote(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "joueur"),
                                                StringArgumentType.getString(context, "rang")
                                        )))))
                .then(class_2170.method_9247("setcolor")
                        .requires(source -> RenrenixPermissions.has(source, "color.manage"))
                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                .suggests(ADMIN_RANK_SUGGESTIONS)
                                .then(class_2170.method_9244("couleur", StringArgumentType.word())
                                        .suggests(ADMIN_COLOR_SUGGESTIONS)
                                        .executes(context -> adminSetColor(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "rang"),
                                                StringArgumentType.getString(context, "couleur")
                                        )))))
                .then(class_2170.method_9247("perms")
                        .requires(source -> RenrenixPermissions.has(source, "perms.view"))
                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                .suggests(ADMIN_RANK_SUGGESTIONS)
                                .executes(context -> adminPerms(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "rang")
                                ))))
                .then(class_2170.method_9247("tp")
                        .requires(source -> RenrenixPermissions.has(source, "tp"))
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> adminTeleportTo(
                                        context.getSource(),
                                        class_2186.method_9315(context, "joueur")
                                ))))
                .then(adminSpeedCommand("walkspeed", false, "walkspeed"))
                .then(adminSpeedCommand("flyspeed", true, "flyspeed"))
                .then(class_2170.method_9247("kick")
                        .requires(source -> RenrenixPermissions.has(source, "kick"))
                        .then(class_2170.method_9244("joueur", StringArgumentType.word())
                                .suggests(ONLINE_PLAYER_NAME_SUGGESTIONS)
                                .executes(context -> adminKick(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "joueur"),
                                        "Expulsé par le staff Renrenix."
                                ))
                                .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                                        .executes(context -> adminKick(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "joueur"),
                                                StringArgumentType.getString(context, "raison")
                                        )))))
                .then(class_2170.method_9247("kickall")
                        .requires(source -> RenrenixPermissions.has(source, "kick"))
                        .executes(context -> adminKickAll(
                                context.getSource(),
                                "Expulsé par le staff Renrenix."
                        ))
                        .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                                .executes(context -> adminKickAll(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "raison")
                                ))))
                .then(class_2170.method_9247("ban")
                        .requires(source -> RenrenixPermissions.has(source, "ban"))
                        .then(class_2170.method_9244("joueur", StringArgumentType.word())
                                .suggests(ONLINE_PLAYER_NAME_SUGGESTIONS)
                                .executes(context -> adminBan(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "joueur"),
                                        "Aucune raison indiquée."
                                ))
                                .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                                        .executes(context -> adminBan(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "joueur"),
                                                StringArgumentType.getString(context, "raison")
                                        )))))
                .then(class_2170.method_9247("tempban")
                        .requires(source -> RenrenixPermissions.has(source, "tempban"))
                        .then(class_2170.method_9244("joueur", StringArgumentType.word())
                                .suggests(ONLINE_PLAYER_NAME_SUGGESTIONS)
                                .then(class_2170.method_9244("duree", StringArgumentType.word())
                                        .suggests(DURATION_SUGGESTIONS)
                                        .executes(context -> adminTempBan(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "joueur"),
                                                StringArgumentType.getString(context, "duree"),
                                                "Aucune raison indiquée."
                                        ))
                                        .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                                                .executes(context -> adminTempBan(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "joueur"),
                                                        StringArgumentType.getString(context, "duree"),
                                                        StringArgumentType.getString(context, "raison")
                                                ))))))
                .then(class_2170.method_9247("unban")
                        .requires(source -> RenrenixPermissions.has(source, "ban"))
                        .then(class_2170.method_9244("joueur", StringArgumentType.word())
                                .executes(context -> adminUnban(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "joueur")
                                )))));
    }


    /**
     * Each command here checks its own permission key. Observer reuses "gm3" instead of having a
     * key of its own.
     */
    private static void registerAdminUtilityCommands(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("top")
                .requires(source -> RenrenixPermissions.has(source, "top"))
                .executes(context -> adminTop(context.getSource())));

        dispatcher.register(class_2170.method_9247("gm1")
                .requires(source -> RenrenixPermissions.has(source, "gm1"))
                .executes(context -> adminGameMode(context.getSource(), class_1934.field_9220)));

        dispatcher.register(class_2170.method_9247("gm0")
                .requires(source -> RenrenixPermissions.has(source, "gm0"))
                .executes(context -> adminGameMode(context.getSource(), class_1934.field_9215)));

        dispatcher.register(class_2170.method_9247("gm2")
                .requires(source -> RenrenixPermissions.has(source, "gm2"))
                .executes(context -> adminGameMode(context.getSource(), class_1934.field_9216)));

        dispatcher.register(class_2170.method_9247("gm3")
                .requires(source -> RenrenixPermissions.has(source, "gm3"))
                .executes(context -> adminGameMode(context.getSource(), class_1934.field_9219)));

        // With no argument the helper receives a null target, and the observation then centres on
        // the caller's current area. The same check as gm3 applies.
        dispatcher.register(class_2170.method_9247("observer")
                .requires(source -> RenrenixPermissions.has(source, "gm3"))
                .executes(context -> toggleObservation(context.getSource(), null))
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .executes(context -> toggleObservation(
                                context.getSource(),
                                class_2186.method_9315(context, "joueur")
                        ))));

        // Heal and feed pass a null target when no player is named, and a player argument
        // otherwise, so the helper has to accept both.
        dispatcher.register(class_2170.method_9247("heal")
                .requires(source -> RenrenixPermissions.has(source, "heal"))
                .executes(context -> adminHeal(context.getSource(), null))
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .executes(context -> adminHeal(
                                context.getSource(),
                                class_2186.method_9315(context, "joueur")
                        ))));

        dispatcher.register(class_2170.method_9247("feed")
                .requires(source -> RenrenixPermissions.has(source, "feed"))
                .executes(context -> adminFeed(context.getSource(), null))
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .executes(context -> adminFeed(
                                context.getSource(),
                                class_2186.method_9315(context, "joueur")
                        ))));

        // Mirrors /admin kick: it uses the same "kick" key, the same default reason and the same
        // greedy reason argument. greedyString takes the rest of the line, so it must stay the
        // last argument.
        dispatcher.register(class_2170.method_9247("kick")
                .requires(source -> RenrenixPermissions.has(source, "kick"))
                .then(class_2170.method_9244("joueur", StringArgumentType.word())
                        .suggests(ONLINE_PLAYER_NAME_SUGGESTIONS)
                        .executes(context -> adminKick(
                                context.getSource(),
                                StringArgumentType.getString(context, "joueur"),
                                "Expulsé par le staff Renrenix."
                        ))
                        .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                                .executes(context -> adminKick(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "joueur"),
                                        StringArgumentType.getString(context, "raison")
                                )))));

        // Kicks with no reason given use the same default text as the /admin form.
        dispatcher.register(class_2170.method_9247("kickall")
                .requires(source -> RenrenixPermissions.has(source, "kick"))
                .executes(context -> adminKickAll(
                        context.getSource(),
                        "Expulsé par le staff Renrenix."
                ))
                .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                        .executes(context -> adminKickAll(
                                context.getSource(),
                                StringArgumentType.getString(context, "raison")
                        ))));

        // When no reason is given, the ban is recorded with the fixed "Aucune raison indiquée."
        // text, the same as under /admin.
        dispatcher.register(class_2170.method_9247("ban")
                .requires(source -> RenrenixPermissions.has(source, "ban"))
                .then(class_2170.method_9244("joueur", StringArgumentType.word())
                        .suggests(ONLINE_PLAYER_NAME_SUGGESTIONS)
                        .executes(context -> adminBan(
                                context.getSource(),
                                StringArgumentType.getString(context, "joueur"),
                                "Aucune raison indiquée."
                        ))
                        .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                                .executes(context -> adminBan(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "joueur"),
                                        StringArgumentType.getString(context, "raison")
                                )))));

        // The duration is a single word placed before the greedy reason. If their order were
        // swapped, the reason would swallow the duration.
        dispatcher.register(class_2170.method_9247("tempban")
                .requires(source -> RenrenixPermissions.has(source, "tempban"))
                .then(class_2170.method_9244("joueur", StringArgumentType.word())
                        .suggests(ONLINE_PLAYER_NAME_SUGGESTIONS)
                        .then(class_2170.method_9244("duree", StringArgumentType.word())
                                .suggests(DURATION_SUGGESTIONS)
                                .executes(context -> adminTempBan(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "joueur"),
                                        StringArgumentType.getString(context, "duree"),
                                        "Aucune raison indiquée."
                                ))
                                .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                                        .executes(context -> adminTempBan(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "joueur"),
                                                StringArgumentType.getString(context, "duree"),
                                                StringArgumentType.getString(context, "raison")
                                        ))))));

        // No name suggestions are offered, because the online-player list would rarely contain a
        // banned player. Unban shares the "ban" key with ban.
        dispatcher.register(class_2170.method_9247("unban")
                .requires(source -> RenrenixPermissions.has(source, "ban"))
                .then(class_2170.method_9244("joueur", StringArgumentType.word())
                        .executes(context -> adminUnban(
                                context.getSource(),
                                StringArgumentType.getString(context, "joueur")
                        ))));

        // The same builder is called here with the same arguments as under /admin, so both paths
        // behave the same. The boolean chooses fly speed over walk speed.
        dispatcher.register(adminSpeedCommand("walkspeed", false, "walkspeed"));
        dispatcher.register(adminSpeedCommand("flyspeed", true, "flyspeed"));
    }

    /**
     * Only a player can run this. A null target means observing from the current area. Calling it
     * again while observing ends the mode, whatever argument is given.
     */
    private static int toggleObservation(class_2168 source, class_3222 target) {
        // Null when the source is not a player.
        class_3222 observer = getPlayerOrNull(source);
        if (observer == null) {
            reply(source, RpText.error("Commande réservée à un joueur."));
            return 0;
        }

        // A second call while observing ends the mode and restores the saved state.
        if (StaffObservationManager.isObserving(observer)) {
            // When the saved return point cannot be used, the command returns 0 and nothing is
            // logged.
            if (!StaffObservationManager.stop(observer)) {
                reply(source, RpText.error("Le point de retour du mode observation est indisponible."));
                return 0;
            }
            reply(source, RpText.success("Mode observation terminé : position, mode de jeu et vanish restaurés."));
            staffLog(source, "observation off");
            return 1;
        }

        // This check comes after the stop branch, so "/observer <own name>" while observing still
        // ends the mode instead of being refused. The comparison is by reference against the
        // resolved player object.
        if (target == observer) {
            reply(source, RpText.error("Vous ne pouvez pas vous observer vous-même."));
            return 0;
        }

        // A null target is passed through as it is. A false result returns 0 and leaves no log
        // entry.
        if (!StaffObservationManager.start(observer, target)) {
            reply(source, RpText.error("Impossible d'activer le mode observation."));
            return 0;
        }

        // The label feeds both the reply and the log. With a null target it reads "la zone
        // actuelle"; otherwise it is the target's name.
        String targetLabel = target == null ? "la zone actuelle" : target.method_5477().getString();
        reply(source, RpText.success(
                "Mode observation actif au niveau de " + targetLabel
                        + " : caméra et écoute de proximité synchronisées. Relancez /observer pour revenir exactement à votre point de départ."
        ));
        staffLog(source, "observation on cible=" + targetLabel);
        return 1;
    }

    // ------------------------------------------------------------------
    // /annonce [hrp|rp] <message>
    // ------------------------------------------------------------------

    private static void registerAnnonce(CommandDispatcher<class_2168> dispatcher) {
        // Brigadier tries a matching literal before the greedy argument. A message whose first
        // word is exactly "rp" or "hrp" is therefore read as a channel choice, not as text. A bare
        // message goes to HRP, the same as "/annonce hrp".
        dispatcher.register(class_2170.method_9247("annonce")
                .requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9247("hrp")
                        .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                                .executes(ctx -> sendAnnouncement(ctx, ChatChannel.HRP, "hrp"))))
                .then(class_2170.method_9247("rp")
                        .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                                .executes(ctx -> sendAnnouncement(ctx, ChatChannel.RP, "rp"))))
                .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                        .executes(ctx -> sendAnnouncement(ctx, ChatChannel.HRP, "hrp"))));
    }

    /**
     * Returns the value from method_14574, floored at 1, so an accepted announcement never reports
     * 0 even on an empty server.
     */
    private static int sendAnnouncement(CommandContext<class_2168> ctx, ChatChannel channel, String channelLabel) {
        String raw = StringArgumentType.getString(ctx, "message");
        // A null result means the input was rejected. The broadcast, the sound and the log all
        // happen only after this check passes.
        String text = strictAnnouncementMessage(raw);
        if (text == null) {
            reply(ctx.getSource(), RpText.error("L'annonce doit contenir entre 1 et 256 caractères valides."));
            return 0;
        }

        MinecraftServer server = ctx.getSource().method_9211();
        class_5250 payload = channel == ChatChannel.RP ? RpText.announcement(text) : RpText.hrpAnnouncement(text);
        ChatChannelServerNetworking.broadcast(server, channel, payload);
        for (class_3222 target : server.method_3760().method_14571()) {
            // Every player in the list hears the sound at volume 1.0 and pitch 0.55, whichever
            // channel was used.
            target.method_17356(class_3417.field_17265, class_3419.field_15250, 1.0F, 0.55F);
        }

        // The log holds the trimmed text, not the raw argument.
        staffLog(ctx.getSource(), "annonce[" + channelLabel + "]: " + text);
        return Math.max(1, server.method_3760().method_14574());
    }

    /**
     * Returns null for null input, more than 256 raw characters, text that fails isCleanText, or
     * text that is blank once normalized. The length is checked before trimming, so padding
     * counts: 250 letters plus 10 spaces is rejected. On success the result is raw.trim(), not the
     * normalized form; "  salut  " becomes "salut".
     */
    static String strictAnnouncementMessage(String raw) {
        if (raw == null || raw.length() > 256
                || !RpValidation.isCleanText(raw, 256)
                || RpValidation.normalizeText(raw).isBlank()) {
            return null;
        }
        return raw.trim();
    }

    // ------------------------------------------------------------------
    // /vanish [on|off]
    // ------------------------------------------------------------------

    private static void registerVanish(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("vanish")
                .requires(RenrenixPermissions::isStaff)
                .executes(ctx -> setVanish(ctx.getSource(), null))
                .then(class_2170.method_9247("on")
                        .executes(ctx -> setVanish(ctx.getSource(), true)))
                .then(class_2170.method_9247("off")
                        .executes(ctx -> setVanish(ctx.getSource(), false))));
    }

    /**
     * A null state toggles. The message and the log follow the state the manager returns, not the
     * requested one.
     */
    private static int setVanish(class_2168 source, Boolean state) {
        class_3222 player = getPlayerOrNull(source);
        if (player == null) {
            reply(source, RpText.error("Commande réservée à un joueur."));
            return 0;
        }
        boolean newState = state == null ? VanishManager.toggle(player) : VanishManager.set(player, state);
        if (newState) {
            reply(source, RpText.success("Vanish activé. Vous êtes invisible pour les joueurs."));
            staffLog(source, "vanish on");
        } else {
            reply(source, RpText.success("Vanish désactivé. Vous êtes de nouveau visible."));
            staffLog(source, "vanish off");
        }
        return 1;
    }

    /**
     * "<vitesse>" alone targets the caller. "<joueur> <vitesse>" targets the named player. Both
     * paths share the same permission check and the same parsing.
     */
    private static LiteralArgumentBuilder<class_2168> adminSpeedCommand(String literal, boolean flight, String permission) {
        return class_2170.method_9247(literal)
                .requires(source -> RenrenixPermissions.has(source, permission))
                .then(class_2170.method_9244("vitesse", StringArgumentType.word())
                        .suggests(ADMIN_SPEED_SUGGESTIONS)
                        .executes(ctx -> adminSpeedFromInput(ctx.getSource(), null,
                                StringArgumentType.getString(ctx, "vitesse"), flight)))
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .then(class_2170.method_9244("vitesse", StringArgumentType.word())
                                .suggests(ADMIN_SPEED_SUGGESTIONS)
                                .executes(ctx -> adminSpeedFromInput(ctx.getSource(),
                                        class_2186.method_9315(ctx, "joueur"),
                                        StringArgumentType.getString(ctx, "vitesse"), flight))));
    }

    private static int showAdminMode(class_2168 s) {
        class_3222 p = getPlayerOrNull(s);
        if (p == null) { reply(s, RpText.error("Commande réservée à un joueur.")); return 0; }
        boolean rp = StaffManager.isRpMode(p);
        reply(s, RpText.info("Mode admin actuel : " + (rp ? "RP" : "Staff") + "."));
        return 1;
    }

    /**
     * Entering RP mode clears vanish first, then stores the mode. Leaving RP mode does not restore
     * vanish.
     */
    private static int setAdminMode(class_2168 s, boolean rp) {
        class_3222 p = getPlayerOrNull(s);
        if (p == null) { reply(s, RpText.error("Commande réservée à un joueur.")); return 0; }
        if (rp && VanishManager.isVanished(p)) {
            VanishManager.set(p, false);
        }
        StaffManager.setRpMode(p, rp);
        // Runs after setRpMode so the lock message and the later syncs see the new mode. The admin
        // map is revoked only when entering RP.
        fr.renrenix.rp.network.FirstPersonModeLockNetworking.send(p);
        if (rp) {
            AdminMapServerNetworking.revoke(p);
        }
        fr.renrenix.rp.events.NameTagManager.sync(s.method_9211());
        s.method_9211().method_3734().method_9241(p);
        if (rp) p.method_7353(RpText.success("Mode RP activé : vos privilèges administratifs sont suspendus jusqu'à /admin staff."), false);
        else p.method_7353(RpText.success("Mode Staff activé : vos outils Renrenix sont de nouveau disponibles."), false);
        return 1;
    }

    private static int adminPromote(class_2168 s, String playerName, String rank) {
        if (!AdminRankManager.isValidRank(rank)) {
            reply(s, RpText.error("Rang invalide. Utilisez admin, moderateur, constructeur, gamemaster, vip ou membre."));
            return 0;
        }
        // An empty canonical name means the name was refused. The online lookup and the log both
        // use the canonical name, not the typed one.
        String canonical = AdminRankManager.promote(s.method_9211(), playerName, rank);
        if (canonical.isBlank()) { reply(s, RpText.error("Pseudo invalide.")); return 0; }
        String label = AdminRankManager.rankLabel(s.method_9211(), rank);
        fr.renrenix.rp.events.NameTagManager.sync(s.method_9211());
        class_3222 target = findOnlinePlayer(s.method_9211(), canonical);
        if (target != null) { fr.renrenix.rp.network.FirstPersonModeLockNetworking.send(target); s.method_9211().method_3734().method_9241(target); }
        reply(s, RpText.success(canonical + " reçoit le rang " + label + "."));
        staffLog(s, "admin promote " + canonical + " " + AdminRankManager.normalizeRank(rank));
        return 1;
    }

    private static int adminUnpromote(class_2168 s, String playerName, String rank) {
        if (!AdminRankManager.isValidRank(rank)) {
            reply(s, RpText.error("Rang invalide. Utilisez admin, moderateur, constructeur, gamemaster, vip ou membre."));
            return 0;
        }
        if (!AdminRankManager.unpromote(s.method_9211(), playerName, rank)) { reply(s, RpText.error("Ce joueur ne possède pas ce rang.")); return 0; }
        String label = AdminRankManager.rankLabel(s.method_9211(), rank);
        fr.renrenix.rp.events.NameTagManager.sync(s.method_9211());
        // This lookup uses the name exactly as typed.
        class_3222 target = s.method_9211().method_3760().method_14566(playerName);
        if (target != null) {
            fr.renrenix.rp.network.FirstPersonModeLockNetworking.send(target);
            s.method_9211().method_3734().method_9241(target);
            // The admin map is withdrawn only if the player no longer counts as an administrator
            // once this rank is gone.
            if (!RenrenixPermissions.isAdministrator(target)) {
                AdminMapServerNetworking.revoke(target);
            }
        }
        reply(s, RpText.success(playerName + " perd le rang " + label + "."));
        staffLog(s, "admin unpromote " + playerName + " " + AdminRankManager.normalizeRank(rank));
        return 1;
    }

    private static int adminSetColor(class_2168 s, String rank, String hex) {
        if (!AdminRankManager.setColor(s.method_9211(), rank, hex)) {
            reply(s, RpText.error("Rang ou couleur invalide."));
            return 0;
        }
        fr.renrenix.rp.events.NameTagManager.sync(s.method_9211());
        reply(s, RpText.success("Couleur du rang " + AdminRankManager.rankLabel(s.method_9211(), rank) + " définie : " + hex + "."));
        staffLog(s, "admin setcolor " + AdminRankManager.normalizeRank(rank) + " " + hex);
        return 1;
    }

    private static int adminPerms(class_2168 s, String rank) {
        // The permission list is read before the rank is validated, but it is used only for a
        // valid rank. Returns the number of permissions, or 1 when there are none.
        java.util.List<String> perms = AdminRankManager.rankPermissions(s.method_9211(), rank);
        if (!AdminRankManager.isValidRank(rank)) { reply(s, RpText.error("Rang invalide.")); return 0; }
        reply(s, RpText.header("Permissions - " + AdminRankManager.rankLabel(s.method_9211(), rank)));
        if (perms.isEmpty()) {
            reply(s, RpText.info("Aucune permission spéciale."));
            return 1;
        }
        for (String perm : perms) reply(s, RpText.info("- " + perm));
        return perms.size();
    }

    private static int adminTeleportTo(class_2168 s, class_3222 target) {
        class_3222 p = getPlayerOrNull(s);
        if (p == null) { reply(s, RpText.error("Commande réservée à un joueur.")); return 0; }
        // The position grant is made before the teleport so it already exists when the move
        // happens. It covers the target's world and position, with radius 1.0 and duration 2_000L.
        RenrenixSecurity.grantPosition(p, SecurityCapability.TELEPORT, "renrenix_rp:staff_teleport",
                target.method_51469(), target.method_19538(), 1.0D, 2_000L);
        p.method_14251(target.method_51469(), target.method_23317(), target.method_23318(), target.method_23321(),
                target.method_36454(), target.method_36455());
        reply(s, RpText.success("Téléportation vers " + target.method_5477().getString() + "."));
        staffLog(s, "admin tp " + target.method_5477().getString());
        return 1;
    }

    private static int adminSpeedFromInput(class_2168 s, class_3222 target, String rawSpeed, boolean flight) {
        // A comma decimal is accepted, so "1,5" parses as 1.5. Null becomes "", which fails to
        // parse and produces the first error.
        String normalized = rawSpeed == null ? "" : rawSpeed.trim().replace(',', '.');
        float speed;
        try {
            speed = Float.parseFloat(normalized);
        } catch (NumberFormatException exception) {
            reply(s, RpText.error("Vitesse invalide. Utilisez une valeur entre 0.5 et 10. Exemple : 1, 2 ou 5."));
            return 0;
        }
        // Bounds are inclusive: 0.5 and 10 pass, 0.49 and 10.01 do not.
        if (speed < 0.5F || speed > 10.0F) {
            reply(s, RpText.error("Vitesse invalide. Valeur autorisée : 0.5 à 10. 1 = vitesse normale."));
            return 0;
        }
        return adminSpeed(s, target, speed, flight);
    }

    private static int adminSpeed(class_2168 s, class_3222 target, float speed, boolean flight) {
        class_3222 p = target == null ? getPlayerOrNull(s) : target;
        if (p == null) { reply(s, RpText.error("Indiquez un joueur ou utilisez la commande en jeu.")); return 0; }
        // Clamped again so direct callers of adminSpeed get the same 0.5–10 range.
        float clamped = Math.max(0.5f, Math.min(10f, speed));
        // On false nothing is confirmed or logged and the command returns 0.
        if (!fr.renrenix.rp.data.StaffSpeedManager.command(p, flight, clamped)) {
            reply(s, RpText.error("Impossible d'enregistrer et d'autoriser cette vitesse. La vitesse precedente est conservee."));
            return 0;
        }
        String kind = flight ? "vol" : "marche";
        String shown = formatSpeed(clamped);
        reply(s, RpText.success("Vitesse de " + kind + " de " + p.method_5477().getString() + " définie à " + shown + "/10."));
        // The target is told separately only when it is not the entity that ran the command.
        if (s.method_9228() != p) p.method_7353(RpText.info("Votre vitesse de " + kind + " a été définie à " + shown + "/10."), false);
        staffLog(s, "admin " + (flight ? "flyspeed " : "walkspeed ") + p.method_5477().getString() + " " + shown);
        return 1;
    }

    /**
     * Whole values print without decimals, for example 2.0 gives "2" and 2.0004 gives "2" under
     * the 0.001 tolerance. Others print with one decimal, for example 1.5 gives "1.5". Locale.ROOT
     * keeps the dot as separator.
     */
    private static String formatSpeed(float speed) {
        if (Math.abs(speed - Math.round(speed)) < 0.001f) {
            return String.valueOf(Math.round(speed));
        }
        return String.format(java.util.Locale.ROOT, "%.1f", speed);
    }

    private static int adminTop(class_2168 s) {
        class_3222 p = getPlayerOrNull(s);
        if (p == null) { reply(s, RpText.error("Commande réservée à un joueur.")); return 0; }
        int x = p.method_31477(), z = p.method_31479();
        // One above the heightmap value for the player's column. Adding 0.5 to x and z centres the
        // player on the block.
        int y = p.method_51469().method_8624(class_2902.class_2903.field_13197, x, z) + 1;
        RenrenixSecurity.grantPosition(p, SecurityCapability.TELEPORT, "renrenix_rp:staff_top",
                p.method_51469(), new class_243(x + 0.5, y, z + 0.5), 1.0D, 2_000L);
        p.method_14251(p.method_51469(), x + 0.5, y, z + 0.5, p.method_36454(), p.method_36455());
        reply(s, RpText.success("Téléporté au point le plus haut."));
        staffLog(s, "top");
        return 1;
    }

    private static int adminGameMode(class_2168 s, class_1934 mode) {
        class_3222 p = getPlayerOrNull(s);
        if (p == null) { reply(s, RpText.error("Commande réservée à un joueur.")); return 0; }
        // restoreDamageability runs right after the mode change, before the confirmation.
        p.method_7336(mode);
        fr.renrenix.rp.data.SurvivalStateManager.restoreDamageability(p);
        reply(s, RpText.success("Mode de jeu : " + mode.method_8381() + "."));
        staffLog(s, "gamemode " + mode.method_8381());
        return 1;
    }

    private static int adminHeal(class_2168 s, class_3222 target) {
        class_3222 p = target == null ? getPlayerOrNull(s) : target;
        if (p == null) { reply(s, RpText.error("Indiquez un joueur : /heal <joueur>.")); return 0; }
        p.method_6033(p.method_6063()); p.method_5646();
        reply(s, RpText.success(p.method_5477().getString() + " a été soigné."));
        staffLog(s, "heal " + p.method_5477().getString());
        return 1;
    }

    private static int adminFeed(class_2168 s, class_3222 target) {
        class_3222 p = target == null ? getPlayerOrNull(s) : target;
        if (p == null) { reply(s, RpText.error("Indiquez un joueur : /feed <joueur>.")); return 0; }
        // Sets food to 20 and saturation to 20.0F.
        p.method_7344().method_7580(20); p.method_7344().method_7581(20.0F);
        reply(s, RpText.success(p.method_5477().getString() + " n'a plus faim."));
        staffLog(s, "feed " + p.method_5477().getString());
        return 1;
    }

    private static int showStaffWhitelist(class_2168 source) {
        boolean enabled = StaffWhitelistManager.isEnabled(source.method_9211());
        List<String> players = StaffWhitelistManager.list(source.method_9211());
        reply(source, RpText.header("Whitelist Staff"));
        reply(source, RpText.info("Statut : " + (enabled ? "Activée" : "Désactivée") + "."));
        if (players.isEmpty()) {
            reply(source, RpText.info("Aucun joueur supplémentaire autorisé."));
        } else {
            for (String name : players) {
                reply(source, RpText.info("• " + name));
            }
        }
        // Never returns below 1, even with an empty list.
        return Math.max(1, players.size());
    }

    private static int setStaffWhitelist(class_2168 source, boolean enabled) {
        // The staff whitelist is stored first, so the canJoin checks in the kick pass already see
        // it enabled. Disabling it kicks nobody.
        StaffWhitelistManager.setEnabled(source.method_9211(), enabled);
        if (enabled) {
            source.method_9211().method_3760().method_14557(false);
        }
        int kicked = enabled ? disconnectUnauthorizedStaffWhitelist(source.method_9211()) : 0;
        reply(source, RpText.success("Whitelist Staff " + (enabled ? "activée" : "désactivée") + "."));
        if (kicked > 0) {
            reply(source, RpText.info(kicked + " joueur(s) non autorisé(s) expulsé(s)."));
        }
        staffLog(source, "whiteliststaff " + (enabled ? "on" : "off"));
        return 1;
    }

    private static int addStaffWhitelist(class_2168 source, String rawTarget) {
        String name = StaffWhitelistManager.add(source.method_9211(), rawTarget);
        if (name.isBlank()) {
            reply(source, RpText.error("Ajout refusé : la Whitelist Staff n'a pas pu être sauvegardée."));
            return 0;
        }
        reply(source, RpText.success(name + " est autorisé par la Whitelist Staff."));
        staffLog(source, "whiteliststaff add " + name);
        return 1;
    }

    private static int removeStaffWhitelist(class_2168 source, String rawTarget) {
        if (!StaffWhitelistManager.remove(source.method_9211(), rawTarget)) {
            reply(source, RpText.error("Ce joueur n'est pas dans la Whitelist Staff."));
            return 0;
        }
        class_3222 online = findOnlinePlayer(source.method_9211(), rawTarget);
        // A removed player is disconnected only if canJoin now refuses them. Staff, or anyone
        // online while the whitelist is off, stays connected.
        if (online != null && !StaffWhitelistManager.canJoin(online)) {
            online.field_13987.method_14367(class_2561.method_43470("Le serveur est actuellement réservé au staff et aux joueurs autorisés."));
        }
        reply(source, RpText.success(rawTarget + " retiré de la Whitelist Staff."));
        staffLog(source, "whiteliststaff remove " + rawTarget);
        return 1;
    }

    private static int disconnectUnauthorizedStaffWhitelist(MinecraftServer server) {
        int kicked = 0;
        // Loops over a copy so disconnecting players cannot disturb the iteration if the live list
        // changes.
        for (class_3222 player : new ArrayList<>(server.method_3760().method_14571())) {
            if (StaffWhitelistManager.canJoin(player)) {
                continue;
            }
            player.field_13987.method_14367(class_2561.method_43470("Le serveur est actuellement réservé au staff et aux joueurs autorisés."));
            kicked++;
        }
        return kicked;
    }

    private static int adminKick(class_2168 source, String playerName, String reason) {
        class_3222 target = findOnlinePlayer(source.method_9211(), playerName);
        if (target == null) {
            reply(source, RpText.error("Joueur introuvable ou hors ligne."));
            return 0;
        }
        // The reason is cut to 180 characters and used both as the disconnect text and in the log.
        String cleanReason = RpValidation.trim(reason, 180);
        target.field_13987.method_14367(class_2561.method_43470(cleanReason));
        reply(source, RpText.success(target.method_5477().getString() + " expulsé du serveur."));
        staffLog(source, "kick " + target.method_5477().getString() + " " + cleanReason);
        return 1;
    }

    private static int adminKickAll(class_2168 source, String requestedReason) {
        String reason = RpValidation.trim(requestedReason, 180);
        if (reason.isBlank()) {
            reason = "Expulsé par le staff Renrenix.";
        }
        // Only a player executor is spared, matched by UUID. From a non-player source every listed
        // player is disconnected.
        class_3222 executor = source.method_9228() instanceof class_3222 player ? player : null;
        // Works on a copy of the list taken before any disconnects.
        List<class_3222> targets = new ArrayList<>(source.method_9211().method_3760().method_14571());
        int count = 0;
        for (class_3222 target : targets) {
            if (executor != null && target.method_5667().equals(executor.method_5667())) {
                continue;
            }
            target.field_13987.method_14367(class_2561.method_43470(reason));
            count++;
        }
        // Returns 0 when no one other than the executor was online.
        if (count == 0) {
            reply(source, RpText.info("Aucun autre joueur connecté à expulser."));
            return 0;
        }
        reply(source, RpText.success(count + " joueur(s) expulsé(s) du serveur."));
        staffLog(source, "kickall " + count + " " + reason);
        return count;
    }

    private static int adminBan(class_2168 source, String name, String reason) {
        // The reason is capped at 180 characters, and that same trimmed text is stored, shown and
        // logged.
        String cleanReason = RpValidation.trim(reason, 180);
        // The until value 0L is what marks this ban as definitive, unlike the absolute expiry
        // timestamp that tempban stores.
        AdminRankManager.ban(source.method_9211(), name, actor(source), cleanReason, 0L);

        // The ban is stored first, so a player who is not online still gets it and only misses
        // this notice.
        class_3222 online = findOnlinePlayer(source.method_9211(), name);

        if (online != null) {
            online.field_13987.method_14367(
                    class_2561.method_43470("Vous êtes banni d'Renrenix.\n" +
                            "Durée : Définitif\n" +
                            "Raison : " + cleanReason)
            );
        }

        reply(source, RpText.success(name + " banni définitivement."));
        staffLog(source, "ban " + name + " " + cleanReason);
        return 1;
    }

    private static int adminTempBan(class_2168 source, String name, String durationText, String reason) {
        long duration = AdminRankManager.parseDurationMillis(durationText);

        // Unparseable or non-positive durations are rejected before anything is stored.
        if (duration <= 0L) {
            reply(source, RpText.error("Durée invalide. Exemples : 30m, 1h, 7j."));
            return 0;
        }

        String cleanReason = RpValidation.trim(reason, 180);
        // Expiry is an absolute wall-clock time, for example "1h" giving 3,600,000 ms added to the
        // current time.
        long until = System.currentTimeMillis() + duration;
        AdminRankManager.ban(source.method_9211(), name, actor(source), cleanReason, until);

        class_3222 online = findOnlinePlayer(source.method_9211(), name);

        if (online != null) {
            online.field_13987.method_14367(
                    class_2561.method_43470("Vous êtes temporairement banni d'Renrenix.\n" +
                            "Durée : " + AdminRankManager.formatDuration(duration) + "\n" +
                            "Raison : " + cleanReason)
            );
        }

        reply(source, RpText.success(name + " tempban pendant " + AdminRankManager.formatDuration(duration) + "."));
        // The staff log keeps the raw duration text as typed, not the formatted form.
        staffLog(source, "tempban " + name + " " + durationText + " " + cleanReason);
        return 1;
    }

    private static int adminUnban(class_2168 source, String name) {
        // Unban fails with 0 when no active ban exists.
        if (!AdminRankManager.unban(source.method_9211(), name)) {
            reply(source, RpText.error("Aucun ban actif pour ce joueur."));
            return 0;
        }

        reply(source, RpText.success(name + " débanni."));
        staffLog(source, "unban " + name);
        return 1;
    }

    private static void registerRevive(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("revive")
                .requires(src -> RenrenixPermissions.has(src, "revive"))
                .executes(ctx -> {
                    class_3222 player = getPlayerOrNull(ctx.getSource());

                    if (player == null) {
                        reply(ctx.getSource(), RpText.error("Indiquez un joueur : /revive <joueur>."));
                        return 0;
                    }

                    // With no argument, the sending player revives themselves as both actor and
                    // target.
                    return DeathManager.forceRevive(player, player) ? 1 : 0;
                })
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .executes(ctx -> {
                            class_3222 target = class_2186.method_9315(ctx, "joueur");
                            class_3222 actor = getPlayerOrNull(ctx.getSource());

                            // Console or non-player sources revive on behalf of the target itself
                            if (actor == null) {
                                actor = target;
                            }

                            return DeathManager.forceRevive(actor, target) ? 1 : 0;
                        }))
        );
    }

    /**
     * Registers four root commands. "sorts", "mana" and "maitrises" have no requirement, so any
     * command source can run them. Everything under "magie" is gated by the staff check.
     */
    private static void registerMagic(CommandDispatcher<class_2168> dispatcher) {
        // Lists the caller's spells. The text comes from MagicManager.spellList and is sent back
        // to the same source that ran the command.
        dispatcher.register(class_2170.method_9247("sorts")
                .executes(context -> {
                    // The player is taken from the command source, not from an argument, so a
                    // caller can only ever query their own data here.
                    class_3222 player = context.getSource().method_44023();
                    reply(context.getSource(), MagicManager.spellList(player));
                    // Always returns 1 to brigadier, whatever text MagicManager produced, so
                    // callers that read the result see success even when there is nothing to list.
                    return 1;
                }));

        // Shows the caller's own mana. It has no arguments and no permission requirement.
        dispatcher.register(class_2170.method_9247("mana")
                .executes(context -> {
                    // Same pattern as "sorts": the data shown belongs to whoever runs the command.
                    class_3222 player = context.getSource().method_44023();
                    reply(context.getSource(), MagicManager.manaText(player));
                    // Result is 1 regardless of the mana value shown.
                    return 1;
                }));

        // Shows the caller's own mastery text, built by MagicManager.masteryText.
        dispatcher.register(class_2170.method_9247("maitrises")
                .executes(context -> {
                    // The player comes from the source, as in the other self-service commands.
                    class_3222 player = context.getSource().method_44023();
                    reply(context.getSource(), MagicManager.masteryText(player));
                    // Result is 1 regardless of content.
                    return 1;
                }));

        dispatcher.register(class_2170.method_9247("magie")
                .requires(RenrenixPermissions::isStaff)
                .executes(context -> showMagicHelp(context.getSource()))
                .then(class_2170.method_9247("list")
                        .executes(context -> showMagicHelp(context.getSource())))
                .then(class_2170.method_9247("pnj")
                        .executes(context -> showMagicNpcHelp(context.getSource()))
                        .then(class_2170.method_9247("aide")
                                .executes(context -> showMagicNpcHelp(context.getSource())))
                        .then(class_2170.method_9247("creer")
                                .then(class_2170.method_9244("nom", StringArgumentType.greedyString())
                                        .executes(context -> createMagicMerchant(context.getSource(), StringArgumentType.getString(context, "nom")))))
                        .then(class_2170.method_9247("liste")
                                .executes(context -> listMagicMerchants(context.getSource())))
                        .then(class_2170.method_9247("info")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(MAGIC_NPC_ID_SUGGESTIONS)
                                        .executes(context -> showMagicMerchant(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))
                        .then(class_2170.method_9247("baton")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(MAGIC_NPC_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("element", StringArgumentType.word())
                                                .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                                .then(class_2170.method_9244("rang", StringArgumentType.word())
                                                        .suggests(MAGIC_TIER_SUGGESTIONS)
                                                        .then(class_2170.method_9244("piece", StringArgumentType.word())
                                                                .suggests(COIN_TYPE_SUGGESTIONS)
                                                                .then(class_2170.method_9244("prix", IntegerArgumentType.integer(1, 999_999))
                                                                        .executes(context -> addMagicWandOffer(
                                                                                context.getSource(),
                                                                                IntegerArgumentType.getInteger(context, "id"),
                                                                                StringArgumentType.getString(context, "element"),
                                                                                StringArgumentType.getString(context, "rang"),
                                                                                StringArgumentType.getString(context, "piece"),
                                                                                IntegerArgumentType.getInteger(context, "prix")))))))))
                        .then(class_2170.method_9247("sort")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(MAGIC_NPC_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("sort", StringArgumentType.word())
                                                .suggests(SPELL_SUGGESTIONS)
                                                .then(class_2170.method_9244("piece", StringArgumentType.word())
                                                        .suggests(COIN_TYPE_SUGGESTIONS)
                                                        .then(class_2170.method_9244("prix", IntegerArgumentType.integer(1, 999_999))
                                                                .executes(context -> addMagicSpellOffer(
                                                                        context.getSource(),
                                                                        IntegerArgumentType.getInteger(context, "id"),
                                                                        StringArgumentType.getString(context, "sort"),
                                                                        StringArgumentType.getString(context, "piece"),
                                                                        IntegerArgumentType.getInteger(context, "prix"))))))))
                        .then(class_2170.method_9247("cristal")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(MAGIC_NPC_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 64))
                                                .then(class_2170.method_9244("piece", StringArgumentType.word())
                                                        .suggests(COIN_TYPE_SUGGESTIONS)
                                                        .then(class_2170.method_9244("prix", IntegerArgumentType.integer(1, 999_999))
                                                                .executes(context -> addMagicComponentOffer(
                                                                        context.getSource(),
                                                                        IntegerArgumentType.getInteger(context, "id"),
                                                                        ModItems.CRISTAL_MANA,
                                                                        IntegerArgumentType.getInteger(context, "quantite"),
                                                                        StringArgumentType.getString(context, "piece"),
                                                                        IntegerArgumentType.getInteger(context, "prix"),
                                                                        "Cristal de mana")))))))
                        .then(class_2170.method_9247("tome")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(MAGIC_NPC_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 64))
                                                .then(class_2170.method_9244("piece", StringArgumentType.word())
                                                        .suggests(COIN_TYPE_SUGGESTIONS)
                                                        .then(class_2170.method_9244("prix", IntegerArgumentType.integer(1, 999_999))
                                                                .executes(context -> addMagicComponentOffer(
                                                                        context.getSource(),
                                                                        IntegerArgumentType.getInteger(context, "id"),
                                                                        ModItems.TOME_MAITRISE_MAGIQUE,
                                                                        IntegerArgumentType.getInteger(context, "quantite"),
                                                                        StringArgumentType.getString(context, "piece"),
                                                                        IntegerArgumentType.getInteger(context, "prix"),
                                                                        "Tome de maîtrise magique")))))))
                        .then(class_2170.method_9247("retirer")
                                .then(class_2170.method_9244("offre", IntegerArgumentType.integer(1))
                                        .suggests(NPC_TRADE_ID_SUGGESTIONS)
                                        .executes(context -> removeMagicMerchantOffer(context.getSource(), IntegerArgumentType.getInteger(context, "offre"))))))
                .then(class_2170.method_9247("profil")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> showMagicProfile(context.getSource(), class_2186.method_9315(context, "joueur")))))
                .then(class_2170.method_9247("givebaton")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> giveMagicWand(context.getSource(), class_2186.method_9315(context, "joueur")))))
                .then(class_2170.method_9247("setup")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("element", StringArgumentType.word())
                                        .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                                .suggests(MAGIC_TIER_SUGGESTIONS)
                                                .executes(context -> setupMage(
                                                        context.getSource(),
                                                        class_2186.method_9315(context, "joueur"),
                                                        StringArgumentType.getString(context, "element"),
                                                        StringArgumentType.getString(context, "rang")))))))
                .then(class_2170.method_9247("kit")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("element", StringArgumentType.word())
                                        .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                                .suggests(MAGIC_TIER_SUGGESTIONS)
                                                .executes(context -> giveMagicKit(
                                                        context.getSource(),
                                                        class_2186.method_9315(context, "joueur"),
                                                        StringArgumentType.getString(context, "element"),
                                                        StringArgumentType.getString(context, "rang")))))))
                .then(class_2170.method_9247("givesort")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("sort", StringArgumentType.word())
                                        .suggests(SPELL_SUGGESTIONS)
                                        .executes(context -> giveSpellBook(context.getSource(), class_2186.method_9315(context, "joueur"), StringArgumentType.getString(context, "sort"))))))
                .then(class_2170.method_9247("giveall")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("rang", StringArgumentType.word())
                                        .suggests(MAGIC_TIER_SUGGESTIONS)
                                        .executes(context -> giveAllSpellBooks(context.getSource(), class_2186.method_9315(context, "joueur"), StringArgumentType.getString(context, "rang"))))))
                .then(class_2170.method_9247("giveelement")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("element", StringArgumentType.word())
                                        .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                                .suggests(MAGIC_TIER_SUGGESTIONS)
                                                .executes(context -> giveElementSpellBooks(
                                                        context.getSource(),
                                                        class_2186.method_9315(context, "joueur"),
                                                        StringArgumentType.getString(context, "element"),
                                                        StringArgumentType.getString(context, "rang")))))))
                .then(class_2170.method_9247("giverang")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("rang", StringArgumentType.word())
                                        .suggests(MAGIC_TIER_SUGGESTIONS)
                                        .executes(context -> giveUpToSpellBooks(context.getSource(), class_2186.method_9315(context, "joueur"), StringArgumentType.getString(context, "rang"))))))
                .then(class_2170.method_9247("giveecole")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("element", StringArgumentType.word())
                                        .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                                .suggests(MAGIC_TIER_SUGGESTIONS)
                                                .executes(context -> giveElementUpToSpellBooks(
                                                        context.getSource(),
                                                        class_2186.method_9315(context, "joueur"),
                                                        StringArgumentType.getString(context, "element"),
                                                        StringArgumentType.getString(context, "rang")))))))
                .then(class_2170.method_9247("randomsort")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("element", StringArgumentType.word())
                                        .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                                .suggests(MAGIC_TIER_SUGGESTIONS)
                                                .executes(context -> giveRandomSpellBook(
                                                        context.getSource(),
                                                        class_2186.method_9315(context, "joueur"),
                                                        StringArgumentType.getString(context, "element"),
                                                        StringArgumentType.getString(context, "rang")))))))
                .then(class_2170.method_9247("catalogue")
                        .then(class_2170.method_9244("element", StringArgumentType.word())
                                .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                .then(class_2170.method_9244("rang", StringArgumentType.word())
                                        .suggests(MAGIC_TIER_SUGGESTIONS)
                                        .executes(context -> showSpellCatalogue(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "element"),
                                                StringArgumentType.getString(context, "rang"))))))
                .then(class_2170.method_9247("info")
                        .then(class_2170.method_9244("sort", StringArgumentType.word())
                                .suggests(SPELL_SUGGESTIONS)
                                .executes(context -> showSpellInfo(context.getSource(), StringArgumentType.getString(context, "sort")))))
                .then(class_2170.method_9247("learn")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("sort", StringArgumentType.word())
                                        .suggests(SPELL_SUGGESTIONS)
                                        .executes(context -> learnSpell(context.getSource(), class_2186.method_9315(context, "joueur"), StringArgumentType.getString(context, "sort"))))))
                .then(class_2170.method_9247("learnall")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("rang", StringArgumentType.word())
                                        .suggests(MAGIC_TIER_SUGGESTIONS)
                                        .executes(context -> learnAllSpells(context.getSource(), class_2186.method_9315(context, "joueur"), StringArgumentType.getString(context, "rang"))))))
                .then(class_2170.method_9247("learnelement")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("element", StringArgumentType.word())
                                        .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                                .suggests(MAGIC_TIER_SUGGESTIONS)
                                                .executes(context -> learnElementSpells(
                                                        context.getSource(),
                                                        class_2186.method_9315(context, "joueur"),
                                                        StringArgumentType.getString(context, "element"),
                                                        StringArgumentType.getString(context, "rang")))))))
                .then(class_2170.method_9247("learnrang")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("rang", StringArgumentType.word())
                                        .suggests(MAGIC_TIER_SUGGESTIONS)
                                        .executes(context -> learnUpToSpells(context.getSource(), class_2186.method_9315(context, "joueur"), StringArgumentType.getString(context, "rang"))))))
                .then(class_2170.method_9247("learnecole")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("element", StringArgumentType.word())
                                        .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                                .suggests(MAGIC_TIER_SUGGESTIONS)
                                                .executes(context -> learnElementUpToSpells(
                                                        context.getSource(),
                                                        class_2186.method_9315(context, "joueur"),
                                                        StringArgumentType.getString(context, "element"),
                                                        StringArgumentType.getString(context, "rang")))))))
                .then(class_2170.method_9247("removesort")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("sort", StringArgumentType.word())
                                        .suggests(SPELL_SUGGESTIONS)
                                        .executes(context -> removeSpell(context.getSource(), class_2186.method_9315(context, "joueur"), StringArgumentType.getString(context, "sort"))))))
                .then(class_2170.method_9247("clearsorts")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> clearSpells(context.getSource(), class_2186.method_9315(context, "joueur")))))
                .then(MagicWandSlotCommands.branch())
                .then(class_2170.method_9247("bindbest")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("element", StringArgumentType.word())
                                        .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                                .suggests(MAGIC_TIER_SUGGESTIONS)
                                                .executes(context -> bindBestMagicSpells(
                                                        context.getSource(),
                                                        class_2186.method_9315(context, "joueur"),
                                                        StringArgumentType.getString(context, "element"),
                                                        StringArgumentType.getString(context, "rang")))))))
                .then(class_2170.method_9247("upgrade")
                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                .suggests(MAGIC_TIER_SUGGESTIONS)
                                .executes(context -> upgradeHeldWand(context.getSource(), StringArgumentType.getString(context, "rang")))))
                .then(class_2170.method_9247("element")
                        .then(class_2170.method_9244("element", StringArgumentType.word())
                                .suggests(MAGIC_ELEMENT_SUGGESTIONS)
                                .executes(context -> setHeldWandElement(context.getSource(), StringArgumentType.getString(context, "element")))))
                .then(class_2170.method_9247("recharge")
                        .then(class_2170.method_9244("montant", IntegerArgumentType.integer(1, 1_000))
                                .executes(context -> rechargeHeldWand(context.getSource(), IntegerArgumentType.getInteger(context, "montant")))))
                .then(class_2170.method_9247("refill")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> refillMana(context.getSource(), class_2186.method_9315(context, "joueur")))))
                .then(class_2170.method_9247("setcharge")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("montant", IntegerArgumentType.integer(0, 100))
                                        .executes(context -> setMagicCharge(
                                                context.getSource(),
                                                class_2186.method_9315(context, "joueur"),
                                                IntegerArgumentType.getInteger(context, "montant"))))))
                .then(class_2170.method_9247("rechargejoueur")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("montant", IntegerArgumentType.integer(1, 5_000))
                                        .executes(context -> rechargePlayerHeldWand(
                                                context.getSource(),
                                                class_2186.method_9315(context, "joueur"),
                                                IntegerArgumentType.getInteger(context, "montant"))))))
                .then(class_2170.method_9247("givecristal")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 64))
                                        .executes(context -> giveManaCrystals(context.getSource(), class_2186.method_9315(context, "joueur"), IntegerArgumentType.getInteger(context, "quantite"))))))
                .then(class_2170.method_9247("givetome")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 64))
                                        .executes(context -> giveMagicMasteryTomes(context.getSource(), class_2186.method_9315(context, "joueur"), IntegerArgumentType.getInteger(context, "quantite"))))))
                .then(class_2170.method_9247("progress")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("montant", IntegerArgumentType.integer(1, 5_000))
                                        .executes(context -> addMagicWandProgress(context.getSource(), class_2186.method_9315(context, "joueur"), IntegerArgumentType.getInteger(context, "montant"))))))
                .then(class_2170.method_9247("resetbaton")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> resetHeldMagicWand(context.getSource(), class_2186.method_9315(context, "joueur")))))
                .then(class_2170.method_9247("resetprofil")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> resetMagicProfile(context.getSource(), class_2186.method_9315(context, "joueur")))))
                .then(class_2170.method_9247("resetcooldown")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> resetMagicCooldowns(context.getSource(), class_2186.method_9315(context, "joueur"))))));
    }

    private static int showMagicHelp(class_2168 src) {
        reply(src, RpText.header("Magie Renrenix"));
        reply(src, RpText.info("Joueurs : /sorts, /mana et /maitrises."));
        reply(src, RpText.info("Catalogue : /magie catalogue <élément> <rang> et /magie info <sort>."));
        reply(src, RpText.info("Préparation : /magie setup <joueur> <élément> <rang> ou /magie kit <joueur> <élément> <rang>."));
        reply(src, RpText.info("Grimoire de consultation : /magie give <joueur> <sort> (alias : /magie grimoire)."));
        reply(src, RpText.info("Gestion : /magie givebaton, givesort, removesort, setslot, progress et resetprofil."));
        reply(src, RpText.info("Échoppes : /magie pnj — créer et configurer les marchands de magie."));
        reply(src, RpText.info("La Table Magique permet de lier, infuser et améliorer un bâton sans commande."));
        return 1;
    }

    private static int showMagicNpcHelp(class_2168 src) {
        reply(src, RpText.header("PNJ Marchand de Magie"));
        reply(src, RpText.info("/magie pnj creer <nom> — créer le PNJ à votre position."));
        reply(src, RpText.info("/magie pnj liste | info <id> — consulter les marchands et leurs offres."));
        reply(src, RpText.info("/magie pnj baton <id> <élément> <rang> <or|argent> <prix>."));
        reply(src, RpText.info("/magie pnj sort <id> <sort> <or|argent> <prix>."));
        reply(src, RpText.info("/magie pnj cristal <id> <quantité> <or|argent> <prix>."));
        reply(src, RpText.info("/magie pnj tome <id> <quantité> <or|argent> <prix>."));
        reply(src, RpText.info("/magie pnj retirer <offre> — supprimer une offre de cette échoppe."));
        reply(src, RpText.info("Apparence : utilisez ensuite /pnj skin, /pnj model et /pnj pose si nécessaire."));
        return 1;
    }

    private static int createMagicMerchant(class_2168 src, String rawName) {
        if (!npcModuleEnabled(src) || !moneyModuleEnabled(src)) return 0;
        String name = RpValidation.trim(rawName, 48);
        if (!RpValidation.isCleanText(name, 48)) {
            reply(src, RpText.error("Nom de PNJ invalide ou trop long."));
            return 0;
        }
        // A null result means the NPC registry could not be saved, and nothing further is
        // configured.
        NpcManager.Npc npc = NpcManager.create(src.method_9225(), src.method_9222(), "magie", name);
        if (npc == null) {
            reply(src, RpText.error("Creation annulee : le registre des PNJ n'a pas pu etre sauvegarde."));
            return 0;
        }
        NpcManager.setPose(src.method_9211(), npc.id, "marchand");
        NpcManager.setDialogue(src.method_9211(), npc.id, "Bienvenue dans mon échoppe de magie.|Je propose des bâtons, des grimoires et des composants magiques.");
        reply(src, RpText.success("Marchand de magie créé : #" + npc.id + " " + npc.name + "."));
        reply(src, RpText.info("Ajoutez maintenant ses offres avec /magie pnj baton, sort, cristal ou tome."));
        staffLog(src, "magie pnj creer #" + npc.id + " " + npc.name);
        // The command result is the new NPC id, and 0 marks failure.
        return npc.id;
    }

    private static int listMagicMerchants(class_2168 src) {
        if (!npcModuleEnabled(src)) return 0;
        // Only NPCs with role "magie" are listed; merchants of other roles are hidden here.
        List<NpcManager.Npc> merchants = NpcManager.list(src.method_9211()).stream().filter(npc -> "magie".equals(npc.role)).toList();
        reply(src, RpText.header("Marchands de Magie"));
        if (merchants.isEmpty()) {
            reply(src, RpText.info("Aucun marchand de magie. Utilisez /magie pnj creer <nom>."));
            return 1;
        }
        for (NpcManager.Npc npc : merchants) {
            int offers = NpcTradeManager.list(src.method_9211(), npc.id).size();
            reply(src, RpText.info("#" + npc.id + " " + npc.name + " — " + offers + " offre(s) — " + npc.world + " " + Math.round(npc.x) + " " + Math.round(npc.y) + " " + Math.round(npc.z)));
        }
        // The result is the merchant count. An empty list still returns 1, because the command did
        // succeed.
        return merchants.size();
    }

    private static int showMagicMerchant(class_2168 src, int npcId) {
        NpcManager.Npc npc = requireMagicMerchant(src, npcId);
        if (npc == null) return 0;
        reply(src, RpText.header("Échoppe de Magie — " + npc.name));
        reply(src, RpText.field("PNJ", "#" + npc.id + " — " + npc.world + " " + Math.round(npc.x) + " " + Math.round(npc.y) + " " + Math.round(npc.z)));
        List<NpcTradeManager.TradeOffer> offers = NpcTradeManager.listAll(src.method_9211(), npc.id);
        if (offers.isEmpty()) {
            reply(src, RpText.info("Aucune offre configurée."));
            return 1;
        }
        for (NpcTradeManager.TradeOffer offer : offers) {
            reply(src, RpText.coin(offer.format()));
        }
        return offers.size();
    }

    private static int addMagicWandOffer(class_2168 src, int npcId, String rawElement, String rawTier, String rawCoinType, int rawPrice) {
        NpcManager.Npc npc = requireMagicMerchant(src, npcId);
        // Only the coin type is checked here; the price is passed on as given.
        if (npc == null || !validMagicPrice(src, rawCoinType)) return 0;
        // Locale.ROOT keeps lower-casing independent of the server locale, so ids match in every
        // language setting.
        String elementId = rawElement.toLowerCase(java.util.Locale.ROOT);
        String tierId = rawTier.toLowerCase(java.util.Locale.ROOT);
        // Ids are checked against the known sets first, so an unknown value gets a message instead
        // of reaching byId.
        if (!MagicElement.IDS.contains(elementId) || !MagicTier.IDS.contains(tierId)) {
            reply(src, RpText.error("Élément ou rang magique invalide."));
            return 0;
        }
        MagicElement element = MagicElement.byId(elementId);
        MagicTier tier = MagicTier.byId(tierId);
        class_1799 wand = new class_1799(ModItems.BATON_RENRENIX);
        MagicWandItem.normalize(wand);
        MagicWandItem.setTier(wand, tier);
        MagicWandItem.setElement(wand, element);
        // The wand is sold fully charged for its tier, so mana is set after the tier.
        MagicWandItem.setMana(wand, tier.maxMana());
        String label = "Bâton " + element.displayName() + " — " + tier.displayName();
        NpcTradeManager.TradeOffer offer = NpcTradeManager.createSellOffer(src.method_9211(), npc.id, wand, 1, rawCoinType, rawPrice, label);
        return confirmMagicOffer(src, npc, offer);
    }

    private static int addMagicSpellOffer(class_2168 src, int npcId, String spellId, String rawCoinType, int rawPrice) {
        NpcManager.Npc npc = requireMagicMerchant(src, npcId);
        if (npc == null || !validMagicPrice(src, rawCoinType)) return 0;
        MagicSpell spell = MagicSpells.get(spellId);
        if (spell == null) {
            reply(src, RpText.error("Sort magique introuvable."));
            return 0;
        }
        String label = "Grimoire — " + spell.displayName() + " (" + spell.tier().displayName() + ")";
        NpcTradeManager.TradeOffer offer = NpcTradeManager.createSellOffer(src.method_9211(), npc.id, SpellBookItem.create(spell.id()), 1, rawCoinType, rawPrice, label);
        return confirmMagicOffer(src, npc, offer);
    }

    private static int addMagicComponentOffer(class_2168 src, int npcId, class_1792 item, int amount, String rawCoinType, int rawPrice, String label) {
        NpcManager.Npc npc = requireMagicMerchant(src, npcId);
        if (npc == null || !validMagicPrice(src, rawCoinType)) return 0;
        // The stack size and the offer quantity both use the same amount, so they stay equal.
        class_1799 stack = new class_1799(item, amount);
        NpcTradeManager.TradeOffer offer = NpcTradeManager.createSellOffer(src.method_9211(), npc.id, stack, amount, rawCoinType, rawPrice, label);
        return confirmMagicOffer(src, npc, offer);
    }

    private static int confirmMagicOffer(class_2168 src, NpcManager.Npc npc, NpcTradeManager.TradeOffer offer) {
        reply(src, RpText.success("Offre magique ajoutée chez " + npc.name + " : " + offer.format()));
        staffLog(src, "magie pnj offre #" + offer.id + " npc=#" + npc.id);
        // The offer id becomes the command result.
        return offer.id;
    }

    private static int removeMagicMerchantOffer(class_2168 src, int offerId) {
        NpcTradeManager.TradeOffer offer = NpcTradeManager.get(src.method_9211(), offerId);
        if (offer == null) {
            reply(src, RpText.error("Offre magique introuvable."));
            return 0;
        }
        NpcManager.Npc npc = NpcManager.get(src.method_9211(), offer.npcId);
        // This refuses offers whose NPC is gone or is not a magic merchant, so this command cannot
        // delete other shops' offers.
        if (npc == null || !"magie".equals(npc.role)) {
            reply(src, RpText.error("Cette offre n'appartient pas à un marchand de magie."));
            return 0;
        }
        if (!NpcTradeManager.delete(src.method_9211(), offerId)) {
            reply(src, RpText.error("Impossible de supprimer cette offre."));
            return 0;
        }
        reply(src, RpText.success("Offre magique supprimée : #" + offerId + "."));
        staffLog(src, "magie pnj retirer #" + offerId + " npc=#" + npc.id);
        return 1;
    }

    private static NpcManager.Npc requireMagicMerchant(class_2168 src, int npcId) {
        // Both the NPC and money modules must be on, so even viewing a merchant's offers needs the
        // money module.
        if (!npcModuleEnabled(src) || !moneyModuleEnabled(src)) return null;
        NpcManager.Npc npc = NpcManager.get(src.method_9211(), npcId);
        if (npc == null) {
            reply(src, RpText.error("PNJ introuvable."));
            return null;
        }
        if (!"magie".equals(npc.role)) {
            reply(src, RpText.error("Le PNJ #" + npcId + " n'est pas un marchand de magie."));
            return null;
        }
        return npc;
    }

    private static boolean validMagicPrice(class_2168 src, String rawCoinType) {
        if (MoneyManager.isValidCoinType(rawCoinType)) return true;
        reply(src, RpText.error("Monnaie invalide. Utilisez or ou argent."));
        return false;
    }

    private static int showMagicProfile(class_2168 src, class_3222 target) {
        class_1799 wand = MagicManager.heldWand(target);
        reply(src, RpText.header("Profil Magique"));
        reply(src, RpText.field("Joueur", target.method_5477().getString()));
        reply(src, RpText.field("Charge arcanique", MagicManager.mana(target) + "/" + MagicManager.maximumFocus(target)));
        reply(src, RpText.field("Sorts appris", String.valueOf(MagicManager.get(target).learnedSpells.size())));
        reply(src, RpText.field("Sorts lancés", String.valueOf(MagicManager.get(target).totalCasts)));
        // An empty stack means no wand is held; only the player-wide stats above are shown.
        if (wand.method_7960()) {
            reply(src, RpText.info("Aucun Bâton d'Renrenix tenu."));
            return 1;
        }
        MagicWandItem.normalize(wand);
        MagicTier tier = MagicWandItem.getTier(wand);
        reply(src, RpText.field("Bâton", tier.displayName() + " - " + MagicWandItem.getElement(wand).displayName() + " - " + MagicWandItem.getMana(wand) + "/" + tier.maxMana() + " points de charge"));
        // Slots are shown 1-based, and an unbound or unknown spell shows as "Vide".
        for (int i = 0; i < tier.spellSlots(); i++) {
            MagicSpell spell = MagicSpells.get(MagicWandItem.getSpell(wand, i));
            reply(src, RpText.info("Slot " + (i + 1) + " : " + (spell == null ? "Vide" : spell.displayName())));
        }
        return 1;
    }

    private static int showSpellInfo(class_2168 src, String spellId) {
        // A null result covers both an unknown id and a spell the configuration does not provide.
        MagicSpell spell = ContentCatalogManager.configuredSpell(src.method_9211(), MagicSpells.get(spellId));
        if (spell == null) {
            reply(src, RpText.error("Sort introuvable : " + spellId + "."));
            return 0;
        }
        reply(src, RpText.header("Sort Magique"));
        reply(src, RpText.field("Nom", spell.displayName()));
        reply(src, RpText.field("Élément", spell.element().displayName()));
        reply(src, RpText.field("Rang", spell.tier().displayName()));
        reply(src, RpText.field("Type", spell.type().displayName()));
        reply(src, RpText.field("Coût en charge", String.valueOf(spell.manaCost())));
        // A range of zero or less is shown as a personal spell, with no block count.
        reply(src, RpText.field("Portée", spell.range() <= 0 ? "Personnel" : spell.range() + " blocs"));
        // Minecraft runs 20 ticks per second, so 30 cast ticks show as "1,5 seconde(s)";
        // Locale.FRANCE gives the comma decimal separator.
        reply(src, RpText.field("Incantation", String.format(java.util.Locale.FRANCE, "%.1f seconde(s)", MagicCastTimingPolicy.castTimeTicks(spell.tier()) / 20.0D)));
        // Ticks to whole seconds, rounded up.
        reply(src, RpText.field("Récupération", ((MagicCastTimingPolicy.effectiveBaseCooldownTicks(spell) + 19) / 20) + " secondes"));
        return 1;
    }

    private static int giveMagicWand(class_2168 src, class_3222 target) {
        class_1799 wand = new class_1799(ModItems.BATON_RENRENIX);
        MagicWandItem.normalize(wand);
        giveOrDrop(target, wand);
        reply(src, RpText.success("Bâton d'Renrenix donné à " + target.method_5477().getString() + "."));
        return 1;
    }

    private static int setupMage(class_2168 src, class_3222 target, String element, String tier) {
        // The Ether check runs before anything is learned or given, so a refusal leaves the player
        // unchanged.
        if (MagicElement.byId(element) == MagicElement.ETHER && !MagicManager.get(target).etherUnlocked) {
            reply(src, RpText.error("Accordez d’abord l’autorisation avec /magie ether <joueur> autoriser."));
            return 0;
        }
        MagicElement magicElement = MagicElement.byId(element).canonical();
        MagicTier magicTier = MagicTier.byId(tier).canonical();
        // Every spell of the element up to the requested rank is kept. All of them are learned,
        // but only as many as the tier has slots get bound.
        List<MagicSpell> spells = MagicSpells.all().stream().filter(spell -> spell.element() == magicElement && spell.tier().progressionRank() <= magicTier.progressionRank()).toList();
        if (spells.isEmpty()) {
            reply(src, RpText.error("Aucun sort trouvé pour cette configuration magique."));
            return 0;
        }
        class_1799 wand = new class_1799(ModItems.BATON_RENRENIX);
        MagicWandItem.normalize(wand);
        MagicWandItem.setTier(wand, magicTier);
        MagicWandItem.setElement(wand, magicElement);
        MagicWandItem.setMana(wand, magicTier.maxMana());
        int learned = 0;
        for (MagicSpell spell : spells) {
            // Only spells the player did not already know are counted; the player's message
            // reports this count.
            if (MagicManager.learn(target, spell.id())) learned++;
        }
        int slots = Math.min(magicTier.spellSlots(), spells.size());
        // Here the list is in catalogue order and is not sorted, so the last `slots` spells are
        // bound. With 5 spells and 3 slots, from = 2 and indices 2, 3 and 4 fill slots 0 to 2.
        int from = Math.max(0, spells.size() - slots);
        for (int i = 0; i < slots; i++) MagicWandItem.setSpell(wand, i, spells.get(from + i).id());
        giveOrDrop(target, wand);
        MagicManager.refillMana(target);
        MagicManager.clearCooldowns(target);
        reply(src, RpText.success("Mage prêt : " + target.method_5477().getString() + " - " + magicElement.displayName() + " " + magicTier.displayName() + " (" + slots + " sort(s) liés)."));
        target.method_7353(RpText.info("Configuration magique reçue : " + magicElement.displayName() + " " + magicTier.displayName() + ", " + learned + " nouveau(x) sort(s) appris."), false);
        return 1;
    }

    private static int giveMagicKit(class_2168 src, class_3222 target, String element, String tier) {
        // If setup fails, it returns 0 and no crystals or tomes are handed out.
        int prepared = setupMage(src, target, element, tier);
        if (prepared == 0) return 0;
        giveManaCrystals(src, target, 16);
        giveMagicMasteryTomes(src, target, 4);
        reply(src, RpText.success("Kit magique complet remis à " + target.method_5477().getString() + "."));
        target.method_7353(RpText.info("Kit magique reçu : bâton configuré, sorts appris et cristaux de mana."), false);
        return 1;
    }

    private static int bindBestMagicSpells(class_2168 src, class_3222 target, String element, String tier) {
        if (MagicElement.byId(element) == MagicElement.ETHER && !MagicManager.get(target).etherUnlocked) {
            reply(src, RpText.error("Accès à l’Éther non autorisé pour ce personnage."));
            return 0;
        }
        MagicElement magicElement = MagicElement.byId(element).canonical();
        MagicTier magicTier = MagicTier.byId(tier).canonical();
        List<MagicSpell> spells = MagicSpells.all().stream()
                .filter(spell -> spell.element() == magicElement && magicTier.canCast(spell.tier()))
                .sorted((left, right) -> {
                    int tierCompare = Integer.compare(left.tier().progressionRank(), right.tier().progressionRank());
                    if (tierCompare != 0) return tierCompare;
                    int costCompare = Integer.compare(left.manaCost(), right.manaCost());
                    if (costCompare != 0) return costCompare;
                    return left.id().compareTo(right.id());
                })
                .toList();
        if (spells.isEmpty()) {
            reply(src, RpText.error("Aucun sort trouvé pour cette école magique."));
            return 0;
        }

        class_1799 wand = MagicManager.heldWand(target);
        // A new wand is given once prepared: the inventory keeps a copy of what it is given.
        boolean newWand = wand.method_7960();
        if (newWand) wand = new class_1799(ModItems.BATON_RENRENIX);
        MagicWandItem.normalize(wand);
        MagicWandItem.setTier(wand, magicTier);
        MagicWandItem.setElement(wand, magicElement);
        MagicWandItem.setMana(wand, magicTier.maxMana());
        // Clear the selected slot and every bound spell before rebinding.
        wand.method_7983("SelectedSpellSlot");
        // Six keys, Spell0 to Spell5, are cleared. This matches the cap of 6 below, so no binding
        // from a higher-slot wand survives a rebind to fewer slots.
        for (int i = 0; i < 6; i++) wand.method_7983("Spell" + i);
        for (MagicSpell spell : spells) MagicManager.learn(target, spell.id());
        // The slot count is capped by the tier, by the six cleared keys and by how many spells
        // exist.
        int slots = Math.min(magicTier.spellSlots(), Math.min(6, spells.size()));
        // The last entries of the sorted list are bound, which are the highest-rank and costliest
        // spells. With 8 spells and 4 slots, first = 4 and indices 4 to 7 are bound.
        int first = Math.max(0, spells.size() - slots);
        for (int i = 0; i < slots; i++) {
            MagicWandItem.setSpell(wand, i, spells.get(first + i).id());
        }
        if (newWand) giveOrDrop(target, wand);
        MagicManager.refillMana(target);
        MagicManager.clearCooldowns(target);
        // The held wand was edited in place, so both the inventory handler and the open handler
        // are refreshed to push the new bindings to the client.
        target.field_7498.method_7623();
        target.field_7512.method_7623();
        reply(src, RpText.success("Bâton préparé : " + target.method_5477().getString() + " - " + magicElement.displayName() + " " + magicTier.displayName() + " (" + slots + " sort(s) puissants liés)."));
        target.method_7353(RpText.info("Votre bâton a été préparé avec les meilleurs sorts " + magicElement.displayName() + " " + magicTier.displayName() + "."), false);
        return 1;
    }

    private static int giveSpellBook(class_2168 src, class_3222 target, String spellId) {
        MagicSpell spell = MagicSpells.get(spellId);
        // The spell != null guard lets the Ether refusal come before the unknown-spell message
        // without dereferencing null.
        if (spell != null && spell.element() == MagicElement.ETHER && !MagicManager.get(target).etherUnlocked) {
            reply(src, RpText.error("Ce personnage doit d’abord recevoir l’autorisation d’Éther."));
            return 0;
        }
        if (spell == null) {
            reply(src, RpText.error("Sort inconnu."));
            return 0;
        }
        giveOrDrop(target, SpellBookItem.create(spell.id()));
        reply(src, RpText.success("Grimoire donné : " + spell.displayName() + " à " + target.method_5477().getString() + "."));
        return 1;
    }

    private static int giveAllSpellBooks(class_2168 src, class_3222 target, String rawTier) {
        MagicTier tier = MagicTier.byId(rawTier).canonical();
        List<MagicSpell> spells = MagicSpells.all().stream()
                .filter(spell -> spell.tier() == tier)
                .toList();
        return giveSpellBooks(src, target, spells, "rang " + tier.displayName());
    }

    private static int giveElementSpellBooks(class_2168 src, class_3222 target, String rawElement, String rawTier) {
        MagicElement element = MagicElement.byId(rawElement).canonical();
        MagicTier tier = MagicTier.byId(rawTier).canonical();
        return giveSpellBooks(src, target, spellsFor(element.name(), tier.id()), element.displayName() + " " + tier.displayName());
    }

    private static int giveUpToSpellBooks(class_2168 src, class_3222 target, String rawTier) {
        MagicTier tier = MagicTier.byId(rawTier).canonical();
        return giveSpellBooks(src, target, spellsUpTo(tier), "jusqu'au rang " + tier.displayName());
    }

    private static int giveElementUpToSpellBooks(class_2168 src, class_3222 target, String rawElement, String rawTier) {
        MagicElement element = MagicElement.byId(rawElement).canonical();
        MagicTier tier = MagicTier.byId(rawTier).canonical();
        return giveSpellBooks(src, target, spellsForUpTo(element, tier), element.displayName() + " jusqu'au rang " + tier.displayName());
    }

    private static int giveSpellBooks(class_2168 src, class_3222 target, List<MagicSpell> spells, String label) {
        // Ether spells are left out silently unless the target is unlocked. If only Ether spells
        // matched, the empty-list error below is shown.
        spells = spells.stream().filter(spell -> spell.element() != MagicElement.ETHER || MagicManager.get(target).etherUnlocked).toList();
        if (spells.isEmpty()) {
            reply(src, RpText.error("Aucun sort trouvé pour " + label + "."));
            return 0;
        }
        // One book is given per spell, with no check for books the player already holds.
        for (MagicSpell spell : spells) giveOrDrop(target, SpellBookItem.create(spell.id()));
        reply(src, RpText.success("Grimoires donnés à " + target.method_5477().getString() + " : " + spells.size() + " (" + label + ")."));
        target.method_7353(RpText.info("Vous avez reçu " + spells.size() + " grimoire(s) de magie : " + label + "."), false);
        return 1;
    }

    private static int giveRandomSpellBook(class_2168 source, class_3222 target, String elementId, String tierId) {
        List<MagicSpell> spells = spellsFor(elementId, tierId).stream()
                .filter(spell -> spell.element() != MagicElement.ETHER || MagicManager.get(target).etherUnlocked)
                .toList();
        if (spells.isEmpty()) {
            reply(source, RpText.error("Aucun sort trouvé pour cette école magique."));
            return 0;
        }
        // nextInt needs a positive bound, and the empty check above guarantees one.
        MagicSpell spell = spells.get(RANDOM.nextInt(spells.size()));
        giveOrDrop(target, SpellBookItem.create(spell.id()));
        reply(source, RpText.success("Grimoire aléatoire donné : " + spell.displayName()
                + " à " + target.method_5477().getString() + "."));
        return 1;
    }

    private static int showSpellCatalogue(class_2168 source, String elementId, String tierId) {
        List<MagicSpell> spells = spellsFor(elementId, tierId);
        // There is no Ether filter here, so the catalogue lists every spell of the school. An
        // empty school is reported as info and returns 1.
        MagicElement element = MagicElement.byId(elementId).canonical();
        MagicTier tier = MagicTier.byId(tierId).canonical();
        reply(source, RpText.header("Catalogue " + element.displayName() + " - " + tier.displayName()));
        if (spells.isEmpty()) {
            reply(source, RpText.info("Aucun sort dans cette école."));
            return 1;
        }
        for (MagicSpell spell : spells) {
            reply(source, RpText.readable("- " + spell.id() + " : " + spell.displayName(), spell.element().color()));
        }
        return 1;
    }

    private static List<MagicSpell> spellsFor(String elementId, String tierId) {
        MagicElement element = MagicElement.byId(elementId).canonical();
        MagicTier tier = MagicTier.byId(tierId).canonical();
        // Element and tier must match exactly, so lower tiers are not included, unlike in
        // spellsUpTo.
        return MagicSpells.all().stream()
                .filter(spell -> spell.element() == element && spell.tier() == tier)
                .toList();
    }

    private static List<MagicSpell> spellsUpTo(MagicTier tier) {
        return MagicSpells.all().stream()
                .filter(spell -> tier.canCast(spell.tier()))
                .toList();
    }

    private static List<MagicSpell> spellsForUpTo(MagicElement element, MagicTier tier) {
        return MagicSpells.all().stream()
                .filter(spell -> spell.element() == element && tier.canCast(spell.tier()))
                .toList();
    }

    private static int learnSpell(class_2168 source, class_3222 target, String spellId) {
        MagicSpell spell = MagicSpells.get(spellId);
        // Ether spells need a separate unlock on the target. This check runs before the null
        // check, so it also guards against null itself; an unknown id falls through to "Sort
        // inconnu." below.
        if (spell != null && spell.element() == MagicElement.ETHER
                && !MagicManager.get(target).etherUnlocked) {
            reply(source, RpText.error(
                    "Apprentissage refusé : l’autorisation d’Éther doit être accordée séparément."));
            return 0;
        }
        if (spell == null) {
            reply(source, RpText.error("Sort inconnu."));
            return 0;
        }

        boolean learned = MagicManager.learn(target, spell.id());
        // learn returns false both when the spell was already known and when it could not be
        // recorded. hasLearned tells the two apart, so an already known spell still counts as
        // success and returns 1.
        if (!learned && !MagicManager.get(target).hasLearned(spell.id())) {
            reply(source, RpText.error("L’apprentissage n’a pas pu être enregistré."));
            return 0;
        }

        reply(source, RpText.success((learned ? "Sort appris : " : "Sort déjà appris : ")
                + spell.displayName() + " pour "
                + target.method_5477().getString() + "."));
        if (learned) {
            target.method_7353(RpText.info("Sort appris : " + spell.displayName() + "."), false);
        }
        return 1;
    }

    private static int learnAllSpells(class_2168 source, class_3222 target, String tierId) {
        MagicTier tier = MagicTier.byId(tierId).canonical();
        List<MagicSpell> spells = MagicSpells.all().stream()
                .filter(spell -> spell.tier() == tier)
                .toList();
        return learnSpells(source, target, spells, "rang " + tier.displayName());
    }

    private static int learnElementSpells(
            class_2168 source,
            class_3222 target,
            String elementId,
            String tierId
    ) {
        MagicElement element = MagicElement.byId(elementId).canonical();
        MagicTier tier = MagicTier.byId(tierId).canonical();
        // The resolved element and tier are passed back as strings and resolved again inside
        // spellsFor.
        return learnSpells(source, target, spellsFor(element.name(), tier.id()),
                element.displayName() + " " + tier.displayName());
    }

    private static int learnUpToSpells(class_2168 source, class_3222 target, String tierId) {
        MagicTier tier = MagicTier.byId(tierId).canonical();
        return learnSpells(source, target, spellsUpTo(tier), "jusqu'au rang " + tier.displayName());
    }

    private static int learnElementUpToSpells(
            class_2168 source,
            class_3222 target,
            String elementId,
            String tierId
    ) {
        MagicElement element = MagicElement.byId(elementId).canonical();
        MagicTier tier = MagicTier.byId(tierId).canonical();
        return learnSpells(source, target, spellsForUpTo(element, tier),
                element.displayName() + " jusqu'au rang " + tier.displayName());
    }

    private static int learnSpells(
            class_2168 source,
            class_3222 target,
            List<MagicSpell> spells,
            String label
    ) {
        // Ether spells are dropped unless the target has Ether unlocked, so the list can become
        // empty here even when the caller's selection was not.
        spells = spells.stream()
                .filter(spell -> spell.element() != MagicElement.ETHER
                        || MagicManager.get(target).etherUnlocked)
                .toList();
        if (spells.isEmpty()) {
            reply(source, RpText.error("Aucun sort trouvé pour " + label + "."));
            return 0;
        }

        // Only newly learned spells are counted. With 5 spells of which 2 were already known, the
        // reply reads 3/5. The command still returns 1 and messages the target when nothing new
        // was learned.
        int learned = 0;
        for (MagicSpell spell : spells) {
            if (MagicManager.learn(target, spell.id())) learned++;
        }
        reply(source, RpText.success("Sorts appris pour " + target.method_5477().getString()
                + " : " + learned + "/" + spells.size() + " (" + label + ")."));
        target.method_7353(RpText.info("Votre grimoire intérieur progresse : "
                + learned + " nouveau(x) sort(s) appris (" + label + ")."), false);
        return 1;
    }

    private static int removeSpell(class_2168 source, class_3222 target, String spellId) {
        MagicSpell spell = MagicSpells.get(spellId);
        if (spell == null) {
            reply(source, RpText.error("Sort inconnu."));
            return 0;
        }
        // Forgetting a spell the player does not know is not an error: it replies with info and
        // returns 1.
        boolean removed = MagicManager.forget(target, spell.id());
        if (removed) {
            reply(source, RpText.success("Sort retiré : " + spell.displayName() + " pour "
                    + target.method_5477().getString() + "."));
            target.method_7353(RpText.info("Sort retiré : " + spell.displayName() + "."), false);
        } else {
            reply(source, RpText.info("Ce joueur ne maîtrise pas ce sort : "
                    + spell.displayName() + "."));
        }
        return 1;
    }

    private static int clearSpells(class_2168 source, class_3222 target) {
        // The target is notified even when no spell was removed.
        int removed = MagicManager.clearSpells(target);
        reply(source, RpText.success("Sorts retirés pour " + target.method_5477().getString()
                + " : " + removed + "."));
        target.method_7353(RpText.info("Vos sorts appris ont été retirés par le staff."), false);
        return 1;
    }

    private static int resetMagicCooldowns(class_2168 source, class_3222 target) {
        int removed = MagicManager.clearCooldowns(target);
        reply(source, RpText.success(
                "Récupération magique remise à zéro pour " + target.method_5477().getString()
                        + " : " + removed + " sort(s)."));
        target.method_7353(
                RpText.info("Votre récupération magique a été remise à zéro."),
                false);
        return 1;
    }

    private static int setMagicCharge(class_2168 source, class_3222 target, int amount) {
        // The reply shows the value setMana returns, not the requested amount.
        int charge = MagicManager.setMana(target, amount);
        int maximum = MagicManager.maximumFocus(target);
        reply(source, RpText.success(
                "Charge arcanique de " + target.method_5477().getString()
                        + " définie à " + charge + "/" + maximum + "."));
        target.method_7353(
                RpText.info("Votre charge arcanique est maintenant à " + charge + "/" + maximum + "."),
                false);
        return 1;
    }

    private static int rechargePlayerHeldWand(class_2168 source, class_3222 target, int amount) {
        // false means no wand could be refilled. In that case the target gets no message.
        if (!MagicManager.refillHeldWand(target, amount)) {
            reply(source, RpText.error(target.method_5477().getString()
                    + " ne tient aucun Bâton d'Renrenix."));
            return 0;
        }
        reply(source, RpText.success("Bâton de " + target.method_5477().getString()
                + " rechargé de " + amount + " points de charge."));
        target.method_7353(
                RpText.info("Votre Bâton d'Renrenix a été rechargé de "
                        + amount + " points de charge."),
                false);
        return 1;
    }

    private static int giveManaCrystals(class_2168 source, class_3222 target, int quantity) {
        class_1799 stack = new class_1799(ModItems.CRISTAL_MANA, quantity);
        giveOrDrop(target, stack);
        reply(source, RpText.success("Cristaux de mana donnés à "
                + target.method_5477().getString() + " : " + quantity + "."));
        target.method_7353(RpText.info("Vous avez reçu " + quantity + " cristal(aux) de mana."), false);
        return 1;
    }

    private static int giveMagicMasteryTomes(class_2168 source, class_3222 target, int quantity) {
        class_1799 stack = new class_1799(ModItems.TOME_MAITRISE_MAGIQUE, quantity);
        giveOrDrop(target, stack);
        reply(source, RpText.success("Tome(s) de Maîtrise Magique donné(s) à "
                + target.method_5477().getString() + " : " + quantity + "."));
        target.method_7353(RpText.info("Vous avez reçu " + quantity + " tome(s) de maîtrise magique."), false);
        return 1;
    }

    private static int addMagicWandProgress(class_2168 source, class_3222 target, int amount) {
        class_1799 wand = MagicManager.heldWand(target);
        if (wand.method_7960()) {
            reply(source, RpText.error(target.method_5477().getString()
                    + " ne tient aucun Bâton d'Renrenix."));
            return 0;
        }

        // The stack is normalized first so that tier and progress are read from a normalized wand.
        MagicWandItem.normalize(wand);
        MagicTier tier = MagicWandItem.getTier(wand);
        // A tier with no progress requirement is the top rank. This case is reported as info and
        // returns 1, not as a failure.
        if (tier.progressRequired() <= 0) {
            reply(source, RpText.info("Le Bâton de "
                    + target.method_5477().getString() + " est déjà au rang maximal."));
            return 1;
        }

        boolean ready = MagicWandItem.addProgress(wand, amount);
        int progress = MagicWandItem.getProgress(wand);
        // Both the player's inventory handler and the currently open handler send content updates.
        // This lets the client see the changed data on the held stack.
        target.field_7498.method_7623();
        target.field_7512.method_7623();
        reply(source, RpText.success("Maîtrise ajoutée au Bâton de "
                + target.method_5477().getString() + " : "
                + progress + "/" + tier.progressRequired() + "."));
        target.method_7353(
                RpText.info("Votre Bâton d'Renrenix progresse : "
                        + progress + "/" + tier.progressRequired() + "."),
                false);
        // ready comes from addProgress. The next rank is only announced here; the wand's tier
        // itself is not changed.
        if (ready) {
            target.method_7353(
                    RpText.info("Votre Bâton est prêt pour le rang "
                            + tier.next().displayName() + "."),
                    false);
        }
        return 1;
    }

    private static int resetHeldMagicWand(class_2168 source, class_3222 target) {
        // The main hand is checked first. The offhand is used only when the main hand holds no
        // wand.
        class_1799 stack = target.method_6047();
        if (!stack.method_31574(ModItems.BATON_RENRENIX)) {
            stack = target.method_6079();
        }
        if (!stack.method_31574(ModItems.BATON_RENRENIX)) {
            reply(source, RpText.error(target.method_5477().getString()
                    + " ne tient pas de Bâton d'Renrenix."));
            return 0;
        }

        // These keys plus Spell0 to Spell5 are the per-stack state cleared on reset.
        // resetMagicProfile clears the same keys, so keep the two lists and the slot count of 6 in
        // step.
        stack.method_7983("SelectedSpellSlot");
        stack.method_7983("WandProgress");
        for (int slot = 0; slot < 6; slot++) {
            stack.method_7983("Spell" + slot);
        }
        // The wand goes back to Novice with the Arcane element and a full Novice charge. The
        // player's cooldowns are cleared as well.
        MagicWandItem.setTier(stack, MagicTier.NOVICE);
        MagicWandItem.setElement(stack, MagicElement.ARCANE);
        MagicWandItem.setMana(stack, MagicTier.NOVICE.maxMana());
        MagicManager.clearCooldowns(target);
        reply(source, RpText.success("Bâton réinitialisé pour "
                + target.method_5477().getString() + "."));
        target.method_7353(RpText.info("Votre Bâton d'Renrenix a été réinitialisé."), false);
        return 1;
    }

    private static int resetMagicProfile(class_2168 source, class_3222 target) {
        // The profile is reset through the server by the target's UUID. If that fails, the held
        // wand and clients are left untouched.
        if (!MagicManager.resetPlayer(source.method_9211(), target.method_5667())) {
            reply(source, RpText.error("Le profil magique n’a pas pu être réinitialisé."));
            return 0;
        }

        // This is the same wand reset as resetHeldMagicWand, plus normalize and an inventory
        // update to the client.
        class_1799 wand = MagicManager.heldWand(target);
        if (!wand.method_7960()) {
            MagicWandItem.normalize(wand);
            wand.method_7983("SelectedSpellSlot");
            wand.method_7983("WandProgress");
            for (int slot = 0; slot < 6; slot++) {
                wand.method_7983("Spell" + slot);
            }
            MagicWandItem.setTier(wand, MagicTier.NOVICE);
            MagicWandItem.setElement(wand, MagicElement.ARCANE);
            MagicWandItem.setMana(wand, MagicTier.NOVICE.maxMana());
            target.field_7498.method_7623();
            target.field_7512.method_7623();
        }

        // Tab profiles are rebroadcast to all players, then the magic table is opened for the
        // target.
        RenrenixPackets.broadcastTabProfiles(source.method_9211());
        RenrenixPackets.openMagicTable(target);
        reply(source, RpText.success("Profil magique réinitialisé pour "
                + target.method_5477().getString()
                + " : connaissances, maîtrise, récupérations et initiation effacées."));
        target.method_7353(RpText.info("Votre profil magique a été réinitialisé par le staff."), false);
        return 1;
    }

    private static int upgradeHeldWand(class_2168 source, String tierId) {
        class_3222 player = getPlayerOrNull(source);
        if (player == null) {
            reply(source, RpText.error("Commande disponible uniquement en jeu."));
            return 0;
        }

        // Only the main hand is checked here, while resetHeldMagicWand falls back to the offhand.
        class_1799 stack = player.method_6047();
        if (!stack.method_31574(ModItems.BATON_RENRENIX)) {
            reply(source, RpText.error("Tenez un Bâton d'Renrenix dans la main principale."));
            return 0;
        }

        // resetProgress follows setTier so that progress toward the old rank does not carry into
        // the new one.
        MagicTier tier = MagicTier.byId(tierId).canonical();
        MagicWandItem.setTier(stack, tier);
        MagicWandItem.resetProgress(stack);
        reply(source, RpText.success("Bâton passé au rang " + tier.displayName() + "."));
        return 1;
    }

    private static int setHeldWandElement(class_2168 source, String elementId) {
        class_3222 player = getPlayerOrNull(source);
        if (player == null) {
            reply(source, RpText.error("Commande disponible uniquement en jeu."));
            return 0;
        }

        class_1799 stack = player.method_6047();
        if (!stack.method_31574(ModItems.BATON_RENRENIX)) {
            reply(source, RpText.error("Tenez un Bâton d'Renrenix dans la main principale."));
            return 0;
        }

        MagicElement element = MagicElement.byId(elementId).canonical();
        MagicWandItem.setElement(stack, element);
        reply(source, RpText.success("Élément du bâton : " + element.displayName() + "."));
        return 1;
    }

    private static int rechargeHeldWand(class_2168 source, int amount) {
        class_3222 player = getPlayerOrNull(source);
        if (player == null) {
            reply(source, RpText.error("Commande disponible uniquement en jeu."));
            return 0;
        }
        if (!MagicManager.refillHeldWand(player, amount)) {
            reply(source, RpText.error("Tenez un Bâton d'Renrenix dans une main."));
            return 0;
        }
        // refillHeldWand accepts a wand in either hand, unlike upgradeHeldWand and
        // setHeldWandElement.
        reply(source, RpText.success("Bâton rechargé de " + amount + " points de charge."));
        return 1;
    }

    private static int refillMana(class_2168 source, class_3222 target) {
        MagicManager.refillMana(target);
        reply(source, RpText.success("Charge arcanique restaurée pour "
                + target.method_5477().getString() + "."));
        return 1;
    }

    private static void registerPersonnage(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("personnage")
                .executes(context -> {
                    // This opens the sender's own profile, with viewer and target being the same
                    // player.
                    class_3222 player = context.getSource().method_44023();
                    RenrenixPackets.openProfile(player, player);
                    return 1;
                })
                .then(class_2170.method_9247("see")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> {
                                    class_3222 viewer = context.getSource().method_44023();
                                    class_3222 target = class_2186.method_9315(context, "joueur");
                                    RenrenixPackets.openProfile(viewer, target);
                                    return 1;
                                })
                        )
                )
        );
    }

    private static void registerCode(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("code")
                .executes(context -> {
                    class_3222 player = context.getSource().method_44023();
                    RpProfile profile = RpDataManager.get(player);
                    if (!requireCreated(player, profile)) return 0;
                    player.method_7353(RpText.info("Votre code est " + profile.getFormattedCode()), false);
                    return 1;
                })
        );
    }

    /**
     * Sends state that depends on staff membership to every online player: chat channel access,
     * first-person lock and the command tree. Name tags are synced once for the whole server after
     * the loop.
     */
    private static void syncStaffMembershipChange(MinecraftServer server) {
        for (class_3222 player : server.method_3760().method_14571()) {
            ChatChannelServerNetworking.syncAccess(player);
            FirstPersonModeLockNetworking.send(player);
            // Resend the command tree so staff-only commands appear or disappear.
            server.method_3734().method_9241(player);
        }
        NameTagManager.sync(server);
    }

    private static void registerRenamePersonnage(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("renamepersonnage")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .then(class_2170.method_9244("prenom", StringArgumentType.word())
                                .then(class_2170.method_9244("nom", StringArgumentType.word())
                                        .executes(context -> {
                                            class_3222 target = class_2186.method_9315(context, "joueur");
                                            RpProfile profile = RpDataManager.get(target);
                                            // The target's profile must already be created. The
                                            // refusal is reported to the staff source.
                                            if (!requireCreated(context.getSource(), profile)) return 0;

                                            // word() arguments cannot hold spaces, so the first
                                            // and last name are one token each.
                                            String prenom = StringArgumentType.getString(context, "prenom");
                                            String nom = StringArgumentType.getString(context, "nom");

                                            if (!RpValidation.isValidName(prenom) || !RpValidation.isValidName(nom)) {
                                                reply(context.getSource(), RpText.error("Nom RP invalide."));
                                                return 0;
                                            }

                                            profile.setFirstName(prenom);
                                            profile.setLastName(nom);
                                            RpDataManager.save(target);
                                            // The target's owned guild cards are brought in line
                                            // with the new name.
                                            GuildCardItem.syncOwnedCards(target, profile);

                                            reply(context.getSource(), RpText.success("Nouveau nom RP : " + prenom + " " + nom));
                                            target.method_7353(RpText.info("Votre nom RP est maintenant : " + prenom + " " + nom), false);
                                            staffLog(context.getSource(), "renamepersonnage " + target.method_5477().getString() + " -> " + prenom + " " + nom);
                                            return 1;
                                        })
                                )
                        )
                )
        );
    }

    private static void registerSetAge(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("setage")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .then(class_2170.method_9244("age", IntegerArgumentType.integer(16, 80))
                                .executes(context -> {
                                    class_3222 target = class_2186.method_9315(context, "joueur");
                                    RpProfile profile = RpDataManager.get(target);

                                    if (!requireCreated(context.getSource(), profile)) return 0;

                                    int age = IntegerArgumentType.getInteger(context, "age");
                                    profile.setAge(age);
                                    RpDataManager.save(target);

                                    reply(context.getSource(), RpText.success("Âge modifié pour " + target.method_5477().getString() + " : " + age));
                                    target.method_7353(RpText.info("Votre âge RP est maintenant : " + age), false);
                                    return 1;
                                })
                        )
                )
        );
    }

    private static void registerSetDescription(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("setdescription")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .then(class_2170.method_9244("description", StringArgumentType.greedyString())
                                .executes(context -> {
                                    class_3222 target = class_2186.method_9315(context, "joueur");
                                    RpProfile profile = RpDataManager.get(target);
                                    // An uncreated profile stops the command before any field is
                                    // touched; requireCreated writes its own reply.
                                    if (!requireCreated(context.getSource(), profile)) {
                                        return 0;
                                    }

                                    // The text is trimmed before validation, so the length and
                                    // content checks apply to what is stored.
                                    String description = StringArgumentType.getString(context, "description").trim();
                                    // Validation runs before any change, so invalid input leaves
                                    // the profile untouched and nothing is saved.
                                    if (!RpValidation.isValidDescription(description)) {
                                        reply(context.getSource(), RpText.error("Description physique invalide ou trop longue."));
                                        return 0;
                                    }

                                    profile.setShortDescription(description);
                                    // The profile is saved right after the change so the new
                                    // description survives a restart.
                                    RpDataManager.save(target);
                                    reply(context.getSource(), RpText.success("Description physique modifiée pour " + target.method_5477().getString()));
                                    target.method_7353(RpText.info("Votre description physique a été modifiée."), false);
                                    staffLog(context.getSource(), "setdescription " + target.method_5477().getString());
                                    // As with every handler here, 1 means success and 0 means
                                    // refused.
                                    return 1;
                                })
                        )
                )
        );
    }

    private static void registerTitles(CommandDispatcher<class_2168> dispatcher) {
        // French and English spellings register identical commands with the same permission.
        registerSetTitle(dispatcher, "settitre");
        registerSetTitle(dispatcher, "settitle");
        registerClearTitle(dispatcher, "cleartitre");
        registerClearTitle(dispatcher, "cleartitle");
        // This is another entry to clearTitle, but it is restricted to administrators instead of
        // the guild-progression permission.
        dispatcher.register(class_2170.method_9247("deltitre")
                .requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                        .suggests(CODE_SUGGESTIONS)
                        .executes(context -> clearTitle(context.getSource(), IntegerArgumentType.getInteger(context, "code")))
                )
        );
    }

    private static void registerUtilityAliases(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("nv")
                .requires(RenrenixPermissions::isStaff)
                .executes(context -> giveNightVision(context.getSource())));

        dispatcher.register(class_2170.method_9247("clearnv")
                .requires(RenrenixPermissions::isStaff)
                .executes(context -> clearNightVision(context.getSource())));

        // There is no permission requirement, so any player may run it. A non-player source fails
        // in method_9207 and the command reports that exception.
        dispatcher.register(class_2170.method_9247("ec")
                .executes(context -> openEnderChest(context.getSource())));
    }

    private static int giveNightVision(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        // The duration is in ticks: 20 * 60 * 60 * 8 = 576000, which is eight hours at 20 ticks
        // per second. The three flags keep the effect's particles and ambient flag off and its
        // icon shown.
        player.method_6092(new class_1293(class_1294.field_5925, 20 * 60 * 60 * 8, 0, false, false, true));
        reply(source, RpText.success("Vision nocturne activée."));
        return 1;
    }

    private static int clearNightVision(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        player.method_6016(class_1294.field_5925);
        reply(source, RpText.success("Vision nocturne retirée."));
        return 1;
    }

    private static int openEnderChest(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        class_1263 enderChest = player.method_7274();
        player.method_17355(new class_3908() {
            @Override
            public class_2561 method_5476() {
                return class_2561.method_43471("container.enderchest");
            }

            @Override
            public class_1703 createMenu(int syncId, class_1661 inventory, class_1657 playerEntity) {
                // Three rows of nine, 27 slots, backed by the caller's own ender chest inventory.
                return new class_1707(class_3917.field_17326, syncId, inventory, enderChest, 3);
            }
        });
        reply(source, RpText.success("Enderchest ouvert."));
        return 1;
    }

    private static void registerInventoryInspection(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("invsee")
                .requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .executes(context -> openPlayerInventory(context.getSource(), class_2186.method_9315(context, "joueur")))
                )
        );
    }

    private static int openPlayerInventory(class_2168 source, class_3222 target) {
        class_3222 viewer;
        // The lookup exception is caught so a console source gets a readable message instead of a
        // raw command error.
        try {
            viewer = source.method_9207();
        } catch (CommandSyntaxException exception) {
            reply(source, RpText.error("Cette commande doit être utilisée en jeu."));
            return 0;
        }

        class_1263 targetInventory = new AdminInventoryView(target);
        viewer.method_17355(new class_3908() {
            @Override
            public class_2561 method_5476() {
                return RpText.readable("Inventaire de " + target.method_5477().getString());
            }

            @Override
            public class_1703 createMenu(int syncId, class_1661 viewerInventory, class_1657 player) {
                // Four rows of nine give 36 slots, which must match
                // AdminInventoryView.MAIN_INVENTORY_SIZE; the view reads and writes the target's
                // inventory directly rather than a snapshot.
                return new class_1707(class_3917.field_18666, syncId, viewerInventory, targetInventory, 4);
            }
        });
        reply(source, RpText.success("Inventaire ouvert : " + target.method_5477().getString() + "."));
        staffLog(source, "invsee " + target.method_5477().getString());
        return 1;
    }

    private static void registerArmorProtection(CommandDispatcher<class_2168> dispatcher) {
        // The bare command, "aide" and "help" all lead to the same help text.
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("armure")
                .requires(RenrenixPermissions::isStaff)
                .executes(context -> ItemArmorCommands.showArmureHelp(context.getSource()))
                .then(class_2170.method_9247("aide")
                        .executes(context -> ItemArmorCommands.showArmureHelp(context.getSource())))
                .then(class_2170.method_9247("help")
                        .executes(context -> ItemArmorCommands.showArmureHelp(context.getSource())));

        // Branches must be attached before register, since Brigadier builds the node tree at
        // registration and later changes to the builder are not seen.
        ItemArmorCommands.attachArmureBranches(root);
        dispatcher.register(root);
    }

    /**
     * Live view over the target player's main inventory slots; every change is synced back to the target.
     */
    private static final class AdminInventoryView implements class_1263 {
        /**
         * Nine slots per row over four rows; the menu opened in openPlayerInventory asks for 4
         * rows, so that row count and this size must stay in step.
         */
        private static final int MAIN_INVENTORY_SIZE = 36;
        private final class_3222 target;

        private AdminInventoryView(class_3222 target) {
            this.target = target;
        }

        @Override
        public int method_5439() {
            return MAIN_INVENTORY_SIZE;
        }

        @Override
        public boolean method_5442() {
            for (int slot = 0; slot < MAIN_INVENTORY_SIZE; slot++) {
                if (!this.target.method_31548().method_5438(slot).method_7960()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public class_1799 method_5438(int slot) {
            return this.target.method_31548().method_5438(slot);
        }

        @Override
        public class_1799 method_5434(int slot, int amount) {
            class_1799 removed = this.target.method_31548().method_5434(slot, amount);
            sync();
            return removed;
        }

        @Override
        public class_1799 method_5441(int slot) {
            class_1799 removed = this.target.method_31548().method_5441(slot);
            sync();
            return removed;
        }

        @Override
        public void method_5447(int slot, class_1799 stack) {
            this.target.method_31548().method_5447(slot, stack);
            sync();
        }

        @Override
        public void method_5431() {
            sync();
        }

        @Override
        public boolean method_5443(class_1657 player) {
            // The viewer argument is ignored. The view stays usable only while the target entity
            // has not been removed, so the menu is dropped once the target leaves.
            return !this.target.method_31481();
        }

        /**
         * Only the 36 main slots are emptied; any slot past MAIN_INVENTORY_SIZE is left as it is.
         */
        @Override
        public void method_5448() {
            for (int slot = 0; slot < MAIN_INVENTORY_SIZE; slot++) {
                this.target.method_31548().method_5447(slot, class_1799.field_8037);
            }
            sync();
        }

        /**
         * Every mutation ends here, so the target's inventory is marked changed and both of its
         * handlers resend their slots. Skipping it leaves the target's own view stale until
         * something else refreshes it.
         */
        private void sync() {
            this.target.method_31548().method_5431();
            this.target.field_7498.method_7623();
            this.target.field_7512.method_7623();
        }
    }

    private static void registerSetTitle(CommandDispatcher<class_2168> dispatcher, String command) {
        dispatcher.register(class_2170.method_9247(command)
                .requires(RenrenixPermissions::canManageGuildProgression)
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                        .suggests(CODE_SUGGESTIONS)
                        .then(class_2170.method_9244("titre", StringArgumentType.greedyString())
                                .executes(context -> setTitle(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "code"),
                                        StringArgumentType.getString(context, "titre")
                                ))
                        )
                )
        );
    }

    private static void registerClearTitle(CommandDispatcher<class_2168> dispatcher, String command) {
        dispatcher.register(class_2170.method_9247(command)
                .requires(RenrenixPermissions::canManageGuildProgression)
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                        .suggests(CODE_SUGGESTIONS)
                        .executes(context -> clearTitle(
                                context.getSource(),
                                IntegerArgumentType.getInteger(context, "code")
                        ))
                )
        );
    }

    private static void registerCreateId(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("createid")
                .requires(RenrenixPermissions::canWelcomeAdventurer)
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                        .suggests(CODE_SUGGESTIONS)
                        .then(class_2170.method_9244("job", StringArgumentType.word())
                                .suggests(JOB_SUGGESTIONS)
                                .executes(context -> {
                                    int code = IntegerArgumentType.getInteger(context, "code");
                                    // The job is lowercased before the starting-job check;
                                    // JobType.normalize is applied only after that check passes.
                                    String requestedJob = StringArgumentType.getString(context, "job").toLowerCase();
                                    // The job is checked before the player lookup, so a bad job is
                                    // rejected even when the code matches nobody.
                                    if (!JobType.isAssignableByGuildRescue(requestedJob)) {
                                        reply(context.getSource(), RpText.error("L'intégration Aventurier accepte uniquement les neuf métiers de départ."));
                                        return 0;
                                    }

                                    String job = JobType.normalize(requestedJob);
                                    // The lookup finds only online players; a valid code for an
                                    // offline player still gets "no online player".
                                    class_3222 target = RpDataManager.findOnlinePlayerByCode(context.getSource().method_9211(), code);
                                    if (target == null) {
                                        reply(context.getSource(), RpText.error("Aucun joueur en ligne avec ce code."));
                                        return 0;
                                    }

                                    RpProfile profile = RpDataManager.get(target);
                                    if (!requireCreated(context.getSource(), profile)) {
                                        return 0;
                                    }
                                    // This refuses a second admission; replacing a lost card is
                                    // handled by registerRegiveId instead.
                                    if (profile.hasGuildCard()) {
                                        reply(context.getSource(), RpText.error("Ce joueur est déjà intégré comme Aventurier."));
                                        return 0;
                                    }

                                    GuildAdmissionService.Result admission = GuildAdmissionService.admit(target, job);
                                    if (!admission.success()) {
                                        // A failed save gets its own message; every other failed
                                        // status shares the generic refusal.
                                        String error = admission.status() == GuildAdmissionService.Status.SAVE_FAILED
                                                ? "Impossible de sauvegarder l'integration de cet Aventurier."
                                                : "Ce personnage ne peut pas etre integre comme Aventurier.";
                                        reply(context.getSource(), RpText.error(error));
                                        return 0;
                                    }

                                    // The name is read only after admission succeeds, so the
                                    // message and log use the profile's display name, with the
                                    // account name as fallback.
                                    String name = profile.getDisplayName(target.method_5477().getString());
                                    reply(context.getSource(), RpText.success("Aventurier intégré : " + name + " avec le métier " + JobType.staffName(job) + "."));
                                    target.method_7353(RpText.success("Votre intégration comme Aventurier est terminée."), false);
                                    staffLog(context.getSource(), "createid " + name + " job=" + job);
                                    return 1;
                                })
                        )
                )
        );
    }

    private static void registerRegiveId(CommandDispatcher<class_2168> dispatcher, String command) {
        dispatcher.register(class_2170.method_9247(command)
                .requires(RenrenixPermissions::canManageGuildProgression)
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                        .suggests(CODE_SUGGESTIONS)
                        .executes(context -> {
                            int code = IntegerArgumentType.getInteger(context, "code");
                            class_3222 target = RpDataManager.findOnlinePlayerByCode(context.getSource().method_9211(), code);
                            if (target == null) {
                                reply(context.getSource(), RpText.error("Aucun joueur en ligne avec ce code."));
                                return 0;
                            }

                            RpProfile profile = RpDataManager.get(target);
                            if (!requireCreated(context.getSource(), profile)) {
                                return 0;
                            }
                            if (!profile.hasGuildCard()) {
                                reply(context.getSource(), RpText.error("Ce joueur n'a pas encore de plaquette de guilde."));
                                return 0;
                            }
                            // This check comes first so that, when the inventory is full, no card
                            // is removed and none is dropped.
                            if (!GuildCardItem.canReceiveReplacement(target, profile)) {
                                reply(context.getSource(), RpText.error("Inventaire plein : aucune plaquette n'a été retirée ni déposée au sol."));
                                return 0;
                            }
                            // A false result means the new card is left pending until a slot frees
                            // up, as the reply tells the staff member.
                            if (!GuildCardItem.replaceOwnedCard(target, profile)) {
                                reply(context.getSource(), RpText.error("La nouvelle plaquette est en attente : libérez une place et recommencez."));
                                return 0;
                            }

                            String name = profile.getDisplayName(target.method_5477().getString());
                            reply(context.getSource(), RpText.success("Plaquette de guilde refaite pour " + name + "."));
                            target.method_7353(RpText.success("Votre plaquette de guilde a été refaite."), false);
                            staffLog(context.getSource(), "regiveid " + name);
                            return 1;
                        })
                )
        );
    }

    private static void registerGuildPlaque(CommandDispatcher<class_2168> dispatcher, String command) {
        dispatcher.register(class_2170.method_9247(command)
                .executes(context -> {
                    // The player is taken without a permission check, so any player may show their
                    // own card.
                    class_3222 player = context.getSource().method_44023();
                    RpProfile profile = RpDataManager.get(player);
                    if (!requireCreated(player, profile)) {
                        return 0;
                    }

                    if (!profile.hasGuildCard()) {
                        player.method_7353(RpText.error("Vous n'êtes pas en possession d'une plaquette de guilde."), false);
                        return 0;
                    }

                    RenrenixConfig config = RenrenixConfig.get(context.getSource().method_9211());
                    // The card is sent on the RP channel to players within config.idGuildRadius of
                    // the sender, not to the sender alone.
                    ChatChannelServerNetworking.sendRadius(player, config.idGuildRadius, ChatChannel.RP, GuildCardFormatter.fromProfile(profile));
                    return 1;
                })
                .then(class_2170.method_9247("see")
                        .requires(RenrenixPermissions::canManageGuildProgression)
                        .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                                .suggests(CODE_SUGGESTIONS)
                                .executes(context -> showGuildPlaque(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "code")
                                ))
                        )
                )
        );
    }

    private static int showGuildPlaque(class_2168 source, int code) {
        class_3222 target = RpDataManager.findOnlinePlayerByCode(source.method_9211(), code);
        if (target == null) {
            reply(source, RpText.error("Aucun joueur en ligne avec ce code."));
            return 0;
        }

        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) {
            return 0;
        }

        if (!profile.hasGuildCard()) {
            reply(source, RpText.error("Ce joueur n'a pas encore de plaquette de guilde."));
            return 0;
        }

        // This uses the overload that adds the housing line, which the radius broadcast in
        // registerGuildPlaque leaves out.
        reply(source, GuildCardFormatter.fromProfile(profile, housingText(target)));
        return 1;
    }

    private static void registerRankUp(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("rankup")
                .requires(RenrenixPermissions::canChangeGuildRank)
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                        .suggests(CODE_SUGGESTIONS)
                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                .suggests(RANK_SUGGESTIONS)
                                .executes(context -> setRank(context.getSource(), IntegerArgumentType.getInteger(context, "code"), StringArgumentType.getString(context, "rang"), true))
                        )
                )
        );
    }

    private static void registerRankDown(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("rankdown")
                .requires(RenrenixPermissions::canChangeGuildRank)
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                        .suggests(CODE_SUGGESTIONS)
                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                .suggests(RANK_SUGGESTIONS)
                                .executes(context -> setRank(context.getSource(), IntegerArgumentType.getInteger(context, "code"), StringArgumentType.getString(context, "rang"), false))
                        )
                )
        );
    }

    private static void registerSetJob(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("setjob")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("joueur_ou_code", StringArgumentType.word())
                        .suggests(ONLINE_PLAYER_OR_CODE_SUGGESTIONS)
                        .then(class_2170.method_9244("job", StringArgumentType.word())
                                .suggests(JOB_SUGGESTIONS)
                                .executes(context -> setJob(context.getSource(), StringArgumentType.getString(context, "joueur_ou_code"), StringArgumentType.getString(context, "job")))
                        )
                )
        );
    }

    /**
     * Checks run in a fixed order: resolve the target, require a created profile, check that the
     * job is allowed, then normalize and assign. Returning 0 at any step leaves the profile
     * unchanged by this method.
     */
    private static int setJob(class_2168 source, String playerOrCode, String requestedJob) {
        // A null result means no online player matched the name or code.
        class_3222 target = findOnlinePlayerOrCode(source, playerOrCode);
        if (target == null) {
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) {
            return 0;
        }
        if (!isAllowedJob(source, requestedJob)) {
            return 0;
        }
        String job = JobType.normalize(requestedJob);
        JobAssignmentService.Result assignment = JobAssignmentService.assign(target, job);
        if (!assignment.success()) {
            reply(source, RpText.error(assignment.message()));
            return 0;
        }
        announceJobLoadout(target, assignment.nextCombatJob(), assignment.transition());
        // The objective is optional. When it is present, it is sent by packet and also written in
        // chat.
        if (assignment.objective() != null) {
            RenrenixPackets.sendObjective(target, assignment.objective());
            target.method_7353(RpText.info("Objectif de métier : " + assignment.objective().title + "."), false);
        }

        // "(téléporté)" is appended only when the assignment moved the player.
        reply(source, RpText.success("Métier défini : " + JobType.staffName(job) + (assignment.teleported() ? " (téléporté)" : "")));
        target.method_7353(RpText.info("Votre occupation est maintenant : " + JobType.assignmentNameForPlayer(job)), false);
        staffLog(source, "setjob " + target.method_5477().getString() + " -> " + job);
        return 1;
    }
    /**
     * Read-only entries (list, info, historique and the bare command) need only staff rights,
     * while every branch that changes a loadout or hands items to a player adds its own
     * administrator requirement. A new mutating branch must add that requires() itself, because
     * the root check alone lets staff through.
     */
    private static void registerJobLoadouts(CommandDispatcher<class_2168> dispatcher) {
        // ── Interface graphique d'administration des métiers ─────────────
        dispatcher.register(class_2170.method_9247("jobadmin")
                .requires(RenrenixPermissions::isAdministrator)
                .executes(context -> {
                    // With no subcommand, /jobadmin opens the admin screen for the player who ran
                    // it.
                    RenrenixPackets.openJobAdmin(context.getSource().method_9207());
                    return 1;
                })
                .then(class_2170.method_9247("objectif")
                        .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                .then(class_2170.method_9244("objectif", StringArgumentType.word()).suggests(OBJECTIVE_ID_SUGGESTIONS)
                                        .executes(context -> setJobObjective(context.getSource(), getString(context, "job"), getString(context, "objectif")))))
                        .then(class_2170.method_9247("retirer")
                                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                        .executes(context -> clearJobObjective(context.getSource(), getString(context, "job")))))));

        // With no subcommand this behaves like "list".
        dispatcher.register(class_2170.method_9247("jobdotation")
                .requires(RenrenixPermissions::isStaff)
                .executes(context -> listJobLoadouts(context.getSource()))
                .then(class_2170.method_9247("list")
                        .executes(context -> listJobLoadouts(context.getSource())))
                .then(class_2170.method_9247("info")
                        .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                .executes(context -> showJobLoadout(context.getSource(), getString(context, "job")))))
                .then(class_2170.method_9247("statut")
                        .requires(RenrenixPermissions::isAdministrator)
                        .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                .then(class_2170.method_9244("actif", BoolArgumentType.bool())
                                        .executes(context -> setJobLoadoutStatus(
                                                context.getSource(), getString(context, "job"), getBool(context, "actif")
                                        )))))
                .then(class_2170.method_9247("armure")
                        .then(class_2170.method_9247("main")
                                .requires(RenrenixPermissions::isAdministrator)
                                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                        .then(class_2170.method_9244("emplacement", StringArgumentType.word()).suggests(JOB_ARMOR_SLOT_SUGGESTIONS)
                                                .executes(context -> setJobArmorFromHand(
                                                        context.getSource(), getString(context, "job"), getString(context, "emplacement")
                                                )))))
                        .then(class_2170.method_9247("definir")
                                .requires(RenrenixPermissions::isAdministrator)
                                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                        .then(class_2170.method_9244("emplacement", StringArgumentType.word()).suggests(JOB_ARMOR_SLOT_SUGGESTIONS)
                                                .then(class_2170.method_9244("objet", class_2232.method_9441()).suggests(JOB_ITEM_SUGGESTIONS)
                                                        .executes(context -> setJobArmor(
                                                                context.getSource(), getString(context, "job"),
                                                                getString(context, "emplacement"), jobItem(context)
                                                        ))))))
                        .then(class_2170.method_9247("retirer")
                                .requires(RenrenixPermissions::isAdministrator)
                                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                        .then(class_2170.method_9244("emplacement", StringArgumentType.word()).suggests(JOB_ARMOR_SLOT_SUGGESTIONS)
                                                .executes(context -> removeJobArmor(
                                                        context.getSource(), getString(context, "job"), getString(context, "emplacement")
                                                ))))))
                .then(class_2170.method_9247("objet")
                        .then(class_2170.method_9247("main")
                                .requires(RenrenixPermissions::isAdministrator)
                                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                        .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 2304))
                                                .executes(context -> setJobItemFromHand(
                                                        context.getSource(), getString(context, "job"), getInteger(context, "quantite")
                                                )))))
                        .then(class_2170.method_9247("retirer-main")
                                .requires(RenrenixPermissions::isAdministrator)
                                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                        .executes(context -> removeJobItemFromHand(
                                                context.getSource(), getString(context, "job")
                                        ))))
                        .then(class_2170.method_9247("ajouter")
                                .requires(RenrenixPermissions::isAdministrator)
                                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                        .then(class_2170.method_9244("objet", class_2232.method_9441()).suggests(JOB_ITEM_SUGGESTIONS)
                                                .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 2304))
                                                        .executes(context -> setJobItem(
                                                                context.getSource(), getString(context, "job"),
                                                                jobItem(context), getInteger(context, "quantite")
                                                        ))))))
                        .then(class_2170.method_9247("retirer")
                                .requires(RenrenixPermissions::isAdministrator)
                                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                                        .then(class_2170.method_9244("objet", class_2232.method_9441()).suggests(JOB_ITEM_SUGGESTIONS)
                                                .executes(context -> removeJobItem(
                                                        context.getSource(), getString(context, "job"), jobItem(context)
                                                ))))))
                .then(class_2170.method_9247("attribuer")
                        .requires(RenrenixPermissions::isAdministrator)
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> grantCurrentJobLoadout(
                                        context.getSource(), class_2186.method_9315(context, "joueur")
                                ))))
                .then(class_2170.method_9247("recuperer")
                        .requires(RenrenixPermissions::isAdministrator)
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> reclaimCurrentJobLoadout(
                                        context.getSource(), class_2186.method_9315(context, "joueur")
                                ))))
                .then(class_2170.method_9247("historique")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> showJobLoadoutHistory(
                                        context.getSource(), class_2186.method_9315(context, "joueur")
                                )))));

        // Alias des sous-commandes de /jobdotation.
        dispatcher.register(class_2170.method_9247("setarmor").requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                        .then(class_2170.method_9244("emplacement", StringArgumentType.word()).suggests(JOB_ARMOR_SLOT_SUGGESTIONS)
                                .then(class_2170.method_9244("objet", class_2232.method_9441()).suggests(JOB_ITEM_SUGGESTIONS)
                                        .executes(c -> setJobArmor(c.getSource(), getString(c, "job"), getString(c, "emplacement"), jobItem(c)))))));
        dispatcher.register(class_2170.method_9247("delarmor").requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                        .then(class_2170.method_9244("emplacement", StringArgumentType.word()).suggests(JOB_ARMOR_SLOT_SUGGESTIONS)
                                .executes(c -> removeJobArmor(c.getSource(), getString(c, "job"), getString(c, "emplacement"))))));
        dispatcher.register(class_2170.method_9247("setjobitem").requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                        .then(class_2170.method_9244("objet", class_2232.method_9441()).suggests(JOB_ITEM_SUGGESTIONS)
                                .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 2304))
                                        .executes(c -> setJobItem(c.getSource(), getString(c, "job"), jobItem(c), getInteger(c, "quantite")))))));
        dispatcher.register(class_2170.method_9247("deljobitem").requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                        .then(class_2170.method_9244("objet", class_2232.method_9441()).suggests(JOB_ITEM_SUGGESTIONS)
                                .executes(c -> removeJobItem(c.getSource(), getString(c, "job"), jobItem(c))))));
        // Staff-only like "jobdotation info", since it only reads.
        dispatcher.register(class_2170.method_9247("jobinfo").requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                        .executes(c -> showJobLoadout(c.getSource(), getString(c, "job")))));
        // With no argument this lists every loadout. With a job it shows that loadout in detail,
        // the same as /jobinfo.
        dispatcher.register(class_2170.method_9247("jobstatus").requires(RenrenixPermissions::isStaff)
                .executes(c -> listJobLoadouts(c.getSource()))
                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                        .executes(c -> showJobLoadout(c.getSource(), getString(c, "job")))));
        dispatcher.register(class_2170.method_9247("setjobstatus").requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                        .then(class_2170.method_9244("actif", BoolArgumentType.bool())
                                .executes(c -> setJobLoadoutStatus(c.getSource(), getString(c, "job"), getBool(c, "actif"))))));
        dispatcher.register(class_2170.method_9247("jobkit").requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .executes(c -> grantCurrentJobLoadout(c.getSource(), class_2186.method_9315(c, "joueur")))));
        dispatcher.register(class_2170.method_9247("retourdotation").requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .executes(c -> reclaimCurrentJobLoadout(c.getSource(), class_2186.method_9315(c, "joueur")))));
        dispatcher.register(class_2170.method_9247("jobhistory").requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .executes(c -> showJobLoadoutHistory(c.getSource(), class_2186.method_9315(c, "joueur")))));
    }

    /** The typed item id; without a namespace (read as minecraft's) its path alone, so an alias stays one. */
    private static String jobItem(CommandContext<class_2168> context) {
        class_2960 id = class_2232.method_9443(context, "objet");
        return "minecraft".equals(id.method_12836()) ? id.method_12832() : id.toString();
    }

    /**
     * Shared pattern for every loadout edit. The manager's message is shown as success or error.
     * The staff log is written only when the change succeeded. The command returns 1 or 0 to
     * match. In the log only the job goes through JobType.normalize, while slot and item text
     * appear as the caller typed them (a minecraft: item id without its namespace).
     */
    private static int setJobArmor(class_2168 source, String job, String slot, String itemInput) {
        JobLoadoutManager.UpdateResult result = JobLoadoutManager.setArmor(source.method_9211(), job, slot, itemInput);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) staffLog(source, "jobdotation armure " + JobType.normalize(job) + " " + slot + " " + itemInput);
        return result.success() ? 1 : 0;
    }

    /**
     * Without a player behind the source this returns 0 before the manager is called. Otherwise
     * the main-hand stack as it is right now is passed to the manager.
     */
    private static int setJobArmorFromHand(class_2168 source, String job, String slot) {
        class_3222 player = commandPlayer(source);
        if (player == null) return 0;
        JobLoadoutManager.UpdateResult result = JobLoadoutManager.setArmorFromHand(source.method_9211(), job, slot, player.method_5998(class_1268.field_5808));
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) staffLog(source, "jobdotation armure main " + JobType.normalize(job) + " " + slot);
        return result.success() ? 1 : 0;
    }

    private static int removeJobArmor(class_2168 source, String job, String slot) {
        JobLoadoutManager.UpdateResult result = JobLoadoutManager.removeArmor(source.method_9211(), job, slot);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) staffLog(source, "jobdotation armure retirer " + JobType.normalize(job) + " " + slot);
        return result.success() ? 1 : 0;
    }

    private static int setJobItem(class_2168 source, String job, String itemInput, int quantity) {
        JobLoadoutManager.UpdateResult result = JobLoadoutManager.setItem(source.method_9211(), job, itemInput, quantity);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) staffLog(source, "jobdotation objet " + JobType.normalize(job) + " " + itemInput + " x" + quantity);
        return result.success() ? 1 : 0;
    }

    /**
     * The quantity comes from the command argument, not from the size of the held stack.
     */
    private static int setJobItemFromHand(class_2168 source, String job, int quantity) {
        class_3222 player = commandPlayer(source);
        if (player == null) return 0;
        JobLoadoutManager.UpdateResult result = JobLoadoutManager.setItemFromHand(source.method_9211(), job, player.method_5998(class_1268.field_5808), quantity);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) staffLog(source, "jobdotation objet main " + JobType.normalize(job) + " x" + quantity);
        return result.success() ? 1 : 0;
    }

    /**
     * The item to remove is identified by the stack in the caller's main hand, not by a typed id.
     * The log line records only the job.
     */
    private static int removeJobItemFromHand(class_2168 source, String job) {
        class_3222 player = commandPlayer(source);
        if (player == null) return 0;
        JobLoadoutManager.UpdateResult result = JobLoadoutManager.removeItemFromHand(source.method_9211(), job, player.method_5998(class_1268.field_5808));
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) staffLog(source, "jobdotation objet retirer-main " + JobType.normalize(job));
        return result.success() ? 1 : 0;
    }

    private static int removeJobItem(class_2168 source, String job, String itemInput) {
        JobLoadoutManager.UpdateResult result = JobLoadoutManager.removeItem(source.method_9211(), job, itemInput);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) staffLog(source, "jobdotation objet retirer " + JobType.normalize(job) + " " + itemInput);
        return result.success() ? 1 : 0;
    }

    /**
     * Log and reply follow the shared pattern. The logged value is the boolean exactly as parsed,
     * "true" or "false".
     */
    private static int setJobLoadoutStatus(class_2168 source, String job, boolean enabled) {
        JobLoadoutManager.UpdateResult result = JobLoadoutManager.setEnabled(source.method_9211(), job, enabled);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) staffLog(source, "jobdotation statut " + JobType.normalize(job) + " " + enabled);
        return result.success() ? 1 : 0;
    }

    /**
     * Prints one line per view returned by the manager. Enabled and disabled entries get different
     * colors and labels. The armor count is shown out of the four armor slots. The word "objet"
     * takes the plural for any count other than 1, including 0.
     */
    private static int listJobLoadouts(class_2168 source) {
        reply(source, RpText.header("Statut des dotations de métier"));
        for (JobLoadoutManager.JobLoadoutView view : JobLoadoutManager.list(source.method_9211())) {
            class_124 color = view.enabled() ? class_124.field_1060 : class_124.field_1063;
            String status = view.enabled() ? "ACTIF" : "INACTIF";
            reply(source, RpText.readable(
                    "• " + JobType.staffName(view.job()) + " : " + status
                            + " — Armure " + view.armorCount() + "/4 — "
                            + view.itemTypeCount() + (view.itemTypeCount() == 1 ? " objet" : " objets"),
                    color
            ));
        }
        // The result is the number of known job ids, not the number of lines printed. Callers that
        // read the command result get the job count even when the manager lists fewer entries.
        return JobType.IDS.size();
    }

    private static int showJobLoadout(class_2168 source, String job) {
        JobLoadoutManager.JobLoadoutView view = JobLoadoutManager.view(source.method_9211(), job);
        // A null view means the job name did not resolve, and it is the only failure path of this
        // command.
        if (view == null) { reply(source, RpText.error("Métier invalide.")); return 0; }
        reply(source, RpText.header("Dotation — " + JobType.staffName(view.job())));
        reply(source, RpText.field("Statut", view.enabled() ? "Actif" : "Inactif"));
        // The slots are listed in a fixed head-to-feet order instead of the map's own order, and a
        // slot with no entry prints "Aucun". The output therefore always has four armor lines.
        for (String slot : List.of("head", "chest", "legs", "feet")) {
            String itemId = view.armor().get(slot);
            reply(source, RpText.field(
                    JobLoadoutManager.slotLabel(slot),
                    itemId == null ? "Aucun" : JobLoadoutManager.displayConfiguredEntry(source.method_9211(), view.job(), itemId)));
        }
        if (view.items().isEmpty()) {
            reply(source, RpText.field("Objets", "Aucun"));
        } else {
            reply(source, RpText.header("Objets remis"));
            // Entries are sorted by item key so the listing comes out in the same order on every
            // call, whatever the map's iteration order.
            view.items().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> reply(source,
                    RpText.field("Objet", entry.getValue() + " × " + JobLoadoutManager.displayConfiguredEntry(source.method_9211(), view.job(), entry.getKey()))
            ));
        }
        // Reports success once the job resolves, even when no armor or items are configured.
        return 1;
    }

    /**
     * Grants the loadout of the job currently stored in the target's profile, not a job named by
     * the caller. When applyJobLoadout reports it did not apply, the reply calls the loadout
     * inactive and nothing is logged.
     */
    private static int grantCurrentJobLoadout(class_2168 source, class_3222 target) {
        RpProfile profile = RpDataManager.get(target);
        JobLoadoutManager.GrantResult result = applyJobLoadout(target, profile.getJob());
        if (!result.applied()) {
            reply(source, RpText.error("La dotation de " + JobType.staffName(profile.getJob()) + " est inactive."));
            return 0;
        }
        reply(source, RpText.success("Dotation remise à " + profile.getDisplayName(target.method_5477().getString()) + "."));
        // The log line uses the raw player name and the job as stored in the profile, while the
        // reply above uses the profile's display name.
        staffLog(source, "jobdotation attribuer " + target.method_5477().getString() + " -> " + profile.getJob());
        return 1;
    }

    private static int reclaimCurrentJobLoadout(class_2168 source, class_3222 target) {
        RpProfile profile = RpDataManager.get(target);
        JobLoadoutManager.ReclaimResult result = JobLoadoutManager.reclaim(target, profile.getJob());
        String name = profile.getDisplayName(target.method_5477().getString());
        if (result.items() == 0) {
            reply(source, RpText.warning("Aucun objet de dotation traçable à récupérer pour " + name + "."));
        } else {
            reply(source, RpText.success("Dotation récupérée pour "
                    + name
                    + " : "
                    + result.items()
                    + (result.items() == 1 ? " objet" : " objets")
                    + "."));
            target.method_7353(RpText.info(
                    "Votre dotation de " + JobType.staffName(profile.getJob()) + " a été restituée."
            ), false);
        }
        staffLog(source, "jobdotation recuperer " + target.method_5477().getString() + " -> " + profile.getJob() + " items=" + result.items());
        return result.items() > 0 ? 1 : 0;
    }

    private static int showJobLoadoutHistory(class_2168 source, class_3222 target) {
        RpProfile profile = RpDataManager.get(target);
        JobLoadoutManager.PlayerLifecycleView lifecycle =
                JobLoadoutManager.lifecycleView(source.method_9211(), target.method_5667());
        reply(source, RpText.header("Historique des dotations — " + profile.getDisplayName(target.method_5477().getString())));
        reply(source, RpText.field("Métier actuel", JobType.staffName(profile.getJob())));
        if (lifecycle.history().isEmpty()) {
            reply(source, RpText.readable("Aucune opération enregistrée.", class_124.field_1080));
            return 1;
        }
        // Shows at most the 10 most recent entries, newest first
        int start = Math.max(0, lifecycle.history().size() - 10);
        for (int index = lifecycle.history().size() - 1; index >= start; index--) {
            reply(source, RpText.readable("• " + lifecycle.history().get(index), class_124.field_1080));
        }
        return lifecycle.history().size() - start;
    }

    private static JobLoadoutManager.GrantResult applyJobLoadout(
            class_3222 target,
            String job
    ) {
        JobLoadoutManager.GrantResult result = JobLoadoutManager.apply(target, job);
        if (result.applied()) {
            String message = "Dotation de " + JobType.staffName(job) + " reçue : "
                    + result.equipped()
                    + (result.equipped() == 1 ? " pièce équipée, " : " pièces équipées, ")
                    + result.inserted()
                    + (result.inserted() == 1 ? " objet rangé" : " objets rangés");
            if (result.dropped() > 0) {
                message += ", " + result.dropped() + " déposé(s) au sol faute de place";
            }
            target.method_7353(RpText.success(message + "."), false);
        }
        return result;
    }

    private static void transitionJobLoadout(class_3222 target, String previousJob, String nextJob) {
        JobLoadoutManager.TransitionResult transition = JobLoadoutManager.transition(target, previousJob, nextJob);
        announceJobLoadout(target, nextJob, transition);
    }

    private static void announceJobLoadout(
            class_3222 target,
            String nextJob,
            JobLoadoutManager.TransitionResult transition
    ) {
        if (transition == null) {
            return;
        }
        if (transition.reclaimed().items() > 0) {
            target.method_7353(RpText.info(
                    "Ancienne dotation restituée : "
                            + transition.reclaimed().items()
                            + (transition.reclaimed().items() == 1 ? " objet." : " objets.")
            ), false);
        }
        JobLoadoutManager.GrantResult result = transition.granted();
        if (result.applied()) {
            String message = "Dotation de " + JobType.staffName(nextJob) + " reçue : "
                    + result.equipped()
                    + (result.equipped() == 1 ? " pièce équipée, " : " pièces équipées, ")
                    + result.inserted()
                    + (result.inserted() == 1 ? " objet rangé" : " objets rangés");
            if (result.dropped() > 0) {
                message += ", " + result.dropped() + " déposé(s) au sol faute de place";
            }
            target.method_7353(RpText.success(message + "."), false);
        }
    }

    private static void registerSetTpJob(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("settpjob").requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                        .then(class_2170.method_9244("position", class_2277.method_9737()).executes(ctx -> {
                            String job = StringArgumentType.getString(ctx, "job").toLowerCase();
                            if (!JobType.isValid(job)) {
                                reply(ctx.getSource(), RpText.error("Métier invalide."));
                                return 0;
                            }
                            class_243 pos = class_2277.method_9736(ctx, "position");
                            JobSpawnManager.setSpawn(ctx.getSource().method_9211(), job,
                                    ctx.getSource().method_9225(), pos.field_1352, pos.field_1351, pos.field_1350);
                            reply(ctx.getSource(), RpText.success("Spawn métier défini pour " + JobType.visibleName(job) + " : " + formatPos(pos)));
                            return 1;
                        }))));
    }

    private static void registerIntroduction(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("intro").requires(RenrenixPermissions::isAdministrator)
                .executes(ctx -> listIntroductionPoints(ctx.getSource()))
                .then(class_2170.method_9247("set").then(class_2170.method_9244("point", StringArgumentType.word())
                        .suggests(INTRO_POINT_SUGGESTIONS)
                        .executes(ctx -> setIntroductionPoint(ctx.getSource(),
                                StringArgumentType.getString(ctx, "point")))))
                .then(class_2170.method_9247("liste").executes(ctx -> listIntroductionPoints(ctx.getSource())))
                .then(class_2170.method_9247("retirer").then(class_2170.method_9244("point", StringArgumentType.word())
                        .suggests(INTRO_POINT_SUGGESTIONS)
                        .executes(ctx -> removeIntroductionPoint(ctx.getSource(),
                                StringArgumentType.getString(ctx, "point")))))
                .then(class_2170.method_9247("afficher")
                        .executes(ctx -> previewIntroduction(ctx.getSource(), getPlayerOrNull(ctx.getSource())))
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(ctx -> previewIntroduction(ctx.getSource(),
                                        class_2186.method_9315(ctx, "joueur")))))
        );
    }

    private static int setIntroductionPoint(class_2168 source, String rawPoint) {
        class_3222 player = getPlayerOrNull(source);
        if (player == null) {
            reply(source, RpText.error("Cette commande doit être utilisée en jeu pour enregistrer la position et le regard."));
            return 0;
        }
        String pointId = normalizeIntroductionPoint(rawPoint);
        RenrenixConfig config = RenrenixConfig.get(source.method_9211());
        RenrenixConfig.IntroPointCoords point = introductionPoint(config, pointId);
        if (point == null) {
            reply(source, RpText.error("Point inconnu. Choisissez 1, 2, 3, guilde ou arrivée."));
            return 0;
        }

        // Camera points use the eye position, the others the feet position
        class_243 position = switch (pointId) {
            case "1", "2", "3" -> player.method_33571();
            default -> player.method_19538();
        };

        point.enabled = true;
        point.world = source.method_9225().method_27983().method_29177().toString();
        point.x = position.field_1352;
        point.y = position.field_1351;
        point.z = position.field_1350;
        point.yaw = player.method_36454();
        point.pitch = player.method_36455();
        RenrenixConfig.saveCurrent(source.method_9211());
        if ("guilde".equals(pointId)) {
            RenrenixPackets.repairFirstGuildObjectives(source.method_9211());
        }

        String label = introductionPointLabel(pointId);
        reply(source, RpText.success(label + " enregistrée : " + formatPos(position)
                + " • regard " + Math.round(point.yaw) + "° / " + Math.round(point.pitch) + "°."));
        staffLog(source, "intro set " + pointId + " " + point.world + " " + formatPos(position));
        return 1;
    }

    private static int removeIntroductionPoint(class_2168 source, String rawPoint) {
        String pointId = normalizeIntroductionPoint(rawPoint);
        RenrenixConfig config = RenrenixConfig.get(source.method_9211());
        RenrenixConfig.IntroPointCoords point = introductionPoint(config, pointId);
        if (point == null) {
            reply(source, RpText.error("Point inconnu. Choisissez 1, 2, 3, guilde ou arrivée."));
            return 0;
        }
        point.enabled = false;
        RenrenixConfig.saveCurrent(source.method_9211());
        reply(source, RpText.success(introductionPointLabel(pointId) + " retirée."));
        staffLog(source, "intro retirer " + pointId);
        return 1;
    }

    private static int listIntroductionPoints(class_2168 source) {
        RenrenixConfig config = RenrenixConfig.get(source.method_9211());
        reply(source, RpText.header("INTRODUCTION — TRAJET DE CAMÉRA"));
        for (String pointId : INTRO_POINT_IDS) {
            RenrenixConfig.IntroPointCoords point = introductionPoint(config, pointId);
            if (point == null || !point.enabled) {
                reply(source, RpText.readable("• " + introductionPointLabel(pointId) + " : non définie", class_124.field_1080));
                continue;
            }
            reply(source, RpText.readable("• " + introductionPointLabel(pointId) + " : ", class_124.field_1065)
                    .method_10852(RpText.readable(point.world + " • " + formatIntroPoint(point), class_124.field_1068)));
        }
        if (introductionPathReady(config)) {
            reply(source, RpText.success("Le trajet 1 → 2 → 3 est prêt. Utilisez /intro afficher."));
        } else {
            reply(source, RpText.error("Le trajet est incomplet : définissez les positions 1, 2 et 3 dans le même monde."));
        }
        reply(source, RpText.info("Placez-vous, regardez dans la direction voulue, puis utilisez /intro set <point>."));
        return 1;
    }

    private static int previewIntroduction(class_2168 source, class_3222 target) {
        if (target == null) {
            reply(source, RpText.error("Joueur introuvable. Utilisez /intro afficher <joueur> depuis la console."));
            return 0;
        }
        RenrenixConfig config = RenrenixConfig.get(source.method_9211());
        if (!introductionPathReady(config)) {
            reply(source, RpText.error("Définissez d'abord les positions 1, 2 et 3 dans le même monde."));
            return 0;
        }
        String targetWorld = target.method_37908().method_27983().method_29177().toString();
        if (!config.introduction.position1.world.equals(targetWorld)) {
            reply(source, RpText.error("Le joueur doit être dans le monde du trajet : "
                    + config.introduction.position1.world + "."));
            return 0;
        }
        RenrenixPackets.openIntroduction(target);
        reply(source, RpText.success("Introduction affichée pour " + target.method_5477().getString() + "."));
        staffLog(source, "intro afficher " + target.method_5477().getString());
        return 1;
    }

    private static void registerObjectives(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("objectif").requires(RenrenixPermissions::isStaff)
                .executes(ctx -> listObjectives(ctx.getSource()))
                .then(class_2170.method_9247("liste")
                        .executes(ctx -> listObjectives(ctx.getSource())))
                .then(class_2170.method_9247("interactions")
                        .executes(ctx -> showObjectiveInteractions(ctx.getSource())))
                .then(class_2170.method_9247("creer").requires(RenrenixPermissions::isAdministrator)
                        .then(class_2170.method_9244("id", StringArgumentType.word())
                                .then(class_2170.method_9244("position", class_2277.method_9737())
                                        .then(class_2170.method_9244("nom", StringArgumentType.string())
                                                .then(class_2170.method_9244("description", StringArgumentType.greedyString())
                                                        .executes(ctx -> createObjective(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "id"),
                                                                class_2277.method_9736(ctx, "position"),
                                                                StringArgumentType.getString(ctx, "nom"),
                                                                StringArgumentType.getString(ctx, "description"))))))))
                .then(class_2170.method_9247("ici").requires(RenrenixPermissions::isAdministrator)
                        .then(class_2170.method_9244("objectif", StringArgumentType.word())
                                .suggests(OBJECTIVE_ID_SUGGESTIONS)
                                .executes(ctx -> moveObjectiveHere(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "objectif")))))
                .then(class_2170.method_9247("set").requires(RenrenixPermissions::isAdministrator)
                        .then(class_2170.method_9244("job", StringArgumentType.word())
                                .suggests(JOB_SUGGESTIONS)
                                .then(class_2170.method_9244("texte", StringArgumentType.string())
                                        .executes(ctx -> setJobObjectivePresentation(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "job"),
                                                StringArgumentType.getString(ctx, "texte"),
                                                ""))
                                        .then(class_2170.method_9247("couleur")
                                                .then(class_2170.method_9244("couleur", StringArgumentType.word())
                                                        .suggests((ctx, builder) -> class_2172.method_9265(ObjectiveManager.COLORS, builder))
                                                        .executes(ctx -> setJobObjectivePresentation(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "job"),
                                                                StringArgumentType.getString(ctx, "texte"),
                                                                StringArgumentType.getString(ctx, "couleur"))))))))
                .then(class_2170.method_9247("condition").requires(RenrenixPermissions::isAdministrator)
                        .then(class_2170.method_9244("objectif", StringArgumentType.word())
                                .suggests(OBJECTIVE_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("manuel")
                                        .executes(ctx -> setObjectiveCompletion(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "objectif"),
                                                "manuel", "", 8.0D)))
                                .then(class_2170.method_9247("proximite")
                                        .executes(ctx -> setObjectiveCompletion(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "objectif"),
                                                "proximite", "", 8.0D))
                                        .then(class_2170.method_9244("rayon", DoubleArgumentType.doubleArg(1.0D, 64.0D))
                                                .executes(ctx -> setObjectiveCompletion(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "objectif"),
                                                        "proximite", "",
                                                        DoubleArgumentType.getDouble(ctx, "rayon")))))
                                .then(class_2170.method_9247("objet")
                                        .then(class_2170.method_9244("identifiant", StringArgumentType.greedyString())
                                                .executes(ctx -> setObjectiveCompletion(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "objectif"),
                                                        "objet", StringArgumentType.getString(ctx, "identifiant"), 8.0D))))
                                .then(class_2170.method_9247("interaction")
                                        .then(class_2170.method_9244("cle", StringArgumentType.word())
                                                .suggests(OBJECTIVE_INTERACTION_SUGGESTIONS)
                                                .executes(ctx -> setObjectiveCompletion(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "objectif"),
                                                        "interaction", StringArgumentType.getString(ctx, "cle"), 8.0D))))))
                .then(class_2170.method_9247("valider").requires(RenrenixPermissions::isAdministrator)
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(ctx -> completeObjective(ctx.getSource(),
                                        class_2186.method_9315(ctx, "joueur")))))
                .then(class_2170.method_9247("suivant").requires(RenrenixPermissions::isAdministrator)
                        .then(class_2170.method_9244("objectif", StringArgumentType.word())
                                .suggests(OBJECTIVE_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("aucun")
                                        .executes(ctx -> setNextObjective(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "objectif"), "")))
                                .then(class_2170.method_9244("suivant", StringArgumentType.word())
                                        .suggests(OBJECTIVE_ID_SUGGESTIONS)
                                        .executes(ctx -> setNextObjective(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "objectif"),
                                                StringArgumentType.getString(ctx, "suivant"))))))
                .then(class_2170.method_9247("donner")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("objectif", StringArgumentType.word())
                                        .suggests(OBJECTIVE_ID_SUGGESTIONS)
                                        .executes(ctx -> giveObjective(ctx.getSource(),
                                                class_2186.method_9315(ctx, "joueur"),
                                                StringArgumentType.getString(ctx, "objectif"))))))
                .then(class_2170.method_9247("retirer")
                        .then(class_2170.method_9247("joueur")
                                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                        .executes(ctx -> clearObjective(ctx.getSource(),
                                                class_2186.method_9315(ctx, "joueur")))))
                        .then(class_2170.method_9244("objectif", StringArgumentType.word())
                                .suggests(OBJECTIVE_ID_SUGGESTIONS)
                                .requires(RenrenixPermissions::isAdministrator)
                                .executes(ctx -> deleteObjective(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "objectif")))))
                .then(class_2170.method_9247("supprimer").requires(RenrenixPermissions::isAdministrator)
                        .then(class_2170.method_9244("objectif", StringArgumentType.word())
                                .suggests(OBJECTIVE_ID_SUGGESTIONS)
                                .executes(ctx -> deleteObjective(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "objectif")))))
                .then(class_2170.method_9247("info")
                        .then(class_2170.method_9244("objectif", StringArgumentType.word())
                                .suggests(OBJECTIVE_ID_SUGGESTIONS)
                                .executes(ctx -> showObjective(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "objectif"))))));
    }
    private static int setJobObjectivePresentation(net.minecraft.class_2168 source, String jobInput, String text, String color) {
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.setJobPresentation(source.method_9211(), jobInput, text, color);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            refreshActiveObjective(source.method_9211(), result.objective());
            // The job is logged in normalized form, so the log shows the same key whatever
            // spelling was typed.
            staffLog(source, "objectif set job=" + JobType.normalize(jobInput) + " id=" + result.objective().id + " couleur=" + result.objective().color);
        }
        // Every handler returns 1 on success and 0 on failure as its Brigadier command result.
        return result.success() ? 1 : 0;
    }

    private static int setObjectiveCompletion(net.minecraft.class_2168 source, String id, String mode, String value, double radius) {
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.setCompletion(source.method_9211(), id, mode, value, radius);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            refreshActiveObjective(source.method_9211(), result.objective());
            staffLog(source, "objectif condition id=" + result.objective().id + " mode=" + result.objective().completionMode + " value=" + result.objective().completionValue);
        }
        return result.success() ? 1 : 0;
    }

    private static int setNextObjective(net.minecraft.class_2168 source, String id, String nextId) {
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.setNextObjective(source.method_9211(), id, nextId);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            // Only the chain link changes, so no packets are sent to players.
            staffLog(source, "objectif suivant id=" + result.objective().id + " next=" + result.objective().nextObjectiveId);
        }
        return result.success() ? 1 : 0;
    }

    /**
     * Acts on the target's own active objective. No packet is sent from here.
     */
    private static int completeObjective(net.minecraft.class_2168 source, net.minecraft.class_3222 player) {
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.complete(player);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            staffLog(source, "objectif valider joueur=" + player.method_5477().getString() + " id=" + result.objective().id);
        }
        return result.success() ? 1 : 0;
    }

    /**
     * Only players whose active objective has the same id get the new definition. Others keep
     * their current display. A null definition sends nothing.
     */
    private static void refreshActiveObjective(net.minecraft.server.MinecraftServer server, ObjectiveManager.ObjectiveDefinition edited) {
        if (edited == null) {
            return;
        }
        for (net.minecraft.class_3222 player : server.method_3760().method_14571()) {
            ObjectiveManager.ObjectiveDefinition active = ObjectiveManager.activeFor(server, player.method_5667());
            if (active != null && active.id.equals(edited.id)) {
                // The edited definition is sent as it is; it is not looked up again for each
                // player.
                RenrenixPackets.sendObjective(player, edited);
            }
        }
    }

    /**
     * When a player creates an objective it is also assigned to them, so they see the marker at
     * once. From the console no assignment is made. A failed assignment stays silent and creation
     * still counts as a success.
     */
    private static int createObjective(net.minecraft.class_2168 source, String id, net.minecraft.class_243 pos, String title, String description) {
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.create(source.method_9211(), source.method_9225(), id, pos, title, description);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            net.minecraft.class_3222 player = getPlayerOrNull(source);
            if (player != null) {
                ObjectiveManager.ObjectiveResult assignment = ObjectiveManager.assign(source.method_9211(), player.method_5667(), result.objective().id);
                if (assignment.success()) {
                    RenrenixPackets.sendObjective(player, assignment.objective());
                    player.method_7353(RpText.info("Repère actif : " + assignment.objective().title + "."), false);
                }
            }
            staffLog(source, "objectif creer " + result.objective().id + " " + formatPos(pos));
        }
        return result.success() ? 1 : 0;
    }

    /**
     * A player is required because both the world and the new position come from that player's
     * location.
     */
    private static int moveObjectiveHere(net.minecraft.class_2168 source, String id) {
        net.minecraft.class_3222 player = getPlayerOrNull(source);
        if (player == null) {
            reply(source, RpText.error("La commande /objectif ici doit être utilisée en jeu."));
            return 0;
        }
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.move(source.method_9211(), player.method_51469(), id, player.method_19538());
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            // Same resend rule as refreshActiveObjective: only players whose active objective is
            // the moved one are updated.
            for (net.minecraft.class_3222 online : source.method_9211().method_3760().method_14571()) {
                ObjectiveManager.ObjectiveDefinition active = ObjectiveManager.activeFor(source.method_9211(), online.method_5667());
                if (active != null && active.id.equals(result.objective().id)) {
                    RenrenixPackets.sendObjective(online, result.objective());
                }
            }
            staffLog(source, "objectif ici " + result.objective().id + " " + formatPos(player.method_19538()));
        }
        return result.success() ? 1 : 0;
    }

    /**
     * The packet and the chat notice go to the target only on success. The staff reply names the
     * target.
     */
    private static int giveObjective(net.minecraft.class_2168 source, net.minecraft.class_3222 target, String id) {
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.assign(source.method_9211(), target.method_5667(), id);
        reply(source, result.success() ? RpText.success(result.message() + " Joueur : " + target.method_5477().getString() + ".") : RpText.error(result.message()));
        if (result.success()) {
            RenrenixPackets.sendObjective(target, result.objective());
            target.method_7353(RpText.info("Nouvel objectif : " + result.objective().title + "."), false);
            staffLog(source, "objectif donner " + target.method_5477().getString() + " " + result.objective().id);
        }
        return result.success() ? 1 : 0;
    }

    /**
     * The client display is cleared only when the stored objective was actually removed.
     */
    private static int clearObjective(net.minecraft.class_2168 source, net.minecraft.class_3222 target) {
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.clear(source.method_9211(), target.method_5667());
        reply(source, result.success() ? RpText.success(result.message() + " Joueur : " + target.method_5477().getString() + ".") : RpText.error(result.message()));
        if (result.success()) {
            RenrenixPackets.clearObjective(target);
            target.method_7353(RpText.info("Votre objectif actif a été retiré."), false);
            staffLog(source, "objectif retirer " + target.method_5477().getString());
        }
        return result.success() ? 1 : 0;
    }

    /**
     * The clear packets are sent after removal because activeFor is read once the objective is
     * gone. Players who had no objective at all also get a clear packet.
     */
    private static int deleteObjective(net.minecraft.class_2168 source, String id) {
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.remove(source.method_9211(), id);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            for (net.minecraft.class_3222 player : source.method_9211().method_3760().method_14571()) {
                if (ObjectiveManager.activeFor(source.method_9211(), player.method_5667()) == null) {
                    RenrenixPackets.clearObjective(player);
                }
            }
            staffLog(source, "objectif supprimer " + id);
        }
        return result.success() ? 1 : 0;
    }

    private static int listObjectives(net.minecraft.class_2168 source) {
        List<ObjectiveManager.ObjectiveDefinition> objectives = ObjectiveManager.list(source.method_9211());
        // An empty list still returns 1. It is reported as information, not as an error.
        if (objectives.isEmpty()) {
            reply(source, RpText.info("Aucun objectif RP enregistré."));
            return 1;
        }
        reply(source, RpText.header("Objectifs RP"));
        for (ObjectiveManager.ObjectiveDefinition objective : objectives) {
            // Coordinates are rounded to whole blocks, so 10.5 shows as 11 and -10.5 as -10.
            reply(source, RpText.readable(objective.id + " : " + objective.title + " · " + Math.round(objective.x) + " " + Math.round(objective.y) + " " + Math.round(objective.z), net.minecraft.class_124.field_1065));
        }
        return 1;
    }

    private static int showObjectiveInteractions(net.minecraft.class_2168 source) {
        reply(source, RpText.header("Registre des interactions d'objectifs"));
        reply(source, RpText.info("Configuration : /objectif condition <objectif> interaction <clé>"));
        for (ObjectiveManager.InteractionKeyInfo info : ObjectiveManager.INTERACTION_REGISTRY) {
            reply(source, RpText.field(info.key(), info.name()));
            reply(source, RpText.info("But : " + info.purpose()));
            reply(source, RpText.info("Émis par : " + info.emitter() + " — Condition : " + info.trigger() + "."));
            reply(source, RpText.info("Exemple : " + info.example() + "."));
        }
        reply(source, RpText.info("La position de l'objectif se règle avec /objectif ici <objectif> ; la clé est émise par l'action serveur, jamais par le client."));
        // The result is the number of registered keys, so it is 0 when the registry is empty.
        return ObjectiveManager.INTERACTION_REGISTRY.size();
    }

    private static int showObjective(net.minecraft.class_2168 source, String id) {
        ObjectiveManager.ObjectiveDefinition objective = ObjectiveManager.get(source.method_9211(), id);
        if (objective == null) {
            reply(source, RpText.error("Objectif introuvable : " + id + "."));
            return 0;
        }
        reply(source, RpText.header("Objectif " + objective.id));
        reply(source, RpText.readable("Nom : " + objective.title, net.minecraft.class_124.field_1065));
        reply(source, RpText.readable("Description : " + objective.description, net.minecraft.class_124.field_1068));
        reply(source, RpText.readable("Lieu : " + objective.world + " · " + Math.round(objective.x) + " " + Math.round(objective.y) + " " + Math.round(objective.z), net.minecraft.class_124.field_1080));
        return 1;
    }

    private static int setJobObjective(net.minecraft.class_2168 source, String job, String objectiveId) {
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.setJobObjective(source.method_9211(), job, objectiveId);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            staffLog(source, "jobadmin objectif " + JobType.normalize(job) + " " + result.objective().id);
        }
        return result.success() ? 1 : 0;
    }

    private static int clearJobObjective(net.minecraft.class_2168 source, String job) {
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.clearJobObjective(source.method_9211(), job);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            staffLog(source, "jobadmin objectif retirer " + JobType.normalize(job));
        }
        return result.success() ? 1 : 0;
    }

    /**
     * Only positions 1 to 3 count here. All three must exist, be enabled and name the same
     * non-null world. The guild and arrival points are not checked.
     */
    private static boolean introductionPathReady(RenrenixConfig config) {
        if (config == null || config.introduction == null) {
            return false;
        }
        RenrenixConfig.IntroPointCoords start = config.introduction.position1;
        RenrenixConfig.IntroPointCoords rightWall = config.introduction.position2;
        RenrenixConfig.IntroPointCoords firstJob = config.introduction.position3;
        // start.world is checked for null first, so the equals calls after it cannot fail on it.
        return start != null && rightWall != null && firstJob != null
                && start.enabled && rightWall.enabled && firstJob.enabled
                && start.world != null
                && start.world.equals(rightWall.world)
                && start.world.equals(firstJob.world);
    }

    /**
     * Expects a key already passed through normalizeIntroductionPoint. Any other value gives null.
     */
    private static RenrenixConfig.IntroPointCoords introductionPoint(RenrenixConfig config, String point) {
        if (config == null || point == null) {
            return null;
        }
        return switch (point) {
            case "1" -> config.introduction.position1;
            case "2" -> config.introduction.position2;
            case "3" -> config.introduction.position3;
            case "guilde" -> config.introduction.guild;
            case "arrivee" -> config.firstConnection;
            default -> null;
        };
    }

    /**
     * Aliases map to the canonical keys "1", "2", "3", "guilde" and "arrivee", and both "arrivee"
     * and "arrivée" are accepted. Unknown input is returned trimmed and lowercased, and null
     * becomes "". That unknown key then gets null from introductionPoint and the generic label.
     */
    private static String normalizeIntroductionPoint(String value) {
        return switch (value == null ? "" : value.trim().toLowerCase(Locale.ROOT)) {
            case "1", "pos1", "position1" -> "1";
            case "2", "pos2", "position2" -> "2";
            case "3", "pos3", "position3" -> "3";
            case "guilde", "guild" -> "guilde";
            case "arrivee", "arrivée", "spawn" -> "arrivee";
            default -> value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        };
    }

    /**
     * The switch throws on null, so callers pass a normalized key, which is never null.
     */
    private static String introductionPointLabel(String point) {
        return switch (point) {
            case "1" -> "Position 1";
            case "2" -> "Position 2";
            case "3" -> "Position 3";
            case "guilde" -> "Destination Guilde d'Renrenix";
            case "arrivee" -> "Arrivée du joueur";
            default -> "Point d'introduction";
        };
    }

    /**
     * Locale.ROOT keeps '.' as the decimal mark. For example x=12.46, yaw=89.6 gives "12.5 …" and
     * "regard 90°".
     */
    private static String formatIntroPoint(RenrenixConfig.IntroPointCoords point) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f • regard %.0f° / %.0f°", point.x, point.y, point.z, point.yaw, point.pitch);
    }

    /**
     * Each field is set separately, so this copy must list every field of FirstConnectionCoords. A
     * field left out here would come back wrong when a failed save restores the old value.
     */
    private static void registerSetFirstConnexion(CommandDispatcher<net.minecraft.class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("setfirstconnexion")
            .requires(RenrenixPermissions::isStaff)
            .then(class_2170.method_9244("position", class_2277.method_9737()).executes(context -> {
                net.minecraft.class_243 pos = class_2277.method_9736(context, "position");
                RenrenixConfig config = RenrenixConfig.get(context.getSource().method_9211());
                // The snapshot is taken before anything changes so a failed save can restore it.
                // If no first connection existed, the snapshot is null and the restore puts null
                // back.
                RenrenixConfig.FirstConnectionCoords previous = copyFirstConnection(config.firstConnection);
                if (config.firstConnection == null) {
                    config.firstConnection = new RenrenixConfig.FirstConnectionCoords();
                }
                config.firstConnection.enabled = true;
                // The world comes from the command source's dimension, not the player's, so it
                // follows any execute context.
                config.firstConnection.world = context.getSource().method_9225().method_27983().method_29177().toString();
                config.firstConnection.x = pos.field_1352;
                config.firstConnection.y = pos.field_1351;
                config.firstConnection.z = pos.field_1350;
                net.minecraft.class_3222 player = getPlayerOrNull(context.getSource());
                // Yaw and pitch are only taken from a player source. From the console they keep
                // their previous values, or the defaults of a newly created entry.
                if (player != null) {
                    config.firstConnection.yaw = player.method_36454();
                    config.firstConnection.pitch = player.method_36455();
                }
                // The config is edited in memory before saving. On failure the snapshot goes back
                // in, so memory and disk keep the same first connection.
                if (!RenrenixConfig.saveCurrentSafely(context.getSource().method_9211())) {
                    config.firstConnection = previous;
                    reply(context.getSource(), RpText.error("Première connexion inchangée : la configuration n'a pas pu être sauvegardée."));
                    return 0;
                }
                reply(context.getSource(), RpText.success("Première connexion définie : " + formatPos(pos)));
                staffLog(context.getSource(), "setfirstconnexion " + context.getSource().method_9225().method_27983().method_29177() + " " + formatPos(pos));
                return 1;
            })));
    }

    private static RenrenixConfig.FirstConnectionCoords copyFirstConnection(RenrenixConfig.FirstConnectionCoords source) {
        if (source == null) {
            return null;
        }
        RenrenixConfig.FirstConnectionCoords copy = new RenrenixConfig.FirstConnectionCoords();
        copy.enabled = source.enabled;
        copy.world = source.world;
        copy.x = source.x;
        copy.y = source.y;
        copy.z = source.z;
        copy.yaw = source.yaw;
        copy.pitch = source.pitch;
        return copy;
    }

    private static void registerReputation(CommandDispatcher<net.minecraft.class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("reputation")
            .executes(context -> {
                net.minecraft.class_3222 player = context.getSource().method_44023();
                RpProfile profile = RpDataManager.get(player);
                player.method_7353(RpText.info("Réputation : " + profile.getReputation() + " (" + profile.getReputationTitle() + ")"), false);
                return 1;
            }));

        // The same set handler is registered under both literals, so either spelling runs it.
        registerSetReputation(dispatcher, "setreputation");
        registerSetReputation(dispatcher, "setrepution");
    }

    private static void registerProgression(CommandDispatcher<net.minecraft.class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("progression")
            .executes(context -> showProgression(context.getSource()))
            .then(class_2170.method_9247("titres")
                .executes(context -> showEarnedTitles(context.getSource()))));
    }

    /**
     * Skill ids are read with word(), so they are single tokens with no spaces. The current-job
     * suggestions are only hints, and any word is still parsed.
     */
    private static void registerCompetences(CommandDispatcher<net.minecraft.class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("competences")
            .executes(context -> showCompetences(context.getSource()))
            .then(class_2170.method_9247("debloquer")
                .then(class_2170.method_9244("id", StringArgumentType.word())
                    .suggests(RpCommands::suggestCurrentJobSkills)
                    .executes(context -> unlockCompetence(context.getSource(), StringArgumentType.getString(context, "id")))))
            .then(class_2170.method_9247("equiper")
                .then(class_2170.method_9244("id", StringArgumentType.word())
                    .suggests(RpCommands::suggestCurrentJobSkills)
                    .executes(context -> equipCompetence(context.getSource(), StringArgumentType.getString(context, "id")))))
            .then(class_2170.method_9247("retirer")
                .then(class_2170.method_9244("id", StringArgumentType.word())
                    .suggests(RpCommands::suggestCurrentJobSkills)
                    .executes(context -> unequipCompetence(context.getSource(), StringArgumentType.getString(context, "id")))))
            .then(class_2170.method_9247("utiliser")
                .then(class_2170.method_9244("emplacement", IntegerArgumentType.integer(1, 4))
                    .executes(context -> useCompetence(context.getSource(), IntegerArgumentType.getInteger(context, "emplacement")))))
            .then(class_2170.method_9247("esquive")
                .executes(context -> useDodgeCompetence(context.getSource())))
            .then(class_2170.method_9247("ultime")
                .executes(context -> useUltimateCompetence(context.getSource()))));
    }

    /**
     * Registers the staff-only progression commands. The argument bounds are part of the contract:
     * experience is 1 to 100 000, skill points 1 to 1000, and mastery 1 to 20. "reset" with only a
     * player or code resets every tree, while adding a job resets only that tree.
     */
    private static void registerCompetencesAdmin(CommandDispatcher<class_2168> dispatcher) {
            dispatcher.register(class_2170.method_9247("competencesadmin")
                        .requires(RenrenixPermissions::isStaff)
                            .then(class_2170.method_9247("info")
                                .then(class_2170.method_9244("joueur_ou_code", StringArgumentType.word())
                                    .suggests(ONLINE_PLAYER_OR_CODE_SUGGESTIONS)
                                    .executes(context -> inspectJobProgression(
                                            context.getSource(),
                                            StringArgumentType.getString(context, "joueur_ou_code")))))
                            .then(class_2170.method_9247("xp")
                                .then(class_2170.method_9244("joueur_ou_code", StringArgumentType.word())
                                    .suggests(ONLINE_PLAYER_OR_CODE_SUGGESTIONS)
                                    .then(class_2170.method_9244("montant", IntegerArgumentType.integer(1, 100_000))
                                        .executes(context -> grantJobExperience(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "joueur_ou_code"),
                                                IntegerArgumentType.getInteger(context, "montant"))))))
                            .then(class_2170.method_9247("palier")
                                .then(class_2170.method_9244("joueur_ou_code", StringArgumentType.word())
                                    .suggests(ONLINE_PLAYER_OR_CODE_SUGGESTIONS)
                                    .then(class_2170.method_9244("palier", StringArgumentType.word())
                                        .suggests(JOB_MILESTONE_SUGGESTIONS)
                                        .executes(context -> completeJobMilestone(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "joueur_ou_code"),
                                                StringArgumentType.getString(context, "palier"))))))
                            .then(class_2170.method_9247("reset")
                                .then(class_2170.method_9244("joueur_ou_code", StringArgumentType.word())
                                    .suggests(ONLINE_PLAYER_OR_CODE_SUGGESTIONS)
                                    .executes(context -> resetAllJobTrees(
                                            context.getSource(),
                                            StringArgumentType.getString(context, "joueur_ou_code")))
                                    .then(class_2170.method_9244("job", StringArgumentType.word())
                                        .suggests(SKILL_JOB_SUGGESTIONS)
                                        .executes(context -> resetJobTree(
                                            context.getSource(),
                                            StringArgumentType.getString(context, "joueur_ou_code"),
                                            StringArgumentType.getString(context, "job"))))))
                        .then(class_2170.method_9247("points")
                            .then(class_2170.method_9244("joueur_ou_code", StringArgumentType.word())
                                .suggests(ONLINE_PLAYER_OR_CODE_SUGGESTIONS)
                                .then(class_2170.method_9244("job", StringArgumentType.word())
                                    .suggests(SKILL_JOB_SUGGESTIONS)
                                    .then(class_2170.method_9244("montant", IntegerArgumentType.integer(1, 1000))
                                        .executes(context -> grantJobSkillPoints(
                                            context.getSource(),
                                            StringArgumentType.getString(context, "joueur_ou_code"),
                                            StringArgumentType.getString(context, "job"),
                                            IntegerArgumentType.getInteger(context, "montant")))))))
                        .then(class_2170.method_9247("maitrise")
                            .then(class_2170.method_9244("joueur_ou_code", StringArgumentType.word())
                                .suggests(ONLINE_PLAYER_OR_CODE_SUGGESTIONS)
                                .then(class_2170.method_9244("job", StringArgumentType.word())
                                    .suggests(SKILL_JOB_SUGGESTIONS)
                                    .then(class_2170.method_9244("niveau", IntegerArgumentType.integer(1, 20))
                                        .executes(context -> setJobMastery(
                                            context.getSource(),
                                            StringArgumentType.getString(context, "joueur_ou_code"),
                                            StringArgumentType.getString(context, "job"),
                                            IntegerArgumentType.getInteger(context, "niveau")))))))
                            .then(class_2170.method_9247("toutdebloquer")
                                .then(class_2170.method_9244("joueur_ou_code", StringArgumentType.word())
                                    .suggests(ONLINE_PLAYER_OR_CODE_SUGGESTIONS)
                                    .then(class_2170.method_9244("job", StringArgumentType.word())
                                        .suggests(SKILL_JOB_SUGGESTIONS)
                                        .executes(context -> unlockAllJobSkills(
                                            context.getSource(),
                                            StringArgumentType.getString(context, "joueur_ou_code"),
                                            StringArgumentType.getString(context, "job"))))))
                            .then(class_2170.method_9247("reconversion")
                                .then(class_2170.method_9244("joueur_ou_code", StringArgumentType.word())
                                    .suggests(ONLINE_PLAYER_OR_CODE_SUGGESTIONS)
                                    .then(class_2170.method_9244("job", StringArgumentType.word())
                                        .suggests(GUILD_ASSIGNABLE_JOB_SUGGESTIONS)
                        .executes(context -> reconvertJob(
                            context.getSource(),
                            StringArgumentType.getString(context, "joueur_ou_code"),
                            StringArgumentType.getString(context, "job")))))))
                    ;
    }

    /**
     * Skills are suggested from the command sender's own current job, not from a target player.
     */
    private static CompletableFuture<Suggestions> suggestCurrentJobSkills(
            CommandContext<class_2168> context,
            SuggestionsBuilder builder) throws CommandSyntaxException {
        class_3222 player = context.getSource().method_44023();
        RpProfile profile = RpDataManager.get(player);
        return class_2172.method_9265(
                JobSkillManager.skillsForJob(JobSkillManager.currentJob(profile)).stream()
                        .map(JobSkillManager.SkillDefinition::id)
                        .toList(),
                builder);
    }
    /**
     * The profile is saved every time the tree is opened, unlike the unlock and equip handlers,
     * which save only on a change.
     */
    private static int showCompetences(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) {
            return 0;
        }
        // ensureProfile runs before the tree packet is sent, so the client receives an initialised
        // profile.
        JobSkillManager.ensureProfile(player, profile);
        RenrenixPackets.openSkillTree(player);
        RpDataManager.save(player);
        return 1;
    }
    private static int unlockCompetence(class_2168 source, String id) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) {
            return 0;
        }
        JobSkillManager.ensureProfile(player, profile);
        // The profile is saved, and 1 returned, only when unlock reports a change. A refused or
        // repeated unlock writes nothing.
        boolean changed = JobSkillManager.unlock(player, profile, id);
        if (changed) {
            RpDataManager.save(player);
        }
        return changed ? 1 : 0;
    }
    private static int equipCompetence(class_2168 source, String id) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) {
            return 0;
        }
        JobSkillManager.ensureProfile(player, profile);
        boolean changed = JobSkillManager.equip(player, profile, id);
        if (changed) {
            RpDataManager.save(player);
        }
        return changed ? 1 : 0;
    }

    private static int unequipCompetence(class_2168 source, String id) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) {
            return 0;
        }
        JobSkillManager.ensureProfile(player, profile);
        boolean changed = JobSkillManager.unequip(player, profile, id);
        if (changed) {
            RpDataManager.save(player);
        }
        return changed ? 1 : 0;
    }

    private static int useCompetence(class_2168 source, int slot) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) {
            return 0;
        }
        JobSkillManager.ensureProfile(player, profile);
        // Skill use returns 1 or 0 from useActive, and this handler does not save the profile.
        return JobSkillManager.useActive(player, profile, slot) ? 1 : 0;
    }

    private static int useDodgeCompetence(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) {
            return 0;
        }
        JobSkillManager.ensureProfile(player, profile);
        return JobSkillManager.useDodge(player, profile) ? 1 : 0;
    }

    private static int useUltimateCompetence(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) {
            return 0;
        }
        JobSkillManager.ensureProfile(player, profile);
        return JobSkillManager.useUltimate(player, profile) ? 1 : 0;
    }

    /**
     * This is read-only inspection of the target's current job. The profile checks reply to the
     * staff source rather than to the target.
     */
    private static int inspectJobProgression(class_2168 source, String playerOrCode) {
        class_3222 target = findOnlinePlayerOrCode(source, playerOrCode);
        if (target == null) {
            return 0;
        }

        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) {
            return 0;
        }
        JobSkillManager.ensureProfile(target, profile);
        String job = JobSkillManager.currentJob(profile);
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(job);

        reply(source, RpText.header("Progression de " + profile.getDisplayName(target.method_5477().getString())));
        reply(source, RpText.field("Code", profile.getFormattedCode()));
        reply(source, RpText.field("Rôle de Guilde", JobType.staffName(profile.getJob())));
        reply(source, RpText.field("Métier", JobType.staffName(job)));
        reply(source, RpText.field("Rang", profile.getGuildRank()));
        reply(source, RpText.field("Plaquette", profile.hasGuildCard() ? "Créée" : "Absente"));
        reply(source, RpText.field("Maîtrise", progress.getMasteryLevel() + "/20"));
        // Shown as current experience over the amount needed for the next level at the current
        // mastery.
        reply(source, RpText.field("Expérience", progress.getExperience() + "/"
            + JobSkillManager.experienceForNextLevel(target.method_5682(), progress.getMasteryLevel())));
        reply(source, RpText.field("Points",
            progress.getAvailablePoints() + " disponible(s), " + progress.getSpentPoints() + " dépensé(s)"));
        reply(source, RpText.field("Paliers", compactSkillList(progress.getCompletedMilestones())));
        reply(source, RpText.field("Actives", compactSkillList(progress.getEquippedActiveSkills())));
        reply(source, RpText.field("Passives", compactSkillList(progress.getEquippedPassiveSkills())));
        // A blank id means no dodge is equipped. The same rule applies to the ultimate below.
        reply(source, RpText.field("Esquive",
            progress.getEquippedDodge().isBlank() ? "Aucune" : progress.getEquippedDodge()));
        reply(source, RpText.field("Ultime",
            progress.getEquippedUltimate().isBlank() ? "Aucun" : progress.getEquippedUltimate()));
        return 1;
    }

    private static int grantJobExperience(class_2168 source, String playerOrCode, int amount) {
        class_3222 target = findOnlinePlayerOrCode(source, playerOrCode);
        if (target == null) {
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) {
            return 0;
        }

        JobSkillManager.ensureProfile(target, profile);
        // grantExperience reports how much was actually awarded. The replies, the log and the
        // return value all use that figure rather than the requested amount. For example, if 500
        // is requested and 300 is awarded, every message says 300.
        int awarded = JobSkillManager.grantExperience(target, profile, amount);
        // Zero or a negative result means nothing was awarded, so nothing is saved or logged.
        if (awarded <= 0) {
            reply(source, RpText.error("Aucune expérience n'a pu être attribuée."));
            return 0;
        }

        // The profile is saved before the player and staff are told, so the announced experience
        // is already persisted.
        RpDataManager.save(target);
        reply(source, RpText.success(awarded + " point(s) d'expérience attribué(s) au code "
            + profile.getFormattedCode() + "."));
        target.method_7353(RpText.info("Vous avez reçu " + awarded + " point(s) d'expérience de métier."), false);
        staffLog(source, "progression_xp code=" + profile.getFormattedCode()
                + " job=" + JobSkillManager.currentJob(profile) + " montant=" + awarded);
        return awarded;
    }

    private static int completeJobMilestone(
            class_2168 source,
            String playerOrCode,
            String milestone) {
        // A command player is required because completeMilestone takes the actor as well as the
        // target. When commandPlayer gives null, the handler stops before the target is looked up.
        class_3222 actor = commandPlayer(source);
        if (actor == null) {
            return 0;
        }
        class_3222 target = findOnlinePlayerOrCode(source, playerOrCode);
        if (target == null) {
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) {
            return 0;
        }
        JobSkillManager.ensureProfile(target, profile);
        if (!JobSkillManager.completeMilestone(actor, target, profile, milestone)) {
            return 0;
        }
        staffLog(source, "progression_palier code=" + profile.getFormattedCode()
                + " job=" + JobSkillManager.currentJob(profile)
                + " palier=" + milestone);
        return 1;
    }

    private static int resetAllJobTrees(class_2168 source, String playerOrCode) {
        class_3222 target = findOnlinePlayerOrCode(source, playerOrCode);
        if (target == null) {
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) {
            return 0;
        }
        JobSkillManager.ensureProfile(target, profile);
        int reset = JobSkillManager.resetAllTrees(target, profile);
        // A negative count is the save-failure signal and is reported as a cancelled reset. Zero
        // is a success in which no tree was reset.
        if (reset < 0) {
            reply(source, RpText.error("Réinitialisation annulée : le dossier n'a pas pu être sauvegardé."));
            return 0;
        }
        reply(source, RpText.success(reset + " arbre(s) réinitialisé(s) pour le code " + profile.getFormattedCode() + "."));
        staffLog(source, "progression_reset_all code=" + profile.getFormattedCode() + " arbres=" + reset);
        return 1;
    }

    private static int resetJobTree(
            class_2168 source,
            String playerOrCode,
            String requestedJob) {
        class_3222 target = findOnlinePlayerOrCode(source, playerOrCode);
        if (target == null) {
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        // The check short-circuits, so resetTree never runs for a profile that fails
        // requireCreated. A false from either check gives the same error reply.
        if (!requireCreated(source, profile)
                || !JobSkillManager.resetTree(target, profile, requestedJob)) {
            reply(source, RpText.error("Ce métier ne possède pas d'arbre de compétences."));
            return 0;
        }
        // The normalized id, not the typed text, goes into the reply and the staff log. That way
        // both show the same canonical job.
        String job = JobType.normalize(requestedJob);
        reply(source, RpText.success("Arbre " + JobType.staffName(job)
                + " réinitialisé pour le code " + profile.getFormattedCode() + "."));
        staffLog(source, "progression_reset code=" + profile.getFormattedCode()
                + " job=" + job);
        return 1;
    }

    private static int grantJobSkillPoints(
            class_2168 source,
            String playerOrCode,
            String requestedJob,
            int amount) {
        class_3222 target = findOnlinePlayerOrCode(source, playerOrCode);
        if (target == null) {
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)
                || JobSkillManager.grantSkillPoints(target, profile, requestedJob, amount) <= 0) {
            reply(source, RpText.error("Ce métier ne possède pas d'arbre de compétences."));
            return 0;
        }
        String job = JobType.normalize(requestedJob);
        reply(source, RpText.success(amount + " point(s) de compétence ajouté(s) au code "
                + profile.getFormattedCode() + " pour " + JobType.staffName(job) + "."));
        staffLog(source, "progression_points code=" + profile.getFormattedCode()
                + " job=" + job + " montant=" + amount);
        return amount;
    }

    private static int setJobMastery(
            class_2168 source,
            String playerOrCode,
            String requestedJob,
            int level) {
        class_3222 target = findOnlinePlayerOrCode(source, playerOrCode);
        if (target == null) {
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)
                || !JobSkillManager.setMastery(target, profile, requestedJob, level)) {
            reply(source, RpText.error("Ce métier ne possède pas d'arbre de compétences."));
            return 0;
        }
        String job = JobType.normalize(requestedJob);
        reply(source, RpText.success("Maîtrise " + level + " définie pour le code "
                + profile.getFormattedCode() + " en " + JobType.staffName(job) + "."));
        staffLog(source, "progression_maitrise code=" + profile.getFormattedCode()
                + " job=" + job + " niveau=" + level);
        // On success the command returns the level itself, which is between 1 and 20 by the
        // argument bounds.
        return level;
    }

    private static int unlockAllJobSkills(
            class_2168 source,
            String playerOrCode,
            String requestedJob) {
        class_3222 target = findOnlinePlayerOrCode(source, playerOrCode);
        if (target == null) {
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) {
            return 0;
        }
        int unlocked = JobSkillManager.unlockAll(target, profile, requestedJob);
        String job = JobType.normalize(requestedJob);
        // The job is checked by its normalized form, and it must be both a valid job and a combat
        // job. Only combat jobs have a skill tree here.
        if (!JobType.isValid(job) || !JobType.isCombatJob(job)) {
            reply(source, RpText.error("Ce métier ne possède pas d'arbre de compétences."));
            return 0;
        }
        reply(source, RpText.success("Arbre " + JobType.staffName(job)
                + " entièrement débloqué pour le code " + profile.getFormattedCode()
                + " (" + unlocked + " nouveau(x) talent(s))."));
        staffLog(source, "progression_unlock_all code=" + profile.getFormattedCode()
                + " job=" + job + " talents=" + unlocked);
        // A successful run returns at least 1 even when every talent was already unlocked and
        // unlocked is 0. A return of 0 therefore only means the job was rejected or the profile
        // check failed.
        return Math.max(1, unlocked);
    }

    private static int reconvertJob(
            class_2168 source,
            String playerOrCode,
            String requestedJob) {
        // The raw argument is checked before the target is looked up. A job that guild NPCs cannot
        // assign is refused without touching any profile. Only after that check is the value
        // normalized for comparison and storage.
        if (!JobType.isValid(requestedJob) || !JobType.isAssignableByGuildNpc(requestedJob)) {
            reply(source, RpText.error("Ce métier n'est pas disponible pour une reconversion normale."));
            return 0;
        }
        String job = JobType.normalize(requestedJob);
        class_3222 target = findOnlinePlayerOrCode(source, playerOrCode);
        if (target == null) {
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) {
            return 0;
        }
        String previousJob = JobSkillManager.currentJob(profile);
        // The comparison uses the normalized id, so a differently typed form of the current job is
        // still refused. This happens before reconvert changes any state.
        if (previousJob.equals(job)) {
            reply(source, RpText.error("Cette personne exerce déjà ce métier."));
            return 0;
        }
        if (!JobSkillManager.reconvert(target, profile, job)) {
            reply(source, RpText.error("La reconversion n'a pas pu être appliquée."));
            return 0;
        }
        // previousJob was read before reconvert, so the loadout change goes from the old job to
        // the new one. It runs only after reconvert returns true, so a refused reconversion leaves
        // the equipment and cards as they were.
        transitionJobLoadout(target, previousJob, job);
        // The owned guild cards are re-synced after the job change so they carry the new job.
        GuildCardItem.syncOwnedCards(target, profile);
        reply(source, RpText.success("Reconversion du code " + profile.getFormattedCode()
                + " vers " + JobType.staffName(job) + "."));
        target.method_7353(RpText.success("Votre nouveau métier est " + JobType.staffName(job) + "."), false);
        staffLog(source, "progression_reconversion code=" + profile.getFormattedCode()
                + " ancien=" + previousJob + " nouveau=" + job);
        return 1;
    }

    /**
     * Both a null list and an empty list display as "Aucun".
     */
    private static String compactSkillList(List<String> values) {
        return values == null || values.isEmpty() ? "Aucun" : String.join(", ", values);
    }

    /**
     * Shows the calling player's own progression. A source that is not a player fails while the
     * player is resolved, which is why CommandSyntaxException is declared.
     */
    private static int showProgression(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) return 0;

        RenrenixConfig config = RenrenixConfig.get(source.method_9211());
        // Converts the salary interval from ticks to milliseconds at 50 ms per tick. It is floored
        // at 1200 ticks, so a config of 200 ticks still gives 1200 * 50 = 60000 ms, and 6000 ticks
        // gives 300000 ms.
        long intervalMillis = Math.max(1200, config.salaryIntervalTicks) * 50L;
        EconomyManager.SalaryInfo salary = EconomyManager.salaryInfo(source.method_9211(), player.method_5667(), profile.getJob(), profile.getReputation(), intervalMillis);
        List<String> questHistory = profile.getQuestHistory();
        List<String> earnedTitles = ProgressionManager.earnedTitles(source.method_9211(), player.method_5667(), profile);

        player.method_7353(RpText.header("Progression RP"), false);
        player.method_7353(RpText.field("Identité", profile.getDisplayName(player.method_5477().getString())), false);
        player.method_7353(RpText.field("Occupation", profile.getVisibleOccupation()), false);
        player.method_7353(RpText.field("Rang", profile.getGuildRank()), false);
        player.method_7353(RpText.field("Titre", profile.getRpTitle().isBlank() ? "Aucun" : profile.getRpTitle()), false);
        player.method_7353(RpText.field("Titres gagnés", ProgressionManager.compactList(earnedTitles, "Aucun")), false);
        player.method_7353(RpText.field("Réputation", profile.getReputation() + " (" + profile.getReputationTitle() + ")"), false);
        player.method_7353(RpText.field("Plaquette de Guilde", profile.hasGuildCard() ? "Oui" : "Non"), false);
        player.method_7353(RpText.field("Guilde", ProgressionManager.factionSummary(source.method_9211(), profile)), false);
        player.method_7353(RpText.field("Permis", ProgressionManager.compactList(profile.getPermits(), "Aucun")), false);
        player.method_7353(RpText.field("Métiers maîtrisés", formatMasteredJobs(profile)), false);
        // The salary line appears only for a positive amount. A zero or negative result is left
        // out rather than shown as nothing earned.
        if (salary.amount() > 0) {
            player.method_7353(RpText.salary("Salaire : "
                    + MoneyManager.describeValue(salary.amount())
                    + " ("
                    + salarySilverEquivalent(salary.amount())
                    + ")"), false);
        }
        player.method_7353(RpText.field("Quêtes accomplies", String.valueOf(profile.completedQuestCount())), false);
        player.method_7353(RpText.field("Donjons terminés", String.valueOf(ProgressionManager.dungeonCompletionCount(profile))), false);
        // This guard is needed: with an empty history, get(size - 1) would be get(-1) and throw.
        // The last entry is taken as the latest quest.
        if (!questHistory.isEmpty()) {
            player.method_7353(RpText.info("Dernière quête : " + compactProgressionEntry(questHistory.get(questHistory.size() - 1))), false);
        }
        return 1;
    }

    private static void registerPermits(CommandDispatcher<class_2168> dispatcher) {
        // The bare /permis lists the caller's own permits and needs no permission. Only give and
        // remove are gated. The permit is a greedy string, so it must stay the last argument; it
        // may contain spaces.
        dispatcher.register(class_2170.method_9247("permis")
                .executes(context -> showPermits(context.getSource()))
                .then(class_2170.method_9247("give")
                        .requires(RenrenixPermissions::canManageGuildProgression)
                        .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                                .suggests(CODE_SUGGESTIONS)
                                .then(class_2170.method_9244("permis", StringArgumentType.greedyString())
                                        .suggests(PERMIT_SUGGESTIONS)
                                        .executes(context -> changePermit(context.getSource(), IntegerArgumentType.getInteger(context, "code"), StringArgumentType.getString(context, "permis"), true)))))
                .then(class_2170.method_9247("remove")
                        .requires(RenrenixPermissions::canManageGuildProgression)
                        .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                                .suggests(CODE_SUGGESTIONS)
                                .then(class_2170.method_9244("permis", StringArgumentType.greedyString())
                                        .suggests(PERMIT_SUGGESTIONS)
                                        .executes(context -> changePermit(context.getSource(), IntegerArgumentType.getInteger(context, "code"), StringArgumentType.getString(context, "permis"), false))))));
    }

    private static int showPermits(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) return 0;
        player.method_7353(RpText.header("Permis RP"), false);
        player.method_7353(RpText.field("Permis", ProgressionManager.compactList(profile.getPermits(), "Aucun")), false);
        return 1;
    }

    /**
     * Adds or removes one permit on an online player found by code. Nothing is saved and no
     * document is issued unless the profile actually changed.
     */
    private static int changePermit(class_2168 source, int code, String permit, boolean add) {
        class_3222 target = findOnlineByCode(source, code);
        if (target == null) return 0;
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) return 0;

        // Runs of whitespace collapse to one space and the ends are trimmed. "Permis  de   chasse
        // " and "Permis de chasse" therefore name the same entry, and a remove matches what an
        // earlier give stored.
        String cleanPermit = RpValidation.trim(permit, 48).replaceAll("\\s+", " ").trim();
        // An input made only of spaces becomes empty after cleaning and is rejected here, before
        // the profile is touched.
        if (cleanPermit.isBlank()) {
            reply(source, RpText.error("Permis invalide."));
            return 0;
        }

        boolean changed = add ? profile.addPermit(cleanPermit) : profile.removePermit(cleanPermit);
        // A false result means either a duplicate on add or an absent entry on remove. The error
        // text follows the same add flag.
        if (!changed) {
            reply(source, RpText.error(add ? "Ce permis est déjà présent." : "Ce permis n'est pas enregistré."));
            return 0;
        }

        // The profile is saved before the document and the messages. The change is kept even if
        // issuing the document fails.
        RpDataManager.save(target);
        String rpName = profile.getDisplayName(target.method_5477().getString());
        if (add) {
            givePermitDocument(source, target, profile, cleanPermit);
        } else {
            givePermitRemovalDocument(source, target, profile, cleanPermit);
        }

        reply(source, RpText.success((add ? "Permis ajouté" : "Permis retiré") + " pour " + rpName + " : " + cleanPermit + "."));
        target.method_7353(RpText.info((add ? "Permis obtenu : " : "Permis retiré : ") + cleanPermit), false);
        staffLog(source, (add ? "permis give " : "permis remove ") + rpName + " -> " + cleanPermit);
        return 1;
    }

    private static void givePermitDocument(class_2168 source, class_3222 target, RpProfile profile, String permit) {
        ProgressionDocumentSupport.givePermitDocument(source, target, profile, permit);
    }

    private static void givePermitRemovalDocument(class_2168 source, class_3222 target, RpProfile profile, String permit) {
        // With documents disabled the removal is still saved. Only the certificate is skipped.
        if (!RenrenixConfig.get(source.method_9211()).documentsEnabled) return;

        String code = profile.getFormattedCode();
        // The fields are joined with '|' into one string. A '|' inside the RP name or permit text
        // ends up in that string unchanged.
        String content = "Code : " + code
                + "|Nom RP : " + profile.getDisplayName(target.method_5477().getString())
                + "|Permis : " + permit
                + "|Statut : retiré"
                + "|Émetteur : " + actor(source)
                + "|Décision : ce permis n'est plus reconnu par la Guilde d'Renrenix.";
        // The stack is created, sealed and signed before it is handed over. The player never holds
        // an unsealed copy.
        class_1799 stack = RpDocumentItem.create("certificat", "Retrait de Permis - Code " + code, content, actor(source));
        RpDocumentItem.seal(stack, "Guilde d'Renrenix");
        RpDocumentItem.sign(stack, actor(source));
        giveOrDrop(target, stack);
        target.method_7353(RpText.success("Certificat de retrait de permis reçu."), false);
    }

    private static void registerMasteries(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("maitrise")
                .executes(context -> showMasteries(context.getSource()))
                .then(class_2170.method_9247("add")
                        .requires(RenrenixPermissions::canManageGuildProgression)
                        .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                                .suggests(CODE_SUGGESTIONS)
                                .then(class_2170.method_9244("job", StringArgumentType.word())
                                        .suggests(JOB_SUGGESTIONS)
                                        .executes(context -> changeMastery(context.getSource(), IntegerArgumentType.getInteger(context, "code"), StringArgumentType.getString(context, "job"), true)))))
                .then(class_2170.method_9247("remove")
                        .requires(RenrenixPermissions::canManageGuildProgression)
                        .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                                .suggests(CODE_SUGGESTIONS)
                                .then(class_2170.method_9244("job", StringArgumentType.word())
                                        .suggests(JOB_SUGGESTIONS)
                                        .executes(context -> changeMastery(context.getSource(), IntegerArgumentType.getInteger(context, "code"), StringArgumentType.getString(context, "job"), false))))));
    }

    private static int showMasteries(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) return 0;
        player.method_7353(RpText.header("Métiers maîtrisés"), false);
        player.method_7353(RpText.field("Métiers", formatMasteredJobs(profile)), false);
        return 1;
    }

    /**
     * Validates the job before looking up the target. A bad job name is therefore reported even
     * when no player has that code.
     */
    private static int changeMastery(class_2168 source, int code, String job, boolean add) {
        // The job is checked as typed (normalize turns unknown ids into civil), the tank alias
        // aside; the stored value and the displayed name use the normalized form.
        String normalizedJob = JobType.normalize(job);
        if (!JobType.isValid(job) && !JobType.CUIRASSE.id().equals(normalizedJob)) {
            reply(source, RpText.error("Métier invalide."));
            return 0;
        }

        class_3222 target = findOnlineByCode(source, code);
        if (target == null) return 0;
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) return 0;

        // The add or remove result is not checked here. Saving, the replies and the staff log
        // follow in both cases.
        if (add) {
            profile.addMasteredJob(normalizedJob);
        } else {
            profile.removeMasteredJob(normalizedJob);
        }

        RpDataManager.save(target);
        String rpName = profile.getDisplayName(target.method_5477().getString());
        String jobName = JobType.visibleName(normalizedJob);
        reply(source, RpText.success((add ? "Métier maîtrisé ajouté" : "Métier maîtrisé retiré") + " pour " + rpName + " : " + jobName + "."));
        target.method_7353(RpText.info((add ? "Métier maîtrisé : " : "Métier retiré de vos maîtrises : ") + jobName), false);
        staffLog(source, (add ? "maitrise add " : "maitrise remove ") + rpName + " -> " + jobName);
        return 1;
    }

    private static int showEarnedTitles(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        RpProfile profile = RpDataManager.get(player);
        if (!requireCreated(player, profile)) return 0;
        List<String> titles = ProgressionManager.earnedTitles(source.method_9211(), player.method_5667(), profile);
        player.method_7353(RpText.header("Titres gagnés"), false);
        player.method_7353(RpText.field("Titres", ProgressionManager.compactList(titles, "Aucun titre pour l'instant")), false);
        return 1;
    }

    /**
     * Registered under whatever name is passed in, so the same tree can serve more than one
     * command name. The value is limited to -100..100 by the argument type.
     */
    private static void registerSetReputation(CommandDispatcher<class_2168> dispatcher, String command) {
        dispatcher.register(class_2170.method_9247(command)
                .requires(RenrenixPermissions::canChangeGuildRank)
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                        .suggests(CODE_SUGGESTIONS)
                        .then(class_2170.method_9244("valeur", IntegerArgumentType.integer(-100, 100))
                                .executes(context -> setReputation(context.getSource(), IntegerArgumentType.getInteger(context, "code"), IntegerArgumentType.getInteger(context, "valeur"))))));
    }

    /**
     * Looks the player up directly instead of through findOnlineByCode. This method writes its own
     * "no player" error.
     */
    private static int setReputation(class_2168 source, int code, int value) {
        class_3222 target = RpDataManager.findOnlinePlayerByCode(source.method_9211(), code);
        if (target == null) {
            reply(source, RpText.error("Aucun joueur en ligne avec ce code."));
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) return 0;

        profile.setReputation(value);
        RpDataManager.save(target);
        // Owned guild cards are synced after the save, so they show the new reputation and title.
        GuildCardItem.syncOwnedCards(target, profile);
        // Reads the reputation back from the profile instead of echoing the argument. Staff and
        // the player see what was stored.
        String reputation = profile.getReputation() + " (" + profile.getReputationTitle() + ")";
        reply(source, RpText.success("Réputation définie : " + reputation + " pour " + profile.getDisplayName(target.method_5477().getString()) + "."));
        target.method_7353(RpText.info("Votre réputation est maintenant : " + reputation), false);
        staffLog(source, "setreputation " + profile.getDisplayName(target.method_5477().getString()) + " -> " + reputation);
        return 1;
    }

    /**
     * The title is trimmed before validation, so surrounding spaces neither count toward the
     * length limit nor get stored.
     */
    private static int setTitle(class_2168 source, int code, String title) {
        String cleanTitle = title.trim();
        if (!RpValidation.isValidTitle(cleanTitle)) {
            reply(source, RpText.error("Titre invalide ou trop long."));
            return 0;
        }

        // The title is checked before the player lookup. An invalid title is reported even if the
        // code matches nobody.
        class_3222 target = findOnlineByCode(source, code);
        if (target == null) return 0;
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) return 0;

        profile.setRpTitle(cleanTitle);
        RpDataManager.save(target);
        GuildCardItem.syncOwnedCards(target, profile);
        String name = profile.getDisplayName(target.method_5477().getString());
        reply(source, RpText.success("Titre défini pour " + name + " : " + profile.getRpTitle()));
        target.method_7353(RpText.info("Votre titre est maintenant : " + profile.getRpTitle()), false);
        staffLog(source, "settitre " + name + " -> " + profile.getRpTitle());
        return 1;
    }

    /**
     * Removes the RP title. The progression view then shows "Aucun" for it, because a blank title
     * is displayed that way.
     */
    private static int clearTitle(class_2168 source, int code) {
        class_3222 target = findOnlineByCode(source, code);
        if (target == null) return 0;
        RpProfile profile = RpDataManager.get(target);
        if (!requireCreated(source, profile)) return 0;

        profile.clearRpTitle();
        RpDataManager.save(target);
        GuildCardItem.syncOwnedCards(target, profile);
        String name = profile.getDisplayName(target.method_5477().getString());
        reply(source, RpText.success("Titre retiré pour " + name + "."));
        target.method_7353(RpText.info("Votre titre a été retiré."), false);
        staffLog(source, "cleartitre " + name);
        return 1;
    }

    /**
     * isStaff on the root gates the whole tree, including the bare command and list. Zone ids
     * start at 1, and the dungeon count is limited to 0..999.
     */
    private static void registerAccessZones(CommandDispatcher<class_2168> dispatcher) {
        LiteralArgumentBuilder<class_2168> command = class_2170.method_9247("quartier")
                .requires(RenrenixPermissions::isStaff)
                .executes(context -> listAccessZones(context.getSource()))
                .then(class_2170.method_9247("list")
                        .executes(context -> listAccessZones(context.getSource())))
                .then(class_2170.method_9247("create")
                        .then(class_2170.method_9244("rang", StringArgumentType.word())
                                .suggests(RANK_SUGGESTIONS)
                                .then(class_2170.method_9244("reputation", IntegerArgumentType.integer(-100, 100))
                                        .then(class_2170.method_9244("nom", StringArgumentType.greedyString())
                                                .executes(context -> createAccessZone(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "rang"),
                                                        IntegerArgumentType.getInteger(context, "reputation"),
                                                        StringArgumentType.getString(context, "nom")))))))
                .then(class_2170.method_9247("mode")
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(ACCESS_ZONE_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("mode", StringArgumentType.word())
                                        .suggests(ACCESS_ZONE_MODE_SUGGESTIONS)
                                        .executes(context -> setAccessZoneMode(
                                                context.getSource(),
                                                IntegerArgumentType.getInteger(context, "id"),
                                                StringArgumentType.getString(context, "mode"))))))
                .then(class_2170.method_9247("requirement")
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(ACCESS_ZONE_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("permis")
                                        .then(class_2170.method_9244("permis", StringArgumentType.greedyString())
                                                .suggests(PERMIT_SUGGESTIONS)
                                                .executes(context -> setAccessZonePermit(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "id"),
                                                        StringArgumentType.getString(context, "permis")))))
                                .then(class_2170.method_9247("maitrise")
                                        .then(class_2170.method_9244("job", StringArgumentType.word())
                                                .suggests(JOB_SUGGESTIONS)
                                                .executes(context -> setAccessZoneMastery(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "id"),
                                                        StringArgumentType.getString(context, "job")))))
                                .then(class_2170.method_9247("donjons")
                                        .then(class_2170.method_9244("nombre", IntegerArgumentType.integer(0, 999))
                                                .executes(context -> setAccessZoneDungeons(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "id"),
                                                        IntegerArgumentType.getInteger(context, "nombre")))))
                                .then(class_2170.method_9247("casier")
                                        .then(class_2170.method_9244("vierge", BoolArgumentType.bool())
                                                .executes(context -> setAccessZoneCriminalBlock(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "id"),
                                                        BoolArgumentType.getBool(context, "vierge")))))
                                .then(class_2170.method_9247("faction")
                                        .then(class_2170.method_9244("guilde", ManagementNumberArgumentType.numberOrNone())
                                                .suggests(FACTION_ID_SUGGESTIONS)
                                                .then(class_2170.method_9244("mode", StringArgumentType.word())
                                                        .suggests(ACCESS_FACTION_REQUIREMENT_SUGGESTIONS)
                                                        .executes(context -> setAccessZoneFaction(
                                                                context.getSource(),
                                                                IntegerArgumentType.getInteger(context, "id"),
                                                                FactionManager.resolveManagementReference(
                                                                        context.getSource().method_9211(),
                                                                        IntegerArgumentType.getInteger(context, "guilde")),
                                                                StringArgumentType.getString(context, "mode"))))))))
                .then(class_2170.method_9247("delete")
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(ACCESS_ZONE_ID_SUGGESTIONS)
                                .executes(context -> deleteAccessZone(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "id")))));
        // Registered once with every subcommand already attached.
        dispatcher.register(command);
    }

    /**
     * Returns the number of zones listed, or 1 when there are none, so an empty list still counts
     * as a successful run.
     */
    private static int listAccessZones(class_2168 source) {
        List<AccessZoneManager.AccessZone> zones = AccessZoneManager.list(source.method_9211());
        if (zones.isEmpty()) {
            reply(source, RpText.info("Aucun quartier RP configuré."));
            return 1;
        }
        for (AccessZoneManager.AccessZone zone : zones) {
            reply(source, RpText.info(zone.format()));
        }
        return zones.size();
    }

    private static int createAccessZone(
        class_2168 source,
        String rank,
        int reputation,
        String name
    ) {
        if (!GuildRank.isValid(rank)) {
            reply(source, RpText.error(
                    "Rang invalide. Rangs valides : " + String.join(", ", GuildRank.IDS) + "."));
            return 0;
        }

        // The name is cut to 48 characters before the text check. That check then also enforces
        // the 48-character limit.
        String cleanName = RpValidation.trim(name, 48);
        if (!RpValidation.isCleanText(cleanName, 48)) {
            reply(source, RpText.error("Nom de quartier invalide ou trop long."));
            return 0;
        }

        // The rank and name are checked before the selection is looked up, so an invalid command
        // never reads the selection. Any failure returns 0 before a zone is created.
        DungeonSelectionManager.Selection selection = requireDungeonSelection(source);
        if (selection == null) return 0;

        AccessZoneManager.AccessZone zone = AccessZoneManager.create(
                source.method_9225(),
                cleanName,
                selection.first(),
                selection.second(),
                rank,
                reputation
        );
        // A null result means the zone could not be saved, and no zone exists afterwards.
        if (zone == null) {
            reply(source, RpText.error(
                    "Impossible de sauvegarder le quartier RP. Aucune zone n'a été créée."));
            return 0;
        }
        reply(source, RpText.success("Quartier RP créé : " + zone.format()));
        staffLog(source, "quartier create #" + zone.id + " " + cleanName + " rang " + zone.minRank + " reputation " + zone.minReputation);
        return 1;
    }

    private static int setAccessZonePermit(
        class_2168 source,
        int id,
        String permit
    ) {
        AccessZoneManager.AccessZone zone = AccessZoneManager.setPermit(
                source.method_9211(),
                id,
                RpValidation.trim(permit, 48)
        );
        return feedbackAccessZoneRequirement(source, zone, "permis");
    }

    private static int setAccessZoneMode(
        class_2168 source,
        int id,
        String value
    ) {
        // The mode is checked before the zone is looked up. A zone that exists but still returns
        // null means the save failed, which is reported apart from an unknown id.
        AccessZoneMode mode = AccessZoneMode.fromCommand(value);
        if (mode == null) {
            reply(source, RpText.error(
                    "Mode invalide. Modes valides : " + String.join(", ", AccessZoneMode.commandIds()) + "."));
            return 0;
        }
        if (!AccessZoneManager.exists(source.method_9211(), id)) {
            reply(source, RpText.error("Quartier RP introuvable."));
            return 0;
        }
        AccessZoneManager.AccessZone zone = AccessZoneManager.setMode(source.method_9211(), id, mode);
        if (zone == null) {
            reply(source, RpText.error(
                    "Impossible de sauvegarder le nouveau mode. Le quartier reste inchangé."));
            return 0;
        }
        reply(source, RpText.success("Mode du quartier mis à jour : " + zone.format()));
        staffLog(source, "quartier mode #" + zone.id + " " + mode.storageId());
        return 1;
    }

    private static int setAccessZoneMastery(
        class_2168 source,
        int id,
        String job
    ) {
        AccessZoneManager.AccessZone zone = AccessZoneManager.setMastery(
                source.method_9211(),
                id,
                JobType.normalize(job)
        );
        return feedbackAccessZoneRequirement(source, zone, "maitrise");
    }

    private static int setAccessZoneDungeons(
        class_2168 source,
        int id,
        int amount
    ) {
        AccessZoneManager.AccessZone zone = AccessZoneManager.setDungeonRequirement(
                source.method_9211(),
                id,
                amount
        );
        return feedbackAccessZoneRequirement(source, zone, "donjons");
    }

    private static int setAccessZoneCriminalBlock(
        class_2168 source,
        int id,
        boolean enabled
    ) {
        AccessZoneManager.AccessZone zone = AccessZoneManager.setCriminalRecordBlock(
                source.method_9211(),
                id,
                enabled
        );
        return feedbackAccessZoneRequirement(source, zone, "casier");
    }

    private static int setAccessZoneFaction(
        class_2168 source,
        int id,
        int factionId,
        String mode
    ) {
        AccessZoneManager.AccessZone zone = AccessZoneManager.setFactionRequirement(
                source.method_9211(),
                id,
                factionId,
                mode
        );
        return feedbackAccessZoneRequirement(source, zone, "faction");
    }

    /**
     * This is the shared reply for the permit, mastery, dungeon, criminal record and faction
     * setters. A null zone is always reported as not found. The type label appears both in the
     * reply and in the audit line.
     */
    private static int feedbackAccessZoneRequirement(
        class_2168 source,
        AccessZoneManager.AccessZone zone,
        String type
    ) {
        if (zone == null) {
            reply(source, RpText.error("Quartier RP introuvable."));
            return 0;
        }
        reply(source, RpText.success("Condition de quartier mise à jour (" + type + ") : " + zone.format()));
        staffLog(source, "quartier requirement " + type + " #" + zone.id);
        return 1;
    }

    /**
     * The audit line is written only when the delete succeeds.
     */
    private static int deleteAccessZone(class_2168 source, int id) {
        if (!AccessZoneManager.delete(source.method_9211(), id)) {
            reply(source, RpText.error("Quartier RP introuvable."));
            return 0;
        }

        reply(source, RpText.success("Quartier RP supprimé : #" + id + "."));
        staffLog(source, "quartier delete #" + id);
        return 1;
    }

    /**
     * "guide" and "aide" are aliases that open the same guide.
     */
    private static void registerGuide(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("guide").executes(context -> openPlayerGuide(context.getSource())));
        dispatcher.register(class_2170.method_9247("aide").executes(context -> openPlayerGuide(context.getSource())));
    }

    /**
     * The player lookup can throw CommandSyntaxException, which Brigadier reports to the sender
     * instead of opening the guide.
     */
    private static int openPlayerGuide(class_2168 source) throws CommandSyntaxException {
        RenrenixPackets.openPlayerGuide(source.method_9207());
        return 1;
    }

    /**
     * The root node needs staff permission. Some subcommands add a stricter check on top of it,
     * such as administrator or staff panel access.
     */
    private static void registerRenrenix(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(
            class_2170.method_9247("renrenix")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9247("reload").executes(context -> {
                    // The reloads run in this fixed order, and one audit entry covers all of them.
                    RenrenixConfig.reload(context.getSource().method_9211());
                    ContentCatalogManager.reload(context.getSource().method_9211());
                    MagicRules.reload(context.getSource().method_9211());
                    RegenerativeMiningManager.reload(context.getSource().method_9211());
                    RenrenixMobDropManager.reload(context.getSource().method_9211());
                    StaffAuditLogger.log(context.getSource().method_9211(), "monde", context.getSource().method_9214(), "ressources reload global");
                    reply(context.getSource(), RpText.success("Configuration Renrenix rechargée."));
                    return 1;
                }))
                .then(class_2170.method_9247("save").executes(context -> {
                    // Saves player data first, then the current configuration.
                    RpDataManager.saveAll(context.getSource().method_9211());
                    RenrenixConfig.saveCurrent(context.getSource().method_9211());
                    reply(context.getSource(), RpText.success("Données Renrenix sauvegardées."));
                    return 1;
                }))
                .then(RenrenixInspectCommands.command())
                .then(class_2170.method_9247("diagnostic")
                    .requires(RenrenixPermissions::isAdministrator)
                    .executes(context -> runRenrenixDiagnostic(context.getSource())))
                .then(class_2170.method_9247("health").executes(context -> runRenrenixHealth(context.getSource())))
                .then(class_2170.method_9247("panel")
                    .requires(RenrenixPermissions::canUseStaffPanel)
                    .executes(context -> {
                        RenrenixPackets.openStaffHub(context.getSource().method_9207());
                        return 1;
                    })
                    .then(class_2170.method_9247("justice").executes(context -> {
                        RenrenixPackets.openStaffJusticeBoard(context.getSource().method_9207());
                        return 1;
                    })))
                .then(class_2170.method_9247("content")
                    .requires(RenrenixPermissions::isAdministrator)
                    .then(class_2170.method_9247("quest").then(class_2170.method_9244("id", StringArgumentType.word())
                        .suggests((context, builder) -> class_2172.method_9265(ContentCatalogManager.enabledQuestIds(context.getSource().method_9211()), builder))
                        .executes(context -> createCatalogQuest(context.getSource(), StringArgumentType.getString(context, "id"))))))
                .then(class_2170.method_9247("sauvegarde")
                    .requires(RenrenixPermissions::isAdministrator)
                    .then(class_2170.method_9247("creer")
                        .executes(context -> createRenrenixBackup(context.getSource(), "Sauvegarde manuelle"))
                        .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                            .executes(context -> createRenrenixBackup(context.getSource(), StringArgumentType.getString(context, "raison")))))
                    .then(class_2170.method_9247("liste").executes(context -> listRenrenixBackups(context.getSource())))
                    .then(class_2170.method_9247("verifier")
                        .then(class_2170.method_9244("id", StringArgumentType.word())
                            .suggests((context, builder) -> class_2172.method_9264(RenrenixBackupManager.list(context.getSource().method_9211()).stream().map(RenrenixBackupManager.BackupInfo::id), builder))
                            .executes(context -> verifyRenrenixBackup(context.getSource(), StringArgumentType.getString(context, "id")))))
                    .then(class_2170.method_9247("restaurer")
                        .then(class_2170.method_9244("id", StringArgumentType.word())
                            .suggests((context, builder) -> class_2172.method_9264(RenrenixBackupManager.list(context.getSource().method_9211()).stream().map(RenrenixBackupManager.BackupInfo::id), builder))
                            .executes(context -> warnRenrenixRestore(context.getSource(), StringArgumentType.getString(context, "id")))
                            .then(class_2170.method_9247("confirmer")
                                .executes(context -> requestRenrenixRestore(context.getSource(), StringArgumentType.getString(context, "id")))))))
                .then(class_2170.method_9247("metier")
                    .requires(RenrenixPermissions::isAdministrator)
                    .then(class_2170.method_9247("differer")
                        .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                            .suggests(CODE_SUGGESTIONS)
                            .then(class_2170.method_9244("job", StringArgumentType.word())
                                .suggests(JOB_SUGGESTIONS)
                                .executes(context -> scheduleOfflineJob(
                                    context.getSource(),
                                    IntegerArgumentType.getInteger(context, "code"),
                                    StringArgumentType.getString(context, "job")
                                )))))
                    .then(class_2170.method_9247("annuler")
                        .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                            .suggests(CODE_SUGGESTIONS)
                            .executes(context -> cancelOfflineJob(
                                context.getSource(),
                                IntegerArgumentType.getInteger(context, "code")
                            ))))
                    .then(class_2170.method_9247("liste").executes(context -> listOfflineJobs(context.getSource()))))
                .then(class_2170.method_9247("cadavre")
                    .executes(context -> spawnDebugCorpse(context.getSource(), "Ragdoll de Test"))
                    .then(class_2170.method_9247("retirer").executes(context -> removeNearestDebugCorpse(context.getSource())))
                    .then(class_2170.method_9247("nettoyer").executes(context -> clearDebugCorpses(context.getSource())))
                    .then(class_2170.method_9247("clear").executes(context -> clearDebugCorpses(context.getSource())))
                    .then(class_2170.method_9244("nom", StringArgumentType.greedyString())
                        .executes(context -> spawnDebugCorpse(context.getSource(), StringArgumentType.getString(context, "nom")))))
                .then(class_2170.method_9247("info").then(class_2170.method_9244("joueur", class_2186.method_9305()).executes(context -> {
                    class_3222 target = class_2186.method_9315(context, "joueur");
                    RpProfile profile = RpDataManager.get(target);
                    long balance = MoneyManager.getBalance(target);

                    class_5250 info = RpText.header("Renrenix Info")
                        .method_10852(class_2561.method_43470("\n"))
                        .method_10852(RpText.field("Joueur", target.method_5477().getString()))
                        .method_10852(class_2561.method_43470("\n"))
                        .method_10852(RpText.field("RP", profile.getDisplayName(target.method_5477().getString())))
                        .method_10852(class_2561.method_43470("\n"))
                        .method_10852(RpText.codeField("Code", profile.getFormattedCode()))
                        .method_10852(class_2561.method_43470("\n"))
                        .method_10852(RpText.field("Métier", profile.getVisibleOccupation()))
                        .method_10852(class_2561.method_43470("\n"))
                        .method_10852(RpText.field("Rang", profile.getGuildRank()))
                        .method_10852(class_2561.method_43470("\n"))
                        .method_10852(RpText.field("Plaquette", profile.hasGuildCard() ? "Oui" : "Non"))
                        .method_10852(class_2561.method_43470("\n"))
                        .method_10852(RpText.codeField("Monnaie", String.valueOf(balance)))
                        .method_10852(class_2561.method_43470("\n"))
                        .method_10852(RpText.field("Réputation", profile.getReputation() + " (" + profile.getReputationTitle() + ")"));
                    JusticeManager.CriminalRecord record = JusticeManager.getRecord(context.getSource().method_9211(), target.method_5667());
                    // The Justice line is added only when the player has a criminal record.
                    if (record != null) {
                        info.method_10852(class_2561.method_43470("\n"))
                            .method_10852(RpText.field("Justice", record.summary()));
                    }

                    reply(context.getSource(), info);

                    // Only the five most recent entries of each history are shown
                    List<String> history = profile.getPromotionHistory();
                    int start = Math.max(0, history.size() - 5);
                    for (int i = start; i < history.size(); i++) {
                        String entry = history.get(i);
                        reply(context.getSource(), RpText.staff("Historique : " + entry));
                    }
                    List<String> questHistory = profile.getQuestHistory();
                    int questStart = Math.max(0, questHistory.size() - 5);
                    for (int i = questStart; i < questHistory.size(); i++) {
                        String entry = questHistory.get(i);
                        reply(context.getSource(), RpText.staff("Quête : " + entry));
                    }

                    return 1;
                })))
        );
    }

    /**
     * Applies a job change to the player with this code. If the player is online, the change takes
     * effect now. Otherwise it is queued and written to the stored profile. Returns 1 on success
     * and 0 on any refusal.
     */
    private static int scheduleOfflineJob(class_2168 source, int code, String rawJob) {
        if (!JobType.isValid(rawJob)) {
            reply(source, RpText.error("Métier invalide."));
            return 0;
        }

        String nextJob = JobType.normalize(rawJob);
        class_3222 online = RpDataManager.findOnlinePlayerByCode(source.method_9211(), code);
        if (online != null) {
            RpProfile profile = RpDataManager.get(online);
            String previousJob = profile.getJob();
            // Choosing the job the player already has is refused with a warning. Nothing is saved,
            // synced or logged.
            if (previousJob.equals(nextJob)) {
                reply(source, RpText.warning("Ce joueur possède déjà ce métier."));
                return 0;
            }

            // The new job is set and saved before the guild cards are synced, because the sync is
            // given this profile. The previous job was read before this line, so the loadout
            // transition still sees the old job.
            profile.setJob(nextJob);
            RpDataManager.save(online);
            GuildCardItem.syncOwnedCards(online, profile);
            JobLoadoutManager.TransitionResult transition = JobLoadoutManager.transition(
                    online,
                    previousJob,
                    nextJob
            );
            // The teleport and the player message come after the loadout transition, so the player
            // lands at the new job's spawn with the new loadout.
            JobSpawnManager.teleportToJobSpawn(online, nextJob);
            online.method_7353(
                RpText.success("Votre métier est maintenant : "
                    + JobType.assignmentNameForPlayer(nextJob) + "."),
                false
            );
            // The reclaimed item count is added to the staff reply only when at least one item was
            // taken back.
            reply(source, RpText.success(
                    "Métier appliqué immédiatement au joueur connecté."
                            + (transition.reclaimed().items() > 0
                                ? " Ancienne dotation récupérée : "
                                    + transition.reclaimed().items() + " objet(s)."
                                : "")));
            staffLog(source, "renrenix metier appliquer " + code + " -> " + nextJob);
            return 1;
        }

        RpProfile profile = RpDataManager.findProfileByCode(source.method_9211(), code).orElse(null);
        if (profile == null) {
            // The code is zero-padded to four digits. For example, 42 is shown as "0042", which
            // matches the 1–9999 range the command accepts.
            reply(source, RpText.error(
                    "Aucun profil connu avec le code " + String.format(Locale.ROOT, "%04d", code) + "."));
            return 0;
        }

        String previousJob = profile.getJob();
        // The queued change is recorded before the stored profile is rewritten. The job read above
        // is still the old one, and it is kept as the change's previous job.
        PendingJobChangeManager.Result scheduled = PendingJobChangeManager.schedule(
                source.method_9211(),
                code,
                previousJob,
                nextJob,
                source.method_9214()
        );
        if (!scheduled.success()) {
            reply(source, RpText.error(scheduled.message()));
            return 0;
        }

        // Rolls back the queued change if the stored profile cannot be written, so no pending
        // change is left without a matching stored job.
        if (!RpDataManager.updateProfileByCode(source.method_9211(), code, stored -> stored.setJob(nextJob))) {
            PendingJobChangeManager.cancel(source.method_9211(), code);
            reply(source, RpText.error("Impossible de mettre à jour le profil hors ligne."));
            return 0;
        }

        reply(source, RpText.success(scheduled.message()
                + " La dotation et la plaquette seront synchronisées à la prochaine connexion."));
        staffLog(source, "renrenix metier differer " + code + " " + previousJob + " -> " + nextJob);
        return 1;
    }

    /**
     * The audit line is written only when the cancel succeeds. The return value follows the same
     * result.
     */
    private static int cancelOfflineJob(class_2168 source, int code) {
        PendingJobChangeManager.Result result = PendingJobChangeManager.cancel(source.method_9211(), code);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            staffLog(source, "renrenix metier annuler " + code);
        }
        return result.success() ? 1 : 0;
    }

    /**
     * The header is always sent. Returns the number of pending changes, or 1 when none are
     * waiting.
     */
    private static int listOfflineJobs(class_2168 source) {
        List<PendingJobChangeManager.PendingView> pending = PendingJobChangeManager.list(source.method_9211());
        reply(source, RpText.header("Changements de métier différés"));
        if (pending.isEmpty()) {
            reply(source, RpText.readable("Aucun changement en attente.", class_124.field_1080));
            return 1;
        }
        for (PendingJobChangeManager.PendingView change : pending) {
            reply(source, RpText.field(
                    String.format(Locale.ROOT, "%04d", change.playerCode()),
                    JobType.staffName(change.previousJob()) + " vers "
                            + JobType.staffName(change.nextJob()) + " — demandé par " + change.actor()
            ));
        }
        return pending.size();
    }

    /**
     * The audit line, which includes the backup id and the reason, is written only when the backup
     * is created.
     */
    private static int createRenrenixBackup(class_2168 source, String reason) {
        RenrenixBackupManager.BackupResult result = RenrenixBackupManager.create(source.method_9211(), reason);
        reply(source, result.success()
                ? RpText.success(result.message() + " " + result.files() + " fichier(s), "
                    + formatBytes(result.totalBytes()) + ".")
                : RpText.error(result.message()));
        if (result.success()) staffLog(source, "renrenix sauvegarde creer " + result.id() + " raison=" + reason);
        return result.success() ? 1 : 0;
    }

    private static int listRenrenixBackups(class_2168 source) {
        var backups = RenrenixBackupManager.list(source.method_9211());
        reply(source, RpText.header("Sauvegardes Renrenix"));
        if (backups.isEmpty()) {
            reply(source, RpText.readable("Aucune sauvegarde disponible.", class_124.field_1080));
            return 1;
        }
        for (var backup : backups) {
            reply(source, RpText.field(backup.id(), backup.files() + " fichier(s) — " + formatBytes(backup.totalBytes()) + " — " + backup.reason()));
        }
        // Returns the backup count, or 1 when there are none, so an empty list is not reported as
        // a failure.
        return backups.size();
    }

    private static int verifyRenrenixBackup(class_2168 source, String id) {
        var result = RenrenixBackupManager.verify(source.method_9211(), id);
        reply(source, result.success() ? RpText.success(result.message() + " " + formatBytes(result.totalBytes()) + ".") : RpText.error(result.message()));
        // At most 10 verification errors are shown, to keep chat readable.
        result.errors().stream().limit(10).forEach(error -> reply(source, RpText.error(error)));
        return result.success() ? 1 : 0;
    }

    /**
     * Only verifies the backup and prints the confirmation command. Nothing is scheduled until the
     * "confirmer" form calls requestRenrenixRestore.
     */
    private static int warnRenrenixRestore(class_2168 source, String id) {
        var result = RenrenixBackupManager.verify(source.method_9211(), id);
        if (!result.success()) {
            reply(source, RpText.error("Restauration impossible : " + result.message()));
            return 0;
        }
        reply(source, RpText.warning("Cette restauration remplacera les données Renrenix actuelles au prochain redémarrage."));
        reply(source, RpText.warning("Confirmez avec : /renrenix sauvegarde restaurer " + id + " confirmer"));
        return 1;
    }

    private static int requestRenrenixRestore(class_2168 source, String id) {
        var result = RenrenixBackupManager.requestRestore(source.method_9211(), id, source.method_9214());
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            // Logged only when the request was accepted. Per the message, the restore happens at
            // the next start.
            staffLog(source, "renrenix sauvegarde restaurer " + id + " au prochain demarrage");
        }
        return result.success() ? 1 : 0;
    }

    private static int runRenrenixDiagnostic(class_2168 source) {
        var report = RenrenixDiagnosticManager.run(source.method_9211());
        reply(source, RpText.header("Diagnostic Renrenix"));
        reply(source, RpText.field("Registres",
                report.profiles() + " profils, " + report.npcs() + " PNJ, " + report.properties()
                        + " propriétés, " + report.factions() + " mini-guildes, " + report.jails() + " cellules"));
        reply(source, RpText.field("Fichiers JSON", Integer.toString(report.jsonFiles())));
        reply(source, RpText.field("Résultat", report.errors() + " erreur(s), " + report.warnings() + " avertissement(s)"));
        if (report.issues().isEmpty()) {
            reply(source, RpText.success("Aucune incohérence détectée."));
        } else {
            // Shows at most 30 issues. The count of the rest is printed after them.
            for (var issue : report.issues().stream().limit(30).toList()) {
                reply(source, issue.severity() == RenrenixDiagnosticManager.Severity.ERROR
                        ? RpText.error("[" + issue.code() + "] " + issue.message())
                        : RpText.warning("[" + issue.code() + "] " + issue.message()));
            }
            if (report.issues().size() > 30) {
                reply(source, RpText.warning((report.issues().size() - 30) + " problème(s) supplémentaire(s) non affiché(s)."));
            }
        }
        staffLog(source, "renrenix diagnostic erreurs=" + report.errors() + " avertissements=" + report.warnings());
        // The result comes from report.healthy(), not from the issue list, so warnings alone may
        // still return 1.
        return report.healthy() ? 1 : 0;
    }

    private static int runRenrenixHealth(class_2168 source) {
        RenrenixHealthManager.Snapshot health = RenrenixHealthManager.snapshot(source.method_9211());
        ContentCatalogManager.Summary catalog = health.catalog();
        int schemaVersion = DataSchemaManager.currentVersion(source.method_9211());
        reply(source, RpText.header("Santé d'Renrenix"));
        reply(source, RpText.field("Serveur", String.format(Locale.ROOT, "%.1f TPS · %.2f ms par tick", health.tps(), health.averageTickMs())));
        reply(source, RpText.field("Mémoire", formatBytes(health.usedMemory()) + " utilisés · " + formatBytes(health.committedMemory()) + " réservés · maximum " + formatBytes(health.maxMemory()) + " (" + Math.round(health.memoryUsageRatio() * 100.0D) + " %)"));
        reply(source, RpText.field("Joueurs", health.onlinePlayers() + " en ligne · " + health.storedProfiles() + " profils sauvegardés"));
        reply(source, RpText.field("Monde RP", health.npcs() + " PNJ · " + health.properties() + " propriétés · " + health.mobZones() + " zones de mobs · " + health.allowedMobZones() + " autorisations"));
        reply(source, RpText.field("Traversées", health.activeCrossings() + " active(s) · " + health.activeTravelers() + " voyageur(s)"));
        // The "/3" is a fixed text, not read from DataSchemaManager.
        reply(source, RpText.field("Données", "schéma v" + schemaVersion + "/3 · " + health.jsonCacheEntries() + " entrée(s) JSON en cache"));
        reply(source, RpText.field("Catalogue", catalog.quests() + " quêtes · " + catalog.spells() + " sorts · " + catalog.dialogues() + " dialogues · " + catalog.rewards() + " récompenses"));
        // Any single alert makes the command return 0: memory at or above 85 % of the maximum, TPS
        // below 18, or at least one catalog issue. Example: a ratio of 0.853 displays as 85 % and
        // triggers the memory alert.
        boolean warning = false;
        if (health.memoryUsageRatio() >= 0.85D) {
            reply(source, RpText.warning("La mémoire Java dépasse 85 %. Un diagnostic est recommandé."));
            warning = true;
        }
        if (health.tps() < 18.0D) {
            reply(source, RpText.warning("Le serveur est ralenti : TPS inférieur à 18."));
            warning = true;
        }
        if (catalog.issues() > 0) {
            reply(source, RpText.warning(catalog.issues() + " incohérence(s) dans le catalogue. Utilisez /renrenix diagnostic."));
            warning = true;
        }
        if (!warning) {
            reply(source, RpText.success("Aucune alerte de santé détectée."));
        }
        return warning ? 0 : 1;
    }

    private static int createCatalogQuest(class_2168 source, String catalogId) {
        ContentCatalogManager.QuestCreationResult result = ContentCatalogManager.createQuest(source.method_9211(), catalogId, actor(source));
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            // Logged only on success, with the id of the created quest.
            staffLog(source, "renrenix catalogue quete creer id=" + catalogId + " quete=" + result.questId());
            return 1;
        }
        return 0;
    }

    /**
     * Binary units with Locale.ROOT, so the decimal separator is always a dot. Examples: 1023
     * gives "1023 o", 1536 gives "1.5 Kio", 3145728 gives "3.0 Mio". There is no larger unit, so
     * gigabyte values stay in Mio.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024L) {
            return bytes + " o";
        }
        if (bytes < 1024L * 1024L) {
            return String.format(Locale.ROOT, "%.1f Kio", bytes / 1024.0D);
        }
        return String.format(Locale.ROOT, "%.1f Mio", bytes / 1_048_576.0D);
    }

    private static int spawnDebugCorpse(class_2168 source, String name) {
        class_3222 staff = getPlayerOrNull(source);
        // Console and other non-player sources are refused with an error and return 0.
        if (staff == null) {
            reply(source, RpText.error("Commande disponible uniquement en jeu."));
            return 0;
        }
        DeathManager.spawnDebugCorpse(staff, name);
        staffLog(source, "renrenix cadavre " + name);
        return 1;
    }

    private static int removeNearestDebugCorpse(class_2168 source) {
        class_3222 staff = getPlayerOrNull(source);
        if (staff == null) {
            reply(source, RpText.error("Commande disponible uniquement en jeu."));
            return 0;
        }
        // False means no nearby test corpse was found. Nothing is logged in that case.
        if (!DeathManager.removeNearestDebugCorpse(staff)) {
            reply(source, RpText.error("Aucun cadavre de test proche à retirer."));
            return 0;
        }
        reply(source, RpText.success("Cadavre de test retiré."));
        staffLog(source, "renrenix cadavre retirer");
        return 1;
    }

    private static int clearDebugCorpses(class_2168 source) {
        int count = DeathManager.clearDebugCorpses(source.method_9211());
        reply(source, RpText.success(count + " cadavre(s) de test retiré(s)."));
        staffLog(source, "renrenix cadavre nettoyer count=" + count);
        // Never below 1, so clearing when there are no test corpses still counts as success.
        return Math.max(1, count);
    }

    /**
     * Check order matters. Rank syntax comes first, then the online target, then the guild card,
     * then actor permissions, then direction and step size, and only then any change. Each refusal
     * replies and returns 0 before the profile is touched.
     */
    private static int setRank(class_2168 source, int code, String rank, boolean up) {
        if (!GuildRank.isValid(rank)) {
            reply(source, RpText.error("Rang invalide. Rangs valides : G, F, E, D, C, B, A, S, S+"));
            return 0;
        }
        class_3222 target = RpDataManager.findOnlinePlayerByCode(source.method_9211(), code);
        if (target == null) {
            reply(source, RpText.error("Aucun joueur en ligne avec ce code."));
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        if (!profile.hasGuildCard()) {
            reply(source, RpText.error("Ce joueur n'a pas de plaquette de guilde."));
            return 0;
        }

        String targetRank = GuildRank.normalize(rank);
        String currentRank = profile.getGuildRank();
        RenrenixConfig.GuildProgressionSettings progressionSettings = RenrenixConfig.get(source.method_9211()).guildProgression;
        boolean staffOverride = RenrenixPermissions.isStaff(source);
        // Staff skip the job-based checks below and the single-step rules further down, but still
        // have to move in the direction of the command.
        if (!staffOverride) {
            class_3222 actorPlayer = CommandSupport.getPlayerOrNull(source);
            if (actorPlayer == null) {
                reply(source, RpText.error("Cette action doit etre effectuee en jeu."));
                return 0;
            }
            // Refuses a change to the actor's own rank by comparing the two players' identifiers
            // rather than their names.
            if (actorPlayer.method_5667().equals(target.method_5667())) {
                reply(source, RpText.error("Vous ne pouvez pas modifier votre propre rang."));
                return 0;
            }
            String actorJob = RpDataManager.get(actorPlayer).getJob();
            String targetJob = profile.getJob();
            if ("maitreguilde".equals(targetJob)) {
                reply(source, RpText.error("Le Maitre de Guilde ne peut pas etre modifie par cette commande."));
                return 0;
            }
            if ("officierguilde".equals(actorJob) && "officierguilde".equals(targetJob)) {
                reply(source, RpText.error("Un Officier ne peut pas modifier un autre Officier."));
                return 0;
            }
        }

        // Direction is checked for everyone, staff included: /rankup rejects equal or lower ranks,
        // and /rankdown does the same in reverse below.
        if (up && !GuildRank.isPromotion(currentRank, targetRank)) {
            reply(source, RpText.error("/rankup peut uniquement augmenter le rang actuel (" + currentRank + ")."));
            return 0;
        }
        if (up && !staffOverride) {
            GuildProgressionManager.Eligibility eligibility = GuildProgressionManager.eligibility(profile, progressionSettings);
            // A non-staff promotion must name exactly the rank that eligibility computes, so ranks
            // cannot be skipped even when the requested rank is higher.
            if (!targetRank.equals(eligibility.targetRank())) {
                reply(source, RpText.error("La promotion de Guilde doit viser le rang suivant : " + eligibility.targetRank() + "."));
                return 0;
            }
            if (!GuildProgressionManager.isReadyForManualPromotion(profile, targetRank, progressionSettings)) {
                reply(source, RpText.error("Dossier de promotion non prêt : " + eligibility.validatedQuests() + "/" + eligibility.requiredQuests()
                        + " quêtes, réputation " + eligibility.reputation() + "/" + eligibility.requiredReputation()
                        + ", revue=" + profile.getPromotionReviewStatus() + "."));
                return 0;
            }
        }
        if (!up && !GuildRank.isDemotion(currentRank, targetRank)) {
            reply(source, RpText.error("/rankdown peut uniquement baisser le rang actuel (" + currentRank + ")."));
            return 0;
        }
        if (!up && !staffOverride) {
            GuildRank current = GuildRank.fromString(currentRank);
            // The only allowed non-staff demotion is the rank declared just before the current
            // one. An unrecognised current rank, or one already at the first position, gives null
            // and the demotion is refused.
            GuildRank expected = current == null || current.ordinal() == 0 ? null : GuildRank.values()[current.ordinal() - 1];
            if (expected == null || !targetRank.equals(expected.id())) {
                reply(source, RpText.error("La retrogradation de Guilde doit viser le rang precedent : " + (expected == null ? currentRank : expected.id()) + "."));
                return 0;
            }
        }

        // Captured before any change so that a failed save can put the in-memory profile back to
        // this state. Every mutation between here and the save must be covered by this snapshot,
        // or a failed save leaves it applied in memory.
        RpProfile.GuildProgressionMutationState beforeMutation = profile.guildProgressionMutationState();
        profile.setGuildRank(targetRank);
        if (up) {
            GuildProgressionManager.recordManualPromotion(profile, targetRank, progressionSettings, System.currentTimeMillis());
        } else {
            profile.recordManualDemotion();
        }
        profile.addPromotionHistory(actor(source), up ? "promu" : "rétrogradé", currentRank, targetRank);
        // Saved before the cards are synced, the target is told, or the change is logged, so a
        // failed save leaves no visible trace of a rank change that was not persisted.
        boolean saved = RpDataManager.save(target);
        if (!saved) {
            profile.restoreGuildProgressionMutationState(beforeMutation);
            reply(source, RpText.error("Changement de rang annulé : le dossier n'a pas pu être sauvegardé."));
            return 0;
        }
        GuildCardItem.syncOwnedCards(target, profile);
        String name = profile.getDisplayName(target.method_5477().getString());
        if (up) {
            reply(source, RpText.success(name + " est promu au rang " + targetRank + "."));
            target.method_7353(RpText.success("Vous êtes promu au rang " + targetRank + "."), false);
            RankUnlockMessageManager.notifyPromotion(target, targetRank);
            staffLog(source, "rankup " + name + " " + currentRank + " -> " + targetRank + " staffOverride=" + staffOverride);
        } else {
            reply(source, RpText.success(name + " est rétrogradé au rang " + targetRank + "."));
            target.method_7353(RpText.error("Vous êtes rétrogradé au rang " + targetRank + "."), false);
            staffLog(source, "rankdown " + name + " " + currentRank + " -> " + targetRank + " staffOverride=" + staffOverride);
        }
        return 1;
    }

    private static boolean isAllowedJob(class_2168 source, String job) {
        // This method replies with the error itself, so callers should only return on false.
        if (!JobType.isValid(job)) {
            reply(source, RpText.error("Métier invalide."));
            return false;
        }
        if (!RenrenixPermissions.canUseSensitiveJob(source, job)) {
            reply(source, RpText.error("Seul le staff peut utiliser ce métier."));
            return false;
        }
        return true;
    }

    private static boolean moneyModuleEnabled(class_2168 source) {
        return CommandSupport.moneyModuleEnabled(source);
    }

    private static boolean npcModuleEnabled(class_2168 source) {
        return CommandSupport.npcModuleEnabled(source);
    }

    private static class_3222 findOnlineByCode(class_2168 source, int code) {
        return CommandSupport.findOnlineByCode(source, code);
    }

    private static class_3222 findOnlinePlayerOrCode(class_2168 source, String value) {
        // Exact name lookup first, so a player whose name is all digits is found by name before
        // any code lookup. A value that is not an integer ends in the error reply and null, and
        // the caller should not reply again.
        class_3222 target = source.method_9211().method_3760().method_14566(value);
        if (target != null) {
            return target;
        }
        try {
            target = RpDataManager.findOnlinePlayerByCode(source.method_9211(), Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            target = null;
        }
        if (target == null) {
            reply(source, RpText.error("Aucun joueur en ligne avec ce pseudo ou ce code."));
        }
        return target;
    }

    private static class_3222 commandPlayer(class_2168 source) {
        return CommandSupport.commandPlayer(source);
    }

    private static DungeonSelectionManager.Selection requireDungeonSelection(class_2168 source) {
        return CommandSupport.requireDungeonSelection(source);
    }

    private static class_3222 getPlayerOrNull(class_2168 source) {
        return CommandSupport.getPlayerOrNull(source);
    }

    private static void reply(class_2168 source, class_2561 message) {
        CommandSupport.reply(source, message);
    }

    private static class_3222 findOnlinePlayer(MinecraftServer server, String name) {
        // Trimmed, case-insensitive exact match. The first match in the online list wins. A null
        // name is treated as an empty string.
        String cleanName = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        for (class_3222 player : server.method_3760().method_14571()) {
            if (player.method_5477().getString().toLowerCase(Locale.ROOT).equals(cleanName)) {
                return player;
            }
        }
        return null;
    }

    private static String signed(int value) {
        // Zero has no sign: 5 gives "+5", 0 gives "0", -3 gives "-3".
        return value > 0 ? "+" + value : String.valueOf(value);
    }

    private static String salarySilverEquivalent(int salaryGold) {
        return CommandSupport.salarySilverEquivalent(salaryGold);
    }

    private static String formatMasteredJobs(RpProfile profile) {
        List<String> jobs = profile.getMasteredJobs().stream()
                .map(JobType::visibleName)
                .toList();
        return ProgressionManager.compactList(jobs, "Aucun");
    }

    private static String compactProgressionEntry(String entry) {
        // Null or blank entries show as "Aucune".
        if (entry == null || entry.isBlank()) return "Aucune";
        String compact = entry.trim();
        int dateSeparator = compact.indexOf(" - ");
        // The prefix is dropped only when text follows " - ". A trailing " - " keeps the whole
        // entry.
        if (dateSeparator >= 0 && dateSeparator + 3 < compact.length()) {
            compact = compact.substring(dateSeparator + 3).trim();
        }
        int detailsSeparator = compact.indexOf(" | ");
        if (detailsSeparator >= 0) {
            compact = compact.substring(0, detailsSeparator).trim();
        }
        // The result is capped at 72 characters: longer text keeps 69 characters plus "...".
        // Example: "x - Quête finie | détails" becomes "Quête finie".
        return compact.length() <= 72 ? compact : compact.substring(0, 69) + "...";
    }

    private static String formatPos(class_243 pos) {
        return CommandSupport.formatPos(pos);
    }

    private static String housingText(class_3222 player) {
        String inn = InnRoomManager.housingText(player);
        // A room at the inn takes priority. The property text is used only when the inn text is
        // exactly this sentinel string, so a change in InnRoomManager's wording would hide
        // properties.
        if (!"Aucun logement actif".equals(inn)) return inn;
        return PropertyManager.housingText(player);
    }

    private static String cleanChat(CommandContext<class_2168> context, String argument) {
        return CommandSupport.cleanChat(context, argument);
    }

    private static void giveOrDrop(class_3222 player, class_1799 stack) {
        CommandSupport.giveOrDrop(player, stack);
    }

    private static boolean requireCreated(class_3222 player, RpProfile profile) {
        return CommandSupport.requireCreated(player, profile);
    }

    private static boolean requireCreated(class_2168 source, RpProfile profile) {
        return CommandSupport.requireCreated(source, profile);
    }

    private static void staffLog(class_2168 source, String action) {
        CommandSupport.staffLog(source, action);
    }

    private static <T> List<T> paged(class_2168 source, List<T> values, int requestedPage, int pageSize, String title, String command) {
        return CommandSupport.paged(source, values, requestedPage, pageSize, title, command);
    }

    private static String actor(class_2168 source) {
        return CommandSupport.actor(source);
    }

}
