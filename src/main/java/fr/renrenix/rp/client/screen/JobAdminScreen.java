/*
 * Provides a staff screen for inspecting and editing job configurations: their armour, items,
 * starting purse, outfit and weapon prices, linked objective, and one inspected player. read turns
 * a server buffer into an immutable State of JobEntry, ObjectiveEntry and PlayerEntry records, and
 * a JobAdminScreen is built from those lists plus a Navigation that restores the tab, paging,
 * scroll, focus and unsaved field text. User actions adjust selection fields and then call
 * refreshView, which pushes every value into bindings and DOM classes. Every server request goes
 * through send, then the confirmation dialog, then transmit and the ActionTransport; only
 * inspect_player skips the dialog.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.staff.StaffModuleNavigation;
import fr.renrenix.rp.client.staff.StaffScreenNavigation;
import fr.renrenix.rp.client.staff.StaffScreenOrigin;
import fr.renrenix.rp.client.staff.StaffSensitiveScreen;
import fr.renrenix.rp.client.staff.StaffWorkspaceNavigation;
import fr.renrenix.rp.client.ui.JobRasterIcons;
import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.screen.WebRuntimeHtmlScreen;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptLimits;
import fr.renrenix.rp.client.ui.screen.RenrenixScreenSupport;
import fr.renrenix.rp.client.ui.screen.PilotRecoveryScreen;
import fr.renrenix.rp.client.ui.state.PilotUiState;
import fr.renrenix.rp.client.ui.state.UiRequestGate;
import fr.renrenix.rp.items.FrenchItemNames;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.staff.StaffCapability;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_640;
import net.minecraft.class_7923;

/**
 * Needs JOB_ADMIN capability. The screen is rebuilt from a fresh State after each server reply, so
 * selection and field text survive only through the Navigation record.
 */
public final class JobAdminScreen extends WebRuntimeHtmlScreen implements StaffSensitiveScreen {
    /**
     * Authored HTML document loaded by the superclass; its element ids must match the ids used
     * throughout refreshView and setActionControlsDisabled.
     */
    private static final UiResourcePath DOCUMENT =
            UiResourcePath.parse("ui/screens/staff/job_admin.html");
    /**
     * Order matters: it is both the wire order of the four armour stacks read in
     * readEquipmentPreviews and the meaning of selectedArmorIndex 0 to 3.
     */
    private static final List<String> ARMOR_SLOTS = List.of("head", "chest", "legs", "feet");
    /**
     * Jobs whose id is in this set are sorted after all others in the constructor and get the
     * is-special class in the job list.
     */
    private static final Set<String> SPECIAL_JOB_IDS = Set.of(
            "samurai", "bandit", "tueuraventurier", "traqueur",
            "maitreguilde", "officierguilde", "tresorierguilde",
            "coordinateurguilde", "ambassadeurguilde", "infirmierguilde",
            "membreastrakana", "receptionguilde");
    private static final long ACTION_TIMEOUT_NANOS = 5_000_000_000L;

    /**
     * Abstraction over the network send so the development gallery can inject its own transport;
     * transmit checks available before every send.
     */
    public interface ActionTransport {
        boolean available();
        void send(String action, String jobId, String lookup, String value, int quantity);
    }

    /**
     * Default transport used by every constructor path except createDevelopmentGalleryScreen.
     */
    private static final ActionTransport LIVE = new ActionTransport() {
        @Override
        public boolean available() {
            return ClientPlayNetworking.canSend(RenrenixPackets.JOB_ADMIN_ACTION);
        }

        @Override
        public void send(String action, String jobId, String lookup, String value, int quantity) {
            class_2540 buffer = new class_2540(Unpooled.buffer());
            buffer.method_10814(action);
            buffer.method_10814(jobId);
            buffer.method_10814(lookup == null ? "" : lookup);
            buffer.method_10814(value == null ? "" : value);
            buffer.writeInt(quantity);
            ClientPlayNetworking.send(RenrenixPackets.JOB_ADMIN_ACTION, buffer);
        }
    };

    /**
     * Objective as shown in the objective tab; world, coordinates and completion fields stay blank
     * or zero unless the player section of read supplies details for the same id.
     */
    public record ObjectiveEntry(String id, String title,
                                  String world,
                                  double x,
                                  double y,
                                  double z,
                                  String completionMode,
                                  String completionValue) {
        /**
         * Title-only form used when no location or completion data is known.
         */
        public ObjectiveEntry(String id, String title) {
            this(id, title, "", 0.0D, 0.0D, 0.0D, "", "");
        }
    }
    /**
     * One configured item of a job. key is the configured identifier; stack is the optional
     * server-rendered preview.
     */
    public record ItemEntry(String key, String label, int quantity, class_1799 stack) {
        public ItemEntry(String key, String label, int quantity) {
            this(key, label, quantity, null);
        }
        /**
         * Null is kept as null rather than replaced, so preview can tell a missing preview apart
         * from one the server sent.
         */
        public ItemEntry {
            stack = stack == null ? null : stack.method_7972();
        }
        /**
         * Never returns null: with no stored stack it returns class_1799.field_8037.
         */
        public class_1799 stack() {
            return stack == null ? class_1799.field_8037 : stack.method_7972();
        }
        /**
         * Prefers the server stack unless it is null or method_7960 reports true; otherwise
         * derives an icon from key and label through itemIcon.
         */
        public class_1799 preview() {
            return stack != null && !stack.method_7960()
                    ? stack.method_7972() : itemIcon(key, label);
        }
    }
    /**
     * Immutable snapshot of one job. Price fields use -1 for unconfigured and 0 for free, as
     * refreshView and syncInputs render them; armor holds slot to text, armorPreviews slot to
     * server stack.
     */
    public record JobEntry(String id, String name,
                           boolean enabled,
                           String objectiveId,
                           Map<String, String> armor,
                           List<ItemEntry> items,
                           int startingPurseSilverCoins,
                           int outfitPriceSilverCoins,
                           Map<String, class_1799> armorPreviews,
                           class_1799 weapon,
                           int weaponPriceSilverCoins,
                           class_1799 secondaryWeapon,
                           int secondaryWeaponPriceSilverCoins) {
        /**
         * Shortest form, used by read before any price section is parsed; the outfit price
         * defaults to -1.
         */
        public JobEntry(String id, String name,
                        boolean enabled,
                        String objectiveId,
                        Map<String, String> armor,
                        List<ItemEntry> items,
                        int startingPurseSilverCoins) {
            this(id, name, enabled, objectiveId, armor, items,
                    startingPurseSilverCoins, -1);
        }
        /**
         * Used by readOutfitPrices. Passing through here resets previews and weapon to empty and
         * the weapon price to -1, which is why read must parse prices before equipment.
         */
        public JobEntry(String id, String name,
                        boolean enabled,
                        String objectiveId,
                        Map<String, String> armor,
                        List<ItemEntry> items,
                        int startingPurseSilverCoins,
                        int outfitPriceSilverCoins) {
            this(id, name, enabled, objectiveId, armor, items,
                    startingPurseSilverCoins, outfitPriceSilverCoins, Map.of(), null, -1);
        }
        /**
         * Used by readEquipmentPreviews; resets the secondary weapon to null and its price to -1,
         * so secondary previews must be applied last.
         */
        public JobEntry(String id, String name,
                        boolean enabled,
                        String objectiveId,
                        Map<String, String> armor,
                        List<ItemEntry> items,
                        int startingPurseSilverCoins,
                        int outfitPriceSilverCoins,
                        Map<String, class_1799> armorPreviews,
                        class_1799 weapon,
                        int weaponPriceSilverCoins) {
            this(id, name, enabled, objectiveId, armor, items,
                    startingPurseSilverCoins, outfitPriceSilverCoins,
                    armorPreviews, weapon, weaponPriceSilverCoins, null, -1);
        }
        /**
         * Rebuilds armorPreviews through method_7972 on each value and freezes the result with
         * Map.copyOf, which rejects null values; readEquipmentPreviews therefore only puts
         * non-null slot stacks in the map.
         */
        public JobEntry {
            Map<String, class_1799> copy = new LinkedHashMap<>();
            armorPreviews.forEach((slot, stack) -> copy.put(slot, stack.method_7972()));
            armorPreviews = Map.copyOf(copy);
            weapon = weapon == null ? null : weapon.method_7972();
            secondaryWeapon = secondaryWeapon == null ? null : secondaryWeapon.method_7972();
        }
        /**
         * Uses the server stack for the slot when present; otherwise derives an icon from the
         * configured text, passing it as both key and label to itemIcon. An unconfigured slot
         * gives an empty key.
         */
        public class_1799 armorPreview(String slot) {
            class_1799 stack = armorPreviews.get(slot);
            String value = armor.getOrDefault(slot, "");
            return stack == null ? itemIcon(value, value) : stack.method_7972();
        }
        /**
         * Both weapon accessors return class_1799.field_8037 rather than null, so refreshView can
         * call method_7960 on them without a null check.
         */
        public class_1799 weapon() {
            return weapon == null ? class_1799.field_8037 : weapon.method_7972();
        }
        public class_1799 secondaryWeapon() {
            return secondaryWeapon == null ? class_1799.field_8037 : secondaryWeapon.method_7972();
        }
    }
    /**
     * Player data loaded by an inspect_player request; UNAVAILABLE stands for no player, and
     * refreshPlayer keys most labels on available.
     */
    public record PlayerEntry(boolean available,
                              String username,
                              String displayName,
                              String currentJobId,
                              String currentJobName,
                              String rank,
                              int reputation,
                              int selectedJobMastery,
                              boolean startingPurseReceived) {
        public static final PlayerEntry UNAVAILABLE = new PlayerEntry(
                false, "", "", "", "Inconnu", "Inconnu", 0, 0, false);
        /**
         * Normalises incoming text: null or blank names become empty or "Inconnu", a blank display
         * name falls back to the username, reputation is floored at 0 and mastery kept in 0..20,
         * so 25 becomes 20 and -3 becomes 0.
         */
        public PlayerEntry {
            username = username == null ? "" : username;
            displayName = displayName == null || displayName.isBlank() ? username : displayName;
            currentJobId = currentJobId == null ? "" : currentJobId;
            currentJobName = currentJobName == null || currentJobName.isBlank() ? "Inconnu" : currentJobName;
            rank = rank == null || rank.isBlank() ? "Inconnu" : rank;
            reputation = Math.max(0, reputation);
            selectedJobMastery = Math.max(0, Math.min(20, selectedJobMastery));
        }
    }
    /**
     * Result of read; preferredJob names the job to preselect when the screen opens.
     */
    public record State(String preferredJob, List<JobEntry> jobs, List<ObjectiveEntry> objectives,
                        PlayerEntry player) {
        public State(String preferredJob, List<JobEntry> jobs, List<ObjectiveEntry> objectives) {
            this(preferredJob, jobs, objectives, PlayerEntry.UNAVAILABLE);
        }
    }

