/*
 * Registers the roleplay justice commands on a Brigadier dispatcher and implements their handlers:
 * wanted notices, bounties, fines, trial, sentence, capture and confiscation acts, criminal record
 * views and extracts, and prison cell zones with jailing and release. Most action handlers follow
 * the same path: check the justice setting, resolve the target from a numeric code with
 * CommandSupport.findOnlineByCode, trim and validate free text, update the record through
 * JusticeManager, hand out a sealed and signed RpDocumentItem, reply to the caller, notify the
 * target and write a staff log line. Refusals return 0, actions return 1 and listings return a
 * count. The class keeps no mutable state of its own; records and jail zones are read and written
 * only through JusticeManager.
 */
package fr.renrenix.rp.commands.justice;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.renrenix.rp.commands.support.CommandSuggestions;
import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.JusticeManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.documents.DocumentProvenance;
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
import net.minecraft.class_2262;
import net.minecraft.class_2338;
import net.minecraft.class_3222;

public final class JusticeCommands {
    /**
     * Shared by the tab completion for /justice document and by the type check in justiceDocument,
     * so a type added here is both suggested and accepted. "casier" is listed, but justiceDocument
     * routes it away before giveJusticeDocument, whose switch has no case for it.
     */
    private static final List<String> JUSTICE_DOCUMENT_TYPES = List.of("casier", "proces", "peine", "capture", "confiscation");

    /**
     * Suggests the fixed document type words from JUSTICE_DOCUMENT_TYPES regardless of what was
     * typed earlier on the command line.
     */
    private static final SuggestionProvider<class_2168> JUSTICE_DOCUMENT_SUGGESTIONS = (context, builder) ->
        class_2172.method_9265(JUSTICE_DOCUMENT_TYPES, builder);

    /**
     * Suggests the prison names JusticeManager currently knows, so the list follows prisons
     * created with /setprison and removed with /delprison without re-registering commands.
     */
    private static final SuggestionProvider<class_2168> PRISON_SUGGESTIONS = (context, builder) ->
        class_2172.method_9265(JusticeManager.listPrisonNames(context.getSource().method_9211()), builder);

    /**
     * Cell names depend on the prison typed earlier, so the "prison" argument is read from the
     * context. Brigadier throws IllegalArgumentException when that argument is not yet in the
     * context; in that case no cells are offered instead of the completion failing.
     */
    private static final SuggestionProvider<class_2168> CELL_SUGGESTIONS = (context, builder) -> {
        try {
            return class_2172.method_9265(JusticeManager.listCells(context.getSource().method_9211(), StringArgumentType.getString(context, "prison")), builder);
        } catch (IllegalArgumentException exception) {
            return builder.buildFuture();
        }
    };

    private JusticeCommands() {
    }

