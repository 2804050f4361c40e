/*
 * Builds the fixed, immutable catalog of outfit sets. Each set maps variant names to mesh
 * identifiers and holds a list of pieces, one per equipment slot. Private factory helpers first
 * build pieces with a preset slot, body parts, skin masks and icon fills, then compose them into
 * sets. withDynamicCape then rewrites a set's class_1304.field_6174 piece to add a CAPE part and
 * attach a cloth profile. The record constructors validate everything, so a bad definition throws
 * while the class initializes. sets() exposes the result, and SetDefinition.meshOrDefault and
 * piece resolve meshes and pieces at use time.
 */
package fr.renrenix.rp.items.outfit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.class_1304;
import net.minecraft.class_1738;
import net.minecraft.class_2960;

public final class OutfitCatalog {
	/**
	 * Every mesh identifier built by mesh() uses this one namespace.
	 */
	private static final String NAMESPACE = "renrenix_rp";

	/**
	 * Every factory below passes this zero offset; PieceDefinition accepts anything from 0 to 0.5.
	 */
	public static final float DEFAULT_WORN_SURFACE_OFFSET_PIXELS = 0.0F;

	/**
	 * List order matters: withDynamicCape inserts CAPE right after BODY by index, turning
	 * TOP_PARTS into [BODY, CAPE, LEFT_ARM, RIGHT_ARM]. These lists, the masks and the icons must
	 * stay declared above the set constants, because static fields initialize in textual order. A
	 * set built earlier would see null here and fail in List.copyOf or requireNonNull.
	 */
	private static final List<Part> TOP_PARTS = List.of(Part.BODY, Part.LEFT_ARM, Part.RIGHT_ARM);
	private static final List<Part> LEG_PARTS = List.of(Part.LEFT_LEG, Part.RIGHT_LEG);
	private static final List<Part> BOOT_PARTS = List.of(Part.LEFT_BOOT, Part.RIGHT_BOOT);
	private static final List<Part> HEAD_PARTS = List.of(Part.HEAD);
	/**
	 * Each mask handed to a piece must be a subset of MASKABLE_SKIN_PARTS and of that piece's own
	 * parts, as PieceDefinition checks.
	 */
	private static final Set<Part> NO_SKIN_COVERAGE = Set.of();
	private static final Set<Part> HEAD_SKIN_OVERLAY = Set.of(Part.HEAD);
	private static final Set<Part> TORSO_SKIN_COVERAGE = Set.of(Part.BODY);
	private static final Set<Part> FULL_UPPER_SKIN_COVERAGE = Set.of(Part.BODY, Part.LEFT_ARM, Part.RIGHT_ARM);
	private static final Set<Part> LEGS_SKIN_COVERAGE = Set.of(Part.LEFT_LEG, Part.RIGHT_LEG);
	private static final Set<Part> BOOTS_SKIN_COVERAGE = Set.of(Part.LEFT_BOOT, Part.RIGHT_BOOT);
	/**
	 * Holds every Part except STATIC and CAPE, so no skin mask can ever name those two.
	 */
	private static final Set<Part> MASKABLE_SKIN_PARTS = Set.of(Part.HEAD, Part.BODY, Part.LEFT_ARM, Part.RIGHT_ARM,
		Part.LEFT_LEG, Part.RIGHT_LEG, Part.LEFT_BOOT, Part.RIGHT_BOOT);

	/**
	 * Tops get the largest fills and boots the smallest; in each preset the ground fill is the
	 * lowest of the four.
	 */
	private static final IconPresentation TOP_ICON = new IconPresentation(0.82F, 0.78F, 0.70F, 0.78F);
	private static final IconPresentation LEGS_ICON = new IconPresentation(0.76F, 0.74F, 0.68F, 0.74F);
	private static final IconPresentation BOOTS_ICON = new IconPresentation(0.72F, 0.70F, 0.64F, 0.70F);
	private static final IconPresentation HEAD_ICON = new IconPresentation(0.74F, 0.72F, 0.66F, 0.72F);

	/**
	 * The ARCHER set must own exactly the full and empty keys, while every NONE-bound set owns
	 * only one key.
	 */
	public static final String DEFAULT_VARIANT = "default";
	public static final String ARCHER_FULL_VARIANT = "full";
	public static final String ARCHER_EMPTY_VARIANT = "empty";

