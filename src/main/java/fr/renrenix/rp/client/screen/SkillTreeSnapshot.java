/*
 * Decodes a skill tree buffer into an immutable State for the client screen. read consumes, in
 * this order, a header, a counted list of skills, an optional extension and the skill graph, so
 * the order must match the sender's. The extension has layers: a version byte with six aptitude
 * ints, a shaman guide only in version 2, then capacity and progression sections. Each of those
 * last two sections is recognised by a magic int and a version byte before any of it is consumed.
 * Parts that are missing or not recognised fall back to neutral or unavailable defaults, and the
 * records clamp values into fixed ranges.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.network.SkillTreeGraphCodec;
import fr.renrenix.rp.network.SkillTreePacketCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;

public final class SkillTreeSnapshot {
    /**
     * Sizes are magic (4) + version (1) + 3 ints = 17 bytes, and magic (4) + version (1) + 9 ints
     * = 41 bytes.
     */
    private static final int CAPACITY_EXTENSION_MAGIC = 1095783481;
    private static final int CAPACITY_EXTENSION_BYTES = 17;
    private static final int PROGRESSION_EXTENSION_MAGIC = 1095783504;
    private static final int PROGRESSION_EXTENSION_BYTES = 41;

    private SkillTreeSnapshot() {
    }

    public static State read(class_2540 buf) {
        String jobId = buf.method_10800(64);
        String jobName = buf.method_10800(96);
        int mastery = buf.readInt();
        int experience = buf.readInt();
        int experienceMaximum = buf.readInt();
        int points = buf.readInt();
        String resourceName = buf.method_10800(64);
        int resource = buf.readInt();
        int resourceMaximum = buf.readInt();
        // Skill and prerequisite counts go through SkillTreePacketCodec.readCount, with limits 128
        // and 16.
        int count = SkillTreePacketCodec.readCount(buf, 128);
        List<SkillEntry> skills = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            String id = buf.method_10800(96);
            String kind = buf.method_10800(32);
            String branch = buf.method_10800(64);
            String name = buf.method_10800(96);
            String description = buf.method_10800(2048);
            int requiredMastery = buf.readInt();
            int cost = buf.readInt();
            int cooldown = buf.readInt();
            int resourceCost = buf.readInt();
            int prerequisiteCount = SkillTreePacketCodec.readCount(buf, 16);
            List<String> prerequisites = new ArrayList<>();
            for (int prerequisite = 0; prerequisite < prerequisiteCount; prerequisite++) {
                prerequisites.add(buf.method_10800(96));
            }
            boolean unlocked = buf.readBoolean();
            boolean equipped = buf.readBoolean();
            int activeSlot = buf.readInt();
            // Prerequisites are stored as an unmodifiable copy, and the skill list gets the same
            // treatment when State is built.
            skills.add(new SkillEntry(
                    id,
                    kind,
                    branch,
                    name,
                    description,
                    requiredMastery,
                    cost,
                    cooldown,
                    resourceCost,
                    List.copyOf(prerequisites),
                    unlocked,
                    equipped,
                    activeSlot));
        }
        // The extension is read before the graph, so SkillTreeGraphCodec.read starts wherever
        // readExtension left the reader index; any byte over- or under-read there shifts the
        // graph.
        SkillExtension extension = readExtension(buf);
        return new State(
                jobId,
                jobName,
                mastery,
                experience,
                experienceMaximum,
                points,
                resourceName,
                resource,
                resourceMaximum,
                List.copyOf(skills),
                extension.aptitudes(),
                extension.shamanGuide(),
                SkillTreeGraphCodec.read(buf));
    }

    private static SkillExtension readExtension(class_2540 buf) {
        // No bytes left means no extension: neutral aptitudes and no guide.
        if (!buf.isReadable()) {
            return SkillExtension.LEGACY;
        }
        // Declared outside the try so the catch can keep aptitudes that were already decoded when
        // a later read throws.
        AptitudeState aptitudes = AptitudeState.NEUTRAL;
        try {
            int version = buf.readUnsignedByte();
            // An unknown version, or fewer than 24 bytes (six ints), falls back to LEGACY after
            // the version byte has already been consumed.
            if ((version != 1 && version != 2) || buf.readableBytes() < 24) {
                return SkillExtension.LEGACY;
            }
            aptitudes = new AptitudeState(
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt());
            // Version 1 carries no guide, and neither does version 2 with nothing after the
            // aptitudes; both still try the capacity section.
            if (version == 1 || !buf.isReadable()) {
                return new SkillExtension(readCapacityExtension(buf, aptitudes), ShamanGuideState.UNAVAILABLE);
            }
            // A false flag means the guide body is absent and the capacity section follows
            // immediately.
            boolean guideAvailable = buf.readBoolean();
            if (!guideAvailable) {
                return new SkillExtension(readCapacityExtension(buf, aptitudes), ShamanGuideState.UNAVAILABLE);
            }
            ShamanGuideState guide = new ShamanGuideState(
                    true,
                    buf.method_10800(64),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readLong(),
                    buf.readLong(),
                    buf.method_10800(24),
                    buf.readInt(),
                    buf.readInt(),
                    buf.readBoolean());
            return new SkillExtension(readCapacityExtension(buf, aptitudes), guide);
        } catch (RuntimeException ignored) {
            // Any runtime exception after the version check keeps the six aptitudes if they were
            // read (NEUTRAL otherwise) and drops the guide.
            return new SkillExtension(aptitudes, ShamanGuideState.UNAVAILABLE);
        }
    }

    /**
     * Peeks with absolute getInt and getUnsignedByte, so the reader index moves only on a match.
     * On a mismatch the bytes stay in place for the graph read and the six legacy aptitudes are
     * returned unchanged.
     */
    private static AptitudeState readCapacityExtension(class_2540 buf, AptitudeState legacy) {
        int start = buf.readerIndex();
        if (buf.readableBytes() < CAPACITY_EXTENSION_BYTES
                || buf.getInt(start) != CAPACITY_EXTENSION_MAGIC
                || buf.getUnsignedByte(start + 4) != 1) {
            return legacy;
        }
        // Skips the magic and version (5 bytes). The next three ints become vitality, reserve and
        // breath, and the first six levels are carried over.
        buf.skipBytes(5);
        AptitudeState current = new AptitudeState(
                legacy.strength(),
                legacy.resilience(),
                legacy.agility(),
                legacy.craft(),
                legacy.resourceEfficiency(),
                legacy.support(),
                buf.readInt(),
                buf.readInt(),
                buf.readInt());
        // The progression section is looked for only after a valid capacity section.
        return readProgressionExtension(buf, current);
    }

    /**
     * All nine thresholds are checked by peeking before anything is consumed. One value outside
     * 0..20 leaves all 41 bytes unread and returns current without thresholds.
     */
    private static AptitudeState readProgressionExtension(class_2540 buf, AptitudeState current) {
        int start = buf.readerIndex();
        if (buf.readableBytes() < PROGRESSION_EXTENSION_BYTES
                || buf.getInt(start) != PROGRESSION_EXTENSION_MAGIC
                || buf.getUnsignedByte(start + 4) != 1) {
            return current;
        }
        List<Integer> thresholds = new ArrayList<>(9);
        for (int index = 0; index < 9; index++) {
            // Threshold i is at start + 5 + 4i; the last one (i = 8) takes bytes 37 to 40, which
            // closes the 41-byte section.
            int next = buf.getInt(start + 5 + index * 4);
            if (next < 0 || next > 20) {
                return current;
            }
            thresholds.add(next);
        }
        buf.skipBytes(PROGRESSION_EXTENSION_BYTES);
        return new AptitudeState(
                current.strength(),
                current.resilience(),
                current.agility(),
                current.craft(),
                current.resourceEfficiency(),
                current.support(),
                current.vitality(),
                current.reserve(),
                current.breath(),
                thresholds);
    }

    public record State(String jobId, String jobName, int mastery, int experience, int experienceMaximum, int points,
                        String resourceName, int resource, int resourceMaximum, List<SkillEntry> skills,
                        AptitudeState aptitudes, ShamanGuideState shamanGuide,
                        SkillTreeGraphCodec.Graph graph) {
        /**
         * The shorter constructors chain down to this one, and the missing trailing parts become
         * NEUTRAL aptitudes, an unavailable guide and Graph.NONE.
         */
        public State(String jobId, String jobName, int mastery, int experience, int experienceMaximum,
                     int points, String resourceName, int resource, int resourceMaximum,
                     List<SkillEntry> skills, AptitudeState aptitudes,
                     ShamanGuideState shamanGuide) {
            this(
                    jobId,
                    jobName,
                    mastery,
                    experience,
                    experienceMaximum,
                    points,
                    resourceName,
                    resource,
                    resourceMaximum,
                    skills,
                    aptitudes,
                    shamanGuide,
                    SkillTreeGraphCodec.Graph.NONE);
        }

        public State(String jobId, String jobName, int mastery, int experience, int experienceMaximum,
                     int points, String resourceName, int resource, int resourceMaximum,
                     List<SkillEntry> skills, AptitudeState aptitudes) {
            this(
                    jobId,
                    jobName,
                    mastery,
                    experience,
                    experienceMaximum,
                    points,
                    resourceName,
                    resource,
                    resourceMaximum,
                    skills,
                    aptitudes,
                    ShamanGuideState.UNAVAILABLE);
        }

        public State(String jobId, String jobName, int mastery, int experience, int experienceMaximum,
                     int points, String resourceName, int resource, int resourceMaximum,
                     List<SkillEntry> skills) {
            this(
                    jobId,
                    jobName,
                    mastery,
                    experience,
                    experienceMaximum,
                    points,
                    resourceName,
                    resource,
                    resourceMaximum,
                    skills,
                    AptitudeState.NEUTRAL,
                    ShamanGuideState.UNAVAILABLE);
        }
    }

    /**
     * Lets readExtension return aptitudes and guide together; LEGACY is used when no usable
     * extension exists.
     */
    private record SkillExtension(AptitudeState aptitudes, ShamanGuideState shamanGuide) {
        private static final SkillExtension LEGACY =
                new SkillExtension(AptitudeState.NEUTRAL, ShamanGuideState.UNAVAILABLE);
    }

    /**
     * Nine aptitude levels, each clamped to 0..10, plus nextMasteries, which holds either exactly
     * nine thresholds in 0..20 or nothing.
     */
    public record AptitudeState(int strength, int resilience, int agility, int craft, int resourceEfficiency,
                                int support, int vitality, int reserve, int breath,
                                List<Integer> nextMasteries) {
        public static final AptitudeState NEUTRAL = new AptitudeState(0, 0, 0, 0, 0, 0);

        public AptitudeState(
                int strength,
                int resilience,
                int agility,
                int craft,
                int resourceEfficiency,
                int support,
                int vitality,
                int reserve,
                int breath) {
            this(
                    strength,
                    resilience,
                    agility,
                    craft,
                    resourceEfficiency,
                    support,
                    vitality,
                    reserve,
                    breath,
                    List.of());
        }

        public AptitudeState(
                int strength,
                int resilience,
                int agility,
                int craft,
                int resourceEfficiency,
                int support) {
            // The six-level form sets vitality, reserve and breath to 0 and leaves no thresholds.
            this(strength, resilience, agility, craft, resourceEfficiency, support, 0, 0, 0);
        }

        /**
         * Clamping means a level of 14 becomes 10 and -3 becomes 0. A threshold list of the wrong
         * size, or one with a null or out-of-range entry, is emptied entirely rather than partly
         * kept.
         */
        public AptitudeState {
            strength = clamp(strength);
            resilience = clamp(resilience);
            agility = clamp(agility);
            craft = clamp(craft);
            resourceEfficiency = clamp(resourceEfficiency);
            support = clamp(support);
            vitality = clamp(vitality);
            reserve = clamp(reserve);
            breath = clamp(breath);
            nextMasteries = nextMasteries == null
                    || nextMasteries.size() != 9
                    || nextMasteries.stream().anyMatch(value -> value == null || value < 0 || value > 20)
                            ? List.of()
                            : List.copyOf(nextMasteries);
        }

        /**
         * Gives -1 when there are no thresholds or the index is outside 0..8;
         * aptitudeProgressionKey treats a negative value as unknown progression.
         */
        public int nextMastery(int index) {
            return nextMasteries.size() == 9
                    && index >= 0
                    && index < 9
                            ? nextMasteries.get(index)
                            : -1;
        }

        private static int clamp(int value) {
            return Math.max(0, Math.min(10, value));
        }
    }

    public record ShamanGuideState(boolean available, String selectedFocus, int activeCount, int activeLimit,
                                   int summonCost, int secondSpiritMastery, int thirdSpiritMastery,
                                   int switchCooldownSeconds, int deathCooldownSeconds,
                                   long switchRemainingSeconds, long deathRemainingSeconds,
                                   String form, int developedFormMastery, int greatFormMastery,
                                   boolean focusRequired) {
        public static final ShamanGuideState UNAVAILABLE = new ShamanGuideState(
                false,
                "Indisponible",
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0L,
                0L,
                "mineur",
                0,
                0,
                true);

        /**
         * A null or blank focus becomes "Aucun focus équipé" and a null form becomes "mineur".
         * Counts are kept to 0..3, masteries to 0..20, and cooldowns and remaining seconds to
         * 0..86,400 (one day).
         */
        public ShamanGuideState {
            selectedFocus = selectedFocus == null || selectedFocus.isBlank()
                    ? "Aucun focus équipé"
                    : selectedFocus;
            activeCount = bounded(activeCount, 0, 3);
            activeLimit = bounded(activeLimit, 0, 3);
            summonCost = bounded(summonCost, 0, 1_000_000);
            secondSpiritMastery = bounded(secondSpiritMastery, 0, 20);
            thirdSpiritMastery = bounded(thirdSpiritMastery, 0, 20);
            switchCooldownSeconds = bounded(switchCooldownSeconds, 0, 86_400);
            deathCooldownSeconds = bounded(deathCooldownSeconds, 0, 86_400);
            switchRemainingSeconds = Math.max(0L, Math.min(86_400L, switchRemainingSeconds));
            deathRemainingSeconds = Math.max(0L, Math.min(86_400L, deathRemainingSeconds));
            form = form == null ? "mineur" : form;
            developedFormMastery = bounded(developedFormMastery, 0, 20);
            greatFormMastery = bounded(greatFormMastery, 0, 20);
        }

        private static int bounded(int value, int minimum, int maximum) {
            return Math.max(minimum, Math.min(maximum, value));
        }
    }

    /**
     * One skill exactly as read from the buffer, with prerequisites held as an unmodifiable copy.
     */
    public record SkillEntry(String id, String kind, String branch, String name, String description,
                             int requiredMastery, int cost, int cooldownSeconds, int resourceCost,
                             List<String> prerequisites, boolean unlocked,
                             boolean equipped, int activeSlot) {
    }
}
