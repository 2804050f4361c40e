package fr.renrenix.rp.example.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.renrenix.rp.example.ClientSession;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1313;
import net.minecraft.class_1588;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The paladin's divine judgement strikes a hostile within its front with its own damage type, read from the mod's data;
 * the paladin's light wall stops a hostile that the game's move takes into it.
 */
class PaladinJudgementTest {
    @BeforeAll
    static void adventurer() {
        HtmlScreensTest.adventurer();
    }

    @Test
    void judgementStrikesTheHostileWithItsDamageType() {
        assertEquals("divine_judgement hurt true", String.valueOf(ClientSession.inside(PaladinJudgementTest.class, "judgement")));
    }

    @Test
    void lightWallStopsAHostileMovedIntoItAndCreditsItsCast() {
        assertEquals("stopped at z 915.85, casts +1", String.valueOf(ClientSession.inside(PaladinJudgementTest.class, "lightWall")));
    }

    // ---- inside the game loader

    /** A hostile mob that keeps the name of the damage type that last hit it. */
    static final class Ghoul extends class_1588 {
        static final class_1299<Ghoul> TYPE = class_1299.class_1300.<Ghoul>method_5903(Ghoul::new, class_1311.field_6302).method_17687(0.6F, 1.95F).method_5905("ghoul");
        String hitBy;

        Ghoul(class_1299<Ghoul> type, class_1937 world) { super(type, world); }

        @Override
        public boolean method_5643(class_1282 source, float amount) {
            hitBy = source.method_5525();
            return super.method_5643(source, amount);
        }
    }

    /** Alice, a paladin at mastery 18 with a sword and the sacred mana, casts the divine judgement by a ghoul; five seconds pass. */
    static String judgement(ClientSession s) {
        class_3222 alice = s.player();
        class_243 at = alice.method_19538();
        Ghoul ghoul = new Ghoul(Ghoul.TYPE, alice.method_51469());
        try {
            String out = s.line("/setjob Alice paladin");
            fr.renrenix.rp.data.RpDataManager.get(alice).getJobSkillProgress("paladin").setMasteryLevel(18);
            fr.renrenix.rp.magic.PaladinSacredMagic.setMana(alice, 150);
            alice.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8371));
            ghoul.method_5814(at.field_1352 + 3, at.field_1351, at.field_1350);
            ghoul.method_5780("renrenix_dungeon"); // a dungeon's mob: the mob zones' cleanup keeps it
            alice.method_51469().method_8649(ghoul);
            out += fr.renrenix.rp.jobs.paladin.PaladinUltimateManager.cast(alice, "jugement_divin");
            for (int second = 0; second < 5; second++) out += s.second();
            return ghoul.hitBy != null ? ghoul.hitBy + " hurt " + (ghoul.method_6032() < ghoul.method_6063()) : out;
        } finally {
            alice.method_6122(class_1268.field_5808, class_1799.field_8037);
            s.line("/setjob Alice mage");
            ghoul.method_31472();
        }
    }

    /**
     * Alice, a paladin with a sword at 900 64 900, raises her light wall (the sword's use, its second sacred spell) on
     * the ground 16 blocks south; a ghoul 4 blocks short of it is moved 5 blocks south.
     */
    static String lightWall(ClientSession s) {
        class_3222 alice = s.player();
        class_243 at = alice.method_19538();
        Ghoul ghoul = new Ghoul(Ghoul.TYPE, alice.method_51469());
        try {
            String out = s.line("/setjob Alice paladin") + s.line("/setblock 900 63 916 minecraft:stone");
            fr.renrenix.rp.magic.PaladinSacredMagic.setMana(alice, 150);
            fr.renrenix.rp.magic.MagicManager.get(alice).sacredSelectedSlot = 1;
            int casts = fr.renrenix.rp.magic.MagicManager.get(alice).totalCasts;
            alice.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8371));
            alice.method_5814(900.5, 64, 900.5);
            out += s.line("!use") + s.second();
            ghoul.method_5814(900.5, 64, 911.5);
            ghoul.method_5780("renrenix_dungeon");
            alice.method_51469().method_8649(ghoul);
            ghoul.method_5784(class_1313.field_6308, new class_243(0, 0, 5));
            out += s.second();
            return String.format(java.util.Locale.ROOT, "stopped at z %.2f, casts +%d", ghoul.method_23321(),
                    fr.renrenix.rp.magic.MagicManager.get(alice).totalCasts - casts) + (ghoul.method_23321() < 916 ? "" : out);
        } finally {
            alice.method_6122(class_1268.field_5808, class_1799.field_8037);
            alice.method_5814(at.field_1352, at.field_1351, at.field_1350);
            s.line("/setjob Alice mage");
            ghoul.method_31472();
        }
    }
}
