/*
 * Keeps at most `capacity` pending sessions, one per player, each with a nonce that can be
 * redeemed once. It also keeps a short per-player, per-NPC interaction throttle under the same
 * capacity limit.
 */
package fr.renrenix.rp.jobs.forge;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/** Bounded one-use session codes per player and per-NPC interaction cooldowns. */
public final class BlacksmithSessionBook<T>{public record Entry<T>(UUID nonce,long expires,T value){}private record Interaction(UUID player,int npc){}
 /**
  * Half a second, in nanoseconds.
  */
 static final long INTERACTION_COOLDOWN_NANOS=500_000_000L;
 private final int capacity;private final Map<UUID,Entry<T>> sessions=new LinkedHashMap<>();private final Map<Interaction,Long>interactions=new LinkedHashMap<>();
 public BlacksmithSessionBook(int capacity){if(capacity<1)throw new IllegalArgumentException("capacity");this.capacity=capacity;}
 /**
  * Expired sessions are purged first. A player who already has a session has it replaced even when
  * the book is full, but a new player is refused when the book is full.
  */
 public boolean put(UUID player,UUID nonce,long expires,T value,long now){sessions.entrySet().removeIf(e->e.getValue().expires<now);if(!sessions.containsKey(player)&&sessions.size()>=capacity)return false;sessions.put(player,new Entry<>(nonce,expires,value));return true;}
 /**
  * A nonce that does not match leaves the session in place. A match removes the session, so the
  * same nonce cannot be redeemed twice.
  */
 public Entry<T>consume(UUID player,UUID nonce){Entry<T>entry=sessions.get(player);if(entry==null||!entry.nonce.equals(nonce))return null;sessions.remove(player);return entry;}
 /**
  * Each player/NPC pair gets at most one interaction per 0.5 s. When the table is full after stale
  * pairs are purged, every new pair is refused.
  */
 public boolean allowInteraction(UUID player,int npc,long nowNanos){interactions.entrySet().removeIf(entry->nowNanos-entry.getValue()>=INTERACTION_COOLDOWN_NANOS);Interaction key=new Interaction(player,npc);if(interactions.containsKey(key)||interactions.size()>=capacity)return false;interactions.put(key,nowNanos);return true;}
 /**
  * Drops the player's session and all of their throttle entries.
  */
 public void forget(UUID player){sessions.remove(player);interactions.keySet().removeIf(key->key.player.equals(player));}
 public void removeIf(Predicate<T>predicate){sessions.entrySet().removeIf(e->predicate.test(e.getValue().value));}
 public int size(){return sessions.size();}int interactionCount(){return interactions.size();}}
