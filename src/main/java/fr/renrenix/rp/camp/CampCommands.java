/*
 * Registers the staff-only /camp command tree with Brigadier. It covers selection helpers,
 * template capture, zone definition, kit handouts, camera shots, previews, forced spawning,
 * removal and a help text. Most executing nodes read their arguments, call a CampManager method,
 * and pass the returned string to feedback. The selection nodes call DungeonSelectionManager
 * directly and return 1 without feedback.
 */
package fr.renrenix.rp.camp;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.data.DungeonSelectionManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2262;
import net.minecraft.class_3222;

public final class CampCommands {
    private CampCommands() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The requires check on the root guards every subcommand, and /camp on its own shows
        // CampManager.status. Nodes that call method_9207 need a player as the source and fail
        // with a command error from the console, while nodes that only call method_9211 do not.
        // pos1 and pos2 store the block position the player is standing at.
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("camp").requires(RenrenixPermissions::isStaff)
                .executes(c -> feedback(c, CampManager.status(c.getSource().method_9211())))
                .then(class_2170.method_9247("aide").executes(CampCommands::help))
                .then(class_2170.method_9247("outil").executes(c -> { class_3222 p = c.getSource().method_9207(); CommandSupport.giveOrDrop(p, DungeonSelectionManager.createTool()); return 1; }))
                .then(class_2170.method_9247("pos1").executes(c -> { class_3222 p = c.getSource().method_9207(); DungeonSelectionManager.setFirst(p, p.method_24515()); return 1; }))
                .then(class_2170.method_9247("pos2").executes(c -> { class_3222 p = c.getSource().method_9207(); DungeonSelectionManager.setSecond(p, p.method_24515()); return 1; }))
                .then(class_2170.method_9247("enregistrer").then(class_2170.method_9244("numero", IntegerArgumentType.integer(1, 9999))
                        .executes(c -> feedback(c, CampManager.capture(c.getSource().method_9207(), IntegerArgumentType.getInteger(c, "numero"))))))
                .then(class_2170.method_9247("zone").then(class_2170.method_9244("zone", IntegerArgumentType.integer(1, 9999))
                        .then(class_2170.method_9244("numero", IntegerArgumentType.integer(1, 9999))
                        .then(class_2170.method_9244("ancre", class_2262.method_9698())
                        .executes(c -> feedback(c, CampManager.zone(c.getSource().method_9207(), id(c), IntegerArgumentType.getInteger(c, "numero"), class_2262.method_48299(c, "ancre"))))))))
                .then(class_2170.method_9247("donner").then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .then(class_2170.method_9244("numero", IntegerArgumentType.integer(1, 9999)).executes(c -> {
                                // An empty stack from kit means the template is unknown or the
                                // journal is unavailable, and nothing is handed out in that case.
                                class_1799 book = CampManager.kit(c.getSource().method_9211(), IntegerArgumentType.getInteger(c, "numero"));
                                if (book.method_7960()) return feedback(c, "Modèle inconnu ou journal indisponible.");
                                // The recipient is resolved from the joueur selector, so the kit
                                // goes to that player rather than to the sender.
                                CommandSupport.giveOrDrop(class_2186.method_9315(c, "joueur"), book);
                                return feedback(c, "Kit à usage unique remis.");
                        }))))
                .then(class_2170.method_9247("animation").then(class_2170.method_9244("numero", IntegerArgumentType.integer(1, 9999))
                        .then(class_2170.method_9244("plan", IntegerArgumentType.integer(1, CampCameraPath.POINT_COUNT))
                        .executes(c -> feedback(c, CampManager.camera(c.getSource().method_9207(), IntegerArgumentType.getInteger(c, "numero"), IntegerArgumentType.getInteger(c, "plan")))))))
                .then(class_2170.method_9247("animation-origine").then(class_2170.method_9244("numero", IntegerArgumentType.integer(1, 9999))
                        .then(class_2170.method_9244("ancre", class_2262.method_9698())
                        .executes(c -> feedback(c, CampManager.cameraOrigin(c.getSource().method_9207(), IntegerArgumentType.getInteger(c, "numero"), class_2262.method_48299(c, "ancre")))))))
                .then(class_2170.method_9247("apercu-animation").then(class_2170.method_9244("zone", IntegerArgumentType.integer(1, 9999))
                        .executes(c -> feedback(c, CampManager.previewCamera(c.getSource().method_9207(), id(c))))))
                .then(class_2170.method_9247("apparaitre").then(class_2170.method_9244("zone", IntegerArgumentType.integer(1, 9999))
                        .executes(c -> feedback(c, CampManager.force(c.getSource().method_9207(), id(c))))))
                .then(class_2170.method_9247("disparaitre").then(class_2170.method_9244("zone", IntegerArgumentType.integer(1, 9999))
                        .executes(c -> feedback(c, CampManager.remove(c.getSource().method_9211(), id(c))))))
                .then(class_2170.method_9247("retirer-zone").then(class_2170.method_9244("zone", IntegerArgumentType.integer(1, 9999))
                        .executes(c -> feedback(c, CampManager.deleteZone(c.getSource().method_9211(), id(c))))))
                .then(class_2170.method_9247("retirer-modele").then(class_2170.method_9244("numero", IntegerArgumentType.integer(1, 9999))
                        .executes(c -> feedback(c, CampManager.deleteTemplate(c.getSource().method_9211(), IntegerArgumentType.getInteger(c, "numero"))))))
                .then(class_2170.method_9247("apercu").then(class_2170.method_9244("zone", IntegerArgumentType.integer(1, 9999))
                        .executes(c -> feedback(c, CampManager.preview(c.getSource().method_9207(), id(c), false)))
                        .then(class_2170.method_9247("disparition").executes(c -> feedback(c, CampManager.preview(c.getSource().method_9207(), id(c), true))))));
        // Brigadier bounds the numeric arguments before any handler runs. Template and zone ids
        // must be 1 to 9999 and plan must be 1 to CampCameraPath.POINT_COUNT, so out-of-range
        // input never reaches CampManager.
        dispatcher.register(root);
    }

    private static int help(CommandContext<class_2168> context) {
        // The lines are joined with newlines into a single message. The limits and durations they
        // quote are plain text and are not enforced here.
        String[] lines = {
                "Campements — créer un modèle, puis une zone de déploiement",
                "1. Construisez votre camp. Placez-vous à chacun de ses deux coins opposés : /camp pos1 puis /camp pos2. /camp outil permet aussi de sélectionner.",
                "2. /camp enregistrer 1 — copie la structure dans le modèle 1. L’air, les inventaires et le butin ne sont pas copiés.",
                "3. Sélectionnez une zone d’accueil avec /camp pos1 et /camp pos2. Elle doit contenir tout le futur camp.",
                "4. /camp zone 1 1 X Y Z — crée la zone 1 pour le modèle 1. X Y Z est le coin minimal du camp à déployer, pas son centre.",
                "5. /camp apercu 1 — aperçu personnel pendant 10 secondes, sans modifier le terrain.",
                "6. /camp donner Joueur 1 — remet un kit à usage unique. Le joueur l’utilise à l’intérieur de la zone prévue.",
                "/camp animation 1 1, puis /camp animation 1 2 et /camp animation 1 3 — placez-vous autour du modèle et regardez la scène souhaitée avant chaque commande. Position des yeux et regard sont enregistrés.",
                "Les trois plans suivent automatiquement le camp dans chaque zone, par rapport à son coin minimal. Aucun fichier image n’est requis.",
                "/camp apercu-animation 1 — joue les trois plans à la zone 1 pendant 10 secondes, sans construire ni déplacer votre personnage.",
                "/camp animation-origine 1 X Y Z — pour un ancien modèle sans origine, indiquez le coin minimal autour duquel vous enregistrez les plans. Réinitialise les trois plans.",
                "/camp apparaitre 1 — lance la construction dans la zone 1 sans kit ; le terrain doit rester libre.",
                "/camp apercu 1 disparition — prévisualise le retrait du camp actif.",
                "/camp disparaitre 1 — retire le camp de la zone 1, après la sortie des joueurs et le vidage des conteneurs et ateliers.",
                "/camp retirer-zone 1 ; /camp retirer-modele 1 — retire une définition inutilisée. /camp affiche les modèles, zones et camps actifs.",
                "Limites : 64 blocs par axe, 32 768 blocs de volume et 8 192 blocs non vides. Retrait automatique après 30 minutes consécutives sans joueur."
        };
        // The false argument keeps the help from being broadcast to other operators; only the
        // sender sees it.
        context.getSource().method_9226(() -> RpText.readable(String.join("\n", lines)), false);
        return 1;
    }

    /**
     * This reads the zone argument for every node that declares one. Calling it from a node
     * without a zone argument makes Brigadier throw.
     */
    private static int id(CommandContext<class_2168> c) { return IntegerArgumentType.getInteger(c, "zone"); }
    /**
     * Any manager message is wrapped with RpText.info, shown only to the sender, and followed by a
     * return of 1. Brigadier therefore counts every such command as a success, even when the text
     * reports a refusal.
     */
    private static int feedback(CommandContext<class_2168> c, String text) { c.getSource().method_9226(() -> RpText.info(text), false); return 1; }
}
