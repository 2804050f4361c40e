package fr.renrenix.rp.example.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.client.ClientStaminaState;
import fr.renrenix.rp.client.ClientTabProfiles;
import fr.renrenix.rp.client.HelpopClientState;
import fr.renrenix.rp.client.staff.StaffCapabilityClientState;
import fr.renrenix.rp.example.ClientSession;
import fr.renrenix.rp.network.RenrenixPackets;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client's packet receivers that keep state rather than open a screen (those are HtmlScreensTest's), reached by
 * the server code that sends them; each test reads back, inside the game loader, what the client's receiver kept.
 */
class ClientReceiversTest {
    @BeforeAll
    static void adventurer() {
        HtmlScreensTest.adventurer();
    }

    @Test
    void helpopTicketSyncListsBobsTicketForTheStaff() {
        String printed = ClientSession.type("Bob: /helpop Mon cheval est coincé");
        assertTrue(printed.contains("[packet to Alice] renrenix_rp:helpop_ticket_sync"), printed);
        assertEquals("Bob", ClientSession.inside(ClientReceiversTest.class, "ticketRequester"));
    }

    @Test
    void tabProfileStateCarriesTheJobGivenByCreateid() {
        assertEquals("mage", ClientSession.inside(ClientReceiversTest.class, "aliceJob"));
    }

    @Test
    void staminaStateIsWhatTheServerSent() {
        assertEquals("42 true", ClientSession.inside(ClientReceiversTest.class, "stamina"));
    }

    @Test
    void staffCapabilitySyncGivesTheOperatorHerCapabilities() {
        assertEquals(Boolean.TRUE, ClientSession.inside(ClientReceiversTest.class, "staffCapabilities"));
    }

    // ---- inside the game loader

    /** Who asked the first ticket the staff's client lists (Bob's only ticket: one at a time, another test may have opened it). */
    static String ticketRequester(ClientSession session) {
        return HelpopClientState.tickets().stream().map(HelpopClientState.TicketView::requesterName).findFirst().orElse("none");
    }

    static String aliceJob(ClientSession session) {
        return ClientTabProfiles.get(session.player().method_5667()).jobId();
    }

    static String stamina(ClientSession session) {
        RenrenixPackets.sendStaminaState(session.player(), 42, true);
        return ClientStaminaState.stamina() + " " + ClientStaminaState.exhausted();
    }

    static Boolean staffCapabilities(ClientSession session) {
        return StaffCapabilityClientState.known() && StaffCapabilityClientState.snapshot().mask() != 0;
    }
}
