/*
 * Runs the Mage job's two active masteries, arcane concentration and recentrage, and gives the
 * rank-based multipliers that casting code applies. Ranks are clamped to 0..3 and are 0 unless the
 * current job is "mage". Cooldowns are saved in the player's mage job-skill record as wall-clock
 * millisecond deadlines. Active concentration deadlines and recentrage channels live in two static
 * maps keyed by UUID and measured in server ticks. tick expires concentration, checks and
 * completes channels, and shows particles; clear and clearAll drop this in-memory state.
 */
package fr.renrenix.rp.magic;

import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Runtime mechanics for the Mage job's active mastery actions.
 * Cooldowns are stored in the job-skill record; only volatile combat state
 * is kept in memory.
 */
public final class MagicMastery { public static final int CONCENTRATION_MANA=20,CONCENTRATION_DURATION=120,CONCENTRATION_COOLDOWN=600;
 private static final Map<UUID,Long>CONCENTRATION=new HashMap<>();private static final Map<UUID,Channel>CHANNELS=new HashMap<>();private MagicMastery(){}
 /**
  * The end tick, starting position, wand stack and dimension are stored. tick compares the wand by
  * reference against the held wand.
  */
 private record Channel(long completes,class_243 origin,class_1799 wand,class_5321<class_1937>dimension){}
 public static int rank(class_3222 p,String id){return p==null||!"mage".equals(JobSkillManager.currentJob(RpDataManager.get(p)))?0:Math.max(0,Math.min(3,JobSkillManager.skillRank(p,id)));}
 /**
  * Each rank lowers or raises its factor linearly. For example, economie at rank 3 gives a cost
  * factor of 0.88, and canalisation at rank 3 gives a cooldown factor of 0.91. The reserve result
  * is rounded up.
  */
 public static double cost(class_3222 p){return 1.0-.04*rank(p,"mage_economie");}public static double cooldown(class_3222 p){return 1.0-.03*rank(p,"mage_canalisation");}public static int reserve(class_3222 p,int base){return (int)Math.ceil(base*(1.0+.06*rank(p,"mage_reserve")));}
 /**
  * When the affinity is below 1, the two ranks add to it but the result never exceeds 0.98: a base
  * of 0.7 with polyvalence 2 and universaliste 1 gives 0.86. A matching canonical element that is
  * not ARCANE gains a bonus, so affinite 3 and specialiste 1 give 1.17. Any other case returns
  * exactly 1.0.
  */
 public static double power(class_3222 p,MagicElement spell,MagicElement focus){double base=MagicAffinityPolicy.power(spell,focus);if(base<1.0)return Math.min(.98,base+.04*rank(p,"mage_polyvalence")+.08*rank(p,"mage_universaliste"));return spell!=MagicElement.ARCANE&&focus!=MagicElement.ARCANE&&spell.canonical()==focus.canonical()?1.0+.03*rank(p,"mage_affinite")+.08*rank(p,"mage_specialiste"):1.0;}
 /**
  * Incantation and concentration multiply together: a base of 40 at incantation rank 2 while
  * concentrating gives 40×0.9×0.8=28.8, rounded up to 29. The result is never below 1.
  */
 public static int castTicks(class_3222 p,int base){double value=base*((1.0-.05*rank(p,"mage_incantation"))*(concentrating(p)?.8:1.0));return Math.max(1,(int)Math.ceil(value));}
 /**
  * The delay is 0 while concentrating, and otherwise 6 minus the stabilite rank, so 3 to 6.
  */
 public static int shockDelay(class_3222 p){return concentrating(p)?0:6-rank(p,"mage_stabilite");}
 /**
  * If the action is no longer equipped, any stored deadline is dropped at once instead of waiting
  * for tick.
  */
 public static boolean concentrating(class_3222 p){if(!actionEquipped(p,"concentration_arcanique")){if(p!=null)CONCENTRATION.remove(p.method_5667());return false;}return CONCENTRATION.getOrDefault(p.method_5667(),0L)>now(p);}
 private static boolean actionEquipped(class_3222 p,String id){return p!=null&&rank(p,id)>0&&RpDataManager.get(p).getJobSkillProgress("mage").getEquippedActiveSkills().contains(id);}
 public static long concentrationCooldown(class_3222 p){return remainingTicks(p,"concentration_arcanique");}
 /**
  * The remaining cooldown is shown in whole seconds, rounded up. Mana is taken before the cooldown
  * is saved, and if the save fails the mana is set back to its earlier value, so a failed
  * activation costs nothing. Concentration then lasts 120 ticks from the current server tick.
  */
 public static boolean activateConcentration(class_3222 p){if(!actionEquipped(p,"concentration_arcanique")||!p.method_5805()||p.method_7325()||DeathManager.isDowned(p)||MagicManager.heldWand(p).method_7960()||MagicRuntime.magicSuppressed(p)||recentering(p))return false;long wait=concentrationCooldown(p);if(wait>0){p.method_7353(RpText.error("Concentration en récupération : "+(wait+19)/20+" s."),true);return false;}int before=MagicManager.mana(p);if(!MagicManager.consumeFocus(p,CONCENTRATION_MANA)){p.method_7353(RpText.error("Concentration : "+CONCENTRATION_MANA+" points de mana nécessaires."),true);return false;}if(!startCooldown(p,"concentration_arcanique",CONCENTRATION_COOLDOWN)){MagicManager.setMana(p,before);return false;}CONCENTRATION.put(p.method_5667(),now(p)+CONCENTRATION_DURATION);p.method_51469().method_8396(null,p.method_24515(),class_3417.field_26980,class_3419.field_15248,.5F,1.2F);p.method_7353(RpText.magic("Concentration arcanique · incantations stables pendant 6 s."),true);return true;}
 public static boolean recentering(class_3222 p){return CHANNELS.containsKey(p.method_5667());}public static long recenteringCooldown(class_3222 p){return remainingTicks(p,"mage_recentrage");}
 /**
  * Activation is refused while a cast is still in progress, while a channel is already running, or
  * when the focus is already full; in that last case no cooldown is spent. The 900-tick cooldown
  * is saved before the channel starts, and the channel completes 60 ticks later.
  */
 public static boolean activateRecentrage(class_3222 p){class_1799 wand=MagicManager.heldWand(p);if(!actionEquipped(p,"mage_recentrage")||!p.method_5805()||p.method_7325()||DeathManager.isDowned(p)||wand.method_7960()||recentering(p)||MagicManager.runtimeDebug(p,"").remainingCastTicks()>0||MagicRuntime.magicSuppressed(p))return false;if(recenteringCooldown(p)>0){p.method_7353(RpText.error("Recentrage en récupération : "+((recenteringCooldown(p)+19)/20)+" s."),true);return false;}if(MagicManager.mana(p)>=MagicManager.maximumFocus(p))return false;if(!startCooldown(p,"mage_recentrage",900))return false;CHANNELS.put(p.method_5667(),new Channel(now(p)+60,p.method_19538(),wand,p.method_37908().method_27983()));p.method_51469().method_8396(null,p.method_24515(),class_3417.field_15119,class_3419.field_15248,.35F,1.1F);p.method_7353(RpText.magic("Recentrage · restez immobile pendant 3 s, tout coup interrompt la canalisation."),true);return true;}
 /**
  * A message is sent only when a channel was actually removed.
  */
 public static void interruptRecentrage(class_3222 p){if(CHANNELS.remove(p.method_5667())!=null)p.method_7353(RpText.error("Recentrage interrompu."),true);}
 /**
  * A player lookup that returns null fails actionEquipped, so a player who is not online loses
  * concentration here as well as when it expires.
  */
 public static void tick(MinecraftServer server){long now=Integer.toUnsignedLong(server.method_3780());CONCENTRATION.entrySet().removeIf(e->e.getValue()<=now||!actionEquipped(server.method_3760().method_14602(e.getKey()),"concentration_arcanique"));
  // The loop walks a copy so that entries can be removed during it. The channel breaks if
  // method_5707 against the origin goes above 0.09, or if the dimension or wand reference changes.
  // On completion it restores min(60, ceil(15% of the maximum focus)): a maximum of 200 gives 30,
  // and a maximum of 500 is capped at 60.
  for(var entry:new ArrayList<>(CHANNELS.entrySet())){class_3222 p=server.method_3760().method_14602(entry.getKey());Channel c=entry.getValue();if(p==null){CHANNELS.remove(entry.getKey());continue;}if(!p.method_5805()||p.method_7325()||DeathManager.isDowned(p)||!actionEquipped(p,"mage_recentrage")||p.method_5707(c.origin())>0.09||p.method_37908().method_27983()!=c.dimension()||MagicManager.heldWand(p)!=c.wand()||MagicRuntime.magicSuppressed(p)){interruptRecentrage(p);continue;}if(now>=c.completes()){CHANNELS.remove(entry.getKey());int restored=Math.min(60,(int)Math.ceil(MagicManager.maximumFocus(p)*.15));MagicManager.restoreFocus(p,restored);p.method_51469().method_8396(null,p.method_24515(),class_3417.field_26980,class_3419.field_15248,.45F,1.5F);p.method_7353(RpText.magic("Recentrage achevé · réserve restaurée."),true);}}
  // Particles are shown only on server ticks that are multiples of 10.
  if(now%10!=0)return;for(class_3222 p:server.method_3760().method_14571())if(concentrating(p)||recentering(p))p.method_51469().method_14199(class_2398.field_11215,p.method_23317(),p.method_23318()+1,p.method_23321(),3,.25,.35,.25,.02);}
 public static void clear(UUID id){CONCENTRATION.remove(id);CHANNELS.remove(id);}public static void clearAll(){CONCENTRATION.clear();CHANNELS.clear();}
 /**
  * Adding 49 before dividing by 50 rounds the milliseconds up to ticks, so 120 ms gives 3. A
  * deadline already passed gives 0.
  */
 private static long remainingTicks(class_3222 p,String id){long until=RpDataManager.get(p).getJobSkillProgress("mage").getCooldowns().getOrDefault(id,0L);return Math.max(0,until-System.currentTimeMillis()+49)/50;}
 /**
  * If the save fails, the previous deadline is put back, or removed if there was none, so memory
  * keeps matching what was saved.
  */
 private static boolean startCooldown(class_3222 p,String id,int ticks){Map<String,Long>cooldowns=RpDataManager.get(p).getJobSkillProgress("mage").getCooldowns();Long previous=cooldowns.put(id,System.currentTimeMillis()+ticks*50L);if(RpDataManager.save(p))return true;if(previous==null)cooldowns.remove(id);else cooldowns.put(id,previous);p.method_7353(RpText.error("Maîtrise indisponible : récupération non sauvegardée."),true);return false;}
 private static long now(class_3222 p){return Integer.toUnsignedLong(p.method_5682().method_3780());}
}
