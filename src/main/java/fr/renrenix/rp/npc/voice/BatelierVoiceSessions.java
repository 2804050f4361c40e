/*
 * Tracks at most one open batelier menu per listener UUID, as an NPC id plus nonce. A static check
 * decides whether an NPC may speak at all.
 */
package fr.renrenix.rp.npc.voice;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class BatelierVoiceSessions {
    private record Session(int npcId, UUID nonce) {}
    private final Map<UUID,Session> sessions = new HashMap<>();
    /**
     * Rejects a null listener or nonce and ids of 0 or below; a valid call replaces any previous
     * session.
     */
    public void open(UUID listener,int npcId,UUID nonce){ if(listener==null||npcId<=0||nonce==null) throw new IllegalArgumentException("Invalid batelier menu"); sessions.put(listener,new Session(npcId,nonce)); }
    /**
     * Record equality compares both npcId and nonce; a listener with no session gets null from the
     * map, so the result is false.
     */
    public boolean matches(UUID listener,int npcId,UUID nonce){ return nonce!=null&&new Session(npcId,nonce).equals(sessions.get(listener)); }
    public boolean isOpen(UUID listener,int npcId){ Session current=sessions.get(listener); return current!=null&&current.npcId==npcId; }
    public boolean consume(UUID listener,int npcId,UUID nonce){ if(!matches(listener,npcId,nonce)) return false; sessions.remove(listener); return true; }
    public void forget(UUID listener){ sessions.remove(listener); }
    public static boolean canSpeak(String role,boolean active,boolean alive,boolean nearby){ return "batelier".equals(role)&&active&&alive&&nearby; }
}
