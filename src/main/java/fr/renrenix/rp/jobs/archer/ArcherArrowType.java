/*
 * Catalog of archer arrow kinds. Each kind carries a lookup id, a display name, the mastery rank
 * that unlocks it, an optional skill tag (empty for most), a hex color and a player-facing
 * description, plus fixed visual counts and effect durations. Callers resolve a stored id with
 * fromId, then ask the constant about unlocking, category and timing. The elemental category
 * depends on declaration order, so new constants must go in the right place.
 */
package fr.renrenix.rp.jobs.archer;

import java.util.Arrays;
import java.util.Optional;

public enum ArcherArrowType {
	/**
	 * Arguments follow the constructor order: id, name, mastery, skill, color, description. This
	 * is not the order of the fields.
	 */
	BARBED(
			"fleche_barbelee",
			"Flèche barbelée",
			1,
			"tir-charge",
			0xad5946,
			"La pointe se déploie en trois crocs et rouvre la blessure trois fois."
	),
	MARK(
			"fleche_reperage",
			"Flèche de repérage",
			4,
			"fleche-reperage",
			0xe2bd59,
			"Un œil de chasse désigne la cible pendant 12 s. Vous seul voyez sa marque ; les murs la masquent."
	),
	SNARE(
			"fleche_entravante",
			"Flèche entravante",
			8,
			"piege-ralentissant",
			0x71a387,
			"Des liens se tendent autour de la cible. Ils la ramènent au point d’impact et entaillent sa chair."
	),
	FIRE(
			"fleche_incendiaire",
			"Flèche incendiaire",
			10,
			"concentration",
			0xe37938,
			"La pointe éclate en cinq échardes ardentes qui traversent les adversaires dans son sillage."
	),
	RUPTURE(
			"fleche_rupture",
			"Flèche de rupture",
			12,
			"tir-charge",
			0xb49dbb,
			"La pointe ouvre l’armure, puis ses éclats déchirent la brèche."
	),
	SHOCK(
			"fleche_choc",
			"Flèche de choc",
			16,
			"repli-rapide",
			0x83b9d9,
			"Une onde de choc frappe dans l’axe du tir et repousse les adversaires."
	),
	SILVER(
			"fleche_argentee",
			"Flèche argentée",
			3,
			"",
			0xe6e6ed,
			"Deux lames d’argent se croisent sur les morts-vivants proches."
	),
	QUENCH(
			"fleche_extinction",
			"Flèche d’extinction",
			5,
			"",
			0x3bd5db,
			"Une bulle sous pression éclate, éteint les flammes et heurte les cibles proches."
	),
	HEAVY(
			"fleche_pointe_lourde",
			"Flèche à pointe lourde",
			7,
			"",
			0xba9865,
			"Le choc fend le sol sous la cible et soulève les adversaires voisins."
	),
	DISRUPT(
			"fleche_perturbatrice",
			"Flèche perturbatrice",
			9,
			"",
			0xd981cd,
			"Des lames interrompent le geste de la cible et tranchent dans le sillage du tir."
	),
	ABSORB(
			"fleche_dissipation",
			"Flèche de dissipation",
			13,
			"",
			0x8573e6,
			"La pointe brise une part du rempart d’absorption et projette ses éclats."
	),
	HOOK(
			"fleche_crochet",
			"Flèche à crochet",
			15,
			"",
			0xd6b877,
			"Les crochets ramènent la cible vers vous ; le câble se tend une seconde fois en la blessant."
	),
	/**
	 * EARTH marks where the elemental range starts; every constant declared from here on counts as
	 * elemental, including the four legendary ones.
	 */
	EARTH(
			"fleche_terre",
			"Flèche de terre — Échine de roche",
			6,
			"",
			0xb17d42,
			"À l’impact, trois fractures avancent derrière la cible et soulèvent les adversaires sur leur passage."
	),
	WATER(
			"fleche_eau",
			"Flèche d’eau — Déferlante",
			8,
			"",
			0x289dce,
			"À l’impact, une vague balaie un cône devant vous : elle frappe, repousse et éteint les adversaires."
	),
	LIGHTNING(
			"fleche_foudre",
			"Flèche légendaire — Foudre souveraine",
			18,
			"",
			0x6488f5,
			"La foudre tombe sur la cible puis rebondit sur trois adversaires. "
					+ "Foudroie une créature ordinaire ; les boss résistent. Reprend sa force en 6 s."
	),
	INFERNO(
			"fleche_feu",
			"Flèche légendaire — Soleil éclaté",
			18,
			"",
			0xea5725,
			"Trois déflagrations gagnent du terrain autour de l’impact, jusqu’à 4 blocs. "
					+ "Chaque adversaire subit un seul souffle ; le sol reste intact."
	),
	DARKNESS(
			"fleche_tenebres",
			"Flèche légendaire — Éclipse dévorante",
			19,
			"",
			0x7948b9,
			"Une éclipse attire les adversaires proches en deux battements, puis s’effondre sur eux. "
					+ "Résister au recul réduit son emprise."
	),
	LIGHT(
			"fleche_lumiere",
			"Flèche légendaire — Lance de l’aube",
			20,
			"",
			0xf5d887,
			"Une lance de lumière prolonge l’impact sur 12 blocs et transperce jusqu’à six adversaires alignés. "
					+ "Les murs l’arrêtent."
	);

