/*
 * Keeps in-game letters per recipient in one JSON file and moves them between that file and player
 * inventories. post cleans and checks the text, finds the recipient by registry code or name, and
 * enforces the cooldown and quotas. It then takes one paper, builds a signed and sealed document
 * stack, copies that stack's tags into a StoredLetter and saves. collect and take rebuild the
 * stack with toStack and place it in a free slot. take records a claiming flag, saves the player's
 * data and only then removes the letter, undoing earlier steps when a save fails. Every public
 * method that touches the letters or the LAST_SEND map is synchronized on the class, and each
 * letter operation starts from load.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import fr.renrenix.rp.documents.DocumentProvenance;
import fr.renrenix.rp.items.RpDocumentItem;
import fr.renrenix.rp.mixin.PlayerManagerInvoker;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Boîte aux lettres persistante indexée par UUID du destinataire. Une lettre reste
 * dans le registre serveur jusqu'au retrait par le destinataire, à condition que
 * son inventaire possède une place libre.
 */
public final class MailManager {
    /**
     * Limits in characters, applied by cleanSingleLine and cleanContent before a letter is built.
     * StoredLetter.normalize uses its own bounds, wider for some fields, when data is reloaded.
     */
    public static final int MAX_RECIPIENT_LENGTH = 64;
    public static final int MAX_TITLE_LENGTH = 64;
    public static final int MAX_CONTENT_LENGTH = 768;
    /**
     * Quotas checked in post before any paper is taken: the size of one recipient's box, one
     * sender's letters across all boxes, and one sender's letters within a single box. collect
     * moves at most MAX_COLLECT_PER_ACTION letters per call.
     */
    public static final int MAX_PENDING_PER_RECIPIENT = 64;
    public static final int MAX_PENDING_PER_SENDER = 96;
    public static final int MAX_PENDING_PER_SENDER_AND_RECIPIENT = 12;
    public static final int MAX_COLLECT_PER_ACTION = 16;
    /**
     * Minimum gap between two successful sends by one sender. It is skipped when the flag tested
     * in post is set.
     */
    public static final long SEND_COOLDOWN_MILLIS = 5_000L;

    /**
     * Pretty printing only changes the layout of mail.json. Both load and save use this instance.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Last send time in milliseconds per sender UUID, held only in memory. It is written only
     * after a letter is saved, trimmed by pruneRuntime and emptied by clearRuntime.
     */
    private static final Map<UUID, Long> LAST_SEND = new LinkedHashMap<>();

    private MailManager() {
    }

