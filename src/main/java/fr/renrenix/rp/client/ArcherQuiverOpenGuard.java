/*
 * Holds one pending quiver-open request; acknowledge judges it against the current screen and
 * drawer, then clears it.
 */
package fr.renrenix.rp.client;

public final class ArcherQuiverOpenGuard {
    private Object origin;
    private boolean pending;
    private boolean drawerWasOpen;

    public void requested(Object screen, boolean quiverDrawerOpen) {
        this.origin = screen;
        this.drawerWasOpen = quiverDrawerOpen;
        this.pending = true;
    }

    public boolean acknowledge(Object currentScreen, boolean quiverDrawerOpen, boolean supportedScreen) {
        // Needs a supported screen; a pending request also needs the same screen instance, and a
        // drawer that was open must still be open.
        boolean allowed = supportedScreen
                && (!pending || (origin == currentScreen && (!drawerWasOpen || quiverDrawerOpen)));
        clear();
        return allowed;
    }

    public void clear() {
        origin = null;
        pending = false;
        drawerWasOpen = false;
    }
}
