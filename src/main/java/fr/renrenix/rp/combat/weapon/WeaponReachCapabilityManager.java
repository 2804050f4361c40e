/*
 * Keeps each online player's REACH security capability matched to the melee range of the weapon
 * they hold, granted under a source tied to that weapon's identity and hand. On each server tick,
 * tick calls synchronize, which re-grants only when range, item, hand or identity changes or a
 * 20-call countdown runs out, so the 10-second grant is renewed in time. An off-hand attack opens
 * a nested scope through beginOffHandAttack that suspends main-hand syncing and grants a 60-second
 * attack reach; endOffHandAttack closes it and restores the main hand. Two UUID-keyed maps hold
 * this state and are pruned of absent players each tick.
 */
package fr.renrenix.rp.combat.weapon;

import fr.renrenix.api.capability.WeaponReachAuthorization;
import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.compat.bettercombat.BetterCombatRangeResolver;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1811;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/** Publie la portée de l'arme réellement tenue comme capacité de sécurité du joueur. */
public final class WeaponReachCapabilityManager {

	/**
	 * Key of the main-hand grant; revoking by this key removes whatever synchronize published.
	 */
	public static final String SOURCE = "renrenix_rp:equipped_weapon_reach";
	/** Source temporaire de la portée pendant une attaque de la main secondaire. */
	public static final String OFFHAND_SOURCE = "renrenix_rp:offhand_attack_weapon_reach";
	/**
	 * Lifetime of an equipped grant; the 20-tick refresh renews it long before it lapses.
	 */
	static final long GRANT_DURATION_MILLIS = 10_000L;
	/** Durée de validité de la portée accordée pour une attaque. */
	static final long ATTACK_GRANT_DURATION_MILLIS = 60_000L;
	/**
	 * Unchanged weapons are re-granted after this many synchronize calls.
	 */
	static final int REFRESH_INTERVAL_TICKS = 20;
	/**
	 * With 1, a scope opened at ticksOpen 0 is aged to 1 on the first tick pass and expired on the
	 * second if it was never closed.
	 */
	static final int MAX_OFFHAND_SCOPE_TICKS = 1;
	/**
	 * Last grant published per player, compared against to skip redundant grants.
	 */
	private static final Map<UUID, AppliedReach> APPLIED = new HashMap<>();
	/**
	 * An entry here makes synchronize return early, leaving main-hand reach revoked during an
	 * off-hand attack.
	 */
	private static final Map<UUID, OffhandScope> OFFHAND_SCOPES = new HashMap<>();

	private WeaponReachCapabilityManager() {
	}

	/** Renouvelle le capability actif et retire tout état lié à un joueur déconnecté. */
	public static void tick(MinecraftServer server) {
		if (server == null) {
			return;
		}
		for (class_3222 player : server.method_3760().method_14571()) {
			// Ageing the scope first lets an expired scope be dropped so the same pass republishes
			// main-hand reach.
			expireStaleOffhandScope(player);
			synchronize(player);
		}
		// Players no longer found by UUID lose their entries so the maps don't grow across
		// disconnections.
		APPLIED.keySet().removeIf(uuid -> server.method_3760().method_14602(uuid) == null);
		OFFHAND_SCOPES.keySet().removeIf(uuid -> server.method_3760().method_14602(uuid) == null);
	}

