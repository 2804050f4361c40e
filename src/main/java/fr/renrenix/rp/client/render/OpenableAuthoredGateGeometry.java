/*
 * Fits one FaceMotion per face of an authored fence gate so its mesh can move between the closed
 * and open poses. fit first matches both quad lists one to one against the faces the models
 * predict, then branches by wood: bamboo regroups the quads with OpenablePoseGeometry.fit, warped
 * slices the closed panel into strips, and dark_oak and jungle map elements through fixed tables
 * and bestCorners. Any failed count, match or surface check yields null instead of a Plan.
 */
package fr.renrenix.rp.client.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.minecraft.class_243;

/**
 * Fits per-face motions between the closed and open quads of an authored fence gate, checked
 * against the faces expected from its closed and open models.
 */
final class OpenableAuthoredGateGeometry {
   private static final double EPS = 1.0 / 65_536.0;
   /**
    * The 24 corner mappings of a unit cube under rotations, built once for bestCorners.
    */
   private static final List<int[]> CUBE_ROTATIONS = cubeRotations();

   private OpenableAuthoredGateGeometry() {}

   /**
    * from holds the starting vertices and to the end vertices in the same order; template indexes
    * the closed quads, or the open ones when opened is true.
    */
   record FaceMotion(boolean opened, int template, List<class_243> from, List<class_243> to,
         OpenableAnimationMath.Transform turn) {
      FaceMotion { from = List.copyOf(from); to = List.copyOf(to); }

      /**
       * Rotates to back by the full turn, blends each from vertex toward that by p, then applies p
       * of the turn, so p = 0 gives from and p = 1 gives to. An identity turn makes a straight
       * blend; when from already equals the un-rotated to, as in bamboo, it is a pure rotation.
       */
      List<class_243> at(float p) {
         var inverse = new OpenableAnimationMath.Transform(turn.pivotX(), turn.pivotY(), turn.pivotZ(), turn.axis(), -turn.angleDegrees());
         var step = new OpenableAnimationMath.Transform(turn.pivotX(), turn.pivotY(), turn.pivotZ(), turn.axis(), turn.angleDegrees() * p);
         var result = new ArrayList<class_243>();
         for (int v = 0; v < 4; v++) result.add(OpenableMeshGeometry.rotate(from.get(v).method_35590(OpenableMeshGeometry.rotate(to.get(v), inverse), p), step));
         return result;
      }
   }

   record Plan(List<FaceMotion> faces) { Plan { faces = List.copyOf(faces); } }
   /**
    * Quad vertex (v + shift) % 4 lies on model vertex v.
    */
   private record Matched(int index, int shift) {}

   static Plan fit(String wood, OpenableAuthoredGateModels.Pair models, List<OpenablePoseGeometry.Quad> closed,
         List<OpenablePoseGeometry.Quad> opened) {
      var closedFaces = OpenableAuthoredGateModels.faces(models.closed(), models.turn());
      var openFaces = OpenableAuthoredGateModels.faces(models.opened(), models.turn());
      var matchedClosed = match(closedFaces, closed);
      var matchedOpen = match(openFaces, opened);
      if (matchedClosed == null || matchedOpen == null) return null;
      if (wood.equals("bamboo")) return bamboo(closed, opened, models.turn());
      if (wood.equals("warped")) return warped(models, closedFaces, openFaces, matchedClosed, matchedOpen, closed, opened);
      if (!wood.equals("dark_oak") && !wood.equals("jungle")) return null;

      // Closed element index to open element index, where -1 means the element shrinks to a point;
      // the dark_oak table depends on whether closed element 0 tops out below y = 0.9.
      var templateElement = wood.equals("dark_oak")
            ? (models.closed().elements().get(0).high().field_1351 < 0.9 ? new int[]{0, 1, 2, 6, 7, 3, 4, 5} : new int[]{0, 1, 6, 2, 7, 3, 4, 5})
            : new int[]{4, 3, -1, 2, 0, -1, 1};
      var faces = new ArrayList<FaceMotion>();
      for (int src = 0; src < templateElement.length; src++) {
         // Rigid elements only blend; the others also rotate about a facing-0 pivot turned with
         // the gate.
         boolean rigid = wood.equals("dark_oak") ? src < 2 : src == 0 || src == 6;
         var turn = rigid ? identity() : wood.equals("dark_oak")
               ? turn(models.turn(), new class_243(15.0 / 16.0, 0.0, 0.5), OpenableAnimationMath.Axis.Y, 90.0F)
               : turn(models.turn(), new class_243(1.0 / 16.0, 29.0 / 32.0, 0.5), OpenableAnimationMath.Axis.Z, -90.0F);
         int dst = templateElement[src];
         // Cube rotation that best lines up the turned closed element with its open element.
         int[] perm = dst < 0 ? null : bestCorners(models.closed().elements().get(src), models.opened().elements().get(dst), models.turn(), turn);
         class_243 collapsed = null;
         // A shrinking element ends at the center of open element 2 when src is 2, else of open
         // element 0.
         if (dst < 0) {
            var source = models.opened().elements().get(src == 2 ? 2 : 0);
            collapsed = rotate(source.low().method_1019(source.high()).method_1021(0.5), models.turn());
         }
         for (int face = 0; face < closedFaces.size(); face++) {
            var ref = closedFaces.get(face);
            if (ref.element() != src) continue;
            var proof = matchedClosed.get(face);
            var from = closed.get(proof.index).points();
            var to = new class_243[4];
            int[] source = OpenableAuthoredGateModels.CORNERS.get(ref.side());
            // Writing at (v + shift) % 4 keeps to in the quad's own vertex order, matching from.
            for (int v = 0; v < 4; v++) to[((v + proof.shift) % 4)] = dst < 0 ? collapsed
                  : rotate(models.opened().elements().get(dst).corner(perm[source[v]]), models.turn());
            faces.add(new FaceMotion(false, proof.index, from, Arrays.asList(to), turn));
         }
      }
      // Shrunken faces have zero area at p = 1 and are dropped before the end pose is compared
      // with the real open quads.
      var gameFaces = faces.stream().map(f -> f.at(1.0F)).filter(p -> area(p) > 1e-12).toList();
      if (!sameSurfaces(gameFaces, opened.stream().map(OpenablePoseGeometry.Quad::points).toList())) return null;
      return new Plan(faces);
   }

