package fr.renrenix.rp.client.ui;

import net.minecraft.class_2960;

/** Versioned GUI artwork textures, whose presence is remembered until resources reload. */
public final class VersionedGuiArtwork {
    private static final ResourcePresenceCache<class_2960> AVAILABILITY = new ResourcePresenceCache<>();

    private VersionedGuiArtwork() {
    }

    /** Forgets every presence check; called when the client reloads its resources. */
    public static void invalidateAvailabilityCache() {
        AVAILABILITY.invalidate();
    }
}
