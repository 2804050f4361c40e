/*
 * Loads a per-world JSON file of drop tables, normalizes it, and compiles it into a per-server
 * index from entity id to drop entries. On each qualifying death it rolls those entries to spawn
 * extra item stacks. register hooks server start (compile), server stopping (discard) and the
 * after-death event. reload forces a disk read and recompiles, carrying over the previous
 * death-deduplication record and warning sets. Shared state lives in RUNTIMES under the class
 * monitor, but handleDeath holds that lock only to fetch the runtime, check deduplication and
 * warn, and reads the immutable compiled index without it.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.items.RpItemRarity;
import fr.renrenix.rp.utils.SafeJsonStorage;
import fr.renrenix.rp.utils.StaffAuditLogger;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1890;
import net.minecraft.class_1928;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class RenrenixMobDropManager {
    /**
     * Highest version that load migrates to and that compile activates; a file with a larger
     * version is kept but yields no drops.
     */
    public static final int CURRENT_VERSION = 1;
    public static final int MAX_TABLES = 512;
    public static final int MAX_ENTRIES_PER_TABLE = 128;
    /**
     * Several tables may name the same entity and their entries are merged, so this cap applies
     * across all of them, not per table.
     */
    public static final int MAX_ACTIVE_ENTRIES_PER_ENTITY = 256;
    public static final int MAX_QUANTITY = 4096;
    /**
     * Per-death budgets shared by every entry of one death, in addition to the per-entry
     * MAX_QUANTITY cap.
     */
    public static final int MAX_DROPPED_ITEMS_PER_DEATH = 4096;
    public static final int MAX_DROPPED_STACKS_PER_DEATH = 256;
    /**
     * Looting levels are clamped to [0, 255] before any bonus is multiplied, which bounds the
     * bonus products.
     */
    public static final int MAX_LOOTING_LEVEL = 255;

    /**
     * An entity UUID that already produced drops is refused again for five minutes after its first
     * accepted death.
     */
    private static final long DEATH_DEDUPLICATION_MILLIS = TimeUnit.MINUTES.toMillis(5L);
    /**
     * Bound on remembered UUIDs; beyond it the oldest inserted UUID is evicted even if its window
     * has not expired.
     */
    private static final int MAX_RECENT_DEATHS = 8_192;
    private static final String STORAGE_LABEL = "tables de drops de creatures Renrenix";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Weak keys let a server's state go once that server object is unreferenced; the map is not
     * thread-safe, so every access here is under the class lock.
     */
    private static final Map<MinecraftServer, RuntimeState> RUNTIMES = new WeakHashMap<>();
    private static boolean registered;

    private RenrenixMobDropManager() {}

    /**
     * Idempotent: the flag makes repeated calls register the three callbacks only once.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        ServerLivingEntityEvents.AFTER_DEATH.register(RenrenixMobDropManager::handleDeath);
        ServerLifecycleEvents.SERVER_STARTED.register(RenrenixMobDropManager::initialize);
        ServerLifecycleEvents.SERVER_STOPPING.register(RenrenixMobDropManager::clearRuntime);
    }

    /**
     * Compiles with no previous state, so deduplication history and already-warned sets start
     * empty.
     */
    public static synchronized void initialize(MinecraftServer server) {
        if (server == null) {
            return;
        }
        Configuration configuration = load(server);
        RUNTIMES.put(server, compile(server, configuration, null));
    }

    public static synchronized ReloadReport reload(MinecraftServer server) {
        if (server == null) {
            // With no server there is no path to report, so the report carries null and a single
            // issue.
            return new ReloadReport(0, 0, 0, List.of("Serveur indisponible."), null);
        }
        Path path = configPath(server);
        // Force une lecture reelle depuis le disque avant compilation.
        SafeJsonStorage.invalidate(path);
        // Passing the previous state keeps its recent-death record and warning sets, so a reload
        // neither repeats log lines nor lets a just-dead entity drop twice.
        RuntimeState previous = RUNTIMES.get(server);
        RuntimeState next = compile(server, load(server), previous);
        RUNTIMES.put(server, next);
        return next.report(path);
    }

    /**
     * Built from the normalized configuration, so it includes disabled tables and entries that
     * compile rejected, with clamped values rather than the raw file text.
     */
    public static synchronized List<DropTableView> list(MinecraftServer server) {
        RuntimeState state = runtime(server);
        List<DropTableView> views = new ArrayList<>(state.configuration.tables.size());
        for (DropTable table : state.configuration.tables) {
            List<DropEntryView> entries = table.entries.stream()
                .map(entry -> new DropEntryView(
                    entry.item,
                    entry.min,
                    entry.max,
                    entry.chancePercent,
                    entry.condition,
                    entry.minimumLootingLevel,
                    entry.lootingChanceBonusPercent,
                    entry.lootingQuantityBonus,
                    entry.rarity,
                    entry.audit
                ))
                .toList();
            views.add(new DropTableView(table.enabled, table.entity, entries));
        }
        return List.copyOf(views);
    }

    /**
     * Compiles on demand if the server has no runtime yet; a null server yields the empty state
     * and a null path.
     */
    public static synchronized ReloadReport status(MinecraftServer server) {
        RuntimeState state = runtime(server);
        return state.report(server == null ? null : configPath(server));
    }

    /**
     * Throws on null, so every caller here checks for null first.
     */
    public static Path configPath(MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("server");
        }
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("mob-drops.json");
    }

    public static synchronized void clearRuntime(MinecraftServer server) {
        if (server != null) {
            RUNTIMES.remove(server);
        }
    }

    public static synchronized void clearRuntime() {
        RUNTIMES.clear();
    }

    /** Appele par l'evenement Fabric AFTER_DEATH. */
    public static void handleDeath(class_1309 entity, class_1282 damageSource) {
        // Entities of type class_1657 and calls with null arguments never get configured drops.
        if (entity == null || damageSource == null || entity instanceof class_1657) {
            return;
        }
        // Only runs in a class_3218 world whose boolean game rule class_1928.field_19391 is true;
        // otherwise no extra drops are spawned.
        if (!(entity.method_37908() instanceof class_3218 world)
            || !world.method_8450().method_8355(class_1928.field_19391)) {
            return;
        }
        MinecraftServer server = world.method_8503();
        RuntimeState state;
        // The lock covers only the lookup, which may compile on first use; the compiled index is
        // immutable and read without it.
        synchronized (RenrenixMobDropManager.class) {
            state = runtime(server);
        }
        class_2960 entityId = class_7923.field_41177.method_10221(entity.method_5864());
        // Lookup key is the registry id of the entity's type, matching the ids compile resolved
        // from table.entity.
        List<CompiledEntry> entries = state.byEntity.get(entityId);
        if (entries == null || entries.isEmpty()) {
            return;
        }
        // Checked under the lock because RecentDeaths is not thread-safe, and only after the entry
        // check so entities without tables never fill the record.
        synchronized (RenrenixMobDropManager.class) {
            if (!state.recentDeaths.accept(entity.method_5667(), System.currentTimeMillis())) {
                return;
            }
        }

        // Credit goes to method_6124 if it is a class_3222, else to the damage source's
        // method_5529; looting is read from this credited player only.
        class_3222 creditedPlayer = entity.method_6124() instanceof class_3222 player ? player
            : (damageSource.method_5529() instanceof class_3222 attacker ? attacker : null);
        class_3222 directPlayer = damageSource.method_5526() instanceof class_3222 player ? player : null;
        int lootingLevel = creditedPlayer == null ? 0 : class_1890.method_8226(creditedPlayer);
        // Entries are visited in compiled order, so earlier entries spend the shared budgets
        // first.
        int remainingItemBudget = MAX_DROPPED_ITEMS_PER_DEATH;
        int remainingStackBudget = MAX_DROPPED_STACKS_PER_DEATH;
        boolean budgetTruncated = false;
        for (CompiledEntry compiled : entries) {
            // Marks truncation even if the skipped entries would have failed their own rolls.
            if (remainingItemBudget <= 0 || remainingStackBudget <= 0) {
                budgetTruncated = true;
                break;
            }
            DropEntry entry = compiled.entry;
            // Condition and minimum looting are checked before any random draw, so failing entries
            // consume no randomness.
            if (!conditionMatches(entry.condition, creditedPlayer, directPlayer)
                || lootingLevel < entry.minimumLootingLevel) {
                continue;
            }
            double effectiveChance = effectiveChancePercent(entry, lootingLevel);
            // The draw is scaled to percent and must be strictly below the chance: at chance 25, a
            // draw of 0.2 gives 20 and drops, a draw of 0.3 gives 30 and skips. A non-positive
            // chance skips without drawing.
            if (effectiveChance <= 0.0 || world.field_9229.method_43058() * 100.0d >= effectiveChance) {
                continue;
            }
            // When min equals max no random draw is made; otherwise the bound is max - min + 1, so
            // min 1 max 3 passes 3 and rolls 0 to 2.
            int requestedQuantity = rolledQuantity(
                entry,
                lootingLevel,
                entry.min == entry.max ? 0 : world.field_9229.method_43048(entry.max - entry.min + 1)
            );
            // Trims the rolled quantity to what both budgets can still hold for this item's stack
            // size.
            int quantity = budgetedQuantity(
                requestedQuantity,
                compiled.item.method_7882(),
                remainingItemBudget,
                remainingStackBudget
            );
            if (quantity <= 0) {
                continue;
            }
            int remaining = quantity;
            // The floor of one keeps the loop finite if the item reports a zero stack size.
            int stackMaximum = Math.max(1, compiled.item.method_7882());
            // Splits into full stacks plus a remainder: 130 items with a stack size of 64 spawn
            // 64, 64 and 2, spending 130 items and 3 stacks.
            while (remaining > 0) {
                int stackSize = Math.min(remaining, stackMaximum);
                class_1799 stack = new class_1799(compiled.item, stackSize);
                applyConfiguredRarity(stack, entry.rarity);
                entity.method_5775(stack);
                remaining -= stackSize;
                remainingItemBudget -= stackSize;
                remainingStackBudget--;
            }
            // Records truncation when the budget cut this entry below its roll.
            budgetTruncated |= quantity < requestedQuantity;
            // Audits explicitly flagged entries and every rarity of RARE or higher, even without
            // the flag.
            if (entry.audit || Rarity.parse(entry.rarity).isImportant()) {
                String actor = creditedPlayer == null ? "Systeme"
                    : creditedPlayer.method_5477().getString();
                StaffAuditLogger.log(
                    server,
                    "monde",
                    actor,
                    "mobdrop entity=" + entityId
                        + " item=" + compiled.itemId
                        + " quantity=" + quantity
                        + " rarity=" + entry.rarity
                        + " looting=" + lootingLevel
                );
            }
        }
        // Emits at most one warning per entity id, through warnDropBudget.
        if (budgetTruncated) {
            warnDropBudget(state, entityId);
        }
    }

    /**
     * Base chance plus looting times bonus, clamped to [0, 100]: 10 + 3 * 5 gives 25, and 80 + 5 *
     * 10 gives 130, clamped to 100.
     */
    static double effectiveChancePercent(DropEntry entry, int lootingLevel) {
        if (entry == null) {
            return 0.0d;
        }
        int safeLooting = clamp(lootingLevel, 0, MAX_LOOTING_LEVEL);
        return clamp(
            entry.chancePercent + safeLooting * entry.lootingChanceBonusPercent,
            0.0d,
            100.0d
        );
    }

    /**
     * min + roll + looting * bonus, computed in long and clamped to [0, 4096]. The roll is clamped
     * to [0, max - min] first, so a bad roll cannot pass max. Example: min 1, max 3, roll 2,
     * looting 2, bonus 1 gives 5.
     */
    static int rolledQuantity(DropEntry entry, int lootingLevel, int boundedRoll) {
        if (entry == null) {
            return 0;
        }
        int range = Math.max(0, entry.max - entry.min);
        int roll = clamp(boundedRoll, 0, range);
        long quantity = (long) entry.min
            + roll
            + (long) clamp(lootingLevel, 0, MAX_LOOTING_LEVEL) * entry.lootingQuantityBonus;
        return (int) clamp(quantity, 0L, MAX_QUANTITY);
    }

    /**
     * Result is the smallest of the request, the remaining items, and stack size times remaining
     * stacks: requesting 500 of a 16-stack item with 10 stacks left gives 160. The long product
     * avoids int overflow.
     */
    static int budgetedQuantity(
        int requested,
        int maximumStackSize,
        int remainingItems,
        int remainingStacks
    ) {
        if (requested <= 0 || remainingItems <= 0 || remainingStacks <= 0) {
            return 0;
        }
        long stackCapacity = (long) Math.max(1, maximumStackSize) * remainingStacks;
        return (int) Math.min(requested, Math.min(remainingItems, stackCapacity));
    }

    /**
     * Unknown or null condition strings parse to NEVER, so they never match.
     */
    static boolean conditionMatches(
        String condition,
        class_3222 creditedPlayer,
        class_3222 directPlayer
    ) {
        return switch (DropCondition.parse(condition)) {
            case NEVER -> false;
            case ALWAYS -> true;
            case PLAYER_KILL -> creditedPlayer != null;
            case DIRECT_PLAYER_KILL -> directPlayer != null;
        };
    }

    /**
     * An entry needs some chance (base or looting bonus) and some quantity (max or looting bonus);
     * compile skips the rest silently and does not count them as active.
     */
    static boolean canEverDrop(DropEntry entry) {
        return entry != null
            && (entry.chancePercent > 0.0d || entry.lootingChanceBonusPercent > 0.0d)
            && (entry.max > 0 || entry.lootingQuantityBonus > 0);
    }

    /**
     * Leaves the stack untouched when RpItemRarity.find returns empty.
     */
    static void applyConfiguredRarity(class_1799 stack, String rarity) {
        RpItemRarity.find(rarity).ifPresent(value -> RpItemRarity.set(stack, value));
    }

    /**
     * The set is carried across reloads and reset only by initialize or a fresh compile, so each
     * entity warns once per runtime lineage.
     */
    private static void warnDropBudget(RuntimeState state, class_2960 entityId) {
        synchronized (RenrenixMobDropManager.class) {
            if (state.warnedBudgetEntities.add(entityId)) {
                RenrenixRpMod.LOGGER.warn(
                    "Budget de drops Renrenix atteint pour {}; emission bornee a {} objets et {} piles par mort.",
                    entityId,
                    MAX_DROPPED_ITEMS_PER_DEATH,
                    MAX_DROPPED_STACKS_PER_DEATH
                );
            }
        }
    }

    /**
     * A null server gets a fresh empty state that is not cached, so nothing recorded on it
     * persists.
     */
    private static synchronized RuntimeState runtime(MinecraftServer server) {
        if (server == null) {
            return RuntimeState.empty();
        }
        RuntimeState existing = RUNTIMES.get(server);
        if (existing != null) {
            return existing;
        }
        RuntimeState created = compile(server, load(server), null);
        RUNTIMES.put(server, created);
        return created;
    }

    /**
     * Defaults and normalize are passed as callbacks; the result is expected to be already
     * normalized when the version check runs.
     */
    private static Configuration load(MinecraftServer server) {
        Path path = configPath(server);
        Configuration configuration = SafeJsonStorage.load(
            path,
            GSON,
            Configuration.class,
            Configuration::defaults,
            Configuration::normalize,
            STORAGE_LABEL
        );
        // The file is rewritten only when migrated; current and future versions are left untouched
        // on disk.
        if (configuration.version < CURRENT_VERSION) {
            migrate(configuration);
            SafeJsonStorage.save(path, GSON, configuration, STORAGE_LABEL);
        }
        return configuration;
    }

    /**
     * Only the 0 to 1 step exists; any other version below current breaks out, so the loop cannot
     * spin. Normalization then runs again, replacing the issue list.
     */
    private static void migrate(Configuration configuration) {
        while (configuration.version < CURRENT_VERSION) {
            if (configuration.version == 0) {
                configuration.version = 1;
                continue;
            }
            break;
        }
        configuration.normalize();
    }

    private static RuntimeState compile(
        MinecraftServer server,
        Configuration configuration,
        RuntimeState previous
    ) {
        Map<class_2960, List<CompiledEntry>> byEntity = new HashMap<>();
        List<String> issues = new ArrayList<>(configuration.normalizationIssues);
        // Unknown-id warnings are copied so already-logged keys stay silent, while the death
        // record and budget set are shared by reference with the previous state.
        Set<String> warnings = previous == null ? new HashSet<>() : new HashSet<>(previous.warnedUnknownIds);
        int enabledTables = 0;
        int activeEntries = 0;
        Set<class_2960> entryLimitedEntities = new HashSet<>();
        RecentDeaths deaths = previous == null ? new RecentDeaths() : previous.recentDeaths;
        Set<class_2960> budgetWarnings = previous == null
            ? new HashSet<>()
            : previous.warnedBudgetEntities;

        // A future version keeps the configuration visible to list and status but compiles an
        // empty index; its error is logged once per version value.
        if (!activatesConfigurationVersion(configuration.version)) {
            String issue = "Version future conservee mais inactive sans retrogradation : "
                + configuration.version + ".";
            issues.add(issue);
            if (warnings.add("future-version:" + configuration.version)) {
                RenrenixRpMod.LOGGER.error("{} Aucun drop Renrenix n'est active.", issue);
            }
            return new RuntimeState(configuration, Map.of(), List.copyOf(issues), Set.copyOf(warnings),
                0, 0, deaths, budgetWarnings);
        }

        for (DropTable table : configuration.tables) {
            // Disabled tables are neither compiled nor counted in enabledTables.
            if (!table.enabled) {
                continue;
            }
            enabledTables++;
            class_2960 entityId = class_2960.method_12829(table.entity);
            // Malformed ids parse to null; well-formed ids must also exist in the registry. Either
            // failure is reported and the table is skipped.
            if (entityId == null || !class_7923.field_41177.method_10250(entityId)) {
                String issue = "Entite absente ou invalide : " + printable(table.entity) + ".";
                issues.add(issue);
                warnUnknown(server, warnings, "entity:" + table.entity, issue);
                continue;
            }
            class_1299<?> entityType = class_7923.field_41177.method_10223(entityId);
            // Tables for type class_1299.field_6097 are reported and skipped.
            if (entityType == class_1299.field_6097) {
                issues.add("Les joueurs sont exclus des tables de drops : " + entityId + ".");
                continue;
            }
            // Tables naming the same entity append to one list in file order.
            List<CompiledEntry> compiledEntries = byEntity.computeIfAbsent(entityId, ignored -> new ArrayList<>());
            for (DropEntry entry : table.entries) {
                // Once an entity holds the cap, the issue is added once (tracked in
                // entryLimitedEntities) and the remaining entries of this and any later table for
                // it are skipped.
                if (compiledEntries.size() >= MAX_ACTIVE_ENTRIES_PER_ENTITY) {
                    if (entryLimitedEntities.add(entityId)) {
                        String issue = "Trop d'entrees actives pour " + entityId
                            + "; seules les " + MAX_ACTIVE_ENTRIES_PER_ENTITY + " premieres sont compilees.";
                        issues.add(issue);
                        warnUnknown(server, warnings, "entry-limit:" + entityId, issue);
                    }
                    break;
                }
                class_2960 itemId = class_2960.method_12829(entry.item);
                if (itemId == null || !class_7923.field_41178.method_10250(itemId)) {
                    String issue = "Objet absent ou invalide pour " + entityId + " : " + printable(entry.item) + ".";
                    issues.add(issue);
                    warnUnknown(server, warnings, "item:" + entry.item, issue);
                    continue;
                }
                class_1792 item = class_7923.field_41178.method_10223(itemId);
                // The field_8162 item is reported; entries that can never drop are skipped
                // silently.
                if (item == class_1802.field_8162 || !canEverDrop(entry)) {
                    if (item == class_1802.field_8162) {
                        issues.add("minecraft:air ne peut pas etre distribue pour " + entityId + ".");
                    }
                    continue;
                }
                compiledEntries.add(new CompiledEntry(entry, itemId, item));
                activeEntries++;
            }
        }
        // Lists are copied to unmodifiable ones so handleDeath can read them without the lock.
        Map<class_2960, List<CompiledEntry>> immutableIndex = new HashMap<>();
        byEntity.forEach((id, entries) -> immutableIndex.put(id, List.copyOf(entries)));
        return new RuntimeState(
            configuration,
            Map.copyOf(immutableIndex),
            List.copyOf(issues),
            Set.copyOf(warnings),
            enabledTables,
            activeEntries,
            deaths,
            budgetWarnings
        );
    }

    /**
     * Seules les versions connues activent les drops; une version future est ignoree
     * sans etre reecrite sur le disque.
     */
    static boolean activatesConfigurationVersion(int version) {
        return version <= CURRENT_VERSION;
    }

    /**
     * Logs only the first time a key is seen in the carried set; the issue itself is still added
     * to the report on every compile.
     */
    private static void warnUnknown(
        MinecraftServer server,
        Set<String> warnings,
        String warningKey,
        String issue
    ) {
        if (warnings.add(warningKey)) {
            RenrenixRpMod.LOGGER.warn(
                "{} L'entree reste conservee dans {}.",
                issue,
                configPath(server).getFileName()
            );
        }
    }

    /**
     * Null or blank values are shown as a placeholder so the message is never empty.
     */
    private static String printable(String value) {
        return value == null || value.isBlank() ? "<vide>" : value;
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static long clamp(long value, long minimum, long maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Non-finite input maps to the minimum, so NaN or positive infinity becomes 0, not 100.
     */
    private static double clamp(double value, double minimum, double maximum) {
        if (!Double.isFinite(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    public enum DropCondition {
        NEVER,
        ALWAYS,
        PLAYER_KILL,
        DIRECT_PLAYER_KILL;

        /**
         * Trimmed and case-insensitive: " player_kill " parses to PLAYER_KILL, while null and
         * unknown text give NEVER.
         */
        public static DropCondition parse(String value) {
            if (value != null) {
                try {
                    return DropCondition.valueOf(value.trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ignored) {
                    // Valeur inconnue : NEVER par defaut.
                }
            }
            return NEVER;
        }
    }

    public enum Rarity {
        NONE,
        COMMON,
        UNCOMMON,
        RARE,
        EPIC,
        LEGENDARY;

        /**
         * Unknown or null text gives NONE rather than guessing a rarity.
         */
        public static Rarity parse(String value) {
            if (value != null) {
                try {
                    return Rarity.valueOf(value.trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ignored) {
                    // Valeur inconnue : aucune rarete n'est inventee.
                }
            }
            return NONE;
        }

        /**
         * Depends on declaration order: RARE, EPIC and LEGENDARY qualify, so reordering constants
         * changes which drops are audited.
         */
        public boolean isImportant() {
            return ordinal() >= RARE.ordinal();
        }
    }

    /**
     * Public fields are the JSON shape; the transient issue list is never written back to the
     * file.
     */
    public static final class Configuration {
        public int version = CURRENT_VERSION;
        public List<DropTable> tables = new ArrayList<>();

        private transient List<String> normalizationIssues = new ArrayList<>();

        static Configuration defaults() {
            return new Configuration();
        }

        void normalize() {
            normalizationIssues = new ArrayList<>();
            // A negative version becomes 0, which load then migrates to 1.
            if (version < 0) {
                normalizationIssues.add("La version negative a ete ramenee a 0.");
                version = 0;
            }
            if (tables == null) {
                tables = new ArrayList<>();
                return;
            }
            // The cap counts kept non-null tables, so null slots do not use it up. Issue paths use
            // each table's original index.
            if (tables.size() > MAX_TABLES) {
                normalizationIssues.add(
                    "Le fichier depasse la limite de " + MAX_TABLES
                        + " tables; les suivantes sont ignorees en memoire."
                );
            }
            List<DropTable> normalized = new ArrayList<>(Math.min(tables.size(), MAX_TABLES));
            for (int index = 0; index < tables.size(); index++) {
                DropTable table = tables.get(index);
                if (table == null) {
                    continue;
                }
                table.normalize(normalizationIssues, "tables[" + index + "]");
                normalized.add(table);
                if (normalized.size() >= MAX_TABLES) {
                    break;
                }
            }
            tables = normalized;
        }
    }

    /**
     * enabled defaults to false, so a table must set it explicitly to produce drops.
     */
    public static final class DropTable {
        public boolean enabled;
        public String entity = "";
        public List<DropEntry> entries = new ArrayList<>();

        void normalize(List<String> issues, String path) {
            entity = normalizeRegistryId(entity);
            if (entries == null) {
                entries = new ArrayList<>();
                return;
            }
            // Same pattern as the table list: null entries are dropped and the cap counts only
            // kept entries.
            if (entries.size() > MAX_ENTRIES_PER_TABLE) {
                issues.add(
                    path + " depasse la limite de " + MAX_ENTRIES_PER_TABLE
                        + " entrees; les suivantes sont ignorees en memoire."
                );
            }
            List<DropEntry> normalized = new ArrayList<>(Math.min(entries.size(), MAX_ENTRIES_PER_TABLE));
            for (int index = 0; index < entries.size(); index++) {
                DropEntry entry = entries.get(index);
                if (entry == null) {
                    continue;
                }
                entry.normalize(issues, path + ".entries[" + index + "]");
                normalized.add(entry);
                if (normalized.size() >= MAX_ENTRIES_PER_TABLE) {
                    break;
                }
            }
            entries = normalized;
        }
    }

    /**
     * Defaults describe one item, always dropped, at 100 percent.
     */
    public static final class DropEntry {
        public String item = "";
        public int min = 1;
        public int max = 1;
        public double chancePercent = 100.0d;
        public String condition = DropCondition.ALWAYS.name();
        public int minimumLootingLevel;
        public double lootingChanceBonusPercent;
        public int lootingQuantityBonus;
        public String rarity = Rarity.NONE.name().toLowerCase(Locale.ROOT);
        public boolean audit;

        void normalize(List<String> issues, String path) {
            item = normalizeRegistryId(item);
            if (min < 0 || min > MAX_QUANTITY) {
                issues.add(path + ".min hors limites; valeur bornee a [0, 4096].");
            }
            if (max < 0 || max > MAX_QUANTITY) {
                issues.add(path + ".max hors limites; valeur bornee a [0, 4096].");
            }
            // Clamping happens before the swap check: min 5000 and max 10 clamp to 4096 and 10,
            // then swap to min 10 and max 4096.
            min = clamp(min, 0, MAX_QUANTITY);
            max = clamp(max, 0, MAX_QUANTITY);
            if (max < min) {
                issues.add(path + ".min et .max etaient inverses; les valeurs ont ete echangees.");
                int swap = min;
                min = max;
                max = swap;
            }
            if (!Double.isFinite(chancePercent) || chancePercent < 0.0d || chancePercent > 100.0d) {
                issues.add(path + ".chancePercent hors limites; valeur bornee a [0, 100].");
            }
            chancePercent = clamp(chancePercent, 0.0d, 100.0d);
            // A blank or null condition counts as unknown too, so it is reported and stored as
            // NEVER.
            if (!isKnownCondition(condition)) {
                issues.add(path + ".condition inconnue; entree desactivee avec NEVER.");
            }
            condition = DropCondition.parse(condition).name();
            if (minimumLootingLevel < 0 || minimumLootingLevel > MAX_LOOTING_LEVEL) {
                issues.add(path + ".minimumLootingLevel hors limites; valeur bornee a [0, 255].");
            }
            minimumLootingLevel = clamp(minimumLootingLevel, 0, MAX_LOOTING_LEVEL);
            if (!Double.isFinite(lootingChanceBonusPercent)
                || lootingChanceBonusPercent < 0.0d
                || lootingChanceBonusPercent > 100.0d) {
                issues.add(path + ".lootingChanceBonusPercent hors limites; valeur bornee a [0, 100].");
            }
            lootingChanceBonusPercent = clamp(lootingChanceBonusPercent, 0.0d, 100.0d);
            if (lootingQuantityBonus < 0 || lootingQuantityBonus > MAX_QUANTITY) {
                issues.add(path + ".lootingQuantityBonus hors limites; valeur bornee a [0, 4096].");
            }
            lootingQuantityBonus = clamp(lootingQuantityBonus, 0, MAX_QUANTITY);
            // Unknown non-blank rarities become common and force auditing; blank or null ones
            // become "none" without an issue.
            if (rarity != null && !rarity.isBlank() && !isKnownRarity(rarity)) {
                issues.add(path + ".rarity inconnue; common applique et audit force.");
                audit = true;
                rarity = Rarity.COMMON.name();
            }
            // Stored lowercase, so list and audit lines show "rare" rather than "RARE".
            rarity = Rarity.parse(rarity).name().toLowerCase(Locale.ROOT);
        }
    }

    private static boolean isKnownCondition(String value) {
        if (value == null || value.isBlank()) {
            return false;
        }
        try {
            DropCondition.valueOf(value.trim().toUpperCase(Locale.ROOT));
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Only reached with a non-null, non-blank value, so trim is never called on null.
     */
    private static boolean isKnownRarity(String value) {
        try {
            Rarity.valueOf(value.trim().toUpperCase(Locale.ROOT));
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Trims, lowercases, and keeps at most 256 characters; null becomes an empty string, which
     * later fails id parsing.
     */
    private static String normalizeRegistryId(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return normalized.substring(0, Math.min(256, normalized.length()));
    }

    public record DropTableView(boolean enabled, String entity, List<DropEntryView> entries) {}

    public record DropEntryView(
        String item,
        int min,
        int max,
        double chancePercent,
        String condition,
        int minimumLootingLevel,
        double lootingChanceBonusPercent,
        int lootingQuantityBonus,
        String rarity,
        boolean audit
    ) {}

    /**
     * tables counts every normalized table, including disabled ones; enabledTables and
     * activeEntries come from compile.
     */
    public record ReloadReport(
        int tables,
        int enabledTables,
        int activeEntries,
        List<String> issues,
        Path path
    ) {}

    /**
     * Pairs the normalized entry with its resolved registry id and item, so deaths need no
     * registry lookup for items.
     */
    private record CompiledEntry(DropEntry entry, class_2960 itemId, class_1792 item) {}

    /**
     * Everything is fixed at construction except recentDeaths and warnedBudgetEntities, which are
     * mutable, shared with successive states of the same server, and changed only under the class
     * lock.
     */
    private static final class RuntimeState {
        private final Configuration configuration;
        private final Map<class_2960, List<CompiledEntry>> byEntity;
        private final List<String> issues;
        private final Set<String> warnedUnknownIds;
        private final int enabledTables;
        private final int activeEntries;
        private final RecentDeaths recentDeaths;
        private final Set<class_2960> warnedBudgetEntities;

        private RuntimeState(
            Configuration configuration,
            Map<class_2960, List<CompiledEntry>> byEntity,
            List<String> issues,
            Set<String> warnedUnknownIds,
            int enabledTables,
            int activeEntries,
            RecentDeaths recentDeaths,
            Set<class_2960> warnedBudgetEntities
        ) {
            this.configuration = configuration;
            this.byEntity = byEntity;
            this.issues = issues;
            this.warnedUnknownIds = warnedUnknownIds;
            this.enabledTables = enabledTables;
            this.activeEntries = activeEntries;
            this.recentDeaths = recentDeaths;
            this.warnedBudgetEntities = warnedBudgetEntities;
        }

        /**
         * Used for a null server; nothing is indexed, so deaths find no entries.
         */
        static RuntimeState empty() {
            return new RuntimeState(
                Configuration.defaults(),
                Map.of(),
                List.of(),
                Set.of(),
                0,
                0,
                new RecentDeaths(),
                new HashSet<>()
            );
        }

        ReloadReport report(Path path) {
            return new ReloadReport(configuration.tables.size(), enabledTables, activeEntries, issues, path);
        }
    }

    /**
     * Insertion-ordered map from entity UUID to the time its deduplication window ends.
     */
    static final class RecentDeaths {
        private final LinkedHashMap<UUID, Long> expirations = new LinkedHashMap<>();

        /**
         * A null UUID is refused, so such an entity never drops. Example: accepted at t=0, it
         * stores 300000; a death at 120000 is refused; at 300000 prune removes it and the death is
         * accepted again.
         */
        boolean accept(UUID entityId, long nowMillis) {
            if (entityId == null) {
                return false;
            }
            prune(nowMillis);
            Long expiration = expirations.get(entityId);
            if (expiration != null && expiration > nowMillis) {
                return false;
            }
            // After prune, any surviving key would have returned above, so this always inserts at
            // the end, which makes the eviction below remove the oldest.
            expirations.put(entityId, nowMillis + DEATH_DEDUPLICATION_MILLIS);
            while (expirations.size() > MAX_RECENT_DEATHS) {
                Iterator<UUID> iterator = expirations.keySet().iterator();
                if (!iterator.hasNext()) {
                    break;
                }
                iterator.next();
                iterator.remove();
            }
            return true;
        }

        int size() {
            return expirations.size();
        }

        /**
         * Scans the whole map on every accept, at most 8192 entries, removing windows that have
         * ended at or before now.
         */
        private void prune(long nowMillis) {
            Iterator<Map.Entry<UUID, Long>> iterator = expirations.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, Long> entry = iterator.next();
                if (entry.getValue() <= nowMillis) {
                    iterator.remove();
                }
            }
        }
    }
}
