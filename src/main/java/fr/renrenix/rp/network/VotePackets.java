/*
 * Encodes and decodes the vote-menu packets between server and client. Each send method has a
 * matching read method that consumes fields in exactly the order the send writes them. The menu
 * packet carries a version byte, a site count, one id/status/deadline triple per site sorted by
 * wire id, and then a confirmed reward count. Links are checked by VoteLinkPolicy on both sides,
 * and error text is flattened and capped before it is written. Site selections from the client go
 * through a registered receiver, and disconnects clear the player's state in VoteMenuService.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.vote.VoteLinkPolicy;
import fr.renrenix.rp.vote.VoteMenuService;
import fr.renrenix.rp.vote.VoteMenuSnapshot;
import fr.renrenix.rp.vote.VoteSite;
import fr.renrenix.rp.vote.VoteSiteStatus;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class VotePackets {
    /**
     * Version 2 adds the per-site revote deadline; readMenu still accepts version 1 payloads, and
     * leaves every deadline at 0 for them.
     */
    private static final int MENU_PROTOCOL_VERSION = 2;
    private static final int MAX_LINK_LENGTH = 1024;
    private static final int MAX_ERROR_LENGTH = 180;

    public static final class_2960 OPEN_MENU = new class_2960("renrenix_rp", "open_vote_menu");
    public static final class_2960 SELECT_SITE = new class_2960("renrenix_rp", "select_vote_site");
    public static final class_2960 OPEN_LINK = new class_2960("renrenix_rp", "open_vote_link");
    public static final class_2960 LINK_ERROR = new class_2960("renrenix_rp", "vote_link_error");

    private VotePackets() {}

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(
            SELECT_SITE,
            (server, player, handler, buffer, responseSender) -> {
                // Unknown or inactive sites are dropped without a reply. The selection is queued
                // with server.execute, so VoteMenuService.select runs through the server's
                // executor rather than inside the receiver callback.
                int wireId = buffer.method_10816();
                VoteSite.byWireId(wireId)
                    .filter(VoteSite::active)
                    .ifPresent(site -> server.execute(() -> VoteMenuService.select(player, site)));
            }
        );
        // Clears per-player menu state when a connection closes, keyed by the value read from the
        // handler's field_14140.
        ServerPlayConnectionEvents.DISCONNECT.register(
            (handler, server) -> VoteMenuService.forget(handler.field_14140.method_5667())
        );
    }

    public static boolean sendMenu(class_3222 player, VoteMenuSnapshot snapshot) {
        // Returns false without sending when an argument is null or the client has not registered
        // OPEN_MENU, so the caller knows the menu was not shown.
        if (player == null || snapshot == null || !ServerPlayNetworking.canSend(player, OPEN_MENU)) return false;
        var buffer = new class_2540(Unpooled.buffer());
        buffer.writeByte(MENU_PROTOCOL_VERSION);
        List<VoteSite> sites = sitesByWireId();
        buffer.method_10804(sites.size());
        for (VoteSite site : sites) {
            buffer.method_10804(site.wireId());
            buffer.method_10804(snapshot.status(site).wireId());
            buffer.writeLong(snapshot.nextVoteAtEpochMillis(site));
        }
        buffer.method_10804(snapshot.confirmedRewardCount());
        ServerPlayNetworking.send(player, OPEN_MENU, buffer);
        return true;
    }

    public static VoteMenuSnapshot readMenu(class_2540 buffer) {
        int version = buffer.readUnsignedByte();
        if (version != 1 && version != 2) {
            throw new IllegalArgumentException("Version de menu de vote inconnue : " + version);
        }
        int count = buffer.method_10816();
        // A count that differs from the number of VoteSite constants is rejected before any entry
        // is read, so every site, inactive ones included, must appear exactly once.
        if (count != VoteSite.values().length) {
            throw new IllegalArgumentException("Nombre de sites de vote invalide : " + count);
        }
        // Both arrays are indexed by wire id, so the result follows wire-id order whatever order
        // the entries arrive in.
        VoteSiteStatus[] byWireId = new VoteSiteStatus[VoteSite.values().length];
        long[] nextVoteAt = new long[VoteSite.values().length];
        for (int index = 0; index < count; index++) {
            VoteSite site = VoteSite.byWireId(buffer.method_10816())
                .orElseThrow(() -> new IllegalArgumentException("Identifiant de site invalide."));
            VoteSiteStatus status = VoteSiteStatus.byWireId(buffer.method_10816())
                .orElseThrow(() -> new IllegalArgumentException("Statut de site invalide."));
            if (byWireId[site.wireId()] != null) {
                throw new IllegalArgumentException("Site de vote dupliqué.");
            }
            byWireId[site.wireId()] = status;
            if (version >= 2) {
                long deadline = buffer.readLong();
                if (deadline < 0L) {
                    throw new IllegalArgumentException("Échéance de revote invalide.");
                }
                nextVoteAt[site.wireId()] = deadline;
            }
        }
        var ordered = new ArrayList<VoteSiteStatus>(byWireId.length);
        Collections.addAll(ordered, byWireId);
        if (ordered.contains(null)) {
            throw new IllegalArgumentException("Statut de site manquant.");
        }
        var orderedDeadlines = new ArrayList<Long>(nextVoteAt.length);
        for (long deadline : nextVoteAt) orderedDeadlines.add(deadline);
        int confirmedRewardCount = buffer.method_10816();
        // The reward total may range from 0 up to the number of sites; with three sites, for
        // example, 4 is rejected.
        if (confirmedRewardCount < 0 || confirmedRewardCount > VoteSite.values().length) {
            throw new IllegalArgumentException("Total de récompenses invalide.");
        }
        return new VoteMenuSnapshot(ordered, orderedDeadlines, confirmedRewardCount);
    }

    public static void sendOpenLink(class_3222 player, VoteSite site, String url) {
        // The URL is checked here and again in readOpenLink. A refused URL, or a client without
        // the OPEN_LINK channel, makes this return silently.
        if (player == null || site == null || !VoteLinkPolicy.isAllowed(site, url)
            || !ServerPlayNetworking.canSend(player, OPEN_LINK)) return;
        var buffer = new class_2540(Unpooled.buffer());
        buffer.method_10804(site.wireId());
        buffer.method_10788(url, MAX_LINK_LENGTH);
        ServerPlayNetworking.send(player, OPEN_LINK, buffer);
    }

    public static LinkResponse readOpenLink(class_2540 buffer) {
        VoteSite site = VoteSite.byWireId(buffer.method_10816())
            .orElseThrow(() -> new IllegalArgumentException("Identifiant de site invalide."));
        String url = buffer.method_10800(MAX_LINK_LENGTH);
        if (!VoteLinkPolicy.isAllowed(site, url)) {
            throw new IllegalArgumentException("Lien de vote non autorisé.");
        }
        return new LinkResponse(site, url);
    }

    public static void sendLinkError(class_3222 player, VoteSite site, String message) {
        if (player == null || site == null || !ServerPlayNetworking.canSend(player, LINK_ERROR)) return;
        var buffer = new class_2540(Unpooled.buffer());
        buffer.method_10804(site.wireId());
        // cleanError already cuts the text to MAX_ERROR_LENGTH, which is the same limit passed
        // when writing and when reading.
        buffer.method_10788(cleanError(message), MAX_ERROR_LENGTH);
        ServerPlayNetworking.send(player, LINK_ERROR, buffer);
    }

    public static ErrorResponse readLinkError(class_2540 buffer) {
        VoteSite site = VoteSite.byWireId(buffer.method_10816())
            .orElseThrow(() -> new IllegalArgumentException("Identifiant de site invalide."));
        return new ErrorResponse(site, buffer.method_10800(MAX_ERROR_LENGTH));
    }

    private static String cleanError(String message) {
        // A null or blank message becomes the default unavailability text. Otherwise line breaks
        // become spaces and the text is trimmed, then cut to 180 chars, so a 200-char message
        // keeps its first 180.
        String clean = message == null || message.isBlank()
            ? "Le site de vote est temporairement indisponible."
            : message.replace('\n', ' ').replace('\r', ' ').trim();
        return clean.length() <= MAX_ERROR_LENGTH ? clean : clean.substring(0, MAX_ERROR_LENGTH);
    }

    private static List<VoteSite> sitesByWireId() {
        return Arrays.stream(VoteSite.values())
            .sorted(Comparator.comparingInt(VoteSite::wireId))
            .toList();
    }

    public record LinkResponse(VoteSite site, String url) {
        // Données immuables décodées depuis le paquet serveur.
    }

    public record ErrorResponse(VoteSite site, String message) {
        // Données immuables décodées depuis le paquet serveur.
    }
}
