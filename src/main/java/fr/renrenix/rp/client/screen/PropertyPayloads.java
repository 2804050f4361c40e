/*
 * Checks numeric form input and encodes property requests into class_2540 instances, each wrapping
 * a new Unpooled buffer. The order in which the fields are written is the layout of each request.
 */
package fr.renrenix.rp.client.screen;

import io.netty.buffer.Unpooled;

import net.minecraft.class_2540;

final class PropertyPayloads {
    private PropertyPayloads() { }

    /**
     * Returns null unless the stripped text is all ASCII digits with a value in [1, maximum]. With
     * maximum 9999, " 0042 " gives 42, while "-5", "1e3" or a number beyond int range give null.
     */
    static Integer positive(String raw, int maximum) {
        if (raw == null || !raw.strip().matches("[0-9]+")) return null;
        try {
            int value = Integer.parseInt(raw.strip());
            return value < 1 || value > maximum ? null : value;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Writes two ints in order: the property id, then the buyer code.
     */
    static class_2540 sale(int propertyId, int buyerCode) {
        class_2540 buffer = new class_2540(Unpooled.buffer());
        buffer.writeInt(propertyId);
        buffer.writeInt(buyerCode);
        return buffer;
    }

    /**
     * Field order: property id, action (limit argument 32), value, value text (limit argument
     * 128), page.
     */
    static class_2540 manage(int propertyId, String action, int value,
            String valueText, int page) {
        class_2540 buffer = new class_2540(Unpooled.buffer());
        buffer.writeInt(propertyId);
        buffer.method_10788(action, 32);
        buffer.writeInt(value);
        buffer.method_10788(valueText, 128);
        buffer.writeInt(page);
        return buffer;
    }
}
