/*
 * Staff permissions as distinct single-bit flags, so any combination fits in one int. KNOWN_MASK
 * ORs every constant's bit, currently 1|2|4|8|16|32 = 63, and marks which bits a snapshot may
 * hold.
 */
package fr.renrenix.rp.staff;

import java.util.EnumSet;

public enum StaffCapability {
  STAFF_HUB(1),
  HELPOP(1 << 1),
  AUDIT_LOG(1 << 2),
  JOB_ADMIN(1 << 3),
  ADMIN_MAP(1 << 4),
  JUSTICE(1 << 5);

  private static final int KNOWN_MASK = EnumSet.allOf(StaffCapability.class).stream()
      .mapToInt(StaffCapability::bit)
      .reduce(0, (left, right) -> left | right);

  private final int bit;

  StaffCapability(int bit) {
    this.bit = bit;
  }

  public int bit() {
    return bit;
  }

  public static int knownMask() {
    return KNOWN_MASK;
  }
}
