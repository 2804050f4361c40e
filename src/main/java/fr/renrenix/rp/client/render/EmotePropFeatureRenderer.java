/*
 * Draws emote props on player models: a wooden mug held in the right hand while the TOAST emote
 * plays and two falling tears under the eyes during CRY. The feature renderer is registered for
 * each player renderer, and for every model it draws it looks up the player's current emote in
 * EmoteClientState and picks which prop to draw. In first person the local player sees neither
 * prop on their own model. The first-person mug goes through the static renderFirstPersonToastMug
 * instead, which reuses the same hand placement and mug geometry. The mug is built once from six
 * static model parts, each drawn with its own texture.
 */
package fr.renrenix.rp.client.render;

import fr.renrenix.rp.client.EmoteClientState;
import fr.renrenix.rp.client.ui.engine.component.minecraft.CharacterPreviewEntity;
import fr.renrenix.rp.emote.RenrenixEmote;
import fr.renrenix.rp.emote.EmoteTearAnimation;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.minecraft.class_1007;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_7833;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Runs as a feature layer on the player model, so the matrices it receives already carry that
 * model's transform and parts such as the head and right arm hold the current pose.
 */
public final class EmotePropFeatureRenderer extends class_3887<class_742, class_591<class_742>> {
	private static final class_2960 MUG_WOOD = new class_2960("renrenix_rp", "textures/item/emote_mug_v2_wood.png");
	private static final class_2960 MUG_METAL = new class_2960("renrenix_rp", "textures/item/emote_mug_v2_iron.png");
	private static final class_2960 MUG_ALE_TEXTURE = new class_2960("renrenix_rp", "textures/item/emote_mug_v2_ale.png");
	private static final class_2960 MUG_FOAM_TEXTURE = new class_2960("renrenix_rp", "textures/item/emote_mug_v2_foam.png");
	private static final class_2960 WHITE = new class_2960("minecraft", "textures/misc/white.png");
	/**
	 * Converts model pixels to block units: 1.35 pixels becomes 1.35 / 16 = 0.084375.
	 */
	private static final float MODEL_UNIT = 1.0F / 16.0F;

	/**
	 * Built once at class load and shared by every instance and by the static first-person path;
	 * the factory methods keep no state of their own.
	 */
	private static final class_630 MUG_BODY = createMugBody();
	private static final class_630 MUG_STAVES = createMugStaves();
	private static final class_630 MUG_HANDLE = createMugHandle();
	private static final class_630 MUG_HARDWARE = createMugHardware();
	private static final class_630 MUG_ALE = createMugAle();
	private static final class_630 MUG_FOAM = createMugFoam();

	private EmotePropFeatureRenderer(class_3883<class_742, class_591<class_742>> context) {
		super(context);
	}

	/**
	 * Only renderers that are player renderers get the layer, so the context passed to the
	 * constructor always supplies a player model with a head and a right arm.
	 */
	public static void register() {
		LivingEntityFeatureRendererRegistrationCallback.EVENT.register((entityType, entityRenderer, registrationHelper, context) -> {
			if (entityRenderer instanceof class_1007 playerRenderer) {
				registrationHelper.register(new EmotePropFeatureRenderer(playerRenderer));
			}
		});
	}

	/**
	 * Checks run in order: preview entities, invisible players and players with no emote draw
	 * nothing. CRY draws tears, TOAST draws the mug, and any other emote draws nothing.
	 */
	@Override
	public void method_4199(class_4587 matrices, class_4597 vertexConsumers, int light, class_742 player, float limbAngle, float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch) {
		if (player instanceof CharacterPreviewEntity) return;
		RenrenixEmote emote = EmoteClientState.emoteFor(player);
		if (player.method_5767() || emote == null) return;
		if (emote == RenrenixEmote.CRY) {
			// The local player's own tears are not drawn in first person.
			if (!isLocalFirstPerson(player)) renderTears(matrices, vertexConsumers, light, EmoteClientState.elapsedSecondsFor(player));
			return;
		}
		if (emote != RenrenixEmote.TOAST) return;
		// The local player's first-person mug is drawn by renderFirstPersonToastMug, so skipping
		// it here avoids drawing it twice.
		if (isLocalFirstPerson(player)) return;

		// Uses the posed model from this layer's context, so the mug follows the arm's current
		// animation.
		renderMugHeldByRightHand(matrices, vertexConsumers, light, this.method_17165().field_3401, false, 0.0F);
	}

