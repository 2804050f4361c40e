/*
 * Runs the server side of spellcasting: per-player magic profiles cached in memory and stored as
 * JSON, timed incantations, cooldowns, mana held on the wand stack or, for active sacred Paladin
 * magic, in a separate pool capped at 200, and mastery rewards. A cast starts in cast(), which
 * validates through prepareCast() and records a PendingCast. The end-of-tick handler, or the next
 * cast() call, completes it and validates again. It then runs the spell action, after which
 * finishSuccessfulCast() spends mana, starts cooldowns and awards progress. Effects that finish
 * later park their reward under the cast id until completeDeferredEffect() reports back or it
 * expires. State lives in static maps shared by these paths, and register() must run once to drive
 * the tick loop.
 */
package fr.renrenix.rp.magic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.data.ContentCatalogManager;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.items.MagicWandItem;
import fr.renrenix.rp.items.ManaCrystalItem;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.items.RoleEquipmentRules;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.aptitude.JobAptitudeEffects;
import fr.renrenix.rp.jobs.combat.JobCombatSupport;
import fr.renrenix.rp.jobs.paladin.PaladinCombatPolicy;
import fr.renrenix.rp.jobs.paladin.PaladinMastery;
import fr.renrenix.rp.jobs.paladin.PaladinUltimateManager;
import fr.renrenix.rp.jobs.paladin.PaladinUltimatePolicy;
import fr.renrenix.rp.magic.visual.MagicVisuals;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.SafeJsonStorage;
import fr.renrenix.rp.utils.SaveBackedCachePolicy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

/**
 * Static-only holder: the private constructor blocks instances. Every map below is keyed by player
 * UUID except DEFERRED_REWARDS, which is keyed by cast id.
 */
public final class MagicManager {
    public static final int MAX_MANA = 100;

    /**
     * Mana regeneration runs once per 40 server ticks, counted by tickCounter in tick(). Each pass
     * adds a fixed amount, not a per-tick amount.
     */
    private static final int MANA_REGEN_INTERVAL_TICKS = 40;
    /**
     * Pretty-printed JSON reader and writer passed to SafeJsonStorage for every profile load and
     * save.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Loaded profiles by player UUID. get() fills it lazily, unload() and pruneRuntime() empty it
     * per player, and clearRuntime() empties it all at once.
     */
    private static final Map<UUID, MagicProfile> CACHE = new HashMap<>();
    /**
     * Holds absolute expiry ticks per player and cooldown id; per-spell ids and SHARED_COOLDOWN_ID
     * are both stored here.
     */
    private static final MagicCooldownTracker COOLDOWNS = new MagicCooldownTracker();
    /**
     * Cooldown key for the global cooldown that each successful cast starts next to its own
     * per-spell cooldown. prepareCast() blocks while either one is running.
     */
    private static final String SHARED_COOLDOWN_ID = "__shared_magic__";
    /**
     * Holds at most one incantation in progress per player. Removal goes through cancelPending()
     * or a remove(key, value) check, so the tick handler and cast() do not both execute the same
     * entry.
     */
    private static final Map<UUID, PendingCast> PENDING_CASTS = new HashMap<>();
    /**
     * Rewards held back for casts whose effect finishes later, keyed by cast id.
     * completeDeferredEffect() resolves them, or tick() drops them once expiresAt passes.
     */
    private static final Map<UUID, DeferredReward> DEFERRED_REWARDS = new HashMap<>();
    // Spell forced by a job skill, overriding the wand's selected spell during cast().
    private static final ThreadLocal<String> JOB_SKILL_SPELL = new ThreadLocal<>();
    /**
     * Counts ticks since the last regeneration pass; it resets to 0 on each pass and in
     * clearRuntime().
     */
    private static int tickCounter;

    /**
     * Debug snapshot of a player's casting state: the pending spell id (empty when none), the
     * ticks until it completes, and the remaining ticks on the chosen spell's cooldown and on the
     * shared cooldown.
     */
    public record RuntimeDebug(
            String pendingSpellId,
            long remainingCastTicks,
            long spellCooldownTicks,
            long sharedCooldownTicks) {
    }

    /**
     * All values are read against the same tick. Remaining cast time is clamped at 0, so an
     * overdue pending cast that has not yet executed reports 0 rather than a negative number. The
     * selected spell id is canonicalized before the cooldown lookup.
     */
    public static RuntimeDebug runtimeDebug(class_3222 player, String selectedSpellId) {
        long now = serverTick(player.method_5682());
        PendingCast pending = PENDING_CASTS.get(player.method_5667());
        return new RuntimeDebug(
                pending == null ? "" : pending.spellId(),
                pending == null ? 0 : Math.max(0, pending.completesAt() - now),
                cooldownRemaining(player, MagicSpells.canonicalId(selectedSpellId), now),
                cooldownRemaining(player, SHARED_COOLDOWN_ID, now));
    }


    /**
     * Changes the ether flag with save-or-rollback. If the write fails, the old flag is restored,
     * the storage cache entry for the file is invalidated so a later load rereads disk, and false
     * is returned. Only after a successful save does locking (unlocked == false) tear down the
     * player's pending cast, running magic and parked rewards, so a failed save leaves them
     * untouched.
     */
    public static boolean setEtherUnlocked(class_3222 player, boolean unlocked) {
        MagicProfile profile = get(player);
        boolean previous = profile.etherUnlocked;
        profile.etherUnlocked = unlocked;
        if (!save(player.method_5682(), player.method_5667(), profile)) {
            profile.etherUnlocked = previous;
            SafeJsonStorage.invalidate(getFile(player.method_5682(), player.method_5667()));
            return false;
        }
        if (!unlocked) {
            cancelPending(player.method_5667());
            MagicRuntime.cancelPlayer(player.method_5667());
            // Parked rewards are matched by caster object identity here, so only rewards recorded
            // with this same player object are dropped.
            DEFERRED_REWARDS.entrySet().removeIf(entry -> entry.getValue().context().caster() == player);
        }
        return true;
    }

    /**
     * Removes the entry first, then stops its cast visuals. A missing entry is a no-op, so callers
     * can invoke this unconditionally.
     */
    private static void cancelPending(UUID playerId) {
        PendingCast pending = PENDING_CASTS.remove(playerId);
        if (pending != null) {
            MagicVisuals.stopCast(pending.world(), playerId, pending.castId());
        }
    }

    private MagicManager() {
    }

    /**
     * Must run once at mod init. It hooks tick() to the end of each server tick, clears all
     * mastery state when the server stops, and registers the Paladin sacred magic hooks.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(MagicManager::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> MagicMastery.clearAll());
        PaladinSacredMagic.register();
    }

    /**
     * Lazy load: the first call for a UUID reads its file through load(), and later calls return
     * the same mutable object. Callers therefore edit it in place and persist it with save().
     */
    public static MagicProfile get(class_3222 player) {
        return CACHE.computeIfAbsent(player.method_5667(), uuid -> load(player.method_5682(), uuid));
    }


    /**
     * Forces a fresh read. Dropping both this cache entry and SafeJsonStorage's cached copy makes
     * load() go to the file instead of returning stale data. The new object replaces the old one,
     * so references held elsewhere to the old profile are detached from the cache.
     */
    public static MagicProfile reloadFromDisk(class_3222 player) {
        UUID uuid = player.method_5667();
        CACHE.remove(uuid);
        SafeJsonStorage.invalidate(getFile(player.method_5682(), uuid));
        MagicProfile profile = load(player.method_5682(), uuid);
        CACHE.put(uuid, profile);
        return profile;
    }

    /**
     * Saves the cached, or freshly loaded, profile and discards the storage result; use
     * saveChecked() when the caller must react to a failed write.
     */
    public static void save(class_3222 player) {
        save(player.method_5682(), player.method_5667(), get(player));
    }


    public static boolean saveChecked(class_3222 player) {
        return save(player.method_5682(), player.method_5667(), get(player));
    }

