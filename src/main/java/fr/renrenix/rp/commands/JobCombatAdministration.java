/*
 * Registers the staff-only /competencesadmin command. Under combat <joueur>, etat prints status
 * lines, cooldowns clears stored and live cooldowns, nettoyer interrupts active combat effects,
 * and ressource, ferveur and mana set a value; debug on/off toggles a diagnostic for the sender.
 * Every handler rechecks staff permission itself. Saved profile data is changed in memory, then
 * saved, and restored from a copy or previous value if the save fails, so a failed save leaves
 * memory matching storage.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.alchemist.AlchemyPreparationType;
import fr.renrenix.rp.jobs.combat.JobCombatRuntime;
import fr.renrenix.rp.jobs.combat.JobCombatStatus;
import fr.renrenix.rp.jobs.combat.JobCombatSupport;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.magic.MagicProfile;
import fr.renrenix.rp.magic.PaladinMagicPolicy;
import fr.renrenix.rp.magic.PaladinSacredMagic;
import fr.renrenix.rp.permissions.RenrenixPermissions;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2300;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/** Staff command for inspection and bounded repair of combat job state. */
public final class JobCombatAdministration {
	private JobCombatAdministration() {}

	public static void register(CommandDispatcher<class_2168> dispatcher) {
		RequiredArgumentBuilder<class_2168, class_2300> target = class_2170.method_9244("joueur", class_2186.method_9305())
				.then(class_2170.method_9247("etat").executes(c -> state(c.getSource(), class_2186.method_9315(c, "joueur"))))
				.then(class_2170.method_9247("cooldowns").executes(c -> reset(c.getSource(), class_2186.method_9315(c, "joueur"))))
				.then(class_2170.method_9247("nettoyer").executes(c -> clean(c.getSource(), class_2186.method_9315(c, "joueur"))));
		// Each iteration's action string is captured by its lambda, so all three literals share
		// set, which branches on that string. The amount is bounded to 0..10000 by the parser.
		for (String action : new String[]{"ressource", "ferveur", "mana"}) {
			target.then(class_2170.method_9247(action).then(class_2170.method_9244("montant", IntegerArgumentType.integer(0, 10000))
					.executes(c -> set(c.getSource(), class_2186.method_9315(c, "joueur"), action,
							IntegerArgumentType.getInteger(c, "montant")))));
		}
		dispatcher.register(class_2170.method_9247("competencesadmin")
				.requires(RenrenixPermissions::isStaff)
				.then(class_2170.method_9247("combat").then(target))
				.then(class_2170.method_9247("debug").then(class_2170.method_9247("on").executes(c -> debug(c.getSource(), true)))
						.then(class_2170.method_9247("off").executes(c -> debug(c.getSource(), false)))));
	}

	/**
	 * Acts on the sender's own entity, not on a chosen player.
	 */
	private static int debug(class_2168 source, boolean enabled) throws CommandSyntaxException {
		// The staff check is repeated so the handler refuses even if reached without the requires
		// guard.
		if (!RenrenixPermissions.isStaff(source)) return 0;
		JobCombatStatus.debug(source.method_9207(), enabled);
		source.method_9226(() -> class_2561.method_43470(enabled
				? "Diagnostic privé activé pour 3 minutes." : "Diagnostic désactivé."), false);
		return 1;
	}

	private static int state(class_2168 source, class_3222 target) {
		if (!RenrenixPermissions.isStaff(source)) return 0;
		JobCombatStatus.describe(target).forEach(line -> source.method_9226(() -> class_2561.method_43470(line), false));
		return 1;
	}

