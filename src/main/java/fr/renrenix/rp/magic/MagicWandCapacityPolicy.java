/*
 * Keeps a wand's mana consistent with its tier capacity. normalize rebuilds the state from stored
 * or legacy values and rescales the charge when the base changed, and withHolderCapacity applies a
 * requested capacity. Both clamp capacity between the physical base and a ceiling derived from
 * JobAptitudeEffects, and mana never exceeds the effective capacity.
 */
package fr.renrenix.rp.magic;

import fr.renrenix.rp.jobs.aptitude.JobAptitudeEffects;

public final class MagicWandCapacityPolicy {
  private MagicWandCapacityPolicy() {
  }

  /** La capacité physique définit la réserve native ; les Jobs n'y ajoutent qu'un bonus borné. */
  public record State(int physicalCapacity, int effectiveCapacity, int mana) {
  }

  public static State normalize(int tierCapacity, int legacyCapacity, Integer storedPhysicalCapacity,
                                Integer storedMana, Integer storedEffectiveCapacity) {
    int base = Math.max(1, tierCapacity);
    int previousBase = storedPhysicalCapacity != null ? storedPhysicalCapacity : legacyCapacity;
    if (previousBase <= 0) previousBase = base;
    int charge = storedMana != null ? Math.max(0, storedMana) : previousBase;
    // Charge is rescaled in proportion, so 50 mana on an old base of 100 becomes 100 on a new base
    // of 200, capped at Integer.MAX_VALUE.
    if (previousBase != base) charge = (int) Math.min(Integer.MAX_VALUE, Math.round(charge * ((double) base / previousBase)));
    // A changed base, or a missing stored value, resets the effective capacity to the bare base.
    int effective = storedEffectiveCapacity == null || previousBase != base ? base : boundedCapacity(base, storedEffectiveCapacity);
    return new State(base, effective, Math.min(effective, charge));
  }

  public static State withHolderCapacity(State state, int requestedCapacity) {
    int base = Math.max(1, state.physicalCapacity());
    int capacity = boundedCapacity(base, requestedCapacity);
    return new State(base, capacity, Math.max(0, Math.min(capacity, state.mana())));
  }

  private static int boundedCapacity(int base, int requested) {
    // The ceiling is resourceCapacity(base, 10) scaled by 1.18 and rounded up, and requests below
    // the base are raised to the base.
    int maximum = (int) Math.min(Integer.MAX_VALUE, Math.ceil(JobAptitudeEffects.resourceCapacity(base, 10) * 1.18D));
    return Math.max(base, Math.min(maximum, requested));
  }
}
