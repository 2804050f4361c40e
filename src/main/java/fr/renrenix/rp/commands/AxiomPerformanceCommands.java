/*
 * Registers a staff-only /axiomperf analyser command that reports on entities around the command
 * source without changing them. analyse builds a cube reaching radius blocks each way from the
 * source position and gathers the class_8113 entities inside it. Each one becomes a
 * DisplayEntityPerformancePolicy.Snapshot, read through the DisplayEntityAccessor mixin, and the
 * policy summarises the snapshots. Three other entity classes are counted in the same cube,
 * collectReviewDetails picks out the displays the policy flags, and sendAnalysis prints everything
 * as chat lines. The command result is the number of displays found.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import fr.renrenix.rp.mixin.DisplayEntityAccessor;
import fr.renrenix.rp.performance.DisplayEntityPerformancePolicy;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1297;
import net.minecraft.class_1531;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_6335;
import net.minecraft.class_8113;
import net.minecraft.class_8150;

public final class AxiomPerformanceCommands {
    /**
     * Caps how many flagged displays get a detailed line while the total still counts all of them,
     * so output length stays bounded in crowded areas.
     */
    private static final int MAX_REVIEW_DETAILS = 10;

    private AxiomPerformanceCommands() {
    }

    /**
     * The root literal is gated by RenrenixPermissions.isStaff. Bare analyser uses radius 64, and
     * the rayon argument accepts 1 to 256, so the cube is between 2 and 512 blocks wide.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("axiomperf")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9247("analyser")
                        .executes(context -> analyse(context.getSource(), 64))
                        .then(class_2170.method_9244("rayon", IntegerArgumentType.integer(1, 256))
                                .executes(context -> analyse(context.getSource(), IntegerArgumentType.getInteger(context, "rayon"))))));
    }

    /**
     * Returns summary.total() as the command's numeric result, so 12 displays found yields 12 and
     * an empty area yields 0.
     */
    private static int analyse(class_2168 source, int radius) {
        class_238 scanBox = scanBox(source.method_9222(), radius);
        List<class_8113> displays = loadedDisplaysInBox(source, scanBox);
        DisplayEntityPerformancePolicy.Summary summary = DisplayEntityPerformancePolicy.summarize(displays.stream()
                .map(AxiomPerformanceCommands::snapshot)
                .toList());
        int armorStands = countLoadedInBox(source, class_1531.class, scanBox);
        int markers = countLoadedInBox(source, class_6335.class, scanBox);
        int interactions = countLoadedInBox(source, class_8150.class, scanBox);
        ReviewDetails reviewDetails = collectReviewDetails(displays);

        sendAnalysis(source, radius, summary, armorStands, markers, interactions, reviewDetails);
        return summary.total();
    }

    /**
     * The box is centred on the given position and extends radius along each axis; with centre
     * (10, 64, -5) and radius 64 it spans x -54..74, y 0..128 and z -69..59.
     */
    private static class_238 scanBox(class_243 center, int radius) {
        return new class_238(
                center.field_1352 - radius, center.field_1351 - radius, center.field_1350 - radius,
                center.field_1352 + radius, center.field_1351 + radius, center.field_1350 + radius);
    }

    /**
     * Lists class_8113 entities in the box for which method_31481 is false. The same list feeds
     * both the summary and the review details, so both see exactly the same entities.
     */
    private static List<class_8113> loadedDisplaysInBox(class_2168 source, class_238 scanBox) {
        return source.method_9225().method_8390(
                class_8113.class,
                scanBox,
                display -> !display.method_31481());
    }

    /**
     * Uses the same query and method_31481 filter as loadedDisplaysInBox but for any entity class,
     * and keeps only the list size.
     */
    private static <T extends class_1297> int countLoadedInBox(class_2168 source, Class<T> entityClass, class_238 scanBox) {
        return source.method_9225().method_8390(
                entityClass,
                scanBox,
                entity -> !entity.method_31481()).size();
    }

    /**
     * The cast requires every class_8113 to implement DisplayEntityAccessor, otherwise it throws
     * ClassCastException. The kind from kind() is paired with the five size, range and shadow
     * values read through it.
     */
    private static DisplayEntityPerformancePolicy.Snapshot snapshot(class_8113 display) {
        DisplayEntityAccessor values = (DisplayEntityAccessor) display;
        return new DisplayEntityPerformancePolicy.Snapshot(
                kind(display),
                values.renrenixRp$getDisplayWidth(),
                values.renrenixRp$getDisplayHeight(),
                values.renrenixRp$getViewRange(),
                values.renrenixRp$getShadowRadius(),
                values.renrenixRp$getShadowStrength());
    }

    /**
     * Checks the three nested subclasses in turn; any other subclass falls back to OTHER, which
     * the summary reports as autre.
     */
    private static DisplayEntityPerformancePolicy.Kind kind(class_8113 display) {
        if (display instanceof class_8113.class_8115) {
            return DisplayEntityPerformancePolicy.Kind.BLOCK;
        }
        if (display instanceof class_8113.class_8122) {
            return DisplayEntityPerformancePolicy.Kind.ITEM;
        }
        if (display instanceof class_8113.class_8123) {
            return DisplayEntityPerformancePolicy.Kind.TEXT;
        }
        return DisplayEntityPerformancePolicy.Kind.OTHER;
    }

    /**
     * Snapshots each display again rather than reusing those built in analyse, then asks
     * needsReview whether it is flagged. With 25 flagged displays the result holds total 25 and 10
     * findings, and List.copyOf makes the returned findings unmodifiable.
     */
    private static ReviewDetails collectReviewDetails(List<class_8113> displays) {
        int total = 0;
        List<DisplayFinding> findings = new ArrayList<>();
        for (class_8113 display : displays) {
            DisplayEntityPerformancePolicy.Snapshot values = snapshot(display);
            if (!DisplayEntityPerformancePolicy.needsReview(values)) {
                continue;
            }
            total++;
            // Every flagged display is counted, but only the first few are detailed.
            if (findings.size() < MAX_REVIEW_DETAILS) {
                // The position is stored as text of the raw coordinates separated by spaces, and
                // the uuid field takes the string from method_5845.
                class_243 position = display.method_19538();
                findings.add(new DisplayFinding(
                        kind(display).name().toLowerCase(Locale.ROOT),
                        position.field_1352 + " " + position.field_1351 + " " + position.field_1350,
                        display.method_5845(),
                        values.width(),
                        values.height(),
                        values.viewRange(),
                        values.shadowRadius(),
                        values.shadowStrength()));
            }
        }
        return new ReviewDetails(total, List.copyOf(findings));
    }

    private static void sendAnalysis(
            class_2168 source,
            int radius,
            DisplayEntityPerformancePolicy.Summary summary,
            int armorStands,
            int markers,
            int interactions,
            ReviewDetails reviewDetails) {
        // Each line goes through method_9226 with a supplier and false, in a fixed order: header,
        // kind counts, other entity counts, culling and view-range figures, shadows, then review
        // details and advice.
        source.method_9226(() -> RpText.header(
                "Axiom perf - rayon " + radius + " - " + summary.total() + " DisplayEntity chargee(s)"), false);
        source.method_9226(() -> RpText.info(
                "Types : block=" + summary.blocks()
                        + ", item=" + summary.items()
                        + ", text=" + summary.texts()
                        + ", autre=" + summary.other() + "."), false);
        source.method_9226(() -> RpText.info(
                "Entites techniques : armor_stand=" + armorStands
                        + ", marker=" + markers
                        + ", interaction=" + interactions + "."), false);
        source.method_9226(() -> RpText.info(
                "Culling nul/invalide : " + summary.cullingReview()
                        + " ; view_range a verifier : " + summary.viewRangeReview()
                        + " ; maximum fini=" + format(summary.maximumFiniteViewRange()) + "."), false);
        source.method_9226(() -> RpText.info(
                "Ombres actives : " + summary.shadowed() + "."), false);

        // No flagged display gives a single reassurance line; otherwise a warning states the total
        // and how many detail lines follow.
        if (reviewDetails.total() == 0) {
            source.method_9226(() -> RpText.info("Aucun DisplayEntity a revoir dans cette zone."), false);
        } else {
            source.method_9226(() -> RpText.warning(
                    "DisplayEntity a revoir : " + reviewDetails.total()
                            + " (" + reviewDetails.findings().size() + " detail(s), maximum " + MAX_REVIEW_DETAILS + ")."), false);
            for (DisplayFinding finding : reviewDetails.findings()) {
                source.method_9226(() -> RpText.warning(
                        "- " + finding.type() + " @ " + finding.position()
                                + " #" + finding.uuid()
                                + " width=" + format(finding.width())
                                + " height=" + format(finding.height())
                                + " view_range=" + format(finding.viewRange())
                                + " shadow_radius=" + format(finding.shadowRadius())
                                + " shadow_strength=" + format(finding.shadowStrength())), false);
            }
            // This note appears only when the MAX_REVIEW_DETAILS cap hid some findings, for
            // example 25 flagged with 10 shown.
            if (reviewDetails.total() > reviewDetails.findings().size()) {
                source.method_9226(() -> RpText.info(
                        "Pour voir les autres details, deplacez-vous ou reduisez le rayon."), false);
            }
        }

        // The closing advice and the note that nothing was modified are sent whatever the results
        // were.
        source.method_9226(() -> RpText.warning(
                "Conseil Axiom : renseignez width/height d'apres les limites reelles du transform,"), false);
        source.method_9226(() -> RpText.warning(
                "reduisez view_range a la distance utile et desactivez les ombres inutiles."), false);
        source.method_9226(() -> RpText.info(
                "Analyse seule : aucune entite ni donnee NBT n'a ete modifiee."), false);
    }

    // Whole values are printed without decimals, others with two.
    private static String format(float value) {
        // Compares the float with its rounded int, so 3.0 prints 3 and 2.5 prints 2.50. NaN and
        // infinite values fail the comparison and go to String.format, and Locale.ROOT keeps a dot
        // as the decimal separator.
        return value == Math.round(value)
                ? Integer.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * One detailed line per flagged display, with the kind already lowercased and the position
     * already turned into text.
     */
    private record DisplayFinding(
            String type,
            String position,
            String uuid,
            float width,
            float height,
            float viewRange,
            float shadowRadius,
            float shadowStrength
    ) {
    }

    /**
     * total counts every flagged display, while findings holds at most MAX_REVIEW_DETAILS of them
     * in list order.
     */
    private record ReviewDetails(int total, List<DisplayFinding> findings) {
    }
}
