/*
 * Drives voice lines around the batelier menu, keeping one BatelierVoiceSessions per server. begin
 * assigns a default voice if the NPC has none, then opens a session under a random nonce. welcome
 * and purchased emit WELCOME and COMPLETE while that session is open. close, reached through the
 * CLOSE packet, consumes the session and emits GOODBYE. Every emission first requires a batelier
 * role, an active NPC, a living player and a range of 6. register must run before close packets
 * can arrive; disconnects drop the player's session, and a stopped server drops its whole map.
 */
package fr.renrenix.rp.npc.voice;

import fr.renrenix.rp.data.NpcManager;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class BatelierNpcVoices {
    public static final class_2960 CLOSE = new class_2960("renrenix_rp", "batelier_voice_close");
    /**
     * Keyed weakly by server so a discarded server's sessions can be collected; SERVER_STOPPED
     * also removes them explicitly.
     */
    private static final Map<MinecraftServer, BatelierVoiceSessions> SESSIONS = new WeakHashMap<>();
    private static boolean registered;
    private BatelierNpcVoices() {}
    public static void register() {
        // Guards against registering the receiver and event handlers twice.
        if(registered) return; registered=true;
        // The id and nonce are read in the receiver callback, and the close itself runs through
        // server.execute.
        ServerPlayNetworking.registerGlobalReceiver(CLOSE, (server,player,handler,buffer,sender)->{int npcId=buffer.readInt(); UUID nonce=buffer.method_10790(); server.execute(()->close(player,npcId,nonce));});
        ServerPlayConnectionEvents.DISCONNECT.register((handler,server)->{BatelierVoiceSessions sessions=SESSIONS.get(server); if(sessions!=null)sessions.forget(handler.field_14140.method_5667());});
        ServerLifecycleEvents.SERVER_STOPPED.register(SESSIONS::remove);
    }
    public static UUID begin(class_3222 player, NpcManager.Npc npc) {
        if(!available(player,npc)) return null;
        // A default "batelier" assignment with volume 1 and a 250 ms cooldown is only configured
        // when none exists. If configure fails, begin returns null and opens no session.
        if(NpcVoiceManager.assignment(player.method_5682(),npc.id)==null && !NpcVoiceManager.configure(player.method_5682(),npc.id,new NpcVoiceManager.Assignment("batelier",1F,250))) return null;
        // Opening replaces any earlier session for this player, so a nonce handed out before no
        // longer matches.
        UUID nonce=UUID.randomUUID(); sessions(player.method_5682()).open(player.method_5667(),npc.id,nonce); return nonce;
    }
    public static void welcome(class_3222 player, NpcManager.Npc npc, UUID nonce) {
        // Requires the exact nonce from begin, not just the same NPC.
        if(available(player,npc) && sessions(player.method_5682()).matches(player.method_5667(),npc.id,nonce)) NpcVoiceManager.emit(player,npc,NpcVoiceEvent.WELCOME);
    }
    public static void purchased(class_3222 player, NpcManager.Npc npc) {
        // Checks only that a session for this NPC is open; no nonce is needed.
        if(available(player,npc) && sessions(player.method_5682()).isOpen(player.method_5667(),npc.id)) NpcVoiceManager.emit(player,npc,NpcVoiceEvent.COMPLETE);
    }
    public static void close(class_3222 player,int npcId,UUID nonce) {
        // Uses SESSIONS.get rather than sessions() so a stray close does not create a map. consume
        // removes the session only on a full match, so a stale or repeated nonce emits nothing.
        if(player==null||player.method_5682()==null) return; BatelierVoiceSessions sessions=SESSIONS.get(player.method_5682()); if(sessions==null||!sessions.consume(player.method_5667(),npcId,nonce)) return;
        // The session is already consumed here, even if the NPC is now gone or out of range and
        // GOODBYE is skipped.
        NpcManager.Npc npc=NpcManager.get(player.method_5682(),npcId); if(available(player,npc)) NpcVoiceManager.emit(player,npc,NpcVoiceEvent.GOODBYE);
    }
    private static boolean available(class_3222 player,NpcManager.Npc npc) {
        return player!=null&&player.method_5682()!=null&&npc!=null&&BatelierVoiceSessions.canSpeak(npc.role,npc.isActive(),player.method_5805(),NpcManager.isNear(player,npc,6.0));
    }
    private static BatelierVoiceSessions sessions(MinecraftServer server) { return SESSIONS.computeIfAbsent(server,ignored->new BatelierVoiceSessions()); }
}
