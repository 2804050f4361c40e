package fr.renrenix.rp.example.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.blocks.ModBlocks;
import fr.renrenix.rp.client.AlchemyClientPackets;
import fr.renrenix.rp.client.ArcherQuiverClient;
import fr.renrenix.rp.client.ChatChannelClientNetworking;
import fr.renrenix.rp.client.SocialPresenceClientNetworking;
import fr.renrenix.rp.client.screen.CommercePacketTransport;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.GuildDoorManager;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.emote.RenrenixEmote;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.jobs.archer.ArcherQuiverProtocol;
import fr.renrenix.rp.network.AlchemyPackets;
import fr.renrenix.rp.network.EmoteClientNetworking;
import fr.renrenix.rp.network.ForgePackets;
import fr.renrenix.rp.network.MailPackets;
import fr.renrenix.rp.example.ClientSession;
import fr.renrenix.rp.network.ChatChannel;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.network.ShamanSpiritPackets;
import fr.renrenix.rp.network.ShamanSpiritStatePayload;
import io.netty.buffer.Unpooled;
import java.util.UUID;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.impl.StandInHooks;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_304;
import net.minecraft.class_3222;
import net.minecraft.class_339;
import net.minecraft.class_8111;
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
            audit_log_clear        | /logs; @click audit-view-filters; @click audit-reset; @click action:audit.confirm.send | fichier(s) du journal d'audit Renrenix supprimé(s).
            skill_tree_action      | /competencesadmin points Alice mage 5; /competences; @click action:skill.primary; @click action:skill.confirm.apply | [packet to Alice] renrenix_rp:open_skill_tree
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
            questTake         | [to Alice] ✖ Contrat de quête invalide.
            merchantTrade     | [to Alice] ✖ Offre introuvable.
            shopBuy           | [to Alice] ✖ Offre introuvable.\\n[packet to Alice] renrenix_rp:open_player_shop
            scribeSign        | [to Alice] ✖ Tenez un Document RP dans votre main.
            personnelAssign   | [to Alice] ✖ Saisissez un code valide entre 0001 et 9999.
            managementAction  | [to Alice] ✖ Aucun joueur en ligne avec ce code.
            propertyDeposit   | [to Alice] ✖ Aucune miniguilde n'est liée à cette propriété.
            propertySale      | [to Alice] ✖ Cette propriété n'a pas encore de prix de vente.
            magicInfuse       | [to Alice] ✖ Tenez un Bâton d'Renrenix pour utiliser la Table Magique.
            forgeAction       | [to Alice] ✖ Cette forge n'a pas encore reçu le sceau de la corporation.
            alchemyAction     | [to Alice] ✖ Action annulée : alambic absent, déchargé ou trop éloigné.
            manuscriptLearn   | [packet to Alice] renrenix_rp:alchemy_manuscript_result
            mailTake          | Ce courrier n'existe plus.
            lockpickAttempt   | [packet to Alice] renrenix_rp:lockpicking_
            lockpickCancel    | [packet to Alice] renrenix_rp:lockpicking_close
            archerQuery       | [packet to Alice] renrenix_rp:archer_quiver_state_v1
            emoteWave         | [packet to Alice] renrenix_rp:emote_state
            typing            | [packet to Alice] renrenix_rp:typing_state
            blockIdentifierKey | [to Alice] ✖ L'identificateur de blocs est réservé aux administrateurs et opérateurs en mode créatif.
            selfRevive        | [to Alice] ✔ Vous avez été réanimé.
            miningIntent      | [packet to Alice] renrenix_rp:mining_permission_v1
            shamanSpiritClose | session true then false ether [ether] ready false
            introduction      | stage 1 at 600 running true then false back true
            deathLeave        | [Carol disconnected: Vous avez quitté Renrenix. Votre corps restera jusqu'à la fin du délai.]
            blacksmithAction  | [to Alice] ✖ Votre bourse ne couvre pas cette tenue.\\n[packet to Alice] renrenix_rp:blacksmith_open
            """)
    void receiverAnswersWhatTheClientCodeSends(String sender, String answer) {
        String printed = (String) ClientSession.inside(ServerReceiversTest.class, sender);
        assertTrue(printed.contains(answer.replace("\\n", "\n")), printed);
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

    /** What the client's send printed, one second on (the server answers on its tick). */
    private static String sent(ClientSession session, Runnable send) {
        return session.printed(send) + session.second();
    }

    private static class_2540 buffer() {
        return new class_2540(Unpooled.buffer());
    }

    /** The quest board opened at its crier, then QuestBoardHtmlScreen's payload (action, id) for a contract that is none. */
    static String questTake(ClientSession session) {
        HtmlScreensTest.npc(session, "quetes Crieur Beta");
        class_2540 buffer = buffer();
        buffer.method_10814("take");
        buffer.writeInt(0);
        return sent(session, () -> ClientPlayNetworking.send(RenrenixPackets.QUEST_BOARD_ACTION, buffer));
    }

    /** MerchantMenuHtmlScreen's trade of an offer that does not exist, through its commerce transport. */
    static String merchantTrade(ClientSession session) {
        HtmlScreensTest.npc(session, "vendeur Marchand Beta");
        class_2540 buffer = buffer();
        buffer.method_10814("trade");
        buffer.writeInt(999);
        return sent(session, () -> CommercePacketTransport.NETWORK.send(RenrenixPackets.MERCHANT_ACTION, buffer));
    }

    /** PlayerShopHtmlScreen's purchase of an offer that does not exist, at the shop keeper. */
    static String shopBuy(ClientSession session) {
        HtmlScreensTest.npc(session, "boutique Boutiquier Beta");
        class_2540 buffer = buffer();
        buffer.method_10814("buy");
        buffer.writeInt(999);
        return sent(session, () -> CommercePacketTransport.NETWORK.send(RenrenixPackets.PLAYER_SHOP_ACTION, buffer));
    }

    /** DocumentScribeHtmlScreen's signature (DocumentPayloads.scribe) with no document in hand. */
    static String scribeSign(ClientSession session) {
        HtmlScreensTest.npc(session, "scribe Scribe Beta");
        class_2540 buffer = buffer();
        buffer.writeInt(HtmlScreensTest.named(session, "Scribe Beta").id);
        for (String text : new String[] {"sign", "lettre", "", ""}) buffer.method_10814(text);
        return sent(session, () -> ClientPlayNetworking.send(RenrenixPackets.DOCUMENT_SCRIBE_ACTION, buffer));
    }

    /** GuildPersonnelHtmlScreen's assignment (GuildPayloads.personnel) with no code typed. */
    static String personnelAssign(ClientSession session) {
        HtmlScreensTest.npc(session, "personnelguilde Intendant Beta");
        class_2540 buffer = buffer();
        buffer.writeInt(HtmlScreensTest.named(session, "Intendant Beta").id);
        buffer.writeInt(0);
        buffer.method_10788("assign", 16);
        buffer.method_10788("mage", 32);
        return sent(session, () -> ClientPlayNetworking.send(RenrenixPackets.GUILD_PERSONNEL_ACTION, buffer));
    }

    /** GuildManagementHtmlScreen's operation (GuildPayloads.management): reputation of a code that is nobody's. */
    static String managementAction(ClientSession session) {
        HtmlScreensTest.npc(session, "gestionguilde Chancelier Beta");
        class_2540 buffer = buffer();
        buffer.writeInt(HtmlScreensTest.named(session, "Chancelier Beta").id);
        buffer.method_10788("player_reputation", 32);
        buffer.writeInt(0);
        buffer.writeInt(9876);
        buffer.writeInt(5);
        buffer.method_10788("", 64);
        return sent(session, () -> ClientPlayNetworking.send(RenrenixPackets.GUILD_MANAGEMENT_ACTION, buffer));
    }

    /** PropertyMenuHtmlScreen's bank deposit (PropertyPayloads.manage) at the property's register. */
    static String propertyDeposit(ClientSession session) {
        HtmlScreensTest.property(session, "menu Beta");
        int id = PropertyManager.list(session.server()).stream().filter(p -> p.name.equals("Maison menu Beta")).findFirst().orElseThrow().id;
        class_2540 buffer = buffer();
        buffer.writeInt(id);
        buffer.method_10788("deposit", 32);
        buffer.writeInt(5);
        buffer.method_10788("", 128);
        buffer.writeInt(1); // the deposit's page
        return sent(session, () -> ClientPlayNetworking.send(RenrenixPackets.PROPERTY_MENU_ACTION, buffer));
    }

    /** PropertySaleHtmlScreen's sale (PropertyPayloads.sale) to Alice's own code. */
    static String propertySale(ClientSession session) {
        HtmlScreensTest.property(session, "sale Beta");
        int id = PropertyManager.list(session.server()).stream().filter(p -> p.name.equals("Maison sale Beta")).findFirst().orElseThrow().id;
        class_2540 buffer = buffer();
        buffer.writeInt(id);
        buffer.writeInt(RpDataManager.get(session.player()).getPlayerCode());
        return sent(session, () -> ClientPlayNetworking.send(RenrenixPackets.PROPERTY_SALE_ACTION, buffer));
    }

    /** MagicTableHtmlScreen's infusion at an opened table, no wand held. */
    static String magicInfuse(ClientSession session) {
        class_2338 pos = BlockJobsTest.place(session.player(), ModBlocks.TABLE_MAGIQUE, session.player().method_24515().method_10069(2, 0, -2), class_2350.field_11036);
        String opened = BlockJobsTest.click(session, session.player(), pos, false);
        class_2540 buffer = buffer();
        buffer.method_10814("infuse");
        buffer.writeInt(0);
        buffer.method_10814("");
        return opened + sent(session, () -> ClientPlayNetworking.send(RenrenixPackets.MAGIC_TABLE_ACTION, buffer));
    }

    /** A forge placed by Bob next to Alice and lit, then ForgeHtmlScreen's payload (position, action, recipe). */
    static String forgeAction(ClientSession session) {
        class_2338 pos = BlockJobsTest.place(session.player("Bob"), ModBlocks.FORGE_RENRENIX, session.player().method_24515().method_10069(2, 0, 2), class_2350.field_11036);
        String lit = BlockJobsTest.click(session, session.player(), pos, false, new class_1799(class_1802.field_8884));
        class_2540 buffer = buffer();
        buffer.method_10807(pos);
        buffer.method_10788("craft", 16);
        buffer.method_10788("inconnu", 48);
        return lit + sent(session, () -> ClientPlayNetworking.send(ForgePackets.FORGE_ACTION, buffer));
    }

    /** An alembic placed by Bob next to Alice and lit, then AlchemyClientPackets' action send. */
    static String alchemyAction(ClientSession session) {
        class_2338 pos = BlockJobsTest.place(session.player("Bob"), ModBlocks.ALAMBIC_RENRENIX, session.player().method_24515().method_10069(-2, 0, 2), class_2350.field_11036);
        String lit = BlockJobsTest.click(session, session.player(), pos, false, new class_1799(class_1802.field_8884));
        return lit + sent(session, () -> AlchemyClientPackets.sendAction(pos, "distiller", "inconnue"));
    }

    /**
     * The manuscript's learn request as AlchemyClientPackets writes it (recipe, nonce, hand); the screen keeps its
     * button off for a player who is no alchemist, the server answers such a request all the same.
     */
    static String manuscriptLearn(ClientSession session) {
        String opened = HtmlScreensTest.manuscript(session);
        class_2540 buffer = buffer();
        buffer.method_10788("potion_alpha", 48);
        buffer.method_10788(UUID.randomUUID().toString(), 36);
        buffer.writeBoolean(true);
        return opened + sent(session, () -> ClientPlayNetworking.send(AlchemyPackets.ALCHEMY_MANUSCRIPT_LEARN, buffer));
    }

    /** A mailbox next to Alice, then MailboxInboxHtmlScreen's take payload (DocumentPayloads.take) for an id that is none. */
    static String mailTake(ClientSession session) {
        class_2338 pos = BlockJobsTest.place(session.player(), ModBlocks.BOITE_AUX_LETTRES, session.player().method_24515().method_10069(-2, 0, -2), class_2350.field_11036);
        class_2540 buffer = buffer();
        buffer.method_10807(pos);
        buffer.method_10788("pas-un-courrier", 36);
        return sent(session, () -> ClientPlayNetworking.send(MailPackets.MAILBOX_TAKE, buffer)) + session.screen();
    }

    /** The lockpick used on a guild door (DoorJobsTest), then the lockpicking screen's align button (one attempt). */
    static String lockpickAttempt(ClientSession session) {
        lockpick(session, 4);
        class_339 button = session.client().field_1755.method_25396().stream().filter(child -> child instanceof class_339 widget
                && widget.method_25369().getString().startsWith("Aligner")).map(class_339.class::cast).findFirst().orElseThrow();
        return dropPick(session, session.line("!click " + (button.method_46426() + 2) + " " + (button.method_46427() + 2)) + session.second());
    }

    /** The same on another door, the screen closed (cancel). */
    static String lockpickCancel(ClientSession session) {
        lockpick(session, -4);
        return dropPick(session, session.line("!close") + session.second());
    }

    /** A guild door dz blocks from Alice, the lockpick used on it and held on (the session lasts while it is held). */
    private static void lockpick(ClientSession session, int dz) {
        class_3222 alice = session.player();
        class_2338 at = alice.method_24515().method_10069(0, 0, dz);
        class_2338 pos = DoorJobsTest.door(alice, at.method_10263(), at.method_10264(), at.method_10260());
        GuildDoorManager.add(session.server(), alice.method_51469(), pos, "Alice");
        class_1799 pick = new class_1799(ModItems.CROCHETEUR);
        BlockJobsTest.click(session, alice, pos, false, pick);
        alice.method_6122(class_1268.field_5808, pick);
    }

    private static String dropPick(ClientSession session, String printed) {
        session.player().method_6122(class_1268.field_5808, class_1799.field_8037);
        return printed;
    }

    /** The quiver key's query (ArcherQuiverClient.request) from a player who is no archer. */
    static String archerQuery(ClientSession session) {
        return sent(session, () -> ArcherQuiverClient.request(ArcherQuiverProtocol.QUERY, 0L, -1));
    }

    /** The emote wheel's selection (EmoteClientNetworking.sendSelection), then its stop. */
    static String emoteWave(ClientSession session) {
        return sent(session, () -> EmoteClientNetworking.sendSelection(RenrenixEmote.WAVE)) + sent(session, EmoteClientNetworking::sendStop);
    }

    /** The chat screen's typing indicator (SocialPresenceClientNetworking.updateTyping), on then off. */
    static String typing(ClientSession session) {
        return sent(session, () -> SocialPresenceClientNetworking.updateTyping(true)) + sent(session, () -> SocialPresenceClientNetworking.updateTyping(false));
    }

    /** Alice, listed staff for the while, falls; the downed screen's self revival (the listing then undone). */
    static String selfRevive(ClientSession session) {
        String added = session.line("/staff add Alice");
        try {
            return added + HtmlScreensTest.downed(session) + session.click("downed-self-revive") + session.second();
        } finally {
            session.line("/staff remove Alice");
            if (DeathManager.isDowned(session.player())) session.line("/revive");
        }
    }

    /** The block identifier key (F6) pressed: the client's tick sends the toggle; pressed again to turn it off. */
    static String blockIdentifierKey(ClientSession session) {
        class_304 key = KeyBindingHelper.KEY_BINDINGS.stream().filter(k -> k.method_1431().equals("key.renrenix_rp.block_identifier")).findFirst().orElseThrow();
        key.method_23481(true);
        key.method_23481(false);
        return session.second();
    }

    /**
     * Alice made a shaman holding the focus (no caller opens the spirit session: views.md orphan): the server sends the
     * open state, the client's receiver answers it with its close action, the server drops the session on its tick.
     * Her ether spirit is called first (link given, focus, call): the state the client reads (ShamanSpiritStatePayload.read
     * of the bytes sent) has it active and not ready. The spirit recalled and the link taken back after.
     */
    static String shamanSpiritClose(ClientSession session) {
        class_3222 alice = session.player();
        class_243 at = alice.method_19538();
        try {
            String out = session.line("/setjob Alice chaman");
            alice.method_6122(class_1268.field_5808, new class_1799(ModItems.SHAMAN_FOCUS));
            java.util.Map<?, ?> sessions = (java.util.Map<?, ?>) ClientReceiversTest.field(ShamanSpiritPackets.class, null, "SESSIONS");
            out += session.line("/chaman ether donner Alice") + session.line("/chaman focus ether") + session.line("/chaman appeler");
            ClientPlayNetworking.PlayChannelHandler receiver = StandInHooks.CLIENT_RECEIVERS.get(ShamanSpiritPackets.STATE);
            ShamanSpiritStatePayload[] state = new ShamanSpiritStatePayload[1];
            StandInHooks.CLIENT_RECEIVERS.put(ShamanSpiritPackets.STATE, (client, handler, buf, sender) -> {
                state[0] = ShamanSpiritStatePayload.read(new class_2540(buf.copy()));
                receiver.receive(client, handler, buf, sender);
            });
            try {
                out += session.printed(() -> ShamanSpiritPackets.open(alice));
            } finally {
                StandInHooks.CLIENT_RECEIVERS.put(ShamanSpiritPackets.STATE, receiver);
            }
            boolean opened = sessions.containsKey(alice.method_5667());
            out += session.second();
            return "session " + opened + " then " + sessions.containsKey(alice.method_5667()) + " ether " + state[0].snapshot().activeIds() + " ready " + state[0].snapshot().canSummon("ether") + "\n" + out;
        } finally {
            session.line("/chaman rappeler tous");
            session.line("/chaman ether retirer Alice");
            alice.method_6122(class_1268.field_5808, class_1799.field_8037);
            session.line("/setjob Alice mage");
            alice.method_5814(at.field_1352, at.field_1351, at.field_1350);
        }
    }

    /**
     * Point 1 set by /intro at x 600, the introduction opened: its screen's first frame sends stage 1 (the server moves
     * Alice there), its closing sends the finish (the session ends, Alice back where she stood).
     */
    static String introduction(ClientSession session) {
        class_3222 alice = session.player();
        class_243 at = alice.method_19538();
        alice.method_5814(600.5, 70, 600.5);
        String out = session.line("/intro set 1");
        alice.method_5814(at.field_1352, at.field_1351, at.field_1350);
        try {
            out += session.printed(() -> RenrenixPackets.openIntroduction(alice)) + session.screen() + session.second();
            String staged = "stage 1 at " + (int) alice.method_23317() + " running " + RenrenixPackets.isIntroductionRunning(alice);
            out += session.line("!close") + session.second();
            return staged + " then " + RenrenixPackets.isIntroductionRunning(alice) + " back " + (alice.method_19538().method_1022(at) < 1) + "\n" + out;
        } finally {
            session.line("/intro retirer 1");
        }
    }

    /**
     * Carol (an extra player, no client) falls, then her downed screen's leave request: sent as DownedScreen writes it
     * (empty) straight to the server's receiver with Carol as sender (the stand-in's client side is Alice's).
     */
    static String deathLeave(ClientSession session) {
        class_3222 carol = ExtraPlayers.withCharacter(session, "Carol");
        String out = session.printed(() -> ServerPlayerEvents.ALLOW_DEATH.invoker().allowDeath(carol,
                carol.method_51469().method_48963().method_48795(class_8111.field_42347), 40.0F)) + session.second();
        return out + "downed " + DeathManager.isDowned(carol) + "\n" + sent(session, () -> StandInHooks.SERVER_RECEIVERS.get(RenrenixPackets.DEATH_LEAVE)
                .receive(session.server(), carol, carol.field_13987, buffer(), null));
    }

    /** The mining prediction's INTENT (see mining): the server keeps the attempt and answers it once the start reaches it. */
    static String miningIntent(ClientSession session) {
        return mining(session, 1, pos -> "");
    }

    /**
     * Alice in survival, the attack key held, starts breaking a stone block dx east of her: her client's mining
     * prediction sends its INTENT, then her start, which the server takes in that order on its tick. What that printed,
     * a line, what read gives for the position; then all is undone.
     */
    static String mining(ClientSession session, int dx, java.util.function.Function<class_2338, String> read) {
        class_3222 alice = session.player();
        class_1934 mode = alice.field_13974.method_14257();
        class_2338 pos = alice.method_24515().method_10069(dx, 0, 0);
        class_304 attack = session.client().field_1690.field_1886;
        alice.method_51469().method_8501(pos, class_2246.field_10340.method_9564());
        session.client().field_1687.method_8501(pos, class_2246.field_10340.method_9564());
        alice.method_7336(class_1934.field_9215);
        attack.method_23481(true);
        try {
            return session.printed(() -> session.client().field_1761.method_2910(pos, class_2350.field_11036)) + session.second()
                    + "\n" + read.apply(pos);
        } finally {
            attack.method_23481(false);
            session.second();
            alice.method_7336(mode);
            alice.method_51469().method_8501(pos, class_2246.field_10124.method_9564());
            session.client().field_1687.method_8501(pos, class_2246.field_10124.method_9564());
        }
    }

    /**
     * An arcanist's counter whose mage weapon (an iron sword, 5 silver) is set by /forgeron pnj N arme mage, the mage's
     * first equipment offered (/jobdotation statut): Alice, a
     * mage due her first equipment, picks the weapon on its screen (5 silver given) and asks to buy it; the silver taken
     * back before she confirms, the server refuses the "weapon" purchase.
     */
    static String blacksmithAction(ClientSession session) throws InterruptedException {
        class_3222 alice = session.player();
        class_1799 card = alice.method_6047(); // the guild card the counter asks to see
        String created = session.line("/pnj create magie Arcaniste Gamma");
        String reference = created.replaceAll("(?s).*PNJ créé : #(\\d+).*", "$1");
        try {
            String out = created + HtmlScreensTest.use(session, HtmlScreensTest.named(session, "Arcaniste Gamma")) + session.line("!close");
            alice.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8371));
            out += session.line("/forgeron pnj " + reference + " arme mage main") + session.line("/forgeron pnj " + reference + " arme mage prix 5")
                    + session.line("/jobdotation statut mage true") + session.line("/givemoney Alice argent 5");
            alice.method_6122(class_1268.field_5808, card);
            Thread.sleep(600); // the counter's 500 ms between two uses
            out += HtmlScreensTest.use(session, HtmlScreensTest.named(session, "Arcaniste Gamma")) + session.second();
            out += session.click("action:smith.equipment.weapon") + session.click("smith-submit") + session.line("/takemoney Alice argent 5");
            return session.click("action:workflow.confirm") + session.second() + out;
        } finally {
            alice.method_6122(class_1268.field_5808, card);
            session.line("!close");
            session.line("/forgeron pnj " + reference + " arme mage retirer");
            session.line("/jobdotation statut mage false");
        }
    }
}
