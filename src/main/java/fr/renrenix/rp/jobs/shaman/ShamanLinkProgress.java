/*
 * Tracks which ordinary spirits a character has linked, the order in which to present them, the
 * randomly reserved first spirit, and whether the initial relic step is settled. Most accessors
 * call normalize first, which replaces null collections and drops unknown ids, so loaded state
 * stays within ORDINARY, with "ether" also allowed in the presentation order. copy and restoreFrom
 * give callers a snapshot and rollback pair around profile saves.
 */
package fr.renrenix.rp.jobs.shaman;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ShamanLinkProgress {
    /**
     * The five selectable ids. reserveInitial takes an index into this list.
     */
    public static final List<String> ORDINARY=List.of("soin","feu","eau","terre","foudre");
    private Set<String> acquired=new LinkedHashSet<>();
    private List<String> presentationOrder=new ArrayList<>();
    private String firstSpirit="";
    private boolean initialResolved;

    /**
     * Every ordinary spirit is owned and the initial step is marked resolved, so no relic is
     * delivered for this profile.
     */
    public static ShamanLinkProgress legacyOrdinary(){
        ShamanLinkProgress progress=new ShamanLinkProgress();
        progress.acquired.addAll(ORDINARY);
        progress.initialResolved=true;
        return progress;
    }

    public void normalize(){
        if(acquired==null) acquired=new LinkedHashSet<>();
        // Null and non-ordinary ids are removed, and a firstSpirit outside ORDINARY is reset to
        // empty.
        acquired.removeIf(id->id==null||!ORDINARY.contains(id));
        if(firstSpirit==null||!ORDINARY.contains(firstSpirit)) firstSpirit="";
        if(presentationOrder==null) presentationOrder=new ArrayList<>();
        LinkedHashSet<String> cleaned=new LinkedHashSet<>();
        for(String id:presentationOrder) if(id!=null&&(ORDINARY.contains(id)||id.equals("ether"))) cleaned.add(id);
        // The existing presentation order is kept, and any acquired id not yet in it is appended.
        // Example: presentation [ether] with acquired [feu, eau] gives [ether, feu, eau].
        cleaned.addAll(acquired);
        presentationOrder=new ArrayList<>(cleaned);
    }

    public Set<String> acquired(){normalize();return Set.copyOf(acquired);}
    /**
     * acquired is a LinkedHashSet, so its iteration order is the order in which links were
     * granted.
     */
    public List<String> acquisitionOrder(){normalize();return List.copyOf(acquired);}
    public List<String> presentationOrder(){normalize();return List.copyOf(presentationOrder);}
    public boolean rememberEtherPresentation(){normalize();if(presentationOrder.contains("ether")) return false;presentationOrder.add("ether");return true;}
    public boolean owns(String id){normalize();return acquired.contains(id);}
    /**
     * Returns false for null, for unknown ids and for ids already owned. Otherwise the id is added
     * to both collections.
     */
    public boolean grant(String id){normalize();if(id==null||!ORDINARY.contains(id)||!acquired.add(id)) return false;
        if(!presentationOrder.contains(id)) presentationOrder.add(id);
        return true;}
    public String firstSpirit(){normalize();return firstSpirit;}
    public boolean initialResolved(){return initialResolved;}
    /**
     * Works only once: it refuses when the step is resolved or a spirit is already reserved. An
     * index outside 0..4 throws.
     */
    public boolean reserveInitial(int index){normalize();if(initialResolved||!firstSpirit.isEmpty()) return false;if(index<0||index>=ORDINARY.size()) throw new IllegalArgumentException("Esprit initial invalide");firstSpirit=ORDINARY.get(index);return true;}
    public void resolveInitial(){initialResolved=true;}
    public ShamanLinkProgress copy(){normalize();ShamanLinkProgress progress=new ShamanLinkProgress();progress.acquired.addAll(acquired);progress.presentationOrder.addAll(presentationOrder);progress.firstSpirit=firstSpirit;progress.initialResolved=initialResolved;return progress;}
    /**
     * Reads through the accessors, which normalize before, into fresh collections, so later
     * changes to this object never touch before.
     */
    public void restoreFrom(ShamanLinkProgress before){acquired=new LinkedHashSet<>(before.acquisitionOrder());presentationOrder=new ArrayList<>(before.presentationOrder());firstSpirit=before.firstSpirit();initialResolved=before.initialResolved;}
}
