// Stand-in for the game (Yarn: network.packet.s2c.play.GameMessageS2CPacket), written from the host's needs (a
// system message sent to the connected player goes to its client as this packet).
package net.minecraft;

public class class_7439 implements class_2596<class_2602> {
    private final class_2561 content;
    private final boolean overlay;

    public class_7439(class_2561 content, boolean overlay) {
        this.content = content;
        this.overlay = overlay;
    }

    @Override public void method_11054(class_2602 listener) { listener.method_43596(this); } // apply

    /** The record's content. */
    public class_2561 content() { return content; }

    /** The record's overlay: the action bar rather than the chat. */
    public boolean overlay() { return overlay; }
}
