/*
 * Runs the follow-up effects of elemental arrows after an accepted hit. acceptedImpact checks
 * range, per-arrow reuse and per-owner recovery, then queues a Sequence. The server calls tick
 * once per tick: it purges expired entries from the four maps and advances each queued Sequence
 * through its element handler. A sequence advances one phase each time its age reaches nextAge,
 * and it is dropped when its handler reports it finished or a validity check fails. The handlers
 * share targets to find candidates, strike to apply capped damage, and impulse and cue for
 * knockback and visuals. All state is static and keyed by the owner's or the arrow's UUID.
 */
package fr.renrenix.rp.jobs.archer;

import fr.renrenix.rp.damage.CustomMagicProtection;
import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.jobs.JobSkillPhysicalDamageContext;
import fr.renrenix.rp.jobs.combat.CombatBossClassifier;
import fr.renrenix.rp.jobs.combat.JobCombatSupport;
import fr.renrenix.rp.network.ArcherArrowVisualPackets;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

public final class ArcherElementalAmmunition {
	/**
	 * Queued effects, appended by acceptedImpact and removed by tick or clear; capped at
	 * ArcherElementalPolicy.MAX_SEQUENCES.
	 */
	private static final List<Sequence> SEQUENCES = new ArrayList<>();
	/**
	 * Tick and element of each owner's last impact that started a sequence, used to size the next
	 * recovery wait.
	 */
	private static final Map<UUID, LastImpact> RECOVERY = new HashMap<>();
	/**
	 * Arrow UUID to expiry tick, so one arrow starts at most one sequence within 200 ticks of its
	 * first accepted impact.
	 */
	private static final Map<UUID, Long> USED_PROJECTILES = new HashMap<>();
	/**
	 * Owner UUID to the tick before which the recovery message is not sent again.
	 */
	private static final Map<UUID, Long> NOTICES = new HashMap<>();
	/**
	 * Owner UUID to the tick when the 120-tick legendary cooldown ends.
	 */
	private static final Map<UUID, Long> LEGENDARY_RECOVERY = new HashMap<>();

	private ArcherElementalAmmunition() {}

	public static void acceptedImpact(class_3222 owner, class_1309 target,
			class_1665 arrow, ArcherArrowType type) {
		if (type == null || !type.elemental() || !ArcherAmmunition.allowed(owner, type)
				|| target.method_37908() != owner.method_37908()
				|| owner.method_5858(target) > 64D * 64D
				|| USED_PROJECTILES.containsKey(arrow.method_5667()))
			return;
		// The server tick counter is read as unsigned and widened, so it stays non-negative after
		// passing Integer.MAX_VALUE.
		long now = Integer.toUnsignedLong(owner.method_5682().method_3780());
		// When 4096 arrows are already tracked, new impacts are ignored until tick purges expired
		// entries.
		if (USED_PROJECTILES.size() >= 4096)
			return;
		// The arrow is marked used before the recovery check, so an arrow refused for recovery
		// does not get a second try.
		USED_PROJECTILES.put(arrow.method_5667(), now + 200L);
		LastImpact previous = RECOVERY.get(owner.method_5667());
		int cadence = ArcherMasteryCombat.elementalCadenceRank(owner, arrow);
		// Switching element lowers the wait: previous WATER, now EARTH at cadence rank 2 gives 36
		// - 8 = 28 ticks; the same element always waits 36.
		int wait = ArcherElementalPolicy.recoveryTicks(previous != null && previous.type() != type,
				cadence);
		// An impact is refused if it comes too soon after the previous one, or if the arrow is
		// legendary and the legendary cooldown is still running.
		if (previous != null && now - previous.tick() < wait
				|| type.legendary() && LEGENDARY_RECOVERY.getOrDefault(owner.method_5667(), 0L) > now) {
			// The message is throttled to at most once every 20 ticks per owner.
			if (NOTICES.getOrDefault(owner.method_5667(), 0L) <= now) {
				owner.method_7353(RpText.info("La pointe élémentaire reprend sa force."), true);
				NOTICES.put(owner.method_5667(), now + 20L);
			}
			return;
		}
		// RECOVERY is only updated once a sequence is sure to start, so a refusal from this cap
		// costs no recovery time.
		if (SEQUENCES.size() >= ArcherElementalPolicy.MAX_SEQUENCES)
			return;
		RECOVERY.put(owner.method_5667(), new LastImpact(now, type));
		if (type.legendary())
			LEGENDARY_RECOVERY.put(owner.method_5667(), now + 120L);
		SEQUENCES.add(new Sequence(owner, target, arrow, type));
	}

