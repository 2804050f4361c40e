/*
 * Registers the /pnj command tree with Brigadier and turns each parsed command into calls on the
 * NPC, trade, property, tavern and rescue-service managers, answering the caller with RpText
 * lines. Per-NPC subcommands take a management number that NpcManager.resolveManagementReference
 * turns into a stored NPC id before the handler runs, so every handler below works on real ids. A
 * handler usually checks CommandSupport.npcModuleEnabled, validates its input, makes one manager
 * call, then replies and calls staffLog once that call has succeeded. Handlers return 0 for a
 * refusal and 1, a new id or a count on success, and that number becomes the Brigadier command
 * result. The four rescue services share builder helpers for their subtrees and small helpers that
 * turn a manager Result into a reply and an audit line.
 */
package fr.renrenix.rp.commands.npc;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.renrenix.rp.commands.BlacksmithNpcCommands;
import fr.renrenix.rp.commands.FirstEquipmentNpcCommands;
import fr.renrenix.rp.commands.ManagementNumberArgumentType;
import fr.renrenix.rp.commands.support.CommandSuggestions;
import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.NpcTradeManager;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.entity.NpcPhysicsPolicy;
import fr.renrenix.rp.guild.GuildRescueNpcManager;
import fr.renrenix.rp.jobs.alchemy.AlchemyRescueNpcManager;
import fr.renrenix.rp.jobs.forge.BlacksmithNpcManager;
import fr.renrenix.rp.jobs.forge.EquipmentWorkshopPolicy;
import fr.renrenix.rp.jobs.forge.ForgeRescueNpcManager;
import fr.renrenix.rp.jobs.forge.ForgeStationManager;
import fr.renrenix.rp.jobs.rescue.RescueNpcEngine;
import fr.renrenix.rp.jobs.rescue.RescueVisibilityMode;
import fr.renrenix.rp.jobs.tavern.TavernManager;
import fr.renrenix.rp.jobs.tavern.TavernRescueNpcManager;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.npc.NpcMerchantKind;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.screen.NpcEquipmentScreenHandler;
import fr.renrenix.rp.utils.NpcRemovalTool;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpValidation;

import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2232;
import net.minecraft.class_2277;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3908;
import net.minecraft.class_5250;

import static com.mojang.brigadier.arguments.BoolArgumentType.bool;
import static com.mojang.brigadier.arguments.BoolArgumentType.getBool;
import static com.mojang.brigadier.arguments.FloatArgumentType.floatArg;
import static com.mojang.brigadier.arguments.FloatArgumentType.getFloat;
import static com.mojang.brigadier.arguments.IntegerArgumentType.getInteger;
import static com.mojang.brigadier.arguments.IntegerArgumentType.integer;
import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.greedyString;
import static com.mojang.brigadier.arguments.StringArgumentType.word;

/**
 * Static-only holder for the /pnj command: register is its only public method, and every other
 * member is a private suggestion provider, subtree builder or handler that register wires
 * together.
 */
public final class NpcCommands {
    /**
     * Preset keys offered as suggestions for "dialoguepreset". This list only feeds suggestions;
     * npcDialoguePreset decides what is accepted, and it also takes aliases that are not listed
     * here, such as "chroniqueur", "quete", "quêtes" and "propriété". A key added here without a
     * matching switch case is suggested and then refused with the "unknown preset" error.
     */
    private static final List<String> NPC_DIALOGUE_PRESETS = List.of(
            "auberge",
            "banque",
            "coffrebanque",
            "scribe",
            "calendrier",
            "quetes",
            "gestionguilde",
            "personnelguilde",
            "marchand",
            "boutique",
            "justice",
            "propriete",
            "vivant"
    );

    /**
     * Suggests every NpcManager role plus the two blacksmith words that createNpc and
     * createNpcWithoutName test with isBlacksmithRole before any role validation. distinct() keeps
     * the list free of repeats if ROLES already holds either word. The same provider serves both
     * "create <role>" and "role <id> <role>", but only the create path handles the blacksmith
     * words specially.
     */
    private static final SuggestionProvider<class_2168> NPC_ROLE_SUGGESTIONS = (context, builder) ->
            class_2172.method_9265(Stream.concat(NpcManager.ROLES.stream(), Stream.of("forge", "forgeron")).distinct().toList(), builder);

    /**
     * Job suggestions come straight from NpcManager.JOBS. The metier argument is a greedy string,
     * so text outside this list is still accepted; setNpcJob only trims it to 32 characters and
     * checks it with RpValidation.
     */
    private static final SuggestionProvider<class_2168> NPC_JOB_SUGGESTIONS = (context, builder) ->
            class_2172.method_9265(NpcManager.JOBS, builder);

    /**
     * Merges roles, jobs, property types and a few fixed words into one flat, de-duplicated list.
     * flatMap flattens the four streams into one before distinct() runs. These are only hints:
     * npcMatchesFilter does substring matching, so any fragment such as "forg" filters the list as
     * well.
     */
    private static final SuggestionProvider<class_2168> NPC_FILTER_SUGGESTIONS = (context, builder) ->
            class_2172.method_9265(Stream.of(
                    NpcManager.ROLES.stream(),
                    NpcManager.JOBS.stream(),
                    PropertyManager.TYPES.stream(),
                    Stream.of("maison", "appartement", "auberge", "guilde", "tavernier", "marchand")
            ).flatMap(stream -> stream).distinct().toList(), builder);

    /**
     * Model suggestions. setNpcModel refuses anything not in NpcManager.MODELS after trimming and
     * lowercasing, so this list is also the complete set of values that command accepts.
     */
    private static final SuggestionProvider<class_2168> NPC_MODEL_SUGGESTIONS = (context, builder) ->
            class_2172.method_9265(NpcManager.MODELS, builder);

    /**
     * Pose suggestions. setNpcPose checks the lowercased input against the same NpcManager.POSES
     * list, so suggested and accepted values stay in step.
     */
    private static final SuggestionProvider<class_2168> NPC_POSE_SUGGESTIONS = (context, builder) ->
            class_2172.method_9265(NpcManager.POSES, builder);

    /**
     * Only the two main words are suggested. setNpcNameVisibility also accepts "visible", "oui"
     * and "on" to show the name, and "masquer", "masque", "non" and "off" to hide it.
     */
    private static final SuggestionProvider<class_2168> NPC_NAME_VISIBILITY_SUGGESTIONS = (context, builder) ->
            class_2172.method_9265(List.of("afficher", "cacher"), builder);


    /**
     * Feeds the "type" argument of "dialoguepreset" from NPC_DIALOGUE_PRESETS, which holds
     * canonical keys only, without the aliases the switch also understands.
     */
    private static final SuggestionProvider<class_2168> NPC_DIALOGUE_PRESET_SUGGESTIONS = (context, builder) ->
            class_2172.method_9265(NPC_DIALOGUE_PRESETS, builder);

    /**
     * Built again on every suggestion request from TavernManager.all for the current source, so a
     * newly configured tavern is offered without registering the command again. Each suggestion is
     * the tavern's reference field, the same text the tavern subtree later reads back with
     * toString and passes to the tavern managers.
     */
    private static final SuggestionProvider<class_2168> TAVERN_RESCUE_SUGGESTIONS = (context, builder) ->
            class_2172.method_9264(TavernManager.all(context.getSource().method_9211()).stream()
                    .map(tavern -> tavern.reference), builder);

    /**
     * Forge station suggestions, read from ForgeStationManager.all on each request and mapped to
     * each Furnace id. They serve the station word under forge "creer", "deplacer-ici" and
     * "station"; the word itself is not checked here, and an unknown station is left to
     * ForgeRescueNpcManager to refuse.
     */
    private static final SuggestionProvider<class_2168> FORGE_RESCUE_STATION_SUGGESTIONS =
            (context, builder) -> class_2172.method_9264(
                    ForgeStationManager.all(context.getSource().method_9211()).stream()
                            .map(ForgeStationManager.Furnace::id),
                    builder);

    /**
     * No instances: the class holds only static state and static handlers.
     */
    private NpcCommands() {
    }

