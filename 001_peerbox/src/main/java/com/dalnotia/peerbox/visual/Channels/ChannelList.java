/*
 * Shows a page of media items as rows in a BaseForm and keeps the softkey menu matched to the
 * highlighted row. setItems renders the rows, optionally framed by Previous and Next pager rows,
 * then clearItems rebuilds the item commands; keyPressed repeats that rebuild after every key.
 * Pager rows exist only when setBackCommand or setDefaultCommand ran before rendering, and a
 * Previous row shifts every item row down by one index. Commands not handled here, including the
 * paging commands, go to the listener given to setCommandListener, while avatar changes run
 * through static methods that share one static cancel flag.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;
import com.dalnotia.peerbox.util.InternalContainers.DetailsView;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.util.InternalContainers.MediaItem;
import com.dalnotia.peerbox.visual.BaseForm;
import com.dalnotia.peerbox.visual.ConfirmForm;
import com.dalnotia.peerbox.visual.PurchaseManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Scrollable list of media items.
 * 
 * Adds per-item commands (add to favorites, set as avatar, stream, play or buy, recommend)
 * on top of BaseForm, and supports optional previous/next page rows.
 */
public final class ChannelList extends BaseForm implements CommandListener, DetailsView {

    /** Items currently rendered in the list (parallel to rendered rows, minus pagers). */
    private MediaItem[] items;

    /**
     * Leaves the list for previousScreen; returnCommand below has the same label but shows this
     * list again and is offered in the per-item menu.
     */
    private Command backCommand;
    /**
     * Default command on item rows; it opens the item's menu, or runs the paging command when a
     * pager row is selected.
     */
    private Command browseCommand;
    private Command returnCommand;
    private Command playCommand;
    private Command addFavoriteCommand;
    /**
     * Jumps to the main screen; it is added only when the constructor's hideBackHome is false.
     */
    private Command backHomeCommand;
    /**
     * Always attached, and opens the PurchaseManager screen.
     */
    private Command downloadCommand;
    private Command recommendCommand;
    private Command streamCommand;
    private Command setAvatarCommand;
    private Command buyCommand;

    /**
     * Target of backCommand, fixed at construction.
     */
    private Displayable previousScreen;
    /**
     * Receives every command this class does not handle itself, because the base form's own
     * listener is this object.
     */
    private CommandListener externalListener;

    /** Optional extra commands appended by the owner form. */
    private Command[] extraCommands;

    /**
     * Non-null means a Next row is rendered last; it is set through setDefaultCommand.
     */
    private Command nextPageCommand;
    /**
     * Non-null means a Previous row is rendered first and item rows are offset by one; it is set
     * through setBackCommand.
     */
    private Command prevPageCommand;

    /** Set when the avatar request is cancelled; suppresses the result dialog. */
    private static boolean avatarCancelled;

    public ChannelList(String title, Displayable previousScreen, boolean hideBackHome) {
        super(title,
                MobilBoom.getInstance().getMainScreen().getTopBackground(),
                MobilBoom.getInstance().getMainScreen().getBottomBackground(),
                MobilBoom.getInstance().getMainScreen().getTitleBackground(),
                false);
        this.previousScreen = previousScreen;

        // Priorities are MIDP ordering hints where lower values come first, so play and browse (1)
        // rank above stream (2), favorite, avatar and buy (3), download (4), back-home (5) and
        // recommend (6).
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
        browseCommand = new Command(LocalizedStrings.getInstance().getString("fsfdt"), Command.SCREEN, 1);
        returnCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
        playCommand = new Command(LocalizedStrings.getInstance().getString("fsfdl"), Command.SCREEN, 1);
        addFavoriteCommand = new Command(LocalizedStrings.getInstance().getString("addfv"), Command.SCREEN, 3);
        backHomeCommand = new Command(LocalizedStrings.getInstance().getString("bckh"), Command.SCREEN, 5);
        downloadCommand = new Command(LocalizedStrings.getInstance().getString("gtdwn"), Command.SCREEN, 4);
        recommendCommand = new Command(LocalizedStrings.getInstance().getString("rcmd"), Command.SCREEN, 6);
        streamCommand = new Command(LocalizedStrings.getInstance().getString("strm"), Command.SCREEN, 2);
        setAvatarCommand = new Command(LocalizedStrings.getInstance().getString("stavtr"), Command.SCREEN, 3);
        buyCommand = new Command(LocalizedStrings.getInstance().getString("bycm"), Command.SCREEN, 3);

        // Only back, download and the optional back-home command stay attached; the item-dependent
        // commands are attached by clearItems.
        addCommand(backCommand);
        addCommand(downloadCommand);

        if (!hideBackHome) {
            addCommand(backHomeCommand);
        }

        // Registers this object with the base form directly, because the overriding
        // setCommandListener below only stores an external listener.
        super.setCommandListener(this);
    }