	public static void tick(MinecraftServer server) {
		long now = Integer.toUnsignedLong(server.method_3780());
		// Purging before the sequence loop keeps every map bounded even when no new impacts
		// arrive.
		USED_PROJECTILES.values().removeIf(expires -> expires < now);
		RECOVERY.values().removeIf(last -> now - last.tick() > 200L);
		LEGENDARY_RECOVERY.values().removeIf(expires -> expires <= now);
		NOTICES.values().removeIf(expires -> expires < now);
		Iterator<Sequence> iterator = SEQUENCES.iterator();
		while (iterator.hasNext()) {
			Sequence s = iterator.next();
			class_3222 owner = server.method_3760().method_14602(s.owner);
			long age = now - s.started;
			// A sequence is dropped without finishing if its owner has left, changed world, lost
			// the right to the element, moved more than 64 from the origin, or it has lived past
			// MAX_LIFETIME (32 ticks), or if the origin's block position fails the world check.
			if (owner == null || owner.method_37908() != s.world
					|| !ArcherAmmunition.allowed(owner, s.type)
					|| owner.method_5707(s.origin) > 64D * 64D
					|| age > ArcherElementalPolicy.MAX_LIFETIME
					|| !s.world.method_22340(class_2338.method_49638(s.origin))) {
				iterator.remove();
				continue;
			}
			// Waits until the phase's scheduled age, so each call advances at most one phase per
			// tick.
			if (age < nextAge(s))
				continue;
			// Each handler returns true when the sequence is finished; an unknown element ends at
			// once.
			boolean done = switch (s.type) {
				case EARTH -> earth(owner, s);
				case WATER -> water(owner, s);
				case LIGHTNING -> lightning(owner, s);
				case INFERNO -> inferno(owner, s);
				case DARKNESS -> darkness(owner, s);
				case LIGHT -> light(owner, s);
				default -> true;
			};
			if (done)
				iterator.remove();
		}
	}

	/**
	 * Age, in ticks since start, at which the current phase fires: INFERNO fires at 12, 18 and 24,
	 * DARKNESS at 8, 16 and 24, EARTH and WATER at 12, 15 and 18. A phase scheduled beyond
	 * MAX_LIFETIME never runs.
	 */
	private static int nextAge(Sequence s) {
		return switch (s.type) {
			case EARTH, WATER -> 12 + s.phase * 3;
			case LIGHTNING -> 12 + s.phase * 3;
			case INFERNO -> 12 + s.phase * 6;
			case DARKNESS -> 8 + s.phase * 8;
			case LIGHT -> 12;
			default -> 12;
		};
	}

	/**
	 * Three strikes stepping forward horizontally from the origin at 0, 1.6 and 3.2; the sequence
	 * ends early when the straight ray from the origin to the next point hits a block.
	 */
	private static boolean earth(class_3222 owner, Sequence s) {
		class_243 forward = horizontal(s.direction);
		class_243 point = s.origin.method_1019(forward.method_1021(s.phase * 1.6));
		if (!clear(owner, s.origin, point))
			return true;
		cue(owner, s, point, forward, false);
		for (class_1309 target : targets(owner, s, point, 1.65)) {
			if (strike(owner, s, target, point)) {
				double lift = ArcherElementalPolicy.force(0.46,
						target instanceof class_1657,
						target.method_26825(class_5134.field_23718));
				// Lift is 0.46 scaled by force, and is only applied when the raised bounding box
				// passes the world's check; vertical speed is only ever raised, never lowered.
				if (lift > 0D && s.world.method_8587(target,
						target.method_5829().method_989(0D, lift, 0D))) {
					class_243 v = target.method_18798();
					target.method_18800(v.field_1352, Math.max(v.field_1351, lift), v.field_1350);
					target.field_6037 = true;
				}
			}
		}
		return ++s.phase >= 3;
	}

