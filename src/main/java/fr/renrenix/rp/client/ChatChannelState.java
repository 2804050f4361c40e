/*
 * Holds the client's chat selection for the session: the active channel, the channels with unseen
 * messages, and whether STAFF is permitted. select refuses STAFF without access.
 * updateStaffAccess(false) drops STAFF from the unread set and moves the active channel off STAFF.
 * resetSession returns to HRP with no access and nothing unread.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.network.ChatChannel;

import java.util.EnumSet;

public final class ChatChannelState {
    private static final EnumSet<ChatChannel> UNREAD = EnumSet.noneOf(ChatChannel.class);
    private static ChatChannel active = ChatChannel.HRP;
    private static boolean staffAuthorized;

    private ChatChannelState() {
    }

    public static ChatChannel active() {
        return active;
    }

    public static boolean select(ChatChannel channel) {
        if (!isAllowed(channel)) {
            return false;
        }

        // Reselecting the active channel returns false but still clears that channel's unread
        // flag.
        boolean changed = active != channel;
        active = channel;
        UNREAD.remove(channel);
        return changed;
    }

    public static boolean updateStaffAccess(boolean authorized) {
        staffAuthorized = authorized;
        // Granting access changes nothing visible, so it reports false.
        if (staffAuthorized) {
            return false;
        }
        UNREAD.remove(ChatChannel.STAFF);
        if (active != ChatChannel.STAFF) {
            return false;
        }
        // Revoking access while STAFF is active falls back to HRP and returns true so the caller
        // refreshes.
        active = ChatChannel.HRP;
        return true;
    }

    public static void received(ChatChannel channel) {
        // A message on the active channel counts as seen immediately.
        if (channel != null && channel != active) {
            UNREAD.add(channel);
        }
    }

    public static boolean isUnread(ChatChannel channel) {
        return channel != null && UNREAD.contains(channel);
    }

    public static boolean staffAuthorized() {
        return staffAuthorized;
    }

    public static boolean isAllowed(ChatChannel channel) {
        return channel != null && (channel != ChatChannel.STAFF || staffAuthorized);
    }

    public static void resetSession() {
        active = ChatChannel.HRP;
        staffAuthorized = false;
        UNREAD.clear();
    }
}