   /**
    * The 12 fixed faces stay; each of the 2 moving groups, plus one end cap chosen for it, becomes
    * opened faces that rotate from their un-rotated copies to the open quads.
    */
   private static Plan bamboo(List<OpenablePoseGeometry.Quad> closed, List<OpenablePoseGeometry.Quad> opened, int facing) {
      var fittedClosed = closed.stream().map(q -> new OpenablePoseGeometry.Quad("shape", q.points())).toList();
      var fittedOpen = opened.stream().map(q -> new OpenablePoseGeometry.Quad("shape", q.points())).toList();
      var fitted = OpenablePoseGeometry.fit(fittedClosed, fittedOpen, 1.0F, OpenableAnimationMath.Axis.Y, true);
      if (fitted == null || fitted.fixed().size() != 12 || fitted.motions().size() != 2 || fitted.endOnly().size() != 2) return null;
      var faces = new ArrayList<FaceMotion>();
      for (int i : fitted.fixed()) faces.add(new FaceMotion(false, i, closed.get(i).points(), closed.get(i).points(), identity()));
      var endCaps = new HashSet<>(fitted.endOnly());
      for (var motion : fitted.motions()) {
         // A group needs 13 source faces, a turn of exactly plus or minus 90 degrees and a squared
         // leftover translation of at most 2^-32.
         if (motion.source().size() != 13 || Math.abs(motion.transform().angleDegrees()) != 90.0F || motion.translation().method_1027() > 1.0 / (1 << 16) / (1 << 16)) return null;
         var turn = motion.transform();
         var inverse = new OpenableAnimationMath.Transform(turn.pivotX(), turn.pivotY(), turn.pivotZ(), turn.axis(), -turn.angleDegrees());
         var target = new ArrayList<>(motion.target());
         int best = -1;
         // A cap belongs to this group when, turned back and with facing undone, it lies on x =
         // 0.5 within z 7/16 to 9/16 and its normal points from the pivot toward x = 0.5; a pivot
         // at x = 0.1 needs a cap normal with positive x.
         for (int end : endCaps) {
            var local = opened.get(end).points().stream().map(p -> OpenableMeshGeometry.rotate(p, inverse)).map(p -> rotate(p, -facing)).toList();
            if (!local.stream().allMatch(p -> Math.abs(p.field_1352 - 0.5) < EPS && p.field_1350 >= 7.0 / 16.0 - EPS && p.field_1350 <= 9.0 / 16.0 + EPS)) continue;
            var outward = local.get(1).method_1020(local.get(0)).method_1036(local.get(2).method_1020(local.get(0)));
            var pivot = rotate(new class_243(turn.pivotX(), 0.0, turn.pivotZ()), -facing);
            if (outward.field_1352 * (0.5 - pivot.field_1352) > 0.0) {
               best = end;
               break;
            }
         }
         if (best < 0) return null;
         endCaps.remove(best);
         target.add(best);
         for (int face : target) {
            var from = opened.get(face).points();
            faces.add(new FaceMotion(true, face, from.stream().map(p -> OpenableMeshGeometry.rotate(p, inverse)).toList(), from, turn));
         }
      }
      // Every end cap must be claimed by one group, or the fit fails.
      return endCaps.isEmpty() ? new Plan(faces) : null;
   }

