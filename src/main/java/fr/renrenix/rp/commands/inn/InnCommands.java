/*
 * Registers the "auberge" command tree and runs its handlers for inn rooms. Players accept a room
 * by id or decline an offer, while staff list, create, rename and delete rooms, change a room's
 * door, zone, price, rental duration and openable flag, and release rentals. Most handlers first
 * check through CommandSupport that the NPC module is enabled, and renting and pricing also need
 * the money module. Each then hands the change to InnRoomManager, replies to the source and writes
 * a staff log line. Handlers return 0 when they refuse or find no room, and a non-zero count or id
 * when they succeed.
 */
package fr.renrenix.rp.commands.inn;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.renrenix.rp.commands.ManagementNumberArgumentType;
import fr.renrenix.rp.commands.support.CommandSuggestions;
import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.data.DungeonSelectionManager;
import fr.renrenix.rp.data.InnDuration;
import fr.renrenix.rp.data.InnRoomManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpValidation;

import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2262;
import net.minecraft.class_2338;
import net.minecraft.class_3222;

/**
 * Holds only static members: register is the single public entry point, and every handler below is
 * private and reached only through the command tree.
 */
public final class InnCommands {
    /**
     * Shared by every room-id argument. The room list is read from InnRoomManager on each
     * suggestion request, so rooms created or deleted since registration appear or vanish at once.
     * Each suggested id is paired with that room's format text.
     */
    private static final SuggestionProvider<class_2168> INN_ROOM_ID_SUGGESTIONS = (context, builder) -> CommandSupport.suggestIds(builder, InnRoomManager.list(context.getSource().method_9211()).stream().map(room -> new CommandSupport.IdSuggestion(room.id, room.format(context.getSource().method_9211()))).toList());

    /**
     * Private so the class cannot be instantiated.
     */
    private InnCommands() {
    }

