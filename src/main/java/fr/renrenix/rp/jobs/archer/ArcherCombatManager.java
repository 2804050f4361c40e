/*
 * Runs the Archer job's skills on top of vanilla ranged shots. A skill is first armed by execute
 * into PENDING, then consumed by captureNativeShot when the player fires, which returns an
 * ArcherShotState that projectileTick applies to the arrow. Hits then go through shotMultiplier
 * and successfulHit. Marks and arrow rains live in MARKS and RAINS keyed by player UUID and are
 * advanced by the per-player tick. clear and clearRuntime empty this shared static state and
 * remove the aim speed modifier.
 */
package fr.renrenix.rp.jobs.archer;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.combat.JobCombatSupport;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritCombat;
import fr.renrenix.rp.utils.RpText;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1665;
import net.minecraft.class_1667;
import net.minecraft.class_1676;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_5134;

/** Runtime RP Archer. */
public final class ArcherCombatManager {
    /**
     * One armed skill per player, waiting for the next shot; it is removed when consumed, expired
     * or invalidated in tick.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * At most one marked target per shooter; a newer mark replaces the older one.
     */
    private static final Map<UUID, Mark> MARKS = new HashMap<>();
    /**
     * At most one running arrow rain per player; execute refuses a new concentration while one is
     * present and caps the total at 32.
     */
    private static final Map<UUID, Rain> RAINS = new HashMap<>();
    /**
     * Players currently carrying the aim modifier, so clearRuntime can strip it from each of them
     * without scanning every player.
     */
    private static final Map<UUID, class_3222> AIM_PLAYERS = new HashMap<>();
    /**
     * Fixed modifier id, so applyAim and removeAim always find and replace the same single
     * modifier.
     */
    private static final UUID AIM_SPEED = UUID.fromString("82759033-4fab-4f48-934e-3895d7a2b0aa");
    /**
     * Caps the PENDING, MARKS and AIM_PLAYERS maps. The thread-local flag is true only while
     * tickRain constructs a rain arrow.
     */
    private static final int MAX_PLAYERS = 2_048; private static final ThreadLocal<Boolean> GENERATED_RAIN = ThreadLocal.withInitial(() -> false);
    /**
     * Lets code reacting to arrow construction tell rain arrows from shots the player fires.
     */
    public static boolean isCreatingRainArrow(){return GENERATED_RAIN.get();} private ArcherCombatManager(){}

    /**
     * The stack in the first slot checked (method_6030), or method_6047's stack when that slot is
     * empty.
     */
    private static class_1799 currentStack(class_3222 player) { return player.method_6030().method_7960() ? player.method_6047() : player.method_6030(); }
    /**
     * The active hand while the item-use check passes, otherwise a fixed default hand.
     */
    private static class_1268 currentHand(class_3222 player) { return player.method_6115() ? player.method_6058() : class_1268.field_5808; }
    /**
     * Identity comparison (==), so an equal but different stack in the same hand still fails the
     * check.
     */
    private static boolean sameWeapon(class_3222 player, Pending pending) { return currentStack(player) == pending.source && currentHand(player) == pending.hand; }

    /**
     * expires and armed are tick counts taken from field_6012; center is the rain target aimed at
     * when the skill was armed.
     */
    private record Pending(String skill, String weapon, class_1799 source, class_1268 hand, int expires, int armed, class_243 center) {}
    private record Mark(UUID target, int expires) {}
    private static final class Rain {
        final class_3218 world; final class_243 center; final int count; final double radius, damage; int age, spawned;
        final class_1799 ammunition;
        /**
         * Prepares once the ammunition stack given to every arrow this rain spawns, limiting it to
         * one item unless it is empty.
         */
        Rain(class_3218 w, class_243 c, int count, double radius, double damage, class_1799 ammo){world=w;center=c;this.count=count;this.radius=radius;this.damage=damage;ammunition=ammo.method_7972();if(!ammunition.method_7960())ammunition.method_7939(1);}
        }

