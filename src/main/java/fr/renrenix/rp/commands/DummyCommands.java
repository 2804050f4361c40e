/*
 * Registers the staff-only /dummy command, whose four subcommands delegate to TrainingDummyManager
 * and report the outcome to the sender. create, remove and stats fetch the sending player through
 * method_9207, and the CommandSyntaxException those handlers declare lets Brigadier end the
 * command with its own error. removeall only needs the source's method_9211, so it has no such
 * requirement. Each handler returns 0 on failure.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.entity.TrainingDummyStatistics;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.Locale;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;

/** Commandes dédiées aux mannequins d'entraînement. */
public final class DummyCommands {
	private DummyCommands() {
	}

	public static void register(CommandDispatcher<class_2168> dispatcher) {
		dispatcher.register(class_2170.method_9247("dummy").requires(RenrenixPermissions::isStaff)
				.then(class_2170.method_9247("create").executes(context -> create(context.getSource())))
				.then(class_2170.method_9247("remove").executes(context -> remove(context.getSource())))
				.then(class_2170.method_9247("removeall").executes(context -> removeAll(context.getSource())))
				.then(class_2170.method_9247("stats").executes(context -> stats(context.getSource()))));
	}

	/**
	 * An empty Optional from create means the manager refused the placement. In that case nothing
	 * is reported as created and the handler returns 0.
	 */
	private static int create(class_2168 source) throws CommandSyntaxException {
		class_3222 player = source.method_9207();
		if (TrainingDummyManager.create(player).isEmpty()) {
			source.method_9213(RpText.error("Impossible de placer un mannequin ici."));
			return 0;
		}
		source.method_9226(() -> RpText.success("Mannequin d'entraînement créé."), false);
		return 1;
	}

	/**
	 * The message names a 16-block range, but the search itself happens inside removeNearest.
	 */
	private static int remove(class_2168 source) throws CommandSyntaxException {
		if (!TrainingDummyManager.removeNearest(source.method_9207())) {
			source.method_9213(RpText.error("Aucun mannequin à moins de 16 blocs."));
			return 0;
		}
		source.method_9226(() -> RpText.success("Mannequin supprimé."), false);
		return 1;
	}

	/**
	 * Returns the number of dummies removed, so a run that finds none still shows the success text
	 * but gives a result of 0.
	 */
	private static int removeAll(class_2168 source) {
		int removed = TrainingDummyManager.removeAll(source.method_9211());
		source.method_9226(() -> RpText.success(removed + " mannequin(s) supprimé(s)."), false);
		return removed;
	}

	/**
	 * The Optional is unwrapped to null here. An empty result shares the 16-block "none nearby"
	 * message used by remove.
	 */
	private static int stats(class_2168 source) throws CommandSyntaxException {
		TrainingDummyStatistics.Snapshot snapshot = TrainingDummyManager.stats(source.method_9207()).orElse(null);
		if (snapshot == null) {
			source.method_9213(RpText.error("Aucun mannequin à moins de 16 blocs."));
			return 0;
		}
		source.method_9226(() -> RpText.info(String.format(Locale.ROOT,
				"Mannequin — coups : %d | dernier : %.2f | moyenne : %.2f | maximum : %.2f",
				snapshot.hitCount(), snapshot.lastDamage(), snapshot.averageDamage(), snapshot.maximumDamage())),
				false);
		// The hit count is clamped to Integer.MAX_VALUE before narrowing, so a very large count
		// cannot wrap into a negative command result.
		return (int) Math.min(Integer.MAX_VALUE, snapshot.hitCount());
	}
}
