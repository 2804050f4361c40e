package fr.renrenix.rp.example.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.client.screen.ForgeHtmlScreen;
import fr.renrenix.rp.client.screen.ShamanSpiritHtmlScreen;
import fr.renrenix.rp.client.screen.SkinRpCreatorHtmlScreen;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.layout.UiBox;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.screen.HtmlScreen;
import fr.renrenix.rp.blocks.ModBlocks;
import fr.renrenix.rp.data.DungeonSelectionManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.example.ClientSession;
import fr.renrenix.rp.items.AlchemyRecipeManuscriptItem;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.network.ShamanSpiritSnapshot;
import fr.renrenix.rp.network.ShamanSpiritStatePayload;
import fr.renrenix.rp.skin.SkinRpAppearance;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_433;
import net.minecraft.class_442;
import net.minecraft.class_8111;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Issue 10: each HTML screen opens, through the client stand-in, with its view as the client opens it (the command or
 * interaction whose packet the client's receiver turns into the screen; the navigation screens from the client's
 * start), does not fall back to the recovery screen, and draws a value its Java code binds. Alice is first made an
 * adventurer (character created through the creation screen, guild card given by /createid, introduction skipped):
 * NPC services need it.
 * Openers: typed lines separated by ";", or "@method argument" run inside the game loader.
 */
class HtmlScreensTest {
    /** What the character creation printed (in the game loader: once per session). */
    private static String created;
    /** The texts drawn over one another on the creation screen's steps (in the game loader). */
    private static final StringBuilder creationOverlaps = new StringBuilder();
    /** Blocks placed so far (in the game loader). */
    private static int placed;

    /** The launcher's token is passed as the launcher does (-Drenrenix.session.token), before Alice's client logs in. */
    @BeforeAll
    static void adventurer() {
        System.setProperty("renrenix.session.token", "abc");
        ClientSession.inside(HtmlScreensTest.class, "adventurer");
    }

    /** While Alice logs in, the Guard's launcher session query (its nonce) is answered by her client with the token. */
    @Test
    void guardChecksTheLauncherSessionAtTheLogin() {
        String started = (String) ClientSession.inside(HtmlScreensTest.class, "started");
        assertTrue(started.contains("[guard] launcher session: nonce matched, token \"abc\""), started);
    }

    /** Skipping the introduction sends Alice back: the Guard's sink receives the return teleport's grant. */
    @Test
    void guardReceivesTheSkippedIntroductionsReturn() {
        String created = (String) ClientSession.inside(HtmlScreensTest.class, "adventurer");
        String skipped = created.substring(created.lastIndexOf("> !close"));
        assertTrue(skipped.contains("[guard] Alice: TELEPORT") && skipped.contains("source=renrenix_rp:introduction_return"), skipped);
    }