    /**
     * True for mastery skills or for ids listed in ArcherWeaponSettings.SKILLS.
     */
    public static boolean handles(String id) { return ArcherMasteryCombat.handles(id) || ArcherWeaponSettings.SKILLS.contains(id); }

    /**
     * Each check below refuses with a player message and returns false, so the skill is not armed;
     * the order matters because later checks assume an allowed, recognised weapon.
     */
    public static boolean execute(class_3222 player, JobSkillManager.SkillDefinition definition) {
        // Mastery skills are delegated before any weapon check here.
        ArcherWeaponSettings cfg = settings(player); if(!cfg.enabled)return refuse(player,"Les techniques Archer sont temporairement désactivées."); if(ArcherMasteryCombat.handles(definition.id()))return ArcherMasteryCombat.execute(player,definition);
        String id = definition.id(); Optional<ArcherWeaponResolver.Weapon> found = ArcherWeaponResolver.held(player); if(found.isEmpty())return refuse(player,"Tenez une arme à distance reconnue. Un administrateur peut définir sa catégorie.");
        ArcherWeaponResolver.Weapon weapon = found.get(); if(!ArcherWeaponResolver.allowed(player,weapon))return refuse(player,"Cette arme est interdite par vos règles d’équipement."); if(!weapon.profile().skills.contains(id))return refuse(player,"Cette catégorie d’arme ne permet pas cette technique.");
        // The dodge moves the player backward along their look vector at once and never arms a
        // shot. Distance comes from mastery rank (at least 1) or defaults to 2.2, then is divided
        // by the square root of weapon weight; for example weight 4 turns 2.2 into 1.1.
        if(id.equals("esquive-archer")){double distance=ArcherMasteryCombat.enabled()?ArcherMasteryPolicy.dodgeDistance(Math.max(1,ArcherMasteryCombat.rank(player,id))):2.2;boolean moved=JobCombatSupport.move(player,player.method_5828(1.0F).method_1021(-1.0),distance/Math.sqrt(weapon.profile().weight),id); if(moved)ArcherMasteryCombat.dodged(player); return moved;}
        // Ammunition is checked only after the dodge, which needs none.
        if(!ArcherWeaponResolver.ammunition(player,weapon)) return refuse(player,"Aucune munition compatible. Chargez l’arbalète ou prenez les munitions de cette arme.");
        // A crossbow for which method_7772 finds the firework item is refused, leaving that shot
        // to vanilla.
        if(weapon.crossbow()&&class_1764.method_7772(weapon.stack(),class_1802.field_8639))return refuse(player,"Ces techniques demandent des flèches ou des carreaux compatibles ; les fusées gardent leur tir natif.");
        // The quick retreat needs a target within 8 blocks, matching the 8-block range its shot is
        // given later.
        if(id.equals("repli-rapide")&&JobCombatSupport.target(player,8.0)==null)return refuse(player,"Tir réflexe : une cible hostile doit être visible à moins de 8 blocs.");
        // Only one armed skill per player; once the global cap is reached the request fails
        // without a message.
        if(PENDING.containsKey(player.method_5667()))return refuse(player,"Une technique attend déjà votre prochain tir."); if(PENDING.size()>=MAX_PLAYERS)return false;
        // The rain center is fixed now, at arming time, not when the arrow lands.
        class_243 center = aimedCenter(player,weapon.profile().range);
        if(id.equals("concentration")&&RAINS.containsKey(player.method_5667()))return refuse(player,"Une pluie de flèches est déjà en cours.");
        if(id.equals("concentration")&&RAINS.size()>=32)return refuse(player,"Trop de pluies sont déjà en cours. Réessayez dans quelques secondes.");
        // expires is the current tick plus armSeconds times 20; with armSeconds 5 at tick 1000 the
        // skill lapses after tick 1100. armed records the start for crossbow charge timing.
        PENDING.put(player.method_5667(),new Pending(id,weapon.itemId(),currentStack(player),currentHand(player),player.field_6012+cfg.armSeconds*20,player.field_6012,center));
        // The pitch is lower for the ultimate, giving it a distinct cue.
        player.method_7353(RpText.info(definition.name()+" : tirez avec cette arme dans les "+cfg.armSeconds+" secondes."),true); sound(player,class_3417.field_14860,.6f,id.equals("volee-celeste")?.65f:1.2f); return true;
    }

