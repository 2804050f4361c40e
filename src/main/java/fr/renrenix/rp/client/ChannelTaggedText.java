/*
 * Pairs an existing text object with the chat channel it came from. Every text query is answered
 * by the wrapped text, so it renders identically while callers can read the channel back.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.network.ChatChannel;

import java.util.List;
import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5481;
import net.minecraft.class_7417;

/** Wraps already-formatted chat text while remembering which chat channel produced it. */
public final class ChannelTaggedText implements class_2561 {
    private final ChatChannel channel;
    private final class_2561 delegate;

    /**
     * Both arguments are required; a null one throws NullPointerException naming that parameter.
     */
    public ChannelTaggedText(ChatChannel channel, class_2561 delegate) {
        this.channel = Objects.requireNonNull(channel, "channel");
        this.delegate = Objects.requireNonNull(delegate, "delegate");
    }

    public ChatChannel channel() {
        return channel;
    }

    @Override
    public class_2583 method_10866() {
        return delegate.method_10866();
    }

    @Override
    public class_7417 method_10851() {
        return delegate.method_10851();
    }

    @Override
    public List<class_2561> method_10855() {
        return delegate.method_10855();
    }

    @Override
    public class_5481 method_30937() {
        return delegate.method_30937();
    }
}
