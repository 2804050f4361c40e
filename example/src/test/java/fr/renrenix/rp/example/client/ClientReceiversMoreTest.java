package fr.renrenix.rp.example.client;

import static fr.renrenix.rp.example.client.ClientReceiversTest.field;
import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.renrenix.rp.client.AdminMapClientState;
import fr.renrenix.rp.client.AlchemyClientPackets;
import fr.renrenix.rp.client.ArcherClientEffects;
import fr.renrenix.rp.client.ArcherQuiverClient;
import fr.renrenix.rp.client.BoatCinematicState;
import fr.renrenix.rp.client.archer.ArcherArrowVisuals;
import fr.renrenix.rp.client.combat.JobCombatClient;
import fr.renrenix.rp.client.magic.PaladinMagicClient;
import fr.renrenix.rp.client.mining.MiningPredictionClient;
import fr.renrenix.rp.client.render.BuntingClientRenderer;
import fr.renrenix.rp.client.render.DecorativePortalClientRenderer;
import fr.renrenix.rp.client.render.DiscreetRayClientRenderer;
import fr.renrenix.rp.client.render.FixedLightClientRenderer;
import fr.renrenix.rp.client.render.RayonTeleportClientRenderer;
import fr.renrenix.rp.client.screen.CharacterIntroductionScreen;
import fr.renrenix.rp.client.sound.AmbientSoundController;
import fr.renrenix.rp.data.BoatManager;
import fr.renrenix.rp.data.GuildDoorManager;
import fr.renrenix.rp.example.ClientSession;
import fr.renrenix.rp.items.AlchemyRecipeManuscriptItem;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.items.SpellBookItem;
import fr.renrenix.rp.items.SpellReferenceBook;
import fr.renrenix.rp.jobs.archer.ArcherArrowType;
import fr.renrenix.rp.jobs.archer.ArcherPackets;
import fr.renrenix.rp.lockpicking.LockpickingChallenge;
import fr.renrenix.rp.lockpicking.LockpickingManager;
import fr.renrenix.rp.network.AdminMapServerNetworking;
import fr.renrenix.rp.network.ArcherArrowVisualPackets;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.vote.VoteSite;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_339;
import net.minecraft.class_407;
import net.minecraft.class_4970;
import net.minecraft.class_5218;
import net.minecraft.class_7923;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * More client receivers that keep state or open a screen (see ClientReceiversTest), each reached by the server code
 * (staff command or sender) that sends its packet; what the client kept is read inside the game loader.
 */
