/*
 * Picks an icon for a job skill and paints it from one 6-by-6 texture atlas, either bare or inside
 * a medallion with a job-coloured background and a frame. Lookup tries the mastery table first,
 * then the per-job skill table, then a fallback chosen by the skill's kind; job, id and kind are
 * trimmed and lower-cased before any lookup. Drawing turns the icon's atlas index into a source
 * square, tints locked skills, and resets shader colour and blending after each draw. The
 * package-level helpers run the same lookup and index mapping without drawing anything.
 */
package fr.renrenix.rp.client.ui;

import static java.util.Map.entry;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_332;

/**
 * Holds only static tables and helpers; the private constructor means it is never instantiated.
 */
public final class SkillIconPainter {
	/**
	 * Single texture that holds every icon; its cells are addressed by each Icon's atlas index.
	 */
	private static final class_2960 SKILL_ICON_ATLAS = new class_2960("renrenix_rp", "textures/gui/skills/skill_icons.png");
	/**
	 * Cells per atlas row. Column = index % 6 and row = index / 6, so indices 0 to 35 fill a
	 * 6-by-6 grid.
	 */
	private static final int ICON_GRID_COLUMNS = 6;
	private static final int ICON_CELL_SIZE = 64;
	/**
	 * Texture width and height in pixels (6 × 64 = 384), passed as the texture size when drawing
	 * so that source coordinates are read as pixels.
	 */
	private static final int ICON_ATLAS_SIZE = ICON_GRID_COLUMNS * ICON_CELL_SIZE;
	/**
	 * Pixels trimmed from each side of a cell for plain icons, so only the inner 60-pixel square
	 * of the 64-pixel cell is sampled.
	 */
	private static final int ICON_SOURCE_GUTTER = 2;
	private static final int ICON_MEDALLION_CROP = 0;
	/**
	 * The medallion disc is drawn this many pixels wider than the requested size, giving a 5-pixel
	 * border around the artwork on each side.
	 */
	private static final int MEDALLION_EXTRA_SIZE = 10;
	/**
	 * Vertical shift applied to the medallion and its artwork together; at 0 they sit exactly on
	 * centerY.
	 */
	private static final int MEDALLION_Y_OFFSET = 0;

