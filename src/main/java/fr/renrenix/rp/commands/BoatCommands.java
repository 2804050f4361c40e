/*
 * Registers the staff-only /bateau command tree, plus a few companion commands, and turns each
 * command into a call on BoatManager, DungeonSelectionManager or NpcManager. Every handler follows
 * the same pattern: read the arguments, call the manager with the source or the player behind it,
 * send either a success/info message or an error, and return the result code. That code is 0 on
 * failure and otherwise 1, a count or an id. Placing an anchor takes two calls in order:
 * prepareAnchor shows a preview and clickable links, then /confirmationbateau or /annulationbateau
 * settles it. Port arguments are normalised by port(), except in the structure copy and boatman
 * branches, which pass the typed text through.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.data.BoatManager;
import fr.renrenix.rp.data.DungeonSelectionManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

/**
 * Holds only static members; it keeps no state of its own between commands, so all persistence
 * lives in the managers it calls.
 */
public final class BoatCommands {
    /**
     * Suggestion lists only feed tab completion; Brigadier still accepts any word typed, so "C"
     * for a port reaches port() and becomes "A".
     */
    private static final List<String> PORTS = List.of("A", "B");
    /**
     * Direction words suggested for schedule, animation, departure and camera shortcuts; the typed
     * text is turned into a Direction only by BoatManager.Direction.parse.
     */
    private static final List<String> DIRECTIONS = List.of("a_vers_b", "b_vers_a");
    /**
     * Suggested rotations, while the rotation argument itself accepts every integer from 0 to 270,
     * so values such as 45 still reach setRotation.
     */
    private static final List<String> ROTATIONS = List.of("0", "90", "180", "270");
    /**
     * Tick suggestions for schedules; the tick argument accepts any value from 0 to 23999
     * inclusive, not just these.
     */
    private static final List<String> HOURS = List.of("0", "1000", "6000", "7000", "12000", "13000", "18000");

    /**
     * Coin names suggested for the boatman price; they reach NpcManager.setBoat as typed, without
     * checking here.
     */
    private static final List<String> COINS = List.of("argent", "or");
    /**
     * Reset scopes offered after /bateau reset; the bare "/bateau reset confirm" form uses "all"
     * without needing this argument.
     */
    private static final List<String> RESET_SCOPES = List.of("A", "B", "animations", "horaires", "all");

    /**
     * Blocks instantiation, since the class is only a registration point.
     */
    private BoatCommands() {}

