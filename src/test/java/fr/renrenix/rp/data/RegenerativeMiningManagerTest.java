/*
 * Checks the weighted ore draw and the regrowth delay, both driven by a roll between 0 and 1 that
 * the caller passes in.
 */
package fr.renrenix.rp.data;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RegenerativeMiningManagerTest {
    @Test
    void oresAreDrawnByWeightAndRegrowWithinTheZoneBounds() {
        List<RegenerativeMiningManager.Ore> ores = List.of(
                new RegenerativeMiningManager.Ore("minecraft:coal_ore", 3.0D, false),
                new RegenerativeMiningManager.Ore("minecraft:diamond_ore", 1.0D, true));
        // The weights are 3 and 1, out of a total of 4, so coal covers rolls below 3/4: 0.74 draws
        // coal and 0.76 draws diamond.
        assertEquals("minecraft:coal_ore", RegenerativeMiningManager.chooseOre(ores, 0.74D));
        assertEquals("minecraft:diamond_ore", RegenerativeMiningManager.chooseOre(ores, 0.76D));
        // An empty ore list gives "" rather than throwing.
        assertEquals("", RegenerativeMiningManager.chooseOre(List.of(), 0.5D));
        RegenerativeMiningManager.Zone zone = new RegenerativeMiningManager.Zone();
        zone.respawnMinSeconds = 60;
        zone.respawnMaxSeconds = 120;
        assertEquals(60_000L, RegenerativeMiningManager.delayMillis(zone, 0.0D));
        // 60 s + 0.5 × (120 − 60) s = 90 s, returned in milliseconds as 90,000.
        assertEquals(90_000L, RegenerativeMiningManager.delayMillis(zone, 0.5D));
        assertEquals(120_000L, RegenerativeMiningManager.delayMillis(zone, 1.0D));
    }
}
