/*
 * Writes per-offer merchant details for one player into a packet buffer, and parses them back into
 * a map keyed by offer id. write emits a marker int, format version 1 and the offer count. Then,
 * for each offer, it writes the id, category, description, conditions text, whether this player
 * may buy, and stock, and read consumes fields in exactly that order. For archer NPCs, a resolved
 * weapon profile fills a blank category and appends its stats to the description.
 */
package fr.renrenix.rp.npc;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.NpcTradeManager;
import fr.renrenix.rp.jobs.archer.ArcherWeaponResolver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1744;
import net.minecraft.class_2540;
import net.minecraft.class_3222;

public final class NpcMerchantMetadata {
    /**
     * Written first so read can peek at it before consuming anything and tell whether metadata is
     * present.
     */
    public static final int MAGIC = 1095912753;
    public record Entry(String category, String description, String conditions, boolean allowed, int stock) {
        /**
         * Blank texts, allowed set to true and stock -1.
         */
        public static final Entry EMPTY=new Entry("","","",true,-1);
    }
    private NpcMerchantMetadata() {}

    public static void write(class_2540 buf, class_3222 player, List<NpcTradeManager.TradeOffer> offers) {
        buf.writeInt(MAGIC); buf.method_10804(1); buf.method_10804(offers.size());
        for (NpcTradeManager.TradeOffer offer:offers) {
            String category=offer.category; String description=offer.description;
            NpcManager.Npc npc=NpcManager.get(player.method_5682(),offer.npcId);
            // Only offers whose NPC has the role "archer" get weapon enrichment; other offers keep
            // their stored category and description.
            if (npc!=null && "archer".equals(npc.role)) {
                var found=ArcherWeaponResolver.resolve(offer.toStack(), RenrenixConfig.get(player.method_5682()).archerWeapons);
                if (found.isPresent()) {
                    if(category.isBlank()) category=found.get().category();
                    var profile=found.get().profile();
                    String stats="Poids "+profile.weight+" · préparation "+profile.chargeTicks+" ticks · portée "+profile.range+" · pénétration "+profile.penetration+" · dégâts ×"+profile.damageMultiplier;
                    description=(description.isBlank()?"":description+" ")+stats;
                }
                // If neither the offer nor the resolver supplied a category, an item whose class
                // is class_1744 is filed under "arrows".
                if (category.isBlank() && offer.toStack().method_7909() instanceof class_1744) category="arrows";
            }
            // Appending the stats can make the description long, so it is cut to the 240 limit
            // that both the write below and read use for this field; category gets no such cut.
            if(description.length()>240) {
                description=description.substring(0,240);
            }
            buf.writeInt(offer.id); buf.method_10788(category,48); buf.method_10788(description,240);
            String refusal=NpcTradeManager.restrictionFor(player,offer);
            // The refusal text, if any, is joined to the conditions with " · ", and the allowed
            // flag that follows is true only when the refusal is empty.
            buf.method_10788(NpcTradeManager.conditions(offer)+(refusal.isEmpty()?"":" · "+refusal),320);
            buf.writeBoolean(refusal.isEmpty()); buf.writeInt(offer.stock);
        }
    }
    public static Map<Integer,Entry> read(class_2540 buf) {
        // getInt at readerIndex peeks without advancing, so a buffer that lacks the marker is left
        // untouched and yields an empty map.
        if(buf.readableBytes()<4 || buf.getInt(buf.readerIndex())!=MAGIC) return Map.of();
        buf.readInt();
        // Any version other than 1 returns an empty map, with the marker and version already
        // consumed.
        if(buf.method_10816()!=1) return Map.of();
        int count=buf.method_10816();
        // A count below 0 or above 4096 throws rather than being clamped.
        if(count<0||count>4096) throw new IllegalArgumentException("Invalid merchant metadata count");
        Map<Integer,Entry> values=new HashMap<>();
        // Arguments are evaluated left to right, which matches the field order in write; a
        // repeated offer id overwrites the earlier entry.
        for(int i=0;i<count;i++) values.put(buf.readInt(),new Entry(buf.method_10800(48),buf.method_10800(240),buf.method_10800(320),buf.readBoolean(),buf.readInt()));
        return values;
    }
}
