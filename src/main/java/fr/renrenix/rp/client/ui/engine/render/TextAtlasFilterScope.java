/*
 * Switches one texture to linear min and mag filtering while the scope is open and puts back the
 * saved filters on close. The constructor and close both save the active unit and the texture
 * bound on unit zero. Each then binds the atlas to change its parameters and rebinds what was
 * there, so callers see only the atlas filter change. close restores at most once.
 */
package fr.renrenix.rp.client.ui.engine.render;

/**
 * Applies bilinear text sampling to Minecraft glyph atlases without leaking the previous OpenGL
 * filter state. GL access goes through {@link Access}, so the scope itself does not touch GL classes.
 */
final class TextAtlasFilterScope implements AutoCloseable {
    static final int TEXTURE_ZERO = 33984; // GL_TEXTURE0
    static final int LINEAR = 9729; // GL_LINEAR

    interface Access {
        int activeTexture();
        void activeTexture(int unit);
        int boundTexture();
        void bindTexture(int texture);
        int minFilter();
        int magFilter();
        void minFilter(int filter);
        void magFilter(int filter);
    }

    private final Access access;
    private final int texture;
    private final int previousMin;
    private final int previousMag;
    private boolean closed;

    TextAtlasFilterScope(Access access, int texture) {
        // Zero and negative texture names are rejected before any GL call.
        if (texture <= 0) {
            throw new IllegalArgumentException("A glyph atlas texture is required");
        }
        this.access = access;
        this.texture = texture;
        int previousUnit = access.activeTexture();
        access.activeTexture(TEXTURE_ZERO);
        int previousTexture = access.boundTexture();
        int min = 0;
        int mag = 0;
        boolean filtersWereRead = false;
        try {
            access.bindTexture(texture);
            min = access.minFilter();
            mag = access.magFilter();
            filtersWereRead = true;
            access.minFilter(LINEAR);
            access.magFilter(LINEAR);
        } catch (RuntimeException | LinkageError failure) {
            // Filters are written back only if both were read, since min and mag still hold
            // placeholder zeros otherwise; the finally still rebinds the caller's texture and
            // unit.
            if (filtersWereRead) {
                access.minFilter(min);
                access.magFilter(mag);
            }
            throw failure;
        } finally {
            access.bindTexture(previousTexture);
            access.activeTexture(previousUnit);
        }
        this.previousMin = min;
        this.previousMag = mag;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Set before the GL calls, so a close that throws is not retried.
        closed = true;
        int previousUnit = access.activeTexture();
        access.activeTexture(TEXTURE_ZERO);
        int previousTexture = access.boundTexture();
        try {
            access.bindTexture(texture);
            access.minFilter(previousMin);
            access.magFilter(previousMag);
        } finally {
            access.bindTexture(previousTexture);
            access.activeTexture(previousUnit);
        }
    }
}