	/**
	 * Per-job skill icons keyed "job:skill-id" in lower case. This table is checked only after
	 * MASTERY_ICONS, so a key found in both gets the mastery icon. Map.ofEntries rejects duplicate
	 * keys, so a repeated key here makes class initialization fail.
	 */
	private static final Map<String, Icon> CANONICAL_ICONS = Map.ofEntries(
			entry("civil:elan-civil", Icon.BOOT), entry("civil:entraide", Icon.HAND), entry("civil:bonne-volonte", Icon.HAND),
			entry("civil:esquive-civil", Icon.BOOT), entry("civil:solidarite", Icon.BANNER),
			entry("chevalier:coup-de-garde", Icon.SWORD), entry("chevalier:charge-du-chevalier", Icon.LANCE), entry("chevalier:frappe-disciplinee", Icon.SWORD), entry("chevalier:brise-garde", Icon.SWORD),
			entry("chevalier:garde-renforcee", Icon.SHIELD), entry("chevalier:maitrise-bouclier", Icon.SHIELD), entry("chevalier:posture-militaire", Icon.ARMOR),
			entry("chevalier:second-souffle", Icon.HEAL), entry("chevalier:cri-de-ralliement", Icon.HORN), entry("chevalier:esquive-chevalier", Icon.BOOT), entry("chevalier:banniere-renrenix", Icon.BANNER),
			entry("cuirasse:provocation", Icon.HORN), entry("cuirasse:defi", Icon.SWORD), entry("cuirasse:protection-rapprochee", Icon.SHIELD),
			entry("cuirasse:ancrage-au-sol", Icon.ARMOR), entry("cuirasse:habitude-du-poids", Icon.ARMOR), entry("cuirasse:plaques-renforcees", Icon.ARMOR), entry("cuirasse:pieds-fermes", Icon.ARMOR),
			entry("cuirasse:inebranlable", Icon.SHIELD), entry("cuirasse:posture-forteresse", Icon.ARMOR), entry("cuirasse:esquive-cuirasse", Icon.BOOT), entry("cuirasse:dernier-rempart", Icon.SHIELD),
			entry("paladin:lame-consacree", Icon.SWORD), entry("paladin:chatiment", Icon.SUN), entry("paladin:bouclier-de-foi", Icon.SHIELD),
			entry("paladin:imposition-des-mains", Icon.HEAL), entry("paladin:aura-protectrice", Icon.SHIELD), entry("paladin:ferveur-renforcee", Icon.SUN), entry("paladin:resistance-corruption", Icon.SUN),
			entry("paladin:derniere-priere", Icon.HEAL), entry("paladin:benediction-gardien", Icon.SUN), entry("paladin:esquive-paladin", Icon.BOOT), entry("paladin:sanctuaire", Icon.SUN),
			entry("paladin:jugement-divin", Icon.SUN), entry("paladin:cathedrale-sacree", Icon.BANNER),
			entry("mage:projectile-arcanique", Icon.RUNE), entry("mage:barriere-arcanique", Icon.SHIELD), entry("mage:lenteur-etherique", Icon.ICE),
			entry("mage:rupture-incantation", Icon.RIFT), entry("mage:reserve-de-mana", Icon.ORB), entry("mage:regeneration-mana", Icon.ORB),
			entry("mage:reduction-cout", Icon.RUNE), entry("mage:incantation-rapide", Icon.FEATHER), entry("mage:surcharge", Icon.ORB), entry("mage:esquive-mage", Icon.BOOT),
			entry("mage:meteore", Icon.FIRE), entry("mage:tempete-hivernale", Icon.ICE), entry("mage:orage-arcanique", Icon.LIGHTNING), entry("mage:rupture-espace", Icon.RIFT),
			entry("samurai:degaine-rapide", Icon.KATANA), entry("samurai:frappe-chargee", Icon.KATANA), entry("samurai:parade-precise", Icon.KATANA),
			entry("samurai:coupe-decisive", Icon.KATANA), entry("samurai:concentration-accrue", Icon.EYE), entry("samurai:endurance-maitrisee", Icon.FEATHER),
			entry("samurai:premier-coup-renforce", Icon.KATANA), entry("samurai:resistance-peur", Icon.ARMOR), entry("samurai:concentration-absolue", Icon.EYE),
			entry("samurai:esquive-samurai", Icon.BOOT), entry("samurai:instant-decisif", Icon.KATANA),
			entry("archer:tir-charge", Icon.BOW), entry("archer:fleche-reperage", Icon.EYE), entry("archer:piege-ralentissant", Icon.TRAP),
			entry("archer:repli-rapide", Icon.BOOT), entry("archer:tir-stable", Icon.BOW), entry("archer:tir-en-mouvement", Icon.FEATHER),
			entry("archer:detection-points-faibles", Icon.EYE), entry("archer:position-avantageuse", Icon.EYE), entry("archer:concentration", Icon.EYE),
			entry("archer:esquive-archer", Icon.BOOT), entry("archer:volee-celeste", Icon.BOW),
			entry("alchimiste:antidote", Icon.POTION), entry("alchimiste:fiole-de-soin", Icon.HEAL), entry("alchimiste:bombe-aveuglante", Icon.POTION),
			entry("alchimiste:feu-alchimique", Icon.FIRE), entry("alchimiste:efficacite-remedes", Icon.POTION), entry("alchimiste:resistance-toxines", Icon.LEAF),
			entry("alchimiste:economie-ingredients", Icon.COIN), entry("alchimiste:preparation-amelioree", Icon.CAULDRON), entry("alchimiste:tonique-stimulant", Icon.POTION),
			entry("alchimiste:esquive-alchimiste", Icon.BOOT), entry("alchimiste:grand-oeuvre", Icon.CAULDRON), entry("alchimiste:reaction-en-chaine", Icon.SPARK),
			entry("chaman:totem-de-soin", Icon.TOTEM), entry("chaman:totem-de-protection", Icon.TOTEM), entry("chaman:racines", Icon.LEAF),
			entry("chaman:esprit-offensif", Icon.SPIRIT), entry("chaman:resistance-poisons", Icon.LEAF), entry("chaman:duree-totems", Icon.TOTEM),
			entry("chaman:recuperation-spirituelle", Icon.SPIRIT), entry("chaman:lien-nature", Icon.LEAF), entry("chaman:benediction-anciens", Icon.SPIRIT),
			entry("chaman:esquive-chaman", Icon.BOOT), entry("chaman:conseil-des-esprits", Icon.SPIRIT),
			entry("tavernier:repas-reconfortant", Icon.MUG), entry("tavernier:plats-nourrissants", Icon.MUG), entry("tavernier:ration-de-donjon", Icon.MUG),
			entry("tavernier:meilleure-recuperation", Icon.HEAL), entry("tavernier:service-rapide", Icon.FEATHER), entry("tavernier:fidelite-clients", Icon.COIN),
			entry("tavernier:boisson-revigorante", Icon.MUG), entry("tavernier:rumeur-utile", Icon.BOOK), entry("tavernier:hospitalite", Icon.HAND),
			entry("tavernier:esquive-tavernier", Icon.BOOT), entry("tavernier:festin-de-guilde", Icon.MUG),
			entry("forgeron:maitrise-marteau", Icon.HAMMER), entry("forgeron:feu-regulier", Icon.FIRE), entry("forgeron:signature-maitre", Icon.HAMMER),
			entry("bandit:fumee-eclair", Icon.MASK), entry("bandit:attaque-surprise", Icon.DAGGER), entry("bandit:camouflage", Icon.MASK),
			entry("bandit:instinct-bandit", Icon.MASK), entry("bandit:opportunite", Icon.DAGGER), entry("bandit:esquive-bandit", Icon.BOOT), entry("bandit:coup-monte", Icon.MASK),
			entry("tueuraventurier:pas-offensif", Icon.BOOT), entry("tueuraventurier:brise-garde-tueur", Icon.SWORD), entry("tueuraventurier:execution", Icon.SKULL),
			entry("tueuraventurier:resistance-limitee", Icon.ARMOR), entry("tueuraventurier:cible-designee", Icon.EYE), entry("tueuraventurier:esquive-tueuraventurier", Icon.BOOT), entry("tueuraventurier:sentence", Icon.SKULL),
			entry("traqueur:bond-de-poursuite", Icon.BOOT), entry("traqueur:lecture-des-traces", Icon.TRACK), entry("traqueur:piege-de-capture", Icon.TRAP),
			entry("traqueur:detection-piste", Icon.TRACK), entry("traqueur:piste-fraiche", Icon.TRACK), entry("traqueur:memoire-traces", Icon.TRACK),
			entry("traqueur:esquive-traqueur", Icon.BOOT), entry("traqueur:chasse-implacable", Icon.TRACK)
	);

