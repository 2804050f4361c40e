/*
 * Builds the box lists a renderer draws for each RP Skin feature variant. Each feature method maps
 * a style or shape index to a new unmodifiable list of Box values, and any index a switch does not
 * list takes that switch's default branch. Boxes on the face are built through front and pair,
 * which place a box's front at FACE minus a layer offset, so a larger layer sits further forward.
 * Some features are derived from others: earInner reads ears, while hairShadow and hairHighlight
 * read fixed positions of hair's list. details gathers every tone-tagged detail under its
 * catalogue id. No state is shared between calls.
 */
package fr.renrenix.rp.client.render.skinrp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Box geometry of every RP Skin variant, in head-model pixels: the head spans x -4..4, y -8..0 and
 * z -4..4, with the face at z = -4. Features stack toward -z in draw order (face, eyes, brows,
 * details, beard) so later layers sit in front. Style indices follow the SkinRpCatalog id lists.
 */
final class SkinRpGeometrySpec {
    /** Picks a detail's colour and alpha in the renderer. */
    enum Tone { SCAR, SHADOW, BURN, HAIR, BLACK }

    /**
     * A corner at (x, y, z) with sizes extending toward +x, +y and +z. y grows downward: the crown
     * is at -8 and the chin line at 0.
     */
    record Box(float x, float y, float z, float width, float height, float depth) {}

    record Detail(Tone tone, List<Box> boxes) {
        Detail {
            // Copied, so later changes to the caller's list do not reach the detail.
            boxes = List.copyOf(boxes);
        }
    }

    /**
     * The face plane; features in front of it have z below this value.
     */
    private static final float FACE = -4.0F;
    /**
     * The vertical centre line on which every eye shape centres its opening.
     */
    private static final float EYE_Y = -4.5F;

    private SkinRpGeometrySpec() {
    }

    /** Nose, cheekbones and chin: soft, fine, square, rugged, marked, noble, severe, tired. */
    static List<Box> face(int style) {
        // Nose width and height per style. For style 1, the width is 0.8, so x = -0.4 centres it.
        float[] nose = switch (style) {
            case 1 -> new float[] {0.8F, 1.4F};
            case 2, 3 -> new float[] {1.2F, 1.6F};
            case 5 -> new float[] {0.9F, 2.0F};
            case 6 -> new float[] {1.0F, 1.8F};
            default -> new float[] {1.0F, 1.5F};
        };
        List<Box> boxes = new ArrayList<>();
        // The five-argument front gives a front at z -4.35 and a depth of 0.35, so the nose
        // reaches back to the face plane.
        boxes.add(front(-nose[0] / 2, -3.6F, nose[0], nose[1], 0.35F));
        if (style == 2 || style == 3) {
            // Styles 2 and 3 add a full-width strip at y -1.2.
            boxes.add(front(-3.5F, -1.2F, 7.0F, 0.6F, 0.1F));
        }
        if (style == 3 || style == 4 || style == 6) {
            boxes.add(front(-3.4F, -3.4F, 1.2F, 0.5F, 0.1F));
            boxes.add(front(2.2F, -3.4F, 1.2F, 0.5F, 0.1F));
        }
        if (style == 5 || style == 1) {
            boxes.add(front(-0.8F, -0.8F, 1.6F, 0.6F, 0.15F));
        }
        if (style == 7) {
            boxes.add(front(-3.0F, -3.9F, 2.0F, 0.3F, 0.08F));
            boxes.add(front(1.0F, -3.9F, 2.0F, 0.3F, 0.08F));
        }
        // Returned unmodifiable so callers cannot alter the variant.
        return List.copyOf(boxes);
    }