	/**
	 * Checks the local emote state rather than a per-player lookup, and returns silently when
	 * there is no local player or its renderer is not a player renderer.
	 */
	public static void renderFirstPersonToastMug(class_4587 matrices, class_4597 vertexConsumers, int light, float swingProgress) {
		if (EmoteClientState.active() != RenrenixEmote.TOAST) return;
		class_310 client = class_310.method_1551();
		if (client.field_1724 == null) return;
		// Reaching the right arm through the local player's own renderer keeps the first-person
		// mug anchored the same way as in third person.
		Object rawRenderer = client.method_1561().method_3953(client.field_1724);
		if (!(rawRenderer instanceof class_1007 playerRenderer)) return;
		renderMugHeldByRightHand(matrices, vertexConsumers, light, playerRenderer.method_4038().field_3401, true, swingProgress);
	}

	/**
	 * Pushes the matrix stack, moves it into the arm's space, places the mug at the hand, then
	 * pops, so callers get their matrices back unchanged.
	 */
	private static void renderMugHeldByRightHand(class_4587 matrices, class_4597 vertexConsumers, int light, class_630 rightArm, boolean firstPerson, float swingProgress) {
		matrices.method_22903();
		rightArm.method_22703(matrices);
		// Offset from the arm's pivot toward the hand in block units; 0.51325 is about 8.2 model
		// pixels along the arm.
		matrices.method_46416(-0.036375F, 0.51325F, 0.0F);
		// Counter the arm's rotation so the mug keeps its own orientation at the hand.
		matrices.method_22907(class_7833.field_40714.rotation(-rightArm.field_3654));
		// The inverse rotations go X, then Y, then Z, the reverse of the part's Z-Y-X rotation. In
		// this order they cancel it exactly, leaving only the pivot and the hand offset.
		// Reordering them would leave a residual tilt.
		matrices.method_22907(class_7833.field_40716.rotation(-rightArm.field_3675));
		matrices.method_22907(class_7833.field_40718.rotation(-rightArm.field_3674));
		// In third person the mug is turned 180 degrees about Y. The first-person branch ends with
		// its own fixed turn and sets this to 0.
		float presentationYaw = 180.0F;
		// The swing angles from ToastMugGrip are added to the fixed 120-degree roll and 45-degree
		// yaw, so a swing progress that gives 0 leaves only the base grip angles.
		if (firstPerson) {
			float swingYaw = ToastMugGrip.firstPersonSwingYawDegrees(swingProgress);
			float swingRoll = ToastMugGrip.firstPersonSwingRollDegrees(swingProgress);
			matrices.method_22907(class_7833.field_40716.rotationDegrees(135.0F));
			matrices.method_22907(class_7833.field_40714.rotationDegrees(-200.0F));
			matrices.method_22907(class_7833.field_40718.rotationDegrees(-(120.0F + swingRoll)));
			matrices.method_22907(class_7833.field_40716.rotationDegrees(-(45.0F + swingYaw)));
			matrices.method_22907(class_7833.field_40718.rotationDegrees(180.0F));
			presentationYaw = 0.0F;
		}
		matrices.method_22907(class_7833.field_40716.rotationDegrees(presentationYaw));
		// The scale is applied before the final shift, so the shift of 0.240625 (3.85 pixels) is
		// itself shrunk to about 3.39 pixels.
		matrices.method_22905(0.88F, 0.88F, 0.88F);
		matrices.method_46416(0.0296875F, 0.240625F, -0.0F);
		renderMug(matrices, vertexConsumers, light);
		matrices.method_22909();
	}

	/**
	 * Both tears share one vertex buffer on the white texture. Their colour comes from the
	 * per-vertex tint in tearVertex.
	 */
	private void renderTears(class_4587 matrices, class_4597 vertexConsumers, int light, float elapsedSeconds) {
		class_4588 vertices = vertexConsumers.getBuffer(class_1921.method_23580(WHITE));
		// The eyes sit 1.35 pixels either side of the head's centre. The right stream passes 0.18
		// instead of 0 as the second sample argument, so the two tears are sampled differently at
		// the same moment.
		drawTearStream(matrices, vertices, light, -1.35F, EmoteTearAnimation.sample(elapsedSeconds, 0.0F));
		drawTearStream(matrices, vertices, light, 1.35F, EmoteTearAnimation.sample(elapsedSeconds, 0.18F));
	}

