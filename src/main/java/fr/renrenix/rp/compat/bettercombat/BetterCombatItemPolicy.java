/*
 * Maps an item stack and its registry id to a Better Combat weapon profile, and decides which
 * items an audit should flag when no profile covers them. The public profileFor reads everything
 * it needs from the stack into a Signals record and passes it to the package-level profileFor.
 * That method applies a fixed priority chain, then config and tag overrides. Name guessing joins
 * the id path and the item's runtime simple class name into a normalised lowercase descriptor and
 * matches it against weapon words in a set order. All state is static, and the only shared fields
 * are the tag constants in Tags.
 */
package fr.renrenix.rp.compat.bettercombat;

import fr.renrenix.rp.combat.weapon.CustomWeaponProfile;
import fr.renrenix.rp.items.RoleEquipmentRules;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.class_1304;
import net.minecraft.class_1743;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1766;
import net.minecraft.class_1792;
import net.minecraft.class_1794;
import net.minecraft.class_1799;
import net.minecraft.class_1810;
import net.minecraft.class_1811;
import net.minecraft.class_1819;
import net.minecraft.class_1821;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_2960;
import net.minecraft.class_3489;
import net.minecraft.class_5134;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

public final class BetterCombatItemPolicy {
	/**
	 * Static-only holder; the private constructor keeps it from being instantiated.
	 */
	private BetterCombatItemPolicy() {
	}

	/**
	 * The first profile in BetterCombatWeaponProfile.values() order whose tag the stack carries
	 * becomes taggedProfile. A stack tagged for two profiles therefore takes the earlier enum
	 * constant.
	 */
	public static Optional<BetterCombatWeaponProfile> profileFor(
		class_1799 stack,
		class_2960 id,
		BetterCombatCompatibilityConfig.Compiled config
	) {
		if (stack == null || stack.method_7960() || id == null || config == null || !config.enabled()) {
			return Optional.empty();
		}
		BetterCombatWeaponProfile taggedProfile = null;
		for (BetterCombatWeaponProfile profile : BetterCombatWeaponProfile.values()) {
			if (stack.method_31573(profileTag(profile))) {
				taggedProfile = profile;
				break;
			}
		}
		class_1792 item = stack.method_7909();
		Kind kind = kindOf(item, stack);
		RoleEquipmentRules.WeaponCategory roleCategory = RoleEquipmentRules.classify(stack);
		boolean hasAttackDamage;
		// Any RuntimeException while reading the main-hand modifiers counts as no attack damage,
		// so one odd item cannot abort profile selection.
		try {
			hasAttackDamage = stack.method_7926(class_1304.field_6173).containsKey(class_5134.field_23721);
		} catch (RuntimeException ignored) {
			hasAttackDamage = false;
		}
		// miningTool is true for class_1766 instances or for items in either the c or forge tools
		// tag. Inclusion and exclusion are captured as tag flags here; config lists are checked
		// later by id string.
		Signals signals = new Signals(
			id.toString(),
			id.method_12832(),
			item.getClass().getSimpleName(),
			taggedProfile,
			kind,
			roleCategory,
			item instanceof class_1766 || stack.method_31573(Tags.COMMON_TOOLS) || stack.method_31573(Tags.FORGE_TOOLS),
			hasAttackDamage,
			stack.method_31573(Tags.INCLUDED),
			stack.method_31573(Tags.EXCLUDED)
		);
		return profileFor(signals, config);
	}

	/**
	 * Excluded if the stack has the exclusion tag or the config lists the full id string, for
	 * example "namespace:path". Unlike profileFor, this never checks config.enabled().
	 */
	public static boolean isExplicitlyExcluded(class_1799 stack, class_2960 id, BetterCombatCompatibilityConfig.Compiled config) {
		return stack != null
			&& !stack.method_7960()
			&& id != null
			&& config != null
			&& (stack.method_31573(Tags.EXCLUDED) || config.excludes(id.toString()));
	}

