/*
 * Loads the voice catalog resource once, in the static initializer. It first reads recordings,
 * each a sound id with a duration. It then reads profiles, each mapping event ids to lists of
 * recording ids. Recordings are read first so every profile entry can be checked against them. A
 * missing resource, a bad value, an unknown event or an unknown recording fails class
 * initialisation with ExceptionInInitializerError. Afterwards the maps are only read.
 */
package fr.renrenix.rp.npc.voice;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NpcVoiceCatalog {
    public record Recording(String sound, int durationMillis) {}
    /**
     * LinkedHashMap keeps the JSON order, so profiles() lists profiles as they appear in the file.
     */
    private static final Map<String,Recording> RECORDINGS = new LinkedHashMap<>();
    private static final Map<String,Map<String,List<String>>> PROFILES = new LinkedHashMap<>();
    static {
        try(InputStream stream=NpcVoiceCatalog.class.getResourceAsStream("/assets/renrenix_rp/npc_voices/catalog.json")) {
            if(stream==null) throw new IllegalStateException("Catalogue vocal absent");
            JsonObject root=JsonParser.parseReader(new InputStreamReader(stream,StandardCharsets.UTF_8)).getAsJsonObject();
            root.getAsJsonObject("recordings").entrySet().forEach(entry->{
                JsonObject item=entry.getValue().getAsJsonObject();
                int duration=item.get("durationMillis").getAsInt(); String sound=item.get("sound").getAsString();
                // Durations run from 1 to 30000 ms. Sound ids must be lowercase npc. sounds in the
                // renrenix_rp namespace.
                if(duration<1||duration>30000||!sound.matches("renrenix_rp:npc\\.[a-z0-9_.]+")) throw new IllegalArgumentException("Enregistrement vocal invalide");
                RECORDINGS.put(entry.getKey(),new Recording(sound,duration));
            });
            root.getAsJsonObject("profiles").entrySet().forEach(entry->{
                Map<String,List<String>> events=new LinkedHashMap<>();
                entry.getValue().getAsJsonObject().getAsJsonObject("events").entrySet().forEach(event->{
                    // parse is called only to reject unknown event keys. The key is stored as
                    // written, while candidates looks up by the lowercase id, so only keys already
                    // in that form are found there.
                    NpcVoiceEvent.parse(event.getKey()); ArrayList<String> files=new ArrayList<>();
                    event.getValue().getAsJsonArray().forEach(value->{String id=value.getAsString(); if(!RECORDINGS.containsKey(id)) throw new IllegalArgumentException("Voix inconnue : "+id); files.add(id);});
                    // List.copyOf freezes each list, so callers of candidates cannot change the
                    // catalog.
                    events.put(event.getKey(),List.copyOf(files));
                });
                PROFILES.put(entry.getKey(),Map.copyOf(events));
            });
        } catch(Exception exception){ throw new ExceptionInInitializerError(exception);}
    }
    private NpcVoiceCatalog(){}
    public static List<String> profiles(){ return List.copyOf(PROFILES.keySet()); }
    public static Recording recording(String id){ return RECORDINGS.get(id); }
    /**
     * An unknown profile, or an event with no entry, gives an empty list.
     */
    public static List<String> candidates(String profile,NpcVoiceEvent event){ return PROFILES.getOrDefault(profile,Map.of()).getOrDefault(event.id(),List.of()); }
}
