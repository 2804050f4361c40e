/*
 * Holds the mod's server-wide settings as public fields with defaults, stored as pretty-printed
 * JSON in renrenix-rp/config.json through SafeJsonStorage. get loads one instance per
 * MinecraftServer and caches it, reload swaps in a freshly loaded one, and saveCurrentSafely
 * writes the cached instance back. load hands normalize to SafeJsonStorage as a callback. That
 * callback replaces missing nested sections with defaults and calls their own normalize methods,
 * which clamp numbers, restore fixed orderings and fall back to defaults for malformed lists or
 * maps. Several nested settings classes also answer lookups, such as a promotion threshold per
 * rank or a salary modifier per reputation.
 */
package fr.renrenix.rp.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.combat.weapon.CustomWeaponProfile;
import fr.renrenix.rp.guild.GuildRank;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.jobs.alchemist.AlchemyCombatSettings;
import fr.renrenix.rp.jobs.archer.ArcherWeaponSettings;
import fr.renrenix.rp.jobs.combat.MartialCombatSettings;
import fr.renrenix.rp.jobs.paladin.PaladinCombatSettings;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Mod configuration stored in: <world>/renrenix-rp/config.json
 */
public class RenrenixConfig {
    /**
     * Shared by load and save, so the file is parsed and written with the same Gson setup; pretty
     * printing keeps the written JSON readable for manual edits.
     */
    private static final Gson  GSON   = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Keys are held weakly, so an entry can be discarded once its MinecraftServer is no longer
     * strongly referenced elsewhere; get fills entries lazily and reload overwrites them.
     */
    private static final Map<MinecraftServer, RenrenixConfig> CACHE =
            new WeakHashMap<>();
    /**
     * 144000 ticks is 7200 seconds at the standard 20 ticks per second.
     */
    private static final int DEFAULT_SALARY_INTERVAL_TICKS = 144000;

    // ── Proximity radii (blocks, horizontal) ──────────────────────────────────
    /** Radius for action messages. */
    public double actionRadius   = 15.0;
    /** Radius for /do actions. */
    public double doRadius       = 15.0;
    /** Radius for whispers. */
    public double murmureRadius  = 5.0;
    /** Radius for shouts. */
    public double crieRadius     = 15.0;
    /** Radius for guild identification notifications. */
    public double idGuildRadius  = 8.0;

    // ── Roll cooldown ────────────────────────────────────────────────────────
    /** Minimum seconds between /roll uses per player. */
    public int rollCooldownSeconds = 5;
    /** Cooldown between shouts. */
    public int crieCooldownSeconds = 5;
    /** Cooldown between OOC messages. */
    public int oocCooldownSeconds = 3;

    // ── Auto-backup ──────────────────────────────────────────────────────────
    /** Backup database every N ticks (200 ticks = 10 seconds). */
    public int backupIntervalTicks = 6000;

    // ── Natural custom mob zones ────────────────────────────────────────────
    public int mobZoneSpawnIntervalTicks = 200;
    /**
     * normalize clamps this to 1..500 and the spawn interval above to 0..72000 ticks, so an
     * interval of 0 survives the clamp.
     */
    public int mobZoneMaxPerZone         = 8;
    /** Horizontal player distance used by the natural mob spawn manager. */
    public int mobZonePlayerRange        = 96;
    /** Minimum and maximum horizontal spawn distance from an observing player. */
    public int mobZoneMinSpawnDistance   = 20;
    /**
     * normalize clamps the minimum to 0..256 first and then raises this value to at least that
     * minimum, capped at 512. For example, a minimum of 300 becomes 256, and a maximum of 100 then
     * also becomes 256.
     */
    public int mobZoneMaxSpawnDistance   = 80;
    /** Column checks per player/spawn attempt, kept deliberately bounded. */
    public int mobZoneSpawnSearchAttempts = 32;
    public boolean mobZoneAvoidVisibleSpawns = true;
    /**
     * The three distant-despawn values are clamped by normalize to 32..2048, 16..256 and 30..86400
     * seconds respectively.
     */
    public int mobZoneDistantDespawnDistance = 160;
    public int mobZoneDistantDespawnPlayerRange = 48;
    public int mobZoneDistantDespawnMinAgeSeconds = 300;

    // ── Automatic dungeon entities ──────────────────────────────────────────
    public int dungeonAutomationIntervalTicks = 20;
    public int dungeonMobSpawnIntervalTicks   = 200;
    public int dungeonMobMaxAlive            = 8;
    public int dungeonBossRespawnSeconds     = 60;

    /** Automatic salary distribution cadence in ticks (six Minecraft days by default). */
    public int salaryIntervalTicks = DEFAULT_SALARY_INTERVAL_TICKS;


    public int calendarEventCheckIntervalTicks = 200;

    /** Quest validation thresholds for guild rank promotions. */
    public GuildProgressionSettings guildProgression = new GuildProgressionSettings();


    /**
     * normalize replaces any of these sections that the JSON sets to null with a fresh default
     * before normalizing it, so after normalize none of these fields is null.
     */
    public SalaryProgressionSettings salaryProgression = new SalaryProgressionSettings();
    public GuildRescueNpcSettings guildRescueNpc = new GuildRescueNpcSettings();
    public JobMasterySettings jobMastery = new JobMasterySettings();
    public CuirassePassiveSettings cuirassePassives = new CuirassePassiveSettings();
    /**
     * These four imported settings types are null-checked and normalized through their own
     * normalize methods, just like the nested classes declared here.
     */
    public ArcherWeaponSettings archerWeapons = new ArcherWeaponSettings();
    public MartialCombatSettings martialCombat = new MartialCombatSettings();
    public AlchemyCombatSettings alchemyCombat = new AlchemyCombatSettings();
    public PaladinCombatSettings paladinCombat = new PaladinCombatSettings();
    public ArcherCombatSettings archerCombat = new ArcherCombatSettings();
    public ShamanSpiritSettings shamanSpirits = new ShamanSpiritSettings();
    public TavernSettings taverns = new TavernSettings();
    public WeaponBalanceSettings weaponBalance = new WeaponBalanceSettings();


    // ── Feature toggles ───────────────────────────────────────────────────────
    public boolean chatRpEnabled         = true;
    public boolean moneyEnabled          = true;
    public boolean automaticSalariesEnabled = true;
    public boolean documentsEnabled      = true;
    public boolean guildCardItemEnabled  = true;
    public boolean questsEnabled         = true;
    public boolean justiceEnabled        = true;
    public boolean dungeonsEnabled       = true;
    public boolean dungeonAutomationEnabled = true;
    public boolean npcsEnabled           = true;
    public boolean mobProofDropsEnabled  = true;
    public boolean mobZonesEnabled       = true;
    public boolean mobZoneSpawnerEnabled = true;
    public boolean periodicBackupEnabled = true;
    public boolean playerInteractionDescriptionEnabled = true;
    public boolean calendarEventsEnabled = true;
    // ── Fixed teleportation points ────────────────────────────────────────────
    public PortalCoords   port        = new PortalCoords();
    /**
     * normalize only replaces null coordinate sections with fresh defaults; the world, position
     * and angle values inside them are kept as loaded.
     */
    public PreCharacterSpawnCoords preCharacterSpawn = new PreCharacterSpawnCoords();
    public FirstConnectionCoords firstConnection = new FirstConnectionCoords();
    // ── Introduction positions ──
    public IntroductionCoords introduction = new IntroductionCoords();

