/*
 * An immutable view of an NPC workshop screen that travels over a network buffer. It holds the
 * offers, the repair item and its price, a message, an optional job outfit with up to two weapons,
 * and the workshop job. Every item stack passes through method_7972 on entry, and Outfit's stack
 * accessors apply it again on each read. write emits a base section and then appendices tagged 1,
 * 2 and 3. read parses each appendix only while bytes remain and checks its tag. A shorter buffer
 * therefore still decodes, with the defaults of the shorter constructors.
 */
package fr.renrenix.rp.jobs.forge;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2540;

/**
 * offers is held as an unmodifiable copy, so a null list or null offer throws. repairItem must be
 * non-null. A null workshop becomes "". The "chaman" workshop marks initial-equipment-only mode,
 * and "alchimiste" marks the alchemy counter.
 */
public record BlacksmithSnapshot(int npcId,UUID nonce,UUID responseTo,String name,String purse,List<Offer>offers,class_1799 repairItem,String repairDescription,String repairPrice,boolean repairAvailable,String message,boolean error,Outfit outfit,String workshop){public static final UUID INITIAL=new UUID(0,0);public BlacksmithSnapshot{offers=List.copyOf(offers);repairItem=repairItem.method_7972();workshop=workshop==null?"":workshop;}public boolean initialEquipmentOnly(){return "chaman".equals(workshop);}public boolean alchemyCounter(){return "alchimiste".equals(workshop);}
 /**
  * Uses an empty workshop.
  */
 public BlacksmithSnapshot(int npcId,UUID nonce,UUID responseTo,String name,String purse,List<Offer>offers,class_1799 repairItem,String repairDescription,String repairPrice,boolean repairAvailable,String message,boolean error,Outfit outfit){this(npcId,nonce,responseTo,name,purse,offers,repairItem,repairDescription,repairPrice,repairAvailable,message,error,outfit,"");}
 /**
  * Uses no outfit and an empty workshop.
  */
 public BlacksmithSnapshot(int npcId,UUID nonce,UUID responseTo,String name,String purse,List<Offer>offers,class_1799 repairItem,String repairDescription,String repairPrice,boolean repairAvailable,String message,boolean error){this(npcId,nonce,responseTo,name,purse,offers,repairItem,repairDescription,repairPrice,repairAvailable,message,error,(Outfit)null,"");}
public record Outfit(String job,List<class_1799>pieces,String price,boolean available,String explanation,boolean acquired,class_1799 weapon,String weaponPrice,boolean weaponAvailable,String weaponExplanation,boolean weaponAcquired,class_1799 secondaryWeapon,String secondaryPrice,boolean secondaryAvailable,String secondaryExplanation,boolean secondaryAcquired){
/**
 * Fills the secondary weapon with field_8037, the price "Tarif à définir", unavailable, an empty
 * explanation and not acquired.
 */
public Outfit(String job,List<class_1799>pieces,String price,boolean available,String explanation,boolean acquired,class_1799 weapon,String weaponPrice,boolean weaponAvailable,String weaponExplanation,boolean weaponAcquired){this(job,pieces,price,available,explanation,acquired,weapon,weaponPrice,weaponAvailable,weaponExplanation,weaponAcquired,class_1799.field_8037,"Tarif à définir",false,"",false);}
/**
 * Also leaves the main weapon unset, unavailable and not acquired, with an explanation that it is
 * not yet defined.
 */
public Outfit(String job,List<class_1799>pieces,String price,boolean available,String explanation){this(job,pieces,price,available,explanation,false,class_1799.field_8037,"Tarif à définir",false,"L’arme de ce métier n’a pas encore été définie.",false);}
/**
 * pieces, weapon and secondaryWeapon must be non-null. Each accessor call returns a fresh result.
 * secondaryConfigured is the negation of method_7960 on the secondary weapon.
 */
public Outfit{pieces=pieces.stream().map(class_1799::method_7972).toList();weapon=weapon.method_7972();secondaryWeapon=secondaryWeapon.method_7972();}public List<class_1799>pieces(){return pieces.stream().map(class_1799::method_7972).toList();}public class_1799 weapon(){return weapon.method_7972();}public class_1799 secondaryWeapon(){return secondaryWeapon.method_7972();}public boolean secondaryConfigured(){return !secondaryWeapon.method_7960();}}
public record Offer(int id,String mode,class_1799 item,String title,String price){}
/**
 * Each string's maximum length here must match the one read uses, or reading fails. The offer
 * count is written as a var-int, and read rejects counts above 256. The base outfit fields are
 * preceded by a presence boolean.
 */
public void write(class_2540 buffer){buffer.writeInt(npcId);buffer.method_10797(nonce);buffer.method_10797(responseTo);buffer.method_10788(name,96);buffer.method_10788(purse,160);buffer.method_10804(offers.size());for(Offer offer:offers){buffer.writeInt(offer.id);buffer.method_10788(offer.mode,8);buffer.method_10793(offer.item);buffer.method_10788(offer.title,160);buffer.method_10788(offer.price,256);}buffer.method_10793(repairItem);buffer.method_10788(repairDescription,512);buffer.method_10788(repairPrice,256);buffer.writeBoolean(repairAvailable);buffer.method_10788(message,1024);buffer.writeBoolean(error);buffer.writeBoolean(outfit!=null);if(outfit!=null){buffer.method_10788(outfit.job,32);buffer.method_10804(outfit.pieces.size());for(class_1799 piece:outfit.pieces)buffer.method_10793(piece);buffer.method_10788(outfit.price,256);buffer.writeBoolean(outfit.available);buffer.method_10788(outfit.explanation,512);}
 // Versioned appendices; readers accept buffers that end before them.
 buffer.writeByte(1);if(outfit!=null){buffer.writeBoolean(outfit.acquired);buffer.method_10793(outfit.weapon);buffer.method_10788(outfit.weaponPrice,256);buffer.writeBoolean(outfit.weaponAvailable);buffer.method_10788(outfit.weaponExplanation,512);buffer.writeBoolean(outfit.weaponAcquired);}
 // Tags 1 and 2 are always written, and their outfit fields only when an outfit exists. read skips
 // those fields too when it has no outfit, so both sides stay aligned. Tag 3 and the workshop are
 // always written.
 buffer.writeByte(2);if(outfit!=null){buffer.method_10793(outfit.secondaryWeapon);buffer.method_10788(outfit.secondaryPrice,256);buffer.writeBoolean(outfit.secondaryAvailable);buffer.method_10788(outfit.secondaryExplanation,512);buffer.writeBoolean(outfit.secondaryAcquired);}buffer.writeByte(3);buffer.method_10788(workshop,32);}
/**
 * Fields are read in exactly the order write emits them. read rejects more than 256 offers, an
 * outfit job outside FirstOutfitManager.JOBS or more than 4 pieces, a wrong appendix tag, and a
 * non-empty workshop outside that list. For example, a buffer that ends after the error flag
 * yields no outfit and an empty workshop. Each appendix rebuilds the outfit through the next
 * longer constructor.
 */
public static BlacksmithSnapshot read(class_2540 buffer){int npc=buffer.readInt();UUID nonce=buffer.method_10790();UUID response=buffer.method_10790();String name=buffer.method_10800(96);String purse=buffer.method_10800(160);int count=buffer.method_10816();if(count<0||count>256)throw new IllegalArgumentException("Catalogue de forgeron trop grand");ArrayList<Offer>offers=new ArrayList<>();for(int i=0;i<count;i++)offers.add(new Offer(buffer.readInt(),buffer.method_10800(8),buffer.method_10819(),buffer.method_10800(160),buffer.method_10800(256)));class_1799 item=buffer.method_10819();String description=buffer.method_10800(512);String price=buffer.method_10800(256);boolean available=buffer.readBoolean();String message=buffer.method_10800(1024);boolean error=buffer.readBoolean();Outfit outfit=null;if(buffer.isReadable()&&buffer.readBoolean()){String job=buffer.method_10800(32);int size=buffer.method_10816();if(!FirstOutfitManager.JOBS.contains(job)||size<0||size>4)throw new IllegalArgumentException("Tenue de métier invalide");ArrayList<class_1799>pieces=new ArrayList<>();for(int i=0;i<size;i++)pieces.add(buffer.method_10819());outfit=new Outfit(job,pieces,buffer.method_10800(256),buffer.readBoolean(),buffer.method_10800(512));}if(buffer.isReadable()){if(buffer.readUnsignedByte()!=1)throw new IllegalArgumentException("Version de premier équipement inconnue");if(outfit!=null)outfit=new Outfit(outfit.job,outfit.pieces,outfit.price,outfit.available,outfit.explanation,buffer.readBoolean(),buffer.method_10819(),buffer.method_10800(256),buffer.readBoolean(),buffer.method_10800(512),buffer.readBoolean());}if(buffer.isReadable()){if(buffer.readUnsignedByte()!=2)throw new IllegalArgumentException("Version d’arme secondaire inconnue");if(outfit!=null)outfit=new Outfit(outfit.job,outfit.pieces,outfit.price,outfit.available,outfit.explanation,outfit.acquired,outfit.weapon,outfit.weaponPrice,outfit.weaponAvailable,outfit.weaponExplanation,outfit.weaponAcquired,buffer.method_10819(),buffer.method_10800(256),buffer.readBoolean(),buffer.method_10800(512),buffer.readBoolean());}String workshop="";if(buffer.isReadable()){if(buffer.readUnsignedByte()!=3)throw new IllegalArgumentException("Version d’atelier inconnue");workshop=buffer.method_10800(32);if(!workshop.isEmpty()&&!FirstOutfitManager.JOBS.contains(workshop))throw new IllegalArgumentException("Métier d’atelier inconnu");}return new BlacksmithSnapshot(npc,nonce,response,name,purse,offers,item,description,price,available,message,error,outfit,workshop);}}