    /**
     * Checks run before any side effect, so every rejection leaves the inventory and the mail file
     * untouched. Paper is taken only after every check has passed, and it is given back if the
     * save fails. On success the result carries the new letter id.
     */
    public static synchronized SendResult post(class_3222 sender, String recipientInput, String titleInput, String contentInput) {
        if (sender == null || sender.method_5682() == null) return SendResult.error("Service postal indisponible.");
        // After cleaning, the recipient and title are single lines, while the content keeps its
        // line breaks.
        String recipientText = cleanSingleLine(recipientInput, MAX_RECIPIENT_LENGTH);
        String title = cleanSingleLine(titleInput, MAX_TITLE_LENGTH);
        String content = cleanContent(contentInput, MAX_CONTENT_LENGTH);
        if (recipientText.isBlank()) return SendResult.error("Indiquez le nom du destinataire inscrit aux registres, ou son numéro de registre.");
        if (title.isBlank()) return SendResult.error("L'objet de la lettre est obligatoire.");
        if (content.isBlank()) return SendResult.error("La lettre ne peut pas être vide.");
        RpProfile senderProfile = RpDataManager.get(sender);
        // The sender needs a positive code, because it is printed in the signature and stored in
        // senderCode, which StoredLetter.normalize requires to be above zero.
        if (!senderProfile.isFirstJoinCompleted() || senderProfile.getPlayerCode() <= 0) {
            return SendResult.error("Votre personnage doit d'abord être inscrit dans les registres d'Renrenix.");
        }
        long now = System.currentTimeMillis();
        long last = LAST_SEND.getOrDefault(sender.method_5667(), 0L);
        // Example: a last send 2,300 ms ago gives wait 2,700, shown as (2,700 + 999) / 1,000 = 3
        // seconds. With no entry, last is 0 and wait is far below zero, so a sender's first send
        // passes this check.
        long wait = SEND_COOLDOWN_MILLIS - (now - last);
        if (!sender.method_31549().field_7477 && wait > 0L) {
            return SendResult.error("Patientez " + Math.max(1L, (wait + 999L) / 1000L) + " seconde(s) avant un nouvel envoi.");
        }
        Recipient recipient = resolveRecipient(sender.method_5682(), recipientText);
        if (recipient == null) return SendResult.error("Destinataire introuvable dans les registres d'Renrenix. Vérifiez son nom ou son numéro de registre.");
        // This comparison runs after resolution, so naming yourself by code or by name is refused
        // either way.
        if (sender.method_5667().equals(recipient.uuid())) return SendResult.error("Vous ne pouvez pas vous envoyer une lettre à vous-même.");

        MailData data = load(sender.method_5682());
        // computeIfAbsent adds an empty box to the loaded data. That box reaches the file only if
        // the save below runs.
        List<StoredLetter> box = data.boxes.computeIfAbsent(recipient.uuid().toString(), ignored -> new ArrayList<>());
        if (box.size() >= MAX_PENDING_PER_RECIPIENT) return SendResult.error("La boîte de ce destinataire est pleine.");
        // countFrom scans every box, so this quota covers letters waiting for any recipient.
        if (countFrom(data, sender.method_5667()) >= MAX_PENDING_PER_SENDER) return SendResult.error("Trop de vos lettres attendent encore d'être relevées.");
        if (countFromTo(box, sender.method_5667()) >= MAX_PENDING_PER_SENDER_AND_RECIPIENT) return SendResult.error("Ce destinataire doit relever vos courriers précédents avant un nouvel envoi.");

        // Le registre est contrôlé avant l'écriture, puis la feuille est consommée seulement avant l'insertion.
        boolean paperConsumed = takeOnePaper(sender);
        if (!paperConsumed) return SendResult.error("Une feuille de papier est nécessaire pour envoyer une lettre.");
        String senderName = DocumentProvenance.rpName(senderProfile);
        String signature = senderName + " - Code " + senderProfile.getFormattedCode();
        // Pipes separate the lines of the body, and newlines in the content become pipes too. A
        // code of 42 is written as 0042.
        String body = "Destinataire : " + recipient.rpName() + "|Code : " + String.format(Locale.ROOT, "%04d", recipient.code())
                + "|Objet : " + title + "|" + content.replace('\n', '|') + "|Expéditeur : " + signature;
        class_1799 letterStack = RpDocumentItem.create("lettre", title, body, sender);
        RpDocumentItem.sign(letterStack, signature, sender);
        RpDocumentItem.sealSystem(letterStack, "Service postal d'Renrenix");
        // The stack's tag is read back so that the stored letter keeps the author, creation time,
        // signatures and seals exactly as the three calls above set them. toStack can then rebuild
        // the same document later.
        class_2487 document = letterStack.method_7948();
        StoredLetter letter = new StoredLetter();
        letter.id = UUID.randomUUID().toString();
        letter.recipientUuid = recipient.uuid().toString();
        letter.recipientCode = recipient.code();
        letter.recipientName = recipient.rpName();
        letter.senderUuid = sender.method_5667().toString();
        letter.senderCode = senderProfile.getPlayerCode();
        letter.senderName = senderName;
        letter.title = title;
        letter.content = document.method_10558("Content");
        letter.author = document.method_10558("Author");
        letter.createdAt = document.method_10558("CreatedAt");
        letter.signatures = document.method_10558("Signatures");
        letter.signature = document.method_10558("Signature");
        letter.seals = document.method_10558("Seals");
        letter.seal = document.method_10558("Seal");
        letter.provenance = DocumentProvenance.exportMetadata(document);
        letter.postedAt = Instant.now().toString();
        box.add(letter);
        // When the save fails, the letter leaves the in-memory box and the paper is returned. The
        // cooldown is not recorded, so the sender can retry at once.
        if (!save(sender.method_5682(), data)) {
            box.remove(letter);
            if (paperConsumed) refundPaper(sender);
            return SendResult.error("La poste n'a pas pu enregistrer la lettre. Le papier a été rendu.");
        }
        LAST_SEND.put(sender.method_5667(), now);
        // Only a recipient found online by UUID gets an immediate notice.
        class_3222 receiver = sender.method_5682().method_3760().method_14602(recipient.uuid());
        if (receiver != null) receiver.method_7353(RpText.info("Courrier : une lettre de " + senderName + " vous attend dans une boîte aux lettres."), false);
        return SendResult.success("Lettre signée et postée pour " + recipient.rpName() + ".", letter.id);
    }

