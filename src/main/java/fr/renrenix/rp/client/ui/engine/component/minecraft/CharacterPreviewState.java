/*
 * Holds the preview state for one player model: a zoom factor kept in range, a yaw angle changed
 * by horizontal drags, a drag flag, a nameplate flag, and a cached DetachedPreviewPlayer built
 * from a source player's GameProfile. Pointer input is expected in the order beginDrag, then
 * dragHorizontally calls, then endDrag or cancelPointer; drags do nothing unless beginDrag came
 * first. frame turns a layout box into a centre, a baseline and an integer scale that includes the
 * zoom. resolveEntity reuses the cached entity until the world instance or the profile id changes.
 */
package fr.renrenix.rp.client.ui.engine.component.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.class_1304;
import net.minecraft.class_1657;
import net.minecraft.class_1664;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_745;

/** État local de prévisualisation d'un joueur : zoom, rotation et entité détachée du monde. */
public final class CharacterPreviewState {
    /**
     * DEFAULT_ZOOM lies inside the MIN_ZOOM to MAX_ZOOM range, so the starting value never needs
     * clamping.
     */
    public static final double MIN_ZOOM = 0.72d;
    public static final double MAX_ZOOM = 1.45d;
    public static final double DEFAULT_ZOOM = 1.20d;
    public static final float DEFAULT_ROTATION_DEGREES = 0.0F;

    /**
     * Each wheel event adds or removes ZOOM_STEP whatever its magnitude, and each pixel of
     * horizontal drag turns the model by one degree.
     */
    private static final double ZOOM_STEP = 0.08d;
    private static final double ROTATION_DEGREES_PER_PIXEL = 1.0d;
    /**
     * The model scale is fitted to 60% of the width or 52% of the height, whichever is smaller,
     * and the baseline is raised by 2.5% of the height.
     */
    private static final double MAX_MODEL_WIDTH_FACTOR = 0.60d;
    private static final double MAX_MODEL_HEIGHT_FACTOR = 0.52d;
    private static final double BASELINE_INSET_FACTOR = 0.025d;

    private double zoom = DEFAULT_ZOOM;
    private float rotationDegrees = DEFAULT_ROTATION_DEGREES;
    private boolean dragging;
    private boolean nameplateHidden;
    /**
     * These three fields form the entity cache: previewPlayer is rebuilt whenever previewWorld or
     * previewPlayerId stops matching the current source.
     */
    private class_638 previewWorld;
    private UUID previewPlayerId;
    private DetachedPreviewPlayer previewPlayer;

    public double zoom() {
        return zoom;
    }

    public void setZoom(double zoom) {
        this.zoom = clampZoom(zoom);
    }

    public float rotationDegrees() {
        return rotationDegrees;
    }

    public boolean dragging() {
        return dragging;
    }

    public boolean nameplateHidden() {
        return nameplateHidden;
    }

    /**
     * La valeur est aussi appliquée immédiatement à l'entité de prévisualisation existante.
     */
    public void setNameplateHidden(boolean nameplateHidden) {
        this.nameplateHidden = nameplateHidden;
        if (previewPlayer != null) {
            previewPlayer.setNameplateHidden(nameplateHidden);
        }
    }

    public void beginDrag() {
        this.dragging = true;
    }

    public boolean dragHorizontally(double deltaX) {
        if (!dragging) {
            return false;
        }
        // While a drag is active, a zero or non-finite delta leaves the angle unchanged but still
        // reports the event as consumed.
        if (Double.isFinite(deltaX) && deltaX != 0.0d) {
            this.rotationDegrees = wrapDegrees(this.rotationDegrees + (float) (deltaX * ROTATION_DEGREES_PER_PIXEL));
        }
        return true;
    }

    public boolean endDrag() {
        // Returning the previous flag means a release with no matching press is not consumed.
        boolean wasDragging = this.dragging;
        this.dragging = false;
        return wasDragging;
    }

    public void cancelPointer() {
        this.dragging = false;
    }

    public boolean zoomByWheel(double verticalAmount) {
        // Only the sign of the wheel amount counts, so 3.0 and 0.1 both add one ZOOM_STEP; zero,
        // NaN and infinities are reported as not consumed.
        if (!Double.isFinite(verticalAmount) || verticalAmount == 0.0d) {
            return false;
        }
        setZoom(this.zoom + Math.signum(verticalAmount) * ZOOM_STEP);
        return true;
    }