    /**
     * Builds the whole tree before registering it, then adds the confirmation commands and five
     * camera shortcuts; call it once per dispatcher, because registering twice would merge the
     * same nodes again.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The staff check sits on the root literal, so every child below it is unreachable to
        // non-staff; bare /bateau and /bateau info both show the summary.
        LiteralArgumentBuilder<class_2168> bateau = class_2170.method_9247("bateau")
                .requires(RenrenixPermissions::isStaff)
                .executes(ctx -> info(ctx.getSource()))
                .then(class_2170.method_9247("info").executes(ctx -> info(ctx.getSource())))
                .then(class_2170.method_9247("wand").executes(ctx -> giveWand(ctx.getSource())))
                .then(class_2170.method_9247("selection")
                        .then(class_2170.method_9247("pos1").executes(ctx -> selectionPoint(ctx.getSource(), 1)))
                        .then(class_2170.method_9247("pos2").executes(ctx -> selectionPoint(ctx.getSource(), 2)))
                        .then(class_2170.method_9247("afficher").executes(ctx -> showSelection(ctx.getSource())))
                        .then(class_2170.method_9247("enregistrer").executes(ctx -> saveSelection(ctx.getSource()))))
                .then(class_2170.method_9247("structure")
                        .then(class_2170.method_9247("copier")
                                .then(class_2170.method_9244("source", StringArgumentType.word())
                                        .suggests((ctx, suggestions) -> class_2172.method_9265(PORTS, suggestions))
                                        .then(class_2170.method_9244("destination", StringArgumentType.word())
                                                .suggests((ctx, suggestions) -> class_2172.method_9265(PORTS, suggestions))
                                                .executes(ctx -> copyStructure(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "source"),
                                                        StringArgumentType.getString(ctx, "destination"))))))
                        .then(class_2170.method_9244("port", StringArgumentType.word())
                                .suggests((ctx, suggestions) -> class_2172.method_9265(PORTS, suggestions))
                                .then(class_2170.method_9247("pos1").executes(ctx -> selectionPoint(ctx.getSource(), 1)))
                                .then(class_2170.method_9247("pos2").executes(ctx -> selectionPoint(ctx.getSource(), 2)))
                                .then(class_2170.method_9247("afficher").executes(ctx -> showStructure(ctx.getSource(), port(ctx))))
                                .then(class_2170.method_9247("enregistrer").executes(ctx -> saveSelection(ctx.getSource(), port(ctx))))))
                .then(class_2170.method_9247("eau")
                        .then(class_2170.method_9244("port", StringArgumentType.word())
                                .suggests((ctx, suggestions) -> class_2172.method_9265(PORTS, suggestions))
                                .then(class_2170.method_9247("pos1").executes(ctx -> setWater(ctx.getSource(), port(ctx), 1)))
                                .then(class_2170.method_9247("pos2").executes(ctx -> setWater(ctx.getSource(), port(ctx), 2)))
                                .then(class_2170.method_9247("enregistrer").executes(ctx -> showWater(ctx.getSource(), port(ctx))))
                                .then(class_2170.method_9247("afficher").executes(ctx -> showWater(ctx.getSource(), port(ctx))))
                                .then(class_2170.method_9247("effacer").executes(ctx -> clearWater(ctx.getSource(), port(ctx))))))
                .then(class_2170.method_9247("port")
                        .then(class_2170.method_9244("port", StringArgumentType.word())
                                .suggests((ctx, suggestions) -> class_2172.method_9265(PORTS, suggestions))
                                .then(class_2170.method_9247("ancre").executes(ctx -> setAnchor(ctx.getSource(), port(ctx))))
                                .then(class_2170.method_9247("apercu").executes(ctx -> previewPort(ctx.getSource(), port(ctx))))
                                .then(class_2170.method_9247("rotation")
                                        .then(class_2170.method_9244("degres", IntegerArgumentType.integer(0, 270))
                                                .suggests((ctx, suggestions) -> class_2172.method_9265(ROTATIONS, suggestions))
                                                .executes(ctx -> setRotation(ctx.getSource(), port(ctx),
                                                        IntegerArgumentType.getInteger(ctx, "degres")))))
                                .then(class_2170.method_9247("zone")
                                        .then(class_2170.method_9247("pos1").executes(ctx -> setZone(ctx.getSource(), port(ctx), 1)))
                                        .then(class_2170.method_9247("pos2").executes(ctx -> setZone(ctx.getSource(), port(ctx), 2))))
                                .then(class_2170.method_9247("expulsion").executes(ctx -> setExpulsion(ctx.getSource(), port(ctx))))
                                .then(class_2170.method_9247("pnj").executes(ctx -> setNpc(ctx.getSource(), port(ctx))))
                                .then(class_2170.method_9247("arrivee")
                                        .then(class_2170.method_9247("ajouter").executes(ctx -> addArrival(ctx.getSource(), port(ctx))))
                                        .then(class_2170.method_9247("liste").executes(ctx -> listArrivals(ctx.getSource(), port(ctx))))
                                        .then(class_2170.method_9247("supprimer")
                                                .then(class_2170.method_9244("index", IntegerArgumentType.integer(1))
                                                        .executes(ctx -> removeArrival(ctx.getSource(), port(ctx),
                                                                IntegerArgumentType.getInteger(ctx, "index")))))
                                        .then(class_2170.method_9247("effacer").executes(ctx -> clearArrivals(ctx.getSource(), port(ctx)))))))
                .then(class_2170.method_9247("cloche")
                        .then(class_2170.method_9247("rayon")
                                .then(class_2170.method_9244("blocs", IntegerArgumentType.integer(4, 128))
                                        .executes(ctx -> setBellRadius(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "blocs"))))))
                .then(class_2170.method_9247("horaire")
                        .then(class_2170.method_9247("liste").executes(ctx -> listSchedules(ctx.getSource())))
                        .then(class_2170.method_9247("ajouter")
                                .then(class_2170.method_9244("tick", IntegerArgumentType.integer(0, 23999))
                                        .suggests((ctx, suggestions) -> class_2172.method_9265(HOURS, suggestions))
                                        .then(class_2170.method_9244("direction", StringArgumentType.word())
                                                .suggests((ctx, suggestions) -> class_2172.method_9265(DIRECTIONS, suggestions))
                                                .executes(ctx -> addSchedule(ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "tick"), direction(ctx))))))
                        .then(class_2170.method_9247("modifier")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .then(class_2170.method_9244("tick", IntegerArgumentType.integer(0, 23999))
                                                .suggests((ctx, suggestions) -> class_2172.method_9265(HOURS, suggestions))
                                                .then(class_2170.method_9244("direction", StringArgumentType.word())
                                                        .suggests((ctx, suggestions) -> class_2172.method_9265(DIRECTIONS, suggestions))
                                                        .executes(ctx -> modifySchedule(ctx.getSource(),
                                                                IntegerArgumentType.getInteger(ctx, "id"),
                                                                IntegerArgumentType.getInteger(ctx, "tick"), direction(ctx)))))))
                        .then(class_2170.method_9247("supprimer")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .executes(ctx -> deleteSchedule(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id")))))
                        .then(class_2170.method_9247("activer")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .executes(ctx -> enableSchedule(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id"), true))))
                        .then(class_2170.method_9247("desactiver")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .executes(ctx -> enableSchedule(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "id"), false)))))
                .then(class_2170.method_9247("animation")
                        .then(class_2170.method_9244("direction", StringArgumentType.word())
                                .suggests((ctx, suggestions) -> class_2172.method_9265(DIRECTIONS, suggestions))
                                .then(class_2170.method_9244("point", IntegerArgumentType.integer(1, 5))
                                        .executes(ctx -> setCamera(ctx.getSource(), direction(ctx),
                                                IntegerArgumentType.getInteger(ctx, "point"))))))
                .then(class_2170.method_9247("duree")
                        .then(class_2170.method_9244("secondes", IntegerArgumentType.integer(5, 600))
                                .executes(ctx -> setDuration(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "secondes")))))
                .then(class_2170.method_9247("batelier")
                        .then(class_2170.method_9244("pnj", ManagementNumberArgumentType.number())
                                .then(class_2170.method_9244("port", StringArgumentType.word())
                                        .suggests((ctx, suggestions) -> class_2172.method_9265(PORTS, suggestions))
                                        .then(class_2170.method_9244("monnaie", StringArgumentType.word())
                                                .suggests((ctx, suggestions) -> class_2172.method_9265(COINS, suggestions))
                                                .then(class_2170.method_9244("prix", IntegerArgumentType.integer(1, 10000))
                                                        .executes(ctx -> setBoatNpc(ctx.getSource(),
                                                                NpcManager.resolveManagementReference(
                                                                        ctx.getSource().method_9211(),
                                                                        IntegerArgumentType.getInteger(ctx, "pnj")),
                                                                StringArgumentType.getString(ctx, "port"),
                                                                StringArgumentType.getString(ctx, "monnaie"),
                                                                IntegerArgumentType.getInteger(ctx, "prix"))))))))
                .then(class_2170.method_9247("depart")
                        .then(class_2170.method_9247("reset")
                                .then(class_2170.method_9247("confirmer")
                                        .executes(ctx -> resetDeparture(ctx.getSource()))))
                        .then(class_2170.method_9244("direction", StringArgumentType.word())
                                .suggests((ctx, suggestions) -> class_2172.method_9265(DIRECTIONS, suggestions))
                                .executes(ctx -> depart(ctx.getSource(), direction(ctx), false))
                                .then(class_2170.method_9247("force").executes(ctx -> depart(ctx.getSource(), direction(ctx), true)))))
                .then(class_2170.method_9247("reset")
                        .then(class_2170.method_9247("confirm")
                                .executes(ctx -> reset(ctx.getSource(), "all", false))
                                .then(class_2170.method_9247("force")
                                        .executes(ctx -> reset(ctx.getSource(), "all", true))))
                        .then(class_2170.method_9244("portee", StringArgumentType.word())
                                .suggests((ctx, suggestions) -> class_2172.method_9265(RESET_SCOPES, suggestions))
                                .then(class_2170.method_9247("confirm")
                                        .executes(ctx -> reset(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "portee"), false))
                                        .then(class_2170.method_9247("force")
                                                .executes(ctx -> reset(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "portee"), true))))));

        // Registering the root makes every nested branch built above available at once.
        dispatcher.register(bateau);
        // Targets of the [CONFIRMER] link built in setAnchor; they are top-level commands so a
        // click can run them directly, and each repeats the staff check because it sits outside
        // the /bateau root.
        dispatcher.register(class_2170.method_9247("confirmationbateau")
                .requires(RenrenixPermissions::isStaff)
                .executes(ctx -> confirmAnchor(ctx.getSource())));
        // Counterpart to /confirmationbateau, reached from the [ANNULER] link, and it likewise
        // needs its own staff requirement.
        dispatcher.register(class_2170.method_9247("annulationbateau")
                .requires(RenrenixPermissions::isStaff)
                .executes(ctx -> cancelAnchor(ctx.getSource())));
        // Shortcuts /setbateauanimation1 .. /setbateauanimation5, one per camera point
        for (int point = 1; point <= 5; point++) {
            // The lambda below cannot capture the changing loop variable, so each pass copies it;
            // without this copy the code would not compile, and all five commands need their own
            // camera number.
            final int camera = point;
            // For example, point 3 yields /setbateauanimation3 <direction>, which behaves like
            // /bateau animation <direction> 3.
            dispatcher.register(class_2170.method_9247("setbateauanimation" + point)
                    .requires(RenrenixPermissions::isStaff)
                    .then(class_2170.method_9244("direction", StringArgumentType.word())
                            .suggests((ctx, suggestions) -> class_2172.method_9265(DIRECTIONS, suggestions))
                            .executes(ctx -> setCamera(ctx.getSource(), direction(ctx), camera))));
        }
    }

    /**
     * Reuses the dungeon selection tool for boat selections, so the same item and the same
     * per-player selection serve both features.
     */
    private static int giveWand(class_2168 source) throws CommandSyntaxException {
        // Throws CommandSyntaxException when the source is not a player, which Brigadier reports
        // as a command error; console use of player-only branches fails here.
        class_3222 player = source.method_9207();
        // The CommandSupport helper gives the item, or drops it according to its name, so nothing
        // is lost on a full inventory.
        CommandSupport.giveOrDrop(player, DungeonSelectionManager.createTool());
        source.method_9226(() -> RpText.success("Outil de sélection du bateau remis."), false);
        return 1;
    }