	private static int set(class_2168 source, class_3222 target, String action, int amount) {
		if (!RenrenixPermissions.isStaff(source)) return 0;
		// ferveur passes this check and then falls through to the resource branch below, so for an
		// active paladin it sets the job resource.
		if ((action.equals("mana") || action.equals("ferveur")) && !JobCombatSupport.active(target, "paladin")) {
			source.method_9213(class_2561.method_43470("Ce réglage concerne le Paladin ; /magie conserve les réglages des bâtons."));
			return 0;
		}
		if (action.equals("mana")) {
			MagicProfile profile = MagicManager.get(target);
			// The old mana is kept so a failed save can put it back.
			int previous = profile.sacredMana;
			// The value goes through PaladinMagicPolicy.clampMana, so the stored mana can be lower
			// than the requested amount.
			profile.sacredMana = PaladinMagicPolicy.clampMana(amount);
			if (!MagicManager.saveChecked(target)) {
				profile.sacredMana = previous;
				source.method_9213(class_2561.method_43470("Réglage annulé : sauvegarde du mana impossible."));
				return 0;
			}
			// Synchronization only happens after a successful save.
			PaladinSacredMagic.sync(target, false);
		} else {
			// A mage's resource is handled through /magie, so this branch refuses it.
			if ("mage".equals(JobSkillManager.currentJob(RpDataManager.get(target)))) {
				source.method_9213(class_2561.method_43470("Utilisez /magie pour régler le mana du bâton tenu."));
				return 0;
			}
			RpProfile.JobSkillProgress progress = JobCombatSupport.progress(target);
			RpProfile.JobSkillProgress backup = progress.copy();
			// The amount is capped at the current job's maximum. For example, a request of 500
			// with a maximum of 120 stores 120.
			progress.setResource(Math.min(amount, JobSkillManager.resourceMaximum(target,
					JobSkillManager.currentJob(RpDataManager.get(target)), progress)));
			if (!RpDataManager.save(target)) {
				progress.restoreFrom(backup);
				source.method_9213(class_2561.method_43470("Réglage annulé : sauvegarde de la ressource impossible."));
				return 0;
			}
		}
		// Status is refreshed before state prints it, and state's return value becomes the command
		// result.
		JobCombatStatus.tick(target);
		return state(source, target);
	}

	private static int reset(class_2168 source, class_3222 target) {
		if (!RenrenixPermissions.isStaff(source)) return 0;
		RpProfile.JobSkillProgress progress = JobCombatSupport.progress(target);
		// The copy taken before clearing lets a failed save restore the stored cooldowns exactly.
		RpProfile.JobSkillProgress before = progress.copy();
		progress.getCooldowns().clear();
		if (!RpDataManager.save(target)) {
			progress.restoreFrom(before);
			source.method_9213(class_2561.method_43470("Récupérations inchangées : sauvegarde impossible."));
			return 0;
		}
		// Live effects and magic cooldowns are cleared only once the saved cooldowns are known to
		// be persisted.
		JobCombatRuntime.clear(target);
		MagicManager.clearCooldowns(target);
		// Item cooldowns are keyed by item, so each preparation's item id under the renrenix_rp
		// namespace is cleared one by one.
		for (AlchemyPreparationType preparation : AlchemyPreparationType.values()) {
			target.method_7357().method_7900(class_7923.field_41178.method_10223(
					new class_2960("renrenix_rp", preparation.itemId())));
		}
		// The consecrated mana vial's cooldown is cleared directly, in addition to the preparation
		// items from the loop.
		target.method_7357().method_7900(ModItems.FIOLE_MANA_CONSACREE);
		source.method_9226(() -> class_2561.method_43470("Récupérations du métier remises à zéro ; effets actifs interrompus."), false);
		return 1;
	}

	private static int clean(class_2168 source, class_3222 target) {
		if (!RenrenixPermissions.isStaff(source)) return 0;
		// Only runtime effects are cleared; stored cooldowns and resources are left as they are,
		// and nothing is saved.
		JobCombatRuntime.clear(target);
		source.method_9226(() -> class_2561.method_43470("Effets de combat nettoyés, sans remboursement ni remise à zéro des récupérations."), false);
		return 1;
	}
}
