/*
 * Tracks each Shaman's summoned spirits and the Communion gesture used to call them, keeping
 * per-player runtime state in a static map keyed by player UUID. A Communion opens with
 * beginCommunion and is re-evaluated by tickCommunion. finishCommunion then maps its held duration
 * and sneak flag to a recall, a convergence, a linked composition or the single presence being
 * looked at, routed through summonBatch, converge or the recall methods. Resource costs and
 * cooldowns all go through pay, which saves the profile and rolls it back if saving fails. A
 * server tick handler, registered once, cancels broken gestures, regenerates the resource, trims
 * spirits above the active limit, ends convergences and drops offline players' state. Every change
 * that affects the Communion display is pushed to a replaceable observer through publishCommunion.
 */
package fr.renrenix.rp.jobs.shaman;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.data.StaffManager;
import fr.renrenix.rp.entity.ModEntities;
import fr.renrenix.rp.entity.ShamanSpiritEntity;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.items.ShamanFocusItem;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.magic.MagicCastContext;
import fr.renrenix.rp.magic.SpatialMagicSounds;
import fr.renrenix.rp.network.ShamanCommunionPackets;
import fr.renrenix.rp.sound.ShamanSpiritSounds;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.server.MinecraftServer;

public final class ShamanSpiritManager {
    /**
     * Joined with a spirit type id by deathKey to form the per-type cooldown key written when that
     * spirit dies, so each type has its own death delay.
     */
    private static final String DEATH_COOLDOWN_PREFIX = "esprit-mort:";
    /**
     * Shared cooldown key engaged by every successful summon batch, so calling any spirit delays
     * the next call of any other.
     */
    private static final String SWITCH_COOLDOWN_KEY = "esprit-changement";
    /**
     * Cooldown key for convergence; it is the same string as the skill id that commandAbility
     * routes to converge.
     */
    private static final String CONVERGENCE_KEY = "conseil-des-esprits";
    /**
     * Runtime state per player UUID, not persisted. Entries are created lazily by state() and
     * removed by dismissAll, clearRuntime and by tick once the player is no longer in the online
     * list.
     */
    private static final Map<UUID, OwnerState> ACTIVE = new HashMap<>();
    /**
     * Set by register so the tick and disconnect handlers are added only once per class load.
     */
    private static boolean registered;
    /**
     * Receives every published CommunionState; it starts as a no-op so publishCommunion can run
     * before any observer is installed.
     */
    private static BiConsumer<class_3222, CommunionState> communionObserver = (player, state) -> {};

    private ShamanSpiritManager() {
    }

    /** État de Communion publié pour un joueur. */
    public record CommunionState(boolean active, long startedTick, class_243 origin, float baseYaw,
            class_1268 hand, boolean sneaking, String selectedTypeId, int availableMask, int linkedMask,
            int linkStage, int visibleMask, List<Integer> presentationOrder) {
    }

    /** Une valeur nulle rétablit un observateur sans effet. */
    public static void setCommunionObserver(BiConsumer<class_3222, CommunionState> observer) {
        // Only one observer is kept; a new call replaces the previous one entirely.
        communionObserver = observer == null ? (player, state) -> {} : observer;
    }

    /**
     * Ouvre la Communion si le Chaman tient son Cœur des Esprits dans la main donnée et qu'aucune Communion
     * n'est déjà en cours.
     */
    public static boolean beginCommunion(class_3222 player, class_1268 hand) {
        // The focus must be in exactly the hand given, which is stricter than available(), where
        // either hand is enough.
        if (!available(player) || hand == null || !player.method_5998(hand).method_31574(ModItems.SHAMAN_FOCUS)) {
            return false;
        }
        OwnerState state = state(player);
        // Rejects a second Communion while one is open, and also during the 6-tick delay that
        // cancelCommunion sets after every close.
        if (state.communion != null || player.method_51469().method_8510() < state.nextCommunionTick) {
            return false;
        }
        // The Ether presentation is saved before the session exists; if that save fails, nothing
        // has been opened and the player is asked to retry.
        if (!rememberEtherPresentation(player)) {
            player.method_7353(RpText.info("Votre lien n'a pas pu être enregistré. Réessayez dans un instant."), true);
            return false;
        }
        // The session captures world, stack, hand, sneak flag and eye position; communionContext
        // later compares the player against exactly these values.
        state.communion = new CommunionSession(player, hand);
        publishCommunion(player);
        // The ambient whisper is rate-limited to one per 160 ticks per player. For example, a
        // whisper at world time 1000 blocks another until 1160, however many Communions open in
        // between.
        if (player.method_51469().method_8510() >= state.nextWhisperTick) {
            state.nextWhisperTick = player.method_51469().method_8510() + 160L;
            playSound(player.method_51469(), ShamanSpiritEntity.relicPosition(player, hand, 1.0F),
                    ShamanFocusItem.selectedType(player.method_5998(hand)), "ambient", 0.14F);
        }
        return true;
    }

    /**
     * Advances an open Communion. It cancels it when the context broke, abandons it after 200
     * ticks, fires convergence after 40 ticks of a sneaking gesture, and otherwise updates the
     * presence currently looked at. finishCommunion also calls it once before resolving the
     * gesture.
     */
    public static void tickCommunion(class_3222 player) {
        OwnerState state = ACTIVE.get(player.method_5667());
        if (state == null || state.communion == null) {
            return;
        }
        CommunionSession session = state.communion;
        if (!communionContext(player, session)) {
            cancelCommunion(player);
            return;
        }
        long elapsed = player.method_51469().method_8510() - session.startedTick;
        // Beyond 200 ticks without release the gesture is cancelled and method_6075 is called on
        // the player, so the held use does not resolve into any action.
        if (elapsed > 200L) {
            cancelCommunion(player);
            player.method_6075();
            return;
        }
        // A sneaking gesture needs no release: after 40 ticks convergence fires on its own. The
        // session is cancelled first, so a later finishCommunion finds no session and cannot act a
        // second time.
        if (session.sneaking && elapsed >= 40L) {
            cancelCommunion(player);
            player.method_6075();
            if (!converge(player)) {
                player.method_7353(RpText.info("Les ancêtres ne peuvent pas encore unir vos esprits."), true);
            }
            return;
        }
        // An empty id means no presence is selected. It stays empty while sneaking and during the
        // first 20 ticks, which finishCommunion turns into a hint rather than a summon.
        String selected = "";
        if (!session.sneaking && elapsed >= 20L) {
            int visible = visiblePresenceMask(player);
            List<Integer> order = presentationOrder(player, visible);
            // select returns an index into PRESENCES, or a negative value when no visible presence
            // lies in the look direction. The order list is passed so that slot positions match
            // what the client displays.
            int slot = ShamanCommunionPolicy.select(player.method_33571(), player.method_5828(1.0F),
                    session.origin, session.baseYaw, visible, order);
            if (slot >= 0) {
                class_243 point = ShamanCommunionPolicy.presencePosition(session.origin, session.baseYaw, slot, order);
                // The world query from the eye to the presence point must return type field_1333
                // for the presence to count. Otherwise selected stays empty even though the player
                // is looking toward it.
                if (player.method_51469().method_17742(new class_3959(player.method_33571(), point,
                        class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player)).method_17783()
                        == class_239.class_240.field_1333) {
                    selected = ShamanCommunionPolicy.PRESENCES.get(slot).id();
                }
            }
        }
        // Republie à chaque changement de sélection et toutes les secondes.
        if (!selected.equals(session.selected) || elapsed == 20L
                || elapsed % 20L == 0L) {
            session.selected = selected;
            publishCommunion(player);
        }
    }

    /**
     * Termine le geste au relâchement : le résultat dépend de la durée, de l'accroupissement et de la présence
     * visée.
     */
    public static boolean finishCommunion(class_3222 player) {
        OwnerState state = ACTIVE.get(player.method_5667());
        if (state == null || state.communion == null) {
            return false;
        }
        CommunionSession session = state.communion;
        if (!communionContext(player, session)) {
            cancelCommunion(player);
            return false;
        }
        // A final tick makes session.selected reflect the last look direction. That tick may
        // itself close the session, through timeout or sneaking convergence, and the identity
        // check below then returns false instead of acting twice.
        tickCommunion(player);
        if (state.communion != session) {
            return false;
        }
        // The gesture kind is decided by ShamanCommunionPolicy from the held duration in ticks and
        // the sneak flag captured at the start.
        ShamanCommunionPolicy.Gesture gesture = ShamanCommunionPolicy.gesture(
                player.method_51469().method_8510() - session.startedTick, session.sneaking);
        // The session is closed before the action runs, so the action's own publishCommunion
        // reports it inactive and the 6-tick delay applies whether or not the action succeeds.
        cancelCommunion(player);
        return switch (gesture) {
            case RECALL -> recallAllAnimated(player);
            case CONVERGENCE -> converge(player);
            case COMPOSITION -> feedback(player, summonComposition(player));
            // SELECT uses the id captured during the final tick. An empty or unknown id fails
            // parseSelectable and produces the hint message, with no summon.
            case SELECT -> ShamanSpiritType.parseSelectable(session.selected)
                    .map(type -> feedback(player, summon(player, type)))
                    .orElseGet(() -> feedback(player, SummonResult.invalid(
                            "Regardez une présence avant de relâcher le Cœur. /chaman aide explique les gestes.")));
            case CANCEL -> false;
        };
    }

