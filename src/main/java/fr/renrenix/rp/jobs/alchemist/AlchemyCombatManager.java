/*
 * Runs the alchemist's thrown-vial combat: a thrown preparation lands as a timed ground zone,
 * reacts with nearby zones or heat, and then pulses damage, effects or tonics on what stands in
 * it. Each player's FieldState in STATES holds their zones and in-flight projectile ids for one
 * world. launch registers a projectile, impact checks it through validProjectile before laying or
 * reacting a zone, and projectileFinished forgets it. tick is meant to run for each player on
 * every server tick: it expires, animates and pulses zones, and sweeps the shared CORROSION map
 * once per server tick. The skill entry points act on zones the player aims at, and clear,
 * clearAll and clearRuntime fade visuals, discard projectiles and strip corrosion modifiers.
 */
package fr.renrenix.rp.jobs.alchemist;

import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.entity.AlchemyPreparationEntity;
import fr.renrenix.rp.entity.ModEntities;
import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.items.AlchemyPreparationItem;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.alchemy.AlchemyMastery;
import fr.renrenix.rp.jobs.alchemy.AlchemyPassivePolicy;
import fr.renrenix.rp.jobs.alchemy.AlchemyRecipe;
import fr.renrenix.rp.jobs.combat.JobCombatSupport;
import fr.renrenix.rp.jobs.craft.ArtisanMastery;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.class_1268;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3922;
import net.minecraft.class_5134;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class AlchemyCombatManager {
    /**
     * Per-player field state keyed by player UUID. Each entry is bound to a single world: state()
     * replaces it when the player has changed world, and tick() clears it when the player is no
     * longer available.
     */
    private static final Map<UUID, FieldState> STATES = new HashMap<>();
    /**
     * Keyed by target UUID, so a target carries at most one corrosion mark. A new hit overwrites
     * the owner and expiry of the existing mark. corrode refuses new targets once 1024 are held.
     */
    private static final Map<UUID, Corrosion> CORROSION = new HashMap<>();
    /**
     * A fixed modifier id lets corrode test for an existing modifier before adding one, and lets
     * removeCorrosion remove it by id. A target therefore never stacks several corrosion
     * modifiers, whatever the number of owners.
     */
    private static final UUID CORROSION_MODIFIER = UUID.fromString("7c033414-32c8-4f4f-95d1-6f46b87c971c");
    /**
     * Global throw cooldown key shared by every preparation type. launch pairs it with a per-type
     * key of the form "alchemy-vial-" plus the item id.
     */
    private static final String THROW_COOLDOWN = "alchemy-throw";
    /**
     * Server tick of the last corrosion sweep. MIN_VALUE guarantees that the first tick() call
     * sweeps, and clearRuntime resets it to that value.
     */
    private static int lastCorrosionSweep = Integer.MIN_VALUE;
    private static Function<MinecraftServer, AlchemyCombatSettings> settingsProvider = server -> new AlchemyCombatSettings();

    private AlchemyCombatManager() {
    }

    public static void bindSettings(Function<MinecraftServer, AlchemyCombatSettings> provider) {
        settingsProvider = Objects.requireNonNull(provider);
    }

    /**
     * A null from the provider falls back to defaults, and normalize() runs on every call, so
     * callers always get normalized values. Each call asks the provider again, so hot paths such
     * as validProjectile and pulse re-read settings each time.
     */
    public static AlchemyCombatSettings settings(class_3222 player) {
        AlchemyCombatSettings value = settingsProvider.apply(player.method_5682());
        if (value == null) {
            value = new AlchemyCombatSettings();
        }
        value.normalize();
        return value;
    }

    /**
     * Gate for every public entry point here: the "alchimiste" job must be active for the player
     * and the settings must be enabled.
     */
    private static boolean available(class_3222 player) {
        return JobCombatSupport.active(player, "alchimiste") && settings(player).enabled;
    }

    /**
     * A null recipe needs mastery 1. Otherwise an output stack is built with an empty argument,
     * and the registry id of its item, as a string, decides the required level through
     * AlchemyReactionPolicy.
     */
    public static int requiredRecipeMastery(AlchemyRecipe recipe) {
        if (recipe == null) {
            return 1;
        }
        class_1799 output = recipe.createOutput("");
        return AlchemyReactionPolicy.recipeMastery(class_7923.field_41178.method_10221(output.method_7909()).toString());
    }

    /**
     * Returns an empty string when the player's alchemist mastery is at least the required level,
     * and a French message naming that level otherwise. An empty result therefore means no
     * restriction.
     */
    public static String preparationRestriction(class_3222 player, AlchemyRecipe recipe) {
        int mastery = requiredRecipeMastery(recipe);
        return RpDataManager.get(player).getJobSkillProgress("alchimiste").getMasteryLevel() >= mastery
                ? ""
                : "Maîtrise d'Alchimiste " + mastery + " requise";
    }

    /**
     * If the stored state belongs to another world, clear() fades its zones, discards its tracked
     * projectiles and strips this player's corrosion marks. A fresh state is then created for the
     * current world.
     */
    private static FieldState state(class_3222 player) {
        FieldState previous = STATES.get(player.method_5667());
        if (previous != null && previous.world != player.method_51469()) {
            clear(player.method_5667());
        }
        return STATES.computeIfAbsent(player.method_5667(), id -> new FieldState(player.method_51469()));
    }

    /**
     * Must list exactly the ids that execute's switch handles; an id accepted here but absent from
     * the switch makes execute return false.
     */
    public static boolean handles(String id) {
        return Set.of("antidote", "fiole-de-soin", "bombe-aveuglante", "feu-alchimique",
                "tonique-stimulant", "reaction-en-chaine").contains(id);
    }

    /**
     * Returns false when the player is unavailable or the id is unknown. Otherwise it returns
     * whatever the matching handler reports, which is true only when that handler acted.
     */
    public static boolean execute(class_3222 player, RpProfile profile, RpProfile.JobSkillProgress progress, String id) {
        if (!available(player)) {
            return false;
        }
        boolean handled = switch (id) {
            case "antidote" -> antidote(player);
            case "fiole-de-soin" -> restorative(player, false);
            case "tonique-stimulant" -> restorative(player, true);
            case "feu-alchimique" -> ignite(player);
            case "bombe-aveuglante" -> irritate(player);
            case "reaction-en-chaine" -> chainReaction(player);
            default -> false;
        };
        return handled;
    }

    /**
     * Checks run in this order: availability, mastery for the type, that the held item is this
     * preparation type, cooldowns, and zone capacity. Only then is the projectile built, cooldowns
     * charged and saved, the entity spawned, and one item consumed.
     */
    public static boolean launch(class_3222 player, class_1268 hand, AlchemyPreparationType type) {
        if (!available(player)) {
            return fail(player, "Seul un Alchimiste en état d'agir peut utiliser cette préparation.");
        }
        RpProfile.JobSkillProgress progress = JobCombatSupport.progress(player);
        if (progress.getMasteryLevel() < type.mastery()) {
            return fail(player, "Cette préparation demande la maîtrise " + type.mastery() + ".");
        }
        class_1799 held = player.method_5998(hand);
        if (!(held.method_7909() instanceof AlchemyPreparationItem item) || item.preparationType() != type) {
            return false;
        }
        AlchemyCombatSettings config = settings(player);
        FieldState state = state(player);
        discardInvalidZones(player, state);
        long now = System.currentTimeMillis();
        String key = "alchemy-vial-" + type.itemId();
        // The previous cooldown values are kept so they can be put back if saving or spawning
        // fails.
        long oldGlobal = progress.getCooldowns().getOrDefault(THROW_COOLDOWN, 0L);
        long oldType = progress.getCooldowns().getOrDefault(key, 0L);
        long until = Math.max(oldGlobal, oldType);
        if (until > now) {
            // Remaining time is rounded up to whole seconds with a minimum of 1. For example, 1001
            // ms left gives (1001 + 999) / 1000 = 2 s, and 1 ms gives 1 s.
            return fail(player, "Préparation suivante dans " + Math.max(1L, (until - now + 999L) / 1000L) + " s.");
        }
        // In-flight vials count against the player's limit together with laid zones, so several
        // quick throws cannot exceed it.
        int pending = state.projectiles.size();
        // World-wide load counts the zones and projectiles of every player whose state is in the
        // same world.
        int worldCount = STATES.values().stream()
                .filter(other -> other.world == player.method_51469())
                .mapToInt(other -> other.zones.size() + other.projectiles.size())
                .sum();
        // An unstable vial may still be thrown onto existing zones to catalyse them.
        boolean catalystSlot = type == AlchemyPreparationType.UNSTABLE && !state.zones.isEmpty() && pending == 0;
        // A catalyst throw skips the per-player admission test, but the world maximum still
        // applies. For example, with maximumZonesPerWorld 20 and 20 zones and vials in the world,
        // even an unstable catalyst throw is refused.
        if ((!catalystSlot && !AlchemyReactionPolicy.canAdmit(state.zones.size() + pending, worldCount, config))
                || worldCount >= config.maximumZonesPerWorld) {
            return fail(player, "Vos préparations occupent déjà le terrain. Laissez-les se dissiper.");
        }
        // The projectile takes the player as owner, carries a one-item copy of the held stack,
        // starts 0.15 below eye height, and is aimed along the player's pitch and yaw with a
        // divergence set by mastery.
        AlchemyPreparationEntity projectile = new AlchemyPreparationEntity(ModEntities.ALCHEMY_PREPARATION,
                player.method_37908());
        projectile.method_7432(player);
        projectile.method_16940(held.method_46651(1));
        projectile.method_5814(player.method_23317(), player.method_23320() - 0.15,
                player.method_23321());
        projectile.method_24919(player, player.method_36455(), player.method_36454(), -5.0f, 0.85f,
                AlchemyMastery.dispersion(player));
        // Nothing is charged when the launch position is not loaded.
        if (!player.method_51469().method_22340(class_2338.method_49638(projectile.method_19538()))) {
            return false;
        }
        // Cooldowns are stored as absolute epoch milliseconds in the profile, with lengths
        // adjusted by the player's mastery.
        int globalDelay = AlchemyMastery.globalCooldown(player, config.throwCooldownMillis);
        int typeDelay = AlchemyMastery.typeCooldown(player, config.typeCooldownMillis);
        progress.getCooldowns().put(THROW_COOLDOWN, now + globalDelay);
        progress.getCooldowns().put(key, now + typeDelay);
        // The profile is saved before the entity is spawned. If saving fails, both cooldowns are
        // rolled back and the vial stays in hand.
        if (!RpDataManager.save(player)) {
            restoreCooldown(progress, THROW_COOLDOWN, oldGlobal);
            restoreCooldown(progress, key, oldType);
            return fail(player, "Le registre n'a pas pu être sauvegardé ; la fiole est conservée.");
        }
        // If the world rejects the entity, the cooldowns are rolled back and saved again, and the
        // call returns false without a message.
        if (!player.method_51469().method_8649(projectile)) {
            restoreCooldown(progress, THROW_COOLDOWN, oldGlobal);
            restoreCooldown(progress, key, oldType);
            RpDataManager.save(player);
            return false;
        }
        // The id is tracked only after a successful spawn, because validProjectile requires it to
        // be in this set.
        state.projectiles.add(projectile.method_5667());
        if (!player.method_7337()) {
            held.method_7934(1);
        }
        player.method_31548().method_5431();
        // The item cooldown converts milliseconds to ticks at 50 ms per tick, with a floor of 20
        // ticks. For example, 3000 ms gives 60 ticks, and 500 ms gives 10, which is raised to 20.
        player.method_7357().method_7906(item, Math.max(20, typeDelay / 50));
        JobCombatSupport.sound(player.method_51469(), player.method_19538(),
                class_3417.field_14910, 0.7f, 0.85f);
        return true;
    }

    /**
     * An old value of 0 or less means there was no entry, since launch reads with getOrDefault 0.
     * The key is then removed instead of being stored as 0.
     */
    private static void restoreCooldown(RpProfile.JobSkillProgress progress, String id, long value) {
        if (value <= 0L) {
            progress.getCooldowns().remove(id);
        } else {
            progress.getCooldowns().put(id, value);
        }
    }

    /**
     * A projectile counts only if the owner is still available and has state, the owner, state and
     * projectile share one world, the carried item is a preparation the owner has mastery for, the
     * id was registered by launch, and the projectile lies within throwRange. Squared distances
     * are compared, so no square root is taken.
     */
    public static boolean validProjectile(class_3222 player, AlchemyPreparationEntity projectile) {
        FieldState state = STATES.get(player.method_5667());
        return available(player) && state != null
                && state.world == projectile.method_37908()
                && state.world == player.method_37908()
                && projectile.method_7495().method_7909() instanceof AlchemyPreparationItem item
                && JobCombatSupport.progress(player).getMasteryLevel() >= item.preparationType().mastery()
                && state.projectiles.contains(projectile.method_5667())
                && player.method_5858(projectile) <= settings(player).throwRange
                        * settings(player).throwRange;
    }

    /**
     * Does nothing when the owner has no state, for example after clear().
     */
    public static void projectileFinished(UUID owner, UUID projectile) {
        FieldState state = STATES.get(owner);
        if (state != null) {
            state.projectiles.remove(projectile);
        }
    }

    /**
     * The vial either reacts with the nearest matching zone and stops, or, if no reaction applies,
     * lays a new zone at the floor below the impact point, within the per-player limit.
     */
    public static void impact(class_3222 player, AlchemyPreparationEntity projectile,
            AlchemyPreparationType type, class_243 point) {
        if (!validProjectile(player, projectile)
                || !player.method_51469().method_22340(class_2338.method_49638(point))) {
            return;
        }
        FieldState state = state(player);
        AlchemyCombatSettings config = settings(player);
        // No zone is laid when no loaded solid block lies within reach below the point.
        class_243 ground = floorPoint(state.world, point);
        if (ground == null) {
            return;
        }
        discardInvalidZones(player, state);
        // Neighbours lie within sqrt(2) times the zone radius; with radius 3 the squared limit is
        // 18, about 4.24 blocks. They are sorted nearest first, so the closest zone that reacts
        // decides the outcome.
        List<Zone> neighbors = state.zones.stream()
                .filter(z -> z.center.method_1025(ground)
                        <= config.zoneRadius * config.zoneRadius * 2.0)
                .sorted(Comparator.comparingDouble(z -> z.center.method_1025(ground))).toList();
        JobCombatSupport.sound(state.world, point, class_3417.field_15081, 0.65f, 1.1f);
        boolean catalyseNew = false;
        for (Zone zone : neighbors) {
            // The heat flag is true for a zone already burning, or when an incendiary vial lands
            // next to a heat source.
            AlchemyReactionPolicy.Reaction reaction = AlchemyReactionPolicy.between(type, zone.type,
                    zone.burning || (type == AlchemyPreparationType.INCENDIARY && heated(state.world, ground)));
            // Each zone can be catalysed only once; later catalysis throws pass it by.
            if (reaction == AlchemyReactionPolicy.Reaction.CATALYSIS && !zone.catalysed) {
                // An unstable zone is consumed and catalyses the new zone instead.
                if (zone.type == AlchemyPreparationType.UNSTABLE) {
                    fade(zone);
                    state.zones.remove(zone);
                    catalyseNew = true;
                    break;
                }
                // A catalysed zone ignites if it is incendiary, pulses at once, and lives at most
                // 120 more ticks. The vial is absorbed, so no new zone is laid.
                zone.catalysed = true;
                if (zone.type == AlchemyPreparationType.INCENDIARY) {
                    zone.burning = true;
                }
                zone.nextPulse = state.world.method_8510();
                zone.expires = Math.min(zone.expires, state.world.method_8510() + 120L);
                sound(zone, class_3417.field_14978, 1.3f);
                visual(zone, true);
                return;
            }
            // Steam puts out burning, shortens the zone to at most 80 more ticks, and triggers an
            // immediate pulse. The vial is absorbed as well.
            if (reaction == AlchemyReactionPolicy.Reaction.STEAM) {
                zone.steam = true;
                zone.burning = false;
                zone.expires = Math.min(zone.expires, state.world.method_8510() + 80L);
                zone.nextPulse = state.world.method_8510();
                sound(zone, class_3417.field_15102, 0.85f);
                visual(zone, true);
                return;
            }
        }
        // The per-player cap is tested only after reactions, so a vial that reacts still takes
        // effect when the player is at the cap.
        if (state.zones.size() >= config.maximumZonesPerPlayer) {
            return;
        }
        int seconds = config.zoneSeconds;
        // Zone lifetime in ticks is zoneSeconds times 20, adjusted by the improved-preparation
        // passive.
        int ticks = AlchemyPassivePolicy.effectDuration(
                seconds * 20, JobCombatSupport.passive(player, "preparation-amelioree"));
        Zone zone = new Zone(type, ground, state.world, state.world.method_8510(),
                ticks, config.zoneRadius, JobCombatSupport.progress(player).getMasteryLevel());
        // A zone made by consuming an unstable zone starts catalysed and, as with catalysis of an
        // existing zone, lives at most 120 ticks.
        zone.catalysed = catalyseNew;
        if (catalyseNew) {
            zone.expires = Math.min(zone.expires, state.world.method_8510() + 120L);
        }
        // An incendiary zone starts burning only when it was catalysed or landed near heat. An
        // unlit one gets the alternate sound.
        zone.burning = type == AlchemyPreparationType.INCENDIARY
                && (catalyseNew || heated(state.world, ground));
        state.zones.add(zone);
        visual(zone, true);
        sound(zone, type == AlchemyPreparationType.INCENDIARY && !zone.burning
                ? class_3417.field_14737 : event(type), 1f);
    }

    // Finds the top of the first solid block up to three blocks below the point.
    private static class_243 floorPoint(class_3218 world, class_243 point) {
        // The point is lifted by 0.1 before rounding, so a point sunk slightly into a block's top
        // is rounded to the cell above and that block is still found. Four cells, steps 0 to 3,
        // are scanned. An unloaded cell ends the search with null. The result sits 0.06 above the
        // shape's top; a shape whose top is at 0.5 in block 63 gives y = 63.56.
        class_2338 origin = class_2338.method_49638(point.method_1031(0.0, 0.1, 0.0));
        for (int step = 0; step <= 3; step++) {
            class_2338 block = origin.method_10087(step);
            if (!world.method_22340(block)) {
                return null;
            }
            class_265 shape = world.method_8320(block).method_26220(world, block);
            if (!shape.method_1110()) {
                return new class_243(point.field_1352,
                        block.method_10264() + shape.method_1105(class_2350.class_2351.field_11052) + 0.06,
                        point.field_1350);
            }
        }
        return null;
    }

    /**
     * Scans the 3 by 3 columns around the point at its own level and one level below, 18
     * positions, skipping unloaded ones. By operator precedence, the boolean state property is
     * checked only for the last block type; the other four match on type alone.
     */
    private static boolean heated(class_3218 world, class_243 center) {
        class_2338 at = class_2338.method_49638(center);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = -1; y <= 0; y++) {
                    class_2338 pos = at.method_10069(x, y, z);
                    if (!world.method_22340(pos)) {
                        continue;
                    }
                    class_2680 block = world.method_8320(pos);
                    if (block.method_27852(class_2246.field_10036)
                            || block.method_27852(class_2246.field_22089)
                            || block.method_27852(class_2246.field_10164)
                            || block.method_27852(class_2246.field_10092)
                            || block.method_27852(class_2246.field_17350)
                                    && Boolean.TRUE.equals(block.method_11654(class_3922.field_17352))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void tick(class_3222 player) {
        // The corrosion sweep is keyed to the server tick, so with many players it still runs only
        // once per tick.
        int tick = player.method_5682().method_3780();
        if (tick != lastCorrosionSweep) {
            lastCorrosionSweep = tick;
            cleanupCorrosion();
        }
        FieldState state = STATES.get(player.method_5667());
        if (state == null) {
            return;
        }
        // A player who lost the job or changed world loses all their zones and projectiles.
        if (!available(player) || state.world != player.method_37908()) {
            clear(player.method_5667());
            return;
        }
        long now = state.world.method_8510();
        // The per-world tick guard stops a second call in the same world tick from pulsing zones
        // twice.
        if (state.lastTick == now) {
            return;
        }
        state.lastTick = now;
        // Projectile ids whose entity no longer exists in the world are forgotten, freeing their
        // slot in the limits.
        state.projectiles.removeIf(id -> state.world.method_14190(id) == null);
        Iterator<Zone> iterator = state.zones.iterator();
        while (iterator.hasNext()) {
            Zone zone = iterator.next();
            // Invalid zones, whether expired, unloaded, too far from the owner or above the
            // owner's mastery, are faded before removal.
            if (!validZone(player, zone)) {
                fade(zone);
                iterator.remove();
                continue;
            }
            // Every 10 ticks, an unlit incendiary zone without steam re-checks for nearby heat and
            // may start burning.
            if (zone.type == AlchemyPreparationType.INCENDIARY && !zone.steam && !zone.burning
                    && now % 10L == 0L) {
                zone.burning = heated(state.world, zone.center);
            }
            if (now % 10L == 0L) {
                visual(zone, false);
            }
            if (now % 50L == 0L) {
                ambience(zone);
            }
            // Catalysed zones pulse every 10 ticks and others every 20. Each ordinary pulse gets
            // its own empty map, so only the chain reaction shares a damage tally across zones.
            if (now >= zone.nextPulse) {
                zone.nextPulse = now + (zone.catalysed ? 10 : 20);
                pulse(player, zone, false, new HashMap<>());
            }
        }
    }

    /**
     * Same invalid-zone rule as in tick(), applied before limits are counted so stale zones do not
     * block a new throw or impact.
     */
    private static void discardInvalidZones(class_3222 player, FieldState state) {
        state.zones.removeIf(zone -> {
            if (validZone(player, zone)) {
                return false;
            }
            fade(zone);
            return true;
        });
    }

    /**
     * Zones stay valid only while the owner is in the zone's world, the zone has not expired, its
     * centre is loaded, the owner is within 48 blocks, and the owner's mastery still meets the
     * type's requirement.
     */
    private static boolean validZone(class_3222 owner, Zone zone) {
        return zone.world == owner.method_37908()
                && zone.expires > zone.world.method_8510()
                && zone.world.method_22340(class_2338.method_49638(zone.center))
                && owner.method_5707(zone.center) <= 48.0 * 48.0
                && JobCombatSupport.progress(owner).getMasteryLevel() >= zone.type.mastery();
    }

    /**
     * Returns whether any target was affected. Unstable zones never pulse, and incendiary zones
     * pulse only while burning or steaming. Stimulant zones take the ally path instead of damage.
     */
    private static boolean pulse(class_3222 owner, Zone zone, boolean ultimate,
            Map<UUID, Float> ultimateSpent) {
        if (zone.type == AlchemyPreparationType.UNSTABLE
                || zone.type == AlchemyPreparationType.INCENDIARY
                        && !zone.burning && !zone.steam) {
            return false;
        }
        if (zone.type == AlchemyPreparationType.STIMULANT) {
            return stimulateZone(owner, zone);
        }
        AlchemyCombatSettings config = settings(owner);
        boolean changed = false;
        // The budget is the total damage one target may take from this zone over its life;
        // zone.spent tracks how much each target has already used.
        float budget = AlchemyReactionPolicy.budget(zone.type, zone.mastery,
                zone.catalysed, config);
        for (class_1309 target : JobCombatSupport.targets(owner, zone.center, zone.radius,
                config.maximumTargets)) {
            UUID id = target.method_5667();
            // Caps distinct victims over the zone's life. Targets already hit keep being hit,
            // while new ones are skipped once maximumTargets are recorded.
            if (!zone.spent.containsKey(id) && zone.spent.size() >= config.maximumTargets) {
                continue;
            }
            float spent = zone.spent.getOrDefault(id, 0.0f);
            // The ultimate share is drawn from what remains of this zone's budget, bounded by what
            // the target already took across the chain and by maximumUltimateDamage. An ordinary
            // pulse spreads the budget over the zone's duration in seconds.
            float amount = ultimate
                    ? AlchemyReactionPolicy.ultimateShare(budget - spent,
                            ultimateSpent.getOrDefault(id, 0.0f), config.maximumUltimateDamage)
                    : AlchemyReactionPolicy.pulse(budget, spent,
                            zone.duration / 20, zone.catalysed);
            // Negligible amounts and hits that JobCombatSupport.hit rejects are not recorded, so
            // they consume neither budget nor target slots.
            if (amount <= 0.0001f || !JobCombatSupport.hit(owner, target, amount, false)) {
                continue;
            }
            zone.spent.put(id, spent + amount);
            if (ultimate) {
                ultimateSpent.merge(id, amount, Float::sum);
            }
            changed = true;
            if (zone.steam || zone.irritant) {
                effect(target, class_1294.field_5909, 45, 1);
                effect(target, class_1294.field_5911, 45, 0);
            } else if (zone.type == AlchemyPreparationType.CRYOGENIC) {
                effect(target, class_1294.field_5909, 45, 2);
            } else if (zone.type == AlchemyPreparationType.CORROSIVE) {
                corrode(owner, target);
            }
            // Experience is granted at most once per zone, only from an ordinary pulse, and never
            // for a training dummy.
            if (!ultimate && !zone.experienceAwarded && !TrainingDummyManager.isDummy(target)) {
                zone.experienceAwarded = true;
                JobSkillManager.awardExperience(owner, RpDataManager.get(owner), 2,
                        "alchimie-impact", zone.type.itemId());
            }
        }
        return changed;
    }

    private static void effect(class_1309 target, class_1291 type, int ticks, int amplifier) {
        // The effect is non-ambient with particles and an icon shown.
        target.method_6092(new class_1293(type, ticks, amplifier, false, true, true));
    }

    private static void corrode(class_3222 owner, class_1309 target) {
        class_1324 attribute = target.method_5996(class_5134.field_23724);
        // Nothing happens when the target lacks the attribute, or when 1024 marks are held and
        // this target has none yet.
        if (attribute == null || CORROSION.size() >= 1024 && !CORROSION.containsKey(target.method_5667())) {
            return;
        }
        // The modifier is added only if missing, so repeated hits refresh the mark's timer without
        // stacking the -0.25 value.
        if (attribute.method_6199(CORROSION_MODIFIER) == null) {
            attribute.method_26835(new class_1322(CORROSION_MODIFIER,
                    "Renrenix alchemical corrosion", -0.25,
                    class_1322.class_1323.field_6331));
        }
        // The mark lasts 60 ticks of the target's world time from the latest hit, and it records
        // the latest owner for clear().
        CORROSION.put(target.method_5667(), new Corrosion(owner.method_5667(),
                target, target.method_37908().method_8510() + 60L));
    }

    private static void removeCorrosion(Corrosion mark) {
        class_1324 attribute = mark.target.method_5996(class_5134.field_23724);
        if (attribute != null) {
            attribute.method_6200(CORROSION_MODIFIER);
        }
    }

    private static void cleanupCorrosion() {
        // Marks are removed, along with their modifier, when the target is removed, no longer
        // alive, or past its expiry in its own world time.
        CORROSION.values().removeIf(mark -> {
            if (mark.target.method_31481() || !mark.target.method_5805()
                    || mark.target.method_37908().method_8510() >= mark.until) {
                removeCorrosion(mark);
                return true;
            }
            return false;
        });
    }

    private static boolean stimulateZone(class_3222 owner, Zone zone) {
        boolean changed = false;
        // Allies qualify when inside the zone radius and visible from half a block above the
        // centre.
        for (class_3222 ally : zone.world.method_18766(candidate ->
                JobCombatSupport.allies(owner, candidate)
                        && candidate.method_5707(zone.center) <= zone.radius * zone.radius
                        && JobCombatSupport.visible(owner, zone.center.method_1031(0, 0.5, 0), candidate))) {
            // A zone supports each ally at most once and at most 8 allies over its whole life, so
            // a stimulant zone gives one tonic per ally rather than one per pulse.
            if (zone.supported.size() >= 8 || !zone.supported.add(ally.method_5667())) {
                continue;
            }
            changed |= tonic(owner, ally);
        }
        if (changed && !zone.experienceAwarded) {
            zone.experienceAwarded = true;
            JobSkillManager.awardExperience(owner, RpDataManager.get(owner), 2,
                    "alchimie-impact", zone.type.itemId());
        }
        return changed;
    }

    public static boolean masteryAction(class_3222 player, String id) {
        if (!available(player)) {
            return false;
        }
        // Mastery actions work only on valid zones within 3 blocks of the aimed point.
        List<Zone> zones = aimedZones(player, 3.0);
        if (zones.isEmpty()) {
            return fail(player, "Visez l’une de vos nappes préparées.");
        }
        if ("alchimiste_analyse".equals(id)) {
            // Remaining seconds round up, never below 0. For example, 21 ticks left gives (21 +
            // 19) / 20 = 2 s.
            String details = zones.stream().map(entry -> entry.type.label()
                    + " · " + Math.max(0L, (entry.expires - entry.world.method_8510() + 19L) / 20L) + " s"
                    + (entry.catalysed ? " · catalysée" : "")
                    + (entry.burning ? " · en combustion" : ""))
                    .collect(Collectors.joining(" / "));
            ArtisanMastery.feedback(player, "Analyse : " + details, class_3417.field_14779);
            return true;
        }
        if ("alchimiste_confinement".equals(id)) {
            // Confined zones are faded and dropped at once; nothing is returned to the player.
            FieldState state = state(player);
            for (Zone zone : zones) {
                fade(zone);
                state.zones.remove(zone);
            }
            ArtisanMastery.feedback(player,
                    "Confinement : les nappes visées sont neutralisées, sans récupération de fiole.",
                    class_3417.field_15102);
            return true;
        }
        return false;
    }

    /**
     * Removes three fixed effects from the player. The result is true only if at least one was
     * present, and particles show only then.
     */
    private static boolean antidote(class_3222 player) {
        boolean changed = false;
        for (class_1291 type : List.of(class_1294.field_5899, class_1294.field_5920, class_1294.field_5916)) {
            changed |= player.method_6016(type);
        }
        if (changed) {
            JobCombatSupport.particles(player.method_51469(), class_2398.field_11211,
                    player.method_19538().method_1031(0, 1, 0), 18, 0.4);
        }
        return changed;
    }

    /**
     * Both variants need a prepared stimulant vial somewhere in the inventory; the first matching
     * stack is used. The vial is consumed only when the effect changed something.
     */
    private static boolean restorative(class_3222 player, boolean stimulate) {
        class_1799 vial = class_1799.field_8037;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            class_1799 stack = player.method_31548().method_5438(slot);
            if (stack.method_7909() instanceof AlchemyPreparationItem item
                    && item.preparationType() == AlchemyPreparationType.STIMULANT) {
                vial = stack;
                break;
            }
        }
        if (vial.method_7960()) {
            return fail(player, "Une fiole de Tonique stimulant préparée doit se trouver dans votre sac.");
        }
        boolean changed = false;
        if (stimulate) {
            changed = tonic(player, player);
        } else {
            // Heals up to 8 allies within 4 blocks (16 squared) who are visible from the player's
            // eyes.
            for (class_3222 ally : player.method_51469().method_18766(candidate ->
                    JobCombatSupport.allies(player, candidate)
                            && candidate.method_5858(player) <= 16.0
                            && JobCombatSupport.visible(player, player.method_33571(), candidate)).stream().limit(8).toList()) {
                float before = ally.method_6032();
                // Base healing is 6, or 7.8 with the remedy-efficiency passive (6 × 1.30), then
                // scaled by the support aptitude multiplier.
                float healing = 6.0f * (JobCombatSupport.passive(player, "efficacite-remedes") ? 1.30f : 1.0f);
                ally.method_6025((float) (healing * JobSkillManager.aptitudeSupportMultiplier(player)));
                changed |= ally.method_6032() > before;
            }
        }
        if (!changed) {
            return false;
        }
        if (!player.method_7337()) {
            vial.method_7934(1);
        }
        player.method_31548().method_5431();
        JobCombatSupport.particles(player.method_51469(), stimulate ? class_2398.field_11211 : class_2398.field_11201,
                player.method_19538().method_1031(0, 1, 0), 24, 0.7);
        JobCombatSupport.sound(player.method_51469(), player.method_19538(),
                class_3417.field_20613, 0.8f, 1.1f);
        return true;
    }

    private static boolean tonic(class_3222 owner, class_3222 ally) {
        int duration = AlchemyPassivePolicy.effectDuration(
                settings(owner).stimulantSeconds * 20,
                JobCombatSupport.passive(owner, "preparation-amelioree"));
        if (AlchemyMastery.rank(owner, "apothicaire") > 0) {
            // The apothecary rank adds 15%, rounded up and capped at Integer.MAX_VALUE. For
            // example, 600 ticks becomes 690.
            duration = (int) Math.min(Integer.MAX_VALUE, Math.ceil(duration * 1.15));
        }
        boolean changed = false;
        for (class_1291 effect : List.of(class_1294.field_5904, class_1294.field_5910,
                class_1294.field_5917)) {
            class_1293 current = ally.method_6112(effect);
            // Stronger or still long-lasting effects are left untouched.
            if (current != null && (current.method_5578() > 0 || current.method_5584() > duration / 2)) {
                continue;
            }
            // The tonic counts as applied only if the effect call reports success for at least one
            // of the three effects.
            changed |= ally.method_6092(new class_1293(effect, duration, 0, false, true, true));
        }
        return changed;
    }

    private static List<Zone> aimedZones(class_3222 player, double radius) {
        FieldState state = STATES.get(player.method_5667());
        if (state == null || state.world != player.method_37908()) {
            return List.of();
        }
        // Raycasts up to 24 blocks, not stopping at fluids, and uses the hit location as the aim
        // point, including a miss location when nothing is hit.
        class_239 hit = player.method_5745(24.0, 1.0f, false);
        class_243 aim = hit.method_17784();
        return state.zones.stream()
                .filter(z -> validZone(player, z) && z.center.method_1025(aim) <= radius * radius)
                .sorted(Comparator.comparingDouble(z -> z.center.method_1025(aim))).toList();
    }

    /**
     * Lights every aimed incendiary zone that is neither burning nor steamed and makes each one
     * pulse at once.
     */
    private static boolean ignite(class_3222 player) {
        boolean changed = false;
        for (Zone zone : aimedZones(player, 5.0)) {
            if (zone.type != AlchemyPreparationType.INCENDIARY || zone.burning || zone.steam) {
                continue;
            }
            zone.burning = true;
            zone.nextPulse = zone.world.method_8510();
            visual(zone, true);
            sound(zone, class_3417.field_15013, 0.9f);
            changed = true;
        }
        return changed;
    }

    /**
     * Only the first eligible toxic or cryogenic zone, nearest the aim, becomes irritant; it is
     * then capped to 80 more ticks and pulses at once.
     */
    private static boolean irritate(class_3222 player) {
        for (Zone zone : aimedZones(player, 5.0)) {
            if ((zone.type != AlchemyPreparationType.TOXIC
                    && zone.type != AlchemyPreparationType.CRYOGENIC)
                    || zone.irritant || zone.steam) {
                continue;
            }
            zone.irritant = true;
            zone.expires = Math.min(zone.expires, zone.world.method_8510() + 80L);
            zone.nextPulse = zone.world.method_8510();
            sound(zone, class_3417.field_15102, 1.2f);
            visual(zone, true);
            return true;
        }
        return false;
    }

    /**
     * Takes up to 3 reactive zones nearest the aim and needs at least 2. One shared spent map
     * bounds each target's total ultimate damage across all the zones. Each zone's expiry is set
     * to the current tick, so validZone rejects it and it is faded on the next tick or limit
     * check.
     */
    private static boolean chainReaction(class_3222 player) {
        List<Zone> zones = aimedZones(player, settings(player).ultimateRadius).stream()
                .filter(z -> AlchemyReactionPolicy.reactive(z.type)).limit(3).toList();
        if (zones.size() < 2) {
            return fail(player, "Préparez au moins deux nappes, puis visez leur terrain commun.");
        }
        Map<UUID, Float> spent = new HashMap<>();
        for (Zone zone : zones) {
            if (zone.type == AlchemyPreparationType.INCENDIARY && !zone.steam) {
                zone.burning = true;
            }
            pulse(player, zone, true, spent);
            visual(zone, true);
            sound(zone, class_3417.field_15152, 0.7f);
            zone.expires = zone.world.method_8510();
        }
        return true;
    }

    private static void visual(Zone zone, boolean burst) {
        long now = zone.world.method_8510();
        // Sends the zone's age and its remaining life clamped to 0 to 16 ticks, along with its
        // state flags.
        AlchemyVisualPackets.send(zone.world, zone.id, zone.type, zone.center, zone.radius,
                now - zone.started, (int) Math.min(16L, Math.max(0L, zone.expires - now)),
                zone.burning, zone.steam, zone.irritant, zone.catalysed, burst);
    }

    private static void fade(Zone zone) {
        // Sends the same zone id with zero age, zero remaining ticks and every flag off.
        AlchemyVisualPackets.send(zone.world, zone.id, zone.type, zone.center, zone.radius,
                0L, 0, false, false, false, false, false);
    }

    private static void ambience(Zone zone) {
        class_3414 ambient;
        if (zone.steam || zone.irritant) {
            ambient = class_3417.field_15102;
        } else {
            ambient = switch (zone.type) {
                case INCENDIARY -> zone.burning ? class_3417.field_14993 : class_3417.field_15065;
                case CRYOGENIC -> class_3417.field_27852;
                case CORROSIVE -> class_3417.field_19198;
                case TOXIC -> class_3417.field_14978;
                case STIMULANT -> class_3417.field_26980;
                case UNSTABLE -> class_3417.field_23115;
            };
        }
        // Burning or steaming zones play louder, and cryogenic and unstable zones use lower and
        // higher pitches respectively.
        JobCombatSupport.sound(zone.world, zone.center, ambient,
                zone.burning || zone.steam ? 0.62f : 0.38f,
                zone.type == AlchemyPreparationType.CRYOGENIC ? 0.72f
                        : zone.type == AlchemyPreparationType.UNSTABLE ? 1.4f : 0.95f);
    }

    private static class_3414 event(AlchemyPreparationType type) {
        return switch (type) {
            case INCENDIARY -> class_3417.field_15013;
            case CRYOGENIC -> class_3417.field_15081;
            case CORROSIVE -> class_3417.field_19198;
            case TOXIC -> class_3417.field_14978;
            case STIMULANT -> class_3417.field_26980;
            case UNSTABLE -> class_3417.field_23116;
        };
    }

    private static void sound(Zone zone, class_3414 event, float pitch) {
        JobCombatSupport.sound(zone.world, zone.center, event, 0.7f, pitch);
    }

    private static boolean fail(class_3222 player, String message) {
        // Always returns false, so callers can return the call directly after showing the error
        // message.
        player.method_7353(RpText.error(message), true);
        return false;
    }

    /**
     * Also strips corrosion marks placed by this owner even when the owner has no field state.
     * Tracked projectiles still in the world are discarded.
     */
    public static void clear(UUID owner) {
        FieldState state = STATES.remove(owner);
        if (state != null) {
            for (Zone zone : state.zones) {
                fade(zone);
            }
        }
        if (state != null) {
            for (UUID id : state.projectiles) {
                class_1297 entity = state.world.method_14190(id);
                if (entity != null) {
                    entity.method_31472();
                }
            }
        }
        CORROSION.values().removeIf(mark -> {
            if (!mark.owner.equals(owner)) {
                return false;
            }
            removeCorrosion(mark);
            return true;
        });
    }

    public static void clearAll() {
        // Iterates over a copy of the keys because clear() removes entries from STATES.
        for (UUID owner : List.copyOf(STATES.keySet())) {
            clear(owner);
        }
    }

    public static void clearRuntime() {
        clearAll();
        // Removes the modifiers of marks whose owners had no field state, which clearAll does not
        // reach, then resets the sweep marker.
        for (Corrosion mark : CORROSION.values()) {
            removeCorrosion(mark);
        }
        CORROSION.clear();
        lastCorrosionSweep = Integer.MIN_VALUE;
    }

    public static String debug(class_3222 player) {
        FieldState state = STATES.get(player.method_5667());
        AlchemyCombatSettings config = settings(player);
        return "Alchimie : " + (state == null ? 0 : state.zones.size()) + "/"
                + config.maximumZonesPerPlayer + " nappes, "
                + (state == null ? 0 : state.projectiles.size()) + " fioles en vol ; rayon "
                + config.zoneRadius + " m ; durée " + config.zoneSeconds + " s ; portée "
                + config.throwRange + " m ; lancer " + config.throwCooldownMillis + " ms / type "
                + config.typeCooldownMillis + " ms";
    }

    /**
     * Holds one player's zones in placement order and the ids of their projectiles still in
     * flight, for a single world.
     */
    private static final class FieldState {
        final class_3218 world;
        final List<Zone> zones = new ArrayList<>();
        final Set<UUID> projectiles = new HashSet<>();
        /**
         * World tick of the last processed tick(), used to skip repeated calls within one world
         * tick.
         */
        long lastTick = Long.MIN_VALUE;

        FieldState(class_3218 world) {
            this.world = world;
        }
    }

    /**
     * One ground zone. Its identity comes from a random id used in visual packets. Its timing is
     * measured in ticks of its world.
     */
    private static final class Zone {
        final UUID id = UUID.randomUUID();
        final AlchemyPreparationType type;
        final class_243 center;
        final class_3218 world;
        final int duration;
        final int mastery;
        final double radius;
        final long started;
        /**
         * Damage each target has taken from this zone. Its size also counts distinct victims
         * against maximumTargets.
         */
        final Map<UUID, Float> spent = new HashMap<>();
        /**
         * Allies already given a tonic by this stimulant zone, capped at 8.
         */
        final Set<UUID> supported = new HashSet<>();
        /**
         * Absolute world tick at which the zone stops being valid. Reactions and skills only ever
         * lower it.
         */
        long expires;
        long nextPulse;
        boolean burning;
        boolean catalysed;
        boolean steam;
        boolean irritant;
        boolean experienceAwarded;

        Zone(AlchemyPreparationType type, class_243 center, class_3218 world,
                long now, int duration, double radius, int mastery) {
            this.type = type;
            this.center = center;
            this.world = world;
            this.duration = duration;
            this.radius = radius;
            this.mastery = mastery;
            this.started = now;
            this.expires = now + duration;
            this.nextPulse = now;
        }
    }

    /**
     * corrode refreshes a mark on each hit. clear() uses owner to strip a player's marks, and
     * cleanupCorrosion compares until with the target's world time.
     */
    private record Corrosion(UUID owner, class_1309 target, long until) {
    }
}
