/*
 * Sorts item stacks into weapon categories and decides whether a player's jobs allow a given kind
 * of use of each category. classify checks categories in a fixed priority order; for each one it
 * tries the item's type, then item tags, then keyword heuristics on a descriptor built from the
 * registry path and the class name split at camel-case boundaries. isForbidden first asks
 * isRestrictedUse whether the use is gated at all, then applies the wand profession policy and
 * technical magic access, then any per-player or per-job decision from WeaponRestrictionManager,
 * and finally the built-in mage rules. deniedMessage uses the same classification and built-in
 * rules to choose the text shown to a refused player.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.data.WeaponRestrictionManager;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.magic.MagicProfessionPolicy;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1743;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1810;
import net.minecraft.class_1819;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3489;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Cœur unique des capacités de métier pour les armes, shields et baguettes magiques.
 * Les listes de tags servent à enrichir la détection; elles ne remplacent pas les deny natifs.
 */
public final class RoleEquipmentRules {

	/**
	 * Used by deniedMessage for a wand refusal whenever the combat job is not shaman-like.
	 */
	public static final String MAGIC_WAND_DENIED_MESSAGE = "Vous n'avez pas les compétences pour utiliser un bâton de magie.";
	public static final String MAGE_SWORD_DENIED_MESSAGE = "Les mages ne peuvent pas utiliser d'épée. Les dagues restent autorisées.";
	public static final String MAGE_WEAPON_DENIED_MESSAGE = "Les mages ne peuvent pas utiliser les épées (hors dagues), lances, haches de combat, marteaux, arcs ou arbalètes.";

	/**
	 * Never instantiated; every member is static.
	 */
	private RoleEquipmentRules() {
	}

	/**
	 * ALL and OTHER are never restricted by any check here. Aliases are normalized once, in the
	 * constructor, so parse can compare them directly against normalized input.
	 */
	public enum WeaponCategory {
		ALL("all", "toutes les armes", "all", "toutes", "tout", "*"),
		DAGGER("dagger", "dague", "dagger", "dague", "poignard", "knife", "stiletto", "dirk"),
		SWORD("sword", "épée", "sword", "epee", "épée", "lame", "blade"),
		SPEAR("spear", "lance", "spear", "lance", "trident", "javelot", "javelin", "pique", "pike", "hallebarde", "halberd", "glaive"),
		COMBAT_AXE("axe", "hache de combat", "axe", "hache", "tomahawk"),
		HAMMER("hammer", "marteau ou masse", "hammer", "marteau", "mace", "massue", "maul", "warhammer", "morningstar"),
		BOW("bow", "arc", "bow", "arc", "longbow", "shortbow"),
		CROSSBOW("crossbow", "arbalète", "crossbow", "arbalete", "arbalète"),
		MAGIC_WAND("magic_wand", "bâton magique", "magic_wand", "magicwand", "wand", "staff", "baton", "bâton", "sceptre"),
		OTHER("other", "autre", "other", "autre");

		private final String id;
		private final String displayName;
		private final Set<String> aliases;

		WeaponCategory(String id, String displayName, String... aliases) {
			this.id = id;
			this.displayName = displayName;
			// Set.copyOf keeps one copy of duplicates instead of failing: SWORD lists both "epee"
			// and "épée", and both normalize to "epee". The resulting set cannot be modified.
			this.aliases = Set.copyOf(Arrays.stream(aliases).map(WeaponCategory::normalizeAlias).toList());
		}

		public String id() {
			return id;
		}

		public String displayName() {
			return displayName;
		}

		public Set<String> aliases() {
			return aliases;
		}

		/**
		 * Returns the first constant, in declaration order, whose id or an alias equals the
		 * normalized input. For example " Arbalète " becomes "arbalete" and matches CROSSBOW. Null
		 * becomes "", which no constant lists, so the result is empty.
		 */
		public static Optional<WeaponCategory> parse(String value) {
			String normalized = normalizeAlias(value);
			return Arrays.stream(values())
					.filter(value_ -> value_.id.equals(normalized) || value_.aliases.contains(normalized))
					.findFirst();
		}

