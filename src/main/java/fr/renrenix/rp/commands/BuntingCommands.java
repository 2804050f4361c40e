/*
 * Registers the same staff-only tree under both /lead and /laisse to maintain the decorative leash
 * links stored by BuntingManager. The subcommands are reload, cleanup (global), cleanup zone
 * [radius] and cleanup id <n>, and each calls one BuntingManager operation. The first three return
 * a CleanupResult, which report turns into one summary message. cleanup id reports a boolean
 * outcome instead.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import fr.renrenix.rp.data.BuntingManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;

/** Commandes de maintenance des laisses décoratives (/lead, /laisse). */
public final class BuntingCommands {

	private BuntingCommands() {
	}

	/**
	 * root builds a new builder on each call, so the two names get identical but separate trees.
	 */
	public static void register(CommandDispatcher<class_2168> dispatcher) {
		dispatcher.register(root("lead"));
		dispatcher.register(root("laisse"));
	}

	/**
	 * Without a radius, the zone cleanup uses 32. An explicit radius must be between 1 and 128, so
	 * the parser rejects values such as 0 or 200. The id argument must be at least 1.
	 */
	private static LiteralArgumentBuilder<class_2168> root(String name) {
		return class_2170.method_9247(name)
				.requires(RenrenixPermissions::isStaff)
				.then(class_2170.method_9247("reload")
						.executes(ctx -> reload(ctx.getSource())))
				.then(class_2170.method_9247("cleanup")
						.executes(ctx -> cleanupAll(ctx.getSource()))
						.then(class_2170.method_9247("zone")
								.executes(ctx -> cleanupArea(ctx.getSource(), 32))
								.then(class_2170.method_9244("rayon", IntegerArgumentType.integer(1, 128))
										.executes(ctx -> cleanupArea(ctx.getSource(),
												IntegerArgumentType.getInteger(ctx, "rayon")))))
						.then(class_2170.method_9247("id")
								.then(class_2170.method_9244("identifiant", IntegerArgumentType.integer(1))
										.executes(ctx -> cleanupId(ctx.getSource(),
												IntegerArgumentType.getInteger(ctx, "identifiant"))))));
	}

	private static int reload(class_2168 source) {
		return report(source, "rechargement", BuntingManager.reloadDetailed(source.method_9211()));
	}

	private static int cleanupAll(class_2168 source) {
		return report(source, "nettoyage global", BuntingManager.cleanupAll(source.method_9211()));
	}

	private static int cleanupArea(class_2168 source, int radius) {
		// The zone centre is the block position built from the source's method_9222 value, and the
		// search uses the world from method_9225.
		class_2338 center = class_2338.method_49638(source.method_9222());
		return report(source, "nettoyage de zone (rayon " + radius + ")",
				BuntingManager.cleanupArea(source.method_9225(), center, radius));
	}

	private static int cleanupId(class_2168 source, int linkId) {
		// A false result covers both an unknown id and a removal that could not be saved, which is
		// why the error message names both cases.
		if (!BuntingManager.removeById(source.method_9211(), linkId)) {
			source.method_9213(RpText.error("La laisse #" + linkId
					+ " est introuvable ou sa suppression n'a pas pu être sauvegardée."));
			return 0;
		}
		source.method_9226(() -> RpText.success("Laisse décorative #" + linkId + " supprimée."), false);
		return 1;
	}

	private static int report(class_2168 source, String operation,
			BuntingManager.CleanupResult result) {
		// When nothing was persisted, the whole run counts as failed and returns 0, whatever
		// counts the result holds.
		if (!result.persisted()) {
			source.method_9213(RpText.error("Échec du " + operation
					+ " : aucune suppression persistante n'a été appliquée."));
			return 0;
		}
		source.method_9226(() -> RpText.success("Laisses — " + operation + " terminé : "
				+ result.inspectedLinks() + " segment(s) inspecté(s), "
				+ result.invalidLinksRemoved() + " orphelin(s) supprimé(s), "
				+ result.ghostLeashesCleared() + " attache(s) fantôme(s) réparée(s), "
				+ result.unusedKnotsCleared() + " nœud(s) inutile(s) retiré(s), "
				+ result.remainingLinks() + " segment(s) conservé(s)."), false);
		// The success value is the number of repairs, with a floor of 1 so a run that found
		// nothing to fix still counts as success. For example, 2 orphans, 0 ghosts and 3 knots
		// return 5, and all zeros return 1.
		return Math.max(1, result.invalidLinksRemoved() + result.ghostLeashesCleared()
				+ result.unusedKnotsCleared());
	}
}
