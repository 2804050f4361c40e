/*
 * Routes decoded gameplay notices from incoming game messages into a single GameplayToast and
 * keeps that toast in a static field. Joining or disconnecting clears it. At the end of each
 * client tick, the countdown is paused while GameplayToast.isHidden reports true.
 */
package fr.renrenix.rp.client.notifications;

import fr.renrenix.rp.notifications.GameplayFeedback;
import fr.renrenix.rp.notifications.GameplayNotice;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class GameplayNotifications {
    private static GameplayToast active;
    private GameplayNotifications() {}

    public static void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> clear());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        // Freeze the countdown while notifications are hidden.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (active != null && GameplayToast.isHidden(client)) active.pause(class_156.method_658());
        });
    }

    public static boolean allowGameMessage(class_2561 message, boolean overlay) {
        GameplayNotice notice = GameplayFeedback.decode(message);
        // Returning true lets the message through unchanged. This happens for non-notices, for
        // overlay messages, and when client.field_1724 or field_1687 is null.
        if (notice == null || overlay) return true;
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) return true;

        // Reuses the instance that method_1997 finds for this class and TYPE, or else creates one
        // and passes it to method_1999. The method returns false for every notice it takes.
        GameplayToast toast = client.method_1566().method_1997(GameplayToast.class, GameplayToast.TYPE);
        if (toast == null) {
            toast = new GameplayToast();
            client.method_1566().method_1999(toast);
        }
        // active always refers to the toast that last received a notice, which is the one that
        // pausing and isShowing act on.
        active = toast;
        toast.add(notice);
        return false;
    }

    public static boolean isShowing() { return active != null && active.hasCards() && !GameplayToast.isHidden(class_310.method_1551()); }
    public static void clear() { if (active != null) active.clear(); active = null; }
}