	/**
	 * Three strikes at 0, 1.5 and 3.0 ahead, with search radius and lane width growing 0.3 per
	 * phase; each struck target is pushed forward with strength 0.8.
	 */
	private static boolean water(class_3222 owner, Sequence s) {
		class_243 forward = horizontal(s.direction);
		class_243 point = s.origin.method_1019(forward.method_1021(s.phase * 1.5));
		if (!clear(owner, s.origin, point))
			return true;
		cue(owner, s, point, forward, false);
		for (class_1309 target : targets(owner, s, point, 1.5 + s.phase * 0.3)) {
			// The lane starts 0.3 behind the origin and runs 5.5 forward, tested at the target's
			// mid-height; a failing target is skipped before strike, so it is not added to the hit
			// set.
			if (!ArcherElementalPolicy.insideLane(s.origin.method_1020(forward.method_1021(0.3)), forward,
					target.method_19538().method_1031(0D, target.method_17682() * 0.5, 0D),
					5.5, 1.6 + s.phase * 0.3)
					|| !strike(owner, s, target, point))
				continue;
			target.method_5646();
			impulse(target, forward, 0.8);
		}
		return ++s.phase >= 3;
	}

	/**
	 * Phase 0 strikes the arrow's own target; phases 1 to 3 each chain to one new target within 4
	 * of the last chain point, so at most three jumps follow.
	 */
	private static boolean lightning(class_3222 owner, Sequence s) {
		// The primary must be alive and within 4 of the origin (16 squared); if it died from the
		// arrow itself, only the sky bolt visual plays at the origin.
		if (s.phase == 0) {
			class_1309 target = s.world.method_14190(s.primary) instanceof class_1309 living
					? living : null;
			if (target != null && target.method_5805() && target.method_5707(s.origin) <= 16D
					&& owner.method_5858(target) <= 64D * 64D
					&& strike(owner, s, target, s.origin)) {
				class_243 point = target.method_19538().method_1031(0D,
						target.method_17682() * 0.5, 0D);
				s.chainPoint = point;
				skyfallCue(owner, s, target.method_19538(), point);
			} else if (s.primaryKilledAtImpact) {
				skyfallCue(owner, s, s.origin, s.origin);
			}
			// The primary is recorded as hit even when the strike failed, so the chain can never
			// jump back to it.
			s.hit.add(s.primary);
			s.phase++;
			return false;
		}
		// targets sorts by distance, so the chain jumps to the nearest candidate that accepts
		// damage.
		List<class_1309> candidates = targets(owner, s, s.chainPoint, 4D);
		for (class_1309 target : candidates) {
			if (strike(owner, s, target, s.chainPoint)) {
				class_243 next = target.method_19538().method_1031(0D,
						target.method_17682() * 0.5, 0D);
				cue(owner, s, s.chainPoint, next.method_1020(s.chainPoint), true);
				s.chainPoint = next;
				if (target.method_6115())
					target.method_6021();
				return ++s.phase >= 4;
			}
		}
		// No candidate accepted the strike, so the chain stops.
		return true;
	}

	/**
	 * Spawns the bolt entity at the target's feet and draws a beam down to the hit point from 12
	 * above, or from the first block found on that upward ray.
	 */
	private static void skyfallCue(class_3222 owner, Sequence s, class_243 foot, class_243 point) {
		ArcherSkyfallBolt bolt = new ArcherSkyfallBolt(s.world);
		bolt.method_33574(foot);
		s.world.method_8649(bolt);
		class_243 top = point.method_1031(0D, 12D, 0D);
		class_3965 ceiling = s.world.method_17742(new class_3959(point, top,
				class_3959.class_3960.field_17558, class_3959.class_242.field_1348, owner));
		if (ceiling.method_17783() != class_239.class_240.field_1333)
			top = ceiling.method_17784();
		cue(owner, s, top, point.method_1020(top), true);
	}

