/*
 * Registers the staff-only fixlight command, whose set, remove and list subcommands and per-id
 * rayon and distance subcommands each delegate to FixedLightManager. Handlers treat a null or
 * false result from the manager as failure, send an error and return 0; on success they return 1,
 * except list, which returns the number of lights. Id suggestions are read from the manager's
 * current list each time they are requested, so new or removed lights show up without registering
 * again.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import fr.renrenix.rp.data.FixedLightManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2262;
import net.minecraft.class_2338;

/**
 * Administration des phares permanents.
 */
public final class FixedLightCommands {
    private FixedLightCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("fixlight")
            .requires(RenrenixPermissions::isStaff)
            .then(class_2170.method_9247("set")
                .then(class_2170.method_9244("id", StringArgumentType.word())
                    .then(class_2170.method_9244("position", class_2262.method_9698())
                        .executes(ctx -> set(
                            ctx.getSource(),
                            StringArgumentType.getString(ctx, "id"),
                            class_2262.method_48299(ctx, "position"))))))
            .then(class_2170.method_9247("remove")
                .then(class_2170.method_9244("id", StringArgumentType.word())
                    .suggests((context, builder) -> class_2172.method_9265(
                        FixedLightManager.list(context.getSource().method_9211()).stream().map(light -> light.id).toList(), builder))
                    .executes(ctx -> remove(ctx.getSource(), StringArgumentType.getString(ctx, "id")))))
            .then(class_2170.method_9247("list").executes(ctx -> list(ctx.getSource())))
            .then(class_2170.method_9244("id", StringArgumentType.word())
                .suggests((context, builder) -> class_2172.method_9265(
                    FixedLightManager.list(context.getSource().method_9211()).stream().map(light -> light.id).toList(), builder))
                .then(class_2170.method_9247("rayon")
                    .then(class_2170.method_9244("blocs", FloatArgumentType.floatArg(0.5F, 32.0F))
                        .executes(ctx -> radius(ctx.getSource(), StringArgumentType.getString(ctx, "id"),
                            FloatArgumentType.getFloat(ctx, "blocs")))))
                .then(class_2170.method_9247("distance")
                    .then(class_2170.method_9244("blocs", IntegerArgumentType.integer(16, 2048))
                        .executes(ctx -> visibilityDistance(ctx.getSource(),
                            StringArgumentType.getString(ctx, "id"),
                            IntegerArgumentType.getInteger(ctx, "blocs")))))));
    }

    private static int set(class_2168 source, String id, class_2338 pos) {
        FixedLightManager.FixedLight light = FixedLightManager.set(source.method_9225(), id, pos);
        // A null result is reported as an invalid id; on success the message shows the
        // coordinates, radius and visibility distance the manager stored.
        if (light == null) {
            source.method_9213(RpText.error("ID invalide : utilisez uniquement a-z, 0-9, _ ou - (32 caractères maximum)."));
            return 0;
        }
        source.method_9226(() -> RpText.success("Phare '" + light.id + "' placé en "
            + light.x + " " + light.y + " " + light.z
            + " — rayon " + radiusText(light.radius)
            + " blocs — visibilité " + light.visibilityDistance + " blocs."), false);
        return 1;
    }

    private static int radius(class_2168 source, String id, float radius) {
        FixedLightManager.FixedLight light = FixedLightManager.setRadius(source.method_9211(), id, radius);
        // A null result means no light has this id; the message repeats the id as typed.
        if (light == null) {
            source.method_9213(RpText.error("Phare introuvable : " + id + "."));
            return 0;
        }
        source.method_9226(() -> RpText.success("Rayon du phare '" + light.id + "' : " + radiusText(light.radius) + " blocs."), false);
        return 1;
    }

    private static int visibilityDistance(class_2168 source, String id, int distance) {
        FixedLightManager.FixedLight light = FixedLightManager.setVisibilityDistance(source.method_9211(), id, distance);
        if (light == null) {
            source.method_9213(RpText.error("Phare introuvable : " + id + "."));
            return 0;
        }
        source.method_9226(() -> RpText.success("Distance de visibilité du phare '" + light.id + "' : "
            + light.visibilityDistance + " blocs."), false);
        return 1;
    }

    private static int remove(class_2168 source, String id) {
        // A false result is reported as an unknown id.
        if (!FixedLightManager.remove(source.method_9211(), id)) {
            source.method_9213(RpText.error("Phare introuvable : " + id + "."));
            return 0;
        }
        source.method_9226(() -> RpText.success("Phare '" + id + "' supprimé."), false);
        return 1;
    }

    /**
     * The header with the count is always sent, even for an empty list. With three lights it reads
     * "— 3", followed by one line each, and the command returns 3; with none it returns 0.
     */
    private static int list(class_2168 source) {
        var lights = FixedLightManager.list(source.method_9211());
        source.method_9226(() -> RpText.header("Phares lumineux — " + lights.size()), false);
        if (lights.isEmpty()) {
            source.method_9226(() -> RpText.info("Aucun phare configuré."), false);
            return 0;
        }
        for (var light : lights) {
            source.method_9226(() -> RpText.info(light.id + " — " + light.world
                + " — " + light.x + " " + light.y + " " + light.z
                + " — rayon " + radiusText(light.radius)
                + " — visibilité " + light.visibilityDistance + " blocs"), false);
        }
        return lights.size();
    }

    /**
     * Whole radii print without decimals and others with one decimal in Locale.ROOT, so the
     * separator is a dot on any server locale: 12.0 prints as 12 and 1.5 as 1.5.
     */
    private static String radiusText(float radius) {
        return radius == Math.round(radius) ? Integer.toString(Math.round(radius))
            : String.format(java.util.Locale.ROOT, "%.1f", radius);
    }
}
