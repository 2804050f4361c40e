/*
 * Decodes the server's forge snapshot packet and opens or refreshes the forge screen with it.
 * Fields are read in a fixed order that must match the sender, so a malformed count aborts the
 * whole packet, while a bad resource or recipe only drops that entry after its bytes are still
 * consumed. An optional trailing version-2 block adds work type, quality, mastery and enabled
 * state to recipes by id. The finished immutable list goes to the client thread, which updates a
 * ForgeHtmlScreen already showing the same position or opens a new one.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.client.screen.ForgeHtmlScreen;
import fr.renrenix.rp.jobs.forge.ForgePacketValidation;
import fr.renrenix.rp.jobs.forge.ForgeRecipe;
import fr.renrenix.rp.network.ForgePackets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1799;
import net.minecraft.class_2338;

public final class ForgeClientPackets {
	private ForgeClientPackets() {
	}

	public static void register() {
		ClientPlayNetworking.registerGlobalReceiver(ForgePackets.OPEN_FORGE, (client, handler, buf, responseSender) -> {
			class_2338 position = buf.method_10811();
			String stage = ForgePacketValidation.sanitizeStage(buf.method_10800(16));
			String rawRecipeId = buf.method_10800(48);
			// An invalid current recipe id is blanked instead of rejecting the packet.
			String recipeId = ForgePacketValidation.validRecipeId(rawRecipeId) ? rawRecipeId : "";
			String ownerName = buf.method_10800(80);
			boolean canOperate = buf.readBoolean();
			long stageRemainingMillis = ForgePacketValidation.sanitizeRemaining(buf.method_10792());
			long actionCooldownRemainingMillis = ForgePacketValidation.sanitizeRemaining(buf.method_10792());
			String status = buf.method_10800(160);
			int recipeCount = buf.method_10816();
			// A bad count stops decoding outright, since the rest of the packet can no longer be
			// located.
			if (!ForgePacketValidation.validRecipeCount(recipeCount)) {
				RenrenixRpMod.LOGGER.warn("Paquet de forge refusé : {} recettes annoncées.", recipeCount);
				return;
			}
			List<ForgeRecipe.Display> recipes = new ArrayList<>(recipeCount);
			Set<String> recipeIds = new HashSet<>();
			for (int index = 0; index < recipeCount; index++) {
				String id = buf.method_10800(48);
				String label = buf.method_10800(96);
				String description = buf.method_10800(160);
				class_1799 output = buf.method_10819();
				String materials = buf.method_10800(512);
				int resourceCount = buf.method_10816();
				if (!ForgePacketValidation.validResourceCount(resourceCount)) {
					RenrenixRpMod.LOGGER.warn("Entrée de recette de forge refusée : {} ressources.", resourceCount);
					return;
				}
				List<ForgeRecipe.MaterialDisplay> resources = new ArrayList<>(resourceCount);
				boolean resourcesValid = true;
				for (int resourceIndex = 0; resourceIndex < resourceCount; resourceIndex++) {
					String itemId = buf.method_10800(128);
					String resourceLabel = buf.method_10800(96);
					int required = buf.method_10816();
					int available = buf.readInt();
					// A bad resource marks the recipe invalid but the loop keeps reading, so the
					// following fields stay aligned.
					if (!ForgePacketValidation.validResource(itemId, required, available)) {
						resourcesValid = false;
						continue;
					}
					resources.add(new ForgeRecipe.MaterialDisplay(itemId, resourceLabel, required, available));
				}
				long heatMillis = buf.method_10792();
				long hammerMillis = buf.method_10792();
				long waterMillis = buf.method_10792();
				// Order matters: recipeIds.add runs only after the resource and id checks pass, so
				// a rejected entry does not reserve its id, while a later entry reusing an
				// accepted id is dropped.
				if (!resourcesValid
						|| !ForgePacketValidation.validRecipeId(id)
						|| !recipeIds.add(id)
						|| output.method_7960()
						|| !ForgePacketValidation.validRecipeDuration(heatMillis)
						|| !ForgePacketValidation.validRecipeDuration(hammerMillis)
						|| !ForgePacketValidation.validRecipeDuration(waterMillis)) {
					RenrenixRpMod.LOGGER.warn("Entrée de recette de forge ignorée à l'index {}.", index);
					continue;
				}
				recipes.add(new ForgeRecipe.Display(
						id,
						label,
						description,
						output,
						materials,
						resources,
						heatMillis,
						hammerMillis,
						waterMillis));
			}
			// Payloads without the block end here; the extension is applied only for version 2
			// with 0 to 64 entries, otherwise recipes stay as decoded.
			if (buf.isReadable()) {
				try {
					int extensionVersion = buf.method_10816();
					int extensionCount = buf.method_10816();
					if (extensionVersion == 2 && extensionCount >= 0 && extensionCount <= 64) {
						Map<String, RecipeExtension> extensions = new HashMap<>();
						for (int index = 0; index < extensionCount; index++) {
							// A repeated id overwrites the earlier entry; requiredMastery is
							// clamped to 1..20, so 0 becomes 1 and 35 becomes 20.
							String id = buf.method_10800(48);
							extensions.put(id, new RecipeExtension(
									buf.method_10800(16),
									buf.method_10800(24),
									Math.max(1, Math.min(20, buf.method_10816())),
									buf.readBoolean()));
						}
						// Recipes without an extension entry pass through unchanged; extension ids
						// matching no recipe are ignored.
						recipes = recipes.stream()
								.map(recipe -> {
									RecipeExtension extension = extensions.get(recipe.id());
									return extension == null ? recipe : new ForgeRecipe.Display(
											recipe.id(),
											recipe.label(),
											recipe.description(),
											recipe.output(),
											recipe.materials(),
											recipe.resources(),
											recipe.heatMillis(),
											recipe.hammerMillis(),
											recipe.waterMillis(),
											extension.workType(),
											extension.quality(),
											extension.requiredMastery(),
											extension.enabled());
								})
								.toList();
					}
				} catch (RuntimeException exception) {
					// A read failure anywhere in the block leaves recipes as first decoded,
					// because the list is only replaced after every entry is read.
					RenrenixRpMod.LOGGER.warn("Extension de forge V2 ignoree : paquet tronque ou invalide.");
				}
			}
			List<ForgeRecipe.Display> immutableRecipes = List.copyOf(recipes);
			// Screen changes run on the client thread; the buffer itself was fully read before
			// this point.
			client.execute(() -> {
				var currentScreen = client.field_1755;
				// A snapshot for the station already on screen updates it in place instead of
				// replacing the screen.
				if (currentScreen instanceof ForgeHtmlScreen current
						&& position.equals(current.stationPosition())) {
					current.acceptSnapshot(
							position,
							stage,
							recipeId,
							ownerName,
							canOperate,
							stageRemainingMillis,
							actionCooldownRemainingMillis,
							status,
							immutableRecipes);
				} else {
					client.method_1507(new ForgeHtmlScreen(
							position,
							stage,
							recipeId,
							ownerName,
							canOperate,
							stageRemainingMillis,
							actionCooldownRemainingMillis,
							status,
							immutableRecipes));
				}
			});
		});
	}

	private record RecipeExtension(String workType, String quality, int requiredMastery, boolean enabled) {
	}
}
