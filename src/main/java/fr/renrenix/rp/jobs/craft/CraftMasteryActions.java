/*
 * Routes the nine craft mastery node ids to the alchemy, tavern and forge managers. Before an
 * action runs, it charges the rank's resource cost and starts its cooldown. activate reads
 * resourceCost and cooldownSeconds from the node's rank, saves the charged profile, and only then
 * calls execute. If the save or the action fails, the profile is restored from a copy taken before
 * charging, so a failed attempt costs nothing.
 */
package fr.renrenix.rp.jobs.craft;

import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.jobs.alchemist.AlchemyCombatManager;
import fr.renrenix.rp.jobs.alchemy.AlchemyWorkManager;
import fr.renrenix.rp.jobs.forge.ForgeWorkManager;
import fr.renrenix.rp.jobs.tavern.TavernMastery;
import fr.renrenix.rp.jobs.tavern.TavernWorkManager;
import fr.renrenix.rp.jobs.tree.MasteryTrees;
import fr.renrenix.rp.jobs.tree.SkillTreeDefinition;

import java.util.Set;

import net.minecraft.class_3222;

public final class CraftMasteryActions {
    private CraftMasteryActions() {}
    /**
     * A null id, or any id outside this fixed list, returns false.
     */
    public static boolean handles(String id) { return id != null && Set.of("alchimiste_urgence","alchimiste_analyse","alchimiste_confinement","tavernier_service","tavernier_urgence","tavernier_lecture","forgeron_diagnostic","forgeron_ajustement","forgeron_reprise").contains(id); }
    /**
     * The job is the text before the first underscore, so "forgeron_reprise" gives "forgeron".
     * Every handled id contains an underscore. This method runs the action without charging
     * anything, and it still re-checks availability.
     */
    public static boolean execute(class_3222 player,String nodeId) { if(!handles(nodeId))return false; String job=nodeId.substring(0,nodeId.indexOf('_')); if(!ArtisanMastery.available(player,job))return false; return switch(nodeId){case "alchimiste_urgence"->AlchemyWorkManager.accelerateMastery(player);case "alchimiste_analyse","alchimiste_confinement"->AlchemyCombatManager.masteryAction(player,nodeId);case "tavernier_service"->TavernMastery.serving(player);case "tavernier_urgence"->TavernWorkManager.accelerateMastery(player);case "tavernier_lecture"->TavernMastery.readService(player);case "forgeron_diagnostic","forgeron_ajustement","forgeron_reprise"->ForgeWorkManager.masteryAction(player,nodeId);default->false;}; }
    /**
     * cooldownSeconds is cast to long before it is multiplied, so 2.5 becomes 2000 ms. orElseThrow
     * throws if the job has no tree or the tree lacks the node. If saving the charge fails, only
     * the in-memory profile is rolled back. If the action fails, the profile is rolled back and
     * saved again.
     */
    public static boolean activate(class_3222 player,String nodeId) { if(!handles(nodeId))return false; String job=nodeId.substring(0,nodeId.indexOf('_')); if(!ArtisanMastery.available(player,job))return false; int rank=ArtisanMastery.rank(player,job,nodeId); if(rank==0)return false; SkillTreeDefinition tree=MasteryTrees.forJob(job).orElseThrow(); SkillTreeDefinition.Node node=tree.find(nodeId).orElseThrow(); SkillTreeDefinition.Rank values=node.rank(rank); int cost=(int)values.value("resourceCost",0D); long delay=(long)values.value("cooldownSeconds",0D)*1000L; RpProfile.JobSkillProgress progress=RpDataManager.get(player).getJobSkillProgress(job); long now=System.currentTimeMillis(); if(progress.getCooldowns().getOrDefault(nodeId,0L)>now)return ArtisanMastery.fail(player,"Ce savoir-faire récupère encore."); if(progress.getResource()<cost)return ArtisanMastery.fail(player,"Votre ressource de métier est insuffisante."); RpProfile.JobSkillProgress before=progress.copy(); progress.consumeResource(cost); progress.getCooldowns().put(nodeId,now+delay); if(!RpDataManager.save(player)){progress.restoreFrom(before);return false;} if(execute(player,nodeId))return true; progress.restoreFrom(before); RpDataManager.save(player); return false; }
}
