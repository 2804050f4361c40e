/*
 * Runs the active combat skills of the bandit, tueuraventurier and traqueur jobs, keeping one
 * State per player in a static map keyed by UUID. execute checks a skill use and sends it to a
 * switch case or helper that moves, strikes or sets timers in that State. tick then advances those
 * timers each game tick: it finishes camouflage, pays delayed resource recovery, drops expired
 * targets and fires the snare. acceptedHit, receivedHit and mitigate take combat events so that
 * hits can build pressure, break concealment or be reduced. State deadlines are server tick
 * counts, while skill cooldowns are compared against wall-clock milliseconds.
 */
package fr.renrenix.rp.jobs.combat;

import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.items.RoleEquipmentRules;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.tree.MasteryTrees;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1676;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_8103;
import net.minecraft.class_8111;

public final class PursuitCombatManager {
    /**
     * Skill ids accepted by handles. Any id not in this set is rejected before execute reaches its
     * switch, which has one case per id.
     */
    private static final Set<String> ACTIONS = Set.of("attaque-surprise","fumee-eclair","camouflage",
            "esquive-bandit","cible-designee","pas-offensif","rupture-rythme","execution","garde-ciblee",
            "esquive-tueuraventurier","lecture-des-traces","marque-piste","bond-de-poursuite",
            "piege-de-capture","esquive-traqueur");
    /**
     * Jobs for which tick creates State. execute also rejects skills whose job is not listed here.
     */
    private static final Set<String> JOBS=Set.of("bandit","tueuraventurier","traqueur");
    /**
     * Shared by every static method. state() replaces an entry when its owner object, job or
     * dimension no longer matches, and clear removes it.
     */
    private static final Map<UUID,State> STATES=new HashMap<>();
    /**
     * A name-based UUID from a fixed string, so every run yields the same id and speed() can find
     * and replace its own modifier.
     */
    private static final UUID SPEED=UUID.nameUUIDFromBytes("renrenix_rp:pursuit_motion".getBytes(StandardCharsets.UTF_8));

    private PursuitCombatManager(){}

    /**
     * Tick-based deadlines: lastHit is Long.MIN_VALUE before any counted hit, preparedSince is -1
     * when no crouched preparation is running, camouflageAt is 0 when no camouflage is pending,
     * and a null trap means no snare is set.
     */
    private static final class State {
        final class_3222 owner;
        final String job;
        /**
         * state() and valid() compare owner, job and dimension with the player's current values
         * and discard the State on any mismatch.
         */
        final class_5321<class_1937> dimension;
        UUID target;
        long until,lastHit=Long.MIN_VALUE,guardUntil,lastSeen,preparedSince=-1L,escapeUntil,recoveryAt,followUntil,camouflageAt,invisibleUntil,trapArmed,trapUntil;
        int pressure;
        boolean recoveryPending;
        class_243 lastPosition,trace=class_243.field_1353,camouflagePosition=class_243.field_1353,trap;
        /**
         * Held stack recorded when camouflage starts. tick compares it by reference, so swapping
         * to any other stack object cancels the preparation.
         */
        class_1799 camouflageWeapon=class_1799.field_8037;
        /**
         * The exact effect instance applied by camouflage. endConcealment removes the live effect
         * only while it is still this object.
         */
        class_1293 invisibility;
        /**
         * lastPosition is seeded with the current position, so the first tick's displacement is
         * measured from creation.
         */
        State(class_3222 owner,String job){this.owner=owner;this.job=job;this.dimension=owner.method_37908().method_27983();this.lastPosition=owner.method_19538();}
    }