	/**
	 * Three rings around the origin, radius 1.8, then 3.0, then 4.0; targets hit by an earlier
	 * ring are skipped, so the wider rings only reach those farther out, and each is pushed away
	 * from the origin with strength 0.45.
	 */
	private static boolean inferno(class_3222 owner, Sequence s) {
		double radius = switch (s.phase) {
			case 0 -> 1.8;
			case 1 -> 3.0;
			default -> 4.0;
		};
		cue(owner, s, s.origin, s.direction.method_1021(radius), false);
		for (class_1309 target : targets(owner, s, s.origin, radius)) {
			if (strike(owner, s, target, s.origin))
				impulse(target, target.method_19538().method_1020(s.origin), 0.45);
		}
		return ++s.phase >= 3;
	}

	/**
	 * Phase 0 strikes within 3 and pulls toward the origin; phase 1 deals no damage but pulls
	 * every already hit target still within 3; phase 2 strikes within 3 again.
	 */
	private static boolean darkness(class_3222 owner, Sequence s) {
		if (s.phase == 1) {
			cue(owner, s, s.origin, s.direction.method_1021(2.0), false);
			for (UUID id : s.hit) {
				class_1309 target = s.world.method_14190(id) instanceof class_1309 living
						? living : null;
				if (target != null && target.method_5805() && !target.method_5655()
						&& target.method_5707(s.origin) <= 9D
						&& owner.method_5858(target) <= 64D * 64D
						&& s.world.method_22340(target.method_24515())
						&& ArcherAmmunition.eligible(owner, target, s.type)
						&& JobCombatSupport.visible(owner, s.origin, target)) {
					class_243 toward = s.origin.method_1020(target.method_19538());
					impulse(target, toward, ArcherElementalPolicy.pullStrength(
							toward.method_37267()));
				}
			}
			s.phase++;
			// Clearing the hit set and counters lets phase 2 strike the same targets a second
			// time, for 14 damage instead of 4.
			s.hit.clear();
			s.duelHits = 0;
			s.acceptedHits = 0;
			return false;
		}
		cue(owner, s, s.origin, s.direction.method_1021(s.phase + 1), false);
		for (class_1309 target : targets(owner, s, s.origin, 3D)) {
			if (strike(owner, s, target, s.origin) && s.phase == 0) {
				class_243 toward = s.origin.method_1020(target.method_19538());
				impulse(target, toward, ArcherElementalPolicy.pullStrength(
						toward.method_37267()));
			}
		}
		return ++s.phase >= 3;
	}

	/**
	 * A single beam up to 12 along the arrow's direction, cut short at the first block hit; it
	 * finishes in one call.
	 */
	private static boolean light(class_3222 owner, Sequence s) {
		class_243 end = s.origin.method_1019(s.direction.method_1021(12.0));
		class_3965 obstruction = s.world.method_17742(new class_3959(s.origin, end,
				class_3959.class_3960.field_17558, class_3959.class_242.field_1348, owner));
		if (obstruction.method_17783() != class_239.class_240.field_1333)
			end = obstruction.method_17784();
		double length = end.method_1022(s.origin);
		cue(owner, s, s.origin, end.method_1020(s.origin), true);
		// The lane's half-width grows with target width: a 0.6-wide target gets 0.7 + 0.15 = 0.85.
		for (class_1309 target : targets(owner, s, s.origin, 12.0)) {
			class_243 center = target.method_19538().method_1031(0D,
					target.method_17682() * 0.5, 0D);
			if (ArcherElementalPolicy.insideLane(s.origin, s.direction, center, length,
					0.7 + target.method_17681() * 0.25))
				strike(owner, s, target, s.origin);
		}
		return true;
	}