	/**
	 * The sleeved top becomes [BODY, CAPE, LEFT_ARM, RIGHT_ARM], and the set gets
	 * replacesVanillaCape true with the GUILD_MASTER cloth profile.
	 */
	public static final SetDefinition GUILD_MASTER = withDynamicCape(sleevedThreePieceSet("guild_master", "guild_master",
		"guild_master_top", "guild_master_legs", "guild_master_boots"), ClothProfile.GUILD_MASTER);
	public static final SetDefinition ALCHEMIST_FLOWER = threePieceSet("alchemist_flower", "alchemist_flower",
		"alchemist_flower_top", "alchemist_flower_legs", "alchemist_flower_boots");
	public static final SetDefinition ALCHEMIST_SCROLL = threePieceSet("alchemist_scroll", "alchemist_scroll",
		"alchemist_scroll_top", "alchemist_scroll_legs", "alchemist_scroll_boots");
	/**
	 * Built directly because it needs two meshes and the ARCHER_ARROW_INVENTORY binding, which the
	 * constructor only accepts with exactly the full and empty keys. With full as the default,
	 * meshOrDefault falls back to archer_full for a null or unknown variant.
	 */
	public static final SetDefinition ARCHER = new SetDefinition("archer",
		variants(ARCHER_FULL_VARIANT, mesh("archer_full"), ARCHER_EMPTY_VARIANT, mesh("archer_empty")),
		ARCHER_FULL_VARIANT, VariantBinding.ARCHER_ARROW_INVENTORY,
		false, threePieces("archer_top", "archer_legs", "archer_boots"));
	/**
	 * Head, armored top, legs and fullLowerLegBoots; the set id, mesh name and piece ids are all
	 * separate arguments.
	 */
	public static final SetDefinition KNIGHT = armoredFourPieceSet("knight", "knight_armor", "knight_helmet",
		"knight_chestplate", "knight_leggings", "knight_boots");
	public static final SetDefinition CUIRASS = armoredFourPieceSet("cuirass", "cuirassed_armor", "cuirass_helmet",
		"cuirass_chestplate", "cuirass_leggings", "cuirass_boots");
	public static final SetDefinition ADVENTURER_MALE = threePieceSet("adventurer_male", "adventurer_male",
		"adventurer_male_top", "adventurer_male_legs", "adventurer_male_boots");
	public static final SetDefinition ADVENTURER_FEMALE = threePieceSet("adventurer_female", "adventurer_female",
		"adventurer_female_top", "adventurer_female_legs", "adventurer_female_boots");
	public static final SetDefinition SHAMAN = withDynamicCape(threePieceSet("shaman", "shaman", "shaman_top",
		"shaman_legs", "shaman_boots"), ClothProfile.SHAMAN);
	public static final SetDefinition MAGE = withDynamicCape(sleevedThreePieceSet("mage", "mage", "mage_top",
		"mage_legs", "mage_boots"), ClothProfile.MAGE);
	public static final SetDefinition CLANDESTINE = withDynamicCape(sleevedFourPieceSet("clandestine", "clandestine",
		"clandestine_hood", "clandestine_chestplate", "clandestine_leggings", "clandestine_boots"), ClothProfile.CLANDESTINE);
	public static final SetDefinition GUILD_OFFICER = sleevedThreePieceSet("guild_officer", "guild_officer",
		"guild_officer_top", "guild_officer_legs", "guild_officer_boots");
	/**
	 * Passes replacesVanillaCape true itself, though withDynamicCape would force it to true
	 * anyway. The armored top gains the CAPE after BODY.
	 */
	public static final SetDefinition PALADIN = withDynamicCape(new SetDefinition("paladin",
		variants(DEFAULT_VARIANT, mesh("paladin_armor")), DEFAULT_VARIANT, VariantBinding.NONE, true,
		List.of(head("paladin_helmet"), armoredTop("paladin_chestplate"), legs("paladin_leggings"),
			fullLowerLegBoots("paladin_boots"))), ClothProfile.PALADIN);
	/**
	 * The set id doubles as the top's registry id. With no head or boot piece, piece() throws for
	 * those slots.
	 */
	public static final SetDefinition APRON_GREEN = topAndLegsSet("apron_green", "apron_green", "apron_green", "apron_green_legs");
	public static final SetDefinition APRON_BLUE = topAndLegsSet("apron_blue", "apron_blue", "apron_blue", "apron_blue_legs");
	public static final SetDefinition APRON_ORANGE = topAndLegsSet("apron_orange", "apron_orange", "apron_orange", "apron_orange_legs");
	/**
	 * The set id and mesh name differ here: guild_uniform_1 loads outfits/guild_generic_1.astmesh.
	 */
	public static final SetDefinition GUILD_UNIFORM_1 = sleevedThreePieceSet("guild_uniform_1", "guild_generic_1",
		"guild_uniform_1_top", "guild_uniform_1_legs", "guild_uniform_1_boots");
	public static final SetDefinition GUILD_UNIFORM_2 = sleevedThreePieceSet("guild_uniform_2", "guild_generic_2",
		"guild_uniform_2_top", "guild_uniform_2_legs", "guild_uniform_2_boots");
	public static final SetDefinition GUILD_UNIFORM_3 = threePieceSet("guild_uniform_3", "guild_generic_3",
		"guild_uniform_3_top", "guild_uniform_3_legs", "guild_uniform_3_boots");