    /**
     * Builds the whole /pnj tree in a single register call. Each per-NPC node resolves its typed
     * number through NpcManager.resolveManagementReference inside the executes lambda, so handlers
     * always receive a stored id. "delete" runs only after the trailing "confirmer" word. "move"
     * uses the source's current position while "position" parses explicit coordinates, and both
     * end in moveNpc. Bounds are enforced by Brigadier before any handler runs: yaw -180..180,
     * pitch -70..70, inn price 0..999999, trade price 1..999999. "addachat" and "achat" build
     * identical buy-offer subtrees.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The root requirement RenrenixPermissions.canManageNpcsAndInns covers every child.
        // staffRescueMutation adds an isStaff check only to the rescue handlers that call it. Bare
        // /pnj and "/pnj list" both show page 1 without a filter. importantname takes a bare title
        // as a shortcut for "set <titre>", and "reset" and "remove" both clear the custom title.
        // guildsecours and alchimistesecours stay at the root as well as under "secours", sharing
        // the same subtrees.
        dispatcher.register(class_2170.method_9247("pnj")
                .requires(RenrenixPermissions::canManageNpcsAndInns)
                .executes(context -> listNpcs(context.getSource()))
                .then(class_2170.method_9247("outil").executes(context -> giveNpcRemovalTool(context.getSource())))

                .then(class_2170.method_9247("list")
                        .executes(context -> listNpcs(context.getSource()))
                        .then(class_2170.method_9247("page")
                                .then(class_2170.method_9244("page", integer(1))
                                        .executes(context -> listNpcs(
                                                context.getSource(),
                                                "",
                                                getInteger(context, "page")
                                        ))))
                        .then(class_2170.method_9244("filtre", word())
                                .suggests(NPC_FILTER_SUGGESTIONS)
                                .executes(context -> listNpcs(context.getSource(), getString(context, "filtre")))
                                .then(class_2170.method_9244("page", integer(1))
                                        .executes(context -> listNpcs(
                                                context.getSource(),
                                                getString(context, "filtre"),
                                                getInteger(context, "page")
                                        )))))
                .then(class_2170.method_9247("info")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .executes(context -> showNpcInfo(context.getSource(), NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id"))))))
                .then(class_2170.method_9247("equipement")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .executes(context -> openNpcEquipment(context.getSource(), NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id"))))))

                .then(class_2170.method_9247("create")
                        .then(class_2170.method_9244("role", word())
                                .suggests(NPC_ROLE_SUGGESTIONS)
                                .executes(context -> createNpcWithoutName(
                                        context.getSource(),
                                        getString(context, "role")
                                ))
                                .then(class_2170.method_9244("nom", greedyString())
                                        .executes(context -> createNpc(
                                                context.getSource(),
                                                getString(context, "role"),
                                                getString(context, "nom")
                                        )))))
                .then(guildRescueBranch("guildsecours"))
                .then(alchemyRescueBranch("alchimistesecours"))

                // /pnj secours : aide globale et gestion des secours Guilde, Alchimie, Taverne et Forge.
                .then(rescueServicesBranch())

                .then(FirstEquipmentNpcCommands.branch("atelier"))
                .then(NpcVoiceCommands.branch())
                .then(BlacksmithNpcCommands.quickBranch())

                .then(class_2170.method_9247("delete")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("confirmer")
                                        .executes(context -> deleteNpc(context.getSource(), NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")))))))

                .then(class_2170.method_9247("rename")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("nom", greedyString())
                                        .executes(context -> renameNpc(
                                                context.getSource(),
                                                NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")),
                                                getString(context, "nom")
                                        )))))

                .then(class_2170.method_9247("importantname")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .executes(context -> showNpcImportantName(context.getSource(), NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id"))))
                                .then(class_2170.method_9247("info")
                                        .executes(context -> showNpcImportantName(context.getSource(), NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")))))
                                .then(class_2170.method_9247("reset")
                                        .executes(context -> resetNpcImportantName(context.getSource(), NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")))))
                                .then(class_2170.method_9247("remove")
                                        .executes(context -> resetNpcImportantName(context.getSource(), NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")))))
                                .then(class_2170.method_9247("set")
                                        .then(class_2170.method_9244("titre", greedyString())
                                                .executes(context -> setNpcImportantName(
                                                        context.getSource(),
                                                        NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")),
                                                        getString(context, "titre")
                                                ))))
                                .then(class_2170.method_9244("titre", greedyString())
                                        .executes(context -> setNpcImportantName(
                                                context.getSource(),
                                                NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")),
                                                getString(context, "titre")
                                        )))))

                .then(class_2170.method_9247("nomvisible")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("etat", word())
                                        .suggests(NPC_NAME_VISIBILITY_SUGGESTIONS)
                                        .executes(context -> setNpcNameVisibility(
                                                context.getSource(),
                                                NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")),
                                                getString(context, "etat")
                                        )))))

                .then(class_2170.method_9247("gravite")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("active", bool())
                                        .executes(context -> setNpcGravity(
                                                context.getSource(),
                                                NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")),
                                                getBool(context, "active")
                                        )))))

                .then(class_2170.method_9247("move")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .executes(context -> moveNpc(
                                        context.getSource(),
                                        NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")),
                                        context.getSource().method_9222()
                                ))))

                .then(class_2170.method_9247("position")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("position", class_2277.method_9737())
                                        .executes(context -> moveNpc(
                                                context.getSource(),
                                                NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")),
                                                class_2277.method_9736(context, "position")
                                        )))))

                .then(class_2170.method_9247("respawn")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .executes(context -> respawnNpc(
                                        context.getSource(),
                                        NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id"))
                                ))))

                .then(class_2170.method_9247("rebuild")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .executes(context -> rebuildNpc(
                                        context.getSource(),
                                        NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id"))
                                ))))

                .then(class_2170.method_9247("role")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("role", word())
                                        .suggests(NPC_ROLE_SUGGESTIONS)
                                        .executes(context -> setNpcRole(
                                                context.getSource(),
                                                NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")),
                                                getString(context, "role")
                                        )))))

                .then(class_2170.method_9247("metier")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("metier", greedyString())
                                        .suggests(NPC_JOB_SUGGESTIONS)
                                        .executes(context -> setNpcJob(
                                                context.getSource(),
                                                NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")),
                                                getString(context, "metier")
                                        )))))

                .then(class_2170.method_9247("skin")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("skin", greedyString())
                                        .executes(context -> setNpcSkin(
                                                context.getSource(),
                                                NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")),
                                                getString(context, "skin")
                                        )))))

                .then(class_2170.method_9247("modele")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("modele", word())
                                        .suggests(NPC_MODEL_SUGGESTIONS)
                                        .executes(context -> setNpcModel(
                                                context.getSource(),
                                                NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")),
                                                getString(context, "modele")
                                        )))))
                .then(class_2170.method_9247("pose")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("pose", word())
                                        .suggests(NPC_POSE_SUGGESTIONS)
                                        .executes(context -> setNpcPose(
                                                context.getSource(),
                                                NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")),
                                                getString(context, "pose")
                                        )))))
                .then(class_2170.method_9247("rotation")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("yaw", floatArg(-180.0F, 180.0F))
                                        .then(class_2170.method_9244("pitch", floatArg(-70.0F, 70.0F))
                                                .executes(context -> setNpcRotation(
                                                        context.getSource(),
                                                        NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")),
                                                        getFloat(context, "yaw"),
                                                        getFloat(context, "pitch")
                                                ))))))
                .then(class_2170.method_9247("look")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .executes(context -> lookNpc(
                                        context.getSource(),
                                        NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id"))
                                ))))
                .then(class_2170.method_9247("teleport")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .executes(context -> teleportToNpc(
                                        context.getSource(),
                                        NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id"))
                                ))))

                .then(class_2170.method_9247("activer")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .executes(context -> setNpcActive(
                                        context.getSource(),
                                        NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")),
                                        true
                                ))))

                .then(class_2170.method_9247("desactiver")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .executes(context -> setNpcActive(
                                        context.getSource(),
                                        NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")),
                                        false
                                ))))

                .then(class_2170.method_9247("test")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .executes(context -> testNpcMenu(
                                        context.getSource(),
                                        NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id"))
                                ))))

                .then(class_2170.method_9247("legal")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .executes(context -> setNpcLegal(
                                        context.getSource(),
                                        NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")),
                                        true
                                ))))

                .then(class_2170.method_9247("illegal")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .executes(context -> setNpcLegal(
                                        context.getSource(),
                                        NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")),
                                        false
                                ))))

                .then(class_2170.method_9247("dialogue")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("texte", greedyString())
                                        .executes(context -> setNpcDialogue(
                                                context.getSource(),
                                                NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")),
                                                getString(context, "texte")
                                        )))))

                .then(class_2170.method_9247("dialoguepreset")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("type", word())
                                        .suggests(NPC_DIALOGUE_PRESET_SUGGESTIONS)
                                        .executes(context -> setNpcDialoguePreset(
                                                context.getSource(),
                                                NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")),
                                                getString(context, "type")
                                        )))))

                .then(class_2170.method_9247("auberge")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("piece", word())
                                        .suggests(CommandSuggestions.COIN_TYPE_SUGGESTIONS)
                                        .then(class_2170.method_9244("prix", integer(0, 999999))
                                                .executes(context -> setNpcInn(
                                                        context.getSource(),
                                                        NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")),
                                                        getString(context, "piece"),
                                                        getInteger(context, "prix")
                                                ))))))

                // Import du catalogue Archer : les prix et stocks déjà configurés sont conservés.
                .then(class_2170.method_9247("commerce")
                        .then(class_2170.method_9247("archer")
                                .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                        .executes(context -> importArcherCatalogue(
                                                context.getSource(),
                                                NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id"))
                                        ))))
                        .then(class_2170.method_9247("list")
                                .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                        .executes(context -> listNpcTrades(
                                                context.getSource(),
                                                NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id"))
                                        ))))
                        .then(tradeOfferBranch("addvente", true))
                        .then(tradeOfferBranch("addachat", false))
                        .then(tradeOfferBranch("achat", false))
                        .then(class_2170.method_9247("remove")
                                .then(class_2170.method_9244("offre", integer(1))
                                        .suggests(CommandSuggestions.NPC_TRADE_ID_SUGGESTIONS)
                                        .executes(context -> deleteNpcTrade(
                                                context.getSource(),
                                                getInteger(context, "offre")
                                        ))))));
    }

    /**
     * Builds "<name> <id> <piece> <prix> <quantite> <nom>" for one trade direction. sellsToPlayer
     * is captured by the executes lambda, so one method serves sale offers (true, "addvente") and
     * purchase offers (false, "addachat" and "achat"). Brigadier limits the price to 1..999999 and
     * the quantity to 1..64 before addNpcTrade runs. The offer name is a greedy string, so it must
     * stay the last argument and may contain spaces, for example "Épée courte du guet".
     */
    private static LiteralArgumentBuilder<class_2168> tradeOfferBranch(String name, boolean sellsToPlayer) {
        // A fresh node is built on each call, which is why register can attach three copies of
        // this branch under different words without them sharing children.
        return class_2170.method_9247(name)
                .then(class_2170.method_9244("id", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                        .then(class_2170.method_9244("piece", word()).suggests(CommandSuggestions.COIN_TYPE_SUGGESTIONS)
                                .then(class_2170.method_9244("prix", integer(1, 999999))
                                        .then(class_2170.method_9244("quantite", integer(1, 64))
                                                .then(class_2170.method_9244("nom", greedyString())
                                                        .executes(context -> addNpcTrade(
                                                                context.getSource(),
                                                                NpcManager.resolveManagementReference(context.getSource().method_9211(), getInteger(context, "id")),
                                                                sellsToPlayer,
                                                                getString(context, "piece"),
                                                                getInteger(context, "prix"),
                                                                getInteger(context, "quantite"),
                                                                getString(context, "nom")
                                                        )))))));
    }

    /**
     * Assembles "/pnj secours". With no further word it lists every service through
     * listRescueServices. "guilde", "metier" and "métier" get identical guild subtrees, and
     * "alchimie" and "alchimiste" identical alchemy subtrees, so the accented and unaccented
     * spellings behave the same. Each guildRescueBranch or alchemyRescueBranch call builds a new
     * node, so the aliases do not share children.
     */
    private static LiteralArgumentBuilder<class_2168> rescueServicesBranch() {
        // The bare "secours" word executes a read-only summary, so typing just the service root
        // never changes anything.
        return class_2170.method_9247("secours")
                .executes(context -> listRescueServices(context.getSource()))
                .then(class_2170.method_9247("aide").executes(context -> rescueHelp(context.getSource())))
                .then(guildRescueBranch("guilde"))
                .then(guildRescueBranch("metier"))
                .then(guildRescueBranch("métier"))
                .then(alchemyRescueBranch("alchimie"))
                .then(alchemyRescueBranch("alchimiste"))
                .then(tavernRescueBranch())
                .then(forgeRescueBranch());
    }

    /**
     * Builds one guild rescue subtree under the given word; it is used for "guildsecours" at the
     * root and for three aliases under "secours". The bare word and "statut" both show the status.
     * Among these children, only "creer" and "deplacer-ici" go through staffRescueMutation. Unlike
     * the alchemy, tavern and forge branches, "automatique" is handled inline and calls
     * GuildRescueNpcManager.automatic instead of passing a visibility mode string, and the radius
     * range here is 2..256 blocks.
     */
    private static LiteralArgumentBuilder<class_2168> guildRescueBranch(String name) {
        return class_2170.method_9247(name)
                .executes(context -> showGuildRescueStatus(context.getSource()))
                .then(class_2170.method_9247("creer").executes(context -> createGuildRescueHere(context.getSource())))
                .then(class_2170.method_9247("aide").executes(context -> rescueHelp(context.getSource())))
                .then(class_2170.method_9247("automatique").executes(context -> {
                    // automatic reports whether the mode was stored. false leads to the "could not
                    // be saved" error reply and a 0 result.
                    boolean success = GuildRescueNpcManager.automatic(context.getSource().method_9211());
                    // The success text says the activation setting is kept, which is why this
                    // branch has no separate call to setEnabled.
                    CommandSupport.reply(context.getSource(), success
                            ? RpText.success("Secours de Guilde : mode automatique rétabli, activation conservée.")
                            : RpText.error("Le mode n'a pas pu être enregistré."));
                    // Only a mode that was actually stored reaches the audit log; a failed save is
                    // replied to but never logged.
                    if (success) {
                        CommandSupport.staffLog(context.getSource(), "pnj secours guilde automatique");
                    }
                    // Keeps the same 1 or 0 command-result rule as the named handlers below.
                    return success ? 1 : 0;
                }))
                .then(class_2170.method_9247("statut")
                        .executes(context -> showGuildRescueStatus(context.getSource())))
                .then(class_2170.method_9247("rayon")
                        .then(class_2170.method_9244("blocs", integer(2, 256))
                                .executes(context -> setGuildRescueRadius(
                                        context.getSource(),
                                        getInteger(context, "blocs")
                                ))))
                .then(class_2170.method_9247("delai")
                        .then(class_2170.method_9244("secondes", integer(1, 3600))
                                .executes(context -> setGuildRescueDelay(
                                        context.getSource(),
                                        getInteger(context, "secondes")
                                ))))
                .then(class_2170.method_9247("activer")
                        .executes(context -> setGuildRescueEnabled(context.getSource(), true)))
                .then(class_2170.method_9247("desactiver")
                        .executes(context -> setGuildRescueEnabled(context.getSource(), false)))
                .then(class_2170.method_9247("deplacer-ici")
                        .executes(context -> moveGuildRescueHere(context.getSource())))
                // Forcent l'affichage ou le masquage du PNJ sans attendre le délai sans responsable.
                .then(class_2170.method_9247("forcerapparition")
                        .executes(context -> forceGuildRescueVisibility(context.getSource(), true)))
                .then(class_2170.method_9247("forcercacher")
                        .executes(context -> forceGuildRescueVisibility(context.getSource(), false)));
    }

    /**
     * Builds one alchemy rescue subtree. It has the same shape as the guild one, but the radius is
     * capped at 128 blocks and the three visibility words map to the mode strings "force_visible",
     * "force_hidden" and "automatic" given to setAlchemyRescueVisibility. That handler,
     * createAlchemyRescueHere and moveAlchemyRescueHere go through staffRescueMutation; radius,
     * delay and activation do not. It is used for "alchimistesecours" at the root and for
     * "alchimie" and "alchimiste" under "secours".
     */
    private static LiteralArgumentBuilder<class_2168> alchemyRescueBranch(String name) {
        // The bare word shows the status, like "statut", so a mistyped child never changes
        // anything.
        return class_2170.method_9247(name)
                .executes(context -> showAlchemyRescueStatus(context.getSource()))
                .then(class_2170.method_9247("creer").executes(context -> createAlchemyRescueHere(context.getSource())))
                .then(class_2170.method_9247("aide").executes(context -> rescueHelp(context.getSource())))
                .then(class_2170.method_9247("statut").executes(context -> showAlchemyRescueStatus(context.getSource())))
                .then(class_2170.method_9247("rayon")
                        .then(class_2170.method_9244("blocs", integer(2, 128))
                                .executes(context -> setAlchemyRescueRadius(context.getSource(), IntegerArgumentType.getInteger(context, "blocs")))))
                .then(class_2170.method_9247("delai")
                        .then(class_2170.method_9244("secondes", integer(1, 3600))
                                .executes(context -> setAlchemyRescueDelay(context.getSource(), IntegerArgumentType.getInteger(context, "secondes")))))
                .then(class_2170.method_9247("activer").executes(context -> setAlchemyRescueEnabled(context.getSource(), true)))
                .then(class_2170.method_9247("desactiver").executes(context -> setAlchemyRescueEnabled(context.getSource(), false)))
                .then(class_2170.method_9247("forcerapparition").executes(context -> setAlchemyRescueVisibility(context.getSource(), "force_visible")))
                .then(class_2170.method_9247("forcercacher").executes(context -> setAlchemyRescueVisibility(context.getSource(), "force_hidden")))
                .then(class_2170.method_9247("automatique").executes(context -> setAlchemyRescueVisibility(context.getSource(), "automatic")))
                .then(class_2170.method_9247("deplacer-ici").executes(context -> moveAlchemyRescueHere(context.getSource())));
    }

    /**
     * Builds "secours taverne". The bare word lists every tavern, and every other operation hangs
     * under a tavern argument that is turned back into its reference string with toString before
     * it reaches TavernManager or TavernRescueNpcManager. "creer" and "deplacer-ici" both call
     * moveTavernRescueHere, because the tavern manager creates or moves in one step. The radius
     * range is 2..128 blocks and the delay 1..3600 seconds.
     */
    private static LiteralArgumentBuilder<class_2168> tavernRescueBranch() {
        return class_2170.method_9247("taverne")
                .executes(context -> listTavernRescueServices(context.getSource()))
                .then(class_2170.method_9247("aide").executes(context -> rescueHelp(context.getSource())))
                .then(class_2170.method_9244("taverne", class_2232.method_9441()).suggests(TAVERN_RESCUE_SUGGESTIONS)
                        .executes(context -> showTavernRescueStatus(context.getSource(), class_2232.method_9443(context, "taverne").toString()))
                        .then(class_2170.method_9247("creer").executes(context -> moveTavernRescueHere(context.getSource(), class_2232.method_9443(context, "taverne").toString())))
                        .then(class_2170.method_9247("deplacer-ici").executes(context -> moveTavernRescueHere(context.getSource(), class_2232.method_9443(context, "taverne").toString())))
                        .then(class_2170.method_9247("activer").executes(context -> setTavernRescueEnabled(context.getSource(), class_2232.method_9443(context, "taverne").toString(), true)))
                        .then(class_2170.method_9247("desactiver").executes(context -> setTavernRescueEnabled(context.getSource(), class_2232.method_9443(context, "taverne").toString(), false)))
                        .then(class_2170.method_9247("forcerapparition").executes(context -> setTavernRescueVisibility(context.getSource(), class_2232.method_9443(context, "taverne").toString(), "force_visible")))
                        .then(class_2170.method_9247("forcercacher").executes(context -> setTavernRescueVisibility(context.getSource(), class_2232.method_9443(context, "taverne").toString(), "force_hidden")))
                        .then(class_2170.method_9247("automatique").executes(context -> setTavernRescueVisibility(context.getSource(), class_2232.method_9443(context, "taverne").toString(), "automatic")))
                        .then(class_2170.method_9247("rayon").then(class_2170.method_9244("blocs", integer(2, 128)).executes(context -> setTavernRescueRadius(context.getSource(), class_2232.method_9443(context, "taverne").toString(), getInteger(context, "blocs")))))
                        .then(class_2170.method_9247("delai").then(class_2170.method_9244("secondes", integer(1, 3600)).executes(context -> setTavernRescueDelay(context.getSource(), class_2232.method_9443(context, "taverne").toString(), getInteger(context, "secondes"))))));
    }

    /**
     * Builds "secours forge". There is only one forge rescue, so there is no per-service argument,
     * but "creer" and "deplacer-ici" both need a station word and both run moveForgeRescueHere,
     * while "station" only relinks the station without moving the NPC. The radius here is limited
     * to 2..64 blocks, smaller than the other services.
     */
    private static LiteralArgumentBuilder<class_2168> forgeRescueBranch() {
        return class_2170.method_9247("forge")
                .executes(context -> showForgeRescueStatus(context.getSource()))
                .then(class_2170.method_9247("aide").executes(context -> rescueHelp(context.getSource())))
                .then(class_2170.method_9247("creer").then(class_2170.method_9244("station", word()).suggests(FORGE_RESCUE_STATION_SUGGESTIONS)
                        .executes(context -> moveForgeRescueHere(context.getSource(), getString(context, "station")))))
                .then(class_2170.method_9247("statut").executes(context -> showForgeRescueStatus(context.getSource())))
                .then(class_2170.method_9247("deplacer-ici").then(class_2170.method_9244("station", word()).suggests(FORGE_RESCUE_STATION_SUGGESTIONS)
                        .executes(context -> moveForgeRescueHere(context.getSource(), getString(context, "station")))))
                .then(class_2170.method_9247("station").then(class_2170.method_9244("station", word()).suggests(FORGE_RESCUE_STATION_SUGGESTIONS)
                        .executes(context -> linkForgeRescueStation(context.getSource(), getString(context, "station")))))
                .then(class_2170.method_9247("activer").executes(context -> setForgeRescueEnabled(context.getSource(), true)))
                .then(class_2170.method_9247("desactiver").executes(context -> setForgeRescueEnabled(context.getSource(), false)))
                .then(class_2170.method_9247("forcerapparition").executes(context -> setForgeRescueVisibility(context.getSource(), "force_visible")))
                .then(class_2170.method_9247("forcercacher").executes(context -> setForgeRescueVisibility(context.getSource(), "force_hidden")))
                .then(class_2170.method_9247("automatique").executes(context -> setForgeRescueVisibility(context.getSource(), "automatic")))
                .then(class_2170.method_9247("rayon").then(class_2170.method_9244("blocs", integer(2, 64)).executes(context -> setForgeRescueRadius(context.getSource(), getInteger(context, "blocs")))))
                .then(class_2170.method_9247("delai").then(class_2170.method_9244("secondes", integer(1, 3600)).executes(context -> setForgeRescueDelay(context.getSource(), getInteger(context, "secondes")))));
    }

    /**
     * Default listing used by bare "/pnj" and "/pnj list": no filter, first page.
     */
    private static int listNpcs(class_2168 source) {
        // An empty filter means no filtering in the three-argument overload, and page 1 is the
        // first page.
        return listNpcs(source, "", 1);
    }

    /**
     * Prints the guild rescue state from one StatusSnapshot, in a fixed field order. It returns 1
     * even when nothing has been placed, because "Non placé" is a valid status and not an error.
     */
    private static int showGuildRescueStatus(class_2168 source) {
        if (!CommandSupport.npcModuleEnabled(source)) {
            return 0;
        }
        GuildRescueNpcManager.StatusSnapshot status = GuildRescueNpcManager.status(source.method_9211());
        CommandSupport.reply(source, RpText.header("PNJ Guilde de secours"));
        // The NPC number is shown through managementLabel, the same label the other listings
        // print. The empty-string concatenation turns that label into the String the field needs.
        CommandSupport.reply(source, RpText.field("Singleton", status.configured()
                ? "" + NpcManager.managementLabel(source.method_9211(), status.npcId())
                : "Non placé"));
        if (status.configured()) {
            // Locale.ROOT keeps a '.' decimal separator whatever the default locale is, so a
            // position such as x=12.345 prints as "12.3".
            CommandSupport.reply(source, RpText.field("Position", status.world() + " "
                    + String.format(Locale.ROOT, "%.1f %.1f %.1f", status.x(), status.y(), status.z())));
        }
        // Service and visibility are shown separately: the service can be enabled while the NPC is
        // hidden, for example while a human welcomer is present or the absence delay is still
        // running.
        CommandSupport.reply(source, RpText.field("Service", status.enabled() ? "Activé" : "Désactivé"));
        CommandSupport.reply(source, RpText.field("Visibilité", status.visible() ? "Visible" : "Caché"));
        CommandSupport.reply(source, RpText.field("Mode", status.mode()));
        CommandSupport.reply(source, RpText.field("Rayon", status.radius() + " blocs"));
        CommandSupport.reply(source, RpText.field("Délai sans responsable", status.delaySeconds() + " secondes continues"));
        CommandSupport.reply(source, RpText.field("Accueil humain", status.humanWelcomerPresent() ? "Présent (prioritaire)" : "Absent"));
        // When human welcomers are present, each one is listed with its role label and job id.
        // Otherwise the absence time is shown instead, since that is the counter the appearance
        // delay is measured against.
        if (status.humanWelcomerPresent()) {
            for (GuildRescueNpcManager.HumanWelcomer welcomer : status.humanWelcomers()) {
                CommandSupport.reply(source, RpText.field("Responsable", welcomer.name()
                        + " — " + welcomer.roleLabel() + " [" + welcomer.jobId() + "]"));
            }
        } else {
            CommandSupport.reply(source, RpText.field("Temps sans responsable", status.humanAbsenceSeconds() + " secondes"));
        }
        CommandSupport.reply(source, RpText.field("Sessions", String.valueOf(status.activeSessions())));
        CommandSupport.reply(source, RpText.field("Nouvelles sessions", status.acceptsNewSessions() ? "Acceptées" : "Refusées"));
        // Chooses the appearance line in priority order: a present human always wins with
        // "Suspendue : responsable présent"; then a negative countdown means suspended; 0 means
        // available now; any positive value is shown as a wait, for example 45 gives "Dans 45
        // seconde(s) sans responsable".
        CommandSupport.reply(source, RpText.field("Apparition", status.humanWelcomerPresent()
                ? "Suspendue : responsable présent"
                : status.secondsUntilAppearance() < 0 ? "Suspendue"
                : status.secondsUntilAppearance() == 0 ? "Disponible"
                : "Dans " + status.secondsUntilAppearance() + " seconde(s) sans responsable"));
        // Reports success whatever the service state, like the other status handlers.
        return 1;
    }

    /**
     * Sets the guild rescue radius. Brigadier has already limited the value to 2..256 for this
     * branch, so no range check is repeated here.
     */
    private static int setGuildRescueRadius(class_2168 source, int radius) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        // No result is read back from setRadius, so the reply and the audit line below are always
        // sent once the module check passes.
        GuildRescueNpcManager.setRadius(source.method_9211(), radius);
        CommandSupport.reply(source, RpText.success("Rayon du secours de Guilde : " + radius + " blocs."));
        CommandSupport.staffLog(source, "pnj guildsecours rayon " + radius);
        return 1;
    }

