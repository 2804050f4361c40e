/*
 * Builds the administrator-only /armure subcommands that override, inspect or clear a physical
 * protection value stored on the armor piece a player holds in the main hand. Each branch has a
 * self form and a form with a joueur argument, and both lead to set, info or reset, which first
 * resolve the held stack and its equipment slot through heldArmorOrError. Changes are written onto
 * the stack through CustomArmorProtection. The player's inventory is then resynced, the sender
 * gets feedback, and an audit line records the previous and new values.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import fr.renrenix.rp.armor.ArmorEquipmentResolver;
import fr.renrenix.rp.armor.CustomArmorProtection;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.util.OptionalDouble;

import net.minecraft.class_124;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/** Administration of the configured physical protection stored on held armor pieces. */
public final class ItemArmorCommands {
	private ItemArmorCommands() {
	}

	/**
	 * Durability subcommands (set durabilite and reset durabilite in the help text) come from
	 * ArmorDurabilityCommands on the same root, so the branches built here only own the protection
	 * literals and info.
	 */
	static void attachArmureBranches(LiteralArgumentBuilder<class_2168> root) {
		root.then(armureSetBranch());
		root.then(armureInfoBranch());
		root.then(armureResetBranch());
		ArmorDurabilityCommands.attach(root);
	}


	/**
	 * Only prints text and always returns 1, so the help command counts as a success.
	 */
	static int showArmureHelp(class_2168 source) {
		feedback(source, RpText.header("Administration des armures"));
		feedback(source, RpText.readable("/armure set protection <valeur> [joueur] — remplace la protection de la pièce tenue.", class_124.field_1065));
		feedback(source, RpText.readable("/armure info [joueur] — affiche le réglage de la pièce tenue.", class_124.field_1080));
		feedback(source, RpText.readable("/armure reset protection [joueur] — restaure la protection normale.", class_124.field_1080));
		feedback(source, RpText.readable("/armure set durabilite <1..1000000> [joueur] — règle le maximum, usure conservée.", class_124.field_1065));
		feedback(source, RpText.readable("/armure reset durabilite [joueur] — retrouve le maximum normal.", class_124.field_1080));
		return 1;
	}

	/**
	 * The parser bounds valeur to 0..30, and set checks again with CustomArmorProtection.isValid,
	 * so a direct call with an out-of-range value is also refused. The administrator requirement
	 * on the set literal covers both the self form and the joueur form.
	 */
	private static LiteralArgumentBuilder<class_2168> armureSetBranch() {
		return class_2170.method_9247("set")
			.requires(RenrenixPermissions::isAdministrator)
			.then(class_2170.method_9247("protection")
				.then(class_2170.method_9244("valeur", DoubleArgumentType.doubleArg(0.0D, 30.0D))
					.executes(context -> setSelf(context.getSource(), DoubleArgumentType.getDouble(context, "valeur")))
					.then(class_2170.method_9244("joueur", class_2186.method_9305())
						.executes(context -> set(
							context.getSource(),
							class_2186.method_9315(context, "joueur"),
							DoubleArgumentType.getDouble(context, "valeur"))))));
	}

	private static LiteralArgumentBuilder<class_2168> armureInfoBranch() {
		return class_2170.method_9247("info")
			.requires(RenrenixPermissions::isAdministrator)
			.executes(context -> infoSelf(context.getSource()))
			.then(class_2170.method_9244("joueur", class_2186.method_9305())
				.executes(context -> info(context.getSource(), class_2186.method_9315(context, "joueur"))));
	}

	private static LiteralArgumentBuilder<class_2168> armureResetBranch() {
		return class_2170.method_9247("reset")
			.requires(RenrenixPermissions::isAdministrator)
			.then(class_2170.method_9247("protection")
				.executes(context -> resetSelf(context.getSource()))
				.then(class_2170.method_9244("joueur", class_2186.method_9305())
					.executes(context -> reset(context.getSource(), class_2186.method_9315(context, "joueur")))));
	}

	/**
	 * Returns 0 without touching any item when the sender is not a player (for example, the
	 * console); selfOrError has already sent the error.
	 */
	private static int setSelf(class_2168 source, double value) {
		class_3222 player = selfOrError(source);
		return player == null ? 0 : set(source, player, value);
	}

	private static int set(class_2168 source, class_3222 target, double value) {
		if (!CustomArmorProtection.isValid(value)) {
			error(source, "La protection doit être comprise entre 0 et 30.");
			return 0;
		}

		HeldArmor held = heldArmorOrError(source, target);
		if (held == null) {
			return 0;
		}

		// The old value is read before the overwrite so the audit can show either the previous
		// override or "normal".
		OptionalDouble previous = CustomArmorProtection.get(held.stack());
		CustomArmorProtection.set(held.stack(), value);
		// The stack was changed in place, so syncInventory pushes the new item state to the
		// player's inventory views before feedback is sent.
		syncInventory(target);
		String formatted = CustomArmorProtection.format(value);
		// The registry id string identifies the item in the audit line independently of any custom
		// display name.
		String item = class_7923.field_41178.method_10221(held.stack().method_7909()).toString();
		feedback(source, RpText.readable("Protection physique de ", class_124.field_1060)
			.method_10852(held.stack().method_7964().method_27661().method_27692(class_124.field_1065))
			.method_10852(RpText.readable(" fixée à " + formatted + " pour " + target.method_5477().getString() + ".", class_124.field_1060)));
		audit(source, "armure set protection target=" + target.method_7334().getName()
			+ " item=" + item + " slot=" + held.slot().method_5923()
			+ " previous=" + formatConfigured(previous) + " value=" + formatted);
		return 1;
	}

