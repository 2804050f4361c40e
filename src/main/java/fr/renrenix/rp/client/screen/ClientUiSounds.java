/*
 * Plays the UI click sound at pitch 1.0 through the client's sound manager, doing nothing when no
 * client instance is returned.
 */
package fr.renrenix.rp.client.screen;

import net.minecraft.class_1109;
import net.minecraft.class_310;
import net.minecraft.class_3417;

public final class ClientUiSounds {
	private ClientUiSounds() {}

	public static void click() {
		class_310 client = class_310.method_1551();
		if (client != null) {
			client.method_1483().method_4873(class_1109.method_4758(class_3417.field_15015.comp_349(), 1.0F));
		}
	}
}
