/*
 * Keeps the latest archer state sent by the server (a text, a target entity id and a focus flag)
 * in static fields. It draws the text on the HUD below the crosshair and draws a line marker above
 * the target in the world. The state counts only while fresh, meaning it arrived within the last
 * 800 ms on a live connection, so the server has to keep resending it. Connection init and
 * disconnect clear the state. adjustFov narrows the field of view while the focus flag is set.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.client.magic.visual.MagicShaderCompatibility;
import fr.renrenix.rp.jobs.archer.ArcherPackets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_4587;
import net.minecraft.class_4588;

/** Private visual state for the Archer; targets and camera changes exist only client-side. */
public final class ArcherClientEffects {
	/**
	 * Holds the HUD text, the target entity id (-1 for none), the focus flag and the arrival time
	 * of the last packet. These are written only on the client thread.
	 */
	private static String mark = "";
	private static int targetId = -1;
	private static boolean ultimate;
	private static long updated;

	private ArcherClientEffects() {
	}

	public static void initialize() {
		ClientPlayNetworking.registerGlobalReceiver(ArcherPackets.STATE, (client, handler, buf, sender) -> {
			// The read order must match how the server writes the packet: a string of up to 160
			// characters, then a boolean, then an optional varint target id that defaults to -1
			// when absent.
			String text = buf.method_10800(160);
			boolean focus = buf.readBoolean();
			int target = buf.isReadable() ? buf.method_10816() : -1;
			// The packet is decoded on the network thread and applied on the client thread.
			// Packets from a connection that has since been replaced are dropped by comparing
			// handlers.
			client.execute(() -> {
				if (client.method_1562() != handler) return;
				mark = text; targetId = target; ultimate = focus; updated = System.currentTimeMillis();
			});
		});
		ClientPlayConnectionEvents.INIT.register((handler, client) -> clear());
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
		WorldRenderEvents.AFTER_ENTITIES.register(ArcherClientEffects::renderMark);
		HudRenderCallback.EVENT.register((draw, tickDelta) -> {
			var client = class_310.method_1551();
			if (!fresh() || client.field_1724 == null || client.field_1690.field_1842 || mark.isBlank()) return;
			// The text is trimmed to the window width minus 24 pixels, centred horizontally and
			// placed 28 pixels below the screen centre.
			draw.method_25300(client.field_1772, client.field_1772.method_27523(mark,
							Math.max(0, client.method_22683().method_4486() - 24)),
					client.method_22683().method_4486() / 2, client.method_22683().method_4502() / 2 + 28, 0xE4D39A);
		});
	}

