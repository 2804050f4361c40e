/*
 * Runs PNJ repair counters and profession equipment workshops: a per-server JSON registry maps PNJ
 * ids to Service settings, and the methods that create or adopt a PNJ add entries to it. A player
 * interaction checks access, then builds a snapshot that holds either the first-outfit catalogue
 * or the trade offers plus a repair quote for the held item. Each snapshot records a single-use
 * Session under a random nonce in a per-server session book. A later action call consumes that
 * nonce and rechecks that the PNJ, offer, held item and rule still match what was shown before it
 * buys, trades or repairs. The setters for price, enabled state and item rules save first and
 * restore the old value if saving fails, then drop that PNJ's open sessions so stale quotes cannot
 * be confirmed.
 */
package fr.renrenix.rp.jobs.forge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.NpcTradeManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.items.FrenchItemNames;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.jobs.alchemy.AlchemyRescueNpcManager;
import fr.renrenix.rp.jobs.transaction.DurablePlayerDataProof;
import fr.renrenix.rp.jobs.transaction.DurableTransactionPolicy;
import fr.renrenix.rp.mixin.PlayerManagerInvoker;
import fr.renrenix.rp.network.BlacksmithPackets;
import fr.renrenix.rp.notifications.GameplayFeedback;
import fr.renrenix.rp.notifications.GameplayNotice;
import fr.renrenix.rp.npc.NpcServiceAccess;
import fr.renrenix.rp.npc.voice.NpcVoiceEvent;
import fr.renrenix.rp.npc.voice.NpcVoiceManager;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/** Durable PNJ repair services using the repair policy. */
public final class BlacksmithNpcManager {
    /**
     * Pretty-printed for the services file, and also used to turn each trade offer into JSON for
     * OfferProof.definition, so that a change to any serialized field of an offer shows up when
     * the two strings are compared.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Capacity handed to each server's BlacksmithSessionBook when it is first created.
     */
    private static final int MAX_SESSIONS = 256;
    /**
     * Keyed weakly by server, so the book of a server no longer referenced can be collected;
     * stopped() also removes it explicitly.
     */
    private static final Map<MinecraftServer, BlacksmithSessionBook<Session>> SESSIONS = new WeakHashMap<>();

    /**
     * Settings for one PNJ, persisted in blacksmith-services.json; load normalizes null fields and
     * rejects an unknown equipmentJob or a repairPriceSilver outside -1..999999.
     */
    public static final class Service {
        public boolean enabled = true;
        /** Non-empty when the PNJ runs one profession's equipment workshop. */
        public String equipmentJob = "";
        /** General silver-coin rate for every equipped damaged item. -1 means disabled. */
        public int repairPriceSilver = -1;
        /**
         * Per-item overrides keyed by item id; each key must equal its rule's itemId, and there
         * are at most 256 entries, checked both by rule() and by load.
         */
        public Map<String, BlacksmithRepairPolicy.Rule> repairs = new LinkedHashMap<>();
    }

    /**
     * Root of the JSON file; load requires positive ids, non-null services and at most 4096
     * entries.
     */
    private static final class Data { Map<Integer, Service> npcs = new LinkedHashMap<>(); }
    /**
     * What the player was shown for one trade offer: the offer serialized to JSON and the price
     * text computed for that player; action only trades when both still equal the current values.
     */
    private record OfferProof(String definition, String price) {}
    /**
     * Authority granted by one snapshot, valid until expires (wall-clock milliseconds, 60 seconds
     * after the snapshot). Outfit sessions carry an empty held stack, a null rule, no offers and
     * the outfit quote signature. Counter sessions carry a null outfitQuote, a copy of the held
     * stack, the repair rule and the offer proofs.
     */
    private record Session(int npc, UUID nonce, long expires, int heldSlot, class_1799 held,
                           BlacksmithRepairPolicy.Rule rule, Map<Integer, OfferProof> offers, String outfitQuote) {}
    /**
     * A null voice means no voice line is played for this result.
     */
    public record Result(boolean success, String message, NpcVoiceEvent voice) {}

    private BlacksmithNpcManager() {}

    /**
     * True for registered PNJs and also for unregistered ones whose role and serviceKey map to a
     * workshop profession; ensureEquipmentService registers the latter on first interaction.
     */
    public static boolean manages(MinecraftServer server, NpcManager.Npc npc) {
        return npc != null && (load(server).npcs.containsKey(npc.id)
                || !EquipmentWorkshopPolicy.profession(npc.role, npc.serviceKey).isEmpty());
    }
    /**
     * Returns an immutable copy of the ids, so callers cannot alter the registry through it.
     */
    public static List<Integer> configured(MinecraftServer server) { return List.copyOf(load(server).npcs.keySet()); }
    /**
     * Null when the PNJ has no entry in the registry.
     */
    public static Service service(MinecraftServer server, int npc) { return load(server).npcs.get(npc); }

    /**
     * BlacksmithAdoptionPolicy decides whether the PNJ qualifies and saves through the supplied
     * callback; open sessions are dropped only when adoption actually took place.
     */
    public static boolean adopt(MinecraftServer server, int npcId) {
        NpcManager.Npc npc = NpcManager.get(server, npcId);
        if (npc == null) return false;
        Data data = load(server);
        BlacksmithAdoptionPolicy.Candidate candidate =
                new BlacksmithAdoptionPolicy.Candidate(npc.id, npc.isActive(), npc.role,
                        npc.job, npc.serviceKey, npc.entityUuid);
        boolean adopted = BlacksmithAdoptionPolicy.install(data.npcs, candidate, new Service(),
                () -> save(server, data));
        if (adopted) invalidateSessions(server, npcId);
        return adopted;
    }

    /** Spawns a blacksmith entity and remembers its durable shop identity. */
    public static NpcManager.Npc create(class_3222 staff, String name) {
        // Spawns at the staff member's own world and position.
        return create(staff.method_51469(), staff.method_19538(), name);
    }

    /** Spawns a blacksmith at the given position. */
    public static NpcManager.Npc create(class_3218 world, net.minecraft.class_243 position, String name) {
        // An empty equipment job marks a general blacksmith rather than a profession workshop.
        return create(world, position, name, "");
    }

