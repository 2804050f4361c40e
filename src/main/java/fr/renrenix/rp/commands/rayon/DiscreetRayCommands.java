/*
 * Registers the staff-only /petitrayon command tree, which creates, times, lists and deletes small
 * teleport rays identified by a single-word id. Each branch parses its arguments with Brigadier
 * and hands off to a static handler. The handler calls DiscreetRayTeleportManager, which holds the
 * ray state, and answers through CommandSupport.reply. The point, delay and delete handlers turn
 * the manager's IllegalArgumentException or IllegalStateException into an error reply. They then
 * return 0 instead of letting the exception escape. A ray has two points, A (index 1) and B (index
 * 2), and stays incomplete until both are set.
 */
package fr.renrenix.rp.commands.rayon;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.data.DiscreetRayTeleportManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2277;
import net.minecraft.class_243;

public final class DiscreetRayCommands {
    /**
     * Recomputed on every completion request from the manager's current list, so a ray created or
     * deleted a moment ago appears or disappears at once. The id strings are handed to
     * class_2168's suggestion helper together with the builder.
     */
    private static final SuggestionProvider<class_2168> ID_SUGGESTIONS =
        (context, builder) -> class_2172.method_9265(
            DiscreetRayTeleportManager.list(context.getSource().method_9211()).stream()
                .map(ray -> ray.id)
                .toList(),
            builder);

    private DiscreetRayCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(root("petitrayon"));
    }

    /**
     * The requires check gates the whole tree, so non-staff cannot run or complete any branch.
     * Running the bare root does the same as "list". Each point index has two literal aliases:
     * seta and settp1 map to 1, setb and settp2 map to 2. The delay argument is bounded to 1–300
     * by the parser, so values outside that range are rejected before setDelay runs.
     */
    private static LiteralArgumentBuilder<class_2168> root(String literal) {
        return class_2170.<class_2168>method_9247(literal)
            .requires(RenrenixPermissions::isStaff)
            .executes(context -> list(context.getSource()))
            .then(pointBranch("seta", 1))
            .then(pointBranch("settp1", 1))
            .then(pointBranch("setb", 2))
            .then(pointBranch("settp2", 2))
            .then(class_2170.<class_2168>method_9247("delay")
                .then(class_2170.method_9244("id", StringArgumentType.word())
                    .suggests(ID_SUGGESTIONS)
                    .then(class_2170.method_9244(
                            "secondes", IntegerArgumentType.integer(1, 300))
                        .executes(context -> setDelay(
                            context.getSource(),
                            StringArgumentType.getString(context, "id"),
                            IntegerArgumentType.getInteger(context, "secondes"))))))
            .then(class_2170.<class_2168>method_9247("list")
                .executes(context -> list(context.getSource())))
            .then(class_2170.<class_2168>method_9247("del")
                .then(class_2170.method_9244("id", StringArgumentType.word())
                    .suggests(ID_SUGGESTIONS)
                    .executes(context -> delete(
                        context.getSource(),
                        StringArgumentType.getString(context, "id")))));
    }

    /**
     * The id is a single word. Suggestions come from existing rays, but the parser accepts any
     * word, so validating rawId is left to the manager. pointIndex is captured by the lambda,
     * which is how both aliases of a point reach setPoint with the same index.
     */
    private static LiteralArgumentBuilder<class_2168> pointBranch(String literal, int pointIndex) {
        return class_2170.<class_2168>method_9247(literal)
            .then(class_2170.method_9244("id", StringArgumentType.word())
                .suggests(ID_SUGGESTIONS)
                .then(class_2170.method_9244(
                        "position", class_2277.method_9737())
                    .executes(context -> setPoint(
                        context.getSource(),
                        StringArgumentType.getString(context, "id"),
                        pointIndex,
                        class_2277.method_9736(context, "position")))));
    }

    private static int setPoint(
        class_2168 source,
        String rawId,
        int pointIndex,
        class_243 position
    ) {
        // Both exception types are what the manager may throw for bad input or state. Their
        // message is shown as an error and the command result is 0.
        try {
            DiscreetRayTeleportManager.SmallRay ray = DiscreetRayTeleportManager.setPoint(
                source.method_9211(),
                source.method_9225(),
                rawId,
                pointIndex,
                position);
            // Only index 1 is labelled "A"; every other index, in practice 2, is labelled "B".
            CommandSupport.reply(source, RpText.success("Petit rayon " + ray.id
                + " point " + (pointIndex == 1 ? "A" : "B")
                + " défini en " + CommandSupport.formatPos(position) + "."));
            // The hint names the other point's command: after setting A (index 1) it suggests
            // setb, and after setting B it suggests seta.
            if (!DiscreetRayTeleportManager.isComplete(ray)) {
                String missing = pointIndex == 1 ? "setb" : "seta";
                CommandSupport.reply(source, RpText.info("Rayon incomplet : configurez aussi /petitrayon "
                    + missing + " " + ray.id + " <x> <y> <z>."));
            }
            return 1;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            CommandSupport.reply(source, RpText.error(exception.getMessage()));
            return 0;
        }
    }

    private static int setDelay(class_2168 source, String rawId, int seconds) {
        try {
            // The confirmation echoes ray.delaySeconds from the returned ray rather than the raw
            // argument, so it shows whatever value the manager stored.
            DiscreetRayTeleportManager.SmallRay ray = DiscreetRayTeleportManager.setDelay(
                source.method_9211(),
                rawId,
                seconds);
            CommandSupport.reply(source, RpText.success("Délai du petit rayon " + ray.id
                + " défini à " + ray.delaySeconds + " seconde(s)."));
            return 1;
        } catch (IllegalArgumentException | IllegalStateException exception) {
            CommandSupport.reply(source, RpText.error(exception.getMessage()));
            return 0;
        }
    }

    /**
     * The result is the number of rays listed, for example 3 for three rays. An empty list still
     * returns 1, after printing a usage hint.
     */
    private static int list(class_2168 source) {
        List<DiscreetRayTeleportManager.SmallRay> rays =
            DiscreetRayTeleportManager.list(source.method_9211());
        CommandSupport.reply(source, RpText.header("Petits rayons de téléportation"));
        if (rays.isEmpty()) {
            CommandSupport.reply(source, RpText.info("Aucun petit rayon configuré."));
            CommandSupport.reply(source, RpText.info("/petitrayon seta <id> <position>, puis setb."));
            return 1;
        }
        for (DiscreetRayTeleportManager.SmallRay ray : rays) {
            CommandSupport.reply(source, RpText.info(DiscreetRayTeleportManager.summary(ray)));
        }
        return rays.size();
    }

    private static int delete(class_2168 source, String id) {
        try {
            // A false return from the manager means no ray had that id. This is reported as an
            // error with result 0, while a thrown IllegalStateException goes to the catch below.
            if (!DiscreetRayTeleportManager.delete(source.method_9211(), id)) {
                CommandSupport.reply(source, RpText.error(
                    "Aucun petit rayon trouvé avec l'identifiant " + id + "."));
                return 0;
            }
            CommandSupport.reply(source, RpText.success("Petit rayon " + id + " supprimé."));
            return 1;
        } catch (IllegalStateException exception) {
            CommandSupport.reply(source, RpText.error(exception.getMessage()));
            return 0;
        }
    }
}
