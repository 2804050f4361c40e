/*
 * Callback that receiveAccess invokes on the cast method_1743 result to refresh channels.
 */
package fr.renrenix.rp.client;

public interface ChatHudChannelBridge {
    void renrenixRp$refreshChannels();
}