    /** Creates a professional equipment counter without pretending it is a universal blacksmith. */
    public static NpcManager.Npc createEquipmentWorkshop(class_3222 staff, String job, String name) {
        return createEquipmentWorkshop(staff.method_51469(), staff.method_19538(), job, name);
    }

    /** Creates a non-blacksmith equipment counter in any world. */
    public static NpcManager.Npc createEquipmentWorkshop(class_3218 world,
                                                         net.minecraft.class_243 position,
                                                         String job, String name) {
        // Unknown jobs return null before anything is staged, so nothing needs rolling back.
        if (!EquipmentWorkshopPolicy.JOBS.contains(job)) return null;
        return create(world, position, name, job);
    }

    /**
     * Creation runs in stages: the PNJ is staged inactive, its service is saved, the voice is
     * ensured, the PNJ is committed, and then it is activated and confirmed. A failing stage
     * undoes the earlier ones. If the undo save itself fails, the service entry is put back so the
     * in-memory registry keeps matching the file and the staged PNJ.
     */
    private static NpcManager.Npc create(class_3218 world, net.minecraft.class_243 position,
                                         String name, String equipmentJob) {
        MinecraftServer server = world.method_8503();
        // Staged with "forgeron" as its job for general blacksmiths or the workshop job otherwise,
        // and with a unique key made from "blacksmith_" and a random UUID.
        NpcManager.ManagedNpcMutation mutation = NpcManager.stageInactiveManagedNpc(world,
                position, 0, "vendeur", equipmentJob.isEmpty() ? "forgeron" : equipmentJob,
                name, "blacksmith_" + UUID.randomUUID());
        if (!mutation.success()) return null;
        Service service = new Service();
        service.equipmentJob = equipmentJob;
        Data data = load(server);
        data.npcs.put(mutation.npcId(), service);
        // If the registry cannot be written, the entry is dropped and the staged PNJ is rolled
        // back before anything else is touched.
        if (!save(server, data)) {
            data.npcs.remove(mutation.npcId());
            NpcManager.rollbackManagedNpc(mutation);
            return null;
        }
        // The PNJ is rolled back only once the registry without its entry is saved; otherwise the
        // entry is restored, so the file never lists a PNJ that was rolled back.
        if (!ensureVoice(server, mutation.npcId())) {
            Service staged = data.npcs.remove(mutation.npcId());
            if (save(server, data)) NpcManager.rollbackManagedNpc(mutation);
            else data.npcs.put(mutation.npcId(), staged);
            return null;
        }
        // A failed commit also clears any voice assignment made by ensureVoice, by configuring
        // null, before the PNJ is rolled back.
        if (!NpcManager.commitManagedNpc(mutation)) {
            Service staged = data.npcs.remove(mutation.npcId());
            if (save(server, data)) {
                NpcVoiceManager.configure(server, mutation.npcId(), null);
                NpcManager.rollbackManagedNpc(mutation);
            } else {
                data.npcs.put(mutation.npcId(), staged);
            }
            return null;
        }
        // Activation is confirmed by reading the PNJ back after the cached npcs.json is
        // invalidated, so the check runs against what was written rather than memory; if either
        // step fails, completeCreation deactivates the PNJ.
        NpcManager.Npc ready = completeCreation(mutation.npcId(),
                id -> NpcManager.setActive(server, id, true),
                id -> {
                    SafeJsonStorage.invalidate(server.method_27050(class_5218.field_24188)
                            .resolve("renrenix-rp/npcs.json"));
                    return NpcManager.get(server, id);
                },
                id -> NpcManager.setActive(server, id, false));
        // Null here means the PNJ was deactivated while its registry and voice entries were kept;
        // only a warning is logged.
        if (ready == null) {
            RenrenixRpMod.LOGGER.warn(
                    "Création du comptoir forgeron #{} non confirmée ; registre conservé pour "
                            + "vérification, aucune réussite annoncée", mutation.npcId());
        }
        return ready;
    }

    /**
     * Workshops with an equipment job skip voice setup. A general blacksmith keeps any existing
     * assignment, or else gets the "forgeron" voice with the values 1F and 250; the result is
     * false only when none exists and configure fails.
     */
    private static boolean ensureVoice(MinecraftServer server, int npc) {
        Service forgeron = service(server, npc);
        if (forgeron != null && !forgeron.equipmentJob.isEmpty()) return true;
        return NpcVoiceManager.assignment(server, npc) != null
                || NpcVoiceManager.configure(server, npc,
                new NpcVoiceManager.Assignment("forgeron", 1F, 250));
    }

    /**
     * Only 1 to 999999 silver can be set here; -1 comes only from defaults or the file. If the
     * save fails, the previous price is restored.
     */
    public static boolean repairPrice(MinecraftServer server, int npc, int silverCoins) {
        if (silverCoins < 1 || silverCoins > 999_999) return false;
        Data data = load(server); Service service = data.npcs.get(npc); if (service == null) return false;
        int previous = service.repairPriceSilver; service.repairPriceSilver = silverCoins;
        if (save(server, data)) { invalidateSessions(server, npc); return true; }
        service.repairPriceSilver = previous; return false;
    }

    /** Exact item rule first, otherwise the PNJ's general repair tariff. */
    static BlacksmithRepairPolicy.Rule repairRule(Service service, String item) {
        // Example: with repairPriceSilver 40 and no exact rule for the item, the result is
        // Rule(item, "argent", 40, 0, "", 0, 0), a flat 40 with nothing per hundred and no
        // resource. A price of -1 or 0 yields null.
        BlacksmithRepairPolicy.Rule exact = service.repairs.get(item);
        if (exact != null) return exact;
        if (service.repairPriceSilver < 1) return null;
        return new BlacksmithRepairPolicy.Rule(item, "argent",
                service.repairPriceSilver, 0, "", 0, 0);
    }

