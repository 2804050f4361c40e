package fr.renrenix.rp.example.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.data.RegenerativeMiningManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.example.ClientSession;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2824;
import net.minecraft.class_2846;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

/** A kill through the player's attack and a mined ore through the break actions, as the server handles them. */
class KillAndMiningJobsTest {
    static void has(String method, String... expected) {
        String out = String.valueOf(ClientSession.inside(KillAndMiningJobsTest.class, method));
        for (String text : expected) assertTrue(out.contains(text), method + " -> " + out);
    }

    // ---- inside the game loader

    /** Frank, a knight, lands the last hit on Gaspard (no character, so no downed state): Gaspard dies, Frank earns combat XP. */
    static String kill(ClientSession s) {
        class_3222 frank = ExtraPlayers.withCharacter(s, "Frank"), gaspard = ExtraPlayers.joined(s, "Gaspard");
        RpProfile profile = RpDataManager.get(frank);
        profile.setCombatJob("chevalier");
        gaspard.method_7336(class_1934.field_9215);
        gaspard.method_5814(frank.method_23317() + 1.0, frank.method_23318(), frank.method_23321());
        gaspard.method_6033(1.0F);
        String out = s.printed(() -> frank.field_13987.method_12062(class_2824.method_34206(gaspard, false)));
        return out + "dead " + gaspard.method_29504() + " xp " + profile.getJobSkillProgress("chevalier").getExperience();
    }

    /**
     * A smithing character mines a registered diamond node with an iron pickaxe (in the zone's tool tag, as a data pack
     * would put it): the break is allowed, the node is exhausted to stone, and he earns gathering XP.
     */
    static String mining(ClientSession s) {
        class_3222 leo = ExtraPlayers.withCharacter(s, "Leo");
        class_3218 world = leo.method_51469();
        RpProfile profile = RpDataManager.get(leo);
        profile.setCombatJob("forgeron");
        class_2338 pos = new class_2338(800, 64, 800);
        world.method_8501(pos, class_2246.field_10442.method_9564());
        int zone = RegenerativeMiningManager.createZone(s.server(), "Mine Leo", world.method_27983(), pos.method_10069(-3, -3, -3), pos.method_10069(3, 3, 3), 60, 60).zoneId();
        RegenerativeMiningManager.setToolTag(s.server(), zone, "minecraft:pickaxes", false);
        String node = RegenerativeMiningManager.registerNode(world, pos, zone).message();
        class_1802.field_8403.method_40131().addTag(class_6862.method_40092(class_7924.field_41197, new class_2960("minecraft", "pickaxes")));
        leo.method_5814(pos.method_10263() + 0.5, pos.method_10264() + 1, pos.method_10260() - 1.5);
        leo.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8403));
        String out = s.printed(() -> {
            leo.field_13974.method_14263(pos, class_2846.class_2847.field_12968, class_2350.field_11036, 320, 0);
            leo.field_13974.method_14263(pos, class_2846.class_2847.field_12973, class_2350.field_11036, 320, 0);
        });
        leo.method_6122(class_1268.field_5808, class_1799.field_8037);
        return node + "\n" + out + "block " + class_7923.field_41175.method_10221(world.method_8320(pos).method_26204())
                + " xp " + profile.getJobSkillProgress("forgeron").getExperience();
    }

    // ---- tests

    @Test
    void killingAPlayerGivesCombatExperience() {
        has("kill", "dead true xp 11");
    }

    @Test
    void miningARegisteredOreExhaustsItAndGivesGatheringExperience() {
        has("mining", "Nœud enregistré.", "block minecraft:stone xp 5");
    }
}
