/*
 * Carries a camp camera cue from the server to a client on one channel, as a record that is
 * checked on construction and then written or read in a fixed field order. sendCamera and
 * readCamera must keep the same sequence of fields and the same string caps, or the client will
 * misread every field after the first difference. Every cue that readCamera returns has gone
 * through the same constructor checks as one built on the server.
 */
package fr.renrenix.rp.camp;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Camp camera cue sent from the server to the watching client. */
public final class CampNetwork {
    /**
     * Both the sender and the client-side reader must use this channel id.
     */
    public static final class_2960 CAMERA = new class_2960("renrenix_rp", "camp_camera_v1");
    /**
     * Used both as the length cap on the write side and as the read limit, so the two sides agree.
     */
    static final int MAX_ID_LENGTH = 64;
    static final int MAX_DIMENSION_LENGTH = 256;
    /**
     * 1,400 ticks is 70 seconds at the usual 20 ticks per second. For example, elapsedTicks 1400
     * is accepted and 1401 throws.
     */
    static final int MAX_TICKS = 1_400;

    private CampNetwork() {
    }

    /**
     * points is empty or holds exactly the three shots of the path. The constructor refuses
     * anything readCamera would refuse, so an invalid cue is never sent.
     */
    public record CameraPacket(String instance, int template, String dimension, int elapsedTicks, int durationTicks,
                               boolean preview, boolean stop, List<CampCameraPath.Point> points) {
        public CameraPacket {
            // && binds tighter than ||, so a non-empty list must have exactly POINT_COUNT entries,
            // and every point must also pass CampCameraPath.valid against WORLD_LIMIT.
            if (instance == null || instance.isEmpty() || instance.length() > MAX_ID_LENGTH
                    || dimension == null || dimension.isEmpty() || dimension.length() > MAX_DIMENSION_LENGTH
                    || elapsedTicks < 0 || elapsedTicks > MAX_TICKS || durationTicks < 0 || durationTicks > MAX_TICKS
                    || points == null || !points.isEmpty() && points.size() != CampCameraPath.POINT_COUNT
                    || points.stream().anyMatch(point -> !CampCameraPath.valid(point, CampCameraPath.WORLD_LIMIT))) {
                throw new IllegalArgumentException("Invalid camp camera cue");
            }
            // List.copyOf takes an unmodifiable copy, so a caller changing its own list afterwards
            // does not alter the cue.
            points = List.copyOf(points);
        }
    }

    /** Nothing is sent to a client that did not register the channel. */
    public static void sendCamera(class_3222 player, CameraPacket packet) {
        // A null packet or player is dropped silently instead of throwing.
        if (player == null || packet == null || !ServerPlayNetworking.canSend(player, CAMERA)) return;
        class_2540 buffer = PacketByteBufs.create();
        // The strings are capped by the same constants that readCamera passes when reading them
        // back.
        buffer.method_10788(packet.instance(), MAX_ID_LENGTH);
        buffer.method_10804(packet.template());
        buffer.method_10788(packet.dimension(), MAX_DIMENSION_LENGTH);
        buffer.method_10804(packet.elapsedTicks());
        buffer.method_10804(packet.durationTicks());
        buffer.writeBoolean(packet.preview());
        buffer.writeBoolean(packet.stop());
        // A single byte is enough for the count, because the constructor allows only 0 or
        // POINT_COUNT points.
        buffer.writeByte(packet.points().size());
        for (CampCameraPath.Point point : packet.points()) {
            buffer.writeDouble(point.x());
            buffer.writeDouble(point.y());
            buffer.writeDouble(point.z());
            buffer.writeFloat(point.yaw());
            buffer.writeFloat(point.pitch());
        }
        ServerPlayNetworking.send(player, CAMERA, buffer);
    }

    /** Throws IllegalArgumentException (or the buffer's own exceptions) for a malformed cue. */
    public static CameraPacket readCamera(class_2540 buffer) {
        String instance = buffer.method_10800(MAX_ID_LENGTH);
        int template = buffer.method_10816();
        String dimension = buffer.method_10800(MAX_DIMENSION_LENGTH);
        int elapsed = buffer.method_10816();
        int duration = buffer.method_10816();
        boolean preview = buffer.readBoolean();
        boolean stop = buffer.readBoolean();
        // The count is read unsigned, so any byte gives 0 to 255 before the check below.
        int count = buffer.readUnsignedByte();
        // The count is rejected before the loop, so a bad count never drives how many doubles and
        // floats are read.
        if (count != 0 && count != CampCameraPath.POINT_COUNT) {
            throw new IllegalArgumentException("Invalid camp camera point count " + count);
        }
        List<CampCameraPath.Point> points = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            points.add(new CampCameraPath.Point(buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                    buffer.readFloat(), buffer.readFloat()));
        }
        // Leftover bytes mean the sender's layout differs, so the cue is refused instead of being
        // partly trusted.
        if (buffer.isReadable()) {
            throw new IllegalArgumentException("Trailing bytes in camp camera cue");
        }
        // Constructing the record runs the full validation again: empty or long strings, tick
        // ranges and invalid points all throw IllegalArgumentException here.
        return new CameraPacket(instance, template, dimension, elapsed, duration, preview, stop, points);
    }
}