    /** Standard, small, round, pointed and long ears on both sides of the head. */
    static List<Box> ears(int type) {
        float height = switch (type) {
            case 1 -> 1.5F;
            case 2 -> 1.8F;
            case 4 -> 3.0F;
            default -> 2.2F;
        };
        // Type 4 ears start 0.6 higher, at -5.8 instead of -5.2.
        float top = -5.2F - (type == 4 ? 0.6F : 0.0F);
        // The left ear spans x -4.6 to -4.0 and the right 4.0 to 4.6, touching the sides of the
        // head.
        List<Box> boxes = new ArrayList<>(List.of(
                new Box(-4.6F, top, -0.5F, 0.6F, height, 1.2F),
                new Box(4.0F, top, -0.5F, 0.6F, height, 1.2F)));
        if (type == 3) {
            // Type 3 adds a smaller box above each ear. For height 1.0 it runs from top - 0.8 down
            // to top + 0.2, overlapping the ear's top by 0.2.
            boxes.add(new Box(-4.9F, top - 0.8F, -0.2F, 0.5F, 1.0F, 0.6F));
            boxes.add(new Box(4.4F, top - 0.8F, -0.2F, 0.5F, 1.0F, 0.6F));
        }
        return List.copyOf(boxes);
    }

    static List<Box> earInner(int type) {
        // Taken from the left ear: 0.4 lower at the top and 0.8 shorter. Type 4 gives height 2.2
        // and top -5.4.
        float height = ears(type).get(0).height() - 0.8F;
        float top = ears(type).get(0).y() + 0.4F;
        return List.of(
                new Box(-4.65F, top, -0.2F, 0.1F, height, 0.6F),
                new Box(4.55F, top, -0.2F, 0.1F, height, 0.6F));
    }

    /** Round, narrow, tired and piercing eyes differ in opening height. */
    static List<Box> eyeWhites(int shape) {
        // The opening is centred on EYE_Y: shape 1, 0.6 tall, spans y -4.8 to -4.2.
        float height = eyeHeight(shape);
        return pair(1.0F, EYE_Y - height / 2, 2.0F, height, 0.05F, 0.05F);
    }

    static List<Box> irises(int shape) {
        // Capped at 1.0 tall. Layer 0.07 puts the iris in front of the whites at 0.05.
        float height = Math.min(1.0F, eyeHeight(shape));
        return pair(1.0F, EYE_Y - height / 2, 1.0F, height, 0.07F, 0.02F);
    }

    static List<Box> pupils(int shape) {
        // Inner x 1.25 with width 0.5 spans 1.25 to 1.75, centred in the iris at 1.0 to 2.0.
        float size = Math.min(0.5F, eyeHeight(shape));
        return pair(1.25F, EYE_Y - size / 2, 0.5F, size, 0.09F, 0.02F);
    }

    /** Upper lids; tired eyes get a heavier lid. */
    static List<Box> eyelids(int shape) {
        float thickness = shape == 2 ? 0.45F : 0.2F;
        // The lid starts 0.1 above the opening and hangs down by its thickness. For shape 2 the
        // opening is -4.9 to -4.1 and the lid -5.0 to -4.55, covering its upper part.
        float top = EYE_Y - eyeHeight(shape) / 2 - 0.1F;
        // Spans 0.9 to 3.1 per side, overhanging the eye at 1.0 to 3.0 by 0.1 on each side.
        return pair(0.9F, top, 2.2F, thickness, 0.11F, 0.03F);
    }

    /**
     * Thin, thick, arched, severe, straight, soft arch, high arch, short, downward and asymmetric
     * brows.
     */
    static List<Box> eyebrows(int shape) {
        float thickness = shape == 1 ? 0.7F : shape == 0 ? 0.3F : 0.45F;
        float width = shape == 7 ? 1.4F : 2.4F;
        // Brows sit 1.2 above the eye centre; shape 6 sits 0.4 higher, at y -6.1.
        float y = EYE_Y - 1.2F - (shape == 6 ? 0.4F : 0.0F);
        List<Box> boxes = new ArrayList<>(pair(0.8F, y, width, thickness, 0.12F, 0.04F));
        switch (shape) {
            // Shapes 2, 5 and 6 add a short segment 0.25 above the outer half of each brow.
            case 2, 5, 6 -> boxes.addAll(pair(1.6F, y - 0.25F, 0.8F, 0.3F, 0.12F, 0.04F));
            case 3 -> boxes.addAll(pair(0.8F, y + 0.2F, 0.8F, 0.3F, 0.13F, 0.04F));
            case 8 -> boxes.addAll(pair(2.6F, y + 0.3F, 0.6F, 0.3F, 0.13F, 0.04F));
            // Shape 9 adds a box on one side only, so the two brows differ.
            case 9 -> boxes.add(front(-3.2F, y - 0.4F, width, 0.3F, 0.13F, 0.04F));
            default -> {
            }
        }
        return List.copyOf(boxes);
    }