	/**
	 * Must stay below every constant it lists. Otherwise a not-yet-initialized null would reach
	 * List.of, which throws NullPointerException during class initialization.
	 */
	private static final List<SetDefinition> SETS = List.of(
		GUILD_MASTER,
		ALCHEMIST_FLOWER,
		ALCHEMIST_SCROLL,
		ARCHER,
		KNIGHT,
		CUIRASS,
		ADVENTURER_MALE,
		ADVENTURER_FEMALE,
		SHAMAN,
		MAGE,
		CLANDESTINE,
		GUILD_OFFICER,
		PALADIN,
		APRON_GREEN,
		APRON_BLUE,
		APRON_ORANGE,
		GUILD_UNIFORM_1,
		GUILD_UNIFORM_2,
		GUILD_UNIFORM_3
	);

	private OutfitCatalog() {
	}

	/**
	 * Returns the same unmodifiable list on every call, in declaration order.
	 */
	public static List<SetDefinition> sets() {
		return SETS;
	}

	/**
	 * One default mesh, no variant binding and no cape replacement; the pieces are top, legs and
	 * short footwear, in that order.
	 */
	private static SetDefinition threePieceSet(String setId, String meshName, String topId, String legsId, String bootsId) {
		return new SetDefinition(setId, variants(DEFAULT_VARIANT, mesh(meshName)), DEFAULT_VARIANT, VariantBinding.NONE,
			false, threePieces(topId, legsId, bootsId));
	}

	/**
	 * Same as threePieceSet except that the top is built with sleevedTop.
	 */
	private static SetDefinition sleevedThreePieceSet(String setId, String meshName, String topId, String legsId, String bootsId) {
		return new SetDefinition(setId, variants(DEFAULT_VARIANT, mesh(meshName)), DEFAULT_VARIANT, VariantBinding.NONE,
			false, sleevedThreePieces(topId, legsId, bootsId));
	}

	/**
	 * Adds a head piece in front of the three-piece layout.
	 */
	private static SetDefinition fourPieceSet(String setId, String meshName, String headId, String topId, String legsId, String bootsId) {
		return new SetDefinition(setId, variants(DEFAULT_VARIANT, mesh(meshName)), DEFAULT_VARIANT, VariantBinding.NONE,
			false, List.of(head(headId), top(topId), legs(legsId), shortFootwear(bootsId)));
	}

	private static SetDefinition sleevedFourPieceSet(String setId, String meshName, String headId, String topId,
		String legsId, String bootsId) {
		return new SetDefinition(setId, variants(DEFAULT_VARIANT, mesh(meshName)), DEFAULT_VARIANT, VariantBinding.NONE,
			false, List.of(head(headId), sleevedTop(topId), legs(legsId), shortFootwear(bootsId)));
	}

	/**
	 * Swaps in armoredTop and fullLowerLegBoots for the top and the footwear.
	 */
	private static SetDefinition armoredFourPieceSet(String setId, String meshName, String headId, String topId,
		String legsId, String bootsId) {
		return new SetDefinition(setId, variants(DEFAULT_VARIANT, mesh(meshName)), DEFAULT_VARIANT, VariantBinding.NONE,
			false, List.of(head(headId), armoredTop(topId), legs(legsId), fullLowerLegBoots(bootsId)));
	}

