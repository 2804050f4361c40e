package fr.renrenix.rp.example.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.renrenix.rp.data.AccessZoneManager;
import fr.renrenix.rp.data.LoadedEntityIndex;
import fr.renrenix.rp.data.RegenerativeMiningManager;
import fr.renrenix.rp.data.RenrenixHealthManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.ServerRestartManager;
import fr.renrenix.rp.example.ClientSession;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1531;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2846;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import org.junit.jupiter.api.Test;

/** The mod's server lifecycle, tick, entity and disconnect listeners, reached as the host fires them. */
class ServerTicksAndConnectionTest {
    static void has(String method, String... expected) {
        String out = String.valueOf(ClientSession.inside(ServerTicksAndConnectionTest.class, method));
        for (String text : expected) assertTrue(out.contains(text), method + " -> " + out);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            throw new IllegalStateException(interrupted);
        }
    }

    // ---- inside the game loader

    /** SERVER_STARTED migrated the data schema; START and END_SERVER_TICK measured the ticks. */
    static String health(ClientSession s) {
        return s.line("/renrenix health") + "measured " + (RenrenixHealthManager.snapshot(s.server()).averageTickMs() > 0);
    }

    /** Hugo leaves as the game lets a player go (DISCONNECT, then out of the list): his departure is told, his profile saved and unloaded. */
    static String departure(ClientSession s) {
        class_3222 hugo = ExtraPlayers.withCharacter(s, "Hugo");
        RpDataManager.get(hugo).setLastName("Depart");
        s.second(); // the join's queued work runs first
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(hugo.field_13987, s.server());
        s.server().method_3760().method_14611(hugo);
        return s.second() + "loaded " + RpDataManager.getLoaded(hugo).isPresent() + " saved "
                + RpDataManager.findProfileByUuid(s.server(), hugo.method_5667()).map(p -> p.getLastName()).orElse("none");
    }

    /** A stop typed by staff counts down on the server ticks (cleared afterwards: the shared session goes on). */
    static String stopCountdown(ClientSession s) {
        try {
            String typed = s.line("/stop");
            pause(1100);
            return typed + s.second();
        } finally {
            ServerRestartManager.clearRuntime();
        }
    }

    /** Karl, a plain character, stands in a strict access zone: the zone tick refuses him. */
    static String accessZone(ClientSession s) {
        class_3222 karl = ExtraPlayers.withCharacter(s, "Karl");
        class_3218 world = karl.method_51469();
        int id = AccessZoneManager.create(world, "Quartier Karl", new class_243(900, 60, 900), new class_243(910, 70, 910), "S", 100).id;
        try {
            karl.method_5814(905.5, 64, 905.5);
            return s.second();
        } finally {
            AccessZoneManager.delete(s.server(), id);
            karl.method_5814(0.5, 64, 0.5);
        }
    }

    /** A node Mona mined (exhausted to stone) grows back on the server ticks once its one-second timer ran out. */
    static String miningRegeneration(ClientSession s) {
        class_3222 mona = ExtraPlayers.withCharacter(s, "Mona");
        class_3218 world = mona.method_51469();
        class_2338 pos = new class_2338(850, 64, 850);
        world.method_8501(pos, class_2246.field_10442.method_9564());
        int zone = RegenerativeMiningManager.createZone(s.server(), "Mine Mona", world.method_27983(), pos.method_10069(-3, -3, -3), pos.method_10069(3, 3, 3), 1, 1).zoneId();
        RegenerativeMiningManager.setToolTag(s.server(), zone, "minecraft:pickaxes", false);
        RegenerativeMiningManager.registerNode(world, pos, zone);
        class_1802.field_8403.method_40131().addTag(class_6862.method_40092(class_7924.field_41197, new class_2960("minecraft", "pickaxes")));
        mona.method_5814(pos.method_10263() + 0.5, pos.method_10264() + 1, pos.method_10260() - 1.5);
        mona.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8403));
        mona.field_13974.method_14263(pos, class_2846.class_2847.field_12968, class_2350.field_11036, 320, 0);
        mona.field_13974.method_14263(pos, class_2846.class_2847.field_12973, class_2350.field_11036, 320, 0);
        mona.method_6122(class_1268.field_5808, class_1799.field_8037);
        String mined = "mined " + class_7923.field_41175.method_10221(world.method_8320(pos).method_26204());
        pause(1100);
        s.second();
        return mined + " then " + RegenerativeMiningManager.inspect(world, pos).map(node -> node.status() + " " + node.currentOre()).orElse("none")
                + " " + class_7923.field_41175.method_10221(world.method_8320(pos).method_26204());
    }

    /** An armor stand put into the world is indexed by ENTITY_LOAD, and dropped once removed. */
    static String entityIndex(ClientSession s) {
        class_3218 world = s.player().method_51469();
        class_1531 stand = new class_1531(world, 950, 64, 950);
        world.method_8649(stand);
        boolean loaded = LoadedEntityIndex.loadedArmorStands(world).contains(stand);
        stand.method_31472();
        return "loaded " + loaded + " after " + LoadedEntityIndex.loadedArmorStands(world).contains(stand);
    }

    // ---- tests

    @Test
    void startMigratesTheSchemaAndTicksAreMeasured() {
        has("health", "schéma v3/3", "measured true");
    }

    @Test
    void aLeavingPlayerIsAnnouncedSavedAndUnloaded() {
        has("departure", "[to Bob] [-] Hugo", "loaded false saved Depart");
    }

    @Test
    void aScheduledStopCountsDownOnTicks() {
        has("stopCountdown", "Fermeture programmée dans 3 secondes.", "[to Bob] ✦ Fermeture d'Renrenix dans 2 secondes.");
    }

    @Test
    void strictAccessZoneRefusesAPlainCharacter() {
        has("accessZone", "[to Karl] ✖ Accès refusé : Quartier Karl demande le rang S ou une réputation minimum de 100.");
    }

    @Test
    void anExhaustedNodeRegeneratesOnTicks() {
        has("miningRegeneration", "mined minecraft:stone then ACTIVE minecraft:diamond_ore minecraft:diamond_ore");
    }

    @Test
    void loadedEntitiesAreIndexed() {
        has("entityIndex", "loaded true after false");
    }
}
