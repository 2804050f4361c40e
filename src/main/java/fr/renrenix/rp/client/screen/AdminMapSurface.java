/*
 * Keeps the state of one admin map view and draws it each frame inside a rectangle supplied by an
 * HTML component: the current overview, the view centre and zoom, drag state, player markers and a
 * cache of GPU textures for region tiles. On each frame, renderHtmlSurface records the viewport
 * and mouse, then draws regions, markers, a north label and cursor coordinates. The mouse handlers
 * depend on that recorded viewport, so they do nothing until the first frame has drawn. Region
 * textures are built lazily from tiles held by the transport, with a per-frame budget and a
 * bounded least-recently-used cache. Network updates arrive through the accept methods, and
 * releaseHtmlSurface tears down the subscription and the textures.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.adminmap.AdminMapProtocol;
import fr.renrenix.rp.client.AdminMapTexturePalette;
import fr.renrenix.rp.client.font.RenrenixTextRenderer;
import fr.renrenix.rp.client.ui.RenrenixUi;
import fr.renrenix.rp.client.ui.engine.component.UiComponentContext;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** Cycle de vie GPU, interaction et rendu de la carte administrative HTML. */
final class AdminMapSurface {
    /**
     * Client and text renderer are taken from each render call and stay null before the first one,
     * which is why every texture release checks client first.
     */
    private class_310 client;
    private class_327 textRenderer;
    private final AdminMapScreen.MapTransport transport;
    /**
     * Caps the texture cache size and bounds how much network and GPU work a single frame may
     * start.
     */
    private static final int MAX_TEXTURES = 96;
    private static final int MAX_TILE_REQUESTS_PER_FRAME = 4;
    private static final int MAX_TEXTURE_UPLOADS_PER_FRAME = 2;
    private static final int MIN_TILE_SCREEN_SIZE = 8;

    /**
     * The third constructor argument makes iteration follow access order, so each get moves an
     * entry to the end and trimTextures evicts from the head. Revision is part of the key, so a
     * new revision never reuses an old texture.
     */
    private final LinkedHashMap<TileKey, class_2960> textures = new LinkedHashMap<>(32, 0.75F, true);
    AdminMapProtocol.Overview overview;
    String selectedDimension;
    AdminMapLayout.View view;
    boolean dragging;
    private double previousDragX;
    private double previousDragY;
    /**
     * Appended to each registered texture name so names stay unique even when two keys share a
     * hash or one key is registered again after destroyTexture.
     */
    private int textureSerial;
    /**
     * Reset at the start of drawRegions, so the upload budget in textureFor applies to each frame.
     */
    private int textureUploadsThisFrame;
    /** Palette terrain liée au monde actuellement affiché. */
    private AdminMapTexturePalette terrainPalette;
    boolean playerMarkersEnabled;
    AdminMapProtocol.PlayerMarkers playerMarkers = new AdminMapProtocol.PlayerMarkers(List.of());
    private AdminMapProtocol.PlayerMarker hoveredPlayerMarker;
    /** Viewport et survol issus de l'arbre HTML courant. */
    AdminMapLayout.Rect htmlViewport;
    private int htmlMouseX;
    private int htmlMouseY;

    /**
     * The view starts centred on the player's position from the overview at zoom 0.5, and the
     * selected dimension is fixed to the overworld.
     */
    AdminMapSurface(AdminMapProtocol.Overview overview, AdminMapScreen.MapTransport transport) {
        this.overview = Objects.requireNonNull(overview, "overview");
        this.transport = Objects.requireNonNull(transport);
        this.selectedDimension = "minecraft:overworld";
        this.view = new AdminMapLayout.View(overview.playerX(), overview.playerZ(), 0.5D);
    }

