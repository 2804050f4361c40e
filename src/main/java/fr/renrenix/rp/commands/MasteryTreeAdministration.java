/*
 * Registers "/competencesadmin arbre <joueur> <metier>" with subcommands that list a player's
 * mastery tree, shift skill points, grant a skill rank, or remove a skill. Every change goes
 * through mutate. It copies the job's progress, migrates the tree, applies the change and then
 * saves, and a refused change or a failed save restores the copy. grant climbs prerequisites
 * recursively and acquires ranks at zero cost. A successful change ends by printing the same
 * listing that inspect produces.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.jobs.combat.JobCombatRuntime;
import fr.renrenix.rp.jobs.tree.MasteryTrees;
import fr.renrenix.rp.jobs.tree.SkillTreeDefinition;
import fr.renrenix.rp.jobs.tree.SkillTreePolicy;
import fr.renrenix.rp.permissions.RenrenixPermissions;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Staff administration of mastery trees. Staff grants do not create player-refundable skill points;
 * removing a skill also removes every skill depending on it.
 */
public final class MasteryTreeAdministration {
    private MasteryTreeAdministration() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Branches are attached to this metier node before it is placed under the joueur argument
        // at the end, so every subcommand can read both arguments.
        var job = class_2170.method_9244("metier", StringArgumentType.word()).suggests((context, builder) -> {
            MasteryTrees.all().forEach(tree -> builder.suggest(tree.job()));
            return builder.buildFuture();
        });

        job.then(class_2170.method_9247("valeurs").executes(context -> inspect(
            context.getSource(), class_2186.method_9315(context, "joueur"),
            StringArgumentType.getString(context, "metier"))));

        job.then(class_2170.method_9247("points")
            .then(class_2170.method_9244("variation", IntegerArgumentType.integer(-1000, 1000))
                .executes(context -> mutate(context.getSource(),
                    class_2186.method_9315(context, "joueur"),
                    StringArgumentType.getString(context, "metier"), "points", "",
                    IntegerArgumentType.getInteger(context, "variation")))));

        // The competence node is built once for each action; "retirer" executes directly with a
        // value of 0, while "apprendre" needs a rang from 1 to 3 before it executes.
        for (String action : new String[]{"apprendre", "retirer"}) {
            var skill = class_2170.method_9244("competence", StringArgumentType.word()).suggests((context, builder) -> {
                // Suggestions depend on the metier already typed, and an unknown job gives an
                // empty Optional, so nothing is suggested.
                MasteryTrees.forJob(JobType.normalize(StringArgumentType.getString(context, "metier")))
                    .ifPresent(tree -> tree.nodes().forEach(node -> builder.suggest(node.id())));
                return builder.buildFuture();
            });
            if (action.equals("retirer")) {
                skill.executes(context -> mutate(context.getSource(),
                    class_2186.method_9315(context, "joueur"),
                    StringArgumentType.getString(context, "metier"), action,
                    StringArgumentType.getString(context, "competence"), 0));
            } else {
                skill.then(class_2170.method_9244("rang", IntegerArgumentType.integer(1, 3))
                    .executes(context -> mutate(context.getSource(),
                        class_2186.method_9315(context, "joueur"),
                        StringArgumentType.getString(context, "metier"), action,
                        StringArgumentType.getString(context, "competence"),
                        IntegerArgumentType.getInteger(context, "rang"))));
            }
            job.then(class_2170.method_9247(action).then(skill));
        }

