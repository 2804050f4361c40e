/*
 * Checks that a hit landing on a player who is casting reaches the magic runtime. Ivan, a mage,
 * learns a spell and has it bound to slot 0 of a wand in his hand, then starts casting it. Jules
 * then attacks him through the server's handling of an attack packet on Jules's connection. The
 * test expects the cast to start and Ivan to be told that his incantation was destabilised.
 */
package fr.renrenix.rp.example.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.example.ClientSession;
import fr.renrenix.rp.items.MagicWandItem;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.magic.MagicManager;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2824;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

/** The hit that lands on a living entity reaches the magic runtime (damage mixin to MagicRuntime.onSuccessfulDamage). */
class MagicDamageHookTest {
    // ---- inside the game loader

    /** Ivan, a mage, starts an incantation; Jules hits him before it completes. */
    static String hitWhileCasting(ClientSession s) {
        class_3222 ivan = ExtraPlayers.withCharacter(s, "Ivan"), jules = ExtraPlayers.withCharacter(s, "Jules");
        RpDataManager.get(ivan).setCombatJob("mage");
        // The spell must be learned before it is set in the wand's slot 0 and cast.
        MagicManager.learn(ivan, "trait_astral");
        class_1799 wand = new class_1799(ModItems.BATON_RENRENIX);
        MagicWandItem.normalize(wand);
        MagicWandItem.setSpell(wand, 0, "trait_astral");
        // Ivan and Jules stand one block apart on x, so the attack is in reach.
        ivan.method_5814(700.5, 64, 700.5);
        jules.method_5814(701.5, 64, 700.5);
        ivan.method_6122(class_1268.field_5808, wand);
        try {
            return s.printed(() -> {
                System.out.println("cast " + MagicManager.cast(ivan, wand));
                // The attack goes through Jules's connection, so it follows the same server path
                // as a real hit.
                jules.field_13987.method_12062(class_2824.method_34206(ivan, false));
                System.out.println("health " + ivan.method_6032());
            });
        } finally {
            // Only the wand in the main hand is cleared afterwards.
            ivan.method_6122(class_1268.field_5808, class_1799.field_8037);
        }
    }

    // ---- tests

    @Test
    void aHitOnACastingMageDestabilisesTheIncantation() {
        String out = String.valueOf(ClientSession.inside(MagicDamageHookTest.class, "hitWhileCasting"));
        assertTrue(out.contains("cast true") && out.contains("[to Ivan] ✦ Incantation déstabilisée · gardez votre concentration."), out);
    }
}