    /**
     * Sorted copy of the jobs; selectedJobIndex indexes this list, never the filtered one.
     */
    private final List<JobEntry> jobs;
    private final List<ObjectiveEntry> objectives;
    private final PlayerEntry inspectedPlayer;
    private final StaffScreenOrigin origin;
    /**
     * Replaced only by createDevelopmentGalleryScreen.
     */
    private ActionTransport transport = LIVE;
    /**
     * Gate shared by transmit and method_25393: transmit refuses while blocked and begins a
     * request, and the tick asks it whether the request has expired.
     */
    private final UiRequestGate request = new UiRequestGate();

    /**
     * Created in onDocumentReady and closed on replacement and in method_25432; several methods
     * check for null because it does not exist before the document is ready.
     */
    private RenrenixScreenSupport support;
    private final StaffWorkspaceNavigation staffNavigation =
            new StaffWorkspaceNavigation(StaffModuleNavigation.Destination.JOBS);
    /**
     * -1 means no job; used only through selectedJob, which bounds-checks it.
     */
    private int selectedJobIndex;
    /**
     * First visible row in the filtered list, pages of 8.
     */
    private int jobListOffset;
    private int selectedArmorIndex;
    /**
     * -1 means no item row is selected; otherwise an absolute index into the job's items, not a
     * row number.
     */
    private int selectedItemIndex;
    /**
     * First visible item row, pages of 3.
     */
    private int itemListOffset;
    private int selectedObjectiveIndex;
    private JobAdminPresentation.Tab selectedTab;
    private String query = "";
    /**
     * Either "catalogue" or "editor"; changeWorkspace ignores any other value.
     */
    private String workspaceView = "catalogue";
    /**
     * Kept in a field so onDocumentReady can re-show the last message after the document is
     * rebuilt.
     */
    private String notice = "";
    private boolean noticeError;
    /**
     * Ensures syncInputs runs only on the first document load; later loads keep user text and rely
     * on drafts instead.
     */
    private boolean inputsInitialized;
    /**
     * Scroll and focus are restored once from the Navigation and then cleared in onDocumentReady.
     */
    private Map<String, Double> restoredScroll = Map.of();
    private String restoredFocus = "";
    /**
     * Unsent text of the edit fields by element id, filled from Navigation, by onDomInputChanged
     * and by captureDrafts, and written back in onDocumentReady.
     */
    private final Map<String, String> drafts = new LinkedHashMap<>();
    /**
     * While true, send refuses new requests and most controls are disabled; preparedAction holds
     * the request the dialog is confirming.
     */
    private boolean assignmentConfirmationOpen;
    private PreparedAction preparedAction;
    /**
     * Set true by transmit through setActionPending; while set, send refuses and the action
     * buttons stay disabled.
     */
    private boolean actionPending;
    private long actionPendingSinceNanos;

    /** Charge utile d’une action destinée au serveur. */
    private record PreparedAction(String action, String jobId, String lookup,
                                  String value, int quantity) {}

    /**
     * Opens from a command with default navigation and no inspected player.
     */
    public JobAdminScreen(String preferredJob, List<JobEntry> jobs, List<ObjectiveEntry> objectives) {
        this(preferredJob, jobs, objectives, PlayerEntry.UNAVAILABLE, initial(), StaffScreenOrigin.COMMAND);
    }

    public JobAdminScreen(String preferredJob, List<JobEntry> jobs, List<ObjectiveEntry> objectives,
                          Navigation navigation) {
        this(preferredJob, jobs, objectives, PlayerEntry.UNAVAILABLE, navigation, StaffScreenOrigin.COMMAND);
    }

    public JobAdminScreen(String preferredJob, List<JobEntry> jobs, List<ObjectiveEntry> objectives,
                          PlayerEntry inspectedPlayer, Navigation navigation) {
        this(preferredJob, jobs, objectives, inspectedPlayer, navigation, StaffScreenOrigin.COMMAND);
    }

    /**
     * Main constructor; the others fill in defaults. Null lists, player, origin and navigation are
     * all replaced by empty or default values.
     */
    public JobAdminScreen(String preferredJob, List<JobEntry> jobs, List<ObjectiveEntry> objectives,
                          PlayerEntry inspectedPlayer, Navigation navigation, StaffScreenOrigin origin) {
        super(class_2561.method_43470("Administration des métiers"), DOCUMENT);
        // Stable sort on a boolean key puts false first, so regular jobs keep their incoming order
        // and special jobs follow; for example [samurai, forgeron, bandit] becomes [forgeron,
        // samurai, bandit].
        this.jobs = jobs == null ? List.of() : jobs.stream()
                .sorted(Comparator.comparing(JobAdminScreen::isSpecialJob)).toList();
        this.objectives = objectives == null ? List.of() : List.copyOf(objectives);
        this.inspectedPlayer = inspectedPlayer == null ? PlayerEntry.UNAVAILABLE : inspectedPlayer;
        this.origin = origin == null ? StaffScreenOrigin.COMMAND : origin;
        Navigation safe = navigation == null ? initial() : navigation;
        this.selectedTab = safe.tab();
        this.workspaceView = safe.workspaceView();
        this.query = safe.query();
        this.restoredScroll = safe.scrollOffsets();
        this.restoredFocus = safe.focusedId();
        this.drafts.putAll(safe.drafts());
        // Starts at the first job, or -1 when there are none, and moves to the job whose id equals
        // preferredJob if one exists.
        selectedJobIndex = this.jobs.isEmpty() ? -1 : 0;
        for (int i = 0; i < this.jobs.size(); i++) {
            if (this.jobs.get(i).id().equals(preferredJob)) {
                selectedJobIndex = i;
                break;
            }
        }
        // A negative saved offset means derive one so the selection sits about three rows down:
        // selection 10 gives offset 7, selection 2 gives 0. The result is then clamped to the list
        // size with a page of 8.
        jobListOffset = safe.jobListOffset() < 0
                ? Math.max(0, selectedJobIndex - 3) : safe.jobListOffset();
        jobListOffset = JobAdminPresentation.clampOffset(jobListOffset, this.jobs.size(), 8);
        // Saved armour index is forced into 0..3, so 9 becomes 3.
        selectedArmorIndex = Math.max(0, Math.min(ARMOR_SLOTS.size() - 1,
                safe.selectedArmorIndex()));
        JobEntry selected = selectedJob();
        int itemCount = selected == null ? 0 : selected.items().size();
        // Item selection always starts empty; only the item page offset is restored, clamped for a
        // page of 3.
        selectedItemIndex = -1;
        itemListOffset = JobAdminPresentation.clampOffset(safe.itemListOffset(), itemCount, 3);
        // A negative saved objective index means show the objective linked to the selected job;
        // otherwise the saved index is clamped to the list, and an empty list gives 0.
        if (safe.selectedObjectiveIndex() < 0) {
            syncObjectiveFromSelectedJob();
        } else {
            selectedObjectiveIndex = this.objectives.isEmpty() ? 0
                    : Math.max(0, Math.min(this.objectives.size() - 1, safe.selectedObjectiveIndex()));
        }
    }

    /**
     * Builds a standalone screen for UI capture with a caller-supplied transport instead of the
     * network.
     */
    public static JobAdminScreen createDevelopmentGalleryScreen(State model, ActionTransport transport) {
        if (!FabricLoader.getInstance().isDevelopmentEnvironment()
                || !Boolean.getBoolean("renrenix.ui.gallery.capture")) {
            throw new IllegalStateException("Job administration gallery is development-only");
        }
        // Requires both the development environment and the system property
        // "renrenix.ui.gallery.capture", and the transport must be non-null.
        JobAdminScreen screen = new JobAdminScreen(model.preferredJob(), model.jobs(), model.objectives(),
                model.player(), initial(), StaffScreenOrigin.STANDALONE);
        screen.transport = Objects.requireNonNull(transport);
        return screen;
    }

    @Override protected boolean preferAuthoredRuntime() { return true; }
    /**
     * Script callbacks use the superclass's frame-aligned limits.
     */
    @Override protected ScriptLimits scriptLimits() { return frameAlignedCallbackLimits(); }
    @Override public StaffScreenOrigin staffScreenOrigin() { return origin; }
    @Override public StaffCapability requiredStaffCapability() { return StaffCapability.JOB_ADMIN; }

    /**
     * Default Navigation: ARMOR tab, first armour slot, and -1 for both objective index and job
     * offset so the constructor derives them from the selected job.
     */
    public static Navigation initial() { return new Navigation(JobAdminPresentation.Tab.ARMOR, 0, -1, -1, 0); }
    /**
     * Captures field text first so unsent input is included; scroll and focus are empty when the
     * document has not loaded.
     */
    public Navigation navigation() {
        captureDrafts();
        return new Navigation(selectedTab, selectedArmorIndex, selectedObjectiveIndex,
                jobListOffset, itemListOffset, workspaceView, query, selectedItemIndex,
                support == null ? Map.of() : support.captureScrollOffsets(),
                support == null ? "" : support.focusedId(), Map.copyOf(drafts));
    }

