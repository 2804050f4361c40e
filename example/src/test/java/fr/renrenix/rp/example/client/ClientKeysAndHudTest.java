package fr.renrenix.rp.example.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.data.StaminaManager;
import fr.renrenix.rp.example.ClientSession;
import java.util.LinkedHashSet;
import java.util.Set;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1934;
import net.minecraft.class_287;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_4597;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client's own jobs that are neither screens nor packet receivers: its key bindings, pressed with no screen open
 * as the game's keyboard does ("!key NAME"), its HUD callbacks, rendered as the game's HUD renders them each frame
 * (the texts they draw, from state the server sent), and its client commands.
 */
class ClientKeysAndHudTest {
    /** Alice made an adventurer (Mage) as HtmlScreensTest does: the skill keys need a character. */
    @BeforeAll
    static void adventurer() {
        ClientSession.inside(HtmlScreensTest.class, "adventurer");
    }

    @Test
    void skillsKeyOpensTheSkillTree() {
        String printed = steps("!close; !key K");
        assertTrue(printed.contains("[screen] SkillTreeHtmlScreen"), printed);
    }

    @Test
    void emoteKeyOpensTheWheelAndClosesIt() {
        String opened = steps("!close; !key G");
        String closed = steps("!key G");
        assertTrue(opened.contains("[screen] EmoteWheelScreen"), opened);
        assertTrue(closed.contains("[screen] closed"), closed);
    }

    @Test
    void helpopKeyOpensTheStaffHub() {
        String printed = steps("!close; !key F4");
        assertTrue(printed.contains("[packet to Alice] renrenix_rp:open_staff_hub") && printed.contains("[screen] StaffHubScreen"), printed);
    }

    @Test
    void blockIdentifierKeyTogglesForACreativeOperatorOnly() {
        String survival = steps("!close; !key F6");
        String on = steps("@gameMode creative; !key F6");
        String off = steps("!key F6; @gameMode survival");
        assertTrue(survival.contains("✖ L'identificateur de blocs est réservé aux administrateurs et opérateurs en mode créatif."), survival);
        assertTrue(on.contains("Identificateur de blocs : ACTIVÉ"), on);
        assertTrue(off.contains("Identificateur de blocs : DÉSACTIVÉ"), off);
    }

    @Test
    void skillKeysStartUnboundAndOnceBoundUseTheirSlot() {
        String unbound = steps("!close; !key J");
        String dodge = steps("@bind key.renrenix_rp.skill_dodge 74; !key J; @bind key.renrenix_rp.skill_dodge -1");
        String slot = steps("@bind key.renrenix_rp.skill_1 85; !key U; @bind key.renrenix_rp.skill_1 -1");
        assertFalse(unbound.contains("esquive"), unbound);
        assertTrue(dodge.contains("[to Alice] ✖ Aucune esquive n'est équipée."), dodge);
        assertTrue(slot.contains("[to Alice] ✖ Aucune compétence active sur cet emplacement."), slot);
    }

    @Test
    void hudDrawsTheStaminaTheServerSent() {
        String hud = steps("!close; @exhausted");
        assertTrue(hud.contains("ESSOUFFLÉ · 0%"), hud);
    }

    @Test
    void hudDrawsTheObjectiveTheServerGave() {
        String hud = steps("!close; /objectif creer hudtour 40 64 40 \"Tour Alpha\" Rejoindre la tour alpha; /objectif donner Alice hudtour; @hud");
        assertTrue(hud.contains("Tour Alpha\nRejoindre la tour alpha\n") && hud.matches("(?s).*\\n\\d+ m.*"), hud);
    }

    @Test
    void hudDrawsTheCombatDiagnosticUntilTurnedOff() {
        String on = steps("!close; /competencesadmin debug on; @hud");
        String off = steps("/competencesadmin debug off; @hud");
        assertTrue(on.contains("Diagnostic administrateur · /competencesadmin debug off\nmage · ") && on.contains("Récupérations : aucune"), on);
        assertFalse(off.contains("Diagnostic administrateur"), off);
    }

    @Test
    void hudAnnouncesANewHelpopTicket() {
        String hud = steps("!close; Bob: /helpop Besoin d'aide beta; @hud");
        assertTrue(hud.contains("Bob\nBesoin d'aide beta\nF4 · "), hud);
    }

    @Test
    void inventoryPouchDrawerCountsTheCoinsTheServerGave() {
        String drawer = steps("!close; /givemoney Alice or 3; !key E; @clickPouch; !close");
        assertTrue(drawer.contains("[screen]   3 or  ·  0 argent  @"), drawer);
    }