    /** Surfaces the original persistence defect after an inactive forgeron must be rolled back. */
    static NpcManager.Npc completeCreation(int id, IntFunction<NpcManager.Npc> activate,
                                          IntFunction<NpcManager.Npc> readPersisted,
                                          IntConsumer deactivate) {
        // confirmed is set only after both checks pass; every other exit, whether a null return or
        // a throw, reaches the finally block and calls deactivate.
        boolean confirmed = false;
        Throwable original = null;
        try {
            NpcManager.Npc active = activate.apply(id);
            if (!hasActiveIdentity(active, id)) return null;
            NpcManager.Npc persisted = readPersisted.apply(id);
            // The matching entity UUID ensures the persisted record describes the same entity that
            // activation produced.
            if (!hasActiveIdentity(persisted, id)
                    || !active.entityUuid.equals(persisted.entityUuid)) return null;
            confirmed = true;
            return persisted;
        } catch (RuntimeException | Error failure) {
            original = failure;
            throw failure;
        } finally {
            if (!confirmed) {
                try {
                    deactivate.accept(id);
                } catch (RuntimeException | Error rollback) {
                    // With no earlier failure, the rollback error is the one thrown; otherwise it
                    // is only added as suppressed, and the original keeps propagating from the
                    // rethrow above.
                    if (original == null) throw rollback;
                    original.addSuppressed(rollback);
                }
            }
        }
    }

