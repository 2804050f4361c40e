/*
 * Runs a role-play death flow on the server. handleDeath intercepts a fatal hit, spawns a named
 * corpse entity at that spot and records a DownedState in the static DOWNED map, keyed by player
 * UUID. tick, called with the server, keeps each online downed player in stasis, pushes a
 * countdown and advances any RevivalSession. Once the five-minute deadline passes, it removes a
 * life and either respawns the player or resets the profile. A revival by a crouching healer near
 * the corpse, forceRevive and selfRevive all end through the same revive path. Test corpses live
 * in DEBUG_CORPSES with their own expiry and never get a DownedState.
 */
package fr.renrenix.rp.data;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.entity.RenrenixNpcEntity;
import fr.renrenix.rp.entity.ModEntities;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1934;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Mort RP centralisée:
 * - mort vanilla annulée pour les joueurs ayant terminé leur première connexion;
 * - joueur mis en stasis (spectateur, effets bloquants) à l'endroit de sa mort;
 * - cadavre Renrenix à l'endroit exact de la mort;
 * - réanimation par grimoire, accroupi et au contact du cadavre;
 * - après le délai, perte d'une vie et respawn Renrenix.
 */
public final class DeathManager {
    /**
     * Window a downed player has before the death becomes final: 5 * 60 * 1000 = 300000 ms,
     * matching the five minutes quoted in chat. pruneRuntime also uses it as the age limit for
     * message cooldowns.
     */
    private static final long DOWNED_DURATION_MS = 5L * 60L * 1000L;
    /**
     * Time a healer must keep a revival going. It is package-private, so other code in this
     * package can read it. With 12000 ms, the shown percentage rises by 10 about every 1.2 seconds
     * in tickRevival.
     */
    static final long REVIVE_DURATION_MS = 12_000L;
    /**
     * Lifetime of a test corpse, also 300000 ms, which matches the "5 minutes" in the message sent
     * by spawnDebugCorpse.
     */
    private static final long DEBUG_CORPSE_DURATION_MS = 5L * 60L * 1000L;
    /**
     * Kept squared so it can be compared directly with the squared-distance results used in
     * isValidRevivalPosition and nearestCorpse: 3.2 * 3.2 = 10.24, which is 3.2 blocks.
     */
    private static final double REVIVE_DISTANCE_SQUARED = 3.2D * 3.2D;
    // Un joueur qui en met un autre à terre perd 20 points de réputation.
    private static final int PLAYER_KILL_REPUTATION_PENALTY = -20;

    /**
     * Downed players keyed by player UUID. An entry lives from handleDeath until revive,
     * applyRpDeath, offline expiry in tick, or clearPlayerState removes it. isDowned is only a
     * lookup in this map.
     */
    private static final Map<UUID, DownedState> DOWNED = new HashMap<>();
    /**
     * Test corpse entity UUID mapped to the epoch millisecond after which tick discards that
     * entity.
     */
    private static final Map<UUID, Long> DEBUG_CORPSES = new HashMap<>();
    /**
     * Healer UUID mapped to the time the last test-corpse warning was shown. startRevival uses it
     * to show that warning at most once every 4 seconds per healer.
     */
    private static final Map<UUID, Long> DEBUG_CORPSE_MESSAGE_COOLDOWNS = new HashMap<>();

    private DeathManager() {
    }

    /**
     * Empties only the in-memory maps. Corpse entities already in the world and any stasis effects
     * on players are left untouched here.
     */
    public static void clearRuntime() {
        DOWNED.clear();
        DEBUG_CORPSES.clear();
        DEBUG_CORPSE_MESSAGE_COOLDOWNS.clear();
    }

