/*
 * Keeps per-player technique state and per-arrow Flight records in two static maps keyed by UUID.
 * execute starts Assise, an ANCHOR attribute modifier that lasts 100 ticks, or Cadence, which sets
 * a token, a time window and three charges. dodged opens a recovery window, and capture decides at
 * launch whether an arrow gets a Flight. projectileTick applies piercing and speed once,
 * successfulHit pays Concentration once, and elementalCadenceRank and recoil read the same Flight.
 * tick must run for each player to purge Flights, keep or remove the anchor and drop idle State.
 */
package fr.renrenix.rp.jobs.archer;

import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.items.RoleEquipmentRules;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.combat.JobCombatSupport;
import fr.renrenix.rp.jobs.tree.MasteryTrees;
import fr.renrenix.rp.utils.RpText;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1665;
import net.minecraft.class_1676;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_2398;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_5134;

/** État serveur des techniques de maîtrise de l’archer et des flèches qu’elles modifient. */
public final class ArcherMasteryCombat {
    /**
     * Fixed UUID of the Assise modifier; execute, tick and removeAnchor all address the modifier
     * through it.
     */
    private static final UUID ANCHOR = UUID.fromString("1fa8f5c8-0cf5-454c-ad20-7a746e413c4a");
    /**
     * Created lazily by execute, dodged and capture; removed by tick once idle, or by clear.
     */
    private static final Map<UUID, State> PLAYERS = new HashMap<>();
    /**
     * Keyed by projectile UUID; capture records nothing once 8192 entries are held, and tick
     * purges entries past expires.
     */
    private static final Map<UUID, Flight> FLIGHTS = new HashMap<>();
    /**
     * Shared by all players and pre-incremented, so any issued token is at least 1, while 0 is
     * what tick writes when cadence is unequipped.
     */
    private static long generation;
    /**
     * Starts at -1 so the first tick call always purges; later calls in the same server tick skip
     * the purge.
     */
    private static long lastPrune = -1L;

    private ArcherMasteryCombat() {}

    /**
     * Without an archer mastery tree, rank returns 0 and every technique stays off.
     */
    public static boolean enabled() { return MasteryTrees.forJob("archer").isPresent(); }

    public static int rank(class_3222 player, String id) {
        return enabled() ? JobSkillManager.skillRank(player, id) : 0;
    }

    /**
     * The rank check also makes this false whenever enabled() is false.
     */
    public static boolean activeEquipped(class_3222 player, String id) {
        return JobCombatSupport.active(player, "archer") && rank(player, id) > 0
                && RpDataManager.get(player).getJobSkillProgress("archer").getEquippedActiveSkills()
                .contains(id);
    }

    public static boolean handles(String id) {
        return id.equals("cadence-maitrisee") || id.equals("assise-du-tireur");
    }

    /** Interrompt la tension en cours pour laisser choisir une autre munition. */
    public static boolean reprepareAtQuiver(class_3222 player) {
        // Needs the archer job, method_6115 true, field_7512 equal to field_7498, an item from
        // method_6030 that the quiver supports, and reglage-de-tension at rank 2 or more.
        if (!JobCombatSupport.active(player, "archer") || !player.method_6115()
                || player.field_7512 != player.field_7498
                || !ArcherQuiverInventory.supported(player.method_6030())
                || !ArcherMasteryPolicy.canReprepareAtQuiver(rank(player, "reglage-de-tension"))) {
            return false;
        }
        player.method_6021();
        player.method_7353(RpText.info("Pointe rangée. Choisissez votre prochaine munition."), true);
        JobCombatSupport.sound(player.method_51469(), player.method_19538(), class_3417.field_14581, 0.3F, 1.25F);
        return true;
    }

