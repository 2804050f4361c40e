/*
 * Runs the server side of spell casting: cast() resolves a scaled SpellDefinition, checks the
 * caster, and dispatches on the behavior string either to an immediate effect or to a Session
 * stored in SESSIONS under the cast id. tick(MinecraftServer) then advances every Session: zones
 * pulse every PULSE_TICKS, while ultimates, ether anomalies, rifts and the horizon chain run their
 * own schedules. Projectile sessions wait for projectileImpact, and any session whose time, caster
 * or anchor chunk is no longer valid is torn down through cancelProjectile. Cross-cast state is
 * held in static maps keyed by dimension and entity UUID: wet timers, pending burns, rift
 * captures, tracked protections and per-world cast traces. Deferred work reports progress through
 * MagicManager.completeDeferredEffect. Each damaging or healing step is bracketed by
 * RenrenixMagicDamageContext begin, limits and endAndTakeOutcome, so outcome and feedback are
 * gathered per pulse.
 */
package fr.renrenix.rp.magic;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.FactionManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.StaffManager;
import fr.renrenix.rp.entity.RenrenixNpcEntity;
import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.items.MagicWandItem;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.paladin.PaladinMastery;
import fr.renrenix.rp.magic.visual.MagicProjectileEntity;
import fr.renrenix.rp.magic.visual.MagicVisuals;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1282;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1496;
import net.minecraft.class_1510;
import net.minecraft.class_1528;
import net.minecraft.class_1542;
import net.minecraft.class_1588;
import net.minecraft.class_1675;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3959;
import net.minecraft.class_3966;
import net.minecraft.class_3988;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

public final class MagicRuntime {
    /**
     * Active deferred casts keyed by cast id. A LinkedHashMap keeps insertion order, so ticking,
     * barrier checks, dispel and extinction visit sessions oldest first. The presence of an entry
     * is exactly what hasDeferredCast reports. Removal through cancelProjectile or
     * projectileImpact ends the cast.
     */
    private static final Map<UUID, Session> SESSIONS = new LinkedHashMap<>();
    /**
     * Expiry tick of the wet status per dimension and entity. isWet compares it with the current
     * tick. While it is in the future, burns are neither scheduled nor kept, and frost gains one
     * amplifier level. tick() drops entries whose expiry has passed.
     */
    private static final Map<StatusKey, Long> WET = new HashMap<>();
    /**
     * Interval between generic zone pulses and between burn hits. It is also the unit for ultimate
     * waves (elapsed ticks / 20) and for the end windows of point-zero pulling and memory replay,
     * which are measured in multiples of it.
     */
    private static final int PULSE_TICKS = 20;
    /**
     * Pending damage over time, one entry per dimension and target. A new burn on the same key
     * replaces the old one and restarts its two hits. scheduleBurn refuses new keys once 256 are
     * held.
     */
    private static final Map<StatusKey, Burn> BURNS = new LinkedHashMap<>();
    // Creature captured by a temporal rift -> cast that owns the capture.
    private static final Map<StatusKey, UUID> RIFT_CAPTURES = new HashMap<>();
    /**
     * Per-world recorder of cast and movement traces, filled by remember() and read by
     * ether_memoire_du_monde. Because it is a WeakHashMap, a world object nothing else refers to
     * can be collected without an explicit removal.
     */
    private static final Map<class_3218, MagicWorldMemory> WORLD_MEMORY = new WeakHashMap<>();
    /**
     * Per target, the protective effects that status() granted when the target did not already
     * have them. Each is stamped with its amplifier and expiry tick so that
     * weakenTrackedProtection only strips an effect that still matches what was granted here.
     */
    private static final Map<StatusKey, Map<class_1291, ProtectionStamp>> MAGIC_PROTECTIONS = new HashMap<>();
    /**
     * Re-entrancy guard for onSuccessfulDamage. While it is true, nested calls return early, so a
     * retaliation strike that raises another damage event cannot start a second round of
     * retaliation. effects() also reads it to skip self-buff statuses during retaliation.
     */
    private static boolean retaliating;

    private MagicRuntime() {
    }

    /**
     * Returns true only when the chosen behavior changed something in the world. Rejections come
     * first and do no world work: a missing definition, an invalid caster, a restricted spell
     * without ether access, or an active extinction field. Only after these does the cast compute
     * its aim point and dispatch.
     */
    public static boolean cast(MagicCastContext context) {
        SpellDefinition definition = effectiveDefinition(context);
        // && binds tighter than ||, so this reads as restricted() && !hasEtherAccess(...).
        // Unrestricted spells never consult ether access.
        if (definition == null || !validCaster(context) || definition.restricted() && !MagicManager.hasEtherAccess(context.caster())) {
            return false;
        }
        // An ether_extinction_magique field that has touched the caster and still holds them
        // blocks every cast here; see magicSuppressed.
        if (magicSuppressed(context.caster())) {
            return false;
        }
        MagicCombatPolicy.Settings rules = MagicRules.get(context.world().method_8503());
        // Range-0 spells act at the caster's feet. Every other spell acts at the point
        // visualTargetPoint gives for the spell's range, and that point is shared by zones,
        // bursts, pulls and dispel.
        class_243 point = definition.range() == 0 ? context.caster().method_19538() : context.visualTargetPoint(definition.range());
        // Some behaviors branch on the definition. SHIELD with both damage and radius becomes an
        // aura zone, otherwise a plain buff. RIFT opens a temporal rift only when skyRift accepts
        // the id, otherwise a zone. An unknown behavior yields false and the cast fails.
        boolean ok = switch (definition.behavior()) {
            case "LIGHT", "PHASE" -> support(context, definition);
            case "SHIELD" -> definition.damage() > 0.0F && definition.radius() > 0.0
                    ? aura(context, definition, rules) : support(context, definition);
            case "DASH", "BLINK" -> move(context, definition);
            case "PROJECTILE" -> projectile(context, definition, rules);
            case "RAY" -> ray(context, definition);
            case "WALL", "ZONE" -> zone(context, definition, point, rules);
            case "RIFT" -> MagicUltimatePolicy.skyRift(definition.id())
                    ? temporalRift(context, definition, point, rules) : zone(context, definition, point, rules);
            // Healing longer than 20 ticks becomes a pulsing zone centered on supportPoint. For
            // example, durationTicks 60 creates a session, while 20 or less heals supportTargets
            // once with a single pulse.
            case "HEAL" -> definition.durationTicks() > 20
                    ? zone(context, definition, supportPoint(context), rules)
                    : heal(context, definition, supportTargets(context, definition, supportPoint(context)), null, 1);
            case "CLEANSE" -> cleanse(context, definition);
            case "DETECT" -> detect(context, definition);
            case "DISPEL" -> dispel(context, definition, point);
            case "MARK" -> mark(context, definition);
            // CONE and PUSH search around the caster's feet, using range as the radius and the
            // cone filter in targets(). BURST, ECHO and short PULL search around the aim point
            // with a radius of at least 1.
            case "CONE", "PUSH" -> strike(context, definition,
                    targets(context, context.caster().method_19538(), definition.range(), true),
                    context.caster().method_19538(), null, 1);
            case "BURST", "ECHO" -> strike(context, definition,
                    targets(context, point, Math.max(1.0, definition.radius()), false), point, null, 1);
            case "PULL" -> definition.durationTicks() > 20 ? zone(context, definition, point, rules)
                    : strike(context, definition, targets(context, point, Math.max(1.0, definition.radius()), false), point, null, 1);
            // LIFT with zero range and zero radius lifts the caster alone, for durationTicks as
            // clamped by the rules. Otherwise it strikes targets, and strike() applies the lift to
            // each of them.
            case "LIFT" -> definition.range() == 0 && definition.radius() == 0
                    ? lift(context, context.caster(), MagicCombatPolicy.durationTicks(definition, rules))
                    : strike(context, definition, targets(context, point, Math.max(1.0, definition.radius()), false), point, null, 1);
            default -> false;
        };
        // Every successful cast records a trace from the caster's eye to the aim point.
        // ether_memoire_du_monde can later replay these traces as damaging beams.
        if (ok) {
            remember(context, context.caster().method_33571(), point, false);
        }
        // The generic impact visual is skipped when the cast left a session behind (projectiles,
        // zones and rifts draw their own), for sacre_soin_mineur (heal() draws its own beam), and
        // for buff and movement behaviors.
        if (ok && !hasDeferredCast(context.castId()) && !"sacre_soin_mineur".equals(definition.id())
                && !Set.of("LIGHT", "SHIELD", "PHASE").contains(definition.behavior())
                && !"DASH".equals(definition.behavior()) && !"BLINK".equals(definition.behavior())) {
            // frappe_de_foudre draws a vertical beam from 12 blocks above the point down to it,
            // with lightning audio. Other spells draw a beam from the eye for PUSH and CONE, or a
            // burst at the point, with a size of at least 0.5.
            if ("frappe_de_foudre".equals(definition.id())) {
                MagicVisuals.emit(context, "beam", point.method_1031(0.0, 12.0, 0.0), point, 0.65, 10);
                MagicEffectAudio.lightning(context, point, false);
            } else {
                String shape = "PUSH".equals(definition.behavior()) || "CONE".equals(definition.behavior())
                        ? "beam" : "burst";
                MagicVisuals.emit(context, shape, "beam".equals(shape) ? context.caster().method_33571() : point,
                        point, Math.max(0.5, definition.radius()), 20);
                MagicVisuals.playSound(context, point, "impact");
            }
        }
        return ok;
    }

    /**
     * Builds the definition actually used for this cast. The radius is clamped to the server's
     * maximumRadius. Damage is passed through PaladinSacredMagic.scaledDamage, multiplied by wand
     * affinity and capped at 40. The original object is returned when range, radius and damage all
     * match. Otherwise the copy takes mana cost, cooldown and range from context.spell() instead
     * of the definition.
     */
    private static SpellDefinition effectiveDefinition(MagicCastContext context) {
        SpellDefinition d = context.spell().definition();
        if (d == null) {
            return null;
        }
        // Example: a definition radius of 8 with maximumRadius 6 gives 6, and the mismatch forces
        // the copy below.
        double radius = Math.min(d.radius(), MagicRules.get(context.world().method_8503()).maximumRadius);
        class_1799 wand = MagicManager.heldWand(context.caster());
        // Affinity is a flat 1.0 when paladin sacred magic is active or no wand is held
        // (method_7960 on the stack). Otherwise MagicMastery.power weighs the spell school against
        // the wand's element. For example, a scaled damage of 10 with affinity 1.2 becomes 12.0,
        // well under the 40 cap.
        double affinity = PaladinSacredMagic.active(context.caster()) || wand.method_7960() ? 1.0 : MagicMastery.power(context.caster(), d.school(), MagicWandItem.getElement(wand));
        float damage = Math.min(40f, (float) (PaladinSacredMagic.scaledDamage(context.caster(), d) * affinity));
        // Floats are compared with == here. Any difference produced by the scaling, however small,
        // creates a new SpellDefinition rather than reusing d.
        return d.range() == context.spell().range() && d.radius() == radius && damage == d.damage() ? d
                : new SpellDefinition(d.id(), d.name(), d.school(), d.rank(), d.behavior(), context.spell().manaCost(),
                context.spell().cooldownTicks(), d.castTimeTicks(), context.spell().range(), damage, radius,
                d.projectileSpeed(), d.durationTicks(), d.effects(), d.visual(), d.sound(), d.animation(),
                d.rpDescription(), d.gameplayDescription());
    }

    /**
     * True from the moment a projectile, zone or rift session is stored until impact, cancel,
     * expiry, dispel or failure removes it.
     */
    public static boolean hasDeferredCast(UUID castId) {
        return SESSIONS.containsKey(castId);
    }

    /**
     * Requires a living target from the context that hostileAllowed accepts. The strike is
     * centered on that target, and the beam is drawn only when the strike reported a change.
     */
    private static boolean ray(MagicCastContext context, SpellDefinition definition) {
        class_1309 target = context.targetLivingEntity();
        if (target == null || !hostileAllowed(context, target)) {
            return false;
        }
        boolean changed = strike(context, definition, List.of(target), target.method_19538(), null, 1);
        if (changed) {
            MagicVisuals.emit(context, "beam", context.caster().method_33571(), target.method_33571(), 0.18, 8);
        }
        return changed;
    }

    /**
     * For a live non-projectile session, returns the duration fixed when it was created, so later
     * rule changes do not alter what callers see. Projectiles, finished casts and immediate casts
     * fall back to gameplayDurationTicks under the current rules. A spell without a definition
     * yields 0.
     */
    public static int effectiveGameplayDurationTicks(MagicCastContext context) {
        SpellDefinition definition = effectiveDefinition(context);
        if (definition == null) {
            return 0;
        }
        Session session = SESSIONS.get(context.castId());
        return session != null && !session.projectile ? session.duration
                : MagicCombatPolicy.gameplayDurationTicks(definition, MagicRules.get(context.world().method_8503()));
    }

    /**
     * Launches the visual projectile and registers a projectile session. The impact is resolved
     * later by projectileImpact, or by expiry in tick(). canAdd runs first, so per-player and
     * per-world session limits apply to projectiles as well.
     */
    private static boolean projectile(MagicCastContext context, SpellDefinition definition, MagicCombatPolicy.Settings rules) {
        if (!canAdd(context, rules)) {
            return false;
        }
        // The spawn point is 0.3 blocks ahead of the eye along the look vector. The velocity is
        // the normalized look vector scaled to projectileSpeed blocks per tick.
        class_243 origin = context.caster().method_33571().method_1019(context.caster().method_5828(1f).method_1021(0.3));
        class_243 velocity = context.caster().method_5828(1f).method_1029().method_1021(definition.projectileSpeed());
        if (!MagicVisuals.projectile(context, origin, velocity)) {
            return false;
        }
        // Lifetime is the flight time plus 10 ticks, clamped to 20..200. For example, range 30 at
        // speed 1.5 gives ceil(20) + 10 = 30 ticks; range 5 at speed 2 gives 13, raised to 20.
        int duration = Math.min(200, Math.max(20, (int) Math.ceil(definition.range() / definition.projectileSpeed()) + 10));
        SESSIONS.put(context.castId(), new Session(context, definition, origin, null, tick(context.world()), duration, true));
        return true;
    }