    /**
     * Only public entry point; it must be called once with the server's command dispatcher so that
     * every justice command below is registered.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        registerJustice(dispatcher);
    }

    /**
     * Builds every command tree. Codes are always limited to 1..9999 and formatted later with
     * %04d, so code 42 appears as "0042" in messages and documents. Staff checks sit on the root
     * of each staff command, except /wanted, whose bare and list forms are open and whose add and
     * remove branches require staff; /bounty as a whole requires an administrator.
     */
    private static void registerJustice(CommandDispatcher<class_2168> dispatcher) {
        // /wanted and /wanted list both show page 1. Under "code", add has two branches: one with
        // an explicit coin word before the amount, and one where the amount follows directly and
        // the coin type is fixed to "or". The bounty amount may be 0, so a notice can exist
        // without a reward.
        dispatcher.register(class_2170.method_9247("wanted")
            .executes(context -> listWanted(context.getSource()))
            .then(class_2170.method_9247("list")
                .executes(context -> listWanted(context.getSource()))
                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                    .executes(context -> listWanted(context.getSource(), IntegerArgumentType.getInteger(context, "page")))))
            .then(class_2170.method_9247("add")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                    .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                    .then(class_2170.method_9244("piece", StringArgumentType.word())
                        .suggests(CommandSuggestions.COIN_TYPE_SUGGESTIONS)
                        .then(class_2170.method_9244("montant", IntegerArgumentType.integer(0, 999999))
                            .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                                .executes(context -> addWanted(
                                    context.getSource(),
                                    IntegerArgumentType.getInteger(context, "code"),
                                    StringArgumentType.getString(context, "piece"),
                                    IntegerArgumentType.getInteger(context, "montant"),
                                    StringArgumentType.getString(context, "raison")
                                )))))
                    .then(class_2170.method_9244("montant", IntegerArgumentType.integer(0, 999999))
                        .then(class_2170.method_9244("raison", StringArgumentType.greedyString())
                            .executes(context -> addWanted(
                                context.getSource(),
                                IntegerArgumentType.getInteger(context, "code"),
                                "or",
                                IntegerArgumentType.getInteger(context, "montant"),
                                StringArgumentType.getString(context, "raison")
                            ))))))
            .then(class_2170.method_9247("remove")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                    .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                    .executes(context -> removeWanted(
                        context.getSource(),
                        IntegerArgumentType.getInteger(context, "code")
                    )))));

        // set without a coin word uses "or"; clear reuses setBounty with amount 0 and "or" instead
        // of a separate removal path. pay names the wanted code first and the beneficiary code
        // second; payBounty rejects the two being equal.
        dispatcher.register(class_2170.method_9247("bounty")
            .requires(RenrenixPermissions::isAdministrator)
            .then(class_2170.method_9247("set")
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                    .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                    .then(class_2170.method_9244("montant", IntegerArgumentType.integer(0, 999999))
                        .executes(context -> setBounty(
                            context.getSource(),
                            IntegerArgumentType.getInteger(context, "code"),
                            "or",
                            IntegerArgumentType.getInteger(context, "montant")
                        )))
                    .then(class_2170.method_9244("piece", StringArgumentType.word())
                        .suggests(CommandSuggestions.COIN_TYPE_SUGGESTIONS)
                        .then(class_2170.method_9244("montant", IntegerArgumentType.integer(0, 999999))
                            .executes(context -> setBounty(
                                context.getSource(),
                                IntegerArgumentType.getInteger(context, "code"),
                                StringArgumentType.getString(context, "piece"),
                                IntegerArgumentType.getInteger(context, "montant")
                            ))))))
            .then(class_2170.method_9247("clear")
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                    .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                    .executes(context -> setBounty(
                        context.getSource(),
                        IntegerArgumentType.getInteger(context, "code"),
                        "or",
                        0
                    ))))
            .then(class_2170.method_9247("pay")
                .then(class_2170.method_9244("code_recherche", IntegerArgumentType.integer(1, 9999))
                    .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                    .then(class_2170.method_9244("code_beneficiaire", IntegerArgumentType.integer(1, 9999))
                        .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                        .executes(context -> payBounty(
                            context.getSource(),
                            IntegerArgumentType.getInteger(context, "code_recherche"),
                            IntegerArgumentType.getInteger(context, "code_beneficiaire")
                        ))))));

        // The same fine tree is registered under two command names so that both spellings reach
        // identical handlers.
        registerFineCommand(dispatcher, "amende");
        registerFineCommand(dispatcher, "fine");

        // Each act subcommand takes a code and a greedy text argument, so the text may contain
        // spaces and must come last. liberer lifts a capture signal here; releasing from a cell is
        // /prison liberer or /libererprison. document issues a paper of the chosen type for an
        // existing record without recording a new act.
        dispatcher.register(class_2170.method_9247("justice")
            .requires(RenrenixPermissions::isStaff)
            .then(class_2170.method_9247("proces")
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                    .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                    .then(class_2170.method_9244("accusation", StringArgumentType.greedyString())
                        .executes(context -> justiceTrial(
                            context.getSource(),
                            IntegerArgumentType.getInteger(context, "code"),
                            StringArgumentType.getString(context, "accusation")
                        )))))
            .then(class_2170.method_9247("peine")
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                    .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                    .then(class_2170.method_9244("peine", StringArgumentType.greedyString())
                        .executes(context -> justiceSentence(
                            context.getSource(),
                            IntegerArgumentType.getInteger(context, "code"),
                            StringArgumentType.getString(context, "peine")
                        )))))
            .then(class_2170.method_9247("capture")
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                    .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                    .then(class_2170.method_9244("lieu", StringArgumentType.greedyString())
                        .executes(context -> justiceCapture(
                            context.getSource(),
                            IntegerArgumentType.getInteger(context, "code"),
                            StringArgumentType.getString(context, "lieu")
                        )))))
            .then(class_2170.method_9247("liberer")
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                    .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                    .executes(context -> justiceRelease(
                        context.getSource(),
                        IntegerArgumentType.getInteger(context, "code")
                    ))))
            .then(class_2170.method_9247("confiscation")
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                    .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                    .then(class_2170.method_9244("objet", StringArgumentType.greedyString())
                        .executes(context -> justiceConfiscation(
                            context.getSource(),
                            IntegerArgumentType.getInteger(context, "code"),
                            StringArgumentType.getString(context, "objet")
                        )))))
            .then(class_2170.method_9247("document")
                .then(class_2170.method_9244("type", StringArgumentType.word())
                    .suggests(JUSTICE_DOCUMENT_SUGGESTIONS)
                    .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                        .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                        .executes(context -> justiceDocument(
                            context.getSource(),
                            StringArgumentType.getString(context, "type"),
                            IntegerArgumentType.getInteger(context, "code")
                        ))))));

        // Plain /casier shows only the summary, history adds the last ten entries, and document
        // issues an extract as an item; all three share showCriminalRecord's lookup by code.
        dispatcher.register(class_2170.method_9247("casier")
            .requires(RenrenixPermissions::isStaff)
            .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                .executes(context -> showCriminalRecord(
                    context.getSource(),
                    IntegerArgumentType.getInteger(context, "code"),
                    false
                )))
            .then(class_2170.method_9247("history")
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                    .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                    .executes(context -> showCriminalRecord(
                        context.getSource(),
                        IntegerArgumentType.getInteger(context, "code"),
                        true
                    ))))
            .then(class_2170.method_9247("document")
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                    .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                    .executes(context -> createCriminalRecordDocument(
                        context.getSource(),
                        IntegerArgumentType.getInteger(context, "code")
                    )))));

        // A cell is stored as the zone between two block positions typed as "debut" and "fin",
        // under a prison name and a cell name, both single words.
        dispatcher.register(class_2170.method_9247("setprison")
            .requires(RenrenixPermissions::isStaff)
            .then(class_2170.method_9244("prison", StringArgumentType.word())
                .then(class_2170.method_9244("cellule", StringArgumentType.word())
                    .then(class_2170.method_9244("debut", class_2262.method_9698())
                        .then(class_2170.method_9244("fin", class_2262.method_9698())
                            .executes(context -> {
                                // The positions are read with class_2262.method_48299 and passed
                                // to JusticeManager.addJail together with the value from
                                // context.getSource().method_9225().
                                class_2338 start = class_2262.method_48299(context, "debut");
                                class_2338 end = class_2262.method_48299(context, "fin");
                                String prison = StringArgumentType.getString(context, "prison");
                                String cellule = StringArgumentType.getString(context, "cellule");
                                // The JailZone returned by addJail supplies the formatted reply
                                // and the names written to the staff log, rather than the raw
                                // arguments.
                                JusticeManager.JailZone jail = JusticeManager.addJail(
                                    context.getSource().method_9225(),
                                    prison,
                                    cellule,
                                    start,
                                    end
                                );
                                CommandSupport.reply(context.getSource(), RpText.success("Cellule créée : " + jail.format()));
                                CommandSupport.staffLog(context.getSource(), "setprison " + jail.prisonName + " " + jail.cellName);
                                // The command result is the new zone's id rather than 1, so
                                // anything reading the command's return value receives that id.
                                return jail.id;
                            }))))));

        // Same listing as /prison list; both reach listJails with page 1 when no page is given.
        dispatcher.register(class_2170.method_9247("prisonlist")
            .requires(RenrenixPermissions::isStaff)
            .executes(context -> listJails(context.getSource()))
            .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                .executes(context -> listJails(context.getSource(), IntegerArgumentType.getInteger(context, "page")))));

        // Deletion only runs when the literal "confirmer" follows the prison name; without it the
        // branch has no executes, so typing just the name does not delete anything.
        dispatcher.register(class_2170.method_9247("delprison")
            .requires(RenrenixPermissions::isStaff)
            .then(class_2170.method_9244("prison", StringArgumentType.word())
                .suggests(PRISON_SUGGESTIONS)
                .then(class_2170.method_9247("confirmer")
                    .executes(context -> {
                        String prison = StringArgumentType.getString(context, "prison");
                        // removePrison returns false when no prison of that name exists, which
                        // yields the error reply and result 0 without a staff log entry.
                        if (!JusticeManager.removePrison(context.getSource().method_9211(), prison)) {
                            CommandSupport.reply(context.getSource(), RpText.error("Prison introuvable."));
                            return 0;
                        }
                        CommandSupport.reply(context.getSource(), RpText.success("Prison supprimée : " + prison + "."));
                        CommandSupport.staffLog(context.getSource(), "delprison " + prison);
                        return 1;
                    }))));

        // Like /delprison, removal of a single cell needs the trailing "confirmer"; the cell
        // suggestions are filtered by the prison typed before them.
        dispatcher.register(class_2170.method_9247("delcellule")
            .requires(RenrenixPermissions::isStaff)
            .then(class_2170.method_9244("prison", StringArgumentType.word())
                .suggests(PRISON_SUGGESTIONS)
                .then(class_2170.method_9244("cellule", StringArgumentType.word())
                    .suggests(CELL_SUGGESTIONS)
                    .then(class_2170.method_9247("confirmer")
                        .executes(context -> {
                            // removeCell returns false when the prison or cell is unknown; only a
                            // successful removal is logged.
                            String prison = StringArgumentType.getString(context, "prison");
                            String cellule = StringArgumentType.getString(context, "cellule");
                            if (!JusticeManager.removeCell(context.getSource().method_9211(), prison, cellule)) {
                                CommandSupport.reply(context.getSource(), RpText.error("Cellule introuvable."));
                                return 0;
                            }
                            CommandSupport.reply(context.getSource(), RpText.success("Cellule supprimée : " + prison + ", cellule " + cellule + "."));
                            CommandSupport.staffLog(context.getSource(), "delcellule " + prison + " " + cellule);
                            return 1;
                        })))));

        // The literal branches list and liberer come before the code branch. /prison <code>
        // <prison> <cell> <minutes> jails for 1 to 10080 minutes; the prison and cell names are
        // checked by JusticeManager.jail, not by the parser.
        dispatcher.register(class_2170.method_9247("prison")
            .requires(RenrenixPermissions::isStaff)
            .then(class_2170.method_9247("list")
                .executes(context -> listJails(context.getSource()))
                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                    .executes(context -> listJails(context.getSource(), IntegerArgumentType.getInteger(context, "page")))))
            .then(class_2170.method_9247("liberer")
                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                    .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                    .executes(context -> releaseJailedPlayer(
                        context.getSource(),
                        IntegerArgumentType.getInteger(context, "code")
                    ))))
            .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                .then(class_2170.method_9244("prison", StringArgumentType.word())
                    .suggests(PRISON_SUGGESTIONS)
                    .then(class_2170.method_9244("cellule", StringArgumentType.word())
                        .suggests(CELL_SUGGESTIONS)
                        .then(class_2170.method_9244("minutes", IntegerArgumentType.integer(1, 10080))
                            .executes(context -> jailPlayer(
                                context.getSource(),
                                IntegerArgumentType.getInteger(context, "code"),
                                StringArgumentType.getString(context, "prison"),
                                StringArgumentType.getString(context, "cellule"),
                                IntegerArgumentType.getInteger(context, "minutes")
                            )))))));

        // Alias of /prison liberer; both call releaseJailedPlayer.
        dispatcher.register(class_2170.method_9247("libererprison")
            .requires(RenrenixPermissions::isStaff)
            .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                .executes(context -> releaseJailedPlayer(
                    context.getSource(),
                    IntegerArgumentType.getInteger(context, "code")
                ))));
    }

    /**
     * Called once per command name. The amount-only branch passes a raw value with no coin type,
     * while the coin branch converts a count of coins into a value in finePlayer. Both amounts
     * start at 1, unlike wanted and bounty amounts, which may be 0.
     */
    private static void registerFineCommand(CommandDispatcher<class_2168> dispatcher, String command) {
        dispatcher.register(class_2170.method_9247(command)
            .requires(RenrenixPermissions::isStaff)
            .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                .then(class_2170.method_9244("montant", IntegerArgumentType.integer(1, 999999))
                    .executes(context -> finePlayer(
                        context.getSource(),
                        IntegerArgumentType.getInteger(context, "code"),
                        IntegerArgumentType.getInteger(context, "montant")
                    )))
                .then(class_2170.method_9244("piece", StringArgumentType.word())
                    .suggests(CommandSuggestions.COIN_TYPE_SUGGESTIONS)
                    .then(class_2170.method_9244("pieces", IntegerArgumentType.integer(1, 999999))
                        .executes(context -> finePlayer(
                            context.getSource(),
                            IntegerArgumentType.getInteger(context, "code"),
                            StringArgumentType.getString(context, "piece"),
                            IntegerArgumentType.getInteger(context, "pieces")
                        ))))));
    }

    /**
     * Opens a trial act. Steps run in order and stop at the first refusal, so a disabled module,
     * an offline code or bad text leave the record untouched and return 0.
     */
    private static int justiceTrial(class_2168 source, int code, String accusation) {
        if (!justiceModuleEnabled(source)) {
            return 0;
        }
        class_3222 target = CommandSupport.findOnlineByCode(source, code);
        if (target == null) {
            return 0;
        }
        // The accusation is trimmed to at most 160 characters and then checked by isCleanText
        // against the same 160 limit; only the cleaned text is stored, shown to the target and
        // logged.
        String cleanAccusation = RpValidation.trim(accusation, 160);
        if (!RpValidation.isCleanText(cleanAccusation, 160)) {
            CommandSupport.reply(source, RpText.error("Accusation invalide ou trop longue."));
            return 0;
        }
        // The record is updated before the document is built because the "proces" document reads
        // lastTrial and the trials count from the returned record.
        JusticeManager.CriminalRecord record = JusticeManager.trial(target, CommandSupport.actor(source), cleanAccusation);
        // The result of giveJusticeDocument is ignored: when the caller is not a player or
        // documents are off, the trial is still recorded and the command still returns 1.
        giveJusticeDocument(source, record, "proces");
        CommandSupport.reply(source, RpText.success("Procès ouvert pour le code " + String.format("%04d", code) + "."));
        target.method_7353(RpText.info("Un procès a été ouvert à votre encontre : " + cleanAccusation), false);
        CommandSupport.staffLog(source, "justice proces " + code + " " + cleanAccusation);
        return 1;
    }

    /**
     * Same sequence as justiceTrial with a 160 character limit; the "peine" document reads the
     * sentence field the call to JusticeManager.sentence has just set.
     */
    private static int justiceSentence(class_2168 source, int code, String sentence) {
        if (!justiceModuleEnabled(source)) {
            return 0;
        }
        class_3222 target = CommandSupport.findOnlineByCode(source, code);
        if (target == null) {
            return 0;
        }
        String cleanSentence = RpValidation.trim(sentence, 160);
        if (!RpValidation.isCleanText(cleanSentence, 160)) {
            CommandSupport.reply(source, RpText.error("Peine invalide ou trop longue."));
            return 0;
        }
        JusticeManager.CriminalRecord record = JusticeManager.sentence(target, CommandSupport.actor(source), cleanSentence);
        giveJusticeDocument(source, record, "peine");
        CommandSupport.reply(source, RpText.success("Peine prononcée pour le code " + String.format("%04d", code) + "."));
        target.method_7353(RpText.error("Peine prononcée : " + cleanSentence), false);
        CommandSupport.staffLog(source, "justice peine " + code + " " + cleanSentence);
        return 1;
    }

    /**
     * The location text is limited to 96 characters. The record must be updated first because the
     * "capture" document chooses its title and type from record.captured.
     */
    private static int justiceCapture(class_2168 source, int code, String location) {
        if (!justiceModuleEnabled(source)) {
            return 0;
        }
        class_3222 target = CommandSupport.findOnlineByCode(source, code);
        if (target == null) {
            return 0;
        }
        String cleanLocation = RpValidation.trim(location, 96);
        if (!RpValidation.isCleanText(cleanLocation, 96)) {
            CommandSupport.reply(source, RpText.error("Lieu invalide ou trop long."));
            return 0;
        }
        JusticeManager.CriminalRecord record = JusticeManager.capture(target, CommandSupport.actor(source), cleanLocation);
        giveJusticeDocument(source, record, "capture");
        CommandSupport.reply(source, RpText.success("Capture signalée pour le code " + String.format("%04d", code) + "."));
        target.method_7353(RpText.error("Votre capture a été signalée à la Guilde d'Renrenix."), false);
        CommandSupport.staffLog(source, "justice capture " + code + " " + cleanLocation);
        return 1;
    }

    /**
     * No text is taken here. The "capture" document type is reused: after releaseCapture the
     * switch in giveJusticeDocument reads record.captured again, so a record no longer marked
     * captured yields a "Levée de Capture" certificat instead of a capture report.
     */
    private static int justiceRelease(class_2168 source, int code) {
        if (!justiceModuleEnabled(source)) {
            return 0;
        }
        class_3222 target = CommandSupport.findOnlineByCode(source, code);
        if (target == null) {
            return 0;
        }
        JusticeManager.CriminalRecord record = JusticeManager.releaseCapture(target, CommandSupport.actor(source));
        giveJusticeDocument(source, record, "capture");
        CommandSupport.reply(source, RpText.success("Signalement de capture levé pour le code " + String.format("%04d", code) + "."));
        target.method_7353(RpText.success("Votre signalement de capture a été levé."), false);
        CommandSupport.staffLog(source, "justice liberer " + code);
        return 1;
    }

    /**
     * The object or reason is limited to 120 characters; the confiscation receipt reads
     * lastConfiscation and the confiscations count from the updated record.
     */
    private static int justiceConfiscation(class_2168 source, int code, String objectText) {
        if (!justiceModuleEnabled(source)) {
            return 0;
        }
        class_3222 target = CommandSupport.findOnlineByCode(source, code);
        if (target == null) {
            return 0;
        }
        String cleanObject = RpValidation.trim(objectText, 120);
        if (!RpValidation.isCleanText(cleanObject, 120)) {
            CommandSupport.reply(source, RpText.error("Objet ou motif invalide."));
            return 0;
        }
        JusticeManager.CriminalRecord record = JusticeManager.confiscation(target, CommandSupport.actor(source), cleanObject);
        giveJusticeDocument(source, record, "confiscation");
        CommandSupport.reply(source, RpText.success("Confiscation enregistrée pour le code " + String.format("%04d", code) + "."));
        target.method_7353(RpText.error("Confiscation enregistrée : " + cleanObject), false);
        CommandSupport.staffLog(source, "justice confiscation " + code + " " + cleanObject);
        return 1;
    }

    /**
     * Issues a document for an existing record without creating a new act. Example: "Proces"
     * becomes "proces". "casier" is handed to createCriminalRecordDocument before any other check,
     * and that method runs its own module checks.
     */
    private static int justiceDocument(class_2168 source, String typeInput, int code) {
        String type = typeInput == null ? "" : typeInput.trim().toLowerCase(Locale.ROOT);
        if ("casier".equals(type)) {
            return createCriminalRecordDocument(source, code);
        }
        // Both settings are checked before the lookup; either helper replies on its own when its
        // module is off, so this method only returns 0.
        if (!justiceModuleEnabled(source) || !CommandSupport.documentModuleEnabled(source)) {
            return 0;
        }
        // The record is looked up before the type is validated, so an unknown type with an unknown
        // code reports the missing record rather than the bad type.
        JusticeManager.CriminalRecord record = JusticeManager.getRecordByCode(source.method_9211(), code);
        if (record == null) {
            CommandSupport.reply(source, RpText.info("Aucun casier connu pour le code " + String.format("%04d", code) + "."));
            return 0;
        }
        if (!JUSTICE_DOCUMENT_TYPES.contains(type)) {
            CommandSupport.reply(source, RpText.error("Type de document judiciaire invalide."));
            return 0;
        }
        return giveJusticeDocument(source, record, type);
    }

    /**
     * Shared by the act handlers and justiceDocument. The document goes to the player who ran the
     * command, not to the target, so it needs an in-game caller. Returns 1 when a document was
     * handed out and 0 otherwise.
     */
    private static int giveJusticeDocument(class_2168 source, JusticeManager.CriminalRecord record, String type) {
        if (!CommandSupport.documentModuleEnabled(source)) {
            return 0;
        }
        class_3222 issuer = CommandSupport.getPlayerOrNull(source);
        if (issuer == null) {
            CommandSupport.reply(source, RpText.error("Cette commande doit être utilisée en jeu pour recevoir le document."));
            return 0;
        }

        // The code is taken from the record, not from the command argument, so the title always
        // matches the stored player; 7 becomes "0007".
        String code = String.format("%04d", record.playerCode);
        String cleanType = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
        String title;
        String documentType;
        String content;
        // Each case sets a title, a document type key and a content string whose fields are
        // separated by "|". Empty record fields are replaced through blankTo so no field is left
        // blank.
        switch (cleanType) {
            case "proces" -> {
                title = "Rapport de Procès - Code " + code;
                documentType = "rapport";
                content = "Code : " + code + "|Nom RP : " + record.playerName
                    + "|Signalement : " + record.judicialSignal()
                    + "|Accusation : " + blankTo(record.lastTrial, "Audience ouverte")
                    + "|Procès enregistrés : " + record.trials
                    + "|Émetteur : " + CommandSupport.actor(source)
                    + "|Décision : audience transmise à la Guilde d'Renrenix.";
            }
            case "peine" -> {
                title = "Décision de Peine - Code " + code;
                documentType = "mandat";
                content = "Code : " + code + "|Nom RP : " + record.playerName
                    + "|Peine : " + blankTo(record.sentence, "Aucune peine enregistrée")
                    + "|Signalement : " + record.judicialSignal()
                    + "|Émetteur : " + CommandSupport.actor(source)
                    + "|Décision : peine inscrite au casier judiciaire.";
            }
            case "capture" -> {
                // The same case serves capture and release. Captured records give a "mandatarret"
                // capture report, others a "certificat" lifting the capture, and the agent falls
                // back to the caller when capturedBy is blank.
                title = (record.captured ? "Rapport de Capture" : "Levée de Capture") + " - Code " + code;
                documentType = record.captured ? "mandatarret" : "certificat";
                content = "Code : " + code + "|Nom RP : " + record.playerName
                    + "|Statut : " + (record.captured ? "Capture signalée" : "Capture levée")
                    + "|Lieu : " + blankTo(record.captureLocation, "Non précisé")
                    + "|Agent : " + blankTo(record.capturedBy, CommandSupport.actor(source))
                    + "|Émetteur : " + CommandSupport.actor(source);
            }
            case "confiscation" -> {
                title = "Reçu de Confiscation - Code " + code;
                documentType = "recu";
                content = "Code : " + code + "|Nom RP : " + record.playerName
                    + "|Objet ou motif : " + blankTo(record.lastConfiscation, "Non précisé")
                    + "|Confiscations connues : " + record.confiscations
                    + "|Émetteur : " + CommandSupport.actor(source)
                    + "|Statut : Confiscation enregistrée.";
            }
            // Reached for any type outside the four cases, including "casier"; nothing is created
            // and 0 is returned.
            default -> {
                CommandSupport.reply(source, RpText.error("Type de document judiciaire invalide."));
                return 0;
            }
        }

        // The item is created in the caller's name, sealed under the guild name and signed by the
        // same actor before being given; CommandSupport.giveOrDrop takes care of delivering it to
        // the issuer.
        class_1799 stack = RpDocumentItem.create(documentType, title, content, CommandSupport.actor(source));
        RpDocumentItem.seal(stack, "Guilde d'Renrenix");
        RpDocumentItem.sign(stack, CommandSupport.actor(source));
        CommandSupport.giveOrDrop(issuer, stack);
        CommandSupport.reply(source, RpText.success("Document judiciaire remis : " + title + "."));
        CommandSupport.staffLog(source, "justice document " + cleanType + " " + code);
        return 1;
    }

    /**
     * Always prints the header first. An unknown code is not treated as a failure: it prints an
     * info line and returns 1. With history, the result is the total number of history entries,
     * not the number printed.
     */
    private static int showCriminalRecord(class_2168 source, int code, boolean history) {
        if (!justiceModuleEnabled(source)) {
            return 0;
        }

        JusticeManager.CriminalRecord record = JusticeManager.getRecordByCode(source.method_9211(), code);
        CommandSupport.reply(source, RpText.header("Casier Judiciaire"));
        // Returns 1, not 0, so a lookup that finds nothing still counts as a successful query.
        if (record == null) {
            CommandSupport.reply(source, RpText.info("Aucun casier connu pour le code " + String.format("%04d", code) + "."));
            return 1;
        }

        CommandSupport.reply(source, RpText.info(record.details()));
        // Without history only the summary and a hint pointing to /casier history with the padded
        // code are shown.
        if (!history) {
            CommandSupport.reply(source, RpText.info("Utilisez /casier history " + String.format("%04d", code) + " pour voir les derniers actes."));
            return 1;
        }
        if (record.history.isEmpty()) {
            CommandSupport.reply(source, RpText.info("Aucun historique judiciaire."));
            return 1;
        }

        // Only the last ten entries are printed, oldest first. Example: with 23 entries start is
        // 13 and indices 13 to 22 are shown; with 4 entries start is max(0, -6) = 0 and all four
        // are shown.
        int start = Math.max(0, record.history.size() - 10);
        for (int index = start; index < record.history.size(); index++) {
            String entry = record.history.get(index);
            CommandSupport.reply(source, RpText.info(entry));
        }
        return record.history.size();
    }

    /**
     * Builds a criminal record extract and gives it to the caller. Unlike showCriminalRecord, a
     * missing record returns 0 here. The caller must be a player because the item is delivered to
     * them.
     */
    private static int createCriminalRecordDocument(class_2168 source, int code) {
        if (!justiceModuleEnabled(source) || !CommandSupport.documentModuleEnabled(source)) {
            return 0;
        }

        class_3222 issuer = CommandSupport.getPlayerOrNull(source);
        if (issuer == null) {
            CommandSupport.reply(source, RpText.error("Cette commande doit être utilisée en jeu pour recevoir le document."));
            return 0;
        }

        JusticeManager.CriminalRecord record = JusticeManager.getRecordByCode(source.method_9211(), code);
        if (record == null) {
            CommandSupport.reply(source, RpText.info("Aucun casier connu pour le code " + String.format("%04d", code) + "."));
            return 0;
        }

        String formattedCode = String.format("%04d", record.playerCode);
        StringBuilder content = new StringBuilder()
            .append("Code : ").append(formattedCode)
            .append("|Nom RP : ").append(record.playerName)
            .append("|Signalement : ").append(record.judicialSignal())
            .append("|Résumé : ").append(record.details());
        if (!record.history.isEmpty()) {
            content.append("|Derniers actes :");
            // The extract keeps only the last five entries. Example: 12 entries give start 7 and
            // lines for indices 7 to 11; each is appended as a "|- " field so it becomes its own
            // line in the document.
            int start = Math.max(0, record.history.size() - 5);
            for (int index = start; index < record.history.size(); index++) {
                content.append("|- ").append(record.history.get(index));
            }
        } else {
            content.append("|Derniers actes : aucun historique judiciaire.");
        }

        // Uses the "certificat" document type with the padded code in the title, then seals and
        // signs it like the other justice papers.
        class_1799 stack = RpDocumentItem.create("certificat", "Extrait de Casier - Code " + formattedCode, content.toString(), CommandSupport.actor(source));
        RpDocumentItem.seal(stack, "Guilde d'Renrenix");
        RpDocumentItem.sign(stack, CommandSupport.actor(source));
        CommandSupport.giveOrDrop(issuer, stack);
        CommandSupport.reply(source, RpText.success("Extrait de casier remis pour le code " + formattedCode + "."));
        CommandSupport.staffLog(source, "casier document " + formattedCode);
        return 1;
    }

    /**
     * Entry for /wanted and /wanted list without a page; delegates with page 1.
     */
    private static int listWanted(class_2168 source) {
        return listWanted(source, 1);
    }

    private static int listWanted(class_2168 source, int page) {
        if (!justiceModuleEnabled(source)) {
            return 0;
        }
        List<JusticeManager.CriminalRecord> records = JusticeManager.listWanted(source.method_9211());
        if (records.isEmpty()) {
            CommandSupport.reply(source, RpText.info("Aucun avis de recherche actif."));
            return 1;
        }

        // Five records per page. CommandSupport.paged gets the title and the usage hint for the
        // next page; an empty result means the requested page yielded nothing, and this method
        // then returns 0.
        List<JusticeManager.CriminalRecord> visible = CommandSupport.paged(source, records, page, 5, "Avis de Recherche", "/wanted list <page>");
        if (visible.isEmpty()) {
            return 0;
        }
        for (JusticeManager.CriminalRecord record : visible) {
            CommandSupport.reply(source, RpText.info(record.summary()));
            // The reason line is only printed when the record has a non-blank wantedReason, so
            // records without one show just their summary.
            if (!record.wantedReason.isBlank()) {
                CommandSupport.reply(source, RpText.field("Raison", record.wantedReason));
            }
        }
        // Returns the total number of active notices, not the number shown on this page.
        return records.size();
    }

    /**
     * Creates a wanted notice with a bounty. The coin type is checked before the target is looked
     * up, so a bad coin word is reported even for an offline code.
     */
    private static int addWanted(class_2168 source, int code, String coinType, int bounty, String reason) {
        if (!justiceModuleEnabled(source)) {
            return 0;
        }
        if (!MoneyManager.isValidCoinType(coinType)) {
            CommandSupport.reply(source, RpText.error("Type de pièce invalide. Utilisez or ou argent."));
            return 0;
        }
        class_3222 target = CommandSupport.findOnlineByCode(source, code);
        if (target == null) {
            return 0;
        }
        // Only applies when the command runs from a player: the caller's own player code is
        // compared with the target code, which blocks a staff member from posting a notice on
        // themselves. Calls from a non-player source skip this check.
        if (source.method_9228() instanceof class_3222 actorPlayer && RpDataManager.get(actorPlayer).getPlayerCode() == code) {
            CommandSupport.reply(source, RpText.error("Vous ne pouvez pas créer un avis de recherche sur vous-même."));
            return 0;
        }

        String cleanReason = RpValidation.trim(reason, 160);
        if (!RpValidation.isCleanText(cleanReason, 160)) {
            CommandSupport.reply(source, RpText.error("Raison invalide ou trop longue."));
            return 0;
        }

        // The record stores the normalized coin type, so the broadcast and the document both show
        // the same canonical coin name.
        String normalizedCoinType = MoneyManager.normalizeCoinType(coinType);
        JusticeManager.CriminalRecord record = JusticeManager.wanted(target, CommandSupport.actor(source), cleanReason, bounty, normalizedCoinType);
        // The notice is broadcast on the RP chat channel with the record's stored name, bounty and
        // coin type before the document is built.
        ChatChannelServerNetworking.broadcast(source.method_9211(), ChatChannel.RP, RpText.wantedNotice(record.playerName, record.bounty, record.bountyCoinType));
        giveWantedDocument(source, target, record, cleanReason);
        CommandSupport.reply(source, RpText.success("Avis de recherche créé pour le code " + String.format("%04d", code) + "."));
        target.method_7353(RpText.error("Vous êtes recherché : " + cleanReason), false);
        CommandSupport.staffLog(source, "wanted add " + record.playerName + " - " + cleanReason);
        return 1;
    }

    /**
     * Clears the notice through JusticeManager and announces the removal on the RP channel. The
     * returned record's bounty is still printed on the certificate.
     */
    private static int removeWanted(class_2168 source, int code) {
        if (!justiceModuleEnabled(source)) {
            return 0;
        }
        class_3222 target = CommandSupport.findOnlineByCode(source, code);
        if (target == null) {
            return 0;
        }
        // No check here that a notice was active; the result of clearWanted is used as is.
        JusticeManager.CriminalRecord record = JusticeManager.clearWanted(target, CommandSupport.actor(source));
        ChatChannelServerNetworking.broadcast(source.method_9211(), ChatChannel.RP, RpText.wantedRemovedNotice(record.playerName));
        giveWantedClearedDocument(source, target, record);
        CommandSupport.reply(source, RpText.success("Avis de recherche retiré pour le code " + String.format("%04d", code) + "."));
        target.method_7353(RpText.success("Votre avis de recherche a été retiré."), false);
        CommandSupport.staffLog(source, "wanted remove " + record.playerName);
        return 1;
    }

    /**
     * Gives the wanted notice document to the caller, not the target. It reads documentsEnabled
     * from the config directly and returns silently, so a disabled document module or a non-player
     * caller produce no error message.
     */
    private static void giveWantedDocument(class_2168 source, class_3222 target, JusticeManager.CriminalRecord record, String reason) {
        if (!RenrenixConfig.get(source.method_9211()).documentsEnabled) {
            return;
        }
        class_3222 issuer = CommandSupport.getPlayerOrNull(source);
        if (issuer == null) {
            return;
        }

        String code = String.format("%04d", record.playerCode);
        String content = "Code : " + code
            + "|Nom RP : " + record.playerName
            + "|Statut : Avis de Recherche Actif"
            + "|Prime : " + MoneyManager.describeCoins(record.bounty, record.bountyCoinType)
            + "|Raison : " + reason
            + "|Émetteur : " + CommandSupport.actor(source)
            + "|Consigne de Guilde : amener cette personne à la Guilde d'Renrenix.";
        class_1799 stack = RpDocumentItem.create("avisrecherche", "Avis de Recherche - Code " + code, content, CommandSupport.actor(source));
        RpDocumentItem.seal(stack, "Guilde d'Renrenix");
        RpDocumentItem.sign(stack, CommandSupport.actor(source));
        CommandSupport.giveOrDrop(issuer, stack);
        issuer.method_7353(RpText.success("Document officiel d'avis de recherche remis."), false);
    }

    /**
     * Before issuing the certificate, matching wanted notice documents are removed from the
     * target's inventory and, when the caller is a player, from the caller's too. The target's
     * copies are removed even when the command runs from a non-player source; only the certificate
     * needs an in-game issuer.
     */
    private static void giveWantedClearedDocument(class_2168 source, class_3222 target, JusticeManager.CriminalRecord record) {
        if (!RenrenixConfig.get(source.method_9211()).documentsEnabled) {
            return;
        }

        String code = String.format("%04d", record.playerCode);
        removeWantedDocumentsForCode(target, code);
        class_3222 issuer = CommandSupport.getPlayerOrNull(source);
        if (issuer != null) {
            removeWantedDocumentsForCode(issuer, code);
        }
        if (issuer == null) {
            return;
        }

        String content = "Code : " + code
            + "|Nom RP : " + record.playerName
            + "|Statut : Avis de Recherche Retiré"
            + "|Prime : " + MoneyManager.describeCoins(record.bounty, record.bountyCoinType)
            + "|Décision : la Guilde d'Renrenix ne recherche plus cette personne."
            + "|Émetteur : " + CommandSupport.actor(source);
        class_1799 stack = RpDocumentItem.create("certificat", "Levée d'Avis - Code " + code, content, CommandSupport.actor(source));
        RpDocumentItem.seal(stack, "Guilde d'Renrenix");
        RpDocumentItem.sign(stack, CommandSupport.actor(source));
        CommandSupport.giveOrDrop(issuer, stack);
        issuer.method_7353(RpText.success("Certificat de levée d'avis reçu."), false);
    }

    /**
     * Walks every inventory slot by index. A slot is emptied only when its stack is a document
     * whose tag data has Type "Avis de Recherche" and Title exactly equal to the title built here.
     * Example: for "0042" the title is "Avis de Recherche - Code 0042", so a notice for code 0420
     * is kept.
     */
    private static void removeWantedDocumentsForCode(class_3222 holder, String formattedCode) {
        String wantedTitle = "Avis de Recherche - Code " + formattedCode;
        for (int slot = 0; slot < holder.method_31548().method_5439(); slot++) {
            class_1799 stack = holder.method_31548().method_5438(slot);
            if (!RpDocumentItem.isDocument(stack)) {
                continue;
            }
            // Stacks without tag data are skipped before Type and Title are read with
            // method_10558.
            if (stack.method_7985()) {
                String type = stack.method_7969().method_10558("Type");
                String title = stack.method_7969().method_10558("Title");
                // Matching slots are set to class_1799.field_8037 through method_5447 on the
                // holder's inventory.
                if ("Avis de Recherche".equals(type) && wantedTitle.equals(title)) {
                    holder.method_31548().method_5447(slot, class_1799.field_8037);
                }
            }
        }
        // method_5431 is called once after the scan, whether or not any slot was changed.
        holder.method_31548().method_5431();
    }

    /**
     * Sets or clears a bounty; /bounty clear arrives here with amount 0 and "or". The coin type is
     * validated and normalized before being stored, and the reply uses the same normalized type.
     */
    private static int setBounty(class_2168 source, int code, String coinType, int amount) {
        if (!justiceModuleEnabled(source)) {
            return 0;
        }
        if (!MoneyManager.isValidCoinType(coinType)) {
            CommandSupport.reply(source, RpText.error("Type de pièce invalide. Utilisez or ou argent."));
            return 0;
        }
        class_3222 target = CommandSupport.findOnlineByCode(source, code);
        if (target == null) {
            return 0;
        }
        String normalizedCoinType = MoneyManager.normalizeCoinType(coinType);
        // JusticeManager.bounty returns the updated record, used here only for the name in the
        // staff log.
        JusticeManager.CriminalRecord record = JusticeManager.bounty(target, amount, CommandSupport.actor(source), normalizedCoinType);
        String bountyText = MoneyManager.describeCoins(amount, normalizedCoinType);
        CommandSupport.reply(source, RpText.coin("Prime définie pour le code " + String.format("%04d", code) + " : " + bountyText + "."));
        target.method_7353(RpText.info("Une prime de " + bountyText + " est liée à votre nom."), false);
        // The log line holds the raw amount without the coin type, so "5 or" and "5 argent" are
        // logged the same way.
        CommandSupport.staffLog(source, "bounty " + record.playerName + " -> " + amount);
        return 1;
    }

    /**
     * Pays out a bounty. The cheap checks run first: equal codes are refused before any lookup, so
     * /bounty pay 12 12 fails without touching JusticeManager. Both players must be online, and
     * nothing is broadcast or handed out unless JusticeManager.payBounty reports success.
     */
    private static int payBounty(class_2168 source, int wantedCode, int beneficiaryCode) {
        if (!justiceModuleEnabled(source)) {
            return 0;
        }
        if (wantedCode == beneficiaryCode) {
            CommandSupport.reply(source, RpText.error("La personne recherchée ne peut pas recevoir sa propre prime."));
            return 0;
        }
        // When run by a player, a caller whose own code is the wanted code cannot validate their
        // own capture; non-player callers skip this check.
        if (source.method_9228() instanceof class_3222 actorPlayer && RpDataManager.get(actorPlayer).getPlayerCode() == wantedCode) {
            CommandSupport.reply(source, RpText.error("Vous ne pouvez pas valider votre propre avis de recherche."));
            return 0;
        }

        class_3222 wantedTarget = CommandSupport.findOnlineByCode(source, wantedCode);
        if (wantedTarget == null) {
            return 0;
        }
        class_3222 beneficiary = CommandSupport.findOnlineByCode(source, beneficiaryCode);
        if (beneficiary == null) {
            return 0;
        }

        // The returned payment carries the success flag, the refusal message and, on success, the
        // names, amount and coin type used by every message below.
        JusticeManager.BountyPayment payment = JusticeManager.payBounty(wantedTarget, beneficiary, CommandSupport.actor(source));
        if (!payment.success) {
            CommandSupport.reply(source, RpText.error(payment.message));
            return 0;
        }

        // The receipt goes to the beneficiary, and the RP channel gets the same removal notice as
        // /wanted remove.
        giveBountyPaymentDocument(source, beneficiary, payment);
        ChatChannelServerNetworking.broadcast(source.method_9211(), ChatChannel.RP, RpText.wantedRemovedNotice(payment.wantedName));
        CommandSupport.reply(source, RpText.coin("Prime versée à " + payment.beneficiaryName + " : " + MoneyManager.describeCoins(payment.amount, payment.coinType) + "."));
        beneficiary.method_7353(RpText.coin("Prime de capture reçue : " + MoneyManager.describeCoins(payment.amount, payment.coinType) + "."), false);
        CommandSupport.staffLog(source, "bounty pay wanted=" + wantedCode + " beneficiary=" + beneficiaryCode + " amount=" + payment.amount + " " + payment.coinType);
        return 1;
    }

    /**
     * Unlike most document helpers, this one does not need an in-game caller, because the receipt
     * is given to the beneficiary. It still returns silently when documents are disabled in the
     * config.
     */
    private static void giveBountyPaymentDocument(class_2168 source, class_3222 beneficiary, JusticeManager.BountyPayment payment) {
        if (!RenrenixConfig.get(source.method_9211()).documentsEnabled) {
            return;
        }
        // The beneficiary's profile supplies the display name, using their player name as
        // fallback, and the formatted code used in both content and title.
        RpProfile profile = RpDataManager.get(beneficiary);
        String content = "Bénéficiaire : " + profile.getDisplayName(beneficiary.method_5477().getString())
            + "|Code : " + profile.getFormattedCode()
            + "|Capture validée : " + payment.wantedName
            + "|Prime versée : " + MoneyManager.describeCoins(payment.amount, payment.coinType)
            + "|Émetteur : " + CommandSupport.actor(source)
            + "|Statut : Prime réglée par la Guilde d'Renrenix.";
        class_1799 stack = fr.renrenix.rp.items.RpDocumentItem.create("certificat", "Reçu de Prime - Code " + profile.getFormattedCode(), content, CommandSupport.actor(source));
        fr.renrenix.rp.items.RpDocumentItem.seal(stack, "Guilde d'Renrenix");
        fr.renrenix.rp.items.RpDocumentItem.sign(stack, CommandSupport.actor(source));
        CommandSupport.giveOrDrop(beneficiary, stack);
        beneficiary.method_7353(RpText.success("Reçu officiel de prime reçu."), false);
    }

    /**
     * Coin form of the fine. The value is the coin count times MoneyManager.valueFor for the
     * normalized type; for example, 3 coins of a type worth v give 3v. The coin type is checked
     * before justiceModuleEnabled, so a bad coin word is reported even when justice is off.
     */
    private static int finePlayer(class_2168 source, int code, String coinType, int coinAmount) {
        if (!MoneyManager.isValidCoinType(coinType)) {
            CommandSupport.reply(source, RpText.error("Type de pièce invalide. Utilisez or ou argent."));
            return 0;
        }
        String normalizedCoinType = MoneyManager.normalizeCoinType(coinType);
        // The parser already enforces at least 1, so Math.max(1, ...) only matters for other
        // callers; the same clamped count is passed on so the receipt shows the count used for the
        // value.
        int value = Math.max(1, coinAmount) * MoneyManager.valueFor(normalizedCoinType);
        return finePlayer(source, code, value, normalizedCoinType, Math.max(1, coinAmount));
    }

    /**
     * Raw value form: an empty coin type and a count of 0 make fineAmountText fall back to
     * describeValue.
     */
    private static int finePlayer(class_2168 source, int code, int amount) {
        return finePlayer(source, code, amount, "", 0);
    }

    /**
     * Shared path for both fine forms. The fine is recorded as a value; the coin type and count
     * only affect display text and the receipt markers. The receipt goes to the target, who is
     * told to use it to pay.
     */
    private static int finePlayer(class_2168 source, int code, int amount, String coinType, int coinAmount) {
        if (!justiceModuleEnabled(source)) {
            return 0;
        }
        class_3222 target = CommandSupport.findOnlineByCode(source, code);
        if (target == null) {
            return 0;
        }
        // The updated record supplies the running total of fines shown on the receipt, so the fine
        // must be recorded before the document is built.
        JusticeManager.CriminalRecord record = JusticeManager.fine(target, amount, CommandSupport.actor(source));
        giveFineDocument(source, target, record, amount, coinType, coinAmount);
        String amountText = fineAmountText(amount, coinType, coinAmount);
        CommandSupport.reply(source, RpText.coin("Amende émise au code " + String.format("%04d", code) + " : " + amountText + "."));
        target.method_7353(RpText.error("Amende reçue : " + amountText + ". Clic droit sur le reçu pour la payer."), false);
        CommandSupport.staffLog(source, "amende " + record.playerName + " " + amountText);
        return 1;
    }

    /**
     * Builds the fine receipt for the target. It works from the console: method_44023 on the
     * source gives no player there, and the issuer name becomes "Console".
     */
    private static void giveFineDocument(class_2168 source, class_3222 target, JusticeManager.CriminalRecord record, int amount, String coinType, int coinAmount) {
        if (!RenrenixConfig.get(source.method_9211()).documentsEnabled) {
            return;
        }

        String code = String.format("%04d", record.playerCode);
        String amountText = fineAmountText(amount, coinType, coinAmount);
        // issuer may be null; that decides which create overload is used and what is passed to
        // sign.
        class_3222 issuer = source.method_44023();
        String issuerName = issuer == null ? "Console" : DocumentProvenance.rpName(issuer);
        String content = "Code : " + code
            + "|Nom RP : " + record.playerName
            + "|Montant dû : " + amountText
            + "|Total des amendes connues : " + MoneyManager.describeValueAsCoins(record.totalFines)
            + "|Émetteur : " + issuerName
            + "|Statut : Amende à régler.";
        // A console issue uses the name overload of create; a player issue passes the player so
        // create can take what it needs from it.
        class_1799 stack = issuer == null
            ? fr.renrenix.rp.items.RpDocumentItem.create("certificat", "Reçu d'Amende - Code " + code, content, issuerName)
            : fr.renrenix.rp.items.RpDocumentItem.create("certificat", "Reçu d'Amende - Code " + code, content, issuer);
        // The receipt is marked with the player code, the value and the coin details, so the stack
        // carries the data of the fine and not just its text. It is sealed with sealSystem rather
        // than seal.
        fr.renrenix.rp.items.RpDocumentItem.markFineReceipt(stack, record.playerCode, amount, coinType, coinAmount);
        fr.renrenix.rp.items.RpDocumentItem.sealSystem(stack, "Guilde d'Renrenix");
        fr.renrenix.rp.items.RpDocumentItem.sign(stack, issuerName, issuer);
        CommandSupport.giveOrDrop(target, stack);
        target.method_7353(RpText.success("Reçu d'amende reçu."), false);
    }

    /**
     * Chooses how an amount is shown. Example: ("", 0) or a null type gives describeValue(value);
     * ("or", 3) gives describeCoins(3, "or") and ignores value.
     */
    private static String fineAmountText(int value, String coinType, int coinAmount) {
        if (coinType == null || coinType.isBlank() || coinAmount <= 0) {
            return MoneyManager.describeValue(value);
        }
        return MoneyManager.describeCoins(coinAmount, coinType);
    }

    private static int listJails(class_2168 source) {
        return listJails(source, 1);
    }

    /**
     * Six zones per page. An empty jail list is reported with result 1, while a page with no
     * entries returns 0; otherwise the total number of zones is returned.
     */
    private static int listJails(class_2168 source, int page) {
        if (!justiceModuleEnabled(source)) {
            return 0;
        }
        List<JusticeManager.JailZone> jails = JusticeManager.listJails(source.method_9211());
        if (jails.isEmpty()) {
            CommandSupport.reply(source, RpText.info("Aucune prison définie."));
            return 1;
        }
        List<JusticeManager.JailZone> visible = CommandSupport.paged(source, jails, page, 6, "Prisons et cellules", "/prison list <page>");
        if (visible.isEmpty()) {
            return 0;
        }
        for (JusticeManager.JailZone jail : visible) {
            CommandSupport.reply(source, RpText.info(jail.format()));
        }
        return jails.size();
    }

    /**
     * Jails an online player in a named cell. The prison and cell names are checked by
     * JusticeManager.jail, which reports failure through result.success and result.message; on
     * failure nothing is issued or logged.
     */
    private static int jailPlayer(class_2168 source, int code, String prison, String cell, int minutes) {
        if (!justiceModuleEnabled(source)) {
            return 0;
        }
        class_3222 target = CommandSupport.findOnlineByCode(source, code);
        if (target == null) {
            return 0;
        }
        // The names shown in messages come from result.jail, the zone JusticeManager matched, not
        // from the raw arguments.
        JusticeManager.JailResult result = JusticeManager.jail(target, prison, cell, minutes, CommandSupport.actor(source));
        if (!result.success) {
            CommandSupport.reply(source, RpText.error(result.message));
            return 0;
        }
        // The staff log uses the target's roleplay display name, falling back to the player name,
        // rather than the code.
        String rpName = RpDataManager.get(target).getDisplayName(target.method_5477().getString());
        giveJailDocument(source, target, result.jail, minutes);
        CommandSupport.reply(source, RpText.success("Code " + String.format("%04d", code) + " emprisonné dans " + result.jail.prisonName + ", cellule " + result.jail.cellName + " pendant " + minutes + " minute(s)."));
        target.method_7353(RpText.error("Vous êtes emprisonné dans " + result.jail.prisonName + ", cellule " + result.jail.cellName + " pendant " + minutes + " minute(s)."), false);
        CommandSupport.staffLog(source, "prison " + rpName + " " + result.jail.prisonName + " " + result.jail.cellName + " " + minutes + "m");
        return 1;
    }

    /**
     * Releases a jailed player. releaseJail returns false when the target is not jailed, which
     * gives an error and result 0.
     */
    private static int releaseJailedPlayer(class_2168 source, int code) {
        if (!justiceModuleEnabled(source)) {
            return 0;
        }
        class_3222 target = CommandSupport.findOnlineByCode(source, code);
        if (target == null) {
            return 0;
        }
        if (!JusticeManager.releaseJail(target, CommandSupport.actor(source))) {
            CommandSupport.reply(source, RpText.error("Cette personne n'est pas emprisonnée."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Code " + String.format("%04d", code) + " libéré de prison."));
        target.method_7353(RpText.success("Vous avez été libéré de prison."), false);
        CommandSupport.staffLog(source, "libererprison " + code);
        return 1;
    }

    /**
     * Gives the incarceration warrant to the caller, not the target. It returns silently when
     * documents are off, the caller is not a player, or no zone is given.
     */
    private static void giveJailDocument(class_2168 source, class_3222 target, JusticeManager.JailZone jail, int minutes) {
        if (!RenrenixConfig.get(source.method_9211()).documentsEnabled) {
            return;
        }
        class_3222 issuer = CommandSupport.getPlayerOrNull(source);
        if (issuer == null || jail == null) {
            return;
        }

        // The code and name come from the target's profile rather than a criminal record, since
        // jailing does not return one.
        RpProfile targetProfile = RpDataManager.get(target);
        String code = targetProfile.getFormattedCode();
        String content = "Code : " + code
            + "|Nom RP : " + targetProfile.getDisplayName(target.method_5477().getString())
            + "|Prison : " + jail.prisonName
            + "|Cellule : " + jail.cellName
            + "|Durée : " + minutes + " minute(s)"
            + "|Émetteur : " + CommandSupport.actor(source)
            + "|Décision : incarcération validée par la Guilde d'Renrenix.";
        class_1799 stack = RpDocumentItem.create("mandat", "Mandat d'Incarcération - Code " + code, content, CommandSupport.actor(source));
        RpDocumentItem.seal(stack, "Guilde d'Renrenix");
        RpDocumentItem.sign(stack, CommandSupport.actor(source));
        CommandSupport.giveOrDrop(issuer, stack);
        issuer.method_7353(RpText.success("Mandat d'incarcération remis."), false);
    }

    /**
     * Replaces null or whitespace-only text with the fallback. Example: blankTo("  ", "Non
     * précisé") returns "Non précisé", and blankTo("Port", "Non précisé") returns "Port".
     */
    private static String blankTo(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Returns true when justiceEnabled is set in the config. Otherwise it sends the error reply
     * itself, so callers only need to return 0.
     */
    private static boolean justiceModuleEnabled(class_2168 source) {
        if (RenrenixConfig.get(source.method_9211()).justiceEnabled) {
            return true;
        }
        CommandSupport.reply(source, RpText.error("La justice RP est désactivée."));
        return false;
    }

}