	/**
	 * Checked first during lookup, so it overrides CANONICAL_ICONS. For example
	 * "cuirasse:pieds-fermes" is ARMOR in the other table but BOOT here, so BOOT is drawn.
	 * Duplicate keys within this table also fail at class initialization.
	 */
	private static final Map<String, Icon> MASTERY_ICONS = Map.ofEntries(
			entry("chevalier:maitrise-bouclier", Icon.SHIELD), entry("chevalier:frappe-disciplinee", Icon.SWORD), entry("chevalier:second-souffle", Icon.HEAL), entry("chevalier:doctrine-duelliste", Icon.SWORD), entry("chevalier:coup-de-garde", Icon.SWORD), entry("chevalier:charge-du-chevalier", Icon.LANCE), entry("chevalier:brise-garde", Icon.SWORD), entry("chevalier:maitrise-enchainements", Icon.SPARK), entry("chevalier:souffle-du-duelliste", Icon.FEATHER), entry("chevalier:garde-de-retour", Icon.SHIELD), entry("chevalier:esquive-chevalier", Icon.BOOT), entry("chevalier:doctrine-garde", Icon.ARMOR),
			entry("traqueur:lecture-des-traces", Icon.TRACK), entry("traqueur:memoire-piste", Icon.BOOK), entry("traqueur:oeil-terrain", Icon.EYE), entry("traqueur:doctrine-observateur", Icon.EYE), entry("traqueur:marque-piste", Icon.TRACK), entry("traqueur:bond-de-poursuite", Icon.BOOT), entry("traqueur:appuis-terrain", Icon.BOOT), entry("traqueur:doctrine-poursuite", Icon.TRACK), entry("traqueur:piege-de-capture", Icon.TRAP), entry("traqueur:preparation-capture", Icon.HAND), entry("traqueur:corde-ajustee", Icon.TRAP), entry("traqueur:esquive-traqueur", Icon.BOOT),
			entry("chaman:chaman_economie", Icon.COIN), entry("chaman:chaman_endurance", Icon.SPIRIT), entry("chaman:chaman_reparation", Icon.HEAL), entry("chaman:chaman_solitaire", Icon.TOTEM), entry("chaman:chaman_recuperation", Icon.ORB), entry("chaman:chaman_communion", Icon.SPIRIT), entry("chaman:chaman_canalisation", Icon.RUNE), entry("chaman:chaman_choeur", Icon.SPIRIT), entry("chaman:chaman_portee", Icon.EYE), entry("chaman:chaman_retour", Icon.FEATHER), entry("chaman:chaman_rappel", Icon.HAND), entry("chaman:chaman_veille", Icon.SHIELD),
			entry("forgeron:forgeron_chauffe", Icon.FIRE), entry("forgeron:forgeron_martelage", Icon.HAMMER), entry("forgeron:forgeron_trempe", Icon.ICE), entry("forgeron:forgeron_ajustement", Icon.HAMMER), entry("forgeron:forgeron_economie", Icon.COIN), entry("forgeron:forgeron_reparation", Icon.HAMMER), entry("forgeron:forgeron_reforge", Icon.FIRE), entry("forgeron:forgeron_reprise", Icon.HAND), entry("forgeron:forgeron_diagnostic", Icon.EYE), entry("forgeron:forgeron_transmission", Icon.BOOK), entry("forgeron:forgeron_atelier", Icon.HAMMER), entry("forgeron:forgeron_orfevre", Icon.CROWN),
			entry("tavernier:tavernier_preparation", Icon.CAULDRON), entry("tavernier:tavernier_cuisine", Icon.CAULDRON), entry("tavernier:tavernier_brassage", Icon.MUG), entry("tavernier:tavernier_urgence", Icon.FEATHER), entry("tavernier:tavernier_service", Icon.HAND), entry("tavernier:tavernier_portee", Icon.FEATHER), entry("tavernier:tavernier_portion", Icon.MUG), entry("tavernier:tavernier_equilibre", Icon.LEAF), entry("tavernier:tavernier_economat", Icon.COIN), entry("tavernier:tavernier_lecture", Icon.BOOK), entry("tavernier:tavernier_banquet", Icon.BANNER), entry("tavernier:tavernier_gourmand", Icon.CROWN),
			entry("mage:mage_reserve", Icon.ORB), entry("mage:mage_economie", Icon.COIN), entry("mage:mage_recuperation", Icon.ORB), entry("mage:mage_incantation", Icon.FEATHER), entry("mage:mage_stabilite", Icon.SHIELD), entry("mage:mage_canalisation", Icon.RUNE), entry("mage:mage_affinite", Icon.SUN), entry("mage:mage_polyvalence", Icon.BOOK), entry("mage:concentration_arcanique", Icon.RUNE), entry("mage:mage_recentrage", Icon.ORB), entry("mage:mage_specialiste", Icon.SUN), entry("mage:mage_universaliste", Icon.RIFT),
			entry("alchimiste:alchimiste_preparation", Icon.CAULDRON), entry("alchimiste:alchimiste_distillation", Icon.POTION), entry("alchimiste:alchimiste_conditionnement", Icon.POTION), entry("alchimiste:alchimiste_urgence", Icon.FEATHER), entry("alchimiste:alchimiste_stabilite", Icon.SHIELD), entry("alchimiste:alchimiste_maniement", Icon.HAND), entry("alchimiste:alchimiste_analyse", Icon.EYE), entry("alchimiste:alchimiste_confinement", Icon.RUNE), entry("alchimiste:alchimiste_economie", Icon.COIN), entry("alchimiste:alchimiste_dosage", Icon.POTION), entry("alchimiste:alchimiste_apothicaire", Icon.HEAL), entry("alchimiste:alchimiste_terrain", Icon.TRAP),
			entry("cuirasse:ancrage-au-sol", Icon.ARMOR), entry("cuirasse:pieds-fermes", Icon.BOOT), entry("cuirasse:plaques-renforcees", Icon.ARMOR), entry("cuirasse:doctrine-bastion", Icon.SHIELD), entry("cuirasse:protection-rapprochee", Icon.SHIELD), entry("cuirasse:interception-lourde", Icon.LANCE), entry("cuirasse:couverture-etendue", Icon.BANNER), entry("cuirasse:doctrine-garde-mobile", Icon.BOOT), entry("cuirasse:provocation", Icon.HORN), entry("cuirasse:defi", Icon.SWORD), entry("cuirasse:economie-de-garde", Icon.COIN), entry("cuirasse:esquive-cuirasse", Icon.BOOT),
			entry("samurai:parade-precise", Icon.KATANA), entry("samurai:contre-du-samourai", Icon.KATANA), entry("samurai:calme-sous-pression", Icon.ORB), entry("samurai:doctrine-fil-du-rasoir", Icon.KATANA), entry("samurai:degaine-rapide", Icon.KATANA), entry("samurai:esquive-samurai", Icon.BOOT), entry("samurai:retour-de-lame", Icon.SWORD), entry("samurai:doctrine-fluidite", Icon.FEATHER), entry("samurai:souffle-mesure", Icon.ORB), entry("samurai:precision-du-tranchant", Icon.EYE), entry("samurai:discipline-du-risque", Icon.ARMOR), entry("samurai:lecture-du-rythme", Icon.EYE),
			entry("bandit:attaque-surprise", Icon.DAGGER), entry("bandit:patience-embuscade", Icon.EYE), entry("bandit:angle-mort", Icon.MASK), entry("bandit:doctrine-embuscade", Icon.DAGGER), entry("bandit:fumee-eclair", Icon.MASK), entry("bandit:pas-discret", Icon.BOOT), entry("bandit:fuite-calculee", Icon.FEATHER), entry("bandit:doctrine-evanescence", Icon.RIFT), entry("bandit:camouflage", Icon.MASK), entry("bandit:voile-patient", Icon.LEAF), entry("bandit:reprise-en-ombre", Icon.ORB), entry("bandit:esquive-bandit", Icon.BOOT),
			entry("archer:tir-stable", Icon.BOW), entry("archer:tir-charge", Icon.BOW), entry("archer:detection-points-faibles", Icon.EYE), entry("archer:doctrine-tireur", Icon.BOW), entry("archer:reglage-de-tension", Icon.FEATHER), entry("archer:arbaletrier-pose", Icon.BOW), entry("archer:cadence-maitrisee", Icon.SPARK), entry("archer:assise-du-tireur", Icon.ARMOR), entry("archer:esquive-archer", Icon.BOOT), entry("archer:position-avantageuse", Icon.EYE), entry("archer:reprise-apres-esquive", Icon.FEATHER), entry("archer:doctrine-nomade", Icon.BOOT),
			entry("paladin:paladin_sobriete", Icon.ORB), entry("paladin:paladin_recueillement", Icon.SUN), entry("paladin:paladin_gestuelle", Icon.FEATHER), entry("paladin:paladin_offrande", Icon.HAND), entry("paladin:paladin_ferveur", Icon.SUN), entry("paladin:paladin_solidarite", Icon.HEAL), entry("paladin:paladin_veilleur", Icon.SHIELD), entry("paladin:paladin_ministre", Icon.SUN), entry("paladin:paladin_serment", Icon.HAND), entry("paladin:paladin_portee", Icon.BANNER), entry("paladin:paladin_abnegation", Icon.ARMOR), entry("paladin:paladin_vigilance", Icon.EYE),
			entry("tueuraventurier:cible-designee", Icon.EYE), entry("tueuraventurier:lecture-ouvertures", Icon.EYE), entry("tueuraventurier:pression-methodique", Icon.SWORD), entry("tueuraventurier:doctrine-pression", Icon.SKULL), entry("tueuraventurier:pas-offensif", Icon.BOOT), entry("tueuraventurier:rupture-rythme", Icon.SWORD), entry("tueuraventurier:analyse-econome", Icon.ORB), entry("tueuraventurier:doctrine-finition", Icon.SKULL), entry("tueuraventurier:execution", Icon.SKULL), entry("tueuraventurier:garde-ciblee", Icon.SHIELD), entry("tueuraventurier:maintien-contact", Icon.TRACK), entry("tueuraventurier:esquive-tueuraventurier", Icon.BOOT)
	);

