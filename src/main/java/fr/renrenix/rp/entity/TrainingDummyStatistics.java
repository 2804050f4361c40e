/*
 * Accumulates hit counts and damage figures for one dummy and copies them into a Snapshot record
 * for reporting.
 */
package fr.renrenix.rp.entity;

/** Cumulative final-damage statistics for one server-owned practice target. */
public final class TrainingDummyStatistics {
    private long hitCount;
    private double totalDamage;
    private float maximumDamage;
    private float lastDamage;

    public void record(float damage) {
        // Non-finite and negative inputs count as a hit of 0. They raise hitCount and lower the
        // average without changing the total or the maximum.
        float sanitized = Float.isFinite(damage) ? Math.max(0.0f, damage) : 0.0f;
        hitCount++;
        totalDamage += sanitized;
        maximumDamage = Math.max(maximumDamage, sanitized);
        lastDamage = sanitized;
    }

    public Snapshot snapshot() {
        return new Snapshot(hitCount, totalDamage, maximumDamage, lastDamage);
    }

    public record Snapshot(long hitCount, double totalDamage, float maximumDamage, float lastDamage) {
        public double averageDamage() {
            // With no hits, the average is 0.0 instead of NaN. For example, 3 hits totalling 12.0
            // give 4.0.
            return hitCount == 0L ? 0.0 : totalDamage / hitCount;
        }
    }
}
