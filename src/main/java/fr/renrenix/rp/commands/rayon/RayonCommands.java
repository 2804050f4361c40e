/*
 * Registers the staff-only /rayon command tree, which manages teleport rays identified by positive
 * integer ids. Each subcommand parses its arguments with Brigadier, calls RayonTeleportManager to
 * change or read the stored rays, and answers through CommandSupport.reply. A ray has two points
 * and stays incomplete until both are set. These handlers have no try blocks, so any exception
 * thrown by the manager leaves the handler uncaught here.
 */
package fr.renrenix.rp.commands.rayon;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.data.RayonTeleportManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2277;
import net.minecraft.class_243;

public final class RayonCommands {
    /**
     * Each suggestion carries a tooltip with the ray's current delay. The list is rebuilt from the
     * manager on every completion request, and CommandSupport.suggestIds formats the results.
     */
    private static final SuggestionProvider<class_2168> RAYON_ID_SUGGESTIONS =
        (context, builder) -> CommandSupport.suggestIds(
            builder,
            RayonTeleportManager.list(context.getSource().method_9211()).stream()
                .map(rayon -> CommandSupport.idSuggestion(
                    rayon.id,
                    "Rayon · délai " + rayon.delaySeconds + " seconde(s)"))
                .toList());

    private RayonCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The requires check hides every branch from non-staff. Ids are parsed as integers of at
        // least 1, so 0 or negative ids never reach the handlers. settp and settp1 both set point
        // 1 and only settp2 sets point 2. The delay is bounded to 1–300 seconds by the parser.
        // There is no executes on the root itself, so a subcommand is required.
        dispatcher.register(class_2170.<class_2168>method_9247("rayon")
            .requires(RenrenixPermissions::isStaff)
            .then(class_2170.<class_2168>method_9247("settp")
                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                    .suggests(RAYON_ID_SUGGESTIONS)
                    .then(class_2170.method_9244(
                            "position", class_2277.method_9737())
                        .executes(context -> setRayonPoint(
                            context.getSource(),
                            IntegerArgumentType.getInteger(context, "id"),
                            1,
                            class_2277.method_9736(context, "position"))))))
            .then(class_2170.<class_2168>method_9247("settp1")
                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                    .suggests(RAYON_ID_SUGGESTIONS)
                    .then(class_2170.method_9244(
                            "position", class_2277.method_9737())
                        .executes(context -> setRayonPoint(
                            context.getSource(),
                            IntegerArgumentType.getInteger(context, "id"),
                            1,
                            class_2277.method_9736(context, "position"))))))
            .then(class_2170.<class_2168>method_9247("settp2")
                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                    .suggests(RAYON_ID_SUGGESTIONS)
                    .then(class_2170.method_9244(
                            "position", class_2277.method_9737())
                        .executes(context -> setRayonPoint(
                            context.getSource(),
                            IntegerArgumentType.getInteger(context, "id"),
                            2,
                            class_2277.method_9736(context, "position"))))))
            .then(class_2170.<class_2168>method_9247("delay")
                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                    .suggests(RAYON_ID_SUGGESTIONS)
                    .then(class_2170.method_9244(
                            "secondes", IntegerArgumentType.integer(1, 300))
                        .executes(context -> setRayonDelay(
                            context.getSource(),
                            IntegerArgumentType.getInteger(context, "id"),
                            IntegerArgumentType.getInteger(context, "secondes"))))))
            .then(class_2170.<class_2168>method_9247("list")
                .executes(context -> listRayons(context.getSource())))
            .then(class_2170.<class_2168>method_9247("del")
                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                    .suggests(RAYON_ID_SUGGESTIONS)
                    .executes(context -> deleteRayon(
                        context.getSource(),
                        IntegerArgumentType.getInteger(context, "id"))))));
    }

    /**
     * The manager receives the values read from the source (method_9211 and method_9225), the id,
     * the point index and the parsed position, and it returns the updated ray. The confirmation
     * prints the numeric point index rather than a letter.
     */
    private static int setRayonPoint(class_2168 source, int id, int pointIndex, class_243 position) {
        RayonTeleportManager.Rayon rayon = RayonTeleportManager.setPoint(
            source.method_9211(),
            source.method_9225(),
            id,
            pointIndex,
            position);
        CommandSupport.reply(source, RpText.success("Rayon #" + id + " point "
            + pointIndex + " défini en " + CommandSupport.formatPos(position) + "."));
        // The hint points to the other setter: after setting point 1 it suggests settp2, and after
        // setting point 2 it suggests settp1.
        if (!RayonTeleportManager.isComplete(rayon)) {
            String missing = pointIndex == 1 ? "settp2" : "settp1";
            CommandSupport.reply(source, RpText.info("Rayon incomplet : configurez aussi /rayon "
                + missing + " " + id + " <x> <y> <z>."));
        }
        return 1;
    }

    private static int setRayonDelay(class_2168 source, int id, int seconds) {
        // The reply shows rayon.delaySeconds as returned by the manager, not the raw seconds
        // argument.
        RayonTeleportManager.Rayon rayon = RayonTeleportManager.setDelay(source.method_9211(), id, seconds);
        CommandSupport.reply(source, RpText.success("Délai du rayon #" + id
            + " défini à " + rayon.delaySeconds + " seconde(s)."));
        return 1;
    }

    /**
     * The result equals the number of rays printed, for example 2 for two rays. When none exist it
     * returns 1 after an info line, with no usage hint.
     */
    private static int listRayons(class_2168 source) {
        List<RayonTeleportManager.Rayon> rayons = RayonTeleportManager.list(source.method_9211());
        CommandSupport.reply(source, RpText.header("Rayons de Téléportation"));
        if (rayons.isEmpty()) {
            CommandSupport.reply(source, RpText.info("Aucun rayon configuré."));
            return 1;
        }
        for (RayonTeleportManager.Rayon rayon : rayons) {
            CommandSupport.reply(source, RpText.info(RayonTeleportManager.summary(rayon)));
        }
        return rayons.size();
    }

    private static int deleteRayon(class_2168 source, int id) {
        // A false return from the manager means the id matched no ray, which gives an error reply
        // and result 0. Success returns 1.
        if (!RayonTeleportManager.delete(source.method_9211(), id)) {
            CommandSupport.reply(source, RpText.error("Aucun rayon trouvé avec l'id #" + id + "."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Rayon #" + id + " supprimé."));
        return 1;
    }

}
