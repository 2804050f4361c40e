/*
 * Registers the document command tree and runs its subcommands, which build role-play document
 * items, add signatures and seals to the held document, and print a summary of it. Each executor
 * first checks that the document module is enabled, trims and validates its text arguments, then
 * hands item construction to RpDocumentItem and delivery or logging to CommandSupport. The create
 * and template paths share the DOCUMENT_TYPES whitelist, checked after type normalization. The
 * Astros pass path works differently: it targets another player, refuses when that player's
 * inventory reports no free slot, and drops nothing on the ground if the insert fails.
 */
package fr.renrenix.rp.commands.documents;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.renrenix.rp.commands.support.CommandSuggestions;
import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.documents.DocumentProvenance;
import fr.renrenix.rp.guild.AstrosPassPolicy;
import fr.renrenix.rp.guild.GuildRank;
import fr.renrenix.rp.items.RpDocumentItem;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpValidation;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

public final class DocumentCommands {
    /**
     * Whitelist of accepted type keys, used both for tab completion and for the membership check
     * after RpDocumentItem.normalizeDocumentType runs, so a normalized input must equal one of
     * these exact strings.
     */
    private static final List<String> DOCUMENT_TYPES = List.of(
            "lettre", "contrat", "certificat", "permis", "permiscommerce", "permisarme", "permisvoyage",
            "mandat", "mandatarret", "acte", "actelocation", "actevente", "avisrecherche",
            "recu", "rapport", "decret"
    );

    /**
     * Completions are only hints, so the executors still reject any typed type that is not in the
     * list.
     */
    private static final SuggestionProvider<class_2168> DOCUMENT_TYPE_SUGGESTIONS = (context, builder) ->
            class_2172.method_9265(DOCUMENT_TYPES, builder);

    /**
     * The invitation code argument reuses the shared player-code suggestions.
     */
    private static final SuggestionProvider<class_2168> CODE_SUGGESTIONS = CommandSuggestions.CODE_SUGGESTIONS;

    private DocumentCommands() {
    }