	/**
	 * Moves to the eye: 3.1 pixels up from the head pivot and 4.18 pixels forward, just in front
	 * of the face. It then cancels the head's rotation in X, Y, Z order so the tear falls straight
	 * down in the body's frame even when the head turns.
	 */
	private void drawTearStream(class_4587 matrices, class_4588 vertices, int light, float eyeX, EmoteTearAnimation.Sample animation) {
		class_630 head = this.method_17165().field_3398;
		matrices.method_22903();
		head.method_22703(matrices);
		matrices.method_46416(eyeX * MODEL_UNIT, -3.1F * MODEL_UNIT, -4.18F * MODEL_UNIT);
		matrices.method_22907(class_7833.field_40714.rotation(-head.field_3654));
		matrices.method_22907(class_7833.field_40716.rotation(-head.field_3675));
		matrices.method_22907(class_7833.field_40718.rotation(-head.field_3674));
		drawFallingTear(matrices.method_23760(), vertices, light, animation);
		matrices.method_22909();
	}

	/**
	 * The player is matched to the local player by UUID. The player counts as local first person
	 * only when the camera perspective is also first person, so in third-person views the local
	 * player does see their own props.
	 */
	private static boolean isLocalFirstPerson(class_742 player) {
		class_310 client = class_310.method_1551();
		return client.field_1724 != null
			&& client.field_1724.method_5667().equals(player.method_5667())
			&& client.field_1690.method_31044().method_31034();
	}

	/**
	 * Builds one diamond-shaped quad centred at the sample's fall distance and stretched
	 * vertically by the sample's stretch factor. With stretch 1 it is 1.24 pixels tall and 0.5
	 * pixels wide.
	 */
	private static void drawFallingTear(class_4587.class_4665 entry, class_4588 vertices, int light, EmoteTearAnimation.Sample animation) {
		Matrix4f position = entry.method_23761();
		Matrix3f normal = entry.method_23762();
		// A small negative Z keeps the quad just in front of the eye's origin plane.
		float z = -0.02F * MODEL_UNIT;
		float centerY = animation.fallDistance() * MODEL_UNIT;
		float halfHeight = 0.62F * animation.stretch() * MODEL_UNIT;
		float halfWidth = 0.25F * MODEL_UNIT;
		float x = 0.0F;
		// Sample alpha is scaled to at most 205 and clamped to 0..255. For example, 1.0 gives 205
		// and 0.5 gives round(102.5) = 103.
		int alpha = Math.max(0, Math.min(255, Math.round(animation.alpha() * 205.0F)));

		// Vertices go top, left, bottom, right around the diamond. The UVs map the texture's edge
		// midpoints onto the diamond's points, so the winding must stay consistent for the quad to
		// face forward.
		tearVertex(vertices, position, normal, x, centerY - halfHeight, z, 0.5F, 0.0F, light, alpha);
		tearVertex(vertices, position, normal, x - halfWidth, centerY, z, 0.0F, 0.5F, light, alpha);
		tearVertex(vertices, position, normal, x, centerY + halfHeight, z, 0.5F, 1.0F, light, alpha);
		tearVertex(vertices, position, normal, x + halfWidth, centerY, z, 1.0F, 0.5F, light, alpha);
	}

	private static void tearVertex(class_4588 vertices, Matrix4f position, Matrix3f normal, float x, float y, float z, float u, float v, int light, int alpha) {
		// Every tear vertex uses the same blue tint and a normal pointing toward negative Z, with
		// the alpha varying the fade.
		vertices.method_22918(position, x, y, z).method_1336(76, 145, 224, alpha).method_22913(u, v).method_22922(class_4608.field_21444).method_22916(light)
			.method_23763(normal, 0.0F, 0.0F, -1.0F).method_1344();
	}

	/**
	 * Each part gets its own buffer for its texture, so the six mug parts can use different
	 * textures in one pass.
	 */
	private static void renderPart(class_630 part, class_2960 texture, class_4587 matrices, class_4597 vertexConsumers, int light) {
		class_4588 vertices = vertexConsumers.getBuffer(class_1921.method_23578(texture));
		part.method_22698(matrices, vertices, light, class_4608.field_21444);
	}

