/*
 * Decodes a guild management snapshot: a fixed header, a guild catalogue with members, then up to
 * two optional trailing extensions read in order. Each extension starts with a version byte, 1 for
 * player progression and 2 for property labels. The reader marks its position first and resets to
 * it when the version does not match or decoding fails, so a payload without the extension still
 * parses. Property labels are applied to the decoded guilds by guild id.
 */
package fr.renrenix.rp.client.ui.model;

import java.util.ArrayList;
import java.util.HashMap;

import net.minecraft.class_2540;

public final class GuildManagementSnapshotCodec {
    private GuildManagementSnapshotCodec() {}

    public static GuildManagementSnapshot read(class_2540 buffer) {
        int npcId = buffer.readInt();
        String npcName = buffer.method_19772();
        String accessLabel = buffer.method_19772();
        int initialPage = buffer.readInt();
        int selectedGuildId = buffer.readInt();
        // Counts are clamped rather than rejected: -3 reads no guild, and 800 reads only 500.
        int count = Math.max(0, Math.min(500, buffer.readInt()));
        ArrayList<GuildManagementSnapshot.GuildEntry> guilds = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            int id = buffer.readInt();
            String name = buffer.method_10800(64);
            int leaderCode = buffer.readInt();
            int reputation = buffer.readInt();
            int propertyId = buffer.readInt();
            long bankBalance = buffer.readLong();
            String diplomacy = buffer.method_10800(512);
            int memberCount = Math.max(0, Math.min(500, buffer.readInt()));
            ArrayList<GuildManagementSnapshot.MemberEntry> members = new ArrayList<>();
            for (int memberIndex = 0; memberIndex < memberCount; memberIndex++) {
                members.add(new GuildManagementSnapshot.MemberEntry(buffer.readInt(), buffer.method_10800(32), buffer.method_10800(64)));
            }
            // The short constructor sets each guild's default label, "ID n" or "aucune", until the
            // labels extension replaces it.
            guilds.add(new GuildManagementSnapshot.GuildEntry(id, name, leaderCode, reputation, propertyId, bankBalance, diplomacy, members));
        }
        // The player extension must be read first: if the next byte is 2, readOptionalPlayer
        // resets and returns null, which leaves that byte for the labels reader.
        GuildManagementSnapshot.PlayerProgressionSnapshot player = readOptionalPlayer(buffer);
        readOptionalPropertyLabels(buffer, guilds);
        return new GuildManagementSnapshot(npcId, npcName, accessLabel, initialPage, selectedGuildId, guilds, player);
    }

    private static void readOptionalPropertyLabels(
            class_2540 buffer, ArrayList<GuildManagementSnapshot.GuildEntry> guilds) {
        // Needs at least the version byte and the four-byte count.
        if (buffer.readableBytes() < 5) return;
        buffer.markReaderIndex();
        try {
            int version = buffer.readUnsignedByte();
            if (version != 2) {
                buffer.resetReaderIndex();
                return;
            }
            int count = buffer.readInt();
            // Thrown so that the catch below handles it and rewinds to the mark.
            if (count < 0 || count > 500) {
                throw new IllegalArgumentException("Invalid property label count");
            }
            HashMap<Integer, String> labels = new HashMap<>();
            for (int index = 0; index < count; index++) {
                // If a guild id appears twice, the last label read is kept.
                labels.put(buffer.readInt(), buffer.method_10800(64));
            }
            // Runs only after every label has been read, so a failure part way through leaves all
            // the default labels in place. Guilds without an entry keep their label, and a blank
            // label goes back to the default in the GuildEntry constructor.
            guilds.replaceAll(guild -> new GuildManagementSnapshot.GuildEntry(
                    guild.id(), guild.name(), guild.leaderCode(), guild.reputation(), guild.propertyId(),
                    guild.bankBalance(), guild.diplomacy(), guild.members(),
                    labels.getOrDefault(guild.id(), guild.propertyLabel())));
        } catch (RuntimeException ignored) {
            // Rewinds to the version byte, so the extension's bytes stay unread.
            buffer.resetReaderIndex();
        }
    }

    /** Extension optionnelle après le catalogue ; null si elle est absente ou mal formée. */
    public static GuildManagementSnapshot.PlayerProgressionSnapshot readOptionalPlayer(class_2540 buffer) {
        // Needs the version byte and the presence flag.
        if (buffer == null || buffer.readableBytes() < 2) return null;
        buffer.markReaderIndex();
        try {
            int version = buffer.readUnsignedByte();
            if (version != 1) {
                buffer.resetReaderIndex();
                return null;
            }
            // A false flag returns null with both bytes consumed, so a labels extension after it
            // starts at the right byte.
            if (!buffer.readBoolean()) return null;
            // Arguments follow the wire order: rpName, code, job, rank, four ints for reputation
            // and quest counts, eligible, reviewStatus, reviewRank, targetRank.
            return new GuildManagementSnapshot.PlayerProgressionSnapshot(
                    buffer.method_10800(96), buffer.readInt(), buffer.method_10800(64), buffer.method_10800(8),
                    buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt(),
                    buffer.readBoolean(), buffer.method_10800(16), buffer.method_10800(8), buffer.method_10800(8));
        } catch (RuntimeException ignored) {
            // Undoes any partial read; the labels reader then sees version byte 1 and leaves it in
            // place.
            buffer.resetReaderIndex();
            return null;
        }
    }
}