   // Splits the closed panel into eight strips; each strip face moves from its slice of the
   // panel to its matched open face, while the remaining open faces stay in place.
   private static Plan warped(OpenableAuthoredGateModels.Pair models, List<OpenableAuthoredGateModels.Face> closedFaces,
         List<OpenableAuthoredGateModels.Face> openFaces, List<Matched> matchedClosed, List<Matched> matchedOpen,
         List<OpenablePoseGeometry.Quad> closed, List<OpenablePoseGeometry.Quad> opened) {
      var faces = new ArrayList<FaceMotion>();
      var panel = models.closed().elements().get(0);
      // preorder lists elements from low to high x and rank inverts it, so element 2 gets the
      // second eighth and element 1 the last.
      int[] preorder = {0, 2, 4, 5, 7, 6, 3, 1};
      int[] rank = new int[8];
      for (int i = 0; i < preorder.length; i++) rank[preorder[i]] = i;
      for (int f = 0; f < openFaces.size(); f++) {
         var ref = openFaces.get(f);
         int element = ref.element();
         var end = matchedOpen.get(f);
         var to = opened.get(end.index).points();
         if (element < 8) {
            // One eighth of the panel's x extent, with the panel's full y and z extent.
            double width = (panel.high().field_1352 - panel.low().field_1352) / 8.0;
            var strip = new OpenableAuthoredGateModels.Element(new class_243(panel.low().field_1352 + rank[element] * width, panel.low().field_1351, panel.low().field_1350),
                  new class_243(panel.low().field_1352 + (rank[element] + 1) * width, panel.high().field_1351, panel.high().field_1350), null, panel.sides());
            int sourceFace = -1;
            for (int s = 0; s < closedFaces.size(); s++) if (closedFaces.get(s).element() == 0 && closedFaces.get(s).side().equals(ref.side())) {
               sourceFace = s;
               break;
            }
            if (sourceFace < 0) return null;
            var source = matchedClosed.get(sourceFace);
            var from = new class_243[4];
            var settled = new class_243[4];
            int[] source2D = OpenableAuthoredGateModels.CORNERS.get(ref.side());
            for (int v = 0; v < 4; v++) {
               from[(v + source.shift) % 4] = rotate(strip.corner(source2D[v]), models.turn());
               // The open quad is reordered from its own shift to the closed face's shift so both
               // lists share the closed quad's vertex order.
               settled[(v + source.shift) % 4] = to.get((v + end.shift) % 4);
            }
            faces.add(new FaceMotion(false, source.index, Arrays.asList(from), Arrays.asList(settled), identity()));
         } else {
            faces.add(new FaceMotion(true, end.index, to, to, identity()));
         }
      }
      // Exactly 60 faces, one per open face, are required.
      return faces.size() == 60 ? new Plan(faces) : null;
   }

   /**
    * Greedy: each model face takes the first unused quad equal to it, vertex for vertex within
    * EPS, under some cyclic shift, and a non-finite coordinate never matches. Null when the counts
    * differ or a face finds no quad.
    */
   private static List<Matched> match(List<OpenableAuthoredGateModels.Face> facts, List<OpenablePoseGeometry.Quad> faces) {
      if (facts.size() != faces.size()) return null;
      var taken = new boolean[faces.size()];
      var result = new ArrayList<Matched>();
      for (var fact : facts) {
         Matched found = null;
         for (int i = 0; i < faces.size() && found == null; i++) {
            if (taken[i]) continue;
            for (int shift = 0; shift < 4; shift++) {
               boolean same = true;
               for (int v = 0; v < 4; v++) {
                  var point = faces.get(i).points().get((v + shift) % 4);
                  if (!finite(point) || point.method_1025(fact.points().get(v)) > EPS * EPS) {
                     same = false;
                     break;
                  }
               }
               if (same) {
                  found = new Matched(i, shift);
                  break;
               }
            }
         }
         if (found == null) return null;
         taken[found.index] = true;
         result.add(found);
      }
      return result;
   }