    /** Remplace les seules valeurs contrôlées de la flèche native, sans créer un projectile RP. */
    public static ArcherShotState captureNativeShot(class_1676 projectile, class_3222 player) {
        // Mastery capture runs for every arrow from an active archer, even when no skill is armed.
        if(!(projectile instanceof class_1665)||!active(player))return null; ArcherMasteryCombat.capture(projectile,player); Pending pending=PENDING.get(player.method_5667());
        // An expired entry is left here for tick to remove. A listed skill that is no longer
        // equipped is discarded at once.
        if(pending==null||pending.expires<player.field_6012)return null; if(JobSkillManager.skill("archer",pending.skill).isPresent()&&!ArcherMasteryCombat.activeEquipped(player,pending.skill)){PENDING.remove(player.method_5667());return null;}
        Optional<ArcherWeaponResolver.Weapon> found=ArcherWeaponResolver.held(player); if(found.isEmpty())return null; ArcherWeaponResolver.Weapon weapon=found.get();
        // Any mismatch keeps the entry, so changing back to the same stack before expiry can still
        // fire it.
        if(!sameWeapon(player,pending)||!pending.weapon.equals(weapon.itemId())||!weapon.profile().skills.contains(pending.skill)||!ArcherWeaponResolver.allowed(player,weapon))return null;
        // Removed before the shot is built, so one arming yields exactly one modified shot.
        PENDING.remove(player.method_5667());
        // Required charge shrinks with the tension-tuning rank; chargeRatio then turns the draw or
        // crossbow preparation time into a value between 0 and 1.
        double requiredCharge=weapon.profile().chargeTicks*(1.0-ArcherMasteryPolicy.tensionReduction(ArcherMasteryCombat.rank(player,"reglage-de-tension")));double charge=chargeRatio(weapon.crossbow(),player.method_6048(),player.field_6012-pending.armed,requiredCharge);
        // Without mastery, tir-charge at charge 0.5 multiplies damage by 1 + 0.65×0.5 = 1.325,
        // velocity by 1.25, and pierces floor(penetration×0.5). Volee-celeste at full charge gives
        // ×2.40 damage, ×2.20 velocity and min(5, 2+penetration) pierce. Other skills keep the
        // base values.
        double damage=weapon.profile().damageMultiplier;double velocity=1.0;int pierce=0;switch(pending.skill){case"tir-charge"->{double bonus=ArcherMasteryCombat.enabled()?ArcherMasteryPolicy.chargeBonus(Math.max(1,ArcherMasteryCombat.rank(player,"tir-charge"))):.65;damage*=1.0+bonus*charge;velocity=1.0+.5*charge;pierce=(int)Math.floor(weapon.profile().penetration*charge);}case"volee-celeste"->{damage*=1.30+1.10*charge;velocity=1.30+.90*charge;pierce=Math.min(5,2+weapon.profile().penetration);}case"piege-ralentissant"->damage*=.65;case"repli-rapide"->{damage*=weapon.category().equals("light_bow")?1.10:.85;velocity=1.20;}default->{}}
        // A disciplined full-ish charge (≥0.80) adds one pierce, capped at 5, and 10 blocks of
        // range. Range is 8 for the retreat shot, otherwise at most 64.
        boolean disciplined = pending.skill.equals("tir-charge") && charge>=.80 && ArcherMasteryCombat.disciplined(player); if(disciplined)pierce=Math.min(5,pierce+1);ArcherShotState shot=new ArcherShotState(pending.skill,damage,velocity,pending.skill.equals("repli-rapide")?8.0:Math.min(64.0,weapon.profile().range+(disciplined?10:0)),pierce,player.method_33571(),pending.center);shot.recoil=ArcherMasteryCombat.recoil(projectile,weapon.profile().recoil);return shot;
    }

