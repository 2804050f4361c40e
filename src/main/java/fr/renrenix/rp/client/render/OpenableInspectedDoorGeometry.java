/*
 * Matches a door mesh in its closed pose against the same mesh in its opened pose and derives a
 * Y-axis quarter turn that carries one onto the other. fit tries both signs of a 90° turn, seeds
 * candidate offsets from pairs of large faces of similar area, counts faces that line up, solves
 * the pivot for that turn and offset, and keeps the plan with the smallest endpoint error.
 * fitHeavyLower instead requires an exact one-to-one pairing of a 33-quad lower mesh after undoing
 * a shared turn, and sorts each pair by how far it slides. The helpers same, translated and area
 * serve both paths, and sameGeometry uses same for an order-independent mesh comparison.
 */
package fr.renrenix.rp.client.render;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_243;

/** Exact special fits for inspected door meshes. */
final class OpenableInspectedDoorGeometry {
	/**
	 * Distance tolerance of 1/512, about 0.00195; its square, 1/262144, is the per-vertex limit
	 * used by same.
	 */
	private static final double EPSILON = 1.0 / 512.0;
	/**
	 * 1/64 = 0.015625, the default ceiling on endpointError for an accepted plan.
	 */
	private static final double MAX_DETAIL_ADJUSTMENT = 1.0 / 64.0;
	/**
	 * Wider ceiling used only by fitInspected for the one item id it checks.
	 */
	private static final double HEAVY_DETAIL_ADJUSTMENT = 0.01875;
	/**
	 * Slack added to every tolerance so that values near a limit still pass; its square is the
	 * per-point threshold in fitHeavyLower.
	 */
	private static final double BAKED_FLOAT_ERROR = 1.0e-7;

	/**
	 * Result of fit: the chosen turn, how many closed quads matched under it, their summed area,
	 * and the worst vertex distance between the two meshes.
	 */
	record Plan(OpenableAnimationMath.Transform transform, int matchedFaces, double matchedArea, double endpointError) {}
	/**
	 * targetInClosedSpace keeps the four opened vertices, rotated back by the common turn and
	 * cyclically reordered so that index i pairs with closed vertex i.
	 */
	record LowerFace(int targetIndex, List<class_243> targetInClosedSpace) {}
	record HeavyLowerPlan(OpenableAnimationMath.Transform transform, List<LowerFace> faces) {
		/**
		 * Blends a closed-pose vertex with its stored target by progress, so each lower face
		 * follows its own translation on top of the shared turn.
		 */
		class_243 localPoint(int face, int vertex, class_243 source, float progress) {
			return source.method_35590(faces.get(face).targetInClosedSpace.get(vertex), progress);
		}
	}

	private OpenableInspectedDoorGeometry() {}

	/**
	 * Builds the fixed heavy-door turn. The hinge-side pivot (0.125, 0, 0.125 or 0.875) is rotated
	 * about the block centre (0.5, 0, 0.5) by the facing angle, for example -90 for SOUTH. The
	 * result turns +90° about that point for a LEFT hinge and -90° otherwise.
	 */
	static OpenableAnimationMath.Transform heavyTransform(
			OpenableAnimationMath.Cardinal facing,
			OpenableAnimationMath.Hinge hinge
	) {
		double angle = switch (facing) {
			case EAST -> 0.0;
			case SOUTH -> -90.0;
			case WEST -> -180.0;
			case NORTH -> -270.0;
		};
		class_243 pivot = new class_243(0.125,0,hinge == OpenableAnimationMath.Hinge.LEFT ? 0.125 : 0.875);
		pivot = OpenableMeshGeometry.rotate(
				pivot,
				new OpenableAnimationMath.Transform(0.5,0,0.5,OpenableAnimationMath.Axis.Y,(float)angle)
		);
		return new OpenableAnimationMath.Transform(
				pivot.field_1352, 0, pivot.field_1350,
				OpenableAnimationMath.Axis.Y,
				hinge == OpenableAnimationMath.Hinge.LEFT ? 90.0F : -90.0F
		);
	}