		/**
		 * NFD splits an accented letter into a base letter plus combining marks, and \p{M} removes
		 * the marks, so "é" becomes "e" before trimming and lowercasing.
		 */
		private static String normalizeAlias(String value) {
			String ascii = java.text.Normalizer.normalize(value == null ? "" : value, java.text.Normalizer.Form.NFD)
					.replaceAll("\\p{M}+", "");
			return ascii.trim().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * isRestrictedUse uses these contexts to decide which interactions count as weapon use for
	 * each category.
	 */
	public enum UseContext {
		ATTACK_ENTITY,
		USE_ITEM,
		USE_ON_BLOCK,
		USE_ON_ENTITY
	}

	/**
	 * Runs the full isForbidden chain with USE_ITEM, so profession policy, technical access and
	 * overrides all apply. A null player gives false.
	 */
	public static boolean canUseMagicWand(class_3222 player) {
		return player != null && !isForbidden(player, WeaponCategory.MAGIC_WAND, UseContext.USE_ITEM);
	}

	/**
	 * Checks the job name only: only a job that normalizes to "mage" passes, and overrides are
	 * ignored.
	 */
	public static boolean canUseMagicWand(String job) {
		return isMageJob(job);
	}

	/**
	 * The built-in rule, independent of context. Wands are restricted for every non-mage job, and
	 * mages are restricted from the six NativeRules categories. DAGGER is never restricted. For
	 * example, job "Mage" with SWORD gives true, while any other job with SWORD gives false.
	 */
	public static boolean isNaturallyRestricted(String job, WeaponCategory category) {
		if (category == null || category == WeaponCategory.ALL || category == WeaponCategory.OTHER) return false;
		if (category == WeaponCategory.MAGIC_WAND) return !canUseMagicWand(job);
		return isMageJob(job) && NativeRules.MAGE_FORBIDDEN.contains(category);
	}

	/**
	 * Forbidden only when the job is restricted from the category and this context counts as
	 * weapon use for it.
	 */
	public static boolean isNaturallyForbidden(String job, WeaponCategory category, UseContext context) {
		return isNaturallyRestricted(job, category) && isRestrictedUse(category, context);
	}

	public static boolean isForbidden(class_3222 player, class_1799 stack, UseContext context) {
		return player != null && isForbidden(player, classify(stack), context);
	}

	/**
	 * The checks run in a fixed order. A use that isRestrictedUse does not gate is allowed before
	 * any job or override is looked at.
	 */
	public static boolean isForbidden(class_3222 player, WeaponCategory category, UseContext context) {
		if (player == null || category == null || category == WeaponCategory.ALL || category == WeaponCategory.OTHER) return false;
		if (!isRestrictedUse(category, context)) return false;

		// Baguette : la politique de profession prime, puis l'accès magique technique l'autorise.
		if (category == WeaponCategory.MAGIC_WAND && !MagicProfessionPolicy.allowsArcaneMagic(
				RpDataManager.get(player).getCombatJob(), true)) return true;
		// Technical access only bypasses a wand check after the profession policy has passed, and
		// it then skips the overrides and the built-in rule as well.
		if (category == WeaponCategory.MAGIC_WAND && MagicManager.technicalMagicAccess(player)) return false;

		RpProfile profile = RpDataManager.get(player);
		String visibleJob = profile.getJob();
		String combatJob = profile.getCombatJob();

		// A decision made for the player comes first. The visible job is consulted only if that
		// decision is INHERIT.
		WeaponRestrictionManager.Decision decision = WeaponRestrictionManager.decisionPlayer(player.method_5682(), player.method_5667(), category);
		if (decision == WeaponRestrictionManager.Decision.INHERIT) {
			decision = WeaponRestrictionManager.decisionJob(player.method_5682(), visibleJob, category);
		}
		// The combat job gets its own lookup only when it differs from the visible job after
		// normalization, so "Mage" and " mage" are looked up once. Example: player INHERIT,
		// visible job "Forgeron" INHERIT, combat job "Mage" differs, so the Mage decision is used.
		if (decision == WeaponRestrictionManager.Decision.INHERIT && !normalize(visibleJob).equals(normalize(combatJob))) {
			decision = WeaponRestrictionManager.decisionJob(player.method_5682(), combatJob, category);
		}
		// An explicit DENY or ALLOW ends the check. Any other result falls through to the built-in
		// rule.
		if (decision == WeaponRestrictionManager.Decision.DENY) return true;
		if (decision == WeaponRestrictionManager.Decision.ALLOW) return false;

		// The fallback always judges the combat job, never the visible one.
		return isNaturallyForbidden(combatJob, category, context);
	}

	/**
	 * Wands are gated in every context except ATTACK_ENTITY. Combat axes are gated only in
	 * ATTACK_ENTITY. Hammers are gated everywhere except USE_ON_BLOCK. The other categories are
	 * gated in all four contexts. A null context is never gated.
	 */
	public static boolean isRestrictedUse(WeaponCategory category, UseContext context) {
		if (category == null || category == WeaponCategory.ALL || category == WeaponCategory.OTHER || context == null) return false;
		if (category == WeaponCategory.MAGIC_WAND) return context != UseContext.ATTACK_ENTITY;
		// Une hache de combat a une fonction naturelle de collecte : on taxe l'usage d'arme,
		// pas l'interaction bloc/world avec l'objet.
		if (category == WeaponCategory.COMBAT_AXE) return context == UseContext.ATTACK_ENTITY;
		// The switch covers every UseContext constant without a default, so adding a constant
		// makes this stop compiling until it is handled.
		return switch (context) {
			case ATTACK_ENTITY, USE_ITEM, USE_ON_ENTITY -> true;
			case USE_ON_BLOCK -> category != WeaponCategory.HAMMER;
		};
	}

	/**
	 * Contextes d'usage refusés nativement pour ce métier et cette catégorie.
	 */
	public static Set<UseContext> restrictedContexts(String job, WeaponCategory category) {
		// Example: job "mage" with SWORD gives all four contexts. Any other job with MAGIC_WAND
		// gives USE_ITEM, USE_ON_BLOCK and USE_ON_ENTITY.
		EnumSet<UseContext> contexts = EnumSet.noneOf(UseContext.class);
		for (UseContext context : UseContext.values()) {
			if (isNaturallyForbidden(job, category, context)) contexts.add(context);
		}
		// Returns a copy that cannot be modified.
		return Set.copyOf(contexts);
	}

	/**
	 * Built-in rule only, using the player's combat job. Overrides and magic access are ignored.
	 */
	public static boolean isNaturallyForbidden(class_3222 player, class_1799 stack, UseContext context) {
		return player != null && isNaturallyForbidden(RpDataManager.get(player).getCombatJob(), classify(stack), context);
	}

	/** Classe l'objet par type, puis par tags, puis par heuristiques sur l'identifiant et la classe. */
	public static WeaponCategory classify(class_1799 stack) {
		// A null or empty stack is OTHER, which no check here restricts.
		if (stack == null || stack.method_7960()) return WeaponCategory.OTHER;
		class_1792 item = stack.method_7909();
		// A missing registry id leaves the path empty, so only the class name feeds the
		// heuristics.
		class_2960 id = class_7923.field_41178.method_10221(item);
		String path = id == null ? "" : id.method_12832();
		String className = item.getClass().getSimpleName();

		// Order decides ties: an item that is both tagged as a wand and named like a bow is a
		// wand. Because crossbow is tested before bow, an item matching both is a crossbow.
		if (item instanceof MagicWandItem || isInAny(stack, Tags.PACK_MAGIC_WANDS, Tags.COMMON_MAGIC_WANDS, Tags.FORGE_MAGIC_WANDS)
				|| looksLikeMagicWand(path, className)) return WeaponCategory.MAGIC_WAND;
		// Daggers are caught before every later category, so a path like "iron_knife" never
		// reaches the sword check.
		if (isDagger(stack)) return WeaponCategory.DAGGER;
		if (item instanceof class_1764 || isInAny(stack, Tags.PACK_CROSSBOWS, Tags.COMMON_CROSSBOWS, Tags.COMMON_TOOL_CROSSBOWS, Tags.FORGE_CROSSBOWS, Tags.FORGE_TOOL_CROSSBOWS)
				|| looksLikeCrossbow(path, className)) return WeaponCategory.CROSSBOW;
		if (item instanceof class_1753 || isInAny(stack, Tags.PACK_BOWS, Tags.COMMON_BOWS, Tags.COMMON_TOOL_BOWS, Tags.FORGE_BOWS, Tags.FORGE_TOOL_BOWS)
				|| looksLikeBow(path, className)) return WeaponCategory.BOW;
		if (item instanceof class_1835 || isInAny(stack, Tags.PACK_SPEARS, Tags.COMMON_SPEARS, Tags.COMMON_TOOL_SPEARS, Tags.FORGE_SPEARS, Tags.FORGE_TOOL_SPEARS)
				|| looksLikeSpear(path, className)) return WeaponCategory.SPEAR;
		// Une pioche n'est jamais une hache de combat, mais peut encore être classée marteau ou épée.
		if (!(item instanceof class_1810) && !looksLikePickaxe(path, className)
				&& (item instanceof class_1743 || stack.method_31573(class_3489.field_42612) || isInAny(stack, Tags.PACK_AXES, Tags.COMMON_AXES, Tags.COMMON_TOOL_AXES, Tags.FORGE_AXES, Tags.FORGE_TOOL_AXES)
				|| looksLikeCombatAxe(path, className))) return WeaponCategory.COMBAT_AXE;
		// An item tagged or named as both axe and hammer is classified as COMBAT_AXE, because the
		// axe test runs first. A pickaxe skips the axe test and can still be a hammer, for example
		// "war_hammer_pickaxe".
		if (isInAny(stack, Tags.PACK_HAMMERS, Tags.PACK_MACES, Tags.COMMON_HAMMERS, Tags.COMMON_TOOL_HAMMERS, Tags.COMMON_MACES, Tags.COMMON_TOOL_MACES, Tags.FORGE_HAMMERS, Tags.FORGE_TOOL_HAMMERS, Tags.FORGE_MACES, Tags.FORGE_TOOL_MACES)
				|| looksLikeHammer(path, className)) return WeaponCategory.HAMMER;
		// Anything matching no rule, such as a shield, is OTHER.
		if (isForbiddenSword(stack)) return WeaponCategory.SWORD;
		return WeaponCategory.OTHER;
	}

	/**
	 * Built-in mage rule for swords only; overrides are not consulted.
	 */
	public static boolean isMageUsingForbiddenSword(class_3222 player, class_1799 stack) {
		return player != null && isMageJob(RpDataManager.get(player).getCombatJob()) && isForbiddenSword(stack);
	}

	/**
	 * Daggers are excluded first, so a dagger that also carries a sword tag or the "blade" keyword
	 * is not treated as a sword.
	 */
	public static boolean isForbiddenSword(class_1799 stack) {
		if (stack == null || stack.method_7960() || isDagger(stack)) return false;
		class_1792 item = stack.method_7909();
		if (item instanceof class_1829 || stack.method_31573(class_3489.field_42611)
				|| isInAny(stack, Tags.PACK_SWORDS, Tags.COMMON_SWORDS, Tags.COMMON_TOOL_SWORDS, Tags.FORGE_SWORDS, Tags.FORGE_TOOL_SWORDS)) return true;
		class_2960 id = class_7923.field_41178.method_10221(item);
		return looksLikeSword(id == null ? "" : id.method_12832(), item.getClass().getSimpleName());
	}

	/**
	 * Uses tags and names only, with no item-type test. For example "flint_dirk" matches through
	 * "dirk".
	 */
	public static boolean isDagger(class_1799 stack) {
		if (stack == null || stack.method_7960()) return false;
		if (isInAny(stack, Tags.PACK_DAGGERS, Tags.COMMON_DAGGERS, Tags.COMMON_TOOL_DAGGERS, Tags.FORGE_DAGGERS, Tags.FORGE_TOOL_DAGGERS)) return true;
		class_1792 item = stack.method_7909();
		class_2960 id = class_7923.field_41178.method_10221(item);
		return looksLikeDagger(id == null ? "" : id.method_12832(), item.getClass().getSimpleName());
	}

	/**
	 * The item type is tested first, then tags, then name tokens.
	 */
	public static boolean isShield(class_1799 stack) {
		if (stack == null || stack.method_7960()) return false;
		if (stack.method_7909() instanceof class_1819 || isInAny(stack, Tags.PACK_SHIELDS, Tags.COMMON_SHIELDS, Tags.FORGE_SHIELDS)) return true;
		class_1792 item = stack.method_7909();
		class_2960 id = class_7923.field_41178.method_10221(item);
		return looksLikeShield(id == null ? "" : id.method_12832(), item.getClass().getSimpleName());
	}

	/**
	 * Chooses text only and does not recheck whether the use is forbidden. Shaman jobs get their
	 * own wand text, mages get either the sword text or the general weapon text, and any other job
	 * gets a generic text.
	 */
	public static String deniedMessage(String job, WeaponCategory category) {
		if (category == WeaponCategory.MAGIC_WAND) {
			return isShamanJob(job)
					? "Le Chaman appelle ses esprits avec le Cœur des Esprits."
					: MAGIC_WAND_DENIED_MESSAGE;
		}
		if (isMageJob(job)) {
			return category == WeaponCategory.SWORD ? MAGE_SWORD_DENIED_MESSAGE : MAGE_WEAPON_DENIED_MESSAGE;
		}
		return "Vous n'avez pas les compétences pour utiliser cette arme.";
	}

	/**
	 * If the built-in rule does not restrict the category, the refusal must have come from an
	 * override, so the category's display name is given. For example, a non-mage with a SWORD ends
	 * with "épée.". A null player counts as job "".
	 */
	public static String deniedMessage(class_3222 player, class_1799 stack) {
		String job = player == null ? "" : RpDataManager.get(player).getCombatJob();
		WeaponCategory category = classify(stack);
		if (!isNaturallyRestricted(job, category)) return "Une règle d'équipement vous interdit cette catégorie d'arme : " + category.displayName() + ".";
		return deniedMessage(job, category);
	}

	/**
	 * Comparison ignores case, accents and surrounding spaces, so " MAGE " counts.
	 */
	public static boolean isMageJob(String job) {
		return "mage".equals(normalize(job));
	}

	public static boolean isShamanJob(String job) {
		String normalized = normalize(job);
		return "chaman".equals(normalized) || "shaman".equals(normalized);
	}

	/**
	 * Heuristics run on the output of descriptor, which is lowercase and has no accents, so
	 * needles are written without accents.
	 */
	static boolean looksLikeDagger(String itemPath, String className) {
		String descriptor = descriptor(itemPath, className);
		return containsAny(descriptor, "dagger", "dague", "stiletto", "poignard", "knife", "dirk", "tanto");
	}

	/**
	 * Plain substring matching: any path containing "blade" or "sword" matches, whatever the
	 * surrounding words.
	 */
	static boolean looksLikeSword(String itemPath, String className) {
		String descriptor = descriptor(itemPath, className);
		return containsAny(descriptor, "sword", "epee", "longsword", "greatsword", "claymore", "katana", "rapier",
				"sabre", "saber", "blade", "scimitar", "falchion", "cutlass", "gladius", "zweihander", "nodachi",
				"odachi", "tachi", "wakizashi");
	}

	/**
	 * Short words need a whole token, so "balance" does not count as "lance" and "spike" does not
	 * count as "pike".
	 */
	static boolean looksLikeSpear(String itemPath, String className) {
		String descriptor = descriptor(itemPath, className);
		return containsAny(descriptor, "spear", "trident", "javelin", "javelot", "halberd", "hallebarde", "glaive")
				|| hasToken(descriptor, "lance") || hasToken(descriptor, "pike") || hasToken(descriptor, "pique");
	}

	/**
	 * Pickaxes are excluded first. Requiring "axe" as a whole token means "iron_axe" matches but
	 * "waxed_plank" does not.
	 */
	static boolean looksLikeCombatAxe(String itemPath, String className) {
		String descriptor = descriptor(itemPath, className);
		if (containsAny(descriptor, "pickaxe", "pick axe", "pioche")) return false;
		return hasToken(descriptor, "axe") || containsAny(descriptor, "greataxe", "great axe", "battleaxe", "battle axe", "waraxe", "war axe", "hache", "tomahawk");
	}

	static boolean looksLikePickaxe(String itemPath, String className) {
		String descriptor = descriptor(itemPath, className);
		return containsAny(descriptor, "pickaxe", "pick axe", "pioche");
	}

	/**
	 * Token checks keep "grimace" from counting as a mace.
	 */
	static boolean looksLikeHammer(String itemPath, String className) {
		String descriptor = descriptor(itemPath, className);
		return containsAny(descriptor, "hammer", "warhammer", "war hammer", "marteau", "morningstar", "morning star")
				|| hasToken(descriptor, "maul") || hasToken(descriptor, "mace") || hasToken(descriptor, "massue");
	}

	/**
	 * Crossbows are excluded, and "bow" and "arc" must be whole tokens, so "elbow_pad" and
	 * "arcane_orb" do not count.
	 */
	static boolean looksLikeBow(String itemPath, String className) {
		String descriptor = descriptor(itemPath, className);
		return !containsAny(descriptor, "crossbow", "cross bow", "arbalete")
				&& (hasToken(descriptor, "bow") || hasToken(descriptor, "arc") || containsAny(descriptor, "longbow", "long bow", "shortbow", "short bow"));
	}

	static boolean looksLikeCrossbow(String itemPath, String className) {
		return containsAny(descriptor(itemPath, className), "crossbow", "cross bow", "arbalete");
	}

	/**
	 * Only multi-word phrases match. A bare "wand" or "staff" in the name is not enough.
	 */
	static boolean looksLikeMagicWand(String itemPath, String className) {
		String descriptor = descriptor(itemPath, className);
		return containsAny(descriptor, "magicwand", "magic wand", "arcane wand", "mage staff", "magic staff", "baton renrenix", "baton magique", "sceptre magique");
	}

	/**
	 * Token-only matching keeps "secure" from matching "ecu" and "target" from matching "targe".
	 */
	static boolean looksLikeShield(String itemPath, String className) {
		String descriptor = descriptor(itemPath, className);
		return hasToken(descriptor, "shield") || hasToken(descriptor, "bouclier") || hasToken(descriptor, "ecu")
				|| hasToken(descriptor, "pavois") || hasToken(descriptor, "targe");
	}

	/**
	 * Example: path "iron_long_sword" with class "LongSwordItem" gives "iron long sword long sword
	 * item". Camel-case is split before normalize lowercases the text, because that would
	 * otherwise erase the boundaries. Underscores and hyphens become spaces, so phrases like "pick
	 * axe" can match.
	 */
	private static String descriptor(String itemPath, String className) {
		String combined = (itemPath == null ? "" : itemPath) + " " + splitCamelCase(className);
		return normalize(combined).replace('_', ' ').replace('-', ' ');
	}

	/**
	 * Inserts a space only between a lowercase letter or digit and a following capital.
	 * "MagicWandItem" becomes "Magic Wand Item", but runs of capitals stay joined.
	 */
	private static String splitCamelCase(String value) {
		return value == null ? "" : value.replaceAll("([a-z0-9])([A-Z])", "$1 $2");
	}

	/**
	 * Same steps as normalizeAlias: decompose, strip combining marks, trim, lowercase with the
	 * root locale.
	 */
	private static String normalize(String value) {
		String ascii = java.text.Normalizer.normalize(value == null ? "" : value, java.text.Normalizer.Form.NFD)
				.replaceAll("\\p{M}+", "");
		return ascii.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Tokens are runs of lowercase letters or digits. A leading separator produces an empty first
	 * token, which no needle equals.
	 */
	private static boolean hasToken(String descriptor, String token) {
		return Arrays.asList(descriptor.split("[^a-z0-9]+")).contains(token);
	}

	private static boolean containsAny(String descriptor, String... needles) {
		return Arrays.stream(needles).anyMatch(descriptor::contains);
	}

	/**
	 * SafeVarargs allows a generic varargs parameter without a warning. Returns true as soon as
	 * any one tag matches.
	 */
	@SafeVarargs
	private static boolean isInAny(class_1799 stack, class_6862<class_1792>... tags) {
		return Arrays.stream(tags).anyMatch(stack::method_31573);
	}

	/**
	 * Builds a tag key in the registry given by class_7924.field_41197 from a namespace and a
	 * path.
	 */
	private static class_6862<class_1792> tag(String namespace, String path) {
		return class_6862.method_40092(class_7924.field_41197, new class_2960(namespace, path));
	}

	private static final class NativeRules {
		/**
		 * DAGGER and MAGIC_WAND are absent: daggers stay allowed to mages, and wands have their
		 * own rule in isNaturallyRestricted.
		 */
		private static final Set<WeaponCategory> MAGE_FORBIDDEN = EnumSet.of(
				WeaponCategory.SWORD, WeaponCategory.SPEAR, WeaponCategory.COMBAT_AXE,
				WeaponCategory.HAMMER, WeaponCategory.BOW, WeaponCategory.CROSSBOW);
	}

	/**
	 * Each category is looked up under this pack's namespace, "c" and "forge", often with an extra
	 * "tools/" path. As a nested class, its keys are built the first time any of them is read.
	 */
	private static final class Tags {
		private static final class_6862<class_1792> PACK_DAGGERS = tag("renrenix_rp", "daggers");
		private static final class_6862<class_1792> COMMON_DAGGERS = tag("c", "daggers");
		private static final class_6862<class_1792> COMMON_TOOL_DAGGERS = tag("c", "tools/daggers");
		private static final class_6862<class_1792> FORGE_DAGGERS = tag("forge", "daggers");
		private static final class_6862<class_1792> FORGE_TOOL_DAGGERS = tag("forge", "tools/daggers");
		private static final class_6862<class_1792> PACK_SWORDS = tag("renrenix_rp", "swords");
		private static final class_6862<class_1792> COMMON_SWORDS = tag("c", "swords");
		private static final class_6862<class_1792> COMMON_TOOL_SWORDS = tag("c", "tools/swords");
		private static final class_6862<class_1792> FORGE_SWORDS = tag("forge", "swords");
		private static final class_6862<class_1792> FORGE_TOOL_SWORDS = tag("forge", "tools/swords");
		private static final class_6862<class_1792> PACK_SPEARS = tag("renrenix_rp", "spears");
		private static final class_6862<class_1792> COMMON_SPEARS = tag("c", "spears");
		private static final class_6862<class_1792> COMMON_TOOL_SPEARS = tag("c", "tools/spears");
		private static final class_6862<class_1792> FORGE_SPEARS = tag("forge", "spears");
		private static final class_6862<class_1792> FORGE_TOOL_SPEARS = tag("forge", "tools/spears");
		private static final class_6862<class_1792> PACK_AXES = tag("renrenix_rp", "axes");
		private static final class_6862<class_1792> COMMON_AXES = tag("c", "axes");
		private static final class_6862<class_1792> COMMON_TOOL_AXES = tag("c", "tools/axes");
		private static final class_6862<class_1792> FORGE_AXES = tag("forge", "axes");
		private static final class_6862<class_1792> FORGE_TOOL_AXES = tag("forge", "tools/axes");
		private static final class_6862<class_1792> PACK_HAMMERS = tag("renrenix_rp", "hammers");
		private static final class_6862<class_1792> PACK_MACES = tag("renrenix_rp", "maces");
		private static final class_6862<class_1792> COMMON_HAMMERS = tag("c", "hammers");
		private static final class_6862<class_1792> COMMON_TOOL_HAMMERS = tag("c", "tools/hammers");
		private static final class_6862<class_1792> COMMON_MACES = tag("c", "maces");
		private static final class_6862<class_1792> COMMON_TOOL_MACES = tag("c", "tools/maces");
		private static final class_6862<class_1792> FORGE_HAMMERS = tag("forge", "hammers");
		private static final class_6862<class_1792> FORGE_TOOL_HAMMERS = tag("forge", "tools/hammers");
		private static final class_6862<class_1792> FORGE_MACES = tag("forge", "maces");
		private static final class_6862<class_1792> FORGE_TOOL_MACES = tag("forge", "tools/maces");
		private static final class_6862<class_1792> PACK_BOWS = tag("renrenix_rp", "bows");
		private static final class_6862<class_1792> COMMON_BOWS = tag("c", "bows");
		private static final class_6862<class_1792> COMMON_TOOL_BOWS = tag("c", "tools/bows");
		private static final class_6862<class_1792> FORGE_BOWS = tag("forge", "bows");
		private static final class_6862<class_1792> FORGE_TOOL_BOWS = tag("forge", "tools/bows");
		private static final class_6862<class_1792> PACK_CROSSBOWS = tag("renrenix_rp", "crossbows");
		private static final class_6862<class_1792> COMMON_CROSSBOWS = tag("c", "crossbows");
		private static final class_6862<class_1792> COMMON_TOOL_CROSSBOWS = tag("c", "tools/crossbows");
		private static final class_6862<class_1792> FORGE_CROSSBOWS = tag("forge", "crossbows");
		private static final class_6862<class_1792> FORGE_TOOL_CROSSBOWS = tag("forge", "tools/crossbows");
		private static final class_6862<class_1792> PACK_MAGIC_WANDS = tag("renrenix_rp", "magic_wands");
		private static final class_6862<class_1792> COMMON_MAGIC_WANDS = tag("c", "magic_wands");
		private static final class_6862<class_1792> FORGE_MAGIC_WANDS = tag("forge", "magic_wands");
		private static final class_6862<class_1792> PACK_SHIELDS = tag("renrenix_rp", "shields");
		private static final class_6862<class_1792> COMMON_SHIELDS = tag("c", "shields");
		private static final class_6862<class_1792> FORGE_SHIELDS = tag("forge", "shields");
	}
}
