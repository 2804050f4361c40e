/*
 * Tracks accepted physical (non-elemental) arrow impacts as short timed sequences and plays out
 * their follow-up effects on later server ticks. acceptedImpact filters each impact, marks the
 * arrow in USED, applies a per-owner recovery window kept in RECOVERY and queues a Sequence. tick
 * must run every server tick: it prunes both maps, drops sequences whose owner or position no
 * longer qualifies, pulses SNARE tethers on a schedule and resolves every other type once. All
 * state is static and shared by every player, so clear() resets everything and clear(owner) drops
 * only that owner's sequences.
 */
package fr.renrenix.rp.jobs.archer;

import fr.renrenix.rp.entity.TrainingDummyManager;
import fr.renrenix.rp.jobs.JobSkillPhysicalDamageContext;
import fr.renrenix.rp.jobs.combat.JobCombatSupport;
import fr.renrenix.rp.network.ArcherArrowVisualPackets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1665;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

/** Server-owned follow-through for non-elemental physical arrows. */
public final class ArcherTacticalAmmunition {
    /**
     * Caps on queued sequences and remembered projectiles; when either is full, new impacts are
     * ignored rather than evicting older entries.
     */
    private static final int MAX_SEQUENCES = 256, MAX_USED_PROJECTILES = 4096;
    private static final List<Sequence> SEQUENCES = new ArrayList<>();
    private static final Map<UUID, LastImpact> RECOVERY = new HashMap<>();
    /**
     * Keyed by projectile UUID so one arrow can start at most one sequence; each entry expires 200
     * ticks after acceptance.
     */
    private static final Map<UUID, UsedProjectile> USED = new HashMap<>();

    private record LastImpact(long tick, ArcherArrowType type) {}
    private record UsedProjectile(UUID owner, long expires) {}

    private static final class Sequence {
        final UUID owner, primary, projectile; final int projectileId; final class_3218 world; final ArcherArrowType type;
        /**
         * phase is only advanced for SNARE, where it counts the tether pulses already done.
         */
        final class_243 origin, direction; final long started; int phase;
        Sequence(class_3222 owner, class_1309 target, class_1665 arrow, ArcherArrowType type) {
            this.owner = owner.method_5667(); this.primary = target.method_5667(); projectile = arrow.method_5667(); projectileId = arrow.method_5628();
            world = owner.method_51469(); this.type = type; origin = center(target);
            // When the arrow's velocity has a squared length of .001 or less, the owner's
            // method_5828(1.0F) vector is normalised and used as the fallback direction.
            direction = arrow.method_18798().method_1027() > .001 ? arrow.method_18798().method_1029() : owner.method_5828(1.0F).method_1029();
            // The server tick counter is widened as unsigned so that every tick stamp in this
            // class is compared on the same scale.
            started = Integer.toUnsignedLong(world.method_8503().method_3780());
        }
    }

    private ArcherTacticalAmmunition() {}

    /** Records only an already accepted physical impact and its server-owned projectile. */
    public static void acceptedImpact(class_3222 owner, class_1309 target, class_1665 arrow, ArcherArrowType type) {
        // The USED check happens before marking, so a repeated report for the same arrow returns
        // here.
        if (type == null || type.elemental() || !ArcherAmmunition.allowed(owner, type) || target.method_37908() != owner.method_37908() || owner.method_5858(target) > 4096.0 || USED.containsKey(arrow.method_5667())) return;
        long now = Integer.toUnsignedLong(owner.method_5682().method_3780());
        if (USED.size() >= MAX_USED_PROJECTILES) return;
        // The arrow is marked used before the recovery check, so an arrow rejected by recovery
        // cannot be retried for 200 ticks.
        USED.put(arrow.method_5667(), new UsedProjectile(owner.method_5667(), now + 200));
        LastImpact last = RECOVERY.get(owner.method_5667());
        // The recovery length comes from policy and depends on whether the arrow type differs from
        // the owner's last accepted type.
        int recovery = ArcherMasteryPolicy.tacticalRecoveryTicks(last != null && last.type() != type, ArcherMasteryCombat.elementalCadenceRank(owner, arrow));
        // Example: with the last sequence at tick 1000 and a recovery of 20, an impact at tick
        // 1015 gives 15 < 20 and is dropped. RECOVERY is left unchanged, so the window still
        // counts from tick 1000.
        if (last != null && now - last.tick() < recovery) return;
        if (SEQUENCES.size() >= MAX_SEQUENCES) return;
        RECOVERY.put(owner.method_5667(), new LastImpact(now, type));
        SEQUENCES.add(new Sequence(owner, target, arrow, type));
    }