    /**
     * Creates a stationary session that tick() pulses. The center chunk must be loaded and canAdd
     * must have room. The radius is clamped to 0.75..maximumRadius, and WALL spells additionally
     * get a wall box. Nothing is stored if the visual cannot be emitted, so no session pulses
     * without a visual.
     */
    private static boolean zone(MagicCastContext context, SpellDefinition definition, class_243 center,
            MagicCombatPolicy.Settings rules) {
        if (!canAdd(context, rules) || !loaded(context.world(), center)) {
            return false;
        }
        int duration = MagicCombatPolicy.zoneDurationTicks(definition.durationTicks(), rules);
        // For ultimates, MagicUltimatePolicy.active is asked whether age duration - 1, the final
        // tick, falls inside the ultimate's active window. When it does not, the cast is refused
        // with an error text to the caster.
        if (MagicUltimatePolicy.ultimate(definition.id()) && !MagicUltimatePolicy.active(definition.id(), duration - 1, duration)) {
            context.caster().method_7353(RpText.error("La durée autorisée ne permet pas la formation de cet ultime."), true);
            return false;
        }
        // Example: a definition radius of 0.5 becomes 0.75, and a radius of 10 with maximumRadius
        // 6 becomes 6.
        double radius = Math.max(0.75, Math.min(definition.radius(), rules.maximumRadius));
        class_238 wall = null;
        // Solid barriers must stand on terrain. A ray from 0.25 above to 6 below the aim point
        // must hit a block, or the cast fails with an error text; on a hit, the center snaps to
        // the hit point. The wall box is then built from that center, the caster's look vector and
        // the radius.
        if ("WALL".equals(definition.behavior())) {
            if (MagicBarrierPolicy.solid(definition.id())) {
                class_239 support = context.world().method_17742(new class_3959(center.method_1031(0.0, 0.25, 0.0),
                        center.method_1031(0.0, -6.0, 0.0), class_3959.class_3960.field_17558, class_3959.class_242.field_1348,
                        context.caster()));
                if (support.method_17783() == class_239.class_240.field_1333) {
                    context.caster().method_7353(RpText.error("Barrière : visez un sol à proximité pour ancrer le mur."), true);
                    return false;
                }
                center = support.method_17784();
            }
            class_243 look = context.caster().method_5828(1.0f);
            wall = MagicBarrierPolicy.wall(center, look, radius);
        }
        // Visual shape priority: wall, then the ultimate's own shape, then ice_storm for
        // blizzard_royaume, then fissure for restricted spells, then the plain zone.
        String shape = wall != null ? "wall" : MagicUltimatePolicy.ultimate(definition.id()) ? MagicUltimatePolicy.shape(definition.id())
                : "blizzard_royaume".equals(definition.id()) ? "ice_storm" : definition.restricted() ? "fissure" : "zone";
        if (!MagicVisuals.emit(context, shape, center, center, radius, duration)) {
            return false;
        }
        Session session = new Session(context, definition, center, wall, tick(context.world()), duration, false);
        // ether_memoire_du_monde takes a snapshot of nearby traces at cast time. A trace is kept
        // only when both endpoints are loaded and its end is visible from 0.5 above the center.
        // replayMemory walks only this fixed list, so traces recorded after the cast are never
        // replayed.
        if ("ether_memoire_du_monde".equals(definition.id())) {
            session.memories = memory(context.world()).nearby(tick(context.world()), center, radius).stream()
                    .filter(trace -> loaded(context.world(), trace.from()) && loaded(context.world(), trace.to())
                            && MagicCastContext.hasClearLineOfSight(context.caster(), context.world(),
                            session.center.method_1031(0.0, 0.5, 0.0), trace.to(), session.center.method_1031(0.0, 0.5, 0.0).method_1022(trace.to())))
                    .toList();
        }
        SESSIONS.put(context.castId(), session);
        // Ether anomaly ultimates start their audio at age 0 here; tick() continues it with the
        // real age each tick.
        if (EtherAnomalyPolicy.IDS.contains(definition.id())) {
            MagicEffectAudio.etherUltimate(context, center, 0);
        }
        return true;
    }

    /**
     * Opens a rift whose pull point sits 32 blocks above the ground point. The cast is refused
     * with an error text unless that sky point is at least 2 below method_31600, the block above
     * the ground passes method_8311, and method_8621 accepts the sky position.
     */
    private static boolean temporalRift(MagicCastContext context, SpellDefinition definition, class_243 ground,
            MagicCombatPolicy.Settings rules) {
        if (!canAdd(context, rules) || !loaded(context.world(), ground)) {
            return false;
        }
        class_243 sky = ground.method_1031(0.0, 32.0, 0.0);
        if (sky.field_1351 >= context.world().method_31600() - 2
                || !context.world().method_8311(class_2338.method_49638(ground.method_1031(0.0, 1.0, 0.0)))
                || !context.world().method_8621().method_11952(class_2338.method_49638(sky))) {
            context.caster().method_7353(RpText.error("Faille temporelle : visez un emplacement à ciel ouvert."), true);
            return false;
        }
        int duration = MagicCombatPolicy.zoneDurationTicks(definition.durationTicks(), rules);
        // TemporalRiftPolicy.hasActiveWindow decides whether the clamped duration leaves any time
        // for the rift to act; when it does not, nothing is created.
        if (!TemporalRiftPolicy.hasActiveWindow(duration)) {
            context.caster().method_7353(RpText.error("Faille temporelle : la durée autorisée ne permet pas son ouverture."), true);
            return false;
        }
        // ether_faille_realite uses the reality_rift visual and other rift spells the temporal
        // one, drawn from the sky point to the ground at size 24. The session is centered on the
        // ground point, and tick() routes it by id.
        if (!MagicVisuals.emit(context,
                "ether_faille_realite".equals(definition.id()) ? "reality_rift" : "temporal_rift",
                sky, ground, 24.0, duration)) {
            return false;
        }
        SESSIONS.put(context.castId(), new Session(context, definition, ground, null, tick(context.world()), duration, false));
        return true;
    }

    /**
     * Shared eligibility test for every displacement and capture effect: rift pulls, reality
     * strikes, anomaly targeting, repositioning and point-zero pulling. Only class_1308 mobs that
     * barrierThreat counts and hostileAllowed admits pass. Training dummies, several entity
     * states, class_1528, class_1510, class_3988, class_1321 with method_6181 and class_1496 with
     * method_6727 are all excluded.
     */
    private static boolean riftCreatureAllowed(MagicCastContext context, class_1309 target) {
        return target instanceof class_1308 mob && barrierThreat(context, mob) && hostileAllowed(context, target)
                && !target.method_5655() && !target.method_16914() && !TrainingDummyManager.isDummy(target)
                && !target.method_5765() && !target.method_5782()
                && !(mob instanceof class_1528) && !(mob instanceof class_1510)
                && !(mob instanceof class_3988)
                && !(mob instanceof class_1321 tame && tame.method_6181())
                && !(mob instanceof class_1496 horse && horse.method_6727());
    }

    /**
     * phase is the elapsed fraction of the duration. For example, duration 200 with 50 ticks left
     * gives 1 - 50/200 = 0.75. While TemporalRiftPolicy.pulling holds, the rift admits creatures
     * every 4 ticks and then pulls or absorbs every admitted one each tick. The policy decides
     * timing and speed; this method decides who qualifies.
     */
    private static void tickTemporalRift(Session session, long now) {
        MagicCastContext context = session.context;
        double phase = 1.0 - (double) (session.expires - now) / session.duration;
        // Admission is capped at min(16, maximumTargets) creatures. The cap counts absorbed
        // creatures too, because they stay in firstTouched, so a slot is never reused.
        if (TemporalRiftPolicy.pulling(phase, session.duration)) {
            class_243 sky = session.center.method_1031(0.0, 32.0, 0.0);
            int limit = Math.min(16, MagicRules.get(context.world().method_8503()).maximumTargets);
            // Candidates must be unadmitted, eligible, inside the radius, not captured by any
            // rift, and visible from both 0.3 above the center and the sky point. They are sorted
            // nearest first and trimmed to the slots left.
            if (now % 4 == 0 && session.firstTouched.size() < limit) {
                double radius = Math.min(session.definition.radius(), MagicRules.get(context.world().method_8503()).maximumRadius);
                for (class_1309 target : context.world().method_8390(class_1308.class,
                        new class_238(session.center, session.center).method_1014(radius),
                        creature -> !session.firstTouched.containsKey(creature.method_5667()) && riftCreatureAllowed(context, creature)
                                && MagicCombatPolicy.distanceToBody(session.center, creature.method_5829()) <= radius
                                && !RIFT_CAPTURES.containsKey(statusKey(context, creature))
                                && lineOfSight(context, session.center.method_1031(0.0, 0.3, 0.0), creature)
                                && lineOfSight(context, sky, creature))
                        .stream().sorted(Comparator.comparingDouble(creature -> creature.method_5707(session.center)))
                        .limit(limit - session.firstTouched.size())
                        .toList()) {
                    // The stream was already limited to the free slots. The count and the
                    // eligibility are re-checked per creature before it claims a capture.
                    if (session.firstTouched.size() >= limit) {
                        break;
                    }
                    if (riftCreatureAllowed(context, target) && lineOfSight(context, sky, target)) {
                        StatusKey key = statusKey(context, target);
                        // putIfAbsent returns the previous owner. A creature is admitted when no
                        // rift owned it or this cast already did, so two rifts never pull the same
                        // creature. cancelProjectile releases every capture that the ending cast
                        // owned.
                        UUID owner = RIFT_CAPTURES.putIfAbsent(key, context.castId());
                        if (owner == null || owner.equals(context.castId())) {
                            session.firstTouched.putIfAbsent(target.method_5667(), now);
                        }
                    }
                }
            }
            // Admitted creatures that were absorbed, are gone, have become ineligible, sit in
            // unloaded chunks or have lost sight of the sky are skipped for this tick but stay
            // admitted.
            for (Map.Entry<UUID, Long> entry : session.firstTouched.entrySet()) {
                if (session.absorbed.contains(entry.getKey())
                        || !(context.world().method_14190(entry.getKey()) instanceof class_1309 target)
                        || !riftCreatureAllowed(context, target) || !loaded(context.world(), target.method_19538())
                        || !lineOfSight(context, sky, target)) {
                    continue;
                }
                // Ticks since this creature was admitted, clamped to the int range for the policy
                // calls.
                int controlledTicks = (int) Math.min(Integer.MAX_VALUE, now - entry.getValue());
                class_243 body = target.method_19538().method_1031(0.0, target.method_17682() * 0.5, 0.0);
                // The body point is at half height. Creatures more than 32 + radius + 2 blocks
                // from the sky point are left alone this tick.
                if (body.method_1022(sky) > 32.0 + session.definition.radius() + 2.0) {
                    continue;
                }
                // When the policy calls for absorption, method_5768 is applied. The creature
                // counts as absorbed, with a burst, a sound and a successful progress report, only
                // when method_5805 is false afterwards.
                if (TemporalRiftPolicy.absorb(phase, body.method_1022(sky), controlledTicks, session.duration)) {
                    target.method_5768();
                    if (!target.method_5805()) {
                        session.absorbed.add(target.method_5667());
                        MagicVisuals.emit(context, "burst", sky, sky, 1.1, 12);
                        MagicVisuals.playSound(context, sky, "impact");
                        MagicManager.completeDeferredEffect(context.castId(), true);
                    }
                    continue;
                }
                class_243 desired = TemporalRiftPolicy.velocity(body, sky, controlledTicks, phase, session.duration);
                // The new motion blends 25% of the current velocity with 75% of the desired pull.
                // For example, a still creature with a desired (0, 1.2, 0) gets (0, 0.9, 0); its
                // squared length 0.81 exceeds 0.64, so it is rescaled to length 0.8.
                class_243 velocity = target.method_18798().method_1021(0.25).method_1019(desired.method_1021(0.75));
                // Cap the pull speed at 0.8 blocks per tick.
                if (velocity.method_1027() > 0.6400000000000001) {
                    velocity = velocity.method_1029().method_1021(0.8);
                }
                // Each velocity change in this class is followed by field_6037 = true. The rift
                // pull also resets field_6017 on the creature.
                target.method_18799(velocity);
                target.field_6017 = 0.0f;
                target.field_6037 = true;
            }
        }
    }

    /**
     * A damaging shield becomes a zone session anchored at the caster's position at cast time. The
     * support effects are applied without attached visuals, and a follow effect keeps the visual
     * on the caster. tick() never pulses SHIELD sessions, so their damage comes only from
     * onSuccessfulDamage retaliation.
     */
    private static boolean aura(MagicCastContext context, SpellDefinition definition, MagicCombatPolicy.Settings rules) {
        if (!zone(context, definition, context.caster().method_19538(), rules)) {
            return false;
        }
        support(context, definition, false);
        MagicVisuals.followEffect(context.world(), context.caster().method_5667(), context.castId(), context.caster());
        return true;
    }

    /**
     * Hook for each damage event. A class_3222 victim is reported to MagicManager as a hit caster
     * first. Then every live SHIELD session owned by the victim answers the attacker, if it stands
     * within the shield radius, passes hostileAllowed and is visible from the victim's eye. The
     * answer is a strike centered on the victim.
     */
    public static void onSuccessfulDamage(class_1309 victim, class_1282 source) {
        if (victim instanceof class_3222 player) {
            MagicManager.onCasterHit(player);
        }
        // Retaliation is skipped on client-side worlds (field_9236), during a nested call, and
        // when the damage source has no class_1309 attacker.
        if (retaliating || victim.method_37908().field_9236 || !(source.method_5529() instanceof class_1309 attacker)) {
            return;
        }
        retaliating = true;
        try {
            // A snapshot, because a failing retaliation calls failCast, which removes sessions
            // from SESSIONS while the loop is running.
            for (Session session : new ArrayList<>(SESSIONS.values())) {
                if ("SHIELD".equals(session.definition.behavior())
                        && session.context.caster() == victim && validCaster(session.context)
                        && tick(session.context.world()) < session.expires
                        && victim.method_5858(attacker) <= session.definition.radius() * session.definition.radius()
                        && hostileAllowed(session.context, attacker)
                        && lineOfSight(session.context, victim.method_33571(), attacker)) {
                    // Each retaliation opens its own damage context. endAndTakeOutcome runs in
                    // finally, so begin and end stay paired even when the strike throws and
                    // failCast cancels the cast.
                    RenrenixMagicDamageContext.begin(session.context.caster());
                    boolean changed = false;
                    RenrenixMagicDamageContext.CastOutcome outcome;
                    try {
                        changed = strike(session.context, session.definition, List.of(attacker), victim.method_19538(), session, 1);
                    } catch (RuntimeException failure) {
                        failCast(session.context, "retaliation", failure);
                    } finally {
                        outcome = RenrenixMagicDamageContext.endAndTakeOutcome();
                    }
                    if (changed) {
                        MagicVisuals.emit(session.context, "burst", attacker.method_19538(), attacker.method_19538(), 0.8, 16);
                        MagicVisuals.playSound(session.context, attacker.method_19538(), "impact");
                        if (outcome.progressionAllowed()) {
                            MagicManager.completeDeferredEffect(session.context.castId(), true);
                        }
                    }
                }
            }
        } finally {
            retaliating = false;
        }
    }

    /**
     * Counts every session, projectiles included, for this caster and for this world. For example,
     * with maximumZonesPerPlayer 3 and three live sessions, a fourth cast is refused.
     */
    private static boolean canAdd(MagicCastContext context, MagicCombatPolicy.Settings rules) {
        long own = SESSIONS.values().stream().filter(s -> s.context.caster().method_5667().equals(context.caster().method_5667())).count();
        long world = SESSIONS.values().stream().filter(s -> s.context.world() == context.world()).count();
        return own < rules.maximumZonesPerPlayer && world < rules.maximumZonesPerWorld;
    }

