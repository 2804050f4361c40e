/*
 * Registers the staff-only /ambiance command tree and a /reloadambiance shortcut with Brigadier,
 * and turns each subcommand into a call on AmbientZoneManager whose outcome is sent back to the
 * sender. Zones are built in steps: the selection tool marks two corners, set zone turns that
 * selection into a numbered zone, set son attaches sound layers per channel and period, and set
 * fondu tunes the fade. Brigadier only enforces numeric ranges, so handlers recheck text arguments
 * against the manager, reply with an error and return 0 on failure, and on success log through
 * CommandSupport.staffLog and return 1. Suggestion providers read the manager's lists and zones
 * afresh on each completion request.
 */
package fr.renrenix.rp.commands.ambience;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.data.AmbientZoneManager;
import fr.renrenix.rp.data.DungeonSelectionManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2186;
import net.minecraft.class_2232;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Holds only static registration and handler methods; the private constructor keeps it from being
 * instantiated.
 */
public final class AmbienceCommands {
    /**
     * Sound ids offered in tab completion next to the manager's bundled sounds; they are hints
     * only, so any typed id still goes through isValidSound in setAmbientSound.
     */
    private static final List<String> COMMON_AMBIENT_SOUNDS = List.of(
            "renrenix_rp:ambient.outside.wind", "renrenix_rp:ambient.outside.arctic_wind",
            "renrenix_rp:ambient.outside.desert_wind",
            "renrenix_rp:ambient.silence",
            "minecraft:ambient.cave", "minecraft:ambient.underwater.loop",
            "minecraft:block.water.ambient", "minecraft:weather.rain");
    /**
     * Suggests the manager's environment words, but the word argument accepts any token, which is
     * why createAmbientZone checks isValidEnvironment itself.
     */
    private static final SuggestionProvider<class_2168> AMBIENT_ENVIRONMENT_SUGGESTIONS = (context, builder)
            -> class_2172.method_9265(AmbientZoneManager.ENVIRONMENTS, builder);
    /**
     * Channel and period providers below follow the same pattern: they suggest the manager's
     * constant lists, and the handlers reject other words with isValidChannel and isValidPeriod.
     */
    private static final SuggestionProvider<class_2168> AMBIENT_CHANNEL_SUGGESTIONS = (context, builder)
            -> class_2172.method_9265(AmbientZoneManager.CHANNELS, builder);
    private static final SuggestionProvider<class_2168> AMBIENT_PERIOD_SUGGESTIONS = (context, builder)
            -> class_2172.method_9265(AmbientZoneManager.PERIODS, builder);
    /**
     * Concatenates the common list first and the bundled sounds second, then distinct keeps only
     * the first occurrence of an id found in both, so each sound is suggested once.
     */
    private static final SuggestionProvider<class_2168> AMBIENT_SOUND_SUGGESTIONS = (context, builder)
            -> class_2172.method_9265(java.util.stream.Stream.concat(
            COMMON_AMBIENT_SOUNDS.stream(),
            AmbientZoneManager.bundledSounds().stream()).distinct()
            .toList(), builder);
    /**
     * Rebuilt on every completion request from the zones known to the sender's server, pairing
     * each zone id with its format() text, so zones created or deleted a moment ago are reflected
     * immediately.
     */
    private static final SuggestionProvider<class_2168> AMBIENT_ZONE_ID_SUGGESTIONS = (context, builder)
            -> CommandSupport.suggestIds(builder,
            AmbientZoneManager.list(context.getSource().method_9211()).stream()
                    .map(zone -> new CommandSupport.IdSuggestion(zone.id, zone.format())).toList());

    private AmbienceCommands() {
    }

