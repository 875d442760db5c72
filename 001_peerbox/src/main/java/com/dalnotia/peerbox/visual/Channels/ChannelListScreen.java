package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.net.DownloadTask;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.util.Billing.BillingManager;
import com.dalnotia.peerbox.util.InternalContainers.ProfileInfo;
import com.dalnotia.peerbox.util.InternalContainers.MediaItem;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.MediaPlaybackController;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.InternalContainers.ListEntry;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;
import com.dalnotia.peerbox.view.EntryListForm;
import com.dalnotia.peerbox.visual.UserProfile.CatalogVotingList;
import com.dalnotia.peerbox.visual.UserProfile.MyProfileForm;
import com.dalnotia.peerbox.visual.BaseForm;
import com.dalnotia.peerbox.visual.ProgressForm;
import com.dalnotia.peerbox.visual.RecommendForm;
import com.dalnotia.peerbox.visual.ConfirmForm;
import com.dalnotia.peerbox.visual.ImagePreviewCanvas;
import com.dalnotia.peerbox.visual.PurchaseManager;
import com.dalnotia.peerbox.protocol.PacketParser;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * ChannelListScreen shows a list of available channels along with different
 * views of the entries within each channel.
 */
public final class ChannelListScreen extends BaseForm
    implements CommandListener
{
    private Command backCommand;
    private Command listCommand;
    private boolean categoriesReceived = false;

    /**
     * Single shared screen; reset() replaces it so the next getInstance() returns the new one.
     */
    private static ChannelListScreen instance;
    private boolean favoriteBusy = false;
    private boolean waitDone = false;

    private ListEntry[] categories;
    /**
     * Monitor between loadCategories' callback and the waiter thread in openContent; both notify
     * it, so a waiter wakes on either a category load or a cancel.
     */
    private final Object lock;

    private VideoUploader uploadScreen;

    /**
     * Private constructor, use {@link #getInstance()} or {@link #reset()}
     * to access this class.
     */
    private ChannelListScreen()
    {
        super(
            LocalizedStrings.getInstance().getString("chnls"), // Form title
            MobilBoom.getInstance().getMainScreen().getTopBackground(),
            MobilBoom.getInstance().getMainScreen().getBottomBackground(),
            MobilBoom.getInstance().getMainScreen().getTitleBackground(),
            false);
         // Assigned before setupCommands and loadCategories run, so code they reach through
         // getInstance() finds this object instead of building a second one.
         instance = this;
         lock = new Object();
         setupCommands();
         // The request is started once per instance; if it fails, categoriesReceived stays false
         // and only a cached open skips the wait.
         loadCategories();
    }

    /**
     * Singleton interface to this class, will create a new one if needed
     * @return A reference to the single instance of ChannelListScreen
     */
    public static ChannelListScreen getInstance()
    {
        // Not synchronized, so two threads calling this at once could each build an instance.
        if (instance == null)
            instance = new ChannelListScreen();
        return instance;
    }

    /**
     * A new instance of this class is returned, this method should
     * be used if there is a change in login type
     * @return A reference to the newly generated ChannelListScreen instance
     */
    public static ChannelListScreen reset()
    {
        // Cleared first so the constructor sets the field to the new object, not the old one.
        instance = null;
        instance = new ChannelListScreen();
        return instance;
    }

    /**
     * Populate the list and set-up command listener to handle
     * the localization of commands.
     */
    private void setupCommands()
    {
        // backCommand is null on the first call; on a later call the old commands are removed
        // before new ones are added, so labels are not listed twice.
        if (backCommand != null)
        {
            removeCommand(backCommand);
            removeCommand(listCommand);
            removeCommand(MobilBoom.getInstance().getHelpCommand());
        }
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"),
                Command.BACK, 1);
        listCommand = new Command(LocalizedStrings.getInstance().getString("mssl"),
                Command.OK, 1);
        addCommand(backCommand);
        addCommand(listCommand);
        addCommand(MobilBoom.getInstance().getHelpCommand());
        setCommandListener(this);
        // OK is the default so that selecting an entry runs runMenuAction.
        setDefaultCommand(listCommand);
        setCommandListener(this);
    }

    /**
     * Implementation of command response by this class
     * @param cmd Reference to the command that has fired
     * @param d Reference to the display which the command fired in
     */
    public final void commandAction(Command cmd, Displayable d)
    {
        if (cmd == backCommand) {
            MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
        } else if (cmd == MobilBoom.getInstance().getHelpCommand()) {
            MobilBoom.getInstance().showHelp(LocalizedStrings.getInstance().getString("chnhp"), this);
        } else if (cmd == listCommand) {
            runMenuAction();
        }
    }

    /**
      * For some channels download will be done free but for other has to be purchased.
      * @param item A reference to the media to be downloaded
      * @param returnScreen The screen to return to if download has been cancelled
     */
    public final void confirmDownload(MediaItem item, final Displayable returnScreen) {
        // Content type 11 goes to the paid flow; every other type gets a plain download
        // confirmation.
        if (item.getContentType() == 11) {
            buyItem(item, returnScreen);
        } else {
        String message = LocalizedStrings.getInstance().getString("cnfpr1") + LocalizedStrings.getInstance().getString("cnfpr3");
        final MediaItem item_ = item;
        ConfirmForm confirm = new ConfirmForm(message,
                new BooleanCallback() {
                    public final void onToggled(boolean value) {
                        if (value) {
                            // Called from inside the callback, with the outer screen passed as the
                            // owner.
                            ChannelListScreen.downloadItem(ChannelListScreen.this, item_);
                        } else {
                            MobilBoom.getInstance().show(returnScreen);
                        }
                    }
                }, returnScreen);
            confirm.showDetails(item.getDisplayName(), null);
            MobilBoom.getInstance().show(confirm);
        }
    }

    /**
     * A Channel entry can be purchased
     * @param item A reference to the media to be purchased
     * @param returnScreen The screen to return to if download has been cancelled
    */
    private void buyItem(MediaItem item, final Displayable returnScreen) {
        // An item already bought only gets a notice and is never queued here; the caller's return
        // screen is not shown again.
        if (PurchaseManager.getInstance().contains(item)) {
            // Item already purchased
            Alert alert = new Alert("", LocalizedStrings.getInstance().getString("rerm2"), null, AlertType.INFO);
            MobilBoom.getInstance().show(alert);
            return;
        }

        String purchaseParams = BillingManager.getPurchaseParam(11);
        // With no price string for type 11 the purchase cannot go on, so it is refused before any
        // confirmation is shown.
        if (purchaseParams == null || purchaseParams.equals("")) {
            EntryListForm.showConfirm();
            return;
        }

        // Starting with providing confirm message with the price.
        final String paramStr = purchaseParams;
        String message = LocalizedStrings.getInstance().getString("cnfpr1") +
            LocalizedStrings.getInstance().getString("byvid");
        ConfirmForm confirm = new ConfirmForm(message,
            new PurchaseCallback(this, item, paramStr, returnScreen), returnScreen);
        // The same string is shown as the price and passed to the billing call as its message.
        confirm.showDetails("Price: " + paramStr, null);
        MobilBoom.getInstance().show(confirm);
    }

    /**
     * Core implementation related to downloading the file, user can be
     * directed to the download queue.
     * @param item A reference to the media to be downloaded
     */
    private static void queueDownload(MediaItem item)
    {
        Alert messageAlert = null;
        // With a full queue the method returns without a download and without telling the user;
        // only the log records it.
        if (!PurchaseManager.getInstance().hasCapacity())
        {
            DebugLog.log("Download queue is full, Can't add more files");
            return;
        }
        DownloadTask task = new DownloadTask(item);
        int flag = PurchaseManager.getInstance().enqueue(task, true);
        // Each result code of enqueue picks its own notice; for any other code messageAlert
        // stays null and is still passed to show.
        switch (flag)
        {
            case 1:
                messageAlert = new Alert("",
                        LocalizedStrings.getInstance().getString("fsfl1"),
                        null, AlertType.INFO);
                break;
            case 2:
                messageAlert = new Alert("",
                        LocalizedStrings.getInstance().getString("rerm2"),
                        null, AlertType.INFO);
                break;
            case 0:
                messageAlert = new Alert("",
                        LocalizedStrings.getInstance().getString("fsfl2"),
                        null, AlertType.INFO);
                break;
            case 3:
                messageAlert = new Alert("",
                        LocalizedStrings.getInstance().getString("cmpwar"),
                        null, AlertType.INFO);
                break;
            default:
                break;
        }
        MobilBoom.getInstance().show(messageAlert);
    }

    /**
     * Queues the item for download; used by the purchase callbacks.
     */
    static void downloadItem(ChannelListScreen screen, MediaItem item)
    {
        queueDownload(item);
    }

    /**
     * Responsible for handling the menu selections, will chose the relavent action.
     */
    private void runMenuAction()
    {
        // The index follows the order of the list entries: 0 upload, 1 favorites, 2 owned, 3 hot
        // picks, 4 browse. An index outside 0 to 4 does nothing.
        int index = getSelectedIndex();
        switch (index)
        {
            case 0:
                openContent(false, this);
                break;
            case 1:
                FavoritesController controller = new FavoritesController(this);
                controller.show();
                break;
            case 2:
                OwnedVideosScreen owned = new OwnedVideosScreen(this);
                owned.show();
                break;
            case 3:
                HotPicksForm hotPics = new HotPicksForm(this);
                hotPics.show();
                break;
            case 4:
                BrowseForm bf = new BrowseForm(this);
                bf.onShow();
                break;
        }
    }

    /**
     * Add the specifed entry to users favorites list, this feature is
     * available to the logged in user
     * @param item The item to be added to favorites
     */
    public final void addToFavorites(final MediaItem item)
    {
        final Displayable current = MobilBoom.getDisplay().getCurrent();
        // A null output directory means the user has not logged in, so the request is never sent.
        if (SettingsManager.getInstance().getOutputDirectory() == null)
        {
            // User not logged in, give him a chance to log in
            CatalogVotingList.showLoginRequired(current);
            return;
        }
        // Cleared before every request so a cancel left over from an earlier request does not hide
        // this reply.
        favoriteBusy = false;
        Action action = new Action()
        {
            public final void run()
            {
                // Cancelling the progress form sets this flag so the reply that comes later is
                // dropped and the user stays on the screen they went back to.
                favoriteBusy = true;
                MobilBoom.getInstance().show(current);
            }
        };
        ProgressForm pf = new ProgressForm(
                action, LocalizedStrings.getInstance().getString("prgt"));
        MobilBoom.getInstance().show(pf);

        ByteCallback callback = new ByteCallback()
        {
            public final void onData(final byte[] data)
            {
                onFavoriteResponse(data, current);
            }
        };
        ServerRequests.addVideoToFavorites(callback, item.getId());
    }

    /**
     * Called on receiving the response to favorite addition
     */
    private void onFavoriteResponse(byte[] input, final Displayable rts)
    {
        // The user already cancelled this request, so no result screen is shown.
        if (favoriteBusy)
            return;
        String message;
        if (input == null)
        {
            DebugLog.log("Unknown error in add to favorites");
            message = LocalizedStrings.getInstance().getString("unker");
        }
        else
        {
            Object data = PacketParser.decode(input);
            // The decoded reply is cast to ErrorResponse with no check; code 0 means the item was
            // added.
            ErrorResponse error = (ErrorResponse)data;
            DebugLog.log("Server answer Code : " + error.getCode() +
                "  Message: " + error.getMessage());
            if (error.getCode() == 0)
            {
                message = LocalizedStrings.getInstance().getString("fvadd");
                // The open profile is only refreshed for a logged-in user, so its favorites show
                // the new item.
                if (SettingsManager.getInstance()
                    .getOutputDirectory() != null)
                {
                    MyProfileForm.getInstance().refreshIfVisible();
                }
            }
            else
                message = LocalizedStrings.getInstance().getString("unker");
        }
        ConfirmForm cf = new ConfirmForm(message, new BooleanCallback()
        {
            public final void onToggled(boolean cancelled)
            {
                MobilBoom.getInstance().show(rts);
            }
        },
            rts, false);
        MobilBoom.getInstance().show(cf);
    }

    /**
     *  In case the channel parameters are no longer supported/valid
     */
    public final void showNotAvailable(final Displayable rts) {
        ConfirmForm cf = new ConfirmForm(
            LocalizedStrings.getInstance().getString("ctlna"), new BooleanCallback() {
                public final void onToggled(boolean cancelled) {
                    MobilBoom.getInstance().show(rts);
                }
            }, rts, false);
        MobilBoom.getInstance().show(cf);
    }

    /**
     * Show the details associated with a specified entry
     * @param item The entry to show details for
     * @param returnScreen The screen to return to
     */
    public static void showItemDetails(BaseItem item, Displayable returnScreen) {
        RecommendForm rsf = new RecommendForm(returnScreen);
        rsf.setTarget(item);
        MobilBoom.getInstance().show(rsf);
    }

    /**
     * Opens the specified entry: plays a video, previews an image,
     * otherwise shows a notice
     * @param rts The screen to return to
     * @param item Item to open
     */
    public final void openItem(final Displayable rts, MediaItem item) {
        // Type 5 is streamed, and its count goes up as soon as buffering starts. Type 10 is shown
        // as an image. Any other type only gets a not-supported notice.
        if (item.getContentType() == 5) {
            long id = item.getId();
            MediaPlaybackController bfm = new MediaPlaybackController(rts, id,
                LocalizedStrings.getInstance().getString("bufrn"));
            bfm.start();
            item.incrementCount();
        } else if (item.getContentType() == 10) {
            ImagePreviewCanvas preview = new ImagePreviewCanvas(rts);
            preview.requestPreview(item);
        } else {
            ConfirmForm cf = new ConfirmForm(LocalizedStrings.getInstance().getString("strna"), new BooleanCallback() {
                public final void onToggled(boolean cancelled) {
                    MobilBoom.getInstance().show(rts);
                }
            }, rts, false);
            MobilBoom.getInstance().show(cf);
        }
    }

    /**
     * Retreives the channel data from the server and puts in it into a list of
     * available channels
     */
    private void loadCategories()
    {
        ByteCallback callback = new ByteCallback()
        {
            public final void onData(byte[] response)
            {
                Object data = PacketParser.decode(response);
                // On failure the method returns without notifying lock, so a thread already
                // waiting in openContent keeps waiting until the user cancels.
                if ((data == null) || (data instanceof ErrorResponse))
                {
                    DebugLog.log("Can't retrive video categories from the server");
                    if (data != null)
                    {
                        ErrorResponse errResponse = (ErrorResponse)data;
                        DebugLog.log("Error message : " + errResponse.getMessage());
                    }
                    return;
                }
                ListEntry entries[] = (ListEntry[])data;
                // Both fields are set before notifyAll, so a thread that wakes sees the loaded
                // list.
                categories = entries;
                categoriesReceived = true;
                synchronized(lock)
                {
                    lock.notifyAll();
                }
            }
        };
        ServerRequests.getChannels(callback);
    }

    public final ListEntry[] getCategories() {
        return categories;
    }

    /**
     * Upload an item to the server
     * @param cached is true if using cached version
     * @param rts The screen to return to
     */
    public final void openContent(final boolean cached, final Displayable rts) {
        // Only one upload runs at a time; a second request shows the progress of the one already
        // running.
        if (uploadScreen != null) {
            MobilBoom.getInstance().show(uploadScreen.getProgressForm());
            return;
        }
        // Cleared for each wait so an earlier cancel does not end this one.
        waitDone = false;
        // With categories already loaded, or when cached data is used, the upload starts at once
        // on the calling thread.
        if (categoriesReceived || cached) {
            uploadScreen = new VideoUploader(rts);
            uploadScreen.startUpload(cached);
            return;
        }
        Action action = new Action() {
            public final void run() {
                // Cancelling the progress form notifies lock too; the waiter checks this flag to
                // tell a cancel from a category load.
                waitDone = true;
                synchronized(lock) {
                    lock.notifyAll();
                }
            }
        };
        ProgressForm pf = new ProgressForm(action, LocalizedStrings.getInstance().getString("prgt"));
        MobilBoom.getInstance().show(pf);
        new Thread(new Runnable() {
            public final void run() {
                synchronized(lock) {
                    try {
                        // No loop and no condition check: the thread waits for the next notify. A
                        // notify sent before this thread reaches wait is missed.
                        lock.wait();
                        DebugLog.log("Initialization notification received");
                    } catch (InterruptedException ex) {
                        DebugLog.log("Interrupted exception received in wait for categories list");
                        return;
                    }
                }
                if (!waitDone) {
                    uploadScreen = new VideoUploader(rts);
                    uploadScreen.startUpload(cached);
                } else {
                    MobilBoom.getInstance().show(rts);
                }
            }
        }).start();
    }

    public final void onUploadFinished() {
        DebugLog.log("Upload has been finished or cancelled");
        // Clearing the field lets the next openContent start a new upload.
        uploadScreen = null;
    }

    /**
     * Display the profile of the specified user.
     * @param rts The screen to return to
     * @param uid Unique identification key of the target user
     */
    public final void showListDialog(final Displayable rts, String uid) {
        final Displayable displayable = rts;
        // The return screen is queued to be shown later; the profile details are then opened with
        // this form's back command.
        MobilBoom.getInstance().runAction(new Action() {
            public final void run() {
                MobilBoom.getInstance().show(displayable);
            }});
        ProfileInfo prf = new ProfileInfo();
        prf.setUserKey(uid);
        Command[] cmds = new Command[1];
        cmds[0] = backCommand;
        prf.showDetails(new CommandListener() {
                public final void commandAction(Command cmd, Displayable dp) {
                    // Only the back command is handled; it goes back to rts.
                    if (cmd == backCommand) {
                        MobilBoom.getInstance().show(rts);
                    }
                }
            }, cmds);
    }
}
