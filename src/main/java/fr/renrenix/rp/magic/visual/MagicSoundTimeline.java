/*
 * Keeps a bounded priority queue of timed sound cues for spell casts, ordered by due tick, then by
 * phase (cast, release, impact), then by insertion. add schedules each phase of a cast once and
 * remembers that phase in a map with an expiry tick. advance later hands due cues to a consumer,
 * drops those of inactive owners or more than two ticks late, and lets at most 32 cues out per
 * world tick however often it is called. cancel removes a cast's pending cues before they play.
 */
package fr.renrenix.rp.magic.visual;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.class_243;

/** File ordonnée et bornée des sons d'un sort. */
final class MagicSoundTimeline {

    /** Plafonds de la file. */
    static final int MAX_PENDING = 256;
    /**
     * The cap is counted per world tick across all advance calls for that tick.
     */
    static final int MAX_PER_TICK = 32;
    static final int MAX_PHASES = 1024;

    /** Une cue planifiée pour un tick donné. */
    record Due(long tick, long order, UUID owner, UUID castId,
               class_243 position, MagicSpellPresentations.SoundCue cue) {
    }

    /** Clé d'une phase déjà jouée pour un lancer. */
    private record Phase(UUID owner, UUID castId, String name) {
    }

    /**
     * Equal ticks are ordered by phase rank, so a cast cue plays before a release cue of the same
     * tick, and then by insertion sequence.
     */
    private final PriorityQueue<Due> pending = new PriorityQueue<>(
            Comparator.comparingLong(Due::tick)
                    .thenComparingInt(due -> phaseOrder(due.cue().phase()))
                    .thenComparingLong(Due::order));
    private final Map<Phase, Long> phases = new LinkedHashMap<>();
    private long sequence;
    /**
     * Starts at Long.MIN_VALUE so the first advance call always resets the per-tick count.
     */
    private long budgetTick = Long.MIN_VALUE;
    private int emitted;

    boolean add(long now, UUID owner, UUID castId, class_243 position,
                String phase, List<MagicSpellPresentations.SoundCue> cues) {
        return add(now, owner, castId, position, phase, cues, 0);
    }

    /**
     * Planifie les cues d'une phase, une seule fois par lancer.
     * La phase reste enregistrée 620 ticks : ainsi elle n'est pas rejouée
     * pendant ce délai.
     */
    boolean add(long now, UUID owner, UUID castId, class_243 position,
                String phase, List<MagicSpellPresentations.SoundCue> cues,
                int preparationTicks) {
        // An unknown phase name, or a missing owner or cast id, schedules nothing and returns
        // false.
        if (owner == null || castId == null || phaseOrder(phase) < 0) {
            return false;
        }
        // Expired phases are purged before the duplicate check, so after its window a phase of the
        // same cast can be scheduled again.
        phases.entrySet().removeIf(entry -> entry.getValue() < now);
        Phase key = new Phase(owner, castId, phase);
        if (phases.containsKey(key) || phases.size() >= MAX_PHASES) {
            return false;
        }
        // The phase is recorded even if the cues below are dropped because the queue is full, and
        // true is still returned.
        phases.put(key, now + 600L + 20L);
        for (var cue : cues) {
            if (cue.phase().equals(phase) && pending.size() < MAX_PENDING) {
                int delay = cue.delayTicks();
                if ("cast".equals(phase) && preparationTicks > 0) {
                    delay = preparationDelay(delay, preparationTicks);
                    // Le volume croît jusqu'au relâchement.
                    float buildup = 0.68F + 0.32F * delay
                            / Math.max(1, preparationTicks - 1);
                    // The stored cue keeps its authored delay; only the due tick uses the
                    // stretched delay, and the volume factor grows from 0.68 at delay 0 to 1.0 at
                    // the last preparation tick.
                    cue = new MagicSpellPresentations.SoundCue(phase, cue.delayTicks(),
                            cue.soundId(), Math.max(0.01F, cue.volume() * buildup),
                            cue.pitch());
                }
                // Le numéro de séquence conserve l'ordre d'ajout à l'intérieur d'un tick.
                pending.add(new Due(now + delay, sequence++, owner, castId, position, cue));
            }
        }
        return true;
    }

    /** Durée de charge visée par les sons de préparation, sans dépasser la phase. */
    static int preparationDelay(int authoredDelay, int preparationTicks) {
        // Example: an authored delay of 6 with 40 preparation ticks gives round(40 × 0.5) = 20; an
        // authored delay of 12 with 10 ticks gives 12, clipped to 9, one tick before the end.
        int duration = Math.max(1, Math.min(600, preparationTicks));
        if (authoredDelay <= 0) {
            return 0;
        }
        int stretched = (int) Math.round(duration
                * (0.20 + 0.60 * Math.min(12, authoredDelay) / 12.0));
        return Math.min(duration - 1, Math.max(authoredDelay, stretched));
    }

    private static int phaseOrder(String phase) {
        return switch (phase == null ? "" : phase) {
            case "cast" -> 0;
            case "release" -> 1;
            case "impact" -> 2;
            default -> -1;
        };
    }

    void advance(long now, Predicate<UUID> activeOwner, Consumer<Due> output) {
        if (budgetTick != now) {
            budgetTick = now;
            emitted = 0;
        }
        // Cues and phase records of owners that are no longer active are removed before anything
        // is played.
        pending.removeIf(due -> !activeOwner.test(due.owner()));
        phases.entrySet().removeIf(entry -> entry.getValue() < now
                || !activeOwner.test(entry.getKey().owner()));
        while (!pending.isEmpty() && pending.peek().tick() <= now) {
            Due due = pending.peek();
            // A cue more than two ticks overdue is thrown away instead of played late; cues held
            // back by the per-tick cap stay queued and may expire this way.
            if (now - due.tick() > 2 || !activeOwner.test(due.owner())) {
                pending.remove();
                continue;
            }
            if (emitted >= MAX_PER_TICK) {
                break;
            }
            pending.remove();
            emitted++;
            output.accept(due);
        }
    }

    void cancel(UUID owner, UUID castId, boolean preparationOnly) {
        // The owner must be non-null and a null cast id matches every cast of that owner;
        // preparationOnly removes only cast cues, while otherwise cast and release cues go and
        // impact cues stay.
        pending.removeIf(due -> owner.equals(due.owner())
                && (castId == null || castId.equals(due.castId()))
                && (preparationOnly
                ? "cast".equals(due.cue().phase())
                : !"impact".equals(due.cue().phase())));
    }

    int pendingCount() {
        return pending.size();
    }
}