    /**
     * execute returns false with no message if the owner or skill is null, the id is not handled,
     * the job is inactive or not listed, the skill rank is 0, or method_5765 holds. Past those
     * checks, each case returns true only if the action happened; refusals send an action-bar
     * message and return false.
     */
    public static boolean handles(String id){return ACTIONS.contains(id);}    public static boolean execute(class_3222 owner,JobSkillManager.SkillDefinition skill){if(owner==null||skill==null||!handles(skill.id())||!JobCombatSupport.active(owner,skill.job())||!JOBS.contains(skill.job())||rank(owner,skill.id())==0||owner.method_5765())return false;State state=state(owner);long now=clock(owner);String id=skill.id();return switch(id){
    case "attaque-surprise"->ambush(owner,state);
    case "fumee-eclair"->smoke(owner,state);
    // Preparation requires crouching on the ground, a velocity measure under 0.0025, and no active
    // method_5767 state. The negated >= also treats a NaN velocity as still. camouflageAt becomes
    // now plus prepareTicks (40 by default), and tick completes or cancels it.
    case "camouflage"->{if(owner.method_5715()&&owner.method_24828()&&!(owner.method_18798().method_37268()>=0.0025)&&!owner.method_5767()){state.camouflageAt=now+(long)value(owner,id,"prepareTicks",40);state.camouflagePosition=owner.method_19538();state.camouflageWeapon=owner.method_6047();message(owner,"Camouflage en préparation : restez immobile, aucun impact.");cue(owner,owner.method_19538().method_1031(0,1,0),false);yield true;}yield refuse(owner,"Accroupissez-vous immobile au sol avant de préparer votre camouflage.");}
    case "esquive-bandit"->move(owner,state,id,false);
    // Picking a new target resets pressure and lastHit, so stacks built on an earlier target never
    // carry over. The window defaults to 120 ticks.
    case "cible-designee"->{class_1309 target=JobCombatSupport.target(owner,value(owner,id,"range",12));if(target==null)yield refuse(owner,"Visez une cible hostile visible pour l’analyser.");state.target=target.method_5667();state.until=now+(long)value(owner,id,"durationTicks",120);state.pressure=0;state.lastHit=Long.MIN_VALUE;privateCue(owner,target.method_19538().method_1031(0,target.method_17682(),0));message(owner,"Analyse : "+target.method_5477().getString()+" · touchez en mêlée pour construire la pression.");yield true;}
    case "pas-offensif"->advance(owner,state,id,false);
    case "rupture-rythme"->rupture(owner,state);
    case "execution"->execution(owner,state);
    // Costs one pressure through spendPressure and opens a guard that defaults to 60 ticks.
    // mitigate reduces only hits whose attacker is the analysed target.
    case "garde-ciblee"->{if(marked(state)!=null&&state.pressure>=1){spendPressure(state,1);state.guardUntil=now+(long)value(owner,id,"durationTicks",60);cue(owner,owner.method_19538().method_1031(0,1,0),true);message(owner,"Garde ciblée : seuls les coups de votre adversaire analysé sont amortis.");yield true;}yield refuse(owner,"La garde ciblée exige une cible analysée et 1 pression.");}
    case "esquive-tueuraventurier"->move(owner,state,id,true);
    case "lecture-des-traces"->survey(owner,state);
    // trace and lastSeen are seeded here, so tick's memory of the last known position counts from
    // the marking tick.
    case "marque-piste"->{class_1309 target=JobCombatSupport.target(owner,value(owner,id,"range",20));if(target==null)yield refuse(owner,"Visez une créature hostile visible pour poser votre piste.");state.target=target.method_5667();state.until=now+(long)value(owner,id,"durationTicks",200);state.trace=target.method_19538();state.lastSeen=now;privateCue(owner,target.method_19538().method_1031(0,target.method_17682(),0));message(owner,"Piste établie : "+target.method_5477().getString()+". Une perte de vue ne révèle que sa dernière position connue.");yield true;}
    case "bond-de-poursuite"->advance(owner,state,id,true);
    // Arming delay is 20 ticks minus armingReduction, never below 4. A reduction of 8 arms after
    // 12 ticks; a reduction of 30 still needs 4.
    case "piege-de-capture"->{if(!owner.method_24828())yield refuse(owner,"Posez le collet sur un appui au sol.");state.trap=owner.method_19538();state.trapArmed=now+Math.max(4,20L-(long)value(owner,"preparation-capture","armingReduction",0));state.trapUntil=now+(long)value(owner,id,"durationTicks",200);message(owner,"Collet posé : un seul hostile autorisé pourra le déclencher.");cue(owner,state.trap,false);yield true;}
    case "esquive-traqueur"->move(owner,state,id,true);
    default->false;
    };}

