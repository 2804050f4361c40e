/*
 * Wraps the shop manager's buy-request calls so that forge orders are created and listed under the
 * fixed "forgeron" profession and "forge_order" purpose. Creating and listing both pass this pair,
 * so a request made here shows up in listOpenForgeRequests. Fulfilling goes by request id alone
 * and does not pass the pair.
 */
package fr.renrenix.rp.jobs.forge;

import fr.renrenix.rp.data.PlayerShopManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class ForgeMarketRequests {
    public static final String SERVICE_PROFESSION = "forgeron";
    public static final String PURPOSE = "forge_order";

    private ForgeMarketRequests() {}

    public static PlayerShopManager.BuyRequestResult createForgeRequest(
            class_3222 requester,
            class_1799 exactResultTemplate,
            int quantity,
            String coinType,
            int totalPriceCoins,
            String title
    ) {
        // Every argument is passed through unchanged, and the two forge constants are added at the
        // end.
        return PlayerShopManager.createBuyRequest(
                requester,
                exactResultTemplate,
                quantity,
                coinType,
                totalPriceCoins,
                title,
                SERVICE_PROFESSION,
                PURPOSE
        );
    }

    public static List<PlayerShopManager.PurchaseRequest> listOpenForgeRequests(MinecraftServer server) {
        return PlayerShopManager.listBuyRequests(server, SERVICE_PROFESSION, PURPOSE);
    }

    public static PlayerShopManager.BuyRequestResult provideForgeRequest(
            class_3222 smith,
            UUID requestId
    ) {
        return PlayerShopManager.fulfillBuyRequest(smith, requestId);
    }
}
