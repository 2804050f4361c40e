/*
 * Draws animated beacon-like glows at fixed block positions received from a sync buffer. readSync
 * decodes and clamps the entries and swaps the whole list into a volatile field in one write.
 * render, hooked by register to the last world render event, reads that snapshot each frame and
 * skips lights in other worlds, out of range or outside the frustum. It draws at most 64 of the
 * rest through drawBeacon, which builds cones, sweep shells, spheres and rings as colored vertices
 * into one shared buffer that is finished once per frame; clear empties the list.
 */
package fr.renrenix.rp.client.render;

import fr.renrenix.rp.client.BoatCinematicState;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1921;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class FixedLightClientRenderer {
	/**
	 * Caps the lights drawn per frame; lights skipped for world, distance or frustum do not count
	 * toward it.
	 */
	private static final int MAX_RENDERED_LIGHTS = 64;
	private static final Quaternionf ROTATION_X_68 = class_7833.field_40714.rotationDegrees(68.0F);
	private static final Quaternionf ROTATION_Z_64 = class_7833.field_40718.rotationDegrees(64.0F);
	/**
	 * One shared consumer set over a single 524288-sized buffer, reused every frame and finished
	 * at the end of render.
	 */
	private static final class_4597.class_4598 RENDER_CONSUMERS = class_4597.method_22991(new class_287(524288));
	/**
	 * Replaced whole and never mutated in place: render takes one reference and iterates it, so a
	 * readSync that runs meanwhile cannot change a list mid-frame.
	 */
	private static volatile List<FixedLight> lights = List.of();

	private FixedLightClientRenderer() {}

	public static void register() {
		// Runs after the rest of the world has been drawn, so the glows overlay the scene.
		WorldRenderEvents.LAST.register(FixedLightClientRenderer::render);
	}

	public static void clear() {
		lights = List.of();
	}

	public static void readSync(class_2540 buf) {
		// Count is clamped to 0..256 so a negative or huge value cannot size the list or the loop;
		// a wire count of 300 reads only 256 entries and leaves the rest of the buffer unread.
		int count = Math.min(256, Math.max(0, buf.method_10816()));
		List<FixedLight> updated = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			String id = buf.method_10800(32);
			class_2960 world = class_2960.method_12829(buf.method_10800(128));
			// Java evaluates arguments left to right, so the three ints, the float radius (clamped
			// 0.5..32) and the varint distance (clamped 16..2048) are read in wire order; the
			// phase seed is the id's hash, giving each id its own pulse offset.
			updated.add(new FixedLight(world, buf.readInt(), buf.readInt(), buf.readInt(), Math.max(0.5F, Math.min(32.0F, buf.readFloat())), Math.max(16, Math.min(2048, buf.method_10816())), id.hashCode()));
		}
		// Copies into an immutable list and publishes it with a single volatile write.
		lights = List.copyOf(updated);
	}

	private static void render(WorldRenderContext context) {
		// Reads the volatile field once so the whole frame works on one consistent list.
		List<FixedLight> snapshot = lights;
		if (context.world() == null || context.camera() == null || snapshot.isEmpty())
			return;

		class_2960 currentWorld = context.world().method_27983().method_29177();
		class_243 camera = context.camera().method_19326();
		class_4604 frustum = context.frustum();
		class_4587 matrices = context.matrixStack();
		// During the boat cinematic every light stays visible out to at least 600 blocks.
		boolean cinematic = BoatCinematicState.active();
		// vertices doubles as a flag: it stays null until the first light passes every test, so a
		// frame with nothing to draw takes no buffer and leaves the matrices untouched.
		class_4588 vertices = null;
		float night = 0.0F;
		float rotationDegrees = 0.0F;
		float animation = 0.0F;
		int rendered = 0;
		try {
			for (FixedLight light : snapshot) {
				if (rendered >= MAX_RENDERED_LIGHTS)
					break;
				if (!currentWorld.equals(light.world()))
					continue;
				double sourceX = light.x() + 0.5D;
				double sourceY = light.y() + 0.5D;
				double sourceZ = light.z() + 0.5D;
				double offsetX = sourceX - camera.field_1352;
				double offsetY = sourceY - camera.field_1351;
				double offsetZ = sourceZ - camera.field_1350;
				double distanceSquared = offsetX * offsetX + offsetY * offsetY + offsetZ * offsetZ;
				// Range is compared as a square so rejected lights cost no square root.
				double maximumDistance = cinematic ? Math.max(light.visibilityDistance(), 600.0D) : light.visibilityDistance();
				if (distanceSquared > maximumDistance * maximumDistance)
					continue;
				if (frustum != null && !frustum.method_23093(light.renderBounds()))
					continue;

				// Time, night strength, rotation and the camera-relative translation are set up
				// once per frame, on the first visible light; the entry opened here is closed in
				// the finally block.
				if (vertices == null) {
					double seconds = System.nanoTime() / 1_000_000_000.0D;
					night = nightStrength(context.world().method_8532());
					// 18 degrees per second, one full turn every 20 seconds.
					rotationDegrees = (float) (seconds * 18.0D % 360.0D);
					animation = (float) seconds;
					vertices = RENDER_CONSUMERS.getBuffer(class_1921.method_23593());
					matrices.method_22903();
					matrices.method_22904(-camera.field_1352, -camera.field_1351, -camera.field_1350);
				}
				double distance = Math.sqrt(distanceSquared);
				// Fades over the last 20% of range, kept between 8 and 25 blocks: range 128 gives
				// fadeLength 25, so fading starts at 103 and a light 115.5 away gets visibility
				// 0.5; range 16 gives 8, so fading starts at 8.
				double fadeLength = Math.min(25.0D, Math.max(8.0D, maximumDistance * 0.20D));
				double fadeStartDistance = maximumDistance - fadeLength;
				float visibility = distance <= fadeStartDistance ? 1.0F : (float) ((maximumDistance - distance) / fadeLength);
				visibility = Math.max(0.0F, Math.min(1.0F, visibility));
				float apparentRadius = light.radius();
				// Radius breathes around 0.96 with amplitude 0.025 by day and 0.07 at full night
				// (0.89..1.03); the 0.075 factor gives a period of about 84 seconds, and phaseSeed
				// offsets each light.
				float pulse = 0.96F + (float) Math.sin(animation * 0.075D + light.phaseSeed()) * (0.025F + night * 0.045F);
				apparentRadius *= pulse;

				// A separate entry per light keeps its translation from leaking into the next
				// light.
				matrices.method_22903();
				matrices.method_22904(sourceX, sourceY, sourceZ);
				drawBeacon(matrices, vertices, apparentRadius, night, rotationDegrees, visibility);
				matrices.method_22909();
				rendered++;
			}
		} finally {
			// Closing only when vertices was set matches the one-time setup exactly, and runs even
			// if drawing throws.
			if (vertices != null) {
				matrices.method_22909();
				RENDER_CONSUMERS.method_22993();
			}
		}
	}

	/**
	 * Draws a beacon made of a vertical glint, a rotating sweep beam, three nested
	 * glow spheres and two slowly turning rings.
	 */
	private static void drawBeacon(class_4587 matrices, class_4588 vertices, float radius, float night, float rotationDegrees, float visibility) {
		// Glint height grows with radius but stays within 3..8 blocks.
		float glintHeight = Math.max(3.0F, Math.min(8.0F, radius * 1.35F));
		drawBeam(matrices.method_23760().method_23761(), vertices, radius, glintHeight, night, visibility);
		// The sweep beam spins inside its own entry, so the spheres drawn after it stay unrotated.
		matrices.method_22903();
		matrices.method_22907(class_7833.field_40716.rotationDegrees(rotationDegrees));
		// Length is 94 + 3×radius clamped to 70..145; FixedLight.renderBounds repeats this
		// formula, so change both together.
		float sweepLength = Math.max(70.0F, Math.min(145.0F, 94.0F + radius * 3.0F));
		drawSweepBeam(matrices.method_23760().method_23761(), vertices, radius, sweepLength, night, visibility);
		matrices.method_22909();
		// Large atmospheric shell
		drawSphere(matrices.method_23760().method_23761(), vertices, radius * 1.28F, 1.0F, 0.58F, 0.16F, (0.07F + night * 0.04F) * visibility, 10, 20);
		// Inner illuminating body
		drawSphere(matrices.method_23760().method_23761(), vertices, radius * 0.82F, 1.0F, 0.73F, 0.28F, (0.16F + night * 0.10F) * visibility, 9, 18);
		// Concentrated hot center
		drawSphere(matrices.method_23760().method_23761(), vertices, radius * 0.43F, 1.0F, 0.95F, 0.72F, (0.70F + night * 0.23F) * visibility, 8, 16);
		// The two rings turn at different speeds and directions (0.44× and −0.27× plus 125°) and
		// are tilted 68° about X and 64° about Z, so they cross instead of overlapping.
		matrices.method_22903();
		matrices.method_22907(class_7833.field_40716.rotationDegrees(rotationDegrees * 0.44F));
		matrices.method_22907(ROTATION_X_68);
		drawRing(matrices.method_23760().method_23761(), vertices, radius * 1.55F, Math.max(0.035F, radius * 0.035F), 1.0F, 0.70F, 0.26F, (0.09F + night * 0.045F) * visibility);
		matrices.method_22909();
		matrices.method_22903();
		matrices.method_22907(class_7833.field_40716.rotationDegrees(-rotationDegrees * 0.27F + 125.0F));
		matrices.method_22907(ROTATION_Z_64);
		drawRing(matrices.method_23760().method_23761(), vertices, radius * 1.22F, Math.max(0.030F, radius * 0.028F), 1.0F, 0.88F, 0.46F, (0.065F + night * 0.03F) * visibility);
		matrices.method_22909();
	}

	/**
	 * Two forward shells, a wide glow and a brighter narrow core, plus two shorter backward shells
	 * at 30% alpha, laid along local x so the caller's rotation sweeps them around.
	 */
	private static void drawSweepBeam(Matrix4f matrix, class_4588 vertices, float radius, float length, float night, float visibility) {
		float nightAlpha = (0.035F + night * 0.048F) * visibility;
		float coreAlpha = (0.12F + night * 0.13F) * visibility;
		float start = Math.max(0.12F, radius * 0.22F);
		drawSweepShell(matrix, vertices, 1.0F, start, length, 0.90F + radius * 0.12F, 1.0F, 0.67F, 0.20F, nightAlpha);
		drawSweepShell(matrix, vertices, 1.0F, start * 0.34F, length * 0.88F, 0.28F + radius * 0.05F, 1.0F, 0.96F, 0.74F, coreAlpha);
		drawSweepShell(matrix, vertices, -1.0F, start, length * 0.72F, 0.68F + radius * 0.09F, 1.0F, 0.67F, 0.20F, nightAlpha * 0.30F);
		drawSweepShell(matrix, vertices, -1.0F, start * 0.34F, length * 0.64F, 0.22F + radius * 0.04F, 1.0F, 0.96F, 0.74F, coreAlpha * 0.30F);
	}

	/**
	 * Four side faces of an open tapered box along x from x0 to x1, its square cross-section
	 * growing from startRadius to endRadius; direction −1 mirrors it onto negative x, and the far
	 * end fades to 16% of alpha.
	 */
	private static void drawSweepShell(Matrix4f matrix, class_4588 vertices, float direction, float startRadius, float length, float endRadius, float red, float green, float blue, float alpha) {
		float x0 = direction * startRadius;
		float x1 = direction * length;
		float innerEdge = startRadius;
		float outerEdge = endRadius;
		float endAlpha = alpha * 0.16F;
		sweepFace(vertices, matrix, x0, innerEdge, -innerEdge, x0, innerEdge, innerEdge, x1, outerEdge, outerEdge, x1, outerEdge, -outerEdge, red, green, blue, alpha, endAlpha);
		sweepFace(vertices, matrix, x0, -innerEdge, innerEdge, x0, -innerEdge, -innerEdge, x1, -outerEdge, -outerEdge, x1, -outerEdge, outerEdge, red, green, blue, alpha, endAlpha);
		sweepFace(vertices, matrix, x0, -innerEdge, -innerEdge, x0, innerEdge, -innerEdge, x1, outerEdge, -outerEdge, x1, -outerEdge, -outerEdge, red, green, blue, alpha, endAlpha);
		sweepFace(vertices, matrix, x0, innerEdge, innerEdge, x0, -innerEdge, innerEdge, x1, -outerEdge, outerEdge, x1, outerEdge, outerEdge, red, green, blue, alpha, endAlpha);
	}

	/**
	 * Emits one four-vertex face: the first two corners at nearAlpha and the last two at farAlpha,
	 * so color fades along the beam.
	 */
	private static void sweepFace(class_4588 vertices, Matrix4f matrix, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz, float red, float green, float blue, float nearAlpha, float farAlpha) {
		colorVertex(vertices, matrix, ax, ay, az, red, green, blue, nearAlpha);
		colorVertex(vertices, matrix, bx, by, bz, red, green, blue, nearAlpha);
		colorVertex(vertices, matrix, cx, cy, cz, red, green, blue, farAlpha);
		colorVertex(vertices, matrix, dx, dy, dz, red, green, blue, farAlpha);
	}

	/**
	 * Two nested vertical cones, a faint outer one at least 0.07 wide and a brighter inner one at
	 * least 0.035 wide.
	 */
	private static void drawBeam(Matrix4f matrix, class_4588 vertices, float radius, float height, float night, float visibility) {
		float outerRadius = Math.max(0.07F, radius * 0.09F);
		float innerRadius = Math.max(0.035F, radius * 0.035F);
		drawBeamShell(matrix, vertices, outerRadius, height, 1.0F, 0.66F, 0.20F, (0.030F + night * 0.020F) * visibility);
		drawBeamShell(matrix, vertices, innerRadius, height, 1.0F, 0.94F, 0.69F, (0.090F + night * 0.040F) * visibility);
	}

	/**
	 * Twelve faces around the axis, each starting a little below center (−0.3×radius) and
	 * narrowing to 35% of the radius at height, where alpha reaches 0.
	 */
	private static void drawBeamShell(Matrix4f matrix, class_4588 vertices, float radius, float height, float red, float green, float blue, float alpha) {
		int segments = 12;
		float bottom = -radius * 0.30F;
		for (int i = 0; i < segments; i++) {
			double a0 = Math.PI * 2.0D * i / segments;
			double a1 = Math.PI * 2.0D * (i + 1) / segments;
			float x0 = (float) Math.cos(a0) * radius;
			float z0 = (float) Math.sin(a0) * radius;
			float x1 = (float) Math.cos(a1) * radius;
			float z1 = (float) Math.sin(a1) * radius;
			colorVertex(vertices, matrix, x0, bottom, z0, red, green, blue, alpha);
			colorVertex(vertices, matrix, x1, bottom, z1, red, green, blue, alpha);
			colorVertex(vertices, matrix, x1 * 0.35F, height, z1 * 0.35F, red, green, blue, 0.0F);
			colorVertex(vertices, matrix, x0 * 0.35F, height, z0 * 0.35F, red, green, blue, 0.0F);
		}
	}

	/**
	 * Latitude bands from −π/2 to π/2 are split into longitude slices, one four-vertex cell each,
	 * so 10×20 gives 200 cells for the outer shell.
	 */
	private static void drawSphere(Matrix4f matrix, class_4588 vertices, float radius, float red, float green, float blue, float alpha, int latitudes, int longitudes) {
		for (int lat = 0; lat < latitudes; lat++) {
			double v0 = -Math.PI / 2.0D + Math.PI * lat / latitudes;
			double v1 = -Math.PI / 2.0D + Math.PI * (lat + 1) / latitudes;
			for (int lon = 0; lon < longitudes; lon++) {
				double u0 = Math.PI * 2.0D * lon / longitudes;
				double u1 = Math.PI * 2.0D * (lon + 1) / longitudes;
				sphereVertex(vertices, matrix, radius, v0, u0, red, green, blue, alpha);
				sphereVertex(vertices, matrix, radius, v0, u1, red, green, blue, alpha);
				sphereVertex(vertices, matrix, radius, v1, u1, red, green, blue, alpha);
				sphereVertex(vertices, matrix, radius, v1, u0, red, green, blue, alpha);
			}
		}
	}

	/**
	 * Turns latitude and longitude into a point on the sphere with y as the polar axis.
	 */
	private static void sphereVertex(class_4588 vertices, Matrix4f matrix, float radius, double latitude, double longitude, float red, float green, float blue, float alpha) {
		float horizontal = (float) Math.cos(latitude) * radius;
		float x = (float) Math.cos(longitude) * horizontal;
		float y = (float) Math.sin(latitude) * radius;
		float z = (float) Math.sin(longitude) * horizontal;
		colorVertex(vertices, matrix, x, y, z, red, green, blue, alpha);
	}

	/**
	 * Flat annulus of 48 faces in the local y=0 plane; the inner radius is kept at least 0.01, so
	 * a width larger than the radius still gives a ring.
	 */
	private static void drawRing(Matrix4f matrix, class_4588 vertices, float radius, float width, float red, float green, float blue, float alpha) {
		int segments = 48;
		float inner = Math.max(0.01F, radius - width);
		float outer = radius + width;
		for (int i = 0; i < segments; i++) {
			double a0 = Math.PI * 2.0D * i / segments;
			double a1 = Math.PI * 2.0D * (i + 1) / segments;
			colorVertex(vertices, matrix, (float) Math.cos(a0) * inner, 0.0F, (float) Math.sin(a0) * inner, red, green, blue, alpha);
			colorVertex(vertices, matrix, (float) Math.cos(a1) * inner, 0.0F, (float) Math.sin(a1) * inner, red, green, blue, alpha);
			colorVertex(vertices, matrix, (float) Math.cos(a1) * outer, 0.0F, (float) Math.sin(a1) * outer, red, green, blue, alpha);
			colorVertex(vertices, matrix, (float) Math.cos(a0) * outer, 0.0F, (float) Math.sin(a0) * outer, red, green, blue, alpha);
		}
	}

	private static void colorVertex(class_4588 vertices, Matrix4f matrix, float x, float y, float z, float red, float green, float blue, float alpha) {
		// Alpha is clamped here so every caller's computed alpha ends up within 0..1.
		vertices.method_22918(matrix, x, y, z).method_22915(red, green, blue, Math.max(0.0F, Math.min(1.0F, alpha))).method_1344();
	}

	/**
	 * Maps time of day to 0..1: 0 until 11500, ramps to 1 by 13500, holds until 22500, then falls
	 * to 0 by 23900; 12500 gives 0.5 and 23200 gives 0.5. floorMod folds negative or multi-day
	 * times into 0..23999.
	 */
	private static float nightStrength(long timeOfDay) {
		long time = Math.floorMod(timeOfDay, 24_000L);
		if (time < 11_500L) return 0.0F;
		if (time < 13_500L) return (time - 11_500L) / 2_000.0F;
		if (time < 22_500L) return 1.0F;
		if (time < 23_900L) return 1.0F - (time - 22_500L) / 1_400.0F;
		return 0.0F;
	}

	/**
	 * renderBounds is computed once at construction, so the per-frame frustum test reuses it.
	 */
	private record FixedLight(class_2960 world, int x, int y, int z, float radius, int visibilityDistance, int phaseSeed, class_238 renderBounds) {
		private FixedLight(
			class_2960 world,
			int x,
			int y,
			int z,
			float radius,
			int visibilityDistance,
			int phaseSeed
		) {
			this(world, x, y, z, radius, visibilityDistance, phaseSeed, renderBounds(x, y, z, radius));
		}

		/**
		 * Box centered on the block center: horizontally the sweep length plus its end radius, or
		 * 1.6×radius if larger; vertically at least 8 to cover the tallest glint. Radius 10 gives
		 * sweep 124, end radius 2.1, extents 126.1 horizontally and 16.4 vertically.
		 */
		private static class_238 renderBounds(int x, int y, int z, float radius) {
			double centerX = x + 0.5D;
			double centerY = y + 0.5D;
			double centerZ = z + 0.5D;
			double sweepLength = Math.max(70.0D, Math.min(145.0D, 94.0D + radius * 3.0D));
			double sweepEndRadius = 0.90D + radius * 0.12D;
			double horizontalExtent = Math.max(sweepLength + sweepEndRadius, radius * 1.60D);
			double verticalExtent = Math.max(8.0D, radius * 1.64D);
			return new class_238(
				centerX - horizontalExtent,
				centerY - verticalExtent,
				centerZ - horizontalExtent,
				centerX + horizontalExtent,
				centerY + verticalExtent,
				centerZ + horizontalExtent
			);
		}
	}
}
