/*
 * Builds the packet buffers for document actions: mailbox mail, taking a document by id, and
 * scribe requests addressed to an NPC id. Each method writes its fields in a fixed order that the
 * receiving side must read back in the same order.
 */
package fr.renrenix.rp.client.screen;

import io.netty.buffer.Unpooled;

import net.minecraft.class_2338;
import net.minecraft.class_2540;

final class DocumentPayloads {
	private DocumentPayloads() {
	}

	static class_2540 mail(class_2338 position, String action, String recipient, String title, String content) {
		class_2540 buffer = new class_2540(Unpooled.buffer());
		buffer.method_10807(position);
		// Each string is written with its own length cap, from 16 for the action up to 768 for the
		// content.
		buffer.method_10788(action, 16);
		buffer.method_10788(recipient, 64);
		buffer.method_10788(title, 64);
		buffer.method_10788(content, 768);
		return buffer;
	}

	static class_2540 take(class_2338 position, String id) {
		class_2540 buffer = new class_2540(Unpooled.buffer());
		buffer.method_10807(position);
		buffer.method_10788(id, 36);
		return buffer;
	}

	static class_2540 scribe(int npcId, String action, String type, String title, String content) {
		class_2540 buffer = new class_2540(Unpooled.buffer());
		// Unlike the other payloads, this one starts with an int NPC id instead of a block
		// position, and its strings are written without explicit caps.
		buffer.writeInt(npcId);
		buffer.method_10814(action);
		buffer.method_10814(type);
		buffer.method_10814(title);
		buffer.method_10814(content);
		return buffer;
	}
}