    /**
     * Module checks run inside each handler rather than in requires(), so with a module disabled
     * the command still parses and is listed, and then returns 0 when run. The parser bounds mean
     * handlers never see a room id below 1, so they only have to deal with ids that do not exist.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // accepter and refuser are open to every player (the inn's offer in chat clicks them); the
        // requires() check covers libere and chambre. Several paths share a handler:
        // libere and chambre liberer both release, and open, close and ouvrable all set the
        // openable flag. Room ids start at 1. Price accepts 0 to 999_999, so 0 is allowed.
        // Duration accepts 1 to 10_080 minutes, which is 7 days (7 × 24 × 60). The pnj number is
        // passed through NpcManager.resolveManagementReference, so createInnRoom receives the
        // resolved NPC id rather than the typed value.
        dispatcher.register(class_2170.method_9247("auberge")
                .then(class_2170.method_9247("accepter")
                        .then(class_2170.method_9244("chambre", IntegerArgumentType.integer(1))
                                .suggests(INN_ROOM_ID_SUGGESTIONS)
                                .executes(context -> acceptInnRoom(context.getSource(), IntegerArgumentType.getInteger(context, "chambre")))))
                .then(class_2170.method_9247("refuser")
                        .executes(context -> refuseInnRoom(context.getSource())))
                .then(class_2170.method_9247("libere").requires(RenrenixPermissions::canManageNpcsAndInns)
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(INN_ROOM_ID_SUGGESTIONS)
                                .executes(context -> releaseInnRoom(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))
                .then(class_2170.method_9247("chambre").requires(RenrenixPermissions::canManageNpcsAndInns)
                        .then(class_2170.method_9247("list")
                                .executes(context -> listInnRooms(context.getSource())))
                        .then(class_2170.method_9247("create")
                                .then(class_2170.method_9244("pnj", ManagementNumberArgumentType.number())
                                        .suggests(CommandSuggestions.NPC_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("porte", class_2262.method_9698())
                                                .then(class_2170.method_9244("nom", StringArgumentType.greedyString())
                                                        .executes(context -> createInnRoom(
                                                                context.getSource(),
                                                                NpcManager.resolveManagementReference(context.getSource().method_9211(), IntegerArgumentType.getInteger(context, "pnj")),
                                                                class_2262.method_48299(context, "porte"),
                                                                StringArgumentType.getString(context, "nom")))))))
                        .then(class_2170.method_9247("nom")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(INN_ROOM_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("nouveau_nom", StringArgumentType.greedyString())
                                                .executes(context -> renameInnRoom(context.getSource(), IntegerArgumentType.getInteger(context, "id"), StringArgumentType.getString(context, "nouveau_nom"))))))
                        .then(class_2170.method_9247("delete")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(INN_ROOM_ID_SUGGESTIONS)
                                        .executes(context -> deleteInnRoom(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))
                        .then(class_2170.method_9247("open")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(INN_ROOM_ID_SUGGESTIONS)
                                        .executes(context -> setInnRoomOpenable(context.getSource(), IntegerArgumentType.getInteger(context, "id"), true))))
                        .then(class_2170.method_9247("close")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(INN_ROOM_ID_SUGGESTIONS)
                                        .executes(context -> setInnRoomOpenable(context.getSource(), IntegerArgumentType.getInteger(context, "id"), false))))
                        .then(class_2170.method_9247("ouvrable")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(INN_ROOM_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("valeur", BoolArgumentType.bool())
                                        .executes(context -> setInnRoomOpenable(context.getSource(), IntegerArgumentType.getInteger(context, "id"), BoolArgumentType.getBool(context, "valeur"))))))
                        .then(class_2170.method_9247("door")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(INN_ROOM_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("porte", class_2262.method_9698())
                                                .executes(context -> setInnRoomDoor(context.getSource(), IntegerArgumentType.getInteger(context, "id"), class_2262.method_48299(context, "porte"))))))
                        .then(class_2170.method_9247("zone")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(INN_ROOM_ID_SUGGESTIONS)
                                        .then(class_2170.method_9247("selection")
                                                .executes(context -> setInnRoomZone(context.getSource(), IntegerArgumentType.getInteger(context, "id"))))))
                        .then(class_2170.method_9247("prix")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(INN_ROOM_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("piece", StringArgumentType.word())
                                                .suggests(CommandSuggestions.COIN_TYPE_SUGGESTIONS)
                                                .then(class_2170.method_9244("prix", IntegerArgumentType.integer(0, 999_999))
                                                .executes(context -> setInnRoomPrice(context.getSource(), IntegerArgumentType.getInteger(context, "id"), StringArgumentType.getString(context, "piece"), IntegerArgumentType.getInteger(context, "prix")))))))
                        .then(class_2170.method_9247("duree")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(INN_ROOM_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("minutes", IntegerArgumentType.integer(1, 10_080))
                                        .executes(context -> setInnRoomDuration(context.getSource(), IntegerArgumentType.getInteger(context, "id"), IntegerArgumentType.getInteger(context, "minutes"))))))
                        .then(class_2170.method_9247("liberer")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(INN_ROOM_ID_SUGGESTIONS)
                                        .executes(context -> releaseInnRoom(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))));
    }

    /**
     * Renting checks both the NPC and the money module, while most staff handlers check only the
     * NPC module.
     */
    private static int acceptInnRoom(class_2168 source, int roomId) throws CommandSyntaxException {
        if (!CommandSupport.npcModuleEnabled(source) || !CommandSupport.moneyModuleEnabled(source)) {
            return 0;
        }
        // The player lookup can throw CommandSyntaxException, which propagates to the dispatcher
        // instead of becoming a 0 result.
        class_3222 player = source.method_44023();
        // All checks and feedback for the rental itself are left to InnRoomManager.rent; this
        // handler only maps its boolean to 1 or 0.
        return InnRoomManager.rent(player, roomId) ? 1 : 0;
    }

    /**
     * Declining runs no module check and changes no stored state: it only messages the player and
     * returns 1 once the player is resolved.
     */
    private static int refuseInnRoom(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_44023();
        player.method_7353(RpText.info("Vous refusez poliment la chambre."), false);
        return 1;
    }

    private static int listInnRooms(class_2168 source) {
        if (!CommandSupport.npcModuleEnabled(source)) {
            return 0;
        }
        // The room list is read from the server once and then used both for the empty check and
        // the output loop.
        List<InnRoomManager.Room> rooms = InnRoomManager.list(source.method_9211());
        CommandSupport.reply(source, RpText.header("Chambres d'Auberge"));
        // An empty list still counts as success and returns 1 after the header, while a non-empty
        // list returns its size, so three rooms give three info lines and a result of 3.
        if (rooms.isEmpty()) {
            CommandSupport.reply(source, RpText.info("Aucune chambre d'auberge définie."));
            return 1;
        }
        for (InnRoomManager.Room room : rooms) {
            CommandSupport.reply(source, RpText.info(room.format(source.method_9211())));
        }
        return rooms.size();
    }

