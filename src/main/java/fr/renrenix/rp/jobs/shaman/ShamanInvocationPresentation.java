/*
 * Builds the French text shown to players about spirit summoning: the not-enough-link warning, the
 * reason a recovery is running, and a one-line availability status for one spirit taken from a
 * snapshot.
 */
package fr.renrenix.rp.jobs.shaman;

import fr.renrenix.rp.network.ShamanSpiritSnapshot;

public final class ShamanInvocationPresentation {
    private ShamanInvocationPresentation(){}
    public static String insufficientLink(int current,int required,int invocations){
        // With one invocation the sentence simply ends. With more, the count is named along with a
        // hint to hold for a single spirit, e.g. " (3 esprits liés). Maintenez pour un seul."
        String action=invocations==1?".":" (" + invocations + " esprits liés). Maintenez pour un seul.";
        return "Lien insuffisant : " + current + "/" + required + action
                + " Recharge hors combat.";
    }
    public static String recoveryReason(ShamanSpiritType spirit,long brokenUntil,long summonUntil,long now){
        // The defeat is blamed only while the broken-link window is still running and ends no
        // earlier than the summon cooldown. Otherwise the generic Heart-recovery text is used.
        if(spirit!=null&&brokenUntil>now&&brokenUntil>=summonUntil) return spirit.displayName()+" : lien brisé après sa défaite.";
        return "Le Cœur récupère après le dernier appel.";
    }
    public static String availability(ShamanSpiritSnapshot snapshot,String id,boolean deployed){
        // The checks run in priority order and the first match wins. For example, a spirit already
        // at the player's side reports that status even if the link resource is short.
        if(!snapshot.available()) return "Cœur indisponible";
        if(snapshot.activeIds().contains(id)) return "À vos côtés";
        if(deployed||snapshot.convergenceActive()) return "Rituel en cours";
        if(snapshot.activeIds().size()>=snapshot.limit()) return "Rappelez un esprit";
        // A spirit with no entry in the map has no rest time left.
        long rest=snapshot.summonRemainingSeconds().getOrDefault(id,0L);
        if(rest>0) return "Repos : "+rest+" s";
        if(snapshot.resource()<snapshot.summonCost()) return "Lien "+snapshot.resource()+"/"+snapshot.summonCost();
        return "Appel : "+snapshot.summonCost()+" lien";
    }
}