	/**
	 * Blocks instantiation; every member is static.
	 */
	private SkillIconPainter() {
	}

	/**
	 * Draws the bare icon at a fixed 20-pixel square centred on the point, using the
	 * gutter-trimmed source square.
	 */
	public static void draw(class_332 context, String job, String skillId, String kind, int centerX, int centerY, int primary, boolean unlocked) {
		String cleanJob = clean(job);
		Icon icon = resolve(cleanJob, clean(skillId), clean(kind));
		drawAtlasIcon(context, icon, centerX, centerY, 20, unlocked);
	}

	/**
	 * Layers three draws in order: the job-coloured disc, then the icon, then the frame on top, so
	 * the frame covers the icon's edges. The job is cleaned before the accent lookup, so " Mage"
	 * gets the same colour as "mage".
	 */
	public static void drawMedallion(class_332 context, String job, String skillId, String kind, int centerX, int centerY, int size, int primary, boolean unlocked, boolean selected) {
		String cleanJob = clean(job);
		Icon icon = resolve(cleanJob, clean(skillId), clean(kind));
		// For example, size 24 gives a 34-pixel medallion holding 24-pixel artwork.
		int medallionSize = size + MEDALLION_EXTRA_SIZE;
		// Medallion artwork uses the full atlas cell, without the source gutter.
		int artworkSize = Math.max(12, size);
		// The shifted centre is passed to all three draws so the disc, icon and frame stay
		// concentric.
		int paintedCenterY = centerY + MEDALLION_Y_OFFSET;
		RenrenixUi.medallion(context, centerX, paintedCenterY, medallionSize, jobAccent(cleanJob), selected);
		drawAtlasIcon(context, icon, centerX, paintedCenterY, artworkSize, unlocked, ICON_MEDALLION_CROP);
		RenrenixUi.medallionFrame(context, centerX, paintedCenterY, medallionSize, selected);
	}