    /**
     * Parses the snapshot in a fixed order: preferred job, jobs, objectives, optional purses,
     * optional player block with objective details, then outfit prices, equipment previews and
     * secondary previews. The early sections clamp counts, the player block swallows runtime
     * errors, and the three trailing readers throw IllegalArgumentException on bad data.
     */
    public static State read(class_2540 buffer) {
        String preferredJob = buffer.method_10800(32);
        // Counts are clamped rather than rejected: 100 becomes 64 and -5 becomes 0.
        int count = Math.min(64, Math.max(0, buffer.method_10816()));
        List<JobEntry> jobs = new ArrayList<>(count);
        for (int jobIndex = 0; jobIndex < count; jobIndex++) {
            String id = buffer.method_10800(32);
            String name = buffer.method_10800(64);
            boolean enabled = buffer.readBoolean();
            String objectiveId = buffer.method_10800(32);
            int armorCount = Math.min(4, Math.max(0, buffer.method_10816()));
            var armor = new LinkedHashMap<String, String>();
            for (int i = 0; i < armorCount; i++) {
                String slot = buffer.method_10800(16);
                String value = buffer.method_10800(128);
                armor.put(slot, value);
            }
            int itemCount = Math.min(128, Math.max(0, buffer.method_10816()));
            var items = new ArrayList<ItemEntry>();
            for (int i = 0; i < itemCount; i++) {
                items.add(new ItemEntry(buffer.method_10800(128), buffer.method_10800(256),
                        buffer.method_10816()));
            }
            // Purse starts at 0 here; the purse section below may replace it.
            jobs.add(new JobEntry(id, name, enabled, objectiveId, Map.copyOf(armor), List.copyOf(items), 0));
        }
        // Objectives get only id and title at this stage; location and completion details arrive
        // in the player block.
        int objectiveCount = Math.min(512, Math.max(0, buffer.method_10816()));
        List<ObjectiveEntry> objectives = new ArrayList<>(objectiveCount);
        for (int objectiveIndex = 0; objectiveIndex < objectiveCount; objectiveIndex++) {
            objectives.add(new ObjectiveEntry(buffer.method_10800(32), buffer.method_10800(64),
                    "", 0.0D, 0.0D, 0.0D, "", ""));
        }
        // The purse section is optional: it is read only if bytes remain and its leading boolean
        // is true. Each purse is clamped to 0..2304 and jobs without an entry get 0.
        if (buffer.isReadable() && buffer.readBoolean()) {
            int purseCount = Math.min(64, Math.max(0, buffer.method_10816()));
            Map<String, Integer> purses = new LinkedHashMap<>();
            for (int i = 0; i < purseCount; i++) {
                purses.put(buffer.method_10800(32), Math.max(0, Math.min(2304, buffer.method_10816())));
            }
            for (int jobIndex = 0; jobIndex < jobs.size(); jobIndex++) {
                JobEntry previous = jobs.get(jobIndex);
                jobs.set(jobIndex, new JobEntry(previous.id(), previous.name(), previous.enabled(),
                        previous.objectiveId(), previous.armor(), previous.items(),
                        purses.getOrDefault(previous.id(), 0)));
            }
        }
        PlayerEntry player = PlayerEntry.UNAVAILABLE;
        if (buffer.isReadable()) {
            try {
                // A version byte below 2 skips both the objective details and the player.
                int playerVersion = buffer.readUnsignedByte();
                if (playerVersion >= 2) {
                    int detailCount = Math.min(512, Math.max(0, buffer.method_10816()));
                    Map<String, ObjectiveEntry> details = new LinkedHashMap<>();
                    for (int i = 0; i < detailCount; i++) {
                        ObjectiveEntry detail = new ObjectiveEntry(
                                buffer.method_10800(32), "", buffer.method_10800(128),
                                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                                buffer.method_10800(24), buffer.method_10800(128));
                        // Details are matched to objectives by id; a later duplicate id replaces
                        // an earlier one, and ids with no matching objective are dropped.
                        details.put(detail.id(), detail);
                    }
                    for (int i = 0; i < objectives.size(); i++) {
                        ObjectiveEntry base = objectives.get(i);
                        ObjectiveEntry detail = details.get(base.id());
                        if (detail != null) {
                            // Keeps the title from the base entry, since detail entries are read
                            // with an empty title.
                            objectives.set(i, new ObjectiveEntry(base.id(), base.title(), detail.world(),
                                    detail.x(), detail.y(), detail.z(), detail.completionMode(),
                                    detail.completionValue()));
                        }
                    }
                }
                // The player is present only when its boolean flag is true, so a snapshot can
                // carry objective details without a player.
                if (playerVersion >= 2 && buffer.isReadable() && buffer.readBoolean()) {
                    player = new PlayerEntry(true, buffer.method_10800(32), buffer.method_10800(96),
                            buffer.method_10800(32), buffer.method_10800(64), buffer.method_10800(64),
                            buffer.readInt(), buffer.readInt(), buffer.readBoolean());
                }
            } catch (RuntimeException ignored) {
                // Any runtime failure in this block leaves the player unavailable, but objective
                // details merged before the failure stay in place.
                player = PlayerEntry.UNAVAILABLE;
            }
        }
        // Order matters: each reader rebuilds jobs through a shorter JobEntry constructor that
        // resets the fields parsed after it, so moving prices after equipment would wipe weapon
        // and previews.
        readOutfitPrices(buffer, jobs);
        readEquipmentPreviews(buffer, jobs);
        readSecondaryPreviews(buffer, jobs);
        return new State(preferredJob, List.copyOf(jobs), List.copyOf(objectives), player);
    }

    /**
     * Optional section behind a boolean flag. Version 1 carries no prices and leaves every outfit
     * price at -1; version 2 carries up to 64 unique id to price pairs with prices in -1..2304.
     * Jobs without an entry get -1, shown as not configured.
     */
    private static void readOutfitPrices(class_2540 buffer, List<JobEntry> jobs) {
        if (!buffer.isReadable() || !buffer.readBoolean()) return;
        int version = buffer.readUnsignedByte();
        if (version == 1) return;
        if (version != 2) throw new IllegalArgumentException("Version des prix de tenue inconnue");
        int count = buffer.method_10816();
        if (count < 0 || count > 64) throw new IllegalArgumentException("Trop de prix de tenue");
        Map<String, Integer> prices = new LinkedHashMap<>();
        for (int index = 0; index < count; index++) {
            String id = buffer.method_10800(32);
            int price = buffer.readInt();
            if (price < -1 || price > 2304) throw new IllegalArgumentException("Prix de tenue hors limites");
            if (prices.put(id, price) != null) throw new IllegalArgumentException("Prix de tenue dupliqué");
        }
        for (int index = 0; index < jobs.size(); index++) {
            JobEntry previous = jobs.get(index);
            jobs.set(index, new JobEntry(previous.id(), previous.name(), previous.enabled(),
                    previous.objectiveId(), previous.armor(), previous.items(),
                    previous.startingPurseSilverCoins(), prices.getOrDefault(previous.id(), -1)));
        }
    }

    /**
     * Present whenever bytes remain, with no flag byte; the version must be 1. Each entry names a
     * job, then four armour stacks in ARMOR_SLOTS order, up to 128 unique item keys with stacks, a
     * weapon stack and a weapon price in -1..2304.
     */
    private static void readEquipmentPreviews(class_2540 buffer, List<JobEntry> jobs) {
        if (!buffer.isReadable()) return;
        if (buffer.readUnsignedByte() != 1) {
            throw new IllegalArgumentException("Version des équipements inconnue");
        }
        int count = buffer.method_10816();
        if (count < 0 || count > 64) throw new IllegalArgumentException("Trop de métiers équipés");
        Set<String> seen = new HashSet<>();
        for (int unused = 0; unused < count; unused++) {
            String jobId = buffer.method_10800(32);
            // A job id repeated within the section aborts the whole read.
            if (!seen.add(jobId)) throw new IllegalArgumentException("Métier équipé dupliqué");
            Map<String, class_1799> armor = new LinkedHashMap<>();
            for (String slot : ARMOR_SLOTS) {
                class_1799 stack = readConfiguredStack(buffer);
                // Empty slots are left out of the map so armorPreview falls back to the configured
                // text.
                if (stack != null) {
                    armor.put(slot, stack);
                }
            }
            int itemCount = buffer.method_10816();
            if (itemCount < 0 || itemCount > 128) {
                throw new IllegalArgumentException("Trop d’objets configurés");
            }
            Map<String, class_1799> items = new LinkedHashMap<>();
            for (int index = 0; index < itemCount; index++) {
                String key = buffer.method_10800(128);
                if (items.containsKey(key)) {
                    throw new IllegalArgumentException("Objet configuré dupliqué");
                }
                items.put(key, readConfiguredStack(buffer));
            }
            class_1799 weapon = readConfiguredStack(buffer);
            int weaponPrice = buffer.readInt();
            if (weaponPrice < -1 || weaponPrice > 2304) {
                throw new IllegalArgumentException("Prix d’arme hors limites");
            }
            // Entries for ids not among the jobs are read and discarded. Matching item previews
            // are attached by key; an item with no key in this section gets a null stack and keeps
            // its derived icon.
            for (int index = 0; index < jobs.size(); index++) {
                JobEntry previous = jobs.get(index);
                if (previous.id().equals(jobId)) {
                    jobs.set(index, new JobEntry(previous.id(), previous.name(), previous.enabled(),
                            previous.objectiveId(), previous.armor(),
                            previous.items().stream()
                                    .map(item -> new ItemEntry(item.key(), item.label(), item.quantity(),
                                            items.get(item.key())))
                                    .toList(),
                            previous.startingPurseSilverCoins(), previous.outfitPriceSilverCoins(),
                            armor, weapon, weaponPrice));
                }
            }
        }
    }

    /**
     * Last section, present whenever bytes remain; its version byte must be 2. Up to 64 unique job
     * ids each carry a secondary stack and a price in -1..2304, applied through the full
     * constructor so all earlier fields are kept.
     */
    private static void readSecondaryPreviews(class_2540 buffer, List<JobEntry> jobs) {
        if (!buffer.isReadable()) return;
        if (buffer.readUnsignedByte() != 2) {
            throw new IllegalArgumentException("Version d’arme secondaire inconnue");
        }
        int count = buffer.method_10816();
        if (count < 0 || count > 64) {
            throw new IllegalArgumentException("Trop d’armes secondaires");
        }
        Set<String> seen = new HashSet<>();
        for (int unused = 0; unused < count; unused++) {
            String jobId = buffer.method_10800(32);
            if (!seen.add(jobId)) {
                throw new IllegalArgumentException("Arme secondaire dupliquée");
            }
            class_1799 secondary = readConfiguredStack(buffer);
            int price = buffer.readInt();
            if (price < -1 || price > 2304) {
                throw new IllegalArgumentException("Prix secondaire hors limites");
            }
            for (int index = 0; index < jobs.size(); index++) {
                JobEntry previous = jobs.get(index);
                if (previous.id().equals(jobId)) {
                    jobs.set(index, new JobEntry(previous.id(), previous.name(),
                            previous.enabled(), previous.objectiveId(), previous.armor(),
                            previous.items(), previous.startingPurseSilverCoins(),
                            previous.outfitPriceSilverCoins(), previous.armorPreviews(),
                            previous.weapon, previous.weaponPriceSilverCoins(),
                            secondary, price));
                }
            }
        }
    }

    /**
     * Returns null for an absent slot. When the marker is true it is left unread, so method_10819
     * reads the stack starting at that same byte.
     */
    private static class_1799 readConfiguredStack(class_2540 buffer) {
        // Le marqueur de présence est lu sans avancer ; s'il est faux, il est consommé et l'emplacement reste vide.
        if (!buffer.getBoolean(buffer.readerIndex())) {
            buffer.readBoolean();
            return null;
        }
        return buffer.method_10819();
    }

