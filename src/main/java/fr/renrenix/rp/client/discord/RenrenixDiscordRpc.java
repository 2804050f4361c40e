/*
 * Keeps a Discord Rich Presence activity in step with the status the server sends. Callers on any
 * thread use the synchronized register, updateServerStatus and onDisconnected, which build the
 * activity JSON and queue a send on one daemon worker thread, so only that thread ever touches the
 * connection. send opens the IPC connection on first need, handshakes, then writes a SET_ACTIVITY
 * frame and reads one reply. Any failure closes the connection, so the next send reconnects from
 * scratch. Connection hides whether the transport is a Windows named pipe or a Unix domain socket.
 */
package fr.renrenix.rp.client.discord;

import com.google.gson.JsonObject;

import fr.renrenix.rp.RenrenixRpMod;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Discord Rich Presence while playing on the server: the roleplay name and the player count that
 * the server sends, and the time since joining. Talks to the local Discord client over its IPC
 * socket (pipe on Windows) on a worker thread; without Discord, or without an application id
 * (system property renrenix.discordApplicationId), nothing is shown and nothing fails.
 */
public final class RenrenixDiscordRpc {
    static final String APPLICATION_ID_PROPERTY = "renrenix.discordApplicationId";
    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;
    /**
     * Upper bound on a reply's declared length; a larger or negative length is treated as a broken
     * stream instead of being allocated.
     */
    private static final int MAX_INCOMING_BYTES = 64 * 1024;
    /**
     * Null until register runs, so updates and disconnects before then do nothing.
     */
    private static ExecutorService worker;
    /**
     * Read once by register; an empty value turns every update and clear into a no-op.
     */
    private static String applicationId = "";
    /** Worker thread only. */
    private static Connection connection;
    /** Epoch seconds of the first status of the current connection; 0 while disconnected. */
    private static long startedAt;

    private RenrenixDiscordRpc() {
    }

