/*
 * Registers the administrator-only /equipement command, which reads, sets or clears a custom
 * magic-protection value stored on the armor item a player holds in the main hand. Each action has
 * a self form, which needs a player sender, and a form with a player argument for console use.
 * Both forms reach one worker, which first validates the held item with heldArmorOrError. Set and
 * reset change the stack through CustomMagicProtection, then resync the target's inventory views.
 * They then send feedback and write a staff audit line containing the previous value, read before
 * the change.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import fr.renrenix.rp.damage.CustomMagicProtection;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.util.OptionalDouble;

import net.minecraft.class_124;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/** Commandes d'administration de la protection magique des équipements. */
public final class EquipmentProtectionCommands {
	private EquipmentProtectionCommands() {
	}

	/**
	 * The bare command, "aide" and "help" all lead to the same help screen.
	 */
	public static void register(CommandDispatcher<class_2168> dispatcher) {
		LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("equipement")
				.requires(RenrenixPermissions::isAdministrator).executes(context -> showHelp(context.getSource()))
				.then(class_2170.method_9247("aide").executes(context -> showHelp(context.getSource())))
				.then(class_2170.method_9247("help").executes(context -> showHelp(context.getSource()))).then(setBranch())
				.then(infoBranch()).then(resetBranch());
		dispatcher.register(root);
	}

	/**
	 * The player argument hangs under the value, so the form is "set magie <valeur> [joueur]".
	 * Without it, the sender edits their own held item.
	 */
	private static LiteralArgumentBuilder<class_2168> setBranch() {
		return class_2170.method_9247("set").then(class_2170.method_9247("magie")
				.then(class_2170.method_9244("valeur", DoubleArgumentType.doubleArg(0.0D, 100.0D))
						.executes(context -> setSelf(context.getSource(),
								DoubleArgumentType.getDouble(context, "valeur")))
						.then(class_2170.method_9244("joueur", class_2186.method_9305()).executes(
								context -> set(context.getSource(), class_2186.method_9315(context, "joueur"),
										DoubleArgumentType.getDouble(context, "valeur"))))));
	}

	private static LiteralArgumentBuilder<class_2168> infoBranch() {
		return class_2170.method_9247("info").executes(context -> infoSelf(context.getSource()))
				.then(class_2170.method_9244("joueur", class_2186.method_9305())
						.executes(context -> info(context.getSource(),
								class_2186.method_9315(context, "joueur"))));
	}

	private static LiteralArgumentBuilder<class_2168> resetBranch() {
		return class_2170.method_9247("reset")
				.then(class_2170.method_9247("magie").executes(context -> resetSelf(context.getSource())).then(class_2170.method_9244("joueur",
						class_2186.method_9305())
						.executes(context -> reset(context.getSource(),
								class_2186.method_9315(context, "joueur")))));
	}

	private static int showHelp(class_2168 source) {
		feedback(source, RpText.header("Protection magique des équipements"));
		feedback(source, RpText.readable("/equipement set magie <0-100> [joueur] — règle la pièce d'armure tenue.",
				class_124.field_1065));
		feedback(source,
				RpText.readable("/equipement info [joueur] — lit le réglage de la pièce tenue.", class_124.field_1080));
		feedback(source, RpText.readable("/equipement reset magie [joueur] — restaure la protection normale.",
				class_124.field_1080));
		feedback(source, RpText.readable(
				"Les quatre pièces portées se cumulent ; ce réglage reste invisible aux joueurs.", class_124.field_1063));
		return 1;
	}

	/**
	 * selfOrError has already sent the error when it returns null, so this handler only needs to
	 * return 0.
	 */
	private static int setSelf(class_2168 source, double protection) {
		class_3222 player = selfOrError(source);
		return player == null ? 0 : set(source, player, protection);
	}

	/**
	 * The value is checked again with CustomMagicProtection.isValid regardless of the parser
	 * bounds. The previous value is read before set so the audit line can record both the old and
	 * the new value. Any failure returns 0 before the stack is touched.
	 */
	private static int set(class_2168 source, class_3222 target, double protection) {
		if (!CustomMagicProtection.isValid(protection)) {
			error(source, "La valeur doit être comprise entre 0 et 100.");
			return 0;
		}
		class_1799 stack = heldArmorOrError(source, target);
		if (stack == null) {
			return 0;
		}
		OptionalDouble previous = CustomMagicProtection.get(stack);
		CustomMagicProtection.set(stack, protection);
		syncInventory(target);
		String value = CustomMagicProtection.format(protection);
		feedback(source, RpText.readable("Protection magique de ", class_124.field_1060)
				.method_10852(stack.method_7964().method_27661().method_27692(class_124.field_1065))
				.method_10852(RpText.readable(" fixée à " + value + " pour " + target.method_5477().getString() + '.',
						class_124.field_1060)));
		// The audit line uses the name from method_7334 and the item's registry identifier. The
		// chat feedback uses the display name from method_5477 instead.
		audit(source, "equipement set magie target=" + target.method_7334().getName() + " item="
				+ class_7923.field_41178.method_10221(stack.method_7909()) + " previous=" + formatConfigured(previous) + " value="
				+ value);
		return 1;
	}

