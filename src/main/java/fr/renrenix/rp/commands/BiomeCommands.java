/*
 * Registers the /biomes command tree for reading and rewriting biomes around the command source.
 * Staff can see help and the biome at their block, and administrators can rebuild chunk rendering
 * for the dimension or apply a biome over a radius through BiomeAreaManager. The repair and apply
 * paths report results as styled RpText lines and write an entry through StaffAuditLogger. A
 * refused apply ends with an error message and a result of 0, while help, info and the guidance
 * screens return 1.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import fr.renrenix.rp.data.BiomeAreaManager;
import fr.renrenix.rp.network.BiomeRenderRefresh;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import net.minecraft.class_124;
import net.minecraft.class_1959;
import net.minecraft.class_1972;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3218;
import net.minecraft.class_5250;
import net.minecraft.class_6880;
import net.minecraft.class_7157;
import net.minecraft.class_7733;
import net.minecraft.class_7924;

public final class BiomeCommands {
    /**
     * This is the radius used when rayon is omitted; the help text and the example in
     * showBiomeChoice write 64 literally, so they will not follow a change here.
     */
    public static final int DEFAULT_RADIUS = 64;
    /**
     * These bounds are used by the rayon arguments and checked again in applyBiome; the help and
     * error texts spell out 0 and 128 literally.
     */
    public static final int MIN_RADIUS = 0;
    public static final int MAX_RADIUS = 128;

    private BiomeCommands() {
    }

    /**
     * aide and the bare root both show help, and info and actuel both run showInfo. reparer,
     * plaine and set additionally require administrator. The biome argument suggests entries from
     * the registry named by class_7924.field_41236, and set without a biome only prints guidance.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher, class_7157 registryAccess) {
        dispatcher.register(class_2170.method_9247("biomes")
                .requires(RenrenixPermissions::isStaff)
                .executes(context -> showHelp(context.getSource()))
                .then(class_2170.method_9247("aide")
                        .executes(context -> showHelp(context.getSource())))
                .then(class_2170.method_9247("info")
                        .requires(RenrenixPermissions::isStaff)
                        .executes(context -> showInfo(context.getSource())))
                .then(class_2170.method_9247("actuel")
                        .requires(RenrenixPermissions::isStaff)
                        .executes(context -> showInfo(context.getSource())))
                .then(class_2170.method_9247("reparer")
                        .requires(RenrenixPermissions::isAdministrator)
                        .executes(context -> repairRendering(context.getSource())))
                .then(class_2170.method_9247("plaine")
                        .requires(RenrenixPermissions::isAdministrator)
                        .executes(context -> applyPlains(context.getSource(), DEFAULT_RADIUS))
                        .then(class_2170.method_9244("rayon", IntegerArgumentType.integer(MIN_RADIUS, MAX_RADIUS))
                                .executes(context -> applyPlains(context.getSource(), IntegerArgumentType.getInteger(context, "rayon")))))
                .then(class_2170.method_9247("set")
                        .requires(RenrenixPermissions::isAdministrator)
                        .executes(context -> showBiomeChoice(context.getSource()))
                        .then(class_2170.method_9244("biome", class_7733.method_45603(registryAccess, class_7924.field_41236))
                                .executes(context -> applyBiome(
                                        context.getSource(),
                                        class_7733.method_45602(context, "biome", class_7924.field_41236),
                                        DEFAULT_RADIUS))
                                .then(class_2170.method_9244("rayon", IntegerArgumentType.integer(MIN_RADIUS, MAX_RADIUS))
                                        .executes(context -> applyBiome(
                                                context.getSource(),
                                                class_7733.method_45602(context, "biome", class_7924.field_41236),
                                                IntegerArgumentType.getInteger(context, "rayon")))))));
    }

    /**
     * Administrators see the modifying commands and the radius limits, while other staff see only
     * info plus a notice that changes are reserved.
     */
    private static int showHelp(class_2168 source) {
        feedback(source, RpText.header("Gestion des biomes"));
        feedback(source, commandLine("/biomes info", "Afficher le biome sous votre position et le diagnostic visuel."));
        if (RenrenixPermissions.isAdministrator(source)) {
            feedback(source, commandLine("/biomes plaine [rayon]", "Appliquer minecraft:plains sur toute la hauteur de la zone."));
            feedback(source, commandLine("/biomes set <biome> [rayon]", "Choisir un biome avec les suggestions natives de Minecraft."));
            feedback(source, commandLine("/biomes reparer", "Reconstruire l'affichage des chunks sans modifier le monde."));
            feedback(source, RpText.readable("Rayon par défaut : 64 blocs ; maximum : 128.", class_124.field_1063));
        } else {
            feedback(source, RpText.readable("Les modifications sont réservées aux administrateurs.", class_124.field_1063));
        }
        return 1;
    }

    /**
     * The number returned by BiomeRenderRefresh.sendToDimension is reported as the player count,
     * both in chat and in the audit entry tagged monde together with the dimension id.
     */
    private static int repairRendering(class_2168 source) {
        class_3218 world = source.method_9225();
        int players = BiomeRenderRefresh.sendToDimension(world);
        feedback(source, RpText.success("Rendu des chunks reconstruit pour " + players + " joueur(s) dans cette dimension."));
        feedback(source, RpText.readable(
                "Aucun bloc et aucun biome n'a été modifié par cette réparation.",
                class_124.field_1063));
        StaffAuditLogger.log(
                source.method_9211(),
                "monde",
                source.method_9214(),
                "biomes repair dimension="
                        + world.method_27983().method_29177()
                        + " players="
                        + players);
        return 1;
    }

    /**
     * Guidance only: it explains how to reach the native biome suggestions and shows a clickable
     * example.
     */
    private static int showBiomeChoice(class_2168 source) {
        feedback(source, RpText.header("Choisir le biome à appliquer"));
        feedback(source, RpText.readable("Écrivez /biomes set puis un espace pour afficher la liste native des biomes.", class_124.field_1080));
        feedback(source, commandLine("/biomes set minecraft:plains 64", "Préparer une plaine dans le rayon par défaut."));
        feedback(source, RpText.readable("La commande modifie toute la hauteur, uniquement dans les chunks déjà chargés.", class_124.field_1063));
        return 1;
    }

    /**
     * Reads the biome at the block position derived from the source's exact position. A biome
     * holder without a registry key shows the fallback text instead of an id.
     */
    private static int showInfo(class_2168 source) {
        class_3218 world = source.method_9225();
        class_2338 center = class_2338.method_49638(source.method_9222());
        class_6880<class_1959> biome = world.method_23753(center);
        String biomeId = biome.method_40230()
                .map(key -> key.method_29177().toString())
                .orElse("biome direct/inconnu");

        feedback(source, RpText.header("Biome à votre position"));
        feedback(source, RpText.field("Biome", biomeId));
        feedback(source, RpText.field("Dimension", world.method_27983().method_29177().toString()));
        feedback(source, RpText.field("Centre", center.method_10263() + ", " + center.method_10264() + ", " + center.method_10260()));
        feedback(source, RpText.readable(
                "Testez /biomes info dans une zone grise puis dans une zone verte. Si les deux indiquent minecraft:plains, la différence vient du shader, du pack de ressources ou de l'éclairage, pas du biome.",
                class_124.field_1054));
        return 1;
    }

    /**
     * Looks up the plains entry in the server's registry by its key, then delegates to applyBiome,
     * so plaine and set share the same checks, messages and audit entry.
     */
    private static int applyPlains(class_2168 source, int radius) {
        class_6880.class_6883<class_1959> plains = source.method_9211().method_30611()
                .method_30530(class_7924.field_41236)
                .method_40290(class_1972.field_9451);
        return applyBiome(source, plains, radius);
    }

    private static int applyBiome(class_2168 source, class_6880.class_6883<class_1959> biome, int radius) {
        // Guards against callers passing a radius outside the argument bounds; such a radius
        // returns 0 before BiomeAreaManager is called.
        if (radius < MIN_RADIUS || radius > MAX_RADIUS) {
            error(source, "Rayon invalide : choisissez une valeur entre 0 et 128 blocs.");
            return 0;
        }

        class_3218 world = source.method_9225();
        class_2338 center = class_2338.method_49638(source.method_9222());
        String biomeId = biome.method_40237().method_29177().toString();

        try {
            // BiomeAreaManager.apply either returns the counts or throws one of the two exceptions
            // caught below, and the success lines and the audit entry are produced only when it
            // returns.
            BiomeAreaManager.Result result = BiomeAreaManager.apply(world, center, biome, radius);
            feedback(source, RpText.success("Biome " + biomeId + " appliqué sur toute la hauteur dans un rayon de " + radius + " bloc(s)."));
            // The colour depends on whether any cell changed, so a run that changed nothing looks
            // different from one that did.
            feedback(source, RpText.readable(result.changedCells()
                            + " cellule(s) de biome modifiée(s) dans "
                            + result.changedChunks()
                            + " chunk(s) sur "
                            + result.requiredChunks()
                            + " chunk(s) requis et vérifié(s).",
                    result.changedCells() > 0 ? class_124.field_1060 : class_124.field_1080));
            feedback(source, RpText.readable(
                    "La modification est persistante et restera après le redémarrage du serveur.",
                    class_124.field_1063));

            String dimension = world.method_27983().method_29177().toString();
            // The audit line records the biome, dimension, centre block, radius and the three
            // result counts in key=value form.
            StaffAuditLogger.log(
                    source.method_9211(),
                    "monde",
                    source.method_9214(),
                    "biomes set biome="
                            + biomeId
                            + " dimension="
                            + dimension
                            + " centre="
                            + center.method_10263()
                            + ","
                            + center.method_10264()
                            + ","
                            + center.method_10260()
                            + " rayon="
                            + radius
                            + " chunks="
                            + result.changedChunks()
                            + " required_chunks="
                            + result.requiredChunks()
                            + " cells="
                            + result.changedCells());
            return 1;
        } catch (BiomeAreaManager.AreaTooLargeException exception) {
            error(
                    source,
                    "Zone trop grande : "
                            + exception.cellCount()
                            + " cellules et "
                            + exception.chunkCount()
                            + " chunks seraient nécessaires (maximum "
                            + exception.maxCells()
                            + " cellules et "
                            + exception.maxChunks()
                            + " chunks). Réduisez le rayon.");
            return 0;
        } catch (BiomeAreaManager.UnloadedChunkException exception) {
            error(
                    source,
                    "Aucun biome n'a été modifié : le chunk requis "
                            + exception.chunkX()
                            + ", "
                            + exception.chunkZ()
                            + " n'est pas chargé. Rapprochez-vous de la zone ou augmentez sa distance de simulation, puis réessayez.");
            return 0;
        }
    }

    // Clicking the command pre-fills it in the chat box; hovering shows its description.
    private static class_5250 commandLine(String command, String description) {
        // Only the command text carries the click and hover actions, and the description appended
        // after the dash is plain styled text.
        class_5250 clickable = RpText.readable(command, class_124.field_1065)
                .method_27694(style -> style
                        .method_10958(new class_2558(class_2558.class_2559.field_11745, command))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342, RpText.readable(description, class_124.field_1080))));
        return clickable.method_10852(RpText.readable(" — " + description, class_124.field_1080));
    }

    /**
     * Every chat line in this class except errors goes through this wrapper, which hands the built
     * message to method_9226 as a supplier.
     */
    private static void feedback(class_2168 source, class_2561 message) {
        source.method_9226(() -> message, false);
    }

    /**
     * Errors are sent through method_9213 with RpText.error styling instead of the feedback path.
     */
    private static void error(class_2168 source, String message) {
        source.method_9213(RpText.error(message));
    }
}
