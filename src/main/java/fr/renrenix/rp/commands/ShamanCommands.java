/*
 * Builds the "/chaman" command tree for the shaman job, plus an "ether" branch supplied by
 * ShamanEtherCommands. Every handler except help first calls requireShaman, which messages
 * non-shamans and returns null so the caller can return 0. Handlers that act on the spirit focus
 * item find it with findHeldFocus, checking the main hand before the off hand. The actual work is
 * delegated to ShamanSpiritManager, ShamanFocusItem and RenrenixPackets. Handlers return 1 on
 * success and 0 on any refusal, except recallAll, which returns the number of spirits recalled.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.renrenix.rp.data.StaffManager;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.items.ShamanFocusItem;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritManager;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritType;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.utils.RpText;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_3222;

public final class ShamanCommands {

    /**
     * Used only for tab suggestions. Parsing goes through ShamanSpiritType.parseSelectable, so a
     * word outside this list still reaches the handler. The list must match the words named in the
     * error messages on the focus path.
     */
    private static final List<String> FOCUS_TYPES = List.of("soin", "feu", "eau", "terre", "foudre", "ether");

    private ShamanCommands() {
    }

    /**
     * A bare "/chaman" and "/chaman menu" both run openHeart, so the two behave identically.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("chaman")
                .then(ShamanEtherCommands.branch())
                .executes(context -> openHeart(context.getSource()))
                .then(class_2170.method_9247("aide").executes(context -> help(context.getSource())))
                .then(class_2170.method_9247("etat").executes(context -> status(context.getSource())))
                .then(class_2170.method_9247("competences").executes(context -> openSkills(context.getSource())))
                .then(class_2170.method_9247("menu").executes(context -> openHeart(context.getSource())))
                .then(class_2170.method_9247("convergence").executes(context -> convergence(context.getSource())))
                .then(class_2170.method_9247("focus")
                        .then(class_2170.method_9244("type", StringArgumentType.word())
                                .suggests((context, builder) -> class_2172.method_9265(FOCUS_TYPES, builder))
                                .executes(context -> selectFocus(context.getSource(), StringArgumentType.getString(context, "type")))))
                .then(class_2170.method_9247("appeler").executes(context -> summon(context.getSource())))
                .then(class_2170.method_9247("rappeler")
                        .executes(context -> recallOne(context.getSource()))
                        .then(class_2170.method_9247("tous").executes(context -> recallAll(context.getSource()))))
        );
    }

    /**
     * Has no shaman check, so any player can read the guide. method_9207 can throw
     * CommandSyntaxException, which propagates to the dispatcher instead of returning 0.
     */
    private static int help(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        player.method_7353(RpText.info("Guide Chaman :"), false);
        player.method_7353(RpText.info("1. Face à un espace dégagé, maintenez le Cœur une seconde : vos présences élémentaires apparaissent dans le monde. Regardez leur noyau puis relâchez pour appeler l'esprit choisi. Son nom et l'état de son lien apparaissent uniquement quand vous le visez."), false);
        player.method_7353(RpText.info("2. Un clic bref appelle vos esprits liés. Accroupi, un clic bref les rappelle ; maintenir deux secondes unit leur puissance."), false);
        player.method_7353(RpText.info("3. Clic droit sur une menace : désignation. Votre propre défense reste prioritaire."), false);
        player.method_7353(RpText.info("4. Le Lien spirituel alimente appels et capacités. Le coût d'un clic bref est celui de chaque esprit lié manquant additionné. Le lien revient hors combat et sans menace proche ; les esprits se mettent en veille si vous restez inactif."), false);
        player.method_7353(RpText.info("5. Chaque esprit suit sa nature : garder, attaquer, soigner ou protéger. /chaman aide rappelle les gestes ; /chaman competences ouvre vos ordres et passifs."), false);
        player.method_7353(RpText.info("6. /chaman focus <soin|feu|eau|terre|foudre|ether>, /chaman appeler, /chaman rappeler [tous] et /chaman etat restent disponibles. Le focus Éther exige le Premier Lien acquis et activé."), false);
        player.method_7353(RpText.info("7. Une taille fixe pour tous les esprits. La maîtrise augmente puissance, soin et vitalité ; leurs capacités reviennent jusqu'à 20 % plus vite à maîtrise 20. Les nouvelles réactions arrivent aux maîtrises 8 et 16."), false);
        player.method_7353(RpText.info("8. Le Premier Lien est une sixième présence rare : il s'éveille avec la Relique du Premier Lien, jamais par une compétence. Consultez /chaman ether aide et /chaman ether etat."), false);
        // Staff accounts outside RP mode get an extra line. The same condition and wording appear
        // in openHeart and status.
        if (StaffManager.isStaff(player) && !StaffManager.isRpMode(player)) {
            player.method_7353(RpText.info("Votre compte est actuellement en mode staff. Utilisez /admin rp pour jouer votre personnage Chaman et utiliser le Cœur des Esprits."), false);
        }
        return 1;
    }

    /**
     * Checks run in this order: job, then a focus held in either hand, then
     * ShamanSpiritManager.validOwner. Only when all three pass does it show help, and it returns
     * help's result of 1.
     */
    private static int openHeart(class_2168 source) throws CommandSyntaxException {
        class_3222 player = requireShaman(source);
        if (player == null) return 0;
        if (findHeldFocus(player).isEmpty()) {
            player.method_7353(RpText.error("Tenez le Cœur des Esprits pour consulter les gestes de communion."), false);
            return 0;
        }
        if (!ShamanSpiritManager.validOwner(player)) {
            // The staff text is chosen only for staff not in RP mode; every other validOwner
            // failure gets the generic living-character message.
            String refusal = StaffManager.isStaff(player) && !StaffManager.isRpMode(player)
                    ? "Votre compte est actuellement en mode staff. Utilisez /admin rp pour jouer votre personnage Chaman et utiliser le Cœur des Esprits."
                    : "Le Cœur nécessite un personnage vivant et en état de jouer.";
            player.method_7353(RpText.error(refusal), false);
            return 0;
        }
        return help(source);
    }

    private static int convergence(class_2168 source) throws CommandSyntaxException {
        class_3222 player = requireShaman(source);
        if (player == null) return 0;
        // The manager's boolean is both the choice of message and the command result, 1 or 0.
        boolean success = ShamanSpiritManager.converge(player);
        player.method_7353(success
                ? RpText.success("Les ancêtres rassemblent vos esprits.")
                : RpText.error("Vos esprits ne peuvent pas encore s'unir. Laissez le lien se rétablir et poursuivez votre maîtrise."), false);
        return success ? 1 : 0;
    }

    private static int openSkills(class_2168 source) throws CommandSyntaxException {
        class_3222 player = requireShaman(source);
        if (player == null) return 0;
        // Once the player is a shaman this always returns 1. The hint line is sent after the
        // packet that opens the tree.
        RenrenixPackets.openSkillTree(player);
        player.method_7353(RpText.info("Dans l'arbre : GUIDE CHAMAN explique le parcours complet."), false);
        return 1;
    }

    /**
     * Checks run in this order: parse, authorization, held focus. An unknown word is therefore
     * reported even when no focus is held. For example, "ether" for a player whose authorizedType
     * check fails stops at the Premier Lien error before the hands are inspected.
     */
    private static int selectFocus(class_2168 source, String rawType) throws CommandSyntaxException {
        class_3222 player = requireShaman(source);
        if (player == null) return 0;
        java.util.Optional<ShamanSpiritType> parsed = ShamanSpiritType.parseSelectable(rawType);
        if (parsed.isEmpty()) {
            player.method_7353(RpText.error("Type inconnu. Utilisez : soin, feu, eau, terre, foudre ou ether."), false);
            return 0;
        }
        if (!ShamanSpiritManager.authorizedType(player, parsed.get())) {
            player.method_7353(RpText.error("L'Éther nécessite le Premier Lien acquis et activé. /chaman ether etat"), false);
            return 0;
        }
        java.util.Optional<class_1799> focus = findHeldFocus(player);
        if (focus.isEmpty()) {
            player.method_7353(RpText.error("Tenez le Cœur des Esprits en main principale ou secondaire."), false);
            return 0;
        }
        // The selected type is written onto the stack returned by findHeldFocus. When both hands
        // hold a focus, only the main-hand one changes.
        ShamanFocusItem.setSelectedType(focus.get(), parsed.get());
        player.method_7353(RpText.success("Cœur accordé à : " + parsed.get().displayName() + ". Utilisez /chaman appeler, ou entrez en communion avec la relique."), false);
        return 1;
    }

    private static int summon(class_2168 source) throws CommandSyntaxException {
        class_3222 player = requireShaman(source);
        if (player == null) return 0;
        java.util.Optional<class_1799> focus = findHeldFocus(player);
        if (focus.isEmpty()) {
            player.method_7353(RpText.error("Tenez le Cœur des Esprits pour appeler l'esprit sélectionné."), false);
            return 0;
        }
        // The type comes from what is stored on the held focus, not from an argument. The
        // manager's result supplies both the message text and whether it is styled as success or
        // error.
        ShamanSpiritManager.SummonResult result = ShamanSpiritManager.summon(player, ShamanFocusItem.selectedType(focus.get()));
        player.method_7353(result.success() ? RpText.success(result.message()) : RpText.error(result.message()), false);
        return result.success() ? 1 : 0;
    }

    private static int recallOne(class_2168 source) throws CommandSyntaxException {
        class_3222 player = requireShaman(source);
        if (player == null) return 0;
        // Only the spirit chosen by recallOldest is affected. A false return is reported as having
        // no active spirit.
        if (!ShamanSpiritManager.recallOldest(player)) {
            player.method_7353(RpText.error("Aucun esprit actif à rappeler."), false);
            return 0;
        }
        player.method_7353(RpText.success("L'esprit actif le plus ancien regagne le Cœur."), false);
        return 1;
    }

    private static int recallAll(class_2168 source) throws CommandSyntaxException {
        class_3222 player = requireShaman(source);
        if (player == null) return 0;
        // The count is read before the recall, so the message and return value show how many were
        // active when the command ran. Zero stops early with a message. A false from
        // recallAllAnimated returns 0 without any message.
        int recalled = ShamanSpiritManager.activeCount(player);
        if (recalled == 0) {
            player.method_7353(RpText.error("Aucun esprit actif à rappeler."), false);
            return 0;
        }
        if (!ShamanSpiritManager.recallAllAnimated(player)) {
            return 0;
        }
        player.method_7353(RpText.success(recalled + " esprit(s) regagnent le Cœur."), false);
        return recalled;
    }


    private static int status(class_2168 source) throws CommandSyntaxException {
        class_3222 player = requireShaman(source);
        if (player == null) return 0;
        // A single guideSnapshot supplies every figure in the three status lines, so they all come
        // from the same read.
        var guide = ShamanSpiritManager.guideSnapshot(player);
        if (StaffManager.isStaff(player) && !StaffManager.isRpMode(player)) {
            player.method_7353(RpText.info("Votre compte est actuellement en mode staff. Utilisez /admin rp pour jouer votre personnage Chaman et utiliser le Cœur des Esprits."), false);
        }
        player.method_7353(RpText.info("État Chaman : focus " + guide.selectedFocus()
                + " · esprits " + guide.activeCount() + "/" + guide.activeLimit()
                + " · lien " + guide.resource() + "/" + guide.resourceMaximum()
                + " (coût " + guide.summonCost() + ")."), false);
        // Both timers go through remaining, so an expired or zero timer shows "prêt" instead of a
        // number.
        player.method_7353(RpText.info("Présence spirituelle de taille fixe · changement "
                + remaining(guide.switchRemainingSeconds()) + " · lien brisé "
                + remaining(guide.deathRemainingSeconds()) + "."), false);
        player.method_7353(RpText.info("Limites : 2 esprits à maîtrise " + guide.secondSpiritMastery()
                + ", 3 à maîtrise " + guide.thirdSpiritMastery()
                + ". La maîtrise améliore la puissance, la vitalité, les soins et les récupérations."), false);
        return 1;
    }

    /**
     * Returns null instead of throwing for non-shamans after sending the refusal itself. Callers
     * must test for null and return 0 without sending a second message.
     */
    private static class_3222 requireShaman(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        if (!ShamanSpiritManager.isShaman(player)) {
            player.method_7353(RpText.error("Cette commande est réservée au métier Chaman."), false);
            return null;
        }
        return player;
    }

    /**
     * Only the main and off hands are checked, main first. A focus anywhere else in the inventory
     * is not found.
     */
    private static java.util.Optional<class_1799> findHeldFocus(class_3222 player) {
        if (player.method_6047().method_31574(ModItems.SHAMAN_FOCUS)) return java.util.Optional.of(player.method_6047());
        if (player.method_6079().method_31574(ModItems.SHAMAN_FOCUS)) return java.util.Optional.of(player.method_6079());
        return java.util.Optional.empty();
    }

    /**
     * Any value of zero or less reads as "prêt". For example, 12 becomes "12 s", while 0 or -3
     * both become "prêt".
     */
    private static String remaining(long seconds) {
        return seconds <= 0 ? "prêt" : seconds + " s";
    }
}