	/**
	 * Treats two turns as equal when the axes match, the angles differ by under 1e-6, and the
	 * pivots agree within 1e-12 under method_1025.
	 */
	static boolean sameTurn(
			OpenableAnimationMath.Transform first,
			OpenableAnimationMath.Transform second
	) {
		return first.axis() == second.axis()
				&& Math.abs(first.angleDegrees() - second.angleDegrees()) < 1.0e-6
				&& new class_243(first.pivotX(), first.pivotY(), first.pivotZ())
						.method_1025(new class_243(
								second.pivotX(), second.pivotY(), second.pivotZ())) < 1.0e-12;
	}

	/**
	 * After undoing the common turn, every closed lower quad must map to exactly one opened quad
	 * by a pure horizontal translation. The fit is therefore a bijection, not a minimum-error guess,
	 * and retains all translations.
	 */
	static HeavyLowerPlan fitHeavyLower(
			List<OpenablePoseGeometry.Quad> closed,
			List<OpenablePoseGeometry.Quad> opened,
			OpenableAnimationMath.Transform commonTurn
	) {
		// Only the exact 33-quad layout qualifies; any other count gives null rather than a
		// partial plan.
		if (closed.size() != 33 || opened.size() != 33) {
			return null;
		}
		// The inverse keeps the pivot's X and Z, forces Y to 0, and negates the angle, so opened
		// quads are brought back into the closed frame before they are compared.
		OpenableAnimationMath.Transform inverse = new OpenableAnimationMath.Transform(
				commonTurn.pivotX(), 0.0, commonTurn.pivotZ(),
				commonTurn.axis(), -commonTurn.angleDegrees()
		);
		List<OpenablePoseGeometry.Quad> restoredOpen = opened.stream()
				.map(quad -> new OpenablePoseGeometry.Quad("", quad.points().stream()
						.map(point -> OpenableMeshGeometry.rotate(point, inverse))
						.toList()))
				.toList();
		List<LowerFace> faces = new ArrayList<>();
		Set<Integer> used = new HashSet<>();
		int fixed = 0;
		int latchPlate = 0;
		int lowerBoard = 0;
		// Comes to about 0.0646, and is the only non-zero slide above the latch plate's 0.0039
		// that a face may have.
		double boardTravel = Math.sqrt(1.06885376) / 16.0;
		for (OpenablePoseGeometry.Quad closedQuad : closed) {
			int match = -1;
			LowerFace matchingTarget = null;
			double matchingTranslation = 0.0;
			for (int candidate = 0; candidate < restoredOpen.size(); candidate++) {
				// Each of the four cyclic starts is tried, so a match does not depend on which
				// vertex an opened quad lists first.
				for (int first = 0; first < 4; first++) {
					List<class_243> ordered = new ArrayList<>();
					for (int point = 0; point < 4; point++) {
						ordered.add(restoredOpen.get(candidate).points().get((point + first) % 4));
					}
					class_243 translation = ordered.get(0).method_1020(closedQuad.points().get(0));
					// The candidate is rejected when the first-vertex translation is not finite,
					// has a vertical part, or is longer than boardTravel. This keeps every match
					// to a horizontal slide no farther than the board.
					if (!Double.isFinite(translation.method_1027())
							|| Math.abs(translation.field_1351) > BAKED_FLOAT_ERROR
							|| translation.method_1033() > boardTravel + BAKED_FLOAT_ERROR) {
						continue;
					}
					boolean allPoints = true;
					// Every other vertex must have the same translation within 1e-14 squared,
					// which is about 1e-7, so the whole quad moves rigidly.
					for (int point = 1; point < 4; point++) {
						if (ordered.get(point).method_1020(closedQuad.points().get(point))
								.method_1025(translation) > 9.999999999999998e-15) {
							allPoints = false;
						}
					}
					if (allPoints) {
						// A second fit for the same closed quad, whether on another candidate or
						// another start of the same one, makes the pairing ambiguous, and the
						// whole plan is dropped.
						if (matchingTarget != null) {
							return null;
						}
						match = candidate;
						matchingTarget = new LowerFace(candidate, List.copyOf(ordered));
						matchingTranslation = translation.method_1033();
					}
				}
			}
			// used.add fails when an earlier closed quad already took this opened quad, which
			// enforces the one-to-one mapping.
			if (matchingTarget == null || !used.add(match)) {
				return null;
			}
			// Each pair is sorted by slide length: near zero is fixed, about 0.0039 is the latch
			// plate, boardTravel is the lower board, and any other length rejects the mesh.
			if (matchingTranslation < BAKED_FLOAT_ERROR) {
				fixed++;
			} else if (Math.abs(matchingTranslation - 0.0039) < BAKED_FLOAT_ERROR) {
				latchPlate++;
			} else if (Math.abs(matchingTranslation - boardTravel) < BAKED_FLOAT_ERROR) {
				lowerBoard++;
			} else {
				return null;
			}
			faces.add(matchingTarget);
		}
		// The exact split 24 + 5 + 4 = 33 must hold; a mesh with the right count but a different
		// mix returns null.
		return fixed == 24 && latchPlate == 5 && lowerBoard == 4
				&& used.size() == 33
				? new HeavyLowerPlan(commonTurn, List.copyOf(faces)) : null;
	}