    /**
     * Crossbows use ticks since arming, bows the native use ticks. The divisor is at least 5: 15
     * ticks against required 20 gives 0.75, against required 3 gives 15/5 = 3, capped to 1.0.
     */
    public static double chargeRatio(boolean crossbow, int nativeUseTicks, int preparedTicks, double required) { return Math.min(1.0, Math.max(0, crossbow ? preparedTicks : nativeUseTicks) / Math.max(5.0, required)); }

    /**
     * Runs each arrow tick; the skill effects are applied once, then only lifetime, range and
     * particles are handled.
     */
    public static void projectileTick(class_1665 arrow) {
        // Only server-side arrows with an attached skill shot are handled past this point.
        ArcherMasteryCombat.projectileTick(arrow); if(arrow.method_37908().field_9236||!(arrow instanceof ArcherProjectileData data))return; ArcherShotState shot=data.renrenixRp$getArcherSkillShot();if(shot==null)return;
        // A skill arrow whose owner is no longer an active archer is discarded.
        if(!(arrow.method_24921() instanceof class_3222 player)||!active(player)){arrow.method_31472();return;}
        // For concentration the rain is registered with the arrow's ammunition, and the arrow
        // itself is sent straight up at speed 2.5 with field_7572 set to field_7592, so it only
        // serves as the visible launch.
        if(!shot.applied){shot.applied=true;arrow.method_18799(arrow.method_18798().method_1021(shot.velocity));arrow.method_7451((byte)Math.max(arrow.method_7447(),shot.penetration));if(shot.skill.equals("concentration")){ArcherWeaponSettings cfg=settings(player);RAINS.put(player.method_5667(),new Rain((class_3218)arrow.method_37908(),shot.rainCenter,cfg.rainArrows,cfg.rainRadius,cfg.rainArrowDamage,data.renrenixRp$getAmmunition()));arrow.method_18799(new class_243(0,2.5,0));arrow.field_7572=class_1665.class_1666.field_7592;}
            // Recoil pushes the player horizontally against the arrow's normalized direction;
            // vertical knockback is always zero.
            if(shot.skill.equals("repli-rapide"))JobCombatSupport.move(player,player.method_5828(1.0F).method_1021(-1.0),1.25,shot.skill);if(shot.recoil>0.0){class_243 direction=arrow.method_18798().method_1029();player.method_5762(-direction.field_1352*shot.recoil,0.0,-direction.field_1350*shot.recoil);}sound(player,class_3417.field_14600,.75f,shot.skill.equals("volee-celeste")?.55f:1.25f);}
        // The launch arrow of a rain lives 9 ticks. Other skill arrows end after 160 ticks or
        // beyond range, compared squared: range 40 means 1600.
        if(shot.skill.equals("concentration")&&arrow.field_6012>9){arrow.method_31472();return;}if(arrow.field_6012>160||arrow.method_19538().method_1025(shot.origin)>shot.range*shot.range){arrow.method_31472();return;}
        // Particles every 4 ticks while still moving, for the ultimate or when
        // ArcherAmmunition.type finds no ammunition type.
        boolean ultimate=shot.skill.equals("volee-celeste");if((ultimate||ArcherAmmunition.type(arrow)==null)&&arrow.field_6012%4==0&&arrow.method_18798().method_1027()>.1)((class_3218)arrow.method_37908()).method_14199(ultimate?class_2398.field_11207:class_2398.field_11205,arrow.method_23317(),arrow.method_23318(),arrow.method_23321(),1,.02,.02,.02,0);
    }

