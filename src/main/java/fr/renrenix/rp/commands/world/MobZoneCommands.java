/*
 * Registers the staff and administrator chat commands that manage two kinds of mob areas kept by
 * MobZoneManager: mob zones and allowed-spawn zones. Mob zones can be created, listed, deleted,
 * given a spawn point, inspected, teleported to and repaired; allowed-spawn zones can be created,
 * listed and removed. Each Brigadier executor parses its arguments and hands them to a private
 * helper. That helper calls MobZoneManager, replies through CommandSupport and RpText, and returns
 * 0 on failure or a positive count on success. register must run once with the dispatcher before
 * any of these commands can be typed.
 */
package fr.renrenix.rp.commands.world;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.renrenix.rp.api.security.RenrenixSecurity;
import fr.renrenix.rp.api.security.SecurityCapability;
import fr.renrenix.rp.commands.support.CommandSuggestions;
import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.MobZoneManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2232;
import net.minecraft.class_2262;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class MobZoneCommands {
    /**
     * Values only offered as tab-completion for the "delai" argument; that argument still accepts
     * any whole number from 1 to 3600.
     */
    private static final List<String> MOB_RESPAWN_DELAYS = List.of("30", "60", "120", "300", "600");

    /**
     * Completes zone ids from MobZoneManager.list, pairing each id with the zone's formatted text
     * so the suggestion shows what the number refers to.
     */
    private static final SuggestionProvider<class_2168> MOB_ZONE_ID_SUGGESTIONS = (context, builder) -> CommandSupport.suggestIds(
            builder,
            MobZoneManager.list(context.getSource().method_9211()).stream()
                    .map(zone -> new CommandSupport.IdSuggestion(zone.id, zone.format()))
                    .toList()
    );

    /**
     * Same pattern as the mob zone suggestions, but fed from the allowed-spawn list, so ids from
     * one list are never offered for the other list's commands.
     */
    private static final SuggestionProvider<class_2168> ALLOWED_SPAWN_ZONE_ID_SUGGESTIONS = (context, builder) -> CommandSupport.suggestIds(
            builder,
            MobZoneManager.listAllowedSpawns(context.getSource().method_9211()).stream()
                    .map(zone -> new CommandSupport.IdSuggestion(zone.id, zone.format()))
                    .toList()
    );

    private static final SuggestionProvider<class_2168> MOB_RESPAWN_DELAY_SUGGESTIONS = (context, builder) ->
            class_2172.method_9265(MOB_RESPAWN_DELAYS, builder);

    private MobZoneCommands() {}

    /**
     * Entry point for the whole command set; the two groups are independent and may register in
     * either order.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        registerMobZones(dispatcher);
        registerAllowedSpawnZones(dispatcher);
    }

    private static void registerMobZones(CommandDispatcher<class_2168> dispatcher) {
        // Three executable depths share one node chain. Without "nombre", maxMobs and delay are
        // both 0, which createMobZone reports as an automatic quantity. With "nombre" only, the
        // delay defaults to 60 seconds. With "delai", both values come from the player. For
        // example, "setchunkmob zombie ~ ~ ~ ~10 ~ ~10 20" creates a zone with maxMobs 20 and a
        // delay of 60.
        dispatcher.register(class_2170.method_9247("setchunkmob")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("mob", class_2232.method_9441())
                        .suggests(CommandSuggestions.MOB_SUGGESTIONS)
                        .then(class_2170.method_9244("debut", class_2262.method_9698())
                                .then(class_2170.method_9244("fin", class_2262.method_9698())
                                        .executes(context -> createMobZone(
                                                context.getSource(), class_2232.method_9443(context, "mob").toString(),
                                                class_2262.method_48299(context, "debut"), class_2262.method_48299(context, "fin"), 0, 0))
                                        .then(class_2170.method_9244("nombre", IntegerArgumentType.integer(1, 500))
                                                .executes(context -> createMobZone(
                                                        context.getSource(), class_2232.method_9443(context, "mob").toString(),
                                                        class_2262.method_48299(context, "debut"), class_2262.method_48299(context, "fin"), IntegerArgumentType.getInteger(context, "nombre"), 60))
                                                .then(class_2170.method_9244("delai", IntegerArgumentType.integer(1, 3600))
                                                        .suggests(MOB_RESPAWN_DELAY_SUGGESTIONS)
                                                        .executes(context -> createMobZone(
                                                                context.getSource(), class_2232.method_9443(context, "mob").toString(),
                                                                class_2262.method_48299(context, "debut"), class_2262.method_48299(context, "fin"), IntegerArgumentType.getInteger(context, "nombre"), IntegerArgumentType.getInteger(context, "delai")))))))));

        // Registering the same literal again merges into the existing "setchunkmob" node in
        // Brigadier, so this only adds the "spawn" branch beside the "mob" argument. Because
        // Brigadier tries an exactly matching literal first, a mob argument typed as "spawn" is
        // read as this branch.
        dispatcher.register(class_2170.method_9247("setchunkmob")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9247("spawn")
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1)).suggests(MOB_ZONE_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("here").executes(context -> setMobZoneSpawn(
                                        context.getSource(), IntegerArgumentType.getInteger(context, "id"), context.getSource().method_9207().method_24515())))
                                .then(class_2170.method_9244("position", class_2262.method_9698()).executes(context -> setMobZoneSpawn(
                                        context.getSource(), IntegerArgumentType.getInteger(context, "id"), class_2262.method_48299(context, "position")))))));

        dispatcher.register(class_2170.method_9247("setlistchunkmob")
                .requires(RenrenixPermissions::isStaff)
                .executes(context -> {
                    // Plain listing that prints only each zone's formatted line; "chunkmob list"
                    // gives the detailed view with live counts.
                    List<MobZoneManager.Zone> zones = MobZoneManager.list(context.getSource().method_9211());
                    if (zones.isEmpty()) {
                        CommandSupport.reply(context.getSource(), RpText.info("Aucune zone de monstres configurée."));
                        // An empty list still counts as success (1), while a non-empty list
                        // returns the number of zones shown.
                        return 1;
                    }
                    for (MobZoneManager.Zone zone : zones) {
                        CommandSupport.reply(context.getSource(), RpText.info(zone.format()));
                    }
                    return zones.size();
                }));

        dispatcher.register(class_2170.method_9247("delchunkmob")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1)).suggests(MOB_ZONE_ID_SUGGESTIONS)
                        .executes(context -> {
                            int id = IntegerArgumentType.getInteger(context, "id");
                            // remove returning false covers any id that is not stored, so deleting
                            // the same id twice fails the second time with result 0.
                            if (!MobZoneManager.remove(context.getSource().method_9211(), id)) {
                                CommandSupport.reply(context.getSource(), RpText.error("Zone introuvable."));
                                return 0;
                            }
                            CommandSupport.reply(context.getSource(), RpText.success("Zone supprimée : #" + id));
                            return 1;
                        })));

        // Groups the inspection and maintenance subcommands; each one takes a zone id of 1 or more
        // and completes it from the mob zone list.
        dispatcher.register(class_2170.method_9247("chunkmob")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9247("list").executes(context -> listMobZones(context.getSource())))
                .then(class_2170.method_9247("info")
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1)).suggests(MOB_ZONE_ID_SUGGESTIONS)
                                .executes(context -> showMobZoneInfo(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))
                .then(class_2170.method_9247("tp")
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1)).suggests(MOB_ZONE_ID_SUGGESTIONS)
                                .executes(context -> teleportToMobZone(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))
                .then(class_2170.method_9247("repair")
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1)).suggests(MOB_ZONE_ID_SUGGESTIONS)
                                .executes(context -> repairMobZone(context.getSource(), IntegerArgumentType.getInteger(context, "id"))))));
    }

    /**
     * The mob string is checked against the value from method_9225 before anything is stored, so
     * an unknown id never creates a zone. The zone is added with that same value, and the two
     * corners are passed as raw integer coordinates. maxMobs of 0 selects the automatic quantity;
     * any positive value is shown with its delay. For example, 20 and 120 give " Quantité maximale
     * : 20. Respawn : 120s après une mort."
     */
    private static int createMobZone(class_2168 source, String mob, class_2338 start, class_2338 end, int maxMobs, int respawnDelaySeconds) {
        if (!MobZoneManager.isValidMob(source.method_9225(), mob)) {
            CommandSupport.reply(source, RpText.error("Mob invalide."));
            return 0;
        }
        MobZoneManager.Zone zone = MobZoneManager.add(source.method_9225(), mob,
                start.method_10263(), start.method_10264(), start.method_10260(),
                end.method_10263(), end.method_10264(), end.method_10260(), maxMobs, respawnDelaySeconds);
        String suffix = maxMobs > 0
                ? " Quantité maximale : " + maxMobs + ". Respawn : " + respawnDelaySeconds + "s après une mort."
                : " Quantité automatique.";
        CommandSupport.reply(source, RpText.success("Zone de monstres créée : " + zone.format() + "." + suffix));
        return 1;
    }

    private static int setMobZoneSpawn(class_2168 source, int id, class_2338 pos) {
        // A null result from setSpawn stands for two failures that the reply cannot tell apart: no
        // zone with that id for this source, or a point outside the zone.
        MobZoneManager.Zone zone = MobZoneManager.setSpawn(source.method_9225(), id, pos);
        if (zone == null) {
            CommandSupport.reply(source, RpText.error("Zone introuvable dans ce monde, ou point de spawn hors de la zone."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Point de spawn défini pour la zone #" + id + " : " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260() + "."));
        return 1;
    }

    private static int listMobZones(class_2168 source) {
        // Lists every zone with live data, so each line triggers its own MobZoneManager lookups;
        // the cost grows with the number of zones.
        List<MobZoneManager.Zone> zones = MobZoneManager.list(source.method_9211());
        if (zones.isEmpty()) {
            CommandSupport.reply(source, RpText.info("Aucune zone ChunkMob configurée."));
            return 1;
        }
        CommandSupport.reply(source, RpText.header("Zones ChunkMob"));
        for (MobZoneManager.Zone zone : zones) {
            // The living count is computed once and passed into runtimeState, so the count shown
            // and the state shown come from the same measurement.
            int active = MobZoneManager.countLiving(source.method_9211(), zone);
            CommandSupport.reply(source, RpText.info("#" + zone.id + " " + zone.mob
                    + " | Monde : " + zone.world
                    + " | Centre : " + formatCenter(zone)
                    + " | Rayon : " + zone.horizontalRadius()
                    + " | Profils : " + zone.profileCount()
                    + " | Mobs actifs : " + active
                    + " | État : " + MobZoneManager.runtimeState(source.method_9211(), zone, active)));
        }
        return zones.size();
    }

    /**
     * Prints one zone in detail and returns 1 if it exists, or 0 with an error if find gives an
     * empty Optional.
     */
    private static int showMobZoneInfo(class_2168 source, int id) {
        MobZoneManager.Zone zone = MobZoneManager.find(source.method_9211(), id).orElse(null);
        if (zone == null) {
            CommandSupport.reply(source, RpText.error("Zone ChunkMob introuvable : #" + id + "."));
            return 0;
        }
        int active = MobZoneManager.countLiving(source.method_9211(), zone);
        // A zone with maxMobs of 0 or less shows the configured mobZoneMaxPerZone as its cap. For
        // example, maxMobs 0, a config value of 12 and 3 living mobs print "Population : 3/12".
        int maximum = zone.maxMobs > 0 ? zone.maxMobs : RenrenixConfig.get(source.method_9211()).mobZoneMaxPerZone;
        CommandSupport.reply(source, RpText.header("ChunkMob #" + zone.id));
        CommandSupport.reply(source, RpText.info("Mob : " + zone.mob));
        CommandSupport.reply(source, RpText.info("Dimension : " + zone.world));
        CommandSupport.reply(source, RpText.info("Position : [" + zone.minX + " " + zone.minY + " " + zone.minZ + "] -> [" + zone.maxX + " " + zone.maxY + " " + zone.maxZ + "]"));
        CommandSupport.reply(source, RpText.info("Centre : " + formatCenter(zone) + " | Rayon : " + zone.horizontalRadius()));
        CommandSupport.reply(source, RpText.info("Population : " + active + "/" + maximum + " | Profils persistants : " + zone.profileCount()));
        // Negative stored delays are shown as 0s; the waiting time comes from MobZoneManager at
        // the time of the call.
        CommandSupport.reply(source, RpText.info("Respawn : " + Math.max(0, zone.respawnDelaySeconds) + "s | Attente : " + MobZoneManager.remainingRespawnSeconds(source.method_9211(), zone) + "s"));
        CommandSupport.reply(source, RpText.info("Spawn : " + (zone.spawnDefined ? zone.spawnX + " " + zone.spawnY + " " + zone.spawnZ : "automatique")));
        CommandSupport.reply(source, RpText.info("État : " + MobZoneManager.runtimeState(source.method_9211(), zone, active)));
        return 1;
    }

    /**
     * The zone must exist and its dimension must resolve through worldFor before the executing
     * player is fetched; each failure returns 0 without moving anyone.
     */
    private static int teleportToMobZone(class_2168 source, int id) throws CommandSyntaxException {
        MobZoneManager.Zone zone = MobZoneManager.find(source.method_9211(), id).orElse(null);
        if (zone == null) {
            CommandSupport.reply(source, RpText.error("Zone ChunkMob introuvable : #" + id + "."));
            return 0;
        }
        class_3218 world = MobZoneManager.worldFor(source.method_9211(), zone);
        if (world == null) {
            CommandSupport.reply(source, RpText.error("Dimension ChunkMob indisponible : " + zone.world + "."));
            return 0;
        }
        class_3222 player = source.method_9207();
        class_2338 target = MobZoneManager.teleportTarget(world, zone);
        // Adds 0.5 on X and Z to land in the middle of the target block while keeping its Y.
        // Target 10 64 -5 becomes 10.5 64.0 -4.5.
        class_243 destination = new class_243(target.method_10263() + 0.5D, target.method_10264(), target.method_10260() + 0.5D);
        // The position grant is recorded before the move below so that it already exists when the
        // teleport happens. It is tagged with the "renrenix_rp:chunkmob_tp" key and the zone id,
        // uses the same destination and world, and passes the fixed numbers 0.75 and 2000.
        RenrenixSecurity.grantPosition(
                player,
                SecurityCapability.TELEPORT,
                "renrenix_rp:chunkmob_tp",
                world,
                destination,
                0.75D,
                2000L,
                Map.of("zone", Integer.toString(id)));
        // Moves the player into the zone's world and keeps the current values from method_36454
        // and method_36455 unchanged.
        player.method_14251(world, destination.field_1352, destination.field_1351, destination.field_1350, player.method_36454(), player.method_36455());
        CommandSupport.reply(source, RpText.success("Téléportation vers la zone ChunkMob #" + id + "."));
        // Only successful teleports are written to the staff log; the failure paths above return
        // before this line.
        CommandSupport.staffLog(source, "chunkmob tp #" + id);
        return 1;
    }

    private static int repairMobZone(class_2168 source, int id) {
        // A RepairResult is always returned; found() tells a missing zone apart from a zone that
        // had nothing to fix, such as one with zero released slots.
        MobZoneManager.RepairResult result = MobZoneManager.repair(source.method_9211(), id);
        if (!result.found()) {
            CommandSupport.reply(source, RpText.error("Zone ChunkMob introuvable : #" + id + "."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success(
                "Audit ChunkMob #" + id + " : " + result.releasedSlots() + " slot(s) fantôme(s) libéré(s), "
                        + result.deferredSlots() + " différé(s) (chunk non chargé ou migration ancienne), "
                        + result.activeSlots() + " actif(s)."));
        // The log keeps released and deferred counts but not active slots, which only appear in
        // the reply.
        CommandSupport.staffLog(source, "chunkmob repair #" + id + " released=" + result.releasedSlots()
                + " deferred=" + result.deferredSlots());
        return 1;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server locale is, and %.1f
     * rounds to one decimal. A center of 100.5, 64, -20.5 prints "100.5 64.0 -20.5".
     */
    private static String formatCenter(MobZoneManager.Zone zone) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", zone.centerX(), zone.centerY(), zone.centerZ());
    }

    /**
     * Needs the administrator check rather than the staff check used for mob zones. Typing the
     * bare command and typing "list" do the same thing. "supprimer" and "retirer" are
     * interchangeable names for removal. The literal words take priority over the "mob" argument
     * when typed exactly.
     */
    private static void registerAllowedSpawnZones(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("autoriseapparition")
                .requires(RenrenixPermissions::isAdministrator)
                .executes(context -> listAllowedSpawnZones(context.getSource()))
                .then(class_2170.method_9247("list").executes(context -> listAllowedSpawnZones(context.getSource())))
                .then(class_2170.method_9247("supprimer")
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1)).suggests(ALLOWED_SPAWN_ZONE_ID_SUGGESTIONS)
                                .executes(context -> removeAllowedSpawnZone(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))
                .then(class_2170.method_9247("retirer")
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1)).suggests(ALLOWED_SPAWN_ZONE_ID_SUGGESTIONS)
                                .executes(context -> removeAllowedSpawnZone(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))
                .then(class_2170.method_9244("mob", class_2232.method_9441()).suggests(CommandSuggestions.MOB_SUGGESTIONS)
                        .then(class_2170.method_9244("debut", class_2262.method_9698())
                                .then(class_2170.method_9244("fin", class_2262.method_9698())
                                        .executes(context -> createAllowedSpawnZone(
                                                context.getSource(), class_2232.method_9443(context, "mob").toString(),
                                                class_2262.method_48299(context, "debut"), class_2262.method_48299(context, "fin")))))));
    }

    /**
     * Uses the same mob check as createMobZone but passes both corners whole to addAllowedSpawn.
     * It also logs every creation to staff, which mob zone creation does not do.
     */
    private static int createAllowedSpawnZone(class_2168 source, String mob, class_2338 start, class_2338 end) {
        if (!MobZoneManager.isValidMob(source.method_9225(), mob)) {
            CommandSupport.reply(source, RpText.error("Créature invalide."));
            return 0;
        }
        MobZoneManager.AllowedSpawnZone zone = MobZoneManager.addAllowedSpawn(source.method_9225(), mob, start, end);
        CommandSupport.reply(source, RpText.success("Zone d'apparition autorisée : " + zone.format() + "."));
        CommandSupport.staffLog(source, "autoriseapparition " + zone.format());
        return 1;
    }

    /**
     * Returns the number of listed zones, or 1 when none exist, mirroring the mob zone listing.
     */
    private static int listAllowedSpawnZones(class_2168 source) {
        List<MobZoneManager.AllowedSpawnZone> zones = MobZoneManager.listAllowedSpawns(source.method_9211());
        if (zones.isEmpty()) {
            CommandSupport.reply(source, RpText.info("Aucune zone d'apparition spécialement autorisée."));
            return 1;
        }
        CommandSupport.reply(source, RpText.header("Apparitions autorisées"));
        for (MobZoneManager.AllowedSpawnZone zone : zones) {
            CommandSupport.reply(source, RpText.info(zone.format()));
        }
        return zones.size();
    }

    private static int removeAllowedSpawnZone(class_2168 source, int id) {
        // A false result from removeAllowedSpawn means the id is not stored; the staff log is
        // written only after a successful removal.
        if (!MobZoneManager.removeAllowedSpawn(source.method_9211(), id)) {
            CommandSupport.reply(source, RpText.error("Zone d'apparition autorisée introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Zone d'apparition autorisée supprimée : #" + id + "."));
        CommandSupport.staffLog(source, "autoriseapparition supprimer #" + id);
        return 1;
    }
}