	/**
	 * Draws the parts in a fixed order: wooden shell, staves and handle, then the metal bands,
	 * then the ale and foam on top. All six share the same matrices, so they stay aligned.
	 */
	private static void renderMug(class_4587 matrices, class_4597 vertexConsumers, int light) {
		renderPart(MUG_BODY, MUG_WOOD, matrices, vertexConsumers, light);
		renderPart(MUG_STAVES, MUG_WOOD, matrices, vertexConsumers, light);
		renderPart(MUG_HANDLE, MUG_WOOD, matrices, vertexConsumers, light);
		renderPart(MUG_HARDWARE, MUG_METAL, matrices, vertexConsumers, light);
		renderPart(MUG_ALE, MUG_ALE_TEXTURE, matrices, vertexConsumers, light);
		renderPart(MUG_FOAM, MUG_FOAM_TEXTURE, matrices, vertexConsumers, light);
	}

	/**
	 * Two overlapping boxes, one wider in X and one deeper in Z, form a cross-shaped section with
	 * clipped corners, spanning x 0.45 to 3.95 and z -1.9 to 1.9 in model pixels. Two thin boxes
	 * of the same cross shape form the base lip.
	 */
	private static class_630 createMugBody() {
		class_5609 data = new class_5609();
		data.method_32111().method_32117(
			"octagonal_barrel_body",
			class_5606.method_32108()
				.method_32101(0, 0).method_32098(0.45F, -6.35F, -1.45F, 3.5F, 5.4F, 2.9F, class_5605.field_27715)
				.method_32101(0, 0).method_32098(0.85F, -6.35F, -1.9F, 2.7F, 5.4F, 3.8F, class_5605.field_27715)
				.method_32101(0, 12).method_32098(0.55F, -0.95F, -1.55F, 3.3F, 0.52F, 3.1F, class_5605.field_27715)
				.method_32101(0, 12).method_32098(0.78F, -0.95F, -1.8F, 2.84F, 0.52F, 3.6F, class_5605.field_27715),
			class_5603.field_27701
		);
		// The child is looked up by the name it was added under, so the two strings must stay
		// equal. Coordinates are in model pixels on a 32 by 32 texture.
		return class_5607.method_32110(data, 32, 32).method_32109().method_32086("octagonal_barrel_body");
	}

	/**
	 * Sixteen thin strips, four per face, straddle the body faces at z -1.98 and 1.88 and at x
	 * 0.35 and 3.95. They are spaced 0.62 pixels apart along X and 0.6 pixels apart along Z.
	 */
	private static class_630 createMugStaves() {
		class_5609 data = new class_5609();
		data.method_32111().method_32117(
			"raised_staves",
			class_5606.method_32108()
				.method_32101(0, 0).method_32098(0.94F, -6.18F, -1.98F, 0.46F, 5.08F, 0.1F, class_5605.field_27715)
				.method_32101(5, 0).method_32098(1.56F, -6.18F, -1.98F, 0.46F, 5.08F, 0.1F, class_5605.field_27715)
				.method_32101(10, 0).method_32098(2.18F, -6.18F, -1.98F, 0.46F, 5.08F, 0.1F, class_5605.field_27715)
				.method_32101(15, 0).method_32098(2.8F, -6.18F, -1.98F, 0.46F, 5.08F, 0.1F, class_5605.field_27715)
				.method_32101(0, 0).method_32098(0.94F, -6.18F, 1.88F, 0.46F, 5.08F, 0.1F, class_5605.field_27715)
				.method_32101(5, 0).method_32098(1.56F, -6.18F, 1.88F, 0.46F, 5.08F, 0.1F, class_5605.field_27715)
				.method_32101(10, 0).method_32098(2.18F, -6.18F, 1.88F, 0.46F, 5.08F, 0.1F, class_5605.field_27715)
				.method_32101(15, 0).method_32098(2.8F, -6.18F, 1.88F, 0.46F, 5.08F, 0.1F, class_5605.field_27715)
				.method_32101(0, 8).method_32098(0.35F, -6.18F, -1.19F, 0.1F, 5.08F, 0.48F, class_5605.field_27715)
				.method_32101(5, 8).method_32098(0.35F, -6.18F, -0.59F, 0.1F, 5.08F, 0.48F, class_5605.field_27715)
				.method_32101(10, 8).method_32098(0.35F, -6.18F, 0.01F, 0.1F, 5.08F, 0.48F, class_5605.field_27715)
				.method_32101(15, 8).method_32098(0.35F, -6.18F, 0.61F, 0.1F, 5.08F, 0.48F, class_5605.field_27715)
				.method_32101(0, 8).method_32098(3.95F, -6.18F, -1.19F, 0.1F, 5.08F, 0.48F, class_5605.field_27715)
				.method_32101(5, 8).method_32098(3.95F, -6.18F, -0.59F, 0.1F, 5.08F, 0.48F, class_5605.field_27715)
				.method_32101(10, 8).method_32098(3.95F, -6.18F, 0.01F, 0.1F, 5.08F, 0.48F, class_5605.field_27715)
				.method_32101(15, 8).method_32098(3.95F, -6.18F, 0.61F, 0.1F, 5.08F, 0.48F, class_5605.field_27715),
			class_5603.field_27701
		);
		return class_5607.method_32110(data, 32, 32).method_32109().method_32086("raised_staves");
	}