    /**
     * An identity counts only when the id matches, the PNJ is active and entityUuid parses as a
     * UUID; for example a blank string or "abc" is rejected.
     */
    private static boolean hasActiveIdentity(NpcManager.Npc npc, int id) {
        if (npc == null || npc.id != id || !npc.isActive() || npc.entityUuid == null
                || npc.entityUuid.isBlank()) return false;
        try {
            UUID.fromString(npc.entityUuid);
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * Same save-or-restore pattern as repairPrice; sessions are dropped only after a successful
     * save.
     */
    public static boolean enabled(MinecraftServer server, int npc, boolean enabled) {
        Data data = load(server); Service service = data.npcs.get(npc); if (service == null) return false;
        boolean old = service.enabled; service.enabled = enabled;
        if (save(server, data)) { invalidateSessions(server, npc); return true; }
        service.enabled = old; return false;
    }

    /** Administrator override. Null returns the item to the general repair tariff. */
    public static boolean rule(MinecraftServer server, int npc, String itemId,
                               BlacksmithRepairPolicy.Rule rule) {
        // When a rule is given, its itemId must equal the key, the item must be registered and not
        // air, and the resource must pass validResource. Removing a rule (null) needs no
        // validation.
        Data data = load(server); Service service = data.npcs.get(npc); if (service == null) return false;
        if (rule != null && (!rule.itemId().equals(itemId) || !validItem(itemId)
                || !validResource(rule.resourceId()))) return false;
        // The 256-entry cap applies only to new keys; an existing key can still be replaced when
        // the map is full.
        if (rule != null && !service.repairs.containsKey(itemId) && service.repairs.size() >= 256) return false;
        BlacksmithRepairPolicy.Rule old = service.repairs.get(itemId);
        if (rule == null) service.repairs.remove(itemId); else service.repairs.put(itemId, rule);
        if (save(server, data)) { invalidateSessions(server, npc); return true; }
        // Restores the exact previous state: a key that was absent is removed again rather than
        // left mapped to null.
        if (old == null) service.repairs.remove(itemId); else service.repairs.put(itemId, old);
        return false;
    }

    public static boolean interact(class_3222 player, NpcManager.Npc npc) {
        return interact(player, npc, false);
    }

    /**
     * The catalogue flag asks for the outfit view even when the player no longer needs a first
     * outfit.
     */
    public static boolean openEquipmentCatalogue(class_3222 player, NpcManager.Npc npc) {
        return interact(player, npc, true);
    }

    /**
     * Returns false only when this manager does not handle the click, so the caller can fall back
     * to other handling; true means the click was consumed, even when the player was refused.
     */
    private static boolean interact(class_3222 player, NpcManager.Npc npc, boolean catalogue) {
        boolean alchemyRescue = alchemyRescue(player, npc);
        if (!alchemyRescue && !manages(player.method_5682(), npc)) return false;
        // Chaman workshops refuse silently and drop the player's open session.
        if (silentEquipmentRefusal(player, npc)) { forget(player); return true; }
        String managedJob = workshop(player, npc);
        // A workshop tied to another profession than the player's current job is not consumed
        // here; alchimiste workshops are exempt from this check.
        if (!managedJob.isEmpty() && !"alchimiste".equals(managedJob)
                && !managedJob.equals(FirstOutfitManager.currentJob(RpDataManager.get(player)))) return false;
        // Workshop PNJs derived from their role are registered lazily here; the alchemy rescue PNJ
        // is not registered.
        if (!alchemyRescue && !ensureEquipmentService(player.method_5682(), npc)) {
            player.method_7353(RpText.error("Le comptoir ne peut pas ouvrir ses registres pour le moment."), false);
            return true;
        }
        if (!alchemyRescue) {
            ensureVoice(player.method_5682(), npc.id);
        }
        if (!NpcServiceAccess.requireIdentity(player)) {
            NpcVoiceManager.emit(player, npc, NpcVoiceEvent.REFUSAL); return true;
        }
        // Rate limiting uses the monotonic nanoTime clock; a throttled click is consumed without
        // any message.
        if (!sessions(player.method_5682()).allowInteraction(player.method_5667(), npc.id, System.nanoTime())) return true;
        if (!usable(player, npc)) {
            player.method_7353(RpText.error("Cet artisan ne reçoit pas de commande actuellement."), false);
            NpcVoiceManager.emit(player, npc, NpcVoiceEvent.REFUSAL);
            return true;
        }
        if (!BlacksmithPackets.canOpen(player)) {
            // Keep the PNJ inert instead of exposing prices or consuming a quote.
            player.method_7353(RpText.error("L'interface de cet artisan est indisponible."), false);
            return true;
        }
        // reconcile can change the player's outfit state, so the silent refusal and usability
        // checks are run again after it.
        FirstOutfitManager.reconcile(player);
        if (silentEquipmentRefusal(player, npc)) { forget(player); return true; }
        if (!usable(player, npc)) return true;
        // INITIAL stands in as the response id because no request nonce exists yet.
        BlacksmithSnapshot snapshot = snapshot(player, npc, BlacksmithSnapshot.INITIAL, "", false, catalogue);
        if (snapshot != null) {
            BlacksmithPackets.send(player, snapshot);
            // The welcome line plays only on the counter view, not on the first-outfit view.
            if (snapshot.outfit() == null) {
                NpcVoiceManager.emit(player, npc, NpcVoiceEvent.WELCOME);
            }
        }
        return true;
    }

    /**
     * Replayed, unknown or already-consumed nonces return silently. The branch at the condition
     * below handles every action except "equipment" and "counter", and also those two once the
     * session has expired or the PNJ is unusable; valid navigation falls through to a fresh
     * snapshot.
     */
    public static void action(class_3222 player, UUID nonce, String action, int offerId) {
        BlacksmithSessionBook<Session> sessions = sessions(player.method_5682());
        // consume removes the entry, so a second click carrying the same nonce finds nothing and
        // does nothing.
        BlacksmithSessionBook.Entry<Session> authority = sessions.consume(player.method_5667(), nonce);
        if (authority == null) return;
        Session session = authority.value();

        // The PNJ may no longer exist; terminalSnapshot accepts a null PNJ and shows the closed
        // title.
        NpcManager.Npc npc = NpcManager.get(player.method_5682(), session.npc);
        if ("close".equals(action)) {
            // The goodbye line plays only for counter sessions, mirroring the welcome line in
            // interact.
            if (session.outfitQuote == null) {
                NpcVoiceManager.emit(player, npc, NpcVoiceEvent.GOODBYE);
            }
            return;
        }
        if (silentEquipmentRefusal(player, npc)) {
            BlacksmithPackets.send(player, terminalSnapshot(player, npc, session.npc, nonce, "",
                    false, false));
            return;
        }
        if (!NpcServiceAccess.requireIdentity(player)) {
            BlacksmithPackets.send(player, terminalSnapshot(player, npc, session.npc, nonce,
                    "Présentez votre plaquette et rouvrez le comptoir.", true,
                    session.outfitQuote != null));
            return;
        }
        if (!"equipment".equals(action) && !"counter".equals(action)
                || System.currentTimeMillis() > session.expires || !usable(player, npc)) {
            // Repair actions report as REPAIR and all others as PURCHASE, unless a trade switches
            // the kind below.
            GameplayNotice.Kind noticeKind = "repair".equals(action)
                    ? GameplayNotice.Kind.REPAIR : GameplayNotice.Kind.PURCHASE;
            Result result;
            // Expiry and usability are checked first, so a stale or distant session can never
            // reach a purchase.
            if (System.currentTimeMillis() > session.expires || !usable(player, npc)) {
                result = refused("Cette commande a expiré. Rapprochez-vous de l'artisan et rouvrez son comptoir.",
                        NpcVoiceEvent.REFUSAL);
            } else if (session.outfitQuote != null) {
                if (!FirstOutfitManager.required(player)) {
                    result = refused("Votre premier équipement est déjà acquis.", null);
                } else if (!"outfit".equals(action) && !"weapon".equals(action) && !"secondary".equals(action)) {
                    result = refused("Complétez votre premier équipement auprès de l'artisan.", null);
                } else if (npc.legal && RpDataManager.get(player).getReputation() <= -50) {
                    result = refused("Cet artisan refuse de vous servir en raison de votre réputation.", null);
                } else {
                    // "secondary" maps to SECONDARY, "weapon" to WEAPON, and anything else that
                    // got here ("outfit") to ARMOR.
                    FirstOutfitManager.Result purchase = FirstOutfitManager.purchase(player,
                            session.outfitQuote, "secondary".equals(action) ? FirstOutfitManager.Part.SECONDARY
                            : "weapon".equals(action) ? FirstOutfitManager.Part.WEAPON
                            : FirstOutfitManager.Part.ARMOR);
                    // If the purchase left the player suspended, the method returns with no
                    // feedback and no new snapshot.
                    if (FirstOutfitManager.suspended(player)) return;
                    // COMPLETE plays only when this purchase finishes the first outfit; otherwise
                    // no voice line is played.
                    result = new Result(purchase.success(), purchase.message(),
                            purchase.success() && !FirstOutfitManager.required(player)
                                    ? NpcVoiceEvent.COMPLETE : null);
                }
            } else if (equipmentRequiredHere(player, npc)) {
                result = refused("Votre première tenue vous attend. Consultez la proposition de l'artisan.",
                        null);
            } else if ("trade".equals(action)) {
                // The trade runs only if the offer still belongs to this PNJ, is active, and both
                // its JSON and its price text equal the proof; for example a price edited between
                // snapshot and click leads to a refusal.
                NpcTradeManager.TradeOffer current = NpcTradeManager.get(player.method_5682(), offerId);
                OfferProof shown = session.offers.get(offerId);
                if (current != null && current.npcId == npc.id && current.active
                        && shown != null && shown.definition.equals(GSON.toJson(current))
                        && shown.price.equals(NpcTradeManager.priceTextFor(player, current))) {
                    // Offers in "buy" mode are reported with the SALE notice kind, all others with
                    // PURCHASE.
                    noticeKind = "buy".equals(current.mode)
                            ? GameplayNotice.Kind.SALE : GameplayNotice.Kind.PURCHASE;
                    NpcTradeManager.TradeResult trade = NpcTradeManager.trade(player, offerId);
                    result = new Result(trade.success, trade.message,
                            trade.success ? NpcVoiceEvent.COMPLETE : NpcVoiceEvent.REFUSAL);
                } else {
                    result = refused("Cette offre a changé. Consultez le nouveau tarif avant de confirmer.",
                            NpcVoiceEvent.REFUSAL);
                }
            } else if ("repair".equals(action) && !"alchimiste".equals(workshop(player, npc))) {
                // Repair is not offered at alchimiste workshops; there it falls to the
                // unrecognized-command refusal.
                result = repair(player, npc, session);
            } else {
                result = refused("Cette commande n'est pas reconnue.", NpcVoiceEvent.REFUSAL);
            }
            if (result.voice != null) {
                NpcVoiceManager.emit(player, npc, result.voice);
            }
            if (result.success) {
                // Repair and other successes play different sounds, at volume 0.65 and pitch 1.0
                // for repair and 0.7 and 1.15 otherwise.
                player.method_17356("repair".equals(action) ? class_3417.field_14559 : class_3417.field_14627,
                        class_3419.field_15248, "repair".equals(action) ? 0.65F : 0.7F,
                        "repair".equals(action) ? 1.0F : 1.15F);
            }
            if (result.success) {
                // Only successful actions are audited, with the PNJ, the action, the offer id and
                // the message.
                StaffAuditLogger.log(player.method_5682(), "achat", player.method_5845(),
                        "forgeron #" + session.npc + " · " + action + " · offre #" + offerId + " · " + result.message);
            }
            GameplayFeedback.result(player, result.success, noticeKind, result.message, false);
            // Chaman workshops close after any action unless the first outfit is still required
            // here.
            if ("chaman".equals(workshop(player, npc)) && !equipmentRequiredHere(player, npc)) {
                BlacksmithPackets.send(player, terminalSnapshot(player, npc, session.npc,
                        nonce, result.message, !result.success, true));
                return;
            }
            // While the PNJ stays usable, a fresh snapshot with a new nonce lets the player
            // continue; when snapshot returns null, nothing is sent.
            if (usable(player, npc)) {
                BlacksmithSnapshot next = snapshot(player, npc, nonce, result.message, !result.success);
                if (next != null) BlacksmithPackets.send(player, next);
                return;
            }
            // Otherwise a closing snapshot is sent; after a successful alchemy rescue action an
            // extra sentence is appended to the message.
            String message = result.message + (result.success && alchemyRescue(player, npc)
                    ? " Le secours laisse désormais place aux Alchimistes équipés." : "");
            BlacksmithPackets.send(player, terminalSnapshot(player, npc, session.npc,
                    nonce, message, !result.success, session.outfitQuote != null));
            return;
        }
        // "equipment" opens the outfit catalogue and "counter" opens the counter; a player whose
        // job has no first outfit gets an error message with the catalogue.
        boolean catalogue = "equipment".equals(action);
        String navigationMessage = catalogue && !FirstOutfitManager.JOBS.contains(
                FirstOutfitManager.currentJob(RpDataManager.get(player)))
                ? "Cet atelier ne présente pas de première tenue pour votre métier." : "";
        BlacksmithSnapshot next = snapshot(player, npc, nonce, navigationMessage,
                !navigationMessage.isEmpty(), catalogue);
        if (next != null) BlacksmithPackets.send(player, next);
    }

    /** Builds a closing snapshot whose purchase buttons are all disabled. */
    private static BlacksmithSnapshot terminalSnapshot(class_3222 player, NpcManager.Npc npc,
                                                       int npcId, UUID response, String message,
                                                       boolean error, boolean equipment) {
        // With equipment set and a catalogue view available, the view is copied with all three buy
        // flags off and the message on each part. Offers are empty, the held stack is empty and
        // repair is off. The snapshot nonce is INITIAL because no new session is created, so
        // nothing in it can be confirmed.
        BlacksmithSnapshot.Outfit view = equipment
                ? FirstOutfitManager.catalogueView(player) : null;
        if (view != null) {
            view = new BlacksmithSnapshot.Outfit(view.job(), view.pieces(), view.price(), false,
                    message, view.acquired(), view.weapon(), view.weaponPrice(), false, message,
                    view.weaponAcquired(), view.secondaryWeapon(), view.secondaryPrice(),
                    false, message, view.secondaryAcquired());
        }
        return new BlacksmithSnapshot(npcId, BlacksmithSnapshot.INITIAL, response,
                npc == null ? "Atelier fermé" : npc.name,
                MoneyManager.describeValueAsCoins(MoneyManager.getBalance(player)), List.of(),
                class_1799.field_8037, "", "", false, message, error, view, workshop(player, npc));
    }

    /**
     * Any change to the held slot, to the held stack compared against the session copy, or to the
     * applicable rule since the snapshot refuses the repair and asks for a new quote.
     */
    private static Result repair(class_3222 player, NpcManager.Npc npc, Session session) {
        class_1799 held = player.method_6047();
        String id = class_7923.field_41178.method_10221(held.method_7909()).toString();
        BlacksmithRepairPolicy.Rule rule = repairRule(service(player.method_5682(), npc.id), id);
        if (player.method_31548().field_7545 != session.heldSlot || !class_1799.method_7973(held, session.held)
                || !Objects.equals(rule, session.rule)) {
            return refused("L'équipement ou son tarif a changé. Vérifiez le nouveau devis.",
                    NpcVoiceEvent.REFUSAL);
        }
        // The quote is recomputed from the live stack rather than taken from the snapshot; its
        // refusal text comes from description.
        BlacksmithRepairPolicy.Quote quote = BlacksmithRepairPolicy.quote(rule, id,
                held.method_7947(), held.method_7963(), held.method_7919(), held.method_7936());
        if (!quote.allowed()) return refused(description(quote), NpcVoiceEvent.REFUSAL);
        if (!validResource(rule.resourceId())) return refused("Ce tarif de réparation n'est plus disponible.", NpcVoiceEvent.REFUSAL);
        if (npc.legal && RpDataManager.get(player).getReputation() <= -50) {
            return refused("Cet artisan refuse de vous servir en raison de votre réputation.", NpcVoiceEvent.REFUSAL);
        }
        // Resources are counted over the inventory list, skipping the held slot, and only stacks
        // accepted by plainResource count.
        int resources = 0;
        for (int slot = 0; slot < player.method_31548().field_7547.size(); slot++) {
            class_1799 stack = player.method_31548().field_7547.get(slot);
            if (slot != session.heldSlot && plainResource(stack, rule.resourceId())) resources += stack.method_7947();
        }
        // Example: a quote needing 5 with 3 counted reports "Il manque 2 ressource(s)".
        if (resources < quote.resources()) {
            return refused("Il manque " + (quote.resources() - resources)
                    + " ressource(s) pour cette réparation.", NpcVoiceEvent.RESOURCES_MISSING);
        }
        // The session nonce doubles as the transaction id in the claim marker.
        String transaction = session.nonce.toString();
        String receiptPrefix = DurablePlayerDataProof.claimMarkerPrefix("blacksmith");
        // Clears every earlier blacksmith marker from the player's string set before adding a new
        // one, iterating over a copy so the set can be changed during the loop.
        for (String old : List.copyOf(player.method_5752())) {
            if (old.startsWith(receiptPrefix)) player.method_5738(old);
        }

        // The marker is written before any payment, so a failure here takes nothing from the
        // player.
        if (!DurablePlayerDataProof.addClaimMarker(player, "blacksmith", transaction)) {
            return refused("Le reçu de cette commande ne peut pas être préparé. Aucun paiement n'a été prélevé.",
                    NpcVoiceEvent.REFUSAL);
        }
        // Coins are taken before resources; if payment fails, the marker is removed and no
        // resources have been touched yet.
        if (quote.coins() > 0 && !MoneyManager.takeCoinsOrValue(player, rule.coinType(), quote.coins())) {
            DurablePlayerDataProof.removeClaimMarker(player, "blacksmith", transaction);
            return refused("Votre bourse ne couvre pas ce devis.", NpcVoiceEvent.MONEY_MISSING);
        }
        // Resources are taken in slot order until none remain, skipping the held slot; for example
        // 5 needed from stacks of 3 and 4 takes 3, then 2.
        int remaining = quote.resources();
        for (int slot = 0; slot < player.method_31548().field_7547.size() && remaining > 0; slot++) {
            class_1799 stack = player.method_31548().field_7547.get(slot);
            if (slot == session.heldSlot || !plainResource(stack, rule.resourceId())) continue;
            int take = Math.min(remaining, stack.method_7947());
            stack.method_7934(take);
            remaining -= take;
        }
        // Sets the held stack's value to 0, which completes the repair.
        held.method_7974(0);
        // After syncing money, the player's data is saved through the mixin invoker so the marker
        // check below reads the saved state.
        MoneyManager.sync(player);
        ((PlayerManagerInvoker) player.method_5682().method_3760()).renrenixRp$savePlayerData(player);
        // Any result other than PRESENT means payment and repair were applied without a confirmed
        // receipt: the marker is kept, the uncertain receipt is audited, and a failure without
        // voice tells the player not to pay again.
        DurableTransactionPolicy.MarkerEvidence evidence = DurablePlayerDataProof.marker(
                player.method_5682(), player.method_5667(),
                DurablePlayerDataProof.claimMarker("blacksmith", transaction));
        if (evidence != DurableTransactionPolicy.MarkerEvidence.PRESENT) {
            StaffAuditLogger.log(player.method_5682(), "achat", player.method_5845(),
                    "réparation PNJ #" + npc.id + " · reçu incertain " + transaction
                            + " · preuve " + evidence);
            return new Result(false, "Votre équipement a été traité, mais son reçu n'a pas pu être confirmé. " +
                    "Ne recommencez pas le paiement ; contactez l'équipe d'assistance.",
                    null);
        }
        // The receipt is cleared only once the saved data confirms it.
        DurablePlayerDataProof.removeClaimMarker(player, "blacksmith", transaction);
        // The audit line records the item, the wear, the coins with their type and the resources
        // with their id.
        StaffAuditLogger.log(player.method_5682(), "achat", player.method_5845(),
                "réparation PNJ #" + npc.id + " · " + id + " · usure "
                        + quote.damage() + " · " + quote.coins() + " " + rule.coinType()
                        + " · " + quote.resources() + " " + rule.resourceId());
        // WORK plays here; the COMPLETE carried by the Result is played afterwards by action.
        NpcVoiceManager.emit(player, npc, NpcVoiceEvent.WORK);
        return new Result(true, "Réparation terminée : " + FrenchItemNames.name(held) + ".", NpcVoiceEvent.COMPLETE);
    }

    /**
     * An empty id matches nothing, so rules without a resource never count or consume items. Empty
     * stacks, stacks for which either of the two stack predicates below holds, and stacks of other
     * items are all rejected.
     */
    private static boolean plainResource(class_1799 stack, String id) {
        return !id.isEmpty() && !stack.method_7960() && !stack.method_7985()
                && !stack.method_7963() && class_7923.field_41178.method_10221(stack.method_7909())
                .toString().equals(id);
    }

    private static BlacksmithSnapshot snapshot(class_3222 player, NpcManager.Npc npc,
                                                UUID response, String message, boolean error) {
        // Counter view without the catalogue request.
        return snapshot(player, npc, response, message, error, false);
    }

    /**
     * Returns null, so nothing is sent, when the player is suspended, when a chaman workshop is
     * not required here, or when the session book refuses the new session.
     */
    private static BlacksmithSnapshot snapshot(class_3222 player, NpcManager.Npc npc,
                                                UUID response, String message, boolean error,
                                                boolean catalogue) {
        FirstOutfitManager.reconcile(player);
        if (FirstOutfitManager.suspended(player)) return null;
        BlacksmithSessionBook<Session> sessions = sessions(player.method_5682());
        long now = System.currentTimeMillis();
        String workshop = workshop(player, npc);
        // Alchimiste and chaman workshops never open the catalogue on request; they show it only
        // when the outfit is required here.
        boolean closedCatalogue = "alchimiste".equals(workshop)
                || "chaman".equals(workshop);
        if ("chaman".equals(workshop) && !equipmentRequiredHere(player, npc)) return null;
        // Reads as: required here, or else (catalogue requested and the catalogue is not closed).
        BlacksmithSnapshot.Outfit outfitView = equipmentRequiredHere(player, npc)
                || catalogue && !closedCatalogue ? FirstOutfitManager.catalogueView(player) : null;
        if (outfitView != null) {
            UUID nonce = UUID.randomUUID();
            // The same expiry, now plus 60000 ms, is stored both in the book and in the Session.
            if (!sessions.put(player.method_5667(), nonce, now + 60_000L,
                    new Session(npc.id, nonce, now + 60_000L,
                            player.method_31548().field_7545, class_1799.field_8037, null,
                            Map.of(), FirstOutfitManager.quoteSignature(player)), now)) return null;
            return new BlacksmithSnapshot(npc.id, nonce, response, npc.name,
                    MoneyManager.describeValueAsCoins(MoneyManager.getBalance(player)), List.of(),
                    class_1799.field_8037, "", "", false, message, error, outfitView, workshop);
        }
        List<BlacksmithSnapshot.Offer> offers = new ArrayList<>();
        Map<Integer, OfferProof> proofs = new LinkedHashMap<>();
        // At most 256 offers are listed, and a proof is stored for each listed offer id.
        for (NpcTradeManager.TradeOffer offer : NpcTradeManager.list(player.method_5682(), npc.id)
                .stream().limit(256).toList()) {
            String price = NpcTradeManager.priceTextFor(player, offer);
            offers.add(new BlacksmithSnapshot.Offer(offer.id, offer.mode, offer.toStack(), offer.itemText(), price));
            proofs.put(offer.id, new OfferProof(GSON.toJson(offer), price));
        }
        class_1799 held = player.method_6047();
        String itemId = class_7923.field_41178.method_10221(held.method_7909()).toString();
        Service service = service(player.method_5682(), npc.id);
        // Alchimiste workshops and unregistered PNJs quote with a null rule, so repair is never
        // allowed there.
        BlacksmithRepairPolicy.Rule rule = service == null || "alchimiste".equals(workshop) ? null
                : repairRule(service, itemId);
        BlacksmithRepairPolicy.Quote quote = BlacksmithRepairPolicy.quote(rule, itemId,
                held.method_7947(), held.method_7963(), held.method_7919(), held.method_7936());
        String price = "";
        // Builds the price text only for an allowed quote: coins first, then " + " and the
        // resource count with its item name, for example 40 coins and 2 resources give "<coins> +
        // 2 × <name>".
        if (quote.allowed()) {
            if (quote.coins() > 0) price = MoneyManager.describeCoins(quote.coins(), rule.coinType());
            if (quote.resources() > 0) {
                price += (price.isEmpty() ? "" : " + ") + quote.resources() + " × "
                        + FrenchItemNames.name(new class_1799(class_7923.field_41178
                        .method_10223(new class_2960(rule.resourceId()))));
            }
        }
        UUID nonce = UUID.randomUUID();
        // The held stack is copied so that later changes to the live stack are caught when repair
        // compares them; Map.copyOf stores the proofs as an immutable map.
        if (!sessions.put(player.method_5667(), nonce, now + 60_000L,
                new Session(npc.id, nonce, now + 60_000L, player.method_31548().field_7545,
                        held.method_7972(), rule, Map.copyOf(proofs), null), now)) return null;
        return new BlacksmithSnapshot(npc.id, nonce, response, npc.name,
                MoneyManager.describeValueAsCoins(MoneyManager.getBalance(player)), offers, held,
                quote.allowed() ? "Réparation complète · " + quote.damage() + " points d'usure"
                        : description(quote), price, quote.allowed(), message, error, null,
                workshop);
    }

    private static String description(BlacksmithRepairPolicy.Quote quote) {
        // Any other refusal maps to an empty string.
        return switch (quote.refusal()) {
            case UNCONFIGURED -> "Tenez un équipement accepté par cet artisan. Aucun tarif n'est prévu pour l'objet en main.";
            case INCOMPATIBLE -> "Cet objet n'est pas réparable. Présentez un seul équipement usé.";
            case INTACT -> "Cet équipement est déjà en parfait état.";
            case COST_TOO_HIGH -> "Ce devis dépasse les limites du comptoir. Demandez conseil à l'artisan.";
            default -> "";
        };
    }

    /**
     * Every listed condition must hold. For the alchemy rescue PNJ a temporary alchimiste service
     * is used, so registration and the enabled flag do not apply, and
     * AlchemyRescueNpcManager.canTrade replaces the role check. The player must be within 6.0 of
     * the PNJ.
     */
    private static boolean usable(class_3222 player, NpcManager.Npc npc) {
        Service service = npc == null ? null : service(player.method_5682(), npc.id);
        // The PNJ must be active, and the player must not be downed and must pass the two checks
        // on the player just before it.
        boolean alchemyRescue = alchemyRescue(player, npc);
        if (alchemyRescue) {
            service = new Service();
            service.equipmentJob = "alchimiste";
        }
        return service != null && service.enabled
                && RenrenixConfig.get(player.method_5682()).npcsEnabled
                && acceptsProfession(service, FirstOutfitManager.currentJob(
                        RpDataManager.get(player)))
                && !FirstOutfitManager.suspended(player)
                && NpcServiceAccess.hasIdentity(player)
                && RenrenixConfig.get(player.method_5682()).moneyEnabled && npc.isActive()
                && (alchemyRescue ? AlchemyRescueNpcManager.canTrade(player, npc)
                        : EquipmentWorkshopPolicy.acceptsRole(npc.role, service.equipmentJob))
                && player.method_5805() && !player.method_7325() && !DeathManager.isDowned(player)
                && NpcManager.isNear(player, npc, 6.0);
    }

    private static boolean alchemyRescue(class_3222 player, NpcManager.Npc npc) {
        return npc != null && AlchemyRescueNpcManager.isManagedNpc(player.method_5682(), npc);
    }

    /**
     * An empty or null job and "alchimiste" accept every profession; any other job accepts only an
     * exact match, so "chaman" serves only players whose current job is "chaman".
     */
    static boolean acceptsProfession(Service service, String job) {
        return service != null && (service.equipmentJob == null || service.equipmentJob.isEmpty()
                || "alchimiste".equals(service.equipmentJob) || service.equipmentJob.equals(job));
    }

    /**
     * Returns "" for a null PNJ and "alchimiste" for the rescue PNJ; otherwise the service's job,
     * or when that is blank, the profession derived from role and serviceKey, which may also be
     * empty.
     */
    private static String workshop(class_3222 player, NpcManager.Npc npc) {
        if (npc == null) return "";
        if (alchemyRescue(player, npc)) return "alchimiste";
        Service service = service(player.method_5682(), npc.id);
        return service == null || service.equipmentJob == null || service.equipmentJob.isBlank()
                ? EquipmentWorkshopPolicy.profession(npc.role, npc.serviceKey)
                : service.equipmentJob;
    }

    /**
     * An empty profession, as at a general counter, requires the first outfit for any job.
     */
    public static boolean equipmentRequiredHere(class_3222 player, NpcManager.Npc npc) {
        String profession = workshop(player, npc);
        String currentJob = FirstOutfitManager.currentJob(RpDataManager.get(player));
        return (profession.isEmpty() || profession.equals(currentJob))
                && FirstOutfitManager.required(player);
    }

    /**
     * Chaman workshops refuse silently any player who is not a chaman or no longer needs the first
     * outfit.
     */
    public static boolean silentEquipmentRefusal(class_3222 player, NpcManager.Npc npc) {
        return player != null && npc != null && "chaman".equals(workshop(player, npc))
                && (!"chaman".equals(FirstOutfitManager.currentJob(RpDataManager.get(player)))
                || !FirstOutfitManager.required(player));
    }

    /** Whether this PNJ's equipment counter takes over its ordinary trades. */
    public static boolean blocksOrdinaryTrade(class_3222 player, NpcManager.Npc npc) {
        // Chaman workshops always take over ordinary trades; other managed or rescue PNJs do so
        // only while the first outfit is required there.
        return "chaman".equals(workshop(player, npc))
                || ((manages(player.method_5682(), npc) || alchemyRescue(player, npc))
                && equipmentRequiredHere(player, npc));
    }

    /**
     * Registers a role-derived workshop on first use, capped at the same 4096 entries that load
     * accepts. The finally block removes the entry whenever the save fails or throws, and
     * remove(key, value) only removes this exact service.
     */
    private static boolean ensureEquipmentService(MinecraftServer server, NpcManager.Npc npc) {
        Data data = load(server);
        if (data.npcs.containsKey(npc.id)) return true;
        String job = EquipmentWorkshopPolicy.profession(npc.role, npc.serviceKey);
        if (job.isEmpty() || data.npcs.size() >= 4096) return false;
        Service workshop = new Service();
        workshop.equipmentJob = job;
        data.npcs.put(npc.id, workshop);
        boolean saved = false;
        try {
            saved = save(server, data);
            return saved;
        } finally {
            if (!saved) data.npcs.remove(npc.id, workshop);
        }
    }

    private static Result refused(String message, NpcVoiceEvent voice) {
        return new Result(false, message, voice);
    }

    /**
     * Drops only this player's open session in the current server's book.
     */
    public static void forget(class_3222 player) { sessions(player.method_5682()).forget(player.method_5667()); }

    public static void stopped(MinecraftServer server) {
        SESSIONS.remove(server);
    }

    /**
     * The book is created lazily on first use for each server.
     */
    private static BlacksmithSessionBook<Session> sessions(MinecraftServer server) {
        return SESSIONS.computeIfAbsent(server, ignored -> new BlacksmithSessionBook<>(MAX_SESSIONS));
    }

    /**
     * Every open session for that PNJ is discarded, so its nonce can no longer be consumed after a
     * settings change.
     */
    private static void invalidateSessions(MinecraftServer server, int npc) {
        sessions(server).removeIf(session -> session.npc == npc);
    }

    /**
     * method_12829 returns null for a malformed id, which the null check turns into false; air is
     * rejected explicitly.
     */
    private static boolean validItem(String raw) {
        class_2960 id = class_2960.method_12829(raw);
        return id != null && class_7923.field_41178.method_10250(id) && !raw.equals("minecraft:air");
    }

    /**
     * An empty resource means the rule needs none. Otherwise the item must be registered and not
     * air, must fail the stack predicate and must be none of the three mod coin items.
     */
    private static boolean validResource(String raw) {
        if (raw.isEmpty()) return true;
        if (!validItem(raw)) return false;
        class_1799 stack = new class_1799(class_7923.field_41178.method_10223(new class_2960(raw)));
        return !stack.method_7963() && !stack.method_31574(ModItems.PIECE_OR_ASTRAKANIEN)
                && !stack.method_31574(ModItems.PIECE_ARGENT_ASTRAKANIEN)
                && !stack.method_31574(ModItems.PIECE_RENRENIX);
    }

    /**
     * The services file sits under the renrenix-rp folder of the server's save path.
     */
    private static Path file(MinecraftServer server) { return server.method_27050(class_5218.field_24188).resolve("renrenix-rp/blacksmith-services.json"); }
    /**
     * Returns false when storage fails; each caller then restores its in-memory change.
     */
    private static boolean save(MinecraftServer server, Data data) { return SafeJsonStorage.save(file(server), GSON, data, "Services des forgerons"); }

    /**
     * The validator fills null maps and jobs with empty values and throws on bad ids, jobs,
     * prices, counts or key mismatches. The rebuilt Rule is discarded, so it has an effect only if
     * the Rule constructor rejects the stored values.
     */
    private static Data load(MinecraftServer server) {
        return SafeJsonStorage.load(file(server), GSON, Data.class, Data::new, data -> {
            if (data.npcs == null) data.npcs = new LinkedHashMap<>(); if (data.npcs.size() > 4096) throw new IllegalArgumentException("Trop de forgerons");
            data.npcs.forEach((id, value) -> {
                if (id == null || id <= 0 || value == null) throw new IllegalArgumentException("Forgeron invalide");
                if (value.equipmentJob == null) value.equipmentJob = "";
                if (!value.equipmentJob.isEmpty() && !FirstOutfitManager.JOBS.contains(value.equipmentJob)) {
                    throw new IllegalArgumentException("Métier d’atelier invalide");
                }
                if (value.repairPriceSilver < -1 || value.repairPriceSilver > 999_999)
                    throw new IllegalArgumentException("Tarif général invalide");
                if (value.repairs == null) value.repairs = new LinkedHashMap<>(); if (value.repairs.size() > 256) throw new IllegalArgumentException("Trop de tarifs");
                value.repairs.forEach((item, rule) -> {
                    if (rule == null || !item.equals(rule.itemId())) throw new IllegalArgumentException("Tarif invalide");
                    new BlacksmithRepairPolicy.Rule(rule.itemId(), rule.coinType(), rule.baseCoins(), rule.coinsPerHundred(),
                            rule.resourceId(), rule.baseResources(), rule.resourcesPerHundred());
                });
            });
        }, "Services des forgerons");
    }
}