    /**
     * npcId arrives already resolved by NpcManager.resolveManagementReference in register, so it
     * is looked up directly here without further translation.
     */
    private static int createInnRoom(class_2168 source, int npcId, class_2338 doorPos, String name) {
        if (!CommandSupport.npcModuleEnabled(source)) {
            return 0;
        }
        NpcManager.Npc npc = NpcManager.get(source.method_9211(), npcId);
        // A null NPC (unknown id) and an NPC whose role is not exactly "auberge" get the same
        // error, and the name is not validated until this check passes.
        if (npc == null || !"auberge".equals(npc.role)) {
            CommandSupport.reply(source, RpText.error("PNJ auberge introuvable. Configurez d'abord un PNJ avec le rôle auberge."));
            return 0;
        }
        // Validation sends its own error reply, so a null here only needs to stop the command.
        String cleanName = validatedInnRoomName(source, name);
        if (cleanName == null) {
            return 0;
        }
        // Creation takes source.method_9225() rather than method_9211(). setDoor and setZone, the
        // other calls that receive block positions, do the same.
        InnRoomManager.Room room = InnRoomManager.create(source.method_9225(), npcId, cleanName, doorPos);
        // Price and duration are not arguments of create, so the reply reads back whatever values
        // InnRoomManager.create gave the new room.
        CommandSupport.reply(source, RpText.success("Chambre créée : #" + room.id + " " + room.name + " - " + room.priceText() + " - " + InnDuration.minutes(room.durationMinutes) + "."));
        CommandSupport.staffLog(source, "auberge chambre create #" + room.id + " npc #" + npcId);
        // The command result is the new room's id rather than 1, so callers reading the result
        // learn which id was assigned.
        return room.id;
    }