	/**
	 * Five boxes on the negative X side form a C-shaped loop between y -5.94 and -1.76, with its
	 * outer edge at x -2.28. A sixth thin strip runs along the outer bar.
	 */
	private static class_630 createMugHandle() {
		class_5609 data = new class_5609();
		data.method_32111().method_32117(
			"open_wooden_handle",
			class_5606.method_32108()
				.method_32101(0, 18).method_32098(-1.48F, -5.94F, -0.45F, 1.93F, 0.46F, 0.9F, class_5605.field_27715)
				.method_32101(8, 18).method_32098(-1.94F, -5.5F, -0.45F, 0.54F, 1.1F, 0.9F, class_5605.field_27715)
				.method_32101(13, 18).method_32098(-2.28F, -4.54F, -0.45F, 0.54F, 1.84F, 0.9F, class_5605.field_27715)
				.method_32101(18, 18).method_32098(-1.94F, -2.82F, -0.45F, 0.54F, 0.92F, 0.9F, class_5605.field_27715)
				.method_32101(23, 18).method_32098(-1.48F, -2.22F, -0.45F, 1.93F, 0.46F, 0.9F, class_5605.field_27715)
				.method_32101(0, 24).method_32098(-2.04F, -4.66F, -0.6F, 0.22F, 2.1F, 0.24F, class_5605.field_27715),
			class_5603.field_27701
		);
		return class_5607.method_32110(data, 32, 32).method_32109().method_32086("open_wooden_handle");
	}

	/**
	 * Three bands of four boxes ring the mug at y -6.72, -3.9 and -1.26. Two plates sit where the
	 * handle meets the body, one strip runs along the handle, and three small studs sit on the
	 * front face.
	 */
	private static class_630 createMugHardware() {
		class_5609 data = new class_5609();
		data.method_32111().method_32117(
			"copper_hardware",
			class_5606.method_32108()
				.method_32101(0, 0).method_32098(0.76F, -6.72F, -2.12F, 2.88F, 0.32F, 0.26F, class_5605.field_27715)
				.method_32101(0, 5).method_32098(0.76F, -6.72F, 1.86F, 2.88F, 0.32F, 0.26F, class_5605.field_27715)
				.method_32101(0, 10).method_32098(0.18F, -6.72F, -1.47F, 0.26F, 0.32F, 2.94F, class_5605.field_27715)
				.method_32101(9, 10).method_32098(3.96F, -6.72F, -1.47F, 0.26F, 0.32F, 2.94F, class_5605.field_27715)
				.method_32101(0, 15).method_32098(0.78F, -3.9F, -2.09F, 2.84F, 0.3F, 0.24F, class_5605.field_27715)
				.method_32101(0, 20).method_32098(0.78F, -3.9F, 1.85F, 2.84F, 0.3F, 0.24F, class_5605.field_27715)
				.method_32101(0, 25).method_32098(0.21F, -3.9F, -1.45F, 0.24F, 0.3F, 2.9F, class_5605.field_27715)
				.method_32101(9, 25).method_32098(3.95F, -3.9F, -1.45F, 0.24F, 0.3F, 2.9F, class_5605.field_27715)
				.method_32101(16, 0).method_32098(0.8F, -1.26F, -2.07F, 2.8F, 0.32F, 0.22F, class_5605.field_27715)
				.method_32101(16, 5).method_32098(0.8F, -1.26F, 1.85F, 2.8F, 0.32F, 0.22F, class_5605.field_27715)
				.method_32101(16, 10).method_32098(0.23F, -1.26F, -1.43F, 0.22F, 0.32F, 2.86F, class_5605.field_27715)
				.method_32101(25, 10).method_32098(3.95F, -1.26F, -1.43F, 0.22F, 0.32F, 2.86F, class_5605.field_27715)
				.method_32101(18, 16).method_32098(0.18F, -6.08F, -0.58F, 0.4F, 0.7F, 1.16F, class_5605.field_27715)
				.method_32101(23, 16).method_32098(0.18F, -2.36F, -0.58F, 0.4F, 0.7F, 1.16F, class_5605.field_27715)
				.method_32101(18, 20).method_32098(-2.08F, -4.72F, -0.66F, 0.34F, 2.22F, 0.2F, class_5605.field_27715)
				.method_32101(18, 22).method_32098(2.02F, -6.78F, -2.24F, 0.26F, 0.24F, 0.12F, class_5605.field_27715)
				.method_32101(22, 22).method_32098(2.02F, -3.96F, -2.21F, 0.26F, 0.24F, 0.12F, class_5605.field_27715)
				.method_32101(26, 22).method_32098(2.02F, -1.32F, -2.19F, 0.26F, 0.24F, 0.12F, class_5605.field_27715),
			class_5603.field_27701
		);
		return class_5607.method_32110(data, 32, 32).method_32109().method_32086("copper_hardware");
	}