	/**
	 * Two pieces only, so a piece() lookup for the head or feet slot throws.
	 */
	private static SetDefinition topAndLegsSet(String setId, String meshName, String topId, String legsId) {
		return new SetDefinition(setId, variants(DEFAULT_VARIANT, mesh(meshName)), DEFAULT_VARIANT, VariantBinding.NONE,
			false, List.of(top(topId), legs(legsId)));
	}

	private static SetDefinition sleevedTopAndLegsSet(String setId, String meshName, String topId, String legsId) {
		return new SetDefinition(setId, variants(DEFAULT_VARIANT, mesh(meshName)), DEFAULT_VARIANT, VariantBinding.NONE,
			false, List.of(sleevedTop(topId), legs(legsId)));
	}

	/**
	 * Returns a new set rather than changing the given one. Exactly one piece in slot field_6174
	 * must exist; zero or two of them throws IllegalArgumentException.
	 */
	private static SetDefinition withDynamicCape(SetDefinition set, ClothProfile clothProfile) {
		final List<PieceDefinition> pieces = new ArrayList<>(set.pieces().size());
		boolean foundChest = false;
		for (final PieceDefinition piece : set.pieces()) {
			// Pieces in other slots pass through unchanged and keep their position.
			if (piece.slot() != class_1304.field_6174) {
				pieces.add(piece);
				continue;
			}
			if (foundChest) {
				throw new IllegalArgumentException("A dynamic-cape set needs exactly one chest piece: " + set.id());
			}
			foundChest = true;
			// A mutable copy is needed because piece.parts() was stored through List.copyOf, which
			// is unmodifiable, so add would throw.
			final List<Part> parts = new ArrayList<>(piece.parts());
			final int bodyIndex = parts.indexOf(Part.BODY);
			// Insert the cape right after the body part, or first when there is none.
			parts.add(bodyIndex < 0 ? 0 : bodyIndex + 1, Part.CAPE);
			// The skin masks stay valid because the parts list only grew and CAPE is never in a
			// mask.
			pieces.add(new PieceDefinition(piece.registryId(), piece.armorType(), piece.slot(), parts,
				piece.baseCoveredSkinParts(), piece.suppressedOuterSkinParts(), piece.wornSurfaceOffsetPixels(),
				piece.iconPresentation()));
		}
		if (!foundChest) {
			throw new IllegalArgumentException("A dynamic-cape set needs a chest piece: " + set.id());
		}
		// replacesVanillaCape is forced to true because the constructor rejects a non-NONE profile
		// unless that flag is set and some piece renders CAPE.
		return new SetDefinition(set.id(), set.modelVariants(), set.defaultVariant(), set.variantBinding(), true,
			clothProfile, pieces);
	}

	private static List<PieceDefinition> threePieces(String topId, String legsId, String bootsId) {
		return List.of(top(topId), legs(legsId), shortFootwear(bootsId));
	}

	private static List<PieceDefinition> sleevedThreePieces(String topId, String legsId, String bootsId) {
		return List.of(sleevedTop(topId), legs(legsId), shortFootwear(bootsId));
	}

	/**
	 * Masks no base skin but suppresses the HEAD outer skin.
	 */
	private static PieceDefinition head(String registryId) {
		return new PieceDefinition(registryId, class_1738.class_8051.field_41934, class_1304.field_6169, HEAD_PARTS,
			NO_SKIN_COVERAGE, HEAD_SKIN_OVERLAY, DEFAULT_WORN_SURFACE_OFFSET_PIXELS, HEAD_ICON);
	}

	/**
	 * The base coverage is BODY only, while the outer-skin suppression spans BODY and both arms.
	 * sleevedTop instead sets both masks to all three parts.
	 */
	private static PieceDefinition top(String registryId) {
		return new PieceDefinition(registryId, class_1738.class_8051.field_41935, class_1304.field_6174, TOP_PARTS,
			TORSO_SKIN_COVERAGE, FULL_UPPER_SKIN_COVERAGE, DEFAULT_WORN_SURFACE_OFFSET_PIXELS, TOP_ICON);
	}