	/**
	 * Gathers candidates in a box of side 2 * radius, keeps those inside the sphere that are not
	 * yet hit, are eligible, are within 64 of the owner, pass the world check and are visible from
	 * the center, then sorts by distance with the UUID string as tie-break so the order is stable,
	 * and keeps at most 24.
	 */
	private static List<class_1309> targets(class_3222 owner, Sequence s, class_243 center,
			double radius) {
		return s.world.method_8390(class_1309.class,
				class_238.method_30048(center, radius * 2D, radius * 2D, radius * 2D),
				target -> !s.hit.contains(target.method_5667())
						&& ArcherAmmunition.eligible(owner, target, s.type)
						&& target.method_5707(center) <= radius * radius
						&& owner.method_5858(target) <= 64D * 64D
						&& s.world.method_22340(target.method_24515())
						&& JobCombatSupport.visible(owner, center, target))
				.stream()
				.sorted(Comparator.comparingDouble((class_1309 t) -> t.method_5707(center))
						.thenComparing(t -> t.method_5667().toString()))
				.limit(24).toList();
	}

	/**
	 * Applies one damage hit and counts it; returns true only when the hit is accepted.
	 */
	private static boolean strike(class_3222 owner, Sequence s, class_1309 target,
			class_243 from) {
		boolean duel = target instanceof class_1657;
		if (s.acceptedHits >= ArcherElementalPolicy.targetLimit(s.type, false)
				|| duel && s.duelHits >= ArcherElementalPolicy.targetLimit(s.type, true)
				|| !ArcherAmmunition.eligible(owner, target, s.type)
				|| !JobCombatSupport.visible(owner, from, target))
			return false;
		// The target is recorded before damage is tried, so a hit that is refused still blocks
		// later attempts on it in this sequence.
		if (!s.hit.add(target.method_5667()))
			return false;
		float amount = ArcherElementalPolicy.damage(s.type, s.phase, duel);
		// Only the lightning primary at phase 0 takes the legendary skyfall damage instead of the
		// policy value.
		if (s.type == ArcherArrowType.LIGHTNING && s.phase == 0 && target.method_5667().equals(s.primary)) {
			boolean boss = CombatBossClassifier.explicitBoss(target);
			boolean ordinary = ArcherLegendaryPolicy.ordinary(target instanceof class_1308,
					duel, boss, target.method_6063());
			amount = ArcherLegendaryPolicy.skyfallDamage(ordinary, duel, target.method_6063());
		}
		class_1282 source = owner.method_48923().method_48815(owner, owner);
		// Health plus absorption is read after the protection reduction and before the hit, to
		// judge below whether the hit took effect.
		amount = CustomMagicProtection.reduceEquipped(target, amount);
		float before = target.method_6032() + target.method_6067();
		try (var ignored = JobSkillPhysicalDamageContext.open(source)) {
			// A hit only counts if it lowered health plus absorption, except on training dummies.
			boolean accepted = target.method_5643(source, amount)
					&& (TrainingDummyManager.isDummy(target)
					|| target.method_6032() + target.method_6067() < before);
			if (accepted) {
				s.acceptedHits++;
				if (duel)
					s.duelHits++;
			}
			return accepted;
		}
	}

	/**
	 * Sets the horizontal velocity to the normalized direction times the scaled strength and keeps
	 * the vertical speed; a zero strength or a near-zero horizontal direction leaves the target
	 * untouched.
	 */
	private static void impulse(class_1309 target, class_243 direction, double strength) {
		class_243 horizontal = horizontal(direction);
		double speed = ArcherElementalPolicy.force(strength,
				target instanceof class_1657,
				target.method_26825(class_5134.field_23718));
		if (speed <= 0D || horizontal.method_1027() < 0.01)
			return;
		class_243 v = target.method_18798();
		target.method_18800(horizontal.field_1352 * speed, v.field_1351, horizontal.field_1350 * speed);
		target.field_6037 = true;
	}

	/**
	 * Drops the vertical component and normalizes; directions whose horizontal squared length is
	 * under 0.001 become the zero vector instead of being normalized.
	 */
	private static class_243 horizontal(class_243 direction) {
		class_243 v = new class_243(direction.field_1352, 0D, direction.field_1350);
		return v.method_1027() < 0.001 ? class_243.field_1353 : v.method_1029();
	}

