/*
 * Decodes a magic table snapshot: the header values, exactly six slot entries, a spell catalogue
 * of at most 100 spells, then an optional details section. That section is recognised by a
 * four-byte marker and must hold one detail record per spell. Each record is merged into the spell
 * at the same index.
 */
package fr.renrenix.rp.client.ui.model;

import fr.renrenix.rp.network.MagicSpellDetailsPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;

public final class MagicTableSnapshotCodec {
    private MagicTableSnapshotCodec() {}

    public static MagicTableSnapshot read(class_2540 buffer) {
        boolean hasWand = buffer.readBoolean();
        int focus = buffer.readInt();
        String tier = buffer.method_19772();
        String element = buffer.method_19772();
        int mana = buffer.readInt();
        int maxMana = buffer.readInt();
        int progress = buffer.readInt();
        int progressRequired = buffer.readInt();
        int slots = buffer.readInt();
        int selectedSlot = buffer.readInt();
        List<MagicTableSnapshot.SlotEntry> slotEntries = new ArrayList<>();
        // Always six pairs, whatever value slots holds.
        for (int index = 0; index < 6; index++) {
            slotEntries.add(new MagicTableSnapshot.SlotEntry(buffer.method_19772(), buffer.method_19772()));
        }
        int count = buffer.readInt();
        // A count outside 0 to 100 aborts decoding.
        if (count < 0 || count > 100) throw new IllegalArgumentException("Magic catalogue size");
        List<MagicTableSnapshot.SpellEntry> spells = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            spells.add(new MagicTableSnapshot.SpellEntry(
                    buffer.method_19772(), buffer.method_19772(), buffer.method_19772(), buffer.method_19772(),
                    buffer.method_19772(), buffer.readInt(), buffer.readInt(), buffer.readInt()));
        }
        // Marqueur de l'extension optionnelle des détails de sorts.
        if (buffer.readableBytes() >= 4 && buffer.getInt(buffer.readerIndex()) == 0x4D475631) {
            // The getInt check above only peeks at the marker; this read consumes it.
            buffer.readInt();
            int detailCount = buffer.method_10816();
            // Details must match the catalogue one to one: 3 spells with 2 details throws.
            if (detailCount != count) throw new IllegalArgumentException("Magic detail count");
            for (int index = 0; index < detailCount; index++) {
                MagicTableSnapshot.SpellEntry base = spells.get(index);
                MagicSpellDetailsPayload details = MagicSpellDetailsPayload.read(buffer);
                // Rebuilds the entry, keeping the catalogue fields and taking learned, the texts,
                // range and power from the details.
                spells.set(index, new MagicTableSnapshot.SpellEntry(
                        base.id(), base.name(), base.element(), base.tier(), base.type(),
                        base.manaCost(), base.cooldownSeconds(), base.castTimeTicks(),
                        details.learned(), details.rpDescription(), details.gameplayDescription(),
                        details.effects(), details.range(), details.power()));
            }
        }
        // Without the marker, every spell keeps the short constructor's defaults and so counts as
        // learned.
        return new MagicTableSnapshot(hasWand, focus, tier, element, mana, maxMana, progress, progressRequired,
                slots, selectedSlot, slotEntries, spells);
    }
}
