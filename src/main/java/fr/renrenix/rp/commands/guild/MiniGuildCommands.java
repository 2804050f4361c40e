/*
 * Builds the "miniguilde" command tree with Brigadier and holds one handler per subcommand:
 * listing, viewing, founding, creating and deleting guilds, plus members, ranks, reputation, the
 * linked property and its keys, the guild bank, diplomacy and announcements. Every subcommand that
 * takes a guild number first passes it through FactionManager.resolveManagementReference, so
 * handlers receive the resolved id rather than the typed value. A handler usually looks the guild
 * up, checks access with canViewFaction or canManageFactionMembers, applies the change through
 * FactionManager, PropertyManager or MoneyManager, then replies, notifies online players and
 * writes a staff log. Access checks let any source that passes canForceManageMiniGuilds through.
 * Handlers return 0 on failure and a positive count or id on success; the class holds no mutable
 * state.
 */
package fr.renrenix.rp.commands.guild;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.renrenix.rp.commands.ManagementNumberArgumentType;
import fr.renrenix.rp.commands.support.CommandSuggestions;
import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.FactionManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.guild.MiniGuildCreationPolicy;
import fr.renrenix.rp.items.RpDocumentItem;
import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.ChatChannelServerNetworking;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpValidation;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Static-only holder: the private constructor and static members mean it is used only through
 * register.
 */
public final class MiniGuildCommands {
    /**
     * Offers the fixed FactionManager.RANKS list as completions for the "rang" argument of "member
     * add" and "rank". It only suggests values; typed input is still checked by
     * isValidFactionRankInput, so a rank outside the list is refused there.
     */
    private static final SuggestionProvider<class_2168> FACTION_RANK_SUGGESTIONS = (context, builder) ->
            class_2172.method_9265(FactionManager.RANKS, builder);

    private MiniGuildCommands() {
    }