    /**
     * The isStaff requirement sits on the root node, so every subcommand is hidden from and
     * refused to non-staff senders. Brigadier rejects out-of-range numbers before a handler runs:
     * priority -100 to 100, height -64 to 512, volumes 0.01 to 1.0, fade 0.5 to 15 seconds, and
     * ids of at least 1, so "/ambiance remove zone 0" fails at parse time. The zone name is a
     * greedy string and must stay the last argument, because it swallows the rest of the input
     * including spaces.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Without arguments /ambiance prints help; status and reload each have a form without a
        // player (the sender, or everyone for reload) and one taking a "joueur" player argument.
        // The sound argument is parsed as a resource location and passed on as its toString()
        // text.
        dispatcher.register(class_2170.method_9247("ambiance")
                .requires(RenrenixPermissions::isStaff)
                .executes(context -> showAmbianceHelp(context.getSource()))
                .then(class_2170.method_9247("status")
                        .executes(context -> showAmbianceStatus(context.getSource()))
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> showAmbianceStatus(context.getSource(),
                                        class_2186.method_9315(context, "joueur")))))
                .then(class_2170.method_9247("reload")
                        .executes(context -> reloadAmbiance(context.getSource(), null))
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(context -> reloadAmbiance(context.getSource(),
                                        class_2186.method_9315(context, "joueur")))))
                .then(class_2170.method_9247("list")
                        .executes(context -> listAmbientZones(context.getSource())))
                .then(class_2170.method_9247("wand")
                        .executes(context -> giveAmbianceTool(context.getSource())))
                .then(class_2170.method_9247("set")
                        .then(class_2170.method_9247("zone")
                                .then(class_2170.method_9244("environnement", StringArgumentType.word())
                                        .suggests(AMBIENT_ENVIRONMENT_SUGGESTIONS)
                                        .then(class_2170.method_9244("priorite",
                                                        IntegerArgumentType.integer(-100, 100))
                                                .then(class_2170.method_9244("nom",
                                                                StringArgumentType.greedyString())
                                                        .executes(context -> createAmbientZone(context.getSource(),
                                                                StringArgumentType.getString(context, "environnement"),

                                                                IntegerArgumentType.getInteger(context, "priorite"),
                                                                StringArgumentType.getString(context, "nom"))))))
                        )
                        .then(class_2170.method_9247("ventauto")
                                .then(class_2170.method_9244("hauteur",
                                                IntegerArgumentType.integer(-64, 512))
                                        .then(class_2170.method_9244("volume",
                                                        FloatArgumentType.floatArg(0.01F, 1.0F))
                                                .executes(context -> setAutomaticWind(context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "hauteur"),
                                                        FloatArgumentType.getFloat(context, "volume")))))
                        )
                        .then(class_2170.method_9247("son")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(AMBIENT_ZONE_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("canal", StringArgumentType.word())
                                                .suggests(AMBIENT_CHANNEL_SUGGESTIONS)
                                                .then(class_2170.method_9244("periode", StringArgumentType.word())
                                                        .suggests(AMBIENT_PERIOD_SUGGESTIONS)
                                                        .then(class_2170.method_9244("son",
                                                                        class_2232.method_9441())
                                                                .suggests(AMBIENT_SOUND_SUGGESTIONS)
                                                                .then(class_2170.method_9244("volume",
                                                                                FloatArgumentType.floatArg(0.01F, 1.0F))
                                                                        .executes(context -> setAmbientSound(
                                                                                context.getSource(),
                                                                                IntegerArgumentType.getInteger(context, "id"),
                                                                                StringArgumentType.getString(context, "canal"),
                                                                                StringArgumentType.getString(context, "periode"),
                                                                                class_2232.method_9443(context, "son")
                                                                                        .toString(),
                                                                                FloatArgumentType.getFloat(context, "volume"))))))))
                        )
                        .then(class_2170.method_9247("fondu")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(AMBIENT_ZONE_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("secondes",
                                                        FloatArgumentType.floatArg(0.5F, 15.0F))
                                                .executes(context -> setAmbientFade(context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "id"),
                                                        FloatArgumentType.getFloat(context, "secondes"))))))
                )
                .then(class_2170.method_9247("remove")
                        .then(class_2170.method_9247("ventauto")
                                .executes(context -> removeAutomaticWind(context.getSource())))
                        .then(class_2170.method_9247("zone")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(AMBIENT_ZONE_ID_SUGGESTIONS)
                                        .executes(context -> removeAmbientZone(context.getSource(),

                                                IntegerArgumentType.getInteger(context, "id"))))
                        )
                        .then(class_2170.method_9247("son")
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(AMBIENT_ZONE_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("canal", StringArgumentType.word())
                                                .suggests(AMBIENT_CHANNEL_SUGGESTIONS)
                                                .then(class_2170.method_9244("periode", StringArgumentType.word())
                                                        .suggests(AMBIENT_PERIOD_SUGGESTIONS)
                                                        .executes(context -> removeAmbientSound(context.getSource(),
                                                                IntegerArgumentType.getInteger(context, "id"),
                                                                StringArgumentType.getString(context, "canal"),
                                                                StringArgumentType.getString(context, "periode"))))))
                        ))
        );

        // A second root that repeats the reload branch under its own name, with the same staff
        // check, so both spellings reach reloadAmbiance with null for all players or with the
        // chosen player.
        dispatcher.register(class_2170.method_9247("reloadambiance")
                .requires(RenrenixPermissions::isStaff)
                .executes(context -> reloadAmbiance(context.getSource(), null))
                .then(class_2170.method_9244("joueur", class_2186.method_9305())
                        .executes(context -> reloadAmbiance(context.getSource(),
                                class_2186.method_9315(context, "joueur")))));
    }

    /**
     * Prints fixed text and always returns 1; the channel and period words here are written out by
     * hand, so they must be edited if the manager's lists change.
     */
    private static int showAmbianceHelp(class_2168 source) {
        CommandSupport.reply(source, RpText.header("Ambiances sonores"));
        CommandSupport.reply(source, RpText.info("1. /ambiance wand, puis sélectionnez deux coins."));
        CommandSupport.reply(source, RpText.info(
                "2. /ambiance set zone <exterieur|interieur> <priorité> <nom>"));
        CommandSupport.reply(source, RpText.info(
                "3. /ambiance set son <id> <canal> <toujours|jour|nuit> <son> <volume>"));
        CommandSupport.reply(source, RpText.info(
                "Canaux : musique, extérieur, intérieur, vent, eau, nature et effet."));
        CommandSupport.reply(source, RpText.info(
                "Vent d'altitude : /ambiance set ventauto <hauteur> <volume> ou /ambiance remove ventauto."));
        CommandSupport.reply(source, RpText.info(
                "Une zone intérieure plus prioritaire remplace progressivement les sons extérieurs."));
        CommandSupport.reply(source, RpText.info(
                "Commandes utiles : /ambiance status, /ambiance list, /ambiance set fondu, /ambiance remove."));
        return 1;
    }