	/**
	 * Overload for plain icons that applies the 2-pixel gutter.
	 */
	private static void drawAtlasIcon(class_332 context, Icon icon, int centerX, int centerY, int size, boolean unlocked) {
		drawAtlasIcon(context, icon, centerX, centerY, size, unlocked, ICON_SOURCE_GUTTER);
	}

	/**
	 * Maps the icon's atlas index to a square in the 384-pixel texture and draws it scaled into a
	 * size-by-size box centred on the point.
	 */
	private static void drawAtlasIcon(class_332 context, Icon icon, int centerX, int centerY, int size, boolean unlocked, int sourceInset) {
		// For FEATHER (33): column 3 and row 5, so with the gutter sourceX = 194 and sourceY =
		// 322; with inset 0 they are 192 and 320.
		int sourceX = (icon.atlasIndex() % ICON_GRID_COLUMNS) * ICON_CELL_SIZE + sourceInset;
		int sourceY = (icon.atlasIndex() / ICON_GRID_COLUMNS) * ICON_CELL_SIZE + sourceInset;
		// Width of the sampled square after trimming both sides: 60 with the gutter, the full 64
		// with inset 0.
		int sourceSize = ICON_CELL_SIZE - sourceInset * 2;
		// Integer halving means an odd size puts the extra pixel on the right and bottom edges;
		// for size 21, half is 10.
		int half = size / 2;
		// Blending lets the icon's transparent pixels show the medallion or background beneath it.
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// Locked skills are dimmed to 0.47 on red and green and 0.52 on blue, giving a cooler
		// grey; unlocked skills keep full colour.
		float tint = unlocked ? 1.0F : 0.47F;
		RenderSystem.setShaderColor(tint, tint, unlocked ? tint : 0.52F, 1.0F);
		// Arguments are destination x, y, width and height, then source x, y, width and height,
		// then the texture size, so the 60- or 64-pixel source square is scaled to the requested
		// size.
		context.method_25293(SKILL_ICON_ATLAS, centerX - half, centerY - half, size, size, sourceX, sourceY, sourceSize, sourceSize, ICON_ATLAS_SIZE, ICON_ATLAS_SIZE);
		// Shader colour and blending are global render state; resetting them here stops the locked
		// tint and blending from carrying over to later draws.
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		RenderSystem.disableBlend();
	}

