package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.adminmap.AdminMapProtocol;

import java.util.List;

/**
 * Projection between world blocks and screen pixels for the admin map. The view centre sits at the
 * viewport centre, and zoom is screen pixels per block.
 */
public final class AdminMapLayout {
    /** 2^-20: the whole world fits at this zoom. */
    public static final double MIN_ZOOM = 1.0D / (1 << 20);
    public static final double MAX_ZOOM = 32.0D;
    private static final int REGION_BLOCKS = AdminMapProtocol.REGION_SIDE_CHUNKS * 16;
    /** Share of the viewport that fitted regions may fill, leaving a margin around them. */
    private static final double FIT_MARGIN = 0.9D;

    private AdminMapLayout() {
    }

    /** Zoom is clamped to MIN_ZOOM..MAX_ZOOM; a non-finite zoom becomes 1. */
    public record View(double centerX, double centerZ, double zoom) {
        public View {
            zoom = Double.isFinite(zoom) ? Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)) : 1.0D;
        }
    }

    public record Rect(int x, int y, int width, int height) {
        public int right() {
            return x + width;
        }

        public int bottom() {
            return y + height;
        }

        public double centerX() {
            return x + width / 2.0D;
        }

        public double centerY() {
            return y + height / 2.0D;
        }

        public boolean contains(double pointX, double pointY) {
            return pointX >= x && pointX < right() && pointY >= y && pointY < bottom();
        }
    }

    /** A screen point, or a world point whose y holds the Z coordinate. */
    public record Point(double x, double y) {
    }

    public static Point worldToScreen(View view, Rect viewport, double worldX, double worldZ) {
        return new Point(viewport.centerX() + (worldX - view.centerX()) * view.zoom(),
                viewport.centerY() + (worldZ - view.centerZ()) * view.zoom());
    }

    public static Point screenToWorld(View view, Rect viewport, double screenX, double screenY) {
        return new Point(view.centerX() + (screenX - viewport.centerX()) / view.zoom(),
                view.centerZ() + (screenY - viewport.centerY()) / view.zoom());
    }

    /** Moves the map with the pointer: dragging right by dx pixels shows land further west. */
    public static View pan(View view, double deltaX, double deltaY) {
        return new View(view.centerX() - deltaX / view.zoom(), view.centerZ() - deltaY / view.zoom(), view.zoom());
    }

    /**
     * Zooms by 2^(amount / 2), so ±2 doubles or halves, keeping the world point under the anchor in
     * place.
     */
    public static View zoomAt(View view, Rect viewport, double anchorX, double anchorY, double amount) {
        Point anchor = screenToWorld(view, viewport, anchorX, anchorY);
        double zoom = new View(0, 0, view.zoom() * Math.pow(2.0D, amount / 2.0D)).zoom();
        return new View(anchor.x() - (anchorX - viewport.centerX()) / zoom,
                anchor.y() - (anchorY - viewport.centerY()) / zoom, zoom);
    }

    /**
     * Frames every region with a margin. Without regions the view centres on the player at zoom
     * 0.5.
     */
    public static View fitRegions(List<AdminMapProtocol.RegionSummary> regions, Rect viewport,
                                  double playerX, double playerZ) {
        if (regions == null || regions.isEmpty()) {
            return new View(playerX, playerZ, 0.5D);
        }
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (AdminMapProtocol.RegionSummary region : regions) {
            minX = Math.min(minX, region.regionX());
            minZ = Math.min(minZ, region.regionZ());
            maxX = Math.max(maxX, region.regionX());
            maxZ = Math.max(maxZ, region.regionZ());
        }
        double left = regionMinimum(minX);
        double top = regionMinimum(minZ);
        double right = regionMaximum(maxX);
        double bottom = regionMaximum(maxZ);
        double zoom = FIT_MARGIN * Math.min(viewport.width() / (right - left), viewport.height() / (bottom - top));
        return new View((left + right) / 2.0D, (top + bottom) / 2.0D, zoom);
    }

    /** True when any part of the region lies inside the viewport. */
    public static boolean regionVisible(View view, Rect viewport, int regionX, int regionZ) {
        Point minimum = worldToScreen(view, viewport, regionMinimum(regionX), regionMinimum(regionZ));
        Point maximum = worldToScreen(view, viewport, regionMaximum(regionX), regionMaximum(regionZ));
        return maximum.x() > viewport.x() && minimum.x() < viewport.right()
                && maximum.y() > viewport.y() && minimum.y() < viewport.bottom();
    }

    /** First block coordinate of a region: region 1 starts at block 512, region -1 at -512. */
    public static double regionMinimum(int region) {
        return (double) region * REGION_BLOCKS;
    }

    /** Coordinate just past the region's last block. */
    public static double regionMaximum(int region) {
        return ((double) region + 1.0D) * REGION_BLOCKS;
    }

    /**
     * Whether a pixel of a region drawn width by height pixels covers a saved chunk. A pixel that
     * spans several chunks is occupied when any of them is.
     */
    public static boolean projectedCellOccupied(AdminMapProtocol.RegionSummary region, int pixelX, int pixelZ,
                                                int width, int height) {
        if (width <= 0 || height <= 0) {
            return false;
        }
        int side = AdminMapProtocol.REGION_SIDE_CHUNKS;
        int firstX = pixelX * side / width;
        int lastX = Math.max(firstX, ((pixelX + 1) * side - 1) / width);
        int firstZ = pixelZ * side / height;
        int lastZ = Math.max(firstZ, ((pixelZ + 1) * side - 1) / height);
        for (int chunkZ = firstZ; chunkZ <= lastZ; chunkZ++) {
            for (int chunkX = firstX; chunkX <= lastX; chunkX++) {
                if (region.containsLocalChunk(chunkX, chunkZ)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Side of the player marker in pixels: 6 at low zoom, growing to 16 when zoomed in. */
    public static double markerRadius(double zoom) {
        return Math.max(6.0D, Math.min(16.0D, 4.0D + 4.0D * zoom));
    }
}
