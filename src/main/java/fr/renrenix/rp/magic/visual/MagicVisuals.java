/*
 * Spawns and removes magic visual entities on the server, and plays or schedules the sounds that
 * go with spell casts. Each spawning entry point first requires the server thread and finite,
 * bounded positions, then calls create to build a MagicProjectileEntity tagged with caster, spell,
 * cast id and a visual profile, and adds it only while a per-area count stays under its cap.
 * Sounds either go into a per-world MagicSoundTimeline held in SOUNDS, which advanceSounds drains
 * at the end of each world tick once register has run, or play at once from a school profile. stop
 * and followEffect find existing visuals by scanning the world's entities for a matching owner and
 * cast id.
 */
package fr.renrenix.rp.magic.visual;

import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.magic.MagicCastContext;
import fr.renrenix.rp.magic.MagicSpells;
import fr.renrenix.rp.magic.SpatialMagicSounds;
import fr.renrenix.rp.magic.SpellDefinition;
import fr.renrenix.rp.network.EtherWorldPulseNetworking;
import fr.renrenix.rp.sound.EtherRumbleSounds;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1311;
import net.minecraft.class_2378;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_7923;

public final class MagicVisuals
{
    /**
     * Starts as a no-op, so observeClient can be called before any client hook is installed.
     * setClientObserver rejects null so that this call can never throw.
     */
    private static Consumer<MagicProjectileEntity> clientObserver = entity -> {};
    /**
     * One sound timeline per world, created lazily by playSound. Weak keys let an unloaded world's
     * timeline be dropped, and the map is also cleared when the server stops.
     */
    private static final Map<class_3218, MagicSoundTimeline> SOUNDS = new WeakHashMap<>();
    private static boolean registered;
    public static final class_1299<MagicProjectileEntity> ENTITY = class_2378.method_10230(
        class_7923.field_41177, new class_2960("renrenix_rp", "magic_effect"),
        class_1299.class_1300.method_5903(MagicProjectileEntity::new, class_1311.field_17715)
            .method_17687(0.25F, 0.25F).method_5904().method_5901().method_27299(8)
            .method_27300(1).method_5905("magic_effect"));

    private MagicVisuals(){}

