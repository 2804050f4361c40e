package fr.renrenix.rp.example.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.client.ChatChannelClientNetworking;
import fr.renrenix.rp.example.ClientSession;
import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.RenrenixPackets;
import io.netty.buffer.Unpooled;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The server's packet receivers, reached as the client sends them: the client's own code (a screen action, a screen
 * that asks on opening) writes and sends the packet, the server's receiver answers. Steps as in HtmlScreensTest
 * (typed lines, "@method argument" of HtmlScreensTest inside the game loader); the answer is what the receiver's code
 * prints or sends back.
 */
class ServerReceiversTest {
    @BeforeAll
    static void adventurer() {
        HtmlScreensTest.adventurer();
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            request_pause_profile  | @pause; @second                                            | [packet to Alice] renrenix_rp:pause_profile_data
            request_skill_tree     | @pause; @click pause-skills                                | [packet to Alice] renrenix_rp:open_skill_tree
            audit_log_action       | /logs; @click audit-refresh                                | [packet to Alice] renrenix_rp:open_audit_logs
            mailbox_action         | @block nearMailbox; @click mail-inbox                      | [packet to Alice] renrenix_rp:open_mailbox_inbox
            vote_select_site       | /vote; @click vote-card-top_gg                             | [packet to Alice] renrenix_rp:open_vote_link
            profile_picture_select | /pp; @click portrait-option-crystal_ball                   | [packet to Alice] renrenix_rp:profile_picture_state
            bank_action            | @npc banque Banquier Beta; @click bank-amount; !type 5; @click bank-deposit | [to Alice] ✖ Vous n'avez pas assez de monnaie Astrakanienne.
            npc_menu_action        | @npc decor Passant Beta; @click npc-choice-primary         | [packet to Alice] renrenix_rp:chat_channel_message
            justice_desk_action    | @npc justice Garde Beta; @click desk-refresh               | [packet to Alice] renrenix_rp:open_justice_desk
            guild_rescue_action    | @guildRescue; @click guild-rescue-choice-1; @click guild-rescue-confirm; @click action:workflow.confirm | [to Alice] ✖ vous êtes déjà intégré comme Aventurier.
            alchemy_refresh        | !close; @block alembic; @click alchemy-refresh             | [packet to Alice] renrenix_rp:open_alchemy
            inn_action             | @inn; @click inn-room-action-0; @click action:workflow.confirm | [to Alice] ✖ Location impossible : il faut 2 pièces d'argent astrakaniennes
            helpop_ticket_action   | Bob: /helpop Au secours; /renrenix panel; @click staff-nav-tickets; @click helpop-ticket-0; @click action:helpop.action.accept | [to Alice] ✔ Vous avez pris en charge le ticket de Bob.
            admin_map_request      | /renrenix panel; @click staff-map                          | [packet to Alice] renrenix_rp:open_admin_map
            """)
    void receiverAnswersWhatTheClientSends(String channel, String steps, String answer) {
        String printed = HtmlScreensTest.steps(steps);
        String afterAction = printed.substring(Math.max(0, printed.lastIndexOf("\n> ")));
        assertTrue(afterAction.contains(answer), printed);
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            chatChannelSubmit | [to Bob] (HRP) Alice >> Bonjour du canal
            jobAdminToggle    | [to Alice] ✔ Dotation désactivée pour
            """)
    void receiverAnswersWhatTheClientCodeSends(String sender, String answer) {
        String printed = (String) ClientSession.inside(ServerReceiversTest.class, sender);
        assertTrue(printed.contains(answer), printed);
    }

    // ---- inside the game loader

    /** The chat screen's channel submit (HRP), as the client's chat sends it. */
    static String chatChannelSubmit(ClientSession session) {
        return session.printed(() -> ChatChannelClientNetworking.submit(session.client().method_1562(), ChatChannel.HRP, "Bonjour du canal")) + session.second();
    }

    /** The job admin screen's toggle of the Samurai job (off), with the payload JobAdminScreen writes. */
    static String jobAdminToggle(ClientSession session) {
        class_2540 buffer = new class_2540(Unpooled.buffer());
        buffer.method_10814("toggle");
        buffer.method_10814("samurai");
        buffer.method_10814("");
        buffer.method_10814("");
        buffer.writeInt(0);
        return session.printed(() -> ClientPlayNetworking.send(RenrenixPackets.JOB_ADMIN_ACTION, buffer)) + session.second();
    }
}
