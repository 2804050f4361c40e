/*
 * Registers the staff-only /porte and /cle command trees for guild doors and Renrenix keys. Each
 * executor resolves its target (the block being looked at, typed coordinates, an online player by
 * name or code, or the held item), hands the work to GuildDoorManager or GuildKeyManager, and
 * turns the returned status into a chat message and a command result. Failures report through the
 * source's error channel and return 0. Door registration returns the new door id, and listing
 * returns the door count.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import fr.renrenix.rp.data.GuildDoorManager;
import fr.renrenix.rp.data.GuildKeyManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.OpenableBlockSupport;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2262;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3965;

public final class KeyCommands {
    /**
     * Suggestion values only, offered in French and English. parseType is what actually accepts a
     * type, and it also takes the accented "propriété", which is not in this list.
     */
    private static final List<String> KEY_TYPES = List.of("chambre", "propriete", "guilde", "room", "property", "guild");

    private KeyCommands() {
    }

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The whole tree requires staff; the reset and redonner branches also add an administrator
        // requirement, so both checks must pass.
        LiteralArgumentBuilder<class_2168> porte = class_2170.method_9247("porte");
        porte.requires(RenrenixPermissions::isStaff);
        porte.then(class_2170.method_9247("ajouter")
                .executes(context -> registerGuildDoor(context.getSource()))
                .then(class_2170.method_9247("coordonnees")
                        .then(class_2170.method_9244("position", class_2262.method_9698())
                                .executes(context -> registerGuildDoorAt(context.getSource(), class_2262.method_48299(context, "position"))))));
        porte.then(class_2170.method_9247("liste")
                .executes(context -> listGuildDoors(context.getSource())));
        // Id suggestions are read from the registry each time the player tabs, so they reflect
        // doors added or removed moments earlier.
        porte.then(class_2170.method_9247("retirer")
                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                        .suggests((context, suggestions) -> class_2172.method_9265(GuildDoorManager.list(context.getSource().method_9211()).stream().map(door -> Integer.toString(door.id)).toList(), suggestions))
                        .executes(context -> removeGuildDoor(context.getSource(), IntegerArgumentType.getInteger(context, "id")))));
        // Resetting needs the extra literal "confirmer", so typing "/porte reset" alone matches no
        // executor and cannot wipe the registry by accident.
        porte.then(class_2170.method_9247("reset")
                .requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9247("confirmer")
                        .executes(context -> resetGuildDoors(context.getSource()))));
        dispatcher.register(porte);

        LiteralArgumentBuilder<class_2168> cle = class_2170.method_9247("cle");
        cle.requires(RenrenixPermissions::isStaff);
        cle.then(keyInfoCommand());
        cle.then(keyRegiveCommand());
        dispatcher.register(cle);
    }

    private static LiteralArgumentBuilder<class_2168> keyInfoCommand() {
        return class_2170.method_9247("info")
                .executes(context -> inspectHeldKey(context.getSource()));
    }

    private static LiteralArgumentBuilder<class_2168> keyRegiveCommand() {
        // With a single argument this hands out the official guild master key. Adding both type
        // and identifiant issues a specific access key through regive instead.
        return class_2170.method_9247("redonner")
                .requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9244("joueur_ou_code", StringArgumentType.word())
                        .suggests((context, suggestions) -> class_2172.method_9265(playerTargets(context.getSource()), suggestions))
                        .executes(context -> regiveOfficial(context.getSource(), StringArgumentType.getString(context, "joueur_ou_code")))
                        .then(class_2170.method_9244("type", StringArgumentType.word())
                                .suggests((context, suggestions) -> class_2172.method_9265(KEY_TYPES, suggestions))
                                .then(class_2170.method_9244("identifiant", StringArgumentType.word())
                                        .executes(context -> regive(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "joueur_ou_code"),
                                                StringArgumentType.getString(context, "type"),
                                                StringArgumentType.getString(context, "identifiant"))))));
    }

    /**
     * Unlike regive, a PENDING result here returns 0 and asks staff to free a slot and retry,
     * rather than saying the key will be delivered later.
     */
    private static int regiveOfficial(class_2168 source, String targetValue) {
        class_3222 target = resolveOnlineTarget(source, targetValue);
        if (target == null) {
            source.method_9213(RpText.error("Aucun joueur en ligne ne correspond à ce pseudo ou à ce code."));
            return 0;
        }

        GuildKeyManager.DeliveryResult result = GuildKeyManager.regiveRenrenixMasterKey(target);
        return switch (result) {
            case DELIVERED -> {
                // Only this case messages the target as well; the other outcomes reply to the
                // issuer alone.
                source.method_9226(() -> RpText.success("Clé de Guilde d'Renrenix remise à " + target.method_5477().getString() + "."), false);
                target.method_7353(RpText.success("Clé de Guilde d'Renrenix remise."), false);
                yield 1;
            }
            case ALREADY_PRESENT -> {
                source.method_9226(() -> RpText.info("Le joueur possède déjà la clé officielle de la Guilde d'Renrenix."), false);
                yield 1;
            }
            case PENDING -> {
                source.method_9226(() -> RpText.warning("L’inventaire du joueur est plein. Libérez une place avant de redonner la clé."), false);
                yield 0;
            }
            case INVALID_OWNER -> {
                source.method_9213(RpText.error("Impossible de remettre la clé officielle à ce joueur."));
                yield 0;
            }
        };
    }

    /**
     * Registers the door the executing player is looking at. A non-player source fails on the
     * player lookup and gets an in-game-only error.
     */
    private static int registerGuildDoor(class_2168 source) {
        class_3222 player;
        try {
            player = source.method_9207();
        } catch (Exception exception) {
            source.method_9213(RpText.error("Cette commande doit être exécutée en jeu devant une porte."));
            return 0;
        }

        // Ray cast of 6 blocks from the player's view with fluids ignored, so water in front of a
        // door does not stop the hit. A miss yields a non-block hit type, which the check below
        // rejects.
        class_239 hit = player.method_5745(6.0D, 1.0F, false);
        if (!(hit instanceof class_3965 blockHit) || hit.method_17783() != class_239.class_240.field_1332) {
            source.method_9213(RpText.error("Regardez la porte à enregistrer, à moins de six blocs."));
            return 0;
        }

        class_2338 position = blockHit.method_17777();
        // Checked here before calling add so the error can be shown early. The manager can still
        // report INVALID_BLOCK, which is handled below with the same message.
        if (!OpenableBlockSupport.isDoorLike(player.method_51469().method_8320(position))) {
            source.method_9213(RpText.error("Le bloc visé n'est pas une porte compatible."));
            return 0;
        }

        GuildDoorManager.RegistrationResult result = GuildDoorManager.add(
                source.method_9211(),
                player.method_51469(),
                position,
                player.method_5477().getString());
        // Relies on the manager returning the existing door with this status; its id is shown so
        // staff can find it in the list.
        if (result.status() == GuildDoorManager.RegistrationStatus.ALREADY_REGISTERED) {
            source.method_9213(RpText.error("Cette porte est déjà enregistrée sous l'identifiant #"
                    + result.door().id + "."));
            return 0;
        }
        if (result.status() == GuildDoorManager.RegistrationStatus.INVALID_BLOCK || result.door() == null) {
            source.method_9213(RpText.error("Le bloc visé n'est pas une porte compatible."));
            return 0;
        }

        source.method_9226(() -> RpText.success("Porte de Guilde enregistrée : "
                + result.door().format() + "."), false);
        // The command result is the new door id, for example 7 for door #7, so command blocks can
        // read it. Ids start at 1, so success is never 0.
        return result.door().id;
    }

    /**
     * Coordinate variant: uses the source's own world and name, so it works from the console or a
     * command block with no player looking at anything.
     */
    private static int registerGuildDoorAt(class_2168 source, class_2338 position) {
        if (!OpenableBlockSupport.isDoorLike(source.method_9225().method_8320(position))) {
            source.method_9213(RpText.error("Le bloc indiqué n'est pas une porte compatible."));
            return 0;
        }
        GuildDoorManager.RegistrationResult result = GuildDoorManager.add(
                source.method_9211(),
                source.method_9225(),
                position,
                source.method_9214());
        if (result.status() == GuildDoorManager.RegistrationStatus.ALREADY_REGISTERED) {
            source.method_9213(RpText.error("Cette porte est déjà enregistrée sous l'identifiant #"
                    + result.door().id + "."));
            return 0;
        }
        if (result.status() == GuildDoorManager.RegistrationStatus.INVALID_BLOCK || result.door() == null) {
            source.method_9213(RpText.error("Le bloc indiqué n'est pas une porte compatible."));
            return 0;
        }
        source.method_9226(() -> RpText.success("Porte de Guilde enregistrée : "
                + result.door().format() + "."), false);
        return result.door().id;
    }

    private static int listGuildDoors(class_2168 source) {
        List<GuildDoorManager.GuildDoor> doors = GuildDoorManager.list(source.method_9211());
        source.method_9226(() -> RpText.header("Portes de la Guilde d'Renrenix"), false);
        if (doors.isEmpty()) {
            source.method_9226(() -> RpText.info("Aucune porte de Guilde n'est enregistrée."), false);
            // An empty registry still returns 1, so listing counts as a success. Otherwise the
            // result is the number of doors printed.
            return 1;
        }
        for (GuildDoorManager.GuildDoor door : doors) {
            source.method_9226(() -> RpText.info(door.format()), false);
        }
        return doors.size();
    }

    private static int removeGuildDoor(class_2168 source, int id) {
        GuildDoorManager.GuildDoor removed = GuildDoorManager.remove(source.method_9211(), id);
        if (removed == null) {
            source.method_9213(RpText.error("Aucune porte de Guilde ne porte l'identifiant #" + id + "."));
            return 0;
        }
        source.method_9226(() -> RpText.success("Porte de Guilde retirée : #" + id + "."), false);
        return 1;
    }

    private static int resetGuildDoors(class_2168 source) {
        int removed = GuildDoorManager.reset(source.method_9211());
        source.method_9226(() -> RpText.success(removed + " porte(s) de Guilde ont été retirées du registre."), false);
        // Clearing an already empty registry removes 0 doors but still returns 1, so the command
        // is not treated as failed.
        return Math.max(1, removed);
    }

    /**
     * Reads only the main-hand stack. inspect returns null for anything that is not an Renrenix
     * key.
     */
    private static int inspectHeldKey(class_2168 source) {
        class_3222 player;
        try {
            player = source.method_9207();
        } catch (Exception exception) {
            source.method_9213(RpText.error("Cette commande doit être exécutée en jeu."));
            return 0;
        }

        // Only the main hand is read; a key held in the off hand gives the same error as holding
        // nothing.
        class_1799 stack = player.method_6047();
        GuildKeyManager.KeyInfo info = GuildKeyManager.inspect(source.method_9211(), stack);
        if (info == null) {
            source.method_9213(RpText.error("Tenez une clé Renrenix dans votre main principale."));
            return 0;
        }

        // Labels share one style and values another. The state and signature values pick between
        // two styles from the revoked and authentic flags, so a revoked key or a bad signature
        // stands out.
        class_2561 details = RpText.header("Clé Renrenix")
                .method_10852(class_2561.method_43470("\nIdentifiant : ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(info.keyId()).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("\nAccès : ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(typeDisplay(info.accessType()) + " " + info.accessName()).method_27692(class_124.field_1065))
                .method_10852(class_2561.method_43470("\nRéférence : ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(info.accessId()).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("\nPropriétaire : ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(info.ownerProfileId()).method_27692(class_124.field_1068))
                .method_10852(class_2561.method_43470("\nÉtat : ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(info.revoked() ? "Révoquée" : "Active")
                        .method_27692(info.revoked() ? class_124.field_1061 : class_124.field_1060))
                .method_10852(class_2561.method_43470("\nSignature : ").method_27692(class_124.field_1080))
                .method_10852(class_2561.method_43470(info.authentic() ? "Valide" : "Invalide")
                        .method_27692(info.authentic() ? class_124.field_1060 : class_124.field_1061));

        source.method_9226(() -> details, false);
        return 1;
    }

    /**
     * The display name is resolved from the access id before delivery, so the key carries a
     * readable name for the room, property or guild.
     */
    private static int regive(class_2168 source, String targetValue, String typeValue, String accessId) {
        class_3222 target = resolveOnlineTarget(source, targetValue);
        if (target == null) {
            source.method_9213(RpText.error("Aucun joueur en ligne ne correspond à ce pseudo ou à ce code."));
            return 0;
        }

        GuildKeyManager.AccessType type = parseType(typeValue);
        if (type == null) {
            source.method_9213(RpText.error("Type invalide. Utilisez chambre, propriete ou guilde."));
            return 0;
        }

        // accessName comes from GuildKeyManager.resolveAccessName and is handed to regive
        // unchecked; this method adds no fallback when it is not found.
        String accessName = GuildKeyManager.resolveAccessName(source.method_9211(), type, accessId);
        GuildKeyManager.DeliveryResult result = GuildKeyManager.regive(target, type, accessId, accessName);
        return switch (result) {
            case DELIVERED -> {
                source.method_9226(() -> RpText.success("Clé remise à " + target.method_5477().getString() + "."), false);
                yield 1;
            }
            case ALREADY_PRESENT -> {
                source.method_9226(() -> RpText.info("Le joueur possède déjà cette clé valide."), false);
                yield 1;
            }
            // Here a full inventory still counts as success (1): the manager keeps the key and
            // delivers it once a slot frees up.
            case PENDING -> {
                source.method_9226(() -> RpText.warning("Inventaire plein : la clé est conservée et sera remise automatiquement dès qu'une place sera libre."), false);
                yield 1;
            }
            case INVALID_OWNER -> {
                source.method_9213(RpText.error("Impossible de créer cette clé pour ce joueur."));
                yield 0;
            }
        };
    }

    /**
     * An exact online name wins first; only then is the value read as a numeric player code. For
     * "0042", the name lookup fails, parseInt gives 42, and the player with code 42 is looked up.
     * Text that is neither a name nor a number returns null.
     */
    private static class_3222 resolveOnlineTarget(class_2168 source, String value) {
        class_3222 byName = source.method_9211().method_3760().method_14566(value);
        if (byName != null) {
            return byName;
        }
        try {
            return RpDataManager.findOnlinePlayerByCode(source.method_9211(), Integer.parseInt(value));
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private static List<String> playerTargets(class_2168 source) {
        List<String> suggestions = new ArrayList<>();
        for (class_3222 player : source.method_9211().method_3760().method_14571()) {
            suggestions.add(player.method_7334().getName());
            int code = RpDataManager.get(player).getPlayerCode();
            // Codes of 0 or below are treated as unassigned and not suggested. Positive codes are
            // zero-padded to four digits, so 42 becomes "0042", which resolveOnlineTarget parses
            // back to 42.
            if (code > 0) {
                suggestions.add(String.format(Locale.ROOT, "%04d", code));
            }
        }
        return suggestions;
    }

    private static GuildKeyManager.AccessType parseType(String value) {
        // Lowercased with Locale.ROOT so "Guilde" and "GUILD" match the same way on every server
        // locale. Unknown text returns null, and the caller reports it as an invalid type.
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "chambre", "room" -> GuildKeyManager.AccessType.ROOM;
            case "propriete", "propriété", "property" -> GuildKeyManager.AccessType.PROPERTY;
            case "guilde", "guild" -> GuildKeyManager.AccessType.GUILD;
            default -> null;
        };
    }

    /**
     * The stored access type is a string; if it no longer parses, the raw value is shown as is
     * rather than failing the whole info display.
     */
    private static String typeDisplay(String value) {
        GuildKeyManager.AccessType type = GuildKeyManager.AccessType.parse(value);
        return type == null ? value : type.displayName();
    }
}
