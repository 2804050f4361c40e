/*
 * Assigns voice settings to NPCs, keeps them in a JSON file under the world directory, and sends
 * positioned voice cues to nearby players. emit checks range and assignment, builds a request and
 * hands it to the per-server NpcVoiceQueue. Any cue the queue returns is sent at once, and the
 * end-of-tick handler drains cues that come due later. send checks player, NPC, channel and
 * setting again at delivery, because any of them may have changed since queueing. configure writes
 * through SafeJsonStorage and restores the previous entry if saving fails.
 */
package fr.renrenix.rp.npc.voice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.utils.SafeJsonStorage;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class NpcVoiceManager {
    public static final class_2960 CHANNEL = new class_2960("renrenix_rp", "npc_voice");
    /**
     * Range used by near for both queueing and delivery.
     */
    public static final double MAX_DISTANCE = 6;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Map<MinecraftServer,NpcVoiceQueue> QUEUES = new WeakHashMap<>();
    private static boolean registered;
    public record Assignment(String profile,float volume,int cooldownMillis) {
        /**
         * Profile must be in the catalog, volume finite within 0 to 1, cooldown 250 to 30000 ms.
         * For example, ("batelier", 1F, 250) passes only if the catalog defines a "batelier"
         * profile.
         */
        public Assignment { if(!NpcVoiceCatalog.profiles().contains(profile)||!Float.isFinite(volume)||volume<0||volume>1||cooldownMillis<250||cooldownMillis>30000) throw new IllegalArgumentException("Réglage vocal invalide."); }
    }
    private static final class Data { Map<Integer,Assignment> npcs=new LinkedHashMap<>(); }
    private NpcVoiceManager(){}
    public static void register() {
        if(registered) return; registered=true;
        // Each tick drains the queue with the current wall-clock time and sends every cue it
        // yields.
        ServerTickEvents.END_SERVER_TICK.register(server->{NpcVoiceQueue queue=QUEUES.get(server); if(queue!=null) queue.drain(System.currentTimeMillis(),cue->send(server,cue));});
        ServerPlayConnectionEvents.DISCONNECT.register((handler,server)->{NpcVoiceQueue queue=QUEUES.get(server); if(queue!=null)queue.forget(handler.field_14140.method_5667());});
        ServerLifecycleEvents.SERVER_STOPPED.register(QUEUES::remove);
    }
    public static Assignment assignment(MinecraftServer server,int npc){return load(server).npcs.get(npc);}
    public static boolean configure(MinecraftServer server,int npc,Assignment assignment) {
        // An unknown NPC returns false without touching storage; the previous entry is kept for
        // rollback.
        if(NpcManager.get(server,npc)==null) return false; Data data=load(server); Assignment old=data.npcs.get(npc);
        // A null assignment removes the NPC's voice.
        if(assignment==null) data.npcs.remove(npc); else data.npcs.put(npc,assignment);
        if(SafeJsonStorage.save(file(server),GSON,data,"Voix des PNJ")) return true;
        // On a failed save the old entry is put back, or the new one removed, and the file is
        // invalidated in SafeJsonStorage.
        if(old==null) data.npcs.remove(npc); else data.npcs.put(npc,old); SafeJsonStorage.invalidate(file(server)); return false;
    }
    public static void emit(class_3222 player,NpcManager.Npc npc,NpcVoiceEvent event) {
        if(!near(player,npc)) return; Assignment assignment=assignment(player.method_5682(),npc.id); if(assignment==null)return;
        class_243 position=NpcManager.livePosition(player.method_5682(),npc); if(position==null)return;
        NpcVoiceQueue queue=QUEUES.computeIfAbsent(player.method_5682(),ignored->new NpcVoiceQueue(new Random()));
        // The source height is 1.5 above the NPC's position.
        NpcVoiceQueue.Request request=new NpcVoiceQueue.Request(npc.id,assignment.profile,event,assignment.volume,assignment.cooldownMillis,position.field_1352,position.field_1351+1.5,position.field_1350);
        // offer may return null, which send ignores.
        send(player.method_5682(),queue.offer(player.method_5667(),request,System.currentTimeMillis()));
    }
    private static void send(MinecraftServer server,NpcVoiceQueue.Cue cue){
        if(cue==null)return; class_3222 player=server.method_3760().method_14602(cue.listener()); NpcManager.Npc npc=NpcManager.get(server,cue.request().npcId());
        // canSend skips players whose client has not registered the voice channel.
        if(!near(player,npc)||!ServerPlayNetworking.canSend(player,CHANNEL))return;
        // A volume of 0 or a profile different from the queued one means the setting changed since
        // queueing, so the cue is dropped.
        Assignment setting=assignment(server,npc.id); if(setting==null||setting.volume<=0||!setting.profile.equals(cue.request().profile()))return;
        class_243 position=NpcManager.livePosition(server,npc);if(position==null)return;
        // Packet layout is recording id (at most 96 chars), float volume, then x, y+1.5, z. It
        // uses the current volume and live position rather than the values queued with the
        // request.
        class_2540 buffer=PacketByteBufs.create(); buffer.method_10788(cue.recording(),96); buffer.writeFloat(setting.volume); buffer.writeDouble(position.field_1352); buffer.writeDouble(position.field_1351+1.5); buffer.writeDouble(position.field_1350);
        ServerPlayNetworking.send(player,CHANNEL,buffer);
    }
    private static boolean near(class_3222 player,NpcManager.Npc npc){return player!=null&&player.method_5805()&&npc!=null&&npc.isActive()&&NpcManager.isNear(player,npc,MAX_DISTANCE);}
    private static Path file(MinecraftServer server){return server.method_27050(class_5218.field_24188).resolve("renrenix-rp/npc-voices.json");}
    private static Data load(MinecraftServer server) {
        return SafeJsonStorage.load(file(server),GSON,Data.class,Data::new,data->{
            // A null map is replaced with an empty one, and more than 4096 entries are rejected.
            if(data.npcs==null) data.npcs=new LinkedHashMap<>(); if(data.npcs.size()>4096)throw new IllegalArgumentException("Trop de profils vocaux");
            // Each id must be positive and each value non-null, and building a new Assignment
            // applies the same range checks as configure.
            data.npcs.forEach((id,value)->{if(id==null||id<=0||value==null)throw new IllegalArgumentException("PNJ vocal invalide");new Assignment(value.profile,value.volume,value.cooldownMillis);});
        },"Voix des PNJ");
    }
}
