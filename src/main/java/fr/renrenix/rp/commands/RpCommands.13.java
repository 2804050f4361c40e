package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.ObjectiveManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_2170;
import net.minecraft.class_2277;

public final class RpCommands {
    private static int setJobObjectivePresentation(net.minecraft.class_2168 source, String jobInput, String text, String color) {
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.setJobPresentation(source.method_9211(), jobInput, text, color);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            refreshActiveObjective(source.method_9211(), result.objective());
            // The job is logged in normalized form, so the log shows the same key whatever
            // spelling was typed.
            staffLog(source, "objectif set job=" + JobType.normalize(jobInput) + " id=" + result.objective().id + " couleur=" + result.objective().color);
        }
        // Every handler returns 1 on success and 0 on failure as its Brigadier command result.
        return result.success() ? 1 : 0;
    }

    private static int setObjectiveCompletion(net.minecraft.class_2168 source, String id, String mode, String value, double radius) {
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.setCompletion(source.method_9211(), id, mode, value, radius);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            refreshActiveObjective(source.method_9211(), result.objective());
            staffLog(source, "objectif condition id=" + result.objective().id + " mode=" + result.objective().completionMode + " value=" + result.objective().completionValue);
        }
        return result.success() ? 1 : 0;
    }

    private static int setNextObjective(net.minecraft.class_2168 source, String id, String nextId) {
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.setNextObjective(source.method_9211(), id, nextId);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            // Only the chain link changes, so no packets are sent to players.
            staffLog(source, "objectif suivant id=" + result.objective().id + " next=" + result.objective().nextObjectiveId);
        }
        return result.success() ? 1 : 0;
    }

    /**
     * Acts on the target's own active objective. No packet is sent from here.
     */
    private static int completeObjective(net.minecraft.class_2168 source, net.minecraft.class_3222 player) {
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.complete(player);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            staffLog(source, "objectif valider joueur=" + player.method_5477().getString() + " id=" + result.objective().id);
        }
        return result.success() ? 1 : 0;
    }

    /**
     * Only players whose active objective has the same id get the new definition. Others keep
     * their current display. A null definition sends nothing.
     */
    private static void refreshActiveObjective(net.minecraft.server.MinecraftServer server, ObjectiveManager.ObjectiveDefinition edited) {
        if (edited == null) {
            return;
        }
        for (net.minecraft.class_3222 player : server.method_3760().method_14571()) {
            ObjectiveManager.ObjectiveDefinition active = ObjectiveManager.activeFor(server, player.method_5667());
            if (active != null && active.id.equals(edited.id)) {
                // The edited definition is sent as it is; it is not looked up again for each
                // player.
                RenrenixPackets.sendObjective(player, edited);
            }
        }
    }

    /**
     * When a player creates an objective it is also assigned to them, so they see the marker at
     * once. From the console no assignment is made. A failed assignment stays silent and creation
     * still counts as a success.
     */
    private static int createObjective(net.minecraft.class_2168 source, String id, net.minecraft.class_243 pos, String title, String description) {
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.create(source.method_9211(), source.method_9225(), id, pos, title, description);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            net.minecraft.class_3222 player = getPlayerOrNull(source);
            if (player != null) {
                ObjectiveManager.ObjectiveResult assignment = ObjectiveManager.assign(source.method_9211(), player.method_5667(), result.objective().id);
                if (assignment.success()) {
                    RenrenixPackets.sendObjective(player, assignment.objective());
                    player.method_7353(RpText.info("Repère actif : " + assignment.objective().title + "."), false);
                }
            }
            staffLog(source, "objectif creer " + result.objective().id + " " + formatPos(pos));
        }
        return result.success() ? 1 : 0;
    }

    /**
     * A player is required because both the world and the new position come from that player's
     * location.
     */
    private static int moveObjectiveHere(net.minecraft.class_2168 source, String id) {
        net.minecraft.class_3222 player = getPlayerOrNull(source);
        if (player == null) {
            reply(source, RpText.error("La commande /objectif ici doit être utilisée en jeu."));
            return 0;
        }
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.move(source.method_9211(), player.method_51469(), id, player.method_19538());
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            // Same resend rule as refreshActiveObjective: only players whose active objective is
            // the moved one are updated.
            for (net.minecraft.class_3222 online : source.method_9211().method_3760().method_14571()) {
                ObjectiveManager.ObjectiveDefinition active = ObjectiveManager.activeFor(source.method_9211(), online.method_5667());
                if (active != null && active.id.equals(result.objective().id)) {
                    RenrenixPackets.sendObjective(online, result.objective());
                }
            }
            staffLog(source, "objectif ici " + result.objective().id + " " + formatPos(player.method_19538()));
        }
        return result.success() ? 1 : 0;
    }

    /**
     * The packet and the chat notice go to the target only on success. The staff reply names the
     * target.
     */
    private static int giveObjective(net.minecraft.class_2168 source, net.minecraft.class_3222 target, String id) {
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.assign(source.method_9211(), target.method_5667(), id);
        reply(source, result.success() ? RpText.success(result.message() + " Joueur : " + target.method_5477().getString() + ".") : RpText.error(result.message()));
        if (result.success()) {
            RenrenixPackets.sendObjective(target, result.objective());
            target.method_7353(RpText.info("Nouvel objectif : " + result.objective().title + "."), false);
            staffLog(source, "objectif donner " + target.method_5477().getString() + " " + result.objective().id);
        }
        return result.success() ? 1 : 0;
    }

    /**
     * The client display is cleared only when the stored objective was actually removed.
     */
    private static int clearObjective(net.minecraft.class_2168 source, net.minecraft.class_3222 target) {
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.clear(source.method_9211(), target.method_5667());
        reply(source, result.success() ? RpText.success(result.message() + " Joueur : " + target.method_5477().getString() + ".") : RpText.error(result.message()));
        if (result.success()) {
            RenrenixPackets.clearObjective(target);
            target.method_7353(RpText.info("Votre objectif actif a été retiré."), false);
            staffLog(source, "objectif retirer " + target.method_5477().getString());
        }
        return result.success() ? 1 : 0;
    }

    /**
     * The clear packets are sent after removal because activeFor is read once the objective is
     * gone. Players who had no objective at all also get a clear packet.
     */
    private static int deleteObjective(net.minecraft.class_2168 source, String id) {
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.remove(source.method_9211(), id);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            for (net.minecraft.class_3222 player : source.method_9211().method_3760().method_14571()) {
                if (ObjectiveManager.activeFor(source.method_9211(), player.method_5667()) == null) {
                    RenrenixPackets.clearObjective(player);
                }
            }
            staffLog(source, "objectif supprimer " + id);
        }
        return result.success() ? 1 : 0;
    }

    private static int listObjectives(net.minecraft.class_2168 source) {
        List<ObjectiveManager.ObjectiveDefinition> objectives = ObjectiveManager.list(source.method_9211());
        // An empty list still returns 1. It is reported as information, not as an error.
        if (objectives.isEmpty()) {
            reply(source, RpText.info("Aucun objectif RP enregistré."));
            return 1;
        }
        reply(source, RpText.header("Objectifs RP"));
        for (ObjectiveManager.ObjectiveDefinition objective : objectives) {
            // Coordinates are rounded to whole blocks, so 10.5 shows as 11 and -10.5 as -10.
            reply(source, RpText.readable(objective.id + " : " + objective.title + " · " + Math.round(objective.x) + " " + Math.round(objective.y) + " " + Math.round(objective.z), net.minecraft.class_124.field_1065));
        }
        return 1;
    }

    private static int showObjectiveInteractions(net.minecraft.class_2168 source) {
        reply(source, RpText.header("Registre des interactions d'objectifs"));
        reply(source, RpText.info("Configuration : /objectif condition <objectif> interaction <clé>"));
        for (ObjectiveManager.InteractionKeyInfo info : ObjectiveManager.INTERACTION_REGISTRY) {
            reply(source, RpText.field(info.key(), info.name()));
            reply(source, RpText.info("But : " + info.purpose()));
            reply(source, RpText.info("Émis par : " + info.emitter() + " — Condition : " + info.trigger() + "."));
            reply(source, RpText.info("Exemple : " + info.example() + "."));
        }
        reply(source, RpText.info("La position de l'objectif se règle avec /objectif ici <objectif> ; la clé est émise par l'action serveur, jamais par le client."));
        // The result is the number of registered keys, so it is 0 when the registry is empty.
        return ObjectiveManager.INTERACTION_REGISTRY.size();
    }

    private static int showObjective(net.minecraft.class_2168 source, String id) {
        ObjectiveManager.ObjectiveDefinition objective = ObjectiveManager.get(source.method_9211(), id);
        if (objective == null) {
            reply(source, RpText.error("Objectif introuvable : " + id + "."));
            return 0;
        }
        reply(source, RpText.header("Objectif " + objective.id));
        reply(source, RpText.readable("Nom : " + objective.title, net.minecraft.class_124.field_1065));
        reply(source, RpText.readable("Description : " + objective.description, net.minecraft.class_124.field_1068));
        reply(source, RpText.readable("Lieu : " + objective.world + " · " + Math.round(objective.x) + " " + Math.round(objective.y) + " " + Math.round(objective.z), net.minecraft.class_124.field_1080));
        return 1;
    }

    private static int setJobObjective(net.minecraft.class_2168 source, String job, String objectiveId) {
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.setJobObjective(source.method_9211(), job, objectiveId);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            staffLog(source, "jobadmin objectif " + JobType.normalize(job) + " " + result.objective().id);
        }
        return result.success() ? 1 : 0;
    }

    private static int clearJobObjective(net.minecraft.class_2168 source, String job) {
        ObjectiveManager.ObjectiveResult result = ObjectiveManager.clearJobObjective(source.method_9211(), job);
        reply(source, result.success() ? RpText.success(result.message()) : RpText.error(result.message()));
        if (result.success()) {
            staffLog(source, "jobadmin objectif retirer " + JobType.normalize(job));
        }
        return result.success() ? 1 : 0;
    }

    /**
     * Only positions 1 to 3 count here. All three must exist, be enabled and name the same
     * non-null world. The guild and arrival points are not checked.
     */
    private static boolean introductionPathReady(RenrenixConfig config) {
        if (config == null || config.introduction == null) {
            return false;
        }
        RenrenixConfig.IntroPointCoords start = config.introduction.position1;
        RenrenixConfig.IntroPointCoords rightWall = config.introduction.position2;
        RenrenixConfig.IntroPointCoords firstJob = config.introduction.position3;
        // start.world is checked for null first, so the equals calls after it cannot fail on it.
        return start != null && rightWall != null && firstJob != null
                && start.enabled && rightWall.enabled && firstJob.enabled
                && start.world != null
                && start.world.equals(rightWall.world)
                && start.world.equals(firstJob.world);
    }

    /**
     * Expects a key already passed through normalizeIntroductionPoint. Any other value gives null.
     */
    private static RenrenixConfig.IntroPointCoords introductionPoint(RenrenixConfig config, String point) {
        if (config == null || point == null) {
            return null;
        }
        return switch (point) {
            case "1" -> config.introduction.position1;
            case "2" -> config.introduction.position2;
            case "3" -> config.introduction.position3;
            case "guilde" -> config.introduction.guild;
            case "arrivee" -> config.firstConnection;
            default -> null;
        };
    }

    /**
     * Aliases map to the canonical keys "1", "2", "3", "guilde" and "arrivee", and both "arrivee"
     * and "arrivée" are accepted. Unknown input is returned trimmed and lowercased, and null
     * becomes "". That unknown key then gets null from introductionPoint and the generic label.
     */
    private static String normalizeIntroductionPoint(String value) {
        return switch (value == null ? "" : value.trim().toLowerCase(Locale.ROOT)) {
            case "1", "pos1", "position1" -> "1";
            case "2", "pos2", "position2" -> "2";
            case "3", "pos3", "position3" -> "3";
            case "guilde", "guild" -> "guilde";
            case "arrivee", "arrivée", "spawn" -> "arrivee";
            default -> value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        };
    }

    /**
     * The switch throws on null, so callers pass a normalized key, which is never null.
     */
    private static String introductionPointLabel(String point) {
        return switch (point) {
            case "1" -> "Position 1";
            case "2" -> "Position 2";
            case "3" -> "Position 3";
            case "guilde" -> "Destination Guilde d'Renrenix";
            case "arrivee" -> "Arrivée du joueur";
            default -> "Point d'introduction";
        };
    }

    /**
     * Locale.ROOT keeps '.' as the decimal mark. For example x=12.46, yaw=89.6 gives "12.5 …" and
     * "regard 90°".
     */
    private static String formatIntroPoint(RenrenixConfig.IntroPointCoords point) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f • regard %.0f° / %.0f°", point.x, point.y, point.z, point.yaw, point.pitch);
    }

    /**
     * Each field is set separately, so this copy must list every field of FirstConnectionCoords. A
     * field left out here would come back wrong when a failed save restores the old value.
     */
    private static void registerSetFirstConnexion(CommandDispatcher<net.minecraft.class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("setfirstconnexion")
            .requires(RenrenixPermissions::isStaff)
            .then(class_2170.method_9244("position", class_2277.method_9737()).executes(context -> {
                net.minecraft.class_243 pos = class_2277.method_9736(context, "position");
                RenrenixConfig config = RenrenixConfig.get(context.getSource().method_9211());
                // The snapshot is taken before anything changes so a failed save can restore it.
                // If no first connection existed, the snapshot is null and the restore puts null
                // back.
                RenrenixConfig.FirstConnectionCoords previous = copyFirstConnection(config.firstConnection);
                if (config.firstConnection == null) {
                    config.firstConnection = new RenrenixConfig.FirstConnectionCoords();
                }
                config.firstConnection.enabled = true;
                // The world comes from the command source's dimension, not the player's, so it
                // follows any execute context.
                config.firstConnection.world = context.getSource().method_9225().method_27983().method_29177().toString();
                config.firstConnection.x = pos.field_1352;
                config.firstConnection.y = pos.field_1351;
                config.firstConnection.z = pos.field_1350;
                net.minecraft.class_3222 player = getPlayerOrNull(context.getSource());
                // Yaw and pitch are only taken from a player source. From the console they keep
                // their previous values, or the defaults of a newly created entry.
                if (player != null) {
                    config.firstConnection.yaw = player.method_36454();
                    config.firstConnection.pitch = player.method_36455();
                }
                // The config is edited in memory before saving. On failure the snapshot goes back
                // in, so memory and disk keep the same first connection.
                if (!RenrenixConfig.saveCurrentSafely(context.getSource().method_9211())) {
                    config.firstConnection = previous;
                    reply(context.getSource(), RpText.error("Première connexion inchangée : la configuration n'a pas pu être sauvegardée."));
                    return 0;
                }
                reply(context.getSource(), RpText.success("Première connexion définie : " + formatPos(pos)));
                staffLog(context.getSource(), "setfirstconnexion " + context.getSource().method_9225().method_27983().method_29177() + " " + formatPos(pos));
                return 1;
            })));
    }

    private static RenrenixConfig.FirstConnectionCoords copyFirstConnection(RenrenixConfig.FirstConnectionCoords source) {
        if (source == null) {
            return null;
        }
        RenrenixConfig.FirstConnectionCoords copy = new RenrenixConfig.FirstConnectionCoords();
        copy.enabled = source.enabled;
        copy.world = source.world;
        copy.x = source.x;
        copy.y = source.y;
        copy.z = source.z;
        copy.yaw = source.yaw;
        copy.pitch = source.pitch;
        return copy;
    }

    private static void registerReputation(CommandDispatcher<net.minecraft.class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("reputation")
            .executes(context -> {
                net.minecraft.class_3222 player = context.getSource().method_44023();
                RpProfile profile = RpDataManager.get(player);
                player.method_7353(RpText.info("Réputation : " + profile.getReputation() + " (" + profile.getReputationTitle() + ")"), false);
                return 1;
            }));

        // The same set handler is registered under both literals, so either spelling runs it.
        registerSetReputation(dispatcher, "setreputation");
        registerSetReputation(dispatcher, "setrepution");
    }

    private static void registerProgression(CommandDispatcher<net.minecraft.class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("progression")
            .executes(context -> showProgression(context.getSource()))
            .then(class_2170.method_9247("titres")
                .executes(context -> showEarnedTitles(context.getSource()))));
    }

    /**
     * Skill ids are read with word(), so they are single tokens with no spaces. The current-job
     * suggestions are only hints, and any word is still parsed.
     */
    private static void registerCompetences(CommandDispatcher<net.minecraft.class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("competences")
            .executes(context -> showCompetences(context.getSource()))
            .then(class_2170.method_9247("debloquer")
                .then(class_2170.method_9244("id", StringArgumentType.word())
                    .suggests(RpCommands::suggestCurrentJobSkills)
                    .executes(context -> unlockCompetence(context.getSource(), StringArgumentType.getString(context, "id")))))
            .then(class_2170.method_9247("equiper")
                .then(class_2170.method_9244("id", StringArgumentType.word())
                    .suggests(RpCommands::suggestCurrentJobSkills)
                    .executes(context -> equipCompetence(context.getSource(), StringArgumentType.getString(context, "id")))))
            .then(class_2170.method_9247("retirer")
                .then(class_2170.method_9244("id", StringArgumentType.word())
                    .suggests(RpCommands::suggestCurrentJobSkills)
                    .executes(context -> unequipCompetence(context.getSource(), StringArgumentType.getString(context, "id")))))
            .then(class_2170.method_9247("utiliser")
                .then(class_2170.method_9244("emplacement", IntegerArgumentType.integer(1, 4))
                    .executes(context -> useCompetence(context.getSource(), IntegerArgumentType.getInteger(context, "emplacement")))))
            .then(class_2170.method_9247("esquive")
                .executes(context -> useDodgeCompetence(context.getSource())))
            .then(class_2170.method_9247("ultime")
                .executes(context -> useUltimateCompetence(context.getSource()))));
    }

}