    /**
     * Only failures are shown to the player here; the success message carried by a SummonResult is
     * not displayed.
     */
    private static boolean feedback(class_3222 player, SummonResult result) {
        if (!result.success()) {
            player.method_7353(RpText.info(result.message()), true);
        }
        return result.success();
    }

    /**
     * Does nothing when no session is open, so callers such as dismissAll may call it
     * unconditionally.
     */
    public static void cancelCommunion(class_3222 player) {
        OwnerState state = ACTIVE.get(player.method_5667());
        if (state == null || state.communion == null) {
            return;
        }
        state.communion = null;
        // Court délai avant une nouvelle Communion.
        state.nextCommunionTick = player.method_51469().method_8510() + 6L;
        // Publishing after clearing the session lets the observer see active=false.
        publishCommunion(player);
    }

    /**
     * The gesture stays valid only while the player is still available and in the same world. The
     * player must also hold the very same stack instance (compared with ==, so a replaced stack
     * ends it), keep the same sneak state, and stay within the 16.0 limit of method_1025 from the
     * origin.
     */
    private static boolean communionContext(class_3222 player, CommunionSession session) {
        return available(player) && player.method_51469() == session.world
                && player.method_5998(session.hand) == session.stack
                && player.method_5715() == session.sneaking
                && player.method_33571().method_1025(session.origin) <= 16.0;
    }

    /**
     * Bits for presences that can be summoned right now. The whole mask is 0 when no summon is
     * possible at all: unavailable, at the active limit, too little resource, convergence active
     * or recovering. For example, if presences 0 and 2 are authorized, inactive and off cooldown,
     * the mask is 0b101, which is 5.
     */
    private static int availablePresenceMask(class_3222 player) {
        ShamanSpiritManager.CommandState command = commandState(player);
        if (!command.available() || command.activeIds().size() >= command.limit()
                || command.resource() < command.summonCost() || command.convergenceActive() || recovering(player)) {
            return 0;
        }
        int mask = 0;
        for (int index = 0; index < ShamanCommunionPolicy.PRESENCES.size(); index++) {
            String id = ShamanCommunionPolicy.PRESENCES.get(index).id();
            if (authorizedType(player, ShamanCommunionPolicy.PRESENCES.get(index))
                    && !command.activeIds().contains(id)
                    && command.summonRemainingSeconds().getOrDefault(id, 0L) == 0L) {
                mask |= 1 << index;
            }
        }
        return mask;
    }

    /**
     * Builds a snapshot whether or not a session is open. Without one, the hand is the main hand
     * when the focus is there and the off hand otherwise, and availableMask stays 0. Because it
     * calls availablePresenceMask and commandState, it may also purge stale spirit references.
     */
    public static CommunionState communionState(class_3222 player) {
        OwnerState state = ACTIVE.get(player.method_5667());
        CommunionSession session = state == null ? null : state.communion;
        boolean shaman = isShaman(player);
        // The link stage is derived only for Shamans, from the current resource against the job's
        // resource maximum; other players get stage 0.
        int stage = shaman
                ? ShamanCommunionPolicy.linkStage(progress(player).getResource(),
                        JobSkillManager.resourceMaximum(player, "chaman", progress(player)))
                : 0;
        int visible = visiblePresenceMask(player);
        return new CommunionState(session != null,
                session == null ? player.method_51469().method_8510() : session.startedTick,
                session == null ? player.method_33571() : session.origin,
                session == null ? class_3532.method_15393(player.method_36454()) : session.baseYaw,
                session == null ? (player.method_6047().method_31574(ModItems.SHAMAN_FOCUS)
                        ? class_1268.field_5808 : class_1268.field_5810) : session.hand,
                session != null && session.sneaking,
                session == null ? "" : session.selected,
                session == null ? 0 : availablePresenceMask(player),
                shaman ? ShamanCommunionPolicy.mask(progress(player).getShamanBoundSpirits()) & visible : 0,
                stage, visible, presentationOrder(player, visible));
    }

    private static void publishCommunion(class_3222 player) {
        communionObserver.accept(player, communionState(player));
    }

    /**
     * The synchronized method and the flag together ensure the tick handler and the disconnect
     * cleanup are each registered once. The disconnect handler dismisses the spirits of the
     * handler's field_14140 player.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        ServerTickEvents.END_SERVER_TICK.register(ShamanSpiritManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> dismissAll(handler.field_14140, CleanupReason.DISCONNECT));
    }

    /**
     * Entry point for the summon skill: it behaves like summonComposition but reduces the result
     * to a boolean, so the failure message is not shown.
     */
    public static boolean summonFromSkill(class_3222 player) {
        if (!available(player)) {
            return false;
        }
        return summonComposition(player).success();
    }

    /**
     * Summons a single type and always records it as a linked spirit. A null type becomes an empty
     * list, which summonBatch rejects.
     */
    public static SummonResult summon(class_3222 player, ShamanSpiritType type) {
        return summonBatch(player, type == null ? List.of() : List.of(type), true);
    }

    /**
     * Appelle les esprits liés, ou l'esprit du focus si aucun lien n'est encore enregistré.
     * Aucun esprit n'apparaît avant la validation du lieu, de la ressource et des délais.
     */
    public static SummonResult summonComposition(class_3222 player) {
        if (!available(player)) {
            return SummonResult.invalid("Un Chaman vivant doit tenir son Cœur des Esprits.");
        }
        // The remember flag is true only while no link is recorded, so the first successful
        // composition call records its spirit as a link.
        return summonBatch(player, compositionToCall(player), progress(player).getShamanBoundSpirits().isEmpty());
    }

    /**
     * Returns the types a composition call would summon, or an empty list when nothing is
     * callable. summonBatch treats an empty list as "already present or not ready".
     */
    public static List<ShamanSpiritType> compositionToCall(class_3222 player) {
        if (!available(player)) {
            return List.of();
        }
        List<String> linked = progress(player).getShamanBoundSpirits();
        if (linked.isEmpty()) {
            // Sans lien enregistré : l'esprit du focus, sinon le premier esprit ordinaire autorisé.
            ShamanSpiritType selected = ShamanFocusItem.selectedType(findFocus(player).orElse(class_1799.field_8037));
            if (!authorizedType(player, selected)) {
                selected = ShamanLinkProgress.ORDINARY.stream().map(ShamanSpiritType::parseSelectable)
                        .flatMap(Optional::stream).filter(type -> authorizedType(player, type)).findFirst().orElse(null);
            }
            if (selected == null) {
                return List.of();
            }
            // An already active fallback spirit yields an empty list rather than a duplicate
            // request.
            return activeTypeIds(player).contains(selected.id()) ? List.of() : List.of(selected);
        }
        // Linked ids are cut to the current active limit before filtering. With limit 2 and three
        // links, only the first two are considered, and any of them already active is then
        // dropped.
        int limit = ShamanSpiritPolicy.activeLimit(mastery(player), settings(player));
        return linked.stream().limit(limit)
                .map(ShamanSpiritType::parseSelectable).flatMap(Optional::stream)
                .filter(type -> authorizedType(player, type) && !activeTypeIds(player).contains(type.id())).toList();
    }

