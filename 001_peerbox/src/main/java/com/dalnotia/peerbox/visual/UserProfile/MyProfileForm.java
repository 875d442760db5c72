/*
 * Singleton menu screen for the logged-in user's own profile, with eight entries that each open
 * another screen, chosen by position in handleMenuItem. showProfile needs a stored
 * output-directory value. Without one it goes through LoginForm, whose result comes back through
 * onResult and builds a minimal ProfileInfo. Stats counts are fetched from the server at once or
 * on the next showNotify, then written as subtitles onto five entries. It also caches the country
 * and interest lists for other screens, fetching each through a callback and blocking the caller
 * on a lock until the reply arrives.
 */
package com.dalnotia.peerbox.visual.UserProfile;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.storage.FileInfoStore;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.util.InternalContainers.KeyValueLists;
import com.dalnotia.peerbox.util.InternalContainers.LabelIdLists;
import com.dalnotia.peerbox.util.InternalContainers.ProfileInfo;
import com.dalnotia.peerbox.visual.BaseForm;
import com.dalnotia.peerbox.visual.SmsSenderForm;
import com.dalnotia.peerbox.visual.Channels.FavoritesController;
import com.dalnotia.peerbox.visual.Channels.InvitesScreen;
import com.dalnotia.peerbox.visual.Channels.LoginForm;
import com.dalnotia.peerbox.visual.Channels.OwnedVideosScreen;
import com.dalnotia.peerbox.visual.Channels.ResultListener;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class MyProfileForm extends BaseForm implements CommandListener, ResultListener {

    /**
     * closeCommand is never added to this form; showSettings hands it to the details screen, and
     * commandAction re-shows this form when it is chosen.
     */
    private Command backCommand, messagesCommand, closeCommand, logoutCommand;
    private ProfileInfo user;
    private Displayable previousScreen;
    /**
     * Key sent with the stats request. It is set from the stored output directory or from the
     * login result.
     */
    private String videoImei;
    /**
     * Five stats values from the server, read by index in updateMenuCounts.
     */
    private int counts[];
    /**
     * Reset by clearInstance and logout, so the next getInstance builds a fresh form with no
     * profile.
     */
    private static MyProfileForm instance;
    /**
     * Set when a stats refresh is requested while another screen is current; showNotify consumes
     * it.
     */
    private boolean refreshOnShow = false;
    private LabelIdLists countries;
    private KeyValueLists interests;
    /**
     * Static, unlike the per-call lock in getCountries; getInterests and the interests callback
     * share it.
     */
    private static final Object interestsLock = new Object();
    /**
     * Cleared before each interests request and set by its callback, so the wait loop sees a reply
     * even if notifyAll ran before wait.
     */
    private boolean interestsReplied;

    /**
     * Private, so instances come only from getInstance. Commands and the eight entries exist
     * before the form becomes its own listener.
     */
    private MyProfileForm() {
        super(LocalizedStrings.getInstance().getString("myprfl"), MobilBoom.getInstance().getMainScreen().getTopBackground(),
                MobilBoom.getInstance().getMainScreen().getBottomBackground(),
                MobilBoom.getInstance().getMainScreen().getTitleBackground(), true);
        buildCommands();
        buildMenuItems();

        setCommandListener(this);
    }

    /**
     * When a profile already exists, it just shows the form. Otherwise a stored output directory
     * is treated as the login result, and if there is none, LoginForm takes over and calls
     * onResult later.
     */
    public void showProfile() {
        if (user == null) {
            videoImei = SettingsManager.getInstance().getOutputDirectory();
            if (videoImei == null) {
                DebugLog.log("No video imei found, need to login");
                LoginForm login = new LoginForm(this);
                MobilBoom.getInstance().show(login);
                return;
            } else {
                onResult(videoImei);
            }
        }

        MobilBoom.getInstance().show(this);
    }

    /**
     * Back goes to previousScreen, or to the main screen when that is null.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            if (previousScreen == null) {
                MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
            } else {
                MobilBoom.getInstance().show(previousScreen);
            }
        } else if (c == messagesCommand) {
            handleMenuItem();
        } else if (c == closeCommand) {
            MobilBoom.getInstance().show(this);
        } else if (c == logoutCommand) {
            logout();
        } else if (c == MobilBoom.getInstance().getHelpCommand()) {
            MobilBoom.getInstance().showHelp(LocalizedStrings.getInstance().getString("mychhp"), d);
        }
    }

    /**
     * Dispatches on menu position, so the case numbers must follow the order of the addItem calls
     * in buildMenuItems; an index outside 0 to 7 does nothing.
     */
    private void handleMenuItem() {
        switch (getSelectedIndex()) {
            case 0:
                showSettings();
                break;
            case 1:
                OwnedVideosScreen ovs = new OwnedVideosScreen(this);
                ovs.show();
                break;

            case 2:
                SmsSenderForm smsList = MobilBoom.getSmsSenderForm();
                smsList.setReturnDisplayable(this);
                MobilBoom.getInstance().show(smsList);
                break;

            case 3:
                InvitesScreen is = new InvitesScreen(user, this);
                is.show();
                break;
            case 4:
                FriendsBrowser fb = new FriendsBrowser(user, this);
                fb.open();
                break;
            case 5:
                MobilBoom.getInstance().show(new UserSearchForm(this));
                break;
            case 6:
                FriendsListLoader dl = new FriendsListLoader(user, this);
                dl.refresh();
                break;
            case 7:
                FavoritesController fav = new FavoritesController(this);
                fav.show();
                break;
        }
    }

    private void buildCommands() {
        // Drops any earlier back command before the new set is made.
        removeCommand(backCommand);
        backCommand = null;

        backCommand = new Command(LocalizedStrings.getInstance().getString("back"),
                Command.BACK, 1);
        messagesCommand = new Command(LocalizedStrings.getInstance().getString("mssl"), Command.OK, 1);
        logoutCommand = new Command(LocalizedStrings.getInstance().getString("logt"), Command.OK, 3);
        closeCommand = new Command(LocalizedStrings.getInstance().getString("back"),
                Command.BACK, 1);
        addCommand(messagesCommand);
        addCommand(backCommand);
        addCommand(logoutCommand);
        addCommand(MobilBoom.getInstance().getHelpCommand());
        // The messages command, which opens the highlighted entry, becomes the default.
        setDefaultCommand(messagesCommand);
    }

    /**
     * A null result leaves the profile unbuilt and returns to the main screen. Otherwise the
     * string becomes both the profile name and the stats key, and the user key comes from the
     * stored nick.
     */
    public void onResult(String data) {
        if (data == null) {
            MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
            return;
        }

        user = new ProfileInfo();
        user.setVisible(false);
        user.setUserKey(FileInfoStore.getInstance().getNick());
        user.setName(data);
        videoImei = data;

        // Loads stats now if this form is current, or flags them for the next showNotify.
        refreshIfVisible();
        MobilBoom.getInstance().show(this);
    }

    public static MyProfileForm getInstance() {
        if (instance == null) {
            instance = new MyProfileForm();
        }

        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * Clears and re-adds all eight entries, which drops any count subtitles, and resets the form
     * subtitle to the upsts text, which the stats callback later clears.
     */
    private void buildMenuItems() {
        clearElements();
        addItem(LocalizedStrings.getInstance().getString("mydetal"), "",
                ImageCache.getInstance().loadImage("/mydetail.png"));
        addItem(LocalizedStrings.getInstance().getString("mychan"), "",
                ImageCache.getInstance().loadImage("/mychannel.png"));
        addItem(LocalizedStrings.getInstance().getString("invfcmd"), "",
                ImageCache.getInstance().loadImage("/invite_friend.png"));
        addItem(LocalizedStrings.getInstance().getString("frnch"), "",
                ImageCache.getInstance().loadImage("/friends_channels.png"));
        addItem(LocalizedStrings.getInstance().getString("mngfr"), "",
                ImageCache.getInstance().loadImage("/manage_friends.png"));
        addItem(LocalizedStrings.getInstance().getString("fndfr"), "",
                ImageCache.getInstance().loadImage("/find_friend.png"));
        addItem(LocalizedStrings.getInstance().getString("frdof"), "",
                ImageCache.getInstance().loadImage("/friend_of.png"));
        addItem(LocalizedStrings.getInstance().getString("favor"), "",
                ImageCache.getInstance().loadImage("/favorites.png"));

        setSubtitle(LocalizedStrings.getInstance().getString("upsts"));
    }

    public void refreshIfVisible() {
        if (MobilBoom.getDisplay().getCurrent() == this) {
            loadStats();
        } else {
            refreshOnShow = true;
        }
    }

    /**
     * Runs a deferred stats load the next time the form is shown, then clears the flag.
     */
    public void showNotify() {
        super.showNotify();
        if (refreshOnShow) {
            loadStats();
            refreshOnShow = false;
        }
    }

    /**
     * Whatever the reply, the subtitle is cleared and the form repainted; counts change only when
     * the reply decodes to something other than an ErrorResponse.
     */
    private void loadStats() {
        DebugLog.log("Loading stats from server");

        ByteCallback callback = new ByteCallback() {
            public void onData(byte[] data) {

                Object response;
                if ((response = PacketParser.decode(data)) == null) {
                    DebugLog.log("Critical error is occured in receiving stats");

                } else if (response instanceof ErrorResponse) {

                    DebugLog.log("Error message is received ");
                    DebugLog.log(((ErrorResponse) response).getMessage()
                            + " Code : " + ((ErrorResponse) response).getCode());
                } else {
                    // The decoded reply must be an int array with at least five values.
                    counts = (int[]) response;
                    updateMenuCounts();
                }
                setSubtitle("");
                repaint();
            }
        };

        ServerRequests.getUserStats(callback, videoImei);
    }

    /**
     * Rebuilding the menu resets the selection, so it is saved and restored around the rebuild.
     * Example: counts {3,1,4,1,5} give positions 1, 3, 4, 6 and 7 the subtitles (3), (1), (4), (1)
     * and (5); positions 0, 2 and 5 get none.
     */
    private void updateMenuCounts() {
        int selected = getSelectedIndex();
        buildMenuItems();
        setSelectedIndex(selected);

        getMenuItem(1).setSubtitle(" (" + counts[0] + ")");
        getMenuItem(3).setSubtitle(" (" + counts[1] + ")");
        getMenuItem(4).setSubtitle(" (" + counts[2] + ")");
        getMenuItem(6).setSubtitle(" (" + counts[3] + ")");
        getMenuItem(7).setSubtitle(" (" + counts[4] + ")");
    }

    /**
     * Marks the profile as not loaded, then shows its details with closeCommand as the only extra
     * command.
     */
    private void showSettings() {

        Command commands[] = new Command[1];
        commands[0] = closeCommand;

        user.setLoaded(false);
        user.showDetails(this, commands);
    }

    /**
     * Opens a message form addressed to the profile's user key, returning to source.
     */
    public static void openSendMessage(ProfileInfo user, Displayable source) {
        MobilBoom.getInstance().show(new SendMessageForm(source, user.getUserKey()));
    }

    public LabelIdLists getCountries() {
        return getCountries(true);
    }

    /**
     * Returns the cached list at once. Otherwise it sends a request, and when block is true it
     * waits for the reply. With block false it returns null unless the reply has already arrived,
     * and a later reply still fills the cache.
     */
    public LabelIdLists getCountries(boolean block) {
        if (countries != null) {
            return countries;
        }

        // A new lock each call; the done flag records a reply that comes before wait() starts.
        final Object lock = new Object();
        final boolean[] done = new boolean[1];

        ByteCallback callback;
        if (countries == null) {

            callback = new ByteCallback() {
                public void onData(byte[] data) {

                    Object o;
                    if ((o = PacketParser.decode(data)) == null) {
                        DebugLog.log("Critical error in country list retriving");
                    } else if (o instanceof ErrorResponse) {
                        DebugLog.log("Error message is received: "
                                + "Message: " + ((ErrorResponse) o).getMessage()
                                + " Code:" + ((ErrorResponse) o).getCode());
                    } else {
                        // Only a decoded list fills the cache; a failed reply leaves it null, so
                        // the next call requests again.
                        countries = (LabelIdLists) o;
                    }
                    // Signals on failure too, so a blocked caller wakes either way.
                    synchronized (lock) {
                        done[0] = true;
                        lock.notifyAll();
                    }
                }
            };
            ServerRequests.getCountries(callback);
        }
        if (block) {
            synchronized (lock) {
                try {
                    while (!done[0]) {
                        lock.wait();
                    }
                } catch (Exception e) {
                }
            }
        }
        return countries;
    }

    /**
     * Clears the stored nick, video key and output directory, and drops the singleton so the next
     * getInstance starts without a profile.
     */
    private static void logout() {
        FileInfoStore.getInstance().setVideoImei("");
        FileInfoStore.getInstance().setNick("");
        SettingsManager.getInstance().setOutputDirectory(null);
        instance = null;
        MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
    }

    public KeyValueLists getInterests() {
        // Blocks the calling thread until the interests reply arrives.
        if (interests == null) {
            // Cleared before the request is sent, so a fast reply's true value cannot be
            // overwritten.
            interestsReplied = false;
            requestInterests();
            synchronized (interestsLock) {
                try {
                    while (!interestsReplied) {
                        interestsLock.wait();
                    }
                } catch (Exception e) {
                }
            }
        }
        // May be null after a failed request.
        return interests;
    }

    /**
     * Matches the id as a decimal string against the interest keys. Example: id 12 becomes "12";
     * its value is returned, or "" when no key matches or the list could not be loaded.
     */
    public String getInterestName(int selectedInterestId) {
        KeyValueLists interests = getInterests();
        if (interests == null) {
            return "";
        }
        String keyString = "";
        keyString += selectedInterestId;
        for (int i = 0; i < interests.keys.length; i++) {
            if (interests.keys[i].equals(keyString)) {
                return interests.values[i];
            }
        }
        return "";

    }

    /**
     * As with countries, only a decoded list is cached, and the waiter is signalled on every
     * reply.
     */
    private void requestInterests() {
        ByteCallback callback = new ByteCallback() {
            public void onData(byte[] data) {
                Object response;
                if ((response = PacketParser.decode(data)) == null) {
                    DebugLog.log("Critical error in receiving interests");
                } else if (response instanceof ErrorResponse) {
                    DebugLog.log("Error message received: " + ((ErrorResponse) response).getMessage() + " "
                            + ((ErrorResponse) response).getCode());
                } else {
                    interests = (KeyValueLists) response;
                }
                synchronized (interestsLock) {
                    interestsReplied = true;
                    interestsLock.notifyAll();
                }
            }
        };

        ServerRequests.getInterests(callback);
        
    }
}
