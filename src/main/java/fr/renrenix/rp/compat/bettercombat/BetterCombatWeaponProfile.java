/*
 * Names each weapon profile by a config key and maps it to a preset id. parse accepts the key, the
 * lower-cased enum name or the preset id.
 */
package fr.renrenix.rp.compat.bettercombat;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * Maps a config key to a preset id. SHOVEL, HOE and GENERIC_MELEE point to renrenix_rp presets
 * instead of bettercombat ones.
 */
public enum BetterCombatWeaponProfile {
	ANCHOR("anchor", "bettercombat:anchor"),
	AXE("axe", "bettercombat:axe"),
	BATTLESTAFF("battlestaff", "bettercombat:battlestaff"),
	BOW("bow", "bettercombat:bow_two_handed_light"),
	BOW_HEAVY("bow_heavy", "bettercombat:bow_two_handed_heavy"),
	CLAYMORE("claymore", "bettercombat:claymore"),
	CLAW("claw", "bettercombat:claw"),
	CUTLASS("cutlass", "bettercombat:cutlass"),
	CROSSBOW("crossbow", "bettercombat:crossbow_two_handed_light"),
	CROSSBOW_HEAVY("crossbow_heavy", "bettercombat:crossbow_two_handed_heavy"),
	DAGGER("dagger", "bettercombat:dagger"),
	DOUBLE_AXE("double_axe", "bettercombat:double_axe"),
	FIST("fist", "bettercombat:fist"),
	GLAIVE("glaive", "bettercombat:glaive"),
	HALBERD("halberd", "bettercombat:halberd"),
	HAMMER("hammer", "bettercombat:hammer"),
	KATANA("katana", "bettercombat:katana"),
	LANCE("lance", "bettercombat:lance"),
	MACE("mace", "bettercombat:mace"),
	PICKAXE("pickaxe", "bettercombat:pickaxe"),
	RAPIER("rapier", "bettercombat:rapier"),
	SCYTHE("scythe", "bettercombat:scythe"),
	SICKLE("sickle", "bettercombat:sickle"),
	SPEAR("spear", "bettercombat:spear"),
	SWORD("sword", "bettercombat:sword"),
	TRIDENT("trident", "bettercombat:trident"),
	TWIN_BLADE("twin_blade", "bettercombat:twin_blade"),
	WAND("wand", "bettercombat:wand"),
	SHOVEL("shovel", "renrenix_rp:tool_slam"),
	HOE("hoe", "renrenix_rp:tool_reap"),
	GENERIC_MELEE("generic_melee", "renrenix_rp:generic_melee");

	private final String key;
	private final String presetId;

	BetterCombatWeaponProfile(String key, String presetId) {
		this.key = key;
		this.presetId = presetId;
	}

	public String key() {
		return key;
	}

	public String presetId() {
		return presetId;
	}

	/**
	 * Trims and lower-cases the input, and null becomes an empty string. No key matches the empty
	 * string, so null gives empty. For example, " Bow_Heavy " becomes "bow_heavy" and returns
	 * BOW_HEAVY, and "bettercombat:sword" returns SWORD. findFirst takes the first match in
	 * declaration order.
	 */
	public static Optional<BetterCombatWeaponProfile> parse(String value) {
		String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
		return Arrays.stream(values())
				.filter(profile -> profile.key.equals(normalized)
						|| profile.name().toLowerCase(Locale.ROOT).equals(normalized)
						|| profile.presetId.equals(normalized))
				.findFirst();
	}
}
