/*
 * Attaches item colour providers to every registered item that is a Shaman link or ether relic,
 * and each tint layer goes through facet. Link relics take the colour of their spirit type, with a
 * fixed fallback when the type is null. Ether relics use one fixed colour.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.items.ShamanEtherRelicItem;
import fr.renrenix.rp.items.ShamanLinkRelicItem;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritType;

import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.minecraft.class_1792;
import net.minecraft.class_326;
import net.minecraft.class_7923;

/** Presentation-only colour rules for Shaman relics. */
public final class ShamanRelicColors {
    private ShamanRelicColors() {
    }

    public static void register() {
        // The item registry is walked at call time, so this must run after the relic items are
        // registered; items added later get no provider.
        for (class_1792 item : class_7923.field_41178) {
            if (item instanceof ShamanLinkRelicItem relic) {
                ColorProviderRegistry.ITEM.register(
                    (class_326) (stack, tint) -> facet(color(relic.spiritType()), tint),
                    item
                );
            } else if (item instanceof ShamanEtherRelicItem) {
                ColorProviderRegistry.ITEM.register(
                    (class_326) (stack, tint) -> facet(0xECEEFF, tint),
                    item
                );
            }
        }
    }

    public static int color(ShamanSpiritType type) {
        return type == null ? 0xEBCB79 : type.color();
    }

    /**
     * Facet indices 0 to 2: 0 keeps the colour unchanged, 1 brightens it halfway
     * towards white and 2 darkens it to three fifths. Other indices return -1.
     */
    public static int facet(int rgb, int tint) {
        if (tint < 0 || tint > 2) {
            return -1;
        }
        if (tint == 0) {
            return rgb;
        }
        int result = 0;
        for (int shift : new int[] {16, 8, 0}) {
            int channel = (rgb >> shift) & 0xFF;
            // Example for channel 0xEB (235): tint 1 gives 235 + 10 = 245, and tint 2 gives 705 /
            // 5 = 141. Integer division rounds down and each value stays within 0 to 255, so
            // channels never spill into their neighbours.
            int value = tint == 1 ? channel + ((255 - channel) / 2) : (channel * 3) / 5;
            result |= value << shift;
        }
        return result;
    }
}