    /**
     * Shaved, very short, cropped, short fringe, swept back, medium wavy, long straight, long
     * wavy, ponytail, braids, noble and wild. Shaved has no geometry.
     */
    static List<Box> hair(int style) {
        if (style == 0) {
            return List.of();
        }
        // Shell thickness: 0.15 for style 1, 0.3 for styles 2 to 4, and 0.45 otherwise. Every hair
        // box grows outward from the 8-wide head by this amount.
        float shell = style == 1 ? 0.15F : style <= 4 ? 0.3F : 0.45F;
        List<Box> boxes = new ArrayList<>();
        // Cap over the top, then the back and the sides down to the style's length.
        boxes.add(new Box(-4 - shell, -8 - shell, -4 - shell, 8 + shell * 2, shell, 8 + shell * 2));
        float length = switch (style) {
            case 1, 2 -> 2.0F;
            case 3, 4 -> 3.0F;
            case 5, 10 -> 5.5F;
            case 6, 7, 9 -> 8.5F;
            default -> 4.0F;
        };
        // Index 1 must stay the back panel, because hairShadow reads its height. Style 6, with
        // length 8.5, reaches y 0.5, past the chin line.
        boxes.add(new Box(-4 - shell, -8, 4, 8 + shell * 2, length, shell));
        // The sides stop at y -3.5 at most, while the back uses the full length; they span z -3.5
        // to 4.0.
        boxes.add(new Box(-4 - shell, -8, -3.5F, shell, Math.min(length, 4.5F), 7.5F));
        boxes.add(new Box(4, -8, -3.5F, shell, Math.min(length, 4.5F), 7.5F));
        // The fringe in front of the forehead drops 1.6 for styles 3 and 11, and 0.6 otherwise.
        if (style == 3 || style == 11) {
            boxes.add(new Box(-4 - shell, -8, -4 - shell, 8 + shell * 2, 1.6F, shell));
        } else {
            boxes.add(new Box(-4 - shell, -8, -4 - shell, 8 + shell * 2, 0.6F, shell));
        }
        switch (style) {
            // The ponytail hangs just behind the back panel, at z 4 + shell.
            case 8 -> boxes.add(new Box(-0.75F, -5.5F, 4 + shell, 1.5F, 6.0F, 1.5F));
            case 9 -> {
                boxes.add(new Box(-4.9F, -3.5F, -1.0F, 1.0F, 6.0F, 1.0F));
                boxes.add(new Box(3.9F, -3.5F, -1.0F, 1.0F, 6.0F, 1.0F));
            }
            case 10 -> {
                boxes.add(new Box(-4 - shell - 0.4F, -7.5F, -3.0F, 0.4F, 3.0F, 6.0F));
                boxes.add(new Box(4 + shell, -7.5F, -3.0F, 0.4F, 3.0F, 6.0F));
            }
            case 11 -> {
                boxes.add(new Box(-3.0F, -9.2F, -2.0F, 2.0F, 1.0F, 2.0F));
                boxes.add(new Box(1.0F, -9.0F, 0.5F, 2.5F, 0.8F, 2.0F));
                boxes.add(new Box(-4.9F, -6.0F, 1.0F, 0.6F, 2.0F, 2.0F));
            }
            default -> {
            }
        }
        return List.copyOf(boxes);
    }

