/*
 * Runs the justice desk on the server. open and openCrystal check that the player stands at a
 * valid justice NPC or crystal block, then sendSnapshot stores a fresh one-shot JusticeDeskSession
 * in SESSIONS and sends a JusticeDeskSnapshot on OPEN. The client answers on ACTION with the
 * source id, that ticket and an action. register queues act on the server thread, which consumes
 * the session, checks presence again, runs the payment or decision, and reopens the view with a
 * new ticket. write and read define the snapshot layout that both sides share.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.blocks.ModBlocks;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.JusticeManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.items.RpDocumentItem;
import fr.renrenix.rp.npc.NpcServiceAccess;
import fr.renrenix.rp.utils.RpText;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Server-authoritative networking for the justice desk. */
public final class JusticeDeskPackets {
    public static final class_2960 OPEN = new class_2960("renrenix_rp", "open_justice_desk");
    /**
     * Client payload: source id, ticket, an unsigned action byte, then whatever
     * JusticeDeskAction.read consumes for that action, with no bytes left over.
     */
    public static final class_2960 ACTION = new class_2960("renrenix_rp", "justice_desk_action");
    /**
     * This code does nothing of its own: act falls through to reopening the view, which sends a
     * fresh snapshot and ticket.
     */
    public static final int REFRESH = 0;
    public static final int PAY_HELD_RECEIPT = 1;
    /**
     * Holds at most one pending session per player UUID, and each new snapshot replaces the
     * previous one, so only the latest ticket works. An entry is removed after a valid action or
     * when the player disconnects.
     */
    private static final Map<UUID, JusticeDeskSession> SESSIONS = new HashMap<>();

    private JusticeDeskPackets() {}

    public static void register() {
        ServerPlayNetworking.registerGlobalReceiver(ACTION, (server, player, handler, buffer, sender) -> {
            final int npcId;
            final UUID ticket;
            final int action;
            final JusticeDeskAction decision;
            // If a read fails on a short or malformed payload, the RuntimeException is caught
            // below and the packet is ignored.
            try {
                npcId = buffer.method_10816();
                ticket = buffer.method_10790();
                action = buffer.readUnsignedByte();
                // The action code is passed in so JusticeDeskAction.read can consume any extra
                // fields that action carries.
                decision = JusticeDeskAction.read(buffer, action);
                // Leftover bytes mean the payload does not match the expected layout, so the
                // packet is dropped without any reply.
                if (buffer.isReadable()) return;
                server.execute(() -> act(player, npcId, ticket, decision));
            } catch (RuntimeException ignored) { return; }
        });
        ServerPlayConnectionEvents.DISCONNECT.register((ServerPlayConnectionEvents.Disconnect) (handler, server) -> SESSIONS.remove(handler.field_14140.method_5667()));
    }

    public static void open(class_3222 player, NpcManager.Npc candidate) {
        // The NPC is looked up again by id on the player's server, so the checks use the
        // registry's current NPC and not the caller's copy; a null candidate fails available.
        final NpcManager.Npc npc = candidate == null ? null : NpcManager.get(player.method_5682(), candidate.id);
        if (!available(player, npc) || !NpcServiceAccess.requireIdentity(player)) return;
        sendSnapshot(player, npc.id, npc.name, null);
    }

    public static void openCrystal(class_3222 player, class_2338 pos) {
        final JusticeDeskSession.Crystal crystal = new JusticeDeskSession.Crystal(player.method_37908().method_27983().method_29177().toString(),
            pos.method_10263(), pos.method_10264(), pos.method_10260());
        if (!availableCrystal(player, crystal) || !NpcServiceAccess.requireIdentity(player)) return;
        // Crystal sessions use source id 0, so the client must send 0 back as the NPC id for
        // consume to accept its action.
        sendSnapshot(player, 0, "Cristal de Justice", crystal);
    }

    private static void sendSnapshot(class_3222 player, int sourceId, String name, JusticeDeskSession.Crystal crystal) {
        sendSnapshot(player, sourceId, name, crystal, "");
    }

