/*
 * Models one voice line as a sound whose level is recomputed on every update. It stays at the
 * speaker's fixed position and uses the listener position from a supplier. Each update multiplies
 * the authored volume by a distance gain, a smoothed obstruction gain and a time envelope. The
 * sound reports itself done for good when the listener is gone, the distance gain reaches zero or
 * the duration has elapsed. The clock is injectable, and the shorter constructors default it to
 * class_156::method_658.
 */
package fr.renrenix.rp.client.sound;

/** Réplique vocale d’un PNJ, positionnée et atténuée selon la distance et les obstacles. */
final class PrivateNpcVoiceSound extends net.minecraft.class_1102 implements net.minecraft.class_1117 {
    /**
     * Volume after validation; anything outside (0, 1] becomes 0, which ends the sound on its
     * first update.
     */
    private final float authoredVolume;

    private final net.minecraft.class_243 speaker;
    private final java.util.function.Supplier<net.minecraft.class_243> listener;
    private final java.util.function.BooleanSupplier obstructed;
    private final java.util.function.LongSupplier clock;
    private final long duration;
    private final long started;
    /**
     * Smoothed obstruction factor, starting unmuffled at 1.0 and moved toward a target each
     * update.
     */
    private float obstructionGain = 1.0F;
    private boolean done;

    PrivateNpcVoiceSound(net.minecraft.class_2960 sound, float volume, net.minecraft.class_243 speaker,
                         java.util.function.Supplier<net.minecraft.class_243> listener) {
        // Shortest form: no time limit (Long.MAX_VALUE) and never obstructed.
        this(sound, volume, speaker, listener, Long.MAX_VALUE, () -> false, net.minecraft.class_156::method_658);
    }

    PrivateNpcVoiceSound(net.minecraft.class_2960 sound, float volume, net.minecraft.class_243 speaker,
                         java.util.function.Supplier<net.minecraft.class_243> listener, long duration,
                         java.util.function.BooleanSupplier obstructed) {
        this(sound, volume, speaker, listener, duration, obstructed, net.minecraft.class_156::method_658);
    }

    PrivateNpcVoiceSound(net.minecraft.class_2960 sound, float volume, net.minecraft.class_243 speaker,
                         java.util.function.Supplier<net.minecraft.class_243> listener, long duration,
                         java.util.function.BooleanSupplier obstructed, java.util.function.LongSupplier clock) {
        super(sound, net.minecraft.class_3419.field_15246, net.minecraft.class_1113.method_43221());
        this.authoredVolume = Float.isFinite(volume) && volume > 0.0F && volume <= 1.0F ? volume : 0.0F;
        this.speaker = speaker;
        this.listener = listener;
        this.obstructed = obstructed;
        this.clock = clock;
        // A duration of zero or less is raised to 1 ms, so the sound still ends on the first
        // update at or after 1 ms.
        this.duration = Math.max(1L, duration);
        this.started = clock.getAsLong();
        this.field_5441 = 1.0F;
        // The sound position is fixed at the speaker's coordinates; only the level changes
        // afterwards.
        this.field_5439 = speaker.field_1352;
        this.field_5450 = speaker.field_1351;
        this.field_5449 = speaker.field_1350;
        this.field_5446 = false;
        this.field_18936 = false;
        this.field_5440 = net.minecraft.class_1113.class_1114.field_5478;
        // Runs once now so field_5442 holds a real level, or done is set, before the caller
        // decides whether to play it.
        method_16896();
    }

    @Override
    public void method_16896() {
        // Once done, the level stays 0 and nothing is recomputed, even if the listener comes back
        // in range.
        if (done) return;
        net.minecraft.class_243 position = listener.get();
        // Clamped to zero so a clock that steps backwards cannot produce a negative elapsed time.
        long elapsed = Math.max(0L, clock.getAsLong() - started);
        // A null listener position counts as distance gain 0, which ends the sound below.
        float distance = position == null ? 0.0F : NpcVoiceDistancePolicy.gain(position.method_1025(speaker));
        if (distance <= 0.0F || authoredVolume <= 0.0F || elapsed >= duration) {
            field_5442 = 0.0F;
            done = true;
            return;
        }
        float target = obstructed.getAsBoolean() ? 0.35F : 1.0F;
        // Moves 35% of the way toward the target each update. Starting at 1.0 and obstructed: 1 +
        // (0.35 − 1) × 0.35 = 0.7725, then 0.6246, converging on 0.35.
        obstructionGain += (target - obstructionGain) * 0.35F;
        field_5442 = authoredVolume * distance * obstructionGain * NpcVoiceEnvelope.gain(elapsed, duration);
    }

    @Override
    public boolean method_4785() {
        return true;
    }

    @Override
    public boolean method_4793() {
        return done;
    }
}