	private final String id;
	private final String name;
	private final String skill;
	private final String description;
	private final int mastery;
	private final int color;

	/**
	 * The order of these parameters differs from the order of the fields, so swapping mastery and
	 * color in an entry would still compile.
	 */
	ArcherArrowType(String id, String name, int mastery, String skill, int color, String description) {
		this.id = id;
		this.name = name;
		this.mastery = mastery;
		this.skill = skill;
		this.color = color;
		this.description = description;
	}

	public String id() {
		return id;
	}

	public String displayName() {
		return name;
	}

	public int mastery() {
		return mastery;
	}

	public String skill() {
		return skill;
	}

	public int color() {
		return color;
	}

	public String description() {
		return description;
	}

	/**
	 * This test compares ordinals, so moving a constant above EARTH changes its category. Adding a
	 * non-elemental constant after LIGHT would wrongly count it as elemental.
	 */
	public boolean elemental() {
		return ordinal() >= EARTH.ordinal();
	}

	public boolean legendary() {
		return this == LIGHTNING || this == INFERNO || this == DARKNESS || this == LIGHT;
	}

	/**
	 * Mastery ranks do not rise with declaration order; for example, SILVER unlocks at 3 and MARK
	 * at 4.
	 */
	public boolean unlocked(boolean archer, int rank) {
		return archer && rank >= mastery;
	}

	/**
	 * Kept for older callers; the third argument has no effect on the result.
	 */
	@Deprecated
	public boolean unlocked(boolean archer, int rank, boolean ignored) {
		return unlocked(archer, rank);
	}

	public int trailIntervalTicks() {
		return 6;
	}

	public int impactDustCount() {
		return 3;
	}

	public int impactAccentCount() {
		// FIRE and SHOCK get 4 accent particles on impact; every other type gets 2.
		return this == FIRE || this == SHOCK ? 4 : 2;
	}

	public int bleedParticleCount() {
		return 2;
	}

	/**
	 * BARBED and MARK last the same time whether or not target is true. RUPTURE lasts 60 or 100
	 * ticks and every other type 40 or 80.
	 */
	public int durationTicks(boolean target) {
		return switch (this) {
			case BARBED -> 120;
			case MARK -> 240;
			case RUPTURE -> target ? 60 : 100;
			default -> target ? 40 : 80;
		};
	}

	public float bleedDamage(boolean target) {
		return target ? 1f : 2f;
	}

	public int maximumBleedPulses() {
		return 3;
	}

	/**
	 * Scans the constants in declaration order and returns the first whose id matches exactly. A
	 * null or unknown id gives an empty result; the ids shown are all distinct.
	 */
	public static Optional<ArcherArrowType> fromId(String id) {
		return Arrays.stream(values()).filter(type -> type.id.equals(id)).findFirst();
	}
}
