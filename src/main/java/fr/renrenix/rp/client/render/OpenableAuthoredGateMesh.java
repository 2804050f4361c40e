/*
 * Builds and draws an animated vanilla fence gate whose wood has authored models. capture reads
 * the block's closed and open quads, asks OpenableAuthoredGateGeometry.fit for a Plan and keeps
 * one template quad per planned face; render then draws a stock pose or rewrites each template's
 * positions and normal from the face's shape at the current progress. Construction returns null
 * whenever the models, the fit or the quad settings don't line up.
 */
package fr.renrenix.rp.client.render;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_638;
import net.minecraft.class_777;
import net.minecraft.class_7923;

/**
 * Animated mesh of an authored vanilla fence gate, interpolating each fitted face between its
 * closed and open quads.
 */
final class OpenableAuthoredGateMesh {
   private final List<OpenableMesh.Face> closed;
   private final List<OpenableMesh.Face> opened;
   /**
    * Aligned index for index with plan.faces(); each moving face reuses the non-position vertex
    * data of its template.
    */
   private final List<OpenableMesh.Face> templates;
   private final class_2680 closedState;
   private final class_2680 openState;
   private final OpenableAuthoredGateGeometry.Plan plan;

   /**
    * For the warped gate, closed faces get their UVs narrowed to the strip given by the face's
    * from points, so each strip shows its own slice of the panel texture.
    */
   private OpenableAuthoredGateMesh(List<OpenableMesh.Face> closed, List<OpenableMesh.Face> opened,
         class_2680 state, OpenableAuthoredGateGeometry.Plan plan, boolean uvSubrectangle) {
      this.closed = List.copyOf(closed);
      this.opened = List.copyOf(opened);
      this.plan = plan;
      this.closedState = state.method_11657((class_2769) class_2741.field_12537, false);
      this.openState = state.method_11657((class_2769) class_2741.field_12537, true);
      var chosen = new ArrayList<OpenableMesh.Face>();
      for (var face : plan.faces()) {
         var template = face.opened() ? opened.get(face.template()) : closed.get(face.template());
         chosen.add(uvSubrectangle && !face.opened() ? withSubrectangleUv(template, face.from()) : template);
      }
      this.templates = List.copyOf(chosen);
   }

   /**
    * Accepts only minecraft-namespace blocks whose path is a HASHES wood plus "_fence_gate", for
    * fence gate states where method_31709 is false.
    */
   static boolean applies(class_2680 state) {
      if (state == null || !OpenableStates.isFenceGate(state) || state.method_31709()) return false;
      class_2960 id = class_7923.field_41175.method_10221(state.method_26204());
      return id.method_12836().equals("minecraft") && OpenableAuthoredGateModels.HASHES.keySet().stream()
            .anyMatch(wood -> id.method_12832().equals(wood + "_fence_gate"));
   }

   /**
    * Returns null when the state doesn't apply, no models load, the fit fails, or any face differs
    * from the first closed face in layer, emissive flag, method_3359 or method_24874.
    */
   static OpenableAuthoredGateMesh capture(class_638 world, class_2338 pos, class_2680 state) {
      if (!applies(state)) return null;
      String fullWood = class_7923.field_41175.method_10221(state.method_26204()).method_12832();
      String wood = fullWood.substring(0, fullWood.length() - "_fence_gate".length());
      var models = OpenableAuthoredGateModels.load(wood, state.method_11654(class_2741.field_12491),
            state.method_11654(class_2741.field_12481).method_10151(), id -> {
               Optional<class_3298> asset = class_310.method_1551().method_1478().method_14486(new class_2960(id));
               if (asset.isEmpty()) return null;
               // Reads at most 65,537 bytes; a missing asset yields null and a read failure
               // becomes an IllegalArgumentException naming the id.
               try (InputStream in = asset.get().method_14482()) { return in.readNBytes(65_537); }
               catch (IOException failure) { throw new IllegalArgumentException("Cannot inspect authored gate asset " + id, failure); }
            });
      if (models == null) return null;
      var closed = OpenableMesh.read(world, pos, state.method_11657((class_2769) class_2741.field_12537, false));
      var opened = OpenableMesh.read(world, pos, state.method_11657((class_2769) class_2741.field_12537, true));
      var plan = OpenableAuthoredGateGeometry.fit(wood, models,
            closed.stream().map(OpenablePoseMesh::geometry).toList(),
            opened.stream().map(OpenablePoseMesh::geometry).toList());
      if (plan == null) return null;
      var first = closed.get(0);
      for (var group : List.of(closed, opened)) for (var face : group) {
         if (face.layer() != first.layer() || face.emissive() != first.emissive() || face.quad().method_3359() != first.quad().method_3359()
               || face.quad().method_24874() != first.quad().method_24874()) return null;
      }
      return new OpenableAuthoredGateMesh(closed, opened, state, plan, wood.equals("warped"));
   }

