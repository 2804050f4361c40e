/*
 * Lists voice events with the ids used in the catalog and a priority per event.
 */
package fr.renrenix.rp.npc.voice;

import java.util.Locale;

public enum NpcVoiceEvent {
    WELCOME("accueil",0), WORK("travail",0), COMPLETE("termine",3),
    RESOURCES_MISSING("ressources",2), MONEY_MISSING("argent",2), REFUSAL("refus",2), GOODBYE("depart",1);
    private final String id; private final int priority;
    NpcVoiceEvent(String id,int priority){this.id=id;this.priority=priority;} public String id(){return id;} public int priority(){return priority;}
    /**
     * The input is trimmed and lowercased, then compared with the ids, not the constant names, so
     * " Accueil " gives WELCOME; null or unknown input throws.
     */
    public static NpcVoiceEvent parse(String raw){ if(raw!=null) for(NpcVoiceEvent event:values()) if(event.id.equals(raw.trim().toLowerCase(Locale.ROOT))) return event; throw new IllegalArgumentException("Événement vocal inconnu."); }
}
