/*
 * Lists an album's tracks and lets the user buy, take for free, preview, recommend or open the
 * promo for the selected track. The constructor fills one row per song, showing artist and title
 * in preview mode and title only otherwise, and wires seven commands with the promo command as
 * default. Buying runs confirmPurchase, then purchaseTrack, then addToCart. The free route runs
 * confirmFreeDownload, then purchaseViaBilling, then addToCart, which queues a DownloadTask in
 * PurchaseManager and reports the queueing status. Previewing fetches a clip through
 * ServerRequests and plays it unless the progress form was cancelled first or the reply is null or
 * an error packet. Every track lookup uses the current selection as an index into tracks.
 */
package com.dalnotia.peerbox.view;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.domain.AlbumDetails;
import com.dalnotia.peerbox.domain.Navigator;
import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.net.DownloadTask;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.CatalogClient;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.MediaPlaybackController;
import com.dalnotia.peerbox.util.Billing.BillingException;
import com.dalnotia.peerbox.util.Billing.BillingManager;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;
import com.dalnotia.peerbox.util.InternalContainers.FileItem;
import com.dalnotia.peerbox.visual.ConfirmForm;
import com.dalnotia.peerbox.visual.ProgressForm;
import com.dalnotia.peerbox.visual.PurchaseManager;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class TrackListScreen2 extends BaseScreen implements CommandListener
{
    private Navigator owner;
    private Command downloadCommand, buyCommand, backCommand, homeCommand,
                    downloadsCommand, recommendCommand, previewCommand;
    /**
     * Handed back to the navigator's handleCommand when the back command fires, so the caller
     * decides where back leads.
     */
    private int screenId;
    private Song[] tracks;

    /**
     * The progress form's cancel action sets previewing true, and the preview callback then
     * discards the clip. previewMode picks the row layout and is passed negated to the base
     * constructor.
     */
    private boolean previewing = false, previewMode;
    public boolean loaded = false;

    public TrackListScreen2(CatalogClient c,Navigator owner,
                            AlbumDetails album, int screenId,
                            Image logo,
                            Image background,Image crown, boolean previewMode) {

        super(album.getName(), logo,background,crown,previewMode == false ,owner.
              showingAltList);

        this.screenId = screenId;
        this.owner = owner;
        this.previewMode = previewMode;

        Song[] songs = album.getSongs();

        // An album without songs leaves loaded false, tracks null and no commands added.
        if (songs == null) {
            return;
        }
        this.loaded = true;

        tracks = songs;

        // Row i is tracks[i], which every handler below relies on when it indexes tracks by
        // getSelectedId.
        for (int i = 0; i < songs.length; i++) {
            if (this.previewMode == true)
                this.add(songs[i].getArtistName(), songs[i].getName(), null);
            else
                this.add(songs[i].getName(), null, null);
        }

        downloadCommand = new Command(LocalizedStrings.getInstance().getString("fsfdt"),
                                      Command.ITEM, 1);
        // The buy command is labelled for a free download when the navigator shows the alternate
        // list; commandAction branches on the same flag.
        buyCommand = new Command(owner.showingAltList ?
                                 LocalizedStrings.getInstance().getString("fsfdl") :
                                 LocalizedStrings.getInstance().getString("bycm"),
                                 Command.OK, 1);
        homeCommand = new Command(LocalizedStrings.getInstance().getString("bckh"),
                                  Command.OK, 1);
        downloadsCommand = new Command(LocalizedStrings.getInstance().getString("gtdwn"),
                                       Command.OK, 1);
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"),
                                  Command.BACK, 2);
        recommendCommand = new Command(LocalizedStrings.getInstance().getString("rcmd"),
                                       Command.ITEM, 3);
        previewCommand = new Command(LocalizedStrings.getInstance().getString("prvw"),
                                     Command.ITEM, 3);

        addCommand(downloadCommand);
        addCommand(buyCommand);
        addCommand(homeCommand);
        addCommand(downloadsCommand);

        addCommand(recommendCommand);
        addCommand(previewCommand);
        addCommand(backCommand);

        setCommandListener(this);

        ((BaseScreen)this).defaultCommand = downloadCommand;
    }

    public final void commandAction(final Command cmd, Displayable dbl) {
        final Integer i = new Integer(getSelectedId());

        this.clearSearch();

        if (cmd == homeCommand) {
            MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
            return;
        }

        if (cmd == downloadsCommand) {
            MobilBoom.getInstance().show(PurchaseManager.getInstance());
            return;
        } else if (cmd == backCommand) {
            this.owner.handleCommand(this.screenId);
            return;

        } else if (cmd == this.buyCommand) {
            // On the alternate list, buy leads to the free-download confirmation; otherwise it
            // leads to the paid purchase confirmation.
            if (owner.showingAltList) {
                DebugLog.log("free");
                confirmFreeDownload();
            } else {
                DebugLog.log("Buy");
                confirmPurchase();
            }
            DebugLog.log("Buy");
            return;
        } else if (cmd == homeCommand) {
            this.owner.restoreMain();
            return;
        } else if (cmd == downloadsCommand) {
            DebugLog.log("Go to Downloads");
            MobilBoom.getInstance().show(PurchaseManager.getInstance());

            return;
        } else if (cmd == downloadCommand) {
            DebugLog.log("index=" + i);

            // The promo screen for the selected track's index opens on a new thread after the
            // current screen is remembered, so commandAction returns without waiting.
            this.owner.rememberCurrent();

            new Thread() {

                public final void run() {
                    owner.showPromo(tracks[i.intValue()].getIndex(),
                                    5);
                }
            }.start();
            return;
        } else if (cmd == recommendCommand) {
            final Displayable screen = this;
            TrackDetailScreen.showRecommendation(tracks[i.intValue()],
                    screen);
        } else if (cmd == this.previewCommand) {
            playPreview();
        }
    }

    private void confirmPurchase() {
        // When SettingsManager.enabled is false, or the price string is empty after trimming, the
        // EntryListForm confirmation is shown instead and nothing is bought; a price of "  ", for
        // example, counts as empty.
        if (SettingsManager.enabled == false || this.
            tracks[getSelectedId()].getPriceStr().trim().equals("")) {
            EntryListForm.showConfirm();
            return;
        }

        // The screen on display now is captured so that answering no returns to it; answering yes
        // starts purchaseTrack.
        final Displayable current = MobilBoom.getDisplay().getCurrent();
        final Displayable screen = this;

        ConfirmForm confirm = new ConfirmForm(LocalizedStrings.getInstance().getString("cnfpr1") + LocalizedStrings.getInstance().getString("cnfpr2"),
                                    new BooleanCallback() {
            public final void onToggled(boolean yes) {
                if (yes)
                    purchaseTrack();
                else {
                    MobilBoom.getInstance().show(current);
                }
            }
        },
                screen
               );

        // The first details line reads "track - artist", and the second joins the localized price
        // label, ": " and the price string.
        confirm.showDetails(tracks[getSelectedId()].getName() + " - " + tracks
                            [getSelectedId()].getArtistName(),
                            LocalizedStrings.getInstance().getString("prc") + ": " + tracks[
                            getSelectedId()].getPriceStr());

        MobilBoom.getInstance().show(confirm);
    }

    private void purchaseTrack() {
        // check if it's owned
        if (PurchaseManager.getInstance().contains(tracks[getSelectedId()].
                getIndex())) {
            Alert a = new Alert("", LocalizedStrings.getInstance().getString("rerm2"),
                                null, AlertType.INFO);

            MobilBoom.getInstance().show(a);

            return;
        }

        // check INet connection
        if (PurchaseManager.getInstance().hasCapacity() == false) {
            Alert a = new Alert("",
                                LocalizedStrings.getInstance().getString("fsfl2"),
                                null, AlertType.INFO);

            MobilBoom.getInstance().show(a);

            return;
        }


        try {
            // Receives the track index, the item type mapped from code 100, the price string and
            // this screen; only a true result queues the track, with the status alert shown.
            boolean paymentSuccessful = BillingManager.purchase(
                    this.tracks[getSelectedId()].getIndex(),
                    BaseItem.mapTypeCode(100),
                    this.tracks[getSelectedId()].getPriceStr(), this);

            if (paymentSuccessful) {
                addToCart(true);
            }

        } catch (BillingException exc) {

            String message = null;
            // Exception code 7 still queues the track, without an alert, and picks the "alrdp"
            // message; any other code queues nothing and picks "blerr". Either answer on the
            // resulting form returns to this screen.
            if (exc.getCode() == 7) {
                addToCart(false);
                message = "alrdp";
            } else {
                message = "blerr";
            }
            ConfirmForm noItForm = new ConfirmForm(LocalizedStrings.getInstance().getString(message), new BooleanCallback() {
                public void onToggled(boolean yes) {
                    MobilBoom.getInstance().show(TrackListScreen2.this);
                }
            }, this, false);
            MobilBoom.getInstance().show(noItForm);
        }

    }

    /**
     * Asks the user to confirm getting the selected track for free.
     **/
    private void confirmFreeDownload() {
        // As in confirmPurchase, answering no restores the captured screen, while yes goes to
        // purchaseViaBilling; the details pass null where confirmPurchase passes the price.
        final Displayable current = MobilBoom.getDisplay().getCurrent();
        final Displayable screen = this;
        ConfirmForm confirm = new ConfirmForm(LocalizedStrings.getInstance().getString("cnfpr3"),
                                              new BooleanCallback() {
            public final void onToggled(boolean yes) {
                if (yes)
                    purchaseViaBilling();
                else {
                    MobilBoom.getInstance().show(current);
                }
            }
        }, screen);

        confirm.showDetails(tracks[getSelectedId()].getName() + " - " + tracks
                            [getSelectedId()].getArtistName(), null);

        MobilBoom.getInstance().show(confirm);
    }

    private void purchaseViaBilling() {
        // check if it's owned
        if (PurchaseManager.getInstance().contains(tracks[getSelectedId()].
                getIndex())) {
            Alert a = new Alert("", LocalizedStrings.getInstance().getString("rerm2"),
                                (javax.microedition.lcdui.Image)null,
                                javax.microedition.lcdui.AlertType.INFO);
            MobilBoom.getInstance().show(a);
            return;
        }

        // check INet connection
        if (PurchaseManager.getInstance().hasCapacity() == false) {
            Alert a = new Alert("",
                                LocalizedStrings.getInstance().getString("fsfl2"),
                                (javax.microedition.lcdui.Image)null,
                                javax.microedition.lcdui.AlertType.INFO);
            MobilBoom.getInstance().show(a);
            return;
        }

        // useBonusPoint decides whether the track is granted. On true, the bonus is registered
        // with the server and the track is queued straight away, without waiting for the server's
        // reply.
        if (BillingManager.useBonusPoint()) {
            ByteCallback empty = new ByteCallback() {
                public void onData(byte[] data) {
                    // the server's reply is not used
                }
            };
            ServerRequests.registerBonus(empty, tracks[getSelectedId()].
                                         getIndex(), 1);
            addToCart(true);
        }
        else {
            Alert a = new Alert(LocalizedStrings.getInstance().getString("err"),
                                LocalizedStrings.getInstance().getString("nbps"),
                                (javax.microedition.lcdui.Image)null,
                                javax.microedition.lcdui.AlertType.INFO);
            MobilBoom.getInstance().show(a);
            return;
        }
    }

    /**
     * add the track to the download queue.
     * @param displayAlert set to true to show the user an alert with the result
     **/
    private void addToCart(boolean displayAlert) {
        FileItem item = new FileItem(tracks[this.getSelectedId()]);
        // If the item is already in PurchaseManager, the owned alert is shown even when
        // displayAlert is false, and nothing is queued.
        if (PurchaseManager.getInstance().contains(item)) {
            Alert a = new Alert("", LocalizedStrings.getInstance().getString("rerm2"),
                                (javax.microedition.lcdui.Image)null,
                                javax.microedition.lcdui.AlertType.INFO);
            MobilBoom.getInstance().show(a);
            return;
        }

        // convert track to DownloadTask
        DownloadTask dt = new DownloadTask(item);
        // add to purchaseManager
        boolean paid = true;
        // paid is true on both routes, so a free track is enqueued exactly as a bought one.
        int addStatus = PurchaseManager.getInstance().enqueue(dt, paid);


        // pick the alert matching the queueing result
        Alert alert = null;
        // enqueue returns a status from 0 to 3, and each status picks its own message; any
        // other value leaves alert null.
        switch (addStatus) {
        case 0:
            alert = new Alert("", LocalizedStrings.getInstance().getString("fsfl2"),
                              null,
                              javax.microedition.lcdui.AlertType.INFO);
            break;
        case 1:
            alert = new Alert("", LocalizedStrings.getInstance().getString("fsfl1"),
                              null,
                              javax.microedition.lcdui.AlertType.INFO);
            break;
        case 2:
            alert = new Alert("", LocalizedStrings.getInstance().getString("rerm2"),
                              null,
                              javax.microedition.lcdui.AlertType.INFO);
            break;
        case 3:
            alert = new Alert("", LocalizedStrings.getInstance().getString("cmpwar"),
                              null,
                              javax.microedition.lcdui.AlertType.INFO);
            break;
        default:
            break;

        }

        // With displayAlert false, as on the billing-exception path, the status alert is built but
        // not shown.
        if (displayAlert) {
            MobilBoom.getInstance().show(alert);
        }
    }

    private void playPreview() {
        // The flag is cleared on every call so that a cancel from an earlier preview does not
        // swallow this one; for example, after cancelling and then previewing again, the second
        // clip plays.
        previewing = false;

        Action cancelAction = new Action() {
            public final void run() {
                previewing = true;
                MobilBoom.getInstance().show(TrackListScreen2.this);
            }
        };

        ProgressForm progressForm = new ProgressForm(cancelAction,
                LocalizedStrings.getInstance().getString("ldnp"));

        MobilBoom.getInstance().show(progressForm);

        // The reply may arrive after the user cancelled; previewing is then true and the data is
        // dropped without showing anything.
        ServerRequests.requestDownloadPreview(new ByteCallback() {
            public final void onData(final byte[] data) {
                if (previewing == true) {
                    return;
                }

                handlePreviewClip(data);
            }
        }, tracks[getSelectedId()].getIndex());
    }

    private void handlePreviewClip(byte[] preview) {
        // A null reply is reported with the "clper" message. A reply whose first byte is -86 is
        // treated as an error packet and reported with "clpna".
        if (preview == null) {
            DebugLog.log("Can't receive preview clip from the server");
            TrackDetailScreen.showMessage(this,
                                          LocalizedStrings.getInstance().getString("clper"));
            return;
        }

        if (preview[0] == -86) {
            DebugLog.log("Error packet is received ! ");
            TrackDetailScreen.showMessage(this,
                                          LocalizedStrings.getInstance().getString("clpna"));
            return;
        }

        // Otherwise the clip bytes go to a MediaPlaybackController together with this screen and
        // the track name, and playback starts.
        MediaPlaybackController previewMediaPlayer = new MediaPlaybackController(this,
                preview, tracks[getSelectedId()].getName());
        previewMediaPlayer.start();
    }
}