	/**
	 * True when the end point passes the world check and a block ray from start to end hits
	 * nothing.
	 */
	private static boolean clear(class_3222 owner, class_243 from, class_243 to) {
		return owner.method_51469().method_22340(class_2338.method_49638(to))
				&& owner.method_51469().method_17742(new class_3959(from, to,
						class_3959.class_3960.field_17558, class_3959.class_242.field_1348, owner))
						.method_17783() == class_239.class_240.field_1333;
	}

	private static void cue(class_3222 owner, Sequence s, class_243 point, class_243 vector,
			boolean beam) {
		ArcherArrowVisualPackets.elemental(owner, s.projectileId, s.projectile, s.type, point,
				vector, beam);
		// The visual packet is always sent; only the sound depends on this check.
		if (!ArcherArrowVisualPackets.allowImpactSound(owner))
			return;
		class_3414 sound = switch (s.type) {
			case EARTH -> class_3417.field_28973;
			case WATER -> class_3417.field_14876;
			case LIGHTNING -> class_3417.field_14956;
			case INFERNO -> class_3417.field_15152;
			case DARKNESS -> class_3417.field_23117.comp_349();
			case LIGHT -> class_3417.field_26980;
			default -> class_3417.field_15151;
		};
		JobCombatSupport.sound(s.world, point, sound,
				s.type == ArcherArrowType.INFERNO ? 0.55F : 0.4F, 1.2F);
	}

	/**
	 * Removes the owner's sequences and pending message but keeps both recovery maps, so cooldowns
	 * still apply afterwards.
	 */
	public static void clear(UUID owner) {
		SEQUENCES.removeIf(s -> s.owner.equals(owner));
		NOTICES.remove(owner);
	}

	public static void clear() {
		SEQUENCES.clear();
		RECOVERY.clear();
		USED_PROJECTILES.clear();
		NOTICES.clear();
		LEGENDARY_RECOVERY.clear();
	}

	public static int pendingSequences() {
		return SEQUENCES.size();
	}

	/**
	 * Remaining legendary cooldown, clamped to 0..120; 0 for a missing owner or a missing server.
	 */
	public static int legendaryRecoveryTicks(class_3222 owner) {
		if (owner == null || owner.method_5682() == null)
			return 0;
		long now = Integer.toUnsignedLong(owner.method_5682().method_3780());
		return (int) Math.max(0L, Math.min(120L,
				LEGENDARY_RECOVERY.getOrDefault(owner.method_5667(), 0L) - now));
	}

	private record LastImpact(long tick, ArcherArrowType type) {}

	/**
	 * Fixes the impact geometry when queued: origin is the target's mid-height and direction is
	 * the arrow's normalized velocity, so later phases do not follow moving entities.
	 */
	private static final class Sequence {
		final UUID owner;
		final UUID projectile;
		final UUID primary;
		final int projectileId;
		final class_3218 world;
		final ArcherArrowType type;
		final class_243 origin;
		final class_243 direction;
		final long started;
		final boolean primaryKilledAtImpact;
		/**
		 * UUIDs already struck, or for lightning the primary; chain and pull logic read it too.
		 */
		final Set<UUID> hit = new HashSet<>();
		class_243 chainPoint;
		int phase;
		int acceptedHits;
		int duelHits;

		Sequence(class_3222 owner, class_1309 target,
				class_1665 projectile, ArcherArrowType type) {
			this.owner = owner.method_5667();
			this.projectile = projectile.method_5667();
			this.projectileId = projectile.method_5628();
			this.primary = target.method_5667();
			this.world = owner.method_51469();
			this.type = type;
			this.primaryKilledAtImpact = !target.method_5805();
			this.origin = target.method_19538().method_1031(0D,
					target.method_17682() * 0.5, 0D);
			class_243 velocity = projectile.method_18798();
			// Falls back to the owner's vector when the arrow velocity is near zero, so
			// normalizing never divides by about zero.
			this.direction = velocity.method_1027() > 0.001 ? velocity.method_1029()
					: owner.method_5828(1.0F).method_1029();
			this.chainPoint = origin;
			this.started = Integer.toUnsignedLong(world.method_8503().method_3780());
		}
	}
}