    /** Dessine la carte dans la géométrie fournie par le composant HTML. */
    void renderHtmlSurface(UiComponentContext component) {
        // Refreshed every frame; textureFor, invalidateTerrain and the cache methods use this
        // client to register and release textures.
        client = component.client();
        textRenderer = component.textRenderer();
        class_332 context = component.drawContext();
        // Width and height are clamped to at least 1 so the rectangle is never empty. The stored
        // viewport is also what the mouse handlers test against.
        htmlViewport = new AdminMapLayout.Rect(
                component.x(),
                component.y(),
                Math.max(1, component.width()),
                Math.max(1, component.height()));
        htmlMouseX = component.mouseX();
        htmlMouseY = component.mouseY();
        // The background fill comes first so parts of the viewport with no region still show a
        // solid backdrop.
        context.method_25294(
                htmlViewport.x(),
                htmlViewport.y(),
                htmlViewport.right(),
                htmlViewport.bottom(),
                -16316393);
        // Clips drawing to the viewport until the matching call below, so regions and markers
        // cannot spill outside. The labels drawn afterwards are not clipped.
        context.method_44379(htmlViewport.x(), htmlViewport.y(), htmlViewport.right(), htmlViewport.bottom());
        AdminMapProtocol.DimensionOverview dimension = currentDimension();
        boolean hasCartography = dimension != null && !dimension.regions().isEmpty();
        if (hasCartography) {
            drawRegions(context, htmlViewport, dimension);
        }
        // Cleared every frame so the tooltip disappears once nothing is hovered. Only
        // drawPlayerMarkers sets it, so with presence markers off there is never a tooltip.
        hoveredPlayerMarker = null;
        if (hasCartography) {
            if (playerMarkersEnabled) {
                drawPlayerMarkers(context, htmlViewport, htmlMouseX, htmlMouseY);
            } else {
                // Sans marqueurs de présence, seule la position du joueur local est dessinée.
                drawPlayerMarker(context, htmlViewport);
            }
        }
        context.method_44380();
        RenrenixTextRenderer.drawCentered(
                context,
                textRenderer,
                "N",
                (int) Math.round(htmlViewport.centerX()),
                htmlViewport.y() + 5,
                20,
                0xFFFFE7A5,
                true,
                RenrenixTextRenderer.Size.CAPTION);
        // When the mouse is outside the viewport, the coordinates shown are those of the viewport
        // centre rather than a stale cursor position.
        boolean inside = htmlViewport.contains(htmlMouseX, htmlMouseY);
        AdminMapLayout.Point cursor = AdminMapLayout.screenToWorld(
                view,
                htmlViewport,
                inside ? htmlMouseX : htmlViewport.centerX(),
                inside ? htmlMouseY : htmlViewport.centerY());
        String coordinates = "X " + coordinate(cursor.x()) + "   Z " + coordinate(cursor.y());
        RenrenixTextRenderer.drawCentered(
                context,
                textRenderer,
                coordinates,
                (int) Math.round(htmlViewport.centerX()),
                htmlViewport.bottom() - 17,
                htmlViewport.width() - 24,
                RenrenixUi.TEXT,
                true,
                RenrenixTextRenderer.Size.CAPTION);
    }

    /** Affiche l'infobulle du marqueur survolé. */
    void renderHtmlTooltip(UiComponentContext component) {
        // Depends on the hover state computed by the latest renderHtmlSurface call, so it must run
        // after that call in the same frame.
        if (hoveredPlayerMarker == null) {
            return;
        }
        String state = hoveredPlayerMarker.vanished() ? " — MASQUÉ" : "";
        component.drawContext().method_51438(
                component.textRenderer(),
                class_2561.method_43470(hoveredPlayerMarker.name() + state),
                component.mouseX(),
                component.mouseY());
    }