	/**
	 * Returns the enum constant name (for example "BOOT") chosen by the same lookup that drawing
	 * uses.
	 */
	static String resolvedIconName(String job, String skillId, String kind) {
		return resolve(clean(job), clean(skillId), clean(kind)).name();
	}

	/**
	 * Returns the atlas cell index for the resolved icon, from 0 to 35.
	 */
	public static int resolvedIconIndex(String job, String skillId, String kind) {
		return resolve(clean(job), clean(skillId), clean(kind)).atlasIndex();
	}

	/**
	 * Number of Icon constants, which is 36, one per atlas cell.
	 */
	static int iconCount() {
		return Icon.values().length;
	}

	/**
	 * Scans the constants for a matching atlas index and returns its name in lower case, so 33
	 * gives "feather".
	 */
	static String iconFileName(int index) {
		for (Icon icon : Icon.values()) {
			if (icon.atlasIndex() == index) {
				return icon.name().toLowerCase(Locale.ROOT);
			}
		}
		// Any index with no icon, such as -1 or 36, falls back to "spark".
		return Icon.SPARK.name().toLowerCase(Locale.ROOT);
	}

	/**
	 * Returns the keys of the mastery table only; the set comes from Map.ofEntries and cannot be
	 * modified.
	 */
	static Set<String> canonicalSkillKeys() {
		return MASTERY_ICONS.keySet();
	}