	/** Synchronise immédiatement la portée de la main principale après un changement d'objet. */
	public static void synchronize(class_3222 player) {
		if (player == null || player.method_14239() || OFFHAND_SCOPES.containsKey(player.method_5667())) {
			return;
		}
		Optional<EquippedReach> selected = candidate(player.method_6047(), class_1268.field_5808);
		AppliedReach current = APPLIED.get(player.method_5667());
		if (selected.isEmpty()) {
			// No eligible weapon: forget revokes both sources and clears the attack context.
			if (current != null) forget(player);
			return;
		}
		EquippedReach equipped = selected.get();
		// Any differing field counts, so switching to the same item with different tags re-grants
		// at once.
		boolean changed = current == null || Double.compare(current.range(), equipped.range()) != 0
				|| !current.itemId().equals(equipped.itemId()) || current.hand() != equipped.hand()
				|| !current.identity().equals(equipped.identity());
		// Countdown 20 falls to 1 over 19 calls; the next call falls through and re-grants,
		// resetting it to 20.
		if (!changed && current.ticksUntilRefresh() > 1) {
			APPLIED.put(player.method_5667(), current.nextTick());
			return;
		}
		// Revoked before granting so only one SOURCE grant exists.
		if (current != null) RenrenixSecurity.revokeSource(player, SOURCE);
		try {
			grant(player, SOURCE, equipped, WeaponReachAuthorization.Scope.EQUIPPED);
			APPLIED.put(player.method_5667(), new AppliedReach(
					equipped.range(), equipped.itemId(), equipped.hand(), equipped.identity(),
					REFRESH_INTERVAL_TICKS));
		} catch (RuntimeException exception) {
			// Dropping the entry makes the next call retry instead of counting down a grant that
			// was never published.
			APPLIED.remove(player.method_5667());
			RenrenixRpMod.LOGGER.error("Impossible de publier la portée de l'arme {} pour {}.",
					equipped.itemId(), player.method_7334().getName(), exception);
		}
	}

	/** Retire la source normale pendant une attaque de la main secondaire et publie celle de cette main. */
	public static void beginOffHandAttack(class_3222 player) {
		if (player == null || player.method_14239()) return;
		UUID playerId = player.method_5667();
		OffhandScope currentScope = OFFHAND_SCOPES.get(playerId);
		// Re-entrant calls only deepen the scope, capped at 16; the first call's grant stays.
		if (currentScope != null) {
			OFFHAND_SCOPES.put(playerId, currentScope.nested());
			return;
		}
		// The scope is registered before revoking, so synchronize cannot restore main-hand reach
		// mid-attack.
		OFFHAND_SCOPES.put(playerId, new OffhandScope(1, 0));
		// Clearing the entry forces a full re-grant once the scope closes.
		APPLIED.remove(playerId);
		RenrenixSecurity.revokeSource(player, SOURCE);
		RenrenixSecurity.revokeSource(player, OFFHAND_SOURCE);
		Optional<EquippedReach> offhand = candidate(player.method_6079(), class_1268.field_5810);
		// An off-hand item with no melee range leaves no weapon reach for this attack.
		if (offhand.isEmpty()) return;
		try {
			grant(player, OFFHAND_SOURCE, offhand.get(), WeaponReachAuthorization.Scope.ATTACK);
		} catch (RuntimeException exception) {
			RenrenixRpMod.LOGGER.error(
					"Impossible de publier la portee offhand de l'arme {} pour {}.",
					offhand.get().itemId(), player.method_7334().getName(), exception);
		}
	}

	/**
	 * Closes one scope level; only the outermost close revokes the off-hand grant and restores
	 * main-hand reach.
	 */
	public static void endOffHandAttack(class_3222 player) {
		if (player == null) return;
		UUID playerId = player.method_5667();
		OffhandScope scope = OFFHAND_SCOPES.get(playerId);
		// A scope already expired or discarded still gets its off-hand source revoked, so no
		// attack grant lingers.
		if (scope == null) {
			RenrenixSecurity.revokeSource(player, OFFHAND_SOURCE);
			return;
		}
		// unnested never drops below 1, so depth 1 reaches the removal below instead.
		if (scope.depth() > 1) {
			OFFHAND_SCOPES.put(playerId, scope.unnested());
			return;
		}
		OFFHAND_SCOPES.remove(playerId);
		RenrenixSecurity.revokeSource(player, OFFHAND_SOURCE);
		// APPLIED was cleared at begin, so synchronize grants main-hand reach afresh.
		synchronize(player);
	}

	/**
	 * Drops every per-player entry, including the attack weapon context, and revokes both sources.
	 */
	public static void forget(class_3222 player) {
		if (player == null) {
			return;
		}
		UUID playerId = player.method_5667();
		APPLIED.remove(playerId);
		OFFHAND_SCOPES.remove(playerId);
		AttackWeaponContext.clear(playerId);
		RenrenixSecurity.revokeSource(player, SOURCE);
		RenrenixSecurity.revokeSource(player, OFFHAND_SOURCE);
	}