    /**
     * Takes letters from the front of the box, which is oldest first because post appends. It
     * continues while a free slot exists, up to 16 per call. Unlike take, it neither saves the
     * player's data nor sets claiming.
     */
    public static synchronized CollectResult collect(class_3222 player) {
        if (player == null || player.method_5682() == null) return CollectResult.error("Service postal indisponible.");
        MailData data = load(player.method_5682());
        String key = player.method_5667().toString();
        List<StoredLetter> box = data.boxes.get(key);
        if (box == null || box.isEmpty()) return CollectResult.error("Votre boîte ne contient aucun courrier.");
        int collected = 0;
        // Chaque retrait est persisté avant le placement en inventaire. En cas d'erreur disque, le courrier
        // est remis en tête de liste pour une prochaine tentative.
        while (!box.isEmpty() && collected < MAX_COLLECT_PER_ACTION) {
            // A negative slot ends the loop. If no letter was moved by then, the result is the
            // full-bag error.
            int emptySlot = player.method_31548().method_7376();
            if (emptySlot < 0) break;
            StoredLetter stored = box.remove(0);
            // The removal is saved before the stack is placed. A failed save therefore puts the
            // letter back at index 0 and hands nothing out, while letters already moved in this
            // call stay moved.
            if (!save(player.method_5682(), data)) {
                box.add(0, stored);
                if (collected == 0) {
                    return CollectResult.error("La poste n'a pas pu confirmer le retrait. Réessayez dans un instant.");
                }
                return CollectResult.success(collected, box.size(),
                        "Retrait interrompu après " + collected + " lettre(s).");
            }
            // A letter left claiming by an interrupted take that is already in the inventory is
            // not given twice. It still counts as collected, because it has left the box.
            if (!(stored.claiming && inventoryContainsMail(player, stored.id))) {
                player.method_31548().method_5447(emptySlot, toStack(stored));
                player.method_31548().method_5431();
            }
            collected++;
        }
        // An emptied box is dropped from the map so that the file keeps no empty lists.
        if (box.isEmpty()) {
            data.boxes.remove(key);
            save(player.method_5682(), data);
        }
        if (collected <= 0) return CollectResult.error("Votre besace est pleine.");
        int remaining = box.size();
        // Example: 3 collected with 1 left gives "3 lettres retirées. 1 courrier reste en
        // attente."
        String message = collected + (collected == 1 ? " lettre retirée" : " lettres retirées") + ".";
        if (remaining > 0) message += remaining == 1 ? " 1 courrier reste en attente." : " " + remaining + " courriers restent en attente.";
        return CollectResult.success(collected, remaining, message);
    }

    /**
     * Counts the letters still in the box, including ones marked claiming by an interrupted take.
     * It returns 0 for null arguments or a missing box.
     */
    public static synchronized int pendingCount(MinecraftServer server, UUID recipientUuid) {
        if (server == null || recipientUuid == null) return 0;
        List<StoredLetter> box = load(server).boxes.get(recipientUuid.toString());
        return box == null ? 0 : box.size();
    }

