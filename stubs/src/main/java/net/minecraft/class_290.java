// Stand-in for the game (Yarn: client.render.VertexFormats), written from the mod's callers.
package net.minecraft;

public class class_290 {
    public static final class_296 field_1587 = new class_296(0, class_296.class_297.field_1623, class_296.class_298.field_1633, 3); // POSITION_ELEMENT
    public static final class_296 field_1581 = new class_296(0, class_296.class_297.field_1624, class_296.class_298.field_1632, 4); // COLOR_ELEMENT
    private static final class_296 TEXTURE_ELEMENT = new class_296(0, class_296.class_297.field_1623, class_296.class_298.field_1636, 2);
    /**
     * The overlay and light elements here have a count of 4 and use the colour element's type,
     * where the game's use two short values each.
     */
    private static final class_296 OVERLAY_ELEMENT = new class_296(1, class_296.class_297.field_1624, class_296.class_298.field_1636, 4);
    private static final class_296 LIGHT_ELEMENT = new class_296(2, class_296.class_297.field_1624, class_296.class_298.field_1636, 4);
    private static final class_296 NORMAL_ELEMENT = new class_296(0, class_296.class_297.field_1624, class_296.class_298.field_1635, 3);
    private static final class_296 PADDING_ELEMENT = new class_296(0, class_296.class_297.field_1624, class_296.class_298.field_20782, 1);
    public static final class_293 field_1576 = new class_293(com.google.common.collect.ImmutableMap.of("Position", field_1587, "Color", field_1581)); // POSITION_COLOR
    public static final class_293 field_1585 = new class_293(com.google.common.collect.ImmutableMap.of("Position", field_1587, "UV0", TEXTURE_ELEMENT)); // POSITION_TEXTURE
    public static final class_293 field_20888 = new class_293(com.google.common.collect.ImmutableMap.of("Position", field_1587, "Color", field_1581, "UV0", TEXTURE_ELEMENT, "UV2", LIGHT_ELEMENT)); // POSITION_COLOR_TEXTURE_LIGHT
    public static final class_293 field_1590 = new class_293(com.google.common.collect.ImmutableMap.of("Position", field_1587, "Color", field_1581, "UV0", TEXTURE_ELEMENT, "UV2", LIGHT_ELEMENT, "Normal", NORMAL_ELEMENT, "Padding", PADDING_ELEMENT)); // POSITION_COLOR_TEXTURE_LIGHT_NORMAL
    public static final class_293 field_1580 = new class_293(com.google.common.collect.ImmutableMap.<String, class_296>builder().put("Position", field_1587).put("Color", field_1581).put("UV0", TEXTURE_ELEMENT).put("UV1", OVERLAY_ELEMENT).put("UV2", LIGHT_ELEMENT).put("Normal", NORMAL_ELEMENT).put("Padding", PADDING_ELEMENT).build()); // POSITION_COLOR_TEXTURE_OVERLAY_LIGHT_NORMAL
}
