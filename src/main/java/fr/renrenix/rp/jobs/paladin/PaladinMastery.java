/*
 * Runs two active paladin mastery skills and reads the passive mastery ranks. Every rank lookup
 * goes through rank, which gives 0 unless sacred magic is authorized and clamps through
 * PaladinMasteryPolicy. activate checks the cast, charges fervor and a cooldown, saves, then
 * either places a vow on a looked-at ally or turns fervor into sacred mana. mitigate later
 * receives that ally's incoming damage and moves part of it onto the vow's owner, using the
 * policy's requested and confirmed transfer. The static VOWS and LAST_SUPPORT maps are shared by
 * all players and pruned by tick, clear and clearAll.
 */
package fr.renrenix.rp.jobs.paladin;

import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.combat.JobCombatSupport;
import fr.renrenix.rp.magic.MagicCastContext;
import fr.renrenix.rp.magic.MagicManager;
import fr.renrenix.rp.magic.MagicProfile;
import fr.renrenix.rp.magic.MagicRuntime;
import fr.renrenix.rp.magic.PaladinSacredMagic;
import fr.renrenix.rp.utils.RpText;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_2398;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_8103;

public final class PaladinMastery {
    /**
     * VOWS keys each vow by the protected ally's id. owner is the paladin's id and world is fixed
     * at creation. until is compared with the ally world's method_8510 value. budget is the damage
     * still to absorb, and mitigate lowers it.
     */
    private static final class Vow { final UUID owner; final class_3218 world; final long until; float budget; Vow(class_3222 p,long until,float budget){owner=p.method_5667();world=p.method_51469();this.until=until;this.budget=budget;}}
    private static final Map<UUID, Vow> VOWS = new HashMap<UUID, Vow>();
    private static final Map<UUID, Long> LAST_SUPPORT = new HashMap<UUID, Long>();
    /**
     * Set only while mitigate applies damage to the owner, so a re-entrant mitigate call returns
     * the amount unchanged; clearAll resets it.
     */
    private static boolean transferring;
    private PaladinMastery(){}

    /**
     * Returns 0 for a null or unauthorized player, else the "paladin_"+id skill rank clamped to
     * 0..3.
     */
    public static int rank(class_3222 p,String id){return p==null||!PaladinSacredMagic.authorized(p)?0:PaladinMasteryPolicy.rank(JobSkillManager.skillRank(p,"paladin_"+id));}
    public static double cost(class_3222 p){return PaladinMasteryPolicy.cost(rank(p,"sobriete"));}
    public static int regeneration(class_3222 p){return rank(p,"recueillement");}
    public static int selectionTicks(class_3222 p){return PaladinMasteryPolicy.selectionTicks(rank(p,"gestuelle"));}
    public static int fervorBonus(class_3222 p){return rank(p,"ferveur");}
    /**
     * activate strips the 8-character "paladin_" prefix to get the rank id, e.g. "paladin_serment"
     * becomes "serment".
     */
    public static boolean handles(String id){return "paladin_serment".equals(id)||"paladin_offrande".equals(id);}

