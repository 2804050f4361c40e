package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import fr.renrenix.rp.commands.support.CommandSuggestions;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.JobLoadoutManager;
import fr.renrenix.rp.data.JobSpawnManager;
import fr.renrenix.rp.data.ObjectiveManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2277;
import net.minecraft.class_243;
import net.minecraft.class_3222;

public final class RpCommands {
    private static final List<String> INTRO_POINT_IDS = List.of("1", "2", "3", "guilde", "arrivee");

    private static final SuggestionProvider<class_2168> INTRO_POINT_SUGGESTIONS = (context, builder) ->
            class_2172.method_9265(INTRO_POINT_IDS, builder);

    private static final SuggestionProvider<class_2168> JOB_SUGGESTIONS = CommandSuggestions.JOB_SUGGESTIONS;

    private static final SuggestionProvider<class_2168> OBJECTIVE_ID_SUGGESTIONS = (context, builder) ->
            class_2172.method_9265(ObjectiveManager.ids(context.getSource().method_9211()), builder);

    private static final SuggestionProvider<class_2168> OBJECTIVE_INTERACTION_SUGGESTIONS = (context, builder) ->
            class_2172.method_9265(ObjectiveManager.INTERACTION_KEYS, builder);

    private static int reclaimCurrentJobLoadout(class_2168 source, class_3222 target) {
        RpProfile profile = RpDataManager.get(target);
        JobLoadoutManager.ReclaimResult result = JobLoadoutManager.reclaim(target, profile.getJob());
        String name = profile.getDisplayName(target.method_5477().getString());
        if (result.items() == 0) {
            reply(source, RpText.warning("Aucun objet de dotation traçable à récupérer pour " + name + "."));
        } else {
            reply(source, RpText.success("Dotation récupérée pour "
                    + name
                    + " : "
                    + result.items()
                    + (result.items() == 1 ? " objet" : " objets")
                    + "."));
            target.method_7353(RpText.info(
                    "Votre dotation de " + JobType.staffName(profile.getJob()) + " a été restituée."
            ), false);
        }
        staffLog(source, "jobdotation recuperer " + target.method_5477().getString() + " -> " + profile.getJob() + " items=" + result.items());
        return result.items() > 0 ? 1 : 0;
    }

    private static int showJobLoadoutHistory(class_2168 source, class_3222 target) {
        RpProfile profile = RpDataManager.get(target);
        JobLoadoutManager.PlayerLifecycleView lifecycle =
                JobLoadoutManager.lifecycleView(source.method_9211(), target.method_5667());
        reply(source, RpText.header("Historique des dotations — " + profile.getDisplayName(target.method_5477().getString())));
        reply(source, RpText.field("Métier actuel", JobType.staffName(profile.getJob())));
        if (lifecycle.history().isEmpty()) {
            reply(source, RpText.readable("Aucune opération enregistrée.", class_124.field_1080));
            return 1;
        }
        // Shows at most the 10 most recent entries, newest first
        int start = Math.max(0, lifecycle.history().size() - 10);
        for (int index = lifecycle.history().size() - 1; index >= start; index--) {
            reply(source, RpText.readable("• " + lifecycle.history().get(index), class_124.field_1080));
        }
        return lifecycle.history().size() - start;
    }

    private static JobLoadoutManager.GrantResult applyJobLoadout(
            class_3222 target,
            String job
    ) {
        JobLoadoutManager.GrantResult result = JobLoadoutManager.apply(target, job);
        if (result.applied()) {
            String message = "Dotation de " + JobType.staffName(job) + " reçue : "
                    + result.equipped()
                    + (result.equipped() == 1 ? " pièce équipée, " : " pièces équipées, ")
                    + result.inserted()
                    + (result.inserted() == 1 ? " objet rangé" : " objets rangés");
            if (result.dropped() > 0) {
                message += ", " + result.dropped() + " déposé(s) au sol faute de place";
            }
            target.method_7353(RpText.success(message + "."), false);
        }
        return result;
    }

    private static void transitionJobLoadout(class_3222 target, String previousJob, String nextJob) {
        JobLoadoutManager.TransitionResult transition = JobLoadoutManager.transition(target, previousJob, nextJob);
        announceJobLoadout(target, nextJob, transition);
    }