    /**
     * Removing the session first means an impact for a cast id is handled at most once. A missing
     * or mismatched session reports an unsuccessful completion and does nothing else: the session
     * is not a projectile, the caster or world differs, the caster is invalid, the spell id
     * differs, or the impact point is unloaded.
     */
    public static void projectileImpact(class_3222 caster, class_3218 world, SpellDefinition definition, class_243 position,
            class_1309 hit, UUID castId) {
        Session session = SESSIONS.remove(castId);
        if (session == null || !session.projectile || session.context.caster() != caster || session.context.world() != world
                || !validCaster(session.context) || !session.definition.id().equals(definition.id()) || !loaded(world, position)) {
            MagicManager.completeDeferredEffect(castId, false);
            return;
        }
        // The stored definition replaces the argument, so the damage and radius scaled at cast
        // time are used, not the caller's copy.
        definition = session.definition;
        remember(session.context, session.center, position, false);
        // With a radius, every hostile entity around the impact is hit. Without one, only the
        // directly hit entity is hit, and only if it may be harmed and is visible from the impact
        // point; otherwise the list is empty.
        List<class_1309> affected = definition.radius() > 0.0
                ? targets(session.context, position, definition.radius(), false)
                : hit != null && hostileAllowed(session.context, hit) && lineOfSight(session.context, position, hit) ? List.of(hit) : List.of();
        RenrenixMagicDamageContext.begin(caster);
        boolean productive = false;
        RenrenixMagicDamageContext.CastOutcome outcome;
        try {
            productive = "chaine_foudroyante".equals(definition.id())
                    ? chainLightning(session, hit, position)
                    : strike(session.context, definition, affected, position, session, 1);
        } catch (RuntimeException failure) {
            failCast(session.context, "impact", failure);
        } finally {
            outcome = RenrenixMagicDamageContext.endAndTakeOutcome();
        }
        // Progress counts only when the strike changed something and the damage context allows
        // progression. Feedback is sent whichever way it went.
        MagicManager.completeDeferredEffect(castId, productive && outcome.progressionAllowed());
        if (outcome.feedback() != null) {
            outcome.feedback().send();
        }
    }

    /**
     * The common teardown for every session type, not only projectiles. It removes the session,
     * releases rift captures owned by the cast, stops the visual and drops the cast's burns. It
     * always reports an unsuccessful completion, even when no session existed for the id.
     */
    public static void cancelProjectile(UUID castId) {
        Session session = SESSIONS.remove(castId);
        RIFT_CAPTURES.entrySet().removeIf(entry -> entry.getValue().equals(castId));
        if (session != null) {
            MagicVisuals.stopEffect(session.context.world(), session.context.caster().method_5667(), castId);
        }
        if (session != null) {
            BURNS.entrySet().removeIf(e -> e.getValue().context.castId().equals(castId));
        }
        MagicManager.completeDeferredEffect(castId, false);
    }

    /**
     * Finds the nearest wall, solid or not, that crosses the segment from..to. Only live walls
     * whose caster may be hostile to the shooting caster count. Progress is reported for that
     * wall's cast, and the crossing point is returned, or null when no wall intersects.
     */
    public static class_243 projectileBarrierImpact(class_3222 caster, class_3218 world, class_243 from, class_243 to) {
        Session nearest = null;
        class_243 result = null;
        double distance = Double.MAX_VALUE;
        for (Session session : SESSIONS.values()) {
            if (session.wall == null || session.context.world() != world || !validCaster(session.context)
                    || tick(world) >= session.expires || !hostileAllowed(session.context, caster)) {
                continue;
            }
            Optional<class_243> intersection = MagicBarrierPolicy.intersection(session.wall, from, to);
            // Squared distances are compared, which preserves the ordering without square roots.
            if (intersection.isPresent() && from.method_1025(intersection.get()) < distance) {
                nearest = session;
                result = intersection.get();
                distance = from.method_1025(result);
            }
        }
        if (nearest != null) {
            MagicManager.completeDeferredEffect(nearest.context.castId(), true);
        }
        return result;
    }

    /**
     * Shares the progress side effect of projectileBarrierImpact, so each blocking check credits
     * the wall that stopped the shot.
     */
    public static boolean blocksProjectile(class_3222 caster, class_3218 world, class_243 from, class_243 to) {
        return projectileBarrierImpact(caster, world, from, to) != null;
    }

    /**
     * Adds the box of every active solid barrier that a class_1308 mob's swept movement touches
     * and that counts the mob as a threat. The caller's list is copied only when a box is added;
     * otherwise the same list is returned untouched. Zero, non-finite or field_5960 movement
     * returns the original.
     */
    public static List<class_265> barrierCollisionShapes(class_1297 entity, class_243 movement, List<class_265> original) {
        if (SESSIONS.isEmpty() || !(entity instanceof class_1308 mob) || !(entity.method_37908() instanceof class_3218 world)
                || entity.field_5960 || movement.method_1027() == 0.0 || !MagicBarrierPolicy.finite(movement)) {
            return original;
        }
        // The swept box is the current box stretched by the movement and grown by 1e-7
        // horizontally and by method_49476 vertically (never negative), so step-up movement meets
        // the wall as well.
        class_238 swept = mob.method_5829().method_18804(movement).method_1009(1.0E-7, Math.max(0.0f, mob.method_49476()), 1.0E-7);
        List<class_265> collisions = null;
        for (Session session : SESSIONS.values()) {
            if (activeSolidBarrier(session, world) && swept.method_994(session.wall)
                    && barrierThreat(session.context, mob)) {
                if (collisions == null) {
                    collisions = new ArrayList<>(original);
                }
                collisions.add(class_259.method_1078(session.wall));
            }
        }
        return collisions != null ? collisions : original;
    }

    /**
     * Credits each active solid barrier that actually cut a mob's movement. Movement is treated as
     * uncut when the requested and resolved vectors differ by a squared length of at most 1e-12.
     */
    public static void recordBarrierCollision(class_1297 entity, class_243 requested, class_243 resolved) {
        if (SESSIONS.isEmpty() || !(entity instanceof class_1308 mob)
                || !(entity.method_37908() instanceof class_3218 world) || entity.field_5960
                || requested.method_1025(resolved) <= 1.0E-12) {
            return;
        }
        for (Session session : SESSIONS.values()) {
            if (activeSolidBarrier(session, world) && barrierThreat(session.context, mob)
                    && MagicBarrierPolicy.blockedContact(mob.method_5829(), requested, resolved, session.wall)) {
                MagicManager.completeDeferredEffect(session.context.castId(), true);
            }
        }
    }

    /**
     * A wall counts as solid and active only while its box exists, its id is solid under
     * MagicBarrierPolicy, it is in the same world and unexpired, its caster is valid and its
     * center chunk is loaded.
     */
    private static boolean activeSolidBarrier(Session session, class_3218 world) {
        return session.wall != null && MagicBarrierPolicy.solid(session.definition.id()) && session.context.world() == world
                && tick(world) < session.expires && validCaster(session.context) && loaded(world, session.center);
    }

    /**
     * Gathers whether the mob is protected: not hostile-allowed, method_5765 or method_5782, a
     * tamed class_1321, or a class_1496 with method_6727. It also gathers whether the mob's
     * current target (method_5968) is a class_3222 allied to the caster.
     * MagicBarrierPolicy.blocksCreature weighs these with class_1588 membership and method_5722
     * against the caster.
     */
    private static boolean barrierThreat(MagicCastContext context, class_1308 mob) {
        boolean protectedCreature = !hostileAllowed(context, mob) || mob.method_5765() || mob.method_5782()
                || mob instanceof class_1321 tame && tame.method_6181()
                || mob instanceof class_1496 horse && horse.method_6727();
        boolean threatening = mob.method_5968() instanceof class_3222 target && allies(context.caster(), target);
        return MagicBarrierPolicy.blocksCreature(mob instanceof class_1588, threatening, protectedCreature,
                mob.method_5722(context.caster()));
    }

    /**
     * Stops a class_1676 projectile at a solid barrier during its current tick of motion. It
     * returns true only when the projectile was stopped here. The stop moves the projectile onto
     * the wall, zeroes its velocity, calls method_31472 and credits the wall's cast.
     */
    public static boolean interceptVanillaProjectile(class_1676 projectile) {
        if (SESSIONS.isEmpty() || projectile.method_31481() || !(projectile.method_37908() instanceof class_3218 world)
                || projectile.field_5960 || !MagicBarrierPolicy.finite(projectile.method_18798())
                || projectile.method_18798().method_1027() < 1.0E-8) {
            return false;
        }
        class_243 from = projectile.method_19538();
        class_243 to = from.method_1019(projectile.method_18798());
        List<Session> candidates = new ArrayList<>();
        for (Session session : SESSIONS.values()) {
            if (!activeSolidBarrier(session, world)
                    || MagicBarrierPolicy.intersection(session.wall, from, to).isEmpty()) {
                continue;
            }
            // A class_3222 owner must be one the caster may hit, and a class_1308 owner must be a
            // threat. An owner of any other type never triggers the wall, while a projectile with
            // no owner does.
            class_1297 owner = projectile.method_24921();
            if (owner instanceof class_3222 player && !hostileAllowed(session.context, player)
                    || owner instanceof class_1308 mob && !barrierThreat(session.context, mob)
                    || owner != null && !(owner instanceof class_3222) && !(owner instanceof class_1308)) {
                continue;
            }
            candidates.add(session);
        }
        if (candidates.isEmpty()) {
            return false;
        }
        // The segment is cut at the first terrain hit and then at the first entity hit, so a
        // projectile that would stop earlier is not caught by a wall lying beyond that point.
        class_239 terrain = world.method_17742(new class_3959(from, to,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, projectile));
        if (terrain.method_17783() != class_239.class_240.field_1333) {
            to = terrain.method_17784();
        }
        class_1297 owner = projectile.method_24921();
        // The entity search box is the projectile box stretched along the segment and grown by 1.
        // The filter excludes the owner and entities failing the listed checks.
        class_3966 entityHit = class_1675.method_18077(world, projectile, from, to,
                projectile.method_5829().method_18804(to.method_1020(from)).method_1014(1.0),
                target -> target != owner && !target.method_7325() && target.method_5805()
                        && target.method_5863() && !target.method_5794(projectile));
        if (entityHit != null) {
            to = entityHit.method_17784();
        }
        Session nearest = null;
        class_243 hit = null;
        double distance = Double.MAX_VALUE;
        for (Session session : candidates) {
            Optional<class_243> intersection = MagicBarrierPolicy.intersection(session.wall, from, to);
            if (intersection.isPresent() && from.method_1025(intersection.get()) < distance) {
                nearest = session;
                hit = intersection.get();
                distance = from.method_1025(hit);
            }
        }
        if (nearest == null) {
            return false;
        }
        // The nearest surviving crossing wins, since several barriers can overlap the same path.
        projectile.method_33574(hit);
        projectile.method_18799(class_243.field_1353);
        projectile.method_31472();
        MagicManager.completeDeferredEffect(nearest.context.castId(), true);
        return true;
    }

    /**
     * Per-server-tick driver. It advances sessions, then burns, wet timers, world memory and
     * protection stamps, in that order.
     */
    public static void tick(MinecraftServer server) {
        // The tick counter is read as unsigned, so the int counter never produces a negative now.
        long now = Integer.toUnsignedLong(server.method_3780());
        for (Session session : new ArrayList<>(SESSIONS.values())) {
            // Works on a snapshot. The identity check skips sessions removed or replaced earlier
            // in this loop, for example by extinction, or failCast inside another session.
            if (session.context.world().method_8503() != server || SESSIONS.get(session.context.castId()) != session) {
                continue;
            }
            // Expiry, an invalid caster or an unloaded anchor tears the session down. A SHIELD
            // session anchors on the caster's current position because its visual follows the
            // caster; the others anchor on their center.
            if (now >= session.expires || !validCaster(session.context)
                    || !loaded(session.context.world(),
                    "SHIELD".equals(session.definition.behavior()) ? session.context.caster().method_19538() : session.center)) {
                cancelProjectile(session.context.castId());
                continue;
            }
            // expires - duration is the creation tick. For example, a session created at 1000 for
            // 200 ticks expires at 1200, and at tick 1050 its age is 50.
            int age = (int) (now - (session.expires - session.duration));
            if (EtherAnomalyPolicy.IDS.contains(session.definition.id())) {
                MagicEffectAudio.etherUltimate(session.context, session.center, age);
            }
            // Every 20 ticks, non-projectile sessions record the caster's movement since the last
            // sample as a motion trace.
            if (now % 20 == 0 && !session.projectile) {
                class_243 current = session.context.caster().method_19538();
                remember(session.context, session.previousCasterPosition, current, true);
                session.previousCasterPosition = current;
            }
            // Point-zero pulling runs every tick in addition to the damage pulses that
            // tickUltimate drives for the same session. A failure cancels the whole cast.
            if ("ether_point_zero".equals(session.definition.id())) {
                try {
                    tickPointZeroPull(session, now, age);
                } catch (RuntimeException failure) {
                    failCast(session.context, "point-zero", failure);
                }
            }
            // The horizon chain and the temporal rift have their own schedulers and never reach
            // the generic pulse below. The horizon chain handles its own exceptions.
            if ("ether_horizon_brise".equals(session.definition.id())) {
                tickHorizonChain(session, now, age);
                continue;
            }
            if ("ether_faille_temporelle".equals(session.definition.id())) {
                try {
                    tickTemporalRift(session, now);
                } catch (RuntimeException failure) {
                    failCast(session.context, "temporal-rift", failure);
                }
                continue;
            }
            // Projectiles wait for projectileImpact, and shields act only through retaliation.
            if (session.projectile || "SHIELD".equals(session.definition.behavior())) {
                continue;
            }
            // A pulse is due once nextPulse is reached. Walls pulse only when they deal damage or
            // carry effects.
            if (session.nextPulse <= now && (session.wall == null || session.definition.damage() > 0.0F
                    || !session.definition.effects().isEmpty())) {
                // nextPulse is advanced before the work, so a pulse that throws is not retried on
                // the next tick.
                session.nextPulse = now + PULSE_TICKS;
                RenrenixMagicDamageContext.begin(session.context.caster());
                boolean productive = false;
                RenrenixMagicDamageContext.CastOutcome outcome;
                try {
                    if (MagicUltimatePolicy.ultimate(session.definition.id())) {
                        productive = tickUltimate(session, now);
                    } else if (session.definition.healing()) {
                        productive = heal(session.context, session.definition,
                                supportTargets(session.context, session.definition, session.center), session, session.pulses);
                    } else {
                        List<class_1309> targets = targets(session.context, session.center,
                                Math.max(1.0, session.definition.radius()), false);
                        // Wall sessions keep only targets whose boxes intersect the wall. Solid
                        // walls use the box grown by 0.08, so mobs held against the wall still
                        // count.
                        if (session.wall != null) {
                            targets = targets.stream().filter(t -> (MagicBarrierPolicy.solid(session.definition.id())
                                    ? session.wall.method_1014(0.08) : session.wall).method_994(t.method_5829())).toList();
                        }
                        productive = strike(session.context, session.definition, targets, session.center,
                                session, session.pulses);
                        if ("blizzard_royaume".equals(session.definition.id())) {
                            productive |= environmentalSlow(session, targets, now);
                            // The age modulo 60 falls below 20 once per three 20-tick pulses, so
                            // the blizzard sound plays on every third pulse; for example at ages
                            // 1, 61 and 121.
                            if ((now - (session.expires - session.duration)) % 60L < PULSE_TICKS) {
                                MagicEffectAudio.blizzard(session.context, session.center);
                            }
                        }
                        // targets() returns entities nearest first, so the two visual bolts land
                        // on the two closest targets. They do not change productive.
                        if ("tempete_foudroyante".equals(session.definition.id())) {
                            for (class_1309 target : targets.stream().limit(2).toList()) {
                                lightning(session.context, target, session.center.method_1031(0.0, 12.0, 0.0), false);
                            }
                        }
                    }
                } catch (RuntimeException failure) {
                    failCast(session.context, "pulse", failure);
                } finally {
                    outcome = RenrenixMagicDamageContext.endAndTakeOutcome();
                }
                // Progress is credited only for productive pulses that the damage context allows.
                // Feedback is sent either way.
                if (productive && outcome.progressionAllowed()) {
                    MagicManager.completeDeferredEffect(session.context.castId(), true);
                }
                if (outcome.feedback() != null) {
                    outcome.feedback().send();
                }
            }
        }
        // Burns run after the session pulses of the same tick, so a burn scheduled during this
        // tick waits until its own next tick.
        tickBurns(server, now);
        WET.entrySet().removeIf(entry -> entry.getValue() <= now);
        for (MagicWorldMemory memory : WORLD_MEMORY.values()) {
            memory.expire(now);
        }
        MAGIC_PROTECTIONS.values().forEach(effects -> effects.values().removeIf(stamp -> stamp.expires() <= now));
        // Empty per-target maps are removed, so the 2048 size cap in status() counts only targets
        // that still hold tracked protections.
        MAGIC_PROTECTIONS.values().removeIf(Map::isEmpty);
    }

