/*
 * Applies a server-sent first-person policy on the client: a packet handler records whether the
 * player is in staff mode, and a per-tick hook keeps re-applying the lock while restrictionActive
 * holds. The handler and the tick share the static flags, which are written inside client-thread
 * tasks. register must run before any policy packet arrives, and clear drops the received policy
 * so nothing is enforced until the next packet.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.network.FirstPersonModeLockNetworking;

import java.lang.reflect.Method;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Keeps FirstPerson enabled and the FOV option locked once a verified server
 * has sent a non-staff policy; staff mode is exempt.
 */
public final class FirstPersonModeLock {
	private static final String API_CLASS = "dev.tr7zw.firstperson.api.FirstPersonAPI";

	private static boolean registered;
	private static boolean activeStaffMode;
	private static boolean officialPolicyReceived;
	/**
	 * Set after the first reflective failure and never cleared, so ensureEnabled stops retrying
	 * and warns only once.
	 */
	private static boolean reflectionUnavailable;
	private static Method isEnabled;
	private static Method setEnabled;

	private FirstPersonModeLock() {
	}

	public static synchronized void register() {
		if (registered) {
			return;
		}
		registered = true;
		ClientPlayNetworking.registerGlobalReceiver(
				FirstPersonModeLockNetworking.STAFF_MODE_STATE,
				(client, handler, buffer, responseSender) -> {
					// Read on the receiving thread; the flags themselves are only touched inside
					// client.execute. Packets are ignored unless OfficialServerClientState reports
					// verification.
					boolean staffMode = buffer.readBoolean();
					client.execute(() -> {
						if (!OfficialServerClientState.isVerified()) {
							return;
						}
						officialPolicyReceived = true;
						activeStaffMode = staffMode;
						// The non-staff case is enforced at once instead of waiting for the next
						// tick.
						if (!staffMode) {
							enforceFovOption(client);
							ensureEnabled();
						}
					});
				});
		ClientTickEvents.END_CLIENT_TICK.register(FirstPersonModeLock::tick);
	}

	public static boolean activeStaffMode() {
		return activeStaffMode;
	}

	/**
	 * The restriction exists only after the server policy was received and
	 * staff mode is off.
	 */
	public static boolean restrictionActive() {
		return officialPolicyReceived && !activeStaffMode;
	}

	public static boolean shouldLockFov() {
		return restrictionActive();
	}

	public static void clear() {
		activeStaffMode = false;
		officialPolicyReceived = false;
	}

	static boolean shouldForceEnabled(
			boolean firstPersonInstalled,
			boolean playerPresent,
			boolean officialPolicyReceived,
			boolean activeStaffMode) {
		return firstPersonInstalled
				&& playerPresent
				&& officialPolicyReceived
				&& !activeStaffMode;
	}

	private static void tick(class_310 client) {
		// The FOV lock needs only a present player and the policy; forcing FirstPerson on also
		// requires the mod to be loaded.
		if (client != null && client.field_1724 != null && shouldLockFov()) {
			enforceFovOption(client);
		}
		if (!shouldForceEnabled(
				isFirstPersonInstalled(),
				client != null && client.field_1724 != null,
				officialPolicyReceived,
				activeStaffMode)) {
			return;
		}
		ensureEnabled();
	}

	private static void enforceFovOption(class_310 client) {
		if (client == null || client.field_1690 == null) {
			return;
		}
		// Writes only when the value differs from 90, so an already-locked option is not rewritten
		// every tick.
		if (client.field_1690.method_41808().method_41753() != FovLockPolicy.LOCKED_OPTION_FOV) {
			client.field_1690.method_41808().method_41748(FovLockPolicy.LOCKED_OPTION_FOV);
		}
	}

	private static void ensureEnabled() {
		if (reflectionUnavailable || !isFirstPersonInstalled()) {
			return;
		}
		try {
			// The two Method handles are looked up once and cached across calls.
			if (isEnabled == null || setEnabled == null) {
				Class<?> api = Class.forName(API_CLASS);
				isEnabled = api.getMethod("isEnabled");
				setEnabled = api.getMethod("setEnabled", boolean.class);
			}
			if (!Boolean.TRUE.equals(isEnabled.invoke(null))) {
				setEnabled.invoke(null, true);
			}
		} catch (ReflectiveOperationException | LinkageError exception) {
			reflectionUnavailable = true;
			RenrenixRpMod.LOGGER.warn(
					"FirstPerson détecté mais son verrouillage Renrenix est indisponible",
					exception);
		}
	}

	private static boolean isFirstPersonInstalled() {
		FabricLoader loader = FabricLoader.getInstance();
		return loader.isModLoaded("firstperson") || loader.isModLoaded("firstpersonmod");
	}
}