        dispatcher.register(class_2170.method_9247("competencesadmin")
            .requires(RenrenixPermissions::isStaff)
            .then(class_2170.method_9247("arbre").then(class_2170.method_9244("joueur", class_2186.method_9305())
                .then(job))));
    }

    private static int inspect(class_2168 source, class_3222 player, String jobName) {
        if (!RenrenixPermissions.isStaff(source)) return 0;
        SkillTreeDefinition tree = MasteryTrees.forJob(JobType.normalize(jobName)).orElse(null);
        if (tree == null) {
            source.method_9213(class_2561.method_43470("Arbre de maîtrise indisponible pour ce métier."));
            return 0;
        }
        RpProfile.JobSkillProgress progress = RpDataManager.get(player).getJobSkillProgress(tree.job());
        source.method_9226(() -> class_2561.method_43470(JobType.staffName(tree.job()) + " · niveau "
            + progress.getMasteryLevel() + " · " + progress.getAvailablePoints() + " points disponibles"
            + " · " + progress.getSpentPoints() + " dépensés"), false);
        for (SkillTreeDefinition.Node node : tree.nodes()) {
            int rank = progress.getMasteryTree().rank(node.id());
            source.method_9226(() -> class_2561.method_43470(node.id() + " · " + rank + "/" + node.maximumRank()
                + " · " + (rank == 0 ? "Non appris" : node.rank(Math.min(rank, node.maximumRank())).effect())), false);
        }
        return 1;
    }

    private static int mutate(class_2168 source, class_3222 player, String jobName,
                              String action, String rawSkillId, int value) {
        if (!RenrenixPermissions.isStaff(source)) return 0;
        SkillTreeDefinition tree = MasteryTrees.forJob(JobType.normalize(jobName)).orElse(null);
        if (tree == null || tree.nodes().isEmpty()) {
            source.method_9213(class_2561.method_43470("Ce métier ne possède pas d'arbre de maîtrise actif."));
            return 0;
        }
        RpProfile profile = RpDataManager.get(player);
        // Reconcile Tavernier recipe knowledge before mutating the tree.
        if ("tavernier".equals(tree.job())) {
            JobSkillManager.synchronizeTavernRecipeKnowledge(player, profile);
        }
        RpProfile.JobSkillProgress progress = profile.getJobSkillProgress(tree.job());
        // The copy is taken before migrateMasteryTree, so a rollback also undoes the migration.
        RpProfile.JobSkillProgress previous = progress.copy();
        progress.migrateMasteryTree();
        boolean changed;
        if (action.equals("points")) {
            changed = progress.adjustSkillPoints(value);
        } else if (action.equals("retirer")) {
            // A removal counts as a change whenever the id exists in the tree, even if the player
            // holds no rank in it; ranks are then cleared for every id that dependentClosure
            // returns.
            changed = tree.find(rawSkillId).isPresent();
            if (changed) {
                for (String id : SkillTreePolicy.dependentClosure(tree, rawSkillId)) {
                    progress.removeSkillRanks(id);
                }
            }
        } else {
            SkillTreeDefinition.Node node = tree.find(rawSkillId).orElse(null);
            // A rank above the node's maximum is refused before grant runs: for example, rang 3 on
            // a node whose maximumRank is 2.
            changed = node != null && value <= node.maximumRank();
            if (changed) changed = grant(tree, progress, rawSkillId, value);
        }
        // Because of short-circuiting, a save is attempted only for an accepted change, and
        // changed tells a failed save apart from a refusal in the message.
        if (!changed || !RpDataManager.save(player)) {
            progress.restoreFrom(previous);
            source.method_9213(class_2561.method_43470(changed
                ? "Modification annulée : sauvegarde impossible."
                : "Modification refusée : rang, choix exclusif ou points dépensés incompatibles."));
            return 0;
        }
        // Only removals on the job returned by currentJob clear the combat runtime; grants and
        // point changes leave it in place.
        if (action.equals("retirer") && tree.job().equals(JobSkillManager.currentJob(profile))) {
            JobCombatRuntime.clear(player);
        }
        source.method_9226(() -> class_2561.method_43470("Arbre mis à jour. Les dons staff ne créent pas de points remboursables."), false);
        return inspect(source, player, tree.job());
    }

    /** Raises the node to the desired rank, prerequisites first, without spending points. */
    private static boolean grant(SkillTreeDefinition tree, RpProfile.JobSkillProgress progress,
                                 String id, int desired) {
        // Prerequisite ids also pass through here, so a prerequisite that is missing from the tree
        // throws instead of returning false.
        SkillTreeDefinition.Node node = tree.find(id).orElseThrow();
        for (SkillTreeDefinition.Requirement prerequisite : node.prerequisites()) {
            // Prerequisites are raised depth-first to their required rank before the node itself.
            // A failure aborts with false and leaves partial grants in progress, which mutate then
            // restores.
            if (!grant(tree, progress, prerequisite.node(), prerequisite.rank())) return false;
        }
        // Ranks rise one step at a time: a desired rank of 3 from rank 1 runs preview and acquire
        // twice.
        while (progress.getMasteryTree().rank(id) < desired) {
            SkillTreePolicy.Purchase purchase = SkillTreePolicy.preview(tree, id,
                progress.getMasteryTree().ranks(), 20, Integer.MAX_VALUE);
            if (!purchase.allowed() || !progress.acquireSkillRank(id, purchase.nextRank(), 0)) {
                return false;
            }
        }
        return true;
    }
}