    /**
     * Ends every session the player owns, each reporting an unsuccessful completion. It also drops
     * burns cast by the player and removes the player's traces from every world memory.
     */
    public static void cancelPlayer(UUID playerId) {
        for (Session session : new ArrayList<>(SESSIONS.values())) {
            if (session.context.caster().method_5667().equals(playerId)) {
                cancelProjectile(session.context.castId());
            }
        }
        BURNS.entrySet().removeIf(e -> e.getValue().context.caster().method_5667().equals(playerId));
        WORLD_MEMORY.values().forEach(memory -> memory.forget(playerId));
    }

    /**
     * Drops all runtime state at once. It neither reports completions nor stops visuals, unlike
     * cancelProjectile.
     */
    public static void clear() {
        SESSIONS.clear();
        WET.clear();
        BURNS.clear();
        RIFT_CAPTURES.clear();
        WORLD_MEMORY.clear();
        MAGIC_PROTECTIONS.clear();
        retaliating = false;
    }

    /**
     * Counts projectiles, zones and rifts alike for the given caster.
     */
    public static int activeCount(UUID player) {
        return (int) SESSIONS.values().stream().filter(s -> s.context.caster().method_5667().equals(player)).count();
    }

    /**
     * Core damage routine for immediate casts, pulses, retaliation and chains. For each allowed
     * target it takes a budget bounded by damageLimit for the spell's rank. It subtracts what the
     * session already charged that target, applies area falloff, pulse share and the burn
     * reduction, and hits. It then applies status effects once per session and movement control.
     * It returns true if any target was hurt, received an effect or was moved.
     */
    private static boolean strike(MagicCastContext context, SpellDefinition definition, List<class_1309> targets, class_243 center,
            Session session, int pulses) {
        boolean affected = false;
        MagicCombatPolicy.Settings rules = MagicRules.get(context.world().method_8503());
        // Only area spells get distance falloff. CONE and PUSH count as area even with a zero
        // radius.
        boolean area = definition.radius() > 0.0 || "CONE".equals(definition.behavior())
                || "PUSH".equals(definition.behavior());
        for (class_1309 target : targets) {
            if (!hostileAllowed(context, target)) {
                continue;
            }
            // The budget depends on whether the target is class_3222, so the damage cap differs
            // for those targets.
            float totalBudget = MagicCombatPolicy.boundedAmount(definition.damage(),
                    MagicCombatPolicy.damageLimit(definition.rank(), rules, target instanceof class_3222));
            // A session tracks at most 64 distinct targets. Beyond that, new targets are skipped
            // entirely while known ones keep being hit.
            if (session != null && !session.firstTouched.containsKey(target.method_5667()) && session.firstTouched.size() >= 64) {
                continue;
            }
            if (session != null) {
                session.firstTouched.putIfAbsent(target.method_5667(), tick(context.world()));
            }
            float spent = session == null ? 0.0f : session.spent.getOrDefault(target.method_5667(), 0.0f);
            float remaining = Math.max(0.0f, totalBudget - spent);
            // Falloff uses the radius, or the range for CONE and PUSH, never below 1, and is also
            // given the number of targets. ether_horizon_brise is excluded because each link hits
            // one chosen target.
            double factor = area && !"ether_horizon_brise".equals(definition.id())
                    ? MagicCombatPolicy.areaFactor(MagicCombatPolicy.distanceToBody(center, target.method_5829()),
                    Math.max(1.0, !"CONE".equals(definition.behavior()) && !"PUSH".equals(definition.behavior())
                            ? definition.radius() : definition.range()), targets.size()) : 1.0;
            // A burn applies on single-pulse hits, or for cataclysme_ardent on the first
            // successful damage pulse against each target. It never applies while the target is
            // wet.
            boolean burn = definition.hasEffect("burn") && (pulses == 1
                    || "cataclysme_ardent".equals(definition.id()) && session != null
                    && !session.successfulDamagePulses.containsKey(target.method_5667()))
                    && !isWet(context, target);
            // For multi-pulse sessions, the index counts pulses that actually hurt this target, so
            // pulseShare weighs landed hits rather than elapsed time.
            int pulseIndex = session != null && pulses > 1
                    ? session.successfulDamagePulses.getOrDefault(target.method_5667(), 0) : 0;
            // A non-negative override from strikeShare replaces the policy share for the whole
            // call.
            double share = session != null && session.pulseShareOverride >= 0.0
                    ? session.pulseShareOverride
                    : MagicUltimatePolicy.pulseShare(definition.id(), pulses, pulseIndex);
            // Example: budget 10, factor 0.8, share 0.25 and a burn give 10 × 0.8 × 0.25 × 0.75 =
            // 1.5 requested. The 0.25 held back from the hit is later paid out as burn damage.
            float requested = (float) (totalBudget * factor * share * (burn ? 0.75 : 1.0));
            float charged = MagicCombatPolicy.boundedAmount((float) (requested * JobSkillManager.aptitudeDamageMultiplier(context.caster())),
                    remaining);
            boolean hurt = false;
            float healthBefore = target.method_6032();
            if (charged > 0.0f) {
                // method_5643 receives the requested amount, while the damage context is told the
                // charged amount (with aptitude, bounded by the remaining budget) and the rank's
                // healing limit. The try block closes those limits right after the hit.
                try (var ignored = RenrenixMagicDamageContext.limits(charged,
                        MagicCombatPolicy.healingLimit(definition.rank(), rules))) {
                    hurt = target.method_5643(context.caster().method_48923()
                            .method_48815(context.caster(), context.caster()), requested);
                }
                if (hurt && session != null) {
                    // On a landed hit, spent grows by the charged amount plus the burn reserve, so
                    // later burn damage is pre-paid from the same per-target budget.
                    float burnBudget = burn ? MagicCombatPolicy.burnReserve(charged, remaining) : 0.0f;
                    session.spent.put(target.method_5667(), spent + charged + burnBudget);
                    if (pulses > 1) {
                        session.successfulDamagePulses.put(target.method_5667(), pulseIndex + 1);
                    }
                }
                affected |= hurt;
                if (hurt && burn) {
                    scheduleBurn(context, target, MagicCombatPolicy.burnReserve(charged, remaining));
                }
            }
            // With a session, effects apply once per target for its whole life through the
            // controlled set. Without one they always apply. The health lost in this call is
            // passed on so drain can heal from it.
            if (session == null || session.controlled.add(target.method_5667())) {
                affected |= effects(context, definition, target, hurt,
                        Math.max(0.0f, healthBefore - target.method_6032()));
            }
            // class_3222 targets may be pushed or pulled only during playerControlTicks after the
            // session first touched them. firstTouched always holds the entry here, because it is
            // filled above for any target that reaches this point.
            boolean controlAllowed = session == null || !(target instanceof class_3222)
                    || tick(context.world()) - session.firstTouched.get(target.method_5667()) < rules.playerControlTicks;
            // PULL uses a negative strength of -0.38, so push() moves the target toward the
            // center; PUSH uses 0.45 away from it.
            if (controlAllowed && ("PULL".equals(definition.behavior()) || "PUSH".equals(definition.behavior()))) {
                affected |= push(context, target, center, "PULL".equals(definition.behavior()) ? -0.38 : 0.45);
            } else if ("LIFT".equals(definition.behavior())) {
                affected |= lift(context, target, Math.max(1, Math.min(40, definition.durationTicks())));
            }
        }
        return affected;
    }

    /**
     * A copy differing only in damage, clamped to 0..40. Chains and horizon links use it to scale
     * individual hits.
     */
    private static SpellDefinition withDamage(SpellDefinition d, float damage) {
        return new SpellDefinition(d.id(), d.name(), d.school(), d.rank(), d.behavior(), d.manaCost(), d.cooldownTicks(),
                d.castTimeTicks(), d.range(), Math.max(0.0f, Math.min(40.0f, damage)), d.radius(), d.projectileSpeed(),
                d.durationTicks(), d.effects(), d.visual(), d.sound(), d.animation(),
                d.rpDescription(), d.gameplayDescription());
    }

    /**
     * Bounces lightning from the first hit entity to up to min(5, maximumTargets) targets. Each
     * bounce damages with the base damage times chainShare(bounce). The chain stops on a revisited
     * or disallowed target, on a barrier crossing, or when no candidate remains.
     */
    private static boolean chainLightning(Session session, class_1309 first, class_243 impact) {
        MagicCastContext context = session.context;
        if (first == null || !hostileAllowed(context, first) || !lineOfSight(context, impact, first)) {
            return false;
        }
        Set<UUID> visited = new HashSet<>();
        class_1309 next = first;
        class_243 source = impact;
        boolean productive = false;
        // Example: maximumTargets 3 allows 3 bounces, and maximumTargets 10 is held to 5.
        int maximum = Math.min(5, MagicRules.get(context.world().method_8503()).maximumTargets);
        for (int bounce = 0; bounce < maximum && next != null; bounce++) {
            class_1309 target = next;
            if (!visited.add(target.method_5667()) || !hostileAllowed(context, target)) {
                break;
            }
            class_243 end = target.method_19538().method_1031(0.0, target.method_17682() * 0.6, 0.0);
            // blocksProjectile also credits the wall that stopped the hop, through
            // projectileBarrierImpact.
            if (blocksProjectile(context.caster(), context.world(), source, end)) {
                break;
            }
            // Each hop gets its own definition, so the session's per-target spent budget in strike
            // still applies across all hops.
            SpellDefinition definition = withDamage(session.definition,
                    (float) (session.definition.damage() * MagicUltimatePolicy.chainShare(bounce)));
            productive |= strike(context, definition, List.of(target), end, session, 1);
            MagicVisuals.emit(context, "beam", source, end, 0.5, 10);
            MagicEffectAudio.lightning(context, end, false);
            source = end;
            // The next hop is the nearest unvisited, allowed, loaded entity whose body is within 6
            // blocks of the current hit point and visible from it.
            next = context.world().method_8390(class_1309.class,
                    new class_238(end, end).method_1014(6.0),
                    candidate -> !visited.contains(candidate.method_5667()) && hostileAllowed(context, candidate)
                            && loaded(context.world(), candidate.method_19538())
                            && MagicCombatPolicy.distanceToBody(end, candidate.method_5829()) <= 6.0
                            && lineOfSight(context, end, candidate)).stream()
                    .min(Comparator.comparingDouble(candidate -> candidate.method_5707(end)))
                    .orElse(null);
        }
        return productive;
    }

    /**
     * Purely visual and audio. Nothing is emitted when the start point cannot see the target. The
     * bolt ends at 60% of the target's height.
     */
    private static void lightning(MagicCastContext context, class_1309 target, class_243 start, boolean voidBolt) {
        class_243 end = target.method_19538().method_1031(0.0, target.method_17682() * 0.6, 0.0);
        if (lineOfSight(context, start, target)) {
            MagicVisuals.emit(context, voidBolt ? "void_lightning" : "beam", start, end, 0.6, 10);
            MagicEffectAudio.lightning(context, end, voidBolt);
        }
    }

    /**
     * Applies field_5909 to each target that the session has already touched. The length comes
     * from environmentalControlTicks, given whether the target is class_3222, the ticks since
     * first contact and the control budget. Untouched targets, such as those past the 64-target
     * cap, are skipped.
     */
    private static boolean environmentalSlow(Session session, List<class_1309> targets, long now) {
        boolean changed = false;
        int playerBudget = MagicRules.get(session.context.world().method_8503()).playerControlTicks;
        for (class_1309 target : targets) {
            Long first = session.firstTouched.get(target.method_5667());
            if (first == null || !hostileAllowed(session.context, target)) {
                continue;
            }
            // Time since first touch is clamped at 0 before the cast to int.
            int duration = MagicUltimatePolicy.environmentalControlTicks(target instanceof class_3222,
                    (int) Math.max(0, now - first), playerBudget);
            if (duration > 0) {
                changed |= status(session.context, target, class_1294.field_5909, duration, 0);
            }
        }
        return changed;
    }

