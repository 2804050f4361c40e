// Stand-in for the Renrenix Guard mod (its server side), the companion mod that takes this mod's security grants and
// checks the launcher's session: a plain stand-in written from this mod's callers (compat/guard/GuardInteropBridge,
// client/LauncherSessionClient), doing its part for them and no more. Its sink is its "renrenix_guard:security_sink"
// entry point, declared to the stand-in loader as "fr.renrenix.guard.RenrenixGuard::onGrant": stubs/ is built before
// this mod, so the sink is a static method that the loader makes an instance of the mod's sink interface, and it reads
// the grant's record components.
package fr.renrenix.guard;

import java.lang.reflect.RecordComponent;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerLoginConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerLoginNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3248;
import net.minecraft.server.MinecraftServer;

public final class RenrenixGuard {
    private static final class_2960 LAUNCHER_SESSION = new class_2960("renrenix_guard", "launcher_session_v1");
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The nonce sent to each login, until its answer. */
    private static final Map<class_3248, byte[]> NONCES = new ConcurrentHashMap<>();
    private static volatile MinecraftServer server;

    private RenrenixGuard() {
    }

    /**
     * The Guard's start (its main entry point): it keeps the server (for its players' names), and sends each login the
     * launcher session query with a fresh nonce; the answer is printed "[guard] launcher session: nonce matched, token
     * "TOKEN"" ("nonce not matched"; "not answered" when the client did not understand it).
     */
    public static void start() {
        ServerLifecycleEvents.SERVER_STARTING.register(started -> server = started);
        ServerLoginConnectionEvents.QUERY_START.register((handler, loginServer, sender) -> {
            byte[] nonce = new byte[32];
            RANDOM.nextBytes(nonce);
            NONCES.put(handler, nonce);
            class_2540 query = PacketByteBufs.create();
            query.method_10813(nonce);
            sender.sendPacket(LAUNCHER_SESSION, query);
        });
        ServerLoginNetworking.registerGlobalReceiver(LAUNCHER_SESSION, (loginServer, handler, understood, buf, responseSender) -> {
            byte[] nonce = NONCES.remove(handler);
            if (!understood) {
                System.out.println("[guard] launcher session: not answered");
                return;
            }
            boolean same = Arrays.equals(nonce, buf.method_10803(64));
            String token = buf.method_10800(8192);
            System.out.println("[guard] launcher session: nonce " + (same ? "matched" : "not matched") + ", token \"" + token + "\"");
        });
    }

    /**
     * The security sink: each grant received is printed "[guard] NAME: CAPABILITY" followed by its other components
     * ("name=value"; those null or empty left out).
     */
    public static void onGrant(UUID playerId, Object grant) {
        MinecraftServer current = server;
        class_3222 player = current == null ? null : current.method_3760().method_14602(playerId);
        StringBuilder line = new StringBuilder("[guard] ").append(player == null ? playerId : player.method_5820()).append(':');
        try {
            for (RecordComponent component : grant.getClass().getRecordComponents()) {
                Object value = component.getAccessor().invoke(grant);
                if (value == null || value instanceof Map<?, ?> map && map.isEmpty()) continue;
                line.append(' ');
                if (!component.getName().equals("capability")) line.append(component.getName()).append('=');
                line.append(value);
            }
        } catch (ReflectiveOperationException unreadable) {
            throw new IllegalStateException("unreadable grant " + grant, unreadable);
        }
        System.out.println(line);
    }
}