    boolean htmlMouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button inside the last drawn viewport starts a drag. Before the first
        // frame htmlViewport is null, so the click is not consumed.
        if (button == 0 && htmlViewport != null && htmlViewport.contains(mouseX, mouseY)) {
            dragging = true;
            previousDragX = mouseX;
            previousDragY = mouseY;
            return true;
        }
        return false;
    }

    boolean htmlMouseDragged(double mouseX, double mouseY, int button) {
        if (dragging && button == 0) {
            // Pans by the movement since the previous event, then stores the new position so each
            // delta is counted once.
            view = AdminMapLayout.pan(view, mouseX - previousDragX, mouseY - previousDragY);
            previousDragX = mouseX;
            previousDragY = mouseY;
            return true;
        }
        return false;
    }

    boolean htmlMouseReleased(int button) {
        // Ends a left-button drag wherever the mouse is released, even outside the viewport.
        if (dragging && button == 0) {
            dragging = false;
            return true;
        }
        return false;
    }

    boolean htmlMouseScrolled(double amount) {
        // Tests and zooms around the mouse position recorded during the last render, not
        // coordinates from the scroll event itself.
        if (htmlViewport != null && htmlViewport.contains(htmlMouseX, htmlMouseY)) {
            view = AdminMapLayout.zoomAt(view, htmlViewport, htmlMouseX, htmlMouseY, amount);
            return true;
        }
        return false;
    }

    /** S'assure qu'aucun abonnement à la présence ne survit à l'écran. */
    void releaseHtmlSurface() {
        // Sends the unsubscribe only when markers were enabled, then clears the markers so a later
        // reopen starts empty.
        if (playerMarkersEnabled) {
            transport.players(false);
            playerMarkersEnabled = false;
            playerMarkers = new AdminMapProtocol.PlayerMarkers(List.of());
        }
        // Textures are released while client is still set. The palette is dropped because it
        // belongs to the world being shown.
        invalidateTerrain();
        terrainPalette = null;
        dragging = false;
        htmlViewport = null;
    }

    /** Remplace l'aperçu et retire les textures d'une autre dimension ou révision. */
    public void acceptOverview(AdminMapProtocol.Overview incoming) {
        Objects.requireNonNull(incoming, "incoming");
        overview = incoming;
        // The selected dimension is reset before pruning, so pruneTextures keeps only overworld
        // entries whose revision matches the new overview.
        selectedDimension = "minecraft:overworld";
        pruneTextures();
    }

    /** Une tuile actuelle invalide la texture en cache pour qu'elle soit reconstruite. */
    public void acceptTile(AdminMapProtocol.Tile tile) {
        // Tiles for another dimension or an older revision are ignored. Removing the cached
        // texture makes textureFor rebuild it from the transport's tile on the next frame. For
        // example, a tile with revision 5 is dropped while the overview is at revision 6.
        if (tile == null
                || !tile.dimension().equals(selectedDimension)
                || tile.revision() != currentRevision()) {
            return;
        }
        destroyTexture(new TileKey(tile.dimension(), tile.revision(), tile.regionX(), tile.regionZ()));
    }

    /** Une réponse absente vide les marqueurs. */
    public void acceptPlayerMarkers(AdminMapProtocol.PlayerMarkers incoming) {
        playerMarkers = incoming == null ? new AdminMapProtocol.PlayerMarkers(List.of()) : incoming;
    }

    /** Libère toutes les textures terrain. */
    public void invalidateTerrain() {
        // Without a client there is nothing to release textures through, so entries are only
        // dropped from the map.
        if (client == null) {
            textures.clear();
            return;
        }
        for (class_2960 texture : textures.values()) {
            client.method_1531().method_4615(texture);
        }
        textures.clear();
    }

    private void drawRegions(
            class_332 context,
            AdminMapLayout.Rect viewport,
            AdminMapProtocol.DimensionOverview dimension) {
        // Counts tile requests made this frame and stops at four, so panning across many missing
        // regions sends them gradually.
        int requestAttempts = 0;
        textureUploadsThisFrame = 0;
        // Visible regions are sorted by squared distance from the view centre, so the nearest ones
        // use the request and upload budgets first.
        List<AdminMapProtocol.RegionSummary> visible = dimension.regions().stream()
                .filter(region -> AdminMapLayout.regionVisible(view, viewport, region.regionX(), region.regionZ()))
                .sorted(Comparator.comparingDouble(this::distanceToViewSquared))
                .toList();
        for (AdminMapProtocol.RegionSummary region : visible) {
            ScreenRect target = regionScreenRect(viewport, region.regionX(), region.regionZ());
            // Regions smaller than 8 pixels on screen neither fetch nor request a tile and always
            // show the fallback mask.
            boolean detailedEnough = target.width() >= MIN_TILE_SCREEN_SIZE
                    && target.height() >= MIN_TILE_SCREEN_SIZE;
            AdminMapProtocol.Tile tile = detailedEnough
                    ? transport.tile(dimension.id(), dimension.revision(), region.regionX(), region.regionZ())
                    : null;
            // textureFor can return null even when a tile exists, for instance when the upload
            // budget is spent. That case draws the fallback but sends no request, because the tile
            // is already present.
            class_2960 texture = tile == null ? null : textureFor(tile);
            if (texture != null) {
                // Draws the whole 256 by 256 texture area scaled into the region's screen
                // rectangle. With two blocks per pixel, that covers the 512 blocks used in
                // textureFor.
                context.method_25293(
                        texture,
                        target.x(),
                        target.y(),
                        target.width(),
                        target.height(),
                        0.0F,
                        0.0F,
                        256,
                        256,
                        256,
                        256);
            } else {
                drawRegionFallback(context, target, region);
                // For example, with ten visible regions lacking tiles, the four nearest are
                // requested this frame and the rest on later frames.
                if (tile == null && detailedEnough
                        && requestAttempts < MAX_TILE_REQUESTS_PER_FRAME) {
                    requestAttempts++;
                    transport.requestTile(dimension.id(), region.regionX(), region.regionZ());
                }
            }
            // The border is drawn only over textured regions; fallback masks stay borderless.
            if (texture != null) {
                drawRegionBorder(context, target, 0x405F4A72);
            }
        }
    }

    private class_2960 textureFor(AdminMapProtocol.Tile tile) {
        // Returns null before the first render, and for tiles that no longer match the selected
        // dimension and current revision.
        if (client == null
                || tile.revision() != currentRevision()
                || !tile.dimension().equals(selectedDimension)) {
            return null;
        }
        TileKey key = new TileKey(tile.dimension(), tile.revision(), tile.regionX(), tile.regionZ());
        // This get also marks the entry as recently used in the access-ordered map.
        class_2960 cached = textures.get(key);
        if (cached != null) {
            return cached;
        }
        if (textureUploadsThisFrame >= MAX_TEXTURE_UPLOADS_PER_FRAME) {
            // Le nombre de textures créées par image reste borné.
            return null;
        }
        textureUploadsThisFrame++;
        int[] pixels = tile.pixels();
        int[] materials = tile.materials();
        if (terrainPalette == null) {
            terrainPalette = new AdminMapTexturePalette(client);
        }
        class_1011 image = new class_1011(tile.size(), tile.size(), false); // NOSONAR
        try {
            // Each pixel covers two blocks, and the sampled world position is the centre of that
            // two-block cell. For regionX -1 and x 0 this gives -512 + 0 + 1 = -511.
            int sampleStep = 2;
            for (int z = 0; z < tile.size(); z++) {
                for (int x = 0; x < tile.size(); x++) {
                    int index = z * tile.size() + x;
                    int worldX = tile.regionX() * 512
                            + x * sampleStep + sampleStep / 2;
                    int worldZ = tile.regionZ() * 512
                            + z * sampleStep + sampleStep / 2;
                    int material = materials[index];
                    // Neighbour materials outside the tile fall back to the centre material, so
                    // tile edges are shaded as if flat instead of reading past the array.
                    int north = materialAt(materials, tile.size(), x, z - 1, material);
                    int east = materialAt(materials, tile.size(), x + 1, z, material);
                    int south = materialAt(materials, tile.size(), x, z + 1, material);
                    int west = materialAt(materials, tile.size(), x - 1, z, material);
                    image.method_4305(x, z, terrainPalette.reliefColor(
                            pixels[index], material, north, east, south, west, worldX, worldZ));
                }
            }
        } catch (RuntimeException exception) {
            image.close();
            RenrenixRpMod.LOGGER.warn("Texture de carte administrative indisponible.", exception);
            return null;
        }
        class_1043 dynamicTexture = new class_1043(image); // NOSONAR
        dynamicTexture.method_4527(false, false);
        try {
            // The name combines the key hash in hex with an increasing serial. Both values are
            // non-negative text, so the name stays a plain lowercase path.
            class_2960 identifier = client.method_1531().method_4617(
                    "renrenix_admin_map_"
                            + Integer.toUnsignedString(key.hashCode(), 16)
                            + "_"
                            + textureSerial++,
                    dynamicTexture);
            // The new entry is the most recent one, so trimming right after insertion evicts older
            // textures, never this one.
            textures.put(key, identifier);
            trimTextures();
            return identifier;
        } catch (RuntimeException exception) {
            // If registration fails the texture is closed here, because no identifier will ever
            // release it.
            dynamicTexture.close();
            RenrenixRpMod.LOGGER.warn("Texture de carte administrative indisponible.", exception);
            return null;
        }
    }

    /** Hors du buffer, renvoie la valeur de repli plutôt que de lire au-delà des bords. */
    static int materialAt(int[] materials, int side, int x, int z, int fallback) {
        // Returns the fallback for a null buffer, a non-positive side or coordinates outside the
        // square; the index check also covers buffers shorter than side × side. For example, with
        // side 4, x = 4 returns the fallback.
        if (materials == null || side < 1 || x < 0 || x >= side || z < 0 || z >= side) {
            return fallback;
        }
        int index = z * side + x;
        return index >= 0 && index < materials.length ? materials[index] : fallback;
    }

    private void drawRegionFallback(
            class_332 context,
            ScreenRect rect,
            AdminMapProtocol.RegionSummary region) {
        int chunkCount = region.chunkCount();
        // Alpha grows linearly from 0x26 with no chunks to 0x76 at 1024 or more chunks, and
        // negative counts clamp to zero. For 512 chunks: 512 × 0x50 / 1024 = 0x28, so alpha is
        // 0x4E.
        int alpha = 0x26 + Math.min(0x50, Math.max(0, chunkCount) * 0x50 / 1024);
        int color = (alpha << 24) | 0x251638;
        int side = 32;
        // At 32 pixels or less per side, each screen pixel is tested directly. Larger rectangles
        // draw the 32 × 32 chunk grid as scaled runs.
        if (rect.width() <= side && rect.height() <= side) {
            drawProjectedMask(context, rect, region, color);
        } else {
            drawChunkMask(context, rect, region, color);
        }
        // The chunk count label is drawn only when the rectangle is large enough to hold it.
        if (rect.width() >= 54 && rect.height() >= 26) {
            RenrenixTextRenderer.drawCentered(
                    context,
                    textRenderer,
                    chunkCount + " CHUNKS",
                    rect.x() + rect.width() / 2,
                    rect.y() + rect.height() / 2 - 4,
                    rect.width() - 8,
                    RenrenixUi.MUTED,
                    true,
                    RenrenixTextRenderer.Size.SMALL);
        }
    }

    /** Pour les petites régions à l'écran, teste l'occupation pixel par pixel. */
    private static void drawProjectedMask(
            class_332 context,
            ScreenRect rect,
            AdminMapProtocol.RegionSummary region,
            int color) {
        // Builds horizontal runs of occupied pixels per row. The extra step at pixelX == width
        // counts as unoccupied, which closes a run that reaches the row end.
        for (int pixelZ = 0; pixelZ < rect.height(); pixelZ++) {
            int runStart = -1;
            for (int pixelX = 0; pixelX <= rect.width(); pixelX++) {
                boolean occupied = pixelX < rect.width()
                        && AdminMapLayout.projectedCellOccupied(
                                region, pixelX, pixelZ, rect.width(), rect.height());
                if (occupied && runStart < 0) {
                    runStart = pixelX;
                } else if (!occupied && runStart >= 0) {
                    context.method_25294(
                            rect.x() + runStart,
                            rect.y() + pixelZ,
                            rect.x() + pixelX,
                            rect.y() + pixelZ + 1,
                            color);
                    runStart = -1;
                }
            }
        }
    }

    /** Couvre chaque suite de chunks présents, ligne par ligne. */
    private static void drawChunkMask(
            class_332 context,
            ScreenRect rect,
            AdminMapProtocol.RegionSummary region,
            int color) {
        int side = 32;
        // Each of the 32 chunk rows is scanned by skipping absent chunks, then extending over
        // present ones, so localX ends as the exclusive end of the run.
        for (int localZ = 0; localZ < side; localZ++) {
            int localX = 0;
            while (localX < side) {
                while (localX < side && !region.containsLocalChunk(localX, localZ)) {
                    localX++;
                }
                int runStart = localX;
                while (localX < side && region.containsLocalChunk(localX, localZ)) {
                    localX++;
                }
                // A run start at the row end means no further chunks remain in this row.
                if (runStart >= side) {
                    break;
                }
                // Left and top edges round down while right and bottom round up, so adjacent rows
                // and runs touch without gaps. For width 100 and chunks 3 to 4, left is
                // floor(300/32) = 9 and right is ceil(500/32) = 16. The max calls keep each fill
                // at least one pixel.
                int left = rect.x() + scaledFloor(runStart, rect.width(), side);
                int right = rect.x() + scaledCeil(localX, rect.width(), side);
                int top = rect.y() + scaledFloor(localZ, rect.height(), side);
                int bottom = rect.y() + scaledCeil(localZ + 1, rect.height(), side);
                context.method_25294(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom), color);
            }
        }
    }

    private static int scaledFloor(int value, int span, int divisor) {
        // The product is computed in long so large spans cannot overflow before dividing.
        return (int) ((long) value * span / divisor);
    }

    private static int scaledCeil(int value, int span, int divisor) {
        // Rounds up by adding divisor minus one before dividing, which holds for the non-negative
        // values passed here.
        return (int) (((long) value * span + divisor - 1L) / divisor);
    }

    private static void drawRegionBorder(class_332 context, ScreenRect rect, int color) {
        // Rectangles under two pixels would be fully covered by the border, so it is skipped.
        if (rect.width() < 2 || rect.height() < 2) {
            return;
        }
        context.method_25294(rect.x(), rect.y(), rect.right(), rect.y() + 1, color);
        context.method_25294(rect.x(), rect.bottom() - 1, rect.right(), rect.bottom(), color);
        context.method_25294(rect.x(), rect.y(), rect.x() + 1, rect.bottom(), color);
        context.method_25294(rect.right() - 1, rect.y(), rect.right(), rect.bottom(), color);
    }

    private double distanceToViewSquared(AdminMapProtocol.RegionSummary region) {
        // Adding 256 to the region minimum reaches the middle of the region, giving a stable sort
        // key.
        double centerX = AdminMapLayout.regionMinimum(region.regionX()) + 256.0D;
        double centerZ = AdminMapLayout.regionMinimum(region.regionZ()) + 256.0D;
        double dx = centerX - view.centerX();
        double dz = centerZ - view.centerZ();
        return dx * dx + dz * dz;
    }

    private void drawPlayerMarker(class_332 context, AdminMapLayout.Rect viewport) {
        // Uses the position and yaw stored in the overview, so the marker stays put until a new
        // overview arrives.
        AdminMapLayout.Point player = AdminMapLayout.worldToScreen(
                view,
                viewport,
                overview.playerX(),
                overview.playerZ());
        if (!viewport.contains(player.x(), player.y())) {
            return;
        }
        // Position issue de l'aperçu courant.
        AdminMapPlayerMarkerRenderer.draw(
                context,
                player.x(),
                player.y(),
                overview.playerYaw(),
                view.zoom(),
                AdminMapPlayerMarkerRenderer.Tone.SELF);
    }

    private void drawPlayerMarkers(class_332 context, AdminMapLayout.Rect viewport, int mouseX, int mouseY) {
        for (AdminMapProtocol.PlayerMarker marker : playerMarkers.players()) {
            // Markers are kept only for the selected dimension, which this class always sets to
            // the overworld.
            if (!marker.dimension().equals(selectedDimension)) {
                continue;
            }
            AdminMapLayout.Point projected = AdminMapLayout.worldToScreen(view, viewport, marker.x(), marker.z());
            if (!viewport.contains(projected.x(), projected.y())) {
                continue;
            }
            // The marker is the local player when its UUID matches the client's player. A vanished
            // state takes precedence over that tone.
            boolean self = client != null
                    && client.field_1724 != null
                    && client.field_1724.method_5667().equals(marker.uuid());
            AdminMapPlayerMarkerRenderer.Tone tone = marker.vanished()
                    ? AdminMapPlayerMarkerRenderer.Tone.VANISHED
                    : self ? AdminMapPlayerMarkerRenderer.Tone.SELF : AdminMapPlayerMarkerRenderer.Tone.OTHER;
            AdminMapPlayerMarkerRenderer.draw(
                    context,
                    projected.x(),
                    projected.y(),
                    marker.yaw(),
                    view.zoom(),
                    tone);
            double hoverRadius = AdminMapPlayerMarkerRenderer
                    .geometry(projected.x(), projected.y(), view.zoom())
                    .hoverRadius();
            // Hover is a square test around the marker. When several overlap, the last one in the
            // list wins because later matches overwrite earlier ones.
            if (Math.abs(mouseX - projected.x()) <= hoverRadius
                    && Math.abs(mouseY - projected.y()) <= hoverRadius) {
                hoveredPlayerMarker = marker;
            }
        }
    }

    /** Recentre sur le joueur avec un zoom d'au moins 0.5. */
    void centerOnPlayer() {
        // Keeps the current zoom when it is already 0.5 or more.
        view = new AdminMapLayout.View(overview.playerX(), overview.playerZ(), Math.max(0.5D, view.zoom()));
    }

    /** Zoome autour du centre du viewport donné. */
    void zoomAtCenter(AdminMapLayout.Rect viewport, double wheelAmount) {
        view = AdminMapLayout.zoomAt(
                view, viewport, viewport.centerX(), viewport.centerY(), wheelAmount);
    }

    /** Utilise un viewport par défaut tant que la surface n'a pas été dessinée. */
    AdminMapLayout.View fittedView() {
        AdminMapProtocol.DimensionOverview dimension = currentDimension();
        // Before any render, a 320 × 180 rectangle at the origin stands in for the viewport.
        AdminMapLayout.Rect viewport = htmlViewport == null
                ? new AdminMapLayout.Rect(0, 0, 320, 180)
                : htmlViewport;
        return AdminMapLayout.fitRegions(
                dimension == null ? List.of() : dimension.regions(),
                viewport,
                overview.playerX(),
                overview.playerZ());
    }

    AdminMapProtocol.DimensionOverview currentDimension() {
        // Always looks up the overworld entry whatever selectedDimension holds, and returns null
        // when the overview has none, in which case no cartography is drawn.
        for (AdminMapProtocol.DimensionOverview dimension : overview.dimensions()) {
            if ("minecraft:overworld".equals(dimension.id())) {
                return dimension;
            }
        }
        return null;
    }

    long currentRevision() {
        AdminMapProtocol.DimensionOverview dimension = currentDimension();
        // When no dimension exists, Long.MIN_VALUE is returned as the revision that tiles and
        // cache entries are compared against.
        return dimension == null ? Long.MIN_VALUE : dimension.revision();
    }

    private ScreenRect regionScreenRect(AdminMapLayout.Rect viewport, int regionX, int regionZ) {
        AdminMapLayout.Point minimum = AdminMapLayout.worldToScreen(
                view,
                viewport,
                AdminMapLayout.regionMinimum(regionX),
                AdminMapLayout.regionMinimum(regionZ));
        AdminMapLayout.Point maximum = AdminMapLayout.worldToScreen(
                view,
                viewport,
                AdminMapLayout.regionMaximum(regionX),
                AdminMapLayout.regionMaximum(regionZ));
        // Corners are rounded outward, and the size is at least 1 × 1, so neighbouring regions
        // overlap rather than leave seams.
        int x = (int) Math.floor(minimum.x());
        int y = (int) Math.floor(minimum.y());
        int right = (int) Math.ceil(maximum.x());
        int bottom = (int) Math.ceil(maximum.y());
        return new ScreenRect(x, y, Math.max(1, right - x), Math.max(1, bottom - y));
    }

    private void pruneTextures() {
        if (client == null) {
            textures.clear();
            return;
        }
        Iterator<Map.Entry<TileKey, class_2960>> iterator = textures.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<TileKey, class_2960> entry = iterator.next();
            // Keeps only entries for the selected dimension at the current revision; every other
            // texture is released and removed through the iterator.
            if (entry.getKey().dimension().equals(selectedDimension)
                    && entry.getKey().revision() == currentRevision()) {
                continue;
            }
            client.method_1531().method_4615(entry.getValue());
            iterator.remove();
        }
    }

    private void trimTextures() {
        // access-order: la entrée la moins récemment utilisée est la première renvoyée.
        while (textures.size() > MAX_TEXTURES) {
            Iterator<Map.Entry<TileKey, class_2960>> iterator = textures.entrySet().iterator();
            if (!iterator.hasNext()) {
                return;
            }
            Map.Entry<TileKey, class_2960> eldest = iterator.next();
            if (client != null) {
                client.method_1531().method_4615(eldest.getValue());
            }
            iterator.remove();
        }
    }

    private void destroyTexture(TileKey key) {
        // Releases the texture only if one was cached; a missing key is a no-op.
        class_2960 old = textures.remove(key);
        if (old != null && client != null) {
            client.method_1531().method_4615(old);
        }
    }

    static String dimensionLabel(String dimension) {
        if ("minecraft:overworld".equals(dimension)) {
            return "MONDE PRINCIPAL";
        }
        if ("minecraft:the_nether".equals(dimension)) {
            return "NETHER";
        }
        if ("minecraft:the_end".equals(dimension)) {
            return "END";
        }
        // Any other id keeps the part after the first colon, with underscores turned into spaces
        // and letters in upper case, so "example:deep_dark" gives "DEEP DARK". Null or blank gives
        // a generic label.
        if (dimension == null || dimension.isBlank()) {
            return "DIMENSION";
        }
        int separator = dimension.indexOf(':');
        String path = separator >= 0 ? dimension.substring(separator + 1) : dimension;
        return path.replace('_', ' ').toUpperCase(Locale.ROOT);
    }

    String zoomLabel() {
        double zoom = view.zoom();
        // A zoom of 1 or more shows as a factor, for example "X2.0". Below 1 it shows 1/zoom, with
        // one decimal under 10, so zoom 0.5 gives "1:2.0" and zoom 0.05 gives "1:20".
        if (zoom >= 1.0D) {
            return String.format(Locale.ROOT, "X%.1f", zoom);
        }
        double blocks = 1.0D / zoom;
        if (blocks < 10.0D) {
            return String.format(Locale.ROOT, "1:%.1f", blocks);
        }
        return "1:" + Math.round(blocks);
    }

    static String coordinate(double value) {
        // Infinite or NaN values show as "0". Other values round to whole numbers, so 12.6 gives
        // "13".
        if (!Double.isFinite(value)) {
            return "0";
        }
        return String.format(Locale.ROOT, "%.0f", value);
    }

    private record TileKey(String dimension, long revision, int regionX, int regionZ) {}

    /**
     * Integer screen rectangle whose right and bottom edges are exclusive, matching the fill calls
     * above.
     */
    private record ScreenRect(int x, int y, int width, int height) {
        int right() {
            return x + width;
        }

        int bottom() {
            return y + height;
        }
    }
}