    /**
     * Sets the continuous time without a human welcomer before the guild rescue appears; Brigadier
     * limits it to 1..3600 seconds.
     */
    private static int setGuildRescueDelay(class_2168 source, int seconds) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        GuildRescueNpcManager.setDelaySeconds(source.method_9211(), seconds);
        CommandSupport.reply(source, RpText.success("Délai d'apparition sans responsable : " + seconds
                + " secondes continues."));
        CommandSupport.staffLog(source, "pnj guildsecours delai " + seconds);
        return 1;
    }

    /**
     * Switches the guild rescue service on or off and mirrors the choice in both the reply and the
     * audit word ("activer" or "desactiver").
     */
    private static int setGuildRescueEnabled(class_2168 source, boolean enabled) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        GuildRescueNpcManager.setEnabled(source.method_9211(), enabled);
        CommandSupport.reply(source, RpText.success("Service de secours " + (enabled ? "activé" : "désactivé") + "."));
        CommandSupport.staffLog(source, "pnj guildsecours " + (enabled ? "activer" : "desactiver"));
        return 1;
    }

    /**
     * Forces the guild NPC shown or hidden through two separate manager calls instead of a mode
     * string. The guild "automatique" child, and not this method, returns it to normal behaviour.
     */
    private static int forceGuildRescueVisibility(class_2168 source, boolean visible) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        if (visible) GuildRescueNpcManager.forceVisible(source.method_9211());
        else GuildRescueNpcManager.forceHidden(source.method_9211());
        // The two reply texts describe the effect of each choice for the staff member: forcing the
        // NPC to appear still leaves human priority in charge of new sessions, while forcing it
        // hidden comes with cancelled sessions.
        CommandSupport.reply(source, RpText.success(visible
                ? "Apparition du PNJ forcée. La priorité humaine bloque toujours les nouvelles sessions."
                : "PNJ forcé caché et sessions annulées."));
        CommandSupport.staffLog(source, "pnj guildsecours " + (visible ? "forcerapparition" : "forcercacher"));
        return 1;
    }

    /**
     * Gives the calling player the NPC removal item from NpcRemovalTool.create.
     */
    private static int giveNpcRemovalTool(class_2168 source) {
        class_3222 player;
        // Any exception while getting the player, such as when the source has no player, turns
        // into the "must run in game" error and a 0 result, instead of reaching Brigadier as a
        // command error.
        try {
            player = source.method_9207();
        } catch (Exception ignored) {
            source.method_9213(RpText.error("Cette commande doit être exécutée en jeu."));
            return 0;
        }
        // giveOrDrop receives the new item for this player, so the command does not depend here on
        // free inventory space.
        CommandSupport.giveOrDrop(player, NpcRemovalTool.create());
        source.method_9226(() -> RpText.success("Sceau remis. Faites un clic droit sur un PNJ orphelin pour le supprimer."), false);
        return 1;
    }

    /**
     * Filtered listing starting on page 1; this is the path used when a filter word is typed
     * without a page number.
     */
    private static int listNpcs(class_2168 source, String filter) {
        return listNpcs(source, filter, 1);
    }
    /**
     * Full listing: filters a copy of the registry, prints help lines, then shows one page of six
     * entries through CommandSupport.paged, each formatted by formatNpc. It returns the number of
     * matching NPCs, not the number shown on the page.
     */
    private static int listNpcs(class_2168 source, String filter, int page) {
        if (!CommandSupport.npcModuleEnabled(source)) {
            return 0;
        }
        // A copy: formatNpc sorts the stored list again (managementLabel) while the page is walked.
        List<NpcManager.Npc> npcs = List.copyOf(NpcManager.list(source.method_9211()));
        // A null filter is treated like an empty one, and the filter is trimmed and lowercased
        // once here, so npcMatchesFilter can compare lowercase text directly; " Forge " becomes
        // "forge".
        String cleanFilter = filter == null ? "" : filter.trim().toLowerCase(Locale.ROOT);
        // A blank filter skips the stream entirely, so an unfiltered listing keeps the registry
        // order of the copy.
        if (!cleanFilter.isBlank()) {
            npcs = npcs.stream()
                    .filter(candidate -> npcMatchesFilter(candidate, cleanFilter, source))
                    .toList();
        }

        // An empty registry and a filter that matches nothing both count as success with an info
        // line, and the returned 1 keeps the "nothing to show" case apart from real refusals.
        if (npcs.isEmpty()) {
            CommandSupport.reply(source, RpText.info(cleanFilter.isBlank()
                    ? "Aucun PNJ défini pour le moment."
                    : "Aucun PNJ trouvé avec ce filtre."));
            return 1;
        }

        // The help lines are printed before the page so they sit above the entries; they only
        // appear when at least one NPC matched.
        CommandSupport.managementNumberHelp(source);
        CommandSupport.reply(source, RpText.info("/pnj gravite #n true : gravité naturelle ; false : placement flottant. Les tableaux, cristaux, coffres et poses assises restent ancrés."));
        // The title and the navigation hint follow the filter. With the filter "forge" the hint is
        // "/pnj list forge <page>", which is the "filtre page" form registered under "list";
        // without a filter it points to "list page <page>".
        String title = cleanFilter.isBlank() ? "PNJ d'Renrenix" : "PNJ d'Renrenix — " + cleanFilter;
        String navigation = cleanFilter.isBlank() ? "/pnj list page <page>" : "/pnj list " + cleanFilter + " <page>";
        // Six entries per page. When paged returns an empty list this returns 0 and prints nothing
        // more from here.
        List<NpcManager.Npc> visible = CommandSupport.paged(source, npcs, page, 6, title, navigation);
        if (visible.isEmpty()) {
            return 0;
        }
        for (NpcManager.Npc npc : visible) {
            CommandSupport.reply(source, formatNpc(source, npc));
        }
        // The total count of matching NPCs: with 14 matches, page 3 returns 14 even though it
        // shows fewer lines.
        return npcs.size();
    }

    /**
     * Matches one NPC against an already-lowercased filter by substring on its role, job and name.
     * Only NPCs whose role is exactly "propriete" get a second chance: the property linked to the
     * NPC is looked up and its type, display type and name are searched the same way, so the
     * filter "port" finds a property NPC whose property is named "Maison du port".
     */
    private static boolean npcMatchesFilter(NpcManager.Npc npc, String filter, class_2168 source) {
        if (npc.role.toLowerCase(Locale.ROOT).contains(filter)
                || npc.job.toLowerCase(Locale.ROOT).contains(filter)
                || npc.name.toLowerCase(Locale.ROOT).contains(filter)) {
            return true;
        }
        // This comparison is exact and case-sensitive, unlike the substring checks above, so only
        // the stored role text "propriete" opens the property lookup.
        if (!"propriete".equals(npc.role)) {
            return false;
        }
        // An NPC with the property role but no linked property simply does not match; the null
        // check keeps the lookup result from being read.
        PropertyManager.Property property = PropertyManager.findByNpc(npc.id, source.method_9211());
        return property != null
                && (property.type.toLowerCase(Locale.ROOT).contains(filter)
                || property.displayType().toLowerCase(Locale.ROOT).contains(filter)
                || property.name.toLowerCase(Locale.ROOT).contains(filter));
    }

    /**
     * Shows formatNpc's block followed by identity fields that only this command prints. Missing
     * optional fields are shown as words instead of null: no entity UUID gives "absente", no
     * service key gives "aucun", and a null equipment list counts as 0 slots.
     */
    private static int showNpcInfo(class_2168 source, int id) {
        if (!CommandSupport.npcModuleEnabled(source)) {
            return 0;
        }
        NpcManager.Npc npc = NpcManager.get(source.method_9211(), id);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.header("PNJ " + NpcManager.managementLabel(source.method_9211(), npc.id)));
        CommandSupport.reply(source, formatNpc(source, npc));
        CommandSupport.reply(source, RpText.field("Identité entité", npc.entityUuid == null || npc.entityUuid.isBlank() ? "absente" : npc.entityUuid));
        CommandSupport.reply(source, RpText.field("Service", npc.serviceKey == null || npc.serviceKey.isBlank() ? "aucun" : npc.serviceKey));
        // The interaction line depends on isActive: an inactive NPC shows "désactivée" even though
        // its role is still stored.
        CommandSupport.reply(source, RpText.field("Interaction", npc.isActive() ? "configurée par le rôle " + npc.role : "désactivée"));
        CommandSupport.reply(source, RpText.field("Configuration", "métier=" + npc.job + ", modèle=" + npc.model
                + ", pose=" + npc.pose + ", équipement=" + (npc.equipment == null ? 0 : npc.equipment.size()) + " slot(s)"));
        return 1;
    }

    /**
     * Creates an NPC at the caller's place, and the order of checks matters. Blacksmith words are
     * routed first, then the role is validated, then the two rescue singleton roles are sent to
     * their own creators, and only ordinary roles reach name validation, the duplicate check and
     * NpcManager.create. The new NPC id is the command result.
     */
    private static int createNpc(class_2168 source, String role, String name) {
        if (!CommandSupport.npcModuleEnabled(source)) {
            return 0;
        }
        // Blacksmith words are tested before isValidRole, so they never reach that check and
        // always go to createBlacksmith.
        if (isBlacksmithRole(role)) {
            return createBlacksmith(source, name);
        }
        if (!NpcManager.isValidRole(role)) {
            CommandSupport.reply(source, RpText.error("Rôle PNJ invalide."));
            return 0;
        }
        // normalizeRole is compared with the two singleton role keys, so spelling variants of a
        // rescue role still end at the singleton creators, which refuse a second instance.
        if ("pnjguildsecours".equals(NpcManager.normalizeRole(role))) {
            return createGuildRescueNpc(source, name);
        }
        if ("pnjalchimistesecours".equals(NpcManager.normalizeRole(role))) {
            return createAlchemyRescueNpc(source, name);
        }
        // Names are trimmed to 48 characters and then checked with isCleanText at the same limit;
        // every create and rename path in this class uses this same rule.
        String cleanName = RpValidation.trim(name, 48);
        if (!RpValidation.isCleanText(cleanName, 48)) {
            CommandSupport.reply(source, RpText.error("Nom de PNJ invalide ou trop long."));
            return 0;
        }

        // Refuses to create a second NPC with the same role and name at the source's world and
        // position, and points to info or rebuild on the existing one, so running the command
        // twice does not stack identical NPCs.
        NpcManager.Npc duplicate = NpcManager.findPlacementDuplicate(
                source.method_9211(), source.method_9225(), source.method_9222(), role, cleanName);
        if (duplicate != null) {
            CommandSupport.reply(source, RpText.error("Création refusée : le PNJ " + NpcManager.managementLabel(source.method_9211(), duplicate.id)
                    + " possède déjà le même rôle, nom et emplacement. Utilisez /pnj info " + duplicate.id
                    + " ou /pnj rebuild " + duplicate.id + "."));
            return 0;
        }

        NpcManager.Npc npc = NpcManager.create(
                source.method_9225(),
                source.method_9222(),
                role,
                cleanName
        );
        // A null result from create is reported as a failed registry save, and nothing is logged.
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("Création annulée : le registre des PNJ n'a pas pu être sauvegardé."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("PNJ créé : " + NpcManager.managementLabel(source.method_9211(), npc.id) + " " + npc.name + " (" + npc.role + ")."));
        CommandSupport.staffLog(source, "pnj create #" + npc.id + " " + npc.name + " role=" + npc.role);
        // The new id is returned as the command result instead of 1.
        return npc.id;
    }


    /**
     * A negative count is a refusal: the NPC is not an archer master, or the catalogue save
     * failed, as the reply says. Zero is still success with no new offers. The catalogue is read
     * from RenrenixConfig each time the command runs.
     */
    private static int importArcherCatalogue(class_2168 source, int npcId) {
        // The catalogue given to the manager is the archerWeapons.shop section of the
        // configuration for this source; NpcTradeManager decides which entries count as new and
        // returns their number.
        int added = NpcTradeManager.importArcherCatalogue(
                source.method_9211(),
                npcId,
                RenrenixConfig.get(source.method_9211()).archerWeapons.shop
        );
        if (added < 0) {
            CommandSupport.reply(source, RpText.error("Import impossible : choisissez un Maître Archer et vérifiez la sauvegarde du catalogue."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Catalogue Archer : " + added
                + " nouvelle(s) offre(s). Les prix et stocks déjà configurés sont conservés."));
        CommandSupport.staffLog(source, "pnj commerce archer #" + npcId + " offres=" + added);
        // Returns 1 on success, not the added count, unlike listNpcTrades which returns the number
        // of offers.
        return 1;
    }

    /**
     * Creation without a typed name: picks a default name by role kind, in order. Blacksmith words
     * get "Le Forgeron"; the two rescue singletons get the same fixed names that
     * createGuildRescueHere and createAlchemyRescueHere use; equipment workshop roles get
     * EquipmentWorkshopPolicy.defaultName; merchant kinds get their own role and default name. Any
     * other valid role needs a name and returns 0.
     */
    private static int createNpcWithoutName(class_2168 source, String role) {
        if (isBlacksmithRole(role)) {
            return createBlacksmith(source, "Le Forgeron");
        }
        if (!NpcManager.isValidRole(role)) {
            CommandSupport.reply(source, RpText.error("Rôle PNJ invalide."));
            return 0;
        }
        if ("pnjguildsecours".equals(NpcManager.normalizeRole(role))) {
            return createGuildRescueNpc(source, "Réceptionneur de la Guilde d’Renrenix");
        }
        if ("pnjalchimistesecours".equals(NpcManager.normalizeRole(role))) {
            return createAlchemyRescueNpc(source, "Alchimiste de secours");
        }
        // profession returns an empty string for a role that is not a workshop role; only a
        // non-empty result creates the NPC, under the normalized role and the workshop's default
        // name.
        String workshopJob = EquipmentWorkshopPolicy.profession(NpcManager.normalizeRole(role), "");
        if (!workshopJob.isEmpty()) {
            return createNpc(source, NpcManager.normalizeRole(role), EquipmentWorkshopPolicy.defaultName(workshopJob));
        }

        // forRole returns null for roles that are not merchant kinds. When it matches, the NPC is
        // created under merchant.role(), which can differ from the word that was typed.
        NpcMerchantKind merchant = NpcMerchantKind.forRole(role);
        if (merchant != null) {
            return createNpc(source, merchant.role(), merchant.defaultName());
        }
        // Reached by any valid role that none of the default-name rules above covers.
        CommandSupport.reply(source, RpText.error("Un nom est requis pour ce rôle de PNJ."));
        return 0;
    }

    /**
     * Case-insensitive, so "Forge" and "FORGERON" both count as blacksmith words.
     */
    private static boolean isBlacksmithRole(String role) {
        return "forge".equalsIgnoreCase(role) || "forgeron".equalsIgnoreCase(role);
    }

    /**
     * Creates a blacksmith through BlacksmithNpcManager after the same 48-character name rule as
     * other NPCs. The duplicate check uses the role "vendeur", not the typed word, so an existing
     * "vendeur" NPC with the same name at the same place blocks creation.
     */
    private static int createBlacksmith(class_2168 source, String name) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        String cleanName = RpValidation.trim(name, 48);
        if (!RpValidation.isCleanText(cleanName, 48)) {
            CommandSupport.reply(source, RpText.error("Nom de PNJ invalide ou trop long."));
            return 0;
        }
        NpcManager.Npc duplicate = NpcManager.findPlacementDuplicate(source.method_9211(), source.method_9225(),
                source.method_9222(), "vendeur", cleanName);
        if (duplicate != null) {
            CommandSupport.reply(source, RpText.error("Ce PNJ existe déjà ici : "
                    + NpcManager.managementLabel(source.method_9211(), duplicate.id)
                    + ". Consultez /pnj info " + duplicate.id + "."));
            return 0;
        }
        // The world and position of the source are passed unchanged, so the blacksmith stands
        // where the command was run.
        NpcManager.Npc npc = BlacksmithNpcManager.create(source.method_9225(), source.method_9222(), cleanName);
        // A null result is reported as unconfirmed creation and suggests checking the list before
        // trying again, since part of the setup may or may not have been stored.
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("Création non confirmée : le comptoir et ses voix n’ont pas pu être enregistrés. Consultez /pnj list avant de recommencer."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Forgeron " + NpcManager.managementLabel(source.method_9211(), npc.id)
                + " créé : comptoir, réparation et voix raccordés."));
        // The quick setup hints come after the success reply, so they only appear once the NPC
        // exists.
        BlacksmithNpcCommands.showQuickSetup(source, npc.id);
        CommandSupport.staffLog(source, "pnj create forge #" + npc.id + " " + npc.name);
        return npc.id;
    }

    /**
     * Places the single guild rescue NPC at the source's position. It refuses when
     * GuildRescueNpcManager.resolve already finds one and points to "deplacer-ici", because
     * createOrMove would otherwise move the existing one. It returns the new id on success.
     */
    private static int createGuildRescueNpc(class_2168 source, String requestedName) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        NpcManager.Npc existing = GuildRescueNpcManager.resolve(source.method_9211());
        if (existing != null) {
            CommandSupport.reply(source, RpText.error("Un PNJ de secours de la Guilde existe déjà. Déplacez-le avec /pnj secours guilde deplacer-ici."));
            return 0;
        }
        String cleanName = RpValidation.trim(requestedName, 48);
        if (!RpValidation.isCleanText(cleanName, 48)) {
            CommandSupport.reply(source, RpText.error("Nom de PNJ invalide ou trop long."));
            return 0;
        }
        // createOrMove both creates and places; a null result is reported as a failed save of the
        // singleton.
        NpcManager.Npc npc = GuildRescueNpcManager.createOrMove(source.method_9225(), source.method_9222(), cleanName);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("Configuration annulée : sauvegarde du singleton impossible."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("PNJ de secours configuré : "
                + NpcManager.managementLabel(source.method_9211(), npc.id) + " " + npc.name
                + ". Le singleton a été placé sur votre position."));
        // The extra line explains how to see the NPC at once, because after creation it only
        // appears once the absence delay has run out.
        CommandSupport.reply(source, RpText.info("Le secours apparaît après le délai sans responsable. Pour le voir immédiatement : /pnj secours guilde forcerapparition. Revenir au fonctionnement habituel : /pnj secours guilde automatique."));
        CommandSupport.staffLog(source, "pnj create pnjguildsecours #" + npc.id);
        return npc.id;
    }

    /**
     * Creates the alchemy rescue singleton. Existence is tested with status().configured() rather
     * than a resolve call, and failures come back as a RescueNpcEngine.Result whose message is
     * shown as it stands.
     */
    private static int createAlchemyRescueNpc(class_2168 source, String requestedName) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        if (AlchemyRescueNpcManager.status(source.method_9211()).configured()) {
            CommandSupport.reply(source, RpText.error("Un PNJ Alchimiste de secours existe déjà. Déplacez-le avec /pnj secours alchimie deplacer-ici."));
            return 0;
        }
        String cleanName = RpValidation.trim(requestedName, 48);
        if (!RpValidation.isCleanText(cleanName, 48)) {
            CommandSupport.reply(source, RpText.error("Nom de PNJ invalide ou trop long."));
            return 0;
        }
        RescueNpcEngine.Result result = AlchemyRescueNpcManager.createOrMove(source.method_9225(), source.method_9222(), cleanName);
        // Both the success flag and a non-null NPC are required, because the id and name of
        // result.npc() are used in the reply, the audit line and the return value.
        if (!result.success() || result.npc() == null) {
            CommandSupport.reply(source, RpText.error(result.message()));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("PNJ Alchimiste de secours configuré : "
                + NpcManager.managementLabel(source.method_9211(), result.npc().id) + " " + result.npc().name
                + ". Ajoutez seulement des potions essentielles autorisées ou des fioles avec /pnj commerce addvente."));
        CommandSupport.reply(source, RpText.info("Pour le voir immédiatement : /pnj secours alchimie forcerapparition. Mode habituel : /pnj secours alchimie automatique."));
        CommandSupport.staffLog(source, "pnj create pnjalchimistesecours #" + result.npc().id);
        return result.npc().id;
    }

    /**
     * Deletes an NPC, reachable only through "delete <id> confirmer". NPCs owned by a rescue
     * service are refused and the reply names the menu that manages them; an unknown id makes
     * delete return false and gives "not found".
     */
    private static int deleteNpc(class_2168 source, int id) {
        if (!CommandSupport.npcModuleEnabled(source)) {
            return 0;
        }
        if (isManagedServiceNpc(source, id)) {
            CommandSupport.reply(source, RpText.error("Ce PNJ est géré par un service de secours. Gestion : "
                    + managedServiceMenu(source, id) + "."));
            return 0;
        }
        boolean deleted = NpcManager.delete(source.method_9211(), id);
        if (!deleted) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("PNJ supprimé : " + NpcManager.managementLabel(source.method_9211(), id)));
        CommandSupport.staffLog(source, "pnj delete #" + id);
        return 1;
    }

    /**
     * Stores the gravity flag through setGravity, which returns null when the NPC is missing or
     * the save fails. For forms that NpcPhysicsPolicy.anchoredForm reports as anchored, judged by
     * role and pose, the reply says the anchoring is kept instead of reporting on or off.
     */
    private static int setNpcGravity(class_2168 source, int id, boolean enabled) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        NpcManager.Npc npc = NpcManager.setGravity(source.method_9211(), id, enabled);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable ou enregistrement impossible."));
            return 0;
        }
        String state = NpcPhysicsPolicy.anchoredForm(npc.role, npc.pose)
                ? "ancrage de la forme conservé"
                : enabled ? "activée" : "désactivée";
        CommandSupport.reply(source, RpText.success("Gravité du PNJ "
                + NpcManager.managementLabel(source.method_9211(), id) + " : " + state + "."));
        CommandSupport.staffLog(source, "pnj gravite ID " + id + " " + enabled);
        return 1;
    }

    /**
     * Renames with the same trim-to-48 and isCleanText rule as creation; a null from rename means
     * the id is unknown.
     */
    private static int renameNpc(class_2168 source, int id, String name) {
        if (!CommandSupport.npcModuleEnabled(source)) {
            return 0;
        }
        String cleanName = RpValidation.trim(name, 48);
        if (!RpValidation.isCleanText(cleanName, 48)) {
            CommandSupport.reply(source, RpText.error("Nom de PNJ invalide ou trop long."));
            return 0;
        }
        NpcManager.Npc npc = NpcManager.rename(source.method_9211(), id, cleanName);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }
        // The reply and the audit line read npc.name back from the returned NPC, so they show the
        // name as the manager stored it.
        CommandSupport.reply(source, RpText.success("PNJ renommé : " + NpcManager.managementLabel(source.method_9211(), npc.id) + " " + npc.name + "."));
        CommandSupport.staffLog(source, "pnj rename #" + id + " " + npc.name);
        return 1;
    }


    /**
     * Shows the effective title and whether it is custom. A null or blank stored title counts as
     * unset, and importantNameOr then falls back to the role default.
     */
    private static int showNpcImportantName(class_2168 source, int id) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        NpcManager.Npc npc = NpcManager.get(source.method_9211(), id);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }
        String configured = npc.importantName == null ? "" : npc.importantName.trim();
        // For an "auberge" NPC with no title this prints "AUBERGE D'RENRENIX (par défaut)"; a
        // stored "Le Vieux Puits" prints "Le Vieux Puits (personnalisé)".
        String effective = npc.importantNameOr(defaultNpcImportantName(npc));
        CommandSupport.reply(source, RpText.field(
                "Titre important du PNJ " + NpcManager.managementLabel(source.method_9211(), id),
                effective + (configured.isBlank() ? " (par défaut)" : " (personnalisé)")));
        return 1;
    }

    /**
     * Sets a custom title, limited to 64 characters, which is more than the 48 allowed for names.
     */
    private static int setNpcImportantName(class_2168 source, int id, String title) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        String cleanTitle = RpValidation.trim(title, 64);
        if (!RpValidation.isCleanText(cleanTitle, 64)) {
            CommandSupport.reply(source, RpText.error("Titre important invalide ou trop long (64 caractères maximum)."));
            return 0;
        }
        NpcManager.Npc npc = NpcManager.setImportantName(source.method_9211(), id, cleanTitle);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }
        // The reply echoes npc.importantName as read back from the returned NPC, not the local
        // cleanTitle.
        CommandSupport.reply(source, RpText.success("Titre important du PNJ "
                + NpcManager.managementLabel(source.method_9211(), id) + " défini : " + npc.importantName + "."));
        CommandSupport.staffLog(source, "pnj importantname #" + id + " set " + npc.importantName);
        return 1;
    }

    /**
     * Clearing stores an empty string, which showNpcImportantName treats as unset, so the role
     * default appears again; the reply works out that default the same way.
     */
    private static int resetNpcImportantName(class_2168 source, int id) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        NpcManager.Npc npc = NpcManager.setImportantName(source.method_9211(), id, "");
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }
        String defaultTitle = defaultNpcImportantName(npc);
        CommandSupport.reply(source, RpText.success("Titre important du PNJ "
                + NpcManager.managementLabel(source.method_9211(), id) + " réinitialisé : " + defaultTitle + "."));
        CommandSupport.staffLog(source, "pnj importantname #" + id + " reset");
        return 1;
    }

    /**
     * The default title depends only on the role: "auberge", in any case, gets the inn title, and
     * every other role, or a null NPC, gets "RENCONTRE PNJ".
     */
    private static String defaultNpcImportantName(NpcManager.Npc npc) {
        return npc != null && "auberge".equalsIgnoreCase(npc.role)
                ? "AUBERGE D'RENRENIX"
                : "RENCONTRE PNJ";
    }

    /**
     * Opens the equipment screen of one NPC for the calling player. The NPC must exist and the
     * caller must be a player; both are checked before the menu factory is handed over.
     */
    private static int openNpcEquipment(class_2168 source, int id) throws CommandSyntaxException {
        if (!CommandSupport.npcModuleEnabled(source)) {
            return 0;
        }
        NpcManager.Npc npc = NpcManager.get(source.method_9211(), id);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }
        // A null player is answered with the "in game" error instead of an exception.
        class_3222 player = source.method_44023();
        if (player == null) {
            CommandSupport.reply(source, RpText.error("Cette commande doit être exécutée en jeu."));
            return 0;
        }
        // The anonymous factory captures the NPC read at command time: its name gives the screen
        // title and its id is the only thing handed to NpcEquipmentScreenHandler.
        player.method_17355(new class_3908() {
            @Override
            public class_2561 method_5476() {
                // The title uses the name as it was when the command ran, for example "ÉQUIPEMENT
                // · Bran".
                return RpText.readable("ÉQUIPEMENT · " + npc.name);
            }

            @Override
            public class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 playerEntity) {
                // Only npc.id goes to the screen handler, so the handler works from the id and not
                // from this captured NPC.
                return new NpcEquipmentScreenHandler(syncId, playerInventory, npc.id);
            }
        });
        CommandSupport.staffLog(source, "pnj equipement #" + id);
        return 1;
    }

    /**
     * Accepts several words for each state after trimming and lowercasing, so " OUI" shows the
     * name and "off" hides it. Any other word, including null, gets the error before any change is
     * made.
     */
    private static int setNpcNameVisibility(class_2168 source, int id, String state) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        String cleanState = state == null ? "" : state.trim().toLowerCase(Locale.ROOT);
        // final with one assignment in each branch makes every accepted path set the flag exactly
        // once; the third branch returns before it is read.
        final boolean visible;
        if (List.of("afficher", "visible", "oui", "on").contains(cleanState)) {
            visible = true;
        } else if (List.of("cacher", "masquer", "masque", "non", "off").contains(cleanState)) {
            visible = false;
        } else {
            CommandSupport.reply(source, RpText.error("État invalide. Utilisez afficher ou cacher."));
            return 0;
        }
        NpcManager.Npc npc = NpcManager.setNameVisible(source.method_9211(), id, visible);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Nom du PNJ "
                + NpcManager.managementLabel(source.method_9211(), npc.id)
                + (visible ? " affiché." : " caché.")));
        CommandSupport.staffLog(source, "pnj nomvisible #" + id + " " + (visible ? "afficher" : "cacher"));
        return 1;
    }
    /**
     * Moves an NPC to the given position: "move" passes the source's own position and "position"
     * passes parsed coordinates. Rescue-service NPCs are refused and sent to their own
     * "deplacer-ici", since those managers also keep the placement.
     */
    private static int moveNpc(class_2168 source, int id, class_243 position) {
        if (!CommandSupport.npcModuleEnabled(source)) {
            return 0;
        }
        if (isManagedServiceNpc(source, id)) {
            CommandSupport.reply(source, RpText.error("Ce PNJ doit être déplacé depuis "
                    + managedServiceMenu(source, id) + " deplacer-ici."));
            return 0;
        }
        // NpcManager.move is given the source's world value, not the id's stored world, along with
        // the position.
        NpcManager.Npc npc = NpcManager.move(source.method_9225(), id, position);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }
        // The same formatPos text goes into the reply and the audit line, so both show identical
        // coordinates.
        CommandSupport.reply(source, RpText.success("PNJ déplacé : " + NpcManager.managementLabel(source.method_9211(), npc.id) + " " + npc.name + " " + CommandSupport.formatPos(position)));
        CommandSupport.staffLog(source, "pnj move #" + id + " " + CommandSupport.formatPos(position));
        return 1;
    }

    /**
     * Respawns the entity of a stored NPC. Rescue singletons are refused and sent to their menu; a
     * null result covers both an unknown id and an unavailable world.
     */
    private static int respawnNpc(class_2168 source, int id) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        if (isManagedServiceNpc(source, id)) {
            CommandSupport.reply(source, RpText.error("Ce singleton est géré depuis "
                    + managedServiceMenu(source, id) + "."));
            return 0;
        }
        NpcManager.Npc npc = NpcManager.respawn(source.method_9211(), id);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable ou monde indisponible."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("PNJ respawn : " + NpcManager.managementLabel(source.method_9211(), npc.id) + " " + npc.name + "."));
        CommandSupport.staffLog(source, "pnj respawn #" + id);
        return 1;
    }

    /**
     * Repairs or recreates one NPC from its stored data; this path has no rescue-service check.
     * The result tells apart a respawn from a repair in place, and that difference is shown in the
     * reply and logged as respawned=true or false.
     */
    private static int rebuildNpc(class_2168 source, int id) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        NpcManager.RebuildResult result = NpcManager.rebuild(source.method_9211(), id);
        // A success flag with no NPC is treated as failure too, matching the other Result checks
        // in this class.
        if (!result.success() || result.npc() == null) {
            CommandSupport.reply(source, RpText.error("Rebuild impossible : PNJ introuvable, dimension indisponible ou sauvegarde refusée."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("PNJ " + NpcManager.managementLabel(source.method_9211(), id)
                + (result.respawned()
                ? " recréé à partir de ses données persistantes, sans nouvel ID."
                : " réparé en place ; aucune entité supplémentaire n'a été créée.")));
        CommandSupport.staffLog(source, "pnj rebuild #" + id + " respawned=" + result.respawned());
        return 1;
    }

    /**
     * Changes an NPC's role. The role is validated first; then the change is refused when the
     * target is a rescue NPC, or when the new role is one of the two singleton rescue roles, so a
     * singleton can neither be created nor changed through this command.
     */
    private static int setNpcRole(class_2168 source, int id, String role) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        if (!NpcManager.isValidRole(role)) {
            CommandSupport.reply(source, RpText.error("Rôle PNJ invalide."));
            return 0;
        }
        String normalizedRole = NpcManager.normalizeRole(role);
        // The singleton roles are compared after normalizeRole, so spelling variants of them are
        // caught too.
        if (isManagedServiceNpc(source, id) || "pnjguildsecours".equals(normalizedRole)
                || "pnjalchimistesecours".equals(normalizedRole)) {
            CommandSupport.reply(source, RpText.error("Les rôles de secours sont des singletons. Gestion : "
                    + managedServiceMenu(source, id) + "."));
            return 0;
        }
        // setRole receives the role as typed, not normalizedRole; the reply shows npc.role as the
        // manager stored it.
        NpcManager.Npc npc = NpcManager.setRole(source.method_9211(), id, role);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Rôle du PNJ défini : " + NpcManager.managementLabel(source.method_9211(), npc.id) + " " + npc.role + "."));
        CommandSupport.staffLog(source, "pnj role #" + id + " " + npc.role);
        return 1;
    }

    /**
     * Sets the free-text job. Rescue NPCs are refused before the job is looked at, because the
     * managers set their job themselves.
     */
    private static int setNpcJob(class_2168 source, int id, String job) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        if (isManagedServiceNpc(source, id)) {
            CommandSupport.reply(source, RpText.error("Le métier technique du singleton de secours est géré automatiquement. Gestion : " + managedServiceMenu(source, id) + "."));
            return 0;
        }

        // Jobs are trimmed to 32 characters and checked with isCleanText at that limit.
        String cleanJob = RpValidation.trim(job, 32);
        if (!RpValidation.isCleanText(cleanJob, 32)) {
            CommandSupport.reply(source, RpText.error("Métier de PNJ invalide ou trop long."));
            return 0;
        }
        NpcManager.Npc npc = NpcManager.setJob(source.method_9211(), id, cleanJob);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Métier du PNJ défini : " + NpcManager.managementLabel(source.method_9211(), npc.id) + " " + npc.job + "."));
        CommandSupport.staffLog(source, "pnj metier #" + id + " " + npc.job);
        return 1;
    }

    /**
     * Normalizes the skin reference before validating it, so the stored and logged value is the
     * normalized one (npc.skin), not the raw input.
     */
    private static int setNpcSkin(class_2168 source, int id, String skin) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        String cleanSkin = NpcManager.normalizeSkinReference(skin);
        if (!NpcManager.isValidSkinReference(cleanSkin)) {
            CommandSupport.reply(source, RpText.error("Skin de PNJ invalide ou trop longue."));
            return 0;
        }

        NpcManager.Npc npc = NpcManager.setSkin(source.method_9211(), id, cleanSkin);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }

        CommandSupport.reply(source, RpText.success("Skin du PNJ enregistrée : " + NpcManager.managementLabel(source.method_9211(), npc.id) + "."));
        CommandSupport.staffLog(source, "pnj skin #" + id + " " + npc.skin);
        return 1;
    }


    /**
     * Accepts a model name after trimming and lowercasing it. It must be in NpcManager.MODELS, and
     * normalizeModel then gives the stored form; " Slim" becomes "slim" before the check.
     */
    private static int setNpcModel(class_2168 source, int id, String model) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        String requested = model == null ? "" : model.trim().toLowerCase(Locale.ROOT);
        if (!NpcManager.MODELS.contains(requested)) {
            CommandSupport.reply(source, RpText.error("Modèle PNJ invalide. Utilisez classic ou slim."));
            return 0;
        }
        String normalized = NpcManager.normalizeModel(requested);
        NpcManager.Npc npc = NpcManager.setModel(source.method_9211(), id, normalized);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Modèle du PNJ défini : " + NpcManager.managementLabel(source.method_9211(), npc.id) + " " + npc.model + "."));
        CommandSupport.staffLog(source, "pnj modele #" + id + " " + npc.model);
        return 1;
    }

    /**
     * Same pattern as models: the lowercased pose must be in NpcManager.POSES, and normalizePose
     * gives the value that is stored.
     */
    private static int setNpcPose(class_2168 source, int id, String pose) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        String requested = pose == null ? "" : pose.trim().toLowerCase(Locale.ROOT);
        if (!NpcManager.POSES.contains(requested)) {
            CommandSupport.reply(source, RpText.error("Pose PNJ invalide."));
            return 0;
        }
        String normalized = NpcManager.normalizePose(requested);
        NpcManager.Npc npc = NpcManager.setPose(source.method_9211(), id, normalized);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Pose du PNJ définie : " + NpcManager.managementLabel(source.method_9211(), npc.id) + " " + npc.pose + "."));
        CommandSupport.staffLog(source, "pnj pose #" + id + " " + npc.pose);
        return 1;
    }

    /**
     * Sets the rotation; Brigadier has already limited yaw to -180..180 and pitch to -70..70. The
     * reply prints the stored values with one decimal under Locale.ROOT, so yaw 90 and pitch -12.5
     * print "90.0/-12.5".
     */
    private static int setNpcRotation(class_2168 source, int id, float yaw, float pitch) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        NpcManager.Npc npc = NpcManager.setRotation(source.method_9211(), id, yaw, pitch);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Rotation du PNJ définie : "
                + NpcManager.managementLabel(source.method_9211(), npc.id) + " "
                + String.format(Locale.ROOT, "%.1f/%.1f", npc.yaw, npc.pitch) + "."));
        CommandSupport.staffLog(source, "pnj rotation #" + id + " " + npc.yaw + " " + npc.pitch);
        return 1;
    }

    /**
     * Turns the NPC toward the calling player through NpcManager.lookAt, which returns null when
     * the id is unknown.
     */
    private static int lookNpc(class_2168 source, int id) throws CommandSyntaxException {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        class_3222 player = source.method_44023();
        NpcManager.Npc npc = NpcManager.lookAt(player, id);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Le PNJ regarde maintenant dans votre direction : "
                + NpcManager.managementLabel(source.method_9211(), npc.id) + "."));
        CommandSupport.staffLog(source, "pnj look #" + id);
        return 1;
    }

    /**
     * Teleports the calling player to the NPC; teleportAdmin returns false for an unknown NPC or
     * an unavailable world, which gives the combined error.
     */
    private static int teleportToNpc(class_2168 source, int id) throws CommandSyntaxException {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        class_3222 player = source.method_44023();
        if (!NpcManager.teleportAdmin(player, id)) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable ou monde indisponible."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Téléportation administrative vers le PNJ "
                + NpcManager.managementLabel(source.method_9211(), id) + "."));
        CommandSupport.staffLog(source, "pnj teleport #" + id);
        return 1;
    }

    /**
     * Activates or deactivates an ordinary NPC. Rescue singletons are refused and sent to their
     * own "activer|desactiver", because the managers control their activation.
     */
    private static int setNpcActive(class_2168 source, int id, boolean active) {
        if (!CommandSupport.npcModuleEnabled(source)) {
            return 0;
        }
        if (isManagedServiceNpc(source, id)) {
            CommandSupport.reply(source, RpText.error("Ce singleton est géré depuis "
                    + managedServiceMenu(source, id) + " activer|desactiver."));
            return 0;
        }

        NpcManager.Npc npc = NpcManager.setActive(source.method_9211(), id, active);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable ou monde indisponible."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("PNJ " + NpcManager.managementLabel(source.method_9211(), id) + (active ? " activé." : " désactivé.")));
        CommandSupport.staffLog(source, "pnj " + (active ? "activer" : "desactiver") + " #" + id);
        return 1;
    }


    /**
     * Opens the NPC's menu for the calling player as a test. Missing and inactive NPCs are refused
     * together, and on success nothing is replied or logged; the menu itself is the result.
     */
    private static int testNpcMenu(class_2168 source, int id) throws CommandSyntaxException {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        NpcManager.Npc npc = NpcManager.get(source.method_9211(), id);
        if (npc == null || !npc.isActive()) {
            CommandSupport.reply(source, RpText.error("Ce PNJ est introuvable ou désactivé."));
            return 0;
        }
        class_3222 player = source.method_44023();
        RenrenixPackets.openNpcMenu(player, npc);
        return 1;
    }

    /**
     * Stores the legal or illegal status; the reply reads npc.legal back from the returned NPC to
     * choose "Légal" or "Illégal".
     */
    private static int setNpcLegal(class_2168 source, int id, boolean legal) {
        if (!CommandSupport.npcModuleEnabled(source)) {
            return 0;
        }
        NpcManager.Npc npc = NpcManager.setLegal(source.method_9211(), id, legal);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Statut du PNJ défini : "
                + NpcManager.managementLabel(source.method_9211(), npc.id)
                + " " + npc.name + " - " + (npc.legal ? "Légal" : "Illégal") + "."));
        CommandSupport.staffLog(source, "pnj " + (legal ? "legal" : "illegal") + " #" + id);
        return 1;
    }


    /**
     * Sets custom dialogue text of up to 500 characters. A blank text is allowed and, as the reply
     * says, removes the custom dialogue. Non-blank text must pass isCleanText.
     */
    private static int setNpcDialogue(class_2168 source, int id, String dialogue) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        String cleanDialogue = RpValidation.trim(dialogue, 500);
        // The isBlank test lets an empty text skip isCleanText, so clearing the dialogue is never
        // refused as invalid text.
        if (!cleanDialogue.isBlank() && !RpValidation.isCleanText(cleanDialogue, 500)) {
            CommandSupport.reply(source, RpText.error("Dialogue de PNJ invalide ou trop long."));
            return 0;
        }

        NpcManager.Npc npc = NpcManager.setDialogue(source.method_9211(), id, cleanDialogue);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success(cleanDialogue.isBlank()
                ? "Dialogue personnalisé retiré pour " + NpcManager.managementLabel(source.method_9211(), npc.id) + "."
                : "Dialogue personnalisé défini pour " + NpcManager.managementLabel(source.method_9211(), npc.id) + "."));
        CommandSupport.staffLog(source, "pnj dialogue #" + id + " " + cleanDialogue);
        return 1;
    }


    /**
     * Applies a preset by storing its text through setDialogue, the same call custom text uses, so
     * it replaces any custom dialogue. Unknown keys are refused before the NPC is looked up.
     */
    private static int setNpcDialoguePreset(class_2168 source, int id, String type) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        String dialogue = npcDialoguePreset(type);
        if (dialogue == null) {
            CommandSupport.reply(source, RpText.error("Preset de dialogue inconnu. Utilisez auberge, banque, coffrebanque, scribe, calendrier, quetes, marchand, boutique, justice, propriete ou vivant."));
            return 0;
        }
        NpcManager.Npc npc = NpcManager.setDialogue(source.method_9211(), id, dialogue);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Dialogue prédéfini appliqué : "
                + NpcManager.managementLabel(source.method_9211(), npc.id) + " " + npc.name + "."));
        CommandSupport.staffLog(source, "pnj dialoguepreset #" + id + " " + type);
        return 1;
    }

    /**
     * Returns the preset text for a key after CommandSupport.normalizeKey, or null when the key is
     * unknown. Each text holds three lines separated by '|' and may contain brace placeholders
     * such as {nom} or {logement}, which this class does not fill in. Cases with several labels
     * are aliases for the same text.
     */
    private static String npcDialoguePreset(String type) {
        return switch (CommandSupport.normalizeKey(type)) {
            case "auberge" -> "Bienvenue, {nom}. Logement actuel : {logement}.|"
                    + "Votre clef est votre paix. Gardez-la bien.|"
                    + "Si votre location expire, sortez avant que la Guilde ne soit prévenue.";
            case "banque" -> "Votre solde reste entre vous et les registres d'Renrenix.|"
                    + "La Banque ne juge pas les routes, seulement les pièces.|"
                    + "Déposez vos pièces avant que la route ne les réclame.";
            case "coffrebanque" -> "Coffre de la Guilde. Seuls les hauts gradés peuvent l'ouvrir.|"
                    + "Chaque pièce de la Guilde porte le poids des contrats.|"
                    + "Que personne ne touche au coffre sans autorité.";
            case "scribe" -> "Je peux rédiger Lettres, Contrats, Certificats, Permis et Mandats.|"
                    + "Un document sans signature voyage mal.|"
                    + "Un sceau officiel engage la parole de la Guilde.";
            // "chroniqueur" is an alias for the calendar preset; it is not in the suggestion list.
            case "calendrier", "chroniqueur" -> "Nous sommes {date}, à {heure}.|"
                    + "Saison : {saison}. Lune : {lune}.|"
                    + "Les cérémonies se préparent mieux quand le temps est lu avec soin.";
            // Three spellings, including the accented "quêtes", lead to the same quest text.
            case "quetes", "quete", "quêtes" -> "Les contrats attendent des mains courageuses.|"
                    + "Lisez bien l'objectif avant d'accepter.|"
                    + "Rapportez les preuves à la Guilde, pas des promesses.";
            case "gestionguilde" -> "Le registre de la Guilde conserve les membres, les rangs et les responsabilités.|"
                    + "Toute modification doit servir Renrenix.|"
                    + "Les actes officiels sont consignés.";
            case "personnelguilde" -> "Présentez le code de la personne et la fonction interne à lui confier.|"
                    + "Seuls le Maître de Guilde, les Officiers et le Staff peuvent modifier ce registre.|"
                    + "Toute attribution met la plaquette de Guilde à jour.";
            case "marchand" -> "Votre réputation vous précède : {reputation_titre}.|"
                    + "La réputation ouvre des portes que l'or ne force pas toujours.|"
                    + "Un client discret revient souvent.";
            case "boutique" -> "Les offres viennent des habitants d'Renrenix.|"
                    + "Vérifiez le vendeur, le prix et l'objet avant d'acheter.|"
                    + "Un reçu propre vaut mieux qu'une promesse au comptoir.";
            case "justice" -> "Code {code}, votre signalement actuel : {signalement}.|"
                    + "La Guilde garde trace des actes, pas des excuses.|"
                    + "Un avis peut se lever, une faute laisse souvent une ombre.";
            case "propriete", "propriété" -> "Logement connu : {logement}.|"
                    + "Le propriétaire peut gérer les accès depuis ce registre.|"
                    + "Une porte privée protège une histoire privée.";
            case "vivant" -> "Bonjour {nom}. Titre : {titre}.|"
                    + "Guilde : {guilde}. Logement : {logement}.|"
                    + "Nous sommes {date}, à {heure}, sous {lune}.";
            // null is the signal setNpcDialoguePreset tests for to send its "unknown preset"
            // error.
            default -> null;
        };
    }

    /**
     * Sets an NPC's default inn price; both the NPC and money modules must be enabled. The coin
     * type is validated here, while the price range 0..999999 comes from the parser. The reply
     * describes npc.innPrice and npc.innCoinType as the manager stored them.
     */
    private static int setNpcInn(class_2168 source, int id, String coinType, int price) {
        if (!CommandSupport.npcModuleEnabled(source) || !CommandSupport.moneyModuleEnabled(source)) return 0;
        if (!MoneyManager.isValidCoinType(coinType)) {
            CommandSupport.reply(source, RpText.error("Type de pièce invalide. Utilisez or ou argent."));
            return 0;
        }
        NpcManager.Npc npc = NpcManager.setInn(source.method_9211(), id, coinType, price);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Auberge configurée : "
                + NpcManager.managementLabel(source.method_9211(), npc.id) + " " + npc.name
                + " - prix par défaut " + MoneyManager.describeCoins(npc.innPrice, npc.innCoinType) + "."));
        CommandSupport.staffLog(source, "pnj auberge #" + id + " " + npc.innPrice + " " + npc.innCoinType);
        return 1;
    }

    /**
     * Lists every trade offer of an NPC. It returns the number of offers, or 1 when there are
     * none, so an empty list still counts as success.
     */
    private static int listNpcTrades(class_2168 source, int npcId) {
        if (!CommandSupport.npcModuleEnabled(source) || !CommandSupport.moneyModuleEnabled(source)) return 0;
        NpcManager.Npc npc = NpcManager.get(source.method_9211(), npcId);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }
        List<NpcTradeManager.TradeOffer> offers = NpcTradeManager.listAll(source.method_9211(), npcId);
        CommandSupport.reply(source, RpText.header("Commerce - " + npc.name));
        if (offers.isEmpty()) {
            CommandSupport.reply(source, RpText.info("Aucune offre définie pour ce PNJ."));
            return 1;
        }
        for (NpcTradeManager.TradeOffer offer : offers) {
            CommandSupport.reply(source, RpText.coin(offer.format()));
        }
        return offers.size();
    }

    /**
     * Adds a trade offer using the item in the caller's main hand. The checks run in order:
     * modules, coin type, NPC exists, caller is a player, hand not empty, label clean within 64
     * characters, alchemy catalogue limits. Only then is the sell or buy offer created. The new
     * offer id is the command result.
     */
    private static int addNpcTrade(class_2168 source, int npcId, boolean sellsToPlayer, String coinType, int coinAmount, int itemAmount, String label) {
        if (!CommandSupport.npcModuleEnabled(source) || !CommandSupport.moneyModuleEnabled(source)) return 0;
        if (!MoneyManager.isValidCoinType(coinType)) {
            CommandSupport.reply(source, RpText.error("Type de pièce invalide. Utilisez or ou argent."));
            return 0;
        }

        NpcManager.Npc npc = NpcManager.get(source.method_9211(), npcId);
        if (npc == null) {
            CommandSupport.reply(source, RpText.error("PNJ introuvable."));
            return 0;
        }

        // getPlayerOrNull is used so a non-player source gets an explicit error reply instead of
        // an exception.
        class_3222 player = CommandSupport.getPlayerOrNull(source);
        if (player == null) {
            CommandSupport.reply(source, RpText.error("Cette commande doit être utilisée en jeu avec un objet en main."));
            return 0;
        }

        // The main-hand stack is handed to the manager as the item of the offer; an empty hand is
        // refused first, because there would be nothing to record.
        class_1799 stack = player.method_5998(class_1268.field_5808);
        if (stack.method_7960()) {
            CommandSupport.reply(source, RpText.error("Tenez l'objet à enregistrer dans votre main principale."));
            return 0;
        }

        String cleanLabel = RpValidation.trim(label, 64);
        if (!RpValidation.isCleanText(cleanLabel, 64)) {
            CommandSupport.reply(source, RpText.error("Nom d'offre invalide ou trop long."));
            return 0;
        }

        // The alchemy manager expects the direction as "sell" or "buy", so the boolean is turned
        // into that word once and used for both the check and its error message.
        String tradeMode = sellsToPlayer ? "sell" : "buy";
        // Only an NPC managed by the alchemy rescue has its offers limited by offerAllowed; for
        // every other NPC this test is skipped.
        if (AlchemyRescueNpcManager.isManagedNpc(source.method_9211(), npc)
                && !AlchemyRescueNpcManager.offerAllowed(source.method_9211(), npcId, tradeMode, stack)) {
            CommandSupport.reply(source, RpText.error(AlchemyRescueNpcManager.offerError(tradeMode, stack)));
            return 0;
        }

        // A null offer is reported as refused by the NPC's policy, whichever of the two create
        // methods produced it.
        NpcTradeManager.TradeOffer offer = sellsToPlayer
                ? NpcTradeManager.createSellOffer(source.method_9211(), npcId, stack, itemAmount, coinType, coinAmount, cleanLabel)
                : NpcTradeManager.createBuyOffer(source.method_9211(), npcId, stack, itemAmount, coinType, coinAmount, cleanLabel);
        if (offer == null) {
            CommandSupport.reply(source, RpText.error("Cette offre est refusée par la politique du PNJ."));
            return 0;
        }
        String mode = sellsToPlayer ? "vente" : "achat";
        CommandSupport.reply(source, RpText.success("Offre de " + mode + " ajoutée : " + offer.format()));
        CommandSupport.staffLog(source, "pnj commerce " + mode + " #" + offer.id + " npc=#" + npcId);
        return offer.id;
    }

    /**
     * Deletes an offer by its own id, which the "remove" branch takes without any NPC number.
     */
    private static int deleteNpcTrade(class_2168 source, int offerId) {
        if (!CommandSupport.npcModuleEnabled(source) || !CommandSupport.moneyModuleEnabled(source)) return 0;
        boolean deleted = NpcTradeManager.delete(source.method_9211(), offerId);
        if (!deleted) {
            CommandSupport.reply(source, RpText.error("Offre introuvable."));
            return 0;
        }

        CommandSupport.reply(source, RpText.success("Offre de commerce supprimée : #" + offerId));
        CommandSupport.staffLog(source, "pnj commerce remove #" + offerId);
        return 1;
    }

    /**
     * True when the id belongs to an existing NPC owned by any of the four rescue services. An
     * unknown id gives false, so handlers go on and report "not found" themselves. The guild check
     * uses the id, the other three use the loaded NPC.
     */
    private static boolean isManagedServiceNpc(class_2168 source, int id) {
        NpcManager.Npc npc = NpcManager.get(source.method_9211(), id);
        return npc != null && (GuildRescueNpcManager.isManagedNpc(source.method_9211(), id)
                || AlchemyRescueNpcManager.isManagedNpc(source.method_9211(), npc)
                || TavernRescueNpcManager.isManagedNpc(source.method_9211(), npc)
                || ForgeRescueNpcManager.isManagedNpc(source.method_9211(), npc));
    }

    /**
     * Builds the management path shown in refusal messages, testing services in the same order as
     * isManagedServiceNpc. A tavern rescue gets its tavern reference appended when
     * TavernManager.byNpcId finds it, for example "/pnj secours taverne <référence>", and anything
     * unmatched falls back to "/pnj secours".
     */
    private static String managedServiceMenu(class_2168 source, int id) {
        NpcManager.Npc npc = NpcManager.get(source.method_9211(), id);
        if (npc == null) return "/pnj secours";
        if (GuildRescueNpcManager.isManagedNpc(source.method_9211(), id)) return "/pnj secours guilde";
        if (AlchemyRescueNpcManager.isManagedNpc(source.method_9211(), npc)) return "/pnj secours alchimie";
        if (TavernRescueNpcManager.isManagedNpc(source.method_9211(), npc)) {
            TavernManager.Tavern tavern = TavernManager.byNpcId(source.method_9211(), id);
            return tavern == null ? "/pnj secours taverne" : "/pnj secours taverne " + tavern.reference;
        }
        if (ForgeRescueNpcManager.isManagedNpc(source.method_9211(), npc)) return "/pnj secours forge";
        return "/pnj secours";
    }

    /**
     * Prints the alchemy rescue state from one RescueNpcEngine.Status. The appearance line is
     * printed only when secondsUntilAppearance is zero or more, and the entity identity and
     * runtime state only when the service is configured and its NPC record still exists.
     */
    private static int showAlchemyRescueStatus(class_2168 source) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        RescueNpcEngine.Status status = AlchemyRescueNpcManager.status(source.method_9211());
        CommandSupport.reply(source, RpText.header("PNJ ALCHIMISTE DE SECOURS"));
        CommandSupport.reply(source, RpText.field("Configuration", status.configured()
                ? "PNJ " + NpcManager.managementLabel(source.method_9211(), status.npcId())
                : "absente — /pnj create pnjalchimistesecours"));
        CommandSupport.reply(source, RpText.field("Service", status.enabled() ? "activé" : "désactivé"));
        CommandSupport.reply(source, RpText.field("Visibilité", status.visible() ? "visible" : "caché"));
        CommandSupport.reply(source, RpText.field("Mode persistant", status.visibilityMode()));
        CommandSupport.reply(source, RpText.field("Alchimiste humain", status.humanPresent() ? "présent (prioritaire)" : "absent"));
        CommandSupport.reply(source, RpText.field("Nouvelles transactions", status.acceptsNewSessions() ? "acceptées" : "refusées"));
        CommandSupport.reply(source, RpText.field("Rayon", status.radius() + " blocs"));
        CommandSupport.reply(source, RpText.field("Délai", status.delaySeconds() + " secondes continues"));
        // A negative countdown leaves out the appearance line entirely; 0 prints "disponible" and
        // 30 prints "dans 30 seconde(s)".
        if (status.secondsUntilAppearance() >= 0) {
            CommandSupport.reply(source, RpText.field("Apparition", status.secondsUntilAppearance() == 0
                    ? "disponible" : "dans " + status.secondsUntilAppearance() + " seconde(s)"));
        }
        if (status.configured()) {
            NpcManager.Npc npc = NpcManager.get(source.method_9211(), status.npcId());
            if (npc != null) {
                NpcManager.RuntimeStatus runtime = NpcManager.runtimeStatus(source.method_9211(), npc);
                CommandSupport.reply(source, RpText.field("Identité entité",
                        npc.entityUuid == null || npc.entityUuid.isBlank() ? "absente" : npc.entityUuid));
                CommandSupport.reply(source, RpText.field("Runtime", runtime.state()));
            }
        }
        // A fixed reminder of the catalogue limits enforced for this NPC in addNpcTrade through
        // offerAllowed.
        CommandSupport.reply(source, RpText.info("Catalogue limité : bases simples, soin, vitesse, "
                + "résistance au feu, vision nocturne, respiration aquatique ou fiole vide ; "
                + "aucun manuscrit, imprégnation ou objet avancé."));
        return 1;
    }

    /**
     * Passes the radius, already limited to 2..128 by the parser, to the manager and lets
     * alchemyRescueResult reply and log.
     */
    private static int setAlchemyRescueRadius(class_2168 source, int radius) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        return alchemyRescueResult(source, AlchemyRescueNpcManager.setRadius(source.method_9211(), radius),
                "pnj alchimistesecours rayon " + radius);
    }

    /**
     * Same pattern for the appearance delay, limited to 1..3600 seconds.
     */
    private static int setAlchemyRescueDelay(class_2168 source, int seconds) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        return alchemyRescueResult(source, AlchemyRescueNpcManager.setDelaySeconds(source.method_9211(), seconds),
                "pnj alchimistesecours delai " + seconds);
    }

    /**
     * Same pattern for activation; the audit word follows the flag.
     */
    private static int setAlchemyRescueEnabled(class_2168 source, boolean enabled) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        return alchemyRescueResult(source, AlchemyRescueNpcManager.setEnabled(source.method_9211(), enabled),
                "pnj alchimistesecours " + (enabled ? "activer" : "desactiver"));
    }

    /**
     * Sets the persistent visibility mode behind the staff check. The audit line logs the mode
     * after RescueVisibilityMode.normalize, so it uses the same form whichever literal produced
     * it.
     */
    private static int setAlchemyRescueVisibility(class_2168 source, String mode) {
        if (!CommandSupport.npcModuleEnabled(source) || !staffRescueMutation(source)) return 0;
        return alchemyRescueResult(source, AlchemyRescueNpcManager.setVisibilityMode(source.method_9211(), mode),
                "pnj secours alchimie visibilite " + RescueVisibilityMode.normalize(mode));
    }

    /**
     * Shared ending for alchemy results: the manager's message is used for both failure and
     * success, and the audit line is written only on success.
     */
    private static int alchemyRescueResult(class_2168 source, RescueNpcEngine.Result result, String audit) {
        if (!result.success()) {
            CommandSupport.reply(source, RpText.error(result.message()));
            return 0;
        }
        CommandSupport.reply(source, RpText.success(result.message()));
        CommandSupport.staffLog(source, audit);
        return 1;
    }

    /**
     * Staff-only "creer" for the guild service; the default name matches the one
     * createNpcWithoutName uses, and the module check happens inside createGuildRescueNpc.
     */
    private static int createGuildRescueHere(class_2168 source) {
        if (!staffRescueMutation(source)) return 0;
        return createGuildRescueNpc(source, "Réceptionneur de la Guilde d’Renrenix");
    }

    /**
     * Staff-only "creer" for the alchemy service with the same default name as
     * createNpcWithoutName.
     */
    private static int createAlchemyRescueHere(class_2168 source) {
        if (!staffRescueMutation(source)) return 0;
        return createAlchemyRescueNpc(source, "Alchimiste de secours");
    }

    /**
     * Moves the existing guild rescue NPC to the source's position. It needs an NPC to already
     * exist, and reuses createOrMove with that NPC's current name so the name is not reset.
     */
    private static int moveGuildRescueHere(class_2168 source) {
        if (!CommandSupport.npcModuleEnabled(source) || !staffRescueMutation(source)) return 0;
        NpcManager.Npc existing = GuildRescueNpcManager.resolve(source.method_9211());
        if (existing == null) {
            CommandSupport.reply(source, RpText.error("Aucun PNJ de secours de Guilde n'est configuré. Placez-le avec /pnj secours guilde creer."));
            return 0;
        }
        NpcManager.Npc moved = GuildRescueNpcManager.createOrMove(
                source.method_9225(), source.method_9222(), existing.name);
        if (moved == null) {
            CommandSupport.reply(source, RpText.error("Déplacement annulé : sauvegarde sûre impossible."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("PNJ de secours de Guilde déplacé : #" + moved.id + "."));
        CommandSupport.staffLog(source, "pnj secours guilde deplacer-ici");
        return 1;
    }

    /**
     * Alchemy move: the existing NPC is found through status().npcId() only when the service is
     * configured, and its current name is passed to createOrMove so the move keeps it.
     */
    private static int moveAlchemyRescueHere(class_2168 source) {
        if (!CommandSupport.npcModuleEnabled(source) || !staffRescueMutation(source)) return 0;
        RescueNpcEngine.Status status = AlchemyRescueNpcManager.status(source.method_9211());
        NpcManager.Npc existing = status.configured() ? NpcManager.get(source.method_9211(), status.npcId()) : null;
        if (existing == null) {
            CommandSupport.reply(source, RpText.error("Aucun PNJ Alchimiste de secours n'est configuré. Placez-le avec /pnj secours alchimie creer."));
            return 0;
        }
        return alchemyRescueResult(source, AlchemyRescueNpcManager.createOrMove(
                source.method_9225(), source.method_9222(), existing.name), "pnj secours alchimie deplacer-ici");
    }

    /**
     * One-screen summary of the four services. Taverns are counted as configured when their
     * rescueNpcId is above 0, so 2 such taverns out of 5 print "2/5 configurée(s)".
     */
    private static int listRescueServices(class_2168 source) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        GuildRescueNpcManager.StatusSnapshot guild = GuildRescueNpcManager.status(source.method_9211());
        RescueNpcEngine.Status alchemy = AlchemyRescueNpcManager.status(source.method_9211());
        ForgeRescueNpcManager.Status forge = ForgeRescueNpcManager.status(source.method_9211());
        List<TavernManager.Tavern> taverns = TavernManager.all(source.method_9211());
        long configuredTaverns = taverns.stream().filter(t -> t.rescueNpcId > 0).count();
        CommandSupport.reply(source, RpText.header("SERVICES DE SECOURS"));
        CommandSupport.reply(source, RpText.field("Guilde",
                rescueSummary(guild.configured(), guild.enabled(), guild.visible(), guild.npcId())));
        CommandSupport.reply(source, RpText.field("Alchimie",
                rescueSummary(alchemy.configured(), alchemy.enabled(), alchemy.visible(), alchemy.npcId())));
        CommandSupport.reply(source, RpText.field("Tavernes", configuredTaverns + "/" + taverns.size()
                + " configurée(s) - /pnj secours taverne"));
        CommandSupport.reply(source, RpText.field("Forge",
                rescueSummary(forge.configured(), forge.enabled(), forge.visible(), forge.npcId())));
        CommandSupport.reply(source, RpText.info("Gestion sûre : guilde, alchimie, taverne <référence> ou forge. Parcours guidé : /pnj secours aide"));
        return 1;
    }

    /**
     * Prints fixed help lines in a set order and always returns 1; it reads no state, so it works
     * even before any service is configured.
     */
    private static int rescueHelp(class_2168 source) {
        CommandSupport.reply(source, RpText.header("PLACER ET GÉRER LES PNJ DE SECOURS"));
        CommandSupport.reply(source, RpText.info("1 · Guilde : /pnj secours guilde creer, puis rayon <blocs> et delai <secondes>. Accueille et oriente le joueur lorsque les responsables humains manquent."));
        CommandSupport.reply(source, RpText.info("2 · Alchimie : /pnj secours alchimie creer, puis /pnj commerce addvente <id> <monnaie> <prix> <quantité> <nom> avec l'objet tenu. Potions essentielles et flacons autorisés ; aucun rachat ni objet avancé."));
        CommandSupport.reply(source, RpText.info("3 · Taverne : /pnj secours taverne <référence> creer. La taverne et ses chambres doivent déjà être configurées ; le secours utilise leurs vrais tarifs."));
        CommandSupport.reply(source, RpText.info("4 · Forge : /pnj secours forge creer <station>, près d'une forge commune. /forgeron secours offre <recette> <equipement_debutant|reparation_simple> définit les ouvrages autorisés."));
        CommandSupport.reply(source, RpText.info("La commande creer place le PNJ ici sans exiger un PNJ préexistant. Si un secours existe déjà, utilisez deplacer-ici. Le mot métier désigne ici le secours de Guilde ; pour un autre service, remplacez-le par alchimie, forge ou taverne."));
        CommandSupport.reply(source, RpText.info("Vérification immédiate : /pnj secours guilde forcerapparition, puis /pnj secours guilde statut. Après le contrôle, /pnj secours guilde automatique rend la priorité aux responsables présents."));
        CommandSupport.reply(source, RpText.info("Après placement : statut, deplacer-ici, rayon, delai ; activer/desactiver ; forcerapparition/forcercacher/automatique. Taverne : indiquer sa référence ; Forge : indiquer sa station au déplacement."));
        CommandSupport.reply(source, RpText.info("Le mode automatique donne priorité au métier humain présent. Le statut explique le responsable détecté, le délai et les sessions. Le mode forcé sert au contrôle staff ; repassez en automatique ensuite."));
        CommandSupport.reply(source, RpText.info("Un artisan commerçant distinct se configure avec /forgeron pnj aide. Ses réparations payantes ne remplacent ni les recettes ni les sessions du secours Forge. Voix facultatives : /pnj voix aide."));
        CommandSupport.reply(source, RpText.info("Ateliers permanents de tenue et d'armes : /pnj atelier creer <archer|alchimiste|mage|chaman> [nom]. Leurs offres de premier équipement et prix se règlent avec /jobadmin."));
        return 1;
    }

    /**
     * Builds the one-line service summary from three flags and a raw id, for example configured,
     * disabled and visible with id 12 give "PNJ #12 - désactivé - visible". The raw "#id" is used
     * here, not managementLabel.
     */
    private static String rescueSummary(boolean configured, boolean enabled, boolean visible, int npcId) {
        return (configured ? "PNJ #" + npcId : "non configuré")
                + " - " + (enabled ? "actif" : "désactivé")
                + " - " + (visible ? "visible" : "caché");
    }

    /**
     * Lists every tavern's rescue state. A tavern whose status comes back null is skipped, but it
     * still counts in the header total taken from the full list.
     */
    private static int listTavernRescueServices(class_2168 source) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        List<TavernManager.Tavern> taverns = TavernManager.all(source.method_9211());
        CommandSupport.reply(source, RpText.header("SECOURS DES TAVERNES - " + taverns.size()));
        for (TavernManager.Tavern tavern : taverns) {
            TavernRescueNpcManager.Status status =
                    TavernRescueNpcManager.status(source.method_9211(), tavern.reference);
            if (status != null) {
                CommandSupport.reply(source, RpText.info(tavern.reference + " - "
                        + rescueSummary(status.configured(), status.enabled(), status.visible(), tavern.rescueNpcId)));
            }
        }
        if (taverns.isEmpty()) {
            CommandSupport.reply(source, RpText.info("Aucune taverne configurée."));
        }
        return 1;
    }

    /**
     * Detailed status for one tavern reference. Both the tavern record and the rescue status must
     * exist; radius and delay are read from the tavern record, while the rest comes from the
     * status.
     */
    private static int showTavernRescueStatus(class_2168 source, String reference) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        TavernManager.Tavern tavern = TavernManager.byReference(source.method_9211(), reference);
        TavernRescueNpcManager.Status status = TavernRescueNpcManager.status(source.method_9211(), reference);
        if (tavern == null || status == null) {
            CommandSupport.reply(source, RpText.error("Taverne inconnue."));
            return 0;
        }
        CommandSupport.reply(source, RpText.header("AUBERGISTE DE SECOURS - " + tavern.reference));
        CommandSupport.reply(source, RpText.field("Configuration", status.configured()
                ? "PNJ #" + tavern.rescueNpcId : "absente - utilisez deplacer-ici"));
        CommandSupport.reply(source, RpText.field("État", (status.enabled() ? "actif" : "désactivé")
                + " - " + (status.visible() ? "visible" : "caché")));
        CommandSupport.reply(source, RpText.field("Mode persistant", status.visibilityMode()));
        CommandSupport.reply(source, RpText.field("Tavernier humain", status.humanManagerPresent() ? "présent" : "absent"));
        CommandSupport.reply(source, RpText.field("Réglages", "rayon " + tavern.radius
                + " blocs - délai " + tavern.delaySeconds + " s"));
        CommandSupport.reply(source, RpText.field("Sessions", status.activeSessions()
                + " - nouvelles " + (status.acceptsNewSessions() ? "acceptées" : "refusées")));
        if (status.configured()) {
            NpcManager.Npc npc = NpcManager.get(source.method_9211(), tavern.rescueNpcId);
            if (npc != null) {
                NpcManager.RuntimeStatus runtime = NpcManager.runtimeStatus(source.method_9211(), npc);
                CommandSupport.reply(source, RpText.field("Identité entité",
                        npc.entityUuid == null || npc.entityUuid.isBlank() ? "absente" : npc.entityUuid));
                CommandSupport.reply(source, RpText.field("Runtime", runtime.state()));
            }
        }
        return 1;
    }

    /**
     * Creates or moves a tavern rescue NPC to the calling player. The player lookup can throw
     * CommandSyntaxException, which this method declares and leaves for Brigadier to report; the
     * world and position given to the manager both come from that player.
     */
    private static int moveTavernRescueHere(class_2168 source, String reference)
            throws CommandSyntaxException {
        if (!CommandSupport.npcModuleEnabled(source) || !staffRescueMutation(source)) return 0;
        class_3222 player = source.method_9207();
        TavernRescueNpcManager.Result result = TavernRescueNpcManager.createOrMoveResult(
                player.method_51469(), reference, player.method_19538());
        if (!result.success()) {
            CommandSupport.reply(source, RpText.error(result.message()));
            return 0;
        }
        CommandSupport.reply(source, RpText.success(result.message()));
        CommandSupport.staffLog(source, "pnj secours taverne " + reference + " deplacer-ici");
        return 1;
    }

    /**
     * setRescueSettings takes all three settings at once, so the current radius and delay are read
     * back from the tavern and passed unchanged, and only the enabled flag changes.
     */
    private static int setTavernRescueEnabled(class_2168 source, String reference, boolean enabled) {
        if (!CommandSupport.npcModuleEnabled(source) || !staffRescueMutation(source)) return 0;
        TavernManager.Tavern tavern = TavernManager.byReference(source.method_9211(), reference);
        if (tavern == null) {
            CommandSupport.reply(source, RpText.error("Taverne inconnue."));
            return 0;
        }
        return tavernRescueResult(source, TavernManager.setRescueSettings(source.method_9211(),
                reference, enabled, tavern.radius, tavern.delaySeconds),
                "pnj secours taverne " + reference + " " + (enabled ? "activer" : "desactiver"));
    }

    /**
     * Sets the persistent visibility mode of one tavern rescue; the audit line logs the mode after
     * RescueVisibilityMode.normalize.
     */
    private static int setTavernRescueVisibility(class_2168 source, String reference, String mode) {
        if (!CommandSupport.npcModuleEnabled(source) || !staffRescueMutation(source)) return 0;
        TavernRescueNpcManager.Result result =
                TavernRescueNpcManager.setVisibilityMode(source.method_9211(), reference, mode);
        if (!result.success()) {
            CommandSupport.reply(source, RpText.error(result.message()));
            return 0;
        }
        CommandSupport.reply(source, RpText.success(result.message()));
        CommandSupport.staffLog(source, "pnj secours taverne " + reference + " visibilite "
                + RescueVisibilityMode.normalize(mode));
        return 1;
    }

    /**
     * Changes only the radius: the current enabled flag and delay are passed back as they are.
     */
    private static int setTavernRescueRadius(class_2168 source, String reference, int radius) {
        if (!CommandSupport.npcModuleEnabled(source) || !staffRescueMutation(source)) return 0;
        TavernManager.Tavern tavern = TavernManager.byReference(source.method_9211(), reference);
        if (tavern == null) {
            CommandSupport.reply(source, RpText.error("Taverne inconnue."));
            return 0;
        }
        return tavernRescueResult(source, TavernManager.setRescueSettings(source.method_9211(),
                reference, tavern.rescueEnabled, radius, tavern.delaySeconds),
                "pnj secours taverne " + reference + " rayon " + radius);
    }

    /**
     * Changes only the delay: the current enabled flag and radius are passed back as they are.
     */
    private static int setTavernRescueDelay(class_2168 source, String reference, int seconds) {
        if (!CommandSupport.npcModuleEnabled(source) || !staffRescueMutation(source)) return 0;
        TavernManager.Tavern tavern = TavernManager.byReference(source.method_9211(), reference);
        if (tavern == null) {
            CommandSupport.reply(source, RpText.error("Taverne inconnue."));
            return 0;
        }
        return tavernRescueResult(source, TavernManager.setRescueSettings(source.method_9211(),
                reference, tavern.rescueEnabled, tavern.radius, seconds),
                "pnj secours taverne " + reference + " delai " + seconds);
    }

    /**
     * Same reply-and-audit pattern as alchemyRescueResult, written for TavernManager.Result.
     */
    private static int tavernRescueResult(class_2168 source, TavernManager.Result result, String audit) {
        if (!result.success()) {
            CommandSupport.reply(source, RpText.error(result.message()));
            return 0;
        }
        CommandSupport.reply(source, RpText.success(result.message()));
        CommandSupport.staffLog(source, audit);
        return 1;
    }

    /**
     * Prints the forge rescue state. The configuration line includes the linked station when
     * configured; otherwise it points to "deplacer-ici <station>".
     */
    private static int showForgeRescueStatus(class_2168 source) {
        if (!CommandSupport.npcModuleEnabled(source)) return 0;
        ForgeRescueNpcManager.Status status = ForgeRescueNpcManager.status(source.method_9211());
        CommandSupport.reply(source, RpText.header("FORGERON DE SECOURS"));
        CommandSupport.reply(source, RpText.field("Configuration", status.configured()
                ? "PNJ " + NpcManager.managementLabel(source.method_9211(), status.npcId())
                + " - station " + status.stationId()
                : "incomplète - utilisez deplacer-ici <station>"));
        CommandSupport.reply(source, RpText.field("État", (status.enabled() ? "actif" : "désactivé")
                + " - " + (status.visible() ? "visible" : "caché")));
        CommandSupport.reply(source, RpText.field("Mode persistant", status.visibilityMode()));
        CommandSupport.reply(source, RpText.field("Forgeron humain", status.humanBlacksmithPresent() ? "présent" : "absent"));
        CommandSupport.reply(source, RpText.field("Réglages", "rayon " + status.radius()
                + " blocs - délai " + status.delaySeconds() + " s"));
        CommandSupport.reply(source, RpText.info("Catalogue et expiration avancés : /forgeron secours."));
        // Uses npcId > 0 instead of configured(), so the entity and runtime lines still appear
        // when an NPC exists but the configuration is incomplete, for example without a station.
        if (status.npcId() > 0) {
            NpcManager.Npc npc = NpcManager.get(source.method_9211(), status.npcId());
            if (npc != null) {
                NpcManager.RuntimeStatus runtime = NpcManager.runtimeStatus(source.method_9211(), npc);
                CommandSupport.reply(source, RpText.field("Identité entité",
                        npc.entityUuid == null || npc.entityUuid.isBlank() ? "absente" : npc.entityUuid));
                CommandSupport.reply(source, RpText.field("Runtime", runtime.state()));
            }
        }
        return 1;
    }

    /**
     * Staff-only create-or-move to the calling player next to a station. The player lookup can
     * throw, which is left for Brigadier to report.
     */
    private static int moveForgeRescueHere(class_2168 source, String station)
            throws CommandSyntaxException {
        if (!CommandSupport.npcModuleEnabled(source) || !staffRescueMutation(source)) return 0;
        return forgeRescueResult(source, ForgeRescueNpcManager.createOrMove(source.method_9207(), station),
                "pnj secours forge deplacer-ici " + station);
    }

    /**
     * Relinks the station without moving the NPC; the manager's result decides the reply.
     */
    private static int linkForgeRescueStation(class_2168 source, String station) {
        if (!CommandSupport.npcModuleEnabled(source) || !staffRescueMutation(source)) return 0;
        return forgeRescueResult(source, ForgeRescueNpcManager.linkStation(source.method_9211(), station),
                "pnj secours forge station " + station);
    }

    private static int setForgeRescueEnabled(class_2168 source, boolean enabled) {
        if (!CommandSupport.npcModuleEnabled(source) || !staffRescueMutation(source)) return 0;
        return forgeRescueResult(source, ForgeRescueNpcManager.setEnabled(source.method_9211(), enabled),
                "pnj secours forge " + (enabled ? "activer" : "desactiver"));
    }

    private static int setForgeRescueVisibility(class_2168 source, String mode) {
        if (!CommandSupport.npcModuleEnabled(source) || !staffRescueMutation(source)) return 0;
        return forgeRescueResult(source, ForgeRescueNpcManager.setVisibilityMode(source.method_9211(), mode),
                "pnj secours forge visibilite " + RescueVisibilityMode.normalize(mode));
    }

    private static int setForgeRescueRadius(class_2168 source, int radius) {
        if (!CommandSupport.npcModuleEnabled(source) || !staffRescueMutation(source)) return 0;
        return forgeRescueResult(source, ForgeRescueNpcManager.setRadius(source.method_9211(), radius),
                "pnj secours forge rayon " + radius);
    }

    private static int setForgeRescueDelay(class_2168 source, int seconds) {
        if (!CommandSupport.npcModuleEnabled(source) || !staffRescueMutation(source)) return 0;
        return forgeRescueResult(source, ForgeRescueNpcManager.setDelaySeconds(source.method_9211(), seconds),
                "pnj secours forge delai " + seconds);
    }

    /**
     * Same reply-and-audit pattern as the alchemy and tavern helpers, written for
     * ForgeRescueNpcManager.Result.
     */
    private static int forgeRescueResult(class_2168 source, ForgeRescueNpcManager.Result result, String audit) {
        if (!result.success()) {
            CommandSupport.reply(source, RpText.error(result.message()));
            return 0;
        }
        CommandSupport.reply(source, RpText.success(result.message()));
        CommandSupport.staffLog(source, audit);
        return 1;
    }

    /**
     * Staff check used by the rescue mutations. It replies with the refusal itself, so callers
     * only need to return 0 when it returns false.
     */
    private static boolean staffRescueMutation(class_2168 source) {
        if (RenrenixPermissions.isStaff(source)) return true;
        CommandSupport.reply(source, RpText.error("Cette modification d'un service de secours est réservée au staff."));
        return false;
    }

    /**
     * Builds the multi-line NPC block used by the list and by info. Fields are joined with literal
     * "\n" text parts. Missing skin or dialogue show as "Non définie" and "Automatique". The
     * state, rendering, visibility, loading and diagnostic lines come from one
     * NpcManager.runtimeStatus call.
     */
    private static class_5250 formatNpc(class_2168 source, NpcManager.Npc npc) {
        String skin = npc.skin == null || npc.skin.isBlank() ? "Non définie" : npc.skin;
        String dialogue = npc.dialogue == null || npc.dialogue.isBlank() ? "Automatique" : npc.dialogue;
        NpcManager.RuntimeStatus runtime = NpcManager.runtimeStatus(source.method_9211(), npc);
        return RpText.info(NpcManager.managementLabel(source.method_9211(), npc.id) + " " + npc.name)
                .method_10852(class_2561.method_43470("\n")).method_10852(RpText.field("Type", npc.role + " / " + npc.job))
                .method_10852(class_2561.method_43470("\n")).method_10852(RpText.field("Dimension", npc.world))
                .method_10852(class_2561.method_43470("\n")).method_10852(RpText.field("Position", String.format(Locale.ROOT, "%.1f %.1f %.1f", npc.x, npc.y, npc.z)))
                .method_10852(class_2561.method_43470("\n")).method_10852(RpText.field("État", runtime.state()))
                .method_10852(class_2561.method_43470("\n")).method_10852(RpText.field("Rendu", runtime.rendering()))
                .method_10852(class_2561.method_43470("\n")).method_10852(RpText.field("Visible", runtime.visible()))
                .method_10852(class_2561.method_43470("\n")).method_10852(RpText.field("Chargement", "chunk="
                        + (runtime.chunkLoaded() ? "oui" : "non") + ", entité="
                        + (runtime.entityLoaded() ? "oui" : "non")))
                .method_10852(class_2561.method_43470("\n")).method_10852(RpText.field("Diagnostic", runtime.diagnostic(npc.id)))
                .method_10852(class_2561.method_43470("\n")).method_10852(RpText.field("Skin", skin))
                .method_10852(class_2561.method_43470("\n")).method_10852(RpText.field("Dialogue", dialogue));
    }
}
