/*
 * Abstracts how commerce packets leave the client, checking per channel whether sending is
 * possible. The NETWORK instance hands both calls to Fabric's client play networking, and a
 * separate implementation can stand in wherever this interface is accepted.
 */
package fr.renrenix.rp.client.screen;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

/** Sends commerce packets; NETWORK goes through Fabric client networking. */
public interface CommercePacketTransport {
	boolean available(class_2960 channel);
	void send(class_2960 channel, class_2540 payload);

	CommercePacketTransport NETWORK = new CommercePacketTransport() {
		@Override
		public boolean available(class_2960 channel) {
			return ClientPlayNetworking.canSend(channel);
		}

		@Override
		public void send(class_2960 channel, class_2540 payload) {
			ClientPlayNetworking.send(channel, payload);
		}
	};
}