    private static void sendSnapshot(class_3222 player, int sourceId, String name, JusticeDeskSession.Crystal crystal, String result) {
        // A client that cannot receive OPEN gets only a chat line and no session is stored, so any
        // later ACTION from it is ignored.
        if (!ServerPlayNetworking.canSend(player, OPEN)) {
            player.method_7353(RpText.info("Greffe : les avis sont consultables auprès de ce guichet. Utilisez votre reçu personnel pour régler une amende."), false);
            return;
        }
        // A new random ticket ties the next ACTION to this exact view; put replaces any earlier
        // session for this player.
        final UUID ticket = UUID.randomUUID();
        SESSIONS.put(player.method_5667(), new JusticeDeskSession(sourceId, ticket, System.currentTimeMillis(), crystal));
        final var own = JusticeManager.getRecord(player.method_5682(), player.method_5667());
        final String ownCase = own == null ? "Aucun dossier judiciaire à votre nom."
            : "Situation : " + own.judicialSignal()
            + "\nAmendes dues : " + MoneyManager.describeValue(own.pendingFines)
            + "\nAmendes réglées : " + MoneyManager.describeValue(own.paidFines)
            + (own.wanted ? "\nMotif de l’avis : " + own.wantedReason : "")
            + (own.sentence.isBlank() ? "" : "\nPeine prononcée : " + own.sentence);
        // At most 80 wanted records are listed, the same cap read enforces; player codes are
        // zero-padded to four digits, so 42 becomes 0042.
        final List<JusticeDeskSnapshot.Notice> notices = JusticeManager.listWanted(player.method_5682()).stream()
            .limit(80L)
            .map(record -> new JusticeDeskSnapshot.Notice(String.format("%04d", record.playerCode), record.playerName,
                MoneyManager.describeCoins(record.bounty, record.bountyCoinType),
                record.wantedReason.isBlank() ? "Aucun motif public précisé." : record.wantedReason))
            .toList();
        // Decisions are offered only to NPC sessions whose NPC still passes available; crystal
        // sessions always get false and empty target and cell lists.
        final boolean canDecide = crystal == null && available(player, NpcManager.get(player.method_5682(), sourceId));
        // Targets are online players who finished first join and have a positive code, sorted by
        // code and capped at 256 to fit read's limit.
        final List<JusticeDeskSnapshot.Target> targets = canDecide
            ? player.method_5682().method_3760().method_14571().stream()
                .filter(target -> RpDataManager.get(target).isFirstJoinCompleted() && RpDataManager.get(target).getPlayerCode() > 0)
                .sorted(Comparator.comparingInt(target -> RpDataManager.get(target).getPlayerCode()))
                .limit(256L)
                .map(target -> new JusticeDeskSnapshot.Target(RpDataManager.get(target).getPlayerCode(), RpDataManager.get(target).getDisplayName(target.method_5477().getString())))
                .toList()
            : List.of();
        // Cells are capped at 128, the limit read accepts.
        final List<JusticeDeskSnapshot.Cell> cells = canDecide
            ? JusticeManager.listJails(player.method_5682()).stream()
                .limit(128L)
                .map(cell -> new JusticeDeskSnapshot.Cell(cell.id, cell.prisonName, cell.cellName))
                .toList()
            : List.of();
        final var snapshot = new JusticeDeskSnapshot(sourceId, ticket, name, ownCase, hasPayableReceipt(player), notices, canDecide, targets, cells, result);
        final class_2540 buffer = new class_2540(Unpooled.buffer());
        write(buffer, snapshot);
        ServerPlayNetworking.send(player, OPEN, buffer);
    }

    private static boolean available(final class_3222 player, final NpcManager.Npc npc) {
        // Every condition must hold. active must be Boolean.TRUE, so null counts as inactive. The
        // role must be justice and justice must be enabled. The player must be in the NPC's world,
        // and method_5649 for the NPC position must not exceed 64.
        return npc != null && Boolean.TRUE.equals(npc.active) && "justice".equals(npc.role)
            && RenrenixConfig.get(player.method_5682()).justiceEnabled
            && player.method_37908().method_27983().method_29177().toString().equals(npc.world)
            && player.method_5649(npc.x, npc.y, npc.z) <= 64D;
    }

