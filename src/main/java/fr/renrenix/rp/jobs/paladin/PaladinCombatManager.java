/*
 * Runs the paladin's active skills and keeps each paladin's combat state in static maps keyed by
 * UUID. execute checks the job, the held sword and the mana, then resolves the skill, and spends
 * mana only when the skill succeeded. The hooks for hits, shield blocks and heals feed gain, which
 * raises fervor under a per-player cooldown. mitigate spends active wards when a warded player is
 * hurt. tick expires wards and zones and pulses the owner's zone, while clear and clearRuntime
 * drop the stored state.
 */
package fr.renrenix.rp.jobs.paladin;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.combat.JobCombatSupport;
import fr.renrenix.rp.magic.PaladinSacredMagic;
import fr.renrenix.rp.utils.RpText;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_8103;

import org.joml.Vector3f;

public final class PaladinCombatManager {
    /**
     * Both maps hold world tick stamps per player: the last fervor gain that was applied, and the
     * last confirmed combat action.
     */
    private static final Map<UUID, Long> LAST_GAIN = new HashMap<>();
    private static final Map<UUID, Long> LAST_COMBAT = new HashMap<>();
    /**
     * Keyed by the protected player, not the caster, so a player holds at most one ward and a new
     * cast on them replaces the old one, even one from another paladin.
     */
    private static final Map<UUID, Ward> WARDS = new HashMap<>();
    /**
     * Keyed by the caster: benediction-gardien and sanctuaire share this slot, so casting either
     * replaces any zone the same paladin already has.
     */
    private static final Map<UUID, Sanctuary> SANCTUARIES = new HashMap<>();
    private static final class_2390 GOLD = new class_2390(new Vector3f(1f, 0.78f, 0.26f), 1.3f);
    private PaladinCombatManager(){}
    /**
     * The ward stores the caster's UUID and world, the expiry tick and a damage budget that
     * mitigate lowers until it reaches zero.
     */
    private static final class Ward { final UUID owner; final class_3218 world; final long until; float remaining; Ward(class_3222 owner,long until,float budget){this.owner=owner.method_5667();this.world=owner.method_51469();this.until=until;this.remaining=budget;} }
    private record Sanctuary(class_3218 world,class_243 center,long until,boolean ultimate){}
    /**
     * normalize runs on every call and clamps the shared config object itself, so callers always
     * read values inside the ranges it sets.
     */
    public static PaladinCombatSettings settings(class_3222 p){PaladinCombatSettings s=RenrenixConfig.get(p.method_5682()).paladinCombat;s.normalize();return s;}
    public static boolean handles(String id){return PaladinCombatPolicy.manaCost(id)>0;}
    /**
     * Requires the job to be active and the skill to be known, owned, reached by mastery and
     * equipped. An unknown id yields false.
     */
    private static boolean techniqueActive(class_3222 player,String id){if(!JobCombatSupport.active(player,"paladin"))return false;var progress=JobCombatSupport.progress(player);return JobSkillManager.skill("paladin",id).map(skill->progress.hasSkill(id)&&progress.getMasteryLevel()>=skill.requiredMastery()&&JobSkillManager.isEquipped(progress,skill)).orElse(false);}
    /**
     * Returns false without spending mana on a missing job, an empty sword, too little mana, an
     * unknown id or a failed effect. Durations become ticks at 20 per second, so the default
     * aegisSeconds of 8 gives 160 ticks.
     */
    public static boolean execute(class_3222 player,JobSkillManager.SkillDefinition skill){
        if(!JobCombatSupport.active(player,"paladin")||PaladinSacredMagic.heldSword(player).method_7960())return false;int mana=PaladinCombatPolicy.manaCost(skill.id());if(PaladinSacredMagic.mana(player)<mana){player.method_7353(RpText.error("Mana sacré insuffisant : "+mana+" requis."),true);return false;}
        PaladinCombatSettings cfg=settings(player);int mastery=JobCombatSupport.progress(player).getMasteryLevel();long now=player.method_51469().method_8510();boolean ok=switch(skill.id()){
            case "lame-consacree","chatiment"->{class_1309 target=JobCombatSupport.target(player,"chatiment".equals(skill.id())?16.0:12.0);float base="chatiment".equals(skill.id())?cfg.sentenceDamage:cfg.judgementDamage;boolean hit=target!=null&&JobCombatSupport.hit(player,target,PaladinCombatPolicy.scaled(base,mastery),false);if(hit){judgement(player,target,"chatiment".equals(skill.id()));onHit(player,target);}yield hit;}
            // aimedAlly falls back to the caster, so this skill always succeeds, on the caster if
            // no ally is in view.
            case "bouclier-de-foi"->{class_3222 ally=aimedAlly(player,12.0,false);WARDS.put(ally.method_5667(),new Ward(player,now+cfg.aegisSeconds*20L,PaladinCombatPolicy.scaled(cfg.aegisBudget,mastery)));halo(player.method_51469(),ally.method_19538().method_1031(0,1,0),0.75,28);JobCombatSupport.sound(player.method_51469(),ally.method_19538(),class_3417.field_14703,0.85f,1.4f);yield true;}
            // Success is judged by whether health actually rose, so a full-health target fails and
            // costs no mana. This also covers the fallback to the caster when no wounded ally is
            // aimed at.
            case "imposition-des-mains"->{class_3222 ally=aimedAlly(player,8.0,true);float before=ally.method_6032();ally.method_6025(PaladinCombatPolicy.scaled(8f,mastery));boolean heal=ally.method_6032()>before;if(heal){onHealing(player,ally);halo(player.method_51469(),ally.method_19538().method_1031(0,0.4,0),0.8,32);JobCombatSupport.sound(player.method_51469(),ally.method_19538(),class_3417.field_43154,0.8f,1.3f);}yield heal;}
            case "benediction-gardien","sanctuaire"->{boolean ultimate="sanctuaire".equals(skill.id());SANCTUARIES.put(player.method_5667(),new Sanctuary(player.method_51469(),player.method_19538(),now+(ultimate?cfg.sanctuarySeconds:cfg.consecrationSeconds)*20L,ultimate));JobCombatSupport.sound(player.method_51469(),player.method_19538(),class_3417.field_14703,1.1f,ultimate?0.7f:1.0f);yield true;}default->false;};
        if(ok)PaladinSacredMagic.consumeMana(player,mana);return ok;}
    /**
     * Picks the nearest other player who is an ally, in range by squared distance, in line of
     * sight and aimed at. The dot product of method_5828(1) with the normalized direction to that
     * player must exceed 0.8. A wounded filter keeps only players below maximum health.
     */
    private static class_3222 aimedAlly(class_3222 player,double range,boolean wounded){return player.method_51469().method_18766(p->p!=player&&JobCombatSupport.allies(player,p)&&(!wounded||p.method_6032()<p.method_6063())&&p.method_5858(player)<=range*range&&JobCombatSupport.visible(player,player.method_33571(),p)&&player.method_5828(1).method_1026(p.method_33571().method_1020(player.method_33571()).method_1029())>0.8).stream().min(Comparator.comparingDouble(p->p.method_5858(player))).orElse(player);} 
    public static void onHit(class_3222 player,class_1309 target){if(!JobCombatSupport.active(player,"paladin")||TrainingDummyManager.isDummy(target)||!JobCombatSupport.validHostile(player,target))return;onConfirmedHit(player);}
    public static void onConfirmedHit(class_3222 player){if(!JobCombatSupport.active(player,"paladin"))return;LAST_COMBAT.put(player.method_5667(),player.method_51469().method_8510());gain(player,settings(player).fervorPerHit);}
    public static void onShieldBlock(class_3222 player,class_1282 source){if(JobCombatSupport.active(player,"paladin")&&source.method_5529()instanceof class_1309 enemy&&JobCombatSupport.validHostile(player,enemy)){LAST_COMBAT.put(player.method_5667(),player.method_51469().method_8510());gain(player,settings(player).fervorPerBlock);}}
    /**
     * A heal earns fervor unless more than 200 ticks have passed since the owner's last combat
     * action and the ally's method_6065 is null. The -2^62 default keeps the subtraction from
     * overflowing while still reading as long ago.
     */
    private static void onHealing(class_3222 owner,class_3222 ally){if(owner.method_51469().method_8510()-LAST_COMBAT.getOrDefault(owner.method_5667(),-4611686018427387904L)>200&&ally.method_6065()==null)return;gain(owner,settings(owner).fervorPerHeal);} public static void onSacredSupport(class_3222 owner,class_3222 ally){onHealing(owner,ally);}
    private static void gain(class_3222 p,int amount){
        // The mastery bonus applies only to positive amounts, so a setting of 0 grants nothing.
        if(amount>0)amount+=PaladinMastery.fervorBonus(p);
        // A gain already at the resource maximum exits before the cooldown check, so it does not
        // stamp LAST_GAIN. For example, with a cooldown of 40, a gain at tick 100 blocks any gain
        // at tick 130 and allows one at tick 140.
        var progress=JobCombatSupport.progress(p);int next=Math.min(JobSkillManager.resourceMaximum(p,"paladin",progress),progress.getResource()+amount);if(amount>0&&next>progress.getResource()){long now=p.method_51469().method_8510();if(now-LAST_GAIN.getOrDefault(p.method_5667(),-4611686018427387904L)<settings(p).fervorGainCooldownTicks)return;LAST_GAIN.put(p.method_5667(),now);progress.setResource(next);RpDataManager.save(p);}}
    /**
     * Damage carrying the class_8103.field_42242 tag passes through untouched. The ward applies
     * after PaladinMastery.mitigate, only to damage whose source entity is living. It is dropped
     * when its caster is offline, has lost the technique, is in another world, is past expiry, is
     * no longer an ally, is over 24 blocks away or has no line of sight. With 10 damage, a
     * reduction of 0.40 and 24 remaining, it absorbs 4 and leaves 20 in the budget.
     */
    public static float mitigate(class_3222 target,class_1282 source,float damage){if(source.method_48789(class_8103.field_42242))return damage;damage=PaladinMastery.mitigate(target,source,damage);Ward ward=WARDS.get(target.method_5667());if(ward==null||!(source.method_5529()instanceof class_1309))return damage;class_3222 owner=target.method_5682().method_3760().method_14602(ward.owner);if(owner==null||!techniqueActive(owner,"bouclier-de-foi")||ward.world!=target.method_37908()||target.method_51469().method_8510()>=ward.until||!JobCombatSupport.allies(owner,target)||owner.method_5858(target)>24*24||!JobCombatSupport.visible(owner,owner.method_33571(),target)){WARDS.remove(target.method_5667());return damage;}float reduction=PaladinCombatPolicy.absorbed(damage,settings(owner).aegisReduction,ward.remaining);ward.remaining-=reduction;if(reduction>0){gain(owner,5);halo(target.method_51469(),target.method_19538().method_1031(0,1,0),0.7,12);JobCombatSupport.sound(target.method_51469(),target.method_19538(),class_3417.field_15150,0.8f,1.5f);}if(ward.remaining<=0)WARDS.remove(target.method_5667());return damage-reduction;}
    /**
     * A player without the job loses all their state here. The zone ends on another world, on
     * expiry, beyond 32 blocks or when the technique is lost. Its halo shows every 5 ticks and its
     * sound every 60. Every 20 ticks it hits up to 12 enemies and heals up to 12 allies who are in
     * line of sight from one block above the center. The sanctuaire variant uses radius 7, 2.5
     * damage and 1.4 healing, and also removes three effects.
     */
    public static void tick(class_3222 player){if(!JobCombatSupport.active(player,"paladin")){clear(player.method_5667());return;}PaladinMastery.tick(player);class_3218 world=player.method_51469();long now=world.method_8510();WARDS.entrySet().removeIf(e->e.getValue().owner.equals(player.method_5667())&&(e.getValue().world!=world||e.getValue().until<=now||!techniqueActive(player,"bouclier-de-foi")));Sanctuary zone=SANCTUARIES.get(player.method_5667());if(zone==null)return;if(zone.world!=world||zone.until<=now||player.method_5707(zone.center)>32*32||!techniqueActive(player,zone.ultimate?"sanctuaire":"benediction-gardien")){SANCTUARIES.remove(player.method_5667());return;}double radius=zone.ultimate?7:5;if(now%5==0)halo(world,zone.center.method_1031(0,0.12,0),radius,zone.ultimate?42:30);if(now%20!=0)return;boolean hit=false;for(class_1309 enemy:JobCombatSupport.targets(player,zone.center,radius,12))hit|=JobCombatSupport.hit(player,enemy,zone.ultimate?2.5f:1.5f,false);if(hit)LAST_COMBAT.put(player.method_5667(),now);for(class_3222 ally:world.method_18766(p->JobCombatSupport.allies(player,p)&&p.method_5707(zone.center)<=radius*radius&&JobCombatSupport.visible(player,zone.center.method_1031(0,1,0),p)).stream().limit(12).toList()){float before=ally.method_6032();ally.method_6025(zone.ultimate?1.4f:0.6f);if(zone.ultimate){ally.method_6016(class_1294.field_5899);ally.method_6016(class_1294.field_5920);ally.method_6016(class_1294.field_5911);}if(ally.method_6032()>before)onHealing(player,ally);ally.method_6092(new class_1293(class_1294.field_5907,30,0,false,false,true));JobCombatSupport.particles(world,class_2398.field_11207,ally.method_19538().method_1031(0,1,0),3,0.45);}if(now%60==0)JobCombatSupport.sound(world,zone.center,class_3417.field_26980,0.6f,0.8f);}
    /**
     * Draws a spiral of points that turns 1.7 radians and rises 0.18 per point on a 0.22 radius. A
     * sentence draws 20 points and reaches 3.42 blocks high.
     */
    private static void judgement(class_3222 owner,class_1309 target,boolean sentence){class_3218 world=owner.method_51469();class_243 base=target.method_19538();for(int i=0;i<(sentence?20:12);i++){class_243 point=base.method_1031(Math.sin(i*1.7)*0.22,i*0.18,Math.cos(i*1.7)*0.22);JobCombatSupport.particles(world,GOLD,point,2,0.12);}JobCombatSupport.particles(world,class_2398.field_17909,base.method_1031(0,1,0),1,0);JobCombatSupport.sound(world,base,sentence?class_3417.field_14545:class_3417.field_26979,1f,sentence?0.65f:1.2f);}
    /**
     * Places count points evenly around the circle, each lifted by 0.07 times sin(i).
     */
    private static void halo(class_3218 world,class_243 center,double radius,int count){for(int i=0;i<count;i++){double a=Math.PI*2*i/count;JobCombatSupport.particles(world,GOLD,center.method_1031(Math.cos(a)*radius,0.07*Math.sin(i),Math.sin(a)*radius),1,0.035);}}
    public static String debug(class_3222 p){return "Ferveur "+JobCombatSupport.progress(p).getResource()+" · Mana "+PaladinSacredMagic.mana(p)+" · Égide "+WARDS.containsKey(p.method_5667())+" · Zone "+SANCTUARIES.containsKey(p.method_5667());}
    /**
     * Removes both the ward protecting this player and every ward this player cast on others.
     */
    public static void clear(UUID owner){PaladinMastery.clear(owner);LAST_GAIN.remove(owner);LAST_COMBAT.remove(owner);SANCTUARIES.remove(owner);WARDS.entrySet().removeIf(e->e.getKey().equals(owner)||e.getValue().owner.equals(owner));}
    public static void clearRuntime(){LAST_GAIN.clear();LAST_COMBAT.clear();WARDS.clear();SANCTUARIES.clear();PaladinMastery.clearAll();}
}
