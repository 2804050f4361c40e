/*
 * Draws a JusticeCrystalBlockEntity as a textured, fully lit octahedron that bobs and spins with
 * world time, plus three small orbiting shards when the camera is within InGameRenderLodPolicy's
 * detail distance. method_3569 sets up the transforms and calls drawOctahedron. drawOctahedron
 * builds four sides through octahedronSide, and each side emits two triangles through triangle and
 * vertex into one textured buffer.
 */
package fr.renrenix.rp.client.render;

import fr.renrenix.rp.blocks.JusticeCrystalBlockEntity;

import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5614;
import net.minecraft.class_7833;
import net.minecraft.class_827;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class JusticeCrystalBlockEntityRenderer implements class_827<JusticeCrystalBlockEntity> {
	private static final class_2960 CRYSTAL_TEXTURE = new class_2960("renrenix_rp", "textures/block/table_magique_crystal.png");
	/**
	 * RGB components in 0..1, scaled to 0..255 in vertex.
	 */
	private static final float[] CORE_RED = {1.0F, 0.06F, 0.09F};
	private static final float[] DARK_RED = {0.55F, 0.015F, 0.025F};
	private static final float[] GOLD_RED = {1.0F, 0.36F, 0.08F};

	public JusticeCrystalBlockEntityRenderer(class_5614.class_5615 context) {
	}

	@Override
	public void method_3569(
		JusticeCrystalBlockEntity crystal,
		float tickDelta,
		class_4587 matrices,
		class_4597 providers,
		int light,
		int overlay
	) {
		// Without a world the animation clock is just tickDelta.
		long worldTime = crystal.method_10997() == null ? 0L : crystal.method_10997().method_8510();
		// tickDelta adds the fraction of the current tick so motion stays smooth between ticks.
		float animation = worldTime + tickDelta;
		class_4588 vertices = providers.getBuffer(class_1921.method_42600(CRYSTAL_TEXTURE));
		int fullLight = 0x00F000F0;
		matrices.method_22903();
		// Bobs around 0.59 ± 0.045 blocks with a period of 2π/0.085 ≈ 74 ticks; the spin below is
		// 2.4° per tick, one turn in 150 ticks.
		matrices.method_22904(0.5D, 0.59D + Math.sin(animation * 0.085D) * 0.045D, 0.5D);
		matrices.method_22907(class_7833.field_40716.rotationDegrees(animation * 2.4F));
		// Stretches y by 1.08 and squeezes z to 0.78, so the crystal is flattened along one
		// horizontal axis.
		matrices.method_22905(1.0F, 1.08F, 0.78F);
		drawOctahedron(matrices.method_23760(), vertices, fullLight, 0.0F, 0.30F, 0.0F, 0.29F, 0.55F,
			CORE_RED, DARK_RED);
		matrices.method_22909();

		// The squared distance from the block position to the camera picks the detail level;
		// beyond 24 blocks shardCount is 0 and the loop is skipped.
		double distanceSquared = crystal.method_11016()
			.method_19770(class_310.method_1551().field_1773.method_19418().method_19326());
		int shardCount = InGameRenderLodPolicy.orbitShardCount(distanceSquared);
		for (int index = 0; index < shardCount; index++) {
			matrices.method_22903();
			// Shards sit at heights 0.88, 0.905 and 0.93, are turned 120° apart and pushed 0.34
			// outward before their own bob, so the rotation carries them around the center.
			matrices.method_22904(0.5D, 0.88D + index * 0.025D, 0.5D);
			matrices.method_22907(class_7833.field_40716.rotationDegrees(animation * 1.55F + index * 120.0F));
			matrices.method_22904(0.34D, Math.sin(animation * 0.11D + index) * 0.035D, 0.0D);
			drawOctahedron(matrices.method_23760(), vertices, fullLight, 0.0F, 0.0F, 0.0F,
				0.075F, 0.150F, GOLD_RED, DARK_RED);
			matrices.method_22909();
		}
	}

	private static void drawOctahedron(
		class_4587.class_4665 entry,
		class_4588 vertices,
		int light,
		float centerX,
		float centerY,
		float centerZ,
		float radius,
		float halfHeight,
		float[] upperColor,
		float[] lowerColor
	) {
		octahedronSide(entry, vertices, light, upperColor, lowerColor, centerX, centerY, centerZ,
			radius, halfHeight, 0);
		octahedronSide(entry, vertices, light, upperColor, lowerColor, centerX, centerY, centerZ,
			radius, halfHeight, 1);
		octahedronSide(entry, vertices, light, upperColor, lowerColor, centerX, centerY, centerZ,
			radius, halfHeight, 2);
		octahedronSide(entry, vertices, light, upperColor, lowerColor, centerX, centerY, centerZ,
			radius, halfHeight, 3);
	}

	private static void octahedronSide(
		class_4587.class_4665 entry,
		class_4588 vertices,
		int light,
		float[] topColor,
		float[] bottomColor,
		float centerX,
		float centerY,
		float centerZ,
		float radius,
		float halfHeight,
		int side
	) {
		// side 0..3 selects the equator corner at +X, +Z, −X or −Z.
		float currentX = switch (side) {
			case 0 -> centerX + radius;
			case 1 -> centerX;
			case 2 -> centerX - radius;
			default -> centerX;
		};
		float currentZ = switch (side) {
			case 0 -> centerZ;
			case 1 -> centerZ + radius;
			case 2 -> centerZ;
			default -> centerZ - radius;
		};
		// & 3 wraps side 3 back to 0 so the four sides close the ring.
		int nextSide = (side + 1) & 3;
		float nextX = switch (nextSide) {
			case 0 -> centerX + radius;
			case 1 -> centerX;
			case 2 -> centerX - radius;
			default -> centerX;
		};
		float nextZ = switch (nextSide) {
			case 0 -> centerZ;
			case 1 -> centerZ + radius;
			case 2 -> centerZ;
			default -> centerZ - radius;
		};
		// The upper triangle runs apex, current, next; the lower one lists next before current, so
		// the mirrored face winds the same way seen from outside.
		triangle(entry, vertices, light, topColor, centerX, centerY + halfHeight, centerZ,
			currentX, centerY, currentZ, nextX, centerY, nextZ);
		triangle(entry, vertices, light, bottomColor, centerX, centerY - halfHeight, centerZ,
			nextX, centerY, nextZ,
			currentX, centerY, currentZ);
	}

	private static void triangle(
		class_4587.class_4665 entry,
		class_4588 vertices,
		int light,
		float[] color,
		float ax,
		float ay,
		float az,
		float bx,
		float by,
		float bz,
		float cx,
		float cy,
		float cz
	) {
		// The face normal is (b−a)×(c−a), normalized only when its length exceeds 0.0001 so a
		// degenerate triangle never divides by zero.
		float ux = bx - ax;
		float uy = by - ay;
		float uz = bz - az;
		float vx = cx - ax;
		float vy = cy - ay;
		float vz = cz - az;
		float nx = uy * vz - uz * vy;
		float ny = uz * vx - ux * vz;
		float nz = ux * vy - uy * vx;
		float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		if (length > 0.0001F) {
			nx /= length;
			ny /= length;
			nz /= length;
		}

		// Four vertices go out with c repeated, so the triangle is sent as four vertices; the apex
		// maps to the top middle of the texture and the base to its bottom corners.
		vertex(entry, vertices, ax, ay, az, 0.5F, 0.0F, light, nx, ny, nz, color);
		vertex(entry, vertices, bx, by, bz, 0.0F, 1.0F, light, nx, ny, nz, color);
		vertex(entry, vertices, cx, cy, cz, 1.0F, 1.0F, light, nx, ny, nz, color);
		vertex(entry, vertices, cx, cy, cz, 1.0F, 1.0F, light, nx, ny, nz, color);
	}

	private static void vertex(
		class_4587.class_4665 entry,
		class_4588 vertices,
		float x,
		float y,
		float z,
		float u,
		float v,
		int light,
		float nx,
		float ny,
		float nz,
		float[] color
	) {
		// Color is rounded from 0..1 to 0..255 with a fixed alpha of 238; the normal is passed
		// with the entry's Matrix3f, alongside the position matrix.
		Matrix4f position = entry.method_23761();
		Matrix3f normal = entry.method_23762();
		vertices.method_22918(position, x, y, z)
			.method_1336(Math.round(color[0] * 255.0F), Math.round(color[1] * 255.0F),
				Math.round(color[2] * 255.0F), 238)
			.method_22913(u, v)
			.method_22922(class_4608.field_21444)
			.method_22916(light)
			.method_23763(normal, nx, ny, nz)
			.method_1344();
	}
}