    /** Darker under-layer at the nape. */
    static List<Box> hairShadow(int style) {
        // Style 0 has no hair boxes, so the read of index 1 below would fail without this guard.
        if (style == 0) {
            return List.of();
        }
        float length = style <= 4 ? 1.0F : 2.0F;
        // The shadow's bottom lines up with the back panel's bottom. For style 6 it runs from -8 +
        // 8.5 - 2 = -1.5 down to 0.5.
        return List.of(new Box(-4.2F, -8 + hair(style).get(1).height() - length, 4.0F, 8.4F, length, 0.5F));
    }

    /** Light strip along the crown. */
    static List<Box> hairHighlight(int style) {
        if (style <= 1) {
            return List.of();
        }
        Box cap = hair(style).get(0);
        // Sits 0.05 above the cap's top. With shell 0.45 the cap top is -8.45, so the strip is at
        // -8.5.
        return List.of(new Box(-1.5F, cap.y() - 0.05F, -2.5F, 1.0F, 0.05F, 5.0F));
    }

    /**
     * None, stubble, few days, moustache, goatee, moustache and goatee, sideburns, short, full and
     * long. None has no geometry.
     */
    static List<Box> beard(int style) {
        List<Box> boxes = new ArrayList<>();
        switch (style) {
            // Styles 1 and 2 share one box and differ only in depth, 0.02 against 0.06.
            case 1, 2 -> boxes.add(front(-3.8F, -2.6F, 7.6F, 2.6F, 0.21F, style == 1 ? 0.02F : 0.06F));
            case 3 -> boxes.add(moustache());
            case 4 -> boxes.add(goatee());
            case 5 -> {
                boxes.add(moustache());
                boxes.add(goatee());
            }
            case 6 -> {
                boxes.add(new Box(-4.25F, -5.0F, -3.8F, 0.25F, 3.5F, 2.0F));
                boxes.add(new Box(4.0F, -5.0F, -3.8F, 0.25F, 3.5F, 2.0F));
            }
            case 7, 8, 9 -> {
                // How far the beard hangs below the chin line: 0, 0.8 or 2.5. Style 8's box runs
                // from y -2.8 to 0.8.
                float below = style == 7 ? 0.0F : style == 8 ? 0.8F : 2.5F;
                boxes.add(front(-4.0F, -2.8F, 8.0F, 2.8F + below, 0.21F, 0.5F));
                boxes.add(new Box(-4.3F, -4.5F, -4.0F, 0.3F, 4.5F, 3.0F));
                boxes.add(new Box(4.0F, -4.5F, -4.0F, 0.3F, 4.5F, 3.0F));
                boxes.add(moustache());
            }
            default -> {
            }
        }
        return List.copyOf(boxes);
    }

    static List<Box> beardShadow(int style) {
        // Only styles 7 and above have a shadow. Its bottom matches the beard's lower edge: style
        // 9 gives y 1.9 to 2.5.
        if (style < 7) {
            return List.of();
        }
        float bottom = style == 7 ? 0.0F : style == 8 ? 0.8F : 2.5F;
        // Layer 0.72 puts the shadow in front of the beard's front surface at layer 0.21.
        return List.of(front(-3.0F, bottom - 0.6F, 6.0F, 0.6F, 0.72F, 0.05F));
    }

    static List<Box> beardHighlight(int style) {
        if (style < 7) {
            return List.of();
        }
        // Layer 0.73 places the highlight just in front of the shadow.
        return List.of(front(-0.5F, -1.6F, 1.0F, 1.2F, 0.73F, 0.03F));
    }