    /**
     * Summaries follow box order, oldest first. The returned list cannot be modified.
     */
    public static synchronized List<MailSummary> listSummaries(MinecraftServer server, UUID recipientUuid) {
        if (server == null || recipientUuid == null) return List.of();
        List<StoredLetter> box = load(server).boxes.get(recipientUuid.toString());
        if (box == null || box.isEmpty()) return List.of();
        List<MailSummary> summaries = new ArrayList<>(Math.min(box.size(), MAX_PENDING_PER_RECIPIENT));
        for (StoredLetter stored : box) {
            summaries.add(new MailSummary(stored.id, stored.title, stored.senderName, stored.senderCode, stored.postedAt));
        }
        return List.copyOf(summaries);
    }

    /**
     * Retrait atomique et sélectif à partir de la liste rendue dans l'interface.
     * Si une autre action a déjà retiré ce courrier, aucun objet n'est ajouté.
     */
    public static synchronized TakeResult take(class_3222 player, String mailIdInput) {
        if (player == null || player.method_5682() == null) return TakeResult.error("Service postal indisponible.");
        // 36 is the length of a UUID string. Longer input is cut, and anything UUID.fromString
        // rejects is answered as if the letter no longer existed.
        String mailId = cleanSingleLine(mailIdInput, 36);
        try {
            UUID.fromString(mailId);
        } catch (RuntimeException exception) {
            return TakeResult.error("Ce courrier n'existe plus.");
        }
        // Three phases follow: mark the letter claiming and save the mail file, place the stack
        // and save the player's data, then remove the letter and save again. Each failure undoes
        // the earlier steps where it can.
        MinecraftServer server = player.method_5682();
        String ownerKey = player.method_5667().toString();
        MailData data = load(server);
        List<StoredLetter> box = data.boxes.get(ownerKey);
        if (box == null || box.isEmpty()) return TakeResult.error("Votre boîte ne contient aucun courrier.");
        int index = indexOf(box, mailId);
        if (index < 0) return TakeResult.error("Ce courrier a déjà été retiré.");
        StoredLetter stored = box.get(index);
        // In this branch no stack is placed; only the box entry is removed, so the player never
        // holds two copies.
        if (stored.claiming && inventoryContainsMail(player, mailId)) {
            // Récupération d'un retrait interrompu après la sauvegarde des données du joueur.
            box.remove(index);
            if (box.isEmpty()) data.boxes.remove(ownerKey);
            if (!save(server, data)) {
                // If this save fails, the letter goes back to its old index with claiming still
                // set, so the next take comes back to this branch.
                restoreLetterInCachedData(data, ownerKey, box, index, stored, false);
                save(server, data);
                return TakeResult.error("La poste n'a pas pu confirmer le retrait. Réessayez dans un instant.");
            }
            return TakeResult.success(box.size(), "Cette lettre était déjà dans votre besace.");
        }

        // The slot is checked only after the recovery branch, which needs no free slot.
        int emptySlot = player.method_31548().method_7376();
        if (emptySlot < 0) return TakeResult.error("Votre besace est pleine : libérez une place.");

        // Phase 1 : journaliser explicitement l'intention avant de remettre l'objet au joueur.
        stored.claiming = true;
        // The flag and its time reach the mail file before the stack is handed out. After a crash
        // between the two saves, inventoryContainsMail can then recognise the letter instead of it
        // being given a second time.
        stored.claimingAt = Instant.now().toString();
        // On failure the flag is cleared in memory only. The file still holds its earlier state.
        if (!save(server, data)) {
            stored.claiming = false;
            stored.claimingAt = "";
            return TakeResult.error("La poste n'a pas pu préparer le retrait. Réessayez dans un instant.");
        }

        // The MailId tag on this stack is what rollbackInventorySlot and inventoryContainsMail
        // match on.
        class_1799 delivered = toStack(stored);
        player.method_31548().method_5447(emptySlot, delivered);
        player.method_31548().method_5431();
        try {
            // Phase 2 : si l'inventaire ne peut pas être écrit sur disque, on rollback le même slot.
            savePlayerData(player);
        } catch (RuntimeException exception) {
            // claiming is cleared and saved only when the slot was emptied and that emptied
            // inventory was saved. Otherwise the letter stays marked, so a later take that finds
            // it in the inventory removes it without handing out a second copy.
            if (rollbackInventorySlot(player, emptySlot, mailId)) {
                stored.claiming = false;
                stored.claimingAt = "";
                save(server, data);
            }
            return TakeResult.error("Le registre n'a pas pu être mis à jour. Aucun courrier n'a été retiré.");
        }

        // Phase 3 : l'inventaire est durable, on peut retirer le courrier de son état préparé.
        box.remove(index);
        // If this empties the box, its map entry goes too; restoreLetterInCachedData puts the same
        // list back when needed.
        if (box.isEmpty()) data.boxes.remove(ownerKey);
        if (!save(server, data)) {
            // The undo runs in reverse order: clear the slot, put the letter back at its index,
            // and clear claiming only if the emptied inventory was saved.
            boolean rollbackSaved = rollbackInventorySlot(player, emptySlot, mailId);
            restoreLetterInCachedData(data, ownerKey, box, index, stored, rollbackSaved);
            save(server, data);
            return TakeResult.error("La poste n'a pas pu confirmer le retrait. Aucun courrier n'a été retiré.");
        }
        int remaining = box.size();
        // The suffix uses collect's wording and is empty when no letter remains.
        String suffix = remaining <= 0 ? "" : remaining == 1 ? " 1 courrier reste en attente." : " " + remaining + " courriers restent en attente.";
        return TakeResult.success(remaining, "Lettre retirée." + suffix);
    }