    private static boolean availableCrystal(final class_3222 player, final JusticeDeskSession.Crystal crystal) {
        if (crystal == null || !RenrenixConfig.get(player.method_5682()).justiceEnabled
                || !player.method_37908().method_27983().method_29177().toString().equals(crystal.world())) return false;
        final class_2338 pos = new class_2338(crystal.x(), crystal.y(), crystal.z());
        // The check is measured from the block centre (+0.5 per axis). The position must also pass
        // method_22340 and still hold ModBlocks.CRISTAL_JUSTICE, so a removed crystal ends the
        // service.
        return player.method_5649(pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D) <= 64D
            && player.method_51469().method_22340(pos)
            && player.method_51469().method_8320(pos).method_27852(ModBlocks.CRISTAL_JUSTICE);
    }

    private static void act(final class_3222 player, final int npcId, final UUID ticket, final int action) {
        act(player, npcId, ticket, JusticeDeskAction.simple(action));
    }

    private static void act(final class_3222 player, final int npcId, final UUID ticket, final JusticeDeskAction decision) {
        final JusticeDeskSession session = SESSIONS.get(player.method_5667());
        // A missing session, a wrong id or ticket, a reused ticket or an expired session makes the
        // action a silent no-op, and the stored entry is left as it is.
        if (session == null || !session.consume(npcId, ticket, System.currentTimeMillis())) return;
        final JusticeDeskSession.Crystal crystal = session.crystal();
        // npc stays null for crystal sessions; it is only used on the crystal == null path, where
        // available has already proved it non-null.
        final NpcManager.Npc npc = crystal == null ? NpcManager.get(player.method_5682(), npcId) : null;
        final boolean present = crystal == null ? available(player, npc) : availableCrystal(player, crystal);
        if (!present || !NpcServiceAccess.requireIdentity(player)) {
            SESSIONS.remove(player.method_5667());
            player.method_7353(RpText.error("Rapprochez-vous du greffier avec votre plaquette personnelle."), false);
            return;
        }
        // The session is removed before acting, so the ticket cannot be reused even if the action
        // below fails.
        SESSIONS.remove(player.method_5667());
        // Decisions are reserved for NPC sessions; a crystal user gets an error and a refreshed
        // crystal view.
        if (decision.decision()) {
            if (crystal != null) {
                player.method_7353(RpText.error("Ces décisions se prennent auprès du PNJ du greffe."), false);
                openCrystal(player, new class_2338(crystal.x(), crystal.y(), crystal.z()));
                return;
            }
            // The outcome message goes both to chat and into the result field of the fresh
            // snapshot.
            final var outcome = JusticeDeskOperations.perform(player, decision);
            player.method_7353(outcome.success() ? RpText.success(outcome.message()) : RpText.error(outcome.message()), false);
            sendSnapshot(player, npc.id, npc.name, null, outcome.message());
            return;
        }
        if (decision.action() == PAY_HELD_RECEIPT) {
            // The receipt is checked again here because the item in hand may have changed since
            // the snapshot was built.
            if (hasPayableReceipt(player)) RpDocumentItem.payHeldFineReceipt(player);
            else player.method_7353(RpText.error("Tenez votre propre reçu d’amende non réglé en main."), false);
        }
        // Every non-decision action ends here, and reopening issues a new session and ticket.
        if (crystal == null) open(player, npc);
        else openCrystal(player, new class_2338(crystal.x(), crystal.y(), crystal.z()));
    }

    private static boolean hasPayableReceipt(final class_3222 player) {
        final class_1799 stack = player.method_6047();
        final class_2487 nbt = stack.method_7969();
        // The stack from method_6047 must be a document with NBT, flagged RenrenixFineReceipt, not
        // FinePaid, with FineAmount above 0 and FineCode equal to the player's own code. For
        // example, a receipt with FineCode 42 held by player 17 fails.
        return RpDocumentItem.isDocument(stack) && nbt != null
            && nbt.method_10577("RenrenixFineReceipt")
            && !nbt.method_10577("FinePaid")
            && nbt.method_10550("FineAmount") > 0
            && nbt.method_10550("FineCode") == RpDataManager.get(player).getPlayerCode();
    }

