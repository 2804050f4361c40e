/*
 * Holds a player's saved magic progression: wand mana, cast count, sacred mana and slot, ether
 * unlock, learned spell ids and mastery per element. normalize repairs loaded data by clamping
 * values, converting spell ids to canonical form and folding element keys onto canonical elements.
 * It then adds a zero entry for each element. Cast and mastery totals use saturatedSum, so they
 * stop at Integer.MAX_VALUE instead of wrapping.
 */
package fr.renrenix.rp.magic;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Progression magique persistante du joueur. */
public class MagicProfile {
    public int schemaVersion = 2, mana = 100, totalCasts = 0, sacredMana = 200, sacredSelectedSlot = 0;
    public boolean etherUnlocked = false;
    public Set<String> learnedSpells = new LinkedHashSet<>();
    public Map<String, Integer> elementMastery = new LinkedHashMap<>();

    /**
     * Wand mana is clamped to 0..100. Sacred mana and the slot are bounded by PaladinMagicPolicy.
     */
    public void normalize() { mana = Math.max(0,Math.min(100,mana)); totalCasts = Math.max(0,totalCasts); sacredMana = PaladinMagicPolicy.clampMana(sacredMana); sacredSelectedSlot = PaladinMagicPolicy.slot(sacredSelectedSlot); if (learnedSpells == null) learnedSpells = new LinkedHashSet<>();
        // Null and blank ids are dropped. Ids that become equal after canonical conversion
        // collapse into one entry of the set.
        if (elementMastery == null) elementMastery = new LinkedHashMap<>(); Set<String> migrated = new LinkedHashSet<>(); for (String id : learnedSpells) if (id != null && !id.isBlank()) migrated.add(MagicSpells.canonicalId(id)); learnedSpells=migrated; Map<String,Integer> masteries=new LinkedHashMap<>();
        // A lowercased key that names an element is replaced by the lowercase name of its
        // canonical element. Two keys that fold together add up, so 30 and 20 give 50. Null or
        // negative values count as 0, and keys that name no element are kept as lowercased.
        for (var entry : elementMastery.entrySet()) if (entry.getKey() != null && !entry.getKey().isBlank()) { String key = entry.getKey().toLowerCase(java.util.Locale.ROOT); String historicalKey = key; if (java.util.Arrays.stream(MagicElement.values()).anyMatch(e -> e.name().equalsIgnoreCase(historicalKey))) key=MagicElement.byId(key).canonical().name().toLowerCase(java.util.Locale.ROOT); int value=entry.getValue()==null?0:Math.max(0,entry.getValue()); masteries.merge(key,value,MagicProfile::saturatedSum); }
        elementMastery=masteries; for (MagicElement element : MagicElement.values()) elementMastery.putIfAbsent(element.canonical().name().toLowerCase(java.util.Locale.ROOT), 0); schemaVersion = 2; }
    /**
     * Canonical forms are compared on both sides, so ids saved in an older form still match.
     */
    public boolean hasLearned(String id) { if(id==null)return false;String canonical=MagicSpells.canonicalId(id); return learnedSpells.stream().anyMatch(known->canonical.equals(MagicSpells.canonicalId(known))); }
    /**
     * A negative amount, or one larger than the balance, is refused and leaves the balance
     * unchanged.
     */
    public boolean consumeSacredMana(int amount) { if(amount<0||amount>sacredMana)return false; sacredMana-=amount; return true; }
    /**
     * The sum uses long arithmetic before capping at 200, so a large amount cannot overflow.
     */
    public void restoreSacredMana(int amount) { if(amount<=0)return; sacredMana=(int)Math.min(200L,(long)sacredMana+amount); }
    /**
     * Unknown spells are refused, and ether spells are refused until etherUnlocked is set. An id
     * that is already learned returns false.
     */
    public boolean learn(String id){MagicSpell spell=MagicSpells.get(id);if(spell==null||(spell.element().canonical()==MagicElement.ETHER&&!etherUnlocked))return false;return learnedSpells.add(MagicSpells.canonicalId(id));}
    public boolean forget(String id){String canonical=MagicSpells.canonicalId(id);return learnedSpells.removeIf(known->canonical.equals(MagicSpells.canonicalId(known)));}
    public int clearSpells(){int count=learnedSpells.size();learnedSpells.clear();return count;}
    /**
     * normalize runs again here to reseed a zero for every element.
     */
    public void resetMastery(){totalCasts=0;elementMastery.clear();normalize();}
    /**
     * Each cast adds at least 1 mastery, even when gain is zero or negative.
     */
    public void recordCast(MagicSpell spell,int gain){if(spell==null)return;totalCasts=saturatedSum(totalCasts,1);String key=spell.element().canonical().name().toLowerCase(java.util.Locale.ROOT);elementMastery.merge(key,Math.max(1,gain),MagicProfile::saturatedSum);}
    public int mastery(MagicElement element){return elementMastery.getOrDefault(element.canonical().name().toLowerCase(java.util.Locale.ROOT),0);}
    public int totalMastery(){int total=0;for(int value:elementMastery.values())total=saturatedSum(total,Math.max(0,value));return total;}
    /**
     * Negative inputs count as 0. Integer.MAX_VALUE plus 5 stays at Integer.MAX_VALUE.
     */
    private static int saturatedSum(int left,int right){return(int)Math.min(Integer.MAX_VALUE,(long)Math.max(0,left)+Math.max(0,right));}
}