	/**
	 * Counts the mastery table's entries, matching the size of the key set above.
	 */
	static int canonicalMappingSize() {
		return MASTERY_ICONS.size();
	}

	/**
	 * Expects already-cleaned inputs. A null job and id become an empty string each, which gives
	 * the key ":". That key matches neither table, so the kind alone decides the icon.
	 */
	private static Icon resolve(String job, String id, String kind) {
		// Mastery entries take priority over the per-job table for the same key.
		Icon mastery = MASTERY_ICONS.get(job + ":" + id);
		if (mastery != null) {
			return mastery;
		}
		Icon exact = CANONICAL_ICONS.get(job + ":" + id);
		if (exact != null) {
			return exact;
		}
		// Fallback by skill kind. An unknown kind, or a null kind cleaned to an empty string, gets
		// SPARK.
		return switch (kind) {
			case "active" -> Icon.SWORD;
			case "passive" -> Icon.SHIELD;
			case "dodge" -> Icon.BOOT;
			case "buff" -> Icon.BANNER;
			case "utility" -> Icon.HAND;
			case "ultimate" -> Icon.CROWN;
			case "modifier" -> Icon.RUNE;
			default -> Icon.SPARK;
		};
	}

	/**
	 * Turns null into an empty string so later concatenation and switch statements never see null,
	 * and ignores case and surrounding spaces: " Chevalier " becomes "chevalier".
	 */
	private static String clean(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Returns an opaque ARGB colour, alpha 0xFF, used as the medallion background for the job.
	 */
	private static int jobAccent(String job) {
		return switch (job) {
			case "civil" -> 0xFFF1D06F;
			case "chevalier" -> 0xFFE9C86B;
			case "cuirasse" -> 0xFFB9C2CF;
			case "paladin" -> 0xFFFFE38A;
			case "mage" -> 0xFFB58BFA;
			case "samurai" -> 0xFFE87570;
			case "archer" -> 0xFF75C88C;
			case "alchimiste" -> 0xFF9FD36C;
			case "chaman" -> 0xFF66C7B3;
			case "tavernier" -> 0xFFE6A45E;
			case "forgeron" -> 0xFFD88A45;
			case "bandit" -> 0xFF9B7AE6;
			case "tueuraventurier" -> 0xFFE06A72;
			case "traqueur" -> 0xFF8EC079;
			// Unknown or empty jobs share the mage colour.
			default -> 0xFFB58BFA;
		};
	}

	/**
	 * Each constant carries its cell position in the 6-by-6 atlas as an explicit index rather than
	 * relying on declaration order. Indices must stay within 0 to 35 to land inside the 384-pixel
	 * texture.
	 */
	private enum Icon {
		SWORD(0), KATANA(1), SHIELD(2), ARMOR(3), BOW(4), BOOT(5), BANNER(6), HEAL(7), RUNE(8), FIRE(9), ICE(10), LIGHTNING(11),
		RIFT(12), POTION(13), LEAF(14), TOTEM(15), SPIRIT(16), MUG(17), MASK(18), TRACK(19), EYE(20), TRAP(21), SKULL(22), SUN(23),
		HAND(24), CROWN(25), SPARK(26), LANCE(27), HORN(28), HAMMER(29), DAGGER(30), ORB(31), CAULDRON(32), FEATHER(33), COIN(34), BOOK(35);

		/**
		 * Row-major cell number: 0 is the top-left cell and 6 starts the second row.
		 */
		private final int atlasIndex;
		Icon(int atlasIndex) { this.atlasIndex = atlasIndex; }
		int atlasIndex() { return atlasIndex; }
	}
}