class ClientReceiversMoreTest {
    @BeforeAll
    static void adventurer() {
        HtmlScreensTest.adventurer();
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            fixedLight       | 500
            decorativePortal | 510.5
            rayon            | 2
            discreetRay      | 2
            bunting          | 1
            ambience         | [vent] then []
            boatCinematic    | true BoatCinematicScreen then false
            intro            | CharacterIntroductionScreen Jean Dupont
            paladin          | true true 1 then false 0
            archer           | quiver false mark Marque : Bob contacts 1
            grimoire         | GrimoireBookScreen
            manuscriptResult | true
            adminMap         | 2 then null
            lockpickClose    | result 1
            lockpickProgress | progress 1
            voteLink         | Vote 1 — TopGG est prêt — confirmez l’ouverture du navigateur. class_407
            voteLinkError    | Patientez un instant avant de réessayer.
            voteTokenLink    | Vote 1 — TopGG est prêt — confirmez l’ouverture du navigateur. https://top.gg/discord/servers/YOUR_SERVER_ID/vote?renrenix_token=
            alchemyThrottle  | throttled true
            miningPermission | finished true progress false
            alchemyField     | fields 1
            communion        | active true
            etherImpact      | shaken true
            paladinUltimate  | casts 1 then 0
            campCamera       | true CampScreen then false
            """)
    void receiverKeepsWhatTheServerSent(String method, String kept) {
        assertEquals(kept, String.valueOf(ClientSession.inside(ClientReceiversMoreTest.class, method)));
    }

    // ---- inside the game loader

    private static List<?> list(Class<?> owner, String name) {
        return (List<?>) field(owner, null, name);
    }

    /** /fixlight set places a light: every client gets the new list. */
    static String fixedLight(ClientSession s) {
        String out = s.line("/fixlight set phare_alpha 500 64 500");
        return list(FixedLightClientRenderer.class, "lights").stream().map(light -> String.valueOf(field(null, light, "x")))
                .filter("500"::equals).findFirst().orElse(out);
    }

    static String decorativePortal(ClientSession s) {
        String out = s.line("/portail set portail_alpha 510 64 500");
        return list(DecorativePortalClientRenderer.class, "portals").stream().map(portal -> String.valueOf(field(null, portal, "x")))
                .filter("510.5"::equals).findFirst().orElse(out);
    }

    /** A rayon's two points set: the client knows both. */
    static String rayon(ClientSession s) {
        String out = s.line("/rayon settp1 7 520 64 500") + s.line("/rayon settp2 7 520 64 520");
        int points = list(RayonTeleportClientRenderer.class, "points").size();
        return points == 2 ? "2" : points + out;
    }

    static String discreetRay(ClientSession s) {
        String out = s.line("/petitrayon seta ray_alpha 530 64 500") + s.line("/petitrayon setb ray_alpha 530 64 520");
        int points = list(DiscreetRayClientRenderer.class, "points").size();
        return points == 2 ? "2" : points + out;
    }

    /** Two posts tied with a lead (the stand-in has no fence: a post-shaped block is registered for it). */
    static String bunting(ClientSession s) {
        class_2248 post = class_2378.method_10230(class_7923.field_41175, new class_2960("renrenix_rp", "oak_post"),
                new class_2248(class_4970.class_2251.method_9637().method_9632(2.0F)));
        class_3222 alice = s.player();
        class_2338 first = BlockJobsTest.place(alice, post, 540, 64, 500);
        class_2338 second = BlockJobsTest.place(alice, post, 540, 64, 504);
        String out = BlockJobsTest.click(s, alice, first, false, new class_1799(class_1802.field_8719))
                + BlockJobsTest.click(s, alice, second, false, new class_1799(class_1802.field_8719)) + s.second();
        int links = list(BuntingClientRenderer.class, "links").size();
        return links == 1 ? "1" : links + out;
    }

    /** The automatic high wind set (every height) then removed: the client's desired layers follow. */
    static String ambience(ClientSession s) {
        String out = s.line("/ambiance set ventauto -64 0.5") + s.second();
        String set = String.valueOf(((Map<?, ?>) field(AmbientSoundController.class, null, "DESIRED")).keySet());
        out += s.line("/ambiance remove ventauto") + s.second();
        String removed = String.valueOf(((Map<?, ?>) field(AmbientSoundController.class, null, "DESIRED")).keySet());
        return set.equals("[vent]") ? set + " then " + removed : set + out;
    }

    /** The crossing's start (five camera points) sent to Alice as a traveler, then her arrival's stop. */
    static String boatCinematic(ClientSession s) throws ReflectiveOperationException {
        class_3222 alice = s.player();
        BoatManager.Transaction transaction = new BoatManager.Transaction();
        BoatManager.Traveler traveler = new BoatManager.Traveler();
        traveler.uuid = alice.method_5667().toString();
        transaction.travelers.add(traveler);
        transaction.arrivalAt = 8_000L;
        List<BoatManager.CameraPoint> points = List.of(BoatManager.CameraPoint.of(alice), BoatManager.CameraPoint.of(alice),
                BoatManager.CameraPoint.of(alice), BoatManager.CameraPoint.of(alice), BoatManager.CameraPoint.of(alice));
        java.lang.reflect.Method start = BoatManager.class.getDeclaredMethod("startCinematic", net.minecraft.server.MinecraftServer.class,
                BoatManager.Transaction.class, List.class);
        java.lang.reflect.Method stop = BoatManager.class.getDeclaredMethod("stopCinematic", class_3222.class);
        start.setAccessible(true);
        stop.setAccessible(true);
        start.invoke(null, s.server(), transaction, points);
        String started = BoatCinematicState.active() + " " + s.client().field_1755.getClass().getSimpleName();
        stop.invoke(null, alice);
        return started + " then " + (BoatCinematicState.active() || s.client().field_1755 != null);
    }

    /** The introduction sent to Alice opens its screen with her RP name; skipped again (closed). */
    static String intro(ClientSession s) {
        RenrenixPackets.openIntroduction(s.player());
        Object screen = s.client().field_1755;
        String shown = screen instanceof CharacterIntroductionScreen ? "CharacterIntroductionScreen " + field(null, screen, "rpName") : String.valueOf(screen);
        s.line("!close");
        return shown;
    }

    /**
     * /setjob makes Alice a paladin: the server's sync authorizes her sacred magic (both channels) and the job combat
     * status gives her fervor a maximum; back to mage, locked and no maximum.
     */
    static String paladin(ClientSession s) {
        class_243 at = s.player().method_19538();
        try {
            String out = s.line("/setjob Alice paladin") + s.second();
            Object repertoire = field(PaladinMagicClient.class, null, "repertoire");
            Object state = field(PaladinMagicClient.class, null, "state");
            String paladin = (repertoire == null ? "null" : String.valueOf(field(null, repertoire, "authorized"))) + " " + field(null, state, "authorized")
                    + " " + Math.min(1, (Integer) field(JobCombatClient.class, null, "maximum"));
            out += s.line("/setjob Alice mage") + s.second();
            return paladin.equals("true true 1") ? paladin + " then " + PaladinMagicClient.authorized() + " " + field(JobCombatClient.class, null, "maximum") : paladin + out;
        } finally {
            s.line("/setjob Alice mage");
            s.player().method_5814(at.field_1352, at.field_1351, at.field_1350);
        }
    }

    /** The map opened, player markers asked for (Alice and Bob on the overworld), then the map revoked. */
    static String adminMap(ClientSession s) {
        String out = s.printed(AdminMapClientState::requestOpen) + s.second();
        // The overview waits for the region scans, which run on the map service's worker threads.
        for (int wait = 0; wait < 50 && AdminMapClientState.overview() == null; wait++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            out += s.second();
        }
        out += s.printed(() -> AdminMapClientState.requestPlayerMarkers(true)) + s.second();
        int markers = AdminMapClientState.playerMarkers().players().size();
        AdminMapServerNetworking.revoke(s.player());
        return markers >= 2 ? "2 then " + AdminMapClientState.overview() : markers + out;
    }

    /** Alice picks a guild door's lock, then cancels (as the screen's cancel reaches the server): her session closes as failed. */
    static String lockpickClose(ClientSession s) {
        class_3222 alice = s.player();
        class_2338 pos = DoorJobsTest.door(alice, 740, 64, 700);
        GuildDoorManager.add(s.server(), alice.method_51469(), pos, "Alice");
        String out = BlockJobsTest.click(s, alice, pos, false, new class_1799(ModItems.CROCHETEUR));
        Object screen = s.client().field_1755;
        if (screen == null) return out;
        out += s.printed(() -> LockpickingManager.cancel(alice, (java.util.UUID) field(null, screen, "sessionId"), false));
        return s.client().field_1755 == screen ? "result " + field(null, screen, "result") : out;
    }

    /**
     * Alice made an archer: /carquois sends her quiver's state (off: no archer's chestplate worn), her mark on Bob is sent to her HUD, and an elemental
     * arrow's contact (as an arrow skill emits it) reaches her client.
     */
    static String archer(ClientSession s) {
        class_243 at = s.player().method_19538();
        try {
            class_3222 alice = s.player();
            String out = s.line("/setjob Alice archer") + s.line("/carquois");
            String quiver = ArcherQuiverClient.state() == null ? "no quiver" : "quiver " + ArcherQuiverClient.state().enabled();
            out += s.printed(() -> ArcherPackets.send(alice, "Marque : Bob", false, s.player("Bob").method_5628()));
            String mark = " mark " + field(ArcherClientEffects.class, null, "mark");
            s.client().field_1724.method_5814(alice.method_23317(), alice.method_23318(), alice.method_23321()); // where the server has her
            out += s.printed(() -> ArcherArrowVisualPackets.elemental(alice, 4242, java.util.UUID.randomUUID(), ArcherArrowType.BARBED,
                    alice.method_19538().method_1031(2, 1, 0), new class_243(0, 0, 1), false));
            String contacts = " contacts " + ((java.util.Collection<?>) field(ArcherArrowVisuals.class, null, "CONTACTS")).size();
            return quiver + mark + contacts + (contacts.endsWith(" 1") ? "" : out);
        } finally {
            s.line("/setjob Alice mage");
            s.player().method_5814(at.field_1352, at.field_1351, at.field_1350);
        }
    }

    /** A spell book read (its use): the server sends the grimoire, the client opens its book screen. */
    static String grimoire(ClientSession s) {
        String out = s.printed(() -> SpellReferenceBook.read(s.player(), SpellBookItem.create("trait_astral")));
        Object screen = s.client().field_1755;
        String shown = screen == null ? out : screen.getClass().getSimpleName();
        s.line("!close");
        return shown;
    }

    /** Alice made an alchemist learns the manuscript's recipe from its screen: the server's result marks the recipe known in the screen's view. */
    static String manuscriptResult(ClientSession s) {
        class_3222 alice = s.player();
        class_243 at = alice.method_19538();
        try {
            alice.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8574)); // the recipe's result
            String out = s.line("/setjob Alice alchimiste") + s.line("/alchimiste recette definir potion_beta 1 1 1 1 1 bone 1");
            alice.method_6122(class_1268.field_5808, AlchemyRecipeManuscriptItem.create(ModItems.CAHIER_RECETTE, "potion_beta"));
            out += s.printed(() -> alice.method_6047().method_7909().method_7836(alice.method_51469(), alice, class_1268.field_5808));
            out += s.click("manuscript-learn") + s.click("action:workflow.confirm") + s.second();
            Object screen = s.client().field_1755;
            Object view = screen == null ? null : field(null, screen, "view");
            return view == null ? out : String.valueOf(field(null, view, "alreadyKnown"));
        } finally {
            alice.method_6122(class_1268.field_5808, class_1799.field_8037);
            s.line("!close");
            s.line("/setjob Alice mage");
            alice.method_5814(at.field_1352, at.field_1351, at.field_1350);
        }
    }

    /**
     * A guild door's lock picked with the lockpick held on; the screen's align button pressed once the first ward's
     * cursor (the client's own clock, which the server checks against its own) is near its target: the server
     * accepts the ward and its progress reaches the screen. The screen then closed (cancel), the pick dropped.
     */
    static String lockpickProgress(ClientSession s) throws InterruptedException {
        class_3222 alice = s.player();
        class_2338 at = alice.method_24515().method_10069(3, 0, 0); // within the picking range
        class_2338 pos = DoorJobsTest.door(alice, at.method_10263(), at.method_10264(), at.method_10260());
        GuildDoorManager.add(s.server(), alice.method_51469(), pos, "Alice");
        class_1799 pick = new class_1799(ModItems.CROCHETEUR);
        String out = BlockJobsTest.click(s, alice, pos, false, pick);
        alice.method_6122(class_1268.field_5808, pick);
        try {
            Object screen = s.client().field_1755;
            if (screen == null) return out;
            LockpickingChallenge.Ward ward = ((List<?>) field(null, screen, "wards")).stream().map(LockpickingChallenge.Ward.class::cast).findFirst().orElseThrow();
            long opened = (Long) field(null, screen, "openedAtNanos");
            class_339 button = s.client().field_1755.method_25396().stream().filter(child -> child instanceof class_339 widget
                    && widget.method_25369().getString().startsWith("Aligner")).map(class_339.class::cast).findFirst().orElseThrow();
            long elapsed;
            while ((elapsed = (System.nanoTime() - opened) / 1_000_000L) < 200 || LockpickingChallenge.cyclicDistance(
                    LockpickingChallenge.positionAt(ward, elapsed), ward.targetCenter()) > ward.targetHalfWidth() / 3) Thread.sleep(2);
            out += s.line("!click " + (button.method_46426() + 2) + " " + (button.method_46427() + 2)) + s.second();
            return s.client().field_1755 == screen ? "progress " + field(null, screen, "completedWards") : out;
        } finally {
            s.line("!close");
            s.second();
            alice.method_6122(class_1268.field_5808, class_1799.field_8037);
        }
    }

    /** The vote screen's TopGG card clicked: the server's link reaches the screen (its notice) and opens the link confirmation. */
    static String voteLink(ClientSession s) {
        String out = s.line("/vote");
        Object vote = s.client().field_1755;
        out += s.click("vote-card-top_gg");
        String shown = field(null, vote, "noticeMessage") + " " + (s.client().field_1755 == null ? out : s.client().field_1755.getClass().getSimpleName());
        s.line("!close");
        return shown;
    }

    /**
     * With Top.gg's webhook configured (on a free loopback port) and the integration reloaded, the card's link carries
     * a vote token; built on the site's own address, it is let through and the link confirmation shows it.
     */
    static String voteTokenLink(ClientSession s) throws Exception {
        Path config = s.server().method_27050(class_5218.field_24188).resolve("renrenix-rp/vote-integrations.json");
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Files.writeString(config, "{\"topGg\":{\"webhookSecret\":\"secret-de-test-0123456789\"},\"webhook\":{\"port\":" + port + "}}");
        try {
            String out = s.line("/voteadmin reload") + s.line("/vote");
            Thread.sleep(750); // the server's request cooldown, in real time, since the rows before
            Object vote = s.client().field_1755;
            out += s.click("vote-card-top_gg");
            String link = s.client().field_1755 instanceof class_407 confirm ? (String) field(null, confirm, "field_2371") : out;
            s.line("!close");
            return field(null, vote, "noticeMessage") + " " + link.substring(0, link.indexOf('=') + 1);
        } finally {
            Files.delete(config);
            s.line("/voteadmin reload");
        }
    }

    /**
     * The card's request (the screen's own requestLink) twice within the server's 750 ms cooldown: the link comes for
     * the first, the cooldown error for the second, shown as the reopened screen's notice.
     */
    static String voteLinkError(ClientSession s) throws ReflectiveOperationException {
        java.lang.reflect.Method request = Class.forName("fr.renrenix.rp.client.screen.VoteChestHtmlScreen").getDeclaredMethod("requestLink", VoteSite.class);
        request.setAccessible(true);
        String out = s.line("/vote");
        request.invoke(s.client().field_1755, VoteSite.SERVEUR_PRIVE);
        out += s.second() + s.line("/vote");
        Object vote = s.client().field_1755;
        request.invoke(vote, VoteSite.SERVEUR_PRIVE);
        out += s.second();
        Object notice = field(null, vote, "noticeMessage");
        s.line("!close");
        return "Patientez un instant avant de réessayer.".equals(notice) ? String.valueOf(notice) : notice + out;
    }

    /**
     * An alembic opened (lit, used), then two refresh requests at once (AlchemyClientPackets.requestRefresh): the
     * server throttles the second and its acknowledgement extends the open screen's cooldown.
     */
    static String alchemyThrottle(ClientSession s) {
        String out = HtmlScreensTest.block(s, "alembic");
        Object screen = s.client().field_1755;
        if (screen == null) return out;
        class_2338 pos = ((fr.renrenix.rp.client.screen.AlchemyHtmlScreen) screen).stationPosition();
        out += s.printed(() -> {
            AlchemyClientPackets.requestRefresh(pos);
            AlchemyClientPackets.requestRefresh(pos);
        });
        out += s.printed(() -> s.server().runTasks());
        Object clock = field(null, s.client().field_1755, "clock");
        long remaining = (Long) field(null, clock, "cooldownEnd") - System.currentTimeMillis();
        s.line("!close");
        return out.contains("renrenix_rp:alchemy_throttled") && remaining > 0 ? "throttled true" : remaining + out;
    }

    /**
     * Alice starts breaking a plain stone block (ServerReceiversTest.mining), which no mining zone lets her harvest: the
     * server's permission is a denial, which ends her client's attempt before it started (no breaking progress).
     */
    static String miningPermission(ClientSession s) {
        String out = ServerReceiversTest.mining(s, -1, pos -> "finished " + field(null, field(MiningPredictionClient.class, null, "current"), "finished")
                + " progress " + MiningPredictionClient.allowProgress(s.client(), pos));
        return out.endsWith("\nfinished true progress false") ? "finished true progress false" : out;
    }

    /** Rosa, an alchemist near Alice, throws an incendiary vial at her feet: the zone it leaves reaches Alice's client as a field. */
    static String alchemyField(ClientSession s) {
        class_3222 rosa = ExtraPlayers.withCharacter(s, "Rosa");
        fr.renrenix.rp.data.RpDataManager.get(rosa).setCombatJob("alchimiste");
        class_2338 at = s.player().method_24515().method_10069(12, 0, 12); // out of its flames
        rosa.method_51469().method_8501(at.method_10074(), net.minecraft.class_2246.field_10340.method_9564());
        rosa.method_5808(at.method_10263() + 0.5, at.method_10264(), at.method_10260() + 0.5, 0.0F, 90.0F);
        s.client().field_1724.method_5814(s.player().method_23317(), s.player().method_23318(), s.player().method_23321());
        String out = ItemJobsTest.use(s, rosa, new class_1799(ModItems.FIOLE_INCENDIAIRE), false);
        var vial = rosa.method_51469().method_8390(fr.renrenix.rp.entity.AlchemyPreparationEntity.class, rosa.method_5829().method_1014(3), e -> true).get(0);
        out += s.printed(() -> {
            for (int tick = 0; tick < 20 && !vial.method_31481(); tick++) vial.method_5773();
        });
        int fields = ((Map<?, ?>) field(fr.renrenix.rp.client.AlchemyClientEffects.class, null, "FIELDS")).size();
        return fields == 1 ? "fields 1" : fields + out;
    }

    /** Alice made a shaman wakes her focus (its use, crouched): the communion's published state reaches her client's cache. */
    static String communion(ClientSession s) {
        class_3222 alice = s.player();
        class_243 at = alice.method_19538();
        try {
            String out = s.line("/setjob Alice chaman") + ItemJobsTest.use(s, alice, new class_1799(ModItems.SHAMAN_FOCUS), true);
            var state = fr.renrenix.rp.client.shaman.ShamanCommunionClient.state(alice.method_5667());
            return state == null ? out : "active " + state.active();
        } finally {
            s.line("/setjob Alice mage");
            alice.method_5814(at.field_1352, at.field_1351, at.field_1350);
        }
    }

    /** The Ether link granted to Alice by /chaman ether donner, then an Ether strike lands by her: her camera shakes from it. */
    static String etherImpact(ClientSession s) {
        class_3222 alice = s.player();
        try {
            s.client().field_1724.method_5814(alice.method_23317(), alice.method_23318(), alice.method_23321());
            String out = s.line("/chaman ether donner Alice");
            class_243 center = alice.method_19538().method_1031(2, 0, 0);
            out += s.printed(() -> fr.renrenix.rp.network.ShamanEtherImpactPackets.emit(alice, center, false));
            Object source = field(fr.renrenix.rp.client.magic.visual.EtherCameraShake.class, null, "source");
            return center.equals(source) ? "shaken true" : source + out;
        } finally {
            s.line("/chaman ether retirer Alice");
        }
    }

    /**
     * Alice made a paladin at mastery 18 with a sword and the sacred mana, casts the divine judgement: the visuals'
     * start reaches her client as a cast; its end (the cast cleared on the server's tick once she is back to mage) removes it.
     */
    static String paladinUltimate(ClientSession s) throws ReflectiveOperationException {
        class_3222 alice = s.player();
        class_243 at = alice.method_19538();
        java.lang.reflect.Method states = fr.renrenix.rp.client.magic.paladin.PaladinUltimateClient.class.getDeclaredMethod("states");
        states.setAccessible(true);
        try {
            String out = s.line("/setjob Alice paladin");
            fr.renrenix.rp.data.RpDataManager.get(alice).getJobSkillProgress("paladin").setMasteryLevel(18);
            fr.renrenix.rp.magic.PaladinSacredMagic.setMana(alice, 150);
            alice.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8371));
            out += s.printed(() -> System.out.println("cast " + fr.renrenix.rp.jobs.paladin.PaladinUltimateManager.cast(alice, "jugement_divin")));
            int casts = ((java.util.Collection<?>) states.invoke(null)).size();
            alice.method_6122(class_1268.field_5808, class_1799.field_8037);
            out += s.line("/setjob Alice mage") + s.second();
            return casts == 1 ? "casts 1 then " + ((java.util.Collection<?>) states.invoke(null)).size() : casts + out;
        } finally {
            alice.method_6122(class_1268.field_5808, class_1799.field_8037);
            s.line("/setjob Alice mage");
            alice.method_5814(at.field_1352, at.field_1351, at.field_1350);
        }
    }

    /**
     * A camp model saved from one stone block (/camp pos1, pos2, enregistrer), its three camera plans, a zone, then
     * /camp apercu-animation: the preview's camera cue opens the camp screen; ten seconds on, its stop releases it.
     */
    static String campCamera(ClientSession s) {
        class_3222 alice = s.player();
        class_243 at = alice.method_19538();
        try {
            alice.method_51469().method_8501(new class_2338(900, 64, 900), net.minecraft.class_2246.field_10340.method_9564());
            alice.method_5814(900.5, 64, 900.5);
            String out = s.line("/camp pos1") + s.line("/camp pos2") + s.line("/camp enregistrer 801");
            for (int plan = 1; plan <= 3; plan++) {
                alice.method_5814(903.5 + plan, 66, 903.5);
                out += s.line("/camp animation 801 " + plan);
            }
            alice.method_5814(900.5, 64, 900.5);
            out += s.line("/camp zone 801 801 900 64 900") + s.line("/camp apercu-animation 801");
            String started = fr.renrenix.rp.client.camp.CampCinematicClient.active() + " "
                    + (s.client().field_1755 == null ? "none" : s.client().field_1755.getClass().getSimpleName());
            for (int second = 0; second < 11; second++) out += s.second();
            return started.equals("true CampScreen") ? started + " then " + fr.renrenix.rp.client.camp.CampCinematicClient.active() : started + out;
        } finally {
            alice.method_5814(at.field_1352, at.field_1351, at.field_1350);
        }
    }
}