    /**
     * toOwner is the unit vector from the target to the owner. dot compares it with the target's
     * facing, so a negative dot means the owner stands behind it. A mob counts as unaware when its
     * current target is not the owner.
     */
    private static boolean ambush(class_3222 owner,State state){if(!melee(owner))return refuse(owner,"Tenez une arme de mêlée autorisée.");class_1309 target=JobCombatSupport.target(owner,3.5);if(target==null)return refuse(owner,"Approchez une cible hostile visible à portée.");class_243 toOwner=owner.method_19538().method_1020(target.method_19538()).method_1029();double dot=target.method_5828(1).method_1029().method_1026(toOwner);boolean unaware=target instanceof class_1308 mob&&mob.method_5968()!=owner;
        // The rear-angle limit starts at -0.5 and the angle-mort dotAllowance rank raises it.
        // PursuitPolicy also weighs line of sight and distance.
        if(!PursuitPolicy.ambush(dot,-0.5+value(owner,"angle-mort","dotAllowance",0),unaware,owner.method_6057(target),owner.method_5739(target)))return refuse(owner,"L’Embuscade exige le dos de la cible ou un adversaire occupé ailleurs.");
        // Preparation time is 40 ticks minus prepareReduction, at least 10. With a reduction of
        // 15, crouching still for 25 ticks (tracked by tick) adds a 0.20 bonus plus preparedBonus.
        // A landed hit opens a 60-tick followUntil window that acceptedHit uses for bandit
        // recovery.
        long prepared=Math.max(10,40L-(long)value(owner,"patience-embuscade","prepareReduction",0));boolean ready=state.preparedSince>=0&&clock(owner)-state.preparedSince>=prepared;double bonus=ready?0.20+value(owner,"doctrine-embuscade","preparedBonus",0):0;if(!hit(owner,target,value(owner,"attaque-surprise","damage",7),bonus))return false;endConcealment(state);state.preparedSince=-1L;state.followUntil=clock(owner)+60;target.method_37222(new class_1293(class_1294.field_5911,40,0,false,false,true),owner);message(owner,ready?"Embuscade préparée réussie.":"Embuscade réussie.");return true;}
    /**
     * Needs a threat within 5 blocks (at most 8 counted) and a successful backward move.
     * Afterwards, up to `targets` mobs (3 by default) that were targeting the owner lose their
     * target and navigation. escapeUntil grants tick's speed bonus for 60 ticks, and recovery is
     * paid 40 ticks later unless receivedHit cancels it first.
     */
    private static boolean smoke(class_3222 owner,State state){List<class_1309> enemies=JobCombatSupport.targets(owner,owner.method_19538(),5,8);if(enemies.isEmpty())return refuse(owner,"La Fumée éclair exige une menace proche.");if(!JobCombatSupport.move(owner,owner.method_5828(1).method_1021(-1),value(owner,"fumee-eclair","distance",2),"fumee-eclair"))return false;int limit=(int)value(owner,"fumee-eclair","targets",3),changed=0;for(class_1309 target:enemies)if(changed<limit&&target instanceof class_1308 mob&&mob.method_5968()==owner){mob.method_5980(null);mob.method_5942().method_6340();changed++;}endConcealment(state);state.escapeUntil=clock(owner)+60;state.recoveryAt=clock(owner)+40;state.recoveryPending=true;if(rank(owner,"doctrine-evanescence")>0)JobCombatSupport.progress(owner).getCooldowns().remove("esquive-bandit");JobCombatSupport.particles(owner.method_51469(),class_2398.field_11251,owner.method_19538().method_1031(0,0.7,0),7,0.22);JobCombatSupport.sound(owner.method_51469(),owner.method_19538(),class_3417.field_15102,.5f,1.15f);message(owner,"Fumée : les ennemis peuvent vous repérer de nouveau ; profitez du recul.");return true;}
    /**
     * Pressure is saved before the hit and restored after it, so any change made while the hit
     * resolves is discarded and only the cost of 2 applies. For example, 2 pressure drops to 0, or
     * to 1 with doctrine-pression.
     */
    private static boolean rupture(class_3222 owner,State state){class_1309 target=markedMelee(owner,state);if(target==null||state.pressure<2)return refuse(owner,"La Rupture exige la cible analysée à portée et 2 pressions.");int before=state.pressure;if(!hit(owner,target,value(owner,"rupture-rythme","damage",4),0))return false;state.pressure=before;spendPressure(state,2);target.method_37222(new class_1293(class_1294.field_5911,(int)value(owner,"rupture-rythme","weakTicks",30),0,false,false,true),owner);if(target instanceof class_1308 mob)mob.method_5942().method_6340();recover(owner,(int)value(owner,"analyse-econome","recovery",0));cue(owner,target.method_19538().method_1031(0,1,0),true);return true;}
    /**
     * The health-ratio threshold rises from 0.30 to 0.45 with doctrine-finition, which also adds
     * 0.15 at or under 30% health. Each stack held before the strike adds bonusPerStack, and up to
     * 3 pressure is then spent.
     */
    private static boolean execution(class_3222 owner,State state){class_1309 target=markedMelee(owner,state);double threshold=rank(owner,"doctrine-finition")>0?0.45:0.30;if(target==null||!PursuitPolicy.executeOpening(target.method_6032()/target.method_6063(),state.pressure,threshold))return refuse(owner,"L’Exécution exige votre cible analysée affaiblie, ou 3 pressions.");int before=state.pressure;double bonus=before*value(owner,"pression-methodique","bonusPerStack",0);if(rank(owner,"doctrine-finition")>0&&target.method_6032()<=target.method_6063()*.30)bonus+=.15;if(!hit(owner,target,value(owner,"execution","damage",10),bonus))return false;state.pressure=before;spendPressure(state,3);recover(owner,(int)value(owner,"analyse-econome","recovery",0));cue(owner,target.method_19538().method_1031(0,1,0),true);return true;}
    /**
     * The dash stops 1.6 blocks short of the target. At 3 blocks away it moves min(2, 1.4) = 1.4
     * blocks, and under 0.25 it fails silently. The follow-up hit needs 3.5 blocks (12.25 squared)
     * and sight, and the result stays true even if no hit lands. Only pas-offensif adds a pressure
     * bonus.
     */
    private static boolean advance(class_3222 owner,State state,String id,boolean hunt){class_1309 target=marked(state);if(target==null||!owner.method_6057(target)||target.method_5858(owner)>36||!melee(owner))return refuse(owner,"Visez votre cible suivie, visible à moins de 6 blocs, avec une arme de mêlée.");double distance=Math.min(value(owner,id,"distance",2),Math.max(0,owner.method_5739(target)-1.6));if(distance<0.25)return false;if(!JobCombatSupport.move(owner,target.method_19538().method_1020(owner.method_19538()),distance,id))return false;if(target.method_5858(owner)<=12.25&&owner.method_6057(target))hit(owner,target,value(owner,id,"damage",6),hunt?0:state.pressure*value(owner,"pression-methodique","bonusPerStack",0));return true;}
    /**
     * The sideways direction (-z, 0, x) is horizontal and perpendicular to the look vector. It
     * flips when current velocity points against it, so the dodge follows existing motion. Any
     * dodge cancels pending camouflage. A tueuraventurier dodge also extends the target window,
     * capped at now plus 400 ticks.
     */
    private static boolean move(class_3222 owner,State state,String id,boolean sideways){class_243 look=owner.method_5828(1);class_243 direction=sideways?new class_243(-look.field_1350,0,look.field_1352):look.method_1021(-1);if(sideways&&owner.method_18798().method_1026(direction)<-.01)direction=direction.method_1021(-1);if(!JobCombatSupport.move(owner,direction,value(owner,id,"distance",2),id))return false;state.camouflageAt=0;if("tueuraventurier".equals(state.job)&&state.target!=null)state.until=Math.min(clock(owner)+400,state.until+(long)value(owner,"maintien-contact","extensionTicks",0));cue(owner,owner.method_19538().method_1031(0,1,0),false);return true;}
    /**
     * Radius is the base of 12 plus two bonuses, capped at 36, with up to 12 targets. Only the
     * owner sees the markers, and the message reports the first list entry as the closest threat.
     */
    private static boolean survey(class_3222 owner,State state){double radius=Math.min(36,value(owner,"lecture-des-traces","radius",12)+value(owner,"oeil-terrain","radiusBonus",0)+value(owner,"doctrine-observateur","radiusBonus",0));List<class_1309> targets=JobCombatSupport.targets(owner,owner.method_19538(),radius,12);if(targets.isEmpty())return refuse(owner,"Aucune trace hostile visible dans cette zone.");for(class_1309 target:targets)privateCue(owner,target.method_19538().method_1031(0,target.method_17682(),0));message(owner,"Lecture des traces : "+targets.size()+" menace(s) visible(s). La plus proche est à "+Math.round(owner.method_5739(targets.get(0)))+" blocs.");return true;}

