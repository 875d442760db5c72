package com.dalnotia.peerbox.visual.UserProfile;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.InternalContainers.DetailsView;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.util.InternalContainers.ProfileInfo;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.BaseForm;
import com.dalnotia.peerbox.visual.Channels.ChannelListForm;
import com.dalnotia.peerbox.visual.ConfirmForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Represents a form that show a list of users. The items of this list is
 * ProfileInfo instances.
 */
public final class CatalogVotingList extends BaseForm implements
    CommandListener, DetailsView {
    /**
     * Contains the command
     * that shows the previous page of items.
     **/
    private Command prevCommand;
    /**
     * Contains default
     * command that shows next page of items.
     **/
    private Command nextCommand;
    /**
     * Contains extra
     * command that shows operation available for selected item.
     **/
    private Command voteCommand;
    /**
     * Contains back command that returns to parent screen.
     **/
    private Command backCommand;
    /**
     * Contains return command that returns to hide extra commands.
     **/
    private Command returnCommand;
    /**
     * Contains extra
     * command that shows the selected user's channel items.
     **/
    private Command searchCommand;
    /**
     * Contains extra
     * command that adds the selected user to the friend list.
     **/
    private Command addFriendCommand;
    /**
     * Contains extra
     * command that votes for the selected user.
     **/
    private Command favoriteCommand;
    /**
     * Contains command listener.
     **/
    private CommandListener listener;
    /**
     * Contains parent screen.
     **/
    private Displayable parent;
    /**
     * Contains added extra commands.
     **/
    private Command[] extraCommands;
    /**
     * Contains added extra menus.
     **/
    private Command[] extraMenu;
    /**
     * Contains the channel lists of the listed users, loaded on demand.
     **/
    private ChannelListForm[] ownerLists;
    
    /**
     * Contains list of items which shown in list.
     **/
    private ProfileInfo[] items;

    /**
     * Flag that indicates the action was cancelled. It is used to detect
     * late responses to cancelled actions and discard these responses.
     */
    private static boolean cancelled = false;

    /**
     * Creates a new instance of CatalogVotingList and sets the commands and
     * list content.
     *
     * @param listTitle contains title of the list
     * @param parentScreen contains the screen to return to
     */
    public CatalogVotingList(String listTitle, Displayable parentScreen) {

        super(listTitle, MobilBoom.getInstance().getMainScreen().getTopBackground(),
                MobilBoom.getInstance().getMainScreen().getBottomBackground(),
                MobilBoom.getInstance().getMainScreen().getTitleBackground(), false);

        // add back command
        backCommand = new Command(
                LocalizedStrings.getInstance().getString("back"),
                Command.BACK, 1);
        voteCommand = new Command(
                LocalizedStrings.getInstance().getString("fsfdt"),
                Command.OK, 1);
        returnCommand = new Command(
                LocalizedStrings.getInstance().getString("back"),
                Command.BACK, 1);
        searchCommand = new Command(
                LocalizedStrings.getInstance().getString("usrch"),
                Command.OK, 2);
        addFriendCommand = new Command(
                LocalizedStrings.getInstance().getString("adtfr"),
                Command.OK, 3);
        favoriteCommand = new Command(
                LocalizedStrings.getInstance().getString("ilkyu"),
                Command.OK, 4);

        // set default command
        super.setDefaultCommand(voteCommand);

        this.parent = parentScreen;
        // set command listener to this BaseForm
        super.setCommandListener(this);
    }

    /**
     * Sets the CommandListener for this list.
     *
     * @param listener contains the CommandListener to be set
     */
    public final void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    /**
     * Removes extra commands and add operation available for selected
     * item. If Some commands should be added
     * (like UI commands "Ok" and "Back") resubmit them.
     */
    public final void clearItems() {
        // remove back and extra commands
        removeCommand(backCommand);
        removeCommand(voteCommand);
        removeCommand(searchCommand);
        removeCommand(addFriendCommand);
        removeCommand(favoriteCommand);
        // add back commands
        addCommand(backCommand);

        // remove previous added extra commands
        if (extraCommands != null) {
            for (int index = 0; index < extraCommands.length; index++) {
                removeCommand(extraCommands[index]);
            }
        }
        // The items array must be set before this runs, otherwise the length check throws
        // NullPointerException. An empty page keeps only the back command.
        if (items.length > 0) {
            // This condition is the paging entry test, and it is repeated in commandAction. The
            // paging rows come from populate.
            if ((getSelectedIndex() == 0 && prevCommand != null)
                || (getSelectedIndex() == getItemCount() - 1)
                && nextCommand != null) {
                // don't do anything
            } else {
                addCommand(voteCommand);
                addCommand(searchCommand);
                addCommand(favoriteCommand);

                // add new extra commands
                if (extraCommands != null) {
                    for (int index = 0; index < extraCommands.length; index++) {
                        addCommand(extraCommands[index]);
                    }
                }
                // The add-friend command depends on the first item's hidden flag, not on the flag
                // of the selected row.
                if (items[0].isHidden() == false) {
                    addCommand(addFriendCommand);
                }
                super.setDefaultCommand(voteCommand);
            }
        }
    }

    /**
     * Initialize the elements of catalog.
     * @param listItems contains array of items.
     */
    public final void setItems(Object[] listItems) {
        items = (ProfileInfo[]) listItems;
        ownerLists = new ChannelListForm[items.length];
        populate();
        clearItems();
    }

    /**
     * Called by the system to notify the CommandListener that the user
     * has invoked a Command on a Displayable.
     *
     * @param c the Command that was invoked.
     * @param d the Displayable on which the Command was invoked.
     */
    public final void commandAction(Command c, Displayable d) {
        // The increment is 1 when a previous-page row fills the top slot, so the row index minus
        // the increment gives the index into items. For example, row 3 with a previous-page row
        // maps to items[2].
        int increment = prevCommand == null ? 0 : 1;
        if (c == backCommand) {
            MobilBoom.getInstance().show(parent);
        } else if (c == voteCommand) {
            if ((getSelectedIndex() == 0 && prevCommand != null)
                || (getSelectedIndex() == getItemCount() - 1)
                && nextCommand != null) {
                activateNavigation();
            } else {
                showExtraMenu();
            }
        } else if (c == returnCommand) {
            MobilBoom.getInstance().show(this);
        } else if (c == searchCommand) {
            showOwnerItems();
        } else if (c == addFriendCommand) {
            // The increment is subtracted to index into items. If the computed index is outside
            // the items range, this throws ArrayIndexOutOfBoundsException.
            addFriend(items[getSelectedIndex() - increment].getUserKey(), this);
        } else if (c == favoriteCommand) {
            voteForUser(items[getSelectedIndex() - increment], this);
        } else if (listener != null) {
            // redirect command to list listener
            listener.commandAction(c, d);
        }
    }

    /**
     * Fills the list with the loaded items and the paging entries.
     */
    private void populate() {
        // The list is rebuilt from scratch. Row order is: optional previous-page row, then one row
        // per user, then optional next-page row.
        clearElements();
        if (items.length == 0) {
            return;
        }
        // if there is first page command add it
        if (prevCommand != null) {
            addItem(LocalizedStrings.getInstance().getString("prvpg"), "",
                ImageCache.getInstance().loadImage("/back.png"));
        }
        // add loaded items to this list
        for (int index = 0; index < items.length; index++) {
            // set image
            if (items[index].getAvatar() == null) {
                // set default image
                items[index].setAvatar(
                    ImageCache.getInstance().loadImage("/catalog_image.png"));
            }
            addItem(items[index].getUserKey(), LocalizedStrings.getInstance().getString("views")
                + items[index].getPostCount() + " "
                + LocalizedStrings.getInstance().getString("votes") + items[index].getFriendCount(), items[index].getAvatar());
            
        }
        // The selection skips the previous-page row so the first user row starts selected.
        if (prevCommand != null) {
            setSelectedIndex(1);
        }
        if (nextCommand != null) {
            addItem(LocalizedStrings.getInstance().getString("nxtpg"), "",
                ImageCache.getInstance().loadImage("/forward_paging.png"));
        }
    }

    /**
     * Adds next command and sets it as default command.
     * @param cmd instance of command that should be set as default command
     */
    public final void setDefaultCommand(Command cmd) {
        // set nextCommand variable
        nextCommand = cmd;
        // call super setDefaultCommand
        super.setDefaultCommand(cmd);
    }

    /**
     * Adds previous page command and sets it as back command.
     * @param cmd instance of command that should be set as back command
     */
    public final void setBackCommand(Command cmd) {
        // set prevCommand variable
        prevCommand = cmd;
        // call super setBackCommand
        super.setBackCommand(cmd);
    }

    /**
     * Runs the paging command of the selected paging entry.
     */
    private void activateNavigation() {
        // check previous command
        commandAction((getSelectedIndex() == 0) ?
            prevCommand : nextCommand, this);
    }

    /**
     * Adds the extra commands.
     * @param eCommands contains the list of extra commands.
     */
    public final void addCommands(Command[] eCommands) {
        this.extraCommands = eCommands;
    }

    /**
     * Adds and Shows extra menu for selected item.
     */
    private void showExtraMenu() {
        // The return command is always the first entry, followed by any extra menu commands. The
        // extraMenu field is never assigned here, so only returnCommand is passed.
        int count = (extraMenu != null) ? (1 + extraMenu.length) : 1;
        Command[] cmdList = new Command[count];
        cmdList[0] = returnCommand;
        if (extraMenu != null) {
            System.arraycopy(extraMenu, 0, cmdList, 1, extraMenu.length);
        }
        int increment = prevCommand == null ? 0 : 1;
        items[getSelectedIndex() - increment]
            .showDetails(this, cmdList);
    }
    /**
     * Shows the channel items of the selected user.
     */
    private void showOwnerItems() {
        int increment = prevCommand == null ? 0 : 1;
        // A channel list is built once per user on demand and cached by item index until setItems
        // replaces the cache.
        if (ownerLists[getSelectedIndex() - increment] == null) {
            ownerLists[getSelectedIndex() - increment] = new ChannelListForm(
            "Profiles/GetOwnerItems.ashx?vimei="
            + items[getSelectedIndex() - increment].getUserStatusText(),
            this, items[getSelectedIndex() - increment].getUserKey() + "'s channel");        
        }
        ownerLists[getSelectedIndex() - increment].reload();
    }
    /**
     * Passes the key to the list and updates the commands for the new
     * selection.
     *
     * @param keyCode the key code to identifying a key on the numeric keypad.
     */
    protected final synchronized void keyPressed(int keyCode) {
        super.keyPressed(keyCode);
        // Commands are rebuilt after every key press because the selection may have moved onto or
        // off a paging row.
        clearItems();
    }

    /**
     * Sends a request to add the given user to the friend list and shows
     * the result.
     */
    public static void addFriend(String userKey, final Displayable parent) {

        // A null output directory is treated as not logged in, and no request is sent.
        if (SettingsManager.getInstance().getOutputDirectory() == null) {
            showLoginRequired(parent);
            return;
        }

        // reset the cancel flag before the request
        cancelled = false;

        // The cancel action sets the shared flag and returns to parent, and the reply handler then
        // discards the late answer.
        MobilBoom.getInstance().runAction(new Action() {
            public void run() {
                cancelled = true;

                MobilBoom.getInstance().show(
                        parent);
            }
        });

        ServerRequests.addFriend(new ByteCallback() {
            public void onData(byte[] rawAnswer) {
                handleFriendReply(rawAnswer, parent);
            }
        }, SettingsManager.getInstance().getOutputDirectory(),
            userKey);

    }

    private static void handleFriendReply(byte[] rawAnswer,
    Displayable parent) {

        // Replies that arrive after a cancel are ignored without showing any result.
        if (cancelled) return;

        String resultText;
        if (rawAnswer == null) {
            resultText = LocalizedStrings.getInstance().getString("unker");
            DebugLog.log("Unknown error in adding friend");
        } else {
            // This assumes any non-null reply decodes to an ErrorResponse, so a null or different
            // decode result throws here.
            ErrorResponse error = (ErrorResponse)
                PacketParser.decode(rawAnswer);

            DebugLog.log("Server answer Code : " + error.getCode()
                    + "  Message: " + error.getMessage());
            
            // Code 0 means the friend was added, 1 and 10 each have their own message, and any
            // other code shows the generic unknown-error text.
            if (error.getCode() == 0) {
                resultText = LocalizedStrings.getInstance().getString("fradd");
                // A successful add refreshes the own-profile screen only when it is visible.
                MyProfileForm.getInstance().refreshIfVisible();
            } else if (error.getCode() == 1) {
                resultText = LocalizedStrings.getInstance().getString("fryor");
            } else if (error.getCode() == 10) {
                resultText = LocalizedStrings.getInstance().getString("aldfr");
            } else {
                resultText = LocalizedStrings.getInstance().getString("unker");
            }
        }

        ConfirmForm confirmForm = new ConfirmForm(resultText,
                new BooleanCallback() {

            public void onToggled(boolean agreed) {
                MobilBoom.getInstance().show(
                        parent);
            }
        },
                parent, false);
        MobilBoom.getInstance().show(confirmForm);
    }

    /**
     * Shows a warning that login is required to perform current operation.
     */
    public static void showLoginRequired(final Displayable parent) {

        ConfirmForm confirmForm = new ConfirmForm(
                LocalizedStrings.getInstance().getString("hvtlg"),
                new BooleanCallback() {
                    public void onToggled(boolean agreed) {
                        MobilBoom.getInstance().show(
                            parent);
                    }
                },
                parent, false);
        MobilBoom.getInstance().show(confirmForm);
    }

    /**
     * Sends a vote for the given user and shows the result.
     */
    public static void voteForUser(final ProfileInfo profile,
    final Displayable parent) {

        // This uses the same login check as addFriend. Without an output directory the login
        // warning is shown and no vote is sent.
        if (SettingsManager.getInstance().getOutputDirectory() == null) {
            showLoginRequired(parent);
            return;
        }

        // reset the cancel flag before the request
        cancelled = false;

        MobilBoom.getInstance().runAction(new Action() {
            public void run() {
                cancelled = true;

                MobilBoom.getInstance().show(
                        parent);
            }
        });

        ServerRequests.voteForUser(new ByteCallback() {
            public void onData(byte[] rawAnswer) {
                handleVoteReply(rawAnswer, parent, profile);
            }
        }, SettingsManager.getInstance().getOutputDirectory(),
            profile.getUserKey());

    }

    private static void handleVoteReply(byte[] rawAnswer,
    Displayable parent,
    ProfileInfo profile) {

        if (cancelled) return;

        String resultText;
        if (rawAnswer == null) {
            resultText = LocalizedStrings.getInstance().getString("unker");
            DebugLog.log("Unknown error in voting");
        } else {
            ErrorResponse error = (ErrorResponse)
                PacketParser.decode(rawAnswer);

            DebugLog.log("Server answer Code : " + error.getCode()
                    + "  Message: " + error.getMessage());
            
            // Code 0 counts the vote locally by incrementing the friend count, 9 and 8 each have
            // their own message, and any other code shows the generic text.
            if (error.getCode() == 0) {
                resultText = LocalizedStrings.getInstance().getString("votac");
                // The local count changes only on success, so the list row shows the new total
                // only after populate runs again.
                profile.incrementFriendCount();
            } else if (error.getCode() == 9) {
                resultText =
                    LocalizedStrings.getInstance().getString("slfvot");
            } else if (error.getCode() == 8) {
                resultText =
                    LocalizedStrings.getInstance().getString("alrdl");
            } else {
                resultText = LocalizedStrings.getInstance().getString("unker");
            }
        }

        ConfirmForm confirmForm = new ConfirmForm(resultText,
                new BooleanCallback() {

            public void onToggled(boolean agreed) {
                MobilBoom.getInstance().show(
                    parent);
            }
        }, parent, false);
        MobilBoom.getInstance().show(confirmForm);
    }
}