	/**
	 * A 0.1-pixel cross-shaped surface at y -6.6 sits just inside the rim. Two thin slivers cover
	 * the front and positive X edges.
	 */
	private static class_630 createMugAle() {
		class_5609 data = new class_5609();
		data.method_32111().method_32117(
			"ale_surface",
			class_5606.method_32108()
				.method_32101(0, 0).method_32098(0.66F, -6.6F, -1.44F, 3.08F, 0.1F, 2.88F, class_5605.field_27715)
				.method_32101(0, 0).method_32098(0.98F, -6.6F, -1.74F, 2.44F, 0.1F, 3.48F, class_5605.field_27715)
				.method_32101(0, 8).method_32098(0.98F, -6.5F, -2.0F, 2.44F, 0.34F, 0.08F, class_5605.field_27715)
				.method_32101(0, 12).method_32098(4.0F, -6.5F, -1.26F, 0.08F, 0.34F, 2.52F, class_5605.field_27715),
			class_5603.field_27701
		);
		return class_5607.method_32110(data, 32, 32).method_32109().method_32086("ale_surface");
	}

	/**
	 * Seven small, uneven boxes sit just above the ale at around y -6.8. The last two hang over
	 * the front edge at z -2.05.
	 */
	private static class_630 createMugFoam() {
		class_5609 data = new class_5609();
		data.method_32111().method_32117(
			"foam_crown",
			class_5606.method_32108()
				.method_32101(0, 0).method_32098(0.76F, -6.76F, -1.3F, 0.92F, 0.17F, 0.86F, class_5605.field_27715)
				.method_32101(6, 0).method_32098(1.52F, -6.82F, -0.96F, 1.12F, 0.23F, 0.94F, class_5605.field_27715)
				.method_32101(13, 0).method_32098(2.54F, -6.75F, -0.58F, 0.98F, 0.16F, 0.86F, class_5605.field_27715)
				.method_32101(19, 0).method_32098(0.92F, -6.73F, 0.18F, 0.86F, 0.14F, 0.8F, class_5605.field_27715)
				.method_32101(25, 0).method_32098(1.84F, -6.79F, 0.58F, 1.14F, 0.2F, 0.84F, class_5605.field_27715)
				.method_32101(0, 7).method_32098(1.18F, -6.62F, -2.05F, 0.72F, 0.54F, 0.11F, class_5605.field_27715)
				.method_32101(6, 7).method_32098(2.62F, -6.6F, -2.04F, 0.5F, 0.31F, 0.1F, class_5605.field_27715),
			class_5603.field_27701
		);
		return class_5607.method_32110(data, 32, 32).method_32109().method_32086("foam_crown");
	}
}
