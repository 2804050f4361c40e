/*
 * Per-player skin state whose appearance may be null, which hasAppearance checks.
 */
package fr.renrenix.rp.skin;

import java.util.UUID;

public record SkinRpState(UUID playerUuid, boolean enabled, long revision,
    SkinRpAppearance appearance) {
  public boolean hasAppearance() {
    return appearance != null;
  }
}
