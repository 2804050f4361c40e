/*
 * Keeps the client-side cache for the administrative map: the latest overview, the tile keys it
 * advertises, received tiles, in-flight tile requests and player markers. The receivers added in
 * register decode and fully check each payload, then hand it to client.execute. There the accept
 * methods check the ADMIN_MAP capability, update the shared static state under the class lock, and
 * pass the data on to an open AdminMapScreen. Outgoing requests use the REQUEST channel; tile
 * requests are limited to keys from the current overview and throttled by a pending table. A
 * failed capability check or a CLOSE packet clears everything and closes the map screen.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.adminmap.AdminMapProtocol;
import fr.renrenix.rp.client.screen.AdminMapScreen;
import fr.renrenix.rp.client.staff.StaffCapabilityClientState;
import fr.renrenix.rp.staff.StaffCapability;

import io.netty.handler.codec.DecoderException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_437;

public final class AdminMapClientState {
  /**
   * Upper bound on TILES; acceptTile evicts the least recently accessed entries once a put goes
   * past 96.
   */
  static final int MAX_CACHED_TILES = 96;
  /**
   * Most tile requests that may await an answer at once; requestTile refuses new keys while 12 are
   * pending.
   */
  static final int MAX_PENDING_REQUESTS = 12;
  /**
   * A pending request older than this many milliseconds is purged, and its key may be requested
   * again.
   */
  static final long REQUEST_RETRY_MILLIS = 4_000;

  // Access-ordered so that eviction drops the least recently used tile first.
  private static final LinkedHashMap<TileKey, AdminMapProtocol.Tile> TILES =
      new LinkedHashMap<>(32, 0.75f, true);
  /**
   * Maps each requested tile key to the System.currentTimeMillis value at which its request was
   * reserved.
   */
  private static final Map<TileKey, Long> PENDING = new HashMap<>();
  /**
   * Keys listed by the current overview; requestTile and acceptTile ignore every other key.
   */
  private static final Set<TileKey> ADVERTISED = new HashSet<>();
  private static AdminMapProtocol.Overview overview;
  private static AdminMapProtocol.PlayerMarkers playerMarkers =
      new AdminMapProtocol.PlayerMarkers(List.of());
  private static boolean registered;

  private AdminMapClientState() {
  }

  public static synchronized void register() {
    // The flag check runs under the class lock, so repeated or concurrent calls add each receiver
    // only once.
    if (registered) {
      return;
    }
    registered = true;
    ClientPlayNetworking.registerGlobalReceiver(
        AdminMapProtocol.OPEN,
        (client, handler, buf, responseSender) -> {
          // Decoding happens in the receiver, so a malformed payload is logged and dropped before
          // anything is scheduled; only the decoded value goes to client.execute.
          try {
            AdminMapProtocol.Overview incoming = readOverview(buf);
            client.execute(() -> acceptOverview(client, incoming));
          } catch (RuntimeException exception) {
            RenrenixRpMod.LOGGER.warn(
                "Paquet d'ouverture de la carte administrative refusé.", exception);
          }
        });
    ClientPlayNetworking.registerGlobalReceiver(
        AdminMapProtocol.TILE,
        (client, handler, buf, responseSender) -> {
          try {
            AdminMapProtocol.Tile incoming = readTile(buf);
            client.execute(() -> acceptTile(client, incoming));
          } catch (RuntimeException exception) {
            RenrenixRpMod.LOGGER.warn(
                "Tuile de carte administrative refusée.", exception);
          }
        });
    ClientPlayNetworking.registerGlobalReceiver(
        AdminMapProtocol.PLAYERS,
        (client, handler, buf, responseSender) -> {
          try {
            AdminMapProtocol.PlayerMarkers incoming = readPlayerMarkers(buf);
            client.execute(() -> acceptPlayerMarkers(client, incoming));
          } catch (RuntimeException exception) {
            RenrenixRpMod.LOGGER.warn(
                "Positions de joueurs de la carte administrative refusées.",
                exception);
          }
        });
    ClientPlayNetworking.registerGlobalReceiver(
        AdminMapProtocol.CLOSE,
        (client, handler, buf, responseSender) -> {
          try {
            // CLOSE carries no payload, so any extra byte makes the packet invalid and it is
            // ignored.
            requireFullyRead(buf, "revocation");
            client.execute(() -> acceptRevocation(client));
          } catch (RuntimeException exception) {
            RenrenixRpMod.LOGGER.warn(
                "Révocation de carte administrative refusée.", exception);
          }
        });
  }

  /**
   * Trailing bytes after a valid payload throw DecoderException, a RuntimeException that the
   * receiver's catch logs as a rejected packet.
   */
  static AdminMapProtocol.Overview readOverview(class_2540 buf) {
    AdminMapProtocol.Overview decoded = AdminMapProtocol.readOverview(buf);
    requireFullyRead(buf, "overview");
    return decoded;
  }

  static AdminMapProtocol.Tile readTile(class_2540 buf) {
    AdminMapProtocol.Tile decoded = AdminMapProtocol.readTile(buf);
    requireFullyRead(buf, "tile");
    return decoded;
  }

  static AdminMapProtocol.PlayerMarkers readPlayerMarkers(class_2540 buf) {
    AdminMapProtocol.PlayerMarkers decoded = AdminMapProtocol.readPlayerMarkers(buf);
    requireFullyRead(buf, "player markers");
    return decoded;
  }

  public static boolean requestOpen() {
    return sendRequest(AdminMapProtocol::writeOpenRequest);
  }

  public static boolean requestRefresh() {
    // canSend is checked first so the cache is not wiped when no request can leave; ADVERTISED is
    // emptied too, so requestTile returns false until a new overview arrives.
    if (!canSend()) {
      return false;
    }
    clearTiles();
    notifyTerrainInvalidated();
    return sendRequest(AdminMapProtocol::writeRefreshRequest);
  }

  public static boolean requestPlayerMarkers(boolean enabled) {
    // Turning markers off empties the local list at once, whether or not the request is sent.
    if (!enabled) {
      synchronized (AdminMapClientState.class) {
        playerMarkers = new AdminMapProtocol.PlayerMarkers(List.of());
      }
    }
    return sendRequest(buf -> AdminMapProtocol.writePlayerMarkerRequest(buf, enabled));
  }

  public static synchronized AdminMapProtocol.PlayerMarkers playerMarkers() {
    return playerMarkers;
  }

  /**
   * Returns true only when a packet was sent. It refuses when the overview has no revision for the
   * dimension, when the key is unadvertised or cached, when it was requested under
   * REQUEST_RETRY_MILLIS ago, or when 12 are pending. Example: a request at t=0 blocks the same
   * key at t=3000; at t=4000 the purge drops it and a new request goes out.
   */
  public static boolean requestTile(String dimension, int regionX, int regionZ) {
    long now = System.currentTimeMillis();
    TileKey key;
    synchronized (AdminMapClientState.class) {
      Long revision = revisionFor(overview, dimension);
      if (revision == null) {
        return false;
      }
      // The key carries the overview's revision, so tiles cached under an older revision never
      // match.
      key = new TileKey(dimension, revision, regionX, regionZ);
      if (!ADVERTISED.contains(key) || TILES.containsKey(key)) {
        return false;
      }
      PENDING.entrySet().removeIf(
          entry -> now - entry.getValue() >= REQUEST_RETRY_MILLIS);
      Long pendingSince = PENDING.get(key);
      if (pendingSince != null && now - pendingSince < REQUEST_RETRY_MILLIS) {
        return false;
      }
      if (PENDING.size() >= MAX_PENDING_REQUESTS || !canSend()) {
        return false;
      }
      // Reserving the slot inside the lock stops concurrent callers from sending the same key
      // twice; the packet is written after the lock is released.
      PENDING.put(key, now);
    }
    class_2540 buf = PacketByteBufs.create();
    try {
      AdminMapProtocol.writeTileRequest(buf, dimension, regionX, regionZ);
      ClientPlayNetworking.send(AdminMapProtocol.REQUEST, buf);
      return true;
    } catch (RuntimeException exception) {
      synchronized (AdminMapClientState.class) {
        // Frees the reserved slot so a later call can retry at once.
        PENDING.remove(key);
      }
      RenrenixRpMod.LOGGER.warn(
          "Demande de tuile administrative impossible.", exception);
      return false;
    }
  }

  public static synchronized AdminMapProtocol.Overview overview() {
    return overview;
  }

  /**
   * Because TILES is access-ordered, this lookup moves the tile to the newest end of the eviction
   * order.
   */
  public static synchronized AdminMapProtocol.Tile tile(
      String dimension, long revision, int regionX, int regionZ) {
    return TILES.get(new TileKey(dimension, revision, regionX, regionZ));
  }

  public static synchronized int cachedTileCount(String dimension) {
    // Iterating the key set leaves the access order unchanged.
    return (int) TILES.keySet().stream().filter(key -> key.dimension.equals(dimension)).count();
  }

  /**
   * The screen notification runs after the lock is released and is itself deferred through
   * client.execute.
   */
  public static void clear() {
    synchronized (AdminMapClientState.class) {
      overview = null;
      playerMarkers = new AdminMapProtocol.PlayerMarkers(List.of());
      TILES.clear();
      PENDING.clear();
      ADVERTISED.clear();
    }
    notifyTerrainInvalidated();
  }

  private static boolean sendRequest(Consumer<class_2540> writer) {
    if (!canSend()) {
      return false;
    }
    class_2540 buf = PacketByteBufs.create();
    try {
      writer.accept(buf);
      ClientPlayNetworking.send(AdminMapProtocol.REQUEST, buf);
      return true;
    } catch (RuntimeException exception) {
      RenrenixRpMod.LOGGER.warn("Demande de carte administrative impossible.", exception);
      return false;
    }
  }

  private static boolean canSend() {
    // Sending needs a non-null method_1551 result, a non-null method_1562 on it, and
    // ClientPlayNetworking reporting the REQUEST channel as sendable.
    class_310 client = class_310.method_1551();
    return client != null
        && client.method_1562() != null
        && ClientPlayNetworking.canSend(AdminMapProtocol.REQUEST);
  }

  private static void acceptOverview(class_310 client, AdminMapProtocol.Overview incoming) {
    // A payload that arrives after ADMIN_MAP is no longer accepted is handled as a revocation.
    if (!StaffCapabilityClientState.mayAccept(StaffCapability.ADMIN_MAP)) {
      acceptRevocation(client);
      return;
    }
    synchronized (AdminMapClientState.class) {
      overview = incoming;
      // Replacing the advertised set also drops cached tiles and pending requests it no longer
      // lists, including those whose dimension revision changed.
      ADVERTISED.clear();
      ADVERTISED.addAll(advertisedKeys(incoming));
      TILES.keySet().removeIf(key -> !ADVERTISED.contains(key));
      PENDING.keySet().removeIf(key -> !ADVERTISED.contains(key));
    }
    // An open AdminMapScreen is updated in place; otherwise a new one opens with the current
    // field_1755 as its parent.
    if (client.field_1755 instanceof AdminMapScreen screen) {
      screen.acceptOverview(incoming);
      return;
    }
    class_437 parent = client.field_1755;
    client.method_1507(new AdminMapScreen(incoming, parent));
  }

  private static void acceptTile(class_310 client, AdminMapProtocol.Tile incoming) {
    if (!StaffCapabilityClientState.mayAccept(StaffCapability.ADMIN_MAP)) {
      acceptRevocation(client);
      return;
    }
    TileKey key = new TileKey(
        incoming.dimension(),
        incoming.revision(),
        incoming.regionX(),
        incoming.regionZ());
    synchronized (AdminMapClientState.class) {
      // The pending entry is released even for unadvertised tiles, so a stale answer does not keep
      // a request slot.
      PENDING.remove(key);
      if (!ADVERTISED.contains(key)) {
        return;
      }
      TILES.put(key, incoming);
      // The iterator's first key is the least recently accessed tile; with 97 entries one pass
      // removes it and leaves 96.
      while (TILES.size() > MAX_CACHED_TILES) {
        Iterator<TileKey> iterator = TILES.keySet().iterator();
        if (!iterator.hasNext()) {
          break;
        }
        iterator.next();
        iterator.remove();
      }
    }
    if (client.field_1755 instanceof AdminMapScreen screen) {
      screen.acceptTile(incoming);
    }
  }

  private static void acceptPlayerMarkers(
      class_310 client, AdminMapProtocol.PlayerMarkers incoming) {
    if (!StaffCapabilityClientState.mayAccept(StaffCapability.ADMIN_MAP)) {
      acceptRevocation(client);
      return;
    }
    synchronized (AdminMapClientState.class) {
      playerMarkers = incoming;
    }
    if (client.field_1755 instanceof AdminMapScreen screen) {
      screen.acceptPlayerMarkers(incoming);
    }
  }

  private static void acceptRevocation(class_310 client) {
    clear();
    if (client.field_1755 instanceof AdminMapScreen) {
      client.method_1507(null);
    }
  }

  /**
   * Unlike clear, this keeps the overview and the player markers.
   */
  private static synchronized void clearTiles() {
    TILES.clear();
    PENDING.clear();
    ADVERTISED.clear();
  }

  private static void notifyTerrainInvalidated() {
    class_310 client = class_310.method_1551();
    if (client == null) {
      return;
    }
    // The field_1755 check happens when the deferred task runs, not when it is scheduled.
    client.execute(() -> {
      class_437 current = client.field_1755;
      if (current instanceof AdminMapScreen screen) {
        screen.invalidateTerrain();
      }
    });
  }

  /**
   * A null overview gives an empty set; otherwise there is one key for each region of each
   * dimension, at that dimension's revision.
   */
  private static Set<TileKey> advertisedKeys(AdminMapProtocol.Overview source) {
    Set<TileKey> advertised = new HashSet<>();
    if (source == null) {
      return advertised;
    }
    for (AdminMapProtocol.DimensionOverview dimension : source.dimensions()) {
      for (AdminMapProtocol.RegionSummary region : dimension.regions()) {
        advertised.add(new TileKey(
            dimension.id(),
            dimension.revision(),
            region.regionX(),
            region.regionZ()));
      }
    }
    return advertised;
  }

  /**
   * Returns the first dimension with a matching id, or null when the overview, the id or a match
   * is missing.
   */
  private static Long revisionFor(AdminMapProtocol.Overview source, String dimensionId) {
    if (source == null || dimensionId == null) {
      return null;
    }
    for (AdminMapProtocol.DimensionOverview dimension : source.dimensions()) {
      if (dimension.id().equals(dimensionId)) {
        return dimension.revision();
      }
    }
    return null;
  }

  private static void requireFullyRead(class_2540 buf, String label) {
    if (buf.isReadable()) {
      throw new DecoderException(
          "Trailing administrative map " + label + " data: " + buf.readableBytes());
    }
  }

  /**
   * Equality covers all four fields, so one region under two revisions gives two distinct keys.
   */
  private record TileKey(String dimension, long revision, int regionX, int regionZ) {
  }
}
