package fr.renrenix.rp.items;

import fr.renrenix.rp.utils.RpText;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

/** Rareté d'un objet, stockée en NBT et affichée dans le lore. */
public enum RpItemRarity {
  COMMUNE("commune", "Commune", class_124.field_1080),
  INHABITUELLE("inhabituelle", "Inhabituelle", class_124.field_1060),
  RARE("rare", "Rare", class_124.field_1078),
  EPIQUE("epique", "Épique", class_124.field_1076),
  LEGENDAIRE("legendaire", "Légendaire", class_124.field_1065);

  public static final String NBT_KEY = "RenrenixRarity";

  private final String id;
  private final String displayName;
  private final class_124 color;

  RpItemRarity(String id, String displayName, class_124 color) {
    this.id = id;
    this.displayName = displayName;
    this.color = color;
  }

  /** Identifiant stocké en NBT. */
  public String id() {
    return id;
  }

  /** Libellé exact affiché au joueur. */
  public String displayName() {
    return displayName;
  }

  public class_124 color() {
    return color;
  }

  /** Ligne de lore « Rareté : {Valeur} », avec le nom coloré. */
  public class_5250 lore() {
    return RpText.readable("Rareté : ", class_124.field_1063)
        .method_10852(RpText.readable(displayName, color));
  }

  /** Retire les anciennes lignes de rareté, puis place la ligne canonique juste après la première ligne. */
  public static List<class_2561> mergeTooltip(List<class_2561> lines, RpItemRarity rarity) {
    // With no rarity the lines are only copied into an immutable list, and a null list gives an
    // empty one.
    if (rarity == null) {
      return lines == null ? List.of() : List.copyOf(lines);
    }

    // One extra slot is reserved for the rarity line that is always inserted below.
    List<class_2561> merged = new ArrayList<>(lines == null ? 1 : lines.size() + 1);
    if (lines != null) {
      for (class_2561 line : lines) {
        // Null lines and earlier rarity lines are dropped, so merging the same list twice never
        // leaves two rarity lines.
        if (line != null && !isRarityLore(line)) {
          merged.add(line);
        }
      }
    }
    // The index is 1 when a line remains, so rarity sits just after the first line, and 0 when
    // none remain. Example: three kept lines give four lines, with rarity at index 1.
    merged.add(Math.min(1, merged.size()), rarity.lore());
    return List.copyOf(merged);
  }

  /** Grave la rareté dans la pile, en créant son NBT si besoin. */
  public static boolean set(class_1799 stack, RpItemRarity rarity) {
    if (stack == null || stack.method_7960() || rarity == null) {
      return false;
    }
    return set(stack.method_7948(), rarity);
  }

  /** Variante NBT pure. */
  static boolean set(class_2487 compound, RpItemRarity rarity) {
    if (compound == null || rarity == null) {
      return false;
    }
    // Only the id is written. Reading goes through find, which also accepts display names and
    // English aliases.
    compound.method_10582(NBT_KEY, rarity.id);
    return true;
  }

  public static Optional<RpItemRarity> get(class_1799 stack) {
    if (stack == null || stack.method_7960()) {
      return Optional.empty();
    }
    return get(stack.method_7969());
  }

  /** Lecture NBT pure. */
  static Optional<RpItemRarity> get(class_2487 compound) {
    // 8 : type NBT chaîne
    if (compound == null || !compound.method_10573(NBT_KEY, 8)) {
      return Optional.empty();
    }
    return find(compound.method_10558(NBT_KEY));
  }

  /** Cherche par identifiant ou libellé visible, sans dépendre de la casse ni des accents. */
  public static Optional<RpItemRarity> find(String value) {
    // A null value normalizes to "", which matches no case and so gives an empty result.
    String key = normalize(value);
    // Keys are matched without accents and in lowercase. Example: " Légendaire " becomes
    // "legendaire".
    return switch (key) {
      case "commune", "commun", "common" -> Optional.of(COMMUNE);
      case "inhabituelle", "inhabituel", "uncommon" -> Optional.of(INHABITUELLE);
      case "rare" -> Optional.of(RARE);
      case "epique", "epic" -> Optional.of(EPIQUE);
      case "legendaire", "legendary" -> Optional.of(LEGENDAIRE);
      default -> Optional.empty();
    };
  }

  private static String normalize(String value) {
    if (value == null) {
      return "";
    }
    // Accents are split off with NFD and then removed. Locale.ROOT keeps lowercasing the same on
    // every locale, and inner spaces become underscores.
    return Normalizer.normalize(value.strip(), Normalizer.Form.NFD)
        .replaceAll("\\p{M}+", "")
        .toLowerCase(Locale.ROOT)
        .replace(' ', '_');
  }

  private static boolean isRarityLore(class_2561 line) {
    // Unlike normalize, every whitespace is removed here. "Rareté : Rare" becomes "rarete:rare",
    // so the prefix matches whatever the spacing.
    String normalized = Normalizer.normalize(line.getString(), Normalizer.Form.NFD)
        .replaceAll("\\p{M}+", "")
        .toLowerCase(Locale.ROOT)
        .replaceAll("\\s+", "");
    // Any line with this prefix counts as a rarity line, even one not built by lore().
    return normalized.startsWith("rarete:");
  }
}