    /**
     * Validates every precondition before changing anything, then pays once for all types and
     * creates the entities in order. If any creation fails, the ones already created are discarded
     * and the profile snapshot is restored and saved.
     */
    private static SummonResult summonBatch(class_3222 player, List<ShamanSpiritType> types, boolean remember) {
        if (!available(player)) {
            return SummonResult.invalid("Un Chaman vivant doit tenir son Cœur des Esprits.");
        }
        // At most three types, none null or unselectable, and no duplicates; duplicates are
        // detected because the HashSet is smaller than the list.
        if (types.isEmpty() || types.size() > 3 || types.stream().anyMatch(candidate -> candidate == null
                || !candidate.isSelectable()) || new HashSet<>(types).size() != types.size()) {
            return SummonResult.invalid("Vos esprits liés sont déjà présents, ou aucun lien n'est prêt.");
        }
        if (types.stream().anyMatch(candidate -> !authorizedType(player, candidate))) {
            return SummonResult.invalid("Éveillez d’abord le lien de cet esprit avec sa relique. Pour l’Éther : "
                    + "/chaman ether etat");
        }
        RenrenixConfig.ShamanSpiritSettings config = settings(player);
        RpProfile.JobSkillProgress progress = progress(player);
        OwnerState state = state(player);
        // References to entities that no longer exist are purged first, so stale entries neither
        // count toward the limit nor block their type.
        purgeMissing(player.method_5682(), state);
        if (converging(player) || recovering(player)) {
            return SummonResult.invalid("Laissez les esprits achever leur rituel.");
        }
        // A spirit that is still tracked while returning blocks a new call of the same type until
        // its entity is gone.
        if (state.spirits.stream().anyMatch(ref -> types.contains(ref.type))) {
            return SummonResult.invalid("Cet esprit est déjà présent ou en cours de rappel.");
        }
        int limit = ShamanSpiritPolicy.activeLimit(mastery(player), config);
        // Example: limit 2 with one spirit present and two requested gives 3 > 2, so the call is
        // refused.
        if (state.spirits.size() + types.size() > limit) {
            return SummonResult.invalid("Rappelez un esprit avant d'en appeler un autre.");
        }
        long now = System.currentTimeMillis();
        // Picks the requested type with the latest death cooldown, then takes the later of that
        // and the shared switch cooldown. For example, a death cooldown ending at now+30 s and a
        // switch ending at now+5 s make the call wait until now+30 s.
        ShamanSpiritType recoveringType = types.stream().max(Comparator.comparingLong(candidate -> progress.getCooldowns()
                .getOrDefault(deathKey(candidate), 0L))).orElseThrow();
        long brokenUntil = progress.getCooldowns().getOrDefault(deathKey(recoveringType), 0L);
        long callUntil = progress.getCooldowns().getOrDefault(SWITCH_COOLDOWN_KEY, 0L);
        long until = Math.max(brokenUntil, callUntil);
        if (until > now) {
            return SummonResult.cooldown(ShamanInvocationPresentation.recoveryReason(recoveringType,
                    brokenUntil, callUntil, now), until, now);
        }
        // The cost is the per-spirit cost times the count, for example 6 × 3 = 18; multiplyExact
        // throws ArithmeticException instead of wrapping on int overflow.
        int cost = Math.multiplyExact(summonCost(player), types.size());
        if (progress.getResource() < cost) {
            return SummonResult.invalid(ShamanInvocationPresentation.insufficientLink(progress.getResource(),
                    cost, types.size()));
        }
        // The method_22340 check at the player's block position must pass before anything is
        // charged.
        if (!player.method_51469().method_22340(player.method_24515())) {
            return SummonResult.invalid("Le lieu d'invocation n'est pas chargé.");
        }
        // The snapshot is taken before remember, so restoring it also undoes the link change when
        // payment or creation fails.
        RpProfile.JobSkillProgress before = progress.copy();
        if (remember) {
            // Only the first requested type is remembered, and the linked list is capped at the
            // current active limit.
            progress.setShamanBoundSpirits(ShamanCommunionPolicy.remember(
                    progress.getShamanBoundSpirits(), types.get(0).id(), ShamanSpiritPolicy.activeLimit(mastery(player), config)));
        }
        // The switch cooldown lasts at least one second even when configured as 0; for example, 3
        // seconds gives 3000 ms. pay saves the profile, but its own rollback only reaches its
        // later snapshot, so restoreFrom(before) is also needed here to drop the link change.
        if (!pay(player, SWITCH_COOLDOWN_KEY, cost,
                Math.max(1000L, config.switchCooldownSeconds * 1000L))) {
            progress.restoreFrom(before);
            return SummonResult.invalid("Le lien spirituel n'a pas pu être engagé.");
        }

        List<ShamanSpiritEntity> created = new ArrayList<>(3);
        for (ShamanSpiritType type : types) {
            // Slots 0 to 2 are handed out lowest-free-first. Because each new reference is added
            // inside the loop, two spirits of one batch always get distinct slots.
            int slot = firstAvailableSlot(state.spirits);
            ShamanSpiritEntity spirit = null;
            try {
                spirit = create(player, type, slot);
            } catch (RuntimeException failure) { // Une création en échec annule tout le rappel groupé.
                RenrenixRpMod.LOGGER.warn("L'appel spirituel n'a pas pu être créé pour {}.", player.method_5667(), failure);
            }
            if (spirit == null) {
                for (ShamanSpiritEntity previous : created) {
                    discardInvalid(previous);
                }
                // Évite qu'un rappel refusé laisse un cooldown ou une ressource engagés.
                progress.restoreFrom(before);
                // pay already saved the charged profile, so the restored one is saved again; if
                // that save fails, profileDirty lets tick retry it every 100 ticks.
                state.profileDirty = !RpDataManager.save(player);
                return SummonResult.invalid("Les esprits n'ont pas pu rejoindre ce lieu.");
            }
            created.add(spirit);
            state.spirits.add(new SpiritRef(spirit.method_5667(), type, slot, now));
        }
        // The focus afterwards shows the last type of the batch as its selection.
        findFocus(player).ifPresent(focus -> ShamanFocusItem.setSelectedType(focus, types.get(types.size() - 1)));
        // Called after the focus stack has been modified so the change is flagged on the player's
        // side.
        player.method_31548().method_5431();
        participate(player);
        for (ShamanSpiritEntity spirit : created) {
            playSound(player.method_51469(), spirit.method_19538(), spirit.getSpiritType(), "invoke", 0.45F);
        }
        publishCommunion(player);
        // The success result carries the UUID of the first created spirit.
        return SummonResult.success("Les esprits émergent du Cœur.", created.get(0).method_5667());
    }

    public static boolean summonAncestral(class_3222 player) {
        return converge(player);
    }

    /**
     * Requires the configured mastery, at least one tracked spirit, no convergence already
     * running, and every tracked spirit resolvable and not returning. A single returning or
     * vanished spirit blocks it.
     */
    public static boolean converge(class_3222 player) {
        if (!available(player)) {
            return false;
        }
        OwnerState state = state(player);
        purgeMissing(player.method_5682(), state);
        RenrenixConfig.ShamanSpiritSettings config = settings(player);
        if (mastery(player) < config.convergenceMastery || state.spirits.isEmpty()
                || converging(player) || state.spirits.stream().map(ref -> resolve(player.method_5682(), ref))
                .anyMatch(spirit -> spirit.isEmpty() || spirit.get().isReturning())) {
            return false;
        }
        int cost = JobSkillManager.aptitudeAdjustedResourceCost(player, config.ancestralResourceCost);
        // The cost is adjusted by aptitude; the cooldown is the configured number of seconds, in
        // milliseconds, keyed by the convergence id.
        if (!pay(player, CONVERGENCE_KEY, cost, config.convergenceCooldownSeconds * 1000L)) {
            return false;
        }
        participate(player);
        state.convergenceStarts = tick(player);
        // The duration in ticks is clamped to 100–400: 8 configured seconds give 160 ticks, 2 give
        // 100, and 30 give 400.
        state.convergenceEnds = tick(player) + Math.max(100, Math.min(400, config.ancestralDurationSeconds * 20));
        for (SpiritRef ref : state.spirits) {
            // Each spirit receives 40, matching the 40-tick window in which preparingConvergence
            // holds and payAbility refuses abilities.
            resolve(player.method_5682(), ref).ifPresent(spirit -> spirit.beginConvergence(40));
        }
        // The owner gets 100 base ticks of protection and allied players within 7.0 get 60; both
        // pass through protectionDuration, so the passive and the 240-tick cap apply.
        ShamanSpiritCombat.protect(player, protectionDuration(player, 100), 0);
        for (class_3222 ally : ShamanSpiritCombat.alliedPlayers(player, 7.0)) {
            ShamanSpiritCombat.protect(ally, protectionDuration(player, 60), 0);
        }
        player.method_7353(RpText.magic("Convergence des ancêtres : les esprits unissent leurs forces."), true);
        return true;
    }

    /**
     * Starts the return of each resolvable spirit not already returning; the references stay until
     * their entities vanish and are purged. Any return clears convergenceEnds, so the tick handler
     * skips the closing wave and the recovery window.
     */
    public static boolean recallAllAnimated(class_3222 player) {
        if (!available(player)) {
            return false;
        }
        OwnerState state = ACTIVE.get(player.method_5667());
        if (state == null) {
            return false;
        }
        boolean changed = false;
        for (SpiritRef ref : state.spirits) {
            Optional<ShamanSpiritEntity> spirit = resolve(player.method_5682(), ref);
            if (spirit.isPresent() && !spirit.get().isReturning()) {
                spirit.get().beginReturn();
                changed = true;
            }
        }
        if (changed) {
            participate(player);
            state.convergenceEnds = 0L;
        }
        return changed;
    }

