/*
 * Fixed table of spirit abilities. Each one is bound to a single spirit type and has a required
 * mastery, a base cooldown in ticks and a strong flag. The strong flag chooses which configured
 * cost applies. Ether abilities add their own cost and cooldown floors on top. cooldownKey derives
 * a string key from each constant's name.
 */
package fr.renrenix.rp.jobs.shaman;

import java.util.Locale;

/** Spirit abilities with their type, required mastery and recharge. */
public enum ShamanSpiritAbility {
	FIRE_ORB(ShamanSpiritType.FIRE, 1, 40, false),
	FIRE_CIRCLE(ShamanSpiritType.FIRE, 8, 240, true),
	LIGHTNING_ARC(ShamanSpiritType.LIGHTNING, 1, 60, false),
	LIGHTNING_CHAIN(ShamanSpiritType.LIGHTNING, 8, 240, true),
	LIGHTNING_GUARD(ShamanSpiritType.LIGHTNING, 8, 400, true),
	EARTH_BOLT(ShamanSpiritType.EARTH, 1, 70, false),
	EARTH_GUARD(ShamanSpiritType.EARTH, 1, 300, true),
	EARTH_RAMPART(ShamanSpiritType.EARTH, 16, 600, true),
	WATER_WAVE(ShamanSpiritType.WATER, 1, 60, false),
	WATER_SURGE(ShamanSpiritType.WATER, 8, 240, true),
	WATER_CLEANSE(ShamanSpiritType.WATER, 8, 600, true),
	HEALING_GLOW(ShamanSpiritType.HEALING, 1, 100, false),
	HEALING_BREATH(ShamanSpiritType.HEALING, 8, 200, true),
	HEALING_INTERVENTION(ShamanSpiritType.HEALING, 16, 1200, true),
	ETHER_REND(ShamanSpiritType.ETHER, 1, 120, false),
	ETHER_BINDINGS(ShamanSpiritType.ETHER, 8, 360, true),
	ETHER_SENTENCE(ShamanSpiritType.ETHER, 16, 1000, true),
	HEALING_SPARK(ShamanSpiritType.HEALING, 1, 80, false);

	private final ShamanSpiritType type;
	private final int mastery;
	private final int cooldown;
	/**
	 * Strong abilities are charged the strong-ability cost instead of the base attack cost.
	 */
	private final boolean strong;

	ShamanSpiritAbility(ShamanSpiritType type, int mastery, int cooldown, boolean strong) {
		this.type = type;
		this.mastery = mastery;
		this.cooldown = cooldown;
		this.strong = strong;
	}

	public ShamanSpiritType type() { return type; }
	public int requiredMastery() { return mastery; }
	public int cooldownTicks() { return cooldown; }
	public boolean strong() { return strong; }
	public boolean isEther() { return type == ShamanSpiritType.ETHER; }

	/** Ether abilities have a minimum cost above the ordinary one. */
	public int resourceCost(int baseAttackCost, int strongAbilityCost) {
		// ETHER_BINDINGS is strong, so a strong cost of 10 becomes 14, while 20 stays 20. A zero
		// or negative input becomes 1 before any floor is applied.
		int ordinary = Math.max(1, strong ? strongAbilityCost : baseAttackCost);
		return switch (this) {
			case ETHER_REND -> Math.max(6, ordinary);
			case ETHER_BINDINGS -> Math.max(14, ordinary);
			case ETHER_SENTENCE -> Math.max(30, ordinary);
			default -> ordinary;
		};
	}

	/** Lower bound for the cooldown; Ether abilities keep a longer one. */
	public int minimumCooldownTicks() {
		// Only the three Ether constants raise this floor above 20 ticks.
		return switch (this) {
			case ETHER_REND -> 90;
			case ETHER_BINDINGS -> 280;
			case ETHER_SENTENCE -> 800;
			default -> 20;
		};
	}

	public String cooldownKey() {
		// Locale.ROOT keeps lowercasing independent of the server locale, so FIRE_ORB always gives
		// esprit-capacite:fire_orb. Renaming a constant changes its key.
		return "esprit-capacite:" + name().toLowerCase(Locale.ROOT);
	}
}