    /**
     * Builds one literal root with seven subcommands, each gated by its own requires check:
     * create, template and sign need staff, invitation needs guild management rights, astros and
     * seal need the official-seal right, and info has no requirement. Each greedyString argument
     * comes last because it takes the rest of the input, so a title with spaces given before it in
     * create or invitation must be quoted.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("document")
                .then(class_2170.method_9247("create")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("type", StringArgumentType.word())
                                .suggests(DOCUMENT_TYPE_SUGGESTIONS)
                                .then(class_2170.method_9244("titre", StringArgumentType.string())
                                        .then(class_2170.method_9244("contenu", StringArgumentType.greedyString())
                                                .executes(context -> {
                                                    // Each executor returns 0 on every refusal and 1 on
                                                    // success, and Brigadier reports that value as the
                                                    // command result.
                                                    if (!CommandSupport.documentModuleEnabled(context.getSource())) {
                                                        return 0;
                                                    }
                                                    class_3222 player = context.getSource().method_44023();
                                                    // Normalization happens before the whitelist check,
                                                    // so the membership test sees the normalized key,
                                                    // not the raw word.
                                                    String type = RpDocumentItem.normalizeDocumentType(StringArgumentType.getString(context, "type"));
                                                    if (!DOCUMENT_TYPES.contains(type)) {
                                                        player.method_7353(RpText.error("Type invalide."), false);
                                                        return 0;
                                                    }
                                                    // RpValidation.trim gets the same limits the
                                                    // validators check, 48 for a title and 512 for
                                                    // content, and the validators then reject any text
                                                    // that is still invalid.
                                                    String title = RpValidation.trim(StringArgumentType.getString(context, "titre"), 48);
                                                    String content = RpValidation.trim(StringArgumentType.getString(context, "contenu"), 512);
                                                    if (!RpValidation.isValidTitle(title)) {
                                                        player.method_7353(RpText.error("Titre invalide ou trop long."), false);
                                                        return 0;
                                                    }
                                                    if (!RpValidation.isCleanText(content, 512)) {
                                                        player.method_7353(RpText.error("Contenu invalide ou trop long."), false);
                                                        return 0;
                                                    }
                                                    // Delivery goes through CommandSupport.giveOrDrop,
                                                    // whereas the Astros path inserts into the target
                                                    // inventory itself.
                                                    CommandSupport.giveOrDrop(player, RpDocumentItem.create(type, title, content, player));
                                                    player.method_7353(RpText.success(RpDocumentItem.displayType(type) + " créé."), false);
                                                    return 1;
                                                })))))
                .then(class_2170.method_9247("template")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("type", StringArgumentType.word())
                                .suggests(DOCUMENT_TYPE_SUGGESTIONS)
                                .then(class_2170.method_9244("titre", StringArgumentType.greedyString())
                                        .executes(context -> giveDocumentTemplate(context.getSource(),
                                                StringArgumentType.getString(context, "type"),
                                                StringArgumentType.getString(context, "titre"))))))
                .then(class_2170.method_9247("invitation")
                        .requires(RenrenixPermissions::canManageGuild)
                        .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                                .suggests(CODE_SUGGESTIONS)
                                .then(class_2170.method_9244("titre", StringArgumentType.string())
                                        .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                                                .executes(context -> giveInvitationDocument(context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "code"),
                                                        StringArgumentType.getString(context, "titre"),
                                                        StringArgumentType.getString(context, "message")))))))
                .then(class_2170.method_9247("astros")
                        .requires(RenrenixPermissions::canSealOfficialDocument)
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> deliverAstrosPass(context.getSource(),
                                        class_2186.method_9315(context, "joueur")))))
                .then(class_2170.method_9247("sign")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("signature", StringArgumentType.greedyString())
                                .executes(context -> {
                                    if (!CommandSupport.documentModuleEnabled(context.getSource())) {
                                        return 0;
                                    }
                                    class_3222 player = context.getSource().method_44023();
                                    // The stack read here is the one the player is holding;
                                    // RpDocumentItem.sign returns false when it is not a document,
                                    // and that case is reported with the hold-a-document message.
                                    class_1799 stack = player.method_5998(class_1268.field_5808);
                                    String signature = RpValidation.trim(StringArgumentType.getString(context, "signature"), 64);
                                    if (!RpDocumentItem.sign(stack, signature, player)) {
                                        player.method_7353(RpText.error("Tenez un Document RP dans votre main."), false);
                                        return 0;
                                    }
                                    player.method_7353(RpText.success("Document signé."), false);
                                    return 1;
                                })))
                .then(class_2170.method_9247("seal")
                        .requires(RenrenixPermissions::canSealOfficialDocument)
                        .then(class_2170.method_9244("sceau", StringArgumentType.greedyString())
                                .executes(context -> {
                                    if (!CommandSupport.documentModuleEnabled(context.getSource())) {
                                        return 0;
                                    }
                                    class_3222 player = context.getSource().method_44023();
                                    class_1799 stack = player.method_5998(class_1268.field_5808);
                                    String seal = RpValidation.trim(StringArgumentType.getString(context, "sceau"), 64);
                                    // The seal text is validated before the held item is checked,
                                    // so invalid text is refused even when the player holds a
                                    // document.
                                    if (!RpValidation.isCleanText(seal, 64)) {
                                        player.method_7353(RpText.error("Sceau invalide ou trop long."), false);
                                        return 0;
                                    }
                                    if (!RpDocumentItem.seal(stack, seal, player)) {
                                        player.method_7353(RpText.error("Tenez un Document RP dans votre main."), false);
                                        return 0;
                                    }
                                    player.method_7353(RpText.success("Sceau apposé."), false);
                                    // Of the two held-document actions, only sealing writes a
                                    // staff log entry, and that entry includes the seal text.
                                    CommandSupport.staffLog(context.getSource(), "document seal " + seal);
                                    return 1;
                                })))
                .then(class_2170.method_9247("info")
                        .executes(context -> showDocumentInfo(context.getSource()))));
    }

    /**
     * Issues an official Astros pass to the target player. The order matters: module check, policy
     * check, free-slot check, then build, seal, sign and finalize, then insert. Any failure
     * returns 0 before that player receives anything.
     */
    private static int deliverAstrosPass(class_2168 source, class_3222 target) {
        if (!CommandSupport.documentModuleEnabled(source)) {
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        // The policy decides from three profile facts: first join completed, guild card held, and
        // guild rank. On a refusal its message is relayed to the command source unchanged.
        AstrosPassPolicy.Decision decision = AstrosPassPolicy.evaluate(
                profile.isFirstJoinCompleted(), profile.hasGuildCard(), profile.getGuildRank());
        if (!decision.allowed()) {
            CommandSupport.reply(source, RpText.error(decision.message()));
            return 0;
        }
        // A negative free-slot result is treated as a full inventory, so the pass is never built
        // for a player with no room.
        if (target.method_31548().method_7376() < 0) {
            CommandSupport.reply(source, RpText.error("Inventaire du destinataire plein : le Passe Astros n'a pas été délivré."));
            return 0;
        }

        class_3222 issuerPlayer = source.method_44023();
        // The issuer string is "Console" when the source has no player. It is reused in the
        // document body, as the signature and in the staff log.
        String issuer = issuerPlayer == null ? "Console" : DocumentProvenance.rpName(issuerPlayer);
        String code = profile.getFormattedCode();
        // The body is one string whose labelled fields are separated by '|'. The rank field uses
        // GuildRank.normalize, while the staff log below records the raw rank.
        String content = "Autorisation officielle de la Guilde d'Renrenix"
                + "|Titulaire : " + profile.getDisplayName(target.method_5477().getString())
                + "|Code : " + code
                + "|Rang lors de la délivrance : " + GuildRank.normalize(profile.getGuildRank())
                + "|Objet : autonomie reconnue pour les expéditions dans le Monde inversé"
                + "|Important : ce document n'est pas un verrou d'accès physique"
                + "|Responsable : " + issuer;
        // Two create overloads are used: one takes the issuer name as text when there is no
        // issuing player, the other takes the player.
        class_1799 stack = issuerPlayer == null
                ? RpDocumentItem.create("permis", "Passe Astros - Code " + code, content, issuer)
                : RpDocumentItem.create("permis", "Passe Astros - Code " + code, content, issuerPlayer);
        // The permit id and the holder's numeric code are written before sealing, signing and
        // finalizing, so the finalized copy carries them.
        stack.method_7948().method_10582("PermitId", "passe_astros");
        stack.method_7948().method_10569("PermitHolderCode", profile.getPlayerCode());
        RpDocumentItem.sealSystem(stack, "Guilde d'Renrenix");
        RpDocumentItem.sign(stack, issuer, issuerPlayer);
        // The local variable is replaced by the finalized copy, so the insert below delivers the
        // copy, not the stack that was built.
        stack = RpDocumentItem.finalizedCopy(stack);
        // On a failed insert the method returns 0 without dropping the item, so the pass is lost
        // rather than left on the ground.
        if (!target.method_31548().method_7394(stack)) {
            CommandSupport.reply(source, RpText.error("Le Passe Astros n'a pas pu être placé en inventaire ; rien n'a été déposé au sol."));
            return 0;
        }
        // The target is notified and the log written only after a successful insert.
        target.method_31548().method_5431();
        target.method_7353(RpText.success("Passe Astros officiel reçu."), false);
        CommandSupport.reply(source, RpText.success("Passe Astros délivré à "
                + profile.getDisplayName(target.method_5477().getString()) + " (Code " + code + ")."));
        CommandSupport.staffLog(source, "document astros code=" + code
                + " rang=" + profile.getGuildRank() + " responsable=" + issuer);
        return 1;
    }

    /**
     * Builds an invitation letter addressed by player code and gives it to the issuing player, not
     * to the recipient. Title and message go through the same trim and validation limits as
     * document creation.
     */
    private static int giveInvitationDocument(class_2168 source, int code, String titleInput, String messageInput)
            throws CommandSyntaxException {
        if (!CommandSupport.documentModuleEnabled(source)) {
            return 0;
        }
        class_3222 player = source.method_44023();
        String title = RpValidation.trim(titleInput, 48);
        String message = RpValidation.trim(messageInput, 512);
        if (!RpValidation.isValidTitle(title)) {
            player.method_7353(RpText.error("Titre invalide ou trop long."), false);
            return 0;
        }
        if (!RpValidation.isCleanText(message, 512)) {
            player.method_7353(RpText.error("Message invalide ou trop long."), false);
            return 0;
        }
        // The code is zero-padded to four digits: 42 becomes "0042", and 9999, the argument's
        // upper bound, stays "9999".
        String formattedCode = String.format(Locale.ROOT, "%04d", code);
        // The recipient label is the display name of the profile with that code. "Code 0042" is
        // the fallback both when no profile exists and as the default passed to getDisplayName.
        String recipient = RpDataManager.findProfileByCode(source.method_9211(), code)
                .map(profile -> profile.getDisplayName("Code " + formattedCode))
                .orElse("Code " + formattedCode);
        String author = DocumentProvenance.rpName(player);
        String content = "Invitation Officielle"
                + "|Destinataire : " + recipient
                + "|Code : " + formattedCode
                + "|Objet : " + title
                + "|Message : " + message
                + "|Émetteur : " + author;
        // The title is validated before the "Invitation - " prefix is added, so the stored title
        // can be longer than 48 characters.
        class_1799 stack = RpDocumentItem.create("lettre", "Invitation - " + title, content, player);
        // The invitation gets the guild system seal and the author's signature, but, unlike the
        // Astros pass, it is not passed through finalizedCopy.
        RpDocumentItem.sealSystem(stack, "Guilde d'Renrenix");
        RpDocumentItem.sign(stack, author, player);
        CommandSupport.giveOrDrop(player, stack);
        player.method_7353(RpText.success("Invitation officielle créée dans votre sac."), false);
        CommandSupport.staffLog(source, "document invitation code=" + formattedCode + " titre=" + title);
        return 1;
    }

    /**
     * Gives the caller a blank form of a whitelisted type. It uses the same type normalization and
     * title rules as create but has no content argument, and, unlike create, it writes a staff log
     * entry.
     */
    private static int giveDocumentTemplate(class_2168 source, String typeInput, String titleInput) throws CommandSyntaxException {
        if (!CommandSupport.documentModuleEnabled(source)) {
            return 0;
        }
        class_3222 player = source.method_44023();
        String type = RpDocumentItem.normalizeDocumentType(typeInput);
        if (!DOCUMENT_TYPES.contains(type)) {
            player.method_7353(RpText.error("Type invalide."), false);
            return 0;
        }
        String title = RpValidation.trim(titleInput, 48);
        if (!RpValidation.isValidTitle(title)) {
            player.method_7353(RpText.error("Titre invalide ou trop long."), false);
            return 0;
        }
        class_1799 stack = RpDocumentItem.createTemplate(type, title, player);
        CommandSupport.giveOrDrop(player, stack);
        player.method_7353(RpText.success("Formulaire créé : " + RpDocumentItem.displayType(type) + "."), false);
        CommandSupport.staffLog(source, "document template " + type + " " + title);
        return 1;
    }

    /**
     * Prints a summary of the held document. Missing fields show fallbacks, and the author,
     * signature and seal counts come from DocumentProvenance.
     */
    private static int showDocumentInfo(class_2168 source) throws CommandSyntaxException {
        if (!CommandSupport.documentModuleEnabled(source)) {
            return 0;
        }
        class_3222 player = source.method_44023();
        class_1799 stack = player.method_5998(class_1268.field_5808);
        if (!RpDocumentItem.isDocument(stack)) {
            player.method_7353(RpText.error("Tenez un Document RP dans votre main."), false);
            return 0;
        }
        // A document with no tag compound is reported as blank and counts as success, returning 1,
        // not as an error.
        class_2487 nbt = stack.method_7969();
        if (nbt == null) {
            player.method_7353(RpText.info("Document vierge."), false);
            return 1;
        }
        // The content is read once and reused for both the line count and the preview.
        String content = documentValue(nbt, "Content", "");
        player.method_7353(RpText.header("Document RP"), false);
        player.method_7353(RpText.field("Type", documentValue(nbt, "Type", "Document")), false);
        player.method_7353(RpText.field("Titre", documentValue(nbt, "Title", "Sans titre")), false);
        player.method_7353(RpText.field("Auteur", DocumentProvenance.displayAuthor(nbt)), false);
        player.method_7353(RpText.field("Créé le", documentValue(nbt, "CreatedAt", "Inconnu")), false);
        player.method_7353(RpText.field("Signatures", String.valueOf(DocumentProvenance.signatureCount(nbt))), false);
        // Both the "Seals" and "Seal" keys are passed, and DocumentProvenance.entryCount combines
        // them into one number.
        player.method_7353(RpText.field("Sceaux", String.valueOf(documentEntryCount(nbt.method_10558("Seals"), nbt.method_10558("Seal")))), false);
        player.method_7353(RpText.field("Lignes", String.valueOf(documentLineCount(content))), false);
        String preview = documentPreview(content, 90);
        if (!preview.isBlank()) {
            player.method_7353(RpText.info("Aperçu : " + preview), false);
        }
        return 1;
    }

    /**
     * A null or blank value falls back, so a title of "   " is shown as "Sans titre".
     */
    private static String documentValue(class_2487 nbt, String key, String fallback) {
        String value = nbt.method_10558(key);
        return value == null || value.isBlank() ? fallback : value;
    }

    private static int documentEntryCount(String current, String legacy) {
        return DocumentProvenance.entryCount(current, legacy);
    }

    /**
     * Splitting with limit -1 keeps trailing empty parts, so "a\nb\n" counts 3 lines, while blank
     * content counts 0. Bodies joined with '|', like the invitation and Astros ones, count as one
     * line unless they also contain newlines.
     */
    private static int documentLineCount(String content) {
        if (content == null || content.isBlank()) {
            return 0;
        }
        return content.split("\n", -1).length;
    }

    /**
     * Newlines become spaces and the result is trimmed. Longer text is cut to maxLength - 3
     * characters plus "...", so with 90 a long body gives 87 characters plus "..." for 90 in
     * total. Math.max keeps at least one character when maxLength is below 4.
     */
    private static String documentPreview(String content, int maxLength) {
        if (content == null || content.isBlank()) {
            return "";
        }
        String compact = content.replace('\n', ' ').trim();
        if (compact.length() <= maxLength) {
            return compact;
        }
        return compact.substring(0, Math.max(1, maxLength - 3)) + "...";
    }
}