	/** Vide les registres en mémoire et révoque les acquisitions actives des joueurs connectés. */
	public static void clearRuntime(MinecraftServer server) {
		if (server != null) {
			// Revoking needs the player objects; the clears below also drop entries for players
			// not online.
			for (class_3222 player : server.method_3760().method_14571()) forget(player);
		}
		APPLIED.clear();
		OFFHAND_SCOPES.clear();
	}

	/** Révoque les sources actives puis resynchronise immédiatement la portée avant une attaque. */
	public static void synchronizeForAttack(class_3222 player) {
		if (player == null) return;
		UUID playerId = player.method_5667();
		// The whole scope is discarded regardless of depth, so a later endOffHandAttack only
		// revokes the off-hand source.
		OffhandScope offhandScope = OFFHAND_SCOPES.remove(playerId);
		if (offhandScope != null) RenrenixSecurity.revokeSource(player, OFFHAND_SOURCE);
		AppliedReach previous = APPLIED.remove(playerId);
		// With no entry left, synchronize sees current as null and grants anew, giving a fresh
		// 10-second window at attack time.
		if (previous != null) RenrenixSecurity.revokeSource(player, SOURCE);
		synchronize(player);
	}

	/** Renouvelle la portée offhand uniquement si un scope offhand et un contexte d'attaque sont actifs. */
	public static void refreshOffhandForAttack(class_3222 player) {
		if (player == null || player.method_14239()) return;
		// Both an open scope and an active attack context are required; otherwise nothing changes.
		if (!OFFHAND_SCOPES.containsKey(player.method_5667())
				|| !AttackWeaponContext.active(player.method_5667())) return;
		// Revoking first means a removed or ineligible off-hand item leaves no stale grant.
		RenrenixSecurity.revokeSource(player, OFFHAND_SOURCE);
		Optional<EquippedReach> offhand = candidate(player.method_6079(), class_1268.field_5810);
		if (offhand.isEmpty()) return;
		try {
			grant(player, OFFHAND_SOURCE, offhand.get(), WeaponReachAuthorization.Scope.ATTACK);
		} catch (RuntimeException exception) {
			RenrenixRpMod.LOGGER.error(
					"Impossible de renouveler la portee offhand de l'arme {} pour {}.",
					offhand.get().itemId(), player.method_7334().getName(), exception);
		}
	}

	/** Indique si une attaque de la main secondaire a ouvert un scope temporaire. */
	public static boolean hasActiveOffhandScope(class_3222 player) {
		return player != null && OFFHAND_SCOPES.containsKey(player.method_5667());
	}

	/** Résout la portée de mêlée ; le profil custom est prioritaire sur BetterCombat. */
	public static OptionalDouble resolveMeleeRange(class_1799 stack) {
		// Ranged weapons, by item class or custom profile, never get melee reach.
		if (stack == null || stack.method_7960() || stack.method_7909() instanceof class_1811 || CustomWeaponProfile.isRanged(stack)) {
			return OptionalDouble.empty();
		}
		OptionalDouble customRange = CustomWeaponProfile.effectiveMeleeRange(stack);
		OptionalDouble range = customRange.isPresent() ? customRange : BetterCombatRangeResolver.resolve(stack);
		// Ranges above one million count as absent: 3.5 is kept, 2e6 yields empty.
		return range.isPresent() && range.getAsDouble() <= 1_000_000d
				? range : OptionalDouble.empty();
	}

	/** Retient l'arme de la main utilisée pour l'attaque. */
	static Optional<EquippedReach> selectForAttack(
			Optional<EquippedReach> main, Optional<EquippedReach> off, boolean useOffHand) {
		return useOffHand ? off : main;
	}

	/**
	 * Attack-scoped grants last 60 seconds, others 10; the metadata binds the grant to the stack
	 * identity and hand.
	 */
	private static void grant(class_3222 player, String source, EquippedReach equipped,
			WeaponReachAuthorization.Scope scope) {
		RenrenixSecurity.grantScalar(
				player, SecurityCapability.REACH, source, equipped.range(),
				scope == WeaponReachAuthorization.Scope.ATTACK ? ATTACK_GRANT_DURATION_MILLIS
						: GRANT_DURATION_MILLIS,
				WeaponReachAuthorization.metadata(
						equipped.identity(), weaponHand(equipped.hand()), scope));
	}