    public static boolean recallOldest(class_3222 player) {
        return recallOldest(player, true);
    }

    /** Retrait défensif ; il ne compte pas comme une participation du joueur. */
    static boolean recallForDefense(class_3222 player) {
        return recallOldest(player, false);
    }

    /**
     * Spirits are ordered by createdAt, in summon-time milliseconds. Unresolvable or already
     * returning spirits are skipped, so repeated calls recall the next oldest each time.
     */
    private static boolean recallOldest(class_3222 player, boolean playerGesture) {
        if (!available(player)) {
            return false;
        }
        OwnerState state = ACTIVE.get(player.method_5667());
        if (state == null) {
            return false;
        }
        Optional<ShamanSpiritEntity> oldest = state.spirits.stream()
                .sorted(Comparator.comparingLong(SpiritRef::createdAt))
                .map(ref -> resolve(player.method_5682(), ref)).filter(Optional::isPresent)
                .map(Optional::get).filter(spirit -> !spirit.isReturning()).findFirst();
        oldest.ifPresent(ShamanSpiritEntity::beginReturn);
        if (oldest.isPresent() && playerGesture) {
            participate(player);
        }
        return oldest.isPresent();
    }

    /**
     * The target must pass canMark, be within the 24.0 * 24.0 bound of method_5858, and be visible
     * from the player's eyes.
     */
    public static boolean markTarget(class_3222 player, class_1309 target) {
        if (!available(player) || !ShamanSpiritCombat.canMark(player, target)
                || player.method_5858(target) > 24.0 * 24.0
                || !ShamanSpiritCombat.visible(player, player.method_33571(), target)) {
            return false;
        }
        OwnerState state = state(player);
        // Re-marking the current target while its mark is live returns true without extending the
        // expiry, playing a sound or showing particles.
        if (target.method_5667().equals(state.marked) && state.markExpiresAt >= System.currentTimeMillis()) {
            return true;
        }
        state.marked = target.method_5667();
        // A mark lasts 15 seconds of wall-clock time; the alert sound is limited to one per 100
        // server ticks.
        state.markExpiresAt = System.currentTimeMillis() + 15_000L;
        if (tick(player) >= state.nextMarkSoundTick) {
            state.nextMarkSoundTick = tick(player) + 100L;
            playSound(player.method_51469(), target.method_19538(),
                    ShamanFocusItem.selectedType(findFocus(player).orElse(class_1799.field_8037)), "alert", 0.2F);
        }
        participate(player);
        markParticles(player, target, 10);
        return true;
    }

    /**
     * The target is the one MagicCastContext finds in the look direction within 20.0; markTarget
     * then applies its own 24-block bound.
     */
    public static boolean markLookTarget(class_3222 player) {
        return available(player) && markTarget(player,
                MagicCastContext.findLookTarget(player, player.method_37908(), 20.0));
    }

    public static boolean isMarked(class_3222 owner, class_1309 target) {
        OwnerState state = ACTIVE.get(owner.method_5667());
        return state != null && target != null && target.method_5667().equals(state.marked)
                && state.markExpiresAt >= System.currentTimeMillis();
    }

    /**
     * Checks run in this order: mastery skills, the summon skill, the convergence skill, then the
     * skills tied to one spirit type, which are sent to the first tracked spirit of that type.
     */
    public static boolean commandAbility(class_3222 player, String skillId) {
        if (!available(player) || skillId == null) {
            return false;
        }
        if (ShamanMastery.handles(skillId)) {
            return ShamanMastery.activate(player, skillId);
        }
        if (skillId.equals("esprit-offensif")) {
            return summonFromSkill(player);
        }
        if (skillId.equals("conseil-des-esprits")) {
            return converge(player);
        }
        ShamanSpiritType type = switch (skillId) {
            case "totem-de-soin" -> ShamanSpiritType.HEALING;
            case "totem-de-protection", "racines", "benediction-anciens" -> ShamanSpiritType.EARTH;
            case "ether-ultime" -> ShamanSpiritType.ETHER;
            default -> null;
        };
        if (type == null) {
            return false;
        }
        // "racines" also needs a successful mark on the looked-at target; when no target can be
        // marked, no spirit is ordered.
        if (skillId.equals("racines") && !markTarget(player,
                MagicCastContext.findLookTarget(player, player.method_37908(), 20.0))) {
            return false;
        }
        // Only the first tracked spirit of the type that still resolves receives the order;
        // unresolved references are passed over.
        for (SpiritRef ref : state(player).spirits) {
            if (ref.type == type) {
                Optional<ShamanSpiritEntity> spirit = resolve(player.method_5682(), ref);
                if (spirit.isPresent()) {
                    // La participation est annulée si l'esprit refuse l'ordre.
                    OwnerState state = state(player);
                    long previousParticipation = state.lastParticipation;
                    participate(player);
                    boolean accepted = spirit.get().commandAbility(player, skillId);
                    if (!accepted) {
                        state.lastParticipation = previousParticipation;
                    }
                    return accepted;
                }
            }
        }
        // Reached when no spirit of the required type resolves, so the player is told which spirit
        // to call first.
        player.method_7353(RpText.error("Appelez d'abord " + type.displayName().toLowerCase(Locale.ROOT) + "."), true);
        return false;
    }

    /** Paie le coût et engage le délai d'une capacité d'esprit. */
    public static boolean payAbility(class_3222 player, ShamanSpiritEntity spirit, ShamanSpiritAbility ability) {
        // Abilities are refused when the spirit is not owned or is returning, or its type does not
        // match the ability. They are also refused when mastery is too low, the owner is dormant,
        // or a convergence is being prepared, the owner is recovering, or a mastery channel is
        // running.
        if (!owns(player, spirit) || !validOwner(player) || dormant(player) || spirit.isReturning()
                || spirit.getSpiritType() != ability.type() || mastery(player) < ability.requiredMastery()
                || preparingConvergence(player) || recovering(player) || ShamanMastery.channeling(player)) {
            return false;
        }
        RenrenixConfig.ShamanSpiritSettings config = settings(player);
        int baseCost = ability.resourceCost(config.spiritBaseAttackCost, config.spiritStrongAbilityCost);
        if (ability == ShamanSpiritAbility.WATER_CLEANSE && hasPassive(player, "resistance-poisons")) {
            // The poison-resistance passive lowers the water cleanse cost by 2, with a floor of 1:
            // 5 becomes 3 and 2 becomes 1.
            baseCost = Math.max(1, baseCost - 2);
        }
        int cost = JobSkillManager.aptitudeAdjustedResourceCost(player, baseCost);
        // The cooldown is worked out in ticks and multiplied by 50 ms per tick; for example, 60
        // ticks become 3000 ms. It never drops below the ability's minimumCooldownTicks.
        return pay(player, ability.cooldownKey(), cost,
                Math.max(ability.minimumCooldownTicks(), ShamanSpiritTactics.abilityCooldown(
                        ShamanProgressionPolicy.abilityCooldownTicks(ability.cooldownTicks(), mastery(player)),
                        converging(player))) * 50L);
    }

    /**
     * Checks the key's cooldown and the resource, then consumes the cost, writes the cooldown end
     * and saves. If any step fails it returns false, and a failed save restores the snapshot, so
     * true always means the charge was saved. A negative cost is consumed as 0.
     */
    private static boolean pay(class_3222 player, String key, int cost, long cooldownMillis) {
        RpProfile.JobSkillProgress progress = progress(player);
        long now = System.currentTimeMillis();
        if (progress.getCooldowns().getOrDefault(key, 0L) > now || progress.getResource() < cost) {
            return false;
        }
        RpProfile.JobSkillProgress before = progress.copy();
        if (!progress.consumeResource(Math.max(0, cost))) {
            return false;
        }
        progress.getCooldowns().put(key, ShamanSpiritTactics.until(now, cooldownMillis));
        if (!RpDataManager.save(player)) {
            progress.restoreFrom(before);
            return false;
        }
        // The whole profile was just saved, so any earlier pending change is now written as well.
        state(player).profileDirty = false;
        return true;
    }

    /**
     * Same payment path for mastery abilities, but the player must first be available.
     */
    static boolean payMastery(class_3222 player, String key, int cost, long cooldownMillis) {
        return available(player) && pay(player, key, cost, cooldownMillis);
    }

    /**
     * True when at least one tracked spirit resolves and is not already returning, meaning a
     * recall would change something.
     */
    static boolean hasRecallable(class_3222 player) {
        OwnerState state = ACTIVE.get(player.method_5667());
        return state != null && state.spirits.stream().map(ref -> resolve(player.method_5682(), ref))
                .flatMap(Optional::stream).anyMatch(spirit -> !spirit.isReturning());
    }