    public static boolean execute(class_3222 player, JobSkillManager.SkillDefinition definition) {
        if (!enabled() || !activeEquipped(player, definition.id())) return false;
        class_1799 weapon = ArcherQuiverInventory.heldWeapon(player);
        if (!ArcherQuiverInventory.supported(weapon)
                || RoleEquipmentRules.isForbidden(player, weapon, RoleEquipmentRules.UseContext.USE_ITEM)) return false;
        // The gates above checked rank > 0 through activeEquipped, so rank is positive from here
        // on.
        long now = now(player);
        State state = PLAYERS.computeIfAbsent(player.method_5667(), ignored -> new State(player));
        int rank = rank(player, definition.id());
        if (definition.id().equals("assise-du-tireur")) {
            // Assise only starts on the ground with a value under 0.01, the same bound that
            // anchored keeps checking afterwards as horizontalSpeedSquared.
            if (!player.method_24828() || player.method_18798().method_37268() >= 0.01D) return false;
            class_1324 attribute = player.method_5996(class_5134.field_23718);
            if (attribute == null) return false;
            // 100 ticks matches the 5 s shown to the player. anchored compares anchorWeapon by
            // reference, so switching to another stack ends the anchor.
            state.anchorUntil = now + 100L;
            state.anchorWeapon = weapon;
            // method_6200(ANCHOR) runs before the new ANCHOR modifier is added, the same order
            // tick uses. Rank 1 gives 0.5, and higher ranks give 0.75.
            attribute.method_6200(ANCHOR);
            attribute.method_26835(new class_1322(ANCHOR, "renrenix.archer.assise",
                    ArcherMasteryPolicy.anchorResistance(rank), class_1322.class_1323.field_6328));
            feedback(player, "Assise : 5 s, gardez votre position.", class_3417.field_14581);
            return true;
        }
        if (definition.id().equals("cadence-maitrisee")) {
            // Each cast gets a fresh token, so ArcherCadenceUse objects from an earlier cast fail
            // belongsTo. The window is 100 ticks at rank 1 and 140 at rank 3.
            state.cadenceToken = ++generation;
            state.cadenceUntil = now + ArcherMasteryPolicy.cadenceTicks(rank);
            state.cadenceRank = rank;
            // capture spends one charge per new shot while the window is open; lastCadenceUse is
            // reset so no shot from before this cast counts.
            state.remainingCadence = 3;
            state.lastCadenceUse = null;
            feedback(player, "Cadence : alternez vos pointes. Trois impacts peuvent rendre de la Concentration.",
                    class_3417.field_14860);
            return true;
        }
        return false;
    }

    public static void dodged(class_3222 player) {
        int rank = rank(player, "reprise-apres-esquive");
        if (rank <= 0) return;
        State state = PLAYERS.computeIfAbsent(player.method_5667(), ignored -> new State(player));
        // Rank 1 gives 40 ticks and rank 2 or more gives 60, plus 20 with doctrine-nomade; for
        // example, rank 2 with nomade at tick 1000 sets 1080.
        state.recoveryUntil = now(player) + ArcherMasteryPolicy.recoveryTicks(rank)
                + (rank(player, "doctrine-nomade") > 0 ? 20 : 0);
        feedback(player, "Reprise prête : enchaînez avec une vraie flèche.", class_3417.field_15011);
    }

