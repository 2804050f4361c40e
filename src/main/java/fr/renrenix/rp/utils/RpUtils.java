/*
 * Server-side chat helpers: one resolves a player's display name through their profile, the other
 * sends a message to online players in the sender's world within a given distance.
 */
package fr.renrenix.rp.utils;

import fr.renrenix.rp.data.RpProfile;

import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class RpUtils {
    private RpUtils() {}

    public static String getRpName(class_3222 player, RpProfile profile) {
        return profile.getDisplayName(player.method_5477().getString());
    }

    public static void sendRadius(class_3222 sender, double radius, class_2561 message) {
        double maxDistanceSquared = radius * radius;
        for (class_3222 target : sender.method_5682().method_3760().method_14571()) {
            // Squared distances are compared, so no square root is needed. A listed sender is at
            // distance zero and receives the message too.
            if (target.method_37908() == sender.method_37908() && target.method_5858(sender) <= maxDistanceSquared) {
                target.method_7353(message, false);
            }
        }
    }
}