	private static PieceDefinition sleevedTop(String registryId) {
		return new PieceDefinition(registryId, class_1738.class_8051.field_41935, class_1304.field_6174, TOP_PARTS,
			FULL_UPPER_SKIN_COVERAGE, FULL_UPPER_SKIN_COVERAGE, DEFAULT_WORN_SURFACE_OFFSET_PIXELS, TOP_ICON);
	}

	private static PieceDefinition armoredTop(String registryId) {
		return new PieceDefinition(registryId, class_1738.class_8051.field_41935, class_1304.field_6174, TOP_PARTS,
			FULL_UPPER_SKIN_COVERAGE, FULL_UPPER_SKIN_COVERAGE, DEFAULT_WORN_SURFACE_OFFSET_PIXELS, TOP_ICON);
	}

	/**
	 * Both masks cover both legs.
	 */
	private static PieceDefinition legs(String registryId) {
		return new PieceDefinition(registryId, class_1738.class_8051.field_41936, class_1304.field_6172, LEG_PARTS,
			LEGS_SKIN_COVERAGE, LEGS_SKIN_COVERAGE, DEFAULT_WORN_SURFACE_OFFSET_PIXELS, LEGS_ICON);
	}

	/**
	 * No base coverage, only outer-skin suppression of both boots; fullLowerLegBoots also puts
	 * both boots in the base coverage.
	 */
	private static PieceDefinition shortFootwear(String registryId) {
		return new PieceDefinition(registryId, class_1738.class_8051.field_41937, class_1304.field_6166, BOOT_PARTS,
			NO_SKIN_COVERAGE, BOOTS_SKIN_COVERAGE, DEFAULT_WORN_SURFACE_OFFSET_PIXELS, BOOTS_ICON);
	}

	private static PieceDefinition fullLowerLegBoots(String registryId) {
		return new PieceDefinition(registryId, class_1738.class_8051.field_41937, class_1304.field_6166, BOOT_PARTS,
			BOOTS_SKIN_COVERAGE, BOOTS_SKIN_COVERAGE, DEFAULT_WORN_SURFACE_OFFSET_PIXELS, BOOTS_ICON);
	}

	private static class_2960 mesh(String name) {
		// Example: mesh("knight_armor") gives namespace renrenix_rp and path
		// outfits/knight_armor.astmesh.
		return new class_2960(NAMESPACE, "outfits/" + name + ".astmesh");
	}

	/**
	 * Single-entry map; SetDefinition copies it with Map.copyOf.
	 */
	private static Map<String, class_2960> variants(String name, class_2960 mesh) {
		final LinkedHashMap<String, class_2960> variants = new LinkedHashMap<>();
		variants.put(name, mesh);
		return variants;
	}

	/**
	 * If both names are equal, the second put replaces the first, leaving a single entry.
	 */
	private static Map<String, class_2960> variants(
		String firstName, class_2960 firstMesh, String secondName, class_2960 secondMesh
	) {
		final LinkedHashMap<String, class_2960> variants = new LinkedHashMap<>();
		variants.put(firstName, firstMesh);
		variants.put(secondName, secondMesh);
		return variants;
	}

	public enum VariantBinding {
		// The set owns a single mesh used in every state.
		NONE,
		// The mesh is chosen between the "full" and "empty" variants from the player's arrow state.
		ARCHER_ARROW_INVENTORY
	}

	/**
	 * NONE is what the six-argument SetDefinition constructor fills in. Any other value requires a
	 * CAPE part and replacesVanillaCape true.
	 */
	public enum ClothProfile {
		NONE,
		PALADIN,
		GUILD_MASTER,
		MAGE,
		SHAMAN,
		CLANDESTINE
	}

	public enum Part {
		// Each part carries the pivot point it is rotated around.
		STATIC(0.0F, 0.0F, 0.0F),
		HEAD(0.0F, 0.0F, 0.0F),
		BODY(0.0F, 0.0F, 0.0F),
		CAPE(0.0F, 0.0F, 0.0F),
		/**
		 * The arm pivots mirror each other at X = ±5, Y = 2. The boots reuse the exact leg pivots,
		 * X = ±1.9, Y = 12.
		 */
		LEFT_ARM(5.0F, 2.0F, 0.0F),
		RIGHT_ARM(-5.0F, 2.0F, 0.0F),
		LEFT_LEG(1.9F, 12.0F, 0.0F),
		RIGHT_LEG(-1.9F, 12.0F, 0.0F),
		LEFT_BOOT(1.9F, 12.0F, 0.0F),
		RIGHT_BOOT(-1.9F, 12.0F, 0.0F);