	/**
	 * Same pattern as setSelf: a non-player sender gets 0 and the error from selfOrError.
	 */
	private static int infoSelf(class_2168 source) {
		class_3222 player = selfOrError(source);
		return player == null ? 0 : info(source, player);
	}

	private static int info(class_2168 source, class_3222 target) {
		HeldArmor held = heldArmorOrError(source, target);
		if (held == null) {
			return 0;
		}

		String item = class_7923.field_41178.method_10221(held.stack().method_7909()).toString();
		OptionalDouble custom = CustomArmorProtection.get(held.stack());
		feedback(source, RpText.header("Armure de " + target.method_5477().getString()));
		feedback(source, RpText.field("Objet", held.stack().method_7964().getString() + " (" + item + ")"));
		feedback(source, RpText.field("Emplacement", displaySlot(held.slot())));
		// Remaining durability is maximum minus damage, floored at 0. For example, maximum 363 and
		// damage 400 display as "0 / 363" rather than a negative number.
		feedback(source, RpText.field("Durabilité", Math.max(0, held.stack().method_7936() - held.stack().method_7919())
			+ " / " + held.stack().method_7936()));
		// When there is no override, a wording for the item's normal value is shown instead of a
		// number.
		feedback(source, RpText.field("Protection physique", custom.isPresent()
			? CustomArmorProtection.format(custom.getAsDouble())
			: "Valeur normale de l'objet"));
		return 1;
	}

	private static int resetSelf(class_2168 source) {
		class_3222 player = selfOrError(source);
		return player == null ? 0 : reset(source, player);
	}

	private static int reset(class_2168 source, class_3222 target) {
		HeldArmor held = heldArmorOrError(source, target);
		if (held == null) {
			return 0;
		}

		OptionalDouble previous = CustomArmorProtection.get(held.stack());
		// A false return means there was no override to remove. The command then fails with 0,
		// with no resync and no audit entry.
		if (!CustomArmorProtection.reset(held.stack())) {
			error(source, "Cette pièce utilise déjà sa protection physique normale.");
			return 0;
		}

		syncInventory(target);
		String item = class_7923.field_41178.method_10221(held.stack().method_7909()).toString();
		feedback(source, RpText.readable("Protection physique normale restaurée pour ", class_124.field_1060)
			.method_10852(held.stack().method_7964().method_27661().method_27692(class_124.field_1065))
			.method_10852(RpText.readable(" (" + target.method_5477().getString() + ").", class_124.field_1060)));
		audit(source, "armure reset protection target=" + target.method_7334().getName()
			+ " item=" + item + " slot=" + held.slot().method_5923()
			+ " previous=" + formatConfigured(previous));
		return 1;
	}

	private static HeldArmor heldArmorOrError(class_2168 source, class_3222 target) {
		class_1799 stack = target.method_6047();
		if (stack.method_7960()) {
			// The wording depends on whether the target is the sender's own entity (a reference
			// comparison), so a self command reads as an instruction and a targeted one names the
			// player.
			error(source, target == source.method_9228()
				? "Tenez la pièce d'armure à modifier dans votre main principale."
				: target.method_5477().getString() + " ne tient aucune pièce d'armure en main principale.");
			return null;
		}

		// A non-empty stack that resolves to no equipment slot is rejected here, so set, info and
		// reset only ever act on equippable pieces.
		class_1304 slot = ArmorEquipmentResolver.resolveSlot(stack).orElse(null);
		if (slot == null) {
			error(source, stack.method_7964().getString() + " n'est pas une pièce d'armure équipable.");
			return null;
		}
		return new HeldArmor(stack, slot);
	}

	private static class_3222 selfOrError(class_2168 source) {
		if (source.method_9228() instanceof class_3222 player) {
			return player;
		}
		error(source, "Depuis la console, précisez le joueur ciblé.");
		return null;
	}

	/**
	 * Produces "normal" for an absent override, so an audit line reads previous=normal rather than
	 * an empty value.
	 */
	private static String formatConfigured(OptionalDouble value) {
		return value.isPresent() ? CustomArmorProtection.format(value.getAsDouble()) : "normal";
	}

	/**
	 * The four armor slots get French labels. Any other slot falls back to the same name string
	 * used in audit lines.
	 */
	private static String displaySlot(class_1304 slot) {
		return switch (slot) {
			case field_6169 -> "Tête";
			case field_6174 -> "Torse";
			case field_6172 -> "Jambes";
			case field_6166 -> "Pieds";
			default -> slot.method_5923();
		};
	}

	private static void syncInventory(class_3222 player) {
		player.method_31548().method_5431();
		player.field_7498.method_7623();
		player.field_7512.method_7623();
	}

	/**
	 * Passes two values taken from the source, the fixed role "admin" and the action text to
	 * StaffAuditLogger.
	 */
	private static void audit(class_2168 source, String action) {
		StaffAuditLogger.log(source.method_9211(), "admin", source.method_9214(), action);
	}

	private static void feedback(class_2168 source, class_2561 message) {
		source.method_9226(() -> message, false);
	}

	private static void error(class_2168 source, String message) {
		source.method_9213(RpText.error(message));
	}

	/**
	 * Pairs the stack read from the hand with its resolved slot, so writes through stack() change
	 * the held item itself.
	 */
	private record HeldArmor(class_1799 stack, class_1304 slot) {
	}
}
