// Stand-in for the game (Yarn: network.ClientConnection), written from the mod's callers.
package net.minecraft;

/** A connection to one player: open until disconnected; sent packets are kept in order for whoever reads them. */
public class class_2535 {
    private volatile boolean open = true;
    private class_2561 disconnectReason;
    public final java.util.Queue<class_2596<?>> sentPackets = new java.util.concurrent.ConcurrentLinkedQueue<>();

    public class_2535() {}

    public boolean method_10758() { return open; } // isOpen

    public void method_10747(class_2561 reason) { // disconnect
        if (!open) return;
        open = false;
        disconnectReason = reason;
    }

    public class_2561 method_10748() { return disconnectReason; } // getDisconnectReason

    public void method_10743(class_2596<?> packet) { if (open) sentPackets.add(packet); } // send
}