	private static void renderMark(WorldRenderContext context) {
		var client = class_310.method_1551();
		// Skips drawing when the state is stale, when there is no target, player or world, when
		// the render context lacks consumers or matrices, or during the shader compatibility
		// shadow pass.
		if (!fresh() || targetId < 0 || client.field_1724 == null || client.field_1687 == null
				|| client.field_1690.field_1842 || context.consumers() == null || context.matrixStack() == null
				|| MagicShaderCompatibility.shadowPass()) return;
		var entity = client.field_1687.method_8469(targetId);
		if (!(entity instanceof class_1309 target)) return;
		// Rejects targets that fail the entity checks, or whose squared distance exceeds 64
		// squared (that is, a distance beyond 64), or that fail the player's method_6057 check.
		if (!target.method_5805() || target.method_5767() || target.method_31481()
				|| target.method_5858(client.field_1724) > 64.0 * 64.0 || !client.field_1724.method_6057(target)) return;
		var camera = context.camera().method_19326();
		// The marker sits at the interpolated entity position, raised by the entity height plus
		// 0.5.
		var position = target.method_30950(context.tickDelta()).method_1031(0, target.method_17682() + .5, 0);
		// Casts a ray from the camera to the marker point and draws only when the hit type equals
		// field_1333.
		if (client.field_1687.method_17742(new class_3959(camera, position, class_3959.class_3960.field_17558,
				class_3959.class_242.field_1348, client.field_1724)).method_17783() != class_239.class_240.field_1333) return;
		var matrices = context.matrixStack();
		// Push and pop are paired in finally, so the shared matrix stack is restored even if
		// drawing throws.
		matrices.method_22903();
		try {
			matrices.method_22904(position.field_1352 - camera.field_1352,
					position.field_1351 - camera.field_1351,
					position.field_1350 - camera.field_1350);
			// Applies the camera rotation so the flat lines face the camera.
			matrices.method_22907(context.camera().method_23767());
			// Scale grows with distance as 1 + d/40, capped at 2.5; for example, d = 20 gives 1.5,
			// and d = 60 or more gives 2.5.
			float scale = (float) Math.min(2.5, 1 + Math.sqrt(target.method_5707(camera)) / 40);
			matrices.method_22905(scale, scale, scale);
			var vertices = context.consumers().getBuffer(class_1921.method_23594());
			// The first four lines form a diamond with a half-width of 0.21, the next two form a
			// small cross, and the last two form a chevron below.
			line(vertices, matrices, -0.21f, 0, 0, 0.21f, 0xE5BE63);
			line(vertices, matrices, 0, 0.21f, 0.21f, 0, 0xE5BE63);
			line(vertices, matrices, 0.21f, 0, 0, -0.21f, 0xE5BE63);
			line(vertices, matrices, 0, -0.21f, -0.21f, 0, 0xE5BE63);
			line(vertices, matrices, -0.08f, 0, 0.08f, 0, 0xFFF4D8);
			line(vertices, matrices, 0, -0.08f, 0, 0.08f, 0xFFF4D8);
			line(vertices, matrices, -0.11f, -0.34f, 0, -0.43f, 0xE5BE63);
			line(vertices, matrices, 0, -0.43f, 0.11f, -0.34f, 0xE5BE63);
		} finally {
			matrices.method_22909();
		}
	}

	private static void line(class_4588 vertices, class_4587 matrices,
			float x1, float y1, float x2, float y2, int color) {
		var pose = matrices.method_23760();
		// Both vertices of a segment share a normal equal to the segment's unit direction.
		float dx = x2 - x1, dy = y2 - y1, length = (float) Math.sqrt(dx * dx + dy * dy);
		for (float[] point : new float[][]{{x1, y1}, {x2, y2}}) {
			// Unpacks the 0xRRGGBB colour into channels with alpha 255.
			vertices.method_22918(pose.method_23761(), point[0], point[1], 0)
					.method_1336(color >> 16 & 255, color >> 8 & 255, color & 255, 255)
					.method_23763(pose.method_23762(), dx / length, dy / length, 0).method_1344();
		}
	}

	public static double adjustFov(double fov) {
		var client = class_310.method_1551();
		// Returns fov unchanged unless the state is fresh, the focus flag is set and the player
		// passes method_6115.
		return fresh() && ultimate && client.field_1724 != null && client.field_1724.method_6115()
				? focusFov(fov, client.field_1690.method_42454().method_41753()) : fov;
	}

	/** Narrows the field of view by up to 4%, scaled by the clamped accessibility factor. */
	public static double focusFov(double fov, double accessibilityScale) {
		// For example, fov 70 with scale 1 gives 67.2, scale 0.5 gives 68.6, and NaN or infinity
		// counts as 0, leaving fov unchanged.
		return fov * (1 - .04 * Math.max(0, Math.min(1,
				Double.isFinite(accessibilityScale) ? accessibilityScale : 0)));
	}

	private static void clear() {
		mark = ""; targetId = -1; ultimate = false; updated = 0;
	}

	private static boolean fresh() {
		// The 800 ms window means the state expires unless the server sends another update.
		return System.currentTimeMillis() - updated < 800 && class_310.method_1551().method_1562() != null;
	}
}
