/*
 * Adds a staff "/mine" command whose French-named children redirect to existing nodes under
 * "/renrenix ressources", plus "/aide mine" help pages. register looks up the mines, ores and
 * nodes nodes and turns each target into an alias that redirects to it and, when the target is
 * executable, also runs its command. A bare "/mine" and "/mine aide" show the overview page. steps
 * maps a topic to description and command pairs, and help prints each pair as an info line
 * followed by a clickable command line.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.tree.CommandNode;

import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;

/**
 * Staff aliases for the existing mine commands, plus step-by-step help on configuring a mine.
 */
public final class MineHelpCommands {
    private MineHelpCommands() {}

    /**
     * Must run after "renrenix ressources" and its children are registered. getChild returns null
     * for an absent node, and the lookups below would then fail.
     */
    static void register(CommandDispatcher<class_2168> dispatcher) {
        // A missing leaf such as the "list" child of mines is not caught at lookup; its null
        // target fails later, at the getCommand call in the alias loop.
        CommandNode<class_2168> resource = (dispatcher.getRoot().getChild("renrenix"))
            .getChild("ressources");
        CommandNode<class_2168> mines = resource.getChild("mines");
        CommandNode<class_2168> ores = resource.getChild("ores");
        CommandNode<class_2168> nodes = resource.getChild("nodes");
        var root = class_2170.method_9247("mine").requires(RenrenixPermissions::isStaff)
            .executes(context -> help(context.getSource(), "parcours"))
            .then(class_2170.method_9247("aide").executes(context -> help(context.getSource(), "parcours")));

        for (Alias alias : List.of(
            new Alias("liste", mines.getChild("list")),
            new Alias("delai", mines.getChild("timer")),
            new Alias("outil", mines.getChild("tool")),
            new Alias("supprimer", mines.getChild("delete")),
            new Alias("minerai", ores),
            new Alias("gisement", nodes),
            new Alias("scanner", nodes.getChild("scan")))) {
            // redirect sends parsing on to the target's children, so "/mine minerai ..." accepts
            // whatever the ores node accepts.
            LiteralArgumentBuilder<class_2168> command = class_2170.method_9247(alias.name())
                .requires(RenrenixPermissions::isStaff)
                .redirect(alias.target());
            // A redirect alone gives the alias nothing to run when it is typed without arguments.
            // Copying the target's command makes the bare alias behave like the target, and
            // targets without a command stay argument-only.
            if (alias.target().getCommand() != null) command.executes(alias.target().getCommand());
            root.then(command);
        }
        dispatcher.register(root);

        // A separate "mine" literal is built for the "/aide" root so that the help pages stay
        // apart from the alias tree registered above.
        LiteralArgumentBuilder<class_2168> aideMine =
            class_2170.method_9247("mine").requires(RenrenixPermissions::isStaff)
                .executes(context -> help(context.getSource(), "parcours"));
        for (String topic : List.of("creation", "zones", "minerais", "respawn",
            "permissions", "suppression", "journal")) {
            // topic is captured per iteration, so each literal passes its own name to help.
            aideMine.then(class_2170.method_9247(topic).executes(context -> help(context.getSource(), topic)));
        }
        dispatcher.register(class_2170.method_9247("aide").then(aideMine));
    }

    private record Alias(String name, CommandNode<class_2168> target) {}

    /**
     * "creation" and "zones" share one page. Any unlisted topic, including "parcours", falls to
     * the default overview, whose commands point to the other pages.
     */
    static List<Step> steps(String topic) {
        return switch (topic) {
            case "creation", "zones" -> List.of(
                new Step("Délimitez un volume entièrement en STONE ; indiquez six coordonnées et un délai en secondes.",
                    "/mine creer \"Mine du village\" ~ ~-5 ~ ~10 ~-1 ~10 300"),
                new Step("Notez son numéro ; il sert aux réglages suivants.", "/mine liste"));
            case "minerais" -> List.of(
                new Step("Réservez 5 % du volume au fer ; les autres blocs restent de la pierre.",
                    "/mine taux 1 minecraft:iron_ore 5"),
                new Step("Ajoutez 10 % de charbon. Le total doit laisser au moins une case de pierre libre.",
                    "/mine taux 1 minecraft:coal_ore 10"),
                new Step("Vérifiez le volume avant de générer les minerais.", "/mine apercu 1"),
                new Step("Remplissez la mine selon les pourcentages définis.", "/mine remplir 1"));
            case "respawn" -> List.of(
                new Step("Le minerai récolté devient de la pierre ; après le délai, une autre case libre reçoit le minerai.",
                    "/mine etat 1"),
                new Step("Déclenchez la régénération en attente, en conservant quotas et protections.",
                    "/mine regenerer 1"));
            case "permissions" -> List.of(
                new Step("En survie, seule une pioche adaptée peut récolter les minerais ; les autres blocs de la mine sont protégés.",
                    "/mine etat 1"),
                new Step("Suspendez la zone sans supprimer ses données.", "/mine activer 1 false"));
            case "suppression" -> List.of(
                new Step("Vérifiez la zone puis supprimez-la avec son identifiant. L’opération refuse les états incompatibles au lieu d’effacer un journal en cours.",
                    "/mine supprimer 1"));
            case "journal" -> List.of(
                new Step("mine-claims.json est le journal anti-duplication, pas une configuration. Ne le videz pas. L’état vous indique une éventuelle anomalie ; rechargez seulement après restauration d’une sauvegarde vérifiée.",
                    "/renrenix ressources"));
            default -> List.of(
                new Step("1. Définir le volume de pierre et son délai.", "/aide mine creation"),
                new Step("2. Choisir les pourcentages et remplir la mine.", "/aide mine minerais"),
                new Step("3. Vérifier la régénération.", "/aide mine respawn"),
                new Step("4. Vérifier droits et outils.", "/aide mine permissions"),
                new Step("5. Suspendre ou supprimer proprement.", "/aide mine suppression"),
                new Step("Comprendre le journal de protection.", "/aide mine journal"));
        };
    }

    private static int help(class_2168 source, String topic) {
        if (!RenrenixPermissions.isStaff(source)) return 0;
        // The header shows the raw topic string, so a bare "/mine" is headed "parcours".
        source.method_9226(() -> RpText.header("Configurer une mine — " + topic), false);
        for (Step step : steps(topic)) {
            source.method_9226(() -> RpText.info(step.description()), false);
            // The command text is displayed and also carried by the click event, with a hover hint
            // saying that the command is only prepared and should be checked before it is sent.
            source.method_9226(() -> class_2561.method_43470(step.command()).method_27692(class_124.field_1065)
                .method_27694(style -> style.method_10958(
                    new class_2558(class_2558.class_2559.field_11745, step.command()))
                    .method_10949(new class_2568(class_2568.class_5247.field_24342,
                        class_2561.method_43470("Préparer la commande ; vérifiez les valeurs avant de l’envoyer.")))), false);
        }
        return 1;
    }

    /**
     * command is both the displayed text and the click payload, so an example written here is
     * exactly what the player receives.
     */
    record Step(String description, String command) {}
}
