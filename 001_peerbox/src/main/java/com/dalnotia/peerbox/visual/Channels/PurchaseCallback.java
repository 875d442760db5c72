/*
 * Handles the answer to the purchase confirmation built in ChannelListScreen.buyItem. A yes runs
 * BillingManager.purchase and queues the download on success, while a no returns to the previous
 * screen.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.Billing.BillingException;
import com.dalnotia.peerbox.util.Billing.BillingManager;
import com.dalnotia.peerbox.util.InternalContainers.MediaItem;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.visual.ConfirmForm;

import javax.microedition.lcdui.Displayable;

final class PurchaseCallback implements BooleanCallback
{
    private final MediaItem item;
    /**
     * Holds the purchase parameter string, which is passed on to BillingManager.purchase.
     */
    private final String message;
    private final ChannelListScreen owner;
    private final Displayable returnScreen;

    PurchaseCallback(ChannelListScreen rp, MediaItem item, String message, Displayable returnScreen) {
        owner = rp;
        this.item = item;
        this.message = message;
        this.returnScreen = returnScreen;
    }

    public final void onToggled(boolean value) {
        if (value) {
            try {
                // Only after purchase returns true is the download queued.
                if (BillingManager.purchase(item.getId(), item.getContentType(), message, returnScreen)) {
                    ChannelListScreen.downloadItem(owner, item);
                }
                // A false purchase result also ends here, with no download and no message.
                return;
            } catch (BillingException billingException) {
                // Any code other than 7 keeps this generic text; code 7 replaces it with the
                // localized already-purchased notice after queuing the download.
                String errorText = "Unknown error in billing";
                if (billingException.getCode() == 7) {
                    // Already purchased: queue the download anyway
                    ChannelListScreen.downloadItem(owner, item);
                    errorText = LocalizedStrings.getInstance().getString("alrdp");
                }
                // Both error paths show a message that returns to returnScreen when dismissed.
                ConfirmForm cf = new ConfirmForm(errorText, new BooleanCallback() {
                    public final void onToggled(boolean cancelled) {
                        MobilBoom.getInstance().show(returnScreen);
                    }}, returnScreen, false);
                MobilBoom.getInstance().show(cf);
            }
        } else {
            // Declining skips billing entirely.
            MobilBoom.getInstance().show(returnScreen);
        }
    }
}