    /**
     * Neither subclass adds fields; they give the two spawn points distinct types while sharing
     * IntroPointCoords' fields and defaults, including enabled being false.
     */
    public static class FirstConnectionCoords extends IntroPointCoords {}
    public static class PreCharacterSpawnCoords extends IntroPointCoords {}
    /**
     * Groups four introduction points; its normalize only turns an explicit null entry into a
     * fresh disabled point at the default coordinates.
     */
    public static class IntroductionCoords {
        public IntroPointCoords position1 = new IntroPointCoords();
        public IntroPointCoords position2 = new IntroPointCoords();
        public IntroPointCoords position3 = new IntroPointCoords();
        public IntroPointCoords guild     = new IntroPointCoords();

        private void normalize() {
            if (position1 == null) position1 = new IntroPointCoords();
            if (position2 == null) position2 = new IntroPointCoords();
            if (position3 == null) position3 = new IntroPointCoords();
            if (guild == null) guild = new IntroPointCoords();
        }
    }
    /**
     * enabled starts false, so a point is off until configured; the defaults place it at 0, 64, 0
     * in minecraft:overworld with yaw and pitch of zero.
     */
    public static class IntroPointCoords {
        public boolean enabled = false;
        public String  world  = "minecraft:overworld";
        public double  x      = 0.0;
        public double  y      = 64.0;
        public double  z      = 0.0;
        public float   yaw    = 0f;
        public float   pitch  = 0f;
    }
    /**
     * Unlike IntroPointCoords, it carries no enabled flag and no facing angles.
     */
    public static class PortalCoords {
        public String  world  = "minecraft:overworld";
        public double  x      = 0.0;
        public double  y      = 64.0;
        public double  z      = 0.0;
    }

    /**
     * normalize rebuilds the threshold list into exactly one entry per default rank, G through S
     * in that order, so lookups by rank find at most one candidate.
     */
    public static class GuildProgressionSettings {
        /**
         * 5 * 60 gives five minutes; normalize clamps the configured cooldown to between 30
         * seconds and 24 hours.
         */
        private static final int DEFAULT_REVIEW_COOLDOWN_SECONDS = 5 * 60;

        /** Minimum delay before repeated notifications for the same rank opportunity. */
        public int reviewNotificationCooldownSeconds = DEFAULT_REVIEW_COOLDOWN_SECONDS;
        public List<PromotionThreshold> thresholds = defaultThresholds();

        /**
         * Normalizes the caller's rank with GuildRank.normalize and returns the first entry whose
         * rank equals it exactly, skipping null entries. It returns null when the list is null or
         * nothing matches. The exact comparison relies on stored ranks being in normalized form,
         * which normalize ensures by copying each rank string from the default list.
         */
        public PromotionThreshold thresholdFor(String currentRank) {
            if (thresholds == null) return null;
            String normalized = GuildRank.normalize(currentRank);
            for (PromotionThreshold threshold : thresholds) {
                if (threshold != null && normalized.equals(threshold.rank)) return threshold;
            }
            return null;
        }

        private void normalize() {
            // For example, a cooldown of 10 seconds becomes 30, and one of 172800 seconds becomes
            // 86400.
            reviewNotificationCooldownSeconds = Math.max(30, Math.min(24 * 60 * 60, reviewNotificationCooldownSeconds));
            // A missing list behaves like an empty one, so every rank then falls back to its
            // default quota and reputation.
            List<PromotionThreshold> configured = thresholds == null ? List.of() : thresholds;
            List<PromotionThreshold> defaults = defaultThresholds();
            List<PromotionThreshold> normalized = new ArrayList<>(defaults.size());
            // Iterates the default ranks rather than the configured list, which fixes both the
            // order and the set of ranks. Configured entries with invalid or unknown ranks are
            // dropped, and for a duplicated rank only the first matching entry is used.
            for (PromotionThreshold fallback : defaults) {
                PromotionThreshold candidate = configured.stream()
                        .filter(value -> value != null && GuildRank.isValid(value.rank)
                                && fallback.rank.equals(GuildRank.normalize(value.rank)))
                        .findFirst()
                        .orElse(fallback);
                // The rebuilt entry takes its rank string from the default and clamps the quota to
                // 1..100000 and the reputation to -100..100. For example, a configured F entry
                // with quota 0 and reputation 250 becomes F, 1, 100.
                normalized.add(new PromotionThreshold(
                        fallback.rank,
                        Math.max(1, Math.min(100_000, candidate.validatedQuestQuota)),
                        Math.max(-100, Math.min(100, candidate.minimumReputation))
                ));
            }
            thresholds = normalized;
        }

        /**
         * Builds new threshold objects in a new mutable list on each call, so the field
         * initializer and normalize never share instances.
         */
        private static List<PromotionThreshold> defaultThresholds() {
            // Quotas and reputation minimums rise with rank, from 15 quests and 10 reputation at G
            // to 200 quests and 95 reputation at S.
            return new ArrayList<>(List.of(
                    new PromotionThreshold("G", 15, 10),
                    new PromotionThreshold("F", 25, 20),
                    new PromotionThreshold("E", 35, 30),
                    new PromotionThreshold("D", 50, 40),
                    new PromotionThreshold("C", 70, 55),
                    new PromotionThreshold("B", 100, 70),
                    new PromotionThreshold("A", 140, 85),
                    new PromotionThreshold("S", 200, 95)
            ));
        }
    }

    /**
     * Primary profession progression. Experience values are data-driven so an administrator can
     * tune the pace. The experience vector holds nineteen entries: index zero is mastery 1 to 2 and
     * index eighteen is mastery 19 to 20; the cumulative skill point vector holds twenty.
     */
    public static class JobMasterySettings {
        /**
         * normalize uses this as the floor of the last cumulative entry, so after normalize
         * mastery 20 grants at least 18 points in total.
         */
        public static final int MINIMUM_MASTERY_20_SKILL_POINTS = 18;

        public List<Integer> experiencePerLevel = defaultExperiencePerLevel();
        public List<Integer> cumulativeSkillPoints = defaultCumulativeSkillPoints();
        /**
         * Clamped to 10..3600 seconds by normalize.
         */
        public int repeatWindowSeconds = 90;
        /**
         * Holds four factors indexed by the bands in repetitionMultiplier; normalize keeps them
         * within 0..1 and non-increasing.
         */
        public List<Double> repetitionMultipliers = defaultRepetitionMultipliers();
        /** Optional mastery-20 titles keyed by normalized primary profession. */
        public Map<String, String> mastery20Titles = new LinkedHashMap<>();

        /** Editable stat shape for each profession. */
        public Map<String, AptitudeProfile> aptitudeProfiles = defaultAptitudeProfiles();

        /**
         * Clamps mastery to 1..20 and returns the cost to reach the next level. Mastery 5 reads
         * index 4, which is 240 by default. Mastery 20 or above returns 0, because the vector has
         * no entry beyond index 18.
         */
        public int experienceForNextLevel(int mastery) {
            int level = Math.max(1, Math.min(20, mastery));
            return level >= 20 ? 0 : experiencePerLevel.get(level - 1);
        }

        /**
         * The index is mastery minus one after clamping, so mastery 0 reads the first entry (0 by
         * default) and mastery 25 reads the twentieth (24 by default).
         */
        public int cumulativePointsAt(int mastery) {
            int level = Math.max(1, Math.min(20, mastery));
            return cumulativeSkillPoints.get(level - 1);
        }

