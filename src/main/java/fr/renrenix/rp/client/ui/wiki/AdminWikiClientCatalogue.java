/*
 * Adds command entries that exist only in this client to a server wiki snapshot. When the active
 * client dispatcher and client.method_1562() are both present, WikiCommandTree builds a local
 * snapshot for the two listed names, its entries are appended to the server's, and the combined
 * list is sorted by category, then root.
 */
package fr.renrenix.rp.client.ui.wiki;

import com.mojang.brigadier.CommandDispatcher;

import fr.renrenix.rp.wiki.AdminWikiSnapshot;
import fr.renrenix.rp.wiki.WikiCommandTree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_310;

/** Merges the server wiki with registrations that only exist inside this client process. */
@Environment(EnvType.CLIENT)
public final class AdminWikiClientCatalogue {
    private AdminWikiClientCatalogue() {
    }

    public static AdminWikiSnapshot complete(AdminWikiSnapshot server, class_310 client) {
        CommandDispatcher<FabricClientCommandSource> dispatcher = ClientCommandManager.getActiveDispatcher();
        // Without either one, the server snapshot is returned unchanged and nothing local is
        // merged.
        if (dispatcher == null || client.method_1562() == null) return server;
        // The cast throws ClassCastException if method_2875 returns anything other than a
        // FabricClientCommandSource.
        FabricClientCommandSource source = (FabricClientCommandSource) client.method_1562().method_2875();
        AdminWikiSnapshot local = WikiCommandTree.snapshot(
            dispatcher,
            source,
            Set.of("renrenix-render", "renrenix-ui")
        );
        // The server entries are copied into a fresh list before the local ones are added; an
        // entry present in both snapshots appears twice.
        ArrayList<AdminWikiSnapshot.Entry> entries = new ArrayList<>(server.entries());
        entries.addAll(local.entries());
        entries.sort(Comparator.comparing(AdminWikiSnapshot.Entry::category)
            .thenComparing(AdminWikiSnapshot.Entry::root));
        return new AdminWikiSnapshot(entries);
    }
}