    /**
     * Seeds every binding before the document loads. The loops define 8 job rows, 4 armour slots
     * and 3 item rows, and these counts must match the pages used in refreshView, refreshItems and
     * the selection handlers.
     */
    @Override protected void configureBindings(BindingContext bindings) {
        bindings.define("jobAdmin.selected.name", "Aucun métier sélectionné");
        bindings.define("jobAdmin.selected.id", "");
        bindings.define("jobAdmin.selected.status", "DOTATION INACTIVE");
        bindings.define("jobAdmin.outfit.price", "Non configuré");
        bindings.define("jobAdmin.weapon.price", "Non configuré");
        bindings.define("jobAdmin.weapon.name", "Objet non défini");
        bindings.define("jobAdmin.weapon.item", class_1799.field_8037);
        bindings.define("jobAdmin.secondary.price", "Non configuré");
        bindings.define("jobAdmin.secondary.name", "Objet secondaire non défini");
        bindings.define("jobAdmin.secondary.item", class_1799.field_8037);
        bindings.define("jobAdmin.item.counter", "0 / 0");
        bindings.define("jobAdmin.player.name", "Aucun joueur chargé");
        bindings.define("jobAdmin.player.job", "Inconnu");
        bindings.define("jobAdmin.player.rank", "Inconnu");
        bindings.define("jobAdmin.player.progress", "0 / 0");
        bindings.define("jobAdmin.player.purse", "Non vérifiée");
        bindings.define("jobAdmin.objective.linked.title", "Aucun objectif lié");
        bindings.define("jobAdmin.objective.linked.id", "");
        bindings.define("jobAdmin.objective.selected.title", "Aucun objectif disponible");
        bindings.define("jobAdmin.objective.selected.id", "");
        bindings.define("jobAdmin.objective.selected.destination", "Destination : non définie");
        bindings.define("jobAdmin.objective.selected.condition", "Condition : non définie");
        bindings.define("jobAdmin.objective.selected.interaction", "Interaction : aucune clé requise");
        bindings.define("jobAdmin.objective.counter", "0 / 0");
        bindings.define("jobAdmin.diagnostic.summary", "INCOMPLÈTE ⚠");
        bindings.define("jobAdmin.diagnostic.loadout", "⚠");
        bindings.define("jobAdmin.diagnostic.armor", "⚠");
        bindings.define("jobAdmin.diagnostic.items", "⚠");
        bindings.define("jobAdmin.diagnostic.purse", "⚠");
        bindings.define("jobAdmin.diagnostic.objective", "⚠");
        bindings.define("jobAdmin.notice", notice);
        bindings.define("jobAdmin.query", query);
        bindings.define("jobAdmin.section", "");
        bindings.define("jobAdmin.confirm.title", "");
        bindings.define("jobAdmin.confirm.body", "");
        bindings.define("jobAdmin.jobs.counter", "");
        for (int index = 0; index < 8; index++) {
            bindings.define(path("job", index, "name"), "");
            bindings.define(path("job", index, "state"), "");
        }
        for (int index = 0; index < ARMOR_SLOTS.size(); index++) {
            // Slot names are fixed labels; only value and icon change in refreshArmor.
            bindings.define(path("armor", index, "name"), slotName(ARMOR_SLOTS.get(index)));
            bindings.define(path("armor", index, "value"), "Non configuré");
            bindings.define(path("armor", index, "icon"), class_1799.field_8037);
        }
        for (int index = 0; index < 3; index++) {
            bindings.define(path("item", index, "label"), "");
            bindings.define(path("item", index, "key"), "");
            bindings.define(path("item", index, "quantity"), "");
            bindings.define(path("item", index, "icon"), class_1799.field_8037);
        }
    }

    @Override protected class_437 createFallbackScreen() {
        return new PilotRecoveryScreen(class_2561.method_43470("Administration des métiers indisponible"));
    }

    /**
     * Runs each time the document is (re)built. It replaces support and remounts staff navigation,
     * fills fields once, lays drafts over them, re-applies query and notice, then restores scroll
     * and focus once.
     */
    @Override protected void onDocumentReady(UiDocument document) {
        // The previous support is closed before being replaced so each document has exactly one.
        if (support != null) support.close();
        support = new RenrenixScreenSupport(this, document, id -> revealFocusControl(id), id -> blurDomElement(id),
                () -> activeDomElement().orElse(null));
        staffNavigation.mount(document, support, id -> revealFocusControl(id),
                authoredWidth(), authoredHeight());
        StaffModuleNavigation.applyAvailability(document);
        if (!inputsInitialized) {
            syncInputs();
            inputsInitialized = true;
        }
        // Drafts are applied after syncInputs so unsent user text wins over values taken from the
        // job.
        drafts.forEach(this::setInputValue);
        bindings().set("jobAdmin.query", query);
        setInputValue("job-admin-search", query);
        refreshView();
        showNotice(notice, noticeError);
        if (!restoredScroll.isEmpty()) support.restoreScrollOffsets(restoredScroll);
        // Focus ids inside the assignment dialog are skipped.
        if (!restoredFocus.isBlank() && !restoredFocus.startsWith("job-admin-assignment-")) {
            support.restoreFocus(restoredFocus);
        }
        restoredScroll = Map.of();
        restoredFocus = "";
    }

    /**
     * The search field filters live and returns to the first page; every other field only records
     * its text for later restoration.
     */
    @Override protected void onDomInputChanged(UiElement field, String newValue) {
        if (field.id().equals("job-admin-search")) {
            query = newValue;
            bindings().set("jobAdmin.query", query);
            jobListOffset = 0;
            refreshView();
            return;
        }
        drafts.put(field.id(), newValue);
    }

    @UIAction("staff.workspace.toggle")
    private void toggleStaffNavigation() { staffNavigation.toggle(); }

    /**
     * "tools" opens or closes staff navigation instead of changing view; any value other than
     * catalogue or editor is ignored.
     */
    @UIAction("jobAdmin.view")
    private void changeWorkspace(UiActionContext context) {
        String view = sourceAttribute(context, "data-view");
        if ("tools".equals(view)) { staffNavigation.toggle(); return; }
        if (!List.of("catalogue", "editor").contains(view)) return;
        workspaceView = view;
        refreshView();
    }

    /**
     * Steps one tab back, staying at the first tab.
     */
    @UIAction("jobAdmin.section.previous")
    private void previousSection() {
        selectedTab = JobAdminPresentation.Tab.values()[
                Math.max(0, selectedTab.ordinal() - 1)];
        refreshView();
    }

    /**
     * Steps one tab forward, stopping at ordinal 4, the last of the five sections named in
     * refreshView.
     */
    @UIAction("jobAdmin.section.next")
    private void nextSection() {
        selectedTab = JobAdminPresentation.Tab.values()[
                Math.min(4, selectedTab.ordinal() + 1)];
        refreshView();
    }

    @UIAction("staff.nav.hub") private void staffNavHub() { StaffModuleNavigation.open(this.field_22787, StaffModuleNavigation.Destination.HUB); }
    /**
     * Only the tickets destination passes this screen's origin along.
     */
    @UIAction("staff.nav.tickets") private void staffNavTickets() { StaffModuleNavigation.open(this.field_22787, StaffModuleNavigation.Destination.TICKETS, origin); }
    @UIAction("staff.nav.audit") private void staffNavAudit() { StaffModuleNavigation.open(this.field_22787, StaffModuleNavigation.Destination.AUDIT); }
    @UIAction("staff.nav.jobs") private void staffNavJobs() { StaffModuleNavigation.open(this.field_22787, StaffModuleNavigation.Destination.JOBS); }
    @UIAction("staff.nav.map") private void staffNavMap() { StaffModuleNavigation.open(this.field_22787, StaffModuleNavigation.Destination.MAP); }
    @UIAction("staff.nav.justice") private void staffNavJustice() { StaffModuleNavigation.open(this.field_22787, StaffModuleNavigation.Destination.JUSTICE); }

    /**
     * Checks the request gate with the current time on each call; when it reports expiry, a notice
     * tells the user the result is unknown and nothing was resent.
     */
    @Override public void method_25393() {
        super.method_25393();
        if (request.expire(System.nanoTime())) {
            showNotice("Résultat inconnu. Rouvrez l’administration pour vérifier le métier ; aucune action n’a été renvoyée.", true);
        }
    }
    /**
     * Escape first closes staff navigation if open, then cancels an open confirmation; only when
     * neither applies does the key go to support and then to the superclass.
     */
    @Override public boolean method_25404(int key, int scan, int modifiers) {
        if (key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE && staffNavigation.closeIfOpen()) return true;
        if (assignmentConfirmationOpen && key == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
            cancelAssignment();
            return true;
        }
        return support != null && support.keyPressed(key, scan, modifiers)
                || super.method_25404(key, scan, modifiers);
    }
    @Override public boolean method_25421() { return false; }
    @UIAction("jobAdmin.close") private void dismiss() { method_25419(); }
    /**
     * Same priority as Escape: close navigation, then cancel the dialog, and only then return to
     * the screen given by origin.
     */
    @Override public void method_25419() {
        if (staffNavigation.closeIfOpen()) return;
        if (assignmentConfirmationOpen) { cancelAssignment(); return; }
        StaffScreenNavigation.back(field_22787, origin, null);
    }

    /**
     * Tab names come from data-tab in upper case; an unknown or missing value falls back to ARMOR
     * rather than leaving the tab unchanged.
     */
    @UIAction("jobAdmin.tab")
    private void selectTab(UiActionContext context) {
        String tabName = sourceAttribute(context, "data-tab").toUpperCase(Locale.ROOT);
        try { selectedTab = JobAdminPresentation.Tab.valueOf(tabName); }
        catch (IllegalArgumentException ignored) { selectedTab = JobAdminPresentation.Tab.ARMOR; }
        refreshView();
    }

    /**
     * data-index is a row on the current page, so the job is found in the filtered list at offset
     * plus row (offset 8, row 2 gives entry 10) and mapped back to its index in jobs. Armour, item
     * and objective selections reset for the new job.
     */
    @UIAction("jobAdmin.job.select")
    private void selectJob(UiActionContext context) {
        int row = sourceIndex(context);
        List<JobEntry> filtered = filteredJobs();
        int filteredIndex = jobListOffset + row;
        if (row < 0 || row >= 8 || filteredIndex < 0 || filteredIndex >= filtered.size()) return;
        selectedJobIndex = jobs.indexOf(filtered.get(filteredIndex));
        workspaceView = "editor";
        selectedArmorIndex = 0;
        selectedItemIndex = -1;
        itemListOffset = 0;
        syncObjectiveFromSelectedJob();
        syncInputs();
        refreshView();
        // With a player loaded, re-inspects that player for the new job; inspect_player is sent
        // without confirmation.
        if (inspectedPlayer.available()) {
            send("inspect_player", selectedJob().id(), "", inspectedPlayer.username(), 0);
        }
    }
    @UIAction("jobAdmin.jobs.previous") private void previousJobs() { scrollJobs(-1); }
    @UIAction("jobAdmin.jobs.next") private void nextJobs() { scrollJobs(1); }