    public static void write(final class_2540 buffer, final JusticeDeskSnapshot snapshot) {
        // This is layout version 2; read also accepts version 1, which ends after the notices. The
        // field order must match read exactly.
        buffer.writeByte(2);
        buffer.method_10804(snapshot.npcId());
        buffer.method_10797(snapshot.ticket());
        // bounded cuts each string to the same maximum that read uses, so a 5000-character ownCase
        // is sent as its first 4096 characters.
        buffer.method_10788(bounded(snapshot.npcName(), 128), 128);
        buffer.method_10788(bounded(snapshot.ownCase(), 4096), 4096);
        buffer.writeBoolean(snapshot.payableReceipt());
        buffer.method_10804(snapshot.notices().size());
        for (final var notice : snapshot.notices()) {
            buffer.method_10788(bounded(notice.code(), 8), 8);
            buffer.method_10788(bounded(notice.name(), 128), 128);
            buffer.method_10788(bounded(notice.reward(), 128), 128);
            buffer.method_10788(bounded(notice.reason(), 2048), 2048);
        }
        // The version 2 fields follow the notices in this order: decision flag, result, targets,
        // then cells.
        buffer.writeBoolean(snapshot.canDecide());
        buffer.method_10788(bounded(snapshot.result(), 4096), 4096);
        buffer.method_10804(snapshot.targets().size());
        for (final var target : snapshot.targets()) {
            buffer.method_10804(target.code());
            buffer.method_10788(bounded(target.name(), 128), 128);
        }
        buffer.method_10804(snapshot.cells().size());
        for (final var cell : snapshot.cells()) {
            buffer.method_10804(cell.id());
            buffer.method_10788(bounded(cell.prison(), 128), 128);
            buffer.method_10788(bounded(cell.name(), 128), 128);
        }
    }

    public static JusticeDeskSnapshot read(final class_2540 buffer) {
        // A version 1 payload stops after the notices, so the fields that only version 2 carries
        // keep their defaults: no decisions, an empty result and empty lists.
        final int version = buffer.readUnsignedByte();
        if (version != 1 && version != 2) throw new IllegalArgumentException("Justice protocol");
        final int npc = buffer.method_10816();
        final UUID ticket = buffer.method_10790();
        final String name = buffer.method_10800(128);
        final String ownCase = buffer.method_10800(4096);
        final boolean receipt = buffer.readBoolean();
        final int count = buffer.method_10816();
        // Counts are checked before looping, so an oversized count cannot force a long read or a
        // large list.
        if (npc < 0 || count < 0 || count > 80) throw new IllegalArgumentException("Justice bounds");
        final List<JusticeDeskSnapshot.Notice> notices = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            notices.add(new JusticeDeskSnapshot.Notice(buffer.method_10800(8), buffer.method_10800(128), buffer.method_10800(128), buffer.method_10800(2048)));
        }
        boolean canDecide = false;
        String result = "";
        final List<JusticeDeskSnapshot.Target> targets = new ArrayList<>();
        final List<JusticeDeskSnapshot.Cell> cells = new ArrayList<>();
        if (version == 2) {
            canDecide = buffer.readBoolean();
            result = buffer.method_10800(4096);
            final int targetCount = buffer.method_10816();
            if (targetCount < 0 || targetCount > 256) throw new IllegalArgumentException("Justice target bounds");
            for (int i = 0; i < targetCount; i++) {
                final int code = buffer.method_10816();
                // A target code outside 1..9999 rejects the whole snapshot.
                if (code < 1 || code > 9999) throw new IllegalArgumentException("Justice code");
                targets.add(new JusticeDeskSnapshot.Target(code, buffer.method_10800(128)));
            }
            final int cellCount = buffer.method_10816();
            if (cellCount < 0 || cellCount > 128) throw new IllegalArgumentException("Justice cell bounds");
            for (int i = 0; i < cellCount; i++) {
                final int id = buffer.method_10816();
                if (id < 1) throw new IllegalArgumentException("Justice cell");
                cells.add(new JusticeDeskSnapshot.Cell(id, buffer.method_10800(128), buffer.method_10800(128)));
            }
        }
        // Bytes left after the last field mean a layout mismatch, so the snapshot is rejected
        // instead of being partly used.
        if (buffer.isReadable()) throw new IllegalArgumentException("Justice trailing bytes");
        return new JusticeDeskSnapshot(npc, ticket, name, ownCase, receipt, notices, canDecide, targets, cells, result);
    }

    /**
     * Null becomes an empty string, and longer values keep their first max characters; for
     * example, a 10-character code with max 8 keeps 8.
     */
    private static String bounded(final String value, final int max) { return value == null ? "" : value.substring(0, Math.min(max, value.length())); }
}