    /**
     * Pulse body for ultimate sessions. It does nothing outside the id's active window and routes
     * ether anomalies and ether_faille_realite to their own handlers. The remaining ultimates
     * share one victim list and add id-specific control, visuals, blessings and drain on top of
     * strike.
     */
    private static boolean tickUltimate(Session session, long now) {
        MagicCastContext context = session.context;
        String id = session.definition.id();
        int age = (int) (now - (session.expires - session.duration));
        if (!MagicUltimatePolicy.active(id, age, session.duration)) {
            return false;
        }
        if (EtherAnomalyPolicy.IDS.contains(id)) {
            return tickAnomaly(session, now, age);
        }
        if ("ether_faille_realite".equals(id)) {
            return realityStrikes(session, now);
        }
        // oeil_du_cataclysme leaves out anything whose body is within 2 blocks of the center.
        List<class_1309> victims = targets(context, session.center, session.definition.radius(), false);
        if ("oeil_du_cataclysme".equals(id)) {
            victims = victims.stream().filter(victim -> MagicCombatPolicy.distanceToBody(session.center,
                    victim.method_5829()) >= 2.0).toList();
        }
        // The wave index counts 20-tick steps after the opening. For example, opening 40 at age
        // 125 gives (125 - 40) / 20 = 4.
        int wave = Math.max(0, (age - MagicUltimatePolicy.openingTicks(id)) / PULSE_TICKS);
        boolean waveNow = !"coeur_du_monde".equals(id) || wave % 4 == 0;
        // eclipse_absolue sums victim health before the strike, so the drain below is based on
        // health actually removed.
        float healthBefore = "eclipse_absolue".equals(id)
                ? (float) victims.stream().mapToDouble(class_1309::method_6032).sum() : 0.0f;
        boolean changed = waveNow && strike(context, session.definition, victims, session.center, session,
                "coeur_du_monde".equals(id) ? 3 : session.pulses);
        MagicCombatPolicy.Settings rules = MagicRules.get(context.world().method_8503());
        for (class_1309 target : victims) {
            Long first = session.firstTouched.get(target.method_5667());
            if (first == null) {
                continue;
            }
            // firstContact holds only on the tick the session first touched this target, which
            // drives the one-off knockbacks and effect removals.
            boolean firstContact = first == now;
            // class_3222 victims stay controllable only during playerControlTicks after first
            // contact; others always do.
            boolean mayControl = !(target instanceof class_3222) || now - first < rules.playerControlTicks;
            if (firstContact && Set.of("cataclysme_ardent", "deluge_abyssal", "jugement_de_l_aube").contains(id)) {
                changed |= push(context, target, session.center, "jugement_de_l_aube".equals(id) ? 0.12 : 0.38);
            }
            if ("coeur_du_monde".equals(id) && waveNow && mayControl) {
                changed |= push(context, target, session.center, 0.32);
            }
            if ("oeil_du_cataclysme".equals(id) && mayControl) {
                double distance = MagicCombatPolicy.distanceToBody(session.center, target.method_5829());
                // Victims beyond 5 blocks are drawn in at -0.16, and those inside are pushed out
                // at 0.18, holding them in a ring.
                changed |= push(context, target, session.center, distance > 5.0 ? -0.16 : 0.18);
            }
            if ("eclipse_absolue".equals(id) && !(target instanceof class_3222)) {
                changed |= status(context, target, class_1294.field_5911, 24, 0);
            }
            if ("jugement_de_l_aube".equals(id) && firstContact) {
                for (class_1291 effect : List.of(class_1294.field_5907, class_1294.field_5898)) {
                    changed |= target.method_6016(effect);
                }
            }
        }
        // Visual bolts on every third wave, on the two nearest victims.
        if ("oeil_du_cataclysme".equals(id) && wave % 3 == 0) {
            for (class_1309 target : victims.stream().limit(2).toList()) {
                lightning(context, target, target.method_19538().method_1031(0.0, 12.0, 0.0), false);
            }
        }
        if ("jugement_de_l_aube".equals(id) || "eclipse_absolue".equals(id)) {
            for (class_1309 target : victims.stream().limit(2).toList()) {
                class_243 from = "jugement_de_l_aube".equals(id)
                        ? target.method_19538().method_1031(0.0, 10.0, 0.0) : session.center.method_1031(0.0, 0.8, 0.0);
                if (lineOfSight(context, from, target)) {
                    MagicVisuals.emit(context, "beam", from,
                            target.method_19538().method_1031(0.0, target.method_17682() * 0.6, 0.0), 0.5, 10);
                }
            }
        }
        // coeur_du_monde blesses allies with the longer protection. jugement_de_l_aube blesses
        // with the shorter one and also cleanses and heals.
        if ("coeur_du_monde".equals(id) || "jugement_de_l_aube".equals(id)) {
            changed |= blessAllies(session, "jugement_de_l_aube".equals(id));
        }
        // The caster regains 10% of the health removed, and the total drain per session is capped
        // at 4. For example, 12 removed with 2.5 already drained gives min(1.5, 1.2) = 1.2.
        if ("eclipse_absolue".equals(id)) {
            float removed = Math.max(0.0f, healthBefore
                    - (float) victims.stream().mapToDouble(class_1309::method_6032).sum());
            float amount = Math.min(Math.max(0.0f, 4.0f - session.drained), removed * 0.10f);
            if (amount > 0.0f) {
                float before = context.caster().method_6032();
                try (var ignored = RenrenixMagicDamageContext.limits(0.0f, amount)) {
                    context.caster().method_6025(amount);
                }
                session.drained += amount;
                changed |= context.caster().method_6032() > before;
            }
        }
        return changed;
    }

    /**
     * Created lazily on the first trace or lookup for a world.
     */
    private static MagicWorldMemory memory(class_3218 world) {
        return WORLD_MEMORY.computeIfAbsent(world, ignored -> new MagicWorldMemory());
    }

    /**
     * A trace holds the current tick, the caster's UUID, the spell id, both endpoints and whether
     * it records movement. The caster's method_5767 state is passed alongside it to record.
     */
    private static void remember(MagicCastContext context, class_243 from, class_243 to, boolean motion) {
        memory(context.world()).record(new MagicWorldMemory.Trace(tick(context.world()), context.caster().method_5667(),
                context.spell().id(), from, to, motion), context.caster().method_5767());
    }

    /**
     * class_1308 mobs must pass riftCreatureAllowed unless they are training dummies. Every other
     * allowed living entity, class_3222 included, passes. The result is the 16 nearest, since
     * targets() sorts by distance.
     */
    private static List<class_1309> anomalyTargets(Session session) {
        return targets(session.context, session.center, session.definition.radius(), false).stream()
                .filter(target -> !(target instanceof class_1308) || riftCreatureAllowed(session.context, target)
                        || TrainingDummyManager.isDummy(target))
                .limit(16).toList();
    }

    /**
     * Advances the horizon chain by one link at most every 4 ticks, while
     * HorizonChainPolicy.canContinue holds and the visited count stays below maximumTargets. The
     * session skips the generic pulse, so this is its only damage source.
     */
    private static void tickHorizonChain(Session session, long now, int age) {
        if (session.nextPulse > now
                || !HorizonChainPolicy.canContinue(session.horizonVisited.size(), age, session.duration)) {
            return;
        }
        // Example: maximumTargets 6 ends the chain after six links, even if time remains.
        if (session.horizonVisited.size() >= MagicRules.get(session.context.world().method_8503()).maximumTargets) {
            return;
        }
        session.nextPulse = now + 4;
        // The first link starts 1 block above the center. Each later link starts from the last
        // victim's eye.
        class_243 from = session.horizonOrigin == null
                ? session.center.method_1031(0.0, 1.0, 0.0) : session.horizonOrigin;
        // Candidates must be allowed, loaded, within the radius and either class_3222, a training
        // dummy, or a class_1308 that barrierThreat counts. Later links also require being
        // unvisited, within 10 blocks (100 squared) of the previous victim and visible. The
        // nearest one wins.
        class_1309 next = session.context.world().method_8390(class_1309.class,
                new class_238(session.center, session.center).method_1014(session.definition.radius()),
                target -> hostileAllowed(session.context, target)
                        && loaded(session.context.world(), target.method_19538())
                        && MagicCombatPolicy.distanceToBody(session.center, target.method_5829())
                        <= session.definition.radius() && (target instanceof class_3222
                        || TrainingDummyManager.isDummy(target)
                        || target instanceof class_1308 mob && barrierThreat(session.context, mob))).stream()
                .filter(target -> !session.horizonVisited.contains(target.method_5667()))
                .filter(target -> session.horizonOrigin == null || target.method_5707(from) <= 100.0)
                .filter(target -> lineOfSight(session.context, from, target))
                .min(Comparator.comparingDouble(target -> target.method_5707(from))).orElse(null);
        // With no candidate, nextPulse jumps to expiry, so the session idles until tick() removes
        // it.
        if (next == null) {
            session.nextPulse = session.expires;
            return;
        }
        session.horizonVisited.add(next.method_5667());
        session.horizonOrigin = next.method_33571();
        // Link damage is scaled by HorizonChainPolicy from the spell's own damage and the
        // effective damage of this cast, and differs for class_3222 targets.
        SpellDefinition impact = withDamage(session.definition,
                HorizonChainPolicy.scaledDamage(session.context.spell().definition().damage(),
                        session.definition.damage(), next instanceof class_3222));
        RenrenixMagicDamageContext.begin(session.context.caster());
        boolean productive = false;
        RenrenixMagicDamageContext.CastOutcome outcome;
        try {
            productive = strike(session.context, impact, List.of(next), next.method_19538(), session, 1);
            MagicVisuals.emit(session.context, "beam", from, next.method_33571(), 0.32, 8);
            MagicEffectAudio.lightning(session.context, next.method_19538(), false);
        } catch (RuntimeException failure) {
            failCast(session.context, "horizon-chain", failure);
        } finally {
            outcome = RenrenixMagicDamageContext.endAndTakeOutcome();
        }
        if (productive && outcome.progressionAllowed()) {
            MagicManager.completeDeferredEffect(session.context.castId(), true);
        }
        if (outcome.feedback() != null) {
            outcome.feedback().send();
        }
    }

    /**
     * Pulse body for ether anomalies. ether_memoire_du_monde replays memories instead. The others
     * strike on EtherAnomalyPolicy's damage pulses and then apply per-id control, each gated by
     * the control window for class_3222 targets.
     */
    private static boolean tickAnomaly(Session session, long now, int age) {
        String id = session.definition.id();
        if ("ether_memoire_du_monde".equals(id)) {
            return replayMemory(session, now, age);
        }
        List<class_1309> victims = anomalyTargets(session);
        // pulse is computed once, so every per-target action below fires on the same ticks as the
        // damage.
        boolean pulse = EtherAnomalyPolicy.damagePulse(id, age, session.duration);
        boolean changed = pulse && strike(session.context, session.definition, victims, session.center,
                session, session.pulses);
        if ("ether_extinction_magique".equals(id)) {
            changed |= extinguishMagic(session, victims, now);
        }
        // For ether_echo_du_cataclysme, the element wave selects one reaction per pulse: 0 pushes
        // mobs, 1 extinguishes and applies field_5909 level 1, 2 pushes, 3 strikes visual void
        // lightning and applies field_5912, 4 strips one tracked protection, 5 applies field_5911.
        int wave = EtherAnomalyPolicy.elementWave(age);
        for (class_1309 target : victims) {
            Long first = session.firstTouched.get(target.method_5667());
            if (first == null) {
                continue;
            }
            boolean controls = EtherAnomalyPolicy.controlAllowed(target instanceof class_3222, now - first,
                    MagicRules.get(session.context.world().method_8503()).playerControlTicks);
            if ("ether_echo_du_cataclysme".equals(id) && pulse) {
                if (wave == 0 && target instanceof class_1308) {
                    changed |= push(session.context, target, session.center, 0.18);
                }
                if (wave == 1 && controls) {
                    target.method_5646();
                    changed |= status(session.context, target, class_1294.field_5909, 24, 1);
                }
                if (wave == 2 && controls) {
                    changed |= push(session.context, target, session.center, 0.25);
                }
                if (wave == 3) {
                    lightning(session.context, target, target.method_19538().method_1031(0.0, 7.0, 0.0), true);
                    if (controls) {
                        changed |= status(session.context, target, class_1294.field_5912, PULSE_TICKS, 0);
                    }
                }
                if (wave == 4) {
                    changed |= weakenTrackedProtection(session.context, target, now);
                }
                if (wave == 5 && controls) {
                    changed |= status(session.context, target, class_1294.field_5911, 40, 0);
                }
            }
            // ether_reecriture_du_monde slows controllable targets and repositions eligible mobs.
            // The phase (age - 40) / 60 shifts the direction pattern every 60 ticks.
            if ("ether_reecriture_du_monde".equals(id) && pulse) {
                if (controls) {
                    changed |= status(session.context, target, class_1294.field_5909, 24, 0);
                }
                if (target instanceof class_1308 mob && riftCreatureAllowed(session.context, target)) {
                    changed |= repositionMob(session, mob, (age - PULSE_TICKS * 2) / 60);
                }
            }
            if ("ether_point_zero".equals(id) && pulse && controls) {
                changed |= push(session.context, target, session.center, 0.34);
            }
        }
        return changed;
    }

    /**
     * Tries eight directions 45 degrees apart at 1.5 blocks and teleports the mob to the first
     * acceptable spot. The destination must stay inside the session radius and be loaded and
     * within method_8621's bound. The path and the spot must be free of collisions, feet and head
     * must have empty fluid, and the block below must have a non-empty collision shape. The mob
     * must also be visible from 0.5 above its start.
     */
    private static boolean repositionMob(Session session, class_1308 mob, int phase) {
        if (!riftCreatureAllowed(session.context, mob) || mob.method_5757() || mob.method_5799()) {
            return false;
        }
        class_243 start = mob.method_19538();
        class_3218 world = session.context.world();
        // Try eight evenly spaced directions around the mob.
        for (int attempt = 0; attempt < 8; attempt++) {
            // The starting angle mixes the phase with method_5628 so that different mobs scatter
            // differently. For example, phase 1, value 10 and attempt 2 give 1.9 + 7.1 + π/2 ≈
            // 10.57 radians.
            double angle = phase * 1.9 + mob.method_5628() * 0.71 + attempt * Math.PI / 4.0;
            class_243 destination = start.method_1031(Math.sin(angle) * 1.5, 0.0, Math.cos(angle) * 1.5);
            class_243 delta = destination.method_1020(start);
            class_2338 feet = class_2338.method_49638(destination);
            class_238 moved = mob.method_5829().method_997(delta);
            // Rejects mobs in the state method_5757 or method_5799 up front, then each candidate
            // spot in turn.
            if (destination.method_1025(session.center) > session.definition.radius() * session.definition.radius()
                    || !loaded(world, destination) || !world.method_8621().method_11966(moved)
                    || !world.method_8587(mob, mob.method_5829().method_18804(delta))
                    || !world.method_8587(mob, moved)
                    || !world.method_8316(feet).method_15769()
                    || !world.method_8316(feet.method_10084()).method_15769()
                    || world.method_8320(feet.method_10074()).method_26220(world, feet.method_10074()).method_1110()
                    || !lineOfSight(session.context, start.method_1031(0.0, 0.5, 0.0), mob)) {
                continue;
            }
            // Navigation is cleared and velocity zeroed, so the mob does not walk or drift
            // straight back after the teleport.
            mob.method_5942().method_6340();
            mob.method_29495(destination);
            mob.method_18799(class_243.field_1353);
            mob.field_6037 = true;
            MagicVisuals.emit(session.context, "beam", start.method_1031(0.0, 0.7, 0.0),
                    destination.method_1031(0.0, 0.7, 0.0), 0.35, 12);
            return true;
        }
        return false;
    }

    /**
     * Every 4 ticks, between the opening and the last 60 ticks, draws eligible mobs toward a point
     * 0.6 above the center, and nearby dropped class_1542 items toward 0.25 above it. Each
     * existing velocity is damped before the pull is added.
     */
    private static void tickPointZeroPull(Session session, long now, int age) {
        if (age < EtherAnomalyPolicy.opening(session.definition.id()) || age >= session.duration - PULSE_TICKS * 3
                || now % 4 != 0) {
            return;
        }
        for (class_1309 target : anomalyTargets(session)) {
            if (target instanceof class_1308 && riftCreatureAllowed(session.context, target)) {
                // Mobs whose 40%-height point is within about 0.63 blocks (0.4 squared) of the
                // target point are not pulled any further.
                class_243 delta = session.center.method_1031(0.0, 0.6, 0.0)
                        .method_1020(target.method_19538().method_1031(0.0, target.method_17682() * 0.4, 0.0));
                if (delta.method_1027() < 0.4) {
                    continue;
                }
                // The pull speed grows linearly from 0.10 at age 0 to 0.26 at the end. For
                // example, age 100 of 200 gives 0.10 + 0.08 = 0.18, added to 55% of the current
                // motion.
                class_243 desired = delta.method_1029().method_1021(0.10 + 0.16 * age / session.duration);
                target.method_18799(target.method_18798().method_1021(0.55).method_1019(desired));
                target.field_6037 = true;
            }
        }
        // Items must be alive, within the radius and visible from 0.5 above the center. At most 16
        // move per step, at 0.08 plus half their current motion, unless already within about 0.55
        // blocks.
        for (class_1542 item : session.context.world().method_8390(class_1542.class,
                new class_238(session.center, session.center).method_1014(session.definition.radius()),
                dropped -> dropped.method_5805() && dropped.method_19538().method_1025(session.center)
                        <= session.definition.radius() * session.definition.radius()
                        && MagicCastContext.hasClearLineOfSight(session.context.caster(), session.context.world(),
                        session.center.method_1031(0.0, 0.5, 0.0), dropped.method_19538().method_1031(0.0, 0.1, 0.0),
                        session.definition.radius() + 1.0)).stream().limit(16).toList()) {
            class_243 delta = session.center.method_1031(0.0, 0.25, 0.0).method_1020(item.method_19538());
            if (delta.method_1027() > 0.3) {
                item.method_18799(item.method_18798().method_1021(0.5)
                        .method_1019(delta.method_1029().method_1021(0.08)));
            }
        }
    }