    public static boolean isShaman(class_3222 player) {
        return player != null && "chaman".equals(JobSkillManager.currentJob(RpDataManager.get(player)));
    }

    /** L'Éther dépend de son accès dédié ; les autres esprits, du lien avec leur relique. */
    public static boolean authorizedType(class_3222 player, ShamanSpiritType type) {
        // Unselectable types are never authorized, even when the player owns their relic link.
        return player != null && type != null && type.isSelectable() && (type == ShamanSpiritType.ETHER
                ? ShamanEtherAccess.allowed(player) : ShamanLinkManager.owns(player, type));
    }

    /** Masque des présences autorisées, dans l'ordre de ShamanCommunionPolicy.PRESENCES. */
    private static int visiblePresenceMask(class_3222 player) {
        if (player == null || !isShaman(player)) {
            return 0;
        }
        int mask = 0;
        for (int index = 0; index < ShamanCommunionPolicy.PRESENCES.size(); index++) {
            if (authorizedType(player, ShamanCommunionPolicy.PRESENCES.get(index))) {
                mask |= 1 << index;
            }
        }
        return mask;
    }

    /**
     * Un client connecté qui ne reçoit pas la v3 garde l'ordre canonique ; sinon l'ordre personnalisé du joueur
     * est appliqué aux présences visibles.
     */
    private static List<Integer> presentationOrder(class_3222 player, int visible) {
        // Players whose field_13987 is null skip the capability check and get their personal
        // order; only a connected client that cannot receive STATE_V3 gets the empty, canonical
        // order.
        if (player.field_13987 != null && !ServerPlayNetworking.canSend(player, ShamanCommunionPackets.STATE_V3)) {
            return List.of();
        }
        return ShamanCommunionPolicy.presentationOrder(
                RpDataManager.get(player).getShamanLinks().presentationOrder(), visible);
    }

    /** Enregistre la présentation de l'Éther ; faux seulement si la sauvegarde échoue. */
    private static boolean rememberEtherPresentation(class_3222 player) {
        // Also returns true when the Ether is not granted or when nothing needed recording; false
        // comes only from a failed save, after the links are restored.
        if (!ShamanEtherAccess.get(player.method_5682()).granted(player.method_5667())) {
            return true;
        }
        ShamanLinkProgress links = RpDataManager.get(player).getShamanLinks();
        ShamanLinkProgress before = links.copy();
        if (!links.rememberEtherPresentation()) {
            return true;
        }
        if (RpDataManager.save(player)) {
            return true;
        }
        links.restoreFrom(before);
        return false;
    }

    /** Retire l'esprit de l'Éther et son lien quand l'accès n'est plus accordé. */
    public static void refreshEtherAccess(class_3222 player) {
        refreshEtherAccess(player, true);
    }

    /**
     * Three separate steps, based on two different checks. Ether entities are discarded when
     * allowed() is false, while "ether" is dropped from the linked spirits when the access is not
     * granted. The results of rememberEtherPresentation and of the save are ignored here.
     */
    private static void refreshEtherAccess(class_3222 player, boolean publish) {
        if (player == null) {
            return;
        }
        rememberEtherPresentation(player);
        if (!ShamanEtherAccess.allowed(player)) {
            OwnerState state = ACTIVE.get(player.method_5667());
            if (state != null) {
                // Each Ether reference is removed and its entity discarded in the same pass.
                state.spirits.removeIf(ref -> {
                    if (ref.type != ShamanSpiritType.ETHER) {
                        return false;
                    }
                    resolve(player.method_5682(), ref).ifPresent(ShamanSpiritEntity::method_31472);
                    return true;
                });
            }
        }
        if (isShaman(player) && !ShamanEtherAccess.get(player.method_5682()).granted(player.method_5667())) {
            RpProfile.JobSkillProgress progress = progress(player);
            if (progress.getShamanBoundSpirits().contains("ether")) {
                progress.setShamanBoundSpirits(progress.getShamanBoundSpirits().stream().filter(id -> !id.equals("ether")).toList());
                RpDataManager.save(player);
            }
        }
        if (publish && isShaman(player)) {
            publishCommunion(player);
        }
    }

    public static boolean validOwner(class_3222 player) {
        // Staff members count as owners only while in RP mode; downed, dead, removed or spectating
        // players never do.
        return isShaman(player) && player.method_5805() && !player.method_31481()
                && !player.method_7325() && !DeathManager.isDowned(player)
                && (!StaffManager.isStaff(player) || StaffManager.isRpMode(player));
    }

    public static boolean hasFocus(class_3222 player) {
        return player != null && findFocus(player).isPresent();
    }

    public static boolean available(class_3222 player) {
        // Being a valid owner is not enough: the focus must also be in one of the two hands.
        return validOwner(player) && hasFocus(player);
    }

    public static int mastery(class_3222 player) {
        return progress(player).getMasteryLevel();
    }

    /** Portée de ciblage, bornée entre la configuration (au moins 16 blocs) et 24 blocs. */
    public static double targetRadius(class_3222 player) {
        // Example: configured radius 18, rank 2 and convergence active give min(24, 18 + 2 + 4),
        // which is 24.
        return Math.min(24.0, Math.max(16.0, settings(player).targetRadius)
                + ShamanMastery.rank(player, "chaman_portee") + (converging(player) ? 4 : 0));
    }

    public static boolean converging(class_3222 player) {
        OwnerState state = ACTIVE.get(player.method_5667());
        // Compared against the server tick counter; a player with no state is never converging.
        return state != null && state.convergenceEnds > tick(player);
    }

    /** Vrai pendant les 40 premiers ticks d'une convergence. */
    public static boolean preparingConvergence(class_3222 player) {
        OwnerState state = ACTIVE.get(player.method_5667());
        // converging() is true only when state exists, so state is not null when convergenceStarts
        // is read.
        return converging(player) && tick(player) - state.convergenceStarts < 40L;
    }

    public static boolean recovering(class_3222 player) {
        OwnerState state = ACTIVE.get(player.method_5667());
        return state != null && state.recoveryEnds > tick(player);
    }

    public static boolean dormant(class_3222 player) {
        OwnerState state = ACTIVE.get(player.method_5667());
        // A player with no runtime state counts as dormant, which blocks abilities, experience and
        // synergies.
        return state == null || !ShamanSpiritTactics.active(System.currentTimeMillis(),
                state.lastParticipation, settings(player).afkTimeoutSeconds);
    }

    public static void participate(class_3222 player) {
        state(player).lastParticipation = System.currentTimeMillis();
    }

    public static boolean inCombat(class_3222 player) {
        OwnerState state = ACTIVE.get(player.method_5667());
        // Three sources count: the spirit combat window set by recordSpiritCombat, a living
        // attacker within combatMemorySeconds, or the player's own method_6052 record whose age,
        // from method_6083, is within the same window in ticks.
        return (state != null && state.combatUntil > System.currentTimeMillis())
                || recentAttacker(player, settings(player).combatMemorySeconds) != null
                || player.method_6052() != null && player.field_6012 - player.method_6083()
                <= settings(player).combatMemorySeconds * 20;
    }

    public static void recordSpiritCombat(class_3222 player) {
        state(player).combatUntil = System.currentTimeMillis()
                + settings(player).combatMemorySeconds * 1000L;
    }

    public static class_1309 recentAttacker(class_1309 target, int seconds) {
        class_1309 attacker = target.method_6065();
        // The age is measured in ticks; a negative age is rejected, and 5 seconds allow up to 100
        // ticks.
        int elapsed = target.field_6012 - target.method_6117();
        return attacker != null && attacker.method_5805() && elapsed >= 0
                && elapsed <= seconds * 20 ? attacker : null;
    }

    public static class_1309 markedTarget(class_3222 owner) {
        OwnerState state = ACTIVE.get(owner.method_5667());
        if (state == null || state.marked == null || state.markExpiresAt < System.currentTimeMillis()) {
            return null;
        }
        // The UUID is looked up only in the owner's current world, and the entity must still pass
        // validThreat.
        class_1297 entity = owner.method_51469().method_14190(state.marked);
        return entity instanceof class_1309 living && ShamanSpiritCombat.validThreat(owner, living) ? living : null;
    }

    public static boolean owns(class_3222 owner, ShamanSpiritEntity spirit) {
        OwnerState state = owner == null ? null : ACTIVE.get(owner.method_5667());
        // Ownership also requires the spirit's type to be still authorized, so losing a relic link
        // or the Ether access makes the owner's spirits unowned.
        return state != null && spirit != null && authorizedType(owner, spirit.getSpiritType())
                && state.spirits.stream().anyMatch(ref -> ref.uuid.equals(spirit.method_5667()));
    }