	/** Fit with the default detail tolerance. */
	static Plan fit(
			List<OpenablePoseGeometry.Quad> closed,
			List<OpenablePoseGeometry.Quad> opened,
			float applicableRollSign
	) {
		// Up to a quarter pixel of detail offset must not disqualify the exact transform.
		return fit(closed, opened, applicableRollSign, MAX_DETAIL_ADJUSTMENT);
	}

	/** Uses the wider heavy-door detail tolerance for conquest:heavy_wooden_door. */
	static Plan fitInspected(
			String itemId,
			List<OpenablePoseGeometry.Quad> closed,
			List<OpenablePoseGeometry.Quad> opened,
			float applicableRollSign
	) {
		double maximumDetail = "conquest:heavy_wooden_door".equals(itemId)
				? HEAVY_DETAIL_ADJUSTMENT : MAX_DETAIL_ADJUSTMENT;
		return fit(closed, opened, applicableRollSign, maximumDetail);
	}

	private static Plan fit(
			List<OpenablePoseGeometry.Quad> closed,
			List<OpenablePoseGeometry.Quad> opened,
			float applicableRollSign,
			double maximumDetailAdjustment
	) {
		// Meshes outside 5 to 256 quads are rejected; the search below grows roughly with closed ×
		// opened × closed × opened.
		if (closed.size() < 5 || opened.size() < 5 || closed.size() > 256 || opened.size() > 256) {
			return null;
		}
		Plan best = null;
		// A zero or positive sign counts as +1, so the +90 case is tried first when the sign is
		// not negative.
		float sign = applicableRollSign < 0.0F ? -1.0F : 1.0F;
		for (float angle : new float[] {90.0F * sign, -90.0F * sign}) {
			OpenableAnimationMath.Transform quarter = new OpenableAnimationMath.Transform(
					0, 0, 0, OpenableAnimationMath.Axis.Y, angle
			);
			List<OpenablePoseGeometry.Quad> rotatedClosed = closed.stream()
					.map(quad -> new OpenablePoseGeometry.Quad("", quad.points().stream()
							.map(point -> OpenableMeshGeometry.rotate(point, quarter))
							.toList()))
					.toList();
			// Offsets are keyed to 1/1024 in X and Z, so several anchor pairs giving the same
			// offset are scored only once for each angle.
			Set<String> offsets = new HashSet<>();
			for (int anchor = 0; anchor < closed.size(); anchor++) {
				// Only faces whose area is 0.5 or more can seed an offset, and the opened anchor's
				// area must lie within 0.005 of it.
				if (area(closed.get(anchor)) < 0.5) {
					continue;
				}
				for (OpenablePoseGeometry.Quad openAnchor : opened) {
					if (Math.abs(area(openAnchor) - area(closed.get(anchor))) > 0.005) {
						continue;
					}
					class_243 offset = openAnchor.center().method_1020(rotatedClosed.get(anchor).center());
					// Offsets with vertical drift above EPSILON, or with method_1027 above 9.0,
					// are skipped before the costly matching.
					if (Math.abs(offset.field_1351) > EPSILON || offset.method_1027() > 9.0) {
						continue;
					}
					String key = Math.round(offset.field_1352 * 1024.0)
							+ ":" + Math.round(offset.field_1350 * 1024.0);
					if (!offsets.add(key)) {
						continue;
					}
					// Each opened quad can be claimed at most once; a closed quad with no partner
					// is skipped rather than failing the offset.
					List<Integer> unmatched = new ArrayList<>();
					for (int index = 0; index < opened.size(); index++) {
						unmatched.add(index);
					}
					int matched = 0;
					double area = 0;
					Set<String> axes = new HashSet<>();
					double highest = Double.NEGATIVE_INFINITY;
					double lowest = Double.POSITIVE_INFINITY;
					for (int index = 0; index < rotatedClosed.size(); index++) {
						OpenablePoseGeometry.Quad translated = translated(rotatedClosed.get(index), offset);
						int found = -1;
						for (int candidate : unmatched) {
							if (same(translated, opened.get(candidate))) {
								found = candidate;
								break;
							}
						}
						if (found < 0) {
							continue;
						}
						// Removed by value, because remove(int) would drop by position.
						unmatched.remove(Integer.valueOf(found));
						matched++;
						area += area(closed.get(index));
						OpenablePoseGeometry.Quad quad = closed.get(index);
						class_243 normal = quad.points().get(1).method_1020(quad.points().get(0))
								.method_1036(quad.points().get(2).method_1020(quad.points().get(0))).method_1029();
						axes.add(Math.round(normal.field_1352) + ":"
								+ Math.round(normal.field_1351) + ":" + Math.round(normal.field_1350));
						for (class_243 point : quad.points()) {
							lowest = Math.min(lowest, point.field_1351);
							highest = Math.max(highest, point.field_1351);
						}
					}
					// Require a nearly complete structural exterior, not only one matching face.
					if (matched < 5 || area < 1.9 || axes.size() < 3 || highest - lowest < 0.99) {
						continue;
					}
					// Solves offset = M·pivot in XZ with M = [[1−c, −s], [s, 1−c]]. For 90°, c =
					// 0, s = 1 and det = 2, so offset (1, 0) gives pivot (0.5, −0.5).
					double radians = Math.toRadians(angle);
					double cosine = Math.cos(radians);
					double sine = Math.sin(radians);
					// For an angle of ±90 this is 2, never zero, so the division below is safe;
					// the finiteness check only guards unusual angles.
					double determinant = (1.0 - cosine) * (1.0 - cosine) + sine * sine;
					double pivotX = ((1.0 - cosine) * offset.field_1352 + sine * offset.field_1350) / determinant;
					double pivotZ = (-sine * offset.field_1352 + (1.0 - cosine) * offset.field_1350) / determinant;
					if (!Double.isFinite(pivotX) || !Double.isFinite(pivotZ)
							|| Math.abs(pivotX) > 3.0 || Math.abs(pivotZ) > 3.0) {
						continue;
					}
					// The error is measured on the whole turned mesh, not only the matched faces,
					// so unmatched detail still counts.
					List<OpenablePoseGeometry.Quad> global = rotatedClosed.stream()
							.map(quad -> translated(quad, offset)).toList();
					// Passing the ceiling lets endpointError stop early as soon as any point goes
					// past it.
					double endpointError = endpointError(
							global, opened, maximumDetailAdjustment + BAKED_FLOAT_ERROR);
					if (!Double.isFinite(endpointError)
							|| endpointError > maximumDetailAdjustment + BAKED_FLOAT_ERROR) {
						continue;
					}
					Plan candidate = new Plan(
							new OpenableAnimationMath.Transform(pivotX, 0, pivotZ,
									OpenableAnimationMath.Axis.Y, angle),
							matched, area, endpointError
					);
					// A plan replaces the current best only when its error is lower by more than
					// 1e-6, or when it ties within 1e-6 and matches more faces; otherwise the
					// earlier plan stays.
					if (best == null || endpointError < best.endpointError - 1.0e-6
							|| (Math.abs(endpointError - best.endpointError) <= 1.0e-6
									&& candidate.matchedFaces > best.matchedFaces)) {
						best = candidate;
					}
				}
			}
		}
		return best;
	}