    /**
     * Override the default listener so external commands can be forwarded to the owner.
     */
    public final void setCommandListener(CommandListener l) {
        // Not passed to the base form, so commandAction here stays the only receiver and forwards
        // what it does not handle.
        this.externalListener = l;
    }

    public final void setItems(Object[] items) {
        // The cast needs an actual MediaItem[] at runtime; any other array type throws
        // ClassCastException.
        this.items = (MediaItem[]) items;
        // Rows must exist before the command refresh, which reads getSelectedIndex and
        // getItemCount.
        renderItems();
        clearItems();
    }

    /**
     * Refresh the command set based on the currently-selected item and list position,
     * accounting for whether pager rows (Previous/Next) occupy the top/bottom of the list.
     */
    public final void clearItems() {
        // Detach all context-sensitive commands
        removeCommand(browseCommand);
        removeCommand(addFavoriteCommand);
        removeCommand(playCommand);
        removeCommand(recommendCommand);
        removeCommand(streamCommand);
        removeCommand(setAvatarCommand);
        removeCommand(buyCommand);

        // Owner commands are removed too, so they do not stay attached while a pager row is
        // selected.
        if (extraCommands != null) {
            for (int i = 0; i < extraCommands.length; i++) {
                removeCommand(extraCommands[i]);
            }
        }

        // If a "Previous" pager row is rendered, rows of items are shifted by one index.
        int paging = (prevPageCommand == null) ? 0 : 1;

        // With no items nothing is re-added, and only the permanent commands remain.
        if (items.length > 0) {
            // Example with both pagers and 3 items: row 0 is Previous, rows 1 to 3 are items and
            // row 4 is Next, so rows 0 and 4 count as pager rows.
            boolean onPagerRow =
                    (getSelectedIndex() == 0 && prevPageCommand != null)
                    || (getSelectedIndex() == getItemCount() - 1 && nextPageCommand != null);

            if (!onPagerRow) {
                addCommand(browseCommand);

                // Row minus paging gives the item index; for example, row 2 with a Previous row
                // maps to items[1]. Content type 11 gets buyCommand instead of playCommand.
                if (items[getSelectedIndex() - paging].getContentType() == 11) {
                    addCommand(buyCommand);
                } else {
                    addCommand(playCommand);
                }

                addCommand(recommendCommand);

                if (extraCommands != null) {
                    for (int i = 0; i < extraCommands.length; i++) {
                        addCommand(extraCommands[i]);
                    }
                }

                // Stream is offered for every platform type except 1.
                if (SettingsManager.getInstance().getPlatformType() != 1) {
                    addCommand(streamCommand);
                }

                // Only pictures can be set as avatar.
                if (items[getSelectedIndex() - paging].getContentType() == 10
                        && SettingsManager.getInstance().getOutputDirectory() != null) {
                    // The output directory is required because setAvatar sends it with the server
                    // request.
                    addCommand(setAvatarCommand);
                }

                // The flag is read from items[0], whichever row is selected.
                if (!items[0].isFlagged()) {
                    addCommand(addFavoriteCommand);
                }

                // Makes the select key run browseCommand.
                super.setDefaultCommand(browseCommand);
            }
        }
    }

