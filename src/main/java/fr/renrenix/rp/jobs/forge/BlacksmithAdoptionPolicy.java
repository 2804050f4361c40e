/*
 * Checks that an NPC record can host a forgeron repair service, then installs an empty service for
 * it. The record must have a positive id, be active, have the role vendeur or acheteur and the job
 * forgeron, have no service key, and have an entity UUID that parses. The install is undone unless
 * the save reports success.
 */
package fr.renrenix.rp.jobs.forge;

import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Validates the identity required to adopt a forgeron in an empty repair slot. */
public final class BlacksmithAdoptionPolicy{public record Candidate(int id,boolean active,String role,String job,String serviceKey,String entityUuid){}private BlacksmithAdoptionPolicy(){} public static boolean eligible(Candidate candidate){if(candidate==null||candidate.id()<=0||!candidate.active()||!("vendeur".equals(candidate.role())||"acheteur".equals(candidate.role()))||!"forgeron".equals(candidate.job())||candidate.serviceKey()!=null&&!candidate.serviceKey().isBlank()||candidate.entityUuid()==null)return false;try{UUID.fromString(candidate.entityUuid());return true;}catch(IllegalArgumentException invalid){return false;}}
 /**
  * Refuses a new entry once 4096 services exist, and refuses an id that is already present. The
  * finally block removes the entry when save returns false or throws. remove(key, value) removes
  * it only while that same empty service is still mapped.
  */
 static<T> boolean install(Map<Integer,T> services,Candidate candidate,T emptyService,BooleanSupplier save){if(!eligible(candidate)||emptyService==null||services.size()>=4096||services.containsKey(candidate.id()))return false;services.put(candidate.id(),emptyService);boolean committed=false;try{committed=save.getAsBoolean();return committed;}finally{if(!committed)services.remove(candidate.id(),emptyService);}}}