    public static void register()
    {
        // Guards against registering the tick and lifecycle listeners twice, which would advance
        // every timeline twice per tick.
        if(registered) return;
        registered=true;
        EtherRumbleSounds.register();
        ServerTickEvents.END_WORLD_TICK.register(MagicVisuals::advanceSounds);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> SOUNDS.clear());
    }

    public static void setClientObserver(Consumer<MagicProjectileEntity> observer)
    {
        clientObserver=Objects.requireNonNull(observer);
    }

    static void observeClient(MagicProjectileEntity entity){clientObserver.accept(entity);}

    public static void stopCast(class_3218 world,UUID casterUuid,UUID castId)
    {
        stop(world,casterUuid,castId,true);
    }

    public static void stopEffect(class_3218 world,UUID casterUuid,UUID castId)
    {
        stop(world,casterUuid,castId,false);
    }

    /**
     * castOnly limits removal to visuals whose shape is "cast", and a null castId matches every
     * cast by that caster. Pending timeline sounds are cancelled with the same arguments before
     * any entity is touched.
     */
    private static void stop(class_3218 world,UUID casterUuid,UUID castId,boolean castOnly)
    {
        if(!world.method_8503().method_18854()) return;
        MagicSoundTimeline sounds=SOUNDS.get(world);
        if(sounds!=null) sounds.cancel(casterUuid,castId,castOnly);
        ArrayList<MagicProjectileEntity> selected=new ArrayList<>();
        // Matches are gathered into a list and removed after the loop rather than while the
        // world's entities are being iterated.
        for(class_1297 entity:world.method_27909())
            if(entity instanceof MagicProjectileEntity visual && !visual.method_31481()
                && (!castOnly || "cast".equals(visual.shape()))
                && casterUuid.equals(visual.ownerUuid())
                && (castId==null || castId.equals(visual.castId()))) selected.add(visual);
        selected.forEach(class_1297::method_31472);
    }

    /**
     * Returns false, spawning nothing, for an unknown spell, a non-finite or out-of-range point, a
     * velocity whose squared length is below 1e-8, or a call made off the server thread.
     */
    public static boolean projectile(MagicCastContext c,class_243 from,class_243 velocity)
    {
        SpellDefinition definition=MagicSpells.definition(c.spell().id());
        if(definition==null || !valid(from) || !valid(velocity)
            || velocity.method_1027()<1.0E-8 || !c.world().method_8503().method_18854()) return false;
        // Cap on projectiles the caster already has in flight nearby
        long flying=c.world().method_8390(MagicProjectileEntity.class, c.caster().method_5829().method_1014(96),
            entity->entity.isProjectile() && c.caster().method_5667().equals(entity.ownerUuid())).size();
        // The cap counts only true projectiles owned by this caster inside the caster's box grown
        // by 96 blocks, so a 17th projectile in flight is refused.
        if(flying>=16) return false;
        double speed=MagicVisualPolicy.speed(velocity.method_1033());
        double range=MagicVisualPolicy.range(c.spell().range());
        // Lifetime is the flight time to reach the range plus a 10-tick margin, passed through the
        // policy. For example, range 30 at speed 1.5 gives ceil(20)+10 = 30 ticks.
        int ticks=MagicVisualPolicy.lifetime((int)Math.ceil(range/speed)+10);
        // Visual radius is 12% of the spell radius, clamped to [0.18, 0.65]. Radius 3 gives 0.36,
        // radius 1 gives 0.18, and radius 10 gives 0.65.
        MagicProjectileEntity e=create(c,"projectile",from,from,Math.max(0.18,Math.min(0.65,definition.radius()*0.12)),ticks);
        // The requested velocity keeps only its direction; its length is replaced by the policy
        // speed.
        e.method_18799(velocity.method_1029().method_1021(speed));
        e.setMaximumRange(range);
        return c.world().method_8649(e);
    }

    /**
     * Spawns a stationary effect between two points, with the shape name normalised by
     * MagicVisualPolicy. A "release" shape also broadcasts a world pulse carrying the new entity's
     * uuid.
     */
    public static boolean emit(MagicCastContext c,String shape,class_243 from,class_243 to,double radius,int ticks)
    {
        if(c==null || !valid(from) || !valid(to) || !c.world().method_8503().method_18854()) return false;
        MagicProjectileEntity visual=create(c,MagicVisualPolicy.shape(shape),from,to,radius,ticks);
        if("release".equals(shape)) EtherWorldPulseNetworking.broadcast(c,visual.method_5667());
        // Refuses once 96 or more non-projectile visuals already exist within 64 blocks of the
        // start point. Projectiles are not counted here.
        if(c.world().method_8390(MagicProjectileEntity.class,new class_238(from,from).method_1014(64),
            entity->!entity.isProjectile()).size()>=96) return false;
        return c.world().method_8649(visual);
    }

    public static boolean attach(MagicCastContext c,class_1309 target,String shape,double radius,int ticks)
    {
        // Only the shapes ward, light, phase and mend can be attached, and the target must be
        // alive, not removed, and in the cast's world.
        if(c==null || target==null || !target.method_5805() || target.method_31481()
            || target.method_37908()!=c.world() || !c.world().method_8503().method_18854()
            || !("ward".equals(shape) || "light".equals(shape) || "phase".equals(shape) || "mend".equals(shape)))
            return false;
        if(c.world().method_8390(MagicProjectileEntity.class,target.method_5829().method_1014(64),
            entity->!entity.isProjectile()).size()>=96) return false;
        MagicProjectileEntity visual=create(c,shape,target.method_19538(),target.method_19538(),radius,ticks);
        visual.follow(target);
        return c.world().method_8649(visual);
    }

    /**
     * Re-targets every live non-projectile visual of this caster and cast so it follows a new
     * living target in the same world. castId must be non-null here, unlike in stop.
     */
    public static void followEffect(class_3218 world,UUID caster,UUID castId,class_1309 target)
    {
        if(!world.method_8503().method_18854() || target==null || target.method_37908()!=world
            || !target.method_5805()) return;
        for(class_1297 entity:world.method_27909())
            if(entity instanceof MagicProjectileEntity visual && !visual.method_31481()
                && !visual.isProjectile() && caster.equals(visual.ownerUuid()) && castId.equals(visual.castId()))
                visual.follow(target);
    }

    private static MagicProjectileEntity create(MagicCastContext c,String shape,class_243 from,class_243 to,double radius,int ticks)
    {
        // Without a spell definition, the visual id is empty and the element name stands in for
        // the school when the profile is chosen.
        SpellDefinition definition=MagicSpells.definition(c.spell().id());
        String visual=definition==null?"":definition.visual();
        String school=definition==null?c.spell().element().name():definition.school().name();
        // Walls and fissures need a direction; derive one from the caster's look when start and end coincide
        if(("wall".equals(shape) || "fissure".equals(shape)) && to.method_1025(from)<1.0E-8)
        {
            class_243 look=c.caster().method_5828(1);
            // A wall snaps to whichever horizontal axis dominates the look vector: look (0.3, y,
            // -0.8) gives (0,0,1). A fissure keeps the look's horizontal heading, normalised to
            // length 1.
            class_243 direction="wall".equals(shape)
                ? (Math.abs(look.field_1352)>Math.abs(look.field_1350)?new class_243(1,0,0):new class_243(0,0,1))
                : new class_243(look.field_1352,0,look.field_1350).method_1029();
            to=from.method_1019(direction);
        }
        MagicProjectileEntity entity=new MagicProjectileEntity(ENTITY,c.world());
        entity.configure(c.caster(),c.spell().id(),c.castId(),shape,MagicVisualPolicy.profile(visual,school),from,to,radius,ticks);
        return entity;
    }

    public static void playSound(MagicCastContext c,class_243 location,String phase)
    {
        if(c==null) return;
        boolean admitted=playSound(c.world(),location,c.spell().id(),c.caster().method_5667(),c.castId(),phase);
        // A release sound that was accepted also spawns a short release visual at the caster:
        // radius 0.8 for 6 ticks.
        if(admitted && "release".equals(phase))
            emit(c,"release",c.caster().method_19538(),c.caster().method_33571(),0.8,6);
    }

    /**
     * Returns false when the caster is missing, not a live, non-spectating, non-downed player, or
     * the location is invalid. For spells with a presentation, the result is whatever the timeline
     * accepts; the school-sound fallback always returns true.
     */
    static boolean playSound(class_3218 world,class_243 location,String spellId,UUID caster,UUID castId,String phase)
    {
        if(!world.method_8503().method_18854() || !valid(location) || caster==null || castId==null) return false;
        if(!(world.method_14190(caster) instanceof class_3222 player) || !player.method_5805()
            || player.method_7325() || DeathManager.isDowned(player)) return false;
        MagicSpellPresentations.Presentation presentation=MagicSpellPresentations.get(spellId);
        if(presentation!=null)
        {
            SpellDefinition definition=MagicSpells.definition(spellId);
            // The timeline receives the current world time and the spell's cast time, which is 0
            // when no definition exists.
            return SOUNDS.computeIfAbsent(world,ignored->new MagicSoundTimeline()).add(world.method_8510(),caster,
                castId,location,phase,presentation.sounds(),definition==null?0:definition.castTimeTicks());
        }
        SpellDefinition definition=MagicSpells.definition(spellId);
        // Without a definition, the profile is chosen from an empty sound id and the "LUMIERE"
        // school name.
        String profile=MagicVisualPolicy.profile(definition==null?"":definition.sound(),
            definition==null?"LUMIERE":definition.school().name());
        playSchoolSound(world,location,profile,phase);
        return true;
    }

    private static void advanceSounds(class_3218 world)
    {
        MagicSoundTimeline timeline=SOUNDS.get(world);
        if(timeline==null) return;
        // The first function keeps a caster's cues only while that caster is a live,
        // non-spectating, non-downed player. The second plays each cue that falls due.
        timeline.advance(world.method_8510(),caster->{
            class_1297 player=world.method_14190(caster);
            return player instanceof class_3222 live && live.method_5805() && !live.method_7325()
                && !DeathManager.isDowned(live);
        },due->{
            class_2960 id=class_2960.method_12829(due.cue().soundId());
            // Cues whose sound id does not parse, or that is absent from the sound registry, are
            // skipped silently.
            if(id==null || !class_7923.field_41172.method_10250(id)) return;
            MagicSpellPresentations.SoundCue cue=due.cue();
            // Cast cues follow the caster's current position
            class_243 location="cast".equals(cue.phase()) && world.method_14190(due.owner()) instanceof class_3222 player
                ? player.method_19538() : due.position();
            SpatialMagicSounds.emit(world,location,class_7923.field_41172.method_10223(id),cue.volume(),cue.pitch());
        });
    }

    /**
     * Maps a profile to a vanilla sound, and unlisted profiles use the default case. Impact phases
     * play at 0.85 volume and all others at 0.55. Pitch is 0.6 for aether and 1.05 otherwise.
     */
    private static void playSchoolSound(class_3218 world,class_243 position,String profile,String phase)
    {
        class_3414 sound=switch(profile)
        {
            case "fire" -> class_3417.field_15013;
            case "ice" -> class_3417.field_15081;
            case "earth" -> class_3417.field_28973;
            case "air" -> class_3417.field_14869;
            case "water","water_mist" -> class_3417.field_14810;
            case "dark","dark_mist" -> class_3417.field_14588;
            case "lightning" -> class_3417.field_14896;
            case "aether" -> class_3417.field_23117.comp_349();
            default -> class_3417.field_26980;
        };
        float volume="impact".equals(phase)?0.85F:0.55F;
        SpatialMagicSounds.emit(world,position,sound,volume,"aether".equals(profile)?0.6F:1.05F);
    }

    /**
     * Rejects null, NaN and infinite components, horizontal coordinates at or beyond ±3e7, and
     * heights at or beyond ±20000.
     */
    static boolean valid(class_243 v){return v!=null && Double.isFinite(v.field_1352)
        && Double.isFinite(v.field_1351) && Double.isFinite(v.field_1350)
        && Math.abs(v.field_1352)<3.0E7 && Math.abs(v.field_1350)<3.0E7 && Math.abs(v.field_1351)<20_000;}
}
