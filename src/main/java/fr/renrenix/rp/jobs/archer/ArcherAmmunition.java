/*
 * Enforces mastery requirements for special archer arrows and applies their on-hit effects on the
 * server. register hooks bow and crossbow use into validateUse, runs tick at the end of each
 * server tick, and clears state on disconnect and server stop. successfulHit handles a landed
 * arrow: it applies an immediate effect or records a timed bleed or rupture in maps keyed by
 * target UUID. tick pulses bleeds and drops expired or invalid entries, and each removal of a
 * rupture entry also removes its armor modifier.
 */
package fr.renrenix.rp.jobs.archer;

import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.items.ArcherArrowItem;
import fr.renrenix.rp.jobs.JobSkillPhysicalDamageContext;
import fr.renrenix.rp.jobs.combat.JobCombatSupport;
import fr.renrenix.rp.network.ArcherArrowVisualPackets;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1271;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1665;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_2390;
import net.minecraft.class_243;
import net.minecraft.class_2499;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_5134;
import net.minecraft.server.MinecraftServer;

import org.joml.Vector3f;

public final class ArcherAmmunition {
    /**
     * A fixed modifier id keeps at most one rupture modifier on a target and lets restore remove
     * it by id.
     */
    private static final UUID RUPTURE_ARMOR = UUID.fromString("1976348c-39db-4f30-8aee-3811aa5c8909");
    /**
     * Keyed by target UUID, so a target holds at most one bleed entry and one rupture entry.
     */
    private static final Map<UUID, Effect> BLEEDS = new HashMap<>(), RUPTURES = new HashMap<>();
    /**
     * MAX_EFFECTS caps the size of each map, and registered makes register set up its hooks only
     * once.
     */
    private static final int MAX_EFFECTS = 2048; private static boolean registered;
    private ArcherAmmunition() {}
    /**
     * One timed effect from a shooter on a target: next is the world time of the next bleed pulse,
     * and pulses counts the pulses that have landed.
     */
    private static final class Effect {
        final UUID owner; final class_1309 target; final class_3218 world; final ArcherArrowType type; final long expires; long next; int pulses;
        Effect(class_3222 shooter, class_1309 target, ArcherArrowType type) {
            owner = shooter.method_5667(); this.target = target; world = shooter.method_51469(); this.type = type;
            // The first pulse comes 40 ticks after the hit, and the duration depends on whether
            // the target is a player.
            next = world.method_8510() + 40L; expires = world.method_8510() + type.durationTicks(target instanceof class_3222);
        }
    }
    public static void register() {
        if (registered) return; registered = true; ArcherArrowVisualPackets.register();
        // Only server-side bow or crossbow use by a server player is checked. A failed check
        // returns fail, which refuses the use; everything else passes.
        UseItemCallback.EVENT.register((player, world, hand) -> { class_1799 stack=player.method_5998(hand);
            if (!world.field_9236 && player instanceof class_3222 shooter && (stack.method_7909() instanceof class_1753 || stack.method_7909() instanceof class_1764)) return validateUse(shooter, stack) ? class_1271.method_22430(stack) : class_1271.method_22431(stack); return class_1271.method_22430(stack); });
        ServerTickEvents.END_SERVER_TICK.register(ArcherAmmunition::tick);
        // A disconnect clears what the leaving player owns and what targets them, while server
        // stop restores armor before wiping every map.
        ServerPlayConnectionEvents.DISCONNECT.register((h,s)->clear(h.field_14140.method_5667())); ServerLifecycleEvents.SERVER_STOPPED.register(s->clearRuntime());
    }
    public static boolean validateUse(class_1309 user, class_1799 bow) {
        // Non-player users are never checked.
        if (!(user instanceof class_3222 player)) return true; List<class_1799> arrows=new ArrayList<>();
        // A loaded crossbow is checked against up to three of its stored charged projectiles
        // rather than the player's inventory.
        if (bow.method_7909() instanceof class_1764 && class_1764.method_7781(bow)) { class_2499 list=bow.method_7948().method_10554("ChargedProjectiles",10); for(int i=0;i<Math.min(3,list.size());i++) arrows.add(class_1799.method_7915(list.method_10602(i)));}
        else { if (ArcherQuiverManager.usesSelection(player,bow)&&ArcherQuiverManager.resolve(player,bow).method_7960()){player.method_7353(RpText.info("La munition choisie dans le carquois est vide ou indisponible."),true);return false;} arrows.add(player.method_18808(bow)); }
        // Any special arrow above the player's unlocked level refuses the whole use before
        // ammunition is consumed.
        for(class_1799 arrow:arrows) if(arrow.method_7909() instanceof ArcherArrowItem item&&!allowed(player,item.type())){player.method_7353(RpText.error(item.type().displayName()+" : Archer maîtrise "+item.type().mastery()+" requise. Aucune munition consommée."),true);return false;} return true;
    }
    /**
     * Reads archer mastery from the player's saved progress and passes type.unlocked whether
     * archer is active for the player.
     */
    public static boolean allowed(class_3222 player, ArcherArrowType type) { if(player==null||type==null)return false; RpProfile.JobSkillProgress progress=RpDataManager.get(player).getJobSkillProgress("archer"); return type.unlocked(JobCombatSupport.active(player,"archer"),progress.getMasteryLevel()); }
    /**
     * Null for arrows without ArcherProjectileData or whose stored ammunition is not an
     * ArcherArrowItem.
     */
    public static ArcherArrowType type(class_1665 arrow){ return arrow instanceof ArcherProjectileData data && data.renrenixRp$getAmmunition().method_7909() instanceof ArcherArrowItem item?item.type():null; }
    public static boolean eligible(class_3222 player, class_1309 target, ArcherArrowType type){ return allowed(player,type)&&ArcherCombatManager.validMarkTarget(player,target); }
    public static void successfulHit(class_3222 player, class_1309 target, ArcherArrowType type){
        // Hits are ignored unless the type is unlocked and the target is visible, in the shooter's
        // world and within 64 blocks, compared as squared distance.
        if(!allowed(player,type)||target==null||target.method_5767()||target.method_37908()!=player.method_37908()||player.method_5858(target)>64.0*64.0) return;
        // A target already dead gets only the impact sound.
        if(!target.method_5805()){impact(player,target,type);return;}
        if(!eligible(player,target,type)) return; boolean pvp=target instanceof class_3222;
        switch(type){
            // putIfAbsent means a second barbed hit neither restarts nor stacks an active bleed,
            // and no new bleeds start once 2048 are tracked.
            case BARBED->{ if(BLEEDS.size()<MAX_EFFECTS) BLEEDS.putIfAbsent(target.method_5667(), new Effect(player,target,type));}
            case MARK->ArcherCombatManager.markAcceptedImpact(player,target,64.0);
            // An existing target may refresh even at the cap. The old modifier is removed first
            // because the same id cannot be added twice; the -0.25 total multiplier leaves 75%
            // armor, and the new entry restarts the expiry.
            case RUPTURE->{ if(RUPTURES.size()<MAX_EFFECTS||RUPTURES.containsKey(target.method_5667())){class_1324 armor=target.method_5996(class_5134.field_23724); if(armor!=null){armor.method_6200(RUPTURE_ARMOR);armor.method_26835(new class_1322(RUPTURE_ARMOR,"renrenix.arrow.rupture",-.25,class_1322.class_1323.field_6331));RUPTURES.put(target.method_5667(),new Effect(player,target,type));}}}
            // Pushes the target away from the shooter, about half as hard against players (0.42
            // against 0.85).
            case SHOCK->target.method_6005(pvp?.42:.85,player.method_23317()-target.method_23317(),player.method_23321()-target.method_23321());
            case QUENCH->target.method_5646(); case DISRUPT->{if(target.method_6115())target.method_6021();}
            // Hook pulls horizontally toward the shooter while keeping vertical velocity, and
            // field_6037 flags the changed velocity. For example, an offset of (6, 8) has length
            // 10, so speed 0.5 gives x 0.3 and z 0.4; within 1 block or at zero speed nothing
            // moves.
            case ABSORB->target.method_6073(ArcherArrowEffectPolicy.absorptionAfter(target.method_6067(),pvp)); case HOOK->{class_243 direction=player.method_19538().method_1020(target.method_19538());double len=Math.hypot(direction.field_1352,direction.field_1350);if(len>1.0){double speed=ArcherArrowEffectPolicy.hookSpeed(pvp,target.method_26825(class_5134.field_23718));if(speed>0){class_243 velocity=target.method_18798();target.method_18800(direction.field_1352/len*speed,velocity.field_1351,direction.field_1350/len*speed);target.field_6037=true;}}}
            default->{}
        }
        // Types with no case above still get their impact sound.
        impact(player,target,type);
    }
    /**
     * Entry sets are copied so entries can be removed during iteration. A bleed is dropped when
     * its owner is offline or no longer eligible, the target's chunk is unloaded, or the time
     * passes expires. Otherwise it pulses every 40 ticks with owner-attributed damage inside a
     * physical skill-damage scope, shows particles only when health plus absorption actually fell,
     * and ends after maximumBleedPulses pulses.
     */
    public static void tick(MinecraftServer server){ ArcherElementalAmmunition.tick(server); ArcherTacticalAmmunition.tick(server); for(var entry:new ArrayList<>(BLEEDS.entrySet())){Effect effect=entry.getValue();long now=effect.world.method_8510();class_3222 owner=server.method_3760().method_14602(effect.owner);if(!valid(owner,effect)||now>effect.expires){BLEEDS.remove(entry.getKey());continue;}if(now<effect.next)continue;effect.next=now+40L;effect.pulses++;class_1282 source=owner.method_48923().method_48802(owner);float before=effect.target.method_6032()+effect.target.method_6067();try(JobSkillPhysicalDamageContext.Scope ignored=JobSkillPhysicalDamageContext.open(source)){boolean accepted=effect.target.method_5643(source,effect.type.bleedDamage(effect.target instanceof class_3222));if(accepted&&effect.target.method_6032()+effect.target.method_6067()<before){JobCombatSupport.particles(effect.world,dust(effect.type),effect.target.method_19538().method_1031(0,.9,0),effect.type.bleedParticleCount(),.08);}}if(effect.pulses>=effect.type.maximumBleedPulses())BLEEDS.remove(entry.getKey());}
        // Ruptures end at expiry or on the same loss of validity, and their armor modifier is
        // removed first.
        for(var entry:new ArrayList<>(RUPTURES.entrySet())){Effect effect=entry.getValue();if(!valid(server.method_3760().method_14602(effect.owner),effect)||effect.world.method_8510()>=effect.expires){restore(effect);RUPTURES.remove(entry.getKey());}}
    }
    /**
     * The owner must be online in the effect's world and still eligible for the target, and the
     * target's chunk must be loaded.
     */
    private static boolean valid(class_3222 owner,Effect effect){return owner!=null&&owner.method_37908()==effect.world&&eligible(owner,effect.target,effect.type)&&effect.world.method_22340(effect.target.method_24515());}
    private static void restore(Effect effect){class_1324 armor=effect.target.method_5996(class_5134.field_23724);if(armor!=null)armor.method_6200(RUPTURE_ARMOR);}
    /**
     * Keys are target UUIDs, so this drops both effects the player cast and effects placed on the
     * player, restoring armor for ruptures.
     */
    public static void clear(UUID owner){ArcherElementalAmmunition.clear(owner);ArcherTacticalAmmunition.clear(owner);BLEEDS.entrySet().removeIf(e->e.getValue().owner.equals(owner)||e.getKey().equals(owner));RUPTURES.entrySet().removeIf(e->{boolean remove=e.getValue().owner.equals(owner)||e.getKey().equals(owner);if(remove)restore(e.getValue());return remove;});}
    public static void clearRuntime(){RUPTURES.values().forEach(ArcherAmmunition::restore);RUPTURES.clear();BLEEDS.clear();ArcherElementalAmmunition.clear();ArcherTacticalAmmunition.clear();}
    public static void projectileTick(class_1665 arrow){ ArcherArrowType type=type(arrow); if(type!=null) ArcherArrowVisualPackets.flight(arrow,type); }
    /**
     * Unpacks a 0xRRGGBB color into channels from 0 to 1, so 0xFF8000 gives 1.0, about 0.50 and
     * 0.0, at particle scale 0.65.
     */
    private static class_2390 dust(ArcherArrowType type){int c=type.color();return new class_2390(new Vector3f(((c>>16)&0xFF)/255F,((c>>8)&0xFF)/255F,(c&0xFF)/255F),0.65F);}
    /**
     * Skipped when ArcherArrowVisualPackets disallows the sound; it plays at 55% of the target's
     * height.
     */
    private static void impact(class_3222 player,class_1309 target,ArcherArrowType type){ if(!ArcherArrowVisualPackets.allowImpactSound(player)) return; class_3218 world=player.method_51469(); class_243 origin=target.method_19538().method_1031(0,target.method_17682()*.55,0);
        // The switch expression has no default, so a new ArcherArrowType needs a sound here before
        // it compiles. HEAVY plays louder and lower, and SNARE plays at a lower pitch.
        class_3414 sound=switch(type){case BARBED->class_3417.field_15151;case SHOCK->class_3417.field_14999;case HEAVY->class_3417.field_14927;case EARTH->class_3417.field_28975;case WATER->class_3417.field_14810;case LIGHTNING->class_3417.field_14896;case FIRE,INFERNO->class_3417.field_15013;case SILVER->class_3417.field_26982;case QUENCH->class_3417.field_15222;case RUPTURE->class_3417.field_15239;case SNARE->class_3417.field_28601;case DISRUPT->class_3417.field_14625;case ABSORB,LIGHT->class_3417.field_26980;case HOOK->class_3417.field_14636;case DARKNESS->class_3417.field_23116;case MARK->class_3417.field_15224;}; JobCombatSupport.sound(world,origin,sound,type==ArcherArrowType.HEAVY?.38F:.30F,type==ArcherArrowType.SNARE?.8F:type==ArcherArrowType.HEAVY?.65F:1.1F);
    }
}