	private static int infoSelf(class_2168 source) {
		class_3222 player = selfOrError(source);
		return player == null ? 0 : info(source, player);
	}

	/**
	 * Read-only: nothing is changed, synced or audited. A missing value is shown as "Aucune".
	 */
	private static int info(class_2168 source, class_3222 target) {
		class_1799 stack = heldArmorOrError(source, target);
		if (stack == null) {
			return 0;
		}
		OptionalDouble protection = CustomMagicProtection.get(stack);
		feedback(source, RpText.header("Équipement de " + target.method_5477().getString()));
		feedback(source, RpText.field("Objet",
				stack.method_7964().getString() + " (" + class_7923.field_41178.method_10221(stack.method_7909()) + ')'));
		feedback(source, RpText.field("Protection magique",
				protection.isPresent() ? CustomMagicProtection.format(protection.getAsDouble()) : "Aucune"));
		feedback(source, RpText.readable("Cette donnée administrative n'est jamais ajoutée à l'infobulle de l'objet.",
				class_124.field_1063));
		return 1;
	}

	private static int resetSelf(class_2168 source) {
		class_3222 player = selfOrError(source);
		return player == null ? 0 : reset(source, player);
	}

	/**
	 * When reset reports false, nothing was configured. The handler then sends an error and
	 * returns before syncing or auditing, so no audit line is written for a no-op.
	 */
	private static int reset(class_2168 source, class_3222 target) {
		class_1799 stack = heldArmorOrError(source, target);
		if (stack == null) {
			return 0;
		}
		OptionalDouble previous = CustomMagicProtection.get(stack);
		if (!CustomMagicProtection.reset(stack)) {
			error(source, "Cette pièce d'armure n'a aucune protection magique personnalisée.");
			return 0;
		}
		syncInventory(target);
		feedback(source, RpText.readable("Protection magique retirée de ", class_124.field_1060)
				.method_10852(stack.method_7964().method_27661().method_27692(class_124.field_1065))
				.method_10852(RpText.readable(" pour " + target.method_5477().getString() + '.', class_124.field_1060)));
		audit(source, "equipement reset magie target=" + target.method_7334().getName() + " item="
				+ class_7923.field_41178.method_10221(stack.method_7909()) + " previous=" + formatConfigured(previous));
		return 1;
	}

	/**
	 * Any non-player sender, such as the console, gets the error asking for a target, and the
	 * method returns null.
	 */
	private static class_3222 selfOrError(class_2168 source) {
		if (source.method_9228() instanceof class_3222 player) {
			return player;
		}
		error(source, "Depuis la console, précisez le joueur ciblé.");
		return null;
	}

	/**
	 * Two checks run in order: the main hand must not be empty, then the slot that
	 * class_1308.method_32326 assigns to the item must pass method_46643. The first error message
	 * depends on whether the target is the sender's own entity, compared by reference, and
	 * otherwise names the target.
	 */
	private static class_1799 heldArmorOrError(class_2168 source, class_3222 target) {
		class_1799 stack = target.method_6047();
		if (stack.method_7960()) {
			error(source, target == source.method_9228()
					? "Tenez la pièce d'armure à modifier dans votre main principale."
					: target.method_5477().getString() + " ne tient aucune pièce d'armure en main principale.");
			return null;
		}
		class_1304 slot = class_1308.method_32326(stack);
		if (!slot.method_46643()) {
			error(source, "L'objet tenu doit être une pièce d'armure équipable.");
			return null;
		}
		return stack;
	}

	/**
	 * An absent previous value is written as "aucune" in audit lines.
	 */
	private static String formatConfigured(OptionalDouble value) {
		return value.isPresent() ? CustomMagicProtection.format(value.getAsDouble()) : "aucune";
	}

	/**
	 * The stack was edited in place, so this marks the inventory through method_5431. It then
	 * calls method_7623 on both field_7498 and field_7512 of the target player.
	 */
	private static void syncInventory(class_3222 player) {
		player.method_31548().method_5431();
		player.field_7498.method_7623();
		player.field_7512.method_7623();
	}

	/**
	 * Audit entries use the "admin" category and record the sender's name from method_9214.
	 */
	private static void audit(class_2168 source, String action) {
		StaffAuditLogger.log(source.method_9211(), "admin", source.method_9214(), action);
	}

	/**
	 * The prebuilt message is wrapped in a supplier. The false flag matches the other feedback
	 * calls in these commands.
	 */
	private static void feedback(class_2168 source, class_2561 message) {
		source.method_9226(() -> message, false);
	}

	private static void error(class_2168 source, String message) {
		source.method_9213(RpText.error(message));
	}
}
