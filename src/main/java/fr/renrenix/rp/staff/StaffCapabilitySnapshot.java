/*
 * Immutable set of staff capabilities stored as a bitmask. The compact constructor rejects any bit
 * outside StaffCapability.knownMask, so every snapshot holds only known capabilities.
 */
package fr.renrenix.rp.staff;

import java.util.Objects;

public record StaffCapabilitySnapshot(int mask) {
  public static final StaffCapabilitySnapshot NONE = new StaffCapabilitySnapshot(0);

  public StaffCapabilitySnapshot {
    // For example, mask 64 sets a bit that no capability owns and throws, while 0 always passes.
    if ((mask & ~StaffCapability.knownMask()) != 0) {
      throw new IllegalArgumentException("Unknown staff capability bit(s): " + mask);
    }
  }

  public static StaffCapabilitySnapshot fromMask(int mask) {
    // Zero returns the shared NONE instance. Records compare by mask, so equality does not depend
    // on which instance is used.
    return mask == 0 ? NONE : new StaffCapabilitySnapshot(mask);
  }

  public static StaffCapabilitySnapshot of(StaffCapability... capabilities) {
    Objects.requireNonNull(capabilities, "capabilities");
    int mask = 0;
    // Duplicates do no harm because OR is idempotent. An empty array yields NONE, and a null
    // element throws NullPointerException.
    for (StaffCapability capability : capabilities) {
      mask |= Objects.requireNonNull(capability, "capability").bit();
    }
    return fromMask(mask);
  }

  public boolean allows(StaffCapability capability) {
    Objects.requireNonNull(capability, "capability");
    return (mask & capability.bit()) != 0;
  }
}
