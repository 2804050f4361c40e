/*
 * Computes a player's StaffCapabilitySnapshot fresh on every call from three RenrenixPermissions
 * checks, ORing in the bits each check grants. allows is a shortcut that builds a snapshot and
 * tests one capability.
 */
package fr.renrenix.rp.staff;

import fr.renrenix.rp.permissions.RenrenixPermissions;

import net.minecraft.class_3222;

public final class StaffCapabilityResolver {
  private StaffCapabilityResolver() {
  }

  public static StaffCapabilitySnapshot snapshot(class_3222 player) {
    // A null player gets no capabilities rather than an exception.
    if (player == null) {
      return StaffCapabilitySnapshot.NONE;
    }
    int mask = 0;
    if (RenrenixPermissions.canUseStaffPanel(player)) {
      mask |= StaffCapability.STAFF_HUB.bit();
      mask |= StaffCapability.HELPOP.bit();
    }
    if (RenrenixPermissions.isAdministrator(player)) {
      mask |= StaffCapability.AUDIT_LOG.bit();
      mask |= StaffCapability.JOB_ADMIN.bit();
      mask |= StaffCapability.ADMIN_MAP.bit();
    }
    // JUSTICE depends only on isStaff, separately from the other two checks. A player passing all
    // three checks gets mask 63.
    if (RenrenixPermissions.isStaff(player)) {
      mask |= StaffCapability.JUSTICE.bit();
    }
    return StaffCapabilitySnapshot.fromMask(mask);
  }

  public static boolean allows(class_3222 player, StaffCapability capability) {
    return snapshot(player).allows(capability);
  }
}