    public static int protectionDuration(class_3222 owner, int ticks) {
        boolean enhanced = hasPassive(owner, "duree-totems");
        // With the passive, durations are multiplied by 1.4 and rounded up; both results are
        // capped at 240 ticks, so 200 ticks with the passive give 240.
        return Math.min(240, enhanced ? (int) Math.ceil(ticks * 1.4) : ticks);
    }

    public static int summonCost(class_3222 owner) {
        // The configured base cost is adjusted for the poison passive, then for aptitude, then by
        // ShamanMastery.
        return ShamanMastery.summonCost(owner, JobSkillManager.aptitudeAdjustedResourceCost(owner,
                ShamanProgressionPolicy.summonBaseCost(settings(owner).summonResourceCost,
                        hasPassive(owner, "resistance-poisons"))));
    }

    /** Au plus un point d'expérience de métier toutes les quatre secondes par Chaman. */
    public static void onMeaningfulEffect(class_3222 owner, ShamanSpiritEntity spirit, String activity) {
        if (!owns(owner, spirit) || !validOwner(owner) || dormant(owner)) {
            return;
        }
        OwnerState state = state(owner);
        long now = System.currentTimeMillis();
        // lastExperience is updated only when a point is granted, so refused effects do not push
        // the four-second window back.
        if (now - state.lastExperience < 4_000L) {
            return;
        }
        state.lastExperience = now;
        JobSkillManager.awardExperience(owner, RpDataManager.get(owner), 1, "esprit",
                spirit.getSpiritType().id() + ":" + activity);
    }

    public static int activeCount(class_3222 player) {
        return activeTypeIds(player).size();
    }

    public static List<String> activeTypeIds(class_3222 player) {
        OwnerState state = player == null ? null : ACTIVE.get(player.method_5667());
        if (state == null) {
            return List.of();
        }
        // Reading the list purges stale references, so activeCount reflects entities that still
        // exist.
        purgeMissing(player.method_5682(), state);
        return state.spirits.stream().map(ref -> ref.type.id()).toList();
    }

    public static void onOwnerDeath(class_3222 player) {
        dismissAll(player, CleanupReason.DEATH);
    }

    public static void onSpiritDeath(ShamanSpiritEntity spirit) {
        // The death cooldown is set only when the owner is online and still owns the spirit. The
        // reference is removed and the entity discarded whenever the spirit is in a server world.
        if (spirit.method_37908() instanceof class_3218 world) {
            spirit.getOwnerUuid().ifPresent(uuid -> {
                class_3222 owner = world.method_8503().method_3760().method_14602(uuid);
                if (owner != null && owns(owner, spirit) && spirit.getSpiritType().isSelectable()) {
                    long now = System.currentTimeMillis();
                    // ShamanMastery adjusts the configured death duration, and the result is added
                    // back to now to give the expiry time.
                    progress(owner).getCooldowns().put(deathKey(spirit.getSpiritType()),
                            now + ShamanMastery.deathCooldown(owner, ShamanSpiritPolicy
                            .deathCooldownUntil(now, settings(owner)) - now));
                    state(owner).profileDirty = !RpDataManager.save(owner);
                }
            });
            discardInvalid(spirit);
        }
    }

    public static void expireAncestral(ShamanSpiritEntity spirit) {
        discardInvalid(spirit);
    }

    public static void discardInvalid(ShamanSpiritEntity spirit) {
        if (spirit == null) {
            return;
        }
        // The reference is removed from the owner's state even when the owner is offline, as long
        // as that state is still in the map.
        spirit.getOwnerUuid().ifPresent(uuid -> {
            OwnerState state = ACTIVE.get(uuid);
            if (state != null) {
                state.spirits.removeIf(ref -> ref.uuid.equals(spirit.method_5667()));
            }
        });
        spirit.method_31472();
    }

    /**
     * The order matters: cancelCommunion publishes while the state is still in the map, and only
     * then is the state removed and every resolvable spirit discarded. Shamans have their profile
     * saved last.
     */
    public static void dismissAll(class_3222 player, CleanupReason reason) {
        if (player == null) {
            return;
        }
        ShamanMastery.forget(player);
        cancelCommunion(player);
        OwnerState state = ACTIVE.remove(player.method_5667());
        if (state != null) {
            for (SpiritRef ref : state.spirits) {
                resolve(player.method_5682(), ref).ifPresent(class_1297::method_31472);
            }
        }
        if (isShaman(player)) {
            RpDataManager.save(player);
        }
    }

    public static void clearRuntime(MinecraftServer server) {
        ShamanMastery.clear();
        // Discards every tracked spirit of every player, then drops all runtime state.
        for (OwnerState state : ACTIVE.values()) {
            for (SpiritRef ref : state.spirits) {
                resolve(server, ref).ifPresent(class_1297::method_31472);
            }
        }
        ACTIVE.clear();
    }

    private static void tick(MinecraftServer server) {
        // Runs every 5 server ticks. Work tied to multiples of 20 and 100 therefore still runs,
        // because both are multiples of 5.
        if (server.method_3780() % 5 != 0) {
            return;
        }
        HashSet<UUID> online = new HashSet<>();
        for (class_3222 player : server.method_3760().method_14571()) {
            // Relic links are reconciled every 100 ticks for every online player, Shaman or not.
            if (server.method_3780() % 100 == 0) {
                ShamanLinkManager.reconcile(player);
            }
            online.add(player.method_5667());
            OwnerState existing = ACTIVE.get(player.method_5667());
            // Any failed owner check dismisses the spirits under JOB_CHANGE, whatever the actual
            // cause.
            if (!validOwner(player)) {
                if (existing != null) {
                    dismissAll(player, CleanupReason.JOB_CHANGE);
                }
                continue;
            }
            // The world id was captured when the state was created. After a dimension change the
            // old state is dismissed, and state() below starts a fresh one for the new world.
            if (existing != null && !existing.world.equals(player.method_51469().method_27983().method_29177().toString())) {
                dismissAll(player, CleanupReason.DIMENSION_CHANGE);
            }
            OwnerState state = state(player);
            observeParticipation(player, state);
            ShamanMastery.tick(player);
            // Cancels an open Communion when method_6115 reports false or when the captured
            // context no longer matches.
            if (state.communion != null && (!player.method_6115() || !communionContext(player, state.communion))) {
                cancelCommunion(player);
            }
            if (server.method_3780() % 20 == 0) {
                purgeMissing(server, state);
                refreshEtherAccess(player, false);
                int limit = ShamanSpiritPolicy.activeLimit(mastery(player), settings(player));
                // When the limit drops, for example after a mastery or configuration change,
                // references are removed from the end of the list and their entities discarded.
                while (state.spirits.size() > limit) {
                    SpiritRef ref = state.spirits.remove(state.spirits.size() - 1);
                    resolve(server, ref).ifPresent(class_1297::method_31472);
                }
                if (!inCombat(player) && ShamanSpiritCombat.threat(player) == null && !converging(player)) {
                    RpProfile.JobSkillProgress progress = progress(player);
                    // Every 20 ticks outside combat, with no threat and no convergence, the
                    // resource gains 2 plus the mastery bonus plus one point per matching passive.
                    // The long sum avoids overflow, and the result is capped at the maximum: 48 +
                    // 4 with a maximum of 50 gives 50.
                    int gain = 2 + ShamanMastery.regenerationBonus(player) + (hasPassive(player, "recuperation-spirituelle") ? 1 : 0)
                            + (hasPassive(player, "lien-nature") && player.method_51469().method_8311(player.method_24515()) ? 1 : 0);
                    int next = (int) Math.min(JobSkillManager.resourceMaximum(player, "chaman", progress),
                            (long) progress.getResource() + gain);
                    if (next != progress.getResource()) {
                        progress.setResource(next);
                        state.profileDirty = true;
                    }
                }
                // Pending profile changes are saved only every 100 ticks; profileDirty stays set
                // when the save fails, so it is retried.
                if (state.profileDirty && server.method_3780() % 100 == 0
                        && RpDataManager.save(player)) {
                    state.profileDirty = false;
                }
                // While idle, the state is republished every 20 ticks as long as the player holds
                // the focus or has spirits.
                if (state.communion == null && (hasFocus(player) || !state.spirits.isEmpty())) {
                    publishCommunion(player);
                }
                class_1309 marked = markedTarget(player);
                if (marked != null) {
                    markParticles(player, marked, 2);
                }
                trySynergy(player, state);
            }
            // When a convergence ends, an earth wave is emitted unless the owner is dormant,
            // followed by a 100-tick recovery in which summons, synergies and abilities are
            // refused.
            if (state.convergenceEnds > 0L && tick(player) >= state.convergenceEnds) {
                if (!dormant(player)) {
                    ShamanSpiritCombat.wave(player, player.method_19538(), 5.0, 0.0F, ShamanSpiritType.EARTH);
                }
                state.convergenceEnds = 0L;
                state.recoveryEnds = tick(player) + 100L;
            }
        }
        // Players missing from this pass's online set lose their spirits and their runtime state.
        ACTIVE.entrySet().removeIf(entry -> {
            if (online.contains(entry.getKey())) {
                return false;
            }
            for (SpiritRef ref : entry.getValue().spirits) {
                resolve(server, ref).ifPresent(class_1297::method_31472);
            }
            return true;
        });
    }