    /**
     * Asks for the opposite of the current state: quantity 1 to enable, 0 to disable.
     */
    @UIAction("jobAdmin.toggle") private void toggle() {
        JobEntry job = selectedJob();
        if (job != null) send("toggle", job.id(), "", "", job.enabled() ? 0 : 1, false);
    }
    /**
     * Clears the armour field so text typed for one slot is not applied to another.
     */
    @UIAction("jobAdmin.armor.select")
    private void selectArmor(UiActionContext context) {
        int index = sourceIndex(context);
        if (index < 0 || index >= ARMOR_SLOTS.size()) return;
        selectedArmorIndex = index;
        setInputValue("job-admin-armor-field", "");
        refreshView();
    }
    @UIAction("jobAdmin.armor.hand") private void armorFromHand() {
        JobEntry job = selectedJob();
        if (job != null) send("armor_hand", job.id(), ARMOR_SLOTS.get(selectedArmorIndex), "", 0);
    }
    /**
     * Input is trimmed and cut to 96 characters; no selected job gives the same notice as an empty
     * field.
     */
    @UIAction("jobAdmin.armor.set") private void setArmor() {
        JobEntry job = selectedJob();
        String identifier = boundedInput("job-admin-armor-field", 96);
        if (job == null || identifier.isBlank()) { showNotice("Saisissez un alias ou identifiant d'armure.", true); return; }
        send("armor_set", job.id(), ARMOR_SLOTS.get(selectedArmorIndex), identifier, 0);
    }
    @UIAction("jobAdmin.armor.remove") private void removeArmor() {
        JobEntry job = selectedJob();
        if (job != null) send("armor_remove", job.id(), ARMOR_SLOTS.get(selectedArmorIndex), "", 0);
    }

    /**
     * Fills the item and quantity fields from the chosen row so item_set can edit it.
     */
    @UIAction("jobAdmin.item.select")
    private void selectItem(UiActionContext context) {
        JobEntry job = selectedJob();
        int row = sourceIndex(context);
        int index = itemListOffset + row;
        if (job == null || row < 0 || row >= 3 || index < 0 || index >= job.items().size()) return;
        selectedItemIndex = index;
        ItemEntry item = job.items().get(index);
        setInputValue("job-admin-item-field", item.key());
        setInputValue("job-admin-quantity-field", Integer.toString(item.quantity()));
        refreshView();
    }
    @UIAction("jobAdmin.items.previous") private void previousItems() { scrollItems(-1); }
    @UIAction("jobAdmin.items.next") private void nextItems() { scrollItems(1); }
    /**
     * Quantity comes from parseQuantity, so an unreadable field sends 1.
     */
    @UIAction("jobAdmin.item.set") private void setItem() {
        JobEntry job = selectedJob();
        String item = boundedInput("job-admin-item-field", 128);
        if (job == null || item.isBlank()) { showNotice("Saisissez l'objet à ajouter ou modifier.", true); return; }
        send("item_set", job.id(), "", item, parseQuantity());
    }
    @UIAction("jobAdmin.item.hand") private void itemFromHand() {
        JobEntry job = selectedJob();
        if (job != null) send("item_hand", job.id(), "", "", parseQuantity());
    }
    /**
     * Removal is keyed on the field text, not the selected row, so a key typed by hand can be
     * removed too.
     */
    @UIAction("jobAdmin.item.remove") private void removeItem() {
        JobEntry job = selectedJob();
        String item = boundedInput("job-admin-item-field", 128);
        if (job != null && !item.isBlank()) send("item_remove", job.id(), "", item, 0);
        else showNotice("Sélectionnez l'objet à retirer.", true);
    }
    /**
     * Username is trimmed and limited to 32 characters; inspection is sent immediately without the
     * dialog.
     */
    @UIAction("jobAdmin.player.inspect") private void inspectPlayer() {
        JobEntry job = selectedJob();
        String username = boundedInput("job-admin-player-field", 32);
        if (job == null || username.isBlank()) { showNotice("Saisissez le pseudo d'un joueur en ligne.", true); return; }
        send("inspect_player", job.id(), "", username, 0);
    }
    /**
     * If the field no longer names the loaded player, re-inspects instead of assigning, so
     * assign_job only ever targets the inspected player.
     */
    @UIAction("jobAdmin.player.assign.open") private void openAssignment() {
        if (!playerMatchesInspection()) { inspectPlayer(); return; }
        JobEntry job = selectedJob();
        if (job != null) send("assign_job", job.id(), "", inspectedPlayer.username(), 0);
    }
    /**
     * Copies preparedAction before cancelAssignment clears it; the dialog is closed first so the
     * control locking applied when transmit marks the request pending is not held by the dialog.
     */
    @UIAction("jobAdmin.player.assign.confirm") private void confirmAssignment() {
        if (!assignmentConfirmationOpen || preparedAction == null || request.blocked()) return;
        PreparedAction action = preparedAction;
        cancelAssignment();
        transmit(action);
    }
    /**
     * Also used by Escape and closing; clears the prepared request without sending anything.
     */
    @UIAction("jobAdmin.player.assign.cancel") private void cancelAssignment() {
        assignmentConfirmationOpen = false;
        preparedAction = null;
        hidden("job-admin-confirmation", true);
        if (support != null) support.closeModal();
        refreshView();
    }
    /**
     * Grant and reclaim use the username typed in the field, not necessarily the inspected player.
     */
    @UIAction("jobAdmin.player.grant") private void grant() { sendPlayerAction("grant"); }
    @UIAction("jobAdmin.player.reclaim") private void reclaim() { sendPlayerAction("reclaim"); }
    @UIAction("jobAdmin.objective.previous") private void previousObjective() { cycleObjective(-1); refreshView(); }
    @UIAction("jobAdmin.objective.next") private void nextObjective() { cycleObjective(1); refreshView(); }
    /**
     * Links whichever objective is currently shown, which may differ from the one already linked.
     */
    @UIAction("jobAdmin.objective.link") private void linkObjective() {
        JobEntry job = selectedJob();
        ObjectiveEntry objective = selectedObjective();
        if (job != null && objective != null) send("objective_set", job.id(), "", objective.id(), 0);
    }
    @UIAction("jobAdmin.objective.clear") private void clearObjective() {
        JobEntry job = selectedJob();
        if (job != null) send("objective_clear", job.id(), "", "", 0);
    }
    /**
     * Purse comes from parsePurse, clamped to 0..2304 with 0 for unreadable input.
     */
    @UIAction("jobAdmin.purse.set") private void setPurse() {
        JobEntry job = selectedJob();
        if (job != null) send("purse_set", job.id(), "", "", parsePurse());
    }

    /**
     * Only jobs for which hasFirstOutfit is true have outfit pricing; for others the action does
     * nothing. An empty result from outfitPrice means the text was rejected.
     */
    @UIAction("jobAdmin.outfit.price.set") private void setOutfitPrice() {
        JobEntry job = selectedJob();
        if (job == null || !JobAdminPresentation.hasFirstOutfit(job.id())) return;
        var price = JobAdminPresentation.outfitPrice(inputValue("job-admin-outfit-price-field"));
        if (price.isEmpty()) {
            showNotice("Prix requis : de 0 à 2304 pièces d’argent. 0 signifie gratuit.", true);
            return;
        }
        send("outfit_price_set", job.id(), "", "", price.getAsInt());
    }


    /**
     * The weapon, secondary and price actions share the hasFirstOutfit condition with the matching
     * sections refreshView hides.
     */
    @UIAction("jobAdmin.weapon.hand")
    private void weaponFromHand() {
        JobEntry job = selectedJob();
        if (job == null || !JobAdminPresentation.hasFirstOutfit(job.id())) return;
        send("weapon_hand", job.id(), "", "", 0);
    }

    @UIAction("jobAdmin.weapon.remove")
    private void removeWeapon() {
        JobEntry job = selectedJob();
        if (job == null || !JobAdminPresentation.hasFirstOutfit(job.id())) return;
        send("weapon_remove", job.id(), "", "", 0);
    }

    @UIAction("jobAdmin.weapon.price.set")
    private void setWeaponPrice() {
        JobEntry job = selectedJob();
        if (job == null || !JobAdminPresentation.hasFirstOutfit(job.id())) return;
        var price = JobAdminPresentation.outfitPrice(
                inputValue("job-admin-weapon-price-field"));
        if (price.isEmpty()) {
            showNotice("Prix requis : de 0 à 2304 pièces d’argent. 0 signifie gratuit.", true);
            return;
        }
        send("weapon_price_set", job.id(), "", "", price.getAsInt());
    }

    /**
     * Shared by grant and reclaim; both need a job and a non-blank username.
     */
    private void sendPlayerAction(String action) {
        JobEntry job = selectedJob();
        String username = boundedInput("job-admin-player-field", 32);
        if (job == null || username.isBlank()) { showNotice("Chargez ou saisissez un joueur en ligne.", true); return; }
        send(action, job.id(), "", username, 0);
    }
    /**
     * Page size 8 over the filtered list; no refresh when the offset cannot move.
     */
    private void scrollJobs(int direction) {
        int next = JobAdminPresentation.scrollOffset(jobListOffset, direction,
                filteredJobs().size(), 8);
        if (next == jobListOffset) return;
        jobListOffset = next;
        refreshView();
    }
    /**
     * Changing the item page drops the item selection and resets the fields, since the selected
     * row may no longer be visible.
     */
    private void scrollItems(int direction) {
        JobEntry job = selectedJob();
        if (job == null) return;
        int next = JobAdminPresentation.scrollOffset(itemListOffset, direction,
                job.items().size(), 3);
        if (next == itemListOffset) return;
        itemListOffset = next;
        selectedItemIndex = -1;
        setInputValue("job-admin-item-field", "");
        setInputValue("job-admin-quantity-field", "1");
        refreshView();
    }

    /**
     * Loads the edit fields from the selected job. Prices of -1 appear as empty fields so an
     * unconfigured price is not shown as a number, and the player field shows the inspected
     * username only when a player is loaded.
     */
    private void syncInputs() {
        JobEntry job = selectedJob();
        setInputValue("job-admin-armor-field", "");
        if (job != null && selectedItemIndex >= 0 && selectedItemIndex < job.items().size()) {
            ItemEntry item = job.items().get(selectedItemIndex);
            setInputValue("job-admin-item-field", item.key());
            setInputValue("job-admin-quantity-field", Integer.toString(item.quantity()));
        } else {
            setInputValue("job-admin-item-field", "");
            setInputValue("job-admin-quantity-field", "1");
        }
        setInputValue("job-admin-player-field", inspectedPlayer.available() ? inspectedPlayer.username() : "");
        setInputValue("job-admin-purse-field", Integer.toString(job == null ? 0 : job.startingPurseSilverCoins()));
        setInputValue("job-admin-outfit-price-field", job != null && job.outfitPriceSilverCoins() >= 0
                ? Integer.toString(job.outfitPriceSilverCoins()) : "");
        setInputValue("job-admin-weapon-price-field", job != null && job.weaponPriceSilverCoins() >= 0
                ? Integer.toString(job.weaponPriceSilverCoins()) : "");
        setInputValue("job-admin-secondary-price-field", job != null && job.secondaryWeaponPriceSilverCoins() >= 0
                ? Integer.toString(job.secondaryWeaponPriceSilverCoins()) : "");
    }