    public static void capture(class_1676 projectile, class_3222 player) {
        // Only class_1665 projectiles are tracked.
        if (!enabled() || !(projectile instanceof class_1665)
                || FLIGHTS.size() >= 8192) return;
        class_1799 bow = ArcherQuiverInventory.heldWeapon(player);
        if (!ArcherQuiverInventory.supported(bow)) return;
        long now = now(player);
        State state = PLAYERS.computeIfAbsent(player.method_5667(), ignored -> new State(player));
        // Read before it is overwritten, so that a second projectile of the same tick can be told
        // apart from a new use.
        long previousUse = state.lastLaunch;
        // Plusieurs projectiles lancés dans le même tick comptent comme un seul tir.
        boolean newUse = previousUse != now;
        state.lastLaunch = now;
        // Only the first shot of a new use inside the window spends recovery. recoveryUntil > 0
        // excludes the cleared state, and setting it to 0 makes the window single-use.
        boolean consumeRecovery = newUse && state.recoveryUntil >= now && state.recoveryUntil > 0L
                && rank(player, "reprise-apres-esquive") > 0;
        if (consumeRecovery) state.recoveryUntil = 0L;
        boolean cadenceOpen = state.cadenceUntil >= now && activeEquipped(player, "cadence-maitrisee");
        // With the window open, a new use takes one charge: 3 becomes 2 at a new tick, while a
        // second projectile in the same tick leaves the count unchanged.
        int remaining = ArcherMasteryPolicy.remainingCadenceShots(state.remainingCadence, previousUse, now,
                cadenceOpen);
        // A new use that spent a charge gets an ArcherCadenceUse with the current token, and one
        // that spent none clears it. Same-tick projectiles share the stored object, so a multishot
        // counts as one cadence shot.
        if (newUse) state.lastCadenceUse = remaining < state.remainingCadence ? new ArcherCadenceUse(
                state.cadenceToken) : null;
        // The use is attached only while the window is open and its token matches the current
        // cast.
        ArcherCadenceUse cadenceUse = cadenceOpen && state.lastCadenceUse != null
                && state.lastCadenceUse.belongsTo(state.cadenceToken) ? state.lastCadenceUse : null;
        state.remainingCadence = remaining;
        // Bonus piercing comes from arbaletrier-pose only when the held item is a class_1764 and
        // the value is under 0.01 at launch.
        int piercing = bow.method_7909() instanceof class_1764 && player.method_18798().method_37268() < 0.01D
                ? rank(player, "arbaletrier-pose") : 0;
        double recoveryVelocity = consumeRecovery
                ? ArcherMasteryPolicy.recoveryVelocity(rank(player, "reprise-apres-esquive")) : 1.0D;
        boolean nomad = consumeRecovery && rank(player, "doctrine-nomade") > 0;
        // Arrows with no bonus get no Flight, so the lookups below return early for them, or
        // return the normal value.
        if (piercing > 0 || consumeRecovery || cadenceUse != null) {
            FLIGHTS.put(projectile.method_5667(), new Flight(player, now, cadenceUse, piercing, recoveryVelocity, nomad));
        }
    }

    public static void projectileTick(class_1665 arrow) {
        if (arrow.method_37908().field_9236) return;
        Flight flight = FLIGHTS.get(arrow.method_5667());
        if (flight == null || flight.applied) return;
        // A Flight whose owner is no longer a player, or no longer an active archer, or is past
        // expires is dropped.
        if (!(arrow.method_24921() instanceof class_3222 player)
                || !JobCombatSupport.active(player, "archer") || now(player) > flight.expires) {
            FLIGHTS.remove(arrow.method_5667()); return;
        }
        // Marked first, so the changes apply once per arrow. Piercing uses the lower of the launch
        // rank and the current rank: native 1 with rank 3 gives 3.
        flight.applied = true;
        arrow.method_7451((byte) ArcherMasteryPolicy.crossbowPiercing(
                Math.min(flight.piercing, rank(player, "arbaletrier-pose")), arrow.method_7447(), true, true));
        // Velocity is multiplied once and capped by the current rank's value: 1.20 captured with
        // the rank now at 1 gives 1.10.
        if (rank(player, "reprise-apres-esquive") > 0 && flight.velocity > 1.0D) {
            arrow.method_18799(arrow.method_18798().method_1021(
                    Math.min(flight.velocity, ArcherMasteryPolicy.recoveryVelocity(
                            rank(player, "reprise-apres-esquive")))));
            JobCombatSupport.particles(player.method_51469(), class_2398.field_11205,
                    arrow.method_19538(), 3, 0.06D);
        }
    }