    /**
     * Returns the damage factor for a hit, never above 3.0.
     */
    public static double shotMultiplier(class_3222 shooter, class_1309 target, ArcherShotState shot) {
        // The mark bonus needs an unexpired mark on this exact non-player target, a valid mark
        // target and line of sight. For example 2.4 × a 1.5 mark multiplier = 3.6, capped to 3.0.
        double multiplier = shot == null ? 1.0 : shot.damage; Mark mark = MARKS.get(shooter.method_5667());if(!(target instanceof class_3222)&&mark!=null&&mark.expires>=shooter.field_6012&&mark.target.equals(target.method_5667())&&validMarkTarget(shooter,target)&&shooter.method_6057(target))multiplier*=settings(shooter).markMultiplier; return Math.min(3.0, multiplier);
    }
    public static void successfulHit(class_3222 owner, class_1309 target, ArcherShotState shot) { successfulHit(owner,target,shot,false); }
    /**
     * With ammunitionFeedback true, particles and sound are skipped except for the ultimate.
     */
    public static void successfulHit(class_3222 owner, class_1309 target, ArcherShotState shot, boolean ammunitionFeedback) {
        // A marking arrow places a mark only through markAcceptedImpact, which checks sight and
        // range again.
        if(shot==null)return;if(shot.skill.equals("fleche-reperage"))markAcceptedImpact(owner,target,shot.range);
        if(shot.skill.equals("piege-ralentissant"))target.method_6092(new class_1293(class_1294.field_5909,settings(owner).suppressionTicks,1,false,true));
        if(shot.skill.equals("repli-rapide"))target.method_6005(.35,owner.method_23317()-target.method_23317(),owner.method_23321()-target.method_23321());
        boolean ultimate = shot.skill.equals("volee-celeste"); if(!ammunitionFeedback||ultimate){((class_3218)target.method_37908()).method_14199(ultimate?class_2398.field_11207:class_2398.field_11205,target.method_23317(),target.method_23323(.6),target.method_23321(),ultimate?12:5,.18,.2,.18,.03);JobCombatSupport.sound((class_3218)target.method_37908(),target.method_19538(),class_3417.field_15151,.65f,ultimate?.65f:1.2f);}
    }
    /**
     * Mark duration is markSeconds × 20 ticks. The cap blocks only new shooters, so a shooter
     * already present can always replace their mark.
     */
    public static void markAcceptedImpact(class_3222 owner, class_1309 target, double range) { if(!validMarkTarget(owner,target)||!owner.method_6057(target)||owner.method_5858(target)>range*range)return; if(MARKS.size()>=MAX_PLAYERS&&!MARKS.containsKey(owner.method_5667()))return; MARKS.put(owner.method_5667(),new Mark(target.method_5667(),owner.field_6012+settings(owner).markSeconds*20)); sound(owner,class_3417.field_15224,.55f,1.4f); sendMark(owner,target,MARKS.get(owner.method_5667()),false); }
    /**
     * Dummies count only when ShamanSpiritCombat allows harming them; other targets need canMark.
     * Hidden targets (method_5767) and targets in another world never qualify.
     */
    public static boolean validMarkTarget(class_3222 owner,class_1309 target){return owner!=null&&target!=null&&!target.method_5767()&&target.method_37908()==owner.method_37908()&&(TrainingDummyManager.isDummy(target)&&ShamanSpiritCombat.canHarm(owner,target)||ShamanSpiritCombat.canMark(owner,target));}
    /**
     * Marking arrows use the mark rules; all other shots need a valid hostile.
     */
    public static boolean validShotTarget(class_3222 owner,class_1309 target,ArcherShotState shot){return shot!=null&&shot.skill.equals("fleche-reperage")?validMarkTarget(owner,target):JobCombatSupport.validHostile(owner,target);}