    /**
     * Any accepted hit ends concealment. Only melee hits of the checked damage type count further,
     * and only if the target was hostile beforehand, the direct source is not a projectile, and a
     * melee weapon is held. Training dummies never give the bandit or traqueur payoffs.
     */
    public static void acceptedHit(class_3222 owner,class_1309 target,class_1282 source,boolean hostileBeforeHit){State state=STATES.get(owner.method_5667());if(state==null||!valid(state))return;endConcealment(state);if(!hostileBeforeHit||!source.method_49708(class_8111.field_42320)||source.method_5526() instanceof class_1676||!melee(owner))return;long now=clock(owner);if("tueuraventurier".equals(state.job)&&PursuitPolicy.pressureHit(state.target,target.method_5667(),now,state.lastHit,state.until,true,true,TrainingDummyManager.isDummy(target))){state.pressure=PursuitPolicy.pressure(state.pressure);state.lastHit=now;state.until=Math.min(now+400,state.until+(long)value(owner,"lecture-ouvertures","extensionTicks",0));if(now%2==0)message(owner,"Pression : "+state.pressure+"/3 · "+target.method_5477().getString());}
    else if("bandit".equals(state.job)&&state.followUntil>now&&!TrainingDummyManager.isDummy(target)){state.followUntil=0;recover(owner,(int)value(owner,"reprise-en-ombre","recovery",0));}
    else if("traqueur".equals(state.job)&&rank(owner,"doctrine-poursuite")>0&&state.target!=null&&state.target.equals(target.method_5667())&&(state.lastHit==Long.MIN_VALUE||now-state.lastHit>=40)&&!TrainingDummyManager.isDummy(target)){state.lastHit=now;Map<String,Long> cooldowns=JobCombatSupport.progress(owner).getCooldowns();long wall=System.currentTimeMillis();cooldowns.computeIfPresent("bond-de-poursuite",(id,deadline)->Math.max(wall,deadline-1500));}}
    /**
     * Being hit breaks concealment, cancels the smoke recovery still pending and restarts ambush
     * preparation.
     */
    public static void receivedHit(class_3222 owner){State state=STATES.get(owner.method_5667());if(state==null)return;endConcealment(state);state.recoveryPending=false;state.preparedSince=-1L;}
    /**
     * Returns the amount unchanged for non-finite, zero or negative amounts, a null source, or
     * tagged damage types. The reduction is capped at 25%, so a 10-point hit with reduction 0.4
     * becomes 7.5. It applies only while the guard lasts and the skill stays equipped.
     */
    public static float mitigate(class_3222 owner,class_1282 source,float amount){if(!Float.isFinite(amount)||amount<=0||source==null||source.method_48789(class_8103.field_42242))return amount;State state=STATES.get(owner.method_5667());return state!=null&&valid(state)&&"tueuraventurier".equals(state.job)&&source!=null&&source.method_5529()!=null&&state.target!=null&&state.target.equals(source.method_5529().method_5667())&&state.guardUntil>clock(owner)&&available(owner,"garde-ciblee")?(float)(amount*(1-Math.min(.25,value(owner,"garde-ciblee","reduction",0)))):amount;}