    public static void successfulHit(class_3222 player, class_1309 target,
                                     class_1665 arrow, boolean hostileImpact) {
        Flight flight = FLIGHTS.get(arrow.method_5667());
        // Pays only for an existing, unrewarded Flight fired by this player, a hostile impact, and
        // a target that TrainingDummyManager does not flag.
        if (flight == null || flight.rewarded || !flight.owner.equals(player.method_5667()) || !hostileImpact
                || TrainingDummyManager.isDummy(target)) return;
        State state = PLAYERS.get(player.method_5667());
        long now = now(player);
        // claim receives the current token, now and cadenceUntil; its result decides whether the
        // cadence Concentration is paid.
        boolean cadenceRestored = state != null && flight.cadence != null && activeEquipped(player, "cadence-maitrisee")
                && flight.cadence.claim(true, hostileImpact, false, state.cadenceToken, now, state.cadenceUntil);
        boolean nomad = flight.nomad && rank(player, "doctrine-nomade") > 0 && now <= flight.expires
                && !TrainingDummyManager.isDummy(target);
        // Set whether or not anything is paid, so an arrow that hits several targets rewards at
        // most once.
        flight.rewarded = true;
        // Cadence pays 3 plus the lower of the cast rank and the current rank, and nomade adds 6;
        // rank 2 with nomade gives 11. state is non-null whenever cadenceRestored is true.
        int restore = (cadenceRestored ? ArcherMasteryPolicy.cadenceRecovery(
                Math.min(state.cadenceRank, rank(player, "cadence-maitrisee"))) : 0) + (nomad ? 6 : 0);
        if (restore > 0) {
            RpProfile.JobSkillProgress progress = RpDataManager.get(player).getJobSkillProgress("archer");
            int maximum = JobSkillManager.resourceMaximum(player, "archer", progress);
            // The gain is clamped to the room left below the maximum: with 95 of 100 and 11 owed,
            // 5 is added; a resource above the maximum gains 0.
            int gained = Math.min(restore, Math.max(0, maximum - progress.getResource()));
            progress.setResource(progress.getResource() + gained);
            if (gained > 0) feedback(player, "Concentration : +" + gained + ".", class_3417.field_15224);
        }
    }

    /**
     * True only when doctrine-tireur is learned and anchored still holds.
     */
    public static boolean disciplined(class_3222 player) {
        State state = PLAYERS.get(player.method_5667());
        return state != null && rank(player, "doctrine-tireur") > 0
                && anchored(player, state, now(player));
    }

    /**
     * Returns 0 unless the arrow's Flight belongs to this player's current cadence cast inside its
     * window; otherwise returns the lower of the cast rank and the current rank.
     */
    public static int elementalCadenceRank(class_3222 player, class_1665 arrow) {
        Flight flight = FLIGHTS.get(arrow.method_5667());
        State state = PLAYERS.get(player.method_5667());
        if (flight == null || state == null || flight.cadence == null
                || !flight.owner.equals(player.method_5667())
                || !flight.cadence.belongsTo(state.cadenceToken)
                || now(player) > state.cadenceUntil
                || !activeEquipped(player, "cadence-maitrisee")) return 0;
        return Math.min(state.cadenceRank, rank(player, "cadence-maitrisee"));
    }

    /**
     * Returns 0 recoil for a live nomad Flight whose shooter still meets every check; any failed
     * check returns normal unchanged.
     */
    public static double recoil(class_1676 projectile, double normal) {
        Flight flight = FLIGHTS.get(projectile.method_5667());
        return flight != null && flight.nomad && projectile.method_24921() instanceof class_3222 player
                && flight.owner.equals(player.method_5667()) && JobCombatSupport.active(player, "archer")
                && rank(player, "doctrine-nomade") > 0 && rank(player, "reprise-apres-esquive") > 0
                && now(player) <= flight.expires ? 0.0D : normal;
    }

    /** Purge les vols expirés une fois par tick, entretient l’Assise et oublie l’état devenu inutile. */
    public static void tick(class_3222 player) {
        // Players share one server tick, so the purge runs only for the first player ticked at
        // each tick value.
        long now = tickTime(player);
        if (lastPrune != now) { lastPrune = now; FLIGHTS.entrySet().removeIf(entry -> entry.getValue().expires < now); }
        State state = PLAYERS.get(player.method_5667()); if (state == null) return;
        // Leaving the archer job drops the state, the anchor modifier and every Flight of this
        // player.
        if (!JobCombatSupport.active(player, "archer")) { clear(player.method_5667()); return; }
        // Unequipping cadence zeroes its window, charges and token.
        if (!activeEquipped(player, "cadence-maitrisee")) { state.cadenceUntil = 0L; state.remainingCadence = 0;
            state.cadenceToken = 0L; state.lastCadenceUse = null; }
        // Any broken condition (time, ground, speed, weapon or equip) ends Assise at once and
        // removes the modifier.
        if (!anchored(player, state, now)) { state.anchorUntil = 0L; removeAnchor(player); }
        else { class_1324 attribute = player.method_5996(class_5134.field_23718);
            double amount = ArcherMasteryPolicy.anchorResistance(rank(player, "assise-du-tireur"));
            class_1322 modifier = attribute == null ? null : attribute.method_6199(ANCHOR);
            // The modifier is rebuilt only when it is missing or its amount differs from the
            // current rank's value, as after a change from rank 1 to rank 2 (0.5 to 0.75).
            if (attribute != null && (modifier == null || modifier.method_6186() != amount)) {
                attribute.method_6200(ANCHOR); attribute.method_26835(new class_1322(ANCHOR,
                        "renrenix.archer.assise", amount, class_1322.class_1323.field_6328));
            }
        }
        // State is dropped once nothing is pending and the last launch is over 200 ticks old, the
        // same span as a Flight's life.
        if (state.anchorUntil == 0L && state.recoveryUntil < now && state.cadenceUntil < now
                && state.lastLaunch + 200L < now) {
            PLAYERS.remove(player.method_5667());
        }
    }