    /**
     * This method is not synchronized itself and relies on pendingCount for locking. player must
     * not be null.
     */
    public static void notifyPending(class_3222 player) {
        int count = pendingCount(player.method_5682(), player.method_5667());
        if (count > 0) {
            player.method_7353(RpText.info("Courrier : " + count + (count == 1 ? " lettre vous attend dans une boîte aux lettres." : " lettres vous attendent dans une boîte aux lettres.")), false);
        }
    }

    /**
     * Forgets every cooldown, so every sender may post at once afterwards.
     */
    public static synchronized void clearRuntime() {
        LAST_SEND.clear();
    }

    public static synchronized void pruneRuntime(long now) {
        // threshold is now minus max(60,000, 10,000) = 60,000 ms, so entries older than a minute
        // are removed. Such entries are far past the 5-second cooldown, so removing them changes
        // no wait.
        long threshold = now - Math.max(60_000L, SEND_COOLDOWN_MILLIS * 2L);
        LAST_SEND.entrySet().removeIf(entry -> entry.getValue() < threshold);
    }

    /**
     * Rebuilds the document from the stored fields. The seal is written under both Seal and
     * OfficialSeal, and the Mail tags tie the stack back to its letter.
     */
    private static class_1799 toStack(StoredLetter stored) {
        class_1799 stack = RpDocumentItem.create("lettre", stored.title, stored.content, stored.author);
        class_2487 nbt = stack.method_7948();
        nbt.method_10582("CreatedAt", stored.createdAt);
        nbt.method_10582("Signatures", stored.signatures);
        nbt.method_10582("Signature", stored.signature);
        nbt.method_10582("Seals", stored.seals);
        nbt.method_10582("Seal", stored.seal);
        nbt.method_10582("OfficialSeal", stored.seal);
        nbt.method_10556("RenrenixMail", true);
        nbt.method_10582("MailId", stored.id);
        nbt.method_10582("MailRecipientUuid", stored.recipientUuid);
        nbt.method_10569("MailRecipientCode", stored.recipientCode);
        nbt.method_10582("MailRecipientName", stored.recipientName);
        nbt.method_10582("MailSenderUuid", stored.senderUuid);
        nbt.method_10569("MailSenderCode", stored.senderCode);
        nbt.method_10582("MailPostedAt", stored.postedAt);
        DocumentProvenance.restoreMetadata(nbt, stored.provenance);
        stack.method_7977(class_2561.method_43470("Lettre scellée - " + stored.title));
        return RpDocumentItem.finalizedCopy(stack);
    }

