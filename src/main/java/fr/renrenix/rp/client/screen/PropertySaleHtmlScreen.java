/*
 * Client screen for selling a property to a buyer identified by a numeric code. The constructor
 * normalizes the display values and picks a transport, and bindScreen feeds those values to the
 * HTML template. The buyer input updates the buyer field. The review action then validates the
 * code, asks for confirmation and hands the sale to the transport through transmit. When no
 * transport is given, a default one sends PROPERTY_SALE_ACTION packets through Fabric client
 * networking, and its availability also gates the review button in refreshScreen.
 */
package fr.renrenix.rp.client.screen;

import fr.renrenix.rp.client.ui.engine.action.UIAction;
import fr.renrenix.rp.client.ui.engine.binding.BindingContext;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.screen.RenrenixWorkflowScreen;
import fr.renrenix.rp.network.RenrenixPackets;

import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

public final class PropertySaleHtmlScreen extends RenrenixWorkflowScreen {
    private final int propertyId; private final String propertyName, propertyType, priceText; private final long balance; private final Transport transport; private String buyer = "";
    /**
     * Sending seam: available() decides whether a sale may be sent, and sell() carries the
     * property id and the buyer code. Passing one to the constructor replaces the network path.
     */
    public interface Transport { boolean available(); void sell(int propertyId, int code); }
    public PropertySaleHtmlScreen(int id, String name, String type, String price, long balance) { this(id, name, type, price, balance, null); }
    public PropertySaleHtmlScreen(int id, String name, String type, String price, long balance, Transport transport) {
        // Negative balances are shown as zero, so a balance of -50 is displayed as 0.
        super("Vente de propriété", "ui/screens/property_sale/property_sale.html"); propertyId = id; propertyName = RpPlacePresentation.name(name, type); propertyType = RpPlacePresentation.type(type); priceText = safe(price); this.balance = Math.max(0, balance); status = "Vérifiez le bénéficiaire avant de finaliser la vente.";
        this.transport = transport == null ? new Transport() { public boolean available(){ return field_22787 != null && field_22787.method_1562()!=null && ClientPlayNetworking.canSend(RenrenixPackets.PROPERTY_SALE_ACTION);} public void sell(int p,int b){ ClientPlayNetworking.send(RenrenixPackets.PROPERTY_SALE_ACTION, PropertyPayloads.sale(p,b)); }} : transport;
    }
    @Override protected boolean channelAvailable(){ return transport.available(); }
    @Override protected void bindScreen(BindingContext b) {
        b.define("sale.propertyName", propertyName); b.define("sale.propertyType", propertyType); b.define("sale.propertyId", "");
        b.define("sale.price", priceText); b.define("sale.balance", balance + " valeurs astrakaniennes"); b.define("sale.buyer", buyer);
    }
    @Override protected void prepareScreen(){ setInputValue("sale-buyer-code", buyer); }
    @Override protected void refreshScreen(){ disabled("sale-review", request.blocked() || !channelAvailable()); disabled("sale-buyer-code", request.blocked()); }
    /**
     * Typing is ignored while a request is blocked, so the buyer cannot change once a sale is in
     * flight. Any accepted edit clears the error flag.
     */
    @Override protected void onDomInputChanged(UiElement e,String v){ if(e.id().equals("sale-buyer-code") && !request.blocked()){ buyer=v; error=false; refresh(); } }
    @UIAction("sale.review") private void review(){
        // A null result from positive is treated as an invalid code, and the status then asks for
        // an integer from 1 to 9999.
        if(!maySend()) return; Integer code=PropertyPayloads.positive(buyer,9999);
        if(code==null){ error=true; status="Code du bénéficiaire requis : entier entre 1 et 9999."; refresh(); focus("sale-buyer-code"); return; }
        // The code is zero-padded to four digits in the message, so 42 appears as 0042. The sale
        // is only sent from the confirm callback, never directly from review.
        confirm("Finaliser cette vente ?", propertyName + " · " + priceText + "\nBénéficiaire : " + String.format(Locale.ROOT, "%04d", code) + "\nVotre monnaie sera débitée si la vente est acceptée. La propriété sera attribuée à ce code ; la clé vous sera remise pour transmission.", () -> transmit(() -> transport.sell(propertyId, code)));
    }
}