	/**
	 * Applies the same exclusions as resolveMeleeRange, then pairs the resolved range with the
	 * hand and the wear-free identity.
	 */
	private static Optional<EquippedReach> candidate(class_1799 stack, class_1268 hand) {
		if (stack == null || stack.method_7960() || stack.method_7909() instanceof class_1811 || CustomWeaponProfile.isRanged(stack)) {
			return Optional.empty();
		}
		OptionalDouble range = resolveMeleeRange(stack);
		if (range.isEmpty()) {
			return Optional.empty();
		}
		WeaponReachAuthorization.WeaponIdentity identity = stackIdentity(stack);
		return Optional.of(new EquippedReach(
				range.getAsDouble(), identity.itemId(), hand, identity));
	}

	/** Identité de l'arme sans les données d'usure (Damage, RepairCost). */
	static WeaponReachAuthorization.WeaponIdentity stackIdentity(class_1799 stack) {
		if (stack == null || stack.method_7960()) {
			throw new IllegalArgumentException("Une arme equipee non vide est requise");
		}
		// Damage and RepairCost are removed from the tag used for identity, so wear or repair
		// keeps the identity equal and does not trigger a re-grant.
		class_2487 stableNbt = stack.method_7969() == null ? null : stack.method_7969().method_10553();
		if (stableNbt != null) {
			stableNbt.method_10551("Damage");
			stableNbt.method_10551("RepairCost");
		}
		return WeaponReachAuthorization.identify(
				class_7923.field_41178.method_10221(stack.method_7909()).toString(),
				stableNbt == null ? "" : stableNbt.toString());
	}

	private static WeaponReachAuthorization.WeaponHand weaponHand(class_1268 hand) {
		// Every hand other than the off hand maps to MAIN_HAND.
		return hand == class_1268.field_5810
				? WeaponReachAuthorization.WeaponHand.OFF_HAND
				: WeaponReachAuthorization.WeaponHand.MAIN_HAND;
	}

	private static void expireStaleOffhandScope(class_3222 player) {
		UUID playerId = player.method_5667();
		OffhandScope scope = OFFHAND_SCOPES.get(playerId);
		if (scope == null) return;
		if (!shouldExpireOffhandScope(scope.ticksOpen())) {
			OFFHAND_SCOPES.put(playerId, scope.nextTick());
			return;
		}
		// Expiry also clears the attack context and APPLIED, so the synchronize that follows in
		// tick grants main-hand reach anew.
		OFFHAND_SCOPES.remove(playerId);
		AttackWeaponContext.clear(playerId);
		RenrenixSecurity.revokeSource(player, OFFHAND_SOURCE);
		APPLIED.remove(playerId);
		RenrenixRpMod.LOGGER.warn(
				"Portee offhand temporaire expiree sans fermeture pour {}; restauration main.",
				player.method_7334().getName());
	}

	static boolean shouldExpireOffhandScope(int ticksOpen) {
		return ticksOpen >= MAX_OFFHAND_SCOPE_TICKS;
	}

	/**
	 * Candidate built from the held stack and compared field by field with AppliedReach.
	 */
	record EquippedReach(double range, String itemId, class_1268 hand,
			WeaponReachAuthorization.WeaponIdentity identity) {
	}

	/**
	 * What was last granted, plus the calls left before a forced refresh.
	 */
	private record AppliedReach(double range, String itemId, class_1268 hand,
			WeaponReachAuthorization.WeaponIdentity identity, int ticksUntilRefresh) {
		private AppliedReach nextTick() {
			return new AppliedReach(range, itemId, hand, identity, ticksUntilRefresh - 1);
		}
	}

	/**
	 * depth counts nested begin calls within 1 to 16; ticksOpen counts tick passes since opening
	 * and is unchanged by nesting.
	 */
	private record OffhandScope(int depth, int ticksOpen) {
		private OffhandScope nested() {
			return new OffhandScope(Math.min(16, depth + 1), ticksOpen);
		}

		private OffhandScope unnested() {
			return new OffhandScope(Math.max(1, depth - 1), ticksOpen);
		}

		private OffhandScope nextTick() {
			return new OffhandScope(depth, ticksOpen + 1);
		}
	}
}