    /** Every detail id of the catalogue, with its tone. */
    static Map<String, Detail> details() {
        // A LinkedHashMap keeps the ids in the order they are listed here.
        Map<String, Detail> result = new LinkedHashMap<>();
        result.put("scar_small", detail(Tone.SCAR, front(1.5F, -3.2F, 0.3F, 1.0F, 0.15F, 0.02F)));
        result.put("scar_cheek_left", detail(Tone.SCAR, front(-3.3F, -3.6F, 0.3F, 2.0F, 0.15F, 0.02F)));
        result.put("scar_cheek_right", detail(Tone.SCAR, front(3.0F, -3.6F, 0.3F, 2.0F, 0.15F, 0.02F)));
        result.put("scar_forehead", detail(Tone.SCAR, front(-1.5F, -7.2F, 3.0F, 0.3F, 0.15F, 0.02F)));
        // Layer 0.4 lifts this scar in front of the nose, whose front is at layer 0.35.
        result.put("scar_nose", detail(Tone.SCAR, front(-0.6F, -3.0F, 1.2F, 0.25F, 0.4F, 0.02F)));
        result.put("scar_mouth", detail(Tone.SCAR, front(1.0F, -2.2F, 0.3F, 1.2F, 0.15F, 0.02F)));
        result.put("scar_large", detail(Tone.SCAR,
                front(-2.8F, -6.5F, 0.35F, 2.0F, 0.15F, 0.02F), front(-2.6F, -4.2F, 0.35F, 2.2F, 0.15F, 0.02F)));
        result.put("eye_left_closed", detail(Tone.SHADOW, front(1.0F, EYE_Y - 0.15F, 2.0F, 0.3F, 0.16F, 0.02F),
                front(1.0F, EYE_Y - 0.6F, 2.0F, 0.45F, 0.15F, 0.01F)));
        result.put("eye_right_closed", detail(Tone.SHADOW, front(-3.0F, EYE_Y - 0.15F, 2.0F, 0.3F, 0.16F, 0.02F),
                front(-3.0F, EYE_Y - 0.6F, 2.0F, 0.45F, 0.15F, 0.01F)));
        result.put("eye_left_damaged", detail(Tone.SCAR, front(1.9F, EYE_Y - 1.4F, 0.3F, 2.8F, 0.16F, 0.02F)));
        result.put("eye_right_damaged", detail(Tone.SCAR, front(-2.2F, EYE_Y - 1.4F, 0.3F, 2.8F, 0.16F, 0.02F)));
        // Besides the patch over the eye, a strap crosses the whole head width at y -6.0.
        result.put("eyepatch_left", detail(Tone.BLACK, front(0.8F, EYE_Y - 0.9F, 2.4F, 1.8F, 0.17F, 0.05F),
                new Box(-4.1F, -6.0F, -4.2F, 8.2F, 0.3F, 0.1F)));
        result.put("eyepatch_right", detail(Tone.BLACK, front(-3.2F, EYE_Y - 0.9F, 2.4F, 1.8F, 0.17F, 0.05F),
                new Box(-4.1F, -6.0F, -4.2F, 8.2F, 0.3F, 0.1F)));
        // The last freckle uses layer 0.36 to sit just in front of the nose's layer of 0.35.
        result.put("freckles", detail(Tone.SHADOW, front(-3.0F, -3.5F, 0.2F, 0.2F, 0.15F, 0.01F),
                front(-2.4F, -3.1F, 0.2F, 0.2F, 0.15F, 0.01F), front(2.2F, -3.4F, 0.2F, 0.2F, 0.15F, 0.01F),
                front(2.8F, -3.0F, 0.2F, 0.2F, 0.15F, 0.01F), front(-0.3F, -3.9F, 0.2F, 0.2F, 0.36F, 0.01F)));
        result.put("beauty_mark", detail(Tone.BLACK, front(1.6F, -2.4F, 0.25F, 0.25F, 0.15F, 0.01F)));
        result.put("wrinkles_light", detail(Tone.SHADOW, front(-1.5F, -6.8F, 3.0F, 0.15F, 0.15F, 0.01F)));
        result.put("wrinkles_medium", detail(Tone.SHADOW, front(-1.8F, -6.8F, 3.6F, 0.15F, 0.15F, 0.01F),
                front(-1.2F, -6.3F, 2.4F, 0.15F, 0.15F, 0.01F)));
        result.put("wrinkles_heavy", detail(Tone.SHADOW, front(-2.0F, -6.9F, 4.0F, 0.2F, 0.15F, 0.01F),
                front(-1.5F, -6.3F, 3.0F, 0.2F, 0.15F, 0.01F), front(-3.2F, -2.8F, 0.2F, 1.2F, 0.15F, 0.01F),
                front(3.0F, -2.8F, 0.2F, 1.2F, 0.15F, 0.01F)));
        // Starts 0.05 below the bottom of a standard 1.0-tall opening, which ends at EYE_Y + 0.5.
        result.put("dark_circles_light", detail(Tone.SHADOW, pair(1.0F, EYE_Y + 0.55F, 2.0F, 0.2F, 0.15F, 0.01F)));
        result.put("dark_circles_medium", detail(Tone.SHADOW, pair(1.0F, EYE_Y + 0.55F, 2.0F, 0.35F, 0.15F, 0.01F)));
        result.put("dark_circles_heavy", detail(Tone.SHADOW, pair(0.9F, EYE_Y + 0.55F, 2.2F, 0.55F, 0.15F, 0.01F)));
        result.put("burn_small", detail(Tone.BURN, front(1.8F, -3.4F, 1.4F, 1.2F, 0.15F, 0.02F)));
        // The second box wraps the burn onto the left side of the head.
        result.put("burn_large", detail(Tone.BURN, front(-3.8F, -5.2F, 2.6F, 3.6F, 0.15F, 0.02F),
                new Box(-4.2F, -5.0F, -3.8F, 0.2F, 3.0F, 2.5F)));
        result.put("claw_marks", detail(Tone.SCAR, front(-3.2F, -4.0F, 0.2F, 2.4F, 0.15F, 0.02F),
                front(-2.6F, -4.1F, 0.2F, 2.4F, 0.15F, 0.02F), front(-2.0F, -4.0F, 0.2F, 2.4F, 0.15F, 0.02F)));
        result.put("old_wound", detail(Tone.SCAR, front(-0.5F, -7.6F, 1.2F, 1.0F, 0.15F, 0.02F)));
        return result;
    }