    /**
     * Replays one snapshot trace per call until 40 ticks before the end, firing a beam and
     * striking anomaly targets whose body center lies within 2 blocks of the traced segment. The
     * last 40 ticks deliver a single final echo to every anomaly target.
     */
    private static boolean replayMemory(Session session, long now, int age) {
        MagicCastContext context = session.context;
        boolean changed = false;
        // replayCursor only grows, so each trace is considered once. Traces that fail the loaded
        // or sight test are consumed without effect.
        if (age < session.duration - PULSE_TICKS * 2 && session.replayCursor < session.memories.size()) {
            MagicWorldMemory.Trace trace = session.memories.get(session.replayCursor++);
            if (loaded(context.world(), trace.from()) && loaded(context.world(), trace.to())
                    && MagicCastContext.hasClearLineOfSight(context.caster(), context.world(), trace.from(),
                    trace.to(), trace.from().method_1022(trace.to()))) {
                MagicVisuals.emit(context, "beam", trace.from(), trace.to(),
                        trace.motion() ? 0.30 : 0.55, 18);
                // Distance is squared, so 4.0 means 2 blocks from the nearest point of the
                // segment.
                List<class_1309> victims = anomalyTargets(session).stream()
                        .filter(target -> segmentDistanceSquared(target.method_19538()
                                .method_1031(0.0, target.method_17682() * 0.5, 0.0),
                                trace.from(), trace.to()) <= 4.0).toList();
                changed |= strikeShare(session, victims, EtherAnomalyPolicy.memoryEchoShare(session.memories.size()));
            }
        }
        // finalEcho guarantees the closing strike happens once, even though this method is called
        // on every pulse of the window.
        if (age >= session.duration - PULSE_TICKS * 2 && !session.finalEcho) {
            session.finalEcho = true;
            changed |= strikeShare(session, anomalyTargets(session), EtherAnomalyPolicy.memoryFinalShare());
        }
        return changed;
    }

    /**
     * Squared distance from a point to a segment. The projection parameter t is clamped to 0..1,
     * and a segment shorter than 1e-4 collapses to its start. For example, a segment from (0,0,0)
     * to (10,0,0) and the point (4,3,0) give t = 0.4, a closest point (4,0,0) and a result of 9.
     */
    private static double segmentDistanceSquared(class_243 point, class_243 from, class_243 to) {
        class_243 delta = to.method_1020(from);
        double t = delta.method_1027() < 1e-8 ? 0.0
                : Math.max(0.0, Math.min(1.0, point.method_1020(from).method_1026(delta) / delta.method_1027()));
        return point.method_1025(from.method_1019(delta.method_1021(t)));
    }

    /**
     * Runs one strike with a fixed share, clamped to 0..1. The override is reset to -1 in finally,
     * so a throwing strike cannot leave later pulses on the override.
     */
    private static boolean strikeShare(Session session, List<class_1309> victims, double share) {
        session.pulseShareOverride = Math.max(0.0, Math.min(1.0, share));
        try {
            return strike(session.context, session.definition, victims, session.center, session, 1);
        } finally {
            session.pulseShareOverride = -1.0;
        }
    }