    /**
     * Writes every cached profile, whether the player is online or not, and ignores individual
     * failures.
     */
    public static void saveAll(MinecraftServer server) {
        for (Map.Entry<UUID, MagicProfile> entry : CACHE.entrySet()) {
            save(server, entry.getKey(), entry.getValue());
        }
    }


    /**
     * Counts successful writes for online players only. A player with no cached profile is skipped
     * rather than loaded, and a failed write is simply not counted.
     */
    public static int saveOnline(MinecraftServer server) {
        int saved = 0;
        for (class_3222 player : server.method_3760().method_14571()) {
            MagicProfile profile = CACHE.get(player.method_5667());
            if (profile != null && save(server, player.method_5667(), profile)) {
                saved++;
            }
        }
        return saved;
    }

    /**
     * Disconnect path. It cancels mastery state, the pending cast and running magic before the
     * profile is released. It then hands the cached profile to
     * SaveBackedCachePolicy.saveThenRelease with a save callback and a storage-invalidation
     * callback. With nothing cached, only the storage cache entry is invalidated, so a later login
     * reads the file again.
     */
    public static void unload(class_3222 player) {
        UUID uuid = player.method_5667();
        MagicMastery.clear(uuid);
        cancelPending(uuid);
        MagicRuntime.cancelPlayer(uuid);
        MagicProfile cached = CACHE.get(uuid);
        if (cached != null) {
            SaveBackedCachePolicy.saveThenRelease(CACHE, uuid, cached, false,
                () -> save(player.method_5682(), uuid, cached),
                () -> SafeJsonStorage.invalidate(getFile(player.method_5682(), uuid)));
        } else {
            SafeJsonStorage.invalidate(getFile(player.method_5682(), uuid));
        }
    }

    /**
     * Drops all in-memory magic state without saving, so profiles edited since their last save are
     * lost. JOB_SKILL_SPELL.remove() clears only the calling thread's value.
     */
    public static void clearRuntime() {
        CACHE.clear();
        COOLDOWNS.clearAll();
        PENDING_CASTS.clear();
        DEFERRED_REWARDS.clear();
        MagicRuntime.clear();
        JOB_SKILL_SPELL.remove();
        tickCounter = 0;
    }

    /**
     * Replaces a player's profile with a fresh normalized one and writes it. On write failure the
     * prior cache state is restored: the old profile if one was cached, otherwise no entry. False
     * is then returned before any runtime state is touched. After a successful write, cooldowns,
     * the pending cast and running magic are cleared. For an offline player, remove(uuid, profile)
     * then evicts the new profile only if it is still the mapped value.
     */
    public static boolean resetPlayer(MinecraftServer server, UUID uuid) {
        if (server == null || uuid == null) {
            return false;
        }
        boolean hadCachedProfile = CACHE.containsKey(uuid);
        MagicProfile previousProfile = CACHE.get(uuid);
        MagicProfile profile = new MagicProfile();
        profile.normalize();
        CACHE.put(uuid, profile);
        if (!save(server, uuid, profile)) {
            if (hadCachedProfile) {
                CACHE.put(uuid, previousProfile);
            } else {
                CACHE.remove(uuid);
            }
            SafeJsonStorage.invalidate(getFile(server, uuid));
            return false;
        }
        COOLDOWNS.clear(uuid);
        cancelPending(uuid);
        MagicRuntime.cancelPlayer(uuid);
        boolean online = server.method_3760().method_14602(uuid) != null;
        if (!online) {
            CACHE.remove(uuid, profile);
            SafeJsonStorage.invalidate(getFile(server, uuid));
        }
        return true;
    }