    public static void tick(MinecraftServer server) {
        long now = Integer.toUnsignedLong(server.method_3780()); USED.values().removeIf(v->v.expires()<now); RECOVERY.values().removeIf(v->now-v.tick()>200L);
        Iterator<Sequence> iterator = SEQUENCES.iterator();
        while (iterator.hasNext()) {
            Sequence s = iterator.next(); class_3222 owner = server.method_3760().method_14602(s.owner);
            // A sequence is discarded once its owner is gone, changed world, lost permission for
            // the type, moved out of range, left the origin's chunk unloaded, or once 44 ticks
            // have passed.
            if (owner == null || owner.method_37908() != s.world || !ArcherAmmunition.allowed(owner, s.type) || owner.method_5707(s.origin) > 4096.0 || !s.world.method_22340(class_2338.method_49638(s.origin)) || now - s.started > 44L) { iterator.remove(); continue; }
            long age = now - s.started;
            // SNARE pulses at ages 4, 12, 20, 28 and 36 (4 + phase*8). It stops after the fifth
            // successful pulse (phase reaches 5) or at the first failed tether. Every pulse falls
            // inside the 44-tick lifetime.
            if (s.type == ArcherArrowType.SNARE) { if (age >= 4+s.phase*8 && (!tether(owner,s) || ++s.phase >= 5)) iterator.remove(); continue; }
            // Every other type waits 12 ticks, then resolves exactly once.
            if (age < 12L) continue; resolve(owner,s); iterator.remove();
        }
    }

    private static boolean tether(class_3222 owner, Sequence s) {
        // The tether fails, which ends the sequence, when the primary target cannot be found as a
        // living entity, fails the method_5655 or eligibility check, is more than 4 blocks from
        // the origin (16 squared), or is not visible.
        if (!(s.world.method_14190(s.primary) instanceof class_1309 target) || target.method_5655() || !ArcherAmmunition.eligible(owner,target,s.type) || target.method_5707(s.origin)>16 || !JobCombatSupport.visible(owner,s.origin,target)) return false;
        // Only the first pulse adds the impact cue. Every pulse sends a beam from the origin
        // toward the target's centre, because toward is negated.
        class_243 point=center(target), toward=s.origin.method_1020(point); if(s.phase==0) cue(owner,s,s.origin,s.direction,false); cue(owner,s,s.origin,toward.method_1021(-1),true);
        // The pull is skipped for targets whose method_6063 value is 100 or more and for entities
        // tagged as dungeon bosses.
        if(target.method_6063()<100F && !target.method_5752().contains("renrenix_dungeon_boss")) { double resistance=target.method_26825(class_5134.field_23718); double force=ArcherArrowEffectPolicy.tetherStrength(toward.method_37267(),target instanceof class_1657,resistance); if(force>0.0) impulse(target,toward,force,false); }
        // Damage is applied only on the second pulse, at age 12.
        if(s.phase==1) damage(owner,s,target,ArcherArrowEffectPolicy.tacticalDamage(s.type,target instanceof class_1657)); return true;
    }

