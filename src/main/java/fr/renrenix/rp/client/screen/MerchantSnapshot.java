/*
 * Decodes a merchant catalogue from a packet buffer. It reads all offers first, then a metadata
 * map keyed by offer id through NpcMerchantMetadata.read, and rebuilds each offer with its
 * metadata, or with Entry.EMPTY when the id has none.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.npc.NpcMerchantMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_2540;

/** Wire decoder for a server-provided merchant catalogue snapshot. */
public final class MerchantSnapshot {
    private MerchantSnapshot(){}

    public static List<TradeEntry> read(class_2540 buf){
        // A zero or negative count reads no offers.
        int size=buf.readInt(); List<TradeEntry> offers=new ArrayList<>();
        // Wire order per offer is id, mode, display name, icon, amount and price. The metadata
        // block follows all offers, so it can only be read after this loop.
        for(int i=0;i<size;i++) offers.add(new TradeEntry(buf.readInt(),buf.method_19772(),buf.method_19772(),buf.method_10819(),buf.readInt(),buf.method_19772()));
        Map<Integer,NpcMerchantMetadata.Entry> metadata=NpcMerchantMetadata.read(buf);
        // Offers whose id has no entry in the map get Entry.EMPTY; the result comes from toList.
        return offers.stream().map(offer->new TradeEntry(offer.id(),offer.mode(),offer.displayName(),offer.icon(),offer.itemAmount(),offer.price(),metadata.getOrDefault(offer.id(),NpcMerchantMetadata.Entry.EMPTY))).toList();
    }

    public record TradeEntry(int id,String mode,String displayName,class_1799 icon,int itemAmount,String price,NpcMerchantMetadata.Entry metadata){
        /**
         * Defaults metadata to EMPTY, so the decode loop can build offers before the metadata
         * block has been read.
         */
        public TradeEntry(int id,String mode,String displayName,class_1799 icon,int itemAmount,String price){this(id,mode,displayName,icon,itemAmount,price,NpcMerchantMetadata.Entry.EMPTY);}
    }
}