    /**
     * Shared by /bateau selection pos1|pos2 and /bateau structure <port> pos1|pos2; the port in
     * the second form is ignored, and the point goes to the player's own selection.
     */
    private static int selectionPoint(class_2168 source, int point) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        // Any point other than 1 sets the second corner; only 1 and 2 are passed from the tree.
        if (point == 1) DungeonSelectionManager.setFirst(player, player.method_24515());
        else DungeonSelectionManager.setSecond(player, player.method_24515());
        return 1;
    }

    /**
     * Reads the player's current selection from DungeonSelectionManager without changing it.
     */
    private static int showSelection(class_2168 source) throws CommandSyntaxException {
        DungeonSelectionManager.Selection selection = DungeonSelectionManager.get(source.method_9207());
        // A null selection means neither corner has been stored yet, and it is shown as text
        // rather than treated as an error.
        String value = selection == null ? "Aucune sélection" : selection.text();
        source.method_9226(() -> RpText.info("Sélection du bateau : " + value + "."), false);
        // Returns 0 with no selection so that the result code reflects whether there was anything
        // to show.
        return selection == null ? 0 : 1;
    }

    /**
     * Saves the selection without a port; BoatManager reports its own messages, and this method
     * only turns the block count into a result code.
     */
    private static int saveSelection(class_2168 source) throws CommandSyntaxException {
        int blocks = BoatManager.saveSelection(source.method_9207());
        // A negative or zero count becomes 0, so for example -1 yields 0 (failure), and 250 saved
        // blocks yields 250.
        return blocks > 0 ? blocks : 0;
    }

    /**
     * Port-specific save from /bateau structure <port> enregistrer; its result is mapped to a code
     * the same way as the portless overload.
     */
    private static int saveSelection(class_2168 source, String port) throws CommandSyntaxException {
        int blocks = BoatManager.saveSelection(source.method_9207(), port);
        return blocks > 0 ? blocks : 0;
    }

    /**
     * Builds the summary text inside the feedback supplier, so BoatManager.structureSummary runs
     * only when the message is actually produced.
     */
    private static int showStructure(class_2168 source, String port) {
        source.method_9226(() -> RpText.info(BoatManager.structureSummary(source.method_9211(), port)), false);
        return 1;
    }

    /**
     * from and to are the raw words typed, not normalised through port(); only the messages
     * upper-case them.
     */
    private static int copyStructure(class_2168 source, String from, String to) {
        // The comparison ignores case, so "a" to "A" is rejected as the same port before any copy
        // is tried.
        if (from.equalsIgnoreCase(to)) {
            source.method_9213(RpText.error("Les deux ports doivent être différents."));
            return 0;
        }
        // A false result is reported as the source port having no saved structure; nothing is
        // written to the destination in that branch.
        if (!BoatManager.copySnapshot(source.method_9211(), from, to)) {
            source.method_9213(RpText.error("La structure du port source n'est pas enregistrée."));
            return 0;
        }
        // Upper-casing only affects the display, so "b" and "a" are shown as Port B and Port A.
        source.method_9226(() -> RpText.success("Structure copiée du Port "
                + from.toUpperCase() + " vers le Port " + to.toUpperCase() + "."), false);
        return 1;
    }

    /**
     * Records the player's position as corner 1 or 2 of the port's water area; the area is only
     * complete once both corners are set.
     */
    private static int setWater(class_2168 source, String port, int point) throws CommandSyntaxException {
        BoatManager.setWaterPoint(source.method_9207(), port, point);
        source.method_9226(() -> RpText.success("Position " + point + " de la zone d'eau du Port " + port + " enregistrée."), false);
        return 1;
    }

    /**
     * Serves both the afficher and enregistrer words under /bateau eau <port>, so the second only
     * shows the current state.
     */
    private static int showWater(class_2168 source, String port) {
        source.method_9226(() -> RpText.info(BoatManager.waterSummary(source.method_9211(), port)), false);
        return 1;
    }

    /**
     * Clears the stored water area of one port and confirms unconditionally, because
     * clearWaterSelection returns nothing to check.
     */
    private static int clearWater(class_2168 source, String port) {
        BoatManager.clearWaterSelection(source.method_9211(), port);
        source.method_9226(() -> RpText.success("Zone d'eau du Port " + port + " effacée."), false);
        return 1;
    }

    /**
     * First step of the two-step anchor flow: it only previews and explains, and the anchor is
     * stored later by confirmAnchor.
     */
    private static int setAnchor(class_2168 source, String port) throws CommandSyntaxException {
        // The ResetResult carries both a success flag and a ready-made message, which is why both
        // branches below just forward message().
        BoatManager.ResetResult preview = BoatManager.prepareAnchor(source.method_9207(), port);
        // On failure no confirmation links are sent, so /confirmationbateau would have nothing
        // prepared to act on.
        if (!preview.success()) {
            source.method_9213(RpText.error(preview.message()));
            return 0;
        }
        // The preview message is sent before the question so the player reads what will be saved
        // before choosing.
        source.method_9226(() -> RpText.info(preview.message()), false);
        // Builds one line with two clickable parts: each carries a click event with the matching
        // companion command and a hover text explaining its effect, separated by two spaces.
        class_5250 confirmation = RpText.info("Êtes-vous sûr de vouloir placer le bateau comme ceci ? ")
                .method_10852(RpText.readable("[CONFIRMER]").method_27692(class_124.field_1060)
                        .method_27694(style -> style.method_10958(new class_2558(
                                        class_2558.class_2559.field_11750, "/confirmationbateau"))
                                .method_10949(new class_2568(
                                        class_2568.class_5247.field_24342,
                                        RpText.readable("Enregistrer cette ancre")))))
                .method_10852(RpText.readable("  "))
                .method_10852(RpText.readable("[ANNULER]").method_27692(class_124.field_1061)
                        .method_27694(style -> style.method_10958(new class_2558(
                                        class_2558.class_2559.field_11750, "/annulationbateau"))
                                .method_10949(new class_2568(
                                        class_2568.class_5247.field_24342,
                                        RpText.readable("Conserver l'ancre précédente")))));
        // The component is built once and the supplier returns that same instance.
        source.method_9226(() -> confirmation, false);
        return 1;
    }

    /**
     * Takes only the player, no port, so it depends on BoatManager having kept what prepareAnchor
     * set up for this player.
     */
    private static int confirmAnchor(class_2168 source) throws CommandSyntaxException {
        BoatManager.ResetResult result = BoatManager.confirmAnchor(source.method_9207());
        if (!result.success()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        source.method_9226(() -> RpText.success(result.message()), false);
        return 1;
    }

    /**
     * Like confirmAnchor it takes no port; BoatManager's result decides whether there was anything
     * to cancel, and a failure is shown as an error.
     */
    private static int cancelAnchor(class_2168 source) throws CommandSyntaxException {
        BoatManager.ResetResult result = BoatManager.cancelAnchor(source.method_9207());
        if (!result.success()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        source.method_9226(() -> RpText.success(result.message()), false);
        return 1;
    }

    /**
     * Asks BoatManager for a preview of the port for the calling player; the result's message is
     * used whether it succeeds or fails.
     */
    private static int previewPort(class_2168 source, String port) throws CommandSyntaxException {
        BoatManager.ResetResult result = BoatManager.previewPort(source.method_9207(), port);
        if (!result.success()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        source.method_9226(() -> RpText.success(result.message()), false);
        return 1;
    }

    /**
     * The argument range lets through values outside the four allowed angles, so validity is
     * decided by BoatManager.setRotation's boolean.
     */
    private static int setRotation(class_2168 source, String port, int rotation) {
        // For example 90 succeeds, while 45 returns false and produces the error listing 0, 90,
        // 180 and 270.
        if (!BoatManager.setRotation(source.method_9211(), port, rotation)) {
            source.method_9213(RpText.error("Rotation invalide. Valeurs : 0, 90, 180 ou 270."));
            return 0;
        }
        source.method_9226(() -> RpText.success("Rotation du Port " + port + " : " + rotation + " degrés."), false);
        return 1;
    }

    /**
     * Sets one corner of the port zone at the player's position; point is always 1 or 2, as given
     * by the tree.
     */
    private static int setZone(class_2168 source, String port, int point) throws CommandSyntaxException {
        BoatManager.setZonePoint(source.method_9207(), port, point);
        source.method_9226(() -> RpText.success("Zone du Port " + port + ", position " + point + " enregistrée."), false);
        return 1;
    }

    /**
     * Stores the player's current position as the port's expulsion point; it reports success
     * unconditionally because BoatManager returns nothing here.
     */
    private static int setExpulsion(class_2168 source, String port) throws CommandSyntaxException {
        BoatManager.setExpulsion(source.method_9207(), port);
        source.method_9226(() -> RpText.success("Point d'expulsion du Port " + port + " enregistré."), false);
        return 1;
    }

    /**
     * Records where the port's boatman should stand, using the player's position, and does not
     * assign which NPC that is.
     */
    private static int setNpc(class_2168 source, String port) throws CommandSyntaxException {
        BoatManager.setNpcPosition(source.method_9207(), port);
        source.method_9226(() -> RpText.success("Emplacement du batelier du Port " + port + " enregistré."), false);
        return 1;
    }

    /**
     * BoatManager assigns the arrival id, which is shown in the message and later used by /bateau
     * port <port> arrivee supprimer.
     */
    private static int addArrival(class_2168 source, String port) throws CommandSyntaxException {
        int id = BoatManager.addArrival(source.method_9207(), port);
        source.method_9226(() -> RpText.success("Point d'arrivée #" + id + " ajouté au Port " + port + "."), false);
        // The new id is also the result code, so the first arrival returns whatever id BoatManager
        // gave it.
        return id;
    }

    /**
     * Sends a header, then one line per stored arrival with its id, position text and yaw rounded
     * to a whole degree.
     */
    private static int listArrivals(class_2168 source, String port) {
        List<BoatManager.StoredLookPos> points = BoatManager.arrivals(source.method_9211(), port);
        source.method_9226(() -> RpText.header("Points d'arrivée du Port " + port), false);
        // An empty list still counts as success (1), so that only lookup failures elsewhere return
        // 0.
        if (points.isEmpty()) {
            source.method_9226(() -> RpText.info("Aucun point d'arrivée enregistré."), false);
            return 1;
        }
        // Each lambda captures its own loop variable, so every line shows its own point.
        for (BoatManager.StoredLookPos point : points) {
            source.method_9226(() -> RpText.info("#" + point.id + " : " + point.text()
                    + " · orientation " + Math.round(point.yaw) + "°."), false);
        }
        // With points present the result is their number, for example 3 arrivals return 3.
        return points.size();
    }

    /**
     * The id is the stored arrival id shown by the list, not a position in it; an unknown id makes
     * removeArrival return false.
     */
    private static int removeArrival(class_2168 source, String port, int id) {
        if (!BoatManager.removeArrival(source.method_9211(), port, id)) {
            source.method_9213(RpText.error("Point d'arrivée introuvable."));
            return 0;
        }
        source.method_9226(() -> RpText.success("Point d'arrivée #" + id + " supprimé."), false);
        return 1;
    }

    /**
     * Clears all arrivals of a port and reports how many were removed.
     */
    private static int clearArrivals(class_2168 source, String port) {
        int count = BoatManager.clearArrivals(source.method_9211(), port);
        source.method_9226(() -> RpText.success(count + " point(s) d'arrivée supprimé(s) au Port " + port + "."), false);
        // Clearing an already empty list still returns 1, so a count of 0 is not reported as
        // failure; 4 removed returns 4.
        return Math.max(1, count);
    }

    /**
     * The radius has already been limited by the argument type to 4–128 blocks before it reaches
     * BoatManager.
     */
    private static int setBellRadius(class_2168 source, int radius) {
        BoatManager.setBellRadius(source.method_9211(), radius);
        source.method_9226(() -> RpText.success("Rayon des cloches d'arrivée : " + radius + " blocs."), false);
        return 1;
    }

    /**
     * Stores the player's current view as one of five camera points for the given direction; used
     * by both /bateau animation and the /setbateauanimationN shortcuts.
     */
    private static int setCamera(class_2168 source, BoatManager.Direction direction, int point) throws CommandSyntaxException {
        BoatManager.setCamera(source.method_9207(), direction, point);
        source.method_9226(() -> RpText.success("Caméra " + point + " enregistrée pour " + direction.french() + "."), false);
        return 1;
    }

    /**
     * BoatManager decides the schedule id and keeps its slots; a null return is reported as every
     * slot being in use.
     */
    private static int addSchedule(class_2168 source, int tick, BoatManager.Direction direction) {
        BoatManager.Schedule schedule = BoatManager.addSchedule(source.method_9211(), tick, direction);
        // When null comes back nothing was added, and the player must modify or delete a schedule
        // first.
        if (schedule == null) {
            source.method_9213(RpText.error("Les six emplacements d'horaires sont déjà utilisés. Modifiez ou supprimez un horaire."));
            return 0;
        }
        source.method_9226(() -> RpText.success("Horaire #" + schedule.id + " ajouté : tick " + schedule.tick + ", " + direction.french() + "."), false);
        // The new schedule id becomes the result code, so it can be used at once with modifier,
        // supprimer or activer.
        return schedule.id;
    }

    /**
     * Overwrites both tick and direction of an existing schedule; a false return means no schedule
     * with that id was found.
     */
    private static int modifySchedule(class_2168 source, int id, int tick, BoatManager.Direction direction) {
        if (!BoatManager.modifySchedule(source.method_9211(), id, tick, direction)) {
            source.method_9213(RpText.error("Horaire introuvable."));
            return 0;
        }
        source.method_9226(() -> RpText.success("Horaire #" + id + " modifié."), false);
        return 1;
    }

    /**
     * Deletes by schedule id; a false return from BoatManager is shown as schedule not found.
     */
    private static int deleteSchedule(class_2168 source, int id) {
        if (!BoatManager.deleteSchedule(source.method_9211(), id)) {
            source.method_9213(RpText.error("Horaire introuvable."));
            return 0;
        }
        source.method_9226(() -> RpText.success("Horaire #" + id + " supprimé."), false);
        return 1;
    }

    /**
     * One handler serves both activer and desactiver; the flag selects the state and the wording
     * of the message.
     */
    private static int enableSchedule(class_2168 source, int id, boolean enabled) {
        if (!BoatManager.setScheduleEnabled(source.method_9211(), id, enabled)) {
            source.method_9213(RpText.error("Horaire introuvable."));
            return 0;
        }
        source.method_9226(() -> RpText.success("Horaire #" + id + (enabled ? " activé." : " désactivé.")), false);
        return 1;
    }

    /**
     * The header is sent before the list is read, so it appears even when there are no schedules.
     */
    private static int listSchedules(class_2168 source) {
        source.method_9226(() -> RpText.header("Horaires du bateau"), false);
        List<BoatManager.Schedule> schedules = BoatManager.schedules(source.method_9211());
        if (schedules.isEmpty()) {
            source.method_9226(() -> RpText.info("Aucun horaire configuré."), false);
            return 1;
        }
        for (BoatManager.Schedule schedule : schedules) {
            // The stored direction is a string, parsed back into a Direction only to print its
            // French label; active and inactive entries get different colours.
            class_2561 line = RpText.readable("#" + schedule.id + " · tick " + schedule.tick + " · ", class_124.field_1065)
                    .method_10852(RpText.readable(BoatManager.Direction.parse(schedule.direction).french(), class_124.field_1068))
                    .method_10852(RpText.readable(schedule.enabled ? " · Actif" : " · Inactif", schedule.enabled ? class_124.field_1060 : class_124.field_1063));
            // The finished line is sent through a supplier that returns the built component.
            source.method_9226(() -> line, false);
        }
        // Returns the number of schedules listed, or 1 when there are none.
        return schedules.size();
    }

    /**
     * The seconds value is already limited to 5–600 by the argument type, so BoatManager receives
     * only values in that range.
     */
    private static int setDuration(class_2168 source, int seconds) {
        BoatManager.setTravelDuration(source.method_9211(), seconds);
        source.method_9226(() -> RpText.success("Durée de traversée : " + seconds + " seconde(s)."), false);
        return 1;
    }

    /**
     * npcId has already been resolved from the typed management number by
     * NpcManager.resolveManagementReference; port and coin reach NpcManager.setBoat exactly as
     * typed.
     */
    private static int setBoatNpc(class_2168 source, int npcId, String port, String coin, int price) {
        NpcManager.Npc npc = NpcManager.setBoat(source.method_9211(), npcId, port, coin, price);
        // A null return means no NPC matched the resolved id, and nothing is reported as changed.
        if (npc == null) {
            source.method_9213(RpText.error("PNJ introuvable."));
            return 0;
        }
        // The port and price are read back from the returned NPC rather than the arguments, so the
        // message shows what NpcManager actually stored.
        source.method_9226(() -> RpText.success("Le PNJ #" + npcId + " est maintenant le batelier du Port " + npc.boatPort
                + ", au prix de " + MoneyManager.describeCoins(npc.boatPrice, npc.boatCoinType) + "."), false);
        return 1;
    }

    /**
     * force is true only on the trailing force word; BoatManager decides whether the departure can
     * start and supplies the message either way.
     */
    private static int depart(class_2168 source, BoatManager.Direction direction, boolean force) {
        BoatManager.StartResult result = BoatManager.depart(source.method_9211(), direction, force);
        if (!result.started()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        source.method_9226(() -> RpText.success(result.message()), false);
        // A departure with no travellers still returns 1, while 5 travellers return 5.
        return Math.max(1, result.travelers());
    }

    /**
     * Needs the literal "confirmer" after reset, so a single mistyped word cannot clear the active
     * departure.
     */
    private static int resetDeparture(class_2168 source) {
        BoatManager.ResetResult result = BoatManager.resetActiveDeparture(source.method_9211());
        if (!result.success()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        source.method_9226(() -> RpText.success(result.message()), false);
        return 1;
    }

    /**
     * scope is passed through as typed, or "all" when omitted; checking the scope is left to
     * BoatManager.reset, whose result sets the message and code.
     */
    private static int reset(class_2168 source, String scope, boolean force) {
        BoatManager.ResetResult result = BoatManager.reset(source.method_9211(), scope, force);
        if (!result.success()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        source.method_9226(() -> RpText.success(result.message()), false);
        return 1;
    }

    /**
     * Summary is built by BoatManager as a full text component and sent without a success or info
     * wrapper.
     */
    private static int info(class_2168 source) {
        source.method_9226(() -> BoatManager.summary(source.method_9211()), false);
        return 1;
    }

    // Any value other than "B" falls back to port A.
    private static String port(CommandContext<class_2168> context) {
        // Reads the argument named "port", so it only works in branches that declared that name.
        String value = StringArgumentType.getString(context, "port");
        // The comparison ignores case, so "b" gives "B" and "c" gives "A".
        return "B".equalsIgnoreCase(value) ? "B" : "A";
    }

    /**
     * Reads the "direction" argument, and whatever Direction.parse returns for unknown text is
     * what the handlers receive.
     */
    private static BoatManager.Direction direction(CommandContext<class_2168> context) {
        return BoatManager.Direction.parse(StringArgumentType.getString(context, "direction"));
    }
}
