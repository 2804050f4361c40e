/*
 * Records positions where relevant blocks were placed and uses them to deny break rewards.
 * placed() adds a packed position when relevant() accepts the block's registry path,
 * mayRewardBreak() removes the record and decides the reward, and pistonMoved() carries records
 * along with pushed blocks. The set lives in one class_18 instance per world, which is fetched
 * again on every call. method_80 is called only when the set actually changes.
 */
package fr.renrenix.rp.jobs.mastery;

import fr.renrenix.rp.data.RegenerativeMiningManager;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import net.minecraft.class_18;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2421;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

/**
 * Holds packed positions recorded through placed(), stored under "renrenix_mastery_placements". A
 * break at a recorded position is rewarded only through the exceptions in mayRewardBreak.
 */
public final class GatheringOriginLedger extends class_18 {

   private final LongOpenHashSet placed = new LongOpenHashSet();

   GatheringOriginLedger() {
   }

   static GatheringOriginLedger read(class_2487 nbt) {
      GatheringOriginLedger state = new GatheringOriginLedger();
      state.placed.addAll(new LongOpenHashSet(nbt.method_10565("placed")));
      return state;
   }

   private static GatheringOriginLedger state(class_3218 world) {
      return world.method_17983().method_17924(GatheringOriginLedger::read, GatheringOriginLedger::new, "renrenix_mastery_placements");
   }

   public static void placed(class_3218 world, class_2338 pos, class_2680 block) {
      // Only the registry path is tested, so stone is never tracked while oak_log matches _log.
      if (relevant(class_7923.field_41175.method_10221(block.method_26204()).method_12832())) {
         state(world).track(pos.method_10063());
      }
   }

   public static boolean mayRewardBreak(class_3218 world, class_2338 pos, class_2680 block) {
      // The record is consumed before any type check, so every break at a tracked position clears
      // it, even when the crop or class_2421 branch returns early.
      boolean placed = state(world).consume(pos.method_10063());
      if ((Object) block.method_26204() instanceof class_2302 crop) {
         return crop.method_9825(block);
      }

      // For class_2421 blocks, only the value 3 of field_11306 is rewarded, whether or not the
      // position was tracked.
      if ((Object) block.method_26204() instanceof class_2421) {
         return (Integer)block.method_11654((class_2769) class_2421.field_11306) == 3;
      }

      // Positions protected by RegenerativeMiningManager are rewarded even if they were tracked.
      if (RegenerativeMiningManager.isProtected(world, pos)) {
         return true;
      }

      return !placed;
   }

   public static void pistonMoved(class_3218 world, List<class_2338> sources, List<class_2338> broken, class_2350 motion) {
      long[] from = new long[sources.size()];
      long[] to = new long[sources.size()];
      for (int i = 0; i < sources.size(); i++) {
         from[i] = sources.get(i).method_10063();
         to[i] = sources.get(i).method_10093(motion).method_10063();
      }

      state(world).moveBatch(from, to, broken.stream().mapToLong(class_2338::method_10063).toArray());
   }

   void moveBatch(long[] from, long[] to, long[] broken) {
      if (from.length != to.length) {
         throw new IllegalArgumentException("Piston source/destination mismatch");
      }

      // Origins are snapshotted before any removal because one block's destination can be another
      // block's source. Pushing placed A at 1 and unplaced B at 2 one step gives from [1,2] and to
      // [2,3]. Everything is removed, then 2 is added back, leaving only A's new position.
      boolean[] origins = new boolean[from.length];
      for (int i = 0; i < from.length; i++) {
         origins[i] = this.placed.contains(from[i]);
      }

      boolean changed = false;
      for (long pos : from) {
         changed |= this.placed.remove(pos);
      }

      for (long pos : to) {
         changed |= this.placed.remove(pos);
      }

      // Positions destroyed by the move lose their record instead of carrying it.
      for (long pos : broken) {
         changed |= this.placed.remove(pos);
      }

      for (int i = 0; i < from.length; i++) {
         if (origins[i]) {
            changed |= this.placed.add(to[i]);
         }
      }

      if (changed) {
         this.method_80();
      }
   }

   void track(long pos) {
      if (this.placed.add(pos)) {
         this.method_80();
      }
   }

   boolean consume(long pos) {
      boolean found = this.placed.remove(pos);
      if (found) {
         this.method_80();
      }

      return found;
   }

   /**
    * Substring tests on the registry path; for example, deepslate_iron_ore matches _ore and
    * oak_log matches _log.
    */
   static boolean relevant(String path) {
      return path.contains("_ore")
         || path.contains("raw_")
         || path.contains("crop")
         || path.contains("wheat")
         || path.contains("carrot")
         || path.contains("potato")
         || path.contains("beetroot")
         || path.contains("wart")
         || path.contains("flower")
         || path.contains("mushroom")
         || path.contains("herb")
         || path.contains("fern")
         || path.contains("leaves")
         || path.contains("_log")
         || path.contains("_stem")
         || path.contains("_wood");
   }

   /**
    * Writes under the same "placed" key that read() loads.
    */
   public class_2487 method_75(class_2487 nbt) {
      nbt.method_10564("placed", this.placed.toLongArray());
      return nbt;
   }
}