    /**
     * Rebuilds the whole view from the fields: selected job, the price sections, the job page,
     * tabs, layout, then each tab's details, the dialog and control locking. Called after nearly
     * every change.
     */
    private void refreshView() {
        JobEntry job = selectedJob();
        setJobIcon("job-admin-selected-emblem", job);
        bindings().set("jobAdmin.selected.name", job == null ? "Aucun métier sélectionné" : job.name());
        bindings().set("jobAdmin.selected.id", job == null ? "" : job.id());
        bindings().set("jobAdmin.selected.status",
                job != null && job.enabled() ? "DOTATION ACTIVE" : "DOTATION INACTIVE");
        setClass("job-admin-toggle", "is-active", job != null && job.enabled());
        hidden("job-admin-weapon-config",
                job == null || !JobAdminPresentation.hasFirstOutfit(job.id()));
        hidden("job-admin-weapon-price-set",
                job == null || !JobAdminPresentation.hasFirstOutfit(job.id()));
        bindings().set("jobAdmin.weapon.item", job == null ? class_1799.field_8037 : job.weapon());
        bindings().set("jobAdmin.weapon.name", job == null || job.weapon().method_7960()
                ? "Objet non défini" : FrenchItemNames.name(job.weapon()));
        // A negative price reads as not configured with purchase unavailable, 0 as free, anything
        // else as a coin amount; the same rule is used for the secondary weapon and outfit.
        bindings().set("jobAdmin.weapon.price", job == null || job.weaponPriceSilverCoins() < 0
                ? "Prix non configuré · achat indisponible"
                : job.weaponPriceSilverCoins() == 0
                ? "Gratuite" : job.weaponPriceSilverCoins() + " pièces d’argent");
        hidden("job-admin-secondary-config",
                job == null || !JobAdminPresentation.hasFirstOutfit(job.id()));
        hidden("job-admin-secondary-price-set",
                job == null || !JobAdminPresentation.hasFirstOutfit(job.id()));
        bindings().set("jobAdmin.secondary.item",
                job == null ? class_1799.field_8037 : job.secondaryWeapon());
        bindings().set("jobAdmin.secondary.name",
                job == null || job.secondaryWeapon().method_7960()
                        ? "Facultative · aucun objet secondaire"
                        : FrenchItemNames.name(job.secondaryWeapon()));
        bindings().set("jobAdmin.secondary.price", job == null || job.secondaryWeaponPriceSilverCoins() < 0
                ? "Prix non configuré · achat indisponible"
                : job.secondaryWeaponPriceSilverCoins() == 0
                ? "Gratuite" : job.secondaryWeaponPriceSilverCoins() + " pièces d’argent");
        hidden("job-admin-outfit-config",
                job == null || !JobAdminPresentation.hasFirstOutfit(job.id()));
        hidden("job-admin-outfit-price-set",
                job == null || !JobAdminPresentation.hasFirstOutfit(job.id()));
        bindings().set("jobAdmin.outfit.price", job == null || job.outfitPriceSilverCoins() < 0
                ? "Prix non configuré · achat indisponible"
                : job.outfitPriceSilverCoins() == 0
                ? "Gratuite" : job.outfitPriceSilverCoins() + " pièces d’argent");
        List<JobEntry> filtered = filteredJobs();
        // The offset is re-clamped here because filtering may shrink the list below the current
        // page.
        jobListOffset = JobAdminPresentation.clampOffset(jobListOffset, filtered.size(), 8);
        // Counter shows the visible range of the filtered list: 20 jobs at offset 8 give "9–16 /
        // 20", at offset 16 give "17–20 / 20".
        bindings().set("jobAdmin.jobs.counter", filtered.isEmpty() ? "0 / 0"
                : (jobListOffset + 1) + "–" + Math.min(filtered.size(), jobListOffset + 8)
                + " / " + filtered.size());
        for (int index = 0; index < 8; index++) {
            int filteredIndex = jobListOffset + index;
            boolean visible = filteredIndex >= 0 && filteredIndex < filtered.size();
            JobEntry entry = visible ? filtered.get(filteredIndex) : null;
            bindings().set(path("job", index, "name"), visible ? entry.name() : "");
            bindings().set(path("job", index, "state"), visible ? (entry.enabled() ? "ACTIVE" : "INACTIVE") : "");
            hidden("job-admin-job-" + index, !visible);
            // Reference comparison works because the filtered list holds the same JobEntry
            // instances as jobs.
            setClass("job-admin-job-" + index, "is-selected", visible && entry == job);
            setClass("job-admin-job-" + index, "is-special", visible && isSpecialJob(entry));
            setJobIcon("job-admin-job-icon-" + index, entry);
        }
        setDisabled("job-admin-jobs-previous", jobListOffset <= 0);
        setDisabled("job-admin-jobs-next", jobListOffset >= JobAdminPresentation.maxOffset(filtered.size(), 8));

        for (JobAdminPresentation.Tab tab : JobAdminPresentation.Tab.values()) {
            String id = tab.name().toLowerCase(Locale.ROOT);
            boolean active = tab == selectedTab;
            setClass("job-admin-tab-" + id, "is-active", active);
            element("job-admin-tab-" + id).ifPresent(control ->
                    control.setAttribute("aria-selected", Boolean.toString(active)));
            hidden("job-admin-section-" + id, !active);
            hidden("job-admin-actions-" + id, !active);
        }
        // Indexed by tab ordinal, so this array must list exactly the five tabs in enum order.
        bindings().set("jobAdmin.section", new String[] {
                "Armure", "Objets", "Joueur", "Objectif", "Diagnostic"
        }[selectedTab.ordinal()]);
        for (String view : List.of("catalogue", "editor")) {
            hidden("job-admin-" + view + "-view", !workspaceView.equals(view));
            element("job-admin-view-" + view).ifPresent(
                    control -> PilotUiState.setSelected(control, workspaceView.equals(view)));
        }
        // Layouts wider than 1180 show catalogue and editor together, overriding the view choice
        // just applied.
        if (authoredWidth() > 1180.0D) {
            hidden("job-admin-catalogue-view", false);
            hidden("job-admin-editor-view", false);
        }
        // On small layouts, at most 600 wide or 300 high, the editor hides the job navigation and
        // shows the section catalogue instead.
        boolean compactEditor = workspaceView.equals("editor")
                && (authoredWidth() <= 600.0D || authoredHeight() <= 300.0D);
        hidden("job-admin-navigation", compactEditor);
        hidden("job-admin-section-catalogue", !compactEditor);
        hidden("job-admin-section-pager", !workspaceView.equals("editor")
                && authoredWidth() <= 1180.0D);
        hidden("job-admin-action-footer", authoredWidth() <= 1180.0D
                && !workspaceView.equals("editor"));
        setDisabled("job-admin-section-previous", selectedTab.ordinal() == 0);
        setDisabled("job-admin-section-next", selectedTab.ordinal() == 4);
        hidden("job-admin-empty", !filtered.isEmpty());

        refreshArmor(job);
        refreshItems(job);
        refreshPlayer();
        refreshObjective(job);
        refreshDiagnostic(job);
        refreshModal();
        // A pending request or no selected job disables the action controls.
        setActionControlsDisabled(actionPending || job == null);
        invalidateStyles();
    }

    /**
     * A null job passes a null id, which the icon installer receives as is.
     */
    private void setJobIcon(String imageId, JobEntry job) {
        element(imageId).ifPresent(image ->
                JobRasterIcons.installAuthorized(image, job == null ? null : job.id()));
    }

    /**
     * Empty configured text shows as "Non configuré"; the icon comes from armorPreview, which
     * falls back to the text.
     */
    private void refreshArmor(JobEntry job) {
        for (int index = 0; index < ARMOR_SLOTS.size(); index++) {
            String value = job == null ? "" : job.armor().getOrDefault(ARMOR_SLOTS.get(index), "");
            bindings().set(path("armor", index, "value"), value.isBlank() ? "Non configuré" : value);
            bindings().set(path("armor", index, "icon"),
                    job == null ? class_1799.field_8037 : job.armorPreview(ARMOR_SLOTS.get(index)));
            setClass("job-admin-armor-" + index, "is-selected", index == selectedArmorIndex);
        }
    }

    /**
     * Fills the three visible rows from itemListOffset; rows past the end are hidden.
     */
    private void refreshItems(JobEntry job) {
        List<ItemEntry> items = job == null ? List.of() : job.items();
        int visible = Math.min(3, Math.max(0, items.size() - itemListOffset));
        for (int index = 0; index < 3; index++) {
            int itemIndex = itemListOffset + index;
            boolean present = itemIndex >= 0 && itemIndex < items.size();
            ItemEntry item = present ? items.get(itemIndex) : null;
            bindings().set(path("item", index, "label"), present ? item.label() : "");
            bindings().set(path("item", index, "key"), present ? item.key() : "");
            bindings().set(path("item", index, "quantity"), present ? Integer.toString(item.quantity()) : "");
            bindings().set(path("item", index, "icon"), present ? item.preview() : class_1799.field_8037);
            hidden("job-admin-item-" + index, !present);
            setClass("job-admin-item-" + index, "is-selected", present && itemIndex == selectedItemIndex);
        }
        // Counts only rows actually shown: 5 items at offset 3 show 2 rows, giving "4–5 / 5".
        bindings().set("jobAdmin.item.counter", items.isEmpty() ? "0 / 0" : (itemListOffset + 1)
                + "–" + (itemListOffset + visible) + " / " + items.size());
        setDisabled("job-admin-items-previous", itemListOffset <= 0);
        setDisabled("job-admin-items-next", itemListOffset >= JobAdminPresentation.maxOffset(items.size(), 3));
    }

    /**
     * Progress shows reputation then mastery, for example "40 / 12"; unavailable players show the
     * normalised defaults.
     */
    private void refreshPlayer() {
        bindings().set("jobAdmin.player.name",
                inspectedPlayer.available() ? inspectedPlayer.displayName() : "Aucun joueur chargé");
        bindings().set("jobAdmin.player.job", inspectedPlayer.currentJobName());
        bindings().set("jobAdmin.player.rank", inspectedPlayer.rank());
        bindings().set("jobAdmin.player.progress",
                inspectedPlayer.reputation() + " / " + inspectedPlayer.selectedJobMastery());
        bindings().set("jobAdmin.player.purse",
                inspectedPlayer.available()
                        ? inspectedPlayer.startingPurseReceived() ? "Déjà reçue ✓" : "Non reçue"
                        : "Non vérifiée");
        refreshPlayerHead();
    }

    /**
     * Looks up the inspected username, case-insensitively, among the entries of
     * field_22787.method_1562().method_45732(). With a matching non-null id the head element gets
     * its uuid; otherwise the head is hidden and the fallback avatar shown.
     */
    private void refreshPlayerHead() {
        String uuid = "";
        if (inspectedPlayer.available() && this.field_22787 != null
                && this.field_22787.method_1562() != null) {
            for (class_640 entry : this.field_22787.method_1562().method_45732()) {
                if (entry.method_2966().getName().equalsIgnoreCase(inspectedPlayer.username())
                        && entry.method_2966().getId() != null) {
                    uuid = entry.method_2966().getId().toString();
                    break;
                }
            }
        }
        String resolvedUuid = uuid;
        element("job-admin-player-head").ifPresent(head -> {
            if (resolvedUuid.isBlank()) head.removeAttribute("uuid");
            else head.setAttribute("uuid", resolvedUuid);
        });
        element("job-admin-player-head").ifPresent(
                head -> PilotUiState.setHidden(head, resolvedUuid.isBlank()));
        element("job-admin-player-avatar-fallback").ifPresent(
                fallback -> PilotUiState.setHidden(fallback, !resolvedUuid.isBlank()));
    }

