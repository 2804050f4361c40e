/*
 * Runs the camp system: staff capture a block structure as a numbered template, authorise zones
 * where it may stand, and hand out single-use kits that build it there. All persistent state sits
 * in one Data object loaded from a JSON journal when the server starts. Every change is written
 * back before the world is touched, and a failed load or write switches the whole system off. Each
 * server tick expires previews, pins frozen players in place, builds BUILDING camps in timed
 * batches, ages ACTIVE camps, and takes REMOVING camps apart in reverse order. The OWNED maps are
 * rebuilt from the instances and back the block protection hooks.
 */
package fr.renrenix.rp.camp;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.data.DungeonSelectionManager;
import fr.renrenix.rp.jobs.alchemy.AlchemyStationManager;
import fr.renrenix.rp.jobs.forge.ForgeStationManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.LoadedChunkAccess;
import fr.renrenix.rp.utils.RpText;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1308;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2346;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2522;
import net.minecraft.class_2586;
import net.minecraft.class_2626;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class CampManager {
    /**
     * Journal contents for the current server; null before start, after stop, or after a failed
     * load.
     */
    private static Data data;
    /**
     * Server that the data belongs to; ready() compares against it so a new server instance
     * triggers a reload.
     */
    private static MinecraftServer server;
    /**
     * Cleared by a failed load, save or world flush; while false, ready() fails and every command
     * and tick does nothing.
     */
    private static boolean healthy = true;
    /**
     * Guards register() so the Fabric callbacks are attached only once.
     */
    private static boolean registered;
    /**
     * Players pinned in place, keyed by UUID, each tied to one camp instance id and the position
     * and look angles to hold.
     */
    private static final Map<UUID, Hold> HOLDS = new HashMap<>();
    /**
     * Last zone id seen per player during the once-per-second scan, or -1 for none, so the "you
     * may camp here" hint fires only on entry.
     */
    private static final Map<UUID, Integer> LAST_ZONE = new HashMap<>();
    /**
     * Personal fake-block previews per staff member, kept until their expiry tick so the real
     * blocks can be re-sent.
     */
    private static final Map<UUID, Preview> PREVIEWS = new HashMap<>();
    /**
     * Camera-only previews per player, expired by tickCameraPreviews.
     */
    private static final Map<UUID, CameraPreview> CAMERA_PREVIEWS = new HashMap<>();
    /**
     * Every (dimension, packed position) cell held by any camp instance; derived from data by
     * rebuildOwned.
     */
    private static final Set<CellKey> OWNED = new HashSet<>();
    /**
     * The camp block expected at each owned cell, used by allowsMutation to accept only a state of
     * the same block structure.
     */
    private static final Map<CellKey, CampBlock> OWNED_STATES = new HashMap<>();
    // Profondeur des écritures internes du camp, exemptées de la protection des cellules.
    private static final ThreadLocal<Integer> INTERNAL = ThreadLocal.withInitial(() -> 0);
    /**
     * Single generic reply for every refused kit use, so the player gets the same text whatever
     * the cause.
     */
    private static final String CANNOT_ESTABLISH = "Le campement ne peut être établi ici";
    private static final String FALLBACK = "renrenix_rp:textures/gui/theme/role_skill_medallion.png";

    private CampManager() {
    }

    /**
     * Runs once: a second call returns at once, so no event listener is registered twice.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        CampTokenItem.register();
        CommandRegistrationCallback.EVENT.register((dispatcher, access, environment) -> CampCommands.register(dispatcher));
        ServerLifecycleEvents.SERVER_STARTED.register(CampManager::load);
        // On stop, all in-memory state is dropped so the next SERVER_STARTED reloads from disk.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            data = null;
            CampManager.server = null;
            HOLDS.clear();
            LAST_ZONE.clear();
            PREVIEWS.clear();
            CAMERA_PREVIEWS.clear();
            OWNED.clear();
            OWNED_STATES.clear();
        });
        ServerTickEvents.END_SERVER_TICK.register(CampManager::tick);
        // Breaking is allowed only when the position is not an owned camp cell.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, entity) -> !isProtected(world, pos));
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // Client-side calls pass straight through; protection is enforced only on the server.
            if (world.field_9236) {
                return class_1269.field_5811;
            }
            // Anyone standing within one block of a camp that is still building gets field_5814
            // for every block use.
            if (isConstructing(world, player.method_19538())) {
                return class_1269.field_5814;
            }
            // When the held item is a class_1747, placement is refused if either the clicked block
            // or the neighbouring block on the clicked face is an owned cell.
            if (player.method_5998(hand).method_7909() instanceof class_1747
                    && (isProtected(world, hit.method_17777())
                    || isProtected(world, hit.method_17777().method_10093(hit.method_17780())))) {
                return class_1269.field_5814;
            }
            return class_1269.field_5811;
        });
    }

    /**
     * Journal file lives under renrenix-rp/campements.json inside the server's
     * class_5218.field_24188 directory.
     */
    private static Path path(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("campements.json");
    }

    /**
     * Resets all runtime maps before reading, so state from a previous server never leaks in. Any
     * exception leaves healthy false and data null, and no world block is changed.
     */
    private static void load(MinecraftServer active) {
        server = active;
        healthy = true;
        HOLDS.clear();
        PREVIEWS.clear();
        CAMERA_PREVIEWS.clear();
        LAST_ZONE.clear();
        OWNED.clear();
        OWNED_STATES.clear();
        try {
            data = CampStorage.load(path(active), Data.class, Data::new);
            // Rejects a journal that lacks any collection or has a version other than 1, rather
            // than running on a partial structure.
            if (data.templates == null || data.zones == null || data.instances == null
                    || data.usedTokens == null || data.version != 1) {
                throw new IllegalStateException("Invalid camp manifest");
            }
            for (Template template : data.templates.values()) {
                // Null station lists and bad camera lists are repaired in place; camera lists
                // become three null plans.
                if (template.stations == null) {
                    template.stations = new ArrayList<>();
                }
                template.cameras = normalizeCameras(template.cameras);
            }
            for (Instance instance : data.instances.values()) {
                if (instance.stations == null) {
                    instance.stations = new ArrayList<>();
                }
                instance.cameras = normalizeCameras(instance.cameras);
                // Cursor, emptySince and buildTicks are not trusted across restarts. A BUILDING
                // camp restarts at its first cell and skips cells that already match, and a
                // REMOVING camp restarts from the last cell.
                instance.cursor = 0;
                instance.emptySince = 0L;
                instance.buildTicks = 0;
                // Only the three known phases are accepted, and every instance must have a cell
                // list; anything else aborts the whole load.
                if (!Set.of("BUILDING", "ACTIVE", "REMOVING").contains(instance.phase) || instance.cells == null) {
                    throw new IllegalStateException("Invalid camp phase");
                }
            }
            rebuildOwned();
        } catch (Exception failure) {
            healthy = false;
            data = null;
            RenrenixRpMod.LOGGER.error("Campements suspendus : journal illisible ; aucun bloc retiré.", failure);
        }
    }

    /**
     * Entry check for every public operation: reloads when called with a different server, then
     * reports whether the journal is usable.
     */
    private static boolean ready(MinecraftServer active) {
        if (server != active) {
            load(active);
        }
        return healthy && data != null;
    }

    /**
     * Bumps revision before each write, so the stored revision counts successful and attempted
     * saves. On failure the system is suspended and every held player is released with a camera
     * stop packet.
     */
    private static boolean save() {
        if (!healthy || data == null) {
            return false;
        }
        try {
            CampStorage.save(path(server), data, ++data.revision);
            return true;
        } catch (Exception failure) {
            healthy = false;
            RenrenixRpMod.LOGGER.error("Campements suspendus : échec de journal durable.", failure);
            for (Instance instance : data.instances.values()) {
                release(instance);
            }
            return false;
        }
    }

    /**
     * Copies the staff member's complete selection into template number. All checks run before the
     * template is stored, and the template map is restored if the save fails.
     */
    public static String capture(class_3222 staff, int number) {
        if (!ready(staff.method_5682())) {
            return "Journal de camp indisponible.";
        }
        var selection = DungeonSelectionManager.getComplete(staff);
        if (selection == null) {
            return "Sélection incomplète.";
        }
        if (!selection.world().equals(staff.method_37908().method_27983().method_29177().toString())) {
            return "Sélection dans une autre dimension.";
        }
        class_2338 a = class_2338.method_49638(selection.first());
        class_2338 b = class_2338.method_49638(selection.second());
        // Sizes are inclusive: corners at x=0 and x=3 give sx = 4. A 4x2x6 selection has volume
        // 48, well under the 32768 limit.
        int sx = Math.abs(a.method_10263() - b.method_10263()) + 1;
        int sy = Math.abs(a.method_10264() - b.method_10264()) + 1;
        int sz = Math.abs(a.method_10260() - b.method_10260()) + 1;
        if (sx > 64 || sy > 64 || sz > 64 || (long) sx * sy * sz > 32_768L) {
            return "Structure trop grande (64 par axe, volume32768).";
        }
        // A template in use by a camp cannot be overwritten, because instances copy its cells and
        // cameras.
        if (data.instances.values().stream().anyMatch(i -> i.template == number)) {
            return "Ce modèle est utilisé par un camp actif.";
        }
        class_2338 min = new class_2338(Math.min(a.method_10263(), b.method_10263()),
                Math.min(a.method_10264(), b.method_10264()), Math.min(a.method_10260(), b.method_10260()));
        Template template = new Template();
        template.id = number;
        template.sizeX = sx;
        template.sizeY = sy;
        template.sizeZ = sz;
        template.captureWorld = dimension(staff.method_51469());
        template.captureOrigin = min.method_10063();
        // Walks every position of the box from the minimum corner. Air is skipped, so only non-air
        // blocks count toward the 8192 cap.
        for (class_2338 position : class_2338.method_10097(min, min.method_10069(sx - 1, sy - 1, sz - 1))) {
            // One unloaded chunk aborts the capture rather than storing a partial structure.
            if (!LoadedChunkAccess.isLoaded(staff.method_51469(), position)) {
                return "Tous les chunks de la structure doivent être chargés.";
            }
            class_2680 state = staff.method_51469().method_8320(position);
            if (state.method_26215()) {
                continue;
            }
            // Refuses any position with a fluid, or whose block is a class_2346, since these
            // cannot be rebuilt reliably. The message names the first such position.
            if (!state.method_26227().method_15769() || state.method_26204() instanceof class_2346) {
                return "Fluides et blocs soumis à la gravité exclus : "+position.method_23854();
            }
            if (template.blocks.size() >= 8_192) {
                return "Maximum8192 blocs non-air.";
            }
            // Block coordinates are stored relative to the minimum corner, so the template can be
            // rebuilt at any anchor.
            template.blocks.add(CampBlock.capture(state, staff.method_51469().method_8321(position),
                    position.method_10263()-min.method_10263(), position.method_10264()-min.method_10264(),
                    position.method_10260()-min.method_10260()));
        }
        if (template.blocks.isEmpty()) {
            return "Structure vide.";
        }
        try {
            // CampStations.capture signals an incomplete station with IllegalArgumentException,
            // whose message is returned to staff as is.
            template.stations = CampStations.capture(staff.method_51469(), min, template.blocks);
        } catch (IllegalArgumentException incomplete) {
            return incomplete.getMessage();
        }
        // Sorting by height makes building go bottom-up and removal, which walks the cells
        // backwards, go top-down.
        template.blocks.sort(Comparator.comparingInt(cell -> cell.y));
        // Keeps the replaced template so it can be put back if the journal write fails.
        Template previous = data.templates.put(number, template);
        if (!save()) {
            if (previous == null) {
                data.templates.remove(number);
            } else {
                data.templates.put(number, previous);
            }
            return "Sauvegarde impossible.";
        }
        return "Camp " + number + " enregistré : " + template.blocks.size()
                + " blocs ; inventaires, butin et productions exclus. Réglez les trois plans avec /camp animation " + number
                + " 1, 2 puis 3.";
    }

    /**
     * Authorises a zone from the staff selection, where template may be built with its minimum
     * corner at anchor.
     */
    public static String zone(class_3222 staff, int number, int template, class_2338 anchor) {
        if (!ready(staff.method_5682())) {
            return "Journal indisponible.";
        }
        var selection = DungeonSelectionManager.getComplete(staff);
        if (selection == null
                || !selection.world().equals(staff.method_37908().method_27983().method_29177().toString())) {
            return "Sélection complète requise dans cette dimension.";
        }
        if (!data.templates.containsKey(template)) {
            return "Modèle de camp inconnu.";
        }
        // Redefining a zone is refused while a camp stands in it.
        if (data.instances.values().stream().anyMatch(i -> i.zone == number)) {
            return "Un camp occupe cette zone.";
        }
        Zone zone = new Zone();
        zone.id = number;
        zone.template = template;
        zone.dimension = selection.world();
        zone.anchor = anchor.method_10063();
        class_2338 a = class_2338.method_49638(selection.first());
        class_2338 b = class_2338.method_49638(selection.second());
        // Stores the corners sorted per axis, whatever order the selection was made in; box() then
        // adds one to each max so whole blocks are covered.
        zone.min = new int[] {Math.min(a.method_10263(), b.method_10263()), Math.min(a.method_10264(), b.method_10264()),
                Math.min(a.method_10260(), b.method_10260())};
        zone.max = new int[] {Math.max(a.method_10263(), b.method_10263()), Math.max(a.method_10264(), b.method_10264()),
                Math.max(a.method_10260(), b.method_10260())};
        Template structure = data.templates.get(template);
        class_238 footprint = box(anchor, structure.sizeX, structure.sizeY, structure.sizeZ);
        // Tests the footprint's lowest corner and a point 0.01 inside its highest corner against
        // the zone box. With anchor (2,0,2) and size 4x2x6 that is (2,0,2) and (5.99,1.99,7.99).
        if (!zone.box().method_1006(new class_243(footprint.field_1323, footprint.field_1322, footprint.field_1321))
                || !zone.box().method_1006(new class_243(
                footprint.field_1320 - 0.01, footprint.field_1325 - 0.01, footprint.field_1324 - 0.01))) {
            return "La structure doit tenir entièrement dans la zone.";
        }
        for (Zone other : data.zones.values()) {
            // The zone being redefined is skipped, so an id can be re-saved over its old box; any
            // other intersecting zone in the same dimension blocks it.
            if (other.id != number && other.dimension.equals(zone.dimension) && other.box().method_994(zone.box())) {
                return "La zone chevauche le campement autorisé " + other.id + ".";
            }
        }
        // Stored before saving; if the save fails, the entry stays in memory but the system is
        // already suspended.
        data.zones.put(number, zone);
        return save() ? "Zone " + number + " autorisée pour le camp " + template + "." : "Sauvegarde impossible.";
    }

    /**
     * Replaces the template's three texture paths after checking each one parses as an identifier,
     * ends in .png and is at most 256 characters.
     */
    public static String frames(MinecraftServer active, int number, List<String> frames) {
        if (!ready(active) || !data.templates.containsKey(number)) {
            return "Modèle inconnu.";
        }
        if (frames.size() != 3 || frames.stream().anyMatch(frame -> class_2960.method_12829(frame) == null
                || !frame.endsWith(".png") || frame.length() > 256)) {
            return "Exactement3 chemins de ressources PNG (namespace:textures/...).";
        }
        data.templates.get(number).frames = new ArrayList<>(frames);
        return save() ? "Anciennes textures conservées. Pour la caméra en jeu : /camp animation " + number
                + " 1, 2 puis 3." : "Sauvegarde impossible.";
    }

    /**
     * Accepts only a list of exactly three entries, each null (an unset plan) or a valid offset.
     * Anything else is replaced by three nulls, so callers may always index 0 to 2.
     */
    static List<CampCameraPath.Point> normalizeCameras(List<CampCameraPath.Point> points) {
        if (points == null || points.size() != 3
                || points.stream().anyMatch(point -> point != null && !CampCameraPath.validOffset(point))) {
            return new ArrayList<>(Collections.nCopies(3, null));
        }
        return new ArrayList<>(points);
    }

    /**
     * Moves the point that camera offsets are measured from, which makes existing plans
     * meaningless, so all three are cleared.
     */
    public static String cameraOrigin(class_3222 staff, int number, class_2338 origin) {
        if (!ready(staff.method_5682())) {
            return "Journal indisponible.";
        }
        Template template = data.templates.get(number);
        if (template == null) {
            return "Modèle inconnu.";
        }
        if (data.instances.values().stream().anyMatch(instance -> instance.template == number)) {
            return "Ce modèle est utilisé par un camp actif.";
        }
        // The origin must lie inside the world border of the staff member's current world.
        if (!staff.method_51469().method_8621().method_11952(origin)) {
            return "L’origine doit rester à l’intérieur de la bordure du monde.";
        }
        template.captureOrigin = origin.method_10063();
        template.captureWorld = dimension(staff.method_51469());
        template.cameras = new ArrayList<>(Collections.nCopies(3, null));
        return save() ? "Origine du modèle " + number + " définie en " + origin.method_23854()
                + ". Réenregistrez les trois plans autour de ce coin minimal." : "Sauvegarde impossible.";
    }

    /**
     * Records camera plan 1, 2 or 3 from where the staff member's eyes are and where they look.
     */
    public static String camera(class_3222 staff, int number, int plan) {
        if (!ready(staff.method_5682())) {
            return "Journal indisponible.";
        }
        Template template = data.templates.get(number);
        if (template == null) {
            return "Modèle inconnu.";
        }
        if (plan < 1 || plan > 3) {
            return "Choisissez un plan de 1 à 3.";
        }
        // Templates stored without an origin cannot take plans until animation-origine sets one.
        if (template.captureOrigin == null || template.captureWorld == null) {
            return "Ancien modèle sans origine. Indiquez son coin minimal : "
                    + "/camp animation-origine " + number + " X Y Z.";
        }
        if (!template.captureWorld.equals(dimension(staff.method_51469()))) {
            return "Rejoignez la dimension où le modèle a été enregistré.";
        }
        if (data.instances.values().stream().anyMatch(instance -> instance.template == number)) {
            return "Ce modèle est utilisé par un camp actif.";
        }
        // The plan is stored as an offset: an eye at (105.5, 70.6, 200.5) with origin (100, 64,
        // 200) gives (5.5, 6.6, 0.5).
        class_2338 origin = class_2338.method_10092(template.captureOrigin);
        class_243 eye = staff.method_33571();
        CampCameraPath.Point point = new CampCameraPath.Point(
                eye.field_1352 - origin.method_10263(), eye.field_1351 - origin.method_10264(),
                eye.field_1350 - origin.method_10260(),
                CampCameraPath.wrappedYaw(staff.method_36454()), staff.method_36455());
        if (!CampCameraPath.validOffset(point)) {
            return "Le point de vue doit rester à 128 blocs maximum du coin minimal du modèle.";
        }
        // Normalising first guarantees a three-slot list before set() writes slot plan - 1.
        template.cameras = normalizeCameras(template.cameras);
        template.cameras.set(plan - 1, point);
        if (!save()) {
            return "Sauvegarde impossible.";
        }
        return "Camp " + number + ", plan " + plan
                + " enregistré : position des yeux et direction du regard. "
                + (CampCameraPath.complete(template.cameras) ? "Les trois plans sont prêts."
                : "Enregistrez les trois plans pour activer la caméra.");
    }

    /**
     * Shows only the camera path of a zone for ten seconds, without building anything.
     */
    public static String previewCamera(class_3222 staff, int zoneId) {
        if (!ready(staff.method_5682())) {
            return "Journal indisponible.";
        }
        Zone zone = data.zones.get(zoneId);
        if (zone == null || !zone.dimension.equals(dimension(staff.method_51469()))) {
            return "Zone absente de cette dimension.";
        }
        Template template = data.templates.get(zone.template);
        if (template == null || !CampCameraPath.complete(template.cameras)) {
            return "Enregistrez d’abord les trois plans : /camp animation " + zone.template + " 1, 2 puis 3.";
        }
        if (HOLDS.containsKey(staff.method_5667())) {
            return "Une construction est déjà en cours.";
        }
        class_2338 anchor = class_2338.method_10092(zone.anchor);
        // Squared distance is compared, so 128 * 128 = 16384 means within 128 blocks of the anchor
        // block's centre.
        if (staff.method_5707(class_243.method_24953(anchor)) > 128D * 128D) {
            return "Approchez-vous de la zone pour prévisualiser ses plans.";
        }
        // Plans are turned from template offsets into world points around the zone anchor; an
        // empty result means they fall outside the world.
        CameraPreview preview = new CameraPreview(UUID.randomUUID().toString(), zone.template, zone.dimension,
                server.method_3780(), CampCameraPath.anchored(template.cameras,
                anchor.method_10263(), anchor.method_10264(), anchor.method_10260()));
        if (preview.points.isEmpty()) {
            return "Les plans dépassent les limites du monde.";
        }
        CAMERA_PREVIEWS.put(staff.method_5667(), preview);
        sendPreview(staff, preview, false);
        return "Aperçu caméra pendant 10 secondes : aucun bloc construit, aucune téléportation. Échap pour fermer.";
    }

    /**
     * The elapsed value is the ticks since start, clamped to 0..1400, with a fixed 200-tick length
     * and the preview flag set; stop tells the client to close it.
     */
    private static void sendPreview(class_3222 player, CameraPreview preview, boolean stop) {
        CampNetwork.sendCamera(player, new CampNetwork.CameraPacket(preview.id, preview.template,
                preview.dimension, Math.min(1400, Math.max(0, server.method_3780() - preview.started)),
                200, true, stop, preview.points));
    }

    /**
     * Iterates over a copy because entries are removed during the loop.
     */
    private static void tickCameraPreviews() {
        for (Map.Entry<UUID, CameraPreview> entry : new ArrayList<>(CAMERA_PREVIEWS.entrySet())) {
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            CameraPreview preview = entry.getValue();
            // A preview ends when its player is gone, dead, in another dimension, 200 ticks old,
            // or now held by a real construction.
            boolean expired = player == null || !player.method_5805()
                    || !dimension(player.method_51469()).equals(preview.dimension)
                    || server.method_3780() - preview.started >= 200
                    || HOLDS.containsKey(entry.getKey());
            if (expired) {
                CAMERA_PREVIEWS.remove(entry.getKey());
                if (player != null) {
                    sendPreview(player, preview, true);
                }
            } else if (server.method_3780() % 20 == 0) {
                sendPreview(player, preview, false);
            }
        }
    }

    /**
     * Sends the build camera for an instance, anchored at its world position.
     */
    private static void sendCamera(class_3222 player, Instance instance, boolean stop) {
        class_2338 anchor = class_2338.method_10092(instance.anchor);
        // Length is 180 ticks plus one per started block of 192 cells, capped at 1200. For 5000
        // cells, (5000 + 191) / 192 = 27 gives 207 ticks.
        int duration = Math.min(1_200, Math.max(180,
                180 + (instance.cells.size() + 191) / 192));
        CampNetwork.sendCamera(player, new CampNetwork.CameraPacket(instance.id, instance.template,
                instance.dimension, Math.min(1_400, Math.max(0, instance.buildTicks)), duration, false, stop,
                CampCameraPath.anchored(instance.cameras, anchor.method_10263(), anchor.method_10264(),
                anchor.method_10260())));
    }

    /**
     * Builds a kit item for template, or class_1799.field_8037 when the journal is down or the
     * template is unknown.
     */
    public static class_1799 kit(MinecraftServer active, int template) {
        if (!ready(active) || !data.templates.containsKey(template)) {
            return class_1799.field_8037;
        }
        class_1799 stack = new class_1799(CampTokenItem.ITEM);
        class_2487 nbt = stack.method_7948();
        nbt.method_10569("CampTemplate", template);
        // Each kit gets a fresh random token; use() rejects a token once it is in usedTokens, so
        // one kit builds one camp.
        nbt.method_25927("CampToken", UUID.randomUUID());
        return stack;
    }

    /**
     * Tries to build a camp from a kit. The player must stand inside a zone of the kit's template
     * in their own dimension, and the first such zone wins.
     */
    public static String use(class_3222 player, class_1799 stack) {
        if (!ready(player.method_5682())) {
            return CANNOT_ESTABLISH;
        }
        if (stack.method_7969() == null || !stack.method_7969().method_25928("CampToken")) {
            return CANNOT_ESTABLISH;
        }
        String token = stack.method_7969().method_25926("CampToken").toString();
        int template = stack.method_7969().method_10550("CampTemplate");
        if (data.usedTokens.contains(token)) {
            return CANNOT_ESTABLISH;
        }
        Zone zone = data.zones.values().stream().filter(found -> found.template == template
                        && found.dimension.equals(dimension(player.method_51469()))
                        && found.box().method_1006(player.method_19538()))
                .findFirst().orElse(null);
        if (zone == null) {
            return CANNOT_ESTABLISH;
        }
        StartResult result = start(player, zone, token);
        // The stack shrinks only when start() recorded the token, which happens after the journal
        // save succeeds; any earlier refusal leaves the kit intact.
        if (data.usedTokens.contains(token)) {
            stack.method_7934(1);
        }
        return result.started() ? result.message() : CANNOT_ESTABLISH;
    }

    /**
     * Staff start without a kit: a null token is neither checked nor recorded.
     */
    public static String force(class_3222 staff, int zoneId) {
        if (!ready(staff.method_5682())) {
            return "Journal indisponible.";
        }
        Zone zone = data.zones.get(zoneId);
        return zone == null ? "Zone inconnue." : start(staff, zone, null).message();
    }

    /**
     * Result of start(): whether building began, plus the text for the caller.
     */
    private record StartResult(boolean started, String message) {
        private static StartResult failed(String message) {
            return new StartResult(false, message);
        }
    }

    /**
     * Checks run in a fixed order and none of them changes state. The instance and token enter the
     * journal only after every check passes, and they are rolled back if the save fails.
     */
    private static StartResult start(class_3222 player, Zone zone, String token) {
        Template template = data.templates.get(zone.template);
        class_3218 world = world(zone.dimension);
        if (template == null || world == null) {
            return StartResult.failed("Structure ou dimension absente.");
        }
        String workshopProblem = CampStations.availability(server, template.stations);
        if (!workshopProblem.isEmpty()) {
            return StartResult.failed(workshopProblem);
        }
        if (data.instances.values().stream().anyMatch(instance -> instance.zone == zone.id)) {
            return StartResult.failed("Cette zone abrite déjà un camp.");
        }
        // Global caps: at most 32 camps at once and 100000 recorded tokens.
        if (data.instances.size() >= 32 || data.usedTokens.size() >= 100_000) {
            return StartResult.failed("Limite des campements atteinte ; consultez le staff.");
        }
        class_2338 anchor = class_2338.method_10092(zone.anchor);
        class_238 area = box(anchor, template.sizeX, template.sizeY, template.sizeZ);
        // The acting player must be in the zone's world, since that player's surroundings are used
        // for the audience and safe spots.
        if (player.method_51469() != world) {
            return StartResult.failed("Rejoignez la dimension de la zone.");
        }
        for (Instance instance : data.instances.values()) {
            // Instance boxes use the template size, so two camps from different zones still may
            // not intersect.
            if (instance.dimension.equals(zone.dimension) && instance.box().method_994(area)) {
                return StartResult.failed("Un camp chevauche cette empreinte.");
            }
        }
        Instance instance = new Instance();
        instance.id = UUID.randomUUID().toString();
        instance.zone = zone.id;
        instance.template = zone.template;
        instance.dimension = zone.dimension;
        instance.anchor = zone.anchor;
        instance.sx = template.sizeX;
        instance.sy = template.sizeY;
        instance.sz = template.sizeZ;
        instance.frames = new ArrayList<>(template.frames);
        instance.cameras = normalizeCameras(template.cameras);
        instance.stations = new ArrayList<>(template.stations);
        // Each station spec is resolved against the anchor and refused if a placed forge or
        // alchemy station is already at that exact position in this dimension.
        for (CampStations.Spec station : instance.stations) {
            class_2338 target = station.at(anchor);
            boolean collision = ForgeStationManager.all(server).stream().anyMatch(station2 ->
                    station2.placed() && station2.worldId().equals(zone.dimension)
                            && station2.position().equals(target))
                    || AlchemyStationManager.all(server).stream().anyMatch(station2 ->
                    station2.placed() && station2.worldId().equals(zone.dimension)
                            && station2.position().equals(target));
            if (collision) {
                return StartResult.failed("Une station enregistrée occupe déjà cet emplacement.");
            }
        }
        try {
            // Only blocks that differ from the template become cells, so the camp owns and later
            // restores only what it changed.
            for (CampBlock block : template.blocks) {
                class_2338 position = anchor.method_10069(block.x, block.y, block.z);
                if (!LoadedChunkAccess.isLoaded(world, position)) {
                    return StartResult.failed("Zone partiellement déchargée.");
                }
                // Rejects positions outside the world border or outside the world's height range.
                if (!world.method_8621().method_11952(position)
                        || position.method_10264() < world.method_31607()
                        || position.method_10264() >= world.method_31600()) {
                    return StartResult.failed("Structure hors du monde.");
                }
                class_2680 actual = world.method_8320(position);
                class_2680 desired = block.state();
                if (actual.equals(desired)) {
                    continue;
                }
                // Seul un bloc remplaçable, sans fluide ni entité de bloc, cède sa place au camp.
                if (!actual.method_45474() || !actual.method_26227().method_15769() || actual.method_31709()) {
                    return StartResult.failed("Terrain occupé en " + position.method_23854()
                            + " ; le camp ne remplace pas cet obstacle.");
                }
                Cell cell = new Cell();
                cell.pos = position.method_10063();
                // The original state is captured without its block entity; the obstacle check
                // above guarantees there was none.
                cell.original = CampBlock.capture(actual, null, 0, 0, 0);
                cell.placed = block;
                instance.cells.add(cell);
            }
        } catch (RuntimeException missing) {
            return StartResult.failed("Modèle incompatible avec les blocs installés : "
                    + missing.getMessage());
        }
        if (instance.cells.isEmpty()) {
            return StartResult.failed("Aucun bloc à construire à cet emplacement.");
        }
        // Audience is the acting player plus every player matched by the filter whose box meets
        // the footprint grown by 10 blocks.
        List<class_3222> audience = world.method_18766(current -> !current.method_7325()
                && (current == player || current.method_5829().method_994(area.method_1014(10.0))));
        Map<UUID, Hold> planned = new HashMap<>();
        // Feet positions already handed out, so two players in the same group never get the same
        // spot.
        Set<class_2338> reserved = new HashSet<>();
        for (class_3222 member : audience) {
            // One mounted or ridden player aborts the start for everyone.
            if (member.method_5765() || member.method_5782()) {
                return StartResult.failed("Descendez des montures avant de monter le camp.");
            }
            class_243 safe = findSafe(world, area, member.method_19538(), reserved);
            if (safe == null) {
                return StartResult.failed("Aucun emplacement sûr disponible autour du camp.");
            }
            reserved.add(class_2338.method_49638(safe));
            planned.put(member.method_5667(), new Hold(instance.id, zone.dimension,
                    safe, member.method_36454(), member.method_36455()));
        }
        data.instances.put(instance.id, instance);
        if (token != null) {
            data.usedTokens.add(token);
        }
        if (!save()) {
            data.instances.remove(instance.id);
            if (token != null) {
                data.usedTokens.remove(token);
            }
            return StartResult.failed("Journal indisponible ; aucun bloc construit.");
        }
        // OWNED is rebuilt only after the save, so protection never covers a camp that the journal
        // does not hold.
        rebuildOwned();
        HOLDS.putAll(planned);
        // For each audience member: any camera preview is closed, method_7346 is called, the
        // player is pinned at the planned spot, and the build camera starts.
        audience.forEach(member -> {
            CameraPreview preview = CAMERA_PREVIEWS.remove(member.method_5667());
            if (preview != null) {
                sendPreview(member, preview, true);
            }
            member.method_7346();
            hold(member, planned.get(member.method_5667()));
            sendCamera(member, instance, false);
        });
        // Without three plans the build still runs; a staff starter is told which command
        // completes them.
        if (!CampCameraPath.complete(instance.cameras) && RenrenixPermissions.isStaff(player)) {
            player.method_7353(RpText.info("Camp " + instance.template
                    + " : trois plans caméra manquants. La construction reste protégée ; configurez /camp animation "
                    + instance.template + " 1, 2 puis 3."), false);
        }
        return new StartResult(true, "Construction du camp " + zone.template
                + (token == null ? "." : " ; votre kit est consommé."));
    }

    /**
     * Searches square rings around the player's block from radius 0 to 24. Ring 2 covers the 16
     * columns where |x| or |z| equals 2. In each column, feet heights are tried from +3 down to
     * -8, and the first spot that fits is returned.
     */
    private static class_243 findSafe(class_3218 world, class_238 area, class_243 preferred, Set<class_2338> reserved) {
        class_2338 center = class_2338.method_49638(preferred);
        for (int radius = 0; radius <= 24; radius++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    if (radius > 0 && Math.abs(x) != radius && Math.abs(z) != radius) {
                        continue;
                    }
                    // Higher candidates come first, so a spot level with or above the player is
                    // preferred.
                    for (int y = 3; y >= -8; y--) {
                        class_2338 feet = center.method_10069(x, y, z);
                        if (reserved.contains(feet) || !LoadedChunkAccess.isLoaded(world, feet)
                                || !world.method_8621().method_11952(feet)) {
                            continue;
                        }
                        class_243 location = class_243.method_24955(feet);
                        // A 0.7 by 1.95 block body centred on the candidate spot stands in for the
                        // player in the tests below.
                        class_238 body = new class_238(location.field_1352 - 0.35, location.field_1351,
                                location.field_1350 - 0.35, location.field_1352 + 0.35,
                                location.field_1351 + 1.95, location.field_1350 + 0.35);
                        // Hors de l'empreinte du camp, sur un sol solide, sans fluide, bloc ni entité gênants.
                        if (!body.method_994(area.method_1014(0.5))
                                && world.method_8320(feet.method_10074()).method_26212(world, feet.method_10074())
                                && world.method_8320(feet).method_26227().method_15769()
                                && world.method_8320(feet.method_10084()).method_26227().method_15769()
                                && world.method_18026(body) && world.method_8335(null, body).isEmpty()) {
                            return location;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Zeroes velocity and field_6017 every call, and only moves the player back when they are more
     * than 0.1 block (squared 0.01) from the pinned spot.
     */
    private static void hold(class_3222 player, Hold hold) {
        // A hold for another dimension is ignored here; tick() removes such holds.
        if (hold == null || !dimension(player.method_51469()).equals(hold.dimension)) {
            return;
        }
        player.method_18799(class_243.field_1353);
        player.field_6017 = 0.0F;
        if (player.method_5707(hold.position) > 0.01D) {
            player.field_13987.method_14363(hold.position.field_1352, hold.position.field_1351,
                    hold.position.field_1350, hold.yaw, hold.pitch);
        }
    }

    /**
     * Per-tick driver. A failed ready() makes the whole tick a no-op.
     */
    private static void tick(MinecraftServer active) {
        if (!ready(active)) {
            return;
        }
        expirePreviews();
        tickCameraPreviews();
        // Holds of players who left are dropped without a stop packet, since no one can receive
        // it.
        HOLDS.keySet().removeIf(id -> active.method_3760().method_14602(id) == null);
        for (class_3222 player : active.method_3760().method_14571()) {
            Hold hold = HOLDS.get(player.method_5667());
            if (hold != null && (!player.method_5805() || !hold.dimension.equals(dimension(player.method_51469())))) {
                // Un joueur mort ou sorti de la dimension n'est plus retenu et sa caméra s'arrête.
                HOLDS.remove(player.method_5667());
                Instance instance = data.instances.get(hold.instance);
                if (instance != null) {
                    sendCamera(player, instance, true);
                }
                hold = null;
            }
            if (hold != null) {
                hold(player, hold);
            }
            // Once per second each player's zone is looked up; the action-bar hint is sent only
            // when the id changes to a zone.
            if (active.method_3780() % 20 == 0) {
                Zone zone = data.zones.values().stream().filter(found -> found.dimension
                        .equals(dimension(player.method_51469()))
                        && found.box().method_1006(player.method_19538())).findFirst().orElse(null);
                Integer old = LAST_ZONE.put(player.method_5667(), zone == null ? -1 : zone.id);
                if (zone != null && !Objects.equals(old, zone.id)) {
                    player.method_7353(RpText.info("Vous pouvez établir votre camp ici — camp "
                            + zone.template + "."), true);
                }
            }
        }
        // Loops over a copy of the instances, because removeBatch may remove its own instance.
        for (Instance instance : new ArrayList<>(data.instances.values())) {
            class_3218 world = world(instance.dimension);
            if (world == null) {
                continue;
            }
            if (instance.phase.equals("BUILDING")) {
                build(world, instance);
            } else if (instance.phase.equals("REMOVING")) {
                removeBatch(world, instance);
            } else if (active.method_3780() % 20 == 0) {
                // ACTIVE camps are checked once per second. CampPolicy.emptySince turns occupancy
                // and wall-clock millis into the time the camp became empty, and a changed value
                // is saved before the expiry check.
                boolean occupied = occupied(world, instance);
                long previous = instance.emptySince;
                instance.emptySince = CampPolicy.emptySince(previous, System.currentTimeMillis(), occupied);
                if (previous != instance.emptySince && !save()) {
                    return;
                } else if (CampPolicy.expired(instance.emptySince, System.currentTimeMillis(), occupied, containsItems(world, instance))) {
                    instance.phase = "REMOVING";
                    instance.cursor = 0;
                    if (!save()) {
                        return;
                    }
                }
            }
            // Any save or flush failure inside this pass stops it, so no further instances run on
            // a suspended journal.
            if (!healthy) {
                return;
            }
        }
    }

    /**
     * Runs one tick of construction for a BUILDING instance.
     */
    private static void build(class_3218 world, Instance instance) {
        instance.buildTicks++;
        // After 1200 ticks the build gives up and removal begins, which restores what was placed.
        if (instance.buildTicks > 1_200) {
            beginRemoval(instance);
            release(instance);
            return;
        }
        class_238 area = instance.box();
        // Players who walk into the footprint mid-build are pinned too. If no safe spot exists for
        // one of them, this tick's placement is skipped and retried next tick.
        for (class_3222 player : world.method_18766(p -> p.method_5805() && !p.method_7325()
                && p.method_5829().method_994(area))) {
            Hold hold = HOLDS.get(player.method_5667());
            if (hold == null) {
                class_243 safe = findSafe(world, area, player.method_19538(), new HashSet<>());
                if (safe == null) {
                    return;
                }
                hold = new Hold(instance.id, instance.dimension, safe, player.method_36454(),
                        player.method_36455());
                HOLDS.put(player.method_5667(), hold);
                player.method_7346();
            }
            hold(player, hold);
        }
        // Mobs within 16 blocks of the footprint whose method_5968 is a protected player get
        // method_5980(null) and a call on their method_5942.
        for (class_1308 mob : world.method_8390(class_1308.class, area.method_1014(16.0),
                mob -> mob.method_5968() instanceof class_3222 player && protectedPlayer(player))) {
            mob.method_5980(null);
            mob.method_5942().method_6340();
        }
        // Resynchronise la caméra des joueurs retenus une fois par seconde.
        if (instance.buildTicks % 20 == 1) {
            for (Map.Entry<UUID, Hold> entry : HOLDS.entrySet()) {
                if (entry.getValue().instance.equals(instance.id)) {
                    class_3222 player = server.method_3760().method_14602(entry.getKey());
                    if (player != null) {
                        sendCamera(player, instance, false);
                    }
                }
            }
        }
        // Placement is gated by time: none before tick 60, a third of the cells before 120, two
        // thirds before 180, then all. For 300 cells the limits are 0, 100, 200 and 300.
        int limit = instance.buildTicks < 60 ? 0 : instance.buildTicks < 120 ? instance.cells.size() / 3
                : instance.buildTicks < 180 ? instance.cells.size() * 2 / 3 : instance.cells.size();
        int processed = 0;
        try {
        // At most 64 cells per tick, and the cursor advances only after a cell is done.
        while (instance.cursor < limit && processed++ < 64) {
            Cell cell = instance.cells.get(instance.cursor);
            class_2338 position = class_2338.method_10092(cell.pos);
            // An unloaded chunk or an entity in the cell ends this tick without moving the cursor,
            // so the cell is retried.
            if (!LoadedChunkAccess.isLoaded(world, position)) {
                return;
            }
            if (!world.method_8335(null, new class_238(position)).isEmpty()) {
                return;
            }
            class_2680 actual = world.method_8320(position);
            class_2680 desired = cell.placed.state();
            // A cell that holds neither the camp block nor the recorded original has been changed
            // by someone else.
            if (!actual.equals(desired) && !actual.equals(cell.original.state())) {
                // Un bloc modifié par un tiers interrompt la construction.
                beginRemoval(instance);
                return;
            }
            // A cell that already holds the camp block is passed over without a write.
            if (!actual.equals(desired)) {
                setOwnedState(world, position, desired);
                class_2586 entity = world.method_8321(position);
                // Captured block entity data is parsed from its text form and loaded into the new
                // block entity.
                if (entity != null && !cell.placed.decoration.isBlank()) {
                    entity.method_11014(class_2522.method_10718(cell.placed.decoration));
                    entity.method_5431();
                }
            }
            instance.cursor++;
        }
        } catch (Exception failure) {
            RenrenixRpMod.LOGGER.error("Construction camp interrompue " + instance.id, failure);
            beginRemoval(instance);
            return;
        }
        // Completion needs all cells placed and at least 180 ticks, matching the camera's minimum
        // length.
        if (instance.cursor >= instance.cells.size() && instance.buildTicks >= 180) {
            // The world is saved before the journal says ACTIVE; if that fails, the journal still
            // says BUILDING.
            if (!flushConstructedWorld(world)) {
                return;
            }
            instance.phase = "ACTIVE";
            instance.emptySince = 0L;
            if (!save()) {
                return;
            }
            release(instance);
            world.method_8396(null, class_2338.method_10092(instance.anchor),
                    class_3417.field_15226,
                    class_3419.field_15245, 0.7F, 0.8F);
        }
    }

    /**
     * Forces a world save through method_17298(true); a RuntimeException suspends the system and
     * releases every held player.
     */
    private static boolean flushConstructedWorld(class_3218 world) {
        try {
            world.method_14178().method_17298(true);
            return true;
        } catch (RuntimeException failure) {
            healthy = false;
            RenrenixRpMod.LOGGER.error("Campements suspendus : sauvegarde du camp construit impossible ; journal BUILDING conservé.", failure);
            for (Instance instance : data.instances.values()) {
                release(instance);
            }
            return false;
        }
    }

    /**
     * True when any player's box meets the camp box grown by 0.4 horizontally and 2 vertically.
     */
    private static boolean occupied(class_3218 world, Instance instance) {
        return !world.method_18766(player -> player.method_5829()
                .method_994(instance.box().method_1009(0.4, 2.0, 0.4))).isEmpty();
    }

    /**
     * Errs on the side of keeping the camp: busy stations, a cell in an unloaded chunk, or any
     * block entity with items or work all count.
     */
    private static boolean containsItems(class_3218 world, Instance instance) {
        if (CampStations.busy(server, instance)) {
            return true;
        }
        for (Cell cell : instance.cells) {
            class_2338 position = class_2338.method_10092(cell.pos);
            if (!LoadedChunkAccess.isLoaded(world, position)
                    || CampBlock.hasItems(world.method_8321(position))
                    || CampBlock.hasWork(world.method_8321(position))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Staff removal of the camp in a zone; it refuses while anyone is inside or anything is
     * stored.
     */
    public static String remove(MinecraftServer active, int zoneId) {
        if (!ready(active)) {
            return "Journal indisponible.";
        }
        Instance instance = data.instances.values().stream().filter(found -> found.zone == zoneId)
                .findFirst().orElse(null);
        if (instance == null) {
            return "Aucun camp dans cette zone.";
        }
        class_3218 world = world(instance.dimension);
        if (world == null || occupied(world, instance)) {
            return "Tous les joueurs doivent sortir du camp, y compris le staff.";
        }
        if (containsItems(world, instance)) {
            return "Videz les conteneurs, récupérez les ouvrages et chargez toute la zone avant le démontage.";
        }
        return beginRemoval(instance) ? "Démontage différentiel demandé. Les blocs étrangers seront conservés."
                : "Journal indisponible.";
    }

    /**
     * Switches to REMOVING from the last cell, saves, and frees held players even if the save
     * failed; the return value reports the save.
     */
    private static boolean beginRemoval(Instance instance) {
        instance.phase = "REMOVING";
        instance.cursor = 0;
        boolean saved = save();
        release(instance);
        return saved;
    }

    /**
     * Undoes up to 64 cells per tick, pausing entirely while the camp is occupied or holds items.
     */
    private static void removeBatch(class_3218 world, Instance instance) {
        if (occupied(world, instance) || containsItems(world, instance)) {
            return;
        }
        int count = 0;
        while (instance.cursor < instance.cells.size() && count++ < 64) {
            // Cells are read backwards, so the highest blocks come off first.
            Cell cell = instance.cells.get(instance.cells.size() - 1 - instance.cursor);
            class_2338 position = class_2338.method_10092(cell.pos);
            // The cursor stays put on an unloaded chunk, so the same cell is retried next tick.
            if (!LoadedChunkAccess.isLoaded(world, position)) {
                return;
            }
            // CampPolicy.restore decides from whether the cell still holds the owned camp block
            // and whether it has items. Blocks it refuses stay in place and the cursor moves on.
            if (CampPolicy.restore(cell.placed.matchesOwned(world.method_8320(position),
                    world.method_8321(position)), CampBlock.hasItems(world.method_8321(position)))) {
                setOwnedState(world, position, cell.original.state());
            }
            instance.cursor++;
        }
        if (instance.cursor >= instance.cells.size()) {
            // The world is saved before the instance leaves the journal, so the journal keeps the
            // camp until the restored world is written.
            world.method_14178().method_17298(true);
            data.instances.remove(instance.id);
            if (!save()) {
                return;
            }
            release(instance);
            rebuildOwned();
        }
    }

    /**
     * Ends every hold tied to this instance, sending each online player a camera stop.
     */
    private static void release(Instance instance) {
        for (var iterator = HOLDS.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next();
            if (entry.getValue().instance.equals(instance.id)) {
                class_3222 player = server.method_3760().method_14602(entry.getKey());
                if (player != null) {
                    sendCamera(player, instance, true);
                }
                iterator.remove();
            }
        }
    }

    /**
     * Rebuilds both protection maps from scratch out of the journal's instances; with no data,
     * nothing is protected.
     */
    private static void rebuildOwned() {
        OWNED.clear();
        OWNED_STATES.clear();
        if (data == null) {
            return;
        }
        data.instances.values().forEach(instance -> instance.cells.forEach(cell -> {
            CellKey key = new CellKey(instance.dimension, cell.pos);
            OWNED.add(key);
            OWNED_STATES.put(key, cell.placed);
        }));
    }

    /**
     * Writes a block while the thread's INTERNAL depth is raised, so allowsMutation lets the
     * camp's own writes through. Nested calls are counted, and the thread-local is cleared once
     * the depth is back to zero.
     */
    private static boolean setOwnedState(class_3218 world, class_2338 position, class_2680 state) {
        INTERNAL.set(INTERNAL.get() + 1);
        try {
            // Drapeaux 2 | 16 : notifier les clients sans mettre à jour les voisins.
            return world.method_8652(position, state, 18);
        } finally {
            int depth = INTERNAL.get() - 1;
            if (depth == 0) {
                INTERNAL.remove();
            } else {
                INTERNAL.set(depth);
            }
        }
    }

    /**
     * Returns false only when a server-side change targets an owned cell with a state of a
     * different block structure. Client worlds, camp writes and unowned cells are always allowed.
     */
    public static boolean allowsMutation(class_1937 world, class_2338 pos, class_2680 next) {
        if (world.field_9236 || INTERNAL.get() > 0) {
            return true;
        }
        CampBlock owned = OWNED_STATES.get(new CellKey(
                world.method_27983().method_29177().toString(), pos.method_10063()));
        if (owned == null) {
            return true;
        }
        // Une cellule réservée n'accepte qu'un état de la même structure de bloc.
        CampBlock candidate = CampBlock.capture(next, null, 0, 0, 0);
        return CampPolicy.sameStructure(owned.block, owned.properties,
                candidate.block, candidate.properties, true);
    }

    /**
     * Server-side only: true when this world's dimension and packed position form an owned cell.
     */
    public static boolean isProtected(class_1937 world, class_2338 pos) {
        return !world.field_9236
                && OWNED.contains(new CellKey(world.method_27983().method_29177().toString(), pos.method_10063()));
    }

    /**
     * True for a position within one block of a BUILDING camp in the same dimension; false while
     * suspended.
     */
    public static boolean isConstructing(class_1937 world, class_243 position) {
        return healthy && data != null
                && data.instances.values().stream().anyMatch(instance -> instance.phase.equals("BUILDING")
                && instance.dimension.equals(world.method_27983().method_29177().toString())
                && instance.box().method_1014(1.0).method_1006(position));
    }

    /**
     * Protected while held by a camp that is still building in the player's dimension, or while
     * standing in a constructing area.
     */
    public static boolean protectedPlayer(class_3222 player) {
        if (!healthy) {
            return false;
        }
        Hold hold = HOLDS.get(player.method_5667());
        if (hold != null && data != null && data.instances.containsKey(hold.instance)
                && hold.dimension.equals(dimension(player.method_51469()))
                && data.instances.get(hold.instance).phase.equals("BUILDING")) {
            return true;
        }
        return isConstructing(player.method_37908(), player.method_19538());
    }

    /**
     * Only damage whose method_5529 is a class_1308 is cancelled, and only for protected players.
     */
    public static boolean cancelMobDamage(class_3222 player, class_1282 source) {
        return source.method_5529() instanceof class_1308
                && protectedPlayer(player);
    }

    /**
     * Personal block previews last 200 ticks, ten seconds at twenty ticks per second.
     */
    private static final int PREVIEW_TICKS = 200;

    /**
     * Shows the staff member, and only them, fake block updates. With disappear set, a camp's
     * cells that still hold the camp block show their original states; otherwise the template is
     * shown at the zone anchor.
     */
    public static String preview(class_3222 staff, int zoneId, boolean disappear) {
        if (!ready(staff.method_5682())) {
            return "Journal indisponible.";
        }
        Zone zone = data.zones.get(zoneId);
        if (zone == null || !zone.dimension.equals(dimension(staff.method_51469()))) {
            return "Zone absente de cette dimension.";
        }
        // Any earlier preview is undone first, so old fake blocks never linger.
        restorePreview(staff.method_5667());
        Map<Long, class_2680> states = new LinkedHashMap<>();
        if (disappear) {
            Instance instance = data.instances.values().stream().filter(found -> found.zone == zoneId)
                    .findFirst().orElse(null);
            if (instance == null) {
                return "Aucun camp à prévisualiser.";
            }
            for (Cell cell : instance.cells) {
                class_2338 position = class_2338.method_10092(cell.pos);
                if (LoadedChunkAccess.isLoaded(staff.method_51469(), position)
                        && cell.placed.matchesOwned(staff.method_51469().method_8320(position),
                        staff.method_51469().method_8321(position))) {
                    states.put(cell.pos, cell.original.state());
                }
            }
        } else {
            Template template = data.templates.get(zone.template);
            if (template == null) {
                return "Modèle absent.";
            }
            class_2338 anchor = class_2338.method_10092(zone.anchor);
            for (CampBlock block : template.blocks) {
                states.put(anchor.method_10069(block.x, block.y, block.z).method_10063(), block.state());
            }
        }
        for (Map.Entry<Long, class_2680> entry : states.entrySet()) {
            class_2338 position = class_2338.method_10092(entry.getKey());
            if (LoadedChunkAccess.isLoaded(staff.method_51469(), position)) {
                // Only block update packets are sent, so the world and other players are
                // untouched.
                staff.field_13987.method_14364(new class_2626(position, entry.getValue()));
            }
        }
        // Every listed position is recorded, even those not sent, and restorePreview later checks
        // loading again.
        PREVIEWS.put(staff.method_5667(), new Preview(zone.dimension, new ArrayList<>(states.keySet()),
                server.method_3780() + PREVIEW_TICKS));
        return "Aperçu personnel10s, aucun bloc du monde modifié.";
    }

    /**
     * Works on a copy because restorePreview removes entries.
     */
    private static void expirePreviews() {
        for (Map.Entry<UUID, Preview> entry : new ArrayList<>(PREVIEWS.entrySet())) {
            if (server.method_3780() >= entry.getValue().until) {
                restorePreview(entry.getKey());
            }
        }
    }

    /**
     * Re-sends the real block at each previewed position. If the player left or changed dimension,
     * the entry is simply dropped.
     */
    private static void restorePreview(UUID id) {
        Preview preview = PREVIEWS.remove(id);
        if (preview == null) {
            return;
        }
        class_3222 player = server.method_3760().method_14602(id);
        if (player == null || !dimension(player.method_51469()).equals(preview.dimension)) {
            return;
        }
        for (Long value : preview.cells) {
            class_2338 position = class_2338.method_10092(value);
            if (LoadedChunkAccess.isLoaded(player.method_51469(), position)) {
                player.field_13987.method_14364(new class_2626(position,
                        player.method_51469().method_8320(position)));
            }
        }
    }

    /**
     * One-line summary: templates with their count of set plans, zone ids, and each camp's zone,
     * template and phase.
     */
    public static String status(MinecraftServer active) {
        if (!ready(active)) {
            return "Campements suspendus : journal indisponible.";
        }
        return "Modèles " + data.templates.values().stream().map(template -> template.id + " (plans "
                + normalizeCameras(template.cameras).stream().filter(Objects::nonNull).count()
                + "/3)").toList() + " ; zones " + data.zones.keySet() + " ; camps "
                + data.instances.values().stream().map(i -> "zone" + i.zone + "/camp" + i.template + ":" + i.phase).toList()
                + ". Retrait après30min consécutives sans joueurs ; conteneurs pleins conservés.";
    }

    /**
     * A zone can be removed only when no camp stands in it.
     */
    public static String deleteZone(MinecraftServer active, int zone) {
        if (!ready(active)) {
            return "Journal indisponible.";
        }
        if (data.instances.values().stream().anyMatch(instance -> instance.zone == zone)) {
            return "Retirez d'abord le camp présent.";
        }
        data.zones.remove(zone);
        return save() ? "Zone retirée." : "Sauvegarde impossible.";
    }

    /**
     * A template can be removed only when no zone refers to it.
     */
    public static String deleteTemplate(MinecraftServer active, int number) {
        if (!ready(active)) {
            return "Journal indisponible.";
        }
        if (data.zones.values().stream().anyMatch(zone -> zone.template == number)) {
            return "Retirez d'abord les zones associées.";
        }
        data.templates.remove(number);
        return save() ? "Modèle retiré." : "Sauvegarde impossible.";
    }

    private static String dimension(class_3218 world) {
        return world.method_27983().method_29177().toString();
    }

    /**
     * Returns null when the id does not parse or the server has no world under that key.
     */
    private static class_3218 world(String id) {
        class_2960 key = class_2960.method_12829(id);
        return key == null ? null : server.method_3847(class_5321.method_29179(class_7924.field_41223, key));
    }

    /**
     * Box from the anchor to anchor plus size. Anchor (10,64,-5) with size 4x2x6 gives (10,64,-5)
     * to (14,66,1), covering exactly 4x2x6 blocks.
     */
    private static class_238 box(class_2338 anchor, int x, int y, int z) {
        return new class_238(anchor.method_10263(), anchor.method_10264(), anchor.method_10260(),
                anchor.method_10263() + x, anchor.method_10264() + y, anchor.method_10260() + z);
    }

    /**
     * Root of the JSON journal. load() rejects it unless version is 1 and all four collections are
     * present.
     */
    static final class Data {
        int version = 1;
        long revision;
        /**
         * Insertion-ordered maps keep a stable order in status output and zone lookup.
         */
        Map<Integer, Template> templates = new LinkedHashMap<>();
        Map<Integer, Zone> zones = new LinkedHashMap<>();
        Map<String, Instance> instances = new LinkedHashMap<>();
        /**
         * Tokens of every kit that started a camp, so none can start a second one.
         */
        Set<String> usedTokens = new HashSet<>();
    }

    static final class Template {
        int id;
        String captureWorld;
        /**
         * Packed minimum corner that camera plans are measured from; null until capture or
         * animation-origine sets it.
         */
        Long captureOrigin;
        /**
         * Three camera plans in order, each null until recorded.
         */
        List<CampCameraPath.Point> cameras = new ArrayList<>(Collections.nCopies(3, null));
        List<CampStations.Spec> stations = new ArrayList<>();
        int sizeX, sizeY, sizeZ;
        /**
         * Non-air blocks relative to the minimum corner, sorted by y after capture.
         */
        List<CampBlock> blocks = new ArrayList<>();
        List<String> frames = new ArrayList<>(List.of("renrenix_rp:textures/gui/staff/generated/admin_map_navigation_compass_generated.png",
                "renrenix_rp:textures/gui/jobs/engraved/forgeron.png",
                "renrenix_rp:textures/gui/jobs/engraved/tavernier.png"));
    }

    /**
     * Authorised area in one dimension, tied to one template, with the packed position where that
     * template's minimum corner goes.
     */
    static final class Zone {
        int id, template;
        String dimension;
        long anchor;
        int[] min, max;

        /**
         * Block bounds turned into a box; max is inclusive, so one is added: min (0,0,0) and max
         * (9,4,9) give (0,0,0) to (10,5,10).
         */
        class_238 box() {
            return new class_238(min[0], min[1], min[2], max[0] + 1D, max[1] + 1D, max[2] + 1D);
        }
    }

    /**
     * One camp in the world. It copies what it needs from its template and zone at start, so it
     * does not depend on them afterwards.
     */
    static final class Instance {
        String id, dimension, phase = "BUILDING";
        /**
         * cursor counts processed cells in the current phase, and buildTicks counts build ticks;
         * load() resets both.
         */
        int zone, template, sx, sy, sz, cursor, buildTicks;
        /**
         * emptySince is driven by CampPolicy and reset on load and on becoming ACTIVE.
         */
        long anchor, emptySince;
        List<Cell> cells = new ArrayList<>();
        List<String> frames = new ArrayList<>();
        List<CampCameraPath.Point> cameras = new ArrayList<>(Collections.nCopies(3, null));
        List<CampStations.Spec> stations = new ArrayList<>();

        class_238 box() {
            return CampManager.box(class_2338.method_10092(anchor), sx, sy, sz);
        }
    }

    /**
     * One changed block: packed position, the state it had before, and the camp block placed
     * there.
     */
    static final class Cell {
        long pos;
        CampBlock original;
        CampBlock placed;
    }

    /**
     * ACTIVE camps of the current, healthy server; any other case yields an empty list.
     */
    static List<Instance> stationInstances(MinecraftServer active) {
        if (server != active || !healthy || data == null) {
            return List.of();
        }
        return data.instances.values().stream()
                .filter(instance -> instance.phase.equals("ACTIVE")).toList();
    }

    /**
     * Key of an owned cell: the world's identifier string plus the packed block position.
     */
    private record CellKey(String dimension, long pos) {
    }

    /**
     * Camp instance, dimension, position and look angles that one player is pinned to.
     */
    private record Hold(String instance, String dimension, class_243 position, float yaw, float pitch) {
    }

    /**
     * Fake-block preview: positions to restore and the server tick at which it ends.
     */
    private record Preview(String dimension, List<Long> cells, int until) {
    }

    /**
     * Camera-only preview: client id, template, dimension, start tick and world-space points.
     */
    private record CameraPreview(String id, int template, String dimension, int started,
                                 List<CampCameraPath.Point> points) {
    }
}