		private final float pivotX;
		private final float pivotY;
		private final float pivotZ;

		Part(float pivotX, float pivotY, float pivotZ) {
			this.pivotX = pivotX;
			this.pivotY = pivotY;
			this.pivotZ = pivotZ;
		}

		public float pivotX() {
			return this.pivotX;
		}

		public float pivotY() {
			return this.pivotY;
		}

		public float pivotZ() {
			return this.pivotZ;
		}
	}

	/**
	 * Icon fill fractions, each in ]0, 1], for the GUI, hand, ground and fixed display contexts.
	 */
	public record IconPresentation(float guiFill, float handFill, float groundFill, float fixedFill) {
		/**
		 * The checks run before the fields are assigned, so an invalid fill never yields an
		 * instance.
		 */
		public IconPresentation {
			validateFill(guiFill, "guiFill");
			validateFill(handFill, "handFill");
			validateFill(groundFill, "groundFill");
			validateFill(fixedFill, "fixedFill");
		}

		private static void validateFill(float value, String name) {
			// NaN and infinities fail isFinite. Zero and negatives are rejected, 1.0 is accepted,
			// and 0.82 passes.
			if (!Float.isFinite(value) || value <= 0.0F || value > 1.0F) {
				throw new IllegalArgumentException(name + " must be in ]0, 1]");
			}
		}
	}

	public record PieceDefinition(
		String registryId,
		class_1738.class_8051 armorType,
		class_1304 slot,
		List<Part> parts,
		Set<Part> baseCoveredSkinParts,
		Set<Part> suppressedOuterSkinParts,
		float wornSurfaceOffsetPixels,
		IconPresentation iconPresentation
	) {
		public PieceDefinition(
			String registryId,
			class_1738.class_8051 armorType,
			class_1304 slot,
			List<Part> parts,
			Set<Part> baseCoveredSkinParts,
			Set<Part> suppressedOuterSkinParts,
			float wornSurfaceOffsetPixels,
			IconPresentation iconPresentation
		) {
			// A null parts list or mask still throws, from the copyOf calls below, as does a null
			// element.
			Objects.requireNonNull(registryId, "registryId");
			Objects.requireNonNull(armorType, "armorType");
			Objects.requireNonNull(slot, "slot");
			Objects.requireNonNull(iconPresentation, "iconPresentation");
			// The validated copies are what get stored, so later changes to the caller's
			// collections cannot reach the record.
			parts = List.copyOf(parts);
			baseCoveredSkinParts = Set.copyOf(baseCoveredSkinParts);
			suppressedOuterSkinParts = Set.copyOf(suppressedOuterSkinParts);
			if (registryId.isBlank() || parts.isEmpty()) {
				throw new IllegalArgumentException("An outfit piece needs an id and at least one body part");
			}
			// For example head() passes: parts [HEAD], base mask empty, suppressed {HEAD}. A top
			// naming LEFT_LEG in a mask would fail, since TOP_PARTS lacks it.
			if (!isValidSkinMask(parts, baseCoveredSkinParts) || !isValidSkinMask(parts, suppressedOuterSkinParts)) {
				throw new IllegalArgumentException("Skin coverage must name maskable body parts rendered by the piece");
			}
			// The inclusive range is [0, 0.5]: the default 0.0 passes, while 0.6 or NaN throws.
			if (!Float.isFinite(wornSurfaceOffsetPixels)
				|| wornSurfaceOffsetPixels < 0.0F
				|| wornSurfaceOffsetPixels > 0.5F) {
				throw new IllegalArgumentException("Worn surface offset must stay between 0 and 0.5 model pixels");
			}
			this.registryId = registryId;
			this.armorType = armorType;
			this.slot = slot;
			this.parts = parts;
			this.baseCoveredSkinParts = baseCoveredSkinParts;
			this.suppressedOuterSkinParts = suppressedOuterSkinParts;
			this.wornSurfaceOffsetPixels = wornSurfaceOffsetPixels;
			this.iconPresentation = iconPresentation;
		}

		/**
		 * The mask must be a subset of both sets; an empty mask always passes.
		 */
		private static boolean isValidSkinMask(List<Part> renderedParts, Set<Part> mask) {
			return MASKABLE_SKIN_PARTS.containsAll(mask) && renderedParts.containsAll(mask);
		}
	}