    /**
     * Only a player can hold the tool, so a null from commandPlayer ends the command with 0 before
     * anything is given. The item comes from DungeonSelectionManager, so ambience zones reuse the
     * same corner selection as dungeons.
     */
    private static int giveAmbianceTool(class_2168 source) {
        class_3222 player = CommandSupport.commandPlayer(source);
        if (player == null) {
            return 0;
        }
        CommandSupport.giveOrDrop(player, DungeonSelectionManager.createTool());
        CommandSupport.reply(source, RpText.success(
                "Outil de sélection donné. Clic gauche = position 1, clic droit = position 2."));
        CommandSupport.staffLog(source, "ambiance wand");
        return 1;
    }

    /**
     * The environment word is checked before the selection is fetched, so a typo fails even when
     * no corners are set; a null selection from requireDungeonSelection returns 0 without creating
     * anything.
     */
    private static int createAmbientZone(class_2168 source, String environment, int priority, String name) {
        if (!AmbientZoneManager.isValidEnvironment(environment)) {
            CommandSupport.reply(source, RpText.error(
                    "Environnement invalide : utilisez exterieur ou interieur."));
            return 0;
        }
        DungeonSelectionManager.Selection selection = CommandSupport.requireDungeonSelection(source);
        if (selection == null) {
            return 0;
        }

        // The zone gets its id from the manager; that id is echoed in the follow-up hint so the
        // next step, /ambiance set son <id>, can be typed directly.
        AmbientZoneManager.Zone zone = AmbientZoneManager.create(
                source.method_9225(), environment, priority, name,
                selection.first(), selection.second());
        CommandSupport.reply(source, RpText.success("Zone d'ambiance créée : " + zone.format()));
        CommandSupport.reply(source, RpText.info(
                "Ajoutez maintenant ses couches avec /ambiance set son " + zone.id + " ..."));
        CommandSupport.staffLog(source, "ambiance set zone #" + zone.id
                + " " + zone.environment + " priorité=" + zone.priority);
        return 1;
    }

    /**
     * Checks run in a fixed order, zone existence, channel, period, then sound id, and the first
     * failure replies and returns 0, so a wrong channel on a missing zone reports only the missing
     * zone. The channel error lists CHANNELS joined with ", ". setLayer can still return null
     * after all checks pass, which is reported as a save failure.
     */
    private static int setAmbientSound(class_2168 source, int id, String channel, String period,
                                       String sound, float volume) {
        if (AmbientZoneManager.get(source.method_9211(), id) == null) {
            CommandSupport.reply(source, RpText.error("Aucune zone d'ambiance avec l'ID #" + id + "."));
            return 0;
        }
        if (!AmbientZoneManager.isValidChannel(channel)) {
            CommandSupport.reply(source, RpText.error("Canal invalide. Canaux : "
                    + String.join(", ", AmbientZoneManager.CHANNELS) + "."));
            return 0;
        }
        if (!AmbientZoneManager.isValidPeriod(period)) {
            CommandSupport.reply(source, RpText.error(
                    "Période invalide : utilisez toujours, jour ou nuit."));
            return 0;
        }
        if (!AmbientZoneManager.isValidSound(sound)) {
            CommandSupport.reply(source, RpText.error(
                    "Identifiant de son invalide : " + sound + "."));
            return 0;
        }

        AmbientZoneManager.Layer layer = AmbientZoneManager.setLayer(
                source.method_9211(), id, channel, period, sound, volume);
        if (layer == null) {
            CommandSupport.reply(source, RpText.error(
                    "Impossible d'enregistrer cette couche sonore."));
            return 0;
        }

        CommandSupport.reply(source, RpText.success(
                "Son configuré dans la zone #" + id + " : " + layer.format()));
        CommandSupport.staffLog(source, "ambiance set son #" + id + " "
                + layer.channel + "/" + layer.period + " " + layer.sound);
        return 1;
    }