   /**
    * Progress within 1e-5 of either end draws the stock closed or open faces with their own state;
    * in between, every planned face is rebuilt and all are drawn with closedState.
    */
   void render(float progress, class_638 world, class_2338 pos, class_4587 matrices, class_4597 consumers) {
      if (progress <= 1.0E-5F) { OpenableMesh.renderFaces(closed, world, pos, closedState, matrices, consumers); return; }
      if (progress >= 0.99999F) { OpenableMesh.renderFaces(opened, world, pos, openState, matrices, consumers); return; }
      var result = new ArrayList<OpenableMesh.Face>();
      for (int i = 0; i < plan.faces().size(); i++) {
         var motion = plan.faces().get(i);
         var shape = motion.at(progress);
         // Collapsing faces are skipped once their doubled area drops below 1e-16.
         if (OpenableAuthoredGateGeometry.area(shape) < 1.0E-16) continue;
         var face = templates.get(i);
         var q = face.quad();
         var data = q.method_3357().clone();
         // Vertex data holds four equal-length records; the first three ints of each are replaced
         // by the new position as float bits.
         int width = data.length / 4;
         for (int v = 0; v < 4; v++) {
            var p = shape.get(v);
            data[v * width] = Float.floatToRawIntBits((float) p.field_1352);
            data[v * width + 1] = Float.floatToRawIntBits((float) p.field_1351);
            data[v * width + 2] = Float.floatToRawIntBits((float) p.field_1350);
         }
         // The normal from the first three vertices picks the quad's direction through
         // class_2350.method_10142, while the quad's other settings are kept.
         var n = shape.get(1).method_1020(shape.get(0)).method_1036(shape.get(2).method_1020(shape.get(0))).method_1029();
         var adjusted = new class_777(data, q.method_3359(), class_2350.method_10142(n.field_1352, n.field_1351, n.field_1350), q.method_35788(), q.method_24874());
         result.add(new OpenableMesh.Face(adjusted, face.layer(), face.emissive()));
      }
      OpenableMesh.renderFaces(result, world, pos, closedState, matrices, consumers);
   }

   // Maps the quad's UVs bilinearly onto the sub-rectangle covered by the strip.
   private static OpenableMesh.Face withSubrectangleUv(OpenableMesh.Face face, List<class_243> strip) {
      var q = face.quad();
      var data = q.method_3357().clone();
      int width = data.length / 4;
      var points = OpenablePoseMesh.geometry(face).points();
      var origin = points.get(0);
      var u = points.get(1).method_1020(origin);
      var v = points.get(3).method_1020(origin);
      // s and t are the strip point's positions along edges 0 to 1 and 0 to 3, and ints 4 and 5
      // are blended from the four corners; a point halfway along edge 0 to 1 gets s = 0.5, t = 0
      // and the mean of vertices 0 and 1.
      for (int i = 0; i < 4; i++) {
         var rel = strip.get(i).method_1020(origin);
         var s = rel.method_1026(u) / u.method_1027();
         var t = rel.method_1026(v) / v.method_1027();
         for (int attr = 4; attr <= 5; attr++) {
            var interpolated = Float.intBitsToFloat(q.method_3357()[attr]) * (1 - s) * (1 - t)
                  + Float.intBitsToFloat(q.method_3357()[width + attr]) * s * (1 - t)
                  + Float.intBitsToFloat(q.method_3357()[2 * width + attr]) * s * t
                  + Float.intBitsToFloat(q.method_3357()[3 * width + attr]) * (1 - s) * t;
            data[i * width + attr] = Float.floatToRawIntBits((float) interpolated);
         }
      }
      return new OpenableMesh.Face(new class_777(data, q.method_3359(), q.method_3358(), q.method_35788(), q.method_24874()), face.layer(), face.emissive());
   }

}