	/**
	 * For each vertex of either mesh it finds the closest vertex of the other mesh and keeps the
	 * worst such squared value, so the result runs both ways. It gives infinity as soon as that
	 * value exceeds limit, and returns its square root.
	 */
	private static double endpointError(
			List<OpenablePoseGeometry.Quad> first,
			List<OpenablePoseGeometry.Quad> second,
			double detailAdjustment
	) {
		double limit = detailAdjustment * detailAdjustment;
		double worstScaled = 0.0;
		// Both directions are needed, because extra geometry in only one mesh would be missed by a
		// one-way check.
		for (List<List<OpenablePoseGeometry.Quad>> sides : List.of(
				List.of(first, second), List.of(second, first))) {
			List<class_243> candidates = sides.get(1).stream()
					.flatMap(quad -> quad.points().stream()).toList();
			for (OpenablePoseGeometry.Quad quad : sides.get(0)) {
				for (class_243 point : quad.points()) {
					double best = Double.POSITIVE_INFINITY;
					for (class_243 candidate : candidates) {
						best = Math.min(best, point.method_1025(candidate));
					}
					worstScaled = Math.max(worstScaled, best);
					if (!Double.isFinite(worstScaled) || worstScaled > limit) {
						return Double.POSITIVE_INFINITY;
					}
				}
			}
		}
		return Math.sqrt(worstScaled);
	}

