/*
 * Registers an administrator-only command tree that creates equipment workshop NPCs for the jobs
 * in EquipmentWorkshopPolicy.JOBS and lists the existing ones. The root literal is a parameter of
 * branch, so register mounts the tree as equipementpnj while other code can attach it under
 * another name. Creation goes through create, which checks the NPC setting, the name and any
 * duplicate before BlacksmithNpcManager builds the NPC, then reports and writes an audit entry.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.jobs.forge.BlacksmithNpcManager;
import fr.renrenix.rp.jobs.forge.EquipmentWorkshopPolicy;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpValidation;
import fr.renrenix.rp.utils.StaffAuditLogger;

import net.minecraft.class_2168;
import net.minecraft.class_2170;

public final class FirstEquipmentNpcCommands {
    private FirstEquipmentNpcCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(branch("equipementpnj"));
    }

    /**
     * Builds the workshop command tree under the given literal name.
     */
    public static LiteralArgumentBuilder<class_2168> branch(String name) {
        // The bare literal and the aide literal both print the help text, so running the root with
        // no subcommand is not an error.
        var root = class_2170.method_9247(name)
            .requires(RenrenixPermissions::isAdministrator)
            .executes(context -> help(context.getSource()));
        root.then(class_2170.method_9247("aide").executes(context -> help(context.getSource())));
        var create = class_2170.method_9247("creer");
        // One literal per workshop job; the lambdas capture that iteration's job, so each branch
        // creates its own job. Without a name the policy's default name is used; the greedy
        // argument takes the rest of the line, so names may contain spaces.
        for (var job : EquipmentWorkshopPolicy.JOBS) {
            create.then(class_2170.method_9247(job)
                .executes(context -> create(context.getSource(), job, EquipmentWorkshopPolicy.defaultName(job)))
                .then(class_2170.method_9244("nom", StringArgumentType.greedyString())
                    .executes(context -> create(
                        context.getSource(), job, StringArgumentType.getString(context, "nom")))));
        }
        // Shows only configured blacksmith NPCs whose service has a non-blank equipment job,
        // skipping ids with no NPC record; it returns 1 however many lines were shown.
        root.then(class_2170.method_9247("liste").executes(context -> {
            for (var id : BlacksmithNpcManager.configured(context.getSource().method_9211())) {
                var service = BlacksmithNpcManager.service(context.getSource().method_9211(), id);
                if (service == null || service.equipmentJob.isBlank()) {
                    continue;
                }
                var npc = NpcManager.get(context.getSource().method_9211(), id);
                if (npc != null) {
                    context.getSource().method_9226(() -> RpText.info(NpcManager
                        .managementLabel(context.getSource().method_9211(), id)
                        + " · " + npc.name + " · " + JobType.visibleName(service.equipmentJob)), false);
                }
            }
            return 1;
        }));
        return root.then(create);
    }

    /**
     * Returns 0 on any refusal and otherwise the new NPC's id, so the command result carries the
     * id.
     */
    public static int create(class_2168 source, String job, String requestedName) {
        if (!RenrenixConfig.get(source.method_9211()).npcsEnabled) {
            source.method_9213(RpText.error("Le service des PNJ est désactivé."));
            return 0;
        }
        // The name goes through RpValidation.trim with the same 48 limit before the clean-text
        // check, so the check sees the value later searched for duplicates and stored.
        var name = RpValidation.trim(requestedName, 48);
        // The tree only offers policy jobs, but create is public, so the job is validated here as
        // well.
        if (!EquipmentWorkshopPolicy.JOBS.contains(job)
            || !RpValidation.isCleanText(name, 48)) {
            source.method_9213(RpText.error(
                "Choisissez archer, alchimiste, mage ou chaman et un nom de 48 caractères maximum."));
            return 0;
        }
        // A vendeur NPC with the same name at the caller's placement blocks creation, and its
        // management label is shown so staff can find it.
        var duplicate = NpcManager.findPlacementDuplicate(
            source.method_9211(), source.method_9225(), source.method_9222(), "vendeur", name);
        if (duplicate != null) {
            source.method_9213(RpText.error("Cet atelier existe déjà ici : "
                + NpcManager.managementLabel(source.method_9211(), duplicate.id) + "."));
            return 0;
        }
        var npc = BlacksmithNpcManager.createEquipmentWorkshop(
            source.method_9225(), source.method_9222(), job, name);
        // A null result means creation could not be confirmed, so staff are sent to the NPC list
        // before retrying instead of being told nothing was made.
        if (npc == null) {
            source.method_9213(RpText.error(
                "La création de l’atelier n’a pas pu être confirmée. Consultez /pnj list avant de recommencer."));
            return 0;
        }
        source.method_9226(() -> RpText.success("Atelier " + JobType.visibleName(job) + " créé : "
            + NpcManager.managementLabel(source.method_9211(), npc.id)
            + ". Tenue, objet principal, objet secondaire et prix : /jobadmin."), true);
        source.method_9226(() -> RpText.info("Déplacer : /pnj move " + npc.id
            + " · Catalogue : /pnj forge " + npc.id
            + " · Disponibilité : /forgeron pnj " + npc.id + " actif true|false"), false);
        // The audit entry is written only after a successful creation and records the job and the
        // new id.
        StaffAuditLogger.log(source.method_9211(), source.method_9214(),
            "atelier " + job + " créé #" + npc.id);
        return npc.id;
    }

    private static int help(class_2168 source) {
        source.method_9226(() -> RpText.info(
            "/pnj atelier creer <archer|alchimiste|mage|chaman> [nom]\n"
                + "/pnj atelier liste\nÉquipement et prix : /jobadmin. Le premier équipement utilise "
                + "les mêmes onglets et confirmations que le Forgeron.\nCatalogue : /pnj forge <id>. "
                + "Gestion : /forgeron pnj <id> statut|deplacer-ici|actif <true|false>.\n"
                + "Les PNJ permanents magie, archer et alchimiste déjà placés ouvrent aussi cet atelier "
                + "pour leur métier."), false);
        return 1;
    }
}