    /**
     * The name is checked before the room is looked up, so an invalid name is reported even when
     * the id matches no room.
     */
    private static int renameInnRoom(class_2168 source, int id, String name) {
        if (!CommandSupport.npcModuleEnabled(source)) {
            return 0;
        }
        // Même validation du nom qu'à la création.
        String cleanName = validatedInnRoomName(source, name);
        if (cleanName == null) {
            return 0;
        }
        // setName returns null when no room has this id, and the returned room carries the stored,
        // trimmed name used in the reply and log.
        InnRoomManager.Room room = InnRoomManager.setName(source.method_9211(), id, cleanName);
        if (room == null) {
            CommandSupport.reply(source, RpText.error("Chambre introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Chambre renommée : #" + room.id + " « " + room.name + " »."));
        CommandSupport.staffLog(source, "auberge chambre nom #" + room.id + " " + room.name);
        return 1;
    }

    /**
     * Returns the trimmed name, or null after replying with an error. A null input is treated as
     * empty, and trimming happens before the length check, so "  Suite  " is checked and stored as
     * "Suite". Callers must stop on null, because the error message has already been sent.
     */
    private static String validatedInnRoomName(class_2168 source, String name) {
        String cleanName = name == null ? "" : name.trim();
        if (!RpValidation.isCleanText(cleanName, 48)) {
            CommandSupport.reply(source, RpText.error("Nom de chambre invalide ou trop long (48 caractères maximum)."));
            return null;
        }
        return cleanName;
    }

    /**
     * Deletion reports only a boolean, so a false result is treated as an unknown id.
     */
    private static int deleteInnRoom(class_2168 source, int id) {
        if (!CommandSupport.npcModuleEnabled(source)) {
            return 0;
        }
        if (!InnRoomManager.delete(source.method_9211(), id)) {
            CommandSupport.reply(source, RpText.error("Chambre introuvable."));
            return 0;
        }
        // No room object comes back from delete, so the reply and the log use the id argument.
        CommandSupport.reply(source, RpText.success("Chambre supprimée : #" + id));
        CommandSupport.staffLog(source, "auberge chambre delete #" + id);
        return 1;
    }

    /**
     * Shared by the open, close and ouvrable paths; open and close pass fixed values, and ouvrable
     * passes the parsed boolean.
     */
    private static int setInnRoomOpenable(class_2168 source, int id, boolean openable) {
        if (!CommandSupport.npcModuleEnabled(source)) {
            return 0;
        }
        // setOpenable returns null for an unknown id. The reply uses the returned room's name,
        // while the log uses the id argument.
        InnRoomManager.Room room = InnRoomManager.setOpenable(source.method_9211(), id, openable);
        if (room == null) {
            CommandSupport.reply(source, RpText.error("Chambre introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Accès de chambre " + (openable ? "ouvert" : "fermé") + " : #" + room.id + " " + room.name + "."));
        CommandSupport.staffLog(source, "auberge chambre openable #" + id + " " + openable);
        return 1;
    }

    /**
     * The door position is passed with the level from method_9225(), the same as at creation.
     */
    private static int setInnRoomDoor(class_2168 source, int id, class_2338 doorPos) {
        if (!CommandSupport.npcModuleEnabled(source)) {
            return 0;
        }
        InnRoomManager.Room room = InnRoomManager.setDoor(source.method_9225(), id, doorPos);
        if (room == null) {
            CommandSupport.reply(source, RpText.error("Chambre introuvable."));
            return 0;
        }
        // doorText is read from the returned room, so the reply and the log show the door as it is
        // now stored.
        CommandSupport.reply(source, RpText.success("Porte de chambre déplacée : #" + room.id + " " + room.doorText() + "."));
        CommandSupport.staffLog(source, "auberge chambre door #" + id + " " + room.doorText());
        return 1;
    }

    /**
     * The zone comes from the player's current selection rather than from arguments, so the
     * command needs a player source and a complete selection.
     */
    private static int setInnRoomZone(class_2168 source, int id) throws CommandSyntaxException {
        if (!CommandSupport.npcModuleEnabled(source)) {
            return 0;
        }
        class_3222 player = source.method_44023();
        // A null selection returns 0 with no reply from this method; any message about an
        // incomplete selection is left to DungeonSelectionManager.
        DungeonSelectionManager.Selection selection = DungeonSelectionManager.getComplete(player);
        if (selection == null) {
            return 0;
        }
        // The current dimension's key identifier, turned into a string, must match the world
        // recorded in the selection. A selection made in another dimension is rejected, so both
        // corners belong to the level the room is stored against.
        String world = source.method_9225().method_27983().method_29177().toString();
        if (!world.equals(selection.world())) {
            CommandSupport.reply(source, RpText.error("La sélection n'est pas dans ce monde."));
            return 0;
        }
        // Both corners are passed in selection order (first, then second), and the lookup by id
        // happens only after the world check.
        InnRoomManager.Room room = InnRoomManager.setZone(source.method_9225(), id, selection.first(), selection.second());
        if (room == null) {
            CommandSupport.reply(source, RpText.error("Chambre introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Zone de chambre définie : #" + room.id + " " + room.zoneText() + "."));
        CommandSupport.staffLog(source, "auberge chambre zone #" + id + " " + room.zoneText());
        return 1;
    }

    /**
     * Pricing needs the money module as well as the NPC module, matching acceptInnRoom.
     */
    private static int setInnRoomPrice(class_2168 source, int id, String coinType, int price) {
        if (!CommandSupport.npcModuleEnabled(source) || !CommandSupport.moneyModuleEnabled(source)) {
            return 0;
        }
        // The coin argument accepts any single word, and the suggestions only hint at valid types,
        // so the type must be checked here before anything is stored.
        if (!MoneyManager.isValidCoinType(coinType)) {
            CommandSupport.reply(source, RpText.error("Type de pièce invalide. Utilisez or ou argent."));
            return 0;
        }
        // A price of 0 gets through the parser bounds and is passed on unchanged.
        InnRoomManager.Room room = InnRoomManager.setPrice(source.method_9211(), id, coinType, price);
        if (room == null) {
            CommandSupport.reply(source, RpText.error("Chambre introuvable."));
            return 0;
        }
        // priceText from the stored room is used in both the reply and the log, so both show the
        // stored price and coin type together.
        CommandSupport.reply(source, RpText.success("Prix de chambre défini : #" + room.id + " " + room.priceText() + "."));
        CommandSupport.staffLog(source, "auberge chambre prix #" + id + " " + room.priceText());
        return 1;
    }

    /**
     * minutes is already bounded to 1..10_080 by the parser, so no range check is repeated here.
     */
    private static int setInnRoomDuration(class_2168 source, int id, int minutes) {
        if (!CommandSupport.npcModuleEnabled(source)) {
            return 0;
        }
        InnRoomManager.Room room = InnRoomManager.setDuration(source.method_9211(), id, minutes);
        if (room == null) {
            CommandSupport.reply(source, RpText.error("Chambre introuvable."));
            return 0;
        }
        // The reply formats the stored duration with InnDuration, while the log records the raw
        // minute count.
        CommandSupport.reply(source, RpText.success("Durée de chambre définie : #" + room.id + " " + InnDuration.minutes(room.durationMinutes) + "."));
        CommandSupport.staffLog(source, "auberge chambre duree #" + id + " " + room.durationMinutes);
        return 1;
    }

    /**
     * Reached from both "auberge libere" and "auberge chambre liberer", so both paths behave and
     * log the same way.
     */
    private static int releaseInnRoom(class_2168 source, int id) {
        if (!CommandSupport.npcModuleEnabled(source)) {
            return 0;
        }
        // release returns null for an unknown id; the returned room supplies the name shown in the
        // reply.
        InnRoomManager.Room room = InnRoomManager.release(source.method_9211(), id);
        if (room == null) {
            CommandSupport.reply(source, RpText.error("Chambre introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Chambre libérée : #" + room.id + " " + room.name + "."));
        CommandSupport.staffLog(source, "auberge chambre liberer #" + id);
        return 1;
    }
}
