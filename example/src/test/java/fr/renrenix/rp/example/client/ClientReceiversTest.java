package fr.renrenix.rp.example.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.client.BoundaryWallClientEffect;
import fr.renrenix.rp.client.ChatChannelState;
import fr.renrenix.rp.client.ClientProfilePictures;
import fr.renrenix.rp.client.ClientProfileSummary;
import fr.renrenix.rp.client.ClientRenderStabilizer;
import fr.renrenix.rp.client.ClientStaminaState;
import fr.renrenix.rp.client.EmoteClientState;
import fr.renrenix.rp.client.IntroObjectiveHud;
import fr.renrenix.rp.client.ResourcePackAccessState;
import fr.renrenix.rp.client.ClientTabProfiles;
import fr.renrenix.rp.client.HelpopClientState;
import fr.renrenix.rp.client.staff.StaffCapabilityClientState;
import fr.renrenix.rp.example.ClientSession;
import fr.renrenix.rp.emote.RenrenixEmote;
import fr.renrenix.rp.network.BiomeRenderRefresh;
import fr.renrenix.rp.network.BoundaryWallEffect;
import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.ChatChannelServerNetworking;
import fr.renrenix.rp.network.EmoteServerNetworking;
import fr.renrenix.rp.network.ProfilePicturePackets;
import fr.renrenix.rp.network.RenrenixPackets;
import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1934;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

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

    /** Each receiver reached by its server sender; what the client kept afterwards, read inside the game loader. */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            objective          | Puits Alpha then null
            pauseProfile       | Jean Dupont Mage
            resourcePack       | true
            biomeRefresh       | true
            chatAccess         | true then false
            profilePicture     | grimoire
            emote              | WAVE
            chatMessage        | HRP true
            boundaryWall       | true
            """)
    void receiverKeepsWhatTheServerSent(String method, String kept) {
        assertEquals(kept, String.valueOf(ClientSession.inside(ClientReceiversTest.class, method)));
    }

    // ---- inside the game loader

    /** The private static field of the client class (the receivers' stores have no getter). */
    static Object field(Class<?> owner, Object instance, String name) {
        try {
            java.lang.reflect.Field field = (instance == null ? owner : instance.getClass()).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(instance);
        } catch (ReflectiveOperationException missing) {
            throw new IllegalStateException(missing);
        }
    }

    /** The title of the objective the HUD shows (null when none). */
    private static String objectiveTitle() {
        Object shown = field(IntroObjectiveHud.class, null, "activeObjective");
        return shown == null ? "null" : (String) field(null, shown, "title");
    }

    /** /objectif creer then donner shows the objective; retirer clears it. */
    static String objective(ClientSession session) {
        String out = session.line("/objectif creer puits_alpha 10 64 10 \"Puits Alpha\" Trouver le puits du village")
                + session.line("/objectif donner Alice puits_alpha");
        String shown = objectiveTitle();
        out += session.line("/objectif retirer joueur Alice");
        return shown.equals("null") ? out : shown + " then " + objectiveTitle();
    }

    /** The pause screen's request: the server answers with the profile summary. */
    static String pauseProfile(ClientSession session) {
        ClientProfileSummary.requestFresh();
        session.second();
        return ClientProfileSummary.name() + " " + ClientProfileSummary.occupation();
    }

    static String resourcePack(ClientSession session) {
        ResourcePackAccessState.clear();
        String out = session.line("/ressourcepack active Alice");
        return ResourcePackAccessState.isAllowed() ? "true" : out;
    }

    /** The refresh /biomes reparer sends to the dimension: the client schedules a biome refresh. */
    static String biomeRefresh(ClientSession session) {
        Object schedule = field(ClientRenderStabilizer.class, null, "SCHEDULE");
        long before = (Long) field(null, schedule, "biomeDueTick");
        String out = session.printed(() -> BiomeRenderRefresh.sendToDimension(session.player().method_51469()));
        return before == Long.MAX_VALUE && (Long) field(null, schedule, "biomeDueTick") != Long.MAX_VALUE ? "true" : before + out;
    }

    /** /staff add gives Alice's client the staff chat channel, /staff remove takes it back. */
    static String chatAccess(ClientSession session) {
        String out = session.line("/staff add Alice");
        boolean added = ChatChannelState.staffAuthorized();
        out += session.line("/staff remove Alice");
        return added ? "true then " + ChatChannelState.staffAuthorized() : out;
    }

    /** The selector's choice: the server saves it and sends every client the new picture. */
    static String profilePicture(ClientSession session) {
        class_2540 choice = new class_2540(Unpooled.buffer());
        choice.method_10814("grimoire");
        String out = session.printed(() -> ClientPlayNetworking.send(ProfilePicturePackets.SELECT, choice)) + session.second();
        String kept = ClientProfilePictures.get(session.player().method_5667());
        return "grimoire".equals(kept) ? kept : kept + out;
    }

    /** An RP-channel broadcast (as the justice desk's) marks the RP channel unread while HRP is the active one. */
    static String chatMessage(ClientSession session) {
        ChatChannelServerNetworking.broadcast(session.server(), ChatChannel.RP, class_2561.method_43470("Audience ouverte"));
        return ChatChannelState.active() + " " + ChatChannelState.isUnread(ChatChannel.RP);
    }

    /** A player pushed back by a boundary wall: the client starts the wall's effect. */
    static String boundaryWall(ClientSession session) {
        BoundaryWallClientEffect.clear();
        BoundaryWallEffect.send(session.player());
        return String.valueOf((Long) field(BoundaryWallClientEffect.class, null, "startedAt") != Long.MIN_VALUE);
    }

    /** Bob (out of spectator mode for it) waves, as the server handles his selection: Alice's client poses him. */
    static String emote(ClientSession session) throws ReflectiveOperationException {
        java.lang.reflect.Method select = EmoteServerNetworking.class.getDeclaredMethod("handleSelection", class_3222.class, int.class);
        select.setAccessible(true);
        class_3222 bob = session.player("Bob");
        class_1934 mode = bob.field_13974.method_14257();
        bob.field_13974.method_30118(class_1934.field_9215);
        bob.method_33574(session.player().method_19538());
        select.invoke(null, bob, RenrenixEmote.WAVE.networkId());
        bob.field_13974.method_30118(mode);
        Object pose = ((java.util.Map<?, ?>) field(EmoteClientState.class, null, "REMOTE_POSES")).get(bob.method_5667());
        return pose == null ? "none" : String.valueOf(field(null, pose, "emote"));
    }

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