    private static void observeParticipation(class_3222 owner, OwnerState state) {
        class_243 position = owner.method_19538();
        // Movement counts only on the ground, when method_1025 from the last sample exceeds 0.04,
        // field_6235 is 0, and method_5765 and method_5799 are false. Samples come every 5 ticks.
        boolean moved = state.lastPosition != null && position.method_1025(state.lastPosition) > 0.04
                && owner.method_24828() && owner.field_6235 == 0 && !owner.method_5765() && !owner.method_5799();
        // A yaw or pitch change of more than 3 degrees between samples counts as looking around.
        boolean looked = Math.abs(owner.method_36454() - state.yaw) > 3.0F
                || Math.abs(owner.method_36455() - state.pitch) > 3.0F;
        // Un déplacement au sol, un changement de regard ou un geste de la main comptent comme participation.
        if (moved || looked || owner.field_6252 && owner.field_6235 == 0) {
            state.lastParticipation = System.currentTimeMillis();
        }
        // The sample is stored even when nothing counted, so each check compares against the
        // previous call.
        state.lastPosition = position;
        state.yaw = owner.method_36454();
        state.pitch = owner.method_36455();
    }

    /**
     * Checked every 20 ticks. It needs the synergy mastery, an active owner outside preparation,
     * recovery and mastery channels, and either combat or a threat.
     */
    private static void trySynergy(class_3222 owner, OwnerState state) {
        if (mastery(owner) < settings(owner).synergyMastery || dormant(owner)
                || preparingConvergence(owner) || recovering(owner) || ShamanMastery.channeling(owner)
                || (!inCombat(owner) && ShamanSpiritCombat.threat(owner) == null)) {
            return;
        }
        HashSet<ShamanSpiritType> types = new HashSet<>();
        // Only spirits that resolve, are not returning and are not still appearing contribute
        // their type.
        for (SpiritRef ref : state.spirits) {
            resolve(owner.method_5682(), ref).filter(spirit -> !spirit.isReturning()
                    && spirit.getSpiritAction() != ShamanSpiritAction.APPEARING)
                    .ifPresent(spirit -> types.add(spirit.getSpiritType()));
        }
        String synergy = ShamanSpiritCombat.availableSynergy(owner, types);
        if (synergy.isBlank()) {
            return;
        }
        // The synergy costs the strong-ability cost plus 4, adjusted by aptitude, with a shared
        // 20-second cooldown; the synergy runs only after a saved payment.
        int cost = JobSkillManager.aptitudeAdjustedResourceCost(owner, settings(owner).spiritStrongAbilityCost + 4);
        if (pay(owner, "esprit-synergie", cost, 20_000L)) {
            ShamanSpiritCombat.synergy(owner, synergy);
        }
    }

    public static CommandState commandState(class_3222 player) {
        // Non-Shamans get a fixed placeholder with nothing available and no active spirits.
        if (!isShaman(player)) {
            return new CommandState(false, List.of(), 0, 0, 0, "protection",
                    false, false, 0L, false, true, 1, 0, Map.of(), 0);
        }
        RpProfile.JobSkillProgress progress = progress(player);
        RenrenixConfig.ShamanSpiritSettings config = settings(player);
        long now = System.currentTimeMillis();
        Map<String, Long> remaining = new LinkedHashMap<>();
        for (ShamanSpiritType type : ShamanSpiritType.selectableValues()) {
            // Each type's remaining time is the later of its death cooldown and the shared switch
            // cooldown. Unauthorized types get 604800 seconds, one week, so they always read as
            // not ready.
            remaining.put(type.id(), authorizedType(player, type)
                    ? ShamanSpiritPolicy.remainingSeconds(Math.max(progress.getCooldowns().getOrDefault(deathKey(type), 0L),
                            progress.getCooldowns().getOrDefault(SWITCH_COOLDOWN_KEY, 0L)), now) : 7L * 24L * 60L * 60L);
        }
        // The posture is always "protection" here, with postures reported as locked.
        return new CommandState(available(player), activeTypeIds(player),
                ShamanSpiritPolicy.activeLimit(mastery(player), config), progress.getResource(),
                JobSkillManager.resourceMaximum(player, "chaman", progress), "protection",
                false, mastery(player) >= config.convergenceMastery,
                ShamanSpiritPolicy.remainingSeconds(progress.getCooldowns().getOrDefault(CONVERGENCE_KEY, 0L), now),
                converging(player), dormant(player), mastery(player), summonCost(player), remaining,
                JobSkillManager.aptitudeAdjustedResourceCost(player, config.ancestralResourceCost));
    }

    public static GuideSnapshot guideSnapshot(class_3222 player) {
        if (!isShaman(player)) {
            return GuideSnapshot.unavailable();
        }
        CommandState state = commandState(player);
        RenrenixConfig.ShamanSpiritSettings config = settings(player);
        // The death field shows the largest remaining time among authorized types, combining death
        // and switch cooldowns as commandState does.
        return new GuideSnapshot(state.available(), "Cœur des Esprits", state.activeIds().size(), state.limit(),
                state.resource(), state.maxResource(), state.summonCost(), config.secondSpiritMastery, config.thirdSpiritMastery,
                config.switchCooldownSeconds, config.deathCooldownSeconds,
                ShamanSpiritPolicy.remainingSeconds(progress(player).getCooldowns().getOrDefault(SWITCH_COOLDOWN_KEY, 0L), System.currentTimeMillis()),
                state.summonRemainingSeconds().entrySet().stream()
                        .filter(entry -> ShamanSpiritType.parseSelectable(entry.getKey())
                                .filter(type -> authorizedType(player, type)).isPresent())
                        .mapToLong(Map.Entry::getValue).max().orElse(0L),
                "elementaire", 0, 0, true);
    }

    public static void playSound(class_3218 world, class_243 point, ShamanSpiritType type,
            String phase, float volume) {
        // Null or unselectable types play no sound.
        if (type == null || !type.isSelectable()) {
            return;
        }
        SpatialMagicSounds.emit(world, point, ShamanSpiritSounds.event(type, phase), volume, 1.0F);
    }

    public static RenrenixConfig.ShamanSpiritSettings settings(class_3222 player) {
        RenrenixConfig.ShamanSpiritSettings config = RenrenixConfig.get(player.method_5682()).shamanSpirits;
        // normalize runs on every read, so callers always receive normalized values from the
        // shared configuration object.
        config.normalize();
        return config;
    }

    private static void markParticles(class_3222 owner, class_1309 target, int count) {
        // Particles appear at the target's x and z, 0.25 above field_1325, with small spreads and
        // the given count: 10 when marking, 2 on each 20-tick refresh.
        owner.method_51469().method_14199(class_2398.field_11215,
                target.method_23317(), target.method_5829().field_1325 + 0.25, target.method_23321(),
                count, 0.12, 0.08, 0.12, 0.01);
    }

    private static RpProfile.JobSkillProgress progress(class_3222 player) {
        return RpDataManager.get(player).getJobSkillProgress("chaman");
    }

    private static boolean hasPassive(class_3222 player, String id) {
        RpProfile.JobSkillProgress progress = progress(player);
        Optional<JobSkillManager.SkillDefinition> definition = JobSkillManager.skill("chaman", id);
        // A passive counts only when its definition exists, the mastery requirement is met, and it
        // is both unlocked and equipped.
        return definition.isPresent() && progress.getMasteryLevel() >= definition.get().requiredMastery()
                && progress.getUnlockedSkills().contains(id) && progress.getEquippedPassiveSkills().contains(id);
    }

    private static OwnerState state(class_3222 player) {
        // Creates the state on first use, so any caller of state() may add a map entry for the
        // player.
        return ACTIVE.computeIfAbsent(player.method_5667(), uuid -> new OwnerState(player));
    }

    private static long tick(class_3222 player) {
        // The server tick count is read as unsigned, so an int that wrapped to a negative value
        // still compares as a large positive one: -1 reads as 4294967295.
        return Integer.toUnsignedLong(player.method_5682().method_3780());
    }