    /**
     * Per-player tick: it expires or invalidates the armed skill, updates aim slowdown, refreshes
     * the mark HUD and advances the rain.
     */
    public static void tick(class_3222 player) {
        // Leaving the job or disabling the archer config drops all state and clears the HUD.
        ArcherMasteryCombat.tick(player); if (!active(player)) { clear(player.method_5667()); removeAim(player); ArcherPackets.send(player,"",false); return; }
        // The armed skill is dropped on expiry, an unequipped skill, or any change of stack, hand
        // or weapon item.
        Pending p=PENDING.get(player.method_5667());Optional<ArcherWeaponResolver.Weapon> heldWeapon=ArcherWeaponResolver.held(player);if(p!=null&&(p.expires<player.field_6012||JobSkillManager.skill("archer",p.skill).isPresent()&&!ArcherMasteryCombat.activeEquipped(player,p.skill)||!sameWeapon(player,p)||heldWeapon.isEmpty()||!heldWeapon.get().itemId().equals(p.weapon)))
        {PENDING.remove(player.method_5667());player.method_7353(RpText.info("Préparation Archer terminée : délai dépassé, technique retirée ou arme changée."),true);p=null;}
        // The aim modifier applies only while armed. A mark is displayed only if visible within 64
        // blocks (4096 squared), and the HUD is resent every 5 ticks.
        applyAim(player,p!=null);Mark m=MARKS.get(player.method_5667());class_1309 visibleMark=null;if(m!=null){class_1297 target=player.method_51469().method_14190(m.target);if(m.expires<=player.field_6012||!(target instanceof class_1309 living)||!validMarkTarget(player,living)){MARKS.remove(player.method_5667());m=null;}else if(player.method_6057(target)&&player.method_5858(target)<=4096)visibleMark=living;}if(player.field_6012%5==0)sendMark(player,visibleMark,m,p!=null&&p.skill.equals("volee-celeste")&&player.method_6115());if(p!=null&&player.method_6115()&&player.field_6012%12==0)sound(player,class_3417.field_14860,.25f,p.skill.equals("volee-celeste")?.7f:1.4f);tickRain(player);
    }
    /**
     * Remaining seconds are rounded up: 21 ticks left gives (21+19)/20 = 2 s.
     */
    private static void sendMark(class_3222 player, class_1309 target, Mark mark, boolean ultimate){if(target==null||mark==null)ArcherPackets.send(player,"",ultimate);else ArcherPackets.send(player,"Marque : "+target.method_5477().getString()+" · "+((mark.expires-player.field_6012+19)/20)+" s",ultimate,target.method_5628());}
    /**
     * Arrows begin at age 14 and then fall every other tick, so N arrows finish near age 14+2N.
     * Arrow n is placed at angle n×2.399963 and radius √((n+0.5)/N) × rainRadius, 12 blocks above
     * the center. A slot that fails either world check on its top position is counted but skips
     * its arrow.
     */
    private static void tickRain(class_3222 player){Rain rain=RAINS.get(player.method_5667());if(rain==null)return;if(rain.world!=player.method_37908()||!active(player)){RAINS.remove(player.method_5667());return;}rain.age++;if(rain.age<14||rain.age%2!=0)return;if(rain.spawned>=rain.count){RAINS.remove(player.method_5667());return;}double angle=rain.spawned*2.399963,radius=rain.radius*Math.sqrt((rain.spawned+.5)/rain.count);class_243 top=rain.center.method_1031(Math.cos(angle)*radius,12,Math.sin(angle)*radius);rain.spawned++;if(!rain.world.method_22340(class_2338.method_49638(top))||!rain.world.method_22347(class_2338.method_49638(top)))return;
        // The flag is reset in finally so a failed constructor cannot leave it set. Base damage is
        // divided by 1.8, the downward speed set here; each rain arrow carries its own 24-block
        // shot state.
        class_1667 arrow; GENERATED_RAIN.set(true); try{arrow=new class_1667(rain.world,player);}finally{GENERATED_RAIN.remove();}arrow.method_33574(top);arrow.method_18800(0,-1.8,0);arrow.method_7438(rain.damage/1.8);arrow.field_7572=class_1665.class_1666.field_7592;if(arrow instanceof ArcherProjectileData data){data.renrenixRp$captureArcherShot(true,false);data.renrenixRp$setAmmunition(rain.ammunition);data.renrenixRp$setArcherSkillShot(new ArcherShotState("rain-arrow",1.0,1.0,24.0,0,top,rain.center));}rain.world.method_8649(arrow);}
    /**
     * The slowdown is aimingMobility − 1, for example 0.6 gives −0.4, only while armed and using
     * an item. It is skipped when unchanged within 0.0001, and a modifier is added only for
     * negative values.
     */
    private static void applyAim(class_3222 p,boolean armed){class_1324 attribute=p.method_5996(class_5134.field_23719);if(attribute==null)return;double value=armed&&p.method_6115()?ArcherWeaponResolver.held(p).map(w->w.profile().aimingMobility-1.0).orElse(0.0):0.0;class_1322 old=attribute.method_6199(AIM_SPEED);if(old!=null&&Math.abs(old.method_6186()-value)<0.0001)return;attribute.method_6200(AIM_SPEED);AIM_PLAYERS.remove(p.method_5667());if(value<0&&AIM_PLAYERS.size()<MAX_PLAYERS){attribute.method_26835(new class_1322(AIM_SPEED,"renrenix.archer.aim",value,class_1322.class_1323.field_6331));AIM_PLAYERS.put(p.method_5667(),p);}}
    /**
     * Removes the modifier and its tracking entry.
     */
    private static void removeAim(class_3222 p){class_1324 a=p.method_5996(class_5134.field_23719);if(a!=null)a.method_6200(AIM_SPEED);AIM_PLAYERS.remove(p.method_5667());}