    /**
     * True while any live ether_extinction_magique field in the player's world holds this player.
     * The field must have touched them, be past its opening, have an active suppression window for
     * their first-contact tick, reach their body within the radius and see them from 0.5 above its
     * center. Being inside the field without having been touched by a pulse does not suppress.
     */
    public static boolean magicSuppressed(class_3222 player) {
        for (Session session : SESSIONS.values()) {
            if (!"ether_extinction_magique".equals(session.definition.id())
                    || session.context.world() != player.method_37908()
                    || !validCaster(session.context) || !hostileAllowed(session.context, player)) {
                continue;
            }
            long now = tick(session.context.world());
            int age = (int) (now - (session.expires - session.duration));
            Long first = session.firstTouched.get(player.method_5667());
            // suppressionActive gets now, the first-contact tick, the expiry and the control
            // budget, so how long suppression lasts for a player follows the same control rules as
            // the other anomalies.
            if (first != null && age >= EtherAnomalyPolicy.opening(session.definition.id())
                    && EtherAnomalyPolicy.suppressionActive(now, first, session.expires,
                    MagicRules.get(session.context.world().method_8503()).playerControlTicks)
                    && MagicCombatPolicy.distanceToBody(session.center, player.method_5829()) <= session.definition.radius()
                    && lineOfSight(session.context, session.center.method_1031(0.0, 0.5, 0.0), player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * On each extinction pulse, cancels other non-ether sessions whose center, or whose
     * projectile's current position, lies in range and in sight. Each cancelled cast reports an
     * unsuccessful completion. Victims then lose one tracked protection, and those still
     * controllable get field_5911.
     */
    private static boolean extinguishMagic(Session field, List<class_1309> victims, long now) {
        boolean changed = false;
        // At most 3 cancellations per pulse and 12 per field. For example, 10 already dispelled
        // leaves min(3, 2) = 2.
        int allowance = Math.min(3, 12 - field.dispelled);
        Map<UUID, class_243> flying = new HashMap<>();
        if (allowance > 0) {
            for (MagicProjectileEntity visual : field.context.world().method_8390(MagicProjectileEntity.class,
                    new class_238(field.center, field.center).method_1014(field.definition.radius()), entity -> entity.isProjectile())) {
                flying.put(visual.castId(), visual.method_19538());
            }
        }
        // A snapshot is needed because cancelProjectile removes entries while this loop runs.
        for (Session other : new ArrayList<>(SESSIONS.values())) {
            if (allowance <= 0) {
                break;
            }
            if (other == field || other.context.world() != field.context.world()
                    || other.definition.school() == MagicElement.ETHER
                    || !hostileAllowed(field.context, other.context.caster())) {
                continue;
            }
            // A projectile session is only cancellable when its flying visual was found inside the
            // field this pulse; otherwise point is null and it is skipped.
            class_243 point = other.projectile ? flying.get(other.context.castId()) : other.center;
            if (point == null || point.method_1025(field.center) > field.definition.radius() * field.definition.radius()
                    || !MagicCastContext.hasClearLineOfSight(field.context.caster(), field.context.world(),
                    field.center.method_1031(0.0, 0.5, 0.0), point.method_1031(0.0, 0.3, 0.0), field.definition.radius() + 1.0)) {
                continue;
            }
            cancelProjectile(other.context.castId());
            MagicVisuals.emit(field.context, "beam", point, field.center.method_1031(0.0, 0.8, 0.0), 0.35, 12);
            field.dispelled++;
            allowance--;
            changed = true;
        }
        // Every victim is checked for tracked protections, whether or not control is still
        // allowed.
        for (class_1309 target : victims) {
            changed |= weakenTrackedProtection(field.context, target, now);
            Long first = field.firstTouched.get(target.method_5667());
            if (first != null && EtherAnomalyPolicy.controlAllowed(target instanceof class_3222,
                    now - first, MagicRules.get(field.context.world().method_8503()).playerControlTicks)) {
                changed |= status(field.context, target, class_1294.field_5911, 24, 0);
            }
        }
        return changed;
    }

    /**
     * Removes at most one effect per call, and only one that this runtime granted and that has not
     * been changed since. Stale stamps are dropped along the way. It returns what method_6016
     * reports for the removal, or false when nothing matched.
     */
    private static boolean weakenTrackedProtection(MagicCastContext context, class_1309 target, long now) {
        Map<class_1291, ProtectionStamp> tracked = MAGIC_PROTECTIONS.get(statusKey(context, target));
        if (tracked == null) {
            return false;
        }
        // A stamp is stale when the effect is gone, expired, at a different amplifier, or off from
        // the expected remaining time by more than 2 ticks. For example, expiry 1300 at now 1200
        // expects 100; 99 remaining passes, 90 does not.
        for (var entry : new ArrayList<>(tracked.entrySet())) {
            class_1293 current = target.method_6112(entry.getKey());
            ProtectionStamp stamp = entry.getValue();
            // Only remove an effect still matching the one this runtime granted.
            if (current == null || stamp.expires() <= now || current.method_5578() != stamp.amplifier()
                    || Math.abs(current.method_5584() - (stamp.expires() - now)) > 2) {
                tracked.remove(entry.getKey());
                continue;
            }
            tracked.remove(entry.getKey());
            return target.method_6016(entry.getKey());
        }
        return false;
    }

    /**
     * Grants each supported ally a one-time field_5907. Dawn gives 120 ticks and also clears five
     * harmful effects; otherwise 200 ticks. Dawn additionally heals wounded allies on every pulse
     * from a per-ally budget.
     */
    private static boolean blessAllies(Session session, boolean dawn) {
        MagicCastContext context = session.context;
        List<class_1309> recipients = supportTargets(context, session.definition, session.center);
        boolean changed = false;
        for (class_1309 ally : recipients) {
            // New allies past 64 blessed ones are skipped, while allies already blessed keep being
            // healed.
            if (!session.blessed.contains(ally.method_5667()) && session.blessed.size() >= 64) {
                continue;
            }
            if (session.blessed.add(ally.method_5667())) {
                // blessed.add returning true marks the first blessing of this ally in this
                // session.
                changed |= status(context, ally, class_1294.field_5907, dawn ? PULSE_TICKS * 6 : PULSE_TICKS * 10, 0);
                if (dawn) {
                    for (class_1291 bad : List.of(class_1294.field_5899, class_1294.field_5920,
                            class_1294.field_5911, class_1294.field_5919, class_1294.field_38092)) {
                        changed |= ally.method_6016(bad);
                    }
                }
            }
            // Only dawn heals, and only allies below full health.
            if (!dawn || ally.method_6032() >= ally.method_6063()) {
                continue;
            }
            float spent = session.healingSpent.getOrDefault(ally.method_5667(), 0.0f);
            float maximum = Math.min(11.0f, MagicRules.get(context.world().method_8503()).maximumHealing);
            // Per pulse, the heal is maximum / pulses, bounded by what remains, then times 0.75
            // with several recipients. For example, maximum 11 over 10 pulses gives 1.1, or 0.825
            // for two allies.
            float amount = Math.min(Math.max(0.0f, maximum - spent), maximum / session.pulses);
            if (recipients.size() > 1) {
                amount *= 0.75f;
            }
            if (amount <= 0.0f) {
                continue;
            }
            float before = ally.method_6032();
            try (var ignored = RenrenixMagicDamageContext.limits(0.0f, amount)) {
                ally.method_6025(amount);
            }
            if (ally.method_6032() > before) {
                session.healingSpent.put(ally.method_5667(), spent + amount);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Each pulse admits eligible creatures under the sky point, nearest first, up to min(16,
     * maximumTargets). It then strikes two of the admitted ones in rotation with void lightning. A
     * target is hurt only while its per-target budget lasts, and the bolt visual still fires.
     */
    private static boolean realityStrikes(Session session, long now) {
        MagicCastContext context = session.context;
        class_243 sky = session.center.method_1031(0.0, 32.0, 0.0);
        int maximum = Math.min(16, MagicRules.get(context.world().method_8503()).maximumTargets);
        List<class_1308> candidates = context.world().method_8390(class_1308.class,
                new class_238(session.center, session.center).method_1014(session.definition.radius()),
                creature -> riftCreatureAllowed(context, creature)
                        && loaded(context.world(), creature.method_19538())
                        && MagicCombatPolicy.distanceToBody(session.center, creature.method_5829())
                        <= session.definition.radius()
                        && lineOfSight(context, sky, creature)).stream()
                .sorted(Comparator.comparingDouble(creature -> creature.method_5707(session.center)))
                .toList();
        // Admission is permanent for the session through firstTouched, so later newcomers are
        // refused once the cap is reached.
        for (class_1309 target : candidates) {
            if (session.firstTouched.size() >= maximum) {
                break;
            }
            session.firstTouched.putIfAbsent(target.method_5667(), now);
        }
        // Only admitted creatures still present and eligible this pulse are struck.
        List<class_1308> admitted = candidates.stream()
                .filter(creature -> session.firstTouched.containsKey(creature.method_5667())).toList();
        if (admitted.isEmpty()) {
            return false;
        }
        boolean changed = false;
        int count = Math.min(2, admitted.size());
        for (int i = 0; i < count; i++) {
            // The cursor rotates through the admitted list. floorMod keeps the index valid even if
            // the counter wraps negative.
            class_1309 target = admitted.get(Math.floorMod(session.strikeCursor++, admitted.size()));
            float spent = session.spent.getOrDefault(target.method_5667(), 0.0f);
            // The per-target total is the definition damage capped by maximumDamage, and
            // realityHitBudget decides each hit from what is already spent.
            float total = Math.min(session.definition.damage(), MagicRules.get(context.world().method_8503()).maximumDamage);
            float amount = MagicUltimatePolicy.realityHitBudget(total, spent);
            if (amount <= 0.0f) {
                continue;
            }
            float charged = MagicCombatPolicy.boundedAmount((float) (amount
                    * JobSkillManager.aptitudeDamageMultiplier(context.caster())), total - spent);
            boolean hurt;
            // The context is limited to the charged amount with no healing allowance. spent grows
            // only when the hit landed.
            try (var ignored = RenrenixMagicDamageContext.limits(charged, 0.0f)) {
                hurt = target.method_5643(context.caster().method_48923()
                        .method_48815(context.caster(), context.caster()), amount);
            }
            if (hurt) {
                session.spent.put(target.method_5667(), spent + charged);
                changed = true;
            }
            lightning(context, target, sky, true);
        }
        return changed;
    }

    /**
     * Logs the cast id, spell id and phase with the exception, then tears the cast down.
     * cancelProjectile removes burns and stops visuals only when a session still exists. The two
     * lines after it cover a cast whose session is already gone, such as a burn failing after
     * expiry.
     */
    private static void failCast(MagicCastContext context, String phase, RuntimeException failure) {
        RenrenixRpMod.LOGGER.error("Magic cast {} / {} failed during {}",
                context.castId(), context.spell().id(), phase, failure);
        cancelProjectile(context.castId());
        BURNS.entrySet().removeIf(e -> e.getValue().context.castId().equals(context.castId()));
        MagicVisuals.stopEffect(context.world(), context.caster().method_5667(), context.castId());
    }

    /**
     * The dimension id string is part of the key, so the same UUID in two dimensions is tracked
     * separately.
     */
    private static StatusKey statusKey(MagicCastContext context, class_1309 target) {
        return new StatusKey(context.world().method_27983().method_29177().toString(), target.method_5667());
    }

    /**
     * Wet through method_5721 on the target, or through an unexpired WET timer.
     */
    private static boolean isWet(MagicCastContext context, class_1309 target) {
        return target.method_5721() || WET.getOrDefault(statusKey(context, target), 0L) > tick(context.world());
    }

    /**
     * A zero or negative budget schedules nothing. An existing entry for the target is replaced,
     * restarting its two hits, while a new target is refused once 256 burns are held.
     */
    private static void scheduleBurn(MagicCastContext context, class_1309 target, float budget) {
        if (budget <= 0.0f) {
            return;
        }
        StatusKey key = statusKey(context, target);
        if (BURNS.size() >= 256 && !BURNS.containsKey(key)) {
            return;
        }
        BURNS.put(key, new Burn(context, target, budget));
    }

    /**
     * Each burn hits for its amount every 20 ticks, starting 20 ticks after scheduling, for two
     * hits in all. It is dropped early when the caster is invalid, the target is disallowed or
     * unloaded, or the target became wet.
     */
    private static void tickBurns(MinecraftServer server, long now) {
        for (Map.Entry<StatusKey, Burn> entry : new ArrayList<>(BURNS.entrySet())) {
            Burn burn = entry.getValue();
            if (burn.context.world().method_8503() != server) {
                continue;
            }
            // Burns from other servers are left untouched by this server's pass.
            if (!validCaster(burn.context) || !hostileAllowed(burn.context, burn.target)
                    || !loaded(burn.context.world(), burn.target.method_19538()) || isWet(burn.context, burn.target)) {
                // remove(key, burn) removes only this exact Burn, so a replacement scheduled under
                // the same key during this loop survives.
                BURNS.remove(entry.getKey(), burn);
                continue;
            }
            if (now < burn.next) {
                continue;
            }
            // next is advanced before dealing damage, so a throwing burn is not retried on the
            // very next tick.
            burn.next = now + PULSE_TICKS;
            RenrenixMagicDamageContext.begin(burn.context.caster());
            try {
                try (var ignored = RenrenixMagicDamageContext.limits(burn.amount, 0.0f)) {
                    burn.target.method_5643(burn.context.caster().method_48923()
                            .method_48815(burn.context.caster(), burn.context.caster()), burn.amount);
                    MagicVisuals.emit(burn.context, "burst", burn.target.method_19538(),
                            burn.target.method_19538(), 0.3, PULSE_TICKS / 2);
                }
            } catch (RuntimeException failure) {
                BURNS.remove(entry.getKey(), burn);
                failCast(burn.context, "burn", failure);
            } finally {
                RenrenixMagicDamageContext.CastOutcome outcome = RenrenixMagicDamageContext.endAndTakeOutcome();
                if (outcome.feedback() != null) {
                    outcome.feedback().send();
                }
            }
            // The count drops after each attempt, including a failed one. For example, the second
            // attempt removes the entry.
            if (--burn.pulses <= 0) {
                BURNS.remove(entry.getKey(), burn);
            }
        }
    }

    /**
     * One pending damage over time: a fixed per-hit amount, the tick of the next hit and the hits
     * left.
     */
    private static final class Burn {
        final MagicCastContext context;
        final class_1309 target;
        final float amount;
        long next;
        int pulses = 2;

        Burn(MagicCastContext context, class_1309 target, float budget) {
            this.context = context;
            this.target = target;
            // The budget is split evenly over the two hits. For example, a reserve of 3 gives 1.5
            // per hit.
            amount = budget / 2.0f;
            next = tick(context.world()) + PULSE_TICKS;
        }
    }

    /**
     * Variant without a health delta: drain receives 0 as health removed.
     */
    private static boolean effects(MagicCastContext context, SpellDefinition definition, class_1309 target,
            boolean hurt) {
        return effects(context, definition, target, hurt, 0.0f);
    }

    /**
     * Applies each effect of the definition to the target and returns whether any of them changed
     * something. Durations come from effectDurationTicks and differ for class_3222 targets.
     * Unknown status strings are ignored.
     */
    private static boolean effects(MagicCastContext context, SpellDefinition definition, class_1309 target,
            boolean hurt, float healthRemoved) {
        boolean changed = false;
        MagicCombatPolicy.Settings rules = MagicRules.get(context.world().method_8503());
        for (SpellDefinition.Effect effect : definition.effects()) {
            // During retaliation the strike targets the attacker, so the shield's own protection,
            // veil and light statuses are not handed to it.
            if (retaliating && "SHIELD".equals(definition.behavior()) && Set.of("protection", "veil", "light")
                    .contains(effect.status())) {
                continue;
            }
            int duration = MagicCombatPolicy.effectDurationTicks(definition, effect,
                    target instanceof class_3222, rules);
            switch (effect.status()) {
                // Wet puts out fire, cancels a pending burn, and sets or extends the wet timer,
                // with new keys capped at 2048. It counts as a change only when the target was not
                // already wet.
                case "wet" -> {
                    if (target.method_5809()) {
                        target.method_5646();
                        changed = true;
                    }
                    StatusKey key = statusKey(context, target);
                    // Cancelling the burn here also discards damage already reserved from the
                    // strike budget for it.
                    BURNS.remove(key);
                    boolean fresh = WET.getOrDefault(key, 0L) <= tick(context.world());
                    if (WET.size() < 2048 || WET.containsKey(key)) {
                        WET.put(key, tick(context.world()) + duration);
                    }
                    RenrenixMagicDamageContext.recordStatusEffectTarget(TrainingDummyManager.isDummy(target),
                            fresh, -1, 0);
                    changed |= fresh;
                }
                case "burn" -> changed |= hurt;
                // Frost on a wet target gains one amplifier level, and the result is always capped
                // at 1. For example, amplifier 0 when wet gives 1, and amplifier 1 when wet stays
                // 1.
                case "frost", "slow" -> changed |= status(context, target, class_1294.field_5909, duration,
                        Math.min(1, effect.amplifier() + ("frost".equals(effect.status()) && isWet(context, target) ? 1 : 0)));
                case "shadow" -> changed |= status(context, target,
                        class_1294.field_38092, duration, 0);
                case "weakness" -> changed |= status(context, target, class_1294.field_5911, duration, 0);
                case "electrified", "mark" -> changed |= status(context, target, class_1294.field_5912, duration, 0);
                case "protection" -> changed |= status(context, target,
                        class_1294.field_5907, duration, 0);
                case "veil" -> changed |= status(context, target,
                        class_1294.field_5905, duration, 0);
                case "light" -> changed |= status(context, target,
                        class_1294.field_5925, duration, 0);
                // Drain heals the caster from the health this hit removed, only when the hit
                // landed and the caster is below method_6063. The heal runs inside a context
                // limited to that amount.
                case "drain" -> {
                    float healing = MagicCombatPolicy.drainHealing(healthRemoved);
                    if (hurt && healing > 0.0f && context.caster().method_6032() < context.caster().method_6063()) {
                        float before = context.caster().method_6032();
                        try (var ignored = RenrenixMagicDamageContext.limits(0.0f, healing)) {
                            context.caster().method_6025(healing);
                        }
                        changed |= context.caster().method_6032() > before;
                    }
                }
                default -> {
                }
            }
        }
        return changed;
    }

    /**
     * Applies the effect through method_37222 with the caster as source. The duration is at least
     * 1 tick.
     */
    private static boolean status(MagicCastContext context, class_1309 target, class_1291 effect,
            int duration, int amplifier) {
        // Visibility is decided from the spell's own definition and the target's method_5767, so
        // silent supports and targets in that state show no particles.
        boolean visible = !MagicCombatPolicy.silentSupport(context.spell().definition()) && !target.method_5767();
        // absent is read before applying, so only a protection that was newly granted here is
        // tracked, never one refreshed on top of another source's effect.
        boolean absent = target.method_6112(effect) == null;
        boolean changed = target.method_37222(new class_1293(effect, Math.max(1, duration),
                amplifier, false, visible, true), context.caster());
        // Remember protective effects granted here so they can be weakened later.
        if (changed && absent && Set.of(class_1294.field_5907, class_1294.field_5898,
                class_1294.field_5918, class_1294.field_5905).contains(effect)
                && MAGIC_PROTECTIONS.size() < 2048) {
            MAGIC_PROTECTIONS.computeIfAbsent(statusKey(context, target), ignored -> new HashMap<>())
                    .put(effect, new ProtectionStamp(amplifier, tick(context.world()) + Math.max(1, duration)));
        }
        return changed;
    }

    /**
     * Heals each supported, wounded target with a share of a total bounded by healingLimit for the
     * rank. The share falls to 75% when there are several targets. With a session, spent and the
     * successful pulse count per target make later pulses draw from the same budget.
     */
    private static boolean heal(MagicCastContext context, SpellDefinition definition, List<class_1309> targets,
            Session session, int pulses) {
        boolean changed = false;
        MagicCombatPolicy.Settings rules = MagicRules.get(context.world().method_8503());
        float total = MagicCombatPolicy.boundedAmount(definition.damage(),
                MagicCombatPolicy.healingLimit(definition.rank(), rules));
        // Example: a total of 8 over two targets with a healing pulse share of 0.5 requests 8 ×
        // 0.75 × 0.5 = 3.0.
        float group = targets.size() > 1 ? 0.75f : 1.0f;
        for (class_1309 target : targets) {
            if (!supportAllowed(context, target) || target.method_6032() >= target.method_6063()) {
                continue;
            }
            float before = target.method_6032();
            float spent = session == null ? 0.0f : session.spent.getOrDefault(target.method_5667(), 0.0f);
            float budget = Math.max(0.0f, total - spent);
            int pulseIndex = session == null ? 0
                    : session.successfulHealingPulses.getOrDefault(target.method_5667(), 0);
            // The pulse index counts heals that actually raised health, like the damage index in
            // strike.
            float requested = (float) (total * group * MagicCombatPolicy.healingPulseShare(pulses, pulseIndex));
            float charged = MagicCombatPolicy.boundedAmount((float) (requested
                    * JobSkillManager.aptitudeSupportMultiplier(context.caster())), budget);
            // method_6025 receives the requested amount, while the context allows only the charged
            // amount, which includes the aptitude multiplier and is bounded by the budget.
            try (var ignored = RenrenixMagicDamageContext.limits(0.0f, charged)) {
                target.method_6025(requested);
            }
            if (target.method_6032() > before) {
                // Spells whose id starts with sacre_ report the health actually gained to
                // PaladinMastery.
                if (context.spell().id().startsWith("sacre_")) {
                    PaladinMastery.onSacredHealing(context.caster(), target, target.method_6032() - before);
                }
                changed = true;
                if (session != null) {
                    session.spent.put(target.method_5667(), spent + charged);
                    session.successfulHealingPulses.put(target.method_5667(), pulseIndex + 1);
                }
                if ("sacre_soin_mineur".equals(definition.id())) {
                    class_243 recipient = target.method_19538().method_1031(0.0, target.method_17682() * 0.55, 0.0);
                    MagicVisuals.emit(context, "beam", context.caster().method_33571().method_1031(0.0, -0.25, 0.0),
                            recipient, 0.35, 12);
                    MagicVisuals.attach(context, target, "mend", 0.8, 28);
                    MagicVisuals.playSound(context, recipient, "impact");
                }
            }
        }
        return changed;
    }

    /**
     * Applies the spell's effects, removes six harmful statuses from each supported target and
     * records each removal attempt. It then heals the same targets.
     */
    private static boolean cleanse(MagicCastContext context, SpellDefinition definition) {
        List<class_1309> targets = supportTargets(context, definition, supportPoint(context));
        boolean changed = false;
        for (class_1309 target : targets) {
            changed |= effects(context, definition, target, false);
            for (class_1291 effect : List.of(class_1294.field_5899, class_1294.field_5920,
                    class_1294.field_5909, class_1294.field_5911, class_1294.field_5919,
                    class_1294.field_38092)) {
                boolean removed = target.method_6016(effect);
                RenrenixMagicDamageContext.recordStatusEffectTarget(TrainingDummyManager.isDummy(target), removed, -1, 0);
                changed |= removed;
            }
        }
        // heal is evaluated before ||, so it always runs, even when the cleanse already changed
        // something.
        return heal(context, definition, targets, null, 1) || changed;
    }

    private static boolean support(MagicCastContext context, SpellDefinition definition) {
        return support(context, definition, true);
    }

    /**
     * Applies the spell's effects to each supported target around supportPoint. PHASE also grants
     * field_5905 for the rule-clamped duration. The attached visual lasts at least 20 ticks and is
     * skipped for silent supports, for targets in the method_5767 state, and when the caller
     * passes false.
     */
    private static boolean support(MagicCastContext context, SpellDefinition definition, boolean attachVisual) {
        boolean changed = false;
        String shape = "LIGHT".equals(definition.behavior()) ? "light"
                : "PHASE".equals(definition.behavior()) ? "phase" : "ward";
        int duration = MagicCombatPolicy.durationTicks(definition, MagicRules.get(context.world().method_8503()));
        for (class_1309 target : supportTargets(context, definition, supportPoint(context))) {
            // received is true only when an effect or the phase status changed this target, so no
            // visual is attached to targets that gained nothing.
            boolean received = effects(context, definition, target, false);
            if ("PHASE".equals(definition.behavior())) {
                received |= status(context, target, class_1294.field_5905, duration, 0);
            }
            if (received && attachVisual && !MagicCombatPolicy.silentSupport(definition) && !target.method_5767()) {
                MagicVisuals.attach(context, target, shape, 0.8, Math.max(20, duration));
            }
            changed |= received;
        }
        return changed;
    }

    /**
     * A single-target strike on the context's living target, centered on it. There is no target or
     * no permission to harm it yields false.
     */
    private static boolean mark(MagicCastContext context, SpellDefinition definition) {
        class_1309 target = context.targetLivingEntity();
        return target != null && hostileAllowed(context, target)
                ? strike(context, definition, List.of(target), target.method_19538(), null, 1) : false;
    }

    /**
     * Applies field_5912 to every allowed target within the spell's range (at least 1) around the
     * caster, for the rule-clamped duration.
     */
    private static boolean detect(MagicCastContext context, SpellDefinition definition) {
        boolean changed = false;
        for (class_1309 target : targets(context, context.caster().method_19538(), Math.max(1, definition.range()), false)) {
            changed |= status(context, target, class_1294.field_5912,
                    MagicCombatPolicy.durationTicks(definition, MagicRules.get(context.world().method_8503())), 0);
        }
        return changed;
    }

    /**
     * Cancels non-projectile sessions whose center is within the radius of the point and visible
     * from the caster's eye. The session must belong to the caster or to someone the caster may
     * harm. Hostile targets around the point then lose four protection statuses and take a strike.
     * The caster gets a summary text whose count adds cancelled sessions and removed protections.
     */
    private static boolean dispel(MagicCastContext context, SpellDefinition definition, class_243 point) {
        int removed = 0;
        for (Session session : new ArrayList<>(SESSIONS.values())) {
            if (session.projectile || session.context.world() != context.world()
                    || session.center.method_1025(point) > definition.radius() * definition.radius()
                    || !MagicCastContext.hasClearLineOfSight(context.caster(), context.world(),
                    context.caster().method_33571(), session.center.method_1031(0.0, 0.5, 0.0),
                    context.caster().method_33571().method_1022(session.center.method_1031(0.0, 0.5, 0.0)))) {
                continue;
            }
            // The caster's own sessions are always dispellable.
            if (session.context.caster() != context.caster() && !hostileAllowed(context, session.context.caster())) {
                continue;
            }
            cancelProjectile(session.context.castId());
            removed++;
        }
        // The victim list is built after the cancellations, from hostile targets only, so allies
        // keep their protections.
        List<class_1309> victims = targets(context, point, Math.max(1.0, definition.radius()), false);
        int protections = 0;
        for (class_1309 target : victims) {
            for (class_1291 effect : List.of(class_1294.field_5907, class_1294.field_5898,
                    class_1294.field_5918, class_1294.field_5905)) {
                boolean changed = target.method_6016(effect);
                if (changed) {
                    protections++;
                }
                RenrenixMagicDamageContext.recordStatusEffectTarget(TrainingDummyManager.isDummy(target), changed, -1, 0);
            }
        }
        // productive is true if anything happened: a hit, a cancelled session or a removed
        // protection.
        boolean hurt = strike(context, definition, victims, point, null, 1);
        boolean productive = hurt || removed > 0 || protections > 0;
        class_5250 message = !productive
                ? RpText.error("Nullification : aucune cible hostile ni protection dissipable à portée. Aucun mana consommé.")
                : RpText.success("Nullification : onde d’Éther libérée, " + (removed + protections) + " protection(s) ou effet(s) dissipé(s).");
        // The message goes to the action bar through the damage context when it can be deferred,
        // and is sent directly otherwise.
        if (!RenrenixMagicDamageContext.deferActionBar(context.caster(), message)) {
            context.caster().method_7353(message, true);
        }
        return productive;
    }

    /**
     * Dash or blink: steps 0.25 blocks at a time along the look vector up to movementRange and
     * keeps the last free spot that has solid ground below. A damaging dash also leaves a zone at
     * the starting point. The position grant is registered before the method_14251 teleport, and
     * then the spell's effects apply to the caster.
     */
    private static boolean move(MagicCastContext context, SpellDefinition definition) {
        class_3222 caster = context.caster();
        // Refused when the caster is method_5765, method_6128 or has ability field_7479 set.
        if (caster.method_5765() || caster.method_6128() || caster.method_31549().field_7479) {
            return false;
        }
        class_243 start = caster.method_19538();
        class_243 look = caster.method_5828(1.0f).method_1029();
        class_243 destination = start;
        double maximum = MagicCombatPolicy.movementRange(definition);
        // Walk along the look direction, keeping the last free spot that stands on solid ground.
        for (double distance = 0.25; distance <= maximum; distance += 0.25) {
            class_243 candidate = start.method_1019(look.method_1021(distance));
            if (!loaded(context.world(), candidate)
                    || !context.world().method_8621().method_11952(class_2338.method_49638(candidate))
                    || !context.world().method_8587(caster, caster.method_5829().method_997(candidate.method_1020(start)))
                    || !context.world().method_8316(class_2338.method_49638(candidate)).method_15769()) {
                break;
            }
            // Example: a range of 4 over 3 blocks of floor followed by a gap keeps the spot at 3.0
            // blocks, even though the walk continues over the gap until it hits an obstacle.
            if (!context.world().method_8320(class_2338.method_49638(candidate).method_10074()).method_26220(context.world(), class_2338.method_49638(candidate).method_10074()).method_1110()) {
                destination = candidate;
            }
        }
        // The move must cover more than about 0.71 blocks (0.5 squared), or nothing happens and
        // the cast fails.
        if (start.method_1025(destination) < 0.5) {
            return false;
        }
        // The zone is created before teleporting. If it is refused, for example by canAdd limits,
        // the caster is not moved.
        if (definition.damage() > 0 && !zone(context, definition, start, MagicRules.get(context.world().method_8503()))) {
            return false;
        }
        // DASH uses the DASH capability and BLINK the TELEPORT one, with the spell id as metadata.
        RenrenixSecurity.grantPosition(caster,
                "DASH".equals(definition.behavior()) ? SecurityCapability.DASH : SecurityCapability.TELEPORT,
                source(context), context.world(), destination, 0.5, 1500L,
                Map.of("spell", definition.id()));
        caster.method_14251(context.world(), destination.field_1352, destination.field_1351, destination.field_1350,
                caster.method_36454(), caster.method_36455());
        effects(context, definition, caster, false);
        MagicVisuals.emit(context, "beam", start.method_1031(0.0, 1.0, 0.0), destination.method_1031(0.0, 1.0, 0.0), 0.5, 12);
        return true;
    }

    /**
     * Adds a knockback away from the center; a negative strength pulls toward it. The velocity is
     * the normalized offset times the strength plus 0.1 upward. For example, strength 0.45 on a
     * target 3 blocks east adds (0.45, 0.1, 0). Always returns true.
     */
    private static boolean push(MagicCastContext context, class_1309 target, class_243 center, double strength) {
        class_243 delta = target.method_19538().method_1020(center);
        // A target within 0.1 blocks of the center has no usable direction, so the caster's look
        // vector is used instead.
        if (delta.method_1027() < 0.01) {
            delta = context.caster().method_5828(1f);
        }
        // class_3222 targets receive a knockback grant matching the magnitude of the added
        // velocity.
        class_243 velocity = delta.method_1029().method_1021(strength).method_1031(0.0, 0.1, 0.0);
        if (target instanceof class_3222 player) {
            RenrenixSecurity.grantScalar(player, SecurityCapability.KNOCKBACK, source(context), velocity.method_1033(), 1500L);
        }
        target.method_18799(target.method_18798().method_1019(velocity));
        target.field_6037 = true;
        return true;
    }

    /**
     * Applies field_5902 for the given ticks. class_3222 targets other than the caster are held to
     * playerControlTicks.
     */
    private static boolean lift(MagicCastContext context, class_1309 target, int ticks) {
        if (target instanceof class_3222 && target != context.caster()) {
            ticks = Math.min(ticks, MagicRules.get(context.world().method_8503()).playerControlTicks);
        }
        if (target instanceof class_3222 player) {
            // The grant's lifetime is ticks × 50 + 500. For example, 40 ticks give 2500.
            RenrenixSecurity.grantScalar(player, SecurityCapability.LEVITATION, source(context), 1.0, ticks * 50L + 500L);
        }
        return status(context, target, class_1294.field_5902, ticks, 0);
    }

    /**
     * The aimed living target when it may be supported; otherwise the caster's feet.
     */
    private static class_243 supportPoint(MagicCastContext context) {
        class_1309 target = context.targetLivingEntity();
        return target != null && supportAllowed(context, target) ? target.method_19538() : context.caster().method_19538();
    }

    /**
     * A zero radius yields the supportable aimed target, or else the caster, who is returned
     * without passing supportAllowed. A positive radius yields supportable entities in the area
     * that are visible from 0.5 above the center, limited to maximumTargets.
     */
    private static List<class_1309> supportTargets(MagicCastContext context, SpellDefinition definition, class_243 center) {
        if (definition.radius() <= 0.0) {
            class_1309 target = context.targetLivingEntity();
            return List.of(target != null && supportAllowed(context, target) ? target : context.caster());
        }
        return context.livingInArea(center, definition.radius()).stream()
                .filter(t -> supportAllowed(context, t)
                        && lineOfSight(context, center.method_1031(0.0, 0.5, 0.0), t))
                .limit(MagicRules.get(context.world().method_8503()).maximumTargets).toList();
    }

    /**
     * Hostile area query. The radius is capped at 48, bodies are measured from the center, and
     * each target must be visible from 0.3 above the center. The result is sorted nearest first
     * and trimmed to maximumTargets. The cone variant keeps targets whose direction from the
     * caster has a dot product of at least 0.65 with the look vector, roughly 49 degrees either
     * side.
     */
    private static List<class_1309> targets(MagicCastContext context, class_243 center, double radius, boolean cone) {
        // The 48 cap also bounds the box handed to method_8390.
        double bounded = Math.min(48.0, radius);
        return context.world().method_8390(class_1309.class, new class_238(center, center).method_1014(bounded),
                        t -> hostileAllowed(context, t) && MagicCombatPolicy.distanceToBody(center, t.method_5829()) <= bounded
                                && lineOfSight(context, center.method_1031(0.0, 0.3, 0.0), t)
                                && (!cone || t.method_19538().method_1020(context.caster().method_19538()).method_1029()
                                .method_1026(context.caster().method_5828(1f)) >= 0.65)).stream()
                .sorted(Comparator.comparingDouble(t -> t.method_5707(center)))
                .limit(MagicRules.get(context.world().method_8503()).maximumTargets).toList();
    }

    /**
     * Decides whether the caster may harm a target: never itself, never a target failing
     * baseTarget. class_3222 targets go through hostilePlayerAllowed with the method_3852 setting,
     * alliance, staff outside RP mode and the downed, method_7325 or method_7337 state. Any other
     * entity is allowed unless method_5722 holds with the caster.
     */
    public static boolean hostileAllowed(MagicCastContext context, class_1309 target) {
        if (target == context.caster() || !baseTarget(context, target)) {
            return false;
        }
        if (target instanceof class_3222 player) {
            return MagicCombatPolicy.hostilePlayerAllowed(context.world().method_8503().method_3852(),
                    allies(context.caster(), player), StaffManager.isStaff(player) && !StaffManager.isRpMode(player),
                    DeathManager.isDowned(player) || player.method_7325() || player.method_7337(),
                    MagicRules.get(context.world().method_8503()));
        }
        return !target.method_5722(context.caster());
    }

    /**
     * Decides whether the caster may help a target: it must pass baseTarget and not be class_1588.
     * class_3222 targets are judged by supportPlayerAllowed from self, alliance and the downed or
     * method_7325 state.
     */
    private static boolean supportAllowed(MagicCastContext context, class_1309 target) {
        return baseTarget(context, target) && !(target instanceof class_1588)
                && (!(target instanceof class_3222 p) || MagicCombatPolicy.supportPlayerAllowed(p == context.caster(),
                allies(context.caster(), p), DeathManager.isDowned(p) || p.method_7325()));
    }

    /**
     * Common floor for both checks: the target exists, method_5805 holds, it is in the cast's
     * world, and RenrenixNpcEntity permits targeting it.
     */
    private static boolean baseTarget(MagicCastContext context, class_1309 target) {
        return target != null && target.method_5805() && target.method_37908() == context.world()
                && RenrenixNpcEntity.isCombatTargetAllowed(target);
    }

    /**
     * Two class_3222 are allies when they are the same object, when method_5722 holds between
     * them, or when any faction of the caster's player code has the other's code as a member.
     */
    private static boolean allies(class_3222 caster, class_3222 other) {
        if (caster == other || caster.method_5722(other)) {
            return true;
        }
        // A player code of 0 or less never matches a faction, so such players are allies only
        // through the first test.
        int otherCode = RpDataManager.get(other).getPlayerCode();
        return otherCode > 0 && FactionManager.memberships(caster.method_5682(),
                RpDataManager.get(caster).getPlayerCode()).stream().anyMatch(f -> f.hasMember(otherCode));
    }

    /**
     * Checks a clear line from the given point to the target's eye, with the maximum distance set
     * to exactly that segment's length.
     */
    private static boolean lineOfSight(MagicCastContext context, class_243 from, class_1309 target) {
        return MagicCastContext.hasClearLineOfSight(context.caster(), context.world(), from,
                target.method_33571(), from.method_1022(target.method_33571()));
    }

    /**
     * A caster stays valid only while MagicManager still allows the spell and the caster is alive,
     * not removed, not method_7325, not downed and in the cast's world. The server's player list
     * must also return this very object for its UUID. If the list maps the UUID to another object,
     * every session of the old context ends on the next tick.
     */
    private static boolean validCaster(MagicCastContext context) {
        return MagicManager.canMaintainSpell(context.caster(), context.spell())
                && context.caster().method_5805() && !context.caster().method_31481()
                && !context.caster().method_7325() && !DeathManager.isDowned(context.caster())
                && context.caster().method_37908() == context.world()
                && context.world().method_8503().method_3760().method_14602(context.caster().method_5667())
                == context.caster();
    }

    /**
     * A point counts as loaded when method_22340 holds for its block position.
     */
    private static boolean loaded(class_3218 world, class_243 point) {
        return world.method_22340(class_2338.method_49638(point));
    }

    /**
     * The same unsigned server tick as tick(MinecraftServer), so expiries compare consistently
     * across both.
     */
    private static long tick(class_3218 world) {
        return Integer.toUnsignedLong(world.method_8503().method_3780());
    }

    /**
     * Source tag naming the spell, handed to the security grants for movement, knockback and
     * levitation.
     */
    private static String source(MagicCastContext context) {
        return "renrenix_rp:spell/" + context.spell().id();
    }

    /**
     * Amplifier and expiry tick of a protection status() granted, used to tell whether the current
     * effect is still the one granted.
     */
    private record ProtectionStamp(int amplifier, long expires) {
    }

    /**
     * Mutable state of one deferred cast, owned by SESSIONS. Its final fields fix the anchor, the
     * box and the timing at creation. The maps and sets accumulate per-target budgets, pulse
     * counts and one-time actions for the session's whole life.
     */
    private static final class Session {
        final MagicCastContext context;
        final SpellDefinition definition;
        final class_243 center;
        final class_238 wall;
        final long expires;
        final int duration;
        final int pulses;
        final boolean projectile;
        /**
         * Damage or healing already charged per target, so repeated pulses, burns and chain hops
         * never exceed the per-target budget.
         */
        final Map<UUID, Float> spent = new HashMap<>();
        final Map<UUID, Integer> successfulDamagePulses = new HashMap<>();
        final Map<UUID, Integer> successfulHealingPulses = new HashMap<>();
        final Map<UUID, Float> healingSpent = new HashMap<>();
        final Set<UUID> blessed = new HashSet<>();
        float drained;
        int strikeCursor;
        int dispelled;
        int replayCursor;
        boolean finalEcho;
        /**
         * Negative means no override. strikeShare sets it between 0 and 1 for a single strike.
         */
        double pulseShareOverride = -1.0;
        /**
         * Traces captured once at cast time for memory replay; empty for every other spell.
         */
        List<MagicWorldMemory.Trace> memories = List.of();
        class_243 previousCasterPosition;
        long nextPulse;
        /**
         * Targets that have already received this session's status effects, so effects apply only
         * once per target.
         */
        final Set<UUID> controlled = new HashSet<>();
        final Set<UUID> absorbed = new HashSet<>();
        /**
         * Tick of first contact per target. It drives the control windows, extinction suppression,
         * rift and reality admissions, and the 64-target cap in strike.
         */
        final Map<UUID, Long> firstTouched = new HashMap<>();
        /**
         * Targets already hit by the horizon chain, which never returns to a visited target.
         */
        final Set<UUID> horizonVisited = new HashSet<>();
        class_243 horizonOrigin;

        /**
         * The session starts at the current tick and expires duration ticks later. The first pulse
         * comes no earlier than one tick after creation, and later for ultimates with an opening.
         */
        Session(MagicCastContext context, SpellDefinition definition, class_243 center, class_238 wall, long now, int duration,
                boolean projectile) {
            this.context = context;
            this.definition = definition;
            this.center = center;
            this.wall = wall;
            this.duration = duration;
            this.expires = now + duration;
            this.nextPulse = now + 1L;
            // Ultimates get their pulse count from the active window, other sessions from
            // pulseCount(duration). Strike and heal split their budgets by this number.
            this.pulses = MagicUltimatePolicy.ultimate(definition.id())
                    ? MagicUltimatePolicy.activePulses(definition.id(), duration) : MagicCombatPolicy.pulseCount(duration);
            // Example: an ultimate with a 40-tick opening created at tick 500 first pulses at 540,
            // while a plain zone pulses at 501.
            this.nextPulse = now + Math.max(1, MagicUltimatePolicy.openingTicks(definition.id()));
            this.projectile = projectile;
            this.previousCasterPosition = context.caster().method_19538();
        }
    }

    /**
     * Key for wet timers, burns, rift captures and tracked protections: dimension id plus entity
     * UUID.
     */
    private record StatusKey(String dimension, UUID target) {
    }
}