    /**
     * Render each item into a row, then add the pager rows (Previous/Next) if present.
     */
    private void renderItems() {
        // Removes every row, pagers included, before rebuilding.
        clearElements();

        if (items.length == 0) {
            return;
        }

        // Added before the items so the Previous row takes row 0.
        if (prevPageCommand != null) {
            addItem(LocalizedStrings.getInstance().getString("prvpg"), "",
                    ImageCache.getInstance().loadImage("/back.png"));
        }

        for (int i = 0; i < items.length; ++i) {
            Image typeImage = null;

            // Only real thumbnails get a type badge, and rows that fall back to a placeholder
            // image get none. Type code 11 shows the dollar bullet, 10 the picture bullet, and any
            // other code the video bullet.
            if (items[i].getThumbnail() != null) {
                typeImage = (items[i].getTypeCode() == 11)
                        ? ImageCache.getInstance().loadImage("/bullet_dollar.png")
                        : ((items[i].getTypeCode() != 10)
                                ? ImageCache.getInstance().loadImage("/bullet_video.png")
                                : ImageCache.getInstance().loadImage("/bullet_picture.png"));
            }

            String title = items[i].getDisplayName();
            // The localized size label followed by BaseItem.formatSize of the item's size.
            String size = LocalizedStrings.getInstance().getString("sizlbl") + BaseItem.formatSize(items[i].getSize());

            addItem(title, size,
                    (items[i].getThumbnail() == null)
                        ? catalogImageFor(items[i].getTypeCode())
                        : items[i].getThumbnail(),
                    typeImage);
        }

        // Puts the cursor on the first item rather than on the Previous row.
        if (prevPageCommand != null) {
            setSelectedIndex(1);
        }

        // Appended after all items, so the Next row is always at getItemCount() - 1.
        if (nextPageCommand != null) {
            addItem(LocalizedStrings.getInstance().getString("nxtpg"), "",
                    ImageCache.getInstance().loadImage("/forward_paging.png"));
        }
    }

    /** Owner form injects its own extra commands. */
    public final void addCommands(Command[] commands) {
        // Stored by reference and applied on the next clearItems call.
        extraCommands = commands;
    }

    /** Returns a generic placeholder thumbnail based on content type when a real thumbnail is missing. */
    private static Image catalogImageFor(int typeCode) {
        // Type 10 gets the image placeholder; every other code, 11 included, gets the video
        // placeholder.
        if (typeCode == 10) {
            return ImageCache.getInstance().loadImage("/catalog_image.png");
        }

        return ImageCache.getInstance().loadImage("/catalog_video.png");
    }

    public final void commandAction(Command c, final Displayable screen) {
        // Recomputed on each call to map the selected row to an item index, as in clearItems.
        int paging = (prevPageCommand == null) ? 0 : 1;

        if (c == backCommand) {
            MobilBoom.getInstance().show(previousScreen);
        } else if (c == returnCommand) {
            MobilBoom.getInstance().show(this);
        } else if (c == browseCommand) {
            boolean onPagerRow =
                    (getSelectedIndex() == 0 && prevPageCommand != null)
                    || (getSelectedIndex() == getItemCount() - 1 && nextPageCommand != null);

            // On a pager row the matching paging command is run instead of opening the item menu.
            if (onPagerRow) {
                invokePaging();
            } else {
                showItemChoices();
            }
        } else if (c == setAvatarCommand) {
            setAvatar(items[getSelectedIndex() - paging], screen);
        } else if (c == playCommand || c == buyCommand) {
            // Play and buy share the same confirm-download flow.
            ChannelListScreen.getInstance().confirmDownload(items[getSelectedIndex() - paging], screen);
        } else if (c == addFavoriteCommand) {
            ChannelListScreen.getInstance().addToFavorites(items[getSelectedIndex() - paging]);
        } else if (c == backHomeCommand) {
            MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
        } else if (c == downloadCommand) {
            MobilBoom.getInstance().show(PurchaseManager.getInstance());
        } else if (c == recommendCommand) {
            // Recommend opens the item details screen with this list as the screen to return to.
            ChannelListScreen.showItemDetails((BaseItem) items[getSelectedIndex() - paging], (Displayable) this);
        } else if (c == streamCommand) {
            ChannelListScreen.getInstance().openItem(screen, items[getSelectedIndex() - paging]);
        } else if (externalListener != null) {
            externalListener.commandAction(c, screen);
        }
    }