    private static void announceJobLoadout(
            class_3222 target,
            String nextJob,
            JobLoadoutManager.TransitionResult transition
    ) {
        if (transition == null) {
            return;
        }
        if (transition.reclaimed().items() > 0) {
            target.method_7353(RpText.info(
                    "Ancienne dotation restituée : "
                            + transition.reclaimed().items()
                            + (transition.reclaimed().items() == 1 ? " objet." : " objets.")
            ), false);
        }
        JobLoadoutManager.GrantResult result = transition.granted();
        if (result.applied()) {
            String message = "Dotation de " + JobType.staffName(nextJob) + " reçue : "
                    + result.equipped()
                    + (result.equipped() == 1 ? " pièce équipée, " : " pièces équipées, ")
                    + result.inserted()
                    + (result.inserted() == 1 ? " objet rangé" : " objets rangés");
            if (result.dropped() > 0) {
                message += ", " + result.dropped() + " déposé(s) au sol faute de place";
            }
            target.method_7353(RpText.success(message + "."), false);
        }
    }

    private static void registerSetTpJob(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("settpjob").requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("job", StringArgumentType.word()).suggests(JOB_SUGGESTIONS)
                        .then(class_2170.method_9244("position", class_2277.method_9737()).executes(ctx -> {
                            String job = StringArgumentType.getString(ctx, "job").toLowerCase();
                            if (!JobType.isValid(job)) {
                                reply(ctx.getSource(), RpText.error("Métier invalide."));
                                return 0;
                            }
                            class_243 pos = class_2277.method_9736(ctx, "position");
                            JobSpawnManager.setSpawn(ctx.getSource().method_9211(), job,
                                    ctx.getSource().method_9225(), pos.field_1352, pos.field_1351, pos.field_1350);
                            reply(ctx.getSource(), RpText.success("Spawn métier défini pour " + JobType.visibleName(job) + " : " + formatPos(pos)));
                            return 1;
                        }))));
    }

    private static void registerIntroduction(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("intro").requires(RenrenixPermissions::isAdministrator)
                .executes(ctx -> listIntroductionPoints(ctx.getSource()))
                .then(class_2170.method_9247("set").then(class_2170.method_9244("point", StringArgumentType.word())
                        .suggests(INTRO_POINT_SUGGESTIONS)
                        .executes(ctx -> setIntroductionPoint(ctx.getSource(),
                                StringArgumentType.getString(ctx, "point")))))
                .then(class_2170.method_9247("liste").executes(ctx -> listIntroductionPoints(ctx.getSource())))
                .then(class_2170.method_9247("retirer").then(class_2170.method_9244("point", StringArgumentType.word())
                        .suggests(INTRO_POINT_SUGGESTIONS)
                        .executes(ctx -> removeIntroductionPoint(ctx.getSource(),
                                StringArgumentType.getString(ctx, "point")))))
                .then(class_2170.method_9247("afficher")
                        .executes(ctx -> previewIntroduction(ctx.getSource(), getPlayerOrNull(ctx.getSource())))
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(ctx -> previewIntroduction(ctx.getSource(),
                                        class_2186.method_9315(ctx, "joueur")))))
        );
    }

    private static int setIntroductionPoint(class_2168 source, String rawPoint) {
        class_3222 player = getPlayerOrNull(source);
        if (player == null) {
            reply(source, RpText.error("Cette commande doit être utilisée en jeu pour enregistrer la position et le regard."));
            return 0;
        }
        String pointId = normalizeIntroductionPoint(rawPoint);
        RenrenixConfig config = RenrenixConfig.get(source.method_9211());
        RenrenixConfig.IntroPointCoords point = introductionPoint(config, pointId);
        if (point == null) {
            reply(source, RpText.error("Point inconnu. Choisissez 1, 2, 3, guilde ou arrivée."));
            return 0;
        }

        // Camera points use the eye position, the others the feet position
        class_243 position = switch (pointId) {
            case "1", "2", "3" -> player.method_33571();
            default -> player.method_19538();
        };

        point.enabled = true;
        point.world = source.method_9225().method_27983().method_29177().toString();
        point.x = position.field_1352;
        point.y = position.field_1351;
        point.z = position.field_1350;
        point.yaw = player.method_36454();
        point.pitch = player.method_36455();
        RenrenixConfig.saveCurrent(source.method_9211());
        if ("guilde".equals(pointId)) {
            RenrenixPackets.repairFirstGuildObjectives(source.method_9211());
        }

        String label = introductionPointLabel(pointId);
        reply(source, RpText.success(label + " enregistrée : " + formatPos(position)
                + " • regard " + Math.round(point.yaw) + "° / " + Math.round(point.pitch) + "°."));
        staffLog(source, "intro set " + pointId + " " + point.world + " " + formatPos(position));
        return 1;
    }

    private static int removeIntroductionPoint(class_2168 source, String rawPoint) {
        String pointId = normalizeIntroductionPoint(rawPoint);
        RenrenixConfig config = RenrenixConfig.get(source.method_9211());
        RenrenixConfig.IntroPointCoords point = introductionPoint(config, pointId);
        if (point == null) {
            reply(source, RpText.error("Point inconnu. Choisissez 1, 2, 3, guilde ou arrivée."));
            return 0;
        }
        point.enabled = false;
        RenrenixConfig.saveCurrent(source.method_9211());
        reply(source, RpText.success(introductionPointLabel(pointId) + " retirée."));
        staffLog(source, "intro retirer " + pointId);
        return 1;
    }

    private static int listIntroductionPoints(class_2168 source) {
        RenrenixConfig config = RenrenixConfig.get(source.method_9211());
        reply(source, RpText.header("INTRODUCTION — TRAJET DE CAMÉRA"));
        for (String pointId : INTRO_POINT_IDS) {
            RenrenixConfig.IntroPointCoords point = introductionPoint(config, pointId);
            if (point == null || !point.enabled) {
                reply(source, RpText.readable("• " + introductionPointLabel(pointId) + " : non définie", class_124.field_1080));
                continue;
            }
            reply(source, RpText.readable("• " + introductionPointLabel(pointId) + " : ", class_124.field_1065)
                    .method_10852(RpText.readable(point.world + " • " + formatIntroPoint(point), class_124.field_1068)));
        }
        if (introductionPathReady(config)) {
            reply(source, RpText.success("Le trajet 1 → 2 → 3 est prêt. Utilisez /intro afficher."));
        } else {
            reply(source, RpText.error("Le trajet est incomplet : définissez les positions 1, 2 et 3 dans le même monde."));
        }
        reply(source, RpText.info("Placez-vous, regardez dans la direction voulue, puis utilisez /intro set <point>."));
        return 1;
    }

    private static int previewIntroduction(class_2168 source, class_3222 target) {
        if (target == null) {
            reply(source, RpText.error("Joueur introuvable. Utilisez /intro afficher <joueur> depuis la console."));
            return 0;
        }
        RenrenixConfig config = RenrenixConfig.get(source.method_9211());
        if (!introductionPathReady(config)) {
            reply(source, RpText.error("Définissez d'abord les positions 1, 2 et 3 dans le même monde."));
            return 0;
        }
        String targetWorld = target.method_37908().method_27983().method_29177().toString();
        if (!config.introduction.position1.world.equals(targetWorld)) {
            reply(source, RpText.error("Le joueur doit être dans le monde du trajet : "
                    + config.introduction.position1.world + "."));
            return 0;
        }
        RenrenixPackets.openIntroduction(target);
        reply(source, RpText.success("Introduction affichée pour " + target.method_5477().getString() + "."));
        staffLog(source, "intro afficher " + target.method_5477().getString());
        return 1;
    }

    private static void registerObjectives(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("objectif").requires(RenrenixPermissions::isStaff)
                .executes(ctx -> listObjectives(ctx.getSource()))
                .then(class_2170.method_9247("liste")
                        .executes(ctx -> listObjectives(ctx.getSource())))
                .then(class_2170.method_9247("interactions")
                        .executes(ctx -> showObjectiveInteractions(ctx.getSource())))
                .then(class_2170.method_9247("creer").requires(RenrenixPermissions::isAdministrator)
                        .then(class_2170.method_9244("id", StringArgumentType.word())
                                .then(class_2170.method_9244("position", class_2277.method_9737())
                                        .then(class_2170.method_9244("nom", StringArgumentType.string())
                                                .then(class_2170.method_9244("description", StringArgumentType.greedyString())
                                                        .executes(ctx -> createObjective(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "id"),
                                                                class_2277.method_9736(ctx, "position"),
                                                                StringArgumentType.getString(ctx, "nom"),
                                                                StringArgumentType.getString(ctx, "description"))))))))
                .then(class_2170.method_9247("ici").requires(RenrenixPermissions::isAdministrator)
                        .then(class_2170.method_9244("objectif", StringArgumentType.word())
                                .suggests(OBJECTIVE_ID_SUGGESTIONS)
                                .executes(ctx -> moveObjectiveHere(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "objectif")))))
                .then(class_2170.method_9247("set").requires(RenrenixPermissions::isAdministrator)
                        .then(class_2170.method_9244("job", StringArgumentType.word())
                                .suggests(JOB_SUGGESTIONS)
                                .then(class_2170.method_9244("texte", StringArgumentType.string())
                                        .executes(ctx -> setJobObjectivePresentation(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "job"),
                                                StringArgumentType.getString(ctx, "texte"),
                                                ""))
                                        .then(class_2170.method_9247("couleur")
                                                .then(class_2170.method_9244("couleur", StringArgumentType.word())
                                                        .suggests((ctx, builder) -> class_2172.method_9265(ObjectiveManager.COLORS, builder))
                                                        .executes(ctx -> setJobObjectivePresentation(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "job"),
                                                                StringArgumentType.getString(ctx, "texte"),
                                                                StringArgumentType.getString(ctx, "couleur"))))))))
                .then(class_2170.method_9247("condition").requires(RenrenixPermissions::isAdministrator)
                        .then(class_2170.method_9244("objectif", StringArgumentType.word())
                                .suggests(OBJECTIVE_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("manuel")
                                        .executes(ctx -> setObjectiveCompletion(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "objectif"),
                                                "manuel", "", 8.0D)))
                                .then(class_2170.method_9247("proximite")
                                        .executes(ctx -> setObjectiveCompletion(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "objectif"),
                                                "proximite", "", 8.0D))
                                        .then(class_2170.method_9244("rayon", DoubleArgumentType.doubleArg(1.0D, 64.0D))
                                                .executes(ctx -> setObjectiveCompletion(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "objectif"),
                                                        "proximite", "",
                                                        DoubleArgumentType.getDouble(ctx, "rayon")))))
                                .then(class_2170.method_9247("objet")
                                        .then(class_2170.method_9244("identifiant", StringArgumentType.greedyString())
                                                .executes(ctx -> setObjectiveCompletion(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "objectif"),
                                                        "objet", StringArgumentType.getString(ctx, "identifiant"), 8.0D))))
                                .then(class_2170.method_9247("interaction")
                                        .then(class_2170.method_9244("cle", StringArgumentType.word())
                                                .suggests(OBJECTIVE_INTERACTION_SUGGESTIONS)
                                                .executes(ctx -> setObjectiveCompletion(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "objectif"),
                                                        "interaction", StringArgumentType.getString(ctx, "cle"), 8.0D))))))
                .then(class_2170.method_9247("valider").requires(RenrenixPermissions::isAdministrator)
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(ctx -> completeObjective(ctx.getSource(),
                                        class_2186.method_9315(ctx, "joueur")))))
                .then(class_2170.method_9247("suivant").requires(RenrenixPermissions::isAdministrator)
                        .then(class_2170.method_9244("objectif", StringArgumentType.word())
                                .suggests(OBJECTIVE_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("aucun")
                                        .executes(ctx -> setNextObjective(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "objectif"), "")))
                                .then(class_2170.method_9244("suivant", StringArgumentType.word())
                                        .suggests(OBJECTIVE_ID_SUGGESTIONS)
                                        .executes(ctx -> setNextObjective(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "objectif"),
                                                StringArgumentType.getString(ctx, "suivant"))))))
                .then(class_2170.method_9247("donner")
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .then(class_2170.method_9244("objectif", StringArgumentType.word())
                                        .suggests(OBJECTIVE_ID_SUGGESTIONS)
                                        .executes(ctx -> giveObjective(ctx.getSource(),
                                                class_2186.method_9315(ctx, "joueur"),
                                                StringArgumentType.getString(ctx, "objectif"))))))
                .then(class_2170.method_9247("retirer")
                        .then(class_2170.method_9247("joueur")
                                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                        .executes(ctx -> clearObjective(ctx.getSource(),
                                                class_2186.method_9315(ctx, "joueur")))))
                        .then(class_2170.method_9244("objectif", StringArgumentType.word())
                                .suggests(OBJECTIVE_ID_SUGGESTIONS)
                                .requires(RenrenixPermissions::isAdministrator)
                                .executes(ctx -> deleteObjective(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "objectif")))))
                .then(class_2170.method_9247("supprimer").requires(RenrenixPermissions::isAdministrator)
                        .then(class_2170.method_9244("objectif", StringArgumentType.word())
                                .suggests(OBJECTIVE_ID_SUGGESTIONS)
                                .executes(ctx -> deleteObjective(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "objectif")))))
                .then(class_2170.method_9247("info")
                        .then(class_2170.method_9244("objectif", StringArgumentType.word())
                                .suggests(OBJECTIVE_ID_SUGGESTIONS)
                                .executes(ctx -> showObjective(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "objectif"))))));
    }

}
