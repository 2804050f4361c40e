/*
 * Plays a fixed bell melody at one block position whenever a daylight-style power reading goes
 * from zero to positive or from positive to zero, that is at dawn and dusk, with a minimum gap
 * between rings. tick is meant to run every server tick: it keeps per-server runtime State in a
 * weak map, samples the power every 20 ticks, starts a Melody on a change and plays every note
 * whose offset has elapsed. The enabled flag is saved to a JSON file and read again on each tick.
 * setEnabled saves it and resets the running state, and clearRuntime drops all state.
 */
package fr.renrenix.rp.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class CathedralBellManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Every note is played at this one block position.
     */
    public static final class_2338 CATHEDRAL_BELLS = new class_2338(175, 110, 0);
    /**
     * Dawn and dusk are noticed up to 20 ticks after the power actually changes.
     */
    private static final int DETECTOR_CHECK_INTERVAL_TICKS = 20;
    /**
     * Minimum number of logical ticks between melody starts; this exceeds the melody's 624-tick
     * length.
     */
    private static final long MIN_TRIGGER_INTERVAL_TICKS = 1_200L;

    // Tick offset of each note from the start of the melody.
    private static final int[] NOTE_OFFSETS = {
            0, 12, 24, 40, 58,
            70, 82, 98, 116,
            128, 140, 156, 174,
            186, 198, 214,
            250, 284, 318, 352,
            386, 420, 454, 488,
            522, 556, 590, 624
    };

    // Pitch of each note, matching NOTE_OFFSETS by index.
    private static final float[] NOTE_PITCHES = {
            0.75F, 0.94F, 0.84F, 0.60F, 0.75F,
            0.84F, 0.94F, 0.75F, 0.94F,
            0.75F, 0.84F, 0.60F, 0.60F,
            0.84F, 0.94F, 0.75F,
            0.55F, 0.55F, 0.55F, 0.55F,
            0.55F, 0.55F, 0.55F, 0.55F,
            0.55F, 0.55F, 0.55F, 0.55F
    };
    /**
     * Per-server runtime state; weak keys let a discarded server's state be collected.
     */
    private static final Map<MinecraftServer, State> STATES = new WeakHashMap<>();

    private CathedralBellManager() {
    }

    public static void tick(MinecraftServer server) {
        class_3218 world = server.method_30002();
        // New state is seeded with the current power, so the first sample cannot report a change.
        State state = STATES.computeIfAbsent(server, ignored -> new State(detectorPower(world)));
        // Counts calls to tick rather than world time, so changing the time with commands does not
        // affect the cooldown or note timing.
        state.logicalTick++;

        if (!isEnabled(server)) {
            // While disabled, the tracked power still follows the world, so enabling again does
            // not treat an old change as a new one.
            state.melodies.clear();
            state.detectorPower = detectorPower(world);
            return;
        }

        state.detectorTicker++;
        if (state.detectorTicker >= DETECTOR_CHECK_INTERVAL_TICKS) {
            state.detectorTicker = 0;
            int currentPower = detectorPower(world);
            boolean sunriseDetected = state.detectorPower == 0 && currentPower > 0;
            boolean nightDetected = state.detectorPower > 0 && currentPower == 0;
            // Checking the sentinel first avoids the overflow that logicalTick − Long.MIN_VALUE
            // would cause.
            boolean cooldownReady = state.lastRingTick == Long.MIN_VALUE
                    || state.logicalTick - state.lastRingTick >= MIN_TRIGGER_INTERVAL_TICKS;

            if ((sunriseDetected || nightDetected) && cooldownReady) {
                // Clearing first means at most one melody plays at a time.
                state.melodies.clear();
                state.melodies.add(new Melody(state.logicalTick));
                state.lastRingTick = state.logicalTick;
            }
            state.detectorPower = currentPower;
        }

        // Iterating from the end lets finished melodies be removed without skipping the next
        // entry.
        for (int melodyIndex = state.melodies.size() - 1; melodyIndex >= 0; melodyIndex--) {
            Melody melody = state.melodies.get(melodyIndex);
            long elapsed = state.logicalTick - melody.startedAt;
            // Plays every note that is due, catching up if several are pending. With startedAt
            // 100, notes 0, 1 and 2 have all played once logicalTick reaches 124. NOTE_PITCHES is
            // read at the same index, so both arrays must keep equal length.
            while (melody.nextNote < NOTE_OFFSETS.length && NOTE_OFFSETS[melody.nextNote] <= elapsed) {
                float pitch = NOTE_PITCHES[melody.nextNote];
                playNote(world, pitch);
                melody.nextNote++;
            }
            if (melody.nextNote >= NOTE_OFFSETS.length) {
                state.melodies.remove(melodyIndex);
            }
        }
    }

    public static void clearRuntime() {
        STATES.clear();
    }

    /**
     * Reads the file on every call, and tick calls it once per tick.
     */
    public static boolean isEnabled(MinecraftServer server) {
        return load(server).enabled;
    }

    public static void setEnabled(MinecraftServer server, boolean enabled) {
        BellSettings settings = load(server);
        settings.enabled = enabled;
        SafeJsonStorage.save(getFile(server), GSON, settings, "cathedral-bells.json");
        State state = STATES.get(server);
        if (state != null) {
            state.melodies.clear();
            state.detectorPower = detectorPower(server.method_30002());
        }
    }

    // Same output as a daylight detector: 0 at night, above 0 during the day.
    private static int detectorPower(class_3218 world) {
        // Example: with 15 − method_8594 = 15 and an adjusted angle of 0, the cosine is 1 and the
        // power stays 15.
        int power = 15 - world.method_8594();
        if (power > 0) {
            float skyAngle = world.method_8442(1.0F);
            // Moves the angle 20% of the way toward 0 or 2π, whichever half of the turn it lies
            // in.
            float targetAngle = skyAngle < (float) Math.PI ? 0.0F : ((float) Math.PI * 2.0F);
            skyAngle += (targetAngle - skyAngle) * 0.2F;
            power = Math.round(power * class_3532.method_15362(skyAngle));
        }
        return class_3532.method_15340(power, 0, 15);
    }

    private static void playNote(class_3218 world, float pitch) {
        // Plays the sound from the fixed position with volume 12 and the given pitch.
        world.method_8396(null, CATHEDRAL_BELLS, class_3417.field_17265, class_3419.field_15245, 12.0F, pitch);
    }

    private static BellSettings load(MinecraftServer server) {
        return SafeJsonStorage.load(getFile(server), GSON, BellSettings.class, BellSettings::new,
                BellSettings::normalize, "cathedral-bells.json");
    }

    private static Path getFile(MinecraftServer server) {
        return server.method_27050(class_5218.field_24188).resolve("renrenix-rp").resolve("cathedral-bells.json");
    }

    private static final class BellSettings {
        private boolean enabled = true;

        /**
         * Does nothing; it fills the normalize hook that SafeJsonStorage.load requires.
         */
        private void normalize() {
        }
    }

    private static final class State {
        private long logicalTick;
        /**
         * Long.MIN_VALUE means no melody has been started yet.
         */
        private long lastRingTick = Long.MIN_VALUE;
        /**
         * Counts ticks since the last power sample and resets at DETECTOR_CHECK_INTERVAL_TICKS.
         */
        private int detectorTicker;
        private int detectorPower;
        private final List<Melody> melodies = new ArrayList<>();

        private State(int detectorPower) {
            this.detectorPower = detectorPower;
        }
    }

    private static final class Melody {
        private final long startedAt;
        /**
         * Index of the next note in NOTE_OFFSETS to play.
         */
        private int nextNote;

        private Melody(long startedAt) {
            this.startedAt = startedAt;
        }
    }
}