        /**
         * Counts below one are treated as one. Counts 1 to 2 use index 0, 3 to 5 use index 1, 6 to
         * 8 use index 2, and 9 and above use index 3. With the defaults, a fourth repetition earns
         * 0.55 of the base and a ninth earns nothing.
         */
        public double repetitionMultiplier(int repetitions) {
            int count = Math.max(1, repetitions);
            int band = count <= 2 ? 0 : count <= 5 ? 1 : count <= 8 ? 2 : 3;
            return repetitionMultipliers.get(band);
        }

        /**
         * Looks up by JobType.normalize of the argument, because normalize stores keys in that
         * form; a null map or a missing title yields an empty string rather than null.
         */
        public String mastery20Title(String job) {
            if (mastery20Titles == null) return "";
            String value = mastery20Titles.get(JobType.normalize(job));
            return value == null ? "" : value.trim();
        }

        /**
         * A configured profile is returned as is only when all three capacity weights are set.
         * Otherwise the built-in default for the job is consulted. An unknown job gets an all-zero
         * profile, and a missing configured profile returns the default instance. A partial
         * profile has its null capacity weights filled in from the default, which changes the
         * stored profile object itself.
         */
        public AptitudeProfile aptitudeProfile(String job) {
            String normalized = JobType.normalize(job);
            AptitudeProfile value = aptitudeProfiles == null ? null : aptitudeProfiles.get(normalized);
            if (value != null && value.vitality != null && value.reserve != null && value.breath != null) {
                return value;
            }
            AptitudeProfile fallback = defaultAptitudeProfiles().get(normalized);
            if (fallback == null) return new AptitudeProfile(0, 0, 0, 0, 0, 0, 0, 0, 0);
            if (value == null) return fallback;
            value.completeCapacityWeights(fallback);
            return value;
        }

        public void normalize() {
            repeatWindowSeconds = Math.max(10, Math.min(3600, repeatWindowSeconds));
            // Produces nineteen strictly increasing costs, each at least 1 above the previous one
            // and at most 1,000,000; a list of the wrong length is replaced as a whole by the
            // defaults.
            experiencePerLevel = normalizeIncreasingIntegers(
                    experiencePerLevel,
                    defaultExperiencePerLevel(),
                    19,
                    1,
                    1_000_000
            );
            // Produces twenty non-decreasing totals within 0..10000, with the same all-or-nothing
            // fallback on a wrong length.
            cumulativeSkillPoints = normalizeNonDecreasingIntegers(
                    cumulativeSkillPoints,
                    defaultCumulativeSkillPoints(),
                    20,
                    0,
                    10_000
            );
            // Applied after the monotonic pass, so raising the last entry cannot break the
            // ordering; a configured final value of 12 becomes 18.
            int finalIndex = cumulativeSkillPoints.size() - 1;
            cumulativeSkillPoints.set(finalIndex, Math.max(
                    MINIMUM_MASTERY_20_SKILL_POINTS,
                    cumulativeSkillPoints.get(finalIndex)
            ));
            repetitionMultipliers = normalizeMultipliers(repetitionMultipliers);
            if (mastery20Titles == null) {
                mastery20Titles = new LinkedHashMap<>();
            } else {
                // Rebuilds the title map. Keys go through JobType.normalize, and entries with an
                // invalid job or a blank title are dropped. Titles are trimmed, then cut to 64
                // characters. Two keys that normalize to the same job collapse into one entry, and
                // the later one in iteration order wins.
                Map<String, String> titles = new LinkedHashMap<>();
                mastery20Titles.forEach((job, title) -> {
                    String cleanJob = JobType.normalize(job);
                    if (JobType.isValid(cleanJob) && title != null && !title.isBlank()) {
                        titles.put(cleanJob, title.trim().substring(0, Math.min(64, title.trim().length())));
                    }
                });
                mastery20Titles = titles;
            }
            // Only jobs present in the defaults survive. Each configured profile is looked up by
            // the default key exactly as written, so a configured key spelled differently is
            // discarded and the default profile is used instead. Each selected profile is
            // completed and then clamped.
            Map<String, AptitudeProfile> defaults = defaultAptitudeProfiles();
            Map<String, AptitudeProfile> configured = aptitudeProfiles == null ? Map.of() : aptitudeProfiles;
            Map<String, AptitudeProfile> cleanProfiles = new LinkedHashMap<>();
            defaults.forEach((job, fallback) -> {
                AptitudeProfile selected = configured.get(job);
                if (selected == null) selected = fallback;
                selected.completeCapacityWeights(fallback);
                selected.normalize();
                cleanProfiles.put(job, selected);
            });
            aptitudeProfiles = cleanProfiles;
        }

        /**
         * Each value is pushed up to previous plus minimumStep, and down to a ceiling that still
         * leaves room below maximum for the remaining steps. With expected 19, step 1 and maximum
         * 1,000,000, the first entry can be at most 999,982. A sequence starting 100, 50 becomes
         * 100, 101. A null counts as 0 and is then raised to the minimum.
         */
        private static List<Integer> normalizeIncreasingIntegers(
                List<Integer> values,
                List<Integer> fallback,
                int expected,
                int minimumStep,
                int maximum
        ) {
            if (values == null || values.size() != expected) return new ArrayList<>(fallback);
            List<Integer> clean = new ArrayList<>(expected);
            int previous = 0;
            for (int index = 0; index < values.size(); index++) {
                Integer value = values.get(index);
                int minimum = previous + minimumStep;
                int remainingSteps = expected - index - 1;
                int maximumHere = maximum - remainingSteps * minimumStep;
                int next = Math.max(minimum, Math.min(maximumHere, value == null ? 0 : value));
                clean.add(next);
                previous = next;
            }
            return clean;
        }

        /**
         * A null counts as 0. Each value is clamped to minimum..maximum and then raised to at
         * least the previous one, so 0, 4, 2, 7 becomes 0, 4, 4, 7.
         */
        private static List<Integer> normalizeNonDecreasingIntegers(
                List<Integer> values,
                List<Integer> fallback,
                int expected,
                int minimum,
                int maximum
        ) {
            if (values == null || values.size() != expected) return new ArrayList<>(fallback);
            List<Integer> clean = new ArrayList<>(expected);
            int previous = minimum;
            for (Integer value : values) {
                int next = Math.max(previous, Math.max(minimum, Math.min(maximum, value == null ? 0 : value)));
                clean.add(next);
                previous = next;
            }
            return clean;
        }

        /**
         * Null or non-finite entries become 0, and others are clamped to 0..1. Each entry is then
         * capped at the previous value, starting from 1.0. For example, 1.0, 0.7, 0.8, NaN becomes
         * 1.0, 0.7, 0.7, 0.0.
         */
        private static List<Double> normalizeMultipliers(List<Double> values) {
            if (values == null || values.size() != 4) return defaultRepetitionMultipliers();
            List<Double> clean = new ArrayList<>(4);
            double previous = 1.0D;
            for (Double value : values) {
                double next = value == null || !Double.isFinite(value) ? 0.0D : Math.max(0.0D, Math.min(1.0D, value));
                next = Math.min(previous, next);
                clean.add(next);
                previous = next;
            }
            return clean;
        }

        /**
         * Returns a new mutable list on each call, so a configuration's lists never alias the
         * defaults used during normalize.
         */
        private static List<Integer> defaultExperiencePerLevel() {
            return new ArrayList<>(List.of(
                    80, 110, 145, 185, 240, 310, 390, 480, 580, 700,
                    850, 1020, 1210, 1420, 1700, 2050, 2450, 2900, 3500
            ));
        }

        /**
         * Totals rise by one per level up to 18 points at mastery 19, then jump to 24 at mastery
         * 20.
         */
        private static List<Integer> defaultCumulativeSkillPoints() {
            return new ArrayList<>(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
                    10, 11, 12, 13, 14, 15, 16, 17, 18, 24));
        }

