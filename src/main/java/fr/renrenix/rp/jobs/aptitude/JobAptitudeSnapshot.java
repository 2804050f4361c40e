/*
 * Immutable set of the nine aptitude values, each clamped to 0..10 on construction and readable by
 * field or by JobAptitude axis.
 */
package fr.renrenix.rp.jobs.aptitude;

import java.util.Objects;

public record JobAptitudeSnapshot(int strength, int resilience, int agility, int craft, int resourceEfficiency, int support,
                                  int vitality, int reserve, int breath) {
    public static final int MIN_VALUE = 0;
    public static final int MAX_VALUE = 10;
    /**
     * Returned wherever no aptitude applies; isNeutral is true for it.
     */
    public static final JobAptitudeSnapshot NEUTRAL = new JobAptitudeSnapshot(0, 0, 0, 0, 0, 0, 0, 0, 0);

    /**
     * Six-value form for callers without the vitality, reserve and breath axes, which default to
     * 0.
     */
    public JobAptitudeSnapshot(int strength, int resilience, int agility, int craft, int resourceEfficiency, int support) {
        this(strength, resilience, agility, craft, resourceEfficiency, support, 0, 0, 0);
    }

    /**
     * Clamps every component, so -4 becomes 0 and 15 becomes 10; no snapshot can hold a value
     * outside MIN_VALUE..MAX_VALUE.
     */
    public JobAptitudeSnapshot {
        strength = clamp(strength); resilience = clamp(resilience); agility = clamp(agility);
        craft = clamp(craft); resourceEfficiency = clamp(resourceEfficiency); support = clamp(support);
        vitality = clamp(vitality); reserve = clamp(reserve); breath = clamp(breath);
    }

    public int value(JobAptitude aptitude) {
        // A null axis throws NullPointerException with the message "aptitude". The switch
        // expression has no default, so a new JobAptitude constant needs a case here before it
        // compiles.
        return switch (Objects.requireNonNull(aptitude, "aptitude")) {
            case STRENGTH -> strength; case RESILIENCE -> resilience; case AGILITY -> agility;
            case CRAFT -> craft; case RESOURCE_EFFICIENCY -> resourceEfficiency; case SUPPORT -> support;
            case VITALITY -> vitality; case RESERVE -> reserve; case BREATH -> breath;
        };
    }

    /**
     * True only when all nine values are 0, which after clamping includes snapshots built from
     * negative inputs.
     */
    public boolean isNeutral() { return strength == 0 && resilience == 0 && agility == 0 && craft == 0
            && resourceEfficiency == 0 && support == 0 && vitality == 0 && reserve == 0 && breath == 0; }

    private static int clamp(int value) { return Math.max(MIN_VALUE, Math.min(MAX_VALUE, value)); }
}