    private static void resolve(class_3222 owner, Sequence s) {
        cue(owner,s,s.origin,s.direction,false); class_1309 primary=s.world.method_14190(s.primary) instanceof class_1309 t?t:null;
        // BARBED and MARK only show the impact cue and never deal follow-up damage.
        if(s.type==ArcherArrowType.BARBED || s.type==ArcherArrowType.MARK) return;
        // RUPTURE and HOOK hit only the primary target, within 6 blocks. The other types allow the
        // primary within 3 blocks plus nearby entities.
        List<class_1309> targets=new ArrayList<>(); double primaryRange=s.type==ArcherArrowType.RUPTURE||s.type==ArcherArrowType.HOOK?6:3;
        if(primary!=null && ArcherAmmunition.eligible(owner,primary,s.type) && primary.method_5707(s.origin)<=primaryRange*primaryRange) targets.add(primary);
        // Secondary targets lie within 3 blocks (9 squared) of the origin, in loaded chunks. They
        // are ordered by distance, with ties broken by UUID string so the order is deterministic,
        // and at most 12 are taken.
        if(s.type!=ArcherArrowType.RUPTURE&&s.type!=ArcherArrowType.HOOK) targets.addAll(s.world.method_8390(class_1309.class,class_238.method_30048(s.origin,7,5,7),t->t!=primary&&ArcherAmmunition.eligible(owner,t,s.type)&&t.method_5707(s.origin)<=9&&s.world.method_22340(t.method_24515())).stream().sorted(Comparator.<class_1309>comparingDouble(t->t.method_5707(s.origin)).thenComparing(t->t.method_5667().toString())).limit(12).toList());
        int accepted=0; int duelHits=0;
        // Accepted hits stop at the policy's per-type limit, and at most one player target can be
        // hit per resolve.
        for(class_1309 target:targets){boolean duel=target instanceof class_1657; if(accepted>=ArcherArrowEffectPolicy.tacticalTargetLimit(s.type))break;
            // For FIRE, SHOCK and DISRUPT, targets other than the primary must lie in a lane that
            // starts 0.3 behind the origin along the arrow direction. SILVER requires method_5999
            // to be true. If damage does not land, the target is skipped and gets no effects.
            if(duel&&duelHits>=1||!JobCombatSupport.visible(owner,s.origin,target)||s.type==ArcherArrowType.SILVER&&!target.method_5999()||((s.type==ArcherArrowType.FIRE||s.type==ArcherArrowType.SHOCK||s.type==ArcherArrowType.DISRUPT)&&target!=primary&&!ArcherElementalPolicy.insideLane(s.origin.method_1020(s.direction.method_1021(.3)),s.direction,center(target),3.5,1.15))||!damage(owner,s,target,ArcherArrowEffectPolicy.tacticalDamage(s.type,duel)))continue;
            accepted++;if(duel)duelHits++;
            // Type-specific effects apply only to targets that were actually damaged. HEAVY lifts
            // a target only when the raised bounding box is free and the target's method_6063
            // value is below 100.
            switch(s.type){case SHOCK->impulse(target,s.direction,.72,true);case HEAVY->{double lift=ArcherElementalPolicy.force(.32,duel,target.method_26825(class_5134.field_23718));if(lift>0&&target.method_6063()<100F&&s.world.method_8587(target,target.method_5829().method_989(0,lift,0))){class_243 v=target.method_18798();target.method_18800(v.field_1352,Math.max(v.field_1351,lift),v.field_1350);target.field_6037=true;}}case QUENCH->{target.method_5646();impulse(target,center(target).method_1020(s.origin),.35,true);}case DISRUPT->{if(target.method_6115())target.method_6021();}case HOOK->impulse(target,owner.method_19538().method_1020(target.method_19538()),.28,true);default->{}}
            // A beam cue is sent only when the segment's squared length is above .01 and at most
            // 256.
            class_243 segment=center(target).method_1020(s.origin); if(segment.method_1027()>.01&&segment.method_1027()<=256)cue(owner,s,s.origin,segment,true);
        }
    }
    /**
     * Everything is rechecked here because ticks have passed since the impact. The result is true
     * only when the hurt call succeeds and health plus absorption dropped, or when the target is a
     * training dummy.
     */
    private static boolean damage(class_3222 owner, Sequence s, class_1309 target, float amount) {
        if(amount<=0||target.method_37908()!=s.world||owner.method_37908()!=s.world||owner.method_5858(target)>4096||!s.world.method_22340(target.method_24515())||!ArcherAmmunition.eligible(owner,target,s.type)||!JobCombatSupport.visible(owner,s.origin,target))return false;
        class_1282 source=owner.method_48923().method_48802(owner);float before=target.method_6032()+target.method_6067();try(var ignored=JobSkillPhysicalDamageContext.open(source)){return target.method_5643(source,amount)&&(TrainingDummyManager.isDummy(target)||target.method_6032()+target.method_6067()<before);}
    }
    /**
     * Replaces the horizontal velocity with the normalised direction times the speed, keeping the
     * vertical part. Directions shorter than .001, and speeds that come out zero or negative,
     * leave the target untouched.
     */
    private static void impulse(class_1309 target, class_243 direction, double force, boolean scaleResistance){double distance=direction.method_37267();if(distance<.001)return;double speed=scaleResistance?ArcherElementalPolicy.force(force,target instanceof class_1657,target.method_26825(class_5134.field_23718)):force;if(speed<=0)return;class_243 v=target.method_18798();target.method_18800(direction.field_1352/distance*speed,v.field_1351,direction.field_1350/distance*speed);target.field_6037=true;}
    private static class_243 center(class_1309 e){return e.method_19538().method_1031(0,e.method_17682()*.5,0);}
    /**
     * Beam cues only send the visual packet. Impact cues also play a type-chosen sound when the
     * packet helper allows it.
     */
    private static void cue(class_3222 owner,Sequence s,class_243 point,class_243 vector,boolean beam){ArcherArrowVisualPackets.elemental(owner,s.projectileId,s.projectile,s.type,point,vector,beam);if(!beam&&ArcherArrowVisualPackets.allowImpactSound(owner))JobCombatSupport.sound(s.world,point,switch(s.type){case HEAVY,RUPTURE->class_3417.field_14833;case QUENCH->class_3417.field_14876;case HOOK,SNARE->class_3417.field_24063;case FIRE->class_3417.field_15013;case SILVER,ABSORB->class_3417.field_26979;default->class_3417.field_14706;},.36f,1.15f);}
    /**
     * clear(owner) removes only queued sequences; that owner's RECOVERY and USED entries stay
     * until they expire.
     */
    public static int pendingSequences(){return SEQUENCES.size();} public static void clear(UUID owner){SEQUENCES.removeIf(s->s.owner.equals(owner));} public static void clear(){SEQUENCES.clear();RECOVERY.clear();USED.clear();}
}