    /**
     * Linear search by id that returns -1 when the id is absent.
     */
    private static int indexOf(List<StoredLetter> box, String mailId) {
        for (int index = 0; index < box.size(); index++) {
            if (mailId.equals(box.get(index).id)) return index;
        }
        return -1;
    }

    /**
     * Checks every slot up to the size reported by method_5439 for a stack whose tag holds this
     * MailId.
     */
    private static boolean inventoryContainsMail(class_3222 player, String mailId) {
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (!stack.method_7960() && stack.method_7985() && mailId.equals(stack.method_7969().method_10558("MailId"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the slot only when it still holds this letter. It returns true only if the slot was
     * cleared and the player's data then saved without an exception.
     */
    private static boolean rollbackInventorySlot(class_3222 player, int slot, String mailId) {
        class_1799 current = player.method_31548().method_5438(slot);
        if (current.method_7960() || !current.method_7985()
                || !mailId.equals(current.method_7969().method_10558("MailId"))) {
            return false;
        }
        player.method_31548().method_5447(slot, class_1799.field_8037);
        player.method_31548().method_5431();
        try {
            savePlayerData(player);
            return true;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * putIfAbsent re-attaches the box if its map entry was removed when it emptied. The letter is
     * reinserted only if it is absent, at an index clamped to 0..size, so a repeated call cannot
     * duplicate it.
     */
    private static void restoreLetterInCachedData(MailData data, String ownerKey, List<StoredLetter> box, int index, StoredLetter stored, boolean inventoryWasRolledBack) {
        data.boxes.putIfAbsent(ownerKey, box);
        if (indexOf(box, stored.id) < 0) box.add(Math.min(Math.max(0, index), box.size()), stored);
        if (inventoryWasRolledBack) {
            stored.claiming = false;
            stored.claimingAt = "";
        }
    }

    /**
     * take and rollbackInventorySlot treat any RuntimeException from this call as a failed save.
     */
    private static void savePlayerData(class_3222 player) {
        ((PlayerManagerInvoker) player.method_5682().method_3760()).renrenixRp$savePlayerData(player);
    }

    /**
     * The input is tried as a code first, then as an online player name, then as a name in the
     * server's profile cache. A name must equal the input ignoring case, and the profile must have
     * completed first join. If the input parses as a code and no profile matches, the result is
     * null and no name lookup is tried.
     */
    private static Recipient resolveRecipient(MinecraftServer server, String input) {
        Integer code = parseCode(input);
        if (code != null) {
            for (RpDataManager.StoredProfile stored : RpDataManager.listProfiles(server)) {
                RpProfile profile = stored.profile();
                if (profile.getPlayerCode() == code && profile.isFirstJoinCompleted()) {
                    // For code 42 with no display name set, the fallback text is "Code 0042".
                    return new Recipient(stored.uuid(), profile.getPlayerCode(), profile.getDisplayName("Code " + String.format(Locale.ROOT, "%04d", code)));
                }
            }
            return null;
        }
        class_3222 online = server.method_3760().method_14566(input);
        if (online != null && online.method_7334().getName().equalsIgnoreCase(input)) {
            RpProfile profile = RpDataManager.get(online);
            if (profile.isFirstJoinCompleted() && profile.getPlayerCode() > 0) {
                return new Recipient(online.method_5667(), profile.getPlayerCode(), profile.getDisplayName(online.method_7334().getName()));
            }
        }
        // When method_3793 returns null, cached stays empty and the lookup fails.
        Optional<GameProfile> cached = server.method_3793() == null ? Optional.empty() : server.method_3793().method_14515(input);
        if (cached.isEmpty() || !cached.get().getName().equalsIgnoreCase(input)) return null;
        UUID uuid = cached.get().getId();
        for (RpDataManager.StoredProfile stored : RpDataManager.listProfiles(server)) {
            if (stored.uuid().equals(uuid)) {
                RpProfile profile = stored.profile();
                if (profile.isFirstJoinCompleted() && profile.getPlayerCode() > 0) {
                    return new Recipient(uuid, profile.getPlayerCode(), profile.getDisplayName(cached.get().getName()));
                }
            }
        }
        return null;
    }

    /**
     * Examples: "Code: 0042" loses its prefix and gives 42, and "#7" gives 7. Zero, or more than
     * six digits, gives null, so that input is then resolved as a name.
     */
    private static Integer parseCode(String input) {
        String clean = input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
        clean = clean.replaceFirst("^(code\\s*[:#-]?\\s*|#)", "").trim();
        if (!clean.matches("[0-9]{1,6}")) return null;
        try {
            int parsed = Integer.parseInt(clean);
            return parsed > 0 ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Scans every box, so the cost grows with the total number of stored letters.
     */
    private static int countFrom(MailData data, UUID sender) {
        int count = 0;
        String senderText = sender.toString();
        for (List<StoredLetter> letters : data.boxes.values()) {
            for (StoredLetter letter : letters) if (senderText.equals(letter.senderUuid)) count++;
        }
        return count;
    }

    private static int countFromTo(List<StoredLetter> letters, UUID sender) {
        int count = 0;
        String senderText = sender.toString();
        for (StoredLetter letter : letters) if (senderText.equals(letter.senderUuid)) count++;
        return count;
    }

    // Consomme une feuille de papier dans l'inventaire du joueur.
    private static boolean takeOnePaper(class_3222 player) {
        // Removes one item from the first matching stack, scanning slots from 0. It returns false
        // when no matching stack exists.
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (stack.method_31574(class_1802.field_8407) && !stack.method_7960()) {
                stack.method_7934(1);
                player.method_31548().method_5431();
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts a new paper stack. When insertion returns false, the stack is passed to method_7328
     * instead.
     */
    private static void refundPaper(class_3222 player) {
        class_1799 paper = new class_1799(class_1802.field_8407);
        if (!player.method_31548().method_7394(paper)) player.method_7328(paper, false);
    }

    /**
     * Section signs and line breaks become spaces. The text is trimmed, cut to max and trimmed
     * again, so a 70-character title keeps its first 64 characters minus any trailing spaces.
     */
    private static String cleanSingleLine(String value, int max) {
        String clean = (value == null ? "" : value).replace('\u00a7', ' ').replace('\r', ' ').replace('\n', ' ').trim();
        return clean.length() <= max ? clean : clean.substring(0, max).trim();
    }

    /**
     * Works like cleanSingleLine but keeps line breaks, turning CRLF and a lone CR into LF.
     */
    private static String cleanContent(String value, int max) {
        String clean = (value == null ? "" : value).replace('\u00a7', ' ').replace("\r\n", "\n").replace('\r', '\n').trim();
        if (clean.length() > max) clean = clean.substring(0, max).trim();
        return clean;
    }

    /**
     * Passes MailData::new and normalize to SafeJsonStorage along with the file and the Gson
     * instance.
     */
    private static MailData load(MinecraftServer server) {
        return SafeJsonStorage.load(file(server), GSON, MailData.class, MailData::new, MailManager::normalize, "courrier postal");
    }

    private static boolean save(MinecraftServer server, MailData data) {
        return SafeJsonStorage.save(file(server), GSON, data, "courrier postal");
    }

    /**
     * mail.json sits in a renrenix-rp folder inside the server directory chosen by
     * class_5218.field_24188.
     */
    private static Path file(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("mail.json");
    }

    /**
     * Drops boxes whose key is not a UUID or whose list is null. It also drops letters that are
     * null or fail StoredLetter.normalize, then any box left empty.
     */
    private static void normalize(MailData data) {
        if (data.boxes == null) data.boxes = new LinkedHashMap<>();
        Iterator<Map.Entry<String, List<StoredLetter>>> boxes = data.boxes.entrySet().iterator();
        while (boxes.hasNext()) {
            Map.Entry<String, List<StoredLetter>> entry = boxes.next();
            try { UUID.fromString(entry.getKey()); } catch (RuntimeException exception) { boxes.remove(); continue; }
            if (entry.getValue() == null) { boxes.remove(); continue; }
            entry.getValue().removeIf(stored -> stored == null || !stored.normalize(entry.getKey()));
            if (entry.getValue().isEmpty()) boxes.remove();
        }
    }

    /**
     * Error results carry an empty mailId.
     */
    public record SendResult(boolean success, String message, String mailId) {
        private static SendResult success(String message, String mailId) { return new SendResult(true, message, mailId); }
        private static SendResult error(String message) { return new SendResult(false, message, ""); }
    }

    public record CollectResult(boolean success, int collected, int remaining, String message) {
        private static CollectResult success(int collected, int remaining, String message) { return new CollectResult(true, collected, remaining, message); }
        private static CollectResult error(String message) { return new CollectResult(false, 0, 0, message); }
    }

    /**
     * Success results clamp remaining at zero, while errors use -1.
     */
    public record TakeResult(boolean success, int remaining, String message) {
        private static TakeResult success(int remaining, String message) { return new TakeResult(true, Math.max(0, remaining), message); }
        private static TakeResult error(String message) { return new TakeResult(false, -1, message); }
    }

    public record MailSummary(String id, String title, String senderName, int senderCode, String postedAt) { }

    private record Recipient(UUID uuid, int code, String rpName) { }

    /**
     * Keys are recipient UUID strings. LinkedHashMap keeps the order of boxes stable in the file.
     */
    private static final class MailData { private Map<String, List<StoredLetter>> boxes = new LinkedHashMap<>(); }

    private static final class StoredLetter {
        private String id = "";
        private String recipientUuid = "";
        private int recipientCode;
        private String recipientName = "";
        private String senderUuid = "";
        private int senderCode;
        private String senderName = "";
        private String title = "";
        private String content = "";
        private String author = "";
        private String createdAt = "";
        private String signatures = "";
        private String signature = "";
        private String seals = "";
        private String seal = "";
        private String provenance = "";
        private String postedAt = "";
        /**
         * Set in take's first phase and cleared on rollback. A letter with this flag set may
         * already sit in the recipient's inventory.
         */
        private boolean claiming;
        private String claimingAt = "";

        /**
         * Rejects a letter whose id, owner or sender is not a UUID. recipientUuid is overwritten
         * with the box key, so a letter always matches the box it is stored in. Text is cleaned
         * again with reload bounds, and content may hold up to 1,200 characters, more than
         * MAX_CONTENT_LENGTH, because it is read back from the document tag. The method returns
         * false for non-positive codes or a blank title, content or author.
         */
        private boolean normalize(String boxOwner) {
            try {
                UUID.fromString(id);
                UUID.fromString(boxOwner);
                UUID.fromString(senderUuid);
            } catch (RuntimeException exception) {
                return false;
            }
            recipientUuid = boxOwner;
            recipientName = cleanSingleLine(recipientName, 80);
            senderName = cleanSingleLine(senderName, 80);
            title = cleanSingleLine(title, MAX_TITLE_LENGTH);
            content = cleanContent(content, 1_200);
            author = cleanSingleLine(author, 80);
            createdAt = cleanSingleLine(createdAt, 64);
            signatures = cleanContent(signatures, 512);
            signature = cleanSingleLine(signature, 128);
            seals = cleanContent(seals, 512);
            seal = cleanSingleLine(seal, 128);
            postedAt = cleanSingleLine(postedAt, 64);
            claimingAt = cleanSingleLine(claimingAt, 64);
            return recipientCode > 0 && senderCode > 0 && !title.isBlank() && !content.isBlank() && !author.isBlank();
        }
    }
}