    /**
     * Only the message cooldowns are pruned here, because tick already expires DOWNED and
     * DEBUG_CORPSES. For example, with now = 1,000,000 the cutoff is 700,000, so a cooldown
     * stamped 650,000 is dropped.
     */
    public static void pruneRuntime(long now) {
        long olderThan = now - DOWNED_DURATION_MS;
        DEBUG_CORPSE_MESSAGE_COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() < olderThan);
    }

    /**
     * Takes the player out of the downed flow without costing a life: the corpse is discarded and
     * stasis lifted when a state existed. The death-state packet is sent even when there was none,
     * so the client always ends up told it is not downed.
     */
    public static void clearPlayerState(class_3222 player) {
        DownedState removed = DOWNED.remove(player.method_5667());
        if (removed != null) {
            discardCorpse(player.method_5682(), removed);
            leaveStasis(player, removed);
        }
        RenrenixPackets.sendDeathState(player, false, 0L, canSelfRevive(player));
    }

    /**
     * Returns true when nothing was set up here: the profile has not finished its first join, or
     * no corpse entity could be created. Returns false once the death is taken over by this class,
     * and also when the player was already downed.
     */
    public static boolean handleDeath(class_3222 player, class_1282 source, float damageAmount) {
        RpProfile profile = RpDataManager.get(player);
        if (!profile.isFirstJoinCompleted()) {
            return true;
        }
        // A second fatal hit on someone already downed keeps the existing state and deadline
        // instead of creating a second corpse.
        if (DOWNED.containsKey(player.method_5667())) {
            // Ne jamais laisser le menu vanilla de mort s'ouvrir dans un état déjà géré.
            player.method_6033(1.0F);
            return false;
        }
        class_3218 level = player.method_51469();
        RenrenixNpcEntity corpse = ModEntities.RENRENIX_NPC.method_5883(level);
        if (corpse == null) {
            return true;
        }

        String displayName = profile.getDisplayName(player.method_5477().getString());
        // The corpse takes the player's exact coordinates and yaw, with pitch fixed at 0.
        corpse.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), player.method_36454(), 0.0F);
        // The "cadavre" role set here is what corpse(), discardCorpse and isTrackedCorpse filter
        // on. The player's identifier is passed along, and isTrackedCorpse later checks it against
        // the player UUID.
        corpse.setNpcData(0, "cadavre", "cadavre", player.method_5845(), "classic", "cadavre");
        // The display name goes through RpText.chatSafe before being placed in the visible corpse
        // name.
        corpse.method_5665(class_2561.method_43470("Mort - " + RpText.chatSafe(displayName)).method_27692(class_124.field_1079));
        corpse.method_5880(true);
        level.method_8649(corpse);

        // The deadline uses wall-clock milliseconds, as do every comparison in tick, sync and
        // canSelfRevive.
        long expiresAt = System.currentTimeMillis() + DOWNED_DURATION_MS;
        class_1934 previousGameMode = player.field_13974.method_14257();
        // The snapshot fixes where the player is held and what food and saturation they keep.
        // maintainStasis writes those values back each tick, and revive writes them back at the
        // end, so hunger does not change while downed. The game mode is stored by name for
        // restoreGameMode.
        DOWNED.put(player.method_5667(), new DownedState(
                player.method_5667(),
                corpse.method_5667(),
                level.method_27983().method_29177().toString(),
                player.method_23317(),
                player.method_23318(),
                player.method_23321(),
                player.method_36454(),
                previousGameMode.method_8381(),
                expiresAt,
                player.method_7344().method_7586(),
                player.method_7344().method_7589()
        ));

        // The killer penalty is applied before stasis starts, while the damage source is still at
        // hand.
        applyPlayerKillPenalty(player, source);
        // Stasis starts in its normal form; maintainStasis switches to the final-minute form once
        // 60 seconds or less remain.
        enterStasis(player, false);
        player.method_7353(RpText.readable("Mort - Vous êtes en attente de réanimation.", class_124.field_1079), false);
        player.method_7353(RpText.readable("Un grimoire de réanimation peut vous sauver avant 5 minutes.", class_124.field_1080), false);
        player.method_7353(RpText.info("Votre vie ne sera retirée qu'à la fin du délai. Vies actuelles : " + profile.getLives() + "/3."), false);
        RenrenixPackets.sendDeathState(player, true, DOWNED_DURATION_MS, canSelfRevive(player));
        level.method_8396(null, player.method_24515(), class_3417.field_15115, class_3419.field_15248, 0.8F, 0.55F);
        return false;
    }

    /**
     * Si un autre joueur fournit le coup fatal, sa réputation baisse immédiatement.
     * Les entités, les mobs et l'environnement ne modifient jamais la réputation du joueur.
     */
    private static void applyPlayerKillPenalty(class_3222 victim, class_1282 source) {
        // Only a player attacker counts, and a self-inflicted death is ignored, so mobs and
        // environmental damage never reach the reputation code.
        if (!(source.method_5529() instanceof class_3222 killer) || killer.method_5667().equals(victim.method_5667())) {
            return;
        }
        // Staff members are exempt and get no penalty.
        if (RenrenixPermissions.isStaff(killer)) {
            return;
        }
        // A killer who has not finished the first join is also skipped.
        RpProfile killerProfile = RpDataManager.get(killer);
        if (!killerProfile.isFirstJoinCompleted()) {
            return;
        }

        RpProfile victimProfile = RpDataManager.get(victim);
        int before = killerProfile.getReputation();
        // The new value is read back afterwards rather than assumed, since setReputation decides
        // what is actually stored.
        killerProfile.setReputation(before + PLAYER_KILL_REPUTATION_PENALTY);
        String victimName = victimProfile.getDisplayName(victim.method_5477().getString());
        // The assault is recorded with JusticeManager even when the stored reputation ends up
        // unchanged.
        JusticeManager.recordPlayerAssault(killer, victimName);
        // When the stored reputation did not move, there is nothing to save, announce or log.
        if (killerProfile.getReputation() == before) {
            return;
        }
        RpDataManager.save(killer);
        killer.method_7353(RpText.error("Réputation " + before + " -> " + killerProfile.getReputation()
                + " : agression mortelle contre " + victimName + "."), false);
        RenrenixRpMod.LOGGER.info("[Renrenix RP] Agression mortelle: {} a mis à terre {} ({} -> {})",
                killerProfile.getDisplayName(killer.method_5477().getString()), victimName, before, killerProfile.getReputation());
    }

    public static boolean isDowned(class_3222 player) {
        return DOWNED.containsKey(player.method_5667());
    }

    /**
     * Broader than isTrackedCorpse: it accepts real corpses, test corpses and any NPC with the
     * "cadavre" pose. nearestCorpse uses it as its entity filter, so startRevival must still sort
     * out which kind it got.
     */
    public static boolean isCorpse(class_1297 entity) {
        return entity instanceof RenrenixNpcEntity npc
                && ("cadavre".equals(npc.getNpcRole())
                || "cadavre_test".equals(npc.getNpcRole())
                || "cadavre".equals(npc.getNpcPose()));
    }

    /**
     * Vrai cadavre RP lié à un joueur actuellement à terre.
     */
    public static boolean isTrackedCorpse(RenrenixNpcEntity corpse) {
        if (corpse == null || !"cadavre".equals(corpse.getNpcRole())) {
            return false;
        }
        // stateByCorpse scans every downed state, so the corpse must belong to a current
        // DownedState.
        DownedState state = stateByCorpse(corpse.method_5667());
        // The identifier stored on the corpse must also match that state's player UUID string.
        return state != null && state.playerUuid.toString().equals(corpse.getNpcSkin());
    }

    /**
     * Pose un cadavre isolé de test pour valider le rendu sans mettre un vrai joueur
     * en stasis. Il ne possède pas d'état de vie et disparaît automatiquement.
     */
    public static void spawnDebugCorpse(class_3222 staff, String displayName) {
        class_3218 level = staff.method_51469();
        RenrenixNpcEntity corpse = ModEntities.RENRENIX_NPC.method_5883(level);
        if (corpse == null) {
            staff.method_7353(RpText.error("Impossible de créer le cadavre de test."), false);
            return;
        }
        // A null or blank name falls back to the default label; any other name is trimmed.
        String cleanName = displayName == null || displayName.isBlank() ? "Ragdoll de Test" : displayName.trim();
        corpse.method_5808(staff.method_23317(), staff.method_23318(), staff.method_23321(), staff.method_36454(), 0.0F);
        // The "cadavre_test" role keeps this entity out of corpse() and discardCorpse, and
        // stateByCorpse finds no state for it, so startRevival only shows the render-only warning.
        corpse.setNpcData(0, "cadavre_test", "cadavre_test", staff.method_5845(), "classic", "cadavre");
        corpse.method_5665(class_2561.method_43470("Mort - " + RpText.chatSafe(cleanName)).method_27692(class_124.field_1079));
        corpse.method_5880(true);
        level.method_8649(corpse);
        // Expiry is recorded by entity UUID, and tick removes both the entity and the entry once
        // it passes.
        DEBUG_CORPSES.put(corpse.method_5667(), System.currentTimeMillis() + DEBUG_CORPSE_DURATION_MS);
        level.method_8396(null, staff.method_24515(), class_3417.field_15062, class_3419.field_15248, 0.55F, 0.7F);
        staff.method_7353(RpText.success("Cadavre de test posé pendant 5 minutes."), false);
    }

    public static boolean removeNearestDebugCorpse(class_3222 staff) {
        UUID nearest = null;
        // This cap is compared against the same squared distance used with
        // REVIVE_DISTANCE_SQUARED, so 64.0 limits the search to 8 blocks.
        double nearestDistance = 64.0D;
        for (UUID uuid : DEBUG_CORPSES.keySet()) {
            RenrenixNpcEntity corpse = debugCorpse(staff.method_5682(), uuid);
            // Entries whose entity is not found, or is in another world, are skipped but stay in
            // the map until tick expires them.
            if (corpse == null || corpse.method_37908() != staff.method_37908()) {
                continue;
            }
            double distance = staff.method_5858(corpse);
            // With <=, an equal distance later in the iteration replaces the earlier choice.
            if (distance <= nearestDistance) {
                nearestDistance = distance;
                nearest = uuid;
            }
        }
        if (nearest == null) {
            return false;
        }
        discardEntity(staff.method_5682(), nearest);
        DEBUG_CORPSES.remove(nearest);
        return true;
    }

    public static int clearDebugCorpses(MinecraftServer server) {
        int removed = 0;
        // The keys are copied because entries are removed inside the loop. The count includes
        // entries whose entity was no longer found, so it can exceed the number of entities
        // actually discarded.
        for (UUID uuid : List.copyOf(DEBUG_CORPSES.keySet())) {
            discardEntity(server, uuid);
            DEBUG_CORPSES.remove(uuid);
            removed++;
        }
        return removed;
    }

    /**
     * Returns true only when a session is running for this healer, whether just created or already
     * theirs. The checks run in order: a known state, a player still connected, a healer who is
     * not downed, a crouching healer, and no session held by someone else.
     */
    public static boolean startRevival(class_3222 healer, RenrenixNpcEntity corpse, class_1268 hand) {
        DownedState state = stateByCorpse(corpse.method_5667());
        if (state == null) {
            // For a test corpse, the warning goes through the per-healer cooldown. The first
            // attempt always shows it, because a missing cooldown entry counts as time 0.
            if ("cadavre_test".equals(corpse.getNpcRole())) {
                long now = System.currentTimeMillis();
                long lastMessage = DEBUG_CORPSE_MESSAGE_COOLDOWNS.getOrDefault(healer.method_5667(), 0L);
                if (now - lastMessage >= 4_000L) {
                    DEBUG_CORPSE_MESSAGE_COOLDOWNS.put(healer.method_5667(), now);
                    healer.method_7353(RpText.error("Cadavre de test : rendu uniquement. Le grimoire se teste sur un vrai joueur à terre."), true);
                }
                return false;
            }
            healer.method_7353(RpText.error("Ce cadavre ne peut plus être réanimé."), false);
            return false;
        }
        if (state.disconnected) {
            healer.method_7353(RpText.error("Cette personne a quitté Renrenix et ne peut plus être réanimée."), false);
            return false;
        }
        if (isDowned(healer)) {
            healer.method_7353(RpText.error("Vous ne pouvez pas réanimer quelqu'un dans cet état."), false);
            return false;
        }
        if (!healer.method_5715()) {
            healer.method_7353(RpText.readable("Accroupissez-vous et clic droit avec le grimoire pour lancer la réanimation.", class_124.field_1065), true);
            return false;
        }
        // Repeated use by the same healer returns true without restarting, so progress keeps
        // counting from the first start.
        if (state.revival != null) {
            if (!state.revival.healerUuid.equals(healer.method_5667())) {
                healer.method_7353(RpText.error("Une réanimation est déjà en cours."), false);
                return false;
            }
            return true;
        }
        // The hand is stored so tickRevival can check that the grimoire stays in that same hand
        // for the whole 12 seconds.
        state.revival = new RevivalSession(healer.method_5667(), hand, System.currentTimeMillis());
        healer.method_7353(RpText.medical("Réanimation en cours : 0%", class_124.field_1060), true);
        healer.method_17356(class_3417.field_23116, class_3419.field_15248, 0.55F, 1.35F);
        return true;
    }

    /**
     * The nearest match may be a test corpse; startRevival then replies with the test-corpse
     * message.
     */
    public static boolean startNearestRevival(class_3222 healer, class_1268 hand) {
        RenrenixNpcEntity corpse = nearestCorpse(healer);
        return corpse != null && startRevival(healer, corpse, hand);
    }

    /** Termine immédiatement la stasis de la cible. */
    public static boolean forceRevive(class_3222 actor, class_3222 target) {
        DownedState state = DOWNED.get(target.method_5667());
        if (state == null) {
            actor.method_7353(RpText.error("Cette personne n'est pas en attente de réanimation."), false);
            return false;
        }
        revive(target.method_5682(), state, target, actor, true);
        return true;
    }

    /**
     * Seule la commande /revive (avec ou sans arguments) reste autorisée à un joueur à terre.
     */
    public static boolean isAllowedDownedCommand(String command) {
        // Accepts the bare command or the command with arguments, case-insensitively. "/Revive me"
        // becomes "revive me" and passes, while "/reviveall" fails because it is neither exact nor
        // followed by a space.
        if (command == null) {
            return false;
        }
        String clean = command.trim();
        if (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        clean = clean.toLowerCase(Locale.ROOT);
        return clean.equals("revive") || clean.startsWith("revive ");
    }

    public static boolean canSelfRevive(class_3222 player) {
        if (player == null) {
            return false;
        }
        DownedState state = DOWNED.get(player.method_5667());
        // All rules live in SelfRevivalPolicy. When the player is not downed, it receives false
        // flags and an expiry of 0.
        return SelfRevivalPolicy.allowed(
                state != null,
                state != null && state.disconnected,
                state == null ? 0L : state.expiresAtMs,
                System.currentTimeMillis(),
                StaffManager.isStaff(player),
                StaffManager.isRpMode(player)
        );
    }

    public static boolean selfRevive(class_3222 player) {
        // On refusal the current state is re-sent, so a client that offered the option is
        // corrected.
        if (!canSelfRevive(player)) {
            if (player != null) {
                sync(player);
            }
            return false;
        }
        revive(player.method_5682(), DOWNED.get(player.method_5667()), player, player, true);
        return true;
    }

    /**
     * Départ volontaire: le corps reste jusqu'à la fin du délai mais n'est plus réanimable,
     * puis le joueur est déconnecté.
     */
    public static void quitRenrenix(class_3222 player) {
        DownedState state = DOWNED.get(player.method_5667());
        if (state == null) {
            return;
        }
        // The DownedState is kept, so the corpse stays and the countdown still runs. Marking it
        // disconnected makes startRevival refuse, and dropping the session stops any revival in
        // progress.
        state.disconnected = true;
        state.revival = null;
        updateCorpseDisconnected(player.method_5682(), state);
        RenrenixPackets.sendDeathState(player, false, 0L, canSelfRevive(player));
        player.field_13987.method_14367(class_2561.method_43470("Vous avez quitté Renrenix. Votre corps restera jusqu'à la fin du délai."));
    }

    /** Déconnexion: le cadavre reste en place mais n'est plus réanimable. */
    public static void markDisconnected(class_3222 player) {
        DownedState state = DOWNED.get(player.method_5667());
        if (state == null) {
            return;
        }
        // Same effect as quitRenrenix without the packet and message. Once the deadline passes,
        // tick takes the life through the offline branch, and sync applies the pending respawn at
        // the next login.
        state.disconnected = true;
        state.revival = null;
        updateCorpseDisconnected(player.method_5682(), state);
    }

    public static void sync(class_3222 player) {
        DownedState state = DOWNED.get(player.method_5667());
        if (state == null) {
            // When the player is not downed, a respawn left pending from an offline expiry is
            // applied now, and the player is told a life was lost.
            if (LifeManager.applyPendingRespawn(player)) {
                int lives = RpDataManager.get(player).getLives();
                player.method_7353(RpText.info("Vous avez perdu une vie pendant votre absence. Vies restantes : " + lives + "/3."), false);
            }
            RenrenixPackets.sendDeathState(player, false, 0L, canSelfRevive(player));
            return;
        }
        // Clamped at 0, so a deadline that passed before the next tick never sends a negative
        // countdown.
        long remaining = Math.max(0L, state.expiresAtMs - System.currentTimeMillis());
        RenrenixPackets.sendDeathState(player, true, remaining, canSelfRevive(player));
    }

    public static void tick(MinecraftServer server) {
        long now = System.currentTimeMillis();
        // Copie: une réanimation terminée retire son état de DOWNED pendant le parcours.
        var iterator = List.copyOf(DOWNED.entrySet()).iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            DownedState state = entry.getValue();
            class_3222 player = server.method_3760().method_14602(state.playerUuid);

            // At the deadline, an online player goes through applyRpDeath. An offline player loses
            // the life by UUID, and the profile is reset when none remain.
            if (now >= state.expiresAtMs) {
                if (player != null) {
                    applyRpDeath(server, player, state);
                    DOWNED.remove(entry.getKey());
                    continue;
                }
                // Joueur hors ligne: la vie est retirée directement et le cadavre supprimé.
                int livesLeft = LifeManager.loseLife(server, state.playerUuid);
                if (livesLeft <= 0) {
                    RpDataManager.reset(server, state.playerUuid);
                }
                discardCorpse(server, state);
                DOWNED.remove(entry.getKey());
                continue;
            }

            if (player != null) {
                maintainStasis(server, player, state);
                long remaining = state.expiresAtMs - now;
                // Chat and packet updates are limited to one per second. lastStatusAtMs starts at
                // 0, so the first tick always sends one.
                if (now - state.lastStatusAtMs >= 1_000L) {
                    state.lastStatusAtMs = now;
                    player.method_7353(RpText.readable("Mort - Reanimation possible : " + formatRemaining(remaining), class_124.field_1079), true);
                    RenrenixPackets.sendDeathState(player, true, remaining, canSelfRevive(player));
                }
            }
            // Runs even for an offline downed player. tickRevival then finds no downed player and
            // cancels the session.
            tickRevival(server, state, now);
        }

        // Here the entries are removed through the iterator itself, so no copy is needed.
        var debugIterator = DEBUG_CORPSES.entrySet().iterator();
        while (debugIterator.hasNext()) {
            var entry = debugIterator.next();
            if (now < entry.getValue()) {
                continue;
            }
            discardEntity(server, entry.getKey());
            debugIterator.remove();
        }
    }

    private static void tickRevival(MinecraftServer server, DownedState state, long now) {
        RevivalSession revival = state.revival;
        if (revival == null) {
            return;
        }
        class_3222 healer = server.method_3760().method_14602(revival.healerUuid);
        class_3222 downed = server.method_3760().method_14602(state.playerUuid);
        RenrenixNpcEntity corpse = corpse(server, state);
        // Every condition must hold on every tick: both players online, the corpse found, the
        // healer in the same world within 3.2 blocks, not downed, crouching, and holding the
        // grimoire in the stored hand. A single failure cancels the whole session.
        boolean stillHolding = healer != null && downed != null && corpse != null
                && isValidRevivalPosition(healer, corpse) && !isDowned(healer) && healer.method_5715()
                && healer.method_5998(revival.hand).method_7909() == ModItems.GRIMOIRE_REANIMATION;

        if (!stillHolding) {
            if (healer != null) {
                healer.method_7353(RpText.medical("Réanimation interrompue.", class_124.field_1061), true);
                healer.method_17356(class_3417.field_23117.comp_349(), class_3419.field_15248, 0.55F, 0.9F);
            }
            state.revival = null;
            return;
        }

        // Progress comes from elapsed time, capped at 100. At 7300 ms, 7300 * 100 / 12000 = 60. At
        // 8000 ms it is 66, shown as 60, because the displayed value is rounded down to a multiple
        // of 10.
        int percent = (int) Math.min(100L, ((now - revival.startedAtMs) * 100L) / REVIVE_DURATION_MS);
        int displayedPercent = Math.min(100, Math.max(0, (percent / 10) * 10));
        // A message goes out on each new multiple of 10, or at least once a second. lastPercent
        // starts at -1, so 0% is shown on the first tick.
        if (displayedPercent > revival.lastPercent || now - revival.lastMessageAtMs >= 1_000L) {
            revival.lastPercent = displayedPercent;
            revival.lastMessageAtMs = now;
            class_2561 progress = RpText.medical("Réanimation en cours : " + displayedPercent + "%", class_124.field_1060);
            healer.method_7353(progress, true);
            downed.method_7353(progress, true);
            // The sound pitch rises with progress: 1.0 + 50 / 100 = 1.5 at 50%.
            if (displayedPercent > 0 && displayedPercent % 10 == 0) {
                healer.method_17356(class_3417.field_15114.comp_349(), class_3419.field_15248, 0.35F, 1.0F + (displayedPercent / 100.0F));
            }
        }

        if (percent >= 100) {
            // The session completes here, with no separate confirmation step.
            revive(server, state, downed, healer, false);
        }
    }

    /** Le volontaire doit se tenir à moins de 3,2 blocs du cadavre, dans le même monde. */
    private static boolean isValidRevivalPosition(class_3222 healer, RenrenixNpcEntity corpse) {
        return healer.method_37908() == corpse.method_37908() && healer.method_5858(corpse) <= REVIVE_DISTANCE_SQUARED;
    }

    private static DownedState stateByCorpse(UUID corpseUuid) {
        // Linear scan over every downed state. It returns null for test corpses and for corpses
        // whose state is already gone.
        for (DownedState state : DOWNED.values()) {
            if (state.corpseUuid.equals(corpseUuid)) {
                return state;
            }
        }
        return null;
    }

    private static RenrenixNpcEntity nearestCorpse(class_3222 player) {
        // The box grows by 3.2 on both horizontal axes and 1.4 vertically. The squared-distance
        // test below then keeps only corpses within 3.2 blocks.
        class_238 search = player.method_5829().method_1009(3.2, 1.4, 3.2);
        RenrenixNpcEntity nearest = null;
        double nearestDistance = REVIVE_DISTANCE_SQUARED;
        for (RenrenixNpcEntity corpse : player.method_51469().method_8390(
                RenrenixNpcEntity.class, search, DeathManager::isCorpse)) {
            double distance = player.method_5858(corpse);
            if (distance <= nearestDistance) {
                nearestDistance = distance;
                nearest = corpse;
            }
        }
        return nearest;
    }

    private static void maintainStasis(MinecraftServer server, class_3222 player, DownedState state) {
        long remaining = Math.max(0L, state.expiresAtMs - System.currentTimeMillis());
        // Stasis is re-applied each tick because its grants expire after 1000 ms. The final-minute
        // form is used once 60000 ms or less remain, for example at 0m 45s but not at 4m 10s.
        enterStasis(player, remaining <= 60_000L);
        player.method_7344().method_7580(state.foodLevel);
        player.method_7344().method_7581(state.saturationLevel);

        // If the stored world id no longer resolves, the player is not moved back to the death
        // spot.
        class_3218 level = world(server, state.world);
        if (level == null) {
            return;
        }
        // The player is moved back when in another world, more than 0.1 block away (squared
        // distance 0.01), turned more than one degree from the stored yaw, or pitched away from
        // 90. The position grant is issued under the stasis source before the move.
        if (player.method_37908() != level
                || player.method_5649(state.x, state.y, state.z) > 0.01D
                || Math.abs(player.method_36454() - state.yaw) > 1.0F
                || Math.abs(player.method_36455() - 90.0F) > 1.0F) {
            class_243 destination = new class_243(state.x, state.y, state.z);
            RenrenixSecurity.grantPosition(player, SecurityCapability.POSITION_CORRECTION,
                    "renrenix_rp:death_stasis", level, destination, 0.25D, 750L);
            player.method_14251(level, destination.field_1352, destination.field_1351, destination.field_1350, state.yaw, 90.0F);
        }
    }

    private static void enterStasis(class_3222 player, boolean finalMinute) {
        // Every grant uses the "renrenix_rp:death_stasis" source, so one revokeSource call in
        // leaveStasis removes them all. Each lasts only 1000 ms and depends on the per-tick
        // renewal.
        RenrenixSecurity.grantScalar(player, SecurityCapability.INVULNERABILITY,
                "renrenix_rp:death_stasis", 1.0D, 1_000L);
        RenrenixSecurity.grantScalar(player, SecurityCapability.FLIGHT,
                "renrenix_rp:death_stasis", 1.0D, 1_000L);
        RenrenixSecurity.grantScalar(player, SecurityCapability.NO_FALL,
                "renrenix_rp:death_stasis", 1.0D, 1_000L);
        RenrenixSecurity.grantScalar(player, SecurityCapability.FORCED_MOVEMENT,
                "renrenix_rp:death_stasis", player.method_18798().method_1033(), 1_000L);
        player.method_6033(Math.max(1.0F, player.method_6032()));
        player.method_5646();
        player.method_32317(0);
        player.method_5684(true);
        player.method_5648(true);
        // Spectator mode is set only when not already active; restoreGameMode maps field_9219 back
        // to "spectator".
        if (player.field_13974.method_14257() != class_1934.field_9219) {
            player.method_7336(class_1934.field_9219);
        }
        player.method_5848();
        player.method_5728(false);
        player.method_5660(false);
        // These effects last 60 ticks and are refreshed every tick while the player is downed.
        player.method_6092(new class_1293(class_1294.field_5909, 60, 255, false, false, false));
        player.method_6092(new class_1293(class_1294.field_5911, 60, 255, false, false, false));
        player.method_6092(new class_1293(class_1294.field_5907, 60, 255, false, false, false));
        // In the final minute, the two visible effects are stronger (amplifiers 3 and 1).
        // Otherwise the second one is removed, so it vanishes again if the player leaves that
        // window.
        if (finalMinute) {
            player.method_6092(new class_1293(class_1294.field_38092, 140, 3, false, false, true));
            player.method_6092(new class_1293(class_1294.field_5919, 80, 1, false, false, true));
        } else {
            player.method_6092(new class_1293(class_1294.field_38092, 80, 0, false, false, true));
            player.method_6016(class_1294.field_5919);
        }
        // Immobilise le joueur et force la synchronisation de sa vitesse.
        player.method_18800(0.0D, 0.0D, 0.0D);
        player.field_6037 = true;
    }

    /**
     * revokeSource drops every grant under "renrenix_rp:death_stasis". The exit lock therefore
     * uses a separate source name; under the same name it would be revoked by a later exit or by
     * clearPlayerState.
     */
    private static void leaveStasis(class_3222 player, DownedState state) {
        RenrenixSecurity.revokeSource(player, "renrenix_rp:death_stasis");
        player.method_5684(false);
        player.method_5648(false);
        player.method_6016(class_1294.field_5909);
        player.method_6016(class_1294.field_5911);
        player.method_6016(class_1294.field_5907);
        player.method_6016(class_1294.field_38092);
        player.method_6016(class_1294.field_5919);
        // The game mode is restored from the name stored at death.
        restoreGameMode(player, state);
        // Court blocage pour éviter tout glissement résiduel à la sortie de stasis.
        RenrenixSecurity.grantScalar(player, SecurityCapability.FORCED_MOVEMENT,
                "renrenix_rp:death_stasis_exit", player.method_18798().method_1033(), 1_000L);
        player.method_18800(0.0D, 0.0D, 0.0D);
        player.field_6037 = true;
    }

    private static void restoreGameMode(class_3222 player, DownedState state) {
        // An unknown name, including "survival" (the constructor's default for null), falls to the
        // default branch.
        class_1934 mode = switch (state.previousGameMode) {
            case "creative" -> class_1934.field_9220;
            case "adventure" -> class_1934.field_9216;
            case "spectator" -> class_1934.field_9219;
            default -> class_1934.field_9215;
        };
        if (player.field_13974.method_14257() != mode) {
            player.method_7336(mode);
        }
    }

    /**
     * The state is removed first, so isDowned and the tick loop stop treating the player as downed
     * before corpse removal and the stasis exit. staffRespawn only changes the messages, not the
     * mechanics.
     */
    private static void revive(MinecraftServer server, DownedState state, class_3222 downed, class_3222 healer, boolean staffRespawn) {
        DOWNED.remove(state.playerUuid);
        discardCorpse(server, state);
        leaveStasis(downed, state);

        class_3218 level = world(server, state.world);
        if (level != null) {
            class_243 revivedPosition = new class_243(state.x, state.y, state.z);
            RenrenixSecurity.grantPosition(downed, SecurityCapability.TELEPORT,
                    "renrenix_rp:revive", level, revivedPosition, 1.0D, 2_000L);
            // The player returns to the exact death position, facing the stored yaw with pitch 0
            // instead of the forced 90.
            downed.method_14251(level, revivedPosition.field_1352, revivedPosition.field_1351, revivedPosition.field_1350, state.yaw, 0.0F);
        }
        // The value set is half of method_6063's result, but never below 1.
        downed.method_6033(Math.max(1.0F, downed.method_6063() * 0.5F));
        downed.method_7344().method_7580(state.foodLevel);
        downed.method_7344().method_7581(state.saturationLevel);
        RenrenixPackets.sendDeathState(downed, false, 0L, canSelfRevive(downed));
        if (staffRespawn) {
            downed.method_7353(RpText.success("Vous avez été réanimé."), false);
            // A player who revived themselves through selfRevive gets only one message.
            if (healer != downed) {
                healer.method_7353(RpText.success("Réanimation terminée."), false);
            }
        } else {
            downed.method_7353(RpText.success("Vous avez été réanimé."), false);
            healer.method_7353(RpText.success("Réanimation terminée."), false);
        }
        downed.method_37908().method_8396(null, downed.method_24515(), class_3417.field_26980, class_3419.field_15248, 0.55F, 1.35F);
    }

    /**
     * The corpse and stasis are cleared before the life is taken, so both exits are handled
     * whichever branch follows.
     */
    private static void applyRpDeath(MinecraftServer server, class_3222 player, DownedState state) {
        discardCorpse(server, state);
        leaveStasis(player, state);
        RenrenixPackets.sendDeathState(player, false, 0L, canSelfRevive(player));
        int livesLeft = LifeManager.loseLife(player);
        // With lives left the player respawns. Otherwise the profile is reset and the character
        // creation screen is opened.
        if (livesLeft > 0) {
            LifeManager.respawn(player);
            player.method_7353(RpText.readable("Mort confirmée : vous perdez une vie.", class_124.field_1079), false);
            player.method_7353(RpText.info("Vies restantes : " + livesLeft + "/3."), false);
            player.method_37908().method_8396(null, player.method_24515(), class_3417.field_23117.comp_349(), class_3419.field_15248, 0.8F, 0.75F);
        } else {
            player.method_6033(player.method_6063());
            player.method_7353(RpText.readable("Votre histoire s'achève : vos trois vies sont épuisées. Une nouvelle identité doit être inscrite dans les registres d'Renrenix.", class_124.field_1079), false);
            RpDataManager.reset(player);
            RenrenixPackets.openCreation(player);
        }
    }

    private static void discardCorpse(MinecraftServer server, DownedState state) {
        // Only an entity still carrying the "cadavre" role is discarded; a missing corpse is
        // silently ignored.
        class_1297 corpse = corpse(server, state);
        if (corpse != null) {
            corpse.method_31472();
        }
    }

    private static void updateCorpseDisconnected(MinecraftServer server, DownedState state) {
        RenrenixNpcEntity corpse = corpse(server, state);
        if (corpse != null) {
            // The corpse is renamed, so everyone nearby sees it can no longer be revived.
            corpse.method_5665(class_2561.method_43470("Mort - Non réanimable")
                    .method_27692(class_124.field_1079));
            corpse.method_5880(true);
        }
    }

    private static void discardEntity(MinecraftServer server, UUID entityUuid) {
        // Searches every world and stops at the first match.
        for (class_3218 level : server.method_3738()) {
            class_1297 entity = level.method_14190(entityUuid);
            if (entity != null) {
                entity.method_31472();
                return;
            }
        }
    }

    private static RenrenixNpcEntity debugCorpse(MinecraftServer server, UUID entityUuid) {
        for (class_3218 level : server.method_3738()) {
            class_1297 entity = level.method_14190(entityUuid);
            // Returns the entity only if it still has the test role.
            if (entity instanceof RenrenixNpcEntity npc && "cadavre_test".equals(npc.getNpcRole())) {
                return npc;
            }
        }
        return null;
    }

    private static RenrenixNpcEntity corpse(MinecraftServer server, DownedState state) {
        for (class_3218 level : server.method_3738()) {
            class_1297 entity = level.method_14190(state.corpseUuid);
            // Returns the entity only if it still has the real corpse role.
            if (entity instanceof RenrenixNpcEntity npc && "cadavre".equals(npc.getNpcRole())) {
                return npc;
            }
        }
        return null;
    }

    private static class_3218 world(MinecraftServer server, String worldId) {
        try {
            // The id saved as text in handleDeath is parsed back into a world key. Any exception,
            // such as a malformed id, yields null, and callers then skip the teleport.
            class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, new class_2960(worldId));
            return server.method_3847(key);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String formatRemaining(long millis) {
        // For example, 125500 ms gives 125 s, shown as "2m 05s".
        long seconds = Math.max(0L, millis / 1000L);
        return (seconds / 60) + "m " + String.format("%02d", seconds % 60) + "s";
    }

    /**
     * Snapshot taken at death plus three mutable parts: the active revival, the last status time
     * and the disconnected flag. The snapshot fixes position, game mode, deadline and hunger for
     * the whole downed period.
     */
    private static final class DownedState {
        private final UUID playerUuid;
        private final UUID corpseUuid;
        private final String world;
        private final double x;
        private final double y;
        private final double z;
        private final float yaw;
        private final String previousGameMode;
        private final long expiresAtMs;
        private final int foodLevel;
        private final float saturationLevel;
        private RevivalSession revival;
        private long lastStatusAtMs = 0L;
        private boolean disconnected = false;

        private DownedState(UUID playerUuid, UUID corpseUuid, String world, double x, double y, double z, float yaw,
                            String previousGameMode, long expiresAtMs, int foodLevel, float saturationLevel) {
            this.playerUuid = playerUuid;
            this.corpseUuid = corpseUuid;
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            // A null game mode name is stored as "survival", so restoreGameMode never has to
            // switch on null.
            this.previousGameMode = previousGameMode == null ? "survival" : previousGameMode;
            this.expiresAtMs = expiresAtMs;
            this.foodLevel = foodLevel;
            this.saturationLevel = saturationLevel;
        }
    }

    /**
     * One revival attempt. lastPercent starts at -1, so the first tick shows 0%, and startedAtMs
     * alone drives the percentage.
     */
    private static final class RevivalSession {
        private final UUID healerUuid;
        private final class_1268 hand;
        private final long startedAtMs;
        private long lastMessageAtMs = 0L;
        private int lastPercent = -1;

        private RevivalSession(UUID healerUuid, class_1268 hand, long startedAtMs) {
            this.healerUuid = healerUuid;
            this.hand = hand;
            this.startedAtMs = startedAtMs;
        }
    }
}