    /**
     * Linked title has three cases: no linked id, an id not among loaded objectives ("Objectif non
     * chargé"), or the objective's title.
     */
    private void refreshObjective(JobEntry job) {
        ObjectiveEntry selected = selectedObjective();
        ObjectiveEntry linked = job == null ? null : objectiveById(job.objectiveId());
        String linkedId = job == null ? "" : job.objectiveId();
        bindings().set("jobAdmin.objective.linked.title", linkedId.isBlank()
                ? "Aucun objectif lié" : linked == null ? "Objectif non chargé" : linked.title());
        bindings().set("jobAdmin.objective.linked.id", linkedId);
        bindings().set("jobAdmin.objective.selected.title",
                selected == null ? "Aucun objectif disponible" : selected.title());
        bindings().set("jobAdmin.objective.selected.id", selected == null ? "" : selected.id());
        bindings().set("jobAdmin.objective.counter", objectives.isEmpty() ? "0 / 0"
                : (selectedObjectiveIndex + 1) + " / " + objectives.size());
        // Coordinates are rounded for display: world "monde" at 12.6, 64.2, -3.5 shows "monde · 13
        // 64 -3".
        String destination = selected == null || selected.world().isBlank()
                ? "non définie"
                : selected.world() + " · " + Math.round(selected.x())
                + " " + Math.round(selected.y()) + " " + Math.round(selected.z());
        bindings().set("jobAdmin.objective.selected.destination",
                "Destination : " + destination);
        // The completion value is appended to the condition label when present; the interaction
        // line shows it only for interaction mode.
        String condition = selected == null ? "non définie" : conditionLabel(selected.completionMode());
        if (selected != null && !selected.completionValue().isBlank()) {
            condition += " · " + selected.completionValue();
        }
        bindings().set("jobAdmin.objective.selected.condition", "Condition : " + condition);
        bindings().set("jobAdmin.objective.selected.interaction",
                "Interaction : " + (selected != null && "interaction".equals(selected.completionMode())
                        ? selected.completionValue() : "aucune clé requise"));
    }

    /**
     * Complete only when the job is enabled, all four armour slots have text, at least one item
     * exists, the purse is above 0 and an objective is linked; a purse of exactly 0 is flagged.
     */
    private void refreshDiagnostic(JobEntry job) {
        boolean loadout = job != null && job.enabled();
        boolean armor = job != null && ARMOR_SLOTS.stream()
                .allMatch(slot -> !job.armor().getOrDefault(slot, "").isBlank());
        boolean items = job != null && !job.items().isEmpty();
        boolean purse = job != null && job.startingPurseSilverCoins() > 0;
        boolean objective = job != null && !job.objectiveId().isBlank();
        boolean complete = loadout && armor && items && purse && objective;
        bindings().set("jobAdmin.diagnostic.summary",
                complete ? "COMPLÈTE ✓" : "INCOMPLÈTE ⚠");
        bindings().set("jobAdmin.diagnostic.loadout", loadout ? "✓" : "⚠");
        bindings().set("jobAdmin.diagnostic.armor", armor ? "✓" : "⚠");
        bindings().set("jobAdmin.diagnostic.items", items ? "✓" : "⚠");
        bindings().set("jobAdmin.diagnostic.purse", purse ? "✓" : "⚠");
        bindings().set("jobAdmin.diagnostic.objective", objective ? "✓" : "⚠");
        setClass("job-admin-diagnostic-summary", "is-ready", complete);
    }

    /**
     * When the dialog is open, fills its title from actionLabel and a body listing job, optional
     * slot, optional value, and quantity, then asks support to open it with the cancel button as
     * the default control.
     */
    private void refreshModal() {
        hidden("job-admin-confirmation", !assignmentConfirmationOpen);
        if (!assignmentConfirmationOpen || preparedAction == null) return;
        bindings().set("jobAdmin.confirm.title", actionLabel(preparedAction.action()));
        bindings().set("jobAdmin.confirm.body",
                "Métier : " + preparedAction.jobId() + "\n"
                        + (preparedAction.lookup().isBlank() ? ""
                        : "Emplacement : " + preparedAction.lookup() + "\n")
                        + (preparedAction.value().isBlank() ? ""
                        : "Valeur ou joueur : " + preparedAction.value() + "\n")
                        + "Quantité / valeur : " + preparedAction.quantity() + "\n"
                        + "Le serveur valide cette modification et renvoie l’état du métier.");
        if (support != null) {
            support.openModal(element("job-admin-confirmation").orElse(null),
                    element("job-admin-assignment-cancel").orElse(null));
        }
    }

    /**
     * Marks the shell as pending and records the start time; the controls lock uses the same rule
     * as refreshView.
     */
    private void setActionPending(boolean pending) {
        actionPending = pending;
        actionPendingSinceNanos = pending ? System.nanoTime() : 0L;
        setActionControlsDisabled(pending || selectedJob() == null);
        setClass("job-admin-shell", "is-pending", pending);
    }

    /**
     * Two levels of locking: action buttons lock when disabled or when the dialog is open, the
     * dialog's confirm button only when disabled, and fields, close, paging, rows and tabs only
     * while the dialog is open.
     */
    private void setActionControlsDisabled(boolean disabled) {
        boolean interactionLocked = disabled || assignmentConfirmationOpen;
        for (String id : List.of("job-admin-toggle", "job-admin-armor-hand", "job-admin-armor-set",
                "job-admin-armor-remove", "job-admin-item-set", "job-admin-item-hand",
                "job-admin-item-remove", "job-admin-player-inspect", "job-admin-player-assign",
                "job-admin-player-grant", "job-admin-player-reclaim", "job-admin-objective-link",
                "job-admin-objective-clear", "job-admin-purse-set",
                "job-admin-outfit-price-set", "job-admin-weapon-price-set",
                "job-admin-weapon-hand", "job-admin-weapon-remove",
                "job-admin-secondary-price-set", "job-admin-secondary-hand",
                "job-admin-secondary-remove")) {
            setDisabled(id, interactionLocked);
        }
        setDisabled("job-admin-assignment-confirm", disabled);
        for (String id : List.of("job-admin-close", "job-admin-armor-field", "job-admin-item-field",
                "job-admin-quantity-field", "job-admin-player-field", "job-admin-purse-field",
                "job-admin-outfit-price-field", "job-admin-weapon-price-field",
                "job-admin-secondary-price-field")) {
            setDisabled(id, assignmentConfirmationOpen);
        }
        if (assignmentConfirmationOpen) {
            setDisabled("job-admin-jobs-previous", true);
            setDisabled("job-admin-jobs-next", true);
            setDisabled("job-admin-items-previous", true);
            setDisabled("job-admin-items-next", true);
        }
        for (int index = 0; index < 8; index++) {
            setDisabled("job-admin-job-" + index, assignmentConfirmationOpen);
        }
        for (int index = 0; index < ARMOR_SLOTS.size(); index++) {
            setDisabled("job-admin-armor-" + index, assignmentConfirmationOpen);
        }
        for (int index = 0; index < 3; index++) {
            setDisabled("job-admin-item-" + index, assignmentConfirmationOpen);
        }
        for (JobAdminPresentation.Tab tab : JobAdminPresentation.Tab.values()) {
            String id = "job-admin-tab-" + tab.name().toLowerCase(Locale.ROOT);
            setDisabled(id, assignmentConfirmationOpen);
        }
    }

    /**
     * Skips unchanged controls so styles are invalidated only when an attribute really changes.
     */
    private void setDisabled(String elementId, boolean disabled) {
        element(elementId).ifPresent(control -> {
            if (control.disabled() == disabled) return;
            if (disabled) control.setAttribute("disabled", "disabled");
            else control.removeAttribute("disabled");
            invalidateStyles();
        });
    }

    /**
     * Null text becomes empty, which hides the notice.
     */
    private void showNotice(String text, boolean error) {
        notice = text == null ? "" : text;
        noticeError = error;
        bindings().set("jobAdmin.notice", notice);
        hidden("job-admin-notice", notice.isBlank());
        setClass("job-admin-notice", "astra-notice--error", error);
    }

    /**
     * Default form used by every action except toggle.
     */
    private boolean send(String action, String jobId, String lookup, String value, int quantity) {
        return send(action, jobId, lookup, value, quantity, true);
    }

    /**
     * Refuses while a request is pending or a dialog is already open, returning false. Otherwise
     * it stores the request and opens the confirmation dialog through refreshView.
     */
    private boolean send(String action, String jobId, String lookup, String value,
                         int quantity, boolean announcePending) {
        if (actionPending || assignmentConfirmationOpen) return false;
        PreparedAction prepared = new PreparedAction(action, jobId,
                lookup == null ? "" : lookup, value == null ? "" : value, quantity);
        // Seule l'inspection part directement ; toute autre action attend la confirmation.
        if (action.equals("inspect_player")) {
            return transmit(prepared);
        }
        preparedAction = prepared;
        assignmentConfirmationOpen = true;
        refreshView();
        return true;
    }

    /** Seule voie d’envoi vers le serveur. */
    private boolean transmit(PreparedAction action) {
        if (request.blocked()) return false;
        if (!transport.available()) {
            showNotice("Action impossible : connexion ou permission réseau indisponible.", true);
            return false;
        }
        if (!request.begin(System.nanoTime())) return false;
        setActionPending(true);
        showNotice("Demande transmise ; attente du snapshot serveur…", false);
        try {
            transport.send(action.action(), action.jobId(), action.lookup(),
                    action.value(), action.quantity());
            return true;
        } catch (RuntimeException failure) {
            request.uncertain();
            showNotice("Résultat inconnu. Rouvrez le métier pour vérifier son état.", true);
            return false;
        }
    }

    /**
     * Dialog title by action name; unlisted actions such as armor_set, armor_hand, item_set or
     * item_hand get the generic loadout question.
     */
    private static String actionLabel(String action) {
        return switch (action) {
            case "assign_job" -> "Attribuer le métier ?";
            case "grant" -> "Donner la dotation ?";
            case "reclaim" -> "Récupérer la dotation ?";
            case "armor_remove", "item_remove" -> "Retirer cet équipement ?";
            case "objective_clear" -> "Délier cet objectif ?";
            case "toggle" -> "Changer l’activation ?";
            case "purse_set" -> "Modifier la bourse initiale ?";
            case "outfit_price_set" -> "Modifier le prix de la première tenue ?";
            case "secondary_price_set" -> "Modifier le prix de l’arme secondaire ?";
            case "secondary_hand" -> "Définir l’objet secondaire ?";
            case "secondary_remove" -> "Retirer l’objet secondaire ?";
            case "weapon_price_set" -> "Modifier le prix de l’arme ?";
            case "weapon_hand" -> "Définir l’objet de ce métier ?";
            case "weapon_remove" -> "Retirer l’objet de ce métier ?";
            case "objective_set" -> "Lier cet objectif ?";
            default -> "Modifier la dotation ?";
        };
    }