    /**
     * setFade returns null for an unknown id, which doubles as the not-found check. The reply
     * reads zone.fadeTicks back and divides by 20 ticks per second, printing one decimal, so it
     * shows the value actually stored; for example 50 ticks prints "2.5".
     */
    private static int setAmbientFade(class_2168 source, int id, float seconds) {
        AmbientZoneManager.Zone zone = AmbientZoneManager.setFade(source.method_9211(), id, seconds);
        if (zone == null) {
            CommandSupport.reply(source, RpText.error("Aucune zone d'ambiance avec l'ID #" + id + "."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success(
                "Fondu de la zone #" + id + " réglé sur "
                        + String.format(java.util.Locale.ROOT, "%.1f", zone.fadeTicks / 20.0F)
                        + " seconde(s)."));
        CommandSupport.staffLog(source, "ambiance set fondu #" + id
                + " ticks=" + zone.fadeTicks);
        return 1;
    }

    /**
     * setHighAltitudeWind has no failure path here, so its result is used directly. The reply and
     * log print wind.minimumY and wind.volume as the manager stored them rather than the typed
     * arguments.
     */
    private static int setAutomaticWind(class_2168 source, int minimumY, float volume) {
        AmbientZoneManager.HighAltitudeWind wind = AmbientZoneManager.setHighAltitudeWind(
                source.method_9211(), minimumY, volume);
        CommandSupport.reply(source, RpText.success(
                "Vent d'altitude configuré : " + wind.format()));
        CommandSupport.reply(source, RpText.info(
                "Il s'arrête automatiquement dans les zones intérieures."));
        CommandSupport.staffLog(source, "ambiance set ventauto y="
                + wind.minimumY + " volume=" + wind.volume);
        return 1;
    }

    /**
     * Returns 1 whether or not the wind was active; only the message differs, and the action is
     * logged in both cases.
     */
    private static int removeAutomaticWind(class_2168 source) {
        boolean changed = AmbientZoneManager.disableHighAltitudeWind(source.method_9211());
        if (changed) {
            CommandSupport.reply(source, RpText.success("Vent automatique d'altitude désactivé."));
        } else {
            CommandSupport.reply(source, RpText.info(
                    "Le vent automatique d'altitude était déjà désactivé."));
        }
        CommandSupport.staffLog(source, "ambiance remove ventauto");
        return 1;
    }

    /**
     * delete reports false for an unknown id, which is the only error this handler produces.
     */
    private static int removeAmbientZone(class_2168 source, int id) {
        if (!AmbientZoneManager.delete(source.method_9211(), id)) {
            CommandSupport.reply(source, RpText.error("Aucune zone d'ambiance avec l'ID #" + id + "."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Zone d'ambiance #" + id + " supprimée."));
        CommandSupport.staffLog(source, "ambiance remove zone #" + id);
        return 1;
    }

    /**
     * Channel and period are validated before the zone is touched. Zone existence is not checked
     * on its own, so a missing zone and a missing layer both yield the same "Aucun son" message.
     */
    private static int removeAmbientSound(class_2168 source, int id, String channel, String period) {
        if (!AmbientZoneManager.isValidChannel(channel) || !AmbientZoneManager.isValidPeriod(period)) {
            CommandSupport.reply(source, RpText.error("Canal ou période invalide."));
            return 0;
        }
        if (!AmbientZoneManager.removeLayer(source.method_9211(), id, channel, period)) {
            CommandSupport.reply(source, RpText.error(
                    "Aucun son " + channel + "/" + period + " dans la zone #" + id + "."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success(
                "Son " + channel + "/" + period + " retiré de la zone #" + id + "."));
        CommandSupport.staffLog(source, "ambiance remove son #" + id + " "
                + channel + "/" + period);
        return 1;
    }

    /**
     * The automatic wind line is printed first, even when no zones exist. The result is
     * zones.size(), and 1 for an empty list, so no zones and one zone both return 1. Volumes use
     * Locale.ROOT with two decimals so the decimal point is "." whatever the server locale.
     */
    private static int listAmbientZones(class_2168 source) {
        List<AmbientZoneManager.Zone> zones = AmbientZoneManager.list(source.method_9211());
        CommandSupport.reply(source, RpText.header("Zones d'ambiance"));
        CommandSupport.reply(source, RpText.field("Vent automatique",
                AmbientZoneManager.getHighAltitudeWind(source.method_9211()).format()));
        if (zones.isEmpty()) {
            CommandSupport.reply(source, RpText.info("Aucune zone configurée."));
            return 1;
        }
        for (AmbientZoneManager.Zone zone : zones) {
            CommandSupport.reply(source, RpText.info(zone.format()));
            for (AmbientZoneManager.Layer layer : zone.layers) {
                CommandSupport.reply(source, RpText.field("  " + layer.channel + "/" + layer.period,
                        layer.sound + " — volume "
                                + String.format(java.util.Locale.ROOT, "%.2f", layer.volume)));
            }
        }
        return zones.size();
    }

    /**
     * Form used when no player argument is given: the sender must itself be a player, otherwise
     * the command returns 0.
     */
    private static int showAmbianceStatus(class_2168 source) {
        class_3222 player = CommandSupport.commandPlayer(source);
        return player == null ? 0 : showAmbianceStatus(source, player);
    }

    /**
     * resolve works out what applies to the player's current position. A zoneId of 0 means no
     * numbered zone matched; with no layers nothing applies, but with layers the state comes from
     * the automatic layer, such as the altitude wind. Fade ticks are divided by 20 to show seconds
     * with one decimal, and each active layer is printed as channel, sound and volume.
     */
    private static int showAmbianceStatus(class_2168 source, class_3222 player) {
        AmbientZoneManager.ResolvedState state = AmbientZoneManager.resolve(player);
        CommandSupport.reply(source, RpText.header(
                "Ambiance de " + player.method_7334().getName()));
        // Both signs of "nothing here" must hold; a zone with no active layers for the current
        // period falls through to the detailed display below.
        if (state.zoneId() == 0 && state.layers().isEmpty()) {
            CommandSupport.reply(source, RpText.info("Aucune zone d'ambiance à cette position."));
            return 1;
        }
        // Id 0 with layers means an automatic layer rather than a numbered zone, so no "#" id is
        // shown.
        if (state.zoneId() == 0) {
            CommandSupport.reply(source, RpText.field("Zone",
                    "Couche automatique — " + state.zoneName()));
        } else {
            CommandSupport.reply(source, RpText.field("Zone",
                    "#" + state.zoneId() + " — " + state.zoneName()));
        }
        CommandSupport.reply(source, RpText.field("Type",
                state.environment() + " — " + state.period()));
        CommandSupport.reply(source, RpText.field("Fondu",
                String.format(java.util.Locale.ROOT, "%.1f", state.fadeTicks() / 20.0F) + " seconde(s)"));
        if (state.layers().isEmpty()) {
            CommandSupport.reply(source, RpText.info(
                    "Cette zone ne possède aucun son actif pour cette période."));
        } else {
            for (AmbientZoneManager.ActiveLayer layer : state.layers()) {
                CommandSupport.reply(source, RpText.field(layer.channel(),
                        layer.sound() + " — volume "
                                + String.format(java.util.Locale.ROOT, "%.2f", layer.volume())));
            }
        }
        return 1;
    }

    /**
     * The configuration is reloaded once before any sync, so every sync pushes the fresh data. A
     * null target means every player in the server's player list is synced; otherwise only the
     * target is, and the log line names that player.
     */
    private static int reloadAmbiance(class_2168 source, class_3222 target) {
        MinecraftServer server = source.method_9211();
        AmbientZoneManager.reload(server);
        if (target != null) {
            AmbientZoneManager.sync(target);
            CommandSupport.reply(source,
                    RpText.success("Ambiance rechargée pour " + target.method_7334().getName() + "."));
        } else {
            // Each player in the server's player list is synced one by one with the freshly loaded
            // configuration.
            for (class_3222 player : server.method_3760().method_14571()) {
                AmbientZoneManager.sync(player);
            }
            CommandSupport.reply(source,
                    RpText.success("Configuration des ambiances rechargée pour tous les joueurs."));
        }
        CommandSupport.staffLog(source, target == null
                ? "ambiance reload" : "ambiance reload " + target.method_7334().getName());
        return 1;
    }
}