    private static boolean anchored(class_3222 player, State state, long now) {
        // The weapon test is by reference: the held stack must be the very object stored at cast.
        return activeEquipped(player, "assise-du-tireur") && ArcherMasteryPolicy.anchored(now,
                state.anchorUntil, rank(player, "assise-du-tireur"), player.method_24828(),
                player.method_18798().method_37268(),
                ArcherQuiverInventory.supported(ArcherQuiverInventory.heldWeapon(player))
                        && state.anchorWeapon == ArcherQuiverInventory.heldWeapon(player));
    }

    private static long tickTime(class_3222 player) {
        // Read as unsigned, so a negative int becomes a large positive long instead of going below
        // earlier deadlines.
        return Integer.toUnsignedLong(player.method_5682().method_3780());
    }

    private static long now(class_3222 player) { return tickTime(player); }

    private static void removeAnchor(class_3222 player) {
        class_1324 attribute = player.method_5996(class_5134.field_23718);
        if (attribute != null) attribute.method_6200(ANCHOR);
    }

    public static void clear(UUID owner) {
        // The anchor is removed through the stored player, so only a UUID is needed.
        State state = PLAYERS.remove(owner); if (state != null) removeAnchor(state.player);
        FLIGHTS.entrySet().removeIf(entry -> entry.getValue().owner.equals(owner));
    }

    /**
     * Removes every anchor before both maps are emptied.
     */
    public static void clear() { PLAYERS.values().forEach(state -> removeAnchor(state.player));
        PLAYERS.clear(); FLIGHTS.clear(); }

    private static void feedback(class_3222 player, String text, class_3414 sound) {
        player.method_7353(RpText.info(text), true); JobCombatSupport.sound(player.method_51469(),
                player.method_19538(), sound, 0.4F, 1.15F); JobCombatSupport.particles(player.method_51469(),
                class_2398.field_11205, player.method_19538().method_1031(0.0D, 1.0D, 0.0D), 4, 0.12D);
    }

    private static final class State {
        /**
         * Deadlines use 0 for inactive. lastLaunch starts at -1 so the first capture counts as a
         * new use even at tick 0.
         */
        final class_3222 player; long anchorUntil; long recoveryUntil;
        long cadenceUntil; long cadenceToken; long lastLaunch = -1L;
        int remainingCadence; int cadenceRank;
        class_1799 anchorWeapon = class_1799.field_8037; ArcherCadenceUse lastCadenceUse;

        State(class_3222 player) { this.player = player; }
    }

    private static final class Flight {
        final UUID owner; final long expires; final ArcherCadenceUse cadence;
        final int piercing; final double velocity; final boolean nomad;
        /**
         * applied guards the one-time changes in projectileTick, and rewarded guards the single
         * payout in successfulHit.
         */
        boolean applied; boolean rewarded;

        Flight(class_3222 owner, long now, ArcherCadenceUse cadence, int piercing, double velocity,
               boolean nomad) {
            // Flights live 200 ticks from launch; the purge and every expiry check read this
            // value.
            this.owner = owner.method_5667(); expires = now + 200L; this.cadence = cadence; this.piercing = piercing;
            this.velocity = velocity; this.nomad = nomad;
        }
    }
}
