/*
 * Shows an inn's rooms four per page and lets the player rent a free room or renew their own. The
 * room list is copied once in the constructor and never changes; the page index is the only
 * mutable state. bindScreen declares every binding path with blank defaults, and refresh clamps
 * the page and rewrites every slot's bindings, classes, visibility and disabled flags from
 * pageRooms. A submit goes through confirm and transmit before the INN_ACTION packet is sent
 * through the transport and the screen closes.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.screen.RenrenixWorkflowScreen;
import fr.renrenix.rp.data.InnDuration;
import fr.renrenix.rp.network.RenrenixPackets;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Objects;

import net.minecraft.class_2540;

public final class InnMenuHtmlScreen extends RenrenixWorkflowScreen {
    /**
     * Fixed slot count: bindScreen, refresh and disableRoomActions each loop over this many slots,
     * and sourceSlot rejects any data-slot value at or above it.
     */
    private static final int ROOMS_PER_PAGE = 4;
    private static final String LOCATION_NOTICE = "Une chambre louée est immédiatement retirée des disponibilités.";

    private final String importantName;
    private final List<InnSnapshot.RoomEntry> rooms;
    /**
     * Zero-based page index, kept within 0..pageCount()-1 by refresh.
     */
    private int page;
    private final CommercePacketTransport transport;

    public InnMenuHtmlScreen(String importantName, List<InnSnapshot.RoomEntry> rooms) {
        this(importantName, rooms, CommercePacketTransport.NETWORK);
    }

    public InnMenuHtmlScreen(String importantName, List<InnSnapshot.RoomEntry> rooms,
            CommercePacketTransport transport) {
        super("Auberge", "ui/screens/economy/inn.html");
        this.transport = Objects.requireNonNull(transport);
        // A null or blank name falls back to the fixed inn title; any other name is trimmed.
        this.importantName = importantName == null || importantName.isBlank() ? "AUBERGE D’RENRENIX" : importantName.trim();
        // Immutable copy, so later changes to the caller's list do not show here; List.copyOf
        // throws on null entries.
        this.rooms = rooms == null ? List.of() : List.copyOf(rooms);
    }

    @Override
    protected void bindScreen(BindingContext bindings) {
        bindings.define("inn.name", importantName);
        bindings.define("inn.availability", InnSnapshot.availabilityLabel(InnSnapshot.availableRoomCount(rooms)));
        bindings.define("inn.notice", LOCATION_NOTICE);
        // Starts at page 1; refresh writes the real page label later.
        bindings.define("inn.page", "1 / " + pageCount());
        // Each slot starts blank with action OCCUPÉE, the same values clearRoom writes for an
        // empty slot.
        for (int slot = 0; slot < ROOMS_PER_PAGE; slot++) {
            bindings.define(path(slot, "name"), "");
            bindings.define(path(slot, "reference"), "");
            bindings.define(path(slot, "price"), "");
            bindings.define(path(slot, "duration"), "");
            bindings.define(path(slot, "status"), "");
            bindings.define(path(slot, "action"), "OCCUPÉE");
        }
    }

    @Override
    protected void prepareScreen() {
        // false keeps focus off the pager so that close can take it.
        refresh(false);
        focus("inn-close");
    }

    @Override
    protected void refreshScreen() {
        refresh(false);
    }

    @Override
    protected boolean channelAvailable() {
        // Gates maySend and, through refresh, disables room buttons while the INN_ACTION channel
        // is unavailable.
        return transport.available(RenrenixPackets.INN_ACTION);
    }

    @UIAction("inn.room.submit")
    private void submitRoom(UiActionContext context) {
        // The slot comes from the clicked element's data-slot and is relative to the current page,
        // so page 1 slot 2 is rooms index 6; -1 means missing or invalid and fails the range
        // check.
        int slot = sourceSlot(context);
        List<InnSnapshot.RoomEntry> current = pageRooms();
        if (!maySend() || slot < 0 || slot >= current.size()) {
            return;
        }
        InnSnapshot.RoomEntry room = current.get(slot);
        // Occupied rooms are ignored even if their button was somehow still enabled.
        if (!room.available() && !room.renewable()) {
            return;
        }
        // The send is deferred into the callback handed to confirm, wrapped in transmit.
        confirm(room.renewable() ? "Renouveler votre chambre" : "Louer cette chambre",
                safe(room.name()) + "\n" + safe(room.price()) + " · " + InnDuration.minutes(room.durationMinutes())
                        + "\n" + safe(room.status())
                        + "\nLa disponibilité sera vérifiée. La réponse apparaîtra dans le chat.",
                () -> transmit(() -> {
                    // Renewable wins when both flags are set, matching the RENOUVELER label chosen
                    // first in refresh.
                    sendInnAction(room.renewable() ? "renew" : "rent", room.id());
                    dismissWithoutSound();
                }));
    }

    @UIAction("inn.previous")
    private void previousPage() {
        // Paging is refused while a request is blocked or a confirmation is open, so the visible
        // slots cannot change under a pending submit.
        if (page > 0 && !request.blocked() && !confirming()) {
            page--;
            refresh(true);
        }
    }

    @UIAction("inn.next")
    private void nextPage() {
        // With 9 rooms there are 3 pages, so page stops at 2.
        if (page + 1 < pageCount() && !request.blocked() && !confirming()) {
            page++;
            refresh(true);
        }
    }

    @UIAction("inn.close")
    private void closeInn() {
        if (!confirming()) {
            dismissWithoutSound();
        }
    }

    private void refresh(boolean focusPager) {
        // Clamps page, e.g. page 5 with 4 pages becomes 3; with no rooms pageCount is 1 and page
        // becomes 0.
        page = Math.max(0, Math.min(page, pageCount() - 1));
        bindings().set("inn.availability", InnSnapshot.availabilityLabel(InnSnapshot.availableRoomCount(rooms)));
        bindings().set("inn.page", (page + 1) + " / " + pageCount());
        List<InnSnapshot.RoomEntry> current = pageRooms();
        for (int slot = 0; slot < ROOMS_PER_PAGE; slot++) {
            // Slots past the page's rooms are hidden and cleared so nothing from a previous page
            // remains; 6 rooms on page 1 fill only slots 0 and 1.
            boolean present = slot < current.size();
            hidden("inn-room-" + slot, !present);
            if (!present) {
                clearRoom(slot);
                continue;
            }
            InnSnapshot.RoomEntry room = current.get(slot);
            bindings().set(path(slot, "name"), safe(room.name()));
            bindings().set(path(slot, "reference"), InnSnapshot.roomStateLabel(room));
            bindings().set(path(slot, "price"), safe(room.price()));
            bindings().set(path(slot, "duration"), InnDuration.minutes(room.durationMinutes()));
            String statusDetail = InnSnapshot.roomStatusDetail(room);
            bindings().set(path(slot, "status"), statusDetail);
            // Hides the status line when roomStatusDetail drops a status that only repeats the
            // state.
            hidden("inn-room-status-" + slot, statusDetail.isBlank());
            bindings().set(path(slot, "action"), room.renewable() ? "RENOUVELER" : room.available() ? "LOUER" : "OCCUPÉE");
            setClass("inn-room-" + slot, "is-available", room.available());
            setClass("inn-room-" + slot, "is-renewable", room.renewable());
            setClass("inn-room-" + slot, "is-occupied", !room.available() && !room.renewable());
            // A room button stays enabled only for a free or renewable room with no blocked
            // request, no open confirmation and an available channel.
            disabled("inn-room-action-" + slot, request.blocked() || confirming() || !channelAvailable()
                    || !room.available() && !room.renewable());
        }
        // The empty notice depends on the whole list, not just the current page.
        hidden("inn-empty", !rooms.isEmpty());
        disabled("inn-previous", page == 0 || confirming());
        disabled("inn-next", page + 1 >= pageCount() || confirming());
        if (focusPager) {
            // Keeps keyboard focus on the pager: next while more pages follow, otherwise previous.
            focus(page + 1 < pageCount() ? "inn-next" : "inn-previous");
        }
    }

    private void clearRoom(int slot) {
        bindings().set(path(slot, "name"), "");
        bindings().set(path(slot, "reference"), "");
        bindings().set(path(slot, "price"), "");
        bindings().set(path(slot, "duration"), "");
        bindings().set(path(slot, "status"), "");
        hidden("inn-room-status-" + slot, true);
        bindings().set(path(slot, "action"), "OCCUPÉE");
        setClass("inn-room-" + slot, "is-available", false);
        setClass("inn-room-" + slot, "is-renewable", false);
        setClass("inn-room-" + slot, "is-occupied", false);
        disabled("inn-room-action-" + slot, true);
    }

    /**
     * Disables every room button and both pager buttons in one pass.
     */
    private void disableRoomActions() {
        for (int slot = 0; slot < ROOMS_PER_PAGE; slot++) {
            disabled("inn-room-action-" + slot, true);
        }
        disabled("inn-previous", true);
        disabled("inn-next", true);
    }

    private List<InnSnapshot.RoomEntry> pageRooms() {
        // Both bounds are capped at rooms.size(), so an out-of-range page yields an empty view
        // instead of throwing; page 1 of 6 rooms gives subList(4, 6).
        int start = Math.min(rooms.size(), page * ROOMS_PER_PAGE);
        int end = Math.min(rooms.size(), start + ROOMS_PER_PAGE);
        return rooms.subList(start, end);
    }

    private int pageCount() {
        // Ceiling division with a floor of 1: 0 rooms give 1 page, 4 give 1, 5 give 2.
        return Math.max(1, (rooms.size() + ROOMS_PER_PAGE - 1) / ROOMS_PER_PAGE);
    }

    private void sendInnAction(String action, int roomId) {
        // The buffer gets the action first, then the room id via writeInt, and goes out on
        // INN_ACTION.
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(action);
        buf.writeInt(roomId);
        transport.send(RenrenixPackets.INN_ACTION, buf);
    }

    private void dismissWithoutSound() {
        // The null check makes this a no-op when field_22787 is unset.
        if (field_22787 != null) {
            field_22787.method_1507(null);
        }
    }

    private static int sourceSlot(UiActionContext context) {
        // A missing element, or a null attribute that Optional.map turns into empty, becomes the
        // empty string, which parseInt rejects.
        String value = context.sourceElement().map(element -> element.attribute("data-slot")).orElse("");
        try {
            int slot = Integer.parseInt(value);
            // Only 0..3 pass; negatives and larger values map to -1.
            return slot >= 0 && slot < ROOMS_PER_PAGE ? slot : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static String path(int slot, String field) {
        // Builds keys such as inn.room.2.price, shared by bindScreen, refresh and clearRoom.
        return "inn.room." + slot + "." + field;
    }
}