    public static List<StoredMagicProfile> listProfiles(MinecraftServer server) {
        // Starts from a copy of the cache so live, possibly unsaved profiles take precedence over
        // their files, and the directory scan never inserts into CACHE itself.
        Map<UUID, MagicProfile> profiles = new HashMap<>(CACHE);
        Path directory = server.method_27050(class_5218.field_24188)
                .resolve("renrenix-rp")
                .resolve("magic");
        // A missing directory yields only the cached profiles.
        if (Files.isDirectory(directory)) {
            try (Stream<Path> files = Files.list(directory)) {
                for (Path file : files
                        .filter(path -> path.getFileName().toString().endsWith(".json"))
                        .toList()) {
                    String fileName = file.getFileName().toString();
                    try {
                        // UUID.fromString throws IllegalArgumentException for a file name that is
                        // not a UUID, and the catch below skips that file. A cached UUID is never
                        // reread from disk, and a null read result is left out.
                        UUID uuid = UUID.fromString(fileName.substring(0, fileName.length() - ".json".length()));
                        if (profiles.containsKey(uuid)) {
                            continue;
                        }
                        MagicProfile profile = readProfile(file);
                        if (profile != null) {
                            profiles.put(uuid, profile);
                        }
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            } catch (IOException exception) {
                // A listing failure is logged, and the method continues with whatever profiles
                // were gathered before it.
                RenrenixRpMod.LOGGER.warn("Impossible de lister les profils magiques", exception);
            }
        }
        // Each returned profile is normalized, which also mutates live cached profiles. Result
        // order follows HashMap iteration and is not sorted.
        List<StoredMagicProfile> result = new ArrayList<>();
        for (Map.Entry<UUID, MagicProfile> entry : profiles.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            entry.getValue().normalize();
            result.add(new StoredMagicProfile(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    /**
     * Pairs a profile with its owner's UUID, as listProfiles() returns them.
     */
    public record StoredMagicProfile(UUID uuid, MagicProfile profile) {
    }

    public static boolean hasLearned(class_3222 player, String spellId) {
        return get(player).hasLearned(spellId);
    }

    /**
     * Returns what MagicProfile.learn reports and always saves afterwards, even when nothing
     * changed; a failed save is not reported.
     */
    public static boolean learn(class_3222 player, String spellId) {
        MagicProfile profile = get(player);
        boolean learned = profile.learn(spellId);
        save(player);
        return learned;
    }

    /**
     * Same pattern as learn(): the save runs unconditionally and its outcome is ignored.
     */
    public static boolean forget(class_3222 player, String spellId) {
        MagicProfile profile = get(player);
        boolean forgotten = profile.forget(spellId);
        save(player);
        return forgotten;
    }

    /**
     * Returns the count from MagicProfile.clearSpells(); the save happens even when that count is
     * zero.
     */
    public static int clearSpells(class_3222 player) {
        MagicProfile profile = get(player);
        int removed = profile.clearSpells();
        save(player);
        return removed;
    }

    /**
     * Starts an incantation; the spell takes effect later through executePendingCast(). An
     * unfinished pending cast blocks a new one, while a finished one the tick has not yet handled
     * is executed first, so the earlier spell is not lost. The spell is the one forced by
     * castJobSkillSpell(), or else the wand's selection.
     */
    public static boolean cast(class_3222 player, class_1799 wand) {
        PendingCast pending = PENDING_CASTS.get(player.method_5667());
        long now = serverTick(player.method_5682());
        if (pending != null && pending.completesAt() > now) {
            player.method_7353(RpText.error("Incantation déjà en cours : "
                + formatTicks(pending.completesAt() - now) + "."), true);
            return false;
        }
        // remove(key, value) succeeds only while the entry is still this one, so this call and the
        // tick handler cannot both execute it.
        if (pending != null && PENDING_CASTS.remove(player.method_5667(), pending)) {
            executePendingCast(player, pending);
        }
        String requestedSpell = JOB_SKILL_SPELL.get();
        String spellId = requestedSpell == null
            ? MagicFocus.selectedSpell(player, wand)
            : requestedSpell;
        // Ultimates on a sacred focus go straight to PaladinUltimateManager, with no incantation,
        // pending entry or cooldown from this class. While an ultimate is active, every other cast
        // is refused.
        if (MagicFocus.sacred(player, wand) && PaladinUltimatePolicy.handles(spellId)) {
            return PaladinUltimateManager.cast(player, spellId);
        }
        if (PaladinUltimateManager.active(player.method_5667())) {
            player.method_7353(RpText.error(
                "Votre manifestation sacrée est déjà présente."), true);
            return false;
        }
        // First validation pass, with failure messages. Passing it reserves no mana or cooldown;
        // both are checked again when the incantation completes.
        PreparedCast prepared = prepareCast(
            player,
            wand,
            spellId,
            true);
        if (prepared == null) {
            return false;
        }
        // The wand must be the very stack returned by method_6047 or method_6079. The matching
        // class_1268 value is stored as hand so that completion can check the same slot still
        // holds it.
        class_1268 castingHand = player.method_6047() == wand
            ? class_1268.field_5808
            : player.method_6079() == wand ? class_1268.field_5810 : null;
        if (castingHand == null) {
            player.method_7353(RpText.error(
                "Incantation annulée : gardez le catalyseur en main."), true);
            return false;
        }
        // Cast time comes from the spell definition scaled by MagicMastery.castTicks. Completion
        // is scheduled at the absolute tick now + castTicks.
        int castTicks = MagicMastery.castTicks(
            player,
            prepared.spell().definition().castTimeTicks());
        // A fresh cast id ties together the pending entry, its visuals, any projectile and a
        // possible deferred reward.
        UUID castId = UUID.randomUUID();
        PENDING_CASTS.put(player.method_5667(), new PendingCast(
            prepared.spell().id(),
            now + castTicks,
            castingHand,
            wand,
            player.method_51469(),
            castId,
            0));
        // The wand's item gets castTicks through method_7906 here; if the visuals fail below,
        // method_7900 is called on the same item.
        player.method_7357().method_7906(wand.method_7909(), castTicks);
        MagicCastContext preparing = new MagicCastContext(
            player,
            player.method_51469(),
            prepared.spell(),
            null,
            castId);
        // If the preparation visual cannot be emitted, the incantation is abandoned: the pending
        // entry is removed, the item call is reverted and false is returned with no message.
        if (!MagicVisuals.emit(
            preparing,
            "cast",
            player.method_19538(),
            player.method_33571(),
            0.8,
            castTicks + 2)) {
            cancelPending(player.method_5667());
            player.method_7357().method_7900(wand.method_7909());
            return false;
        }
        MagicVisuals.playSound(preparing, player.method_19538(), "cast");
        // Example: castTicks 30 is shown as "1.5 s".
        player.method_7353(RpText.magic("Incantation : " + prepared.spell().displayName()
            + " (" + formatPreciseTicks(castTicks) + ")."), true);
        return true;
    }

    /**
     * Shared gatekeeper for both cast start and completion. Rules run in a fixed order, so the
     * first failing rule picks the message: recentering; the method_5805, method_7325, downed and
     * empty-wand checks; suppression; wand permission; spell lookup; sacred repertoire or slot
     * binding; wand tier; ether restriction; learned spell; Paladin fervor; mana; cooldowns. Any
     * failure returns null, with a message only when reportFailure is set. The second group of
     * checks never sends one.
     */
    private static PreparedCast prepareCast(
        class_3222 player,
        class_1799 wand,
        String requestedSpellId,
        boolean reportFailure) {
        if (MagicMastery.recentering(player)) {
            if (reportFailure) {
                player.method_7353(RpText.error(
                    "Terminez votre recentrage avant d’incanter."), true);
            }
            return null;
        }
        if (!player.method_5805() || player.method_7325() || DeathManager.isDowned(player)
            || wand.method_7960()) {
            return null;
        }
        if (MagicRuntime.magicSuppressed(player)) {
            if (reportFailure) {
                player.method_7353(RpText.error(
                    "Votre magie est étouffée par Extinction magique. Quittez sa zone ou attendez la fin de l'interruption."),
                    true);
            }
            return null;
        }
        if (!MagicFocus.allowed(player, wand)) {
            if (reportFailure) {
                player.method_7353(RpText.error(
                    "Vous n'avez pas les compétences pour utiliser un bâton de magie."),
                    true);
            }
            return null;
        }
        // Normalizing first means every later read of sacred state, tier, element and mana sees
        // the wand's normalized data.
        MagicFocus.normalize(player, wand);
        boolean sacred = MagicFocus.sacred(player, wand);
        // The catalog lookup wraps the base spell. A null from either step, such as an unknown id,
        // ends the cast here.
        MagicSpell selectedSpell = ContentCatalogManager.configuredSpell(
            player.method_51469().method_8503(), MagicSpells.get(requestedSpellId));
        if (selectedSpell == null) {
            if (reportFailure) {
                player.method_7353(RpText.error(
                    sacred
                        ? "Ce sort sacré est indisponible."
                        : "Aucun sort n'est lié à cet emplacement du bâton."),
                    true);
            }
            return null;
        }
        MagicSpell spell = selectedSpell;
        // With a sacred focus, only spells PaladinMagicPolicy allows and whose canonical element
        // is LUMIERE pass. With a regular wand, sacred spells are refused and the spell must sit
        // in one of the tier's active slots.
        if (sacred
            ? (!PaladinMagicPolicy.allows(spell.id())
                || spell.element().canonical() != MagicElement.LUMIERE)
            : MagicSpells.sacred(spell.id()) || !isBoundInActiveSlot(wand, spell.id())) {
            if (reportFailure) {
                player.method_7353(RpText.error(sacred
                    ? "Ce sort ne fait pas partie du répertoire sacré du Paladin."
                    : "Ce sort doit être lié à un emplacement actif du bâton."), true);
            }
            return null;
        }
        MagicTier wandTier = MagicFocus.tier(player, wand);
        if (!wandTier.canCast(spell.tier())) {
            if (reportFailure) {
                player.method_7353(RpText.error("Ce bâton est trop faible. Rang requis : "
                    + spell.tier().displayName() + "."), true);
            }
            return null;
        }
        MagicProfile profile = get(player);
        // Restricted spells need ether access even for sacred casters. The learned-spell check is
        // skipped for a sacred focus and for technical access.
        if (spell.definition().restricted() && !hasEtherAccess(player)) {
            if (reportFailure) {
                player.method_7353(RpText.error("Cette magie ne vous est pas accessible."), true);
            }
            return null;
        }
        if (!sacred && !technicalMagicAccess(player) && !profile.hasLearned(spell.id())) {
            if (reportFailure) {
                player.method_7353(RpText.error("Vous ne maîtrisez pas encore ce sort."), false);
            }
            return null;
        }
        MagicElement wandElement = MagicFocus.element(player, wand);
        // Cost is computed once here and carried in PreparedCast, so the amount checked is the
        // amount later consumed.
        int manaCost = adjustedManaCost(player, spell, wandElement);
        // Sacred casts also need a combat resource of at least the fervor price for the spell's
        // historical id. That resource is consumed only after a successful cast.
        if (sacred
            && JobCombatSupport.progress(player).getResource()
                < PaladinCombatPolicy.sacredFervor(PaladinMagicPolicy.historicalId(spell.id()))) {
            if (reportFailure) {
                player.method_7353(RpText.error(
                    "Ferveur insuffisante. Bloquez, combattez ou soutenez vos alliés pour la raviver."),
                    true);
            }
            return null;
        }
        if (MagicFocus.mana(player, wand) < manaCost) {
            if (reportFailure) {
                player.method_7353(RpText.error("Mana insuffisant : "
                    + MagicFocus.mana(player, wand) + "/"
                    + MagicFocus.capacity(player, wand) + "."), true);
            }
            return null;
        }
        // Both the spell's own cooldown and the shared cooldown block the cast. The message names
        // whichever is longer, the spell one on a tie, and shows the larger time. Example: spell
        // 30 ticks and shared 50 ticks give "Récupération magique globale : 3s".
        long now = serverTick(player.method_5682());
        long spellRemaining = cooldownRemaining(player, spell.id(), now);
        long sharedRemaining = cooldownRemaining(player, SHARED_COOLDOWN_ID, now);
        long remaining = Math.max(spellRemaining, sharedRemaining);
        if (remaining > 0) {
            if (reportFailure) {
                String reason = spellRemaining >= sharedRemaining
                    ? "Sort en récupération"
                    : "Récupération magique globale";
                player.method_7353(RpText.error(reason + " : "
                    + formatTicks(remaining) + "."), true);
            }
            return null;
        }
        return new PreparedCast(spell, wandTier, wandElement, manaCost);
    }

    /**
     * Completes an incantation already removed from PENDING_CASTS. Visuals stop first whatever
     * happens next. A world change ends it silently, and a different stack in the recorded slot
     * ends it with a message. prepareCast() runs again in full, so mana, cooldowns and permissions
     * are judged at release time.
     */
    private static void executePendingCast(class_3222 player, PendingCast pending) {
        MagicVisuals.stopCast(pending.world(), player.method_5667(), pending.castId());
        if (player.method_51469() != pending.world()) {
            return;
        }
        class_1799 wand = player.method_5998(pending.hand());
        if (wand.method_7960() || wand != pending.wand()
            || !MagicFocus.allowed(player, wand)) {
            player.method_7353(RpText.error(
                "Incantation annulée : gardez le même catalyseur dans la même main."), true);
            return;
        }
        PreparedCast prepared = prepareCast(
            player,
            wand,
            pending.spellId(),
            true);
        if (prepared == null) {
            return;
        }
        MagicSpell spell = prepared.spell();
        // The target is resolved now through findLookTarget with the spell's range, so it reflects
        // the caster at release, not at incantation start.
        MagicCastContext castContext = new MagicCastContext(
            player,
            player.method_51469(),
            spell,
            MagicCastContext.findLookTarget(
                player,
                player.method_51469(),
                spell.range()),
            pending.castId());
        // begin() and endAndTakeOutcome() bracket the spell action, and finally keeps them paired
        // when the action throws. A RuntimeException is logged, its projectile is cancelled by
        // cast id, and the cast counts as unsuccessful, so nothing is spent.
        boolean castSucceeded = false;
        RenrenixMagicDamageContext.begin(player);
        final RenrenixMagicDamageContext.CastOutcome castOutcome;
        try {
            castSucceeded = spell.action().cast(castContext);
        } catch (RuntimeException exception) {
            MagicRuntime.cancelProjectile(pending.castId());
            RenrenixRpMod.LOGGER.error(
                "Échec du sort {} pour {}",
                spell.id(),
                player.method_5667(),
                exception);
        } finally {
            castOutcome = RenrenixMagicDamageContext
                .endAndTakeOutcome();
        }
        // A failed or throwing action costs no mana and starts no cooldown; only the no-target
        // message is sent. Any feedback in the outcome is sent in both cases, after the success
        // bookkeeping.
        if (!castSucceeded) {
            player.method_7353(RpText.error(
                "Le sort n'a trouvé aucune cible valable."), true);
        } else {
            finishSuccessfulCast(
                castContext,
                wand,
                prepared.wandTier(),
                prepared.wandElement(),
                prepared.manaCost(),
                castOutcome.progressionAllowed());
        }
        if (castOutcome.feedback() != null) {
            castOutcome.feedback().send();
        }
    }

    /**
     * Casts a spell chosen by a job skill instead of the wand's selected one. The spell must exist
     * and be bound in an active slot of a held wand. Its id sits in JOB_SKILL_SPELL only for the
     * duration of cast(); finally removes it so later casts on this thread use the wand's
     * selection. Completion reads the spell id stored in the pending entry.
     */
    public static boolean castJobSkillSpell(class_3222 player, String spellId) {
        MagicSpell required = MagicSpells.get(spellId);
        if (required == null) {
            player.method_7353(RpText.error(
                "Le sort requis par cette compétence n'existe pas."), true);
            return false;
        }
        class_1799 wand = heldWand(player);
        if (wand.method_7960()) {
            player.method_7353(RpText.error(
                "Un bâton magique compatible est requis."), true);
            return false;
        }
        MagicWandItem.normalize(wand, player);
        if (!isBoundInActiveSlot(wand, required.id())) {
            player.method_7353(RpText.error(
                "Ce sort doit d'abord être appris et lié au bâton."), true);
            return false;
        }
        JOB_SKILL_SPELL.set(required.id());
        try {
            return cast(player, wand);
        } finally {
            JOB_SKILL_SPELL.remove();
        }
    }

    /**
     * Only slots below the tier's spellSlots() count are checked, and ids are compared in
     * canonical form on both sides.
     */
    private static boolean isBoundInActiveSlot(class_1799 wand, String spellId) {
        for (int slot = 0; slot < MagicWandItem.getTier(wand).spellSlots(); slot++) {
            if (MagicSpells.canonicalId(spellId).equals(
                MagicSpells.canonicalId(MagicWandItem.getSpell(wand, slot)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs only after a successful spell action, using the values prepareCast validated. Order:
     * wand mana is spent, then sacred fervor with an immediate RpDataManager save, then the
     * reward. Next come the spell and shared cooldowns from the same now tick, the item call with
     * the shared duration, the release sound, the status message and wand wear.
     */
    private static void finishSuccessfulCast(MagicCastContext castContext, class_1799 wand,
        MagicTier wandTier, MagicElement wandElement, int manaCost,
        boolean progressionAllowed) {
        class_3222 player = castContext.caster();
        MagicSpell spell = castContext.spell();
        long now = serverTick(player.method_5682());
        MagicFocus.consume(player, wand, manaCost);
        if (MagicFocus.sacred(player, wand)) {
            JobCombatSupport.progress(player).consumeResource(
                PaladinCombatPolicy.sacredFervor(
                    PaladinMagicPolicy.historicalId(spell.id())));
            RpDataManager.save(player);
        }
        // expiresAt is set 1201 ticks after the cast; if completeDeferredEffect() never comes,
        // tick() drops the reward once that tick is reached.
        if (MagicRuntime.hasDeferredCast(castContext.castId())) {
            // Progress is awarded later, once the deferred effect reports whether it was productive.
            DEFERRED_REWARDS.put(castContext.castId(), new DeferredReward(
                castContext,
                wand,
                wandTier,
                wandElement,
                manaCost,
                now + 1201));
        } else if (progressionAllowed) {
            awardProgress(castContext, wand, wandTier, wandElement, manaCost);
        }
        // Example: a 100-tick spell cooldown with legacy multiplier 0.8, aptitude 1.0 and matching
        // elements becomes 72 ticks, started as now + 72.
        int cooldownTicks = adjustedCooldownTicks(player, spell, wandElement);
        COOLDOWNS.start(player.method_5667(), spell.id(), now + cooldownTicks);
        int sharedCooldownTicks = adjustedSharedCooldownTicks(player, spell);
        COOLDOWNS.start(player.method_5667(), SHARED_COOLDOWN_ID, now + sharedCooldownTicks);
        // The item call uses the shared cooldown length, not the spell's own.
        player.method_7357().method_7906(wand.method_7909(), sharedCooldownTicks);
        MagicVisuals.playSound(castContext, player.method_19538(), "release");
        player.method_7353(RpText.magic(spell.displayName() + " lancé. Mana : "
            + MagicFocus.mana(player, wand) + "/"
            + MagicFocus.capacity(player, wand)
            + ". Récupération : " + formatTicks(cooldownTicks) + "."), true);
        // Wear applies only to MagicWandItem stacks; other stacks accepted as a focus are not
        // damaged.
        if (wand.method_7909() instanceof MagicWandItem) {
            MagicWandItem.damageAfterSuccessfulCast(player, wand);
        }
    }

    /**
     * Resolves a parked reward at most once: remove() makes a repeat call for the same cast id a
     * no-op, and an unproductive effect forfeits the reward. Several conditions must still hold.
     * The caster must be able to maintain the spell and pass the state checks, and be in the
     * cast's world. It must be the same object the player list returns for its UUID, which fails
     * after a reconnect. Restricted spells also need ether access.
     */
    public static void completeDeferredEffect(UUID castId, boolean productive) {
        DeferredReward reward = DEFERRED_REWARDS.remove(castId);
        if (reward == null || !productive) {
            return;
        }
        class_3222 player = reward.context().caster();
        if (!canMaintainSpell(player, reward.context().spell())
            || !player.method_5805() || player.method_7325()
            || DeathManager.isDowned(player)
            || player.method_37908() != reward.context().world()
            || player.method_5682().method_3760()
                .method_14602(player.method_5667()) != player
            || (reward.context().spell().definition().restricted()
                && !hasEtherAccess(player))) {
            return;
        }
        awardProgress(
            reward.context(),
            reward.wand(),
            reward.tier(),
            reward.element(),
            reward.manaCost());
    }

    /**
     * The gain feeds three places: the profile's cast record (saved at once), job skill progress
     * and wand progress. Wand progress is added only if the exact stack object is still in one of
     * the player's inventory slots and is a MagicWandItem. A true result from addProgress
     * announces readiness for tier.next().
     */
    private static void awardProgress(MagicCastContext context, class_1799 wand,
        MagicTier tier, MagicElement wandElement, int manaCost) {
        class_3222 player = context.caster();
        MagicProfile profile = get(player);
        int gain = masteryGain(context.spell(), wandElement, manaCost);
        profile.recordCast(context.spell(), gain);
        save(player);
        JobSkillManager.awardSuccessfulMagicCast(
            player, context.spell().id(), gain);
        boolean held = false;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            if (player.method_31548().method_5438(slot) == wand) {
                held = true;
                break;
            }
        }
        if (held && wand.method_7909() instanceof MagicWandItem
            && MagicWandItem.addProgress(wand, gain)) {
            player.method_7353(RpText.info("Votre bâton est prêt à passer au rang "
                + tier.next().displayName() + "."), false);
        }
    }

    /**
     * Builds the chat summary: mana line, cast total, held wand tier and element, dominant mastery
     * and learned spells. An ether wand element shows as "indéchiffrable" until the profile's
     * ether flag is set. Restricted spells are hidden on the same flag, and unknown spell ids are
     * skipped.
     */
    public static class_5250 spellList(class_3222 player) {
        MagicProfile profile = get(player);
        class_5250 text = RpText.header("Magie Renrenix")
            .method_10852(class_2561.method_43470("\n"))
            .method_10852(manaText(player))
            .method_10852(class_2561.method_43470("\n"))
            .method_10852(RpText.field("Sorts lancés", String.valueOf(profile.totalCasts)));
        class_1799 wand = heldWand(player);
        if (!wand.method_7960()) {
            MagicWandItem.normalize(wand, player);
            MagicTier tier = MagicWandItem.getTier(wand);
            text.method_10852(class_2561.method_43470("\n")).method_10852(RpText.field("Bâton", tier.displayName()
                + " - " + (MagicWandItem.getElement(wand).canonical() == MagicElement.ETHER
                && !profile.etherUnlocked
                    ? "indéchiffrable"
                    : MagicWandItem.getElement(wand).displayName())));
        }
        text.method_10852(class_2561.method_43470("\n"))
            .method_10852(RpText.field("Maîtrise dominante", dominantElement(profile)));
        if (profile.learnedSpells.isEmpty()) {
            return text.method_10852(class_2561.method_43470("\n")).method_10852(RpText.info("Aucun sort appris."));
        }
        text.method_10852(class_2561.method_43470("\n"));
        for (String spellId : profile.learnedSpells) {
            MagicSpell spell = MagicSpells.get(spellId);
            if (spell != null
                && (!spell.definition().restricted() || profile.etherUnlocked)) {
                text.method_10852(class_2561.method_43470("- ").method_27692(spell.element().color()))
                    .method_10852(class_2561.method_43470(spell.summary()).method_27692(spell.element().color()))
                    .method_10852(class_2561.method_43470("\n"));
            }
        }
        return text;
    }

    /**
     * Adds one line per school, in MagicElement.SCHOOLS order, with its mastery value in the
     * element's colour.
     */
    public static class_5250 masteryText(class_3222 player) {
        MagicProfile profile = get(player);
        class_5250 text = RpText.header("Maîtrises Magiques")
            .method_10852(class_2561.method_43470("\n"))
            .method_10852(RpText.field("Sorts lancés", String.valueOf(profile.totalCasts)));
        for (MagicElement element : MagicElement.SCHOOLS) {
            text.method_10852(class_2561.method_43470("\n")).method_10852(class_2561.method_43470(element.displayName()
                + " : " + profile.mastery(element)).method_27692(element.color()));
        }
        return text;
    }

    /**
     * Strict greater-than keeps the first school in SCHOOLS order on a tie. With an empty SCHOOLS
     * it reports ARCANE with 0, since Math.max hides the -1 start value.
     */
    private static String dominantElement(MagicProfile profile) {
        MagicElement best = MagicElement.ARCANE;
        int bestValue = -1;
        for (MagicElement element : MagicElement.SCHOOLS) {
            int value = profile.mastery(element);
            if (value > bestValue) {
                best = element;
                bestValue = value;
            }
        }
        return best.displayName() + " (" + Math.max(0, bestValue) + ")";
    }

    /**
     * Sacred Paladin mana takes precedence over any held wand; with neither, the result is 0.
     */
    public static int mana(class_3222 player) {
        if (PaladinSacredMagic.active(player)) {
            return PaladinSacredMagic.mana(player);
        }
        class_1799 wand = heldWand(player);
        if (wand.method_7960()) {
            return 0;
        }
        MagicWandItem.normalize(wand, player);
        return MagicWandItem.getMana(wand);
    }

    /**
     * 200 matches the sacred mana cap used by restoreFocus() and refillMana().
     */
    public static int maximumFocus(class_3222 player) {
        if (PaladinSacredMagic.active(player)) {
            return 200;
        }
        class_1799 wand = heldWand(player);
        if (wand.method_7960()) {
            return 0;
        }
        MagicWandItem.normalize(wand, player);
        return MagicWandItem.getCapacity(wand);
    }

    /**
     * Negative amounts are clamped to 0 before spending. Returns false without changes when no
     * wand is held or the wand's consumeMana refuses the amount.
     */
    public static boolean consumeFocus(class_3222 player, int amount) {
        int cleanAmount = Math.max(0, amount);
        if (PaladinSacredMagic.active(player)) {
            return PaladinSacredMagic.consumeMana(player, cleanAmount);
        }
        class_1799 wand = heldWand(player);
        if (wand.method_7960()) {
            return false;
        }
        MagicWandItem.normalize(wand, player);
        if (!MagicWandItem.consumeMana(wand, cleanAmount)) {
            return false;
        }
        player.field_7498.method_7623();
        player.field_7512.method_7623();
        return true;
    }

    /**
     * Non-positive amounts do nothing. The sacred pool is summed in long before capping at 200, so
     * a huge amount cannot overflow: 190 + 50 gives 200.
     */
    public static void restoreFocus(class_3222 player, int amount) {
        if (amount <= 0) {
            return;
        }
        if (PaladinSacredMagic.active(player)) {
            PaladinSacredMagic.setMana(
                player,
                (int) Math.min(200L, (long) PaladinSacredMagic.mana(player) + amount));
            return;
        }
        class_1799 wand = heldWand(player);
        if (!wand.method_7960()) {
            MagicWandItem.normalize(wand, player);
            MagicWandItem.recharge(wand, amount);
            player.field_7498.method_7623();
            player.field_7512.method_7623();
        }
    }

    /**
     * Shows "current/200" for sacred mana, otherwise the wand's mana over its capacity, or a
     * no-wand message.
     */
    public static class_5250 manaText(class_3222 player) {
        if (PaladinSacredMagic.active(player)) {
            return RpText.field("Mana sacré",
                PaladinSacredMagic.mana(player) + "/200");
        }
        class_1799 wand = heldWand(player);
        if (wand.method_7960()) {
            return RpText.field("Charge arcanique", "Aucun bâton équipé");
        }
        MagicWandItem.normalize(wand, player);
        MagicWandItem.getTier(wand);
        return RpText.field("Charge arcanique", MagicWandItem.getMana(wand)
            + "/" + MagicWandItem.getCapacity(wand));
    }

    /**
     * Sets sacred mana to 200, or the held wand to its full capacity; with no wand, nothing
     * changes.
     */
    public static void refillMana(class_3222 player) {
        if (PaladinSacredMagic.active(player)) {
            PaladinSacredMagic.setMana(player, 200);
            return;
        }
        class_1799 wand = heldWand(player);
        if (!wand.method_7960()) {
            MagicWandItem.normalize(wand, player);
            MagicWandItem.setMana(wand, MagicWandItem.getCapacity(wand));
            player.field_7498.method_7623();
            player.field_7512.method_7623();
        }
    }

    /**
     * Returns the value read back from the wand after the set, rather than echoing amount; 0 when
     * no wand is held.
     */
    public static int setMana(class_3222 player, int amount) {
        if (PaladinSacredMagic.active(player)) {
            return PaladinSacredMagic.setMana(player, amount);
        }
        class_1799 wand = heldWand(player);
        if (wand.method_7960()) {
            return 0;
        }
        MagicWandItem.normalize(wand, player);
        MagicWandItem.setMana(wand, amount);
        player.field_7498.method_7623();
        player.field_7512.method_7623();
        return MagicWandItem.getMana(wand);
    }

    /**
     * Tears down active effects first; the count returned is what COOLDOWNS.clear reports for the
     * player.
     */
    public static int clearCooldowns(class_3222 player) {
        clearActiveEffects(player.method_5667());
        return COOLDOWNS.clear(player.method_5667());
    }

    /**
     * Parked rewards are matched by the caster's UUID, so entries recorded under any player object
     * with this id are dropped.
     */
    public static void clearActiveEffects(UUID playerId) {
        MagicMastery.clear(playerId);
        cancelPending(playerId);
        MagicRuntime.cancelPlayer(playerId);
        DEFERRED_REWARDS.entrySet().removeIf(entry -> entry.getValue().context().caster()
            .method_5667().equals(playerId));
    }


    /**
     * Recharges the held wand without any sacred check; the result only says whether a wand was
     * present, not whether mana changed.
     */
    public static boolean refillHeldWand(class_3222 player, int amount) {
        class_1799 wand = heldWand(player);
        if (wand.method_7960()) {
            return false;
        }
        MagicWandItem.normalize(wand, player);
        MagicWandItem.recharge(wand, amount);
        return true;
    }

    /**
     * Prefers the method_6047 stack, then the method_6079 stack; otherwise it returns
     * class_1799.field_8037, which callers test with method_7960 before use.
     */
    public static class_1799 heldWand(class_3222 player) {
        if (player.method_6047().method_7909() instanceof MagicWandItem) {
            return player.method_6047();
        }
        return player.method_6079().method_7909() instanceof MagicWandItem
            ? player.method_6079() : class_1799.field_8037;
    }

    /**
     * False for null. Otherwise the combat job, plus a flag from method_7337() or staff
     * permission, is passed to MagicProfessionPolicy.allowsArcaneMagic.
     */
    public static boolean technicalMagicAccess(class_3222 player) {
        return player != null && MagicProfessionPolicy.allowsArcaneMagic(
            RpDataManager.get(player).getCombatJob(),
            player.method_7337() || RenrenixPermissions.isStaff(player));
    }

    /**
     * True with technical access, or when role equipment rules allow a wand.
     */
    public static boolean canUseMagicWand(class_3222 player) {
        return player != null && (technicalMagicAccess(player)
            || RoleEquipmentRules.canUseMagicWand(player));
    }

    /**
     * Checked when awarding deferred rewards; a null player or spell gives false.
     */
    public static boolean canMaintainSpell(class_3222 player, MagicSpell spell) {
        return player != null && spell != null && MagicProfessionPolicy.allowsOngoingSpell(
            RpDataManager.get(player).getCombatJob(),
            spell.id(),
            spell.element());
    }

    /**
     * Passes technical access or the profile's ether flag to the same policy call that
     * technicalMagicAccess() uses.
     */
    public static boolean hasEtherAccess(class_3222 player) {
        return player != null && MagicProfessionPolicy.allowsArcaneMagic(
            RpDataManager.get(player).getCombatJob(),
            technicalMagicAccess(player) || get(player).etherUnlocked);
    }

    /**
     * Binding rules: sacred-authorized players cannot bind, and the slot must be in 0..5 and below
     * the tier's slot count. The tier must be able to cast the spell, and restricted spells need
     * ether access. The spell must also be learned, unless the player has technical access.
     */
    public static boolean bindHeldWandSlot(class_3222 player, int slot, String spellId) {
        if (PaladinSacredMagic.authorized(player)) {
            return false;
        }
        class_1799 wand = heldWand(player);
        MagicSpell spell = MagicSpells.get(spellId);
        if (wand.method_7960() || spell == null || slot < 0 || slot >= 6
            || (spell.definition().restricted() && !hasEtherAccess(player))) {
            return false;
        }
        MagicWandItem.normalize(wand, player);
        MagicTier tier = MagicWandItem.getTier(wand);
        if (slot >= tier.spellSlots() || !tier.canCast(spell.tier())
            || (!technicalMagicAccess(player) && !get(player).hasLearned(spell.id()))) {
            return false;
        }
        boolean bound = MagicWandItem.setSpell(wand, slot, spell.id());
        if (bound) {
            player.field_7498.method_7623();
            player.field_7512.method_7623();
        }
        return bound;
    }


    /**
     * Recharges the held wand from the first CRISTAL_MANA stack in field_7547 whose rechargeWand
     * succeeds, and returns the mana actually gained. Returns 0 for sacred-authorized players,
     * with no wand, with a full wand or when no crystal works.
     */
    public static int infuseHeldWand(class_3222 player, int requestedFocus) {
        if (PaladinSacredMagic.authorized(player)) {
            return 0;
        }
        class_1799 wand = heldWand(player);
        if (wand.method_7960()) {
            return 0;
        }
        MagicWandItem.normalize(wand, player);
        MagicWandItem.getTier(wand);
        int missingMana = MagicWandItem.getCapacity(wand)
            - MagicWandItem.getMana(wand);
        if (missingMana <= 0) {
            return 0;
        }
        for (class_1799 crystal : player.method_31548().field_7547) {
            if (!crystal.method_31574(ModItems.CRISTAL_MANA)) {
                continue;
            }
            int before = MagicWandItem.getMana(wand);
            if (ManaCrystalItem.rechargeWand(player, crystal, wand)) {
                return Math.max(0, MagicWandItem.getMana(wand) - before);
            }
        }
        return 0;
    }

    /**
     * Switching element costs 10 mana; with less, the element is unchanged and null is returned.
     * The cycle order comes from MagicElement.next().
     */
    public static MagicElement cycleHeldWandElement(class_3222 player) {
        if (PaladinSacredMagic.authorized(player)) {
            return null;
        }
        class_1799 wand = heldWand(player);
        if (wand.method_7960()) {
            return null;
        }
        MagicWandItem.normalize(wand, player);
        if (!MagicWandItem.consumeMana(wand, 10)) {
            return null;
        }
        MagicElement next = MagicWandItem.getElement(wand).next();
        MagicWandItem.setElement(wand, next);
        player.field_7498.method_7623();
        player.field_7512.method_7623();
        return next;
    }

    /**
     * Raises the wand one tier once its progress reaches the current tier's requirement. next()
     * returning the same tier, or a requirement of 0 or less, blocks the upgrade. After setTier,
     * progress is reset and the wand is normalized again so capacity reflects the new tier before
     * mana is filled to it.
     */
    public static boolean upgradeHeldWandFromProgress(class_3222 player) {
        if (PaladinSacredMagic.authorized(player)) {
            return false;
        }
        class_1799 wand = heldWand(player);
        if (wand.method_7960()) {
            return false;
        }
        MagicWandItem.normalize(wand, player);
        MagicTier current = MagicWandItem.getTier(wand);
        MagicTier next = current.next();
        if (next == current || current.progressRequired() <= 0
            || MagicWandItem.getProgress(wand) < current.progressRequired()) {
            return false;
        }
        MagicWandItem.setTier(wand, next);
        MagicWandItem.resetProgress(wand);
        MagicWandItem.normalize(wand, player);
        MagicWandItem.setMana(wand, MagicWandItem.getCapacity(wand));
        player.field_7498.method_7623();
        player.field_7512.method_7623();
        return true;
    }

    /**
     * Order within a tick: mastery, pending casts, spell runtime, then expiry of parked rewards
     * against the same tick. On every 40th call, online players regenerate. Sacred Paladins gain 2
     * plus PaladinMastery.regeneration in the profile's sacred pool and skip wand regeneration;
     * others gain 2 plus job and "mage_recuperation" bonuses on the held wand.
     */
    private static void tick(MinecraftServer server) {
        MagicMastery.tick(server);
        tickPendingCasts(server);
        MagicRuntime.tick(server);
        long now = serverTick(server);
        DEFERRED_REWARDS.entrySet().removeIf(entry -> entry.getValue().expiresAt() <= now);
        tickCounter++;
        if (tickCounter < MANA_REGEN_INTERVAL_TICKS) {
            return;
        }
        tickCounter = 0;
        for (class_3222 player : server.method_3760().method_14571()) {
            if (PaladinSacredMagic.active(player) && player.method_5805()
                && !player.method_7325() && !DeathManager.isDowned(player)) {
                MagicProfile profile = get(player);
                profile.restoreSacredMana(
                    2 + PaladinMastery.regeneration(player));
                PaladinSacredMagic.sync(player, false);
                continue;
            }
            class_1799 wand = heldWand(player);
            if (!wand.method_7960()) {
                MagicWandItem.normalize(wand, player);
                int before = MagicWandItem.getMana(wand);
                int regeneration = 2 + JobSkillManager.magicFocusRegenerationBonus(player)
                    + MagicMastery.rank(player, "mage_recuperation");
                MagicWandItem.recharge(wand, regeneration);
                // The field_7498 and field_7512 calls run only when the recharge changed the
                // stored mana; a wand already at capacity skips them.
                if (MagicWandItem.getMana(wand) != before) {
                    player.field_7498.method_7623();
                    player.field_7512.method_7623();
                }
            }
        }
    }

    /**
     * Iterates a snapshot because cancelPending() and the remove below change PENDING_CASTS during
     * the loop. An incantation is cancelled when the player is absent or fails a state check
     * below. It is also cancelled when magic is suppressed, the world changed, the recorded slot
     * holds another stack object or the focus is no longer allowed. Otherwise it executes once
     * completesAt is reached.
     */
    private static void tickPendingCasts(MinecraftServer server) {
        long now = serverTick(server);
        for (Map.Entry<UUID, PendingCast> entry : new ArrayList<>(PENDING_CASTS.entrySet())) {
            PendingCast pending = entry.getValue();
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            if (player == null || !player.method_5805() || player.method_7325()
                || DeathManager.isDowned(player)
                || MagicRuntime.magicSuppressed(player)
                || player.method_51469() != pending.world()
                || player.method_5998(pending.hand()) != pending.wand()
                || !MagicFocus.allowed(player, pending.wand())) {
                cancelPending(entry.getKey());
                continue;
            }
            if (pending.completesAt() <= now && PENDING_CASTS.remove(entry.getKey(), pending)) {
                executePendingCast(player, pending);
            }
        }
    }

    /**
     * Any hit interrupts recentering, but only a player whose current job is "mage" and who has a
     * pending cast gets it delayed.
     */
    public static void onCasterHit(class_3222 player) {
        MagicMastery.interruptRecentrage(player);
        PendingCast pending = PENDING_CASTS.get(player.method_5667());
        if (pending == null || !"mage".equals(JobSkillManager.currentJob(RpDataManager.get(player)))) {
            return;
        }
        // Hits delay the incantation, up to 20 extra ticks in total.
        int added = Math.min(20 - pending.shockDelay(), MagicMastery.shockDelay(player));
        // Example: with shockDelay 15 and a mastery delay of 10, min(5, 10) = 5 ticks are added
        // and the total reaches 20. Any later hit adds 0 and returns here.
        if (added <= 0) {
            return;
        }
        // Records are immutable, so the entry is replaced with a copy carrying the later
        // completesAt and the accumulated delay. Cast id and visuals stay the same.
        PENDING_CASTS.put(player.method_5667(), new PendingCast(
            pending.spellId(),
            pending.completesAt() + added,
            pending.hand(),
            pending.wand(),
            pending.world(),
            pending.castId(),
            pending.shockDelay() + added));
        // The warning goes out only on the first delay of an incantation.
        if (pending.shockDelay() == 0) {
            player.method_7353(RpText.magic("Incantation déstabilisée · gardez votre concentration."), true);
        }
    }

    private static long cooldownRemaining(class_3222 player, String cooldownId, long now) {
        return COOLDOWNS.remaining(player.method_5667(), cooldownId, now);
    }

    /**
     * If the spell or the wand is arcane, the base cost applies. A shared canonical element pays
     * ceil(85%), a mismatch ceil(112%), never below 1; with base 10 that is 10, 9 or 12. The
     * result is then scaled by job, aptitude, mage mastery and Paladin mastery multipliers,
     * rounded up and kept at 1 or more.
     */
    public static int adjustedManaCost(class_3222 player, MagicSpell spell, MagicElement wandElement) {
        int elementalCost = spell.element() == MagicElement.ARCANE
            || wandElement == MagicElement.ARCANE
            ? spell.manaCost()
            : spell.element().canonical() == wandElement.canonical()
                ? Math.max(1, (int) Math.ceil(spell.manaCost() * 0.85))
                : Math.max(1, (int) Math.ceil(spell.manaCost() * 1.12));
        double multiplier = combinedFocusCostMultiplier(
            JobSkillManager.magicFocusCostMultiplier(player),
            JobSkillManager.aptitudeResourceCostMultiplier(player));
        return Math.max(1, (int) Math.ceil(
            elementalCost
                * multiplier
                * MagicMastery.cost(player)
                * PaladinMastery.cost(player)));
    }

    /**
     * The legacy multiplier is floored at 0.7 before the aptitude one is applied, and the aptitude
     * one is not bounded here; 0.5 and 0.9 give 0.7 × 0.9 = 0.63.
     */
    static double combinedFocusCostMultiplier(double legacyMultiplier,
        double aptitudeMultiplier) {
        return Math.max(0.7, legacyMultiplier) * aptitudeMultiplier;
    }

    /**
     * An element match counts only when both sides share a canonical element and neither is
     * ARCANE.
     */
    private static int adjustedCooldownTicks(class_3222 player, MagicSpell spell, MagicElement wandElement) {
        double multiplier = JobSkillManager.magicLegacyCooldownMultiplier(player)
            * MagicMastery.cooldown(player);
        boolean matchingElement = spell.element().canonical() == wandElement.canonical()
            && spell.element() != MagicElement.ARCANE
            && wandElement != MagicElement.ARCANE;
        return scaleCooldownTicks(
            MagicCastTimingPolicy.effectiveBaseCooldownTicks(spell),
            multiplier,
            JobSkillManager.aptitudeCooldownMultiplier(player),
            matchingElement);
    }

    /**
     * The shared cooldown depends only on the spell tier and the job multipliers; elements never
     * affect it.
     */
    private static int adjustedSharedCooldownTicks(
        class_3222 player, MagicSpell spell) {
        return scaleCooldownTicks(
            MagicCastTimingPolicy.sharedCooldownTicks(spell.tier()),
            JobSkillManager.magicLegacyCooldownMultiplier(player),
            JobSkillManager.aptitudeCooldownMultiplier(player),
            false);
    }

    /**
     * Converts ticks to whole seconds, rounding up, with a minimum of 1: 41 ticks give (41 + 19) /
     * 20 = 3. A null wand element is treated as ARCANE, and a null player or spell gives 0.
     */
    public static int adjustedCooldownSeconds(
        class_3222 player, MagicSpell spell, MagicElement wandElement) {
        if (player == null || spell == null) {
            return 0;
        }
        MagicElement effectiveWand = wandElement == null
            ? MagicElement.ARCANE
            : wandElement;
        int ticks = adjustedCooldownTicks(player, spell, effectiveWand);
        return Math.max(1, (ticks + 19) / 20);
    }

    /**
     * Overload with the aptitude factor fixed at 1.0.
     */
    static int scaleCooldownTicks(int baseTicks, double multiplier,
        boolean matchingNonArcaneElement) {
        return scaleCooldownTicks(
            baseTicks, multiplier, 1.0, matchingNonArcaneElement);
    }

    /**
     * The legacy multiplier is clamped to 0..1 (non-finite becomes 1.0), cut by 10% on an element
     * match, then floored at 0.7. Aptitude is clamped between
     * JobAptitudeEffects.cooldownMultiplier(10) and 1.0. Example: 100 ticks, legacy 0.8 and a
     * match give 0.72, so 72 ticks with aptitude 1.0. A negative base counts as 0, and the result
     * is at least 20 ticks.
     */
    static int scaleCooldownTicks(
        int baseTicks,
        double legacyMultiplier,
        double aptitudeMultiplier,
        boolean matchingNonArcaneElement) {
        double effectiveMultiplier = Double.isFinite(legacyMultiplier)
            ? Math.max(0.0, Math.min(1.0, legacyMultiplier))
            : 1.0;
        if (matchingNonArcaneElement) {
            effectiveMultiplier *= 0.9;
        }
        double minimumAptitudeMultiplier = JobAptitudeEffects
            .cooldownMultiplier(10);
        double boundedAptitudeMultiplier = Double.isFinite(aptitudeMultiplier)
            ? Math.max(minimumAptitudeMultiplier,
                Math.min(1.0, aptitudeMultiplier))
            : 1.0;
        double scaled = Math.max(0, baseTicks)
            * Math.max(0.7, effectiveMultiplier)
            * boundedAptitudeMultiplier;
        // nextDown before ceil absorbs a one-ulp rounding overshoot, so a product meant to be
        // exactly 72 that lands just above it still yields 72, not 73.
        return Math.max(20, (int) Math.ceil(Math.nextDown(scaled)));
    }

    /**
     * Example: an ADEPTE (3) PROJECTILE (1) spell with matching non-arcane elements (1) and mana
     * cost 90 (90 / 80 = 1) gives 6. Integer division means costs under 80 add nothing.
     */
    private static int masteryGain(MagicSpell spell, MagicElement wandElement, int manaCost) {
        int base = switch (spell.tier()) {
            case NOVICE -> 1;
            case APPRENTI -> 2;
            case ADEPTE -> 3;
            case MAITRE -> 5;
            case ARCHIMAGE -> 7;
        };
        int typeBonus = switch (spell.type()) {
            case PROJECTILE, ATTAQUE, INVOCATION, RUNE -> 1;
            case ALTERATION, DEFENSE, RENFORT, UTILITAIRE -> 0;
        };
        int elementBonus = spell.element().canonical() == wandElement.canonical()
            && spell.element() != MagicElement.ARCANE
            && wandElement != MagicElement.ARCANE ? 1 : 0;
        return Math.max(1, base + typeBonus + elementBonus + manaCost / 80);
    }

    /**
     * Rounds up to whole seconds with a floor of 1: 41 ticks gives 2.05 and "3s", and 0 ticks
     * gives "1s".
     */
    private static String formatTicks(long ticks) {
        long seconds = Math.max(1, (long) Math.ceil(ticks / 20.0));
        return seconds + "s";
    }

    /**
     * One decimal, always with a dot because of Locale.ROOT; 30 ticks gives "1.5 s".
     */
    private static String formatPreciseTicks(long ticks) {
        double seconds = Math.max(0.05, ticks / 20.0);
        return String.format(
            Locale.ROOT,
            "%.1f s",
            seconds);
    }

    /**
     * completesAt is an absolute server tick, and wand and world are compared by identity at
     * completion. shockDelay is the hit delay already added, kept at 20 or less by onCasterHit().
     */
    private record PendingCast(String spellId, long completesAt, class_1268 hand,
        class_1799 wand, class_3218 world, UUID castId, int shockDelay) {
    }

    /**
     * Everything needed to award progress later; expiresAt is the absolute tick at which tick()
     * discards the reward.
     */
    private record DeferredReward(MagicCastContext context, class_1799 wand,
        MagicTier tier, MagicElement element, int manaCost, long expiresAt) {
    }

    /**
     * Values validated by prepareCast() and reused unchanged by finishSuccessfulCast().
     */
    private record PreparedCast(MagicSpell spell, MagicTier wandTier,
        MagicElement wandElement, int manaCost) {
    }

    /**
     * MagicProfile::new supplies the fallback profile and normalize is the post-load step; the
     * label names the profile in storage messages.
     */
    private static MagicProfile load(MinecraftServer server, UUID uuid) {
        return SafeJsonStorage.load(
            getFile(server, uuid), GSON, MagicProfile.class, MagicProfile::new,
            MagicProfile::normalize, "profil magique " + uuid);
    }

    /**
     * Same arguments as load() but through loadUncached; listProfiles() is its only caller.
     */
    private static MagicProfile readProfile(Path file) {
        return SafeJsonStorage.loadUncached(
            file, GSON, MagicProfile.class, MagicProfile::new,
            MagicProfile::normalize, "profil magique " + file.getFileName());
    }

    /**
     * Normalizes the live object before writing, so callers see the normalized form even when the
     * write fails; returns SafeJsonStorage's success flag.
     */
    private static boolean save(MinecraftServer server, UUID uuid, MagicProfile profile) {
        profile.normalize();
        return SafeJsonStorage.save(
            getFile(server, uuid), GSON, profile, "profil magique " + uuid);
    }

    /**
     * Maintenance pass: prunes cooldowns against the current tick, then saves and releases each
     * cached profile whose player is offline. It counts the releases saveThenRelease reports as
     * true. The loop runs over a snapshot because saveThenRelease receives CACHE.
     */
    public static int pruneRuntime(MinecraftServer server) {
        COOLDOWNS.prune(serverTick(server));
        int saved = 0;
        for (Map.Entry<UUID, MagicProfile> entry : new ArrayList<>(CACHE.entrySet())) {
            UUID uuid = entry.getKey();
            if (server.method_3760().method_14602(uuid) != null) {
                continue;
            }
            MagicProfile profile = entry.getValue();
            if (SaveBackedCachePolicy.saveThenRelease(CACHE, uuid, profile, false,
                () -> save(server, uuid, profile),
                () -> SafeJsonStorage.invalidate(getFile(server, uuid)))) {
                saved++;
            }
        }
        return saved;
    }

    /**
     * The int from method_3780 is widened unsigned, so the result is never negative; every
     * absolute tick in this class comes from here.
     */
    private static long serverTick(MinecraftServer server) {
        return Integer.toUnsignedLong(server.method_3780());
    }

    /**
     * Layout: the directory from method_27050, then renrenix-rp/magic/<uuid>.json. listProfiles()
     * builds the same directory path separately, so both must change together.
     */
    private static Path getFile(MinecraftServer server, UUID uuid) {
        return server.method_27050(class_5218.field_24188)
            .resolve("renrenix-rp")
            .resolve("magic")
            .resolve(uuid + ".json");
    }
}