   static boolean sameSurfaces(List<List<class_243>> a, List<List<class_243>> b) {
      return OpenablePoseGeometry.equivalent(a.stream().map(p -> new OpenablePoseGeometry.Quad("shape", p)).toList(),
            b.stream().map(p -> new OpenablePoseGeometry.Quad("shape", p)).toList());
   }

   /**
    * Sums squared distances between each source corner, turned by facing then by turn, and its
    * mapped target corner turned by facing; the lowest sum wins and ties keep the earlier
    * permutation.
    */
   private static int[] bestCorners(OpenableAuthoredGateModels.Element source, OpenableAuthoredGateModels.Element target,
         int facing, OpenableAnimationMath.Transform turn) {
      int[] best = null;
      double score = Double.POSITIVE_INFINITY;
      for (int[] permutation : CUBE_ROTATIONS) {
         double current = 0.0;
         for (int c = 0; c < 8; c++) current += OpenableMeshGeometry.rotate(rotate(source.corner(c), facing), turn)
               .method_1025(rotate(target.corner(permutation[c]), facing));
         if (current < score) {
            score = current;
            best = permutation;
         }
      }
      return best;
   }

   /**
    * Corner index bit 2 - axis holds the coordinate along that axis; each output axis copies input
    * axis p[axis], flipped where mask has its bit set. Keeping only parity times flip sign of +1
    * leaves rotations without mirroring: 6 axis orders times 4 masks gives 24.
    */
   private static List<int[]> cubeRotations() {
      var result = new ArrayList<int[]>();
      for (int a = 0; a < 3; a++) for (int b = 0; b < 3; b++) {
         if (b == a) continue;
         for (int c = 0; c < 3; c++) {
            if (c == a || c == b) continue;
            // The order (0,1,2) gives -((-1)(-1)(-2)/2) = 1, while an odd order such as (1,0,2)
            // gives -1.
            int parity = -((a - b) * (b - c) * (a - c) / 2);
            for (int mask = 0; mask < 8; mask++) {
               int sign = Integer.bitCount(mask) % 2 == 0 ? 1 : -1;
               if (parity * sign != 1) continue;
               int[] p = {a, b, c};
               int[] mapping = new int[8];
               for (int corner = 0; corner < 8; corner++) for (int axis = 0; axis < 3; axis++) {
                  // Parsed as (corner >> (2 - p[axis])) & 1.
                  int bit = corner >> 2 - p[axis] & 1;
                  if ((mask & 1 << axis) != 0) bit = 1 - bit;
                  mapping[corner] |= bit << 2 - axis;
               }
               result.add(mapping);
            }
         }
      }
      return List.copyOf(result);
   }

   /**
    * The pivot turns about the block center; a Z axis becomes X at 90 and 270 and the angle flips
    * from 180 on, so facing 270 with Z and -90 gives X and 90.
    */
   private static OpenableAnimationMath.Transform turn(int facing, class_243 pivot, OpenableAnimationMath.Axis axis, float angle) {
      var p = rotate(pivot, facing);
      if (axis == OpenableAnimationMath.Axis.Z) {
         int quadrant = Math.floorMod(facing, 360);
         axis = quadrant % 180 == 0 ? OpenableAnimationMath.Axis.Z : OpenableAnimationMath.Axis.X;
         if (quadrant >= 180) angle = -angle;
      }
      return new OpenableAnimationMath.Transform(p.field_1352, p.field_1351, p.field_1350, axis, angle);
   }

   private static OpenableAnimationMath.Transform identity() { return new OpenableAnimationMath.Transform(0.0, 0.0, 0.0, OpenableAnimationMath.Axis.Y, 0.0F); }
   private static class_243 rotate(class_243 p, int facing) { return OpenableMeshGeometry.rotate(p, new OpenableAnimationMath.Transform(0.5, 0.0, 0.5, OpenableAnimationMath.Axis.Y, facing)); }
   /**
    * Sum of the cross-product lengths of triangles 0-1-2 and 0-2-3, twice the area of a planar
    * quad; callers compare it with tiny thresholds to spot collapsed faces.
    */
   static double area(List<class_243> p) { return p.get(1).method_1020(p.get(0)).method_1036(p.get(2).method_1020(p.get(0))).method_1033() + p.get(2).method_1020(p.get(0)).method_1036(p.get(3).method_1020(p.get(0))).method_1033(); }
   private static boolean finite(class_243 p) { return Double.isFinite(p.field_1352) && Double.isFinite(p.field_1351) && Double.isFinite(p.field_1350); }
}