    public Frame frame(int x, int y, int width, int height) {
        int safeWidth = Math.max(0, width);
        int safeHeight = Math.max(0, height);
        int centerX = x + safeWidth / 2;
        // A box 2 pixels or less on either side gives scale 0, which PlayerComponent treats as
        // nothing to draw.
        if (safeWidth <= 2 || safeHeight <= 2) {
            return new Frame(centerX, y + safeHeight, 0);
        }

        int bottomInset = Math.max(1, (int) Math.round(safeHeight * BASELINE_INSET_FACTOR));
        int baseY = y + safeHeight - bottomInset;
        // For example, width 100 and height 200 give min(60, 104) = 60, the inset is round(5.0) =
        // 5 so baseY = y + 195, and at the default zoom the scale is round(60 × 1.20 / 1.45) = 50;
        // at MAX_ZOOM the scale equals the fitted value.
        double fittedScale = Math.min(safeWidth * MAX_MODEL_WIDTH_FACTOR, safeHeight * MAX_MODEL_HEIGHT_FACTOR);
        int scale = Math.max(1, (int) Math.round(fittedScale * this.zoom / MAX_ZOOM));
        return new Frame(centerX, baseY, scale);
    }

    public class_1657 resolveEntity(class_310 client, Object boundValue) {
        Objects.requireNonNull(client, "client");
        // A bound class_1657 takes priority over client.field_1724. A null source or a null
        // client.field_1687 returns null and leaves the cache untouched.
        class_1657 source = boundValue instanceof class_1657 player ? player : client.field_1724;
        class_638 world = client.field_1687;
        if (source == null || world == null) {
            return null;
        }

        GameProfile profile = source.method_7334();
        UUID playerId = profile.getId();
        // A new entity is built when none exists, when the world is a different instance (compared
        // by reference), or when the profile id differs. The stored nameplate flag is copied onto
        // each new entity so it matches earlier calls to setNameplateHidden.
        if (previewPlayer == null
            || previewWorld != world
            || !Objects.equals(previewPlayerId, playerId)) {
            this.previewWorld = world;
            this.previewPlayerId = playerId;
            this.previewPlayer = new DetachedPreviewPlayer(world, profile);
            this.previewPlayer.setNameplateHidden(this.nameplateHidden);
        }
        return this.previewPlayer;
    }

    /**
     * Non-finite input resets to DEFAULT_ZOOM instead of being clamped, because NaN would pass
     * through Math.max and Math.min unchanged.
     */
    private static double clampZoom(double value) {
        if (!Double.isFinite(value)) {
            return DEFAULT_ZOOM;
        }
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, value));
    }

    private static float wrapDegrees(float value) {
        // Java's % keeps the sign of the dividend, so the remainder lies in (-360, 360), and the
        // two adjustments bring it into [-180, 180). For example, 370 becomes 10, 200 becomes
        // -160, and -190 becomes 170.
        float wrapped = value % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /** Position et échelle calculées pour un rendu du modèle ; l'échelle n'est jamais négative. */
    public record Frame(int centerX, int baseY, int scale) {
        public Frame {
            scale = Math.max(0, scale);
        }
    }

    /**
     * The preview entity extends class_745 on the given world and profile and overrides several
     * methods to return fixed values: an empty list or class_1799.field_8037 for the item queries,
     * true from method_7348 for every part, and false or null from the others.
     */
    private static final class DetachedPreviewPlayer extends class_745 implements CharacterPreviewEntity {
        private static final List<class_1799> NO_ITEMS = List.of();
        private boolean nameplateHidden;

        private DetachedPreviewPlayer(class_638 world, GameProfile profile) {
            super(world, profile);
        }

        private void setNameplateHidden(boolean nameplateHidden) {
            this.nameplateHidden = nameplateHidden;
        }

        @Override
        public boolean method_7325() {
            return false;
        }

        /** La prévisualisation n'affiche aucun équipement. */
        @Override
        public class_1799 method_6118(class_1304 slot) {
            return class_1799.field_8037;
        }

        public Iterable<class_1799> method_5877() {
            return NO_ITEMS;
        }

        @Override
        public Iterable<class_1799> method_5661() {
            return NO_ITEMS;
        }

        /**
         * Writes are discarded, so the values returned by the item overrides above cannot change.
         */
        @Override
        public void method_5673(class_1304 slot, class_1799 stack) {
        }

        // Toutes les parties du modèle sont affichées.
        public boolean method_7348(class_1664 modelPart) {
            return true;
        }

        public boolean method_3125() {
            return false;
        }

        public class_2960 method_3119() {
            return null;
        }

        public boolean method_3126() {
            return false;
        }

        public class_2960 method_3122() {
            return null;
        }

        public boolean method_5733() {
            return false;
        }

        /** Le masquage local du nom s'ajoute à la règle de visibilité d'origine. */
        @Override
        public boolean method_5756(class_1657 viewer) {
            return nameplateHidden || super.method_5756(viewer);
        }
    }
}