    /**
     * Drops every map entry for that UUID, without touching attributes or the HUD.
     */
    public static void clear(UUID id){PENDING.remove(id);MARKS.remove(id);RAINS.remove(id);ArcherAmmunition.clear(id);ArcherMasteryCombat.clear(id);}
    /**
     * Full per-player reset, also removing the aim modifier and clearing the HUD.
     */
    public static void clear(class_3222 player){clear(player.method_5667());removeAim(player);ArcherPackets.send(player,"",false);}
    /**
     * Iterates over a copy because removeAim removes entries from AIM_PLAYERS.
     */
    public static void clearRuntime(){for(class_3222 p:List.copyOf(AIM_PLAYERS.values()))removeAim(p);PENDING.clear();MARKS.clear();RAINS.clear();ArcherPackets.clear();ArcherAmmunition.clearRuntime();ArcherMasteryCombat.clear();GENERATED_RAIN.remove();}
    /**
     * Multi-line summary of the held weapon profile and current archer state.
     */
    public static String debug(class_3222 p){return ArcherWeaponResolver.held(p).map(w->w.stack().method_7964().getString()+" ["+w.itemId()+"] mod="+w.origin()+"\nCatégorie="+w.category()+" · poids="+w.profile().weight+" · charge="+w.profile().chargeTicks+" ticks · portée="+w.profile().range+"\nPénétration="+w.profile().penetration+" · dégâts×"+w.profile().damageMultiplier+" · mobilité×"+w.profile().aimingMobility+" · recul="+w.profile().recoil+"\nMunitions="+w.profile().ammunition+" · disponibles="+ArcherWeaponResolver.ammunition(p,w)+"\nCompétences="+w.profile().skills+"\nPréparation="+(PENDING.get(p.method_5667())==null?"aucune":PENDING.get(p.method_5667()).skill)+" · marque="+(MARKS.get(p.method_5667())==null?"aucune":MARKS.get(p.method_5667()).target)).orElse("Arme non reconnue.");}
    /**
     * When the ray trace returns field_1333, the point along the look vector is used instead, at
     * most 16 blocks away.
     */
    private static class_243 aimedCenter(class_3222 p,double range){class_239 hit=p.method_5745(range,1.0F,false);return hit.method_17783()==class_239.class_240.field_1333?p.method_19538().method_1019(p.method_5828(1.0F).method_1021(Math.min(16.0,range))):hit.method_17784();}
    /**
     * Archer features require both the job state and the config switch; refuse always returns
     * false so callers can return it directly.
     */
    private static boolean active(class_3222 p){return JobCombatSupport.active(p,"archer")&&settings(p).enabled;} private static ArcherWeaponSettings settings(class_3222 p){return RenrenixConfig.get(p.method_5682()).archerWeapons;} private static boolean refuse(class_3222 p,String m){p.method_7353(RpText.error(m),true);return false;} private static void sound(class_3222 p,class_3414 s,float v,float pitch){JobCombatSupport.sound(p.method_51469(),p.method_19538(),s,v,pitch);}
}