    private static String deathKey(ShamanSpiritType type) {
        return DEATH_COOLDOWN_PREFIX + type.id();
    }

    private static void purgeMissing(MinecraftServer server, OwnerState state) {
        // Removes references whose entity cannot be found in any world or was removed.
        state.spirits.removeIf(ref -> resolve(server, ref).isEmpty());
    }

    private static Optional<ShamanSpiritEntity> resolve(MinecraftServer server, SpiritRef ref) {
        // Every server world is searched in turn, and the first matching entity that is not
        // removed is returned.
        for (class_3218 world : server.method_3738()) {
            class_1297 entity = world.method_14190(ref.uuid);
            if (entity instanceof ShamanSpiritEntity spirit && !spirit.method_31481()) {
                return Optional.of(spirit);
            }
        }
        return Optional.empty();
    }

    private static ShamanSpiritEntity create(class_3222 owner, ShamanSpiritType type, int slot) {
        class_3218 world = owner.method_51469();
        // The spawn point is 0.65 along the look vector from the eyes; the spawn is abandoned when
        // that block is not loaded.
        class_243 spawn = owner.method_33571().method_1019(owner.method_5828(1.0F).method_1021(0.65));
        if (!world.method_22340(class_2338.method_49638(spawn))) {
            return null;
        }
        ShamanSpiritEntity spirit = ModEntities.SHAMAN_SPIRIT.method_5883(world);
        if (spirit == null) {
            return null;
        }
        RenrenixConfig.ShamanSpiritSettings config = settings(owner);
        int mastery = mastery(owner);
        ShamanSpiritForm form = ShamanSpiritPolicy.form(mastery, config);
        spirit.method_5808(spawn.field_1352, spawn.field_1351, spawn.field_1350,
                owner.method_36454(), 0.0F);
        // The Ether's health is 60 + 2 × mastery, capped at 100: mastery 10 gives 80 and mastery
        // 25 gives 100. Other types use the policy's health for their form.
        float health = type == ShamanSpiritType.ETHER
                ? Math.min(100, 60 + 2 * mastery) : ShamanSpiritPolicy.maximumHealth(mastery, form, config);
        spirit.configure(owner, type, form, mastery, slot,
                ShamanMastery.spiritHealth(owner, health), ShamanSpiritPolicy.effectPower(mastery, form, config), 0L);
        // Returns null when the world refuses the entity, which summonBatch treats as a failed
        // creation.
        return world.method_8649(spirit) ? spirit : null;
    }

    public static void refreshSpiritStats(class_3222 owner, ShamanSpiritEntity spirit) {
        if (!owns(owner, spirit)) {
            return;
        }
        int mastery = mastery(owner);
        RenrenixConfig.ShamanSpiritSettings config = settings(owner);
        ShamanSpiritForm form = ShamanSpiritPolicy.form(mastery, config);
        // Uses the same health and power formulas as create, so stats follow later mastery
        // changes.
        float health = spirit.getSpiritType() == ShamanSpiritType.ETHER
                ? Math.min(100, 60 + 2 * mastery) : ShamanSpiritPolicy.maximumHealth(mastery, form, config);
        spirit.updateProgression(mastery, ShamanMastery.spiritHealth(owner, health),
                ShamanSpiritPolicy.effectPower(mastery, form, config));
    }

    private static Optional<class_1799> findFocus(class_3222 player) {
        // The main hand is checked first, so a focus in both hands resolves to the main-hand
        // stack.
        if (player.method_6047().method_31574(ModItems.SHAMAN_FOCUS)) {
            return Optional.of(player.method_6047());
        }
        return player.method_6079().method_31574(ModItems.SHAMAN_FOCUS)
                ? Optional.of(player.method_6079()) : Optional.empty();
    }

    private static int firstAvailableSlot(List<SpiritRef> refs) {
        for (int i = 0; i < 3; i++) {
            int slot = i;
            if (refs.stream().noneMatch(ref -> ref.slot == slot)) return slot;
        }
        // 0 is returned when all three slots are taken; summonBatch's limit check keeps the batch
        // within three spirits.
        return 0;
    }

    public enum CleanupReason { DISCONNECT, DEATH, DIMENSION_CHANGE, JOB_CHANGE, SERVER_STOP }

    public record SummonResult(boolean success, String message, long remainingSeconds, UUID entityUuid) {
        private static SummonResult success(String message, UUID uuid) {
            return new SummonResult(true, message, 0L, uuid);
        }

        private static SummonResult invalid(String message) {
            return new SummonResult(false, message, 0L, null);
        }

        /**
         * The message ends with the remaining whole seconds, and the same number is stored in
         * remainingSeconds.
         */
        private static SummonResult cooldown(String message, long until, long now) {
            long remaining = ShamanSpiritPolicy.remainingSeconds(until, now);
            return new SummonResult(false, message + " Encore " + remaining + " s.", remaining, null);
        }
    }

    public record CommandState(boolean available, List<String> activeIds, int limit, int resource,
                               int maxResource, String posture, boolean posturesUnlocked,
                               boolean convergenceUnlocked, long convergenceRemainingSeconds,
                               boolean convergenceActive, boolean afkDormant, int mastery,
                               int summonCost, Map<String, Long> summonRemainingSeconds,
                               int convergenceCost) {
        /**
         * Both collections are copied into unmodifiable ones, so the record does not follow later
         * changes to the caller's lists.
         */
        public CommandState { activeIds = List.copyOf(activeIds); summonRemainingSeconds = Map.copyOf(summonRemainingSeconds); }
    }

    public record GuideSnapshot(boolean available, String selectedFocus, int activeCount, int activeLimit,
                                int resource, int resourceMaximum, int summonCost, int secondSpiritMastery,
                                int thirdSpiritMastery, int switchCooldownSeconds, int deathCooldownSeconds,
                                long switchRemainingSeconds, long deathRemainingSeconds,
                                String form, int developedFormMastery, int greatFormMastery,
                                boolean focusRequired) {
        /**
         * Used for non-Shamans: everything is zero, with "Indisponible" and "mineur" as labels.
         */
        private static GuideSnapshot unavailable() {
            return new GuideSnapshot(false, "Indisponible", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0L, 0L,
                    "mineur", 0, 0, true);
        }
    }

    /**
     * Runtime state of one owner. lastParticipation, lastExperience, markExpiresAt and combatUntil
     * are wall-clock milliseconds. convergenceStarts, convergenceEnds, recoveryEnds and
     * nextMarkSoundTick use the server tick counter, while nextCommunionTick and nextWhisperTick
     * use the world time.
     */
    private static final class OwnerState {
        private final String world;
        /**
         * At most three entries in normal use, in summon order; the tick handler trims the newest
         * first.
         */
        private final List<SpiritRef> spirits = new ArrayList<>(3);
        private CommunionSession communion;
        private long nextCommunionTick;
        private long nextWhisperTick;
        private long nextMarkSoundTick;
        private long lastParticipation;
        private long lastExperience;
        private long markExpiresAt;
        private long convergenceStarts;
        private long convergenceEnds;
        private long recoveryEnds;
        private long combatUntil;
        private UUID marked;
        private class_243 lastPosition;
        private float yaw;
        private float pitch;
        /**
         * Set when a change could not be saved or was made without saving; cleared by pay and by
         * the tick handler's periodic save.
         */
        private boolean profileDirty;

        private OwnerState(class_3222 player) {
            world = player.method_51469().method_27983().method_29177().toString();
            lastParticipation = System.currentTimeMillis();
            lastPosition = player.method_19538();
            yaw = player.method_36454();
            pitch = player.method_36455();
        }
    }

    /** État du geste capturé au commencement de la Communion. */
    private static final class CommunionSession {
        private final class_3218 world;
        private final class_1799 stack;
        private final class_1268 hand;
        private final boolean sneaking;
        private final long startedTick;
        private final class_243 origin;
        private final float baseYaw;
        /**
         * Empty until tickCommunion finds a visible presence; it holds the id read by the SELECT
         * gesture.
         */
        private String selected = "";

        private CommunionSession(class_3222 player, class_1268 hand) {
            this.world = player.method_51469();
            this.stack = player.method_5998(hand);
            this.hand = hand;
            this.sneaking = player.method_5715();
            this.startedTick = world.method_8510();
            this.origin = player.method_33571();
            this.baseYaw = class_3532.method_15393(player.method_36454());
        }
    }

    /**
     * createdAt is the wall-clock summon time used by recallOldest; slot is the 0–2 position given
     * by firstAvailableSlot.
     */
    private record SpiritRef(UUID uuid, ShamanSpiritType type, int slot, long createdAt) {
    }
}