    /**
     * Public entry point; it registers the single root literal "miniguilde" on the given
     * dispatcher.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        registerFactionCommand(dispatcher, "miniguilde");
    }

    /**
     * Declares the whole tree in one chained builder. The root with no subcommand and "list" with
     * no page both show page 1. The "create", "delete", "reputation" and "propriete" branches
     * carry requires(canForceManageMiniGuilds), so other sources can neither run nor complete
     * them. All other branches are open at the tree level and rely on checks inside their
     * handlers.
     */
    private static void registerFactionCommand(CommandDispatcher<class_2168> dispatcher, String commandName) {
        // Argument ranges are set here: player codes 1 to 9999, which fit the four-digit "%04d"
        // replies; reputation -100 to 100; bank amounts 1 to 999999; list page at least 1.
        // "delete" runs only with the trailing "confirmer" literal. "propriete" uses numberOrNone,
        // so the handler can receive a non-positive value meaning unlink. The four diplomacy
        // literals pass fixed action strings that manageFactionDiplomacy and
        // giveDiplomacyTreatyDocument match in their switches.
        dispatcher.register((LiteralArgumentBuilder<class_2168>) class_2170.method_9247(commandName)
                .executes(context -> listFactions(context.getSource()))
                .then(class_2170.method_9247("list")
                        .executes(context -> listFactions(context.getSource()))
                        .then(class_2170.method_9244("page", (ArgumentType) IntegerArgumentType.integer(1))
                                .executes(context -> listFactions((class_2168) context.getSource(), IntegerArgumentType.getInteger(context, "page")))))
                .then(class_2170.method_9247("info")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                .suggests(CommandSuggestions.FACTION_ID_SUGGESTIONS)
                                .executes(context -> infoFaction(
                                        context.getSource(),
                                        FactionManager.resolveManagementReference(context.getSource().method_9211(), IntegerArgumentType.getInteger(context, "id"))))))
                .then(class_2170.method_9247("fonder")
                        .then(class_2170.method_9244("nom", (ArgumentType) StringArgumentType.greedyString())
                                .executes(context -> foundFaction((class_2168) context.getSource(), StringArgumentType.getString(context, "nom")))))
                .then(class_2170.method_9247("create")
                        .requires(RenrenixPermissions::canForceManageMiniGuilds)
                        .then(class_2170.method_9244("codeChef", (ArgumentType) IntegerArgumentType.integer(1, 9999))
                                .then(class_2170.method_9244("nom", (ArgumentType) StringArgumentType.greedyString())
                                        .executes(context -> createFaction(
                                                (class_2168) context.getSource(),
                                                IntegerArgumentType.getInteger(context, "codeChef"),
                                                StringArgumentType.getString(context, "nom"))))))
                .then(class_2170.method_9247("delete")
                        .requires(RenrenixPermissions::canForceManageMiniGuilds)
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                .suggests(CommandSuggestions.FACTION_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("confirmer")
                                        .executes(context -> deleteFaction(
                                                context.getSource(),
                                                FactionManager.resolveManagementReference(context.getSource().method_9211(), IntegerArgumentType.getInteger(context, "id")))))))
                .then(class_2170.method_9247("member")
                        .then(class_2170.method_9247("add")
                                .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                        .suggests(CommandSuggestions.FACTION_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("code", (ArgumentType) IntegerArgumentType.integer(1, 9999))
                                                .then(class_2170.method_9244("rang", (ArgumentType) StringArgumentType.word())
                                                        .suggests(FACTION_RANK_SUGGESTIONS)
                                                        .executes(context -> addFactionMember(
                                                                (class_2168) context.getSource(),
                                                                FactionManager.resolveManagementReference(((class_2168) context.getSource()).method_9211(), IntegerArgumentType.getInteger(context, "id")),
                                                                IntegerArgumentType.getInteger(context, "code"),
                                                                StringArgumentType.getString(context, "rang")))))))
                        .then(class_2170.method_9247("remove")
                                .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                        .suggests(CommandSuggestions.FACTION_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("code", (ArgumentType) IntegerArgumentType.integer(1, 9999))
                                                .executes(context -> removeFactionMember(
                                                        (class_2168) context.getSource(),
                                                        FactionManager.resolveManagementReference(((class_2168) context.getSource()).method_9211(), IntegerArgumentType.getInteger(context, "id")),
                                                        IntegerArgumentType.getInteger(context, "code")))))))
                .then(class_2170.method_9247("rank")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                .suggests(CommandSuggestions.FACTION_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("code", (ArgumentType) IntegerArgumentType.integer(1, 9999))
                                        .then(class_2170.method_9244("rang", (ArgumentType) StringArgumentType.word())
                                                .suggests(FACTION_RANK_SUGGESTIONS)
                                                .executes(context -> setFactionRank(
                                                        (class_2168) context.getSource(),
                                                        FactionManager.resolveManagementReference(((class_2168) context.getSource()).method_9211(), IntegerArgumentType.getInteger(context, "id")),
                                                        IntegerArgumentType.getInteger(context, "code"),
                                                        StringArgumentType.getString(context, "rang")))))))
                .then(class_2170.method_9247("reputation")
                        .requires(RenrenixPermissions::canForceManageMiniGuilds)
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                .suggests(CommandSuggestions.FACTION_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("reputation", (ArgumentType) IntegerArgumentType.integer(-100, 100))
                                        .executes(context -> setFactionReputation(
                                                (class_2168) context.getSource(),
                                                FactionManager.resolveManagementReference(((class_2168) context.getSource()).method_9211(), IntegerArgumentType.getInteger(context, "id")),
                                                IntegerArgumentType.getInteger(context, "reputation"))))))
                .then(class_2170.method_9247("propriete")
                        .requires(RenrenixPermissions::canForceManageMiniGuilds)
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                .suggests(CommandSuggestions.FACTION_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("propriete", ManagementNumberArgumentType.numberOrNone())
                                        .suggests(CommandSuggestions.PROPERTY_ID_SUGGESTIONS)
                                        .executes(context -> setFactionProperty(
                                                context.getSource(),
                                                FactionManager.resolveManagementReference(context.getSource().method_9211(), IntegerArgumentType.getInteger(context, "id")),
                                                PropertyManager.resolveManagementReference(context.getSource().method_9211(), IntegerArgumentType.getInteger(context, "propriete")))))))
                .then(class_2170.method_9247("cle")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                .suggests(CommandSuggestions.FACTION_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("code", (ArgumentType) IntegerArgumentType.integer(1, 9999))
                                        .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                                        .executes(context -> giveFactionPropertyKey(
                                                (class_2168) context.getSource(),
                                                FactionManager.resolveManagementReference(((class_2168) context.getSource()).method_9211(), IntegerArgumentType.getInteger(context, "id")),
                                                IntegerArgumentType.getInteger(context, "code"))))))
                .then(class_2170.method_9247("bank")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                .suggests(CommandSuggestions.FACTION_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("balance")
                                        .executes(context -> showFactionBank(
                                                context.getSource(),
                                                FactionManager.resolveManagementReference(context.getSource().method_9211(), IntegerArgumentType.getInteger(context, "id")))))
                                .then(class_2170.method_9247("deposit")
                                        .then(class_2170.method_9244("montant", (ArgumentType) IntegerArgumentType.integer(1, 999999))
                                                .executes(context -> depositFactionBank(
                                                        (class_2168) context.getSource(),
                                                        FactionManager.resolveManagementReference(((class_2168) context.getSource()).method_9211(), IntegerArgumentType.getInteger(context, "id")),
                                                        IntegerArgumentType.getInteger(context, "montant")))))
                                .then(class_2170.method_9247("withdraw")
                                        .then(class_2170.method_9244("montant", (ArgumentType) IntegerArgumentType.integer(1, 999999))
                                                .executes(context -> withdrawFactionBank(
                                                        (class_2168) context.getSource(),
                                                        FactionManager.resolveManagementReference(((class_2168) context.getSource()).method_9211(), IntegerArgumentType.getInteger(context, "id")),
                                                        IntegerArgumentType.getInteger(context, "montant")))))))
                .then(class_2170.method_9247("diplomatie")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                .suggests(CommandSuggestions.FACTION_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("demande")
                                        .then(class_2170.method_9244("cible", ManagementNumberArgumentType.number())
                                                .suggests(CommandSuggestions.FACTION_ID_SUGGESTIONS)
                                                .executes(context -> manageFactionDiplomacy(
                                                        context.getSource(),
                                                        FactionManager.resolveManagementReference(context.getSource().method_9211(), IntegerArgumentType.getInteger(context, "id")),
                                                        FactionManager.resolveManagementReference(context.getSource().method_9211(), IntegerArgumentType.getInteger(context, "cible")),
                                                        "demande"))))
                                .then(class_2170.method_9247("accepter")
                                        .then(class_2170.method_9244("cible", ManagementNumberArgumentType.number())
                                                .suggests(CommandSuggestions.FACTION_ID_SUGGESTIONS)
                                                .executes(context -> manageFactionDiplomacy(
                                                        context.getSource(),
                                                        FactionManager.resolveManagementReference(context.getSource().method_9211(), IntegerArgumentType.getInteger(context, "id")),
                                                        FactionManager.resolveManagementReference(context.getSource().method_9211(), IntegerArgumentType.getInteger(context, "cible")),
                                                        "accepter"))))
                                .then(class_2170.method_9247("rivalite")
                                        .then(class_2170.method_9244("cible", ManagementNumberArgumentType.number())
                                                .suggests(CommandSuggestions.FACTION_ID_SUGGESTIONS)
                                                .executes(context -> manageFactionDiplomacy(
                                                        context.getSource(),
                                                        FactionManager.resolveManagementReference(context.getSource().method_9211(), IntegerArgumentType.getInteger(context, "id")),
                                                        FactionManager.resolveManagementReference(context.getSource().method_9211(), IntegerArgumentType.getInteger(context, "cible")),
                                                        "rivalite"))))
                                .then(class_2170.method_9247("neutre")
                                        .then(class_2170.method_9244("cible", ManagementNumberArgumentType.number())
                                                .suggests(CommandSuggestions.FACTION_ID_SUGGESTIONS)
                                                .executes(context -> manageFactionDiplomacy(
                                                        context.getSource(),
                                                        FactionManager.resolveManagementReference(context.getSource().method_9211(), IntegerArgumentType.getInteger(context, "id")),
                                                        FactionManager.resolveManagementReference(context.getSource().method_9211(), IntegerArgumentType.getInteger(context, "cible")),
                                                        "neutre"))))))
                .then(class_2170.method_9247("announce")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                .suggests(CommandSuggestions.FACTION_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("message", (ArgumentType) StringArgumentType.greedyString())
                                        .executes(context -> announceFaction(
                                                (class_2168) context.getSource(),
                                                FactionManager.resolveManagementReference(((class_2168) context.getSource()).method_9211(), IntegerArgumentType.getInteger(context, "id")),
                                                StringArgumentType.getString(context, "message"))))))
        );
    }

    /**
     * Default used by the bare command and by "list" without a page: it always asks for page 1.
     */
    private static int listFactions(class_2168 source) {
        return listFactions(source, 1);
    }

    /**
     * Staff sources that pass canForceManageMiniGuilds see every guild. Other sources see only
     * guilds whose member list contains their own player code. A non-staff source that is not a
     * player gets 0 with no reply. Pages hold 6 entries. The return value is the total number of
     * matching guilds, not the number shown: 14 matches give 14 on any page.
     */
    private static int listFactions(class_2168 source, int page) {
        List<FactionManager.Faction> factions = FactionManager.list(source.method_9211());
        if (!RenrenixPermissions.canForceManageMiniGuilds(source)) {
            class_3222 player = CommandSupport.commandPlayer(source);
            if (player == null) return 0;
            int code = RpDataManager.get(player).getPlayerCode();
            // The filter runs before the empty check, so a player in no guild gets the "none
            // found" message and not an empty page.
            factions = factions.stream().filter(candidate -> candidate.hasMember(code)).toList();
        }
        if (factions.isEmpty()) {
            CommandSupport.reply(source, RpText.info("Aucune miniguilde trouvée."));
            // An empty result counts as a success (1) and sends an informational reply rather than
            // an error.
            return 1;
        }
        CommandSupport.managementNumberHelp(source);
        List<FactionManager.Faction> visible = CommandSupport.paged(source, factions, page, 6, "Mini-guildes", "/miniguilde list <page>");
        // When paged returns nothing for the requested page, the command reports 0 and lists
        // nothing.
        if (visible.isEmpty()) return 0;
        for (FactionManager.Faction faction : visible) {
            CommandSupport.reply(source, RpText.info(faction.format(source.method_9211())));
        }
        return factions.size();
    }

    /**
     * Order of checks: the guild must exist, then the source must be staff or a member. Only then
     * are the header, summary line, member list and diplomacy text sent, one reply each.
     */
    private static int infoFaction(class_2168 source, int id) {
        FactionManager.Faction faction = FactionManager.get(source.method_9211(), id);
        if (faction == null) {
            CommandSupport.reply(source, RpText.error("Miniguilde introuvable."));
            return 0;
        }
        if (!canViewFaction(source, faction)) {
            CommandSupport.reply(source, RpText.error("Accès refusé : vous n'appartenez pas à cette miniguilde."));
            return 0;
        }
        CommandSupport.reply(source, RpText.header(faction.name));
        CommandSupport.reply(source, RpText.info(faction.format(source.method_9211())));
        CommandSupport.reply(source, RpText.field("Membres", faction.membersText()));
        CommandSupport.reply(source, RpText.field("Diplomatie", FactionManager.diplomacyText(source.method_9211(), faction)));
        return 1;
    }

    /**
     * Staff-only path that founds a guild for another character, found by player code.
     * findProfileByCode returns a stored profile, so the leader does not have to be online. The
     * creation policy receives isStaff(source) as an override, a separate check from the
     * canForceManageMiniGuilds gate on the branch. The command result is the new guild's id.
     */
    private static int createFaction(class_2168 source, int leaderCode, String name) {
        RpProfile leader = RpDataManager.findProfileByCode(source.method_9211(), leaderCode).orElse(null);
        if (leader == null) {
            CommandSupport.reply(source, RpText.error("Aucun personnage ne correspond a ce code."));
            return 0;
        }
        boolean staffOverride = RenrenixPermissions.isStaff(source);
        MiniGuildCreationPolicy.Decision decision =
                MiniGuildCreationPolicy.evaluate(
                        leader.isFirstJoinCompleted(),
                        leader.hasGuildCard(),
                        leader.getGuildRank(),
                        staffOverride);
        // A refused decision stops here with the policy's own message, before the name is checked
        // or anything is created.
        if (!decision.allowed()) {
            CommandSupport.reply(source, RpText.error(decision.message()));
            return 0;
        }
        // The name is cut to 64 characters first and then checked. An over-long name is shortened
        // and passed on, and it is refused only if isCleanText rejects the trimmed text.
        String cleanName = RpValidation.trim(name, 64);
        if (!RpValidation.isCleanText(cleanName, 64)) {
            CommandSupport.reply(source, RpText.error("Nom de miniguilde invalide ou trop long."));
            return 0;
        }
        // The stored leader display name comes from displayNameForCode, which gives the
        // placeholder "Nom RP inconnu" when the leader is offline.
        FactionManager.Faction faction = FactionManager.create(source.method_9211(), cleanName, leaderCode, displayNameForCode(source, leaderCode));
        CommandSupport.reply(source, RpText.success("Miniguilde créée : " + faction.format(source.method_9211())));
        // The log records the leader's guild rank and whether the policy actually used the staff
        // override, so logs can tell an override creation from a normal one.
        CommandSupport.staffLog(
                source,
                "guilde create #" + faction.id
                        + " " + faction.name
                        + " leader=" + leaderCode
                        + " rang=" + leader.getGuildRank()
                        + " staffOverride=" + decision.staffOverrideUsed());
        return faction.id;
    }

    /**
     * Self-service founding by the calling player, who becomes leader with their own code. It uses
     * the three-argument policy overload, which takes no staff override, so staff members are
     * judged like anyone else here. The trim and clean-name rules are the same as in
     * createFaction.
     */
    private static int foundFaction(class_2168 source, String name) {
        class_3222 player = CommandSupport.commandPlayer(source);
        if (player == null) {
            CommandSupport.reply(source, RpText.error("Cette commande doit être utilisée en jeu."));
            return 0;
        }

        // The profile is read from the live player, so first-join state, guild card and guild rank
        // are the player's current values.
        RpProfile profile = RpDataManager.get(player);

        MiniGuildCreationPolicy.Decision decision =
                MiniGuildCreationPolicy.evaluate(
                        profile.isFirstJoinCompleted(),
                        profile.hasGuildCard(),
                        profile.getGuildRank());
        if (!decision.allowed()) {
            CommandSupport.reply(source, RpText.error(decision.message()));
            return 0;
        }

        String cleanName = RpValidation.trim(name, 64);
        if (!RpValidation.isCleanText(cleanName, 64)) {
            CommandSupport.reply(source, RpText.error("Nom de miniguilde invalide ou trop long."));
            return 0;
        }
        // The leader name prefers the profile's RP name and falls back to the player's game name
        // string.
        FactionManager.Faction faction = FactionManager.create(
                source.method_9211(),
                cleanName,
                profile.getPlayerCode(),
                profile.getDisplayName(player.method_5477().getString()));
        CommandSupport.reply(source, RpText.success("Miniguilde fondée : " + faction.format(source.method_9211())));
        CommandSupport.staffLog(
                source,
                "guilde fonder #" + faction.id
                        + " " + faction.name
                        + " leader=" + profile.getPlayerCode()
                        + " rang=" + profile.getGuildRank());
        return faction.id;
    }

    /**
     * Reached only through "delete <id> confirmer" on the gated branch. FactionManager.delete
     * returning false is reported as "not found", and nothing is logged.
     */
    private static int deleteFaction(class_2168 source, int id) {
        if (!FactionManager.delete(source.method_9211(), id)) {
            CommandSupport.reply(source, RpText.error("Miniguilde introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Miniguilde supprimée : " + FactionManager.managementLabel(source.method_9211(), id) + "."));
        CommandSupport.staffLog(source, "guilde delete #" + id);
        return 1;
    }

    /**
     * Check order: rank text, guild existence, then permission to manage members. The rank is
     * checked first, so a bad rank is reported even for a guild that does not exist. The new
     * member's display name is resolved only if that player is online.
     */
    private static int addFactionMember(class_2168 source, int id, int code, String rank) {
        String cleanRank = RpValidation.trim(rank, 32);
        if (!isValidFactionRankInput(cleanRank)) {
            CommandSupport.reply(source, RpText.error("Rang interne invalide. Rangs : " + String.join(", ", FactionManager.RANKS) + "."));
            return 0;
        }

        FactionManager.Faction current = FactionManager.get(source.method_9211(), id);
        if (current == null) {
            CommandSupport.reply(source, RpText.error("Miniguilde introuvable."));
            return 0;
        }
        if (!canManageFactionMembers(source, current)) {
            CommandSupport.reply(source, RpText.error("Accès refusé : seuls les chefs de miniguilde ou la Guilde d'Renrenix peuvent gérer les membres."));
            return 0;
        }
        String displayName = displayNameForCode(source, code);
        // A null here after the earlier lookup also counts as "not found". addMember receives the
        // trimmed raw rank, not the normalized one.
        FactionManager.Faction faction = FactionManager.addMember(source.method_9211(), id, code, cleanRank, displayName);
        if (faction == null) {
            CommandSupport.reply(source, RpText.error("Miniguilde introuvable."));
            return 0;
        }
        // Key access for the guild's linked property is synced right after the member list
        // changes, so the new member's access follows the link without a separate command.
        PropertyManager.syncFactionKeys(source.method_9211(), faction);
        // The normalized rank is used only for the reply and the log line, so both show the
        // canonical spelling even when the input was typed differently.
        String normalizedRank = FactionManager.normalizeRank(cleanRank);
        class_3222 target = RpDataManager.findOnlinePlayerByCode(source.method_9211(), code);
        // Only an online target is told. An offline player gets no message but is still added.
        if (target != null) {
            ChatChannelServerNetworking.send(target, ChatChannel.RP, RpText.success("Vous avez été ajouté à la Guilde de " + faction.name + "."));
        }
        // The code is zero-padded in the reply: code 42 appears as "0042".
        CommandSupport.reply(source, RpText.success("Membre ajouté à " + faction.name + " : " + displayName + " - (" + String.format(Locale.ROOT, "%04d", code) + ") - " + normalizedRank + "."));
        CommandSupport.staffLog(source, "guilde member add #" + id + " " + code + " " + normalizedRank);
        return 1;
    }

    /**
     * Removal has no rank input, so only existence and management permission are checked before
     * FactionManager.removeMember runs.
     */
    private static int removeFactionMember(class_2168 source, int id, int code) {
        FactionManager.Faction current = FactionManager.get(source.method_9211(), id);
        if (current == null) {
            CommandSupport.reply(source, RpText.error("Miniguilde introuvable."));
            return 0;
        }
        if (!canManageFactionMembers(source, current)) {
            CommandSupport.reply(source, RpText.error("Accès refusé : seuls les chefs de miniguilde ou la Guilde d'Renrenix peuvent gérer les membres."));
            return 0;
        }

        // The linked property id is read from the lookup taken before removal, so the access
        // refresh below targets the property linked at the time of removal.
        int linkedProperty = current.propertyId;
        FactionManager.Faction faction = FactionManager.removeMember(source.method_9211(), id, code);
        if (faction == null) {
            CommandSupport.reply(source, RpText.error("Miniguilde introuvable."));
            return 0;
        }
        // Access on the linked property is recomputed for the removed code only. The rest of the
        // members are left as they are.
        PropertyManager.refreshAccessForCode(source.method_9211(), linkedProperty, code);
        class_3222 target = RpDataManager.findOnlinePlayerByCode(source.method_9211(), code);
        if (target != null) {
            ChatChannelServerNetworking.send(target, ChatChannel.RP, RpText.info("Vous avez été retiré de la Guilde de " + faction.name + "."));
        }
        CommandSupport.reply(source, RpText.success("Membre retiré de " + faction.name + " : " + String.format(Locale.ROOT, "%04d", code) + "."));
        CommandSupport.staffLog(source, "guilde member remove #" + id + " " + code);
        return 1;
    }

    /**
     * Same check order as addFactionMember: rank text, guild existence, management permission. Any
     * source that passes canManageFactionMembers may set the rank of any code.
     */
    private static int setFactionRank(class_2168 source, int id, int code, String rank) {
        String cleanRank = RpValidation.trim(rank, 32);
        if (!isValidFactionRankInput(cleanRank)) {
            CommandSupport.reply(source, RpText.error("Rang interne invalide. Rangs : " + String.join(", ", FactionManager.RANKS) + "."));
            return 0;
        }

        FactionManager.Faction current = FactionManager.get(source.method_9211(), id);
        if (current == null) {
            CommandSupport.reply(source, RpText.error("Miniguilde introuvable."));
            return 0;
        }
        if (!canManageFactionMembers(source, current)) {
            CommandSupport.reply(source, RpText.error("Accès refusé : seuls les chefs de miniguilde ou la Guilde d'Renrenix peuvent gérer les membres."));
            return 0;
        }
        // The normalized form is computed for the reply and log. setMemberRank is given the
        // trimmed raw input.
        String normalizedRank = FactionManager.normalizeRank(cleanRank);
        FactionManager.Faction faction = FactionManager.setMemberRank(source.method_9211(), id, code, cleanRank);
        if (faction == null) {
            CommandSupport.reply(source, RpText.error("Miniguilde introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Rang interne défini dans " + faction.name + " : " + String.format(Locale.ROOT, "%04d", code) + " -> " + normalizedRank + "."));
        CommandSupport.staffLog(source, "guilde rank #" + id + " " + code + " " + normalizedRank);
        return 1;
    }

    /**
     * Reached only through the gated "reputation" branch. The -100 to 100 range is enforced by the
     * argument type, so this method does no range check of its own.
     */
    private static int setFactionReputation(class_2168 source, int id, int reputation) {
        FactionManager.Faction faction = FactionManager.setReputation(source.method_9211(), id, reputation);
        if (faction == null) {
            CommandSupport.reply(source, RpText.error("Miniguilde introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Réputation de miniguilde définie : " + faction.name + " -> " + reputation + "."));
        CommandSupport.staffLog(source, "guilde reputation #" + id + " " + reputation);
        return 1;
    }

    /**
     * A propertyId of 0 or less means unlink, and only a positive id must exist in
     * PropertyManager. The old link is kept so that members' access on it can be recomputed after
     * the change. Worked cases: #3 to #7 refreshes every member on #3, then syncs keys for #7. #3
     * to 0 refreshes on #3 and replies "retirée". #3 to #3 skips the refresh and only syncs.
     */
    private static int setFactionProperty(class_2168 source, int id, int propertyId) {
        if (propertyId > 0 && PropertyManager.get(source.method_9211(), propertyId) == null) {
            CommandSupport.reply(source, RpText.error("Propriété introuvable."));
            return 0;
        }
        FactionManager.Faction before = FactionManager.get(source.method_9211(), id);
        // A missing guild leaves previousPropertyId at 0. setProperty then returns null, and the
        // method stops with "not found" before any refresh.
        int previousPropertyId = before == null ? 0 : before.propertyId;
        FactionManager.Faction faction = FactionManager.setProperty(source.method_9211(), id, propertyId);
        if (faction == null) {
            CommandSupport.reply(source, RpText.error("Miniguilde introuvable."));
            return 0;
        }
        // The refresh runs only when there was a previous link and it actually changed, so
        // relinking the same property does not touch old access.
        if (previousPropertyId > 0 && previousPropertyId != propertyId) {
            for (FactionManager.Member member : faction.members) {
                PropertyManager.refreshAccessForCode(source.method_9211(), previousPropertyId, member.code);
            }
        }
        // Key sync runs on every success, including unlinking, so access always matches the
        // guild's current link.
        PropertyManager.syncFactionKeys(source.method_9211(), faction);
        CommandSupport.reply(source, RpText.success(propertyId <= 0
                ? "Propriété retirée de la miniguilde " + faction.name + "."
                : "Propriété liée à la miniguilde " + faction.name + " : #" + propertyId + "."));
        CommandSupport.staffLog(source, "guilde propriete #" + id + " -> " + propertyId);
        return 1;
    }

    /**
     * Needs an in-game player, because giveLinkedFactionKey works from the acting player rather
     * than the source. This method sends no reply itself: on success it only logs, and the command
     * result is 1 or 0.
     */
    private static int giveFactionPropertyKey(class_2168 source, int id, int code) {
        class_3222 actor = CommandSupport.commandPlayer(source);
        if (actor == null) {
            CommandSupport.reply(source, RpText.error("Cette commande doit être utilisée en jeu."));
            return 0;
        }
        boolean success = PropertyManager.giveLinkedFactionKey(actor, id, code);
        if (success) {
            CommandSupport.staffLog(source, "miniguilde cle #" + id + " " + code);
        }
        return success ? 1 : 0;
    }

    /**
     * Viewing the balance needs the same rights as managing members, so ordinary members cannot
     * see it. The stored value is shown through MoneyManager.describeValueAsCoins.
     */
    private static int showFactionBank(class_2168 source, int id) {
        FactionManager.Faction faction = FactionManager.get(source.method_9211(), id);
        if (faction == null) {
            CommandSupport.reply(source, RpText.error("Miniguilde introuvable."));
            return 0;
        }
        if (!canManageFactionMembers(source, faction)) {
            CommandSupport.reply(source, RpText.error("Accès refusé : seuls les cadres de miniguilde peuvent gérer la banque."));
            return 0;
        }
        CommandSupport.reply(source, RpText.info("Banque de " + faction.name + " : " + MoneyManager.describeValueAsCoins(faction.bankBalance) + "."));
        return 1;
    }

    /**
     * A non-player source returns 0 without a reply. After the existence and permission checks,
     * the amount must be a multiple of 5: 25 passes, 27 is refused before any money moves.
     */
    private static int depositFactionBank(class_2168 source, int id, int amount) {
        class_3222 player = CommandSupport.commandPlayer(source);
        if (player == null) return 0;
        FactionManager.Faction faction = FactionManager.get(source.method_9211(), id);
        if (faction == null) {
            CommandSupport.reply(source, RpText.error("Miniguilde introuvable."));
            return 0;
        }
        if (!canManageFactionMembers(source, faction)) {
            CommandSupport.reply(source, RpText.error("Accès refusé : seuls les cadres de miniguilde peuvent gérer la banque."));
            return 0;
        }
        if (amount % 5 != 0) {
            CommandSupport.reply(source, RpText.error("Le montant du dépôt doit être un multiple de 5, la valeur d'une pièce d'argent."));
            return 0;
        }
        // Money is taken from the player before the bank is credited. If take fails, neither the
        // player nor the bank changes.
        if (!MoneyManager.take(player, amount)) {
            CommandSupport.reply(source, RpText.error("Monnaie insuffisante."));
            return 0;
        }
        FactionManager.addBankBalance(source.method_9211(), id, amount);
        CommandSupport.reply(source, RpText.success("Dépôt miniguilde : " + MoneyManager.describeValueAsCoins(amount) + "."));
        CommandSupport.staffLog(source, "miniguilde bank deposit #" + id + " " + amount);
        return 1;
    }

    /**
     * The balance check uses the requested amount. The payout may still be partial, because
     * giveToInventory returns what actually fit. Example: balance 100, request 50, room for 30
     * gives 30 inserted and a new balance of 70, with the "seulement, faute de place" reply.
     */
    private static int withdrawFactionBank(class_2168 source, int id, int amount) {
        class_3222 player = CommandSupport.commandPlayer(source);
        if (player == null) return 0;
        FactionManager.Faction faction = FactionManager.get(source.method_9211(), id);
        if (faction == null) {
            CommandSupport.reply(source, RpText.error("Miniguilde introuvable."));
            return 0;
        }
        if (!canManageFactionMembers(source, faction)) {
            CommandSupport.reply(source, RpText.error("Accès refusé : seuls les cadres de miniguilde peuvent gérer la banque."));
            return 0;
        }
        if (faction.bankBalance < amount) {
            CommandSupport.reply(source, RpText.error("La banque de miniguilde n'a pas assez de monnaie."));
            return 0;
        }
        int inserted = MoneyManager.giveToInventory(player, amount);
        // If nothing fits at all, the withdrawal is refused and the bank balance is not touched.
        if (inserted <= 0) {
            CommandSupport.reply(source, RpText.error("Bourse pleine : aucun retrait effectué."));
            return 0;
        }
        // The new balance is written as an absolute value computed from the balance read at the
        // start of this method, less what was actually inserted.
        FactionManager.setBankBalance(source.method_9211(), id, faction.bankBalance - inserted);
        CommandSupport.reply(source, RpText.success("Retrait miniguilde : " + MoneyManager.describeValueAsCoins(inserted) + (inserted < amount ? " seulement, faute de place." : ".")));
        CommandSupport.staffLog(source, "miniguilde bank withdraw #" + id + " " + inserted);
        return 1;
    }

    /**
     * Only the acting guild's permission is checked here. Whether the target id is valid, and
     * whether the action is allowed, is decided by the FactionManager call chosen in the switch.
     * Its DiplomacyResult carries the success flag, the message and both guild objects.
     */
    private static int manageFactionDiplomacy(class_2168 source, int id, int targetId, String action) {
        FactionManager.Faction current = FactionManager.get(source.method_9211(), id);
        if (current == null) {
            CommandSupport.reply(source, RpText.error("Miniguilde introuvable."));
            return 0;
        }
        if (!canManageFactionMembers(source, current)) {
            CommandSupport.reply(source, RpText.error("Accès refusé : seuls les cadres de miniguilde peuvent gérer la diplomatie."));
            return 0;
        }
        FactionManager.DiplomacyResult result;
        // Each action string from the tree selects one FactionManager operation. Any other string
        // produces an error result, so the failure path below handles it.
        switch (action) {
            case "demande" -> result = FactionManager.requestAlliance(source.method_9211(), id, targetId);
            case "accepter" -> result = FactionManager.acceptAlliance(source.method_9211(), id, targetId);
            case "rivalite" -> result = FactionManager.declareRivalry(source.method_9211(), id, targetId);
            case "neutre" -> result = FactionManager.setNeutral(source.method_9211(), id, targetId);
            default -> result = FactionManager.DiplomacyResult.error("Action diplomatique inconnue.");
        }
        // A failed result shows FactionManager's own message and skips notification, the treaty
        // document and the log.
        if (!result.success) {
            CommandSupport.reply(source, RpText.error(result.message));
            return 0;
        }
        // Both guilds' online members are told before the acting player gets the document and the
        // reply. The guild objects come from the result, not from the earlier lookup.
        notifyFactionDiplomacy(source.method_9211(), result.source, result.target, result.message);
        giveDiplomacyTreatyDocument(source, result, action);
        CommandSupport.reply(source, RpText.success(result.message));
        CommandSupport.staffLog(source, "miniguilde diplomatie " + action + " #" + id + " -> #" + targetId);
        return 1;
    }

    /**
     * The message is cut to 256 characters, then checked. Existence and management permission are
     * checked after that. Each online member receives it on the RP chat channel, prefixed with the
     * guild name.
     */
    private static int announceFaction(class_2168 source, int id, String message) {
        String cleanMessage = RpValidation.trim(message, 256);
        if (!RpValidation.isCleanText(cleanMessage, 256)) {
            CommandSupport.reply(source, RpText.error("Annonce invalide ou trop longue."));
            return 0;
        }
        FactionManager.Faction faction = FactionManager.get(source.method_9211(), id);
        if (faction == null) {
            CommandSupport.reply(source, RpText.error("Miniguilde introuvable."));
            return 0;
        }
        if (!canManageFactionMembers(source, faction)) {
            CommandSupport.reply(source, RpText.error("Accès refusé : seuls les chefs de miniguilde peuvent annoncer."));
            return 0;
        }
        List<class_3222> members = FactionManager.onlineMembers(source.method_9211(), faction);
        for (class_3222 member : members) {
            ChatChannelServerNetworking.send(member, ChatChannel.RP, RpText.info(faction.name + " >> " + cleanMessage));
        }
        CommandSupport.reply(source, RpText.success("Annonce envoyée à " + members.size() + " membre(s) connecté(s)."));
        CommandSupport.staffLog(source, "guilde announce #" + id + " players=" + members.size());
        // Zero online members still counts as success: the reply says 0 and the result is 1. Four
        // online members give 4.
        return Math.max(1, members.size());
    }

    /**
     * Staff pass at once. Otherwise only a player whose profile code is in the guild's member list
     * may view, and a source that is not a player is refused.
     */
    private static boolean canViewFaction(class_2168 source, FactionManager.Faction faction) {
        if (faction == null) return false;
        if (RenrenixPermissions.canForceManageMiniGuilds(source)) return true;
        class_3222 player = CommandSupport.getPlayerOrNull(source);
        return player != null && faction.hasMember(RpDataManager.get(player).getPlayerCode());
    }

    /**
     * Staff pass at once. Otherwise the player must be in the guild with one of three ranks. Used
     * for members, ranks, bank, diplomacy and announcements alike.
     */
    private static boolean canManageFactionMembers(class_2168 source, FactionManager.Faction faction) {
        if (faction == null) return false;
        if (RenrenixPermissions.canForceManageMiniGuilds(source)) return true;
        class_3222 player = CommandSupport.getPlayerOrNull(source);
        if (player == null) return false;
        FactionManager.Member member = faction.member(RpDataManager.get(player).getPlayerCode());
        // An exact, case-sensitive string match against the stored rank, so a stored rank spelled
        // any other way grants no management rights.
        return member != null && ("Chef".equals(member.rank) || "Sous-Chef".equals(member.rank) || "Officier".equals(member.rank));
    }

    /**
     * The input must be clean text of at most 32 characters, and its normalized form must be in
     * FactionManager.RANKS. For example, " MEMBRE " trims and lowercases to "membre" and is
     * accepted. Any other input that normalizeRank maps to "Membre" is refused.
     */
    private static boolean isValidFactionRankInput(String rank) {
        if (!RpValidation.isCleanText(rank, 32)) return false;
        String normalized = FactionManager.normalizeRank(rank);
        // "Membre" only counts when the input itself is "membre".
        return FactionManager.RANKS.contains(normalized)
                && (!"Membre".equals(normalized) || "membre".equals(rank.trim().toLowerCase(Locale.ROOT)));
    }

    /**
     * Creates a sealed, signed contract item that records the diplomatic act and gives it to the
     * acting player. It does nothing when documents are disabled in config, when either guild in
     * the result is null, or when the source is not a player.
     */
    private static void giveDiplomacyTreatyDocument(
            class_2168 source,
            FactionManager.DiplomacyResult result,
            String action
    ) {
        RenrenixConfig config = RenrenixConfig.get(source.method_9211());
        if (!config.documentsEnabled || result == null || result.source == null || result.target == null) {
            return;
        }
        class_3222 issuer = CommandSupport.getPlayerOrNull(source);
        if (issuer == null) {
            return;
        }
        String label;
        // The title follows the action string and uses a generic treaty title for anything
        // unmatched.
        switch (action) {
            case "demande" -> label = "Demande d'Alliance";
            case "accepter" -> label = "Traité d'Alliance";
            case "rivalite" -> label = "Déclaration de Rivalité";
            case "neutre" -> label = "Traité de Neutralité";
            default -> label = "Traité Diplomatique";
        }
        String author = CommandSupport.actor(source);
        // Fields are joined with "|" into one string, for example "Traité d'Alliance|Guilde source
        // : A|Guilde cible : B|Décision : ...". The field order is fixed here.
        String content = label
                + "|Guilde source : " + result.source.name
                + "|Guilde cible : " + result.target.name
                + "|Décision : " + result.message
                + "|Émetteur : " + author
                + "|Statut : document à signer et conserver par les représentants concernés.";
        // The item kind is "contrat". Its title joins the label and the source guild's name, and
        // the author is the actor name that also signs it.
        class_1799 stack = RpDocumentItem.create(
                "contrat",
                label + " - " + result.source.name,
                content,
                author);
        RpDocumentItem.seal(stack, "Guilde d'Renrenix");
        RpDocumentItem.sign(stack, author);
        // giveOrDrop is used, so a full inventory still yields the document. The confirmation
        // message is sent in either case.
        CommandSupport.giveOrDrop(issuer, stack);
        ChatChannelServerNetworking.send(issuer, ChatChannel.RP, RpText.success("Traité diplomatique reçu dans votre sac."));
    }

    /**
     * Sends the same "Diplomatie : " line to the online members of both guilds. Either guild may
     * be null, and each side is handled independently.
     */
    private static void notifyFactionDiplomacy(MinecraftServer server, FactionManager.Faction source, FactionManager.Faction target, String message) {
        if (source != null) {
            for (class_3222 member : FactionManager.onlineMembers(server, source)) {
                ChatChannelServerNetworking.send(member, ChatChannel.RP, RpText.info("Diplomatie : " + message));
            }
        }
        // The target is skipped when it has the same id as the source, so a guild acting on itself
        // does not message its members twice.
        if (target != null && (source == null || target.id != source.id)) {
            for (class_3222 member : FactionManager.onlineMembers(server, target)) {
                ChatChannelServerNetworking.send(member, ChatChannel.RP, RpText.info("Diplomatie : " + message));
            }
        }
    }

    /**
     * Only online players are resolved. For an offline code this returns the fixed placeholder
     * "Nom RP inconnu", and that placeholder is what addMember and create store as the member's
     * name.
     */
    private static String displayNameForCode(class_2168 source, int code) {
        class_3222 target = RpDataManager.findOnlinePlayerByCode(source.method_9211(), code);
        if (target == null) return "Nom RP inconnu";
        RpProfile profile = RpDataManager.get(target);
        return profile.getDisplayName(target.method_5477().getString());
    }
}
