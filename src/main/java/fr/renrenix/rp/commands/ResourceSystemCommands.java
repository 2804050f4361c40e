/*
 * Builds the staff-only command tree for regenerative mine zones, their ore weights, mine nodes
 * and mob drop tables, and leaves all stored state to RegenerativeMiningManager and
 * RenrenixMobDropManager. register hangs two identical subtrees off one gated "renrenix" literal,
 * and resourcesBranch assembles each subtree from the mines, ores, nodes and drops builders.
 * Handlers read the command arguments, call the manager, and turn its result into chat lines. Each
 * mutating handler except the node scan routes its MutationResult through finishMutation, which
 * reports the message and writes the audit entry only when the change succeeded. Listing handlers
 * cap their output and report how many lines were left out through showTruncated.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.renrenix.rp.data.RenrenixMobDropManager;
import fr.renrenix.rp.data.RegenerativeMiningManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.nio.file.Path;
import java.time.Duration;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2232;
import net.minecraft.class_2262;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Staff commands under /renrenix for regenerative mine zones, ore weights, nodes and mob drop
 * tables. Handlers return 0 on failure and a count or 1 otherwise. Each change or reload that
 * succeeds is written to the staff audit log.
 */
public final class ResourceSystemCommands {
    /**
     * Timer used by "mines create" when no minutes are given, so a bare create yields a 30 to 60
     * minute respawn range.
     */
    private static final int DEFAULT_MIN_MINUTES = 30;
    private static final int DEFAULT_MAX_MINUTES = 60;
    /**
     * One year in minutes (525,600). toSeconds multiplies it by 60 to get 31,536,000, which fits
     * an int, so no argument value accepted by the parser can overflow there.
     */
    private static final int MAX_MINUTES = 60 * 24 * 365;
    /**
     * Upper bound of the "weight" argument. The lower bound of 0.000001 is set where the argument
     * is declared, so the parser rejects zero and negative weights before setOre runs.
     */
    private static final double MAX_ORE_WEIGHT = 1_000_000.0D;
    /**
     * The caps from here to MAX_LISTED_ISSUES limit how many lines one listing sends to chat.
     * Anything past a cap is counted by showTruncated but not printed.
     */
    private static final int MAX_LISTED_ZONES = 50;
    private static final int MAX_LISTED_ORES = 50;
    private static final int MAX_LISTED_DROP_TABLES = 40;
    private static final int MAX_LISTED_ISSUES = 5;

    /**
     * Reads the zone list when a suggestion is requested, so zones created after registration are
     * offered without building the tree again.
     */
    private static final SuggestionProvider<class_2168> ZONE_ID_SUGGESTIONS = (context, builder) ->
            class_2172.method_9264(RegenerativeMiningManager.zones(context.getSource().method_9211()).stream()
                    .map(zone -> Integer.toString(zone.id())), builder);

    /**
     * Offers every identifier key of class_7923.field_41175. The argument itself still accepts any
     * identifier, so the manager has to reject unknown ids.
     */
    private static final SuggestionProvider<class_2168> BLOCK_ID_SUGGESTIONS =
            (context, builder) -> class_2172.method_9270(class_7923.field_41175.method_10235(), builder);

    /**
     * Only one tag is suggested, but "itemTagId" takes any identifier, so other tags can still be
     * typed by hand.
     */
    private static final SuggestionProvider<class_2168> TOOL_TAG_SUGGESTIONS = (context, builder) ->
            class_2172.method_9265(List.of("minecraft:pickaxes"), builder);

    private ResourceSystemCommands() {
    }

    /**
     * The isStaff requirement sits on the shared root, so it covers both aliases and every
     * subcommand under them. MineHelpCommands and MineVolumeCommands are then registered on the
     * same dispatcher.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("renrenix")
                .requires(RenrenixPermissions::isStaff)
                .then(resourcesBranch("ressources"))
                .then(resourcesBranch("resources")));

        MineHelpCommands.register(dispatcher);

        MineVolumeCommands.register(dispatcher);
    }

    /**
     * Called once for each alias, so each alias gets its own freshly built node tree. Running the
     * alias with no further argument shows the global status.
     */
    private static LiteralArgumentBuilder<class_2168> resourcesBranch(String branchName) {
        return class_2170.method_9247(branchName)
                .executes(context -> showGlobalStatus(context.getSource()))
                .then(class_2170.method_9247("reload").executes(context -> reloadAll(context.getSource())))
                .then(minesBranch())
                .then(oresBranch())
                .then(nodesBranch())
                .then(dropsBranch());
    }