    /**
     * State is created only for a listed, active job and cleared once valid fails. displacement is
     * the squared distance moved since the previous tick. In the tueuraventurier branch, target,
     * pressure and guard are dropped once the skill is unequipped or marked returns null. The
     * remaining branch tracks the marked creature's trace, reports it every 20 ticks while memory
     * holds, gives a speed bonus when moving toward a visible trace, and runs the snare.
     */
    public static void tick(class_3222 owner){String job=JobSkillManager.currentJob(RpDataManager.get(owner));State state=STATES.get(owner.method_5667());if(state==null&&JOBS.contains(job)&&JobCombatSupport.active(owner,job))state=state(owner);if(state==null)return;if(!valid(state)){clear(owner.method_5667());return;}long now=clock(owner);double displacement=owner.method_19538().method_1025(state.lastPosition);state.lastPosition=owner.method_19538();
        // preparedSince starts on the first crouched, grounded, motionless tick and resets
        // otherwise. Pending camouflage is cancelled by unequipping, standing, moving, leaving the
        // ground, changing stack or drifting from the start spot. When it completes, a duration of
        // 60 plus durationBonus ticks is applied and its instance is stored.
        if("bandit".equals(job)){if(owner.method_5715()&&owner.method_24828()&&displacement<.0025){if(state.preparedSince<0)state.preparedSince=now;}else state.preparedSince=-1;if(state.camouflageAt>0){if(!available(owner,"camouflage")||!owner.method_5715()||displacement>=.0025||!owner.method_24828()||owner.method_6047()!=state.camouflageWeapon||owner.method_19538().method_1025(state.camouflagePosition)>=.0025)state.camouflageAt=0;else if(now>=state.camouflageAt){state.camouflageAt=0;if(!owner.method_5767()){int duration=(int)(value(owner,"camouflage","durationTicks",60)+value(owner,"voile-patient","durationBonus",0));owner.method_37222(new class_1293(class_1294.field_5905,duration,0,false,false,true),owner);state.invisibility=owner.method_6112(class_1294.field_5905);state.invisibleUntil=now+duration;message(owner,"Camouflage établi. Infliger ou subir un impact le rompt.");}}}
        // Concealment ends when the skill is unequipped or invisibleUntil passes. speed is called
        // every tick, so the bonus is removed as soon as escapeUntil expires.
        if(state.invisibility!=null&&(!available(owner,"camouflage")||now>=state.invisibleUntil))endConcealment(state);if(state.recoveryPending&&now>=state.recoveryAt){state.recoveryPending=false;recover(owner,(int)value(owner,"fuite-calculee","recovery",0));}speed(owner,state.escapeUntil>now?value(owner,"pas-discret","speedBonus",0):0);}
        else if("tueuraventurier".equals(job)){if(!available(owner,"cible-designee")||marked(state)==null){state.target=null;state.pressure=0;state.guardUntil=0;}}
        else{class_1309 target=marked(state);boolean visible=target!=null&&owner.method_6057(target);if(!available(owner,"marque-piste")){state.target=null;target=null;visible=false;}if(visible){state.trace=target.method_19538();state.lastSeen=now;}long memory=(long)value(owner,"memoire-piste","memoryTicks",0);if(target!=null&&PursuitPolicy.retainedTrace(visible,now,state.lastSeen,memory)){if(now%20==0){class_243 delta=state.trace.method_1020(owner.method_19538());String direction=direction(delta);message(owner,(visible?"Piste visible":"Dernière trace connue")+" · "+Math.round(delta.method_1033())+" blocs · "+direction);privateCue(owner,state.trace.method_1031(0,.15,0));}}else if(target!=null)state.target=null;boolean pursuing=visible&&owner.method_24828()&&owner.method_18798().method_1026(state.trace.method_1020(owner.method_19538()))>0.020;speed(owner,pursuing?value(owner,"appuis-terrain","speedBonus",0):0);tickTrap(state,now);}
    }
    /**
     * The snare is dropped when it expires, is unequipped, the owner is more than 32 blocks away
     * (1024 squared), or method_22340 fails for its block. It is checked every 5 ticks once armed.
     * A heavy target (max health of 100 or more, or width over 1.5) gets at most 20 ticks at
     * amplifier 0 and keeps its path. A lighter one gets at most 80 ticks at amplifier 1 and
     * stops; a 50-tick duration gives 20 and 50. The first trigger consumes the snare.
     */
    private static void tickTrap(State state,long now){if(state.trap==null)return;class_3222 owner=state.owner;if(now>=state.trapUntil||!available(owner,"piege-de-capture")||owner.method_5707(state.trap)>1024||!owner.method_51469().method_22340(class_2338.method_49638(state.trap))){state.trap=null;return;}if(now%10==0)privateCue(owner,state.trap.method_1031(0,.05,0));if(now%5!=0||now<state.trapArmed)return;for(class_1309 target:JobCombatSupport.targets(owner,state.trap,1.25,4))if(PursuitPolicy.trapReady(now,state.trapArmed,state.trapUntil,true,JobCombatSupport.validHostile(owner,target),target.method_5707(state.trap))&&!target.method_5679(owner.method_48923().method_48802(owner))){int duration=(int)(value(owner,"piege-de-capture","slowTicks",30)+value(owner,"corde-ajustee","durationBonus",0));boolean heavy=target.method_6063()>=100||target.method_17681()>1.5;target.method_37222(new class_1293(class_1294.field_5909,heavy?Math.min(20,duration):Math.min(80,duration),heavy?0:1,false,false,true),owner);if(!heavy&&target instanceof class_1308 mob)mob.method_5942().method_6340();cue(owner,target.method_19538().method_1031(0,.4,0),false);state.trap=null;message(owner,"Collet déclenché : "+target.method_5477().getString());return;}}
    /**
     * Resolves the target UUID in the owner's world. It returns null when the window has ended,
     * the entity is not a valid hostile, or it is more than 48 blocks away (2304 squared).
     */
    private static class_1309 marked(State state){if(state.target==null||state.until<=clock(state.owner))return null;class_1297 entity=state.owner.method_51469().method_14190(state.target);return entity instanceof class_1309 living&&JobCombatSupport.validHostile(state.owner,living)&&living.method_5858(state.owner)<=2304?living:null;}
    /**
     * Besides the 3.5-block range and sight, the look vector must be within about 25.8 degrees of
     * the eye-to-eye direction (dot > 0.90).
     */
    private static class_1309 markedMelee(class_3222 owner,State state){class_1309 target=marked(state);return target!=null&&melee(owner)&&target.method_5858(owner)<=12.25&&owner.method_6057(target)&&owner.method_5828(1).method_1026(target.method_33571().method_1020(owner.method_33571()).method_1029())>.90?target:null;}
    /**
     * Only the listed weapon classes qualify, and even those fail if the role rules forbid
     * attacking with the stack.
     */
    private static boolean melee(class_3222 owner){class_1799 stack=owner.method_6047();boolean weapon=switch(RoleEquipmentRules.classify(stack)){case DAGGER,SWORD,SPEAR,COMBAT_AXE,HAMMER->true;default->false;};return weapon&&!RoleEquipmentRules.isForbidden(owner,stack,RoleEquipmentRules.UseContext.ATTACK_ENTITY);}
    /**
     * Damage passes through PursuitPolicy.boundedDamage. The swing and cue play only when
     * JobCombatSupport.hit reports success.
     */
    private static boolean hit(class_3222 owner,class_1309 target,double base,double bonus){if(!JobCombatSupport.hit(owner,target,(float)PursuitPolicy.boundedDamage(base,bonus),true))return false;owner.method_23667(class_1268.field_5808,true);cue(owner,target.method_19538().method_1031(0,target.method_17682()*.6,0),true);return true;}
    /**
     * Pressure floors at 0, but doctrine-pression keeps at least 1 when some was held. So 2 minus
     * 3 gives 1 with the doctrine and 0 without; starting from 0 stays at 0.
     */
    private static void spendPressure(State state,int cost){boolean hadPressure=state.pressure>0;state.pressure=Math.max(0,state.pressure-cost);if(hadPressure&&rank(state.owner,"doctrine-pression")>0)state.pressure=Math.max(1,state.pressure);}
    /**
     * The live effect is removed only if it is the stored instance and its remaining duration does
     * not exceed the tracked window by more than 2 ticks. Tracking is cleared either way.
     */
    private static void endConcealment(State state){state.camouflageAt=0;class_1293 current=state.owner.method_6112(class_1294.field_5905);if(state.invisibility!=null&&current==state.invisibility&&current.method_5584()<=Math.max(0,state.invisibleUntil-clock(state.owner))+2)state.owner.method_6016(class_1294.field_5905);state.invisibility=null;state.invisibleUntil=0;}
    /**
     * The bonus is clamped to [0, 0.18]. A modifier with a different value is removed before the
     * new one is added, and a bonus of 0 leaves none.
     */
    private static void speed(class_3222 owner,double bonus){class_1324 attribute=owner.method_5996(class_5134.field_23719);if(attribute==null)return;double bounded=Math.max(0,Math.min(.18,bonus));class_1322 old=attribute.method_6199(SPEED);if(old!=null&&Double.compare(old.method_6186(),bounded)!=0)attribute.method_6200(SPEED);if(bounded>0&&attribute.method_6199(SPEED)==null)attribute.method_26835(new class_1322(SPEED,"renrenix_rp.pursuit_motion",bounded,class_1322.class_1323.field_6331));}
    /**
     * Negative amounts add nothing, and the total is capped at the current job's resource maximum.
     */
    private static void recover(class_3222 owner,int amount){RpProfile.JobSkillProgress progress=JobCombatSupport.progress(owner);progress.setResource(Math.min(JobSkillManager.resourceMaximum(owner,JobSkillManager.currentJob(RpDataManager.get(owner)),progress),progress.getResource()+Math.max(0,amount)));}
    /**
     * Returns fallback when the rank is 0, no tree exists, or the node is missing. Ranks above the
     * node's maximum are clamped to it.
     */
    private static double value(class_3222 owner,String id,String key,double fallback){int rank=rank(owner,id);if(rank<=0)return fallback;return MasteryTrees.forJob(JobSkillManager.currentJob(RpDataManager.get(owner))).flatMap(tree->tree.find(id)).map(node->node.rank(Math.min(rank,node.maximumRank())).value(key,fallback)).orElse(fallback);}
    /**
     * available needs the skill both learned and equipped among the active skills.
     */
    private static int rank(class_3222 owner,String id){return JobSkillManager.skillRank(owner,id);}private static boolean available(class_3222 owner,String id){return rank(owner,id)>0&&JobCombatSupport.progress(owner).getEquippedActiveSkills().contains(id);}
    private static long clock(class_3222 owner){return owner.method_5682().method_3780();}
    /**
     * A mismatched old State is cleared through clear, so its speed modifier and concealment are
     * undone before a fresh State is stored.
     */
    private static State state(class_3222 owner){String job=JobSkillManager.currentJob(RpDataManager.get(owner));State old=STATES.get(owner.method_5667());if(old!=null&&(old.owner!=owner||!old.job.equals(job)||!old.dimension.equals(owner.method_37908().method_27983())))clear(owner.method_5667());return STATES.computeIfAbsent(owner.method_5667(),ignored->new State(owner,job));}
    private static boolean valid(State state){return JobCombatSupport.active(state.owner,state.job)&&!state.owner.method_5765()&&state.dimension.equals(state.owner.method_37908().method_27983());}
    /**
     * Sends two particles at pos through the world's owner-specific call.
     */
    private static void privateCue(class_3222 owner,class_243 pos){owner.method_51469().method_14166(owner,class_2398.field_17741,true,pos.field_1352,pos.field_1351,pos.field_1350,2,.08,.08,.08,0);}
    /**
     * Hit cues use stronger particles (5 against 3) and a higher-pitched sound.
     */
    private static void cue(class_3222 owner,class_243 pos,boolean hit){JobCombatSupport.particles(owner.method_51469(),hit?class_2398.field_11205:class_2398.field_11204,pos,hit?5:3,.13);JobCombatSupport.sound(owner.method_51469(),pos,hit?class_3417.field_14840:class_3417.field_14573,.55f,hit?1.1f:.8f);}
    /**
     * Picks the dominant horizontal axis, with positive x as east and positive z as south. A delta
     * of (3, 0, -5) gives nord.
     */
    private static String direction(class_243 delta){return Math.abs(delta.field_1352)>Math.abs(delta.field_1350)?(delta.field_1352>0?"est":"ouest"):(delta.field_1350>0?"sud":"nord");}
    /**
     * Messages go to the action bar. refuse always returns false, so cases can yield it directly.
     */
    private static void message(class_3222 owner,String message){owner.method_7353(class_2561.method_43470(message),true);}private static boolean refuse(class_3222 owner,String message){message(owner,message);return false;}
    /**
     * clearAll iterates over a copy of the keys because clear removes entries from STATES.
     */
    public static void clear(UUID id){State state=STATES.remove(id);if(state!=null){endConcealment(state);speed(state.owner,0);}}public static void clearAll(){for(UUID id:Set.copyOf(STATES.keySet()))clear(id);}public static String debug(class_3222 owner){State state=STATES.get(owner.method_5667());return state==null?"Poursuite : aucun état.":state.job+" | cible="+state.target+" | pression="+state.pressure+" | fenêtre="+Math.max(0,state.until-clock(owner))+"t | collet="+(state.trap!=null);}
}