    public static boolean activate(class_3222 p,String id){
        if(!handles(id)||!JobCombatSupport.active(p,"paladin")||!PaladinSacredMagic.active(p)||MagicRuntime.magicSuppressed(p))return false;
        int level=rank(p,id.substring(8));if(level==0)return false;
        RpProfile.JobSkillProgress j=RpDataManager.get(p).getJobSkillProgress("paladin");
        // Cooldowns are absolute wall-clock millis; a missing entry defaults to 0, so the skill is
        // ready.
        long now=System.currentTimeMillis(); if(j.getCooldowns().getOrDefault(id,0L)>now)return fail(p,"Ce geste de maîtrise récupère encore.");
        class_3222 target=null; int mana=PaladinSacredMagic.mana(p);
        if(id.equals("paladin_serment")){
            class_1309 raw=MagicCastContext.findLookTarget(p,p.method_37908(),range(p));
            // The target must be another living, non-downed, allied player within range and in
            // sight.
            if(!(raw instanceof class_3222 loaded)||loaded==p||!loaded.method_5805()||loaded.method_7325()||DeathManager.isDowned(loaded)||!JobCombatSupport.allies(p,loaded)||!JobCombatSupport.visible(p,p.method_33571(),loaded))return fail(p,"Regardez un allié à protéger, à portée de votre serment.");
            // Only one live vow per ally; an expired entry can be replaced.
            target=loaded;Vow old=VOWS.get(target.method_5667()); if(old!=null&&old.until>p.method_51469().method_8510())return fail(p,"Cet allié est déjà sous un serment protecteur.");
        }else if(mana>=200)return fail(p,"Votre réserve de mana sacré est déjà pleine.");
        // Serment costs 20 fervor and offrande 25; offrande is refused earlier once mana is at the
        // 200 cap.
        int fervor=id.equals("paladin_serment")?20:25; if(j.getResource()<fervor)return fail(p,"Ferveur insuffisante : "+fervor+" requis.");
        // The copy is taken before fervor and cooldown change, so a failed save restores both, and
        // nothing else has changed yet.
        RpProfile.JobSkillProgress oldProgress=j.copy();j.consumeResource(fervor);j.getCooldowns().put(id,now+(id.equals("paladin_serment")?30000L:35000L));if(!RpDataManager.save(p)){j.restoreFrom(oldProgress);return false;}
        // Removing the caster's earlier vows keeps one vow per paladin. With level 2 the vow lasts
        // 80+80=160 ticks; with abnegation 1 and veilleur its budget is 8+2+4=14.
        if(target!=null){VOWS.entrySet().removeIf(e->e.getValue().owner.equals(p.method_5667()));VOWS.put(target.method_5667(),new Vow(p,p.method_51469().method_8510()+PaladinMasteryPolicy.vowTicks(level),PaladinMasteryPolicy.vowBudget(rank(p,"abnegation"),rank(p,"veilleur")>0)));feedback(p,"Serment : une part des prochains coups de cet allié vous sera confiée.");target.method_7353(RpText.magic("Un Paladin s’engage à partager vos blessures."),true);return true;}
        // Mana 190 plus level 3's 30 is capped at 200, so the message reports +10. If the mana
        // save fails, the already-saved fervor and cooldown are rolled back and saved again.
        MagicProfile profile=MagicManager.get(p);profile.sacredMana=Math.min(200,mana+PaladinMasteryPolicy.offeringMana(level));if(!MagicManager.saveChecked(p)){profile.sacredMana=mana;j.restoreFrom(oldProgress);RpDataManager.save(p);return false;}PaladinSacredMagic.sync(p,false);
        feedback(p,"Offrande de ferveur : +"+(profile.sacredMana-mana)+" mana sacré.");return true;
    }
    /**
     * 8 plus the portee rank, so 8 to 11; valid squares it for the distance check.
     */
    private static double range(class_3222 p){return 8+rank(p,"portee");}
    public static float mitigate(class_3222 ally,class_1282 source,float amount){
        // Only damage with an attacking living entity, outside tag field_42242 and outside a
        // transfer, is shared; a vow found invalid is dropped at that hit.
        if(transferring||source.method_48789(class_8103.field_42242)||!(source.method_5529() instanceof class_1309))return amount;Vow vow=VOWS.get(ally.method_5667());if(vow==null)return amount;class_3222 owner=ally.method_5682().method_3760().method_14602(vow.owner);if(!valid(owner,ally,vow)){VOWS.remove(ally.method_5667());return amount;}
        // The ally counts as critical at or below 30% of method_6063.
        float requested=PaladinMasteryPolicy.requestedTransfer(amount,vow.budget,rank(owner,"vigilance"),ally.method_6032()<=ally.method_6063()*.3f,owner.method_6032(),owner.method_6067());
        // actual is the owner's real drop in health plus absorption, so a resisted hit moves less.
        // Example: amount 10 and budget 14 request 2; if the owner loses 2, the ally takes 8 and
        // the budget is 12. The vow ends at budget 0.
        if(requested<=0f)return amount;float before=owner.method_6032()+owner.method_6067();transferring=true;try{owner.method_5643(new PaladinTransferDamageSource(source),requested);}finally{transferring=false;}float actual=PaladinMasteryPolicy.confirmedTransfer(amount,requested,before,owner.method_6032()+owner.method_6067());vow.budget-=actual;if(vow.budget<=0)VOWS.remove(ally.method_5667());
        if(actual>0){JobCombatSupport.sound(ally.method_51469(),ally.method_19538(),class_3417.field_15150,.55f,1.4f);JobCombatSupport.particles(ally.method_51469(),class_2398.field_11207,ally.method_19538().method_1031(0,1,0),5,.3);owner.method_7353(RpText.magic("Serment tenu : "+String.format(Locale.ROOT,"%.1f",Float.valueOf(actual))+" dégâts partagés."),true);}return amount-actual;
    }
    /**
     * Requires an online owner with serment still learned and equipped, active sacred magic, the
     * vow's world, no expiry, alliance, range and line of sight.
     */
    private static boolean valid(class_3222 owner,class_3222 ally,Vow vow){return owner!=null&&ally!=null&&ally.method_5805()&&!ally.method_7325()&&!DeathManager.isDowned(ally)&&JobCombatSupport.active(owner,"paladin")&&rank(owner,"serment")>0&&RpDataManager.get(owner).getJobSkillProgress("paladin").getEquippedActiveSkills().contains("paladin_serment")&&PaladinSacredMagic.active(owner)&&!MagicRuntime.magicSuppressed(owner)&&vow.world==ally.method_37908()&&owner.method_37908()==ally.method_37908()&&ally.method_51469().method_8510()<vow.until&&JobCombatSupport.allies(owner,ally)&&owner.method_5858(ally)<=range(owner)*range(owner)&&JobCombatSupport.visible(owner,owner.method_33571(),ally);}
    /**
     * At most one support trigger per healer per 40 ticks; the Long.MIN_VALUE/2 default keeps the
     * subtraction from overflowing, so the first heal passes. Mana restored is the solidarite rank
     * plus 2 with ministre, and it reverts if the save fails.
     */
    public static void onSacredHealing(class_3222 healer,class_1309 target,float amount){if(amount<=0||!Float.isFinite(amount)||!(target instanceof class_3222 support)||healer==support||!JobCombatSupport.active(healer,"paladin")||!JobCombatSupport.allies(healer,support))return;long time=healer.method_51469().method_8510();if(time-LAST_SUPPORT.getOrDefault(healer.method_5667(),Long.MIN_VALUE/2)<40)return;LAST_SUPPORT.put(healer.method_5667(),Long.valueOf(time));PaladinCombatManager.onSacredSupport(healer,support);int restore=rank(healer,"solidarite")+(rank(healer,"ministre")>0?2:0);if(restore>0){MagicProfile profile=MagicManager.get(healer);int oldMana=profile.sacredMana;profile.restoreSacredMana(restore);if(!MagicManager.saveChecked(healer))profile.sacredMana=oldMana;else PaladinSacredMagic.sync(healer,false);}}
    /**
     * Only vows owned by p are checked; an offline ally resolves to null and fails valid.
     */
    public static void tick(class_3222 p){VOWS.entrySet().removeIf(e->e.getValue().owner.equals(p.method_5667())&&!valid(p,p.method_5682().method_3760().method_14602(e.getKey()),e.getValue()));}
    /**
     * clear drops vows where id is either the ally or the owner.
     */
    public static void clear(UUID id){VOWS.entrySet().removeIf(e->e.getKey().equals(id)||e.getValue().owner.equals(id));LAST_SUPPORT.remove(id);}public static void clearAll(){VOWS.clear();LAST_SUPPORT.clear();transferring=false;}
    /**
     * fail returns false so activate can return it directly.
     */
    private static void feedback(class_3222 p,String s){p.method_23667(class_1268.field_5808,true);JobCombatSupport.sound(p.method_51469(),p.method_19538(),class_3417.field_43154,.55f,1.1f);JobCombatSupport.particles(p.method_51469(),class_2398.field_11207,p.method_19538().method_1031(0,1,0),8,.3);p.method_7353(RpText.magic(s),true);} private static boolean fail(class_3222 p,String s){p.method_7353(RpText.error(s),true);return false;}
}