    @Test
    void heldWandShowsItsSpellAndTheUseKeyCastsIt() {
        String held = steps("!close; /magie givebaton Alice; !slot 2; /magie setslot 1 trait_astral");
        String cast = steps("@useKey R; !key R; @useKey mouse; !slot 1");
        assertTrue(held.contains("[hud] Projectile lumineux"), held);
        assertTrue(cast.contains("[to Alice] ✦ Incantation : Projectile lumineux"), cast);
    }

    @Test
    void uiEffectsClientCommandSetsAndShowsTheMode() {
        String set = ClientSession.type("/renrenix-ui effects reduced");
        String shown = steps("/renrenix-ui effects; /renrenix-ui effects full");
        assertTrue(set.contains("[to Alice] [Renrenix UI] Effets : reduced"), set);
        assertTrue(shown.contains("[to Alice] [Renrenix UI] Effets : reduced\n"), shown);
    }

    @Test
    void renderClientCommandPrintsItsDiagnosticAndQueuesARebuild() {
        String diagnostic = ClientSession.type("/renrenix-render");
        String rebuild = ClientSession.type("/renrenix-render reconstruire");
        assertTrue(diagnostic.contains("[to Alice] RENRENIX — Diagnostic du rendu") && diagnostic.contains("[to Alice] Render Safety : ACTIVE"), diagnostic);
        assertTrue(diagnostic.contains("[to Alice] renrenix-api : 1.0.0") && !diagnostic.contains("obsolète"), diagnostic);
        assertTrue(rebuild.contains("[to Alice] Reconstruction des maillages demandée au prochain tick disponible."), rebuild);
    }

    /** Runs the steps (";"-separated typed lines, or "@method argument" of this class inside the game loader); what they printed. */
    static String steps(String steps) {
        StringBuilder printed = new StringBuilder();
        for (String step : steps.split(";")) {
            String line = step.strip();
            if (!line.startsWith("@")) printed.append(ClientSession.type(line));
            else if (!line.contains(" ")) printed.append(ClientSession.inside(ClientKeysAndHudTest.class, line.substring(1)));
            else printed.append(ClientSession.inside(ClientKeysAndHudTest.class, line.substring(1, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1)));
        }
        return printed.toString();
    }

    // ---- inside the game loader

    /** Binds the key binding (translation key, then GLFW code; -1 unbinds) as the controls menu does. */
    static String bind(ClientSession session, String binding) {
        String[] words = binding.split(" ");
        for (class_304 key : KeyBindingHelper.KEY_BINDINGS) {
            if (key.method_1431().equals(words[0])) key.method_1422(class_3675.class_307.field_1668.method_1447(Integer.parseInt(words[1])));
        }
        return "";
    }

    /** Binds the game's use key to the keyboard key (as the controls menu does), or back to the right mouse button. */
    static String useKey(ClientSession session, String key) {
        session.client().field_1690.field_1904.method_1422(key.equals("mouse") ? class_3675.class_307.field_1672.method_1447(1)
                : class_3675.method_15981("key.keyboard." + key.toLowerCase(java.util.Locale.ROOT)));
        return "";
    }

    /** Clicks the inventory's pouch button (its gold coin icon, the first drawn). */
    static String clickPouch(ClientSession session) {
        return session.clickText("Pièce d'or astrakanienne");
    }

    /** One frame of the HUD: the texts the HUD callbacks draw. */
    static String hud(ClientSession session) {
        Set<String> texts = new LinkedHashSet<>();
        class_332.drawnTextSink = (text, x, y) -> {
            if (!text.isBlank()) texts.add(text);
        };
        try {
            HudRenderCallback.EVENT.invoker().onHudRender(new class_332(session.client(), class_4597.method_22991(new class_287(256))), 1.0F);
        } finally {
            class_332.drawnTextSink = null;
        }
        return String.join("\n", texts);
    }

    /** Alice spends all her stamina (as a weapon use does); the HUD frame after the server's sync. */
    static String exhausted(ClientSession session) {
        StaminaManager.consume(session.player(), 100);
        StaminaManager.consume(session.player(), 100);
        return hud(session);
    }

    /** Alice's game mode, as /gamemode sets it. */
    static String gameMode(ClientSession session, String mode) {
        session.player().method_7336(mode.equals("creative") ? class_1934.field_9220 : class_1934.field_9215);
        return "";
    }
}