	/** True when two meshes contain the same quads, independent of editor order or vertex winding. */
	static boolean sameGeometry(
			List<OpenablePoseGeometry.Quad> first,
			List<OpenablePoseGeometry.Quad> second
	) {
		// Each quad in first must claim a distinct quad in second through same; equal sizes plus
		// the claims make a one-to-one matching.
		if (first.size() != second.size()) {
			return false;
		}
		List<OpenablePoseGeometry.Quad> remaining = new ArrayList<>(second);
		for (OpenablePoseGeometry.Quad left : first) {
			int found = -1;
			for (int index = 0; index < remaining.size(); index++) {
				if (same(left, remaining.get(index))) {
					found = index;
					break;
				}
			}
			if (found < 0) {
				return false;
			}
			// Removed by index, so a duplicate quad in first needs its own duplicate in second.
			remaining.remove(found);
		}
		return remaining.isEmpty();
	}

	private static OpenablePoseGeometry.Quad translated(OpenablePoseGeometry.Quad quad, class_243 offset) {
		return new OpenablePoseGeometry.Quad("", quad.points().stream()
				.map(point -> point.method_1019(offset)).toList());
	}

	private static double area(OpenablePoseGeometry.Quad quad) {
		return quad.points().get(1).method_1020(quad.points().get(0))
				.method_1036(quad.points().get(3).method_1020(quad.points().get(0)))
				.method_1033();
	}

	/**
	 * Checks the four cyclic alignments of second against first, with each vertex pair held to a
	 * squared distance of 1/262144, which is 1/512 of distance.
	 */
	private static boolean same(OpenablePoseGeometry.Quad first, OpenablePoseGeometry.Quad second) {
		for (int start = 0; start < 4; start++) {
			boolean matches = true;
			for (int index = 0; index < 4; index++) {
				double distance = first.points().get(index)
						.method_1025(second.points().get((index + start) % 4));
				// A NaN distance fails this test, so non-finite vertices never match.
				if (!Double.isFinite(distance) || distance > (1.0 / 262_144.0)) {
					matches = false;
					break;
				}
			}
			if (matches) {
				return true;
			}
		}
		return false;
	}
}
