/*
 * Builds the weapon tuning subcommands (set, info, reset, durabilite) and attaches them to a root
 * supplied by the caller. Every handler edits or reads the custom profile stored on a player's
 * main-hand stack through CustomItemDamage and CustomWeaponProfile. Each command lambda either
 * names a player or calls a Self variant, which resolves the executor as the target. Mutating
 * handlers all follow the same order: fetch the held stack, capture the previous value, apply the
 * change, resync the inventory (and weapon reach when range changes), send feedback, then write a
 * staff audit line. Handlers return 1 on success and 0 on any refusal, which becomes the Brigadier
 * result count.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import fr.renrenix.rp.combat.weapon.CustomWeaponProfile;
import fr.renrenix.rp.combat.weapon.WeaponReachCapabilityManager;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.damage.CustomItemDamage;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2653;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.class_7923;

public final class ItemDamageCommands {
	/**
	 * Feeds two places: the tab suggestions for /armes set degats and the clickable chips in
	 * showDamageChoices. Each entry has the min-max form that parseDamageSpec splits on its single
	 * dash. For example, "8-10" becomes minimum 8 and maximum 10.
	 */
	static final List<String> DAMAGE_RANGE_PRESETS = List.of("2-4", "4-6", "6-8", "8-10", "10-12", "12-15", "15-18", "18-24");

	/**
	 * commandName is both the literal under set and reset and the suffix of the audit action, e.g.
	 * "armes reset critique". displayName is only used in the reset error message for ordinary
	 * damage.
	 */
	private enum DamageProperty { DAMAGE("degats", "dégâts"), CRITICAL("critique", "dégâts critiques totaux"); private final String commandName; private final String displayName; DamageProperty(String commandName, String displayName) { this.commandName = commandName; this.displayName = displayName; } }
	/**
	 * minimum and maximum become the bounds of the DoubleArgumentType in armesSetPhysicalBranch,
	 * so Brigadier rejects a value such as 15 blocks of range before any handler runs. commandName
	 * is the canonical audit name, so the aliases "range" and "cadence" are still logged as
	 * "distance" and "vitesse".
	 */
	private enum PhysicalProperty {
		RANGE("distance", "portée", 0.5D, 12.0D), ATTACK_SPEED("vitesse", "vitesse d'attaque", 0.1D, 20.0D),
		STAMINA_COST("endurance", "coût d'endurance", 0.0D, 100.0D);
		private final String commandName; private final String displayName; private final double minimum; private final double maximum;
		PhysicalProperty(String commandName, String displayName, double minimum, double maximum) { this.commandName = commandName; this.displayName = displayName; this.minimum = minimum; this.maximum = maximum; }
	}

	/**
	 * The class holds only static members and is never instantiated.
	 */
	private ItemDamageCommands() {}

	/**
	 * Package-level entry point that adds the four sub-branches to the caller's root. Each branch
	 * carries its own administrator requirement, so nothing here depends on how the root itself is
	 * gated.
	 */
	static void attachArmesBranches(LiteralArgumentBuilder<class_2168> root) { root.then(armesSetBranch()); root.then(armesInfoBranch()); root.then(armesResetBranch()); root.then(armesDurabilityBranch()); }
	/**
	 * The administrator check sits on the "set" literal, so every child below inherits it. A bare
	 * "set" prints the clickable menu. The alias pairs distance/range and vitesse/cadence resolve
	 * to the same PhysicalProperty, so both spellings behave the same.
	 */
	private static LiteralArgumentBuilder<class_2168> armesSetBranch() { return class_2170.method_9247("set").requires(RenrenixPermissions::isAdministrator).executes(context -> showSetChoices(context.getSource())).then(armesSetDamageBranch()).then(armesSetCriticalBranch()).then(armesSetPhysicalBranch("distance", PhysicalProperty.RANGE)).then(armesSetPhysicalBranch("range", PhysicalProperty.RANGE)).then(armesSetPhysicalBranch("vitesse", PhysicalProperty.ATTACK_SPEED)).then(armesSetPhysicalBranch("cadence", PhysicalProperty.ATTACK_SPEED)).then(armesSetPhysicalBranch("endurance", PhysicalProperty.STAMINA_COST)).then(armesSetWeightBranch("poids")); }
	/**
	 * The value comes first and the player is optional. Without a player the executor is the
	 * target. With one, class_2186 resolves the "joueur" argument to the player passed to
	 * setPhysical.
	 */
	private static LiteralArgumentBuilder<class_2168> armesSetPhysicalBranch(String literal, PhysicalProperty property) { return class_2170.method_9247(literal).then(class_2170.method_9244("valeur", DoubleArgumentType.doubleArg(property.minimum, property.maximum)).executes(context -> setPhysicalSelf(context.getSource(), property, DoubleArgumentType.getDouble(context, "valeur"))).then(class_2170.method_9244("joueur", class_2186.method_9305()).executes(context -> setPhysical(context.getSource(), class_2186.method_9315(context, "joueur"), property, DoubleArgumentType.getDouble(context, "valeur"))))); }
	/**
	 * The suggestions only list the named weight classes, but any single word is accepted and
	 * handed to setWeight. That method decides between a class name and a numeric multiplier such
	 * as 0.5.
	 */
	private static LiteralArgumentBuilder<class_2168> armesSetWeightBranch(String literal) { return class_2170.method_9247(literal).then(class_2170.method_9244("valeur", StringArgumentType.word()).suggests((context, builder) -> class_2172.method_9265(List.of("tres_leger", "leger", "normal", "lourd", "tres_lourd"), builder)).executes(context -> setWeightSelf(context.getSource(), StringArgumentType.getString(context, "valeur"))).then(class_2170.method_9244("joueur", class_2186.method_9305()).executes(context -> setWeight(context.getSource(), class_2186.method_9315(context, "joueur"), StringArgumentType.getString(context, "valeur"))))); }
	/**
	 * A bare "degats" shows the preset chips. The value is a word argument, so a range like 8-10
	 * arrives as one token because a dash is allowed in an unquoted word. It is parsed later by
	 * parseDamageSpec.
	 */
	private static LiteralArgumentBuilder<class_2168> armesSetDamageBranch() { return class_2170.method_9247(DamageProperty.DAMAGE.commandName).executes(context -> showDamageChoices(context.getSource())).then(class_2170.method_9244("valeur", StringArgumentType.word()).suggests((context, builder) -> class_2172.method_9265(DAMAGE_RANGE_PRESETS, builder)).executes(context -> setDamageSelf(context.getSource(), StringArgumentType.getString(context, "valeur"))).then(class_2170.method_9244("joueur", class_2186.method_9305()).executes(context -> setDamage(context.getSource(), class_2186.method_9315(context, "joueur"), StringArgumentType.getString(context, "valeur"))))); }
	/**
	 * Both the damage (0 to 2048) and the chance are required, since no executes is attached
	 * before the chance argument. The chance goes through CriticalChanceArgumentType, and its
	 * suggestions are written with a percent sign.
	 */
	private static LiteralArgumentBuilder<class_2168> armesSetCriticalBranch() { return class_2170.method_9247(DamageProperty.CRITICAL.commandName).then(class_2170.method_9244("degats", DoubleArgumentType.doubleArg(0.0D, 2048.0D)).then(class_2170.method_9244("taux", CriticalChanceArgumentType.criticalChance()).suggests((context, builder) -> class_2172.method_9265(List.of("5%", "10%", "25%"), builder)).executes(context -> setCriticalSelf(context.getSource(), DoubleArgumentType.getDouble(context, "degats"), CriticalChanceArgumentType.getChance(context, "taux"))).then(class_2170.method_9244("joueur", class_2186.method_9305()).executes(context -> setCritical(context.getSource(), class_2186.method_9315(context, "joueur"), DoubleArgumentType.getDouble(context, "degats"), CriticalChanceArgumentType.getChance(context, "taux")))))); }
	/**
	 * The integer bounds of 1 to 1,000,000 are the only validation applied to a maximum durability
	 * before setDurability stores it.
	 */
	private static LiteralArgumentBuilder<class_2168> armesDurabilityBranch() { return class_2170.method_9247("durabilite").requires(RenrenixPermissions::isAdministrator).executes(context -> showDurabilityUsage(context.getSource())).then(class_2170.method_9244("valeur", IntegerArgumentType.integer(1, 1_000_000)).executes(context -> setDurabilitySelf(context.getSource(), IntegerArgumentType.getInteger(context, "valeur"))).then(class_2170.method_9244("joueur", class_2186.method_9305()).executes(context -> setDurability(context.getSource(), class_2186.method_9315(context, "joueur"), IntegerArgumentType.getInteger(context, "valeur"))))); }
	/**
	 * Read-only display. Even so, it requires administrator rights like the other branches.
	 */
	private static LiteralArgumentBuilder<class_2168> armesInfoBranch() { return class_2170.method_9247("info").requires(RenrenixPermissions::isAdministrator).executes(context -> infoSelf(context.getSource())).then(class_2170.method_9244("joueur", class_2186.method_9305()).executes(context -> info(context.getSource(), class_2186.method_9315(context, "joueur")))); }
	/**
	 * "tout" clears every profile part at once through resetAllArmes. The other literals mirror
	 * the set branch, including the same aliases and the weight and durability entries.
	 */
	private static LiteralArgumentBuilder<class_2168> armesResetBranch() { return class_2170.method_9247("reset").requires(RenrenixPermissions::isAdministrator).executes(context -> showResetChoices(context.getSource())).then(armesResetPropertyBranch(DamageProperty.DAMAGE)).then(armesResetPropertyBranch(DamageProperty.CRITICAL)).then(armesResetPhysicalBranch("distance", PhysicalProperty.RANGE)).then(armesResetPhysicalBranch("range", PhysicalProperty.RANGE)).then(armesResetPhysicalBranch("vitesse", PhysicalProperty.ATTACK_SPEED)).then(armesResetPhysicalBranch("cadence", PhysicalProperty.ATTACK_SPEED)).then(armesResetPhysicalBranch("endurance", PhysicalProperty.STAMINA_COST)).then(armesResetWeightBranch()).then(armesResetDurabilityBranch()).then(class_2170.method_9247("tout").executes(context -> resetAllArmesSelf(context.getSource())).then(class_2170.method_9244("joueur", class_2186.method_9305()).executes(context -> resetAllArmes(context.getSource(), class_2186.method_9315(context, "joueur"))))); }
	private static LiteralArgumentBuilder<class_2168> armesResetPhysicalBranch(String literal, PhysicalProperty property) { return class_2170.method_9247(literal).executes(context -> resetPhysicalSelf(context.getSource(), property)).then(class_2170.method_9244("joueur", class_2186.method_9305()).executes(context -> resetPhysical(context.getSource(), class_2186.method_9315(context, "joueur"), property))); }
	private static LiteralArgumentBuilder<class_2168> armesResetWeightBranch() { return class_2170.method_9247("poids").executes(context -> resetWeightSelf(context.getSource())).then(class_2170.method_9244("joueur", class_2186.method_9305()).executes(context -> resetWeight(context.getSource(), class_2186.method_9315(context, "joueur")))); }
	private static LiteralArgumentBuilder<class_2168> armesResetDurabilityBranch() { return class_2170.method_9247("durabilite").executes(context -> resetDurabilitySelf(context.getSource())).then(class_2170.method_9244("joueur", class_2186.method_9305()).executes(context -> resetDurability(context.getSource(), class_2186.method_9315(context, "joueur")))); }
	private static LiteralArgumentBuilder<class_2168> armesResetPropertyBranch(DamageProperty property) { return class_2170.method_9247(property.commandName).executes(context -> resetArmesSelf(context.getSource(), property)).then(class_2170.method_9244("joueur", class_2186.method_9305()).executes(context -> resetArmes(context.getSource(), class_2186.method_9315(context, "joueur"), property))); }

	/**
	 * Sends a header and one line of clickable chips. Each chip carries a partial command ending
	 * in a space, so the admin only has to append the value. The closing line is fixed help text.
	 * The method always returns 1.
	 */
	private static int showSetChoices(class_2168 source) { feedback(source, RpText.header("Réglage de l'objet tenu en main principale")); feedback(source, RpText.readable("Choisissez la valeur à modifier : ", class_124.field_1080).method_10852(commandChoice("[DÉGÂTS]", "/armes set degats ", "Fixer une valeur ou une fourchette, par exemple 8-10")).method_10852(class_2561.method_43470("  ")).method_10852(commandChoice("[CRITIQUE]", "/armes set critique ", "Fixer les dégâts et leur taux, par exemple 15 10%")).method_10852(class_2561.method_43470("  ")).method_10852(commandChoice("[PORTÉE]", "/armes set distance ", "Fixer la portée absolue de mêlée")).method_10852(class_2561.method_43470("  ")).method_10852(commandChoice("[POIDS]", "/armes set poids ", "Choisir une classe ou un multiplicateur de mobilité")).method_10852(class_2561.method_43470("  ")).method_10852(commandChoice("[VITESSE]", "/armes set vitesse ", "Fixer les attaques par seconde en mêlée")).method_10852(class_2561.method_43470("  ")).method_10852(commandChoice("[ENDURANCE]", "/armes set endurance ", "Fixer l'endurance consommée par utilisation")).method_10852(class_2561.method_43470("  ")).method_10852(commandChoice("[DURABILITÉ]", "/armes durabilite ", "Fixer la durabilité maximale de cette pile"))); feedback(source, RpText.readable("Le taux critique est tiré à chaque impact ; la vitesse de mêlée ne modifie jamais la charge des arcs.", class_124.field_1063)); return 1; }
	/**
	 * The two-space separator is added only before chips after the first (index > 0), so the line
	 * has no leading gap. Each chip holds the full command with its preset, e.g. "/armes set
	 * degats 4-6".
	 */
	private static int showDamageChoices(class_2168 source) { feedback(source, RpText.header("Fourchettes de dégâts conseillées")); class_5250 choices = RpText.readable("Progression : ", class_124.field_1080); for (int index = 0; index < DAMAGE_RANGE_PRESETS.size(); index++) { String range = DAMAGE_RANGE_PRESETS.get(index); if (index > 0) choices.method_10852(class_2561.method_43470("  ")); choices.method_10852(commandChoice("[" + range + "]", "/armes set degats " + range, "Préparer la fourchette " + range + " dégâts")); } feedback(source, choices); feedback(source, RpText.readable("Valeur personnalisée : /armes set degats <valeur|min-max> [joueur] (0 à 2048).", class_124.field_1063)); return 1; }
	/**
	 * Lists one chip per reset literal plus [TOUT]. Unlike the set menu, these commands are
	 * complete and carry no trailing space.
	 */
	private static int showResetChoices(class_2168 source) { feedback(source, RpText.header("Réinitialisation de l'objet tenu")); feedback(source, RpText.readable("Choisissez la valeur à restaurer : ", class_124.field_1080).method_10852(commandChoice("[DÉGÂTS]", "/armes reset degats", "Restaurer uniquement les dégâts ordinaires")).method_10852(class_2561.method_43470("  ")).method_10852(commandChoice("[CRITIQUE]", "/armes reset critique", "Supprimer uniquement le réglage critique spécifique")).method_10852(class_2561.method_43470("  ")).method_10852(commandChoice("[PORTÉE]", "/armes reset distance", "Restaurer la portée fournie par l'objet ou son mod")).method_10852(class_2561.method_43470("  ")).method_10852(commandChoice("[POIDS]", "/armes reset poids", "Retirer le multiplicateur de mobilité")).method_10852(class_2561.method_43470("  ")).method_10852(commandChoice("[VITESSE]", "/armes reset vitesse", "Restaurer la cadence de mêlée fournie par l'objet ou son mod")).method_10852(class_2561.method_43470("  ")).method_10852(commandChoice("[ENDURANCE]", "/armes reset endurance", "Supprimer le coût d'endurance personnalisé")).method_10852(class_2561.method_43470("  ")).method_10852(commandChoice("[DURABILITÉ]", "/armes reset durabilite", "Restaurer la durabilité native")).method_10852(class_2561.method_43470("  ")).method_10852(commandChoice("[TOUT]", "/armes reset tout", "Restaurer tout le profil Renrenix de l'objet"))); return 1; }
	private static int showDurabilityUsage(class_2168 source) { feedback(source, RpText.readable("Utilisation : /armes durabilite <maximum> [joueur]", class_124.field_1065)); feedback(source, RpText.readable("La valeur est attachée à l'objet tenu et persiste avec lui.", class_124.field_1063)); return 1; }
	/**
	 * Builds a styled label whose click event carries the command string and whose hover event
	 * shows the help text. All menus share this method, so they look and behave the same.
	 */
	private static class_5250 commandChoice(String label, String command, String hover) { return RpText.readable(label).method_27695(class_124.field_1065, class_124.field_1067).method_27694(style -> style.method_10958(new class_2558(class_2558.class_2559.field_11745, command)).method_10949(new class_2568(class_2568.class_5247.field_24342, RpText.readable(hover)))); }

	/**
	 * Same pattern as every Self variant: a non-player source gets an error from selfOrError, and
	 * the method returns 0 without touching any item.
	 */
	private static int infoSelf(class_2168 source) { class_3222 player = selfOrError(source); return player == null ? 0 : info(source, player); }
	/**
	 * Prints one field per profile part. It reads only the getters and never writes, so it needs
	 * no inventory sync or audit.
	 */
	private static int info(class_2168 source, class_3222 target) {
		class_1799 stack = heldOrError(source, target); if (stack == null) return 0;
		// The registry id shown next to the display name tells an admin which item the stack is,
		// even when it has been renamed.
		String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
		feedback(source, RpText.header("Objet de " + target.method_5477().getString()));
		feedback(source, RpText.field("Objet", stack.method_7964().getString() + " (" + itemId + ")"));
		Optional<CustomItemDamage.DamageRange> configured = CustomItemDamage.getRange(stack);
		OptionalDouble critical = CustomItemDamage.getCritical(stack);
		OptionalDouble criticalChance = CustomItemDamage.getCriticalChance(stack);
		if (configured.isPresent()) feedback(source, RpText.field("Dégâts personnalisés", CustomItemDamage.format(configured.get())));
		else feedback(source, RpText.field("Dégâts personnalisés", "Calcul normal"));
		if (critical.isPresent()) {
			// The chance is stored as a fraction and scaled for display, so 0.1 prints as "10 %".
			// A critical value without a stored chance is labelled as the older profile that
			// relied on the native critical.
			String chance = criticalChance.isPresent() ? " à " + CustomItemDamage.format(criticalChance.getAsDouble() * 100.0D) + " %" : " sur critique natif (ancien profil)";
			feedback(source, RpText.field("Critique personnalisé", CustomItemDamage.format(critical.getAsDouble()) + chance));
		} else if (configured.isPresent()) feedback(source, RpText.field("Critique personnalisé", "Non configuré"));
		else feedback(source, RpText.field("Critique personnalisé", "Calcul normal"));
		// This uses effectiveMeleeRange rather than range, so the shown reach is the one actually
		// applied in attacks. When it is absent, ranged weapons get a not-applicable label instead
		// of "Profil du mod".
		OptionalDouble range = CustomWeaponProfile.effectiveMeleeRange(stack);
		Optional<CustomWeaponProfile.Weight> weight = CustomWeaponProfile.weight(stack);
		OptionalDouble attackSpeed = CustomWeaponProfile.attackSpeed(stack);
		OptionalDouble staminaCost = CustomWeaponProfile.staminaCost(stack);
		OptionalInt maxDurability = CustomWeaponProfile.maxDurability(stack);
		feedback(source, RpText.field("Portée de mêlée", range.isPresent() ? CustomWeaponProfile.format(range.getAsDouble()) + " blocs (portée d'attaque effective)" : CustomWeaponProfile.isRanged(stack) ? "Non applicable (arme à distance)" : "Profil du mod"));
		feedback(source, RpText.field("Poids", weight.map(value -> value.category().displayName() + " — mobilité x" + CustomWeaponProfile.format(value.movementMultiplier())).orElse("Aucun malus Renrenix")));
		feedback(source, RpText.field("Vitesse de mêlée", attackSpeed.isPresent() ? CustomWeaponProfile.format(attackSpeed.getAsDouble()) + " attaque(s)/seconde" : CustomWeaponProfile.isRanged(stack) ? "Charge/tir inchangés" : "Profil du mod"));
		feedback(source, RpText.field("Endurance par utilisation", staminaCost.isPresent() ? CustomWeaponProfile.format(staminaCost.getAsDouble()) : "Aucune consommation Renrenix"));
		// Remaining durability is the custom maximum minus the stack's damage, clamped at zero.
		// For example, maximum 500 with 120 damage shows "380 / 500". After the maximum is lowered
		// below the current damage, it shows 0.
		if (maxDurability.isPresent()) { int maximum = maxDurability.getAsInt(); int remaining = Math.max(0, maximum - stack.method_7919()); feedback(source, RpText.field("Durabilité", remaining + " / " + maximum + " (maximum personnalisé)")); }
		else feedback(source, RpText.field("Durabilité", stack.method_7963() ? Math.max(0, stack.method_7936() - stack.method_7919()) + " / " + stack.method_7936() + " (profil du mod)" : "Objet indestructible nativement"));
		feedback(source, RpText.readable("Dégâts tirés à l'impact avant armure et résistances. Tous ces réglages suivent l'objet lorsqu'il est échangé ou stocké.", class_124.field_1063));
		return 1;
	}

	private static int setDamageSelf(class_2168 source, String rawRange) { class_3222 player = selfOrError(source); return player == null ? 0 : setDamage(source, player, rawRange); }
	private static int setDamage(class_2168 source, class_3222 target, String rawRange) {
		// Parsing happens before the stack is fetched, so malformed input is refused without any
		// read or write on the item.
		Optional<DamageSpec> parsed = parseDamageSpec(rawRange); if (parsed.isEmpty()) { error(source, "Utilisez un nombre ou une fourchette valide, par exemple 8-10 (0 à 2048)."); return 0; }
		// The previous range is captured before setRange overwrites it, so the audit can record
		// the old and new values side by side. The sync pushes the change to the target's client.
		class_1799 stack = heldOrError(source, target); if (stack == null) return 0; Optional<CustomItemDamage.DamageRange> previous = CustomItemDamage.getRange(stack); DamageSpec damage = parsed.get(); CustomItemDamage.setRange(stack, damage.minimum(), damage.maximum()); syncInventory(target); String value = damage.format();
		feedback(source, RpText.readable("Dégâts de ", class_124.field_1060).method_10852(stack.method_7964().method_27661().method_27692(class_124.field_1065)).method_10852(RpText.readable(" fixés à " + value + " pour " + target.method_5477().getString() + ".", class_124.field_1060)));
		// Absent previous damage is logged as "normal". The item id is taken after the change,
		// which is harmless because only item data changed, not the item type.
		audit(source, "armes set degats target=" + target.method_7334().getName() + " item=" + class_7923.field_41178.method_10221(stack.method_7909()) + " previous=" + previous.map(CustomItemDamage::format).orElse("normal") + " value=" + value); return 1;
	}

	private static int setCriticalSelf(class_2168 source, double damage, double chance) { class_3222 player = selfOrError(source); return player == null ? 0 : setCritical(source, player, damage, chance); }
	private static int setCritical(class_2168 source, class_3222 target, double damage, double chance) {
		// The chance is checked here as well as by its argument type. This guards any path that
		// reaches setCritical with a fraction outside the range allowed by isValidCriticalChance.
		if (!CustomItemDamage.isValidCriticalChance(chance)) { error(source, "Le taux critique doit être compris entre 0 et 100%."); return 0; }
		// Both the previous damage and the previous chance are read before setCritical, so the
		// audit keeps the full former setting.
		class_1799 stack = heldOrError(source, target); if (stack == null) return 0; OptionalDouble previousDamage = CustomItemDamage.getCritical(stack);
		OptionalDouble previousChance = CustomItemDamage.getCriticalChance(stack);
		// The chance is displayed as a percentage of the stored fraction. For example, 0.25
		// becomes "25%", which matches the percent notation of the suggestions.
		CustomItemDamage.setCritical(stack, damage, chance); syncInventory(target); String value = CustomItemDamage.format(damage); String chanceValue = CustomItemDamage.format(chance * 100.0D) + "%";
		feedback(source, RpText.readable("Critique de ", class_124.field_1060).method_10852(stack.method_7964().method_27661().method_27692(class_124.field_1065)).method_10852(RpText.readable(" fixé à " + value + " dégâts avec " + chanceValue + " de chance pour " + target.method_5477().getString() + ".", class_124.field_1060)));
		// formatPercent logs "native" when the item had no chance stored, so older profiles are
		// distinguishable in the audit.
		audit(source, "armes set critique target=" + target.method_7334().getName() + " item=" + class_7923.field_41178.method_10221(stack.method_7909()) + " previous_damage=" + formatConfigured(previousDamage) + " previous_chance=" + formatPercent(previousChance) + " value=" + value + " chance=" + chanceValue); return 1;
	}

	private static int setDurabilitySelf(class_2168 source, int maximum) { class_3222 player = selfOrError(source); return player == null ? 0 : setDurability(source, player, maximum); }
	private static int setDurability(class_2168 source, class_3222 target, int maximum) {
		// The previous maximum is read before setMaxDurability. The stack's existing damage is
		// left as it is, so remaining durability is recomputed from the new maximum.
		class_1799 stack = heldOrError(source, target); if (stack == null) return 0; OptionalInt previous = CustomWeaponProfile.maxDurability(stack); CustomWeaponProfile.setMaxDurability(stack, maximum); syncInventory(target);
		feedback(source, RpText.readable("Durabilité maximale de ", class_124.field_1060).method_10852(stack.method_7964().method_27661().method_27692(class_124.field_1065)).method_10852(RpText.readable(" fixée à " + maximum + " pour " + target.method_5477().getString() + ".", class_124.field_1060)));
		// "native" in the audit means no custom maximum existed before this command.
		audit(source, "armes durabilite target=" + target.method_7334().getName() + " item=" + class_7923.field_41178.method_10221(stack.method_7909()) + " previous=" + (previous.isPresent() ? Integer.toString(previous.getAsInt()) : "native") + " value=" + maximum); return 1;
	}

	private static int setPhysicalSelf(class_2168 source, PhysicalProperty property, double value) { class_3222 player = selfOrError(source); return player == null ? 0 : setPhysical(source, player, property, value); }
	private static int setPhysical(class_2168 source, class_3222 target, PhysicalProperty property, double value) {
		class_1799 stack = heldOrError(source, target); if (stack == null) return 0;
		// Range and attack speed are refused on ranged weapons. Stamina cost still applies to
		// them, so a bow can be given a cost per use. The error text depends on which property was
		// refused.
		if (property != PhysicalProperty.STAMINA_COST && CustomWeaponProfile.isRanged(stack)) { error(source, property == PhysicalProperty.ATTACK_SPEED ? "La vitesse de mêlée ne modifie jamais la charge ou le tir d'une arme à distance." : "La portée de mêlée ne s'applique pas à cette arme à distance."); return 0; }
		// The default branch lets the compiler treat previous as always assigned, because an arrow
		// switch statement over an enum is not exhaustive without it.
		OptionalDouble previous; switch (property) { case RANGE -> previous = CustomWeaponProfile.range(stack); case ATTACK_SPEED -> previous = CustomWeaponProfile.attackSpeed(stack); case STAMINA_COST -> previous = CustomWeaponProfile.staminaCost(stack); default -> throw new IllegalStateException(); }
		// A setter may reject a value inside the argument bounds by throwing
		// IllegalArgumentException. Its message is shown as is, and the method returns 0 before
		// any sync or audit.
		try { switch (property) { case RANGE -> CustomWeaponProfile.setRange(stack, value); case ATTACK_SPEED -> CustomWeaponProfile.setAttackSpeed(stack, value); case STAMINA_COST -> CustomWeaponProfile.setStaminaCost(stack, value); } } catch (IllegalArgumentException exception) { error(source, exception.getMessage()); return 0; }
		syncInventory(target);
		// Range additionally needs the weapon reach to be resynchronised for the target. Otherwise
		// attacks would keep the old reach until the next refresh.
		if (property == PhysicalProperty.RANGE) WeaponReachCapabilityManager.synchronizeForAttack(target);
		// The unit switch is an expression covering all three constants, so it needs no default.
		// The formatted value is reused in the audit so both texts agree.
		String formatted = CustomWeaponProfile.format(value); String unit = switch (property) { case RANGE -> " blocs"; case ATTACK_SPEED -> " attaque(s)/seconde"; case STAMINA_COST -> " point(s) par utilisation"; };
		feedback(source, RpText.readable("La " + property.displayName + " de ", class_124.field_1060).method_10852(stack.method_7964().method_27661().method_27692(class_124.field_1065)).method_10852(RpText.readable(" est fixée à " + formatted + unit + " pour " + target.method_5477().getString() + ".", class_124.field_1060)));
		audit(source, "armes set " + property.commandName + " target=" + target.method_7334().getName() + " item=" + class_7923.field_41178.method_10221(stack.method_7909()) + " previous=" + formatConfigured(previous) + " value=" + formatted); return 1;
	}

	private static int setWeightSelf(class_2168 source, String rawValue) { class_3222 player = selfOrError(source); return player == null ? 0 : setWeight(source, player, rawValue); }
	private static int setWeight(class_2168 source, class_3222 target, String rawValue) {
		// A named class other than CUSTOM takes its multiplier from the server's weaponBalance
		// configuration. Anything else is parsed as a number with a comma turned into a dot and is
		// tagged CUSTOM. For example, "lourd" uses the configured heavy multiplier and "0.75"
		// becomes CUSTOM with 0.75. Typing "custom" itself falls through to number parsing and
		// fails.
		class_1799 stack = heldOrError(source, target); if (stack == null) return 0; Optional<CustomWeaponProfile.Weight> previous = CustomWeaponProfile.weight(stack); Optional<CustomWeaponProfile.WeightClass> parsedClass = CustomWeaponProfile.WeightClass.parse(rawValue); CustomWeaponProfile.WeightClass category; double multiplier;
		if (parsedClass.isPresent() && parsedClass.get() != CustomWeaponProfile.WeightClass.CUSTOM) { category = parsedClass.get(); multiplier = RenrenixConfig.get(source.method_9211()).weaponBalance.movementMultiplier(category); }
		else { try { multiplier = Double.parseDouble(rawValue.replace(',', '.')); } catch (NumberFormatException exception) { error(source, "Poids inconnu. Utilisez tres_leger, leger, normal, lourd, tres_lourd ou un multiplicateur entre 0.10 et 1.00."); return 0; } category = CustomWeaponProfile.WeightClass.CUSTOM; }
		// The validity check runs after both paths. A configured multiplier is therefore rejected
		// too when it falls outside the allowed range.
		if (!CustomWeaponProfile.isValidMovementMultiplier(multiplier)) { error(source, "Le multiplicateur de mobilité doit être compris entre 0.10 et 1.00."); return 0; }
		CustomWeaponProfile.setWeight(stack, category, multiplier); syncInventory(target);
		feedback(source, RpText.readable("Le poids de ", class_124.field_1060).method_10852(stack.method_7964().method_27661().method_27692(class_124.field_1065)).method_10852(RpText.readable(" est maintenant " + category.displayName() + " (mobilité x" + CustomWeaponProfile.format(multiplier) + ") pour " + target.method_5477().getString() + ".", class_124.field_1060)));
		// Weights are logged as "category:multiplier", e.g. "custom:0.75", and a missing previous
		// weight is logged as "normal".
		audit(source, "armes set poids target=" + target.method_7334().getName() + " item=" + class_7923.field_41178.method_10221(stack.method_7909()) + " previous=" + previous.map(value -> value.category().id() + ":" + CustomWeaponProfile.format(value.movementMultiplier())).orElse("normal") + " value=" + category.id() + ":" + CustomWeaponProfile.format(multiplier)); return 1;
	}

	private static int resetArmesSelf(class_2168 source, DamageProperty property) { class_3222 player = selfOrError(source); return player == null ? 0 : resetArmes(source, player, property); }
	/**
	 * Delegates to resetProperty with an audit action built from the property's literal.
	 */
	private static int resetArmes(class_2168 source, class_3222 target, DamageProperty property) {
		return resetProperty(source, target, property, "armes reset " + property.commandName);
	}

	/**
	 * Shared reset for ordinary damage and critical settings. The previous value comes from
	 * configuredValue: a single value from get for damage, or the critical value. When the reset
	 * reports no change, an error is sent and the method returns before any sync or audit.
	 */
	private static int resetProperty(class_2168 source, class_3222 target, DamageProperty property, String auditAction) {
		class_1799 stack = heldOrError(source, target);
		if (stack == null) return 0;
		OptionalDouble previous = configuredValue(stack, property);
		// Each reset helper returns whether anything was removed. That result alone decides
		// between refusing and going ahead.
		boolean changed = property == DamageProperty.CRITICAL ? CustomItemDamage.resetCritical(stack) : CustomItemDamage.reset(stack);
		if (!changed) {
			if (property == DamageProperty.CRITICAL) {
				// After a critical reset, real criticals fall back to the custom damage when the
				// item has one. The message states that fallback value, or says the normal
				// calculation applies.
				OptionalDouble fallback = CustomItemDamage.get(stack);
				error(source, fallback.isPresent()
						? "Cet objet n'a aucun réglage critique spécifique ; ses vrais critiques retombent déjà sur " + CustomItemDamage.format(fallback.getAsDouble()) + " dégâts personnalisés."
						: "Cet objet n'a aucun réglage critique spécifique ; ses vrais critiques utilisent déjà le calcul normal.");
			} else {
				error(source, "Cet objet utilise déjà le calcul normal pour ses " + property.displayName + ".");
			}
			return 0;
		}
		syncInventory(target);
		String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
		if (property == DamageProperty.CRITICAL) {
			OptionalDouble fallback = CustomItemDamage.get(stack);
			class_5250 message = RpText.readable("Réglage critique spécifique supprimé pour ", class_124.field_1060)
					.method_10852(stack.method_7964().method_27661().method_27692(class_124.field_1065))
					.method_10852(RpText.readable(" (" + target.method_5477().getString() + "). ", class_124.field_1060));
			if (fallback.isPresent()) {
				message.method_10852(RpText.readable("Les vrais critiques retombent sur les dégâts personnalisés : " + CustomItemDamage.format(fallback.getAsDouble()) + ".", class_124.field_1080));
			} else {
				message.method_10852(RpText.readable("Les vrais critiques retombent sur le calcul normal de l'objet.", class_124.field_1080));
			}
			feedback(source, message);
		} else {
			class_5250 message = RpText.readable("Calcul normal restauré pour les dégâts ordinaires de ", class_124.field_1060)
					.method_10852(stack.method_7964().method_27661().method_27692(class_124.field_1065))
					.method_10852(RpText.readable(" (" + target.method_5477().getString() + ").", class_124.field_1060));
			// Resetting ordinary damage leaves a specific critical setting on the stack. The
			// message points this out when one still exists.
			if (CustomItemDamage.getCritical(stack).isPresent()) {
				message.method_10852(RpText.readable(" Le réglage critique spécifique reste inchangé.", class_124.field_1080));
			}
			feedback(source, message);
		}
		// Absent previous values are logged as "normal".
		audit(source, auditAction + " target=" + target.method_7334().getName() + " item=" + itemId + " previous=" + (previous.isPresent() ? CustomItemDamage.format(previous.getAsDouble()) : "normal"));
		return 1;
	}

	private static int resetPhysicalSelf(class_2168 source, PhysicalProperty property) { class_3222 player = selfOrError(source); return player == null ? 0 : resetPhysical(source, player, property); }
	private static int resetPhysical(class_2168 source, class_3222 target, PhysicalProperty property) {
		// Each branch captures the configured value before calling its reset, so the audit still
		// has it. The default branch exists only so previous and changed are definitely assigned.
		class_1799 stack = heldOrError(source, target); if (stack == null) return 0; OptionalDouble previous; boolean changed; switch (property) { case RANGE -> { previous = CustomWeaponProfile.range(stack); changed = CustomWeaponProfile.resetRange(stack); } case ATTACK_SPEED -> { previous = CustomWeaponProfile.attackSpeed(stack); changed = CustomWeaponProfile.resetAttackSpeed(stack); } case STAMINA_COST -> { previous = CustomWeaponProfile.staminaCost(stack); changed = CustomWeaponProfile.resetStaminaCost(stack); } default -> throw new IllegalStateException(); }
		// A false reset result means the property was not set, so the item already uses the mod's
		// own value. Nothing is synced or audited.
		if (!changed) { error(source, "Cet objet utilise déjà la " + property.displayName + " fournie par son mod."); return 0; }
		// As in setPhysical, only a range change resynchronises weapon reach for the target.
		syncInventory(target); if (property == PhysicalProperty.RANGE) WeaponReachCapabilityManager.synchronizeForAttack(target); feedback(source, RpText.readable("Le réglage de " + property.displayName + " est supprimé pour ", class_124.field_1060).method_10852(stack.method_7964().method_27661().method_27692(class_124.field_1065)).method_10852(RpText.readable(" (" + target.method_5477().getString() + ").", class_124.field_1060))); audit(source, "armes reset " + property.commandName + " target=" + target.method_7334().getName() + " item=" + class_7923.field_41178.method_10221(stack.method_7909()) + " previous=" + formatConfigured(previous)); return 1;
	}

	private static int resetDurabilitySelf(class_2168 source) { class_3222 player = selfOrError(source); return player == null ? 0 : resetDurability(source, player); }
	private static int resetDurability(class_2168 source, class_3222 target) {
		// The previous maximum is read before resetMaxDurability clears it. A false result from
		// the reset means there was nothing to restore.
		class_1799 stack = heldOrError(source, target); if (stack == null) return 0; OptionalInt previous = CustomWeaponProfile.maxDurability(stack); if (!CustomWeaponProfile.resetMaxDurability(stack)) { error(source, "Cet objet utilise déjà sa durabilité native."); return 0; }
		syncInventory(target); feedback(source, RpText.readable("La durabilité native est restaurée pour ", class_124.field_1060).method_10852(stack.method_7964().method_27661().method_27692(class_124.field_1065)).method_10852(RpText.readable(" (" + target.method_5477().getString() + ").", class_124.field_1060))); audit(source, "armes reset durabilite target=" + target.method_7334().getName() + " item=" + class_7923.field_41178.method_10221(stack.method_7909()) + " previous=" + (previous.isPresent() ? Integer.toString(previous.getAsInt()) : "native")); return 1;
	}

	private static int resetWeightSelf(class_2168 source) { class_3222 player = selfOrError(source); return player == null ? 0 : resetWeight(source, player); }
	private static int resetWeight(class_2168 source, class_3222 target) {
		// The previous weight is kept before resetWeight. An item with no stored weight is refused
		// with an error.
		class_1799 stack = heldOrError(source, target); if (stack == null) return 0; Optional<CustomWeaponProfile.Weight> previous = CustomWeaponProfile.weight(stack); if (!CustomWeaponProfile.resetWeight(stack)) { error(source, "Cet objet n'a déjà aucun malus de poids Renrenix."); return 0; }
		syncInventory(target); feedback(source, RpText.readable("Le poids Renrenix est supprimé pour ", class_124.field_1060).method_10852(stack.method_7964().method_27661().method_27692(class_124.field_1065)).method_10852(RpText.readable(" (" + target.method_5477().getString() + ").", class_124.field_1060))); audit(source, "armes reset poids target=" + target.method_7334().getName() + " item=" + class_7923.field_41178.method_10221(stack.method_7909()) + " previous=" + previous.map(value -> value.category().id() + ":" + CustomWeaponProfile.format(value.movementMultiplier())).orElse("normal")); return 1;
	}

	private static int resetAllArmesSelf(class_2168 source) { class_3222 player = selfOrError(source); return player == null ? 0 : resetAllArmes(source, player); }
	/**
	 * Clears the whole custom profile in one command. Every previous value is captured first so
	 * one audit line can record everything that was removed.
	 */
	private static int resetAllArmes(class_2168 source, class_3222 target) {
		class_1799 stack = heldOrError(source, target); if (stack == null) return 0; Optional<CustomItemDamage.DamageRange> previousDamage = CustomItemDamage.getRange(stack);
		OptionalDouble previousCritical = CustomItemDamage.getCritical(stack); OptionalDouble previousCriticalChance = CustomItemDamage.getCriticalChance(stack); OptionalDouble previousRange = CustomWeaponProfile.range(stack); OptionalDouble previousAttackSpeed = CustomWeaponProfile.attackSpeed(stack); OptionalDouble previousStaminaCost = CustomWeaponProfile.staminaCost(stack); OptionalInt previousDurability = CustomWeaponProfile.maxDurability(stack); Optional<CustomWeaponProfile.Weight> previousWeight = CustomWeaponProfile.weight(stack);
		// The three resets are separate statements, so all three always run even when the first
		// one reports a change. This clears every part rather than stopping early.
		boolean damageChanged = CustomItemDamage.reset(stack); boolean criticalChanged = CustomItemDamage.resetCritical(stack); boolean physicalChanged = CustomWeaponProfile.resetAll(stack);
		// The command fails only when none of the three resets found anything to clear.
		if (!damageChanged && !criticalChanged && !physicalChanged) { error(source, "Cet objet utilise déjà son profil natif complet."); return 0; }
		// Weapon reach is resynchronised only when a custom range existed before. Without one, the
		// reset cannot have changed the reach.
		syncInventory(target); if (previousRange.isPresent()) WeaponReachCapabilityManager.synchronizeForAttack(target); String itemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
		feedback(source, RpText.readable("Le profil Renrenix complet de ", class_124.field_1060).method_10852(stack.method_7964().method_27661().method_27692(class_124.field_1065)).method_10852(RpText.readable(" est supprimé ; l'objet utilise de nouveau son mod natif (" + target.method_5477().getString() + ").", class_124.field_1060)));
		// Each part is logged with its own placeholder ("normal" or "native"), so the line shows
		// exactly which parts were custom before the reset.
		audit(source, "armes reset tout target=" + target.method_7334().getName() + " item=" + itemId + " previous_damage=" + previousDamage.map(CustomItemDamage::format).orElse("normal") + " previous_critical=" + formatConfigured(previousCritical) + " previous_critical_chance=" + formatPercent(previousCriticalChance) + " previous_range=" + formatConfigured(previousRange) + " previous_attack_speed=" + formatConfigured(previousAttackSpeed) + " previous_stamina_cost=" + formatConfigured(previousStaminaCost) + " previous_durability=" + (previousDurability.isPresent() ? Integer.toString(previousDurability.getAsInt()) : "native") + " previous_weight=" + previousWeight.map(value -> value.category().id() + ":" + CustomWeaponProfile.format(value.movementMultiplier())).orElse("normal"));
		return 1;
	}

	/**
	 * Critical reads the critical value. Ordinary damage reads CustomItemDamage.get, a single
	 * value, rather than the min-max range.
	 */
	private static OptionalDouble configuredValue(class_1799 stack, DamageProperty property) { return property == DamageProperty.CRITICAL ? CustomItemDamage.getCritical(stack) : CustomItemDamage.get(stack); }
	/**
	 * Renders an absent configured value as "normal" for audit lines.
	 */
	private static String formatConfigured(OptionalDouble value) { return value.isPresent() ? CustomItemDamage.format(value.getAsDouble()) : "normal"; }
	/**
	 * Scales a stored fraction to a percentage, e.g. 0.05 becomes "5%". A null or absent value
	 * becomes "native".
	 */
	private static String formatPercent(OptionalDouble value) { return value != null && value.isPresent() ? CustomItemDamage.format(value.getAsDouble() * 100.0D) + "%" : "native"; }
	/**
	 * Accepts either a single number or a min-max pair, and returns empty on any malformed input
	 * instead of throwing. For example, "7,5" gives 7.5 to 7.5, "8-10" gives 8 to 10, "10-8" is
	 * empty because the maximum is lower, and "abc" is empty through the caught
	 * NumberFormatException.
	 */
	static Optional<DamageSpec> parseDamageSpec(String rawValue) {
		if (rawValue == null) return Optional.empty();
		// Trimming and converting commas let "7,5" and "7.5" parse the same way.
		String value = rawValue.trim().replace(',', '.');
		if (value.isEmpty()) return Optional.empty();
		int separator = value.indexOf('-');
		try {
			double minimum;
			double maximum;
			if (separator < 0) {
				minimum = Double.parseDouble(value);
				maximum = minimum;
			} else {
				// A dash at either end or a second dash makes the input invalid. Because of this,
				// "-3", "8-" and "1-2-3" all return empty, and negative bounds cannot be typed.
				if (separator == 0 || separator == value.length() - 1 || value.indexOf('-', separator + 1) >= 0) return Optional.empty();
				minimum = Double.parseDouble(value.substring(0, separator));
				maximum = Double.parseDouble(value.substring(separator + 1));
			}
			// These are the same checks the DamageSpec constructor enforces, so building the
			// record here never throws.
			return CustomItemDamage.isValid(minimum) && CustomItemDamage.isValid(maximum) && maximum >= minimum ? Optional.of(new DamageSpec(minimum, maximum)) : Optional.empty();
		} catch (NumberFormatException ignored) {
			return Optional.empty();
		}
	}

	/**
	 * Holds a validated damage range. A single number gives a range where minimum equals maximum.
	 */
	record DamageSpec(double minimum, double maximum) {
		DamageSpec {
			// The compact constructor rejects any pair that fails CustomItemDamage.isValid or has
			// maximum < minimum. Every instance therefore satisfies these rules wherever it is
			// created.
			if (!CustomItemDamage.isValid(minimum) || !CustomItemDamage.isValid(maximum) || maximum < minimum) {
				throw new IllegalArgumentException("Fourchette de dégâts invalide.");
			}
		}

		/**
		 * Formats through CustomItemDamage.DamageRange, so feedback and audit text match the info
		 * display.
		 */
		String format() { return CustomItemDamage.format(new CustomItemDamage.DamageRange(minimum, maximum)); }
	}

	/**
	 * A source whose entity is not a player, such as the console, gets an error and null. Every
	 * Self caller turns that null into a return of 0.
	 */
	private static class_3222 selfOrError(class_2168 source) { if (source.method_9228() instanceof class_3222 player) return player; error(source, "Depuis la console, précisez le joueur ciblé."); return null; }
	/**
	 * An empty main hand stops the command. The wording depends on whether the target is the
	 * executor or another named player.
	 */
	private static class_1799 heldOrError(class_2168 source, class_3222 target) { class_1799 stack = target.method_6047(); if (stack.method_7960()) { error(source, target == source.method_9228() ? "Tenez l'objet à modifier dans votre main principale." : target.method_5477().getString() + " ne tient aucun objet en main principale."); return null; } return stack; }
	// Pushes the modified main-hand stack to the client so the change shows immediately.
	private static void syncInventory(class_3222 player) { player.method_31548().method_5431(); player.field_7498.method_7623(); player.field_7512.method_7623(); player.field_13987.method_14364(new class_2653(-2, 0, player.method_31548().field_7545, player.method_6047().method_7972())); }
	/**
	 * Passes the source's server, the fixed category "admin", the source's identifier and the
	 * action text to StaffAuditLogger.
	 */
	private static void audit(class_2168 source, String action) { StaffAuditLogger.log(source.method_9211(), "admin", source.method_9214(), action); }
	/**
	 * Sends a success message to the command source only. Passing a supplier defers building the
	 * text to the library.
	 */
	private static void feedback(class_2168 source, class_2561 message) { source.method_9226(() -> message, false); }
	/**
	 * Wraps the text with RpText.error and sends it as a command failure message.
	 */
	private static void error(class_2168 source, String message) { source.method_9213(RpText.error(message)); }
}