    /** Idempotent. */
    public static synchronized void register() {
        if (worker != null) return;
        // Trimmed, so a whitespace-only property also counts as empty.
        applicationId = System.getProperty(APPLICATION_ID_PROPERTY, "").trim();
        // One thread runs the sends in submission order, so a clear queued after an update cannot
        // overtake it. Being a daemon, it does not keep the JVM alive.
        worker = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "renrenix-discord-rpc");
            thread.setDaemon(true);
            return thread;
        });
    }

    public static synchronized void updateServerStatus(String rpName, int online, int maxPlayers) {
        if (worker == null || applicationId.isEmpty()) return;
        // Only the first status after a reset sets the start time, so later player-count changes
        // keep the same elapsed timer.
        if (startedAt == 0L) startedAt = System.currentTimeMillis() / 1000L;
        // Built under the lock, so the queued task carries a fixed snapshot of the values.
        JsonObject activity = activity(rpName, online, maxPlayers, startedAt);
        worker.execute(() -> send(activity));
    }

    /** Clears the presence, and the join time with it. */
    public static synchronized void onDisconnected() {
        // Reset even when presence is disabled, so a later session starts a fresh timer.
        startedAt = 0L;
        if (worker == null || applicationId.isEmpty()) return;
        // A null activity; if no connection is open, send returns without opening one.
        worker.execute(() -> send(null));
    }

    static JsonObject activity(String rpName, int online, int maxPlayers, long startedAt) {
        JsonObject activity = new JsonObject();
        // A null or blank name falls back to "Renrenix"; otherwise it is stripped and cut to its
        // first 128 characters.
        String name = rpName == null || rpName.isBlank() ? "Renrenix" : rpName.strip();
        activity.addProperty("details", name.length() > 128 ? name.substring(0, 128) : name);
        // Negative counts clamp to zero: online -1 with max 20 gives "0/20 joueurs".
        activity.addProperty("state", Math.max(0, online) + "/" + Math.max(0, maxPlayers) + " joueurs");
        JsonObject timestamps = new JsonObject();
        timestamps.addProperty("start", startedAt);
        activity.add("timestamps", timestamps);
        return activity;
    }

    /** A null activity clears the presence. Any IPC failure drops the connection for a retry. */
    private static void send(JsonObject activity) {
        try {
            if (connection == null) {
                // Opening a connection only to clear the presence is skipped.
                if (activity == null) return;
                connection = Connection.open();
                // No Discord client found; nothing is kept, so the next send tries again.
                if (connection == null) return;
                JsonObject handshake = new JsonObject();
                handshake.addProperty("v", 1);
                handshake.addProperty("client_id", applicationId);
                connection.write(OP_HANDSHAKE, handshake);
                // Each write is followed by reading exactly one reply frame, keeping requests and
                // replies paired on the stream.
                connection.read();
            }
            JsonObject args = new JsonObject();
            args.addProperty("pid", ProcessHandle.current().pid());
            // With a null activity, Gson stores JSON null, which clears the presence.
            args.add("activity", activity);
            JsonObject command = new JsonObject();
            command.addProperty("cmd", "SET_ACTIVITY");
            command.add("args", args);
            command.addProperty("nonce", UUID.randomUUID().toString());
            connection.write(OP_FRAME, command);
            connection.read();
        } catch (IOException | RuntimeException exception) {
            RenrenixRpMod.LOGGER.debug("Discord RPC indisponible : {}", exception.toString());
            closeQuietly();
        }
    }

    private static void closeQuietly() {
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ignored) {
                // The connection is dropped either way.
            }
            // Cleared even if close threw, so the next send reconnects.
            connection = null;
        }
    }

    /** Frames are: opcode and length as little-endian ints, then UTF-8 JSON. */
    private static final class Connection {
        private final SocketChannel socket;
        private final RandomAccessFile pipe;

        private Connection(SocketChannel socket, RandomAccessFile pipe) {
            this.socket = socket;
            this.pipe = pipe;
        }

        /** discord-ipc-0 to 9; null when no Discord client listens. */
        static Connection open() {
            boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
            // Indices 0 to 9 are tried in order, and the first that opens is returned.
            for (int index = 0; index < 10; index++) {
                try {
                    if (windows) {
                        // On Windows, opening the pipe is the connection; a missing pipe throws an
                        // IOException, which moves on to the next index.
                        return new Connection(null, new RandomAccessFile("\\\\.\\pipe\\discord-ipc-" + index, "rw"));
                    }
                    // Directories from these variables are checked in this order before /tmp. A
                    // socket file that exists but refuses the connection throws, and the loop
                    // skips straight to the next index, not to the next directory.
                    for (String variable : new String[] {"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"}) {
                        String directory = System.getenv(variable);
                        if (directory != null && Files.exists(Path.of(directory, "discord-ipc-" + index))) {
                            return unix(Path.of(directory, "discord-ipc-" + index));
                        }
                    }
                    if (Files.exists(Path.of("/tmp", "discord-ipc-" + index))) {
                        return unix(Path.of("/tmp", "discord-ipc-" + index));
                    }
                } catch (IOException ignored) {
                    // Try the next socket.
                }
            }
            return null;
        }

        private static Connection unix(Path path) throws IOException {
            SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
            try {
                // The channel is closed on a failed connect so it is not leaked.
                channel.connect(UnixDomainSocketAddress.of(path));
            } catch (IOException exception) {
                channel.close();
                throw exception;
            }
            return new Connection(channel, null);
        }

        void write(int opcode, JsonObject payload) throws IOException {
            byte[] json = payload.toString().getBytes(StandardCharsets.UTF_8);
            // An 8-byte header precedes the JSON. For example, opcode 1 with the payload "{}"
            // gives 01 00 00 00 02 00 00 00 followed by the two JSON bytes.
            ByteBuffer frame = ByteBuffer.allocate(8 + json.length).order(ByteOrder.LITTLE_ENDIAN);
            frame.putInt(opcode).putInt(json.length).put(json).flip();
            // A socket write may be partial, so it loops until the buffer is drained. The pipe
            // gets the whole backing array at once, which is exactly the frame because it was
            // allocated to size.
            if (socket != null) {
                while (frame.hasRemaining()) socket.write(frame);
            } else {
                pipe.write(frame.array());
            }
        }

        /** Reads and discards one reply frame. */
        void read() throws IOException {
            ByteBuffer header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
            fill(header);
            // The reply's opcode is ignored.
            header.getInt();
            int length = header.getInt();
            if (length < 0 || length > MAX_INCOMING_BYTES) throw new IOException("Trame Discord invalide");
            // The payload is read in full so the next frame starts aligned, then dropped.
            fill(ByteBuffer.allocate(length));
        }

        private void fill(ByteBuffer buffer) throws IOException {
            if (socket != null) {
                // A read of -1 means the peer closed the socket; the loop also absorbs partial
                // reads.
                while (buffer.hasRemaining()) {
                    if (socket.read(buffer) < 0) throw new IOException("Discord a fermé la connexion");
                }
            } else {
                // readFully blocks until the array is full. The position is moved to the limit to
                // match the socket path, so the flip below behaves the same for both.
                pipe.readFully(buffer.array());
                buffer.position(buffer.limit());
            }
            // Flipping makes the buffer readable from the start, which the header's getInt calls
            // rely on.
            buffer.flip();
        }

        void close() throws IOException {
            // Exactly one of the two is set, depending on how the connection was opened.
            if (socket != null) socket.close();
            if (pipe != null) pipe.close();
        }
    }
}