    /**
     * Case-insensitive substring match on the id and name joined by a space: query " Sam " becomes
     * "sam" and matches id "samurai"; a blank query keeps every job.
     */
    private List<JobEntry> filteredJobs() {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        return jobs.stream().filter(job -> needle.isBlank()
                || (job.id() + " " + job.name()).toLowerCase(Locale.ROOT).contains(needle)).toList();
    }
    /**
     * Invalidates styles even when the element is absent.
     */
    private void hidden(String id, boolean value) {
        element(id).ifPresent(control -> PilotUiState.setHidden(control, value));
        invalidateStyles();
    }

    /**
     * The search field is not listed because its value is kept in query.
     */
    private void captureDrafts() {
        for (String id : List.of("job-admin-armor-field", "job-admin-item-field",
                "job-admin-quantity-field", "job-admin-player-field", "job-admin-purse-field",
                "job-admin-outfit-price-field", "job-admin-weapon-price-field",
                "job-admin-secondary-price-field")) {
            drafts.put(id, inputValue(id));
        }
    }
    @UIAction("jobAdmin.secondary.hand")
    private void secondaryFromHand() {
        JobEntry job = selectedJob();
        if (job != null && JobAdminPresentation.hasFirstOutfit(job.id())) {
            send("secondary_hand", job.id(), "", "", 0);
        }
    }

    @UIAction("jobAdmin.secondary.remove")
    private void removeSecondaryWeapon() {
        JobEntry job = selectedJob();
        if (job != null && JobAdminPresentation.hasFirstOutfit(job.id())) {
            send("secondary_remove", job.id(), "", "", 0);
        }
    }

    @UIAction("jobAdmin.secondary.price.set")
    private void setSecondaryPrice() {
        JobEntry job = selectedJob();
        if (job == null || !JobAdminPresentation.hasFirstOutfit(job.id())) return;
        var price = JobAdminPresentation.outfitPrice(
                inputValue("job-admin-secondary-price-field"));
        if (price.isEmpty()) {
            showNotice("Prix requis : de 0 à 2304 pièces d’argent. 0 signifie gratuit.", true);
            return;
        }
        send("secondary_price_set", job.id(), "", "", price.getAsInt());
    }

    /**
     * Focus, scroll and field text are captured before the superclass call and put back after
     * refreshView; staffNavigation.resize may substitute a different focus id.
     */
    @Override public void method_25410(class_310 client, int width, int height) {
        String focused = support == null ? "" : support.focusedId();
        Map<String, Double> scroll = support == null ? Map.of() : support.captureScrollOffsets();
        captureDrafts();
        super.method_25410(client, width, height);
        focused = staffNavigation.resize(authoredWidth(), authoredHeight(), focused);
        refreshView();
        if (support != null) {
            support.restoreScrollOffsets(scroll);
            support.restoreFocus(focused);
        }
    }
    @Override protected void renderTooltips(class_332 context, int mouseX, int mouseY, float delta) {
        if (support != null) support.renderTooltips(context, mouseX, mouseY);
    }
    @Override public void method_25432() { if (support != null) support.close(); super.method_25432(); }

    /**
     * Returns null for -1 or any out-of-range index, which the action handlers treat as nothing
     * selected.
     */
    private JobEntry selectedJob() { return selectedJobIndex >= 0 && selectedJobIndex < jobs.size() ? jobs.get(selectedJobIndex) : null; }
    private ObjectiveEntry selectedObjective() { return selectedObjectiveIndex >= 0 && selectedObjectiveIndex < objectives.size() ? objectives.get(selectedObjectiveIndex) : null; }
    private ObjectiveEntry objectiveById(String objectiveId) {
        if (objectiveId == null || objectiveId.isBlank()) return null;
        for (ObjectiveEntry objective : objectives) if (objective.id().equals(objectiveId)) return objective;
        return null;
    }
    /**
     * Points at the linked objective when found; otherwise, including when nothing is linked or
     * the id is not loaded, it stays at the first objective.
     */
    private void syncObjectiveFromSelectedJob() {
        selectedObjectiveIndex = 0;
        JobEntry job = selectedJob();
        if (job == null || job.objectiveId().isBlank()) return;
        for (int index = 0; index < objectives.size(); index++) {
            if (objectives.get(index).id().equals(job.objectiveId())) {
                selectedObjectiveIndex = index;
                return;
            }
        }
    }

    /**
     * Wraps in both directions: index 0 with delta -1 over 5 objectives gives 4.
     */
    private void cycleObjective(int delta) {
        if (objectives.isEmpty()) return;
        selectedObjectiveIndex = Math.floorMod(selectedObjectiveIndex + delta, objectives.size());
    }
    /**
     * Case-insensitive match between the loaded player and the field, so "Alex" matches an
     * inspected "alex".
     */
    private boolean playerMatchesInspection() {
        return inspectedPlayer.available() && inspectedPlayer.username().equalsIgnoreCase(boundedInput("job-admin-player-field", 32));
    }
    private int parseQuantity() { return parseBounded(inputValue("job-admin-quantity-field"), 1, 2304, 1); }
    private int parsePurse() { return parseBounded(inputValue("job-admin-purse-field"), 0, 2304, 0); }
    /**
     * Parses, then clamps into [minimum, maximum]; unreadable text gives fallback. With 1..2304:
     * "5000" gives 2304, "-3" gives 1, "abc" gives the fallback.
     */
    private static int parseBounded(String value, int minimum, int maximum, int fallback) {
        try { return Math.max(minimum, Math.min(maximum, Integer.parseInt(value))); }
        catch (NumberFormatException ignored) { return fallback; }
    }
    /**
     * Trims first, then truncates to limit characters.
     */
    private String boundedInput(String elementId, int limit) {
        String value = inputValue(elementId).trim();
        return value.length() <= limit ? value : value.substring(0, limit);
    }
    private static String sourceAttribute(UiActionContext context, String name) {
        UiElement source = context == null ? null : context.source();
        return source == null ? "" : source.attribute(name).trim();
    }
    /**
     * A missing or non-numeric data-index gives -1, which every caller rejects as out of range.
     */
    private static int sourceIndex(UiActionContext context) {
        try { return Integer.parseInt(sourceAttribute(context, "data-index")); }
        catch (NumberFormatException ignored) { return -1; }
    }
    /**
     * Builds binding keys, for example path("job", 2, "name") gives "jobAdmin.job.2.name".
     */
    private static String path(String group, int index, String field) { return "jobAdmin." + group + "." + index + "." + field; }

    /**
     * Derives an icon from a configured key. Keys starting with "stack:" use the id found in the
     * label instead. The id is parsed with class_2960.method_12829 and looked up in
     * class_7923.field_41178; unparsable or unknown ids, or a result equal to
     * class_1802.field_8162, give class_1799.field_8037.
     */
    private static class_1799 itemIcon(String rawKey, String label) {
        String key = rawKey == null ? "" : rawKey.trim();
        if (key.startsWith("stack:")) key = extractItemId(label);
        class_2960 identifier = class_2960.method_12829(key);
        if (identifier == null || !class_7923.field_41178.method_10250(identifier)) return class_1799.field_8037;
        class_1792 item = class_7923.field_41178.method_10223(identifier);
        return item == class_1802.field_8162 ? class_1799.field_8037 : new class_1799(item);
    }
    /**
     * Takes text after the last '[' up to the next comma or ']': "Épée [minecraft:iron_sword, x1]"
     * gives "minecraft:iron_sword", "Pain [minecraft:bread]" gives "minecraft:bread", and a label
     * without brackets gives "".
     */
    private static String extractItemId(String label) {
        if (label == null) return "";
        int open = label.lastIndexOf('[');
        int comma = open < 0 ? -1 : label.indexOf(',', open + 1);
        int close = open < 0 ? -1 : label.indexOf(']', open + 1);
        int end = comma >= 0 ? comma : close;
        return open >= 0 && end > open ? label.substring(open + 1, end).trim() : "";
    }
    /**
     * Null and unknown modes both read as undefined.
     */
    private static String conditionLabel(String objectiveMode) {
        return switch (objectiveMode == null ? "" : objectiveMode) {
            case "proximite" -> "atteindre la destination";
            case "objet" -> "posséder l'objet";
            case "interaction" -> "effectuer l'interaction serveur";
            case "manuel" -> "validation manuelle";
            default -> "non définie";
        };
    }
    private static boolean isSpecialJob(JobEntry job) {
        return job != null && SPECIAL_JOB_IDS.contains(job.id());
    }
    /**
     * Anything other than head, chest or legs is labelled as boots.
     */
    private static String slotName(String slot) {
        return switch (slot) {
            case "head" -> "Casque";
            case "chest" -> "Plastron";
            case "legs" -> "Jambières";
            default -> "Bottes";
        };
    }

    /**
     * Everything needed to rebuild the screen in the same state: tab, selections, offsets, view,
     * query, scroll, focus and unsent field text.
     */
    public record Navigation(JobAdminPresentation.Tab tab, int selectedArmorIndex,
                             int selectedObjectiveIndex, int jobListOffset,
                             int itemListOffset, String workspaceView, String query,
                             int selectedItemIndex, Map<String, Double> scrollOffsets,
                             String focusedId, Map<String, String> drafts
    ) {
        /**
         * Short form used by initial: catalogue view, empty query, no item selection, no scroll,
         * focus or drafts.
         */
        public Navigation(JobAdminPresentation.Tab tab, int selectedArmorIndex,
                          int selectedObjectiveIndex, int jobListOffset, int itemListOffset) {
            this(tab, selectedArmorIndex, selectedObjectiveIndex, jobListOffset,
                    itemListOffset, "catalogue", "", -1, Map.of(), "", Map.of());
        }

        /**
         * Normalises input so the screen constructor never sees null: a null tab becomes ARMOR,
         * any view other than "editor" becomes "catalogue", and maps are frozen with Map.copyOf.
         */
        public Navigation {
            tab = tab == null ? JobAdminPresentation.Tab.ARMOR : tab;
            workspaceView = "editor".equals(workspaceView) ? "editor" : "catalogue";
            query = query == null ? "" : query;
            focusedId = focusedId == null ? "" : focusedId;
            scrollOffsets = scrollOffsets == null ? Map.of() : Map.copyOf(scrollOffsets);
            drafts = drafts == null ? Map.of() : Map.copyOf(drafts);
        }
    }
}