    @Test
    void characterCreationScreenCreatesTheCharacter() {
        String printed = (String) ClientSession.inside(HtmlScreensTest.class, "adventurer");
        assertTrue(printed.contains("[to Alice] ✔ Personnage créé : Jean Dupont"), printed);
        assertTrue(printed.contains("[to Alice] ✔ Aventurier intégré : Jean Dupont avec le métier Mage."), printed);
        assertEquals("", ClientSession.inside(HtmlScreensTest.class, "creationOverlaps"), printed);
    }

    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', textBlock = """
            RenrenixPauseHtmlScreen    | @pause; @second                         | Jean Dupont
            RenrenixOptionsHtmlScreen  | @pause; @click pause-options            | Détail : Élevé
            CharacterProfileHtmlScreen | /personnage                             | Jean Dupont
            PlayerGuideHtmlScreen      | /aide                                   | · Mage
            SkillTreeHtmlScreen        | /competences                            | Profil de Mage
            NpcMenuHtmlScreen          | @npc decor Passant Alpha                | Service officiel - Code
            BankMenuHtmlScreen         | @npc banque Banquier Alpha              | COMPTE PERSONNEL
            PlayerShopHtmlScreen       | @npc boutique Boutiquier Alpha          | Boutiquier Alpha
            CalendarMenuHtmlScreen     | /calendrier                             | Printemps
            DocumentScribeHtmlScreen   | @npc scribe Scribe Alpha                | / 512
            GuildManagementHtmlScreen  | @npc gestionguilde Chancelier Alpha     | Maître / Officier / Coordinateur / Réception
            GuildPersonnelHtmlScreen   | @npc personnelguilde Intendant Alpha    | Officier de guilde
            JusticeDeskHtmlScreen      | @npc justice Garde Alpha                | 1 / 1
            VoteChestHtmlScreen        | /vote                                   | TopGG
            ProfilePictureHtmlScreen   | /pp                                     | Alice
            SkinRpCreatorHtmlScreen    | @skinCreator                            | Masculin
            ShamanSpiritHtmlScreen     | @shamanSpirits                          | Cœur indisponible
            StaffHubScreen             | /renrenix panel                         | 20.0 TPS
            HelpopTicketScreen         | /renrenix panel; @click staff-nav-tickets | actif(s) ·
            AuditLogHtmlScreen         | /logs                                   | entrée(s)
            JobAdminScreen             | /jobadmin                               | Paladin
            JusticeBoardHtmlScreen     | /renrenix panel justice                 | ARGENT
            AdminMapScreen             | /renrenix panel; @click staff-map       | JOUEURS : MASQUÉS
            AdminWikiHtmlScreen        | /wiki                                   | /bateau
            QuestBoardHtmlScreen       | @npc quetes Crieur Alpha                | Crieur Alpha
            MerchantMenuHtmlScreen     | @npc vendeur Marchand Alpha             | Réputation : 0
            BlacksmithHtmlScreen       | @npc magie Arcaniste Alpha              | Arcaniste Alpha
            GuildRescueJobHtmlScreen   | @guildRescue                            | Réceptionneur de la Guilde
            InnMenuHtmlScreen          | @inn                                    | Chambre Alpha
            DocumentReadHtmlScreen     | @document                               | Lettre Alpha
            PropertyMenuHtmlScreen     | @property menu                          | Maison menu
            PropertySaleHtmlScreen     | @property sale                          | Maison sale
            AlchemyManuscriptHtmlScreen | @manuscript                            | item.minecraft.bone
            MailboxHtmlScreen          | @block mailbox                          | Réception (0)
            MailboxInboxHtmlScreen     | @block nearMailbox; @click mail-inbox; @second | Aucun courrier en attente.
            MagicTableHtmlScreen       | @block magicTable                       | Bâton manquant
            ForgeHtmlScreen            | @block forge                            | Aucun ouvrage.
            ForgeHtmlScreen            | @forgeAtWork                            | Forgeron :
            AlchemyHtmlScreen          | !close; @block alembic                  | Aucun alambic enregistré à proximité.
            """)
    void screenOpensWithItsView(String screen, String opener, String bound) {
        String printed = steps(opener);
        String shown = (String) ClientSession.inside(HtmlScreensTest.class, "screen");
        assertFalse(printed.contains("PilotRecoveryScreen") || shown.contains("Interface indisponible"), printed + shown);
        assertTrue(shown.startsWith("[screen] " + screen + "\n") && shown.contains(bound), printed + shown);
        assertFalse(shown.contains("screen.renrenix_rp.") || shown.contains("key.renrenix_rp."), shown);
        assertEquals("", ClientSession.inside(HtmlScreensTest.class, "overlaps"), shown);
    }

    /** Runs the steps (";"-separated typed lines, or "@method argument" of this class inside the game loader); what they printed. */
    static String steps(String steps) {
        StringBuilder printed = new StringBuilder();
        for (String step : steps.split(";")) {
            String line = step.strip();
            if (!line.startsWith("@")) printed.append(ClientSession.type(line));
            else if (!line.contains(" ")) printed.append(ClientSession.inside(HtmlScreensTest.class, line.substring(1)));
            else printed.append(ClientSession.inside(HtmlScreensTest.class, line.substring(1, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1)));
        }
        return printed.toString();
    }

    @Test
    void downedScreenOpensWhenThePlayerFallsAndCloses() {
        String fell = (String) ClientSession.inside(HtmlScreensTest.class, "downed");
        String shown = (String) ClientSession.inside(HtmlScreensTest.class, "screen");
        String revived = ClientSession.type("/revive");
        assertTrue(shown.startsWith("[screen] DownedScreen\n") && shown.contains("Quitter"), fell + shown);
        assertEquals("", ClientSession.inside(HtmlScreensTest.class, "overlaps"), shown);
        assertTrue(revived.contains("[screen] closed"), revived);
    }

    @Test
    void titleScreenShowsTheJobCardsAndJoins() {
        assertEquals("22", ClientSession.inside(HtmlScreensTest.class, "title"));
        assertEquals("", ClientSession.inside(HtmlScreensTest.class, "overlaps"));
        String joined = (String) ClientSession.inside(HtmlScreensTest.class, "click", "title-join");
        assertTrue(joined.contains("CONNEXION À RENRENIX"), joined);
        assertFalse(joined.contains("[screen] RenrenixTitleHtmlScreen") || joined.contains("PilotRecoveryScreen"), joined);
    }

    /**
     * A text typed in a field with no bind keeps its text when a click moves the focus to the next field: the plain
     * screen on the job panel's view (its armour and outfit price fields have no bind, and no screen code of its own
     * keeps their typed text) still draws "Casque" in the armour field, not its placeholder.
     */
    @Test
    void unboundFieldKeepsItsTextWhenTheFocusMoves() {
        String shown = (String) ClientSession.inside(HtmlScreensTest.class, "unboundFields");
        assertTrue(shown.contains("\nCasque  @ ") && shown.contains("\n3  @ "), shown);
        assertFalse(shown.contains("\nObjet d’armure  @ "), shown);
    }

    // ---- inside the game loader

    static String adventurer(ClientSession session) {
        if (created != null) return created;
        StringBuilder out = new StringBuilder(session.printed(() -> RenrenixPackets.openCreation(session.player())));
        // Each step clicks the text where the screen printed it: buttons' labels, fields' placeholders.
        for (String[] step : new String[][] {{"Commencer", null}, {"Prénom", "Jean"}, {"Nom", "Dupont"}, {"Suivant", null},
                {"Description physique", "Grand et mince, aux cheveux bruns et au regard calme."}, {"Suivant", null}, {"Suivant", null},
                {"Valider", null}, {"Créer le personnage", null}}) {
            creationOverlaps.append(overlaps(session));
            out.append(session.clickText(step[0]));
            if (step[1] != null) out.append(session.line("!type " + step[1]));
        }
        String code = out.toString().replaceAll("(?s).*Votre code est (\\d+).*", "$1");
        out.append(session.line("/createid " + code + " mage")).append(session.line("!close")); // the introduction skipped
        created = out.toString();
        assertTrue(RpDataManager.get(session.player()).hasGuildCard(), created);
        return created;
    }

    static String screen(ClientSession session) {
        return session.screen();
    }

    /**
     * The texts drawn on the open screen over one another, one pair a line ("" when none), so that a bound value drawn
     * over its label is caught: two texts on the same line (their middles less than half a 17.5px line apart) whose
     * widths overlap. The views set no font size, so every text is drawn at the engine's 14px from the 9px font.
     */
    static String overlaps(ClientSession session) {
        List<String> drawn = session.screen().lines().skip(1).toList();
        double[][] boxes = new double[drawn.size()][];
        for (int index = 0; index < boxes.length; index++) {
            String line = drawn.get(index);
            int at = line.lastIndexOf("  @ ");
            String[] middle = line.substring(at + 4).split(",");
            boxes[index] = new double[] {Integer.parseInt(middle[0]), Integer.parseInt(middle[1]),
                    session.client().field_1772.method_1727(line.substring(0, at)) * 14 / 9.0};
        }
        StringBuilder out = new StringBuilder();
        for (int first = 0; first < boxes.length; first++)
            for (int second = first + 1; second < boxes.length; second++)
                if (Math.abs(boxes[first][1] - boxes[second][1]) < 9
                        && (boxes[first][2] + boxes[second][2]) / 2 - Math.abs(boxes[first][0] - boxes[second][0]) > 1)
                    out.append(drawn.get(first)).append(" over ").append(drawn.get(second)).append('\n');
        return out.toString();
    }

    static String creationOverlaps(ClientSession session) {
        return creationOverlaps.toString();
    }

    static String started(ClientSession session) {
        return session.started();
    }

    static String click(ClientSession session, String id) {
        return session.click(id);
    }

    static String pause(ClientSession session) {
        return session.printed(() -> session.client().method_1507(new class_433(true)));
    }

    /** The client opens the game's title screen; the count of job cards laid out with their data-job-id. */
    static String title(ClientSession session) {
        session.client().method_1507(new class_442());
        session.screen();
        return String.valueOf(((HtmlScreen) session.client().field_1755).layout().boxes().stream().map(UiBox::element)
                .filter(element -> element != null && element.id().startsWith("title-job-") && !element.attribute("data-job-id").isEmpty())
                .distinct().count());
    }

    /** The player dies: the game asks ALLOW_DEATH, the mod downs the player and sends the death state. */
    static String downed(ClientSession session) {
        return session.printed(() -> ServerPlayerEvents.ALLOW_DEATH.invoker().allowDeath(session.player(),
                session.player().method_51469().method_48963().method_48795(class_8111.field_42347), 40.0F)) + session.second();
    }

    /** The NPC is created by /pnj create ROLE NAME, then Alice uses it (the game's UseEntityCallback). */
    static String npc(ClientSession session, String roleAndName) {
        String created = session.line("/pnj create " + roleAndName);
        return created + use(session, named(session, roleAndName.substring(roleAndName.indexOf(' ') + 1)));
    }

    static NpcManager.Npc named(ClientSession session, String name) {
        return NpcManager.list(session.server()).stream().filter(candidate -> candidate.name.equals(name)).findFirst().orElseThrow();
    }

    /** Alice uses the NPC (the game's UseEntityCallback). */
    static String use(ClientSession session, NpcManager.Npc npc) {
        return session.printed(() -> UseEntityCallback.EVENT.invoker().interact(session.player(), session.player().method_51469(),
                class_1268.field_5808, session.player().method_51469().method_14190(UUID.fromString(npc.entityUuid)), null));
    }

    static String second(ClientSession session) {
        return session.second();
    }

    /**
     * Alice is an adventurer already (the NPC refuses her): the server sends the screen as for a newcomer. The NPC is
     * forced to appear, without waiting for the delay with no welcomer.
     */
    static String guildRescue(ClientSession session) {
        String created = session.line("/pnj guildsecours creer") + session.line("/pnj guildsecours forcerapparition");
        NpcManager.Npc npc = NpcManager.list(session.server()).stream().filter(candidate -> candidate.role.equals("pnjguildsecours")).findFirst().orElseThrow();
        return created + session.printed(() -> RenrenixPackets.openGuildRescue(session.player(), npc, 30));
    }

    /** An inn keeper (/pnj create auberge) with a room whose door is where Alice stands (/auberge chambre create), used. */
    static String inn(ClientSession session) {
        String created = npc(session, "auberge Aubergiste Alpha");
        String reference = created.replaceAll("(?s).*PNJ créé : #(\\d+).*", "$1");
        String room = session.line("/auberge chambre create " + reference + " 300 64 300 Chambre Alpha");
        return created + room + use(session, named(session, "Aubergiste Alpha"));
    }

    /**
     * The block placed and right-clicked as the game does (BlockJobsTest's place and click, Alice's held guild card kept);
     * a forge or an alembic is lit first.
     */
    static String block(ClientSession session, String name) {
        class_3222 alice = session.player();
        class_1799 held = alice.method_6047();
        try {
            return useBlock(session, alice, name);
        } finally {
            alice.method_6122(class_1268.field_5808, held);
        }
    }

    private static String useBlock(ClientSession session, class_3222 alice, String name) {
        int x = 400 + 4 * placed++; // each block on free ground
        return switch (name) {
            case "mailbox" -> BlockJobsTest.click(session, alice, BlockJobsTest.place(alice, ModBlocks.BOITE_AUX_LETTRES, x, 64, 400), false);
            case "nearMailbox" -> BlockJobsTest.click(session, alice, BlockJobsTest.place(alice, ModBlocks.BOITE_AUX_LETTRES, alice.method_24515().method_10069(2, 0, 0), class_2350.field_11036), false);
            case "magicTable" -> BlockJobsTest.click(session, alice, BlockJobsTest.place(alice, ModBlocks.TABLE_MAGIQUE, x, 64, 400), false);
            default -> {
                class_2338 pos = BlockJobsTest.place(session.player("Bob"), name.equals("forge") ? ModBlocks.FORGE_RENRENIX : ModBlocks.ALAMBIC_RENRENIX, x, 64, 400);
                yield BlockJobsTest.click(session, alice, pos, false, new class_1799(class_1802.field_8884)) + BlockJobsTest.click(session, alice, pos, false);
            }
        };
    }

    /** A written document read: the server sends what its NBT holds. */
    static String document(ClientSession session) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("Type", "lettre");
        nbt.method_10582("Title", "Lettre Alpha");
        nbt.method_10582("Content", "Bonjour de la guilde.");
        return session.printed(() -> RenrenixPackets.openDocumentRead(session.player(), nbt));
    }

    /** A property created for Alice (/propriete create), then its crystal used (menu) or its sale screen sent (sale). */
    static String property(ClientSession session, String screen) {
        String code = String.valueOf(RpDataManager.get(session.player()).getPlayerCode());
        class_2338 at = session.player().method_24515();
        DungeonSelectionManager.setFirst(session.player(), at.method_10069(-3, -1, -3)); // as the selection tool's two clicks
        DungeonSelectionManager.setSecond(session.player(), at.method_10069(3, 3, 3));
        String out = session.line("/propriete create maison " + code + " Maison " + screen);
        PropertyManager.Property property = PropertyManager.list(session.server()).stream().filter(candidate -> candidate.name.equals("Maison " + screen))
                .findFirst().orElseThrow(() -> new AssertionError(out));
        if (screen.startsWith("sale")) return out + session.printed(() -> RenrenixPackets.openPropertySale(session.player(), property));
        String placed = session.line("/propriete cristal " + property.id);
        NpcManager.Npc npc = NpcManager.get(session.server(), PropertyManager.get(session.server(), property.id).npcId);
        return out + placed + use(session, npc);
    }

    /** A recipe manuscript used from the main hand. */
    static String manuscript(ClientSession session) {
        class_3222 alice = session.player();
        class_1799 held = alice.method_6047();
        alice.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8574));
        String recipe = session.line("/alchimiste recette definir potion_alpha 1 1 1 1 1 bone 1");
        alice.method_6122(class_1268.field_5808, AlchemyRecipeManuscriptItem.create(ModItems.CAHIER_RECETTE, "potion_alpha"));
        String used = session.printed(() -> alice.method_6047().method_7909().method_7836(alice.method_51469(), alice, class_1268.field_5808));
        alice.method_6122(class_1268.field_5808, held);
        return recipe + used;
    }

    /** A forge at work for Alice, as the server's snapshot of a heating forge shows it: the owner's line is drawn. */
    static String forgeAtWork(ClientSession session) {
        return session.printed(() -> session.client().method_1507(new ForgeHtmlScreen(session.player().method_24515(), "heating", "",
                "Alice", true, 0L, 0L, "", List.of())));
    }

    /** A plain HTML screen on the job panel's view: "Casque" typed in the armour field, a click on the outfit price field, "3" typed; then what the screen draws. */
    static String unboundFields(ClientSession session) {
        session.printed(() -> session.client().method_1507(new HtmlScreen(class_2561.method_43470("Champs libres"),
                UiResourcePath.parse("ui/screens/staff/job_admin.html")) {
            @Override protected void configureBindings(BindingContext bindings) {
            }
        }));
        return session.clickText("Objet d’armure") + session.line("!type Casque") + session.clickText("Prix de la tenue")
                + session.line("!type 3") + session.screen();
    }

    /** Gated off on the server (SkinRpFeature): the client screen itself, on the default appearance. */
    static String skinCreator(ClientSession session) {
        return session.printed(() -> session.client().method_1507(new SkinRpCreatorHtmlScreen(SkinRpAppearance.defaultAppearance(), false)));
    }

    /** No code opens it (views.md: orphan): the screen itself, on an open state. */
    static String shamanSpirits(ClientSession session) {
        return session.printed(() -> session.client().method_1507(new ShamanSpiritHtmlScreen(
                new ShamanSpiritStatePayload(UUID.randomUUID(), 0, true, true, "", ShamanSpiritSnapshot.unavailable()))));
    }
}