    private void showItemChoices() {
        int paging = (prevPageCommand == null) ? 0 : 1;

        // The menu offers buy or play by content type, the same rule clearItems uses, plus
        // returnCommand, with this list as listener.
        items[getSelectedIndex() - paging].showMenu(new Command[]{
            (items[getSelectedIndex() - paging].getContentType() == 11) ? buyCommand : playCommand,
            returnCommand
        }, this);
    }

    /** Sets the command run from the next-page row. */
    public final void setDefaultCommand(Command c) {
        // Must be called before setItems for the Next row to appear, because renderItems reads
        // this field.
        nextPageCommand = c;
        super.setDefaultCommand(c);
    }

    /** Sets the command run from the previous-page row. */
    public final void setBackCommand(Command c) {
        // Must be called before setItems for the Previous row to appear and the one-row offset to
        // apply.
        prevPageCommand = c;
        super.setBackCommand(c);
    }

    protected final synchronized void keyPressed(int keyCode) {
        // Base handling moves the selection first, and the refresh then matches the commands to
        // the new row.
        super.keyPressed(keyCode);
        clearItems();
    }

    private void invokePaging() {
        // Row 0 is a pager row only when Previous exists, so any other pager row is Next; the
        // chosen command then falls through commandAction to the external listener.
        commandAction(getSelectedIndex() == 0 ? prevPageCommand : nextPageCommand, this);
    }

    /**
     * Kicks off a server-side avatar change for the given item, showing a cancelable progress
     * screen that returns to the caller on cancel.
     */
    public static void setAvatar(MediaItem item, final Displayable returnScreen) {
        // Reset before starting, so a cancel from an earlier request does not hide this result.
        avatarCancelled = false;

        // The registered action sets the flag and returns to returnScreen; it does not stop the
        // request itself.
        MobilBoom.getInstance().runAction(new Action() {
            public final void run() {
                setAvatarCancelled(true);
                MobilBoom.getInstance().show(returnScreen);
            }
        });

        // The reply arrives through the callback, and the item id is narrowed to int for the
        // request.
        ServerRequests.setAvatar(
                new ByteCallback() {
                    public final void onData(byte[] data) {
                        handleAvatarResult(data, returnScreen);
                    }
                },
                SettingsManager.getInstance().getOutputDirectory(),
                (int) item.getId());
    }

    private static void showAvatarResult(byte[] data, Displayable returnScreen) {
        // Suppress the result dialog if the user canceled the progress screen meanwhile.
        if (avatarCancelled) {
            return;
        }

        String message;

        // A null reply gets the generic localized error; otherwise it is decoded as an
        // ErrorResponse, where code 0 shows the success text and any other code shows the server's
        // message.
        if (data == null) {
            DebugLog.log("Unknown error in setting new avatar");
            message = LocalizedStrings.getInstance().getString("unker");
        } else {
            ErrorResponse response = (ErrorResponse) PacketParser.decode(data);

            DebugLog.log("Server answer Code : " + response.getCode() + "  Message: " + response.getMessage());

            message = (response.getCode() == 0)
                    ? LocalizedStrings.getInstance().getString("avtch")
                    : response.getMessage();
        }

        // The dialog's answer is ignored, and closing it always returns to returnScreen.
        ConfirmForm alert = new ConfirmForm(message, new BooleanCallback() {
            public final void onToggled(boolean v) {
                MobilBoom.getInstance().show(returnScreen);
            }
        }, returnScreen, false);

        MobilBoom.getInstance().show(alert);
    }

    /**
     * Package-level setter used by the cancel action; it returns the stored value.
     */
    static boolean setAvatarCancelled(boolean v) {
        return avatarCancelled = v;
    }

    /**
     * Entry point for the reply callback, forwarding to showAvatarResult.
     */
    static void handleAvatarResult(byte[] data, Displayable returnScreen) {
        showAvatarResult(data, returnScreen);
    }
}