    /**
     * "create" has three forms. With no minutes it uses the 30 and 60 defaults, with one value it
     * uses that value as the minimum, and with two values it uses both as given. This layer does
     * not check that the minimum is at most the maximum; the manager receives the values as typed.
     */
    private static LiteralArgumentBuilder<class_2168> minesBranch() {
        return class_2170.method_9247("mines")
                .then(class_2170.method_9247("list").executes(context -> listMines(context.getSource())))
                .then(class_2170.method_9247("create")
                        .then(class_2170.method_9244("name", StringArgumentType.string())
                                .then(class_2170.method_9244("debut", class_2262.method_9698())
                                        .then(class_2170.method_9244("fin", class_2262.method_9698())
                                                .executes(context -> createMine(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "name"),
                                                        class_2262.method_48299(context, "debut"),
                                                        class_2262.method_48299(context, "fin"),
                                                        DEFAULT_MIN_MINUTES,
                                                        DEFAULT_MAX_MINUTES))
                                                .then(class_2170.method_9244("minMinutes", IntegerArgumentType.integer(1, MAX_MINUTES))
                                                        .executes(context -> {
                                                            // With only a minimum the maximum becomes max(min,
                                                            // 60), which keeps the range ordered. A minimum of
                                                            // 20 gives 20..60, and a minimum of 90 gives 90..90.
                                                            int min = IntegerArgumentType.getInteger(context, "minMinutes");
                                                            return createMine(
                                                                    context.getSource(),
                                                                    StringArgumentType.getString(context, "name"),
                                                                    class_2262.method_48299(context, "debut"),
                                                                    class_2262.method_48299(context, "fin"),
                                                                    min,
                                                                    Math.max(min, DEFAULT_MAX_MINUTES));
                                                        })
                                                        .then(class_2170.method_9244("maxMinutes", IntegerArgumentType.integer(1, MAX_MINUTES))
                                                                .executes(context -> createMine(
                                                                        context.getSource(),
                                                                        StringArgumentType.getString(context, "name"),
                                                                        class_2262.method_48299(context, "debut"),
                                                                        class_2262.method_48299(context, "fin"),
                                                                        IntegerArgumentType.getInteger(context, "minMinutes"),
                                                                        IntegerArgumentType.getInteger(context, "maxMinutes")))))))))
                .then(class_2170.method_9247("enable")
                        .then(zoneIdArgument()
                                .then(class_2170.method_9244("enabled", BoolArgumentType.bool())
                                        .executes(context -> finishMutation(context.getSource(),
                                                RegenerativeMiningManager.setZoneEnabled(
                                                        context.getSource().method_9211(),
                                                        zoneId(context, "id"),
                                                        BoolArgumentType.getBool(context, "enabled")),
                                                "mine enable id=" + zoneId(context, "id")
                                                        + " enabled=" + BoolArgumentType.getBool(context, "enabled"))))))
                .then(class_2170.method_9247("timer")
                        .then(zoneIdArgument()
                                .then(class_2170.method_9244("minMinutes", IntegerArgumentType.integer(1, MAX_MINUTES))
                                        .then(class_2170.method_9244("maxMinutes", IntegerArgumentType.integer(1, MAX_MINUTES))
                                                .executes(context -> setMineTimer(
                                                        context.getSource(),
                                                        zoneId(context, "id"),
                                                        IntegerArgumentType.getInteger(context, "minMinutes"),
                                                        IntegerArgumentType.getInteger(context, "maxMinutes")))))))
                .then(class_2170.method_9247("tool")
                        .then(zoneIdArgument()
                                .then(class_2170.method_9244("itemTagId", class_2232.method_9441())
                                        .suggests(TOOL_TAG_SUGGESTIONS)
                                        .then(class_2170.method_9244("requireCorrectLevel", BoolArgumentType.bool())
                                                .executes(context -> setMineTool(
                                                        context.getSource(),
                                                        zoneId(context, "id"),
                                                        class_2232.method_9443(context, "itemTagId"),
                                                        BoolArgumentType.getBool(context, "requireCorrectLevel")))))))
                .then(class_2170.method_9247("delete")
                        .then(zoneIdArgument()
                                .executes(context -> finishMutation(context.getSource(),
                                        RegenerativeMiningManager.deleteZone(
                                                context.getSource().method_9211(),
                                                zoneId(context, "id"),
                                                false),
                                        "mine delete id=" + zoneId(context, "id")))));
    }

    /**
     * Every ores subcommand names its zone through zoneIdArgument, which uses the argument name
     * "id". The block is taken as an identifier and handed to the manager as a string.
     */
    private static LiteralArgumentBuilder<class_2168> oresBranch() {
        return class_2170.method_9247("ores")
                .then(class_2170.method_9247("list")
                        .then(zoneIdArgument()
                                .executes(context -> listOres(context.getSource(), zoneId(context, "id")))))
                .then(class_2170.method_9247("set")
                        .then(zoneIdArgument()
                                .then(class_2170.method_9244("blockId", class_2232.method_9441())
                                        .suggests(BLOCK_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("weight", DoubleArgumentType.doubleArg(0.000001D, MAX_ORE_WEIGHT))
                                                .executes(context -> setOre(
                                                        context.getSource(),
                                                        zoneId(context, "id"),
                                                        class_2232.method_9443(context, "blockId"),
                                                        DoubleArgumentType.getDouble(context, "weight")))))))
                .then(class_2170.method_9247("remove")
                        .then(zoneIdArgument()
                                .then(class_2170.method_9244("blockId", class_2232.method_9441())
                                        .suggests(BLOCK_ID_SUGGESTIONS)
                                        .executes(context -> {
                                            // Both arguments are read once, so the manager call
                                            // and the audit text use the same zone id and the same
                                            // block string.
                                            int zoneId = zoneId(context, "id");
                                            String block = class_2232.method_9443(context, "blockId").toString();
                                            return finishMutation(context.getSource(),
                                                    RegenerativeMiningManager.removeOre(
                                                            context.getSource().method_9211(),
                                                            zoneId,
                                                            block),
                                                    "ore remove zone=" + zoneId + " block=" + block);
                                        }))))
                .then(class_2170.method_9247("audit")
                        .then(zoneIdArgument()
                                .then(class_2170.method_9244("blockId", class_2232.method_9441())
                                        .suggests(BLOCK_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("enabled", BoolArgumentType.bool())
                                                .executes(context -> setOreAudit(
                                                        context.getSource(),
                                                        zoneId(context, "id"),
                                                        class_2232.method_9443(context, "blockId"),
                                                        BoolArgumentType.getBool(context, "enabled")))))));
    }

    /**
     * add, scan and list name their zone argument "zoneId", while force-zone uses "id" through
     * zoneIdArgument. Because the zoneId helper takes the argument name, each handler has to pass
     * the name its branch declared. Bare "list" passes null, which listNodes treats as all zones.
     */
    private static LiteralArgumentBuilder<class_2168> nodesBranch() {
        return class_2170.method_9247("nodes")
                .then(class_2170.method_9247("add")
                        .then(class_2170.method_9244("zoneId", IntegerArgumentType.integer(1))
                                .suggests(ZONE_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("pos", class_2262.method_9698())
                                        .executes(context -> addNode(
                                                context.getSource(),
                                                zoneId(context, "zoneId"),
                                                class_2262.method_48299(context, "pos"))))))
                .then(class_2170.method_9247("remove")
                        .then(class_2170.method_9244("pos", class_2262.method_9698())
                                .executes(context -> removeNode(
                                        context.getSource(),
                                        class_2262.method_48299(context, "pos")))))
                .then(class_2170.method_9247("scan")
                        .then(class_2170.method_9244("zoneId", IntegerArgumentType.integer(1))
                                .suggests(ZONE_ID_SUGGESTIONS)
                                .executes(context -> scanNodes(
                                        context.getSource(),
                                        zoneId(context, "zoneId")))))
                .then(class_2170.method_9247("list")
                        .executes(context -> listNodes(context.getSource(), null))
                        .then(class_2170.method_9244("zoneId", IntegerArgumentType.integer(1))
                                .suggests(ZONE_ID_SUGGESTIONS)
                                .executes(context -> listNodes(context.getSource(), zoneId(context, "zoneId")))))
                .then(class_2170.method_9247("inspect")
                        .then(class_2170.method_9244("pos", class_2262.method_9698())
                                .executes(context -> inspectNode(context.getSource(), class_2262.method_48299(context, "pos")))))
                .then(class_2170.method_9247("force")
                        .then(class_2170.method_9244("pos", class_2262.method_9698())
                                .executes(context -> forceNode(context.getSource(), class_2262.method_48299(context, "pos")))))
                .then(class_2170.method_9247("force-zone")
                        .then(zoneIdArgument()
                                .executes(context -> finishMutation(context.getSource(),
                                        RegenerativeMiningManager.forceZone(
                                                context.getSource().method_9211(),
                                                zoneId(context, "id")),
                                        "nodes force-zone id=" + zoneId(context, "id")))));
    }

    /**
     * "status" prints the report with its own header. "reload" here reloads only the drop tables
     * and leaves mine state alone.
     */
    private static LiteralArgumentBuilder<class_2168> dropsBranch() {
        return class_2170.method_9247("drops")
                .then(class_2170.method_9247("status")
                        .executes(context -> showDropStatus(
                                context.getSource(),
                                RenrenixMobDropManager.status(context.getSource().method_9211()),
                                false)))
                .then(class_2170.method_9247("list").executes(context -> listDrops(context.getSource())))
                .then(class_2170.method_9247("reload").executes(context -> reloadDrops(context.getSource())));
    }

    /**
     * Returns a new builder on every call. Children added under one subcommand therefore stay in
     * that subcommand and do not appear in the others.
     */
    private static RequiredArgumentBuilder<class_2168, Integer> zoneIdArgument() {
        return class_2170.method_9244("id", IntegerArgumentType.integer(1))
                .suggests(ZONE_ID_SUGGESTIONS);
    }

    /**
     * Both zone arguments are declared with IntegerArgumentType.integer(1), so the value returned
     * here is always at least 1.
     */
    private static int zoneId(CommandContext<class_2168> context, String argument) {
        return IntegerArgumentType.getInteger(context, argument);
    }

    /**
     * Shows the current snapshots from both managers without reloading anything. It returns 1 even
     * when the claim journal is reported as blocked, so that state reaches the staff member only
     * as an error-styled line.
     */
    private static int showGlobalStatus(class_2168 source) {
        MinecraftServer server = source.method_9211();
        RegenerativeMiningManager.Status mines = RegenerativeMiningManager.status(server);
        RenrenixMobDropManager.ReloadReport drops = RenrenixMobDropManager.status(server);
        source.method_9226(() -> RpText.header("Ressources Renrenix"), false);
        source.method_9226(() -> RpText.info(
                "Mines : " + mines.zones() + " zone(s), " + mines.nodes() + " nœud(s), "
                        + mines.exhausted() + " épuisé(s)."), false);
        boolean journalHealthy = RegenerativeMiningManager.isClaimJournalHealthy(server);
        source.method_9226(() -> journalHealthy
                        ? RpText.success("Journal anti-duplication des mines : sain.")
                        : RpText.error("Journal anti-duplication des mines : BLOQUÉ (casses refusées)."),
                false);
        source.method_9226(() -> RpText.info(
                "Drops : " + drops.enabledTables() + "/" + drops.tables() + " table(s) active(s), "
                        + drops.activeEntries() + " entrée(s) valide(s), " + drops.issues().size()
                        + " avertissement(s)."), false);
        return 1;
    }

    /**
     * Mines are reloaded before drops, and the drop reload runs even when the mine reload fails.
     * Paths, drop status and the audit entry are always produced, and the return value depends on
     * the mine result alone.
     */
    private static int reloadAll(class_2168 source) {
        MinecraftServer server = source.method_9211();
        RegenerativeMiningManager.ReloadResult mines = RegenerativeMiningManager.reload(server);
        RenrenixMobDropManager.ReloadReport drops = RenrenixMobDropManager.reload(server);
        if (!mines.success()) {
            source.method_9213(RpText.error("Mines : " + mines.message()));
        } else {
            source.method_9226(() -> RpText.success(
                    "Mines rechargées : " + mines.zones() + " zone(s), " + mines.nodes() + " nœud(s)."), false);
        }
        showPaths(source,
                RegenerativeMiningManager.zonesConfigPath(server),
                RegenerativeMiningManager.miningStatePath(server),
                RegenerativeMiningManager.claimJournalPath(server),
                drops.path());
        // The success line printed for the mines just above acts as the heading, so the separate
        // "Drops Renrenix" header is suppressed here.
        showDropStatus(source, drops, true);
        audit(source, "ressources reload mines=" + mines.success() + " dropIssues=" + drops.issues().size());
        return mines.success() ? 1 : 0;
    }

    /**
     * Returns the total number of zones, not the number printed, and returns 0 when no zone
     * exists.
     */
    private static int listMines(class_2168 source) {
        MinecraftServer server = source.method_9211();
        List<RegenerativeMiningManager.ZoneView> zones = RegenerativeMiningManager.zones(server);
        if (zones.isEmpty()) {
            source.method_9226(() -> RpText.info("Aucune zone de mine configurée."), false);
            return 0;
        }
        source.method_9226(() -> RpText.header("Mines régénératives — " + zones.size()), false);
        int shown = Math.min(zones.size(), MAX_LISTED_ZONES);
        for (int index = 0; index < shown; index++) {
            RegenerativeMiningManager.ZoneView zone = zones.get(index);
            // The manager is queried once per printed zone to count its nodes, so each listing
            // line costs one nodes() call.
            long nodes = RegenerativeMiningManager.nodes(server, zone.id()).size();
            String status = zone.enabled() ? "active" : "pause";
            source.method_9226(() -> RpText.info(
                    "#" + zone.id() + " " + zone.name() + " — " + status + " — " + zone.dimension()
                            + " — " + format(zone.minimum()) + " -> " + format(zone.maximum())
                            + " — " + minutes(zone.respawnMinSeconds()) + "-" + minutes(zone.respawnMaxSeconds())
                            + " min — " + nodes + " nœud(s)."), false);
        }
        showTruncated(source, zones.size(), shown, "zone(s)");
        return zones.size();
    }

    /**
     * The zone is created in the dimension of the source's current world
     * (method_9225().method_27983()), not one given as an argument. The minute arguments are
     * converted to seconds before they reach the manager.
     */
    private static int createMine(class_2168 source,
                                  String name,
                                  class_2338 firstCorner,
                                  class_2338 secondCorner,
                                  int minMinutes,
                                  int maxMinutes) {
        int minSeconds = toSeconds(minMinutes);
        int maxSeconds = toSeconds(maxMinutes);
        RegenerativeMiningManager.MutationResult result = RegenerativeMiningManager.createZone(
                source.method_9211(),
                name,
                source.method_9225().method_27983(),
                firstCorner,
                secondCorner,
                minSeconds,
                maxSeconds);
        // The audit text is built before finishMutation checks the result, but it is only written
        // on success. Only the audit copy of the name passes through safeAudit; the manager
        // receives the name exactly as typed.
        return finishMutation(source, result,
                "mine create id=" + result.zoneId() + " name=" + safeAudit(name)
                        + " dimension=" + source.method_9225().method_27983().method_29177()
                        + " bounds=" + format(firstCorner) + ".." + format(secondCorner)
                        + " timer=" + minMinutes + ".." + maxMinutes + "m");
    }

    /**
     * Both bounds are converted to seconds separately. Their order is left for the manager to
     * check.
     */
    private static int setMineTimer(class_2168 source, int zoneId, int minMinutes, int maxMinutes) {
        RegenerativeMiningManager.MutationResult result = RegenerativeMiningManager.setTimer(
                source.method_9211(), zoneId, toSeconds(minMinutes), toSeconds(maxMinutes));
        return finishMutation(source, result,
                "mine timer id=" + zoneId + " range=" + minMinutes + ".." + maxMinutes + "m");
    }

    /**
     * The tag is passed as its string form, and the flag is stored as given.
     */
    private static int setMineTool(class_2168 source, int zoneId, class_2960 toolTag, boolean requireCorrectLevel) {
        RegenerativeMiningManager.MutationResult result = RegenerativeMiningManager.setToolTag(
                source.method_9211(), zoneId, toolTag.toString(), requireCorrectLevel);
        return finishMutation(source, result,
                "mine tool id=" + zoneId + " tag=" + toolTag + " correctLevel=" + requireCorrectLevel);
    }

    /**
     * Returns the number of configured ores, or 0 when the zone is unknown or has none. Each
     * percentage is a share of the total weight of available ores only.
     */
    private static int listOres(class_2168 source, int zoneId) {
        MinecraftServer server = source.method_9211();
        Optional<RegenerativeMiningManager.ZoneView> zoneOptional = RegenerativeMiningManager.find(server, zoneId);
        if (zoneOptional.isEmpty()) {
            source.method_9213(RpText.error("Zone inconnue : " + zoneId + "."));
            return 0;
        }
        RegenerativeMiningManager.ZoneView zone = zoneOptional.get();
        List<RegenerativeMiningManager.OreView> ores = zone.ores();
        source.method_9226(() -> RpText.header("Minerais — #" + zone.id() + " " + zone.name()), false);
        if (ores.isEmpty()) {
            source.method_9226(() -> RpText.warning("Aucun minerai configuré."), false);
            return 0;
        }
        // Ores marked ABSENT are left out of the denominator. For example, with weights 3 and 1
        // available and 4 absent, the total is 4, so the listing shows 75 %, 25 % and 0 %.
        double availableWeight = ores.stream()
                .filter(RegenerativeMiningManager.OreView::available)
                .mapToDouble(RegenerativeMiningManager.OreView::weight)
                .sum();
        int shown = Math.min(ores.size(), MAX_LISTED_ORES);
        for (int index = 0; index < shown; index++) {
            RegenerativeMiningManager.OreView ore = ores.get(index);
            // The guard avoids dividing by zero when every ore is absent, and it pins absent ores
            // at 0 %.
            double percent = ore.available() && availableWeight > 0.0D
                    ? ore.weight() * 100.0D / availableWeight
                    : 0.0D;
            String state = ore.available() ? "disponible" : "ABSENT";
            source.method_9226(() -> RpText.info(
                    ore.block() + " — poids " + formatDecimal(ore.weight())
                            + " (" + formatDecimal(percent) + " %) — " + state
                            + " — audit=" + ore.audit()), false);
        }
        showTruncated(source, ores.size(), shown, "minerai(s)");
        return ores.size();
    }

    /**
     * The ore's current audit flag is looked up by comparing block strings, so changing a weight
     * keeps that flag. A block not yet in the zone, or a zone that cannot be found, falls back to
     * false.
     */
    private static int setOre(class_2168 source, int zoneId, class_2960 blockId, double weight) {
        boolean currentAudit = RegenerativeMiningManager.find(source.method_9211(), zoneId)
                .flatMap(zone -> zone.ores().stream()
                        .filter(ore -> ore.block().equals(blockId.toString()))
                        .findFirst())
                .map(RegenerativeMiningManager.OreView::audit)
                .orElse(false);
        RegenerativeMiningManager.MutationResult result = RegenerativeMiningManager.setOre(
                source.method_9211(), zoneId, blockId.toString(), weight, currentAudit);
        return finishMutation(source, result,
                "ore set zone=" + zoneId + " block=" + blockId + " weight=" + formatDecimal(weight));
    }

    /**
     * Changes only the audit flag of the given block. The weight is left to the manager's stored
     * value.
     */
    private static int setOreAudit(class_2168 source, int zoneId, class_2960 blockId, boolean enabled) {
        RegenerativeMiningManager.MutationResult result = RegenerativeMiningManager.setOreAudit(
                source.method_9211(), zoneId, blockId.toString(), enabled);
        return finishMutation(source, result,
                "ore audit zone=" + zoneId + " block=" + blockId + " enabled=" + enabled);
    }

    /**
     * The node is registered at the position in the source's current world. This layer does not
     * check that this world matches the zone's dimension.
     */
    private static int addNode(class_2168 source, int zoneId, class_2338 pos) {
        RegenerativeMiningManager.MutationResult result = RegenerativeMiningManager.registerNode(
                source.method_9225(), pos, zoneId);
        return finishMutation(source, result,
                "node add zone=" + zoneId + " dimension=" + source.method_9225().method_27983().method_29177()
                        + " pos=" + format(pos));
    }

    /**
     * The zone is not named: the node is identified only by the source's world and the position.
     */
    private static int removeNode(class_2168 source, class_2338 pos) {
        RegenerativeMiningManager.MutationResult result = RegenerativeMiningManager.removeNode(
                source.method_9225(), pos);
        return finishMutation(source, result,
                "node remove dimension=" + source.method_9225().method_27983().method_29177()
                        + " pos=" + format(pos));
    }

    /**
     * Unlike the other mutations, this one formats and audits its own result. On success it
     * returns at least 1, so a scan that registers no node still counts as a success.
     */
    private static int scanNodes(class_2168 source, int zoneId) {
        RegenerativeMiningManager.ScanResult result = RegenerativeMiningManager.scanZoneLoaded(
                source.method_9211(), zoneId, 1_000_000);
        if (!result.success()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        source.method_9226(() -> RpText.success(
                result.message() + " Inspectés=" + result.inspectedBlocks()
                        + ", non chargés=" + result.skippedUnloadedBlocks()
                        + ", nœuds ajoutés=" + result.registeredNodes() + "."), false);
        audit(source, "nodes scan zone=" + zoneId + " inspected=" + result.inspectedBlocks()
                + " unloaded=" + result.skippedUnloadedBlocks()
                + " registered=" + result.registeredNodes());
        return Math.max(1, result.registeredNodes());
    }

    /**
     * A null zoneId means all zones. The unknown-zone check runs only when an id is given, so an
     * unfiltered listing with no nodes still succeeds with a total of 0.
     */
    private static int listNodes(class_2168 source, Integer zoneId) {
        MinecraftServer server = source.method_9211();
        if ((zoneId != null) && RegenerativeMiningManager.find(server, zoneId).isEmpty()) {
            source.method_9213(RpText.error("Zone inconnue : " + zoneId + "."));
            return 0;
        }
        List<RegenerativeMiningManager.NodeView> nodes = RegenerativeMiningManager.nodes(server, zoneId);
        // The EnumMap counts nodes per status. The TreeMap prints the per-dimension lines in
        // sorted key order. Statuses absent from the map show as 0 through getOrDefault.
        Map<RegenerativeMiningManager.NodeStatus, Integer> statuses = new EnumMap<>(RegenerativeMiningManager.NodeStatus.class);
        Map<String, Integer> dimensions = new TreeMap<>();
        for (RegenerativeMiningManager.NodeView node : nodes) {
            statuses.merge(node.status(), 1, Integer::sum);
            dimensions.merge(node.dimension(), 1, Integer::sum);
        }
        String scope = (zoneId == null) ? "toutes les zones" : "zone #" + zoneId;
        source.method_9226(() -> RpText.header("Nœuds — " + scope), false);
        source.method_9226(() -> RpText.info(
                "Total=" + nodes.size()
                        + " | actifs=" + statuses.getOrDefault(RegenerativeMiningManager.NodeStatus.ACTIVE, 0)
                        + " | revendiqués=" + statuses.getOrDefault(RegenerativeMiningManager.NodeStatus.CLAIMED, 0)
                        + " | épuisés=" + statuses.getOrDefault(RegenerativeMiningManager.NodeStatus.EXHAUSTED, 0)),
                false);
        for (Map.Entry<String, Integer> entry : dimensions.entrySet()) {
            source.method_9226(() -> RpText.info(entry.getKey() + " : " + entry.getValue() + " nœud(s)."), false);
        }
        return nodes.size();
    }

    /**
     * Looks the position up in the source's current world. Returns 1 when a node is found and 0
     * when none is registered there.
     */
    private static int inspectNode(class_2168 source, class_2338 pos) {
        Optional<RegenerativeMiningManager.NodeView> optional = RegenerativeMiningManager.inspect(source.method_9225(), pos);
        if (optional.isEmpty()) {
            source.method_9213(RpText.error("Aucun nœud enregistré en " + format(pos) + "."));
            return 0;
        }
        RegenerativeMiningManager.NodeView node = optional.get();
        // Measured against the wall clock and clamped at zero, so a regeneration time already in
        // the past is shown as "échu" by formatDuration.
        long remaining = Math.max(0L, node.regenerateAtEpochMillis() - System.currentTimeMillis());
        source.method_9226(() -> RpText.header("Nœud " + format(pos)), false);
        source.method_9226(() -> RpText.info(
                "Zone=#" + node.zoneId()
                        + " | dimension=" + node.dimension()
                        + " | état=" + node.status()
                        + " | minerai=" + emptyAsDash(node.currentOre())
                        + " | prochain=" + emptyAsDash(node.nextOre())
                        + " | restant=" + formatDuration(remaining)
                        + (node.claimPlayer().isBlank() ? "" : " | claim=" + node.claimPlayer())), false);
        return 1;
    }

    /**
     * The node is identified by the source's current world and the position, like removeNode.
     */
    private static int forceNode(class_2168 source, class_2338 pos) {
        RegenerativeMiningManager.MutationResult result = RegenerativeMiningManager.force(
                source.method_9225(), pos);
        return finishMutation(source, result,
                "node force dimension=" + source.method_9225().method_27983().method_29177()
                        + " pos=" + format(pos));
    }

    /**
     * Returns the number of active entries, which can be 0 on success. The file line is printed
     * only when the report carries a path, and at most MAX_LISTED_ISSUES warnings are printed.
     */
    private static int showDropStatus(class_2168 source,
                                      RenrenixMobDropManager.ReloadReport report,
                                      boolean compactHeader) {
        if (!compactHeader) {
            source.method_9226(() -> RpText.header("Drops Renrenix"), false);
        }
        source.method_9226(() -> RpText.info(
                report.enabledTables() + "/" + report.tables() + " table(s) active(s), "
                        + report.activeEntries() + " entrée(s) valide(s), "
                        + report.issues().size() + " avertissement(s)."), false);
        if (report.path() != null) {
            source.method_9226(() -> RpText.codeField("Fichier", report.path().toString()), false);
        }
        int shown = Math.min(report.issues().size(), MAX_LISTED_ISSUES);
        for (int index = 0; index < shown; index++) {
            String issue = report.issues().get(index);
            source.method_9226(() -> RpText.warning(issue), false);
        }
        showTruncated(source, report.issues().size(), shown, "avertissement(s)");
        return report.activeEntries();
    }

    /**
     * For each printed table, counts entries whose parsed rarity is important or whose audit flag
     * is set. An entry that meets both conditions is counted once. Returns the total number of
     * tables.
     */
    private static int listDrops(class_2168 source) {
        List<RenrenixMobDropManager.DropTableView> tables = RenrenixMobDropManager.list(source.method_9211());
        if (tables.isEmpty()) {
            source.method_9226(() -> RpText.info("Aucune table de drops Renrenix."), false);
            return 0;
        }
        source.method_9226(() -> RpText.header("Tables de drops — " + tables.size()), false);
        int shown = Math.min(tables.size(), MAX_LISTED_DROP_TABLES);
        for (int index = 0; index < shown; index++) {
            RenrenixMobDropManager.DropTableView table = tables.get(index);
            long important = table.entries().stream()
                    .filter(entry -> RenrenixMobDropManager.Rarity.parse(entry.rarity()).isImportant()
                            || entry.audit())
                    .count();
            source.method_9226(() -> RpText.info(
                    (table.enabled() ? "ACTIVE" : "pause") + " — " + table.entity()
                            + " — " + table.entries().size() + " entrée(s), "
                            + important + " auditée(s)/rare(s)."), false);
        }
        showTruncated(source, tables.size(), shown, "table(s)");
        return tables.size();
    }

    /**
     * Always prints the success line and writes an audit entry, whatever issues the report lists.
     * Math.max keeps the result at least 1 when no entry is active.
     */
    private static int reloadDrops(class_2168 source) {
        RenrenixMobDropManager.ReloadReport report = RenrenixMobDropManager.reload(source.method_9211());
        source.method_9226(() -> RpText.success("Tables de drops rechargées."), false);
        int result = showDropStatus(source, report, true);
        audit(source, "drops reload tables=" + report.tables()
                + " activeEntries=" + report.activeEntries() + " issues=" + report.issues().size());
        return Math.max(1, result);
    }

    /**
     * Shared ending for manager mutations. On failure it shows the manager's message and returns 0
     * without auditing. On success it appends the zone id when it is positive, for example zoneId
     * 7 gives " (#7)", and 0 adds nothing.
     */
    private static int finishMutation(class_2168 source,
                                      RegenerativeMiningManager.MutationResult result,
                                      String auditAction) {
        if (!result.success()) {
            source.method_9213(RpText.error(result.message()));
            return 0;
        }
        String suffix = result.zoneId() > 0 ? " (#" + result.zoneId() + ")" : "";
        source.method_9226(() -> RpText.success(result.message() + suffix), false);
        audit(source, auditAction);
        return 1;
    }

    /**
     * Every entry is logged under "monde" with the action prefixed by "ressources ". method_9214
     * of the source is passed as the actor.
     */
    private static void audit(class_2168 source, String action) {
        StaffAuditLogger.log(source.method_9211(), "monde", source.method_9214(), "ressources " + action);
    }

    /**
     * The drops path is optional and is printed only when present. The three mine paths are always
     * printed.
     */
    private static void showPaths(class_2168 source, Path zones, Path state, Path claims, Path drops) {
        source.method_9226(() -> RpText.codeField("Zones", zones.toString()), false);
        source.method_9226(() -> RpText.codeField("État", state.toString()), false);
        source.method_9226(() -> RpText.codeField("Claims", claims.toString()), false);
        if (drops != null) {
            source.method_9226(() -> RpText.codeField("Drops", drops.toString()), false);
        }
    }

    /**
     * Prints nothing when everything fit. For example, 63 zones with 50 shown prints "13 zone(s)
     * supplémentaire(s) ...".
     */
    private static void showTruncated(class_2168 source, int total, int shown, String label) {
        if (total > shown) {
            int remaining = total - shown;
            source.method_9226(() -> RpText.warning(remaining + " " + label
                    + " supplémentaire(s) non affiché(s) pour préserver le chat."), false);
        }
    }

    /**
     * multiplyExact throws ArithmeticException on overflow instead of wrapping, which only values
     * above about 35.7 million minutes could cause.
     */
    private static int toSeconds(int minutes) {
        return Math.multiplyExact(minutes, 60);
    }

    private static int minutes(int seconds) {
        return Math.max(1, seconds / 60);
    }

    /**
     * Joins the three coordinates with spaces, the same form accepted by the position arguments.
     */
    private static String format(class_2338 pos) {
        return pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();
    }

    /**
     * Formats with three decimals under Locale.ROOT so the separator is always a dot, then trims
     * trailing zeros and a dangling dot. 2.500 becomes "2.5", 1000000.000 becomes "1000000", and
     * 0.0000001 becomes "0".
     */
    private static String formatDecimal(double value) {
        return String.format(Locale.ROOT, "%.3f", value)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");
    }

    /**
     * Seconds are dropped once at least one hour remains. 3,725,000 ms gives "1h 2min", and
     * 125,000 ms gives "2min 5s".
     */
    private static String formatDuration(long millis) {
        if (millis <= 0L) {
            return "échu";
        }
        Duration duration = Duration.ofMillis(millis);
        long hours = duration.toHours();
        long minutes = duration.minusHours(hours).toMinutes();
        long seconds = duration.minusHours(hours).minusMinutes(minutes).toSeconds();
        if (hours > 0L) {
            return hours + "h " + minutes + "min";
        }
        return minutes + "min " + seconds + "s";
    }

    /**
     * Null, empty and whitespace-only strings all show as a dash.
     */
    private static String emptyAsDash(String value) {
        return value == null || value.isBlank() ? "—" : value;
    }

    /**
     * Line breaks and tabs become spaces and the ends are trimmed, so a typed name cannot split
     * one audit entry across several lines.
     */
    private static String safeAudit(String value) {
        if (value == null) {
            return "";
        }
        return value.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').trim();
    }
}