    /**
     * Shape 0, and any shape not listed, gives the full 1.0 opening.
     */
    private static float eyeHeight(int shape) {
        return switch (shape) {
            case 1 -> 0.6F;
            case 2 -> 0.8F;
            case 3 -> 0.7F;
            default -> 1.0F;
        };
    }

    private static Box moustache() {
        return front(-1.8F, -2.5F, 3.6F, 0.6F, 0.25F, 0.2F);
    }

    private static Box goatee() {
        return front(-1.0F, -1.4F, 2.0F, 1.8F, 0.25F, 0.25F);
    }

    private static Detail detail(Tone tone, Box... boxes) {
        return new Detail(tone, List.of(boxes));
    }

    private static Detail detail(Tone tone, List<Box> boxes) {
        return new Detail(tone, boxes);
    }

    /** A box in front of the face, its front offset by layer from the face plane. */
    private static Box front(float x, float y, float width, float height, float layer, float depth) {
        // The front sits at FACE - layer and the depth runs back toward the face. With layer 0.12
        // and depth 0.04, the box spans z -4.12 to -4.08 and floats in front of the face.
        return new Box(x, y, FACE - layer, width, height, depth);
    }

    /** A feature on the face plane with no separate layer offset. */
    private static Box front(float x, float y, float width, float height, float depth) {
        // The back face lies on the face plane: depth 0.35 spans z -4.35 to -4.0.
        return new Box(x, y, FACE - depth, width, height, depth);
    }

    /**
     * The same feature on both sides: inner edge at innerX from the centre line, mirrored to the
     * other side.
     */
    private static List<Box> pair(float innerX, float y, float width, float height, float layer, float depth) {
        // Mirrors about x = 0: innerX 1.0 with width 2.0 gives boxes at 1.0 to 3.0 and -3.0 to
        // -1.0, the positive-x box first.
        return List.of(front(innerX, y, width, height, layer, depth), front(-innerX - width, y, width, height, layer, depth));
    }
}
