/*
 * Grants shaman spirit links and hands out the Eternal Relic. Each grant is tied to a player tag
 * marker whose presence in saved player data must be proven before the change is kept.
 * deliverInitial reserves a random first spirit, then places a relic bound to the owner UUID and
 * character token into an empty slot. acquire uses up a held relic to grant a spirit. Both
 * inventory changes go through commitInventory, which hands save, proof, restore, sync and suspend
 * to ShamanRelicTransaction. reconcile regrants links whose markers are proven saved. Suspended
 * players are refused everywhere.
 */
package fr.renrenix.rp.jobs.shaman;

import fr.renrenix.rp.data.LimitedInventoryManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.jobs.transaction.DurablePlayerDataProof;
import fr.renrenix.rp.jobs.transaction.DurableTransactionPolicy;
import fr.renrenix.rp.mixin.PlayerManagerInvoker;
import fr.renrenix.rp.utils.RpText;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public final class ShamanLinkManager {
    /**
     * NBT keys that bind a relic to the owning player's UUID and to the character token.
     */
    private static final String OWNER="RenrenixRelicOwner";
    private static final String CHARACTER="RenrenixRelicCharacter";
    /**
     * Players whose relic transaction failed. Keys are held weakly, so an entry goes away together
     * with its player object.
     */
    private static final Set<class_3222> SUSPENDED=Collections.newSetFromMap(new WeakHashMap<>());
    private ShamanLinkManager(){}
    public record Result(boolean success,String message){}

    public static boolean owns(class_3222 player,ShamanSpiritType type){
        return player!=null&&type!=null&&RpDataManager.get(player).getShamanLinks().owns(type.id());
    }

    public static void afterAssignment(class_3222 player){
        // Only this path passes true, so only here is the player told when the inventory is full.
        if(ShamanSpiritManager.isShaman(player)) deliverInitial(player,true);
    }

    /**
     * Recovers grants that were committed in the inventory but missing from the profile, as when
     * acquire's profile save fails. It then retries the initial delivery.
     */
    public static void reconcile(class_3222 player){
        if(SUSPENDED.contains(player)) return;
        RpProfile profile=RpDataManager.get(player);
        ShamanLinkProgress progress=profile.getShamanLinks();
        ShamanLinkProgress before=progress.copy();
        boolean changed=false;
        for(String id:ShamanLinkProgress.ORDINARY){
            String marker=marker(profile.getCharacterToken(),"acquire:"+id);
            // Both checks are needed: the live tag must be on the player, and the saved player
            // data must report the marker as PRESENT.
            if(!progress.owns(id)&&player.method_5752().contains(marker)&&DurablePlayerDataProof.marker(player.method_5682(),player.method_5667(),marker)==DurableTransactionPolicy.MarkerEvidence.PRESENT){
                changed|=progress.grant(id);
            }
        }
        // If the profile cannot be saved, the in-memory grants are rolled back, so memory never
        // runs ahead of disk.
        if(changed&&!RpDataManager.save(player)) progress.restoreFrom(before);
        if(ShamanSpiritManager.isShaman(player)) deliverInitial(player,false);
    }

    public static String marker(String characterToken,String purpose){
        // A name-based UUID of "token:purpose", so the same character and purpose, e.g.
        // "acquire:feu", always yield the same marker.
        return DurablePlayerDataProof.claimMarker("shml",UUID.nameUUIDFromBytes((characterToken+":"+purpose).getBytes(StandardCharsets.UTF_8)).toString());
    }

    private static void deliverInitial(class_3222 player,boolean notifyIfFull){
        requireThread(player);
        if(SUSPENDED.contains(player)) return;
        RpProfile profile=RpDataManager.get(player); ShamanLinkProgress links=profile.getShamanLinks();
        if(links.initialResolved()) return;
        if(links.firstSpirit().isEmpty()){
            ShamanLinkProgress before=links.copy();
            // Picks an index from 0 to 4 across ORDINARY. The reservation is saved before any item
            // exists, and rolled back if that save fails.
            links.reserveInitial(player.method_6051().method_43048(ShamanLinkProgress.ORDINARY.size()));
            if(!RpDataManager.save(player)){links.restoreFrom(before);return;}
        }
        String marker=marker(profile.getCharacterToken(),"initial-delivery");
        // The tag shows that a previous delivery reached commit. The step is resolved only once
        // disk proof is PRESENT; otherwise a later call tries again.
        if(player.method_5752().contains(marker)){
            if(DurablePlayerDataProof.marker(player.method_5682(),player.method_5667(),marker)!=DurableTransactionPolicy.MarkerEvidence.PRESENT) return;
            links.resolveInitial(); RpDataManager.save(player); return;
        }
        // Only slots 0..26 are searched for players with a limited inventory, and 0..35 otherwise.
        // The first empty slot wins.
        int slots=LimitedInventoryManager.usesLimitedInventory(player)?27:36; int empty=-1;
        for(int i=0;i<Math.min(36,slots);i++) if(player.method_31548().method_5438(i).method_7960()){empty=i;break;}
        if(empty<0){
            if(notifyIfFull) player.method_7353(RpText.info("Libérez une place dans votre sac : votre Relique du Lien Éternel vous attend."),false);
            return;
        }
        class_1799 relic=new class_1799(ModItems.SHAMAN_ETERNAL_RELIC);
        var nbt=relic.method_7948(); nbt.method_25927(OWNER,player.method_5667()); nbt.method_10582(CHARACTER,profile.getCharacterToken());
        // empty is reassigned in the loop, so it is copied to a final local that the lambda can
        // capture.
        int slot=empty;
        if(commitInventory(player,marker,()->player.method_31548().method_5447(slot,relic))){
            links.resolveInitial(); RpDataManager.save(player);
            player.method_7353(RpText.success("Vous recevez la Relique du Lien Éternel. Utilisez-la pour découvrir l’esprit qui vous accompagne."),false);
        }
    }

    /**
     * Order matters here: the relic is checked, the spirit resolved, the marker and item
     * committed, and only then is the profile grant saved.
     */
    public static Result acquire(class_3222 player,class_1268 hand,ShamanSpiritType requested){
        requireThread(player);
        if(SUSPENDED.contains(player)) return new Result(false,"Votre lien attend sa vérification. Reconnectez-vous.");
        if(!ShamanSpiritManager.isShaman(player)) return new Result(false,"Seul un Chaman peut éveiller cette relique.");
        RpProfile profile=RpDataManager.get(player); ShamanLinkProgress links=profile.getShamanLinks();
        class_1799 held=player.method_5998(hand);
        // A relic carrying a character tag must match both this character token and this player's
        // UUID. A relic without that tag passes this check.
        if(held.method_7985()&&held.method_7969().method_10545(CHARACTER)&&(!held.method_7969().method_10558(CHARACTER).equals(profile.getCharacterToken())||!held.method_7969().method_25928(OWNER)||!held.method_7969().method_25926(OWNER).equals(player.method_5667()))){
            return new Result(false,"Cette première relique est liée à un autre personnage.");
        }
        if(requested==null){
            // A null request means "the first relic": a first spirit is reserved and saved if
            // there is none yet. This is refused once the initial step is resolved.
            if(links.firstSpirit().isEmpty()){
                if(links.initialResolved()) return new Result(false,"Vos liens historiques sont déjà éveillés. La relique est conservée.");
                ShamanLinkProgress before=links.copy();
                // nextInt(5) matches the five ORDINARY entries.
                links.reserveInitial(player.method_6051().method_43048(5)); if(!RpDataManager.save(player)){links.restoreFrom(before);return new Result(false,"Votre lien n’a pas pu être enregistré. La relique est conservée.");}
            }
            requested=ShamanSpiritType.parseSelectable(links.firstSpirit()).orElseThrow();
        }
        // Ether and non-selectable types can never be granted by a relic.
        if(requested==ShamanSpiritType.ETHER||!requested.isSelectable()) return new Result(false,"Cette relique ne concerne pas le Premier Lien.");
        if(links.owns(requested.id())) return new Result(false,"Ce lien est déjà éveillé. La relique est conservée.");
        String marker=marker(profile.getCharacterToken(),"acquire:"+requested.id());
        // An existing marker means an earlier acquisition was committed. reconcile restores the
        // grant instead of using up another relic.
        if(player.method_5752().contains(marker)){reconcile(player);return new Result(false,"Ce lien a déjà un reçu. La relique est conservée.");}
        // One relic is removed, unless the player is in creative mode, inside the same transaction
        // that adds the marker.
        if(!commitInventory(player,marker,()->{if(!player.method_7337())held.method_7934(1);})) return new Result(false,"L’éveil attend sa confirmation d’enregistrement.");
        ShamanLinkProgress before=links.copy(); links.grant(requested.id());
        // The marker is already durable, so this reports success. reconcile regrants the link on a
        // later call.
        if(!RpDataManager.save(player)){links.restoreFrom(before);return new Result(true,"Le reçu de votre lien est enregistré. Sa synchronisation sera reprise automatiquement.");}
        ShamanSpiritManager.refreshEtherAccess(player);
        player.method_51469().method_14199(class_2398.field_11215,player.method_23317(),player.method_23318()+1.0,player.method_23321(),12,0.3,0.45,0.3,0.03);
        player.method_17356(class_3417.field_26980,class_3419.field_15248,0.65F,1.15F);
        return new Result(true,"Surprise : "+requested.displayName()+" vous a choisi ! Tenez le Cœur des Esprits pour l’appeler.");
    }

    // Tags the player with the marker and applies the change; a failure rolls back and suspends the player.
    private static boolean commitInventory(class_3222 player,String marker,Runnable mutation){
        // The inventory and tags are captured before the marker is added, so restore returns the
        // exact prior state, marker excluded.
        List<class_1799> blank=DurablePlayerDataProof.snapshotInventory(player);
        Set<String> blankTags=Set.copyOf(player.method_5752());
        try{
            // If the tag cannot be added, nothing has changed and the commit is refused.
            if(!player.method_5780(marker)) return false;
            mutation.run();
        }catch(RuntimeException runtimeFailure){
            // If the change itself throws, the snapshot is put back and the player is suspended.
            restore(player,blank,blankTags);suspend(player);return false;
        }
        return ShamanRelicTransaction.commit(new ShamanRelicTransaction.IO(){
            // save writes the player's data file through the player manager invoker. proof then
            // reads the marker back from that saved data.
            @Override public void save(){((PlayerManagerInvoker)player.method_5682().method_3760()).renrenixRp$savePlayerData(player);}
            @Override public DurableTransactionPolicy.MarkerEvidence proof(){return DurablePlayerDataProof.marker(player.method_5682(),player.method_5667(),marker);}
            @Override public void restore(){ShamanLinkManager.restore(player,blank,blankTags);}
            @Override public void sync(){ShamanLinkManager.sync(player);}
            @Override public void suspend(){ShamanLinkManager.suspend(player);}
        });
    }

    private static void restore(class_3222 player,List<class_1799> inventory,Set<String> tags){
        // Copies of the saved stacks go back by slot index, so the snapshot is never handed out
        // and changed.
        for(int i=0;i<inventory.size();i++) player.method_31548().method_5447(i,inventory.get(i).method_7972());
        // All tags are replaced, which also removes the marker.
        player.method_5752().clear(); player.method_5752().addAll(tags);
    }
    /**
     * Marks the inventory dirty and pushes content updates to the open screen handler, and also to
     * the player's own handler when another screen is open.
     */
    private static void sync(class_3222 player){player.method_31548().method_5431();player.field_7512.method_7623();if(player.field_7512!=player.field_7498) player.field_7498.method_7623();}
    /**
     * Disconnects the player with a message. Other entry points check the set and refuse while the
     * player is in it.
     */
    private static void suspend(class_3222 player){SUSPENDED.add(player);player.field_13987.method_14367(class_2561.method_43470("Votre relique attend une vérification d’enregistrement. Reconnectez-vous pour reprendre votre personnage."));}
    /**
     * Throws unless called on the server's own thread.
     */
    private static void requireThread(class_3222 player){if(player==null||player.method_5682()==null||!player.method_5682().method_18854()) throw new IllegalStateException("Une relique se traite sur le thread serveur.");}
}
