/*
 * Registers the staff-only metierssecours command, which lists the jobs in
 * JobType.GUILD_RESCUE_JOB_IDS with their state and turns each on or off for the guild rescue NPC.
 * The bare command and liste both show the list; the activer and desactiver branches share one set
 * handler and differ only in the flag they pass. Availability is read and written through
 * GuildRescueJobs.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import fr.renrenix.rp.guild.GuildRescueJobs;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;

/**
 * Active ou désactive les métiers proposés par le PNJ de secours.
 */
public final class GuildRescueJobCommands {
    private GuildRescueJobCommands() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        var root = class_2170.method_9247("metierssecours")
            .requires(RenrenixPermissions::isStaff)
            .executes(context -> list(context.getSource()))
            .then(class_2170.method_9247("liste").executes(context -> list(context.getSource())));
        // The loop builds activer for true and desactiver for false; each lambda keeps its own
        // enabled value.
        for (boolean enabled : new boolean[] {true, false}) {
            root.then(class_2170.method_9247(enabled ? "activer" : "desactiver")
                .then(class_2170.method_9244("metier", StringArgumentType.word())
                    .suggests((context, suggestions) ->
                        class_2172.method_9265(JobType.GUILD_RESCUE_JOB_IDS, suggestions))
                    .executes(context -> set(
                        context.getSource(), StringArgumentType.getString(context, "metier"), enabled))));
        }
        dispatcher.register(root);
    }

    private static int list(class_2168 source) {
        var offered = GuildRescueJobs.availableJobs(source.method_9211());
        source.method_9226(() -> RpText.header("Métiers du PNJ de secours"), false);
        // Every rescue job id is listed, marked by whether the offered set contains it; the
        // command returns the offered set's size.
        for (String id : JobType.GUILD_RESCUE_JOB_IDS) {
            source.method_9226(() -> RpText.info(JobType.staffName(id) + " · " + id
                + (offered.contains(id) ? " · activé" : " · désactivé")), false);
        }
        return offered.size();
    }

    private static int set(class_2168 source, String job, boolean enabled) {
        // Suggestions are only hints and word() accepts any word, so unknown jobs are refused here
        // before anything is saved.
        if (!JobType.isAssignableByGuildRescue(job)) {
            source.method_9213(RpText.error("Métier inconnu. /metierssecours liste"));
            return 0;
        }
        // A false result means saving failed and, as the message tells staff, the previous
        // availability stays in place.
        if (!GuildRescueJobs.setEnabled(source.method_9211(), job, enabled)) {
            source.method_9213(RpText.error("Enregistrement impossible : la disponibilité précédente est conservée."));
            return 0;
        }
        source.method_9226(() -> RpText.success(JobType.staffName(job)
            + (enabled ? " est proposé" : " n’est plus proposé") + " par le PNJ de secours."), true);
        return 1;
    }
}
