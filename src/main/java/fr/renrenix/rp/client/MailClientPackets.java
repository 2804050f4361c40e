/*
 * Registers client handlers for two mail packets, one for the mailbox view and one for the inbox
 * list. Each reads the whole payload inside the receiver, then passes the decoded values to
 * client.execute so that screen changes run on the client thread. If the open screen is already
 * the matching screen for the same block position, it is refreshed through acceptSnapshot;
 * otherwise a new screen is opened with method_1507. The read order and the string length limits
 * have to match the layout the packet was written with.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.client.screen.MailboxHtmlScreen;
import fr.renrenix.rp.client.screen.MailboxInboxHtmlScreen;
import fr.renrenix.rp.data.MailManager;
import fr.renrenix.rp.network.MailPackets;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2338;

public final class MailClientPackets {
    private MailClientPackets() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(MailPackets.OPEN_MAILBOX, (client, handler, buf, responseSender) -> {
            // Fields are read in a fixed order (position, count, then strings capped at 80, 16 and
            // 160 characters); reordering them shifts every later read.
            class_2338 pos = buf.method_10811();
            int mailCount = buf.method_10816();
            String displayName = buf.method_10800(80);
            String postalCode = buf.method_10800(16);
            String status = buf.method_10800(160);

            client.execute(() -> {
                if (client.field_1755 instanceof MailboxHtmlScreen current && current.isAt(pos)) {
                    current.acceptSnapshot(mailCount, displayName, postalCode, status);
                } else {
                    client.method_1507(new MailboxHtmlScreen(pos, mailCount, displayName, postalCode, status));
                }
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(MailPackets.OPEN_MAILBOX_INBOX, (client, handler, buf, responseSender) -> {
            class_2338 pos = buf.method_10811();
            String status = buf.method_10800(160);
            // The declared count is clamped to 0..64, so a negative count gives an empty list and
            // a count of 100 reads only 64 summaries.
            int count = Math.max(0, Math.min(buf.method_10816(), 64));
            List<MailManager.MailSummary> snapshot = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // The five summary fields are read in constructor order, once per entry, for count
                // entries.
                snapshot.add(new MailManager.MailSummary(
                        buf.method_10800(36),
                        buf.method_10800(64),
                        buf.method_10800(80),
                        buf.method_10816(),
                        buf.method_10800(64)));
            }
            // An immutable copy is what crosses to the client thread and is what the screen
            // receives.
            List<MailManager.MailSummary> immutableSnapshot = List.copyOf(snapshot);

            client.execute(() -> {
                if (client.field_1755 instanceof MailboxInboxHtmlScreen current && current.isAt(pos)) {
                    current.acceptSnapshot(immutableSnapshot, status);
                } else {
                    client.method_1507(new MailboxInboxHtmlScreen(pos, immutableSnapshot, status));
                }
            });
        });
    }
}
