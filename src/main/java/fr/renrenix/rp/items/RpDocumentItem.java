/*
 * Builds, signs, seals and reads role-play documents whose data lives in the stack's tag. create
 * fills a ModItems.DOCUMENT_RP stack with type, title, content, author, creation time and empty
 * signature and seal fields, and markFineReceipt turns a document into a payable fine receipt.
 * sign and seal append time-stamped entries and keep provenance through DocumentProvenance and
 * DocumentSealHistory. Once DocumentAppearancePolicy reports a document as finalized,
 * finalizedCopy swaps it for a class_1802.field_8360 stack with a projected tag. Both item kinds
 * reach useDocument, which on the server converts the stack, then tries a looked-at scribe, then
 * fine payment, then the read screen, and otherwise falls back to chat lines.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.data.JusticeManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.documents.DocumentAppearancePolicy;
import fr.renrenix.rp.documents.DocumentProvenance;
import fr.renrenix.rp.documents.DocumentSealHistory;
import fr.renrenix.rp.documents.DocumentTypeKeys;
import fr.renrenix.rp.documents.DocumentWrittenBookData;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.utils.RpText;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class RpDocumentItem extends class_1792 {
    /**
     * Used for every stored timestamp (CreatedAt, LastSignatureAt, LastSealAt, FinePaidAt), for
     * stamped entries and by displayDate: day/month/four-digit year, then 24-hour time.
     */
    private static final DateTimeFormatter DOCUMENT_DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");

    /**
     * A null stack is never a document. This item always is. A `class_1802.field_8360` stack
     * counts only when it has a tag whose `RenrenixRpDocument` flag is true, and a missing flag
     * reads as false.
     */
    public static boolean isDocument(class_1799 stack) {
        if (stack == null) return false;
        if (stack.method_31574(ModItems.DOCUMENT_RP)) return true;
        if (!stack.method_31574(class_1802.field_8360) || !stack.method_7985()) return false;
        class_2487 nbt = stack.method_7969();
        return nbt.method_10577("RenrenixRpDocument");
    }

    /**
     * Returns the very same instance when the stack is not a document or not finalized, so callers
     * compare by reference to learn whether a swap is needed. Otherwise it builds a new
     * class_1802.field_8360 stack of the same count whose tag comes from
     * DocumentWrittenBookData.project, leaving the input untouched. This also applies to stacks
     * already of that item, so a finalized document gets a fresh stack on every call.
     */
    public static class_1799 finalizedCopy(class_1799 stack) {
        if (!isDocument(stack) || !hasFinalizedAppearance(stack)) return stack;

        class_1799 book = new class_1799(class_1802.field_8360, stack.method_7947());
        book.method_7980(DocumentWrittenBookData.project(stack.method_7969()));
        return book;
    }

    public static void registerVanillaDocumentUse() {
        // Routes uses of vanilla stacks that isDocument accepts through the same useDocument path
        // as this item; any other stack gets method_22430 and is left to other handling.
        UseItemCallback.EVENT.register((player, world, hand) -> {
            class_1799 stack = player.method_5998(hand);
            // The item check keeps ModItems.DOCUMENT_RP stacks out here, because those already
            // reach useDocument through this class's method_7836 override.
            if (!stack.method_31574(class_1802.field_8360) || !isDocument(stack)) {
                return class_1271.method_22430(stack);
            }
            return useDocument(world, player, hand);
        });
    }

    public static boolean hasFinalizedAppearance(class_1799 stack) {
        // Reads the tag without creating one, so a stack with no tag hands null to
        // DocumentAppearancePolicy.finalized.
        class_2487 nbt = stack.method_7969();
        return hasAttestationAndSeal(nbt);
    }

    public static boolean hasAttestationAndSeal(class_2487 nbt) {
        return DocumentAppearancePolicy.finalized(nbt);
    }

    @Override
    public boolean method_7886(class_1799 stack) {
        // Finalization can only turn the answer on; for other stacks the parent's result is kept.
        return hasFinalizedAppearance(stack) || super.method_7886(stack);
    }

    public RpDocumentItem(class_1792.class_1793 settings) {
        super(settings);
    }

    /**
     * The normalized key chooses the visual style, while the display label is stored in Type for
     * the tooltip and the chat header. The custom name is the display label, " - " and the title.
     */
    public static class_1799 create(String type, String title, String content, String author) {
        class_1799 stack = new class_1799(ModItems.DOCUMENT_RP);
        String normalizedType = normalizeDocumentType(type);
        String displayType = displayType(type);

        class_2487 nbt = stack.method_7948();
        nbt.method_10582("DocumentType", normalizedType);
        nbt.method_10582("Type", displayType);
        nbt.method_10582("Title", title);
        // '|' in the content becomes a newline, so "Objet|Message" is stored as two lines; null
        // content is stored as an empty string.
        nbt.method_10582("Content", formatContent(content));
        nbt.method_10582("Author", author);
        // Local time in DOCUMENT_DATE_FORMAT, which Instant.parse rejects, so displayDate shows it
        // unchanged.
        nbt.method_10582("CreatedAt", LocalDateTime.now().format(DOCUMENT_DATE_FORMAT));
        nbt.method_10582("VisualStyle", visualStyle(normalizedType));
        // Signature and seal fields start as empty strings so sign and seal can merge new entries
        // into them.
        nbt.method_10582("Signature", "");
        nbt.method_10582("Signatures", "");
        nbt.method_10582("Seal", "");
        nbt.method_10582("Seals", "");
        nbt.method_10582("OfficialSeal", "");

        stack.method_7977(class_2561.method_43470(displayType + " - " + title));
        return stack;
    }

    public static class_1799 createTemplate(String type, String title, String author) {
        return create(type, title, templateContent(type, title), author);
    }

    public static class_1799 create(String type, String title, String content, class_3222 actor) {
        // Same as the string overload, with DocumentProvenance.rpName as the author text, plus the
        // actor's identity recorded through DocumentProvenance.recordAuthor.
        class_1799 stack = create(type, title, content, DocumentProvenance.rpName(actor));
        DocumentProvenance.recordAuthor(stack.method_7948(), DocumentProvenance.identity(actor));
        return stack;
    }

    public static class_1799 createTemplate(String type, String title, class_3222 actor) {
        return create(type, title, templateContent(type, title), actor);
    }

    public static void markFineReceipt(class_1799 stack, int code, int amount) {
        // Records no coin fine: a coin amount of 0 fails the coinAmount > 0 test, so any
        // FineCoinType and FineCoinAmount are removed.
        markFineReceipt(stack, code, amount, "", 0);
    }

    public static void markFineReceipt(class_1799 stack, int code, int amount, String coinType, int coinAmount) {
        // Non-documents are ignored without any change.
        if (!isDocument(stack)) return;
        class_2487 nbt = stack.method_7948();
        nbt.method_10556("RenrenixFineReceipt", true);
        // Negative code or amount is clamped to 0, which tryPayFineReceipt later rejects as an
        // invalid receipt.
        nbt.method_10569("FineCode", Math.max(0, code));
        nbt.method_10569("FineAmount", Math.max(0, amount));
        // A coin fine is stored only for a valid type with a positive count; otherwise both keys
        // are removed so a coin fine from an earlier marking cannot linger.
        if (MoneyManager.isValidCoinType(coinType) && coinAmount > 0) {
            nbt.method_10582("FineCoinType", MoneyManager.normalizeCoinType(coinType));
            nbt.method_10569("FineCoinAmount", coinAmount);
        } else {
            nbt.method_10551("FineCoinType");
            nbt.method_10551("FineCoinAmount");
        }
        // Resets the paid state, so marking an already paid receipt again makes it payable once
        // more.
        nbt.method_10556("FinePaid", false);
        nbt.method_10582("FinePaidAt", "");
    }

    /**
     * Several aliases share one label, e.g. avis and wanted both give Avis de Recherche, and any
     * unlisted key gives Document. Keys listed only here, such as propriete or receipt, get a
     * specific label but the default template and visual style.
     */
    public static String displayType(String type) {
        return switch (normalizeDocumentType(type)) {
            case "lettre" -> "Lettre";
            case "contrat" -> "Contrat";
            case "certificat" -> "Certificat";
            case "permis" -> "Permis";
            case "permiscommerce" -> "Permis de Commerce";
            case "permisarme" -> "Permis d'Arme";
            case "permisvoyage" -> "Permis de Voyage";
            case "mandat" -> "Mandat";
            case "mandatarret" -> "Mandat d'Arrêt";
            case "acte", "actepropriete", "propriete" -> "Acte de Propriété";
            case "actelocation" -> "Acte de Location";
            case "actevente" -> "Acte de Vente";
            case "avis", "avisrecherche", "avis_recherche", "wanted" -> "Avis de Recherche";
            case "recu", "reçu", "receipt" -> "Reçu";
            case "rapport", "report" -> "Rapport";
            case "decret", "décret", "decree" -> "Décret";
            default -> "Document";
        };
    }

    public static boolean sign(class_1799 stack, String signature) {
        // No actor, so provenance receives DocumentProvenance.identity(null).
        return sign(stack, signature, null);
    }

    public static boolean sign(class_1799 stack, String signature, class_3222 actor) {
        if (!isDocument(stack)) return false;
        class_2487 nbt = stack.method_7948();
        // A blank signature yields an empty stamped entry; the raw text is still written to
        // Signature below.
        String stamped = stampEntry(signature);
        // DocumentProvenance.appendEntry also receives the older single Signature value alongside
        // the accumulated Signatures list.
        String signatures = mergeEntry(nbt.method_10558("Signatures"), nbt.method_10558("Signature"), stamped);
        nbt.method_10582("Signatures", signatures);
        nbt.method_10582("Signature", signature);
        nbt.method_10582("LastSignatureAt", LocalDateTime.now().format(DOCUMENT_DATE_FORMAT));
        DocumentProvenance.recordSignature(nbt, stamped, DocumentProvenance.identity(actor));
        // A vanilla stack's tag is replaced by a new projection so its book view shows the
        // signature; after this, nbt is no longer that stack's tag. ModItems.DOCUMENT_RP stacks
        // keep their tag.
        if (stack.method_31574(class_1802.field_8360)) stack.method_7980(DocumentWrittenBookData.project(nbt));
        return true;
    }

    public static boolean seal(class_1799 stack, String seal) {
        return seal(stack, seal, null);
    }

    public static boolean seal(class_1799 stack, String seal, class_3222 actor) {
        return seal(stack, seal, actor, true);
    }

    public static boolean sealSystem(class_1799 stack, String seal) {
        // No actor and no added signature, so only the seal entry and its history change.
        return seal(stack, seal, null, false);
    }

    private static boolean seal(class_1799 stack, String seal, class_3222 actor, boolean appendSignature) {
        if (!isDocument(stack)) return false;
        // A null actor gives an empty name, which makes the signer below fall back to the Author
        // tag.
        String actorName = actor == null ? "" : DocumentProvenance.rpName(actor);
        class_2487 nbt = stack.method_7948();
        String stamped = stampEntry(seal);
        // Seals are merged like signatures; Seal and OfficialSeal then both hold the latest raw
        // seal text.
        String seals = mergeEntry(nbt.method_10558("Seals"), nbt.method_10558("Seal"), stamped);
        nbt.method_10582("Seals", seals);
        nbt.method_10582("Seal", seal);
        nbt.method_10582("OfficialSeal", seal);
        nbt.method_10582("LastSealAt", LocalDateTime.now().format(DOCUMENT_DATE_FORMAT));
        // The history gets the stamped entry, the raw seal, the actor's UUID (null without an
        // actor) and the name.
        DocumentSealHistory.record(nbt, stamped, seal, actor == null ? null : actor.method_5667(), actorName);
        // Without an actor, a plain seal(stack, s) signs in the author's name; sealSystem passes
        // appendSignature false and never signs.
        String signer = actorName.isBlank() ? nbt.method_10558("Author") : actorName;
        if (appendSignature && !signer.isBlank()) {
            sign(stack, signer, actor);
        }
        // Only the no-signature path projects here, since sign already projects the book tag when
        // it runs.
        if (!appendSignature && stack.method_31574(class_1802.field_8360)) {
            stack.method_7980(DocumentWrittenBookData.project(nbt));
        }
        // For a player actor, a hand holding this exact instance gets the finalizedCopy result,
        // which differs only if this seal has just finalized the document. Then the inventory is
        // marked changed and the open container resynced so the client sees the new tag.
        if (actor != null) {
            class_1268[] hands = class_1268.values();
            for (class_1268 hand : hands) {
                // Reference equality: an identical copy held elsewhere is not replaced.
                if (actor.method_5998(hand) == stack) {
                    actor.method_6122(hand, finalizedCopy(stack));
                }
            }
            actor.method_31548().method_5431();
            actor.field_7512.method_7623();
        }
        return true;
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        class_2487 nbt = stack.method_7969();
        // A stack without a tag shows only the blank-document line.
        if (nbt == null) {
            tooltip.add(class_2561.method_43470("Document vierge").method_27692(class_124.field_1080));
            return;
        }

        tooltip.add(class_2561.method_43470("Type : " + nbt.method_10558("Type")).method_27692(class_124.field_1065));
        tooltip.add(class_2561.method_43470("Auteur : " + DocumentProvenance.displayAuthor(nbt)).method_27692(class_124.field_1080));
        String visualStyle = nbt.method_10558("VisualStyle");
        if (!visualStyle.isBlank()) {
            tooltip.add(class_2561.method_43470("Format : " + visualStyle).method_27692(class_124.field_1077));
        }
        String createdAt = nbt.method_10558("CreatedAt");
        if (!createdAt.isBlank()) {
            tooltip.add(class_2561.method_43470("Date : " + displayDate(createdAt)).method_27692(class_124.field_1063));
        }
        int signatureCount = DocumentProvenance.signatureCount(nbt);
        // Signatures are counted by DocumentProvenance, but seals from the Seals and Seal strings
        // rather than from DocumentSealHistory.
        int sealCount = entryCount(nbt.method_10558("Seals"), nbt.method_10558("Seal"));
        if (signatureCount > 0 || sealCount > 0) {
            tooltip.add(class_2561.method_43470("Signatures : " + signatureCount + " | Sceaux : " + sealCount)
                .method_27692(class_124.field_1077));
        }
        tooltip.add(class_2561.method_43470("Clic droit pour lire.").method_27692(class_124.field_1054));
    }

    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        return useDocument(world, user, hand);
    }

    private static class_1271<class_1799> useDocument(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        // Returns at once on the client; conversion, payment and reading happen only on the
        // server.
        if (world.method_8608()) return class_1271.method_29237(stack, true);
        // A finalized document is swapped into the hand before anything reads its tag, so the
        // steps below see the projected tag.
        class_1799 book = finalizedCopy(stack);
        if (book != stack) {
            user.method_6122(hand, book);
            stack = book;
        }

        class_2487 nbt = stack.method_7969();
        if (nbt == null) {
            user.method_7353(RpText.info("Document vierge."), false);
            return class_1271.method_22427(stack);
        }

        // Looking at a scribe while holding any document opens the scribe screen instead of
        // reading or paying.
        if (user instanceof class_3222 player && tryOpenLookedAtScribe(player)) {
            return class_1271.method_22427(stack);
        }

        // The hand is read again because payment seals the receipt, and the seal may have replaced
        // the held stack with a finalized copy.
        if (tryPayFineReceipt(user, stack, nbt)) {
            return class_1271.method_22427(user.method_5998(hand));
        }

        // The chat output below is only a fallback for when openDocumentRead returns false.
        if (user instanceof class_3222 player && RenrenixPackets.openDocumentRead(player, nbt)) {
            return class_1271.method_22427(stack);
        }

        user.method_7353(RpText.header(nbt.method_10558("Type")), false);
        user.method_7353(RpText.field("Titre", nbt.method_10558("Title")), false);
        user.method_7353(RpText.readable(RpText.chatSafe(nbt.method_10558("Content")), class_124.field_1068), false);
        user.method_7353(RpText.field("Auteur", DocumentProvenance.displayAuthor(nbt)), false);

        String createdAt = nbt.method_10558("CreatedAt");
        if (!createdAt.isBlank()) {
            user.method_7353(RpText.field("Date", displayDate(createdAt)), false);
        }
        String signatures = DocumentProvenance.displaySignatures(nbt);
        if (!signatures.isBlank()) {
            // Each stored line becomes its own chat message; blank lines are skipped.
            for (String signature : signatures.split("\n")) {
                if (!signature.isBlank()) user.method_7353(RpText.readable("+ Signature : " + RpText.chatSafe(signature), class_124.field_1077), false);
            }
        }
        String seals = DocumentSealHistory.display(nbt);
        if (!seals.isBlank()) {
            for (String seal : seals.split("\n")) {
                if (!seal.isBlank()) user.method_7353(RpText.readable("* Sceau : " + RpText.chatSafe(seal), class_124.field_1065), false);
            }
        }
        return class_1271.method_22427(stack);
    }

    private static boolean tryOpenLookedAtScribe(class_3222 player) {
        NpcManager.Npc scribe = findLookedAtScribe(player);
        if (scribe == null) return false;
        RenrenixPackets.openDocumentScribe(player, scribe);
        return true;
    }

    /**
     * Picks the nearest scribe NPC, by role or job, in the player's world whose point one block
     * above its live position is within 4.25 blocks of the eyes. The direction must lie within
     * about 44 degrees of the look vector (dot at least 0.72). bestDistance shrinks with each
     * match: a scribe straight ahead at 3 blocks wins, and one at 4 blocks is then skipped.
     */
    private static NpcManager.Npc findLookedAtScribe(class_3222 player) {
        String world = player.method_37908().method_27983().method_29177().toString();
        class_243 eye = player.method_33571();
        class_243 look = player.method_5828(1.0F).method_1029();
        NpcManager.Npc best = null;
        double bestDistance = 4.25;
        for (NpcManager.Npc npc : NpcManager.list(player.method_5682())) {
            if (!"scribe".equals(npc.role) && !"scribe".equals(npc.job)) continue;
            if (!world.equals(npc.world)) continue;
            class_243 position = NpcManager.livePosition(player.method_5682(), npc);
            if (position == null) continue;

            class_243 target = position.method_1031(0.0, 1.0, 0.0);
            class_243 toNpc = target.method_1020(eye);
            double distance = toNpc.method_1033();
            // Distances of 0.01 or less are skipped before toNpc is normalized.
            if (distance <= 0.01 || distance > bestDistance) continue;

            double dot = look.method_1026(toNpc.method_1029());
            if (dot < 0.72) continue;

            best = npc;
            bestDistance = distance;
        }
        return best;
    }

    /**
     * Only the main-hand stack is checked, and it must carry a tag.
     */
    public static boolean payHeldFineReceipt(class_3222 player) {
        class_1799 stack = player.method_6047();
        return isDocument(stack) && stack.method_7985()
            && tryPayFineReceipt(player, stack, stack.method_7969());
    }

    /**
     * Returns false only when the tag is not an unpaid receipt or the user is not a server player.
     * Every other outcome, errors included, returns true so useDocument stops there and does not
     * show the document.
     */
    private static boolean tryPayFineReceipt(class_1657 user, class_1799 stack, class_2487 nbt) {
        if (!nbt.method_10577("RenrenixFineReceipt") || nbt.method_10577("FinePaid")) return false;
        if (!(user instanceof class_3222 player)) return false;

        int code = Math.max(0, nbt.method_10550("FineCode"));
        int amount = Math.max(0, nbt.method_10550("FineAmount"));
        if (code <= 0 || amount <= 0) {
            player.method_7353(RpText.error("Ce reçu d'amende est invalide."), false);
            return true;
        }

        RpProfile profile = RpDataManager.get(player);
        // The receipt is bound to a player code, and it must match the holder's profile code.
        if (profile.getPlayerCode() != code) {
            player.method_7353(RpText.error("Ce reçu d'amende n'est pas à votre nom."), false);
            return true;
        }

        JusticeManager.CriminalRecord record = JusticeManager.getRecord(player.method_5682(), player.method_5667());
        // The record's pending fines must still cover the amount; a missing record or a smaller
        // sum is refused before any money is taken.
        if (record == null || record.pendingFines < amount) {
            player.method_7353(RpText.error("Ce reçu ne correspond plus à une amende due. Consultez le greffier."), false);
            return true;
        }

        String coinType = nbt.method_10558("FineCoinType");
        int coinAmount = Math.max(0, nbt.method_10550("FineCoinAmount"));
        // With a valid coin type and positive count, the stored coins are taken through
        // takeCoinsOrValue; otherwise the plain amount is taken.
        boolean hasCoinFine = MoneyManager.isValidCoinType(coinType) && coinAmount > 0;
        String amountText = hasCoinFine ? MoneyManager.describeCoins(coinAmount, coinType) : MoneyManager.describeValue(amount);
        boolean paid = hasCoinFine
            ? MoneyManager.takeCoinsOrValue(player, coinType, coinAmount)
            : MoneyManager.take(player, amount);
        if (!paid) {
            player.method_7353(RpText.error("Vous n'avez pas assez de monnaie pour payer cette amende."), false);
            player.method_7353(RpText.coin("Montant dû : " + amountText + "."), false);
            return true;
        }

        String actor = profile.getDisplayName(player.method_5477().getString());
        // The fine is cleared only after payment succeeds; then the receipt is flagged, its
        // content rewritten, and a seal "Amende réglée" is added and signed by the payer.
        JusticeManager.payFine(player, amount, actor);
        nbt.method_10556("FinePaid", true);
        nbt.method_10582("FinePaidAt", LocalDateTime.now().format(DOCUMENT_DATE_FORMAT));
        nbt.method_10582("Content", markFinePaid(nbt.method_10558("Content")));
        RpDocumentItem.seal(stack, "Amende réglée", player);
        player.method_7353(RpText.success("Amende payée : " + amountText + "."), false);
        player.method_7353(RpText.info("Conservez ce reçu comme preuve de paiement."), false);
        return true;
    }

    public static String displayDate(String value) {
        try {
            // Only ISO instants are converted, into the system default zone; anything else, such
            // as CreatedAt from create, is returned unchanged.
            return Instant.parse(value).atZone(ZoneId.systemDefault()).format(DOCUMENT_DATE_FORMAT);
        } catch (DateTimeParseException ignored) {
            return value;
        }
    }

    public static String normalizeDocumentType(String type) {
        return DocumentTypeKeys.normalize(type);
    }

    public static String templateContent(String type, String title) {
        String name = displayType(type);
        // A null or blank title falls back to the display label, so a type whose normalized key is
        // unlisted with a null title gives "Titre : Document|Contenu :".
        String cleanTitle = title == null || title.isBlank() ? name : title.trim();
        // Fields are joined with '|', which create turns into newlines.
        return switch (normalizeDocumentType(type)) {
            case "lettre" -> "Objet : " + cleanTitle + "|Destinataire :|Message :|Signature :";
            case "contrat" -> "Objet du contrat : " + cleanTitle + "|Partie A :|Partie B :|Clauses :|Durée :|Engagement :";
            case "certificat" -> "Certificat : " + cleanTitle + "|Personne concernée :|Code :|Décision :|Autorité :";
            case "permis", "permiscommerce", "permisarme", "permisvoyage" -> "Permis : " + cleanTitle + "|Titulaire :|Code :|Droits accordés :|Limites :|Validité :";
            case "mandat", "mandatarret" -> "Mandat : " + cleanTitle + "|Personne concernée :|Code :|Motif :|Consigne :|Autorité :";
            case "acte", "actelocation", "actevente" -> "Acte : " + cleanTitle + "|Lieu :|Propriétaire :|Code :|Conditions :|Validité :";
            case "avisrecherche" -> "Avis de Recherche : " + cleanTitle + "|Code :|Statut : Avis de Recherche Actif|Prime :|Raison :|Consigne : Amener cette personne à la Guilde d'Renrenix.";
            case "recu" -> "Reçu : " + cleanTitle + "|Bénéficiaire :|Code :|Montant :|Statut :";
            case "rapport" -> "Rapport : " + cleanTitle + "|Lieu :|Personnes concernées :|Faits observés :|Conclusion :";
            case "decret" -> "Décret : " + cleanTitle + "|Autorité :|Décision :|Application :|Durée :";
            default -> "Titre : " + cleanTitle + "|Contenu :";
        };
    }

    private static String visualStyle(String type) {
        // create already passes a normalized key, which is normalized once more here.
        return switch (normalizeDocumentType(type)) {
            case "lettre" -> "Parchemin";
            case "contrat" -> "Contrat relié";
            case "certificat" -> "Certificat officiel";
            case "permis", "permiscommerce", "permisarme", "permisvoyage" -> "Permis scellé";
            case "mandat", "mandatarret" -> "Mandat de justice";
            case "acte", "actelocation", "actevente" -> "Acte notarié";
            case "avisrecherche" -> "Avis public";
            case "recu" -> "Reçu";
            case "rapport" -> "Rapport de Guilde";
            case "decret" -> "Décret officiel";
            default -> "Document";
        };
    }

    private static String formatContent(String content) {
        return content == null ? "" : content.replace('|', '\n');
    }

    private static String markFinePaid(String content) {
        String clean = content == null ? "" : content;
        // The period variant must be replaced before the bare lowercase one, otherwise "Statut :
        // amende à régler." would become "Statut : Amende réglée.." with two periods.
        clean = clean.replace("Statut : Amende à régler.", "Statut : Amende réglée.");
        clean = clean.replace("Statut : amende à régler.", "Statut : Amende réglée.");
        clean = clean.replace("Statut : amende à régler", "Statut : Amende réglée.");
        clean = clean.replace("Statut : amende a regler", "Statut : Amende réglée.");
        clean = clean.replace("Statut : Amende a regler", "Statut : Amende réglée.");
        // The payment line is appended only once, even if a receipt is marked paid again.
        if (!clean.contains("Payé le :")) {
            clean += "\nPayé le : " + LocalDateTime.now().format(DOCUMENT_DATE_FORMAT);
        }
        return clean;
    }

    private static String stampEntry(String value) {
        // Trims the value: "  Sceau  " becomes "Sceau - " plus the current time in
        // DOCUMENT_DATE_FORMAT, and blank input gives an empty entry.
        String clean = value == null ? "" : value.trim();
        if (clean.isBlank()) {
            return "";
        }
        return clean + " - " + LocalDateTime.now().format(DOCUMENT_DATE_FORMAT);
    }

    private static String mergeEntry(String existing, String legacy, String value) {
        return DocumentProvenance.appendEntry(existing, legacy, value);
    }

    private static boolean containsLine(String existing, String value) {
        if (existing == null || existing.isBlank()) return false;
        for (String line : existing.split("\n")) {
            if (line.trim().equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    private static int entryCount(String current, String legacy) {
        return DocumentProvenance.entryCount(current, legacy);
    }
}