        private static List<Double> defaultRepetitionMultipliers() {
            return new ArrayList<>(List.of(1.0D, 0.55D, 0.25D, 0.0D));
        }

        private static Map<String, AptitudeProfile> defaultAptitudeProfiles() {
            Map<String, AptitudeProfile> values = new LinkedHashMap<>();
            // Order: Force, Résilience, Agilité/Adresse, Art/Craft,
            // Efficacité des ressources, Support/Magie, then vitality, reserve and breath.
            values.put("mage", new AptitudeProfile(0, 0, 1, 0, 4, 1, 2, 5, 2));
            values.put("paladin", new AptitudeProfile(2, 3, 0, 0, 2, 2, 4, 3, 2));
            values.put("chevalier", new AptitudeProfile(3, 2, 2, 0, 0, 2, 4, 3, 2));
            values.put("cuirasse", new AptitudeProfile(3, 4, 0, 0, 0, 2, 5, 3, 2));
            values.put("archer", new AptitudeProfile(1, 0, 4, 0, 0, 1, 2, 4, 4));
            values.put("chaman", new AptitudeProfile(0, 1, 1, 0, 4, 3, 3, 5, 3));
            values.put("alchimiste", new AptitudeProfile(0, 0, 1, 5, 1, 1, 2, 4, 3));
            values.put("tavernier", new AptitudeProfile(1, 1, 1, 4, 0, 2, 3, 3, 2));
            // Blacksmiths are craft-oriented too.
            values.put("forgeron", new AptitudeProfile(3, 2, 0, 5, 0, 1, 4, 3, 2));
            // Every id in JobType.IDS that lacks a tuned entry gets a flat profile with no
            // aptitudes and capacity weights of 2. putIfAbsent keeps the nine tuned entries above,
            // which stay first in insertion order.
            for (String job : JobType.IDS) values.putIfAbsent(job, new AptitudeProfile(0, 0, 0, 0, 0, 0, 2, 2, 2));
            return values;
        }
    }

    /** Cuirasse's character-specific combat tuning. */
    public static class CuirassePassiveSettings {
        /**
         * normalize resets a non-finite value to this default without clamping. Finite values are
         * clamped to 0..0.25, so 0.4 becomes 0.25 and -0.1 becomes 0.
         */
        public static final double DEFAULT_WEIGHT_HABIT_KNOCKBACK_RESISTANCE = 0.12D;
        public static final double MAXIMUM_WEIGHT_HABIT_KNOCKBACK_RESISTANCE = 0.25D;

        /** Knockback resistance granted by the weight-habit aptitude. */
        public double weightHabitKnockbackResistance = DEFAULT_WEIGHT_HABIT_KNOCKBACK_RESISTANCE;

        public void normalize() {
            if (!Double.isFinite(weightHabitKnockbackResistance)) {
                weightHabitKnockbackResistance = DEFAULT_WEIGHT_HABIT_KNOCKBACK_RESISTANCE;
                return;
            }
            weightHabitKnockbackResistance = Math.max(0.0D, Math.min(
                    MAXIMUM_WEIGHT_HABIT_KNOCKBACK_RESISTANCE,
                    weightHabitKnockbackResistance
            ));
        }
    }

    /** Tuning for archer combat rules. */
    public static class ArcherCombatSettings {
        /**
         * normalize places this id first in the headshot list, so the training dummy stays
         * eligible even when the configured list omits it.
         */
        public static final String TRAINING_DUMMY_ENTITY_TYPE = "renrenix_rp:training_dummy";

        public static final double DEFAULT_HEADSHOT_MULTIPLIER = 1.50D;
        public static final double DEFAULT_CHARGED_SHOT_MULTIPLIER = 1.35D;
        public static final double MAX_HEADSHOT_MULTIPLIER = 2.50D;
        public static final double MAX_CHARGED_SHOT_MULTIPLIER = 2.00D;
        /**
         * Serves both as the upper bound for maximumCombinedMultiplier and as its default.
         */
        public static final double MAX_COMBINED_MULTIPLIER = 3.00D;

        /** Finite and measurable headshot geometry. */
        public boolean headshotsEnabled = true;
        /** Lower boundary of the head as a ratio of eye height; higher values are stricter. */
        public double headZoneStartRatio = 0.78D;
        /** Targets below this model height cannot be considered reliably separable. */
        public double minimumReliableHeight = 1.20D;
        /** Rejects unusually wide models whose small apparent head cannot be legible. */
        public double maximumReliableWidthToHeightRatio = 0.80D;

        /**
         * normalize clamps the headshot factor to 1..2.5, the charged-shot factor to 1..2 and the
         * combined cap to 1..3, with non-finite values reset to their defaults.
         */
        public double headshotMultiplier = DEFAULT_HEADSHOT_MULTIPLIER;
        public double chargedShotMultiplier = DEFAULT_CHARGED_SHOT_MULTIPLIER;
        public double maximumCombinedMultiplier = MAX_COMBINED_MULTIPLIER;

        /** Time window in seconds during which a charged shot stays armed. */
        public int chargedShotArmSeconds = 30;

        /**
         * normalize clamps each mastery reward to 0..20.
         */
        public int successfulArrowHitMasteryXp = 1;
        public int headshotBonusMasteryXp = 2;
        public int chargedShotBonusMasteryXp = 2;

        /** Vanilla modeled targets plus the dedicated training effigy. */
        public List<String> reliableHeadshotEntityTypes = defaultReliableHeadshotEntityTypes();

        public void normalize() {
            // Clamps the head start ratio to 0.60..0.95, the minimum height to 0.5..4 and the
            // width ratio to 0.2..1.5; NaN or infinite values take the listed default.
            headZoneStartRatio = finiteBound(headZoneStartRatio, 0.60D, 0.95D, 0.78D);
            minimumReliableHeight = finiteBound(minimumReliableHeight, 0.50D, 4.00D, 1.20D);
            maximumReliableWidthToHeightRatio = finiteBound(maximumReliableWidthToHeightRatio, 0.20D, 1.50D, 0.80D);

            headshotMultiplier = finiteBound(headshotMultiplier, 1.00D, MAX_HEADSHOT_MULTIPLIER, DEFAULT_HEADSHOT_MULTIPLIER);
            chargedShotMultiplier = finiteBound(chargedShotMultiplier, 1.00D, MAX_CHARGED_SHOT_MULTIPLIER, DEFAULT_CHARGED_SHOT_MULTIPLIER);
            maximumCombinedMultiplier = finiteBound(maximumCombinedMultiplier, 1.00D, MAX_COMBINED_MULTIPLIER, MAX_COMBINED_MULTIPLIER);

            // Clamped to 5..120 seconds.
            chargedShotArmSeconds = Math.max(5, Math.min(120, chargedShotArmSeconds));
            successfulArrowHitMasteryXp = Math.max(0, Math.min(20, successfulArrowHitMasteryXp));
            headshotBonusMasteryXp = Math.max(0, Math.min(20, headshotBonusMasteryXp));
            chargedShotBonusMasteryXp = Math.max(0, Math.min(20, chargedShotBonusMasteryXp));

            // A null list means the defaults, but an empty list stays empty apart from the
            // training dummy added below.
            List<String> configuredHeadshotTypes = reliableHeadshotEntityTypes == null
                    ? defaultReliableHeadshotEntityTypes()
                    : reliableHeadshotEntityTypes;
            // Entries are trimmed and lower-cased before the namespace:path pattern check, so "
            // Minecraft:Zombie " is kept as minecraft:zombie, while a bare zombie is dropped.
            // Duplicates are removed after case is normalized, and the result is capped at 256
            // ids. Stream.toList returns an unmodifiable list, so the stored list cannot be
            // changed in place.
            reliableHeadshotEntityTypes = Stream.concat(
                            Stream.of(TRAINING_DUMMY_ENTITY_TYPE),
                            configuredHeadshotTypes.stream()
                    )
                    .filter(value -> value != null && !value.isBlank())
                    .map(value -> value.trim().toLowerCase(Locale.ROOT))
                    .filter(value -> value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
                    .distinct()
                    .limit(256)
                    .toList();
        }

        /**
         * Non-finite input returns the fallback unclamped; each caller here passes a fallback that
         * already lies inside its range.
         */
        private static double finiteBound(double value, double minimum, double maximum, double fallback) {
            if (!Double.isFinite(value)) return fallback;
            return Math.max(minimum, Math.min(maximum, value));
        }

        /**
         * Also contains the training dummy; distinct in normalize removes the duplicate that
         * appears once the dummy is prepended.
         */
        private static List<String> defaultReliableHeadshotEntityTypes() {
            return new ArrayList<>(List.of(
                    TRAINING_DUMMY_ENTITY_TYPE,
                    "minecraft:zombie",
                    "minecraft:husk",
                    "minecraft:drowned",
                    "minecraft:skeleton",
                    "minecraft:stray",
                    "minecraft:wither_skeleton",
                    "minecraft:pillager",
                    "minecraft:vindicator",
                    "minecraft:evoker",
                    "minecraft:illusioner",
                    "minecraft:witch",
                    "minecraft:piglin",
                    "minecraft:piglin_brute",
                    "minecraft:zombified_piglin"
            ));
        }
    }

    /**
     * Scaling and limits for Shaman spirits. The ancestral spirit has independent bounds.
     */
    public static class ShamanSpiritSettings {
        /**
         * Marks the one-off migration in normalize. A file that lacks this field loads as 0, and
         * normalize sets it to 2 after migrating.
         */
        public int spiritSystemVersion = 0;

        /** Mastery levels that unlock additional normal invocations. */
        public int absoluteActiveLimit = 3;
        /**
         * normalize keeps secondSpiritMastery within 2..19 and thirdSpiritMastery strictly above
         * it, at most 20.
         */
        public int secondSpiritMastery = 8;
        public int thirdSpiritMastery = 16;

        /** Retained only so old saved preferences and mastery profiles still load. */
        @Deprecated public int developedFormMastery = 7;
        @Deprecated public int greatFormMastery = 15;

        /** Health threshold used to gate offensive ether magic against ether bosses. */
        public double etherBossHealthThreshold = 100.0D;
        /** Casting window for ether-class bosses, as a fraction of health. */
        public double etherBossCastHealthFraction = 0.24D;
        /** Damage cap for ether magic against bosses. */
        public double etherBossDamageCap = 240.0D;
        /** Retained only so old saved preferences load. */
        @Deprecated public int postureMastery = 16;
        /**
         * synergyMastery is clamped to 16..20, and convergenceMastery is kept at or above the
         * larger of 18 and synergyMastery, up to 20; a synergy of 20 therefore forces convergence
         * to 20.
         */
        public int synergyMastery = 18;
        public int convergenceMastery = 20;

        /**
         * normalize bounds the timeout to 10..120 seconds and combat memory to 5..30 seconds.
         */
        public int afkTimeoutSeconds = 30;
        public int combatMemorySeconds = 12;
        /**
         * After normalize the strong ability cost is at least the base attack cost; the base is
         * bounded to 1..10 and the strong cost to at most 40.
         */
        public int spiritBaseAttackCost = 2;
        public int spiritStrongAbilityCost = 8;
        public int convergenceCooldownSeconds = 180;
        public int deathCooldownSeconds = 120;
        public int switchCooldownSeconds = 20;

        public int ancestralDurationSeconds = 20;
        public int ancestralProtectionDurationSeconds = 3;
        /**
         * normalize limits the amplifier to 0 or 1.
         */
        public int ancestralProtectionAmplifier = 0;

        /**
         * normalize clamps the action interval to 10..100 ticks, the follow interval to 2..40
         * ticks, and both resource costs to 1..110.
         */
        public int actionIntervalTicks = 20;
        public int followIntervalTicks = 5;
        public int summonResourceCost = 24;
        public int ancestralResourceCost = 70;

        /**
         * normalize clamps distances and radii to fixed ranges, with non-finite values falling
         * back to the defaults shown here.
         */
        public double followDistance = 3.0D;
        public double maximumOwnerDistance = 24.0D;
        public double targetRadius = 20.0D;
        public double effectRadius = 5.0D;
        public double ancestralProtectionRadius = 7.5D;

        /**
         * Health and power form chains. maximumHealth is at least baseHealth, and ancestralHealth
         * is at least maximumHealth; power follows the same pattern. normalize clamps them in that
         * order, so each lower bound is already final when it is used.
         */
        public double baseHealth = 12.0D;
        public double healthPerMastery = 0.45D;
        public double maximumHealth = 24.0D;
        public double basePower = 2.0D;
        public double powerPerMastery = 0.120D;
        public double maximumPower = 5.0D;
        public double ancestralHealth = 36.0D;
        public double ancestralPower = 6.0D;

        public boolean focusRequired = true;

        public void normalize() {
            // Once the version is set to 2 and saved, a later load skips this block, so a
            // deliberately configured 12.0 is no longer rewritten.
            if (spiritSystemVersion < 2) {
                // Migrate the old 12.0 target radius default; any other value is kept.
                if (Double.compare(targetRadius, 12.0D) == 0) targetRadius = 20.0D;
                spiritSystemVersion = 2;
            }
            absoluteActiveLimit = Math.max(1, Math.min(3, absoluteActiveLimit));
            // Non-finite ether settings take their defaults. Finite ones are clamped: the
            // threshold to 60..1000, the fraction to 0.05..0.35 and the cap to 32..500.
            etherBossHealthThreshold = Double.isFinite(etherBossHealthThreshold)
                    ? Math.max(60.0D, Math.min(1000.0D, etherBossHealthThreshold))
                    : 100.0D;
            etherBossCastHealthFraction = Double.isFinite(etherBossCastHealthFraction)
                    ? Math.max(0.05D, Math.min(0.35D, etherBossCastHealthFraction))
                    : 0.24D;
            etherBossDamageCap = Double.isFinite(etherBossDamageCap)
                    ? Math.max(32.0D, Math.min(500.0D, etherBossDamageCap))
                    : 240.0D;
            // For example, a second mastery of 19 and a third of 10 become 19 and 20, since the
            // third is raised to the second plus one.
            secondSpiritMastery = Math.max(2, Math.min(19, secondSpiritMastery));
            thirdSpiritMastery = Math.max(secondSpiritMastery + 1, Math.min(20, thirdSpiritMastery));
            // The deprecated fields are still clamped, with greatFormMastery kept above
            // developedFormMastery.
            developedFormMastery = Math.max(2, Math.min(19, developedFormMastery));
            greatFormMastery = Math.max(developedFormMastery + 1, Math.min(20, greatFormMastery));
            postureMastery = Math.max(2, Math.min(20, postureMastery));
            synergyMastery = Math.max(16, Math.min(20, synergyMastery));
            convergenceMastery = Math.max(Math.max(18, synergyMastery), Math.min(20, convergenceMastery));

            afkTimeoutSeconds = Math.max(10, Math.min(120, afkTimeoutSeconds));
            combatMemorySeconds = Math.max(5, Math.min(30, combatMemorySeconds));
            spiritBaseAttackCost = Math.max(1, Math.min(10, spiritBaseAttackCost));
            spiritStrongAbilityCost = Math.max(spiritBaseAttackCost, Math.min(40, spiritStrongAbilityCost));
            // Cooldowns are bounded to 60..1800 seconds for convergence, 5..3600 for death and
            // 1..600 for switching.
            convergenceCooldownSeconds = Math.max(60, Math.min(1800, convergenceCooldownSeconds));
            deathCooldownSeconds = Math.max(5, Math.min(3600, deathCooldownSeconds));
            switchCooldownSeconds = Math.max(1, Math.min(600, switchCooldownSeconds));

            ancestralDurationSeconds = Math.max(5, Math.min(120, ancestralDurationSeconds));
            ancestralProtectionDurationSeconds = Math.max(1, Math.min(15, ancestralProtectionDurationSeconds));
            ancestralProtectionAmplifier = Math.max(0, Math.min(1, ancestralProtectionAmplifier));

            actionIntervalTicks = Math.max(10, Math.min(100, actionIntervalTicks));
            followIntervalTicks = Math.max(2, Math.min(40, followIntervalTicks));
            summonResourceCost = Math.max(1, Math.min(110, summonResourceCost));
            ancestralResourceCost = Math.max(1, Math.min(110, ancestralResourceCost));
            followDistance = finiteBound(followDistance, 1.5D, 8.0D, 3.0D);
            maximumOwnerDistance = finiteBound(maximumOwnerDistance, 8.0D, 64.0D, 24.0D);
            // For example, a follow distance of 8 forces the owner distance to at least 10, even
            // if it was configured as 8.
            maximumOwnerDistance = Math.max(maximumOwnerDistance, followDistance + 2.0D);
            targetRadius = finiteBound(targetRadius, 3.0D, 24.0D, 20.0D);
            effectRadius = finiteBound(effectRadius, 2.0D, 10.0D, 5.0D);
            ancestralProtectionRadius = finiteBound(ancestralProtectionRadius, 2.0D, 16.0D, 7.5D);

            baseHealth = finiteBound(baseHealth, 1.0D, 100.0D, 12.0D);
            healthPerMastery = finiteBound(healthPerMastery, 0.0D, 5.0D, 0.45D);
            // Uses the already clamped baseHealth as the lower bound, so with baseHealth 30 a
            // configured maximum of 20 becomes 30.
            maximumHealth = finiteBound(maximumHealth, baseHealth, 120.0D, 24.0D);
            basePower = finiteBound(basePower, 0.0D, 20.0D, 2.0D);
            powerPerMastery = finiteBound(powerPerMastery, 0.0D, 2.0D, 0.12D);
            maximumPower = finiteBound(maximumPower, basePower, 30.0D, 5.0D);
            ancestralHealth = finiteBound(ancestralHealth, maximumHealth, 160.0D, 36.0D);
            ancestralPower = finiteBound(ancestralPower, maximumPower, 40.0D, 6.0D);
        }

        /**
         * Unlike the archer helper, this one also clamps the fallback, which matters for chained
         * fields. A NaN maximumHealth with baseHealth 30 yields 30, not 24.
         */
        private static double finiteBound(double value, double minimum, double maximum, double fallback) {
            if (!Double.isFinite(value)) return Math.max(minimum, Math.min(maximum, fallback));
            return Math.max(minimum, Math.min(maximum, value));
        }
    }

    /** Aptitude weights, where zero represents no natural aptitude on that axis. */
    public static class AptitudeProfile {
        /**
         * The six aptitude axes are plain ints and read as 0 when absent from the JSON. The three
         * capacity weights are boxed, so a missing value can be told apart from 0 and filled in
         * from the job's default.
         */
        public int strength;
        public int resilience;
        public int agility;
        public int craft;
        public int resourceEfficiency;
        public int support;
        public Integer vitality;
        public Integer reserve;
        public Integer breath;

        /**
         * No-argument constructor used by Gson; it leaves the capacity weights null.
         */
        public AptitudeProfile() {}

        /**
         * The six-argument form also leaves the capacity weights null, so completeCapacityWeights
         * or normalize must run before they are read as numbers.
         */
        public AptitudeProfile(
                int strength,
                int resilience,
                int agility,
                int craft,
                int resourceEfficiency,
                int support
        ) {
            this.strength = strength;
            this.resilience = resilience;
            this.agility = agility;
            this.craft = craft;
            this.resourceEfficiency = resourceEfficiency;
            this.support = support;
        }

        public AptitudeProfile(
                int strength,
                int resilience,
                int agility,
                int craft,
                int resourceEfficiency,
                int support,
                int vitality,
                int reserve,
                int breath
        ) {
            this(strength, resilience, agility, craft, resourceEfficiency, support);
            this.vitality = vitality;
            this.reserve = reserve;
            this.breath = breath;
        }

        /**
         * Fills only null weights from the fallback and leaves configured ones untouched.
         */
        private void completeCapacityWeights(AptitudeProfile fallback) {
            if (vitality == null) vitality = fallback.vitality;
            if (reserve == null) reserve = fallback.reserve;
            if (breath == null) breath = fallback.breath;
        }

        /**
         * Clamps the weight to 0..10 and mastery to 1..20. It then adds a start value of 1 plus
         * weight/3 to (mastery minus 1) times weight/10, using integer division, and caps the
         * result at 10. Weight 4 at mastery 10 gives 2 + 3 = 5. Weight 10 at mastery 20 gives 4 +
         * 19, capped to 10. Weight 0 gives 0 at every mastery.
         */
        public int valueAtMastery(int baseWeight, int mastery) {
            int weight = clampWeight(baseWeight);
            if (weight == 0) return 0;
            int level = Math.max(1, Math.min(20, mastery));
            int startingValue = 1 + weight / 3;
            int progression = ((level - 1) * weight) / 10;
            return Math.min(10, startingValue + progression);
        }

        /**
         * Clamps every weight to 0..10 and turns null capacity weights into 0, so after normalize
         * none of the nine values is null.
         */
        private void normalize() {
            strength = clampWeight(strength);
            resilience = clampWeight(resilience);
            agility = clampWeight(agility);
            craft = clampWeight(craft);
            resourceEfficiency = clampWeight(resourceEfficiency);
            support = clampWeight(support);
            vitality = clampWeight(vitality == null ? 0 : vitality);
            reserve = clampWeight(reserve == null ? 0 : reserve);
            breath = clampWeight(breath == null ? 0 : breath);
        }

        private static int clampWeight(int value) {
            return Math.max(0, Math.min(10, value));
        }
    }

    /**
     * The field defaults of rank G, quota 1 and reputation 0 fill values a JSON entry omits.
     * normalize then replaces each entry with a new one built from the matching default rank.
     */
    public static class PromotionThreshold {
        /** The user-rank opportunity this threshold validates, not the target rank. */
        public String rank = "G";
        public int validatedQuestQuota = 1;
        public int minimumReputation = 0;

        public PromotionThreshold() {}

        public PromotionThreshold(String rank, int validatedQuestQuota, int minimumReputation) {
            this.rank = rank;
            this.validatedQuestQuota = validatedQuestQuota;
            this.minimumReputation = minimumReputation;
        }
    }

    /**
     * The tiers must cover -100 to 100 without gaps or overlaps; normalize falls back to the
     * default table when they do not.
     */
    public static class SalaryProgressionSettings {
        /** Complete, contiguous score ranges. */
        public List<SalaryReputationTier> reputationTiers = defaultReputationTiers();

        /**
         * Clamps the reputation into -100..100 and returns the modifier of the first tier that
         * contains it, or 0 when none does. With the defaults, 150 is treated as 100 and gets 35
         * percent, and 45 falls in 40..59 and gets 10.
         */
        public int modifierPercentFor(int reputation) {
            if (reputationTiers == null) return 0;
            int clamped = Math.max(-100, Math.min(100, reputation));
            for (SalaryReputationTier tier : reputationTiers) {
                if (tier != null && clamped >= tier.minimumReputation && clamped <= tier.maximumReputation) {
                    return tier.modifierPercent;
                }
            }
            return 0;
        }

        private void normalize() {
            // An absent or empty list means the default table.
            if (reputationTiers == null || reputationTiers.isEmpty()) {
                reputationTiers = defaultReputationTiers();
                return;
            }
            // Each tier's bounds are clamped to -100..100 and its modifier to -100..500 before the
            // tiers are sorted by lower bound.
            List<SalaryReputationTier> normalized = reputationTiers.stream()
                    .filter(value -> value != null)
                    .map(value -> new SalaryReputationTier(
                            Math.max(-100, Math.min(100, value.minimumReputation)),
                            Math.max(-100, Math.min(100, value.maximumReputation)),
                            Math.max(-100, Math.min(500, value.modifierPercent))
                    ))
                    .sorted(Comparator.comparingInt(value -> value.minimumReputation))
                    .toList();
            // The walk requires each tier to start right after the previous one ends and never to
            // end before it starts, and the last tier to end at 100. Any violation replaces the
            // whole table with the defaults rather than repairing it. Examples are two tiers both
            // starting at 0, or a gap between 19 and 21.
            boolean contiguous = !normalized.isEmpty() && normalized.get(0).minimumReputation == -100;
            int expectedMinimum = -100;
            for (SalaryReputationTier tier : normalized) {
                if (tier.minimumReputation != expectedMinimum || tier.maximumReputation < tier.minimumReputation) {
                    contiguous = false;
                    break;
                }
                expectedMinimum = tier.maximumReputation + 1;
            }
            contiguous = contiguous && expectedMinimum == 101;
            // The sorted list from toList is unmodifiable, so it is copied into an ArrayList
            // before being stored.
            reputationTiers = contiguous ? new ArrayList<>(normalized) : defaultReputationTiers();
        }

        /**
         * Ten tiers cover -100..100, with modifiers running from -40 percent to +35 percent.
         */
        private static List<SalaryReputationTier> defaultReputationTiers() {
            return new ArrayList<>(List.of(
                    new SalaryReputationTier(-100, -76, -40),
                    new SalaryReputationTier(-75, -51, -25),
                    new SalaryReputationTier(-50, -26, -15),
                    new SalaryReputationTier(-25, -1, -5),
                    new SalaryReputationTier(0, 19, 0),
                    new SalaryReputationTier(20, 39, 5),
                    new SalaryReputationTier(40, 59, 10),
                    new SalaryReputationTier(60, 79, 15),
                    new SalaryReputationTier(80, 94, 25),
                    new SalaryReputationTier(95, 100, 35)
            ));
        }
    }

    /**
     * The field defaults span the whole range with no modifier; they fill only the values missing
     * from a JSON entry.
     */
    public static class SalaryReputationTier {
        public int minimumReputation = -100;
        public int maximumReputation = 100;
        public int modifierPercent = 0;

        public SalaryReputationTier() {}

        public SalaryReputationTier(int minimumReputation, int maximumReputation, int modifierPercent) {
            this.minimumReputation = minimumReputation;
            this.maximumReputation = maximumReputation;
            this.modifierPercent = modifierPercent;
        }
    }

    /** Guild rescue NPC settings. */
    public static class GuildRescueNpcSettings {
        public static final String MODE_AUTOMATIC = "automatic";
        public static final String MODE_FORCE_VISIBLE = "force_visible";
        public static final String MODE_FORCE_HIDDEN = "force_hidden";

        public boolean enabled = true;
        /**
         * normalize only floors npcId at 0; it clamps radius to 2..256 and delaySeconds to
         * 1..3600.
         */
        public int npcId = 0;
        public int radius = 40;
        public int delaySeconds = 120;
        /** Always reset to automatic when the configuration is normalized. */
        public String visibilityMode = MODE_AUTOMATIC;

        private void normalize() {
            npcId = Math.max(0, npcId);
            radius = Math.max(2, Math.min(256, radius));
            delaySeconds = Math.max(1, Math.min(60 * 60, delaySeconds));
            visibilityMode = MODE_AUTOMATIC;
        }
    }

    public static class TavernSettings {
        public boolean rescueNpcEnabled = true;
        public int defaultRescueRadius = 24;
        public int defaultRescueDelaySeconds = 120;
        public int rescueTickIntervalTicks = 20;
        public int rescueSessionTimeoutSeconds = 5 * 60;
        /**
         * Both effect toggles start off, and normalize leaves every boolean here as loaded.
         */
        public boolean consumableEffectsEnabled = false;
        public boolean alcoholEffectsEnabled = false;
        public int maximumConsumableEffectSeconds = 10 * 60;

        /**
         * Clamps the rescue radius to 2..128, the delay to 1..3600 seconds and the session timeout
         * to 30..3600 seconds. It also clamps the tick interval to 1..1200 and the effect duration
         * to 1..600 seconds.
         */
        public void normalize() {
            defaultRescueRadius = Math.max(2, Math.min(128, defaultRescueRadius));
            defaultRescueDelaySeconds = Math.max(1, Math.min(60 * 60, defaultRescueDelaySeconds));
            rescueTickIntervalTicks = Math.max(1, Math.min(20 * 60, rescueTickIntervalTicks));
            rescueSessionTimeoutSeconds = Math.max(30, Math.min(60 * 60, rescueSessionTimeoutSeconds));
            maximumConsumableEffectSeconds = Math.max(1, Math.min(10 * 60, maximumConsumableEffectSeconds));
        }
    }

// ── Singleton accessor ────────────────────────────────────────────────────

    public static RenrenixConfig get(MinecraftServer server) {
        // computeIfAbsent loads on the first call for a server and returns that same mutable
        // instance afterwards. Field changes made on it are therefore seen by every caller, and
        // they are what saveCurrentSafely writes.
        return CACHE.computeIfAbsent(server, RenrenixConfig::load);
    }

    /** Reloads from disk and replaces the cached instance. */
    public static RenrenixConfig reload(MinecraftServer server) {
        // The file's entry in SafeJsonStorage is invalidated before loading. put then replaces the
        // cached instance unconditionally, so callers still holding the previous object keep
        // reading its old values.
        SafeJsonStorage.invalidate(getFile(server));
        RenrenixConfig config = load(server);
        CACHE.put(server, config);
        return config;
    }

    public static void saveCurrent(MinecraftServer server) {
        // Discards the boolean result; callers that must react to a failed write use
        // saveCurrentSafely instead.
        saveCurrentSafely(server);
    }

    /** Persists the cached configuration; returns false when saving fails. */
    public static boolean saveCurrentSafely(MinecraftServer server) {
        // get may load the file first when nothing is cached yet, in which case this writes back
        // whatever load produced.
        return save(server, get(server));
    }

    // ── I/O ───────────────────────────────────────────────────────────────────

    private static RenrenixConfig load(MinecraftServer server) {
        // RenrenixConfig::new serves as the default factory, and normalize is handed over as a
        // callback.
        return SafeJsonStorage.load(
                getFile(server),
                GSON,
                RenrenixConfig.class,
                RenrenixConfig::new,
                RenrenixConfig::normalize,
                "config.json"
        );
    }

    private static void normalize(RenrenixConfig config) {
        // Keep effect intervals usable even when edited manually.
        config.mobZoneSpawnIntervalTicks = Math.max(0, Math.min(72_000, config.mobZoneSpawnIntervalTicks));
        // A spawn interval of 0 passes the clamp above.
        config.mobZoneMaxPerZone = Math.max(1, Math.min(500, config.mobZoneMaxPerZone));

        // The natural system is observer-driven. These bounds prevent impossible or expensive
        // configurations from a manual JSON edit.
        config.mobZonePlayerRange = Math.max(16, Math.min(512, config.mobZonePlayerRange));
        config.mobZoneMinSpawnDistance = Math.max(0, Math.min(256, config.mobZoneMinSpawnDistance));
        // The minimum is clamped first, so this floor is the final minimum.
        config.mobZoneMaxSpawnDistance = Math.max(config.mobZoneMinSpawnDistance,
                Math.min(512, config.mobZoneMaxSpawnDistance));
        config.mobZoneSpawnSearchAttempts = Math.max(8, Math.min(96, config.mobZoneSpawnSearchAttempts));
        config.mobZoneDistantDespawnDistance = Math.max(32, Math.min(2048, config.mobZoneDistantDespawnDistance));
        config.mobZoneDistantDespawnPlayerRange = Math.max(16, Math.min(256, config.mobZoneDistantDespawnPlayerRange));
        config.mobZoneDistantDespawnMinAgeSeconds = Math.max(30, Math.min(86_400, config.mobZoneDistantDespawnMinAgeSeconds));
        // Null sections are replaced before any normalize call below dereferences them. The four
        // imported combat sections are checked just before their own calls instead.
        if (config.port == null) config.port = new PortalCoords();
        if (config.preCharacterSpawn == null) config.preCharacterSpawn = new PreCharacterSpawnCoords();
        if (config.firstConnection == null) config.firstConnection = new FirstConnectionCoords();
        if (config.introduction == null) config.introduction = new IntroductionCoords();
        if (config.guildProgression == null) config.guildProgression = new GuildProgressionSettings();
        if (config.salaryProgression == null) config.salaryProgression = new SalaryProgressionSettings();
        if (config.guildRescueNpc == null) config.guildRescueNpc = new GuildRescueNpcSettings();
        if (config.jobMastery == null) config.jobMastery = new JobMasterySettings();
        if (config.cuirassePassives == null) config.cuirassePassives = new CuirassePassiveSettings();
        if (config.archerCombat == null) config.archerCombat = new ArcherCombatSettings();
        if (config.shamanSpirits == null) config.shamanSpirits = new ShamanSpiritSettings();
        if (config.taverns == null) config.taverns = new TavernSettings();
        if (config.weaponBalance == null) config.weaponBalance = new WeaponBalanceSettings();
        // These nested normalize methods are private, but they are callable here because a nested
        // class's private members are accessible within the enclosing class.
        config.introduction.normalize();
        config.guildProgression.normalize();
        config.salaryProgression.normalize();
        config.guildRescueNpc.normalize();
        config.jobMastery.normalize();
        config.cuirassePassives.normalize();
        if (config.archerWeapons == null) config.archerWeapons = new ArcherWeaponSettings();
        config.archerWeapons.normalize();
        if (config.martialCombat == null) config.martialCombat = new MartialCombatSettings();
        config.martialCombat.normalize();
        if (config.alchemyCombat == null) config.alchemyCombat = new AlchemyCombatSettings();
        config.alchemyCombat.normalize();
        if (config.paladinCombat == null) config.paladinCombat = new PaladinCombatSettings();
        config.paladinCombat.normalize();
        config.archerCombat.normalize();
        config.shamanSpirits.normalize();
        config.taverns.normalize();
        config.weaponBalance.normalize();
        // Both values get only lower bounds: 1200 ticks is one minute at 20 ticks per second, and
        // calendar checks run at most once per 20 ticks.
        config.salaryIntervalTicks = Math.max(1_200, config.salaryIntervalTicks);
        config.calendarEventCheckIntervalTicks = Math.max(20, config.calendarEventCheckIntervalTicks);
    }

    private static boolean save(MinecraftServer server, RenrenixConfig config) {
        Path file = getFile(server);
        // On a failed write, the file's entry in SafeJsonStorage is invalidated and false is
        // returned. The cached RenrenixConfig is left unchanged, so a later save attempts the same
        // values again.
        if (SafeJsonStorage.save(file, GSON, config, "config.json")) return true;
        SafeJsonStorage.invalidate(file);
        return false;
    }

    private static Path getFile(MinecraftServer server) {
        // Resolves to renrenix-rp/config.json under the directory returned for
        // class_5218.field_24188.
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("config.json");
    }

    /** Movement multipliers per weapon weight class; every value must remain finite and bounded. */
    public static class WeaponBalanceSettings {
        public double veryLightMovementMultiplier = 1.0;
        public double lightMovementMultiplier = 0.98;
        public double normalMovementMultiplier = 0.95;
        public double heavyMovementMultiplier = 0.86;
        public double veryHeavyMovementMultiplier = 0.74;

        /**
         * A null weight class and CUSTOM both use the normal multiplier.
         */
        public double movementMultiplier(CustomWeaponProfile.WeightClass weightClass) {
            if (weightClass == null) return normalMovementMultiplier;
            return switch (weightClass) {
                case VERY_LIGHT -> veryLightMovementMultiplier;
                case LIGHT -> lightMovementMultiplier;
                case NORMAL -> normalMovementMultiplier;
                case HEAVY -> heavyMovementMultiplier;
                case VERY_HEAVY -> veryHeavyMovementMultiplier;
                case CUSTOM -> normalMovementMultiplier;
            };
        }

        /**
         * Any value that fails CustomWeaponProfile.isValidMovementMultiplier is replaced by its
         * default before the ordering pass.
         */
        private void normalize() {
            veryLightMovementMultiplier = multiplier(
                    veryLightMovementMultiplier,
                    1.0
            );
            lightMovementMultiplier = multiplier(
                    lightMovementMultiplier,
                    0.98
            );
            normalMovementMultiplier = multiplier(
                    normalMovementMultiplier,
                    0.95
            );
            heavyMovementMultiplier = multiplier(
                    heavyMovementMultiplier,
                    0.86
            );
            veryHeavyMovementMultiplier = multiplier(
                    veryHeavyMovementMultiplier,
                    0.74
            );
            // Keep multipliers non-increasing from very light to very heavy.
            lightMovementMultiplier = Math.min(veryLightMovementMultiplier, lightMovementMultiplier);
            // For example, a very light value of 0.9 with the other defaults gives light 0.9,
            // normal 0.9, heavy 0.86 and very heavy 0.74. Each cap uses the already adjusted
            // previous value.
            normalMovementMultiplier = Math.min(lightMovementMultiplier, normalMovementMultiplier);
            heavyMovementMultiplier = Math.min(normalMovementMultiplier, heavyMovementMultiplier);
            veryHeavyMovementMultiplier = Math.min(heavyMovementMultiplier, veryHeavyMovementMultiplier);
        }

        /**
         * The validity rule comes from CustomWeaponProfile; a rejected value is replaced by the
         * fallback as given.
         */
        private static double multiplier(double value, double fallback) {
            return CustomWeaponProfile.isValidMovementMultiplier(value) ? value : fallback;
        }
    }

}
