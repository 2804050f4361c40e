/*
 * Loads a JSON catalogue of per-spell presentation data (visual primitive, hand-pose gesture,
 * sound cues) once at class initialisation and serves it read-only by spell id. The nested records
 * check their own ranges in compact constructors, and validate() then requires the catalogue's
 * keys to match the spell ids from MagicSpells.definitions() exactly. A missing or invalid
 * resource makes load() throw, so the class fails to initialise instead of serving a partial
 * catalogue.
 */
package fr.renrenix.rp.magic.visual;

import com.google.gson.Gson;

import fr.renrenix.rp.magic.MagicSpells;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MagicSpellPresentations {
    /**
     * Visual rejects any core, motif or motion that is not in these sets.
     */
    public static final Set<String> CORES = Set.of("spark", "dart", "orb", "blade", "spear", "drop", "shard", "rock", "coil", "knot", "halo", "rift");
    public static final Set<String> MOTIFS = Set.of("none", "rings", "rays", "fragments", "chain", "cage", "arcs", "runes", "crown", "helix");
    public static final Set<String> MOTIONS = Set.of("steady", "spin", "pulse", "counterspin", "rise", "fall", "zigzag", "inhale", "exhale", "orbit");
    /**
     * Shared by Presentation's per-phase limit and SoundCue's phase check, so a cue's phase is
     * always one of these three.
     */
    private static final Set<String> PHASES = Set.of("cast", "release", "impact");
    private static final Gson GSON = new Gson();
    /**
     * Built once when the class initialises; a failure in load() surfaces as an initialisation
     * error of this class.
     */
    private static final Map<String, Presentation> PRESENTATIONS = load();

    private MagicSpellPresentations() {
    }

    /**
     * Looks the id up in its canonical form, so any id that MagicSpells.canonicalId maps to a
     * catalogue key finds that entry; returns null for a null id or an unknown one.
     */
    public static Presentation get(String spellId) {
        return spellId == null ? null : PRESENTATIONS.get(MagicSpells.canonicalId(spellId));
    }

    public static Map<String, Presentation> all() {
        return PRESENTATIONS;
    }

    public record Presentation(
            String design,
            Visual visual,
            Gesture gesture,
            List<SoundCue> sounds
    ) {
        public Presentation {
            require(design != null && !design.isBlank(), "Missing presentation design");
            require(visual != null && gesture != null, "Missing visual or gesture");
            // With three phases capped at three cues each, nine is also the most the per-phase
            // rule allows.
            require(sounds != null && !sounds.isEmpty() && sounds.size() <= 9, "Expected 1..9 sound cues");
            // List.copyOf throws on null elements, so the cue.phase() calls in the loop below
            // cannot meet a null cue.
            sounds = List.copyOf(sounds);
            for (String phase : PHASES) {
                require(sounds.stream().filter(cue -> cue.phase().equals(phase)).count() <= 3, "At most three sound cues per phase");
            }
        }
    }

    public record Visual(
            String core,
            String motif,
            String motion,
            int count,
            double aspect,
            double spread,
            double turn
    ) {
        public Visual {
            require(CORES.contains(core) && MOTIFS.contains(motif) && MOTIONS.contains(motion), "Unknown visual primitive");
            require(count >= 1 && count <= 8, "Visual count outside 1..8");
            bounded(aspect, 0.3D, 3.0D, "aspect");
            bounded(spread, 0.2D, 2.0D, "spread");
            bounded(turn, -2.0D, 2.0D, "turn");
        }
    }

    public record Gesture(String design, List<PoseKeyframe> frames, boolean twoHands) {
        public Gesture {
            require(design != null && !design.isBlank(), "Missing gesture design");
            require(frames != null && frames.size() >= 3 && frames.size() <= 5, "Expected 3..5 pose keyframes");
            frames = List.copyOf(frames);
            // The first frame must sit exactly at 0.0 and the last at 1.0, for example 0.0, 0.4,
            // 1.0.
            require(frames.get(0).at() == 0.0D && frames.get(frames.size() - 1).at() == 1.0D, "Gesture must include preparation and release endpoints");
            // Starts below the smallest allowed time so that the first frame, at 0.0, passes the
            // strict check.
            double previous = -1.0D;
            for (PoseKeyframe frame : frames) {
                require(frame.at() > previous, "Pose keyframes must be strictly chronological");
                previous = frame.at();
            }
        }
    }

    public record PoseKeyframe(
            double at,
            float pitch,
            float yaw,
            float roll,
            float otherPitch,
            float otherYaw,
            float otherRoll
    ) {
        public PoseKeyframe {
            // Angles are checked against ±2.8 after widening from float to double.
            bounded(at, 0.0D, 1.0D, "keyframe time");
            for (float angle : new float[] {pitch, yaw, roll, otherPitch, otherYaw, otherRoll}) {
                bounded(angle, -2.8D, 2.8D, "pose angle");
            }
        }
    }

    public record SoundCue(String phase, int delayTicks, String soundId, float volume, float pitch) {
        public SoundCue {
            require(PHASES.contains(phase), "Unknown sound phase");
            require(delayTicks >= 0 && delayTicks <= 12, "Sound delay outside 0..12");
            // The id needs the "minecraft:" prefix followed only by lowercase letters, digits,
            // '_', '.' or '/', so "minecraft:block.note_block.bell" passes and uppercase letters
            // fail.
            require(soundId != null && soundId.matches("minecraft:[a-z0-9_./]+"), "Invalid vanilla sound id");
            bounded(volume, 0.01D, 1.0D, "volume");
            bounded(pitch, 0.5D, 2.0D, "pitch");
        }
    }

    private record Catalogue(int schemaVersion, Map<String, Presentation> presentations) {
    }

    private static Map<String, Presentation> load() {
        try (InputStream stream = MagicSpellPresentations.class.getResourceAsStream("/data/renrenix_rp/magic/presentation.json")) {
            if (stream == null) {
                throw new IllegalStateException("Missing magic presentation catalogue");
            }
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                // Any parse or validation exception, like the missing-stream case above, is
                // rewrapped by the catch below as an IllegalStateException.
                return validate(GSON.fromJson(reader, Catalogue.class));
            }
        } catch (Exception failure) {
            throw new IllegalStateException("Invalid magic presentation catalogue", failure);
        }
    }

    /**
     * Runs the same validation on a JSON string without touching PRESENTATIONS.
     */
    static Map<String, Presentation> parse(String json) {
        return validate(GSON.fromJson(json, Catalogue.class));
    }

    private static Map<String, Presentation> validate(Catalogue catalogue) {
        require(catalogue != null && catalogue.schemaVersion() == 1, "Unsupported presentation schema");
        require(catalogue.presentations() != null, "Missing presentations");
        Set<String> expected = new HashSet<>();
        MagicSpells.definitions().forEach(spell -> expected.add(spell.id()));
        // The key set must equal the definition ids: an extra key or a missing spell both fail.
        require(catalogue.presentations().keySet().equals(expected), "Presentations must cover exactly the active canonical catalogue");
        // Copied into a LinkedHashMap so the result keeps the parsed map's iteration order, and
        // wrapped so callers cannot modify it.
        Map<String, Presentation> result = new LinkedHashMap<>();
        catalogue.presentations().forEach((id, value) -> {
            require(value != null, "Missing presentation for " + id);
            result.put(id, value);
        });
        return Collections.unmodifiableMap(result);
    }

    private static void bounded(double value, double min, double max, String name) {
        // NaN and infinite values are rejected along with values outside [min, max].
        require(Double.isFinite(value) && value >= min && value <= max, "Invalid " + name);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
