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

/**
 * Registers the roleplay commands and holds the shared constants and suggestion providers.
 */
public final class RpCommands {
    private static final Random RANDOM = CommandSupport.sharedRandom();

    /**
     * Twelve names in a fixed order. List.of keeps that order, cannot be modified and rejects null
     * elements.
     */
    private static final List<String> RP_MONTHS = List.of(
        "Lune de l'Aube", "Lune des Semences", "Lune des Fleurs", "Lune Haute", "Lune des Moissons", "Lune Dorée",
        "Lune des Brumes", "Lune Pourpre", "Lune des Cendres", "Lune Gelée", "Lune des Veillées", "Lune d'Astralor"
    );

    private static final List<String> RP_SEASONS = List.of("Printemps", "Été", "Automne", "Hiver");

    /**
     * Eight names in a fixed order.
     */
    private static final List<String> RP_MOONS = List.of(
        "Nouvelle Lune", "Premier Croissant", "Demi-Lune", "Gibbeuse", "Pleine Lune", "Lune Déclinante", "Dernier Quartier", "Dernier Croissant"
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
    private static final SuggestionProvider<class_2168> AUDIT_CATEGORY_SUGGESTIONS = (context, builder) -> class_2172.method_9265(StaffAuditLogger.categories(), builder);

    private static final SuggestionProvider<class_2168> INTRO_POINT_SUGGESTIONS = (context, builder) -> class_2172.method_9265(INTRO_POINT_IDS, builder);
    private static final SuggestionProvider<class_2168> SEASON_SUGGESTIONS = (context, builder) -> class_2172.method_9265(RP_SEASONS, builder);
    private static final SuggestionProvider<class_2168> MOON_SUGGESTIONS = (context, builder) -> class_2172.method_9265(RP_MOONS, builder);
    private static final SuggestionProvider<class_2168> WEATHER_SUGGESTIONS = (context, builder) -> class_2172.method_9265(WEATHER_MODES, builder);
    private static final SuggestionProvider<class_2168> CALENDAR_PRESET_SUGGESTIONS = (context, builder) -> class_2172.method_9265(CALENDAR_PRESETS, builder);
    /**
     * Rebuilt from the current event list on every request, so new or deleted events show up
     * without reloading. Each id carries the formatted event as its tooltip.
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
     */
    private static final SuggestionProvider<class_2168> RANK_SUGGESTIONS = CommandSuggestions.RANK_SUGGESTIONS;
    private static final SuggestionProvider<class_2168> JOB_SUGGESTIONS = CommandSuggestions.JOB_SUGGESTIONS;
    /**
     * Only jobs for which isAssignableByGuildNpc holds, filtered from JobType.IDS on every
     * request.
     */
    private static final SuggestionProvider<class_2168> GUILD_ASSIGNABLE_JOB_SUGGESTIONS = (context, builder) -> class_2172.method_9265(
        JobType.IDS.stream().filter(JobType::isAssignableByGuildNpc).toList(),
        builder
    );
    /**
     * Only jobs for which isCombatJob holds.
     */
    private static final SuggestionProvider<class_2168> SKILL_JOB_SUGGESTIONS = (context, builder) -> class_2172.method_9265(
        JobType.IDS.stream().filter(JobType::isCombatJob).toList(),
        builder
    );
    private static final SuggestionProvider<class_2168> JOB_MILESTONE_SUGGESTIONS = (context, builder) -> class_2172.method_9265(JOB_MILESTONES, builder);
    private static final SuggestionProvider<class_2168> OBJECTIVE_ID_SUGGESTIONS = (context, builder) -> class_2172.method_9265(ObjectiveManager.ids(context.getSource().method_9211()), builder);
    private static final SuggestionProvider<class_2168> OBJECTIVE_INTERACTION_SUGGESTIONS = (context, builder) -> class_2172.method_9265(ObjectiveManager.INTERACTION_KEYS, builder);
    private static final SuggestionProvider<class_2168> JOB_ARMOR_SLOT_SUGGESTIONS = (context, builder) -> class_2172.method_9265(JobLoadoutManager.armorSlotSuggestions(), builder);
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
    private static final SuggestionProvider<class_2168> COIN_TYPE_SUGGESTIONS = CommandSuggestions.COIN_TYPE_SUGGESTIONS;

    private static final SuggestionProvider<class_2168> SPELL_SUGGESTIONS = (context, builder) -> class_2172.method_9265(MagicSpells.ids(), builder);
    private static final SuggestionProvider<class_2168> MAGIC_TIER_SUGGESTIONS = (context, builder) -> class_2172.method_9265(MagicTier.IDS, builder);
    private static final SuggestionProvider<class_2168> MAGIC_ELEMENT_SUGGESTIONS = (context, builder) -> class_2172.method_9265(MagicElement.IDS, builder);

    private static final SuggestionProvider<class_2168> ONLINE_PLAYER_NAME_SUGGESTIONS = (context, builder) -> class_2172.method_9265(
        context.getSource().method_9211().method_3760().method_14571().stream().map(player -> player.method_5477().getString()).toList(),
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
    private static final SuggestionProvider<class_2168> STAFF_NAME_SUGGESTIONS = (context, builder) -> class_2172.method_9265(StaffManager.list(context.getSource().method_9211()), builder);
    private static final SuggestionProvider<class_2168> STAFF_WHITELIST_NAME_SUGGESTIONS = (context, builder) -> class_2172.method_9265(StaffWhitelistManager.list(context.getSource().method_9211()), builder);
    private static final SuggestionProvider<class_2168> ADMIN_RANK_SUGGESTIONS = (context, builder) -> class_2172.method_9265(AdminRankManager.RANK_IDS, builder);
    private static final SuggestionProvider<class_2168> ADMIN_COLOR_SUGGESTIONS = (context, builder) -> class_2172.method_9265(AdminRankManager.COLOR_IDS, builder);
    private static final SuggestionProvider<class_2168> ADMIN_SPEED_SUGGESTIONS = (context, builder) -> class_2172.method_9265(ADMIN_SPEEDS, builder);
    /**
     * Suggestions never restrict input. Any duration text can still be typed and must be validated
     * where it is parsed.
     */
    private static final SuggestionProvider<class_2168> DURATION_SUGGESTIONS = (context, builder) -> class_2172.method_9265(List.of("30m", "1h", "6h", "1j", "7j"), builder);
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
     */
    private static final SuggestionProvider<class_2168> ACCESS_ZONE_ID_SUGGESTIONS = (context, builder) -> CommandSupport.suggestIds(
        builder,
        AccessZoneManager.list(context.getSource().method_9211()).stream()
            .map(zone -> new CommandSupport.IdSuggestion(zone.id, zone.format()))
            .toList()
    );
    private static final SuggestionProvider<class_2168> ACCESS_FACTION_REQUIREMENT_SUGGESTIONS = (context, builder) -> class_2172.method_9265(ACCESS_FACTION_REQUIREMENTS, builder);
    private static final SuggestionProvider<class_2168> ACCESS_ZONE_MODE_SUGGESTIONS = (context, builder) -> class_2172.method_9265(AccessZoneMode.commandIds(), builder);

    private static final SuggestionProvider<class_2168> FACTION_ID_SUGGESTIONS = CommandSuggestions.FACTION_ID_SUGGESTIONS;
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

}