	public record SetDefinition(
		String id,
		Map<String, class_2960> modelVariants,
		String defaultVariant,
		VariantBinding variantBinding,
		boolean replacesVanillaCape,
		ClothProfile clothProfile,
		List<PieceDefinition> pieces
	) {
		public SetDefinition(
			String id,
			Map<String, class_2960> modelVariants,
			String defaultVariant,
			VariantBinding variantBinding,
			boolean replacesVanillaCape,
			List<PieceDefinition> pieces
		) {
			// Defaults the cloth profile to NONE, so the cape and replacement checks are skipped.
			this(id, modelVariants, defaultVariant, variantBinding, replacesVanillaCape, ClothProfile.NONE, pieces);
		}

		public SetDefinition(
			String id,
			Map<String, class_2960> modelVariants,
			String defaultVariant,
			VariantBinding variantBinding,
			boolean replacesVanillaCape,
			ClothProfile clothProfile,
			List<PieceDefinition> pieces
		) {
			Objects.requireNonNull(id, "id");
			Objects.requireNonNull(defaultVariant, "defaultVariant");
			Objects.requireNonNull(variantBinding, "variantBinding");
			Objects.requireNonNull(clothProfile, "clothProfile");
			// Map.copyOf rejects null keys or values and gives an unmodifiable copy.
			modelVariants = Map.copyOf(modelVariants);
			pieces = List.copyOf(pieces);
			// The default variant must be a key, which lets defaultMesh and meshOrDefault always
			// find a mesh.
			if (id.isBlank() || !modelVariants.containsKey(defaultVariant) || pieces.isEmpty()) {
				throw new IllegalArgumentException("Invalid outfit set " + id);
			}
			// A NONE-bound set must map exactly one variant, such as default to its single mesh.
			if (variantBinding == VariantBinding.NONE && modelVariants.size() != 1) {
				throw new IllegalArgumentException("A state-independent outfit set must own exactly one mesh: " + id);
			}
			// Compares key sets, so insertion order is irrelevant; extra or missing keys throw.
			if (variantBinding == VariantBinding.ARCHER_ARROW_INVENTORY
				&& !modelVariants.keySet().equals(Set.of(ARCHER_EMPTY_VARIANT, ARCHER_FULL_VARIANT))) {
				throw new IllegalArgumentException("An inventory-bound Archer set needs exact empty/full meshes: " + id);
			}
			// For example a profile of MAGE with replacesVanillaCape false, or with no piece
			// containing CAPE, throws.
			if (clothProfile != ClothProfile.NONE && (!replacesVanillaCape
				|| pieces.stream().noneMatch(piece -> piece.parts().contains(Part.CAPE)))) {
				throw new IllegalArgumentException("A dynamic cloth profile needs a CAPE piece and vanilla-cape replacement: " + id);
			}
			this.id = id;
			this.modelVariants = modelVariants;
			this.defaultVariant = defaultVariant;
			this.variantBinding = variantBinding;
			this.replacesVanillaCape = replacesVanillaCape;
			this.clothProfile = clothProfile;
			this.pieces = pieces;
		}

		public class_2960 defaultMesh() {
			// Never returns null, because the constructor required the key and Map.copyOf forbids
			// null values.
			return this.modelVariants.get(this.defaultVariant);
		}

		/**
		 * For ARCHER, "empty" returns the archer_empty mesh, while null or "other" falls back to
		 * archer_full.
		 */
		public class_2960 meshOrDefault(String variant) {
			final class_2960 selected = variant == null ? null : this.modelVariants.get(variant);
			return selected == null ? this.defaultMesh() : selected;
		}

		/**
		 * Returns the first piece in the given slot and throws IllegalArgumentException when none
		 * matches, for example the head slot of an apron set.
		 */
		public PieceDefinition piece(class_1304 slot) {
			return this.pieces.stream()
				.filter(piece -> piece.slot() == slot)
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("No " + slot + " piece in outfit set " + this.id));
		}
	}
}