	/**
	 * Decides whether a real, non-empty stack must have coverage during the
	 * audit phase. Shields are excluded; ranged weapons, tools, included items
	 * and recognised weapon shapes are always audited, and anything else only
	 * when it carries main-hand attack damage.
	 */
	public static boolean shouldAuditUncovered(
		class_1799 stack,
		class_2960 id,
		BetterCombatCompatibilityConfig.Compiled config
	) {
		// Excluded items are dropped first, so neither the exclusion tag nor a config exclusion
		// can ever be audited.
		if (stack == null || stack.method_7960() || id == null || config == null
			|| isExplicitlyExcluded(stack, id, config)) {
			return false;
		}
		class_1792 item = stack.method_7909();
		// The shield test runs before every positive test, so an item that is both a shield and a
		// tool is never audited.
		if (item instanceof class_1819 || RoleEquipmentRules.isShield(stack)) {
			return false;
		}
		if (item instanceof class_1811
			|| CustomWeaponProfile.isExplicitlyTaggedRanged(stack)
			|| item instanceof class_1766
			|| stack.method_31573(Tags.COMMON_TOOLS)
			|| stack.method_31573(Tags.FORGE_TOOLS)
			|| config.includedProfile(id.toString()).isPresent()
			|| stack.method_31573(Tags.INCLUDED)
			|| descriptorProfile(id.method_12832(), item.getClass().getSimpleName()) != null
			|| RoleEquipmentRules.classify(stack) != RoleEquipmentRules.WeaponCategory.OTHER) {
			return true;
		}
		// Same attack-damage probe as profileFor: items matching no category are audited only when
		// they carry main-hand attack damage.
		try {
			return stack.method_7926(class_1304.field_6173).containsKey(class_5134.field_23721);
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Each step below runs only while selected is still null, so earlier steps win. The order is
	 * tag, then descriptor, then Kind, then role category, then GENERIC_MELEE. Example: an
	 * untagged "iron_battle_axe" of kind AXE gets DOUBLE_AXE from its descriptor before the Kind
	 * switch could give AXE.
	 */
	static Optional<BetterCombatWeaponProfile> profileFor(Signals signals, BetterCombatCompatibilityConfig.Compiled config) {
		BetterCombatWeaponProfile selected = signals.taggedProfile();
		boolean shield = signals.kind() == Kind.SHIELD;
		boolean proprietaryRanged = signals.kind() == Kind.RANGED;
		// Shields and RANGED items skip name matching. This stops a word like "bow" in their name
		// from picking a profile; only a tag or an inclusion can give them one.
		if (selected == null && !shield && !proprietaryRanged) {
			selected = descriptorProfile(signals.itemPath(), signals.className());
		}
		if (selected == null && !shield) {
			// The switch covers every Kind. RANGED, SHIELD and OTHER yield null so the later
			// fallbacks can still run.
			selected = switch (signals.kind()) {
				case BOW -> BetterCombatWeaponProfile.BOW;
				case CROSSBOW -> BetterCombatWeaponProfile.CROSSBOW;
				case TRIDENT -> BetterCombatWeaponProfile.TRIDENT;
				case PICKAXE -> BetterCombatWeaponProfile.PICKAXE;
				case SHOVEL -> BetterCombatWeaponProfile.SHOVEL;
				case HOE -> BetterCombatWeaponProfile.HOE;
				case AXE -> BetterCombatWeaponProfile.AXE;
				case SWORD -> BetterCombatWeaponProfile.SWORD;
				case MINING_TOOL -> BetterCombatWeaponProfile.GENERIC_MELEE;
				case RANGED, SHIELD, OTHER -> null;
			};
		}
		if (selected == null && !shield && !proprietaryRanged) {
			selected = roleProfile(signals.roleCategory());
		}
		// Generic melee is the last automatic fallback for tools or anything with attack damage,
		// but never for shields or RANGED items.
		if (selected == null && !shield
			&& signals.kind() != Kind.RANGED
			&& (signals.miningTool() || signals.hasAttackDamage())) {
			selected = BetterCombatWeaponProfile.GENERIC_MELEE;
		}
		// A config inclusion replaces any earlier choice, even for a shield. The inclusion tag
		// only fills a gap, and then with GENERIC_MELEE.
		Optional<BetterCombatWeaponProfile> included = config.includedProfile(signals.itemId());
		if (included.isPresent()) {
			selected = included.get();
		} else if (signals.explicitlyIncluded() && selected == null) {
			selected = BetterCombatWeaponProfile.GENERIC_MELEE;
		}
		// The exclusion tag is the strongest signal and wins even if it is
		// accidentally combined with an inclusion tag.
		if (signals.explicitlyExcluded() || config.excludes(signals.itemId())) {
			// A config exclusion of the same id also beats a config inclusion.
			return Optional.empty();
		}
		return Optional.ofNullable(selected);
	}

	/**
	 * Conservative, weapon-specific descriptor matching. Multiword compounds are
	 * checked before their component so "battle axe" and "greatsword" remain
	 * shape-specific.
	 */
	static BetterCombatWeaponProfile descriptorProfile(String itemPath, String className) {
		// Example: path "iron_greatsword" with class name "ModSwordItem" gives "iron greatsword
		// mod sword item". That matches CLAYMORE at the first check, before the "sword" rule at
		// the end.
		String descriptor = descriptor(itemPath, className);
		// Larger, stricter shapes first. A generic "crossbow" must never win
		// before a more precise two-handed crossbow name.
		if (containsAny(descriptor, "claymore", "greatsword", "great sword", "zweihander", "nodachi", "odachi")) {
			return BetterCombatWeaponProfile.CLAYMORE;
		}
		if (containsAny(descriptor, "two handed crossbow", "twohanded crossbow", "heavy crossbow")) {
			return BetterCombatWeaponProfile.CROSSBOW_HEAVY;
		}
		if (containsAny(descriptor, "two handed bow", "twohanded bow", "heavy bow", "longbow")) {
			return BetterCombatWeaponProfile.BOW_HEAVY;
		}
		if (containsAny(descriptor, "crossbow", "cross bow", "arbalete")) {
			return BetterCombatWeaponProfile.CROSSBOW;
		}
		// "bow" and "arc" must be whole words, so a longer word that merely contains them does not
		// match here. "crossbow" has already been taken above.
		if (hasToken(descriptor, "bow") || hasToken(descriptor, "arc") || containsAny(descriptor, "shortbow", "short bow")) {
			return BetterCombatWeaponProfile.BOW;
		}
		if (containsAny(descriptor, "great axe", "greataxe", "battle axe", "battleaxe", "war axe", "waraxe", "double axe", "doubleaxe")) {
			return BetterCombatWeaponProfile.DOUBLE_AXE;
		}
		if (containsAny(descriptor, "great hammer", "greathammer", "warhammer", "war hammer", "maul")) {
			return BetterCombatWeaponProfile.HAMMER;
		}
		if (hasToken(descriptor, "scythe")) {
			return BetterCombatWeaponProfile.SCYTHE;
		}
		if (hasToken(descriptor, "halberd") || hasToken(descriptor, "hallebarde")) {
			return BetterCombatWeaponProfile.HALBERD;
		}
		if (hasToken(descriptor, "glaive")) {
			return BetterCombatWeaponProfile.GLAIVE;
		}
		if (hasToken(descriptor, "lance")) {
			return BetterCombatWeaponProfile.LANCE;
		}
		if (containsAny(descriptor, "spear", "javelin", "javelot", "pike", "pique")) {
			return BetterCombatWeaponProfile.SPEAR;
		}
		if (containsAny(descriptor, "trident", "impaled")) {
			return BetterCombatWeaponProfile.TRIDENT;
		}
		if (containsAny(descriptor, "battlestaff", "battle staff")) {
			return BetterCombatWeaponProfile.BATTLESTAFF;
		}
		if (hasToken(descriptor, "anchor")) {
			return BetterCombatWeaponProfile.ANCHOR;
		}
		if (hasToken(descriptor, "claw")) {
			return BetterCombatWeaponProfile.CLAW;
		}
		if (containsAny(descriptor, "gauntlet", "knuckle") || hasToken(descriptor, "fist")) {
			return BetterCombatWeaponProfile.FIST;
		}
		if (hasToken(descriptor, "katana")) {
			return BetterCombatWeaponProfile.KATANA;
		}
		if (hasToken(descriptor, "rapier")) {
			return BetterCombatWeaponProfile.RAPIER;
		}
		if (hasToken(descriptor, "sickle") || hasToken(descriptor, "serpe")) {
			return BetterCombatWeaponProfile.SICKLE;
		}
		if (containsAny(descriptor, "dagger", "dague", "knife", "stiletto", "poignard", "dirk", "tanto")) {
			return BetterCombatWeaponProfile.DAGGER;
		}
		if (containsAny(descriptor, "magic wand", "magicwand", "sceptre", "scepter") || hasToken(descriptor, "wand")) {
			return BetterCombatWeaponProfile.WAND;
		}
		if (containsAny(descriptor, "morning star", "morningstar", "flail") || hasToken(descriptor, "mace") || hasToken(descriptor, "massue")) {
			return BetterCombatWeaponProfile.MACE;
		}
		if (containsAny(descriptor, "twin blade", "twinblade")) {
			return BetterCombatWeaponProfile.TWIN_BLADE;
		}
		if (containsAny(descriptor, "cutlass", "scimitar", "machete", "falchion")) {
			return BetterCombatWeaponProfile.CUTLASS;
		}
		// Pickaxe words come before the axe rule, so "pick axe", which holds the token "axe",
		// still maps to PICKAXE.
		if (containsAny(descriptor, "pickaxe", "pick axe", "pioche", "mattock")) {
			return BetterCombatWeaponProfile.PICKAXE;
		}
		if (containsAny(descriptor, "shovel", "spade", "pelle")) {
			return BetterCombatWeaponProfile.SHOVEL;
		}
		if (hasToken(descriptor, "hoe") || hasToken(descriptor, "houe")) {
			return BetterCombatWeaponProfile.HOE;
		}
		// Whole-word matching keeps "pickaxe" and "battleaxe" out of this rule; both are handled
		// earlier.
		if (hasToken(descriptor, "axe") || hasToken(descriptor, "hache") || hasToken(descriptor, "tomahawk")) {
			return BetterCombatWeaponProfile.AXE;
		}
		// Substring check placed last, so compounds such as "greatsword" and "twin blade" have
		// already gone to their own profiles.
		if (containsAny(descriptor, "sword", "epee", "longsword", "blade", "sabre", "saber", "gladius", "tachi", "wakizashi")) {
			return BetterCombatWeaponProfile.SWORD;
		}
		return null;
	}

	/**
	 * ALL, OTHER and null give null, which leaves the GENERIC_MELEE and inclusion fallbacks in
	 * profileFor to decide.
	 */
	private static BetterCombatWeaponProfile roleProfile(RoleEquipmentRules.WeaponCategory category) {
		if (category == null) {
			return null;
		}
		return switch (category) {
			case DAGGER -> BetterCombatWeaponProfile.DAGGER;
			case SWORD -> BetterCombatWeaponProfile.SWORD;
			case SPEAR -> BetterCombatWeaponProfile.SPEAR;
			case COMBAT_AXE -> BetterCombatWeaponProfile.AXE;
			case HAMMER -> BetterCombatWeaponProfile.HAMMER;
			case MAGIC_WAND -> BetterCombatWeaponProfile.WAND;
			case BOW -> BetterCombatWeaponProfile.BOW;
			case CROSSBOW -> BetterCombatWeaponProfile.CROSSBOW;
			case ALL, OTHER -> null;
		};
	}

	/**
	 * The checks run in order and the first match wins. Crossbow comes before bow, and proprietary
	 * ranged before shield. The specific tool classes and tags come before the final class_1766
	 * test, which files whatever remains as MINING_TOOL.
	 */
	private static Kind kindOf(class_1792 item, class_1799 stack) {
		if (item instanceof class_1764) {
			return Kind.CROSSBOW;
		}
		if (item instanceof class_1753) {
			return Kind.BOW;
		}
		if (item instanceof class_1811 || CustomWeaponProfile.isExplicitlyTaggedRanged(stack)) {
			return Kind.RANGED;
		}
		if (item instanceof class_1819 || RoleEquipmentRules.isShield(stack)) {
			return Kind.SHIELD;
		}
		if (item instanceof class_1835) {
			return Kind.TRIDENT;
		}
		if (item instanceof class_1810 || stack.method_31573(class_3489.field_42614) || stack.method_31573(Tags.COMMON_PICKAXES) || stack.method_31573(Tags.FORGE_PICKAXES)) {
			return Kind.PICKAXE;
		}
		if (item instanceof class_1821 || stack.method_31573(class_3489.field_42615) || stack.method_31573(Tags.COMMON_SHOVELS) || stack.method_31573(Tags.FORGE_SHOVELS)) {
			return Kind.SHOVEL;
		}
		if (item instanceof class_1794 || stack.method_31573(class_3489.field_42613) || stack.method_31573(Tags.COMMON_HOES) || stack.method_31573(Tags.FORGE_HOES)) {
			return Kind.HOE;
		}
		if (item instanceof class_1743 || stack.method_31573(class_3489.field_42612)) {
			return Kind.AXE;
		}
		if (item instanceof class_1829 || stack.method_31573(class_3489.field_42611)) {
			return Kind.SWORD;
		}
		if (item instanceof class_1766) {
			return Kind.MINING_TOOL;
		}
		return Kind.OTHER;
	}

	/**
	 * Profile tags live in the renrenix_rp namespace under "better_combat/" plus the profile key.
	 */
	private static class_6862<class_1792> profileTag(BetterCombatWeaponProfile profile) {
		return tag("better_combat/" + profile.key());
	}

	private static class_6862<class_1792> tag(String path) {
		return externalTag("renrenix_rp", path);
	}

	private static class_6862<class_1792> externalTag(String namespace, String path) {
		// Tags are built against the item registry key, so all constants here are item tags.
		return class_6862.method_40092(class_7924.field_41197, new class_2960(namespace, path));
	}

	/**
	 * Built once when the nested class first loads. It pairs the mod's own include and exclude
	 * tags with both c and forge conventional tool tags.
	 */
	private static final class Tags {
		private static final class_6862<class_1792> INCLUDED = tag("better_combat_included");
		private static final class_6862<class_1792> EXCLUDED = tag("better_combat_excluded");
		private static final class_6862<class_1792> COMMON_TOOLS = externalTag("c", "tools");
		private static final class_6862<class_1792> FORGE_TOOLS = externalTag("forge", "tools");
		private static final class_6862<class_1792> COMMON_PICKAXES = externalTag("c", "tools/pickaxes");
		private static final class_6862<class_1792> FORGE_PICKAXES = externalTag("forge", "tools/pickaxes");
		private static final class_6862<class_1792> COMMON_SHOVELS = externalTag("c", "tools/shovels");
		private static final class_6862<class_1792> FORGE_SHOVELS = externalTag("forge", "tools/shovels");
		private static final class_6862<class_1792> COMMON_HOES = externalTag("c", "tools/hoes");
		private static final class_6862<class_1792> FORGE_HOES = externalTag("forge", "tools/hoes");
	}

	private static String descriptor(String itemPath, String className) {
		// Splits camelCase at a lowercase letter or digit followed by an uppercase letter, so
		// "GreatSwordItem" becomes "Great Sword Item". A null class name contributes nothing.
		String splitClass = className == null ? "" : className.replaceAll("([a-z0-9])([A-Z])", "$1 $2");
		String combined = (itemPath == null ? "" : itemPath) + " " + splitClass;
		// Decomposes to NFD and strips combining marks, so "épée" becomes "epee" and "Arbalète"
		// becomes "arbalete", matching the unaccented needles.
		String plain = Normalizer.normalize(combined, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
		// Underscores and hyphens become spaces, so "battle_axe" and "battle-axe" both match the
		// needle "battle axe".
		return plain.toLowerCase(Locale.ROOT).replace('_', ' ').replace('-', ' ');
	}

	private static boolean hasToken(String descriptor, String token) {
		// Splits on runs of characters other than lowercase letters and digits, so a match must be
		// a whole word. The token is lowercased too, in case a caller passes mixed case.
		return Arrays.asList(descriptor.split("[^a-z0-9]+")).contains(token.toLowerCase(Locale.ROOT));
	}

	private static boolean containsAny(String descriptor, String... needles) {
		// Plain substring test with no word boundaries, unlike hasToken.
		return Arrays.stream(needles).anyMatch(descriptor::contains);
	}

	/**
	 * Item shape from kindOf; RANGED means a ranged item that is neither a plain bow nor a
	 * crossbow.
	 */
	enum Kind {
		BOW,
		CROSSBOW,
		RANGED,
		SHIELD,
		TRIDENT,
		PICKAXE,
		SHOVEL,
		HOE,
		AXE,
		SWORD,
		MINING_TOOL,
		OTHER
	}

	/**
	 * Signals holds every fact the decision needs, so the package-level profileFor can run without
	 * a live item stack.
	 */
	record Signals(
		String itemId,
		String itemPath,
		String className,
		BetterCombatWeaponProfile taggedProfile,
		Kind kind,
		RoleEquipmentRules.WeaponCategory roleCategory,
		boolean miningTool,
		boolean hasAttackDamage,
		boolean explicitlyIncluded,
		boolean explicitlyExcluded
	) {
	}
}
